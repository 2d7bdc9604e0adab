import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoresTest {

    private static final int SCORE = 11 * 20 + 10 * (1 << 17);

    /**
     * Row 1 and a chain down through slots 18, 26 and 33 get colour A, the rest B. A straight
     * shot of A sticks under 33: eleven balls pop and the twenty below row 1 fall, counted as
     * 17, the most that doubles. Then balls are stacked until the game is lost, and fire leaves.
     */
    private static void playBigScore() {
        Phone.startGame();
        for (int slot = 0; slot < 38; slot++) {
            Phone.ball(slot).type = (byte) (slot >= 8 && slot <= 14 || slot == 18 || slot == 26 || slot == 33 ? 0 : 1);
        }
        Phone.shooter().type = 0;
        Phone.fire();
        assertEquals(SCORE, Phone.get(Board.class, "score"));
        Phone.playToEnd(2, 3);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(Phone.NAME_ENTRY);
    }

    @Test
    public void aScoreThatMakesTheTableIsNamedAndShownHighlighted() {
        Phone.startFresh();
        Phone.pickFirstLanguage();
        ScoreTable table = GameCanvas.scores;
        assertEquals(10, table.size());
        String lastName = table.nameAt(10);

        // The right soft key cancels the name entry and leaves the table as it was.
        playBigScore();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(Phone.MENU);
        assertEquals(lastName, table.nameAt(10));

        // Up and down change the letter under the cursor, left and right move it; fire saves.
        playBigScore();
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(Phone.SCORES);
        assertEquals("CSA", table.nameAt(1));
        assertEquals(SCORE, table.scoreAt(1));
        assertEquals(10, table.size());
        assertEquals(0, Phone.get(GameCanvas.class, "highlightRow"));
        assertEquals("CSA", Phone.get(GameCanvas.class, "playerName"));
        assertEquals(table.nameAt(9), new ScoreTable("HiS", 10).nameAt(9));

        // Fire goes back to the menu, whose scores item shows the table again.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(Phone.MENU);
        Phone.choose("msc");
        Phone.waitForScreen(Phone.SCORES);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(Phone.MENU);
    }
}
