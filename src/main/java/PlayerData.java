/**
 * The player's activity and reward counters, with level, class and stats read from the main
 * player.
 */
public class PlayerData {

    public short activityBonus;
    public int activityMax;
    public int activityUsed;
    public int activityValue;
    public Object rewardList;
    public int rewardState;
    /** The stack size of a table 7 item whose row gives none (maxStack 0). */
    public int stackLimit = 99;
    /** A hero's rank score: its experience, with ten points for each point of its two ranked stats. */
    public static int computeRank(int experience, int statA, int statB) {
        // Example: experience 500 with stats 3 and 4 gives 500 + 10 * 7 = 570.
        return experience + 10 * (statA + statB);
    }

    private static PlayerData instance;

    public static PlayerData getInstance() {
        if (instance == null) {
            instance = new PlayerData();
        }
        return instance;
    }
    public void addActivity(boolean online, int amount) {
    }
    /** The player's class, 0 or 1, as items restrict it (2 on an item is any class). */
    public int getClassType() {
        // 0 as well while no player exists, the same as class 0.
        return GameState.mainPlayer == null ? 0 : GameState.mainPlayer.classId;
    }

    /** The player's level; 0 before a role has entered the game. */
    public int getLevel() {
        return GameState.mainPlayer == null ? 0 : GameState.mainPlayer.level;
    }

    /**
     * A stat of the player by id, as the battle unit holds them: 17 constitution, 18 attack and
     * 19 defence points, which items may require. 0 for a stat the player does not have yet.
     */
    public int getStat(int statId) {
        CombatUnit player = GameState.mainPlayer;
        // No player, no attributes yet, or an id outside the array all give 0 rather than an
        // exception.
        if (player == null || player.attributes == null || statId < 0 || statId >= player.attributes.length) {
            return 0;
        }
        return player.attributes[statId];
    }

    /** A new session starts with no activity and no rewards. */
    public void refresh() {
        activityMax = 0;
        activityUsed = 0;
        activityValue = 0;
        activityBonus = 0;
        rewardState = 0;
        rewardList = null;
    }
    public void refreshRewards() {
    }
    public void setRewardError(int code) {
    }

    public void showError(int code) {
    }
}
