/*
 * On OK, stores the trimmed text of the role name field in the given Account; every command, OK or
 * not, then returns to the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** The role name form: OK copies the name into its field. */
public class RoleNameFormListener implements CommandListener {

    private final Command okCommand;
    private final TextField field;
    private final Account account;

    public RoleNameFormListener(LoginScreen screen, Command okCommand, TextField field, Account account, Command backCommand) {
        this.okCommand = okCommand;
        this.field = field;
        this.account = account;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Leading and trailing spaces are dropped, so " abc " is stored as "abc".
            account.text = field.getString().trim();
        }
        BaseCanvas.instance.showMainMenu();
    }
}
