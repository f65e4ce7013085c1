import javax.microedition.lcdui.Graphics;

/**
 * A pop-up menu of actions. Its kind says which menu it is and gives its actions; up and down
 * move the choice, select confirms it and back confirms no choice (-1).
 */
public class Command2 extends Sprite3 {

    public byte kind;
    private final int[] actions;

    public Command2(byte category, byte kind) {
        // A kind not listed in actionsOf gets a menu with no actions.
        this(category, kind, actionsOf(kind), 0);
    }

    /** The role menu with the given actions. */
    public Command2(byte kind, int[] actions, int choice) {
        // The role menu is always category 8.
        this((byte) 8, kind, actions, choice);
    }

    private Command2(byte category, byte kind, int[] actions, int choice) {
        // 4 px above and below the rows plus 18 px a row, as paint lays them out. Example: 6
        // actions give 8 + 108 = 116 px.
        super(category, (short) 100, (short) (8 + actions.length * 18), (short) 88, (short) 105, (short) (Graphics.HCENTER | Graphics.VCENTER), null);
        this.kind = kind;
        this.actions = actions;
        this.currentFrame = choice;
        // frameCount is the number of actions; currentFrame starts on choice.
        this.frameCount = actions.length;
    }

    private static int[] actionsOf(byte kind) {
        switch (kind) {
            case 0:
                return new int[] {4, 1};
            case 15:
                return new int[] {0};
            case 20:
                return new int[] {20, 21, 22, 23, 24, 25};
            case 2: // a chat item link: show the item
                return new int[] {0};
            case 3: // a quick phrase, read by position: insert, edit, reset to the default
                return new int[] {30, 31, 32};
            case 4: // a chat channel: speak on it
                return new int[] {10};
            case 8: // a chat sender: reply, search, add as a friend, add as an enemy
                return new int[] {11, 12, 49, 45};
            default:
                return new int[0];
        }
    }

    private static String labelOf(byte kind, int action) {
        if (kind == 2) {
            // the item link menu's one action, 0, is not the role menu's 0
            return " Xem vat pham";
        }
        switch (action) {
            case 0:
                return " Tao vai tro";
            case 1:
                return " Xoa vai tro";
            case 4:
                return " Vao tro choi";
            case 20:
                return " Tro chuyen";
            case 21:
                return " Tui do";
            case 22:
                return " Nhiem vu";
            case 23:
                return " Cai dat";
            case 24:
                return " Chien dau";
            case 25:
                return " Xem anh hung";
            case 10:
                return " Noi chuyen";
            case 11:
                return " Tra loi";
            case 12:
                return " Tim nguoi choi";
            case 30:
                return " Chen";
            case 31:
                return " Chinh sua";
            case 32:
                return " Mac dinh";
            case 45:
                return " Them ke thu";
            case 49:
                return " Them ban be";
            default:
                return "";
        }
    }

    public void onEvent(byte key) {
        // Every key counts as handled (kind 1).
        setKind((byte) 1);
        switch (key) {
            case 1:
                // frameCount is added before subtracting so the modulo stays non-negative.
                // Example: with 4 actions, up from 0 gives (0 + 4 - 1) % 4 = 3, the last.
                currentFrame = (currentFrame + frameCount - 1) % frameCount;
                break;
            case 2:
                currentFrame = (currentFrame + 1) % frameCount;
                break;
            case 0:
            case 5:
            case 6:
                confirmed = true;
                break;
            case 7:
                // Back also sets confirmed, so the owner sees the menu closed with choice -1.
                currentFrame = -1;
                confirmed = true;
                break;
        }
    }

    /** The position of the confirmed choice, -1 for none. */
    public int getChoice() {
        return currentFrame;
    }

    /** The action of the confirmed choice, -1 for none. */
    public int selectedAction() {
        // The -1 check comes before indexing, since actions has no entry -1.
        return currentFrame < 0 ? -1 : actions[currentFrame];
    }

    public void paint(Graphics g) {
        int[] box = getFrame(0);
        g.setColor(0x5e0b0b);
        // A box 2 px larger on each side drawn first leaves a 2 px dark border around the panel.
        g.fillRect(box[0] - 2, box[1] - 2, box[2] + 4, box[3] + 4);
        g.setColor(0xebded3);
        g.fillRect(box[0], box[1], box[2], box[3]);
        for (int i = 0; i < actions.length; i++) {
            // Rows start 4 px below the top, matching the 8 px of padding in the height.
            int y = box[1] + 4 + i * 18;
            if (i == currentFrame) {
                g.setColor(0xd0b190);
                g.fillRect(box[0] + 2, y, box[2] - 4, 18);
            }
            GameState.drawText(g, labelOf(kind, actions[i]), box[0] + (box[2] >> 1), y + 2, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
