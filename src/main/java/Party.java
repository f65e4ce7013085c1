/*
 * Groups up to five entities, with slot 0 as the leader, and moves them together. The leader walks
 * a 100-entry ring of waypoints, each holding type, x and y, from waypointIndex up to routeEnd.
 * stepTowardWaypoint only walks horizontally, while followRoute also acts on waypoint types such
 * as jump, snap, wait, teleport and animation. update writes the leader's state, facing and
 * position into a 20-slot ring history, and each follower replays the entry a per-member delay
 * behind, so followers trail the leader. Members are cast to Item4 for level, speed, teleport and
 * readiness, so every member must be one.
 */
import javax.microedition.lcdui.Graphics;

public final class Party {

    /**
     * Set only by the one-argument constructor, where it is also members[0].
     */
    Entity leader = null;
    Entity[] members = null;
    int memberCount = 0;
    private boolean playingAnimation = false;
    private int[][] history = null;
    /**
     * For each slot, how many history entries behind the newest one that member replays. Slot 0,
     * the leader, stays 0.
     */
    private int[] memberDelays = null;
    /**
     * Ring of 100 entries of {type, x, y}. Type 0 marks an entry that is empty or has already been
     * handled.
     */
    public int[][] waypoints;
    public int spacing = 0;
    /**
     * Compared in followRoute with the index after the current waypoint, to decide whether the
     * leader may leave a final type-1 waypoint.
     */
    public int followDistance;
    public boolean reachedEnd;
    private byte animationFrame;
    private boolean reachedWaypoint;
    /**
     * Counts ticks in which the leader's position did not change since the previous tick.
     */
    private int stuckCounter;
    /**
     * Next history slot to write, from 0 to 19.
     */
    private int historyIndex = 0;
    public int waypointIndex;
    /**
     * The route is used up when waypointIndex reaches this index.
     */
    public int routeEnd;
    public boolean loopRoute;
    public boolean waitingAtWaypoint;
    public boolean routeFinished;

    /**
     * Leaves leader, history and memberDelays null, so code that reads them (update, addMember,
     * recordHistory, the route methods) needs the one-argument constructor.
     */
    public Party() {
        this.leader = null;
        this.members = null;
        this.memberCount = 0;
        this.stuckCounter = 0;
        this.playingAnimation = false;
        this.history = null;
        this.memberDelays = null;
        this.historyIndex = 0;
        this.reachedEnd = false;
        this.animationFrame = 0;
        this.reachedWaypoint = false;
        this.followDistance = 0;
        this.waypointIndex = 0;
        this.routeEnd = 0;
        this.waypoints = new int[100][3];
        this.loopRoute = false;
        this.waitingAtWaypoint = false;
        this.routeFinished = false;
        this.members = new Entity[5];
        this.memberCount = 0;
    }

    public Party(Entity leader) {
        this.leader = null;
        this.members = null;
        this.memberCount = 0;
        this.stuckCounter = 0;
        this.playingAnimation = false;
        this.history = null;
        this.memberDelays = null;
        this.historyIndex = 0;
        this.reachedEnd = false;
        this.animationFrame = 0;
        this.reachedWaypoint = false;
        this.followDistance = 0;
        this.waypointIndex = 0;
        this.routeEnd = 0;
        this.waypoints = new int[100][3];
        this.loopRoute = false;
        this.waitingAtWaypoint = false;
        this.routeFinished = false;
        this.members = new Entity[5];
        this.memberCount = 1;
        this.members[0] = leader;
        this.leader = leader;
        this.history = new int[20][4];
        this.historyIndex = 0;
        // The leader replays nothing. Every other slot starts one entry behind, and update then
        // lets that delay grow up to four entries per slot number.
        this.memberDelays = new int[5];
        this.memberDelays[0] = 0;
        for (int i = 1; i < this.memberDelays.length; i++) {
            this.memberDelays[i] = 1;
        }
    }

    /**
     * Looks up record type 9 to find a level-data id, loads that type-6 record and stores the id
     * in GameState. It then checks each member against requiredLevel, stopping at the first member
     * below it. Both records are released before returning. With no members it returns true.
     */
    public final boolean checkMemberLevels(int requirementId) {
        boolean allQualified = true;
        Sprite2 requirement = (Sprite2) ResourceManager.getInstance().getRecord((byte) 9, requirementId, true);
        LevelData levelData = (LevelData) ResourceManager.getInstance().getRecord((byte) 6, requirement.levelDataId, true);
        GameState.currentLevelDataId = requirement.levelDataId;
        for (int i = 0; i < this.memberCount; i++) {
            if (((Item4) this.members[i]).level < levelData.requiredLevel) {
                allQualified = false;
                break;
            }
        }
        requirement.release(true);
        levelData.release(true);
        return allQualified;
    }

