/** The items whose values the game reads at login: the first eight of table 7. */
public class Config {

    private static int[] ids;

    public static void load() {
        if (ids == null) {
            ResourceTable table = ResourceManager.getInstance().getTable((byte) 7);
            ids = new int[8];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = table.idAt(i);
            }
        }
    }

    public static int getId(byte index) {
        return ids[index];
    }

    public static Config getInstance() {
        return null;
    }

    public void launchBarrage(CombatUnit p0, int p1, byte p2, byte p3, byte p4, int p5, int p6, int p7, int p8, int p9, int p10, int p11, int p12) {
    }
}
