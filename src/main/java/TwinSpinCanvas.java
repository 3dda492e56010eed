/*
 * Runs the whole game on one GameCanvas. After the layout and level tables are loaded, a game
 * thread loads images and sounds and then loops every 40 ms: it moves the keys pressed since the
 * last pass into newKeys, updates the screen that gameState selects, draws it and flushes. Menu
 * screens hand their items to TwinSpin2's menu and scroll-list helpers, and the soft-key labels
 * follow a small stack of command numbers. A stage is built from levelEntries and levelMaps: its
 * objects are kept in priority order, and runFrame ticks, moves and collides them, then eases the
 * camera toward the focus object. GameObject calls back into the canvas for map cells, screen
 * conversion, score, bonus time and removals, and removals wait until the next frame. Most state
 * is static and shared with TwinSpin2 and GameData.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas handling rendering, input, state transitions, and level logic.
 * World coordinates are converted to screen pixels through GameData.unitsPerPixel.
 */
public final class TwinSpinCanvas extends GameCanvas implements Runnable, PlayerListener {

    // -- Audio tracking --
    public static boolean loopMusic;
    public static boolean soundEnabled;
    /**
     * -1 means no track is known to be playing. playerUpdate sets it back to -1 when a track ends
     * without looping. startMusic skips playSound while it holds 14, so the menu music is not
     * restarted on every menu change.
     */
    public static int currentSoundId = -1;

    // -- Sound/music player --
    public static Player musicPlayer;

    // -- Full device canvas dimensions --
    public static int canvasWidth;
    /**
     * Taken from getWidth and getHeight in the constructor. draw uses them as the clip for every
     * frame.
     */
    public static int canvasHeight;
    public static int offsetX;
    public static int offsetY;

    // -- Screen area used for menus --
    public static int screenWidth;
    /**
     * Set only by setCanvasSize. The constructor passes it the full canvas size, so the screen
     * area and the canvas are the same size.
     */
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Same values as centerX and centerY. The view edge methods use these to turn half the screen
     * back into world units.
     */
    public static int halfWidth;
    public static int halfHeight;

    // -- References --
    public static TwinSpin2 midlet;
    public static TwinSpinCanvas instance;

    // -- Main game thread --
    public Thread gameThread;

    // -- Application lifecycle flag --
    public static boolean suspended;

    // -- Frame timing --
    public static long lastTickTime;
    /**
     * Milliseconds between two passes of the run loop: the 40 ms sleep plus the time the frame
     * took. It feeds the stage timer, the menu helpers and every object tick.
     */
    public static int frameDelta;
    public static int gameTime;
    public static int idleTime;

    // -- Error state --
    public static boolean failed;
    /**
     * Shown in a panel over every screen while failed is set. update clears failed on the first
     * key, and until then it skips all other screen logic.
     */
    public static String errorMessage;

    // -- Softkey command stack --
    public static int commandStackSize;
    /**
     * Index into leftSoftLabels and rightSoftLabels, from 0 to 6. It decides which soft-key labels
     * drawSoftKeys shows.
     */
    public static byte currentCommand;
    public static byte lastCommand;
    /**
     * Cached from whether the current command's label array is null, so drawing does not look the
     * arrays up twice.
     */
    public static boolean showSoftLeft;
    public static boolean showSoftRight;

    // -- Input key flags --
    public static int heldKeys;
    /**
     * keyPressed ORs bits into pressedKeys on the event thread, under renderLock. run copies them
     * into newKeys and clears them once per frame, so each press is seen by exactly one update.
     */
    public static int pressedKeys;
    public static int newKeys;

    // -- Pause flag --
    public boolean paused;

    // -- Loading progress indicator --
    public static boolean loading;
    /**
     * drawLoading fills progress/progressMax of the bar width. advanceProgress adds one per step.
     */
    public static int progress;
    public static int progressMax;
    public static int progressBarX;
    public static int progressBarY;
    public static int progressBarWidth;

    // -- Screen/state machine --
    public byte transitionState;
    public boolean resetMenu = false;
    public boolean pendingState = true;

    // -- Submenu navigation --
    public static int menuSubIndex = 0;

    // -- Intro sequence --
    public int introStep;

    // -- View zoom, 300 to 600: the view zooms out as it grows --
    public static int zoomScale = 300;

    // -- Menu item arrays --
    public String[] mainMenuItems;
    public String[] optionsItems;
    public String[] soundToggleItems;
    public String[] vibrationToggleItems;
    public String[] languageItems;
    public static byte[] commandStack = new byte[10];

    public static final Font smallFont = GameData.smallFont;

    // -- Result panel dimensions (initialized from screen size) --
    private static int panelWidth;
    private static int panelHeight;
    private static int rowHeight;
    private static int bodyHeight;

    // -- HUD element positions (initialized from screen size) --
    public static int timerX;
    public static int scoreX;
    public static int scoreY;
    public static int heartX;
    public static int heartY;

    // -- Menu state --
    public byte menuMode;
    /**
     * 100 means no flash. playPickupEffect sets it to 0, and drawGame draws the white frame and
     * adds 25 each frame, so a flash lasts four frames (0, 25, 50, 75).
     */
    public int fadeLevel = 100;

    // -- Install bar layout; evaluated when the class loads, before the canvas size is known --
    private static final int loadingBarY = canvasHeight - 6;
    private static final int loadingBarWidth = canvasWidth - 6;
    private static final int loadingTextY = loadingBarY - 30;

    private int checkerOffset;

    // -- Level timer --
    public static long levelDuration = 30000L;

    // -- Game objects --
    protected Vector activeObjects = new Vector();
    protected Vector pendingObjects = new Vector();
    /**
     * Objects passed to removeObject during a frame. runFrame takes them out of activeObjects only
     * at the start of the next frame, so its loops never see the vector shrink under them.
     */
    protected Vector removedObjects = new Vector();

    // -- Map/grid layout --
    private static int mapOriginX;
    private static int mapOriginY;
    private static int mapStartCol;
    private static int mapStartRow;
    /**
     * Cell kinds of the stage's map, indexed [row][col]. Kind 0 is open floor, and any other kind
     * blocks and is drawn in cellColors.
     */
    private static byte[][] currentMap;
    /**
     * World units per map cell. startStage sets both sizes to 270000, and cellAt divides world
     * points by them.
     */
    private static int cellWidth;
    private static int cellHeight;

    // -- HUD counters --
    protected int livesCount;
    protected int score;
    /**
     * Score at the start of the stage, so stageWon can report the points of that stage alone.
     */
    protected int baseScore;

    // -- Stage selection and high score menu items --
    public String[] stageItems;
    public String[] statsItems;

    // -- Player objects --
    private GameObject playerA;
    private GameObject playerB;
    /**
     * Set by GameObject through setControlledObject. runFrame aims the camera at its position each
     * frame.
     */
    private GameObject focusObject;

    // -- Round result tracking --
    public int pointsEarned;
    public int coinsEarned;
    public long timeRemaining;
    public long stateStartTime;

    // -- Game state machine --
    public int gameState;
    /**
     * Stage to start when the end screen closes. -1 goes back to the main menu instead.
     */
    public int nextStage;
    public boolean stateEntering = true;
    public boolean timerRunning = false;

    // -- Exit target reference --
    public GameObject exitTarget;
    /**
     * Targets left to pop. registerObject lowers it, and update ends the stage as won once it is
     * at or below 0 after a frame.
     */
    public int pendingCount;

    public static byte screenState = 1;

    // -- Install progress bar --
    protected static boolean showInstallBar = false;
    public static int installStepCount = 1;
    public static int installStep = -1;

    /**
     * Stage in play. It indexes the level tables and stageItems, whose entry is shown while the
     * stage waits for its first key.
     */
    public int levelIndex;
    /**
     * Highest stage that can be picked. showStages passes it to the menu, and stageWon raises it
     * to the next stage.
     */
    public int lastOpenStage;
    private boolean introFinished;
    public static boolean skipLoading = false;
    /** Index into episodeFrames for the current episode being played. */
    public int episode = 0;

    /**
     * Wrapped lines shared by the text screen and the stage menu's hint. showStages overwrites
     * them, and draw reads them for STATE_STAGES.
     */
    public static String[] wrappedText;