    public final Entity findMember(int memberId) {
        Entity found = null;
        // The search starts at slot 1, so the leader is never found and the result is null.
        for (int i = 1; i < this.memberCount; i++) {
            if (this.members[i].id == memberId) {
                found = this.members[i];
                break;
            }
        }
        return found;
    }

    /**
     * Removes a follower by id and shifts later members left, so the array stays packed. The freed
     * last slot is set to null. The leader in slot 0 cannot be removed. memberDelays is not
     * shifted, so delays stay tied to slot numbers.
     */
    public final Entity removeMember(int memberId) {
        Entity removed = null;
        for (int i = 1; i < this.memberCount; i++) {
            if (this.members[i].id == memberId) {
                removed = this.members[i];
                for (int j = i; j < this.memberCount - 1; j++) {
                    this.members[j] = this.members[j + 1];
                }
                this.memberCount--;
                this.members[this.memberCount] = null;
                break;
            }
        }
        return removed;
    }

    public final int getLeaderId() {
        return this.leader.id;
    }

    public final int getLowestLevel() {
        // With no members, the 99999 start value is returned.
        int lowest = 99999;
        for (int i = 0; i < this.memberCount; i++) {
            if (((Item4) this.members[i]).level < lowest) {
                lowest = ((Item4) this.members[i]).level;
            }
        }
        return lowest;
    }

    /**
     * Does nothing when the party already has five members or the id is already present. A new
     * member starts on the leader's position.
     */
    public final void addMember(Entity member) {
        if (this.memberCount < 5) {
            for (int i = 0; i < this.memberCount; i++) {
                if (this.members[i].id == member.id) {
                    return;
                }
            }
            this.members[this.memberCount] = member;
            this.memberCount++;
            member.posX = this.leader.posX;
            member.posY = this.leader.posY;
        }
    }

    /**
     * Compares only x. When the leader stands on the current waypoint's x, the index advances,
     * wrapping from 99 to 0. It returns false once the index equals routeEnd. Otherwise it sets
     * velX toward the target at walkSpeed and returns true.
     */
    public final boolean stepTowardWaypoint() {
        int speed = ((Item4) this.leader).walkSpeed;
        if (this.leader.posX == this.waypoints[this.waypointIndex][1]) {
            this.waypointIndex++;
            if (this.waypointIndex >= 100) {
                this.waypointIndex = 0;
            }
        }
        if (this.waypointIndex == this.routeEnd) {
            return false;
        }
        if (this.leader.posX > this.waypoints[this.waypointIndex][1]) {
            this.leader.velX = -speed;
            // The last step is shortened so the leader lands exactly on the target. For example,
            // with speed 8 and a gap of 5, velX becomes -5 instead of -8.
            if (this.leader.posX - this.waypoints[this.waypointIndex][1] < speed) {
                this.leader.velX = this.waypoints[this.waypointIndex][1] - this.leader.posX;
            }
        } else if (this.leader.posX < this.waypoints[this.waypointIndex][1]) {
            this.leader.velX = speed;
            if (this.waypoints[this.waypointIndex][1] - this.leader.posX < speed) {
                this.leader.velX = this.waypoints[this.waypointIndex][1] - this.leader.posX;
            }
        } else {
            // Standing at the target x, the leader flips facing when autoTurn is nonzero, unless
            // the waypoint type is 12.
            if (this.waypoints[this.waypointIndex][0] != 12 && this.leader.autoTurn != 0) {
                if (this.leader.facing == 0) {
                    this.leader.setFacing((byte) 1);
                } else {
                    this.leader.setFacing((byte) 0);
                }
            }
            this.leader.velX = 0;
        }
        return true;
    }

