import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The chat input form (FastTalkPanel.showInsertForm). Each command first keeps the field's text
 * and caret in the panel (inputText, cursorPos): a reopened form starts from them and the
 * pop-ups insert at the caret. Send sends the text (FastTalkPanel.parseTags) and empties it;
 * back leaves it kept. Emotes, item and phrases open their pop-up over the chat window (BagCell
 * 29, BagCell 60, ScrollList 18), which FastTalkPanel.handleAction answers and which reopens the
 * form. Map name puts the name of the current map in the field at the caret.
 */
public class ChatCommandListener implements CommandListener {

    private final FastTalkPanel panel;
    private final Command sendCommand;
    private final TextField field;
    private final Command emoteCommand;
    private final Command itemCommand;
    private final Command phraseCommand;
    private final Command mapCommand;

    public ChatCommandListener(FastTalkPanel panel, Command sendCommand, TextField field, Command backCommand, Command emoteCommand, Command itemCommand, Command phraseCommand, Command mapCommand) {
        this.panel = panel;
        this.sendCommand = sendCommand;
        this.field = field;
        this.emoteCommand = emoteCommand;
        this.itemCommand = itemCommand;
        this.phraseCommand = phraseCommand;
        this.mapCommand = mapCommand;
    }

    public void commandAction(Command command, Displayable displayable) {
        panel.inputText = field.getString();
        panel.cursorPos = field.getCaretPosition();
        Inventory inventory = BaseCanvas.instance.inventory;
        if (command == mapCommand) {
            String name = mapName();
            if (name != null) {
                try {
                    field.insert(name, panel.cursorPos);
                } catch (IllegalArgumentException ex) {
                    // the field holds at most 30 characters, the limit insertText keeps too
                    panel.showPrompt(" Nhap cac ky tu vuot qua so luong toi da cua cac nhan vat!");
                }
            }
            // Returns without leaving the form, so the field shows the inserted name; the kept
            // text catches up on the next command.
            return;
        }
        if (command == sendCommand) {
            // Blank or all-space text is not sent and stays kept for the reopened form.
            if (panel.inputText.trim().length() > 0) {
                panel.messageText = panel.inputText;
                panel.parseTags();
                // The kept text and caret are emptied only after a send.
                panel.inputText = "";
                panel.cursorPos = 0;
            }
        } else if (command == emoteCommand) {
            // emotes #1 to #9, each drawn 5 px inside its cell; centred on the screen
            inventory.add(new BagCell((byte) 29, (short) 120, (short) 110, (short) 88, (short) 102, (short) (Graphics.HCENTER | Graphics.VCENTER), GameState.emoteWidth + 10, GameState.emoteHeight + 10, 9, -1));
            // The grid is added first, so showDialog has the pop-up to show.
            inventory.showDialog();
        } else if (command == itemCommand) {
            // 20 cells of bag 0 over the strip of 25 px at the bottom that shows the picked item
            inventory.add(new BagCell((byte) 60, (short) 180, (short) 177, (short) 88, (short) 102, (short) (Graphics.HCENTER | Graphics.VCENTER), 24, 24, 20, 0));
            inventory.showDialog();
        } else if (command == phraseCommand) {
            // 160 x 184 at (8, 2) of the panel (ScrollList takes width and height first): a 20 px
            // title and the 8 phrases, 20 px a row
            inventory.add(new ScrollList(panel.phrases, (byte) 18, 160, 184, 8, 2, 20, null, 20, 4, 4, 12, 18, 2));
            inventory.showDialog();
        }
        // Every command but map name leaves the form, back and a blank send included; a pop-up
        // added above shows over the chat.
        BaseCanvas.instance.showMainMenu();
    }

    /** The name of the map the role is on (table 6), or null. */
    private static String mapName() {
        // The null check runs on every pass, so a map table that was never loaded gives null.
        for (int i = 0; GameState.levelNames != null && i < GameState.levelNames.length; i++) {
            if (GameState.levelNames[i] != null && GameState.levelIds[i] == GameState.currentLevelDataId) {
                return GameState.levelNames[i];
            }
        }
        return null;
    }
}
