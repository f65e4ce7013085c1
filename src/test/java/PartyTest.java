/*
 * Sets up a fresh offline party around leader 1 before each test, on a 30 by 20 map, and tests it
 * through public fields and update calls. Followers replay the leader's recorded poses. Waypoint
 * actions can make the party wait, teleport or disband. A member that is not ready is asked for on
 * a fixed period.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Party's rules: members, the leader, the history ring, route actions and the idle watchdog. */
public class PartyTest {

    Item4 leader;
    Party party;

    static Item4 person(int id) {
        Item4 person = new Item4((byte) 0);
        person.id = id;
        person.ready = true;
        return person;
    }

    @Before
    public void setUp() {
        GameState.offline = true;
        GameState.parties = new Party[50];
        GameState.currentMap = new MapInfo(30, 20);
        leader = person(1);
        party = new Party(leader);
        GameState.parties[0] = party;
    }

    @Test
    public void membersAreCappedAtFiveWithoutDuplicatesAndTheLeaderStays() {
        leader.posX = 500;
        // A new member starts at the leader's posX, 500. Adding the same id again is ignored, so
        // the count stays at 2.
        party.addMember(person(2));
        party.addMember(person(2));
        assertEquals(2, party.memberCount);
        assertEquals(500, party.members[1].posX);
        for (int id = 3; id < 10; id++) {
            party.addMember(person(id));
        }
        // Ids 3 to 9 are offered, but only 3, 4 and 5 fit under the cap of five.
        assertEquals(5, party.memberCount);
        // Removing the leader's id returns null, findMember does not find it, and the leader keeps
        // slot 0.
        assertNull(party.removeMember(1));
        assertNull(party.findMember(1));
        assertSame(leader, party.members[0]);
        // Removing member 3 shifts the later members down one slot and clears the last slot.
        assertEquals(3, party.removeMember(3).id);
        assertEquals(4, party.members[2].id);
        assertNull(party.members[4]);
    }

    @Test
    public void followersReplayTheLeaderFromTheHistoryRing() {
        Item4 follower = person(2);
        party.addMember(follower);
        leader.velX = 100;
        for (int i = 0; i < 30; i++) {
            party.update();
        }
        // Member 1 trails by four recorded poses.
        assertEquals(leader.posX - 4 * 100, follower.posX);
    }

    @Test
    public void routeActionsWaitExitAndTeleport() {
        // Action 4 marks the party as waiting at the waypoint.
        party.waypoints[0] = new int[] {4, 0, 0};
        party.routeEnd = 1;
        party.runPendingAction();
        assertTrue(party.waitingAtWaypoint);
        // Action 9 moves the leader straight to the waypoint's coordinates.
        party.waypoints[0] = new int[] {9, 3 << 11, 4 << 11};
        party.waypointIndex = 0;
        party.followRoute();
        assertEquals(3 << 11, leader.posX);
        // Action 6 removes the party, so looking up leader 1's party returns null.
        party.waypoints[0] = new int[] {6, 0, 0};
        party.waypointIndex = 0;
        party.runPendingAction();
        assertNull(GroupManager.findParty(1));
    }

    @Test
    public void aMemberWithoutNewsIsAskedForOncePerPeriod() {
        Item4 member = person(7);
        member.ready = false;
        party.addMember(member);
        GameState.pendingEntityId = 0;
        for (int i = 0; i < 50; i++) {
            party.update();
        }
        assertEquals(0, GameState.pendingEntityId);
        party.update();
        assertEquals(7, GameState.pendingEntityId);
        // A request resets the member's counter to -50. The first request came on update 51 from
        // 0, so the next needs 101 more updates.
        assertEquals(-50, member.idleTicks);
        GameState.pendingEntityId = 0;
        for (int i = 0; i < 100; i++) {
            party.update();
        }
        assertEquals(0, GameState.pendingEntityId);
        party.update();
        assertEquals(7, GameState.pendingEntityId);
    }
}
