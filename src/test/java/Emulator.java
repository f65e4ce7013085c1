import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
 * MicroEmulator set up headless with the large device and the game's JAD, running the MIDlet,
 * whose canvas the tests paint frame by frame and drive with the phone's keys.
 */
class Emulator {

    /**
     * Holds the last URL given to platformRequest, so a test can check which link a menu item
     * opened.
     */
    static String requestedUrl;
    static GameCanvas canvas;
    static Image screenImage;
    static Graphics screen;

    /** Starts the MIDlet once for all the tests. */
    static synchronized void start() {
        // Every test class calls start from @BeforeClass; a set canvas means the MIDlet already
        // runs, and all classes share that one instance.
        if (canvas != null) {
            return;
        }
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
                // Resources are looked up through the running MIDlet's class, so the JAD and the
                // tables come from the test class path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requestedUrl = url;
                // False tells the MIDlet it need not exit for the request, so the menu keeps
                // running after the website item.
                return false;
            }
        };
        Common emulator = new Common(context);
        DeviceEntry device = new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", true, false);
        // Record stores are kept in memory, not written to files.
        emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system", "GameMIDlet", "--propertiesjad", "game.jad")), device, J2SEDevice.class);
        emulator.initMIDlet(true);
        // Read right after initMIDlet(true), so it relies on that start having set
        // BaseCanvas.instance.
        canvas = BaseCanvas.instance;
        // A 240x320 off-screen image that every test frame paints into; nothing shows it.
        screenImage = Image.createImage(240, 320);
        screen = screenImage.getGraphics();
        // The test paints the frames itself: with the canvas hidden, neither its thread nor the
        // emulator paints it, so no frame of theirs takes a key meant for the test's frame.
        canvas.midlet.display.setCurrent(new Form(""));
    }

    static void frames(int count) {
        // The lock is held across the whole batch, so no frame from another thread falls between
        // the test's frames.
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

    /** Paints frames until the condition holds, letting the server's replies come in. */
    static boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 500 tries 10 ms apart, at least about five seconds. A condition never met
        // returns false and does not throw.
        for (int i = 0; i < 500; i++) {
            if (condition.call()) {
                return true;
            }
            frames(1);
            // The sleep gives the network thread time to deliver replies between frames.
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Logs in as name through LoginScreen (the server list first, to pick its one server), picks
     * the first line and enters the game with the role in the first slot; whether it got there.
     */
    static boolean enterWorld(String name, String password) throws Exception {
        final LoginScreen login = canvas.connector;
        synchronized (canvas) {
            canvas.switchScreen(login, (byte) 0, (byte) 0);
            login.handleAction((byte) 0, (byte) 0);
            login.handleAction((byte) 1, (byte) 0);
        }
        // State 3 alone is not enough: pendingCount must also be 0, or the next select would act
        // before the server answered.
        until(() -> login.screenState == 3 && NetMessages.pendingCount == 0);
        canvas.inventory.setActive(1);
        // -5 is the select key, pressed on the entry setActive just chose.
        press(-5);
        synchronized (canvas) {
            ((Account) canvas.inventory.findById((byte) 4)).text = name;
            ((Account) canvas.inventory.findById((byte) 5)).text = password;
            login.handleAction((byte) 0, (byte) 0);
        }
        // Both the state and an empty awaited list are waited for, as above, before the next
        // choice.
        until(() -> login.screenState == 6 && NetMessages.pendingCount == 0);
        frames(61);
        canvas.inventory.setActive(0);
        press(-5);
        until(() -> login.screenState == 4 && NetMessages.pendingCount == 0);
        synchronized (canvas) {
            login.handleAction((byte) 0, (byte) 0);
        }
        press(-5);
        // The result of this last wait is the method's result; the earlier waits are not checked.
        return until(() -> GameState.mainPlayer != null && canvas.currentScreen == canvas.introScreen);
    }
}
