import java.io.DataInputStream;

public final class GameScreen extends SpriteFontCanvas {
    private static ImageCache imageCache;
    public final Controller hud2;

    public Sprite[] menuItems;
    public Sprite[] sprites;
    private int mode;
    private static BOND22MIDlet midlet2;
    public boolean ready = false;
    private int holdTicks = 0;
    public boolean loadPending = false;
    public static int cellSize;
    private static int boundOffset;
    private static int arrowX = 0;
    public static int centerX = 0;
    public static int state;
    public int nextState;

    private static int frameDelta = 0;
    
    private static int randomSeed;
    private static int cameraX;
    
    private static int cameraY;
    public Sprite[] bannerSprites;
    private int chargeTimer = 0;
    public int curX;
    
    private int cameraY2;
    private int delayTicks;
    public boolean atTarget;
    private boolean dimmed;

    private boolean leftEdge;
    private boolean topEdge;
    public int destX;
    
    private int cachedIndex;
    
    private int playerWidth;
    private int playerHeight;
    public boolean directionSet;
    
    private int spawnX;
    
    private int spawnY;
    
    private boolean dialogConfirmed;
    public boolean showVersion;
    public boolean needsInit;
    public boolean paused;
    private boolean finished;
    
    private boolean alarmed;
    
    private boolean levelAdvance;
    private boolean frozen;
    private boolean respawned;

    public boolean dirty2;
    
    private int collisionResult;
    private boolean needsRepaint;
    
    private int bounceCount = 0;
    private int bounceTimer = 0;
    private int bounceDelay = 200;
    private static int halfScreenWidth;

    private static int floorOffset;
    private int maxX;

    private int maxY;

    private int lastIndex = -1;
    private int[] obstacleX;
    private int[] obstacleY;
    private boolean[] obstacleVertical;
    private boolean[] obstacleSolid;
    private int subX;
    private int subY;
    private int pendingScroll = -1;
    private int pendingFocus = -1;
    private int moveTimer;
    private int[] bounds = new int[2];
    private static byte[] panelBytes = {11, 2, 2, 2, 2};
    private boolean animating = false;
    private static int NDC;

    private int[] buffer = new int[40];
    private int[] bulletY = new int[40];
    private int pathHead;

    private int pathIndex;
    
    private boolean awaitingSpawn;
    boolean advancing = false;
    boolean blocked2 = false;
    public boolean needsRedraw;
    public int flagValue = -1;
    public static final int[] phaseCodes;
    public static int currentLevel;
    public static int bestLevel;
    public int demoGameLimit;
    public boolean demoEnabled;

    private int helpIndex = -1;
    
    private int dialogFirst;
    private int elapsedMs;

    private int savedMarker;

    private boolean hasAttacked;
    private int headerIndex;

    private int depth;

    private byte lowByte;
    private byte highByte;
    private int bodyCount = -1;

    private static int[] savedFlags;
    private static int[] flagsCopy;
    
    private int currentWave = 0;
    
    private boolean bossDefeated;

    private int saveX;
   
    private int saveY;

    private int playerX;

    private int playerY;

    private static int anchorX;

    private boolean questDone;

    private static int anchorOffset;
    private int ammo;

    private int cameraTargetY;

    private int maxHealth = 1024;
    
    private static boolean facingLeft2;
    private boolean facingRight;
    private boolean clampX;
    
    private static int anchorMode;
    
    private static String[] messages;
    
