/**
 * A quest of table 8, one line: id|title|questType|availability|minLevel|recommendedLevel|
 * requiredQuestId|levelId|groupId|flagIndex|goalSlots, then three goals of type|id|amount|weight|
 * text, rewardSlots, three rewards of type|id|count|aux|name, then startText|detailText|hintText|
 * finishText. Goal types: 0 equipment and 1 stacks counted in the bag, 2 steps walked (the server
 * counts them); an empty text field is null.
 */
public class QuestData {

    /**
     * Set once from field 0 and read through getId; every other field is public and can be changed
     * after parsing.
     */
    private final int id;
    public String title;
    public int questType;
    public int availability;
    public int minLevel;
    public int recommendedLevel;
    public int requiredQuestId;
    public int levelId;
    public int groupId;
    public int flagIndex;
    public byte goalSlots;
    public byte goalType0;
    public int goalId0;
    public int goalAmount0;
    public int goalWeight0;
    public String goalText0;
    public byte goalType1;
    public int goalId1;
    public int goalAmount1;
    public int goalWeight1;
    public String goalText1;
    public byte goalType2;
    public int goalId2;
    public int goalAmount2;
    public int goalWeight2;
    public String goalText2;
    public int rewardSlots;
    public byte rewardType0;
    public int rewardId0;
    public int rewardCount0;
    public int rewardAux0;
    public String rewardName0;
    public byte rewardType1;
    public int rewardId1;
    public int rewardCount1;
    public int rewardAux1;
    public String rewardName1;
    public byte rewardType2;
    public int rewardId2;
    public int rewardCount2;
    public int rewardAux2;
    public String rewardName2;
    public String startText;
    public String detailText;
    public String hintText;
    public String finishText;

    /**
     * Expects at least 46 fields, indexed 0 to 45, as ResourceTable.split produces them; a shorter
     * array throws ArrayIndexOutOfBoundsException partway through, and a null element throws
     * NullPointerException in the parse loop.
     */
    public QuestData(String[] f) {
        // Every field is parsed as an int first, text fields included, so the assignments below
        // can take numbers by index; the parsed values of text fields are simply not read.
        int[] v = new int[f.length];
        for (int i = 0; i < f.length; i++) {
            // A field that is not a whole number, such as a title or an empty slot, reads as 0
            // rather than stopping the load: " 12 " gives 12, "x" gives 0.
            try {
                v[i] = Integer.parseInt(f[i].trim());
            } catch (NumberFormatException ex) {
                v[i] = 0;
            }
        }
        id = v[0];
        title = f[1];
        questType = v[2];
        availability = v[3];
        minLevel = v[4];
        recommendedLevel = v[5];
        requiredQuestId = v[6];
        levelId = v[7];
        groupId = v[8];
        flagIndex = v[9];
        // Types and goal slots are narrowed to byte, so a value outside -128..127 wraps; for
        // example 300 becomes 44.
        goalSlots = (byte) v[10];
        goalType0 = (byte) v[11];
        goalId0 = v[12];
        goalAmount0 = v[13];
        goalWeight0 = v[14];
        goalText0 = text(f[15]);
        goalType1 = (byte) v[16];
        goalId1 = v[17];
        goalAmount1 = v[18];
        goalWeight1 = v[19];
        goalText1 = text(f[20]);
        goalType2 = (byte) v[21];
        goalId2 = v[22];
        goalAmount2 = v[23];
        goalWeight2 = v[24];
        goalText2 = text(f[25]);
        rewardSlots = v[26];
        rewardType0 = (byte) v[27];
        rewardId0 = v[28];
        rewardCount0 = v[29];
        rewardAux0 = v[30];
        rewardName0 = text(f[31]);
        rewardType1 = (byte) v[32];
        rewardId1 = v[33];
        rewardCount1 = v[34];
        rewardAux1 = v[35];
        rewardName1 = text(f[36]);
        rewardType2 = (byte) v[37];
        rewardId2 = v[38];
        rewardCount2 = v[39];
        rewardAux2 = v[40];
        rewardName2 = text(f[41]);
        startText = text(f[42]);
        detailText = text(f[43]);
        hintText = text(f[44]);
        finishText = text(f[45]);
    }

    /**
     * Only a zero-length field becomes null; the value is not trimmed here, so a field holding
     * only spaces stays a non-null string.
     */
    private static String text(String field) {
        return field.length() == 0 ? null : field;
    }

    /**
     * The number ResourceTable.get matched against the requested id to pick this record.
     */
    public int getId() {
        return id;
    }

    /** Records are read anew on each lookup, so there is nothing to hold or give back. */
    public void setActive(boolean active) {
    }
}