    // -- Level data read from resources --
    public static int[][][] levelEntries;
    /**
     * levelMaps[stage] is the stage's grid of cell kinds. startStage copies it into currentMap.
     */
    public static byte[][][] levelMaps;
    /**
     * Stage times in milliseconds, since the timer counts them down by frameDelta and the HUD
     * divides them by 1000. levelSpeeds goes to GameObject.angularSpeed.
     */
    public static int[] levelTimes;
    public static int[] levelSpeeds;
    public static int[] livesTable;
    public static int[] interpTable;
    public static int[][] stripeColors;
    public static int[][] sizeTable;
    public static int[] kindTable;
    public static int[] kindBase;
    public static boolean[] collidableTable;
    public static boolean[] flipsTable;
    public static int[][] fireFrames;
    public static int[][] frameSet;
    public static int[][] fallbackFrames;
    public static int[][] fallbackDurations;
    public static int[] teamTable;
    public static boolean[] reflectiveTable;
    public static int[] teamByIndex;
    public static boolean[] hiddenTable;
    public static boolean[] fixedTable;
    public static int[][] rangeTable;
    public static boolean[] solidTable;
    public static int[] boostTable;
    public static boolean[] repeatTable;
    public static int[] bumpTable;
    public static int[] kickTable;
    public static int[] frictionTable;
    public static boolean[] shieldedTable;
    public static boolean[] splitTable;
    public static int[][][][] durationSetTable;
    public static int[][] idleFrames;
    public static int[][] idleDurations;
    public static boolean[] collectable;
    public static int[][][][] frameSetTable;
    public static int[][] fireDurations;
    public static int[][] durationSet;
    public static int[] speedTable;
    public static int[][] spawnDurations;
    public static int[][] anchorTable;
    public static int[] itemTypes;
    public static int[] itemBonus;
    public static int[][] hitboxTable;
    public static int[] playerFlags;
    public static int[] statePriority;
    public static int[] priorityTable;
    public static int[] boostSeconds;
    public static int[] triggerFlags;
    public static int[] effectTable;
    /**
     * Six ints per episode. startStage copies the six of the current episode into frameCache when
     * the table is long enough.
     */
    public static int[] episodeFrames;
    public static int[][] pushTable;
    public static int[][] spawnFrames;

    /**
     * Guards pressedKeys between keyPressed on the event thread and the copy in run.
     */
    public Object renderLock = new Object();

    // -- Spinner frames of the current episode, and the defaults --
    public static int[] frameCache;
    public static int[] defaultTiles;
    public static boolean languageChanged;
    /** Set when frameCache holds the spinner frames of the current episode. */
    public static boolean hasFrameCache;
    /** Set while a stage waits for its first key press; the spinners hold still. */
    public static boolean frozen;
    /** Set by a handover during the current frame. */
    public boolean needsRefresh;
    /** Time left to show the life won message, in ms. */
    private int lifeWonTimer;
    /** The text of the message panel, and its lines wrapped to the panel. */
    private String panelText;
    private String[] panelLines;
    /** The result of the stage that has just ended. */
    private String endText;

    /**
     * Kept as a static field so startStage's insertion loop can leave its result here for
     * insertElementAt.
     */
    public static int insertIndex;
    public static int insertIndex2;

    // -- Camera --
    private int cameraX = 1000000;
    private int cameraY = 1000000;
    private int targetX = 1000000;
    private int targetY = 1000000;

    public int livesBackup;
    public static boolean levelStarted;
    /**
     * Share of the remaining gap the camera covers each frame. A gap of 1000 units moves by 100,
     * then 90, and so on. Integer division leaves any gap under 10 units where it is.
     */
    private int followPercent = 10;
    public static long introDelay;
    protected int cameraMode = 0;

    // -- Screens of gameState --
    private static final int STATE_LOADING = 0;
    private static final int STATE_TITLE = 1;
    private static final int STATE_LANGUAGE = 2;
    private static final int STATE_MENU = 3;
    private static final int STATE_TEXT = 4;
    private static final int STATE_RECORDS = 5;
    private static final int STATE_OPTIONS = 6;
    private static final int STATE_QUIT = 7;
    private static final int STATE_STAGES = 8;
    private static final int STATE_PLAY = 9;
    private static final int STATE_PAUSE = 10;
    private static final int STATE_END = 11;

    // -- Soft-key labels of each command: 1 Back, 2 OK/Back, 3 Yes/No, 4 Pause, 5 OK/Quit, 6 OK --
    private static final String[][] leftSoftLabels = {null, null, GameData.okLabels, GameData.yesLabels, null, GameData.okLabels, GameData.okLabels};
    /**
     * Both arrays are indexed by currentCommand, and a null entry hides that soft key. Command 0
     * therefore shows none.
     */
    private static final String[][] rightSoftLabels = {null, GameData.backLabels, GameData.backLabels, GameData.noLabels, GameData.pauseLabels, GameData.quitLabels, null};

    // -- Episode names, in the order of GameData.levelLengths --
    private static final String[][] episodeNames = {GameData.sprint1Labels, GameData.sprint2Labels, GameData.sprint3Labels, GameData.sprint4Labels, GameData.finalLabels};

    // -- Map cell colours by cell kind (0 is the open floor) --
    private static final int[] cellColors = {0xC8C8C8, 0x404040, 0xD03030, 0x80C0FF, 0xF0A000, 0x30B030, 0xA040C0};

