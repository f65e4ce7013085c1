import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ResourceManager {

    public static ResourceManager getInstance() {
        return null;
    }
    public static void load() {
    }
    public Object getRecord(byte p0, int p1, boolean p2) {
        return null;
    }
    public ResourceTable getTable(byte p0) {
        return null;
    }
    public boolean isBusy() {
        return false;
    }
    public Object load(byte p0, int p1, boolean p2) {
        return null;
    }
    public void readBlock(DataInputStream p0) throws IOException {
    }
    public void readIndex(DataInputStream p0) throws IOException {
    }
    public void writeRequest(DataOutputStream p0) throws IOException {
    }
}
