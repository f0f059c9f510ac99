import java.util.Random;

public final class GameScreen extends SpriteFontCanvas {
    private static ImageCache imageCache;
    public Sprite[] sprites;
    public boolean ready = false;
    public static int state;
    private static int frameDelta;
    private static Random rng;
    private static int cameraX;
    private static int cameraY;
    public boolean dirty2;
    private int[] hitSlots;
    private int[] bounds = new int[2];
    private boolean menuOpen = false;
    private static int headerHeight = 25;
    private int[] bulletYs = new int[40];
    public boolean needsRedraw;
    private static int barFill;
    private short[] tileFlags;
    private static int mapCols;
    private static int mapHeight;
    public int flagValue = -1;
    private byte[] pendingData;
    private int readA;
    private int readB;
    private int readC;
    private int dialogFirst;
    private int dialogLast;
    private int dialogNext;
    private static int[] tileTypes;
    private boolean hasAttacked;
    private byte[] actorKind = new byte[15];
    private int[] actorType = new int[15];
    private byte[] actorGroup = new byte[15];
    private int[] actorFlags = new int[15];
    private static int[] fallCounts;
    private static boolean firedOnce;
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
    private static int[] crateX;
    private int[] crateY = new int[1];
    private int[] crateWidth = new int[1];
    private int[] crateHeight = new int[1];
    private int crateCount = -1;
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
    private static int[] bodySpeed;
    private static int[] bodyLimits;
    private static int[] bodyTimes;
    private static int[] savedFlags;
    private static int cooldown;
    private int currentWave = 0;
    private boolean bossDefeated;
    private boolean canFlee;
    private int playerX;
    private int playerY;
    private static int actionTimer;
    private boolean bgmPending;
    private boolean hasWeapon;
    private static int hitIndex;
    private static boolean hasMap;
    private static boolean hasKey;
    private static boolean inCombat;
    private boolean isEnding;
    private boolean isIdle;
    private boolean wasCombat;
    private boolean isRepeating;
    private int cellX2;
    private static int cellY3;
    private boolean questDone;
    private int hintHeight;
    private int spriteBase;
    private int spriteBottom;
    private boolean dialogShown;
    private int selectedWeapon;
    private int ammo;
    private short[] aimRect = new short[5];
    private static boolean facingLeft2;
    private boolean clampX;
    private int lastAction = -1;
    private static int anchorMode;
    private static boolean actionPending;
    private static String[] messages;

    private static int shiftFor(int n) {
        int i = -1;
        while (n - 1 >> ++i > 0) {
        }
        return i;
    }

    // Reads the given number of bits from pendingData, least significant bits first.
    private int readBits(int bits) {
        int v = 0;
        int off = 0;
        int need = bits;
        while (need > 0) {
            if (this.readC == 0) {
                this.readB = this.pendingData[this.readA++] & 0xFF;
                this.readC = 8;
            }
            int take = Math.min(need, this.readC);
            v |= ((this.readB >> (8 - this.readC)) & ~(-1 << take)) << off;
            this.readC -= take;
            off += take;
            need -= take;
        }
        return v;
    }

    private boolean hasFlag(int flag, int i) {
        if ((this.actorFlags[i] & flag) != 0) {
            return true;
        }
        return false;
    }

    private void moveBeamTo(int j) {
        if (this.beamAlive[this.beamCount] >= 0) {
            SpriteFontCanvas spriteFontCanvas = this;
            spriteFontCanvas.copySprite(130 + this.beamCount, 130 + j);
        }
        this.beamAlive[j] = this.beamAlive[this.beamCount];
        beamX[j] = beamX[this.beamCount];
        this.beamY[j] = this.beamY[this.beamCount];
        this.baseX[j] = this.baseX[this.beamCount];
        baseY[j] = baseY[this.beamCount];
        this.cols[j] = this.cols[this.beamCount];
        this.rows[j] = this.rows[this.beamCount];
        beamActive[j] = beamActive[this.beamCount];
        this.bonus[j] = this.bonus[this.beamCount];
        beamPierce[j] = beamPierce[this.beamCount];
        beamWidth[j] = beamWidth[this.beamCount];
        this.beamHeight[j] = this.beamHeight[this.beamCount];
        this.beamAlive[this.beamCount] = -1;
        if (this.beamCount >= 0) {
            this.beamCount--;
        }
    }

