import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas handling rendering, input, state transitions, and level logic.
 * World coordinates are converted to screen pixels through GameData.maxScore.
 */
public final class TwinSpinCanvas extends GameCanvas implements Runnable, PlayerListener {

    // -- Audio tracking --
    public static boolean loopMusic;
    public static boolean soundEnabled;
    public static int currentSoundId = -1;

    // -- Sound/music player --
    public static Player musicPlayer;

    // -- Full device canvas dimensions --
    public static int canvasWidth;
    public static int canvasHeight;
    public static int offsetX;
    public static int offsetY;

    // -- Screen area used for menus --
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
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
    public static int frameDelta;
    public static int gameTime;
    public static int idleTime;

    // -- Error state --
    public static boolean failed;
    public static String errorMessage;

    // -- Softkey command stack --
    public static int commandStackSize;
    public static byte currentCommand;
    public static byte lastCommand;
    public static boolean showSoftLeft;
    public static boolean showSoftRight;

    // -- Input key flags --
    public static int heldKeys;
    public static int pressedKeys;
    public static int newKeys;

    // -- Pause flag --
    public boolean paused;

    // -- Loading progress indicator --
    public static boolean loading;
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

    // -- Camera movement speed --
    public static int moveSpeed = 300;

    // -- Menu item arrays --
    public String[] mainMenuItems;
    public String[] optionsItems;
    public String[] soundToggleItems;
    public String[] musicToggleItems;
    public String[] languageItems;
    public static byte[] commandStack = new byte[10];

    public static final Font smallFont = GameData.smallFontData;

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
    public int fadeLevel = 100;

    // -- Install bar layout; evaluated when the class loads, before the canvas size is known --
    private static final int loadingBarY = canvasHeight - 6;
    /**
     * Same as loadingBarY: with canvasWidth still 0 at class load, this is -6.
     */
    private static final int loadingBarWidth = canvasWidth - 6;
    /**
     * Derived from the class-load value of loadingBarY, so it is -36 regardless of the device
     * screen.
     */
    private static final int loadingTextY = loadingBarY - 30;

    private int checkerOffset;

    // -- Level timer --
    public static long levelDuration = 30000L;

    // -- Game objects --
    protected Vector activeObjects = new Vector();
    protected Vector pendingObjects = new Vector();
    protected Vector removedObjects = new Vector();

    // -- Map/grid layout --
    private static int mapOriginX;
    private static int mapOriginY;
    private static int mapStartCol;
    private static int mapStartRow;
    private static byte[][] currentMap;
    private static int cellWidth;
    private static int cellHeight;

    // -- HUD counters --
    protected int livesCount;
    protected int score;
    protected int baseScore;

    // -- Stage selection and high score menu items --
    public String[] stageItems;
    public String[] statsItems;

    // -- Player objects --
    private GameObject playerA;
    private GameObject playerB;
    private GameObject focusObject;

    // -- Round result tracking --
    public int pointsEarned;
    public int coinsEarned;
    public long timeRemaining;
    public long stateStartTime;

    // -- Game state machine --
    public int gameState;
    public int nextState;
    public boolean stateEntering = true;
    public boolean timerRunning = false;

    // -- Exit target reference --
    public GameObject exitTarget;
    public int pendingCount;

    public static byte screenState = 1;

    // -- Install progress bar --
    protected static boolean showInstallBar = false;
    public static int installStepCount = 1;
    public static int installStep = -1;

    public int levelIndex;
    public int levelId;
    private boolean introFinished;
    public static boolean skipLoading = false;
    /** Index into frameTable for the current episode being played. */
    public int episode = 0;

    public static String[] wrappedText;

    // -- Level data read from resources --
    public static int[][][] levelEntries;
    public static byte[][][] levelMaps;
    public static int[] levelTimes;
    public static int[] levelSpeeds;
    public static int[] ammoCounts;
    public static int[] cooldowns;
    public static int[][] tileCodes;
    public static int[][] tileSizes;
    public static int[] spriteTypes;
    public static int[] spriteStarts;
    public static boolean[] solidFlags;
    public static boolean[] pushFlags;
    public static int[][] moveFrames;
    public static int[][] tileFrames;
    public static int[][] spriteFrames;
    public static int[][] spriteAnchors;
    public static int[] spriteCounts;
    public static boolean[] spriteReverse;
    public static int[] spriteFlags;
    public static boolean[] spriteLocked;
    public static boolean[] spriteHidden;
    public static int[][] spriteSpeeds;
    public static boolean[] spriteSolid;
    public static int[] spriteBoost;
    public static boolean[] spriteLoop;
    public static int[] jumpTable;
    public static int[] fireTable;
    public static int[] fallTable;
    public static boolean[] hazardFlags;
    public static boolean[] bumpFlags;
    public static int[][][][] animSequences;
    public static int[][] hitboxes;
    public static int[][] hitboxSizes;
    public static boolean[] stickyFlags;
    public static int[][][][] animFrames;
    public static int[][] pathPoints;
    public static int[][] hitboxOffsets;
    public static int[] pathLengths;
    public static int[][] fireTimes;
    public static int[][] pathSpeeds;
    public static int[] repeatCounts;
    public static int[] repeatDelays;
    public static int[][] groupExits;
    public static int[] tileTypes;
    public static int[] tileHeights;
    public static int[] tileWidths;
    public static int[] tileSolid;
    public static int[] tileBlocked;
    public static int[] tileMarks;
    public static int[] tileValues;
    public static int[][] lookTable;
    public static int[][] groupCells;

