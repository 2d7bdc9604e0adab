/*
 * Checks that a muted sound player starts nothing during play, and that after unmuting from the
 * menu and resuming, exactly one player is started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    /**
     * Counts the sound players currently in the STARTED state; null entries are skipped.
     */
    private static int started() {
        int n = 0;
        for (Player player : GameCanvas.sound.players) {
            n += player != null && player.getState() == Player.STARTED ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aMutedPlayerStartsNothingWhileTheGamePlaysItsSounds() {
        Phone.startFresh();
        Phone.pickFirstLanguage();
        Phone.choose("mso");
        assertTrue(GameCanvas.sound.muted);
        Phone.startGame();
        // The theme starts two seconds into a round; a game over plays its own music.
        Phone.sleep(2500);
        assertEquals(0, started());

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(Phone.MENU);
        // "mso" turns the sound back on before "mre" resumes the paused round, so the round's
        // theme is the one player expected to start.
        Phone.choose("mso");
        Phone.choose("mre");
        Phone.waitForScreen(Phone.GAME);
        Phone.waitFor(() -> started() == 1);
    }
}
