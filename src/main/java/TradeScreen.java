import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class TradeScreen {

    public static boolean panelOpen;
    public Command cancelCommand;
    public String cardNumber;
    public TextField codeField;
    public String description;
    public Item3 dialog;
    public String footer;
    public String hint;
    public String hintText;
    public String hintText2;
    public int mode;
    public TextField nameField;
    public Command okCommand;
    public String oldPassword;
    public int screenId;
    public EntryData scrollBar;
    public int tabIndex2;
    public String title;
    /** The soft key labels in the bottom corners; a null label is not drawn. */
    public static void drawSoftKeys(Graphics g, String left, String right) {
        if (left != null) {
            GameState.drawShadowText(g, left, 2, 318, 0xffffff, 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            GameState.drawShadowText(g, right, 238, 318, 0xffffff, 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    public void addEnemy(int p0, String p1) {
    }
    public void addFriend(int p0, String p1) {
    }
    /** A reply of groups 5 and 6 starts with its result; a refusal is shown with its text. */
    public void handleServerPacket(int id, DataInputStream in) throws IOException {
        int code = GameState.readInt(in);
        if (code != 0) {
            GameState.showMessage(NetMessages.getErrorText(code));
        }
    }
    public void readPacket(int p0, DataInputStream p1) throws IOException {
    }
    public void resetInput() {
    }
    public void searchPlayer(String p0, int p1) {
    }
    public void setDialog(Item3 p0) {
    }
    public void showDetailView(byte p0) {
    }
    public void showLinkedItem(byte p0, int p1) {
    }
    public void showPrompt(String p0) {
    }
    public void showSubView(byte p0) {
    }
    public void writePacket(int p0, DataOutputStream p1) throws IOException {
    }
    public void writeState(int p0, DataOutputStream p1) throws IOException {
    }

    public TradeScreen(GameCanvas p0) {
    }
}
