import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class RoleNameFormListener implements CommandListener {

    public void commandAction(Command p0, Displayable p1) {
    }

    public RoleNameFormListener(LoginScreen p0, Command p1, TextField p2, Account p3, Command p4) {
    }
}
