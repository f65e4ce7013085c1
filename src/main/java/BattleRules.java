/**
 * The modes of the player's side and of the enemy's, from the battle's start message. In mode 4 a
 * unit that jumps, is hit or plays its hit state (5) loses the attacks it has left (CombatUnit).
 */
public class BattleRules {

    /**
     * Both stay 0 until a start message sets them.
     */
    public int enemyMode;
    public int playerMode;
}
