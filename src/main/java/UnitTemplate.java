/**
 * A monster of table 10: id|name|baseLife|lifeGrowth|baseDefence|defenceGrowth|baseDamage, the
 * eight status resists (poison, root, silence, stun, disarm, slow, evade break, block break), the
 * four weapon slots' template ids (table 4, 0 for none), their damage growths and status effects
 * (-1 for none), then the effect bases and growths of slots 0 to 2, then slot 3's base and
 * growth. Growths are per level in 1/128 steps (CombatUnit.init).
 */
public class UnitTemplate {

    public int id;
    public String name;
    public int baseLife;
    public int lifeGrowth;
    public int baseDefence;
    public int defenceGrowth;
    public int baseDamage;
    public int poisonResist;
    public int rootResist;
    public int silenceResist;
    public int stunResist;
    public int disarmResist;
    public int slowResist;
    public int evadeBreakResist;
    public int blockBreakResist;
    public int slot0Id;
    public int slot1Id;
    public int slot2Id;
    public int slot3Id;
    public int slot0DamageGrowth;
    public int slot1DamageGrowth;
    public int slot2DamageGrowth;
    public int slot3DamageGrowth;
    public int slot0Effect;
    public int slot1Effect;
    public int slot2Effect;
    public int slot3Effect;
    public int slot0EffectBase;
    public int slot1EffectBase;
    public int slot2EffectBase;
    public int slot0EffectGrowth;
    public int slot1EffectGrowth;
    public int slot2EffectGrowth;
    public int slot3EffectBase;
    public int slot3EffectGrowth;

    public UnitTemplate(String[] fields) {
        // v is sized to the row, so a row of fewer than 35 fields throws on the assignments below;
        // v[0] and v[1] are never set.
        int[] v = new int[fields.length];
        // Starts at 2 because field 1 is the name; field 0 is parsed on its own below.
        for (int i = 2; i < fields.length; i++) {
            v[i] = Integer.parseInt(fields[i]);
        }
        id = Integer.parseInt(fields[0]);
        name = fields[1];
        baseLife = v[2];
        lifeGrowth = v[3];
        baseDefence = v[4];
        defenceGrowth = v[5];
        baseDamage = v[6];
        poisonResist = v[7];
        rootResist = v[8];
        silenceResist = v[9];
        stunResist = v[10];
        disarmResist = v[11];
        slowResist = v[12];
        evadeBreakResist = v[13];
        blockBreakResist = v[14];
        slot0Id = v[15];
        slot1Id = v[16];
        slot2Id = v[17];
        slot3Id = v[18];
        slot0DamageGrowth = v[19];
        slot1DamageGrowth = v[20];
        slot2DamageGrowth = v[21];
        slot3DamageGrowth = v[22];
        slot0Effect = v[23];
        slot1Effect = v[24];
        slot2Effect = v[25];
        slot3Effect = v[26];
        // The effect bases of slots 0 to 2 come before their growths; only slot 3 keeps base and
        // growth side by side.
        slot0EffectBase = v[27];
        slot1EffectBase = v[28];
        slot2EffectBase = v[29];
        slot0EffectGrowth = v[30];
        slot1EffectGrowth = v[31];
        slot2EffectGrowth = v[32];
        slot3EffectBase = v[33];
        slot3EffectGrowth = v[34];
    }

    public int getTypeId() {
        return id;
    }
}
