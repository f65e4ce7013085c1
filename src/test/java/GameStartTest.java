import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start and the account menu as a player runs them, in MicroEmulator (see Emulator). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {

    @BeforeClass
    public static void startMIDlet() {
        Emulator.start();
        canvas = Emulator.canvas;
    }

    static GameCanvas canvas;

    @Test
    public void step1LogosThenSoundPromptThenAccountMenu() {
        // The JAD gives the server address, checked before any screen is driven.
        assertEquals("socket://127.0.0.1:5001", NetMessages.serverUrl);
        assertSame(canvas.logoScreen, canvas.currentScreen);
        // 62 frames pass, and the logo screen stays current but has moved on to state 1.
        Emulator.frames(3 * 20 + 2);
        assertSame(canvas.logoScreen, canvas.currentScreen);
        assertEquals(1, canvas.logoScreen.screenState);
        // -6 answers the prompt one way and -7, below, the other; both must reach the connector in
        // state 0.
        Emulator.press(-6);
        assertSame(canvas.connector, canvas.currentScreen);
        assertEquals(0, canvas.connector.screenState);

        // The other answer leads to the same menu.
        synchronized (canvas) {
            // Returns to the logo screen and raises event 1 to bring the prompt back for the
            // second answer.
            canvas.switchScreen(canvas.logoScreen, (byte) 0, (byte) 0);
            canvas.logoScreen.dispatchEvent((byte) 1, (byte) 0);
        }
        Emulator.press(-7);
        assertSame(canvas.connector, canvas.currentScreen);
    }

    @Test
    public void step2MenuHelpWebsiteAndExit() {
        synchronized (canvas) {
            // Switches back explicitly, so the menu starts at its first item whatever step1 left
            // current.
            canvas.switchScreen(canvas.connector, (byte) 0, (byte) 0);
        }
        // Down four times reaches the fifth item, help, scrolling the three visible slots.
        for (int i = 0; i < 4; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        assertEquals(10, canvas.connector.screenState);
        Emulator.press(-7);
        assertEquals(0, canvas.connector.screenState);

        // Up from the first item wraps to the last ones: exit, help, then the website.
        Emulator.press(-1);
        Emulator.press(-1);
        Emulator.press(-1);
        Emulator.press(-5);
        // Set by the emulator context's platformRequest.
        assertEquals(GameState.websiteUrl, Emulator.requestedUrl);
    }
}
