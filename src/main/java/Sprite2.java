/**
 * Carries one public int field and a release method whose body is empty.
 */
public class Sprite2 {

    public int levelDataId;
    public void release(boolean cached) {
    }
}
