/**
 * The battle view of a weapon (Item3.info): its category, sprite image, knockback and values by
 * stat id. The battle code reads it; the item model does not fill it.
 */
public class ItemInfo {

    public int category;
    public int imageId;
    public short knockback;
    public int[] values;
}