    private void moveBodyTo(int i) {
        bodyX[i] = bodyX[this.bodyCount];
        bodyY[i] = bodyY[this.bodyCount];
        bodyPrevX[i] = bodyPrevX[this.bodyCount];
        bodyPrevY[i] = bodyPrevY[this.bodyCount];
        bodyVelX[i] = bodyVelX[this.bodyCount];
        bodyVelY[i] = bodyVelY[this.bodyCount];
        bodySubtype[i] = bodySubtype[this.bodyCount];
        bodyTimer[i] = bodyTimer[this.bodyCount];
        bodyType[i] = bodyType[this.bodyCount];
        dead[i] = dead[this.bodyCount];
        if (this.bodyCount >= 0) {
            this.bodyCount--;
        }
    }

    private void spawnBody(int x, int y, int type, boolean dir, int param, boolean fromPlayer, int subtype) {
        int angle;
        if (type != 5) {
            this.hasAttacked = true;
        }
        switch (type) {
            case 1:
            case 2:
                cooldown += frameDelta;
                if (savedFlags[this.currentWave] > 0 || fromPlayer) {
                    if (this.bodyCount >= 19) {
                        return;
                    }
                    this.bodyCount++;
                    int r = rng.nextInt();
                    bodyType[this.bodyCount] = type;
                    if (!fromPlayer) {
                        savedFlags[this.currentWave] = savedFlags[this.currentWave] - 1;
                        this.needsRedraw = true;
                    }
                    cooldown -= fireCost[type];
                    bodyVelX[this.bodyCount] = bodySpeed[type] * (dir ? 1 : -1);
                    if (this.flagValue == 22528 && fromPlayer) {
                        bodyVelY[this.bodyCount] = (r & param) * ((rng.nextInt() & 1) == 1 ? -1 : 1);
                    } else {
                        int[] iArr = bodyVelY;
                        int i2 = this.bodyCount;
                        if ((rng.nextInt() & 1) == 1) {
                            angle = -1;
                        } else {
                            angle = 1;
                        }
                        iArr[i2] = (r & param) * angle;
                    }
                    bodyX[this.bodyCount] = x << 8;
                    bodyY[this.bodyCount] = y << 8;
                    dead[this.bodyCount] = fromPlayer;
                    bodyPrevX[this.bodyCount] = bodyX[this.bodyCount];
                    bodyPrevY[this.bodyCount] = bodyY[this.bodyCount];
                    bodySubtype[this.bodyCount] = subtype;
                    return;
                }
                return;
            case 3:
            case 4:
                if (this.bodyCount < 19 && (savedFlags[this.currentWave] > 0 || fromPlayer)) {
                    this.bodyCount++;
                    cooldown = 0;
                    if (!fromPlayer) {
                        savedFlags[this.currentWave] = savedFlags[this.currentWave] - 1;
                        this.needsRedraw = true;
                    }
                    bodyType[this.bodyCount] = type;
                    bodyVelX[this.bodyCount] = bodySpeed[type] * (dir ? 1 : -1);
                    bodyVelY[this.bodyCount] = bodyLimits[type];
                    bodyX[this.bodyCount] = x << 8;
                    bodyY[this.bodyCount] = y << 8;
                    bodyTimer[this.bodyCount] = bodyTimes[type];
                    bodySubtype[this.bodyCount] = subtype;
                    return;
                }
                cooldown += frameDelta;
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

    private void updateCrates(int reach, int cb) {
        int b = 0;
        for (int i = this.crateCount; i >= 0; i--) {
            int cid = i + 129;
            int sx = crateX[i] - cameraX;
            int sy = crateY[i] - cameraY;
            if (sx + crateWidth[i] >= 0 && sy + crateHeight[i] >= 0 && sx - crateWidth[i] <= SpriteFontCanvas.screenWidth && sy - crateHeight[i] <= SpriteFontCanvas.screenHeight && (containsPoint(reach, cb, crateX[i], crateY[i], crateWidth[i], crateHeight[i])) | (hitIndex >= 0) | (this.ammo <= 0)) {
                if (hitIndex < 0 && this.ammo > 0) {
                    setAction(92);
                }
                isPageMarked(cid);
                readPath(crateX[i], crateY[i], cid, this.aimRect, true, 5);
                if (this.aimRect[2] >= 0) {
                    addEffect(this.aimRect[0], this.aimRect[1], this.aimRect[2], 0, 0);
                }
                int lastHit = i;
                hitIndex = i;
                facingLeft2 = true;
                this.questDone = true;
                crateX[i] = crateX[i] + super.deltaX;
                crateY[i] = crateY[i] + super.deltaY;
                readPath(crateX[i], crateY[i], cid, this.aimRect, true, 0);
                if (this.ammo > 0) {
                    this.playerX = this.aimRect[0];
                    this.playerY = this.aimRect[1];
                }
                if (readPath(crateX[i], crateY[i], cid, this.aimRect, true, 1) >= 0) {
                    for (int j = this.bodyCount; j >= 0; j--) {
                        if (bodyType[j] != 3 && dead[j] && bodyType[j] != 4 && bodyType[j] != 5 && overlapsObject(this.aimRect[0], this.aimRect[1], this.aimRect[2], this.aimRect[3], j)) {
                            moveBodyTo(i);
                        }
                    }
                }
                hitIndex = lastHit;
            }
        }
        this.clampX = (hitIndex >= 0) | this.clampX;
    }

    private int tileAt(int x, int y) {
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

    private void setUnitAction(int action, int j) {
        switch (this.flagValue) {
            case 9216:
                if (action != 2 && action != 9 && action != 10 && action != 11 && action != 12 && action != 34 && action != 32) {
                    action = 2;
                }
            default:
                if (this.flagValue == 9216 && this.actorType[j] == 12) {
                    this.dialogFirst = 121;
                    this.dialogLast = 121;
                    this.menuOpen = false;
                    state = 101;
                    drawRect(79, headerHeight, 80, 80);
                    this.dialogNext = 122;
                    messages = new String[2];
                    handleLabel();
                }
                if (action == 9 || action == 10 || action == 11 || action == 38 || action == 12 || action == 25 || action == 26 || action == 27 || action == 28 || action == 29 || action == 32 || action == 33 || action == 39 || action == 42 || action == 54 || action == 53 || action == 45 || action == 49 || action == 48) {
                    int[] iArr = fallCounts;
                    iArr[j] = iArr[j] | 1;
                    this.actorGroup[j] = 3;
                } else {
                    this.actorGroup[j] = -1;
                }
                switch (action) {
                    case 13:
                        int[] iArr2 = fallCounts;
                        iArr2[j] = iArr2[j] | 2;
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
                        iArr3[j] = iArr3[j] & (~2);
                        break;
                }
                if ((action != 2 && action != 13 && action != 2 && action != 16 && action != 22) || !hasFlag(256, j)) {
                    this.actorType[j] = action;
                } else {
                    this.actorType[j] = action;
                    action++;
                }
                if (hasFlag(256, j) && !hasFlag(4, j)) {
                    switch (action) {
                        case 13:
                            action = 14;
                            break;
                        case 20:
                            action = 21;
                            break;
                    }
                }
                if (action == 0 && (this.hasAttacked || (fallCounts[j] & 1) != 0)) {
                    action = 35;
                }
                if (this.flagValue == 9216) {
                    addSprite(j + 114, 1026, action);
                    return;
                } else {
                    addSprite(j + 114, tileTypes[this.actorKind[j]], action);
                    return;
                }
        }
    }

    private void setAction(int newAction) {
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
        this.canFlee = hasLanding(this.cellX2 + (facingLeft2 ? 1 : -1), cellY3) || hitIndex >= 0;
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
        this.isEnding = newAction == 85;
        anchorMode = newAction;
        addSprite(157, 28672, newAction);
    }

    private boolean isPageMarked(int cid) {
        return markPage(cid, frameDelta);
    }

    private boolean hasLanding(int x, int y) {
        if ((tileAt(x, y) & 1) != 0 && (tileAt(x, y - 1) & 1) != 0 && (tileAt(x, y - 2) & 1) == 0) {
            return true;
        }
        return false;
    }
}