    static {
        int[] palette = {8225451, 9229311, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        defaultTiles = new int[]{81, 77, 75, 71, 79, 73, 80, 74};
        languageChanged = false;
        insertIndex = 0;
        insertIndex2 = 0;
        levelStarted = false;
    }

    // =========================================================================
    //  Constructor
    // =========================================================================

    /**
     * Initializes the canvas, detects device capabilities, and sets up
     * the screen layout.
     *
     * @param midlet parent MIDlet instance
     */
    public TwinSpinCanvas(TwinSpin2 midlet) {
        // false keeps key events flowing to keyPressed, which is the only input path used here.
        super(false);

        setFullScreenMode(true);

        // Set before initLayout, because loadGameArrays opens its resource through
        // instance.getClass().
        TwinSpinCanvas.instance = this;
        TwinSpinCanvas.midlet = midlet;

        TwinSpinCanvas.canvasWidth = getWidth();
        TwinSpinCanvas.canvasHeight = getHeight();

        // Also stamps lastTickTime, so frame timing starts from construction.
        setSuspended(false);
        errorMessage = null;
        failed = false;

        // The menu screen area is the whole canvas.
        setCanvasSize(TwinSpinCanvas.canvasWidth, TwinSpinCanvas.canvasHeight);

        // Load previously saved parameters
        if (!TwinSpin2.loadParameters()) {
            GameData.log("* I_Canvas - Constructor - First run (no RMS)");
            // First time: assign default device language
            if (!setDeviceLanguage()) {
                GameData.languageReset = true;
            }

            // First time: assign defaults
            GameData.difficulty = 0;
            GameData.musicEnabled = true;
            GameData.vibrationMode = 0;
        }
        // Runs in both cases, because loaded parameters may have set languageIndex without
        // updating the flag.
        updateLanguageFlag();

        commandStackSize = 0;
        currentCommand = 0;
        lastCommand = 0;
        showSoftLeft = false;
        showSoftRight = false;
        // Saves on every start, so the defaults chosen on a first run are already stored at the
        // next start.
        TwinSpin2.saveParameters();
        // Initialize screen-relative UI positions
        TwinSpinCanvas.initLayout();
    }

    // =========================================================================
    //  Language Flag
    // =========================================================================

    /**
     * Updates the cached language flag based on the currently
     * selected language in GameData. Call whenever the language changes.
     */
    private static void updateLanguageFlag() {
        // The language code must have at least two characters, since index 1 is read without a
        // length check.
        char[] lang = GameData.languageCodes[GameData.languageIndex].toCharArray();
        // Set for Chinese ("zh")
        TwinSpin2.wrapWithoutSpaces = lang[0] == 'z' && lang[1] == 'h';
    }

    // =========================================================================
    //  Language Detection
    // =========================================================================

    /**
     * Assigns the device's default language. Reads the microedition.locale
     * system property and matches it against supported languages.
     *
     * @return true if a supported language matched the device locale
     */
    public static boolean setDeviceLanguage() {
        boolean wrongLang = true;
        // Matching is by prefix in languageCodes order, and the first code that matches wins. For
        // a locale of "de-DE", a code "de" compares two characters, j reaches 2, and index i is
        // chosen.
        String deviceLanguage = System.getProperty("microedition.locale");

        if (deviceLanguage != null) {
            char[] dl = deviceLanguage.toCharArray();
            GameData.log("* I_Canvas - setDeviceDefaultLanguage() - Device language=" + deviceLanguage);
            char[] ll;
            for (int i = 0; i < GameData.languageCodes.length; i++) {
                ll = GameData.languageCodes[i].toCharArray();
                // Codes longer than the locale are skipped, so dl[j] never reads past its end.
                if (dl.length < ll.length) {
                    continue;
                }

                int j = 0;
                for (; j < ll.length; j++) {
                    if (dl[j] != ll[j]) {
                        break;
                    }
                }
                // j reaches the code's length only when every character matched. A mismatch breaks
                // out early with j smaller.
                if (j >= ll.length) {
                    GameData.log("* I_Canvas - setDeviceDefaultLanguage() - FINAL Language=" + i);
                    wrongLang = false;
                    GameData.languageIndex = (byte) i;
                    TwinSpinCanvas.updateLanguageFlag();
                    break;
                }
            }
        }

        if (wrongLang) {
            GameData.log("DBG WHERE: I_Canvas - I_Canvas()");
            GameData.log("**** DESC: No language found");
        }

        // Returns true only when some code matched. The constructor sets languageReset when it
        // returns false.
        return !wrongLang;
    }

    // =========================================================================
    //  Player Update Callback
    // =========================================================================

    /**
     * Handles the music player's end of media event: loops or stops the track.
     *
     * @param p player instance
     * @param evt event string
     * @param evtData additional event data
     */
    public final void playerUpdate(Player p, String evt, Object evtData) {
        try {
            // Events are ignored once musicPlayer is null. The callback acts on p, the player that
            // sent the event.
            if (musicPlayer != null) {
                if (evt.equals(PlayerListener.END_OF_MEDIA)) {
                    GameData.log("* I_Canvas - playerUpdate END OF MEDIA");
                    if (loopMusic) {
                        // Starting a player that has reached the end of media plays it again from
                        // the beginning, which gives the loop.
                        p.start();
                    } else {
                        GameData.log("* I_Canvas - playerUpdate STOPPED!");
                        // Cleared so the next startMusic call plays track 14 again instead of
                        // assuming it is still running.
                        TwinSpinCanvas.currentSoundId = -1;
                        p.stop();
                        p.deallocate();
                    }
                }
            }
        } catch (Exception ex) {
            GameData.log("DBG WHERE: TwinSpin2 - playerUpdate()");
            GameData.log("**** DESC: " + ex.toString());
        }
    }

    // =========================================================================
    //  Game Data Loading
    // =========================================================================

    /**
     * Loads all level and object data arrays from the bundled resources.
     * Called once during initLayout().
     */
    private static void loadGameArrays() {
        // Both tables hold exactly 24 stages. The stream holds an int total, then for each stage a
        // byte count followed by count triples of ints, then for each stage a byte row count, a
        // byte column count and rows times columns bytes.
        levelEntries = new int[24][][];
        levelMaps = new byte[24][][];
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(GameData.resourceNames[16]));
            dis.readInt(); // skip total count (not needed for parsing)

            for (int i = 0; i < 24; i++) {
                // Read as a signed byte, so a stage can have at most 127 entries, and maps at most
                // 127 rows and columns.
                byte count = dis.readByte();
                levelEntries[i] = new int[count][];
                for (byte j = 0; j < count; j++) {
                    levelEntries[i][j] = new int[3];
                    for (int k = 0; k < 3; k++) {
                        levelEntries[i][j][k] = dis.readInt();
                    }
                }
            }

            for (int i = 0; i < 24; i++) {
                byte rows = dis.readByte();
                byte cols = dis.readByte();
                levelMaps[i] = new byte[rows][];
                for (byte r = 0; r < rows; r++) {
                    levelMaps[i][r] = new byte[cols];
                    for (byte c = 0; c < cols; c++) {
                        levelMaps[i][r][c] = dis.readByte();
                    }
                }
            }

            dis.close();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }

