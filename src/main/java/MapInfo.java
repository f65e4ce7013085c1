public class MapInfo {

    public int height;
    public int width;
}
