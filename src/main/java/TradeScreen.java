import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The panel layer over the world scene: the soft keys, and the settings panel with its text
 * forms (the change-password form, screen 36's two fields and screen 47's tabs 2 and 3). The
 * forms' listeners (PasswordListener, CommandHandler) fill the fields here.
 */
public class TradeScreen {

    /**
     * Static, so every panel instance shares it; resetInput and back on the list clear it.
     */
    public static boolean panelOpen;

    public int screenId;
    public int mode;
    public int tabIndex;
    public Command okCommand;
    public Command cancelCommand;
    public TextField codeField;
    public TextField nameField;
    // what the forms entered: screen 36 (footer, description), screen 47 tab 2 (title) and tab 3
    // (cardNumber, hintText), the password form (oldPassword, then the new one twice)
    public String footer;
    public String description;
    public String title;
    public String cardNumber;
    public String hintText;
    public String oldPassword;
    public String newPassword;
    public String confirmPassword;
    public Item3 dialog;
    public EntryData scrollBar;

    private final GameCanvas canvas;
    private Form form;
    // the settings panel's entries: the password form, screen 36, screen 47 tab 2, tab 3
    private static final String[] ENTRIES = {" Doi mat khau", " Man hinh 36", " Man hinh 47 (2)", " Man hinh 47 (3)"};
    private int selected;
    // the player of the last search, friend or enemy request
    private int targetId;
    private String targetName;

