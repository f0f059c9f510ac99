/*
 * Starts one game and waits until loadStep reaches 2, after which the tests load pages straight
 * through GameScreen's readers. The pages are sprite tables, animation sets, the string tables of
 * six languages, level data, tile images and MIDI sounds. Each table pairs a page with the highest
 * index its callers use, so a page that holds too little fails here. All tests share the one game,
 * so its loaded strings, glyphs and sprite slot 158 carry from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every page the code names loads through SpriteFontCanvas's own readers, with the counts its callers index. */
public class ResourcesTest {
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.start();
        Phone.waitFor("the language menu", () -> (Integer) Phone.get("loadStep") == 2);
    }

    @Test
    public void spriteTablesHoldTheRegionsTheirCallersIndex() {
        // page, regions its callers index directly or through their animations
        int[][] tables = {{1029, 1}, {1030, 1}, {1031, 1}, {1032, 1}, {1033, 2}, {1034, 1}, {2049, 2}, {3075, 2}, {3076, 1},
            {3077, 1}, {4098, 2}, {4099, 2}, {5122, 1}, {5123, 2}, {6146, 1}, {6147, 1}, {7169, 2}, {8193, 2}, {10241, 2},
            {11265, 2}, {12291, 2}, {12292, 13}, {12293, 16}, {13313, 2}, {14338, 2}, {14339, 2}, {16386, 2}, {16387, 2},
            {18433, 2}, {19457, 2}, {23553, 1}, {28673, 5}};
        for (int[] t : tables) {
            // t[1] is a count of regions, so the check below reads the last index that callers
            // need; for {12293, 16}, that is sprites[15].
            Sprite[] sprites = game.loadSprites(t[0]);
            assertNotNull("page " + t[0], sprites);
            assertTrue("page " + t[0], sprites.length >= t[1]);
            assertNotNull("page " + t[0], sprites[0].image);
            assertTrue("page " + t[0], sprites[t[1] - 1].width > 0);
        }
        // the font's metrics table: sorted codes, line height, baseline and the advance of a missing character
        Sprite[] font = game.loadSprites(1028);
        // The glyphs must be set before the metrics below can be measured.
        game.setGlyphs(font);
        assertEquals(10, game.getLineHeight());
        // The four characters of "Play" advance 6 pixels each, which gives 24.
        assertEquals(6 * 4, game.measureString("Play"));
        assertEquals(3, game.measureString(" "));
    }

    @Test
    public void animationSetsHoldTheAnimationsTheirCallersStart() {
        // page, the last animation its callers start
        int[][] sets = {{1025, 7}, {1026, 60}, {1027, 10}, {2048, 1}, {3072, 15}, {3073, 31}, {3074, 15}, {4096, 60}, {4097, 60},
            {5120, 3}, {5121, 67}, {6144, 7}, {6145, 1}, {7168, 23}, {8192, 1}, {10240, 1}, {11264, 1}, {12289, 4}, {13312, 1},
            {14336, 60}, {14337, 60}, {16384, 60}, {16385, 60}, {18432, 60}, {19456, 1}, {23552, 0}, {28672, 124}};
        // This loop has no assertions, so it fails only if a call throws, for example when a page
        // lacks the animation that is started.
        for (int[] s : sets) {
            game.addPage(s[0]);
            // Every page reuses sprite slot 158; the page is added first so that the sprite can
            // start one of its animations.
            game.addSprite(158, s[0], s[1]);
            game.advanceSprite(158, 1);
        }
        // the player's body and the HUD's reload bar are boxes of their frames
        short[] box = new short[5];
        game.addSprite(158, 28672, 5);
        // Animation 5 of page 28672 gives one box, and its element 3 is 30.
        assertEquals(1, game.getFrameBoxes(box, 158, 0, 2));
        assertEquals(30, box[3]);
        // This reads animation 7 of page 12289 directly from the page, without a sprite slot.
        assertEquals(1, game.getFrameBoxesForPage(box, 12289, 7, 0, 1));
        assertTrue(box[2] > 0);
        // an intact block lasts as long as its hit points, a broken one ends
        game.addSprite(158, 3072, 0);
        // After the first 30 steps the animation is still running, and the next 30 end it.
        assertTrue(game.advanceSprite(158, 30));
        assertTrue(!game.advanceSprite(158, 30));
    }

    @Test
    public void everyLanguageHoldsEveryStringTheCodeReads() {
        int[] ids = {0, 1, 2, 8, 19, 20, 21, 22, 23, 24, 27, 28, 29, 36, 39, 40, 42, 45, 71, 72, 73, 80, 86, 87, 93, 94, 95, 96,
            104, 113, 121, 133, 134, 150};
        // The six pages 25600 to 25605 are checked one after another with the same list of ids.
        for (int page = 25600; page <= 25605; page++) {
            game.loadStrings(page);
            for (int id : ids) {
                assertTrue(page + ": " + id, game.readString(id).length() > 0);
            }
            for (int id = 54; id <= 65; id++) {
                assertTrue(game.readString(id).length() > 0);
            }
            for (int id = 216; id <= 267; id++) {
                // Ids 221 to 230 and 241 may be empty; for id 225, the first clause is true, so
                // the string is never read.
                assertTrue(page + ": " + id, id > 220 && id < 231 || id == 241 || game.readString(id).length() > 0);
            }
            assertEquals('*', game.readString(150).charAt(0));
            // String 72 must contain a '%'.
            assertTrue(game.readString(72).indexOf('%') >= 0);
        }
        // Reloading the first page leaves the shared game on the first language's strings.
        game.loadStrings(25600);
    }

    @Test
    public void levelsTileImagesAndSoundsAreThere() {
        for (int i = 0; i < 12; i++) {
            // The twelve level pages must each hold more than 40 bytes.
            assertTrue(game.readPageBytes(GameScreen.levelPageIds[i]).length > 40);
        }
        for (int id = 1039; id <= 1044; id++) {
            Image tiles = game.loadPageImage(id, null);
            assertEquals(30, tiles.getWidth());
            assertEquals(15, tiles.getHeight());
        }
        for (int id : new int[] {1048, 15360, 17408, 17409}) {
            // "MThd" opens every standard MIDI file, so each of these pages must be a MIDI file.
            assertEquals("MThd", new String(game.readPageBytes(id), 0, 4));
        }
    }
}
