import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** The prompt of the chat (a text too long): OK goes back to the input form, back to the chat window. */
public class PromptListener implements CommandListener {

    private final FastTalkPanel panel;
    private final Command okCommand;

    public PromptListener(FastTalkPanel panel, Command okCommand, Command backCommand) {
        this.panel = panel;
        // Only OK is compared, so the back command need not be kept.
        this.okCommand = okCommand;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            panel.showInsertForm();
        } else {
            // Any other command, back included, goes to BaseCanvas.showMainMenu.
            BaseCanvas.instance.showMainMenu();
        }
    }
}
