public class Button2 {

    public void addLine(String p0, int p1) {
    }
    public void setBounds(int[] p0, boolean p1) {
    }
    public void setPosition(int p0, int p1, int p2) {
    }
    public void setRegion(int[] p0, boolean p1) {
    }

    public Button2() {
    }
}
