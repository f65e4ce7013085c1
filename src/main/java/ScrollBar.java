import javax.microedition.lcdui.Graphics;

public class ScrollBar extends Sprite3 {

    public void draw(Graphics p0, int p1, int p2) {
    }
    public short[] getDownArrow() {
        return null;
    }
    public short getPosition() {
        return 0;
    }
    public short[] getUpArrow() {
        return null;
    }
    public boolean isShown() {
        return false;
    }
    public void restorePosition(short p0) {
    }
    public void scrollTo(short p0) {
    }
    public void setRange(short p0, short p1) {
    }

    public ScrollBar(byte p0, int p1, int p2, int p3, int p4, int p5) {
    }
}
