import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteFontCanvas {

	private static ImageCache imageCache;

	public static boolean levelWon = false;

	public final Controller hud2;
	public Sprite[] menuItems;
	public Sprite[] sprites;
	private int mode; // action code derived from keyState
	private int moveMode; // action code derived from the second key mask
	private int keyState;
	private static int[] menuItemIds = { 23, 24, 20, 22, 21, 19 };
	private static int menuCursor = 0;
	String playerName;
	public boolean ready = false;
	private int holdTicks = 0;
	public boolean loadPending = false;
	public static int cellSize;
	private static int boundOffset; // half of cellSize
	private int bottomLimit = screenHeight;
	public static int centerX;
	public static int state; // top-level state
	public int nextState;
	private int offset = 0;
	private static int frameDelta;
	private static int accumTime;
	private static int randomSeed;
	private static Random rng;
	private Renderer renderer;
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
	private int spawnX;
	private int spawnY;
	private boolean dead3;
	public boolean paused;
	private boolean finished;
	private boolean exiting;
	private boolean frozen;
	private boolean alarmed;
	public boolean dirty2;
	private boolean needsRepaint;
	private Image backdrop;
	private long loadStart;
	private boolean bannerVisible = true;
	private boolean autoAdvance = true;
	private static int halfWidth = screenWidth >> 1;
	private static int floorOffset = (screenHeight - (screenHeight >> 2))
			- (screenHeight >> 4) - 14;
	private static Sprite[] countdownSprites;
	private int subX;
	private int subY;
	private int[] hitSlots;
	private int[] bounds = new int[2];
	private boolean menuOpen = false;
	private Sprite[] itemSprites;
	private boolean animating = false;
	private static int headerHeight = 25;
	private int[] buffer = new int[40];
	private int[] bulletY = new int[40];
	private boolean awaitingSpawn;
	private int charLimit;
	boolean advancing = false;
	boolean blocked2 = false;
	private static Sprite[] arrows;
	public boolean needsRedraw;
	private static int barLeft;
	private static int barTop;
	private static int barWidth;
	private int lives = 0;
	private int energy = 0;
	private static int barFill;
	private int[] itemX;
	public int flagValue = -1;
	public boolean demoEnabled;
	private int dialogFirst;
	private int dialogLast;
	private int dialogNext;
	private int elapsedMs;
	private boolean sfxMuted;
	private boolean hasAttacked;
	private int[] actorType = new int[15];
	private int depth;
	private Sprite[] gateSprites;
	private Sprite[] gateFrames;
	private int currentWave = 0;
	private boolean bossDefeated;
	private int savedPos;
	private int playerX;
	private int playerY;
	private boolean climbing;
	private boolean bgmPending;
	private boolean hasWeapon;
	private int pendingLevel = -1;
	private boolean spriteReady;
	private int cellX2;
	private static int cellY3;
	private static int anchorOffset;
	private int hintHeight;
	private int spriteBase;
	private int spriteBottom;
	private int rowCount;
	private static int cellOffX;
	private int cellOffY;
	private int ammo;
	private int cameraTargetY;
	private int maxHealth = 1024;
	private static boolean facingLeft2;
	private boolean clampX;
	private int halfSpriteH;
	private int negHalfSpriteH;
	private static int anchorMode;
	private int ticksAccum;
	private static String[] labels;
	private static String[] messages;
	private static byte[] lineFlags;
	private static int[] menuIds;
	private static byte[] menuBytes2;
	private int ammo2;
	private int ammoSaved;
	private boolean autoCam;
	public static int lockedOn;
	public static int lastPhase;

	public final void updateScene() {
		pauseDisabled = false;
		frameDelta = getFrameTime();
		swapKeyStates();
		GameScreen game = this;
		// map the first key mask to an action code
		game.keyState = game.getKeyMaskA();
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
		int flags;
		if ((flags = game1.getKeyMaskB()) != 0) {
			if ((flags & 2097408) != 0) {
				game1.moveMode = 8;
			} else if ((flags & 4194336) != 0) {
				game1.moveMode = 5;
			} else if ((flags & 1048580) != 0) {
				game1.moveMode = 2;
			} else if ((flags & 262146) != 0) {
				game1.moveMode = 1;
			} else if ((flags & 16777280) != 0) {
				game1.moveMode = 6;
			} else if ((flags & 131072) != 0) {
				game1.moveMode = 17;
			} else if ((flags & 524288) != 0) {
				game1.moveMode = 19;
			} else if ((flags & 8388608) != 0) {
				game1.moveMode = 23;
			} else if ((flags & 33554432) != 0) {
				game1.moveMode = 25;
			} else if ((flags & 65536) != 0) {
				game1.moveMode = 16;
			} else if ((flags & 1024) != 0) {
				game1.moveMode = 10;
			} else if ((flags & 8) != 0) {
				game1.moveMode = 3;
			} else if ((flags & 134217728) != 0) {
				game1.moveMode = 27;
			} else if ((flags & 536903680) != 0) {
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
			updateGame();
			if (loadPending) {
				labels = null;
				lineFlags = null;
				messages = null;
				if (holdTicks == 0) {
					reset();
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
					cameraX = (game2.playerX - halfWidth)
							- (((facingLeft2 ? 1 : -1) * screenWidth) >> 2);
					cameraY = game2.playerY - floorOffset;
					game2.subX = cameraX << 8;
					game2.subY = cameraY << 8;
					int savedWave = game2.currentWave;
					game2.currentWave = 0;
					game2.setAction(5);
					game2.currentWave = savedWave;
					getFrameBounds(game2.gateFrames, 157, 0, 0, 0,
							game2.coordsOut);
					game2.cellOffY = game2.playerY % 15;
					cellOffX = game2.playerX % 15;
					anchorOffset = game2.coordsOut[2];
					game2.hintHeight = game2.coordsOut[3];
					game2.spriteBase = game2.hintHeight;
					game2.setAction(54);
					getFrameBounds(game2.gateFrames, 157, 0, 0, 0,
							game2.coordsOut);
					game2.spriteBottom = game2.coordsOut[3];
					game2.setAction(5);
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
					drawRect(cellSize, cellSize, 80, 80);
					blocked2 = true;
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
				hud2.setPanel(true);
			} else {
				hud2.setPanel(false);
			}
			ready = true;
			state = 0;
			return;
		case 78:
			pauseDisabled = true;
			if (offset == 1) {
				loadStrings(25600);
				menuItems = loadGlyphs(1028);
				setGlyphs(menuItems);
				cellSize = getLineHeight();
				loadFont();
				boundOffset = cellSize >> 1;
				gateSprites = loadGlyphs(12292);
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
					drawTextBox(menuIds, menuBytes2);
					state = 8;
					(messages = new String[3])[0] = readString(36);
					messages[1] = "";
					messages[2] = "";
					drawTextBox(menuIds, menuBytes2);
				}

				if (state == 0) {
					break;
				}
				return;
			}
		case 79:
			updateGame();
			mode = 27;
			if (mode != 27 && mode != 29 || curX != 0
					|| (keyState & 32768) != 0) {
				return;
			}
			levelWon = hud2.isDone();
			showPanel(0, 0);
			if (destX == centerX << 8) {
				drawRect(0, 0, 80, 80);
			} else {
				drawRect(centerX, centerX, 80, 80);
			}
			ready = true;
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
				imageCache.waiting = !advanceSprite(0, frameDelta);
				ready = true;
				readPath(0, 0, 0, ImageCache.pathData, true, 0);
				if (ImageCache.timer <= 0) {
					ImageCache.timer = 4;
				}
				imageCache.select(mode);
				imageCache.update(mode);
				if (state == 102 && imageCache.waiting && mode == 29) {
					if (lastPhase != 29) {
						state = nextState;
						needsRedraw = true;
						showPanel(0, 1);
					} else {
						ImageCache.stage = 29;
					}
				}
			}
			updateGame();
		}
			return;
		case 99:
			if (anchorMode != 119 && anchorMode != 124) {
				playerX = savedPos;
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
				resetLevel();
			}
			if (state == 105) {
				mode = 0;
				moveMode = mode;
			}
			if (state == 101) {
				if (curX >= destX
						&& curX < (bottomLimit << 8)) {
					charLimit += frameDelta >> 4 - (moveMode == 8 ? 3 : 0);
				}
				GameScreen game2 = this;
				if (curX >= game2.destX && game2.autoCam) {
					switch (game2.mode) {
					case 1:
					case 2:
						if (game2.ammo2 >= 5) {
							game2.charLimit = 0;
							game2.ammo2 -= 5;
						} else if (game2.dialogFirst > game2.dialogLast) {
							--game2.dialogFirst;
							game2.charLimit = 0;
							game2.updateDialog();
						}
						break;
					case 5:
					case 6:
					case 8:
					case 27:
						if (game2.ammoSaved > 0) {
							game2.charLimit = 0;
							game2.ammo2 = game2.ammoSaved;
						} else {
							game2.charLimit = 0;
							game2.ammo2 = -1;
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
												game2.setAction(119);
												game2.spawnEntity(32, 0);
											}
										} else {
											game2.setAction(124);
										}
									}

									game2.drawRect(0, 0, 80, 80);
									game2.needsRepaint = true;
									game2.animating = false;
									game2.dialogNext = -1;
									game2.dialogFirst = -1;
									game2.dialogLast = -1;
								}
							} else {
								game2.updateDialog();
							}
						}
						break;
					case 29:
						if (game2.curX == game2.destX) {
							game2.spawnX = game2.destX >> 8;
							game2.spawnY = game2.cachedIndex >> 8;
							game2.nextState = state;
							imageCache.clear();
							state = 102;
							ImageCache.stage = 29;
							game2.hidePanel();
							game2.atTarget = false;
						}
					}
				}
			} else {
				charLimit = 0;
			}
			moveCamera();
			renderer.setCamera(cameraX, cameraY);
			updateGame();
			return;
		case 107: {
			GameScreen game2 = this;
			if ((accumTime += frameDelta) >= 50) {
				accumTime = 0;
				if (game2.moveMode == 1) {
					game2.scrollText(true);
					requestRepaint();
				}

				if (game2.moveMode == 6) {
					game2.scrollText(false);
					requestRepaint();
				}
			}

			if (0 <= (headerHeight << 1) + bottomLimit - cellSize
					&& (moveMode != 27
							|| curX != destX
							|| lockedOn == -1) || state != 107
					|| destX >= centerX << 8
					|| dirty2) {
				if (mode == 29 && curX == destX
						&& chargeTimer <= 0) {
					dead3 = true;
					if (chargeTimer <= 0 && !dirty2) {
						reset();
						enterScreen(true);
					}

					animating = false;
					drawRect(centerX, centerX, 80, 80);
					ready = true;
				}
			} else {
				drawRect(centerX, centerX, 80, 80);
				if (chargeTimer > 0) {
					finished = true;
				} else {
					exiting = true;
					chargeTimer = -1;
				}

				animating = false;
			}

			updateGame();
		}
			return;
		default:
			return;
		}

		if (offset > 14) {
			backdrop = null;
			bannerSprites = loadGlyphs(1030);
			loadBankHeader((DataInputStream) null);
			ready = true;
			loadSettings(1);
			state = 79;
			compactPages();
			addPage(1025);
			markPage(1025, true);
			imageCache.clear();
			offset = 0;
		} else {
			// load resources step by step, one step per frame
			GameScreen game2 = this;
			ticksAccum += frameDelta;
			switch (game2.offset) {
			case 0:
				game2.bannerVisible = true;
				reserveSpriteSlots(160);
				game2.frameSprites = loadGlyphs(1029);
				rng = new Random();
				game2.enterScreen(true);
				game2.bannerSprites = loadGlyphs(1031);
				break;
			case 1: {
				game2.menuItems = loadGlyphs(1028);
				setGlyphs(game2.menuItems);
				boundOffset = (cellSize = getLineHeight()) >> 1;
				measureString("W");
				game2.gateSprites = loadGlyphs(12292);
			}
				break;
			case 3: {
				addPage(12289);
				markPage(12289, true);
				countdownSprites = loadGlyphs(12293);
				short[] spriteData = new short[5];
				getFrameSpritesByType(spriteData, 12289, 7, 0, 1);
				barLeft = spriteData[0] + (GameScreen.screenWidth >> 1);
				barTop = spriteData[1] + GameScreen.screenHeight;
				barWidth = spriteData[2];
				int[] frameBounds = new int[4];
				getFrameBoundsForPage(countdownSprites, 12289, 4, 0, frameBounds);
				game2.energy = frameBounds[3];
				headerHeight = game2.energy;
				getFrameBoundsForPage(countdownSprites, 12289, 0, 0, frameBounds);
				game2.lives = frameBounds[3];
				addPage(1027);
				markPage(1027, true);
				game2.itemSprites = loadGlyphs(1034);
				arrows = loadGlyphs(12291);
				imageCache.load();
				if (!game2.demoEnabled) {
					ImageCache.flags[0] = ImageCache.flags[0] & 0xfcffffff;
					ImageCache.stage = 1;
					imageCache.phase = ImageCache.stage;
				}

				if (game2.playerName == null || game2.playerName.length() <= 0) {
					// drop flags[2], shifting the following entries down
					int[] tmpFlags = new int[7];
					for (int i = 0; i < 7; ++i) {
						if (i < 2) {
							tmpFlags[i] = ImageCache.flags[i];
						} else {
							tmpFlags[i] = ImageCache.flags[i + 1];
						}
					}

					for (int i = 0; i < 7; ++i) {
						ImageCache.flags[i] = tmpFlags[i];
					}
				}
			}
				break;
			case 5:
				addPage(3072);
				markPage(3072, true);
				break;
			case 7:
				addPage(3074);
				markPage(3074, true);
				addPage(3073);
				markPage(3073, true);
				addPage(5120);
				markPage(5120, true);
				addPage(5121);
				markPage(5121, true);
				break;
			case 8:
				game2.gateFrames = loadGlyphs(28673);
				addPage(28672);
				markPage(28672, true);
				addPage(7168);
				markPage(7168, true);
				break;
			case 12:
				ImageCache.flags[23] = ImageCache.flags[23] & 0xfcffffff;

				if (game2.ticksAccum < 2500) {
					--game2.offset;
				}
				break;
			case 13:
				if (game2.bannerVisible) {
					hideBanner = true;
					game2.bannerVisible = false;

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
					game2.bannerVisible = true;
					texturesReady = true;
					game2.bannerSprites = loadGlyphs(23553);
					addPage(23552);
					addSprite(0, 23552, 0);
					hideBanner = true;
				} else if (!(hideBanner = advanceSprite(0, getFrameTime()))) {
					accumTime = 0;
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

	public final void drawRect(int cellX, int cellY, int width, int height) {
		leftEdge = curX <= cellX << 8;
		topEdge = cameraY2 <= cellY << 8;
		atTarget = topEdge || leftEdge;
		if (atTarget) {
			delayTicks = 375;
		}

		destX = cellX << 8;
		cachedIndex = cellY << 8;
		playerWidth = 80;
		playerHeight = 80;
		loadPending = false;
		alarmed = false;
		frozen = false;
		dimmed = false;
	}
}
