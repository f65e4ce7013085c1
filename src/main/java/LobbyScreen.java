import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The battle (message group 2): the map, the units of both sides and their shells, turn by turn.
 * Each frame steps every unit and its shells (CombatUnit.update, updateShells) and keeps the units
 * on the ground. On the own turn the arrows walk (left, right, while energy lasts) and aim (up,
 * down), the left soft key picks a weapon or an item of the bag, holding 5 gathers power and
 * letting go fires; the right soft key passes and # flees.
 *
 * From the server: 33281 the start: byte player mode, byte enemy mode, 8 bytes status durations,
 * int seed, short gravity, short wind, short cols, short rows, rows x cols bytes of tiles, byte
 * count, count units {byte team, byte kind (5 hero, 0 monster, 3 boss), short x, short y (pixels,
 * the feet); a hero: Item4's record, CombatUnit.loadPlayer's record, short weapon (table 4); else
 * short monster (table 10), short level}, byte the own unit. 33282 a turn: int round, byte unit,
 * short wind, byte n, n x {short angle, short power}, the unit's shots (none when the own player
 * chooses). 33283 the end: byte the winning team. To the server: 513 and 514 (NetMessages) when
 * the own turn is played, 516 (writeStatus) when a turn has come to rest.
 */
public class LobbyScreen extends BaseCanvas {

    // the map is drawn below the top bar, the aim and the soft keys below it
    private static final int MAP_TOP = 40;
    /**
     * One name per status type 0 to 7, the same order as the eight durations of 33281.
     */
    private static final String[] STATUS_NAMES = {" Trung doc", " Troi chan", " Cam", " Choang", " Mat vu khi", " Cham", " Mat ne", " Mat do"};

    public boolean escapeRequested;
    CombatUnit[] units;
    private CombatUnit worldPlayer;
    private Icon unitSheet;
    // the weapon the server gave the own hero, for when the bag holds none
    private Equipment issued;
    // whose turn it is; the own player may act; the turn's action was given and the screen waits
    // for everything to come to rest
    private CombatUnit current;
    boolean ownTurn;
    private boolean acting;
    private int restTicks;
    // the own aim: degrees above the facing, and the power gathered while 5 is held
    int elevation = 45;
    int power;
    private boolean charging;
    // what the own hero can fire or throw, and the one picked
    Item3[] choices;
    int choice;
    // the turn's shot, as 516 reports it
    private int shotAngle;
    private int shotPower;
    // the winning team once the server ended the battle, and the frames the result stays
    int winner = -1;
    private int endTicks;

    public LobbyScreen(GameCanvas canvas) {
        super(canvas);
    }

    /** 516: int round, short angle, short power, byte count, count x {int life, short x, short y}. */
    public static void writeStatus(DataOutputStream out) throws IOException {
        // Static, so NetMessages can call it; the battle is reached through the canvas.
        LobbyScreen battle = BaseCanvas.instance.lobbyScreen;
        GameState.writeInt(out, GameState.round);
        GameState.writeShort(out, (short) battle.shotAngle);
        GameState.writeShort(out, (short) battle.shotPower);
        GameState.writeByte(out, battle.units.length);
        for (int i = 0; i < battle.units.length; i++) {
            CombatUnit unit = battle.units[i];
            GameState.writeInt(out, unit.getLife());
            // Back from fixed point to pixels, as 33281 sent positions.
            GameState.writeShort(out, (short) (unit.posX >> 7));
            GameState.writeShort(out, (short) (unit.posY >> 7));
        }
    }

    public void readPacket(int id, DataInputStream in) throws IOException {
        switch (id) {
            case 33281:
                start(in);
                // The whole packet is read before the switch, so the first frame paints a complete
                // battle.
                BaseCanvas.instance.switchScreen(BaseCanvas.instance.lobbyScreen, (byte) 0, (byte) -1);
                break;
            case 33282:
                // A turn with no battle started, or after finish, is dropped unread.
                if (units != null) {
                    turn(in);
                }
                break;
            case 33283:
                winner = GameState.readByte(in);
                // The result is shown for 40 painted frames before finish.
                endTicks = 40;
                ownTurn = false;
                break;
            default:
                break;
        }
    }

