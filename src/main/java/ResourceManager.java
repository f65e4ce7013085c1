import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's data tables. Each ships as the resource /table<id>.txt; a newer version sent by the
 * server (83 asks, 32851 lists the tables to replace, 32852 brings their blocks) is kept in the
 * record store "table<id>" and used from then on.
 */
public class ResourceManager {

    private static ResourceManager instance;
    /**
     * Table ids run 0..15; an id outside that range, from the server or a caller, throws
     * ArrayIndexOutOfBoundsException.
     */
    private final ResourceTable[] tables = new ResourceTable[16];
    private final byte[][] incoming = new byte[16][];
    private final int[] received = new int[16];
    private boolean awaitingIndex;
    private int pendingTables;

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /** Reads every table, from the record store when the server sent one, else as shipped. */
    public static void load() {
        ResourceManager manager = getInstance();
        for (int id = 0; id < manager.tables.length; id++) {
            try {
                // The record store comes first, so once a table has been replaced the shipped
                // resource is no longer read.
                byte[] data = GameState.recordStore(true, null, "table" + id);
                if (data == null) {
                    InputStream in = ResourceManager.class.getResourceAsStream("/table" + id + ".txt");
                    if (in == null) {
                        continue;
                    }
                    // available() is taken as the whole size of the resource; readFully throws
                    // EOFException if fewer bytes arrive.
                    data = new byte[in.available()];
                    new DataInputStream(in).readFully(data);
                    in.close();
                }
                manager.tables[id] = new ResourceTable((byte) id, new String(data, "UTF-8"));
            } catch (IOException ex) {
                // A table that fails to read stays null, and the other tables still load.
                ex.printStackTrace();
            }
        }
    }

    public ResourceTable getTable(byte id) {
        return tables[id];
    }

    public Object getRecord(byte table, int id, boolean cached) {
        return tables[table] == null ? null : tables[table].get(id, cached);
    }

    /** Busy from the request until every table the server listed has come. */
    public boolean isBusy() {
        return awaitingIndex || pendingTables > 0;
    }

    /** 83: the id and version of each table held. */
    public void writeRequest(DataOutputStream out) throws IOException {
        int count = 0;
        for (int id = 0; id < tables.length; id++) {
            // The count goes first in the message, so the tables are counted before any entry is
            // written.
            count += tables[id] == null ? 0 : 1;
        }
        GameState.writeInt(out, count);
        for (int id = 0; id < tables.length; id++) {
            if (tables[id] != null) {
                GameState.writeByte(out, id);
                GameState.writeInt(out, tables[id].version);
            }
        }
        // Set after writing, so isBusy stays true until the 32851 index arrives.
        awaitingIndex = true;
    }

    /** 32851: the tables to replace, each its id and size in bytes. */
    public void readIndex(DataInputStream in) throws IOException {
        int count = GameState.readInt(in);
        for (int i = 0; i < count; i++) {
            int id = GameState.readByte(in);
            // A new buffer drops any partial data for that id; each listing adds one to
            // pendingTables.
            incoming[id] = new byte[GameState.readInt(in)];
            received[id] = 0;
            pendingTables++;
        }
        awaitingIndex = false;
    }

    /** 32852: a block of a table, its id, offset and length; the last block replaces the table. */
    public void readBlock(DataInputStream in) throws IOException {
        int id = GameState.readByte(in);
        int offset = GameState.readInt(in);
        int length = GameState.readInt(in);
        // offset + length must lie within the size given in the index, or readFully throws.
        in.readFully(incoming[id], offset, length);
        received[id] += length;
        // Completion goes by byte count, not block order: blocks of 100 and 60 bytes finish a
        // 160-byte table whichever comes first.
        if (received[id] == incoming[id].length) {
            tables[id] = new ResourceTable((byte) id, new String(incoming[id], "UTF-8"));
            // Saved to the record store, so load() uses it from the next start.
            GameState.recordStore(false, incoming[id], "table" + id);
            incoming[id] = null;
            pendingTables--;
        }
    }
}
