/*
 * Handles the OK and cancel commands of a password-change form. On OK it trims the three fields
 * into the screen's fields and checks them in order: old password against the connector's stored
 * one, new and confirmation not empty, the two equal, and only allowed characters. The first
 * failing check shows its prompt and returns without leaving the form. Passing all checks sends
 * message 90, shows a notice and returns to the main menu. Cancel returns to the main menu without
 * checks.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class PasswordListener implements CommandListener
{
    private final TradeScreen screen;
    private final Command cancelCommand;
    private final Command okCommand;
    private final TextField confirmField;
    private final TextField newField;
    private final TextField oldField;

    PasswordListener(TradeScreen screen, Command okCommand, TextField newField, TextField confirmField, TextField oldField, Command cancelCommand)
    {
        this.screen = screen;
        this.okCommand = okCommand;
        this.newField = newField;
        this.confirmField = confirmField;
        this.oldField = oldField;
        this.cancelCommand = cancelCommand;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == this.okCommand)
        {
            // The trimmed values are stored on the screen before any check, so they remain there
            // even when a check fails.
            this.screen.newPassword = this.newField.getString().trim();
            this.screen.confirmPassword = this.confirmField.getString().trim();
            this.screen.oldPassword = this.oldField.getString().trim();
            if (!this.screen.oldPassword.equals(BaseCanvas.instance.connector.password))
            {
                this.screen.showPrompt(" Mat khau cu khong dung");
            }
            else if (this.screen.newPassword.length() == 0)
            {
                this.screen.showPrompt("Mat khau khong the de trong");
            }
            else if (this.screen.confirmPassword.length() == 0)
            {
                this.screen.showPrompt(" Xac nhan mat khau khong the de trong");
            }
            else if (this.screen.newPassword.equals(this.screen.confirmPassword))
            {
                // only letters, digits and '_' are allowed
                char[] chars = this.screen.newPassword.toCharArray();
                int m = this.screen.newPassword.length();
                for (int k = 0; k < m; k++)
                {
                    // Trimming happens first, so " abc " passes as "abc", while "ab c" or any
                    // character outside ASCII letters, digits and '_' is rejected.
                    if ((((chars[k] < 'a') || (chars[k] > 'z')) && ((chars[k] < 'A') || (chars[k] > 'Z'))) && (chars[k] != '_') && (((chars[k] < '0') || (chars[k] > '9'))))
                    {
                        this.screen.showPrompt(" Nhap mat khau chua cac ky tu bat hop phap");
                        return;
                    }
                }
                NetMessages.sendMessage(90);
                GameState.showMessage(" Ap dung Thay doi mat khau");
                BaseCanvas.instance.showMainMenu();
            }
            else
            {
                this.screen.showPrompt(" Mat khau va Xac nhan mat khau khong phu hop");
            }
        }
        else if (command == this.cancelCommand)
        {
            BaseCanvas.instance.showMainMenu();
        }
    }
}
