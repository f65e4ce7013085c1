import javax.microedition.lcdui.Graphics;

/**
 * Something on the map or the battlefield: position, velocity, facing, state and the animation
 * it plays from its sprite sheet (blank art, so only the frame counts matter).
 */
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
    public int animation;
    public boolean animationFinished;
    protected Icon icon;
    private int ticks;

    public Entity() {
    }

    public Entity(Icon icon, int animation) {
        this.icon = icon;
        setAnimation(animation);
    }

    public void setAnimation(int animation) {
        // Restarts at the first frame; ticks of 1 marks the start until animate runs, which
        // getTicks reports.
        this.animation = animation;
        this.frameIndex = 0;
        this.animationFinished = false;
        this.ticks = 1;
    }

    public int getAnimation() {
        return animation;
    }

    /** Frames in the current animation; a blank sheet has none. */
    public int getActionCount() {
        return icon == null ? 0 : icon.getFrameCount(animation);
    }

    /** One frame of the animation (frameIndex); it finishes on its last frame. */
    public void animate() {
        // Each call advances exactly one frame, with no delay between frames.
        frameIndex++;
        ticks = 0;
        // Holds on the last frame instead of looping: with 3 frames, the third call makes 3,
        // finishes and goes back to 2. With no frames it stays at 0 and finishes on the first
        // call.
        if (frameIndex >= getActionCount()) {
            animationFinished = true;
            frameIndex = (short) (getActionCount() > 0 ? getActionCount() - 1 : 0);
        }
    }

    /** Plays one frame and tells whether the animation has ended (the battle's per-tick step). */
    public boolean isAnimationFinished() {
        // Calling this advances the animation, so it is a per-tick step, not a pure query.
        animate();
        return animationFinished;
    }

    /** 1 until the animation has moved on from its first frame, then 0: acting once at a start. */
    public int getTicks() {
        return ticks;
    }

    public void setFrameIndex(short index) {
        frameIndex = index;
    }

    public void setFacing(byte facing) {
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public void setMode(byte mode) {
    }

    public boolean isVisible() {
        return !hidden;
    }

    public void setIcon(Icon icon, int animation) {
        this.icon = icon;
        setAnimation(animation);
    }

    public void useIcon(Icon icon) {
        this.icon = icon;
    }

    public void loadIcon(Icon icon, int animation, boolean restart) {
        // With restart false the sheet changes but frameIndex stays until the next animate clamps
        // it to the new frame count.
        this.icon = icon;
        if (restart) {
            setAnimation(animation);
        }
    }

    public void setLayer(int layer, Icon icon, int animation) {
        this.layer = (byte) layer;
        setIcon(icon, animation);
    }

    /** The rectangle {x, y, w, h} of frame part index, into out; zeros on a blank sheet. */
    public int[] getBox(int index, int[] out) {
        // Without an icon out is returned untouched, so it only holds zeros if it was passed
        // zeroed.
        if (icon != null) {
            icon.getFrameRect(frameIndex, index, out);
        }
        return out;
    }

    public void syncFrame() {
        // Keeps the position from before the move so the previous spot stays readable.
        lastX = posX;
        lastY = posY;
    }

    /** Moves by the velocity and plays the animation; on the ground it stands (0) or walks (1). */
    public void update() {
        syncFrame();
        posX += velX;
        posY += velY;
        // Only states 0 and 1 switch on horizontal velocity; any other state is kept as set.
        if (state == 0 && velX != 0) {
            setState((byte) 1);
        } else if (state == 1 && velX == 0) {
            setState((byte) 0);
        }
        // Animates on every update, so calling isAnimationFinished in the same tick advances a
        // second frame.
        animate();
    }

    /**
     * Draws the current frame at its position (fixed point, 7 fraction bits) plus the offsets.
     * The art is blank, so a plain figure with the name stands in for it.
     */
    public void paint(Graphics g, int offsetX, int offsetY) {
        if (hidden) {
            return;
        }
        // Drops the 7 fraction bits: posX 1280 is pixel 10.
        int x = (posX >> 7) + offsetX;
        int y = (posY >> 7) + offsetY;
        g.setColor(0x7a450a);
        // A 12 by 20 box standing on the position, centred horizontally.
        g.fillRect(x - 6, y - 20, 12, 20);
        if (name != null) {
            // The name sits 34 pixels above the feet, 14 over the box, with a black outline.
            GameState.drawText(g, name, x, y - 34, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER, 0);
        }
    }
}
