/**
 * The battle map (GameState.map): rows by cols tiles of 16 pixels, tiles[row][col]. 0 is open; 1,
 * 2 and 5 to 8 are solid; 3 and 4 are half tiles on the anti-diagonal; 9 is the border, open in
 * row 0 only (Shell.checkMapCollision).
 */
public class AnimationSet {

    public int cols;
    public int rows;
    public byte[][] tiles;

    public AnimationSet() {
    }

    public AnimationSet(int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
        tiles = new byte[rows][cols];
    }

    /** A blast clears the tile; the border stays. */
    public void breakTile(int row, int col) {
        // Tile 9 is never cleared, so a blast cannot open the map's border.
        if (tiles[row][col] != 9) {
            tiles[row][col] = 0;
        }
    }

    /** Whether a unit at x, y (fixed point) is in ground; outside the map is open. */
    public boolean isSolid(int x, int y) {
        // Fixed point with 7 fraction bits (Config.launchBarrage shifts pixels by 7) and 16 px
        // tiles, so shifting by 7 + 4 gives the tile. Example: 40 px is 5120, and 5120 >> 11 is
        // tile 2.
        int col = x >> 11;
        int row = y >> 11;
        // Any non-zero tile counts as ground here, border included; negative coordinates shift to
        // negative rows and count as open.
        return row >= 0 && row < rows && col >= 0 && col < cols && tiles[row][col] != 0;
    }

    // Only a bouncing shell (type 7) asks for these, and no weapon makes one.

    public int hitBottom(Shell shell, Object node) {
        return 0;
    }
    public int hitLeft(Shell shell, Object node) {
        return 0;
    }
    public int hitRight(Shell shell, Object node) {
        return 0;
    }
    public int hitTop(Shell shell, Object node) {
        return 0;
    }
    public void trace(Shell shell, int x, int y) {
    }
}