    private static int[] menuFirst;

    
    private static int[] menuSecond;
    private static byte[] menuBytes;
    private int frameTick;
    private boolean autoCam;

  
    private void updateGame() {
        if (this.curX >= this.destX && this.cameraY2 >= this.cachedIndex) {
            if (state == 105 || state == 100) {
                this.awaitingSpawn = false;
            }
        }
        if (this.curX == this.destX && this.cameraY2 == this.cachedIndex && this.delayTicks > 0) {
            this.delayTicks -= frameDelta;
            if (this.delayTicks >= 0) {
                return;
            }
            this.delayTicks = 0;
        } else {
            if (state == 1) {
                if (this.curX == this.destX && this.cameraY2 == this.cachedIndex && this.atTarget && this.chargeTimer <= 0) {
                    if (this.finished) {
                        drawRect(0, 0, 80, 80);
                        state = 100;
                        this.needsRepaint = true;
                        this.holdTicks = 0;
                        this.chargeTimer = 0;
                        this.blocked2 = false;
                        this.finished = false;
                    } else {
                        drawRect(centerX - (cellSize << 1) - cellSize, centerX - (cellSize << 1) - cellSize, 80, 80);
                        this.atTarget = false;
                    }
                } else if (this.chargeTimer > 0 && this.holdTicks >= 10 && this.curX >= this.destX && this.cameraY2 >= this.cachedIndex && this.atTarget) {
                    this.blocked2 = true;
                    int[] textArgs;
                    (textArgs = new int[3])[0] = -1;
                    textArgs[1] = this.chargeTimer;
                    textArgs[2] = -1;
                    this.helpIndex = -1;
                    wrapText(textArgs, panelBytes, 8, NDC, SpriteFontCanvas.screenWidth - 24 - 4 - 1, SpriteFontCanvas.screenHeight - (NDC << 1), 30, 16711680, 0);
                    this.animating = true;
                    drawRect(NDC, NDC, 80, 80);
                    this.frameTick = 0;
                    state = 107;
                } else if (this.chargeTimer > 0 && this.holdTicks > 10 && !this.atTarget && this.curX == this.destX && this.cameraY2 == this.cachedIndex) {
                    this.animating = true;
                    this.blocked2 = true;
                    drawRect(centerX, centerX, 80, 80);
                    this.loadPending = true;
                } else if (this.curX == this.destX && this.cameraY2 == this.cachedIndex && !this.atTarget && !this.loadPending) {
                    this.atTarget = false;
                    this.loadPending = true;
                }
            } else if (state == 101) {
                if (this.curX == this.destX && this.cameraY2 == this.cachedIndex && this.atTarget && this.animating) {
                    hidePanel();
                    wrapText(this.bounds, panelBytes, 8, NDC, SpriteFontCanvas.screenWidth - 24 - 4 - 1, SpriteFontCanvas.screenHeight - (NDC << 1), 30, 16711680, 0);
                    if (messages != null) {
                        messages[0] = "";
                        messages[2] = "";
                    }
                    drawRect(NDC, NDC, 80, 80);
                    state = 107;
                    this.frameTick = 0;
                }
            } else if (state == 102) {
                if (this.curX == this.destX && this.cameraY2 == this.cachedIndex && this.curX == centerX << 8 && this.atTarget) {
                    if (!this.needsInit) {
                        reset();
                        showPanel(0, 0);
                        loadBankHeader((DataInputStream)null);
                        saveSettings(1);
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
                        saveSettings(1);
                        showPanel(0, 0);
                        drawRect(0, 0, 80, 80);
                    } else {
                        this.needsInit = false;
                        requestRepaint();
                        (messages = new String[3])[0] = "";
                        messages[2] = "";
                        setGlyphs(this.menuItems);
                        messages[1] = readString(71);
                        drawTextBox(menuFirst, menuBytes);
                        drawRect(NDC, NDC, 80, 80);
                        state = 107;
                    }
                }
            } else if (state == 80) {
                if (this.curX == this.destX && this.cameraY2 == this.cachedIndex && this.atTarget && this.needsInit) {
                    this.needsInit = false;
                    requestRepaint();
                    (messages = new String[3])[0] = "";
                    messages[2] = "";
                    setGlyphs(this.menuItems);
                    if (this.showVersion) {
                        messages[1] = readString(72);
                        int f = messages[1].indexOf('%');
                        if (f != -1) {
                            messages[1] = new StringBuffer().append(messages[1].substring(0, f)).append(midlet2.getAppProperty("MIDlet-Version")).append(messages[1].substring(f + 1, messages[1].length())).toString();
                        }
                        drawTextBox(menuSecond, menuBytes);
                    } else {
                        messages[1] = readString(71);
                        drawTextBox(menuFirst, menuBytes);
                    }
                    drawRect(NDC, NDC, 80, 80);
                    state = 107;
                }
            } else if (state == 79) {
                if (this.curX == this.destX && this.cameraY2 == this.cachedIndex && this.atTarget) {
                    drawRect(0, 0, 80, 80);
                    this.ready = true;
                    saveSettings(1);
                    state = 80;
                }
            } else if (state == 107) {
                int l;
                if (this.curX != this.destX || this.cameraY2 == this.cachedIndex) {
                    requestRepaint();
                }
                if (this.curX == this.destX && this.cameraY2 == this.cachedIndex && this.dialogConfirmed) {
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
                        ImageCache.saveProgress();
                        saveSettings(1);
                    }
                    if (!this.dirty2) {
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
                            saveSettings(1);
                        }
                        state = 80;
                        this.dialogConfirmed = false;
                        imageCache.active = false;
                        addSprite(0, 1025, 0);
                        showPanel(0, 0);
                        drawRect(0, 0, 80, 80);
                    } else if (this.curX == centerX << 8) {
                        this.helpIndex = 0;
                        this.dirty2 = false;
                        this.dialogConfirmed = false;
                        imageCache.clear();
                        ImageCache.screen = 29;
                        hidePanel();
                        this.needsRepaint = true;
                        this.atTarget = false;
                        drawRect(this.spawnX, this.spawnY, 80, 80);
                        if (this.dialogFirst >= 0 && this.nextState != 105) {
                            handleLabel();
                        }
                        state = 102;
                    }
                } else if (this.curX == this.destX && this.cameraY2 == this.cachedIndex && this.alarmed && this.chargeTimer < 0) {
                    drawRect(centerX - (cellSize << 1) - cellSize, centerX - (cellSize << 1) - cellSize, 80, 80);
                    this.blocked2 = true;
                    this.alarmed = false;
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
                    ImageCache.saveProgress();
                    this.directionSet = true;
                    this.loadPending = false;
                    reset();
                    if (currentLevel > 11 || l != 0 || currentLevel > this.demoGameLimit && this.demoGameLimit > 0) {
                        reset();
                        showPanel(0, 0);
                        enterScreen(true);
                        loadBankHeader((DataInputStream)null);
                        drawRect(0, 0, 80, 80);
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
                        this.blocked2 = false;
                        state = 80;
                        saveSettings(1);
                    } else {
                        state = 1;
                        saveSettings(1);
                    }
                } else if (this.curX >= this.destX && this.cameraY2 >= this.cachedIndex && this.chargeTimer > 0 && this.finished) {
                    if (this.flagValue == 9216) {
                        state = 99;
                        this.currentWave = 0;
                        setLastAction(5);
                    } else {
                        state = 100;
                    }
                    state = 100;
                    showPanel(0, 1);
                    this.needsRepaint = true;
                    this.blocked2 = false;
                    this.finished = false;
                    this.holdTicks = 0;
                    this.chargeTimer = 0;
                    drawRect(0, 0, 80, 80);
                }
            } else if (state == 108 && this.curX == this.destX && this.cameraY2 == this.cachedIndex && this.atTarget) {
                if (this.frozen || this.respawned) {
                    if (!this.respawned && this.frozen) {
                        this.frozen = false;
                        reset();
                        showPanel(0, 0);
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
                        drawRect(0, 0, 80, 80);
                        saveSettings(1);
                    } else {
                        state = 100;
                        this.needsRepaint = true;
                        drawRect(0, 0, 80, 80);
                        this.dimmed = true;
                    }
                } else {
                    this.helpIndex = -1;
                    drawRect(centerX - boundOffset - (cellSize >> 2), centerX - boundOffset - (cellSize >> 2), 80, 80);
                    this.dimmed = true;
                }
            }
            if (state == 102 && this.dimmed && this.delayTicks < 0) {
                this.dimmed = false;
                state = this.nextState;
                showPanel(0, 1);
                this.needsRedraw = true;
                this.awaitingSpawn = true;
            }
            if (this.curX > (SpriteFontCanvas.screenHeight >> 2) + 35 && state == 108 && this.curX == this.destX && !this.atTarget) {
                if (mode != 8 && mode != 27) {
                    if (mode == 29) {
                        drawRect(centerX, centerX, 80, 80);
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
                        restoreState();
                    }
                    
                    this.elapsedMs = this.savedMarker;
                    for (l1 = this.depth; l1 >= 0; l1--) {
                        resetEntry(l1);
                    }
                    
                    this.hasAttacked = false;
                    facingLeft2 = this.facingRight;
                    cameraX = this.playerX - halfScreenWidth - ((facingLeft2 ? 1 : -1) * SpriteFontCanvas.screenWidth >> 2);
                    cameraY = this.playerY - floorOffset;
                    this.subX = cameraX << 8;
                    this.subY = cameraY << 8;
                    this.clampX = false;
                    
                    setLastAction(5);
                    this.ammo = this.maxHealth;
                    this.cameraTargetY = this.maxHealth;
                    drawRect(centerX, centerX, 80, 80);
                    this.dimmed = true;
                    this.needsRepaint = true;
                    this.respawned = true;
             
                }
            }
            if (this.curX < this.destX && this.leftEdge && (this.directionSet && this.cameraY2 <= this.cameraY2 || !this.directionSet)) {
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
            if (this.cameraY2 < this.cachedIndex && this.topEdge) {
                this.cameraY2 += frameDelta * this.playerWidth;
                this.needsRedraw = true;
                this.needsRepaint = true;
                if (this.cameraY2 > this.cachedIndex) {
                    this.cameraY2 = this.cachedIndex;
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
            if (this.cameraY2 > this.cachedIndex && !this.topEdge) {
                this.needsRedraw = true;
                this.needsRepaint = true;
                this.cameraY2 -= frameDelta * this.playerHeight;
                if (this.cameraY2 < this.cachedIndex) {
                    this.cameraY2 = this.cachedIndex;
                }
            }
        }
    }


    public final int readPath(int i, int ii, int l, short[] ai, boolean flag, int i2) {
        this.collisionResult = getFrameSprites(ai, l, flag ? 0 : 2, i2);
        if (this.collisionResult < 1) {
            ai[2] = -1;
        }
        ai[0] += i;
        ai[1] += ii;
        return this.collisionResult;
    }

    public final void enterScreen(boolean flag) {
        imageCache.active = false;
        if (flag) {
            this.bannerSprites = loadGlyphs(1030);
            this.ready = true;
            if (this.sprites == null) {
                this.sprites = loadGlyphs(1032);
                addPage(1025);
            }
            imageCache.clear();
            if (!this.hud2.isPlaying(0)) {
                this.hud2.play(0, 1048, -1, 0);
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
        int offset = 0;
        if (!bossDefeated) {
            if (anchorX >= 0) {
                offset = (SpriteFontCanvas.screenWidth >> 1) - anchorOffset;
            } else {
                int dir = facingLeft2 && this.pendingScroll < 0 ? 1 : -1;
                offset = SpriteFontCanvas.screenWidth * dir >> 2;
                if (anchorMode == 122) {
                    offset = 0;
                }
            }
        }
        int targetCamX = targetX - halfScreenWidth + offset;
        for (int i = this.lastIndex - 1; i >= 0; i--) {
            if (containsPoint(this.obstacleX[i], this.obstacleY[i], cameraX, cameraY, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight)) {
                if (!this.obstacleSolid[i]) {
                    if (this.obstacleVertical[i] && (this.playerX < this.obstacleX[i] && this.playerX > this.obstacleX[i] - SpriteFontCanvas.screenWidth || state == 105)) {
                        int lx = this.obstacleX[i] - SpriteFontCanvas.screenWidth;
                        if (lx < targetCamX) {
                            targetCamX = lx;
                        }
                    } else if (!this.obstacleVertical[i] && (this.playerX > this.obstacleX[i] && this.playerX < this.obstacleX[i] + SpriteFontCanvas.screenWidth || state == 105)) {
                        int rx = this.obstacleX[i];
                        if (rx > targetCamX) {
                            targetCamX = rx;
                        }
                    }
                } else if (this.obstacleVertical[i] && (this.playerY < this.obstacleY[i] && this.playerY > this.obstacleY[i] - SpriteFontCanvas.screenHeight + 5 || state == 105)) {
                    int ly = this.obstacleY[i] - SpriteFontCanvas.screenHeight + 5 + floorOffset;
                    if (ly < targetY) {
                        targetY = ly;
                    }
                } else if (!this.obstacleVertical[i] && (this.playerY > this.obstacleY[i] && this.playerY < this.obstacleY[i] + SpriteFontCanvas.screenHeight || state == 105)) {
                    int ry = this.obstacleY[i] + floorOffset;
                    if (ry > targetY) {
                        targetY = ry;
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
                this.bounceDelay = 0;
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
    private void handleLabel() {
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
                setLastAction(this.buffer[this.pathHead]);
            } else {
                setLastAction(89);
                this.pathHead--;
            }
            if (this.headerIndex != -1 && (this.lowByte >= 0 || this.highByte >= 0)) {
                queueEntry(this.bulletY[this.pathIndex], this.headerIndex);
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
                    drawRect(centerX, centerX, 80, 80);
                } else {
                    this.advancing = true;
                }
                this.ready = true;
                return;
            }
            this.animating = false;
            wrapText(this.bounds, panelBytes, 8, 0, SpriteFontCanvas.screenWidth - 24 - 4 - 1, cellSize * 5 + boundOffset, 30, 16711680, 0);
        }
    }

    static {
        halfScreenWidth = SpriteFontCanvas.screenWidth >> 1;
        floorOffset = SpriteFontCanvas.screenHeight - (SpriteFontCanvas.screenHeight >> 2) - (SpriteFontCanvas.screenHeight >> 4) - 14;
        NDC = 25;
        phaseCodes = new int[]{9216, 20480, 20481, 20482, 22528, 22529, 24576, 24577, 26624, 26625, 18435, 9217};
    }
}