    public final void followRoute() {
        // An entry of type 0 means there is nothing to do at this index.
        if (this.waypoints[this.waypointIndex][0] == 0) {
            this.stuckCounter = 0;
            return;
        }
        // The counter is reset only on arrival or at an empty waypoint, not when the leader moves
        // again, so stalls in separate ticks add up.
        if (this.leader.lastX == this.leader.posX && this.leader.posY == this.leader.lastY) {
            this.stuckCounter++;
        }
        // After being stuck for a few ticks the leader jumps straight onto the waypoint
        if (this.stuckCounter >= 3) {
            this.leader.posX = this.waypoints[this.waypointIndex][1];
            this.leader.posY = this.waypoints[this.waypointIndex][2];
        }
        // waitIndex is the last route entry, wrapping to 99 when routeEnd is 0. followIndex is the
        // next index, wrapping from 99 to 0.
        int waitIndex = this.routeEnd - 1 >= 0 ? this.routeEnd - 1 : 99;
        int followIndex = this.waypointIndex + 1 < 100 ? this.waypointIndex + 1 : 0;
        // The leader holds on a final type-1 waypoint until followDistance equals the next index.
        // For example, with routeEnd 5 and waypointIndex 4, followDistance must be 5.
        if (waitIndex == this.waypointIndex && this.waypoints[this.waypointIndex][0] == 1 && this.followDistance != followIndex) {
            this.stuckCounter = 0;
            return;
        }
        switch (this.waypoints[this.waypointIndex][0]) {
            // Type 2 starts a jump once. Later ticks cut a positive velY so the leader lands
            // exactly on the target y.
            case 2:
                if (this.leader.state != 2) {
                    this.leader.setState((byte) 2);
                    this.leader.velY = GameState.jumpSpeed;
                } else if (this.leader.velY > 0 && this.waypoints[this.waypointIndex][2] - this.leader.posY < this.leader.velY) {
                    this.leader.velY = this.waypoints[this.waypointIndex][2] - this.leader.posY;
                }
                break;
            case 3:
                this.leader.posX = this.waypoints[this.waypointIndex][1];
                this.leader.posY = this.waypoints[this.waypointIndex][2];
                break;
            case 4:
                this.waitingAtWaypoint = true;
                break;
            case 7:
                this.teleportAll(this.waypoints[this.waypointIndex][1], this.waypoints[this.waypointIndex][2], true);
                // After a teleport, every history slot is overwritten with the new spot, so
                // followers replay that spot instead of positions from before the jump.
                this.recordHistory();
                break;
            case 9:
                this.teleportAll(this.waypoints[this.waypointIndex][1], this.waypoints[this.waypointIndex][2], false);
                break;
            case 10:
                this.playingAnimation = true;
                break;
            case 11:
                this.teleportAll(this.waypoints[this.waypointIndex][1], this.waypoints[this.waypointIndex][2], false);
                this.playingAnimation = false;
                break;
        }
        // Horizontal speed is capped at GameState.maxSpeed in either direction, and the last step
        // is cut to the remaining gap. For example, with maxSpeed 256 and a gap of 100, velX is
        // 100.
        if (this.waypoints[this.waypointIndex][1] > this.leader.posX) {
            if (this.waypoints[this.waypointIndex][1] - this.leader.posX >= GameState.maxSpeed) {
                this.leader.velX = GameState.maxSpeed;
            } else {
                this.leader.velX = this.waypoints[this.waypointIndex][1] - this.leader.posX;
            }
        } else if (this.waypoints[this.waypointIndex][1] - this.leader.posX <= -GameState.maxSpeed) {
            this.leader.velX = -GameState.maxSpeed;
        } else {
            this.leader.velX = this.waypoints[this.waypointIndex][1] - this.leader.posX;
        }
        // Arrival needs both x and y to match. The leader is then set to state 0 and stopped.
        if (this.leader.posX == this.waypoints[this.waypointIndex][1] && this.leader.posY == this.waypoints[this.waypointIndex][2]) {
            // waitIndex is reused as the index two ahead, wrapping past 100. For example, 99 + 2
            // gives 1. If that index is routeEnd on a looping route, the route is marked finished.
            waitIndex = this.waypointIndex + 2;
            if (waitIndex >= 100) {
                waitIndex -= 100;
            }
            if (this.loopRoute && waitIndex == this.routeEnd) {
                this.routeFinished = true;
            }
            this.leader.setState((byte) 0);
            this.reachedWaypoint = true;
            this.leader.velX = 0;
            this.leader.velY = 0;
            this.stuckCounter = 0;
        }
        if (this.reachedWaypoint) {
            this.reachedWaypoint = false;
            // The handled waypoint is cleared to type 0 so it is not run again. The index then
            // advances unless it is already at routeEnd.
            this.waypoints[this.waypointIndex][0] = 0;
            if (this.waypointIndex != this.routeEnd) {
                this.waypointIndex++;
                if (this.waypointIndex >= 100) {
                    this.waypointIndex = 0;
                }
                return;
            }
            if (this.loopRoute) {
                this.routeFinished = true;
            }
        }
    }

