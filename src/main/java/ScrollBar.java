import javax.microedition.lcdui.Graphics;

/** The scroll bar of a list: a track with an arrow at each end and a thumb for the shown part. */
public class ScrollBar extends Sprite3 {

    private short total;
    private short shown;
    private short position;
    private final short[] upArrow = new short[4];
    private final short[] downArrow = new short[4];

    public ScrollBar(byte category, int x, int y, int width, int height, int anchor) {
        super(category, (short) width, (short) height, (short) x, (short) y, (short) anchor, null);
        // The arrows are squares as wide as the track, one at its top and one at its bottom. For
        // frame x 100, y 20, width 8, height 120: up arrow 100, 20, 8, 8; down arrow 100, 132, 8,
        // 8.
        upArrow[0] = frames[0][0];
        upArrow[1] = frames[0][1];
        upArrow[2] = frames[0][2];
        upArrow[3] = frames[0][2];
        downArrow[0] = frames[0][0];
        downArrow[1] = (short) (frames[0][1] + frames[0][3] - frames[0][2]);
        downArrow[2] = frames[0][2];
        downArrow[3] = frames[0][2];
    }

    /** The height of the whole content and of the part shown. */
    public void setRange(short total, short shown) {
        this.total = total;
        this.shown = shown;
        scrollTo(position);
    }

    /** Moves to the offset, kept within the content. */
    public void scrollTo(short offset) {
        // Kept within 0..total-shown; when the content fits (total <= shown) it is 0.
        position = (short) Math.max(0, Math.min(offset, total - shown));
    }

    /** Puts back an offset saved with getPosition. */
    public void restorePosition(short offset) {
        // Not clamped: the saved offset is used as it was.
        position = offset;
    }

    public short getPosition() {
        return position;
    }

    public boolean isShown() {
        // Hidden when everything fits; with shown at 0 or above, this also keeps total above zero
        // for the divisions in draw.
        return total > shown;
    }

    public short[] getUpArrow() {
        return upArrow;
    }

    public short[] getDownArrow() {
        return downArrow;
    }

    public void draw(Graphics g, int trackColor, int thumbColor) {
        if (!isShown()) {
            return;
        }
        int x = frames[0][0];
        int y = upArrow[1] + upArrow[3];
        // The thumb moves only in the track between the two arrows.
        int height = downArrow[1] - y;
        g.setColor(trackColor);
        g.fillRect(x, frames[0][1], frames[0][2], frames[0][3]);
        g.setColor(thumbColor);
        // Example: a track of 104, total 400, shown 100, position 150 gives a thumb 39 below the
        // up arrow, 26 long; it is never under 2 pixels.
        g.fillRect(x + 1, y + height * position / total, frames[0][2] - 2, Math.max(2, height * shown / total));
        g.fillTriangle(x + (frames[0][2] >> 1), upArrow[1] + 1, x + 1, upArrow[1] + upArrow[3] - 1, x + frames[0][2] - 1, upArrow[1] + upArrow[3] - 1);
        g.fillTriangle(x + (frames[0][2] >> 1), downArrow[1] + downArrow[3] - 1, x + 1, downArrow[1] + 1, x + frames[0][2] - 1, downArrow[1] + 1);
    }
}