    /** A lost connection ends the battle where it stands. */
    public void setActive(boolean active) {
        // Becoming active again does nothing.
        if (!active) {
            finish();
        }
    }

    private void start(DataInputStream in) throws IOException {
        Battle.getInstance().rules.playerMode = GameState.readByte(in);
        Battle.getInstance().rules.enemyMode = GameState.readByte(in);
        GameState.statusDurations = new int[8];
        for (int i = 0; i < 8; i++) {
            GameState.statusDurations[i] = GameState.readByte(in);
        }
        // the battle's seed starts the shared generator and keys the units' lives
        GameState.setRandomSeed(GameState.lifeXorKey = GameState.readInt(in));
        GameState.gravity = GameState.readShort(in);
        GameState.wind = GameState.readShort(in);
        // Arguments are read left to right, so the stream gives cols before rows.
        AnimationSet map = new AnimationSet(GameState.readShort(in), GameState.readShort(in));
        for (int row = 0; row < map.rows; row++) {
            for (int col = 0; col < map.cols; col++) {
                // The stream is in row order; tiles is indexed [row][col].
                map.tiles[row][col] = GameState.readByte(in);
            }
        }
        GameState.map = map;
        // The sheets load with the first battle and later battles reuse them.
        if (unitSheet == null) {
            unitSheet = new Icon("unit.spk");
            GameState.shellSheet = new Icon("shell.spk");
            GameState.shellIcon = GameState.shellSheet;
            GameState.layeredShellIcon = GameState.shellSheet;
            GameState.explosionIcon = new Icon("explosion.spk");
            GameState.trailSprite = new Icon("trail.spk");
            GameState.auraSprite = GameState.trailSprite;
            GameState.itemDamageScale = new int[25];
            for (int i = 0; i < 25; i++) {
                GameState.itemDamageScale[i] = 128;
            }
        }
        GameState.statusNames = STATUS_NAMES;
        GameState.lifeBarWidth = 24;
        GameState.energyBarWidth = 60;
        GameState.playerSpeed = 176;
        GameState.shields = new Shield[8];
        GameState.shieldCount = 0;
        GameState.camera = new Camera();
        Effects.clear();
        int count = GameState.readByte(in);
        units = new CombatUnit[count];
        // Each team array is sized for all units, so any split fits. sizes holds the used length.
        // A team byte outside 0..2 throws.
        Entity[][] teams = {GameState.team1 = new Entity[count], GameState.team2 = new Entity[count], GameState.team3 = new Entity[count]};
        int[] sizes = new int[3];
        for (int i = 0; i < count; i++) {
            byte team = GameState.readByte(in);
            byte kind = GameState.readByte(in);
            // Pixels to fixed point: x 100 becomes 12800.
            int x = GameState.readShort(in) << 7;
            int y = GameState.readShort(in) << 7;
            CombatUnit unit;
            if (kind == 5) {
                unit = new CombatUnit(in);
                unit.loadPlayer(in);
                unit.weapons = new Equipment[] {Inventory2.createEquipment(GameState.readShort(in))};
                unit.weaponCount = 1;
            } else {
                unit = new CombatUnit(GameState.roleAnimation, kind);
                UnitTemplate template = (UnitTemplate) ResourceManager.getInstance().getRecord((byte) 10, GameState.readShort(in), false);
                // The level is read after the template id.
                unit.init(template, GameState.readShort(in));
                int[] slots = {template.slot0Id, template.slot1Id, template.slot2Id, template.slot3Id};
                unit.weapons = new Equipment[4];
                // Stops at the first empty slot (id 0); slots after it are not used.
                while (unit.weaponCount < 4 && slots[unit.weaponCount] != 0) {
                    unit.weapons[unit.weaponCount] = unit.selectSlot(unit.weaponCount);
                    unit.weaponCount++;
                }
            }
            // Sized to the weapons: a 33282 may send no more shots than the unit has weapons.
            unit.directions = new short[unit.weaponCount];
            unit.powers = new short[unit.weaponCount];
            unit.frameIds = new byte[unit.weaponCount];
            unit.warTeam = team;
            unit.posX = x;
            unit.posY = y;
            unit.setIcon(unitSheet, 3);
            unit.setState((byte) 3);
            unit.updateLifeBar();
            teams[team][sizes[team]++] = unit;
            units[i] = unit;
        }
        GameState.team1Count = sizes[0];
        GameState.team2Count = sizes[1];
        GameState.team3Count = sizes[2];
        // Kept only when empty, so a second start without finish does not store a battle unit as
        // the world player.
        if (worldPlayer == null) {
            worldPlayer = GameState.mainPlayer;
        }
        // The own unit's index comes last in the packet.
        CombatUnit hero = units[GameState.readByte(in)];
        GameState.mainPlayer = hero;
        hero.updateEnergyBar();
        // The hero's first weapon is the fallback when the bag holds no usable one.
        issued = hero.weapons[0];
        current = null;
        ownTurn = false;
        acting = false;
        winner = -1;
        GameState.round = 0;
        GameState.battlePhase = 1;
    }

