import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One region of a page image: SpriteFontCanvas.loadSpritesWithPatch fills it, every screen draws it. */
public final class Sprite {
    public Image image;
    public short x;
    public short y;
    public short srcX;
    public short srcY;
    public short width;
    public short height;
    public short charCode;
    public short glyphY;
    public short advance;
    public short metric;

    public Sprite(Image image) {
        this.image = image;
    }

    /** Draws the region (srcX, srcY, width, height) with its offset (x, y) from the point given, under a MIDP transform. */
    public final void draw(Graphics g, int iX, int iY, int iTransform) {
        if (this.image == null || this.width <= 0 || this.height <= 0) {
            return;
        }
        // With bit 2 set the region is mirrored about iX. For x 3, width 10 and iX 50, left is 37
        // instead of 53. Bit 1 does the same vertically.
        int left = (iTransform & 2) != 0 ? iX - (this.x + this.width) : iX + this.x;
        int top = (iTransform & 1) != 0 ? iY - (this.y + this.height) : iY + this.y;
        // Only the two low bits reach drawRegion: 0 none, 1 TRANS_MIRROR_ROT180, 2 TRANS_MIRROR, 3
        // TRANS_ROT180.
        g.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, iTransform & 3, left, top, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawAt(Graphics g, int iX, int iY, int iTransform) {
        this.draw(g, iX, iY, iTransform);
    }
}
