/*
 * Runs a ball-shooting puzzle game entirely as static state. loadResources loads images, level
 * data and sounds once; newGame, or the fire key in the level list, calls setupBoard to fill a
 * hexagonal grid whose rows alternate 8 and 7 slots, 15 slots per pair of rows. After that the
 * canvas alternates paint and tick, and board logic runs only after a paint has set needsTick.
 * tick moves the shot pixel by pixel, places it through tryAttach and attachShooter (which
 * flood-fill matches and loose groups), and animates falling, exploding and creature sprites drawn
 * from a fixed pool of 86. paint redraws only what changed, first restoring the board under old
 * positions (dirty bit 2) and then drawing sprites again (bit 1); keyPressed drives the level
 * list, firing and the end screens.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so the constructor only records the canvas and screen size,
 * and all instances share one game. loadResources must run before newGame, because it creates the
 * sprites that setupBoard, tick and paint use.
 */
public final class Board {
    /**
     * Receives load progress through setProgress and the final endGame call from leaveGame.
     */
    private static GameCanvas canvas;
    private static KeyMap keyMap;
    private static ScoreTable scores;
    private static Language text;
    /**
     * Public and taken from GameCanvas; pause and the win path check it for null before stopping
     * it.
     */
    public static SoundPlayer sound;
    private static GfxUtil loader;
    private static HelpText scroller;
    private static Random random;
    private static int screenWidth;
    private static int screenHeight;
    public static int frameDelay;
    /**
     * Top-left corner of the board image, centred on screen by setupBoard. Nearly every board
     * position below is an offset from these two values, so setScreenSize alone moves nothing
     * until the next setupBoard.
     */
    private static short boardX;
    private static short boardY;
    /**
     * Horizontal limits at which the flying shot is reflected. setupBoard sets them to the grid
     * edges, so the 14-px ball bounces between gridLeft and gridRight.
     */
    private static short wallLeft;
    private static short wallRight;
    /**
     * gridLeft is the x of column 0 in a wide row; narrow rows start 7 px further right. gridRight
     * is the last pixel of the 112-px span of eight 14-px columns.
     */
    private static short gridLeft;
    private static short gridRight;
    /**
     * Two pixels below the top of row 0: a ball in row r sits at y = gridTop + 12 * r - 2. In mode
     * 1 each wall slab adds 12 and pushes the whole grid down.
     */
    private static short gridTop;
    private static Image boardImage;
    /**
     * Index of the board and wall images now loaded. It is -1 until the first setupBoard, so both
     * images are loaded for the first round.
     */
    private static int boardIndex;
    private static int boardImageCount;
    /**
     * Menu artwork loaded by paintMenu and dropped again in newGame and resume, so memory is free
     * before the board image is reloaded.
     */
    private static Image pauseImage;
    private static Image menuImage;
    private static Image ballSheet;
    private static Image explosionSheet;
    private static Image creatureSheet;
    private static Image bubbleSheet;
    private static Image bobSheet;
    /**
     * Forces the next paint to take its full-screen branch even when the caller asks for no full
     * redraw; each full branch clears it.
     */
    private static boolean needsRedraw;
    /**
     * Direction tables loaded from data files and indexed by aim index: gradientX holds the
     * horizontal component and gradientY the vertical one. Index 0 is the straight-up aim. The
     * shot, the arrow and the creature hops all scale these pairs.
     */
    private static byte[] gradientX;
    private static byte[] gradientY;
    /**
     * 1 when the aim leans right of vertical and 0 when it leans left. aimIndex is the unsigned
     * distance from straight up, so one table serves both sides.
     */
    private static byte aimRight;
    private static short aimIndex;
    /**
     * Inclusive bounding box of the four arrow points (the sizes include the +1). It decides which
     * sprites the arrow can overlap.
     */
    private static short aimBoxX;
    private static short aimBoxY;
    private static short aimBoxW;
    private static short aimBoxH;
    /**
     * Box of the previous arrow. computeAim keeps it so paint can restore the background there
     * before the new arrow is drawn.
     */
    private static short oldAimBoxX;
    private static short oldAimBoxY;
    private static short oldAimBoxW;
    private static short oldAimBoxH;
    /**
     * Arrow points: 1 is the tip, 2 the tail behind the pivot, 3 and 4 the ends of the two head
     * lines drawn from the tip.
     */
    private static short aimX1;
    private static short aimY1;
    private static short aimX2;
    private static short aimY2;
    private static short aimX3;
    private static short aimY3;
    private static short aimX4;
    private static short aimY4;
    /**
     * Part of the aim box in which the arrow lines must be drawn again this frame. mergeDirty
     * grows it, and paint clips the line drawing to it.
     */
    private static short dirtyX;
    private static short dirtyY;
    private static short dirtyW;
    private static short dirtyH;
    /**
     * Centre of the launcher. The arrow is drawn from here, and the shot and next ball are parked
     * 7 px up and left of it.
     */
    private static short pivotX;
    private static short pivotY;
    /**
     * Bit 1 asks paint to redraw the arrow lines inside the dirty rect. Bit 2 asks it to restore
     * the background under the old aim box first.
     */
    private static byte aimDirty;
    /**
     * aimTurn records which key turned the aim last tick (1 right key, 2 left key, 0 none).
     * aimRepeat counts consecutive turning ticks and picks a step of 1, 4 or 9.
     */
    private static byte aimTurn;
    private static byte aimRepeat;
    /**
     * Fixed pool of ball sprites; each state value is a bit set. 1 leaving, 2 free, 4 on the grid,
     * 8 blinking, 16 popped, 32 exploding, 0x40 queued to fall, 0x80 falling, 256 and 512 the
     * creature hop, 0x400 next ball, 0x800 loaded shooter, 0x1000 showing the game-over frames
     * (frame + 2).
     */
    private static Sprite[] cells;
    /**
     * Maps grid slots to pool indices, with -1 for an empty slot. Slots run row by row, 15 per
     * pair of rows (8 wide plus 7 narrow). The 90 entries cover twelve rows: rowCount rows in play
     * plus the row below them when rowCount is 11.
     */
    private static short[] cellOwner;
    /**
     * Scratch marks for the flood fills: bit 1 means visited and bit 2 means matched colour.
     * attachShooter also writes 4 for balls anchored to the top and 8 for balls that must fall.
     * Each fill clears the flags it needs first.
     */
    private static byte[] cellFlags;
    /**
     * Filled by collectCells with the slots a sprite's box covers. loadResources sizes it 4 by 4 =
     * 16, enough for the largest sprite box of 35 by 33 px.
     */
    private static short[] neighbors;
    /**
     * 1 means even rows are wide (8 balls) and odd rows narrow (7); 0 swaps them. Mode 0 flips it
     * each time a new row is pushed in at the top.
     */
    private static byte rowParity;
    /**
     * Number of rows balls may occupy; a ball reaching row rowCount ends the game. It starts at
     * 11, and mode 1 lowers it by one for each wall slab.
     */
    private static short rowCount;
    /**
     * Deepest row holding a ball, or -1 when none. It is compared with rowCount to detect a loss
     * and with rowCount - 4 to pick the mascot's alternate idle frames.
     */
    private static short lowestRow;
    /**
     * shooter is the pool sprite on the launcher or in flight. shooterFlying is 1 from launch
     * until tryAttach places it.
     */
    private static Sprite shooter;
    private static byte shooterFlying;
    /**
     * Aim index and side copied at launch, so turning the aim while the ball flies does not steer
     * it. bounceDir flips at every wall.
     */
    private static short shotAimIndex;
    private static byte bounceDir;
    /**
     * The following ball. It slides in from the left, is carried along the dropX/dropY path after
     * a shot, and becomes the shooter in attachShooter.
     */
    private static Sprite nextBall;
    /**
     * Two board-relative waypoints the next ball visits while mascot states 8 and 9 move it to the
     * launcher.
     */
    private static short[] dropX;
    private static short[] dropY;
    /**
     * 1 while the next ball slides into view; its clip then shows only the part right of boardX +
     * 30.
     */
    private static byte nextBallSliding;
    /**
     * queuedFalls counts sprites with bit 0x40 waiting their turn to fall. fallingCount counts
     * popped, exploding, creature, falling and leaving sprites until they return to the pool.
     */
    private static short queuedFalls;
    private static short fallingCount;
    /**
     * blinkCount is how many sprites blink now (at most 6), with their pool indices in blinkSlots
     * (-1 marks a free slot). blinkableCount is how many sprites carry a blink-eligible bit.
     */
    private static short blinkCount;
    private static short[] blinkSlots;
    private static short blinkableCount;
    /**
     * Overlay that plays four frames over a ball that attached without a match. Its index holds
     * the pool index of that ball.
     */
    private static Sprite dropBall;
    private static byte dropBallActive;
    /**
     * Set by markConnected when its fill reaches row 0.
     */
    private static byte floodReached;
    /**
     * Size of the same-colour group counted by markSameColor, including the shot ball itself.
     */
    private static short matchCount;
    /**
     * Set when the shot counter runs out. tick lowers the grid once no ball is still queued to
     * fall, and keyPressed refuses to fire meanwhile.
     */
    private static byte rowDropPending;
    /**
     * Shots left before the next row drop, reset to the colour count plus 4; for example, 6
     * colours give 10 shots.
     */
    private static short shotsBeforeDrop;
    /**
     * swayOffset is the current horizontal sway of all grid balls in pixels (-1, 0 or 1).
     * swayTicks is the tick countdown for the slower two-shots-left sway, and swayDir is its
     * direction.
     */
    private static short swayOffset;
    private static short swayTicks;
    private static byte swayDir;
    /**
     * colorMask has one bit per ball colour 0 to 7. It holds the colours on the board and, after
     * collectExposedColors, the colours a new ball may take. colorCount is the number of colours
     * on the board.
     */
    private static short colorCount;
    private static byte colorMask;
    /**
     * Grid balls, counted for the win test in mode 1 and for the forced row drop in mode 0.
     */
    private static short ballsOnBoard;
    /**
     * 1 for the numbered levels read from level data; 0 for random boards with rows pushed in at
     * the top.
     */
    private static byte mode;
    /**
     * Animated character beside the launcher. Its state drives the firing and reload sequence
     * (states 6 to 9) as well as the idle animations (states 1 to 3).
     */
    private static Sprite mascot;
    /**
     * 17-by-13 effect at the launcher. It switches to frame 1 when a shot leaves and back to frame
     * 0 afterwards.
     */
    private static Sprite popEffect;
    /**
     * Second character. It takes aiming poses while the aim turns, walks during the bonus stage
     * and idles otherwise.
     */
    private static Sprite guideSprite;
    /**
     * 5-by-5 marker stepped around the six offsets in cursorOffsetX/Y as the aim turns, one step
     * per turning tick.
     */
    private static Sprite cursorSprite;
    private static short[] cursorOffsetX;
    private static short[] cursorOffsetY;
    /**
     * Slabs that fill the top of the grid in mode 1. wallSlabs[0] is the lowest one, and entries
     * in use come first, so loops stop at the first free (state 2) entry.
     */
    private static Sprite[] wallSlabs;
    private static Image wallImage;
    /**
     * Score value and its dirty bits, with the same meaning as a sprite's: bit 2 restores the
     * background, bit 1 draws.
     */
    private static int score;
    private static byte scoreDirty;
    /**
     * Strip of digit glyphs, 6 px per glyph. A glyph is shown by clipping a 6-px cell and drawing
     * the strip shifted left by 6 times the digit. Other regions of the strip hold the level label
     * and the message.
     */
    private static Image digitsImage;
    /**
     * The digit strip loaded with digitPalette, used for the highlighted row in the level list. It
     * is only loaded while level selection is active.
     */
    private static Image levelDigitsImage;
    /**
     * Palette passed to GfxUtil.loadPalettedImage for the highlighted level digits.
     */
    private static final short[] digitPalette = new short[]{255, 255, 255, 15, 118, 184, 181, 181, 181, 0, 87, 187, 225, 225, 225,
            58, 112, 216, 0, 17, 53, 255, 255, 255};
    /**
     * Game phase flags: lostGame after the grid overflows, bonusStage after a level is cleared in
     * mode 1, gameWon after the last level.
     */
    private static byte lostGame;
    private static byte bonusStage;
    private static byte gameWon;
    /**
     * Credits scroller phase (0 while lines advance, 1 while the last page moves away) and its
     * pixel offset.
     */
    private static byte creditsScrolling;
    private static int creditsTimer;
    /**
     * Height of the large plain system font, used for the level list and the text layouts.
     */
    private static int lineHeight;
    /**
     * While 1, keyPressed ignores fire. It is set during the bonus stage until counting starts,
     * and on the win screen until frameCounter reaches 70.
     */
    private static byte frozen;
    /**
     * Zero-based level being played in mode 1; the list and the intro show it plus 1.
     */
    private static short chosenLevel;
    /**
     * Level records, 61 bytes each, laid out as setupBoard reads them.
     */
    private static byte[] levelData;
    /**
     * Highest level reached and the level last started, both zero-based and written by save and
     * read by load. The level list offers levels 1 to bestLevel + 1.
     */
    private static short bestLevel = 0;
    private static short lastLevel = 0;
    /**
     * levelSelect is 1 while the level list is shown. In levelSelectDirty, bit 2 erases and bit 1
     * redraws the number column.
     */
    private static byte levelSelect;
    private static byte levelSelectDirty;
    /**
     * Visible window of the list in 1-based level numbers, the highlighted entry, and how many
     * 18-px entries fit on screen.
     */
    private static short selectFirst;
    private static short selectLast;
    private static short selectCursor;
    private static short selectVisible;
    /**
     * 1 while the round intro text is shown; a key press, or 40 frames of frameCounter, starts the
     * round.
     */
    private static byte showingIntro;
    /**
     * Shared counter. In mode 1 paint counts frames of play for the bonus, and the intro, bonus
     * tally, bonus message and win screen each reuse it after resetting it to 0.
     */
    private static int frameCounter;
    /**
     * bonusLevels is frameCounter / 14 at the moment the level ends. bonusPoints is the bonus
     * still to be paid, and bonusAvailable is 1 when that bonus was above zero.
     */
    private static short bonusLevels;
    private static int bonusPoints;
    private static byte bonusAvailable;
    /**
     * Dirty bits (2 erase, 1 draw) for the three bonus-stage texts: the level line, the bonus
     * number, and the message shown when no bonus is due.
     */
    private static byte levelTextDirty;
    private static byte bonusTextDirty;
    private static byte messageDirty;
    /**
     * Set at the end of each board paint and cleared by tick, so one board step runs per painted
     * frame.
     */
    private static byte needsTick;
    /**
     * Handles returned by sound.load and passed to sound.play.
     */
    private static int menuMusicId;
    private static int gameOverMusicId;
    private static int startMusicId;
    /**
     * When the start jingle began. The main theme starts 2000 ms later, and musicStarted records
     * that it has.
     */
    private static long roundStartTime;
    private static byte musicStarted;
    /**
     * Names used only to fill the default score table.
     */
    private static final String[] scoreNames;
    /**
     * Key code sequences that checkCheat compares against the latest keys.
     */
    private static final byte[][] cheatSequences;
    /**
     * Most recent key codes, oldest first. It needs at least as many entries as the longest
     * sequence, because checkCheat compares against its tail.
     */
    private static byte[] keyHistory;
    /**
     * Set when sequence 0 ends a level; leaveGame then submits a score of 0.
     */
    private static byte bonusCollected;
    /**
     * Start of the soft key label timer, reset when a round starts or resumes.
     */
    private static long resumeTime;
    /**
     * Set after each label draw, so that one last background restore happens once the label has
     * slid out.
     */
    private static byte needsBackgroundRedraw;

    static {
        random = new Random();
        frameDelay = 70;
        // 86 sprites: the shooter, the next ball, and the rest for grid balls and for balls still
        // falling, exploding or hopping.
        cells = new Sprite[86];
        // 90 slots = six pairs of 15, the slot total for rowCount + 1 rows when rowCount is 11.
        cellOwner = new short[90];
        cellFlags = new byte[90];
        dropX = new short[]{39, 65};
        dropY = new short[]{182, 164};
        // Up to six balls blink at once.
        blinkSlots = new short[6];
        // Six marker positions relative to the board, visited in order through cursorSprite.index.
        cursorOffsetX = new short[]{116, 117, 115, 111, 109, 111};
        cursorOffsetY = new short[]{176, 180, 183, 182, 180, 177};
        wallSlabs = new Sprite[11];
        scoreNames = new String[]{"Ann", "Bob", "Cid", "Dan", "Eli", "Fay", "Gus", "Hal", "Ivy", "Jon"};
        cheatSequences = new byte[][]{new byte[]{50, 51, 54, 54, 57},
                new byte[]{57, 51, 55, 50, 51, 55, 55, 56, 51, 55}};
        keyHistory = new byte[11];
    }

    /**
     * Writes static fields, so creating another Board replaces the canvas and screen size used by
     * every method.
     */
    public Board(GameCanvas canvasRef, int width, int height) {
        canvas = canvasRef;
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Requests garbage collection and waits 50 ms around image swaps; an interrupted sleep is
     * ignored.
     */
    private static void gcAndPause() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    /**
     * Only records the size. Board offsets follow at the next setupBoard, while the text layouts
     * in paint read the size directly.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Fills the shared score table with one random entry per default name and saves it.
     */
    public static void initDefaultScores() {
        scores = GameCanvas.scores;
        for (int i = 0; i < scoreNames.length; i++) {
            // Random multiples of 100 from 0 to 7400: the absolute remainder lies in 0..7499 and
            // the division truncates, so 4321 becomes 4300.
            scores.insert(scoreNames[i], Math.abs(random.nextInt() % 7500) / 100 * 100);
        }
        scores.save();
    }

    /**
     * Takes the shared helpers from GameCanvas, then loads data, sprite sheets and sounds,
     * reporting progress from 70 to 100 along the way. It must run once before any game starts.
     */
    public static void loadResources() {
        scores = GameCanvas.scores;
        sound = GameCanvas.sound;
        text = GameCanvas.lang;
        keyMap = GameCanvas.keys;
        loader = GameCanvas.res;
        scroller = GameCanvas.helpText;
        canvas.setProgress(70, "[init Game]");
        levelData = GfxUtil.readBytes("/levels.dat");
        gradientX = GfxUtil.readBytes("/gradientsX.dat");
        gradientY = GfxUtil.readBytes("/gradientsY.dat");
        // The largest sprite box is 35 by 33 px (an explosion), against 14-px balls and 15-px
        // creatures; the grid pitch is 14 by 12.
        int fieldW = Math.max(Math.max(14, 35), 15);
        int fieldH = Math.max(Math.max(14, 33), 15);
        // Columns a box can touch: 35 / 14 + 1 = 3, plus one because 35 is not a multiple of 14,
        // giving 4. Rows work the same way: 33 / 12 + 1 = 3, plus 1 = 4. So neighbors gets 16
        // entries.
        int cols = fieldW / 14 + 1;
        if (fieldW % 14 != 0) {
            cols++;
        }
        int rows = fieldH / 12 + 1;
        if (fieldH % 12 != 0) {
            rows++;
        }
        neighbors = new short[cols * rows];
        byte maxRow = (byte) Math.max(Math.max(4, 3), 4);
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Sprite(maxRow);
        }
        ballSheet = GfxUtil.loadImage("/ballsas");
        canvas.setProgress(75, "[init Game]");
        dropBall = new Sprite((byte) 4);
        // The overlay takes its four 14-px frames from offset (70, 42) of the ball sheet.
        dropBall.setImage(ballSheet, 70, 42, (short) 14, (short) 14, (byte) 4);
        // Stays clear because paint draws the overlay directly while dropBallActive is set, not
        // through its dirty bits.
        dropBall.dirty = 0;
        explosionSheet = GfxUtil.loadImage("/explosions");
        creatureSheet = GfxUtil.loadImage("/creatures");
        canvas.setProgress(80, "[init Game]");
        // 11 single-frame slabs; setupBoard gives them the wall image of the current board.
        wallSlabs[0] = new Sprite((byte) 1);
        for (int i = 1; i < wallSlabs.length; i++) {
            wallSlabs[i] = new Sprite((byte) 1);
        }
        bubbleSheet = GfxUtil.loadImage("/bub");
        mascot = new Sprite((byte) 15);
        mascot.setImage(bubbleSheet, 0, 0, (short) 32, (short) 30, (byte) 15);
        popEffect = new Sprite((byte) 2);
        popEffect.setImage(bubbleSheet, 96, 60, (short) 17, (short) 13, (byte) 2);
        bobSheet = GfxUtil.loadImage("/bob");
        guideSprite = new Sprite((byte) 16);
        guideSprite.setImage(bobSheet, 0, 0, (short) 36, (short) 32, (byte) 16);
        cursorSprite = new Sprite((byte) 1);
        cursorSprite.setImage(bubbleSheet, 130, 60, (short) 5, (short) 5, (byte) 1);
        canvas.setProgress(85, "[init Game]");
        digitsImage = GfxUtil.loadImage("/numbers.png");
        // Number of board images; setupBoard picks one per level group, or at random in mode 0.
        boardImageCount = GfxUtil.countImages("/bw");
        boardIndex = -1;
        canvas.setProgress(90, "[init Game]");
        menuMusicId = sound.load("/spbThemeSound.mid");
        gameOverMusicId = sound.load("/gameOverSound.mid");
        startMusicId = sound.load("/startLevelSound.wav");
        gameWon = 0;
        lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        gcAndPause();
        canvas.setProgress(100, "");
    }

