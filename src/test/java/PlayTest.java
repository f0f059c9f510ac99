/*
 * Plays the first two levels through the Phone helper, reading game fields by name and driving
 * keys, so the test passes only if the play loop reacts as a player would. The tests run in name
 * order on one game that is started once, and each test picks up where the last one left the
 * player. The first test stays on level 0 and the second finishes it, so the third runs on level
 * 1. The last test ends play through a death.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play step on the first two levels: the player, an enemy, a pickup, death and the end door. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class, so every test shares the level that play starts here.
        Phone.toMainMenu(false);
        Phone.play();
    }

    static int x() {
        // The field comes back as an Object, so this cast and unboxing fail if it holds anything
        // but an Integer.
        return (Integer) Phone.get("playerX");
    }

    static int y() {
        return (Integer) Phone.get("playerY");
    }

    static int[] enemyX() {
        return (int[]) Phone.get("unitX");
    }

    static int enemyHealth() {
        return ((int[]) Phone.get("unitHealth"))[0];
    }

    /** Walks to the right until the player passes x, or play stops. */
    static void walkTo(int x) throws Exception {
        Phone.game.keyPressed(Phone.RIGHT);
        // The second condition ends the wait once the state leaves 100, so a death or a level's
        // end stops the walk instead of running into the 20-second timeout.
        Phone.waitFor("the player at " + x, () -> x() >= x || GameScreen.state != 100, 20000);
        // The key is released so it is not still held during the steps that follow.
        Phone.game.keyReleased(Phone.RIGHT);
    }

    static void shootUntilDown() throws Exception {
        // Fires at most ten times and stops as soon as health falls below zero, which counts as
        // down; if ten shots are not enough, the assertion below fails.
        for (int i = 0; i < 10 && enemyHealth() >= 0; i++) {
            waitIdle();
            Phone.press(Phone.FIRE);
            // Gives the shot time to land before health is read again.
            Thread.sleep(300);
        }
        assertTrue(enemyHealth() < 0);
    }

    static void waitIdle() throws Exception {
        Phone.waitFor("the player standing", () -> (Integer) Phone.get("lastAction") == 5);
    }

    @Test
    public void a_thePlayerWalksJumpsAndShoots() throws Exception {
        int x = x();
        Phone.hold(Phone.RIGHT, 1000);
        assertTrue(x() > x + 20);
        waitIdle();
        int ground = y();
        // the '#' tile type is solid: the player stands on the ground, not on the map's bottom edge
        assertEquals(210, ground);
        Phone.press(Phone.UP);
        // Smaller y is higher, so the jump must rise more than 20 pixels and then come back to the
        // same ground y.
        Phone.waitFor("the jump", () -> y() < ground - 20);
        Phone.waitFor("the landing", () -> y() == ground);
        waitIdle();
        int[] rounds = (int[]) Phone.get("roundsLeft");
        int pistol = rounds[1];
        Phone.press(Phone.FIRE);
        // The lambda rereads element 1 of the array fetched above, so the drop shows only while
        // the game writes into that same array.
        Phone.waitFor("the shot", () -> rounds[1] == pistol - 1);
    }

    @Test
    public void b_theEndDoorStartsTheNextLevel() throws Exception {
        walkTo(250);
        shootUntilDown();
        walkTo(580);
        // Up to three tries of a jump and half a second of walking to get past x 600.
        for (int i = 0; i < 3 && x() < 600; i++) {
            waitIdle();
            Phone.press(Phone.UP);
            waitIdle();
            Phone.hold(Phone.RIGHT, 500);
        }
        walkTo(862);
        Phone.waitFor("the mission's end", () -> GameScreen.state == 107 && Phone.settled(), 15000);
        assertEquals(0, GameScreen.currentLevel);
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key on the end screen moves on to level 1, which must use that level's
        // page.
        Phone.waitFor("the second level", () -> GameScreen.state == 100 && Phone.settled(), 30000);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(GameScreen.levelPageIds[1], Phone.game.levelPageId);
    }

    @Test
    public void c_anEnemyPatrolsIsHitDiesAndItsPickupRestoresHealth() throws Exception {
        int x = enemyX()[0];
        Phone.waitFor("the patrol", () -> enemyX()[0] != x);
        // With health set to 500, the pickup's effect shows as a rise above that value.
        Phone.set("health", 500);
        walkTo(250);
        int health = enemyHealth();
        waitIdle();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the hit", () -> enemyHealth() < health);
        shootUntilDown();
        Phone.waitFor("the death", () -> ((int[]) Phone.get("unitAction"))[0] == 32);
        Phone.waitFor("the dropped pickup", () -> (Integer) Phone.get("lastBody") >= 0 && ((int[]) Phone.get("bodyType"))[0] == 5);
        // Body positions carry eight fractional bits, so shifting by 8 gives pixels; for example,
        // 76800 >> 8 = 300.
        int pickup = ((int[]) Phone.get("bodyX"))[0] >> 8;
        walkTo(pickup - 20);
        Phone.hold(Phone.RIGHT, 1000);
        Phone.waitFor("the health", () -> (Integer) Phone.get("health") > 500);
    }

    @Test
    public void d_thePlayersDeathLeadsToTheRetryScreen() throws Exception {
        Phone.set("health", 0);
        Phone.waitFor("the retry screen", () -> GameScreen.state == 108, 15000);
    }
}
