/*
 * Walks the first-start language picker into the menu and checks the loaded strings and the saved
 * "Cfg" record. It then reopens the picker from the menu, picks the other language with the left
 * soft key and checks that the saved byte follows.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void thePickerAtTheFirstStartLoadsTheChosenLanguageAndSavesTheChoice() {
        Phone.startFresh();
        Phone.waitForScreen(Phone.LANGUAGES);
        assertEquals(Arrays.asList("English", "Deutsch"), Language.names());
        // Down then fire picks the second name in the list.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(Phone.MENU);
        assertEquals("Deutsch", Language.current());
        Phone.press(Phone.DOWN);
        assertEquals("Hilfe", Phone.get(GameCanvas.class, "menuLabel"));
        byte[] config = GfxUtil.readRecord("Cfg");
        // Byte 4 of "Cfg" holds the chosen language's index in the list: 1 here and 0 after
        // English is picked below.
        assertEquals(1, config[0]);
        assertEquals(1, config[4]);

        // Later the menu's language item opens the picker again.
        Phone.choose("mla");
        Phone.waitForScreen(Phone.LANGUAGES);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(Phone.MENU);
        assertEquals("English", Language.current());
        assertEquals(0, GfxUtil.readRecord("Cfg")[4]);
    }
}
