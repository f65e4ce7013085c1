/*
 * Draws the inherited text as the left or right soft key through TradeScreen.drawSoftKeys, or
 * centred in a bordered box filling baseRect.
 */
import javax.microedition.lcdui.Graphics;

/** A labelled button; categories 9 and 10 are the left and right soft keys. */
public class Button extends Sprite3 {

    public Button(byte category, int width, int height, int x, int y, int anchor, short[] links, String text, boolean enabled, boolean visible) {
        // Sizes and position are narrowed to short, so values beyond 32767 wrap.
        super(category, (short) width, (short) height, (short) x, (short) y, (short) anchor, links);
        this.text = text;
        this.enabled = enabled;
    }

    public void paintOkKey(Graphics g) {
        TradeScreen.drawSoftKeys(g, this.text, null);
    }

    public void paintBackKey(Graphics g) {
        TradeScreen.drawSoftKeys(g, null, this.text);
    }

    public void paintBox(Graphics g) {
        short[] frame = this.baseRect;
        g.setColor(0xffefcd);
        g.fillRect(frame[0], frame[1], frame[2], frame[3]);
        g.setColor(0x6f3b03);
        // One less than the width and height keeps the outline inside the filled area.
        g.drawRect(frame[0], frame[1], frame[2] - 1, frame[3] - 1);
        GameState.drawText(g, this.text, frame[0] + (frame[2] >> 1), frame[1] + 3, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
    }
}
