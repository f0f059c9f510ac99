import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteFontCanvas {
    private static ImageCache hud;
    public final Controller hud2;
    public Sprite[] sprites;
    public boolean ready = false;
    private int holdTicks = 0;
    private Renderer renderer;
    private Image background;
    private int[] coordsOut = new int[4];
    private int chargeTimer = 0;
    public boolean paused;
    public boolean dirty2;
    private int maxX;
    private int maxY;
    private int lastIndex = -1;
    private int[] obstacleX;
    private int[] obstacleY;
    private boolean[] obstacleVertical;
    private boolean[] obstacleSolid;
    private int[] startX2;
    private int[] startY;
    private int[] endX;
    private int[] endY;
    private int[] flags;
    private int[] hitSlots;
    private int[] buffer = new int[40];
    private int[] bulletY = new int[40];
    private static int barLeft;
    private static int barTop;
    private static int barWidth;
    private int lives = 0;
    private int energy = 0;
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
    private Sprite[] layers;
    private static int[] effectIds;
    private Sprite[] animations2;
    private int[] cellX3 = new int[20];
    private static int[] cellStartX;
    private int[] cellY = new int[20];
    private static int[] cellDrawX;
    private int[] cellDrawY = new int[20];
    private int[] cellWidth = new int[20];
    private int[] cellHeight = new int[20];
    private int[] cellDelay = new int[20];
    private boolean[] cellLoop = new boolean[20];
    private static int enemyCount;
    private Sprite[] unitImages2;
    private int[] frameCount = new int[20];
    private static int[] frameStartX;
    private static int[] frameStartY;
    private int[] frameDuration = new int[20];
    private int[] frameDelay = new int[20];
    private static int frameTotal;
    private Sprite[] bubbles2;
    private int[] actorIndex = new int[40];
    private int[] actorX = new int[40];
    private static int[] actorY;
    private int[] actorHeight = new int[40];
    private int[] actorWidth = new int[40];
    private static int actorTotal;
    private Sprite[] actorImages2;
    private int[] effectKind = new int[15];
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
    private static int doorTotal;
    private int[] gateX;
    private int[] gateY;
    private int[] colStarts;
    private int[] colEnds;
    private int[] colWeights;
    private static int[] stepTable;
    private static int[] tileTypes;
    private boolean bonusShown;
    private Sprite[] layerImages;
    private static Sprite[] cursorFrames;
    private int[] candidateX;
    private int[] candidateY;
    private boolean[] blinkFlags;
    private int headerIndex;
    private int[] actorHp = new int[15];
    private byte[] actorKind = new byte[15];
    private int[] actorType = new int[15];
    private static int[] unitX;
    private int[] unitY = new int[15];
    private static int[] homeX;
    private static int[] homeY;
    private static int[] patrolTable;
    private byte[] unitTeam = new byte[15];
    private int[] cellX = new int[15];
    private int[] cellY2 = new int[15];
    private static byte[] stepSize;
    private static byte[] respawnCount;
    private static byte[] unitDirNext;
    private short[] actorWidth2 = new short[15];
    private short[] actorHeight2 = new short[15];
    private byte[] feetOffset = new byte[15];
    private boolean[] facingRight2 = new boolean[15];
    private static int[] unitHealth;
    private short[] actorRange = new short[15];
    private static int[] unitMaxHealth;
    private int[] subY2 = new int[15];
    private int[] actorFlags = new int[15];
    private static int[] respawnTimer;
    private static boolean[] prevGrounded;
    private int[] startX = new int[15];
    private static int[] attackTimer;
    private static int[] retreatDist;
    private static int[] chaseDist;
    private static int[] fallCounts;
    private static short[] bonusFlags;
    private static boolean[] rampart;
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
    private int[] pickupY;
    private int[] pointStartY;
    private int[] hp;
    private int[] pickupMaxHealth;
    private int[] pickups;
    private int[] pointStartSpeed;
    private int[] pickupWidth;
    private int[] pickupHeight;
    private Sprite[] pickupImages2;
    private Sprite[] glyphImages2;
    private int[] spriteIds;
    private int[] spriteX;
    private int[] spriteY;
    private static byte[] soundKinds;
    private Sprite[] bannerImages2;
    private int beamCount = -1;
    private int[] beamAlive;
    private int[] baseX;
    private static int[] baseY;
    private static int[] beamX;
    private int[] beamY;
    private int[] bonus;

    // Loads the level one step per call; holdTicks selects the step.
    private void loadLevel(byte[] data, boolean flag) {
        switch (holdTicks) {
            case 0: {
                // Clear previous level dependencies
                renderer = null;
                tileFlags = null;
                tileIndices = null;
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
                initialFacingLeft = facingLeft2;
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
                int[] ids = new int[objectCount];
                for (int i = 0; i < objectCount; i++) {
                    ids[i] = readBits(codeBits);
                }
                codeWidth = bitsFor(objectCount);

                // Tile data
                mapCols = readBits(16);
                mapHeight = readBits(16);
                scaledCols = 15 * mapCols;
                scaledRows = 15 * mapHeight;

                maxX = scaledCols - SCREEN_WIDTH;
                maxY = scaledRows - SCREEN_HEIGHT;

                tileCount = mapCols * mapHeight;
                tileFlags = new short[tileCount];
                tileIndices = new byte[tileCount];

                for (int i = 0; i < tileIndices.length; i++) {
                    tileIndices[i] = (byte) readBits(codeWidth);
                }

                // Tile image
                int imageIndex = readBits(8);

                // Tile flags
                for (int tileIdx = 0; tileIdx < objectCount; tileIdx++) {
                    for (int lock = 0; lock < 1; lock++) {
                        if (readBits(1) == 1) {
                            tileFlags[tileIdx] |= 1 << lock;
                        }
                    }
                }

                background = loadPageImage(imageIds[imageIndex], null);

                // Create renderer with level dimensions
                renderer = Renderer.create(SCREEN_WIDTH, SCREEN_HEIGHT - lives - energy);
                renderer.setGrid(mapCols, mapHeight, background, 15, 15);

                int t = 0;
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapCols; x++) {
                        renderer.setTile(x, y, 1 + ids[tileIndices[t] & 0xff]);
                        t++;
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
                    crateSprites = loadGlyphsFromBank(6147, null);
                    selectPage(6145);
                }
                bannerImages2 = loadGlyphsFromBank(3075, null);
                break;
            case 3: {
                gateFrames = loadGlyphsFromBank(28673, null);
                short[] array = new short[5];
                getFrameSpritesByType(array, 12289, 7, 0, 1);
                barLeft = array[0] + (SCREEN_WIDTH >> 1);
                barTop = array[1] + SCREEN_HEIGHT;
                barWidth = array[2];
                break;
            }
            case 4:
                if (flagValue == 22528) {
                    pickupImages2 = loadGlyphsFromBank(6146, null);
                }
                selectPage(6144);
                break;
            case 5:
                // Load layerImages and cursorFrames
                if (lowByte >= 0) {
                    if (flagValue == 9216) {
                        layerImages = loadGlyphsFromBank(1033, null);
                        selectPage(1026);
                    } else {
                        layerImages = loadGlyphsFromBank(stepTable[lowByte], null);
                        selectPage(tileTypes[lowByte]);
                    }
                }
                if (highByte >= 0) {
                    cursorFrames = loadGlyphsFromBank(stepTable[highByte], null);
                    selectPage(tileTypes[highByte]);
                }
                break;
            case 6:
                animations2 = loadGlyphsFromBank(5123, null);
                break;
            case 7:
                actorImages2 = loadGlyphsFromBank(5122, null);
                break;
            case 8:
                // Initialize HUD
                if (bonusShown) {
                    hud2.configure(1, 15360, -1, 0);
                } else {
                    hud2.configure(1, 17408, -1, 0);
                }
                hud2.configure(2, 17409, 1, 0);
                break;
            case 9:
                unitImages2 = loadGlyphsFromBank(3077, null);
                bubbles2 = loadGlyphsFromBank(3076, null);
                layers = loadGlyphsFromBank(7169, null);
                break;
            default:
                break;
        }

        if (holdTicks == 10) {
            itemCount = 0;
            renderer.allocate(100);
            levelTicks = 0;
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
                        pickupY = new int[count];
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
                            pickupY[j] = itemY[j];
                            pickups[j] = readBits(3) << 1;
                            hp[j] = readBits(16);
                            addSprite(j + 160, 6144, pickups[j]);
                            getFrameBounds(pickupImages2, j + 160, 0, 0, 0, coordsOut);
                            pickupWidth[j] = coordsOut[2];
                            pickupHeight[j] = coordsOut[3];
                            pointStartX[j] = pickupX[j];
                            pointStartY[j] = pickupY[j];
                            pickupMaxHealth[j] = hp[j];
                            pointStartSpeed[j] = pickups[j];
                        }
                        break;

                    case 5:
                        startX2 = new int[count];
                        startY = new int[count];
                        endX = new int[count];
                        endY = new int[count];
                        flags = new int[count];
                        hitSlots = new int[count];
                        for (int j = 0; j < count; j++) {
                            startX2[j] = itemX[j];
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
                        cellCols = new byte[count];
                        cellRows = new byte[count];
                        beamFlagA = new boolean[count];
                        beamFlagB = new boolean[count];
                        bonus = new int[count];
                        for (int j = 0; j < count; j++) {
                            beamCount = j;
                            beamAlive[j] = readBits(3) << 1;
                            beamFlagA[j] = readBits(1) == 1;
                            beamFlagB[j] = readBits(1) == 1;
                            bonus[j] = readBits(10) - 1;
                            addSprite(j + 130, 3072, beamAlive[j]);
                            getFrameBounds(bannerImages2, j + 130, 0, 0, 0, coordsOut);
                            beamX[j] = itemX[j];
                            beamY[j] = itemY[j];
                            baseX[j] = itemX[j] / 15;
                            baseY[j] = itemY[j] / 15;
                            beamWidth[j] = coordsOut[2];
                            beamHeight[j] = coordsOut[3];
                            cellCols[j] = (byte) (beamWidth[j] / 15);
                            cellRows[j] = (byte) (beamHeight[j] / 15);

                            int xx = baseX[j];
                            int yy = baseY[j];
                            if (!isPageSet(j + 130, 1)) {
                                drawSprites(j, 2);
                                clearEntry(j);
                            } else {
                                for (int w = 0; w < cellCols[j]; w++) {
                                    for (int h = 1; h <= cellRows[j]; h++) {
                                        setCell(xx + w, yy - h, 1);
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
                            for (int xx = 0; xx <= doorSpanX[j]; xx++) {
                                for (int yy = 0; yy <= doorSpanY[j]; yy++) {
                                    setCell(doorX[j] + xx, doorY[j] + yy, 128);
                                }
                            }
                        }
                        break;

                    case 13:
                        for (int j = 0; j < count; j++) {
                            int span = readBits(10);
                            int xx = itemX[j] / 15;
                            int yy = itemY[j] / 15;
                            for (int i = 0; i <= span; i++) {
                                setCell(xx + i, yy, 64);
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
                            cellY2[j] = (unitY[j] - 1) / 15;
                            setCell(cellX[j], cellY2[j] - 1, 2);
                            actorType[j] = 2;
                            actorHp[j] = j;
                            if (type == 14) {
                                actorKind[j] = lowByte;
                            } else {
                                actorKind[j] = highByte;
                            }
                            attackTimer[j] = 0;
                            homeX[j] = unitX[j];
                            homeY[j] = unitY[j];
                            subY2[j] = unitY[j] - cellY2[j] * 15 << 8;
                            respawnCount[j] = (byte) readBits(3);
                            fallCounts[j] = 0;
                            unitDirNext[j] = respawnCount[j];
                            startX[j] = readBits(10) * 1000;
                            headerIndex = readBits(1) == 1 ? j : 0;
                            respawnTimer[j] = startX[j];
                            unitMaxHealth[j] = readBits(16);
                            unitHealth[j] = unitMaxHealth[j];
                            actorRange[j] = (short) readBits(10);
                            unitTeam[j] = (byte) readBits(10);
                            facingRight2[j] = readBits(1) != 1;
                            prevGrounded[j] = facingRight2[j];

                            byte aux = (byte) readBits(10);
                            bonusFlags[j] = 0;
                            if (aux != 0) {
                                bonusFlags[j] = (short) (aux + 1);
                            }
                            short high;
                            if ((high = (short) ((byte) readBits(10) - 1 << 8)) != 0) {
                                bonusFlags[j] |= (short) (high + 256);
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
                                rampart[j] = false;
                            } else {
                                rampart[j] = true;
                            }
                            setActorState(2, j);
                            getFrameBounds(frames, j + 114, 0, 0, 0, coordsOut);
                            actorWidth2[j] = (short) coordsOut[2];
                            stepSize[j] = (byte) (actorWidth2[j] / 15 >> 1);
                            if (stepSize[j] == 0) {
                                stepSize[j] = 1;
                            }
                            actorHeight2[j] = (short) coordsOut[3];
                            feetOffset[j] = (byte) (actorHeight2[j] / 15);

                            if (flagValue == 20482 && page == 16384) {
                                setActorState(60, j);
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
                            int ht = readBits(10);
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
                            for (int i = 0; i < ht; i++) {
                                setCell(zoneX[j], zoneY[j] + i, 4);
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
                            getFrameBounds(bubbles2, j + 59, 0, 0, 0, coordsOut);
                            actorWidth[j] = coordsOut[2];
                            actorHeight[j] = coordsOut[3];
                        }
                        break;

                    case 21:
                        for (int j = 0; j < count; j++) {
                            int span = readBits(10);
                            int xx = itemX[j] / 15;
                            int yy = itemY[j] / 15;
                            for (int i = 0; i <= span; i++) {
                                setCell(xx + i, yy, 16);
                            }
                        }
                        break;

                    case 22:
                        for (int j = 0; j < count; j++) {
                            if (readBits(1) != 0) {
                                setCell(itemX[j] / 15, itemY[j] / 15, 8192);
                            } else {
                                setCell(itemX[j] / 15, itemY[j] / 15, 16384);
                            }
                        }
                        break;

                    case 23:
                        for (int j = 0; j < count; j++) {
                            if (readBits(1) != 0) {
                                setCell(itemX[j] / 15, itemY[j] / 15, 2048);
                            } else {
                                setCell(itemX[j] / 15, itemY[j] / 15, 4096);
                            }
                        }
                        break;

                    case 25:
                        crateCount = count - 1;
                        crateX = new int[count];
                        crateY = new int[count];
                        bonusCount = new int[count];
                        bonusMark = new int[count];
                        score = new int[count];
                        crateWidth = new int[count];
                        crateHeight = new int[count];
                        for (int j = 0; j < count; j++) {
                            score[j] = readBits(3);
                            bonusCount[j] = crateX[j] = itemX[j];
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
                            for (int lock = 0; lock < 1; lock++) {
                                if (readBits(1) == 1) {
                                    mask |= 1 << lock;
                                }
                            }

                            int xx = itemX[j] / 15;
                            int yy = itemY[j] / 15;
                            int up = readBits(10);
                            int down = readBits(10);
                            int left = readBits(10);
                            int right = readBits(10);

                            // Vertical
                            for (int i = 0; i <= up; i++) {
                                setCell(xx, yy - i, mask);
                            }
                            for (int i = 0; i <= down; i++) {
                                setCell(xx, yy + i, mask);
                            }

                            // Horizontal
                            for (int i = 0; i <= left; i++) {
                                setCell(xx - i, yy, mask);
                            }
                            for (int i = 0; i <= right; i++) {
                                setCell(xx + i, yy, mask);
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
                            setCell(itemX[j] / 15, itemY[j] / 15, 1024);
                        }
                        break;

                    case 36:
                        // Player start point
                        startPointX = itemX[0];
                        startPointY = itemY[0];
                        playerX = startPointX;
                        playerY = startPointY;
                        playerDying = false;
                        playerAnimFrame = 0;
                        playerEnergy = maxPlayerEnergy;
                        for (int i = 4; i >= 0; i--) {
                            inventory[i] = startInventory[i];
                        }
                        playerHurt = false;
                        heldItem = -1;
                        checkpointX = startPointX;
                        checkpointY = startPointY;
                        break;

                    case 39:
                        effectTotal = count - 1;
                        for (int j = 0; j < count; j++) {
                            effectKind[j] = readBits(2);
                            effectX[j] = itemX[j];
                            effectY[j] = itemY[j];
                            addSprite(j + 99, 5120, effectKind[j]);
                            getFrameBounds(actorImages2, j + 99, 0, 0, 0, coordsOut);
                            effectDuration[j] = coordsOut[2];
                            effectTime[j] = coordsOut[3];
                        }
                        break;

                    case 42:
                        for (int j = 0; j < count; j++) {
                            int mask = 0;
                            for (int lock = 0; lock < 1; lock++) {
                                if (readBits(1) == 1) {
                                    mask |= 1 << lock;
                                }
                            }
                            setCell(itemX[j] / 15, itemY[j] / 15, mask);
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
                            cellX3[j] = readBits(6) << 1;
                            cellStartX[j] = itemX[j];
                            cellY[j] = itemY[j];
                            cellLoop[j] = readBits(1) == 1;
                            addSprite(j + 39, 5121, cellX3[j]);
                            getFrameSprites(aimRect, j + 39, 0, 0);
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
                            getFrameBounds(unitImages2, j + 19, 0, 0, 0, coordsOut);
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
            glyphImages2 = loadGlyphsFromBank(modeResource, null);
            selectPage(modeTable);

            // Count the frame pieces needed by the renderer
            short[] pieces = new short[256];
            int pieceCount = 0;
            for (int i = 0; i < effectTotal; i++) {
                addSprite(158, 5120, effectKind[i]);
                pieceCount += getFramePieces(pieces, 158, 0);
            }
            for (int i = 0; i < itemCount; i++) {
                addSprite(158, modeTable, spriteIds[i]);
                pieceCount += getFramePieces(pieces, 158, 0);
            }
            renderer.reserve(itemCount + pieceCount, mapCols <= mapHeight);

            // Add decorations ordered by their layer (0..7); each piece is 4 shorts
            for (int layer = 0; layer <= 7; layer++) {
                for (int i = itemCount - 1; i >= 0; i--) {
                    if (soundKinds[i] == layer) {
                        addSprite(158, modeTable, spriteIds[i]);
                        int n = getFramePieces(pieces, 158, 0);
                        for (int p = 0; p < n; p++) {
                            renderer.addDecoration(glyphImages2[pieces[p << 2]],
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
            finishLevelLoad();
            setInputStream((DataInputStream) null);
        }

        holdTicks++;
    }
}
