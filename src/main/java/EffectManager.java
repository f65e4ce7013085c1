/** The effects of the session in play; currentIndex is the one shown, -1 for none. */
public class EffectManager {

    private static EffectManager instance;
    public int currentIndex = -1;

    /**
     * Made on the first call and never replaced, so clear keeps the same instance.
     */
    public static EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    public void clear() {
        currentIndex = -1;
    }
}
