import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

public abstract class Item3 {

    public static int[] gradeColors;
    public short attackSpeed;
    public int bindState;
    public int bonus;
    public byte bulletCount;
    public int category;
    public int cooldown;
    public int damage;
    public Effect effect;
    public int effectValue;
    public int equipSlot;
    public int id;
    public ItemInfo info;
    public short kind;
    public int layer;
    public int level;
    public boolean mirrored;
    public byte priority;
    public byte slot;
    public byte source;
    public byte subType;
    public StaticItemTemplate template;
    public int tier;
    public boolean triggered;
    public byte type;
    public static void drawDialog(Graphics p0) {
    }
    public void apply() {
    }
    public void dispose() {
    }
    public void draw(Graphics p0, int p1, int p2) {
    }
    public int getBonus(int p0) {
        return 0;
    }
    public int getDamage() {
        return 0;
    }
    public int getId() {
        return 0;
    }
    public int getLevel() {
        return 0;
    }
    public String getName() {
        return null;
    }
    public int getReach() {
        return 0;
    }
    public int getSpriteFrame() {
        return 0;
    }
    public int getSpriteId() {
        return 0;
    }
    public int getStat(byte p0) {
        return 0;
    }
    public WeaponData getWeaponData() {
        return null;
    }
    public int modifyDamage(int p0) {
        return 0;
    }
    public void place(short p0, int p1, short p2) {
    }

    public Item3() {
    }

    public Item3(DataInputStream p0, int p1) {
    }
}
