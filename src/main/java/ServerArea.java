import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ServerArea {

    public int lineCount;
    public short[] lineStates;
    public int serverId;
    public int tier;
    public void read(DataInputStream p0) throws IOException {
    }
    public void write(DataOutputStream p0) throws IOException {
    }

    public ServerArea() {
    }
}
