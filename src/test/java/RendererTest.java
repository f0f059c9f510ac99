import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A level loaded through loadLevel draws its tiles and decorations where the camera looks. */
public class RendererTest {
    /**
     * Draws a 176 by 192 view from camera (x, y). Alpha is masked off so colours compare as
     * 0xRRGGBB.
     */
    static int[] draw(Renderer map, int x, int y) {
        Image view = Image.createImage(176, 192);
        map.setCamera(x, y);
        map.drawMap(view.getGraphics());
        int[] rgb = new int[176 * 192];
        view.getRGB(rgb, 0, 176, 0, 0, 176, 192);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void theFirstLevelsMapAndDecorationsShowFromTheCamera() throws Exception {
        Phone.toMainMenu(false);
        Phone.play();
        Renderer map = (Renderer) Phone.get("renderer");
        // level 0: solid ground from row 14 (y 210) down, tile image 1039; a decoration of page 8193 at (120, 210)
        int[] view = draw(map, 0, 72);
        // The index is the view row times 176 plus the column. World y 210 with camera y 72 is
        // view row 138.
        assertEquals(0x806040, view[(210 - 72) * 176 + 5]);
        assertEquals(0, view[(209 - 72) * 176 + 5]);
        // Column 125 lies inside the decoration at x 120; column 118 lies to its left.
        assertEquals(0x508050, view[(200 - 72) * 176 + 125]);
        assertEquals(0, view[(200 - 72) * 176 + 118]);
        // fifteen pixels on, the same things stand fifteen pixels to the left
        view = draw(map, 15, 72);
        assertEquals(0x508050, view[(200 - 72) * 176 + 110]);
        assertEquals(0, view[(200 - 72) * 176 + 103]);
        // the platform of row 10, columns 20 to 25
        view = draw(map, 300, 100);
        // Rows and columns are 15 pixels, so the platform spans y 150 to 164 and x 300 to 389.
        // View column 5 is world x 305, on it; column 95 is x 395, past it.
        assertEquals(0x806040, view[(155 - 100) * 176 + 5]);
        assertEquals(0, view[(155 - 100) * 176 + 95]);
    }
}
