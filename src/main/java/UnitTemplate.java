public class UnitTemplate {

    public int baseDamage;
    public int baseDefence;
    public int baseLife;
    public int blockBreakResist;
    public int defenceGrowth;
    public int disarmResist;
    public int evadeBreakResist;
    public int lifeGrowth;
    public String name;
    public int poisonResist;
    public int rootResist;
    public int silenceResist;
    public int slot0DamageGrowth;
    public int slot0Effect;
    public int slot0EffectBase;
    public int slot0EffectGrowth;
    public int slot0Id;
    public int slot1DamageGrowth;
    public int slot1Effect;
    public int slot1EffectBase;
    public int slot1EffectGrowth;
    public int slot1Id;
    public int slot2DamageGrowth;
    public int slot2Effect;
    public int slot2EffectBase;
    public int slot2EffectGrowth;
    public int slot2Id;
    public int slot3DamageGrowth;
    public int slot3Effect;
    public int slot3Id;
    public int slowResist;
    public int stunResist;
    public int getTypeId() {
        return 0;
    }
}
