/** The map the player is on: its size in 16-pixel tiles. */
public class MapInfo {

    /**
     * Width and height count 16-pixel tiles, not pixels.
     */
    public int width;
    public int height;

    public MapInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