    public Object renderLock = new Object();

    // -- Tile image indices for the menu background --
    public static int[] activeTiles;
    public static int[] defaultTiles;
    public static boolean languageChanged;

    public static int insertIndex;
    public static int insertIndex2;

    // -- Camera --
    private int cameraX = 1000000;
    private int cameraY = 1000000;
    private int targetX = 1000000;
    private int targetY = 1000000;

    public int livesBackup;
    public static boolean levelStarted;
    private int edgeMargin = 10;
    public static long introDelay;
    protected int cameraMode = 0;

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
        // false keeps key events delivered through keyPressed/keyReleased instead of suppressing
        // them for getKeyStates polling.
        super(false);

        setFullScreenMode(true);

        // instance must be set before anything that reads it; loadGameArrays uses
        // instance.getClass() to open resources.
        TwinSpinCanvas.instance = this;
        TwinSpinCanvas.midlet = midlet;

        // Read after setFullScreenMode so the size includes the area freed by full screen mode.
        TwinSpinCanvas.canvasWidth = getWidth();
        TwinSpinCanvas.canvasHeight = getHeight();

        setSuspended(false);
        errorMessage = null;
        failed = false;

        setCanvasSize(TwinSpinCanvas.canvasWidth, TwinSpinCanvas.canvasHeight);