    private void turn(DataInputStream in) throws IOException {
        GameState.round = GameState.readInt(in);
        current = units[GameState.readByte(in)];
        GameState.wind = GameState.readShort(in);
        int shots = GameState.readByte(in);
        for (int i = 0; i < shots; i++) {
            current.directions[i] = GameState.readShort(in);
            current.powers[i] = GameState.readShort(in);
        }
        GameState.camera.target = current;
        acting = true;
        restTicks = 0;
        shotAngle = 0;
        shotPower = 0;
        // a dead or stunned unit's turn passes
        if (current.state == 8) {
            return;
        }
        startTurn(current);
        // A unit with buff 3 after its statuses act does nothing. acting stays true, so its turn
        // still ends once all is at rest.
        if (current.hasBuff((byte) 3)) {
            return;
        }
        // Shots from the server are replayed. When there are none, only the own player chooses;
        // any other unit just waits to rest.
        if (shots > 0) {
            shotAngle = current.directions[0];
            shotPower = current.powers[0];
            attack(current, shots);
        } else if (current == GameState.mainPlayer) {
            listChoices(current);
            ownTurn = true;
            acting = false;
            power = 0;
            charging = false;
        }
    }

    /** Statuses act at the start of a unit's turn; energy is full again, weapons may roll again. */
    private static void startTurn(CombatUnit unit) {
        // All eight status types, in order.
        for (byte type = 0; type <= 7; type++) {
            if (unit.hasBuff(type)) {
                unit.applyBuff(type);
            }
        }
        if (unit.maxEnergy > 0) {
            unit.energy = unit.maxEnergy;
            unit.updateEnergyBar();
        }
        for (int i = 0; unit.weapons != null && i < unit.weapons.length; i++) {
            if (unit.weapons[i] != null) {
                unit.weapons[i].triggered = false;
            }
        }
    }

    /** At the end of its turn each of the unit's buffs has a turn less; spent ones go. */
    private static void endTurn(CombatUnit unit) {
        // Going from the end keeps lower indexes valid while rows are removed.
        for (int i = unit.buffCount - 1; i >= 0; i--) {
            // Column 3 counts the turns left.
            if (--unit.buffs[i][3] <= 0) {
                Effects.removeStatus(unit, (byte) unit.buffs[i][0]);
                unit.removeBuffAt(i);
            }
        }
    }

    /** The unit fires its weapons, the shot i of weapon i, on its attack animation. */
    private static void attack(CombatUnit unit, int shots) {
        for (int i = 0; i < shots; i++) {
            unit.frameIds[i] = (byte) i;
        }
        unit.attackCount = shots;
        unit.inCombat = true;
        unit.setState((byte) 7);
    }

    /** The bag's weapons (each with its battle data) and, unless silenced, its items. */
    private void listChoices(CombatUnit hero) {
        Vector list = new Vector();
        int weapons = 0;
        // Only cells 0 to 63 are scanned. Weapons go to the front in cell order; items follow.
        for (byte slot = 0; slot < 64; slot++) {
            Item3 item = Inventory2.getInstance().getItem(0, slot);
            // Equipment with no table 11 row, or at durability 0, cannot be picked.
            if (item instanceof Equipment && item.getWeaponData() != null && ((Equipment) item).durability > 0) {
                list.insertElementAt(item, weapons++);
            } else if (item instanceof Item2 && hero.canSkill) {
                list.addElement(item);
            }
        }
        if (weapons == 0) {
            // So choices is never empty and choices[choice] always exists.
            list.insertElementAt(issued, 0);
        }
        choices = new Item3[list.size()];
        list.copyInto(choices);
        choice = 0;
    }

