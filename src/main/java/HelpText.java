import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped into an area, at words and at \n, and shown a page at a time from
 * scrollPos. %b in the text switches bold on and off; bold words take the highlight colour unless
 * shadow is 1, when all is drawn in the current colour.
 */
public final class HelpText {

    /**
     * Two characters long; the loops below step past a mark by 2.
     */
    private static final String BOLD = "%b";
    private static final int HIGHLIGHT = 0xFFFF00;

    // First line shown, lines that fit in the area, pixels a line, lines in all.
    public int scrollPos;
    public int lineCount;
    public int lineStep;
    public int textHeight;
    // Pixels added to every line's y when drawing.
    public int offsetY;
    public int shadow;

    private final StringBuffer text = new StringBuffer();
    // Laid-out lines; a line that starts in bold begins with %b.
    private final Vector lines = new Vector();
    private int align;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private Font plain;
    private Font bold;

    public void clear() {
        text.setLength(0);
        lines.removeAllElements();
        align = 0;
        scrollPos = 0;
        textHeight = 0;
    }

    public void append(String s) {
        text.append(s);
    }

    public void setText(String s) {
        setText(s, 0);
    }

    /** Replaces the text; align 1 centres each line. */
    public void setText(String s, int align) {
        clear();
        text.append(s);
        this.align = align;
    }

    /** Wraps the text into the area in the font of that size (Font.SIZE_*). */
    public void layout(int left, int top, int right, int bottom, int size) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
        // The taller of the two fonts, so plain and bold lines step evenly.
        lineStep = Math.max(plain.getHeight(), bold.getHeight());
        // Lines that fit whole: 100 px at 13 px a line gives 7.
        lineCount = (bottom - top) / lineStep;
        lines.removeAllElements();
        String s = text.toString();
        boolean inBold = false;
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        // Runs once with start at the length, so the last word is handled and text that is empty
        // or ends in a space or newline still closes a line; empty text gives one empty line.
        for (int start = 0; start <= s.length(); ) {
            int end = start;
            while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\n') {
                end++;
            }
            String word = s.substring(start, end);
            int wordWidth = width(word, inBold);
            // Breaks only once the line holds something, so a word wider than the area gets a line
            // of its own and overflows it.
            if (lineWidth > 0 && lineWidth + plain.charWidth(' ') + wordWidth > right - left) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            // A line that carries on in bold starts with %b, because render begins every line in
            // plain.
            if (line.length() == 0 && inBold) {
                line.append(BOLD);
            } else if (lineWidth > 0) {
                line.append(' ');
                lineWidth += plain.charWidth(' ');
            }
            line.append(word);
            lineWidth += wordWidth;
            // Flips once for each %b in the word; stepping by 2 finds marks one after another.
            for (int i = word.indexOf(BOLD); i >= 0; i = word.indexOf(BOLD, i + 2)) {
                inBold = !inBold;
            }
            // A newline or the end closes the line even when it is empty, so "a\n\nb" makes three
            // lines.
            if (end >= s.length() || s.charAt(end) == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            // Steps over the space or newline that ended the word.
            start = end + 1;
        }
        // Counted in lines, not pixels.
        textHeight = lines.size();
    }

    /** The width of a piece of text that starts in bold or not, %b marks left out. */
    private int width(String s, boolean inBold) {
        int width = 0;
        // The font flips at each %b, and start jumps over the mark. "a%bb" from plain is "a" in
        // plain plus "b" in bold.
        for (int start = 0; start < s.length(); inBold = !inBold) {
            int end = s.indexOf(BOLD, start);
            if (end < 0) {
                end = s.length();
            }
            width += (inBold ? bold : plain).substringWidth(s, start, end - start);
            start = end + 2;
        }
        return width;
    }

    /**
     * Draws the lines from scrollPos that fit. clip keeps the drawing inside the area; marks
     * adds a small arrow above the area while lines lie above it, and below while lines lie below.
     */
    public void render(Graphics g, boolean clip, boolean marks) {
        if (clip) {
            g.setClip(left, top, right - left, bottom - top);
        }
        int color = g.getColor();
        // At most lineCount lines, and none past the last.
        for (int i = scrollPos; i < lines.size() && i < scrollPos + lineCount; i++) {
            String line = (String) lines.elementAt(i);
            int x = left;
            if (align == 1) {
                // Measured from plain, which is right because a line that starts in bold begins
                // with %b.
                x += (right - left - width(line, false)) / 2;
            }
            int y = top + offsetY + (i - scrollPos) * lineStep;
            boolean inBold = false;
            for (int start = 0; start < line.length(); inBold = !inBold) {
                int end = line.indexOf(BOLD, start);
                if (end < 0) {
                    end = line.length();
                }
                g.setFont(inBold ? bold : plain);
                // Bold parts are HIGHLIGHT unless shadow is 1; the colour from before comes back
                // after the loop.
                g.setColor(inBold && shadow != 1 ? HIGHLIGHT : color);
                g.drawSubstring(line, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
                x += g.getFont().substringWidth(line, start, end - start);
                start = end + 2;
            }
        }
        g.setColor(color);
        if (marks) {
            int middle = (left + right) / 2;
            // Widens the clip 6 px above and below the area so the arrows, which lie outside it,
            // show.
            g.setClip(left, top - 6, right - left, bottom - top + 12);
            if (scrollPos > 0) {
                g.fillTriangle(middle - 4, top - 1, middle + 4, top - 1, middle, top - 5);
            }
            if (scrollPos + lineCount < textHeight) {
                g.fillTriangle(middle - 4, bottom, middle + 4, bottom, middle, bottom + 4);
            }
        }
    }

    public void scroll(int by) {
        // The lower bound is applied last, so text shorter than a page stays at 0. 20 lines, 7 a
        // page: 0 to 13.
        scrollPos = Math.max(0, Math.min(scrollPos + by, textHeight - lineCount));
    }

    public void pageUp() {
        scroll(-lineCount);
    }

    public void pageDown() {
        scroll(lineCount);
    }

    public void rewind() {
        scrollPos = 0;
    }
}
