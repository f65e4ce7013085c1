import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J3 to J12 as a player runs them: the MIDlet in MicroEmulator (see Emulator) against the
 * stand-in server on 127.0.0.1:5001, the address the game's JAD names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {

    static GameServer server;
    static GameCanvas canvas;
    static LoginScreen login;

    @BeforeClass
    public static void start() throws Exception {
        java.io.File accounts = java.io.File.createTempFile("accounts", ".txt");
        accounts.delete();
        accounts.deleteOnExit();
        System.setProperty("accounts", accounts.getPath());
        server = GameServer.start(5001);
        Emulator.start();
        canvas = Emulator.canvas;
        login = canvas.connector;
        synchronized (canvas) {
            canvas.switchScreen(login, (byte) 0, (byte) 0);
        }
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static void act(final int category, final int action) {
        synchronized (canvas) {
            login.handleAction((byte) category, (byte) action);
        }
    }

    static void type(int id, String text) {
        ((Account) canvas.inventory.findById((byte) id)).text = text;
    }

    /** The role list LoginScreen keeps (its own fields). */
    static CombatUnit[] roles() throws Exception {
        java.lang.reflect.Field field = LoginScreen.class.getDeclaredField("roles");
        field.setAccessible(true);
        CombatUnit[] all = (CombatUnit[]) field.get(login);
        int count = 0;
        while (count < all.length && all[count] != null) {
            count++;
        }
        CombatUnit[] filled = new CombatUnit[count];
        System.arraycopy(all, 0, filled, 0, count);
        return filled;
    }

    static boolean reaches(final int state) throws Exception {
        return Emulator.until(() -> login.screenState == state && NetMessages.pendingCount == 0);
    }

    @Test
    public void step1ServerListIsShownAndKeptJ4() throws Exception {
        act(0, 0);
        assertEquals(1, login.screenState);
        act(1, 0);
        assertTrue(reaches(3));
        ScrollList list = (ScrollList) canvas.inventory.findById((byte) 90);
        assertEquals(1, list.frameCount);
        canvas.inventory.setActive(1);
        Emulator.press(-5);
        assertEquals(1, login.screenState);
        assertNotNull(GameState.recordStore(true, null, "loginServerList"));
    }

    @Test
    public void step2RegisterRefusesMismatchThenCreatesJ5() throws Exception {
        act(2, 0);
        assertEquals(2, login.screenState);
        type(4, "newplayer");
        type(5, "secret1");
        type(14, "secret2");
        act(0, 0);
        assertEquals(2, login.screenState);
        type(14, "secret1");
        act(0, 0);
        assertTrue(reaches(7));
        act(0, 0);
        assertEquals(1, login.screenState);
    }

    @Test
    public void step3QuickRegisterShowsIssuedAccountJ6() throws Exception {
        act(3, 0);
        assertTrue(reaches(7));
        act(0, 0);
        assertEquals(1, login.screenState);
        assertTrue(((Account) canvas.inventory.findById((byte) 4)).text.startsWith("u"));
    }

    @Test
    public void step4LoginUpdateLineAndRolesJ7J8() throws Exception {
        type(4, "newplayer");
        type(5, "wrong1");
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
    public void step5LostServerOffersReconnectAndLogsInAgainJ3() throws Exception {
        server.stop();
        assertTrue(Emulator.until(() -> !GameState.socketClient.isOpen()));
        server = GameServer.start(5001);
        Emulator.frames(2);
        Emulator.press(-6);
        assertTrue(reaches(6));
    }

    /** Creates a role named name in the empty slot, with the gender picked by right presses. */
    static void createRole(int slot, String name, int genderPresses) throws Exception {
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
    public void step6CreateRolesRefusingEmptyAndTakenNamesJ9() throws Exception {
        canvas.inventory.setActive(0);
        Emulator.press(-5);
        assertTrue(reaches(4));
        Emulator.frames(61);
        createRole(0, "", 0);
        assertEquals(5, login.screenState);
        type(4, "Anh");
        act(9, 0);
        assertTrue(reaches(4));
        Emulator.frames(61);
        createRole(1, "Anh", 1);
        assertTrue(Emulator.until(() -> NetMessages.pendingCount == 0));
        assertEquals(5, login.screenState);
        Emulator.frames(61);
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
    public void step7DeleteRoleBehindItsCodeJ10() throws Exception {
        act(1, 0);
        Emulator.press(-2);
        Emulator.press(-5);
        Dialog dialog = (Dialog) canvas.inventory.findById((byte) 26);
        dialog.codeField.text = "0";
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals(1, dialog.currentFrame);
        Emulator.frames(61);
        dialog.codeField.text = dialog.code;
        Emulator.press(-5);
        assertTrue(Emulator.until(() -> roles().length == 1 && NetMessages.pendingCount == 0));
        assertEquals("Anh", roles()[0].name);
    }

    @Test
    public void step8LeaveRoleSelectJ12() throws Exception {
        act(10, 0);
        assertEquals(0, login.screenState);
    }

    @Test
    public void step9EnterGameWithARoleJ11() throws Exception {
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
        assertTrue(Emulator.until(() -> GameState.mainPlayer != null && GameState.mainPlayer.posX == 120));
        assertEquals("Anh", GameState.mainPlayer.name);
    }
}
