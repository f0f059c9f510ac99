import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the suite in MicroEmulator, with no window, and plays it through the keys. */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static GameScreen game;
    /** The descriptor, in src/test/resources, whose properties the suite starts with. */
    static String descriptor = "/test.jad";

    /** Starts BOND22MIDlet with the properties of the descriptor and returns its GameScreen. */
    static GameScreen start() throws Exception {
        String jad = new File(Phone.class.getResource(descriptor).toURI()).getPath();
        // Runs with no window. The record store is in memory, so nothing is kept between runs. The
        // system class loader lets the tests read the same static fields as the game.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "BOND22MIDlet", "--propertiesjad", jad});
        // Waits up to 100 × 100 ms, 10 seconds, for the GameScreen to be current.
        for (int i = 0; i < 100 && !(current() instanceof GameScreen); i++) {
            Thread.sleep(100);
        }
        game = (GameScreen) current();
        return game;
    }

    static Object current() {
        return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Starts the suite and answers the language and sound questions: the main menu is open. */
    static GameScreen toMainMenu(boolean sound) throws Exception {
        start();
        // Load step 2 shows the language menu; fire takes its first language.
        waitFor("the language menu", () -> (Integer) get("loadStep") == 2);
        press(FIRE);
        waitFor("the sound question", () -> GameScreen.state == 8);
        // The left soft key answers yes to sound, the right soft key no.
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the main menu", () -> GameScreen.state == 80 && menu().visible && menu().ready, 30000);
        return game;
    }

    /** Chooses Play on the main menu: the level is loaded and played. */
    static void play() throws Exception {
        waitFor("the main menu", () -> GameScreen.state == 80 && menu().ready);
        press(FIRE);
        waitFor("the level", () -> GameScreen.state == 100 && (Integer) get("topPanelHeight") == 0, 30000);
    }

    /** The panels have stopped sliding: the screen takes keys. */
    static boolean settled() {
        return get("topPanelHeight").equals(get("topPanelTarget")) && get("bottomPanelHeight").equals(get("bottomPanelTarget"));
    }

    static ImageCache menu() {
        return (ImageCache) get("imageCache");
    }

    static void press(int key) throws Exception {
        // Each press holds the key 120 ms, then waits another 120 ms before the next key.
        hold(key, 120);
        Thread.sleep(120);
    }

    static void hold(int key, int ms) throws Exception {
        game.keyPressed(key);
        Thread.sleep(ms);
        game.keyReleased(key);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        waitFor(what, c, 10000);
    }

    static void waitFor(String what, Condition c, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                // The message carries GameScreen.state to show where the game stopped.
                throw new AssertionError("waited in vain for " + what + " (state " + GameScreen.state + ")");
            }
            Thread.sleep(20);
        }
    }

    /** A field of the game, whatever its access. */
    static Object get(String name) {
        try {
            return field(name).get(game);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    static Field field(String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so the superclasses are searched too.
        for (Class<?> c = GameScreen.class; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(game, args);
    }

    /** The colour of a pixel of the screen the game last drew. */
    static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) get("backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
