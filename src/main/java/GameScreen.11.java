import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteFontCanvas
{
    private static ImageCache hud;
    public final Controller hud2;

    public Sprite[] menuItems;
    public Sprite[] sprites;

    public boolean ready = false;

    public static int cellSize;
    private static int labelOffset;
    private boolean playerDead;
    private static int arrowX;
    public static int centerX;
    public static int state;
    private static int menuSelection;
    private Renderer renderer;
    private Image background;

    private Sprite[] barSegments;

    public int posX;
    private int posY;
    public int destX;
    private int destY;

    private boolean needsRepaint;
    private int activeItem = -1;
    private static Sprite[] headerSprites;
    private int loadPosX = -1;
    private int loadPosY = -1;
    private int loadStep;
    private int[] effPhaseStart;
    private int[] effHermite1;
    private int[] effHermite2;
    private int[] effHermite3;
    private int[] effHermite4;
    private int[] effAxis;
    private boolean dialogActive = false;
    private static int headerY = 25;
    private int[] bits1 = new int[40];
    private int[] bits2 = new int[40];
    private int bits1Idx;
    private int blurIdx;
    private int textSpeedLimit;
    boolean pageHandled = false;
    private static Sprite[] arrows;
    public boolean needsInit;
    private static int levelWidth;
    private static int levelHeight;
    public int screenId = -1;
    public static int currentLevel;
    public static int bestLevel;
    public int levelLimit;
    public boolean limitedMode;

    private static int[] effectSlot;
    private int[] effectX = new int[15];
    private int[] effectY = new int[15];
    private int[] effectParam = new int[15];
    private int[] effectKind = new int[15];
    private int effectTop = -1;

    private Sprite[] itemSprites;
    private static int itemSpriteIndex;
    private Sprite[] propSprites;
    private static int propSpriteIndex;
    private Sprite[] enemySprites;
    private static int enemySpriteIndex;
    private static int bossId;
    private int helpPage = -1;
    private int pageIndex;
    private int shownPage;
    private int pageCount;
    private int pathIndex;
    private int[] pathPoints;
    private int[] waypointX;
    private int[] waypointY;
    private int[] waypointDelay;
    private int[] waypointFlags;
    private static int[] typeCodes;
    private boolean pathActive;
    private Sprite[] shotSprites;
    private static Sprite[] explosionSprites;

    private byte[] actorType = new byte[15];
    private int[] actorAnim = new int[15];
    private static int[] actorX;
    private int[] actorY = new int[15];
    private static int[] actorStartX;
    private static int[] actorStartY;
    private int[] actorCellX = new int[15];
    private int[] actorCellY = new int[15];
    private short[] actorWidth = new short[15];
    private short[] actorHeight = new short[15];
    private boolean[] actorFacing = new boolean[15];
    private static int[] actorVelocityY;
    private static int[] actorStartVelocityY;
    private int[] actorFlags = new int[15];
    private static int[] actorEnergy;
    private static boolean[] actorStartFacing;
    private int[] actorStartEnergy = new int[15];
    private static int[] actorBlockTimer;
    private static int[] actorStateFlags;
    private static short[] actorLandEffect;
    private static boolean[] actorForceReset;

    private static boolean pathClear;
    private boolean sideClear = true;
    private static boolean landed;
    private int targetIndex;

    private int[] sceneX;
    private int[] sceneY;
    private int[] sceneWidth;
    private int[] sceneHeight;
    private int[] sceneFrame;
    private int[] sceneFlags;

    private Sprite[] backdropSprites;
    private Sprite[] tileSprites;
    private Sprite[] banners;
    private int bannerIndex = -1;
    private static int[] bannerX;
    private int[] bannerY;
    private Sprite[] overlaySprites;
    private int overlayIndex = -1;
    private int iconIndex = -1;
    private Sprite[] iconSprites;

    private int minSize = 2;
    private int minLevel = 1;
    private int maxHealth = 1024;

    private boolean hitGround = false;
    private boolean hitWall = false;
    private int horizontalSpeed;
    private int verticalSpeed;

    private short[] cellBuffer = new short[256];
    private int loadedCount = 0;
    private int usablePageHeight;
    private boolean contentFocus;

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
    private int wrapDepth;
    private static int[] placeholderTextIds;
    private int typeStart;
    private int typeEnd;
    private int resumeLine;
    private int tapCols;
    private int shownChars;
    private boolean pageFullyShown;

    private static byte[] scrapBuffer;
    public static int headerLabelLeftTextID;
    public static int headerLabelRightTextID;

    private void resetEntry(int i)
    {
        actorEnergy[i] = actorStartEnergy[i];
        actorStateFlags[i] = 0;
        actorX[i] = actorStartX[i];
        actorFacing[i] = actorStartFacing[i];
        actorY[i] = actorStartY[i];
        actorVelocityY[i] = actorStartVelocityY[i];

        if (typeCodes[actorType[i]] == 14336) {
            actorFlags[i] |= 0x400000;
            actorFlags[i] |= 0x100;
        }

        clearCell(actorCellX[i], actorCellY[i] - 1, 2);
        actorCellX[i] = actorX[i] / 15;
        actorCellY[i] = actorY[i] / 15;
        if (actorForceReset[i] || actorAnim[i] != 60)
        {
            setActorAnim(2, i);
        }
        markCell(actorCellX[i], actorCellY[i] - 1, 2);
    }

    private void advance()
    {
        bits1Idx += 2;
        blurIdx += 2;
        pageIndex++;
        if (pageIndex >= pageCount)
        {
            drawRect(0, 0, 80, 80);
            state = 100;
            needsRepaint = true;
            dialogActive = false;
            pageCount = -1;
            pageIndex = -1;
            shownPage = -1;
            return;
        }
        shownPage = pageIndex;
        handleLabel();
        if (!pageHandled)
        {
            state = 101;
        }
    }

    private void drawSprites(int index, int layer)
    {
        Sprite[] banners = this.banners;
        int recordId = index + 130;
        int x = bannerX[index];
        int y = bannerY[index];

        // Each record entry is four shorts: sprite, x offset, y offset, transform
        int iData = readRecords(cellBuffer, recordId, 0);
        if (loadedCount + iData < 100)
        {
            loadedCount += iData;
            for (int i = 0; i < iData; i++)
            {
                int base = i << 2;
                renderer.drawSprite(banners[cellBuffer[base]], x + cellBuffer[base + 1], y + cellBuffer[base + 2], cellBuffer[base + 3]);
            }
        }
    }

    public final void reset()
    {
        compactPages();
        pageIndex = -1;
        sceneX = null;
        sceneFrame = null;
        sceneFlags = null;
        sceneY = null;
        sceneHeight = null;
        sceneWidth = null;
        pathActive = false;
        pathPoints = null;
        pathIndex = -1;
        waypointX = null;
        waypointY = null;
        waypointDelay = null;
        waypointFlags = null;
        targetIndex = -1;
        bossId = -1;
        needsInit = true;
        tapCols = 0;
        resumeLine = 0;
        pageHandled = false;
        bits1Idx = 0;
        blurIdx = 0;
        bits1 = new int[40];
        bits2 = new int[40];
        loadPosX = -1;
        loadStep = 0;
        loadPosY = -1;
        effectTop = -1;
        itemSpriteIndex = -1;
        enemySpriteIndex = -1;
        bannerIndex = -1;
        iconIndex = -1;
        propSpriteIndex = -1;
        overlayIndex = -1;
        overlaySprites = null;
        banners = null;
        tileSprites = null;
        propSprites = null;
        enemySprites = null;
        shotSprites = null;
        explosionSprites = null;
        backdropSprites = null;
        effPhaseStart = null;
        effHermite1 = null;
        effHermite2 = null;
        effHermite3 = null;
        effHermite4 = null;
        effAxis = null;
        itemSprites = null;
        iconSprites = null;
        dialogActive = false;
        activeItem = -1;
        renderer = null;
        background = null;
    }

    private void moveElement(int cellX, int cellY, int obj)
    {
        short eHeight = actorHeight[obj];
        boolean flip = actorFacing[obj];
        boolean forward = flip && deltaX > 0 || !flip && deltaX < 0;
        int y = 0;
        hitGround = false;
        hitWall = false;

        // Check the cells covered by the actor's height
        for (int remaining = eHeight; remaining > 0 && pathClear; remaining -= 15)
        {
            if (cellY < levelHeight)
            {
                if (cellY - y < 0 || cellY - y >= levelHeight)
                    break;

                if (remaining > 0)
                {
                    if (pathClear && cellX >= 0)
                    {
                        boolean wasClear = pathClear = (tileAt(cellX, cellY - y) & 1) == 0;

                        if (actorAnim[obj] == 0 || actorAnim[obj] == 35 || actorAnim[obj] == 1)
                            pathClear &= (tileAt(cellX, cellY - y) & 2) == 0 ||
                                         (actorStateFlags[obj] & 1) == 0 ||
                                         !landed ||
                                         cellX == actorCellX[obj];

                        if (wasClear != pathClear)
                        {
                            actorBlockTimer[obj] = 1500;
                        }
                    }
                    if (!pathClear)
                    {
                        hitWall = true;
                        break;
                    }
                }
                if (cellX < 0 || cellX >= levelWidth)
                {
                    pathClear = false;
                    flip = !flip;
                }
                if (deltaY >= 0)
                {
                    y++;
                }
                else
                {
                    y--;
                }
            }
        }
        if (pathClear && (actorAnim[obj] == 0 || actorAnim[obj] == 35 || actorAnim[obj] == 1 || actorAnim[obj] == 2))
        {
            pathClear = (tileAt(cellX, cellY + 1) & 1) == 1;
        }

        int sideStep;
        if (!pathClear && deltaX != 0)
        {
            sideStep = forward ? -1 : 1;
        }
        else
        {
            sideStep = 0;
        }

        // Check the cells covered by the actor's width for landing
        int row = cellY;
        if (deltaY != 0)
        {
            for (int remaining = actorWidth[obj]; remaining > 0; remaining -= 15)
            {
                if (cellX + sideStep >= 0 && cellX + sideStep < levelWidth)
                {
                    if (sideClear)
                    {
                        sideClear = (tileAt(cellX + sideStep, row) & 1) == 0;
                    }
                    if (!sideClear && deltaY > 0)
                    {
                        actorY[obj] = cellY * 15;
                        verticalSpeed = 0;
                        hitGround = true;
                        landed = true;
                        if (actorVelocityY[obj] < 0)
                        {
                            setActorAnim(33, obj);
                            if ((actorLandEffect[obj] & 0xff) != 0)
                            {
                                spawnEffect(actorX[obj], actorY[obj] - (actorHeight[obj] >> 1), 5, false, (actorLandEffect[obj] & 0xff) - 2, false, 0);
                                actorLandEffect[obj] &= 0xff00;
                            }
                        }
                        else if (actorAnim[obj] != 28)
                        {
                            setActorAnim(28, obj);
                        }
                    }
                }
                if (!sideClear)
                {
                    break;
                }
                if (row < 0 || row >= levelHeight)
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
                hitWall = true;
                int newX = cellX * 15 - (actorWidth[obj] >> 1) - 1;
                int farX = newX - (actorWidth[obj] >> 1);
                int fromCell = newX / 15;
                int toCell = farX / 15;
                int dir = fromCell < toCell ? 1 : -1;
                boolean free = true;
                int span = abs(toCell - fromCell);
                for (int k = 0; k <= span; k++)
                {
                    free &= (tileAt(fromCell + k * dir, cellY) & 1) == 0;
                }
                if (free)
                {
                    actorX[obj] = newX;
                }
            }
            else
            {
                hitWall = true;
                int newX = (cellX + 1) * 15 + (actorWidth[obj] >> 1) + 1;
                int farX = newX + (actorWidth[obj] >> 1);
                int fromCell = newX / 15;
                int toCell = farX / 15;
                int dir = fromCell < toCell ? 1 : -1;
                boolean free = true;
                int span = abs(toCell - fromCell);
                for (int k = 0; k <= span; k++)
                {
                    free &= (tileAt(fromCell + k * dir, cellY) & 1) == 0;
                }
                if (free)
                {
                    actorX[obj] = newX;
                }
            }
            horizontalSpeed = 0;
        }
    }

    private void addEffect(int x, int y, int spriteId, int param, int kind)
    {
        if (effectTop < 14)
        {
            effectTop++;
            if (effectSlot[effectTop] < 0)
            {
                effectKind[effectTop] = kind;
                effectX[effectTop] = x;
                effectY[effectTop] = y;
                effectParam[effectTop] = param;
                effectSlot[effectTop] = effectTop;
                addSprite(effectTop + 4, 7168, spriteId);
            }
        }
    }

    private void drawTextBox(int[] text, byte[] color)
    {
        usablePageHeight = screenHeight;
        setGlyphs(menuItems);
        wrapText(text, color, 12, headerY + 5, screenWidth - 24 - 4 - 1, screenHeight - (headerY << 1), usablePageHeight, 16711680, 0);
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

    public final void showPanel(int screen, int state)
    {
        contentFocus = true;
        hud2.show(state);
    }

    public final void hidePanel()
    {
        hud2.hide();
        contentFocus = false;
    }

    private void drawBackground(Graphics graphics)
    {
        clipToView(graphics);
        needsRepaint = true;

        graphics.setColor(0);
        ready = false;
        graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    }

    private void wrapText(int[] text, byte[] color, int boxX, int boxY, int width, int height, int lines, int textColor, int flags)
    {
        // Initialize text box properties
        wrapBuffer = new String[lines];
        wrapColors = new byte[lines];
        wrapX = boxX;
        wrapY = boxY;
        wrapWidth = width;
        wrapHeight = height;
        wrapMode = text[0];
        int phraseIndex = 0;
        requestRepaint();

        int lineIndex = 0;
        String phrase = "";
        wrapDepth = 0;

        for (int i = 0; i < text.length; i++)
        {
            byte lineColor = color[i];
            int code = text[i];
            if (code >= 0)
            {
                if (code == 113 && limitedMode && screenId == 9216)
                {
                    phrase = readString(text[i]);
                }
                else if (limitedMode && currentLevel >= levelLimit && dialogActive)
                {
                    phrase = readString(text[i]);
                }
                else
                {
                    phrase = readString(text[i]);
                }
            }
            else if (code == -1)
            {
                wrapBuffer[lineIndex] = "";
                wrapColors[lineIndex++] = lineColor;
                phrase = "";
            }
            else if (code == -3)
            {
                phrase = messages[phraseIndex++];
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
                wrapColors[lineIndex++] = lineColor;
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

    private void scrollText(boolean boolean1)
    {
        if (boolean1)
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

    private void drawText(Graphics graphics, boolean scroll)
    {
        setClipRegion(graphics, 0, wrapY, screenWidth, wrapHeight);

        int scrollbarWidth = 0;
        pageFullyShown = true;

        // All lines fit on the page: no scrollbar
        if (wrapHeight / cellSize >= wrapTotalLines) {
            scrollbarWidth = 2;
        }

        int currentY = wrapY;
        if (state == 79)
        {
            currentY += headerY;
        }
        int currentX = wrapX;
        int totalShown = 0;
        int barTop = 0;
        int line = 0;

        if (state == 101)
        {
            currentY -= getLineHeight() >> 1;
            if (helpPage >= 0)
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
            int t = (alignment & 2) != 0 ? 4 : 1;
            currentX = wrapX + scrollbarWidth + ((alignment & 2) != 0 ? 0 : wrapWidth - 4 >> 1) + 1;
            String str = wrapBuffer[line];
            if (state == 101 && !str.equals(""))
            {
                if (str.length() > textSpeedLimit - shownChars)
                {
                    str = str.substring(0, textSpeedLimit - shownChars);
                    shownChars += str.length();
                    pageFullyShown = false;
                }
                else
                {
                    shownChars += str.length();
                }
            }

            requestRepaint();
            drawString(graphics, lineShown == wrapScroll && wrapMode != -1 ? str.substring(0, typeEnd) : str, currentX, currentY, t);

            currentY += cellSize;

            if (state != 101 || currentY + cellSize < wrapHeight || line >= wrapTotalLines)
            {
                tapCols = -1;
                if (totalShown++ < 2)
                {
                    barTop = currentY;
                }
                lineShown++;
                continue;
            }
            tapCols = line;
            if (wrapBuffer[line].equals("") || tapCols + 1 == wrapTotalLines)
            {
                tapCols = -1;
            }
            break;
        }
        visibleTotalTimer = lineShown == wrapTotalLines;
        clipToView(graphics);
        needsRepaint = true;

        // Scroll bar
        if (scrollbarWidth == 0 && scroll && posX == destX)
        {
            graphics.setColor(5002839);

            int barHeight = wrapHeight - (barTop - headerY) - 4;
            int barPosition = barTop + wrapScroll * barHeight / wrapTotalLines - 3;
            int barSize = barTop + lineShown * barHeight / wrapTotalLines - 3;

            graphics.setColor(11185580);
            if (barSize - barPosition < barHeight) {
                graphics.drawRect(wrapX + wrapWidth + 7 - 1, barTop - 4, 4, barHeight);
                graphics.fillRect(wrapX + wrapWidth + 7, barPosition, 3, barSize - barPosition - 1);
            }
        }
        if (helpPage >= 0)
        {
            short tileWidth = headerSprites[0].width;
            for (int n = 0; n < screenWidth; n += tileWidth) {
                headerSprites[0].draw(graphics, n, 0, 0);
            }
            drawString(graphics, readString(231 + helpPage), currentX, getLineHeight(), 36);
        }

        // "More" arrow
        if ((line < wrapTotalLines - 1 || pageIndex < pageCount - 1) && state == 101)
        {
            arrows[1].draw(graphics, arrowX, 79 - arrows[1].height - 2, 0);
        }
    }

    public final void saveSettings(int whichRecord)
    {
        int scrapIndex = 0;

        // Buffer for bestLevel, minSize and minLevel
        scrapBuffer = new byte[12];

        scrapIndex = writeInt(bestLevel, scrapBuffer, scrapIndex);
        scrapIndex = writeInt(minSize, scrapBuffer, scrapIndex);
        writeInt(minLevel, scrapBuffer, scrapIndex);
        writeRecordStore(2, scrapBuffer);
        ImageCache.flush();
    }

    public final void loadSettings(int whichRecord)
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
        if (playerDead)
        {
            currentLevel = 11;
            bestLevel = 11;
        }

        ImageCache.flush();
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

    private void drawHeader(Graphics graphics, int textID, int rightTextID)
    {
        headerLabelRightTextID = rightTextID;
        headerLabelLeftTextID = textID;
        setGlyphs(menuItems);

        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 14, screenWidth, 14);

        graphics.setColor(11185580);
        graphics.drawLine(0, screenHeight - 14, screenWidth, screenHeight - 14);

        graphics.setColor(5002839);
        graphics.drawLine(0, screenHeight - 14 + 1, screenWidth, screenHeight - 14 + 1);

        if (posX == destX && posY == destY && (loadPosX < 0 || state == 102 || state == 107))
        {
            if (textID != -1)
            {
                drawLabel(graphics, 0, textID, 2);
            }

            if (rightTextID != -1)
            {
                drawLabel(graphics, screenWidth, rightTextID, 0);
            }
            if (state != 100)
            {
                needsRepaint = true;
            }
        }
        needsRepaint = false;
    }

    private void drawLabel(Graphics graphics, int xPos, int textID, int alignment)
    {
        int yPos = screenHeight - 14;
        String headerLabel = readString(textID);

        int len = alignment == 0 ? measureString(headerLabel) + 2 : -2;
        xPos -= len;

        drawString(graphics, headerLabel, xPos, yPos + labelOffset - 6 + 1, 20);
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
            y = centerX + cellSize + (cellSize >> 1);
        }
        else
        {
            y = screenHeight - 2 - 1 - barSegments[0].height;
        }
        int width = (progress << 8) / total;
        int xpcx = (width * barSegments.length) >> 8;
        width = 0;
        for (int i = 0; i < barSegments.length; i++)
        {
            width += barSegments[i].width;
        }
        int x = (screenWidth >> 1) - (width >> 1);
        for (int i = 0; i < xpcx; i++)
        {
            barSegments[i].draw(graphics, x, y, 0);
            x += barSegments[i].width;
        }
    }

    public final void switchMode()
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
}
