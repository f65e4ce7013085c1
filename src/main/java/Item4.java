import java.io.DataInputStream;
import java.io.IOException;

/** A person: a role, another player's hero, a party member, and the base of a battle unit. */
public class Item4 extends Entity {

    public int anchorX;
    public int anchorY;
    public int animFrame;
    public boolean attacking;
    public int buffCount;
    /** The buff rows {type, count, power, duration} of a battle unit. */
    public int[][] buffs = new int[16][4];
    public int classId;
    public short clothesColor;
    public short clothesStyle;
    public byte constellation;
    public short faceStyle;
    public boolean falling;
    public byte gender;
    public int guildId;
    public short hairStyle;
    public int hp;
    public int idleTicks;
    public int lastDeltaX;
    public int lastDeltaY;
    public short level;
    public int mp;
    public byte power;
    public boolean ready;
    public int roleId;
    public short statValue;
    public int subShellIcon;
    public int subShellStep;
    public short tileX;
    public short tileY;
    public String title;
    public int typeId;
    public int unitType;
    public int walkSpeed;
    public int warTeam;
    public final int[][] parts = new int[5][2];
    /**
     * One buffer shared by every person. Read getActionFrame's result before another call fills it
     * again.
     */
    private static final int[] box = new int[4];

    /** The frame lets go of the attack when its line of the sheet has a third rectangle. */
    public int getActionFrame() {
        getHitBox(frameIndex, 2, box);
        // The third rectangle's width. Without an icon it is 0.
        return box[2];
    }

    /** The rectangle index of a frame of the sheet, {x, y, w, h} in pixels from the position. */
    public void getHitBox(int frame, int index, int[] out) {
        if (icon == null) {
            // With no icon every rectangle is empty, at the position itself.
            out[0] = out[1] = out[2] = out[3] = 0;
        } else {
            icon.getFrameRect(frame, index, out);
        }
    }

    /** The centre of that rectangle, {x, y} in pixels from the position. */
    public void getPoint(int frame, int index, int[] out) {
        getHitBox(frame, index, out);
        // Half the size is added to the corner: x 4, w 10 gives a centre at 9.
        out[0] += out[2] >> 1;
        out[1] += out[3] >> 1;
    }

    /** The body (rectangle 1 of frame 0), {x, y, w, h} in fixed point on the map. */
    public void getBodyBox(int[] out) {
        getHitBox(0, 1, out);
        // Pixels become fixed point by shifting 7 bits: an offset of 3 px is 384.
        out[0] = posX + (out[0] << 7);
        out[1] = posY + (out[1] << 7);
        out[2] <<= 7;
        out[3] <<= 7;
    }

    /** The body's centre, {x, y} in fixed point on the map. */
    public void getCenter(int[] out) {
        getPoint(0, 1, out);
        out[0] = posX + (out[0] << 7);
        out[1] = posY + (out[1] << 7);
    }

    /** Plays the animation from the given frame. */
    public void setAnimation(int animation, int frame) {
        setAnimation(animation);
        // Set after the animation is chosen. A negative frame starts at 0.
        this.frameIndex = (short) (frame < 0 ? 0 : frame);
    }
    public void setEquipment(Equipment equipment) {
    }
    public void setGender(int gender) {
        this.gender = (byte) gender;
    }
    public void setIndex(int index) {
    }
    /**
     * The sprites of a body part: 0 face, 1 hair, 2 clothes (style and colour), 4 weapon (sprite
     * and frame). The look of a role is its face, hair and clothes.
     */
    public void setSpritePart(int part, int[] sprite) {
        // Parts 3 and 4 are kept only in parts; the look fields follow parts 0 to 2.
        parts[part][0] = sprite[0];
        parts[part][1] = sprite[1];
        switch (part) {
            case 0:
                faceStyle = (short) sprite[0];
                break;
            case 1:
                hairStyle = (short) sprite[0];
                break;
            case 2:
                clothesStyle = (short) sprite[0];
                clothesColor = (short) sprite[1];
                break;
        }
    }
    /** Puts the person at (x, y) at once; the group plays the teleport effect. */
    public void teleport(int x, int y, boolean withEffect) {
        posX = x;
        posY = y;
        lastX = x;
        lastY = y;
    }

    public Item4() {
    }

    public Item4(byte unitType) {
        this.unitType = unitType;
    }

    public Item4(SpawnInfo animations, byte unitType) {
        this.unitType = unitType;
    }

    /**
     * A role as the server sends it: int roleId; str name; str title; byte gender; byte
     * constellation; short level; int classId; int guildId; short hairStyle; short faceStyle;
     * short clothesStyle; short clothesColor.
     */
    public Item4(DataInputStream in) throws IOException {
        roleId = GameState.readInt(in);
        name = GameState.readString(in);
        title = GameState.readString(in);
        gender = GameState.readByte(in);
        constellation = GameState.readByte(in);
        level = GameState.readShort(in);
        classId = GameState.readInt(in);
        guildId = GameState.readInt(in);
        // The stream gives hair before face, unlike the part numbers.
        setSpritePart(1, new int[] {GameState.readShort(in), 0});
        setSpritePart(0, new int[] {GameState.readShort(in), 0});
        // The clothes style is read before its colour.
        short clothes = GameState.readShort(in);
        setSpritePart(2, new int[] {clothes, GameState.readShort(in)});
    }
}
