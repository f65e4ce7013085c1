public class EffectManager {

    public int currentIndex;
    public static EffectManager getInstance() {
        return null;
    }
    public void clear() {
    }
}
