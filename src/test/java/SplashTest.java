import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SplashTest {

    @Test
    public void theBackKeyOnTheSplashEndsTheMidlet() {
        Phone.launch("--rms", "memory");
        Phone.canvas().keyPressed(Phone.RIGHT_SOFT);
        // The host then shows its launcher in place of the MIDlet.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameCanvas.app);
        assertEquals(0, Phone.screen());
    }
}
