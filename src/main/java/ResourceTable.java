public class ResourceTable {

    public Object get(int p0) {
        return null;
    }
    public Object get(int p0, boolean p1) {
        return null;
    }
}
