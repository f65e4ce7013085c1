public class Effects {

    public static void removeStatus(CombatUnit p0, byte p1) {
    }
    public static void showStatus(byte p0, CombatUnit p1, int p2, int p3, Object p4, int p5) {
    }
    public static void spawn(byte p0, CombatUnit p1, byte p2, int p3, int p4, String p5, int p6, int p7, byte p8) {
    }
}
