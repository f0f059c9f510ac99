import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen
extends SpriteFontCanvas {
    private static ImageCache imageCache;
    public static boolean levelWon = false;
    public final Controller controller;
    public Sprite[] menuItems;
    public Sprite[] sprites;
    private int mode;
    private int moveMode;
    private int keyState;
    private static int[] menuItemIds = {23, 24, 20, 22, 21, 19};
    private static int menuCursor = 0;
    private static BOND22MIDlet app;
    String upsellUrl;
    boolean upsellEnabled;
    public boolean pendingLoad = false;
    private int holdTicks = 0;
    public boolean loadPending = false;
    public static int cellSize;
    private static int boundOffset;
    private boolean cheatsEnabled;
    private boolean infiniteAmmo = false;
    private boolean invulnerable = false;
    public int width = SpriteFontCanvas.screenWidth;
    private int height = SpriteFontCanvas.screenHeight;
    private static int halfWidth;
    public static int halfHeight;
    public static int state;
    public int nextState;
    private int offset = 0;
    private static int frameDelta;
    private static int cursorIndex;
    private static int randomSeed;
    private static Random rng;
    private Renderer renderer;
    private Image background;
    private static int cameraX;
    private static int cameraY;
    private int[] coordsOut = new int[4];
    public Sprite[] bannerSprites;
    private Sprite[] frameSprites;
    private int chargeTimer = 0;
    private static boolean texturesReady = false;
    private static boolean hideBanner = false;
    private static byte[] levelData;
    public int curX;
    private int bottomBar;
    private int delayTicks;
    public boolean atTarget;
    private boolean dimmed;
    private boolean leftEdge;
    private boolean topEdge;
    public int destX;
    private int destY;
    private int playerWidth;
    private int playerHeight;
    public boolean active;
    private int spawnX;
    private int spawnY;
    private boolean dialogConfirmed;
    public boolean showVersion;
    public boolean needsInit;
    public boolean paused;
    private boolean finished;
    private boolean exiting;
    private boolean levelAdvance;
    private boolean frozen;
    private boolean alarmed;
    public boolean hudVisible;
    private int collisionResult;
    private boolean needsRepaint;
    private Image backdrop;
    private long loadStart;
    private boolean showBannerSprites = true;
    private boolean autoAdvance = true;
    private int bounceCount = 0;
    private int bounceTimer = 0;
    private int bounceDelay = 200;
    private static int halfScreenWidth = SpriteFontCanvas.screenWidth >> 1;
    private static int floorOffset = SpriteFontCanvas.screenHeight - (SpriteFontCanvas.screenHeight >> 2) - (SpriteFontCanvas.screenHeight >> 4) - 14;
    private int maxX;
    private int maxY;
    private int lastIndex = -1;
    private int[] obstacleX;
    private int[] obstacleY;
    private boolean[] obstacleVertical;
    private boolean[] obstacleSolid;
    private int pathHead = 0;
    private int pathLength = 0;
    private static Sprite[] countdownSprites;
    private int subX;
    private int subY;
    private int pendingScroll = -1;
    private int pendingFocus = -1;
    private int moveTimer;
    private int[] effPhaseStart;
    private int[] startY;
    private int[] endX;
    private int[] endY;
    private int[] flags;
    private int[] hitSlots;
    private int[] bounds = new int[2];
    private boolean menuOpen = false;
    private int targetKind;
    private int hintId = -1;
    private Sprite[] itemSprites;
    private int scrollTotalX;
    private int scrollTotalY;
    private static byte[] panelBytes = {11, 2, 2, 2, 2};
    private boolean animating = false;
    private static int headerHeight = 25;
    private int[] buffer = new int[40];
    private int[] bulletY = new int[40];
    private int bits1Idx;
    private int pathIndex;
    private boolean awaitingSpawn;
    private int textSpeedLimit;
    boolean advancing = false;
    boolean retreating = false;
    private static int blinkCounter = 0;
    private static Sprite[] arrows;
    public boolean needsRedraw;
    private static int barY = 5;
    private static int barLeft;
    private static int barTop;
    private static int barWidth;
    private int lives = 0;
    private int energy = 0;
    private static int barFill;
    private int iconSpacing = -1;
    private byte[] tileIndices;
    private short[] tileFlags;
    private static int mapCols;
    private static int mapHeight;
    private static int tileCount;
    private static int pixelCols;
    private static int pixelRows;
    private int itemCount;
    private int[] itemX;
    private int[] itemY;
    private int scaledCols;
    private int scaledRows;
    private int objectCount;
    private int codeBits;
    private int codeWidth;
    private int indexBits;
    public int flagValue = -1;
    public static final int[] phaseCodes = {9216, 20480, 20481, 20482, 22528, 22529, 24576, 24577, 26624, 26625, 18435, 9217};
    public static int currentLevel;
    public static int bestLevel;
    public int demoGameLimit;
    public boolean demoEnabled;
    public String demoUrl;
    private static int modeIndex;
    private static int modeTable;
    private static int modeResource;
    private static int[] modeResources;
    private static int[] modeTables;
    private byte[] pendingData;
    private int readA;
    private int readB;
    private int readC;
    private static int[] imageIds;
    private Sprite[] effectImg;
    private static int[] effectIds;
    private int[] effectX = new int[15];
    private int[] effectY = new int[15];
    private int[] effectParam = new int[15];
    private int[] effectFlags = new int[15];
    private int effectTop = -1;
    private Sprite[] animations;
    private int[] enemyIds = new int[20];
    private static int[] cellStartX;
    private int[] cellY = new int[20];
    private static int[] cellDrawX;
    private int[] cellDrawY = new int[20];
    private int[] cellWidth = new int[20];
    private int[] cellHeight = new int[20];
    private int[] cellDelay = new int[20];
    private short[] hurtBox = new short[10];
    private boolean[] cellLoop = new boolean[20];
    private static int enemyCount;
    private Sprite[] propSprites;
    private int[] frameCount = new int[20];
    private static int[] frameStartX;
    private static int[] frameStartY;
    private int[] frameDuration = new int[20];
    private int[] frameDelay = new int[20];
    private static int frameTotal;
    private Sprite[] enemySprites;
    private int[] actorIndex = new int[40];
    private int[] actorX = new int[40];
    private static int[] actorY;
    private int[] bubbleHeight = new int[40];
    private int[] bubbleWidth = new int[40];
    private static int actorTotal;
    private Sprite[] actorImages;
    private int[] effectKind = new int[15];
    private int[] pickupY = new int[15];
    private static int[] pickupType;
    private int[] effectTime = new int[15];
    private int[] effectDuration = new int[15];
    private static int effectTotal;
    private int[] doorX;
    private static int[] doorY;
    private int[] doorState;
    private int[] doorKind;
    private int[] doorSpanX;
    private int[] doorSpanY;
    private int helpIndex = -1;
    private int dialogFirst;
    private int dialogLast;
    private int dialogNext;
    private static int doorTotal;
    private int elapsedMs;
    private int savedMarker;
    private boolean sfxMuted;
    private int[] gateX;
    private int[] gateY;
    private int[] colStarts;
    private int[] colEnds;
    private int[] colWeights;
    private static int[] stepTable;
    private static int[] tileTypes;
    private boolean bonusShown;
    private boolean hasAttacked;
    private int cooldown;
    private Sprite[] layerImages;
    private static Sprite[] cursorFrames;
    private static int switchCount;
    private int switchIndex = 0;
    private int switchTimer;
    private static int[] guardType;
    private int[] guardX = new int[15];
    private int[] candidateX;
    private int[] candidateY;
    private boolean[] blinkFlags;
    private int headerIndex;
    private int[] actorHp = new int[15];
    private byte[] actorKind = new byte[15];
    private int[] actorType = new int[15];
    private byte[] actorGroup = new byte[15];
    private static int[] unitX;
    private int[] unitY = new int[15];
    private static int[] homeX;
    private static int[] homeY;
    private static int[] patrolTable;
    private byte[] unitTeam = new byte[15];
    private int[] cellX = new int[15];
    private int[] actorCellY = new int[15];
    private static byte[] stepSize;
    private static byte[] respawnCount;
    private static byte[] unitDirNext;
    private short[] actorWidth = new short[15];
    private short[] actorHeight = new short[15];
    private byte[] feetOffset = new byte[15];
    private boolean[] actorFacing = new boolean[15];
    private static int[] unitHealth;
    private short[] actorRange = new short[15];
    private static int[] unitMaxHealth;
    private int[] subY2 = new int[15];
    private int[] actorFlags = new int[15];
    private int[] guardDistance = new int[15];
    private static int[] respawnTimer;
    private static boolean[] prevGrounded;
    private int[] actorStartEnergy = new int[15];
    private static int[] actorBlockTimer;
    private static int[] retreatDist;
    private static int[] chaseDist;
    private static int[] fallCounts;
    private static short[] bonusFlags;
    private static boolean[] actorForceReset;
    private static int[] scoreSteps;
    private static boolean bossActive;
    private static short[] hitBox2;
    private static boolean pathClear;
    private boolean sideClear = true;
    private static boolean firedOnce;
    private int depth;
    private byte lowByte;
    private byte highByte;
    private int[] zoneX;
    private int[] zoneY;
    private int[] slotX;
    private int[] slotY;
    private boolean[] slotFree;
    private int[] pickupX;
    private int[] pointStartX;
    private int[] sceneY;
    private int[] pointStartY;
    private int[] hp;
    private int[] pickupMaxHealth;
    private int[] pickups;
    private int[] pointStartSpeed;
    private int[] pickupWidth;
    private int[] pickupHeight;
    private Sprite[] backdropSprites;
    private Sprite[] tileSprites;
    private int[] spriteIds;
    private int[] spriteX;
    private int[] spriteY;
    private static byte[] soundKinds;
    private Sprite[] bannerImages;
    private int beamCount = -1;
    private int[] beamAlive;
    private int[] baseX;
    private static int[] baseY;
    private static int[] beamX;
    private int[] beamY;
    private int[] bonus;
    private static int[] beamWidth;
    private int[] beamHeight;
    private byte[] cols;
    private byte[] rows;
    private static boolean[] beamActive;
    private static boolean[] beamPierce;
    private Sprite[] crateSprites;
    private int[] score = new int[1];
    private static int[] crateX;
    private int[] crateY = new int[1];
    private static int[] savedBonusScore;
    private int[] bonusMark = new int[1];
    private int[] crateWidth = new int[1];
    private int[] crateHeight = new int[1];
    private int crateCount = -1;
    private Sprite[] gateSprites;
    private static int[] bodyX;
    private static int[] bodyY;
    private static int[] bodyPrevX;
    private static int[] bodyPrevY;
    private static int[] bodyVelX;
    private static int[] bodyVelY;
    private static int[] bodyType;
    private static int[] bodyTimer;
    private static int[] bodySubtype;
    private static boolean[] dead;
    private int bodyCount = -1;
    private static int[] fireCost;
    private static int[] maxTimes;
    private static int[] bodyRadius;
    private static int[] bodySpeed;
    private static int[] bodyLimits;
    private static int[] bodyTimes;
    private static int[] fireDelay;
    private static int[] savedFlags;
    private static int[] flagsCopy;
    private static int rankIndex;
    private Sprite[] gateFrames;
    private static boolean[] levelFlags;
    private int currentWave = 0;
    private boolean chargeFacingRight;
    private boolean bossDefeated;
    private int startPointX;
    private static short[] hitBoxAlt;
    private int startPointY;
    private boolean canFlee;
    private int minSize = 2;
    private int minLevel = 1;
    private int messageTimer = -1;
    private int saveX;
    private int saveY;
    private int playerX;
    private int playerY;
    private boolean climbing;
    private boolean topReached;
    private int prevDeltaY;
    private static int actionTimer;
    private boolean bgmPending;
    private boolean hasWeapon;
    private int pendingLevel = -1;
    private boolean facingLeft;
    private static int anchorX;
    private static boolean hasMap;
    private boolean spriteReady;
    private boolean hurtFlag;
    private boolean usedItem2;
    private static boolean hasKey;
    private static boolean inCombat;
    private boolean ceilingHit;
    private boolean isIdle;
    private boolean wasCombat;
    private boolean isRepeating;
    private int cellX2;
    private static int cellY3;
    private boolean questDone;
    private boolean wallAhead;
    private static boolean wallBehind;
    private static boolean ledgeBehind;
    private static boolean ledgeAhead;
    private static int anchorOffset;
    private int hintHeight;
    private int spriteBase;
    private int spriteBottom;
    private boolean dialogShown;
    private static int airTime;
    private int rowCount;
    private int selectedWeapon;
    private static int cellOffX;
    private int cellOffY;
    private int ammo;
    private int cameraTargetY;
    private int maxHealth = 1024;
    private short[] aimRect = new short[5];
    private static boolean facingLeft2;
    private boolean facingRight;
    private boolean clampX;
    private int halfSpriteH;
    private int negHalfSpriteH;
    private int lastAction = -1;
    private static int anchorMode;
    private boolean canMove = true;
    private static boolean canMoveX;
    private boolean hitGround = false;
    private boolean blocked = false;
    private int loadProgress = 0;
    private int horizontalSpeed;
    private int verticalSpeed;
    private int bounceStep = 0;
    private int bounceAccum = 0;
    private static boolean actionPending;
    private static int waveTimer;
    private static boolean lookUp;
    private int probeX = 0;
    private int probeY = 0;
    private int probeXEnd = 0;
    private int probeYEnd = 0;
    private short[] cellBuffer = new short[256];
    private int loadedCount = 0;
    private int usablePageHeight;
    private boolean scrolling;
    private int ticksAccum;
    private static int wrapX;
    private static int wrapY;
    private static int wrapWidth;
    private static int wrapHeight;
    private static String[] wrapBuffer;
    private static String[] messages;
    private static byte[] wrapColors;
    private static int wrapTotalLines;
    private static int wrapScroll;
    private static int wrapMode;
    private static boolean visibleTotalTimer;
    private static int[] menuFirst;
    private static int[] menuSecond;
    private static int[] timeBarLayout;
    private static byte[] menuBytes;
    private static byte[] largePanelLayout;
    private int wrapDepth;
    private static int[] placeholderTextIds;
    private int typeStart;
    private int typeEnd;
    private int resumeLine;
    private int ammoSaved;
    private int shownChars;
    private int iconOffset;
    private boolean autoCam;
    private static byte[] scrapBuffer;
    public static int headerLabelLeftTextID;
    public static int headerLabelRightTextID;

    static {
        int[] directionTable = {-1, -1, -1, 2, 0, 1, 1, 0, 2, 2};
        modeResources = new int[]{8193, 2049, 13313, 19457, 11265, 10241};
        modeTables = new int[]{8192, 2048, 13312, 19456, 11264, 10240};
        imageIds = new int[]{1039, 1040, 1041, 1042, 1043, 1044};
        effectIds = new int[15];
        cellStartX = new int[20];
        cellDrawX = new int[20];
        enemyCount = -1;
        frameStartX = new int[20];
        frameStartY = new int[20];
        frameTotal = -1;
        actorY = new int[40];
        actorTotal = -1;
        pickupType = new int[15];
        effectTotal = -1;
        stepTable = new int[]{4098, 18433, 14338, 4099, 14339, 16386, 16387};
        tileTypes = new int[]{4096, 18432, 14336, 4097, 14337, 16384, 16385};
        guardType = new int[15];
        unitX = new int[15];
        homeX = new int[15];
        homeY = new int[15];
        patrolTable = new int[15];
        stepSize = new byte[15];
        respawnCount = new byte[15];
        unitDirNext = new byte[15];
        unitHealth = new int[15];
        unitMaxHealth = new int[15];
        respawnTimer = new int[15];
        prevGrounded = new boolean[15];
        actorBlockTimer = new int[15];
        retreatDist = new int[15];
        chaseDist = new int[15];
        fallCounts = new int[15];
        bonusFlags = new short[15];
        actorForceReset = new boolean[15];
        scoreSteps = new int[]{10, 20, 35, 50};
        hitBox2 = new short[5];
        pathClear = true;
        firedOnce = true;
        crateX = new int[1];
        savedBonusScore = new int[1];
        bodyX = new int[20];
        bodyY = new int[20];
        bodyPrevX = new int[20];
        bodyPrevY = new int[20];
        bodyVelX = new int[20];
        bodyVelY = new int[20];
        bodyType = new int[20];
        bodyTimer = new int[20];
        bodySubtype = new int[20];
        dead = new boolean[20];
        fireCost = new int[]{0, 351, 101, 451, 401, 0};
        maxTimes = new int[]{0, 1600, 2000, 2400, 1150, 0};
        bodyRadius = new int[]{0, 6, 6, 0, 0, 0};
        bodySpeed = new int[]{0, 96, 96, 22, 13, 0};
        bodyLimits = new int[]{0, 0, 0, -12, -11, -4};
        bodyTimes = new int[]{0, 0, 0, 1500, 750, 10000};
        fireDelay = new int[]{0, 10, 20, 40, 60, 80, 100, 350};
        savedFlags = new int[5];
        flagsCopy = new int[]{0, 9, 15, 3, 1};
        rankIndex = 0;
        levelFlags = new boolean[5];
        int[] levelTable = {2, 4, 5, 6, 8};
        hitBoxAlt = new short[5];
        int[] delayTable = {300, 300, 500, 700};
        anchorMode = -1;
        canMoveX = true;
        waveTimer = -1;
        lookUp = false;
        int[] slotTable = {-1, -1, -1};
        byte[] slotSizes = {13, 4, 4};
        menuFirst = new int[]{40, -1, -3, -3, -3};
        menuSecond = new int[]{42, -1, -3, -3, -3};
        timeBarLayout = new int[]{44, -1, -3, -3, -3};
        menuBytes = new byte[]{13, 4, 2, 2, 2};
        largePanelLayout = new byte[]{13, 4, 4, 4, 4};
        int[] extraIds = {-1, 66};
        placeholderTextIds = new int[]{242, 243, 244, 245, 246, 247, 248, 249};
    }

    public GameScreen(BOND22MIDlet midlet) {
        super(midlet);
        this.width = SpriteFontCanvas.screenWidth;
        this.height = SpriteFontCanvas.screenHeight;
        halfWidth = this.width >> 1;
        halfHeight = this.height >> 1;
        imageCache = new ImageCache(this);
        app = midlet;
        this.resetMaxFrameTime(100);
        this.resetTargetFrameTime(40);
        this.setView(SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight);
        this.controller = new Controller(this, 12);
        this.controller.setSoundOn(false);
        state = 78;
        try {
            this.cheatsEnabled = SpriteFontCanvas.parseIntOr(((MIDlet)midlet).getAppProperty("ENABLECHEATS"), 0) == 1;
        }
        catch (Exception exception) {
            this.cheatsEnabled = false;
        }
        try {
            this.demoEnabled = ((MIDlet)midlet).getAppProperty("Glu-Demo-Enabled").toLowerCase().equals("true");
            if (this.demoEnabled) {
                this.demoGameLimit = SpriteFontCanvas.parseIntOr(((MIDlet)midlet).getAppProperty("Glu-Demo-Game-Limit"), 1);
            }
            this.demoUrl = ((MIDlet)midlet).getAppProperty("Glu-Demo-URL");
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
            this.upsellEnabled = ((MIDlet)midlet).getAppProperty("Glu-Upsell-Enabled").equals("true");
            this.upsellUrl = ((MIDlet)midlet).getAppProperty("Glu-Upsell-URL");
            ((MIDlet)midlet).getAppProperty("Glu-Upsell-Text");
        }
        catch (Exception exception) {
            this.upsellUrl = null;
        }
        if (!this.upsellEnabled) {
            this.upsellUrl = null;
        }
    }

    public final void onStateChanged(int stateIndex) {
        switch (stateIndex) {
            case 3: {
                this.controller.stop();
                break;
            }
            case 1: {
                if (state != 102 && state != 107 && state != 77) {
                    this.spawnX = this.destX >> 8;
                    this.spawnY = this.destY >> 8;
                }
                if (state != 107 && state != 102 && state != 77) {
                    this.nextState = state;
                }
                if (state != 100 && state != 105 && state != 108 && state != 101 && state != 102 && state != 109 && state != 103 && state != 79 && state != 99 && state != 107 && state != 0 && state != 1) {
                    state = 80;
                } else if (state != 79 && state != 102 && state != 108 && state != 109 && state != 1 && state != 107 && state != 0 && !this.levelAdvance && !this.animating) {
                    imageCache.reset();
                    ImageCache.screen = 29;
                    state = 102;
                    this.stopMusic();
                    this.needsRepaint = true;
                    this.atTarget = false;
                }
                this.pendingLoad = true;
                break;
            }
            case 5: {
                if (state == 80) {
                    this.playMusic(0, 0);
                } else if (this.scrolling && state != 107 && state != 102) {
                    this.playMusic(0, 1);
                }
                break;
            }
        }
        super.onStateChanged(stateIndex);
    }


	public final void updateScene() {
		pauseDisabled = false;
		frameDelta = getFrameTime();
		swapKeyStates();
		GameScreen game = this;
		// map the first key mask to an action code
		game.keyState = game.getPressedKeys();
		if (game.keyState != 0) {
			if ((game.keyState & 2097408) != 0) {
				game.mode = 8;
			} else if ((game.keyState & 4194336) != 0) {
				game.mode = 5;
			} else if ((game.keyState & 1048580) != 0) {
				game.mode = 2;
			} else if ((game.keyState & 262146) != 0) {
				game.mode = 1;
			} else if ((game.keyState & 16777280) != 0) {
				game.mode = 6;
			} else if ((game.keyState & 131072) != 0) {
				game.mode = 17;
			} else if ((game.keyState & 524288) != 0) {
				game.mode = 19;
			} else if ((game.keyState & 8388608) != 0) {
				game.mode = 23;
			} else if ((game.keyState & 33554432) != 0) {
				game.mode = 25;
			} else if ((game.keyState & 65536) != 0) {
				game.mode = 16;
			} else if ((game.keyState & 1024) != 0) {
				game.mode = 10;
			} else if ((game.keyState & 8) != 0) {
				game.mode = 3;
			} else if ((game.keyState & 134217728) != 0) {
				game.mode = 27;
			} else {
				game.mode = 0;
			}

			if ((game.keyState & 536903680) != 0) {
				game.mode = 29;
			}
		} else {
			game.mode = 0;
		}

		// map the second key mask to an action code
		GameScreen game1 = this;
		int heldKeys;
		if ((heldKeys = game1.getHeldKeys()) != 0) {
			if ((heldKeys & 2097408) != 0) {
				game1.moveMode = 8;
			} else if ((heldKeys & 4194336) != 0) {
				game1.moveMode = 5;
			} else if ((heldKeys & 1048580) != 0) {
				game1.moveMode = 2;
			} else if ((heldKeys & 262146) != 0) {
				game1.moveMode = 1;
			} else if ((heldKeys & 16777280) != 0) {
				game1.moveMode = 6;
			} else if ((heldKeys & 131072) != 0) {
				game1.moveMode = 17;
			} else if ((heldKeys & 524288) != 0) {
				game1.moveMode = 19;
			} else if ((heldKeys & 8388608) != 0) {
				game1.moveMode = 23;
			} else if ((heldKeys & 33554432) != 0) {
				game1.moveMode = 25;
			} else if ((heldKeys & 65536) != 0) {
				game1.moveMode = 16;
			} else if ((heldKeys & 1024) != 0) {
				game1.moveMode = 10;
			} else if ((heldKeys & 8) != 0) {
				game1.moveMode = 3;
			} else if ((heldKeys & 134217728) != 0) {
				game1.moveMode = 27;
			} else if ((heldKeys & 536903680) != 0) {
				game1.moveMode = 29;
			} else {
				game1.moveMode = 0;
			}
		} else {
			game1.moveMode = 0;
		}

		switch (state) {
		case 0:
			break;
		case 1:
			updatePanels();
			if (loadPending) {
				wrapBuffer = null;
				wrapColors = null;
				messages = null;
				if (holdTicks == 0) {
					unloadLevel();
					enterScreen(false);
					levelData = readPageBytes(flagValue);
					pendingLevel = -1;
				}

				if (holdTicks <= 10) {
					loadLevel(levelData, false);
				} else {
					resetKeyStates();
					levelData = null;
					if (depth >= 1) {
						--depth;
					}

					GameScreen game2 = this;
					hasWeapon = false;
					game2.spriteReady = false;
					game2.bgmPending = false;
					barFill = 0;
					game2.bossDefeated = false;
					game2.sfxMuted = false;
					game2.elapsedMs = -1;
					game2.climbing = false;
					game2.pendingLevel = -1;
					game2.menuOpen = false;
					game2.hasAttacked = false;
					game2.clampX = false;
					game2.cellX2 = game2.playerX / 15;
					cellY3 = game2.playerY / 15;
					game2.ammo = game2.maxHealth;
					game2.cameraTargetY = game2.ammo;
					cameraX = (game2.playerX - halfScreenWidth)
							- (((facingLeft2 ? 1 : -1) * screenWidth) >> 2);
					cameraY = game2.playerY - floorOffset;
					game2.subX = cameraX << 8;
					game2.subY = cameraY << 8;
					int savedWave = game2.currentWave;
					game2.currentWave = 0;
					game2.setPlayerAction(5);
					game2.currentWave = savedWave;
					getFrameBounds(game2.gateFrames, 157, 0, 0, 0,
							game2.coordsOut);
					game2.cellOffY = game2.playerY % 15;
					cellOffX = game2.playerX % 15;
					anchorOffset = game2.coordsOut[2];
					game2.hintHeight = game2.coordsOut[3];
					game2.spriteBase = game2.hintHeight;
					game2.setPlayerAction(54);
					getFrameBounds(game2.gateFrames, 157, 0, 0, 0,
							game2.coordsOut);
					game2.spriteBottom = game2.coordsOut[3];
					game2.setPlayerAction(5);
					game2.rowCount = game2.hintHeight / 15;
					game2.halfSpriteH = anchorOffset >> 1;
					game2.negHalfSpriteH = -(anchorOffset >> 1);
					int savedHold = holdTicks;
					holdTicks = 0;
					holdTicks = savedHold;
					loadPending = false;
					enterScreen(false);
					moveCamera();
					renderer.setCamera(cameraX, cameraY);
					slidePanelsTo(cellSize, cellSize, 80, 80);
					retreating = true;
					if (chargeTimer <= 0) {
						finished = true;
					}
				}
			}
			return;
		case 8:
			pauseDisabled = true;
			if (mode != 27 && mode != 29 || curX != 0
					|| (keyState & 32768) != 0) {
				return;
			}
			if (mode == 27) {
				controller.setSoundOn(true);
			} else {
				controller.setSoundOn(false);
			}
			pendingLoad = true;
			state = 0;
			return;
		case 78:
			pauseDisabled = true;
			if (offset == 1) {
				loadStrings(25600);
				menuItems = loadSprites(1028);
				setGlyphs(menuItems);
				cellSize = getLineHeight();
				loadFont();
				boundOffset = cellSize >> 1;
				gateSprites = loadSprites(12292);
				offset = 2;
				return;
			} else {
				switch (mode) {
				case 1:
				case 18:
					if (menuCursor == 0) {
						menuCursor = menuItemIds.length - 1;
					} else {
						--menuCursor;
					}
					break;
				case 6:
				case 24:
					if (menuCursor == menuItemIds.length - 1) {
						menuCursor = 0;
					} else {
						++menuCursor;
					}
					break;
				case 8:
				case 27:
					offset = 0;
					switch (menuCursor) {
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

					state = 8;
					(messages = new String[3])[0] = readString(36);
					messages[1] = "";
					messages[2] = "";
					wrapPageText(menuFirst, menuBytes);
					state = 8;
					(messages = new String[3])[0] = readString(36);
					messages[1] = "";
					messages[2] = "";
					wrapPageText(menuFirst, menuBytes);
				}

				if (state == 0) {
					break;
				}
				return;
			}
		case 79:
			updatePanels();
			mode = 27;
			if (mode != 27 && mode != 29 || curX != 0
					|| (keyState & 32768) != 0) {
				return;
			}
			levelWon = controller.isSoundOn();
			playMusic(0, 0);
			if (destX == halfHeight << 8) {
				slidePanelsTo(0, 0, 80, 80);
			} else {
				slidePanelsTo(halfHeight, halfHeight, 80, 80);
			}
			pendingLoad = true;
			return;
		case 80:
		case 102: {
			randomSeed = rng.nextInt();
			advanceSprite(2, frameDelta);
			advanceSprite(3, frameDelta);
			if (!advanceSprite(1, frameDelta)) {
				addSprite(1, 1025, 7);
			}
			if (curX == destX && !atTarget) {
				imageCache.ready = !advanceSprite(0, frameDelta);
				pendingLoad = true;
				getFrameBox(0, 0, 0, ImageCache.textBox, true, 0);
				if (ImageCache.blinkTimer <= 0) {
					ImageCache.blinkTimer = 4;
				}
				imageCache.select(mode);
				imageCache.update(mode);
				if (state == 102 && imageCache.ready && mode == 29) {
					if (headerLabelRightTextID != 29) {
						state = nextState;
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
			if (anchorMode != 119 && anchorMode != 124) {
				playerX = saveX;
			}
		case 100:
			awaitingSpawn = false;
		case 101:
		case 105:
		case 108:
			randomSeed = rng.nextInt();
			if (bgmPending) {
				needsRedraw = true;
			}
			if ((state == 100 || state == 105 || state == 108 || state == 99)
					&& !awaitingSpawn) {
				updatePlay();
			}
			if (state == 105) {
				mode = 0;
				moveMode = mode;
			}
			if (state == 101) {
				if (curX >= destX
						&& curX < (height << 8)) {
					textSpeedLimit += frameDelta >> 4 - (moveMode == 8 ? 3 : 0);
				}
				GameScreen game2 = this;
				if (curX >= game2.destX && game2.autoCam) {
					switch (game2.mode) {
					case 1:
					case 2:
						if (game2.resumeLine >= 5) {
							game2.textSpeedLimit = 0;
							game2.resumeLine -= 5;
						} else if (game2.dialogFirst > game2.dialogLast) {
							--game2.dialogFirst;
							game2.textSpeedLimit = 0;
							game2.showDialogLine();
						}
						break;
					case 5:
					case 6:
					case 8:
					case 27:
						if (game2.ammoSaved > 0) {
							game2.textSpeedLimit = 0;
							game2.resumeLine = game2.ammoSaved;
						} else {
							game2.textSpeedLimit = 0;
							game2.resumeLine = -1;
							game2.ammoSaved = -1;
							++game2.dialogFirst;
							if (game2.dialogFirst >= game2.dialogNext) {
								if (!game2.advancing) {
									if (game2.flagValue != 9216) {
										state = 100;
									} else {
										state = 99;
										if (game2.actorType[0] != 34) {
											addSprite(150, 1027, 5);
											if (game2.dialogNext == 122) {
												game2.setPlayerAction(119);
												game2.setUnitAction(32, 0);
											}
										} else {
											game2.setPlayerAction(124);
										}
									}

									game2.slidePanelsTo(0, 0, 80, 80);
									game2.needsRepaint = true;
									game2.animating = false;
									game2.dialogNext = -1;
									game2.dialogFirst = -1;
									game2.dialogLast = -1;
								}
							} else {
								game2.showDialogLine();
							}
						}
						break;
					case 29:
						if (game2.curX == game2.destX) {
							game2.spawnX = game2.destX >> 8;
							game2.spawnY = game2.destY >> 8;
							game2.nextState = state;
							imageCache.reset();
							state = 102;
							ImageCache.screen = 29;
							game2.stopMusic();
							game2.atTarget = false;
						}
					}
				}
			} else {
				textSpeedLimit = 0;
			}
			moveCamera();
			renderer.setCamera(cameraX, cameraY);
			updatePanels();
			return;
		case 107: {
			GameScreen game2 = this;
			if ((cursorIndex += frameDelta) >= 50) {
				cursorIndex = 0;
				if (game2.moveMode == 1) {
					game2.scrollText(true);
					requestRepaint();
				}

				if (game2.moveMode == 6) {
					game2.scrollText(false);
					requestRepaint();
				}
			}

			if (0 <= (headerHeight << 1) + height - cellSize
					&& (moveMode != 27
							|| curX != destX
							|| headerLabelLeftTextID == -1) || state != 107
					|| destX >= halfHeight << 8
					|| hudVisible) {
				if (mode == 29 && curX == destX
						&& chargeTimer <= 0) {
					dialogConfirmed = true;
					if (chargeTimer <= 0 && !hudVisible) {
						unloadLevel();
						enterScreen(true);
					}

					animating = false;
					slidePanelsTo(halfHeight, halfHeight, 80, 80);
					pendingLoad = true;
				}
			} else {
				slidePanelsTo(halfHeight, halfHeight, 80, 80);
				if (chargeTimer > 0) {
					finished = true;
				} else {
					exiting = true;
					chargeTimer = -1;
				}

				animating = false;
			}

			updatePanels();
		}
			return;
		default:
			return;
		}

		if (offset > 14) {
			backdrop = null;
			bannerSprites = loadSprites(1030);
			loadBankHeader((DataInputStream) null);
			pendingLoad = true;
			loadGame(1);
			state = 79;
			compactPages();
			addPage(1025);
			keepPage(1025, true);
			imageCache.reset();
			offset = 0;
		} else {
			// load resources step by step, one step per frame
			GameScreen game2 = this;
			ticksAccum += frameDelta;
			switch (game2.offset) {
			case 0:
				game2.showBannerSprites = true;
				reserveSpriteSlots(160);
				game2.frameSprites = loadSprites(1029);
				rng = new Random();
				game2.enterScreen(true);
				game2.bannerSprites = loadSprites(1031);
				break;
			case 1: {
				game2.menuItems = loadSprites(1028);
				setGlyphs(game2.menuItems);
				boundOffset = (cellSize = getLineHeight()) >> 1;
				measureString("W");
				game2.gateSprites = loadSprites(12292);
			}
				break;
			case 3: {
				addPage(12289);
				keepPage(12289, true);
				countdownSprites = loadSprites(12293);
				short[] barBox = new short[5];
				getFrameBoxesForPage(barBox, 12289, 7, 0, 1);
				barLeft = barBox[0] + (GameScreen.screenWidth >> 1);
				barTop = barBox[1] + GameScreen.screenHeight;
				barWidth = barBox[2];
				int[] frameBounds = new int[4];
				getFrameBoundsForPage(countdownSprites, 12289, 4, 0, frameBounds);
				game2.energy = frameBounds[3];
				headerHeight = game2.energy;
				getFrameBoundsForPage(countdownSprites, 12289, 0, 0, frameBounds);
				game2.lives = frameBounds[3];
				addPage(1027);
				keepPage(1027, true);
				game2.itemSprites = loadSprites(1034);
				arrows = loadSprites(12291);
				imageCache.load();
				if (!game2.demoEnabled) {
					ImageCache.allEntries[0] = ImageCache.allEntries[0] & 0xfcffffff;
					ImageCache.screen = 1;
					imageCache.activeScreen = ImageCache.screen;
				}

				if (game2.upsellUrl == null || game2.upsellUrl.length() <= 0) {
					// drop allEntries[2], shifting the following entries down
					int[] tmpFlags = new int[7];
					for (int i = 0; i < 7; ++i) {
						if (i < 2) {
							tmpFlags[i] = ImageCache.allEntries[i];
						} else {
							tmpFlags[i] = ImageCache.allEntries[i + 1];
						}
					}

					for (int i = 0; i < 7; ++i) {
						ImageCache.allEntries[i] = tmpFlags[i];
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
				game2.gateFrames = loadSprites(28673);
				addPage(28672);
				keepPage(28672, true);
				addPage(7168);
				keepPage(7168, true);
				break;
			case 12:
				ImageCache.allEntries[23] = ImageCache.allEntries[23] & 0xfcffffff;

				if (game2.ticksAccum < 2500) {
					--game2.offset;
				}
				break;
			case 13:
				if (game2.showBannerSprites) {
					hideBanner = true;
					game2.showBannerSprites = false;

					try {
						game2.backdrop = Image.createImage("/glu.png");
					} catch (Exception e) {
						Exception error = e;
						e.printStackTrace();
					}

					game2.loadStart = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - game2.loadStart > 2000L) {
					++game2.offset;
					hideBanner = false;
					game2.autoAdvance = false;
				}
				break;
			case 14:
				requestRepaint();
				if (!hideBanner) {
					game2.showBannerSprites = true;
					texturesReady = true;
					game2.bannerSprites = loadSprites(23553);
					addPage(23552);
					addSprite(0, 23552, 0);
					hideBanner = true;
				} else if (!(hideBanner = advanceSprite(0, getFrameTime()))) {
					cursorIndex = 0;
					++game2.offset;
					hideBanner = true;
				}
				game2.backdrop = null;
				System.gc();
			}

			if (!hideBanner && game2.offset <= 14 && game2.autoAdvance) {
				++game2.offset;
			}

			if (getScreenWidth() != screenWidth
					|| getScreenHeight() != screenHeight) {
				cellSize = getLineHeight();
				onStateChanged(4);
			}

		}
	}

	public final void slidePanelsTo(int topHeight, int bottomHeight, int unused1, int unused2) {
		leftEdge = curX <= topHeight << 8;
		topEdge = bottomBar <= bottomHeight << 8;
		atTarget = topEdge || leftEdge;
		if (atTarget) {
			delayTicks = 375;
		}

		destX = topHeight << 8;
		destY = bottomHeight << 8;
		playerWidth = 80;
		playerHeight = 80;
		loadPending = false;
		alarmed = false;
		frozen = false;
		dimmed = false;
	}


  
    private void updatePanels() {
        if (this.curX >= this.destX && this.bottomBar >= this.destY) {
            if (state == 105 || state == 100) {
                this.awaitingSpawn = false;
            }
        }
        if (this.curX == this.destX && this.bottomBar == this.destY && this.delayTicks > 0) {
            this.delayTicks -= frameDelta;
            if (this.delayTicks >= 0) {
                return;
            }
            this.delayTicks = 0;
        } else {
            if (state == 1) {
                if (this.curX == this.destX && this.bottomBar == this.destY && this.atTarget && this.chargeTimer <= 0) {
                    if (this.finished) {
                        slidePanelsTo(0, 0, 80, 80);
                        state = 100;
                        this.needsRepaint = true;
                        this.holdTicks = 0;
                        this.chargeTimer = 0;
                        this.retreating = false;
                        this.finished = false;
                    } else {
                        slidePanelsTo(halfHeight - (cellSize << 1) - cellSize, halfHeight - (cellSize << 1) - cellSize, 80, 80);
                        this.atTarget = false;
                    }
                } else if (this.chargeTimer > 0 && this.holdTicks >= 10 && this.curX >= this.destX && this.bottomBar >= this.destY && this.atTarget) {
                    this.retreating = true;
                    int[] textArgs;
                    (textArgs = new int[3])[0] = -1;
                    textArgs[1] = this.chargeTimer;
                    textArgs[2] = -1;
                    this.helpIndex = -1;
                    wrapText(textArgs, panelBytes, 8, headerHeight, SpriteFontCanvas.screenWidth - 24 - 4 - 1, SpriteFontCanvas.screenHeight - (headerHeight << 1), 30, 16711680, 0);
                    this.animating = true;
                    slidePanelsTo(headerHeight, headerHeight, 80, 80);
                    this.resumeLine = 0;
                    state = 107;
                } else if (this.chargeTimer > 0 && this.holdTicks > 10 && !this.atTarget && this.curX == this.destX && this.bottomBar == this.destY) {
                    this.animating = true;
                    this.retreating = true;
                    slidePanelsTo(halfHeight, halfHeight, 80, 80);
                    this.loadPending = true;
                } else if (this.curX == this.destX && this.bottomBar == this.destY && !this.atTarget && !this.loadPending) {
                    this.atTarget = false;
                    this.loadPending = true;
                }
            } else if (state == 101) {
                if (this.curX == this.destX && this.bottomBar == this.destY && this.atTarget && this.animating) {
                    stopMusic();
                    wrapText(this.bounds, panelBytes, 8, headerHeight, SpriteFontCanvas.screenWidth - 24 - 4 - 1, SpriteFontCanvas.screenHeight - (headerHeight << 1), 30, 16711680, 0);
                    if (messages != null) {
                        messages[0] = "";
                        messages[2] = "";
                    }
                    slidePanelsTo(headerHeight, headerHeight, 80, 80);
                    state = 107;
                    this.resumeLine = 0;
                }
            } else if (state == 102) {
                if (this.curX == this.destX && this.bottomBar == this.destY && this.curX == halfHeight << 8 && this.atTarget) {
                    if (!this.needsInit) {
                        unloadLevel();
                        playMusic(0, 0);
                        loadBankHeader((DataInputStream)null);
                        saveGame(1);
                        enterScreen(true);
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
                        this.needsInit = false;
                        requestRepaint();
                        (messages = new String[3])[0] = "";
                        messages[2] = "";
                        setGlyphs(this.menuItems);
                        messages[1] = readString(71);
                        wrapPageText(menuFirst, menuBytes);
                        slidePanelsTo(headerHeight, headerHeight, 80, 80);
                        state = 107;
                    }
                }
            } else if (state == 80) {
                if (this.curX == this.destX && this.bottomBar == this.destY && this.atTarget && this.needsInit) {
                    this.needsInit = false;
                    requestRepaint();
                    (messages = new String[3])[0] = "";
                    messages[2] = "";
                    setGlyphs(this.menuItems);
                    if (this.showVersion) {
                        messages[1] = readString(72);
                        int percentIndex = messages[1].indexOf('%');
                        if (percentIndex != -1) {
                            messages[1] = new StringBuffer().append(messages[1].substring(0, percentIndex)).append(app.getAppProperty("MIDlet-Version")).append(messages[1].substring(percentIndex + 1, messages[1].length())).toString();
                        }
                        wrapPageText(menuSecond, menuBytes);
                    } else {
                        messages[1] = readString(71);
                        wrapPageText(menuFirst, menuBytes);
                    }
                    slidePanelsTo(headerHeight, headerHeight, 80, 80);
                    state = 107;
                }
            } else if (state == 79) {
                if (this.curX == this.destX && this.bottomBar == this.destY && this.atTarget) {
                    slidePanelsTo(0, 0, 80, 80);
                    this.pendingLoad = true;
                    saveGame(1);
                    state = 80;
                }
            } else if (state == 107) {
                int l;
                if (this.curX != this.destX || this.bottomBar == this.destY) {
                    requestRepaint();
                }
                if (this.curX == this.destX && this.bottomBar == this.destY && this.dialogConfirmed) {
                    if (this.levelAdvance) {
                        this.levelAdvance = false;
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
                    if (!this.hudVisible) {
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
                        this.dialogConfirmed = false;
                        imageCache.active = false;
                        addSprite(0, 1025, 0);
                        playMusic(0, 0);
                        slidePanelsTo(0, 0, 80, 80);
                    } else if (this.curX == halfHeight << 8) {
                        this.helpIndex = 0;
                        this.hudVisible = false;
                        this.dialogConfirmed = false;
                        imageCache.reset();
                        ImageCache.screen = 29;
                        stopMusic();
                        this.needsRepaint = true;
                        this.atTarget = false;
                        slidePanelsTo(this.spawnX, this.spawnY, 80, 80);
                        if (this.dialogFirst >= 0 && this.nextState != 105) {
                            showDialogLine();
                        }
                        state = 102;
                    }
                } else if (this.curX == this.destX && this.bottomBar == this.destY && this.exiting && this.chargeTimer < 0) {
                    slidePanelsTo(halfHeight - (cellSize << 1) - cellSize, halfHeight - (cellSize << 1) - cellSize, 80, 80);
                    this.retreating = true;
                    this.exiting = false;
                    this.levelAdvance = false;
                    ImageCache.screen++;
                    l = 0;
                    currentLevel++;
                    for (int l2 = 0; l2 < ImageCache.skippedLevels.length; l2++) {
                        if (currentLevel == ImageCache.skippedLevels[l2]) {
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
                        this.flagValue = phaseCodes[currentLevel];
                    }
                    ImageCache.updateLevelCursor();
                    this.active = true;
                    this.loadPending = false;
                    unloadLevel();
                    if (currentLevel > 11 || l != 0 || currentLevel > this.demoGameLimit && this.demoGameLimit > 0) {
                        unloadLevel();
                        playMusic(0, 0);
                        enterScreen(true);
                        loadBankHeader((DataInputStream)null);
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
                        this.retreating = false;
                        state = 80;
                        saveGame(1);
                    } else {
                        state = 1;
                        saveGame(1);
                    }
                } else if (this.curX >= this.destX && this.bottomBar >= this.destY && this.chargeTimer > 0 && this.finished) {
                    if (this.flagValue == 9216) {
                        state = 99;
                        this.currentWave = 0;
                        setPlayerAction(5);
                    } else {
                        state = 100;
                    }
                    playMusic(0, 1);
                    this.needsRepaint = true;
                    this.retreating = false;
                    this.finished = false;
                    this.holdTicks = 0;
                    this.chargeTimer = 0;
                    slidePanelsTo(0, 0, 80, 80);
                }
            } else if (state == 108 && this.curX == this.destX && this.bottomBar == this.destY && this.atTarget) {
                if (this.frozen || this.alarmed) {
                    if (!this.alarmed && this.frozen) {
                        this.frozen = false;
                        unloadLevel();
                        playMusic(0, 0);
                        enterScreen(true);
                        loadBankHeader((DataInputStream)null);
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
                    this.helpIndex = -1;
                    slidePanelsTo(halfHeight - boundOffset - (cellSize >> 2), halfHeight - boundOffset - (cellSize >> 2), 80, 80);
                    this.dimmed = true;
                }
            }
            if (state == 102 && this.dimmed && this.delayTicks < 0) {
                this.dimmed = false;
                state = this.nextState;
                playMusic(0, 1);
                this.needsRedraw = true;
                this.awaitingSpawn = true;
            }
            if (this.curX > (SpriteFontCanvas.screenHeight >> 2) + 35 && state == 108 && this.curX == this.destX && !this.atTarget) {
                if (mode != 8 && mode != 27) {
                    if (mode == 29) {
                        slidePanelsTo(halfHeight, halfHeight, 80, 80);
                        this.frozen = true;
                    }
                } else {
                    this.playerX = this.saveX;
                    this.bodyCount = -1;
                    this.playerY = this.saveY;
                    anchorX = -1;
                    int l1;
                    for (l1 = 0; l1 < savedFlags.length; l1++) {
                        savedFlags[l1] = flagsCopy[l1];
                    }
                    addSprite(156, 12289, 4);
                    if (this.flagValue == 22528) {
                        resetVehicles();
                    }
                    
                    this.elapsedMs = this.savedMarker;
                    for (l1 = this.depth; l1 >= 0; l1--) {
                        resetUnit(l1);
                    }
                    
                    this.hasAttacked = false;
                    facingLeft2 = this.facingRight;
                    cameraX = this.playerX - halfScreenWidth - ((facingLeft2 ? 1 : -1) * SpriteFontCanvas.screenWidth >> 2);
                    cameraY = this.playerY - floorOffset;
                    this.subX = cameraX << 8;
                    this.subY = cameraY << 8;
                    this.clampX = false;
                    
                    setPlayerAction(5);
                    this.ammo = this.maxHealth;
                    this.cameraTargetY = this.maxHealth;
                    slidePanelsTo(halfHeight, halfHeight, 80, 80);
                    this.dimmed = true;
                    this.needsRepaint = true;
                    this.alarmed = true;
             
                }
            }
            if (this.curX < this.destX && this.leftEdge && (this.active && this.bottomBar <= this.bottomBar || !this.active)) {
                this.needsRedraw = true;
                this.needsRepaint = true;
                this.curX += frameDelta * this.playerWidth;
                if (this.curX >= this.destX) {
                    this.curX = this.destX;
                    if (state == 105) {
                        this.awaitingSpawn = false;
                    }
                }
            }
            if (this.bottomBar < this.destY && this.topEdge) {
                this.bottomBar += frameDelta * this.playerWidth;
                this.needsRedraw = true;
                this.needsRepaint = true;
                if (this.bottomBar > this.destY) {
                    this.bottomBar = this.destY;
                }
            }
            if (this.curX > this.destX && !this.leftEdge) {
                this.needsRedraw = true;
                this.needsRepaint = true;
                this.curX -= frameDelta * this.playerWidth;
                if (this.curX <= this.destX) {
                    this.curX = this.destX;
                }
                this.paused = true;
            }
            if (this.bottomBar > this.destY && !this.topEdge) {
                this.needsRedraw = true;
                this.needsRepaint = true;
                this.bottomBar -= frameDelta * this.playerHeight;
                if (this.bottomBar < this.destY) {
                    this.bottomBar = this.destY;
                }
            }
        }
    }


    public final int getFrameBox(int x, int y, int slot, short[] box, boolean unmirrored, int boxType) {
        this.collisionResult = getFrameBoxes(box, slot, unmirrored ? 0 : 2, boxType);
        if (this.collisionResult < 1) {
            box[2] = -1;
        }
        box[0] += x;
        box[1] += y;
        return this.collisionResult;
    }

    public final void enterScreen(boolean menus) {
        imageCache.active = false;
        if (menus) {
            this.bannerSprites = loadSprites(1030);
            this.pendingLoad = true;
            if (this.sprites == null) {
                this.sprites = loadSprites(1032);
                addPage(1025);
            }
            imageCache.reset();
            if (!this.controller.isPlaying(0)) {
                this.controller.play(0, 1048, -1, 0);
            }
            if (state != 0) {
                this.loadBankHeader((DataInputStream)null);
            }
        } else {
            addSprite(151, 1027, 10);
            this.bannerSprites = null;
        }
    }
    private void moveCamera() {
        int step = frameDelta << 8;
        int targetX;
        int targetY;
        if (this.pendingScroll > 0) {
            targetX = this.pendingScroll;
            targetY = this.pendingFocus;
        } else {
            targetX = this.playerX;
            targetY = this.playerY;
        }
        int lookAhead = 0;
        if (!bossDefeated) {
            if (anchorX >= 0) {
                lookAhead = (SpriteFontCanvas.screenWidth >> 1) - anchorOffset;
            } else {
                int dir = facingLeft2 && this.pendingScroll < 0 ? 1 : -1;
                lookAhead = SpriteFontCanvas.screenWidth * dir >> 2;
                if (anchorMode == 122) {
                    lookAhead = 0;
                }
            }
        }
        int targetCamX = targetX - halfScreenWidth + lookAhead;
        for (int i = this.lastIndex - 1; i >= 0; i--) {
            if (containsPoint(this.obstacleX[i], this.obstacleY[i], cameraX, cameraY, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight)) {
                if (!this.obstacleSolid[i]) {
                    if (this.obstacleVertical[i] && (this.playerX < this.obstacleX[i] && this.playerX > this.obstacleX[i] - SpriteFontCanvas.screenWidth || state == 105)) {
                        int maxCamX = this.obstacleX[i] - SpriteFontCanvas.screenWidth;
                        if (maxCamX < targetCamX) {
                            targetCamX = maxCamX;
                        }
                    } else if (!this.obstacleVertical[i] && (this.playerX > this.obstacleX[i] && this.playerX < this.obstacleX[i] + SpriteFontCanvas.screenWidth || state == 105)) {
                        int minCamX = this.obstacleX[i];
                        if (minCamX > targetCamX) {
                            targetCamX = minCamX;
                        }
                    }
                } else if (this.obstacleVertical[i] && (this.playerY < this.obstacleY[i] && this.playerY > this.obstacleY[i] - SpriteFontCanvas.screenHeight + 5 || state == 105)) {
                    int maxTargetY = this.obstacleY[i] - SpriteFontCanvas.screenHeight + 5 + floorOffset;
                    if (maxTargetY < targetY) {
                        targetY = maxTargetY;
                    }
                } else if (!this.obstacleVertical[i] && (this.playerY > this.obstacleY[i] && this.playerY < this.obstacleY[i] + SpriteFontCanvas.screenHeight || state == 105)) {
                    int minTargetY = this.obstacleY[i] + floorOffset;
                    if (minTargetY > targetY) {
                        targetY = minTargetY;
                    }
                }
            }
        }
        if (this.pendingScroll > 0) {
            targetY = this.pendingFocus;
            targetCamX = this.pendingScroll - halfScreenWidth;
        }
        targetY -= floorOffset;
        int dx = (targetCamX - cameraX) * frameDelta;
        int dy = (targetY - cameraY) * frameDelta;
        if (abs(dx) > step) {
            dx = dx > 0 ? step : -step;
        }
        if (abs(dy) > step) {
            dy = dy > 0 ? step : -step;
        }
        this.subX += dx;
        this.subY += dy;
        int newCamX = this.subX >> 8;
        int newCamY = this.subY >> 8;
        cameraX = newCamX;
        cameraY = newCamY;
        if (this.pendingScroll < 0) {
            // camera shake: alternate the offset sign and shrink it every bounceDelay
            if (this.bounceCount != 0) {
                int newBounceTime = this.bounceTimer + 0;
                if (newBounceTime >= this.bounceDelay) {
                    cameraY += this.bounceCount;
                    cameraX = cameraX + this.bounceCount * ((randomSeed & 1) == 1 ? -1 : 1);
                    this.bounceCount += this.bounceCount < 0 ? 1 : -1;
                    this.bounceCount = -this.bounceCount;
                    this.bounceTimer = 0;
                } else {
                    this.bounceTimer += frameDelta;
                }
            } else {
                this.bounceTimer = 0;
            }
        } else if (dx == 0 || this.moveTimer > 3500) {
            this.pendingScroll = -1;
            this.pendingFocus = -1;
            this.needsRepaint = true;
            this.moveTimer = 0;
        } else {
            this.moveTimer += frameDelta;
        }
        if (cameraX < 0) {
            cameraX = 0;
            this.subX = 0;
        }
        if (cameraX >= this.maxX) {
            cameraX = this.maxX;
            this.subX = this.maxX << 8;
        }
        if (cameraY < 0) {
            cameraY = 0;
            this.subY = 0;
        }
        if (cameraY >= this.maxY) {
            cameraY = this.maxY;
            this.subY = this.maxY << 8;
        }
    }
    private void showDialogLine() {
        this.autoCam = false;
        this.bounds[0] = -1;
        this.bounds[1] = this.dialogFirst;
        (messages = new String[3])[0] = "";
        messages[1] = readString(this.bounds[1]);
        setGlyphs(this.menuItems);
        if (messages[1].charAt(0) == '!') {
            if (messages[1].charAt(1) == '1') {
                facingLeft2 = false;
            } else {
                facingLeft2 = true;
            }
            state = 105;
            this.awaitingSpawn = true;
            if (questDone) {
                setPlayerAction(this.buffer[this.bits1Idx]);
            } else {
                setPlayerAction(89);
                this.bits1Idx--;
            }
            if (this.headerIndex != -1 && (this.lowByte >= 0 || this.highByte >= 0)) {
                setUnitAction(this.bulletY[this.pathIndex], this.headerIndex);
                return;
            }
        } else {
            if (messages[1].charAt(0) == '^') {
                this.helpIndex = SpriteFontCanvas.parseIntOr(messages[1].substring(1, 2), 0);
            } else {
                this.helpIndex = -1;
            }
            messages[1].charAt(0);
            if (messages[1].charAt(0) == '*') {
                if (messages[1].length() != 1) {
                    this.levelAdvance = true;
                    this.animating = true;
                    slidePanelsTo(halfHeight, halfHeight, 80, 80);
                } else {
                    this.advancing = true;
                }
                this.pendingLoad = true;
                return;
            }
            this.animating = false;
            wrapText(this.bounds, panelBytes, 8, 0, SpriteFontCanvas.screenWidth - 24 - 4 - 1, cellSize * 5 + boundOffset, 30, 16711680, 0);
        }
    }


   public final void renderFrame(Graphics graphics) {
      switch (state) {
      case 0:
         if (this.offset > 0) {
            if (!this.showBannerSprites) {
               this.clearScreen(graphics);
               graphics.drawImage(this.backdrop, getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               this.clearScreen(graphics);
               if (!texturesReady) {
                  this.bannerSprites[0].drawAt(graphics, SpriteFontCanvas.screenWidth >> 1, 0, 0);
               } else {
                  this.drawFrame(graphics, this.bannerSprites, 0, SpriteFontCanvas.screenWidth >> 1, halfHeight, 0);
               }
            }

            if (!hideBanner && this.offset <= 14 && this.autoAdvance) {
               this.drawProgressBar(graphics, this.offset, 14);
               return;
            }
         }
         break;
      case 1:
      case 80:
      case 109:
         if (this.demoEnabled) {
            this.drawString(graphics, this.readString(8), halfWidth, cellSize, Graphics.TOP | Graphics.HCENTER);
         }

         if (!this.retreating && state != 1) {
            imageCache.paint(graphics);
            if (this.demoEnabled && state == 80) {
               if (blinkCounter % 10 > 5) {
                  this.drawString(graphics, this.readString(8), halfWidth, this.height - 14 - boundOffset, Graphics.BOTTOM | Graphics.HCENTER);
               }

               ++blinkCounter;
               if (blinkCounter > 2000) {
                  blinkCounter = 0;
               }
            }
         }

         this.drawOverlay(graphics);
         if (state == 109 && this.curX == this.destX && this.bottomBar == this.destY && !this.atTarget) {
            this.drawSoftKeys(graphics, 28, 29);
         }
         break;
      case 8:
         this.clearScreen(graphics);
         this.drawText(graphics, false);
         this.drawOverlay(graphics);
         this.needsRepaint = true;
         this.drawSoftKeys(graphics, 28, 29);
         break;
      case 78:
         pauseDisabled = true;
         if (this.offset == 0) {
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            graphics.setColor(16777215);
            graphics.setFont(Font.getDefaultFont());
            graphics.drawString("...", this.width - Font.getDefaultFont().stringWidth("...") >> 1, this.height - Font.getDefaultFont().getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
            this.offset = 1;
         } else if (this.offset == 2) {
            this.clearScreen(graphics);

            for (int item = 0; item < menuItemIds.length; ++item) {
               this.drawString(graphics, this.readString(menuItemIds[item]), this.width >> 1, (getScreenHeight() - 14 - 4 * menuItemIds.length * boundOffset >> 1) + boundOffset * (4 * (item + 1) - 3), Graphics.TOP | Graphics.HCENTER);
               if (menuCursor == item) {
                  this.gateSprites[4].drawAt(graphics, (this.width >> 1) - 40, (getScreenHeight() - 14 - 4 * menuItemIds.length * boundOffset >> 1) + boundOffset * (4 * (item + 1) - 3) + 10, 0);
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
         if (state == 100 && this.curX <= 0 && !this.needsRepaint && !this.needsRedraw) {
            this.setClipRegion(graphics, 0, this.lives, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight - this.lives - this.energy);
         } else {
            this.needsRepaint = true;
            this.needsRedraw = true;
            this.clipToView(graphics);
         }

         graphics.translate(0, this.lives);
         this.renderer.drawMap(graphics);
         graphics.translate(0, -this.lives);
         graphics.translate(-cameraX, -(cameraY - this.lives));

         // each layer is drawn only where its extent overlaps the view
         for (int index = frameTotal; index >= 0; --index) {
            if (this.frameCount[index] >= 0) {
               int spriteX = frameStartX[index];
               int spriteY = frameStartY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.frameDelay[index] >= 0 && viewY + this.frameDuration[index] >= 0 && viewX - this.frameDelay[index] <= SpriteFontCanvas.screenWidth && viewY - this.frameDuration[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.propSprites, index + 19, spriteX, spriteY, 0);
               }
            }
         }

         for (int index = effectTotal; index >= 0; --index) {
            if (this.effectKind[index] >= 0) {
               int spriteX = this.pickupY[index];
               int spriteY = pickupType[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.effectDuration[index] >= 0 && viewY + this.effectTime[index] >= 0 && viewX - this.effectDuration[index] <= SpriteFontCanvas.screenWidth && viewY - this.effectTime[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.actorImages, index + 99, spriteX, spriteY, 0);
               }
            }
         }

         for (int index = enemyCount; index >= 0; --index) {
            if (this.enemyIds[index] >= 0) {
               int spriteX = cellStartX[index];
               int spriteY = this.cellY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.cellHeight[index] >= 0 && viewY + this.cellWidth[index] >= 0 && viewX - this.cellHeight[index] <= SpriteFontCanvas.screenWidth && viewY - this.cellWidth[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.animations, index + 39, spriteX, spriteY, 0);
               }
            }
         }

         for (int index = this.beamCount; index >= 0; --index) {
            if (this.beamAlive[index] >= 0) {
               int spriteX = beamX[index];
               int spriteY = this.beamY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + (beamWidth[index] << 1) >= 0 && viewY + this.beamHeight[index] >= 0 && viewX - beamWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.beamHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.bannerImages, index + 130, spriteX, spriteY, 0);
               }
            }
         }

         if (this.pickups != null) {
            for (int index = this.pickups.length - 1; index >= 0; --index) {
               int spriteX = this.pickupX[index];
               int spriteY = this.sceneY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.pickupWidth[index] >= 0 && viewY + this.pickupHeight[index] >= 0 && viewX - this.pickupWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.pickupHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.backdropSprites, index + 160, spriteX, spriteY, 0);
                  graphics.setColor(255, 0, 0);
                  this.getFrameBox(spriteX, spriteY, index + 160, this.aimRect, true, 0);
                  // health bar, at most 24 pixels wide, above the sprite
                  int healthWidth = (this.hp[index] << 8) / this.pickupMaxHealth[index] * 24 >> 8;
                  graphics.fillRect(this.aimRect[0] + (this.aimRect[2] >> 1) - (healthWidth >> 1), this.aimRect[1] - 7, healthWidth, 2);
               }
            }
         }

         for (int index = this.crateCount; index >= 0; --index) {
            int spriteX = crateX[index];
            int spriteY = this.crateY[index];
            int viewX = spriteX - cameraX;
            int viewY = spriteY - cameraY;
            if (viewX + this.crateWidth[index] >= 0 && viewY + this.crateHeight[index] >= 0 && viewX - this.crateWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.crateHeight[index] <= SpriteFontCanvas.screenHeight) {
               this.drawFrame(graphics, this.crateSprites, index + 129, spriteX, spriteY, 0);
            }
         }

         if (!this.bossDefeated && anchorMode != 52 && anchorMode != 51) {
            this.drawUnits(graphics);
            this.drawPlayer(graphics);
         } else {
            this.drawPlayer(graphics);
            this.drawUnits(graphics);
         }

         for (int index = this.bodyCount; index >= 0; --index) {
            int spriteX = bodyX[index] >> 8;
            int spriteY = bodyY[index] >> 8;
            int viewX = spriteX - cameraX;
            int viewY = spriteY - cameraY;
            if (viewX + this.gateSprites[bodyType[index]].width >= 0 && viewY + this.gateSprites[bodyType[index]].height >= 0 && viewX - this.gateSprites[bodyType[index]].width <= SpriteFontCanvas.screenWidth && viewY - this.gateSprites[bodyType[index]].height <= SpriteFontCanvas.screenHeight) {
               switch (bodyType[index]) {
               case 1:
                  this.gateSprites[10].drawAt(graphics, spriteX, spriteY, 0);
                  break;
               case 2:
                  this.gateSprites[9].drawAt(graphics, spriteX, spriteY, 0);
                  break;
               case 3:
               case 4:
                  this.gateSprites[12].drawAt(graphics, spriteX, spriteY, 0);
                  break;
               case 5:
                  this.gateSprites[bodySubtype[index]].drawAt(graphics, spriteX, spriteY, 0);
                  break;
               default:
                  break;
               }
            }
         }

         for (int index = this.effectTop; index >= 0; --index) {
            if (effectIds[index] >= 0) {
               this.drawFrame(graphics, this.effectImg, effectIds[index] + 4, this.effectX[index], this.effectY[index], this.effectFlags[index]);
            }
         }

         for (int index = actorTotal; index >= 0; --index) {
            if (this.actorIndex[index] >= 0) {
               int spriteX = this.actorX[index];
               int spriteY = actorY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.bubbleWidth[index] >= 0 && viewY + this.bubbleHeight[index] >= 0 && viewX - this.bubbleWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.bubbleHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.enemySprites, index + 59, spriteX, spriteY, 0);
               }
            }
         }

         graphics.translate(cameraX, cameraY - this.lives);
         if (state == 100 || state == 99) {
            if (this.menuOpen && (this.targetKind == 1 && facingLeft2 || this.targetKind == 2 && !facingLeft2 || this.targetKind == 0) && containsPoint(this.playerX, this.playerY, cameraX, cameraY, this.width, this.height) || this.messageTimer >= 0 && !this.bossDefeated || waveTimer >= 0 && anchorMode == 80) {
               graphics.translate(-cameraX, -(cameraY - this.lives));
               this.drawFrame(graphics, this.itemSprites, 150, this.playerX + this.scrollTotalX, this.playerY - this.hintHeight - (this.hintHeight >> 2) + this.scrollTotalY, 0);
               graphics.translate(cameraX, cameraY - this.lives);
            }

            if (this.sfxMuted) {
               int seconds = this.elapsedMs / 1000;
               int minutes = seconds / 60;
               int remainder = seconds % 60;
               this.drawFrame(graphics, countdownSprites, 156, SpriteFontCanvas.screenWidth >> 1, 0, 0);
               if (this.elapsedMs < 5000) {
                  this.advanceSprite(156, frameDelta);
               }

               short[] timerBox = new short[8];
               this.getFrameBoxes(timerBox, 156, 0, 0);
               this.drawString(graphics, new StringBuffer().append(minutes).append(":").append(remainder < 10 ? new StringBuffer().append("0").append(remainder).toString() : new StringBuffer().append("").append(remainder).toString()).toString(), timerBox[0] + (SpriteFontCanvas.screenWidth >> 1), timerBox[1], Graphics.HCENTER);
            }
         }

         if (state != 101) {
            this.drawHud(graphics);
         }

         this.drawOverlay(graphics);
         if (state == 101 && this.curX >= this.destX && !this.animating) {
            this.drawText(graphics, false);
         }

         switch (state) {
         case 99:
         case 100:
            this.needsRepaint = false;
            break;
         case 101:
            if (this.autoCam) {
               this.drawSoftKeys(graphics, 87, 94);
            } else {
               this.drawSoftKeys(graphics, -1, -1);
            }
            break;
         case 102:
            if (this.curX == this.destX && !this.atTarget) {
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
         if (this.isRepaintRequested()) {
            this.clearScreen(graphics);
            this.drawText(graphics, true);
         }

         this.drawOverlay(graphics);
         if (state == 107 && this.curX <= headerHeight << 8) {
            if (!this.animating) {
               this.drawSoftKeys(graphics, -1, 2);
            } else if (this.chargeTimer > 0) {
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

   private void drawOverlay(Graphics graphics) {
      int top = this.curX >> 8;
      int bottom = this.bottomBar >> 8;
      if (top > 0) {
         if ((!this.atTarget || this.dimmed || this.frozen || this.hudVisible || this.alarmed) && (state == 108 || state == 1 || state == 109)) {
            graphics.setColor(0);
            graphics.fillRect(0, top + 1, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight - (bottom << 1) - 1);
            if (state == 108) {
               if (this.bonusShown) {
                  this.drawString(graphics, this.readString(80), halfWidth, halfHeight + boundOffset + (cellSize >> 3), Graphics.BOTTOM | Graphics.HCENTER);
               } else if (this.sfxMuted) {
                  this.drawString(graphics, this.readString(104), halfWidth, halfHeight + boundOffset + (cellSize >> 3), Graphics.BOTTOM | Graphics.HCENTER);
               } else if (this.ammo <= 0) {
                  this.drawString(graphics, this.readString(86), halfWidth, halfHeight + boundOffset + (cellSize >> 3), Graphics.BOTTOM | Graphics.HCENTER);
               }
            } else if (state == 1) {
               this.setGlyphs(this.menuItems);
               this.drawString(graphics, this.readString(54 + currentLevel), halfWidth, halfHeight - boundOffset, Graphics.BOTTOM | Graphics.HCENTER);
               this.drawString(graphics, this.readString(39), halfWidth, halfHeight + boundOffset, Graphics.BOTTOM | Graphics.HCENTER);
               this.drawProgressBar(graphics, this.holdTicks, 11);
            }
         }

         graphics.setColor(855564);
         graphics.fillRect(0, 0, SpriteFontCanvas.screenWidth, top);
         graphics.setColor(11185580);
         graphics.drawLine(0, top - 1, SpriteFontCanvas.screenWidth, top - 1);
         graphics.setColor(5002839);
         graphics.drawLine(0, top, SpriteFontCanvas.screenWidth, top);
         graphics.drawLine(0, top - 1, SpriteFontCanvas.screenWidth, top - 1);
         graphics.setColor(855564);
         graphics.fillRect(0, SpriteFontCanvas.screenHeight - bottom, SpriteFontCanvas.screenWidth, bottom);
         graphics.setColor(11185580);
         graphics.drawLine(0, SpriteFontCanvas.screenHeight - bottom, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight - bottom);
         graphics.setColor(5002839);
         graphics.drawLine(0, SpriteFontCanvas.screenHeight - bottom + 1, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight - bottom + 1);
         if (!this.atTarget && state == 108) {
            this.drawSoftKeys(graphics, 95, 45);
         }
      }

      if (state == 80) {
         switch (imageCache.state) {
         case 0:
         case 1:
            if (!this.atTarget) {
               this.drawSoftKeys(graphics, 0, 1);
            }
            break;
         case 8:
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


    private void drawHud(Graphics graphics) {
        if (!needsRedraw) return;
        needsRedraw = false;
        clearScreen(graphics);

        // Draw HUD background
        drawPage(graphics, countdownSprites, 12289, 4, 0, SpriteFontCanvas.screenHeight, 0);
        drawPage(graphics, countdownSprites, 12289, 5, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight, 0);
        int[] frameBounds = new int[4];
        getFrameBoundsForPage(countdownSprites, 12289, 4, 0, frameBounds);
        int middleStart = frameBounds[2];
        getFrameBoundsForPage(countdownSprites, 12289, 6, 0, frameBounds);
        int step = frameBounds[2];
        getFrameBoundsForPage(countdownSprites, 12289, 5, 0, frameBounds);
        int end = SpriteFontCanvas.screenWidth - frameBounds[2];
        for (int x = middleStart; x < end; x += step)
            drawPage(graphics, countdownSprites, 12289, 6, x, SpriteFontCanvas.screenHeight, 0);
        drawPage(graphics, countdownSprites, 12289, 5, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight, 0);

        // Health bar
        getFrameBoundsForPage(countdownSprites, 12289, 0, 0, frameBounds);
        int topTileWidth = frameBounds[2];
        for (int x = 0; x < SpriteFontCanvas.screenWidth; x += topTileWidth)
            drawPage(graphics, countdownSprites, 12289, 0, x, 0, 0);
        getFrameBoundsForPage(countdownSprites, 12289, 1, 0, frameBounds);
        int barStart = frameBounds[0] + frameBounds[2];
        drawPage(graphics, countdownSprites, 12289, 1, 0, 0, 0);
        getFrameBoundsForPage(countdownSprites, 12289, 2, 0, frameBounds);
        int barPieceWidth = frameBounds[2];
        int barX;
        for (barX = barStart; barX < SpriteFontCanvas.screenWidth - barPieceWidth; barX += barPieceWidth)
            drawPage(graphics, countdownSprites, 12289, 2, barX, 0, 0);
        drawPage(graphics, countdownSprites, 12289, 3, barX, 0, 0);
        barX -= barStart;
        int green = ammo * 50 >> 8;
        int fillW = (ammo << 8) / maxHealth * barX >> 8;
        graphics.setColor(255 - green, green, 0);
        graphics.fillRect(barStart, GameScreen.barY, fillW, 2);

        // Bottom bar
        drawPage(graphics, countdownSprites, 12289, 7, SpriteFontCanvas.screenWidth >> 1, SpriteFontCanvas.screenHeight, 0);
        if (iconSpacing <= 0) {
            getFrameBoundsForPage(countdownSprites, 12289, 7, 0, frameBounds);
            iconSpacing = frameBounds[2];
        }
        if (bgmPending) {
            drawFrame(graphics, countdownSprites, 155, SpriteFontCanvas.screenHeight, 0, 0);
        } else {
            // Row of icons, odd ones drawn one pixel higher
            for (int k = 0; k < GameScreen.savedFlags[currentWave]; k += 2)
                countdownSprites[7].draw(graphics, (SpriteFontCanvas.screenWidth >> 1) - (iconSpacing >> 1) + k * countdownSprites[7].width, SpriteFontCanvas.screenHeight, 0);
            for (int k = 1; k < GameScreen.savedFlags[currentWave]; k += 2)
                countdownSprites[7].draw(graphics, (SpriteFontCanvas.screenWidth >> 1) - (iconSpacing >> 1) + k * countdownSprites[7].width, SpriteFontCanvas.screenHeight - 1, 0);
        }
        countdownSprites[2 + currentWave].draw(graphics, 0, SpriteFontCanvas.screenHeight, 0);
        countdownSprites[1].draw(graphics, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight, 0);

        if (bgmPending) {
            if (state != 102) {
                barFill += frameDelta;
                advanceSprite(155, frameDelta);
            }
            drawFrame(graphics, countdownSprites, 155, SpriteFontCanvas.screenWidth >> 1, SpriteFontCanvas.screenHeight, 0);
            int timeBarWidth = (barFill << 8) / GameScreen.maxTimes[currentWave] * GameScreen.barWidth >> 8;
            graphics.setColor(255, 10, 15);
            graphics.fillRect(GameScreen.barLeft, GameScreen.barTop, timeBarWidth, 2);
        } else {
            barFill = 0;
        }
    }

    private void drawUnits(Graphics g) {
        for (int idx = this.depth; idx >= 0; idx--) {
            if (actorHp[idx] < 0) continue;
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
            if ((hasAttacked && bonusShown) || (GameScreen.fallCounts[idx] & 1) != 0) {
                if (flagValue != 9216) {
                    g.setColor(255, 0, 0);
                    int healthWidth = ((GameScreen.unitHealth[idx] << 8) / GameScreen.unitMaxHealth[idx] * 24) >> 8;
                    if (healthWidth <= 0 && GameScreen.unitHealth[idx] >= 0) healthWidth = 1;
                    g.fillRect(GameScreen.unitX[idx] - (healthWidth >> 1), unitY[idx] - actorHeight[idx] - 7, healthWidth, 2);
                }
            }
            drawFrame(g, actorKind[idx] == lowByte ? layerImages : cursorFrames, idx + 114, GameScreen.unitX[idx], unitY[idx], faceRight ? 0 : 2);
        }
    }

    private void drawPlayer(Graphics graphics) {
        drawFrame(graphics, gateFrames, 157, playerX, playerY, GameScreen.facingLeft2 ? 0 : 2);
    }


    // Loads the level one step per call; holdTicks selects the step.
    private void loadLevel(byte[] data, boolean unused) {
        switch (holdTicks) {
            case 0: {
                // Clear previous level dependencies
                renderer = null;
                tileFlags = null;
                tileIndices = null;
                headerIndex = -1;
                for (int i = 0; i < 15; i++) {
                    effectIds[i] = -1;
                }

                // Parse level file
                pendingData = data;
                readA = 0;
                readB = 0;
                readC = 0;

                // Metadata
                readBits(1);
                readBits(10);

                chargeTimer = readBits(10);
                facingLeft2 = readBits(1) != 1;
                facingRight = facingLeft2;
                lowByte = (byte) (readBits(3) - 1);
                highByte = (byte) (readBits(3) - 1);
                bonusShown = readBits(1) == 1;
                levelFlags[0] = readBits(1) == 1;
                levelFlags[1] = readBits(1) == 1;
                levelFlags[2] = readBits(1) == 1;
                levelFlags[3] = readBits(1) == 1;
                levelFlags[4] = readBits(1) == 1;
                currentWave = readBits(3);

                // Map header
                readBits(1);
                objectCount = readBits(16);
                codeBits = readBits(4);

                // Codebook (tile indices)
                int[] typeTiles = new int[objectCount];
                for (int i = 0; i < objectCount; i++) {
                    typeTiles[i] = readBits(codeBits);
                }
                codeWidth = bitsFor(objectCount);

                // Tile data
                mapCols = readBits(16);
                mapHeight = readBits(16);
                scaledCols = 15 * mapCols;
                scaledRows = 15 * mapHeight;

                maxX = scaledCols - screenWidth;
                maxY = scaledRows - screenHeight;

                tileCount = mapCols * mapHeight;
                tileFlags = new short[tileCount];
                tileIndices = new byte[tileCount];

                for (int i = 0; i < tileIndices.length; i++) {
                    tileIndices[i] = (byte) readBits(codeWidth);
                }

                // Tile image
                int imageIndex = readBits(8);

                // Tile flags, one set a tile type
                short[] typeFlags = new short[objectCount];
                for (int tileType = 0; tileType < objectCount; tileType++) {
                    for (int bit = 0; bit < 1; bit++) {
                        if (readBits(1) == 1) {
                            typeFlags[tileType] |= 1 << bit;
                        }
                    }
                }

                background = loadPageImage(imageIds[imageIndex], null);

                // Create renderer with level dimensions
                renderer = Renderer.create(screenWidth, screenHeight - lives - energy);
                renderer.setGrid(mapCols, mapHeight, background, 15, 15);

                int cell = 0;
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapCols; x++) {
                        renderer.setTile(x, y, 1 + typeTiles[tileIndices[cell] & 0xff]);
                        tileFlags[cell] = typeFlags[tileIndices[cell] & 0xff];
                        cell++;
                    }
                }

                tileIndices = null; // no longer needed
                objectCount = readBits(10);
                pixelCols = mapCols * 15;
                pixelRows = mapHeight * 15;
                indexBits = bitsFor(pixelCols * pixelRows + 1);
                pixelCols = mapCols * 15;
                pixelRows = mapHeight * 15;
                break;
            }
            case 2:
                if (flagValue == 22528) {
                    crateSprites = loadSpritesWithPatch(6147, null);
                    addPage(6145);
                }
                bannerImages = loadSpritesWithPatch(3075, null);
                break;
            case 3: {
                gateFrames = loadSpritesWithPatch(28673, null);
                short[] barBox = new short[5];
                getFrameBoxesForPage(barBox, 12289, 7, 0, 1);
                barLeft = barBox[0] + (screenWidth >> 1);
                barTop = barBox[1] + screenHeight;
                barWidth = barBox[2];
                break;
            }
            case 4:
                if (flagValue == 22528) {
                    backdropSprites = loadSpritesWithPatch(6146, null);
                }
                addPage(6144);
                break;
            case 5:
                // Load layerImages and cursorFrames
                if (lowByte >= 0) {
                    if (flagValue == 9216) {
                        layerImages = loadSpritesWithPatch(1033, null);
                        addPage(1026);
                    } else {
                        layerImages = loadSpritesWithPatch(stepTable[lowByte], null);
                        addPage(tileTypes[lowByte]);
                    }
                }
                if (highByte >= 0) {
                    cursorFrames = loadSpritesWithPatch(stepTable[highByte], null);
                    addPage(tileTypes[highByte]);
                }
                break;
            case 6:
                animations = loadSpritesWithPatch(5123, null);
                break;
            case 7:
                actorImages = loadSpritesWithPatch(5122, null);
                break;
            case 8:
                // Initialize HUD
                if (bonusShown) {
                    controller.configure(1, 15360, -1, 0);
                } else {
                    controller.configure(1, 17408, -1, 0);
                }
                controller.configure(2, 17409, 1, 0);
                break;
            case 9:
                propSprites = loadSpritesWithPatch(3077, null);
                enemySprites = loadSpritesWithPatch(3076, null);
                effectImg = loadSpritesWithPatch(7169, null);
                break;
            default:
                break;
        }

        if (holdTicks == 10) {
            itemCount = 0;
            renderer.allocate(100);
            actionTimer = 0;
            // Each object group: type, count, then delta-coded positions
            while (objectCount-- > 0) {
                int type = readBits(10);
                int count = readBits(16);
                int x = 0;
                itemX = new int[count];
                itemY = new int[count];
                int y = 0;
                for (int i = 0; i < count; i++) {
                    x += readBits(indexBits);
                    while (x >= pixelCols) {
                        x -= pixelCols;
                        y++;
                    }
                    itemX[i] = x;
                    itemY[i] = y;
                }
                switch (type) {
                    case 0:
                        blinkFlags = new boolean[count];
                        candidateX = new int[count];
                        candidateY = new int[count];
                        for (int j = 0; j < count; j++) {
                            candidateX[j] = itemX[j];
                            candidateY[j] = itemY[j];
                        }
                        break;

                    case 4:
                        pickupX = new int[count];
                        sceneY = new int[count];
                        pickups = new int[count];
                        pickupWidth = new int[count];
                        pickupHeight = new int[count];
                        hp = new int[count];
                        pickupMaxHealth = new int[count];
                        pointStartX = new int[count];
                        pointStartY = new int[count];
                        pointStartSpeed = new int[count];
                        for (int j = 0; j < count; j++) {
                            pickupX[j] = itemX[j];
                            sceneY[j] = itemY[j];
                            pickups[j] = readBits(3) << 1;
                            hp[j] = readBits(16);
                            addSprite(j + 160, 6144, pickups[j]);
                            getFrameBounds(backdropSprites, j + 160, 0, 0, 0, coordsOut);
                            pickupWidth[j] = coordsOut[2];
                            pickupHeight[j] = coordsOut[3];
                            pointStartX[j] = pickupX[j];
                            pointStartY[j] = sceneY[j];
                            pickupMaxHealth[j] = hp[j];
                            pointStartSpeed[j] = pickups[j];
                        }
                        break;

                    case 5:
                        effPhaseStart = new int[count];
                        startY = new int[count];
                        endX = new int[count];
                        endY = new int[count];
                        flags = new int[count];
                        hitSlots = new int[count];
                        for (int j = 0; j < count; j++) {
                            effPhaseStart[j] = itemX[j];
                            startY[j] = itemY[j];
                            endX[j] = readBits(10) * 15;
                            endY[j] = readBits(10) * 15;
                            flags[j] = readBits(10) * 15;
                            hitSlots[j] = readBits(10) * 15;
                        }
                        break;

                    case 6:
                        lastIndex = count;
                        obstacleSolid = new boolean[count];
                        obstacleVertical = new boolean[count];
                        obstacleX = new int[count];
                        obstacleY = new int[count];
                        for (int j = 0; j < count; j++) {
                            obstacleX[j] = itemX[j];
                            obstacleY[j] = itemY[j];
                            obstacleSolid[j] = readBits(1) == 1;
                            obstacleVertical[j] = readBits(1) == 1;
                        }
                        break;

                    case 9:
                        for (int j = 0; j < 40; j++) {
                            buffer[j] = readBits(10);
                        }
                        for (int j = 0; j < 40; j++) {
                            bulletY[j] = readBits(10);
                        }
                        break;

                    case 10:
                        beamAlive = new int[count];
                        baseX = new int[count];
                        baseY = new int[count];
                        beamX = new int[count];
                        beamY = new int[count];
                        beamWidth = new int[count];
                        beamHeight = new int[count];
                        cols = new byte[count];
                        rows = new byte[count];
                        beamActive = new boolean[count];
                        beamPierce = new boolean[count];
                        bonus = new int[count];
                        for (int j = 0; j < count; j++) {
                            beamCount = j;
                            beamAlive[j] = readBits(3) << 1;
                            beamActive[j] = readBits(1) == 1;
                            beamPierce[j] = readBits(1) == 1;
                            bonus[j] = readBits(10) - 1;
                            addSprite(j + 130, 3072, beamAlive[j]);
                            getFrameBounds(bannerImages, j + 130, 0, 0, 0, coordsOut);
                            beamX[j] = itemX[j];
                            beamY[j] = itemY[j];
                            baseX[j] = itemX[j] / 15;
                            baseY[j] = itemY[j] / 15;
                            beamWidth[j] = coordsOut[2];
                            beamHeight[j] = coordsOut[3];
                            cols[j] = (byte) (beamWidth[j] / 15);
                            rows[j] = (byte) (beamHeight[j] / 15);

                            int col = baseX[j];
                            int row = baseY[j];
                            if (!advanceSprite(j + 130, 1)) {
                                addBlockToMap(j, 2);
                                removeBlock(j);
                            } else {
                                for (int dx = 0; dx < cols[j]; dx++) {
                                    for (int dy = 1; dy <= rows[j]; dy++) {
                                        setTileFlags(col + dx, row - dy, 1);
                                    }
                                }
                            }
                        }
                        break;

                    case 11:
                        doorX = new int[count];
                        doorY = new int[count];
                        doorState = new int[count];
                        doorKind = new int[count];
                        doorSpanX = new int[count];
                        doorSpanY = new int[count];
                        doorTotal = count - 1;
                        for (int j = 0; j < count; j++) {
                            doorX[j] = itemX[j] / 15;
                            doorY[j] = itemY[j] / 15;
                            doorState[j] = readBits(10);
                            doorKind[j] = readBits(3);
                            doorSpanX[j] = readBits(10);
                            doorSpanY[j] = readBits(10);
                            for (int dx = 0; dx <= doorSpanX[j]; dx++) {
                                for (int dy = 0; dy <= doorSpanY[j]; dy++) {
                                    setTileFlags(doorX[j] + dx, doorY[j] + dy, 128);
                                }
                            }
                        }
                        break;

                    case 13:
                        for (int j = 0; j < count; j++) {
                            int span = readBits(10);
                            int col = itemX[j] / 15;
                            int row = itemY[j] / 15;
                            for (int i = 0; i <= span; i++) {
                                setTileFlags(col + i, row, 64);
                            }
                        }
                        break;

                    case 14:
                    case 15:
                    case 16: {
                        // Load enemies
                        Sprite[] frames;
                        int page;
                        if (type == 14) {
                            if (flagValue == 9216) {
                                frames = layerImages;
                                page = 1026;
                            } else {
                                frames = layerImages;
                                page = tileTypes[lowByte];
                            }
                        } else {
                            frames = cursorFrames;
                            page = tileTypes[highByte];
                        }
                        if (depth < 0) {
                            depth = 0;
                        }

                        for (int j = depth; j < depth + count; j++) {
                            actorHp[j] = j;
                            unitX[j] = itemX[j - depth];
                            unitY[j] = itemY[j - depth];
                            cellX[j] = unitX[j] / 15;
                            actorCellY[j] = (unitY[j] - 1) / 15;
                            setTileFlags(cellX[j], actorCellY[j] - 1, 2);
                            actorType[j] = 2;
                            actorHp[j] = j;
                            if (type == 14) {
                                actorKind[j] = lowByte;
                            } else {
                                actorKind[j] = highByte;
                            }
                            actorBlockTimer[j] = 0;
                            homeX[j] = unitX[j];
                            homeY[j] = unitY[j];
                            subY2[j] = unitY[j] - actorCellY[j] * 15 << 8;
                            respawnCount[j] = (byte) readBits(3);
                            fallCounts[j] = 0;
                            unitDirNext[j] = respawnCount[j];
                            actorStartEnergy[j] = readBits(10) * 1000;
                            headerIndex = readBits(1) == 1 ? j : headerIndex;
                            respawnTimer[j] = actorStartEnergy[j];
                            unitMaxHealth[j] = readBits(16);
                            unitHealth[j] = unitMaxHealth[j];
                            actorRange[j] = (short) readBits(10);
                            unitTeam[j] = (byte) readBits(10);
                            actorFacing[j] = readBits(1) != 1;
                            prevGrounded[j] = actorFacing[j];

                            byte firstDrop = (byte) readBits(10);
                            bonusFlags[j] = 0;
                            if (firstDrop != 0) {
                                bonusFlags[j] = (short) (firstDrop + 1);
                            }
                            short secondDrop;
                            if ((secondDrop = (short) ((byte) readBits(10) - 1 << 8)) != 0) {
                                bonusFlags[j] |= (short) (secondDrop + 256);
                            }

                            retreatDist[j] = (byte) readBits(4) * 15;
                            chaseDist[j] = (byte) readBits(4) * 15;

                            // 32 single-bit flags
                            actorFlags[j] = 0;
                            for (int l = 0; l <= 31; l++) {
                                int bit = readBits(1) << l;
                                actorFlags[j] |= bit;
                            }

                            patrolTable[j] = readBits(3);

                            if (retreatDist[j] == 0 && chaseDist[j] == 0) {
                                actorForceReset[j] = false;
                            } else {
                                actorForceReset[j] = true;
                            }
                            setUnitAction(2, j);
                            getFrameBounds(frames, j + 114, 0, 0, 0, coordsOut);
                            actorWidth[j] = (short) coordsOut[2];
                            stepSize[j] = (byte) (actorWidth[j] / 15 >> 1);
                            if (stepSize[j] == 0) {
                                stepSize[j] = 1;
                            }
                            actorHeight[j] = (short) coordsOut[3];
                            feetOffset[j] = (byte) (actorHeight[j] / 15);

                            if (flagValue == 20482 && page == 16384) {
                                setUnitAction(60, j);
                            }
                        }
                        depth += count;
                        break;
                    }

                    case 17:
                        zoneX = new int[count];
                        zoneY = new int[count];
                        slotX = new int[count * 15];
                        slotY = new int[count * 15];
                        slotFree = new boolean[count * 15];
                        for (int j = 0; j < count; j++) {
                            int zoneRows = readBits(10);
                            zoneX[j] = itemX[j] / 15;
                            zoneY[j] = itemY[j] / 15;
                            for (int k = 0; k < 15; k++) {
                                if (k < 15) {
                                    slotX[k + j * 15] = readBits(10);
                                    slotY[k + j * 15] = readBits(10);
                                    slotFree[k + j * 15] = readBits(1) != 1;
                                } else {
                                    readBits(10);
                                    readBits(10);
                                    readBits(1);
                                }
                            }
                            for (int i = 0; i < zoneRows; i++) {
                                setTileFlags(zoneX[j], zoneY[j] + i, 4);
                            }
                        }
                        break;

                    case 20:
                        actorTotal = count - 1;
                        for (int j = 0; j < count; j++) {
                            actorIndex[j] = readBits(5);
                            actorX[j] = itemX[j];
                            actorY[j] = itemY[j];
                            addSprite(j + 59, 3073, actorIndex[j]);
                            getFrameBounds(enemySprites, j + 59, 0, 0, 0, coordsOut);
                            bubbleWidth[j] = coordsOut[2];
                            bubbleHeight[j] = coordsOut[3];
                        }
                        break;

                    case 21:
                        for (int j = 0; j < count; j++) {
                            int span = readBits(10);
                            int col = itemX[j] / 15;
                            int row = itemY[j] / 15;
                            for (int i = 0; i <= span; i++) {
                                setTileFlags(col + i, row, 16);
                            }
                        }
                        break;

                    case 22:
                        for (int j = 0; j < count; j++) {
                            if (readBits(1) != 0) {
                                setTileFlags(itemX[j] / 15, itemY[j] / 15, 8192);
                            } else {
                                setTileFlags(itemX[j] / 15, itemY[j] / 15, 16384);
                            }
                        }
                        break;

                    case 23:
                        for (int j = 0; j < count; j++) {
                            if (readBits(1) != 0) {
                                setTileFlags(itemX[j] / 15, itemY[j] / 15, 2048);
                            } else {
                                setTileFlags(itemX[j] / 15, itemY[j] / 15, 4096);
                            }
                        }
                        break;

                    case 25:
                        crateCount = count - 1;
                        crateX = new int[count];
                        crateY = new int[count];
                        savedBonusScore = new int[count];
                        bonusMark = new int[count];
                        score = new int[count];
                        crateWidth = new int[count];
                        crateHeight = new int[count];
                        for (int j = 0; j < count; j++) {
                            score[j] = readBits(3);
                            savedBonusScore[j] = crateX[j] = itemX[j];
                            bonusMark[j] = crateY[j] = itemY[j];
                            addSprite(j + 129, 6145, score[j]);
                            getFrameBounds(crateSprites, j + 129, 0, 0, 0, coordsOut);
                            crateWidth[j] = coordsOut[2];
                            crateHeight[j] = coordsOut[3] << 1;
                        }
                        break;

                    case 27:
                        for (int j = 0; j < count; j++) {
                            int mask = 0;
                            for (int bit = 0; bit < 1; bit++) {
                                if (readBits(1) == 1) {
                                    mask |= 1 << bit;
                                }
                            }

                            int col = itemX[j] / 15;
                            int row = itemY[j] / 15;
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

                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33: {
                        // Determine mode resources
                        int bits = 0;
                        if (type == 28) {
                            modeIndex = 0;
                            bits = 6;
                        } else if (type == 29) {
                            modeIndex = 1;
                            bits = 7;
                        } else if (type == 30) {
                            modeIndex = 2;
                            bits = 7;
                        } else if (type == 31) {
                            modeIndex = 3;
                            bits = 7;
                        } else if (type == 32) {
                            modeIndex = 4;
                            bits = 2;
                        } else if (type == 33) {
                            modeIndex = 5;
                            bits = 6;
                        }

                        spriteIds = new int[count];
                        spriteX = new int[count];
                        spriteY = new int[count];
                        soundKinds = new byte[count];
                        itemCount = count;

                        for (int j = count - 1; j >= 0; j--) {
                            spriteIds[j] = readBits(bits);
                            spriteX[j] = itemX[count - j - 1];
                            spriteY[j] = itemY[count - j - 1];
                            soundKinds[j] = (byte) readBits(3);
                        }
                        break;
                    }

                    case 35:
                        for (int j = 0; j < count; j++) {
                            setTileFlags(itemX[j] / 15, itemY[j] / 15, 1024);
                        }
                        break;

                    case 36:
                        // Player start point
                        startPointX = itemX[0];
                        startPointY = itemY[0];
                        playerX = startPointX;
                        playerY = startPointY;
                        hasWeapon = false;
                        barFill = 0;
                        ammo = maxHealth;
                        for (int i = 4; i >= 0; i--) {
                            savedFlags[i] = flagsCopy[i];
                        }
                        hurtFlag = false;
                        pendingLevel = -1;
                        saveX = startPointX;
                        saveY = startPointY;
                        break;

                    case 39:
                        effectTotal = count - 1;
                        for (int j = 0; j < count; j++) {
                            effectKind[j] = readBits(2);
                            pickupY[j] = itemX[j];
                            pickupType[j] = itemY[j];
                            addSprite(j + 99, 5120, effectKind[j]);
                            getFrameBounds(actorImages, j + 99, 0, 0, 0, coordsOut);
                            effectDuration[j] = coordsOut[2];
                            effectTime[j] = coordsOut[3];
                        }
                        break;

                    case 42:
                        for (int j = 0; j < count; j++) {
                            int mask = 0;
                            for (int bit = 0; bit < 1; bit++) {
                                if (readBits(1) == 1) {
                                    mask |= 1 << bit;
                                }
                            }
                            setTileFlags(itemX[j] / 15, itemY[j] / 15, mask);
                        }
                        break;

                    case 43:
                        gateX = new int[count];
                        gateY = new int[count];
                        colStarts = new int[count];
                        colEnds = new int[count];
                        colWeights = new int[count];
                        for (int j = 0; j < count; j++) {
                            gateX[j] = itemX[j];
                            gateY[j] = itemY[j];
                            colStarts[j] = readBits(10) * 15;
                            colEnds[j] = readBits(10) * 15;
                            colWeights[j] = readBits(10) * 1000;
                        }
                        break;

                    case 44:
                        enemyCount = count - 1;
                        for (int j = 0; j < count; j++) {
                            enemyIds[j] = readBits(6) << 1;
                            cellStartX[j] = itemX[j];
                            cellY[j] = itemY[j];
                            cellLoop[j] = readBits(1) == 1;
                            addSprite(j + 39, 5121, enemyIds[j]);
                            getFrameBoxes(aimRect, j + 39, 0, 0);
                            cellDrawX[j] = aimRect[0] + cellStartX[j];
                            cellDrawY[j] = aimRect[1] + cellY[j];
                            cellHeight[j] = aimRect[2];
                            cellWidth[j] = aimRect[3];
                            cellDelay[j] = readBits(10);
                        }
                        break;

                    case 47:
                        frameTotal = count - 1;
                        for (int j = 0; j < count; j++) {
                            frameCount[j] = readBits(4);
                            frameStartX[j] = itemX[j];
                            frameStartY[j] = itemY[j];
                            addSprite(j + 19, 3074, frameCount[j]);
                            getFrameBounds(propSprites, j + 19, 0, 0, 0, coordsOut);
                            frameDelay[j] = coordsOut[2];
                            frameDuration[j] = coordsOut[3];
                        }
                        break;

                    default:
                        break;
                }
            }

            pendingData = null;
            modeTable = modeTables[modeIndex];
            modeResource = modeResources[modeIndex];
            tileSprites = loadSpritesWithPatch(modeResource, null);
            addPage(modeTable);

            // Count the frame pieces needed by the renderer
            short[] pieces = new short[256];
            int pieceCount = 0;
            for (int i = 0; i < effectTotal; i++) {
                addSprite(158, 5120, effectKind[i]);
                pieceCount += getFrameParts(pieces, 158, 0);
            }
            for (int i = 0; i < itemCount; i++) {
                addSprite(158, modeTable, spriteIds[i]);
                pieceCount += getFrameParts(pieces, 158, 0);
            }
            renderer.reserve(itemCount + pieceCount, mapCols <= mapHeight);

            // Add decorations ordered by their layer (0..7); each piece is 4 shorts
            for (int layer = 0; layer <= 7; layer++) {
                for (int i = itemCount - 1; i >= 0; i--) {
                    if (soundKinds[i] == layer) {
                        addSprite(158, modeTable, spriteIds[i]);
                        int n = getFrameParts(pieces, 158, 0);
                        for (int p = 0; p < n; p++) {
                            renderer.addDecoration(tileSprites[pieces[p << 2]],
                                    spriteX[i] + pieces[(p << 2) + 1],
                                    spriteY[i] + pieces[(p << 2) + 2], pieces[(p << 2) + 3]);
                        }
                    }
                }
            }
            spriteX = null;
            spriteY = null;
            spriteIds = null;
            soundKinds = null;
            clearResourceCache();
            loadBankHeader((DataInputStream) null);
        }

        holdTicks++;
    }


    private static int bitsFor(int count) {
        int bits = -1;
        while (count - 1 >> ++bits > 0) {
        }
        return bits;
    }

    // Reads the given number of bits from pendingData, least significant bits first.
    private int readBits(int bits) {
        int value = 0;
        int shift = 0;
        int need = bits;
        while (need > 0) {
            if (this.readC == 0) {
                this.readB = this.pendingData[this.readA++] & 0xFF;
                this.readC = 8;
            }
            int take = Math.min(need, this.readC);
            value |= ((this.readB >> (8 - this.readC)) & ~(-1 << take)) << shift;
            this.readC -= take;
            shift += take;
            need -= take;
        }
        return value;
    }

    private boolean hasFlag(int flag, int unit) {
        if ((this.actorFlags[unit] & flag) != 0) {
            return true;
        }
        return false;
    }

    private void removeBlock(int block) {
        if (this.beamAlive[this.beamCount] >= 0) {
            SpriteFontCanvas spriteFontCanvas = this;
            spriteFontCanvas.copySprite(130 + this.beamCount, 130 + block);
        }
        this.beamAlive[block] = this.beamAlive[this.beamCount];
        beamX[block] = beamX[this.beamCount];
        this.beamY[block] = this.beamY[this.beamCount];
        this.baseX[block] = this.baseX[this.beamCount];
        baseY[block] = baseY[this.beamCount];
        this.cols[block] = this.cols[this.beamCount];
        this.rows[block] = this.rows[this.beamCount];
        beamActive[block] = beamActive[this.beamCount];
        this.bonus[block] = this.bonus[this.beamCount];
        beamPierce[block] = beamPierce[this.beamCount];
        beamWidth[block] = beamWidth[this.beamCount];
        this.beamHeight[block] = this.beamHeight[this.beamCount];
        this.beamAlive[this.beamCount] = -1;
        if (this.beamCount >= 0) {
            this.beamCount--;
        }
    }

    private void removeBody(int body) {
        bodyX[body] = bodyX[this.bodyCount];
        bodyY[body] = bodyY[this.bodyCount];
        bodyPrevX[body] = bodyPrevX[this.bodyCount];
        bodyPrevY[body] = bodyPrevY[this.bodyCount];
        bodyVelX[body] = bodyVelX[this.bodyCount];
        bodyVelY[body] = bodyVelY[this.bodyCount];
        bodySubtype[body] = bodySubtype[this.bodyCount];
        bodyTimer[body] = bodyTimer[this.bodyCount];
        bodyType[body] = bodyType[this.bodyCount];
        dead[body] = dead[this.bodyCount];
        if (this.bodyCount >= 0) {
            this.bodyCount--;
        }
    }

    private void spawnBody(int x, int y, int type, boolean movingRight, int param, boolean fromEnemy, int damage) {
        int sign;
        if (type != 5) {
            this.hasAttacked = true;
        }
        switch (type) {
            case 1:
            case 2:
                rankIndex += frameDelta;
                if (savedFlags[this.currentWave] > 0 || fromEnemy) {
                    if (this.bodyCount >= 19) {
                        return;
                    }
                    this.bodyCount++;
                    int random = rng.nextInt();
                    bodyType[this.bodyCount] = type;
                    if (!fromEnemy) {
                        savedFlags[this.currentWave] = savedFlags[this.currentWave] - 1;
                        this.needsRedraw = true;
                    }
                    rankIndex -= fireCost[type];
                    bodyVelX[this.bodyCount] = bodySpeed[type] * (movingRight ? 1 : -1);
                    if (this.flagValue == 22528 && fromEnemy) {
                        bodyVelY[this.bodyCount] = (random & param) * ((rng.nextInt() & 1) == 1 ? -1 : 1);
                    } else {
                        int[] iArr = bodyVelY;
                        int i2 = this.bodyCount;
                        if ((rng.nextInt() & 1) == 1) {
                            sign = -1;
                        } else {
                            sign = 1;
                        }
                        iArr[i2] = (random & param) * sign;
                    }
                    bodyX[this.bodyCount] = x << 8;
                    bodyY[this.bodyCount] = y << 8;
                    dead[this.bodyCount] = fromEnemy;
                    bodyPrevX[this.bodyCount] = bodyX[this.bodyCount];
                    bodyPrevY[this.bodyCount] = bodyY[this.bodyCount];
                    bodySubtype[this.bodyCount] = damage;
                    return;
                }
                return;
            case 3:
            case 4:
                if (this.bodyCount < 19 && (savedFlags[this.currentWave] > 0 || fromEnemy)) {
                    this.bodyCount++;
                    rankIndex = 0;
                    if (!fromEnemy) {
                        savedFlags[this.currentWave] = savedFlags[this.currentWave] - 1;
                        this.needsRedraw = true;
                    }
                    bodyType[this.bodyCount] = type;
                    bodyVelX[this.bodyCount] = bodySpeed[type] * (movingRight ? 1 : -1);
                    bodyVelY[this.bodyCount] = bodyLimits[type];
                    bodyX[this.bodyCount] = x << 8;
                    bodyY[this.bodyCount] = y << 8;
                    bodyTimer[this.bodyCount] = bodyTimes[type];
                    bodySubtype[this.bodyCount] = damage;
                    return;
                }
                rankIndex += frameDelta;
                return;
            case 5:
                if (this.bodyCount < 19) {
                    this.bodyCount++;
                    bodyType[this.bodyCount] = type;
                    bodyX[this.bodyCount] = x << 8;
                    bodyY[this.bodyCount] = y << 8;
                    bodyVelY[this.bodyCount] = bodyLimits[5];
                    bodyVelX[this.bodyCount] = 0;
                    bodyTimer[this.bodyCount] = bodyTimes[type];
                    bodySubtype[this.bodyCount] = param;
                    bodyPrevX[this.bodyCount] = bodyX[this.bodyCount];
                    bodyPrevY[this.bodyCount] = bodyY[this.bodyCount];
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void updateVehicles(int x, int y) {
        int b = 0;
        for (int i = this.crateCount; i >= 0; i--) {
            int slot = i + 129;
            int screenX = crateX[i] - cameraX;
            int screenY = crateY[i] - cameraY;
            if (screenX + crateWidth[i] >= 0 && screenY + crateHeight[i] >= 0 && screenX - crateWidth[i] <= SpriteFontCanvas.screenWidth && screenY - crateHeight[i] <= SpriteFontCanvas.screenHeight && (containsPoint(x, y, crateX[i], crateY[i], crateWidth[i], crateHeight[i])) | (anchorX >= 0) | (this.ammo <= 0)) {
                if (anchorX < 0 && this.ammo > 0) {
                    setPlayerAction(92);
                }
                animateSprite(slot);
                getFrameBox(crateX[i], crateY[i], slot, this.aimRect, true, 5);
                if (this.aimRect[2] >= 0) {
                    addEffect(this.aimRect[0], this.aimRect[1], this.aimRect[2], 0, 0);
                }
                int lastHit = i;
                anchorX = i;
                facingLeft2 = true;
                this.questDone = true;
                crateX[i] = crateX[i] + super.deltaX;
                crateY[i] = crateY[i] + super.deltaY;
                getFrameBox(crateX[i], crateY[i], slot, this.aimRect, true, 0);
                if (this.ammo > 0) {
                    this.playerX = this.aimRect[0];
                    this.playerY = this.aimRect[1];
                }
                if (getFrameBox(crateX[i], crateY[i], slot, this.aimRect, true, 1) >= 0) {
                    for (int j = this.bodyCount; j >= 0; j--) {
                        if (bodyType[j] != 3 && dead[j] && bodyType[j] != 4 && bodyType[j] != 5 && overlapsBody(this.aimRect[0], this.aimRect[1], this.aimRect[2], this.aimRect[3], j)) {
                            removeBody(j);
                        }
                    }
                }
                anchorX = lastHit;
            }
        }
        this.clampX = (anchorX >= 0) | this.clampX;
    }

    private int tileFlagsAt(int x, int y) {
        if (x < 0 || x >= mapCols || y < 0 || y >= mapHeight) {
            return 65;
        }
        return this.tileFlags[x + (mapCols * y)];
    }

    private void setTileFlags(int x, int y, int bits) {
        if (x < 0 || x >= mapCols || y < 0 || y >= mapHeight) {
            return;
        }
        short[] iArr = this.tileFlags;
        int i = x + (mapCols * y);
        iArr[i] = (short) (iArr[i] | bits);
    }

    private void clearTileFlags(int x, int y, int bits) {
        if (x < 0 || x >= mapCols || y < 0 || y >= mapHeight) {
            return;
        }
        short[] iArr = this.tileFlags;
        int i = x + (mapCols * y);
        iArr[i] = (short) (iArr[i] & (~bits));
    }

    private void setUnitAction(int action, int unit) {
        switch (this.flagValue) {
            case 9216:
                if (action != 2 && action != 9 && action != 10 && action != 11 && action != 12 && action != 34 && action != 32) {
                    action = 2;
                }
            default:
                if (this.flagValue == 9216 && this.actorType[unit] == 12) {
                    this.dialogFirst = 121;
                    this.dialogLast = 121;
                    this.menuOpen = false;
                    state = 101;
                    slidePanelsTo(79, headerHeight, 80, 80);
                    this.dialogNext = 122;
                    messages = new String[2];
                    showDialogLine();
                }
                if (action == 9 || action == 10 || action == 11 || action == 38 || action == 12 || action == 25 || action == 26 || action == 27 || action == 28 || action == 29 || action == 32 || action == 33 || action == 39 || action == 42 || action == 54 || action == 53 || action == 45 || action == 49 || action == 48) {
                    int[] iArr = fallCounts;
                    iArr[unit] = iArr[unit] | 1;
                    this.actorGroup[unit] = 3;
                } else {
                    this.actorGroup[unit] = -1;
                }
                switch (action) {
                    case 13:
                        int[] iArr2 = fallCounts;
                        iArr2[unit] = iArr2[unit] | 2;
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
                        int[] iArr3 = fallCounts;
                        iArr3[unit] = iArr3[unit] & (~2);
                        break;
                }
                if ((action != 2 && action != 13 && action != 2 && action != 16 && action != 22) || !hasFlag(256, unit)) {
                    this.actorType[unit] = action;
                } else {
                    this.actorType[unit] = action;
                    action++;
                }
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
                if (action == 0 && (this.hasAttacked || (fallCounts[unit] & 1) != 0)) {
                    action = 35;
                }
                if (this.flagValue == 9216) {
                    addSprite(unit + 114, 1026, action);
                    return;
                } else {
                    addSprite(unit + 114, tileTypes[this.actorKind[unit]], action);
                    return;
                }
        }
    }

    private void setPlayerAction(int newAction) {
        actionPending = true;
        firedOnce = false;
        actionTimer = 0;
        this.lastAction = newAction;
        barFill = 0;
        this.bgmPending = false;
        if (!this.clampX) {
            this.hintHeight = this.spriteBase;
        } else if (this.hintHeight == this.spriteBase) {
            this.hintHeight = this.spriteBottom;
        }
        if (newAction != 47) {
            this.hasWeapon = false;
        }
        if (newAction == 82 || newAction == 81 || newAction == 80) {
            this.bossDefeated = true;
        } else {
            this.bossDefeated = false;
        }
        if (newAction == 5 || newAction == 19) {
            this.lastAction = 5;
            if (savedFlags[this.currentWave] <= 0 && this.currentWave != 0) {
                this.bgmPending = true;
                addSprite(155, 12289, 0 + (this.currentWave - 1));
                newAction = this.clampX ? 58 + this.currentWave + -1 : 10 + this.currentWave + -1;
            } else {
                newAction = this.clampX ? 53 + this.currentWave : newAction + this.currentWave;
            }
        }
        if (newAction == 98 && this.clampX) {
            newAction = 99;
        }
        if (newAction == 19 && this.clampX) {
            this.lastAction = 5;
            newAction = 53 + this.currentWave;
        }
        if (newAction == 53 || newAction == 14 || newAction == 62 || newAction == 19) {
            newAction += this.currentWave;
        }
        if (newAction == 24) {
            newAction += this.currentWave;
        }
        this.canFlee = hasLanding(this.cellX2 + (facingLeft2 ? 1 : -1), cellY3) || anchorX >= 0;
        if (newAction == 39 && this.canFlee && this.clampX) {
            newAction = 74 + this.currentWave + -1;
        } else if (newAction == 29) {
            if (this.clampX) {
                this.lastAction = 39;
                if (this.canFlee) {
                    newAction = 74 + this.currentWave + -1;
                } else {
                    newAction = 70 + this.currentWave + -1;
                }
            } else {
                newAction += this.currentWave + -1;
            }
        }
        if (newAction == 39) {
            if (this.clampX) {
                newAction = 70 + this.currentWave + -1;
            } else {
                newAction += this.currentWave + -1;
            }
        }
        if (newAction == 5) {
            this.isRepeating = false;
        } else if (newAction == 33) {
            this.isRepeating = true;
            if (!hasKey) {
                if (this.clampX) {
                    newAction = 67;
                }
                newAction = newAction + this.selectedWeapon;
                if ((this.clampX && this.selectedWeapon < 2) || (!this.clampX && this.selectedWeapon < 4)) {
                    this.selectedWeapon++;
                } else {
                    if (this.clampX) {
                        newAction = 67;
                        this.selectedWeapon = 1;
                    } else {
                        newAction = 33;
                        this.selectedWeapon = 1;
                        this.lastAction = 33;
                    }
                    this.dialogShown = false;
                }
            }
        } else {
            this.dialogShown = false;
            this.isRepeating = false;
        }
        hasMap = newAction == 78 || newAction == 45 || newAction == 78 || newAction == 48 || newAction == 49 || newAction == 50 || newAction == 51 || newAction == 52;
        if (!this.isRepeating) {
            this.selectedWeapon = 0;
        }
        if (newAction == 45 && this.clampX) {
            newAction = 78;
        }
        if (newAction == 98 && this.clampX) {
            newAction = 99;
        }
        hasKey = newAction == 103 || newAction == 105 || newAction == 106 || newAction == 104;
        if (newAction == 0) {
            this.isIdle = true;
        } else {
            this.isIdle = false;
        }
        if (newAction == 108 || newAction == 113 || newAction == 109 || newAction == 110) {
            inCombat = true;
        } else {
            inCombat = false;
            this.wasCombat = false;
        }
        this.ceilingHit = newAction == 85;
        anchorMode = newAction;
        addSprite(157, 28672, newAction);
    }

    private boolean animateSprite(int slot) {
        return advanceSprite(slot, frameDelta);
    }

    private boolean hasLanding(int x, int y) {
        if ((tileFlagsAt(x, y) & 1) != 0 && (tileFlagsAt(x, y - 1) & 1) != 0 && (tileFlagsAt(x, y - 2) & 1) == 0) {
            return true;
        }
        return false;
    }


    private void updatePlay() {
        int playerCol = playerX / 15;
        int groundRow = (cellOffY >> 8) + 1 >= 15 ? cellY3 + 1 : cellY3;
        lookUp = false;
        questDone = anchorX >= 0;
        if (!questDone) {
            questDone = (tileFlagsAt(playerCol, groundRow) & 1) != 0;
            wallAhead = (tileFlagsAt(playerCol, groundRow - 1) & 2048) != 0;
            wallBehind = (tileFlagsAt(playerCol, groundRow - 1) & 4096) != 0;
            ledgeAhead = (tileFlagsAt(playerCol, groundRow - 1) & 8192) != 0;
            ledgeBehind = (tileFlagsAt(playerCol, groundRow - 1) & 16384) != 0;
            if ((tileFlagsAt(playerCol, groundRow - 1) & 64) != 0) {
                ammo = 0;
            }
        }

        if (gateX != null && state != 108) {
            if (sfxMuted) {
                elapsedMs -= frameDelta;
            }

            for (int gate = gateX.length - 1; gate >= 0; --gate) {
                if (colStarts[gate] > 0 && containsPoint(playerX, playerY, gateX[gate], gateY[gate], colStarts[gate], colEnds[gate])) {
                    addSprite(156, 12289, 4);
                    sfxMuted = true;
                    elapsedMs = colWeights[gate];
                    savedMarker = elapsedMs;
                    if (elapsedMs == 0) {
                        sfxMuted = false;
                    }
                    colStarts[gate] = -1;
                }
            }
        }

        if (sfxMuted && elapsedMs <= 0 && state != 108) {
            slidePanelsTo(halfHeight, halfHeight, 80, 80);
            state = 108;
            curX = 0;
            bottomBar = 0;
        }

        actionPending = advanceSprite(157, frameDelta);
        getFrameBox(playerX, playerY, 157, hitBoxAlt, facingLeft2, 5);
        if (hitBoxAlt[2] >= 0) {
            addEffect(hitBoxAlt[0], hitBoxAlt[1], hitBoxAlt[2], 0, facingLeft2 ? 0 : 2);
        }

        getFrameBox(playerX, playerY, 157, hitBoxAlt, facingLeft2, 2);
        actionTimer += frameDelta;
        int cellRow = groundRow;
        int cellCol = playerCol;

        if ((tileFlagsAt(cellCol, cellRow) & 128) > 0) {
            // the player stands on a door tile
            for (int i = doorTotal; i >= 0; --i) {
                if (containsPoint(cellCol, cellRow, doorX[i], doorY[i], doorSpanX[i], doorSpanY[i])) {
                    int textId;
                    if ((textId = doorState[i]) == 140 && topReached && !climbing
                            || state == 105 && dialogFirst > textId && dialogFirst < dialogNext) {
                        break;
                    }

                    dialogFirst = textId;
                    dialogLast = doorState[i];
                    String text = readString(dialogFirst);
                    if (!menuOpen && text.charAt(0) == '@') {
                        // "@" strings carry a hint id and a target kind
                        menuOpen = true;
                        targetKind = SpriteFontCanvas.parseIntOr(text.substring(2, 3), 0);
                        hintId = SpriteFontCanvas.parseIntOr(text.substring(1, 2), 0);
                        addSprite(150, 1027, hintId);
                    } else if (menuOpen && flagValue != 9216) {
                        advanceHintIcon();
                    } else {
                        state = 101;
                        slidePanelsTo(79, headerHeight, 80, 80);
                        if (state != 105) {
                            dialogNext = dialogLast + doorKind[i];
                            if (dialogFirst == 140 && climbing) {
                                dialogFirst = 141;
                                dialogNext = 148;
                            } else if (dialogFirst == 140) {
                                topReached = true;
                            }

                            if (dialogFirst != 140) {
                                for (int j = doorTotal; j >= 0; --j) {
                                    if (doorState[j] == dialogFirst) {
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
        } else if (flagValue == 9216 && anchorMode != 119 && actorType[0] != 12 && actorType[0] != 34) {
            menuOpen = true;
            targetKind = 0;
            advanceHintIcon();
        } else {
            menuOpen = false;
        }

        boolean wasShowing = false;
        if (messageTimer >= 0) {
            wasShowing = true;
            advanceHintIcon();
        }

        messageTimer = -1;
        if (!bossDefeated) {
            for (int spot = effectTotal; spot >= 0 && (!hasAttacked || !bonusShown); --spot) {
                if (containsPoint(playerX, playerY - hintHeight, pickupY[spot], pickupType[spot], effectDuration[spot], effectTime[spot])) {
                    if (!wasShowing) {
                        addSprite(150, 1027, 2);
                    }
                    messageTimer = spot;
                    break;
                }
            }
        }

        wasShowing = false;
        if (waveTimer >= 0) {
            wasShowing = true;
            advanceHintIcon();
        }
        waveTimer = -1;
        if (anchorMode == 80) {
            for (int unit = depth; unit >= 0; --unit) {
                if (intersects(playerX - (anchorOffset >> 1), playerY, anchorOffset, hintHeight,
                        unitX[unit] - (actorWidth[unit] >> 1), unitY[unit], actorWidth[unit], actorHeight[unit])) {
                    if (!wasShowing) {
                        addSprite(150, 1027, 5);
                    }
                    waveTimer = unit;
                    break;
                }
            }
        }

        if (effPhaseStart != null) {
            for (int trigger = effPhaseStart.length - 1; trigger >= 0; --trigger) {
                if (endX[trigger] > 0 && containsPoint(playerX, playerY, effPhaseStart[trigger], startY[trigger], endX[trigger], endY[trigger])) {
                    pendingScroll = flags[trigger];
                    pendingFocus = hitSlots[trigger];
                    endX[trigger] = -1;
                }
            }
        }

        if (lastAction != 98 && lastAction != 96 && (lastAction != 123 || actionPending)) {
            prevDeltaY = super.deltaY;
            if (lastAction == 89) {
                super.deltaY += bounceStep;
                bounceAccum += frameDelta;
                if (bounceAccum > 200) {
                    bounceAccum -= 200;
                    bounceStep += bounceStep >= 8 ? 0 : 4;
                }
            } else {
                bounceAccum = 0;
                bounceStep = 0;
            }

            if (super.deltaY < 0) {
                questDone = false;
            }

            if (state != 105 && state != 108 && state != 101) {
                if (pendingLevel < 0 && pendingScroll < 0) {
                    switch (moveMode) {
                        case 1:
                            if (state != 99 && !hasWeapon) {
                                if (lastAction == 108) {
                                    setPlayerAction(112);
                                }
                            }
                            break;
                        case 2:
                            if (state != 99 && !hasWeapon) {
                                if (!inCombat && anchorX < 0 && lastAction != 112) {
                                    if (hasKey && !hasMap && !isRepeating) {
                                        if (lastAction != 105) {
                                            if (lastAction == 106 && !facingLeft2) {
                                                setPlayerAction(105);
                                            } else {
                                                setPlayerAction(106);
                                            }
                                        }

                                        facingLeft2 = false;
                                        break;
                                    }

                                    if (lastAction == 5 || lastAction == 19) {
                                        if ((tileFlagsAt(cellX2 - 1, cellY3) & 1) == 0 && (tileFlagsAt(cellX2, cellY3) & 1) == 0
                                                && (tileFlagsAt(cellX2 - 1, cellY3 - 1) & 1) == 0
                                                && (tileFlagsAt(cellX2 - 1, cellY3 - 2) & 1) == 0) {
                                            if (anchorMode == 19 & facingLeft2) {
                                                setPlayerAction(114);
                                            } else {
                                                clampX = false;
                                                setPlayerAction(1);
                                            }

                                            clampX = false;
                                        } else if ((tileFlagsAt(cellX2 - 1, cellY3) & 1) != 0 || (tileFlagsAt(cellX2, cellY3) & 1) != 0
                                                || (tileFlagsAt(cellX2 - 1, cellY3 - 1) & 1) != 0
                                                || (tileFlagsAt(cellX2 - 1, cellY3 - 2) & 1) != 0) {
                                            playerX = (cellX2 + ((tileFlagsAt(cellX2, cellY3) & 1) != 0 ? 1 : 0)) * 15 + (anchorOffset >> 1);
                                        }
                                    }

                                    if (lastAction != 0 && lastAction != 1 && lastAction != 5) {
                                        break;
                                    }

                                    facingLeft2 = false;
                                }
                            }
                            break;
                        case 5:
                            if (state != 99 && !hasWeapon) {
                                if (!inCombat && anchorX < 0 && lastAction != 112) {
                                    if (hasKey && !hasMap && !isRepeating) {
                                        if (lastAction != 105) {
                                            if (lastAction != 105 && facingLeft2) {
                                                setPlayerAction(105);
                                            } else {
                                                setPlayerAction(106);
                                            }
                                        }

                                        facingLeft2 = true;
                                        break;
                                    }

                                    if (lastAction == 5 || lastAction == 19) {
                                        if ((tileFlagsAt(cellX2 + 1, cellY3 - 1) & 1) == 0 && (tileFlagsAt(cellX2 + 1, cellY3) & 1) == 0
                                                && (tileFlagsAt(cellX2 + 1, cellY3 - 2) & 1) == 0) {
                                            if (anchorMode == 19 && !facingLeft2) {
                                                setPlayerAction(114);
                                            } else {
                                                clampX = false;
                                                setPlayerAction(1);
                                            }

                                            clampX = false;
                                        } else if ((tileFlagsAt(cellX2 + 1, cellY3) & 1) != 0) {
                                            playerX = (cellX2 + 1) * 15 - (anchorOffset >> 1);
                                        }
                                    }

                                    if (lastAction != 0 && lastAction != 1 && lastAction != 5) {
                                        break;
                                    }

                                    facingLeft2 = true;
                                }
                            }
                            break;
                        case 6:
                            if (state != 99 && !hasWeapon) {
                                if (hasKey) {
                                    setPlayerAction(89);
                                }
                            }
                            break;
                        case 8:
                            if (!hasWeapon) {
                                if (lastAction == 39) {
                                    lookUp = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (pendingScroll < 0) {
                    switch (mode) {
                        case 1:
                            if (state != 99 && !hasWeapon) {
                                if (pendingLevel < 0 && !bossDefeated && anchorMode != 48 && anchorMode != 49 && anchorMode != 50
                                        && anchorMode != 51 && anchorMode != 52) {
                                    if (!ceilingHit && facingLeft2 && wallAhead && (anchorMode == 0 || anchorMode == 2)) {
                                        setPlayerAction(85);
                                    } else if (!ceilingHit && !facingLeft2 && wallBehind && (anchorMode == 0 || anchorMode == 2)) {
                                        setPlayerAction(85);
                                    } else if (!ceilingHit && facingLeft2 && ledgeAhead && (lastAction == 5 || anchorMode == 0 || anchorMode == 2)) {
                                        setPlayerAction(83);
                                    } else if (!ceilingHit && !facingLeft2 && ledgeBehind && (lastAction == 5 || anchorMode == 0 || anchorMode == 2)) {
                                        setPlayerAction(83);
                                    } else if (!hasKey && !inCombat && questDone && pendingLevel < 0 && !isRepeating && anchorX < 0) {
                                        if (clampX) {
                                            clampX = false;
                                            setPlayerAction(62);
                                        } else if (lastAction != 84 && anchorX < 0 && lastAction != 85 && lastAction != 83 && lastAction != 89
                                                && lastAction != 53 && lastAction != 112 && lastAction != 84) {
                                            boolean usedSpot = false;
                                            if (messageTimer >= 0 && anchorMode != 79) {
                                                playerX = pickupY[messageTimer] + (effectDuration[messageTimer] >> 1);
                                                setPlayerAction(79);
                                                usedSpot = true;
                                            }

                                            if (!usedSpot && anchorMode != 79) {
                                                setPlayerAction(84);
                                            }
                                        }
                                    } else if (inCombat) {
                                        setPlayerAction(112);
                                    }

                                    clampX = false;
                                }
                            }
                            break;
                        case 2:
                            if (state != 99 && !hasWeapon) {
                                if (facingLeft2 && isRepeating && pendingLevel < 0) {
                                    if (airTime > 100) {
                                        dialogShown = true;
                                        chargeFacingRight = false;
                                    }
                                    break;
                                }

                                if (inCombat && !facingLeft2 && anchorMode != 113) {
                                    setPlayerAction(112);
                                }
                            }
                            break;
                        case 5:
                            if (state != 99 && !hasWeapon) {
                                if (!facingLeft2 && isRepeating && pendingLevel < 0) {
                                    if (airTime > 100) {
                                        dialogShown = true;
                                        chargeFacingRight = true;
                                    }
                                    break;
                                }

                                if (inCombat && facingLeft2 && anchorMode != 113) {
                                    setPlayerAction(112);
                                }
                            }
                            break;
                        case 6:
                            if (state != 99 && !hasWeapon) {
                                if (inCombat) {
                                    setPlayerAction(113);
                                    ++playerY;
                                } else if (lastAction != 5 && anchorMode == 80) {
                                    if (waveTimer >= 0) {
                                        unitX[waveTimer] = playerX;
                                        setPlayerAction(81);
                                        fallCounts[waveTimer] |= 1;
                                        setUnitAction(30, waveTimer);
                                    } else {
                                        setPlayerAction(82);
                                    }
                                }

                                if (!bossDefeated && questDone && !clampX && !hasMap && pendingLevel < 0 && anchorMode != 84
                                        && lastAction != 85 && lastAction != 83 && lastAction != 86 && lastAction != 123 && anchorMode != 84) {
                                    clampX = true;
                                    setPlayerAction(14);
                                }
                            }
                            break;
                        case 8:
                            if (!hasWeapon) {
                                if (anchorMode == 80) {
                                    if (waveTimer >= 0 && anchorMode == 80) {
                                        unitX[waveTimer] = playerX;
                                        setPlayerAction(81);
                                        setUnitAction(30, waveTimer);
                                        fallCounts[waveTimer] |= 1;
                                        waveTimer = -1;
                                    }
                                    break;
                                }

                                if (questDone && pendingLevel < 0 && !isRepeating && !bgmPending) {
                                    if (lastAction != 5 && lastAction != 53 && anchorMode != 19) {
                                        if (lastAction == 19 && savedFlags[currentWave] > 0) {
                                            setPlayerAction(39);
                                        }
                                        break;
                                    }

                                    actionPending = true;
                                    if (currentWave != 1 && currentWave != 2 && currentWave != 3 && currentWave != 4) {
                                        setPlayerAction(33);
                                        chargeFacingRight = facingLeft2;
                                        break;
                                    }

                                    setPlayerAction(29);
                                    break;
                                }

                                if (questDone && airTime > 100) {
                                    dialogShown = true;
                                    chargeFacingRight = facingLeft2;
                                }
                            }
                            break;
                        case 10:
                        case 27:
                            if (!isRepeating) {
                                selectNextWeapon();
                                if (lastAction == 5 || lastAction == 53 || lastAction == 19) {
                                    setPlayerAction(5);
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    if (cheatsEnabled) {
                        if (mode == 23) {
                            ammo = -1;
                        }

                        if (mode == 16) {
                            infiniteAmmo = !infiniteAmmo;
                        }

                        if (mode == 25) {
                            ammo = maxHealth;
                        }

                        if (mode == 19) {
                            invulnerable = !invulnerable;
                        }
                    }
                }

                if (moveMode != 2 && moveMode != 5) {
                    if (lastAction == 0) {
                        setPlayerAction(2);
                    } else if (lastAction == 105) {
                        setPlayerAction(103);
                    }
                }

                if (!questDone && !hasKey && anchorX < 0 && lastAction != 89 && lastAction != 95 && lastAction != 50 && lastAction != 51
                        && lastAction != 52 && lastAction != 86 && lastAction != 123 && !ceilingHit && actionPending) {
                    boolean actionRunning = actionPending;
                    if ((lastAction == 84 || lastAction == 85 || lastAction == 83 || lastAction == 112) && !actionRunning
                            || lastAction != 84 && lastAction != 85 && lastAction != 83 && lastAction != 50 && lastAction != 52
                            && lastAction != 113 && lastAction != 112 && !inCombat && !hasKey && !inCombat) {
                        setPlayerAction(89);
                        if (lastAction == 104 && !actionRunning) {
                            setPlayerAction(103);
                        } else if (questDone && lastAction != 84 && lastAction != 85 && lastAction != 83 && lastAction != 89) {
                            setPlayerAction(5);
                        }
                    }
                } else if (!actionPending) {
                    if (lastAction == 1) {
                        setPlayerAction(0);
                    } else if (lastAction != 123) {
                        if (lastAction != 86 && lastAction != 50 && lastAction != 52 && lastAction != 51) {
                            if (lastAction == 92 && !clampX) {
                                if (moveMode == 2 || moveMode == 5) {
                                    setPlayerAction(1);
                                } else {
                                    setPlayerAction(5);
                                }
                            } else if (lastAction == 92 && clampX) {
                                setPlayerAction(5);
                            } else if (lastAction != 79 && lastAction != 81) {
                                if (lastAction == 104) {
                                    setPlayerAction(103);
                                } else if (lastAction == 48) {
                                    bounceCount += 6;
                                    setPlayerAction(95);
                                } else if (lastAction == 95) {
                                    setPlayerAction(97);
                                } else if (clampX && lastAction == 78) {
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
                                    } else if (isRepeating && dialogShown) {
                                        if (facingLeft2 != chargeFacingRight) {
                                            setPlayerAction(114);
                                        } else {
                                            facingLeft2 = chargeFacingRight;
                                            setPlayerAction(33);
                                            airTime = 0;
                                            dialogShown = false;
                                        }
                                    } else if (lastAction != 29 && lastAction != 30 && lastAction != 31 && !lookUp
                                            || savedFlags[currentWave] <= 0) {
                                        if (!isRepeating && lastAction != 40 && lastAction != 39 && lastAction != 41) {
                                            if (!questDone && (anchorMode == 89 || anchorMode == 84)) {
                                                if (!questDone && !hasKey) {
                                                    setPlayerAction(89);
                                                }
                                            } else if (lastAction == 19) {
                                                setPlayerAction(24);
                                            } else {
                                                if (anchorMode == 10 || anchorMode == 11 || anchorMode == 12 || anchorMode == 13
                                                        || anchorMode == 58 || anchorMode == 59 || anchorMode == 60 || anchorMode == 61) {
                                                    savedFlags[currentWave] = flagsCopy[currentWave];
                                                }

                                                if (lastAction == 122) {
                                                    facingLeft2 = true;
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
                        } else if (ammo > 0) {
                            setPlayerAction(97);
                        } else {
                            setPlayerAction(96);
                        }
                    }
                }

                if (ammo <= 0 && pendingLevel < 0 && lastAction != 86 && lastAction != 123) {
                    if (!questDone && anchorMode != 89 && lastAction != 50 && lastAction != 52) {
                        setPlayerAction(89);
                    } else if (questDone && lastAction != 98 && lastAction != 51 && lastAction != 96) {
                        setPlayerAction(98);
                        ammo = 0;
                    }
                }
            } else {
                boolean actionRunning = actionPending;
                if (state == 105) {
                    if (questDone || lastAction == 84 || lastAction == 126 || lastAction == 85 || lastAction == 83 || hasKey || anchorX >= 0) {
                        if (!actionRunning && lastAction != 89) {
                            if (buffer[bits1Idx + 1] == 0 && (bulletY[pathIndex + 1] == 0 || headerIndex < 0)) {
                                advanceDialog();
                            } else if (buffer[bits1Idx + 1] == 0) {
                                setPlayerAction(buffer[bits1Idx]);
                            } else {
                                setPlayerAction(buffer[++bits1Idx]);
                            }
                        }
                    } else if (lastAction == 108) {
                        setPlayerAction(113);
                        ++playerY;
                    } else if (anchorMode != 89) {
                        setPlayerAction(89);
                    }
                }
            }

            // probe the tile the player is about to enter
            if (super.deltaX != 0) {
                playerX += facingLeft2 && super.deltaX > 0 || !facingLeft2 && super.deltaX < 0 ? halfSpriteH - 1 : negHalfSpriteH;
            }

            if (super.deltaY < 0) {
                playerY -= hintHeight;
            } else {
                --playerY;
            }

            cellCol = playerCol;
            cellRow = playerY / 15;
            if (cellRow > mapHeight) {
                cellRow = mapHeight;
            }

            if ((cellOffX = playerX - cellCol * 15 << 8) <= 0) {
                --cellCol;
                cellOffX += 3840;
            } else if (cellOffX >= 3840) {
                ++cellCol;
                cellOffX -= 3840;
            }

            cellOffY = playerY - cellRow * 15 << 8;
            if (super.deltaX != 0) {
                playerX -= facingLeft2 && super.deltaX > 0 || !facingLeft2 && super.deltaX < 0 ? halfSpriteH - 1 : negHalfSpriteH;
            }

            if (super.deltaY < 0) {
                playerY += hintHeight;
            } else {
                ++playerY;
            }

            // movement is stepped in fixed point with 8 fractional bits, at most one tile per step
            int stepX = (super.deltaX > 0 ? super.deltaX : -super.deltaX) << 8;
            int stepY = (super.deltaY > 0 ? super.deltaY : -super.deltaY) << 8;
            int totalX = stepX;
            int totalY = stepY;
            canMove = true;
            canMoveX = true;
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
            if (facingLeft2 && super.deltaX > 0 || !facingLeft2 && super.deltaX < 0) {
                signedStepX = stepX;
            } else {
                signedStepX = -stepX;
            }

            int signedStepY = super.deltaY > 0 ? stepY : -stepY;
            int doneX = 0;
            int doneY = 0;
            horizontalSpeed = 0;
            verticalSpeed = 0;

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
                boolean movingRight = facingLeft2 && super.deltaX > 0 || !facingLeft2 && super.deltaX < 0;
                if ((tileFlagsAt(col, row) & 1024) != 0) {
                    saveX = col * 15;
                    saveY = row * 15;
                    facingRight = facingLeft2;
                }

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
                    for (int unit = 0; unit <= depth; ++unit) {
                        respawnCount[unit] = unitDirNext[unit];
                        fallCounts[unit] = 0;
                        if (slotX[unitTeam[unit] + zone * 15] != 0) {
                            homeX[unit] = slotX[unitTeam[unit] + zone * 15] * 15;
                            homeY[unit] = slotY[unitTeam[unit] + zone * 15] * 15;
                            prevGrounded[unit] = slotFree[unitTeam[unit] + zone * 15];
                            if (!intersects(cameraX - 60, cameraY - 60, SpriteFontCanvas.screenWidth + 120, SpriteFontCanvas.screenHeight + 120,
                                    unitX[unit] - actorWidth[unit], unitY[unit] - actorHeight[unit], actorWidth[unit] << 1, actorHeight[unit])) {
                                unitHealth[unit] = unitMaxHealth[unit];
                                unitX[unit] = homeX[unit];
                                unitY[unit] = homeY[unit];
                                clearTileFlags(cellX[unit], actorCellY[unit] - 1, 2);
                                cellX[unit] = unitX[unit] / 15;
                                actorCellY[unit] = unitY[unit] / 15;
                                setTileFlags(cellX[unit], actorCellY[unit] - 1, 2);
                                setUnitAction(2, unit);
                            }
                        }
                    }
                }

                int rowOffset = 0;
                hitGround = false;
                int remaining = hintHeight;

                // walk up the player's height looking for solid tiles
                while (remaining > 0) {
                    if (row >= mapHeight) {
                        remaining -= 15;
                        continue;
                    }

                    if (row - rowOffset < 0 || row - rowOffset >= mapHeight) {
                        canMove = false;
                        break;
                    }

                    if (canMove && col >= 0) {
                        canMove = (tileFlagsAt(col, row - rowOffset) & 1) == 0;
                    } else {
                        canMove = false;
                    }

                    if (!canMove) {
                        break;
                    }

                    if (col < 0 || col >= mapCols) {
                        canMove = false;
                    }

                    if (super.deltaY >= 0) {
                        ++rowOffset;
                    } else {
                        --rowOffset;
                    }

                    if (hasKey && remaining - 15 <= 0 && super.deltaY == 0 && (tileFlagsAt(col, row - rowOffset) & 16) == 0) {
                        canMove = false;
                        setPlayerAction(89);
                        ++playerY;
                    }

                    remaining -= 15;
                }

                int frontCol = col;
                if (super.deltaX == 0 && super.deltaY != 0) {
                    frontCol += facingLeft2 ? 1 : -1;
                }

                int rowsAbove;
                if (super.deltaY >= 0) {
                    rowsAbove = rowCount;
                    if (cellOffY < 1792) {
                        ++rowsAbove;
                    }
                } else {
                    rowsAbove = 0;
                }

                int headRow = row - rowsAbove;
                int dir = facingLeft2 ? -1 : 1;
                if (anchorMode == 89 && (tileFlagsAt(frontCol + (dir << 1), headRow - rowCount) & 1) == 0
                        && (tileFlagsAt(frontCol + (dir << 1), headRow - rowCount + 1) & 1) != 0
                        && (tileFlagsAt(frontCol + dir, headRow - rowCount + 1) & 1) == 0 && flagValue != 22528) {
                    playerX = (frontCol + (dir << 1)) * 15 + (facingLeft2 ? (anchorOffset >> 1) + 15 : -(anchorOffset >> 1));
                    facingLeft2 = !facingLeft2;
                    setPlayerAction(109);
                    playerY = (headRow - rowCount + 1) * 15 + hintHeight;
                    horizontalSpeed = 0;
                    verticalSpeed = 0;
                    canMoveX = false;
                    canMove = false;
                } else if (ammo > 0 && !isRepeating && (tileFlagsAt(frontCol, headRow - 1) & 1) == 0 && (tileFlagsAt(frontCol, headRow) & 1) != 0
                        && (tileFlagsAt(frontCol + dir, headRow) & 1) == 0 && (tileFlagsAt(frontCol + dir, headRow - 1) & 1) == 0
                        && (tileFlagsAt(frontCol + dir, headRow + rowCount) & 1) == 0 && super.deltaY != 0 && !inCombat && !questDone) {
                    if (lastAction != 113) {
                        if (anchorMode == 85) {
                            setPlayerAction(110);
                        } else {
                            setPlayerAction(109);
                        }

                        playerY = (row - rowsAbove) * 15 + hintHeight;
                        System.out.println("ledge_hang " + playerY + " " + playerY % 15 + " " + hintHeight);
                    }

                    verticalSpeed = 0;
                    if (!facingLeft2) {
                        ++frontCol;
                    }

                    playerX = frontCol * 15 + (facingLeft2 ? -(anchorOffset >> 1) : anchorOffset >> 1);
                    blocked = true;
                    horizontalSpeed = 0;
                    canMoveX = false;
                    canMove = false;
                } else {
                    int side;
                    if (!canMove && super.deltaX != 0) {
                        side = movingRight ? -1 : 1;
                    } else {
                        side = 0;
                    }

                    int leadingRow = row;
                    int trailingRow;
                    if ((trailingRow = super.deltaY > 0 ? leadingRow - rowCount : leadingRow + rowCount) < 0) {
                        trailingRow = 0;
                    }

                    if (super.deltaY != 0) {
                        for (int width = anchorOffset; width > 0; width -= 15) {
                            if (col + side >= 0 && col + side < mapCols) {
                                if (canMoveX) {
                                    canMoveX = (tileFlagsAt(col + side, leadingRow) & 1) == 0;
                                    if ((tileFlagsAt(col + side, trailingRow) & 16) != 0 && lastAction != 112 && ammo > 0) {
                                        playerY = (trailingRow + 1) * 15 + spriteBase;
                                        canMoveX = false;
                                        hitGround = true;
                                        verticalSpeed = 0;
                                        setPlayerAction(104);
                                        clampX = false;
                                    }
                                }

                                if (!canMoveX && super.deltaY > 0 && !hasKey && lastAction != 112) {
                                    if ((tileFlagsAt(col + side, row - 1) & 1) != 0) {
                                        --row;
                                    }

                                    playerY = row * 15;
                                    verticalSpeed = 0;
                                    hitGround = true;
                                    if (lastAction != 50 && lastAction != 52 && lastAction != 86 && lastAction != 123 && lastAction != 48
                                            && lastAction != 95 && lastAction != 96 && lastAction != 97) {
                                        setPlayerAction(92);
                                    } else if (lastAction != 123) {
                                        if (ammo <= 0) {
                                            setPlayerAction(96);
                                        } else {
                                            setPlayerAction(97);
                                        }
                                    }

                                    if (bounceStep >= 4) {
                                        bounceCount = bounceStep;
                                    }
                                }

                                if (!canMoveX && !hasKey && (anchorMode == 84 || lastAction != 85 || anchorMode == 83) && super.deltaY < 0) {
                                    setPlayerAction(88);
                                    break;
                                }

                                if (leadingRow < 0 || leadingRow >= mapHeight) {
                                    canMoveX = false;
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

                    if (!canMove && super.deltaX != 0 && !hitGround && lastAction != 112) {
                        if (facingLeft2 && super.deltaX > 0 && cellOffX >> 8 > 15 - (anchorOffset >> 1)
                                || !facingLeft2 && super.deltaX < 0 && cellOffX >> 8 < anchorOffset >> 1) {
                            playerX = col * 15 - halfSpriteH;
                            if (anchorMode == 118) {
                                facingLeft2 = !facingLeft2;
                            }

                            blocked = true;
                        } else if (!facingLeft2 && super.deltaX > 0 && cellOffX >> 8 > 15 - (anchorOffset >> 1)
                                || facingLeft2 && super.deltaX < 0 && cellOffX >> 8 < anchorOffset >> 1) {
                            playerX = (col + 1) * 15 - negHalfSpriteH;
                            if (anchorMode == 118) {
                                facingLeft2 = !facingLeft2;
                            }

                            blocked = true;
                        }

                        horizontalSpeed = 0;
                    }

                    if (!canMove && super.deltaX != 0 && lastAction == 0) {
                        setPlayerAction(2);
                    }
                }

                if (canMove) {
                    horizontalSpeed += signedStepX;
                    doneX += stepX;
                } else {
                    cellOffX -= signedStepX;
                    totalX = doneX;
                    if ((tileFlagsAt(playerCol, groundRow) & 1) != 0 && !blocked) {
                        horizontalSpeed = 0;
                        if (facingLeft2 && super.deltaX > 0 || !facingLeft2 && super.deltaX < 0) {
                            playerX = (playerCol + 1) * 15 - (anchorOffset >> 1);
                        } else {
                            playerX = playerCol * 15 + (anchorOffset >> 1);
                        }
                    }
                }

                if (canMoveX) {
                    verticalSpeed += signedStepY;
                    doneY += stepY;
                } else {
                    cellOffY -= signedStepY;
                    totalY = doneY;
                }
            }

            playerX += horizontalSpeed >> 8;
            playerY += verticalSpeed >> 8;
            updateVehicles(playerX, playerY);
            if (doneX > totalX) {
                int overshoot = doneX - totalX >> 8;
                playerX -= signedStepX > 0 ? overshoot : -overshoot;
            }

            if (doneY > totalY) {
                int overshoot = doneY - totalY >> 8;
                playerY -= signedStepY > 0 ? overshoot : -overshoot;
            }

            if (!canMove) {
                if (cellOffX < 0) {
                    --cellCol;
                } else if (cellOffX >= 3840) {
                    ++cellCol;
                }
            }

            cellX2 = cellCol;
            cellY3 = cellRow;
        } else if ((lastAction == 98 || lastAction == 96 || lastAction == 123) && !actionPending && state != 108) {
            slidePanelsTo(halfHeight, halfHeight, 80, 80);
            state = 108;
            curX = 0;
            bottomBar = 0;
        }

        collisionResult = getFrameBox(playerX, playerY, 157, aimRect, facingLeft2, 0);
        if (isRepeating) {
            airTime += frameDelta;
        } else {
            airTime = 0;
        }

        if (collisionResult > 0 && lastAction != 33) {
            aimRect[2] = 0;
            if (anchorMode == 39 || anchorMode == 70 || anchorMode == 74) {
                collisionResult = getFrameBox(playerX, playerY, 157, aimRect, facingLeft2, 1);
                if (collisionResult > 0) {
                    addEffect(aimRect[0], aimRect[1], !clampX ? 16 + (randomSeed & 3) : 20, 0, facingLeft2 ? 0 : 2);
                }

                collisionResult = getFrameBox(playerX, playerY, 157, aimRect, facingLeft2, 0);
                spawnBody(aimRect[0], aimRect[1], 1, facingLeft2, 0, false, fireDelay[minSize]);
            } else if (anchorMode == 40 || anchorMode == 71 || anchorMode == 75) {
                collisionResult = getFrameBox(playerX, playerY, 157, aimRect, facingLeft2, 1);
                if (collisionResult > 0) {
                    addEffect(aimRect[0], aimRect[1], !clampX ? 16 + (randomSeed & 3) : 20, 0, facingLeft2 ? 0 : 2);
                }

                collisionResult = getFrameBox(playerX, playerY, 157, aimRect, facingLeft2, 0);
                spawnBody(aimRect[0], aimRect[1], 2, facingLeft2, 11, false, fireDelay[minLevel]);
            } else if (anchorMode == 41 || anchorMode == 72 || anchorMode == 76) {
                spawnBody(aimRect[0], aimRect[1], 3, facingLeft2, 0, false, fireDelay[5]);
            } else if (anchorMode == 42 || anchorMode == 73 || anchorMode == 77) {
                spawnBody(aimRect[0], aimRect[1], 4, facingLeft2, 0, false, -fireDelay[3]);
            }
        }

        if (infiniteAmmo) {
            ammo = maxHealth;
        }

        if (ammo < cameraTargetY && pendingLevel < 0 && !hasMap && !isRepeating && anchorMode != 117 && anchorMode != 95 && ammo > 0
                && (questDone || inCombat) && !hasWeapon) {
            spriteReady = false;
            if (anchorMode != 92 && anchorMode != 92 && anchorMode != 92) {
                if (hurtFlag) {
                    if (inCombat) {
                        setPlayerAction(113);
                        ++playerY;
                    } else {
                        facingLeft2 = facingLeft;
                        setPlayerAction(86);
                    }
                } else if (usedItem2) {
                    setPlayerAction(87);
                    usedItem2 = false;
                } else if (!clampX && !bgmPending) {
                    if (!inCombat) {
                        facingLeft2 = facingLeft;
                        setPlayerAction(45);
                    }
                } else if (!bgmPending) {
                    facingLeft2 = facingLeft;
                    spriteReady = false;
                    setPlayerAction(78);
                }
            }
        }

        cameraTargetY = ammo;
        hurtFlag = false;
        updateTimer();
        updateEffects();
        updateEnemies();
        updateBodies();
        updateProps();
        updateTraps();
        updateBlocks();
        advanceSprite(151, frameDelta);
        updateFrontProps();
        if (pickups != null) {
            updateEnemyVehicles();
        }

        if (mode == 29 && state != 108 && destX == curX) {
            spawnX = destX >> 8;
            spawnY = destY >> 8;
            nextState = state;
            imageCache.reset();
            if (state == 105) {
                atTarget = false;
            }

            state = 102;
            ImageCache.screen = 29;
            stopMusic();
        }

        if (mode == 29 && state != 108) {
            if ((state == 99 || state == 100 || state == 105 || state == 108 || state == 101) && destX == curX) {
                spawnX = destX >> 8;
                spawnY = destY >> 8;
                nextState = state;
                imageCache.reset();
                System.out.println("blargd     " + spawnX);
                state = 102;
                ImageCache.screen = 29;
                stopMusic();
            }

            if (state == 105) {
                atTarget = false;
            }
        }
    }


    private void updateEffects() {
        for (int effect = this.effectTop; effect >= 0; effect--) {
            if (effectIds[effect] >= 0) {
                if (!this.advanceSprite(effectIds[effect] + 4, frameDelta)) {
                    copySprite(4 + this.effectTop, 4 + effectIds[effect]);
                    this.effectFlags[effect] = this.effectFlags[this.effectTop];
                    this.effectX[effect] = this.effectX[this.effectTop];
                    this.effectY[effect] = this.effectY[this.effectTop];
                    this.effectParam[effect] = this.effectParam[this.effectTop];
                    effectIds[this.effectTop] = -1;
                    if (this.effectTop >= 0) {
                        this.effectTop--;
                    }
                } else {
                    int[] blockedCell = new int[2];
                    short[] bounds = new short[5];
                    this.collisionResult = this.getFrameBox(this.effectX[effect], this.effectY[effect], effectIds[effect] + 4, bounds, false, 0);
                    if (this.collisionResult > 0 && !this.bossDefeated) {
                        if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], hitBoxAlt[0], hitBoxAlt[1], hitBoxAlt[2], hitBoxAlt[3]) && !this.findBlockedCell(bounds[0], bounds[1], this.playerX - this.halfSpriteH, this.playerY - (this.hintHeight >> 1), 1, blockedCell)) {
                            this.needsRedraw = true;
                            if (this.effectParam[effect] >= 0) {
                                if (this.effectParam[effect] > 0) {
                                    this.ammo -= this.effectParam[effect];
                                    this.hurtFlag = true;
                                    this.facingLeft = this.playerX < bounds[0] + (bounds[2] >> 1);
                                }
                            } else {
                                this.ammo += this.effectParam[effect];
                                this.hasWeapon = true;
                                this.setPlayerAction(47);
                            }
                            if (this.ammo < 0) {
                                this.ammo = 0;
                            }
                        }
                        for (int block = this.beamCount; block >= 0; block--) {
                            if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], beamX[block], this.beamY[block] - this.beamHeight[block], beamWidth[block], this.beamHeight[block]) && !this.advanceSprite(block + 130, abs(this.effectParam[effect]))) {
                                this.breakBlock(block);
                            }
                        }
                        for (int actor = this.depth; actor >= 0; actor--) {
                            if (this.actorType[actor] != 30 && this.actorType[actor] != 40 && this.actorType[actor] != 6 && this.actorType[actor] != 52 && this.actorType[actor] != 42 && this.actorType[actor] != 54 && intersects(bounds[0], bounds[1], bounds[2], bounds[3], unitX[actor] - (this.actorWidth[actor] >> 1), this.unitY[actor] - this.actorHeight[actor], this.actorWidth[actor], this.actorHeight[actor]) && !this.findBlockedCell(this.effectX[effect], this.effectY[effect] - 7, unitX[actor], this.unitY[actor] - this.actorHeight[actor], 1, blockedCell) && this.actorType[actor] != 27) {
                                if (this.effectParam[effect] > 0) {
                                    if (this.hasFlag(16384, actor)) {
                                        unitHealth[actor] -= this.effectParam[effect] >> 1;
                                    } else {
                                        unitHealth[actor] -= this.effectParam[effect];
                                    }
                                    this.setUnitAction(27, actor);
                                    this.actorFacing[actor] = unitX[actor] < this.effectX[effect];
                                } else {
                                    if (this.hasFlag(32768, actor)) {
                                        unitHealth[actor] += this.effectParam[effect] >> 1;
                                    } else {
                                        unitHealth[actor] += this.effectParam[effect];
                                    }
                                    if (unitHealth[actor] >= 0) {
                                        this.setUnitAction(15, actor);
                                    } else {
                                        if ((bonusFlags[actor] & 255) != 0) {
                                            this.spawnBody(unitX[actor], this.unitY[actor] - (this.actorHeight[actor] >> 1), 5, false, (bonusFlags[actor] & 255) - 2, false, 0);
                                            bonusFlags[actor] &= 65280;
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
        this.currentWave++;
        this.needsRedraw = true;
        if (this.currentWave >= 5) {
            this.currentWave = 0;
        }
        while (!levelFlags[this.currentWave]) {
            this.currentWave++;
            if (this.currentWave >= 5) {
                this.currentWave = 0;
            }
        }
    }

    private void advanceHintIcon() {
        int savedDeltaX = super.deltaX;
        int savedDeltaY = super.deltaY;
        this.advanceSprite(150, frameDelta);
        this.scrollTotalX += super.deltaX;
        this.scrollTotalY += super.deltaY;
        super.deltaX = savedDeltaX;
        super.deltaY = savedDeltaY;
    }

    private void updateBodies() {
        final int[] cell = new int[2];

        for (int body = this.bodyCount; body >= 0; body--) {
            final int moveX = bodyVelX[body] * frameDelta;
            final int moveY = bodyVelY[body] * frameDelta;
            bodyPrevX[body] = bodyX[body];
            bodyPrevY[body] = bodyY[body];
            bodyX[body] += moveX;
            final int falling;
            if ((falling = bodyType[body] == 5 && bodyVelY[body] < bodyLimits[5] ? 0 : 1) != 0) {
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
                if (!this.bossDefeated && (bodyType[body] == 2 || bodyType[body] == 1 || bodyType[body] == 5) && this.overlapsBody(hitBoxAlt[0], hitBoxAlt[1], hitBoxAlt[2], hitBoxAlt[3], body)) {
                    if (bodyType[body] == 5 && this.ammo > 0) {
                        this.needsRedraw = true;
                        switch (bodySubtype[body]) {
                            case 0:
                                this.ammo += this.maxHealth >> 2;
                                break;
                            case 1:
                                this.ammo += this.maxHealth >> 1;
                                break;
                            case 2:
                                this.ammo = this.maxHealth;
                                break;
                            case 3:
                                this.climbing = true;
                                this.dialogFirst = 133;
                                this.dialogLast = 133;
                                this.menuOpen = false;
                                state = 101;
                                this.slidePanelsTo(79, headerHeight, 80, 80);
                                this.dialogNext = 135;
                                messages = new String[2];
                                this.showDialogLine();
                                break;
                            case 4:
                                if (this.minSize < 3 || !levelFlags[1]) {
                                    this.dialogFirst = 216;
                                    this.dialogLast = 216;
                                    this.menuOpen = false;
                                    state = 101;
                                    this.slidePanelsTo(79, headerHeight, 80, 80);
                                    this.dialogNext = 217;
                                    messages = new String[2];
                                    this.showDialogLine();
                                }
                                levelFlags[1] = true;
                                this.currentWave = 1;
                                this.minSize = 3;
                                break;
                            case 5:
                                if (!levelFlags[2]) {
                                    this.dialogFirst = 217;
                                    this.dialogLast = 217;
                                    this.menuOpen = false;
                                    state = 101;
                                    this.slidePanelsTo(79, headerHeight, 80, 80);
                                    this.dialogNext = 218;
                                    messages = new String[2];
                                    this.showDialogLine();
                                }
                                levelFlags[2] = true;
                                this.currentWave = 2;
                                break;
                            case 6:
                                levelFlags[2] = true;
                                this.currentWave = 2;
                                if (this.minLevel < 2) {
                                    this.dialogFirst = 218;
                                    this.dialogLast = 218;
                                    this.menuOpen = false;
                                    state = 101;
                                    this.slidePanelsTo(79, headerHeight, 80, 80);
                                    this.dialogNext = 219;
                                    messages = new String[2];
                                    this.showDialogLine();
                                }
                                this.minLevel = 2;
                                break;
                            case 7:
                                if (!levelFlags[3]) {
                                    this.dialogFirst = 220;
                                    this.dialogLast = 220;
                                    this.menuOpen = false;
                                    state = 101;
                                    this.slidePanelsTo(79, headerHeight, 80, 80);
                                    this.dialogNext = 221;
                                    messages = new String[2];
                                    this.showDialogLine();
                                }
                                levelFlags[3] = true;
                                this.currentWave = 3;
                                break;
                            case 8:
                                if (!levelFlags[4]) {
                                    this.dialogFirst = 219;
                                    this.dialogLast = 219;
                                    this.menuOpen = false;
                                    state = 101;
                                    this.slidePanelsTo(79, headerHeight, 80, 80);
                                    this.dialogNext = 220;
                                    messages = new String[2];
                                    this.showDialogLine();
                                }
                                levelFlags[4] = true;
                                this.currentWave = 4;
                                break;
                            default:
                                break;
                        }
                        if (this.ammo > this.maxHealth) {
                            this.ammo = this.maxHealth;
                        }
                    } else {
                        this.ammo -= bodySubtype[body];
                        this.needsRedraw = true;
                        this.facingLeft = bodyVelX[body] < 0;
                        if (this.ammo < 0) {
                            this.ammo = 0;
                        }
                    }
                    this.removeBody(body);
                } else if (this.findBlockedCell(bodyX[body] >> 8, bodyY[body] >> 8, bodyPrevX[body] >> 8, bodyPrevY[body] >> 8, 1, cell)) {
                    switch (bodyType[body]) {
                        case 1:
                        case 2:
                            this.addEffect(bodyX[body] >> 8, bodyY[body] >> 8, 10 + (randomSeed & 3), 0, bodyVelX[body] < 0 ? 2 : 0);
                            for (int beam = this.beamCount; beam >= 0; beam--) {
                                if (this.overlapsBody(beamX[beam], this.beamY[beam] - this.beamHeight[beam], beamWidth[beam], this.beamHeight[beam], body)
                                    && !this.advanceSprite(beam + 130, bodySubtype[body])) {
                                    this.breakBlock(beam);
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
                                bodyVelY[body] = bodyLimits[5] - 1;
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
            bodyWidth = this.gateSprites[bodySubtype[body]].width;
            bodyHeight = this.gateSprites[bodySubtype[body]].height;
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

        if (this.hasAttacked) {
            if (this.cooldown < 0) {
                this.cooldown = 2000;
            }

            this.cooldown -= frameDelta;
            if (this.cooldown < 0) {
                for (int i = this.blinkFlags.length - 1; i >= 0; i--) {
                    this.blinkFlags[i] = true;
                }
            }
        }
    }

    private void updateProps() {
        for (int slot = frameTotal + 19; slot >= 19; slot--) {
            final int index = slot - 19;
            if (this.frameCount[index] >= 0) {
                final int x = frameStartX[index] - cameraX;
                final int y = frameStartY[index] - cameraY;
                if (x + this.frameDelay[index] >= 0 && y + this.frameDuration[index] >= 0 && x - this.frameDelay[index] <= SpriteFontCanvas.screenWidth && y - this.frameDuration[index] <= SpriteFontCanvas.screenHeight) {
                    if (!this.advanceSprite(slot, frameDelta)) {
                        this.frameCount[index] = -1;
                    }
                    frameStartX[index] += super.deltaX;
                    frameStartY[index] += super.deltaY;
                }
            }
        }
    }

    private void updateFrontProps() {
        for (int slot = actorTotal + 59; slot >= 59; slot--) {
            final int index = slot - 59;
            if (this.actorIndex[index] >= 0) {
                final int x = this.actorX[index] - cameraX;
                final int y = actorY[index] - cameraY;
                if (x + this.bubbleWidth[index] >= 0 && y + this.bubbleHeight[index] >= 0 && x - this.bubbleWidth[index] <= SpriteFontCanvas.screenWidth && y - this.bubbleHeight[index] <= SpriteFontCanvas.screenHeight) {
                    if (!this.advanceSprite(slot, frameDelta)) {
                        this.actorIndex[index] = -1;
                    }
                    this.actorX[index] += super.deltaX;
                    actorY[index] += super.deltaY;
                }
            }
        }
    }

    private void updateTraps() {
        for (int slot = enemyCount + 39; slot >= 39; slot--) {
            final int index = slot - 39;
            if (this.enemyIds[index] >= 0) {
                int animationEnded;
                if ((animationEnded = !this.advanceSprite(slot, frameDelta) ? 1 : 0) != 0 && this.cellLoop[index]) {
                    this.enemyIds[index] = -1;
                    if (this.enemyIds[enemyCount] >= 0) {
                        copySprite(enemyCount + 39, index + 39);
                    }
                    this.enemyIds[index] = this.enemyIds[enemyCount];
                    cellStartX[index] = cellStartX[enemyCount];
                    this.cellY[index] = this.cellY[enemyCount];
                    this.cellHeight[index] = this.cellHeight[enemyCount];
                    this.cellWidth[index] = this.cellWidth[enemyCount];
                    cellDrawX[index] = cellDrawX[enemyCount];
                    this.cellDrawY[index] = this.cellDrawY[enemyCount];
                    this.cellDelay[index] = this.cellDelay[enemyCount];
                    this.cellLoop[index] = this.cellLoop[enemyCount];
                    this.enemyIds[enemyCount] = -1;
                    if (enemyCount > 0) {
                        --enemyCount;
                    }
                } else if (animationEnded != 0 && (this.enemyIds[index] >= 0 && this.enemyIds[index] < 34 || this.enemyIds[index] >= 36 && this.enemyIds[index] <= 66)) {
                    ++this.enemyIds[index];
                    this.addSprite(slot, 5121, this.enemyIds[index]);
                    getFrameBoxes(this.aimRect, slot, 0, 0);
                    cellDrawX[index] = this.aimRect[0] + cellStartX[index];
                    this.cellDrawY[index] = this.aimRect[1] + this.cellY[index];
                    this.cellHeight[index] = this.aimRect[2];
                    this.cellWidth[index] = this.aimRect[3];
                } else if ((this.enemyIds[index] & 1) == 0 && intersects(cellDrawX[index], this.cellDrawY[index], this.cellHeight[index], this.cellWidth[index], this.playerX - this.halfSpriteH, this.playerY - this.hintHeight, anchorOffset, this.hintHeight)) {
                    ++this.enemyIds[index];
                    this.addSprite(slot, 5121, this.enemyIds[index]);
                }
                this.getFrameBox(cellStartX[index], this.cellY[index], slot, this.hurtBox, true, 5);
                if (this.hurtBox[2] >= 0 && intersects(cameraX - 60, cameraY - 60, SpriteFontCanvas.screenWidth + 120, SpriteFontCanvas.screenHeight + 120, cellStartX[index] - this.cellHeight[index], this.cellY[index] - this.cellWidth[index], this.cellHeight[index], this.cellWidth[index])) {
                    this.addEffect(this.hurtBox[0], this.hurtBox[1], this.hurtBox[2], 0, 0);
                }

                if (this.getFrameBox(cellStartX[index], this.cellY[index], slot, this.hurtBox, true, 1) > 0 && intersects(this.hurtBox[0], this.hurtBox[1], this.hurtBox[2], this.hurtBox[3], hitBoxAlt[0], hitBoxAlt[1], hitBoxAlt[2], hitBoxAlt[3])) {
                    this.ammo -= this.cellDelay[index];
                    if (this.ammo < 0) {
                        this.ammo = 0;
                    }
                    this.needsRedraw = true;
                }

                if (this.getFrameBox(cellStartX[index], this.cellY[index], slot, this.hurtBox, true, 2) > 0) {
                    this.spawnBody(this.hurtBox[0], this.hurtBox[1], 1, false, 0, true, fireDelay[fireDelay.length - 1]);
                }
                cellStartX[index] += super.deltaX;
                this.cellY[index] += super.deltaY;
            }
        }
    }


	// advances beam animations and detonates beams hit by the player's action
	private void updateBlocks() 
	{	
		for ( int i = beamCount; i >= 0; i-- )
		{
			/* skip beams that are offscreen */			
			int beamScreenX = beamX[i] - cameraX;
			int beamScreenY = beamY[i] - cameraY;
			if ( ( beamScreenX + beamWidth[i] < 0 ) || ( beamScreenY + beamHeight[i] < 0 ) || ( beamScreenX - beamWidth[i] > screenWidth ) || ( beamScreenY - beamHeight[i] > screenHeight ) )
			{
				continue;
			}
			/* even state: beam is still intact */
			if ( ( beamAlive[i] & 1 ) == 0 )
			{
				/* only action 33 with a non-empty aim rectangle can hit it */
				if (  aimRect[2] != 0 && lastAction == 33 )
				{
					if ( intersects( aimRect[0], aimRect[1], aimRect[2], aimRect[3], beamX[i], beamY[i] - beamHeight[i], beamWidth[i], beamHeight[i] ) )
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
		if ( beamAlive[block] == 4 || beamAlive[block] == 8 )
		{
			dustAnim = 1;
		}
		else if ( beamAlive[block] == 6 )
		{
			dustAnim = 0;
		}
		else if ( beamAlive[block] == 0 )
		{
			dustAnim = 3;
		}
		/* add some dust */
		addEffect( beamX[block], beamY[block],  dustAnim, 0,  0);
		/* clear the cells covered by the beam, above its base row */
		for ( int row = 1; row <= rows[block]; row++)
		{
			for ( int col = 0; col < cols[block]; col++) 
			{
				clearTileFlags( baseX[block] + col, baseY[block] - row, 1 ); 
			}
		}
		/* advance the beam state */
		beamAlive[block] += 1;
		/* spawn a bonus shot */
		if ( bonus[block] > 0 ) 
		{
			spawnBody( beamX[block] + ( beamWidth[block] >> 1 ), beamY[block] - beamHeight[block], 5, false, bonus[block], false, 0 );
		}
		/* sprite equivalent, too! */
		addSprite( 130 + block, 3072, beamAlive[block] );
		addBlockToMap( block, 2 );
		removeBlock( block );
	}

	
	private void resetVehicles() 
	{
		if ( pickups != null ) 
		{
			for ( int i = pickups.length - 1; i >= 0; i--)
			{
				pickupX[i] = pointStartX[i];
				sceneY[i] = pointStartY[i];
				hp[i] = pickupMaxHealth[i];
				pickups[i] = pointStartSpeed[i];
				addSprite( 160 + i, 6144, pickups[i] );
			}
		}
		crateX[0] = savedBonusScore[0];
		crateY[0] = bonusMark[0];
		addSprite( 129, 6145, score[0] );
	}
	
	private void updateEnemyVehicles( ) 
	{
		for ( int i = pickups.length - 1; i >= 0 && anchorX >= 0; i--) 
		{
			int animationDelay = frameDelta;
			advanceSprite( 160 + i, animationDelay );
			pickupX[i] += super.deltaX;
			sceneY[i] += super.deltaY;
			getFrameBox( pickupX[i], sceneY[i], 160 + i, hitBox2, true, 5 );
			if ( hitBox2[ 2 ] >= 0 )
			{
				addEffect(  hitBox2[ 0 ], hitBox2[ 1 ],  hitBox2[ 2 ], 0,  0);
			}
			int shotPoints = getFrameBox( pickupX[i], sceneY[i], 160 + i, hitBox2, true, 1 );
			if ( shotPoints > 0 ) 
			{
				spawnBody( hitBox2[ 0 ],  hitBox2[ 1 ], 2, false, 5, true, fireDelay[5] );
			}
			int bodyBoxes = getFrameBox( pickupX[i], sceneY[i], 160 + i, hitBox2, true, 0 );
			if ( bodyBoxes > 0 ) 
			{
				for ( int body = bodyCount; body >= 0; body-- ) 
				{
					/* skip bodies that are dead or of types 3, 4 and 5 */
					if ( ( pickupX[i] - playerX < screenWidth ) && bodyType[body] != 3 && !dead[body] && bodyType[body] != 4 && bodyType[body] != 5 ) 
					{
						if ( overlapsBody( hitBox2[0], hitBox2[1], hitBox2[2], hitBox2[3], body ) ) 
						{
							hp[i] -= bodySubtype[body];
							addEffect(bodyX[body] >> 8, bodyY[body] >> 8, 10 + ( randomSeed & 3 ), 0, bodyVelX[body] < 0 ? 2 : 0);
							removeBody( body );
							if ( hp[i] <= 0 && ( pickups[i] & 1 ) != 1 )
							{
								pickups[i]++;
								addSprite( 160 + i, 6144, pickups[i] );
							}
						}
					}
				}
			}
			getFrameBox( crateX[0], crateY[0], 129, aimRect, true, 2 );
			if ( intersects( hitBox2[0], hitBox2[1], hitBox2[2], hitBox2[3], aimRect[0], aimRect[1], aimRect[2], aimRect[3] )&& pickups[i] != 2 ) 
			{
				pickups[i] += 2;
				addSprite( 160 + i, 6144, pickups[i] );
				addSprite( 129, 6145, 1 );
				setPlayerAction( 123 );
				ammo = 0;
				clampX = false;
			}
		}
	}


    private void resetUnit(int unit)
    {
        respawnTimer[unit] = actorStartEnergy[unit];
        fallCounts[unit] = 0;
        unitX[unit] = homeX[unit];
        actorFacing[unit] = prevGrounded[unit];
        unitY[unit] = homeY[unit];
        unitHealth[unit] = unitMaxHealth[unit];

        if (tileTypes[actorKind[unit]] == 14336) {
            actorFlags[unit] |= 0x400000;
            actorFlags[unit] |= 0x100;
        }

        clearTileFlags(cellX[unit], actorCellY[unit] - 1, 2);
        cellX[unit] = unitX[unit] / 15;
        actorCellY[unit] = unitY[unit] / 15;
        if (actorForceReset[unit] || actorType[unit] != 60)
        {
            setUnitAction(2, unit);
        }
        setTileFlags(cellX[unit], actorCellY[unit] - 1, 2);
    }

    private void advanceDialog()
    {
        bits1Idx += 2;
        pathIndex += 2;
        dialogFirst++;
        if (dialogFirst >= dialogNext)
        {
            slidePanelsTo(0, 0, 80, 80);
            state = 100;
            needsRepaint = true;
            animating = false;
            dialogNext = -1;
            dialogFirst = -1;
            dialogLast = -1;
            return;
        }
        dialogLast = dialogFirst;
        showDialogLine();
        if (!advancing)
        {
            state = 101;
        }
    }

    private void addBlockToMap(int block, int unused)
    {
        Sprite[] banners = this.bannerImages;
        int slot = block + 130;
        int x = beamX[block];
        int y = beamY[block];

        // Each record entry is four shorts: sprite, x offset, y offset, transform
        int partCount = getFrameParts(cellBuffer, slot, 0);
        if (loadedCount + partCount < 100)
        {
            loadedCount += partCount;
            for (int i = 0; i < partCount; i++)
            {
                int base = i << 2;
                renderer.addPiece(banners[cellBuffer[base]], x + cellBuffer[base + 1], y + cellBuffer[base + 2], cellBuffer[base + 3]);
            }
        }
    }

    public final void unloadLevel()
    {
        compactPages();
        dialogFirst = -1;
        pickupX = null;
        pickupWidth = null;
        pickupHeight = null;
        sceneY = null;
        pickups = null;
        hp = null;
        hasAttacked = false;
        gateX = null;
        elapsedMs = -1;
        gateY = null;
        colStarts = null;
        colEnds = null;
        colWeights = null;
        depth = -1;
        effectTotal = -1;
        needsRedraw = true;
        ammoSaved = 0;
        resumeLine = 0;
        advancing = false;
        bits1Idx = 0;
        pathIndex = 0;
        buffer = new int[40];
        bulletY = new int[40];
        pendingScroll = -1;
        moveTimer = 0;
        pendingFocus = -1;
        effectTop = -1;
        enemyCount = -1;
        actorTotal = -1;
        beamCount = -1;
        bodyCount = -1;
        frameTotal = -1;
        crateCount = -1;
        anchorX = -1;
        crateSprites = null;
        bannerImages = null;
        tileSprites = null;
        propSprites = null;
        enemySprites = null;
        layerImages = null;
        cursorFrames = null;
        backdropSprites = null;
        effPhaseStart = null;
        startY = null;
        endX = null;
        endY = null;
        flags = null;
        hitSlots = null;
        animations = null;
        gateFrames = null;
        animating = false;
        lastIndex = -1;
        renderer = null;
        background = null;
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
            if (footRow < mapHeight)
            {
                if (footRow - rowOffset < 0 || footRow - rowOffset >= mapHeight)
                    break;

                if (remaining > 0)
                {
                    if (pathClear && frontColumn >= 0)
                    {
                        boolean wasClear = pathClear = (tileFlagsAt(frontColumn, footRow - rowOffset) & 1) == 0;

                        if (actorType[unit] == 0 || actorType[unit] == 35 || actorType[unit] == 1)
                            pathClear &= (tileFlagsAt(frontColumn, footRow - rowOffset) & 2) == 0 ||
                                         (fallCounts[unit] & 1) == 0 ||
                                         !firedOnce ||
                                         frontColumn == this.cellX[unit];

                        if (wasClear != pathClear)
                        {
                            actorBlockTimer[unit] = 1500;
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
        if (pathClear && (actorType[unit] == 0 || actorType[unit] == 35 || actorType[unit] == 1 || actorType[unit] == 2))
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
                        verticalSpeed = 0;
                        hitGround = true;
                        firedOnce = true;
                        if (unitHealth[unit] < 0)
                        {
                            setUnitAction(33, unit);
                            if ((bonusFlags[unit] & 0xff) != 0)
                            {
                                spawnBody(unitX[unit], unitY[unit] - (actorHeight[unit] >> 1), 5, false, (bonusFlags[unit] & 0xff) - 2, false, 0);
                                bonusFlags[unit] &= 0xff00;
                            }
                        }
                        else if (actorType[unit] != 28)
                        {
                            setUnitAction(28, unit);
                        }
                    }
                }
                if (!sideClear)
                {
                    break;
                }
                if (row < 0 || row >= mapHeight)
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
            horizontalSpeed = 0;
        }
    }

    private void addEffect(int x, int y, int animation, int damage, int transform)
    {
        if (effectTop < 14)
        {
            effectTop++;
            if (effectIds[effectTop] < 0)
            {
                effectFlags[effectTop] = transform;
                effectX[effectTop] = x;
                effectY[effectTop] = y;
                effectParam[effectTop] = damage;
                effectIds[effectTop] = effectTop;
                addSprite(effectTop + 4, 7168, animation);
            }
        }
    }

    private void wrapPageText(int[] textIds, byte[] alignments)
    {
        usablePageHeight = screenHeight;
        setGlyphs(menuItems);
        wrapText(textIds, alignments, 12, headerHeight + 5, screenWidth - 24 - 4 - 1, screenHeight - (headerHeight << 1), usablePageHeight, 16711680, 0);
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
        scrolling = true;
        controller.show(channel);
    }

    public final void stopMusic()
    {
        controller.hide();
        scrolling = false;
    }

    private void clearScreen(Graphics graphics)
    {
        clipToView(graphics);
        needsRepaint = true;

        graphics.setColor(0);
        pendingLoad = false;
        graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    }

    private void wrapText(int[] textIds, byte[] alignments, int boxX, int boxY, int width, int height, int maxLines, int textColor, int flags)
    {
        // Initialize text box properties
        wrapBuffer = new String[maxLines];
        wrapColors = new byte[maxLines];
        wrapX = boxX;
        wrapY = boxY;
        wrapWidth = width;
        wrapHeight = height;
        wrapMode = textIds[0];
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
                if (code == 113 && demoEnabled && flagValue == 9216)
                {
                    phrase = readString(textIds[i]);
                }
                else if (demoEnabled && currentLevel >= demoGameLimit && animating)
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
                wrapBuffer[lineIndex] = "";
                wrapColors[lineIndex++] = lineAlignment;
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
                if (i == 0 && wrapMode != -1)
                {
                    typeStart = 0;
                    typeEnd = phraseEnd;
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
                wrapBuffer[lineIndex] = phrase.substring(phraseStart, spacePos + 1).trim();
                wrapColors[lineIndex++] = lineAlignment;
                wrapDepth += cellSize;

                phraseStart = spacePos + 1;
                phraseEnd = phraseStart;
            }
        }

        // Reset scrolling state
        wrapTotalLines = lineIndex;
        wrapScroll = 0;
        resumeLine = 0;
        visibleTotalTimer = false;

        applyTargetFrameTime();
    }

    private void scrollText(boolean up)
    {
        if (up)
        {
            if (wrapScroll > 0)
            {
                wrapScroll--;
                requestRepaint();
                return;
            }
        }
        else
        {
            if (wrapScroll < wrapTotalLines && !visibleTotalTimer)
            {
                wrapScroll++;
                requestRepaint();
            }
        }
    }

    private void drawText(Graphics graphics, boolean showScrollbar)
    {
        setClipRegion(graphics, 0, wrapY, screenWidth, wrapHeight);

        int textIndent = 0;
        autoCam = true;

        // All lines fit on the page: no scrollbar
        if (wrapHeight / cellSize >= wrapTotalLines) {
            textIndent = 2;
        }

        int currentY = wrapY;
        if (state == 79)
        {
            currentY += headerHeight;
        }
        int currentX = wrapX;
        int totalShown = 0;
        int barTop = 0;
        int line = 0;

        if (state == 101)
        {
            currentY -= getLineHeight() >> 1;
            if (helpIndex >= 0)
            {
                currentY += getLineHeight();
            }
        }

        shownChars = 0;
        int lineShown = resumeLine > 0 ? resumeLine : wrapScroll;
        while (lineShown < wrapTotalLines && currentY < wrapY + wrapHeight)
        {
            line = lineShown;
            if (totalShown < 1)
            {
                line = totalShown;
            }
            byte alignment = wrapColors[line];
            int anchor = (alignment & 2) != 0 ? 4 : 1;
            currentX = wrapX + textIndent + ((alignment & 2) != 0 ? 0 : wrapWidth - 4 >> 1) + 1;
            String str = wrapBuffer[line];
            if (state == 101 && !str.equals(""))
            {
                if (str.length() > textSpeedLimit - shownChars)
                {
                    str = str.substring(0, textSpeedLimit - shownChars);
                    shownChars += str.length();
                    autoCam = false;
                }
                else
                {
                    shownChars += str.length();
                }
            }

            requestRepaint();
            drawString(graphics, lineShown == wrapScroll && wrapMode != -1 ? str.substring(0, typeEnd) : str, currentX, currentY, anchor);

            currentY += cellSize;

            if (state != 101 || currentY + cellSize < wrapHeight || line >= wrapTotalLines)
            {
                ammoSaved = -1;
                if (totalShown++ < 2)
                {
                    barTop = currentY;
                }
                lineShown++;
                continue;
            }
            ammoSaved = line;
            if (wrapBuffer[line].equals("") || ammoSaved + 1 == wrapTotalLines)
            {
                ammoSaved = -1;
            }
            break;
        }
        visibleTotalTimer = lineShown == wrapTotalLines;
        clipToView(graphics);
        needsRepaint = true;

        // Scroll bar
        if (textIndent == 0 && showScrollbar && curX == destX)
        {
            graphics.setColor(5002839);

            int barHeight = wrapHeight - (barTop - headerHeight) - 4;
            int thumbTop = barTop + wrapScroll * barHeight / wrapTotalLines - 3;
            int thumbBottom = barTop + lineShown * barHeight / wrapTotalLines - 3;

            graphics.setColor(11185580);
            if (thumbBottom - thumbTop < barHeight) {
                graphics.drawRect(wrapX + wrapWidth + 7 - 1, barTop - 4, 4, barHeight);
                graphics.fillRect(wrapX + wrapWidth + 7, thumbTop, 3, thumbBottom - thumbTop - 1);
            }
        }
        if (helpIndex >= 0)
        {
            short tileWidth = countdownSprites[0].width;
            for (int n = 0; n < screenWidth; n += tileWidth) {
                countdownSprites[0].draw(graphics, n, 0, 0);
            }
            drawString(graphics, readString(231 + helpIndex), currentX, getLineHeight(), 36);
        }

        // "More" arrow
        if ((line < wrapTotalLines - 1 || dialogFirst < dialogNext - 1) && state == 101)
        {
            arrows[1].draw(graphics, halfWidth, 79 - arrows[1].height - 2, 0);
        }
    }

    public final void saveGame(int unused)
    {
        int scrapIndex = 0;

        // Buffer for bestLevel, minSize and minLevel
        scrapBuffer = new byte[12];

        scrapIndex = writeInt(bestLevel, scrapBuffer, scrapIndex);
        scrapIndex = writeInt(minSize, scrapBuffer, scrapIndex);
        writeInt(minLevel, scrapBuffer, scrapIndex);
        writeRecordStore(2, scrapBuffer);
        ImageCache.refresh();
    }

    public final void loadGame(int unused)
    {
        int scrapIndex = 0;

        scrapBuffer = readRecordStore(2);
        maxHealth = 1024;

        if (scrapBuffer == null)
        {
            // Defaults when no record exists yet
            currentLevel = 0;
            bestLevel = 0;
            minSize = 2;
            minLevel = 1;
        }
        else
        {
            bestLevel = readInt(scrapBuffer, scrapIndex);
            scrapIndex += 4;
            minSize = readInt(scrapBuffer, scrapIndex);
            scrapIndex += 4;
            minLevel = readInt(scrapBuffer, scrapIndex);
            currentLevel = bestLevel;

            if (minLevel < 1) { minLevel = 1; }
            if (minSize < 2)  { minSize = 2; }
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
        headerLabelRightTextID = rightTextID;
        headerLabelLeftTextID = leftTextID;
        setGlyphs(menuItems);

        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 14, screenWidth, 14);

        graphics.setColor(11185580);
        graphics.drawLine(0, screenHeight - 14, screenWidth, screenHeight - 14);

        graphics.setColor(5002839);
        graphics.drawLine(0, screenHeight - 14 + 1, screenWidth, screenHeight - 14 + 1);

        if (curX == destX && bottomBar == destY && (pendingScroll < 0 || state == 102 || state == 107))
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

        drawString(graphics, label, xPos, yPos + boundOffset - 6 + 1, 20);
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
            y = halfHeight + cellSize + (cellSize >> 1);
        }
        else
        {
            y = screenHeight - 2 - 1 - frameSprites[0].height;
        }
        int width = (progress << 8) / total;
        int shownPieces = (width * frameSprites.length) >> 8;
        width = 0;
        for (int i = 0; i < frameSprites.length; i++)
        {
            width += frameSprites[i].width;
        }
        int x = (screenWidth >> 1) - (width >> 1);
        for (int i = 0; i < shownPieces; i++)
        {
            frameSprites[i].draw(graphics, x, y, 0);
            x += frameSprites[i].width;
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
        for (int j = depth; j >= 0; j--) {
            if (actorHp[j] < 0) {
                continue;
            }
            boolean running = advanceSprite(j + 114, frameDelta);
            int dx = actorFacing[j] ? deltaX : -deltaX;
            int dy = deltaY;
            if (unitHealth[j] < 0) {
                if (!running && respawnCount[j] > 0 && (respawnTimer[j] -= frameDelta) <= 0) {
                    respawnCount[j]--;
                    resetUnit(j);
                }
                continue;
            }
            int action = actorType[j];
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
                clearTileFlags(cellX[j], actorCellY[j] - 1, 2);
                cellX[j] = unitX[j] / 15;
                actorCellY[j] = (unitY[j] - 1) / 15;
                setTileFlags(cellX[j], actorCellY[j] - 1, 2);
            } else if ((tileFlagsAt(unitX[j] / 15, unitY[j] / 15) & 1) == 0 && action != 26) {
                setUnitAction(26, j);
                continue;
            }
            // the player's shots and strikes
            int left = unitX[j] - (actorWidth[j] >> 1);
            int top = unitY[j] - actorHeight[j];
            int damage = 0;
            for (int b = bodyCount; b >= 0; b--) {
                if ((bodyType[b] == 1 || bodyType[b] == 2) && !dead[b] && overlapsBody(left, top, actorWidth[j], actorHeight[j], b)) {
                    damage += bodySubtype[b];
                    addEffect(bodyX[b] >> 8, bodyY[b] >> 8, 10 + (randomSeed & 3), 0, bodyVelX[b] < 0 ? 2 : 0);
                    removeBody(b);
                }
            }
            if (lastAction == 33 && aimRect[2] != 0 && (fallCounts[j] & 4) == 0
                    && intersects(aimRect[0], aimRect[1], aimRect[2], aimRect[3], left, top, actorWidth[j], actorHeight[j])) {
                fallCounts[j] |= 4;
                damage += fireDelay[minSize];
            } else if (lastAction != 33) {
                fallCounts[j] &= ~4;
            }
            if (damage > 0) {
                unitHealth[j] -= hasFlag(16384, j) ? damage >> 1 : damage;
                actorFacing[j] = playerX > unitX[j];
                if (unitHealth[j] < 0) {
                    if ((bonusFlags[j] & 255) != 0) {
                        spawnBody(unitX[j], unitY[j] - (actorHeight[j] >> 1), 5, false, (bonusFlags[j] & 255) - 2, false, 0);
                        bonusFlags[j] &= 65280;
                    }
                    respawnTimer[j] = actorStartEnergy[j];
                    setUnitAction(32, j);
                } else {
                    setUnitAction(15, j);
                }
                continue;
            }
            // its own strikes and shots
            if ((action == 9 || action == 10) && (fallCounts[j] & 8) == 0) {
                if (getFrameBox(unitX[j], unitY[j], j + 114, hurtBox, actorFacing[j], 1) > 0
                        && intersects(hurtBox[0], hurtBox[1], hurtBox[2], hurtBox[3], hitBoxAlt[0], hitBoxAlt[1], hitBoxAlt[2], hitBoxAlt[3])) {
                    fallCounts[j] |= 8;
                    ammo -= maxHealth >> 3;
                    hurtFlag = true;
                    facingLeft = playerX < unitX[j];
                    needsRedraw = true;
                } else if (getFrameBox(unitX[j], unitY[j], j + 114, hurtBox, actorFacing[j], 2) > 0) {
                    fallCounts[j] |= 8;
                    spawnBody(hurtBox[0], hurtBox[1], 1, actorFacing[j], 0, true, maxHealth >> 4);
                }
            }
            if (running && action != 0 && action != 2 && action != 3 && action != 35 && action != 60) {
                continue;
            }
            // a new decision once the last action is over
            int toPlayer = playerX - unitX[j];
            int fromHome = unitX[j] - homeX[j];
            if ((actorBlockTimer[j] -= frameDelta) > 0) {
                if (action != 2) {
                    setUnitAction(2, j);
                }
            } else if (ammo > 0 && abs(toPlayer) <= actorRange[j] && abs(playerY - unitY[j]) < 30) {
                actorFacing[j] = toPlayer > 0;
                if (abs(toPlayer) <= 20) {
                    fallCounts[j] &= ~8;
                    setUnitAction(9, j);
                    actorBlockTimer[j] = 600;
                } else if (hasFlag(1, j)) {
                    fallCounts[j] &= ~8;
                    setUnitAction(10, j);
                    actorBlockTimer[j] = 1200;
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
            } else if (patrolTable[j] > 0) {
                if (abs(fromHome) > patrolTable[j] * 15) {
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
