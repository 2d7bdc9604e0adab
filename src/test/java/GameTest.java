import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {

    private static final byte A = 0;
    private static final byte B = 1;
    private static final byte C = 2;
    private static final byte D = 3;

    @Test
    public void aimThrowPopFallRowDropAndTheEnd() {
        Phone.startFresh();
        Phone.pickFirstLanguage();
        Phone.startGame();

        // Right turns the aim to the right, left back past straight up to the left, up resets it.
        Phone.hold(Phone.RIGHT, 300);
        // Phone.get gives an Object; the casts unbox the fields.
        assertTrue((short) Phone.get(Board.class, "aimIndex") > 0);
        assertEquals((byte) 1, Phone.get(Board.class, "aimRight"));
        Phone.hold(Phone.LEFT, 1200);
        assertTrue((short) Phone.get(Board.class, "aimIndex") > 0);
        assertEquals((byte) 0, Phone.get(Board.class, "aimRight"));
        Phone.hold(Phone.UP, 300);
        assertEquals((short) 0, Phone.get(Board.class, "aimIndex"));

        // The board holds rows 0 to 4 (slots 0 to 37). All of row 3 (slots 23 to 29) and the
        // middle of row 4 (33, 34) get colour A, the rest B. A straight shot of A sticks under
        // 33 and 34 (slot 41): ten balls of A pop, and the six left in row 4 hang from nothing.
        for (int slot = 0; slot < 38; slot++) {
            Phone.ball(slot).type = slot >= 23 && slot <= 29 || slot == 33 || slot == 34 ? A : B;
        }
        Phone.shooter().type = A;
        Phone.fire();
        assertEquals(10 * 20 + 10 * (1 << 6), Phone.get(Board.class, "score"));
        // Everything from row 3 down is gone, the shot at 41 too.
        for (int slot = 23; slot < 42; slot++) {
            assertNull("slot " + slot, Phone.ball(slot));
        }
        // The end of row 2 is untouched.
        assertEquals(B, Phone.ball(22).type);

        // With one shot left of the budget, the next shot brings the ceiling down a row: a
        // narrow row of seven comes in on top and every ball moves 12 px down.
        Sprite corner = Phone.ball(0);
        int y = corner.y;
        Phone.set(Board.class, "shotsBeforeDrop", (short) 1);
        Phone.shooter().type = D;
        Phone.fire();
        // Seven new slots come in on top, so the old slot 0 becomes slot 7.
        assertSame(corner, Phone.ball(7));
        assertEquals(y + 12, corner.y);
        assertEquals((byte) 0, Phone.get(Board.class, "rowParity"));

        // Aimed far to the right, the ball bounces off the right wall on its way up.
        Phone.hold(Phone.RIGHT, 1200);
        Sprite thrown = Phone.shooter();
        thrown.type = 4;
        Phone.press(Phone.FIRE);
        boolean right = false;
        boolean bounced = false;
        // Ends once the thrown ball has landed and a new shooter took its place.
        while (Phone.shooter() == thrown) {
            if ((byte) Phone.get(Board.class, "shooterFlying") == 1) {
                byte direction = (byte) Phone.get(Board.class, "bounceDir");
                right |= direction == 1;
                // Counts as bounced only when moving right was seen first.
                bounced |= right && direction == 0;
            }
            Phone.sleep(2);
        }
        assertTrue(bounced);
        Phone.hold(Phone.UP, 300);

        // A shot that pops every ball left empties the board: the game goes on, and the row
        // that drops in is the new row 0, the only one.
        for (int slot = 0; slot < 90; slot++) {
            if (Phone.ball(slot) != null) {
                Phone.ball(slot).type = C;
            }
        }
        int newRow = 8 - (byte) Phone.get(Board.class, "rowParity");
        Phone.shooter().type = C;
        Phone.fire();
        assertEquals((short) newRow, Phone.get(Board.class, "ballsOnBoard"));
        assertEquals((short) 0, Phone.get(Board.class, "lowestRow"));

        // Balls stacked down to the last row end the game; fire then leaves it.
        Phone.playToEnd(C, D);
        assertEquals((byte) 1, Phone.get(Board.class, "lostGame"));
        Phone.press(Phone.FIRE);
        // Either screen may follow, and the test takes both.
        Phone.waitFor(() -> Phone.screen() == Phone.NAME_ENTRY || Phone.screen() == Phone.SCORES);
    }
}
