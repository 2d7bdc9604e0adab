/*
 * Checks that the menu's "mqu" item stops the frame loop thread and that the host no longer
 * reports the game's MIDlet as current.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void theMenusQuitItemEndsTheFrameLoopAndTheMidlet() throws Exception {
        Phone.startFresh();
        Phone.pickFirstLanguage();
        Phone.choose("mqu");
        // The join waits up to 20 seconds; the thread being dead afterwards shows the loop ended.
        GameCanvas.thread.join(20000);
        assertFalse(GameCanvas.thread.isAlive());
        assertNotSame(GameCanvas.app, MIDletBridge.getCurrentMIDlet());
    }
}
