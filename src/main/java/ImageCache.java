import javax.microedition.lcdui.Graphics;

/** The game's menus. */
public final class ImageCache {
    public static int screen;
    public static int[] flags = new int[32];
    public static int timer;
    public static short[] pathData = new short[5];
    public static int maxLevel;
    public static int selection;
    public static boolean selectionLocked;
    public static boolean selectionChanged;
    public static int[] skippedLevels = new int[0];
    public int activeScreen;
    public boolean waiting;
    public boolean active;
    public boolean visible;
    public int state;
    private final GameScreen game;

    public ImageCache(GameScreen game) {
        this.game = game;
    }

    public final void load() {
    }

    public final void select(int iAction) {
    }

    public final void update(int iAction) {
    }

    public final void paint(Graphics g) {
    }

    public final void reset() {
    }

    public static void saveProgress() {
    }

    public static void refresh() {
    }
}
