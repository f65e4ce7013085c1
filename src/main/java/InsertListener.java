import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * The form that rewrites the quick phrase picked in the phrase list (ScrollList 18): OK puts a
 * text that is not blank in the list and in the panel's phrases and saves them (record store
 * fastTalkData). Both commands return to the chat window, where the list stays open.
 */
public class InsertListener implements CommandListener {

    private final FastTalkPanel panel;
    private final Command okCommand;
    private final TextField field;

    public InsertListener(FastTalkPanel panel, Command okCommand, TextField field, Command backCommand) {
        this.panel = panel;
        this.okCommand = okCommand;
        this.field = field;
    }

    public void commandAction(Command command, Displayable displayable) {
        ScrollList words = (ScrollList) BaseCanvas.instance.inventory.findById((byte) 18);
        String phrase = field.getString();
        // Text of only spaces keeps the old phrase. A currentFrame of -1 means nothing is picked.
        // It also indexes panel.phrases, so the list and the phrases must keep the same order.
        if (command == okCommand && phrase.trim().length() > 0 && words != null && words.currentFrame >= 0) {
            words.renameSelected(phrase);
            // The text is stored as typed; only the blank test trims it.
            panel.phrases[words.currentFrame] = phrase;
            panel.savePhrases();
        }
        BaseCanvas.instance.showMainMenu();
    }
}
