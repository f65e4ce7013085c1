public class StaticItemTemplate {

    public short attackReq;
    public short[] baseStats;
    public int bindType;
    public int category;
    public int classRestriction;
    public short defenseReq;
    public String description;
    public short durability;
    public short durabilityReq;
    public int effectId;
    public int iconFrame;
    public byte iconIndex;
    public byte itemType;
    public int level;
    public int maxLevel;
    public int maxStack;
    public String name;
    public int price;
    public int range;
    public int sellPrice;
    public int[] statPatterns;
    public byte subType;
    public int tier;
    public byte typeCode;
    public int upgradeId;
    public int weaponKind;
    public void setInUse(boolean p0) {
    }
}
