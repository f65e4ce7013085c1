/** The battle under way: the rules the server set for it (see BattleRules). */
public class Battle {

    private static Battle instance;
    public BattleRules rules = new BattleRules();

    public static Battle getInstance() {
        // Made on first use and then shared, so later battles use the same rules object.
        if (instance == null) {
            instance = new Battle();
        }
        return instance;
    }
}
