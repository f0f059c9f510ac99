import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {

    public boolean ready = false;
    public static int state;
    private int counter = 0;
    private static int frameDelta;
    private static int cameraX;
    private static int cameraY;
    public boolean active;
    private static Sprite[] mapLayers;
    public boolean needsRedraw;
    private static int barY = 5;
    private static int BOSS_HP_BAR_X;
    private static int BOSS_HP_Y;
    private static int BOSS_HP_W;
    private static int BOSS_HP_X;
    private int iconSpacing = -1;
    public int flagValue = -1;
    private boolean healthBarsShown;
    private boolean healthBarsEnabled;
    private Sprite[] layerImages;
    private static Sprite[] cursorFrames;
    private int[] actorHp = new int[15];
    private byte[] actorKind = new byte[15];
    private static int[] unitX;
    private int[] unitY = new int[15];
    private short[] actorWidth2 = new short[15];
    private short[] actorHeight2 = new short[15];
    private boolean[] facingRight2 = new boolean[15];
    private static int[] unitHealth;
    private static int[] unitMaxHealth;
    private static int[] fallCounts;
    private int depth;
    private byte lowByte;
    private static int[] maxTimes;
    private static int[] savedFlags;
    private Sprite[] gateFrames;
    private int currentWave = 0;
    private int playerX;
    private int playerY;
    private boolean bgmPending;
    private int ammo;
    private int maxHealth = 1024;
    private static boolean facingLeft2;

    private void drawHud(Graphics graphics) {
        if (!needsRedraw) return;
        needsRedraw = false;
        paintBackground(graphics);

        // Draw HUD background
        drawFrame(graphics, mapLayers, 12289, 4, 0, BaseScreen.screenHeight, 0);
        drawFrame(graphics, mapLayers, 12289, 5, BaseScreen.screenWidth, BaseScreen.screenHeight, 0);
        int[] bounds = new int[4];
        getFrameBounds(mapLayers, 12289, 4, 0, bounds);
        int i = bounds[2];
        getFrameBounds(mapLayers, 12289, 6, 0, bounds);
        int step = bounds[2];
        getFrameBounds(mapLayers, 12289, 5, 0, bounds);
        int end = BaseScreen.screenWidth - bounds[2];
        for (int idx = i; idx < end; idx += step)
            drawFrame(graphics, mapLayers, 12289, 6, idx, BaseScreen.screenHeight, 0);
        drawFrame(graphics, mapLayers, 12289, 5, BaseScreen.screenWidth, BaseScreen.screenHeight, 0);

        // Health bar
        getFrameBounds(mapLayers, 12289, 0, 0, bounds);
        int hdw = bounds[2];
        for (int x = 0; x < BaseScreen.screenWidth; x += hdw)
            drawFrame(graphics, mapLayers, 12289, 0, x, 0, 0);
        getFrameBounds(mapLayers, 12289, 1, 0, bounds);
        int j = bounds[0] + bounds[2];
        drawFrame(graphics, mapLayers, 12289, 1, 0, 0, 0);
        getFrameBounds(mapLayers, 12289, 2, 0, bounds);
        int hwHealth = bounds[2];
        int barX;
        for (barX = j; barX < BaseScreen.screenWidth - hwHealth; barX += hwHealth)
            drawFrame(graphics, mapLayers, 12289, 2, barX, 0, 0);
        drawFrame(graphics, mapLayers, 12289, 3, barX, 0, 0);
        barX -= j;
        int fillH = ammo * 50 >> 8;
        int fillW = (ammo << 8) / maxHealth * barX >> 8;
        graphics.setColor(255 - fillH, fillH, 0);
        graphics.fillRect(j, GameScreen.barY, fillW, 2);

        // Bottom bar
        drawFrame(graphics, mapLayers, 12289, 7, BaseScreen.screenWidth >> 1, BaseScreen.screenHeight, 0);
        if (iconSpacing <= 0) {
            getFrameBounds(mapLayers, 12289, 7, 0, bounds);
            iconSpacing = bounds[2];
        }
        if (bgmPending) {
            drawAnimation(graphics, mapLayers, 155, BaseScreen.screenHeight, 0, 0);
        } else {
            // Row of icons, odd ones drawn one pixel higher
            for (int k = 0; k < GameScreen.savedFlags[currentWave]; k += 2)
                mapLayers[7].draw(graphics, (BaseScreen.screenWidth >> 1) - (iconSpacing >> 1) + k * mapLayers[7].width, BaseScreen.screenHeight, 0);
            for (int k = 1; k < GameScreen.savedFlags[currentWave]; k += 2)
                mapLayers[7].draw(graphics, (BaseScreen.screenWidth >> 1) - (iconSpacing >> 1) + k * mapLayers[7].width, BaseScreen.screenHeight - 1, 0);
        }
        mapLayers[2 + currentWave].draw(graphics, 0, BaseScreen.screenHeight, 0);
        mapLayers[1].draw(graphics, BaseScreen.screenWidth, BaseScreen.screenHeight, 0);

        if (bgmPending) {
            if (state != 102) {
                BOSS_HP_X += frameDelta;
                advanceSprite(155, frameDelta);
            }
            drawAnimation(graphics, mapLayers, 155, BaseScreen.screenWidth >> 1, BaseScreen.screenHeight, 0);
            int bossBarW = (BOSS_HP_X << 8) / GameScreen.maxTimes[currentWave] * GameScreen.BOSS_HP_W >> 8;
            graphics.setColor(255, 10, 15);
            graphics.fillRect(GameScreen.BOSS_HP_BAR_X, GameScreen.BOSS_HP_Y, bossBarW, 2);
        } else {
            BOSS_HP_X = 0;
        }
    }

    private void drawActors(Graphics g) {
        for (int idx = this.depth; idx >= 0; idx--) {
            if (actorHp[idx] < 0) continue;
            int px = GameScreen.unitX[idx];
            int py = unitY[idx];
            int ox = px - GameScreen.cameraX;
            int oy = py - GameScreen.cameraY;
            // Skip actors outside the visible area
            if (ox + actorWidth2[idx] < 0 || oy + actorHeight2[idx] < 0
                || ox - actorWidth2[idx] > BaseScreen.screenWidth
                || oy - actorHeight2[idx] > BaseScreen.screenHeight) continue;

            boolean faceRight = facingRight2[idx];
            // Health bar is drawn before the sprite
            if ((healthBarsEnabled && healthBarsShown) || (GameScreen.fallCounts[idx] & 1) != 0) {
                if (flagValue != 9216) {
                    g.setColor(255, 0, 0);
                    int hp = ((GameScreen.unitHealth[idx] << 8) / GameScreen.unitMaxHealth[idx] * 24) >> 8;
                    if (hp <= 0 && GameScreen.unitHealth[idx] >= 0) hp = 1;
                    g.fillRect(GameScreen.unitX[idx] - (hp >> 1), unitY[idx] - actorHeight2[idx] - 7, hp, 2);
                }
            }
            drawAnimation(g, actorKind[idx] == lowByte ? layerImages : cursorFrames, idx + 114, GameScreen.unitX[idx], unitY[idx], faceRight ? 0 : 2);
        }
    }

    private void paintCursor(Graphics graphics) {
        drawAnimation(graphics, gateFrames, 157, playerX, playerY, GameScreen.facingLeft2 ? 0 : 2);
    }

}
