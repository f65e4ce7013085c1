import java.io.DataInputStream;
import java.io.IOException;

public class ServerInfo {

    public String directHost;
    public short directPort;
    public String gateway;
    public short gatewayPort;
    public String host;
    public int id;
    public String name;
    public String note;
    public short port;
    public int status;
    public void read(DataInputStream p0) throws IOException {
    }

    public ServerInfo() {
    }
}
