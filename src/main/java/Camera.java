/** The battle's view: the unit it follows (target) and its left edge on the map, in pixels. */
public class Camera {

    public CombatUnit target;
    public int x;

    /** Centres the view of width pixels on px, kept on a map mapWidth pixels wide. */
    public void follow(int px, int width, int mapWidth) {
        // The minimum is taken first, so a map narrower than the view ends at x 0. Example: a view
        // of 176 on a map of 160 gives min -16, then 0.
        x = Math.max(0, Math.min(px - (width >> 1), mapWidth - width));
    }
}
