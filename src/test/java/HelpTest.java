/*
 * Drives the help screen through the running MIDlet and checks HelpText's layout directly. The
 * first test reads the scroll limits from the live help object, then checks that up and down move
 * one line, left and right move a page, and both stop at the ends. The second test lays out a
 * small text and rebuilds it from its lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpScrollsPagesAndAnyOtherKeyGoesBack() {
        Phone.startFresh();
        Phone.pickFirstLanguage();
        Phone.choose("mhe");
        Phone.waitForScreen(Phone.HELP);
        HelpText help = GameCanvas.helpText;
        // The highest scroll position is the total lines less the lines that fit on screen.
        // Requiring more than 1 makes the one-line steps below observable.
        int last = help.textHeight - help.lineCount;
        assertTrue(last > 1);
        Phone.press(Phone.DOWN);
        assertEquals(1, help.scrollPos);
        Phone.press(Phone.UP);
        // Two ups from position 1 show that scrolling stops at 0 and does not go negative.
        Phone.press(Phone.UP);
        assertEquals(0, help.scrollPos);
        Phone.press(Phone.RIGHT);
        // A page is lineCount lines, capped at last: with lineCount 10 and last 25 this is 10, and
        // with last 6 it is 6.
        assertEquals(Math.min(help.lineCount, last), help.scrollPos);
        // textHeight pages is far more than the text holds, so the position must end up clamped at
        // last.
        for (int i = 0; i < help.textHeight; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(last, help.scrollPos);
        Phone.press(Phone.LEFT);
        assertEquals(Math.max(0, last - help.lineCount), help.scrollPos);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(Phone.MENU);
    }

    @Test
    public void textWrapsAtWordsAndLineBreaksWithinTheWidthAndBoldMarksTakeNoRoom() {
        Phone.startFresh();
        HelpText text = new HelpText();
        // The two newlines make the bold line, then an empty line, then the paragraph that must
        // wrap.
        text.setText("%bTwo words%b\n\nthat wrap into several lines of the narrow area", 1);
        text.layout(10, 0, 110, 100, 8);
        @SuppressWarnings("unchecked")
        Vector<String> lines = (Vector<String>) Phone.get(text, "lines");
        // The bold marks stay inside the line's text.
        assertEquals("%bTwo words%b", lines.elementAt(0));
        assertEquals("", lines.elementAt(1));
        StringBuilder rest = new StringBuilder();
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(0, 0, 8);
        for (int i = 2; i < lines.size(); i++) {
            String line = lines.elementAt(i);
            assertTrue(line, font.stringWidth(line) <= 100);
            assertTrue(line, !line.startsWith(" ") && !line.endsWith(" "));
            // Rejoining the wrapped lines with single spaces must give back the paragraph, so
            // breaks fall only at spaces and no word is lost.
            rest.append(i > 2 ? " " : "").append(line);
        }
        assertEquals("that wrap into several lines of the narrow area", rest.toString());
        assertEquals(lines.size(), text.textHeight);
        // For example, a lineStep of 12 gives 8 whole lines in 100.
        assertEquals(100 / text.lineStep, text.lineCount);
    }
}
