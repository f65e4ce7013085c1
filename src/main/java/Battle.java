public class Battle {

    public BattleRules rules;
    public static Battle getInstance() {
        return null;
    }
}
