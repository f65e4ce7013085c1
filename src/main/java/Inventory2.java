import java.io.DataInputStream;
import java.io.IOException;

public class Inventory2 {

    public static Item3 createItem(int p0, int p1) {
        return null;
    }
    public static Item3 createWithAttributes(int p0, int[] p1) {
        return null;
    }
    private static Inventory2 instance;

    public static Inventory2 getInstance() {
        if (instance == null) {
            instance = new Inventory2();
        }
        return instance;
    }
    public static Item3 readItem(DataInputStream p0) throws IOException {
        return null;
    }
    public void addItem(Item3 p0) {
    }
    public int computeValue(int p0, int p1) {
        return 0;
    }
    public int countItem(int p0) {
        return 0;
    }
    public int countItems(boolean p0, int p1) {
        return 0;
    }
    public int findSlot(byte p0, byte p1) {
        return 0;
    }
    public Item3 getItem(int p0, byte p1) {
        return null;
    }
    /** 32867: the bag, an int count and that many items. */
    public void readItems(DataInputStream in) throws IOException {
        int count = GameState.readInt(in);
        for (int i = 0; i < count; i++) {
            addItem(readItem(in));
        }
    }
    public void removeSlot(byte p0, byte p1) {
    }
    public static Equipment createEquipment(int p0) {
        return null;
    }
    public void consumeItem(Item2 p0) {
    }
    public void consumeEquipment(Equipment p0) {
    }
}