    /** Fires the picked weapon, or throws the picked item, at the aim, and tells the server. */
    private void fire() {
        CombatUnit hero = GameState.mainPlayer;
        Item3 item = choices[choice];
        shotAngle = aim(hero);
        shotPower = power;
        hero.directions[0] = (short) shotAngle;
        hero.powers[0] = (short) shotPower;
        // -1 tells 514 that no item is used.
        GameState.usedItemIndex = item instanceof Item2 ? item.slot : -1;
        GameState.selectedSkill = (short) item.id;
        // 513 and 514 go out before the item is used or the weapon is set.
        play(true);
        if (item instanceof Item2) {
            // an item kept in hand (a buff) is not thrown
            if (hero.useItem((Item2) item, true)) {
                return;
            }
            hero.removeItemAt(hero.itemCount - 1);
            hero.skill = (Item2) item;
            hero.attackMode = 2;
            // startTurn accepts a hero with no weapons.
            hero.weapons = null;
        } else {
            item.triggered = false;
            hero.weapons = new Equipment[] {(Equipment) item};
            hero.turnEnded = true;
        }
        attack(hero, 1);
    }

    /** The aim in degrees: elevation above the way the hero faces (y points down). */
    private int aim(CombatUnit hero) {
        // Facing 1 at 45 gives 315 (up and right, since y points down); facing 0 gives 225 (up and
        // left).
        return hero.facing == 1 ? 360 - elevation : 180 + elevation;
    }

    /** 513 where the own hero stands, then 514 what it does. */
    private void play(boolean fire) {
        CombatUnit hero = GameState.mainPlayer;
        hero.tileX = (short) (hero.posX >> 7);
        hero.tileY = (short) (hero.posY >> 7);
        hero.hp = hero.getLife();
        hero.mp = hero.energy;
        hero.attacking = fire;
        GameState.targetIndex = -1;
        NetMessages.sendMessage(513);
        NetMessages.sendMessage(514);
        ownTurn = false;
        acting = true;
    }

    private void keys() {
        CombatUnit hero = GameState.mainPlayer;
        if (BaseCanvas.isKeyHeld(GameCanvas.keyMaskUp)) {
            // The elevation stays within 0 to 90.
            elevation = Math.min(90, elevation + 1);
        }
        if (BaseCanvas.isKeyHeld(GameCanvas.keyMaskDown)) {
            elevation = Math.max(0, elevation - 1);
        }
        // Left wins when both are held.
        int walk = BaseCanvas.isKeyHeld(GameCanvas.keyMaskLeft) ? -1 : BaseCanvas.isKeyHeld(GameCanvas.keyMaskRight) ? 1 : 0;
        if (walk != 0) {
            // The hero turns even when it cannot walk.
            hero.setFacing((byte) (walk > 0 ? 1 : 0));
        }
        // Walking needs energy for each frame; a falling hero (state 2) cannot walk.
        if (walk != 0 && hero.canMove && hero.state != 2 && hero.drainEnergy()) {
            hero.velX = walk * GameState.playerSpeed;
            if (hero.state != 4) {
                hero.setState((byte) 4);
            }
        } else if (hero.state == 4) {
            // Letting go stops the walk's speed only; the state is left to settle and update.
            hero.velX = 0;
        }
        // Only one of these acts per frame, in this order.
        if (BaseCanvas.isKeyPressed(0x20000)) {
            choice = (choice + 1) % choices.length;
        } else if (BaseCanvas.isKeyPressed(0x40000)) {
            GameState.usedItemIndex = -1;
            play(false);
        } else if (BaseCanvas.isKeyPressed(0x10000)) {
            // Passing sends 513 and 514 without firing.
            GameState.usedItemIndex = -1;
            escapeRequested = true;
            // Fleeing sends only 514 and leaves acting false, so this screen sends no 516 for the
            // turn.
            NetMessages.sendMessage(514);
            ownTurn = false;
        } else if (BaseCanvas.isKeyHeld(0x4000 | 0x20)) {
            // +2 per frame, capped at 100: 50 frames to full power.
            charging = true;
            power = Math.min(100, power + 2);
        } else if (charging) {
            // The first frame without the key held fires.
            charging = false;
            fire();
        }
    }

