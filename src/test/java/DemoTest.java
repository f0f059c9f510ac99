import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The demo (Glu-Demo-Game-Limit 1): once training and the first level are won, the demo screen opens, and Play starts no level past the limit. */
public class DemoTest {
    /** Puts the player before the level's end door and walks through it to the mission's end, then goes on. */
    static void win() throws Exception {
        PlayTest.waitIdle();
        int[] doors = (int[]) Phone.get("doorX");
        // The point is 20 to the left of the last doorX entry times 15, so walking right reaches
        // the door.
        int x = doors[doors.length - 1] * 15 - 20;
        Phone.waitFor("the player before the door", () -> {
            // The game may move the player in its own frames, so the position is set again until
            // it holds.
            Phone.set("playerX", x);
            Thread.sleep(100);
            return (Integer) Phone.get("playerX") == x;
        });
        Phone.game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the mission's end", () -> GameScreen.state == 107 && Phone.settled(), 15000);
        Phone.game.keyReleased(Phone.RIGHT);
        // The left soft key goes on from the mission's end.
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void pastTheLimitPlayOpensTheDemoScreenAgain() throws Exception {
        Phone.descriptor = "/demo.jad";
        Phone.toMainMenu(false);
        MenuTest.choose(250);
        Phone.waitFor("training", () -> GameScreen.state == 100 && Phone.settled(), 30000);
        win();
        Phone.waitFor("the second level", () -> GameScreen.state == 100 && Phone.settled(), 30000);
        win();
        Phone.waitFor("the demo screen", () -> Phone.menu().state == 27 && Phone.menu().ready, 30000);
        MenuTest.choose(260);
        Phone.waitFor("the main menu", () -> Phone.menu().state == 0 && Phone.menu().ready);
        MenuTest.choose(250);
        Phone.waitFor("the demo screen again", () -> Phone.menu().state == 27 && Phone.menu().ready);
        // the third level is not loaded: the game stays on the menus
        Thread.sleep(500);
        // With limit 1, level index 2 is never loaded: currentLevel stays 2 and the game stays on
        // the menus, state 80.
        assertEquals(2, GameScreen.currentLevel);
        assertEquals(80, GameScreen.state);
    }
}
