public final class GameScreen extends SpriteFontCanvas {
    private static ImageCache hud;
    public Sprite[] sprites;
    private int mode;
    private int moveMode;
    private int keyState;
    private static int frameCounter = 0;
    public boolean finished = false;
    private int holdTicks = 0;
    private static int boundOffset;
    private boolean waiting;
    public static int state;
    private static int frameDelta;
    private static int randomSeed;
    private static int cameraX;
    private static int cameraY;
    public boolean paused;
    private int collisionResult;
    private int[] levelData;
    private int[] position = new int[2];
    private boolean menuOpen = false;
    private int scrollTotalX;
    private int scrollTotalY;
    private static int ammoAnimOffset = 25;
    private int[] bulletX = new int[40];
    private int[] bulletY = new int[40];
    public boolean needsRedraw;
    private int[] itemY;
    private static int[] effectIds;
    private int[] effectX2 = new int[15];
    private int[] effectY2 = new int[15];
    private int[] effectKind2 = new int[15];
    private int[] effectParam = new int[15];
    private int effectTop = -1;
    private int[] cellX3 = new int[20];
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
    private int[] frameCount = new int[20];
    private static int[] frameStartX;
    private static int[] frameStartY;
    private int[] frameDuration = new int[20];
    private int[] frameDelay = new int[20];
    private static int frameTotal;
    private int[] actorIndex = new int[40];
    private int[] actorX = new int[40];
    private static int[] actorY;
    private int[] actorWidth = new int[40];
    private int[] actorHeight = new int[40];
    private static int actorTotal;
    private int dialogFirst;
    private int dialogLast;
    private int dialogNext;
    private boolean hasAttacked;
    private int cooldown;
    private boolean[] blinkFlags;
    private int[] actorType = new int[15];
    private static int[] unitX;
    private int[] unitY = new int[15];
    private short[] actorWidth2 = new short[15];
    private short[] actorHeight2 = new short[15];
    private boolean[] facingRight2 = new boolean[15];
    private static int[] unitHealth;
    private static short[] bonusFlags;
    private int depth;
    private int beamCount = -1;
    private static int[] beamX;
    private int[] beamY;
    private static int[] beamWidth;
    private int[] beamHeight;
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
    private int bodyCount = -1;
    private static int[] bodyRadius;
    private static int[] bodyLimits;
    private static int[] fireDelay;
    private static boolean[] levelDone;
    private int currentWave = 0;
    private boolean bossDefeated;
    private static short[] hitBoxAlt;
    private int minSize = 2;
    private int minLevel = 1;
    private int playerX;
    private int playerY;
    private boolean climbing;
    private boolean hasWeapon;
    private boolean facingLeft;
    private boolean hurtFlag;
    private static int anchorOffset;
    private int hintHeight;
    private int ammo;
    private int maxHealth = 1024;
    private short[] aimRect = new short[5];
    private int halfSpriteH;
    private int probeX = 0;
    private int probeY = 0;
    private int probeXEnd = 0;
    private int probeYEnd = 0;
    private static String[] message;

