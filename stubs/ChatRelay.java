/*
 * Stand-in for the chat relay of the game's server. It is NOT the real server: a plain local
 * substitute, part of the stand-in GameServer, so the client's chat (FastTalkPanel) can be run
 * and tested. Every reply is made from the request and from who is in the world.
 *
 * Requests (FastTalkPanel.parseTags), body = str text; int n; n x {short offset; str "[name]";
 * int item id; byte type; byte level}:
 *   769 world, 770 area, 772 team: body
 *   771 whisper: int target role id; body
 * Replies (FastTalkPanel.onMessage), the sender being the role it entered the game with:
 *   33538 world, 33539 area, 33541 team: int sender role id; str sender name; body
 *   33540 whisper: int sender role id; str sender name; int receiver role id; body
 *   33537 to the sender of a world message: int 0 (sent)
 *   33542 to the sender of a whisper whose target is not in the world: int 241
 * The sender is left out of what it sent, since the client shows its own message at once. A
 * receiver is told with Conn.tell, so a receiver whose connection broke does not end the sender's.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class ChatRelay {

    private ChatRelay() {
    }

    static void handle(GameServer server, GameServer.Conn from, int id, DataInputStream in) throws IOException {
        GameServer.Role sender = from.role;
        if (sender == null) {
            GameServer.log("chat " + id + " from a connection not in the world, ignored");
            return;
        }
        int targetId = id == 771 ? GameServer.readIntLE(in) : 0;
        byte[] body = new byte[in.available()];
        in.readFully(body);
        String text = check(body);
        GameServer.log("chat " + id + " from " + sender.name + (id == 771 ? " to " + targetId : "") + ": " + text);
        GameServer.Buf reply = new GameServer.Buf();
        reply.intLE(sender.roleId);
        reply.string(sender.name);
        if (id == 771) {
            reply.intLE(targetId);
            reply.write(body, 0, body.length);
            for (GameServer.Conn c : server.inWorld()) {
                if (c.role.roleId == targetId) {
                    c.tell(33540, reply);
                    return;
                }
            }
            GameServer.Buf offline = new GameServer.Buf();
            offline.intLE(241);
            from.send(33542, offline);
            return;
        }
        reply.write(body, 0, body.length);
        // The stand-in has one map and no parties, so everyone in the world is in the sender's
        // area and counts as its team.
        int out = id == 769 ? 33538 : id == 770 ? 33539 : 33541;
        for (GameServer.Conn c : server.inWorld()) {
            if (c != from) {
                c.tell(out, reply);
            }
        }
        if (id == 769) {
            GameServer.Buf sent = new GameServer.Buf();
            sent.intLE(0);
            from.send(33537, sent);
        }
    }

    /** The text of a message body; a body that is not whole throws EOFException. */
    private static String check(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        String text = GameServer.readString(in);
        int links = GameServer.readIntLE(in);
        for (int i = 0; i < links; i++) {
            GameServer.readShortLE(in);
            GameServer.readString(in);
            GameServer.readIntLE(in);
            in.readFully(new byte[2]);
        }
        return text;
    }
}
