/*
 * System text box with an OK and a Cancel command. OK passes the entered string to the callback
 * and Cancel passes null; after any command the owner's releaseAlert runs. Labels left null fall
 * back to the loaded OK and Cancel texts.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TextInputBox extends TextBox implements CommandListener {
    private Command okCommand;
    private Command cancelCommand;
    private StatusListener callback;
    private ChatController owner;
    private boolean allowEmpty;


    public TextInputBox(String title, String text, int maxSize, int constraints, ChatController owner,
            TextInput sender, StatusListener callback, boolean forceOkEnable,
            String okLabel, String cancelLabel, boolean allowEmpty) {
        super(title, text, maxSize, constraints);
        this.owner = owner;
        this.callback = callback;
        this.allowEmpty = allowEmpty;

        if (text != null) {
            // The text is set only when it is not null.
            setString(text);
        }

        // Create Commands
        String okText = okLabel != null ? okLabel : ChatController.loadText(RosterScreen.OK);
        String cancelText = cancelLabel != null ? cancelLabel : ChatController.loadText(RosterScreen.CANCEL);

        // Both commands share priority 1; their types OK and CANCEL let the device place them.
        okCommand = new Command(okText, Command.OK, 1);
        cancelCommand = new Command(cancelText, Command.CANCEL, 1);

        if ( !this.allowEmpty) {
        }

        // Add Commands
        addCommand(okCommand);
        addCommand(cancelCommand);

        // Set up this screen to listen for Commands
        setCommandListener(this);
    }


    /**
     * Compares by identity with the two commands created in the constructor; any other command
     * skips the callback, but releaseAlert still runs, as it does when the callback is null.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            if (callback != null) {
                callback.onTextEntered(this.getString());
            }
        } else if (c == cancelCommand) {
            if (callback != null) {
                callback.onTextEntered(null);
            }
        }
        owner.releaseAlert();
    }

}
