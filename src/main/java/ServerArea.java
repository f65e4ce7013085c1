/*
 * Reads and writes one server's lines in a single layout: int server id, short tier, int line
 * count, then one short state per line; read and write mirror each other.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The lines of one server and how full each is (0 free, 1 busy, 2 full). */
public class ServerArea {

    public int serverId;
    public int tier;
    public int lineCount;
    public short[] lineStates;

    public void read(DataInputStream in) throws IOException {
        serverId = GameState.readInt(in);
        tier = GameState.readShort(in);
        lineCount = GameState.readInt(in);
        // Sized by the count just read, so a negative count throws NegativeArraySizeException.
        lineStates = new short[lineCount];
        for (int i = 0; i < lineCount; i++) {
            lineStates[i] = GameState.readShort(in);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        GameState.writeInt(out, serverId);
        // Tier is held as an int but sent as a short, so values above 32767 wrap.
        GameState.writeShort(out, (short) tier);
        GameState.writeInt(out, lineCount);
        for (int i = 0; i < lineCount; i++) {
            GameState.writeShort(out, lineStates[i]);
        }
    }
}
