import java.util.Vector;

/**
 * A data table as text: the first line is its version, each next line a record "id|field|...",
 * with the fields in the order the record class reads them.
 */
public class ResourceTable {

    public final byte id;
    public final int version;
    private final Vector lines = new Vector();

    public ResourceTable(byte id, String text) {
        this.id = id;
        int start = 0;
        // Lines split on '\n' only, and empty lines are skipped, so they take no record index.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            if (end > start) {
                lines.addElement(split(text.substring(start, end)));
            }
            start = end + 1;
        }
        // The first field of the first line is the version; empty text gives version 0, and size()
        // then gives -1.
        version = lines.size() > 0 ? Integer.parseInt(((String[]) lines.elementAt(0))[0].trim()) : 0;
    }

    private static String[] split(String line) {
        Vector fields = new Vector();
        int start = 0;
        for (int bar = line.indexOf('|'); bar >= 0; bar = line.indexOf('|', start)) {
            fields.addElement(line.substring(start, bar));
            start = bar + 1;
        }
        // Only the last field is trimmed, which drops a '\r' before the newline; the inner fields
        // keep their spaces.
        fields.addElement(line.substring(start).trim());
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /** The id of the index-th record. */
    public int idAt(int index) {
        // index + 1 skips the version line; valid indexes are 0..size()-1.
        return Integer.parseInt(((String[]) lines.elementAt(index + 1))[0]);
    }

    public int size() {
        return lines.size() - 1;
    }

    /** The record with that id, read anew each time (so cached is not needed); null when absent. */
    public Object get(int recordId, boolean cached) {
        // A linear search from the first record; the first line whose id matches wins.
        for (int i = 1; i < lines.size(); i++) {
            String[] fields = (String[]) lines.elementAt(i);
            if (Integer.parseInt(fields[0]) == recordId) {
                // A table id with no record class here gives null even when the line exists.
                switch (id) {
                    case 4:
                        return new StaticItemTemplate(fields);
                    case 6:
                        return new LevelData(fields);
                    case 7:
                        return new ConfigItem(fields);
                    case 10:
                        return new UnitTemplate(fields);
                    case 11:
                        return new WeaponData(fields);
                    case 8:
                        return new QuestData(fields);
                    default:
                        return null;
                }
            }
        }
        return null;
    }
}
