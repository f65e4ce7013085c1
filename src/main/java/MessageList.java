import java.util.Vector;

public class MessageList extends Sprite3 {

    public static Message selected;
    public Vector messages;
    public int selectedIndex;
    public void add(Message p0) {
    }
    public Message getSelected() {
        return null;
    }
    public void refresh() {
    }
    public void select(int p0) {
    }

    public MessageList(byte p0, int p1, int p2, int p3, int p4, int p5) {
    }
}
