import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class InsertListener implements CommandListener {

    public void commandAction(Command p0, Displayable p1) {
    }

    public InsertListener(FastTalkPanel p0, Command p1, TextField p2, Command p3) {
    }
}
