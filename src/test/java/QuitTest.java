import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class QuitTest {

    @Test
    public void theMenusQuitItemEndsTheFrameLoopAndTheMidlet() throws Exception {
        Phone.startFresh();
        Phone.pickFirstLanguage();
        Phone.choose("mqu");
        GameCanvas.thread.join(20000);
        assertFalse(GameCanvas.thread.isAlive());
        assertEquals((byte) 1, Phone.get(GameCanvas.class, "exitRequested"));
    }
}
