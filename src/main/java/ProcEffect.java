/**
 * What a weapon's shield roll raises (CombatUnit.fireWeapon): a shield of kind 0 (absorbing) or 1
 * (reflecting) around its owner's centre x, y (fixed point). GameState.addEffect puts the shield
 * on the battlefield.
 */
public class ProcEffect {

    /**
     * Every shield made here has this radius; sprite, layer and count are not kept.
     */
    static final int RADIUS = 24;
    public final Shield shield = new Shield();

    public ProcEffect(Icon sprite, byte kind, byte layer, CombatUnit owner, int x, int y, int count) {
        shield.kind = kind;
        shield.owner = owner;
        shield.posX = x;
        shield.posY = y;
        shield.radius = RADIUS;
    }
}
