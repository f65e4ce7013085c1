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
}
