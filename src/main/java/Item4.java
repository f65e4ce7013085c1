import java.io.DataInputStream;
import java.io.IOException;

/** A person: a role, another player's hero, a party member, and the base of a battle unit. */
public class Item4 extends Entity {

    public int anchorX;
    public int anchorY;
    public int animFrame;
    public boolean attacking;
    public int buffCount;
    public int[][] buffs;
    public int classId;
    public short clothesColor;
    public short clothesStyle;
    public byte constellation;
    public int currentFrame;
    public Equipment currentWeapon;
    public short faceStyle;
    public boolean falling;
    public byte gender;
    public int guildId;
    public short hairStyle;
    public int hp;
    public int idleTicks;
    public byte knockback;
    public int lastDeltaX;
    public int lastDeltaY;
    public short level;
    public Equipment[] mounts;
    public int mp;
    public byte power;
    public int range;
    public boolean ready;
    public int roleId;
    public int shellCount;
    public Shell[] shells;
    public int sightRange;
    public short statValue;
    public int step;
    public int subShellIcon;
    public int subShellStep;
    public boolean subShellTrail;
    public int subTrailLength;
    public int subTrailSprite;
    public short tileX;
    public short tileY;
    public String title;
    public int typeId;
    public int unitType;
    public int walkSpeed;
    public int warTeam;
    public byte weaponType;
    public final int[][] parts = new int[5][2];
    public int getActionFrame() {
        return 0;
    }
    public void getAnchor(int p0, int p1, int[] p2) {
    }
    public void getBodyBox(int[] p0) {
    }
    public void getBounds(int[] p0) {
    }
    public void getCenter(int[] p0) {
    }
    public int[] getEffect(byte p0) {
        return null;
    }
    public void getFirePoint(Equipment p0, int[] p1) {
    }
    public void getHitBox(int p0, int p1, int[] p2) {
    }
    public int getHp() {
        return 0;
    }
    public void getPoint(int p0, int p1, int[] p2) {
    }
    public void getSize(int[] p0) {
    }
    public boolean hasEffect(byte p0) {
        return false;
    }
    public void moveTo(int p0, int p1, boolean p2) {
    }
    public void restartAnimation(int p0) {
    }
    public void selectWeapon(Equipment p0, boolean p1) {
    }
    /** Plays the animation from the given frame. */
    public void setAnimation(int animation, int frame) {
        setAnimation(animation);
        this.frame = frame < 0 ? 0 : frame;
    }
    public void setEquipment(Equipment p0) {
    }
    public void setGender(int gender) {
        this.gender = (byte) gender;
    }
    public void setIndex(int p0) {
    }
    /**
     * The sprites of a body part: 0 face, 1 hair, 2 clothes (style and colour), 4 weapon (sprite
     * and frame). The look of a role is its face, hair and clothes.
     */
    public void setSpritePart(int part, int[] sprite) {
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
        setSpritePart(1, new int[] {GameState.readShort(in), 0});
        setSpritePart(0, new int[] {GameState.readShort(in), 0});
        short clothes = GameState.readShort(in);
        setSpritePart(2, new int[] {clothes, GameState.readShort(in)});
    }
}
