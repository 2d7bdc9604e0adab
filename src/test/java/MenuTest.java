/*
 * Checks how the menu cursor cycles and how the sound item works. Without a game in progress the
 * list holds the six labels below and wraps at both ends. The sound item flips its label, the
 * player's muted flag and byte 5 of the "Cfg" record together.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    private static String label() {
        return (String) Phone.get(GameCanvas.class, "menuLabel");
    }

    @Test
    public void itemsCycleBothWaysWithoutContinueAndTheSoundItemToggles() {
        Phone.startFresh();
        Phone.pickFirstLanguage();
        assertEquals("Start", label());
        // From Start, six downs visit every item and wrap back to Start.
        String[] down = {"Help", "Sound on", "Scores", "Language", "Quit", "Start"};
        for (String item : down) {
            Phone.press(Phone.DOWN);
            assertEquals(item, label());
        }
        // Left and right step through the list like up and down, so left from Start wraps round to
        // Quit.
        Phone.press(Phone.LEFT);
        assertEquals("Quit", label());
        Phone.press(Phone.RIGHT);
        assertEquals("Start", label());
        Phone.press(Phone.UP);
        assertEquals("Quit", label());

        // The sound item turns the sound off and on, mutes the player and saves the setting.
        Phone.choose("mso");
        assertEquals("Sound off", label());
        assertTrue(GameCanvas.sound.muted);
        // Byte 5 of "Cfg" is 1 while muted and 0 when sound is back on.
        assertEquals(1, GfxUtil.readRecord("Cfg")[5]);
        Phone.press(Phone.FIRE);
        assertEquals("Sound on", label());
        assertEquals(false, GameCanvas.sound.muted);
        assertEquals(0, GfxUtil.readRecord("Cfg")[5]);
    }
}
