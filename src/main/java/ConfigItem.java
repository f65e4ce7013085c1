public class ConfigItem {

    public int bonus;
    public String description;
    public int effectId;
    public int icon;
    public byte kind;
    public int maxStack;
    public String name;
    public int price;
    public short quality;
    public byte rarity;
    public int requiredLevel;
    public int tier;
    public int typeId;
    public int value;
    public void release(boolean p0) {
    }
    public void reload(boolean p0) {
    }
}
