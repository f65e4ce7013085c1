public class Clock {

    public static Clock getInstance() {
        return null;
    }
    public boolean getFlag(int p0) {
        return false;
    }
    public void setFlag(int p0, boolean p1) {
    }
}
