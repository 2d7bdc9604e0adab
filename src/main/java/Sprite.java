import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animated picture on the board. Its frames lie left to right on a sheet and wrap into the
 * next row at the sheet's right edge. draw paints the current frame inside the clip box; the clip
 * is the whole box after setPos, move, updateFrame and resetClip, and markDirty narrows it to the
 * part that needs painting again.
 */
public final class Sprite {

    public short x;
    public short y;
    public short w;
    public short h;
    public short prevX;
    public short prevY;
    public short clipX;
    public short clipY;
    public short clipW;
    public short clipH;
    public short frame;
    public short counter;
    public short index;
    public int state;
    public byte type;
    public byte dirty;
    // Grid rows (12 px) and columns (14 px) that the box can cover.
    public short spanRows;
    public short spanCols;

    private Image sheet;
    private short sheetX;
    private short sheetY;
    private byte frames;
    // Set while the clip already holds what the next draw must cover, so markDirty grows it.
    private boolean marked;

    public Sprite(byte frames) {
        this.frames = frames;
    }

    public void setImage(Image img, int sx, int sy, short width, short height, byte frameCount) {
        sheet = img;
        sheetX = (short) sx;
        sheetY = (short) sy;
        w = width;
        h = height;
        frames = frameCount;
        frame = 0;
        // Columns a 14-px grid box can meet anywhere: w 14 gives 2, w 15 gives 3.
        spanCols = (short) (w / 14 + 1 + (w % 14 != 0 ? 1 : 0));
        spanRows = (short) (h / 12 + 1 + (h % 12 != 0 ? 1 : 0));
        resetClip();
    }

    public void setPos(short newX, short newY) {
        x = newX;
        y = newY;
        resetClip();
    }

    /** Moves by dx, dy; prevX and prevY keep where it was, for the board to paint over. */
    public void move(short dx, short dy) {
        prevX = x;
        prevY = y;
        setPos((short) (x + dx), (short) (y + dy));
    }

    public void nextFrame() {
        // Wraps to 0 at frames; prevFrame wraps to frames - 1.
        if (++frame >= frames) {
            frame = 0;
        }
    }

    public void prevFrame() {
        if (--frame < 0) {
            frame = (short) (frames - 1);
        }
    }

    /** Shows the current frame whole at the next draw. */
    public void updateFrame() {
        resetClip();
    }

    public void resetClip() {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        marked = true;
    }

    public void draw(Graphics g) {
        marked = false;
        // Frame position along the sheet, wrapped by its width. Sheet 112 wide, sheetX 56, w 14,
        // frame 4: offset 112, so column 0 and row 1, at 0, 14.
        int offset = sheetX + frame * w;
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(sheet, x - offset % sheet.getWidth(), y - sheetY - offset / sheet.getWidth() * h,
                Graphics.TOP | Graphics.LEFT);
    }

    public boolean overlaps(Sprite other) {
        // Strict comparisons: boxes that only touch do not overlap.
        return x < other.x + other.w && other.x < x + w && y < other.y + other.h && other.y < y + h;
    }

    /** The next draw covers the part of the rectangle that meets this sprite's box. */
    public void markDirty(short rx, short ry, short rw, short rh) {
        int left = Math.max(rx, x);
        int top = Math.max(ry, y);
        int right = Math.min(rx + rw, x + w);
        int bottom = Math.min(ry + rh, y + h);
        if (right <= left || bottom <= top) {
            // With nothing marked since the last draw the clip empties, so the next draw paints
            // nothing; an existing mark stays.
            if (!marked) {
                clipW = 0;
                clipH = 0;
            }
            return;
        }
        // Grows an existing mark to take the new piece in. After setPos or resetClip the mark is
        // the whole box, which stays whole.
        if (marked && clipW > 0 && clipH > 0) {
            left = Math.min(left, clipX);
            top = Math.min(top, clipY);
            right = Math.max(right, clipX + clipW);
            bottom = Math.max(bottom, clipY + clipH);
        }
        clipX = (short) left;
        clipY = (short) top;
        clipW = (short) (right - left);
        clipH = (short) (bottom - top);
        marked = true;
    }
}
