/*
 * Drives the menus only through keys, in one emulator run started once with sound off. The tests
 * run in name order because each begins where the one before left the game: a and b on the main
 * menu, c in the first level, d back on the main menu, e in the third level, and f ending the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every menu job, from the keys: the main menu's entries, level selection, the pause menu and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu(false);
    }

    /** Moves the cursor to the entry showing this string and chooses it. */
    static void choose(int text) throws Exception {
        // Waits until the open screen is the one ImageCache.screen asks for, so presses are not
        // lost while a panel is still opening.
        Phone.waitFor("the menu", () -> Phone.menu().visible && Phone.menu().ready && ImageCache.screen == Phone.menu().activeScreen);
        // Eight presses at most: a screen holds at most eight entries and the cursor wraps, so
        // eight steps reach each one.
        for (int i = 0; i < 8 && !Phone.game.readString(text).equals(entry()); i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(Phone.game.readString(text), entry());
        Phone.press(Phone.FIRE);
    }

    static String entry() throws Exception {
        // The entries are private; the low 16 bits of the highlighted one are its string id.
        java.lang.reflect.Field entries = ImageCache.class.getDeclaredField("entries");
        entries.setAccessible(true);
        return Phone.game.readString(((int[]) entries.get(Phone.menu()))[ImageCache.selection] & 0xFFFF);
    }

    @Test
    public void a_soundTogglesOnAndOff() throws Exception {
        // Sound starts off because toMainMenu(false) declined the sound question; each choice of
        // 254 flips it.
        assertFalse(Phone.game.controller.isSoundOn());
        choose(254);
        Phone.waitFor("sound on", () -> Phone.game.controller.isSoundOn());
        choose(254);
        Phone.waitFor("sound off", () -> !Phone.game.controller.isSoundOn());
    }

    @Test
    public void b_helpAndAboutShowTheirTexts() throws Exception {
        choose(255);
        Phone.waitFor("the help text", () -> GameScreen.state == 107 && Phone.settled());
        String[] lines = (String[]) Phone.get("textLines");
        assertEquals("Move: 4 and 6", lines[2]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameScreen.state == 80 && Phone.menu().ready);
        choose(256);
        Phone.waitFor("the about text", () -> GameScreen.state == 107 && Phone.settled());
        assertEquals("BOND22 version 1.0.0", ((String[]) Phone.get("textLines"))[2]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameScreen.state == 80 && Phone.menu().ready);
        // a run of 35 characters or more with no space is broken inside the run
        String word = "abcdefghijklmnopqrstuvwxyz0123456789abcd";
        // A 176 by 220 scratch image only supplies a Graphics; the 40-character word is expected
        // to give 2.
        assertEquals(2, Phone.game.drawWrappedText(Image.createImage(176, 220).getGraphics(), word, 88, 0, 0, 0, 0));
    }

    @Test
    public void c_playReachesTheFirstLevelAndPauseResumes() throws Exception {
        choose(250);
        Phone.waitFor("the level", () -> GameScreen.state == 100 && (Integer) Phone.get("topPanelHeight") == 0, 30000);
        assertEquals(GameScreen.levelPageIds[0], Phone.game.levelPageId);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> GameScreen.state == 102);
        choose(258);
        Phone.waitFor("the level", () -> GameScreen.state == 100);
    }

    @Test
    public void d_quitFromThePauseMenuAsksAndGoesBackToTheMainMenu() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> GameScreen.state == 102);
        choose(259);
        Phone.waitFor("the question", () -> Phone.menu().state == 25);
        // Declining with the right soft key is expected to bring back the pause menu; asked again,
        // the left soft key accepts and leads to the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu again", () -> Phone.menu().state == 29 && Phone.menu().ready);
        choose(259);
        Phone.waitFor("the question", () -> Phone.menu().state == 25 && Phone.menu().ready);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> GameScreen.state == 80 && Phone.menu().ready, 15000);
    }

    @Test
    public void e_levelSelectionStartsOnlyAnOpenLevel() throws Exception {
        // bestLevel 2 opens levels 0 to 2; reset closes the menu so the next frame reopens it and
        // rebuilds its entries, now with the level entry.
        GameScreen.bestLevel = 2;
        Phone.game.saveGame(1);
        Phone.menu().reset();
        choose(253);
        Phone.waitFor("level selection", () -> Phone.menu().state == 8 && Phone.menu().ready);
        // The cursor starts on the first level, played in c; three steps reach index 3, past
        // bestLevel 2, so FIRE starts nothing and the state stays 80, while one step back to index
        // 2 starts the third level.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals(80, GameScreen.state);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the third level", () -> GameScreen.state == 100 && (Integer) Phone.get("topPanelHeight") == 0, 30000);
        assertEquals(GameScreen.levelPageIds[2], Phone.game.levelPageId);
    }

    @Test
    public void f_exitAsksThenEnds() throws Exception {
        // Runs last: after quitting to the main menu, Exit (257) and the left soft key end the
        // MIDlet, which the destroyed field shows.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> GameScreen.state == 102);
        choose(259);
        Phone.waitFor("the question", () -> Phone.menu().state == 25 && Phone.menu().ready);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> GameScreen.state == 80 && Phone.menu().ready, 15000);
        choose(257);
        Phone.waitFor("the question", () -> Phone.menu().state == 25 && Phone.menu().ready);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the end", () -> (Boolean) Phone.get("destroyed"));
    }
}
