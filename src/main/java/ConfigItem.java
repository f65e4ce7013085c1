/**
 * An item of table 7: id|name|description|kind|value|price|quality|rarity|typeId|bonus|maxStack|
 * effectId|icon|requiredLevel|tier.
 */
public class ConfigItem {

    public int id;
    public int typeId;
    public String name;
    public String description;
    public byte kind;
    public int value;
    public int price;
    public short quality;
    public byte rarity;
    public int bonus;
    public int maxStack;
    public int effectId;
    public int icon;
    public int requiredLevel;
    public int tier;

    /**
     * fields needs at least 15 entries in the order above; fewer throw
     * ArrayIndexOutOfBoundsException, and a non-numeric number column throws
     * NumberFormatException.
     */
    public ConfigItem(String[] fields) {
        id = Integer.parseInt(fields[0]);
        name = fields[1];
        description = fields[2];
        // kind and rarity must lie in -128..127 and quality in -32768..32767, or parsing throws.
        kind = Byte.parseByte(fields[3]);
        value = Integer.parseInt(fields[4]);
        price = Integer.parseInt(fields[5]);
        quality = Short.parseShort(fields[6]);
        rarity = Byte.parseByte(fields[7]);
        // typeId is column 8, read after rarity though declared second.
        typeId = Integer.parseInt(fields[8]);
        bonus = Integer.parseInt(fields[9]);
        maxStack = Integer.parseInt(fields[10]);
        effectId = Integer.parseInt(fields[11]);
        icon = Integer.parseInt(fields[12]);
        requiredLevel = Integer.parseInt(fields[13]);
        // tier is the last column read; any further entries are ignored.
        tier = Integer.parseInt(fields[14]);
    }

    /** Records are read anew on each lookup, so there is nothing to give back or reload. */
    public void release(boolean cached) {
    }

    /**
     * Like release, it does nothing for either value of cached.
     */
    public void reload(boolean cached) {
    }
}
