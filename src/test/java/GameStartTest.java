import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * J1 and J2 as a player runs them: the MIDlet started in MicroEmulator, set up headless with the
 * large device and the game's JAD, and driven frame by frame with the phone's keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {

    static String requestedUrl;
    static GameCanvas canvas;
    static Graphics screen;

    @BeforeClass
    public static void startMIDlet() {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requestedUrl = url;
                return false;
            }
        };
        Common emulator = new Common(context);
        DeviceEntry device = new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", true, false);
        emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system", "GameMIDlet", "--propertiesjad", "game.jad")), device, J2SEDevice.class);
        emulator.initMIDlet(true);
        canvas = BaseCanvas.instance;
        screen = Image.createImage(240, 320).getGraphics();
        // The test paints the frames itself: with the canvas hidden, neither its thread nor the
        // emulator paints it, so no frame of theirs takes a key meant for the test's frame.
        canvas.midlet.display.setCurrent(new Form(""));
    }

    static void frames(int count) {
        synchronized (canvas) {
            for (int i = 0; i < count; i++) {
                canvas.paint(screen);
            }
        }
    }

    /** A key pressed for one frame. The lock keeps the canvas's own frames from seeing it too. */
    static void press(int keyCode) {
        synchronized (canvas) {
            canvas.keyPressed(keyCode);
            frames(1);
            canvas.keyReleased(keyCode);
            frames(1);
        }
    }

    @Test
    public void j1LogosThenSoundPromptThenAccountMenu() {
        assertEquals("socket://127.0.0.1:5001", NetMessages.serverUrl);
        assertSame(canvas.logoScreen, canvas.currentScreen);
        frames(3 * 20 + 2);
        assertSame(canvas.logoScreen, canvas.currentScreen);
        assertEquals(1, canvas.logoScreen.screenState);
        press(-6);
        assertSame(canvas.connector, canvas.currentScreen);
        assertEquals(0, canvas.connector.screenState);

        // The other answer leads to the same menu.
        synchronized (canvas) {
            canvas.switchScreen(canvas.logoScreen, (byte) 0, (byte) 0);
            canvas.logoScreen.dispatchEvent((byte) 1, (byte) 0);
        }
        press(-7);
        assertSame(canvas.connector, canvas.currentScreen);
    }

    @Test
    public void j2MenuHelpWebsiteAndExit() {
        synchronized (canvas) {
            canvas.switchScreen(canvas.connector, (byte) 0, (byte) 0);
        }
        // Down four times reaches the fifth item, help, scrolling the three visible slots.
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        press(-5);
        assertEquals(10, canvas.connector.screenState);
        press(-7);
        assertEquals(0, canvas.connector.screenState);

        // Up from the first item wraps to the last ones: exit, help, then the website.
        press(-1);
        press(-1);
        press(-1);
        press(-5);
        assertEquals(GameState.websiteUrl, requestedUrl);
    }
}
