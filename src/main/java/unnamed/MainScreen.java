/*
 * Runs the app's home screen: it builds the main command menu, and handleCommand dispatches every
 * command id, whether picked from that menu or from the submenus and popups it opens. Actions that
 * need a confirmation or a typed name record a code in pendingAction, and onConfirm or
 * onNameEntered then reads it to finish the job. Notification state is shared through the static
 * MainController.activityCounts and lastKeyCode fields. updateNotifications fills those fields,
 * drawNotification paints the matching indicator icon, and updateNotificationIcon either opens the
 * pending item directly or shows a popup menu. Commands 16 and 17 copy selectedItem into
 * selectedContact or selectedGroup, and the later contact and group commands depend on that copy.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements several listener interfaces so that the session, dialogs, action menus and result
 * callbacks can all report back to this one screen.
 */
public class MainScreen extends Screen implements DialogListener2, ChatWindow, ResultListener, ChatOptions {
    /**
     * Group vector fetched from the controller in showMessagesMenu; onNameEntered inserts new
     * groups into it, so showMessagesMenu must have run before a group is created.
     */
    private Vector groups;
    /**
     * Created anew by each showMessagesMenu call; reloadList, onContactChanged, refreshList and
     * onNameEntered use it without a null check, while getItemCount and getFocusIndex return 0
     * when it is null.
     */
    private ContactListView contactList;
    /**
     * Icon caches are static, so every instance shares them; drawIcon and getIconHeight load them
     * lazily, and clearIconCache resets them.
     */
    private static Image messageIcon;
    private static Image authIcon;
    private static Image chatIcon;
    private static Image fileIcon;
    /**
     * Set only by command 16, from selectedItem; commands 18, 19 and 20 and the delete branch of
     * onConfirm read it.
     */
    private Account selectedContact;
    /**
     * Set only by command 17; the rename, delete and edit paths in handleCommand, onConfirm and
     * onNameEntered read it.
     */
    private ContactGroup selectedGroup;
    /**
     * Set by setSelectedItem; before command 16 it must hold an Account, and before command 17 a
     * ContactGroup, because those cases cast it.
     */
    private Object selectedItem;

    public MainScreen() {
        // Registers with the session so that onCallback receives its events.
        controller.getSession().addListener(this);
    }

    public void onActivate() {
        // Registers again on every activation, so that a screen coming back to the foreground
        // still hears session events.
        controller.getSession().addListener(this);
        // Notification counts are refreshed only when isReady() holds; the menu is rebuilt either
        // way.
        if (isReady()) {
            updateNotifications();
        }

        // Rebuilding on every activation keeps the Messages unread suffix and the optional Chat
        // screen entry up to date.
        buildMainMenu();
    }

    /**
     * Process updates to notification counters
     */
    public void updateNotifications() {
        // The slot order is messages, invitations, chat, files; handleNotification and
        // openNotificationTarget use the same indices 0 to 3 in their switch cases.
        MainController.activityCounts[0] = ClientUtils.getCount(1);
        MainController.activityCounts[1] = MainController.getPendingCount();
        MainController.activityCounts[2] = controller.isChatPending() ? 1 : 0;
        MainController.activityCounts[3] = ClientUtils.getCount(6);

        // Polling is stopped first; if anything is still pending, the else branch starts it again
        // with 1000L.
        controller.stopPollingIfIdle();

        // The condition is simply getTotalCounter() == 0; in that case the icon cache is cleared
        // and lastKeyCode is reset to -1, which hides the indicator, because drawNotification and
        // updateNotificationIcon both skip a value of -1.
        if (!(MainController.getTotalCounter() != 0)) {
            clearIconCache();
            MainController.lastKeyCode = -1;
            refreshScreen();
        } else {
            // start notification flicker
            controller.startPolling(1000L);
            controller.onStateChanged(true);
        }

        // The main menu is rebuilt only when this screen is in the foreground, because the
        // Messages label shows the unread count.
        Screen foreground = controller.getForegroundScreen();
        if (foreground instanceof MainScreen) {
            buildMainMenu();
        }
    }

    /**
     * Shows a fresh contact list sized to width and listHeight and fills it with the controller's
     * groups; afterwards the status icon and the main menu also reflect the current state.
     */
    public void showMessagesMenu() {
        setTitle(controller.getAccount().name);
        updateStatusIcon();
        contactList = new ContactListView(width, listHeight, 1, 1, listStyle, this);
        showList(contactList);
        groups = controller.getGroups();

        contactList.setItems(groups);
        buildMainMenu();
    }

