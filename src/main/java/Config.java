/** The items whose values the game reads at login: the first eight of table 7. */
public class Config {

    private static int[] ids;

    public static void load() {
        // Read once; later calls keep the first ids.
        if (ids == null) {
            ResourceTable table = ResourceManager.getInstance().getTable((byte) 7);
            ids = new int[8];
            for (int i = 0; i < ids.length; i++) {
                // Positions 0 to 7 of table 7, by order, not by id.
                ids[i] = table.idAt(i);
            }
        }
    }

    public static int getId(byte index) {
        // index must be 0 to 7, and only after load.
        return ids[index];
    }

    private static Config instance;

    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * A barrage, where a barrage shell (type 8) landed: count shells of the owner's fall on the
     * strip width pixels wide from startX, spread evenly, from top (fixed point) at speed (speedX,
     * speedY), with the shell sprite and trail given; hasTrail, fired and mode as Shell.spawnShell
     * takes them, delay unused.
     */
    public void launchBarrage(CombatUnit owner, int count, byte hasTrail, byte fired, byte mode, int width, int delay, int top,
            int speedX, int speedY, int sprite, int trail, int startX) {
        // Stops once the owner's shell array is full; a count of 0 or less spawns nothing.
        for (int i = 0; i < count && owner.shellCount < owner.shells.length; i++) {
            // Each shell lands in the middle of its own width / count slice, and << 7 turns pixels
            // into fixed point. Example: width 100 and count 4 give 12, 37, 62 and 87 px from
            // startX. Multiplying before dividing keeps the spacing from rounding to 0.
            int x = (startX + (2 * i + 1) * width / (2 * count)) << 7;
            owner.shells[owner.shellCount++] = Shell.spawnShell(owner, sprite, x, top, speedX, speedY, 90, hasTrail == 1, trail,
                    owner.auraTimeB, mode, true, fired == 1, 0);
        }
    }
}
