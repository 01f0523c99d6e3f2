/*
 * Runs one screen that sends a local file or a camera snapshot to a contact, and that shows and
 * handles stored file offers and the transfer list. The int state chooses the mode: folder
 * browsing (0), send form (2), offer details (4 to 6), transfer list (7), camera preview (8) and
 * snapshot form (9). onShow builds the soft keys and items for the current state, and the key,
 * dialog and error callbacks move between states. A send starts in sendFile, and onStanza then
 * moves it on one reply at a time, using transferId to match each reply: stream initiation,
 * opening an IBB stream, handing data to the browser, waking the queue on packet results, and
 * recording a sent message on close.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class FileSendScreen extends ChatScreen implements ControllerEvents, ResultHandler, KeyHandler, StanzaListener {
    /**
     * State to go back to when the offer view (state 4) is left; onFireKey sets it to 7 before
     * entering state 4.
     */
    private int previousState;
    private ChoiceGroup fileList;
    /**
     * Entries for the folder view (state 0) or the transfer list (state 7). In state 0 with a ".."
     * row, screen item i maps to element i - 1.
     */
    private Vector fileItems;
    private TextInput nameField;
    private int menuIndex = -1;
    /**
     * Created on demand when a folder is opened or a capture starts, so it stays null until then;
     * every use outside those paths checks for null first.
     */
    private SettingsStore browser;
    /**
     * Holds the same Vector reference as fileItems when state 4 is entered, so removing from it
     * also removes from the list shown after returning.
     */
    private Vector savedItems;
    /**
     * Decimal millisecond string set for each send, and "0" after a reset or cancel. Replies whose
     * id suffix differs are ignored.
     */
    private String transferId;
    /**
     * True at a folder root. The ".." row is then left out, and folder indexes need no shift by
     * one.
     */
    private boolean hasNoParentEntry = false;
    private ChatController currentFile;
    private TextInput commentField;
    private int state;
    private Contact recipient;
    private Image capturedImage;
    private Player player;
    private VideoControl videoControl;
    /**
     * Raw snapshot bytes. Their length gives both the size shown in state 9 and the size sent.
     */
    private byte[] imageData;
    /**
     * Index in the transfer list of the entry opened in state 4; onConfirm removes that element
     * from savedItems.
     */
    private int selectedIndex;
    private Button acceptButton;
    private Button rejectButton;
    /**
     * Chooses between returnToPrevious and showRoster on every exit path. It is set when the
     * screen is built with state 1 or 10.
     */
    private boolean returnsToPrevious = false;

    /**
     * These static accessors let other code read and set capturedImage and read the inherited
     * controller and screenWidth. The setter returns the image it stores.
     */
    public static Image setCapturedImage(FileSendScreen screen, Image image) {
        screen.capturedImage = image;
        return image;
    }

    public static Image getCapturedImage(FileSendScreen screen) {
        return screen.capturedImage;
    }

    public static ChatController getController(FileSendScreen screen) {
        return screen.controller;
    }

    public static int getWidth(FileSendScreen screen) {
        return screen.screenWidth;
    }

    /**
     * menuIndex is the menu shown when leaving state 5, and -1 means none was given.
     */
    public FileSendScreen(int state, ChatController file, int menuIndex) {
        this(state, file);
        this.menuIndex = menuIndex;
    }

    public boolean handleKey(int keyCode, int action) {
        return false;
    }

    public void onMenuChoice(MenuList list) {
    }

    public void paintOverlay(Graphics graphics) {
    }

    /**
     * Moves to the send form with the chosen file. resetScroll makes the next layout start from
     * the top, and closeDialog removes any open dialog.
     */
    public void onFileChosen(int index, ChatController file) {
        this.currentFile = file;
        this.state = 2;
        this.resetScroll();
        this.controller.closeDialog();
    }

    private void showFileBrowser() {
        // Shows progress dialog 38 with the capturing text, then makes a new SettingsStore with
        // this screen as its handler, attaches it to the controller and takes a snapshot through
        // the live videoControl. videoControl must be non-null, so this is only reached from state
        // 8.
        this.controller.showProgressDialog(38, null, ChatController.loadText(RosterScreen.CAPTURING), this);
        this.browser = new SettingsStore(this);
        this.browser.attachTo(this.controller);
        this.browser.takeSnapshot(this.videoControl);
    }

    private void sendFile() {
        // The controller gets the size before dialog 51 opens. The stream-initiation request needs
        // recipient, currentFile and commentField, so only a screen built with a recipient and
        // shown in state 2 or 9 can send.
        this.controller.fileSize = this.currentFile.fileSize;
        this.controller.showDialog(51, this);
        // A fresh id for each send. onStanza compares reply id suffixes with it, so replies to an
        // older send are dropped.
        this.transferId = "" + System.currentTimeMillis();
        this.controller.getActiveController().setListener(this);
        this.controller.getActiveController().sendStreamInitiation(Contact.toSafAddress(this.recipient.address), this.currentFile.jid, "" + this.currentFile.fileSize, this.commentField.getText(), this.transferId);
    }

    private String resolveDisplayName(ChatController file) {
        String address = file.deviceModel;
        // Bare names get the server domain appended; for example "user" becomes "user@" plus
        // getServerDomain(). Without a matching contact, the raw deviceModel is returned
        // unchanged.
        if (address.indexOf("@") == -1) {
            address = address + "@" + ChatController.getServerDomain();
        }

        Contact contact = this.controller.findContact(address);
        return contact == null ? file.deviceModel : contact.displayName;
    }

    public int getContentHeight() {
        // In state 7 the list does its own scrolling. Before onShow creates it, height and
        // offset report 0.
        if (this.state == 7) {
            return this.fileList != null ? this.fileList.getHeight() : 0;
        } else {
            return super.getContentHeight();
        }
    }

    public int getScrollOffset() {
        if (this.state == 7) {
            return this.fileList != null ? this.fileList.getOffsetY() : 0;
        } else {
            return super.getScrollOffset();
        }
    }

    public FileSendScreen(int state, ChatController file) {
        this.state = state;
        this.currentFile = file;
        // States 10 and 1 open the camera and the browser, returning to the previous screen on exit
        if (this.state == 10) {
            this.state = 8;
            this.returnsToPrevious = true;
        }

        if (this.state == 1) {
            this.state = 0;
            this.returnsToPrevious = true;
        }

    }

    public FileSendScreen(int state, Vector items, boolean noParentEntry, Contact recipient) {
        this.state = state;
        this.fileItems = items;
        this.hasNoParentEntry = noParentEntry;
        this.recipient = recipient;
        if (this.state == 10) {
            this.state = 8;
            this.returnsToPrevious = true;
        }

        if (this.state == 1) {
            this.state = 0;
            this.returnsToPrevious = true;
        }

    }

    public void onFolderListed(int type, Vector items) {
        // Type 3 marks a root listing, which hides the ".." row and cancels the index shift in
        // onFireKey.
        boolean isRoot = type == 3;
        this.state = 0;
        this.fileItems = items;
        if (isRoot) {
            this.hasNoParentEntry = true;
        } else {
            this.hasNoParentEntry = false;
        }

        this.resetScroll();
        this.controller.closeDialog();
    }

    public void onTimeout(int dialogId) {
        // In states 2 and 9 the timeout abandons the pending send and resets the id, so late replies
        // are ignored.
        if (this.state == 2) {
            this.resetToIdle();
        }

        if (this.state == 9) {
            this.resetToIdle();
        }

        this.controller.closeDialog();
    }

    public boolean canWrap() {
        // The snapshot form (state 9) turns wrapping off; every other state keeps it on.
        return this.state != 9;
    }

    private boolean isSelectionMode() {
        return this.state == 4 || this.state == 5 || this.state == 6;
    }

    private void resetToIdle() {
        // Setting transferId to "0" makes later stream replies fail the id check in onStanza. The
        // browser, if any, is disabled.
        this.controller.reset();
        this.transferId = "0";
        if (this.browser != null) {
            this.browser.setEnabled(false);
        }

    }

    public void onDataQueued() {
        // Marks the controller active again and calls cancelSend on the browser when one exists.
        this.controller.setActive(true);
        if (this.browser != null) {
            this.browser.cancelSend();
        }

    }

    /**
     * The camera state closes the player first so the camera is released before leaving.
     * returnsToPrevious decides between returning to the previous screen and shutting down.
     */
    public void onRightSoftKey() {
        switch (this.state) {
            case 0:
            case 2:
                // A pending browser send is cancelled before leaving the browse or send-form view.
                if (this.browser != null) {
                    this.browser.cancelSend();
                }

                if (this.returnsToPrevious) {
                    this.controller.returnToPrevious();
                } else {
                    this.controller.showRoster();
                }
                break;
            case 4:
            case 5:
            case 6:
                this.returnFromSelection();
                break;
            case 7:
                if (this.returnsToPrevious) {
                    this.controller.returnToPrevious();
                } else {
                    this.controller.showRoster();
                }
                break;
            case 8:
                this.closePlayer();
                if (!this.returnsToPrevious) {
                    this.controller.showRoster();
                } else {
                    this.controller.returnToPrevious();
                }
                break;
            case 9:
                if (!this.returnsToPrevious) {
                    this.controller.showRoster();
                } else {
                    this.controller.returnToPrevious();
                }
                break;
            default:
                break;
        }

    }

    private void goUp() {
        // At the root the browser returns to its root listing. Otherwise it enters ".." and lists
        // again, and the result comes back through onFolderListed.
        if (this.browser.isRoot()) {
            this.browser.goRoot();
        } else {
            this.browser.enterFolder("..");
            this.browser.browse();
        }

    }

    /**
     * Synchronized so a close from a key press and one from onData or onError do not run on the
     * player at the same time. videoControl is cleared even when no player exists.
     */
    private synchronized void closePlayer() {
        if (this.player != null) {
            // Only a running player is stopped before being closed, and a stop failure is ignored
            // so close still runs.
            if (this.player.getState() == Player.STARTED) {
                try {
                    this.player.stop();
                } catch (MediaException e) {
                }
            }

            this.player.close();
            this.player = null;
        }

        this.videoControl = null;
    }

    public void onData(byte[] data) {
        // The preview is hidden and the player stopped before the state changes to 9, so the
        // camera view does not stay over the snapshot form.
        this.videoControl.setVisible(false);
        if (this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            } catch (MediaException e) {
            }
        }

        this.state = 9;
        this.imageData = data;
        if (this.imageData != null) {
            // The bytes are decoded into capturedImage before the scale thread starts with this
            // screen. When no bytes arrived, the form is laid out again and the dialog closed
            // right here instead.
            this.capturedImage = Image.createImage(this.imageData, 0, this.imageData.length);
            (new ImageScaleThread(this)).start();
        } else {
            this.resetScroll();
            this.controller.closeDialog();
        }

        // The player is always released last, on both paths.
        this.closePlayer();
    }

    private void returnFromSelection() {
        if (this.state == 4) {
            // Restores the list saved on entering state 4. If it is now empty (for example after
            // its last entry was deleted), the offer is dropped and the roster is shown instead of
            // an empty list.
            this.fileItems = this.savedItems;
            if (this.fileItems != null && this.fileItems.size() > 0) {
                this.state = this.previousState;
                this.resetScroll();
            } else {
                this.currentFile = null;
                this.fileItems = null;
                this.controller.showRoster();
            }
        } else if (this.state == 5) {
            // -1 means no menu index was passed in, so menu 8 is used.
            if (this.menuIndex != -1) {
                this.controller.showProfileList(this.menuIndex);
            } else {
                this.controller.showProfileList(8);
            }
        } else if (this.state == 6) {
            this.controller.showRoster();
        }

    }

    /**
     * In state 4 this returns to the saved list without the showRoster returnFromSelection does on
     * an empty list.
     */
    public void onCancel(int dialogId) {
        // State 2 resets the controller and transfer id just as resetToIdle does. States 5 and 6
        // leave through returnFromSelection, which opens the profile list or the roster.
        if (this.state == 2) {
            this.controller.reset();
            this.transferId = "0";
            if (this.browser != null) {
                this.browser.setEnabled(false);
            }
        } else if (this.state == 5 || this.state == 6) {
            this.returnFromSelection();
        } else if (this.state == 4) {
            this.state = this.previousState;
            this.resetScroll();
        } else if (this.state == 9) {
            this.resetToIdle();
        }

        this.controller.closeDialog();
    }

    public void onError(Exception error) {
        // A SecurityException in the camera state means camera access was refused: the player is
        // released and the screen is left at once.
        if (error instanceof SecurityException && this.state == 8) {
            this.closePlayer();
            if (this.returnsToPrevious) {
                this.controller.returnToPrevious();
            } else {
                this.controller.showRoster();
            }

            this.controller.closeDialog();
        } else if (!(error instanceof SecurityException)) {
            // On the send form a failure resets the controller and reactivates the browser.
            if (this.state == 2) {
                // The send-form failure resets the controller, cancels the browser send and closes
                // the dialog, but keeps the form for another try.
                this.controller.reset();
                if (this.browser != null) {
                    this.browser.cancelSend();
                }

                this.controller.closeDialog();
            } else if (this.state == 8) {
                // A camera failure releases the player and shows dialog 40. Confirming that dialog
                // in onConfirm then leaves the screen.
                this.closePlayer();
                if (error instanceof SecurityException) {
                    this.controller.showProgressDialog(40, null, ChatController.loadText(RosterScreen.CAMERA_DENIED), this);
                } else {
                    this.controller.showProgressDialog(40, null, ChatController.loadText(RosterScreen.CAMERA_FAILED), this);
                }
            } else {
                // In other states the exception message is shown as a status.
                this.controller.showStatus(error.getMessage(), true, false);
            }
        } else {
            // A SecurityException outside the camera state only shows the access-denied status.
            this.controller.showStatus(ChatController.loadText(RosterScreen.ACCESS_DENIED), false, false);
        }

    }

    public void onStanza(XmlElement element, int type) {
        if (element instanceof IqStanza) {
            IqStanza iq = (IqStanza) element;
            // Type 4 carries error replies and type 3 carries results. Only an error reply while
            // on the send form also leaves the screen; the status text falls back to the
            // transfer-failed message when the reply has none.
            if (type == 4) {
                if (ChatController.isErrorResult(iq)) {
                    String errorText = ChatController.getErrorText(iq);
                    if (this.state == 2) {
                        if (this.returnsToPrevious) {
                            this.controller.returnToPrevious();
                        } else {
                            this.controller.showRoster();
                        }
                    }

                    if (errorText == null) {
                        errorText = ChatController.loadText(RosterScreen.TRANSFER_FAILED);
                    }

                    this.controller.showStatus(errorText, true, false);
                    this.controller.reset();
                }
            } else if (type == 3) {
                String id;
                if (ChatController.isStreamInitiationResult(iq)) {
                    id = ChatController.getIdSuffix(iq);
                    // Step two of a send: a matching stream-initiation result registers this
                    // screen again and opens an IBB stream to the recipient under the same id.
                    if (this.transferId.equals(id)) {
                        this.controller.getActiveController().setListener(this);
                        this.controller.getActiveController().openIbbStream(Contact.toSafAddress(this.recipient.address), this.transferId);
                    }
                } else if (ChatController.isInitIbbResult(iq)) {
                    id = ChatController.getIdSuffix(iq);
                    if (this.transferId.equals(id)) {
                        // Step three: the session starts and the browser is attached before data
                        // flows. State 2 sends the chosen file and state 9 sends the snapshot
                        // bytes.
                        this.controller.startSession(this.transferId, this.recipient);
                        this.browser.attachTo(this.controller);
                        if (this.state == 2) {
                            this.browser.sendFile();
                        }

                        if (this.state == 9) {
                            this.browser.sendSnapshot(this.imageData);
                        }
                    }
                } else if (ChatController.isPacketDataResult(iq)) {
                    // Each packet-data result wakes the controller queue so the next packet can be
                    // sent.
                    this.controller.wakeQueue();
                } else if (ChatController.isCloseIbbResult(iq)) {
                    // The close result ends the transfer: the screen is left, the dialog closed,
                    // and a sent-file message is stored under a new ChatController built for the
                    // recipient.
                    if (this.returnsToPrevious) {
                        this.controller.returnToPrevious();
                    } else {
                        this.controller.showRoster();
                    }

                    this.controller.closeDialog();
                    ChatController sentItem = new ChatController(0, this.recipient.address, this.recipient.displayName, null, true);
                    String message = ChatController.formatSingle(RosterScreen.FILE_SENT_MESSAGE, this.currentFile.jid);
                    // A comment is appended only when it is non-blank after trimming; for example
                    // "  hi " adds the comment line "hi", while "   " adds nothing.
                    if (this.commentField != null && this.commentField.getText() != null && this.commentField.getText().trim().length() > 0) {
                        String comment = this.commentField.getText().trim();
                        message = message + "\n\n" + ChatController.formatSingle(RosterScreen.COMMENT_MESSAGE, comment);
                    }

                    SettingsStore.addMessage(2, sentItem, message);
                    this.controller.showStatus(ChatController.loadText(RosterScreen.FILE_SENT), false, false);
                } else if (ChatController.isGetFileLinkResult(iq)) {
                    // The link URL is stored in controller.displayName, and dialog 52 is given the
                    // controller as its handler.
                    String url = ChatController.getUrlAttribute(iq);
                    this.controller.displayName = url;
                    this.controller.showDialog(52, this.controller);
                } else if (ChatController.isDeleteFileResult(iq)) {
                    this.controller.showStatus(ChatController.loadText(RosterScreen.FILE_DELETED), false, false);
                }
            }
        }

    }

    public void onConfirm(int dialogId) {
        if (this.isSelectionMode()) {
            // Removing from savedItems also shrinks fileItems, since both refer to one Vector, so
            // the list is already updated when returnFromSelection restores it.
            if (this.state == 4 && this.savedItems != null) {
                this.savedItems.removeElementAt(this.selectedIndex);
            }

            // The wait dialog goes up before the request, so a quick reply's text is not hidden
            // under it.
            String name = this.currentFile.jid;
            // The name is read before this call because returnFromSelection sets currentFile to
            // null when the saved list ends up empty.
            this.returnFromSelection();
            this.controller.showProgressDialog(1, null, ChatController.loadText(RosterScreen.CANCELLING), this);
            this.controller.getActiveController().setListener(this);
            this.controller.getActiveController().deleteStoredFile(name);
        } else if (this.state == 7 && dialogId == 7) {
            // Dialog 7 is the delete confirmation opened from the list's left soft key. The entry
            // is removed locally before the delete request goes out.
            if (this.fileList != null) {
                int index = this.fileList.getSelectedIndex();
                if (this.fileItems != null) {
                    ChatController item = (ChatController) this.fileItems.elementAt(index);
                    this.fileItems.removeElementAt(index);
                    this.controller.showProgressDialog(1, null, ChatController.loadText(RosterScreen.CANCELLING), this);
                    this.controller.getActiveController().setListener(this);
                    this.controller.getActiveController().deleteStoredFile(item.jid);
                    this.resetScroll();
                }
            }
        } else if (this.state == 8 && dialogId == 40) {
            // Dialog 40 reports a camera that is missing or failed, and confirming it leaves the
            // screen.
            if (this.returnsToPrevious) {
                this.controller.returnToPrevious();
            } else {
                this.controller.showRoster();
            }
        }

    }

    public void onFireKey() {
        if (this.state == 0) {
            // The opening-folder dialog goes up before the path is worked out; the listing result
            // closes it through onFolderListed.
            this.controller.showProgressDialog(38, null, ChatController.loadText(RosterScreen.OPENING_FOLDER), this.controller);
            int index = this.focusIndex;
            String path;
            // With a ".." row, item 0 goes up a level. Otherwise the row shift means, for example,
            // screen item 3 opens fileItems element 2.
            if (!this.hasNoParentEntry && index == 0) {
                this.goUp();
                return;
            }

            if (!this.hasNoParentEntry) {
                ChatController entry = (ChatController) this.fileItems.elementAt(index - 1);
                // Below the root the entry's jid is appended to its conferenceDomain to form the
                // path; at the root the conferenceDomain alone is the path.
                path = entry.conferenceDomain + entry.jid;
            } else {
                ChatController entry = (ChatController) this.fileItems.elementAt(index);
                path = entry.conferenceDomain;
            }

            if (this.browser == null) {
                this.browser = new SettingsStore(this);
            }

            this.browser.enterFolder(path);
            this.browser.browse();
        } else if (this.state == 7) {
            if (this.fileList != null && this.fileItems != null && this.fileItems.size() > 0) {
                // Opening an entry marks it read, keeps the list in savedItems and moves to the
                // offer view, so Back can return to state 7.
                this.selectedIndex = this.fileList.getSelectedIndex();
                this.currentFile = (ChatController) this.fileItems.elementAt(this.selectedIndex);
                SettingsStore.setItemRead(6, this.currentFile.screenState, true);
                this.previousState = this.state;
                this.savedItems = this.fileItems;
                this.state = 4;
                this.resetScroll();
            }
        } else if (this.state == 8) {
            this.showFileBrowser();
        } else if (this.isSelectionMode()) {
            // Accept leaves the offer view first, then shows a wait dialog and asks for the file
            // link. Reject only opens confirmation dialog 7, and onConfirm does the deletion.
            if (this.acceptButton != null && this.acceptButton.isFocused()) {
                this.returnFromSelection();
                this.controller.showProgressDialog(1, null, ChatController.loadText(RosterScreen.ACCEPTING), this);
                this.controller.getActiveController().setListener(this);
                this.controller.getActiveController().requestFileLink(this.currentFile.jid);
            } else if (this.rejectButton != null && this.rejectButton.isFocused()) {
                this.controller.showProgressDialog(7, null, ChatController.formatSingle(RosterScreen.CONFIRM_CANCEL, this.currentFile.jid), this);
            }
        }

    }

    public void onLeftSoftKey() {
        switch(this.state) {
            case 2:
                this.sendFile();
                break;
            case 4:
            case 5:
            case 6:
            default:
                break;
            case 7:
                if (this.fileList != null) {
                    int index = this.fileList.getSelectedIndex();
                    if (this.fileItems != null && this.fileItems.size() > 0) {
                        ChatController item = (ChatController) this.fileItems.elementAt(index);
                        this.controller.showProgressDialog(7, null, ChatController.formatSingle(RosterScreen.CONFIRM_CANCEL, item.jid), this);
                    }
                }
                break;
            case 8:
                // Capture starts only while the capture label is shown; the no-camera path clears it.
                if (this.leftCommand != null) {
                    this.showFileBrowser();
                }
                break;
            case 9:
                // A blank name and a name failing isValidNode each show their own status and leave
                // the form unchanged.
                if (ChatController.isBlank(this.nameField.getText())) {
                    this.controller.showStatus(ChatController.loadText(RosterScreen.NAME_EMPTY), true, false);
                } else if (ChatController.isValidNode(this.nameField.getText())) {
                    String fileName = this.nameField.getText();
                    // The profile's variant picks the image encoding, with the default snapshot
                    // encoding used when it is null or empty. The matching extension is appended;
                    // for example "NIM123" becomes "NIM123." plus that extension.
                    String encoding = this.controller.getProfile().variant;
                    if (encoding == null || encoding.equals("")) {
                        encoding = ChatController.getSnapshotEncoding();
                    }

                    String extension = ChatController.getImageExtension(encoding);
                    fileName = fileName + "." + extension;
                    // A new file entry is built from the snapshot's name, byte length and comment,
                    // and then sent the same way as a browsed file.
                    this.currentFile = new ChatController(fileName, false, null, "" + this.imageData.length, this.commentField.getText());
                    this.sendFile();
                } else {
                    this.controller.showStatus(ChatController.loadText(RosterScreen.NAME_INVALID), true, false);
                }
                break;
            case 0:
                // In the browser the left key goes up a level, and only when a ".." row exists.
                if (!this.hasNoParentEntry) {
                    this.goUp();
                }
        }

    }

    public void onShow() {
        // The first switch sets the soft keys for the state, and the second builds the title and
        // items. In state 7 the left key appears only when the list has entries.
        switch (this.state) {
            case 0:
                if (!this.hasNoParentEntry) {
                    this.setLeftCommand(ChatController.loadText(RosterScreen.BACK));
                } else {
                    this.setLeftCommand(null);
                }
                this.setRightCommand(ChatController.loadText(RosterScreen.CLOSE));
                break;
            case 2:
                this.setLeftCommand(ChatController.loadText(RosterScreen.SEND));
                this.setRightCommand(ChatController.loadText(RosterScreen.BACK));
                break;
            case 4:
            case 5:
            case 6:
                this.setLeftCommand(null);
                this.setRightCommand(ChatController.loadText(RosterScreen.BACK));
                break;
            case 7:
                if (this.fileItems != null && this.fileItems.size() > 0) {
                    this.setLeftCommand(ChatController.loadText(RosterScreen.CANCEL_TRANSFER));
                }
                this.setRightCommand(ChatController.loadText(RosterScreen.BACK));
                break;
            case 8:
                this.setLeftCommand(ChatController.loadText(RosterScreen.CAPTURE));
                this.setRightCommand(ChatController.loadText(RosterScreen.BACK));
                break;
            case 9:
                this.setLeftCommand(ChatController.loadText(RosterScreen.SEND));
                this.setRightCommand(ChatController.loadText(RosterScreen.BACK));
                break;
            default:
                break;
        }

        switch (this.state) {
            case 0:
                this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.BROWSE_TITLE)));
                if (!this.hasNoParentEntry) {
                    // The ".." row is added first, which is why onFireKey shifts the indexes of
                    // the entries below it by one.
                    this.addItem(new Button(0, 20, 1, 0, 2, 2, this, this.textFont, null, null, null, ".."));
                }
                if (this.fileItems != null) {
                    for (int i = 0; i < this.fileItems.size(); i++) {
                        ChatController entry = (ChatController) this.fileItems.elementAt(i);
                        this.addItem(new Button(0, 20, 1, 0, 2, 2, this, this.textFont, null, null, null, entry.jid));
                    }
                }
                break;
            case 2: {
                this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.SEND_TITLE)));
                this.addItem(new MultiLineLabel(0, 20, 6, 0, 2, 2, this, ChatController.formatSingle(RosterScreen.FILE_NAME_FORMAT, this.currentFile.jid), this.textFont));
                // Sizes are whole kilobytes by integer division; for example 1500 bytes shows as 1
                // and 900 bytes as 0.
                String sizeKb = Long.toString(this.currentFile.fileSize / 1024);
                this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.formatSingle(RosterScreen.FILE_SIZE_FORMAT, sizeKb), this.textFont));
                this.addItem(new MultiLineLabel(0, 20, 8, 0, 2, 2, this, ChatController.loadText(RosterScreen.COMMENT_HINT), this.textFont));
                this.commentField = new TextInput(0, 20, 4, 0, 2, 2, this, this.textFont, 0, 200, ChatController.loadText(RosterScreen.COMMENT_LABEL), this.titleFont);
                this.addItem(this.commentField);
                this.addItem(new MultiLineLabel(0, 20, 8, 2, 2, 2, this, ChatController.loadText(RosterScreen.SEND_INFO), this.textFont));
                return;
            }
            case 4:
            case 5:
            case 6: {
                this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.OFFER_TITLE)));
                // The sender is resolved only when deviceModel is not blank, and any null result
                // becomes "".
                String sender = "";
                if (!ChatController.isBlank(this.currentFile.deviceModel)) {
                    sender = this.resolveDisplayName(this.currentFile);
                }
                if (sender != null) {
                    if (sender.equals("")) {
                        sender = "";
                    }
                } else {
                    sender = "";
                }
                int nameTopPadding = 0;
                // State 4 shows a From line only for a known sender, and otherwise moves the 6
                // pixels of top padding to the name label. States 5 and 6 always show the
                // offer-from text, even with an empty sender.
                if (this.state != 5 && this.state != 6) {
                    if (!sender.equals("")) {
                        this.addItem(new MultiLineLabel(0, 20, 6, 0, 2, 2, this,
                                ChatController.loadText(RosterScreen.FROM) + " " + sender, this.textFont));
                    } else {
                        nameTopPadding = 6;
                    }
                } else {
                    String offerText = ChatController.formatSingle(RosterScreen.OFFER_FROM_FORMAT, sender);
                    this.addItem(new MultiLineLabel(0, 20, 6, 0, 2, 2, this, offerText, this.textFont));
                }
                this.addItem(new MultiLineLabel(0, 20, nameTopPadding, 0, 2, 2, this, ChatController.formatSingle(RosterScreen.FILE_NAME_FORMAT, this.currentFile.jid), this.textFont));
                String sizeKb = Long.toString(this.currentFile.fileSize / 1024);
                this.addItem(new MultiLineLabel(0, 20, 0, 0, 2, 2, this, ChatController.formatSingle(RosterScreen.FILE_SIZE_FORMAT, sizeKb), this.textFont));
                if (this.currentFile.displayName != null && !this.currentFile.displayName.equals("")) {
                    this.addItem(new MultiLineLabel(0, 20, 0, 0, 2, 2, this,
                            ChatController.loadText(RosterScreen.COMMENT_LABEL) + ": " + this.currentFile.displayName, this.textFont));
                }
                // The face and size come from the screen font.
                this.acceptButton = new Button(0, 20, 4, 0, 4, 2, this, Font.getFont(this.textFont.getFace(), Font.STYLE_UNDERLINED, this.textFont.getSize()), null, null,
                        null, ChatController.loadText(RosterScreen.ACCEPT));
                this.acceptButton.setFocusable(true);
                this.addItem(this.acceptButton);
                this.rejectButton = new Button(0, 20, 0, 0, 4, 2, this, Font.getFont(this.textFont.getFace(), Font.STYLE_UNDERLINED, this.textFont.getSize()), null, null,
                        null, ChatController.loadText(RosterScreen.REJECT));
                this.rejectButton.setFocusable(true);
                this.addItem(this.rejectButton);
                this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.OFFER_INFO), this.textFont));
                return;
            }
            case 7:
                if (this.fileItems != null) {
                    // The ChoiceGroup fills the screen and scrolls itself, so getContentHeight and
                    // getScrollOffset use it in this state.
                    this.fileList = new ChoiceGroup(this.screenWidth, this.screenHeight, 2, this, this.controller.getAssets().loadImage("file"), null, this.textFont);
                    this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TRANSFERS_TITLE)));
                    String[] lines = new String[this.fileItems.size()];
                    int i = 0;
                    while (true) {
                        String prefix = "";
                        if (i >= this.fileItems.size()) {
                            break;
                        }
                        ChatController entry = (ChatController) this.fileItems.elementAt(i);
                        // Each line gets a From prefix on its own line when the sender resolves to
                        // a non-blank name; otherwise the line is just the file name.
                        if (entry != null && entry.deviceModel != null && !entry.deviceModel.equals("")) {
                            prefix = this.resolveDisplayName(entry);
                            if (!ChatController.isBlank(prefix)) {
                                prefix = ChatController.loadText(RosterScreen.FROM) + " " + prefix + "\n";
                            }
                        }
                        lines[i] = prefix + entry.jid;
                        i++;
                    }
                    this.fileList.setItems(lines);
                    this.addItem(this.fileList);
                    return;
                }
                break;
            case 8:
                this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.CAMERA_TITLE)));
                try {
                    try {
                        // An image capture locator is tried first, and the video locator is used
                        // when creating that player throws.
                        this.player = Manager.createPlayer("capture://image");
                    } catch (Exception e) {
                        this.player = Manager.createPlayer("capture://video");
                    }
                    this.player.realize();
                    this.videoControl = (VideoControl) this.player.getControl("VideoControl");
                    if (this.videoControl != null) {
                        this.controller.showCanvas();
                        // USE_DIRECT_VIDEO needs the canvas, so the canvas is shown first.
                        this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this.controller.getCanvas());
                        int sourceWidth = this.videoControl.getSourceWidth();
                        int sourceHeight = this.videoControl.getSourceHeight();
                        // Shrink the preview to fit the screen, keeping its aspect ratio (scales in thousandths)
                        try {
                            // Both scales are in thousandths, with 16 pixels of margin. For
                            // example, a 176x208 screen and a 640x480 source give 160*1000/640 =
                            // 250 and 192*1000/480 = 400. The smaller scale, 250, sets a display
                            // size of 160x120. When both scales are at least 1000, the size is
                            // left as it is.
                            int widthScale = (this.screenWidth - 16) * 1000 / sourceWidth;
                            int heightScale = (this.screenHeight - 16) * 1000 / sourceHeight;
                            if (widthScale < 1000 || heightScale < 1000) {
                                if (widthScale < heightScale) {
                                    int scaledWidth = sourceWidth * widthScale / 1000;
                                    this.videoControl.setDisplaySize(scaledWidth, sourceHeight * widthScale / 1000);
                                } else {
                                    int scaledWidth = sourceWidth * heightScale / 1000;
                                    this.videoControl.setDisplaySize(scaledWidth, sourceHeight * heightScale / 1000);
                                }
                            }
                        } catch (MediaException e) {
                        }
                        int displayWidth = this.videoControl.getDisplayWidth();
                        int displayHeight = this.videoControl.getDisplayHeight();
                        // The preview is centred: in the example above, left = (176 - 160) / 2 = 8
                        // and top = topY + (208 - 120) / 2 = topY + 44.
                        int left = (this.screenWidth - displayWidth) / 2;
                        int top = this.topY + (this.screenHeight - displayHeight) / 2;
                        this.videoControl.setDisplayLocation(left, top);
                        if (this.player != null) {
                            this.player.start();
                        }
                        this.videoControl.setVisible(true);
                        return;
                    }
                    // A player without a VideoControl leads to dialog 40, and confirming it leaves
                    // the screen.
                    this.controller.showProgressDialog(40, null, ChatController.loadText(RosterScreen.CAMERA_UNAVAILABLE), this);
                    return;
                } catch (OutOfMemoryError e) {
                    ChatController.gcAndNotify();
                    break;
                } catch (Exception e) {
                    // Any other exception shows an unavailable label and clears the left command,
                    // so onLeftSoftKey will not start a capture.
                    this.addItem(new MultiLineLabel(1, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.CAMERA_UNAVAILABLE), this.textFont));
                    this.setLeftCommand(null);
                    return;
                }
            case 9:
                this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.SNAPSHOT_TITLE)));
                // Without a captured image nothing is added. With one, the form shows a centred
                // preview, the size in kilobytes, a name field and a comment field.
                if (this.capturedImage != null) {
                    int centerX = this.screenWidth / 2;
                    this.addItem(new ListItem(centerX, 17, 6, 4, 2, 0, this, this.capturedImage));
                    String sizeKb = Long.toString(this.imageData.length / 1024);
                    this.addItem(new MultiLineLabel(0, 20, 6, 0, 2, 2, this, ChatController.formatSingle(RosterScreen.FILE_SIZE_FORMAT, sizeKb), this.textFont));
                    // The default name is "NIM" followed by the current milliseconds;
                    // onLeftSoftKey adds the extension when sending.
                    String defaultName = "NIM" + System.currentTimeMillis();
                    this.nameField = new TextInput(0, 20, 6, 0, 2, 2, this, this.textFont, 0, 200, ChatController.loadText(RosterScreen.FILE_NAME_LABEL), this.titleFont);
                    this.nameField.setText(defaultName);
                    this.addItem(this.nameField);
                    this.addItem(new MultiLineLabel(0, 20, 8, 0, 2, 2, this, ChatController.loadText(RosterScreen.COMMENT_HINT), this.textFont));
                    this.commentField = new TextInput(0, 20, 4, 0, 2, 2, this, this.textFont, 0, 200, ChatController.loadText(RosterScreen.COMMENT_LABEL), this.titleFont);
                    this.addItem(this.commentField);
                    this.addItem(new MultiLineLabel(0, 20, 8, 2, 2, 2, this, ChatController.loadText(RosterScreen.SEND_INFO), this.textFont));
                    return;
                }
                break;
            default:
                break;
        }
    }
}
