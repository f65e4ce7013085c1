/** A level (map) of table 6: id|name|description|requiredLevel. */
public class LevelData {

    public short id;
    public String name;
    public String description;
    public int requiredLevel;

    public LevelData(String[] fields) {
        // Needs four fields. A missing one throws ArrayIndexOutOfBoundsException; a field that is
        // not a number throws NumberFormatException.
        id = Short.parseShort(fields[0]);
        name = fields[1];
        description = fields[2];
        requiredLevel = Integer.parseInt(fields[3]);
    }

    /** Records are read anew on each lookup, so there is nothing to give back. */
    public void release(boolean cached) {
    }
}
