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
        this.text = text == null ? "" : text;
        this.maxLength = maxLength;
        this.enabled = enabled;
    }

    public Account(byte category, int width, int height, int x, int y, int anchor, short[] links, boolean enabled, boolean visible) {
        this(category, width, height, x, y, anchor, "", "", 0, links, enabled, visible);
    }
}