    public void buildMainMenu() {
        // While active is set, the menu is not replaced; menuDirty only records that a rebuild is
        // owed.
        if (!active) {
            int index = 0;

            ChatHistory history = controller.getChatHistoryFile();
            Command[] menu;

            // the chat screen entry is only offered while there is a chat history
            if (history != null && history.getMessages() != null && history.getMessages().size() > 0) {
                // The size is 13 fixed entries, separators included, plus one for Chat screen; any
                // entry added below must raise both sizes.
                menu = new Command[14];
                menu[index++] = new Command(5, "Chat screen");
            } else {
                menu = new Command[13];
            }

            // add a "pending count" onto the menu label
            String unreadSuffix = "";
            // For example, an unread count of 3 gives the label "Messages (3)"; a count of 0
            // leaves the suffix empty.
            if (MainController.getUnreadCount() > 0) {
                unreadSuffix += " (" + MainController.getUnreadCount() + ")";
            }

            menu[index++] = new Command(100, "Messages" + unreadSuffix, null, true, true);
            // A Command built with no arguments is used as a separator here and in every other
            // menu in this class.
            menu[index++] = new Command();
            menu[index++] = new Command(8, "Status", false, true);
            menu[index++] = new Command();
            menu[index++] = new Command(6, "Conference", false, true);
            menu[index++] = new Command(77, "Online gallery", null, true, false);
            menu[index++] = new Command();
            menu[index++] = new Command(1, "Contacts", false, true);
            menu[index++] = new Command(9, "Invite friends", false, false);
            menu[index++] = new Command();
            menu[index++] = new Command(3, "Settings", false, true);
            menu[index++] = new Command();
            menu[index++] = new Command(4, "Exit Chatwave", false, false);

            setCommands(menu);
        } else {
            menuDirty = true;
        }
    }

    public void paint(Graphics g) {
        // paint adds only the notification indicator; drawNotification decides whether it is
        // visible.
        drawNotification(g);
    }

    public boolean handleKey(int keyCode, int repeat) {
        // Reports every key as unhandled.
        return false;
    }