        // Load previously saved parameters
        if (!TwinSpin2.loadParameters2()) {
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
        // Called on both paths because loaded parameters may have changed languageIndex without
        // the flag being recomputed.
        updateLanguageFlag();

        commandStackSize = 0;
        currentCommand = 0;
        lastCommand = 0;
        showSoftLeft = false;
        showSoftRight = false;
        TwinSpin2.saveParameters2();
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
        // Assumes every language code has at least two characters; a shorter code throws
        // ArrayIndexOutOfBoundsException on lang[1].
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
        // Stays true until some supported code is found as a prefix of the locale.
        boolean wrongLang = true;
        String deviceLanguage = System.getProperty("microedition.locale");

        if (deviceLanguage != null) {
            char[] dl = deviceLanguage.toCharArray();
            GameData.log("* I_Canvas - setDeviceDefaultLanguage() - Device language=" + deviceLanguage);
            char[] ll;
            // The first matching code in languageCodes wins, so a shorter code listed earlier
            // shadows longer ones sharing its prefix.
            for (int i = 0; i < GameData.languageCodes.length; i++) {
                ll = GameData.languageCodes[i].toCharArray();
                // A locale shorter than the code cannot contain it as a prefix, and skipping also
                // keeps dl[j] in bounds.
                if (dl.length < ll.length) {
                    continue;
                }

                int j = 0;
                for (; j < ll.length; j++) {
                    if (dl[j] != ll[j]) {
                        break;
                    }
                }
                // j reaches ll.length only when every character matched, so a code like "en"
                // matches "en-US" as a prefix.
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
            if (musicPlayer != null) {
                if (evt.equals(PlayerListener.END_OF_MEDIA)) {
                    GameData.log("* I_Canvas - playerUpdate END OF MEDIA");
                    // Restarting on END_OF_MEDIA is how looping is done, instead of the player's
                    // own loop count.
                    if (loopMusic) {
                        p.start();
                    } else {
                        GameData.log("* I_Canvas - playerUpdate STOPPED!");
                        // Reset to -1 so callers see that no track is playing.
                        TwinSpinCanvas.currentSoundId = -1;
                        p.stop();
                        // Releases the player's resources; it has to be realized and prefetched
                        // again before the next start.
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
        // The 24 slots must match the number of entry blocks and map blocks in the resource; fewer
        // blocks end in an EOFException.
        levelEntries = new int[24][][];
        levelMaps = new byte[24][][];
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(GameData.resourceNames[16]));
            dis.readInt(); // skip total count (not needed for parsing)

            for (int i = 0; i < 24; i++) {
                // Counts are signed bytes, so a stored value above 127 reads as negative and makes
                // the array allocation throw.
                byte count = dis.readByte();
                levelEntries[i] = new int[count][];
                for (byte j = 0; j < count; j++) {
                    // Every entry is exactly three ints wide.
                    levelEntries[i][j] = new int[3];
                    for (int k = 0; k < 3; k++) {
                        levelEntries[i][j][k] = dis.readInt();
                    }
                }
            }

            // All 24 maps follow the entry blocks in the same stream, so the two loops must stay
            // in this order.
            for (int i = 0; i < 24; i++) {
                byte rows = dis.readByte();
                byte cols = dis.readByte();
                levelMaps[i] = new byte[rows][];
                // Row and column indices are bytes, so a dimension up to 127 works; a larger one
                // turns negative and the allocation fails.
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

        try {
            // The reads below follow the field order of resource 15 exactly; adding, removing or
            // reordering one shifts every later field.
            TwinSpin2.openResource(15);
            levelTimes = TwinSpinCanvas.readIntArray();
            levelSpeeds = TwinSpinCanvas.readIntArray();
            tileCodes = TwinSpinCanvas.readIntMatrix();
            tileSizes = TwinSpinCanvas.readIntMatrix();
            tileFrames = TwinSpinCanvas.readIntArray2D();
            spriteTypes = TwinSpinCanvas.readIntArray();
            spriteStarts = TwinSpinCanvas.readIntArray();
            solidFlags = TwinSpin2.readBooleanArray();
            pushFlags = TwinSpin2.readBooleanArray();
            spriteFrames = TwinSpinCanvas.readIntArray2D();
            moveFrames = TwinSpinCanvas.readIntArray2D();
            spriteAnchors = TwinSpinCanvas.readIntArray2D();
            spriteCounts = TwinSpinCanvas.readIntArray();
            spriteReverse = TwinSpin2.readBooleanArray();
            spriteFlags = TwinSpinCanvas.readIntArray();
            spriteLocked = TwinSpin2.readBooleanArray();
            spriteHidden = TwinSpin2.readBooleanArray();
            spriteSpeeds = TwinSpinCanvas.readIntMatrix();
            spriteSolid = TwinSpin2.readBooleanArray();
            spriteBoost = TwinSpinCanvas.readIntArray();
            spriteLoop = TwinSpin2.readBooleanArray();
            jumpTable = TwinSpinCanvas.readIntArray();
            fireTable = TwinSpinCanvas.readIntArray();
            fallTable = TwinSpinCanvas.readIntArray();
            hazardFlags = TwinSpin2.readBooleanArray();
            bumpFlags = TwinSpin2.readBooleanArray();
            animFrames = TwinSpinCanvas.readIntArray4D();
            animSequences = TwinSpinCanvas.readIntArray4D();
            pathPoints = TwinSpinCanvas.readIntArray2D();
            hitboxes = TwinSpinCanvas.readIntArray2D();
            hitboxOffsets = TwinSpinCanvas.readIntArray2D();
            hitboxSizes = TwinSpinCanvas.readIntArray2D();
            ammoCounts = TwinSpinCanvas.readIntArray();
            cooldowns = TwinSpinCanvas.readIntArray();
            pathLengths = TwinSpinCanvas.readIntArray();
            fireTimes = TwinSpinCanvas.readIntMatrix();
            lookTable = TwinSpinCanvas.readIntMatrix();
            pathSpeeds = TwinSpinCanvas.readIntMatrix();
            repeatCounts = TwinSpinCanvas.readIntArray();
            repeatDelays = TwinSpinCanvas.readIntArray();
            stickyFlags = TwinSpin2.readBooleanArray();
            groupCells = TwinSpinCanvas.readIntMatrix();
            groupExits = TwinSpinCanvas.readIntMatrix();
            tileTypes = TwinSpinCanvas.readIntArray();
            tileHeights = TwinSpinCanvas.readIntArray();
            tileWidths = TwinSpinCanvas.readIntArray();
            tileSolid = TwinSpinCanvas.readIntArray();
            tileBlocked = TwinSpinCanvas.readIntArray();
            tileMarks = TwinSpinCanvas.readIntArray();
            tileValues = TwinSpinCanvas.readIntArray();
            GameData.levelLengths = TwinSpin2.readLevelLengths();
            TwinSpin2.closeResource();
        } catch (Exception _ex) {
            return;
        }
    }
}
