/*
 * Stand-in battle of the stand-in game server. Like GameServer it is NOT the real server: a plain
 * local substitute that speaks the client's battle messages (group 2, see LobbyScreen) so the
 * battle can be run and tested. One battle per connection: the player's hero (team 0) against
 * two monsters of table 10 (team 1) on a ground it makes up. The client plays every shot; the
 * stand-in keeps the turns, aims the monsters itself by flying their shells as the client flies
 * them (Shell: 8 sub-steps of v >> 3 a tick, then gravity and wind), and ends the battle when the
 * status the client reports (516) leaves a side with no life.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class BattleServer {

    // the ground in 16-pixel tiles, the pull down and the most wind (fixed point a tick)
    static final int COLS = 40, ROWS = 15, GRAVITY = 48, MAX_WIND = 6;
    // turns each status (0 poison .. 7) lasts
    static final int[] DURATIONS = {3, 2, 2, 1, 2, 2, 2, 2};
    static final int HERO = 5;
    private static final Map<GameServer.Conn, Fight> fights = new HashMap<>();

    /** A unit: its team, kind (5 hero, 0 monster), monster row, level, shots a turn, place, life. */
    static final class Unit {
        int team, kind, template, level, shots = 1, x, y, life;
    }

    static final class Fight {
        final Random random = new Random();
        final int[] surface = new int[COLS];
        final List<Unit> units = new ArrayList<>();
        int round, turn, wind;
    }

    /** 278: a battle for the role the connection plays. */
    static synchronized void start(GameServer server, GameServer.Conn from) {
        GameServer.Role role = from.role;
        if (role == null) {
            return;
        }
        Fight f = new Fight();
        for (int c = 0, row = 9; c < COLS; c++) {
            row = Math.max(7, Math.min(11, row + f.random.nextInt(3) - 1));
            f.surface[c] = row;
        }
        Unit hero = place(f, 4);
        hero.kind = HERO;
        hero.level = role.level;
        hero.life = 192 + (10 << 1) + 8 * role.level;
        try {
            List<String[]> monsters = GameServer.table(10);
            for (int i = 0; i < 2; i++) {
                String[] m = monsters.get(f.random.nextInt(monsters.size()));
                Unit u = place(f, 20 + 6 * i);
                u.team = 1;
                u.template = Integer.parseInt(m[0]);
                u.level = role.level;
                u.life = Integer.parseInt(m[2]) + (Integer.parseInt(m[3]) * role.level >> 7);
                u.shots = 0;
                while (u.shots < 4 && Integer.parseInt(m[15 + u.shots]) != 0) {
                    u.shots++;
                }
            }
        } catch (IOException ex) {
            GameServer.log("battle: " + ex);
            return;
        }
        GameServer.Buf b = new GameServer.Buf();
        b.write(0);
        b.write(0);
        for (int d : DURATIONS) {
            b.write(d);
        }
        b.intLE(f.random.nextInt());
        b.shortLE(GRAVITY);
        b.shortLE(0);
        b.shortLE(COLS);
        b.shortLE(ROWS);
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                b.write(r < f.surface[c] ? 0 : r == f.surface[c] ? 2 : 1);
            }
        }
        b.write(f.units.size());
        for (Unit u : f.units) {
            b.write(u.team);
            b.write(u.kind);
            b.shortLE(u.x);
            b.shortLE(u.y);
            if (u.kind == HERO) {
                // Item4's record, then loadPlayer's: 32 attributes, life, base HP, AP, DP, level
                GameServer.writeRole(b, role);
                for (int i = 0; i < 32; i++) {
                    b.shortLE(0);
                }
                b.intLE(u.life);
                b.shortLE(10);
                b.shortLE(10);
                b.shortLE(10);
                b.shortLE(role.level);
                b.shortLE(1); // the wooden gun of table 4
            } else {
                b.shortLE(u.template);
                b.shortLE(u.level);
            }
        }
        b.write(0);
        fights.put(from, f);
        from.tell(33281, b);
        GameServer.log("battle of " + role.name + " starts");
        turn(from, f, 0);
    }

    private static Unit place(Fight f, int col) {
        Unit u = new Unit();
        u.x = col * 16 + 8;
        u.y = f.surface[col] * 16;
        f.units.add(u);
        return u;
    }

    /**
     * 513 where the hero went, 514 what it did (0 fire, 1 pass, 2 flee; the bag cell of the item
     * thrown), 516 the status once a turn rested.
     */
    static synchronized void handle(GameServer server, GameServer.Conn from, int id, DataInputStream in) throws IOException {
        Fight f = fights.get(from);
        if (f == null) {
            return;
        }
        GameServer.readIntLE(in);
        switch (id) {
        case 513: {
            int n = in.readByte();
            for (int i = 0; i < n; i++) {
                GameServer.readShortLE(in);
            }
            f.units.get(0).x = GameServer.readShortLE(in);
            f.units.get(0).y = GameServer.readShortLE(in);
            break;
        }
        case 514: {
            int action = in.readByte();
            int item = in.readByte();
            // the item thrown is used up in the account's bag too
            if (action == 0 && item >= 0 && from.account != null && from.account.items != null && item < from.account.items.size()) {
                synchronized (server) {
                    int[] stack = from.account.items.get(item);
                    if (stack[0] == 1 && --stack[2] <= 0) {
                        from.account.items.remove(item);
                    }
                }
            }
            if (action == 2) {
                end(from, 1);
            }
            break;
        }
        case 516: {
            GameServer.log("battle round " + f.round + ": shot " + GameServer.readShortLE(in) + " deg, power " + GameServer.readShortLE(in));
            int n = in.readByte();
            for (int i = 0; i < n && i < f.units.size(); i++) {
                Unit u = f.units.get(i);
                u.life = GameServer.readIntLE(in);
                u.x = GameServer.readShortLE(in);
                u.y = GameServer.readShortLE(in);
            }
            if (!alive(f, 1)) {
                end(from, 0);
            } else if (!alive(f, 0)) {
                end(from, 1);
            } else {
                int next = f.turn;
                do {
                    next = (next + 1) % f.units.size();
                } while (f.units.get(next).life <= 0);
                turn(from, f, next);
            }
            break;
        }
        default:
            break;
        }
    }

    private static boolean alive(Fight f, int team) {
        for (Unit u : f.units) {
            if (u.team == team && u.life > 0) {
                return true;
            }
        }
        return false;
    }

    /** 33282: int round, byte unit, short wind, byte n, n x {short angle, short power}. */
    private static void turn(GameServer.Conn from, Fight f, int index) {
        Unit u = f.units.get(index);
        f.turn = index;
        f.round++;
        f.wind = f.random.nextInt(2 * MAX_WIND + 1) - MAX_WIND;
        GameServer.Buf b = new GameServer.Buf();
        b.intLE(f.round);
        b.write(index);
        b.shortLE(f.wind);
        if (u.kind == HERO) {
            b.write(0);
        } else {
            int[] aim = aim(f, u);
            b.write(u.shots);
            for (int i = 0; i < u.shots; i++) {
                b.shortLE(aim[0]);
                b.shortLE(aim[1]);
            }
        }
        from.tell(33282, b);
    }

    /**
     * The angle and power whose shell, fired from the unit's centre (10 px over its feet), comes
     * down nearest the centre of the closest living enemy; the power is then off by up to 3.
     */
    static int[] aim(Fight f, Unit u) {
        Unit target = null;
        for (Unit t : f.units) {
            if (t.team != u.team && t.life > 0 && (target == null || Math.abs(t.x - u.x) < Math.abs(target.x - u.x))) {
                target = t;
            }
        }
        int[] best = {270, 50};
        int miss = Integer.MAX_VALUE;
        for (int e = 15; e <= 75; e += 5) {
            int angle = target.x < u.x ? 180 + e : 360 - e;
            for (int power = 10; power <= 100; power++) {
                int x = land(u.x << 7, u.y - 10 << 7, power * cos(angle) >> 10, power * sin(angle) >> 10, target.y - 10 << 7, f.wind);
                if (Math.abs(x - (target.x << 7)) < miss) {
                    miss = Math.abs(x - (target.x << 7));
                    best = new int[] {angle, power};
                }
            }
        }
        best[1] = Math.max(10, Math.min(100, best[1] + f.random.nextInt(7) - 3));
        return best;
    }

    /** Where a shell from (x, y) at (vx, vy) comes down to height groundY (all fixed point). */
    static int land(int x, int y, int vx, int vy, int groundY, int wind) {
        for (int tick = 0; tick < 400; tick++) {
            for (int step = 0; step < 8; step++) {
                x += vx >> 3;
                y += vy >> 3;
                if (vy > 0 && y >= groundY) {
                    return x;
                }
            }
            vy += GRAVITY;
            vx += wind;
        }
        return Integer.MIN_VALUE / 2;
    }

    /** sin in degrees, 1 << 14 for 1, rounded as the client's table (GameState.sin). */
    static int sin(int degrees) {
        degrees = (degrees % 360 + 360) % 360;
        int q = degrees <= 90 ? degrees : degrees <= 180 ? 180 - degrees : degrees <= 270 ? degrees - 180 : 360 - degrees;
        int v = (int) Math.floor(16384.0 * Math.sin(Math.toRadians(q)) + 0.5);
        return degrees <= 180 ? v : -v;
    }

    static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /** 33283: byte the winning team. */
    private static void end(GameServer.Conn from, int winner) {
        fights.remove(from);
        GameServer.Buf b = new GameServer.Buf();
        b.write(winner);
        from.tell(33283, b);
        GameServer.log("battle ends, team " + winner + " wins");
    }
}
