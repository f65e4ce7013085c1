/*
 * Drives the game client through its account, role and world flows as one ordered scenario: each
 * step starts from the state the previous one left, such as the "newplayer" account, the roles
 * "Anh" and "Binh", the open role select and then the role in the world. The static fields hold
 * the server, canvas and login screen shared by every step; start launches them once and stop
 * closes the server. Steps press buttons through act, fill widgets through type or send keys
 * through Emulator, then wait with Emulator.until or reaches before asserting screen states,
 * widget fields, painted pixels or what a second raw client gets back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The account, role and world jobs as a player runs them: the MIDlet in MicroEmulator (see Emulator) against the
 * stand-in server on 127.0.0.1:5001, the address the game's JAD names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {

    /**
     * Replaced in step05 when the server is restarted on the same port, so stop always closes the
     * one currently running.
     */
    static GameServer server;
    static GameCanvas canvas;
    static LoginScreen login;

    @BeforeClass
    public static void start() throws Exception {
        // Only the temp file's name is used: it is deleted at once, so the path names no file when
        // the server starts, and deleteOnExit removes whatever is written there during the run.
        java.io.File accounts = java.io.File.createTempFile("accounts", ".txt");
        accounts.delete();
        accounts.deleteOnExit();
        // Set before GameServer.start so it is already in place when the server starts.
        System.setProperty("accounts", accounts.getPath());
        server = GameServer.start(5001);
        Emulator.start();
        canvas = Emulator.canvas;
        login = canvas.connector;
        // Every direct call into the client's screens holds the canvas's monitor, as act and
        // several steps do, so it cannot interleave with other code that locks the canvas.
        synchronized (canvas) {
            canvas.switchScreen(login, (byte) 0, (byte) 0);
        }
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Presses LoginScreen button category with action, the same entry a tap on that button
     * reaches; both values are cut to bytes.
     */
    static void act(final int category, final int action) {
        synchronized (canvas) {
            login.handleAction((byte) category, (byte) action);
        }
    }

    /**
     * Writes the widget's text directly, skipping key input; the id must belong to an Account
     * widget or the cast throws ClassCastException.
     */
    static void type(int id, String text) {
        ((Account) canvas.inventory.findById((byte) id)).text = text;
    }

    /** The pixels (RGB) of the next frame, as Emulator paints it. */
    static int[] frame() {
        // Advances one frame first so the image holds what was painted after the last action, not
        // before it.
        Emulator.frames(1);
        int[] pixels = new int[240 * 320];
        Emulator.screenImage.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off so pixels compare to plain 0xRRGGBB values; pixel (x, y) sits at
            // y * 240 + x, so 224 * 240 + 120 is x 120, y 224.
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }

    /** The role list LoginScreen keeps (its own fields). */
    static CombatUnit[] roles() throws Exception {
        // The role array is private to LoginScreen, so it is read by reflection.
        java.lang.reflect.Field field = LoginScreen.class.getDeclaredField("roles");
        field.setAccessible(true);
        CombatUnit[] all = (CombatUnit[]) field.get(login);
        int count = 0;
        // Counts only the leading non-null entries: a null slot ends the list, so a role stored
        // after a gap would not be returned.
        while (count < all.length && all[count] != null) {
            count++;
        }
        CombatUnit[] filled = new CombatUnit[count];
        System.arraycopy(all, 0, filled, 0, count);
        return filled;
    }

    static boolean reaches(final int state) throws Exception {
        // Requiring no pending request as well keeps a step from asserting while a reply that may
        // still change the screen is outstanding.
        return Emulator.until(() -> login.screenState == state && NetMessages.pendingCount == 0);
    }

    @Test
    public void step01ServerListIsShownAndKept() throws Exception {
        // Button 0 of the first screen leads to state 1, and button 1 there asks for the server
        // list (state 3), which holds one entry.
        act(0, 0);
        assertEquals(1, login.screenState);
        act(1, 0);
        assertTrue(reaches(3));
        ScrollList list = (ScrollList) canvas.inventory.findById((byte) 90);
        assertEquals(1, list.frameCount);
        canvas.inventory.setActive(1);
        // Selecting the entry returns to state 1, and the list must then be found in the record
        // store.
        Emulator.press(-5);
        assertEquals(1, login.screenState);
        assertNotNull(GameState.recordStore(true, null, "loginServerList"));
    }

    @Test
    public void step02RegisterRefusesMismatchThenCreates() throws Exception {
        act(2, 0);
        assertEquals(2, login.screenState);
        // The submit button's box, drawn into the 176x210 buffer that is shown at (32, 58).
        assertEquals(0xffefcd, frame()[224 * 240 + 120]);
        type(4, "newplayer");
        type(5, "secret1");
        type(14, "secret2");
        // The confirmation differs, so the form refuses without a reply and stays in state 2; only
        // the matching retry reaches state 7.
        act(0, 0);
        assertEquals(2, login.screenState);
        type(14, "secret1");
        act(0, 0);
        assertTrue(reaches(7));
        assertEquals(0xffefcd, frame()[229 * 240 + 120]);
        act(0, 0);
        assertEquals(1, login.screenState);
    }

    @Test
    public void step03QuickRegisterShowsIssuedAccount() throws Exception {
        act(3, 0);
        assertTrue(reaches(7));
        act(0, 0);
        assertEquals(1, login.screenState);
        // The issued account's name is put into the login form's name widget, and the server
        // issues names starting with "u".
        assertTrue(((Account) canvas.inventory.findById((byte) 4)).text.startsWith("u"));
    }

    @Test
    public void step04LoginUpdateLineAndRoles() throws Exception {
        type(4, "newplayer");
        type(5, "wrong1");
        // Captured before the login so the rebuilt form is detected by a change of object, not of
        // contents.
        final Sprite3 form = canvas.inventory.findById((byte) 4);
        act(0, 0);
        // The refusal rebuilds the login form and answers the login alone: the line list awaited
        // beside it does not come.
        assertTrue(Emulator.until(() -> canvas.inventory.findById((byte) 4) != form));
        assertEquals(1, login.screenState);
        assertEquals(1, NetMessages.pendingCount);
        type(5, "secret1");
        act(0, 0);
        assertTrue(reaches(6));
        assertEquals("Map 1", GameState.levelNames[0]);
        ScrollList lines = (ScrollList) canvas.inventory.findById((byte) 90);
        assertEquals(3, lines.frameCount);
        // The refusal's message closes by itself before the line is picked.
        Emulator.frames(61);
        canvas.inventory.setActive(0);
        Emulator.press(-5);
        assertTrue(reaches(4));
    }

    @Test
    public void step05LostServerOffersReconnectAndLogsInAgain() throws Exception {
        server.stop();
        // Waits until the client has seen the socket close before the server comes back on the
        // same port.
        assertTrue(Emulator.until(() -> !GameState.socketClient.isOpen()));
        server = GameServer.start(5001);
        Emulator.frames(2);
        // After two frames the left soft key answers the reconnect offer, and the client logs in
        // again up to the line list (state 6).
        Emulator.press(-6);
        assertTrue(reaches(6));
    }

    /** Creates a role named name in the empty slot, with the gender picked by right presses. */
    static void createRole(int slot, String name, int genderPresses) throws Exception {
        // Button slot opens an empty role slot, select enters the create screen (state 5), and the
        // gender picker (widget 93) gets focus so each right press moves the pick by one.
        act(slot, 0);
        Emulator.press(-5);
        assertEquals(5, login.screenState);
        canvas.inventory.focusItem((byte) 93);
        for (int i = 0; i < genderPresses; i++) {
            Emulator.press(-4);
        }
        type(4, name);
        act(9, 0);
    }

    @Test
    public void step06CreateRolesRefusingEmptyAndTakenNames() throws Exception {
        canvas.inventory.setActive(0);
        Emulator.press(-5);
        assertTrue(reaches(4));
        Emulator.frames(61);
        // An empty name is refused on the spot: the screen stays in state 5 and the name is
        // entered again there.
        createRole(0, "", 0);
        assertEquals(5, login.screenState);
        type(4, "Anh");
        act(9, 0);
        assertTrue(reaches(4));
        Emulator.frames(61);
        // "Anh" is already taken, so the server refuses it and the create screen stays open once
        // the reply has come.
        createRole(1, "Anh", 1);
        assertTrue(Emulator.until(() -> NetMessages.pendingCount == 0));
        assertEquals(5, login.screenState);
        Emulator.frames(61);
        // One right press on widget 2 moves its pick from 0 to 1, which with gender 1 from
        // createRole gives "Binh" hairTable[1][1], while "Anh" keeps hairTable[0][0].
        canvas.inventory.focusItem((byte) 2);
        Emulator.press(-4);
        type(4, "Binh");
        act(9, 0);
        assertTrue(reaches(4));
        CombatUnit[] roles = roles();
        assertEquals(2, roles.length);
        assertEquals(0, roles[0].gender);
        assertEquals(1, roles[1].gender);
        assertEquals(GameState.hairTable[0][0], roles[0].hairStyle);
        assertEquals(GameState.hairTable[1][1], roles[1].hairStyle);
    }

    @Test
    public void step06bPickersMoveTheirLockedKeyAndLabelTheirCells() throws Exception {
        // Slot 2 is still empty, so this opens a third create screen that is never submitted.
        act(2, 0);
        Emulator.press(-5);
        assertEquals(5, login.screenState);
        try {
            picks();
        } finally {
            // Button 10 leaves the create screen even when an assertion in picks fails, so the
            // later steps still start from role select.
            act(10, 0);
        }
        assertTrue(reaches(4));
    }

    /** MenuLists keyed to the create screen's buttons 2, 3 and 11: the picked item's is locked. */
    static void picks() {
        Inventory widgets = canvas.inventory;
        byte[] keys = {2, 3, 11};
        String[] items = {"ab", "cd", "ef"};
        // two cells of 57 in 131 - 2 * (3 + 1): the right arrow box moves on one item
        MenuList row = new MenuList(items, (byte) 0, (byte) 98, 131, 20, 0, 100, 20, 57, 20, 9, 3, 20, new short[5], 1);
        synchronized (canvas) {
            widgets.focusItem((byte) 2);
            row.setKeys(keys, 0);
            // The pointer is put 2 pixels inside the row's right end, at x 161 and y 163, so event
            // 0 lands on the right arrow: the item goes from 0 to 1 and the lock moves from key 2
            // to key 3, with focus following to category 3.
            GameCanvas.pointerX = 32 + 131 - 2;
            GameCanvas.pointerY = 158 + 5;
            row.onEvent((byte) 0);
        }
        assertEquals(1, row.getCurrentFrameIndex());
        assertTrue(widgets.findById((byte) 2).enabled);
        assertTrue(!widgets.findById((byte) 3).enabled);
        assertEquals(3, widgets.getFocused().category);
        // a list of three rows: up leaves the second row's key unlocked
        MenuList column = new MenuList(items, (byte) 1, (byte) 99, 131, 60, 0, 100, 20, 57, 20, 9, 3, 20, new short[5], 1);
        synchronized (canvas) {
            // Starting on item 1 locks key 3; one up moves to item 0, which locks key 2 and frees
            // key 3.
            column.setKeys(keys, 1);
            column.onEvent((byte) 1);
        }
        assertTrue(widgets.findById((byte) 3).enabled);
        assertTrue(!widgets.findById((byte) 2).enabled);
        // each label is centred in its own cell (frame x 36, width 123), none past the frame
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        // A new mutable image starts white, so any non-white pixel in rows 158 to 177 belongs to
        // the row's labels or arrows.
        row.paint(image.getGraphics());
        int[] pixels = new int[240 * 20];
        image.getRGB(pixels, 0, 240, 0, 158, 240, 20);
        int first = 240;
        int last = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) != 0xffffff) {
                first = Math.min(first, i % 240);
                last = Math.max(last, i % 240);
            }
        }
        // The leftmost drawn column must fall within the first 28 pixels of the frame at x 36, and
        // the rightmost before its end at 36 + 123 = 159.
        assertTrue(first >= 36 && first < 36 + 28 && last < 36 + 123);
    }

    @Test
    public void step07DeleteRoleBehindItsCode() throws Exception {
        // Button 1 picks the second role ("Binh"); down and select reach the delete entry and open
        // dialog 26.
        act(1, 0);
        Emulator.press(-2);
        Emulator.press(-5);
        Dialog dialog = (Dialog) canvas.inventory.findById((byte) 26);
        dialog.codeField.text = "0";
        // A wrong code moves the dialog to frame 1, its refusal, which closes by itself after 61
        // frames.
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals(1, dialog.currentFrame);
        Emulator.frames(61);
        // The dialog's own code is entered, so the delete goes to the server and only "Anh" is
        // left.
        dialog.codeField.text = dialog.code;
        Emulator.press(-5);
        assertTrue(Emulator.until(() -> roles().length == 1 && NetMessages.pendingCount == 0));
        assertEquals("Anh", roles()[0].name);
    }

    @Test
    public void step08LeaveRoleSelect() throws Exception {
        // Button 10 leaves role select for the first screen (state 0).
        act(10, 0);
        assertEquals(0, login.screenState);
    }

    @Test
    public void step09EnterGameWithARole() throws Exception {
        // The first press opens the login form and the second logs in with the name and password
        // its widgets kept from step04.
        act(0, 0);
        act(0, 0);
        assertTrue(reaches(6));
        Emulator.frames(61);
        canvas.inventory.setActive(0);
        Emulator.press(-5);
        assertTrue(reaches(4));
        act(0, 0);
        Emulator.press(-5);
        assertTrue(canvas.currentScreen == canvas.introScreen);
        // Positions are kept shifted left by 7, so 120 << 7 = 15360 is x 120, where the role
        // appears.
        assertTrue(Emulator.until(() -> GameState.mainPlayer != null && GameState.mainPlayer.posX == 120 << 7));
        assertEquals("Anh", GameState.mainPlayer.name);
    }

    /** The change-password form's OK with the three fields; the text of the refusal, or null. */
    static String changePassword(String oldPassword, String newPassword, String confirmation) throws Exception {
        // The form is shown through the display's event queue: wait for it, not for any Form.
        final Displayable before = canvas.midlet.display.getCurrent();
        // Key 5 on the panel's list with entry 0 chosen opens the password form.
        canvas.softKeys.onKey((byte) 5);
        Emulator.until(() -> canvas.midlet.display.getCurrent() != before && canvas.midlet.display.getCurrent() instanceof Form);
        Command ok = new Command("", Command.OK, 0);
        // A separate PasswordListener gets its own fields holding the given strings, in the
        // argument order TradeScreen uses, so its OK runs the checks without typing into the form
        // that is shown.
        PasswordListener form = new PasswordListener(canvas.softKeys, ok, new TextField("", newPassword, 15, 0),
                new TextField("", confirmation, 15, 0), new TextField("", oldPassword, 15, 0), new Command("", Command.CANCEL, 1));
        form.commandAction(ok, null);
        // A refusal replaces the form with an Alert; an accepted change replaces it with something
        // else, so null is returned.
        Emulator.until(() -> !(canvas.midlet.display.getCurrent() instanceof Form));
        Displayable shown = canvas.midlet.display.getCurrent();
        return shown instanceof Alert ? ((Alert) shown).getString() : null;
    }

    @Test
    public void step10ChangePasswordChecksThenApplies() throws Exception {
        canvas.softKeys.open();
        // Each refusal is checked in turn before the accepted change, so the account's password is
        // still "secret1" for every call until the last.
        assertEquals(" Mat khau cu khong dung", changePassword("secret9", "secret2", "secret2"));
        assertEquals("Mat khau khong the de trong", changePassword("secret1", " ", "secret2"));
        assertEquals(" Xac nhan mat khau khong the de trong", changePassword("secret1", "secret2", ""));
        assertEquals(" Mat khau va Xac nhan mat khau khong phu hop", changePassword("secret1", "secret2", "secret3"));
        assertEquals(" Nhap mat khau chua cac ky tu bat hop phap", changePassword("secret1", "new-pw", "new-pw"));
        assertEquals(null, changePassword("secret1", "secret2", "secret2"));
        // The good change went back to the canvas; the test keeps painting it itself.
        canvas.midlet.display.setCurrent(new Form(""));
        Emulator.frames(5);
        // The stand-in now refuses the old password and takes the new one (this account is
        // still logged in here, hence 106).
        RawClient other = new RawClient(5001);
        // The result code of the login reply: 1 for the old password, 106 for the new one on an
        // account that is still logged in.
        assertEquals(1, login(other, "secret1"));
        assertEquals(106, login(other, "secret2"));
        other.close();
    }

    static int login(RawClient client, final String password) throws Exception {
        // Message 86 carries the account name and the given password among its fields, and its
        // reply 32855 starts with the result as an int.
        client.send(86, o -> {
            GameState.writeInt(o, 0);
            GameState.writeString(o, "newplayer");
            GameState.writeString(o, password);
            GameState.writeString(o, "123456");
            GameState.writeInt(o, 0);
            GameState.writeInt(o, 2);
        });
        return GameState.readInt(client.expect(32855));
    }

    @Test
    public void step11TextFormsOfScreens36And47() throws Exception {
        TradeScreen panel = canvas.softKeys;
        panel.open();
        // Key 2 moves to entry 1 and key 5 opens screen 36's form, which has both fields.
        panel.onKey((byte) 2);
        panel.onKey((byte) 5);
        assertEquals(36, panel.screenId);
        panel.codeField.setString("A1");
        panel.nameField.setString("Hello");
        new CommandHandler(panel).commandAction(panel.okCommand, null);
        assertEquals("A1", panel.footer);
        assertEquals("Hello", panel.description);
        // With screenId already 36, key 5 reopens the same form filled with the saved values;
        // cancel keeps footer at "A1".
        panel.onKey((byte) 5);
        panel.codeField.setString("B2");
        new CommandHandler(panel).commandAction(panel.cancelCommand, null);
        assertEquals("A1", panel.footer);
        assertEquals(36, panel.screenId);
        panel.onKey((byte) 7);
        // Back returns to the list with entry 1 still chosen; two downs reach entry 3, screen 47's
        // tab 3 with two fields.
        panel.onKey((byte) 2);
        panel.onKey((byte) 2);
        panel.onKey((byte) 5);
        panel.codeField.setString("1234");
        panel.nameField.setString("5678");
        new CommandHandler(panel).commandAction(panel.okCommand, null);
        assertEquals(47, panel.screenId);
        assertEquals(3, panel.tabIndex);
        assertEquals("1234", panel.cardNumber);
        assertEquals("5678", panel.hintText);
        // The first back returns to the list, the second closes the panel.
        panel.onKey((byte) 7);
        panel.onKey((byte) 7);
        assertTrue(!TradeScreen.panelOpen);
    }

    @Test
    public void step12WorldGroupFollowsItsLeaderAndTheRoleWalks() throws Exception {
        assertTrue(Emulator.until(() -> GroupManager.findParty(-1) != null));
        final Party patrol = GroupManager.findParty(-1);
        assertEquals(3, patrol.memberCount);
        final int start = patrol.leader.posX;
        final Entity follower = patrol.members[1];
        // The leader must walk more than 40 pixels right of where it started, and the member must
        // pass that start point too.
        assertTrue(Emulator.until(() -> patrol.leader.posX > start + (40 << 7) && follower.posX > start));
        // The members the client had no news of were asked for (275) and answered.
        assertTrue(Emulator.until(() -> ((Item4) follower).ready));
        int x = GameState.mainPlayer.posX;
        synchronized (canvas) {
            // Holding right for 10 frames under the canvas's lock must move the player right.
            canvas.keyPressed(-4);
            Emulator.frames(10);
            canvas.keyReleased(-4);
        }
        assertTrue(GameState.mainPlayer.posX > x);
    }

    @Test
    public void step13ViewAnotherPlayersHero() throws Exception {
        RawClient other = new RawClient(5001);
        // A second client enters the world with its own role, "Khach", so a party led by a player
        // appears.
        other.enterWorld("visitor", "Khach");
        assertTrue(Emulator.until(() -> GroupManager.findParty(-1) != null && nearestPlayerParty() != null));
        // The menu's entry five rows down is chosen, which loads the other player's hero into
        // world.hero.
        Emulator.press(-6);
        for (int i = 0; i < 5; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        GroupScene world = canvas.introScreen;
        assertTrue(Emulator.until(() -> world.hero != null));
        assertEquals("Khach", world.hero.profile.name);
        // level 1: xp 100, stats 1 and its constellation 2
        assertEquals(130, world.hero.rankScore);
        // The class id must lead to the same name as class 0, the class of a new role.
        assertEquals(GameState.heroClassNames[0], GameState.heroClassNames[world.hero.getClassId()]);
        other.close();
    }

    static Party nearestPlayerParty() {
        // Returns the first non-null party in array order whose leader id is above 0, not a party
        // picked by distance.
        for (int i = 0; i < GameState.parties.length; i++) {
            if (GameState.parties[i] != null && GameState.parties[i].getLeaderId() > 0) {
                return GameState.parties[i];
            }
        }
        return null;
    }

    @Test
    public void step14BagFromTheServerWithTooltipsSplitAndShop() throws Exception {
        // The menu's second entry opens the bag, which the server fills; slot 10 being filled
        // marks the bag as arrived.
        Emulator.press(-6);
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue(Emulator.until(() -> Inventory2.getInstance().getItem(0, (byte) 10) != null));
        Item2 potions = (Item2) Inventory2.getInstance().getItem(0, (byte) 8);
        assertEquals(5, potions.getCount());
        // The chain mail (level 8) is above the new role's level.
        Equipment mail = (Equipment) Inventory2.getInstance().getItem(0, (byte) 5);
        assertTrue(!mail.canUse());
        // After eight right presses and the left soft key, the 5 potions of slot 8 are split into
        // 3 there and a new stack of 2 in slot 11.
        for (int i = 0; i < 8; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-6);
        assertEquals(3, potions.getCount());
        assertEquals(2, ((Item2) Inventory2.getInstance().getItem(0, (byte) 11)).getCount());
        synchronized (canvas) {
            // Key 42 opens the shop; its price rows come back in reply 34052 and fill
            // GroupScene.shopRows.
            canvas.keyPressed(42);
            Emulator.frames(1);
            canvas.keyReleased(42);
        }
        assertTrue(Emulator.until(() -> GroupScene.shopRows != null));
        assertEquals("Small potion", GroupScene.shopRows[0].getItem().getName());
        // The prices (green numbers) are drawn, and none runs into the screen's edge, where it is cut.
        int[] shop = frame();
        int green = 0;
        for (int i = 0; i < shop.length; i++) {
            // Counts pixels with green above 200 and red and blue below 80; each one must lie left
            // of column 236.
            if ((shop[i] >> 8 & 0xff) > 200 && (shop[i] >> 16) < 80 && (shop[i] & 0xff) < 80) {
                assertTrue(i % 240 < 236);
                green++;
            }
        }
        assertTrue(green > 0);
        Emulator.press(-7);
    }

    static void openQuests() {
        // The menu's third entry opens the quest list.
        Emulator.press(-6);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
    }

    @Test
    public void step15QuestTakenProgressesFinishesAndOpensTheNext() throws Exception {
        openQuests();
        final GroupScene world = canvas.introScreen;
        final QuestState first = world.quests[0];
        final QuestState second = world.quests[1];
        // States go 1 to take, 2 taken, 3 complete and 4 handed in; only the first quest can be
        // taken at the start.
        assertEquals(1, first.getState());
        assertEquals(0, second.getState());
        assertEquals(0, world.quests[2].getState());
        Emulator.press(-5);
        assertTrue(Emulator.until(() -> first.getState() == 2));
        Emulator.press(-7);
        synchronized (canvas) {
            // Walking right for 80 frames brings the first goal to 200, which completes the quest.
            canvas.keyPressed(-4);
            Emulator.frames(80);
            canvas.keyReleased(-4);
        }
        assertTrue(Emulator.until(() -> first.getState() == 3));
        assertEquals(200, first.progress[0]);
        // The completion notice closes by itself.
        Emulator.frames(61);
        openQuests();
        Emulator.press(-5);
        // Handing in moves the first quest to 4 and opens the second, and sets the clock flag of
        // the first quest's id.
        assertTrue(Emulator.until(() -> first.getState() == 4 && second.getState() == 1));
        assertTrue(Clock.getInstance().getFlag(first.getId()));
        // The handed-in quest's goal keeps its text in the list.
        Emulator.frames(1);
        assertEquals("Di bo 200 buoc", first.getGoalTextAt(0));
        // The reward's large potion makes four in the bag: the second quest is complete on taking.
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue(Emulator.until(() -> second.getState() == 3));
        Emulator.press(-7);
    }
}
