public class PlayerData {

    public short activityBonus;
    public int activityMax;
    public int activityUsed;
    public int activityValue;
    public Object rewardList;
    public int rewardState;
    public int stackLimit;
    public static int computeRank(int p0, int p1, int p2) {
        return 0;
    }
    private static PlayerData instance;

    public static PlayerData getInstance() {
        if (instance == null) {
            instance = new PlayerData();
        }
        return instance;
    }
    public void addActivity(boolean p0, int p1) {
    }
    public int getClassType() {
        return 0;
    }
    public int getLevel() {
        return 0;
    }
    public int getStat(int p0) {
        return 0;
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
    public void setRewardError(int p0) {
    }
    public void showError(int p0) {
    }
}