    /**
     * Starts a game in the given mode (1 levels, 0 random). In mode 1, with a level beyond the
     * first already unlocked, it opens the level list instead of a board.
     */
    public static void newGame(int newMode) {
        bonusCollected = 0;
        mode = (byte) newMode;
        chosenLevel = 0;
        score = 0;
        // Menu images are released before the sheets are checked, so memory is free for any
        // reload.
        pauseImage = null;
        menuImage = null;
        gcAndPause();
        // Each sprite sheet is reloaded, and bound again to its sprites, only when its reference
        // is null.
        if (bubbleSheet == null) {
            bubbleSheet = GfxUtil.loadImage("/bub");
            mascot.setImage(bubbleSheet, 0, 0, (short) 32, (short) 30, (byte) 15);
            popEffect.setImage(bubbleSheet, 96, 60, (short) 17, (short) 13, (byte) 2);
            cursorSprite.setImage(bubbleSheet, 130, 60, (short) 5, (short) 5, (byte) 1);
        }
        if (bobSheet == null) {
            bobSheet = GfxUtil.loadImage("/bob");
            guideSprite.setImage(bobSheet, 0, 0, (short) 36, (short) 32, (byte) 16);
        }
        frozen = 0;
        gameWon = 0;
        lostGame = 0;
        // bestLevel 0 means only level 1 is offered, so the list is skipped and level 0 starts at
        // once.
        if (mode == 1 && bestLevel > 0) {
            levelSelect = 1;
            levelDigitsImage = GfxUtil.loadPalettedImage("/numbers.png", digitPalette);
            // Entries below the title use an 18-px pitch. A height of 208 with a 16-px font gives
            // (208 - 16 - 24) / 18 = 9 entries.
            selectVisible = (short) (((screenHeight - lineHeight) - 24) / 18);
            // Highlights the last level played (lastLevel + 1 in 1-based numbers) and starts the
            // window one entry above it, or at 1.
            selectCursor = (short) (lastLevel + 1);
            selectFirst = lastLevel;
            if (selectFirst <= 0) {
                selectFirst = 1;
            }
            // If the window runs past the last offered level, it is pulled back to end there. With
            // lastLevel 12, bestLevel 14 and 9 visible, first 12 and last 20 become first 7 and
            // last 15.
            selectLast = (short) ((selectFirst + selectVisible) - 1);
            if (selectLast > bestLevel + 1) {
                selectFirst = (short) ((bestLevel - selectVisible) + 2);
                if (selectFirst <= 0) {
                    selectFirst = 1;
                }
                selectLast = (short) (bestLevel + 1);
            }
            GameCanvas.pickTransition((byte) 1);
            return;
        }
        levelSelect = 0;
        levelDigitsImage = null;
        // Plain start: builds the board now and resets the label timer.
        setupBoard();
        GameCanvas.startRandomTransition();
        resumeTime = System.currentTimeMillis();
    }

    /**
     * Stops all sound; resume starts the right music again.
     */
    public static void pause() {
        if (sound != null) {
            sound.stop();
        }
    }

    /**
     * Rebuilds what the menu freed and marks everything visible as dirty, so the next paint
     * restores the screen.
     */
    public static void resume() {
        pauseImage = null;
        menuImage = null;
        gcAndPause();
        // The level list reloads its highlighted digits and returns; nothing else needs restoring.
        if (levelSelect == 1) {
            levelDigitsImage = GfxUtil.loadPalettedImage("/numbers.png", digitPalette);
            GameCanvas.pickTransition((byte) 1);
            return;
        }
        // The win screen only needs its two characters drawn again.
        if (gameWon == 1) {
            mascot.dirty = 1;
            guideSprite.dirty = 1;
            return;
        }
        // Blocks tick until a paint has drawn the restored board.
        needsTick = 0;
        // paintMenu drops boardImage, so it is reloaded for the current boardIndex.
        boardImage = GfxUtil.loadImage("/bw" + boardIndex);
        // The dirty rect becomes the whole aim box, so the full arrow is drawn.
        saveDirtyRect();
        aimDirty = 1;
        scoreDirty = 1;
        mascot.updateFrame();
        mascot.dirty = 1;
        popEffect.updateFrame();
        popEffect.dirty = 1;
        guideSprite.updateFrame();
        guideSprite.dirty = 1;
        cursorSprite.updateFrame();
        cursorSprite.dirty = 1;
        short savedClipX = 0;
        short savedClipW = 0;
        if (nextBallSliding == 1) {
            savedClipX = nextBall.clipX;
            savedClipW = nextBall.clipW;
        }
        // Free and leaving sprites are not drawn. Exploding (32) and hopping (512) sprites skip
        // updateFrame so the clip tick gave them stays in place.
        for (int i = 0; i < cells.length; i++) {
            if (!(cells[i].state == 2 || cells[i].state == 1)) {
                if (!(cells[i].state == 512 || cells[i].state == 32)) {
                    cells[i].updateFrame();
                }
                cells[i].dirty = 1;
            }
        }
        if (nextBallSliding == 1) {
            nextBall.clipX = savedClipX;
            nextBall.clipW = savedClipW;
        }
        // Only slabs in use (state 4) are refreshed; the loop stops at the first free one.
        if (mode == 1) {
            for (int i = 0; i < wallSlabs.length && wallSlabs[i].state == 4; i++) {
                wallSlabs[i].updateFrame();
                wallSlabs[i].dirty = 1;
            }
        }
        // Restores whichever bonus text is on screen at this point of the tally (frameCounter
        // phases 0, 9 and 27). Without a bonus, it restores the message during its visible phase,
        // frameCounter % 10 below 7, as tick shows it.
        if (bonusStage == 1 && fallingCount <= 0) {
            if (bonusAvailable == 1) {
                if (frameCounter < 27) {
                    levelTextDirty = 1;
                    if (frameCounter >= 9) {
                        bonusTextDirty = 1;
                    }
                }
            } else if (frameCounter < 37 && frameCounter % 10 < 7) {
                messageDirty = 1;
            }
        }
        // Clears held keys, so a key held across the pause does not keep turning the aim.
        KeyMap.keyState = 0;
        // Game-over music on a lost board, otherwise the theme. During the intro and the bonus
        // stage, no music is restarted.
        if (lostGame == 1) {
            sound.play(gameOverMusicId, 0);
        } else if (showingIntro == 0 && bonusStage == 0) {
            sound.play(menuMusicId, 0);
            musicStarted = 1;
        }
        resumeTime = System.currentTimeMillis();
    }

    /**
     * Builds a fresh board for chosenLevel (mode 1) or at random (mode 0), places the shooter and
     * the next ball, and resets every per-round counter. Mode 1 also records progress and shows
     * the intro.
     */
    private static void setupBoard() {
        int oldBoardIndex = boardIndex;
        if (mode == 1) {
            // Levels share board images in equal runs. With 5 images, 30 / 5 = 6, so levels 0 to 5
            // use board 0 and level 29 uses board 4.
            boardIndex = chosenLevel / (30 / boardImageCount);
        } else {
            boardIndex = Math.abs(random.nextInt() % boardImageCount);
        }
        // Images are dropped only when the board changes, so consecutive levels on the same board
        // keep them.
        if (oldBoardIndex != boardIndex) {
            boardImage = null;
            wallImage = null;
        }
        gcAndPause();
        if (boardImage == null) {
            boardImage = GfxUtil.loadImage("/bw" + boardIndex);
        }
        if (wallImage == null) {
            wallImage = GfxUtil.loadImage("/wall" + boardIndex);
            // The lowest slab uses the top 12-px strip of the wall image, and every other slab the
            // strip below it.
            wallSlabs[0].setImage(wallImage, 0, 0, (short) 112, (short) 12, (byte) 1);
            for (int i = 1; i < wallSlabs.length; i++) {
                wallSlabs[i].setImage(wallImage, 0, 12, (short) 112, (short) 12, (byte) 1);
            }
        }
        // Centres the board image on screen; every other board position is placed relative to the
        // result.
        boardX = (short) ((screenWidth - boardImage.getWidth()) / 2);
        boardY = (short) ((screenHeight - boardImage.getHeight()) / 2);
        // The launcher centre sits at (88, 172) within the board.
        pivotX = (short) (boardX + 88);
        pivotY = (short) (boardY + 172);
        // The grid starts 32 px into the board and spans 8 * 14 = 112 px.
        gridLeft = (short) (boardX + 32);
        gridRight = (short) ((gridLeft + 112) - 1);
        wallLeft = gridLeft;
        wallRight = gridRight;
        // Row 0 balls are drawn at boardY + 24, since a ball sits at gridTop - 2.
        gridTop = (short) ((boardY + 24) + 2);
        for (int i = 0; i < blinkSlots.length; i++) {
            blinkSlots[i] = -1;
        }
        blinkCount = 0;
        // Every pool sprite is freed; the code below takes sprites back into use.
        for (int i = 0; i < cells.length; i++) {
            cells[i].state = 2;
            cells[i].dirty = 0;
        }
        if (mode == 1) {
            for (int i = 0; i < wallSlabs.length; i++) {
                wallSlabs[i].state = 2;
                wallSlabs[i].dirty = 0;
            }
        }
        for (int i = 0; i < cellOwner.length; i++) {
            cellOwner[i] = -1;
        }
        // A fresh board always begins with wide even rows.
        rowParity = 1;
        colorMask = 0;
        if (mode == 1) {
            // Starting a level unlocks it, and progress is stored before the intro appears.
            if (chosenLevel > bestLevel) {
                bestLevel = chosenLevel;
            }
            lastLevel = chosenLevel;
            GameCanvas.saveConfig();
            showingIntro = 1;
            frameCounter = 0;
            // each level record: one byte of allowed colors followed by 60 cells
            int mapOffset = chosenLevel * 61;
            // Counts every cell that is not -1.
            ballsOnBoard = 0;
            // Cell i (1 to 60) goes to slot i - 1 using pool sprite i + 1, which leaves pool 0 and
            // 1 for the shooter and the next ball.
            for (int i = 1; i < 61; i++) {
                if (levelData[mapOffset + i] != -1) {
                    ballsOnBoard++;
                    Sprite ball = cells[i + 1];
                    cellOwner[i - 1] = (short) (i + 1);
                    ball.state = 4;
                    // Value 8 means a random colour, drawn again until the level's first byte
                    // allows it.
                    if (levelData[mapOffset + i] == 8) {
                        do {
                            ball.type = (byte) (Math.abs(random.nextInt()) % 8);
                        } while ((levelData[mapOffset] & (1 << ball.type)) == 0);
                    } else {
                        ball.type = levelData[mapOffset + i];
                    }
                    colorMask |= 1 << ball.type;
                    short sy = 0;
                    short sx = 0;
                    if (ball.type != 0) {
                        // Each colour's four 14-px frames take 56 px of the sheet, wrapping into
                        // 14-px rows. With a 224-px sheet, colour 5 starts at (56, 14).
                        sx = (short) ((ball.type * 56) % ballSheet.getWidth());
                        sy = (short) (((ball.type * 56) / ballSheet.getWidth()) * 14);
                    }
                    ball.setImage(ballSheet, sx, sy, (short) 14, (short) 14, (byte) 4);
                    // Slot to row and column, with 15 slots per row pair. With rowParity 1, slot
                    // 20 is in pair 1 (row 2) with remainder 5, a wide row. Slot 25 has remainder
                    // 10, so it is row 3, column 2 of a narrow row.
                    short gy = (short) (((i - 1) / 15) * 2);
                    short gx = (short) ((i - 1) % 15);
                    boolean shifted = true;
                    if (rowParity == 1) {
                        if (gx >= 8) {
                            gy++;
                            gx -= 8;
                            shifted = false;
                        }
                    } else if (gx >= 7) {
                        gy++;
                        gx -= 7;
                    } else {
                        shifted = false;
                    }
                    // shifted is true for wide rows, which start at gridLeft; narrow rows start 7
                    // px to the right.
                    if (shifted) {
                        ball.setPos((short) (gridLeft + (gx * 14)), (short) ((gridTop + (gy * 12)) - 2));
                    } else {
                        ball.setPos((short) ((gridLeft + 7) + (gx * 14)), (short) ((gridTop + (gy * 12)) - 2));
                    }
                    ball.dirty = 1;
                }
            }
        } else {
            // Mode 0 has no intro, so the jingle and the theme timer start now.
            sound.play(startMusicId, 1);
            musicStarted = 0;
            roundStartTime = System.currentTimeMillis();
            showingIntro = 0;
            // 38 random balls fill slots 0 to 37, which are rows 0 to 4 (8 + 7 + 8 + 7 + 8).
            ballsOnBoard = 38;
            for (int i = 0; i < 38; i++) {
                Sprite ball = cells[i + 2];
                cellOwner[i] = (short) (i + 2);
                ball.state = 4;
                ball.type = (byte) (Math.abs(random.nextInt()) % 8);
                colorMask |= 1 << ball.type;
                short sy = 0;
                short sx = 0;
                if (ball.type != 0) {
                    sx = (short) ((ball.type * 56) % ballSheet.getWidth());
                    sy = (short) (((ball.type * 56) / ballSheet.getWidth()) * 14);
                }
                ball.setImage(ballSheet, sx, sy, (short) 14, (short) 14, (byte) 4);
                short gy = (short) ((i / 15) * 2);
                short gx = (short) (i % 15);
                boolean shifted = true;
                if (rowParity == 1) {
                    if (gx >= 8) {
                        gy++;
                        gx -= 8;
                        shifted = false;
                    }
                } else if (gx >= 7) {
                    gy++;
                    gx -= 7;
                } else {
                    shifted = false;
                }
                if (shifted) {
                    ball.setPos((short) (gridLeft + (gx * 14)), (short) ((gridTop + (gy * 12)) - 2));
                } else {
                    ball.setPos((short) ((gridLeft + 7) + (gx * 14)), (short) ((gridTop + (gy * 12)) - 2));
                }
                ball.dirty = 1;
            }
        }
        // Counts the colours placed on the board.
        colorCount = 0;
        for (int i = 0; i < 8; i++) {
            if ((colorMask & (1 << i)) != 0) {
                colorCount++;
            }
        }
        // All grid balls plus the shooter and the next ball are blink-eligible.
        blinkableCount = (short) (ballsOnBoard + 2);
        // For example, 8 colours give 12 shots before the first row drop.
        shotsBeforeDrop = (short) (colorCount + 4);
        rowDropPending = 0;
        // Eleven rows in play; the twelfth slot row is where an arriving ball ends the game.
        rowCount = 11;
        // Deepest occupied row from the last used slot. Slot 37 with rowParity 1 is in pair 2 (row
        // 4) with remainder 7, which is below the 8 that would mean the odd row, so lowestRow is
        // 4.
        int last = cellOwner.length - 1;
        while (last >= 0) {
            if (cellOwner[last] == -1) {
                last--;
                continue;
            }
            lowestRow = (short) ((last / 15) * 2);
            if (last % 15 >= 8 - (rowParity ^ 1)) {
                lowestRow++;
            }
            break;
        }
        // Slots for rowCount + 1 rows, the row below the play area included: 8 * 12 - 6 = 90 with
        // rowParity 1.
        short slotCount;
        if (rowParity == 1) {
            slotCount = (short) (8 * (rowCount + 1) - (rowCount + 1) / 2);
        } else {
            slotCount = (short) (7 * (rowCount + 1) + (rowCount + 1) / 2);
        }
        for (int i = 0; i < slotCount; i++) {
            cellFlags[i] = 0;
        }
        colorMask = 0;
        // Seeds the exposed-colour fill at the last slot, the end of the extra row, which no level
        // fills. colorMask is then rebuilt from the balls that border reachable empty slots.
        short lastBallSlot = (short) (slotCount - 1);
        short lastCol = (short) (lastBallSlot % 15);
        int lastWide = 1;
        if (lastCol >= 8) {
            lastCol -= 8;
            lastWide = 0;
        }
        collectExposedColors(lastBallSlot, (byte) lastWide, rowCount, lastCol);
        shooter = cells[0];
        shooter.index = 0;
        shooter.state = 2048;
        // Draws again until the colour is one the fill found, so both first balls take colours
        // that border the reachable empty space.
        do {
            shooter.type = (byte) (Math.abs(random.nextInt()) % 8);
        } while ((colorMask & (1 << shooter.type)) == 0);
        short shooterSy = 0;
        short shooterSx = 0;
        if (shooter.type != 0) {
            shooterSx = (short) ((shooter.type * 56) % ballSheet.getWidth());
            shooterSy = (short) (((shooter.type * 56) / ballSheet.getWidth()) * 14);
        }
        shooter.setImage(ballSheet, shooterSx, shooterSy, (short) 14, (short) 14, (byte) 4);
        // Parks the shooter centred on the pivot.
        shooter.setPos((short) (pivotX - 7), (short) (pivotY - 7));
        shooter.dirty = 1;
        shooterFlying = 0;
        nextBall = cells[1];
        nextBall.index = 1;
        nextBall.state = 1024;
        do {
            nextBall.type = (byte) (Math.abs(random.nextInt()) % 8);
        } while ((colorMask & (1 << nextBall.type)) == 0);
        short nextSy = 0;
        short nextSx = 0;
        if (nextBall.type != 0) {
            nextSx = (short) ((nextBall.type * 56) % ballSheet.getWidth());
            nextSy = (short) (((nextBall.type * 56) / ballSheet.getWidth()) * 14);
        }
        nextBall.setImage(ballSheet, nextSx, nextSy, (short) 14, (short) 14, (byte) 4);
        // The next ball starts 13 px left of the opening at boardX + 30, with a 1-px visible clip;
        // tick slides it right 2 px per tick.
        nextBall.setPos((short) ((boardX + 30) - 14 + 1), (short) (boardY + 182));
        nextBall.prevY = nextBall.y;
        nextBall.clipX = (short) (boardX + 30);
        nextBall.clipW = 1;
        nextBallSliding = 1;
        nextBall.dirty = 1;
        dropBallActive = 0;
        swayOffset = 0;
        // swayTicks 1 makes the first two-shots-left tick sway at once.
        swayTicks = 1;
        swayDir = 1;
        queuedFalls = 0;
        fallingCount = 0;
        aimRight = 1;
        aimIndex = 0;
        aimTurn = 0;
        aimRepeat = 0;
        aimDirty = 1;
        // Draws the arrow for the straight-up aim set just above.
        computeAim();
        // Characters go to their board positions. prev equals current, so the first erase pass
        // restores nothing stale.
        mascot.setPos((short) (boardX + 46), (short) (boardY + 166));
        mascot.prevX = mascot.x;
        mascot.prevY = mascot.y;
        mascot.frame = 0;
        mascot.state = 1;
        mascot.dirty = 1;
        popEffect.setPos((short) (boardX + 77), (short) (boardY + 179));
        popEffect.prevX = popEffect.x;
        popEffect.prevY = popEffect.y;
        popEffect.dirty = 1;
        guideSprite.setPos((short) (boardX + 114), (short) (boardY + 164));
        guideSprite.prevX = guideSprite.x;
        guideSprite.prevY = guideSprite.y;
        guideSprite.frame = 0;
        guideSprite.state = 1;
        guideSprite.dirty = 1;
        cursorSprite.index = 0;
        cursorSprite.setPos((short) (boardX + cursorOffsetX[0]), (short) (boardY + cursorOffsetY[0]));
        cursorSprite.dirty = 1;
        bonusStage = 0;
        scoreDirty = 1;
        levelTextDirty = 0;
        bonusTextDirty = 0;
        messageDirty = 0;
        // Clears held keys, so a key held from the menu does not act on the new board.
        KeyMap.keyState = 0;
        frozen = 0;
        needsRedraw = true;
        needsTick = 0;
    }

