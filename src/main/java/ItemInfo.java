public class ItemInfo {

    public int category;
    public int imageId;
    public short knockback;
    public int[] values;
}
