import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The world scene: the map with the own role, which the keys move, and the groups on it
 * (GameState.parties), each following its leader along the route the server sends. The left
 * soft key opens the menu that leads to the other parts of the game.
 *
 * Messages of group 1, from the server: 33025 the entered role (result, role record), 33026 the
 * map (int id; short width, height in tiles; short x, y in pixels), 33027 a group appears (int
 * leader id; byte count; count x {int id; str name; short level; short x; short y}, the leader
 * first), 33028 its route (int leader id; byte final; byte count; count x {byte action; short x;
 * short y}), 33029 a group leaves (int leader id), 33030 a hero (HeroData's record), 33031 the
 * answer to 275 (int id; short x; short y). To the server: 273 where the own role went (short x;
 * short y), 274 view the hero of the nearest player (int id), 275 a member that is not ready
 * (int id), 276 take a quest and 277 hand it in (int quest id), 278 start a battle (no body;
 * the battle itself is message group 2, LobbyScreen). 33032 is a quest's state and progress
 * (int quest id; byte state; QuestState.readProgress's counts).
 */
public class GroupScene extends BaseCanvas {

    // world physics in fixed point: the fall per tick, and the walk speed of the own role
    private static final int GRAVITY = 1 << 7;
    /**
     * Positions and speeds are in pixels shifted left by 7, 128 units a pixel: WALK is 384, 3
     * pixels a tick, and GRAVITY adds 1 pixel a tick to the fall speed each tick.
     */
    private static final int WALK = 3 << 7;
    // the menu's entries: chat, bag, quests, settings, battle, view a hero
    private static final byte MENU = 20;

    private int groundY;
    HeroData hero;
    /**
     * Starts at -1 so the first stop at any x of 0 or more is sent.
     */
    private int lastSentX = -1;
    // the bag: its grid (null while closed), whether the details are shown, the equipment picked
    // to compare with, and the shop's price rows once the server sent them
    private BagCell bag;
    private boolean details;
    private Equipment compared;
    static ItemBonusRow[] shopRows;
    // the quests of table 8 (null until the list is first opened), the one picked, and whether
    // the list is shown
    QuestState[] quests;
    private int questIndex;
    private boolean questsOpen;
    private QuestState shownQuest;
    private boolean shownFinished;

    public GroupScene(GameCanvas canvas) {
        super(canvas);
    }

    public void changeState(byte state) {
        screenState = state;
        BaseCanvas.clearComponents();
    }

    public void loadSavedData(byte state) {
    }

    public void clearResources(byte state) {
    }

    public void handleKeyCode(byte category) {
    }

    public void handleEvent(byte state, byte next, int step) {
    }

    public void readPacket(int id, DataInputStream in) throws IOException {
        switch (id) {
            case 33025:
                // A result of 0 is success; only then does the role record follow, and only then
                // is it read.
                if (GameState.readInt(in) == 0) {
                    GameState.mainPlayer = new CombatUnit(in);
                    GameState.mainPlayer.ready = true;
                }
                break;
            case 33026: {
                GameState.currentLevelDataId = GameState.readInt(in);
                GameState.currentMap = new MapInfo(GameState.readShort(in), GameState.readShort(in));
                // The ground lies 40 pixels above the map's bottom: a map 20 tiles high is 320
                // pixels, so the ground is at 280 pixels, 35840 in fixed point.
                groundY = (GameState.currentMap.height * 16 - 40) << 7;
                GameState.mainPlayer.posX = GameState.readShort(in) << 7;
                // The role is put on the ground whatever y the message holds.
                GameState.mainPlayer.posY = groundY;
                // The y is read only to keep the stream in step.
                GameState.readShort(in);
                // A new map drops every group; there is room for 50.
                GameState.parties = new Party[50];
                break;
            }
            case 33027: {
                Party party = null;
                int leaderId = GameState.readInt(in);
                int count = GameState.readByte(in);
                for (int i = 0; i < count; i++) {
                    Item4 member = new Item4((byte) 0);
                    member.id = GameState.readInt(in);
                    member.name = GameState.readString(in);
                    member.level = GameState.readShort(in);
                    member.posX = GameState.readShort(in) << 7;
                    member.posY = GameState.readShort(in) << 7;
                    member.walkSpeed = WALK;
                    member.autoTurn = 1;
                    // The first member read becomes the party's leader, so the leader must come
                    // first.
                    if (party == null) {
                        party = new Party(member);
                    } else {
                        party.addMember(member);
                    }
                }
                // Any group with this leader is removed first, so a repeated 33027 replaces it
                // instead of adding a second one. With a count of 0 the old group goes and none
                // comes in its place.
                GroupManager.onWaypointExit(leaderId);
                // When all 50 slots are taken, the new group is not stored.
                for (int i = 0; party != null && i < GameState.parties.length; i++) {
                    if (GameState.parties[i] == null) {
                        GameState.parties[i] = party;
                        break;
                    }
                }
                break;
            }
            case 33028: {
                Party party = GroupManager.findParty(GameState.readInt(in));
                boolean last = GameState.readByte(in) != 0;
                int count = GameState.readByte(in);
                // The waypoints are read even for an unknown leader, to keep the stream in step.
                for (int i = 0; i < count; i++) {
                    int action = GameState.readByte(in);
                    int x = GameState.readShort(in) << 7;
                    int y = GameState.readShort(in) << 7;
                    if (party != null) {
                        // The route is a ring of 100 waypoints: routeEnd goes from 99 back to 0.
                        party.waypoints[party.routeEnd] = new int[] {action, x, y};
                        party.routeEnd = party.routeEnd + 1 < 100 ? party.routeEnd + 1 : 0;
                    }
                }
                if (party != null) {
                    // New waypoints release a group held by onWaypointWait.
                    party.waitingAtWaypoint = false;
                    // A complete route lets the leader walk on to its last waypoint.
                    party.followDistance = last ? party.routeEnd : -1;
                }
                break;
            }
            case 33029:
                GroupManager.onWaypointExit(GameState.readInt(in));
                break;
            case 33030: {
                // shown only once read whole: the paint thread draws whatever hero holds
                HeroData viewed = new HeroData();
                viewed.load(in);
                hero = viewed;
                break;
            }
            case 33032: {
                // An id not found falls back to the first quest in the list.
                QuestState quest = quest(GameState.readInt(in));
                quest.setState(GameState.readByte(in));
                quest.readProgress(in);
                quest.refreshProgress();
                // All quests are checked again, since a change to one can change the state the
                // others derive from flags.
                checkQuests();
                break;
            }
            case 33031: {
                int memberId = GameState.readInt(in);
                // Only the first member with this id is moved. Its leader is matched by the
                // group's leader id and the others through findMember.
                for (int i = 0; i < GameState.parties.length; i++) {
                    Party party = GameState.parties[i];
                    Entity member = party == null ? null : party.getLeaderId() == memberId ? party.leader : party.findMember(memberId);
                    if (member != null) {
                        // The two positions are read only once the member is found.
                        member.posX = GameState.readShort(in) << 7;
                        member.posY = GameState.readShort(in) << 7;
                        ((Item4) member).ready = true;
                        break;
                    }
                }
                break;
            }
        }
    }

    public void writePacket(int id, DataOutputStream out) throws IOException {
        switch (id) {
            case 273:
                // Converted from fixed point back to whole pixels.
                GameState.writeShort(out, (short) (GameState.mainPlayer.posX >> 7));
                GameState.writeShort(out, (short) (GameState.mainPlayer.posY >> 7));
                break;
            case 274:
                GameState.writeInt(out, nearestPlayer());
                break;
            case 275:
                GameState.writeInt(out, GameState.pendingEntityId);
                break;
            case 276:
            case 277:
                // The id of the quest picked in the list.
                GameState.writeInt(out, quests[questIndex].getId());
                break;
        }
    }

    /** The id of the player nearest the own role (groups led by players have ids above 0), or -1. */
    private int nearestPlayer() {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < GameState.parties.length; i++) {
            Party party = GameState.parties[i];
            // Only the horizontal distance counts. On a tie the earlier slot wins, because the
            // comparison is strict.
            if (party != null && party.getLeaderId() > 0 && GameState.abs(party.leader.posX - GameState.mainPlayer.posX) < bestDistance) {
                bestDistance = GameState.abs(party.leader.posX - GameState.mainPlayer.posX);
                best = party.getLeaderId();
            }
        }
        return best;
    }

    /** One frame: the groups walk their routes, the keys move the own role, then all is drawn. */
    public void paintScreen(Graphics g) {
        CombatUnit player = GameState.mainPlayer;
        if (player == null || GameState.currentMap == null) {
            GameCanvas.fillRectArea(g, 0x6b8e23, null);
            return;
        }
        // Groups move before the own role; a waiting group skips its route but still falls and
        // updates.
        for (int i = 0; i < GameState.parties.length; i++) {
            Party party = GameState.parties[i];
            if (party != null) {
                if (!party.waitingAtWaypoint) {
                    party.followRoute();
                }
                fall(party.leader);
                party.update();
            }
        }
        movePlayer(player);
        // Keeps the role 120 pixels from the left of a 240-pixel view, clamped to the map. On a
        // 40-tile map (640 pixels) with the role at x 600, 480 is clamped to 400. A map narrower
        // than the view keeps the camera at 0.
        GameState.cameraX = Math.max(0, Math.min((player.posX >> 7) - 120, GameState.currentMap.width * 16 - 240));
        GameState.cameraY = 0;
        GameCanvas.fillRectArea(g, 0x87ceeb, null);
        g.setColor(0x6b8e23);
        g.fillRect(0, (groundY >> 7) - GameState.cameraY, 240, 320);
        for (int i = 0; i < GameState.parties.length; i++) {
            if (GameState.parties[i] != null) {
                GameState.parties[i].draw(g);
            }
        }
        player.paint(g, GameState.getOffsetX(), GameState.getOffsetY());
        if (hero != null) {
            paintHero(g);
        }
        // The open parts take the frame in this order: chat, bag, quests, then the menu. Each one
        // returns early, so the parts after it are neither drawn nor given keys.
        if (chatOpen()) {
            GameState.chatPanel.paint(g);
            if (BaseCanvas.instance.softKeys.dialog != null) {
                Item3.drawDialog(g);
            }
            chatKeys();
            return;
        }
        GameState.chatPanel.paintMessages(g, 300);
        GameState.chatPanel.paintTicker(g, 300 - GameState.chatAreaHeight);
        if (bag != null) {
            paintBag(g);
            bagKeys();
            return;
        }
        if (questsOpen) {
            paintQuests(g);
            questKeys();
            return;
        }
        Command2 menu = (Command2) BaseCanvas.instance.inventory.findById(MENU);
        if (menu != null) {
            menu.paint(g);
        }
        if (TradeScreen.panelOpen) {
            BaseCanvas.instance.softKeys.paint(g);
        } else {
            // The right soft key shows " Dong" only while a hero is shown, since action 7 only
            // closes it.
            TradeScreen.drawSoftKeys(g, " Menu", hero != null ? " Dong" : null);
        }
        GameState.paintPopups(g);
        BaseCanvas.instance.handlePointer();
        handleKeys(menu);
    }

    private static boolean chatOpen() {
        return BaseCanvas.instance.inventory.findById((byte) 33) != null;
    }

    /**
     * The chat's keys: arrows go to the focused pop-up or list and then to the panel, the others
     * become the panel's actions; back on the panel itself closes the chat.
     */
    private void chatKeys() {
        Inventory widgets = BaseCanvas.instance.inventory;
        // Read before the arrows move the focus, so the panel's actions go to the widget focused
        // when the key was pressed.
        byte category = widgets.getFocused().category;
        // Up, down, left and right become actions 1 to 4.
        int[] masks = {GameCanvas.keyMaskUp, GameCanvas.keyMaskDown, GameCanvas.keyMaskLeft, GameCanvas.keyMaskRight};
        for (int i = 0; i < masks.length; i++) {
            if (BaseCanvas.isKeyPressed(masks[i])) {
                widgets.onKey((byte) (i + 1));
                GameState.chatPanel.handleAction(category, (byte) (i + 1));
            }
        }
        // Select, left soft, right soft, '#' and '*' become actions 5 to 9. Only the first one
        // pressed is handled in a frame.
        int[] keys = {0x20 | 0x4000, 0x20000, 0x40000, 0x10000, 0x8000};
        for (int i = 0; i < keys.length; i++) {
            if (BaseCanvas.isKeyPressed(keys[i])) {
                handleAction(category, (byte) (i + 5));
                return;
            }
        }
        // A tap outside both soft keys reaches the panel as action 0.
        if (BaseCanvas.wasTapped() && !GameState.isInsideRect(GameCanvas.pointerX, GameCanvas.pointerY, BaseCanvas.instance.softKeyLeftRect)
                && !GameState.isInsideRect(GameCanvas.pointerX, GameCanvas.pointerY, BaseCanvas.instance.softKeyRightRect)) {
            GameState.chatPanel.handleAction(category, (byte) 0);
        }
        BaseCanvas.instance.handlePointer();
    }

    /** Walking, jumping and falling back to the ground. */
    private void movePlayer(CombatUnit player) {
        // Kept so the check below can tell whether the role moved this frame.
        player.lastX = player.posX;
        // The role stands still while the trade panel or the menu is open.
        if (!TradeScreen.panelOpen && BaseCanvas.instance.inventory.findById(MENU) == null) {
            if (BaseCanvas.isKeyHeld(GameCanvas.keyMaskLeft)) {
                player.posX = Math.max(0, player.posX - WALK);
                player.setFacing((byte) 1);
            } else if (BaseCanvas.isKeyHeld(GameCanvas.keyMaskRight)) {
                // Clamped to the map's right edge: the width in tiles times 16 pixels, in fixed
                // point.
                player.posX = Math.min((GameState.currentMap.width * 16) << 7, player.posX + WALK);
                player.setFacing((byte) 0);
            }
            // No new jump while already in the air (state 2).
            if (BaseCanvas.isKeyPressed(GameCanvas.keyMaskUp) && player.state != 2) {
                player.setState((byte) 2);
                player.velY = GameState.jumpSpeed;
            }
        }
        // The speed is applied before fall corrects it. On landing, fall sets velY to exactly the
        // gap left, so the next frame ends on groundY and the frame after sets velY to 0.
        player.posY += player.velY;
        fall(player);
        // Where the own role went is sent when it stops.
        if (player.posX == player.lastX && player.state == 0 && player.posX != lastSentX) {
            lastSentX = player.posX;
            NetMessages.sendMessage(273);
        }
    }

    /** Gravity while in the air (state 2); landing on the ground ends the jump. */
    private void fall(Entity entity) {
        if (entity.state == 2) {
            entity.velY += GRAVITY;
        }
        // velY > 0 means moving down, so the first upward tick of a jump is never cut short.
        if (entity.posY + entity.velY >= groundY && entity.velY > 0) {
            entity.velY = groundY - entity.posY;
            entity.setState((byte) 0);
        }
    }

    private void handleKeys(Command2 menu) {
        byte action = -1;
        if (BaseCanvas.isKeyPressed(GameCanvas.keyMaskUp)) {
            action = 1;
        } else if (BaseCanvas.isKeyPressed(GameCanvas.keyMaskDown)) {
            action = 2;
        } else if (BaseCanvas.isKeyPressed(0x4000 | 0x20)) {
            action = 5;
        } else if (BaseCanvas.isKeyPressed(0x20000)) {
            action = 6;
        } else if (BaseCanvas.isKeyPressed(0x40000)) {
            action = 7;
        }
        if (action >= 0) {
            // Goes to the menu when it is open, otherwise to the scene with category -1.
            handleAction(menu != null ? MENU : (byte) -1, action);
        }
    }

    /** Keys and soft-key taps: to the open panel, the open menu, or the scene. */
    public void handleAction(byte category, byte action) {
        if (chatOpen()) {
            GameState.chatPanel.handleAction(BaseCanvas.instance.inventory.getFocused().category, action);
            // The right soft key closes the chat only when the panel itself (category 33) has
            // focus.
            if (action == 7 && category == 33) {
                BaseCanvas.clearComponents();
                BaseCanvas.instance.softKeys.dialog = null;
            }
            return;
        }
        if (TradeScreen.panelOpen) {
            // The left soft key (6) acts as select (5) on the panel and in the menu.
            BaseCanvas.instance.softKeys.onKey(action == 6 ? 5 : action);
            return;
        }
        Command2 menu = (Command2) BaseCanvas.instance.inventory.findById(MENU);
        if (menu == null) {
            if (action == 6) {
                // With no menu open, the left soft key opens it and the right one closes the
                // viewed hero.
                BaseCanvas.instance.inventory.add(new Command2(MENU, MENU));
                BaseCanvas.instance.inventory.showDialog();
            } else if (action == 7) {
                hero = null;
            }
            return;
        }
        menu.onEvent(action == 6 ? 5 : action);
        if (!menu.confirmed) {
            return;
        }
        // The dialog closes before the choice runs. Entries 20 to 25 are chat, bag, quests,
        // settings, battle and view a hero.
        BaseCanvas.instance.inventory.closeDialog();
        switch (menu.selectedAction()) {
            case 20:
                BaseCanvas.clearComponents();
                BaseCanvas.instance.inventory.add(GameState.chatPanel);
                break;
            case 21:
                openBag();
                break;
            case 22:
                // Called only so the quest list is built on the first opening.
                quest(0);
                checkQuests();
                questsOpen = true;
                // Cleared so the picked quest's text is laid out again on the next paint.
                shownQuest = null;
                break;
            case 23:
                BaseCanvas.instance.softKeys.open();
                break;
            case 24:
                NetMessages.sendMessage(278);
                break;
            case 25:
                NetMessages.sendMessage(274);
                break;
        }
    }

    /** The viewed hero: name, class, rank and equipment. */
    private void paintHero(Graphics g) {
        g.setColor(0xebded3);
        g.fillRect(20, 40, 200, 200);
        g.setColor(0x5e0b0b);
        g.drawRect(20, 40, 199, 199);
        GameState.drawText(g, hero.profile.name, 120, 46, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
        GameState.drawText(g, GameState.heroClassNames[hero.getClassId()], 30, 70, 0, 0, Graphics.TOP | Graphics.LEFT);
        GameState.drawText(g, " Cap " + hero.level + "   Hang " + hero.rankScore, 30, 90, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < hero.equipment.length; i++) {
            if (hero.equipment[i] != null) {
                GameState.drawText(g, hero.equipment[i].getName(), 30, 115 + i * 20, 0x7a450a, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void openBag() {
        bag = new BagCell((byte) 61, (short) 176, (short) 120, (short) 0, (short) 0, (short) (Graphics.TOP | Graphics.LEFT), 30, 22, 20, 0);
        details = false;
        compared = null;
        // Cleared on each opening; '*' asks for the prices again.
        shopRows = null;
        BaseCanvas.clearComponents();
        BaseCanvas.instance.inventory.add(bag);
    }

    /**
     * The bag's cells with their items (an item the player cannot use is marked by its own
     * draw), the selected item's tooltip or details with its prices, a comparison of two pieces
     * of equipment, and the shop's price rows.
     */
    private void paintBag(Graphics g) {
        int[] box = bag.getFrame(0);
        g.setColor(0xebded3);
        g.fillRect(box[0], box[1], box[2], box[3]);
        GameState.drawText(g, " Tui do", box[0] + (box[2] >> 1), box[1] + 3, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
        int[] cell = new int[2];
        for (int i = 0; i < bag.frameCount; i++) {
            bag.cellPosition(i, cell);
            // The selected cell is outlined in yellow.
            g.setColor(i == bag.currentFrame ? 0xffff00 : 0xb1681a);
            g.drawRect(cell[0], cell[1], bag.cellWidth, bag.cellHeight);
            Item3 item = bag.itemAt(i);
            if (item != null) {
                // The first two letters of the name stand as the cell's label.
                GameState.drawText(g, item.getName().substring(0, Math.min(2, item.getName().length())), cell[0] + 3, cell[1] + 3, 0, 0, Graphics.TOP | Graphics.LEFT);
                item.draw(g, cell[0] + 7, cell[1] + 3);
            }
        }
        Item3 item = bag.selectedItem();
        // Shop rows come first, then a comparison, then the selected item's details or tooltip.
        if (shopRows != null) {
            for (int i = 0; i < shopRows.length; i++) {
                Item3 sold = shopRows[i].getItem();
                GameState.drawText(g, sold == null ? "" : sold.getName(), box[0] + 4, box[1] + box[3] + 4 + i * 14, 0x7a450a, 0, Graphics.TOP | Graphics.LEFT);
                shopRows[i].drawBonuses(g, box[0] + 70, box[1] + box[3] + 4 + i * 14);
            }
        } else if (item instanceof Equipment && compared != null && compared != item) {
            Button2 left = new Button2();
            Button2 right = new Button2();
            left.setBounds(new int[] {box[0], box[1] + box[3] + 4, 86, 130}, false);
            right.setBounds(new int[] {box[0] + 90, box[1] + box[3] + 4, 86, 130}, false);
            Equipment.compareTooltips(compared, (Equipment) item, left, right);
            left.paint(g);
            right.paint(g);
        } else if (item != null) {
            int[] area = {box[0], box[1] + box[3] + 4, box[2], 120};
            if (details) {
                if (item instanceof Equipment) {
                    ((Equipment) item).showDetails(area);
                    GameState.tooltip.addLine(" Sua chua: " + ((Equipment) item).getRepairCost(), 0);
                    GameState.tooltip.addLine(" Ban: " + ((Equipment) item).getSellPrice(), 0);
                } else {
                    ((Item2) item).showDetail(area);
                    GameState.tooltip.addLine(" Ban: " + ((Item2) item).getSellPrice(), 0);
                }
            } else {
                item.place(area[0], area[1], area[2]);
            }
            Item3.drawDialog(g);
        }
        TradeScreen.drawSoftKeys(g, " Tach", " Dong");
    }

    /**
     * The bag's keys: arrows move in the grid, select shows or hides the details, '#' picks the
     * equipment to compare with, '*' asks for the shop's prices, the left soft key splits a stack
     * into the next free cell, the right one closes the bag.
     */
    private void bagKeys() {
        int[] masks = {GameCanvas.keyMaskUp, GameCanvas.keyMaskDown, GameCanvas.keyMaskLeft, GameCanvas.keyMaskRight};
        for (int i = 0; i < masks.length; i++) {
            if (BaseCanvas.isKeyPressed(masks[i])) {
                BaseCanvas.instance.inventory.onKey((byte) (i + 1));
            }
        }
        Item3 item = bag.selectedItem();
        if (BaseCanvas.isKeyPressed(0x20 | 0x4000)) {
            details = !details;
        } else if (BaseCanvas.isKeyPressed(0x10000) && item instanceof Equipment) {
            compared = (Equipment) item;
        } else if (BaseCanvas.isKeyPressed(0x8000)) {
            NetMessages.sendMessage(1284);
        } else if (BaseCanvas.isKeyPressed(0x20000) && item instanceof Item2 && ((Item2) item).getCount() > 1) {
            // Half the stack, rounded down (5 gives 2), goes to the first empty cell. Nothing
            // happens when there is none.
            for (int i = 0; i < bag.frameCount; i++) {
                if (bag.itemAt(i) == null) {
                    ((Item2) item).useItem((byte) 0, i, ((Item2) item).getCount() / 2);
                    break;
                }
            }
        } else if (BaseCanvas.isKeyPressed(0x40000)) {
            bag = null;
            BaseCanvas.clearComponents();
        }
    }

    /** The quest of that id, making the list of table 8's quests on first use. */
    private QuestState quest(int id) {
        // Built once, in table 8's order, which is also the list's order.
        if (quests == null) {
            ResourceTable table = ResourceManager.getInstance().getTable((byte) 8);
            quests = new QuestState[table.size()];
            for (int i = 0; i < quests.length; i++) {
                quests[i] = new QuestState(table.idAt(i));
            }
        }
        for (int i = 0; i < quests.length; i++) {
            if (quests[i].getId() == id) {
                return quests[i];
            }
        }
        return quests[0];
    }

    /** Every quest re-derives its state: taken ones from their progress, the others from flags. */
    private void checkQuests() {
        for (int i = 0; i < quests.length; i++) {
            quests[i].refreshProgress();
            quests[i].checkCompletion();
        }
    }

    /** The quests with their state and level colour, and the picked one's text. */
    private void paintQuests(Graphics g) {
        String[] states = {" Chua mo", " Co the nhan", " Dang lam", " Hoan thanh", " Da xong"};
        QuestState.paint(g);
        for (int i = 0; i < quests.length; i++) {
            int y = 30 + i * 18;
            if (i == questIndex) {
                g.setColor(0xd0b190);
                g.fillRect(4, y - 1, 232, 17);
            }
            GameState.drawText(g, quests[i].getTitle(), 8, y, quests[i].getLevelColor(), 1, Graphics.TOP | Graphics.LEFT);
            // A state from 0 to 4 picks its label.
            GameState.drawText(g, states[quests[i].getState()], 232, y, 0x7a450a, 0, Graphics.TOP | Graphics.RIGHT);
        }
        QuestState quest = quests[questIndex];
        quest.reload();
        // The text is laid out again only when another quest, or its finish text, is shown.
        if (quest != shownQuest || (quest.getState() >= 3) != shownFinished) {
            shownQuest = quest;
            shownFinished = quest.getState() >= 3;
            // The text goes below the list, at y 40 plus 18 per quest.
            quest.showMessage(new int[] {8, 40 + quests.length * 18, 224, 70}, shownFinished);
        }
        GameState.paintText(g, 0, 0);
        if (quest.progress != null && quest.targets != null) {
            // Goes only as far as the shorter of the two arrays.
            for (int i = 0; i < quest.progress.length && i < quest.targets.length; i++) {
                GameState.drawText(g, quest.getGoalTextAt(i) + ": " + quest.progress[i] + "/" + quest.targets[i], 8, 170 + i * 14, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        GameState.paintPopups(g);
        // The left soft key reads take for state 1 and hand in for state 3; the other states have
        // none.
        TradeScreen.drawSoftKeys(g, quest.getState() == 1 ? " Nhan" : quest.getState() == 3 ? " Tra" : null, " Dong");
    }

    /** Up and down pick a quest; select takes an open one (276) or hands in a finished one (277). */
    private void questKeys() {
        if (BaseCanvas.isKeyPressed(GameCanvas.keyMaskUp)) {
            // Wraps around: with 5 quests, up from 0 gives (0 + 5 - 1) % 5 = 4.
            questIndex = (questIndex + quests.length - 1) % quests.length;
        } else if (BaseCanvas.isKeyPressed(GameCanvas.keyMaskDown)) {
            questIndex = (questIndex + 1) % quests.length;
        } else if (BaseCanvas.isKeyPressed(0x20 | 0x4000 | 0x20000)) {
            if (quests[questIndex].getState() == 1) {
                NetMessages.sendMessage(276);
            } else if (quests[questIndex].getState() == 3) {
                NetMessages.sendMessage(277);
            }
        } else if (BaseCanvas.isKeyPressed(0x40000)) {
            questsOpen = false;
        }
    }
}