        // The values carry no tags, so the reads below must follow the file's order exactly.
        // Moving or adding one shifts every table after it.
        try {
            TwinSpin2.openResource(15);
            levelTimes = TwinSpinCanvas.readIntArray();
            levelSpeeds = TwinSpinCanvas.readIntArray();
            stripeColors = TwinSpinCanvas.readIntMatrix();
            sizeTable = TwinSpinCanvas.readIntMatrix();
            frameSet = TwinSpinCanvas.readIntArray2D();
            kindTable = TwinSpinCanvas.readIntArray();
            kindBase = TwinSpinCanvas.readIntArray();
            collidableTable = TwinSpin2.readBooleanArray();
            flipsTable = TwinSpin2.readBooleanArray();
            fallbackFrames = TwinSpinCanvas.readIntArray2D();
            fireFrames = TwinSpinCanvas.readIntArray2D();
            fallbackDurations = TwinSpinCanvas.readIntArray2D();
            teamTable = TwinSpinCanvas.readIntArray();
            reflectiveTable = TwinSpin2.readBooleanArray();
            teamByIndex = TwinSpinCanvas.readIntArray();
            hiddenTable = TwinSpin2.readBooleanArray();
            fixedTable = TwinSpin2.readBooleanArray();
            rangeTable = TwinSpinCanvas.readIntMatrix();
            solidTable = TwinSpin2.readBooleanArray();
            boostTable = TwinSpinCanvas.readIntArray();
            repeatTable = TwinSpin2.readBooleanArray();
            bumpTable = TwinSpinCanvas.readIntArray();
            kickTable = TwinSpinCanvas.readIntArray();
            frictionTable = TwinSpinCanvas.readIntArray();
            shieldedTable = TwinSpin2.readBooleanArray();
            splitTable = TwinSpin2.readBooleanArray();
            frameSetTable = TwinSpinCanvas.readIntArray4D();
            durationSetTable = TwinSpinCanvas.readIntArray4D();
            fireDurations = TwinSpinCanvas.readIntArray2D();
            idleFrames = TwinSpinCanvas.readIntArray2D();
            durationSet = TwinSpinCanvas.readIntArray2D();
            idleDurations = TwinSpinCanvas.readIntArray2D();
            livesTable = TwinSpinCanvas.readIntArray();
            interpTable = TwinSpinCanvas.readIntArray();
            speedTable = TwinSpinCanvas.readIntArray();
            spawnDurations = TwinSpinCanvas.readIntMatrix();
            pushTable = TwinSpinCanvas.readIntMatrix();
            anchorTable = TwinSpinCanvas.readIntMatrix();
            itemTypes = TwinSpinCanvas.readIntArray();
            itemBonus = TwinSpinCanvas.readIntArray();
            collectable = TwinSpin2.readBooleanArray();
            spawnFrames = TwinSpinCanvas.readIntMatrix();
            hitboxTable = TwinSpinCanvas.readIntMatrix();
            playerFlags = TwinSpinCanvas.readIntArray();
            statePriority = TwinSpinCanvas.readIntArray();
            priorityTable = TwinSpinCanvas.readIntArray();
            boostSeconds = TwinSpinCanvas.readIntArray();
            triggerFlags = TwinSpinCanvas.readIntArray();
            effectTable = TwinSpinCanvas.readIntArray();
            episodeFrames = TwinSpinCanvas.readIntArray();
            // Stage counts per episode, read as shorts. episodeOf walks them to find a stage's
            // episode.
            GameData.levelLengths = TwinSpin2.readShortArray();
            TwinSpin2.closeResource();
        } catch (Exception _ex) {
            return;
        }
    }

    // =========================================================================
    //  Table Readers
    // =========================================================================

    /**
     * This method reads an int array from the current resource file: a short length, then the ints.
     */
    public static int[] readIntArray() {
        // A file holding the short 3 and then three ints gives an array of length 3. A length of 0
        // gives an empty array.
        int[] array = new int[TwinSpin2.readShort()];
        for (int i = 0; i < array.length; i++) {
            array[i] = TwinSpin2.readInt();
        }
        return array;
    }

    /**
     * This method reads an int matrix from the current resource file: a short row count, a short
     * column count, then the ints row by row.
     */
    public static int[][] readIntMatrix() {
        int rows = TwinSpin2.readShort();
        // Every row shares one column count. Two rows by three columns reads six ints, row by row.
        int[][] matrix = new int[rows][TwinSpin2.readShort()];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < matrix[r].length; c++) {
                matrix[r][c] = TwinSpin2.readInt();
            }
        }
        return matrix;
    }

    /**
     * This method reads rows of any length from the current resource file: a short row count,
     * then each row as readIntArray() reads it.
     */
    public static int[][] readIntArray2D() {
        // Unlike readIntMatrix, each row carries its own length, so rows may differ in size.
        int[][] array = new int[TwinSpin2.readShort()][];
        for (int i = 0; i < array.length; i++) {
            array[i] = readIntArray();
        }
        return array;
    }

    /**
     * This method reads a four-level table from the current resource file: a short count, then for
     * each entry a short count of blocks that readIntArray2D() reads.
     */
    public static int[][][][] readIntArray4D() {
        // Each level has its own count. The innermost blocks come from readIntArray2D, so their
        // rows can differ in length too.
        int[][][][] array = new int[TwinSpin2.readShort()][][][];
        for (int i = 0; i < array.length; i++) {
            array[i] = new int[TwinSpin2.readShort()][][];
            for (int j = 0; j < array[i].length; j++) {
                array[i][j] = readIntArray2D();
            }
        }
        return array;
    }

    // =========================================================================
    //  Layout
    // =========================================================================

    /**
     * Sets the screen area from the canvas size.
     */
    public static void setCanvasSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // A shift by one halves the size: a width of 240 gives centerX 120, and an odd width of
        // 177 gives 88.
        centerX = width >> 1;
        centerY = height >> 1;
        halfWidth = centerX;
        halfHeight = centerY;
    }

    /**
     * Places the loading bar, the HUD and the panels from the screen size, sets the menu colours,
     * then loads the level tables.
     */
    public static void initLayout() {
        // One text line plus a 2-pixel gap. Menus, panels, the loading screen and the stage hint
        // all step by this height.
        rowHeight = TwinSpin2.fontHeight(smallFont) + 2;
        progressBarWidth = screenWidth - 40;
        progressBarX = 20;
        // The bar sits one row below the centre, and drawLoading puts its label one row above the
        // centre.
        progressBarY = centerY + rowHeight;
        // Leaves a 10-pixel margin each side. drawPanel wraps its text to this width less 8 pixels
        // of padding.
        panelWidth = screenWidth - 20;
        timerX = 2;
        scoreX = centerX;
        scoreY = 2;
        // Right edge of the lives counter. drawGame subtracts the text width so the counter ends
        // here.
        heartX = screenWidth - 2;
        heartY = 2;

        // Style settings for TwinSpin2's menu and scroll helpers. They are set before any menu is
        // built.
        TwinSpin2.arrowSize = 5;
        TwinSpin2.arrowMargin = 2;
        TwinSpin2.setItemSpacing(2);
        TwinSpin2.setSelectedColor(255, 220, 0);
        TwinSpin2.scrollFillRed = 255;
        TwinSpin2.scrollFillGreen = 255;
        TwinSpin2.scrollFillBlue = 255;
        TwinSpin2.scrollEdgeRed = 255;
        TwinSpin2.scrollEdgeGreen = 140;
        TwinSpin2.scrollEdgeBlue = 0;

        // Runs from the constructor, so the level tables are in memory before the game thread
        // starts.
        loadGameArrays();
    }

    /**
     * Advances the loading bar by one step and shows it at once.
     */
    public static void advanceProgress() {
        // Draws and flushes from the calling thread. loadResources calls it before the run loop
        // starts drawing frames.
        progress++;
        instance.drawLoading(instance.getGraphics());
        instance.flushGraphics();
    }

    /**
     * Returns the height of the soft-key bar at the bottom of the screen.
     */
    public static int getStatusBarHeight() {
        // One text line plus 2 pixels. drawSoftKeys and the stage hint place themselves from it.
        return TwinSpin2.fontHeight(smallFont) + 2;
    }

    // =========================================================================
    //  Softkey Command Stack
    // =========================================================================

    /**
     * Shows the soft keys of the given command, keeping the current one to come back to.
     */
    public static void pushCommand(byte command) {
        // The stack holds up to 10 saved commands. Every pop must follow a push, or the screen
        // must reset commandStackSize.
        commandStack[commandStackSize++] = currentCommand;
        setCommand(command);
    }

    /**
     * Shows again the soft keys of the command before the last push.
     */
    public static void popCommand() {
        // Restores the command saved by the matching push, such as the Pause keys of a stage after
        // the pause screen closes.
        setCommand(commandStack[--commandStackSize]);
    }

    private static void setCommand(byte command) {
        lastCommand = currentCommand;
        currentCommand = command;
        // A null label array hides that soft key. Command 4 has only a right label, so only Pause
        // is drawn.
        showSoftLeft = leftSoftLabels[command] != null;
        showSoftRight = rightSoftLabels[command] != null;
    }

    // =========================================================================
    //  Game Thread
    // =========================================================================

    public void startGameThread() {
        // run loops only while gameThread is the thread it runs on. Starting again makes a new
        // thread the current one, and the old thread ends after its frame.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void stopGameThread() {
        // Clearing the field ends run's loop after its current frame.
        gameThread = null;
        TwinSpin2.stopSound();
    }

    /**
     * Called when the MIDlet is paused: a stage in play goes to its pause screen.
     */
    public void pauseGame() {
        // Only a stage in play moves to its pause screen, so resuming lands on the pause panel
        // rather than straight back into play.
        if (gameState == STATE_PLAY) {
            showPause();
        }
        TwinSpin2.stopSound();
        setSuspended(true);
    }

    /**
     * Called when the MIDlet is started again after a pause.
     */
    public void resumeGame() {
        setSuspended(false);
        // Music plays again only on the menu screens, states 2 to 8. Loading, title, play, pause
        // and end stay silent.
        if (gameState >= STATE_LANGUAGE && gameState <= STATE_STAGES) {
            startMusic();
        }
    }

    public static void setSuspended(boolean suspend) {
        suspended = suspend;
        // The next frame's delta is measured from this moment, not from the last frame before the
        // change.
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * The game thread: loads the images and sounds, then updates and draws a frame every 40 ms.
     */
    public void run() {
        // The loop compares gameThread with this thread each pass, so stopGameThread or a new
        // start ends it.
        Thread current = Thread.currentThread();
        loadResources();
        lastTickTime = System.currentTimeMillis();
        while (gameThread == current) {
            long now = System.currentTimeMillis();
            // About 40 ms plus the frame's own work. While suspended, deltas are still measured
            // but nothing uses them.
            frameDelta = (int) (now - lastTickTime);
            lastTickTime = now;
            if (!suspended) {
                synchronized (renderLock) {
                    // Copied and cleared together under the lock, so a key pressed between the two
                    // steps is kept for the next frame.
                    newKeys = pressedKeys;
                    pressedKeys = 0;
                }
                // update runs before draw, so each drawn frame already reflects that frame's keys.
                update(now);
                draw(getGraphics(), now);
                flushGraphics();
            }
            try {
                // A fixed sleep, so the real period is 40 ms plus the time update and draw took.
                Thread.sleep(40);
            } catch (InterruptedException ex) {
            }
        }
    }

    private void loadResources() {
        // Neither update nor draw has a case for this state. The loading screen is drawn only by
        // advanceProgress during the loop below.
        gameState = STATE_LOADING;
        progress = 0;
        // One step per image and four for the sounds. Only the sound loads call advanceProgress.
        progressMax = GameData.images.length + 4;
        loading = true;
        for (int i = 0; i < GameData.images.length; i++) {
            TwinSpin2.retainImage(i);
        }
        // Sounds 11 to 14: the end sounds played by gameOver, stageWon and stageLost, and track
        // 14, the looping music of startMusic.
        for (int i = 11; i < 15; i++) {
            TwinSpin2.loadSoundData(i);
            advanceProgress();
        }
        loading = false;
        // stateStartTime starts the 3-second timeout of the title screen.
        gameState = STATE_TITLE;
        stateStartTime = System.currentTimeMillis();
    }

    // =========================================================================
    //  Input
    // =========================================================================

    /**
     * Turns a key into its input bit: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20 and 0x40 the
     * left and right soft keys, 0x80 the '*' key, 0x100 any other key.
     */
    private int keyBits(int keyCode) {
        // The raw codes -6 and -7 are matched before getGameAction, so these keys never count as a
        // direction or fire.
        switch (keyCode) {
            case -6:
                return 0x20;
            case -7:
                return 0x40;
            case KEY_STAR:
                return 0x80;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x10;
        }
        // Every other key still gives a non-zero bit. It can skip the title, dismiss the error
        // panel or start a frozen stage.
        return 0x100;
    }

    protected void keyPressed(int keyCode) {
        synchronized (renderLock) {
            // ORed, so several presses between two frames all reach the next update.
            pressedKeys |= keyBits(keyCode);
        }
    }

    // =========================================================================
    //  Screens
    // =========================================================================

    private void update(long now) {
        // the storage warning stays over every screen until a key is pressed
        if (failed) {
            // Any key dismisses the error. Until then update returns, so no screen runs
            // underneath.
            if (newKeys != 0) {
                failed = false;
            }
            return;
        }
        // the log console takes the keys while it is open
        if (GameData.logShown) {
            // Right soft key closes the log, '*' empties it, and any other key scrolls it.
            if ((newKeys & 0x40) != 0) {
                GameData.hideLog();
            } else if ((newKeys & 0x80) != 0) {
                GameData.clearLog();
            } else {
                GameData.updateScroll();
            }
            return;
        }
        int choice;
        switch (gameState) {
            case STATE_TITLE:
                // Leaves after any key or 3000 ms. A first run without a matched language goes to
                // the language menu.
                if (newKeys != 0 || now - stateStartTime > 3000) {
                    if (GameData.languageReset) {
                        showLanguages();
                    } else {
                        showMainMenu();
                    }
                }
                return;
            case STATE_LANGUAGE:
                // A non-negative result is the index of the chosen row. A negative result means
                // nothing was chosen this frame.
                choice = TwinSpin2.moveMenuSelection(newKeys, frameDelta);
                if (choice >= 0) {
                    GameData.languageIndex = (byte) choice;
                    GameData.languageReset = false;
                    updateLanguageFlag();
                    TwinSpin2.saveParameters();
                }
                // After a choice, or Back when opened from options, it returns to options if
                // menuSubIndex is 1, otherwise to the main menu. On a first run Back is ignored,
                // since that screen offers only OK.
                if (choice >= 0 || ((newKeys & 0x40) != 0 && menuSubIndex == 1)) {
                    if (menuSubIndex == 1) {
                        showOptions(0);
                    } else {
                        showMainMenu();
                    }
                }
                return;
            case STATE_MENU:
                // '*' on the main menu opens the log console, which then takes all keys.
                if ((newKeys & 0x80) != 0) {
                    GameData.showLog();
                    return;
                }
                if ((newKeys & 0x40) != 0) {
                    showQuit();
                    return;
                }
                // Case numbers follow the order of mainMenuItems built in showMainMenu.
                switch (TwinSpin2.moveMenuSelection(newKeys, frameDelta)) {
                    case 0:
                        showStages();
                        return;
                    case 1:
                        showRecords();
                        return;
                    case 2:
                        showText(GameData.helpTextLabels, 4);
                        return;
                    case 3:
                        showOptions(0);
                        return;
                    case 4:
                        showText(GameData.creditsTextLabels, 5);
                        return;
                    case 5:
                        showQuit();
                        return;
                }
                return;
            case STATE_TEXT:
            case STATE_RECORDS:
                if ((newKeys & 0x40) != 0) {
                    showMainMenu();
                } else {
                    TwinSpin2.updateScrollList(newKeys, frameDelta);
                }
                return;
            case STATE_OPTIONS:
                if ((newKeys & 0x40) != 0) {
                    showMainMenu();
                    return;
                }
                choice = TwinSpin2.moveMenuSelection(newKeys, frameDelta);
                // Row 0 opens the language menu with menuSubIndex 1, so it returns here
                // afterwards.
                if (choice == 0) {
                    menuSubIndex = 1;
                    showLanguages();
                } else if (choice == 1) {
                    GameData.musicEnabled = !GameData.musicEnabled;
                    if (GameData.musicEnabled) {
                        startMusic();
                    } else {
                        TwinSpin2.stopSound();
                    }
                } else if (choice == 2) {
                    // 1 minus the mode swaps 0 and 1. The short vibration lets the player feel the
                    // new setting.
                    GameData.vibrationMode = (byte) (1 - GameData.vibrationMode);
                    TwinSpin2.vibrate(300);
                }
                // After a toggle the settings are saved and the items rebuilt, so the row shows
                // its new on or off label and stays selected.
                if (choice > 0) {
                    TwinSpin2.saveParameters();
                    showOptions(choice);
                }
                return;
            case STATE_QUIT:
                // 0x30 is fire or the left soft key (Yes), which saves and exits. The right soft
                // key (No) goes back to the menu.
                if ((newKeys & 0x30) != 0) {
                    TwinSpin2.saveParameters();
                    midlet.exitApp();
                } else if ((newKeys & 0x40) != 0) {
                    showMainMenu();
                }
                return;
            case STATE_STAGES:
                if ((newKeys & 0x40) != 0) {
                    showMainMenu();
                    return;
                }
                choice = TwinSpin2.moveMenuSelection(newKeys, frameDelta);
                // stages after the split index are locked
                if (choice >= 0 && choice <= TwinSpin2.splitIndex) {
                    livesCount = 3;
                    score = 0;
                    startStage(choice);
                }
                return;
            case STATE_PLAY:
                // The right soft key pauses. The stage state is kept, and the pause screen draws
                // it frozen.
                if ((newKeys & 0x40) != 0) {
                    showPause();
                    return;
                }
                if (frozen) {
                    // the first key starts the stage and hands nothing over
                    if (newKeys != 0) {
                        frozen = false;
                    }
                    newKeys = 0;
                } else {
                    // The timer runs only after the first key. From 30000 ms, a 45 ms frame leaves
                    // 29955.
                    timeRemaining -= frameDelta;
                }
                // Counts down even while frozen. drawGame shows the life won panel only while it
                // is above 0.
                lifeWonTimer -= frameDelta;
                runFrame(now);
                // A win is checked before the timer, so popping the last target on the frame the
                // time runs out still wins.
                if (pendingCount <= 0) {
                    stageWon();
                } else if (timeRemaining <= 0) {
                    stageLost();
                }
                return;
            case STATE_PAUSE:
                // Fire or left soft: with menuSubIndex 0 the game resumes and the Pause keys come
                // back, and with 1 the quit is confirmed and it goes to the menu. The right soft
                // key switches between the pause text and the Yes/No question.
                if ((newKeys & 0x30) != 0) {
                    if (menuSubIndex == 0) {
                        popCommand();
                        gameState = STATE_PLAY;
                    } else {
                        showMainMenu();
                    }
                } else if ((newKeys & 0x40) != 0) {
                    if (menuSubIndex == 0) {
                        menuSubIndex = 1;
                        pushCommand((byte) 3);
                    } else {
                        menuSubIndex = 0;
                        popCommand();
                    }
                }
                return;
            case STATE_END:
                // Objects keep moving on the end screen, but the timer is no longer counted down.
                runFrame(now);
                // Closes after a key or 4000 ms. After a loss nextStage is the same stage, after a
                // win the next one, and -1 goes back to the menu.
                if ((newKeys & 0x30) != 0 || now - stateStartTime > 4000) {
                    if (nextStage >= 0) {
                        startStage(nextStage);
                    } else {
                        showMainMenu();
                    }
                }
                return;
        }
    }

    private void startMusic() {
        if (currentSoundId != 14) {
            TwinSpin2.playSound(14, true);
        }
    }

    private static void drawTitle(Graphics g, String[] labels) {
        // Drawn 4 pixels from the top, in the two rows that showMenu leaves free above the menu.
        TwinSpin2.drawTextInScreenCenter(g, TwinSpin2.getItemAt(labels), 4, 255, 255, 255, 1);
    }

    /**
     * Shows the given items as a centred vertical menu below the title, with no split.
     */
    private static void showMenu(String[] items) {
        // The menu starts two rows down to leave room for a title. A split at the item count
        // leaves every row selectable.
        TwinSpin2.initMenu(items, 0, rowHeight * 2, screenWidth, screenHeight - rowHeight * 2, 1, smallFont, 255, 255, 255, 1, true);
        TwinSpin2.setSplitIndex(items.length);
    }

    private void showMainMenu() {
        // Resets the soft-key stack and shows command 5 (OK/Quit), whatever screen came before.
        gameState = STATE_MENU;
        menuSubIndex = 0;
        commandStackSize = 0;
        setCommand((byte) 5);
        cameraMode = 0;
        mainMenuItems = new String[]{TwinSpin2.getItemAt(GameData.playLabels), TwinSpin2.getItemAt(GameData.recordsLabels),
                TwinSpin2.getItemAt(GameData.helpLabels), TwinSpin2.getItemAt(GameData.optionsLabels),
                TwinSpin2.getItemAt(GameData.creditsLabels), TwinSpin2.getItemAt(GameData.quitLabels)};
        showMenu(mainMenuItems);
        startMusic();
    }

    private void showLanguages() {
        gameState = STATE_LANGUAGE;
        // Opened from options, the screen shows OK/Back (command 2). On a first run it shows OK
        // alone (command 6).
        pushCommand(menuSubIndex == 1 ? (byte) 2 : (byte) 6);
        languageItems = GameData.languageNames;
        showMenu(languageItems);
        startMusic();
    }

    private void showOptions(int selected) {
        gameState = STATE_OPTIONS;
        menuSubIndex = 0;
        commandStackSize = 0;
        setCommand((byte) 2);
        soundToggleItems = GameData.musicEnabled ? GameData.onLabels : GameData.offLabels;
        vibrationToggleItems = GameData.vibrationMode != 0 ? GameData.onLabels : GameData.offLabels;
        optionsItems = new String[]{TwinSpin2.getItemAt(GameData.languageLabels) + ": " + TwinSpin2.getItemAt(GameData.languageNames),
                TwinSpin2.getItemAt(GameData.soundLabels) + ": " + TwinSpin2.getItemAt(soundToggleItems),
                TwinSpin2.getItemAt(GameData.vibrationLabels) + ": " + TwinSpin2.getItemAt(vibrationToggleItems)};
        showMenu(optionsItems);
        // Puts the cursor back on the row just toggled, so repeated toggles need no scrolling.
        TwinSpin2.selectMenuItem(selected);
    }

    private void showText(String[] labels, int flags) {
        gameState = STATE_TEXT;
        pushCommand((byte) 1);
        // The wrap width leaves the 4-pixel margins and room for the two scroll arrows.
        wrappedText = TwinSpin2.wrapText(TwinSpin2.getItemAt(labels), screenWidth - 8 - TwinSpin2.arrowSize * 2, smallFont);
        TwinSpin2.initScrollList(wrappedText, 4, 4, screenWidth - 8, screenHeight - 8, flags, smallFont, 255, 255, 255, 1, true);
    }

    private void showRecords() {
        gameState = STATE_RECORDS;
        pushCommand((byte) 1);
        // The empty string gives a blank row between the heading and the three scores.
        statsItems = new String[]{TwinSpin2.getItemAt(GameData.recordsLabels), "",
                TwinSpin2.getItemAt(GameData.firstPlaceLabels) + "  " + GameData.recordScores[0],
                TwinSpin2.getItemAt(GameData.secondPlaceLabels) + "  " + GameData.recordScores[1],
                TwinSpin2.getItemAt(GameData.thirdPlaceLabels) + "  " + GameData.recordScores[2]};
        TwinSpin2.initScrollList(statsItems, 0, 0, screenWidth, screenHeight, 3, smallFont, 255, 255, 255, 1, true);
    }

    private void showQuit() {
        gameState = STATE_QUIT;
        pushCommand((byte) 3);
    }

    /**
     * Returns the episode that holds the given stage, from the stage counts of GameData.levelLengths.
     */
    private static int episodeOf(int stage) {
        // first is the index of the first stage after the current episode. With counts
        // {5,5,5,5,4}, stage 7 passes 5 and moves to episode 1 with first 10, then stops, giving
        // 1. The stage must be below the sum of all counts.
        int episode = 0;
        for (int first = GameData.levelLengths[0]; stage >= first; first += GameData.levelLengths[++episode]) {
        }
        return episode;
    }

    private void showStages() {
        gameState = STATE_STAGES;
        pushCommand((byte) 2);
        // One row per stage. first tracks the first stage of the current episode, so stage 7 with
        // the counts above reads as stage 3 of its episode.
        stageItems = new String[levelEntries.length];
        int first = 0;
        for (int i = 0; i < stageItems.length; i++) {
            int episode = episodeOf(i);
            if (i > 0 && episode != episodeOf(i - 1)) {
                first = i;
            }
            stageItems[i] = TwinSpin2.getItemAt(episodeNames[episode]) + " - " + TwinSpin2.getItemAt(GameData.stageLabels) + " " + (i - first + 1);
        }
        wrappedText = TwinSpin2.wrapText(TwinSpin2.getItemAt(GameData.lockedStageLabels), screenWidth - 4, smallFont);
        // The lock hint lines are taken off the bottom of the menu area. draw stacks them just
        // above the soft-key bar.
        int hintHeight = rowHeight * wrappedText.length;
        TwinSpin2.initMenuExtended(stageItems, 0, rowHeight * 2, screenWidth, screenHeight - rowHeight * 2 - hintHeight, 1, smallFont,
                255, 255, 255, 120, 120, 120, 1, true, lastOpenStage);
    }

    private void showPause() {
        // menuSubIndex 0 shows the pause text first. The push keeps the Pause command so resuming
        // can pop back to it.
        gameState = STATE_PAUSE;
        menuSubIndex = 0;
        pushCommand((byte) 2);
    }

    // =========================================================================
    //  Stages
    // =========================================================================

    /**
     * Builds the given stage from its entries in out.dat and its map, and waits for the first key.
     */
    private void startStage(int stage) {
        levelIndex = stage;
        episode = episodeOf(stage);
        // Episode 2 needs at least 18 ints, and then copies entries 12 to 17.
        hasFrameCache = episodeFrames.length >= (episode + 1) * 6;
        if (hasFrameCache) {
            frameCache = new int[6];
            System.arraycopy(episodeFrames, episode * 6, frameCache, 0, 6);
        }
        GameObject.angularSpeed = levelSpeeds[stage];
        timeRemaining = levelTimes[stage];
        currentMap = levelMaps[stage];
        cellWidth = 270000;
        cellHeight = 270000;
        // Score carries over from earlier stages, so the stage's own points are measured from
        // here.
        baseScore = score;
        pendingCount = 0;
        // Each stage starts at the closest zoom.
        zoomScale = 300;
        cameraMode = 0;
        activeObjects.removeAllElements();
        removedObjects.removeAllElements();
        playerA = null;
        GameObject[] objects = new GameObject[levelEntries[stage].length];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new GameObject();
            objects[i].setIndex(levelEntries[stage][i][0]);
            // The first controlled object becomes playerA. Any later one becomes playerB, so with
            // three the last one wins.
            if (objects[i].isControlled()) {
                if (playerA == null) {
                    playerA = objects[i];
                } else {
                    playerB = objects[i];
                }
            }
            // keep the list in priority order, so that drawing goes from back to front
            for (insertIndex = 0; insertIndex < activeObjects.size()
                    && ((GameObject) activeObjects.elementAt(insertIndex)).getPriority() <= objects[i].getPriority(); insertIndex++) {
            }
            // The loop stops after the last object of equal or lower priority, so equal priorities
            // keep their level order. Priorities 1, 2, 2 with a new 2 insert it at index 3.
            activeObjects.insertElementAt(objects[i], insertIndex);
        }
        // The stage needs at least two controlled objects, since both partners are dereferenced
        // here.
        playerA.partner = playerB;
        playerB.partner = playerA;
        playerA.setControlled(true);
        for (int i = 0; i < objects.length; i++) {
            // Positions are set in a second pass, after every object exists and the partners are
            // linked.
            objects[i].placeAt(levelEntries[stage][i][1], levelEntries[stage][i][2]);
        }
        // a frame of no length gives every object its first animation before it is drawn
        frameDelta = 0;
        // Uses lastTickTime as the current time, since this runs inside update.
        runFrame(lastTickTime);
        // Objects hold still, the timer waits and drawGame shows the stage name until the first
        // key.
        frozen = true;
        lifeWonTimer = 0;
        commandStackSize = 0;
        // A new stage starts a fresh stack with only the Pause soft key.
        setCommand((byte) 4);
        gameState = STATE_PLAY;
        TwinSpin2.stopSound();
    }

    /**
     * One frame of play: ticks, moves and collides the objects, then moves the camera.
     */
    private void runFrame(long now) {
        long dt = frameDelta;
        // Applies the removals queued during the previous frame before anything ticks.
        for (Enumeration e = removedObjects.elements(); e.hasMoreElements(); ) {
            activeObjects.removeElement(e.nextElement());
        }
        removedObjects.removeAllElements();
        needsRefresh = false;
        for (int i = 0; i < activeObjects.size(); i++) {
            ((GameObject) activeObjects.elementAt(i)).tick(now, dt);
        }
        // Every object ticks before any moves, so moves see the whole frame's updated state.
        for (int i = 0; i < activeObjects.size(); i++) {
            GameObject object = (GameObject) activeObjects.elementAt(i);
            if (object.isDriving()) {
                object.advance(now, dt);
            }
        }
        // Only controlled objects look for contacts. Their partner in a contact answers only when
        // it is tangible, so two controlled objects can each run both sides.
        for (int i = 0; i < activeObjects.size(); i++) {
            GameObject object = (GameObject) activeObjects.elementAt(i);
            if (!object.isControlled()) {
                continue;
            }
            for (int j = 0; j < activeObjects.size(); j++) {
                GameObject other = (GameObject) activeObjects.elementAt(j);
                if (other != object && object.isBlockedBy(other) && object.collideWith(other)) {
                    object.interact(other, now, dt);
                    if (other.isTangible()) {
                        other.interact(object, now, dt);
                    }
                }
            }
        }
        if (focusObject != null) {
            targetX = focusObject.getX();
            targetY = focusObject.getY();
        }
        // Moves followPercent of the gap each frame, which gives a smooth follow that slows as it
        // closes in.
        cameraX += (targetX - cameraX) * followPercent / 100;
        cameraY += (targetY - cameraY) * followPercent / 100;
    }

    /**
     * Shows the result of the stage, its lines parted by '=', then goes on to the given stage, or
     * to the menu when it is -1.
     */
    private void endStage(int next, String text) {
        nextStage = next;
        // The end screen's 4-second timeout counts from this frame's time.
        stateStartTime = lastTickTime;
        gameState = STATE_END;
        setCommand((byte) 6);
        endText = text;
    }

    private void stageWon() {
        // Whole seconds left times 10: 12345 ms gives 12 seconds and 120 points.
        int bonus = (int) (timeRemaining / 1000) * 10;
        // Measured before the bonus, so the panel shows the stage's points and the bonus as
        // separate lines.
        pointsEarned = score - baseScore;
        addScore(bonus);
        cameraMode = 2;
        // Only a stage with a next one unlocks it. The last stage ends the run as a win through
        // gameOver.
        if (levelIndex + 1 < levelEntries.length) {
            if (lastOpenStage <= levelIndex) {
                lastOpenStage = levelIndex + 1;
            }
            TwinSpin2.playSound(12, false);
            endStage(levelIndex + 1, TwinSpin2.getItemAt(GameData.wonLabels) + "=" + TwinSpin2.getItemAt(GameData.pointsLabels)
                    + ": " + pointsEarned + "=+ " + bonus);
        } else {
            gameOver(GameData.wonLabels);
        }
    }

    private void stageLost() {
        // Losing costs a life. With lives left the same stage is played again, otherwise the run
        // ends.
        livesCount--;
        if (livesCount > 0) {
            TwinSpin2.playSound(13, false);
            endStage(levelIndex, TwinSpin2.getItemAt(GameData.lostLabels) + "=" + TwinSpin2.getItemAt(GameData.livesRemainingLabels)
                    + " " + livesCount);
        } else {
            gameOver(GameData.lostLabels);
        }
    }

    private void gameOver(String[] labels) {
        TwinSpin2.playSound(11, false);
        // The final score is offered to the record table before the end panel shows it.
        insertRecord(score);
        endStage(-1, TwinSpin2.getItemAt(labels) + "=" + TwinSpin2.getItemAt(GameData.pointsLabels) + ": " + score);
    }

    /**
     * Puts the score among the three records, moving the lower ones down, and saves them.
     */
    public static void insertRecord(int points) {
        // Records {500, 300, 100} with 400 points: index 0 fails, index 1 passes, 300 moves to
        // index 2 and 400 goes in at index 1, giving {500, 400, 300}. An equal score does not
        // enter, since the test is strict.
        for (int i = 0; i < 3; i++) {
            if (points > GameData.recordScores[i]) {
                for (int j = 2; j > i; j--) {
                    GameData.recordScores[j] = GameData.recordScores[j - 1];
                }
                GameData.recordScores[i] = points;
                TwinSpin2.saveParameters();
                return;
            }
        }
    }

    // =========================================================================
    //  World Services For GameObject
    // =========================================================================

    /**
     * Returns the kind of the map cell at the given world point, 0 outside the map.
     */
    private static int cellAt(int x, int y) {
        // Division truncates toward zero, so points just left of or above the map would still land
        // in column or row 0. The sign test below rules them out.
        int col = x / cellWidth;
        int row = y / cellHeight;
        // The row is checked before currentMap[row] is read, and each row's own length is checked,
        // so rows may differ in length.
        if (x < 0 || y < 0 || row >= currentMap.length || col >= currentMap[row].length) {
            return 0;
        }
        return currentMap[row][col];
    }

    /**
     * Looks at the cells under the object's leading edge on one axis. Leaves layerIndex at the
     * highest cell kind found there, and returns it only if that cell blocks (any kind but 0).
     */
    public static int findBlock(GameObject object, boolean vertical) {
        int kind;
        if (vertical) {
            // Probes half the height plus one unit past the centre, on the side away from homeY.
            // At y 1000 with homeY 800 and height 200, it probes y 1101, on both the left and
            // right sides.
            int edgeY = object.getY() + (object.getY() - object.homeY < 0 ? -1 : 1) * (object.getHeight() / 2 + 1);
            kind = Math.max(cellAt(object.getLeft(), edgeY), cellAt(object.getRight(), edgeY));
        } else {
            int edgeX = object.getX() + (object.getX() - object.homeX < 0 ? -1 : 1) * ((object.getRight() - object.getLeft()) / 2 + 1);
            kind = Math.max(cellAt(edgeX, object.getTop()), cellAt(edgeX, object.getBottom()));
        }
        // Always set, including 0 when both probes hit open floor.
        object.layerIndex = kind;
        return kind != 0 ? kind : -1;
    }

    /**
     * Returns the kind of a blocking cell that the object overlaps, or -1 when it is free.
     */
    public int findNext(GameObject object) {
        // Tests all four corners of the object's box. The highest cell kind found decides the
        // result.
        int kind = Math.max(Math.max(cellAt(object.getLeft(), object.getTop()), cellAt(object.getRight(), object.getTop())),
                Math.max(cellAt(object.getLeft(), object.getBottom()), cellAt(object.getRight(), object.getBottom())));
        return kind != 0 ? kind : -1;
    }

    /**
     * Turns a world length into pixels; the view zooms out as zoomScale grows from 300 to 600.
     */
    public static int scaleSize(int size) {
        // The long product keeps size times 600 from overflowing. At zoomScale 300 a length is
        // drawn twice as large as at 600.
        return (int) ((long) size * 600 / zoomScale / GameData.unitsPerPixel);
    }

    public int toScreenX(int x) {
        // The camera's world point is drawn at the screen centre.
        return centerX + scaleSize(x - cameraX);
    }

    public int toScreenY(int y) {
        return centerY + scaleSize(y - cameraY);
    }

    public int getLeftEdge() {
        // The inverse of scaleSize for half the screen: the world point shown at the left screen
        // edge.
        return cameraX - halfWidth * zoomScale * GameData.unitsPerPixel / 600;
    }

    public int getRightEdge() {
        return cameraX + halfWidth * zoomScale * GameData.unitsPerPixel / 600;
    }

    public int getTopEdge() {
        return cameraY - halfHeight * zoomScale * GameData.unitsPerPixel / 600;
    }

    public int getBottomEdge() {
        return cameraY + halfHeight * zoomScale * GameData.unitsPerPixel / 600;
    }

    public TwinSpinCanvas getViewport() {
        return this;
    }

    /**
     * Puts the camera at once on the given world point.
     */
    public void setCenter(int x, int y) {
        // Jumps with no easing, since the target and position match and runFrame's step is then
        // zero.
        cameraX = x;
        targetX = x;
        cameraY = y;
        targetY = y;
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    /**
     * Goes from low to high and back over each period of the given time.
     */
    public static int interpolate(long now, int period, int low, int high) {
        // Rises from low to high over the first half of the period, then falls back. For period
        // 1000 from 0 to 10, times 1250 and 1750 both give 5. The period must be at least 2, or
        // half is 0.
        int phase = (int) (now % period);
        int half = period / 2;
        if (phase > half) {
            phase = period - phase;
        }
        return low + (int) ((long) (high - low) * phase / half);
    }

    public void addScore(int points) {
        score += points;
    }

    /**
     * A pick-up's bonus adds seconds to the stage timer.
     */
    public void addBonus(int seconds) {
        // Seconds are turned into the timer's milliseconds, so 5 adds 5000 ms.
        timeRemaining += seconds * 1000L;
    }

    /**
     * Item type 1 wins a life.
     */
    public void collectItem(int type) {
        if (type == 1) {
            livesCount++;
            // The life won panel shows for 2000 ms of play.
            lifeWonTimer = 2000;
        }
    }

    /**
     * A finished target counts down the targets left to pop.
     */
    public void registerObject(GameObject object) {
        pendingCount--;
    }

    public void removeObject(GameObject object) {
        // Queued only. runFrame takes it out at the start of the next frame, so a removal during
        // the loops leaves their indices valid.
        removedObjects.addElement(object);
    }

    public void setControlledObject(GameObject object) {
        focusObject = object;
    }

    /**
     * Busy while the stage is not in play: the spinners take no input.
     */
    public boolean isBusy() {
        return gameState != STATE_PLAY;
    }

    /**
     * A flash of the screen for a hit block or bumper.
     */
    public void playPickupEffect() {
        // drawGame turns this into a white frame that fades over four frames.
        fadeLevel = 0;
    }

    // =========================================================================
    //  Drawing
    // =========================================================================

    private void drawLoading(Graphics g) {
        GameData.fillScreen(g, 0, 0, 0);
        g.setFont(smallFont);
        TwinSpin2.drawTextInScreenCenter(g, TwinSpin2.getItemAt(GameData.loadingLabels), centerY - rowHeight, 255, 255, 255, 0);
        TwinSpin2.setColorComponents(g, 255, 255, 255);
        g.drawRect(progressBarX, progressBarY, progressBarWidth, 6);
        // progressMax must be above 0. The fill grows with each advanceProgress call.
        g.fillRect(progressBarX, progressBarY, progressBarWidth * progress / progressMax, 6);
    }

    private void draw(Graphics g, long now) {
        // The clip is reset every frame, since the drawing helpers may narrow it.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setFont(smallFont);
        switch (gameState) {
            case STATE_TITLE:
                GameData.fillScreen(g, 0, 0, 0);
                TwinSpin2.drawSprite(g, 10, centerX - (TwinSpin2.getImageWidth(10) >> 1), centerY - TwinSpin2.getImageHeight(10), 0);
                TwinSpin2.drawSprite(g, 7, centerX - (TwinSpin2.getImageWidth(7) >> 1), centerY + rowHeight, 0);
                break;
            case STATE_LANGUAGE:
                GameData.fillScreen(g, 20, 30, 90);
                drawTitle(g, GameData.languageLabels);
                TwinSpin2.paintMenu(g);
                break;
            case STATE_MENU:
                GameData.fillScreen(g, 20, 30, 90);
                TwinSpin2.paintMenu(g);
                break;
            case STATE_OPTIONS:
                GameData.fillScreen(g, 20, 30, 90);
                drawTitle(g, GameData.optionsLabels);
                TwinSpin2.paintMenu(g);
                break;
            case STATE_STAGES:
                GameData.fillScreen(g, 20, 30, 90);
                drawTitle(g, GameData.chooseLevelLabels);
                TwinSpin2.paintMenu(g);
                // Lines are stacked upward from the soft-key bar, so the last line sits just above
                // it.
                for (int i = 0; i < wrappedText.length; i++) {
                    TwinSpin2.drawTextInScreenCenter(g, wrappedText[i], screenHeight - getStatusBarHeight() - rowHeight * (wrappedText.length - i), 160, 160, 160, 0);
                }
                break;
            case STATE_TEXT:
            case STATE_RECORDS:
                GameData.fillScreen(g, 20, 30, 90);
                TwinSpin2.paintScrollList(g);
                break;
            case STATE_QUIT:
                GameData.fillScreen(g, 20, 30, 90);
                TwinSpin2.drawTextInScreenCenter(g, TwinSpin2.getItemAt(GameData.quitConfirmLabels), centerY, 255, 255, 255, 1);
                break;
            case STATE_PLAY:
            case STATE_PAUSE:
            case STATE_END:
                drawGame(g, now);
                break;
        }
        // Soft keys go over every screen. The error panel and the log come after them, so they
        // cover it.
        drawSoftKeys(g);
        if (failed) {
            drawPanel(g, errorMessage);
        }
        if (GameData.logShown) {
            // The log blanks the whole screen and then draws the soft keys again on top.
            GameData.fillScreen(g, 0, 0, 0);
            int lineHeight = TwinSpin2.fontHeight(smallFont);
            for (int i = 0; i < GameData.logCount; i++) {
                TwinSpin2.drawTextStyled(g, GameData.logEntries[i], GameData.scrollX, GameData.scrollY + i * lineHeight, 0, 255, 0, 0);
            }
            drawSoftKeys(g);
        }
    }

    private void drawSoftKeys(Graphics g) {
        int y = screenHeight - getStatusBarHeight() + 1;
        if (showSoftLeft) {
            TwinSpin2.drawTextStyled(g, TwinSpin2.getItemAt(leftSoftLabels[currentCommand]), 2, y, 255, 255, 255, 1);
        }
        if (showSoftRight) {
            String label = TwinSpin2.getItemAt(rightSoftLabels[currentCommand]);
            TwinSpin2.drawTextStyled(g, label, screenWidth - 2 - TwinSpin2.textWidth(smallFont, label), y, 255, 255, 255, 1);
        }
    }

    /**
     * Draws the given text wrapped and centred in a framed panel in the middle of the screen.
     */
    private void drawPanel(Graphics g, String text) {
        // Wraps only when the text changes and keeps the lines, so a panel shown for many frames
        // is wrapped once.
        if (!text.equals(panelText)) {
            panelText = text;
            panelLines = TwinSpin2.wrapText(text, panelWidth - 8, smallFont);
        }
        // One row per line plus 4 pixels of padding above and below.
        int height = rowHeight * panelLines.length + 8;
        TwinSpin2.setColorComponents(g, 0, 0, 0);
        g.fillRect(centerX - panelWidth / 2, centerY - height / 2, panelWidth, height);
        TwinSpin2.setColorComponents(g, 255, 255, 255);
        g.drawRect(centerX - panelWidth / 2, centerY - height / 2, panelWidth, height);
        for (int i = 0; i < panelLines.length; i++) {
            TwinSpin2.drawTextInScreenCenter(g, panelLines[i], centerY - height / 2 + 4 + i * rowHeight, 255, 255, 255, 0);
        }
    }

    private void drawGame(Graphics g, long now) {
        // The floor colour fills the screen, and only non-zero cells are drawn over it.
        TwinSpin2.setColorRgb(g, cellColors[0]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int r = 0; r < currentMap.length; r++) {
            for (int c = 0; c < currentMap[r].length; c++) {
                if (currentMap[r][c] != 0) {
                    mapOriginX = toScreenX(c * cellWidth);
                    mapOriginY = toScreenY(r * cellHeight);
                    TwinSpin2.setColorRgb(g, cellColors[currentMap[r][c]]);
                    // Each width and height comes from the next cell's screen edge, so adjacent
                    // cells meet without gaps from rounding.
                    fillRect(g, mapOriginX, mapOriginY, toScreenX((c + 1) * cellWidth) - mapOriginX, toScreenY((r + 1) * cellHeight) - mapOriginY);
                }
            }
        }
        // A paused game draws its objects with no elapsed time, so their animation holds still.
        long dt = gameState == STATE_PAUSE ? 0 : frameDelta;
        for (int i = 0; i < activeObjects.size(); i++) {
            ((GameObject) activeObjects.elementAt(i)).renderLinked(g, now, dt);
        }
        // a hit flashes a white frame that fades out
        if (fadeLevel < 100) {
            TwinSpin2.setColorComponents(g, 255, 255, 255);
            g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
            fadeLevel += 25;
        }
        // Rounds up, so 12001 ms shows 13 and only 0 or less shows 0.
        TwinSpin2.drawTextStyled(g, String.valueOf((timeRemaining + 999) / 1000), timerX, scoreY, 255, 255, 255, 1);
        TwinSpin2.drawTextCentered(g, String.valueOf(score), scoreX, scoreY, 255, 255, 255, 1);
        String lives = "x" + livesCount;
        TwinSpin2.drawTextStyled(g, lives, heartX - TwinSpin2.textWidth(smallFont, lives), heartY, 255, 80, 80, 1);
        if (gameState == STATE_PLAY && frozen) {
            // stageItems always exists here, since a stage can only start from the stage menu,
            // which builds it.
            drawPanel(g, stageItems[levelIndex]);
        } else if (lifeWonTimer > 0) {
            drawPanel(g, TwinSpin2.getItemAt(GameData.lifeWonLabels));
        }
        if (gameState == STATE_PAUSE) {
            // The pause panel shows either the pause text or the quit question, following
            // menuSubIndex.
            drawPanel(g, TwinSpin2.getItemAt(menuSubIndex == 0 ? GameData.pauseLabels : GameData.menuConfirmLabels));
        } else if (gameState == STATE_END) {
            drawPanel(g, endText);
        }
    }
}
