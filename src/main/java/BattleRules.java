public class BattleRules {

    public int enemyMode;
    public int playerMode;
}
