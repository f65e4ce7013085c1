import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** QuestState's state machine (checkCompletion) and its reward total (calcTotal). */
public class QuestTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    @Before
    public void newRole() throws Exception {
        // Each test starts from a new level-3 role. Its saved quest flags are deleted, because a
        // finished flag outlives the QuestState objects, as the end of the first test shows.
        GameState.mainPlayer = new CombatUnit((byte) 5);
        GameState.mainPlayer.name = "Quester";
        GameState.mainPlayer.level = 3;
        GameState.deleteRoleData("Quester");
        Inventory2.getInstance().readItems(GameState.toStream(new byte[4]));
    }

    /** A quest line of table 8 with the given fields changed. */
    static QuestData quest(int id, int availability, int minLevel, int required, String goals, String rewards) {
        // The -1 limit keeps trailing empty fields. Availability, minimum level and prerequisite
        // sit at fields 3, 4 and 6, and the goal and reward strings are spliced in whole.
        return new QuestData((id + "|Q" + id + "|0|" + availability + "|" + minLevel + "|1|" + required + "|0|0|" + id + "|" + goals + "|" + rewards + "|s|d|h|f").split("\\|", -1));
    }

    static final String ONE_WALK_GOAL = "1|2|0|10|0|g||0|0|0|||0|0|0|";
    static final String NO_REWARD = "0|0|0|0|0||0|0|0|0||0|0|0|0|";

    @Test
    public void availabilityComesFromFlagLevelPrerequisiteAndTheTable() {
        QuestState open = new QuestState(quest(1, 1, 1, 0, ONE_WALK_GOAL, NO_REWARD));
        open.checkCompletion();
        assertEquals(1, open.getState());
        // A minimum level of 8 is above the role's 3.
        QuestState tooHigh = new QuestState(quest(2, 1, 8, 0, ONE_WALK_GOAL, NO_REWARD));
        tooHigh.checkCompletion();
        assertEquals(0, tooHigh.getState());
        // It needs quest 1 finished, and quest 1 is not yet finished here.
        QuestState needsFirst = new QuestState(quest(3, 1, 1, 1, ONE_WALK_GOAL, NO_REWARD));
        needsFirst.checkCompletion();
        assertEquals(0, needsFirst.getState());
        QuestState closed = new QuestState(quest(4, 0, 1, 0, ONE_WALK_GOAL, NO_REWARD));
        closed.checkCompletion();
        assertEquals(0, closed.getState());
        // Finishing the first sets its flag: it reads back as finished, and the third opens.
        open.setState((byte) 4);
        open.setState((byte) 1);
        open.checkCompletion();
        assertEquals(1, open.getState());
        open.setState((byte) 4);
        needsFirst.checkCompletion();
        assertEquals(1, needsFirst.getState());
        QuestState again = new QuestState(quest(1, 1, 1, 0, ONE_WALK_GOAL, NO_REWARD));
        again.checkCompletion();
        assertEquals(4, again.getState());
    }

    @Test
    public void progressBelowTheTargetStaysTakenAndReachingItCompletes() throws Exception {
        // Quest 1 of table 8: walk 200 steps.
        QuestState quest = new QuestState(1);
        quest.setState((byte) 2);
        // 199 is one short of the 200 steps, so the quest stays taken (2). 200 completes it (3).
        quest.readProgress(GameState.toStream(new byte[] {1, (byte) 199, 0}));
        quest.checkCompletion();
        assertEquals(2, quest.getState());
        quest.readProgress(GameState.toStream(new byte[] {1, (byte) 200, 0}));
        quest.checkCompletion();
        assertEquals(3, quest.getState());
        QuestState noProgress = new QuestState(2);
        noProgress.setState((byte) 2);
        // Quest 2 of table 8 completes without any progress read.
        noProgress.checkCompletion();
        assertEquals(3, noProgress.getState());
    }

    @Test
    public void calcTotalAddsRawRewardsAndCellsForItemRewards() {
        // A raw reward of 100 and an item reward of 2 stacks of item 1 plus a type-1 goal of 3
        // on the same item: 100 plus the cells 5 items of item 1 need in an empty bag.
        QuestState quest = new QuestState(quest(7, 1, 1, 0, "1|1|1|3|0|g||0|0|0|||0|0|0|",
                "2|0|0|100|0|gold|1|1|2|0|potion|0|0|0|0|"));
        // Targets must be set up before calcTotal counts the goal's items.
        quest.initTargets();
        // 2 reward items plus a goal of 3 make 5 items of item 1. The 100 is added as it stands.
        assertEquals(100 + Inventory2.getInstance().computeValue(5, 1), quest.calcTotal());
    }
}
