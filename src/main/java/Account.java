import javax.microedition.lcdui.Graphics;

/**
 * A text-entry field: label is the form's title, text the value and maxLength its limit. The
 * text is typed in an lcdui form opened by the screen.
 */
public class Account extends Sprite3 {

    public String label;
    public int maxLength;

    public Account(byte category, int width, int height, int x, int y, int anchor, String label, String text, int maxLength, short[] links, boolean enabled, boolean visible) {
        super(category, (short) width, (short) height, (short) x, (short) y, (short) anchor, links);
        this.label = label;
        // A null text becomes empty, so the text can be measured and compared without a null
        // check.
        this.text = text == null ? "" : text;
        this.maxLength = maxLength;
        this.enabled = enabled;
    }

    public Account(byte category, int width, int height, int x, int y, int anchor, short[] links, boolean enabled, boolean visible) {
        this(category, width, height, x, y, anchor, "", "", 0, links, enabled, visible);
    }

    /** The field's box, with its label before it; the screen draws the text over it. */
    public void paintOverlay(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(baseRect[0], baseRect[1], baseRect[2], baseRect[3]);
        g.setColor(0x7a450a);
        // drawRect covers one pixel more than its width and height, so the border is drawn one
        // smaller to stay inside the filled box.
        g.drawRect(baseRect[0], baseRect[1], baseRect[2] - 1, baseRect[3] - 1);
        // Anchored at its right edge 2 px left of the box, so the label sits before the field,
        // outside it.
        GameState.drawText(g, label, baseRect[0] - 2, baseRect[1] + 1, 0x7a450a, 0, Graphics.TOP | Graphics.RIGHT);
    }
}
