public class LevelData {

    public String description;
    public short id;
    public String name;
    public int requiredLevel;
    public void release(boolean p0) {
    }
}
