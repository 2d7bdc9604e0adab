/*
 * Checks that a fresh start finishes loading the resources read below and then moves from the
 * splash to the language picker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartLoadsEverythingAndLeavesTheSplashForTheLanguagePicker() {
        Phone.startFresh();
        assertEquals(100, Phone.get(GameCanvas.class, "loadProgress"));
        assertNotNull(Phone.get(Board.class, "ballSheet"));
        // After loading, five board images and a 40-byte gradientX table are expected.
        assertEquals(5, Phone.get(Board.class, "boardImageCount"));
        assertEquals(40, ((byte[]) Phone.get(Board.class, "gradientX")).length);
        Phone.waitForScreen(Phone.LANGUAGES);
    }
}