    /**
     * Writing the same snapshot into all 20 slots makes every follower delay read the leader's
     * current pose.
     */
    public final void recordHistory() {
        for (int i = 0; i < 20; i++) {
            this.history[i][0] = this.leader.state;
            this.history[i][1] = this.leader.getFacing();
            this.history[i][2] = this.leader.posX;
            this.history[i][3] = this.leader.posY;
        }
    }

    /**
     * Moves each member, leader included, through Item4.teleport. withEffect is passed to every
     * call unchanged.
     */
    public final void teleportAll(int targetX, int targetY, boolean withEffect) {
        // Builds a debug message for targets outside the map; the text is not used
        if (targetX >= GameState.currentMap.width << 11 || targetX <= 0 || targetY <= 0 || targetY >= GameState.currentMap.height << 11) {
            new StringBuffer().append(" teleport").append(this.leader.id).append(this.leader.name).append(" phoi hop loi").toString();
        }
        for (int i = 0; i < this.memberCount; i++) {
            new StringBuffer().append(this.members[i].name).append(" teleport den").append(targetX >> 7).append(",").append(targetY >> 7).toString();
            ((Item4) this.members[i]).teleport(targetX, targetY, withEffect);
        }
    }

    /**
     * Sets positions directly and puts each member in state 0, except the main player when
     * gameMode is 1. It then clears the route: routeEnd and waypointIndex become 0 and a fresh
     * waypoint array replaces the old one. History is left as it was.
     */
    public final void placeAll(int targetX, int targetY) {
        // Builds a debug message for targets outside the map; the text is not used
        if (targetX >= GameState.currentMap.width << 11 || targetX <= 0 || targetY <= 0 || targetY >= GameState.currentMap.height << 11) {
            new StringBuffer().append(" Thiet lap lai").append(this.leader.id).append(this.leader.name).append(" phoi hop loi").toString();
        }
        for (int i = 0; i < this.memberCount; i++) {
            Item4 member = (Item4) this.members[i];
            member.posX = targetX;
            member.posY = targetY;
            if (GameState.gameMode != 1 || member != GameState.mainPlayer) {
                member.setState((byte) 0);
            }
        }
        this.routeEnd = 0;
        this.waypointIndex = 0;
        this.waypoints = new int[100][3];
    }

    public final void draw(Graphics g) {
        if (this.playingAnimation) {
            // Positions are fixed-point values with 7 fractional bits
            GameState.teleportEffect.drawFrame(g, (this.leader.posX >> 7) - GameState.cameraX, (this.leader.posY >> 7) - GameState.cameraY, 0, this.animationFrame, 0);
            this.animationFrame++;
            // The effect frame wraps to 0 after the last frame of sequence 0.
            this.animationFrame = this.animationFrame >= GameState.teleportEffect.getFrameCount(0) ? 0 : this.animationFrame;
        } else {
            // Members are painted from the last slot to the first, so the leader in slot 0 is
            // drawn on top. Other parties are always painted. The active party is painted only
            // when forceShowParty is set or options[2] is 1.
            for (int i = this.memberCount - 1; i >= 0; i--) {
                Entity member = this.members[i];
                if (GameState.activeParty != this || GameState.forceShowParty) {
                    member.paint(g, GameState.getOffsetX(), GameState.getOffsetY());
                } else if (GameState.options[2] == 1) {
                    member.paint(g, GameState.getOffsetX(), GameState.getOffsetY());
                }
            }
        }
    }