    public TradeScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** The soft key labels in the bottom corners; a null label is not drawn. */
    public static void drawSoftKeys(Graphics g, String left, String right) {
        if (left != null) {
            GameState.drawShadowText(g, left, 2, 318, 0xffffff, 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            GameState.drawShadowText(g, right, 238, 318, 0xffffff, 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** Opens the settings panel on its list. */
    public void open() {
        panelOpen = true;
        screenId = 0;
    }

    /**
     * Keys of the open panel: on the list up and down pick an entry and select opens it; on a
     * screen select edits it again; back goes to the list, and from the list closes the panel.
     */
    public void onKey(byte action) {
        switch (action) {
            case 1:
                // Adding length - 1 instead of subtracting 1 keeps the value non-negative: from
                // entry 0 with four entries, (0 + 3) % 4 = 3 wraps to the last entry.
                selected = (selected + ENTRIES.length - 1) % ENTRIES.length;
                break;
            case 2:
                selected = (selected + 1) % ENTRIES.length;
                break;
            case 5:
            case 6:
                // Only the list's entry 0 opens the password form; on screen 36 or 47, select
                // falls through and reopens that screen's text form.
                if (screenId == 0 && selected == 0) {
                    openPasswordForm();
                } else {
                    if (screenId == 0) {
                        // Entry 1 is screen 36; entries 2 and 3 are both screen 47, told apart by
                        // tabIndex.
                        screenId = selected == 1 ? 36 : 47;
                        mode = 1;
                        // The tab is the entry index itself (2 or 3), so ENTRIES[tabIndex] is the
                        // tab's heading and 3 is the tab with two fields.
                        tabIndex = selected;
                    }
                    openTextForm();
                }
                break;
            case 7:
                if (screenId == 0) {
                    panelOpen = false;
                } else {
                    screenId = 0;
                }
                break;
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xebded3);
        g.fillRect(20, 60, 200, 190);
        g.setColor(0x5e0b0b);
        g.drawRect(20, 60, 199, 189);
        if (screenId == 0) {
            for (int i = 0; i < ENTRIES.length; i++) {
                if (i == selected) {
                    g.setColor(0xd0b190);
                    g.fillRect(24, 70 + i * 22, 192, 20);
                }
                GameState.drawText(g, ENTRIES[i], 120, 73 + i * 22, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (screenId == 36) {
            GameState.drawText(g, ENTRIES[1], 120, 66, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
            GameState.drawText(g, footer, 30, 100, 0, 0, Graphics.TOP | Graphics.LEFT);
            GameState.drawText(g, description, 30, 130, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // tabIndex indexes ENTRIES here, so it must be 0 to 3 whenever screen 47 is shown,
            // including one set by showSubView.
            GameState.drawText(g, ENTRIES[tabIndex], 120, 66, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
            GameState.drawText(g, tabIndex == 2 ? title : cardNumber, 30, 100, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Tab 2 has only one field, so its second line gets null.
            GameState.drawText(g, tabIndex == 2 ? null : hintText, 30, 130, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawSoftKeys(g, " Chon", " Quay lai");
    }

    /** The form of screen 36 (two fields) or of screen 47's tab: one field on tab 2, two on 3. */
    private void openTextForm() {
        BaseCanvas.releaseKeys();
        form = new Form(screenId == 36 ? ENTRIES[1] : ENTRIES[tabIndex]);
        okCommand = new Command(" xac dinh", Command.OK, 0);
        cancelCommand = new Command(" Quay lai", Command.CANCEL, 1);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        // Each field starts from what the form last entered, so reopening a screen edits its saved
        // text; the code field takes at most 20 characters.
        codeField = new TextField(" Ma", screenId == 36 ? footer : tabIndex == 2 ? title : cardNumber, 20, TextField.ANY);
        form.append(codeField);
        // On tab 2 no name field is appended and nameField is not replaced, so it still refers to
        // the one from the last form that had it.
        if (screenId == 36 || tabIndex == 3) {
            nameField = new TextField(" Ten", screenId == 36 ? description : hintText, 30, TextField.ANY);
            form.append(nameField);
        }
        form.setCommandListener(new CommandHandler(this));
        canvas.midlet.display.setCurrent(form);
    }

    private void openPasswordForm() {
        BaseCanvas.releaseKeys();
        form = new Form(ENTRIES[0]);
        Command ok = new Command(" xac dinh", Command.OK, 0);
        Command cancel = new Command(" Quay lai", Command.CANCEL, 1);
        form.addCommand(ok);
        form.addCommand(cancel);
        // The password fields start empty on every opening, are masked, and take at most 15
        // characters.
        TextField oldField = new TextField(" Mat khau cu", "", 15, TextField.PASSWORD);
        TextField newField = new TextField(" Mat khau moi", "", 15, TextField.PASSWORD);
        TextField confirmField = new TextField(" Xac nhan mat khau", "", 15, TextField.PASSWORD);
        form.append(oldField);
        form.append(newField);
        form.append(confirmField);
        // The listener takes the fields as new, confirmation, old, which is not the order they
        // appear on the form.
        form.setCommandListener(new PasswordListener(this, ok, newField, confirmField, oldField, cancel));
        canvas.midlet.display.setCurrent(form);
    }

    /** A refusal over the open form, which stays open behind it. */
    public void showPrompt(String text) {
        // The alert is shown first, and the display then returns to this form rather than to the
        // canvas.
        canvas.midlet.display.setCurrent(new Alert(null, text, null, AlertType.ERROR), form);
    }

    /** Screen 36 shows the view mode, with the fields its form entered. */
    public void showDetailView(byte view) {
        screenId = 36;
        mode = view;
    }

    /** Screen 47 shows the tab, with the fields its form entered. */
    public void showSubView(byte tab) {
        screenId = 47;
        tabIndex = tab;
    }

    /** A new session starts with the panel closed and nothing entered. */
    public void resetInput() {
        panelOpen = false;
        screenId = 0;
        footer = null;
        description = null;
        title = null;
        cardNumber = null;
        hintText = null;
    }

    /** Group 0 and 4 bodies after LoginScreen's: 90 carries the old and the new password. */
    public void writePacket(int id, DataOutputStream out) throws IOException {
        // Only 90 has a body from this panel; every other id writes nothing.
        if (id == 90) {
            GameState.writeString(out, oldPassword);
            GameState.writeString(out, newPassword);
        }
    }

    /** Group 0 and 4 replies after LoginScreen's: this panel reads none of them. */
    public void readPacket(int id, DataInputStream in) throws IOException {
    }

    /**
     * Bodies of group 5 and 6 messages: the player searched for, or added as friend or enemy;
     * the shop's prices (1284) have none.
     */
    public void writeState(int id, DataOutputStream out) throws IOException {
        if (id == 1284) {
            return;
        }
        // The search (1281) carries the name alone; friend and enemy requests (1282, 1283) carry
        // the id before the name.
        if (id != 1281) {
            GameState.writeInt(out, targetId);
        }
        GameState.writeString(out, targetName);
    }

    /**
     * A reply of groups 5 and 6 starts with its result; a refusal is shown with its text, and
     * the answers to 1281-1283 (34049-34051) with theirs; 34052 brings the shop's price rows.
     */
    public void handleServerPacket(int id, DataInputStream in) throws IOException {
        // The result always comes first; any non-zero code ends reading, so the rest of such a
        // reply is left unread.
        int code = GameState.readInt(in);
        if (code != 0) {
            GameState.showMessage(NetMessages.getErrorText(code));
        } else if (id == 34052) {
            // A count, then that many rows; the array is replaced rather than added to, and a
            // count of 0 leaves it empty.
            GroupScene.shopRows = new ItemBonusRow[GameState.readInt(in)];
            for (int i = 0; i < GroupScene.shopRows.length; i++) {
                GroupScene.shopRows[i] = new ItemBonusRow(in);
            }
        } else if (id >= 34049 && id <= 34051) {
            // Indexed by id - 34049, so 34049 to 34051 give entries 0 to 2; the name is the last
            // request's, so a reply is taken as the answer to the latest search or add.
            GameState.showMessage(new String[] {" dang truc tuyen: ", " Da them ban be: ", " Da them ke thu: "}[id - 34049] + targetName);
        }
    }

    public void setDialog(Item3 item) {
        dialog = item;
    }

    /** Asks the server whether the named player is in the world (1281); its answer is shown. */
    public void searchPlayer(String name, int from) {
        // The search leaves targetId as it was, since 1281 writes only the name.
        targetName = name;
        NetMessages.sendMessage(1281);
    }

    /** Asks the server to add the player to the friends (1282). */
    public void addFriend(int id, String name) {
        targetId = id;
        targetName = name;
        NetMessages.sendMessage(1282);
    }

    /** Asks the server to add the player to the enemies (1283). */
    public void addEnemy(int id, String name) {
        targetId = id;
        targetName = name;
        NetMessages.sendMessage(1283);
    }

    /** A chat link's item from its table (type 0 equipment at grade 0, else a stack of one). */
    public void showLinkedItem(byte type, int id) {
        Item3 item = type == 0 ? Inventory2.createWithAttributes(id, new int[] {0}) : Inventory2.createItem(id, 1);
        // An item that is not created is never placed, but it still replaces any earlier dialog,
        // with null.
        if (item != null) {
            item.place(20, 100, 200);
        }
        setDialog(item);
    }
}
