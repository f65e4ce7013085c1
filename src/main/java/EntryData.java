/**
 * The id, type, text, bounds sprite and handler of one entry.
 */
public class EntryData {

    public Sprite bounds;
    public EntryHandler handler;
    public int id;
    public String text;
    public int type;
}
