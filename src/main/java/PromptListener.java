import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class PromptListener implements CommandListener {

    public void commandAction(Command p0, Displayable p1) {
    }

    public PromptListener(FastTalkPanel p0, Command p1, Command p2) {
    }
}
