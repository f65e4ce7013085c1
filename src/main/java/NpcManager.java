public class NpcManager {

    public static NpcManager getInstance() {
        return null;
    }
    public void clear() {
    }
}
