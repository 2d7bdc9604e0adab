import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Test helper: runs the MIDlet in MicroEmulator's Headless host inside the test's JVM and plays
 * it through the canvas's key handlers, as the phone's keys would.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    // Screens of GameCanvas.screenState.
    static final int LANGUAGES = 2;
    static final int MENU = 3;
    static final int HELP = 4;
    static final int GAME = 5;
    static final int NAME_ENTRY = 6;
    static final int SCORES = 7;

    /** Starts the MIDlet and waits until it has loaded and left the splash. */
    static void start(String... extra) {
        String[] args = {"--appclassloader", "system", "--resizableDevice", "176", "208"};
        final String[] all = new String[args.length + extra.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        all[all.length - 1] = "Init";
        Thread host = new Thread(() -> org.microemu.app.Headless.main(all));
        host.setDaemon(true);
        host.start();
        waitFor(() -> GameCanvas.app != null && canvas() != null && (int) get(GameCanvas.class, "loadProgress") == 100);
        waitFor(() -> screen() != 0);
    }

    static void startFresh() {
        start("--rms", "memory");
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(GameCanvas.app).getCurrent();
    }

    static int screen() {
        return (int) get(GameCanvas.class, "screenState");
    }

    /** A key pressed and let go once the game loop has taken it. */
    static void press(int key) {
        canvas().keyPressed(key);
        waitFor(() -> (int) get(GameCanvas.class, "pendingKey") == 0);
        sleep(100);
        canvas().keyReleased(key);
        sleep(100);
    }

    /** A key held down for that long. */
    static void hold(int key, long millis) {
        canvas().keyPressed(key);
        sleep(millis);
        canvas().keyReleased(key);
        sleep(100);
    }

    static void waitForScreen(int screen) {
        waitFor(() -> screen() == screen);
        waitFor(() -> !GameCanvas.transition);
    }

    /** From the first start's language picker to the menu in the first language. */
    static void pickFirstLanguage() {
        waitForScreen(LANGUAGES);
        press(FIRE);
        waitForScreen(MENU);
    }

    /** Moves the menu's cursor to the item with this label (key of Language) and selects it. */
    static void choose(String key) {
        for (int i = 0; i < 8 && !Language.get(key).equals(get(GameCanvas.class, "menuLabel")); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + get(GameCanvas.class, "screenState"));
            }
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
