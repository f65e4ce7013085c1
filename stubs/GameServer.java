/*
 * Stand-in for the game's server. The real server cannot be had, so this is NOT the real
 * server: it is a small local substitute that speaks the client's protocol on 127.0.0.1 only,
 * so the login path of the client can be run and tested. It keeps accounts, passwords and
 * logged-in sessions in memory and computes every reply from the request and that state.
 *
 * Run:   javac -d target/stubs stubs/*.java && java -cp target/stubs GameServer [port]   (default 5001)
 * Tests: GameServer s = GameServer.start(port); ... s.stop();
 *
 * Wire format (see SocketClient, NetMessages, LoginScreen.readPacket/writePacket):
 *  - client sends 2 raw bytes: the first two chars of its token;
 *  - server sends framed id 5: short (ignored, big-endian), int xorKey (big-endian);
 *  - client sends 16 raw bytes: int(r1^key), int(r2^key), int r1, int r2 (big-endian);
 *  - then frames both ways: [LE short total length incl. itself][LE short id][body].
 *  Body helpers are little-endian (short, int, string = LE short byte count + UTF-8), except
 *  where the client reads with DataInputStream directly (noted at each site).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServer {

    // The handshake token this server accepts and advertises as its gateway. The client sends
    // NetMessages.versionTag ("80") to the account server and the gateway to the game server;
    // this one server plays both parts.
    static final String GATEWAY = "80";
    static final String HOST = "127.0.0.1";
    static final int SERVER_ID = 1;
    static final String SERVER_NAME = "Local";
    static final int LINE_COUNT = 3;
    static final int LINE_CAPACITY = 4;
    // Idle connections are dropped; the client sends a keep-alive every 30 s.
    static final int READ_TIMEOUT_MS = 90000;

    // Reply codes the client knows (LoginScreen drawStateOverlay 290-342, readPacket 901-919).
    static final int OK = 0, ERR_GENERIC = 1, ERR_LINE_FULL = 2, ERR_LOGGED_IN = 106;
    static final int ERR_NAME_TAKEN = 4, ERR_NAME_CHARS = 5, ERR_PASS_CHARS = 6;
    static final int ERR_NAME_SPACE = 9, ERR_PASS_SPACE = 10;
    static final int ERR_NAME_LENGTH = 11, ERR_PASS_LENGTH = 12, ERR_NAME_DIGITS = 15;
    // role creation (1026): the codes LoginScreen shows for an invalid and a taken name
    static final int ERR_ROLE_NAME = 2, ERR_ROLE_TAKEN = 200, ERR_ROLE_FULL = 3;
    // a player asked for (1281-1283) who is not in the world
    static final int ERR_NOT_ONLINE = 241;

    /** One character record. Its fields and wire layout belong to the role task (later). */
    /** A role: its id, name and the look picked when it was made. */
    static final class Role {
        int roleId;
        String name;
        int gender, constellation, level = 1, hair, face, clothes, color;
        // the quests taken: quest id -> {state, progress of each goal}
        final Map<Integer, int[]> quests = new HashMap<>();

        String save() {
            return roleId + "," + name + "," + gender + "," + constellation + "," + level + "," + hair + "," + face + "," + clothes + "," + color;
        }

        static Role load(String text) {
            String[] f = text.split(",");
            Role r = new Role();
            r.roleId = Integer.parseInt(f[0]);
            r.name = f[1];
            int[] v = new int[7];
            for (int i = 0; i < 7; i++) {
                v[i] = Integer.parseInt(f[i + 2]);
            }
            r.gender = v[0];
            r.constellation = v[1];
            r.level = v[2];
            r.hair = v[3];
            r.face = v[4];
            r.clothes = v[5];
            r.color = v[6];
            return r;
        }
    }

    static final class Account {
        final String name;
        String password;
        final int playerId;
        final List<Role> roles = new ArrayList<>();
        List<int[]> items; // the bag: {kind 0 equipment / 1 stack, template or item id, count}
        Conn session; // the open connection logged in to this account, or null

        Account(String name, String password, int playerId) {
            this.name = name;
            this.password = password;
            this.playerId = playerId;
        }
    }

    private final ServerSocket listener;
    /** The client's resources, whose table files the server sends when the client's are older. */
    static final String RESOURCES = System.getProperty("resources", "src/main/resources");

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<Conn> conns = new ArrayList<>();
    private int nextPlayerId = 1000;
    private int nextRoleId = 1;

    /**
     * A role record as Item4(DataInputStream) reads it: int roleId; str name; str title; byte
     * gender; byte constellation; short level; int classId; int guildId; short hair; short
     * face; short clothes; short colour.
     */
    static void writeRole(Buf b, Role r) {
        b.intLE(r.roleId);
        b.string(r.name);
        b.string("");
        b.write(r.gender);
        b.write(r.constellation);
        b.shortLE(r.level);
        b.intLE(0);
        b.intLE(0);
        b.shortLE(r.hair);
        b.shortLE(r.face);
        b.shortLE(r.clothes);
        b.shortLE(r.color);
    }

    /** The records of the client's data table id (its resource table<id>.txt), split at '|'. */
    static List<String[]> table(int id) throws IOException {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = java.nio.file.Files.readAllLines(new java.io.File(RESOURCES, "table" + id + ".txt").toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }

    static String[] row(int table, int id) throws IOException {
        for (String[] r : table(table)) {
            if (Integer.parseInt(r[0]) == id) {
                return r;
            }
        }
        throw new IOException("no record " + id + " in table " + table);
    }

    /** The one map of this server, in 16-pixel tiles. */
    static final int MAP_WIDTH = 30, MAP_HEIGHT = 20;
    private int nextSessionId = 1;
    private int quickCounter = 0;
    private Thread acceptThread;

    private GameServer(int port) throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
        load();
    }

    /**
     * The accounts are kept in a file across restarts, one a line: "name|password|playerId" and
     * then "|role" for each role (Role.save).
     */
    static final java.io.File ACCOUNTS = new java.io.File(System.getProperty("accounts", "stubs/accounts.txt"));

    private synchronized void load() throws IOException {
        if (!ACCOUNTS.isFile()) {
            return;
        }
        for (String line : java.nio.file.Files.readAllLines(ACCOUNTS.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f.length >= 3) {
                Account a = new Account(f[0], f[1], Integer.parseInt(f[2]));
                for (int i = 3; i < f.length; i++) {
                    Role r = Role.load(f[i]);
                    a.roles.add(r);
                    nextRoleId = Math.max(nextRoleId, r.roleId + 1);
                }
                accounts.put(f[0], a);
                nextPlayerId = Math.max(nextPlayerId, Integer.parseInt(f[2]) + 1);
            }
        }
    }

    private synchronized void save() {
        StringBuilder text = new StringBuilder();
        for (Account a : accounts.values()) {
            text.append(a.name).append('|').append(a.password).append('|').append(a.playerId);
            for (Role r : a.roles) {
                text.append('|').append(r.save());
            }
            text.append('\n');
        }
        try {
            java.nio.file.Files.write(ACCOUNTS.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            log("cannot save accounts: " + ex);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5001;
        GameServer server = start(port);
        server.acceptThread.join();
    }

    /** Binds 127.0.0.1:port and runs the accept loop on a daemon thread. */
    public static GameServer start(int port) throws IOException {
        final GameServer server = new GameServer(port);
        int p = server.getPort();
        if (p > Short.MAX_VALUE) {
            // The client keeps ports in a signed short (LoginScreen 989/991).
            log("warning: port " + p + " does not fit the client's signed short port field");
        }
        server.acceptThread = new Thread(server::acceptLoop, "GameServer-accept");
        server.acceptThread.setDaemon(true);
        server.acceptThread.start();
        log("stand-in server listening on " + HOST + ":" + p);
        return server;
    }

    /** Closes the listening socket and every client socket. */
    public void stop() {
        try {
            listener.close();
        } catch (IOException ex) {
        }
        List<Conn> copy;
        synchronized (this) {
            copy = new ArrayList<>(conns);
        }
        for (Conn c : copy) {
            c.close();
        }
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Conn c = new Conn(s);
                synchronized (this) {
                    conns.add(c);
                }
                Thread t = new Thread(c, "GameServer-client-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                if (!listener.isClosed()) {
                    log("accept failed: " + ex);
                }
            }
        }
    }

    static void log(String s) {
        System.err.println("[GameServer] " + s);
    }

    // Shared state is read and changed under the server's lock.
    private synchronized int loggedInOnLine(int line) {
        int n = 0;
        for (Conn c : conns) {
            if (c.account != null && c.line == line) {
                n++;
            }
        }
        return n;
    }

    /** 0 free, 1 busy, 2 full (the client only lets a player pick lines below 2). */
    private synchronized void writeLineStates(Buf b) {
        for (int i = 0; i < LINE_COUNT; i++) {
            int n = loggedInOnLine(i);
            b.shortLE(n >= LINE_CAPACITY ? 2 : n * 2 >= LINE_CAPACITY ? 1 : 0);
        }
    }

    /** The least used line that is not full, or -1 when all are full. */
    private synchronized int pickLine() {
        int best = -1;
        int bestCount = LINE_CAPACITY;
        for (int i = 0; i < LINE_COUNT; i++) {
            int n = loggedInOnLine(i);
            if (n < bestCount) {
                best = i;
                bestCount = n;
            }
        }
        return best;
    }

    private synchronized void release(Conn c) {
        if (c.account != null && c.account.session == c) {
            c.account.session = null;
        }
        c.account = null;
        c.line = -1;
    }

    /** Client rules (isValidUsername 159-177, isValidPassword 139-157) mapped to its codes. */
    static int checkNewAccount(String name, String password) {
        if (name.length() == 0 || name.length() > 12) {
            return ERR_NAME_LENGTH;
        }
        if (name.indexOf(' ') >= 0) {
            return ERR_NAME_SPACE;
        }
        if (!name.matches("[A-Za-z0-9_]+")) {
            return ERR_NAME_CHARS;
        }
        if (name.matches("[0-9]+")) {
            return ERR_NAME_DIGITS;
        }
        if (password.length() == 0 || password.length() > 15) {
            return ERR_PASS_LENGTH;
        }
        if (password.indexOf(' ') >= 0) {
            return ERR_PASS_SPACE;
        }
        return password.matches("[A-Za-z0-9_]+") ? OK : ERR_PASS_CHARS;
    }

    /** The connections whose players are in the game world. */
    synchronized List<Conn> inWorld() {
        List<Conn> list = new ArrayList<>();
        for (Conn c : conns) {
            if (c.role != null && !c.socket.isClosed()) {
                list.add(c);
            }
        }
        return list;
    }

    private synchronized Role roleNamed(String name) {
        for (Account a : accounts.values()) {
            for (Role r : a.roles) {
                if (r.name.equals(name)) {
                    return r;
                }
            }
        }
        return null;
    }

    private synchronized int newSessionId() {
        return nextSessionId++;
    }

    private synchronized Account createAccount(String name, String password) {
        Account a = new Account(name, password, nextPlayerId++);
        accounts.put(name, a);
        save();
        return a;
    }

    /** One client connection, served on its own thread. */
    final class Conn implements Runnable {
        final Socket socket;
        Account account; // set after a good login (id 86)
        int line = -1;   // the line this logged-in connection is counted on (set by 1025)
        Role role;       // the role this connection entered the game with (set by 1029)
        int x, y;        // where that role stands, in pixels
        private OutputStream out;

        Conn(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            String who = socket.getRemoteSocketAddress().toString();
            try {
                socket.setSoTimeout(READ_TIMEOUT_MS);
                socket.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                if (!handshake(in)) {
                    log(who + ": handshake failed, closing");
                    return;
                }
                log(who + ": handshake ok");
                while (true) {
                    int length = readShortLE(in);
                    // the length counts itself and the 2-byte id
                    if (length < 4) {
                        log(who + ": bad packet length " + length + ", closing");
                        return;
                    }
                    byte[] packet = new byte[length - 2];
                    in.readFully(packet);
                    int id = (packet[0] & 0xff) | (packet[1] & 0xff) << 8;
                    DataInputStream body = new DataInputStream(
                            new java.io.ByteArrayInputStream(packet, 2, packet.length - 2));
                    try {
                        handle(id, body, packet.length - 2);
                    } catch (EOFException ex) {
                        log(who + ": id " + id + " body too short, ignored");
                    }
                }
            } catch (EOFException | SocketException ex) {
                // closed by the client or by stop()
            } catch (IOException | RuntimeException ex) {
                log(who + ": " + ex);
            } finally {
                close();
                log(who + ": closed");
            }
        }

        /** Token, key message 5, then the 16-byte key confirmation. */
        private boolean handshake(DataInputStream in) throws IOException {
            byte[] token = new byte[2];
            in.readFully(token);
            String t = new String(token, StandardCharsets.ISO_8859_1);
            if (!t.equals(GATEWAY.substring(0, 2))) {
                log("unknown handshake token '" + t + "'");
                return false;
            }
            int key = 0;
            while (key == 0) {
                key = random.nextInt();
            }
            // Read with DataInputStream.readShort/readInt (LoginScreen 880-881): big-endian.
            Buf b = new Buf();
            b.write(0); // big-endian short, skipped by the client: the protocol number 2
            b.write(2);
            b.intBE(key);
            send(5, b);
            int m1 = in.readInt();
            int m2 = in.readInt();
            int p1 = in.readInt();
            int p2 = in.readInt();
            return (m1 ^ key) == p1 && (m2 ^ key) == p2;
        }

        private void handle(int id, DataInputStream in, int bodyLength) throws IOException {
            switch (id) {
            case 4: // keep-alive: nothing to answer
                break;
            case 2: // leave / logout notice
                if (account != null) {
                    log("logout " + account.name);
                }
                release(this);
                break;
            case 41:
                register(in);
                break;
            case 42:
                quickRegister(in);
                break;
            case 43:
                serverList(in);
                break;
            case 86:
                login(in);
                break;
            case 87:
                versionCheck(in);
                break;
            case 1025:
                chooseLine(bodyLength);
                break;
            case 83:
                resourceUpdate(in);
                break;
            case 1026:
                createRole(in);
                break;
            case 90:
                changePassword(readString(in), readString(in));
                break;
            case 769:
            case 770:
            case 771:
            case 772:
                ChatRelay.handle(GameServer.this, this, id, in);
                break;
            case 1027:
                deleteRole(readIntLE(in));
                break;
            case 1029:
                enterGame(readIntLE(in));
                break;
            case 273:
                if (role != null) {
                    moved(in);
                }
                break;
            case 1281:
            case 1282:
            case 1283:
                playerRequest(id, in);
                break;
            case 276:
                takeQuest(readIntLE(in));
                break;
            case 277:
                handInQuest(readIntLE(in));
                break;
            case 278:
                BattleServer.start(GameServer.this, this);
                break;
            case 513:
            case 514:
            case 516:
                BattleServer.handle(GameServer.this, this, id, in);
                break;
            case 274:
                viewHero(readIntLE(in));
                break;
            case 275:
                idle(readIntLE(in));
                break;
            case 84:
                readIntLE(in);
                Buf files = new Buf();
                files.intLE(0); // this server holds no resource files beyond those the client ships
                send(32853, files);
                break;
            case 91:
                send(32867, bag(account));
                break;
            case 1284:
                send(34052, shop());
                break;
            default:
                log("unhandled id " + id + " (0x" + Integer.toHexString(id) + "), "
                        + bodyLength + " body bytes, ignored");
                break;
            }
        }

        // 41: short protocol; str name; str password; 5 x str; int version; int 2; short channel
        private void register(DataInputStream in) throws IOException {
            readShortLE(in);
            String name = readString(in);
            String password = readString(in);
            int code = checkNewAccount(name, password);
            Account a = null;
            synchronized (GameServer.this) {
                if (code == OK && accounts.containsKey(name)) {
                    code = ERR_NAME_TAKEN;
                }
                if (code == OK) {
                    a = createAccount(name, password);
                }
            }
            Buf b = new Buf();
            b.intLE(code);
            if (a != null) {
                b.intLE(newSessionId());
            }
            log("register '" + name + "' -> " + code);
            send(32769, b);
        }

        // 42: short protocol; str "123456"; int version; int 2; short channel
        private void quickRegister(DataInputStream in) throws IOException {
            readShortLE(in);
            Account a;
            synchronized (GameServer.this) {
                String name;
                do {
                    name = "u" + (++quickCounter);
                } while (accounts.containsKey(name));
                a = createAccount(name, randomPassword(8));
            }
            Buf b = new Buf();
            b.intLE(OK);
            b.intLE(newSessionId());
            b.string(a.name);
            b.string(a.password);
            log("quick register -> '" + a.name + "'");
            send(32770, b);
        }

        // 43: short protocol; int n; n x {int id; int status}
        private void serverList(DataInputStream in) throws IOException {
            int protocol = readShortLE(in);
            int known = readIntLE(in);
            log("server list request, protocol " + protocol + ", client knows " + known + " server(s)");
            Buf b = new Buf();
            b.intLE(OK);
            b.intLE(1); // one server: this one
            b.intLE(SERVER_ID);
            b.string(SERVER_NAME);
            b.string(HOST);
            b.shortLE(getPort());
            b.string(HOST); // directHost: the client connects here (LoginScreen 996-997)
            b.shortLE(getPort());
            b.string(GATEWAY); // its first two chars are the handshake token
            b.shortLE(getPort());
            b.string("stand-in server");
            b.intLE(0); // status
            b.intLE(1); // one area, same order as the servers (buildServerNames pairs them)
            b.intLE(SERVER_ID);
            b.shortLE(0); // tier 0 = normal (index into tierNames)
            b.intLE(LINE_COUNT);
            writeLineStates(b);
            send(32771, b);
        }

        // 86: int 0; str name; str password; str "123456"; int version; int 2
        private void login(DataInputStream in) throws IOException {
            readIntLE(in);
            String name = readString(in);
            String password = readString(in);
            int code;
            Account a;
            synchronized (GameServer.this) {
                a = accounts.get(name);
                if (a == null || !a.password.equals(password)) {
                    code = ERR_GENERIC;
                } else if (a.session != null && a.session != this && !a.session.socket.isClosed()) {
                    code = ERR_LOGGED_IN;
                } else {
                    code = OK;
                    if (account != a) {
                        release(this); // a second login on this socket drops the first
                    }
                    a.session = this;
                    account = a;
                }
            }
            log("login '" + name + "' -> " + code);
            Buf b = new Buf();
            b.intLE(code);
            if (code == OK) {
                b.intLE(newSessionId());
                b.intLE(a.playerId);
                b.write(0); // two bytes the client skips
                b.write(0);
                b.write(0); // serverFlag
            }
            send(32855, b);
            if (code != OK) {
                return;
            }
            // 32864: int code; byte lineCount (DataInputStream.readByte, LoginScreen 936);
            // lineCount x LE short
            Buf lines = new Buf();
            lines.intLE(OK);
            lines.write(LINE_COUNT);
            writeLineStates(lines);
            send(32864, lines);
        }

        // 87: int 2; int 18; int 2
        private void versionCheck(DataInputStream in) throws IOException {
            readIntLE(in);
            log("version check, client build " + readIntLE(in));
            Buf b = new Buf();
            b.intLE(0); // this server offers no update, so every build is current
            send(32856, b);
        }

        // 83: int count; count x {byte table id; int version}. Each table file of the client's
        // resources that is newer than the client's copy is listed (32851) and sent in blocks
        // (32852: byte id; int offset; int length; bytes).
        private void resourceUpdate(DataInputStream in) throws IOException {
            int count = readIntLE(in);
            int[] versions = new int[16];
            java.util.Arrays.fill(versions, -1);
            for (int i = 0; i < count; i++) {
                int table = in.readByte();
                versions[table] = readIntLE(in);
            }
            List<Integer> newer = new ArrayList<>();
            List<byte[]> data = new ArrayList<>();
            for (int table = 0; table < versions.length; table++) {
                java.io.File file = new java.io.File(RESOURCES, "table" + table + ".txt");
                if (!file.isFile()) {
                    continue;
                }
                byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
                String text = new String(bytes, StandardCharsets.UTF_8);
                int version = Integer.parseInt(text.substring(0, text.indexOf('\n')).trim());
                if (version > versions[table]) {
                    newer.add(table);
                    data.add(bytes);
                }
            }
            Buf index = new Buf();
            index.intLE(newer.size());
            for (int i = 0; i < newer.size(); i++) {
                index.write(newer.get(i));
                index.intLE(data.get(i).length);
            }
            send(32851, index);
            for (int i = 0; i < newer.size(); i++) {
                byte[] bytes = data.get(i);
                for (int offset = 0; offset < bytes.length; offset += 1024) {
                    int length = Math.min(1024, bytes.length - offset);
                    Buf block = new Buf();
                    block.write(newer.get(i));
                    block.intLE(offset);
                    block.intLE(length);
                    block.write(bytes, offset, length);
                    send(32852, block);
                }
            }
        }

        // 1025: LoginScreen writes no body; the picked row only goes out later in 1029.
        // So the server places the connection on its least used line that is not full, and
        // keeps it there on a repeated 1025.
        private void chooseLine(int bodyLength) throws IOException {
            if (bodyLength > 0) {
                log("1025 carried " + bodyLength + " unexpected body bytes, ignored");
            }
            int code;
            Account a;
            synchronized (GameServer.this) {
                a = account;
                if (a != null && line < 0) {
                    line = pickLine();
                }
                code = a == null ? ERR_GENERIC : line < 0 ? ERR_LINE_FULL : OK;
            }
            Buf b = new Buf();
            b.intLE(code);
            if (code == OK) {
                writeRoles(b, a);
            }
            log("role list for " + (a == null ? "(no login)" : a.name) + " -> " + code + ", line " + line);
            send(33793, b);
        }

        /**
         * Role records of 33793: a count read with DataInputStream.readByte (LoginScreen 1069,
         * 0..3), then one role record (writeRole) per role.
         */
        private void writeRoles(Buf b, Account a) {
            synchronized (GameServer.this) {
                b.write(a.roles.size());
                for (Role r : a.roles) {
                    writeRole(b, r);
                }
            }
        }

        // 1026: str name; byte gender; byte constellation; short hair; short face; short clothes;
        // short colour (the two bytes with DataOutputStream.writeByte)
        private void createRole(DataInputStream in) throws IOException {
            Role r = new Role();
            r.name = readString(in);
            r.gender = in.readByte();
            r.constellation = in.readByte();
            r.hair = readShortLE(in);
            r.face = readShortLE(in);
            r.clothes = readShortLE(in);
            r.color = readShortLE(in);
            int code;
            synchronized (GameServer.this) {
                code = account == null ? ERR_GENERIC : !r.name.matches("[\\p{L}0-9]{1,6}") ? ERR_ROLE_NAME
                        : roleNamed(r.name) != null ? ERR_ROLE_TAKEN : account.roles.size() >= 3 ? ERR_ROLE_FULL : OK;
                if (code == OK) {
                    r.roleId = nextRoleId++;
                    account.roles.add(r);
                    save();
                }
            }
            log("create role '" + r.name + "' -> " + code);
            Buf b = new Buf();
            b.intLE(code);
            if (code == OK) {
                b.intLE(r.roleId);
            }
            send(33794, b);
        }

        // 90: str old password; str new password. No reply is awaited.
        private void changePassword(String oldPassword, String newPassword) {
            synchronized (GameServer.this) {
                boolean ok = account != null && account.password.equals(oldPassword) && checkNewAccount(account.name, newPassword) == OK;
                if (ok) {
                    account.password = newPassword;
                    save();
                }
                log("change password of " + (account == null ? "(no login)" : account.name) + " -> " + (ok ? "changed" : "refused"));
            }
        }

        // 1027: int roleId
        private void deleteRole(int roleId) throws IOException {
            Role r = ownRole(roleId);
            synchronized (GameServer.this) {
                if (r != null) {
                    account.roles.remove(r);
                    save();
                }
            }
            log("delete role " + roleId + " -> " + (r == null ? "not found" : "deleted"));
            Buf b = new Buf();
            b.intLE(r == null ? ERR_GENERIC : OK);
            b.intLE(roleId);
            send(33795, b);
        }

        // 1029: int roleId; byte row. 33025 carries the role, 33026 where it stands.
        private void enterGame(int roleId) throws IOException {
            Role r = ownRole(roleId);
            log("enter game with role " + roleId + " -> " + (r == null ? "not found" : r.name));
            Buf entered = new Buf();
            entered.intLE(r == null ? ERR_GENERIC : OK);
            if (r != null) {
                writeRole(entered, r);
            }
            send(33025, entered);
            if (r == null) {
                return;
            }
            x = 120;
            y = MAP_HEIGHT * 16 - 40;
            Buf place = new Buf();
            place.intLE(0); // the first map
            place.shortLE(MAP_WIDTH);
            place.shortLE(MAP_HEIGHT);
            place.shortLE(x);
            place.shortLE(y);
            send(33026, place);
            sendPatrol();
            role = r;
            for (Conn other : inWorld()) {
                if (other != this) {
                    other.tell(33027, appearance(this));
                    send(33027, appearance(other));
                }
            }
        }

        /**
         * The map's patrol: a captain and two guards that walk from one end of the map to the
         * other and back, waiting at each end.
         */
        private void sendPatrol() throws IOException {
            int leaderId = -1;
            Buf group = new Buf();
            group.intLE(leaderId);
            group.write(3);
            int ground = MAP_HEIGHT * 16 - 40;
            String[] names = {"Doi truong", "Linh 1", "Linh 2"};
            for (int i = 0; i < 3; i++) {
                group.intLE(leaderId - i);
                group.string(names[i]);
                group.shortLE(5 + i);
                group.shortLE(40);
                group.shortLE(ground);
            }
            send(33027, group);
            int far = MAP_WIDTH * 16 - 40;
            int[][] route = {{1, far}, {4, far}, {1, 40}, {4, 40}, {1, far}, {1, 40}};
            Buf path = new Buf();
            path.intLE(leaderId);
            path.write(1);
            path.write(route.length);
            for (int[] step : route) {
                path.write(step[0]);
                path.shortLE(step[1]);
                path.shortLE(ground);
            }
            send(33028, path);
        }

        /** Another player as a group of one: its role at its place. */
        private Buf appearance(Conn c) {
            Buf b = new Buf();
            b.intLE(c.role.roleId);
            b.write(1);
            b.intLE(c.role.roleId);
            b.string(c.role.name);
            b.shortLE(c.role.level);
            b.shortLE(c.x);
            b.shortLE(c.y);
            return b;
        }

        // 273: short x; short y. The others see the player walk there. The steps count for the
        // goals of type 2 of the quests taken.
        private void moved(DataInputStream in) throws IOException {
            int newX = readShortLE(in);
            walked(Math.abs(newX - x));
            x = newX;
            y = readShortLE(in);
            Buf path = new Buf();
            path.intLE(role.roleId);
            path.write(1);
            path.write(1);
            path.write(1);
            path.shortLE(x);
            path.shortLE(y);
            for (Conn other : inWorld()) {
                if (other != this) {
                    other.tell(33028, path);
                }
            }
        }

        // 274: int leader id. The hero of that player: its role record, then the profile as
        // HeroData.load reads it (no equipment worn on this server).
        private void viewHero(int roleId) throws IOException {
            Conn target = null;
            for (Conn c : inWorld()) {
                if (c.role.roleId == roleId) {
                    target = c;
                }
            }
            if (target == null) {
                log("view hero " + roleId + ": not in the world");
                return;
            }
            Role r = target.role;
            Buf b = new Buf();
            writeRole(b, r);
            b.intLE(r.roleId); // serial
            b.intLE(r.level);
            b.intLE(0);
            b.intLE(0);
            b.write(0); // equipment count
            for (int i = 0; i < 8; i++) {
                b.shortLE(10 + r.level * 2); // strength, intelligence, agility, attack, speed, -, defence, luck
            }
            b.intLE(0); // experience
            b.intLE(r.level * 100); // xp, statA, statB, the inputs of the rank
            b.intLE(r.level);
            b.intLE(r.constellation);
            b.shortLE(100); // morale
            send(33030, b);
        }

        /**
         * 32867, the whole bag as Inventory2.readItem reads each item: byte kind, byte bag, byte
         * slot; equipment: byte category, byte equipSlot (-1), byte bindState, int template, int
         * counter, short level, byte n, n x {byte stat, short value}, byte grade, short three
         * requirements, short max durability, short durability, and for categories 6-8 byte
         * typeCode, iconIndex, subType; a stack: int item id, int count. A new account starts
         * with one of each table-4 template and a few table-7 stacks.
         */
        private Buf bag(Account a) throws IOException {
            Buf b = new Buf();
            if (a == null) {
                b.intLE(0);
                return b;
            }
            synchronized (GameServer.this) {
                if (a.items == null) {
                    a.items = new ArrayList<>();
                    for (String[] t : table(4)) {
                        a.items.add(new int[] {0, Integer.parseInt(t[0]), 1});
                    }
                    a.items.add(new int[] {1, 1, 5});
                    a.items.add(new int[] {1, 2, 3});
                    a.items.add(new int[] {1, 56, 1});
                }
                b.intLE(a.items.size());
                for (int slot = 0; slot < a.items.size(); slot++) {
                    int[] item = a.items.get(slot);
                    b.write(item[0]);
                    b.write(0);
                    b.write(slot);
                    if (item[0] == 1) {
                        b.intLE(item[1]);
                        b.intLE(item[2]);
                        continue;
                    }
                    String[] t = row(4, item[1]);
                    int category = Integer.parseInt(t[3]);
                    b.write(category);
                    b.write(-1);
                    b.write(0);
                    b.intLE(item[1]);
                    b.intLE(0);
                    b.shortLE(Integer.parseInt(t[4]));
                    String[] stats = t[25].split(",");
                    int n = 0;
                    for (String v : stats) {
                        n += Integer.parseInt(v) != 0 ? 1 : 0;
                    }
                    b.write(n);
                    for (int i = 0; i < stats.length; i++) {
                        if (Integer.parseInt(stats[i]) != 0) {
                            b.write(i);
                            b.shortLE(Integer.parseInt(stats[i]));
                        }
                    }
                    b.write(0);
                    b.shortLE(Integer.parseInt(t[22]));
                    b.shortLE(Integer.parseInt(t[23]));
                    b.shortLE(Integer.parseInt(t[24]));
                    b.shortLE(Integer.parseInt(t[21]));
                    b.shortLE(Integer.parseInt(t[21]));
                    if (category >= 6 && category <= 8) {
                        b.write(Integer.parseInt(t[14]));
                        b.write(Integer.parseInt(t[15]));
                        b.write(Integer.parseInt(t[16]));
                    }
                }
            }
            return b;
        }

        /**
         * 34052, the shop's price rows as ItemBonusRow reads them: int id; str name; int price;
         * int tertiary; int secondary; int; byte kind (0 equipment, 1 stack); int item; equipment:
         * byte attribute; int; int. The shop sells every table-7 item at its table price.
         */
        private Buf shop() throws IOException {
            List<String[]> sold = table(7);
            Buf b = new Buf();
            b.intLE(0);
            b.intLE(sold.size());
            for (String[] t : sold) {
                b.intLE(Integer.parseInt(t[0]));
                b.string(t[1]);
                b.intLE(Integer.parseInt(t[5]));
                b.intLE(0);
                b.intLE(0);
                b.intLE(0);
                b.write(1);
                b.intLE(Integer.parseInt(t[0]));
            }
            return b;
        }

        // 1281 search a player: str name. 1282/1283 add a friend/an enemy: int id; str name.
        // Answered 34049-34051 with 0 when that player is in the world, else 241 (not online).
        private void playerRequest(int id, DataInputStream in) throws IOException {
            if (id != 1281) {
                readIntLE(in);
            }
            String name = readString(in);
            int code = ERR_NOT_ONLINE;
            for (Conn c : inWorld()) {
                if (c.role.name.equals(name) && c != this) {
                    code = OK;
                }
            }
            log("player request " + id + " for '" + name + "' -> " + code);
            Buf b = new Buf();
            b.intLE(code);
            send(id + 32768, b);
        }

        /** 33032: a quest's state, then its progress as QuestState.readProgress reads it. */
        private void sendQuest(int questId, int[] quest) throws IOException {
            Buf b = new Buf();
            b.intLE(questId);
            b.write(quest[0]);
            b.write(quest.length - 1);
            for (int i = 1; i < quest.length; i++) {
                b.shortLE(quest[i]);
            }
            send(33032, b);
        }

        // 276: int quest id. A quest not taken yet is taken with its goals at 0.
        private void takeQuest(int questId) throws IOException {
            String[] q = row(8, questId);
            int[] quest;
            synchronized (GameServer.this) {
                if (role == null || role.quests.containsKey(questId)) {
                    return;
                }
                quest = new int[1 + Integer.parseInt(q[10])];
                quest[0] = 2;
                role.quests.put(questId, quest);
            }
            log("quest " + questId + " taken by " + role.name);
            sendQuest(questId, quest);
        }

        /** Steps walked count for the type-2 goals of the quests in progress. */
        private void walked(int steps) throws IOException {
            for (Map.Entry<Integer, int[]> e : role.quests.entrySet()) {
                int[] quest = e.getValue();
                String[] q = row(8, e.getKey());
                boolean changed = false;
                for (int goal = 0; goal < quest.length - 1; goal++) {
                    if (quest[0] == 2 && Integer.parseInt(q[11 + goal * 5]) == 2) {
                        quest[goal + 1] = Math.min(Integer.parseInt(q[13 + goal * 5]), quest[goal + 1] + steps);
                        changed = true;
                    }
                }
                if (changed) {
                    sendQuest(e.getKey(), quest);
                }
            }
        }

        // 277: int quest id. Handed in when its walked goals are reached and its stacks are in the
        // bag: the rewards of type 1 go into the bag, and the quest is finished (state 4).
        private void handInQuest(int questId) throws IOException {
            String[] q = row(8, questId);
            int[] quest = role.quests.get(questId);
            if (quest == null || quest[0] != 2) {
                return;
            }
            for (int goal = 0; goal < quest.length - 1; goal++) {
                int type = Integer.parseInt(q[11 + goal * 5]);
                int amount = Integer.parseInt(q[13 + goal * 5]);
                int have = type == 2 ? quest[goal + 1] : stacks(Integer.parseInt(q[12 + goal * 5]));
                if (have < amount) {
                    log("quest " + questId + " handed in too early");
                    return;
                }
            }
            for (int reward = 0; reward < Integer.parseInt(q[26]); reward++) {
                if (Integer.parseInt(q[27 + reward * 5]) == 1) {
                    synchronized (GameServer.this) {
                        account.items.add(new int[] {1, Integer.parseInt(q[28 + reward * 5]), Integer.parseInt(q[29 + reward * 5])});
                    }
                }
            }
            quest[0] = 4;
            log("quest " + questId + " finished by " + role.name);
            send(32867, bag(account));
            sendQuest(questId, quest);
        }

        /** How many of the stack item id the bag holds. */
        private int stacks(int itemId) {
            int count = 0;
            synchronized (GameServer.this) {
                for (int[] item : account.items) {
                    if (item[0] == 1 && item[1] == itemId) {
                        count += item[2];
                    }
                }
            }
            return count;
        }

        // 275: int id of a group member the client has no news of; its place is sent back.
        private void idle(int memberId) throws IOException {
            Buf b = new Buf();
            b.intLE(memberId);
            int px = 40;
            int py = MAP_HEIGHT * 16 - 40;
            for (Conn c : inWorld()) {
                if (c.role.roleId == memberId) {
                    px = c.x;
                    py = c.y;
                }
            }
            b.shortLE(px);
            b.shortLE(py);
            send(33031, b);
        }

        private Role ownRole(int roleId) {
            synchronized (GameServer.this) {
                if (account != null) {
                    for (Role r : account.roles) {
                        if (r.roleId == roleId) {
                            return r;
                        }
                    }
                }
                return null;
            }
        }

        /** Sends to this connection for another one; a failure here is this connection's end. */
        void tell(int id, Buf body) {
            try {
                send(id, body);
            } catch (IOException ex) {
                log(socket.getRemoteSocketAddress() + ": " + ex);
                close();
            }
        }

        /** Frames and writes one packet: LE length (whole packet), LE id, body. */
        synchronized void send(int id, Buf body) throws IOException {
            Buf packet = new Buf();
            packet.shortLE(4 + body.size());
            packet.shortLE(id);
            body.writeTo(packet);
            packet.writeTo(out);
            out.flush();
        }

        void close() {
            if (role != null) {
                Role gone = role;
                role = null;
                Buf b = new Buf();
                b.intLE(gone.roleId);
                for (Conn other : inWorld()) {
                    other.tell(33029, b);
                }
            }
            release(this);
            synchronized (GameServer.this) {
                conns.remove(this);
            }
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
    }

    private String randomPassword(int n) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // Encoding helpers, matching GameState's little-endian codec.
    static int readShortLE(DataInputStream in) throws IOException {
        return Short.reverseBytes(in.readShort());
    }

    static int readIntLE(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    static String readString(DataInputStream in) throws IOException {
        int n = readShortLE(in);
        if (n < 0) {
            throw new IOException("bad string length " + n);
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Reply body builder. */
    static final class Buf extends ByteArrayOutputStream {
        void shortLE(int v) {
            write(v);
            write(v >> 8);
        }

        void intLE(int v) {
            shortLE(v);
            shortLE(v >> 16);
        }

        void intBE(int v) {
            write(v >> 24);
            write(v >> 16);
            write(v >> 8);
            write(v);
        }

        void string(String s) {
            byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
            shortLE(b.length);
            write(b, 0, b.length);
        }
    }
}
