import java.io.DataInputStream;

public class Item4 extends Entity {

    public int anchorX;
    public int anchorY;
    public int animFrame;
    public boolean animationFinished;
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
    public int getActionFrame() {
        return 0;
    }
    public void getAnchor(int p0, int p1, int[] p2) {
    }
    public int getAnimation() {
        return 0;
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
    public boolean isAnimationFinished() {
        return false;
    }
    public void moveTo(int p0, int p1, boolean p2) {
    }
    public void restartAnimation(int p0) {
    }
    public void selectWeapon(Equipment p0, boolean p1) {
    }
    public void setAnimation(int p0) {
    }
    public void setAnimation(int p0, int p1) {
    }
    public void setEquipment(Equipment p0) {
    }
    public void setGender(int p0) {
    }
    public void setIndex(int p0) {
    }
    public void setPart(int p0, int[] p1) {
    }
    public void setSpritePart(int p0, int[] p1) {
    }
    public void teleport(int p0, int p1, boolean p2) {
    }

    public Item4() {
    }

    public Item4(DataInputStream p0) {
    }

    public Item4(byte p0) {
    }

    public Item4(SpawnInfo p0, byte p1) {
    }
}
