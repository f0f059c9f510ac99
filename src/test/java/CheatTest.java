import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The suite's ENABLECHEATS property at 1: every level is open, Play starts the last, and 7 in play ends the player's life. */
public class CheatTest {
    @Test
    public void cheatsOpenEveryLevelAndSevenLosesAllHealth() throws Exception {
        Phone.descriptor = "/cheats.jad";
        Phone.toMainMenu(false);
        // Every level is open, up to index 11, and Play starts the level bestLevel names.
        assertEquals(11, GameScreen.bestLevel);
        Phone.play();
        assertEquals(GameScreen.levelPageIds[11], Phone.game.levelPageId);
        Phone.press('7');
        // Key 7 in play ends the life, and the game moves to the retry screen, state 108.
        Phone.waitFor("the retry screen", () -> GameScreen.state == 108, 15000);
    }
}
