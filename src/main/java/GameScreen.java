/*
 * Runs a side-scrolling action game on a MIDP canvas. updateScene is called each frame: it turns
 * keys into action codes, steps the current mode and drives start-up loading, menus, text panels
 * and play, while renderFrame draws whatever that mode shows. One static state number selects the
 * mode. Most changes between modes wait for two sliding panels, moved by updatePanels toward
 * targets set by slidePanelsTo, to settle first. Levels are read from a packed bit stream by
 * loadLevel over several frames, filling parallel arrays and a per-tile flag grid that movement,
 * collision and triggers all read; during play updatePlay moves the player through that grid in
 * fixed-point steps and then updates effects, units, bodies, props, traps and blocks.
 */
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends SpriteFontCanvas {
    /**
     * Menu object shared by every screen. The code here resets it, sets the static
     * ImageCache.screen and activeScreen fields, and calls select, update and paint on it while
     * states 80 and 102 run.
     */
    private static ImageCache imageCache;
    /**
     * Copied from controller.isSoundOn() when state 79 starts the menu music. The constructor
     * turns the controller's sound off, and it stays off until the prompt in state 8 is answered.
     */
    public static boolean soundOn = false;
    public final Controller controller;
    public Sprite[] fontGlyphs;
    public Sprite[] menuPanelSprites;
    /**
     * Action code for keys first pressed this frame. updateScene sets it from the first key mask
     * that matches, and one mask overrides every other press with 29. It is 0 when no key is
     * pressed or no mask matched; every state reads this code rather than the raw keys.
     */
    private int pressedAction;
    /**
     * Same mapping as pressedAction but for keys still held down. Continuous input reads it, such
     * as walking in updatePlay, scrolling text in state 107 and fast typing in state 101.
     */
    private int heldAction;
    /**
     * Raw mask from getPressedKeys. It is kept because states 8 and 79 also test bit value 32768
     * directly and ignore the press while that bit is set.
     */
    private int pressedKeys;
    /**
     * Text ids drawn as the language list in state 78. The cursor index selects the string page:
     * 25600 plus the index. Index 0 keeps the page already loaded at loadStep 1.
     */
    private static int[] languageTextIds = {23, 24, 20, 22, 21, 19};
    private static int languageCursor = 0;
    /**
     * The midlet given to the constructor; it is kept only so the version text can read the
     * MIDlet-Version property.
     */
    private static BOND22MIDlet app;
    String upsellUrl;
    boolean upsellEnabled;
    /**
     * Set whenever menus or text screens need the whole background redrawn. clearScreen resets it
     * after filling the screen.
     */
    public boolean needsBackground = false;
    /**
     * Which loadLevel step runs next. Step 0 parses the map, steps 2 to 9 load sprite pages, and
     * step 10 reads the objects; at 11 updateScene finishes setting up the player. updatePanels
     * also waits for 10 or more before it shows a briefing.
     */
    private int levelLoadStep = 0;
    /**
     * Raised by updatePanels in state 1 once the panels rest, so that updateScene feeds loadLevel
     * one step per frame. slidePanelsTo clears it, so it must be set after any slide that starts
     * together with it.
     */
    public boolean loadPending = false;
    /**
     * Font line height in pixels, read once the glyphs are set. Text layout, panel targets and
     * soft key labels are placed in multiples of it.
     */
    public static int lineHeight;
    private static int halfLineHeight;
    /**
     * True only when the ENABLECHEATS property parses to 1. It unlocks the cheat keys in
     * updatePlay and makes loadGame set both level counters to 11.
     */
    private boolean cheatsEnabled;
    private boolean infiniteHealth = false;
    private boolean invulnerable = false;
    public int width = SpriteFontCanvas.screenWidth;
    private int height = SpriteFontCanvas.screenHeight;
    private static int halfWidth;
    public static int halfHeight;
    /**
     * Mode number that updateScene, updatePanels, renderFrame and onStateChanged all switch on.
     * Most changes to it are made inside updatePanels once both panels reach their targets.
     */
    public static int state;
    /**
     * State to return to when the pause state 102 closes. It is saved just before state is set to
     * 102 and is not overwritten when the current state is already 102, 107 or 77.
     */
    public int resumeState;
    /**
     * Step counter for start-up loading in state 0 (steps 0 to 14, then one more frame to finish)
     * and for font and language setup in state 78 (values 0, 1 and 2).
     */
    private int loadStep = 0;
    /**
     * Time of the current frame from getFrameTime. The timers treat it as milliseconds (the HUD
     * shows timeLeft / 1000 as seconds), and panels, camera, animations and movement all scale by
     * it.
     */
    private static int frameDelta;
    private static int scrollRepeatTimer;
    /**
     * One random int drawn each frame in the play and menu states. Its low bits choose hit effect
     * variants (10 + (frameRandom & 3)) and the side of each camera shake.
     */
    private static int frameRandom;
    /**
     * Created at start-up loadStep 0. spawnBody and the play and menu states use it, so no level
     * can run before that step.
     */
    private static Random rng;
    private Renderer renderer;
    private Image tileImage;
    /**
     * Camera top-left in world pixels, the whole part of cameraFixedX and cameraFixedY. Drawing
     * translates by it, and every cull test compares a sprite against it.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Output of getFrameBounds; the code reads [2] as width and [3] as height to size every placed
     * object.
     */
    private int[] coordsOut = new int[4];
    public Sprite[] bannerSprites;
    private Sprite[] progressBarSprites;
    private int briefingTextId = 0;
    private static boolean splashLoaded = false;
    private static boolean splashShowing = false;
    private static byte[] levelData;
    /**
     * Top panel height in pixels shifted left by 8, so it has 8 fractional bits. Comparing it with
     * topPanelTarget tells whether a slide has finished; drawOverlay shifts it back to pixels.
     */
    public int topPanelHeight;
    private int bottomPanelHeight;
    /**
     * Milliseconds still to wait, after both panels settle on a growing slide, before updatePanels
     * acts on the new position. slidePanelsTo sets it to 375 whenever a panel grows.
     */
    private int closedDelay;
    /**
     * True when the last slidePanelsTo call made either panel grow. Most changes in updatePanels
     * need this together with both panels being at their targets.
     */
    public boolean panelsClosing;
    private boolean dimmed;
    private boolean topPanelClosing;
    private boolean bottomPanelClosing;
    /**
     * Target for topPanelHeight in the same 8-bit fixed point. slidePanelsTo sets it to the pixel
     * height shifted left by 8.
     */
    public int topPanelTarget;
    private int bottomPanelTarget;
    /**
     * slideSpeed is the growth per millisecond of both panels in fixed point, and also the shrink
     * rate of the top panel; bottomOpenSpeed is the shrink rate of the bottom panel. Both are 80,
     * so a 40 ms frame moves a panel by 3200 units, which is 12.5 pixels.
     */
    private int slideSpeed;
    private int bottomOpenSpeed;
    public boolean active;
    /**
     * Panel targets saved on pause, in whole pixels, so the pause exit can pass them back to
     * slidePanelsTo, which shifts them left again.
     */
    private int savedTopPanelTarget;
    private int savedBottomPanelTarget;
    private boolean textClosed;
    public boolean showVersion;
    public boolean textRequested;
    public boolean topPanelOpened;
    private boolean briefingDone;
    private boolean nextLevelChosen;
    private boolean levelCompleted;
    private boolean quitChosen;
    private boolean retryChosen;
    public boolean textFromPause;
    private int boxCount;
    private boolean needsRepaint;
    private Image logoImage;
    private long logoStartTime;
    private boolean showBannerSprites = true;
    private boolean autoAdvance = true;
    /**
     * Camera shake. shakeOffset is the current offset in pixels; every shakeDelay milliseconds it
     * is applied, then reduced by one and its sign flipped, until it reaches zero.
     */
    private int shakeOffset = 0;
    private int shakeTimer = 0;
    private int shakeDelay = 200;
    private static int halfScreenWidth = SpriteFontCanvas.screenWidth >> 1;
    /**
     * Vertical distance from the top of the view down to the player: camera Y is set to playerY
     * minus this value. For a 208 pixel high screen it is 208 - 52 - 13 - 14 = 129.
     */
    private static int floorOffset = SpriteFontCanvas.screenHeight - (SpriteFontCanvas.screenHeight >> 2) - (SpriteFontCanvas.screenHeight >> 4) - 14;
    /**
     * Largest camera position, which is the map size in pixels minus the screen size. It is set
     * when the map is read, and moveCamera clamps the camera to it.
     */
    private int maxCameraX;
    private int maxCameraY;
    /**
     * Number of camera stop points from object type 6. It is -1 before a level and after
     * unloadLevel, so the stop loop in moveCamera runs zero times.
     */
    private int cameraStopCount = -1;
    private int[] cameraStopX;
    private int[] cameraStopY;
    private boolean[] cameraStopIsMax;
    private boolean[] cameraStopOnY;
    private int pathHead = 0;
    private int pathLength = 0;
    private static Sprite[] hudSprites;
    /**
     * Camera position with 8 fractional bits. moveCamera adds scaled steps to these values and
     * gets cameraX and cameraY by shifting right 8, so slow motion of less than a pixel per frame
     * still builds up.
     */
    private int cameraFixedX;
    private int cameraFixedY;
    /**
     * World point a focus zone sends the camera to, or -1 when there is none. While it is set,
     * updatePlay ignores input. moveCamera clears it once the camera stops moving or
     * cameraFocusTimer passes 3500 ms.
     */
    private int cameraFocusX = -1;
    private int cameraFocusY = -1;
    private int cameraFocusTimer;
    private int[] focusZoneX;
    private int[] focusZoneY;
    private int[] focusZoneWidth;
    private int[] focusZoneHeight;
    private int[] focusZoneTargetX;
    private int[] focusZoneTargetY;
    /**
     * Text ids for the dialog box: [0] is -1 so that a blank line heads the box, and [1] is the
     * current dialog line.
     */
    private int[] dialogTextIds = new int[2];
    private boolean hintShown = false;
    private int hintFacing;
    private int hintId = -1;
    private Sprite[] hintSprites;
    private int hintOffsetX;
    private int hintOffsetY;
    /**
     * Alignment code for each dialog line. drawText left-aligns a line whose code has bit value 2
     * and centres every other line.
     */
    private static byte[] dialogAlignments = {11, 2, 2, 2, 2};
    private boolean levelTextShown = false;
    /**
     * Height of the text panels. It starts at 25 and is replaced at start-up loadStep 3 by the
     * height of the bottom HUD frame.
     */
    private static int textPanelHeight = 25;
    /**
     * Scripted player actions for '!' dialog lines: 40 entries read from object type 9.
     * cutsceneStep indexes them and advances by 2 for each dialog line; an entry of 0 after the
     * current one ends that line's actions.
     */
    private int[] cutsceneActions = new int[40];
    private int[] cutsceneUnitActions = new int[40];
    private int cutsceneStep;
    private int cutsceneUnitStep;
    private boolean waitingForPanels;
    /**
     * Characters revealed so far by the typewriter in state 101. It grows with frame time, and
     * drawText cuts each line so the total shown never exceeds it.
     */
    private int revealedChars;
    boolean advancing = false;
    boolean levelStarting = false;
    private static int blinkCounter = 0;
    private static Sprite[] arrows;
    public boolean needsRedraw;
    private static int healthBarY = 5;
    private static int reloadBarX;
    private static int reloadBarY;
    private static int reloadBarWidth;
    /**
     * Heights of the top and bottom HUD frames, measured at loadStep 3. The map renderer is
     * created with the screen height minus both, and the map is drawn shifted down by
     * topHudHeight.
     */
    private int topHudHeight = 0;
    private int bottomHudHeight = 0;
    private static int reloadElapsed;
    /**
     * Width of the ammo panel frame. The first HUD draw measures and caches it; -1 means it has
     * not been measured yet.
     */
    private int ammoPanelWidth = -1;
    private byte[] tileIndices;
    /**
     * One flag word per map tile, filled from the tile type flags and then by the object groups.
     * Each bit value is a property that movement and triggers test: 1 blocks movement, 64 under
     * the player sets health to 0, 128 starts door text, and 1024 saves a checkpoint.
     */
    private short[] tileFlags;
    private static int mapCols;
    private static int mapRows;
    private static int tileCount;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private int decorationCount;
    /**
     * Positions of the objects in the group being read at loadLevel step 10, decoded from
     * delta-coded pixel offsets. Each group case copies what it needs before the next group
     * overwrites them.
     */
    private int[] objectX;
    private int[] objectY;
    private int scaledCols;
    private int scaledRows;
    private int objectCount;
    /**
     * Bit widths for the level reader: tileIdBits for each codebook entry, tileIndexBits for each
     * map cell (bitsFor the number of tile types), and positionBits for each object position
     * delta.
     */
    private int tileIdBits;
    private int tileIndexBits;
    private int positionBits;
    /**
     * Page id of the level being played; levelPageIds maps currentLevel to it. Several rules test
     * it directly, for example 9216 for scripted tutorial behaviour and 22528 for the level that
     * loads vehicles.
     */
    public int levelPageId = -1;
    /**
     * Level page for each currentLevel from 0 to 11. Going past 11 is handled by sending the
     * player back to the menu rather than by indexing this array.
     */
    public static final int[] levelPageIds = {9216, 20480, 20481, 20482, 22528, 22529, 24576, 24577, 26624, 26625, 18435, 9217};
    public static int currentLevel;
    public static int bestLevel;
    /**
     * Demo settings from app properties. demoGameLimit caps bestLevel and sends the player to the
     * menu once currentLevel passes it; it is 0 whenever the demo is off.
     */
    public int demoGameLimit;
    public boolean demoEnabled;
    public String demoUrl;
    private static int decorationSet;
    private static int decorationPage;
    private static int decorationSpritePage;
    private static int[] decorationSpritePages;
    private static int[] decorationPages;
    /**
     * Bit reader state for readBits: readData holds the level bytes, readOffset the next byte,
     * currentByte the byte in use, and bitsLeft how many of its bits are still unread.
     */
    private byte[] readData;
    private int readOffset;
    private int currentByte;
    private int bitsLeft;
    private static int[] tileImageIds;
    private Sprite[] effectSprites;
    /**
     * For each effect entry, its own index when it is active or -1 when it is free. The entry's
     * sprite lives in slot index + 4, so effects occupy sprite slots 4 to 18.
     */
    private static int[] effectSlots;
    private int[] effectX = new int[15];
    private int[] effectY = new int[15];
    private int[] effectPower = new int[15];
    private int[] effectTransform = new int[15];
    /**
     * Index of the highest active effect, or -1 when there is none. addEffect pushes onto it, and
     * updateEffects fills a finished entry with the top one.
     */
    private int effectTop = -1;
    private Sprite[] trapSprites;
    /**
     * Trap animation numbers, read as even values. An even value is idle and the next odd value is
     * the triggered animation; -1 marks a removed trap.
     */
    private int[] trapAnim = new int[20];
    private static int[] trapX;
    private int[] trapY = new int[20];
    private static int[] trapBodyX;
    private int[] trapBodyY = new int[20];
    private int[] trapBodyHeight = new int[20];
    private int[] trapBodyWidth = new int[20];
    private int[] trapDamage = new int[20];
    /**
     * Scratch box from getFrameBox for traps and units: [0] x, [1] y, [2] width (or -1 when the
     * frame has no such box), [3] height.
     */
    private short[] frameBox = new short[10];
    private boolean[] trapOneShot = new boolean[20];
    private static int lastTrap;
    private Sprite[] propSprites;
    private int[] propAnim = new int[20];
    private static int[] propX;
    private static int[] propY;
    private int[] propHeight = new int[20];
    private int[] propWidth = new int[20];
    private static int lastProp;
    private Sprite[] frontPropSprites;
    private int[] frontPropAnim = new int[40];
    private int[] frontPropX = new int[40];
    private static int[] frontPropY;
    private int[] frontPropHeight = new int[40];
    private int[] frontPropWidth = new int[40];
    private static int lastFrontProp;
    private Sprite[] hidingSpotSprites;
    private int[] hidingSpotAnim = new int[15];
    private int[] hidingSpotX = new int[15];
    private static int[] hidingSpotY;
    private int[] hidingSpotHeight = new int[15];
    private int[] hidingSpotWidth = new int[15];
    private static int lastHidingSpot;
    /**
     * Door trigger areas in tile cells; doorSpanX and doorSpanY give how many more columns and
     * rows each one covers. The same cells carry tile flag 128.
     */
    private int[] doorX;
    private static int[] doorY;
    private int[] doorTextId;
    private int[] doorTextCount;
    private int[] doorSpanX;
    private int[] doorSpanY;
    private int titleIndex = -1;
    private int dialogLine;
    private int dialogStart;
    private int dialogEnd;
    private static int lastDoor;
    /**
     * Countdown in milliseconds for a timed section, or -1 when there is none. timeLimit keeps the
     * starting value so a retry can restore it.
     */
    private int timeLeft;
    private int timeLimit;
    private boolean timerRunning;
    private int[] timerZoneX;
    private int[] timerZoneY;
    private int[] timerZoneWidth;
    private int[] timerZoneHeight;
    private int[] timerZoneTime;
    private static int[] unitSpritePages;
    private static int[] unitAnimPages;
    private boolean bonusShown;
    private boolean shotsFired;
    private int alarmTimer;
    private Sprite[] firstUnitSprites;
    private static Sprite[] secondUnitSprites;
    private static int switchCount;
    private int switchIndex = 0;
    private int switchTimer;
    private static int[] guardType;
    private int[] guardX = new int[15];
    private int[] candidateX;
    private int[] candidateY;
    /**
     * One flag per object of type 0. updateTimer sets them all once its alarm timer runs out after
     * shots are fired.
     */
    private boolean[] blinkFlags;
    /**
     * Index of the unit driven by cutsceneUnitActions during '!' dialog lines, or -1 when the
     * level has none. Of the units read with the flag bit set, the last one wins.
     */
    private int scriptedUnit;
    /**
     * Unit index, or a negative value so drawing and updates skip the unit. loadLevel sets it to
     * the unit's own index.
     */
    private int[] unitId = new int[15];
    private byte[] actorKind = new byte[15];
    private int[] unitAction = new int[15];
    private byte[] actorGroup = new byte[15];
    private static int[] unitX;
    private int[] unitY = new int[15];
    private static int[] homeX;
    private static int[] homeY;
    private static int[] patrolRange;
    /**
     * Index of this unit's slot among a zone's 15 spawn slots. A zone trigger uses it to give the
     * unit a new home.
     */
    private byte[] unitSlot = new byte[15];
    private int[] actorCellX = new int[15];
    private int[] actorCellY = new int[15];
    /**
     * Half the unit's width in tiles, forced to at least 1 even for units narrower than two tiles.
     */
    private static byte[] halfWidthInCells;
    private static byte[] respawnsLeft;
    private static byte[] respawnLimit;
    private short[] actorWidth = new short[15];
    private short[] actorHeight = new short[15];
    private byte[] heightInCells = new byte[15];
    private boolean[] actorFacing = new boolean[15];
    private static int[] unitHealth;
    private short[] actorRange = new short[15];
    private static int[] unitMaxHealth;
    private int[] actorCellOffY = new int[15];
    /**
     * 32 single-bit options read for each unit. The code tests 1 (the unit shoots), 4 and 256
     * (sprite variants chosen in setUnitAction), 16384 (halves damage taken) and 32768 (halves
     * negative effect power).
     */
    private int[] actorFlags = new int[15];
    private int[] guardDistance = new int[15];
    private static int[] respawnTimer;
    private static boolean[] homeFacing;
    private int[] respawnDelay = new int[15];
    private static int[] actorWaitTimer;
    private static int[] retreatDist;
    private static int[] chaseDist;
    /**
     * Per-unit bits. Value 1 shows the health bar and is set by many actions; 2 follows action 13;
     * 4 stops one melee swing from hitting twice; 8 stops one strike or shot frame from firing
     * twice.
     */
    private static int[] unitStateBits;
    /**
     * Item drops. The low byte holds the first drop code plus one (0 for none) and is cleared once
     * that drop spawns; the high byte holds the second code.
     */
    private static short[] unitDrops;
    private static boolean[] actorForceReset;
    private static int[] scoreSteps;
    private static boolean bossActive;
    private static short[] enemyVehicleBox;
    /**
     * Results of checkUnitMove, set true before each call. pathClear is true when the unit may
     * move forward; sideClear stays true when the landing scan found no floor.
     */
    private static boolean pathClear;
    private boolean sideClear = true;
    private static boolean firedOnce;
    private int lastUnit;
    /**
     * Unit kinds for group type 14 and for types 15 and 16, read as 3 bits minus one, so -1 means
     * the level has no such units. They index unitSpritePages and unitAnimPages.
     */
    private byte firstUnitKind;
    private byte secondUnitKind;
    private int[] zoneX;
    private int[] zoneY;
    /**
     * Spawn slots for zones: 15 per zone, in tile cells, stored at slot + zone * 15. An x of 0
     * leaves the unit's home unchanged.
     */
    private int[] slotX;
    private int[] slotY;
    private boolean[] slotFacing;
    private int[] enemyVehicleX;
    private int[] enemyVehicleStartX;
    private int[] enemyVehicleY;
    private int[] enemyVehicleStartY;
    private int[] enemyVehicleHealth;
    private int[] enemyVehicleMaxHealth;
    private int[] enemyVehicleAnim;
    private int[] enemyVehicleStartAnim;
    private int[] enemyVehicleWidth;
    private int[] enemyVehicleHeight;
    private Sprite[] enemyVehicleSprites;
    private Sprite[] decorationSprites;
    private int[] decorationAnims;
    private int[] decorationX;
    private int[] decorationY;
    private static byte[] decorationLayers;
    private Sprite[] blockSprites;
    /**
     * Index of the last active block, or -1 when there is none. removeBlock moves the last block
     * into a freed index.
     */
    private int lastBlock = -1;
    private int[] blockAnim;
    private int[] blockCellX;
    private static int[] blockCellY;
    private static int[] blockX;
    private int[] blockY;
    private int[] blockDrop;
    private static int[] blockWidth;
    private int[] blockHeight;
    private byte[] blockCols;
    private byte[] blockRows;
    private static boolean[] blockActive;
    private static boolean[] blockPierce;
    private Sprite[] vehicleSprites;
    private int[] vehicleAnim = new int[1];
    private static int[] vehicleX;
    private int[] vehicleY = new int[1];
    private static int[] vehicleStartX;
    private int[] vehicleStartY = new int[1];
    private int[] vehicleWidth = new int[1];
    private int[] vehicleHeight = new int[1];
    private int lastVehicle = -1;
    private Sprite[] iconSprites;
    /**
     * Body pool of 20 entries, with positions and speeds in 8 fractional bits. lastBody is the top
     * index and removeBody fills a hole with the top entry, so every loop runs from the top index
     * down to 0.
     */
    private static int[] bodyX;
    private static int[] bodyY;
    private static int[] bodyPrevX;
    private static int[] bodyPrevY;
    private static int[] bodyVelX;
    private static int[] bodyVelY;
    private static int[] bodyType;
    private static int[] bodyTimer;
    private static int[] bodySubtype;
    private static boolean[] bodyHostile;
    private int lastBody = -1;
    /**
     * Indexed by body type 0 to 5: rankIndex loses fireCost[type] for each straight shot made.
     */
    private static int[] fireCost;
    /**
     * Reload time in milliseconds for each weapon; drawHud sizes the reload bar from it.
     */
    private static int[] reloadTimes;
    private static int[] bodyRadius;
    /**
     * Indexed by body type: horizontal speed, starting vertical speed, and lifetime in
     * milliseconds for timed bodies.
     */
    private static int[] bodySpeed;
    private static int[] bodyStartVelY;
    private static int[] bodyTimes;
    /**
     * Damage table. Weapon damage levels index it, traps use the last entry (350) and enemy
     * vehicles use index 5 (80).
     */
    private static int[] damageLevels;
    /**
     * Rounds left for each weapon. They are refilled to fullRounds on level start, on retry and
     * after a reload animation; weapon 0 has 0 rounds and never reloads.
     */
    private static int[] roundsLeft;
    private static int[] fullRounds;
    private static int rankIndex;
    private Sprite[] playerSprites;
    /**
     * Which of the five weapons may be selected. The level header sets them and pickups add more;
     * selectNextWeapon skips slots that are false.
     */
    private static boolean[] ownedWeapons;
    private int currentWeapon = 0;
    private boolean chargeFacingRight;
    private boolean playerHidden;
    private int startPointX;
    /**
     * Player box of type 2 from the current frame, placed in world pixels. Effects, shots, traps
     * and unit strikes all test against it.
     */
    private static short[] playerHurtBox;
    private int startPointY;
    private boolean canFlee;
    /**
     * Indexes into damageLevels: weapon1DamageLevel for weapon 1 shots and for the melee strike in
     * updateEnemies, weapon2DamageLevel for weapon 2 shots. Both are saved with progress and have
     * floors of 2 and 1.
     */
    private int weapon1DamageLevel = 2;
    private int weapon2DamageLevel = 1;
    /**
     * Hiding spot the player stands near, or -1. updatePlay finds it each frame; the up action and
     * the hint icon use it.
     */
    private int nearHidingSpot = -1;
    /**
     * Respawn point for retry and for state 99. It starts at the level start point and moves to
     * any tile with flag 1024 the player crosses.
     */
    private int checkpointX;
    private int checkpointY;
    private int playerX;
    private int playerY;
    private boolean hasDoorKey;
    private boolean lockedDoorSeen;
    private int prevDeltaY;
    private static int actionTimer;
    private boolean reloading;
    private boolean stunned;
    /**
     * Stays at -1 in the code shown. While it is 0 or more, most player input is blocked.
     */
    private int pendingLevel = -1;
    private boolean hitFromRight;
    /**
     * Index of the vehicle the player rides, or -1 when none. Riding forces onGround and
     * crouching, and it enables the enemy vehicle update.
     */
    private static int riddenVehicle;
    private static boolean recoiling;
    private boolean spriteReady;
    private boolean knockdownHit;
    private boolean usedItem;
    private static boolean hangingOnBar;
    private static boolean hangingOnLedge;
    private boolean climbingWall;
    private boolean isIdle;
    private boolean wasCombat;
    private boolean inMeleeCombo;
    /**
     * Tile column and row of the player, recomputed at the end of each movement pass.
     */
    private int playerCellX;
    private static int playerCellY;
    private boolean onGround;
    private boolean wallOnRight;
    private static boolean wallOnLeft;
    private static boolean ledgeOnLeft;
    private static boolean ledgeOnRight;
    private static int playerSpriteWidth;
    private int playerSpriteHeight;
    private int standingHeight;
    private int crouchingHeight;
    private boolean comboQueued;
    private static int comboTime;
    private int heightInTiles;
    private int comboStep;
    /**
     * Sub-tile offsets of the player with 8 fractional bits, 0 to 3840 (15 << 8). The movement
     * loop moves whole tiles out of them into cellCol and cellRow.
     */
    private static int cellOffX;
    private int cellOffY;
    private int health;
    private int previousHealth;
    /**
     * Full health. Damage and pickups are sized from it; for example a unit's strike takes 1024 >>
     * 3 = 128.
     */
    private int maxHealth = 1024;
    /**
     * Scratch box for the player's attack frame. After updatePlay its width stays non-zero only
     * while lastAction is 33, and blocks and units test exactly that for a melee hit.
     */
    private short[] attackBox = new short[5];
    private static boolean playerFacingRight;
    private boolean savedFacingRight;
    private boolean crouching;
    private int halfPlayerWidth;
    private int negHalfPlayerWidth;
    /**
     * Action last passed to setPlayerAction before weapon and crouch remapping; playerAnim holds
     * the animation actually shown.
     */
    private int lastAction = -1;
    private static int playerAnim;
    private boolean canStepX = true;
    private static boolean canStepY;
    private boolean hitGround = false;
    private boolean blocked = false;
    private int loadProgress = 0;
    private int movedX;
    private int movedY;
    /**
     * Extra downward speed while falling in action 89. It rises by 4 every 200 ms up to 8, and a
     * landing at 4 or more shakes the camera by that many pixels.
     */
    private int fallSpeed = 0;
    private int fallSpeedTimer = 0;
    private static boolean playerAnimRunning;
    private static int knockoutUnit;
    private static boolean fireHeld;
    private int probeX = 0;
    private int probeY = 0;
    private int probeXEnd = 0;
    private int probeYEnd = 0;
    /**
     * Buffer for getFrameParts. Each part takes four shorts (sprite index, x offset, y offset,
     * transform), so it holds 64 parts.
     */
    private short[] partBuffer = new short[256];
    /**
     * Pieces of broken blocks already added to the renderer. addBlockToMap stops adding once the
     * total would reach 100.
     */
    private int debrisCount = 0;
    private int maxTextLines;
    private boolean musicPlaying;
    private int loadingTime;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    /**
     * Wrapped text from wrapText: one string and one alignment per line, with textLineCount lines
     * in use and scrollLine as the first line shown while scrolling.
     */
    private static String[] textLines;
    private static String[] messages;
    private static byte[] lineAlignments;
    private static int textLineCount;
    private static int scrollLine;
    private static int titleTextId;
    private static boolean textEndShown;
    /**
     * Layouts for wrapText. A value of 0 or more is a text id, -1 is a blank line and -3 takes the
     * next entry of messages; this layout is title 40, a blank line, then three messages.
     */
    private static int[] messageBoxLayout;
    private static int[] versionBoxLayout;
    private static int[] spareBoxLayout;
    /**
     * Alignment codes matching the layouts line by line; bit value 2 left-aligns a line.
     */
    private static byte[] textBoxAlignments;
    private static byte[] centeredAlignments;
    private int wrapDepth;
    /**
     * Text ids substituted for the placeholders $1 to $8 in every wrapped phrase.
     */
    private static int[] placeholderTextIds;
    private int typeStart;
    private int titleLength;
    private int resumeLine;
    private int pageBreakLine;
    private int shownChars;
    private int iconOffset;
    private boolean textTypedOut;
    /**
     * Bytes of the progress record: three big-endian ints, bestLevel followed by the two weapon
     * damage levels.
     */
    private static byte[] recordBytes;
    /**
     * Text ids of the soft key labels drawn last, -1 for none. The pause menu and the text screen
     * read them to decide what a key does.
     */
    public static int leftSoftKeyTextID;
    public static int rightSoftKeyTextID;

    static {
        // For each decoration set 0 to 5, chosen by object types 28 to 33: the sprite page and the
        // animation page loaded for that set.
        decorationSpritePages = new int[]{8193, 2049, 13313, 19457, 11265, 10241};
        decorationPages = new int[]{8192, 2048, 13312, 19456, 11264, 10240};
        // Tile image page for each value of the 8-bit image index in the level header.
        tileImageIds = new int[]{1039, 1040, 1041, 1042, 1043, 1044};
        effectSlots = new int[15];
        trapX = new int[20];
        trapBodyX = new int[20];
        lastTrap = -1;
        propX = new int[20];
        propY = new int[20];
        lastProp = -1;
        frontPropY = new int[40];
        lastFrontProp = -1;
        hidingSpotY = new int[15];
        lastHidingSpot = -1;
        // For each unit kind: its sprite page and its animation page. Kind 2 (animation page
        // 14336) also gets flags 0x400000 and 0x100 each time resetUnit runs.
        unitSpritePages = new int[]{4098, 18433, 14338, 4099, 14339, 16386, 16387};
        unitAnimPages = new int[]{4096, 18432, 14336, 4097, 14337, 16384, 16385};
        guardType = new int[15];
        unitX = new int[15];
        homeX = new int[15];
        homeY = new int[15];
        patrolRange = new int[15];
        halfWidthInCells = new byte[15];
        respawnsLeft = new byte[15];
        respawnLimit = new byte[15];
        unitHealth = new int[15];
        unitMaxHealth = new int[15];
        respawnTimer = new int[15];
        homeFacing = new boolean[15];
        actorWaitTimer = new int[15];
        retreatDist = new int[15];
        chaseDist = new int[15];
        unitStateBits = new int[15];
        unitDrops = new short[15];
        actorForceReset = new boolean[15];
        scoreSteps = new int[]{10, 20, 35, 50};
        enemyVehicleBox = new short[5];
        pathClear = true;
        firedOnce = true;
        vehicleX = new int[1];
        vehicleStartX = new int[1];
        bodyX = new int[20];
        bodyY = new int[20];
        bodyPrevX = new int[20];
        bodyPrevY = new int[20];
        bodyVelX = new int[20];
        bodyVelY = new int[20];
        bodyType = new int[20];
        bodyTimer = new int[20];
        bodySubtype = new int[20];
        bodyHostile = new boolean[20];
        // Tables indexed by body type 0 to 5. Types 1 and 2 move straight with bodyRadius 6; types
        // 3 and 4 start upward at -12 and -11 and burst after 1500 and 750 ms; type 5 starts at -4
        // and lasts 10000 ms.
        fireCost = new int[]{0, 351, 101, 451, 401, 0};
        reloadTimes = new int[]{0, 1600, 2000, 2400, 1150, 0};
        bodyRadius = new int[]{0, 6, 6, 0, 0, 0};
        bodySpeed = new int[]{0, 96, 96, 22, 13, 0};
        bodyStartVelY = new int[]{0, 0, 0, -12, -11, -4};
        bodyTimes = new int[]{0, 0, 0, 1500, 750, 10000};
        damageLevels = new int[]{0, 10, 20, 40, 60, 80, 100, 350};
        roundsLeft = new int[5];
        // Full magazine for each weapon: weapon 1 holds 9, weapon 2 holds 15, weapon 3 holds 3 and
        // weapon 4 holds 1.
        fullRounds = new int[]{0, 9, 15, 3, 1};
        rankIndex = 0;
        ownedWeapons = new boolean[5];
        playerHurtBox = new short[5];
        playerAnim = -1;
        canStepY = true;
        knockoutUnit = -1;
        fireHeld = false;
        // Three layouts that differ only in their title id (40, 42 and 44); each has a blank line
        // and three message slots after the title.
        messageBoxLayout = new int[]{40, -1, -3, -3, -3};
        versionBoxLayout = new int[]{42, -1, -3, -3, -3};
        spareBoxLayout = new int[]{44, -1, -3, -3, -3};
        textBoxAlignments = new byte[]{13, 4, 2, 2, 2};
        centeredAlignments = new byte[]{13, 4, 4, 4, 4};
        placeholderTextIds = new int[]{242, 243, 244, 245, 246, 247, 248, 249};
    }

    /**
     * Sizes the view from the canvas, creates the menu object and the controller, and starts in
     * state 78. It then reads the cheat, demo and upsell app properties; if any of them is missing
     * or malformed, the matching feature stays off.
     */
    public GameScreen(BOND22MIDlet midlet) {
        super(midlet);
        this.width = SpriteFontCanvas.screenWidth;
        this.height = SpriteFontCanvas.screenHeight;
        // Halves of the screen size, used throughout for centring text and as the panel target
        // that covers the whole screen.
        halfWidth = this.width >> 1;
        halfHeight = this.height >> 1;
        imageCache = new ImageCache(this);
        app = midlet;
        this.resetMaxFrameTime(100);
        this.resetTargetFrameTime(40);
        this.setView(SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight);
        this.controller = new Controller(this, 12);
        this.controller.setSoundOn(false);
        // Starts in state 78. renderFrame draws a placeholder while loadStep is 0 and sets it to
        // 1, so the following update loads the font and strings.
        state = 78;
        try {
            // A missing or non-numeric property falls back to 0 through parseIntOr, or throws into
            // the catch; either way cheats stay off.
            this.cheatsEnabled = SpriteFontCanvas.parseIntOr(midlet.getAppProperty("ENABLECHEATS"), 0) == 1;
        }
        catch (Exception exception) {
            this.cheatsEnabled = false;
        }
        try {
            // A missing property returns null, and calling toLowerCase on null throws, which the
            // catch below turns into the demo being off.
            this.demoEnabled = midlet.getAppProperty("Glu-Demo-Enabled").toLowerCase().equals("true");
            if (this.demoEnabled) {
                // parseIntOr falls back to 1, so an enabled demo without a readable limit allows
                // one game.
                this.demoGameLimit = SpriteFontCanvas.parseIntOr(midlet.getAppProperty("Glu-Demo-Game-Limit"), 1);
            }
            this.demoUrl = midlet.getAppProperty("Glu-Demo-URL");
            // The demo needs a target URL; without one it is switched off
            if (this.demoUrl == null || this.demoUrl.length() == 0 || !this.demoEnabled) {
                this.demoEnabled = false;
                this.demoGameLimit = 0;
            }
        }
        catch (Exception exception) {
            this.demoEnabled = false;
            this.demoGameLimit = 0;
            this.demoUrl = "";
        }
        try {
            // Unlike the demo flag, this comparison is case-sensitive; a missing property throws
            // before upsellEnabled is set, so the upsell stays off.
            this.upsellEnabled = midlet.getAppProperty("Glu-Upsell-Enabled").equals("true");
            this.upsellUrl = midlet.getAppProperty("Glu-Upsell-URL");
            midlet.getAppProperty("Glu-Upsell-Text");
        }
        catch (Exception exception) {
            this.upsellUrl = null;
        }
        // Clearing the URL is the only flag the rest of the code reads: start-up removes the
        // upsell menu entry when the URL is null or empty.
        if (!this.upsellEnabled) {
            this.upsellUrl = null;
        }
    }

    /**
     * Handles canvas lifecycle notifications before passing them to the superclass. Code 3 stops
     * the controller, code 1 leaves play or loading for the menu or pause screen, and code 5
     * restarts the music that fits the current state.
     */
    public final void onStateChanged(int stateIndex) {
        switch (stateIndex) {
            case 3: {
                this.controller.stop();
                break;
            }
            case 1: {
                // Saves the panel targets and the resume state except in 102, 107 and 77, so a
                // second notice while already paused or reading keeps the first saved values.
                if (state != 102 && state != 107 && state != 77) {
                    this.savedTopPanelTarget = this.topPanelTarget >> 8;
                    this.savedBottomPanelTarget = this.bottomPanelTarget >> 8;
                }
                if (state != 107 && state != 102 && state != 77) {
                    this.resumeState = state;
                }
                // States outside this list, such as 78, 8 and 80, fall back to the main menu state
                // 80.
                if (state != 100 && state != 105 && state != 108 && state != 101 && state != 102 && state != 109 && state != 103 && state != 79 && state != 99 && state != 107 && state != 0 && state != 1) {
                    state = 80;
                } else if (state != 79 && state != 102 && state != 108 && state != 109 && state != 1 && state != 107 && state != 0 && !this.levelCompleted && !this.levelTextShown) {
                    imageCache.reset();
                    ImageCache.screen = 29;
                    state = 102;
                    this.stopMusic();
                    this.needsRepaint = true;
                    this.panelsClosing = false;
                }
                this.needsBackground = true;
                break;
            }
            case 5: {
                // In the menu, channel 0 restarts; in play, channel 1 restarts only if music was
                // playing and the pause or text screen is not showing.
                if (state == 80) {
                    this.playMusic(0, 0);
                } else if (this.musicPlaying && state != 107 && state != 102) {
                    this.playMusic(0, 1);
                }
                break;
            }
        }
        super.onStateChanged(stateIndex);
    }


	/**
	 * Per-frame update. It maps the pressed and held keys to action codes, then runs the part for
	 * the current state. State 0 and state 78 after confirmation fall through to the start-up
	 * loader at the end; every other state returns early.
	 */
	public final void updateScene() {
		// Cleared each frame; states 8 and 78 raise it again while their prompts are open.
		pauseDisabled = false;
		frameDelta = getFrameTime();
		swapKeyStates();
		// map the first key mask to an action code
		pressedKeys = getPressedKeys();
		if (pressedKeys != 0) {
			// The masks are tried in a fixed order, so when keys from several masks are pressed
			// together the earliest mask decides; for example if both the first and second masks
			// match, the result is 8.
			if ((pressedKeys & 2097408) != 0) {
				pressedAction = 8;
			} else if ((pressedKeys & 4194336) != 0) {
				pressedAction = 5;
			} else if ((pressedKeys & 1048580) != 0) {
				pressedAction = 2;
			} else if ((pressedKeys & 262146) != 0) {
				pressedAction = 1;
			} else if ((pressedKeys & 16777280) != 0) {
				pressedAction = 6;
			} else if ((pressedKeys & 131072) != 0) {
				pressedAction = 17;
			} else if ((pressedKeys & 524288) != 0) {
				pressedAction = 19;
			} else if ((pressedKeys & 8388608) != 0) {
				pressedAction = 23;
			} else if ((pressedKeys & 33554432) != 0) {
				pressedAction = 25;
			} else if ((pressedKeys & 65536) != 0) {
				pressedAction = 16;
			} else if ((pressedKeys & 1024) != 0) {
				pressedAction = 10;
			} else if ((pressedKeys & 8) != 0) {
				pressedAction = 3;
			} else if ((pressedKeys & 134217728) != 0) {
				pressedAction = 27;
			} else {
				pressedAction = 0;
			}

			// Tested after the chain, so any key in this mask yields 29 even when keys from other
			// masks are pressed at the same time.
			if ((pressedKeys & 536903680) != 0) {
				pressedAction = 29;
			}
		} else {
			pressedAction = 0;
		}

		// map the second key mask to an action code
		int heldKeys;
		if ((heldKeys = getHeldKeys()) != 0) {
			if ((heldKeys & 2097408) != 0) {
				heldAction = 8;
			} else if ((heldKeys & 4194336) != 0) {
				heldAction = 5;
			} else if ((heldKeys & 1048580) != 0) {
				heldAction = 2;
			} else if ((heldKeys & 262146) != 0) {
				heldAction = 1;
			} else if ((heldKeys & 16777280) != 0) {
				heldAction = 6;
			} else if ((heldKeys & 131072) != 0) {
				heldAction = 17;
			} else if ((heldKeys & 524288) != 0) {
				heldAction = 19;
			} else if ((heldKeys & 8388608) != 0) {
				heldAction = 23;
			} else if ((heldKeys & 33554432) != 0) {
				heldAction = 25;
			} else if ((heldKeys & 65536) != 0) {
				heldAction = 16;
			} else if ((heldKeys & 1024) != 0) {
				heldAction = 10;
			} else if ((heldKeys & 8) != 0) {
				heldAction = 3;
			} else if ((heldKeys & 134217728) != 0) {
				heldAction = 27;
			} else if ((heldKeys & 536903680) != 0) {
				heldAction = 29;
			} else {
				heldAction = 0;
			}
		} else {
			heldAction = 0;
		}

		switch (state) {
		case 0:
			break;
		// Level loading. The panels keep moving; once updatePanels sets loadPending, each frame
		// runs one loadLevel step, and the frame after step 10 finishes setting up the player.
		case 1:
			updatePanels();
			if (loadPending) {
				textLines = null;
				lineAlignments = null;
				messages = null;
				// Step 0 first unloads the previous level, drops the banner sprites through
				// enterScreen(false) and reads the level bytes, then falls through to loadLevel
				// for its step 0 in the same frame.
				if (levelLoadStep == 0) {
					unloadLevel();
					enterScreen(false);
					levelData = readPageBytes(levelPageId);
					pendingLevel = -1;
				}

				if (levelLoadStep <= 10) {
					loadLevel(levelData, false);
				} else {
					resetKeyStates();
					levelData = null;
					// loadLevel leaves lastUnit one past the last unit it read; this brings it
					// back to the last index. With groups of 3 and 2 units it ends at 5 and
					// becomes 4. With no units it stays -1.
					if (lastUnit >= 1) {
						--lastUnit;
					}

					stunned = false;
					spriteReady = false;
					reloading = false;
					reloadElapsed = 0;
					playerHidden = false;
					timerRunning = false;
					timeLeft = -1;
					hasDoorKey = false;
					pendingLevel = -1;
					hintShown = false;
					shotsFired = false;
					crouching = false;
					// Player tile cell from the start point; the tile size is 15 pixels
					// throughout.
					playerCellX = playerX / 15;
					playerCellY = playerY / 15;
					health = maxHealth;
					previousHealth = health;
					// Initial camera: the player centred, shifted a quarter screen away from the
					// facing side. With playerX 500, a 176 pixel screen and facing right, cameraX
					// = 500 - 88 - 44 = 368.
					cameraX = (playerX - halfScreenWidth)
							- (((playerFacingRight ? 1 : -1) * screenWidth) >> 2);
					cameraY = playerY - floorOffset;
					cameraFixedX = cameraX << 8;
					cameraFixedY = cameraY << 8;
					// Measures standing height on the idle frame with weapon 0, then
					// crouchingHeight on action 54's frame, and restores the real weapon before
					// selecting idle again. Movement and ledge tests depend on these heights.
					int savedWeapon = currentWeapon;
					currentWeapon = 0;
					setPlayerAction(5);
					currentWeapon = savedWeapon;
					getFrameBounds(playerSprites, 157, 0, 0, 0,
							coordsOut);
					cellOffY = playerY % 15;
					cellOffX = playerX % 15;
					playerSpriteWidth = coordsOut[2];
					playerSpriteHeight = coordsOut[3];
					standingHeight = playerSpriteHeight;
					setPlayerAction(54);
					getFrameBounds(playerSprites, 157, 0, 0, 0,
							coordsOut);
					crouchingHeight = coordsOut[3];
					setPlayerAction(5);
					// Player height in whole tiles; for example a 45 pixel sprite gives 3. Ledge
					// grabs and landing tests look this many rows up.
					heightInTiles = playerSpriteHeight / 15;
					halfPlayerWidth = playerSpriteWidth >> 1;
					negHalfPlayerWidth = -(playerSpriteWidth >> 1);
					loadPending = false;
					enterScreen(false);
					moveCamera();
					renderer.setCamera(cameraX, cameraY);
					// Slides both panels to one line height. updatePanels then waits for them to
					// settle and either shows the briefing or starts play.
					slidePanelsTo(lineHeight, lineHeight, 80, 80);
					levelStarting = true;
					// A level without briefing text goes straight to play when the panels settle.
					if (briefingTextId <= 0) {
						briefingDone = true;
					}
				}
			}
			return;
		// Sound prompt. It waits until the top panel is fully shut (0) and ignores presses that
		// carry bit value 32768.
		case 8:
			pauseDisabled = true;
			if (pressedAction != 27 && pressedAction != 29 || topPanelHeight != 0
					|| (pressedKeys & 32768) != 0) {
				return;
			}
			// Action 27 turns sound on and 29 turns it off; state 0 then starts the start-up
			// loader from loadStep 0.
			if (pressedAction == 27) {
				controller.setSoundOn(true);
			} else {
				controller.setSoundOn(false);
			}
			needsBackground = true;
			state = 0;
			return;
		case 78:
			pauseDisabled = true;
			// Runs after renderFrame has shown the placeholder and set loadStep to 1. It loads the
			// base string page 25600, the font glyphs, line height and icons; loadStep 2 then
			// makes renderFrame draw the language list.
			if (loadStep == 1) {
				loadStrings(25600);
				fontGlyphs = loadSprites(1028);
				setGlyphs(fontGlyphs);
				lineHeight = getLineHeight();
				loadFont();
				halfLineHeight = lineHeight >> 1;
				iconSprites = loadSprites(12292);
				loadStep = 2;
				return;
			} else {
				switch (pressedAction) {
				case 1:
				case 18:
					// The cursor wraps at both ends: moving up from 0 goes to the last of the six
					// entries, and moving down from the last goes to 0.
					if (languageCursor == 0) {
						languageCursor = languageTextIds.length - 1;
					} else {
						--languageCursor;
					}
					break;
				case 6:
				case 24:
					if (languageCursor == languageTextIds.length - 1) {
						languageCursor = 0;
					} else {
						++languageCursor;
					}
					break;
				case 8:
				case 27:
					// Confirming resets loadStep so the start-up loader in state 0 begins at step
					// 0, and loads the chosen language page unless the cursor is 0, whose page is
					// already loaded.
					loadStep = 0;
					switch (languageCursor) {
					case 1:
						loadStrings(25601);
						break;
					case 2:
						loadStrings(25602);
						break;
					case 3:
						loadStrings(25603);
						break;
					case 4:
						loadStrings(25604);
						break;
					case 5:
						loadStrings(25605);
						break;
					}

					// Opens the sound prompt (state 8) with text 36 laid out under title 40.
					state = 8;
					(messages = new String[3])[0] = readString(36);
					messages[1] = "";
					messages[2] = "";
					wrapPageText(messageBoxLayout, textBoxAlignments);
					state = 8;
					(messages = new String[3])[0] = readString(36);
					messages[1] = "";
					messages[2] = "";
					wrapPageText(messageBoxLayout, textBoxAlignments);
				}

				// The state is now 8 after a confirm and 78 otherwise, so this always returns; the
				// break would only run the start-up loader if state were 0.
				if (state == 0) {
					break;
				}
				return;
			}
		case 79:
			updatePanels();
			// Forcing action 27 makes the test below depend only on the top panel being shut and
			// bit value 32768 being clear, so the menu starts without a key press.
			pressedAction = 27;
			if (pressedAction != 27 && pressedAction != 29 || topPanelHeight != 0
					|| (pressedKeys & 32768) != 0) {
				return;
			}
			soundOn = controller.isSoundOn();
			playMusic(0, 0);
			// Slides the panels shut if they target half the screen and to half the screen
			// otherwise; updatePanels moves to state 80 once they settle on a growing slide.
			if (topPanelTarget == halfHeight << 8) {
				slidePanelsTo(0, 0, 80, 80);
			} else {
				slidePanelsTo(halfHeight, halfHeight, 80, 80);
			}
			needsBackground = true;
			return;
		case 80:
		// Main menu (80) and pause menu (102). Sprite slots 1 to 3 animate every frame, and slot 1
		// restarts animation 7 of page 1025 each time it ends, so it loops.
		case 102: {
			frameRandom = rng.nextInt();
			advanceSprite(2, frameDelta);
			advanceSprite(3, frameDelta);
			if (!advanceSprite(1, frameDelta)) {
				addSprite(1, 1025, 7);
			}
			// The menu reads keys only while the top panel rests and is not growing. It is ready
			// once slot 0's animation has ended, which advanceSprite reports by returning false.
			if (topPanelHeight == topPanelTarget && !panelsClosing) {
				imageCache.ready = !advanceSprite(0, frameDelta);
				needsBackground = true;
				getFrameBox(0, 0, 0, ImageCache.textBox, true, 0);
				// Keeps the menu's blink timer at 4 or more while the menu is shown.
				if (ImageCache.blinkTimer <= 0) {
					ImageCache.blinkTimer = 4;
				}
				imageCache.select(pressedAction);
				imageCache.update(pressedAction);
				// Pressing 29 in the pause menu closes it and restores the saved state, unless the
				// right soft key already shows text 29; in that case the menu switches to its
				// screen 29.
				if (state == 102 && imageCache.ready && pressedAction == 29) {
					if (rightSoftKeyTextID != 29) {
						state = resumeState;
						needsRedraw = true;
						playMusic(0, 1);
					} else {
						ImageCache.screen = 29;
					}
				}
			}
			updatePanels();
		}
			return;
		case 99:
			// State 99 holds the player at the checkpoint x each frame unless animation 119 or 124
			// is running, then continues into the code shared with state 100.
			if (playerAnim != 119 && playerAnim != 124) {
				playerX = checkpointX;
			}
		case 100:
			// Entering through 100 (or 99) stops the wait for the panels so updatePlay runs this
			// frame.
			waitingForPanels = false;
		case 101:
		case 105:
		case 108:
			frameRandom = rng.nextInt();
			if (reloading) {
				needsRedraw = true;
			}
			// Play runs in 99, 100, 105 and 108 but not while waitingForPanels; state 101 only
			// shows text over the still world.
			if ((state == 100 || state == 105 || state == 108 || state == 99)
					&& !waitingForPanels) {
				updatePlay();
			}
			// State 105 clears both action codes after updatePlay, so keys do not build up while a
			// scripted action plays.
			if (state == 105) {
				pressedAction = 0;
				heldAction = pressedAction;
			}
			if (state == 101) {
				if (topPanelHeight >= topPanelTarget
						&& topPanelHeight < (height << 8)) {
					// Operator order makes this frameDelta >> 4, or frameDelta >> 1 while action 8
					// is held; with a 40 ms frame that reveals 2 characters, or 20 while the key
					// is held.
					revealedChars += frameDelta >> 4 - (heldAction == 8 ? 3 : 0);
				}
				// Keys act only after the current page has fully typed out and the top panel has
				// reached its target.
				if (topPanelHeight >= topPanelTarget && textTypedOut) {
					switch (pressedAction) {
					case 1:
					case 2:
						// Back keys first go back one page of 5 lines within the current text; at
						// the first page they show the previous dialog line, but never one before
						// dialogStart.
						if (resumeLine >= 5) {
							revealedChars = 0;
							resumeLine -= 5;
						} else if (dialogLine > dialogStart) {
							--dialogLine;
							revealedChars = 0;
							showDialogLine();
						}
						break;
					case 5:
					case 6:
					case 8:
					case 27:
						// Forward keys show the next page when drawText recorded a page break;
						// otherwise they move to the next dialog line and reset the page state.
						if (pageBreakLine > 0) {
							revealedChars = 0;
							resumeLine = pageBreakLine;
						} else {
							revealedChars = 0;
							resumeLine = -1;
							pageBreakLine = -1;
							++dialogLine;
							// Past the last line of the range the dialog closes, unless a '*' line
							// set advancing, in which case state 101 stays until the level end
							// takes over.
							if (dialogLine >= dialogEnd) {
								if (!advancing) {
									// Normal levels return to play (100). Level 9216 enters 99
									// and, unless unit 0 is in action 34, shows hint icon 5; after
									// the text that ends at 122 it also starts player action 119
									// and unit 0's action 32.
									if (levelPageId != 9216) {
										state = 100;
									} else {
										state = 99;
										if (unitAction[0] != 34) {
											addSprite(150, 1027, 5);
											if (dialogEnd == 122) {
												setPlayerAction(119);
												setUnitAction(32, 0);
											}
										} else {
											setPlayerAction(124);
										}
									}

									slidePanelsTo(0, 0, 80, 80);
									needsRepaint = true;
									levelTextShown = false;
									dialogEnd = -1;
									dialogLine = -1;
									dialogStart = -1;
								}
							} else {
								showDialogLine();
							}
						}
						break;
					case 29:
						// Pause is allowed only while the top panel is at rest, so the saved
						// targets are real panel positions and not points part way through a
						// slide.
						if (topPanelHeight == topPanelTarget) {
							savedTopPanelTarget = topPanelTarget >> 8;
							savedBottomPanelTarget = bottomPanelTarget >> 8;
							resumeState = state;
							imageCache.reset();
							state = 102;
							ImageCache.screen = 29;
							stopMusic();
							panelsClosing = false;
						}
					}
				}
			} else {
				revealedChars = 0;
			}
			// The camera follows in every play and text state, including 101 while text covers the
			// world.
			moveCamera();
			renderer.setCamera(cameraX, cameraY);
			updatePanels();
			return;
		case 107: {
			// Held keys 1 and 6 scroll the text one line every 50 ms.
			if ((scrollRepeatTimer += frameDelta) >= 50) {
				scrollRepeatTimer = 0;
				if (heldAction == 1) {
					scrollText(true);
					requestRepaint();
				}

				if (heldAction == 6) {
					scrollText(false);
					requestRepaint();
				}
			}

			// The first term is true for any positive screen size. In effect this branch runs
			// unless action 27 is held with the panels at rest and a left soft key shown, on a
			// panel below half the screen and with text not opened from pause.
			if (0 <= (textPanelHeight << 1) + height - lineHeight
					&& (heldAction != 27
							|| topPanelHeight != topPanelTarget
							|| leftSoftKeyTextID == -1) || state != 107
					|| topPanelTarget >= halfHeight << 8
					|| textFromPause) {
				// Action 29 closes the text only when no briefing is pending. Leaving from the
				// menu (not from pause) also unloads the level and reloads the menu sprites;
				// updatePanels finishes the move once the panels cover the screen.
				if (pressedAction == 29 && topPanelHeight == topPanelTarget
						&& briefingTextId <= 0) {
					textClosed = true;
					if (briefingTextId <= 0 && !textFromPause) {
						unloadLevel();
						enterScreen(true);
					}

					levelTextShown = false;
					slidePanelsTo(halfHeight, halfHeight, 80, 80);
					needsBackground = true;
				}
			} else {
				// Holding 27 with the panels at rest covers the screen. For a briefing it marks
				// the briefing done; after level end text it asks for the next level, which
				// updatePanels starts once briefingTextId is negative.
				slidePanelsTo(halfHeight, halfHeight, 80, 80);
				if (briefingTextId > 0) {
					briefingDone = true;
				} else {
					nextLevelChosen = true;
					briefingTextId = -1;
				}

				levelTextShown = false;
			}

			updatePanels();
		}
			return;
		default:
			return;
		}

		// Reached from state 0 once the loader passes step 14. It loads the menu banner, reads
		// saved progress, keeps page 1025 loaded and opens the sound-started menu state 79.
		if (loadStep > 14) {
			logoImage = null;
			bannerSprites = loadSprites(1030);
			loadBankHeader(null);
			needsBackground = true;
			loadGame(1);
			state = 79;
			compactPages();
			addPage(1025);
			keepPage(1025, true);
			imageCache.reset();
			loadStep = 0;
		} else {
			// load resources step by step, one step per frame
			loadingTime += frameDelta;
			// The loader runs one step per frame. Steps 2, 4, 6, 9, 10 and 11 load nothing and
			// only move the progress bar.
			switch (loadStep) {
			case 0:
				// Step 0 reserves 160 sprite slots, loads the progress bar and banner, creates the
				// random source and sets up the menu screen.
				showBannerSprites = true;
				reserveSpriteSlots(160);
				progressBarSprites = loadSprites(1029);
				rng = new Random();
				enterScreen(true);
				bannerSprites = loadSprites(1031);
				break;
			case 1: {
				fontGlyphs = loadSprites(1028);
				setGlyphs(fontGlyphs);
				// Sets the font and line heights for every later layout; measuring "W" here is the
				// first use of the new glyphs.
				halfLineHeight = (lineHeight = getLineHeight()) >> 1;
				measureString("W");
				iconSprites = loadSprites(12292);
			}
				break;
			case 3: {
				addPage(12289);
				keepPage(12289, true);
				hudSprites = loadSprites(12293);
				// Reload bar position from frame box 7 of page 12289, taken relative to the bottom
				// centre of the screen; the same numbers are measured again at level load step 3.
				short[] barBox = new short[5];
				getFrameBoxesForPage(barBox, 12289, 7, 0, 1);
				reloadBarX = barBox[0] + (GameScreen.screenWidth >> 1);
				reloadBarY = barBox[1] + GameScreen.screenHeight;
				reloadBarWidth = barBox[2];
				int[] frameBounds = new int[4];
				// HUD heights: the bottom frame also sets textPanelHeight, so every text panel
				// matches the bottom HUD.
				getFrameBoundsForPage(hudSprites, 12289, 4, 0, frameBounds);
				bottomHudHeight = frameBounds[3];
				textPanelHeight = bottomHudHeight;
				getFrameBoundsForPage(hudSprites, 12289, 0, 0, frameBounds);
				topHudHeight = frameBounds[3];
				addPage(1027);
				keepPage(1027, true);
				hintSprites = loadSprites(1034);
				arrows = loadSprites(12291);
				imageCache.load();
				// Without a demo, two bits of menu entry 0 are cleared and the menu opens on
				// screen 1 directly.
				if (!demoEnabled) {
					ImageCache.allEntries[0] = ImageCache.allEntries[0] & 0xfcffffff;
					ImageCache.screen = 1;
					imageCache.activeScreen = ImageCache.screen;
				}

				// Without an upsell URL, entry 2 is dropped from the first eight menu entries and
				// entries 3 to 7 move down one place; entry 7 keeps its old value.
				if (upsellUrl == null || upsellUrl.length() <= 0) {
					// drop allEntries[2], shifting the following entries down
					int[] entries = new int[7];
					for (int i = 0; i < 7; ++i) {
						if (i < 2) {
							entries[i] = ImageCache.allEntries[i];
						} else {
							entries[i] = ImageCache.allEntries[i + 1];
						}
					}

					for (int i = 0; i < 7; ++i) {
						ImageCache.allEntries[i] = entries[i];
					}
				}
			}
				break;
			case 5:
				addPage(3072);
				keepPage(3072, true);
				break;
			case 7:
				addPage(3074);
				keepPage(3074, true);
				addPage(3073);
				keepPage(3073, true);
				addPage(5120);
				keepPage(5120, true);
				addPage(5121);
				keepPage(5121, true);
				break;
			case 8:
				playerSprites = loadSprites(28673);
				addPage(28672);
				keepPage(28672, true);
				addPage(7168);
				keepPage(7168, true);
				break;
			case 12:
				// Step 12 clears two bits of menu entry 23 and holds until loading has taken 2500
				// ms: it steps back one each frame so the automatic increment lands on 12 again.
				ImageCache.allEntries[23] = ImageCache.allEntries[23] & 0xfcffffff;

				if (loadingTime < 2500) {
					--loadStep;
				}
				break;
			case 13:
				// Step 13 loads the logo image and shows it for 2000 ms. It then advances itself
				// and turns automatic advancing off, so step 14 controls its own timing.
				if (showBannerSprites) {
					splashShowing = true;
					showBannerSprites = false;

					try {
						logoImage = Image.createImage("/glu.png");
					} catch (Exception e) {
						e.printStackTrace();
					}

					logoStartTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - logoStartTime > 2000L) {
					++loadStep;
					splashShowing = false;
					autoAdvance = false;
				}
				break;
			case 14:
				requestRepaint();
				// Step 14 loads the splash animation into slot 0 from page 23552 and plays it;
				// when advanceSprite reports the end, loadStep becomes 15 and the next frame
				// finishes loading.
				if (!splashShowing) {
					showBannerSprites = true;
					splashLoaded = true;
					bannerSprites = loadSprites(23553);
					addPage(23552);
					addSprite(0, 23552, 0);
					splashShowing = true;
				} else if (!(splashShowing = advanceSprite(0, getFrameTime()))) {
					scrollRepeatTimer = 0;
					++loadStep;
					splashShowing = true;
				}
				// Drops the logo image on every pass through the loader after the logo step has
				// run.
				logoImage = null;
				System.gc();
			}

			// Advances one step per frame except while a splash is showing or after step 13 turned
			// autoAdvance off.
			if (!splashShowing && loadStep <= 14 && autoAdvance) {
				++loadStep;
			}

			// A change in canvas size re-reads the line height and sends notice 4 through
			// onStateChanged to the superclass.
			if (getScreenWidth() != screenWidth
					|| getScreenHeight() != screenHeight) {
				lineHeight = getLineHeight();
				onStateChanged(4);
			}

		}
	}

	/**
	 * Starts both panels sliding toward new heights given in pixels. A panel whose current height
	 * is at or below its new target grows, and any growth starts the 375 ms settle delay. The call
	 * also clears loadPending, retryChosen, quitChosen and dimmed, so callers set those flags
	 * after calling. Example: from 0, slidePanelsTo(25, 25, ...) sets targets of 6400 and marks
	 * both panels as growing.
	 */
	public final void slidePanelsTo(int topHeight, int bottomHeight, int unused1, int unused2) {
		// Equal counts as growing, so a call with the current height still starts the settle
		// delay.
		topPanelClosing = topPanelHeight <= topHeight << 8;
		bottomPanelClosing = bottomPanelHeight <= bottomHeight << 8;
		panelsClosing = bottomPanelClosing || topPanelClosing;
		if (panelsClosing) {
			closedDelay = 375;
		}

		topPanelTarget = topHeight << 8;
		bottomPanelTarget = bottomHeight << 8;
		slideSpeed = 80;
		bottomOpenSpeed = 80;
		loadPending = false;
		retryChosen = false;
		quitChosen = false;
		dimmed = false;
	}


  
    /**
     * Moves both panels toward their targets each frame and, once they rest, carries out the
     * change the current state is waiting for. Loading starts in state 1, text opens, the game
     * returns to the menu, a level completes, play retries or quits, all here. A change is made
     * only after the settle delay set by slidePanelsTo has run out.
     */
    private void updatePanels() {
        // Input returns to play and cutscenes once both panels have reached their targets.
        if (this.topPanelHeight >= this.topPanelTarget && this.bottomPanelHeight >= this.bottomPanelTarget) {
            if (state == 105 || state == 100) {
                this.waitingForPanels = false;
            }
        }
        // While the settle delay runs, nothing else happens. The frame it runs out only zeroes it;
        // the next frame takes the other branch.
        if (this.topPanelHeight == this.topPanelTarget && this.bottomPanelHeight == this.bottomPanelTarget && this.closedDelay > 0) {
            this.closedDelay -= frameDelta;
            if (this.closedDelay >= 0) {
                return;
            }
            this.closedDelay = 0;
        } else {
            if (state == 1) {
                // No briefing and the panels grown: if the briefing is done, play starts (100) and
                // the panels open. Otherwise the panels move to a band three lines short of half
                // the screen, and panelsClosing is cleared so the next branches can start loading.
                if (this.topPanelHeight == this.topPanelTarget && this.bottomPanelHeight == this.bottomPanelTarget && this.panelsClosing && this.briefingTextId <= 0) {
                    if (this.briefingDone) {
                        slidePanelsTo(0, 0, 80, 80);
                        state = 100;
                        this.needsRepaint = true;
                        this.levelLoadStep = 0;
                        this.briefingTextId = 0;
                        this.levelStarting = false;
                        this.briefingDone = false;
                    } else {
                        // For halfHeight 104 and lineHeight 16 both panels target 104 - 32 - 16 =
                        // 56 pixels.
                        slidePanelsTo(halfHeight - (lineHeight << 1) - lineHeight, halfHeight - (lineHeight << 1) - lineHeight, 80, 80);
                        this.panelsClosing = false;
                    }
                } else if (this.briefingTextId > 0 && this.levelLoadStep >= 10 && this.topPanelHeight >= this.topPanelTarget && this.bottomPanelHeight >= this.bottomPanelTarget && this.panelsClosing) {
                    this.levelStarting = true;
                    int[] textArgs;
                    (textArgs = new int[3])[0] = -1;
                    textArgs[1] = this.briefingTextId;
                    textArgs[2] = -1;
                    this.titleIndex = -1;
                    // Text box at x 8 and y textPanelHeight, 29 pixels narrower than the screen,
                    // as tall as the screen minus both panels, with room for 30 lines.
                    wrapText(textArgs, dialogAlignments, 8, textPanelHeight, SpriteFontCanvas.screenWidth - 24 - 4 - 1, SpriteFontCanvas.screenHeight - (textPanelHeight << 1), 30, 16711680, 0);
                    this.levelTextShown = true;
                    slidePanelsTo(textPanelHeight, textPanelHeight, 80, 80);
                    this.resumeLine = 0;
                    state = 107;
                } else if (this.briefingTextId > 0 && this.levelLoadStep > 10 && !this.panelsClosing && this.topPanelHeight == this.topPanelTarget && this.bottomPanelHeight == this.bottomPanelTarget) {
                    this.levelTextShown = true;
                    this.levelStarting = true;
                    slidePanelsTo(halfHeight, halfHeight, 80, 80);
                    this.loadPending = true;
                } else if (this.topPanelHeight == this.topPanelTarget && this.bottomPanelHeight == this.bottomPanelTarget && !this.panelsClosing && !this.loadPending) {
                    this.panelsClosing = false;
                    this.loadPending = true;
                }
            } else if (state == 101) {
                // After a '*' line marked the level complete, the end text is wrapped into the
                // panels and shown in state 107 once the panels have grown.
                if (this.topPanelHeight == this.topPanelTarget && this.bottomPanelHeight == this.bottomPanelTarget && this.panelsClosing && this.levelTextShown) {
                    stopMusic();
                    wrapText(this.dialogTextIds, dialogAlignments, 8, textPanelHeight, SpriteFontCanvas.screenWidth - 24 - 4 - 1, SpriteFontCanvas.screenHeight - (textPanelHeight << 1), 30, 16711680, 0);
                    if (messages != null) {
                        messages[0] = "";
                        messages[2] = "";
                    }
                    slidePanelsTo(textPanelHeight, textPanelHeight, 80, 80);
                    state = 107;
                    this.resumeLine = 0;
                }
            } else if (state == 102) {
                // Pause menu quit: once the top panel covers half the screen, the level unloads,
                // progress is saved and the main menu opens. If text was requested instead, text
                // 71 opens in state 107.
                if (this.topPanelHeight == this.topPanelTarget && this.bottomPanelHeight == this.bottomPanelTarget && this.topPanelHeight == halfHeight << 8 && this.panelsClosing) {
                    if (!this.textRequested) {
                        unloadLevel();
                        playMusic(0, 0);
                        loadBankHeader(null);
                        saveGame(1);
                        enterScreen(true);
                        // The second block overrides the first: with a demo the menu opens on
                        // screen 27 with selection 1 locked, otherwise on screen 1.
                        if (!demoEnabled) {
                            ImageCache.screen = 1;
                            imageCache.activeScreen = ImageCache.screen;
                        } else {
                            ImageCache.screen = 0;
                            imageCache.activeScreen = ImageCache.screen;
                        }
                        if (!demoEnabled) {
                            ImageCache.screen = 1;
                            imageCache.activeScreen = ImageCache.screen;
                        } else {
                            ImageCache.screen = 27;
                            imageCache.activeScreen = ImageCache.screen;
                            ImageCache.selection = 1;
                            ImageCache.selectionLocked = true;
                            ImageCache.selectionChanged = true;
                        }
                        state = 80;
                        saveGame(1);
                        playMusic(0, 0);
                        slidePanelsTo(0, 0, 80, 80);
                    } else {
                        this.textRequested = false;
                        requestRepaint();
                        (messages = new String[3])[0] = "";
                        messages[2] = "";
                        setGlyphs(this.fontGlyphs);
                        messages[1] = readString(71);
                        wrapPageText(messageBoxLayout, textBoxAlignments);
                        slidePanelsTo(textPanelHeight, textPanelHeight, 80, 80);
                        state = 107;
                    }
                }
            } else if (state == 80) {
                // Main menu text request: the version text (72) or text 71 is shown in state 107
                // once the panels have grown.
                if (this.topPanelHeight == this.topPanelTarget && this.bottomPanelHeight == this.bottomPanelTarget && this.panelsClosing && this.textRequested) {
                    this.textRequested = false;
                    requestRepaint();
                    (messages = new String[3])[0] = "";
                    messages[2] = "";
                    setGlyphs(this.fontGlyphs);
                    if (this.showVersion) {
                        messages[1] = readString(72);
                        // Only the first '%' is replaced: a text "A%B" becomes "A", then the
                        // MIDlet-Version value, then "B".
                        int percentIndex = messages[1].indexOf('%');
                        if (percentIndex != -1) {
                            messages[1] = new StringBuffer().append(messages[1].substring(0, percentIndex)).append(app.getAppProperty("MIDlet-Version")).append(messages[1].substring(percentIndex + 1, messages[1].length())).toString();
                        }
                        wrapPageText(versionBoxLayout, textBoxAlignments);
                    } else {
                        messages[1] = readString(71);
                        wrapPageText(messageBoxLayout, textBoxAlignments);
                    }
                    slidePanelsTo(textPanelHeight, textPanelHeight, 80, 80);
                    state = 107;
                }
            } else if (state == 79) {
                // State 79 ends when its growing slide settles: the panels open, progress is
                // saved, and the main menu state 80 starts.
                if (this.topPanelHeight == this.topPanelTarget && this.bottomPanelHeight == this.bottomPanelTarget && this.panelsClosing) {
                    slidePanelsTo(0, 0, 80, 80);
                    this.needsBackground = true;
                    saveGame(1);
                    state = 80;
                }
            } else if (state == 107) {
                int l;
                // Asks for a repaint while the top panel is moving and also while the bottom panel
                // rests.
                if (this.topPanelHeight != this.topPanelTarget || this.bottomPanelHeight == this.bottomPanelTarget) {
                    requestRepaint();
                }
                // Text closed with both panels at rest. After a completed level, currentLevel
                // moves on one step at a time past any entries of ImageCache.skippedLevels.
                // bestLevel rises only up to 11 and within the demo limit; past 11, currentLevel
                // falls back to bestLevel. Example: from 3 with 4 listed as skipped, currentLevel
                // becomes 5.
                if (this.topPanelHeight == this.topPanelTarget && this.bottomPanelHeight == this.bottomPanelTarget && this.textClosed) {
                    if (this.levelCompleted) {
                        this.levelCompleted = false;
                        currentLevel++;
                        for (l = 0; l < ImageCache.skippedLevels.length; l++) {
                            if (currentLevel == ImageCache.skippedLevels[l]) {
                                currentLevel++;
                            }
                        }
                        if (currentLevel > bestLevel && currentLevel <= 11 && (this.demoGameLimit <= 0 || currentLevel <= this.demoGameLimit || !demoEnabled)) {
                            bestLevel = currentLevel;
                        } else if (currentLevel > 11) {
                            currentLevel = bestLevel;
                        }
                        ImageCache.updateLevelCursor();
                        saveGame(1);
                    }
                    // Text opened from the menu returns to the menu. Text opened from pause waits
                    // until the top panel covers half the screen, then reopens the pause menu with
                    // the saved panel targets and, when a dialog was open, redraws its line.
                    if (!this.textFromPause) {
                        if (!demoEnabled) {
                            ImageCache.screen = 1;
                            imageCache.activeScreen = ImageCache.screen;
                        } else if (ImageCache.selection == 0) {
                            ImageCache.screen = 1;
                            imageCache.activeScreen = ImageCache.screen;
                        } else {
                            ImageCache.screen = 27;
                            imageCache.activeScreen = ImageCache.screen;
                            ImageCache.selection = 1;
                            ImageCache.selectionLocked = true;
                            ImageCache.selectionChanged = true;
                            saveGame(1);
                        }
                        state = 80;
                        this.textClosed = false;
                        imageCache.active = false;
                        addSprite(0, 1025, 0);
                        playMusic(0, 0);
                        slidePanelsTo(0, 0, 80, 80);
                    } else if (this.topPanelHeight == halfHeight << 8) {
                        this.titleIndex = 0;
                        this.textFromPause = false;
                        this.textClosed = false;
                        imageCache.reset();
                        ImageCache.screen = 29;
                        stopMusic();
                        this.needsRepaint = true;
                        this.panelsClosing = false;
                        slidePanelsTo(this.savedTopPanelTarget, this.savedBottomPanelTarget, 80, 80);
                        if (this.dialogLine >= 0 && this.resumeState != 105) {
                            showDialogLine();
                        }
                        state = 102;
                    }
                } else if (this.topPanelHeight == this.topPanelTarget && this.bottomPanelHeight == this.bottomPanelTarget && this.nextLevelChosen && this.briefingTextId < 0) {
                    // Next level chosen after the end text. The panels move to the loading band
                    // and the next level number is found as above; l records that the count went
                    // past 11.
                    slidePanelsTo(halfHeight - (lineHeight << 1) - lineHeight, halfHeight - (lineHeight << 1) - lineHeight, 80, 80);
                    this.levelStarting = true;
                    this.nextLevelChosen = false;
                    this.levelCompleted = false;
                    ImageCache.screen++;
                    l = 0;
                    currentLevel++;
                    for (int i = 0; i < ImageCache.skippedLevels.length; i++) {
                        if (currentLevel == ImageCache.skippedLevels[i]) {
                            currentLevel++;
                        }
                    }
                    if (currentLevel > bestLevel && currentLevel <= 11 && (this.demoGameLimit <= 0 || currentLevel <= this.demoGameLimit)) {
                        bestLevel = currentLevel;
                    } else if (currentLevel > 11) {
                        currentLevel = bestLevel;
                        l = 1;
                    }
                    if (currentLevel <= 11) {
                        // The page is looked up only for levels 0 to 11, so a wrapped count never
                        // indexes past the table.
                        this.levelPageId = levelPageIds[currentLevel];
                    }
                    ImageCache.updateLevelCursor();
                    this.active = true;
                    this.loadPending = false;
                    unloadLevel();
                    // Past the last level, or past the demo limit, the game unloads and returns to
                    // the menu. Otherwise state 1 loads the new level.
                    if (currentLevel > 11 || l != 0 || currentLevel > this.demoGameLimit && this.demoGameLimit > 0) {
                        unloadLevel();
                        playMusic(0, 0);
                        enterScreen(true);
                        loadBankHeader(null);
                        slidePanelsTo(0, 0, 80, 80);
                        if (!demoEnabled) {
                            ImageCache.screen = 1;
                            imageCache.activeScreen = ImageCache.screen;
                        } else {
                            ImageCache.screen = 27;
                            imageCache.activeScreen = ImageCache.screen;
                            ImageCache.selection = 1;
                            ImageCache.selectionLocked = true;
                            ImageCache.selectionChanged = true;
                        }
                        this.levelStarting = false;
                        state = 80;
                        saveGame(1);
                    } else {
                        state = 1;
                        saveGame(1);
                    }
                } else if (this.topPanelHeight >= this.topPanelTarget && this.bottomPanelHeight >= this.bottomPanelTarget && this.briefingTextId > 0 && this.briefingDone) {
                    if (this.levelPageId == 9216) {
                        state = 99;
                        this.currentWeapon = 0;
                        setPlayerAction(5);
                    } else {
                        state = 100;
                    }
                    playMusic(0, 1);
                    this.needsRepaint = true;
                    this.levelStarting = false;
                    this.briefingDone = false;
                    this.levelLoadStep = 0;
                    this.briefingTextId = 0;
                    slidePanelsTo(0, 0, 80, 80);
                }
            } else if (state == 108 && this.topPanelHeight == this.topPanelTarget && this.bottomPanelHeight == this.bottomPanelTarget && this.panelsClosing) {
                // Failure screen. A quit returns to the menu and saves. A retry resumes play with
                // dimmed set. With no choice yet, the panels move to a band just above the middle,
                // which is where the choice keys are read.
                if (this.quitChosen || this.retryChosen) {
                    if (!this.retryChosen && this.quitChosen) {
                        this.quitChosen = false;
                        unloadLevel();
                        playMusic(0, 0);
                        enterScreen(true);
                        loadBankHeader(null);
                        ImageCache.screen = 0;
                        if (!demoEnabled) {
                            ImageCache.screen = 1;
                            imageCache.activeScreen = ImageCache.screen;
                        } else {
                            ImageCache.screen = 27;
                            imageCache.activeScreen = ImageCache.screen;
                            ImageCache.selection = 1;
                            ImageCache.selectionLocked = true;
                            ImageCache.selectionChanged = true;
                        }
                        state = 80;
                        slidePanelsTo(0, 0, 80, 80);
                        saveGame(1);
                    } else {
                        state = 100;
                        this.needsRepaint = true;
                        slidePanelsTo(0, 0, 80, 80);
                        this.dimmed = true;
                    }
                } else {
                    this.titleIndex = -1;
                    // For halfHeight 104 and lineHeight 16 the band is 104 - 8 - 4 = 92 pixels.
                    slidePanelsTo(halfHeight - halfLineHeight - (lineHeight >> 2), halfHeight - halfLineHeight - (lineHeight >> 2), 80, 80);
                    this.dimmed = true;
                }
            }
            // Leaves the pause state for the saved state once it is dimmed and the settle delay is
            // below zero, and waits for the panels before play resumes.
            if (state == 102 && this.dimmed && this.closedDelay < 0) {
                this.dimmed = false;
                state = this.resumeState;
                playMusic(0, 1);
                this.needsRedraw = true;
                this.waitingForPanels = true;
            }
            if (this.topPanelHeight > (SpriteFontCanvas.screenHeight >> 2) + 35 && state == 108 && this.topPanelHeight == this.topPanelTarget && !this.panelsClosing) {
                // On the failure screen, 8 or 27 retries from the checkpoint and 29 quits; both
                // cover the screen first.
                if (pressedAction != 8 && pressedAction != 27) {
                    if (pressedAction == 29) {
                        slidePanelsTo(halfHeight, halfHeight, 80, 80);
                        this.quitChosen = true;
                    }
                } else {
                    // Retry puts the player at the checkpoint, clears all bodies, refills every
                    // weapon, restarts the timer from its full value and resets every unit to its
                    // home.
                    this.playerX = this.checkpointX;
                    this.lastBody = -1;
                    this.playerY = this.checkpointY;
                    riddenVehicle = -1;
                    int i;
                    for (i = 0; i < roundsLeft.length; i++) {
                        roundsLeft[i] = fullRounds[i];
                    }
                    addSprite(156, 12289, 4);
                    // The vehicle level also puts both vehicle kinds back at their starting
                    // places.
                    if (this.levelPageId == 22528) {
                        resetVehicles();
                    }
                    
                    this.timeLeft = this.timeLimit;
                    for (i = this.lastUnit; i >= 0; i--) {
                        resetUnit(i);
                    }
                    
                    this.shotsFired = false;
                    playerFacingRight = this.savedFacingRight;
                    // Same camera placement as level start, but using the facing saved at the last
                    // checkpoint.
                    cameraX = this.playerX - halfScreenWidth - ((playerFacingRight ? 1 : -1) * SpriteFontCanvas.screenWidth >> 2);
                    cameraY = this.playerY - floorOffset;
                    this.cameraFixedX = cameraX << 8;
                    this.cameraFixedY = cameraY << 8;
                    this.crouching = false;
                    
                    setPlayerAction(5);
                    this.health = this.maxHealth;
                    this.previousHealth = this.maxHealth;
                    slidePanelsTo(halfHeight, halfHeight, 80, 80);
                    this.dimmed = true;
                    this.needsRepaint = true;
                    this.retryChosen = true;
             
                }
            }
            // Grows the top panel by frameDelta * slideSpeed per frame and clamps it at the
            // target; with a 40 ms frame that is 3200 units, 12.5 pixels. Reaching the target in
            // state 105 resumes the cutscene.
            if (this.topPanelHeight < this.topPanelTarget && this.topPanelClosing && (this.active && this.bottomPanelHeight <= this.bottomPanelHeight || !this.active)) {
                this.needsRedraw = true;
                this.needsRepaint = true;
                this.topPanelHeight += frameDelta * this.slideSpeed;
                if (this.topPanelHeight >= this.topPanelTarget) {
                    this.topPanelHeight = this.topPanelTarget;
                    if (state == 105) {
                        this.waitingForPanels = false;
                    }
                }
            }
            // Grows the bottom panel at the same rate and clamps it at its target.
            if (this.bottomPanelHeight < this.bottomPanelTarget && this.bottomPanelClosing) {
                this.bottomPanelHeight += frameDelta * this.slideSpeed;
                this.needsRedraw = true;
                this.needsRepaint = true;
                if (this.bottomPanelHeight > this.bottomPanelTarget) {
                    this.bottomPanelHeight = this.bottomPanelTarget;
                }
            }
            // Shrinks the top panel toward its target and records that it has opened.
            if (this.topPanelHeight > this.topPanelTarget && !this.topPanelClosing) {
                this.needsRedraw = true;
                this.needsRepaint = true;
                this.topPanelHeight -= frameDelta * this.slideSpeed;
                if (this.topPanelHeight <= this.topPanelTarget) {
                    this.topPanelHeight = this.topPanelTarget;
                }
                this.topPanelOpened = true;
            }
            // Shrinks the bottom panel at bottomOpenSpeed and clamps it at its target.
            if (this.bottomPanelHeight > this.bottomPanelTarget && !this.bottomPanelClosing) {
                this.needsRedraw = true;
                this.needsRepaint = true;
                this.bottomPanelHeight -= frameDelta * this.bottomOpenSpeed;
                if (this.bottomPanelHeight < this.bottomPanelTarget) {
                    this.bottomPanelHeight = this.bottomPanelTarget;
                }
            }
        }
    }


    /**
     * Fills box with the frame boxes of the given type for a sprite slot, mirrored when unmirrored
     * is false, and moves the first box to world position (x, y). When there is no box, box[2]
     * becomes -1 so callers can test the width; the box count is also stored in boxCount and
     * returned.
     */
    public final int getFrameBox(int x, int y, int slot, short[] box, boolean unmirrored, int boxType) {
        this.boxCount = getFrameBoxes(box, slot, unmirrored ? 0 : 2, boxType);
        if (this.boxCount < 1) {
            box[2] = -1;
        }
        box[0] += x;
        box[1] += y;
        return this.boxCount;
    }

    /**
     * Switches between menu and level sprites. With menus it loads the banner and menu panel
     * sprites, resets the menu object and starts channel 0 on the controller if it is not already
     * playing. Without menus it starts sprite 151 and drops the banner sprites.
     */
    public final void enterScreen(boolean menus) {
        imageCache.active = false;
        if (menus) {
            this.bannerSprites = loadSprites(1030);
            this.needsBackground = true;
            if (this.menuPanelSprites == null) {
                this.menuPanelSprites = loadSprites(1032);
                addPage(1025);
            }
            imageCache.reset();
            if (!this.controller.isPlaying(0)) {
                this.controller.play(0, 1048, -1, 0);
            }
            if (state != 0) {
                this.loadBankHeader(null);
            }
        } else {
            addSprite(151, 1027, 10);
            this.bannerSprites = null;
        }
    }
    /**
     * Moves the camera a bounded step toward a target each frame. The target is a focus point if
     * one is set, otherwise the player with a look-ahead toward the facing side. It is limited by
     * the camera stops in view, then clamped to the map, and shaken while shakeOffset is non-zero.
     */
    private void moveCamera() {
        int step = frameDelta << 8;
        int targetX;
        int targetY;
        if (this.cameraFocusX > 0) {
            targetX = this.cameraFocusX;
            targetY = this.cameraFocusY;
        } else {
            targetX = this.playerX;
            targetY = this.playerY;
        }
        int lookAhead = 0;
        // Look-ahead: none while hidden; half a screen minus the sprite width ahead while riding;
        // otherwise a quarter screen toward the facing side (always left while focusing), and none
        // during animation 122.
        if (!playerHidden) {
            if (riddenVehicle >= 0) {
                lookAhead = (SpriteFontCanvas.screenWidth >> 1) - playerSpriteWidth;
            } else {
                int dir = playerFacingRight && this.cameraFocusX < 0 ? 1 : -1;
                lookAhead = SpriteFontCanvas.screenWidth * dir >> 2;
                if (playerAnim == 122) {
                    lookAhead = 0;
                }
            }
        }
        int targetCamX = targetX - halfScreenWidth + lookAhead;
        // Stops count only when their point lies inside the current view. A horizontal stop caps
        // or floors the camera x; a vertical stop caps or floors the target y. Each applies only
        // while the player is within a screen of it, or at any distance during cutscene state 105.
        for (int i = this.cameraStopCount - 1; i >= 0; i--) {
            if (containsPoint(this.cameraStopX[i], this.cameraStopY[i], cameraX, cameraY, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight)) {
                if (!this.cameraStopOnY[i]) {
                    // A max stop at x 1000 on a 176 pixel screen, with the player at 900 (inside
                    // 824 to 1000), limits the camera x to 824, so the right edge of the view
                    // stays at 1000.
                    if (this.cameraStopIsMax[i] && (this.playerX < this.cameraStopX[i] && this.playerX > this.cameraStopX[i] - SpriteFontCanvas.screenWidth || state == 105)) {
                        int maxCamX = this.cameraStopX[i] - SpriteFontCanvas.screenWidth;
                        if (maxCamX < targetCamX) {
                            targetCamX = maxCamX;
                        }
                    } else if (!this.cameraStopIsMax[i] && (this.playerX > this.cameraStopX[i] && this.playerX < this.cameraStopX[i] + SpriteFontCanvas.screenWidth || state == 105)) {
                        int minCamX = this.cameraStopX[i];
                        if (minCamX > targetCamX) {
                            targetCamX = minCamX;
                        }
                    }
                } else if (this.cameraStopIsMax[i] && (this.playerY < this.cameraStopY[i] && this.playerY > this.cameraStopY[i] - SpriteFontCanvas.screenHeight + 5 || state == 105)) {
                    // Vertical stops change the player-space target, which is why floorOffset is
                    // added back here and subtracted from targetY below.
                    int maxTargetY = this.cameraStopY[i] - SpriteFontCanvas.screenHeight + 5 + floorOffset;
                    if (maxTargetY < targetY) {
                        targetY = maxTargetY;
                    }
                } else if (!this.cameraStopIsMax[i] && (this.playerY > this.cameraStopY[i] && this.playerY < this.cameraStopY[i] + SpriteFontCanvas.screenHeight || state == 105)) {
                    int minTargetY = this.cameraStopY[i] + floorOffset;
                    if (minTargetY > targetY) {
                        targetY = minTargetY;
                    }
                }
            }
        }
        // A focus point overrides both the look-ahead and every stop.
        if (this.cameraFocusX > 0) {
            targetY = this.cameraFocusY;
            targetCamX = this.cameraFocusX - halfScreenWidth;
        }
        targetY -= floorOffset;
        // Step in fixed point: the distance times frame time, capped at frameDelta << 8, so the
        // camera closes a share of the gap each frame but never moves more than frameDelta pixels.
        // With a 40 ms frame, a gap of 100 moves 4000 units (about 15.6 pixels), and a gap of 300
        // is capped at 10240 units (40 pixels).
        int dx = (targetCamX - cameraX) * frameDelta;
        int dy = (targetY - cameraY) * frameDelta;
        if (abs(dx) > step) {
            dx = dx > 0 ? step : -step;
        }
        if (abs(dy) > step) {
            dy = dy > 0 ? step : -step;
        }
        this.cameraFixedX += dx;
        this.cameraFixedY += dy;
        cameraX = this.cameraFixedX >> 8;
        cameraY = this.cameraFixedY >> 8;
        if (this.cameraFocusX < 0) {
            // camera shake: alternate the offset sign and shrink it every shakeDelay
            if (this.shakeOffset != 0) {
                // Each application moves the view by the offset, then the offset shrinks by one
                // and flips sign: 6 is applied as 6, -5, 4, -3, 2, -1, one value every shakeDelay
                // milliseconds.
                if (this.shakeTimer >= this.shakeDelay) {
                    cameraY += this.shakeOffset;
                    cameraX = cameraX + this.shakeOffset * ((frameRandom & 1) == 1 ? -1 : 1);
                    this.shakeOffset += this.shakeOffset < 0 ? 1 : -1;
                    this.shakeOffset = -this.shakeOffset;
                    this.shakeTimer = 0;
                } else {
                    this.shakeTimer += frameDelta;
                }
            } else {
                this.shakeTimer = 0;
            }
        } else if (dx == 0 || this.cameraFocusTimer > 3500) {
            this.cameraFocusX = -1;
            this.cameraFocusY = -1;
            this.needsRepaint = true;
            this.cameraFocusTimer = 0;
        } else {
            this.cameraFocusTimer += frameDelta;
        }
        // Clamping after the shake keeps the view inside the map even while shaking; the
        // fixed-point value is reset too so the next step starts from the edge.
        if (cameraX < 0) {
            cameraX = 0;
            this.cameraFixedX = 0;
        }
        if (cameraX >= this.maxCameraX) {
            cameraX = this.maxCameraX;
            this.cameraFixedX = this.maxCameraX << 8;
        }
        if (cameraY < 0) {
            cameraY = 0;
            this.cameraFixedY = 0;
        }
        if (cameraY >= this.maxCameraY) {
            cameraY = this.maxCameraY;
            this.cameraFixedY = this.maxCameraY << 8;
        }
    }
    /**
     * Loads the dialog line dialogLine and acts on its first character. '!' runs the next scripted
     * action instead of showing text, '^' picks a title bar, '*' ends the level or marks the
     * dialog as advancing, and any other line is wrapped into the dialog box.
     */
    private void showDialogLine() {
        this.textTypedOut = false;
        this.dialogTextIds[0] = -1;
        this.dialogTextIds[1] = this.dialogLine;
        (messages = new String[3])[0] = "";
        messages[1] = readString(this.dialogTextIds[1]);
        setGlyphs(this.fontGlyphs);
        // '!' lines are cutscene steps: a '1' in second place faces the player left, any other
        // character faces right. State 105 then waits for the panels before playing.
        if (messages[1].charAt(0) == '!') {
            if (messages[1].charAt(1) == '1') {
                playerFacingRight = false;
            } else {
                playerFacingRight = true;
            }
            state = 105;
            this.waitingForPanels = true;
            // Off the ground the player falls first (action 89); cutsceneStep steps back one so
            // the later advance lands on the same step again.
            if (onGround) {
                setPlayerAction(this.cutsceneActions[this.cutsceneStep]);
            } else {
                setPlayerAction(89);
                this.cutsceneStep--;
            }
            // The scripted unit acts only when the level has one and at least one unit kind
            // exists.
            if (this.scriptedUnit != -1 && (this.firstUnitKind >= 0 || this.secondUnitKind >= 0)) {
                setUnitAction(this.cutsceneUnitActions[this.cutsceneUnitStep], this.scriptedUnit);
                return;
            }
        } else {
            if (messages[1].charAt(0) == '^') {
                // The digit after '^' selects title text 231 plus the digit, which drawText draws
                // over the top bar.
                this.titleIndex = SpriteFontCanvas.parseIntOr(messages[1].substring(1, 2), 0);
            } else {
                this.titleIndex = -1;
            }
            messages[1].charAt(0);
            if (messages[1].charAt(0) == '*') {
                // A '*' with more text completes the level and covers the screen; a lone '*' only
                // sets advancing so the dialog stays open.
                if (messages[1].length() != 1) {
                    this.levelCompleted = true;
                    this.levelTextShown = true;
                    slidePanelsTo(halfHeight, halfHeight, 80, 80);
                } else {
                    this.advancing = true;
                }
                this.needsBackground = true;
                return;
            }
            this.levelTextShown = false;
            // Up to 5.5 lines of dialog, starting at y 0, with the same width as the briefing box.
            wrapText(this.dialogTextIds, dialogAlignments, 8, 0, SpriteFontCanvas.screenWidth - 24 - 4 - 1, lineHeight * 5 + halfLineHeight, 30, 16711680, 0);
        }
    }


   /**
    * Draws the current state. Start-up and menus use full-screen images and the menu object. Play
    * states draw the map and then, in order, props, hiding spots, traps, blocks, enemy vehicles,
    * the player's vehicle, units and player, bodies, effects, front props, the hint, the timer,
    * the HUD, panels, text and soft keys.
    */
   public final void renderFrame(Graphics graphics) {
      switch (state) {
      case 0:
         if (this.loadStep > 0) {
            // After step 13 turns showBannerSprites off, the logo image is drawn centred; before
            // that, the banner or, once loaded, the splash animation.
            if (!this.showBannerSprites) {
               this.clearScreen(graphics);
               graphics.drawImage(this.logoImage, getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               this.clearScreen(graphics);
               if (!splashLoaded) {
                  this.bannerSprites[0].drawAt(graphics, SpriteFontCanvas.screenWidth >> 1, 0, 0);
               } else {
                  this.drawFrame(graphics, this.bannerSprites, 0, SpriteFontCanvas.screenWidth >> 1, halfHeight, 0);
               }
            }

            // The progress bar shows only while the loader advances automatically, so it is hidden
            // during the logo and splash steps.
            if (!splashShowing && this.loadStep <= 14 && this.autoAdvance) {
               this.drawProgressBar(graphics, this.loadStep, 14);
               return;
            }
         }
         break;
      case 1:
      case 80:
      case 109:
         if (this.demoEnabled) {
            this.drawString(graphics, this.readString(8), halfWidth, lineHeight, Graphics.TOP | Graphics.HCENTER);
         }

         if (!this.levelStarting && state != 1) {
            imageCache.paint(graphics);
            if (this.demoEnabled && state == 80) {
               // The demo text blinks: it is drawn when the counter modulo 10 is 6 to 9, four
               // frames in ten.
               if (blinkCounter % 10 > 5) {
                  this.drawString(graphics, this.readString(8), halfWidth, this.height - 14 - halfLineHeight, Graphics.BOTTOM | Graphics.HCENTER);
               }

               ++blinkCounter;
               if (blinkCounter > 2000) {
                  blinkCounter = 0;
               }
            }
         }

         this.drawOverlay(graphics);
         // Soft keys for state 109 appear only while the panels are at rest and not growing.
         if (state == 109 && this.topPanelHeight == this.topPanelTarget && this.bottomPanelHeight == this.bottomPanelTarget && !this.panelsClosing) {
            this.drawSoftKeys(graphics, 28, 29);
         }
         break;
      case 8:
         // Sound prompt: the wrapped text, panels and fixed soft keys 28 and 29.
         this.clearScreen(graphics);
         this.drawText(graphics, false);
         this.drawOverlay(graphics);
         this.needsRepaint = true;
         this.drawSoftKeys(graphics, 28, 29);
         break;
      case 78:
         pauseDisabled = true;
         // The first frame of state 78 only shows "..." on black and moves loadStep to 1, so the
         // slow font load in updateScene happens after something is on screen.
         if (this.loadStep == 0) {
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            graphics.setColor(16777215);
            graphics.setFont(Font.getDefaultFont());
            graphics.drawString("...", this.width - Font.getDefaultFont().stringWidth("...") >> 1, this.height - Font.getDefaultFont().getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
            this.loadStep = 1;
         } else if (this.loadStep == 2) {
            this.clearScreen(graphics);

            for (int item = 0; item < languageTextIds.length; ++item) {
               // The six entries are spaced two lines apart and centred in the screen above the 14
               // pixel soft key bar. With a 208 pixel screen and a half line of 8, the top offset
               // is (208 - 14 - 192) >> 1 = 1, so entry 0 is at y 9 and entry 1 at y 41.
               this.drawString(graphics, this.readString(languageTextIds[item]), this.width >> 1, (getScreenHeight() - 14 - 4 * languageTextIds.length * halfLineHeight >> 1) + halfLineHeight * (4 * (item + 1) - 3), Graphics.TOP | Graphics.HCENTER);
               if (languageCursor == item) {
                  // The cursor icon is drawn 40 pixels left of centre and 10 pixels lower than its
                  // entry.
                  this.iconSprites[4].drawAt(graphics, (this.width >> 1) - 40, (getScreenHeight() - 14 - 4 * languageTextIds.length * halfLineHeight >> 1) + halfLineHeight * (4 * (item + 1) - 3) + 10, 0);
               }
            }

            this.drawSoftKeys(graphics, 27, -1);
         }
         break;
      case 79:
         this.clearScreen(graphics);
         break;
      case 99:
      case 100:
      case 101:
      case 102:
      case 105:
      case 108:
         // During undisturbed play only the area between the two HUD bars is redrawn; any pending
         // repaint or redraw switches to the full view and marks both flags so the HUD and soft
         // keys are drawn again.
         if (state == 100 && this.topPanelHeight <= 0 && !this.needsRepaint && !this.needsRedraw) {
            this.setClipRegion(graphics, 0, this.topHudHeight, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight - this.topHudHeight - this.bottomHudHeight);
         } else {
            this.needsRepaint = true;
            this.needsRedraw = true;
            this.clipToView(graphics);
         }

         // The map renderer draws in view coordinates below the top HUD; the translate that
         // follows switches to world coordinates, so every sprite after it is placed in world
         // pixels.
         graphics.translate(0, this.topHudHeight);
         this.renderer.drawMap(graphics);
         graphics.translate(0, -this.topHudHeight);
         graphics.translate(-cameraX, -(cameraY - this.topHudHeight));

         // each layer is drawn only where its extent overlaps the view
         for (int index = lastProp; index >= 0; --index) {
            // Props, hiding spots, traps and the other layers are culled with the same test: the
            // sprite's position relative to the camera, widened by its width and height on each
            // side, must touch the screen.
            if (this.propAnim[index] >= 0) {
               int spriteX = propX[index];
               int spriteY = propY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.propWidth[index] >= 0 && viewY + this.propHeight[index] >= 0 && viewX - this.propWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.propHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.propSprites, index + 19, spriteX, spriteY, 0);
               }
            }
         }

         for (int index = lastHidingSpot; index >= 0; --index) {
            if (this.hidingSpotAnim[index] >= 0) {
               int spriteX = this.hidingSpotX[index];
               int spriteY = hidingSpotY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.hidingSpotWidth[index] >= 0 && viewY + this.hidingSpotHeight[index] >= 0 && viewX - this.hidingSpotWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.hidingSpotHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.hidingSpotSprites, index + 99, spriteX, spriteY, 0);
               }
            }
         }

         for (int index = lastTrap; index >= 0; --index) {
            if (this.trapAnim[index] >= 0) {
               int spriteX = trapX[index];
               int spriteY = this.trapY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.trapBodyWidth[index] >= 0 && viewY + this.trapBodyHeight[index] >= 0 && viewX - this.trapBodyWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.trapBodyHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.trapSprites, index + 39, spriteX, spriteY, 0);
               }
            }
         }

         for (int index = this.lastBlock; index >= 0; --index) {
            if (this.blockAnim[index] >= 0) {
               int spriteX = blockX[index];
               int spriteY = this.blockY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               // Blocks are given twice their width of margin on the left side of the cull test.
               if (viewX + (blockWidth[index] << 1) >= 0 && viewY + this.blockHeight[index] >= 0 && viewX - blockWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.blockHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.blockSprites, index + 130, spriteX, spriteY, 0);
               }
            }
         }

         if (this.enemyVehicleAnim != null) {
            for (int index = this.enemyVehicleAnim.length - 1; index >= 0; --index) {
               int spriteX = this.enemyVehicleX[index];
               int spriteY = this.enemyVehicleY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.enemyVehicleWidth[index] >= 0 && viewY + this.enemyVehicleHeight[index] >= 0 && viewX - this.enemyVehicleWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.enemyVehicleHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.enemyVehicleSprites, index + 160, spriteX, spriteY, 0);
                  graphics.setColor(255, 0, 0);
                  // The health bar is placed from the vehicle's frame box, so it follows the drawn
                  // body.
                  this.getFrameBox(spriteX, spriteY, index + 160, this.attackBox, true, 0);
                  // health bar, at most 24 pixels wide, above the sprite
                  int healthWidth = (this.enemyVehicleHealth[index] << 8) / this.enemyVehicleMaxHealth[index] * 24 >> 8;
                  // The bar is centred on the box, 7 pixels above it, 2 pixels high and up to 24
                  // wide; for example half health gives (128 * 24) >> 8 = 12 pixels.
                  graphics.fillRect(this.attackBox[0] + (this.attackBox[2] >> 1) - (healthWidth >> 1), this.attackBox[1] - 7, healthWidth, 2);
               }
            }
         }

         for (int index = this.lastVehicle; index >= 0; --index) {
            int spriteX = vehicleX[index];
            int spriteY = this.vehicleY[index];
            int viewX = spriteX - cameraX;
            int viewY = spriteY - cameraY;
            if (viewX + this.vehicleWidth[index] >= 0 && viewY + this.vehicleHeight[index] >= 0 && viewX - this.vehicleWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.vehicleHeight[index] <= SpriteFontCanvas.screenHeight) {
               this.drawFrame(graphics, this.vehicleSprites, index + 129, spriteX, spriteY, 0);
            }
         }

         // Units are drawn behind the player, except while the player is hidden or in animation 51
         // or 52, when the player goes behind them.
         if (!this.playerHidden && playerAnim != 52 && playerAnim != 51) {
            this.drawUnits(graphics);
            this.drawPlayer(graphics);
         } else {
            this.drawPlayer(graphics);
            this.drawUnits(graphics);
         }

         for (int index = this.lastBody; index >= 0; --index) {
            int spriteX = bodyX[index] >> 8;
            int spriteY = bodyY[index] >> 8;
            int viewX = spriteX - cameraX;
            int viewY = spriteY - cameraY;
            // Bodies are culled by the size of the icon at their type index, then drawn with a
            // fixed icon per type: 1 uses icon 10, 2 uses 9, 3 and 4 use 12, and a pickup uses the
            // icon given by its subtype.
            if (viewX + this.iconSprites[bodyType[index]].width >= 0 && viewY + this.iconSprites[bodyType[index]].height >= 0 && viewX - this.iconSprites[bodyType[index]].width <= SpriteFontCanvas.screenWidth && viewY - this.iconSprites[bodyType[index]].height <= SpriteFontCanvas.screenHeight) {
               switch (bodyType[index]) {
               case 1:
                  this.iconSprites[10].drawAt(graphics, spriteX, spriteY, 0);
                  break;
               case 2:
                  this.iconSprites[9].drawAt(graphics, spriteX, spriteY, 0);
                  break;
               case 3:
               case 4:
                  this.iconSprites[12].drawAt(graphics, spriteX, spriteY, 0);
                  break;
               case 5:
                  this.iconSprites[bodySubtype[index]].drawAt(graphics, spriteX, spriteY, 0);
                  break;
               default:
                  break;
               }
            }
         }

         // Effects are drawn without a cull test, with the transform stored when each was added.
         for (int index = this.effectTop; index >= 0; --index) {
            if (effectSlots[index] >= 0) {
               this.drawFrame(graphics, this.effectSprites, effectSlots[index] + 4, this.effectX[index], this.effectY[index], this.effectTransform[index]);
            }
         }

         // Front props are drawn after everything else in the world, so they cover units, player
         // and effects.
         for (int index = lastFrontProp; index >= 0; --index) {
            if (this.frontPropAnim[index] >= 0) {
               int spriteX = this.frontPropX[index];
               int spriteY = frontPropY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.frontPropWidth[index] >= 0 && viewY + this.frontPropHeight[index] >= 0 && viewX - this.frontPropWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.frontPropHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.frontPropSprites, index + 59, spriteX, spriteY, 0);
               }
            }
         }

         graphics.translate(cameraX, cameraY - this.topHudHeight);
         if (state == 100 || state == 99) {
            // The hint icon shows when a door hint faces the player's direction (or any direction)
            // while the player is on screen, near a hiding spot, or over a unit in animation 80.
            if (this.hintShown && (this.hintFacing == 1 && playerFacingRight || this.hintFacing == 2 && !playerFacingRight || this.hintFacing == 0) && containsPoint(this.playerX, this.playerY, cameraX, cameraY, this.width, this.height) || this.nearHidingSpot >= 0 && !this.playerHidden || knockoutUnit >= 0 && playerAnim == 80) {
               graphics.translate(-cameraX, -(cameraY - this.topHudHeight));
               // It is placed above the player's head, a quarter of the sprite height higher, plus
               // the offset built up in advanceHintIcon.
               this.drawFrame(graphics, this.hintSprites, 150, this.playerX + this.hintOffsetX, this.playerY - this.playerSpriteHeight - (this.playerSpriteHeight >> 2) + this.hintOffsetY, 0);
               graphics.translate(cameraX, cameraY - this.topHudHeight);
            }

            if (this.timerRunning) {
               int seconds = this.timeLeft / 1000;
               int minutes = seconds / 60;
               int remainder = seconds % 60;
               this.drawFrame(graphics, hudSprites, 156, SpriteFontCanvas.screenWidth >> 1, 0, 0);
               // The timer frame animates only during the last 5 seconds.
               if (this.timeLeft < 5000) {
                  this.advanceSprite(156, frameDelta);
               }

               short[] timerBox = new short[8];
               this.getFrameBoxes(timerBox, 156, 0, 0);
               // Minutes and zero-padded seconds: 65000 ms shows as "1:05".
               this.drawString(graphics, new StringBuffer().append(minutes).append(":").append(remainder < 10 ? new StringBuffer().append("0").append(remainder).toString() : new StringBuffer().append("").append(remainder).toString()).toString(), timerBox[0] + (SpriteFontCanvas.screenWidth >> 1), timerBox[1], Graphics.HCENTER);
            }
         }

         if (state != 101) {
            // The HUD is not drawn in state 101, where the dialog box covers the top.
            this.drawHud(graphics);
         }

         this.drawOverlay(graphics);
         // Dialog text is drawn only once the top panel has reached its target, and not while
         // level text uses the full panel layout.
         if (state == 101 && this.topPanelHeight >= this.topPanelTarget && !this.levelTextShown) {
            this.drawText(graphics, false);
         }

         switch (state) {
         case 99:
         case 100:
            // During play, clearing needsRepaint lets the next frame use the narrow clip again.
            this.needsRepaint = false;
            break;
         case 101:
            if (this.textTypedOut) {
               this.drawSoftKeys(graphics, 87, 94);
            } else {
               this.drawSoftKeys(graphics, -1, -1);
            }
            break;
         case 102:
            if (this.topPanelHeight == this.topPanelTarget && !this.panelsClosing) {
               imageCache.paint(graphics);
               if (imageCache.visible) {
                  if (imageCache.state != 25) {
                     this.drawSoftKeys(graphics, 0, 96);
                  } else {
                     this.drawSoftKeys(graphics, 28, 29);
                  }
               }
            }
            break;
         case 105:
            this.drawSoftKeys(graphics, -1, 94);
            break;
         default:
            break;
         }
         break;
      case 107:
         // Text screen: cleared and redrawn with its scrollbar only when a repaint was requested.
         if (this.isRepaintRequested()) {
            this.clearScreen(graphics);
            this.drawText(graphics, true);
         }

         this.drawOverlay(graphics);
         // Soft keys appear once the top panel is at the text panel height or lower: back for
         // general text, continue for a briefing, and continue or the second choice after level
         // end text.
         if (state == 107 && this.topPanelHeight <= textPanelHeight << 8) {
            if (!this.levelTextShown) {
               this.drawSoftKeys(graphics, -1, 2);
            } else if (this.briefingTextId > 0) {
               this.drawSoftKeys(graphics, 87, -1);
            } else {
               this.drawSoftKeys(graphics, 87, 45);
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws the two panels as bands at the top and bottom with border lines. In states 108, 1 and
    * 109 it also blacks out the middle and draws the failure message or the level loading title
    * with its progress; in the main menu it picks soft keys from the menu object's state.
    */
   private void drawOverlay(Graphics graphics) {
      int top = this.topPanelHeight >> 8;
      int bottom = this.bottomPanelHeight >> 8;
      if (top > 0) {
         // The middle is blacked out only on a settled or shrinking slide, or while dimmed, a quit
         // or retry is chosen, or text was opened from pause.
         if ((!this.panelsClosing || this.dimmed || this.quitChosen || this.textFromPause || this.retryChosen) && (state == 108 || state == 1 || state == 109)) {
            graphics.setColor(0);
            graphics.fillRect(0, top + 1, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight - (bottom << 1) - 1);
            if (state == 108) {
               // The failure message follows its cause: text 80 when bonusShown is set, 104 while
               // a timer runs, and 86 when health is 0 or less.
               if (this.bonusShown) {
                  this.drawString(graphics, this.readString(80), halfWidth, halfHeight + halfLineHeight + (lineHeight >> 3), Graphics.BOTTOM | Graphics.HCENTER);
               } else if (this.timerRunning) {
                  this.drawString(graphics, this.readString(104), halfWidth, halfHeight + halfLineHeight + (lineHeight >> 3), Graphics.BOTTOM | Graphics.HCENTER);
               } else if (this.health <= 0) {
                  this.drawString(graphics, this.readString(86), halfWidth, halfHeight + halfLineHeight + (lineHeight >> 3), Graphics.BOTTOM | Graphics.HCENTER);
               }
            } else if (state == 1) {
               // Level name 54 + currentLevel above the middle, text 39 below it, and a progress
               // bar over the 11 load steps.
               this.setGlyphs(this.fontGlyphs);
               this.drawString(graphics, this.readString(54 + currentLevel), halfWidth, halfHeight - halfLineHeight, Graphics.BOTTOM | Graphics.HCENTER);
               this.drawString(graphics, this.readString(39), halfWidth, halfHeight + halfLineHeight, Graphics.BOTTOM | Graphics.HCENTER);
               this.drawProgressBar(graphics, this.levelLoadStep, 11);
            }
         }

         // The top panel is a filled band with two border lines at its lower edge.
         graphics.setColor(855564);
         graphics.fillRect(0, 0, SpriteFontCanvas.screenWidth, top);
         graphics.setColor(11185580);
         graphics.drawLine(0, top - 1, SpriteFontCanvas.screenWidth, top - 1);
         graphics.setColor(5002839);
         graphics.drawLine(0, top, SpriteFontCanvas.screenWidth, top);
         graphics.drawLine(0, top - 1, SpriteFontCanvas.screenWidth, top - 1);
         graphics.setColor(855564);
         // The bottom panel mirrors it, with border lines at its upper edge.
         graphics.fillRect(0, SpriteFontCanvas.screenHeight - bottom, SpriteFontCanvas.screenWidth, bottom);
         graphics.setColor(11185580);
         graphics.drawLine(0, SpriteFontCanvas.screenHeight - bottom, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight - bottom);
         graphics.setColor(5002839);
         graphics.drawLine(0, SpriteFontCanvas.screenHeight - bottom + 1, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight - bottom + 1);
         if (!this.panelsClosing && state == 108) {
            this.drawSoftKeys(graphics, 95, 45);
         }
      }

      if (state == 80) {
         switch (imageCache.state) {
         case 0:
         case 1:
            if (!this.panelsClosing) {
               this.drawSoftKeys(graphics, 0, 1);
            }
            break;
         case 8:
            // On menu state 8 the left key label depends on whether bestLevel reaches the entry
            // being shown.
            if (bestLevel >= ImageCache.maxLevel - imageCache.state + 1) {
               this.drawSoftKeys(graphics, 93, 2);
            } else {
               this.drawSoftKeys(graphics, 73, 2);
            }
            break;
         case 25:
            this.drawSoftKeys(graphics, 28, 29);
            break;
         case 27:
            this.drawSoftKeys(graphics, 28, 29);
            break;
         default:
            this.drawSoftKeys(graphics, 0, 2);
         }
      }

   }


    /**
     * Redraws the whole HUD when needsRedraw is set and clears the flag. It tiles the bottom and
     * top bars from page 12289, draws the health bar, the ammo row or the reload animation, and
     * the weapon icon.
     */
    private void drawHud(Graphics graphics) {
        if (!needsRedraw) return;
        needsRedraw = false;
        clearScreen(graphics);

        // Draw HUD background
        drawPage(graphics, hudSprites, 12289, 4, 0, SpriteFontCanvas.screenHeight, 0);
        // The bottom bar is frame 4 at the left, frame 6 repeated in the middle and frame 5 at the
        // right edge; the middle starts where frame 4 ends and stops one right-cap width from the
        // edge.
        drawPage(graphics, hudSprites, 12289, 5, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight, 0);
        int[] frameBounds = new int[4];
        getFrameBoundsForPage(hudSprites, 12289, 4, 0, frameBounds);
        int middleStart = frameBounds[2];
        getFrameBoundsForPage(hudSprites, 12289, 6, 0, frameBounds);
        int step = frameBounds[2];
        getFrameBoundsForPage(hudSprites, 12289, 5, 0, frameBounds);
        int end = SpriteFontCanvas.screenWidth - frameBounds[2];
        for (int x = middleStart; x < end; x += step)
            drawPage(graphics, hudSprites, 12289, 6, x, SpriteFontCanvas.screenHeight, 0);
        drawPage(graphics, hudSprites, 12289, 5, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight, 0);

        // Health bar
        getFrameBoundsForPage(hudSprites, 12289, 0, 0, frameBounds);
        // The top bar repeats frame 0 across the screen; the health frame then starts with cap 1,
        // repeats piece 2 and ends with cap 3.
        int topTileWidth = frameBounds[2];
        for (int x = 0; x < SpriteFontCanvas.screenWidth; x += topTileWidth)
            drawPage(graphics, hudSprites, 12289, 0, x, 0, 0);
        getFrameBoundsForPage(hudSprites, 12289, 1, 0, frameBounds);
        int barStart = frameBounds[0] + frameBounds[2];
        drawPage(graphics, hudSprites, 12289, 1, 0, 0, 0);
        getFrameBoundsForPage(hudSprites, 12289, 2, 0, frameBounds);
        int barPieceWidth = frameBounds[2];
        int barX;
        for (barX = barStart; barX < SpriteFontCanvas.screenWidth - barPieceWidth; barX += barPieceWidth)
            drawPage(graphics, hudSprites, 12289, 2, barX, 0, 0);
        drawPage(graphics, hudSprites, 12289, 3, barX, 0, 0);
        // barX becomes the length of the repeated part, which the health fill is scaled to.
        barX -= barStart;
        // The colour shifts with health: at full health (1024) the green part is 200; at 512 it is
        // 100.
        int green = health * 50 >> 8;
        // Fill width: health over maxHealth, scaled to the bar length with 8 fractional bits. At
        // 512 of 1024 with a 100 pixel bar, (512 << 8) / 1024 = 128, and 128 * 100 >> 8 = 50.
        int fillW = (health << 8) / maxHealth * barX >> 8;
        graphics.setColor(255 - green, green, 0);
        graphics.fillRect(barStart, GameScreen.healthBarY, fillW, 2);

        // Bottom bar
        drawPage(graphics, hudSprites, 12289, 7, SpriteFontCanvas.screenWidth >> 1, SpriteFontCanvas.screenHeight, 0);
        // Measured once, on the first HUD draw of a session.
        if (ammoPanelWidth <= 0) {
            getFrameBoundsForPage(hudSprites, 12289, 7, 0, frameBounds);
            ammoPanelWidth = frameBounds[2];
        }
        if (reloading) {
            drawFrame(graphics, hudSprites, 155, SpriteFontCanvas.screenHeight, 0, 0);
        } else {
            // Row of icons, odd ones drawn one pixel higher
            for (int k = 0; k < GameScreen.roundsLeft[currentWeapon]; k += 2)
                hudSprites[7].draw(graphics, (SpriteFontCanvas.screenWidth >> 1) - (ammoPanelWidth >> 1) + k * hudSprites[7].width, SpriteFontCanvas.screenHeight, 0);
            // Rounds are drawn as a row of icons from the panel's left edge, with odd-numbered
            // ones one pixel higher.
            for (int k = 1; k < GameScreen.roundsLeft[currentWeapon]; k += 2)
                hudSprites[7].draw(graphics, (SpriteFontCanvas.screenWidth >> 1) - (ammoPanelWidth >> 1) + k * hudSprites[7].width, SpriteFontCanvas.screenHeight - 1, 0);
        }
        // The icon of the current weapon is hudSprites[2 + weapon].
        hudSprites[2 + currentWeapon].draw(graphics, 0, SpriteFontCanvas.screenHeight, 0);
        hudSprites[1].draw(graphics, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight, 0);

        if (reloading) {
            if (state != 102) {
                // The reload clock does not advance while the pause menu is open.
                reloadElapsed += frameDelta;
                advanceSprite(155, frameDelta);
            }
            drawFrame(graphics, hudSprites, 155, SpriteFontCanvas.screenWidth >> 1, SpriteFontCanvas.screenHeight, 0);
            // Bar width: elapsed time over the weapon's reload time, times the bar width. Weapon 1
            // (1600 ms) after 800 ms with a 40 pixel bar: (800 << 8) / 1600 = 128, and 128 * 40 >>
            // 8 = 20.
            int timeBarWidth = (reloadElapsed << 8) / GameScreen.reloadTimes[currentWeapon] * GameScreen.reloadBarWidth >> 8;
            graphics.setColor(255, 10, 15);
            graphics.fillRect(GameScreen.reloadBarX, GameScreen.reloadBarY, timeBarWidth, 2);
        } else {
            reloadElapsed = 0;
        }
    }

    /**
     * Draws every unit that is in view, from the last index down, skipping negative ids. Each unit
     * uses the sprite set of its kind and is mirrored when it faces left.
     */
    private void drawUnits(Graphics g) {
        for (int idx = this.lastUnit; idx >= 0; idx--) {
            if (unitId[idx] < 0) continue;
            int x = GameScreen.unitX[idx];
            int y = unitY[idx];
            int viewX = x - GameScreen.cameraX;
            int viewY = y - GameScreen.cameraY;
            // Skip actors outside the visible area
            if (viewX + actorWidth[idx] < 0 || viewY + actorHeight[idx] < 0
                || viewX - actorWidth[idx] > SpriteFontCanvas.screenWidth
                || viewY - actorHeight[idx] > SpriteFontCanvas.screenHeight) continue;

            boolean faceRight = actorFacing[idx];
            // Health bar is drawn before the sprite
            if ((shotsFired && bonusShown) || (GameScreen.unitStateBits[idx] & 1) != 0) {
                // The health bar never shows on level 9216. Elsewhere it shows when the unit has
                // state bit 1, or once shots are fired on a level with bonusShown.
                if (levelPageId != 9216) {
                    g.setColor(255, 0, 0);
                    // 24 pixels at full health; for example 30 of 60 gives (128 * 24) >> 8 = 12.
                    // While health is 0 or more, at least one pixel is drawn.
                    int healthWidth = ((GameScreen.unitHealth[idx] << 8) / GameScreen.unitMaxHealth[idx] * 24) >> 8;
                    if (healthWidth <= 0 && GameScreen.unitHealth[idx] >= 0) healthWidth = 1;
                    g.fillRect(GameScreen.unitX[idx] - (healthWidth >> 1), unitY[idx] - actorHeight[idx] - 7, healthWidth, 2);
                }
            }
            // Units whose kind is not the first kind use the second sprite set.
            drawFrame(g, actorKind[idx] == firstUnitKind ? firstUnitSprites : secondUnitSprites, idx + 114, GameScreen.unitX[idx], unitY[idx], faceRight ? 0 : 2);
        }
    }

    /**
     * Transform 2 mirrors the player's frame when facing left.
     */
    private void drawPlayer(Graphics graphics) {
        drawFrame(graphics, playerSprites, 157, playerX, playerY, GameScreen.playerFacingRight ? 0 : 2);
    }


    // Loads the level one step per call; levelLoadStep selects the step.
    private void loadLevel(byte[] data, boolean unused) {
        // Each case is one frame of work; levelLoadStep 1 and the cases not listed do nothing but
        // advance the counter.
        switch (levelLoadStep) {
            case 0: {
                // Clear previous level dependencies
                renderer = null;
                tileFlags = null;
                tileIndices = null;
                // No scripted unit until one is read, and every effect entry is freed.
                scriptedUnit = -1;
                for (int i = 0; i < 15; i++) {
                    effectSlots[i] = -1;
                }

                // Parse level file
                readData = data;
                // Resets the bit reader to the start of the level bytes; every following readBits
                // call depends on the exact order of the reads below.
                readOffset = 0;
                currentByte = 0;
                bitsLeft = 0;

                // Metadata
                readBits(1);
                readBits(10);

                // Text id of the briefing shown before play; 0 means the level has none.
                briefingTextId = readBits(10);
                // A 1 bit starts the player facing left.
                playerFacingRight = readBits(1) != 1;
                savedFacingRight = playerFacingRight;
                // Three bits minus one, so a stored 0 means the level has no unit of that kind.
                firstUnitKind = (byte) (readBits(3) - 1);
                secondUnitKind = (byte) (readBits(3) - 1);
                bonusShown = readBits(1) == 1;
                ownedWeapons[0] = readBits(1) == 1;
                ownedWeapons[1] = readBits(1) == 1;
                ownedWeapons[2] = readBits(1) == 1;
                ownedWeapons[3] = readBits(1) == 1;
                ownedWeapons[4] = readBits(1) == 1;
                // Three bits select the starting weapon index.
                currentWeapon = readBits(3);

                // Map header
                readBits(1);
                // Number of tile types, kept in objectCount until it is reused for the object
                // groups.
                objectCount = readBits(16);
                tileIdBits = readBits(4);

                // Codebook (tile indices)
                int[] typeTiles = new int[objectCount];
                for (int i = 0; i < objectCount; i++) {
                    // Codebook: for each tile type, the tile image number, in tileIdBits bits.
                    typeTiles[i] = readBits(tileIdBits);
                }
                // Bits needed for a cell's type index: 10 types need 4 bits, and 1 type needs 0.
                tileIndexBits = bitsFor(objectCount);

                // Tile data
                mapCols = readBits(16);
                mapRows = readBits(16);
                // Map size in pixels with 15 pixel tiles.
                scaledCols = 15 * mapCols;
                scaledRows = 15 * mapRows;

                // Largest camera position; on a map smaller than the screen it goes negative, and
                // moveCamera's zero clamp then takes precedence.
                maxCameraX = scaledCols - screenWidth;
                maxCameraY = scaledRows - screenHeight;

                tileCount = mapCols * mapRows;
                tileFlags = new short[tileCount];
                tileIndices = new byte[tileCount];

                for (int i = 0; i < tileIndices.length; i++) {
                    // Row-major type index for every cell, stored as a byte and read back with &
                    // 0xff.
                    tileIndices[i] = (byte) readBits(tileIndexBits);
                }

                // Tile image
                int imageIndex = readBits(8);

                // Tile flags, one set a tile type
                short[] typeFlags = new short[objectCount];
                // One flag bit per tile type; only bit value 1 is read, so each type is either
                // blocking or not.
                for (int tileType = 0; tileType < objectCount; tileType++) {
                    for (int bit = 0; bit < 1; bit++) {
                        if (readBits(1) == 1) {
                            typeFlags[tileType] |= 1 << bit;
                        }
                    }
                }

                tileImage = loadPageImage(tileImageIds[imageIndex], null);

                // Create renderer with level dimensions
                renderer = Renderer.create(screenWidth, screenHeight - topHudHeight - bottomHudHeight);
                // The renderer draws only the area between the two HUD bars, using 15 by 15 tiles.
                renderer.setGrid(mapCols, mapRows, tileImage, 15, 15);

                int cell = 0;
                for (int y = 0; y < mapRows; y++) {
                    for (int x = 0; x < mapCols; x++) {
                        // Tile images are numbered from 1, so each codebook entry is stored plus
                        // one; each cell's flags start from its type's flag.
                        renderer.setTile(x, y, 1 + typeTiles[tileIndices[cell] & 0xff]);
                        tileFlags[cell] = typeFlags[tileIndices[cell] & 0xff];
                        cell++;
                    }
                }

                tileIndices = null; // no longer needed
                // The count is reused as the number of object groups read at step 10.
                objectCount = readBits(10);
                mapPixelWidth = mapCols * 15;
                mapPixelHeight = mapRows * 15;
                // Enough bits for any pixel index of the map. A 20 by 14 tile map is 300 by 210
                // pixels: bitsFor(63001) is 16.
                positionBits = bitsFor(mapPixelWidth * mapPixelHeight + 1);
                mapPixelWidth = mapCols * 15;
                mapPixelHeight = mapRows * 15;
                break;
            }
            case 2:
                // Only the vehicle level (22528) loads the vehicle sprites and animation page.
                if (levelPageId == 22528) {
                    vehicleSprites = loadSpritesWithPatch(6147, null);
                    addPage(6145);
                }
                blockSprites = loadSpritesWithPatch(3075, null);
                break;
            case 3: {
                // Reloads the player sprites and measures the reload bar again, in the same way as
                // start-up step 3.
                playerSprites = loadSpritesWithPatch(28673, null);
                short[] barBox = new short[5];
                getFrameBoxesForPage(barBox, 12289, 7, 0, 1);
                reloadBarX = barBox[0] + (screenWidth >> 1);
                reloadBarY = barBox[1] + screenHeight;
                reloadBarWidth = barBox[2];
                break;
            }
            case 4:
                if (levelPageId == 22528) {
                    enemyVehicleSprites = loadSpritesWithPatch(6146, null);
                }
                addPage(6144);
                break;
            case 5:
                // Load firstUnitSprites and secondUnitSprites
                if (firstUnitKind >= 0) {
                    // Level 9216 uses its own unit sprites (1033) and animations (1026) for the
                    // first kind, whatever kind the header gives.
                    if (levelPageId == 9216) {
                        firstUnitSprites = loadSpritesWithPatch(1033, null);
                        addPage(1026);
                    } else {
                        firstUnitSprites = loadSpritesWithPatch(unitSpritePages[firstUnitKind], null);
                        addPage(unitAnimPages[firstUnitKind]);
                    }
                }
                if (secondUnitKind >= 0) {
                    secondUnitSprites = loadSpritesWithPatch(unitSpritePages[secondUnitKind], null);
                    addPage(unitAnimPages[secondUnitKind]);
                }
                break;
            case 6:
                trapSprites = loadSpritesWithPatch(5123, null);
                break;
            case 7:
                hidingSpotSprites = loadSpritesWithPatch(5122, null);
                break;
            case 8:
                // Initialize HUD
                if (bonusShown) {
                    // Channel 1 is configured from page 15360 when bonusShown is set and from
                    // 17408 otherwise; channel 2 always uses 17409.
                    controller.configure(1, 15360, -1, 0);
                } else {
                    controller.configure(1, 17408, -1, 0);
                }
                controller.configure(2, 17409, 1, 0);
                break;
            case 9:
                propSprites = loadSpritesWithPatch(3077, null);
                frontPropSprites = loadSpritesWithPatch(3076, null);
                effectSprites = loadSpritesWithPatch(7169, null);
                break;
            default:
                break;
        }

        // Step 10 reads every object group, then builds the decoration layer.
        if (levelLoadStep == 10) {
            decorationCount = 0;
            renderer.allocate(100);
            actionTimer = 0;
            // Each object group: type, count, then delta-coded positions
            while (objectCount-- > 0) {
                // Each group is a 10-bit type and a 16-bit count, followed by that many position
                // deltas and then the fields of that type.
                int type = readBits(10);
                int count = readBits(16);
                int x = 0;
                objectX = new int[count];
                objectY = new int[count];
                int y = 0;
                for (int i = 0; i < count; i++) {
                    // Positions are running pixel indices across the map: each delta is added to
                    // x, and every full map width carried out of x adds a row to y. With a 300
                    // pixel width, x at 250 plus a delta of 100 gives x 50 on the next row.
                    x += readBits(positionBits);
                    while (x >= mapPixelWidth) {
                        x -= mapPixelWidth;
                        y++;
                    }
                    objectX[i] = x;
                    objectY[i] = y;
                }
                switch (type) {
                    // Type 0 keeps only positions and a flag for each entry, which updateTimer may
                    // set.
                    case 0:
                        blinkFlags = new boolean[count];
                        candidateX = new int[count];
                        candidateY = new int[count];
                        for (int j = 0; j < count; j++) {
                            candidateX[j] = objectX[j];
                            candidateY[j] = objectY[j];
                        }
                        break;

                    // Type 4: enemy vehicles with an even animation and 16-bit health. Their start
                    // values are kept for resetVehicles, and their size is measured from the first
                    // frame.
                    case 4:
                        enemyVehicleX = new int[count];
                        enemyVehicleY = new int[count];
                        enemyVehicleAnim = new int[count];
                        enemyVehicleWidth = new int[count];
                        enemyVehicleHeight = new int[count];
                        enemyVehicleHealth = new int[count];
                        enemyVehicleMaxHealth = new int[count];
                        enemyVehicleStartX = new int[count];
                        enemyVehicleStartY = new int[count];
                        enemyVehicleStartAnim = new int[count];
                        for (int j = 0; j < count; j++) {
                            enemyVehicleX[j] = objectX[j];
                            enemyVehicleY[j] = objectY[j];
                            // Three bits shifted left one, so a vehicle is stored as an even
                            // animation and the next odd one marks it destroyed.
                            enemyVehicleAnim[j] = readBits(3) << 1;
                            enemyVehicleHealth[j] = readBits(16);
                            addSprite(j + 160, 6144, enemyVehicleAnim[j]);
                            getFrameBounds(enemyVehicleSprites, j + 160, 0, 0, 0, coordsOut);
                            enemyVehicleWidth[j] = coordsOut[2];
                            enemyVehicleHeight[j] = coordsOut[3];
                            enemyVehicleStartX[j] = enemyVehicleX[j];
                            enemyVehicleStartY[j] = enemyVehicleY[j];
                            enemyVehicleMaxHealth[j] = enemyVehicleHealth[j];
                            enemyVehicleStartAnim[j] = enemyVehicleAnim[j];
                        }
                        break;

                    // Type 5: focus zones. Their sizes and camera targets are stored in tiles and
                    // multiplied by 15 here.
                    case 5:
                        focusZoneX = new int[count];
                        focusZoneY = new int[count];
                        focusZoneWidth = new int[count];
                        focusZoneHeight = new int[count];
                        focusZoneTargetX = new int[count];
                        focusZoneTargetY = new int[count];
                        for (int j = 0; j < count; j++) {
                            focusZoneX[j] = objectX[j];
                            focusZoneY[j] = objectY[j];
                            focusZoneWidth[j] = readBits(10) * 15;
                            focusZoneHeight[j] = readBits(10) * 15;
                            focusZoneTargetX[j] = readBits(10) * 15;
                            focusZoneTargetY[j] = readBits(10) * 15;
                        }
                        break;

                    // Type 6: camera stops, each with a bit for a vertical stop and a bit for a
                    // max (cap) stop.
                    case 6:
                        cameraStopCount = count;
                        cameraStopOnY = new boolean[count];
                        cameraStopIsMax = new boolean[count];
                        cameraStopX = new int[count];
                        cameraStopY = new int[count];
                        for (int j = 0; j < count; j++) {
                            cameraStopX[j] = objectX[j];
                            cameraStopY[j] = objectY[j];
                            cameraStopOnY[j] = readBits(1) == 1;
                            cameraStopIsMax[j] = readBits(1) == 1;
                        }
                        break;

                    case 9:
                        // Type 9 always reads 40 player actions and 40 unit actions, whatever its
                        // count.
                        for (int j = 0; j < 40; j++) {
                            cutsceneActions[j] = readBits(10);
                        }
                        for (int j = 0; j < 40; j++) {
                            cutsceneUnitActions[j] = readBits(10);
                        }
                        break;

                    // Type 10: breakable blocks, each with an even animation, an active bit, a
                    // pierce bit and a drop code stored plus one.
                    case 10:
                        blockAnim = new int[count];
                        blockCellX = new int[count];
                        blockCellY = new int[count];
                        blockX = new int[count];
                        blockY = new int[count];
                        blockWidth = new int[count];
                        blockHeight = new int[count];
                        blockCols = new byte[count];
                        blockRows = new byte[count];
                        blockActive = new boolean[count];
                        blockPierce = new boolean[count];
                        blockDrop = new int[count];
                        for (int j = 0; j < count; j++) {
                            // lastBlock follows the loop, so removeBlock below always works on the
                            // current top entry.
                            lastBlock = j;
                            blockAnim[j] = readBits(3) << 1;
                            blockActive[j] = readBits(1) == 1;
                            blockPierce[j] = readBits(1) == 1;
                            // Drop code minus one: a stored 0 becomes -1 and 1 becomes 0, and only
                            // values above 0 spawn a pickup when broken.
                            blockDrop[j] = readBits(10) - 1;
                            addSprite(j + 130, 3072, blockAnim[j]);
                            getFrameBounds(blockSprites, j + 130, 0, 0, 0, coordsOut);
                            blockX[j] = objectX[j];
                            blockY[j] = objectY[j];
                            blockCellX[j] = objectX[j] / 15;
                            blockCellY[j] = objectY[j] / 15;
                            blockWidth[j] = coordsOut[2];
                            blockHeight[j] = coordsOut[3];
                            blockCols[j] = (byte) (blockWidth[j] / 15);
                            blockRows[j] = (byte) (blockHeight[j] / 15);

                            int col = blockCellX[j];
                            int row = blockCellY[j];
                            // Advancing the new animation by 1 ms shows whether it has already
                            // ended. Such a block is added to the map as pieces and removed, since
                            // the index being removed is the last one; any other block marks its
                            // cells blocking.
                            if (!advanceSprite(j + 130, 1)) {
                                addBlockToMap(j, 2);
                                removeBlock(j);
                            } else {
                                // Blocks occupy the cells above their base row: a block at cell
                                // column 4, row 10 with 2 columns and 3 rows blocks columns 4 to 5
                                // in rows 9, 8 and 7.
                                for (int dx = 0; dx < blockCols[j]; dx++) {
                                    for (int dy = 1; dy <= blockRows[j]; dy++) {
                                        setTileFlags(col + dx, row - dy, 1);
                                    }
                                }
                            }
                        }
                        break;

                    // Type 11: doors, stored in tile cells, each with a text id, a count of lines
                    // and its span; all covered cells get flag 128.
                    case 11:
                        doorX = new int[count];
                        doorY = new int[count];
                        doorTextId = new int[count];
                        doorTextCount = new int[count];
                        doorSpanX = new int[count];
                        doorSpanY = new int[count];
                        lastDoor = count - 1;
                        for (int j = 0; j < count; j++) {
                            doorX[j] = objectX[j] / 15;
                            doorY[j] = objectY[j] / 15;
                            doorTextId[j] = readBits(10);
                            doorTextCount[j] = readBits(3);
                            doorSpanX[j] = readBits(10);
                            doorSpanY[j] = readBits(10);
                            // Both span loops are inclusive, so a span of 0 covers one cell.
                            for (int dx = 0; dx <= doorSpanX[j]; dx++) {
                                for (int dy = 0; dy <= doorSpanY[j]; dy++) {
                                    setTileFlags(doorX[j] + dx, doorY[j] + dy, 128);
                                }
                            }
                        }
                        break;

                    // Type 13: horizontal runs of span + 1 cells with flag 64, which kills the
                    // player standing above them.
                    case 13:
                        for (int j = 0; j < count; j++) {
                            int span = readBits(10);
                            int col = objectX[j] / 15;
                            int row = objectY[j] / 15;
                            for (int i = 0; i <= span; i++) {
                                setTileFlags(col + i, row, 64);
                            }
                        }
                        break;

                    // Types 14 to 16 append units after those already read; type 14 uses the first
                    // kind, the others the second.
                    case 14:
                    case 15:
                    case 16: {
                        // Load enemies
                        Sprite[] frames;
                        int page;
                        if (type == 14) {
                            if (levelPageId == 9216) {
                                frames = firstUnitSprites;
                                page = 1026;
                            } else {
                                frames = firstUnitSprites;
                                page = unitAnimPages[firstUnitKind];
                            }
                        } else {
                            frames = secondUnitSprites;
                            page = unitAnimPages[secondUnitKind];
                        }
                        if (lastUnit < 0) {
                            lastUnit = 0;
                        }

                        // Fields are read per unit in this exact order; lastUnit moves on by count
                        // after the loop.
                        for (int j = lastUnit; j < lastUnit + count; j++) {
                            unitId[j] = j;
                            unitX[j] = objectX[j - lastUnit];
                            unitY[j] = objectY[j - lastUnit];
                            actorCellX[j] = unitX[j] / 15;
                            // The unit's cell row is taken from y - 1, so feet on a tile boundary
                            // belong to the row above: y 150 gives row 9.
                            actorCellY[j] = (unitY[j] - 1) / 15;
                            // Bit value 2 marks the cell above the unit's cell as occupied;
                            // checkUnitMove lets alerted units avoid cells that carry it.
                            setTileFlags(actorCellX[j], actorCellY[j] - 1, 2);
                            unitAction[j] = 2;
                            unitId[j] = j;
                            if (type == 14) {
                                actorKind[j] = firstUnitKind;
                            } else {
                                actorKind[j] = secondUnitKind;
                            }
                            actorWaitTimer[j] = 0;
                            homeX[j] = unitX[j];
                            homeY[j] = unitY[j];
                            // Offset of the feet inside their cell, with 8 fractional bits.
                            actorCellOffY[j] = unitY[j] - actorCellY[j] * 15 << 8;
                            // Up to 7 respawns; respawnLimit keeps the count for zone triggers to
                            // restore.
                            respawnsLeft[j] = (byte) readBits(3);
                            unitStateBits[j] = 0;
                            respawnLimit[j] = respawnsLeft[j];
                            // Respawn delay is stored in seconds and kept in milliseconds.
                            respawnDelay[j] = readBits(10) * 1000;
                            // Any unit with this bit becomes the scripted unit; a later one
                            // replaces an earlier one.
                            scriptedUnit = readBits(1) == 1 ? j : scriptedUnit;
                            respawnTimer[j] = respawnDelay[j];
                            unitMaxHealth[j] = readBits(16);
                            unitHealth[j] = unitMaxHealth[j];
                            actorRange[j] = (short) readBits(10);
                            unitSlot[j] = (byte) readBits(10);
                            actorFacing[j] = readBits(1) != 1;
                            homeFacing[j] = actorFacing[j];

                            // A non-zero first drop code is stored plus one in the low byte, so
                            // spawning later subtracts 2 to get the pickup subtype: code 3 gives
                            // subtype 2.
                            byte firstDrop = (byte) readBits(10);
                            unitDrops[j] = 0;
                            if (firstDrop != 0) {
                                unitDrops[j] = (short) (firstDrop + 1);
                            }
                            short secondDrop;
                            // The second code is stored as (code - 1) << 8, plus 256 when that is
                            // non-zero, which places the code itself in the high byte; a code of 1
                            // stores nothing.
                            if ((secondDrop = (short) ((byte) readBits(10) - 1 << 8)) != 0) {
                                unitDrops[j] |= (short) (secondDrop + 256);
                            }

                            // Retreat and chase distances are stored in tiles (0 to 15) and kept
                            // in pixels.
                            retreatDist[j] = (byte) readBits(4) * 15;
                            chaseDist[j] = (byte) readBits(4) * 15;

                            // 32 single-bit flags
                            actorFlags[j] = 0;
                            // Flag bits are read lowest first, so the first bit read is flag value
                            // 1.
                            for (int flag = 0; flag <= 31; flag++) {
                                int bit = readBits(1) << flag;
                                actorFlags[j] |= bit;
                            }

                            // Patrol range in tiles; 0 keeps the unit standing at home.
                            patrolRange[j] = readBits(3);

                            // A unit with neither distance set keeps action 60 across resets; any
                            // other unit goes back to action 2 in resetUnit.
                            if (retreatDist[j] == 0 && chaseDist[j] == 0) {
                                actorForceReset[j] = false;
                            } else {
                                actorForceReset[j] = true;
                            }
                            setUnitAction(2, j);
                            // The unit's size comes from its first frame in action 2.
                            getFrameBounds(frames, j + 114, 0, 0, 0, coordsOut);
                            actorWidth[j] = (short) coordsOut[2];
                            // A 45 pixel wide unit is 3 tiles wide, which halves to 1.
                            halfWidthInCells[j] = (byte) (actorWidth[j] / 15 >> 1);
                            if (halfWidthInCells[j] == 0) {
                                halfWidthInCells[j] = 1;
                            }
                            actorHeight[j] = (short) coordsOut[3];
                            heightInCells[j] = (byte) (actorHeight[j] / 15);

                            // On level 20482, units using animation page 16384 start in action 60.
                            if (levelPageId == 20482 && page == 16384) {
                                setUnitAction(60, j);
                            }
                        }
                        lastUnit += count;
                        break;
                    }

                    // Type 17: spawn zones. Each has a vertical run of flag 4 cells under its
                    // position and 15 spawn slots, each slot a tile position plus a facing bit.
                    case 17:
                        zoneX = new int[count];
                        zoneY = new int[count];
                        slotX = new int[count * 15];
                        slotY = new int[count * 15];
                        slotFacing = new boolean[count * 15];
                        for (int j = 0; j < count; j++) {
                            int zoneRows = readBits(10);
                            zoneX[j] = objectX[j] / 15;
                            zoneY[j] = objectY[j] / 15;
                            for (int k = 0; k < 15; k++) {
                                if (k < 15) {
                                    slotX[k + j * 15] = readBits(10);
                                    slotY[k + j * 15] = readBits(10);
                                    slotFacing[k + j * 15] = readBits(1) != 1;
                                } else {
                                    readBits(10);
                                    readBits(10);
                                    readBits(1);
                                }
                            }
                            // The zone's trigger cells run down from its cell, one per zone row.
                            for (int i = 0; i < zoneRows; i++) {
                                setTileFlags(zoneX[j], zoneY[j] + i, 4);
                            }
                        }
                        break;

                    // Type 20: front props with a 5-bit animation, drawn over everything else in
                    // the world.
                    case 20:
                        lastFrontProp = count - 1;
                        for (int j = 0; j < count; j++) {
                            frontPropAnim[j] = readBits(5);
                            frontPropX[j] = objectX[j];
                            frontPropY[j] = objectY[j];
                            addSprite(j + 59, 3073, frontPropAnim[j]);
                            getFrameBounds(frontPropSprites, j + 59, 0, 0, 0, coordsOut);
                            frontPropWidth[j] = coordsOut[2];
                            frontPropHeight[j] = coordsOut[3];
                        }
                        break;

                    // Type 21: horizontal runs of flag 16 cells, which the player can hang from.
                    case 21:
                        for (int j = 0; j < count; j++) {
                            int span = readBits(10);
                            int col = objectX[j] / 15;
                            int row = objectY[j] / 15;
                            for (int i = 0; i <= span; i++) {
                                setTileFlags(col + i, row, 16);
                            }
                        }
                        break;

                    // Type 22: one flag per cell, 8192 or 16384 by a bit; updatePlay reads these
                    // as ledges to the right and left.
                    case 22:
                        for (int j = 0; j < count; j++) {
                            if (readBits(1) != 0) {
                                setTileFlags(objectX[j] / 15, objectY[j] / 15, 8192);
                            } else {
                                setTileFlags(objectX[j] / 15, objectY[j] / 15, 16384);
                            }
                        }
                        break;

                    // Type 23: one flag per cell, 2048 or 4096; updatePlay reads these as walls to
                    // the right and left.
                    case 23:
                        for (int j = 0; j < count; j++) {
                            if (readBits(1) != 0) {
                                setTileFlags(objectX[j] / 15, objectY[j] / 15, 2048);
                            } else {
                                setTileFlags(objectX[j] / 15, objectY[j] / 15, 4096);
                            }
                        }
                        break;

                    // Type 25: the player's vehicles, with start positions kept for resetVehicles.
                    case 25:
                        lastVehicle = count - 1;
                        vehicleX = new int[count];
                        vehicleY = new int[count];
                        vehicleStartX = new int[count];
                        vehicleStartY = new int[count];
                        vehicleAnim = new int[count];
                        vehicleWidth = new int[count];
                        vehicleHeight = new int[count];
                        for (int j = 0; j < count; j++) {
                            vehicleAnim[j] = readBits(3);
                            vehicleStartX[j] = vehicleX[j] = objectX[j];
                            vehicleStartY[j] = vehicleY[j] = objectY[j];
                            addSprite(j + 129, 6145, vehicleAnim[j]);
                            getFrameBounds(vehicleSprites, j + 129, 0, 0, 0, coordsOut);
                            vehicleWidth[j] = coordsOut[2];
                            // The height is doubled so that the boarding test in updateVehicles
                            // covers more than the frame.
                            vehicleHeight[j] = coordsOut[3] << 1;
                        }
                        break;

                    // Type 27: a one-bit mask set on a cross of cells, with arm lengths up, down,
                    // left and right; each arm includes the centre cell.
                    case 27:
                        for (int j = 0; j < count; j++) {
                            int mask = 0;
                            for (int bit = 0; bit < 1; bit++) {
                                if (readBits(1) == 1) {
                                    mask |= 1 << bit;
                                }
                            }

                            int col = objectX[j] / 15;
                            int row = objectY[j] / 15;
                            int up = readBits(10);
                            int down = readBits(10);
                            int left = readBits(10);
                            int right = readBits(10);

                            // Vertical
                            for (int i = 0; i <= up; i++) {
                                setTileFlags(col, row - i, mask);
                            }
                            for (int i = 0; i <= down; i++) {
                                setTileFlags(col, row + i, mask);
                            }

                            // Horizontal
                            for (int i = 0; i <= left; i++) {
                                setTileFlags(col - i, row, mask);
                            }
                            for (int i = 0; i <= right; i++) {
                                setTileFlags(col + i, row, mask);
                            }
                        }
                        break;

                    // Types 28 to 33 choose the decoration set, which decides both the sprite page
                    // and how many bits each animation takes.
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33: {
                        // Determine the decoration set
                        int bits = 0;
                        if (type == 28) {
                            decorationSet = 0;
                            bits = 6;
                        } else if (type == 29) {
                            decorationSet = 1;
                            bits = 7;
                        } else if (type == 30) {
                            decorationSet = 2;
                            bits = 7;
                        } else if (type == 31) {
                            decorationSet = 3;
                            bits = 7;
                        } else if (type == 32) {
                            decorationSet = 4;
                            bits = 2;
                        } else if (type == 33) {
                            decorationSet = 5;
                            bits = 6;
                        }

                        decorationAnims = new int[count];
                        decorationX = new int[count];
                        decorationY = new int[count];
                        decorationLayers = new byte[count];
                        decorationCount = count;

                        // Entries are stored in reverse of file order; the build below walks
                        // indexes from the top down, so each layer is added in file order.
                        for (int j = count - 1; j >= 0; j--) {
                            decorationAnims[j] = readBits(bits);
                            decorationX[j] = objectX[count - j - 1];
                            decorationY[j] = objectY[count - j - 1];
                            decorationLayers[j] = (byte) readBits(3);
                        }
                        break;
                    }

                    // Type 35: checkpoint cells with flag 1024.
                    case 35:
                        for (int j = 0; j < count; j++) {
                            setTileFlags(objectX[j] / 15, objectY[j] / 15, 1024);
                        }
                        break;

                    // Type 36: the start point; only its first entry is used. It also resets the
                    // player's health, rounds and checkpoint.
                    case 36:
                        // Player start point
                        startPointX = objectX[0];
                        startPointY = objectY[0];
                        playerX = startPointX;
                        playerY = startPointY;
                        stunned = false;
                        reloadElapsed = 0;
                        health = maxHealth;
                        for (int i = 4; i >= 0; i--) {
                            roundsLeft[i] = fullRounds[i];
                        }
                        knockdownHit = false;
                        pendingLevel = -1;
                        checkpointX = startPointX;
                        checkpointY = startPointY;
                        break;

                    // Type 39: hiding spots with a 2-bit animation, measured from their first
                    // frame.
                    case 39:
                        lastHidingSpot = count - 1;
                        for (int j = 0; j < count; j++) {
                            hidingSpotAnim[j] = readBits(2);
                            hidingSpotX[j] = objectX[j];
                            hidingSpotY[j] = objectY[j];
                            addSprite(j + 99, 5120, hidingSpotAnim[j]);
                            getFrameBounds(hidingSpotSprites, j + 99, 0, 0, 0, coordsOut);
                            hidingSpotWidth[j] = coordsOut[2];
                            hidingSpotHeight[j] = coordsOut[3];
                        }
                        break;

                    // Type 42: a one-bit mask on single cells.
                    case 42:
                        for (int j = 0; j < count; j++) {
                            int mask = 0;
                            for (int bit = 0; bit < 1; bit++) {
                                if (readBits(1) == 1) {
                                    mask |= 1 << bit;
                                }
                            }
                            setTileFlags(objectX[j] / 15, objectY[j] / 15, mask);
                        }
                        break;

                    // Type 43: timer zones in tiles, with their time in seconds kept in
                    // milliseconds.
                    case 43:
                        timerZoneX = new int[count];
                        timerZoneY = new int[count];
                        timerZoneWidth = new int[count];
                        timerZoneHeight = new int[count];
                        timerZoneTime = new int[count];
                        for (int j = 0; j < count; j++) {
                            timerZoneX[j] = objectX[j];
                            timerZoneY[j] = objectY[j];
                            timerZoneWidth[j] = readBits(10) * 15;
                            timerZoneHeight[j] = readBits(10) * 15;
                            timerZoneTime[j] = readBits(10) * 1000;
                        }
                        break;

                    // Type 44: traps with an even animation of 6 bits, a one-shot bit and 10-bit
                    // damage. Their body box comes from the first frame, placed at the trap.
                    case 44:
                        lastTrap = count - 1;
                        for (int j = 0; j < count; j++) {
                            trapAnim[j] = readBits(6) << 1;
                            trapX[j] = objectX[j];
                            trapY[j] = objectY[j];
                            trapOneShot[j] = readBits(1) == 1;
                            addSprite(j + 39, 5121, trapAnim[j]);
                            getFrameBoxes(attackBox, j + 39, 0, 0);
                            trapBodyX[j] = attackBox[0] + trapX[j];
                            trapBodyY[j] = attackBox[1] + trapY[j];
                            trapBodyWidth[j] = attackBox[2];
                            trapBodyHeight[j] = attackBox[3];
                            trapDamage[j] = readBits(10);
                        }
                        break;

                    // Type 47: props with a 4-bit animation, drawn behind units and player.
                    case 47:
                        lastProp = count - 1;
                        for (int j = 0; j < count; j++) {
                            propAnim[j] = readBits(4);
                            propX[j] = objectX[j];
                            propY[j] = objectY[j];
                            addSprite(j + 19, 3074, propAnim[j]);
                            getFrameBounds(propSprites, j + 19, 0, 0, 0, coordsOut);
                            propWidth[j] = coordsOut[2];
                            propHeight[j] = coordsOut[3];
                        }
                        break;

                    default:
                        break;
                }
            }

            readData = null;
            // The last group of types 28 to 33 decides the set; a level without one keeps the set
            // of the level before.
            decorationPage = decorationPages[decorationSet];
            decorationSpritePage = decorationSpritePages[decorationSet];
            decorationSprites = loadSpritesWithPatch(decorationSpritePage, null);
            addPage(decorationPage);

            // Count the frame pieces needed by the renderer
            short[] pieces = new short[256];
            int pieceCount = 0;
            // Counts the frame pieces of hiding spots and decorations with the scratch slot 158,
            // so the renderer can reserve one entry per decoration plus every piece.
            for (int i = 0; i < lastHidingSpot; i++) {
                addSprite(158, 5120, hidingSpotAnim[i]);
                pieceCount += getFrameParts(pieces, 158, 0);
            }
            for (int i = 0; i < decorationCount; i++) {
                addSprite(158, decorationPage, decorationAnims[i]);
                pieceCount += getFrameParts(pieces, 158, 0);
            }
            renderer.reserve(decorationCount + pieceCount, mapCols <= mapRows);

            // Add decorations ordered by their layer (0..7); each piece is 4 shorts
            for (int layer = 0; layer <= 7; layer++) {
                // Layers 0 to 7 are added in order, so a decoration on a higher layer is added
                // after the lower ones.
                for (int i = decorationCount - 1; i >= 0; i--) {
                    if (decorationLayers[i] == layer) {
                        addSprite(158, decorationPage, decorationAnims[i]);
                        int partCount = getFrameParts(pieces, 158, 0);
                        for (int part = 0; part < partCount; part++) {
                            // Each piece is one entry of four shorts in the buffer: sprite index,
                            // x and y offsets from the decoration, and transform.
                            renderer.addDecoration(decorationSprites[pieces[part << 2]],
                                    decorationX[i] + pieces[(part << 2) + 1],
                                    decorationY[i] + pieces[(part << 2) + 2], pieces[(part << 2) + 3]);
                        }
                    }
                }
            }
            decorationX = null;
            decorationY = null;
            decorationAnims = null;
            decorationLayers = null;
            // Clears the resource cache and reads the bank header again once every page for the
            // level is loaded.
            clearResourceCache();
            loadBankHeader(null);
        }

        levelLoadStep++;
    }


    /**
     * Number of bits needed to store the values 0 to count - 1: the smallest b with (count - 1) >>
     * b equal to 0. For count 10, 9 >> 4 is 0, so it returns 4; counts of 0 and 1 return 0.
     */
    private static int bitsFor(int count) {
        int bits = -1;
        while (count - 1 >> ++bits > 0) {
        }
        return bits;
    }

    // Reads the given number of bits from readData, least significant bits first.
    private int readBits(int bits) {
        int value = 0;
        int shift = 0;
        int need = bits;
        while (need > 0) {
            if (this.bitsLeft == 0) {
                this.currentByte = this.readData[this.readOffset++] & 0xFF;
                this.bitsLeft = 8;
            }
            int take = Math.min(need, this.bitsLeft);
            // Takes up to the remaining bits of the current byte, starting at its lowest unread
            // bit, and places them above the bits already read. From byte 0xB4, readBits(3) gives
            // 4 and the next readBits(3) gives 6.
            value |= ((this.currentByte >> (8 - this.bitsLeft)) & ~(-1 << take)) << shift;
            this.bitsLeft -= take;
            shift += take;
            need -= take;
        }
        return value;
    }

    /**
     * True when the unit has any bit of flag set in actorFlags.
     */
    private boolean hasFlag(int flag, int unit) {
        if ((this.actorFlags[unit] & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Removes a block by copying the last block, and its animation state through copySprite, into
     * the freed index, then shrinking the list. When the index is the last one, the copy is a
     * no-op and the block simply drops off.
     */
    private void removeBlock(int block) {
        if (this.blockAnim[this.lastBlock] >= 0) {
            copySprite(130 + this.lastBlock, 130 + block);
        }
        this.blockAnim[block] = this.blockAnim[this.lastBlock];
        blockX[block] = blockX[this.lastBlock];
        this.blockY[block] = this.blockY[this.lastBlock];
        this.blockCellX[block] = this.blockCellX[this.lastBlock];
        blockCellY[block] = blockCellY[this.lastBlock];
        this.blockCols[block] = this.blockCols[this.lastBlock];
        this.blockRows[block] = this.blockRows[this.lastBlock];
        blockActive[block] = blockActive[this.lastBlock];
        this.blockDrop[block] = this.blockDrop[this.lastBlock];
        blockPierce[block] = blockPierce[this.lastBlock];
        blockWidth[block] = blockWidth[this.lastBlock];
        this.blockHeight[block] = this.blockHeight[this.lastBlock];
        this.blockAnim[this.lastBlock] = -1;
        // Checked after the copy; a list with one block ends at -1.
        if (this.lastBlock >= 0) {
            this.lastBlock--;
        }
    }

    /**
     * Swap-removes a body: the top entry moves into the freed index, so callers must loop from the
     * top down and not reuse the index for the removed body.
     */
    private void removeBody(int body) {
        bodyX[body] = bodyX[this.lastBody];
        bodyY[body] = bodyY[this.lastBody];
        bodyPrevX[body] = bodyPrevX[this.lastBody];
        bodyPrevY[body] = bodyPrevY[this.lastBody];
        bodyVelX[body] = bodyVelX[this.lastBody];
        bodyVelY[body] = bodyVelY[this.lastBody];
        bodySubtype[body] = bodySubtype[this.lastBody];
        bodyTimer[body] = bodyTimer[this.lastBody];
        bodyType[body] = bodyType[this.lastBody];
        bodyHostile[body] = bodyHostile[this.lastBody];
        if (this.lastBody >= 0) {
            this.lastBody--;
        }
    }

    /**
     * Adds a body to the pool when it has room (20 entries). Types 1 and 2 are straight shots with
     * a random vertical spread masked by param; types 3 and 4 are timed bodies thrown with a
     * starting upward speed; type 5 is a pickup whose subtype is param. The player's shots use up
     * a round of the current weapon; hostile bodies are free.
     */
    private void spawnBody(int x, int y, int type, boolean movingRight, int param, boolean fromEnemy, int damage) {
        int sign;
        // Any body except a pickup counts as shots fired, which shows unit health bars and starts
        // updateTimer's alarm.
        if (type != 5) {
            this.shotsFired = true;
        }
        switch (type) {
            case 1:
            case 2:
                rankIndex += frameDelta;
                // The player fires only with rounds left; a full pool drops the shot without using
                // a round.
                if (roundsLeft[this.currentWeapon] > 0 || fromEnemy) {
                    if (this.lastBody >= 19) {
                        return;
                    }
                    this.lastBody++;
                    int random = rng.nextInt();
                    bodyType[this.lastBody] = type;
                    if (!fromEnemy) {
                        roundsLeft[this.currentWeapon] = roundsLeft[this.currentWeapon] - 1;
                        this.needsRedraw = true;
                    }
                    rankIndex -= fireCost[type];
                    bodyVelX[this.lastBody] = bodySpeed[type] * (movingRight ? 1 : -1);
                    if (this.levelPageId == 22528 && fromEnemy) {
                        // The vertical speed is a random value masked by param with a random sign.
                        // With param 11 the size is one of 0, 1, 2, 3, 8, 9, 10 or 11; with 0 the
                        // shot flies level.
                        bodyVelY[this.lastBody] = (random & param) * ((rng.nextInt() & 1) == 1 ? -1 : 1);
                    } else {
                        if ((rng.nextInt() & 1) == 1) {
                            sign = -1;
                        } else {
                            sign = 1;
                        }
                        bodyVelY[this.lastBody] = (random & param) * sign;
                    }
                    // Positions are kept with 8 fractional bits, and the previous position starts
                    // equal so the first swept box is empty.
                    bodyX[this.lastBody] = x << 8;
                    bodyY[this.lastBody] = y << 8;
                    bodyHostile[this.lastBody] = fromEnemy;
                    bodyPrevX[this.lastBody] = bodyX[this.lastBody];
                    bodyPrevY[this.lastBody] = bodyY[this.lastBody];
                    // For shots the subtype holds their damage.
                    bodySubtype[this.lastBody] = damage;
                    return;
                }
                return;
            case 3:
            case 4:
                // Timed bodies also need a free entry and rounds left, unless hostile.
                if (this.lastBody < 19 && (roundsLeft[this.currentWeapon] > 0 || fromEnemy)) {
                    this.lastBody++;
                    rankIndex = 0;
                    if (!fromEnemy) {
                        roundsLeft[this.currentWeapon] = roundsLeft[this.currentWeapon] - 1;
                        this.needsRedraw = true;
                    }
                    bodyType[this.lastBody] = type;
                    bodyVelX[this.lastBody] = bodySpeed[type] * (movingRight ? 1 : -1);
                    bodyVelY[this.lastBody] = bodyStartVelY[type];
                    bodyX[this.lastBody] = x << 8;
                    bodyY[this.lastBody] = y << 8;
                    // Timed bodies burst when bodyTimer runs out; their damage sign picks the
                    // effect and its power.
                    bodyTimer[this.lastBody] = bodyTimes[type];
                    bodySubtype[this.lastBody] = damage;
                    return;
                }
                rankIndex += frameDelta;
                return;
            case 5:
                // Pickups fall with no horizontal speed and keep their subtype for the icon and
                // for what they give.
                if (this.lastBody < 19) {
                    this.lastBody++;
                    bodyType[this.lastBody] = type;
                    bodyX[this.lastBody] = x << 8;
                    bodyY[this.lastBody] = y << 8;
                    bodyVelY[this.lastBody] = bodyStartVelY[5];
                    bodyVelX[this.lastBody] = 0;
                    bodyTimer[this.lastBody] = bodyTimes[type];
                    bodySubtype[this.lastBody] = param;
                    bodyPrevX[this.lastBody] = bodyX[this.lastBody];
                    bodyPrevY[this.lastBody] = bodyY[this.lastBody];
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles boarding and riding the player's vehicles. An on-screen vehicle is taken when the
     * point is inside its box, when the player already rides, or when the player is dead. While
     * ridden it animates and moves by its own frame delta, carries the player on its seat box, and
     * clears hostile shots that hit its shield box.
     */
    private void updateVehicles(int x, int y) {
        for (int i = this.lastVehicle; i >= 0; i--) {
            int slot = i + 129;
            int screenX = vehicleX[i] - cameraX;
            int screenY = vehicleY[i] - cameraY;
            // The bitwise | binds tighter than &&, so the vehicle must be on screen and at least
            // one of the three conditions must hold.
            if (screenX + vehicleWidth[i] >= 0 && screenY + vehicleHeight[i] >= 0 && screenX - vehicleWidth[i] <= SpriteFontCanvas.screenWidth && screenY - vehicleHeight[i] <= SpriteFontCanvas.screenHeight && (containsPoint(x, y, vehicleX[i], vehicleY[i], vehicleWidth[i], vehicleHeight[i])) | (riddenVehicle >= 0) | (this.health <= 0)) {
                // Boarding starts player action 92 once, only when the player was not riding and
                // is alive.
                if (riddenVehicle < 0 && this.health > 0) {
                    setPlayerAction(92);
                }
                animateSprite(slot);
                // A box of type 5 spawns an effect whose animation is the box width.
                getFrameBox(vehicleX[i], vehicleY[i], slot, this.attackBox, true, 5);
                if (this.attackBox[2] >= 0) {
                    addEffect(this.attackBox[0], this.attackBox[1], this.attackBox[2], 0, 0);
                }
                riddenVehicle = i;
                playerFacingRight = true;
                this.onGround = true;
                // The vehicle moves by the deltaX and deltaY its sprite advance left, so its path
                // comes from the animation data.
                vehicleX[i] = vehicleX[i] + super.deltaX;
                vehicleY[i] = vehicleY[i] + super.deltaY;
                getFrameBox(vehicleX[i], vehicleY[i], slot, this.attackBox, true, 0);
                if (this.health > 0) {
                    this.playerX = this.attackBox[0];
                    this.playerY = this.attackBox[1];
                }
                // Box type 1 removes hostile straight shots that overlap it; timed bodies and
                // pickups pass through.
                if (getFrameBox(vehicleX[i], vehicleY[i], slot, this.attackBox, true, 1) >= 0) {
                    for (int j = this.lastBody; j >= 0; j--) {
                        if (bodyType[j] != 3 && bodyHostile[j] && bodyType[j] != 4 && bodyType[j] != 5 && overlapsBody(this.attackBox[0], this.attackBox[1], this.attackBox[2], this.attackBox[3], j)) {
                            removeBody(j);
                        }
                    }
                }
            }
        }
        // Riding keeps the player crouched, so standing actions map to their crouched forms.
        this.crouching = (riddenVehicle >= 0) | this.crouching;
    }

    /**
     * Flag word of a tile. Cells outside the map return 65, which has bit value 1 (blocks
     * movement) and 64 (kills when under the player), so the map edges act as walls.
     */
    private int tileFlagsAt(int x, int y) {
        if (x < 0 || x >= mapCols || y < 0 || y >= mapRows) {
            return 65;
        }
        return this.tileFlags[x + (mapCols * y)];
    }

    /**
     * Adds flag bits to a cell; cells outside the map are ignored.
     */
    private void setTileFlags(int x, int y, int bits) {
        if (x < 0 || x >= mapCols || y < 0 || y >= mapRows) {
            return;
        }
        this.tileFlags[x + mapCols * y] |= bits;
    }

    /**
     * Removes flag bits from a cell; cells outside the map are ignored.
     */
    private void clearTileFlags(int x, int y, int bits) {
        if (x < 0 || x >= mapCols || y < 0 || y >= mapRows) {
            return;
        }
        this.tileFlags[x + mapCols * y] &= ~bits;
    }

    /**
     * Starts an animation on a unit. The requested action is stored in unitAction, but the sprite
     * may play a variant chosen by the unit's flags, its state bits and shots fired. On level 9216
     * only a few actions are allowed, and leaving action 12 there opens a fixed dialog.
     */
    private void setUnitAction(int action, int unit) {
        switch (this.levelPageId) {
            case 9216:
                // On level 9216 any action outside this set becomes 2. The case then falls into
                // the shared code below.
                if (action != 2 && action != 9 && action != 10 && action != 11 && action != 12 && action != 34 && action != 32) {
                    action = 2;
                }
            default:
                if (this.levelPageId == 9216 && this.unitAction[unit] == 12) {
                    this.dialogLine = 121;
                    this.dialogStart = 121;
                    this.hintShown = false;
                    state = 101;
                    slidePanelsTo(79, textPanelHeight, 80, 80);
                    this.dialogEnd = 122;
                    messages = new String[2];
                    showDialogLine();
                }
                // These actions raise state bit 1, which keeps the health bar visible, and put the
                // unit in group 3; every other action sets the group to -1.
                if (action == 9 || action == 10 || action == 11 || action == 38 || action == 12 || action == 25 || action == 26 || action == 27 || action == 28 || action == 29 || action == 32 || action == 33 || action == 39 || action == 42 || action == 54 || action == 53 || action == 45 || action == 49 || action == 48) {
                    unitStateBits[unit] |= 1;
                    this.actorGroup[unit] = 3;
                } else {
                    this.actorGroup[unit] = -1;
                }
                // State bit 2 is set by action 13, kept through actions 16 to 24 and cleared by
                // any other action.
                switch (action) {
                    case 13:
                        unitStateBits[unit] |= 2;
                        break;
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        break;
                    default:
                        unitStateBits[unit] &= ~2;
                        break;
                }
                // With flag 256, actions 2, 13, 16 and 22 are stored as given but the sprite plays
                // the next animation number.
                if ((action != 2 && action != 13 && action != 16 && action != 22) || !hasFlag(256, unit)) {
                    this.unitAction[unit] = action;
                } else {
                    this.unitAction[unit] = action;
                    action++;
                }
                // Flag 256 without flag 4 swaps 13 for 14 and 20 for 21. For example action 20 is
                // stored as 20 but plays 21.
                if (hasFlag(256, unit) && !hasFlag(4, unit)) {
                    switch (action) {
                        case 13:
                            action = 14;
                            break;
                        case 20:
                            action = 21;
                            break;
                    }
                }
                // Once shots are fired, or the unit is alerted, the walk action 0 plays as 35.
                if (action == 0 && (this.shotsFired || (unitStateBits[unit] & 1) != 0)) {
                    action = 35;
                }
                // Level 9216 units use animation page 1026; others use the page of their kind.
                if (this.levelPageId == 9216) {
                    addSprite(unit + 114, 1026, action);
                    return;
                } else {
                    addSprite(unit + 114, unitAnimPages[this.actorKind[unit]], action);
                    return;
                }
        }
    }

    /**
     * Starts a player animation in sprite slot 157. The request is first turned into the animation
     * for the current weapon and crouch state; the method also clears stun, reload and combo state
     * as needed and records hidden, hanging, ledge and climbing from the final animation.
     */
    private void setPlayerAction(int newAction) {
        playerAnimRunning = true;
        firedOnce = false;
        actionTimer = 0;
        this.lastAction = newAction;
        reloadElapsed = 0;
        this.reloading = false;
        // The sprite height follows crouching, switching only once from the standing to the
        // crouching height.
        if (!this.crouching) {
            this.playerSpriteHeight = this.standingHeight;
        } else if (this.playerSpriteHeight == this.standingHeight) {
            this.playerSpriteHeight = this.crouchingHeight;
        }
        if (newAction != 47) {
            this.stunned = false;
        }
        if (newAction == 82 || newAction == 81 || newAction == 80) {
            this.playerHidden = true;
        } else {
            this.playerHidden = false;
        }
        // Idle (5) and crouch idle (19) become the weapon's idle: 5 + weapon standing, 53 + weapon
        // crouching. A firearm with no rounds plays its reload instead, 10 + weapon - 1 standing
        // or 58 + weapon - 1 crouching, with the HUD reload frame started. Example: weapon 2 with
        // rounds gives 7; weapon 2 empty and standing gives 11.
        if (newAction == 5 || newAction == 19) {
            this.lastAction = 5;
            if (roundsLeft[this.currentWeapon] <= 0 && this.currentWeapon != 0) {
                this.reloading = true;
                addSprite(155, 12289, this.currentWeapon - 1);
                newAction = this.crouching ? 58 + this.currentWeapon - 1 : 10 + this.currentWeapon - 1;
            } else {
                newAction = this.crouching ? 53 + this.currentWeapon : newAction + this.currentWeapon;
            }
        }
        if (newAction == 98 && this.crouching) {
            newAction = 99;
        }
        if (newAction == 19 && this.crouching) {
            this.lastAction = 5;
            newAction = 53 + this.currentWeapon;
        }
        // These actions and 24 move on by the weapon number, so each weapon has its own animation.
        if (newAction == 53 || newAction == 14 || newAction == 62 || newAction == 19) {
            newAction += this.currentWeapon;
        }
        if (newAction == 24) {
            newAction += this.currentWeapon;
        }
        // True when the next cell ahead is a two-tile-high step with open space above it, or while
        // riding.
        this.canFlee = hasLanding(this.playerCellX + (playerFacingRight ? 1 : -1), playerCellY) || riddenVehicle >= 0;
        // Fire (39) while crouching in front of such a step uses 74 + weapon - 1; updatePlay
        // spawns shots from the same animation numbers (39 to 42, 70 to 73, 74 to 77).
        if (newAction == 39 && this.canFlee && this.crouching) {
            newAction = 74 + this.currentWeapon - 1;
        } else if (newAction == 29) {
            if (this.crouching) {
                this.lastAction = 39;
                if (this.canFlee) {
                    newAction = 74 + this.currentWeapon - 1;
                } else {
                    newAction = 70 + this.currentWeapon - 1;
                }
            } else {
                newAction += this.currentWeapon - 1;
            }
        }
        // Fire while standing plays 39 + weapon - 1; while crouching, 70 + weapon - 1.
        if (newAction == 39) {
            if (this.crouching) {
                newAction = 70 + this.currentWeapon - 1;
            } else {
                newAction += this.currentWeapon - 1;
            }
        }
        if (newAction == 5) {
            this.inMeleeCombo = false;
        } else if (newAction == 33) {
            this.inMeleeCombo = true;
            if (!hangingOnBar) {
                if (this.crouching) {
                    newAction = 67;
                }
                newAction = newAction + this.comboStep;
                if ((this.crouching && this.comboStep < 2) || (!this.crouching && this.comboStep < 4)) {
                    this.comboStep++;
                } else {
                    if (this.crouching) {
                        newAction = 67;
                        this.comboStep = 1;
                    } else {
                        newAction = 33;
                        this.comboStep = 1;
                        this.lastAction = 33;
                    }
                    this.comboQueued = false;
                }
            }
        } else {
            this.comboQueued = false;
            this.inMeleeCombo = false;
        }
        // Hurt and knockdown animations mark the player as recoiling, which blocks hurt reactions
        // and bar swings.
        recoiling = newAction == 78 || newAction == 45 || newAction == 48 || newAction == 49 || newAction == 50 || newAction == 51 || newAction == 52;
        if (!this.inMeleeCombo) {
            this.comboStep = 0;
        }
        if (newAction == 45 && this.crouching) {
            newAction = 78;
        }
        if (newAction == 98 && this.crouching) {
            newAction = 99;
        }
        // Animations 103 to 106 are hanging on a bar, and 108, 109, 110 and 113 hanging on a
        // ledge; leaving a ledge also clears wasCombat.
        hangingOnBar = newAction == 103 || newAction == 105 || newAction == 106 || newAction == 104;
        if (newAction == 0) {
            this.isIdle = true;
        } else {
            this.isIdle = false;
        }
        if (newAction == 108 || newAction == 113 || newAction == 109 || newAction == 110) {
            hangingOnLedge = true;
        } else {
            hangingOnLedge = false;
            this.wasCombat = false;
        }
        this.climbingWall = newAction == 85;
        playerAnim = newAction;
        // The final animation replaces the current one in the player's sprite slot.
        addSprite(157, 28672, newAction);
    }

    /**
     * Advances a sprite by this frame's time and returns advanceSprite's result.
     */
    private boolean animateSprite(int slot) {
        return advanceSprite(slot, frameDelta);
    }

    /**
     * True when the cell and the one above it block movement and the one above that is open: a
     * two-tile-high step with room on top.
     */
    private boolean hasLanding(int x, int y) {
        if ((tileFlagsAt(x, y) & 1) != 0 && (tileFlagsAt(x, y - 1) & 1) != 0 && (tileFlagsAt(x, y - 2) & 1) == 0) {
            return true;
        }
        return false;
    }


    /**
     * One frame of play. It reads the floor, wall and ledge flags, runs timers, triggers, doors
     * and hints, and turns input and finished animations into player actions. It then moves the
     * player through the tile grid in steps of at most one tile, handles landing, ledges, bars and
     * walls, fires shots, and reacts to damage. Finally it updates every other object and handles
     * pause.
     */
    private void updatePlay() {
        int playerCol = playerX / 15;
        // The floor row is the one below the player's cell once the feet are within a pixel of its
        // bottom.
        int groundRow = (cellOffY >> 8) + 1 >= 15 ? playerCellY + 1 : playerCellY;
        fireHeld = false;
        // Riding always counts as standing on ground; otherwise the floor cell's bit value 1
        // decides.
        onGround = riddenVehicle >= 0;
        if (!onGround) {
            onGround = (tileFlagsAt(playerCol, groundRow) & 1) != 0;
            wallOnRight = (tileFlagsAt(playerCol, groundRow - 1) & 2048) != 0;
            wallOnLeft = (tileFlagsAt(playerCol, groundRow - 1) & 4096) != 0;
            ledgeOnRight = (tileFlagsAt(playerCol, groundRow - 1) & 8192) != 0;
            ledgeOnLeft = (tileFlagsAt(playerCol, groundRow - 1) & 16384) != 0;
            // Flag 64 in the cell above the floor cell kills the player at once.
            if ((tileFlagsAt(playerCol, groundRow - 1) & 64) != 0) {
                health = 0;
            }
        }

        if (timerZoneX != null && state != 108) {
            if (timerRunning) {
                timeLeft -= frameDelta;
            }

            for (int gate = timerZoneX.length - 1; gate >= 0; --gate) {
                // Entering a timer zone starts its countdown once; the zone's width is set to -1
                // so it cannot fire again. A zone with time 0 stops the timer instead.
                if (timerZoneWidth[gate] > 0 && containsPoint(playerX, playerY, timerZoneX[gate], timerZoneY[gate], timerZoneWidth[gate], timerZoneHeight[gate])) {
                    addSprite(156, 12289, 4);
                    timerRunning = true;
                    timeLeft = timerZoneTime[gate];
                    timeLimit = timeLeft;
                    if (timeLeft == 0) {
                        timerRunning = false;
                    }
                    timerZoneWidth[gate] = -1;
                }
            }
        }

        // Time running out shows the failure screen, with both panels restarting from 0.
        if (timerRunning && timeLeft <= 0 && state != 108) {
            slidePanelsTo(halfHeight, halfHeight, 80, 80);
            state = 108;
            topPanelHeight = 0;
            bottomPanelHeight = 0;
        }

        // Advances the player's animation; box type 5 adds an effect, and box type 2 gives this
        // frame's hurt box.
        playerAnimRunning = advanceSprite(157, frameDelta);
        getFrameBox(playerX, playerY, 157, playerHurtBox, playerFacingRight, 5);
        if (playerHurtBox[2] >= 0) {
            addEffect(playerHurtBox[0], playerHurtBox[1], playerHurtBox[2], 0, playerFacingRight ? 0 : 2);
        }

        getFrameBox(playerX, playerY, 157, playerHurtBox, playerFacingRight, 2);
        actionTimer += frameDelta;
        int cellRow = groundRow;
        int cellCol = playerCol;

        // Door text triggers when the floor cell carries flag 128 and lies inside a door's area.
        if ((tileFlagsAt(cellCol, cellRow) & 128) > 0) {
            // the player stands on a door tile
            for (int i = lastDoor; i >= 0; --i) {
                if (containsPoint(cellCol, cellRow, doorX[i], doorY[i], doorSpanX[i], doorSpanY[i])) {
                    int textId;
                    // The locked door text (140) is skipped once it has been seen without the key,
                    // and so is a door whose text is already running as a cutscene.
                    if ((textId = doorTextId[i]) == 140 && lockedDoorSeen && !hasDoorKey
                            || state == 105 && dialogLine > textId && dialogLine < dialogEnd) {
                        break;
                    }

                    dialogLine = textId;
                    dialogStart = doorTextId[i];
                    String text = readString(dialogLine);
                    if (!hintShown && text.charAt(0) == '@') {
                        // "@" strings carry a hint id and a target kind
                        hintShown = true;
                        // The first text character after '@' is the hint icon, and the second says
                        // which facing shows it (1 right, 2 left, 0 either).
                        hintFacing = SpriteFontCanvas.parseIntOr(text.substring(2, 3), 0);
                        hintId = SpriteFontCanvas.parseIntOr(text.substring(1, 2), 0);
                        addSprite(150, 1027, hintId);
                    } else if (hintShown && levelPageId != 9216) {
                        advanceHintIcon();
                    } else {
                        state = 101;
                        slidePanelsTo(79, textPanelHeight, 80, 80);
                        if (state != 105) {
                            dialogEnd = dialogStart + doorTextCount[i];
                            if (dialogLine == 140 && hasDoorKey) {
                                dialogLine = 141;
                                dialogEnd = 148;
                            } else if (dialogLine == 140) {
                                lockedDoorSeen = true;
                            }

                            // Other texts are read once: flag 128 is cleared from every door
                            // carrying the same text, over the span of the door the player stands
                            // on.
                            if (dialogLine != 140) {
                                for (int j = lastDoor; j >= 0; --j) {
                                    if (doorTextId[j] == dialogLine) {
                                        for (int dx = 0; dx <= doorSpanX[i]; ++dx) {
                                            for (int dy = 0; dy <= doorSpanY[i]; ++dy) {
                                                clearTileFlags(doorX[j] + dx, doorY[j] + dy, 128);
                                            }
                                        }
                                    }
                                }
                            }

                            messages = new String[2];
                            showDialogLine();
                        }
                    }
                }
            }
        } else if (levelPageId == 9216 && playerAnim != 119 && unitAction[0] != 12 && unitAction[0] != 34) {
            hintShown = true;
            hintFacing = 0;
            advanceHintIcon();
        } else {
            hintShown = false;
        }

        // Near a hiding spot the hint icon animates; the spot is found again each frame, and icon
        // 2 starts only when the player was not already near one.
        boolean wasShowing = false;
        if (nearHidingSpot >= 0) {
            wasShowing = true;
            advanceHintIcon();
        }

        nearHidingSpot = -1;
        if (!playerHidden) {
            // The search stops once shots are fired on a bonus level, so hiding is not offered
            // then.
            for (int spot = lastHidingSpot; spot >= 0 && (!shotsFired || !bonusShown); --spot) {
                if (containsPoint(playerX, playerY - playerSpriteHeight, hidingSpotX[spot], hidingSpotY[spot], hidingSpotWidth[spot], hidingSpotHeight[spot])) {
                    if (!wasShowing) {
                        addSprite(150, 1027, 2);
                    }
                    nearHidingSpot = spot;
                    break;
                }
            }
        }

        wasShowing = false;
        if (knockoutUnit >= 0) {
            wasShowing = true;
            advanceHintIcon();
        }
        knockoutUnit = -1;
        // In animation 80 the first unit overlapping the player becomes the knockout target and
        // starts hint icon 5.
        if (playerAnim == 80) {
            for (int unit = lastUnit; unit >= 0; --unit) {
                if (intersects(playerX - (playerSpriteWidth >> 1), playerY, playerSpriteWidth, playerSpriteHeight,
                        unitX[unit] - (actorWidth[unit] >> 1), unitY[unit], actorWidth[unit], actorHeight[unit])) {
                    if (!wasShowing) {
                        addSprite(150, 1027, 5);
                    }
                    knockoutUnit = unit;
                    break;
                }
            }
        }

        if (focusZoneX != null) {
            for (int trigger = focusZoneX.length - 1; trigger >= 0; --trigger) {
                // A focus zone points the camera at its target once; its width becomes -1.
                if (focusZoneWidth[trigger] > 0 && containsPoint(playerX, playerY, focusZoneX[trigger], focusZoneY[trigger], focusZoneWidth[trigger], focusZoneHeight[trigger])) {
                    cameraFocusX = focusZoneTargetX[trigger];
                    cameraFocusY = focusZoneTargetY[trigger];
                    focusZoneWidth[trigger] = -1;
                }
            }
        }

        // Movement and input run except during the finished death animations 98 and 96, and during
        // 123 once it has ended.
        if (lastAction != 98 && lastAction != 96 && (lastAction != 123 || playerAnimRunning)) {
            prevDeltaY = super.deltaY;
            // While falling, fallSpeed adds to the sprite's deltaY; it grows 0, 4, 8 at 200 ms
            // intervals and stays at 8.
            if (lastAction == 89) {
                super.deltaY += fallSpeed;
                fallSpeedTimer += frameDelta;
                if (fallSpeedTimer > 200) {
                    fallSpeedTimer -= 200;
                    fallSpeed += fallSpeed >= 8 ? 0 : 4;
                }
            } else {
                fallSpeedTimer = 0;
                fallSpeed = 0;
            }

            // Any upward motion leaves the ground for this frame.
            if (super.deltaY < 0) {
                onGround = false;
            }

            // Input is read only in the play states 99 and 100; cutscenes, text and the failure
            // screen skip it.
            if (state != 105 && state != 108 && state != 101) {
                // Held keys are ignored while the camera is focused.
                if (pendingLevel < 0 && cameraFocusX < 0) {
                    switch (heldAction) {
                        case 1:
                            if (state != 99 && !stunned) {
                                // Holding up on a ledge (108) starts climbing up (112).
                                if (lastAction == 108) {
                                    setPlayerAction(112);
                                }
                            }
                            break;
                        case 2:
                            if (state != 99 && !stunned) {
                                if (!hangingOnLedge && riddenVehicle < 0 && lastAction != 112) {
                                    // On a bar, holding left swings with 105 and 106 and turns
                                    // left, unless recoiling or in a combo.
                                    if (hangingOnBar && !recoiling && !inMeleeCombo) {
                                        if (lastAction != 105) {
                                            if (lastAction == 106 && !playerFacingRight) {
                                                setPlayerAction(105);
                                            } else {
                                                setPlayerAction(106);
                                            }
                                        }

                                        playerFacingRight = false;
                                        break;
                                    }

                                    if (lastAction == 5 || lastAction == 19) {
                                        // Walking left from idle needs the cells to the left over
                                        // the player's height open. Otherwise, if any blocks, the
                                        // player is moved to the edge of the blocking cell
                                        // instead.
                                        if ((tileFlagsAt(playerCellX - 1, playerCellY) & 1) == 0 && (tileFlagsAt(playerCellX, playerCellY) & 1) == 0
                                                && (tileFlagsAt(playerCellX - 1, playerCellY - 1) & 1) == 0
                                                && (tileFlagsAt(playerCellX - 1, playerCellY - 2) & 1) == 0) {
                                            // The bitwise & evaluates both sides; the turn
                                            // animation 114 plays only in animation 19 while
                                            // facing right.
                                            if (playerAnim == 19 & playerFacingRight) {
                                                setPlayerAction(114);
                                            } else {
                                                crouching = false;
                                                setPlayerAction(1);
                                            }

                                            crouching = false;
                                        } else if ((tileFlagsAt(playerCellX - 1, playerCellY) & 1) != 0 || (tileFlagsAt(playerCellX, playerCellY) & 1) != 0
                                                || (tileFlagsAt(playerCellX - 1, playerCellY - 1) & 1) != 0
                                                || (tileFlagsAt(playerCellX - 1, playerCellY - 2) & 1) != 0) {
                                            playerX = (playerCellX + ((tileFlagsAt(playerCellX, playerCellY) & 1) != 0 ? 1 : 0)) * 15 + (playerSpriteWidth >> 1);
                                        }
                                    }

                                    // Only idle and walking actions turn the player to face left.
                                    if (lastAction != 0 && lastAction != 1 && lastAction != 5) {
                                        break;
                                    }

                                    playerFacingRight = false;
                                }
                            }
                            break;
                        case 5:
                            if (state != 99 && !stunned) {
                                if (!hangingOnLedge && riddenVehicle < 0 && lastAction != 112) {
                                    if (hangingOnBar && !recoiling && !inMeleeCombo) {
                                        if (lastAction != 105) {
                                            if (lastAction != 105 && playerFacingRight) {
                                                setPlayerAction(105);
                                            } else {
                                                setPlayerAction(106);
                                            }
                                        }

                                        playerFacingRight = true;
                                        break;
                                    }

                                    if (lastAction == 5 || lastAction == 19) {
                                        // Walking right uses the same test on the cells to the
                                        // right.
                                        if ((tileFlagsAt(playerCellX + 1, playerCellY - 1) & 1) == 0 && (tileFlagsAt(playerCellX + 1, playerCellY) & 1) == 0
                                                && (tileFlagsAt(playerCellX + 1, playerCellY - 2) & 1) == 0) {
                                            if (playerAnim == 19 && !playerFacingRight) {
                                                setPlayerAction(114);
                                            } else {
                                                crouching = false;
                                                setPlayerAction(1);
                                            }

                                            crouching = false;
                                        } else if ((tileFlagsAt(playerCellX + 1, playerCellY) & 1) != 0) {
                                            // Blocked on the right, the player is moved so the
                                            // sprite's right edge touches the cell.
                                            playerX = (playerCellX + 1) * 15 - (playerSpriteWidth >> 1);
                                        }
                                    }

                                    if (lastAction != 0 && lastAction != 1 && lastAction != 5) {
                                        break;
                                    }

                                    playerFacingRight = true;
                                }
                            }
                            break;
                        case 6:
                            if (state != 99 && !stunned) {
                                // Holding down on a bar lets go (fall action 89).
                                if (hangingOnBar) {
                                    setPlayerAction(89);
                                }
                            }
                            break;
                        case 8:
                            if (!stunned) {
                                if (lastAction == 39) {
                                    fireHeld = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Pressed keys are ignored while the camera is focused.
                if (cameraFocusX < 0) {
                    switch (pressedAction) {
                        case 1:
                            if (state != 99 && !stunned) {
                                // Up starts a wall climb (85) or ledge climb (83) from idle or
                                // walking when facing a wall or ledge flag, stands up from a
                                // crouch, enters a hiding spot (79) or jumps (84), and on a ledge
                                // climbs up.
                                if (pendingLevel < 0 && !playerHidden && playerAnim != 48 && playerAnim != 49 && playerAnim != 50
                                        && playerAnim != 51 && playerAnim != 52) {
                                    if (!climbingWall && playerFacingRight && wallOnRight && (playerAnim == 0 || playerAnim == 2)) {
                                        setPlayerAction(85);
                                    } else if (!climbingWall && !playerFacingRight && wallOnLeft && (playerAnim == 0 || playerAnim == 2)) {
                                        setPlayerAction(85);
                                    } else if (!climbingWall && playerFacingRight && ledgeOnRight && (lastAction == 5 || playerAnim == 0 || playerAnim == 2)) {
                                        setPlayerAction(83);
                                    } else if (!climbingWall && !playerFacingRight && ledgeOnLeft && (lastAction == 5 || playerAnim == 0 || playerAnim == 2)) {
                                        setPlayerAction(83);
                                    } else if (!hangingOnBar && !hangingOnLedge && onGround && pendingLevel < 0 && !inMeleeCombo && riddenVehicle < 0) {
                                        if (crouching) {
                                            crouching = false;
                                            setPlayerAction(62);
                                        } else if (lastAction != 84 && riddenVehicle < 0 && lastAction != 85 && lastAction != 83 && lastAction != 89
                                                && lastAction != 53 && lastAction != 112) {
                                            boolean usedSpot = false;
                                            // A hiding spot centres the player on it and starts
                                            // animation 79 instead of the jump.
                                            if (nearHidingSpot >= 0 && playerAnim != 79) {
                                                playerX = hidingSpotX[nearHidingSpot] + (hidingSpotWidth[nearHidingSpot] >> 1);
                                                setPlayerAction(79);
                                                usedSpot = true;
                                            }

                                            if (!usedSpot && playerAnim != 79) {
                                                setPlayerAction(84);
                                            }
                                        }
                                    } else if (hangingOnLedge) {
                                        setPlayerAction(112);
                                    }

                                    crouching = false;
                                }
                            }
                            break;
                        case 2:
                            if (state != 99 && !stunned) {
                                // During a combo, pressing the other direction after 100 ms queues
                                // a turn; the turn plays when the current strike ends.
                                if (playerFacingRight && inMeleeCombo && pendingLevel < 0) {
                                    if (comboTime > 100) {
                                        comboQueued = true;
                                        chargeFacingRight = false;
                                    }
                                    break;
                                }

                                // On a ledge, pressing away from the wall climbs up (112) unless
                                // already dropping (113).
                                if (hangingOnLedge && !playerFacingRight && playerAnim != 113) {
                                    setPlayerAction(112);
                                }
                            }
                            break;
                        case 5:
                            if (state != 99 && !stunned) {
                                if (!playerFacingRight && inMeleeCombo && pendingLevel < 0) {
                                    if (comboTime > 100) {
                                        comboQueued = true;
                                        chargeFacingRight = true;
                                    }
                                    break;
                                }

                                if (hangingOnLedge && playerFacingRight && playerAnim != 113) {
                                    setPlayerAction(112);
                                }
                            }
                            break;
                        case 6:
                            if (state != 99 && !stunned) {
                                // Down lets go of a ledge, and from hiding (80) knocks out the
                                // unit beside the player or leaves the spot. On the ground it
                                // crouches (14) unless the player is busy with a jump, climb,
                                // recoil or hiding.
                                if (hangingOnLedge) {
                                    setPlayerAction(113);
                                    ++playerY;
                                } else if (lastAction != 5 && playerAnim == 80) {
                                    if (knockoutUnit >= 0) {
                                        unitX[knockoutUnit] = playerX;
                                        setPlayerAction(81);
                                        unitStateBits[knockoutUnit] |= 1;
                                        setUnitAction(30, knockoutUnit);
                                    } else {
                                        setPlayerAction(82);
                                    }
                                }

                                if (!playerHidden && onGround && !crouching && !recoiling && pendingLevel < 0 && playerAnim != 84
                                        && lastAction != 85 && lastAction != 83 && lastAction != 86 && lastAction != 123) {
                                    crouching = true;
                                    setPlayerAction(14);
                                }
                            }
                            break;
                        case 8:
                            if (!stunned) {
                                // In hiding, the fire key also knocks out the unit beside the
                                // player.
                                if (playerAnim == 80) {
                                    if (knockoutUnit >= 0 && playerAnim == 80) {
                                        unitX[knockoutUnit] = playerX;
                                        setPlayerAction(81);
                                        setUnitAction(30, knockoutUnit);
                                        unitStateBits[knockoutUnit] |= 1;
                                        knockoutUnit = -1;
                                    }
                                    break;
                                }

                                // On the ground and idle, fire starts the melee combo with weapon
                                // 0 and a shot (29) with a firearm. From crouch idle it fires only
                                // with rounds left.
                                if (onGround && pendingLevel < 0 && !inMeleeCombo && !reloading) {
                                    if (lastAction != 5 && lastAction != 53 && playerAnim != 19) {
                                        if (lastAction == 19 && roundsLeft[currentWeapon] > 0) {
                                            setPlayerAction(39);
                                        }
                                        break;
                                    }

                                    playerAnimRunning = true;
                                    if (currentWeapon != 1 && currentWeapon != 2 && currentWeapon != 3 && currentWeapon != 4) {
                                        setPlayerAction(33);
                                        chargeFacingRight = playerFacingRight;
                                        break;
                                    }

                                    setPlayerAction(29);
                                    break;
                                }

                                // In a combo, fire after 100 ms queues the next strike.
                                if (onGround && comboTime > 100) {
                                    comboQueued = true;
                                    chargeFacingRight = playerFacingRight;
                                }
                            }
                            break;
                        case 10:
                        case 27:
                            if (!inMeleeCombo) {
                                // Changing weapon is blocked during a combo, and the idle
                                // animation is refreshed for the new weapon.
                                selectNextWeapon();
                                if (lastAction == 5 || lastAction == 53 || lastAction == 19) {
                                    setPlayerAction(5);
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Cheat keys: one sets health to -1, two toggle infinite health and
                    // invulnerability, and one restores full health.
                    if (cheatsEnabled) {
                        if (pressedAction == 23) {
                            health = -1;
                        }

                        if (pressedAction == 16) {
                            infiniteHealth = !infiniteHealth;
                        }

                        if (pressedAction == 25) {
                            health = maxHealth;
                        }

                        if (pressedAction == 19) {
                            invulnerable = !invulnerable;
                        }
                    }
                }

                // Releasing left and right stops walking (0 to 2) and stops bar swings (105 to
                // 103).
                if (heldAction != 2 && heldAction != 5) {
                    if (lastAction == 0) {
                        setPlayerAction(2);
                    } else if (lastAction == 105) {
                        setPlayerAction(103);
                    }
                }

                // Leaving the ground with no support while an animation runs starts the fall (89),
                // unless already falling, hurt, climbing, or hanging on a bar or ledge.
                if (!onGround && !hangingOnBar && riddenVehicle < 0 && lastAction != 89 && lastAction != 95 && lastAction != 50 && lastAction != 51
                        && lastAction != 52 && lastAction != 86 && lastAction != 123 && !climbingWall && playerAnimRunning) {
                    boolean actionRunning = playerAnimRunning;
                    if ((lastAction == 84 || lastAction == 85 || lastAction == 83 || lastAction == 112) && !actionRunning
                            || lastAction != 84 && lastAction != 85 && lastAction != 83 && lastAction != 50 && lastAction != 52
                            && lastAction != 113 && lastAction != 112 && !hangingOnLedge && !hangingOnBar) {
                        setPlayerAction(89);
                        if (lastAction == 104 && !actionRunning) {
                            setPlayerAction(103);
                        } else if (onGround && lastAction != 84 && lastAction != 85 && lastAction != 83 && lastAction != 89) {
                            setPlayerAction(5);
                        }
                    }
                } else if (!playerAnimRunning) {
                    if (lastAction == 1) {
                        setPlayerAction(0);
                    } else if (lastAction != 123) {
                        if (lastAction != 86 && lastAction != 50 && lastAction != 52 && lastAction != 51) {
                            if (lastAction == 92 && !crouching) {
                                if (heldAction == 2 || heldAction == 5) {
                                    setPlayerAction(1);
                                } else {
                                    setPlayerAction(5);
                                }
                            } else if (lastAction == 92 && crouching) {
                                setPlayerAction(5);
                            } else if (lastAction != 79 && lastAction != 81) {
                                if (lastAction == 104) {
                                    setPlayerAction(103);
                                } else if (lastAction == 48) {
                                    shakeOffset += 6;
                                    setPlayerAction(95);
                                } else if (lastAction == 95) {
                                    setPlayerAction(97);
                                } else if (crouching && lastAction == 78) {
                                    setPlayerAction(5);
                                } else if (lastAction == 112) {
                                    setPlayerAction(5);
                                } else if (lastAction != 109 && lastAction != 110) {
                                    if (lastAction == 113) {
                                        setPlayerAction(89);
                                    } else if (lastAction == 104) {
                                        setPlayerAction(103);
                                    } else if (lastAction == 106) {
                                        setPlayerAction(105);
                                    } else if (inMeleeCombo && comboQueued) {
                                        if (playerFacingRight != chargeFacingRight) {
                                            setPlayerAction(114);
                                        } else {
                                            playerFacingRight = chargeFacingRight;
                                            setPlayerAction(33);
                                            comboTime = 0;
                                            comboQueued = false;
                                        }
                                    } else if (lastAction != 29 && lastAction != 30 && lastAction != 31 && !fireHeld
                                            || roundsLeft[currentWeapon] <= 0) {
                                        if (!inMeleeCombo && lastAction != 40 && lastAction != 39 && lastAction != 41) {
                                            if (!onGround && (playerAnim == 89 || playerAnim == 84)) {
                                                if (!onGround && !hangingOnBar) {
                                                    setPlayerAction(89);
                                                }
                                            } else if (lastAction == 19) {
                                                setPlayerAction(24);
                                            } else {
                                                // The end of a reload animation refills the weapon's
                                                // rounds.
                                                if (playerAnim == 10 || playerAnim == 11 || playerAnim == 12 || playerAnim == 13
                                                        || playerAnim == 58 || playerAnim == 59 || playerAnim == 60 || playerAnim == 61) {
                                                    roundsLeft[currentWeapon] = fullRounds[currentWeapon];
                                                }

                                                if (lastAction == 122) {
                                                    playerFacingRight = true;
                                                }

                                                setPlayerAction(5);
                                            }
                                        } else {
                                            setPlayerAction(19);
                                        }
                                    } else {
                                        setPlayerAction(39);
                                    }
                                } else {
                                    setPlayerAction(108);
                                }
                            } else {
                                setPlayerAction(80);
                            }
                        } else if (health > 0) {
                            setPlayerAction(97);
                        } else {
                            setPlayerAction(96);
                        }
                    }
                }

                // With no health left, the player falls if in the air and plays the death
                // animation 98 on the ground.
                if (health <= 0 && pendingLevel < 0 && lastAction != 86 && lastAction != 123) {
                    if (!onGround && playerAnim != 89 && lastAction != 50 && lastAction != 52) {
                        setPlayerAction(89);
                    } else if (onGround && lastAction != 98 && lastAction != 51 && lastAction != 96) {
                        setPlayerAction(98);
                        health = 0;
                    }
                }
            } else {
                if (state == 105) {
                    // In a cutscene, each step waits for the player to be supported and the
                    // animation to end. It then repeats the current action, moves to the next one,
                    // or, when both scripts have 0 next, moves on to the next dialog line.
                    if (onGround || lastAction == 84 || lastAction == 126 || lastAction == 85 || lastAction == 83 || hangingOnBar || riddenVehicle >= 0) {
                        if (!playerAnimRunning && lastAction != 89) {
                            if (cutsceneActions[cutsceneStep + 1] == 0 && (cutsceneUnitActions[cutsceneUnitStep + 1] == 0 || scriptedUnit < 0)) {
                                advanceDialog();
                            } else if (cutsceneActions[cutsceneStep + 1] == 0) {
                                setPlayerAction(cutsceneActions[cutsceneStep]);
                            } else {
                                setPlayerAction(cutsceneActions[++cutsceneStep]);
                            }
                        }
                    } else if (lastAction == 108) {
                        setPlayerAction(113);
                        ++playerY;
                    } else if (playerAnim != 89) {
                        setPlayerAction(89);
                    }
                }
            }

            // probe the tile the player is about to enter
            if (super.deltaX != 0) {
                playerX += playerFacingRight && super.deltaX > 0 || !playerFacingRight && super.deltaX < 0 ? halfPlayerWidth - 1 : negHalfPlayerWidth;
            }

            // For the probe, the player is moved to the leading side: half the width forward when
            // moving horizontally, the head when moving up, and one pixel above the feet
            // otherwise. The probe offsets are undone below.
            if (super.deltaY < 0) {
                playerY -= playerSpriteHeight;
            } else {
                --playerY;
            }

            cellCol = playerCol;
            // The row is clamped to the map height, and the column is adjusted when the offset
            // falls outside the tile.
            cellRow = playerY / 15;
            if (cellRow > mapRows) {
                cellRow = mapRows;
            }

            // Operator order makes this (playerX - cellCol * 15) << 8, the sub-tile x in fixed
            // point; an offset at 0 or below moves one column left.
            if ((cellOffX = playerX - cellCol * 15 << 8) <= 0) {
                --cellCol;
                cellOffX += 3840;
            } else if (cellOffX >= 3840) {
                ++cellCol;
                cellOffX -= 3840;
            }

            cellOffY = playerY - cellRow * 15 << 8;
            if (super.deltaX != 0) {
                playerX -= playerFacingRight && super.deltaX > 0 || !playerFacingRight && super.deltaX < 0 ? halfPlayerWidth - 1 : negHalfPlayerWidth;
            }

            if (super.deltaY < 0) {
                playerY += playerSpriteHeight;
            } else {
                ++playerY;
            }

            // movement is stepped in fixed point with 8 fractional bits, at most one tile per step
            int stepX = (super.deltaX > 0 ? super.deltaX : -super.deltaX) << 8;
            int stepY = (super.deltaY > 0 ? super.deltaY : -super.deltaY) << 8;
            int totalX = stepX;
            int totalY = stepY;
            canStepX = true;
            canStepY = true;
            // Splits the motion so neither axis moves more than one tile (3840) per step and the
            // other axis keeps the same ratio. With deltaX 30 and deltaY 10: stepX 7680 becomes
            // 3840 and stepY becomes 2560 * 15 * 256 / 7680 = 1280, so two steps cover both axes.
            if (stepX > stepY) {
                if (stepX > 3840) {
                    stepY = (stepY * 15 << 8) / stepX;
                    stepX = 3840;
                }
            } else if (stepY > 3840) {
                stepX = (stepX * 15 << 8) / stepY;
                stepY = 3840;
            }

            int signedStepX;
            // deltaX is taken along the facing: positive moves forward, so the world direction is
            // right only when the facing and the sign agree.
            if (playerFacingRight && super.deltaX > 0 || !playerFacingRight && super.deltaX < 0) {
                signedStepX = stepX;
            } else {
                signedStepX = -stepX;
            }

            int signedStepY = super.deltaY > 0 ? stepY : -stepY;
            int doneX = 0;
            int doneY = 0;
            movedX = 0;
            movedY = 0;

            // Each pass advances one step, carries offsets across tile edges, runs the cell
            // triggers, then tests the new cells and either accepts or undoes each axis.
            while (doneX < totalX || doneY < totalY) {
                cellOffX += signedStepX;
                cellOffY += signedStepY;
                if (cellOffX >= 3840) {
                    cellOffX -= 3840;
                    cellCol++;
                } else if (cellOffX < 0) {
                    cellOffX += 3840;
                    cellCol--;
                }

                if (cellOffY >= 3840) {
                    cellOffY -= 3840;
                    ++cellRow;
                } else if (cellOffY < 0) {
                    cellOffY += 3840;
                    --cellRow;
                }

                int row = cellRow;
                int col = cellCol;
                boolean movingRight = playerFacingRight && super.deltaX > 0 || !playerFacingRight && super.deltaX < 0;
                // A checkpoint cell saves its position and the current facing for retry.
                if ((tileFlagsAt(col, row) & 1024) != 0) {
                    checkpointX = col * 15;
                    checkpointY = row * 15;
                    savedFacingRight = playerFacingRight;
                }

                // Flag 256 is cleared from the whole vertical run of cells it belongs to.
                if ((tileFlagsAt(col, row) & 256) != 0) {
                    int top;
                    for (top = row; (tileFlagsAt(col, top) & 256) != 0; --top) {
                    }

                    ++top;
                    int slot = 0;
                    while (slot < ((Object[]) null).length) {
                        if (((int[]) null)[slot] != col || ((int[]) null)[slot] != top) {
                            slot++;
                            continue;
                        }

                        for (int other = 0; other < ((Object[]) null).length; other++) {
                            if (((int[]) null)[other] == ((byte[]) null)[slot]) {
                                ((byte[]) null)[other] = ((byte[]) null)[other] == 0 ? (byte) 1 : (byte) 0;
                            }
                        }
                        break;
                    }

                    while ((tileFlagsAt(col, top) & 256) != 0) {
                        clearTileFlags(col, top, 256);
                        ++top;
                    }
                }

                // Entering a spawn zone clears its flag 4 run (above and below), finds the zone by
                // its top cell, and moves every unit to its slot for that zone.
                if ((tileFlagsAt(col, row) & 4) != 0) {
                    int top = row;
                    for (int k = 0; (tileFlagsAt(col, row - k) & 4) != 0; ++k) {
                        --top;
                        clearTileFlags(col, row - k, 4);
                    }

                    int below = 1;
                    ++top;
                    while ((tileFlagsAt(col, row + below) & 4) != 0) {
                        clearTileFlags(col, row + below, 4);
                        ++below;
                    }

                    int zone = -1;
                    for (int z = 0; z < zoneX.length; ++z) {
                        if (zoneX[z] == col && zoneY[z] == top) {
                            zone = z;
                            break;
                        }
                    }

                    // move every unit to its home slot for this zone, unless it is on screen
                    for (int unit = 0; unit <= lastUnit; ++unit) {
                        // Every unit gets its respawns back and loses its state bits. A unit with
                        // a slot gets a new home, and a unit outside a 60 pixel margin around the
                        // view is also healed and moved there with its occupancy marker.
                        respawnsLeft[unit] = respawnLimit[unit];
                        unitStateBits[unit] = 0;
                        if (slotX[unitSlot[unit] + zone * 15] != 0) {
                            homeX[unit] = slotX[unitSlot[unit] + zone * 15] * 15;
                            homeY[unit] = slotY[unitSlot[unit] + zone * 15] * 15;
                            homeFacing[unit] = slotFacing[unitSlot[unit] + zone * 15];
                            if (!intersects(cameraX - 60, cameraY - 60, SpriteFontCanvas.screenWidth + 120, SpriteFontCanvas.screenHeight + 120,
                                    unitX[unit] - actorWidth[unit], unitY[unit] - actorHeight[unit], actorWidth[unit] << 1, actorHeight[unit])) {
                                unitHealth[unit] = unitMaxHealth[unit];
                                unitX[unit] = homeX[unit];
                                unitY[unit] = homeY[unit];
                                clearTileFlags(actorCellX[unit], actorCellY[unit] - 1, 2);
                                actorCellX[unit] = unitX[unit] / 15;
                                actorCellY[unit] = unitY[unit] / 15;
                                setTileFlags(actorCellX[unit], actorCellY[unit] - 1, 2);
                                setUnitAction(2, unit);
                            }
                        }
                    }
                }

                int rowOffset = 0;
                hitGround = false;
                int remaining = playerSpriteHeight;

                // walk up the player's height looking for solid tiles
                while (remaining > 0) {
                    // The height scan walks up (or down when moving up) the column being entered,
                    // one tile per 15 pixels of sprite height; any blocking cell stops horizontal
                    // motion.
                    if (row >= mapRows) {
                        remaining -= 15;
                        continue;
                    }

                    if (row - rowOffset < 0 || row - rowOffset >= mapRows) {
                        canStepX = false;
                        break;
                    }

                    if (canStepX && col >= 0) {
                        canStepX = (tileFlagsAt(col, row - rowOffset) & 1) == 0;
                    } else {
                        canStepX = false;
                    }

                    if (!canStepX) {
                        break;
                    }

                    if (col < 0 || col >= mapCols) {
                        canStepX = false;
                    }

                    if (super.deltaY >= 0) {
                        ++rowOffset;
                    } else {
                        --rowOffset;
                    }

                    // On a bar, running out of bar (flag 16) at the top of the scan drops the
                    // player.
                    if (hangingOnBar && remaining - 15 <= 0 && super.deltaY == 0 && (tileFlagsAt(col, row - rowOffset) & 16) == 0) {
                        canStepX = false;
                        setPlayerAction(89);
                        ++playerY;
                    }

                    remaining -= 15;
                }

                // When moving only vertically, the ledge tests look at the column in front of the
                // player.
                int frontCol = col;
                if (super.deltaX == 0 && super.deltaY != 0) {
                    frontCol += playerFacingRight ? 1 : -1;
                }

                // Ledge tests measure from the head row: the player's height in tiles above the
                // feet, one more when the feet are in the upper half of their tile (offset below
                // 1792, 7 pixels).
                int rowsAbove;
                if (super.deltaY >= 0) {
                    rowsAbove = heightInTiles;
                    if (cellOffY < 1792) {
                        ++rowsAbove;
                    }
                } else {
                    rowsAbove = 0;
                }

                int headRow = row - rowsAbove;
                int dir = playerFacingRight ? -1 : 1;
                // Falling past a ledge behind the player turns around and hangs from it (109).
                // This does not apply on the vehicle level.
                if (playerAnim == 89 && (tileFlagsAt(frontCol + (dir << 1), headRow - heightInTiles) & 1) == 0
                        && (tileFlagsAt(frontCol + (dir << 1), headRow - heightInTiles + 1) & 1) != 0
                        && (tileFlagsAt(frontCol + dir, headRow - heightInTiles + 1) & 1) == 0 && levelPageId != 22528) {
                    playerX = (frontCol + (dir << 1)) * 15 + (playerFacingRight ? (playerSpriteWidth >> 1) + 15 : -(playerSpriteWidth >> 1));
                    playerFacingRight = !playerFacingRight;
                    setPlayerAction(109);
                    playerY = (headRow - heightInTiles + 1) * 15 + playerSpriteHeight;
                    movedX = 0;
                    movedY = 0;
                    canStepY = false;
                    canStepX = false;
                } else if (health > 0 && !inMeleeCombo && (tileFlagsAt(frontCol, headRow - 1) & 1) == 0 && (tileFlagsAt(frontCol, headRow) & 1) != 0
                        && (tileFlagsAt(frontCol + dir, headRow) & 1) == 0 && (tileFlagsAt(frontCol + dir, headRow - 1) & 1) == 0
                        && (tileFlagsAt(frontCol + dir, headRow + heightInTiles) & 1) == 0 && super.deltaY != 0 && !hangingOnLedge && !onGround) {
                    // A ledge in front grabbed while moving vertically hangs the player (109, or
                    // 110 from a wall climb) with the feet placed just under the ledge row.
                    if (lastAction != 113) {
                        if (playerAnim == 85) {
                            setPlayerAction(110);
                        } else {
                            setPlayerAction(109);
                        }

                        playerY = (row - rowsAbove) * 15 + playerSpriteHeight;
                        System.out.println("ledge_hang " + playerY + " " + playerY % 15 + " " + playerSpriteHeight);
                    }

                    movedY = 0;
                    if (!playerFacingRight) {
                        ++frontCol;
                    }

                    playerX = frontCol * 15 + (playerFacingRight ? -(playerSpriteWidth >> 1) : playerSpriteWidth >> 1);
                    blocked = true;
                    movedX = 0;
                    canStepY = false;
                    canStepX = false;
                } else {
                    // Vertical collision. After a blocked horizontal move the scan starts one
                    // column back and walks across the player's width.
                    int side;
                    if (!canStepX && super.deltaX != 0) {
                        side = movingRight ? -1 : 1;
                    } else {
                        side = 0;
                    }

                    int leadingRow = row;
                    int trailingRow;
                    // The trailing row is the other end of the player's height, clamped to row 0.
                    if ((trailingRow = super.deltaY > 0 ? leadingRow - heightInTiles : leadingRow + heightInTiles) < 0) {
                        trailingRow = 0;
                    }

                    if (super.deltaY != 0) {
                        for (int width = playerSpriteWidth; width > 0; width -= 15) {
                            if (col + side >= 0 && col + side < mapCols) {
                                if (canStepY) {
                                    canStepY = (tileFlagsAt(col + side, leadingRow) & 1) == 0;
                                    // A bar cell (flag 16) at the trailing row catches the player
                                    // hanging (104) unless climbing or dead.
                                    if ((tileFlagsAt(col + side, trailingRow) & 16) != 0 && lastAction != 112 && health > 0) {
                                        playerY = (trailingRow + 1) * 15 + standingHeight;
                                        canStepY = false;
                                        hitGround = true;
                                        movedY = 0;
                                        setPlayerAction(104);
                                        crouching = false;
                                    }
                                }

                                // Landing on a blocking cell puts the feet on the top of the tile
                                // and plays landing (92). Hurt and death animations land into 96
                                // or 97.
                                if (!canStepY && super.deltaY > 0 && !hangingOnBar && lastAction != 112) {
                                    if ((tileFlagsAt(col + side, row - 1) & 1) != 0) {
                                        --row;
                                    }

                                    playerY = row * 15;
                                    movedY = 0;
                                    hitGround = true;
                                    if (lastAction != 50 && lastAction != 52 && lastAction != 86 && lastAction != 123 && lastAction != 48
                                            && lastAction != 95 && lastAction != 96 && lastAction != 97) {
                                        setPlayerAction(92);
                                    } else if (lastAction != 123) {
                                        if (health <= 0) {
                                            setPlayerAction(96);
                                        } else {
                                            setPlayerAction(97);
                                        }
                                    }

                                    // A landing at fall speed 4 or more shakes the camera by that
                                    // speed.
                                    if (fallSpeed >= 4) {
                                        shakeOffset = fallSpeed;
                                    }
                                }

                                // Hitting a ceiling while moving up plays 88 and stops the scan.
                                if (!canStepY && !hangingOnBar && (playerAnim == 84 || lastAction != 85 || playerAnim == 83) && super.deltaY < 0) {
                                    setPlayerAction(88);
                                    break;
                                }

                                if (leadingRow < 0 || leadingRow >= mapRows) {
                                    canStepY = false;
                                }

                                if (super.deltaX == 0) {
                                    break;
                                }
                            }

                            if (movingRight) {
                                --side;
                            } else {
                                ++side;
                            }
                        }
                    }

                    // A wall hit pushes the player out so the sprite's edge meets the wall,
                    // depending on which side of the tile the offset lies.
                    if (!canStepX && super.deltaX != 0 && !hitGround && lastAction != 112) {
                        if (playerFacingRight && super.deltaX > 0 && cellOffX >> 8 > 15 - (playerSpriteWidth >> 1)
                                || !playerFacingRight && super.deltaX < 0 && cellOffX >> 8 < playerSpriteWidth >> 1) {
                            playerX = col * 15 - halfPlayerWidth;
                            if (playerAnim == 118) {
                                playerFacingRight = !playerFacingRight;
                            }

                            blocked = true;
                        } else if (!playerFacingRight && super.deltaX > 0 && cellOffX >> 8 > 15 - (playerSpriteWidth >> 1)
                                || playerFacingRight && super.deltaX < 0 && cellOffX >> 8 < playerSpriteWidth >> 1) {
                            playerX = (col + 1) * 15 - negHalfPlayerWidth;
                            if (playerAnim == 118) {
                                playerFacingRight = !playerFacingRight;
                            }

                            blocked = true;
                        }

                        movedX = 0;
                    }

                    // Walking into a wall stops the walk.
                    if (!canStepX && super.deltaX != 0 && lastAction == 0) {
                        setPlayerAction(2);
                    }
                }

                // An accepted axis adds its step to the move; a blocked one undoes the offset and
                // ends that axis.
                if (canStepX) {
                    movedX += signedStepX;
                    doneX += stepX;
                } else {
                    // While standing on a floor and not already pushed, a horizontal block snaps
                    // the player against the side of their own tile.
                    cellOffX -= signedStepX;
                    totalX = doneX;
                    if ((tileFlagsAt(playerCol, groundRow) & 1) != 0 && !blocked) {
                        movedX = 0;
                        if (playerFacingRight && super.deltaX > 0 || !playerFacingRight && super.deltaX < 0) {
                            playerX = (playerCol + 1) * 15 - (playerSpriteWidth >> 1);
                        } else {
                            playerX = playerCol * 15 + (playerSpriteWidth >> 1);
                        }
                    }
                }

                if (canStepY) {
                    movedY += signedStepY;
                    doneY += stepY;
                } else {
                    cellOffY -= signedStepY;
                    totalY = doneY;
                }
            }

            // The whole pixel part of the accumulated move is applied, then vehicles may carry the
            // player.
            playerX += movedX >> 8;
            playerY += movedY >> 8;
            updateVehicles(playerX, playerY);
            // Any distance travelled beyond the requested total is taken back.
            if (doneX > totalX) {
                int overshoot = doneX - totalX >> 8;
                playerX -= signedStepX > 0 ? overshoot : -overshoot;
            }

            if (doneY > totalY) {
                int overshoot = doneY - totalY >> 8;
                playerY -= signedStepY > 0 ? overshoot : -overshoot;
            }

            // After a horizontal block, the column is corrected once more if the offset left the
            // tile.
            if (!canStepX) {
                if (cellOffX < 0) {
                    --cellCol;
                } else if (cellOffX >= 3840) {
                    ++cellCol;
                }
            }

            playerCellX = cellCol;
            playerCellY = cellRow;
        } else if ((lastAction == 98 || lastAction == 96 || lastAction == 123) && !playerAnimRunning && state != 108) {
            // Once a death animation ends, the failure screen opens with both panels restarting
            // from 0.
            slidePanelsTo(halfHeight, halfHeight, 80, 80);
            state = 108;
            topPanelHeight = 0;
            bottomPanelHeight = 0;
        }

        // The attack box of the current frame. A combo's time runs only while in a combo.
        boxCount = getFrameBox(playerX, playerY, 157, attackBox, playerFacingRight, 0);
        if (inMeleeCombo) {
            comboTime += frameDelta;
        } else {
            comboTime = 0;
        }

        // Except during melee (33), the attack box is used only as a shot origin; its width is
        // cleared so blocks and units do not treat it as a strike.
        if (boxCount > 0 && lastAction != 33) {
            attackBox[2] = 0;
            // Animations 39, 70 and 74 fire weapon 1: a muzzle effect from box type 1 (a random
            // one of 16 to 19 standing, 20 crouching), then a type 1 shot with weapon 1 damage.
            if (playerAnim == 39 || playerAnim == 70 || playerAnim == 74) {
                boxCount = getFrameBox(playerX, playerY, 157, attackBox, playerFacingRight, 1);
                if (boxCount > 0) {
                    addEffect(attackBox[0], attackBox[1], !crouching ? 16 + (frameRandom & 3) : 20, 0, playerFacingRight ? 0 : 2);
                }

                boxCount = getFrameBox(playerX, playerY, 157, attackBox, playerFacingRight, 0);
                spawnBody(attackBox[0], attackBox[1], 1, playerFacingRight, 0, false, damageLevels[weapon1DamageLevel]);
            } else if (playerAnim == 40 || playerAnim == 71 || playerAnim == 75) {
                boxCount = getFrameBox(playerX, playerY, 157, attackBox, playerFacingRight, 1);
                if (boxCount > 0) {
                    addEffect(attackBox[0], attackBox[1], !crouching ? 16 + (frameRandom & 3) : 20, 0, playerFacingRight ? 0 : 2);
                }

                boxCount = getFrameBox(playerX, playerY, 157, attackBox, playerFacingRight, 0);
                // Weapon 2 fires type 2 shots with spread mask 11 and weapon 2 damage.
                spawnBody(attackBox[0], attackBox[1], 2, playerFacingRight, 11, false, damageLevels[weapon2DamageLevel]);
            } else if (playerAnim == 41 || playerAnim == 72 || playerAnim == 76) {
                // Weapons 3 and 4 throw timed bodies, with positive damage 80 and negative power
                // -40.
                spawnBody(attackBox[0], attackBox[1], 3, playerFacingRight, 0, false, damageLevels[5]);
            } else if (playerAnim == 42 || playerAnim == 73 || playerAnim == 77) {
                spawnBody(attackBox[0], attackBox[1], 4, playerFacingRight, 0, false, -damageLevels[3]);
            }
        }

        if (infiniteHealth) {
            health = maxHealth;
        }

        // Any health lost since last frame starts a hurt reaction while on the ground or a ledge.
        // Knockdowns turn to face the hit and fall (86) or drop from the ledge; plain hits recoil
        // (45), or 78 when crouching.
        if (health < previousHealth && pendingLevel < 0 && !recoiling && !inMeleeCombo && playerAnim != 117 && playerAnim != 95 && health > 0
                && (onGround || hangingOnLedge) && !stunned) {
            spriteReady = false;
            if (playerAnim != 92) {
                if (knockdownHit) {
                    if (hangingOnLedge) {
                        setPlayerAction(113);
                        ++playerY;
                    } else {
                        playerFacingRight = hitFromRight;
                        setPlayerAction(86);
                    }
                } else if (usedItem) {
                    setPlayerAction(87);
                    usedItem = false;
                } else if (!crouching && !reloading) {
                    if (!hangingOnLedge) {
                        playerFacingRight = hitFromRight;
                        setPlayerAction(45);
                    }
                } else if (!reloading) {
                    playerFacingRight = hitFromRight;
                    spriteReady = false;
                    setPlayerAction(78);
                }
            }
        }

        // The damage check compares with this value next frame, and knockdownHit lasts one frame.
        previousHealth = health;
        knockdownHit = false;
        // The other objects update after the player so they test against this frame's hurt and
        // attack boxes.
        updateTimer();
        updateEffects();
        updateEnemies();
        updateBodies();
        updateProps();
        updateTraps();
        updateBlocks();
        advanceSprite(151, frameDelta);
        updateFrontProps();
        if (enemyVehicleAnim != null) {
            updateEnemyVehicles();
        }

        // Pause opens only while the top panel rests, saving the panel targets and the state to
        // resume.
        if (pressedAction == 29 && state != 108 && topPanelTarget == topPanelHeight) {
            savedTopPanelTarget = topPanelTarget >> 8;
            savedBottomPanelTarget = bottomPanelTarget >> 8;
            resumeState = state;
            imageCache.reset();
            if (state == 105) {
                panelsClosing = false;
            }

            state = 102;
            ImageCache.screen = 29;
            stopMusic();
        }

        if (pressedAction == 29 && state != 108) {
            if ((state == 99 || state == 100 || state == 105 || state == 108 || state == 101) && topPanelTarget == topPanelHeight) {
                savedTopPanelTarget = topPanelTarget >> 8;
                savedBottomPanelTarget = bottomPanelTarget >> 8;
                resumeState = state;
                imageCache.reset();
                System.out.println("blargd     " + savedTopPanelTarget);
                state = 102;
                ImageCache.screen = 29;
                stopMusic();
            }

            if (state == 105) {
                panelsClosing = false;
            }
        }
    }


    /**
     * Advances every effect. A finished effect is swap-removed with the top one. A live effect
     * with a frame box hurts the player, wears blocks down, and damages or heals units that
     * overlap it with no blocking tile between.
     */
    private void updateEffects() {
        for (int effect = this.effectTop; effect >= 0; effect--) {
            if (effectSlots[effect] >= 0) {
                // A false result from advanceSprite ends the effect; the top entry and its sprite
                // move into this index.
                if (!this.advanceSprite(effectSlots[effect] + 4, frameDelta)) {
                    copySprite(4 + this.effectTop, 4 + effectSlots[effect]);
                    this.effectTransform[effect] = this.effectTransform[this.effectTop];
                    this.effectX[effect] = this.effectX[this.effectTop];
                    this.effectY[effect] = this.effectY[this.effectTop];
                    this.effectPower[effect] = this.effectPower[this.effectTop];
                    effectSlots[this.effectTop] = -1;
                    if (this.effectTop >= 0) {
                        this.effectTop--;
                    }
                } else {
                    int[] blockedCell = new int[2];
                    short[] bounds = new short[5];
                    this.boxCount = this.getFrameBox(this.effectX[effect], this.effectY[effect], effectSlots[effect] + 4, bounds, false, 0);
                    if (this.boxCount > 0 && !this.playerHidden) {
                        // The player is hit when the boxes overlap and no blocking tile lies
                        // between the effect box corner and the player's body.
                        if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], playerHurtBox[0], playerHurtBox[1], playerHurtBox[2], playerHurtBox[3]) && !this.findBlockedCell(bounds[0], bounds[1], this.playerX - this.halfPlayerWidth, this.playerY - (this.playerSpriteHeight >> 1), 1, blockedCell)) {
                            this.needsRedraw = true;
                            // Positive power damages and knocks down from the side of the effect.
                            // Negative power is added as it is, which also lowers health, and
                            // stuns (47). Power 0 does nothing to the player.
                            if (this.effectPower[effect] >= 0) {
                                if (this.effectPower[effect] > 0) {
                                    this.health -= this.effectPower[effect];
                                    this.knockdownHit = true;
                                    this.hitFromRight = this.playerX < bounds[0] + (bounds[2] >> 1);
                                }
                            } else {
                                this.health += this.effectPower[effect];
                                this.stunned = true;
                                this.setPlayerAction(47);
                            }
                            if (this.health < 0) {
                                this.health = 0;
                            }
                        }
                        for (int block = this.lastBlock; block >= 0; block--) {
                            // Each frame a block is overlapped, its animation advances by the
                            // power's size in milliseconds; when it ends, the block breaks.
                            if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], blockX[block], this.blockY[block] - this.blockHeight[block], blockWidth[block], this.blockHeight[block]) && !this.advanceSprite(block + 130, abs(this.effectPower[effect]))) {
                                this.breakBlock(block);
                            }
                        }
                        for (int actor = this.lastUnit; actor >= 0; actor--) {
                            // Units in actions 30, 40, 6, 52, 42, 54 or 27 are not hit, and
                            // neither is one with a blocking tile between a point 7 pixels above
                            // the effect and the unit's top.
                            if (this.unitAction[actor] != 30 && this.unitAction[actor] != 40 && this.unitAction[actor] != 6 && this.unitAction[actor] != 52 && this.unitAction[actor] != 42 && this.unitAction[actor] != 54 && intersects(bounds[0], bounds[1], bounds[2], bounds[3], unitX[actor] - (this.actorWidth[actor] >> 1), this.unitY[actor] - this.actorHeight[actor], this.actorWidth[actor], this.actorHeight[actor]) && !this.findBlockedCell(this.effectX[effect], this.effectY[effect] - 7, unitX[actor], this.unitY[actor] - this.actorHeight[actor], 1, blockedCell) && this.unitAction[actor] != 27) {
                                // Positive power damages (halved with flag 16384) and starts
                                // action 27 facing the effect.
                                if (this.effectPower[effect] > 0) {
                                    if (this.hasFlag(16384, actor)) {
                                        unitHealth[actor] -= this.effectPower[effect] >> 1;
                                    } else {
                                        unitHealth[actor] -= this.effectPower[effect];
                                    }
                                    this.setUnitAction(27, actor);
                                    this.actorFacing[actor] = unitX[actor] < this.effectX[effect];
                                } else {
                                    if (this.hasFlag(32768, actor)) {
                                        unitHealth[actor] += this.effectPower[effect] >> 1;
                                    } else {
                                        unitHealth[actor] += this.effectPower[effect];
                                    }
                                    if (unitHealth[actor] >= 0) {
                                        this.setUnitAction(15, actor);
                                    } else {
                                        if ((unitDrops[actor] & 255) != 0) {
                                            this.spawnBody(unitX[actor], this.unitY[actor] - (this.actorHeight[actor] >> 1), 5, false, (unitDrops[actor] & 255) - 2, false, 0);
                                            unitDrops[actor] &= 65280;
                                        }
                                        this.setUnitAction(32, actor);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    // Advances to the next unlocked slot, wrapping after the fifth.
    private void selectNextWeapon() {
        this.currentWeapon++;
        this.needsRedraw = true;
        if (this.currentWeapon >= 5) {
            this.currentWeapon = 0;
        }
        while (!ownedWeapons[this.currentWeapon]) {
            this.currentWeapon++;
            if (this.currentWeapon >= 5) {
                this.currentWeapon = 0;
            }
        }
    }

    private void advanceHintIcon() {
        int savedDeltaX = super.deltaX;
        int savedDeltaY = super.deltaY;
        this.advanceSprite(150, frameDelta);
        this.hintOffsetX += super.deltaX;
        this.hintOffsetY += super.deltaY;
        super.deltaX = savedDeltaX;
        super.deltaY = savedDeltaY;
    }

    private void updateBodies() {
        final int[] cell = new int[2];

        for (int body = this.lastBody; body >= 0; body--) {
            final int moveX = bodyVelX[body] * frameDelta;
            final int moveY = bodyVelY[body] * frameDelta;
            bodyPrevX[body] = bodyX[body];
            bodyPrevY[body] = bodyY[body];
            bodyX[body] += moveX;
            final int falling;
            if ((falling = bodyType[body] == 5 && bodyVelY[body] < bodyStartVelY[5] ? 0 : 1) != 0) {
                bodyY[body] += moveY;
            }

            if (bodyType[body] == 3 || bodyType[body] == 4 || bodyType[body] == 5) {
                if (falling != 0) {
                    bodyVelY[body] += 16 * frameDelta >> 8;
                }
                bodyTimer[body] -= frameDelta;
                if (bodyTimer[body] <= 0 && bodyType[body] != 5) {
                    final int power;
                    final int effect;
                    if ((power = bodySubtype[body]) > 0) {
                        effect = 7;
                    } else {
                        effect = 4;
                    }
                    this.addEffect(bodyX[body] >> 8, bodyY[body] >> 8, effect, power, 0);
                    this.removeBody(body);
                    continue;
                }
            }

            if (intersects(cameraX - 60, cameraY - 60, SpriteFontCanvas.screenWidth + 120, SpriteFontCanvas.screenHeight + 120, (bodyX[body] >> 8) - bodyRadius[bodyType[body]], (bodyY[body] >> 8) + bodyRadius[bodyType[body]], 1, 1) || bodyType[body] == 5) {
                if (!this.playerHidden && (bodyType[body] == 2 || bodyType[body] == 1 || bodyType[body] == 5) && this.overlapsBody(playerHurtBox[0], playerHurtBox[1], playerHurtBox[2], playerHurtBox[3], body)) {
                    if (bodyType[body] == 5 && this.health > 0) {
                        this.needsRedraw = true;
                        switch (bodySubtype[body]) {
                            case 0:
                                this.health += this.maxHealth >> 2;
                                break;
                            case 1:
                                this.health += this.maxHealth >> 1;
                                break;
                            case 2:
                                this.health = this.maxHealth;
                                break;
                            case 3:
                                this.hasDoorKey = true;
                                this.dialogLine = 133;
                                this.dialogStart = 133;
                                this.hintShown = false;
                                state = 101;
                                this.slidePanelsTo(79, textPanelHeight, 80, 80);
                                this.dialogEnd = 135;
                                messages = new String[2];
                                this.showDialogLine();
                                break;
                            case 4:
                                if (this.weapon1DamageLevel < 3 || !ownedWeapons[1]) {
                                    this.dialogLine = 216;
                                    this.dialogStart = 216;
                                    this.hintShown = false;
                                    state = 101;
                                    this.slidePanelsTo(79, textPanelHeight, 80, 80);
                                    this.dialogEnd = 217;
                                    messages = new String[2];
                                    this.showDialogLine();
                                }
                                ownedWeapons[1] = true;
                                this.currentWeapon = 1;
                                this.weapon1DamageLevel = 3;
                                break;
                            case 5:
                                if (!ownedWeapons[2]) {
                                    this.dialogLine = 217;
                                    this.dialogStart = 217;
                                    this.hintShown = false;
                                    state = 101;
                                    this.slidePanelsTo(79, textPanelHeight, 80, 80);
                                    this.dialogEnd = 218;
                                    messages = new String[2];
                                    this.showDialogLine();
                                }
                                ownedWeapons[2] = true;
                                this.currentWeapon = 2;
                                break;
                            case 6:
                                ownedWeapons[2] = true;
                                this.currentWeapon = 2;
                                if (this.weapon2DamageLevel < 2) {
                                    this.dialogLine = 218;
                                    this.dialogStart = 218;
                                    this.hintShown = false;
                                    state = 101;
                                    this.slidePanelsTo(79, textPanelHeight, 80, 80);
                                    this.dialogEnd = 219;
                                    messages = new String[2];
                                    this.showDialogLine();
                                }
                                this.weapon2DamageLevel = 2;
                                break;
                            case 7:
                                if (!ownedWeapons[3]) {
                                    this.dialogLine = 220;
                                    this.dialogStart = 220;
                                    this.hintShown = false;
                                    state = 101;
                                    this.slidePanelsTo(79, textPanelHeight, 80, 80);
                                    this.dialogEnd = 221;
                                    messages = new String[2];
                                    this.showDialogLine();
                                }
                                ownedWeapons[3] = true;
                                this.currentWeapon = 3;
                                break;
                            case 8:
                                if (!ownedWeapons[4]) {
                                    this.dialogLine = 219;
                                    this.dialogStart = 219;
                                    this.hintShown = false;
                                    state = 101;
                                    this.slidePanelsTo(79, textPanelHeight, 80, 80);
                                    this.dialogEnd = 220;
                                    messages = new String[2];
                                    this.showDialogLine();
                                }
                                ownedWeapons[4] = true;
                                this.currentWeapon = 4;
                                break;
                            default:
                                break;
                        }
                        if (this.health > this.maxHealth) {
                            this.health = this.maxHealth;
                        }
                    } else {
                        this.health -= bodySubtype[body];
                        this.needsRedraw = true;
                        this.hitFromRight = bodyVelX[body] < 0;
                        if (this.health < 0) {
                            this.health = 0;
                        }
                    }
                    this.removeBody(body);
                } else if (this.findBlockedCell(bodyX[body] >> 8, bodyY[body] >> 8, bodyPrevX[body] >> 8, bodyPrevY[body] >> 8, 1, cell)) {
                    switch (bodyType[body]) {
                        case 1:
                        case 2:
                            this.addEffect(bodyX[body] >> 8, bodyY[body] >> 8, 10 + (frameRandom & 3), 0, bodyVelX[body] < 0 ? 2 : 0);
                            for (int block = this.lastBlock; block >= 0; block--) {
                                if (this.overlapsBody(blockX[block], this.blockY[block] - this.blockHeight[block], blockWidth[block], this.blockHeight[block], body)
                                    && !this.advanceSprite(block + 130, bodySubtype[body])) {
                                    this.breakBlock(block);
                                }
                            }
                            this.removeBody(body);
                            break;
                        case 3:
                        case 4:
                        case 5: {
                            // Bounce off the blocking tile: find where the path crosses its edges.
                            int bounced = 0;
                            final int[] wallPoint = new int[2];
                            final int[] floorPoint = new int[2];
                            int wallHit = 0;
                            int floorHit = 0;
                            if (bodyVelX[body] < 0) {
                                this.probeX = (cell[0] + 1) * 15;
                                this.probeXEnd = this.probeX - 15;
                            } else {
                                this.probeX = cell[0] * 15;
                                this.probeXEnd = this.probeX + 15;
                            }

                            if (bodyVelY[body] < 0) {
                                this.probeY = (cell[1] + 1) * 15;
                                this.probeYEnd = this.probeY - 15;
                            } else {
                                this.probeY = cell[1] * 15;
                                this.probeYEnd = this.probeY + 15;
                            }

                            this.intersectLines(bodyX[body] >> 8, bodyY[body] >> 8, bodyPrevX[body] >> 8, bodyPrevY[body] >> 8, this.probeX, this.probeY, this.probeXEnd, this.probeY, floorPoint);
                            this.intersectLines(bodyX[body] >> 8, bodyY[body] >> 8, bodyPrevX[body] >> 8, bodyPrevY[body] >> 8, this.probeX, this.probeY, this.probeX, this.probeYEnd, wallPoint);
                            int wallDx = bodyPrevX[body] - wallPoint[0];
                            int wallDy = bodyPrevY[body] - wallPoint[1];
                            final int wallDistance = abs(isqrt(wallDx * wallDx + wallDy * wallDy));
                            int floorDx = bodyPrevX[body] - floorPoint[0];
                            int floorDy = bodyPrevY[body] - floorPoint[1];
                            if (wallDistance < abs(isqrt(floorDx * floorDx + floorDy * floorDy)) || floorPoint[1] < bodyPrevY[body]) {
                                if (bodyVelX[body] < 0) {
                                    if ((this.tileFlagsAt(cell[0] + 1, cell[1]) & 1) == 0) {
                                        wallHit = 1;
                                    }
                                } else if (bodyVelX[body] > 0 && (this.tileFlagsAt(cell[0] - 1, cell[1]) & 1) == 0) {
                                    wallHit = 1;
                                }
                            }
                            if (wallHit == 0 && floorPoint[0] != -10) {
                                if (bodyVelY[body] < 0) {
                                    if ((this.tileFlagsAt(cell[0], cell[1] + 1) & 1) == 0) {
                                        floorHit = 1;
                                    }
                                } else if (bodyVelY[body] >= 0 && (this.tileFlagsAt(cell[0], cell[1] - 1) & 1) == 0) {
                                    floorHit = 1;
                                }
                            }
                            if (bodyVelY[body] < 0 && floorHit != 0) {
                                bodyVelY[body] = -(bodyVelY[body] >> 1);
                                bounced = 1;
                                bodyVelX[body] = bodyVelX[body] >> 2;
                                bodyY[body] = cell[1] * 15 + ((bodyY[body] >> 8) - cell[1] * 15) + 1 << 8;
                            } else if (bodyVelY[body] > 0 && floorHit != 0) {
                                bodyVelY[body] = -(bodyVelY[body] >> 2);
                                bodyVelX[body] = bodyVelX[body] >> 1;
                                bounced = 1;
                                bodyY[body] = cell[1] * 15 - ((bodyY[body] >> 8) - cell[1] * 15) - 1 << 8;
                            }
                            if (bodyVelX[body] < 0 && bounced == 0) {
                                bodyVelX[body] = -(bodyVelX[body] - (bodyVelX[body] >> 2));
                                bodyX[body] = (cell[0] + 1) * 15 + ((cell[0] + 1) * 15 - (bodyX[body] >> 8)) + 1 << 8;
                            } else if (bodyVelX[body] > 0 && bounced == 0) {
                                bodyVelX[body] = -(bodyVelX[body] - (bodyVelX[body] >> 2));
                                bodyX[body] = cell[0] * 15 - ((bodyX[body] >> 8) - cell[0] * 15) - 1 << 8;
                            }
                            if (bodyType[body] == 5) {
                                bodyVelX[body] = 0;
                                bodyVelY[body] = bodyStartVelY[5] - 1;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else {
                this.removeBody(body);
            }
        }
    }

    // Intersection of two lines through (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4), in 8-bit fixed point.
    private void intersectLines(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4, final int[] out) {
        final int slope1 = slopeOf(x2, y2, x1, y1);
        final int slope2 = slopeOf(x4, y4, x3, y3);
        final int offset1 = (y1 << 8) - (x1 << 8) * slope1;
        final int offset2 = (y3 << 8) - (x3 << 8) * slope2;
        if (slope1 - slope2 != 0) {
            out[0] = (offset2 - offset1) / (slope1 - slope2);
        } else {
            out[0] = offset1 - offset2;
        }
        out[1] = slope1 * out[0] + offset1;
    }

    private static int slopeOf(final int x1, final int y1, final int x2, final int y2) {
        if (x2 - x1 == 0) {
            return 1;
        }
        return ((y2 << 8) - (y1 << 8)) / (x2 - x1);
    }

    // Scans the 15-pixel tiles spanned by the two points; stores the first solid tile in out.
    private boolean findBlockedCell(final int x1, final int y1, final int x2, final int y2, final int unused, final int[] out) {
        final int startX = x1 / 15;
        final int startY = y1 / 15;
        final int endX = x2 / 15;
        final int endY = y2 / 15;
        final int stepX = startX < endX ? 1 : -1;
        final int stepY = startY < endY ? 1 : -1;
        final int stopX = endX + stepX;
        final int stopY = endY + stepY;
        for (int cellX = startX; cellX != stopX; cellX += stepX) {
            for (int cellY = startY; cellY != stopY; cellY += stepY) {
                if ((this.tileFlagsAt(cellX, cellY) & 1) != 0) {
                    out[0] = cellX;
                    out[1] = cellY;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean overlapsBody(final int x, final int y, final int width, final int height, final int body) {
        int bodyWidth;
        int bodyHeight;
        int left;
        int top;
        if (bodyType[body] == 5) {
            bodyWidth = this.iconSprites[bodySubtype[body]].width;
            bodyHeight = this.iconSprites[bodySubtype[body]].height;
            left = (bodyX[body] >> 8) - (bodyWidth >> 1);
            top = (bodyY[body] >> 8) - bodyHeight;
        } else {
            if (bodyVelX[body] < 0) {
                left = bodyX[body] >> 8;
                bodyWidth = (bodyPrevX[body] >> 8) - (bodyX[body] >> 8);
            } else {
                left = bodyPrevX[body] >> 8;
                bodyWidth = (bodyX[body] >> 8) - (bodyPrevX[body] >> 8);
            }
            if (bodyVelY[body] < 0) {
                top = bodyY[body] >> 8;
                bodyHeight = (bodyPrevY[body] >> 8) - (bodyY[body] >> 8);
            } else {
                top = bodyPrevY[body] >> 8;
                bodyHeight = (bodyY[body] >> 8) - (bodyPrevY[body] >> 8);
            }
        }
        return intersects(x, y, width, height, left, top, bodyWidth, bodyHeight);
    }

    private void updateTimer() {
        if (this.blinkFlags == null) {
            return;
        }

        if (this.shotsFired) {
            if (this.alarmTimer < 0) {
                this.alarmTimer = 2000;
            }

            this.alarmTimer -= frameDelta;
            if (this.alarmTimer < 0) {
                for (int i = this.blinkFlags.length - 1; i >= 0; i--) {
                    this.blinkFlags[i] = true;
                }
            }
        }
    }

    private void updateProps() {
        for (int slot = lastProp + 19; slot >= 19; slot--) {
            final int index = slot - 19;
            if (this.propAnim[index] >= 0) {
                final int x = propX[index] - cameraX;
                final int y = propY[index] - cameraY;
                if (x + this.propWidth[index] >= 0 && y + this.propHeight[index] >= 0 && x - this.propWidth[index] <= SpriteFontCanvas.screenWidth && y - this.propHeight[index] <= SpriteFontCanvas.screenHeight) {
                    if (!this.advanceSprite(slot, frameDelta)) {
                        this.propAnim[index] = -1;
                    }
                    propX[index] += super.deltaX;
                    propY[index] += super.deltaY;
                }
            }
        }
    }

    private void updateFrontProps() {
        for (int slot = lastFrontProp + 59; slot >= 59; slot--) {
            final int index = slot - 59;
            if (this.frontPropAnim[index] >= 0) {
                final int x = this.frontPropX[index] - cameraX;
                final int y = frontPropY[index] - cameraY;
                if (x + this.frontPropWidth[index] >= 0 && y + this.frontPropHeight[index] >= 0 && x - this.frontPropWidth[index] <= SpriteFontCanvas.screenWidth && y - this.frontPropHeight[index] <= SpriteFontCanvas.screenHeight) {
                    if (!this.advanceSprite(slot, frameDelta)) {
                        this.frontPropAnim[index] = -1;
                    }
                    this.frontPropX[index] += super.deltaX;
                    frontPropY[index] += super.deltaY;
                }
            }
        }
    }

    private void updateTraps() {
        for (int slot = lastTrap + 39; slot >= 39; slot--) {
            final int index = slot - 39;
            if (this.trapAnim[index] >= 0) {
                int animationEnded;
                if ((animationEnded = !this.advanceSprite(slot, frameDelta) ? 1 : 0) != 0 && this.trapOneShot[index]) {
                    this.trapAnim[index] = -1;
                    if (this.trapAnim[lastTrap] >= 0) {
                        copySprite(lastTrap + 39, index + 39);
                    }
                    this.trapAnim[index] = this.trapAnim[lastTrap];
                    trapX[index] = trapX[lastTrap];
                    this.trapY[index] = this.trapY[lastTrap];
                    this.trapBodyWidth[index] = this.trapBodyWidth[lastTrap];
                    this.trapBodyHeight[index] = this.trapBodyHeight[lastTrap];
                    trapBodyX[index] = trapBodyX[lastTrap];
                    this.trapBodyY[index] = this.trapBodyY[lastTrap];
                    this.trapDamage[index] = this.trapDamage[lastTrap];
                    this.trapOneShot[index] = this.trapOneShot[lastTrap];
                    this.trapAnim[lastTrap] = -1;
                    if (lastTrap > 0) {
                        --lastTrap;
                    }
                } else if (animationEnded != 0 && (this.trapAnim[index] >= 0 && this.trapAnim[index] < 34 || this.trapAnim[index] >= 36 && this.trapAnim[index] <= 66)) {
                    ++this.trapAnim[index];
                    this.addSprite(slot, 5121, this.trapAnim[index]);
                    getFrameBoxes(this.attackBox, slot, 0, 0);
                    trapBodyX[index] = this.attackBox[0] + trapX[index];
                    this.trapBodyY[index] = this.attackBox[1] + this.trapY[index];
                    this.trapBodyWidth[index] = this.attackBox[2];
                    this.trapBodyHeight[index] = this.attackBox[3];
                } else if ((this.trapAnim[index] & 1) == 0 && intersects(trapBodyX[index], this.trapBodyY[index], this.trapBodyWidth[index], this.trapBodyHeight[index], this.playerX - this.halfPlayerWidth, this.playerY - this.playerSpriteHeight, playerSpriteWidth, this.playerSpriteHeight)) {
                    ++this.trapAnim[index];
                    this.addSprite(slot, 5121, this.trapAnim[index]);
                }
                this.getFrameBox(trapX[index], this.trapY[index], slot, this.frameBox, true, 5);
                if (this.frameBox[2] >= 0 && intersects(cameraX - 60, cameraY - 60, SpriteFontCanvas.screenWidth + 120, SpriteFontCanvas.screenHeight + 120, trapX[index] - this.trapBodyWidth[index], this.trapY[index] - this.trapBodyHeight[index], this.trapBodyWidth[index], this.trapBodyHeight[index])) {
                    this.addEffect(this.frameBox[0], this.frameBox[1], this.frameBox[2], 0, 0);
                }

                if (this.getFrameBox(trapX[index], this.trapY[index], slot, this.frameBox, true, 1) > 0 && intersects(this.frameBox[0], this.frameBox[1], this.frameBox[2], this.frameBox[3], playerHurtBox[0], playerHurtBox[1], playerHurtBox[2], playerHurtBox[3])) {
                    this.health -= this.trapDamage[index];
                    if (this.health < 0) {
                        this.health = 0;
                    }
                    this.needsRedraw = true;
                }

                if (this.getFrameBox(trapX[index], this.trapY[index], slot, this.frameBox, true, 2) > 0) {
                    this.spawnBody(this.frameBox[0], this.frameBox[1], 1, false, 0, true, damageLevels[damageLevels.length - 1]);
                }
                trapX[index] += super.deltaX;
                this.trapY[index] += super.deltaY;
            }
        }
    }


	// advances block animations and breaks the blocks hit by the player's strike
	private void updateBlocks() 
	{	
		for ( int i = lastBlock; i >= 0; i-- )
		{
			/* skip blocks that are offscreen */			
			int blockScreenX = blockX[i] - cameraX;
			int blockScreenY = blockY[i] - cameraY;
			if ( ( blockScreenX + blockWidth[i] < 0 ) || ( blockScreenY + blockHeight[i] < 0 ) || ( blockScreenX - blockWidth[i] > screenWidth ) || ( blockScreenY - blockHeight[i] > screenHeight ) )
			{
				continue;
			}
			/* even state: block is still intact */
			if ( ( blockAnim[i] & 1 ) == 0 )
			{
				/* only action 33 with a non-empty aim rectangle can hit it */
				if (  attackBox[2] != 0 && lastAction == 33 )
				{
					if ( intersects( attackBox[0], attackBox[1], attackBox[2], attackBox[3], blockX[i], blockY[i] - blockHeight[i], blockWidth[i], blockHeight[i] ) )
					{
						if ( advanceSprite( 130 + i, 5 ) == false )
						{
							breakBlock( i );
						}
					}
				}		
			}
			else
			{
				/* progress animation */
				advanceSprite( 130 + i, frameDelta );
			}
		}
	}
	
	
	
	private void breakBlock( int block )
	{
		int dustAnim = 2;
		if ( blockAnim[block] == 4 || blockAnim[block] == 8 )
		{
			dustAnim = 1;
		}
		else if ( blockAnim[block] == 6 )
		{
			dustAnim = 0;
		}
		else if ( blockAnim[block] == 0 )
		{
			dustAnim = 3;
		}
		/* add some dust */
		addEffect( blockX[block], blockY[block],  dustAnim, 0,  0);
		/* clear the cells covered by the block, above its base row */
		for ( int row = 1; row <= blockRows[block]; row++)
		{
			for ( int col = 0; col < blockCols[block]; col++) 
			{
				clearTileFlags( blockCellX[block] + col, blockCellY[block] - row, 1 ); 
			}
		}
		/* advance the block state */
		blockAnim[block] += 1;
		/* drop the block's pickup */
		if ( blockDrop[block] > 0 ) 
		{
			spawnBody( blockX[block] + ( blockWidth[block] >> 1 ), blockY[block] - blockHeight[block], 5, false, blockDrop[block], false, 0 );
		}
		/* show it broken: its pieces go into the map, then it is removed */
		addSprite( 130 + block, 3072, blockAnim[block] );
		addBlockToMap( block, 2 );
		removeBlock( block );
	}

	
	private void resetVehicles() 
	{
		if ( enemyVehicleAnim != null ) 
		{
			for ( int i = enemyVehicleAnim.length - 1; i >= 0; i--)
			{
				enemyVehicleX[i] = enemyVehicleStartX[i];
				enemyVehicleY[i] = enemyVehicleStartY[i];
				enemyVehicleHealth[i] = enemyVehicleMaxHealth[i];
				enemyVehicleAnim[i] = enemyVehicleStartAnim[i];
				addSprite( 160 + i, 6144, enemyVehicleAnim[i] );
			}
		}
		vehicleX[0] = vehicleStartX[0];
		vehicleY[0] = vehicleStartY[0];
		addSprite( 129, 6145, vehicleAnim[0] );
	}
	
	private void updateEnemyVehicles( ) 
	{
		for ( int i = enemyVehicleAnim.length - 1; i >= 0 && riddenVehicle >= 0; i--) 
		{
			advanceSprite( 160 + i, frameDelta );
			enemyVehicleX[i] += super.deltaX;
			enemyVehicleY[i] += super.deltaY;
			getFrameBox( enemyVehicleX[i], enemyVehicleY[i], 160 + i, enemyVehicleBox, true, 5 );
			if ( enemyVehicleBox[ 2 ] >= 0 )
			{
				addEffect(  enemyVehicleBox[ 0 ], enemyVehicleBox[ 1 ],  enemyVehicleBox[ 2 ], 0,  0);
			}
			int shotPoints = getFrameBox( enemyVehicleX[i], enemyVehicleY[i], 160 + i, enemyVehicleBox, true, 1 );
			if ( shotPoints > 0 ) 
			{
				spawnBody( enemyVehicleBox[ 0 ],  enemyVehicleBox[ 1 ], 2, false, 5, true, damageLevels[5] );
			}
			int bodyBoxes = getFrameBox( enemyVehicleX[i], enemyVehicleY[i], 160 + i, enemyVehicleBox, true, 0 );
			if ( bodyBoxes > 0 ) 
			{
				for ( int body = lastBody; body >= 0; body-- ) 
				{
					/* only the player's shots: not hostile, not grenades (3, 4) or pickups (5) */
					if ( ( enemyVehicleX[i] - playerX < screenWidth ) && bodyType[body] != 3 && !bodyHostile[body] && bodyType[body] != 4 && bodyType[body] != 5 ) 
					{
						if ( overlapsBody( enemyVehicleBox[0], enemyVehicleBox[1], enemyVehicleBox[2], enemyVehicleBox[3], body ) ) 
						{
							enemyVehicleHealth[i] -= bodySubtype[body];
							addEffect(bodyX[body] >> 8, bodyY[body] >> 8, 10 + ( frameRandom & 3 ), 0, bodyVelX[body] < 0 ? 2 : 0);
							removeBody( body );
							if ( enemyVehicleHealth[i] <= 0 && ( enemyVehicleAnim[i] & 1 ) != 1 )
							{
								enemyVehicleAnim[i]++;
								addSprite( 160 + i, 6144, enemyVehicleAnim[i] );
							}
						}
					}
				}
			}
			getFrameBox( vehicleX[0], vehicleY[0], 129, attackBox, true, 2 );
			if ( intersects( enemyVehicleBox[0], enemyVehicleBox[1], enemyVehicleBox[2], enemyVehicleBox[3], attackBox[0], attackBox[1], attackBox[2], attackBox[3] )&& enemyVehicleAnim[i] != 2 ) 
			{
				enemyVehicleAnim[i] += 2;
				addSprite( 160 + i, 6144, enemyVehicleAnim[i] );
				addSprite( 129, 6145, 1 );
				setPlayerAction( 123 );
				health = 0;
				crouching = false;
			}
		}
	}


    private void resetUnit(int unit)
    {
        respawnTimer[unit] = respawnDelay[unit];
        unitStateBits[unit] = 0;
        unitX[unit] = homeX[unit];
        actorFacing[unit] = homeFacing[unit];
        unitY[unit] = homeY[unit];
        unitHealth[unit] = unitMaxHealth[unit];

        if (unitAnimPages[actorKind[unit]] == 14336) {
            actorFlags[unit] |= 0x400000;
            actorFlags[unit] |= 0x100;
        }

        clearTileFlags(actorCellX[unit], actorCellY[unit] - 1, 2);
        actorCellX[unit] = unitX[unit] / 15;
        actorCellY[unit] = unitY[unit] / 15;
        if (actorForceReset[unit] || unitAction[unit] != 60)
        {
            setUnitAction(2, unit);
        }
        setTileFlags(actorCellX[unit], actorCellY[unit] - 1, 2);
    }

    private void advanceDialog()
    {
        cutsceneStep += 2;
        cutsceneUnitStep += 2;
        dialogLine++;
        if (dialogLine >= dialogEnd)
        {
            slidePanelsTo(0, 0, 80, 80);
            state = 100;
            needsRepaint = true;
            levelTextShown = false;
            dialogEnd = -1;
            dialogLine = -1;
            dialogStart = -1;
            return;
        }
        dialogStart = dialogLine;
        showDialogLine();
        if (!advancing)
        {
            state = 101;
        }
    }

    private void addBlockToMap(int block, int unused)
    {
        int slot = block + 130;
        int x = blockX[block];
        int y = blockY[block];

        // Each record entry is four shorts: sprite, x offset, y offset, transform
        int partCount = getFrameParts(partBuffer, slot, 0);
        if (debrisCount + partCount < 100)
        {
            debrisCount += partCount;
            for (int i = 0; i < partCount; i++)
            {
                int base = i << 2;
                renderer.addPiece(this.blockSprites[partBuffer[base]], x + partBuffer[base + 1], y + partBuffer[base + 2], partBuffer[base + 3]);
            }
        }
    }

    public final void unloadLevel()
    {
        compactPages();
        dialogLine = -1;
        enemyVehicleX = null;
        enemyVehicleWidth = null;
        enemyVehicleHeight = null;
        enemyVehicleY = null;
        enemyVehicleAnim = null;
        enemyVehicleHealth = null;
        shotsFired = false;
        timerZoneX = null;
        timeLeft = -1;
        timerZoneY = null;
        timerZoneWidth = null;
        timerZoneHeight = null;
        timerZoneTime = null;
        lastUnit = -1;
        lastHidingSpot = -1;
        needsRedraw = true;
        pageBreakLine = 0;
        resumeLine = 0;
        advancing = false;
        cutsceneStep = 0;
        cutsceneUnitStep = 0;
        cutsceneActions = new int[40];
        cutsceneUnitActions = new int[40];
        cameraFocusX = -1;
        cameraFocusTimer = 0;
        cameraFocusY = -1;
        effectTop = -1;
        lastTrap = -1;
        lastFrontProp = -1;
        lastBlock = -1;
        lastBody = -1;
        lastProp = -1;
        lastVehicle = -1;
        riddenVehicle = -1;
        vehicleSprites = null;
        blockSprites = null;
        decorationSprites = null;
        propSprites = null;
        frontPropSprites = null;
        firstUnitSprites = null;
        secondUnitSprites = null;
        enemyVehicleSprites = null;
        focusZoneX = null;
        focusZoneY = null;
        focusZoneWidth = null;
        focusZoneHeight = null;
        focusZoneTargetX = null;
        focusZoneTargetY = null;
        trapSprites = null;
        playerSprites = null;
        levelTextShown = false;
        cameraStopCount = -1;
        renderer = null;
        tileImage = null;
    }

    private void checkUnitMove(int frontColumn, int footRow, int unit)
    {
        short unitHeight = actorHeight[unit];
        boolean flip = actorFacing[unit];
        boolean movingRight = flip && deltaX > 0 || !flip && deltaX < 0;
        int rowOffset = 0;
        hitGround = false;
        blocked = false;

        // Check the cells covered by the actor's height
        for (int remaining = unitHeight; remaining > 0 && pathClear; remaining -= 15)
        {
            if (footRow < mapRows)
            {
                if (footRow - rowOffset < 0 || footRow - rowOffset >= mapRows)
                    break;

                if (remaining > 0)
                {
                    if (pathClear && frontColumn >= 0)
                    {
                        boolean wasClear = pathClear = (tileFlagsAt(frontColumn, footRow - rowOffset) & 1) == 0;

                        if (unitAction[unit] == 0 || unitAction[unit] == 35 || unitAction[unit] == 1)
                            pathClear &= (tileFlagsAt(frontColumn, footRow - rowOffset) & 2) == 0 ||
                                         (unitStateBits[unit] & 1) == 0 ||
                                         !firedOnce ||
                                         frontColumn == this.actorCellX[unit];

                        if (wasClear != pathClear)
                        {
                            actorWaitTimer[unit] = 1500;
                        }
                    }
                    if (!pathClear)
                    {
                        blocked = true;
                        break;
                    }
                }
                if (frontColumn < 0 || frontColumn >= mapCols)
                {
                    pathClear = false;
                    flip = !flip;
                }
                if (deltaY >= 0)
                {
                    rowOffset++;
                }
                else
                {
                    rowOffset--;
                }
            }
        }
        if (pathClear && (unitAction[unit] == 0 || unitAction[unit] == 35 || unitAction[unit] == 1 || unitAction[unit] == 2))
        {
            pathClear = (tileFlagsAt(frontColumn, footRow + 1) & 1) == 1;
        }

        int sideStep;
        if (!pathClear && deltaX != 0)
        {
            sideStep = movingRight ? -1 : 1;
        }
        else
        {
            sideStep = 0;
        }

        // Check the cells covered by the actor's width for landing
        int row = footRow;
        if (deltaY != 0)
        {
            for (int remaining = actorWidth[unit]; remaining > 0; remaining -= 15)
            {
                if (frontColumn + sideStep >= 0 && frontColumn + sideStep < mapCols)
                {
                    if (sideClear)
                    {
                        sideClear = (tileFlagsAt(frontColumn + sideStep, row) & 1) == 0;
                    }
                    if (!sideClear && deltaY > 0)
                    {
                        unitY[unit] = footRow * 15;
                        movedY = 0;
                        hitGround = true;
                        firedOnce = true;
                        if (unitHealth[unit] < 0)
                        {
                            setUnitAction(33, unit);
                            if ((unitDrops[unit] & 0xff) != 0)
                            {
                                spawnBody(unitX[unit], unitY[unit] - (actorHeight[unit] >> 1), 5, false, (unitDrops[unit] & 0xff) - 2, false, 0);
                                unitDrops[unit] &= 0xff00;
                            }
                        }
                        else if (unitAction[unit] != 28)
                        {
                            setUnitAction(28, unit);
                        }
                    }
                }
                if (!sideClear)
                {
                    break;
                }
                if (row < 0 || row >= mapRows)
                {
                    sideClear = false;
                }
                if (deltaX == 0)
                {
                    break;
                }
            }
        }

        // Push the actor out of the wall it ran into, if the target cells are free
        if (!pathClear && deltaX != 0 && !hitGround)
        {
            if (flip && deltaX > 0 || !flip && deltaX < 0)
            {
                blocked = true;
                int newX = frontColumn * 15 - (actorWidth[unit] >> 1) - 1;
                int farX = newX - (actorWidth[unit] >> 1);
                int fromCell = newX / 15;
                int toCell = farX / 15;
                int dir = fromCell < toCell ? 1 : -1;
                boolean free = true;
                int span = abs(toCell - fromCell);
                for (int k = 0; k <= span; k++)
                {
                    free &= (tileFlagsAt(fromCell + k * dir, footRow) & 1) == 0;
                }
                if (free)
                {
                    unitX[unit] = newX;
                }
            }
            else
            {
                blocked = true;
                int newX = (frontColumn + 1) * 15 + (actorWidth[unit] >> 1) + 1;
                int farX = newX + (actorWidth[unit] >> 1);
                int fromCell = newX / 15;
                int toCell = farX / 15;
                int dir = fromCell < toCell ? 1 : -1;
                boolean free = true;
                int span = abs(toCell - fromCell);
                for (int k = 0; k <= span; k++)
                {
                    free &= (tileFlagsAt(fromCell + k * dir, footRow) & 1) == 0;
                }
                if (free)
                {
                    unitX[unit] = newX;
                }
            }
            movedX = 0;
        }
    }

    private void addEffect(int x, int y, int animation, int damage, int transform)
    {
        if (effectTop < 14)
        {
            effectTop++;
            if (effectSlots[effectTop] < 0)
            {
                effectTransform[effectTop] = transform;
                effectX[effectTop] = x;
                effectY[effectTop] = y;
                effectPower[effectTop] = damage;
                effectSlots[effectTop] = effectTop;
                addSprite(effectTop + 4, 7168, animation);
            }
        }
    }

    private void wrapPageText(int[] textIds, byte[] alignments)
    {
        maxTextLines = screenHeight;
        setGlyphs(fontGlyphs);
        wrapText(textIds, alignments, 12, textPanelHeight + 5, screenWidth - 24 - 4 - 1, screenHeight - (textPanelHeight << 1), maxTextLines, 16711680, 0);
    }

    private static boolean containsPoint(int pointX, int pointY, int boxX, int boxY, int width, int height)
    {
        return pointX >= boxX && pointX <= boxX + width &&
               pointY >= boxY && pointY <= boxY + height;
    }

    private static boolean intersects(int x1, int y1, int w1, int h1,
                                      int x2, int y2, int w2, int h2)
    {
        if (w1 == 0 || w2 == 0) {
            return false;
        }
        return x1 + w1 > x2 && x2 + w2 > x1 &&
               y1 + h1 > y2 && y2 + h2 > y1;
    }

    public final void playMusic(int unused, int channel)
    {
        musicPlaying = true;
        controller.show(channel);
    }

    public final void stopMusic()
    {
        controller.hide();
        musicPlaying = false;
    }

    private void clearScreen(Graphics graphics)
    {
        clipToView(graphics);
        needsRepaint = true;

        graphics.setColor(0);
        needsBackground = false;
        graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    }

    private void wrapText(int[] textIds, byte[] alignments, int boxX, int boxY, int width, int height, int maxLines, int textColor, int flags)
    {
        // Initialize text box properties
        textLines = new String[maxLines];
        lineAlignments = new byte[maxLines];
        textBoxX = boxX;
        textBoxY = boxY;
        textBoxWidth = width;
        textBoxHeight = height;
        titleTextId = textIds[0];
        int messageIndex = 0;
        requestRepaint();

        int lineIndex = 0;
        String phrase = "";
        wrapDepth = 0;

        for (int i = 0; i < textIds.length; i++)
        {
            byte lineAlignment = alignments[i];
            int code = textIds[i];
            if (code >= 0)
            {
                if (code == 113 && demoEnabled && levelPageId == 9216)
                {
                    phrase = readString(textIds[i]);
                }
                else if (demoEnabled && currentLevel >= demoGameLimit && levelTextShown)
                {
                    phrase = readString(textIds[i]);
                }
                else
                {
                    phrase = readString(textIds[i]);
                }
            }
            else if (code == -1)
            {
                textLines[lineIndex] = "";
                lineAlignments[lineIndex++] = lineAlignment;
                phrase = "";
            }
            else if (code == -3)
            {
                phrase = messages[messageIndex++];
            }

            // Strip the formatting prefix
            if (!phrase.equals(""))
            {
                if (phrase.charAt(0) == '&')
                {
                    phrase = phrase.substring(2, phrase.length());
                }
                else if (phrase.charAt(0) == '^')
                {
                    phrase = phrase.substring(2, phrase.length());
                }
                else if (phrase.charAt(0) == '*')
                {
                    phrase = phrase.substring(1, phrase.length());
                }
            }

            // Replace the placeholders $1..$8
            for (int index = 0; index < 8; index++) {
                String needle = "$" + (index + 1);
                String replacement = readString(placeholderTextIds[index]);
                for (int pos = phrase.indexOf(needle); pos != -1; pos = phrase.indexOf(needle))
                {
                    phrase = phrase.substring(0, pos) + replacement + phrase.substring(pos + needle.length());
                }
            }

            // Line-wrap phrase
            int phraseLen = phrase.length();
            int phraseStart = 0;
            int phraseEnd = 0;
            char currentChar;
            while (phraseStart < phraseLen)
            {
                boolean isEOL = false;
                int scannedWidth = 0;

                while (scannedWidth <= width - 1 - 4 && phraseEnd < phraseLen)
                {
                    currentChar = phrase.charAt(phraseEnd);
                    if (currentChar == '\n') {
                        isEOL = true;
                        break;
                    }

                    scannedWidth += measureChar(currentChar);
                    phraseEnd++;
                }

                // The first line is typed out gradually
                if (i == 0 && titleTextId != -1)
                {
                    typeStart = 0;
                    titleLength = phraseEnd;
                    phraseEnd = phraseLen;
                }

                int spacePos;
                if (isEOL)
                {
                    spacePos = phraseEnd;
                }
                else if (phraseEnd == phraseLen)
                {
                    spacePos = phraseLen - 1;
                }
                else if ((spacePos = Math.max(phrase.lastIndexOf(' ', phraseEnd),
                                              phrase.lastIndexOf('.', phraseEnd - 1))) == -1)
                {
                    spacePos = Math.min(phraseEnd - 1, phraseLen - 1);
                }
                else if (spacePos < phraseStart)
                {
                    spacePos = phraseEnd - 1;
                }
                if (spacePos == phrase.length())
                {
                    spacePos--;
                }
                textLines[lineIndex] = phrase.substring(phraseStart, spacePos + 1).trim();
                lineAlignments[lineIndex++] = lineAlignment;
                wrapDepth += lineHeight;

                phraseStart = spacePos + 1;
                phraseEnd = phraseStart;
            }
        }

        // Reset scrolling state
        textLineCount = lineIndex;
        scrollLine = 0;
        resumeLine = 0;
        textEndShown = false;

        applyTargetFrameTime();
    }

    private void scrollText(boolean up)
    {
        if (up)
        {
            if (scrollLine > 0)
            {
                scrollLine--;
                requestRepaint();
                return;
            }
        }
        else
        {
            if (scrollLine < textLineCount && !textEndShown)
            {
                scrollLine++;
                requestRepaint();
            }
        }
    }

    private void drawText(Graphics graphics, boolean showScrollbar)
    {
        setClipRegion(graphics, 0, textBoxY, screenWidth, textBoxHeight);

        int textIndent = 0;
        textTypedOut = true;

        // All lines fit on the page: no scrollbar
        if (textBoxHeight / lineHeight >= textLineCount) {
            textIndent = 2;
        }

        int currentY = textBoxY;
        if (state == 79)
        {
            currentY += textPanelHeight;
        }
        int currentX = textBoxX;
        int totalShown = 0;
        int barTop = 0;
        int line = 0;

        if (state == 101)
        {
            currentY -= getLineHeight() >> 1;
            if (titleIndex >= 0)
            {
                currentY += getLineHeight();
            }
        }

        shownChars = 0;
        int lineShown = resumeLine > 0 ? resumeLine : scrollLine;
        while (lineShown < textLineCount && currentY < textBoxY + textBoxHeight)
        {
            line = lineShown;
            if (totalShown < 1)
            {
                line = totalShown;
            }
            byte alignment = lineAlignments[line];
            int anchor = (alignment & 2) != 0 ? Graphics.LEFT : Graphics.HCENTER;
            currentX = textBoxX + textIndent + ((alignment & 2) != 0 ? 0 : textBoxWidth - 4 >> 1) + 1;
            String str = textLines[line];
            if (state == 101 && !str.equals(""))
            {
                if (str.length() > revealedChars - shownChars)
                {
                    str = str.substring(0, revealedChars - shownChars);
                    shownChars += str.length();
                    textTypedOut = false;
                }
                else
                {
                    shownChars += str.length();
                }
            }

            requestRepaint();
            drawString(graphics, lineShown == scrollLine && titleTextId != -1 ? str.substring(0, titleLength) : str, currentX, currentY, anchor);

            currentY += lineHeight;

            if (state != 101 || currentY + lineHeight < textBoxHeight || line >= textLineCount)
            {
                pageBreakLine = -1;
                if (totalShown++ < 2)
                {
                    barTop = currentY;
                }
                lineShown++;
                continue;
            }
            pageBreakLine = line;
            if (textLines[line].equals("") || pageBreakLine + 1 == textLineCount)
            {
                pageBreakLine = -1;
            }
            break;
        }
        textEndShown = lineShown == textLineCount;
        clipToView(graphics);
        needsRepaint = true;

        // Scroll bar
        if (textIndent == 0 && showScrollbar && topPanelHeight == topPanelTarget)
        {
            graphics.setColor(5002839);

            int barHeight = textBoxHeight - (barTop - textPanelHeight) - 4;
            int thumbTop = barTop + scrollLine * barHeight / textLineCount - 3;
            int thumbBottom = barTop + lineShown * barHeight / textLineCount - 3;

            graphics.setColor(11185580);
            if (thumbBottom - thumbTop < barHeight) {
                graphics.drawRect(textBoxX + textBoxWidth + 7 - 1, barTop - 4, 4, barHeight);
                graphics.fillRect(textBoxX + textBoxWidth + 7, thumbTop, 3, thumbBottom - thumbTop - 1);
            }
        }
        if (titleIndex >= 0)
        {
            short tileWidth = hudSprites[0].width;
            for (int x = 0; x < screenWidth; x += tileWidth) {
                hudSprites[0].draw(graphics, x, 0, 0);
            }
            drawString(graphics, readString(231 + titleIndex), currentX, getLineHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }

        // "More" arrow
        if ((line < textLineCount - 1 || dialogLine < dialogEnd - 1) && state == 101)
        {
            arrows[1].draw(graphics, halfWidth, 79 - arrows[1].height - 2, 0);
        }
    }

    public final void saveGame(int unused)
    {
        int scrapIndex = 0;

        // Buffer for bestLevel, weapon1DamageLevel and weapon2DamageLevel
        recordBytes = new byte[12];

        scrapIndex = writeInt(bestLevel, recordBytes, scrapIndex);
        scrapIndex = writeInt(weapon1DamageLevel, recordBytes, scrapIndex);
        writeInt(weapon2DamageLevel, recordBytes, scrapIndex);
        writeRecordStore(2, recordBytes);
        ImageCache.refresh();
    }

    public final void loadGame(int unused)
    {
        int scrapIndex = 0;

        recordBytes = readRecordStore(2);
        maxHealth = 1024;

        if (recordBytes == null)
        {
            // Defaults when no record exists yet
            currentLevel = 0;
            bestLevel = 0;
            weapon1DamageLevel = 2;
            weapon2DamageLevel = 1;
        }
        else
        {
            bestLevel = readInt(recordBytes, scrapIndex);
            scrapIndex += 4;
            weapon1DamageLevel = readInt(recordBytes, scrapIndex);
            scrapIndex += 4;
            weapon2DamageLevel = readInt(recordBytes, scrapIndex);
            currentLevel = bestLevel;

            if (weapon2DamageLevel < 1) { weapon2DamageLevel = 1; }
            if (weapon1DamageLevel < 2)  { weapon1DamageLevel = 2; }
        }
        if (cheatsEnabled)
        {
            currentLevel = 11;
            bestLevel = 11;
        }

        ImageCache.refresh();
    }

    private static int writeInt(int value, byte[] buffer, int offset)
    {
        /* Write 'value' big-endian at 'offset' and return the offset after it */
        buffer[offset++] = (byte)(value >>> 24);
        buffer[offset++] = (byte)(value >> 16);
        buffer[offset++] = (byte)(value >> 8);
        buffer[offset++] = (byte)(value);

        return offset;
    }

    private static int readInt(byte[] buffer, int offset)
    {
        /* Read a big-endian integer from the buffer starting at 'offset' */
        return ((buffer[offset + 0] & 0xff) << 24) +
               ((buffer[offset + 1] & 0xff) << 16) +
               ((buffer[offset + 2] & 0xff) << 8) +
                (buffer[offset + 3] & 0xff);
    }

    private void drawSoftKeys(Graphics graphics, int leftTextID, int rightTextID)
    {
        rightSoftKeyTextID = rightTextID;
        leftSoftKeyTextID = leftTextID;
        setGlyphs(fontGlyphs);

        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 14, screenWidth, 14);

        graphics.setColor(11185580);
        graphics.drawLine(0, screenHeight - 14, screenWidth, screenHeight - 14);

        graphics.setColor(5002839);
        graphics.drawLine(0, screenHeight - 14 + 1, screenWidth, screenHeight - 14 + 1);

        if (topPanelHeight == topPanelTarget && bottomPanelHeight == bottomPanelTarget && (cameraFocusX < 0 || state == 102 || state == 107))
        {
            if (leftTextID != -1)
            {
                drawSoftKeyLabel(graphics, 0, leftTextID, 2);
            }

            if (rightTextID != -1)
            {
                drawSoftKeyLabel(graphics, screenWidth, rightTextID, 0);
            }
            if (state != 100)
            {
                needsRepaint = true;
            }
        }
        needsRepaint = false;
    }

    private void drawSoftKeyLabel(Graphics graphics, int xPos, int textID, int alignment)
    {
        int yPos = screenHeight - 14;
        String label = readString(textID);

        int len = alignment == 0 ? measureString(label) + 2 : -2;
        xPos -= len;

        drawString(graphics, label, xPos, yPos + halfLineHeight - 6 + 1, Graphics.TOP | Graphics.LEFT);
    }

    private void drawProgressBar(Graphics graphics, int progress, int total)
    {
        if (state != 1)
        {
            total -= 2;
            progress -= 2;
        }
        int y;
        if (state == 1)
        {
            y = halfHeight + lineHeight + (lineHeight >> 1);
        }
        else
        {
            y = screenHeight - 2 - 1 - progressBarSprites[0].height;
        }
        int width = (progress << 8) / total;
        int shownPieces = (width * progressBarSprites.length) >> 8;
        width = 0;
        for (int i = 0; i < progressBarSprites.length; i++)
        {
            width += progressBarSprites[i].width;
        }
        int x = (screenWidth >> 1) - (width >> 1);
        for (int i = 0; i < shownPieces; i++)
        {
            progressBarSprites[i].draw(graphics, x, y, 0);
            x += progressBarSprites[i].width;
        }
    }

    public final void exitGame()
    {
        notifyState(3);
    }

    /* isqrt(n): return floor(sqrt(n)) for n > 0, else 0 */
    private static int isqrt(int n)
    {
        if (n <= 0) {
            return 0;
        }
        int r = n;
        while (true) {
            int next = r + n / r >> 1;
            if (next >= r) {
                return r;
            }
            r = next;
        }
    }

    private static int abs(int value)
    {
        if (value < 0)
        {
            return -value;
        }
        return value;
    }

    // The units' step. Each moves by its animation, kept on its floor by checkUnitMove and turned at
    // walls and edges; it patrols around its home, faces the player within its range, strikes when close,
    // shoots when armed (flag 1), chases as far as its chase distance from home, keeps its retreat
    // distance, falls when its floor is gone, is hurt by the player's shots and strikes, dies, and comes
    // back home after its respawn time while it has respawns left.
    private void updateEnemies() {
        for (int j = lastUnit; j >= 0; j--) {
            if (unitId[j] < 0) {
                continue;
            }
            boolean running = advanceSprite(j + 114, frameDelta);
            int dx = actorFacing[j] ? deltaX : -deltaX;
            int dy = deltaY;
            if (unitHealth[j] < 0) {
                if (!running && respawnsLeft[j] > 0 && (respawnTimer[j] -= frameDelta) <= 0) {
                    respawnsLeft[j]--;
                    resetUnit(j);
                }
                continue;
            }
            int action = unitAction[j];
            if (dx != 0 || dy != 0) {
                int foot = dy > 0 ? (unitY[j] + dy) / 15 : (unitY[j] - 1) / 15;
                int front = (unitX[j] + dx + (dx > 0 ? actorWidth[j] >> 1 : -(actorWidth[j] >> 1))) / 15;
                pathClear = true;
                sideClear = true;
                checkUnitMove(front, foot, j);
                if (pathClear || hitGround) {
                    unitX[j] += dx;
                    unitY[j] += hitGround ? 0 : dy;
                } else if (dx != 0) {
                    actorFacing[j] = !actorFacing[j];
                }
                clearTileFlags(actorCellX[j], actorCellY[j] - 1, 2);
                actorCellX[j] = unitX[j] / 15;
                actorCellY[j] = (unitY[j] - 1) / 15;
                setTileFlags(actorCellX[j], actorCellY[j] - 1, 2);
            } else if ((tileFlagsAt(unitX[j] / 15, unitY[j] / 15) & 1) == 0 && action != 26) {
                setUnitAction(26, j);
                continue;
            }
            // the player's shots and strikes
            int left = unitX[j] - (actorWidth[j] >> 1);
            int top = unitY[j] - actorHeight[j];
            int damage = 0;
            for (int body = lastBody; body >= 0; body--) {
                if ((bodyType[body] == 1 || bodyType[body] == 2) && !bodyHostile[body] && overlapsBody(left, top, actorWidth[j], actorHeight[j], body)) {
                    damage += bodySubtype[body];
                    addEffect(bodyX[body] >> 8, bodyY[body] >> 8, 10 + (frameRandom & 3), 0, bodyVelX[body] < 0 ? 2 : 0);
                    removeBody(body);
                }
            }
            if (lastAction == 33 && attackBox[2] != 0 && (unitStateBits[j] & 4) == 0
                    && intersects(attackBox[0], attackBox[1], attackBox[2], attackBox[3], left, top, actorWidth[j], actorHeight[j])) {
                unitStateBits[j] |= 4;
                damage += damageLevels[weapon1DamageLevel];
            } else if (lastAction != 33) {
                unitStateBits[j] &= ~4;
            }
            if (damage > 0) {
                unitHealth[j] -= hasFlag(16384, j) ? damage >> 1 : damage;
                actorFacing[j] = playerX > unitX[j];
                if (unitHealth[j] < 0) {
                    if ((unitDrops[j] & 255) != 0) {
                        spawnBody(unitX[j], unitY[j] - (actorHeight[j] >> 1), 5, false, (unitDrops[j] & 255) - 2, false, 0);
                        unitDrops[j] &= 65280;
                    }
                    respawnTimer[j] = respawnDelay[j];
                    setUnitAction(32, j);
                } else {
                    setUnitAction(15, j);
                }
                continue;
            }
            // its own strikes and shots
            if ((action == 9 || action == 10) && (unitStateBits[j] & 8) == 0) {
                if (getFrameBox(unitX[j], unitY[j], j + 114, frameBox, actorFacing[j], 1) > 0
                        && intersects(frameBox[0], frameBox[1], frameBox[2], frameBox[3], playerHurtBox[0], playerHurtBox[1], playerHurtBox[2], playerHurtBox[3])) {
                    unitStateBits[j] |= 8;
                    health -= maxHealth >> 3;
                    knockdownHit = true;
                    hitFromRight = playerX < unitX[j];
                    needsRedraw = true;
                } else if (getFrameBox(unitX[j], unitY[j], j + 114, frameBox, actorFacing[j], 2) > 0) {
                    unitStateBits[j] |= 8;
                    spawnBody(frameBox[0], frameBox[1], 1, actorFacing[j], 0, true, maxHealth >> 4);
                }
            }
            if (running && action != 0 && action != 2 && action != 3 && action != 35 && action != 60) {
                continue;
            }
            // a new decision once the last action is over
            int toPlayer = playerX - unitX[j];
            int fromHome = unitX[j] - homeX[j];
            if ((actorWaitTimer[j] -= frameDelta) > 0) {
                if (action != 2) {
                    setUnitAction(2, j);
                }
            } else if (health > 0 && abs(toPlayer) <= actorRange[j] && abs(playerY - unitY[j]) < 30) {
                actorFacing[j] = toPlayer > 0;
                if (abs(toPlayer) <= 20) {
                    unitStateBits[j] &= ~8;
                    setUnitAction(9, j);
                    actorWaitTimer[j] = 600;
                } else if (hasFlag(1, j)) {
                    unitStateBits[j] &= ~8;
                    setUnitAction(10, j);
                    actorWaitTimer[j] = 1200;
                } else if (abs(toPlayer) < retreatDist[j]) {
                    actorFacing[j] = toPlayer < 0;
                    if (action != 35) {
                        setUnitAction(35, j);
                    }
                } else if (abs(fromHome + (toPlayer > 0 ? 15 : -15)) < chaseDist[j]) {
                    if (action != 35) {
                        setUnitAction(35, j);
                    }
                } else if (action != 2) {
                    setUnitAction(2, j);
                }
            } else if (patrolRange[j] > 0) {
                if (abs(fromHome) > patrolRange[j] * 15) {
                    actorFacing[j] = fromHome < 0;
                }
                if (action != 0) {
                    setUnitAction(0, j);
                }
            } else if (action != 2 && action != 3 && action != 60) {
                setUnitAction(2, j);
            }
        }
    }

}
