/*
 * Runs the whole app on one full-screen canvas. A background thread loops at a fixed frame rate;
 * each pass handles at most one buffered key press, advances the board while a game is running,
 * and repaints. The integer screenState picks both the key handler and the draw routine: 0 splash,
 * 2 language list, 3 main menu, 4 help, 5 game, 6 name entry, 7 high scores, 8 exit fade.
 * setScreen moves between screens and usually starts a transition, which paints into an off-screen
 * image and reveals it as blinds or a wipe. The painting and ticking flags keep the paint callback
 * and the loop from working on the shared static state at the same time.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static and shared between the loop thread and the paint and key callbacks that the
 * platform makes on its own thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * The midlet, asked to destroy itself when the loop ends or Back is pressed on the splash.
     */
    public static Init app;
    /**
     * Created in the constructor; Board is otherwise used through static calls, and a null check
     * on this field serves as a readiness guard in sizeChanged and the visibility callbacks.
     */
    private static Board board;
    private static Random rng = new Random();
    /**
     * Holds one key press: keyPressed overwrites it, so if several presses arrive between two loop
     * passes only the latest is handled; processKey clears it to 0.
     */
    private static int pendingKey;

    public Display display;
    /**
     * Milliseconds each loop pass should last: 80 outside a game, Board.frameDelay during play.
     */
    private static int frameDelay = 80;
    /**
     * Splash progress in percent, 0 to 100; setProgress only ever raises it.
     */
    private static int loadProgress;
    private static String message;
    /**
     * Sixteen grays that brighten and then darken again; code steps an index through it every
     * frame to make text and arrows pulse.
     */
    public static final int[] palette = {0x202020, 0x404040, 0x606060, 0x808080, 0xA0A0A0, 0xC0C0C0, 0xE0E0E0, 0xF0F0F0, 0xFFFFFF, 0xF0F0F0, 0xE0E0E0, 0xC0C0C0, 0xA0A0A0, 0x808080, 0x606060, 0x404040};
    /**
     * Index of the chosen language in Language.names(); it is saved in the config record.
     */
    public static int selected;
    private static int lastSelected;
    private static int listTop;
    /**
     * -1 means the language-list spacing has not been computed yet; it is computed once, on the
     * first full draw.
     */
    private static int lineGap = -1;
    /**
     * Help scroll position at the last draw; -1 forces a redraw after the text is rebuilt.
     */
    private static int lastHelpPos = -1;
    /**
     * 0 is the main menu and 1 the submenu; menuItem 0..6 is continue, start, help, sound, scores,
     * language, quit, and menuSub 0..1 is the submenu entry.
     */
    private static int menuLevel = 0;
    private static int menuItem = 1;
    private static int menuSub;
    private static String menuLabel;
    private static int menuY;
    public static String softKeyLabel;
    private static String okLabel;
    private static String cancelLabel;
    /**
     * Width of '>' in the title font; the unit for spacing and scrolling the arrows that
     * drawSpinner draws.
     */
    private static int charWidth;
    private static int arrowCount;
    private static int arrowOffset;
    private static int titleX;
    private static int titleY;
    /**
     * Colour index in the palette where the next drawSpinner call starts, so the arrow colours
     * move one step each frame.
     */
    private static int scrollPhase;
    private static String titleText;
    /**
     * See the overview for the meaning of each value; value 1 is never set here.
     */
    private static int screenState = 0;
    private static byte initDone;
    /**
     * Set while paint runs. Volatile because the loop thread spins on it while paint runs on the
     * UI thread.
     */
    private static volatile byte painting;
    /**
     * Set by the loop while it handles keys and ticks the board; a paint that starts in that
     * window draws nothing.
     */
    private static volatile byte ticking;
    /**
     * 1 while a started game is paused in the background; paint then skips the game screen and the
     * loop stops ticking the board.
     */
    private static byte gameSuspended;
    public static byte soundOff;
    private static byte cfgExtra;
    /**
     * 1 while a paused game can be resumed; it controls whether menu entry 0 is offered.
     */
    private static byte canContinue;
    private static byte hasConfig;
    /**
     * Set by setScreen and sizeChanged; drawAbout uses it to rebuild and re-layout the help text
     * once per visit.
     */
    private static byte shouldRedrawMenu = 1;
    /**
     * pendingLoad and pendingSelect split a language change over two frames: first the loading
     * text is drawn, then the next paint does the blocking load.
     */
    private static byte pendingLoad;
    private static byte pendingSelect;
    /**
     * Starts true so paint does nothing until run has read the screen size. processKey also sets
     * it while a handler runs, which makes paint skip those frames.
     */
    public static boolean inputBlocked = true;
    public static boolean needFullRedraw = true;
    /**
     * Forces drawMainMenu to refresh its label and layout when the menu is entered.
     */
    private static byte needMenuRedraw = 1;
    private static Image logoImage;
    private static Image progressImage;
    /**
     * 0 until loading finishes; afterwards the splash closes itself 1000 ms after this time.
     */
    private static long splashStart;
    /**
     * Index of a tune to play when the splash closes; -1 plays nothing.
     */
    private static int soundId = -1;
    private static Font scoreFont;
    private static String scoreTitle;
    /**
     * The formatted high-score rows; null means drawScores must rebuild them on its next call.
     */
    private static StringBuffer[] scoreLines;
    private static int titleCenterX;
    private static int scoreTitleY;
    private static int paletteIndex;
    private static int gridWidth;
    private static int gridHeight;
    /**
     * Vertical offset of the score grid inside its clip area, changed by one pixel each frame.
     */
    private static int scrollY = -1;
    private static int scrollDir;
    private static int cellWidth;
    private static int rowHeight;
    private static int gridX;
    private static int gridTop;
    private static int listHeight;
    private static int columns;
    /**
     * Width of 'W' minus width of '.'; 0 means those glyphs are equally wide and every character
     * gets a cell as wide as 'W'.
     */
    private static int fixedWidth;
    /**
     * Digit count of the top score; lower scores are padded on the left to this width.
     */
    private static int valueWidth;
    /**
     * pendingShow and pendingSave split the name confirmation over two frames so a wait text is
     * drawn before the save runs.
     */
    private static byte pendingShow;
    private static byte pendingSave;
    private static String letters;
    private static String enterTitle;
    private static String rankLabel;
    private static String playerName = "BUB";
    private static Font inputFont;
    /**
     * Row in the score list to draw highlighted (the new entry); -1 means none.
     */
    private static int highlightRow = -1;
    private static int enterTitleX;
    private static int rankX;
    private static int enterTitleY;
    private static int rankY;
    private static int newScore;
    private static int cursorSlot;
    private static int letterIndex;
    /**
     * The three letters being edited on the name-entry screen.
     */
    private static char[] nameChars;
    private static int letterWidth;
    private static int letterHeight;
    private static int letterGap;
    private static int nameStartX;
    private static int nameY;
    private static int cursorWidth;
    private static int cursorBob;
    /**
     * Bottom-right position for the soft-key label during play; run sets both to the screen size
     * before any game starts.
     */
    public static int labelX;
    public static int labelY;
    public static boolean transition;

    /**
     * 0..3 selects a blinds direction and 4..7 a wipe direction, used as the wipe's dir value
     * minus 4.
     */
    private static int transitionType;
    /**
     * Variant of the current transition, taken from transitionUsed; for wipes, 0 slides along both
     * axes and 1 along one axis.
     */
    private static byte transitionSlot;
    private static int transitionStep;
    /**
     * The last four transition types, newest last, so that a random pick avoids repeating them.
     */
    private static int[] transitionHistory;
    /**
     * One toggle per transition type; it flips each time that type is used, so repeated uses
     * alternate between its two variants.
     */
    private static byte[] transitionUsed;
    /**
     * Off-screen image the size of the screen; during a transition every screen draws into it and
     * the transition code copies it to the display in pieces.
     */
    private static Image frameBuffer;
    private static Graphics frameGraphics;
    /**
     * Toggled at the start of each wipe; with variant 1 it alternates wipes between
     * horizontal-only and vertical-only motion.
     */
    private static int transitionFlip;
    /**
     * Eased progress in percent for wipe steps 0..20: slow at first, fast in the middle, slow at
     * the end.
     */
    private static final byte[] transitionSteps = {1, 2, 4, 7, 11, 16, 22, 29, 37, 45, 53, 61, 69, 77, 85, 90, 94, 96, 98, 99, 100};
    /**
     * Nonzero ends the run loop, which then stops sound and destroys the midlet.
     */
    private static byte exitRequested;

    /**
     * Set when the menu label changes so the next drawMainMenu clears the screen and re-centres
     * the label.
     */
    private static byte menuDirty = 1;

    /**
     * Builds the helper before anything loads, makes this canvas current, loads the two splash
     * images, then starts the loop thread; the rest of the assets load on that thread.
     */
    public GameCanvas(Init midlet, Display peer) {
        res = new GfxUtil(this);
        app = midlet;
        display = peer;
        display.getCurrent();
        display.setCurrent(this);
        GfxUtil.loadData("/dat.bin");
        logoImage = GfxUtil.loadImage("/de1.png");
        progressImage = GfxUtil.loadImage("/de2.png");
        nameChars = new char[3];
        // Only the splash data and images load here, so the canvas can be shown quickly.
        board = new Board(this, 0, 0);
        System.gc();
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        // inputBlocked is still true here, so paint returns without drawing; getWidth and
        // getHeight are read after the canvas has been made current.
        repaint();
        serviceRepaints();
        screenWidth = getWidth();
        screenHeight = getHeight();
        Board.setScreenSize(screenWidth, screenHeight);
        // Clearing this lets paint run, so the setProgress calls inside loadAssets can draw the
        // growing bar.
        inputBlocked = false;
        loadAssets();
        labelX = screenWidth;
        labelY = screenHeight;
        // Each pass: wait for any paint in progress, handle one key, tick the game, then repaint
        // synchronously and sleep for the rest of the frame.
        while (exitRequested == 0) {
            long frameTime = System.currentTimeMillis();
            // Waits for a paint in progress to finish, so key handling and the board tick never
            // run while paint is drawing from the same static state; a paint that begins after
            // ticking is raised drops its frame.
            ticking = 1;
            while (painting == 1) {
                Thread.yield();
            }
            processKey();
            if (screenState == 5 && gameSuspended == 0) {
                Board.tick();
            }
            ticking = 0;
            repaint();
            serviceRepaints();
            // Sleeps only for what remains of frameDelay; for example, with 80 ms and 30 ms of
            // work it sleeps 50 ms, and a pass that overruns does not sleep.
            if ((frameTime = System.currentTimeMillis() - frameTime) < frameDelay) {
                try {
                    Thread.sleep(frameDelay - frameTime);
                } catch (Exception e) {
                }
            }
        }
        // Reached after exitRequested is set by the quit entry, by any key on the exit screen, or
        // once the exit transition ends.
        if (sound != null) {
            sound.stop();
        }
        app.destroyApp(false);
    }

    /**
     * Loads fonts, input mapping, sound, saved config, scores, language and images, raising the
     * splash progress along the way; initDone makes a second call return at once.
     */
    private void loadAssets() {
        if (initDone == 1) {
            return;
        }
        menuFont = GfxUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        spaceWidth = GfxUtil.charWidth(menuFont, ' ');
        menuFontHeight = menuFont.getHeight();
        // Font sizes follow the screen: both sides above 230 use large fonts, both above 120 use
        // medium titles, anything smaller uses small ones. A 176x208 screen, for example, gets the
        // medium set.
        if (screenHeight > 120 && screenWidth > 120) {
            if (screenHeight > 230 && screenWidth > 230) {
                titleFont = GfxUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                scoreFont = GfxUtil.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
                inputFont = GfxUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            } else {
                titleFont = GfxUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                scoreFont = GfxUtil.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                inputFont = GfxUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            }
        } else {
            titleFont = GfxUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            scoreFont = GfxUtil.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            inputFont = GfxUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        // Fills the history with -1 so that any type can be picked first.
        transitionHistory = new int[4];
        transitionUsed = new byte[8];
        int i;
        for (i = 0; i < transitionHistory.length; i++) {
            transitionHistory[i] = -1;
        }
        // Each type's variant toggle starts at a random value, so the first use of a type can be
        // either variant.
        for (i = 0; i < transitionUsed.length; i++) {
            if ((rng.nextInt() & 1) != 0) {
                transitionUsed[i] = 1;
            }
        }
        setProgress(0, "[init Menu]");
        keys = new KeyMap(this);
        softKeyLabel = "Stop";
        setProgress(5, null);
        // The config is read before the sound player is made so a saved mute setting is applied
        // immediately.
        hasConfig = loadConfig();
        setProgress(10, null);
        sound = new SoundPlayer(6);
        sound.setVolume(40);
        if (hasConfig == 1 && soundOff == 1) {
            sound.setMuted(true);
        }
        setProgress(15, null);
        setProgress(14, "[init Device]");
        device = new DeviceInfo(display);
        setProgress(17, null);
        setProgress(21, "[reading Scores]");
        scores = new ScoreTable("HiS", 10);
        setProgress(28, null);
        // An empty score table is filled with default entries.
        if (scores.size() == 0) {
            setProgress(35, null);
            Board.initDefaultScores();
        }
        setProgress(42, "[loading Language]");
        lang = new Language("/t");
        setProgress(49, null);
        // Applies the saved language only when the config was read and its index is inside the
        // list; otherwise leaveSplash offers the chooser.
        if (hasConfig == 1 && selected < Language.count()) {
            Language.load((String) Language.names().elementAt(selected));
        }
        setProgress(56, "[loading Images]");
        tileImage = GfxUtil.loadImage("/tile");
        setProgress(59, null);
        setProgress(70, null);
        Board.loadResources();
        // Measured here because titleFont was only chosen above.
        charWidth = GfxUtil.charWidth(titleFont, '>');
        setProgress(100, "");
        System.gc();
        // Starts the one-second timer after which drawSplash leaves the splash on its own.
        splashStart = System.currentTimeMillis();
        initDone = 1;
    }

    /**
     * Reads the config record as a nonzero flag byte, int language index, sound-off byte, an extra
     * byte, UTF player name, then Board's own data. Returns 1 only if every read succeeds; on a
     * failure part-way, fields already read keep their new values and 0 is returned.
     */
    private static byte loadConfig() {
        byte[] data;
        if ((data = GfxUtil.readRecord("Cfg")) == null) {
            return 0;
        }
        ByteArrayInputStream ba = new ByteArrayInputStream(data);
        DataInputStream di = new DataInputStream(ba);
        byte result = 0;
        try {
            if (di.readByte() != 0) {
                selected = di.readInt();
                soundOff = di.readByte();
                cfgExtra = di.readByte();
                playerName = di.readUTF();
                Board.load(di);
                result = 1;
            }
        } catch (Exception e) {
        }
        try {
            di.close();
        } catch (Exception e) {
        }
        try {
            ba.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Writes the same layout that loadConfig reads, starting with flag 1. hasConfig is set only
     * when writing the record returns without an exception; any failure is silently dropped.
     */
    public static void saveConfig() {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(ba);
        try {
            dos.writeByte(1);
            dos.writeInt(selected);
            dos.writeByte(soundOff);
            dos.writeByte(cfgExtra);
            dos.writeUTF(playerName);
            Board.save(dos);
            GfxUtil.writeRecord("Cfg", ba.toByteArray());
            hasConfig = 1;
        } catch (Exception ex) {
        }
        try {
            dos.close();
        } catch (Exception ex) {
        }
        try {
            ba.close();
        } catch (Exception ex) {
        }
    }

    /**
     * During the splash it first handles a buffered key, so Back can quit while loading. A percent
     * not above the current value returns at once, and the hint is only stored after that check;
     * values above 100 are capped. For example, at 56 a call with 59 stores and redraws, while a
     * second call with 56 does nothing.
     */
    public final void setProgress(int percent, String hint) {
        if (screenState == 0) {
            processKey();
        }
        if (percent <= loadProgress) {
            return;
        }
        if (percent > 100) {
            loadProgress = 100;
        } else {
            loadProgress = percent;
        }
        if (hint != null) {
            message = hint;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Board gets the new size only once it exists; both redraw flags are raised so every screen
     * re-lays out and repaints.
     */
    public final void sizeChanged(int x, int h) {
        if (board != null) {
            Board.setScreenSize(x, h);
        }
        screenWidth = x;
        screenHeight = h;
        needFullRedraw = true;
        shouldRedrawMenu = 1;
    }

    /**
     * menuSub is passed to Board.newGame as the game mode; canContinue is set so that menu entry 0
     * can later resume this game.
     */
    private void startGame() {
        Board.newGame(menuSub);
        setScreen(5);
        gameSuspended = 0;
        canContinue = 1;
    }

    /**
     * A game that is over cannot be continued. A score that does not rank (rankOf returns 0) goes
     * straight to the score list; a ranking score opens name entry with letters set to null, which
     * makes drawNameEntry rebuild its layout. Without showScore the menu is shown.
     */
    public final void endGame(boolean showScore, int score) {
        canContinue = 0;
        if (showScore) {
            if (scores.rankOf(score) == 0) {
                setScreen(7);
                return;
            }
            cursorSlot = 0;
            letters = null;
            pendingSave = 0;
            pendingShow = 0;
            newScore = score;
            setScreen(6);
            return;
        }
        setScreen(3);
    }

    /**
     * Switching to the current screen does nothing. Every switch except into the game or name
     * entry starts a transition, and the exit screen uses only the blinds types (mode 1). It also
     * sets soft-key and button labels, resets per-screen caches and picks the frame delay.
     */
    private static void setScreen(int id) {
        if (screenState == id) {
            return;
        }
        if (id != 6 && id != 5) {
            if (id == 8) {
                pickTransition((byte) 1);
            } else {
                startRandomTransition();
            }
        }
        shouldRedrawMenu = 1;
        if (id == 5 || id == 7 || id == 4 || id == 2) {
            // Without a loaded language the text table cannot supply the label, so a fixed one is
            // used on the language screen.
            if (id == 2 && Language.current() == null) {
                softKeyLabel = "ok";
            } else {
                softKeyLabel = Language.get("m");
            }
        }
        // Places the soft-key label in the bottom-right corner, one space in from the edge.
        if (id == 5) {
            labelWidth = menuFont.stringWidth(softKeyLabel);
            labelX = screenWidth - labelWidth - spaceWidth;
            labelY = screenHeight - menuFontHeight;
        } else if (id == 6) {
            okLabel = Language.get("mok");
            cancelLabel = Language.get("mca");
            okWidth = menuFont.stringWidth(okLabel);
            cancelWidth = menuFont.stringWidth(cancelLabel);
        }
        if (id == 3) {
            needMenuRedraw = 1;
        } else if (id == 7) {
            scoreLines = null;
        }
        screenState = id;
        needFullRedraw = true;
        // Only the game uses the board's own frame rate; every other screen runs at 80 ms.
        if (screenState == 5) {
            frameDelay = Board.frameDelay;
        } else {
            frameDelay = 80;
        }
        System.gc();
    }

    /**
     * Called when the canvas is hidden: a running game is paused, held keys are cleared so none
     * stay pressed, and sound is silenced.
     */
    public final void hideNotify() {
        needFullRedraw = true;
        if (screenState == 5 && gameSuspended == 0) {
            if (board != null) {
                Board.pause();
            }
            gameSuspended = 1;
        }
        if (keys != null) {
            KeyMap.keyState = 0;
        }
        if (sound != null) {
            sound.setVolume(0);
            sound.stop();
        }
    }

    /**
     * Any transition is dropped when the canvas is shown again. A game in progress is paused and
     * the menu is shown instead; canContinue is untouched, so it can be resumed from there.
     */
    public final void showNotify() {
        needFullRedraw = true;
        transition = false;
        if (sound != null) {
            sound.setVolume(40);
        }
        if (screenState == 5) {
            if (gameSuspended == 0) {
                if (board != null) {
                    Board.pause();
                }
                gameSuspended = 1;
            }
            setScreen(3);
        }
        if (keys != null) {
            KeyMap.keyState = 0;
        }
    }

    /**
     * Slides the buffered frame onto the screen over 21 frames (steps 0..20), using the eased
     * percentages in transitionSteps. Bit 0 of dir picks the side the motion starts from
     * horizontally and bit 1 vertically.
     */
    private static void drawWipe(Graphics g, Image source, int dir) {
        int dstX = 0;
        int dstY = 0;
        int width = source.getWidth();
        int height = source.getHeight();
        if (transitionStep == 0) {
            transitionFlip ^= 1;
        }
        // For example, width 176 at step 10 (53%) with bit 0 clear gives dstX = 176*53/100 - 176 =
        // 93 - 176 = -83, so the image is still coming in from the left.
        if (transitionSlot == 0 || transitionFlip == 0) {
            if ((dir & 1) == 0) {
                dstX = width * transitionSteps[transitionStep] / 100 - width;
            } else {
                dstX = width - width * transitionSteps[transitionStep] / 100;
            }
        }
        if (transitionSlot == 0 || transitionFlip != 0) {
            if ((dir & 2) == 0) {
                dstY = height * transitionSteps[transitionStep] / 100 - height;
            } else {
                dstY = height - height * transitionSteps[transitionStep] / 100;
            }
        }
        g.setClip(0, 0, width, height);
        g.drawImage(source, dstX, dstY, 0);
        if (++transitionStep > 20) {
            transition = false;
        }
    }

    /**
     * Reveals the buffered frame in bands 15 pixels thick: top down for dir 0, bottom up for 1,
     * left to right for 2, right to left for 3. Band k starts opening at step k+1 and widens by
     * one pixel per frame.
     */
    private static void drawBlinds(Graphics g, Image source, int dir) {
        int n = 0;
        int len;
        if (dir < 2) {
            len = screenHeight;
        } else {
            len = screenWidth;
        }

        // Stops at the first band that has not started yet. Bands past step 16 are only counted in
        // n; when the next band that is still opening is reached, one clip sized from step and n
        // is drawn for them.
        for (int offset = 0; offset < len; offset += 15) {
            int step = transitionStep - offset / 15;
            if (step <= 0) {
                break;
            }
            if (step > 16) {
                ++n;
            } else if (n != 0) {
                ++n;
                if (dir == 0) {
                    g.setClip(0, 0, screenWidth, step * n);
                } else if (dir == 1) {
                    g.setClip(0, screenHeight - offset - 15, screenWidth, screenHeight);
                } else if (dir == 2) {
                    g.setClip(0, 0, step * n, screenHeight);
                } else {
                    g.setClip(screenWidth - offset - 15, 0, screenWidth, screenHeight);
                }
                g.drawImage(source, 0, 0, 0);
                n = 0;
            } else {
                if (dir == 0) {
                    g.setClip(0, offset, screenWidth, step);
                } else if (dir == 1) {
                    g.setClip(0, screenHeight - offset - 15, screenWidth, step);
                } else if (dir == 2) {
                    g.setClip(offset, 0, step, screenHeight);
                } else {
                    g.setClip(screenWidth - offset - 15, 0, step, screenHeight);
                }
                g.drawImage(source, 0, 0, 0);
            }
        }

        // Ends once the last band has had time to open; for example, with 208 lines it ends when
        // transitionStep goes past 15 + 13 = 28.
        if (++transitionStep > 15 + len / 15) {
            transition = false;
        }
    }

    public static void startRandomTransition() {
        pickTransition((byte) 0);
    }

    /**
     * Mode 0 picks any of the eight types that is not among the last four, mode 1 a blinds type
     * 0..3, and mode 2 a wipe type 4..7. Every pick is then pushed onto the history and takes its
     * variant from that type's toggle, which then flips.
     */
    public static void pickTransition(byte mode) {
        int i;
        transition = true;
        transitionStep = 0;
        if (mode == 0) {
            // pick a transition that is not among the last few used
            do {
                // With eight types and at most four excluded, a free type always exists, so this
                // retry loop ends.
                transitionType = (rng.nextInt() & 0xFF) % 8;
                for (i = 0; i < transitionHistory.length && transitionType != transitionHistory[i]; i++) {
                }
            } while (i != transitionHistory.length);
        } else {
            transitionType = rng.nextInt() & 3;
            if (mode == 2) {
                transitionType += 4;
            }
        }
        // Shifts the history left by one and stores the new type in the last slot, dropping the
        // oldest.
        for (i = 0; i < transitionHistory.length - 1; i++) {
            transitionHistory[i] = transitionHistory[i + 1];
        }
        transitionHistory[i] = transitionType;
        transitionSlot = transitionUsed[transitionType];
        if (transitionSlot == 1) {
            transitionUsed[transitionType] = 0;
        } else {
            transitionUsed[transitionType] = 1;
        }
    }

    /**
     * Skips the frame if a paint is already running, a key handler is running, or the loop is
     * ticking. painting is raised before ticking is read while the loop raises ticking before
     * reading painting, so the two sides cannot both go ahead.
     */
    public final void paint(Graphics graphicsContext) {
        if (painting == 1) {
            return;
        }
        if (inputBlocked) {
            return;
        }
        painting = 1;
        if (ticking == 1) {
            painting = 0;
            return;
        }
        // The screen-sized buffer is created on the first paint that gets this far, after the size
        // is known.
        if (frameBuffer == null) {
            frameBuffer = Image.createImage(screenWidth, screenHeight);
            frameGraphics = frameBuffer.getGraphics();
        }
        // During a transition the screen draws into the buffer, and then the transition copies
        // part of it to the real display.
        if (frameGraphics != null && transition) {
            target = frameGraphics;
        } else {
            target = graphicsContext;
        }
        if (titleFont != null) {
            GfxUtil.setFont(target, titleFont);
        }
        target.setClip(0, 0, screenWidth, screenHeight);
        switch (screenState) {
            case 0:
                drawSplash(target);
                break;
            case 2:
                drawLangList(target);
                break;
            case 3:
                drawMainMenu(target);
                break;
            case 4:
                drawAbout(target);
                break;
            case 5:
                if (gameSuspended == 0) {
                    drawGame(target);
                }
                break;
            case 6:
                drawNameEntry(target);
                drawOkCancel(target);
                break;
            case 7:
                drawScores(target);
                break;
            // The exit screen is black; once its transition has finished, the loop is told to
            // stop.
            case 8:
                if (needFullRedraw) {
                    GfxUtil.setColorRgb(target, 0, 0, 0);
                    target.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (!transition) {
                    exitRequested = 1;
                }
                break;
        }
        if (frameGraphics != null && transition) {
            target = graphicsContext;
            if (transitionType < 4) {
                drawBlinds(target, frameBuffer, transitionType);
            } else {
                drawWipe(target, frameBuffer, transitionType - 4);
            }
        }
        painting = 0;
    }

    /**
     * Draws two buttons of equal width, the wider label plus a space: OK at bottom left and Cancel
     * at bottom right, each label centred in its button.
     */
    private static void drawOkCancel(Graphics g) {
        if (screenState != 6) {
            return;
        }
        int w;
        if (cancelWidth > okWidth) {
            w = cancelWidth + spaceWidth;
        } else {
            w = okWidth + spaceWidth;
        }
        GfxUtil.setFont(g, menuFont);
        GfxUtil.setColor(g, 0x087CC2);
        g.fillRoundRect(screenWidth - w, screenHeight - menuFontHeight, w, menuFontHeight, 0, 0);
        GfxUtil.setColor(g, 0xFFFFFF);
        GfxUtil.drawString(g, cancelLabel, screenWidth - w + (w - cancelWidth) / 2, 2 + screenHeight - menuFontHeight, 0);
        GfxUtil.setColor(g, 0x087CC2);
        g.fillRoundRect(0, screenHeight - menuFontHeight, w, menuFontHeight, 0, 0);
        GfxUtil.setColor(g, 0xFFFFFF);
        GfxUtil.drawString(g, okLabel, (w - okWidth) / 2, 2 + screenHeight - menuFontHeight, 0);
    }

    /**
     * The full-redraw request is handed to the board and then cleared, and the frame delay is read
     * again each frame in case the board changed it.
     */
    private static void drawGame(Graphics g) {
        Board.paint(g, needFullRedraw);
        needFullRedraw = false;
        if (screenState == 5) {
            needFullRedraw = false;
            frameDelay = Board.frameDelay;
        }
    }

    /**
     * Shows the logo with the progress bar 3 pixels below it, the pair centred vertically, and
     * switches to the next screen one second after loading has finished.
     */
    private final void drawSplash(Graphics g) {
        Font font = GfxUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GfxUtil.setFont(g, font);
        GfxUtil.setColor(g, 0xFFFFFF);

        int w = getWidth();
        int h = getHeight();

        // splashStart stays 0 while loading, so the timeout can only start once loadAssets has
        // finished.
        if (splashStart != 0L && splashStart + 1000L < System.currentTimeMillis()) {
            leaveSplash();
            return;
        }

        g.fillRect(0, 0, w, h);

        if (logoImage != null) {
            GfxUtil.drawImage(g, logoImage, 0,
                    (h - (logoImage.getHeight() + progressImage.getHeight() + 3)) / 2, 1);
        }

        if (progressImage != null && loadProgress != 0) {
            int pct = loadProgress;
            int barW = progressImage.getWidth();
            // The bar grows from the middle: with a 100-pixel bar at 40%, hidden is 60 and pad 30,
            // so 30 pixels are painted over at each end and the middle 40 stay visible.
            int hidden = barW - barW * pct / 100;
            int pad = hidden / 2;

            int barY = (h - (logoImage.getHeight() + progressImage.getHeight() + 3)) / 2 + logoImage.getHeight() + 3;
            int barX = (w - barW) / 2;

            GfxUtil.drawImage(g, progressImage, barX, barY, 0);

            // cover both ends of the bar to show the progress growing from the middle
            if (pct < 100) {
                GfxUtil.setColor(g, 0xFFFFFF);
                g.fillRect(barX, barY, pad, progressImage.getHeight());
                GfxUtil.setColor(g, 0xFFFFFF);
                g.fillRect(barX + progressImage.getWidth() - pad, barY, pad, progressImage.getHeight());
            }
        }

        message = null;

        if (message != null) {
            GfxUtil.setColor(g, 0);
            GfxUtil.drawString(g, message, 0, h - font.getHeight() - 10, 1);
        }
    }

    /**
     * Lists the languages on a blue background. The selected entry is left out of the list and
     * drawn by drawSpinner with animated arrows; other lines are only redrawn after a full-redraw
     * request or a change of selection.
     */
    private void drawLangList(Graphics g) {
        Font font = GfxUtil.currentFont(g);
        int fontHeight = font.getHeight();

        // First frame after a confirm: shows the chosen language's loading text, so something is
        // on screen before the load blocks on the next frame.
        if (pendingLoad == 1) {
            pendingLoad = 0;
            GfxUtil.setColor(g, 0x087CC2);
            g.fillRect(0, 0, screenWidth, screenHeight);
            GfxUtil.setColor(g, -1);
            String lang = Language.loadingText(selected);
            if (lang == null) {
                lang = "...";
            }
            GfxUtil.drawString(g, lang,
                    (screenWidth - font.stringWidth(lang)) / 2,
                    (screenHeight - font.getHeight()) / 2, 0);
            return;
        }

        // Second frame: loads the language, refreshes the menu label, returns to the menu and
        // saves the choice.
        if (pendingSelect == 1) {
            pendingSelect = 0;
            Language.load((String) Language.names().elementAt(selected));
            updateMenuLabel();
            setScreen(3);
            saveConfig();
            return;
        }

        if (needFullRedraw || selected != lastSelected) {
            int count = Language.count();
            Vector lines = Language.names();
            lastSelected = selected;
            needFullRedraw = false;

            // This screen is only reached when more than one language exists (leaveSplash and the
            // menu both skip it otherwise), so count - 1 is at least 1. For example, height 208,
            // font 16 and 5 names give a gap of (208-80)/4 = 32, capped to 16, and listTop
            // (208-80-64)/2 = 32.
            if (lineGap < 0) {
                lineGap = (screenHeight - fontHeight * count) / (count - 1);
                if (lineGap > fontHeight) {
                    lineGap = fontHeight;
                } else if (lineGap < 0) {
                    lineGap = 0;
                }
                listTop = (screenHeight - fontHeight * count - (count - 1) * lineGap) / 2;
                if (listTop < 0) {
                    listTop = 0;
                }
            }

            GfxUtil.setColor(g, 0x087CC2);
            g.fillRect(0, 0, screenWidth, screenHeight);
            GfxUtil.setColor(g, -1);

            for (int i = 0; i < count; i++) {
                String entry = (String) lines.elementAt(i);
                if (i == selected) {
                    titleX = (screenWidth - font.stringWidth(entry)) / 2;
                    titleY = listTop + i * (fontHeight + lineGap);
                    // Enough arrows to fill the margin left of the centred name, plus one.
                    arrowCount = titleX / charWidth + 1;
                    titleText = entry;
                } else {
                    GfxUtil.setColor(g, -1);
                    GfxUtil.drawString(g, entry, 0, listTop + i * (fontHeight + lineGap), 1 | 128);
                }
            }
        }

        drawSpinner(g, palette, -1, false);
    }

    /**
     * Sets menuLabel from menuLevel and the current entry, and marks the menu for re-centring.
     */
    private static void updateMenuLabel() {
        menuDirty = 1;

        if (menuLevel == 0) {
            switch (menuItem) {
                case 0:
                    // With no game to resume, entry 0 falls through to entry 1 and selects it.
                    if (canContinue == 1) {
                        menuLabel = Language.get("mre");
                        break;
                    }
                    menuItem = 1;
                case 1:
                    menuLabel = Language.get("mst");
                    break;
                case 2:
                    menuLabel = Language.get("mhe");
                    break;
                case 3:
                    String toggle;
                    menuLabel = Language.get("mso");
                    menuLabel += " ";
                    if (soundOff == 1) {
                        toggle = Language.get("off");
                    } else {
                        toggle = Language.get("on");
                    }
                    menuLabel += toggle;
                    break;
                case 4:
                    menuLabel = Language.get("msc");
                    break;
                case 5:
                    menuLabel = Language.get("mla");
                    break;
                case 6:
                    menuLabel = Language.get("mqu");
                    break;
            }
        } else if (menuLevel == 1) {
            // Submenu entry 0 reads a per-mode key built from menuSub; entry 1 is the back label.
            if (menuSub < 1) {
                menuLabel = Language.get("mmo" + menuSub);
            } else {
                menuLabel = Language.get("mba");
            }
        }
    }

    /**
     * Draws titleText framed by arrowCount arrows on each side, which scroll by one pixel each
     * frame and cycle through colors. inward sets the direction: arrows point toward the text
     * when true, away from it when false.
     */
    private static void drawSpinner(Graphics g, int[] colors, int textColor, boolean inward) {
        // The colour index runs on from the left arrows into the text and the right arrows, so the
        // colour bands move in a continuous ramp across the whole line. The right side mirrors the
        // left: it starts 1.5 character widths past screenWidth - titleX.
        int startX = titleX;
        int baseX = startX - charWidth - charWidth / 2;
        int x = baseX - arrowCount * charWidth;
        int colorIdx = scrollPhase;

        if (++scrollPhase >= colors.length) {
            scrollPhase = 0;
        }

        if (inward) {
            if (++arrowOffset >= charWidth) {
                arrowOffset = 0;
            }
        } else {
            if (--arrowOffset < 0) {
                arrowOffset = charWidth - 1;
            }
        }

        int i;
        for (i = 0; i < arrowCount; i++) {
            if (inward) {
                if (--colorIdx < 0) {
                    colorIdx = colors.length - 1;
                }
                GfxUtil.setColor(g, colors[colorIdx]);
                GfxUtil.drawChar(g, '>', x + i * charWidth + arrowOffset, titleY, 0);
            } else {
                if (++colorIdx >= colors.length) {
                    colorIdx = 0;
                }
                GfxUtil.setColor(g, colors[colorIdx]);
                GfxUtil.drawChar(g, '<', x + i * charWidth + arrowOffset, titleY, 0);
            }
        }

        // -1 means the text takes the palette colour reached after the left arrows.
        if (textColor == -1) {
            GfxUtil.setColor(g, colors[colorIdx]);
        } else {
            GfxUtil.setColor(g, textColor);
        }
        GfxUtil.drawString(g, titleText, startX, titleY, 128);

        int rightX = screenWidth - startX;
        rightX += charWidth + charWidth / 2;

        for (i = 0; i < arrowCount; i++) {
            if (inward) {
                GfxUtil.setColor(g, colors[colorIdx]);
                GfxUtil.drawChar(g, '<', rightX + i * charWidth - arrowOffset, titleY, 0);
                if (++colorIdx >= colors.length) {
                    colorIdx = 0;
                }
            } else {
                GfxUtil.setColor(g, colors[colorIdx]);
                GfxUtil.drawChar(g, '>', rightX + i * charWidth - arrowOffset, titleY, 0);
                if (--colorIdx < 0) {
                    colorIdx = colors.length - 1;
                }
            }
        }
    }

    /**
     * Draws the menu label centred at the bottom with spinning arrows over whatever
     * Board.paintMenu draws. A changed label clears the screen to black and forces the board to
     * repaint fully.
     */
    private static void drawMainMenu(Graphics g) {
        if (needMenuRedraw == 1 || needFullRedraw || menuLabel == null) {
            int totalHeight;
            if (shouldRedrawMenu == 1) {
                shouldRedrawMenu = 0;
            }
            updateMenuLabel();
            needFullRedraw = true;
            needMenuRedraw = 0;
            // The label row is placed once, one font height above the bottom; menuY stays fixed
            // after that.
            if (menuY == 0) {
                menuY = screenHeight - GfxUtil.currentFont(g).getHeight();
                totalHeight = menuY + GfxUtil.currentFont(g).getHeight();
                if (totalHeight > screenHeight) {
                    menuY = screenHeight - GfxUtil.currentFont(g).getHeight();
                }
            }
        }

        int movedY;

        if (menuDirty == 1) {
            menuDirty = 0;
            titleX = (screenWidth - GfxUtil.currentFont(g).stringWidth(menuLabel)) / 2;
            titleY = menuY;
            arrowCount = titleX / charWidth + 1;
            titleText = menuLabel;
            GfxUtil.setColor(g, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // A nonzero return from the board moves the label to that y.
            movedY = Board.paintMenu(g, true, titleY);
        } else {
            movedY = Board.paintMenu(g, needFullRedraw, titleY);
        }

        if (movedY != 0) {
            titleY = movedY;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        needFullRedraw = false;
        drawSpinner(g, palette, 0xFFFFFF, true);
    }

    /**
     * Builds the help text once per visit (the language's help string plus an about block), lays
     * it out for the screen, and repaints only when the scroll position changes.
     */
    private static void drawAbout(Graphics g) {
        if (shouldRedrawMenu == 1) {
            lastHelpPos = -1;
            shouldRedrawMenu = 0;
            helpText.clear();
            helpText.append(Language.get("h"));
            helpText.append("\n\nAbout\n\n%bPuzzle Bobble%b\n\n(c) 2005 Example Studio\n\nV1.1.6");
            GfxUtil.layoutText(helpText, screenWidth, screenHeight);
        }

        if (needFullRedraw || lastHelpPos != helpText.scrollPos) {
            lastHelpPos = helpText.scrollPos;
            needFullRedraw = false;
            GfxUtil.setColor(g, 0x087CC2);
            g.fillRect(0, 0, screenWidth, screenHeight);
            GfxUtil.setColor(g, 0xFFFFFF);
            helpText.render(g, true, true);
        }
    }

    /**
     * Returns the position of ch in the letter set, or 0 when it is missing, so an unknown saved
     * letter puts the cursor on the first letter without changing the name.
     */
    private static int indexOfLetter(char ch) {
        for (int i = 0; i < letters.length(); i++) {
            if (letters.charAt(i) != ch) {
                continue;
            }
            return i;
        }

        return 0;
    }

    /**
     * Skips the background while no tile image is loaded.
     */
    private static void drawTileBackground(Graphics g) {
        if (tileImage != null) {
            drawTiles(g);
        }
    }

    /**
     * Lets the player edit three letters on a tiled background, with a pulsing letter under the
     * cursor and arrowheads above and below it. Confirming runs over two further frames: one draws
     * a wait text, the next saves the name and score and opens the score list.
     */
    private void drawNameEntry(Graphics g) {
        GfxUtil.setFont(g, inputFont);
        int i;
        int k;

        // On the first frame after endGame, the letters and layout are computed; the old name
        // fills the slots and the first letter of the set pads any that are left.
        if (letters == null) {
            letters = Language.get("sch");
            enterTitle = Language.get("sti");
            rankLabel = Language.get("sgr") + " " + scores.rankOf(newScore);

            for (i = 0; i < nameChars.length && i < playerName.length(); i++) {
                nameChars[i] = playerName.charAt(i);
            }

            for (; i < nameChars.length; i++) {
                nameChars[i] = letters.charAt(0);
            }
            letterIndex = indexOfLetter(nameChars[cursorSlot]);

            letterWidth = 0;

            for (i = 0; i < letters.length(); i++) {
                k = GfxUtil.charWidth(inputFont, letters.charAt(i));
                if (k > letterWidth) {
                    letterWidth = k;
                }
            }

            // Cells use the widest letter, rounded up to an even width so the cursor's peak lands
            // on a whole pixel.
            if ((letterWidth & 1) != 0) {
                letterWidth++;
            }

            letterHeight = inputFont.getHeight();
            cursorWidth = letterWidth;
            cursorWidth &= ~1;
            // The space left after three cells and one cell of margin on each side is shared
            // between the two gaps, capped at one cell. For example, width 176 and 12-pixel cells
            // give 116/2 = 58, capped to 12, so nameStartX = (176-36-24)/2 = 58.
            letterGap = screenWidth - letterWidth * nameChars.length - 2 * letterWidth;

            if (letterGap > 0) {
                letterGap /= nameChars.length - 1;
                if (letterGap > letterWidth) {
                    letterGap = letterWidth;
                }
            } else {
                letterGap = 0;
            }

            nameStartX = (screenWidth - letterWidth * nameChars.length - letterGap * (nameChars.length - 1)) / 2;
            enterTitleX = (screenWidth - titleFont.stringWidth(enterTitle)) / 2;
            rankX = (screenWidth - titleFont.stringWidth(rankLabel)) / 2;
            nameY = screenHeight * 2 / 3;
            enterTitleY = (nameY - 2 * letterHeight) / 2;
            rankY = (nameY - enterTitleY - letterHeight) / 2 + enterTitleY;
        }

        // The frame after Fire only draws the wait text and arms the save for the next frame.
        if (pendingShow == 1) {
            pendingShow = 0;
            pendingSave = 1;
            drawTileBackground(g);
            String label = Language.loadingText(selected);
            if (label == null) {
                label = "...";
            }
            GfxUtil.setFont(g, menuFont);
            GfxUtil.setColor(g, 0xFFFFFF);
            GfxUtil.drawString(g, label, 0, 0, 2 | 128 | 1);
            return;
        }

        // highlightRow uses the rank looked up before the insert, which is the row the new entry
        // takes. The name is saved in the config as well as in the table.
        if (pendingSave == 1) {
            pendingSave = 0;
            highlightRow = scores.rankOf(newScore) - 1;
            playerName = new String(nameChars);
            saveConfig();
            scores.insert(playerName.trim(), newScore);
            scores.save();
            setScreen(7);
            return;
        }

        // Outside a full redraw only the band around the letters and arrowheads is repainted.
        if (needFullRedraw) {
            needFullRedraw = false;
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            g.setClip(nameStartX - letterWidth, nameY - letterHeight,
                    letterWidth * (nameChars.length + 2) + (nameChars.length - 1) * letterGap, inputFont.getHeight() * 3);
        }

        drawTileBackground(g);
        GfxUtil.setColor(g, 0xFFFFFF);

        // Each letter is centred in its cell, plus one pixel.
        for (int j = 0; j < nameChars.length; j++) {
            k = letterWidth - GfxUtil.charWidth(inputFont, nameChars[j]);
            k = 1 + k / 2;
            GfxUtil.setColor(g, 0xFFFFFF);
            i = nameStartX + j * letterWidth + j * letterGap + k;
            GfxUtil.drawChar(g, nameChars[j], i, nameY, 128);
        }

        if (++paletteIndex >= palette.length) {
            paletteIndex = 0;
        }

        GfxUtil.setFont(g, titleFont);
        GfxUtil.setColor(g, 0xFFFFFF);
        GfxUtil.drawString(g, enterTitle, enterTitleX, enterTitleY, 128);
        GfxUtil.drawString(g, rankLabel, rankX, rankY, 128);
        GfxUtil.setFont(g, inputFont);
        GfxUtil.setColor(g, palette[paletteIndex]);

        // The gap between the arrowheads and the letter cycles from 2 up to cursorWidth/4 + 2, so
        // the arrows bob.
        if (cursorBob++ >= cursorWidth / 4 + 2) {
            cursorBob = 2;
        }

        int off = letterWidth - GfxUtil.charWidth(inputFont, nameChars[cursorSlot]);
        off = 1 + off / 2;
        int cursorX = nameStartX + cursorSlot * letterWidth + cursorSlot * letterGap;

        // arrow heads above and below the selected letter
        for (int dx = -1; dx < 2; dx++) {
            g.drawLine(-1 + cursorX + dx, -2 + nameY - cursorBob,
                    -1 + cursorX + cursorWidth / 2 + dx, -2 + nameY - cursorBob - cursorWidth / 2);
            g.drawLine(-1 + cursorX + cursorWidth / 2 + dx, -2 + nameY - cursorBob - cursorWidth / 2,
                    -1 + cursorX + cursorWidth + dx, -2 + nameY - cursorBob);
            g.drawLine(-1 + cursorX + dx, -2 + nameY + cursorBob + letterHeight,
                    -1 + cursorX + cursorWidth / 2 + dx, -2 + nameY + cursorBob + letterHeight + cursorWidth / 2);
            g.drawLine(-1 + cursorX + cursorWidth / 2 + dx, -2 + nameY + cursorBob + letterHeight + cursorWidth / 2,
                    -1 + cursorX + cursorWidth + dx, -2 + nameY + cursorBob + letterHeight);
        }

        GfxUtil.setColor(g, palette[paletteIndex]);
        GfxUtil.drawChar(g, nameChars[cursorSlot], cursorX + off, nameY, 128);
    }

    /**
     * Shows the scores as a fixed-column text grid that scrolls and colour-cycles inside the area
     * below the title. Rows are built once and cached in scoreLines until the screen is left.
     */
    private static void drawScores(Graphics g) {
        GfxUtil.setFont(g, scoreFont);
        int i;
        int j;
        int pad;

        if (scoreLines == null) {
            pad = 0;
            j = 0;
            i = GfxUtil.charWidth(scoreFont, 'W');
            fixedWidth = i - GfxUtil.charWidth(scoreFont, '.');
            StringBuffer line = new StringBuffer(16);
            StringBuffer tmp = new StringBuffer(16);
            scoreLines = new StringBuffer[scores.size()];

            for (i = 0; i < scoreLines.length; i++) {
                scoreLines[i] = new StringBuffer(20);
            }

            // Each row has the name cut or dot-padded to 3 characters, then dots, then the score
            // dot-padded on the left to the top score's width. For example, 16 columns and a top
            // score of 12345 give pad = 16-5-3-1 = 7, which yields "BUB.......12345".
            for (int rank = 1; rank <= scores.size(); rank++) {
                line.setLength(0);
                line.append(scores.nameAt(rank));
                j = line.length();
                for (; j < 3; j++) {
                    line.append('.');
                }
                line.setLength(3);
                tmp.setLength(0);
                tmp.append(scores.scoreAt(rank));
                if (rank == 1) {
                    valueWidth = tmp.length();
                    if (fixedWidth == 0) {
                        // With equal glyph widths the columns count in 'W' widths; otherwise cells
                        // are one pixel narrower than 'W'.
                        pad = screenWidth / GfxUtil.charWidth(scoreFont, 'W');
                        pad -= valueWidth;
                        pad -= 3;
                    } else {
                        pad = screenWidth / (GfxUtil.charWidth(scoreFont, 'W') - 1);
                        pad -= valueWidth;
                        pad -= 3;
                    }
                    pad--;
                    if (pad < 0) {
                        pad = 0;
                    }
                } else {
                    j = tmp.length();
                    for (; j < valueWidth; j++) {
                        tmp.insert(0, '.');
                    }
                }
                scoreLines[rank - 1].append(line);
                for (j = 0; j < pad; j++) {
                    scoreLines[rank - 1].append('.');
                }
                scoreLines[rank - 1].append(tmp);
            }

            scoreTitle = Language.get("msc");
            titleCenterX = (screenWidth - scoreFont.stringWidth(scoreTitle)) / 2;
            rowHeight = scoreFont.getHeight();
            if (fixedWidth == 0) {
                cellWidth = GfxUtil.charWidth(scoreFont, 'W');
            } else {
                cellWidth = GfxUtil.charWidth(scoreFont, 'W') - 1;
            }
            // gridHeight here is only a first value; the row height then becomes 1.5 times the
            // font height and is stretched evenly when the list is shorter than its area.
            gridHeight = scoreLines.length * rowHeight;
            gridWidth = cellWidth * scoreLines[0].length();
            gridX = (screenWidth - gridWidth) / 2;
            columns = scoreLines[0].length();
            gridTop = 3 * rowHeight;
            listHeight = screenHeight - gridTop - rowHeight;
            rowHeight = rowHeight / 2 + rowHeight;
            gridHeight = scoreLines.length * rowHeight;
            if (gridHeight < listHeight) {
                pad = (listHeight - gridHeight - 1) / scoreLines.length;
                rowHeight += pad;
                gridHeight = scoreLines.length * rowHeight;
            }
            // The grid starts just below the visible area and scrolls up into view.
            scrollY = listHeight;
            scoreTitleY = (gridTop - rowHeight) / 2;
            if (scoreTitleY <= 0) {
                scoreTitleY = 1;
            }
        }

        if (needFullRedraw) {
            needFullRedraw = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            drawTileBackground(g);
            g.setClip(0, gridTop - 1, screenWidth, listHeight + 1);
        } else {
            g.setClip(0, gridTop - 1, screenWidth, listHeight + 1);
            drawTileBackground(g);
        }

        if (++paletteIndex >= palette.length) {
            paletteIndex = 0;
        }

        // A list that fits scrolls up to offset 0 and stays there. A taller list moves up until
        // its last row shows, then back down to 0, and repeats.
        if (scrollDir == 0) {
            if (listHeight - gridHeight > 0) {
                if (--scrollY <= 0) {
                    scrollDir ^= 1;
                }
            } else if (--scrollY < listHeight - gridHeight) {
                scrollDir ^= 1;
            }
        } else {
            if (listHeight - gridHeight < 0) {
                if (++scrollY >= 0) {
                    scrollDir ^= 1;
                }
            }
        }

        int m = 0;
        pad = 0;
        for (j = 0; j < scoreLines.length; j++) {
            int k;
            char ch;
            k = scrollY + gridTop + j * rowHeight;
            // Rows wholly outside the list area are skipped.
            if (gridTop > k + rowHeight || gridTop + listHeight < k) {
                continue;
            }
            // With equal glyph widths a blue copy of the whole row is drawn one pixel up and left,
            // as a shadow under the coloured letters.
            if (fixedWidth == 0) {
                GfxUtil.setColor(g, 0x087CC2);
                GfxUtil.drawString(g, scoreLines[j].toString(), gridX - 1, k - 1, 0);
            }
            // Even rows step through the palette forwards; odd rows start half a cycle later and
            // step backwards, so neighbouring rows pulse in opposite phase.
            if ((j & 1) == 0) {
                int colorIdx = paletteIndex;
                for (i = 0; i < columns; i++) {
                    ch = scoreLines[j].charAt(i);
                    if (fixedWidth != 0) {
                        m = cellWidth - GfxUtil.charWidth(scoreFont, ch);
                        m /= 2;
                    }
                    if (j == highlightRow) {
                        // The highlighted row has 0xf0 ORed into the low (blue) byte of each
                        // colour.
                        GfxUtil.setColor(g, palette[colorIdx] | 0xf0);
                    } else {
                        GfxUtil.setColor(g, palette[colorIdx]);
                    }
                    GfxUtil.drawChar(g, ch, gridX + i * cellWidth + m, k, 0);
                    if (++colorIdx >= palette.length) {
                        colorIdx = 0;
                    }
                }
                continue;
            }
            int colorIdx = (paletteIndex + palette.length / 2) % palette.length;
            for (i = 0; i < columns; i++) {
                ch = scoreLines[j].charAt(i);
                if (fixedWidth != 0) {
                    m = cellWidth - GfxUtil.charWidth(scoreFont, ch);
                    m /= 2;
                }
                if (j == highlightRow) {
                    GfxUtil.setColor(g, palette[colorIdx] | 0xf0);
                } else {
                    GfxUtil.setColor(g, palette[colorIdx]);
                }
                GfxUtil.drawChar(g, ch, gridX + i * cellWidth + m, scrollY + gridTop + j * rowHeight, 0);
                if (--colorIdx < 0) {
                    colorIdx = palette.length - 1;
                }
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        GfxUtil.setColor(g, palette[paletteIndex]);
        GfxUtil.drawString(g, scoreTitle, titleCenterX, scoreTitleY, 128);
    }

    /**
     * KeyMap follows which keys are held; pendingKey keeps the press for the loop to handle.
     */
    public final void keyPressed(int key) {
        if (keys != null) {
            KeyMap.pressed(key);
        }
        if (key != 0) {
            pendingKey = key;
        }
    }

    public final void keyReleased(int key) {
        if (keys != null) {
            KeyMap.released(key);
        }
    }

    /**
     * Runs one handler for the buffered key, but never during a paint or before loading has
     * unblocked input. inputBlocked is raised during the handler so paint skips those frames.
     */
    private void processKey() {
        if (pendingKey != 0 && keys != null && painting != 1 && !inputBlocked) {
            int keyCode = pendingKey;
            pendingKey = 0;
            inputBlocked = true;
            switch (screenState) {
                case 0:
                    onSplashKey(keyCode);
                    break;
                case 2:
                    onLangKey(keyCode);
                    break;
                case 3:
                    onMenuKey(keyCode);
                    break;
                case 4:
                    onAboutKey(keyCode);
                    break;
                case 5:
                    onGameKey(keyCode);
                    break;
                case 6:
                    onNameKey(keyCode);
                    break;
                case 7:
                    onScoreKey(keyCode);
                    break;
                case 8:
                    exitRequested = 1;
                    break;
                default:
                    break;
            }
            inputBlocked = false;
        }
    }

    /**
     * The language chooser is shown only when several languages exist and no saved choice applies;
     * the splash images are released either way.
     */
    private void leaveSplash() {
        if (Language.count() <= 1 || hasConfig == 1 && selected < Language.count()) {
            setScreen(3);
        } else {
            selected = Language.defaultIndex;
            setScreen(2);
        }

        logoImage = null;
        progressImage = null;

        if (soundId >= 0) {
            sound.play(soundId);
        }

        System.gc();
    }

    /**
     * Back quits at once, even while loading; any other key skips the rest of the splash, but only
     * after loading has finished.
     */
    private void onSplashKey(int key) {
        if (keys == null) {
            return;
        }
        if (KeyMap.isBack(key)) {
            if (sound != null) {
                sound.stop();
            }
            exitRequested = 1;
            app.destroyApp(false);
            return;
        }
        if (initDone == 1) {
            leaveSplash();
        }
    }

    /**
     * Up and down move the selection and stop at the ends. Confirm with the language that is
     * already loaded just returns to the menu; otherwise it arms the two-frame load in
     * drawLangList.
     */
    private void onLangKey(int key) {
        if (KeyMap.isUp(key)) {
            if (selected > 0) {
                selected--;
                return;
            }
        } else if (KeyMap.isDown(key)) {
            if (++selected >= Language.count()) {
                selected = Language.count() - 1;
                return;
            }
        } else if (KeyMap.isFire(key) || KeyMap.isSelect(key) || KeyMap.isBack(key)) {
            if (hasConfig != 0 && Language.current() != null
                    && Language.current().compareTo((String) Language.names().elementAt(selected)) == 0) {
                setScreen(3);
                return;
            }
            pendingSelect = 1;
            pendingLoad = 1;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(10L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Down or right moves to the next entry and up or left to the previous, wrapping over 0..6.
     * Entry 0 is skipped when there is no game to resume, and entry 5 when only one language
     * exists. These two entries are never adjacent, so one extra step is always enough; for
     * example, going down from 6 goes to 0 and then to 1.
     */
    private void onMenuKey(int key) {
        if (KeyMap.isDown(key) || KeyMap.isRight(key)) {
            if (menuLevel == 0) {
                if (++menuItem >= 7) {
                    menuItem = 0;
                }
                // skip "continue" when there is no game and "language" when only one exists
                if (menuItem == 0 && canContinue == 0 || menuItem == 5 && Language.count() <= 1) {
                    if (++menuItem >= 7) {
                        menuItem = 0;
                    }
                }
            } else if (menuLevel == 1) {
                if (++menuSub > 1) {
                    menuSub = 0;
                }
            }
            updateMenuLabel();
            return;
        }

        if (KeyMap.isUp(key) || KeyMap.isLeft(key)) {
            if (menuLevel == 0) {
                if (--menuItem < 0) {
                    menuItem = 6;
                }
                if (menuItem == 0 && canContinue == 0 || menuItem == 5 && Language.count() <= 1) {
                    if (--menuItem < 0) {
                        menuItem = 6;
                    }
                }
            } else if (menuLevel == 1) {
                if (--menuSub < 0) {
                    menuSub = 1;
                }
            }
            updateMenuLabel();
            return;
        }

        if (KeyMap.isFire(key) || KeyMap.isSelect(key)) {
            if (menuLevel == 0) {
                switch (menuItem) {
                    case 1:
                        menuSub = 0;
                        menuLevel = 0;
                        startGame();
                        break;
                    // setScreen does not start a transition when entering the game, so one is
                    // started here for resuming.
                    case 0:
                        Board.resume();
                        startRandomTransition();
                        gameSuspended = 0;
                        setScreen(5);
                        break;
                    case 5:
                        setScreen(2);
                        break;
                    case 2:
                        setScreen(4);
                        break;
                    case 3:
                        if (soundOff == 1) {
                            soundOff = 0;
                            sound.setMuted(false);
                            sound.setVolume(40);
                        } else {
                            sound.setVolume(0);
                            soundOff = 1;
                            sound.setMuted(true);
                        }
                        saveConfig();
                        updateMenuLabel();
                        break;
                    case 4:
                        setScreen(7);
                        break;
                    case 6:
                        // Without a frame buffer no fade can be shown, so the app ends at once;
                        // otherwise the exit screen plays a transition first.
                        sound.stop();
                        if (frameBuffer == null) {
                            exitRequested = 1;
                        } else {
                            setScreen(8);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // In the submenu, entry 0 starts a game and entry 1 goes back to the top level.
            if (menuLevel == 1) {
                menuItem = 0;
                menuLevel = 0;
                if (menuSub < 1) {
                    startGame();
                    return;
                }
                updateMenuLabel();
            }
        }
    }

    /**
     * Up and down scroll the help text by one step, left and right by a page, and any other key
     * returns to the menu.
     */
    private void onAboutKey(int key) {
        if (KeyMap.isUp(key)) {
            helpText.scroll(-1);
            return;
        }
        if (KeyMap.isDown(key)) {
            helpText.scroll(1);
            return;
        }
        if (KeyMap.isLeft(key)) {
            helpText.pageUp();
            return;
        }
        if (KeyMap.isRight(key)) {
            helpText.pageDown();
            return;
        }
        helpText.clear();
        setScreen(3);
    }

    /**
     * Back pauses and opens the menu, where canContinue (set by startGame) offers a resume. If
     * KeyMap maps Fire to another code, the board gets that code.
     */
    private void onGameKey(int key) {
        if (KeyMap.isBack(key)) {
            Board.pause();
            setScreen(3);
            return;
        }
        if (KeyMap.isFire(key) && KeyMap.hasFireMapping()) {
            key = KeyMap.fireMappedKey();
        }
        Board.keyPressed(key);
    }

    /**
     * Back leaves without saving. Left and right move between the three slots and stop at the
     * ends, up and down cycle through the letter set with wrap-around, and Fire starts the save.
     */
    private void onNameKey(int key) {
        if (KeyMap.isBack(key)) {
            setScreen(3);
            return;
        }
        if (KeyMap.isLeft(key)) {
            if (cursorSlot > 0) {
                cursorSlot--;
            }
            letterIndex = indexOfLetter(nameChars[cursorSlot]);
            return;
        }
        if (KeyMap.isRight(key)) {
            if (++cursorSlot >= 3) {
                cursorSlot = 2;
            }
            letterIndex = indexOfLetter(nameChars[cursorSlot]);
            return;
        }
        if (KeyMap.isDown(key)) {
            if (letterIndex > 0) {
                letterIndex--;
            } else {
                letterIndex = letters.length() - 1;
            }
            nameChars[cursorSlot] = letters.charAt(letterIndex);
            return;
        }
        if (KeyMap.isUp(key)) {
            if (++letterIndex >= letters.length()) {
                letterIndex = 0;
            }
            nameChars[cursorSlot] = letters.charAt(letterIndex);
            return;
        }
        if (KeyMap.isFire(key) || KeyMap.isSelect(key)) {
            pendingShow = 1;
        }
    }

    /**
     * Rows are dropped when leaving so they are rebuilt, with the current scores and highlight, on
     * the next visit.
     */
    private void onScoreKey(int key) {
        if (KeyMap.isFire(key) || KeyMap.isBack(key) || KeyMap.isSelect(key)) {
            setScreen(3);
            scoreLines = null;
            System.gc();
        }
    }

    /**
     * Tiles the screen with tileImage, centring the grid so any partial tiles are split evenly
     * between opposite edges. For example, width 176 with 32-pixel tiles leaves 16 over, so
     * offsetX = (16-32)/2 = -8 and columns are drawn at -8, 24, ..., 152.
     */
    public static final void drawTiles(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;
        int tileW = tileImage.getWidth();
        int tileH = tileImage.getHeight();

        int overflowX = screenWidth % tileW;
        int overflowY = screenHeight % tileH;

        // center the tile grid on the screen
        if (overflowX != 0) {
            offsetX = (overflowX - tileW) / 2;
        }
        if (overflowY != 0) {
            offsetY = (overflowY - tileH) / 2;
        }

        int x = offsetX;
        if (offsetX < screenWidth) {
            while (true) {
                int y = offsetY;
                if (offsetY < screenHeight) {
                    while (true) {
                        GfxUtil.drawImage(graphics, tileImage, x, y, 0);
                        y += tileH;
                        if (y >= screenHeight) {
                            break;
                        }
                    }
                }
                x += tileW;
                if (x >= screenWidth) {
                    break;
                }
            }
        }
    }

    public static DeviceInfo device;

    /**
     * Null until loadAssets creates it; the key paths check it before using KeyMap.
     */
    public static KeyMap keys;

    public static GfxUtil res;

    public static Language lang;

    public static int screenWidth;
    public static int screenHeight;

    /**
     * Shared help-text block that drawAbout fills and lays out and onAboutKey scrolls.
     */
    public static HelpText helpText = new HelpText();

    public static Image tileImage;

    public static Thread thread;

    private static Font titleFont;
    public static Font menuFont;
    public static int menuFontHeight;
    public static int spaceWidth;
    public static int labelWidth;

    private static int cancelWidth;
    private static int okWidth;

    public static SoundPlayer sound;

    /**
     * The surface paint draws into this frame: the off-screen buffer during a transition,
     * otherwise the display's Graphics.
     */
    private static Graphics target;

    public static ScoreTable scores;
}
