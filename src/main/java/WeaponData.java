/**
 * The battle data of a weapon, a row of table 11 by equipment template id: id|scale|attackMode|
 * layer|spriteId|auraId|attackRange|defenseBonus|secondAuraId|stunTime|knockback|bulletCount|
 * priority|mirrored|attackSpeed. attackMode 1 fires one shell, 2 throws the held item, 3 a fan of
 * bulletCount shells, 5 a pair of wave shells, 9 a trap; stunTime is the shell's hit state (its
 * explosion, 1 to 18); knockback the ticks a blast pushes its target; auraId -1 for no trail.
 */
public class WeaponData {

    public byte attackMode;
    public int attackRange;
    public short auraId;
    public short defenseBonus;
    public byte layer;
    public int scale;
    public int secondAuraId;
    public short spriteId;
    public int stunTime;
    public short knockback;
    public byte bulletCount;
    public byte priority;
    public boolean mirrored;
    public short attackSpeed;

    public WeaponData(String[] fields) {
        // Field 0, the template id, is not kept; the row needs at least 15 fields.
        scale = Integer.parseInt(fields[1]);
        // Byte fields must fit in -128 to 127 and short fields in a short, or the parse throws.
        attackMode = Byte.parseByte(fields[2]);
        layer = Byte.parseByte(fields[3]);
        spriteId = Short.parseShort(fields[4]);
        auraId = Short.parseShort(fields[5]);
        attackRange = Integer.parseInt(fields[6]);
        defenseBonus = Short.parseShort(fields[7]);
        secondAuraId = Integer.parseInt(fields[8]);
        stunTime = Integer.parseInt(fields[9]);
        knockback = Short.parseShort(fields[10]);
        bulletCount = Byte.parseByte(fields[11]);
        priority = Byte.parseByte(fields[12]);
        // Only the exact text "1" sets mirrored; anything else leaves it false.
        mirrored = fields[13].equals("1");
        attackSpeed = Short.parseShort(fields[14]);
    }
}
