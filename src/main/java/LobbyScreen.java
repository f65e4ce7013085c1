import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class LobbyScreen extends BaseCanvas {

    public boolean escapeRequested;
    public static void writeStatus(DataOutputStream p0) throws IOException {
    }
    public void readPacket(int p0, DataInputStream p1) throws IOException {
    }
    public void setActive(boolean p0) {
    }

    public LobbyScreen(GameCanvas canvas) {
        super(canvas);
    }

    public void changeState(byte state) {
        screenState = state;
    }

    public void paintScreen(Graphics g) {
    }

    public void handleAction(byte category, byte action) {
    }

    public void loadSavedData(byte state) {
    }

    public void clearResources(byte state) {
    }

    public void handleKeyCode(byte category) {
    }

    public void handleEvent(byte state, byte next, int step) {
    }
}
