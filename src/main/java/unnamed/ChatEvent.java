/*
 * Shows one stored inbox or sent-items entry and starts a reply to its sender. onShow builds the
 * labels from the list entry and reads the body from SettingsStore by the entry's record id. A
 * menu choice turns the entry into a Contact and hands it to the preferences object's compose flow
 * with contactAction set. The right soft key returns to the message list or to the roster,
 * depending on source.
 */
package unnamed;

/**
 * Shows one stored message (kind 1 inbox, 2 sent items): the name, the date and time and the
 * text. The menu offers a reply by chat (14) or by message (15) to the sender, through the same
 * compose flow as the roster's contact menu. Back returns to the message list it was opened from,
 * or to the roster when it was opened from the roster's notice.
 */
public class ChatEvent extends ChatScreen {

    /**
     * The list kind the entry came from; it selects the record store that getItemText reads.
     */
    private int mode;
    private ChatController item;
    /** The list mode to return to, or -1 when opened from the roster. */
    private int source;

    /** Opened from the roster's notice; the only caller passes flag true. */
    public ChatEvent(int mode, ChatController item, boolean flag) {
        // The flag is not used; this constructor exists only to mark the screen as opened from the
        // roster.
        this(mode, item, -1);
    }

    public ChatEvent(int mode, ChatController item, int source) {
        this.mode = mode;
        this.item = item;
        this.source = source;
    }

    public void onShow() {
        // item.jid holds the name and item.displayName the address (see the list entries).
        setTitle(item.jid);
        addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, item.jid, titleFont));
        addItem(new MultiLineLabel(0, 20, 2, 0, 2, 2, this, item.date + " " + item.fileExtension, textFont));
        // screenState is the record id that getItems gave the entry; a body that cannot be read
        // yields null and no text label.
        String text = SettingsStore.getItemText(mode, item.screenState);
        if (text != null) {
            addItem(new MultiLineLabel(0, 20, 6, 4, 2, 2, this, text, textFont));
        }
        setItems(new MenuList[] {
                new MenuList(14, ChatController.loadText(RosterScreen.REPLY_CHAT_LABEL)),
                new MenuList(15, ChatController.loadText(RosterScreen.REPLY_MESSAGE_LABEL)) });
        setRightCommand(ChatController.loadText(RosterScreen.BACK));
    }

    public void onRightSoftKey() {
        if (source != -1) {
            // Returns to the list of the same kind the screen was opened from.
            controller.showProfileList(source, true);
        } else {
            controller.showRoster();
        }
    }

    /** The sender is looked up by address; an unknown one is built from the entry. */
    public void onMenuChoice(MenuList selItem) {
        // A sender not in the roster is built with the stored address as the contact's address and
        // the stored name as its nickname, so the reply can still be composed.
        Contact contact = controller.findContact(item.displayName);
        if (contact == null) {
            contact = new Contact(item.displayName, item.jid, null, null, 0, null);
        }
        // preferredY carries the menu id given in onShow. Both replies attach the contact and drop
        // old recipients; action 1 makes openAttached open a chat, and 2 makes it open the text
        // entry.
        switch (selItem.preferredY) {
            case 14:
                controller.getPreferences().setAttached(contact);
                controller.getPreferences().clearRecipients();
                SettingsStore.setContactAction(1);
                controller.getPreferences().openAttached();
                break;
            case 15:
                controller.getPreferences().setAttached(contact);
                controller.getPreferences().clearRecipients();
                SettingsStore.setContactAction(2);
                controller.getPreferences().openAttached();
                break;
        }
    }
}
