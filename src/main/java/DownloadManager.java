import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DownloadManager {

    public static DownloadManager getInstance() {
        return null;
    }
    public boolean isDownloading() {
        return false;
    }
    public boolean isFinished() {
        return false;
    }
    public void readBlock(DataInputStream p0) throws IOException {
    }
    public void readIndex(DataInputStream p0) throws IOException {
    }
    public void writeRequest(DataOutputStream p0) throws IOException {
    }
}
