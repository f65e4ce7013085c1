public class GroupManager {

    public static Party findParty(int p0) {
        return null;
    }
    public static void onWaypointExit(int p0) {
    }
    public static void onWaypointWait(int p0) {
    }
}