    /**
     * Keeps a unit on the map: a wall stops it unless it can climb one tile, open ground under it
     * makes it fall, a fall ends on ground, and the map's bottom kills.
     */
    private static void settle(CombatUnit unit) {
        AnimationSet map = GameState.map;
        if (unit.hidden) {
            return;
        }
        // A tile is 16 px, 2048 in fixed point; this keeps the unit inside the last column.
        int right = (map.cols << 11) - 1;
        unit.posX = Math.max(0, Math.min(right, unit.posX));
        // The test point is 1 px (128) above the feet.
        if (unit.posX != unit.lastX && map.isSolid(unit.posX, unit.posY - 128)) {
            int top = (unit.posY - 128) >> 11 << 11;
            // A wall higher than one tile, or blocked just above its top, sends the unit back.
            // Otherwise the unit steps up onto it.
            if (unit.posY - top > 2048 || map.isSolid(unit.posX, top - 128)) {
                unit.posX = unit.lastX;
            } else {
                unit.posY = top;
            }
        }
        // Below the last row the unit is out of the battle for good.
        if (unit.posY >= map.rows << 11) {
            unit.hidden = true;
            unit.setState((byte) 8);
            return;
        }
        boolean ground = map.isSolid(unit.posX, unit.posY);
        if (unit.state == 2) {
            // A fall ends only while moving down or still, with the feet snapped to the tile's
            // top.
            if (ground && unit.velY >= 0) {
                unit.posY = unit.posY >> 11 << 11;
                unit.setState((byte) 3);
            }
        } else if (!ground && unit.state != 8) {
            // A unit in state 8 never starts falling.
            unit.setState((byte) 2);
        }
    }

    /** No shell flies and no unit walks, falls, attacks or is pushed. */
    private boolean atRest() {
        for (int i = 0; i < units.length; i++) {
            CombatUnit unit = units[i];
            if (unit.shells != null && unit.shellCount > 0 || unit.inCombat) {
                return false;
            }
            if (unit.state == 2 || unit.state == 4 || unit.state == 7 || unit.state >= 18 && unit.state <= 27) {
                return false;
            }
        }
        return true;
    }

    /** One frame of the battle; a turn that has rested for 8 frames ends and 516 reports it. */
    private void step() {
        for (int i = 0; i < units.length; i++) {
            units[i].update();
            settle(units[i]);
        }
        for (int i = 0; i < units.length; i++) {
            units[i].updateShells();
        }
        // Once the server has ended the battle, no turn ends here.
        if (acting && winner < 0) {
            // Any frame with movement starts the count again; it takes 8 rested frames in a row.
            restTicks = atRest() ? restTicks + 1 : 0;
            // Equal to 8 and acting cleared, so 516 goes out once per turn.
            if (restTicks == 8) {
                acting = false;
                endTurn(current);
                NetMessages.sendMessage(516);
            }
        }
    }

    private void finish() {
        units = null;
        current = null;
        choices = null;
        ownTurn = false;
        acting = false;
        winner = -1;
        GameState.battlePhase = 0;
        GameState.team1Count = 0;
        GameState.team2Count = 0;
        GameState.team3Count = 0;
        GameState.shieldCount = 0;
        Effects.clear();
        if (worldPlayer != null) {
            // The world's player is back for the screens after the battle.
            GameState.mainPlayer = worldPlayer;
            worldPlayer = null;
        }
    }

    public void changeState(byte state) {
        screenState = state;
        BaseCanvas.clearComponents();
    }

    public void paintScreen(Graphics g) {
        if (units == null) {
            GameCanvas.fillRectArea(g, 0, null);
            return;
        }
        if (ownTurn) {
            // Keys are handled before step, so input moves the hero in the same frame.
            keys();
        }
        step();
        paintBattle(g);
        // The result's countdown runs only while the screen paints.
        if (winner >= 0 && --endTicks <= 0) {
            finish();
            BaseCanvas.instance.switchScreen(BaseCanvas.instance.introScreen, (byte) 1, (byte) -1);
        }
    }

