/*
 * Answers the canvas's text-entry form: OK, while a text request is pending, stores the field's
 * trimmed text in that request; any command then clears the request and returns to the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** The canvas's text form: OK copies the text into the field that asked for it. */
public class InputCommandListener implements CommandListener {

    private final GameCanvas canvas;
    private final Command okCommand;
    private final TextField field;

    public InputCommandListener(GameCanvas canvas, Command okCommand, TextField field, Command backCommand) {
        this.canvas = canvas;
        this.okCommand = okCommand;
        this.field = field;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand && canvas.textInputRequest != null) {
            canvas.textInputRequest.text = field.getString().trim();
        }
        // Cleared on every command, OK or not, so a later form cannot write into a request already
        // answered.
        canvas.textInputRequest = null;
        canvas.showMainMenu();
    }
}