    private void updateProjectiles() {
        for (int count = this.effectTop; count >= 0; count--) {
            if (effectIds[count] >= 0) {
                if (!this.isActive(effectIds[count] + 4)) {
                    copySprite(4 + this.effectTop, 4 + effectIds[count]);
                    this.effectParam[count] = this.effectParam[this.effectTop];
                    this.effectX2[count] = this.effectX2[this.effectTop];
                    this.effectY2[count] = this.effectY2[this.effectTop];
                    this.effectKind2[count] = this.effectKind2[this.effectTop];
                    effectIds[this.effectTop] = -1;
                    if (this.effectTop >= 0) {
                        this.effectTop--;
                    }
                } else {
                    int[] index = new int[2];
                    short[] bounds = new short[5];
                    this.collisionResult = this.readPath(this.effectX2[count], this.effectY2[count], effectIds[count] + 4, bounds, false, 0);
                    if (this.collisionResult > 0 && !this.bossDefeated) {
                        if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], hitBoxAlt[0], hitBoxAlt[1], hitBoxAlt[2], hitBoxAlt[3]) && !this.findBlockedCell(bounds[0], bounds[1], this.playerX - this.halfSpriteH, this.playerY - (this.hintHeight >> 1), 1, index)) {
                            this.needsRedraw = true;
                            if (this.effectKind2[count] >= 0) {
                                if (this.effectKind2[count] > 0) {
                                    this.ammo -= this.effectKind2[count];
                                    this.hurtFlag = true;
                                    this.facingLeft = this.playerX < bounds[0] + (bounds[2] >> 1);
                                }
                            } else {
                                this.ammo += this.effectKind2[count];
                                this.hasWeapon = true;
                                this.playSound(47);
                            }
                            if (this.ammo < 0) {
                                this.ammo = 0;
                            }
                        }
                        for (int param = this.beamCount; param >= 0; param--) {
                            if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], beamX[param], this.beamY[param] - this.beamHeight[param], beamWidth[param], this.beamHeight[param]) && !this.advanceSprite(param + 130, abs(this.effectKind2[count]))) {
                                this.detonate(param);
                            }
                        }
                        for (int actor = this.depth; actor >= 0; actor--) {
                            if (this.actorType[actor] != 30 && this.actorType[actor] != 40 && this.actorType[actor] != 6 && this.actorType[actor] != 52 && this.actorType[actor] != 42 && this.actorType[actor] != 54 && intersects(bounds[0], bounds[1], bounds[2], bounds[3], unitX[actor] - (this.actorWidth2[actor] >> 1), this.unitY[actor] - this.actorHeight2[actor], this.actorWidth2[actor], this.actorHeight2[actor]) && !this.findBlockedCell(this.effectX2[count], this.effectY2[count] - 7, unitX[actor], this.unitY[actor] - this.actorHeight2[actor], 1, index) && this.actorType[actor] != 27) {
                                if (this.effectKind2[count] > 0) {
                                    if (this.hasFlag(16384, actor)) {
                                        unitHealth[actor] -= this.effectKind2[count] >> 1;
                                    } else {
                                        unitHealth[actor] -= this.effectKind2[count];
                                    }
                                    this.setActorState(27, actor);
                                    this.facingRight2[actor] = unitX[actor] < this.effectX2[count];
                                } else {
                                    if (this.hasFlag(32768, actor)) {
                                        unitHealth[actor] += this.effectKind2[count] >> 1;
                                    } else {
                                        unitHealth[actor] += this.effectKind2[count];
                                    }
                                    if (unitHealth[actor] >= 0) {
                                        this.setActorState(15, actor);
                                    } else {
                                        if ((bonusFlags[actor] & 255) != 0) {
                                            this.spawnShot(unitX[actor], this.unitY[actor] - (this.actorHeight2[actor] >> 1), 5, false, (bonusFlags[actor] & 255) - 2, false, 0);
                                            bonusFlags[actor] &= 65280;
                                        }
                                        this.setActorState(32, actor);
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
    private void selectNextWave() {
        this.currentWave++;
        this.needsRedraw = true;
        if (this.currentWave >= 5) {
            this.currentWave = 0;
        }
        while (!levelDone[this.currentWave]) {
            this.currentWave++;
            if (this.currentWave >= 5) {
                this.currentWave = 0;
            }
        }
    }

    private void trackScroll() {
        int savedX = super.deltaX;
        int savedY = super.deltaY;
        this.isActive(150);
        this.scrollTotalX += super.deltaX;
        this.scrollTotalY += super.deltaY;
        super.deltaX = savedX;
        super.deltaY = savedY;
    }

    private void updateObjects() {
        final int[] cell = new int[2];

        for (int body = this.bodyCount; body >= 0; body--) {
            final int vx = bodyVelX[body] * frameDelta;
            final int vy = bodyVelY[body] * frameDelta;
            bodyPrevX[body] = bodyX[body];
            bodyPrevY[body] = bodyY[body];
            bodyX[body] += vx;
            final int falling;
            if ((falling = bodyType[body] == 5 && bodyVelY[body] < bodyLimits[5] ? 0 : 1) != 0) {
                bodyY[body] += vy;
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
                    return;
                }
            }

            if (intersects(cameraX - 60, cameraY - 60, SpriteFontCanvas.screenWidth + 120, SpriteFontCanvas.screenHeight + 120, (bodyX[body] >> 8) - bodyRadius[bodyType[body]], (bodyY[body] >> 8) + bodyRadius[bodyType[body]], 1, 1) || bodyType[body] == 5) {
                if (!this.bossDefeated && (bodyType[body] == 2 || bodyType[body] == 1 || bodyType[body] == 5) && this.overlapsObject(hitBoxAlt[0], hitBoxAlt[1], hitBoxAlt[2], hitBoxAlt[3], body)) {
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
                                this.drawRect(79, ammoAnimOffset, 80, 80);
                                this.dialogNext = 135;
                                message = new String[2];
                                this.handleLabel();
                                break;
                            case 4:
                                if (this.minSize < 3 || !levelDone[1]) {
                                    this.dialogFirst = 216;
                                    this.dialogLast = 216;
                                    this.menuOpen = false;
                                    state = 101;
                                    this.drawRect(79, ammoAnimOffset, 80, 80);
                                    this.dialogNext = 217;
                                    message = new String[2];
                                    this.handleLabel();
                                }
                                levelDone[1] = true;
                                this.currentWave = 1;
                                this.minSize = 3;
                                break;
                            case 5:
                                if (!levelDone[2]) {
                                    this.dialogFirst = 217;
                                    this.dialogLast = 217;
                                    this.menuOpen = false;
                                    state = 101;
                                    this.drawRect(79, ammoAnimOffset, 80, 80);
                                    this.dialogNext = 218;
                                    message = new String[2];
                                    this.handleLabel();
                                }
                                levelDone[2] = true;
                                this.currentWave = 2;
                                break;
                            case 6:
                                levelDone[2] = true;
                                this.currentWave = 2;
                                if (this.minLevel < 2) {
                                    this.dialogFirst = 218;
                                    this.dialogLast = 218;
                                    this.menuOpen = false;
                                    state = 101;
                                    this.drawRect(79, ammoAnimOffset, 80, 80);
                                    this.dialogNext = 219;
                                    message = new String[2];
                                    this.handleLabel();
                                }
                                this.minLevel = 2;
                                break;
                            case 7:
                                if (!levelDone[3]) {
                                    this.dialogFirst = 220;
                                    this.dialogLast = 220;
                                    this.menuOpen = false;
                                    state = 101;
                                    this.drawRect(79, ammoAnimOffset, 80, 80);
                                    this.dialogNext = 221;
                                    message = new String[2];
                                    this.handleLabel();
                                }
                                levelDone[3] = true;
                                this.currentWave = 3;
                                break;
                            case 8:
                                if (!levelDone[4]) {
                                    this.dialogFirst = 219;
                                    this.dialogLast = 219;
                                    this.menuOpen = false;
                                    state = 101;
                                    this.drawRect(79, ammoAnimOffset, 80, 80);
                                    this.dialogNext = 220;
                                    message = new String[2];
                                    this.handleLabel();
                                }
                                levelDone[4] = true;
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
                                if (this.overlapsObject(beamX[beam], this.beamY[beam] - this.beamHeight[beam], beamWidth[beam], this.beamHeight[beam], body)
                                    && !this.advanceSprite(beam + 130, bodySubtype[body])) {
                                    this.detonate(beam);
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
                            int dx = bodyPrevX[body] - wallPoint[0];
                            int dy = bodyPrevY[body] - wallPoint[1];
                            final int wallDistance = abs(isqrt(dx * dx + dy * dy));
                            int floorDx = bodyPrevX[body] - floorPoint[0];
                            int floorDy = bodyPrevY[body] - floorPoint[1];
                            if (wallDistance < abs(isqrt(floorDx * floorDx + floorDy * floorDy)) || floorPoint[1] < bodyPrevY[body]) {
                                if (bodyVelX[body] < 0) {
                                    if ((this.cellFlags(cell[0] + 1, cell[1]) & 1) == 0) {
                                        wallHit = 1;
                                    }
                                } else if (bodyVelX[body] > 0 && (this.cellFlags(cell[0] - 1, cell[1]) & 1) == 0) {
                                    wallHit = 1;
                                }
                            }
                            if (wallHit == 0 && floorPoint[0] != -10) {
                                if (bodyVelY[body] < 0) {
                                    if ((this.cellFlags(cell[0], cell[1] + 1) & 1) == 0) {
                                        floorHit = 1;
                                    }
                                } else if (bodyVelY[body] >= 0 && (this.cellFlags(cell[0], cell[1] - 1) & 1) == 0) {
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
    private boolean findBlockedCell(final int x1, final int y1, final int x2, final int y2, final int padding, final int[] out) {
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
                if ((this.cellFlags(cellX, cellY) & 1) != 0) {
                    out[0] = cellX;
                    out[1] = cellY;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean overlapsObject(final int x, final int y, final int width, final int height, final int body) {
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

    private void updateParticles() {
        for (int count = frameTotal + 19; count >= 19; count--) {
            final int index = count - 19;
            if (this.frameCount[index] >= 0) {
                final int x = frameStartX[index] - cameraX;
                final int y = frameStartY[index] - cameraY;
                if (x + this.frameDelay[index] >= 0 && y + this.frameDuration[index] >= 0 && x - this.frameDelay[index] <= SpriteFontCanvas.screenWidth && y - this.frameDuration[index] <= SpriteFontCanvas.screenHeight) {
                    if (!this.isActive(count)) {
                        this.frameCount[index] = -1;
                    }
                    frameStartX[index] += super.deltaX;
                    frameStartY[index] += super.deltaY;
                }
            }
        }
    }

    private void updateEffects() {
        for (int count = actorTotal + 59; count >= 59; count--) {
            final int index = count - 59;
            if (this.actorIndex[index] >= 0) {
                final int x = this.actorX[index] - cameraX;
                final int y = actorY[index] - cameraY;
                if (x + this.actorHeight[index] >= 0 && y + this.actorWidth[index] >= 0 && x - this.actorHeight[index] <= SpriteFontCanvas.screenWidth && y - this.actorWidth[index] <= SpriteFontCanvas.screenHeight) {
                    if (!this.isActive(count)) {
                        this.actorIndex[index] = -1;
                    }
                    this.actorX[index] += super.deltaX;
                    actorY[index] += super.deltaY;
                }
            }
        }
    }

    private void updateEnemies() {
        for (int count = enemyCount + 39; count >= 39; count--) {
            final int index = count - 39;
            if (this.cellX3[index] >= 0) {
                int inactive;
                if ((inactive = !this.isActive(count) ? 1 : 0) != 0 && this.cellLoop[index]) {
                    this.cellX3[index] = -1;
                    if (this.cellX3[enemyCount] >= 0) {
                        copySprite(enemyCount + 39, index + 39);
                    }
                    this.cellX3[index] = this.cellX3[enemyCount];
                    cellStartX[index] = cellStartX[enemyCount];
                    this.cellY[index] = this.cellY[enemyCount];
                    this.cellHeight[index] = this.cellHeight[enemyCount];
                    this.cellWidth[index] = this.cellWidth[enemyCount];
                    cellDrawX[index] = cellDrawX[enemyCount];
                    this.cellDrawY[index] = this.cellDrawY[enemyCount];
                    this.cellDelay[index] = this.cellDelay[enemyCount];
                    this.cellLoop[index] = this.cellLoop[enemyCount];
                    this.cellX3[enemyCount] = -1;
                    if (enemyCount > 0) {
                        --enemyCount;
                    }
                } else if (inactive != 0 && (this.cellX3[index] >= 0 && this.cellX3[index] < 34 || this.cellX3[index] >= 36 && this.cellX3[index] <= 66)) {
                    ++this.cellX3[index];
                    this.addSprite(count, 5121, this.cellX3[index]);
                    getFrameSprites(this.aimRect, count, 0, 0);
                    cellDrawX[index] = this.aimRect[0] + cellStartX[index];
                    this.cellDrawY[index] = this.aimRect[1] + this.cellY[index];
                    this.cellHeight[index] = this.aimRect[2];
                    this.cellWidth[index] = this.aimRect[3];
                } else if ((this.cellX3[index] & 1) == 0 && intersects(cellDrawX[index], this.cellDrawY[index], this.cellHeight[index], this.cellWidth[index], this.playerX - this.halfSpriteH, this.playerY - this.hintHeight, anchorOffset, this.hintHeight)) {
                    ++this.cellX3[index];
                    this.addSprite(count, 5121, this.cellX3[index]);
                }
                this.readPath(cellStartX[index], this.cellY[index], count, this.hurtBox, true, 5);
                if (this.hurtBox[2] >= 0 && intersects(cameraX - 60, cameraY - 60, SpriteFontCanvas.screenWidth + 120, SpriteFontCanvas.screenHeight + 120, cellStartX[index] - this.cellHeight[index], this.cellY[index] - this.cellWidth[index], this.cellHeight[index], this.cellWidth[index])) {
                    this.addEffect(this.hurtBox[0], this.hurtBox[1], this.hurtBox[2], 0, 0);
                }

                if (this.readPath(cellStartX[index], this.cellY[index], count, this.hurtBox, true, 1) > 0 && intersects(this.hurtBox[0], this.hurtBox[1], this.hurtBox[2], this.hurtBox[3], hitBoxAlt[0], hitBoxAlt[1], hitBoxAlt[2], hitBoxAlt[3])) {
                    this.ammo -= this.cellDelay[index];
                    if (this.ammo < 0) {
                        this.ammo = 0;
                    }
                    this.needsRedraw = true;
                }

                if (this.readPath(cellStartX[index], this.cellY[index], count, this.hurtBox, true, 2) > 0) {
                    this.spawnShot(this.hurtBox[0], this.hurtBox[1], 1, false, 0, true, fireDelay[fireDelay.length - 1]);
                }
                cellStartX[index] += super.deltaX;
                this.cellY[index] += super.deltaY;
            }
        }
    }
}
