import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteFontCanvas {
   private static Hud hud;
   public Sprite[] menuItems;
   public Sprite[] menuIcons;
   private static int[] menuItemIds = {23, 24, 20, 22, 21, 19};
   private static int menuCursor = 0;
   public boolean paused = false;
   private int holdTicks = 0;
   public static int cellSize;
   private static int boundOffset;
   public int screenWidth2 = SpriteFontCanvas.screenWidth;
   private int bottomLimit = SpriteFontCanvas.screenHeight;
   private static int arrowX;
   public static int centerX;
   public static int state;
   private int offset = 0;
   private static int frameDelta;
   private LevelRenderer renderer;
   private static int cameraX;
   private static int cameraY;
   public Sprite[] bannerSprites;
   private int chargeTimer = 0;
   private static boolean texturesReady = false;
   private static boolean hideBanner = false;
   public int curX;
   private int bottomBar;
   public boolean atTarget;
   private boolean dimmed;
   public int destX;
   private int cachedIndex;
   public boolean active;
   private boolean frozen;
   private boolean alarmed;
   public boolean dirty2;
   private boolean needsRepaint;
   private Image backdrop;
   private boolean showBannerSprites = true;
   private boolean autoAdvance = true;
   private static Sprite[] countdownSprites;
   private boolean menuOpen = false;
   private int targetKind;
   private Sprite[] itemSprites;
   private int scrollTotalX;
   private int scrollTotalY;
   private boolean animating = false;
   private static int headerHeight = 25;
   private int[] itemX = new int[40];
   boolean blocked2 = false;
   private static int blinkCounter = 0;
   public boolean needsRedraw;
   private int lives = 0;
   private int energy = 0;
   private int[] pathPoints;
   public static int currentLevel;
   public static int bestLevel;
   public boolean demoEnabled;
   private Sprite[] effectImg;
   private static int[] effectId;
   private int[] effectX = new int[15];
   private int[] effectY = new int[15];
   private int[] effectFlags = new int[15];
   private int effectTop = -1;
   private Sprite[] animations;
   private int[] enemyIds = new int[20];
   private static int[] enemyScreenX;
   private int[] enemyY = new int[20];
   private int[] enemyHeight = new int[20];
   private int[] enemyWidth = new int[20];
   private static int enemyCount;
   private Sprite[] cellImages;
   private int[] frameIds = new int[20];
   private static int[] frameX;
   private static int[] frameY;
   private int[] frameDuration = new int[20];
   private int[] frameDelay = new int[20];
   private static int frameTotal;
   private Sprite[] bubbles;
   private int[] bubbleIds = new int[40];
   private int[] bubbleX = new int[40];
   private static int[] bubbleY;
   private int[] bubbleHeight = new int[40];
   private int[] bubbleWidth = new int[40];
   private static int bubbleCount;
   private Sprite[] actorImages;
   private int[] actorIds = new int[15];
   private int[] actorX = new int[15];
   private static int[] actorY;
   private int[] actorHeight = new int[15];
   private int[] actorWidth = new int[15];
   private static int actorTotal;
   private int elapsedMs;
   private boolean sfxMuted;
   private boolean bonusShown;
   private int[] pickupX;
   private int[] pickupY;
   private int[] pickupHp;
   private int[] pickupMaxHealth;
   private int[] pickups;
   private int[] pickupWidth;
   private int[] pickupHeight;
   private Sprite[] layerA;
   private Sprite[] bannerImages;
   private int beamTotal = -1;
   private int[] beamIds;
   private static int[] beamEndX;
   private int[] beamY;
   private static int[] beamWidth;
   private int[] beamHeight;
   private Sprite[] crateSprites;
   private static int[] cratePosX;
   private int[] cratePosY = new int[1];
   private int[] crateSpriteWidth = new int[1];
   private int[] crateSpriteHeight = new int[1];
   private int crateCount = -1;
   private Sprite[] gateSprites;
   private static int[] bodyX;
   private static int[] bodyY;
   private static int[] bodyType;
   private static int[] bodySubtype;
   private int bodyCount = -1;
   private boolean bossDefeated;
   private int messageTimer = -1;
   private int playerX;
   private int playerY;
   private int hintHeight;
   private int ammo;
   private short[] aimRect = new short[5];
   private static boolean facingLeft2;
   private static int anchorMode;
   private static int waveTimer;
   private boolean autoCam;

   public final void renderFrame(Graphics graphics) {
      switch (state) {
      case 0:
         if (this.offset > 0) {
            if (!this.showBannerSprites) {
               this.drawBackground(graphics);
               graphics.drawImage(this.backdrop, getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               this.drawBackground(graphics);
               if (!texturesReady) {
                  this.bannerSprites[0].drawAt(graphics, SpriteFontCanvas.screenWidth >> 1, 0, 0);
               } else {
                  this.drawFrame(graphics, this.bannerSprites, 0, SpriteFontCanvas.screenWidth >> 1, centerX, 0);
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
            this.drawString(graphics, this.readString(8), arrowX, cellSize, Graphics.TOP | Graphics.HCENTER);
         }

         if (!this.blocked2 && state != 1) {
            hud.paint(graphics);
            if (this.demoEnabled && state == 80) {
               if (blinkCounter % 10 > 5) {
                  this.drawString(graphics, this.readString(8), arrowX, this.bottomLimit - 14 - boundOffset, Graphics.BOTTOM | Graphics.HCENTER);
               }

               ++blinkCounter;
               if (blinkCounter > 2000) {
                  blinkCounter = 0;
               }
            }
         }

         this.drawOverlay(graphics);
         if (state == 109 && this.curX == this.destX && this.bottomBar == this.cachedIndex && !this.atTarget) {
            this.drawHeader(graphics, 28, 29);
         }
         break;
      case 8:
         this.drawBackground(graphics);
         this.drawText(graphics, false);
         this.drawOverlay(graphics);
         this.needsRepaint = true;
         this.drawHeader(graphics, 28, 29);
         break;
      case 78:
         pauseDisabled = true;
         if (this.offset == 0) {
            graphics.setClip(0, 0, this.screenWidth2, this.bottomLimit);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth2, this.bottomLimit);
            graphics.setColor(16777215);
            graphics.setFont(Font.getDefaultFont());
            graphics.drawString("...", this.screenWidth2 - Font.getDefaultFont().stringWidth("...") >> 1, this.bottomLimit - Font.getDefaultFont().getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
            this.offset = 1;
         } else if (this.offset == 2) {
            this.drawBackground(graphics);

            for (int item = 0; item < menuItemIds.length; ++item) {
               this.drawString(graphics, this.readString(menuItemIds[item]), this.screenWidth2 >> 1, (getScreenHeight() - 14 - 4 * menuItemIds.length * boundOffset >> 1) + boundOffset * (4 * (item + 1) - 3), Graphics.TOP | Graphics.HCENTER);
               if (menuCursor == item) {
                  this.gateSprites[4].drawAt(graphics, (this.screenWidth2 >> 1) - 40, (getScreenHeight() - 14 - 4 * menuItemIds.length * boundOffset >> 1) + boundOffset * (4 * (item + 1) - 3) + 10, 0);
               }
            }

            this.drawHeader(graphics, 27, -1);
         }
         break;
      case 79:
         this.drawBackground(graphics);
         break;
      case 99:
      case 100:
      case 101:
      case 102:
      case 105:
      case 108:
         if (state == 100 && this.curX <= 0 && !this.needsRepaint && !this.needsRedraw) {
            this.drawBackgroundRect(graphics, 0, this.lives, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight - this.lives - this.energy);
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
            if (this.frameIds[index] >= 0) {
               int spriteX = frameX[index];
               int spriteY = frameY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.frameDelay[index] >= 0 && viewY + this.frameDuration[index] >= 0 && viewX - this.frameDelay[index] <= SpriteFontCanvas.screenWidth && viewY - this.frameDuration[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.cellImages, index + 19, spriteX, spriteY, 0);
               }
            }
         }

         for (int index = actorTotal; index >= 0; --index) {
            if (this.actorIds[index] >= 0) {
               int spriteX = this.actorX[index];
               int spriteY = actorY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.actorWidth[index] >= 0 && viewY + this.actorHeight[index] >= 0 && viewX - this.actorWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.actorHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.actorImages, index + 99, spriteX, spriteY, 0);
               }
            }
         }

         for (int index = enemyCount; index >= 0; --index) {
            if (this.enemyIds[index] >= 0) {
               int spriteX = enemyScreenX[index];
               int spriteY = this.enemyY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.enemyWidth[index] >= 0 && viewY + this.enemyHeight[index] >= 0 && viewX - this.enemyWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.enemyHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.animations, index + 39, spriteX, spriteY, 0);
               }
            }
         }

         for (int index = this.beamTotal; index >= 0; --index) {
            if (this.beamIds[index] >= 0) {
               int spriteX = beamEndX[index];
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
               int spriteY = this.pickupY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.pickupWidth[index] >= 0 && viewY + this.pickupHeight[index] >= 0 && viewX - this.pickupWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.pickupHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.layerA, index + 160, spriteX, spriteY, 0);
                  graphics.setColor(255, 0, 0);
                  this.readPath(spriteX, spriteY, index + 160, this.aimRect, true, 0);
                  // health bar, at most 24 pixels wide, above the sprite
                  int barWidth = (this.pickupHp[index] << 8) / this.pickupMaxHealth[index] * 24 >> 8;
                  graphics.fillRect(this.aimRect[0] + (this.aimRect[2] >> 1) - (barWidth >> 1), this.aimRect[1] - 7, barWidth, 2);
               }
            }
         }

         for (int index = this.crateCount; index >= 0; --index) {
            int spriteX = cratePosX[index];
            int spriteY = this.cratePosY[index];
            int viewX = spriteX - cameraX;
            int viewY = spriteY - cameraY;
            if (viewX + this.crateSpriteWidth[index] >= 0 && viewY + this.crateSpriteHeight[index] >= 0 && viewX - this.crateSpriteWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.crateSpriteHeight[index] <= SpriteFontCanvas.screenHeight) {
               this.drawFrame(graphics, this.crateSprites, index + 129, spriteX, spriteY, 0);
            }
         }

         if (!this.bossDefeated && anchorMode != 52 && anchorMode != 51) {
            this.paintUnits(graphics);
            this.paintCursor(graphics);
         } else {
            this.paintCursor(graphics);
            this.paintUnits(graphics);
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
            if (effectId[index] >= 0) {
               this.drawFrame(graphics, this.effectImg, effectId[index] + 4, this.effectX[index], this.effectY[index], this.effectFlags[index]);
            }
         }

         for (int index = bubbleCount; index >= 0; --index) {
            if (this.bubbleIds[index] >= 0) {
               int spriteX = this.bubbleX[index];
               int spriteY = bubbleY[index];
               int viewX = spriteX - cameraX;
               int viewY = spriteY - cameraY;
               if (viewX + this.bubbleWidth[index] >= 0 && viewY + this.bubbleHeight[index] >= 0 && viewX - this.bubbleWidth[index] <= SpriteFontCanvas.screenWidth && viewY - this.bubbleHeight[index] <= SpriteFontCanvas.screenHeight) {
                  this.drawFrame(graphics, this.bubbles, index + 59, spriteX, spriteY, 0);
               }
            }
         }

         graphics.translate(cameraX, cameraY - this.lives);
         if (state == 100 || state == 99) {
            if (this.menuOpen && (this.targetKind == 1 && facingLeft2 || this.targetKind == 2 && !facingLeft2 || this.targetKind == 0) && containsPoint(this.playerX, this.playerY, cameraX, cameraY, this.screenWidth2, this.bottomLimit) || this.messageTimer >= 0 && !this.bossDefeated || waveTimer >= 0 && anchorMode == 80) {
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

               short[] bounds = new short[8];
               this.getFrameSprites(bounds, 156, 0, 0);
               this.drawString(graphics, new StringBuffer().append(minutes).append(":").append(remainder < 10 ? new StringBuffer().append("0").append(remainder).toString() : new StringBuffer().append("").append(remainder).toString()).toString(), bounds[0] + (SpriteFontCanvas.screenWidth >> 1), bounds[1], Graphics.HCENTER);
            }
         }

         if (state != 101) {
            this.paintHud(graphics);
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
               this.drawHeader(graphics, 87, 94);
            } else {
               this.drawHeader(graphics, -1, -1);
            }
            break;
         case 102:
            if (this.curX == this.destX && !this.atTarget) {
               hud.paint(graphics);
               if (hud.visible) {
                  if (hud.state != 25) {
                     this.drawHeader(graphics, 0, 96);
                  } else {
                     this.drawHeader(graphics, 28, 29);
                  }
               }
            }
            break;
         case 105:
            this.drawHeader(graphics, -1, 94);
            break;
         default:
            break;
         }
         break;
      case 107:
         if (this.isRepaintRequested()) {
            this.drawBackground(graphics);
            this.drawText(graphics, true);
         }

         this.drawOverlay(graphics);
         if (state == 107 && this.curX <= headerHeight << 8) {
            if (!this.animating) {
               this.drawHeader(graphics, -1, 2);
            } else if (this.chargeTimer > 0) {
               this.drawHeader(graphics, 87, -1);
            } else {
               this.drawHeader(graphics, 87, 45);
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
         if ((!this.atTarget || this.dimmed || this.frozen || this.dirty2 || this.alarmed) && (state == 108 || state == 1 || state == 109)) {
            graphics.setColor(0);
            graphics.fillRect(0, top + 1, SpriteFontCanvas.screenWidth, SpriteFontCanvas.screenHeight - (bottom << 1) - 1);
            if (state == 108) {
               if (this.bonusShown) {
                  this.drawString(graphics, this.readString(80), arrowX, centerX + boundOffset + (cellSize >> 3), Graphics.BOTTOM | Graphics.HCENTER);
               } else if (this.sfxMuted) {
                  this.drawString(graphics, this.readString(104), arrowX, centerX + boundOffset + (cellSize >> 3), Graphics.BOTTOM | Graphics.HCENTER);
               } else if (this.ammo <= 0) {
                  this.drawString(graphics, this.readString(86), arrowX, centerX + boundOffset + (cellSize >> 3), Graphics.BOTTOM | Graphics.HCENTER);
               }
            } else if (state == 1) {
               this.setGlyphs(this.menuItems);
               this.drawString(graphics, this.readString(54 + currentLevel), arrowX, centerX - boundOffset, Graphics.BOTTOM | Graphics.HCENTER);
               this.drawString(graphics, this.readString(39), arrowX, centerX + boundOffset, Graphics.BOTTOM | Graphics.HCENTER);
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
            this.drawHeader(graphics, 95, 45);
         }
      }

      if (state == 80) {
         switch (hud.state) {
         case 0:
         case 1:
            if (!this.atTarget) {
               this.drawHeader(graphics, 0, 1);
            }
            break;
         case 8:
            if (bestLevel >= Hud.maxLevel - hud.state + 1) {
               this.drawHeader(graphics, 93, 2);
            } else {
               this.drawHeader(graphics, 73, 2);
            }
            break;
         case 25:
            this.drawHeader(graphics, 28, 29);
            break;
         case 27:
            this.drawHeader(graphics, 28, 29);
            break;
         default:
            this.drawHeader(graphics, 0, 2);
         }
      }

   }
}