    /**
     * Runs only while the route is unfinished, and acts on the last route entry (routeEnd - 1,
     * wrapping to 99). Types 4, 5 and 6 notify GroupManager with the leader's id. Type 10 and
     * every other type call placeAll on that entry, which also clears the route; type 10 turns the
     * teleport animation on and the others turn it off.
     */
    public final void runPendingAction() {
        if (this.waypointIndex != this.routeEnd) {
            int last = this.routeEnd - 1 >= 0 ? this.routeEnd - 1 : 99;
            switch (this.waypoints[last][0]) {
                case 4:
                    GroupManager.onWaypointWait(this.leader.id);
                    break;
                case 5:
                case 6:
                    GroupManager.onWaypointExit(this.leader.id);
                    break;
                case 10:
                    this.playingAnimation = true;
                    this.placeAll(this.waypoints[last][1], this.waypoints[last][2]);
                    break;
                default:
                    this.playingAnimation = false;
                    this.placeAll(this.waypoints[last][1], this.waypoints[last][2]);
                    break;
            }
        }
    }

    public final void update() {
        // Index of the most recently written history slot, wrapping to 19.
        int last = this.historyIndex - 1;
        if (last < 0) {
            last = 19;
        }
        // A new entry is written when the leader moved or turned. Because && binds tighter than
        // ||, it is also written when both the last recorded state and the current state are
        // nonzero, even if the leader did not move.
        if (this.history[last][2] != this.leader.posX
                || this.history[last][3] != this.leader.posY
                || this.history[last][0] != 0
                && 0 != this.leader.state
                || this.history[last][1] != this.leader.getFacing()) {
            this.history[this.historyIndex][0] = this.leader.state;
            this.history[this.historyIndex][1] = this.leader.getFacing();
            this.history[this.historyIndex][2] = this.leader.posX;
            this.history[this.historyIndex][3] = this.leader.posY;
            this.historyIndex++;
            if (this.historyIndex >= 20) {
                this.historyIndex = 0;
            }
        } else {
            // When nothing new was recorded, jumping followers (state 2) with a delay above 1
            // shorten it by one, so they catch up while the leader stands still.
            for (int i = 1; i < 5; i++) {
                if (this.members[i] != null && this.members[i].state == 2 && this.memberDelays[i] > 1) {
                    this.memberDelays[i]--;
                }
            }
        }
        // Followers replay the leader's recorded moves, each with its own delay
        for (int i = 1; i < this.memberCount; i++) {
            // Reads the entry delay slots behind the next write position, wrapping around the
            // ring. For example, historyIndex 2 and delay 5 give slot 17.
            int slot = this.historyIndex - this.memberDelays[i];
            if (slot < 0) {
                slot += 20;
            }
            Entity member = this.members[i];
            // The delay grows toward four times the slot number (member 1 to 4, member 2 to 8),
            // but only while the leader's state is nonzero and the follower is not jumping. A
            // follower is not moved while its delay grows. Otherwise it replays the recorded
            // state, facing and position.
            if (this.memberDelays[i] < i << 2 && member.state != 2) {
                if (this.leader.state != 0) {
                    this.memberDelays[i]++;
                }
            } else if (member.state == 2 || this.leader.state != 0) {
                if (member.state != this.history[slot][0]) {
                    member.setState((byte) this.history[slot][0]);
                }
                if (this.history[slot][1] == 0) {
                    member.setFacing((byte) 0);
                } else {
                    member.setFacing((byte) 1);
                }
                member.posX = this.history[slot][2];
                member.posY = this.history[slot][3];
            }
            // A non-jumping follower whose delay has not passed its target is put in state 0 when
            // the leader is in state 0.
            if (this.memberDelays[i] <= i << 2 && member.state != 2 && this.leader.state == 0 && member.state != 0) {
                member.setState((byte) 0);
            }
            member.syncFrame();
        }
        // Followers are placed from the history before the leader moves, so they lag by at least
        // the tick being processed.
        this.leader.update();
        for (int i = 0; i < this.memberCount; i++) {
            Item4 member = (Item4) this.members[i];
            // A member that is not ready sends message 275 with its id once idleTicks passes 50.
            // Resetting to -50 means the next send waits 101 more ticks instead of 51.
            if (!member.ready) {
                member.idleTicks++;
                if (member.idleTicks > 50) {
                    GameState.pendingEntityId = member.id;
                    NetMessages.sendMessage(275);
                    member.idleTicks = -50;
                }
            }
        }
    }

    static {
        String[] strings = new String[]{" khong co", " Go", " Chuyen", " Nhap", " De lai", " Walk-off", " thoat", "Goi", " Gui", " Thiet lap lai", " vao tran chien", " De chien dau"};
    }
}
