import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Resources, record stores and text drawing. The last argument of the draw calls is a set of
 * flags: 0 draws at x, y (top left); 1 centres across the screen, ignoring x; 2 centres down the
 * screen, ignoring y; 128 marks titles and labels, which get a one-pixel black shadow below and
 * to the right.
 */
public final class GfxUtil {

    /**
     * Set by the constructor, and read by placeX and placeY for the centring flags, so a GfxUtil
     * must exist before centred drawing.
     */
    private static Canvas canvas;
    // Images named without an extension come from the pack: name -> {offset, length} in packData.
    private static final Hashtable packIndex = new Hashtable();
    private static byte[] packData;

    public GfxUtil(Canvas owner) {
        canvas = owner;
    }

    /**
     * Reads the pack: a short count, then per entry its name (UTF), its length (int) and its
     * bytes.
     */
    public static void loadData(String path) {
        // With no such resource packData is null and the index stays empty, so every pack lookup
        // then gives null.
        packData = readBytes(path);
        if (packData == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packData));
        try {
            int count = in.readShort();
            // The count took the first two bytes.
            int offset = 2;
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                int length = in.readInt();
                // An entry's bytes start past its name: two bytes of UTF length, the name's bytes,
                // then the four-byte length. Name "a" at offset 2 puts its bytes at 9.
                offset += 2 + name.getBytes("UTF-8").length + 4;
                packIndex.put(name, new int[]{offset, length});
                // Moves the stream on to the next entry's name.
                in.skip(length);
                offset += length;
            }
        } catch (Exception e) {
        }
    }

    public static Image loadImage(String name) {
        try {
            // A name without a dot is a pack entry; with one, a resource path. Any failure gives
            // null.
            if (name.indexOf('.') < 0) {
                int[] entry = (int[]) packIndex.get(name);
                return entry == null ? null : Image.createImage(packData, entry[0], entry[1]);
            }
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads an image with colours replaced: rgb holds triples in pairs, each old colour then its new one. */
    public static Image loadPalettedImage(String name, short[] rgb) {
        // The image must exist: loadImage gives null otherwise, and getWidth then throws.
        Image source = loadImage(name);
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // The first matching colour wins, alpha is kept, and a trailing set of fewer than six
            // values is ignored. {255,0,0, 0,0,255} turns red pixels blue.
            for (int k = 0; k + 5 < rgb.length; k += 6) {
                // Each component must lie in 0 to 255.
                if ((pixels[i] & 0xFFFFFF) == (rgb[k] << 16 | rgb[k + 1] << 8 | rgb[k + 2])) {
                    pixels[i] = pixels[i] & 0xFF000000 | rgb[k + 3] << 16 | rgb[k + 4] << 8 | rgb[k + 5];
                    break;
                }
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /** How many pack images are named prefix0, prefix1, ... without a gap. */
    public static int countImages(String prefix) {
        int n = 0;
        // Stops at the first missing number, so prefix0, prefix1, prefix3 counts 2.
        while (packIndex.containsKey(prefix + n)) {
            n++;
        }
        return n;
    }

    /** A resource's bytes, or null when there is no such resource. */
    public static byte[] readBytes(String path) {
        InputStream in = GfxUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read gives -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The one record of the record store of that name, or null when there is none. */
    public static byte[] readRecord(String name) {
        try {
            // false: a missing store is not made; it throws, and null comes back.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Record ids start at 1; only the first record is read.
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first write adds record 1 and later ones overwrite it, so the store keeps a
            // single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            // Closes the store on failure too; the exception still reaches the caller.
            store.closeRecordStore();
        }
    }

    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }

    public static int charWidth(Font font, char ch) {
        return font.charWidth(ch);
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static void setColorRgb(Graphics g, int r, int green, int b) {
        g.setColor(r, green, b);
    }

    public static void setFont(Graphics g, Font font) {
        g.setFont(font);
    }

    public static Font currentFont(Graphics g) {
        return g.getFont();
    }

    public static void drawString(Graphics g, String s, int x, int y, int flags) {
        Font font = g.getFont();
        x = placeX(x, font.stringWidth(s), flags);
        y = placeY(y, font.getHeight(), flags);
        // The black shadow goes down first, one pixel right and down, so the text in the earlier
        // colour lands over it.
        if ((flags & 128) != 0) {
            int color = g.getColor();
            g.setColor(0);
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        }
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawChar(Graphics g, char ch, int x, int y, int flags) {
        drawString(g, String.valueOf(ch), x, y, flags);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int flags) {
        g.drawImage(img, placeX(x, img.getWidth(), flags), placeY(y, img.getHeight(), flags),
                Graphics.TOP | Graphics.LEFT);
    }

    private static int placeX(int x, int width, int flags) {
        // Centred in the canvas: a 100-px string on a 240-px canvas starts at 70.
        return (flags & 1) != 0 ? (canvas.getWidth() - width) / 2 : x;
    }

    private static int placeY(int y, int height, int flags) {
        return (flags & 2) != 0 ? (canvas.getHeight() - height) / 2 : y;
    }

    /** Lays the help screen out over the whole screen in the small font. */
    public static void layoutText(HelpText text, int width, int height) {
        // Leaves 4 px at the sides and 6 at the top and bottom.
        text.layout(4, 6, width - 4, height - 6, Font.SIZE_SMALL);
    }
}
