/*
 * Handles the OK and cancel soft keys of the text-entry form opened from a trade screen. Cancel
 * returns to the screen's earlier view without saving anything. OK first copies the two text
 * fields into the screen's strings for the current screen and tab, then returns to the same view
 * and clears the pending text input. Both paths call showMainMenu on the shared canvas before
 * switching the view.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandHandler implements CommandListener {

    CommandHandler(TradeScreen screen) {
        this.owner = screen;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        // Cancel leaves the edited field values unsaved; screen 47 with a tab other than 2 or 3
        // does nothing, and so does any other screen.
        if (cmd == this.owner.cancelCommand) {
            if (this.owner.screenId == 36 && this.owner.mode == 1) {
                BaseCanvas.instance.showMainMenu();
                this.owner.showDetailView((byte) 1);
                return;
            }

            if (this.owner.screenId == 47) {
                if (this.owner.tabIndex == 2) {
                    BaseCanvas.instance.showMainMenu();
                    this.owner.showSubView((byte) 2);
                    return;
                }

                if (this.owner.tabIndex == 3) {
                    BaseCanvas.instance.showMainMenu();
                    this.owner.showSubView((byte) 3);
                    return;
                }
            }

            return;
        }

        if (cmd == this.owner.okCommand) {
            if (this.owner.screenId == 36 && this.owner.mode == 1) {
                this.owner.footer = this.owner.codeField.getString();
                this.owner.description = this.owner.nameField.getString();
                BaseCanvas.instance.showMainMenu();
                this.owner.showDetailView((byte) 1);
            } else if (this.owner.screenId == 47) {
                if (this.owner.tabIndex == 2) {
                    this.owner.title = this.owner.codeField.getString();
                    BaseCanvas.instance.showMainMenu();
                    this.owner.showSubView((byte) 2);
                } else if (this.owner.tabIndex == 3) {
                    this.owner.cardNumber = this.owner.codeField.getString();
                    this.owner.hintText = this.owner.nameField.getString();
                    BaseCanvas.instance.showMainMenu();
                    this.owner.showSubView((byte) 3);
                }
            }

            // Runs on every OK press, even when no screen or tab case matched, so the input
            // request is always released.
            BaseCanvas.instance.textInputRequest = null;
            GameState.inputState = 0;
            System.gc();
        }
    }

    private final TradeScreen owner;
}
