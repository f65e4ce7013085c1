/** The groups on the map (GameState.parties), found by their leader's id. */
public class GroupManager {

    /**
     * Returns the first slot whose leader has this id, or null when no group has it.
     */
    public static Party findParty(int leaderId) {
        for (int i = 0; i < GameState.parties.length; i++) {
            if (GameState.parties[i] != null && GameState.parties[i].getLeaderId() == leaderId) {
                return GameState.parties[i];
            }
        }
        return null;
    }

    /** A group waits at its waypoint until its route goes on. */
    public static void onWaypointWait(int leaderId) {
        Party party = findParty(leaderId);
        if (party != null) {
            party.waitingAtWaypoint = true;
        }
    }

    /** A group walked off the map and is gone. */
    public static void onWaypointExit(int leaderId) {
        // Clears every slot with this leader, not only the first, so no copy of the group stays
        // behind.
        for (int i = 0; i < GameState.parties.length; i++) {
            if (GameState.parties[i] != null && GameState.parties[i].getLeaderId() == leaderId) {
                GameState.parties[i] = null;
            }
        }
    }
}
