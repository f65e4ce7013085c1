import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle. First the whole job: the MIDlet (Emulator) logged in on the stand-in server
 * and in the world, the battle taken from the world's menu, the own turns played with the keys
 * (aimed as the stand-in aims its monsters) until the stand-in names a winner and the world is
 * back. Then the rules on their own: damage, statuses and buffs, a shell's flight and impact, the
 * ground it breaks and the blast's falloff.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * The tests run in name order and share GameState statics. a1 needs the fresh world, and every
     * later test first calls battleRules to reset what the one before it changed.
     */
    static GameServer server;
    static GameCanvas canvas;
    static Icon unitSheet;

    @BeforeClass
    public static void start() throws Exception {
        // The account line is name|password|playerId|role, the same format ChatTest writes.
        java.io.File accounts = java.io.File.createTempFile("accounts", ".txt");
        accounts.deleteOnExit();
        java.nio.file.Files.write(accounts.toPath(), "fighter|secret1|1000|1,Anh,0,0,1,0,0,0,0\n".getBytes("UTF-8"));
        System.setProperty("accounts", accounts.getPath());
        // ChatTest also uses port 5001, so stop() must close this server before another class
        // starts its own.
        server = GameServer.start(5001);
        Emulator.start();
        canvas = Emulator.canvas;
        assertTrue(Emulator.enterWorld("fighter", "secret1"));
        unitSheet = new Icon("unit.spk");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Press, hold and release run under the canvas lock, so nothing else acts on the canvas in
     * between. The extra frame lets the release take effect before the next key.
     */
    static void hold(int key, int frames) {
        synchronized (canvas) {
            canvas.keyPressed(key);
            Emulator.frames(frames);
            canvas.keyReleased(key);
            Emulator.frames(1);
        }
    }

    /** The own turn: face the nearest monster, aim where its shell comes down on it, and fire. */
    static void shoot(LobbyScreen battle) {
        CombatUnit hero = GameState.mainPlayer;
        CombatUnit target = null;
        for (int i = 0; i < battle.units.length; i++) {
            CombatUnit unit = battle.units[i];
            // Nearness is by x distance only. Ties keep the earlier unit.
            boolean nearer = target == null || Math.abs(unit.posX - hero.posX) < Math.abs(target.posX - hero.posX);
            // State 8 is a dead unit (a3 sees it after a lethal hit). At least one living enemy
            // must remain, or target stays null.
            if (unit.warTeam != hero.warTeam && unit.state != 8 && nearer) {
                target = unit;
            }
        }
        // -4 turns toward larger x and -3 toward smaller x.
        Emulator.press(target.posX > hero.posX ? -4 : -3);
        // These defaults stay only if no candidate's miss falls below Integer.MAX_VALUE.
        int bestElevation = 45;
        int bestPower = 50;
        int miss = Integer.MAX_VALUE;
        for (int elevation = 10; elevation <= 80; elevation++) {
            // For example, elevation 45 gives angle 315 when facing 1 and 225 otherwise.
            int angle = hero.facing == 1 ? 360 - elevation : 180 + elevation;
            // The muzzle start uses the hero's whole-pixel position plus an offset along the
            // angle. The multiply binds before the shift.
            int x = ((hero.posX >> 7) << 7) + (20 * GameState.cos(angle) >> 7);
            // The subtraction binds before the shift, so this starts 10 px above the hero's
            // whole-pixel y.
            int y = ((hero.posY >> 7) - 10 << 7) + (20 * GameState.sin(angle) >> 7);
            for (int power = 2; power <= 100; power += 2) {
                int vx = power * GameState.cos(angle) >> 10;
                int vy = power * GameState.sin(angle) >> 10;
                int land = BattleServer.land(x, y, vx, vy, target.posY - (10 << 7), GameState.wind);
                // Strict less-than keeps the lowest elevation and then the lowest power among
                // equal misses.
                if (Math.abs(land - target.posX) < miss) {
                    miss = Math.abs(land - target.posX);
                    bestElevation = elevation;
                    bestPower = power;
                }
            }
        }
        // -1 raises and -2 lowers the elevation one step per held frame. The assert below checks
        // that exactly.
        if (bestElevation != battle.elevation) {
            hold(bestElevation > battle.elevation ? -1 : -2, Math.abs(bestElevation - battle.elevation));
        }
        assertEquals(bestElevation, battle.elevation);
        // Power is searched in steps of 2 so that it maps onto whole frames of -5. For example,
        // power 50 means 25 frames.
        hold(-5, bestPower / 2);
    }

    @Test
    public void a1BattleFromTheWorldMenuIsPlayedToAWinnerAndTheWorldComesBack() throws Exception {
        CombatUnit worldPlayer = GameState.mainPlayer;
        final LobbyScreen battle = canvas.lobbyScreen;
        // -6 opens the world menu. Four -2 presses reach the battle entry, and -5 picks it.
        Emulator.press(-6);
        for (int i = 0; i < 4; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        assertTrue(Emulator.until(() -> canvas.currentScreen == battle && battle.ownTurn));
        CombatUnit[] units = battle.units;
        // One player against two monsters, with the player first.
        assertEquals(3, units.length);
        assertSame(units[0], GameState.mainPlayer);
        assertEquals(1, GameState.team1Count);
        assertEquals(2, GameState.team2Count);
        assertEquals(1, GameState.battlePhase);
        int[] startLife = new int[units.length];
        for (int i = 0; i < units.length; i++) {
            startLife[i] = units[i].getLife();
        }
        int winner = -1;
        int shots = 0;
        int potions = Inventory2.getInstance().countItem(1);
        // The 20000-frame cap ends a battle that never finishes. Normally the loop stops when the
        // battle screen is left.
        for (int i = 0; i < 20000 && canvas.currentScreen == battle; i++) {
            if (battle.ownTurn) {
                // the first turn throws a small potion: the left soft key goes past the weapons
                while (shots == 0 && !(battle.choices[battle.choice] instanceof Item2)) {
                    // This loop ends only if an Item2 is among the choices.
                    Emulator.press(-6);
                }
                shoot(battle);
                shots++;
            }
            // The winner is caught while the battle screen is still current.
            if (battle.winner >= 0) {
                winner = battle.winner;
            }
            Emulator.frames(1);
            // The short sleep lets the server and emulator threads run between frames.
            Thread.sleep(1);
        }
        assertSame(canvas.introScreen, canvas.currentScreen);
        assertTrue(shots > 0);
        assertTrue(potions > 0);
        // Exactly one potion, the one thrown on the first turn, is used up.
        assertEquals(potions - 1, Inventory2.getInstance().countItem(1));
        assertTrue(winner == 0 || winner == 1);
        // the losing side has no life left; some monster was hurt
        for (int i = 0; i < units.length; i++) {
            if (units[i].warTeam != winner) {
                assertEquals(0, units[i].getLife());
            }
        }
        // units[1] and units[2] are the monsters.
        assertTrue(units[1].getLife() < startLife[1] || units[2].getLife() < startLife[2]);
        assertSame(worldPlayer, GameState.mainPlayer);
        assertEquals(0, GameState.battlePhase);
    }

    /** A monster of table 10 at a level, with its weapons, standing at x, y pixels. */
    static CombatUnit monster(int template, int level, int x, int y) {
        // The unit has no spawn info. The test sets everything it needs below.
        CombatUnit unit = new CombatUnit((SpawnInfo) null, (byte) 0);
        unit.init((UnitTemplate) ResourceManager.getInstance().getRecord((byte) 10, template, false), (short) level);
        // The first slot's weapon is the only weapon and is equipped.
        unit.weapons = new Equipment[] {unit.selectSlot(0)};
        unit.weaponCount = 1;
        unit.equipWeapon(unit.weapons[0], true);
        unit.setIcon(unitSheet, 3);
        // Positions are kept in 1/128 px, so x << 7.
        unit.posX = x << 7;
        unit.posY = y << 7;
        unit.updateLifeBar();
        return unit;
    }

    static void battleRules() {
        // Duration entry 0 gives the poison's 3 turns that a3 checks.
        GameState.statusNames = new String[] {"a", "b", "c", "d", "e", "f", "g", "h"};
        GameState.statusDurations = new int[] {3, 2, 2, 1, 2, 2, 2, 2};
        GameState.lifeBarWidth = 24;
        GameState.shellSheet = new Icon("shell.spk");
        GameState.explosionIcon = new Icon("explosion.spk");
        GameState.shieldCount = 0;
        GameState.gravity = 48;
        // Wind is reset to 0 because a4 sets it to 5.
        GameState.wind = 0;
    }

    static int[] damages(CombatUnit attacker, CombatUnit target, int multiplier) {
        Shell shell = new Shell();
        shell.playerSlot = 0;
        int[] range = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        // 200 rolls are enough to see both ends of the spread. a2 relies on the minimum being
        // below the maximum.
        for (int i = 0; i < 200; i++) {
            int damage = CombatUnit.computeDamage(attacker, target, shell, multiplier);
            range[0] = Math.min(range[0], damage);
            range[1] = Math.max(range[1], damage);
        }
        return range;
    }

    @Test
    public void a2DamageFollowsLevelAndTheRatioOfPowerToDefenceWithItsSpreadAndBuffs() {
        battleRules();
        // slot damage 60 + 256 * 10 / 128 = 80 against defence 80: ratio 128, 15 * 128 * 4 * 128 >> 14 = 60
        CombatUnit attacker = monster(1, 10, 0, 0);
        CombatUnit target = monster(1, 10, 0, 0);
        // attributes[12] is the defence.
        target.attributes[12] = 80;
        int[] range = damages(attacker, target, 128);
        assertTrue(range[0] >= 57 && range[1] <= 62 && range[0] < range[1]);
        // half the share, half the damage
        range = damages(attacker, target, 64);
        assertTrue(range[0] >= 29 && range[1] <= 31);
        // buff 17 raises defence to 120 (ratio 85, 39); with buff 5 too, 60 (ratio 170, 79)
        target.addBuff((byte) 17, 1, 0, 3);
        range = damages(attacker, target, 128);
        assertTrue(range[0] >= 37 && range[1] <= 40);
        target.addBuff((byte) 5, 1, 0, 3);
        range = damages(attacker, target, 128);
        assertTrue(range[0] >= 75 && range[1] <= 83);
        target.clearBuffs();
        // the ratio stops at 4: 15 * 512 * 4 * 128 >> 14 = 240; hitting oneself does a quarter
        target.attributes[12] = 1;
        range = damages(attacker, target, 128);
        assertTrue(range[0] >= 225 && range[1] <= 254);
        attacker.attributes[12] = 1;
        range = damages(attacker, attacker, 128);
        assertTrue(range[0] >= 56 && range[1] <= 63);
        // under 10 becomes 2 to 9: level 0 at the least ratio, 5 * 32 * 4 * 128 >> 14 = 5
        CombatUnit weak = monster(1, 0, 0, 0);
        target.attributes[12] = 30000;
        range = damages(weak, target, 128);
        assertTrue(range[0] >= 2 && range[1] <= 9);
    }

    @Test
    public void a3StatusesComeOnAChanceReplaceEachOtherAndBuffsTurnHitsIntoHealing() {
        battleRules();
        CombatUnit attacker = monster(1, 10, 0, 0);
        CombatUnit target = monster(1, 10, 0, 0);
        // With maxLife 1000 the poison's eighth is 125.
        target.maxLife = 1000;
        target.setLife(1000);
        int life = target.getLife();
        // A chance of 0 never applies the status, and a chance of 1000 always does.
        target.receiveHit(10, (short) 0, 0, attacker, false);
        assertEquals(life - 10, target.getLife());
        assertEquals(0, target.buffCount);
        // a certain poison: an eighth of the target's life a turn, for the table's 3 turns
        target.receiveHit(10, (short) 0, 1000, attacker, false);
        assertEquals(1, target.buffCount);
        // In a buff row, [0] is the status, [2] the amount and [3] the turns left.
        assertEquals(target.maxLife >> 3, target.buffs[0][2]);
        assertEquals(3, target.buffs[0][3]);
        life = target.getLife();
        target.applyBuff((byte) 0);
        assertEquals(life - (target.maxLife >> 3), target.getLife());
        // a root replaces the poison, keeps the unit in place, and lets go when removed
        target.receiveHit(10, (short) 1, 1000, attacker, false);
        assertEquals(1, target.buffCount);
        assertEquals(1, target.buffs[0][0]);
        target.applyBuff((byte) 1);
        assertTrue(!target.canMove);
        target.removeBuffAt(0);
        assertTrue(target.canMove);
        // poison never kills
        target.addBuff((byte) 0, 1, 500, 3);
        target.setLife(1);
        target.applyBuff((byte) 0);
        assertEquals(1, target.getLife());
        target.clearBuffs();
        // buff 18 turns two hits into healing, then is gone
        target.setLife(100);
        target.addBuff((byte) 18, 1, 2, 5);
        // Status -1 means the hit carries none.
        target.receiveHit(30, (short) -1, 0, attacker, false);
        target.receiveHit(30, (short) -1, 0, attacker, false);
        // 100 + 30 + 30 = 160.
        assertEquals(160, target.getLife());
        assertTrue(!target.hasBuff((byte) 18));
        // a critical hit adds a quarter; a lethal one kills and clears the statuses
        target.receiveHit(40, (short) -1, 0, attacker, true);
        // 40 plus a quarter is 50, so 160 - 50 = 110.
        assertEquals(110, target.getLife());
        // This buff is there only to show that the lethal hit clears it.
        target.addBuff((byte) 6, 1, 0, 2);
        target.receiveHit(500, (short) -1, 0, attacker, false);
        assertEquals(0, target.getLife());
        assertEquals(8, target.state);
        assertEquals(0, target.buffCount);
    }

    /** An open map of cols x rows tiles, solid from row ground down. */
    static void map(int cols, int rows, int ground) {
        GameState.map = new AnimationSet(cols, rows);
        for (int row = ground; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                GameState.map.tiles[row][col] = 1;
            }
        }
        // The counts are zeroed so a blast sees only the units the test places.
        GameState.team1 = new Entity[4];
        GameState.team1Count = 0;
        GameState.team2Count = 0;
        GameState.team3Count = 0;
    }

    @Test
    public void a4ShellsFlyInEightStepsThenTakeGravityAndWindAndStopOnTheGround() {
        battleRules();
        map(40, 20, 15);
        GameState.wind = 5;
        CombatUnit owner = monster(1, 1, 0, 0);
        Shell shell = Shell.spawnShell(owner, 0, 100 << 7, 50 << 7, 800, -600, 323, false, 0, 0, 0, true, false, 0);
        shell.update();
        // The first update moves by the starting velocity. Then the wind adds 5 (800 → 805) and
        // gravity adds 48 (-600 → -552).
        assertEquals((100 << 7) + 800, shell.posX);
        assertEquals((50 << 7) - 600, shell.posY);
        assertEquals(805, shell.velX);
        assertEquals(-552, shell.velY);
        // straight flight (mode 3) takes neither
        shell.mode = 3;
        shell.update();
        assertEquals(805, shell.velX);
        assertEquals(-552, shell.velY);
        // falling onto the ground (row 15, y 240 px) it hits and enters its explosion state
        Shell falling = Shell.spawnShell(owner, 0, 100 << 7, 230 << 7, 0, 1024, 90, false, 0, 0, 0, true, false, 0);
        falling.update();
        falling.update();
        // The explosion state's value is the owner's stunTimer.
        assertEquals(owner.stunTimer, falling.state);
        assertTrue(falling.posY >= 240 << 7);
        // below the map it just vanishes
        Shell lost = Shell.spawnShell(owner, 0, 100 << 7, 330 << 7, 0, 2048, 90, false, 0, 0, 0, true, false, 0);
        lost.update();
        assertTrue(lost.exploded);
        assertEquals(0, lost.state);
    }

    @Test
    public void a5TheBlastBreaksTheGroundInItsCircleAndHurtsLessTowardsItsEdge() {
        battleRules();
        // The ground starts at row 10, that is 160 px. Units stand at y 165.
        map(40, 20, 10);
        CombatUnit attacker = monster(1, 10, 20, 20);
        attacker.warTeam = 1;
        // no critical hits: the roll must be at most 10 - 20
        attacker.attributes[9] = -20;
        // near sits at the blast centre, edge is 24 px off, and away is 70 px off, beyond the
        // blast.
        CombatUnit near = monster(1, 10, 300, 165);
        CombatUnit edge = monster(1, 10, 324, 165);
        CombatUnit away = monster(1, 10, 370, 165);
        GameState.team1[0] = near;
        GameState.team1[1] = edge;
        GameState.team1[2] = away;
        GameState.team1Count = 3;
        for (int i = 0; i < 3; i++) {
            ((CombatUnit) GameState.team1[i]).maxLife = 1000;
            ((CombatUnit) GameState.team1[i]).setLife(1000);
        }
        int[] life = {near.getLife(), edge.getLife(), away.getLife()};
        // a shell in the near unit's body at (300, 155) hits it, and blasts on the next tick
        Shell shell = Shell.spawnShell(attacker, 0, 300 << 7, 155 << 7, 0, 0, 0, false, 0, 0, 0, true, false, 0);
        shell.update();
        // The first update is the hit. The blast comes on the second.
        assertEquals(attacker.stunTimer, shell.state);
        // The tiles are copied after the hit and before the blast, so only the blast's changes are
        // compared.
        byte[][] before = new byte[20][];
        for (int row = 0; row < 20; row++) {
            before[row] = GameState.map.tiles[row].clone();
        }
        shell.update();
        int nearLoss = life[0] - near.getLife();
        int edgeLoss = life[1] - edge.getLife();
        // the edge unit's centre is 24 px (the blast radius) off: 96 of 128 parts
        assertTrue(nearLoss > 0 && edgeLoss > 0 && edgeLoss < nearLoss);
        assertEquals(96.0 / 128, (double) edgeLoss / nearLoss, 0.1);
        assertEquals(life[2], away.getLife());
        // tiles whose centres are within 24 px of the blast are broken, and only those
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 40; col++) {
                // A tile's centre is its 16 px cell plus 8.
                int dx = col * 16 + 8 - 300;
                int dy = row * 16 + 8 - 155;
                byte expected = dx * dx + dy * dy <= 24 * 24 ? 0 : before[row][col];
                assertEquals("tile " + row + "," + col, expected, GameState.map.tiles[row][col]);
            }
        }
        // Tile (10,18) has its centre at (296,168): 16 + 169 = 185 ≤ 576. It must change, so the
        // loop above cannot pass on an unbroken map.
        assertNotEquals(before[10][18], GameState.map.tiles[10][18]);
        // the blast runs once, then the explosion plays out
        shell.update();
        assertEquals(nearLoss, life[0] - near.getLife());
        // The explosion gets at most 10 updates to finish.
        for (int i = 0; i < 10 && !shell.exploded; i++) {
            shell.update();
        }
        assertTrue(shell.exploded);
        assertNotNull(GameState.explosionIcon);
    }

    @Test
    public void a6AThrownItemBlastsWithItsOwnStatusForSure() {
        battleRules();
        map(40, 20, 15);
        // 128 is the whole share, as the multiplier in a2.
        GameState.itemDamageScale = new int[25];
        java.util.Arrays.fill(GameState.itemDamageScale, 128);
        // the thrower last held a gun with no status of its own, and throws as LobbyScreen.fire
        // makes it: no weapons in hand, the bomb (battle type 1, its status lasting its bonus of
        // 2 turns) as its skill, mode 2
        CombatUnit thrower = monster(1, 10, 20, 240);
        thrower.warTeam = 1;
        thrower.weapons = null;
        thrower.skill = new Item2(7, 1);
        thrower.attackMode = 2;
        CombatUnit target = monster(1, 10, 300, 240);
        target.maxLife = 1000;
        target.setLife(1000);
        GameState.team1[0] = target;
        GameState.team1Count = 1;
        // The shell starts at 230 px with no velocity, just above the target at 240. Like a5, the
        // first update hits and the second blasts.
        Shell shell = Shell.spawnFallingShell(thrower, null, 300 << 7, 230 << 7, 0, 0, 0, false, 10, thrower.skill, false, 0);
        shell.update();
        shell.update();
        assertTrue(target.getLife() < 1000);
        assertTrue(target.hasBuff((byte) 1));
        assertEquals(2, target.buffs[0][3]);
        // a thrower still holding weapons: the falling shell has no weapon slot to knock back with
        thrower.weapons = new Equipment[] {thrower.selectSlot(0)};
        int life = target.getLife();
        shell = Shell.spawnFallingShell(thrower, null, 300 << 7, 230 << 7, 0, 0, 0, false, 10, thrower.skill, false, 0);
        shell.update();
        shell.update();
        assertTrue(target.getLife() < life);
    }
}
