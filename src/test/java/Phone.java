import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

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

    /**
     * Starts the MIDlet as MicroEmulator's Headless does, once a JVM, and waits until it has
     * loaded and left the splash. Headless itself always keeps the record stores in memory;
     * without "--rms memory" here they are files under the user's home, as in the phone window.
     */
    static void start(String... extra) {
        if (GameCanvas.app == null) {
            launch(extra);
        }
        waitFor(() -> (int) get(GameCanvas.class, "loadProgress") == 100 && screen() != 0);
    }

    /** Starts the MIDlet and waits for its canvas, which shows the splash while the game loads. */
    static void launch(String... extra) {
        List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system", "--resizableDevice", "176", "208"));
        args.addAll(Arrays.asList(extra));
        args.add("Init");
        Thread host = new Thread(() -> {
            Common emulator = (Common) get(new Headless(), "emulator");
            emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            emulator.initMIDlet(true);
        });
        host.setDaemon(true);
        host.start();
        waitFor(() -> GameCanvas.app != null && canvas() != null);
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
        waitFor(() -> get(GameCanvas.class, "menuLabel") != null);
        for (int i = 0; i < 8 && !((String) get(GameCanvas.class, "menuLabel")).startsWith(Language.get(key)); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the menu into a new game, waiting until the first shot may be thrown. */
    static void startGame() {
        choose("mst");
        waitForScreen(GAME);
        waitFor(() -> (byte) get(Board.class, "nextBallSliding") == 0);
    }

    static Sprite ball(int slot) {
        short owner = ((short[]) get(Board.class, "cellOwner"))[slot];
        return owner < 0 ? null : ((Sprite[]) get(Board.class, "cells"))[owner];
    }

    static Sprite shooter() {
        return (Sprite) get(Board.class, "shooter");
    }

    /** Throws the ball and waits until it has stuck and what it popped or cut off has gone. */
    static void fire() {
        waitFor(() -> ((Sprite) get(Board.class, "mascot")).state == 1);
        Sprite thrown = shooter();
        press(FIRE);
        // Once the ball sticks, the next ball becomes the shooter.
        waitFor(() -> shooter() != thrown);
        waitFor(() -> (byte) get(Board.class, "shooterFlying") == 0 && (short) get(Board.class, "queuedFalls") == 0
                && (short) get(Board.class, "fallingCount") == 0 && (byte) get(Board.class, "rowDropPending") == 0);
    }

    /** Throws balls straight up, of two colours by turns that the board does not hold, until the game is lost. */
    static void playToEnd(int colour, int otherColour) {
        for (int shot = 0; shot < 30 && (byte) get(Board.class, "lostGame") == 0; shot++) {
            shooter().type = (byte) (shot % 2 == 0 ? colour : otherColour);
            fire();
        }
    }

    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Class<?> type, String name) {
        try {
            return field(type, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object instance, String name) {
        try {
            return field(instance.getClass(), name).get(instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            field(type, name).set(null, value);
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
