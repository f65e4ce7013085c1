/*
 * Answers the login form's commands: OK copies the trimmed name and password fields into the text
 * of their two Account objects, and every command then returns to the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** The login form: OK copies the name and password into their fields; both commands go back. */
public class LoginFormListener implements CommandListener {

    private final Command okCommand;
    private final Account nameAccount;
    private final TextField nameField;
    private final Account passwordAccount;
    private final TextField passwordField;

    /**
     * The screen and backCommand arguments are not kept, so any command other than okCommand
     * simply goes back.
     */
    public LoginFormListener(LoginScreen screen, Command okCommand, Account nameAccount, TextField nameField, Account passwordAccount, TextField passwordField, Command backCommand) {
        this.okCommand = okCommand;
        this.nameAccount = nameAccount;
        this.nameField = nameField;
        this.passwordAccount = passwordAccount;
        this.passwordField = passwordField;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Trimming stores "  bob " as "bob".
            nameAccount.text = nameField.getString().trim();
            passwordAccount.text = passwordField.getString().trim();
        }
        // This runs after OK as well, not only for back.
        BaseCanvas.instance.showMainMenu();
    }
}
