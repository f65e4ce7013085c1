import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Resource files newer than this client's version: 84 asks with the version, 32853 lists the
 * files, 32854 brings their blocks, and each file is kept in the record store under its name.
 * They take effect when the game starts again.
 */
public class DownloadManager {

    private static DownloadManager instance;
    private String[] names = new String[0];
    private byte[][] files = new byte[0][];
    private int[] received = new int[0];
    private boolean awaitingIndex;
    private int pendingFiles;
    private boolean finished;

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public boolean isDownloading() {
        return awaitingIndex || pendingFiles > 0;
    }

    /** Files were downloaded; they are used after a restart. */
    public boolean isFinished() {
        return finished;
    }

    public void writeRequest(DataOutputStream out) throws IOException {
        GameState.writeInt(out, GameState.clientVersion);
        // Set after the version is written; isDownloading stays true until the file list comes.
        awaitingIndex = true;
    }

    /** 32853: the files, each its name and size. */
    public void readIndex(DataInputStream in) throws IOException {
        int count = GameState.readInt(in);
        names = new String[count];
        files = new byte[count][];
        received = new int[count];
        for (int i = 0; i < count; i++) {
            names[i] = GameState.readString(in);
            // Each buffer is made at its listed size up front, and blocks fill it in place.
            files[i] = new byte[GameState.readInt(in)];
        }
        // An empty list leaves nothing pending, and isFinished stays false, since only readBlock
        // sets it.
        pendingFiles = count;
        awaitingIndex = false;
    }

    /** 32854: a block of a file, its index, offset and length. */
    public void readBlock(DataInputStream in) throws IOException {
        int index = GameState.readInt(in);
        int offset = GameState.readInt(in);
        int length = GameState.readInt(in);
        // readFully waits for all length bytes; offset + length must lie inside the file or it
        // throws.
        in.readFully(files[index], offset, length);
        received[index] += length;
        // Completion is counted in bytes, so each byte of a file must come in exactly one block.
        if (received[index] == files[index].length) {
            GameState.recordStore(false, files[index], names[index]);
            pendingFiles--;
            // True only once the last file is stored.
            finished = pendingFiles == 0;
        }
    }
}
