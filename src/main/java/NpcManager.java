/** The non-player characters of the map in play. This client shows none, so clearing drops nothing. */
public class NpcManager {

    private static NpcManager instance;

    /**
     * Made on the first call and kept from then on.
     */
    public static NpcManager getInstance() {
        if (instance == null) {
            instance = new NpcManager();
        }
        return instance;
    }

    public void clear() {
    }
}
