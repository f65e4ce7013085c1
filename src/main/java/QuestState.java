/*
 * Tracks one quest's progress for the player on top of a QuestData record from resource table 8.
 * Server progress arrives through readProgress, which also copies the goal amounts, ids and types
 * into parallel target arrays. refreshProgress recounts inventory-backed goals, and
 * checkCompletion moves the state between 0 and 4 using those arrays, the player level and quest
 * flags kept by Clock. Reward and goal getters read the record's three fixed slots by index.
 * Falling to state 0 or 4 drops the record's texts, and reload fetches the record again when it
 * becomes available.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class QuestState {

    /**
     * Both constructors start in state 1 without calling setState, so no Clock flag is touched
     * until the first state change.
     */
    public QuestState(int questId) {
        data = (QuestData) ResourceManager.getInstance().getRecord((byte) 8, questId, false);
        state = 1;
        pending = false;
    }

    public QuestState(QuestData questData) {
        data = questData;
        state = 1;
        pending = false;
    }

    public static void paint(Graphics g) {
        GameState.drawFrame(g, 0, 20);
    }

    /**
     * Each reward slot with a nonzero type is priced by the inventory on its count plus the
     * amounts of type-1 goals that share its id. A type-0 reward adds its count directly. Type-0
     * goal targets are then subtracted, so initTargets must already have run when goals exist.
     * Example: a type-1 reward on id 7 with count 2, plus a type-1 goal on id 7 for 3, is priced
     * on 5 units. A type-0 reward of 100 with a type-0 goal target of 40 adds 60.
     */
    public final int calcTotal() {
        int total = 0;
        int slotCount = data.goalSlots;

        Inventory2 inv = Inventory2.getInstance();

        for (int z = 0; z < data.rewardSlots; z++) {
            if (getRewardTypeAt(z) != 0) {
                int count = getRewardCountAt(z);
                int rewardId = getRewardIdAt(z);

                // goals of type 1 aimed at the same id add their amount
                for (int j = 0; j < slotCount; j++) {
                    byte goalType = getGoalTypeAt(j);

                    if (goalType == 1 && rewardId == getGoalIdAt(j)) {
                        count += getGoalAmountAt(j);
                    }
                }

                total += inv.computeValue(count, getRewardIdAt(z));
            } else {
                total += getRewardCountAt(z);
            }
        }

        for (int k = 0; k < slotCount; k++) {
            byte goalType = getGoalTypeAt(k);

            if (goalType == 0) {
                total -= targets[k];
            }
        }

        return total;
    }

    public final int getRewardCount() {
        return data.rewardSlots;
    }

    public final int getLevelId() {
        return data.levelId;
    }

    public final int getGroupId() {
        return data.groupId;
    }

    /**
     * Slots are fixed at three; an index outside 0 to 2 returns 0.
     */
    public final int getRewardIdAt(int i) {
        int result = 0;

        switch (i) {
            case 0:
                result = data.rewardId0;
                break;

            case 1:
                result = data.rewardId1;
                break;

            case 2:
                result = data.rewardId2;
                break;
        }

        return result;
    }

    /**
     * The aux value is narrowed to short, so a stored 40000 reads back as -25536.
     */
    public final short getRewardAuxAt(int i) {
        int result = 0;

        switch (i) {
            case 0:
                result = data.rewardAux0;
                break;

            case 1:
                result = data.rewardAux1;
                break;

            case 2:
                result = data.rewardAux2;
                break;
        }

        return (short) result;
    }

    /**
     * An index outside 0 to 2 returns -1, unlike the other reward getters.
     */
    public final int getRewardCountAt(int i) {
        int result = -1;

        switch (i) {
            case 0:
                result = data.rewardCount0;
                break;

            case 1:
                result = data.rewardCount1;
                break;

            case 2:
                result = data.rewardCount2;
                break;
        }

        return result;
    }

    public final String getRewardNameAt(int i) {
        String result = null;

        switch (i) {
            case 0:
                result = data.rewardName0;
                break;

            case 1:
                result = data.rewardName1;
                break;

            case 2:
                result = data.rewardName2;
                break;
        }

        return result;
    }

    public final byte getRewardTypeAt(int i) {
        byte result = 0;

        switch (i) {
            case 0:
                result = data.rewardType0;
                break;

            case 1:
                result = data.rewardType1;
                break;

            case 2:
                result = data.rewardType2;
                break;
        }

        return result;
    }

    public final byte getGoalCount() {
        return data.goalSlots;
    }

    public final int getGoalIdAt(int i) {
        int result = 0;

        switch (i) {
            case 0:
                result = data.goalId0;
                break;

            case 1:
                result = data.goalId1;
                break;

            case 2:
                result = data.goalId2;
                break;
        }

        return result;
    }

    /**
     * The weight is narrowed to short and widened back to int, so a weight above 32767 comes back
     * negative.
     */
    public final int getGoalWeightAt(int i) {
        int result = 0;

        switch (i) {
            case 0:
                result = data.goalWeight0;
                break;

            case 1:
                result = data.goalWeight1;
                break;

            case 2:
                result = data.goalWeight2;
                break;
        }

        return (short) result;
    }

    public final int getGoalAmountAt(int i) {
        int result = 0;

        switch (i) {
            case 0:
                result = data.goalAmount0;
                break;

            case 1:
                result = data.goalAmount1;
                break;

            case 2:
                result = data.goalAmount2;
                break;
        }

        return result;
    }

    public final String getGoalTextAt(int i) {
        String result = null;

        switch (i) {
            case 0:
                result = data.goalText0;
                break;

            case 1:
                result = data.goalText1;
                break;

            case 2:
                result = data.goalText2;
                break;
        }

        return result;
    }

    public final byte getGoalTypeAt(int i) {
        byte result = -1;

        switch (i) {
            case 0:
                result = data.goalType0;
                break;

            case 1:
                result = data.goalType1;
                break;

            case 2:
                result = data.goalType2;
                break;
        }

        return result;
    }

    public final int getId() {
        return data.getId();
    }

    public final String getTitle() {
        return data.title;
    }

    /**
     * Maps states 1, 2 and 3 to fixed codes; states 0 and 4 give 0.
     */
    public final int getStateCode() {
        int result = 0;

        switch (state) {
            case 1:
                result = 35;
                break;

            case 2:
                result = 32;
                break;

            case 3:
                result = 31;
                break;
        }

        return result;
    }

    /**
     * Compares the quest's recommended level with the player's. Recommended 20 against player 12
     * gives 8 and the first value, and against player 30 gives -10 and the second value. Any gap
     * from -5 to 5 inclusive gives the third value.
     */
    public final int getLevelColor() {
        int diff = data.recommendedLevel - PlayerData.getInstance().getLevel();
        int result;

        if (diff > 5) {
            result = 16713222;
        } else if (diff < -5) {
            result = 114715;
        } else {
            result = 16750130;
        }

        return result;
    }

    public final byte getState() {
        return state;
    }

    /**
     * params must hold at least four values, which are passed in order to drawText. An error from
     * a short array or from drawing is swallowed.
     */
    public final void showMessage(int[] params, boolean finished) {
        String msg;

        // finished picks the finish text. Otherwise the start text is shown, with the hint on its own
        // line when a hint exists.
        if (finished) {
            msg = data.finishText;
        } else {
            msg = data.startText;

            if (data.hintText != null) {
                msg = (new StringBuffer()).append(msg).append("\n").append(data.hintText).toString();
            }
        }

        try {
            GameState.drawText(msg, params[0], params[1], params[2], params[3], true, true, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Only goals of type 0 or 1 are recounted from the inventory, with type 0 counted using the
     * flag true. Other types keep the value sent by the server. Assumes progress has no more
     * entries than targetTypes.
     */
    public final void refreshProgress() {
        if (progress != null) {
            Inventory2 inv = Inventory2.getInstance();

            for (int i = 0; i < progress.length; i++) {
                if (targetTypes[i] < 2) {
                    int targetId = targetIds[i];
                    progress[i] = (short) inv.countItems(targetTypes[i] == 0, targetId);
                }
            }
        }
    }

    /**
     * Only the first three slots are copied, so a goalSlots above 3 leaves the extra entries at 0.
     * Zero or fewer slots sets all three arrays to null.
     */
    public final void initTargets() {
        int slots = data.goalSlots;

        if (slots > 0) {
            targets = new short[slots];
            targetIds = new int[slots];
            targetTypes = new byte[slots];

            targets[0] = (short) data.goalAmount0;
            targetIds[0] = data.goalId0;
            targetTypes[0] = data.goalType0;

            if (slots > 1) {
                targets[1] = (short) data.goalAmount1;
                targetIds[1] = data.goalId1;
                targetTypes[1] = data.goalType1;

                if (slots > 2) {
                    targets[2] = (short) data.goalAmount2;
                    targetIds[2] = data.goalId2;
                    targetTypes[2] = data.goalType2;
                }
            }
        } else {
            targets = null;
            targetIds = null;
            targetTypes = null;
        }
    }

    /**
     * States 2 and 3 are judged by progress. Every other state rechecks availability in a fixed
     * order: the finished flag, the minimum level, the prerequisite quest flag, then availability.
     */
    public final void checkCompletion() {
        boolean complete;

        switch (state) {
            default:
                Clock clk = Clock.getInstance();

                // Checked first, so a finished quest stays in state 4 even if the player no longer
                // meets the level or prerequisite.
                if (clk.getFlag(data.getId())) {
                    setState((byte) 4);
                    clearText();
                    return;
                }

                if (PlayerData.getInstance().getLevel() < data.minLevel) {
                    setState((byte) 0);
                    clearText();
                    return;
                }

                if (data.requiredQuestId != 0 && !clk.getFlag(data.requiredQuestId)) {
                    setState((byte) 0);
                    clearText();
                    return;
                }

                if (data.availability == 0) {
                    setState((byte) 0);
                    clearText();
                    return;
                } else {
                    setState((byte) 1);
                    reload();
                    return;
                }

            case 2:
            case 3:
                // The quest is complete only when every progress entry has reached its target; a
                // quest with no progress array counts as complete.
                if (progress != null) {
                    complete = true;

                    for (int i = 0; i < progress.length; i++) {
                        if (progress[i] < targets[i]) {
                            complete = false;
                            break;
                        }
                    }

                    if (complete) {
                        // The notice shows only on the step from 2 to 3, so later checks of a
                        // quest already in state 3 stay silent.
                        if (state == 2) {
                            GameState.showNotice((new StringBuffer()).append("Nhiem vu:").append(data.title).append("Hoan thanh").toString(), 65280);
                        }

                        setState((byte) 3);
                    } else {
                        setState((byte) 2);
                    }
                } else {
                    if (state == 2) {
                        GameState.showNotice((new StringBuffer()).append("Nhiem vu:").append(data.title).append("Hoan thanh").toString(), 65280);
                    }

                    setState((byte) 3);
                }

                reload();
                return;
        }
    }

    /**
     * States 2 and 3 only clear the pending mark; any other state marks the record inactive.
     */
    public final void reset() {
        switch (state) {
            default:
                data.setActive(false);
                break;

            case 2:
            case 3:
                pending = false;
                break;
        }
    }

    private void clearText() {
        // Quests of type 10 keep their texts and their loaded mark, so reload leaves them as they
        // are.
        if (data.questType != 10) {
            loaded = false;
            data.goalText0 = null;
            data.goalText1 = null;
            data.goalText2 = null;
            data.detailText = null;
            data.hintText = null;
            data.finishText = null;
            data.startText = null;
        }
    }

    /**
     * Replaces data with a fresh lookup of the same id in table 8, but only while loaded is false,
     * as it is at construction and after clearText.
     */
    public final void reload() {
        if (!loaded) {
            int taskId = data.getId();
            ResourceTable table = ResourceManager.getInstance().getTable((byte) 8);
            data = (QuestData) table.get(taskId, false);
            loaded = true;
        }
    }

    /**
     * The first byte is the entry count, and a zero or negative count keeps any earlier progress
     * array. Targets are rebuilt from the record on each call, but an IOException partway through
     * skips that step.
     */
    public final void readProgress(DataInputStream in) {
        try {
            int count = GameState.readByte(in);

            if (count > 0) {
                progress = new short[count];

                for (int i = 0; i < progress.length; i++) {
                    progress[i] = GameState.readShort(in);
                }
            }

            initTargets();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the state first. State 1 clears and state 4 sets the Clock flag at the record's
     * flagIndex, while other states change no flag.
     */
    public final void setState(byte newState) {
        state = newState;

        switch (state) {
            case 1:
                int flagIndex = data.flagIndex;
                Clock.getInstance().setFlag(flagIndex, false);
                break;

            case 4:
                Clock.getInstance().setFlag(data.flagIndex, true);
                break;

            default:
                break;
        }
    }

    /**
     * Current count for each goal slot, either sent by the server or recounted from the inventory.
     * It stays null until a progress message with entries arrives.
     */
    short[] progress;
    boolean pending;
    /**
     * False until reload has fetched the record; clearText resets it.
     */
    private boolean loaded;
    /**
     * Parallel arrays indexed by goal slot, filled by initTargets.
     */
    short[] targets;
    int[] targetIds;
    byte[] targetTypes;
    /**
     * Values 0 to 4 as checkCompletion sets them: 0 when a requirement fails, 1 when all
     * requirements are met, 2 while goals are short, 3 when every goal is reached, and 4 when the
     * quest's flag is set.
     */
    private byte state;
    QuestData data;
}
