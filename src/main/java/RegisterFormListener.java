/*
 * Handles the register form's commands: on OK it writes the trimmed text of the name, password and
 * confirmation fields into their three Account objects, and then, after OK or any other command,
 * returns to the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** The register form: OK copies name, password and confirmation into their fields. */
public class RegisterFormListener implements CommandListener {

    private final Command okCommand;
    private final Account[] accounts;
    private final TextField[] fields;

    public RegisterFormListener(LoginScreen screen, Command okCommand, Account nameAccount, TextField nameField, Account passwordAccount, TextField passwordField, Account confirmAccount, TextField confirmField, Command backCommand) {
        this.okCommand = okCommand;
        // Accounts and fields are paired by index, so both arrays must list them in the same
        // order.
        this.accounts = new Account[] {nameAccount, passwordAccount, confirmAccount};
        this.fields = new TextField[] {nameField, passwordField, confirmField};
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            for (int i = 0; i < accounts.length; i++) {
                accounts[i].text = fields[i].getString().trim();
            }
        }
        BaseCanvas.instance.showMainMenu();
    }
}
