import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class ChatCommandListener implements CommandListener {

    public void commandAction(Command p0, Displayable p1) {
    }

    public ChatCommandListener(FastTalkPanel p0, Command p1, TextField p2, Command p3, Command p4, Command p5, Command p6, Command p7) {
    }
}
