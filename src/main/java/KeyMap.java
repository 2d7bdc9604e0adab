import javax.microedition.lcdui.Canvas;

/**
 * Reads the phone's keys: directions and fire by the canvas's game actions and by the digit keys
 * 2, 8, 4, 6 and 5; select on the left soft key and back on the right one.
 */
public final class KeyMap {

    // Bits of the direction keys held down: 1 up, 8 left, 0x10 right.
    public static int keyState;
    /**
     * Set by the constructor; the key tests and fireMappedKey need a KeyMap made first.
     */
    private static Canvas canvas;

    public KeyMap(Canvas owner) {
        canvas = owner;
    }

    public static void pressed(int key) {
        keyState |= bit(key);
    }

    public static void released(int key) {
        keyState &= ~bit(key);
    }

    private static int bit(int key) {
        // Only up, left and right have bits, tested in that order; down and fire leave keyState
        // unchanged.
        return isUp(key) ? 1 : isLeft(key) ? 8 : isRight(key) ? 0x10 : 0;
    }

    private static boolean is(int key, int action, int digit) {
        // The digit is checked first, so 2, 4, 5, 6 and 8 work whatever game action the canvas
        // gives them.
        if (key == digit) {
            return true;
        }
        try {
            return canvas.getGameAction(key) == action;
        } catch (IllegalArgumentException e) {
            // getGameAction throws for a code that is no key; that counts as no match.
            return false;
        }
    }

    public static boolean isUp(int key) {
        return is(key, Canvas.UP, Canvas.KEY_NUM2);
    }

    public static boolean isDown(int key) {
        return is(key, Canvas.DOWN, Canvas.KEY_NUM8);
    }

    public static boolean isLeft(int key) {
        return is(key, Canvas.LEFT, Canvas.KEY_NUM4);
    }

    public static boolean isRight(int key) {
        return is(key, Canvas.RIGHT, Canvas.KEY_NUM6);
    }

    public static boolean isFire(int key) {
        return is(key, Canvas.FIRE, Canvas.KEY_NUM5);
    }

    public static boolean isSelect(int key) {
        return key == -6;
    }

    public static boolean isBack(int key) {
        return key == -7;
    }

    /** Whether FIRE has a key code of its own. */
    public static boolean hasFireMapping() {
        return fireMappedKey() != 0;
    }

    public static int fireMappedKey() {
        return canvas.getKeyCode(Canvas.FIRE);
    }
}
