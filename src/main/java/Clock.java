/**
 * The lasting flags of the role in play (a finished quest sets the flag of its id), kept in the
 * role's own record store, named after the role, which GameState.deleteRoleData removes.
 */
public class Clock {

    private static Clock instance;
    private final String store;
    private byte[] flags;

    private Clock(String store) {
        this.store = store;
        byte[] saved = GameState.recordStore(true, null, store);
        // With no saved record there are 32 bytes, room for flags 0 to 255.
        flags = saved != null ? saved : new byte[32];
    }

    public static Clock getInstance() {
        // Another role's name makes a new instance, so one role's flags never reach another's
        // store.
        if (instance == null || !instance.store.equals(GameState.mainPlayer.name)) {
            instance = new Clock(GameState.mainPlayer.name);
        }
        return instance;
    }

    public boolean getFlag(int index) {
        // Byte index >> 3, bit index & 7. Example: flag 10 is byte 1, mask 4. A flag past the
        // array reads false.
        return index >> 3 < flags.length && (flags[index >> 3] & 1 << (index & 7)) != 0;
    }

    public void setFlag(int index, boolean on) {
        if (index >> 3 >= flags.length) {
            // Grows just to the byte the flag needs, keeping the old flags.
            byte[] grown = new byte[(index >> 3) + 1];
            System.arraycopy(flags, 0, grown, 0, flags.length);
            flags = grown;
        }
        if (on) {
            flags[index >> 3] |= 1 << (index & 7);
        } else {
            flags[index >> 3] &= ~(1 << (index & 7));
        }
        // Each change is written to the store at once.
        GameState.recordStore(false, flags, store);
    }
}
