public class Config {

    public static int getId(byte p0) {
        return 0;
    }
    public static Config getInstance() {
        return null;
    }
    public static void load() {
    }
    public void launchBarrage(CombatUnit p0, int p1, byte p2, byte p3, byte p4, int p5, int p6, int p7, int p8, int p9, int p10, int p11, int p12) {
    }
}
