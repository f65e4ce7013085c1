/**
 * Its constructor takes a sheet, kind, layer, owner, position and level.
 */
public class Blast {

    public Blast(Icon sheet, byte kind, byte layer, CombatUnit owner, int x, int y, int level) {
    }
}