    /**
     * Draws the pause screen. It frees the level digits and the board image, loads the two menu
     * images, and stacks them with equal gaps; it always returns 0.
     */
    public static int paintMenu(Graphics graphics, boolean fullRedraw, int areaHeight) {
        if (fullRedraw) {
            if (levelDigitsImage != null) {
                levelDigitsImage = null;
                gcAndPause();
            }
            if (boardImage != null) {
                boardImage = null;
                gcAndPause();
            }
            if (pauseImage == null) {
                pauseImage = GfxUtil.loadImage("/mpb");
            }
            if (menuImage == null) {
                menuImage = GfxUtil.loadImage("/mtaito");
            }
            GameCanvas.drawTiles(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Three equal gaps around two images. An area of 200 with heights 40 and 60 gives a
            // gap of 33, putting the images at y 33 and 106.
            int gap = (areaHeight - menuImage.getHeight() - pauseImage.getHeight()) / 3;
            graphics.drawImage(pauseImage, (screenWidth - pauseImage.getWidth()) / 2, gap, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(menuImage, (screenWidth - menuImage.getWidth()) / 2, 2 * gap + pauseImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        return 0;
    }

    // Keeps the last keys pressed and triggers a sequence once it has been typed.
    private static void checkCheat(int key) {
        int i;
        // Shifts the history one place to the left and appends the new key at the end.
        for (i = 0; i < keyHistory.length - 1; i++) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[i] = (byte) key;
        for (int seq = 0; seq < cheatSequences.length; seq++) {
            int matched;
            // Compares each sequence with the equally long tail of the history.
            for (matched = 0; matched < cheatSequences[seq].length
                    && cheatSequences[seq][matched] == keyHistory[keyHistory.length - cheatSequences[seq].length + matched]; matched++) {}
            if (matched == cheatSequences[seq].length) {
                switch (seq) {
                    case 0:
                        // Sequence 0 ends the current level as if the board were emptied, but only
                        // while a level is actually being played.
                        if (mode == 1 && bonusStage == 0 && showingIntro == 0 && lostGame == 0) {
                            bonusStage = 1;
                            // Same bonus rule that attachShooter uses when the board empties.
                            bonusLevels = (short) (frameCounter / 14);
                            bonusPoints = 50000 - (bonusLevels - 5) * 840;
                            if (bonusPoints > 50000) {
                                bonusPoints = 50000;
                            }
                            if (bonusPoints > 0) {
                                bonusAvailable = 1;
                                frozen = 1;
                            } else {
                                bonusPoints = 0;
                                bonusAvailable = 0;
                            }
                            frameCounter = 0;
                            // Every ball is queued to fall with increasing delay, from the bottom
                            // slot upwards. A shot in flight gets delay 1, so it falls first.
                            short order = 1;
                            queuedFalls = 0;
                            if (shooterFlying == 1) {
                                shooter.state |= 0x40;
                                shooter.counter = 1;
                                order = 2;
                                queuedFalls++;
                                shooter.index = (short) (cellOwner.length - 1);
                            }
                            for (short slot = (short) (cellOwner.length - 1); slot >= 0; slot--) {
                                if (cellOwner[slot] != -1) {
                                    cells[cellOwner[slot]].state |= 0x40;
                                    cells[cellOwner[slot]].counter = order;
                                    order++;
                                    queuedFalls++;
                                    cells[cellOwner[slot]].index = slot;
                                }
                            }
                            // Ends the attach overlay and redraws the ball under it.
                            if (dropBallActive == 1) {
                                cells[dropBall.index].updateFrame();
                                cells[dropBall.index].dirty |= 1;
                                dropBallActive = 0;
                            }
                            mascot.frame = 12;
                            mascot.updateFrame();
                            mascot.dirty = 3;
                            guideSprite.frame = 4;
                            guideSprite.updateFrame();
                            guideSprite.prevX = guideSprite.x;
                            guideSprite.prevY = guideSprite.y;
                            guideSprite.dirty = 3;
                            guideSprite.index = 0;
                            if (overlapsAimBox(guideSprite)) {
                                mergeDirty(guideSprite.x, guideSprite.y, (short) 36, (short) 32);
                                aimDirty |= 1;
                            }
                            if (cursorSprite.overlaps(guideSprite)) {
                                cursorSprite.markDirty(guideSprite.x, guideSprite.y, (short) 36, (short) 32);
                                cursorSprite.dirty |= 1;
                            }
                            // Marks the game so that leaveGame reports a score of 0.
                            bonusCollected = 1;
                        }
                        break;
                    case 1:
                        // Sequence 1 unlocks all 30 levels, but only outside the level list.
                        if (levelSelect == 0) {
                            bestLevel = 29;
                            GameCanvas.saveConfig();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles one key press: level list navigation, skipping the intro, leaving the end screens,
     * cashing the bonus, and requesting a shot.
     */
    public static void keyPressed(int key) {
        // Every key enters the history first, including keys used below.
        checkCheat(key);
        if (levelSelect == 1) {
            if (KeyMap.isFire(key)) {
                levelSelect = 0;
                levelDigitsImage = null;
                // selectCursor is 1-based and chosenLevel is zero-based.
                chosenLevel = (short) (selectCursor - 1);
                scroller.clear();
                GameCanvas.startRandomTransition();
                setupBoard();
                return;
            }
            // Moving above the window scrolls it up one entry. From level 1 it wraps to the last
            // offered level, with the window ending there.
            if (KeyMap.isUp(key)) {
                selectCursor--;
                if (selectCursor < selectFirst) {
                    if (selectFirst <= 1) {
                        selectCursor = (short) (bestLevel + 1);
                        selectLast = selectCursor;
                        selectFirst = (short) (selectLast - selectVisible + 1);
                        if (selectFirst < 1) {
                            selectFirst = 1;
                        }
                    } else {
                        selectFirst--;
                        selectLast--;
                    }
                }
                levelSelectDirty = 3;
                return;
            }
            // Moving below the window scrolls it down. From the last offered level (bestLevel + 1)
            // it wraps back to level 1.
            if (KeyMap.isDown(key)) {
                selectCursor++;
                if (selectCursor > selectLast) {
                    if (selectLast > bestLevel) {
                        selectCursor = 1;
                        selectFirst = 1;
                        selectLast = (short) (selectFirst + selectVisible - 1);
                        if (selectLast > bestLevel + 1) {
                            selectLast = (short) (bestLevel + 1);
                        }
                    } else {
                        selectFirst++;
                        selectLast++;
                    }
                }
                levelSelectDirty = 3;
                return;
            }
        } else {
            // Any key skips the intro.
            if (showingIntro == 1) {
                startRound();
                return;
            }
            // frozen blocks fire during the start of the bonus count and the first frames of the
            // win screen.
            if (frozen == 0 && KeyMap.isFire(key)) {
                if (gameWon == 1) {
                    gameWon = 0;
                    scroller.clear();
                    leaveGame();
                    return;
                }
                if (lostGame == 1) {
                    leaveGame();
                    return;
                }
                // Whatever bonus is still uncounted is added at once, so firing early loses
                // nothing. Then the next level starts or, after the thirtieth level, the win
                // screen.
                if (bonusStage == 1) {
                    score += bonusPoints;
                    chosenLevel++;
                    if (chosenLevel >= 30) {
                        gameWon = 1;
                        boardImage = null;
                        frozen = 1;
                        frameCounter = 0;
                        bonusStage = 0;
                        needsRedraw = true;
                        creditsScrolling = 0;
                        // Credits start one screen height below the top.
                        creditsTimer = screenHeight;
                        if (sound != null) {
                            sound.stop();
                        }
                    } else {
                        setupBoard();
                    }
                    GameCanvas.startRandomTransition();
                    return;
                }
                // Only requests the shot. tick turns mascot state 6 into the throwing animation
                // and launches the ball when its frame reaches 8. No request is made while a shot
                // flies or a row drop waits.
                if (shooterFlying == 0 && rowDropPending == 0) {
                    mascot.state = 6;
                }
            }
        }
    }

    // Marks everything that overlaps the given sprite for redrawing.
    private static void markOverlaps(Sprite s) {
        // Grid balls under the sprite come from collectCells.
        int last = collectCells(s);
        for (int i = 0; i <= last; i++) {
            if (cellOwner[neighbors[i]] != -1) {
                cells[cellOwner[neighbors[i]]].markDirty(s.x, s.y, s.w, s.h);
                cells[cellOwner[neighbors[i]]].dirty |= 1;
            }
        }
        // The shooter only counts while parked; a flying shooter is handled by its own code in
        // tick.
        if (shooterFlying == 0 && shooter.overlaps(s)) {
            shooter.markDirty(s.x, s.y, s.w, s.h);
            shooter.dirty |= 1;
        }
        // The next ball is skipped while it slides in or is being carried (mascot state 9).
        if (nextBallSliding == 0 && mascot.state != 9 && nextBall.overlaps(s)) {
            nextBall.markDirty(s.x, s.y, s.w, s.h);
            nextBall.dirty |= 1;
        }
        if (overlapsAimBox(s)) {
            mergeDirty(s.x, s.y, s.w, s.h);
            aimDirty |= 1;
        }
        if (mascot.overlaps(s)) {
            mascot.markDirty(s.x, s.y, s.w, s.h);
            mascot.dirty |= 1;
        }
        if (popEffect.overlaps(s)) {
            popEffect.markDirty(s.x, s.y, s.w, s.h);
            popEffect.dirty |= 1;
        }
        if (guideSprite.overlaps(s)) {
            guideSprite.markDirty(s.x, s.y, s.w, s.h);
            guideSprite.dirty |= 1;
        }
        if (cursorSprite.overlaps(s)) {
            cursorSprite.markDirty(s.x, s.y, s.w, s.h);
            cursorSprite.dirty |= 1;
        }
        // Slabs lie above gridTop - 2, so only sprites reaching above it can touch them.
        if (mode == 1 && s.y < gridTop - 2) {
            for (int i = 0; i < wallSlabs.length && wallSlabs[i].state != 2; i++) {
                if (wallSlabs[i].overlaps(s)) {
                    wallSlabs[i].markDirty(s.x, s.y, s.w, s.h);
                    wallSlabs[i].dirty |= 1;
                }
            }
        }
        // The score occupies the 12-px band 3 px below the board top, right-aligned at boardX +
        // 172 with at least two 6-px digits. Score 12345 covers boardX + 142 to boardX + 172.
        if (s.y < boardY + 3 + 12) {
            int digits = 0;
            for (int p = 1; score / p != 0; p *= 10) {
                digits++;
            }
            if (digits < 2) {
                digits = 2;
            }
            if (s.x + s.w >= boardX + 172 - digits * 6) {
                scoreDirty = 1;
            }
        }
    }

    /**
     * Frees the slot holding cellIndex and lowers blinkCount. Callers pass only sprites with bit
     * 8, which were given a slot when their blink began.
     */
    private static void releaseBlinkSlot(short cellIndex) {
        for (int i = 0; i < blinkSlots.length; i++) {
            if (blinkSlots[i] == cellIndex) {
                blinkSlots[i] = -1;
                break;
            }
        }
        blinkCount--;
    }

    /**
     * Leaves the intro: plays the start jingle, restarts the theme and label timers, and forces a
     * full repaint.
     */
    private static void startRound() {
        scroller.clear();
        GameCanvas.startRandomTransition();
        showingIntro = 0;
        sound.play(startMusicId, 1);
        musicStarted = 0;
        roundStartTime = System.currentTimeMillis();
        resumeTime = System.currentTimeMillis();
        needsRedraw = true;
    }

    /**
     * One board step per painted frame. In order, it advances the next-ball slide, the loss or
     * mascot animation, blinking, falling and exploding sprites, the sway, the bonus stage, the
     * row drop, the flying shot and aiming.
     */
    public static void tick() {
        // The level list has no animation.
        if (levelSelect == 1) {
            return;
        }
        // The win screen accepts fire once frameCounter, which paint advances, reaches 70.
        if (gameWon == 1) {
            if (frameCounter == 70) {
                frozen = 0;
            }
            return;
        }
        if (showingIntro == 1) {
            if (frameCounter >= 40) {
                startRound();
            }
            return;
        }
        // Runs only once after each paint, which sets needsTick.
        if (needsTick == 0) {
            return;
        }
        needsTick = 0;
        // The slide starts at boardX + 17 and moves 2 px per tick: 19, 21 ... 31, then 33 is
        // capped at boardX + 32, eight ticks in all. At boardX + 19 the visible part starts at
        // boardX + 30 and is 3 px wide.
        if (nextBallSliding == 1) {
            nextBall.prevX = nextBall.x;
            nextBall.x += 2;
            if (nextBall.x >= boardX + 32) {
                nextBall.x = (short) (boardX + 32);
                nextBallSliding = 0;
            }
            nextBall.clipX = (short) Math.max(boardX + 30, nextBall.x);
            nextBall.clipW = (short) Math.min(14, nextBall.x + 14 - (boardX + 30));
            nextBall.dirty = 3;
        }
        // After a loss, the two characters loop their game-over frames, and the board switches to
        // game-over frames one row per tick from lowestRow upwards.
        if (lostGame == 1) {
            mascot.frame++;
            if (mascot.frame > 6) {
                mascot.frame = 5;
            }
            mascot.updateFrame();
            mascot.dirty = 3;
            if (overlapsAimBox(mascot)) {
                mergeDirty(mascot.x, mascot.y, mascot.w, mascot.h);
                aimDirty |= 1;
            }
            if (nextBallSliding == 0 && nextBall.overlaps(mascot)) {
                nextBall.markDirty(mascot.x, mascot.y, mascot.w, mascot.h);
                nextBall.dirty |= 1;
            }
            guideSprite.frame++;
            if (guideSprite.frame > 9) {
                guideSprite.frame = 8;
            }
            guideSprite.updateFrame();
            guideSprite.dirty = 3;
            if (cursorSprite.overlaps(guideSprite)) {
                cursorSprite.markDirty(guideSprite.x, guideSprite.y, (short) 36, (short) 32);
                cursorSprite.dirty |= 1;
            }
            if (overlapsAimBox(guideSprite)) {
                mergeDirty(guideSprite.x, guideSprite.y, guideSprite.w, guideSprite.h);
                aimDirty |= 1;
            }
            // Last slot of row rowCount, the row below the play area. With rowCount 11 and
            // rowParity 1 it is 96 - 6 - 1 = 89.
            int lastSlot;
            if (rowParity == 1) {
                lastSlot = 8 * (rowCount + 1) - (rowCount + 1) / 2 - 1;
            } else {
                lastSlot = 7 * (rowCount + 1) + (rowCount + 1) / 2 - 1;
            }
            short stopSlot;
            // Row rowCount is wide when its parity matches rowParity (even with 1, odd with 0).
            // The loop then covers 8 or 7 slots; with rowCount 11 and rowParity 1 that is the
            // narrow slots 83 to 89.
            if (rowCount % 2 == 0 && rowParity == 1 || rowCount % 2 == 1 && rowParity == 0) {
                stopSlot = (short) (lastSlot - 8);
            } else {
                stopSlot = (short) (lastSlot - 7);
            }
            for (int slot = lastSlot; slot > stopSlot; slot--) {
                if (cellOwner[slot] != -1) {
                    Sprite ball = cells[cellOwner[slot]];
                    if (ball.overlaps(mascot)) {
                        ball.markDirty(mascot.x, mascot.y, mascot.w, mascot.h);
                        ball.dirty |= 1;
                    } else if (ball.overlaps(guideSprite)) {
                        ball.markDirty(guideSprite.x, guideSprite.y, guideSprite.w, guideSprite.h);
                        ball.dirty |= 1;
                    }
                }
            }
            // Each tick converts one more row and moves lowestRow up, until it passes row 0 and
            // reaches -1.
            if (lowestRow >= 0) {
                int rowEnd;
                if (rowParity == 1) {
                    rowEnd = 8 * (lowestRow + 1) - (lowestRow + 1) / 2 - 1;
                } else {
                    rowEnd = 7 * (lowestRow + 1) + (lowestRow + 1) / 2 - 1;
                }
                short rowStop;
                if (lowestRow % 2 == 0 && rowParity == 1 || lowestRow % 2 == 1 && rowParity == 0) {
                    rowStop = (short) (rowEnd - 8);
                } else {
                    rowStop = (short) (rowEnd - 7);
                }
                for (int slot = rowEnd; slot > rowStop; slot--) {
                    if (cellOwner[slot] != -1) {
                        Sprite ball = cells[cellOwner[slot]];
                        ball.updateFrame();
                        // Frames offset by 2, together with bit 0x1000, select the game-over look;
                        // the blink code uses 0x1000 to start from frame 2.
                        ball.frame += 2;
                        ball.state |= 0x1000;
                        ball.dirty = 1;
                        if (overlapsAimBox(ball)) {
                            mergeDirty(ball.x, ball.y, ball.w, ball.h);
                            aimDirty |= 1;
                        }
                        if (shooter.overlaps(ball)) {
                            shooter.markDirty(ball.x, ball.y, ball.w, ball.h);
                            shooter.dirty |= 1;
                        }
                    }
                }
                lowestRow--;
            }
        } else {
            // The theme follows the start jingle 2000 ms after the round began.
            if (musicStarted == 0 && System.currentTimeMillis() - roundStartTime >= 2000L) {
                musicStarted = 1;
                sound.play(menuMusicId, 0);
            }
            if (mascot.state == 1) {
                // With fewer than four rows left, the mascot sometimes plays frames 3 and 4 (state
                // 3) instead of the ordinary idle frames 1 to 3. Each check is a chance of about 1
                // in 10 or 1 in 20 per tick.
                if (rowCount - lowestRow < 4 && random.nextInt() % 10 == 0) {
                    mascot.frame = (short) (3 + Math.abs(random.nextInt() % 2));
                    mascot.state = 3;
                    mascot.updateFrame();
                    mascot.dirty = 3;
                } else if (random.nextInt() % 20 == 0) {
                    mascot.frame = (short) (1 + Math.abs(random.nextInt() % 3));
                    mascot.state = 2;
                    mascot.updateFrame();
                    mascot.dirty = 3;
                }
            } else if (mascot.state == 2 && random.nextInt() % 3 == 0) {
                mascot.frame = 0;
                mascot.state = 1;
                mascot.updateFrame();
                mascot.dirty = 3;
            } else if (mascot.state == 3 && random.nextInt() % 4 == 0) {
                if (random.nextInt() % 2 == 0) {
                    mascot.frame++;
                    if (mascot.frame > 4) {
                        mascot.frame = 3;
                    }
                } else {
                    mascot.frame = 0;
                    mascot.state = 1;
                }
                mascot.updateFrame();
                mascot.dirty = 3;
            } else {
                // States 6 to 9 form the shot sequence: 6 throw requested, 7 throwing, 8 next ball
                // taken, 9 next ball carried.
                mascot.updateFrame();
                mascot.dirty = 3;
                if (mascot.state != 4) {
                    if (mascot.state == 6) {
                        mascot.frame = 7;
                        mascot.state = 7;
                    } else if (mascot.state == 7) {
                        mascot.frame++;
                        if (mascot.frame == 8) {
                            // Launch on frame 8. The shot copies the current aim, so later turning
                            // has no effect on it.
                            shooterFlying = 1;
                            shotAimIndex = aimIndex;
                            bounceDir = aimRight;
                            popEffect.frame = 1;
                            popEffect.updateFrame();
                            popEffect.dirty = 3;
                            mergeDirty(popEffect.x, popEffect.y, (short) 17, (short) 13);
                            aimDirty |= 1;
                        } else if (mascot.frame > 8) {
                            mascot.frame = 0;
                            mascot.state = 8;
                            // A ball still sliding in is snapped into place before the mascot
                            // takes it.
                            if (nextBallSliding == 1) {
                                nextBall.x = (short) (boardX + 32);
                                nextBall.clipX = nextBall.x;
                                nextBall.clipW = 14;
                                nextBallSliding = 0;
                            }
                            popEffect.frame = 0;
                            popEffect.updateFrame();
                            popEffect.dirty = 3;
                            mergeDirty(popEffect.x, popEffect.y, (short) 17, (short) 13);
                            aimDirty |= 1;
                        }
                    } else if (mascot.state == 8) {
                        nextBall.prevX = nextBall.x;
                        nextBall.prevY = nextBall.y;
                        // First waypoint of the carry.
                        nextBall.setPos((short) (boardX + dropX[0]), (short) (boardY + dropY[0]));
                        nextBall.dirty = 3;
                        mascot.frame = 9;
                        mascot.state = 9;
                    } else if (mascot.state == 9) {
                        mascot.frame++;
                        nextBall.prevX = nextBall.x;
                        nextBall.prevY = nextBall.y;
                        nextBall.dirty = 3;
                        if (overlapsAimBox(nextBall)) {
                            mergeDirty(nextBall.x, nextBall.y, nextBall.w, nextBall.h);
                            aimDirty |= 1;
                        }
                        // Frame 10 shows the ball at the second waypoint. At frame 11 it reaches
                        // the launcher and the mascot returns to idle.
                        if (mascot.frame > 10) {
                            nextBall.setPos((short) (pivotX - 7), (short) (pivotY - 7));
                            popEffect.markDirty(nextBall.x, nextBall.y, (short) 14, (short) 14);
                            popEffect.dirty |= 1;
                            mascot.frame = 0;
                            mascot.state = 1;
                        } else {
                            nextBall.setPos((short) (boardX + dropX[mascot.frame - 9]), (short) (boardY + dropY[mascot.frame - 9]));
                        }
                    }
                }
            }
            // When paint will erase the mascot's old box, the arrow and the next ball inside it
            // must be drawn again.
            if ((mascot.dirty & 2) != 0) {
                if (prevOverlapsAimBox(mascot)) {
                    mergeDirty(mascot.prevX, mascot.prevY, (short) 32, (short) 30);
                    aimDirty |= 1;
                }
                if (nextBallSliding == 0 && mascot.state != 9 && nextBall.overlaps(mascot)) {
                    nextBall.markDirty(mascot.x, mascot.y, mascot.w, mascot.h);
                    nextBall.dirty |= 1;
                }
            }
        }
        // randomly start blinking a few balls
        for (short tries = 0; blinkCount < blinkableCount && tries < 6 - blinkCount; tries++) {
            // Each attempt has a 1-in-20 chance. A success does not use up an attempt (tries--
            // undoes the tries++), but it raises blinkCount, which shrinks the limit 6 -
            // blinkCount.
            if (random.nextInt() % 20 == 0) {
                // Picks the pick-th sprite that is not blinking and carries one of the bits 0x4,
                // 0x40, 0x80, 0x400 or 0x800 (mask 0xcc4). The scan below has no upper bound, so
                // blinkableCount must always equal the number of sprites with one of those bits.
                // Every place that puts a sprite into or out of those states adjusts
                // blinkableCount.
                short pick = (short) (Math.abs(random.nextInt()) % (blinkableCount - blinkCount) + 1);
                int found = 0;
                int idx = -1;
                do {
                    idx++;
                    if ((cells[idx].state & 8) == 0 && (cells[idx].state & 0xcc4) != 0) {
                        found++;
                    }
                } while (found < pick);
                // A blink starts at frame 0, or at frame 2 for a sprite in the game-over look.
                cells[idx].state |= 8;
                if ((cells[idx].state & 0x1000) != 0) {
                    cells[idx].frame = 2;
                } else {
                    cells[idx].frame = 0;
                }
                // Stores the index in the first free blink slot; with fewer than six blinking
                // there is always one.
                for (int i = 0; i < blinkSlots.length; i++) {
                    if (blinkSlots[i] == -1) {
                        blinkSlots[i] = (short) idx;
                        break;
                    }
                }
                blinkCount++;
                tries--;
            }
        }
        // Advances each blink. Frame 1 (or 3) is shown for one tick, and the next tick returns the
        // sprite to frame 0 (or 2) and ends the blink.
        if (blinkCount > 0) {
            // remaining stops the scan once every active blink is handled.
            int remaining = blinkCount;
            for (int i = 0; i < blinkSlots.length && remaining > 0; i++) {
                if (blinkSlots[i] != -1) {
                    Sprite ball = cells[blinkSlots[i]];
                    if (ball.frame != 1 && ball.frame != 3) {
                        ball.nextFrame();
                    } else {
                        blinkSlots[i] = -1;
                        ball.state ^= 8;
                        ball.frame--;
                        blinkCount--;
                    }
                    // A grid ball under the arrow forces the arrow to be drawn again over it.
                    if ((ball.state & 4) != 0 && overlapsAimBox(ball)) {
                        mergeDirty(ball.x, ball.y, (short) 14, (short) 14);
                        aimDirty |= 1;
                    }
                    if ((ball == shooter || ball == nextBall) && ball.overlaps(popEffect)) {
                        popEffect.markDirty(ball.x, ball.y, (short) 14, (short) 14);
                        popEffect.dirty |= 1;
                    }
                    // updateFrame is skipped for the next ball while it slides in, so its partial
                    // clipX/clipW survives. resume saves and restores the same clip
                    // around updateFrame for that reason.
                    if (ball != nextBall || nextBallSliding != 1) {
                        ball.updateFrame();
                    }
                    ball.dirty |= 1;
                    remaining--;
                }
            }
        }
        // Only queuedFalls + fallingCount sprites need work this tick: queued, falling, exploding,
        // creature and leaving sprites. The loop stops once that many were handled.
        short active = (short) (queuedFalls + fallingCount);
        int handled = 0;
        for (int i = 0; i < cells.length && handled < active; i++) {
            Sprite ball = cells[i];
            // A sprite that left the board last tick returns to the free pool.
            if (ball.state == 1) {
                ball.state = 2;
                fallingCount--;
                handled++;
            } else {
                // Counts down the delay. At zero the ball leaves its grid slot and starts falling
                // with counter -1.
                if ((ball.state & 0x40) != 0) {
                    if (--ball.counter != 0) {
                        handled++;
                        continue;
                    }
                    ball.state ^= 0x40;
                    ball.state |= 0x80;
                    ball.counter = -1;
                    cellOwner[ball.index] = -1;
                    queuedFalls--;
                    fallingCount++;
                }
                if ((ball.state & 0x80) != 0) {
                    markOverlaps(ball);
                    // Gravity: counter becomes 1, 3, 5 ..., so the drop per tick is 1, 3, 5 px and
                    // the total distance 1, 4, 9 px, the square of the tick count.
                    ball.counter += 2;
                    ball.move((short) 0, ball.counter);
                    ball.dirty = 2;
                    // Below the board bottom the ball leaves; while it crosses the bottom edge it
                    // is clipped to the board.
                    int bottom = boardY + boardImage.getHeight();
                    if (ball.y >= bottom) {
                        if ((ball.state & 8) != 0) {
                            releaseBlinkSlot((short) i);
                        }
                        // Leaving through the board bottom removes the ball from the
                        // blink-eligible set, so blinkableCount drops. A ball still blinking must
                        // first give back its blink slot.
                        blinkableCount--;
                        ball.state = 1;
                    } else {
                        if (ball.y + 14 > bottom) {
                            ball.clipH = (short) (bottom - ball.y);
                        }
                        ball.dirty |= 1;
                    }
                    handled++;
                } else if (ball.state == 32) {
                    if (ball.w != 35 && ball.h != 33) {
                        ball.w = 35;
                        ball.h = 33;
                        ball.prevX = ball.x;
                        ball.prevY = ball.y;
                    }
                    handled++;
                    ball.dirty = 1;
                    ball.frame++;
                    if (ball.frame >= 3) {
                        ball.state = 256;
                        short sx = 0;
                        short sy = 0;
                        if (ball.type != 0) {
                            sx = (short) (60 * ball.type % creatureSheet.getWidth());
                            sy = (short) (60 * ball.type / creatureSheet.getWidth() * 15);
                        }
                        ball.setImage(creatureSheet, sx, sy, (short) 15, (short) 15, (byte) 4);
                        // Moves back by the centring offset used for the explosion, so the 15-px
                        // creature sits where the 14-px ball was.
                        ball.move((short) 10, (short) 9);
                    } else {
                        markOverlaps(ball);
                        // Explosions near the top are clipped at the board top.
                        if (ball.y < boardY) {
                            ball.clipY = boardY;
                            ball.clipH = (short) (33 - (boardY - ball.y));
                        }
                        ball.dirty |= 2;
                    }
                } else if (ball.state == 512) {
                    if (ball.w != 15 && ball.h != 15) {
                        ball.w = 15;
                        ball.h = 15;
                        ball.resetClip();
                    }
                    markOverlaps(ball);
                    ball.counter += 2;
                    ball.dirty = 2;
                    if (ball.index < 0) {
                        ball.prevFrame();
                        // Horizontal speed is |counter| times the chosen direction's x-to-y ratio
                        // from the gradient tables.
                        ball.move((short) (-Math.abs(ball.counter) * gradientX[-ball.index] / gradientY[-ball.index]), ball.counter);
                    } else {
                        ball.nextFrame();
                        ball.move((short) (Math.abs(ball.counter) * gradientX[ball.index] / gradientY[ball.index]), ball.counter);
                    }
                    int bottom = boardY + boardImage.getHeight();
                    // The creature leaves through the bottom; at the sides and the top it is
                    // clipped to the board.
                    if (ball.y >= bottom) {
                        ball.state = 1;
                    } else {
                        if (ball.x < boardX) {
                            ball.clipX = boardX;
                            ball.clipW = (short) (15 - (boardX - ball.x));
                        } else if (ball.x + 15 > boardX + boardImage.getWidth()) {
                            ball.clipW = (short) (boardX + boardImage.getWidth() - ball.x);
                        }
                        if (ball.y < boardY) {
                            ball.clipY = boardY;
                            ball.clipH = (short) (15 - (boardY - ball.y));
                        } else if (ball.y + 15 > bottom) {
                            ball.clipH = (short) (bottom - ball.y);
                        }
                        ball.dirty |= 1;
                    }
                    handled++;
                } else if (ball.state == 256) {
                    ball.w = 35;
                    ball.h = 33;
                    ball.resetClip();
                    short oldX = ball.x;
                    short oldY = ball.y;
                    ball.x = ball.prevX;
                    ball.y = ball.prevY;
                    markOverlaps(ball);
                    ball.index = (short) (random.nextInt() % 5);
                    ball.counter = (short) -(Math.abs(random.nextInt()) % 5 * 2 + 1);
                    if (ball.index < 0) {
                        ball.prevFrame();
                        // The first hop step is applied at once from the spawn point.
                        ball.setPos((short) (oldX - -ball.counter * gradientX[-ball.index] / gradientY[-ball.index]), (short) (oldY + ball.counter));
                        if (ball.x < boardX) {
                            ball.clipX = boardX;
                            ball.clipW = (short) (15 - (boardX - ball.x));
                        } else {
                            ball.clipW = 15;
                        }
                    } else {
                        ball.nextFrame();
                        ball.setPos((short) (oldX + -ball.counter * gradientX[ball.index] / gradientY[ball.index]), (short) (oldY + ball.counter));
                        if (ball.x + 15 > boardX + boardImage.getWidth()) {
                            ball.clipW = (short) (boardX + boardImage.getWidth() - ball.x);
                        } else {
                            ball.clipW = 15;
                        }
                    }
                    if (ball.y < boardY) {
                        ball.clipY = boardY;
                        ball.clipH = (short) (15 - (boardY - ball.y));
                    } else {
                        ball.clipH = 15;
                    }
                    ball.dirty = 3;
                    ball.state = 512;
                    handled++;
                } else if (ball.state == 16) {
                    markOverlaps(ball);
                    short sx = 0;
                    short sy = 0;
                    if (ball.type != 0) {
                        sx = (short) (105 * ball.type % explosionSheet.getWidth());
                        sy = (short) (105 * ball.type / explosionSheet.getWidth() * 33);
                    }
                    ball.setImage(explosionSheet, sx, sy, (short) 35, (short) 33, (byte) 3);
                    ball.move((short) -10, (short) -9);
                    // Width and height stay at the ball size for this frame, so paint's erase uses
                    // 14 by 14; the exploding branch widens them next tick.
                    ball.w = 14;
                    ball.h = 14;
                    ball.dirty = 3;
                    ball.state = 32;
                    if (ball.y < boardY) {
                        ball.clipY = boardY;
                        ball.clipH = (short) (33 - (boardY - ball.y));
                    }
                    handled++;
                }
            }
        }
        // Steps the four-frame attach overlay and redraws the ball beneath it each tick.
        if (dropBallActive == 1) {
            Sprite ball = cells[dropBall.index];
            ball.updateFrame();
            ball.dirty |= 1;
            dropBall.frame++;
            if (overlapsAimBox(ball)) {
                mergeDirty(ball.x, ball.y, ball.w, ball.h);
                aimDirty |= 1;
            }
            if (dropBall.frame > 3) {
                dropBallActive = 0;
            }
        }
        // shotsBeforeDrop counts the shots left before the grid drops a row. With 2 shots left the
        // grid sways on every second tick, and with 1 left on every tick. Any other value means no
        // sway.
        switch (shotsBeforeDrop) {
            case 2:
                swayTicks--;
                if (swayTicks > 0) {
                    break;
                }
                swayTicks = 2;
                // falls through: sway the grid
            case 1:
                // Every grid ball moves 1 px in the sway direction.
                for (int i = 0; i < cellOwner.length; i++) {
                    if (cellOwner[i] != -1) {
                        Sprite ball = cells[cellOwner[i]];
                        ball.move((short) (-1 + 2 * swayDir), (short) 0);
                        ball.dirty = 3;
                        if (overlapsAimBox(ball)) {
                            mergeDirty(ball.x, ball.y, (short) 14, (short) 14);
                            aimDirty |= 1;
                        }
                    }
                }
                if (dropBallActive == 1) {
                    dropBall.move((short) (-1 + 2 * swayDir), (short) 0);
                    if (overlapsAimBox(dropBall)) {
                        mergeDirty(dropBall.x, dropBall.y, (short) 14, (short) 14);
                        aimDirty |= 1;
                    }
                }
                // swayOffset swings 0, 1, 0, -1, 0, 1 ... and each step moves every ball by one
                // pixel, so balls are never more than 1 px off their grid column. Collision tests
                // subtract swayOffset, and attachShooter and the row drop add or remove it.
                if (swayDir == 1) {
                    swayOffset++;
                    if (swayOffset >= 1) {
                        swayDir = 0;
                    }
                } else {
                    swayOffset--;
                    if (swayOffset <= -1) {
                        swayDir = 1;
                    }
                }
                break;
            default:
                break;
        }
        // Bonus stage: the mascot alternates frames 11 and 12, the guide walks between boardX + 90
        // and boardX + 140, and the texts run on frameCounter. The rest of tick is skipped.
        if (bonusStage == 1) {
            if (mascot.frame == 12) {
                mascot.frame = 11;
            } else {
                mascot.frame = 12;
            }
            mascot.updateFrame();
            mascot.dirty = 3;
            if (overlapsAimBox(mascot)) {
                mergeDirty(mascot.x, mascot.y, mascot.w, mascot.h);
                aimDirty |= 1;
            }
            if (nextBallSliding == 0 && nextBall.overlaps(mascot)) {
                nextBall.markDirty(mascot.x, mascot.y, mascot.w, mascot.h);
                nextBall.dirty |= 1;
            }
            if (overlapsAimBox(guideSprite)) {
                mergeDirty(guideSprite.x, guideSprite.y, (short) 36, (short) 32);
                aimDirty |= 1;
            }
            if (cursorSprite.overlaps(guideSprite)) {
                cursorSprite.markDirty(guideSprite.x, guideSprite.y, (short) 36, (short) 32);
                cursorSprite.dirty |= 1;
            }
            if (nextBall.overlaps(guideSprite)) {
                nextBall.markDirty(guideSprite.x, guideSprite.y, (short) 36, (short) 32);
                nextBall.dirty |= 1;
            }
            if (shooter.overlaps(guideSprite)) {
                shooter.markDirty(guideSprite.x, guideSprite.y, (short) 36, (short) 32);
                shooter.dirty |= 1;
            }
            // guideSprite.index 0 walks right 3 px per tick and 1 walks left; it turns at the two
            // limits.
            if (guideSprite.index == 0) {
                if (guideSprite.x >= boardX + 140) {
                    guideSprite.updateFrame();
                    guideSprite.frame = 6;
                    guideSprite.index = 1;
                } else {
                    guideSprite.move((short) 3, (short) 0);
                    if (guideSprite.frame == 4) {
                        guideSprite.frame = 5;
                    } else {
                        guideSprite.frame = 4;
                    }
                }
            } else if (guideSprite.x <= boardX + 90) {
                guideSprite.updateFrame();
                guideSprite.frame = 4;
                guideSprite.index = 0;
            } else {
                guideSprite.move((short) -3, (short) 0);
                if (guideSprite.frame == 6) {
                    guideSprite.frame = 7;
                } else {
                    guideSprite.frame = 6;
                }
            }
            guideSprite.dirty = 3;
            // The texts start only after every popped and falling ball is gone.
            if (fallingCount <= 0) {
                if (bonusAvailable == 1) {
                    // Phases: frame 0 shows the level line, 9 the bonus number, 18 counts the
                    // bonus into the score, and 27 erases both texts.
                    if (frameCounter == 0) {
                        levelTextDirty = 1;
                    } else if (frameCounter == 9) {
                        bonusTextDirty = 1;
                    } else if (frameCounter == 18) {
                        // Holds frameCounter at 18 (the decrement cancels the increment below)
                        // until bonusPoints reaches 0. 37400 pays 400 first, then 1000 per tick
                        // for 37 ticks.
                        if (bonusPoints > 0) {
                            int digits = 0;
                            for (int p = 1; bonusPoints / p != 0; p *= 10) {
                                digits++;
                            }
                            if (digits < 1) {
                                digits = 1;
                            }
                            // The bonus number is centred in the 112-px grid, 82 px below the
                            // board top. Slabs under it must be drawn again after the text is
                            // erased.
                            short textX = (short) (gridLeft + (112 - digits * 6) / 2);
                            short textY = (short) (boardY + 57 + 13 + 12);
                            short textW = (short) (digits * 6);
                            for (int i = 0; i < wallSlabs.length && wallSlabs[i].state != 2; i++) {
                                if (wallSlabs[i].y + wallSlabs[i].h >= textY && wallSlabs[i].y < textY + 12
                                        && wallSlabs[i].x + wallSlabs[i].w >= textX && wallSlabs[i].x < textX + textW) {
                                    wallSlabs[i].markDirty(textX, textY, textW, (short) 12);
                                    wallSlabs[i].dirty |= 1;
                                }
                            }
                            // move the bonus into the score a thousand at a time
                            if (bonusPoints % 1000 != 0) {
                                score += bonusPoints % 1000;
                                bonusPoints -= bonusPoints % 1000;
                            } else {
                                bonusPoints -= 1000;
                                score += 1000;
                            }
                            scoreDirty = 3;
                            bonusTextDirty = 3;
                            frameCounter--;
                        }
                        // Fire is accepted from here on, also while the count runs.
                        frozen = 0;
                    } else if (frameCounter == 27) {
                        levelTextDirty = 2;
                        bonusTextDirty = 2;
                        int digits = 0;
                        for (int p = 1; bonusLevels / p != 0; p *= 10) {
                            digits++;
                        }
                        if (digits < 1) {
                            digits = 1;
                        }
                        // Level line: an 18-px label, a 6-px space and the digits, centred in 94
                        // px.
                        short textX = (short) (gridLeft + (94 - (digits + 1) * 6) / 2);
                        short textY = (short) (boardY + 57);
                        short textW = (short) (18 + (digits + 1) * 6);
                        for (int i = 0; i < wallSlabs.length && wallSlabs[i].state != 2; i++) {
                            if (wallSlabs[i].y + wallSlabs[i].h >= textY && wallSlabs[i].y < textY + 37
                                    && wallSlabs[i].x + wallSlabs[i].w >= textX && wallSlabs[i].x < textX + textW) {
                                wallSlabs[i].markDirty(textX, textY, textW, (short) 37);
                                wallSlabs[i].dirty |= 1;
                            }
                        }
                    }
                    // After frame 27 the counter stops at 28 and the texts stay erased.
                    if (frameCounter <= 27) {
                        frameCounter++;
                        return;
                    }
                } else {
                    // Without a bonus, the 13-px message blinks: it is shown on frames 0, 10, 20
                    // and 30 and erased on 7, 17, 27 and 37. After that the counter stops at 38.
                    if (frameCounter % 10 == 0) {
                        messageDirty = 1;
                    } else if ((frameCounter + 3) % 10 == 0) {
                        short textX = (short) (gridLeft + 49);
                        short textY = (short) (boardY + 57);
                        for (int i = 0; i < wallSlabs.length && wallSlabs[i].state != 2; i++) {
                            if (wallSlabs[i].y + wallSlabs[i].h >= textY && wallSlabs[i].y < textY + 13
                                    && wallSlabs[i].x + wallSlabs[i].w >= textX && wallSlabs[i].x < textX + 13) {
                                wallSlabs[i].markDirty(textX, textY, (short) 13, (short) 13);
                                wallSlabs[i].dirty |= 1;
                            }
                        }
                        messageDirty = 2;
                    }
                    if (frameCounter <= 37) {
                        frameCounter++;
                    }
                }
            }
            return;
        }
        // lower the whole grid by one row
        if (rowDropPending == 1 && queuedFalls == 0) {
            // Last slot of row rowCount - 1: rowCount 11 with rowParity 1 gives 88 - 5 - 1 = 82.
            short lastSlot;
            if (rowParity == 1) {
                lastSlot = (short) (8 * rowCount - rowCount / 2 - 1);
            } else {
                lastSlot = (short) (7 * rowCount + rowCount / 2 - 1);
            }
            for (int i = 0; i <= lastSlot; i++) {
                if (cellOwner[i] != -1) {
                    // Each ball drops 12 px and loses its sway offset.
                    cells[cellOwner[i]].move((short) -swayOffset, (short) 12);
                    cells[cellOwner[i]].dirty = 3;
                }
            }
            // In mode 1 no balls are added. A wall slab pushes the grid down: gridTop grows by 12
            // and rowCount shrinks by one. wallSlabs[0] is always the lowest slab. The slab it
            // covered before is copied into the first free entry at its old position, and that
            // entry uses the second 12-px strip of the wall image.
            if (mode == 1) {
                if (wallSlabs[0].state == 4) {
                    for (int i = 0; i < wallSlabs.length; i++) {
                        if (wallSlabs[i].state == 2) {
                            wallSlabs[i].state = 4;
                            wallSlabs[i].setPos(wallSlabs[0].x, wallSlabs[0].y);
                            wallSlabs[i].dirty = 1;
                            break;
                        }
                    }
                } else {
                    wallSlabs[0].state = 4;
                }
                // The lowest slab fills the row freed at the top of the grid.
                wallSlabs[0].setPos(gridLeft, (short) (gridTop - 2));
                wallSlabs[0].dirty = 1;
                gridTop += 12;
                rowCount--;
            } else {
                // Mode 0: existing balls move shift slots on, making room for a new top row of 7
                // balls (rowParity 1) or 8 (rowParity 0). Copying from the end means no slot is
                // overwritten before it is copied.
                byte colors = 0;
                short shift = (short) (8 - rowParity);
                ballsOnBoard += shift;
                for (int i = lastSlot; i >= 0; i--) {
                    cellOwner[i + shift] = cellOwner[i];
                    if (cellOwner[i] != -1) {
                        colors |= 1 << cells[cellOwner[i]].type;
                    }
                }
                // Flipping rowParity makes the new row 0 narrow after a wide one and wide after a
                // narrow one, so the rows keep alternating.
                rowParity ^= 1;
                for (int i = 0; i < shift; i++) {
                    int free;
                    // First free pool sprite.
                    for (free = 0; free < cells.length && cells[free].state != 2; free++) {}
                    Sprite ball = cells[free];
                    cellOwner[i] = (short) free;
                    ball.state = 4;
                    ball.type = (byte) (Math.abs(random.nextInt()) % 8);
                    colors |= 1 << ball.type;
                    short sx = 0;
                    short sy = 0;
                    if (ball.type != 0) {
                        sx = (short) (56 * ball.type % ballSheet.getWidth());
                        sy = (short) (56 * ball.type / ballSheet.getWidth() * 14);
                    }
                    ball.setImage(ballSheet, sx, sy, (short) 14, (short) 14, (byte) 4);
                    // A narrow new row (rowParity now 0) starts 7 px right of gridLeft.
                    ball.setPos((short) (gridLeft + (rowParity ^ 1) * 7 + i * 14), (short) (gridTop - 2));
                    ball.dirty = 1;
                }
                // The new balls are blink-eligible (state 4), so blinkableCount grows with them.
                // Every existing ball moved one row down, so lowestRow follows.
                blinkableCount += shift;
                lowestRow++;
                // Colours are counted over the whole board, new row included.
                colorCount = 0;
                for (int i = 0; i < 8; i++) {
                    if ((colors & 1 << i) != 0) {
                        colorCount++;
                    }
                }
            }
            if (dropBallActive == 1) {
                dropBall.move((short) -swayOffset, (short) 12);
            }
            swayOffset = 0;
            rowDropPending = 0;
            // Overflow after the drop ends the game: the shooter, the next ball and both
            // characters switch to their game-over frames.
            if (lowestRow >= rowCount) {
                lostGame = 1;
                shooter.frame += 2;
                shooter.state |= 0x1000;
                shooter.updateFrame();
                shooter.dirty = 1;
                if (popEffect.overlaps(shooter)) {
                    popEffect.markDirty(shooter.x, shooter.y, (short) 14, (short) 14);
                    popEffect.dirty |= 1;
                }
                nextBall.frame += 2;
                nextBall.state |= 0x1000;
                if (nextBallSliding == 0) {
                    nextBall.updateFrame();
                }
                nextBall.dirty |= 1;
                mascot.frame = 5;
                mascot.updateFrame();
                mascot.dirty = 3;
                guideSprite.frame = 8;
                guideSprite.updateFrame();
                guideSprite.prevX = guideSprite.x;
                guideSprite.prevY = guideSprite.y;
                guideSprite.dirty = 3;
                if (cursorSprite.overlaps(guideSprite)) {
                    cursorSprite.markDirty(guideSprite.x, guideSprite.y, (short) 36, (short) 32);
                    cursorSprite.dirty |= 1;
                }
                sound.play(gameOverMusicId, 0);
                return;
            }
            // New countdown from the current colour count.
            shotsBeforeDrop = (short) (colorCount + 4);
            swayTicks = 1;
        }
        // Moves the shot for one tick. It marks sprites under the shot's old box, then steps it
        // along the aim line, bouncing at the walls, until it touches a ball or passes the
        // ceiling.
        if (shooterFlying == 1) {
            if (overlapsAimBox(shooter)) {
                mergeDirty(shooter.x, shooter.y, (short) 14, (short) 14);
                aimDirty |= 1;
            }
            int last = collectCells(shooter);
            for (int i = 0; i <= last; i++) {
                if (cellOwner[neighbors[i]] != -1) {
                    cells[cellOwner[neighbors[i]]].markDirty(shooter.x, shooter.y, (short) 14, (short) 14);
                    cells[cellOwner[neighbors[i]]].dirty |= 1;
                }
            }
            if (mascot.overlaps(shooter)) {
                mascot.markDirty(shooter.x, shooter.y, (short) 14, (short) 14);
                mascot.dirty |= 1;
            }
            if (popEffect.overlaps(shooter)) {
                popEffect.markDirty(shooter.x, shooter.y, (short) 14, (short) 14);
                popEffect.dirty |= 1;
            }
            if (nextBall.overlaps(shooter)) {
                nextBall.markDirty(shooter.x, shooter.y, (short) 14, (short) 14);
                nextBall.dirty |= 1;
            }
            if (guideSprite.overlaps(shooter)) {
                guideSprite.markDirty(shooter.x, shooter.y, (short) 14, (short) 14);
                guideSprite.dirty |= 1;
            }
            if (cursorSprite.overlaps(shooter)) {
                cursorSprite.markDirty(shooter.x, shooter.y, (short) 14, (short) 14);
                cursorSprite.dirty |= 1;
            }
            shooter.prevX = shooter.x;
            shooter.prevY = shooter.y;
            shooter.dirty = 3;
            // Pixels per tick along the major axis: 14/32 of the larger component. A direction of
            // (16, 32) gives 14 steps, each moving 1 px up and half a pixel across on average.
            short steps;
            if (gradientY[shotAimIndex] >= gradientX[shotAimIndex]) {
                steps = (short) (gradientY[shotAimIndex] * 14 / 32);
            } else {
                steps = (short) (gradientX[shotAimIndex] * 14 / 32);
            }
            // Positions are computed from prevX/prevY at each step, so rounding does not
            // accumulate.
            int bounced = 0;
            int step = 1;
            // advance the shot one pixel at a time and stop at the first ball or the ceiling
            stepLoop:
            while (step <= steps) {
                // After a bounce, the straight-line x from prevX runs past the wall again.
                // Flipping bounceDir back lets the wall test reflect it the same way on every
                // later step, and the flip made on the last step carries into the next tick.
                if (bounced == 1) {
                    bounceDir ^= 1;
                    bounced = 0;
                }
                if (gradientY[shotAimIndex] >= gradientX[shotAimIndex]) {
                    shooter.x = (short) (shooter.prevX + (2 * bounceDir - 1) * (step * gradientX[shotAimIndex] * 14 / 32) / steps);
                    shooter.y = (short) (shooter.prevY - step);
                } else {
                    shooter.x = (short) (shooter.prevX + (2 * bounceDir - 1) * step);
                    shooter.y = (short) (shooter.prevY - step * gradientY[shotAimIndex] * 14 / 32 / steps);
                }
                if (bounceDir == 1) {
                    // Reflection at the right wall: with wallRight 143, x 131 puts the right edge
                    // at 145, 2 px past, so x becomes 286 - 131 - 28 = 127 and the right edge 141.
                    if (shooter.x + 14 > wallRight) {
                        bounceDir = 0;
                        shooter.x = (short) (2 * wallRight - shooter.x - 28);
                        shooter.clipX = shooter.x;
                        bounced = 1;
                    }
                } else if (shooter.x < wallLeft) {
                    bounceDir = 1;
                    shooter.x = (short) (2 * wallLeft - shooter.x);
                    shooter.clipX = shooter.x;
                    bounced = 1;
                }
                // Checks the covered slots from the last one back.
                int cell = collectCells(shooter);
                while (true) {
                    attached: {
                        if (cell >= 0) {
                            skip: {
                                if (cellOwner[neighbors[cell]] != -1) {
                                    Sprite ball = cells[cellOwner[neighbors[cell]]];
                                    // A vertical shot takes the slot below-right of the ball if it
                                    // is right of it, below-left if left, and tries both when
                                    // exactly aligned. Every x comparison subtracts the sway.
                                    if (shotAimIndex == 0) {
                                        if (shooter.x == ball.x - swayOffset
                                                ? tryAttach(neighbors[cell], (byte) 3) == 1 || tryAttach(neighbors[cell], (byte) 2) == 1
                                                : shooter.x > ball.x - swayOffset ? tryAttach(neighbors[cell], (byte) 3) == 1
                                                : tryAttach(neighbors[cell], (byte) 2) == 1) {
                                            break attached;
                                        }
                                    } else if (shooter.y + 14 > ball.y + 3) {
                                        // -1 as third means no third choice; tryAttach returns 0
                                        // for it.
                                        int third = -1;
                                        int first;
                                        int second;
                                        if (bounceDir == 1) {
                                            if (shooter.x < ball.x - swayOffset) {
                                                if (shooter.y < ball.y) {
                                                    if (shooter.x + (shooter.y - (ball.y - 14)) * gradientX[shotAimIndex] / gradientY[shotAimIndex]
                                                            <= ball.x - swayOffset - 7) {
                                                        break skip;
                                                    }
                                                    first = 1;
                                                    second = 2;
                                                } else if (shooter.y < ball.y + 7) {
                                                    if (shooter.y - (ball.x - swayOffset - shooter.x) * gradientY[shotAimIndex] / gradientX[shotAimIndex] >= ball.y) {
                                                        first = 2;
                                                        second = 1;
                                                    } else {
                                                        first = 1;
                                                        second = 2;
                                                    }
                                                } else {
                                                    if (shooter.y - (ball.x - swayOffset + 14 - shooter.x) * gradientY[shotAimIndex] / gradientX[shotAimIndex]
                                                            >= ball.y + 14 - 3) {
                                                        break skip;
                                                    }
                                                    if (shooter.x < ball.x - swayOffset + 7 + 2) {
                                                        if (shooter.x + 14 <= ball.x + 3 && shooter.x
                                                                + (shooter.y - ball.y) * gradientX[shotAimIndex] / gradientY[shotAimIndex] <= ball.x - swayOffset - 7) {
                                                            first = 1;
                                                            second = 2;
                                                            third = 3;
                                                        } else {
                                                            first = 2;
                                                            if (shooter.x + (shooter.y - ball.y) * gradientX[shotAimIndex] / gradientY[shotAimIndex]
                                                                    <= ball.x - swayOffset) {
                                                                second = 1;
                                                                third = 3;
                                                            } else {
                                                                second = 3;
                                                                third = 1;
                                                            }
                                                        }
                                                    } else if (shooter.x + (shooter.y - ball.y) * gradientX[shotAimIndex] / gradientY[shotAimIndex]
                                                            <= ball.x - swayOffset + 7) {
                                                        first = 2;
                                                        second = 3;
                                                    } else {
                                                        first = 3;
                                                        second = 2;
                                                    }
                                                }
                                            } else if (shooter.x < ball.x - swayOffset + 7) {
                                                if (shooter.y - (ball.x - swayOffset + 14 - shooter.x) * gradientY[shotAimIndex] / gradientX[shotAimIndex] >= ball.y) {
                                                    break skip;
                                                }
                                                first = 3;
                                                second = 2;
                                            } else {
                                                if (shooter.x + (shooter.y - ball.y) * gradientX[shotAimIndex] / gradientY[shotAimIndex] > ball.x - swayOffset + 7 + 3) {
                                                    break skip;
                                                }
                                                first = 4;
                                                second = 3;
                                                third = 2;
                                            }
                                        } else if (shooter.x > ball.x - swayOffset) {
                                            if (shooter.y < ball.y) {
                                                if (shooter.x - (shooter.y - (ball.y - 14)) * gradientX[shotAimIndex] / gradientY[shotAimIndex]
                                                        >= ball.x - swayOffset + 7) {
                                                    break skip;
                                                }
                                                first = 4;
                                                second = 3;
                                            } else if (shooter.y < ball.y + 7) {
                                                if (shooter.y - (shooter.x - (ball.x - swayOffset)) * gradientY[shotAimIndex] / gradientX[shotAimIndex] >= ball.y) {
                                                    first = 3;
                                                    second = 4;
                                                } else {
                                                    first = 4;
                                                    second = 3;
                                                }
                                            } else {
                                                if (shooter.y - (shooter.x - (ball.x - swayOffset - 14)) * gradientY[shotAimIndex] / gradientX[shotAimIndex]
                                                        >= ball.y + 14 - 3) {
                                                    break skip;
                                                }
                                                if (shooter.x >= ball.x - swayOffset + 7 - 2) {
                                                    if (shooter.x >= ball.x + 14 - 3 && shooter.x
                                                            - (shooter.y - ball.y) * gradientX[shotAimIndex] / gradientY[shotAimIndex] >= ball.x - swayOffset + 7) {
                                                        first = 4;
                                                        second = 3;
                                                        third = 2;
                                                    } else {
                                                        first = 3;
                                                        if (shooter.x - (shooter.y - ball.y) * gradientX[shotAimIndex] / gradientY[shotAimIndex] >= ball.x - swayOffset) {
                                                            second = 4;
                                                            third = 2;
                                                        } else {
                                                            second = 2;
                                                            third = 4;
                                                        }
                                                    }
                                                } else if (shooter.x - (shooter.y - ball.y) * gradientX[shotAimIndex] / gradientY[shotAimIndex]
                                                        >= ball.x - swayOffset - 7) {
                                                    first = 3;
                                                    second = 2;
                                                } else {
                                                    first = 2;
                                                    second = 3;
                                                }
                                            }
                                        } else if (shooter.x > ball.x - swayOffset - 7) {
                                            if (shooter.y - (shooter.x - (ball.x - swayOffset - 14)) * gradientY[shotAimIndex] / gradientX[shotAimIndex] >= ball.y) {
                                                break skip;
                                            }
                                            first = 2;
                                            second = 3;
                                        } else {
                                            if (shooter.x - (shooter.y - ball.y) * gradientX[shotAimIndex] / gradientY[shotAimIndex] < ball.x - swayOffset - 7 - 3) {
                                                break skip;
                                            }
                                            first = 1;
                                            second = 2;
                                            third = 3;
                                        }
                                        // Success leaves the ball attached and ends both the slot
                                        // scan and the step loop.
                                        if (tryAttach(neighbors[cell], (byte) first) == 1 || tryAttach(neighbors[cell], (byte) second) == 1
                                                || tryAttach(neighbors[cell], (byte) third) == 1) {
                                            break attached;
                                        }
                                    }
                                }
                            }
                            cell--;
                            continue;
                        }
                    }
                    // Attached, so the scan stops here.
                    if (cell >= 0) {
                        break;
                    }
                    // No ball was touched. Past the ceiling, the shot snaps into row 0.
                    if (shooter.y < gridTop - 2) {
                        short col;
                        if (rowParity == 1) {
                            col = (short) ((shooter.x - gridLeft) / 14);
                            // Column from the shot's x, rounded up when it is more than 7 px into
                            // a column during the first steps of the tick. With rowParity 1 and
                            // gridLeft 32, x 53 gives column 1 and x 54 gives column 2 (when the
                            // step is below 7).
                            if ((shooter.x - gridLeft) % 14 > 7 && step < 7) {
                                col++;
                            }
                        } else {
                            col = (short) ((shooter.x - gridLeft - 7) / 14);
                            if ((shooter.x - gridLeft - 7) % 14 > 7 && step < 6) {
                                col++;
                            }
                        }
                        // If that top slot is taken, the shot goes beside or below it, trying the
                        // sides nearer to the shot first.
                        if (cellOwner[col] != -1) {
                            int dir1;
                            int dir2;
                            int dir3;
                            int dir4;
                            if (shooter.x < cells[cellOwner[col]].x - swayOffset) {
                                dir1 = 1;
                                dir2 = 2;
                                dir3 = 3;
                                dir4 = 4;
                            } else {
                                dir1 = 4;
                                dir2 = 3;
                                dir3 = 2;
                                dir4 = 1;
                            }
                            // try each side in turn until one of them takes the ball
                            if (tryAttach(col, (byte) dir1) == 1 || tryAttach(col, (byte) dir2) == 1 || tryAttach(col, (byte) dir3) == 1
                                    || tryAttach(col, (byte) dir4) != 1) {}
                            break;
                        }
                        // Otherwise the shot takes the top slot itself.
                        tryAttach(col, (byte) 5);
                        break;
                    }
                    step++;
                    continue stepLoop;
                }
                break;
            }
            // A shot that flew the whole tick without contact has its frame refreshed.
            if (step > steps) {
                shooter.updateFrame();
            }
        }
        // Aiming, which is disabled during a loss and during the bonus stage.
        if (lostGame != 1 && bonusStage != 1) {
            int moved = 0;
            // Key bit 1 resets the aim to straight up. Bits 0x10 and 8 turn the aim to the right
            // and to the left. Releasing all keys resets the acceleration.
            if ((KeyMap.keyState & 1) != 0) {
                if (aimIndex != 0) {
                    aimIndex = 0;
                    moved = 1;
                    aimRepeat = 0;
                    aimTurn = 0;
                }
            } else if ((KeyMap.keyState & 0x10) != 0) {
                // From straight up, the key pressed chooses the side the aim turns to.
                if (aimIndex == 0) {
                    aimRight = 1;
                }
                if (aimRight == 1) {
                    // Right turns stop at gradientX.length - 7. A held key moves 1 on its first
                    // tick, 4 on the second and 9 per tick after that, so from 0 the index goes 1,
                    // 5, 14, 23 ...
                    if (aimIndex < gradientX.length - 7) {
                        if (aimTurn == 1) {
                            if (aimRepeat >= 2) {
                                aimIndex += 9;
                            } else {
                                aimIndex += 4;
                                aimRepeat++;
                            }
                            if (aimIndex > gradientX.length - 7) {
                                aimIndex = (short) (gradientX.length - 7);
                            }
                        } else {
                            aimIndex++;
                            aimTurn = 1;
                            aimRepeat = 1;
                        }
                        moved = 1;
                    }
                } else {
                    // The right key while aiming left turns back toward vertical with the same
                    // acceleration.
                    if (aimTurn == 1) {
                        if (aimRepeat >= 2) {
                            aimIndex -= 9;
                        } else {
                            aimIndex -= 4;
                            aimRepeat++;
                        }
                        // Turning past straight up mirrors the index to the other side. For
                        // example, from index 3 a step of -9 gives -6, which becomes 6 with
                        // aimRight 1.
                        if (aimIndex < 0) {
                            aimRight = 1;
                            aimIndex = (short) -aimIndex;
                        }
                    } else {
                        aimIndex--;
                        aimTurn = 1;
                        aimRepeat = 1;
                    }
                    moved = 1;
                }
            } else if ((KeyMap.keyState & 8) != 0) {
                if (aimIndex == 0) {
                    aimRight = 0;
                }
                if (aimRight == 1) {
                    if (aimTurn == 2) {
                        if (aimRepeat >= 2) {
                            aimIndex -= 9;
                        } else {
                            aimIndex -= 4;
                            aimRepeat++;
                        }
                        if (aimIndex < 0) {
                            aimRight = 0;
                            aimIndex = (short) -aimIndex;
                        }
                    } else {
                        aimIndex--;
                        aimTurn = 2;
                        aimRepeat = 1;
                    }
                    moved = 1;
                } else if (aimIndex < gradientX.length - 7) {
                    if (aimTurn == 2) {
                        if (aimRepeat >= 2) {
                            aimIndex += 9;
                        } else {
                            aimIndex += 4;
                            aimRepeat++;
                        }
                        if (aimIndex > gradientX.length - 7) {
                            aimIndex = (short) (gradientX.length - 7);
                        }
                    } else {
                        aimIndex++;
                        aimTurn = 2;
                        aimRepeat = 1;
                    }
                    moved = 1;
                }
            } else {
                aimRepeat = 0;
                aimTurn = 0;
            }
            // Before computeAim replaces the box, everything under the old arrow is marked for
            // redraw.
            if (moved == 1) {
                aimDirty = 3;
                popEffect.markDirty(aimBoxX, aimBoxY, aimBoxW, aimBoxH);
                popEffect.dirty |= 1;
                if (shooterFlying == 0) {
                    shooter.markDirty(aimBoxX, aimBoxY, aimBoxW, aimBoxH);
                    shooter.dirty |= 1;
                } else if (overlapsAimBox(nextBall)) {
                    nextBall.markDirty(aimBoxX, aimBoxY, aimBoxW, aimBoxH);
                    nextBall.dirty |= 1;
                }
                // First slot of row rowCount - 2. With endSlot, the scan covers the two lowest
                // play rows; rowCount 11 with rowParity 1 gives slots 68 to 82.
                int firstSlot = (short) ((8 - (rowParity ^ 1)) * (rowCount - 2) + (-2 * rowParity + 1) * ((rowCount - 2) / 2));
                if (firstSlot < 0) {
                    // With fewer than two play rows (mode 1 after many slabs) the start is
                    // negative, and wall slabs may lie under the arrow.
                    if (mode == 1 && aimBoxY < gridTop - 2) {
                        for (int i = 0; i < wallSlabs.length && wallSlabs[i].state != 2; i++) {
                            if (overlapsAimBox(wallSlabs[i])) {
                                wallSlabs[i].markDirty(aimBoxX, aimBoxY, aimBoxW, aimBoxH);
                                wallSlabs[i].dirty |= 1;
                            }
                        }
                    }
                    firstSlot = 0;
                }
                short endSlot = (short) ((8 - (rowParity ^ 1)) * rowCount + (-2 * rowParity + 1) * (rowCount / 2));
                for (; firstSlot < endSlot; firstSlot++) {
                    Sprite ball;
                    if (cellOwner[firstSlot] != -1 && overlapsAimBox(ball = cells[cellOwner[firstSlot]])) {
                        ball.markDirty(aimBoxX, aimBoxY, aimBoxW, aimBoxH);
                        ball.dirty |= 1;
                    }
                }
                if (overlapsAimBox(mascot)) {
                    mascot.markDirty(aimBoxX, aimBoxY, aimBoxW, aimBoxH);
                    mascot.dirty |= 1;
                }
                computeAim();
                // The marker steps forward while turning right and back while turning left,
                // wrapping within 0 to 5; it returns to offset 0 after a reset.
                if (aimTurn == 1) {
                    cursorSprite.index++;
                } else if (aimTurn == 2) {
                    cursorSprite.index--;
                } else {
                    cursorSprite.index = 0;
                }
                if (cursorSprite.index >= 6) {
                    cursorSprite.index = 0;
                } else if (cursorSprite.index < 0) {
                    cursorSprite.index = 5;
                }
                cursorSprite.prevX = cursorSprite.x;
                cursorSprite.prevY = cursorSprite.y;
                cursorSprite.setPos((short) (boardX + cursorOffsetX[cursorSprite.index]), (short) (boardY + cursorOffsetY[cursorSprite.index]));
                cursorSprite.dirty = 3;
                guideSprite.prevX = guideSprite.x;
                guideSprite.prevY = guideSprite.y;
                // The first turning tick puts the guide into its aiming pose (state 4) at boardX +
                // 110. Each pose frame is 10 plus the marker index.
                if (guideSprite.state != 4) {
                    guideSprite.state = 4;
                    guideSprite.setPos((short) (boardX + 110), (short) (boardY + 164));
                } else {
                    guideSprite.updateFrame();
                }
                guideSprite.frame = (short) (10 + cursorSprite.index);
                guideSprite.dirty = 3;
            } else if (guideSprite.state == 4) {
                guideSprite.state = 1;
                guideSprite.frame = 0;
                guideSprite.prevX = guideSprite.x;
                guideSprite.prevY = guideSprite.y;
                guideSprite.setPos((short) (boardX + 114), (short) (boardY + 164));
                guideSprite.dirty = 3;
            } else if (guideSprite.state == 1) {
                if (random.nextInt() % 17 == 0) {
                    if (random.nextInt() % 3 == 0) {
                        guideSprite.frame = (short) (2 + Math.abs(random.nextInt() % 2));
                        guideSprite.state = 3;
                    } else {
                        guideSprite.frame = 1;
                        guideSprite.state = 2;
                    }
                    guideSprite.prevX = guideSprite.x;
                    guideSprite.prevY = guideSprite.y;
                    guideSprite.updateFrame();
                    guideSprite.dirty = 3;
                }
            } else if (guideSprite.state == 3) {
                if (random.nextInt() % 18 == 0) {
                    guideSprite.frame = 0;
                    guideSprite.state = 1;
                    guideSprite.updateFrame();
                    guideSprite.dirty = 3;
                } else if (random.nextInt() % 5 == 0) {
                    guideSprite.frame++;
                    if (guideSprite.frame > 3) {
                        guideSprite.frame = 2;
                    }
                    guideSprite.updateFrame();
                    guideSprite.dirty = 3;
                }
            } else if (guideSprite.state == 2 && random.nextInt() % 4 == 0) {
                guideSprite.frame = 0;
                guideSprite.state = 1;
                guideSprite.updateFrame();
                guideSprite.dirty = 3;
            }
            // When the guide's old box is erased, the arrow and the marker it covered are drawn
            // again.
            if ((guideSprite.dirty & 2) != 0) {
                if (prevOverlapsAimBox(guideSprite)) {
                    mergeDirty(guideSprite.prevX, guideSprite.prevY, (short) 36, (short) 32);
                    aimDirty |= 1;
                }
                if (guideSprite.prevY + 32 >= cursorSprite.y && guideSprite.prevY < cursorSprite.y + 5
                        && guideSprite.prevX + 36 >= cursorSprite.x && guideSprite.prevX < cursorSprite.x + 5) {
                    cursorSprite.markDirty(guideSprite.prevX, guideSprite.prevY, (short) 36, (short) 32);
                    cursorSprite.dirty |= 1;
                }
            }
        }
    }

    // Places the shot ball in a grid slot, clears matches and loads the next ball.
    private static void attachShooter(byte wideRow, short row, short col, short slot) {
        // Grid x positions include swayOffset so the new ball lines up with its swaying
        // neighbours.
        shooterFlying = 0;
        // wideRow 1 is a wide row with column 0 at gridLeft; 0 is a narrow row starting 7 px to
        // the right.
        if (wideRow == 1) {
            shooter.setPos((short) (swayOffset + gridLeft + col * 14), (short) (gridTop + row * 12 - 2));
        } else {
            shooter.setPos((short) (swayOffset + gridLeft + 7 + col * 14), (short) (gridTop + row * 12 - 2));
        }
        if (overlapsAimBox(shooter)) {
            mergeDirty(shooter.x, shooter.y, shooter.w, shooter.h);
            aimDirty |= 1;
        }
        if (mascot.overlaps(shooter)) {
            mascot.markDirty(shooter.x, shooter.y, shooter.w, shooter.h);
            mascot.dirty |= 1;
        }
        if (guideSprite.overlaps(shooter)) {
            guideSprite.markDirty(shooter.x, shooter.y, shooter.w, shooter.h);
            guideSprite.dirty |= 1;
        }
        // A ball placed in row rowCount makes lowestRow reach rowCount, which ends the game
        // further down.
        if (row > lowestRow) {
            lowestRow = row;
        }
        // shooter.index is its pool index, set when it became the next ball.
        cellOwner[slot] = shooter.index;
        ballsOnBoard++;
        // Flags are cleared for rowCount + 1 rows, the extra row included.
        short slotCount;
        if (rowParity == 1) {
            slotCount = (short) (8 * (rowCount + 1) - (rowCount + 1) / 2);
        } else {
            slotCount = (short) (7 * (rowCount + 1) + (rowCount + 1) / 2);
        }
        for (short i = 0; i < slotCount; i++) {
            cellFlags[i] = 0;
        }
        matchCount = 0;
        markSameColor(slot, shooter.type, wideRow, row, col);
        // Groups of three or more pop, each ball scoring 20; 4 balls give 80.
        if (matchCount >= 3) {
            score += 20 * matchCount;
            ballsOnBoard -= matchCount;
            // Popped balls become state 16, which the tick loop turns into explosions;
            // fallingCount tracks them until they leave.
            for (short i = (short) (slotCount - 1); i >= 0; i--) {
                if ((cellFlags[i] & 2) != 0) {
                    // A matched ball that is still blinking gives back its blink slot. State 16
                    // carries none of the blink-eligible bits, so blinkableCount drops by one for
                    // each matched ball.
                    if ((cells[cellOwner[i]].state & 8) != 0) {
                        releaseBlinkSlot(cellOwner[i]);
                    }
                    blinkableCount--;
                    cells[cellOwner[i]].state = 16;
                    fallingCount++;
                    cellOwner[i] = -1;
                }
                cellFlags[i] = 0;
            }
            // Number of slots in the rowCount play rows.
            short filled;
            if (rowParity == 1) {
                filled = (short) (8 * rowCount - rowCount / 2);
            } else {
                filled = (short) (7 * rowCount + rowCount / 2);
            }
            // balls no longer connected to the top row are marked to drop
            int dropped = 0;
            // Each ball below row 0 that has not been reached yet is flood-filled through its
            // neighbours; the balls of row 0 are the anchors. 8 - (rowParity ^ 1) is the slot
            // count of row 0.
            for (short i = (short) (filled - 1); i >= 8 - (rowParity ^ 1); i--) {
                if (cellFlags[i] == 0 && cellOwner[i] != -1) {
                    short cellRow = (short) (i / 15 * 2);
                    short cellCol = (short) (i % 15);
                    int cellWide = 1;
                    if (rowParity == 1) {
                        if (cellCol >= 8) {
                            cellRow++;
                            cellCol -= 8;
                            cellWide = 0;
                        }
                    } else if (cellCol >= 7) {
                        cellRow++;
                        cellCol -= 7;
                    } else {
                        cellWide = 0;
                    }
                    floodReached = 0;
                    markConnected(i, (byte) cellWide, cellRow, cellCol);
                    int mark;
                    // A group reaching row 0 is marked 4 and stays; otherwise it is marked 8 and
                    // falls. Either mark is nonzero, so no ball is filled twice.
                    if (floodReached == 1) {
                        mark = 4;
                    } else {
                        mark = 8;
                        dropped = 1;
                    }
                    for (short j = (short) (8 - (rowParity ^ 1)); j < filled; j++) {
                        if (cellFlags[j] == 1) {
                            cellFlags[j] = (byte) mark;
                        }
                    }
                }
            }
            if (dropped == 1) {
                short order = 1;
                // Falling balls are queued from the bottom up with delays 1, 2, 3 ..., so the
                // lowest ball leaves first.
                for (short i = (short) (filled - 1); i >= 8 - (rowParity ^ 1); i--) {
                    if (cellFlags[i] == 8) {
                        cells[cellOwner[i]].state |= 0x40;
                        cells[cellOwner[i]].counter = order;
                        order++;
                        queuedFalls++;
                        cells[cellOwner[i]].index = i;
                        ballsOnBoard--;
                    }
                }
                short bonusShift;
                // Dropped balls score 10 times 2 to the power of their count, with the exponent
                // capped at 17: 3 balls give 80, and 17 or more give 1310720.
                if ((bonusShift = (short) (order - 1)) > 17) {
                    bonusShift = 17;
                }
                score += 10 * (1 << bonusShift);
            }
            scoreDirty = 3;
            // In mode 1 an empty board ends the level with a time bonus: 50000 minus 840 for every
            // 14 frames beyond the first 70, capped at 50000. frameCounter 280 gives bonusLevels
            // 20 and 50000 - 15 * 840 = 37400.
            if (mode == 1 && ballsOnBoard <= 0) {
                bonusStage = 1;
                bonusLevels = (short) (frameCounter / 14);
                bonusPoints = 50000 - (bonusLevels - 5) * 840;
                if (bonusPoints > 50000) {
                    bonusPoints = 50000;
                }
                if (bonusPoints > 0) {
                    bonusAvailable = 1;
                    frozen = 1;
                } else {
                    bonusPoints = 0;
                    bonusAvailable = 0;
                }
                frameCounter = 0;
                // The next ball takes the launcher and the method returns, skipping the loss check
                // and the reload.
                shooter = nextBall;
                mascot.frame = 12;
                mascot.updateFrame();
                mascot.dirty = 3;
                guideSprite.frame = 4;
                guideSprite.updateFrame();
                guideSprite.prevX = guideSprite.x;
                guideSprite.prevY = guideSprite.y;
                guideSprite.dirty = 3;
                guideSprite.index = 0;
                if (overlapsAimBox(guideSprite)) {
                    mergeDirty(guideSprite.x, guideSprite.y, (short) 36, (short) 32);
                    aimDirty |= 1;
                }
                if (cursorSprite.overlaps(guideSprite)) {
                    cursorSprite.markDirty(guideSprite.x, guideSprite.y, (short) 36, (short) 32);
                    cursorSprite.dirty |= 1;
                }
                return;
            }
            // Board colours, leaving out balls queued to fall.
            colorMask = 0;
            short allSlots;
            if (rowParity == 1) {
                allSlots = (short) (8 * (rowCount + 1) - (rowCount + 1) / 2);
            } else {
                allSlots = (short) (7 * (rowCount + 1) + (rowCount + 1) / 2);
            }
            for (short i = 0; i < allSlots; i++) {
                if (cellOwner[i] != -1 && (cells[cellOwner[i]].state & 0x40) == 0) {
                    colorMask |= 1 << cells[cellOwner[i]].type;
                }
            }
            short oldColors = colorCount;
            colorCount = 0;
            for (short i = 0; i < 8; i++) {
                if ((1 << i & colorMask) != 0) {
                    colorCount++;
                }
            }
            // Removing colours brings the row drop closer, never below 2 here: 10 shots left with
            // colours going from 6 to 4 leaves 8.
            if (shotsBeforeDrop > 2 && oldColors != colorCount) {
                shotsBeforeDrop -= (short) (oldColors - colorCount);
                if (shotsBeforeDrop < 2) {
                    shotsBeforeDrop = 2;
                }
            }
            // Starts at the last slot of the previous lowest row. With rowParity 1 and lowestRow
            // 5: 8 * 6 - 3 - 1 = 44. If no ball remains, lowestRow ends at -1, so the row that
            // drops in next is row 0.
            short scan = (short) ((8 - (rowParity ^ 1)) * (lowestRow + 1) + (-2 * rowParity + 1) * ((lowestRow + 1) / 2) - 1);
            lowestRow = -1;
            for (; scan >= 0; scan--) {
                if (cellOwner[scan] != -1 && (cells[cellOwner[scan]].state & 0x40) == 0) {
                    lowestRow = (short) (scan / 15 * 2);
                    if (scan % 15 >= 8 - (rowParity ^ 1)) {
                        lowestRow++;
                    }
                    break;
                }
            }
        } else {
            // No group: the ball stays, the overlay plays over it, and its state changes from
            // shooter (0x800) to grid ball (4).
            dropBall.frame = 0;
            dropBall.setPos(shooter.x, shooter.y);
            dropBall.index = shooter.index;
            dropBallActive = 1;
            shooter.state ^= 0x800;
            shooter.state |= 4;
        }
        // Overflow ends the game. If the next ball was being carried, it is snapped to the
        // launcher.
        if (lowestRow >= rowCount) {
            lostGame = 1;
            nextBall.frame += 2;
            nextBall.state |= 0x1000;
            nextBall.dirty |= 1;
            if (mascot.state == 9) {
                nextBall.setPos((short) (pivotX - 7), (short) (pivotY - 7));
                nextBall.dirty |= 2;
                if (prevOverlapsAimBox(nextBall)) {
                    mergeDirty(nextBall.prevX, nextBall.prevY, (short) 14, (short) 14);
                    aimDirty |= 1;
                }
            } else if (nextBallSliding == 0) {
                nextBall.updateFrame();
            }
            if (popEffect.overlaps(nextBall)) {
                popEffect.markDirty(nextBall.x, nextBall.y, nextBall.w, nextBall.h);
                popEffect.dirty |= 1;
            }
            shooter = nextBall;
            mascot.frame = 5;
            mascot.updateFrame();
            mascot.dirty = 3;
            guideSprite.frame = 8;
            guideSprite.updateFrame();
            guideSprite.prevX = guideSprite.x;
            guideSprite.prevY = guideSprite.y;
            guideSprite.dirty = 3;
            if (cursorSprite.overlaps(guideSprite)) {
                cursorSprite.markDirty(guideSprite.x, guideSprite.y, (short) 36, (short) 32);
                cursorSprite.dirty |= 1;
            }
            sound.play(gameOverMusicId, 0);
            return;
        }
        // Each shot uses up one of the shots before a drop; in mode 0 an empty board also drops a
        // row at once.
        if (--shotsBeforeDrop <= 0 || mode == 0 && ballsOnBoard <= 0) {
            rowDropPending = 1;
        }
        // Recomputes which colours border the empty space reachable from the last slot of the
        // extra row, to colour the new next ball.
        short slotTotal;
        if (rowParity == 1) {
            slotTotal = (short) (8 * (rowCount + 1) - (rowCount + 1) / 2);
        } else {
            slotTotal = (short) (7 * (rowCount + 1) + (rowCount + 1) / 2);
        }
        for (short i = 0; i < slotTotal; i++) {
            cellFlags[i] = 0;
        }
        colorMask = 0;
        short lastSlot = (short) (slotTotal - 1);
        short lastCol = (short) (lastSlot % 15);
        int lastWide = 1;
        if (rowParity == 1) {
            if (lastCol >= 8) {
                lastCol -= 8;
                lastWide = 0;
            }
        } else if (lastCol >= 7) {
            lastCol -= 7;
        } else {
            lastWide = 0;
        }
        collectExposedColors(lastSlot, (byte) lastWide, rowCount, lastCol);
        // An emptied board exposes no colour; the row that drops in next may bring any of them.
        if (colorMask == 0) {
            colorMask = -1;
        }
        // If the mascot is still carrying the next ball, it is placed on the launcher now and the
        // sequence ends.
        if (mascot.state == 9 || mascot.state == 8 || mascot.state == 7) {
            nextBall.setPos((short) (pivotX - 7), (short) (pivotY - 7));
            nextBall.dirty = 3;
            if (prevOverlapsAimBox(nextBall)) {
                mergeDirty(nextBall.prevX, nextBall.prevY, (short) 14, (short) 14);
                aimDirty |= 1;
            }
            popEffect.frame = 0;
            popEffect.updateFrame();
            popEffect.dirty = 3;
            mergeDirty(popEffect.x, popEffect.y, (short) 17, (short) 13);
            aimDirty |= 1;
            mascot.frame = 0;
            mascot.state = 1;
            mascot.updateFrame();
            mascot.dirty = 3;
        }
        shooter = nextBall;
        // Clears the next-ball bit and sets the shooter bit; other bits, such as blinking, carry
        // over.
        shooter.state ^= 0x400;
        shooter.state |= 0x800;
        // The new next ball is the first free sprite. It joins the blink-eligible set, hence the
        // blinkableCount increment at the end.
        for (short i = 0; i < cells.length; i++) {
            if (cells[i].state == 2) {
                nextBall = cells[i];
                nextBall.index = i;
                break;
            }
        }
        // Loops until it draws a colour present in colorMask, which holds at least one bit here.
        do {
            nextBall.type = (byte) (Math.abs(random.nextInt()) % 8);
        } while ((1 << nextBall.type & colorMask) == 0);
        short sx = 0;
        short sy = 0;
        if (nextBall.type != 0) {
            sx = (short) (56 * nextBall.type % ballSheet.getWidth());
            sy = (short) (56 * nextBall.type / ballSheet.getWidth() * 14);
        }
        nextBall.setImage(ballSheet, sx, sy, (short) 14, (short) 14, (byte) 4);
        // The new next ball restarts the slide-in from the left of the opening.
        nextBall.setPos((short) (boardX + 30 - 14 + 1), (short) (boardY + 182));
        nextBall.clipX = (short) (boardX + 30);
        nextBall.clipW = 1;
        nextBallSliding = 1;
        nextBall.prevY = nextBall.y;
        nextBall.prevX = nextBall.x;
        nextBall.prevY = nextBall.y;
        nextBall.dirty = 1;
        nextBall.state = 1024;
        blinkableCount++;
    }

    // Flood-fills from the given slot through empty cells and records the colors of the balls it touches in colorMask.
    private static void collectExposedColors(short slot, byte wideRow, short row, short col) {
        // Marks the slot. An occupied slot that is not queued to fall adds its colour and stops
        // the fill there, so the fill spreads only through empty slots.
        cellFlags[slot] = 1;
        if (cellOwner[slot] != -1 && (cells[cellOwner[slot]].state & 0x40) == 0) {
            colorMask |= 1 << cells[cellOwner[slot]].type;
            return;
        }
        if (row > 0) {
            // Upward, the two slots above are slot - 8 and slot - 7. A wide row's first and last
            // columns have only one of them, and there the fill instead jumps to the same column
            // two rows up (slot - 15).
            if (wideRow == 1 && col == 0) {
                if (row > 1 && cellFlags[slot - 15] == 0) {
                    collectExposedColors((short) (slot - 15), wideRow, (short) (row - 2), (short) 0);
                }
            } else if (cellFlags[slot - 8] == 0) {
                collectExposedColors((short) (slot - 8), (byte) (wideRow ^ 1), (short) (row - 1), (short) (col - wideRow));
            }
            if (wideRow == 1 && col == 7) {
                if (row > 1 && cellFlags[slot - 15] == 0) {
                    collectExposedColors((short) (slot - 15), wideRow, (short) (row - 2), col);
                }
            } else if (cellFlags[slot - 8 + 1] == 0) {
                collectExposedColors((short) (slot - 8 + 1), (byte) (wideRow ^ 1), (short) (row - 1), (short) (col + (wideRow ^ 1)));
            }
        }
        // Left and right within the row; the last column is 7 in a wide row and 6 in a narrow one.
        if (col > 0 && cellFlags[slot - 1] == 0) {
            collectExposedColors((short) (slot - 1), wideRow, row, (short) (col - 1));
        }
        if (col < 7 - (wideRow ^ 1) && cellFlags[slot + 1] == 0) {
            collectExposedColors((short) (slot + 1), wideRow, row, (short) (col + 1));
        }
        // Downward to slot + 7 and slot + 8, as far as row rowCount, the extra row.
        if (row < rowCount) {
            if (wideRow == 1 && col == 0) {
                if (row < rowCount - 1 && cellFlags[slot + 15] == 0) {
                    collectExposedColors((short) (slot + 15), wideRow, (short) (row + 2), (short) 0);
                }
            } else if (cellFlags[slot + 8 - 1] == 0) {
                collectExposedColors((short) (slot + 8 - 1), (byte) (wideRow ^ 1), (short) (row + 1), (short) (col - wideRow));
            }
            if (wideRow == 1 && col == 7) {
                if (row < rowCount - 1 && cellFlags[slot + 15] == 0) {
                    collectExposedColors((short) (slot + 15), wideRow, (short) (row + 2), col);
                    return;
                }
            } else if (cellFlags[slot + 8] == 0) {
                collectExposedColors((short) (slot + 8), (byte) (wideRow ^ 1), (short) (row + 1), (short) (col + (wideRow ^ 1)));
            }
        }
    }

    // Marks all balls connected to the given slot; sets floodReached when the top row is reached.
    private static void markConnected(short slot, byte wideRow, short row, short col) {
        // Follows occupied neighbours only; a group reaching row 0 sets floodReached.
        cellFlags[slot] = 1;
        if (row == 0) {
            floodReached = 1;
        }
        if (row > 0) {
            // Same neighbour offsets as collectExposedColors but without the two-row jump, so a
            // wide row's edge columns simply lack one diagonal.
            if ((wideRow != 1 || col != 0) && cellOwner[slot - 8] != -1 && cellFlags[slot - 8] == 0) {
                markConnected((short) (slot - 8), (byte) (wideRow ^ 1), (short) (row - 1), (short) (col - wideRow));
            }
            if ((wideRow != 1 || col != 7) && cellOwner[slot - 8 + 1] != -1 && cellFlags[slot - 8 + 1] == 0) {
                markConnected((short) (slot - 8 + 1), (byte) (wideRow ^ 1), (short) (row - 1), (short) (col + (wideRow ^ 1)));
            }
        }
        if (col > 0 && cellOwner[slot - 1] != -1 && cellFlags[slot - 1] == 0) {
            markConnected((short) (slot - 1), wideRow, row, (short) (col - 1));
        }
        if (col < 7 - (wideRow ^ 1) && cellOwner[slot + 1] != -1 && cellFlags[slot + 1] == 0) {
            markConnected((short) (slot + 1), wideRow, row, (short) (col + 1));
        }
        // Stays within the play rows.
        if (row < rowCount - 1) {
            if ((wideRow != 1 || col != 0) && cellOwner[slot + 8 - 1] != -1 && cellFlags[slot + 8 - 1] == 0) {
                markConnected((short) (slot + 8 - 1), (byte) (wideRow ^ 1), (short) (row + 1), (short) (col - wideRow));
            }
            if ((wideRow != 1 || col != 7) && cellOwner[slot + 8] != -1 && cellFlags[slot + 8] == 0) {
                markConnected((short) (slot + 8), (byte) (wideRow ^ 1), (short) (row + 1), (short) (col + (wideRow ^ 1)));
            }
        }
    }

    // Marks the group of same-colored balls around the given slot and counts it in matchCount.
    private static void markSameColor(short slot, byte color, byte wideRow, short row, short col) {
        // Bit 1 marks a slot as examined, so a neighbour of another colour is looked at once and
        // never spreads the fill.
        cellFlags[slot] |= 1;
        // Only a slot of the shot's colour continues the fill and counts toward matchCount.
        if (cells[cellOwner[slot]].type == color) {
            cellFlags[slot] |= 2;
            matchCount++;
            if (row > 0) {
                if ((wideRow != 1 || col != 0) && cellOwner[slot - 8] != -1 && (cellFlags[slot - 8] & 1) == 0) {
                    markSameColor((short) (slot - 8), color, (byte) (wideRow ^ 1), (short) (row - 1), (short) (col - wideRow));
                }
                if ((wideRow != 1 || col != 7) && cellOwner[slot - 8 + 1] != -1 && (cellFlags[slot - 8 + 1] & 1) == 0) {
                    markSameColor((short) (slot - 8 + 1), color, (byte) (wideRow ^ 1), (short) (row - 1), (short) (col + (wideRow ^ 1)));
                }
            }
            if (col > 0 && cellOwner[slot - 1] != -1 && (cellFlags[slot - 1] & 1) == 0) {
                markSameColor((short) (slot - 1), color, wideRow, row, (short) (col - 1));
            }
            if (col < 7 - (wideRow ^ 1) && cellOwner[slot + 1] != -1 && (cellFlags[slot + 1] & 1) == 0) {
                markSameColor((short) (slot + 1), color, wideRow, row, (short) (col + 1));
            }
            if (row < rowCount - 1) {
                if ((wideRow != 1 || col != 0) && cellOwner[slot + 8 - 1] != -1 && (cellFlags[slot + 8 - 1] & 1) == 0) {
                    markSameColor((short) (slot + 8 - 1), color, (byte) (wideRow ^ 1), (short) (row + 1), (short) (col - wideRow));
                }
                if ((wideRow != 1 || col != 7) && cellOwner[slot + 8] != -1 && (cellFlags[slot + 8] & 1) == 0) {
                    markSameColor((short) (slot + 8), color, (byte) (wideRow ^ 1), (short) (row + 1), (short) (col + (wideRow ^ 1)));
                }
            }
        }
    }

    // Tries to attach the shot next to the given slot: 1 left, 2 lower left, 3 lower right, 4 right, 5 the slot itself.
    private static byte tryAttach(short slot, byte direction) {
        // Same slot-to-row-and-column mapping as setupBoard. With rowParity 1, slot 3 is row 0,
        // column 3 (wide), and direction 2 moves to slot 10, row 1, column 2.
        short row = (short) (slot / 15 * 2);
        short col = (short) (slot % 15);
        int wideRow = 1;
        if (rowParity == 1) {
            if (col >= 8) {
                row++;
                col -= 8;
                wideRow = 0;
            }
        } else if (col >= 7) {
            row++;
            col -= 7;
        } else {
            wideRow = 0;
        }
        switch (direction) {
            case 1:
                if (col == 0) {
                    return 0;
                }
                slot--;
                col--;
                break;
            case 2:
                // Lower-left of a wide-row ball is narrow column c - 1 at slot + 7; of a
                // narrow-row ball, it is wide column c.
                if (wideRow == 1) {
                    if (col == 0) {
                        return 0;
                    }
                    col--;
                    wideRow = 0;
                } else {
                    wideRow = 1;
                }
                slot += 7;
                row++;
                break;
            // Lower-right of a wide-row ball is narrow column c at slot + 8; of a narrow-row ball,
            // it is wide column c + 1.
            case 3:
                if (wideRow == 1) {
                    if (col == 7) {
                        return 0;
                    }
                    wideRow = 0;
                } else {
                    col++;
                    wideRow = 1;
                }
                slot += 8;
                row++;
                break;
            case 4:
                if (wideRow == 1 && col == 7 || wideRow == 0 && col == 6) {
                    return 0;
                }
                slot++;
                col++;
                break;
            // Direction 5 takes the given slot itself.
            case 5:
                break;
            default:
                return 0;
        }
        // An occupied target fails, which lets the caller try its next direction.
        if (cellOwner[slot] != -1) {
            return 0;
        }
        attachShooter((byte) wideRow, row, col, slot);
        return 1;
    }

    // Fills neighbors with the grid slots covered by the sprite and returns the last index used.
    private static int collectCells(Sprite s) {
        int last = -1;
        // neighbors is cleared first, so stale entries never count.
        for (int i = 0; i < neighbors.length; i++) {
            neighbors[i] = -1;
        }
        short row;
        // Top row touched by the sprite. A sprite above the grid uses row 0 unless it ends above
        // gridTop - 2, and one below row rowCount touches nothing.
        if ((row = (short) ((s.y - gridTop) / 12)) < 0) {
            if (s.y + s.h < gridTop - 2) {
                return -1;
            }
            row = 0;
        }
        if (row > rowCount) {
            return -1;
        }
        short col;
        // Wide-row column. A box left of the grid starts at column 0 unless it lies wholly left of
        // it.
        if ((col = (short) ((s.x - gridLeft) / 14)) < 0) {
            if (s.x + s.w <= gridLeft) {
                return -1;
            }
            col = 0;
        }
        if (col >= 8) {
            return -1;
        }
        short narrowCol;
        // Narrow rows start 7 px further right, so their first column is computed separately.
        if ((narrowCol = (short) ((s.x - gridLeft - 7) / 14)) < 0) {
            narrowCol = 0;
        }
        byte wideRow;
        // Whether the first row scanned is wide, from its parity and rowParity; the loop flips
        // this for each row.
        if (row % 2 == 0 && rowParity == 1 || row % 2 == 1 && rowParity == 0) {
            wideRow = 1;
        } else {
            wideRow = 0;
        }
        // Rows continue while their top is above the sprite's bottom, for at most spanRows rows
        // and no further than row rowCount.
        for (int r = row; r * 12 - 2 + gridTop < s.y + s.h && r < row + s.spanRows && r <= rowCount; r++) {
            if (wideRow == 1) {
                for (int c = col; s.x + s.w > c * 14 + gridLeft && c < col + s.spanCols && c < 8; c++) {
                    last++;
                    if (rowParity == 1) {
                        // Slot of row r, column c. The rows before r hold 8r - r/2 slots with
                        // rowParity 1 and 7r + r/2 with rowParity 0, so row 3 with rowParity 1
                        // begins at slot 23.
                        neighbors[last] = (short) (8 * r - r / 2 + c);
                    } else {
                        neighbors[last] = (short) (7 * r + r / 2 + c);
                    }
                }
            } else {
                for (int c = narrowCol; s.x + s.w > c * 14 + gridLeft + 7 && c < narrowCol + s.spanCols && c < 7; c++) {
                    last++;
                    if (rowParity == 1) {
                        neighbors[last] = (short) (8 * r - r / 2 + c);
                    } else {
                        neighbors[last] = (short) (7 * r + r / 2 + c);
                    }
                }
            }
            wideRow ^= 1;
        }
        return last;
    }

    /**
     * Draws the current screen: the level list, the credits, the intro or the board. The board
     * uses two passes, first restoring the background under every old position flagged with dirty
     * bit 2, then drawing everything flagged with bit 1. It always returns false.
     */
    public static boolean paint(Graphics graphics, boolean fullRedraw) {
        if (levelSelect == 1) {
            if (!fullRedraw && !needsRedraw) {
                // Incremental list update: erases the whole number column, which the list code
                // below then redraws.
                if ((levelSelectDirty & 2) != 0) {
                    // The column is 12 px wide, with 12-px digits every 18 px; 9 entries give 9 *
                    // 12 + 8 * 6 = 156 px.
                    graphics.setClip((screenWidth - 12) / 2, 12 + lineHeight, 12,
                            12 * (selectLast - selectFirst + 1) + 6 * (selectLast - selectFirst));
                    GameCanvas.drawTiles(graphics);
                    levelSelectDirty ^= 2;
                }
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
                GameCanvas.drawTiles(graphics);
                scroller.clear();
                // Title centred in the band above the list, drawn first 1 px lower as a shadow and
                // then in place.
                scroller.setText(Language.get("gselr"), 1);
                scroller.layout(0, 0, screenWidth, 12 + lineHeight, Font.SIZE_LARGE);
                graphics.setColor(0xFFFFFF);
                scroller.offsetY = 1;
                scroller.shadow = 1;
                scroller.render(graphics, true, false);
                graphics.setColor(0x087CC2);
                scroller.offsetY = 0;
                scroller.shadow = 0;
                scroller.render(graphics, true, false);
                levelSelectDirty = 1;
                // scroll arrows below the list
                short arrowX = (short) ((screenWidth - 24 - 6) / 2);
                short arrowY = (short) (12 + lineHeight + (selectLast - selectFirst + 1) * 18);
                graphics.setColor(0xABA000);
                graphics.drawLine(arrowX, arrowY, arrowX + 12 - 1, arrowY);
                short downTop = (short) (arrowY + 1);
                for (int i = 0; i < 5; i++) {
                    graphics.drawLine(arrowX + i, downTop + i, arrowX + 12 - 1 - i, downTop + i);
                }
                graphics.setColor(0xFFFF00);
                short innerX = (short) (arrowX + 2);
                int line;
                for (line = 0; line < 4; line++) {
                    graphics.drawLine(innerX + line, downTop + line, innerX + 12 - 5 - line, downTop + line);
                }
                short upX = (short) (innerX + 16);
                short upBase = (short) (downTop + line);
                graphics.setColor(0xABA000);
                graphics.drawLine(upX, upBase, upX + 12 - 1, upBase);
                short upTop = (short) (upBase - 1);
                for (int i = 0; i < 5; i++) {
                    graphics.drawLine(upX + i, upTop - i, upX + 12 - 1 - i, upTop - i);
                }
                graphics.setColor(0xFFFF00);
                short upInnerX = (short) (upX + 2);
                for (int i = 0; i < 4; i++) {
                    graphics.drawLine(upInnerX + i, upTop - i, upInnerX + 12 - 5 - i, upTop - i);
                }
            }
            if ((levelSelectDirty & 1) != 0) {
                short listX = (short) ((screenWidth - 12) / 2);
                short listY = (short) (12 + lineHeight);
                for (int i = 0; i <= selectLast - selectFirst; i++) {
                    int level = selectFirst + i;
                    if (level == selectCursor) {
                        graphics.setClip(listX, listY, 6, 12);
                        // Two digits per entry. Clipping a 6-px cell and shifting the strip left
                        // by 6 * digit shows that digit, so level 27 draws the strip at listX - 12
                        // and at listX + 6 - 42. The highlighted entry uses the recoloured strip.
                        graphics.drawImage(levelDigitsImage, listX - 6 * (level / 10), listY, 0);
                        graphics.setClip(listX + 6, listY, 6, 12);
                        graphics.drawImage(levelDigitsImage, listX + 6 - 6 * (level % 10), listY, 0);
                    } else {
                        graphics.setClip(listX, listY, 6, 12);
                        graphics.drawImage(digitsImage, listX - 6 * (level / 10), listY, 0);
                        graphics.setClip(listX + 6, listY, 6, 12);
                        graphics.drawImage(digitsImage, listX + 6 - 6 * (level % 10), listY, 0);
                    }
                    listY += 18;
                }
                levelSelectDirty ^= 1;
            }
            return false;
        }
        // Play time for the bonus counts painted frames, capped at 910, where the bonus is already
        // 0.
        if (mode == 1 && bonusStage == 0 && frameCounter < 910) {
            frameCounter++;
        }
        if (gameWon == 1) {
            if (fullRedraw || needsRedraw) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
                scroller.clear();
                scroller.setText(Language.get("end"));
                // Screens up to 120 px on a side use the small font, up to 230 the medium one, and
                // larger screens the large one.
                if (screenHeight <= 100 || screenWidth <= 100) {
                    scroller.layout(8, 0, screenWidth - 8, screenHeight + lineHeight, Font.SIZE_SMALL);
                } else if (screenHeight <= 120 || screenWidth <= 120) {
                    scroller.layout(8, 0, screenWidth - 8, screenHeight + lineHeight, Font.SIZE_SMALL);
                } else if (screenHeight <= 230 || screenWidth <= 230) {
                    scroller.layout(8, 0, screenWidth - 8, screenHeight + lineHeight, Font.SIZE_MEDIUM);
                } else {
                    scroller.layout(8, 0, screenWidth - 8, screenHeight + lineHeight, Font.SIZE_LARGE);
                }
            }
            // The credits move up 1 px per frame. Each time they have moved one line step, the
            // offset returns to 0 and the text advances one line, until the last page is in view;
            // then they move on until a page of lines has gone, and everything restarts from the
            // screen bottom.
            if (creditsScrolling == 0) {
                creditsTimer--;
                if (creditsTimer <= (-scroller.lineStep)) {
                    creditsTimer = 0;
                    scroller.scroll(1);
                    if (scroller.scrollPos == scroller.textHeight - scroller.lineCount) {
                        creditsScrolling++;
                    }
                }
            } else {
                creditsTimer--;
                if (creditsTimer <= (-scroller.lineCount) * scroller.lineStep) {
                    creditsScrolling = 0;
                    creditsTimer = screenHeight;
                    scroller.rewind();
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x087CC2);
            // Shadow 1 px below, then the text itself.
            scroller.offsetY = creditsTimer + 1;
            scroller.shadow = 1;
            scroller.render(graphics, true, false);
            scroller.shadow = 0;
            scroller.offsetY = creditsTimer;
            graphics.setColor(0xFFFFFF);
            scroller.render(graphics, true, false);
            return false;
        }
        // Intro: the localized round label, the 1-based level number and a second localized line,
        // centred as three lines on a black screen.
        if (showingIntro == 1) {
            if (fullRedraw || needsRedraw) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                scroller.clear();
                scroller.setText(new StringBuffer().append(Language.get("ground")).append(" ").append(chosenLevel + 1).append("\n\n")
                        .append(Language.get("gre")).toString());
                scroller.layout(0, (screenHeight - (lineHeight * 3)) / 2, screenWidth,
                        ((screenHeight - (lineHeight * 3)) / 2) + (lineHeight * 3), Font.SIZE_SMALL);
                graphics.setColor(0xFFFFFF);
                scroller.render(graphics, true, false);
            }
            return false;
        }
        // Erase pass: each flagged old box is clipped and the board image is drawn into it.
        if (!fullRedraw && !needsRedraw) {
            if ((aimDirty & 2) != 0) {
                graphics.setClip(oldAimBoxX, oldAimBoxY, oldAimBoxW, oldAimBoxH);
                graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                aimDirty ^= 2;
            }
            if ((mascot.dirty & 2) != 0) {
                // Old boxes use fixed sprite sizes: 32 by 30 for the mascot, 17 by 13 for the
                // effect, 36 by 32 for the guide and 5 by 5 for the marker.
                graphics.setClip(mascot.prevX, mascot.prevY, 32, 30);
                graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                mascot.dirty ^= 2;
            }
            if ((popEffect.dirty & 2) != 0) {
                graphics.setClip(popEffect.prevX, popEffect.prevY, 17, 13);
                graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                popEffect.dirty ^= 2;
            }
            if ((guideSprite.dirty & 2) != 0) {
                graphics.setClip(guideSprite.prevX, guideSprite.prevY, 36, 32);
                graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                guideSprite.dirty ^= 2;
            }
            if ((cursorSprite.dirty & 2) != 0) {
                graphics.setClip(cursorSprite.prevX, cursorSprite.prevY, 5, 5);
                graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                cursorSprite.dirty ^= 2;
            }
            if ((nextBall.dirty & 2) != 0) {
                // A sliding next ball was only visible right of boardX + 30, so only that part is
                // restored.
                if (nextBallSliding == 1) {
                    int visibleW = Math.min(14, nextBall.prevX + 14 - (boardX + 30));
                    graphics.setClip(Math.max(boardX + 30, nextBall.prevX), nextBall.prevY, visibleW, 14);
                } else {
                    graphics.setClip(nextBall.prevX, nextBall.prevY, 14, 14);
                }
                graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                nextBall.dirty ^= 2;
            }
            for (int i = 0; i < cells.length; i++) {
                if ((cells[i].dirty & 2) != 0) {
                    graphics.setClip(cells[i].prevX, cells[i].prevY, cells[i].w, cells[i].h);
                    graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                    cells[i].dirty ^= 2;
                }
            }
            if ((scoreDirty & 2) != 0) {
                int digits = 0;
                for (int p = 1; score / p != 0; p *= 10) {
                    digits++;
                }
                if (digits < 2) {
                    digits = 2;
                }
                graphics.setClip(boardX + 172 - digits * 6, boardY + 3, digits * 6, 12);
                graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                scoreDirty ^= 2;
            }
            if ((bonusTextDirty & 2) != 0) {
                int digits = 0;
                // Erases the width the number had before the last thousand was paid: going from
                // 1000 to 0 erases 4 digits, although 0 has one.
                for (int p = 1; (bonusPoints + 1000) / p != 0; p *= 10) {
                    digits++;
                }
                graphics.setClip((short) (gridLeft + (112 - digits * 6) / 2), (short) (boardY + 57 + 13 + 12),
                        digits * 6, 12);
                graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                bonusTextDirty ^= 2;
            }
            if ((levelTextDirty & 2) != 0) {
                int digits = 0;
                for (int p = 1; bonusLevels / p != 0; p *= 10) {
                    digits++;
                }
                if (digits < 1) {
                    digits = 1;
                }
                graphics.setClip((short) (gridLeft + (94 - (digits + 1) * 6) / 2), boardY + 57,
                        18 + (digits + 1) * 6, 13);
                graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                levelTextDirty ^= 2;
            }
            if ((messageDirty & 2) != 0) {
                graphics.setClip(gridLeft + 49, boardY + 57, 13, 13);
                graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                messageDirty ^= 2;
            }
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            aimDirty &= ~2;
            mascot.dirty &= ~2;
            popEffect.dirty &= ~2;
            guideSprite.dirty &= ~2;
            cursorSprite.dirty &= ~2;
            for (int i = 0; i < cells.length; i++) {
                cells[i].dirty &= ~2;
            }
            scoreDirty &= ~2;
            bonusTextDirty &= ~2;
            levelTextDirty &= ~2;
            messageDirty &= ~2;
        }
        // Draw pass, back to front: slabs, marker, grid balls from the top row down, the attach
        // overlay, arrow, characters, launcher balls, effect and score. Then come pool sprites not
        // on the grid (falling, exploding, hopping) and the bonus texts.
        if (mode == 1) {
            for (int i = 0; i < wallSlabs.length && wallSlabs[i].state != 2; i++) {
                if ((wallSlabs[i].dirty & 1) != 0) {
                    wallSlabs[i].draw(graphics);
                    wallSlabs[i].dirty ^= 1;
                }
            }
        }
        if ((cursorSprite.dirty & 1) != 0) {
            cursorSprite.draw(graphics);
            cursorSprite.dirty ^= 1;
        }
        for (int i = 0; i < cellOwner.length; i++) {
            if (cellOwner[i] != -1 && (cells[cellOwner[i]].dirty & 1) != 0) {
                cells[cellOwner[i]].draw(graphics);
                cells[cellOwner[i]].dirty ^= 1;
            }
        }
        if (dropBallActive == 1) {
            dropBall.draw(graphics);
        }
        // Arrow: two lines from the pivot to the tip and tail, and the two head lines. All are
        // clipped to the dirty rect, so only the part under redrawn sprites is touched.
        if ((aimDirty & 1) != 0) {
            graphics.setColor(0xFFFF53);
            graphics.setClip(dirtyX, dirtyY, dirtyW, dirtyH);
            graphics.drawLine(pivotX, pivotY, aimX1, aimY1);
            graphics.drawLine(pivotX, pivotY, aimX2, aimY2);
            graphics.drawLine(aimX1, aimY1, aimX3, aimY3);
            graphics.drawLine(aimX1, aimY1, aimX4, aimY4);
            aimDirty ^= 1;
        }
        if ((mascot.dirty & 1) != 0) {
            mascot.draw(graphics);
            mascot.dirty ^= 1;
        }
        if ((guideSprite.dirty & 1) != 0) {
            guideSprite.draw(graphics);
            guideSprite.dirty ^= 1;
        }
        if ((shooter.dirty & 1) != 0) {
            shooter.draw(graphics);
            shooter.dirty ^= 1;
        }
        if ((nextBall.dirty & 1) != 0) {
            nextBall.draw(graphics);
            nextBall.dirty ^= 1;
            int cover;
            // While the ball slides, a patch of the board up to 3 by 3 px is put back at the left
            // of the opening, over the ball's top-left corner. At boardX + 31 the patch is 2 px
            // wide.
            if (nextBallSliding == 1 && (cover = Math.min(3, boardX + 30 + 3 - nextBall.x)) > 0) {
                graphics.setClip(Math.max(boardX + 30, nextBall.x), boardY + 182, cover, 3);
                graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if ((popEffect.dirty & 1) != 0) {
            popEffect.draw(graphics);
            popEffect.dirty ^= 1;
        }
        // Digits are drawn right to left from boardX + 172, at least two of them: score 1250 draws
        // 0, 5, 2, 1, and score 0 draws 00.
        if ((scoreDirty & 1) != 0) {
            int digits = 0;
            for (int p = 1; score / p != 0; p *= 10) {
                digits++;
            }
            if (digits < 2) {
                digits = 2;
            }
            short digitX = (short) (boardX + 172);
            short digitY = (short) (boardY + 3);
            int place = 1;
            while (digits > 0) {
                digitX -= 6;
                graphics.setClip(digitX, digitY, 6, 12);
                graphics.drawImage(digitsImage, digitX - 6 * (score / place % 10), digitY, 0);
                digits--;
                place *= 10;
            }
            scoreDirty ^= 1;
        }
        // Grid balls were drawn above and had their bit cleared, so this pass reaches only the
        // other sprites.
        for (int i = 0; i < cells.length; i++) {
            if ((cells[i].dirty & 1) != 0) {
                cells[i].draw(graphics);
                cells[i].dirty ^= 1;
            }
        }
        // Level line: the 18-px slice 60 px into the digit strip, then the digits from textX + 24,
        // set 1 px lower. For bonusLevels 23 the line starts at gridLeft + 38. place becomes 10
        // for a value of 0, so a single 0 is drawn.
        if ((levelTextDirty & 1) != 0) {
            int place = 1;
            int digits = 0;
            for (; bonusLevels / place != 0; place *= 10) {
                digits++;
            }
            if (digits < 1) {
                digits = 1;
                place = 10;
            }
            short textX = (short) (gridLeft + (94 - (digits + 1) * 6) / 2);
            graphics.setClip(textX, boardY + 57, 18, 13);
            graphics.drawImage(digitsImage, textX - 60, boardY + 57, Graphics.TOP | Graphics.LEFT);
            short digitX = (short) (textX + 24);
            short digitY = (short) (boardY + 57 + 13 - 12);
            for (int p = place / 10; p >= 1; p /= 10) {
                graphics.setClip(digitX, digitY, 6, 12);
                graphics.drawImage(digitsImage, digitX - 6 * (bonusLevels / p % 10), digitY, 0);
                digitX += 6;
            }
            levelTextDirty ^= 1;
        }
        // Bonus number centred on the 112-px grid: 37400 has 5 digits and starts at gridLeft + 41.
        if ((bonusTextDirty & 1) != 0) {
            int place = 1;
            int digits = 0;
            for (; bonusPoints / place != 0; place *= 10) {
                digits++;
            }
            if (digits < 1) {
                digits = 1;
                place = 10;
            }
            short digitX = (short) (gridLeft + (112 - digits * 6) / 2);
            short digitY = (short) (boardY + 57 + 13 + 12);
            for (int p = place / 10; p >= 1; p /= 10) {
                graphics.setClip(digitX, digitY, 6, 12);
                graphics.drawImage(digitsImage, digitX - 6 * (bonusPoints / p % 10), digitY, 0);
                digitX += 6;
            }
            bonusTextDirty ^= 1;
        }
        // The message is the 13-px slice 78 px into the digit strip.
        if ((messageDirty & 1) != 0) {
            short textX = (short) (gridLeft + 49);
            graphics.setClip(textX, boardY + 57, 13, 13);
            graphics.drawImage(digitsImage, textX - 78, boardY + 57, Graphics.TOP | Graphics.LEFT);
            messageDirty ^= 1;
        }
        // Lets the next tick run.
        needsTick = 1;
        // The soft key label is drawn last, over the board.
        drawSoftKeyLabel(graphics);
        return false;
    }

    /**
     * Box test against the aim box. Touching the box's top or left edge counts as an overlap.
     */
    private static boolean overlapsAimBox(Sprite s) {
        if (s.y + s.h < aimBoxY || s.y >= aimBoxY + aimBoxH || s.x + s.w < aimBoxX || s.x >= aimBoxX + aimBoxW) {
            return false;
        }
        return true;
    }

    /**
     * Same test against the dirty rect.
     */
    private static boolean overlapsDirty(Sprite s) {
        if (s.y + s.h < dirtyY || s.y >= dirtyY + dirtyH || s.x + s.w < dirtyX || s.x >= dirtyX + dirtyW) {
            return false;
        }
        return true;
    }

    /**
     * Same test for the sprite's previous position.
     */
    private static boolean prevOverlapsAimBox(Sprite s) {
        if (s.prevY + s.h < aimBoxY || s.prevY >= aimBoxY + aimBoxH || s.prevX + s.w < aimBoxX || s.prevX >= aimBoxX + aimBoxW) {
            return false;
        }
        return true;
    }

    /**
     * Resets the dirty rect to the whole aim box.
     */
    private static void saveDirtyRect() {
        dirtyX = aimBoxX;
        dirtyY = aimBoxY;
        dirtyW = aimBoxW;
        dirtyH = aimBoxH;
    }

    /**
     * Marks the sprites under the dirty rect so paint draws them again together with the arrow:
     * the parked shooter (or else the next ball), both characters, the marker and the effect.
     */
    private static void markDirtyOverlaps() {
        if (shooterFlying != 0 || !overlapsDirty(shooter)) {
            if (overlapsDirty(nextBall)) {
                nextBall.markDirty(dirtyX, dirtyY, dirtyW, dirtyH);
                nextBall.dirty |= 1;
            }
        } else {
            shooter.markDirty(dirtyX, dirtyY, dirtyW, dirtyH);
            shooter.dirty |= 1;
        }
        if (overlapsDirty(mascot)) {
            mascot.markDirty(dirtyX, dirtyY, dirtyW, dirtyH);
            mascot.dirty |= 1;
        }
        if (overlapsDirty(guideSprite)) {
            guideSprite.markDirty(dirtyX, dirtyY, dirtyW, dirtyH);
            guideSprite.dirty |= 1;
        }
        if (overlapsDirty(cursorSprite)) {
            cursorSprite.markDirty(dirtyX, dirtyY, dirtyW, dirtyH);
            cursorSprite.dirty |= 1;
        }
        if (overlapsDirty(popEffect)) {
            popEffect.markDirty(dirtyX, dirtyY, dirtyW, dirtyH);
            popEffect.dirty |= 1;
        }
    }

    /**
     * Adds a box to the part of the arrow to be drawn again, always clipped to the aim box.
     */
    private static void mergeDirty(short mx, short my, short mw, short mh) {
        int b;
        // First box this frame: the dirty rect becomes its intersection with the aim box. An aim
        // box at x 100 with width 40 and a box at x 90 with width 20 give x 100, width 10.
        if ((aimDirty & 1) == 0) {
            if (aimBoxX > mx) {
                dirtyX = aimBoxX;
                dirtyW = (short) Math.min(aimBoxW, mw - (aimBoxX - mx));
            } else {
                dirtyX = mx;
                dirtyW = (short) Math.min(mw, aimBoxW - (mx - aimBoxX));
            }
            if (aimBoxY > my) {
                dirtyY = aimBoxY;
                dirtyH = (short) Math.min(aimBoxH, mh - (aimBoxY - my));
                return;
            }
            dirtyY = my;
            dirtyH = (short) Math.min(mh, aimBoxH - (my - aimBoxY));
        } else if (dirtyW == aimBoxW && dirtyH == aimBoxH) {
            return;
        } else {
            // Later boxes grow the rect to the union, still inside the aim box, and the sprites
            // under the grown area are marked as well.
            if (dirtyX <= mx) {
                b = (short) ((mx + mw) - dirtyX);
                b = (short) Math.min((aimBoxX + aimBoxW) - dirtyX, b);
                dirtyW = (short) Math.max(dirtyW, b);
            } else {
                b = (short) (dirtyX + dirtyW);
                dirtyX = (short) Math.max(aimBoxX, mx);
                dirtyW = (short) (Math.max(b, Math.min(aimBoxX + aimBoxW, mx + mw)) - dirtyX);
            }
            if (dirtyY <= my) {
                b = (short) ((my + mh) - dirtyY);
                b = (short) Math.min((aimBoxY + aimBoxH) - dirtyY, b);
                dirtyH = (short) Math.max(dirtyH, b);
                markDirtyOverlaps();
                return;
            }
            b = (short) (dirtyY + dirtyH);
            dirtyY = (short) Math.max(aimBoxY, my);
            dirtyH = (short) (Math.max(b, Math.min(aimBoxY + aimBoxH, my + mh)) - dirtyY);
            markDirtyOverlaps();
        }
    }

    // Recomputes the aiming arrow from the current angle index and its bounding box.
    private static void computeAim() {
        // The old box is kept in oldAimBox* so paint can erase the previous arrow (aimDirty bit 2)
        // before the new box replaces it.
        oldAimBoxX = aimBoxX;
        oldAimBoxY = aimBoxY;
        oldAimBoxW = aimBoxW;
        oldAimBoxH = aimBoxH;
        // dirX carries the side as its sign; it is negated when aiming left.
        short dirX = gradientX[aimIndex];
        int leftSignY = 1;
        int rightSignY = 1;
        short leftIdx;
        short rightIdx;
        int leftSignX;
        int rightSignX;
        // Straight up: both head lines use entry 13, one of them mirrored to the left.
        if (aimIndex == 0) {
            leftIdx = 13;
            rightIdx = 13;
            leftSignX = -1;
            rightSignX = 1;
        } else if (aimRight == 1) {
            leftIdx = (short) (aimIndex + 13);
            leftSignX = -1;
            rightIdx = (short) (aimIndex - 13);
            rightSignX = -1;
            if (leftIdx >= gradientX.length) {
                leftIdx = (short) (2 * (gradientX.length - 1) - leftIdx);
                leftSignY = -1;
            } else if (rightIdx < 0) {
                rightIdx = (short) -rightIdx;
                rightSignX = 1;
            }
        } else {
            dirX = (short) -dirX;
            leftIdx = (short) (aimIndex - 13);
            leftSignX = 1;
            rightIdx = (short) (aimIndex + 13);
            rightSignX = 1;
            if (rightIdx >= gradientX.length) {
                rightIdx = (short) (2 * (gradientX.length - 1) - rightIdx);
                rightSignY = -1;
            } else if (leftIdx < 0) {
                leftIdx = (short) -leftIdx;
                leftSignX = -1;
            }
        }
        // Tip one direction length ahead of the pivot, tail 3/4 of it behind. For a direction of
        // (8, 32), the tip is 8 right and 32 up, and the tail 6 left and 24 down.
        aimX1 = (short) (pivotX + dirX * 1);
        aimY1 = (short) (pivotY - gradientY[aimIndex] * 1);
        aimX2 = (short) (pivotX - dirX * 3 / 4);
        aimY2 = (short) (pivotY + gradientY[aimIndex] * 3 / 4);
        // Each head line is 9/16 of a direction length.
        aimX3 = (short) (aimX1 + leftSignX * gradientX[leftIdx] * 9 / 16);
        aimY3 = (short) (aimY1 + leftSignY * gradientY[leftIdx] * 9 / 16);
        aimX4 = (short) (aimX1 + rightSignX * gradientX[rightIdx] * 9 / 16);
        aimY4 = (short) (aimY1 + rightSignY * gradientY[rightIdx] * 9 / 16);
        // Inclusive box around the four points.
        aimBoxX = (short) Math.min(Math.min(Math.min(aimX1, aimX2), aimX3), aimX4);
        aimBoxY = (short) Math.min(Math.min(Math.min(aimY1, aimY2), aimY3), aimY4);
        aimBoxW = (short) (Math.max(Math.max(Math.max(aimX1, aimX2), aimX3), aimX4) - aimBoxX + 1);
        aimBoxH = (short) (Math.max(Math.max(Math.max(aimY1, aimY2), aimY3), aimY4) - aimBoxY + 1);
        // The whole new box is dirty, and the sprites under it are marked.
        saveDirtyRect();
        markDirtyOverlaps();
    }

    // Draws the soft key label, which slides out of view a while after a round starts or resumes.
    private static void drawSoftKeyLabel(Graphics g) {
        int labelDrop = 0;
        long idle;
        // The label starts sliding 7.5 s after resumeTime, which is reset only when a round
        // starts or resumes. It then moves down 1 px per 125 ms: after 8.5 s it is 8 px down.
        if ((idle = System.currentTimeMillis() - resumeTime) > 7500L) {
            labelDrop = (int) ((idle - 7500L) / 125L);
        }
        // Once the label slides, its area is repainted from the board each frame so the lowered
        // label leaves no trail. The guide is drawn again if it reaches into that area.
        if (labelDrop != 0) {
            if (labelDrop < GameCanvas.menuFontHeight || needsBackgroundRedraw == 1) {
                needsBackgroundRedraw = 0;
                g.setClip(GameCanvas.labelX, GameCanvas.labelY,
                        GameCanvas.labelWidth + GameCanvas.spaceWidth, GameCanvas.menuFontHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                if (guideSprite.y + guideSprite.h >= GameCanvas.labelY
                        && guideSprite.y < GameCanvas.labelY + GameCanvas.menuFontHeight
                        && guideSprite.x + guideSprite.w >= GameCanvas.labelX
                        && guideSprite.x < GameCanvas.labelX + GameCanvas.labelWidth + GameCanvas.spaceWidth) {
                    guideSprite.markDirty((short) GameCanvas.labelX, (short) GameCanvas.labelY,
                            (short) (GameCanvas.labelWidth + GameCanvas.spaceWidth), (short) GameCanvas.menuFontHeight);
                    guideSprite.draw(g);
                }
            }
            // Fully out of view, so nothing more is drawn.
            if (labelDrop > GameCanvas.menuFontHeight) {
                return;
            }
        }
        // Green bar with the white label, moved down by labelDrop but clipped to its original
        // area, so it slides out at the bottom.
        g.setClip(GameCanvas.labelX, GameCanvas.labelY + labelDrop,
                GameCanvas.labelWidth + GameCanvas.spaceWidth, GameCanvas.menuFontHeight);
        GfxUtil.setFont(g, GameCanvas.menuFont);
        g.setColor(0x0BDE05);
        g.fillRoundRect(GameCanvas.labelX, GameCanvas.labelY + labelDrop,
                GameCanvas.labelWidth + GameCanvas.spaceWidth, GameCanvas.menuFontHeight, 0, 0);
        g.setColor(0xFFFFFF);
        GfxUtil.drawString(g, GameCanvas.softKeyLabel,
                screenWidth - GameCanvas.labelWidth - GameCanvas.spaceWidth / 2,
                2 + screenHeight - GameCanvas.menuFontHeight + labelDrop, 0);
        // Requests one more background restore after the label has gone.
        needsBackgroundRedraw = 1;
    }

    /**
     * Stops sound and returns to the canvas with the score, or with 0 when sequence 0 was used in
     * this game.
     */
    private static void leaveGame() {
        sound.stop();
        if (bonusCollected == 1) {
            canvas.endGame(true, 0);
            return;
        }
        canvas.endGame(true, score);
    }

    /**
     * Restores level progress; any exception from the stream is swallowed.
     */
    public static final void load(DataInputStream in) {
        try {
            // The order must match save: bestLevel then lastLevel, two shorts. A short read
            // keeps whatever was read before the failure.
            bestLevel = in.readShort();
            lastLevel = in.readShort();
        } catch (Exception e) {
        }
    }

    /**
     * Writes bestLevel then lastLevel as two shorts, the order load reads them in; write errors
     * are ignored.
     */
    public static final void save(DataOutputStream out) {
        try {
            out.writeShort(bestLevel);
            out.writeShort(lastLevel);
        } catch (Exception e) {
        }
    }

}
