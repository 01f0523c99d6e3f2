/*
 * Drives a multi-step account screen: a choice between registering and logging in, a credentials
 * form, a password prompt for a saved account, and a phone-number form that asks for the password
 * by SMS. A static state number selects the step. onFireKey, onRightSoftKey and onLeftSoftKey
 * change it, and each move is followed by resetScroll. onShow builds the items and soft-key labels
 * for whichever step is current, and the key handlers of that step later read the field references
 * it stored. Validation failures open controller dialogs that name this screen as their listener.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class AccountSetupScreen extends ChatScreen implements KeyHandler {
    private Button newAccountButton;
    private Button existingAccountButton;
    private TextInput usernameField;
    private TextInput passwordField;
    private TextInput confirmField;
    private TextInput emailField;
    private TextInput phoneField;
    private Button rememberCheck;
    private Button nextButton;
    private MultiLineLabel statusLabel;
    private SettingsStore savedAccount;
    /**
     * Static, so a value set through setNewAccount before construction carries into onShow and
     * onLeftSoftKey, and every instance shares it.
     */
    private static boolean newAccount;
    /**
     * Current step: 1 is the register-or-login choice, 2 and 8 are the credentials form, 3 is the
     * saved-password prompt, and 4 to 7 are the phone form. The phone states differ only in where
     * they lead back: 4 to 1, 5 to 3, 6 to 8 and 7 to 2. Like newAccount it is static, so all
     * instances share it.
     */
    private static int state;

    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    public static void setNewAccount(boolean val) {
        newAccount = val;
    }

    public void onMenuChoice(MenuList item) {
    }

    public void onResultReply(String msg) {
    }

    public void paintOverlay(Graphics pGraphics) {
    }

    /**
     * Because state is static, constructing a screen also moves every existing instance to
     * initialState.
     */
    public AccountSetupScreen(int initialState) {
        state = initialState;
    }

    /**
     * Timeout, confirm and cancel each just close the controller's current dialog. The dialogs
     * opened in onLeftSoftKey pass this screen as their listener.
     */
    public void onTimeout(int key) {
        controller.closeDialog();
    }

    public void onConfirm(int key) {
        controller.closeDialog();
    }

    public void onCancel(int key) {
        controller.closeDialog();
    }

    /**
     * The status shows a fixed text, not the reply's msg. In this class the second showStatus
     * argument is true for every failure text and false only for the sent notice.
     */
    public void onErrorReply(String msg) {
        controller.showStatus(ChatController.loadText(RosterScreen.MSG_PASSWORD_NOT_SENT), true, false);
    }

    public void onRequestFailed(String msg) {
        controller.showStatus(ChatController.loadText(RosterScreen.MSG_ERROR), true, false);
    }

    /**
     * Moves forward only when a button that matches the step is checked. In states 4 to 7, or when
     * no matching button is checked, nothing changes.
     */
    public void onFireKey() {
        switch (state) {
            case 1:
                // Buttons are tested in order: new account, then existing account, then Next, and
                // the first checked one wins. Both account buttons lead to state 2 and differ only
                // in the newAccount flag. Next skips straight to the phone form in state 4.
                if (newAccountButton != null && newAccountButton.isChecked()) {
                    newAccount = true;
                    state = 2;
                    resetScroll();
                } else if (existingAccountButton != null && existingAccountButton.isChecked()) {
                    newAccount = false;
                    state = 2;
                    resetScroll();
                    return;
                } else if (nextButton != null && nextButton.isChecked()) {
                    state = 4;
                    resetScroll();
                    return;
                }
                break;
            case 2:
            case 8:
                // Next leads to the phone form that returns to this same form: 8 goes to 6 and 2
                // goes to 7, which are the reverse of the Cancel moves in onRightSoftKey.
                if (nextButton != null && nextButton.isChecked()) {
                    if (state == 8) {
                        state = 6;
                    } else {
                        state = 7;
                    }
                    resetScroll();
                    return;
                }
                break;
            case 3:
                if (nextButton != null && nextButton.isChecked()) {
                    state = 5;
                    resetScroll();
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * The right key is labelled Exit, Back or Cancel depending on the step, as set in onShow.
     * Cancel from a phone state returns to the step that opened it.
     */
    public void onRightSoftKey() {
        switch (state) {
            case 1:
            case 3:
                Nimbuzz.exitApp();
                return;
            case 2:
                // From state 2, Back goes to the roster while the controller reports it is
                // connecting, and otherwise goes to the choice screen. State 8 always goes to the
                // roster.
                if (controller.isConnecting()) {
                    controller.showRoster();
                    return;
                }
                state = 1;
                resetScroll();
                return;
            case 4:
                state = 1;
                resetScroll();
                return;
            case 5:
                state = 3;
                resetScroll();
                return;
            case 6:
                state = 8;
                resetScroll();
                return;
            case 7:
                state = 2;
                resetScroll();
                return;
            case 8:
                controller.showRoster();
                return;
            default:
                return;
        }
    }

    /**
     * The first switch adds the items for the current state and stores the fields that the key
     * handlers read. The second switch sets the soft-key labels: none and Exit in state 1, OK and
     * Back in 2 and 8, OK and Exit in 3, and Send and Cancel in 4 to 7.
     */
    public void onShow() {
        int flags;
        switch (state) {
            case 1:
                newAccountButton = new Button(0, 20, 1, 0, 2, 2, this, textFont,
                        controller.getAssets().loadImage("nimbuzzonline"),
                        null, null, ChatController.loadText(RosterScreen.LABEL_REGISTER));
                addItem(newAccountButton);
                existingAccountButton = new Button(0, 20, 1, 0, 2, 2, this, textFont,
                        controller.getAssets().loadImage("nimbuzzonline"),
                        null, null, ChatController.loadText(RosterScreen.LABEL_LOGIN));
                addItem(existingAccountButton);
                nextButton = new Button(0, 20, 12, 0, 4, 2, this,
                        Font.getFont(textFont.getFace(), 4, textFont.getSize()), null, null, null,
                        ChatController.loadText(RosterScreen.LABEL_NEXT));
                nextButton.setDefault(true);
                addItem(nextButton);
                break;
            case 2:
            case 8:
                setTitle(ChatController.ellipsize(titleFont, screenWidth,
                        ChatController.loadText(RosterScreen.TITLE_ACCOUNT)));
                // The intro text follows newAccount: the login intro for an existing account and
                // the register intro for a new one.
                String statusText = !newAccount ?
                        ChatController.loadText(RosterScreen.TEXT_LOGIN_INTRO) :
                        ChatController.loadText(RosterScreen.TEXT_REGISTER_INTRO);
                statusLabel = new MultiLineLabel(0, 20, 2, 0, 2, 2, this, statusText, textFont);
                addItem(statusLabel);
                usernameField = new TextInput(0, 20, 2, 0, 2, 2, this, textFont,
                        TextField.ANY, 32, ChatController.loadText(RosterScreen.LABEL_USERNAME), titleFont);
                addItem(usernameField);
                passwordField = new TextInput(0, 20, 2, 0, 2, 2, this, textFont,
                        TextField.PASSWORD, 32, ChatController.loadText(RosterScreen.LABEL_PASSWORD), titleFont);
                addItem(passwordField);
                // The confirm and email fields exist only for new accounts. onLeftSoftKey reads
                // confirmField only behind the same newAccount test.
                if (newAccount) {
                    confirmField = new TextInput(0, 20, 2, 0, 2, 2, this, textFont,
                            TextField.PASSWORD, 32, ChatController.loadText(RosterScreen.LABEL_CONFIRM_PASSWORD), titleFont);
                    addItem(confirmField);
                    emailField = new TextInput(0, 20, 2, 0, 2, 2, this, textFont,
                            TextField.EMAILADDR, 60, ChatController.loadText(RosterScreen.LABEL_EMAIL), titleFont);
                    addItem(emailField);
                    addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this,
                            ChatController.loadText(RosterScreen.TEXT_EMAIL_NOTE), textFont));
                }
                rememberCheck = new Button(0, 20, 8, 2, 2, 2, this, textFont, 1,
                        ChatController.loadText(RosterScreen.LABEL_REMEMBER));
                // The box is stored inverted: checked means forgetPassword is false, both here and
                // in onLeftSoftKey.
                rememberCheck.setChecked(true);
                addItem(rememberCheck);
                // Prefills from the saved account if one exists. For example, a saved account with
                // forgetPassword true leaves the remember box unchecked.
                savedAccount = SettingsStore.loadAccount();
                if (savedAccount != null) {
                    usernameField.setText(savedAccount.username);
                    passwordField.setText(savedAccount.password);
                    rememberCheck.setChecked(!savedAccount.forgetPassword);
                }
                // Only the login form gets a Next button leading to the phone form; the
                // registration form offers OK and Back only.
                if (!newAccount) {
                    nextButton = new Button(0, 20, 12, 0, 4, 2, this,
                            Font.getFont(textFont.getFace(), 4, textFont.getSize()), null, null, null,
                            ChatController.loadText(RosterScreen.LABEL_NEXT));
                    nextButton.setDefault(true);
                    addItem(nextButton);
                }
                break;
            case 3:
                setTitle(ChatController.ellipsize(titleFont, screenWidth,
                        ChatController.loadText(RosterScreen.TITLE_PASSWORD)));
                // Kept so that onLeftSoftKey can compare the typed password with the saved one.
                savedAccount = SettingsStore.loadAccount();
                statusLabel = new MultiLineLabel(0, 20, 2, 0, 2, 2, this,
                        ChatController.loadText(RosterScreen.TEXT_PASSWORD_PROMPT), textFont);
                addItem(statusLabel);
                passwordField = new TextInput(0, 20, 2, 0, 2, 2, this, textFont,
                        TextField.PASSWORD, 32, ChatController.loadText(RosterScreen.LABEL_PASSWORD), titleFont);
                addItem(passwordField);
                nextButton = new Button(0, 20, 12, 0, 4, 2, this,
                        Font.getFont(textFont.getFace(), 4, textFont.getSize()), null, null, null,
                        ChatController.loadText(RosterScreen.LABEL_NEXT));
                nextButton.setDefault(true);
                addItem(nextButton);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                setTitle(ChatController.ellipsize(titleFont, screenWidth,
                        ChatController.loadText(RosterScreen.TITLE_ACCOUNT)));
                statusLabel = new MultiLineLabel(0, 20, 2, 0, 2, 2, this,
                        ChatController.loadText(RosterScreen.TEXT_PHONE_PROMPT), textFont);
                addItem(statusLabel);
                // The phone field's input constraints come from
                // ChatController.getDefaultVersion().
                flags = ChatController.getDefaultVersion();
                phoneField = new TextInput(0, 20, 6, 0, 2, 2, this, textFont,
                        flags, 32, ChatController.loadText(RosterScreen.LABEL_PHONE), titleFont);
                // Starts as "+". onLeftSoftKey trims the text, so a lone "+" still goes on to the isBlank
                // and isValidPhone checks.
                phoneField.setText("+");
                addItem(phoneField);
                break;
        }
        switch (state) {
            case 1:
                setLeftCommand(null);
                setRightCommand(ChatController.loadText(RosterScreen.CMD_EXIT));
                return;
            case 2:
            case 8:
                setLeftCommand(ChatController.loadText(RosterScreen.CMD_OK));
                setRightCommand(ChatController.loadText(RosterScreen.CMD_BACK));
                return;
            case 3:
                setLeftCommand(ChatController.loadText(RosterScreen.CMD_OK));
                setRightCommand(ChatController.loadText(RosterScreen.CMD_EXIT));
                return;
            case 4:
            case 5:
            case 6:
            case 7:
                setLeftCommand(ChatController.loadText(RosterScreen.CMD_SEND));
                setRightCommand(ChatController.loadText(RosterScreen.CMD_CANCEL));
                return;
            default:
                return;
        }
    }

    public void onLeftSoftKey() {
        switch (state) {
            case 2:
            case 8:
                try {
                    // Required fields are checked in order: username, then password, then the
                    // confirm field for new accounts. Only the password is trimmed, so an
                    // all-space password counts as empty while a username of spaces passes. Each
                    // failure focuses the field and throws its label, which the catch formats into
                    // MSG_FIELD_REQUIRED. For example, an empty username gives that message filled
                    // with LABEL_USERNAME.
                    if (usernameField.getText().length() == 0) {
                        selectItem(usernameField);
                        throw new Exception(ChatController.loadText(RosterScreen.LABEL_USERNAME));
                    } else if (passwordField.getText().trim().length() == 0) {
                        selectItem(passwordField);
                        throw new Exception(ChatController.loadText(RosterScreen.LABEL_PASSWORD));
                    } else if (newAccount && confirmField.getText().length() == 0) {
                        selectItem(confirmField);
                        throw new Exception(ChatController.loadText(RosterScreen.LABEL_CONFIRM_PASSWORD));
                    }
                } catch (Exception e) {
                    String message = e.getMessage();
                    controller.showProgressDialog(3, null,
                            ChatController.formatSingle(RosterScreen.MSG_FIELD_REQUIRED, message), this);
                    return;
                }
                try {
                    // Only new-account usernames must pass isAlphanumericDot; login usernames skip
                    // this check.
                    if (newAccount && !ChatController.isAlphanumericDot(usernameField.getText())) {
                        selectItem(usernameField);
                        throw new Exception(ChatController.loadText(RosterScreen.LABEL_USERNAME));
                    }
                } catch (Exception e2) {
                    String msg = e2.getMessage();
                    controller.showProgressDialog(3, null,
                            ChatController.formatSingle(RosterScreen.MSG_FIELD_INVALID, msg), this);
                    return;
                }
                String email;
                // Logins skip the confirm comparison. A new account whose two passwords differ
                // falls through to the mismatch dialog, which focuses the password field.
                if (!newAccount || confirmField.getText().equals(passwordField.getText())) {
                    email = null;
                    // The email is optional. A blank field leaves email null, while a non-blank
                    // one must pass isValidEmail and is stored trimmed.
                    if (newAccount && emailField != null && emailField.getText().trim().length() > 0) {
                        if (!ChatController.isValidEmail(emailField.getText().trim())) {
                            selectItem(emailField);
                            controller.showProgressDialog(3, null,
                                    ChatController.loadText(RosterScreen.MSG_INVALID_EMAIL), this);
                            return;
                        }
                        email = emailField.getText().trim();
                    }
                    String username = usernameField.getText();
                    String password = passwordField.getText();
                    String usage = usernameField.getText();
                    boolean forgetPassword = !rememberCheck.isChecked();
                    SettingsStore account = new SettingsStore(username, password, usage, email, forgetPassword);
                    // With a saved account, matching username and password while the controller is
                    // connecting only re-saves the settings and shows the roster. Any other input
                    // replaces the session on the running controller, clears the roster view and
                    // shows a connecting dialog with the controller as its listener.
                    if (savedAccount != null) {
                        if (savedAccount.username.equals(usernameField.getText())
                                && savedAccount.password.equals(passwordField.getText())
                                && controller.isConnecting()) {
                            SettingsStore.saveAccount(account);
                            controller.showRoster();
                            return;
                        }
                        controller.getActiveController().onPendingSync();
                        controller.setSession(account, newAccount);
                        controller.setForceRosterRequest(true);
                        controller.setReconnectPending(true);
                        controller.requestRepaint();
                        controller.setActiveFlags(false, true);
                        controller.clearRosterView();
                        controller.showDialogWithTitle(1, null, null,
                                ChatController.loadText(RosterScreen.MSG_CONNECTING), controller);
                        return;
                    }
                    // With no saved account, the session is set and a login is started with this
                    // screen passed in.
                    controller.setSession(account, newAccount);
                    controller.startLogin(this, true);
                    return;
                }
                selectItem(passwordField);
                controller.showProgressDialog(3, null,
                        ChatController.loadText(RosterScreen.MSG_PASSWORD_MISMATCH), this);
                return;
            case 3:
                // The saved-password prompt accepts only an exact match with
                // savedAccount.password. An empty entry gets its own message before any comparison
                // is made.
                if (passwordField.getText().length() == 0) {
                    controller.showProgressDialog(3, null,
                            ChatController.loadText(RosterScreen.MSG_PASSWORD_EMPTY), this);
                } else if (passwordField.getText().equals(savedAccount.password)) {
                    controller.startLogin(this, true);
                } else {
                    controller.showProgressDialog(3, null,
                            ChatController.loadText(RosterScreen.MSG_WRONG_PASSWORD), this);
                }
                return;
            case 4:
            case 5:
            case 6:
            case 7:
                // The number is trimmed and then checked in two steps: isBlank rejects it with the
                // empty message, and isLongString decides between sending it and showing the
                // invalid-number message.
                String phone = phoneField.getText().trim();
                if (!ChatController.isBlank(phone)) {
                    if (ChatController.isLongString(phone)) {
                        // Before the request is sent, the state goes back to the step the phone
                        // form came from, using the same map as Cancel. For example, state 6
                        // returns to 8, the credentials form that opened it.
                        if (state == 4) {
                            state = 1;
                        } else if (state == 6) {
                            state = 8;
                        } else if (state == 7) {
                            state = 2;
                        } else {
                            state = 3;
                        }
                        resetScroll();
                        controller.showStatus(ChatController.loadText(RosterScreen.MSG_PHONE_SENT), false, false);
                        new PasswordRecovery(this).requestPasswordSms(phone);
                        return;
                    }
                    controller.showStatus(ChatController.loadText(RosterScreen.MSG_INVALID_PHONE), true, false);
                    return;
                }
                controller.showStatus(ChatController.loadText(RosterScreen.MSG_PHONE_EMPTY), true, false);
                return;
            default:
        }
    }
}
