import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the canvas, loads the assets, reads the server address from the JAD
 * attribute Server-URL and shows the canvas.
 */
public class GameMIDlet extends MIDlet {

    public Display display;
    private GameCanvas canvas;

    public void startApp() {
        // startApp runs again on resume; the existing canvas is shown again, not rebuilt.
        if (canvas != null) {
            display.setCurrent(canvas);
            return;
        }
        display = Display.getDisplay(this);
        String url = getAppProperty("Server-URL");
        // Without the attribute, serverUrl keeps its prior value.
        if (url != null) {
            NetMessages.serverUrl = url;
        }
        canvas = new GameCanvas(this);
        canvas.loadAssets();
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Closes the connection whatever unconditional says.
        GameState.socketClient.disconnect();
    }
}
