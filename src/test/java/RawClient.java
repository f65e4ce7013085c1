/*
 * Drives a second test client over a plain socket. The constructor does the handshake, `send`
 * frames a body that a `Body` callback writes, and `expect` reads frames until the wanted id
 * arrives. `enterWorld` chains register, login, line choice, role creation and entering. Each step
 * sends one request and waits for its reply id, so the steps must run in this order on one
 * connection.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/** A second player for the tests: a plain socket speaking the client's protocol to the stand-in. */
class RawClient {

    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;

    RawClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // With a five-second read timeout, `expect` throws instead of hanging when a reply never
        // comes.
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        out.write(new byte[] {'8', '0'});
        DataInputStream keyMessage = expect(5);
        keyMessage.readShort();
        int key = keyMessage.readInt();
        // Proves it got the key by sending two values XORed with it and then the same two values
        // plain; the server checks that each XOR matches.
        out.writeInt(7 ^ key);
        out.writeInt(9 ^ key);
        out.writeInt(7);
        out.writeInt(9);
    }

    /** Sends a framed message whose body the writer builds with GameState's helpers. */
    void send(int id, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        byte[] data = bytes.toByteArray();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(packet);
        // The length counts itself and the id, so a 6-byte body is framed as 10.
        GameState.writeShort(p, (short) (data.length + 4));
        GameState.writeShort(p, (short) id);
        p.write(data);
        out.write(packet.toByteArray());
    }

    /** Reads messages until one with the id comes; its body. */
    DataInputStream expect(int id) throws IOException {
        while (true) {
            // The length read includes its own two bytes, so subtracting 2 leaves the id plus the
            // body; the mask reads the length unsigned.
            byte[] packet = new byte[(GameState.readShort(in) & 0xffff) - 2];
            in.readFully(packet);
            DataInputStream body = GameState.toStream(packet);
            // Frames with any other id are read and discarded.
            if ((GameState.readShort(body) & 0xffff) == id) {
                return body;
            }
        }
    }

    /** Registers and logs in as name, picks a line, makes a role called roleName and enters. */
    void enterWorld(final String name, final String roleName) throws IOException {
        send(41, o -> {
            GameState.writeShort(o, (short) 2);
            GameState.writeString(o, name);
            GameState.writeString(o, "pass1");
            for (int i = 0; i < 5; i++) {
                GameState.writeString(o, "");
            }
            GameState.writeInt(o, 0);
            GameState.writeInt(o, 2);
            GameState.writeShort(o, (short) 0);
        });
        expect(32769);
        send(86, o -> {
            GameState.writeInt(o, 0);
            GameState.writeString(o, name);
            GameState.writeString(o, "pass1");
            GameState.writeString(o, "123456");
            GameState.writeInt(o, 0);
            GameState.writeInt(o, 2);
        });
        expect(32855);
        send(1025, o -> { });
        expect(33793);
        send(1026, o -> {
            GameState.writeString(o, roleName);
            o.writeByte(1);
            o.writeByte(2);
            for (int i = 0; i < 4; i++) {
                GameState.writeShort(o, (short) 0);
            }
        });
        // In 33794 the role id follows the int result code, so `skipInt` drops the code first.
        final int roleId = GameState.readInt(skipInt(expect(33794)));
        send(1029, o -> {
            GameState.writeInt(o, roleId);
            GameState.writeByte(o, 0);
        });
        expect(33026);
    }

    /**
     * Discards one int and returns the same stream so the read can be chained.
     */
    private static DataInputStream skipInt(DataInputStream body) throws IOException {
        GameState.readInt(body);
        return body;
    }

    void close() throws IOException {
        socket.close();
    }

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }
}
