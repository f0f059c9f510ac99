public final class GameScreen extends SpriteFontCanvas {

    private static ImageCache hud;
    public Sprite[] enemies;
    private int mode;
    private int moveMode;
    private int keyState;
    private static int menuCursor = 0;
    public boolean ready = false;
    private int holdTicks = 0;
    private static int frameCounter;
    private boolean dead2;
    private boolean infiniteAmmo = false;
    private boolean invulnerable = false;
    private int bottomLimit = SpriteFontCanvas.screenHeight;
    public static int centerX;
    public static int state;
    public int nextState;
    private int offset = 0;
    private static int frameDelta;
    private static int cursorIndex;
    private static int randomSeed;
    private static int cameraX;
    private static int cameraY;
    public int curX;
    private int cameraY2;
    public boolean atTarget;
    public int destX;
    private int cachedIndex;
    private int spawnX;
    private int spawnY;
    private int collisionResult;
    private int bounceCount = 0;
    private int pendingScroll = -1;
    private int pendingFocus = -1;
    private int[] startX2;
    private int[] startY;
    private int[] endX;
    private int[] endY;
    private int[] flags;
    private int[] hitSlots;
    private int[] bounds = new int[2];
    private boolean menuOpen = false;
    private int targetKind;
    private int hintId = -1;
    private static int headerHeight = 25;
    private int[] buffer = new int[40];
    private int[] bulletY = new int[40];
    private int pathHead;
    private int pathIndex;
    private static int mapCols;
    private static int mapHeight;
    private int[] itemX;
    private int[] itemY;
    public int flagValue = -1;
    private int[] effectX = new int[15];
    private static int[] effectY;
    private int[] effectTime = new int[15];
    private int[] effectDuration = new int[15];
    private static int effectTotal;
    private int[] doorX;
    private static int[] doorY;
    private int[] doorState;
    private int[] doorKind;
    private int[] doorSpanX;
    private int[] doorSpanY;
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
    private boolean bonusShown;
    private boolean hasAttacked;
    private int headerIndex;
    private int[] actorType = new int[15];
    private static int[] unitX;
    private int[] unitY = new int[15];
    private static int[] homeX;
    private static int[] homeY;
    private byte[] unitTeam = new byte[15];
    private int[] cellX = new int[15];
    private int[] cellY2 = new int[15];
    private static byte[] respawnCount;
    private static byte[] unitDirNext;
    private short[] actorWidth2 = new short[15];
    private short[] actorHeight2 = new short[15];
    private static int[] unitHealth;
    private static int[] unitMaxHealth;
    private static boolean[] prevGrounded;
    private static int[] fallCounts;
    private int depth;
    private int[] zoneX;
    private int[] zoneY;
    private int[] slotX;
    private int[] slotY;
    private boolean[] slotFree;
    private int[] pickups;
    private static int[] fireDelay;
    private static int[] savedFlags;
    private static int[] flagsCopy;
    private int currentWave = 0;
    private boolean chargeFacingRight;
    private boolean bossDefeated;
    private static short[] hitBoxAlt;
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
    private static int animTimer;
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
    private boolean inWater;
    private int cellX2;
    private static int cellY3;
    private boolean grounded;
    private boolean wallAhead;
    private static boolean wallBehind;
    private static boolean ledgeBehind;
    private static boolean ledgeAhead;
    private static int anchorOffset;
    private int hintHeight;
    private int spriteBase;
    private boolean chargeReady;
    private static int airTime;
    private int rowCount;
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
    private boolean pushed = false;
    private boolean blocked = false;
    private int movedX;
    private int bounceTicks;
    private int bounceStep = 0;
    private int bounceAccum = 0;
    private static boolean attacking;
    private static int waveTimer;
    private static boolean lookUp;
    private static String[] messages;

    private void updatePlayer() {
        int blockCol = playerX / 15;
        int blockRow = (cellOffY >> 8) + 1 >= 15 ? cellY3 + 1 : cellY3;
        lookUp = false;
        grounded = anchorX >= 0;
        if (!grounded) {
            grounded = (tileFlags(blockCol, blockRow) & 1) != 0;
            wallAhead = (tileFlags(blockCol, blockRow - 1) & 2048) != 0;
            wallBehind = (tileFlags(blockCol, blockRow - 1) & 4096) != 0;
            ledgeAhead = (tileFlags(blockCol, blockRow - 1) & 8192) != 0;
            ledgeBehind = (tileFlags(blockCol, blockRow - 1) & 16384) != 0;
            if ((tileFlags(blockCol, blockRow - 1) & 64) != 0) {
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
            drawRect(centerX, centerX, 80, 80);
            state = 108;
            curX = 0;
            cameraY2 = 0;
        }

        attacking = advanceSprite(157, frameDelta);
        readPath(playerX, playerY, 157, hitBoxAlt, facingLeft2, 5);
        if (hitBoxAlt[2] >= 0) {
            addEffect(hitBoxAlt[0], hitBoxAlt[1], hitBoxAlt[2], 0, facingLeft2 ? 0 : 2);
        }

        readPath(playerX, playerY, 157, hitBoxAlt, facingLeft2, 2);
        animTimer += frameDelta;
        int y = blockRow;
        int x = blockCol;

        if ((tileFlags(x, y) & 128) > 0) {
            // the player stands on a door tile
            for (int i = doorTotal; i >= 0; --i) {
                if (containsPoint(x, y, doorX[i], doorY[i], doorSpanX[i], doorSpanY[i])) {
                    int doorId;
                    if ((doorId = doorState[i]) == 140 && topReached && !climbing
                            || state == 105 && dialogFirst > doorId && dialogFirst < dialogNext) {
                        break;
                    }

                    dialogFirst = doorId;
                    dialogLast = doorState[i];
                    String string2 = readString(dialogFirst);
                    if (!menuOpen && string2.charAt(0) == '@') {
                        // "@" strings carry a hint id and a target kind
                        menuOpen = true;
                        targetKind = SpriteFontCanvas.parseIntOr(string2.substring(2, 3), 0);
                        hintId = SpriteFontCanvas.parseIntOr(string2.substring(1, 2), 0);
                        addSprite(150, 1027, hintId);
                    } else if (menuOpen && flagValue != 9216) {
                        trackScroll();
                    } else {
                        state = 101;
                        drawRect(79, headerHeight, 80, 80);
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
                                                setTile(doorX[j] + dx, doorY[j] + dy, 128);
                                            }
                                        }
                                    }
                                }
                            }

                            messages = new String[2];
                            handleLabel();
                        }
                    }
                }
            }
        } else if (flagValue == 9216 && anchorMode != 119 && actorType[0] != 12 && actorType[0] != 34) {
            menuOpen = true;
            targetKind = 0;
            trackScroll();
        } else {
            menuOpen = false;
        }

        boolean wasShowing = false;
        if (messageTimer >= 0) {
            wasShowing = true;
            trackScroll();
        }

        messageTimer = -1;
        if (!bossDefeated) {
            for (int c = effectTotal; c >= 0 && (!hasAttacked || !bonusShown); --c) {
                if (containsPoint(playerX, playerY - hintHeight, effectX[c], effectY[c], effectDuration[c], effectTime[c])) {
                    if (!wasShowing) {
                        addSprite(150, 1027, 2);
                    }
                    messageTimer = c;
                    break;
                }
            }
        }

        wasShowing = false;
        if (waveTimer >= 0) {
            wasShowing = true;
            trackScroll();
        }
        waveTimer = -1;
        if (anchorMode == 80) {
            for (int unit = depth; unit >= 0; --unit) {
                if (intersects(playerX - (anchorOffset >> 1), playerY, anchorOffset, hintHeight,
                        unitX[unit] - (actorWidth2[unit] >> 1), unitY[unit], actorWidth2[unit], actorHeight2[unit])) {
                    if (!wasShowing) {
                        addSprite(150, 1027, 5);
                    }
                    waveTimer = unit;
                    break;
                }
            }
        }

        if (startX2 != null) {
            for (int trigger = startX2.length - 1; trigger >= 0; --trigger) {
                if (endX[trigger] > 0 && containsPoint(playerX, playerY, startX2[trigger], startY[trigger], endX[trigger], endY[trigger])) {
                    pendingScroll = flags[trigger];
                    pendingFocus = hitSlots[trigger];
                    endX[trigger] = -1;
                }
            }
        }

        if (lastAction != 98 && lastAction != 96 && (lastAction != 123 || attacking)) {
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
                grounded = false;
            }

            if (state != 105 && state != 108 && state != 101) {
                if (pendingLevel < 0 && pendingScroll < 0) {
                    switch (moveMode) {
                        case 1:
                            if (state != 99 && !hasWeapon) {
                                if (lastAction == 108) {
                                    setAction(112);
                                }
                            }
                            break;
                        case 2:
                            if (state != 99 && !hasWeapon) {
                                if (!inCombat && anchorX < 0 && lastAction != 112) {
                                    if (hasKey && !hasMap && !inWater) {
                                        if (lastAction != 105) {
                                            if (lastAction == 106 && !facingLeft2) {
                                                setAction(105);
                                            } else {
                                                setAction(106);
                                            }
                                        }

                                        facingLeft2 = false;
                                        break;
                                    }

                                    if (lastAction == 5 || lastAction == 19) {
                                        if ((tileFlags(cellX2 - 1, cellY3) & 1) == 0 && (tileFlags(cellX2, cellY3) & 1) == 0
                                                && (tileFlags(cellX2 - 1, cellY3 - 1) & 1) == 0
                                                && (tileFlags(cellX2 - 1, cellY3 - 2) & 1) == 0) {
                                            if (anchorMode == 19 & facingLeft2) {
                                                setAction(114);
                                            } else {
                                                clampX = false;
                                                setAction(1);
                                            }

                                            clampX = false;
                                        } else if ((tileFlags(cellX2 - 1, cellY3) & 1) != 0 || (tileFlags(cellX2, cellY3) & 1) != 0
                                                || (tileFlags(cellX2 - 1, cellY3 - 1) & 1) != 0
                                                || (tileFlags(cellX2 - 1, cellY3 - 2) & 1) != 0) {
                                            playerX = (cellX2 + ((tileFlags(cellX2, cellY3) & 1) != 0 ? 1 : 0)) * 15 + (anchorOffset >> 1);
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
                                    if (hasKey && !hasMap && !inWater) {
                                        if (lastAction != 105) {
                                            if (lastAction != 105 && facingLeft2) {
                                                setAction(105);
                                            } else {
                                                setAction(106);
                                            }
                                        }

                                        facingLeft2 = true;
                                        break;
                                    }

                                    if (lastAction == 5 || lastAction == 19) {
                                        if ((tileFlags(cellX2 + 1, cellY3 - 1) & 1) == 0 && (tileFlags(cellX2 + 1, cellY3) & 1) == 0
                                                && (tileFlags(cellX2 + 1, cellY3 - 2) & 1) == 0) {
                                            if (anchorMode == 19 && !facingLeft2) {
                                                setAction(114);
                                            } else {
                                                clampX = false;
                                                setAction(1);
                                            }

                                            clampX = false;
                                        } else if ((tileFlags(cellX2 + 1, cellY3) & 1) != 0) {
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
                                    setAction(89);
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
                                        setAction(85);
                                    } else if (!ceilingHit && !facingLeft2 && wallBehind && (anchorMode == 0 || anchorMode == 2)) {
                                        setAction(85);
                                    } else if (!ceilingHit && facingLeft2 && ledgeAhead && (lastAction == 5 || anchorMode == 0 || anchorMode == 2)) {
                                        setAction(83);
                                    } else if (!ceilingHit && !facingLeft2 && ledgeBehind && (lastAction == 5 || anchorMode == 0 || anchorMode == 2)) {
                                        setAction(83);
                                    } else if (!hasKey && !inCombat && grounded && pendingLevel < 0 && !inWater && anchorX < 0) {
                                        if (clampX) {
                                            clampX = false;
                                            setAction(62);
                                        } else if (lastAction != 84 && anchorX < 0 && lastAction != 85 && lastAction != 83 && lastAction != 89
                                                && lastAction != 53 && lastAction != 112 && lastAction != 84) {
                                            boolean did = false;
                                            if (messageTimer >= 0 && anchorMode != 79) {
                                                playerX = effectX[messageTimer] + (effectDuration[messageTimer] >> 1);
                                                setAction(79);
                                                did = true;
                                            }

                                            if (!did && anchorMode != 79) {
                                                setAction(84);
                                            }
                                        }
                                    } else if (inCombat) {
                                        setAction(112);
                                    }

                                    clampX = false;
                                }
                            }
                            break;
                        case 2:
                            if (state != 99 && !hasWeapon) {
                                if (facingLeft2 && inWater && pendingLevel < 0) {
                                    if (airTime > 100) {
                                        chargeReady = true;
                                        chargeFacingRight = false;
                                    }
                                    break;
                                }

                                if (inCombat && !facingLeft2 && anchorMode != 113) {
                                    setAction(112);
                                }
                            }
                            break;
                        case 5:
                            if (state != 99 && !hasWeapon) {
                                if (!facingLeft2 && inWater && pendingLevel < 0) {
                                    if (airTime > 100) {
                                        chargeReady = true;
                                        chargeFacingRight = true;
                                    }
                                    break;
                                }

                                if (inCombat && facingLeft2 && anchorMode != 113) {
                                    setAction(112);
                                }
                            }
                            break;
                        case 6:
                            if (state != 99 && !hasWeapon) {
                                if (inCombat) {
                                    setAction(113);
                                    ++playerY;
                                } else if (lastAction != 5 && anchorMode == 80) {
                                    if (waveTimer >= 0) {
                                        unitX[waveTimer] = playerX;
                                        setAction(81);
                                        fallCounts[waveTimer] |= 1;
                                        setAnim(30, waveTimer);
                                    } else {
                                        setAction(82);
                                    }
                                }

                                if (!bossDefeated && grounded && !clampX && !hasMap && pendingLevel < 0 && anchorMode != 84
                                        && lastAction != 85 && lastAction != 83 && lastAction != 86 && lastAction != 123 && anchorMode != 84) {
                                    clampX = true;
                                    setAction(14);
                                }
                            }
                            break;
                        case 8:
                            if (!hasWeapon) {
                                if (anchorMode == 80) {
                                    if (waveTimer >= 0 && anchorMode == 80) {
                                        unitX[waveTimer] = playerX;
                                        setAction(81);
                                        setAnim(30, waveTimer);
                                        fallCounts[waveTimer] |= 1;
                                        waveTimer = -1;
                                    }
                                    break;
                                }

                                if (grounded && pendingLevel < 0 && !inWater && !bgmPending) {
                                    if (lastAction != 5 && lastAction != 53 && anchorMode != 19) {
                                        if (lastAction == 19 && savedFlags[currentWave] > 0) {
                                            setAction(39);
                                        }
                                        break;
                                    }

                                    attacking = true;
                                    if (currentWave != 1 && currentWave != 2 && currentWave != 3 && currentWave != 4) {
                                        setAction(33);
                                        chargeFacingRight = facingLeft2;
                                        break;
                                    }

                                    setAction(29);
                                    break;
                                }

                                if (grounded && airTime > 100) {
                                    chargeReady = true;
                                    chargeFacingRight = facingLeft2;
                                }
                            }
                            break;
                        case 10:
                        case 27:
                            if (!inWater) {
                                advanceLevelIndex();
                                if (lastAction == 5 || lastAction == 53 || lastAction == 19) {
                                    setAction(5);
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    if (dead2) {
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
                        setAction(2);
                    } else if (lastAction == 105) {
                        setAction(103);
                    }
                }

                if (!grounded && !hasKey && anchorX < 0 && lastAction != 89 && lastAction != 95 && lastAction != 50 && lastAction != 51
                        && lastAction != 52 && lastAction != 86 && lastAction != 123 && !ceilingHit && attacking) {
                    boolean attackNow = attacking;
                    if ((lastAction == 84 || lastAction == 85 || lastAction == 83 || lastAction == 112) && !attackNow
                            || lastAction != 84 && lastAction != 85 && lastAction != 83 && lastAction != 50 && lastAction != 52
                            && lastAction != 113 && lastAction != 112 && !inCombat && !hasKey && !inCombat) {
                        setAction(89);
                        if (lastAction == 104 && !attackNow) {
                            setAction(103);
                        } else if (grounded && lastAction != 84 && lastAction != 85 && lastAction != 83 && lastAction != 89) {
                            setAction(5);
                        }
                    }
                } else if (!attacking) {
                    if (lastAction == 1) {
                        setAction(0);
                    } else if (lastAction != 123) {
                        if (lastAction != 86 && lastAction != 50 && lastAction != 52 && lastAction != 51) {
                            if (lastAction == 92 && !clampX) {
                                if (moveMode == 2 || moveMode == 5) {
                                    setAction(1);
                                } else {
                                    setAction(5);
                                }
                            } else if (lastAction == 92 && clampX) {
                                setAction(5);
                            } else if (lastAction != 79 && lastAction != 81) {
                                if (lastAction == 104) {
                                    setAction(103);
                                } else if (lastAction == 48) {
                                    bounceCount += 6;
                                    setAction(95);
                                } else if (lastAction == 95) {
                                    setAction(97);
                                } else if (clampX && lastAction == 78) {
                                    setAction(5);
                                } else if (lastAction == 112) {
                                    setAction(5);
                                } else if (lastAction != 109 && lastAction != 110) {
                                    if (lastAction == 113) {
                                        setAction(89);
                                    } else if (lastAction == 104) {
                                        setAction(103);
                                    } else if (lastAction == 106) {
                                        setAction(105);
                                    } else if (inWater && chargeReady) {
                                        if (facingLeft2 != chargeFacingRight) {
                                            setAction(114);
                                        } else {
                                            facingLeft2 = chargeFacingRight;
                                            setAction(33);
                                            airTime = 0;
                                            chargeReady = false;
                                        }
                                    } else if (lastAction != 29 && lastAction != 30 && lastAction != 31 && !lookUp
                                            || savedFlags[currentWave] <= 0) {
                                        if (!inWater && lastAction != 40 && lastAction != 39 && lastAction != 41) {
                                            if (!grounded && (anchorMode == 89 || anchorMode == 84)) {
                                                if (!grounded && !hasKey) {
                                                    setAction(89);
                                                }
                                            } else if (lastAction == 19) {
                                                setAction(24);
                                            } else {
                                                if (anchorMode == 10 || anchorMode == 11 || anchorMode == 12 || anchorMode == 13
                                                        || anchorMode == 58 || anchorMode == 59 || anchorMode == 60 || anchorMode == 61) {
                                                    savedFlags[currentWave] = flagsCopy[currentWave];
                                                }

                                                if (lastAction == 122) {
                                                    facingLeft2 = true;
                                                }

                                                setAction(5);
                                            }
                                        } else {
                                            setAction(19);
                                        }
                                    } else {
                                        setAction(39);
                                    }
                                } else {
                                    setAction(108);
                                }
                            } else {
                                setAction(80);
                            }
                        } else if (ammo > 0) {
                            setAction(97);
                        } else {
                            setAction(96);
                        }
                    }
                }

                if (ammo <= 0 && pendingLevel < 0 && lastAction != 86 && lastAction != 123) {
                    if (!grounded && anchorMode != 89 && lastAction != 50 && lastAction != 52) {
                        setAction(89);
                    } else if (grounded && lastAction != 98 && lastAction != 51 && lastAction != 96) {
                        setAction(98);
                        ammo = 0;
                    }
                }
            } else {
                boolean attackNow = attacking;
                if (state == 105) {
                    if (grounded || lastAction == 84 || lastAction == 126 || lastAction == 85 || lastAction == 83 || hasKey || anchorX >= 0) {
                        if (!attackNow && lastAction != 89) {
                            if (buffer[pathHead + 1] == 0 && (bulletY[pathIndex + 1] == 0 || headerIndex < 0)) {
                                advance();
                            } else if (buffer[pathHead + 1] == 0) {
                                setAction(buffer[pathHead]);
                            } else {
                                setAction(buffer[++pathHead]);
                            }
                        }
                    } else if (lastAction == 108) {
                        setAction(113);
                        ++playerY;
                    } else if (anchorMode != 89) {
                        setAction(89);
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

            x = blockCol;
            y = playerY / 15;
            if (y > mapHeight) {
                y = mapHeight;
            }

            if ((cellOffX = playerX - x * 15 << 8) <= 0) {
                --x;
                cellOffX += 3840;
            } else if (cellOffX >= 3840) {
                ++x;
                cellOffX -= 3840;
            }

            cellOffY = playerY - y * 15 << 8;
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

            int dirX;
            if (facingLeft2 && super.deltaX > 0 || !facingLeft2 && super.deltaX < 0) {
                dirX = stepX;
            } else {
                dirX = -stepX;
            }

            int dirY = super.deltaY > 0 ? stepY : -stepY;
            int doneX = 0;
            int doneY = 0;
            movedX = 0;
            bounceTicks = 0;

            while (doneX < totalX || doneY < totalY) {
                cellOffX += dirX;
                cellOffY += dirY;
                if (cellOffX >= 3840) {
                    cellOffX -= 3840;
                    x++;
                } else if (cellOffX < 0) {
                    cellOffX += 3840;
                    x--;
                }

                if (cellOffY >= 3840) {
                    cellOffY -= 3840;
                    ++y;
                } else if (cellOffY < 0) {
                    cellOffY += 3840;
                    --y;
                }

                int row = y;
                int col = x;
                boolean forward = facingLeft2 && super.deltaX > 0 || !facingLeft2 && super.deltaX < 0;
                if ((tileFlags(col, row) & 1024) != 0) {
                    saveX = col * 15;
                    saveY = row * 15;
                    facingRight = facingLeft2;
                }

                if ((tileFlags(col, row) & 256) != 0) {
                    int top;
                    for (top = row; (tileFlags(col, top) & 256) != 0; --top) {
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

                    while ((tileFlags(col, top) & 256) != 0) {
                        setTile(col, top, 256);
                        ++top;
                    }
                }

                if ((tileFlags(col, row) & 4) != 0) {
                    int top = row;
                    for (int k = 0; (tileFlags(col, row - k) & 4) != 0; ++k) {
                        --top;
                        setTile(col, row - k, 4);
                    }

                    int below = 1;
                    ++top;
                    while ((tileFlags(col, row + below) & 4) != 0) {
                        setTile(col, row + below, 4);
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
                    for (int a = 0; a <= depth; ++a) {
                        respawnCount[a] = unitDirNext[a];
                        fallCounts[a] = 0;
                        if (slotX[unitTeam[a] + zone * 15] != 0) {
                            homeX[a] = slotX[unitTeam[a] + zone * 15] * 15;
                            homeY[a] = slotY[unitTeam[a] + zone * 15] * 15;
                            prevGrounded[a] = slotFree[unitTeam[a] + zone * 15];
                            if (!intersects(cameraX - 60, cameraY - 60, SpriteFontCanvas.screenWidth + 120, SpriteFontCanvas.screenHeight + 120,
                                    unitX[a] - actorWidth2[a], unitY[a] - actorHeight2[a], actorWidth2[a] << 1, actorHeight2[a])) {
                                unitHealth[a] = unitMaxHealth[a];
                                unitX[a] = homeX[a];
                                unitY[a] = homeY[a];
                                setTile(cellX[a], cellY2[a] - 1, 2);
                                cellX[a] = unitX[a] / 15;
                                cellY2[a] = unitY[a] / 15;
                                removeTileFlags(cellX[a], cellY2[a] - 1, 2);
                                setAnim(2, a);
                            }
                        }
                    }
                }

                int k = 0;
                pushed = false;
                int remaining = hintHeight;

                // walk up the player's height looking for solid tiles
                while (remaining > 0) {
                    if (row >= mapHeight) {
                        remaining -= 15;
                        continue;
                    }

                    if (row - k < 0 || row - k >= mapHeight) {
                        canMove = false;
                        break;
                    }

                    if (canMove && col >= 0) {
                        canMove = (tileFlags(col, row - k) & 1) == 0;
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
                        ++k;
                    } else {
                        --k;
                    }

                    if (hasKey && remaining - 15 <= 0 && super.deltaY == 0 && (tileFlags(col, row - k) & 16) == 0) {
                        canMove = false;
                        setAction(89);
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
                if (anchorMode == 89 && (tileFlags(frontCol + (dir << 1), headRow - rowCount) & 1) == 0
                        && (tileFlags(frontCol + (dir << 1), headRow - rowCount + 1) & 1) != 0
                        && (tileFlags(frontCol + dir, headRow - rowCount + 1) & 1) == 0 && flagValue != 22528) {
                    playerX = (frontCol + (dir << 1)) * 15 + (facingLeft2 ? (anchorOffset >> 1) + 15 : -(anchorOffset >> 1));
                    facingLeft2 = !facingLeft2;
                    setAction(109);
                    playerY = (headRow - rowCount + 1) * 15 + hintHeight;
                    movedX = 0;
                    bounceTicks = 0;
                    canMoveX = false;
                    canMove = false;
                } else if (ammo > 0 && !inWater && (tileFlags(frontCol, headRow - 1) & 1) == 0 && (tileFlags(frontCol, headRow) & 1) != 0
                        && (tileFlags(frontCol + dir, headRow) & 1) == 0 && (tileFlags(frontCol + dir, headRow - 1) & 1) == 0
                        && (tileFlags(frontCol + dir, headRow + rowCount) & 1) == 0 && super.deltaY != 0 && !inCombat && !grounded) {
                    if (lastAction != 113) {
                        if (anchorMode == 85) {
                            setAction(110);
                        } else {
                            setAction(109);
                        }

                        playerY = (row - rowsAbove) * 15 + hintHeight;
                        System.out.println("ledge_hang " + playerY + " " + playerY % 15 + " " + hintHeight);
                    }

                    bounceTicks = 0;
                    if (!facingLeft2) {
                        ++frontCol;
                    }

                    playerX = frontCol * 15 + (facingLeft2 ? -(anchorOffset >> 1) : anchorOffset >> 1);
                    blocked = true;
                    movedX = 0;
                    canMoveX = false;
                    canMove = false;
                } else {
                    int side;
                    if (!canMove && super.deltaX != 0) {
                        side = forward ? -1 : 1;
                    } else {
                        side = 0;
                    }

                    int footRow = row;
                    int checkRow;
                    if ((checkRow = super.deltaY > 0 ? footRow - rowCount : footRow + rowCount) < 0) {
                        checkRow = 0;
                    }

                    if (super.deltaY != 0) {
                        for (int width = anchorOffset; width > 0; width -= 15) {
                            if (col + side >= 0 && col + side < mapCols) {
                                if (canMoveX) {
                                    canMoveX = (tileFlags(col + side, footRow) & 1) == 0;
                                    if ((tileFlags(col + side, checkRow) & 16) != 0 && lastAction != 112 && ammo > 0) {
                                        playerY = (checkRow + 1) * 15 + spriteBase;
                                        canMoveX = false;
                                        pushed = true;
                                        bounceTicks = 0;
                                        setAction(104);
                                        clampX = false;
                                    }
                                }

                                if (!canMoveX && super.deltaY > 0 && !hasKey && lastAction != 112) {
                                    if ((tileFlags(col + side, row - 1) & 1) != 0) {
                                        --row;
                                    }

                                    playerY = row * 15;
                                    bounceTicks = 0;
                                    pushed = true;
                                    if (lastAction != 50 && lastAction != 52 && lastAction != 86 && lastAction != 123 && lastAction != 48
                                            && lastAction != 95 && lastAction != 96 && lastAction != 97) {
                                        setAction(92);
                                    } else if (lastAction != 123) {
                                        if (ammo <= 0) {
                                            setAction(96);
                                        } else {
                                            setAction(97);
                                        }
                                    }

                                    if (bounceStep >= 4) {
                                        bounceCount = bounceStep;
                                    }
                                }

                                if (!canMoveX && !hasKey && (anchorMode == 84 || lastAction != 85 || anchorMode == 83) && super.deltaY < 0) {
                                    setAction(88);
                                    break;
                                }

                                if (footRow < 0 || footRow >= mapHeight) {
                                    canMoveX = false;
                                }

                                if (super.deltaX == 0) {
                                    break;
                                }
                            }

                            if (forward) {
                                --side;
                            } else {
                                ++side;
                            }
                        }
                    }

                    if (!canMove && super.deltaX != 0 && !pushed && lastAction != 112) {
                        if (facingLeft2 && super.deltaX > 0 && cellOffX << 8 > 15 - (anchorOffset >> 1)
                                || !facingLeft2 && super.deltaX < 0 && cellOffX >> 8 < anchorOffset >> 1) {
                            playerX = col * 15 - halfSpriteH;
                            if (anchorMode == 118) {
                                facingLeft2 = !facingLeft2;
                            }

                            blocked = true;
                        } else if (!facingLeft2 && super.deltaX > 0 && cellOffX << 8 > 15 - (anchorOffset >> 1)
                                || facingLeft2 && super.deltaX < 0 && cellOffX >> 8 < anchorOffset >> 1) {
                            playerX = (col + 1) * 15 - negHalfSpriteH;
                            if (anchorMode == 118) {
                                facingLeft2 = !facingLeft2;
                            }

                            blocked = true;
                        }

                        movedX = 0;
                    }

                    if (!canMove && super.deltaX != 0 && lastAction == 0) {
                        setAction(2);
                    }
                }

                if (canMove) {
                    movedX += dirX;
                    doneX += stepX;
                } else {
                    cellOffX -= dirX;
                    totalX = doneX;
                    if ((tileFlags(blockCol, blockRow) & 1) != 0 && !blocked) {
                        movedX = 0;
                        if (facingLeft2 && super.deltaX > 0 || !facingLeft2 && super.deltaX < 0) {
                            playerX = (blockCol + 1) * 15 - (anchorOffset >> 1);
                        } else {
                            playerX = blockCol * 15 + (anchorOffset >> 1);
                        }
                    }
                }

                if (canMoveX) {
                    bounceTicks += dirY;
                    doneY += stepY;
                } else {
                    cellOffY -= dirY;
                    totalY = doneY;
                }
            }

            playerX += movedX >> 8;
            playerY += bounceTicks >> 8;
            placeAt(playerX, playerY);
            if (doneX > totalX) {
                int overshoot = doneX - totalX >> 8;
                playerX -= dirX > 0 ? overshoot : -overshoot;
            }

            if (doneY > totalY) {
                int overshoot = doneY - totalY >> 8;
                playerY -= dirY > 0 ? overshoot : -overshoot;
            }

            if (!canMove) {
                if (cellOffX < 0) {
                    --x;
                } else if (cellOffX > 15) {
                    ++x;
                }
            }

            cellX2 = x;
            cellY3 = y;
        } else if ((lastAction == 98 || lastAction == 96 || lastAction == 123) && !attacking && state != 108) {
            drawRect(centerX, centerX, 80, 80);
            state = 108;
            curX = 0;
            cameraY2 = 0;
        }

        collisionResult = readPath(playerX, playerY, 157, aimRect, facingLeft2, 0);
        if (inWater) {
            airTime += frameDelta;
        } else {
            airTime = 0;
        }

        if (collisionResult > 0 && lastAction != 33) {
            aimRect[2] = 0;
            if (anchorMode == 39 || anchorMode == 70 || anchorMode == 74) {
                collisionResult = readPath(playerX, playerY, 157, aimRect, facingLeft2, 1);
                if (collisionResult > 0) {
                    addEffect(aimRect[0], aimRect[1], !clampX ? 16 + (randomSeed & 3) : 20, 0, facingLeft2 ? 0 : 2);
                }

                collisionResult = readPath(playerX, playerY, 157, aimRect, facingLeft2, 0);
                spawnHit(aimRect[0], aimRect[1], 1, facingLeft2, 0, false, fireDelay[minSize]);
            } else if (anchorMode == 40 || anchorMode == 71 || anchorMode == 75) {
                collisionResult = readPath(playerX, playerY, 157, aimRect, facingLeft2, 1);
                if (collisionResult > 0) {
                    addEffect(aimRect[0], aimRect[1], !clampX ? 16 + (randomSeed & 3) : 20, 0, facingLeft2 ? 0 : 2);
                }

                collisionResult = readPath(playerX, playerY, 157, aimRect, facingLeft2, 0);
                spawnHit(aimRect[0], aimRect[1], 2, facingLeft2, 11, false, fireDelay[minLevel]);
            } else if (anchorMode == 41 || anchorMode == 72 || anchorMode == 76) {
                spawnHit(aimRect[0], aimRect[1], 3, facingLeft2, 0, false, fireDelay[5]);
            } else if (anchorMode == 42 || anchorMode == 73 || anchorMode == 77) {
                spawnHit(aimRect[0], aimRect[1], 4, facingLeft2, 0, false, -fireDelay[3]);
            }
        }

        if (infiniteAmmo) {
            ammo = maxHealth;
        }

        if (ammo < cameraTargetY && pendingLevel < 0 && !hasMap && !inWater && anchorMode != 117 && anchorMode != 95 && ammo > 0
                && (grounded || inCombat) && !hasWeapon) {
            spriteReady = false;
            if (anchorMode != 92 && anchorMode != 92 && anchorMode != 92) {
                if (hurtFlag) {
                    if (inCombat) {
                        setAction(113);
                        ++playerY;
                    } else {
                        facingLeft2 = facingLeft;
                        setAction(86);
                    }
                } else if (usedItem2) {
                    setAction(87);
                    usedItem2 = false;
                } else if (!clampX && !bgmPending) {
                    if (!inCombat) {
                        facingLeft2 = facingLeft;
                        setAction(45);
                    }
                } else if (!bgmPending) {
                    facingLeft2 = facingLeft;
                    spriteReady = false;
                    setAction(78);
                }
            }
        }

        cameraTargetY = ammo;
        hurtFlag = false;
        updateTimers();
        updateCamera();
        updateEnemies();
        updateProjectiles();
        updateParticles();
        updatePlatforms();
        updateTriggers();
        triggerEvent(151);
        updateActors();
        if (pickups != null) {
            updatePickups();
        }

        if (mode == 29 && state != 108 && destX == curX) {
            spawnX = destX >> 8;
            spawnY = cachedIndex >> 8;
            nextState = state;
            hud.reset();
            if (state == 105) {
                atTarget = false;
            }

            state = 102;
            ImageCache.pendingCommand = 29;
            hidePanel();
        }

        if (mode == 29 && state != 108) {
            if ((state == 99 || state == 100 || state == 105 || state == 108 || state == 101) && destX == curX) {
                spawnX = destX >> 8;
                spawnY = cachedIndex >> 8;
                nextState = state;
                hud.reset();
                System.out.println("blargd     " + spawnX);
                state = 102;
                ImageCache.pendingCommand = 29;
                hidePanel();
            }

            if (state == 105) {
                atTarget = false;
            }
        }
    }
}
