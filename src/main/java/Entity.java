import javax.microedition.lcdui.Graphics;

public class Entity {

    public int autoTurn;
    public int facing;
    public int frame;
    public short frameIndex;
    public boolean hasModifier;
    public boolean hidden;
    public int id;
    public boolean isStrong;
    public int lastX;
    public int lastY;
    public byte layer;
    public boolean mirrored;
    public String name;
    public int posX;
    public int posY;
    public int prevVelX;
    public int prevVelY;
    public byte priority;
    public byte state;
    public int velX;
    public int velY;
    public int weaponIndex;
    public void animate() {
    }
    public int getActionCount() {
        return 0;
    }
    public int[] getBox(int p0, int[] p1) {
        return null;
    }
    public int getFacing() {
        return 0;
    }
    public int getTicks() {
        return 0;
    }
    public boolean isVisible() {
        return false;
    }
    public void loadIcon(Icon p0, int p1, boolean p2) {
    }
    public void paint(Graphics p0, int p1, int p2) {
    }
    public void setFacing(byte p0) {
    }
    public void setFrameIndex(short p0) {
    }
    public void setIcon(Icon p0, int p1) {
    }
    public void setLayer(int p0, Icon p1, int p2) {
    }
    public void setMode(byte p0) {
    }
    public void setState(byte p0) {
    }
    public void syncFrame() {
    }
    public void update() {
    }
    public void useIcon(Icon p0) {
    }
    public int getAnimation() {
        return 0;
    }
    public void setAnimation(int p0) {
    }
    public boolean isAnimationFinished() {
        return false;
    }
    public boolean animationFinished;

    public Entity() {
    }

    public Entity(Icon p0, int p1) {
    }
}
