public class QuestData {

    public int availability;
    public String detailText;
    public String finishText;
    public int flagIndex;
    public int goalAmount0;
    public int goalAmount1;
    public int goalAmount2;
    public int goalId0;
    public int goalId1;
    public int goalId2;
    public byte goalSlots;
    public String goalText0;
    public String goalText1;
    public String goalText2;
    public byte goalType0;
    public byte goalType1;
    public byte goalType2;
    public int goalWeight0;
    public int goalWeight1;
    public int goalWeight2;
    public int groupId;
    public String hintText;
    public int levelId;
    public int minLevel;
    public int questType;
    public int recommendedLevel;
    public int requiredQuestId;
    public int rewardAux0;
    public int rewardAux1;
    public int rewardAux2;
    public int rewardCount0;
    public int rewardCount1;
    public int rewardCount2;
    public int rewardId0;
    public int rewardId1;
    public int rewardId2;
    public String rewardName0;
    public String rewardName1;
    public String rewardName2;
    public int rewardSlots;
    public byte rewardType0;
    public byte rewardType1;
    public byte rewardType2;
    public String startText;
    public String title;
    public int getId() {
        return 0;
    }
    public void setActive(boolean p0) {
    }
}
