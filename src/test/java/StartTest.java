import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet started in MicroEmulator shows its GameScreen, and frames run through updateScene and renderFrame. */
public class StartTest {
    @Test
    public void startsOnTheLanguageMenuAndReachesTheMainMenu() throws Exception {
        GameScreen game = Phone.start();
        assertTrue(game != null);
        Phone.waitFor("the language menu", () -> (Integer) Phone.get("loadStep") == 2);
        // When loadStep reaches 2, the state is 78, the language menu.
        assertEquals(78, GameScreen.state);
        // renderFrame drew the six language names in white on black
        int white = 0;
        for (int y = 40; y < 160; y++) {
            for (int x = 60; x < 120; x++) {
                white += Phone.pixel(x, y) == 0xFFFFFF ? 1 : 0;
            }
        }
        // The box x 60 to 119, y 40 to 159 must hold more than 50 white pixels.
        assertTrue(white > 50);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound question", () -> GameScreen.state == 8);
        // The right soft key leaves sound off.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameScreen.state == 80 && Phone.menu().visible, 30000);
        // test.jad has no ENABLECHEATS: no cheats, only the first level is open
        assertEquals(0, GameScreen.bestLevel);
        // The menu must have drawn something other than black at (88, 110).
        assertNotEquals(0, Phone.pixel(88, 110));
    }
}
