/*
 * Keeps a MIDP TiledLayer in a LayerManager, plus sprites placed at map coordinates, and draws
 * both into a viewWidth by viewHeight view at the screen's top left. setGrid must run before
 * setTile, since map is null until then. Each piece has its sprite in pieces and three ints in
 * pieceData (x, y, transform). drawMap paints the layer through a window at the camera, then draws
 * each piece near the view, shifted by the camera.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/** The level's tile map and the decorations laid on it, drawn as seen from the camera into the view under the HUD bars. */
public final class Renderer {
    private final int viewWidth;
    private final int viewHeight;
    private final LayerManager layers = new LayerManager();
    private TiledLayer map;
    private int cameraX;
    private int cameraY;
    private Sprite[] pieces = new Sprite[0];
    private int[] pieceData = new int[0];
    private int pieceCount;

    private Renderer(int iWidth, int iHeight) {
        this.viewWidth = iWidth;
        this.viewHeight = iHeight;
    }

    public static Renderer create(int iWidth, int iHeight) {
        return new Renderer(iWidth, iHeight);
    }

    public final void setGrid(int iCols, int iRows, Image tileImage, int iTileWidth, int iTileHeight) {
        this.map = new TiledLayer(iCols, iRows, tileImage, iTileWidth, iTileHeight);
        this.layers.append(this.map);
    }

    /** Sets the 1-based tile of the tile image at a cell. */
    public final void setTile(int iCol, int iRow, int iTile) {
        this.map.setCell(iCol, iRow, iTile);
    }

    /** Room for the pieces that addPiece adds while playing. */
    public final void allocate(int iCount) {
        // grow makes room for pieceCount plus iCount, not on top of earlier calls: allocate(10)
        // then reserve(5) on an empty list leaves ten slots.
        this.grow(iCount);
    }

    /** Room for the level's decorations. */
    public final void reserve(int iCount, boolean unused) {
        this.grow(iCount);
    }

    public final void addDecoration(Sprite sprite, int iX, int iY, int iTransform) {
        this.grow(1);
        this.pieces[this.pieceCount] = sprite;
        this.pieceData[this.pieceCount * 3] = iX;
        this.pieceData[this.pieceCount * 3 + 1] = iY;
        this.pieceData[this.pieceCount * 3 + 2] = iTransform;
        this.pieceCount++;
    }

    /** Adds a piece to the map while playing (debris of a broken block). */
    public final void addPiece(Sprite sprite, int iX, int iY, int iTransform) {
        this.addDecoration(sprite, iX, iY, iTransform);
    }

    public final void setCamera(int iX, int iY) {
        this.cameraX = iX;
        this.cameraY = iY;
    }

    public final void drawMap(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects the caller's clip, and the clip saved above is restored at the end
        // so later drawing is not cut to the view.
        g.clipRect(0, 0, this.viewWidth, this.viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.viewWidth, this.viewHeight);
        this.layers.setViewWindow(this.cameraX, this.cameraY, this.viewWidth, this.viewHeight);
        this.layers.paint(g, 0, 0);
        for (int i = 0; i < this.pieceCount; i++) {
            Sprite sprite = this.pieces[i];
            int x = this.pieceData[i * 3] - this.cameraX;
            int y = this.pieceData[i * 3 + 1] - this.cameraY;
            // A piece is skipped only when its box, widened by the sprite's size plus its offset,
            // misses the view: width 10, x offset -4 at view x -13 gives -13 + 10 + 4 = 1, so it
            // is drawn.
            if (x + sprite.width + Math.abs(sprite.x) >= 0 && y + sprite.height + Math.abs(sprite.y) >= 0
                    && x - sprite.width - Math.abs(sprite.x) <= this.viewWidth && y - sprite.height - Math.abs(sprite.y) <= this.viewHeight) {
                sprite.draw(g, x, y, this.pieceData[i * 3 + 2]);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void grow(int iMore) {
        // Arrays grow to exactly the size needed: at pieceCount 4 and length 4, grow(1) makes 5
        // sprites and 15 ints, copying both arrays.
        if (this.pieceCount + iMore > this.pieces.length) {
            Sprite[] sprites = new Sprite[this.pieceCount + iMore];
            System.arraycopy(this.pieces, 0, sprites, 0, this.pieceCount);
            this.pieces = sprites;
            int[] data = new int[sprites.length * 3];
            System.arraycopy(this.pieceData, 0, data, 0, this.pieceCount * 3);
            this.pieceData = data;
        }
    }
}
