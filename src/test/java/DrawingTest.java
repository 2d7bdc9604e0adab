/*
 * Checks how pack images are found and counted, and how a Sprite picks its frame from the sheet
 * and limits its drawing to the marked clip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawingTest {

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void packImagesAreFoundAndCountedAndMissingOnesGiveNull() {
        Phone.startFresh();
        // Five entries, /bw0 to /bw4, are found with no gap; a prefix with no entries counts 0.
        assertEquals(5, GfxUtil.countImages("/bw"));
        assertEquals(0, GfxUtil.countImages("/nothing"));
        Image sheet = GfxUtil.loadImage("/ballsas");
        assertEquals(112, sheet.getWidth());
        assertEquals(56, sheet.getHeight());
        // A name without a dot is looked up in the pack, so a missing entry gives null rather than
        // an exception.
        assertNull(GfxUtil.loadImage("/nothing"));
        assertNull(GfxUtil.readBytes("/nothing.dat"));
    }

    @Test
    public void framesWrapIntoTheNextRowAndMarkedDrawsCoverOnlyWhatWasMarked() {
        Phone.startFresh();
        Image sheet = GfxUtil.loadImage("/ballsas");
        Image screen = Image.createImage(40, 40);
        Sprite ball = new Sprite((byte) 8);
        // Frames 0 to 3 of this strip lie in the first row from x 56; frame 4 wraps to 0, 14.
        ball.setImage(sheet, 56, 0, (short) 14, (short) 14, (byte) 8);
        ball.setPos((short) 10, (short) 10);
        // For frame 4 the offset is 56 + 4 * 14 = 112, the sheet width, so the frame wraps to
        // column 0 of the second row, at y 14.
        ball.frame = 4;
        ball.draw(screen.getGraphics());
        assertEquals(pixel(sheet, 0, 14), pixel(screen, 12, 12));

        ball.frame = 0;
        // The first mark clips to 10..15 on both axes. The second meets the box at x 20..24, y
        // 12..14 and grows the clip to x 10..24, y 10..15. So 12,12 and 22,14 are redrawn in frame
        // 0, while 12,20 keeps frame 4.
        ball.markDirty((short) 0, (short) 0, (short) 15, (short) 15);
        ball.markDirty((short) 20, (short) 12, (short) 10, (short) 2);
        ball.draw(screen.getGraphics());
        assertEquals(pixel(sheet, 56, 0), pixel(screen, 12, 12));
        assertEquals(pixel(sheet, 56, 0), pixel(screen, 22, 14));
        assertEquals(pixel(sheet, 0, 14), pixel(screen, 12, 20));
    }
}
