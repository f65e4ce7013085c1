public class BagCell extends Sprite3 {

    public int cellHeight;
    public int cellWidth;
    public void cellPosition(int p0, int[] p1) {
    }
    public Item3 itemAt(int p0) {
        return null;
    }
    public Item3 selectedItem() {
        return null;
    }
}
