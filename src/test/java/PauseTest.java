/*
 * Checks that the right soft key leaves a running game for the menu and that the menu's "mre" item
 * resumes the same game. It snapshots the score, the shooter sprite and each slot's ball type
 * before leaving. After resuming it compares them and fires once more.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseTest {

    @Test
    public void theRightSoftKeyGoesToTheMenuAndContinueResumesTheSameGame() {
        Phone.startFresh();
        Phone.pickFirstLanguage();
        Phone.startGame();
        Phone.fire();
        int score = (int) Phone.get(Board.class, "score");
        Sprite shooter = Phone.shooter();
        // The array is cloned so the snapshot keeps the slots as they were before leaving.
        short[] owners = ((short[]) Phone.get(Board.class, "cellOwner")).clone();
        byte[] types = new byte[owners.length];
        for (int slot = 0; slot < owners.length; slot++) {
            // -1 marks an empty slot, where ball() would return null.
            types[slot] = owners[slot] < 0 ? -1 : Phone.ball(slot).type;
        }

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(Phone.MENU);
        // While the menu shows, the board image is dropped; resuming builds it again.
        assertNull(Phone.get(Board.class, "boardImage"));
        Phone.choose("mre");
        Phone.waitForScreen(Phone.GAME);
        assertNotNull(Phone.get(Board.class, "boardImage"));
        assertEquals(score, Phone.get(Board.class, "score"));
        // The very same sprite object shows that the old game resumed rather than a new one
        // starting.
        assertSame(shooter, Phone.shooter());
        for (int slot = 0; slot < owners.length; slot++) {
            assertEquals(types[slot], owners[slot] < 0 ? -1 : Phone.ball(slot).type);
        }
        Phone.fire();
    }
}
