import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class Message {

    public static String[] channelNames;
    public static int lineHeight;
    public int height;
    public byte kind;
    public Vector links;
    public int senderId;
    public String senderName;
    public int status;
    public String text;
    public void draw(Graphics p0, int p1, int p2) {
    }
    public void drawText(Graphics p0, String p1, Vector p2, int p3, int p4) {
    }
    public Vector getLink() {
        return null;
    }

    public Message(byte p0, int p1, String p2, DataInputStream p3) {
    }

    public Message(byte p0, String p1, int p2, String p3, Vector[] p4) {
    }
}
