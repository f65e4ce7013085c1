import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image: a loaded PNG, or an off-screen buffer to draw into. */
public class Sprite {

    private Image image;

    public Sprite(Image image) {
        this.image = image;
    }

    public Sprite(int width, int height, int color) {
        // createImage(width, height) gives a mutable image, which getGraphics needs; an image
        // loaded from a PNG throws IllegalStateException there.
        this.image = Image.createImage(width, height);
        // The new buffer is filled with color at once.
        setBounds(0, 0, width, height, color);
    }

    public Graphics getGraphics() {
        return image.getGraphics();
    }

    public Image getImage() {
        return image;
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /** Draws the w x h cell at (cellX, cellY) of the image at (x, y). */
    public void drawFrame(Graphics g, int cellX, int cellY, int w, int h, int x, int y, int anchor) {
        g.drawRegion(image, cellX, cellY, w, h, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, anchor);
    }

    /** Clears the given area of the buffer with color. */
    public void setBounds(int x, int y, int width, int height, int color) {
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /** Makes the image translucent: alpha 0 is clear, 255 opaque. */
    public void setAlpha(int alpha) {
        // alpha becomes the top byte of ARGB: 128 gives 0x80000000. The image is replaced, so a
        // Graphics taken before draws into the old one.
        image = GameState.applyAlpha(image, alpha << 24);
    }
}
