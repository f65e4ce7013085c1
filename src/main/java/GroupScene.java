import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GroupScene extends BaseCanvas {

    /** 33025: the entered role (result, then its record); 33026: its map and place. */
    public void readPacket(int id, DataInputStream in) throws IOException {
        switch (id) {
            case 33025:
                if (GameState.readInt(in) == 0) {
                    GameState.mainPlayer = new CombatUnit(in);
                }
                break;
            case 33026:
                GameState.currentLevelDataId = GameState.readInt(in);
                if (GameState.mainPlayer != null) {
                    GameState.mainPlayer.posX = GameState.readShort(in);
                    GameState.mainPlayer.posY = GameState.readShort(in);
                }
                break;
        }
    }
    public void writePacket(int p0, DataOutputStream p1) throws IOException {
    }

    public GroupScene(GameCanvas canvas) {
        super(canvas);
    }

    public void changeState(byte state) {
        screenState = state;
    }

    /** The map with the own role on it. */
    public void paintScreen(Graphics g) {
        GameCanvas.fillRectArea(g, 0x6b8e23, null);
        CombatUnit player = GameState.mainPlayer;
        if (player != null) {
            g.setColor(0x7a450a);
            g.fillRect(player.posX - 6, player.posY - 20, 12, 20);
            GameState.drawText(g, player.name, player.posX, player.posY - 34, 0xffffff, 1, Graphics.TOP | Graphics.HCENTER, 0);
        }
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
