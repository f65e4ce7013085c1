import java.io.DataInputStream;
import java.io.IOException;

/** A game server as the server list names it and the record store "loginServerList" keeps it. */
public class ServerInfo {

    public int id;
    public String name;
    public String host;
    public short port;
    public String directHost;
    public short directPort;
    public String gateway;
    public short gatewayPort;
    public String note;
    public int status;

    /** Reads the entry as LoginScreen.saveServerList writes it. */
    public void read(DataInputStream in) throws IOException {
        id = GameState.readInt(in);
        // Name and note use readUTF, the hosts readString; the order and the methods must match
        // saveServerList.
        name = GameState.readUTF(in);
        host = GameState.readString(in);
        // Ports are shorts, so a port above 32767 reads back negative.
        port = GameState.readShort(in);
        directHost = GameState.readString(in);
        directPort = GameState.readShort(in);
        gateway = GameState.readString(in);
        gatewayPort = GameState.readShort(in);
        note = GameState.readUTF(in);
        status = GameState.readInt(in);
    }
}
