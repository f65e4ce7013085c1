import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class RegisterFormListener implements CommandListener {

    public void commandAction(Command p0, Displayable p1) {
    }

    public RegisterFormListener(LoginScreen p0, Command p1, Account p2, TextField p3, Account p4, TextField p5, Account p6, TextField p7, Command p8) {
    }
}