    private void paintBattle(Graphics g) {
        AnimationSet map = GameState.map;
        CombatUnit hero = GameState.mainPlayer;
        // The camera follows the unit whose turn it is. A flying shell wins, the last unit's first
        // shell.
        int focus = (current != null ? current : hero).posX;
        for (int i = 0; i < units.length; i++) {
            if (units[i].shells != null && units[i].shellCount > 0) {
                focus = units[i].shells[0].posX;
            }
        }
        // Map width in pixels is cols × 16; the view is 240 wide.
        GameState.camera.follow(focus >> 7, 240, map.cols << 4);
        int x = GameState.camera.x;
        GameCanvas.fillRectArea(g, 0x87ceeb, null);
        for (int row = 0; row < map.rows; row++) {
            // Only the columns in view are drawn.
            for (int col = x >> 4; col < map.cols && col <= (x + 240) >> 4; col++) {
                byte tile = map.tiles[row][col];
                if (tile != 0) {
                    g.setColor(tile == 2 ? 0x6b8e23 : tile == 9 ? 0x555555 : 0x8b5a2b);
                    g.fillRect((col << 4) - x, MAP_TOP + (row << 4), 16, 16);
                }
            }
        }
        g.setColor(0x00c0ff);
        for (int i = 0; i < GameState.shieldCount; i++) {
            Shield shield = GameState.shields[i];
            int r = shield.radius;
            g.drawArc((shield.posX >> 7) - x - r, MAP_TOP + (shield.posY >> 7) - r, r << 1, r << 1, 0, 360);
        }
        for (int i = 0; i < units.length; i++) {
            CombatUnit unit = units[i];
            unit.paint(g, -x, MAP_TOP);
            if (!unit.hidden && unit.state != 8) {
                g.setColor(unit.warTeam == hero.warTeam ? 0x00c000 : 0xe00000);
                // The bar is lifePercent pixels wide, 40 px above the feet.
                g.fillRect((unit.posX >> 7) - x - 12, MAP_TOP + (unit.posY >> 7) - 40, unit.lifePercent, 3);
            }
            unit.drawShells(g, x, -MAP_TOP);
        }
        Effects.paint(g, x, -MAP_TOP);
        if (ownTurn) {
            int angle = aim(hero);
            int aimX = (hero.posX >> 7) - x;
            int aimY = MAP_TOP + (hero.posY >> 7) - 10;
            g.setColor(0xffffff);
            g.drawLine(aimX, aimY, aimX + (24 * GameState.cos(angle) >> 14), aimY + (24 * GameState.sin(angle) >> 14));
        }
        g.setColor(0x203040);
        // Drawn after the map so the bars cover anything drawn outside it.
        g.fillRect(0, 0, 240, MAP_TOP);
        g.fillRect(0, MAP_TOP + (map.rows << 4), 240, 320);
        if (current != null) {
            GameState.drawText(g, current.name + " " + GameState.round, 4, 4, 0xffffff, Graphics.TOP | Graphics.LEFT);
        }
        GameState.drawText(g, " Gio " + GameState.wind, 236, 4, 0xffffff, Graphics.TOP | Graphics.RIGHT);
        int bottom = MAP_TOP + (map.rows << 4) + 2;
        g.setColor(0xffd700);
        // Power 0 to 100 is drawn over 60 px: 50 gives 30 px.
        g.fillRect(4, bottom + 16, power * 60 / 100, 4);
        g.setColor(0x3080ff);
        g.fillRect(4, bottom + 22, hero.energyPercent, 4);
        GameState.drawText(g, " Goc " + elevation, 4, bottom, 0xffffff, Graphics.TOP | Graphics.LEFT);
        if (ownTurn) {
            GameState.drawText(g, choices[choice].getName(), 236, bottom, 0xffffff, Graphics.TOP | Graphics.RIGHT);
            TradeScreen.drawSoftKeys(g, " Doi", " Bo luot");
        }
        if (winner >= 0) {
            GameState.drawText(g, winner == hero.warTeam ? " Thang" : " Thua", 120, 140, 0xffff00, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void handleAction(byte category, byte action) {
    }

    public void loadSavedData(byte state) {
    }

    public void clearResources(byte state) {
    }

    public void handleKeyCode(byte category) {
    }

    public void handleEvent(byte state, byte next, int step) {
    }
}