    /**
     * Dispatches on command.id. Submenu cases build a Command array and pass the triggering
     * command to showCommands, showContextCommands or showInlineCommands; the ids in those arrays
     * come back into this same method when picked. Leaf cases hand off to the controller or
     * session.
     */
    public void handleCommand(Command command) {
        Command[] menu = null;

        switch (command.id) {
            case 1: // contacts menu
            {
                menu = new Command[2];
                int index = 0;
                menu[index++] = new Command(52, "Add new contact", null, true, false);
                menu[index++] = new Command(54, "Add new group", null, true, false);

                showCommands(menu, command, "Contact management");
            }
                break;

            case 3: // settings menu
            {
                menu = new Command[3];
                int index = 0;
                menu[index++] = new Command(33, "Application settings", null, true, true);
                menu[index++] = new Command(34, "Communities", null, true, false);
                menu[index++] = new Command(35, "Account settings", null, true, true);

                showCommands(menu, command, "Settings");
            }
                break;

            case 4:
                // Alert id 16 is the one that onAlertClosed turns into a quit, so closing this
                // alert ends the app after the disconnect.
                controller.showAlertWithContact(16, null, null, "Disconnecting from the Chatwave server...", this);
                Nimbuzz.disconnect();
                break;

            case 5:
                // Commands 5 and 60 both restore the chat history.
                controller.restoreChatHistory();
                break;

            case 6: // menu for groups
                // With no group named "All", the Conference command does nothing.
                if (controller.findGroup("All") != null) {
                    showGroupChat(command);
                }
                break;

            case 8: // status
            {
                Image online = controller.getStatistics().getImage("nimbuzzonline");
                Image away = controller.getStatistics().getImage("away");
                Image busy = controller.getStatistics().getImage("dnd");

                // The offsets are the size differences between the online icon and the away icon;
                // for example, a 16x16 online icon and a 10x10 away icon give 6 and 6. The same
                // offsets are used for the busy icon.
                int offsetX = online.getWidth() - away.getWidth();
                int offsetY = online.getHeight() - away.getHeight();
                // The fourth argument of each entry is false only for the current mode: 0 for
                // Online, 2 for Away and 4 for Busy.
                int statusMode = controller.getAccount().statusMode;

                menu = new Command[3];
                // All three entries share id 84; case 84 tells them apart by command.position,
                // with 0, 1 and 2 taken in this same order.
                menu[0] = new Command(84, "Online", online, statusMode != 0, false);
                menu[1] = new Command(84, "Away", online, away, offsetX, offsetY, statusMode != 2, false);
                menu[2] = new Command(84, "Busy", online, busy, offsetX, offsetY, statusMode != 4, false);

                showCommands(menu, command, null);
            }
                break;

            case 9:
                controller.showContactAction(12, null);
                break;

            case 12:
                // Commands 12 and 13 both open the settings object, at location 1 and location 2
                // respectively.
                Preferences.setLocation(1);
                controller.getSettings().open();
                break;

            case 13:
                // pendingAction 3 makes a later onConfirm with id 3 call showContactList; commands
                // 94 and 106 follow the same sequence.
                pendingAction = 3;
                Preferences.setLocation(2);
                controller.getSettings().open();
                break;

            case 16: // contact options
            {
                // The cast requires that setSelectedItem was last given an Account.
                selectedContact = (Account) selectedItem;
                menu = new Command[3];
                int index = 0;
                menu[index++] = new Command(18, "Contact info", null, true, false);
                // Delete and Send are enabled only when the contact does not report them as
                // blocked.
                menu[index++] = new Command(19, "Delete contact", null, !selectedContact.isDeleteBlocked(), false);
                menu[index++] = new Command(20, "Send contacts", null, !selectedContact.isSendBlocked(), false);

                showContextCommands(menu, command, null);
            }
                break;

            case 17: // group options
            {
                // The cast requires that setSelectedItem was last given a ContactGroup.
                selectedGroup = (ContactGroup) selectedItem;
                menu = new Command[4];
                menu[0] = new Command(21, "Edit group", null, true, false);
                menu[1] = new Command(22, "Rename group", null, true, false);
                menu[2] = new Command(23, "Delete group", null, true, false);
                // Send group is always passed false as its fourth argument.
                menu[3] = new Command(24, "Send group", null, false, false);

                showContextCommands(menu, command, null);
            }
                break;

            case 18:
                controller.showContactAction(4, selectedContact);
                break;

            case 19: // remove contact
                // pendingAction 2 makes onConfirm, for any alert id other than 3, delete
                // selectedContact.
                pendingAction = 2;
                controller.showAlert(7, null,
                        "Do you want to delete \u2018" + selectedContact.displayName + "\u2019 from your contacts?",
                        this);
                break;

            case 20:
                controller.showContactAction(5, selectedContact);
                break;

            case 21: // edit group
                controller.showGroupScreen(1, selectedGroup);
                break;

            case 22: // enter group name
                // pendingAction 5 sends onNameEntered down the rename branch; the input starts
                // filled with the current group name.
                pendingAction = 5;
                controller.openChat(null, this, "Rename group", selectedGroup.name, 25, 0, false, null, null, false);
                break;

            case 23: // delete group
                // pendingAction 4 makes onConfirm strip this group from every member and drop it
                // from the group list.
                pendingAction = 4;
                controller.showAlert(7, null, "Do you want to delete the group \'" + selectedGroup.name + "\'?",
                        this);
                break;

            case 33: // application settings
            {
                menu = new Command[6];
                int index = 0;
                menu[index++] = new Command(36, "Contact list", null, true, false);
                menu[index++] = new Command(37, "Display", null, true, false);
                menu[index++] = new Command(38, "Connection", null, true, true);
                menu[index++] = new Command(40, "Notifications", null, true, true);
                menu[index++] = new Command(41, "Check for update", null, true, false);
                menu[index++] = new Command(42, "About Chatwave", null, true, false);

                showCommands(menu, command, "Application settings");
            }
                break;

            case 34: // open communities
                controller.showFormScreen(19);
                break;

            case 35: // account settings menu
                showAccountMenu(true, command);
                break;

            case 36:
                controller.showSettings(1);
                break;

            case 37:
                controller.showSettings(8);
                break;

            case 38:
            {
                menu = new Command[2];
                menu[0] = new Command(43, "Connection type", null, true, false);
                menu[1] = new Command(44, "Data counter", null, true, false);

                showCommands(menu, command, "Connection");
            }
                break;

            case 40: // notification settings
            {
                menu = new Command[2];
                int index = 0;
                menu[index++] = new Command(50, "New chat message", null, true, false);
                menu[index++] = new Command(51, "New message", null, true, false);

                showCommands(menu, command, "Notification settings");
            }
                break;

            case 41:
                // The result listener is added before checkForUpdate is called, so
                // onUpdateCheckResult receives the reply.
                controller.getSession().addResultListener(this);
                controller.showAlert(1, null, "Checking if an update is available...", this);
                controller.getSession().checkForUpdate();
                break;

            case 42:
                controller.showSettings(6);
                break;

            case 43:
                controller.showSettings(7);
                break;

            case 44:
                controller.showSettings(5);
                break;

            case 45:
                controller.showBusyScreen(8);
                break;

            case 50:
                controller.showSettings(3);
                break;

            case 51:
                controller.showSettings(4);
                break;

            case 52:
                controller.showContactAction(2, null);
                break;

            case 54: // new group
            {
                // pendingAction 1 is set before the check, and the name input opens only when at
                // least one contact exists; that input is owned by the contact list screen rather
                // than by this screen.
                pendingAction = 1;
                Account[] contacts = controller.getContacts();
                if (contacts != null && contacts.length > 0) {
                    controller.openChat(null, controller.getContactListScreen(), "New group name", null, 25, 0,
                            false, null, null, false);
                }
            }
                break;

            case 58:
                controller.showMenu(8);
                break;

            case 59:
                controller.showMenu(2);
                break;

            case 60:
                controller.restoreChatHistory();
                break;

            case 61:
            {
                int unreadCount = ClientUtils.getCount(1);
                String title = "Inbox";
                if (unreadCount > 0) {
                    title += " (" + unreadCount + ")";
                }

                menu = new Command[2];
                menu[0] = new Command(58, title, null, true, false);
                menu[1] = new Command(59, "Sent items", null, true, false);

                showCommands(menu, command, null);
            }
                break;

            case 64:
                controller.showMenu(5);
                break;

            case 65:
                controller.showMenu(1);
                break;

            case 77: // online gallery
                controller.showAlert(1, null, "Retrieving contents of your Online gallery...", this);
                controller.getSession().addResultListener(this);
                controller.getSession().loadGallery();
                break;

            case 78:
                // With more than one received file, the file list screen opens; with one or none,
                // openReceivedFile runs, and it does nothing when there is no file.
                if (ClientUtils.getCount(6) > 1) {
                    controller.showScreen(6, true);
                    break;
                }
                openReceivedFile();
                break;

            case 82:
                controller.showScreen(6, true);
                break;

            case 83: {
                Object selection = contactList.getSelected();
                if (selection instanceof ContactGroup) {
                    ContactGroup group = (ContactGroup) selection;
                    // Only a ContactGroup selection toggles; for a contact, this command does
                    // nothing.
                    group.expanded = !group.expanded;

                    reloadList();
                }
            }
                break;

            case 84: // change status
                // Each position sends fixed presence arguments and stores the matching statusMode
                // locally (0, 2 or 4); updateStatusIcon and the status menu read that stored
                // value.
                switch (command.position) {
                    case 0:
                        controller.getSession().setPresence(2, null, "10", 0);
                        controller.getAccount().statusMode = 0;
                        break;
                    case 1:
                        controller.getSession().setPresence(2, null, "7", 2);
                        controller.getAccount().statusMode = 2;
                        break;
                    case 2:
                        controller.getSession().setPresence(2, null, "1", 4);
                        controller.getAccount().statusMode = 4;
                        break;
                    default:
                        break;
                }
                updateStatusIcon();
                break;

            case 93:
                // Passing true builds the Messages-menu variant, which uses command ids 61 and 82.
                showCommands(buildNotificationItems(true), command, null);
                break;

            case 94:
                pendingAction = 3;
                Preferences.setLocation(2);
                controller.getSettings().open();
                break;

            case 96:
                controller.showAlertWithContact(1, null, null, "Retrieving email settings from Chatwave...", this);
                controller.getSession().addResultListener(this);
                controller.getSession().loadEmailSettings();
                break;

            case 100: // messages
                showCommands(buildMessageMenu(), command, "Messages");
                break;

            case 101:
                controller.showMenu(8);
                break;

            case 102:
                controller.showScreen(2, true);
                break;

            case 103:
            {
                menu = new Command[1];
                menu[0] = new Command(106, "Send text message", null, true, false);
                showContextCommands(menu, command, null);
            }
                break;

            case 106: {
                // Selects the "All" group and then opens settings at location 2, so the message
                // goes to every contact; with no "All" group, the command does nothing.
                ContactGroup group = controller.findGroup("All");
                if (group != null) {
                    setSelectedItem(group);
                    clearSelection();

                    // send a message to all contacts
                    pendingAction = 3;
                    Preferences.setLocation(2);
                    controller.getSettings().open();
                }
            }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the per-contact action menu. The first label reads "Continue chat" when the chat
     * history contains the contact, and that same flag is passed to canChat to decide whether the
     * entry is enabled.
     */
    public void showAccountMenuItems(Account contact) {
        // Do we have an open chat conversation with this contact?
        String chatLabel = "Start chat";
        boolean hasChat = false;
        ChatHistory history = controller.getChatHistoryFile();
        if (history != null) {
            hasChat = history.contains(contact);
            if (hasChat) {
                chatLabel = "Continue chat";
            }
        }

        boolean chatActive = contact.canChat(hasChat);
        boolean sendActive = contact.canSendMessage();
        contact.hasDetails();

        int index = 0;
        Command[] actions = new Command[4];

        // Chat
        actions[index++] = new Command(12, chatLabel, null, chatActive, false);

        // Send Message
        actions[index++] = new Command(13, "Send message", null, sendActive, false);

        // Separator
        actions[index++] = new Command();

        // Other
        actions[index++] = new Command(16, "Other actions", null, true, true);

        // This screen acts as both listeners, so commands 12, 13 and 16 from this menu return to
        // handleCommand.
        ActionMenu menu = ActionMenu.create(actions, this, this, contact.displayName);
        show(menu);
    }

    public void updateNotificationsList() {
        show(ActionMenu.create(buildMessageMenu(), this, this, "Messages"));
    }

    /**
     * Builds four entries: Inbox (101), Sent items (102), a separator and Send text message (106).
     * The last is enabled only when an "All" group exists and hasOnline() is true for it.
     */
    private Command[] buildMessageMenu() {
        int count = 4;
        int photoItems = 0;
        int fileItems = 0;

        // Check group status
        ContactGroup allGroup = controller.findGroup("All");
        boolean messageActive = false;
        if (allGroup != null) {
            messageActive = allGroup.hasOnline();
        }
        boolean sendActive = false;
        if (allGroup != null) {
            sendActive = allGroup.hasOnline();
        }

        // For example, 2 unread messages give "Inbox (2)".
        int unreadCount = MainController.getUnreadCount();
        String unreadSuffix = "";
        if (unreadCount > 0) {
            unreadSuffix += " (" + unreadCount + ")";
        }

        Command[] menu = new Command[count];
        int index = 0;
        menu[index++] = new Command(101, "Inbox" + unreadSuffix, null, true, false);
        menu[index++] = new Command(102, "Sent items", null, true, false);

        // messages
        menu[index++] = new Command();
        menu[index++] = new Command(106, "Send text message", null, messageActive, false);
        if (fileItems != 0) {
            menu[index++] = new Command(104, "Send file", null, sendActive, false);
        }
        if (photoItems != 0) {
            menu[index++] = new Command(105, "Send photo", null, sendActive, false);
        }

        return menu;
    }

    /**
     * Builds the per-group action menu. The first label reads "Continue group chat" when the
     * history already holds a group chat under this group's name. The hide flag sets both boolean
     * arguments of Other actions to false.
     */
    public void showGroupMenu(ContactGroup group, boolean hide) {
        int index = 0;

        // Do we have an open group chat session?
        ChatHistory history = controller.getChatHistoryFile();
        String chatTitle = "Start group chat";
        if (history != null && history.findGroupChat(group.name) != null) {
            chatTitle = "Continue group chat";
        }

        // Chat and message states
        boolean chatActive = group.canGroupChat();
        boolean messageActive = group.hasOnline();

        // Check for open/close label
        String toggleTitle = getGroupToggleLabel(group);
        Command[] menu = null;
        // A group with members gets an Open or Close entry and a separator, which gives 6 entries;
        // an empty group gets 4.
        if (toggleTitle != null) {
            menu = new Command[6];
            menu[index++] = new Command(83, toggleTitle, null, true, false);
            menu[index++] = new Command();
        } else {
            menu = new Command[4];
        }

        // Set commands
        menu[index++] = new Command(12, chatTitle, null, chatActive, false);
        menu[index++] = new Command(94, "Send group message", null, messageActive, false);

        // Separator
        menu[index++] = new Command();

        // Other
        menu[index++] = new Command(17, "Other actions", null, !hide, !hide);

        ActionMenu dialog = ActionMenu.create(menu, this, this, group.name);
        show(dialog);
    }

    /**
     * Selects the "All" group, then clears any earlier contact or group choice, and shows a
     * two-entry chat and message menu inline under the triggering command.
     */
    private void showGroupChat(Command command) {
        // Chat with all contacts
        ContactGroup allGroup = controller.findGroup("All");
        if (allGroup != null) {
            setSelectedItem(allGroup);
            clearSelection();

            // Set start/continue group chat
            int index = 0;
            ChatHistory history = controller.getChatHistoryFile();
            String chatTitle = "Start group chat";
            if (history != null && history.findGroupChat(allGroup.name) != null) {
                chatTitle = "Continue group chat";
            }

            // Chat and message states
            boolean chatActive = allGroup.canGroupChat();
            boolean messageActive = allGroup.hasOnline();

            Command[] menu = new Command[2];
            menu[index++] = new Command(12, chatTitle, null, chatActive, false);
            menu[index++] = new Command(94, "Send group message", null, messageActive, false);

            showInlineCommands(menu, command);
        }
    }

    public void showAccountMenu(boolean fromSettings, Command command) {
        Command[] menu = new Command[2];
        menu[0] = new Command(45, "Registration", null, true, false);
        menu[1] = new Command(96, "Email", null, true, false);

        // True shows the two entries inline under command 35 in Settings; false opens them as a
        // separate action menu.
        if (fromSettings) {
            showInlineCommands(menu, command);
        } else {
            show(ActionMenu.create(menu, this, this, "Chatwave"));
        }
    }

    public void onAlertClosed(int id) {
        // Id 16 is the disconnect alert from command 4, so only that alert quits; every other
        // alert just goes back.
        if (id == 16) {
            Nimbuzz.quit();
        } else {
            controller.goBack();
        }
    }

    public void onAlertCancelled(int id) {
        // A cancelled alert drops whatever action was pending.
        pendingAction = -1;
        controller.goBack();
    }

    public void onConfirm(int id) {
        // Id 3 is the alert id used for the reserved-name and duplicate-name prompts and for the
        // up-to-date notice; with pendingAction 1 it reopens the group-name input.
        if (id == 3) {
            if (pendingAction == 1) {
                controller.openChat(null, this, "New group name", null, 25, 0, false, null, null, false);
                controller.goBack();
            } else if (pendingAction == 3) {
                controller.showContactList();
            } else {
                controller.goBack();
            }
        } else {
            // The other alert id used here is 7, which the contact and group delete prompts use.
            if (pendingAction == 2) {
                // delete the selected contact
                controller.removeContact(selectedContact);
                controller.getSession().updateContact(selectedContact.id, null, 4, null);
                reloadList();
                controller.showContactList();
            } else if (pendingAction == 4) {
                // For each member, send the old group list and the list without the deleted group.
                // A member whose only group this is gets null in both the account and
                // newGroups. Example: ["Work", "Friends"] minus "Work" gives ["Friends"].
                Vector members = selectedGroup.getMembers();
                int size = members.size();

                String[] contactIds = new String[size];
                String[] oldGroupNames = new String[size];
                String[][] newGroups = new String[size][];

                // Remove the group from its members
                for (int i = 0; i < size; ++i) {
                    Account account = (Account) members.elementAt(i);
                    contactIds[i] = account.id;
                    // The old names are captured before groupNames is changed below, so the server
                    // receives the state from before the change.
                    oldGroupNames[i] = account.getGroupNames();

                    if (account.groupNames.length < 2) {
                        account.groupNames = null;
                    } else {
                        newGroups[i] = new String[account.groupNames.length - 1];
                        // The new array has one slot fewer than the old one, because exactly one
                        // matching name is expected to be skipped.
                        byte index = 0;
                        for (int j = 0; j < account.groupNames.length; ++j) {
                            if (!account.groupNames[j].equals(selectedGroup.name)) {
                                newGroups[i][index] = account.groupNames[j];
                                index++;
                            }
                        }
                        account.groupNames = newGroups[i];
                    }
                }
                // The three arrays line up by index, one member per position.
                controller.getSession().updateGroups(contactIds, oldGroupNames, newGroups);

                // The group is dropped from the controller's shared vector only after the server
                // update has been sent.
                controller.getGroups().removeElement(selectedGroup);
                reload();

                controller.showContactList();
                controller.goBack();
            } else {
                controller.goBack();
            }
        }
        // Reset after every confirmation, so a stale code cannot act on the next dialog.
        pendingAction = -1;
    }

    public void onCallback(int event) {
        // Events 1, 2 and 3 refresh the notifications only when this screen is in the foreground
        // and active is false.
        if ((event == 1 || event == 2 || event == 3) && controller.getForegroundScreen() == this && !active) {
            updateNotifications();
        }
    }

    /**
     * Handles replies to the update check, the gallery request and the email-settings request.
     * Only a SuccessResult is handled; for types other than 4, the first of the up-to-date, error
     * and status checks that holds decides the outcome.
     */
    public void onUpdateCheckResult(ServiceResult result, int type) {
        if (result instanceof SuccessResult) {
            SuccessResult success = (SuccessResult) result;

            if (type == 4) {
                String message = ProtocolHelper.getMessage(success);
                // For type 4, a server message is still shown after the up-to-date alert; the
                // fallback error text is used only when the result is not up to date, has no
                // message and reports an error.
                if (ProtocolHelper.isUpToDate(success)) {
                    controller.showAlertWithContact(3, null, null,
                            "Great, your version of Chatwave is up-to-date!", this);
                } else if (message == null && ProtocolHelper.hasError(success)) {
                    message = "Oops, an unknown error occurred.";
                }
                if (message != null) {
                    controller.showStatusMessage(message, true, false);
                }
            } else {
                if (ProtocolHelper.isUpToDate(success)) {
                    String url = ProtocolHelper.getUpdateUrl(success);
                    // A result that is up to date but carries no update URL is shown as the
                    // up-to-date alert.
                    if (url != null) {
                        controller.onUpdateAvailable(success, url);
                    } else {
                        // no url, no update
                        controller.showAlertWithContact(3, null, null,
                                "Great, your version of Chatwave is up-to-date!", this);
                    }
                } else if (ProtocolHelper.hasError(success)) {
                    Vector files = ProtocolHelper.getFiles(success);
                    // A null or empty file vector produces the "No files" status message instead
                    // of a list.
                    if (files != null && files.size() > 0) {
                        controller.showListDialog(7, files, false, null);
                        controller.goBack();
                    } else {
                        controller.showStatusMessage("No " + "files" + " in your Online gallery.", false, false);
                    }
                } else if (ProtocolHelper.isStatus(success)) {
                    // a status text was retrieved
                    String statusText = ProtocolHelper.getStatusText(success);
                    if (statusText == null) {
                        // A missing status text is passed on as an empty string.
                        statusText = "";
                    }
                    controller.showMessage(21, statusText);
                    controller.goBack();
                }
            }
        }
    }

    public void onShown() {}

    /**
     * Acts on the pending notifications.
     */
    public void updateNotificationIcon() {
        // Acts only while the indicator is set. For example, counts [2,0,0,0] give a total of 2
        // with one nonzero kind, so screen 1 opens. Counts [1,1,0,0] have two nonzero kinds, so
        // the popup is shown. Counts [0,0,1,0] give a total of 1, which leads to
        // handleNotification(2). With all counts at zero, last stays -1 and nothing happens.
        if (MainController.lastKeyCode != -1) {
            int total = 0;
            int counter = 0;
            int last = -1;
            for (int i = 0; i < MainController.activityCounts.length; ++i) {
                total += MainController.activityCounts[i];
                if (MainController.activityCounts[i] > 0) {
                    ++counter;
                    last = i;
                }
            }

            if (total > 1) {
                if (counter == 1) {
                    openNotificationTarget(last);
                } else {
                    showNotificationMenu();
                }
            } else {
                handleNotification(last);
            }
        }
    }

    private void showNotificationMenu() {
        // Registers as a listener, replaces any earlier popup with a new one, and sets
        // notificationShown, which stops drawNotification from painting the indicator under it.
        controller.getSession().addListener(this);

        if (notificationMenu != null) {
            notificationMenu = null;
        }

        Command[] menu = buildNotificationItems(false);

        // notification menu appears when you click the 'new notification' indicator
        notificationMenu = new MenuPopup(menu, -1, this, this, false, -1, 3);
        notificationShown = true;
    }

    /**
     * fromMenu is true for the command-93 menu and false for the indicator popup. With it true,
     * unreadCount stays 0, so no Messages entry is built, but the Received files entry always is.
     * With it false it appears only when files are waiting. Entry order is chat, messages, files,
     * invitations, and count matches exactly the flags set.
     */
    private Command[] buildNotificationItems(boolean fromMenu) {
        // For example, with fromMenu false, 2 unread messages, no invites, a pending chat and no
        // files, count is 2, giving "New chat messages" and then "Messages (2)" with id 65.
        int count = 0;
        int unreadCount = 0;
        if (!fromMenu) {
            unreadCount = ClientUtils.getCount(1);
        }
        int inviteCount = MainController.getPendingCount();
        int fileCount = ClientUtils.getCount(6);

        boolean hasChat = false;
        boolean hasMessages = false;
        boolean hasInvites = false;
        boolean hasFiles = false;

        int messagesCommand = 61;
        if (!fromMenu) {
            messagesCommand = 65;
        }

        // Check unread messages
        String messages = "Messages";
        if (unreadCount > 0) {
            messages += " (" + unreadCount + ")";
            ++count;
            hasMessages = true;
        }

        // Check invitations (from other contacts)
        String invites = "Invitation requests";
        if (inviteCount > 0) {
            invites += " (" + inviteCount + ")";
            ++count;
            hasInvites = true;
        }

        if (controller.isChatPending()) {
            ++count;
            hasChat = true;
        }

        int filesCommand = 82;
        if (!fromMenu) {
            filesCommand = 78;
        }
        String files = "Received files";
        if (fileCount > 0) {
            files += " (" + fileCount + ")";
        }
        // Equivalent to fromMenu || fileCount > 0.
        if (fromMenu || !fromMenu && fileCount > 0) {
            hasFiles = true;
            count += 1;
        }

        int index = 0;
        // The array is sized by count, and each has flag added exactly one to count, so the fills
        // below never overrun it or leave a gap.
        Command[] items = new Command[count];

        if (hasChat) {
            items[index++] = new Command(60, "New chat messages", null, true, false);
        }

        if (hasMessages) {
            items[index++] = new Command(messagesCommand, messages, null, true, fromMenu);
        }

        if (hasFiles) {
            items[index++] = new Command(filesCommand, files, null, true, false);
        }

        if (hasInvites) {
            items[index++] = new Command(64, invites, null, true, false);
        }

        return items;
    }

    private void handleNotification(int type) {
        // The case numbers match the activityCounts slots. This method is reached when at most one
        // item is pending, so it opens that item directly rather than a list.
        switch (type) {

            case 0: {
                ContactUpdate item = findUnread(1);
                if (item != null) {
                    openItem(1, item);
                }
            }
                break;

            case 1: {
                Vector groups = MainController.getContactGroups();
                if (groups != null && groups.size() > 0) {
                    // The first element of the vector is taken as the Account that sent the
                    // invitation.
                    Account invited = (Account) groups.elementAt(0);
                    controller.onAlertAction(MainController.getCurrentScreen());
                    controller.showContactScreen(1, invited, true);
                }
            }
                break;

            case 2: // chat open
                controller.restoreChatHistory();
                break;

            case 3: // shows latest file received
                openReceivedFile();
                break;

            default:
                break;
        }
    }

    /**
     * Wraps a received item for display: its icon and kind go to the constructor, the subtitle
     * comes from ClientUtils.getSubtitle(6, id), detail receives the body, and url receives the
     * item id.
     */
    private DialogListener createItem(ContactUpdate item) {
        String message = ClientUtils.getSubtitle(6, item.id);
        DialogListener view = new DialogListener(item.icon, false, null, item.kind, message);
        view.detail = item.body;
        view.url = item.id;

        return view;
    }

    /**
     * Opens the list for a notification kind: screen 1 for messages, 5 for invitations and 6 for
     * files, or the chat history for a chat.
     */
    private void openNotificationTarget(int type) {
        switch (type) {
            case 0:
                controller.showScreen(1, true);
                break;
            case 1:
                controller.showScreen(5, true);
                break;
            case 2:
                controller.restoreChatHistory();
                break;
            case 3:
                controller.showScreen(6, true);
                break;
            default:
                break;
        }
    }

    // Returns the first unread item, or the last item if all are read
    private ContactUpdate findUnread(int type) {
        // Returns null for a null or empty list. For example, read, unread, read returns the
        // second item; if every item is read, the loop ends on the last one.
        Vector items = ClientUtils.getItems(type);
        if (items != null && items.size() > 0) {
            ContactUpdate item = null;
            for (int i = 0; i < items.size(); ++i) {
                item = (ContactUpdate) items.elementAt(i);
                if (!item.read) {
                    break;
                }
            }
            return item;
        }
        return null;
    }

    // Open received files
    private void openReceivedFile() {
        ContactUpdate item = findUnread(6);
        if (item != null) {
            // Mark as read
            ClientUtils.markRead(6, item.id, true);

            // Show
            DialogListener view = createItem(item);
            controller.showDialog(6, view);
        }
    }

    public void onHidden() {}

    /**
     * @param itemName
     */
    public void onNameEntered(String itemName) {
        // pendingAction 5 means a rename; any other value creates a group. A null or empty name
        // changes nothing, and the method goes straight to closeTextInput.
        if (pendingAction == 5) {
            if (itemName != null && itemName.length() > 0) {
                String previous = selectedGroup.name;
                selectedGroup.name = itemName;
                controller.getContactListScreen().reload();
                controller.showContactList();

                // Update contacts
                Vector members = selectedGroup.getMembers();
                int count = members.size();

                String[] contactIds = new String[count];
                String[] oldGroupNames = new String[count];
                String[][] newGroups = new String[count][];

                for (int i = 0; i < count; ++i) {
                    Account account = (Account) members.elementAt(i);
                    contactIds[i] = account.id;
                    // The old names are captured before the loop below changes the same groupNames
                    // array in place.
                    oldGroupNames[i] = account.getGroupNames();

                    // Replace group in contact
                    for (int j = 0; j < account.groupNames.length; ++j) {
                        if (account.groupNames[j].equals(previous)) {
                            account.groupNames[j] = itemName;
                            break;
                        }
                    }

                    // newGroups[i] is the account's own array, which now holds the new name.
                    newGroups[i] = account.groupNames;
                }

                // Send group names
                controller.getSession().updateGroups(contactIds, oldGroupNames, newGroups);
            }
        } else {
            if (itemName != null && itemName.length() > 0) {
                // Both rejections set pendingAction 1, so confirming the alert reopens the name
                // input; the return also skips closeTextInput, leaving input handling to
                // onConfirm.
                if (itemName.equals("All")) {
                    // The All group is reserved
                    pendingAction = 1;
                    controller.showAlert(3, null,
                            "This group name has already been reserved. Please choose another name.", this);
                    return;
                } else if (controller.findGroup(itemName) != null) {
                    // Group already exists
                    pendingAction = 1;
                    controller.showAlert(3, null,
                            "A group with this name already exists. Please choose another name.", this);
                    return;
                }

                // Create group
                ContactGroup group = new ContactGroup(itemName);
                group.setOwner(controller.getLoginSettings().userName, controller.getLoginSettings().server);

                // The group is inserted one place before the end, so whatever group is currently
                // last stays last; with three groups, the new one lands at index 2.
                groups.insertElementAt(group, groups.size() - 1);
                contactList.refresh();

                // Edit contacts, add this group to contacts
                controller.showGroupScreen(1, group);
            }
        }

        controller.closeTextInput();
    }

    public void reloadList() {
        contactList.refresh();
    }

    public void onContactChanged(Account account) {
        // The account is added and then the list is refreshed, so the new entry appears at once.
        contactList.addContact(account);
        contactList.refresh();
    }

    protected int getItemCount() {
        // Returns 0 until showMessagesMenu has created the list.
        if (contactList == null) {
            return 0;
        }
        return contactList.getItemCount();
    }

    protected int getFocusIndex() {
        if (contactList == null) {
            return 0;
        }
        return contactList.getFocusIndex();
    }

    /**
     * Public method to update the contactlist
     */
    public void refreshList() {
        // Resets the scroll first, so the relayout starts from the top, then marks the list dirty
        // so it gets redrawn.
        contactList.resetScroll();
        contactList.relayout();

        contactList.setDirty(true);
    }

    // push notification icon onscreen
    private void drawNotification(Graphics g) {
        // The indicator is drawn only when lastKeyCode is set, the notification popup is not
        // shown, active is false and no dialog is stacked.
        if (MainController.lastKeyCode != -1 && !notificationShown && !active) {

            if (dialogStack == null || dialogStack.empty()) {
                drawNotificationIcon(g);
            }
        }
    }

    private void drawNotificationIcon(Graphics g) {
        // right bottom icon position
        int size = getIconHeight();
        // The icon is right-aligned with a margin; for example, a width of 240 and a size of 16
        // give x = 240 - 5 - 1 - 16 - 1 = 217.
        int x = (width - 5) - 1 - size - 1;
        // The icon is centred in the row above top; for example, top 40, rowHeight 20 and size 16
        // give y = 20 + 2 = 22.
        int y = (top - rowHeight) + (rowHeight - size) / 2;

        drawIcon(g, x, y);
    }

    private void drawIcon(Graphics g, int x, int y) {
        // lastKeyCode values 1 to 4 pick the message, auth, chat or file icon; any other value
        // draws nothing, and an icon that getImage cannot supply is skipped.
        switch (MainController.lastKeyCode) {
            case 1:
                if (messageIcon == null) {
                    messageIcon = controller.getStatistics().getImage("notificationmessage");
                }
                if (messageIcon != null) {
                    g.drawImage(messageIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 2:
                if (authIcon == null) {
                    authIcon = controller.getStatistics().getImage("notificationauth");
                }
                if (authIcon != null) {
                    g.drawImage(authIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 3:
                if (chatIcon == null) {
                    chatIcon = controller.getStatistics().getImage("notificationchat");
                }
                if (chatIcon != null) {
                    g.drawImage(chatIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 4:
                if (fileIcon == null) {
                    fileIcon = controller.getStatistics().getImage("notificationfile");
                }
                if (fileIcon != null) {
                    g.drawImage(fileIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The message icon's height sizes the slot for every kind of icon; if that image is
     * unavailable, the height is 0.
     */
    private int getIconHeight() {
        if (messageIcon == null) {
            messageIcon = controller.getStatistics().getImage("notificationmessage");
        }
        if (messageIcon != null) {
            return messageIcon.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * Static, so it resets the cached message, auth and chat icons for every instance; the next
     * draw loads them again.
     */
    public static void clearIconCache() {
        messageIcon = null;
        authIcon = null;
        chatIcon = null;
    }

    private void openItem(int type, ContactUpdate item) {
        controller.showAction(type, item, true);
        // Only type-1 items are marked read here, after their action has been shown, and only if
        // they were unread.
        if (type == 1 && !item.read) {
            ClientUtils.markRead(type, item.id, true);
        }
    }

    // -------------------- Selection and commands
    public void setSelectedItem(Object item) {
        selectedItem = item;
        // The choice is mirrored into the settings object, alongside the local field that commands
        // 16 and 17 cast.
        controller.getSettings().setItem(item);
    }

    public void clearSelection() {
        // Clears the contact and group choices and the settings item, but leaves selectedItem as
        // it was.
        selectedGroup = null;
        selectedContact = null;
        controller.getSettings().clear();
    }

    private String getGroupToggleLabel(ContactGroup group) {
        // Returns null for a group with no members, which makes showGroupMenu use its shorter
        // layout.
        String toggleTitle = null;
        if (group.getMemberCount() > 0) {
            if (group.expanded) {
                toggleTitle = "Close '" + group.name + "'";
            } else {
                toggleTitle = "Open '" + group.name + "'";
            }
        }

        return toggleTitle;
    }

    private void updateStatusIcon() {
        Image icon = null;
        // statusMode 2 shows the away icon and 4 the dnd icon; any other mode passes null, and the
        // screen is then repainted.
        switch (controller.getAccount().statusMode) {
            case 2:
                icon = controller.getStatistics().getImage("away");
                break;
            case 4:
                icon = controller.getStatistics().getImage("dnd");
                break;
            default:
                break;
        }

        setStatusIcon(icon);
        controller.repaint();
    }

}
