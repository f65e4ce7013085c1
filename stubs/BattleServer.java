/** Stand-in battle of the stand-in game server (being written). */
final class BattleServer {

    static void start(GameServer server, GameServer.Conn from) {
    }

    static void handle(GameServer server, GameServer.Conn from, int id, java.io.DataInputStream body) {
    }
}
