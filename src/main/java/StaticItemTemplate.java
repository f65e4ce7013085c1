/**
 * An equipment template of table 4: id|name|description|category|level|maxLevel|itemType|
 * bindType|classRestriction|price|sellPrice|maxStack|tier|weaponKind|typeCode|iconIndex|subType|
 * range|iconFrame|effectId|upgradeId|durability|durabilityReq|attackReq|defenseReq|baseStats|
 * statPatterns. baseStats is 17 values split by commas, indexed by stat id. statPatterns is a
 * list of patterns split by semicolons, each the stat ids it unlocks at grade 0, 1, ... split by
 * commas; ids not given are empty (31).
 */
public class StaticItemTemplate {

    public int id;
    public String name;
    public String description;
    /** 0..3 worn pieces, 6..8 weapons (see Equipment.isArmor). */
    public int category;
    public int level;
    public int maxLevel;
    /** 0 for an item whose base value is a tenth of its price. */
    public byte itemType;
    public int bindType;
    /** The class that can use it, 2 for any. */
    public int classRestriction;
    public int price;
    public int sellPrice;
    public int maxStack;
    public int tier;
    public int weaponKind;
    public byte typeCode;
    public byte iconIndex;
    public byte subType;
    public int range;
    public int iconFrame;
    /** -1 for none. */
    public int effectId;
    /** -1 for none. */
    public int upgradeId;
    public short durability;
    /** The least of player stat 17 needed; attackReq and defenseReq are stats 18 and 19. */
    public short durabilityReq;
    public short attackReq;
    public short defenseReq;
    public short[] baseStats;
    /** Five bits a stat id, the one unlocked at grade r in bits 5r..5r+4. */
    public int[] statPatterns;

    /**
     * Needs at least 27 fields. Unlike QuestData, a bad number throws NumberFormatException here
     * instead of reading as 0, and fields 0..24 are parsed untrimmed.
     */
    public StaticItemTemplate(String[] fields) {
        id = Integer.parseInt(fields[0]);
        name = fields[1];
        description = fields[2];
        category = Integer.parseInt(fields[3]);
        level = Integer.parseInt(fields[4]);
        maxLevel = Integer.parseInt(fields[5]);
        // Byte.parseByte throws for a value outside -128..127, and Short.parseShort for one
        // outside -32768..32767.
        itemType = Byte.parseByte(fields[6]);
        bindType = Integer.parseInt(fields[7]);
        classRestriction = Integer.parseInt(fields[8]);
        price = Integer.parseInt(fields[9]);
        sellPrice = Integer.parseInt(fields[10]);
        maxStack = Integer.parseInt(fields[11]);
        tier = Integer.parseInt(fields[12]);
        weaponKind = Integer.parseInt(fields[13]);
        typeCode = Byte.parseByte(fields[14]);
        iconIndex = Byte.parseByte(fields[15]);
        subType = Byte.parseByte(fields[16]);
        range = Integer.parseInt(fields[17]);
        iconFrame = Integer.parseInt(fields[18]);
        effectId = Integer.parseInt(fields[19]);
        upgradeId = Integer.parseInt(fields[20]);
        durability = Short.parseShort(fields[21]);
        durabilityReq = Short.parseShort(fields[22]);
        attackReq = Short.parseShort(fields[23]);
        defenseReq = Short.parseShort(fields[24]);
        String[] values = split(fields[25], ',');
        baseStats = new short[17];
        // Fewer than 17 values leave the remaining stats 0; values past 17 are ignored.
        for (int i = 0; i < values.length && i < baseStats.length; i++) {
            baseStats[i] = Short.parseShort(values[i]);
        }
        String[] patterns = split(fields[26], ';');
        statPatterns = new int[patterns.length];
        for (int i = 0; i < patterns.length; i++) {
            String[] ids = split(patterns[i], ',');
            int packed = 0;
            // Six grades of five bits fill bits 0..29; an id must be 0..31 to stay in its own
            // grade, and ids past the sixth are ignored.
            for (int rank = 0; rank < 6; rank++) {
                // rank * 5 binds before <<. Example: "1,4" gives 1 | 4 << 5 | 31 << 10 ... | 31 <<
                // 25 = 1073740929.
                packed |= (rank < ids.length ? Integer.parseInt(ids[rank]) : 31) << rank * 5;
            }
            statPatterns[i] = packed;
        }
    }

    private static String[] split(String text, char separator) {
        // The count is separators plus one, so "a,,b" gives three parts, the middle one empty.
        int count = 1;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, i + 1)) {
            count++;
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            parts[i] = text.substring(start, end).trim();
            start = end + 1;
        }
        return parts;
    }

    /** Records are read anew on each lookup, so no hold on one is kept or given back. */
    public void setInUse(boolean inUse) {
    }
}
