public class AnimationSet {

    public int cols;
    public int rows;
    public byte[][] tiles;
    public void breakTile(int p0, int p1) {
    }
    public int hitBottom(Shell p0, Object p1) {
        return 0;
    }
    public int hitLeft(Shell p0, Object p1) {
        return 0;
    }
    public int hitRight(Shell p0, Object p1) {
        return 0;
    }
    public int hitTop(Shell p0, Object p1) {
        return 0;
    }
    public void trace(Shell p0, int p1, int p2) {
    }

    public AnimationSet() {
    }
}
