/*
 * Runs the contact-list home screen: it wraps a ContactList of the controller's groups, builds the
 * main, group, contact, notice and messages menus, and handles their selections in onMenuChoice,
 * which switches on selItem.preferredY. reloadNotifications fills the four
 * ChatController.noticeCounts slots, paintOverlay draws one icon for ChatController.shownNotice,
 * and onRightSoftKey acts on those counts. Multi-step actions keep their step in pendingPrompt
 * with selectedContact or selectedGroup, which onConfirm, onCancel and onTextEntered read when the
 * dialog returns. onShow must run before layoutItems, redrawList or updateItem, since it creates
 * the list. The lower part holds the numeric text ids given to ChatController.loadText.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Passed as the callback target to dialogs (onConfirm, onCancel, onTimeout), text input
 * (onTextEntered) and menus (onMenuChoice). Cases 41, 77 and 96 call setListener(this) before
 * their requests, and onStanza handles the version, stored-file-list and registration results
 * those requests name.
 */
public class RosterScreen extends ChatScreen implements StatusListener, KeyHandler, StanzaListener, IntCallback
{
	/**
	 * Static, so one cached image serves every instance. It is loaded lazily by paintOverlay, and
	 * its height also places the icons of the other notices. reloadNotifications sets it back to
	 * null when no notices remain.
	 */
	private static Image noticeMessageIcon;

	/**
	 * Loaded on the first paint of notice 2. reloadNotifications sets it back to null when the
	 * total of notices is zero.
	 */
	private static Image noticeAuthIcon;

	/**
	 * Loaded on the first paint of notice 3. reloadNotifications sets it back to null when the
	 * total of notices is zero.
	 */
	private static Image noticeChatIcon;

	/**
	 * Loaded on the first paint of notice 4 and kept from then on.
	 */
	private static Image noticeFileIcon;

	/**
	 * Set by menu case 17 from attachedObject. Cases 21 to 23, the rename in onTextEntered and the
	 * group removal in onConfirm read it. clearSelection sets it to null.
	 */
	private ContactGroup selectedGroup;

	/**
	 * Set by menu case 16 from attachedObject. Cases 18 to 20 and the pendingPrompt 2 branch of
	 * onConfirm read it. clearSelection sets it to null.
	 */
	private Contact selectedContact;

	/**
	 * The group or contact that the context menus act on. setAttachedObject also hands it to the
	 * preferences, whose openAttached is what cases 12, 13, 94 and 106 call.
	 */
	private Object attachedObject;

	/**
	 * The controller's group vector as of onShow or the last refresh. It is shared with
	 * contactList, and onTextEntered inserts new groups straight into it. refresh replaces it by
	 * identity when the controller returns a different vector.
	 */
	private Vector groups;

	/**
	 * Stays null until onShow. getScrollOffset and getContentHeight guard against that, but
	 * layoutItems, redrawList and updateItem dereference it directly.
	 */
	private ContactList contactList;


	/**
	 * Registers with the active controller as notifier before the screen is shown. refresh and the
	 * mixed-notice path of onRightSoftKey repeat the same call.
	 */
	public RosterScreen()
	{
		controller.getActiveController().setNotifier(this);
	}



	/**
	 * Rebuilds the menu items on every call. Notification state is reloaded first only when
	 * isReady() says so.
	 */
	public void refresh()
	{
		// The registration is repeated on every refresh, so the notifier points back at this
		// screen even if it was changed after construction.
		controller.getActiveController().setNotifier(this);
		// A roster load replaces the group list; the contact list is pointed at the new one.
		if (contactList != null && groups != controller.getGroupList())
		{
			groups = controller.getGroupList();
			contactList.setGroups(groups);
		}
		if (isReady())
		{
			reloadNotifications();
		}
		// Runs even when the notifications were not reloaded, so the unread count in entry 100 and
		// entry 5 stay current. If a menu is open it only sets menuDirty.
		rebuildMenu();
	}


	public void onShow()
	{
		// Before the first login there is no account, and the title stays empty.
		if (controller.getAccount() != null) {
			setTitle(controller.getAccount().username);
		}
		updatePresenceIcon();
		// A new list sized to the full screen width and the inherited view height is created and
		// added as an item on each onShow.
		contactList = new ContactList(screenWidth, super.viewHeight, 1, 1,
				textFont, this);
		addItem(contactList);

		// Taking the vector here gives refresh the reference it compares against to detect a
		// replaced group list.
		groups = controller.getGroupList();
		contactList.setGroups(groups);
		rebuildMenu();
	}

	/**
	 * Called after the group set changes (group removal in onConfirm, rename through the roster
	 * view) to recompute both widths and rebuild the rows. It needs contactList from onShow.
	 */
	public void layoutItems()
	{
		contactList.computeMaxWidth();
		contactList.computeClippedWidth();
		contactList.rebuildList(true);
	}

	/**
	 * Only repaints the list from its current state, with no width recomputation. It is used after
	 * toggling a group's expansion and after deleting a contact.
	 */
	public void redrawList()
	{
		contactList.refresh();
	}

	/**
	 * Updates the row of one contact in place, then repaints the list. It needs contactList from
	 * onShow.
	 */
	public void updateItem(Contact r)
	{
		contactList.updateContact(r);
		contactList.refresh();
	}

	/**
	 * Fills the shared counts that onRightSoftKey reads. Slot 0 is the unread count of type 1,
	 * slot 1 the request queue size, slot 2 is 1 or 0 from hasUnreadChat, and slot 3 the unread
	 * count of type 6.
	 */
	public void reloadNotifications()
	{
		ChatController.noticeCounts[0] = SettingsStore.getUnreadCount(1);
		ChatController.noticeCounts[1] = ChatController.getQueueSize();
		ChatController.noticeCounts[2] = controller.hasUnreadChat() ? 1 : 0;
		ChatController.noticeCounts[3] = SettingsStore.getUnreadCount(6);

		// Runs before the zero test, so the timer state is settled first and, with notices
		// present, started again below.
		controller.cancelTimerIfIdle();

		// A non-zero state keeps the notice alive by starting the controller timer. A zero state
		// clears three cached icons and sets shownNotice to -1. That hides the overlay and makes the
		// right soft key a no-op until the next reload.
		if (ChatController.totalNotices() != 0)
		{

			// With notices present the timer is restarted on each reload and the controller is
			// marked active.
			controller.startTimer(1000);
			controller.setActive(true);

		}
		else
		{
			noticeMessageIcon = null;
			noticeAuthIcon = null;
			noticeChatIcon = null;
			ChatController.shownNotice = -1;
			requestRepaint();

		}

		// Rebuilds the menu only when the roster is the current screen, since the unread count
		// shown in entry 100 comes from the same data.
		if (controller.getCurrentScreen() instanceof RosterScreen)
		{
			rebuildMenu();
		}

	}

	public void onMessageArrived(int source)
	{

		// Only sources 1 to 3 reload. The reload is skipped while a menu is open, so the items
		// aren't replaced under it; rebuildMenu marks menuDirty for that case anyway.
		if (source == 1
				|| source == 2
				|| source == 3)
		{
			if ((controller.getCurrentScreen() == this) && !menuOpen)
			{
				reloadNotifications();
			}
		}
	}

	/**
	 * Draws one notice icon in the bottom bar for the current shownNotice. Nothing is drawn while shownNotice
	 * is -1 or while any dialog or menu is up, so the icon never sits on top of them.
	 */
	public void paintOverlay(Graphics g)
	{
		if (ChatController.shownNotice == -1 || dialogOpen || menuOpen
				|| (dialogStack != null && !dialogStack.empty()))
			return;
		// The message icon is loaded before the switch whatever notice is shown, because its
		// height sets the position of all four icons.
		if (noticeMessageIcon == null)
		{
			noticeMessageIcon = controller.getAssets().loadImage(
					"notificationmessage");
		}
		// A failed load gives height 0, and the icon is then placed against the right and vertical
		// edges with no size.
		int imgHeight = noticeMessageIcon == null ? 0 : noticeMessageIcon
				.getHeight();
		// Right-aligned with a 7-pixel margin. For example, screenWidth 240 and a 16-pixel icon
		// give x = 240 - 5 - 1 - 16 - 1 = 217.
		int x = screenWidth - 5 - 1 - imgHeight - 1;

		// Centred in the bottom bar. For example, screenHeight 320, bottomBarHeight 30 and a
		// 16-pixel icon give y = 320 - 30 + (30 - 16) / 2 = 297.
		int y = screenHeight - bottomBarHeight + (bottomBarHeight - imgHeight)
				/ 2;

		// Values 1 to 4 each pick one cached icon. Any other value draws nothing.
		switch (ChatController.shownNotice)
		{
			case 1:
				// The load is tried again here only if the attempt above returned null.
				if (noticeMessageIcon == null)
				{
					noticeMessageIcon = controller.getAssets().loadImage(
							"notificationmessage");
				}
				if (noticeMessageIcon != null)
					g.drawImage(noticeMessageIcon, x, y, Graphics.TOP
							| Graphics.LEFT);
				break;

			case 2:
				if (noticeAuthIcon == null)
				{
					noticeAuthIcon = controller.getAssets().loadImage(
							"notificationauth");
				}
				if (noticeAuthIcon != null)
					g.drawImage(noticeAuthIcon, x, y, Graphics.TOP
							| Graphics.LEFT);

				break;

			case 3:
				if (noticeChatIcon == null)
				{
					noticeChatIcon = controller.getAssets().loadImage(
							"notificationchat");
				}
				if (noticeChatIcon != null)
					g.drawImage(noticeChatIcon, x, y, Graphics.TOP
							| Graphics.LEFT);
				break;

			case 4:
				if (noticeFileIcon == null)
					noticeFileIcon = controller.getAssets().loadImage(
							"notificationfile");
				if (noticeFileIcon != null)
					g.drawImage(noticeFileIcon, x, y, Graphics.TOP
							| Graphics.LEFT);
				break;

			default:
				break;
		}
	}

	public void rebuildMenu()
	{
		// While a menu is open, replacing its items would change what the user sees, so the
		// rebuild is deferred through menuDirty.
		if (menuOpen)
		{
			// rebuild the items once the menu is closed
			menuDirty = true;
			return;
		}

		ChatScreen2 current = controller.getChatScreen();

		MenuList items[] = null;
		int index = 0;

		// Entry 5 leads onMenuChoice to showChatScreen. It is added only when the chat screen
		// exists and has at least one open chat, which is why the array then has 14 slots instead
		// of 13.
		if (current != null && current.getOpenChats() != null
				&& current.getOpenChats().size() > 0)
		{
			items = new MenuList[14];
			items[index++] = new MenuList(5, ChatController.loadText(ID_1038));
		}
		else
		{
			// Without entry 5 the thirteen slots are filled exactly: 100, separator, 8, separator,
			// 6, 77, separator, 1, 9, separator, 3, separator, 4.
			items = new MenuList[13];
		}

		String unreadText = "";
		// countUnreadMessages is called twice, once for the test and once for the text. With 3
		// unread the label gets " (3)" appended.
		if (ChatController.countUnreadMessages() > 0)
		{
			unreadText += " ("
					+ ChatController.countUnreadMessages() + ")";
		}

		// Entry 100 opens the submenu from buildMessagesMenu. The unread count is appended only when
		// it is above 0, e.g. " (3)".
		items[index++] = new MenuList(100, ChatController.loadText(ID_4048) + unreadText, null, true, true);

		// The single-flag constructor builds a separator row. Each one counts toward the fixed
		// array size.
		items[index++] = new MenuList(false);

		// Entry 8 opens the three-entry presence submenu in onMenuChoice.
		items[index++] = new MenuList(8, ChatController.loadText(ID_4079), false, true);

		items[index++] = new MenuList(false);

		// Entry 6 opens the two-entry submenu for the group named by text id 10004. Entry 77
		// requests the stored file list, whose reply onStanza handles.
		items[index++] = new MenuList(6, ChatController.loadText(ID_1005), false, true);
		items[index++] = new MenuList(77, ChatController.loadText(ID_4073), null, true, false);

		items[index++] = new MenuList(false);

		// Entry 1 opens the submenu with entries 52 and 54. Entry 9 opens contact screen 12.
		items[index++] = new MenuList(1, ChatController.loadText(ID_1062), false, true);
		items[index++] = new MenuList(9, ChatController.loadText(ID_1082), false, false);

		items[index++] = new MenuList(false);
		// Entry 3 opens the submenu with entries 33, 34 and 35.
		items[index++] = new MenuList(3, ChatController.loadText(ID_1023), false, true);

		items[index++] = new MenuList(false);

		// Entry 4 shows dialog 16. Its timeout in onTimeout exits the application.
		items[index++] = new MenuList(4, ChatController.loadText(ID_1020), false, false);

		setItems(items);
	}

	/**
	 * Counts the entries in a first pass, sizes the array, then fills it in a second pass under
	 * the same flags, so the length always matches. Order: new chat (60), messages, received items
	 * (82 or 78), requests (64). For example, with forceUnique false, 2 unread messages, no
	 * requests, no unread chat and 1 item of type 6, it returns the entries 65 "... (2)" and 78
	 * "... (1)".
	 */
	private MenuList[] buildNoticeMenu(boolean forceUnique)
	{

		// With forceUnique the unread count of type 1 is not read and stays 0, so the messages
		// entry is left out of that menu.
		int messageCount = 0;
		if (!forceUnique)
			messageCount = SettingsStore.getUnreadCount(1);
		int authCount = ChatController.getQueueSize();
		int chatCount = SettingsStore.getUnreadCount(6);

		// The keys differ by mode: 65 opens profile list 1 directly, while 61 opens the two-entry
		// messages submenu.
		int messageKey = forceUnique ? 61 : 65;

		boolean authPending = false;
		boolean messagesPending = false;
		boolean chatPending = false;
		boolean newChatMessages = false;

		int idx = 0;

		String messageText = ChatController.loadText(ID_4048);
		if (messageCount > 0)
		{
			messageText += " (" + messageCount + ")";
			idx++;
			messagesPending = true;
		}

		String authText = ChatController.loadText(ID_4098);
		if (authCount > 0)
		{
			authText += " (" + authCount + ")";
			idx++;
			authPending = true;
		}

		// The new-chat entry has no count in its text. It is present only when hasUnreadChat is
		// true.
		if (controller.hasUnreadChat())
		{
			idx++;
			newChatMessages = true;
		}

		// 78 opens the single pending item directly when only one exists, while 82 opens profile
		// list 6.
		int conferenceKey = forceUnique ? 82 : 78;

		String chatText = ChatController.loadText(ID_4074);
		if (chatCount > 0)
		{
			chatText += " (" + chatCount + ")";
		}

		// With forceUnique the received-items entry is present even at count 0. Otherwise it needs
		// at least one item of type 6.
		if (forceUnique || (!forceUnique && chatCount > 0))
		{
			chatPending = true;
			idx++;
		}

		MenuList items[] = new MenuList[idx];

		// The counter is reset to fill the array from index 0 in display order.
		idx = 0;

		if (newChatMessages)
		{
			items[idx++] = new MenuList(60, ChatController.loadText(ID_4064), null, true, false);
		}

		if (messagesPending)
		{
			items[idx++] = new MenuList(messageKey, messageText, null, true, forceUnique);
		}

		if (chatPending)
		{
			items[idx++] = new MenuList(conferenceKey, chatText, null, true, false);
		}

		if (authPending)
		{
			items[idx++] = new MenuList(64, authText, null, true, false);
		}

		return items;

	}

	/**
	 * Presence mode 2 gets the "away" image and 4 the "dnd" image. Any other mode, or no account
	 * yet, clears the title icon to null. Case 84 stores 0, 2 or 4 before calling this.
	 */
	private void updatePresenceIcon()
	{
		Image icon = null;
		// A missing account is read as mode 0, so the screen can be shown before login without a
		// null dereference.
		switch (controller.getAccount() == null ? 0 : controller.getAccount().presenceMode)
		{
			case 2:
				icon = controller.getAssets().loadImage("away");
				break;
			case 4:
				icon = controller.getAssets().loadImage("dnd");
				break;
			default:
				break;
		}
		setIcon(icon);
		// The repaint goes through the controller so the title bar change appears at once.
		controller.requestRepaint();
	}

	/**
	 * Dialog 16 exits the application. Any other dialog just goes back.
	 */
	public void onTimeout(int dialogId)
	{
		if (dialogId == 16)
		{
			Nimbuzz.exit();
		}
		else
		{
			controller.closeDialog();
		}
	}

	/**
	 * Clearing pendingPrompt makes the next confirmation fall through to the plain closeDialog
	 * branch of onConfirm.
	 */
	public void onCancel(int dialogId)
	{
		pendingPrompt = -1;
		controller.closeDialog();
	}

	/**
	 * pendingPrompt records which confirmation is pending: after dialog 3, 1 asks for the group
	 * name again and 3 returns to the roster; 2 deletes selectedContact and 4 selectedGroup.
	 */
	public void onConfirm(int dialogId)
	{
		if (dialogId == 3)
		{
			// The name was refused in onTextEntered. The input reopens with this screen as target,
			// and then the error dialog closes.
			if (pendingPrompt == 1)
			{
				// ask again for the group name
				controller.openTextInput(null, this, ChatController.loadText(ID_551), null, 25, 0, false, null, null,
						false);
				controller.closeDialog();
			}
			else if (pendingPrompt == 3)
			{
				controller.showRoster();
			}
			else
			{
				controller.closeDialog();
			}
		}
		else if (pendingPrompt == 2)
		{
			// The contact is removed locally first. Then the roster update for its address goes
			// out through the active controller, and the list is repainted.
			controller.removeContact(this.selectedContact);
			controller.getActiveController().sendRosterItem(selectedContact.address, null, 4, null);
			redrawList();
			controller.showRoster();
		}
		else if (pendingPrompt == 4)
		{
			// remove the group from all of its contacts, then the group itself
			Vector contacts = selectedGroup.getAllItems();
			// Builds parallel arrays indexed like the group's contacts: address, nickname and the
			// groups each contact keeps.
			int size = contacts.size();
			String jids[] = new String[size];
			String names[] = new String[size];
			String groups[][] = new String[size][];

			for (int i = 0; i < size; i++)
			{
				Contact r = (Contact) contacts.elementAt(i);
				jids[i] = r.address;
				names[i] = r.getNickname();
				// Only contacts in two or more groups get a new array without the removed name.
				// For example, {"A","B","C"} minus "B" becomes {"A","C"}, with length 3 - 1 = 2.
				if (r.groups.length >= 2)
				{
					groups[i] = new String[r.groups.length - 1];
					byte idx = 0;
					String groupName = selectedGroup.name;
					for (int k = 0; k < r.groups.length; k++)
					{
						if (!r.groups[k].equals(groupName))
						{
							groups[i][idx] = r.groups[k];
							idx++;
						}
					}
					// The new array replaces the contact's groups, and the same array is what goes
					// into the roster update.
					r.groups = groups[i];
				}
				else
				{
					// A contact whose only group was this one ends up with null groups. Its slot
					// in the sent array stays null too.
					r.groups = null;
				}
			}

			// One batch request carries every affected contact, and it is sent before the group
			// leaves the local list.
			controller.getActiveController().sendRosterItems(jids, names, groups);

			// Removes from the controller's vector, which is the same object as groups once onShow
			// or refresh has synced it. layoutItems then recomputes the widths without the group.
			controller.getGroupList().removeElement(this.selectedGroup);
			layoutItems();
			controller.showRoster();
			controller.closeDialog();
		}
		else
		{
			controller.closeDialog();
		}

		// Reached by every branch. The pendingPrompt 1 case still works after this reset, because
		// onTextEntered treats any value but 5 as a new group name.
		pendingPrompt = -1;
	}

	/**
	 * Nothing happens while no notice is shown. Otherwise it reads the four counts from
	 * reloadNotifications: a total of 0 or 1 acts on that single item, one non-zero slot with a
	 * larger total opens that slot's list, and several non-zero slots open the mixed notice menu.
	 */
	public void onRightSoftKey()
	{
		if (ChatController.shownNotice == -1)
			return;
		int count = 0;
		int sum = 0;
		int singleKey = -1;
		// count is the number of non-zero slots, sum their total, and singleKey the index of the
		// last non-zero slot, -1 if there is none.
		for (int i = 0; i < ChatController.noticeCounts.length; i++)
		{
			sum += ChatController.noticeCounts[i];
			if (ChatController.noticeCounts[i] > 0)
			{
				count++;
				singleKey = i;
			}
		}
		// For example, {0,1,0,0} gives sum 1 and singleKey 1, so the first queued request opens.
		// {0,0,0,0} leaves singleKey -1 and hits the default.
		if (sum <= 1)
		{
			switch (singleKey)
			{
				case 0:
					// Opens the first type-1 item that isn't busy. It is marked read only if it
					// isn't busy, because getFirstPendingItem returns the last item when all are
					// busy.
					ChatController sel = getFirstPendingItem(1);
					if (sel != null)
					{
						controller.showChatEvent(1, sel, true);
						if (1 == 1 && !sel.busy)
						{
							SettingsStore.markItemRead(1, sel.screenState, true);
						}
					}

					break;

				case 1:
					Vector auth = ChatController.getRequestQueue();
					if (auth != null && auth.size() > 0)
					{
						Contact r = (Contact) auth.elementAt(0);
						// The current screen is recorded as the pending screen before the wizard
						// opens on the first queued contact.
						controller.setPendingScreen(ChatController.getCurrentScreen());
						controller.showContactWizard(1, r, true);

					}
					break;

				case 2:
					// Unread chat has no item list, so a single chat notice and a larger one both
					// open the chat screen.
					controller.showChatScreen();
					break;

				case 3:
					// A single type-6 item opens directly, the same as menu case 78 does when its
					// count is at most 1.
					resendFirstPending();
					break;

				default:
					break;
			}
		}
		else
		{
			// A sum above 1 with one non-zero slot opens that slot's full list. For example,
			// {3,0,0,0} gives sum 3 and count 1, so list 1 is shown. Two or more non-zero slots,
			// as in {2,0,1,0}, get the mixed menu from buildNoticeMenu(false) instead.
			if (count == 1)
			{

				switch (singleKey)
				{
					case 0:
						controller.showProfileList(1, true);
						break;
					case 1:
						controller.showProfileList(5, true);
						break;
					case 2:
						controller.showChatScreen();
						break;
					case 3:
						controller.showProfileList(6, true);
						break;
					default:
						break;
				}
			}
			else
			{
				// The notifier is pointed back at this screen, and any previous dialog menu is
				// dropped before the new panel is built.
				controller.getActiveController().setNotifier(this);
				if (dialogMenu != null)
					dialogMenu = null;

				MenuList[] items = buildNoticeMenu(false);
				// The panel replaces dialogMenu, and dialogOpen is set so that paintOverlay hides
				// the notice icon while it is up.
				dialogMenu = new ListPanel(items, -1, this, this, false,
						-1, 3);
				dialogOpen = true;
			}
		}
	}

	/**
	 * Marks the first type-6 item read, then builds a new ChatController from its fields and the
	 * stored text, and opens file send screen 6 with it. When no item exists it does nothing.
	 */
	private void resendFirstPending()
	{
		ChatController sel = getFirstPendingItem(6);
		if (sel != null)
		{
			SettingsStore.markItemRead(6, sel.screenState, true);

			// key under which the chat data is stored
			String chatKey = SettingsStore.loadItemText(6,
					sel.screenState);
			ChatController tmp = new ChatController(sel.currentCommand, false, null, sel.fileSize, chatKey);
			// displayName and screenState are copied onto the new object, since the constructor
			// does not take them.
			tmp.deviceModel = sel.displayName;
			tmp.screenState = sel.screenState;
			controller.showFileSendScreen(6, tmp);
		}
	}

	/**
	 * Returns the first item of the given type that isn't busy. If every item is busy it returns
	 * the last one, and it returns null for a null or empty store. For example, [busy, free, free]
	 * gives the second item, and [busy, busy] gives the second (busy) one.
	 */
	private ChatController getFirstPendingItem(int type)
	{
		Vector v = SettingsStore.loadItems(type);
		if (v != null && v.size() > 0)
		{
			int size = v.size();
			int i = 0;
			ChatController sel = null;
			while (i < size)
			{
				sel = (ChatController) v.elementAt(i++);
				if (!sel.busy)
					break;
			}
			return sel;
		}
		return null;
	}

	public void onTextEntered(String text)
	{
		// pendingPrompt 5 means the text is a new name for selectedGroup. Null or empty text changes
		// nothing, but releaseAlert still runs.
		if (pendingPrompt == 5)
		{
			if (text != null && text.length() > 0)
			{

				// The old name is kept because each contact's group array is searched for it after
				// the group object is renamed.
				String oldName = selectedGroup.name;
				selectedGroup.name = text;
				// The group is renamed and laid out again before the server update, so the list
				// shows the new name at once.
				controller.getRosterView().layoutItems();
				controller.showRoster();

				Vector contacts = selectedGroup.getAllItems();
				int size = contacts.size();
				String jids[] = new String[size];
				String names[] = new String[size];
				String groups[][] = new String[size][];

				for (int i = 0; i < size; i++)
				{
					Contact r = (Contact) contacts.elementAt(i);
					jids[i] = r.address;
					names[i] = r.getNickname();
					// Only the first matching entry in each contact's array is replaced, in place.
					// For example, {"Work","Friends"} renamed from "Work" to "Office" becomes
					// {"Office","Friends"}.
					for (int k = 0; k < r.groups.length; k++)
					{
						if (r.groups[k].equals(oldName))
						{
							r.groups[k] = text;
							break;
						}
					}
					// The sent array is the contact's own array object, so the local and sent
					// groups match.
					groups[i] = r.groups;
				}
				controller.getActiveController().sendRosterItems(jids, names, groups);
			}
		}
		else
		{
			if (text != null && text.length() > 0)
			{
				// The reserved group name and existing names are refused. pendingPrompt 1 makes the
				// next confirmation ask for a name again. These early returns skip releaseAlert.
				if (text.equals(ChatController.loadText(ID_10004)))
				{

					pendingPrompt = 1;
					controller.showProgressDialog(3, null, ChatController.loadText(ID_10005), this);
					return;

				}
				// A name already in use reopens the prompt through the same dialog 3 path as the
				// reserved name.
				ContactGroup existing = controller.findGroup(text);
				if (existing != null)
				{
					pendingPrompt = 1;
					controller.showProgressDialog(3, null, ChatController.loadText(ID_10006), this);
					return;
				}

				// The new group gets the profile's active and hidden filters before it joins the
				// list, so it follows the same filter as existing groups.
				ContactGroup newGroup = new ContactGroup(text);
				newGroup.applyFilter(controller.getProfile().active,
						controller.getProfile().hidden);

				// Inserted before the last element, which stays last. For example, with 3 groups
				// the new one goes to index 2. An empty vector gives index -1, and insertElementAt
				// then throws.
				int idx = groups.size() - 1;
				groups.insertElementAt(newGroup, idx);
				contactList.refresh();
				// The new group opens in the same editor that menu case 21 uses for an existing
				// group.
				controller.showGroupEditor(1, newGroup);

			}
		}
		// Reached after a rename, after a new group is created, and after empty input. Only the
		// two refusal paths return before it.
		controller.releaseAlert();
	}

	public void onStanza(XmlElement data, int state)
	{
		if (data instanceof IqStanza)
		{
			IqStanza iq = (IqStanza) data;

			// Any state other than 4 is treated as a result, and state 4 takes the error branch.
			// Stanzas that aren't IQ are ignored.
			if (state != 4)
			{
				// A version result with a version string goes to handleVersionUpdate. Without one,
				// dialog 3 shows text 4034.
				if (ChatController.isVmResult(iq))
				{
					String version = ChatController.getVersionString(iq);
					if (version != null)
						controller.handleVersionUpdate(iq, version);
					else
					{
						controller.showDialogWithTitle(3, null, null,
								ChatController.loadText(ID_4034), this);
					}
				}
				else if (ChatController.isStoreFileListResult(iq))
				{
					// A non-empty list opens file send screen 7 and closes the progress dialog
					// that case 77 opened. An empty list only shows a status built from text 6057
					// and 12529.
					Vector items = ChatController.parseFileTransfers(iq);
					if (items != null && items.size() > 0)
					{
						controller.showFileSendScreen(7, items, false, null);
						controller.closeDialog();
					}
					else
					{
						String noFileText = ChatController.loadText(ID_12529);
						controller.showStatus(ChatController.formatSingle(ID_6057, noFileText), false, false);
					}

				}
				else if (ChatController.isRegistrationResult(iq))
				{
					// A missing email becomes "" so the login form gets a non-null value.
					String email = ChatController.getEmailAddress(iq);
					if (email == null)
					{
						email = "";
					}
					controller.showLoginForm(21, email);
					controller.closeDialog();
				}
			}
			else
			{
				String errorText = ChatController.getErrorText(iq);
				// For other failures the stanza's own error text is used. Only a stored-file-list
				// failure without error text falls back to text 9501.
				if (!ChatController.isVmResult(iq))
				{

					if (errorText == null)
					{
						if (ChatController.isStoreFileListResult(iq))
						{
							errorText = ChatController.loadText(ID_9501);
						}
					}
				}
				else
				{
					// A failed version check shows dialog 3 whatever the error text, and also the
					// status when the error text is present.
					controller.showDialogWithTitle(3, null, null,
							ChatController.loadText(ID_4034), this);
				}
				if (errorText != null)
					controller.showStatus(errorText, true, false);

			}
		}
	}

	/**
	 * The group name is the menu title. Entry 83 (expand or collapse) and its separator appear
	 * only when the group has items, so the array holds 6 entries instead of 4.
	 */
	public void showGroupMenu(ContactGroup group, boolean fixed)
	{
		ChatScreen2 current = controller.getChatScreen();
		String markText = ChatController.loadText(ID_4016);
		if (current != null)
		{
			// The mark entry has two texts depending on whether the chat screen already holds a
			// group of that name. Without a chat screen it keeps the first text.
			boolean isFound = current.findGroupByName(group.name) != null ? true : false;
			if (isFound)
			{
				markText = ChatController.loadText(ID_4017);
			}
		}
		String toggleText = null;
		// Entry 12 depends on the group having online items, and entry 94 on it having a gateway
		// contact.
		boolean allowMark = group.hasOnlineItems();
		boolean allowPending = group.hasGatewayContact();
		int idx = 0;
		if (group.getCount() > 0)
		{
			// The toggle text is chosen from the current expanded flag, and case 83 flips that
			// flag.
			if (!group.expanded)
			{
				toggleText = ChatController.formatSingle(ID_4078, group.name);
			}
			else
			{
				toggleText = ChatController.formatSingle(ID_4077, group.name);
			}
		}

		MenuList items[];
		if (toggleText != null)
		{
			items = new MenuList[6];
			items[idx++] = new MenuList(83, toggleText, null, true, false);
			items[idx++] = new MenuList(false);
		}
		else
		{
			items = new MenuList[4];
		}
		items[idx++] = new MenuList(12, markText, null, allowMark, false);
		items[idx++] = new MenuList(94, ChatController.loadText(ID_4012), null, allowPending, false);
		items[idx++] = new MenuList(false);
		// Entry 17 gets !fixed for both flags, so a fixed group gets neither flag on its manage
		// entry.
		items[idx] = new MenuList(17, ChatController.loadText(ID_4036), null, !fixed, !fixed);
		addDialog(MenuList.create(items, this, this, group.name));
	}

	public void showContactMenu(Contact contact)
	{
		boolean marked = false;
		String markText = ChatController.loadText(ID_4014);
		ChatScreen2 current = controller.getChatScreen();
		if (current != null)
		{
			marked = current.contains(contact);
			if (marked)
			{
				markText = ChatController.loadText(ID_4015);
			}
		}
		// Each flag comes from the contact: entry 12 from shouldShow(marked), entry 13 from
		// canSendMessage, and entries 76 and 87 from isRosterEditable.
		boolean allowMark = contact.shouldShow(marked);
		boolean allowConfirm = contact.canSendMessage();
		boolean available = contact.isRosterEditable();
		boolean extras = controller.cameraSupported;
		int count = 4;
		if (extras)
		{
			count = 4 + 1;
		}

		// The array holds count + 1 slots: entries 12, 13 and 76, entry 87 when cameraSupported, a
		// separator, then entry 16. That is 5 entries, or 6 with a camera.
		MenuList items[] = new MenuList[count + 1];
		int idx = 0;
		items[idx++] = new MenuList(12, markText, null, allowMark, false);
		items[idx++] = new MenuList(13, ChatController.loadText(ID_4011), null, allowConfirm, false);
		if (1 != 0)
		{
			items[idx++] = new MenuList(76, ChatController.loadText(ID_4008), null, available, false);
		}
		if (extras)
		{
			items[idx++] = new MenuList(87, ChatController.loadText(ID_4090), null, available, false);
		}
		items[idx] = new MenuList(false);
		// Entry 16 is filled at idx + 1 after the separator at idx, which lands on the last slot
		// in both sizes.
		items[idx + 1] = new MenuList(16, ChatController.loadText(ID_4036), null, true, true);
		addDialog(MenuList.create(items, this, this, contact.displayName));
	}

	private MenuList[] buildMessagesMenu()
	{
		boolean extras = false;
		// The size starts at 4 and grows by 1 with a camera, and the array is allocated one
		// larger. That gives 5 entries (101, 102, separator, 106, 104) or 6 with entry 105.
		int idx = 4;

		if (controller.cameraSupported)
		{
			idx += 1;
			extras = true;
		}

		// Entries 106, 104 and 105 depend on the group named by text id 10004 having a gateway
		// contact. If the group is missing they stay false.
		ContactGroup reservedGroup = controller.findGroup(ChatController.loadText(ID_10004));
		boolean sendTextEnabled = false;
		if (reservedGroup != null)
			sendTextEnabled = reservedGroup.hasGatewayContact();

		boolean sendFileEnabled = false;
		if (reservedGroup != null)
			sendFileEnabled = reservedGroup.hasGatewayContact();

		// The unread count is appended only when above 0, the same as entry 100 of the main menu.
		int unreadMessages = ChatController.countUnreadMessages();
		String msgText = "";
		if (unreadMessages > 0)
			msgText += " (" + unreadMessages + ")";

		MenuList items[] = new MenuList[idx + 1];
		idx = 0;

		items[idx++] = new MenuList(101, ChatController.loadText(ID_4027) + msgText, null, true, false);
		items[idx++] = new MenuList(102, ChatController.loadText(ID_4028), null, true, false);
		items[idx++] = new MenuList(false);
		items[idx++] = new MenuList(106, ChatController.loadText(ID_4094), null, sendTextEnabled, false);

		if (1 != 0)
		{
			items[idx++] = new MenuList(104, ChatController.loadText(ID_4008), null, sendFileEnabled, false);
		}

		if (extras)
			items[idx] = new MenuList(105, ChatController.loadText(ID_4090), null, sendFileEnabled, false);

		return items;
	}

	public void onMenuChoice(MenuList selItem)
	{
		MenuList items[];
		// Each case number matches the first argument a menu builder passes to MenuList. Cases
		// that open a submenu return, while cases that break fall out with nothing shown.
		switch (selItem.preferredY)
		{
			// Entry 52 opens contact screen 2, and entry 54 asks for a new group name.
			case 1:
				items = new MenuList[2];
				items[0] = new MenuList(52, ChatController.loadText(ID_4001), null, true, false);
				items[1] = new MenuList(54, ChatController.loadText(ID_4003), null, true, false);
				showDialogItems(items, selItem, ChatController.loadText(ID_508));
				return;

			case 3:
				items = new MenuList[3];
				items[0] = new MenuList(33, ChatController.loadText(ID_4062),
						null, true, true);
				items[1] = new MenuList(34, ChatController.loadText(ID_4025),
						null, true, false);
				items[2] = new MenuList(35, ChatController.loadText(ID_4061),
						null, true, true);
				showDialogItems(items, selItem, ChatController.loadText(ID_504));
				return;

			// Shows dialog 16 and then prepares the exit. onTimeout for dialog 16 ends the
			// application.
			case 4:
				controller.showDialogWithTitle(16, null, null, ChatController.loadText(ID_6006), this);
				Nimbuzz.prepareExit();
				return;
			case 5:
				controller.showChatScreen();
				return;
			case 6:
				// The group is attached and the selection cleared before its two-entry submenu is
				// built. The flags are computed as in showGroupMenu.
				if (controller.findGroup(ChatController.loadText(ID_10004)) != null)
				{
					ContactGroup group = controller.findGroup(ChatController.loadText(ID_10004));
					if (group != null)
					{
						setAttachedObject(group);

						// clearSelection clears selectedGroup, selectedContact and the preference
						// recipients but keeps the attached object just set, so entries 12 and 94
						// act on this group.
						clearSelection();

						ChatScreen2 current = controller.getChatScreen();
						String markText = ChatController.loadText(ID_4016);
						if (current != null)
						{
							boolean isFound = current.findGroupByName(group.name) != null ? true : false;
							if (isFound)
							{
								markText = ChatController.loadText(ID_4017);
							}
						}

						boolean allowMark = group.hasOnlineItems();
						boolean allowPending = group.hasGatewayContact();

						items = new MenuList[2];
						items[0] = new MenuList(
								12, markText, null,
								allowMark, false);

						items[1] = new MenuList(
								94, ChatController.loadText(ID_4012), null,
								allowPending, false);
						pushMenu(items, selItem);
						return;
					}
				}
				break;

			case 8:
			{
				// All three entries use key 84. Case 84 tells them apart by selItem.fontStyle, 0
				// to 2.
				Image onlineImage = controller.getAssets().loadImage("nimbuzzonline");
				Image awayImage = controller.getAssets().loadImage("away");
				Image busyImage = controller.getAssets().loadImage("dnd");

				// The offsets are the size difference between the online image and the away image.
				// For example, 16x16 and 10x10 give 6 and 6. The busy entry uses the same offsets.
				int offX = onlineImage.getWidth() - awayImage.getWidth();
				int offY = onlineImage.getHeight() - awayImage.getHeight();

				// Each entry gets false as its fourth argument when its mode is already current:
				// 0, 2 or 4.
				int presence = controller.getAccount().presenceMode;
				MenuList items1[] = new MenuList[3];

				items1[0] = new MenuList(84,
						ChatController.loadText(ID_4080),
						onlineImage, presence != 0, false);

				items1[1] = new MenuList(84,
						ChatController.loadText(ID_4081),
						onlineImage, awayImage,
						offX, offY, presence != 2, false);

				items1[2] = new MenuList(84,
						ChatController.loadText(ID_4082),
						onlineImage, busyImage,
						offX, offY, presence != 4, false);

				showDialogItems(items1, selItem, null);
				return;
			}

			case 9:
				controller.showContactScreen(12, null);
				return;

			// Entries 12, 13 and 94 set the contact action (1 or 2) and open the preferences on
			// the attached object. 13 and 94 also set pendingPrompt 3, so the closing confirmation
			// returns to the roster.
			case 12:
				SettingsStore.setContactAction(1);
				controller.getPreferences().openAttached();
				return;
			case 13:
				pendingPrompt = 3;
				SettingsStore.setContactAction(2);
				controller.getPreferences().openAttached();
				return;

			// Caches the contact the menu was opened on. Cases 18 to 20 and the pendingPrompt 2
			// confirmation use selectedContact after attachedObject may have changed.
			case 16:
				selectedContact = (Contact) this.attachedObject;
				items = new MenuList[3];
				items[0] = new MenuList(18, ChatController.loadText(ID_4019), null, true, false);
				// The flags of entries 19 and 20 are the negation of isPendingSubscribe and
				// canSendMessage on the cached contact.
				items[1] = new MenuList(19, ChatController.loadText(ID_4020), null, !selectedContact.isPendingSubscribe(), false);
				items[2] = new MenuList(20, ChatController.loadText(ID_4021), null, !selectedContact.canSendMessage(), false);
				pushDialog(items, selItem, null);
				return;

			// Caches the group for cases 21 to 23, the rename in onTextEntered and the removal in
			// onConfirm.
			case 17:
				this.selectedGroup = (ContactGroup) this.attachedObject;
				items = new MenuList[4];
				items[0] = new MenuList(21,
						ChatController.loadText(ID_4037), null, true, false);

				items[1] = new MenuList(22,
						ChatController.loadText(ID_4039), null, true, false);

				items[2] = new MenuList(23,
						ChatController.loadText(ID_4038), null, true, false);

				// Entry 24 is built with false in both flag arguments.
				items[3] = new MenuList(24,
						ChatController.loadText(ID_4040), null, false, false);
				pushDialog(items, selItem, null);
				return;
			case 18:
				controller.showContactScreen(4, this.selectedContact);
				return;
			case 19:
				// The contact is removed only in onConfirm, after dialog 7 confirms, through
				// pendingPrompt 2.
				pendingPrompt = 2;
				controller.showProgressDialog(7, null,
						ChatController.formatSingle(ID_4032, this.selectedContact.displayName),
						this);
				return;
			case 20:
				controller.showContactScreen(5, this.selectedContact);
				return;
			case 21:
				controller.showGroupEditor(1, this.selectedGroup);
				return;
			case 22:
				// The input is prefilled with the current name. onTextEntered then sees
				// pendingPrompt 5 and renames selectedGroup.
				pendingPrompt = 5;
				controller.openTextInput(null, this, ChatController.loadText(ID_549), this.selectedGroup.name, 25,
						0, false, null, null, false);
				return;
			case 23:
				// The group is removed only after dialog 7 confirms, in the pendingPrompt 4 branch
				// of onConfirm.
				pendingPrompt = 4;
				controller.showProgressDialog(7, null, ChatController.formatSingle(ID_10003, this.selectedGroup.name), this);
				return;

			case 33:
			{
				// Six entries, or seven with entry 95 when the camera is supported. Entries 41 and
				// 42 are filled at idx and idx + 1, so they land last in both sizes.
				int count = 6;
				if (controller.cameraSupported)
				{
					count = 6 + 1;
				}
				items = new MenuList[count];
				int idx = 0;
				items[idx++] = new MenuList(36, ChatController.loadText(ID_4022), null, true, false);
				items[idx++] = new MenuList(37, ChatController.loadText(ID_4047), null, true, false);
				if (controller.cameraSupported)
				{
					items[idx++] = new MenuList(95, ChatController.loadText(ID_4097), null, true, false);
				}
				items[idx++] = new MenuList(38, ChatController.loadText(ID_4041), null, true, true);
				items[idx++] = new MenuList(40, ChatController.loadText(ID_4024), null, true, true);
				items[idx] = new MenuList(41, ChatController.loadText(ID_5079), null, true, false);
				// The label joins text 4026 and text 1 with a space.
				items[idx + 1] = new MenuList(42,
						ChatController.loadText(ID_4026) + " " + ChatController.loadText(ID_1), null,
						true, false);
				showDialogItems(items, selItem, ChatController.loadText(ID_580));
				return;
			}
			case 34:
				controller.showLoginForm(19);
				return;
			case 35:
				// Entries 45 and 96 are shown as a pushed menu, the same way case 6 shows its
				// entries.
				items = new MenuList[2];
				items[0] = new MenuList(45, ChatController.loadText(ID_4023), null, true, false);
				items[1] = new MenuList(96, ChatController.loadText(ID_4099), null, true, false);

				if (1 == 0)
				{
					addDialog(MenuList.create(items, this, this, ChatController.loadText(ID_506)));
					return;
				}
				pushMenu(items, selItem);
				return;
			case 36:
				controller.showOptions(1);
				return;
			case 37:
				controller.showOptions(8);
				return;
			case 38:
				items = new MenuList[2];
				items[0] = new MenuList(43, ChatController.loadText(ID_4042), null, true, false);
				items[1] = new MenuList(44, ChatController.loadText(ID_529), null, true, false);
				showDialogItems(items, selItem, ChatController.loadText(ID_530));
				return;
			case 40:
				items = new MenuList[2];
				items[0] = new MenuList(50,
						ChatController.loadText(ID_5009), null, true, false);

				items[1] = new MenuList(51,
						ChatController.loadText(ID_5010), null, true, false);

				showDialogItems(items, selItem, ChatController.loadText(ID_524));
				return;
			case 41:
				// The listener is set before the request so the version result arrives in
				// onStanza, which replaces the progress dialog or reports the error.
				controller.getActiveController().setListener(this);
				controller.showProgressDialog(1, null, ChatController.loadText(ID_6044), this);
				controller.getActiveController().requestVersionUpdate();
				return;
			case 42:
				controller.showOptions(6);
				return;
			case 43:
				controller.showOptions(7);
				return;
			case 44:
				controller.showOptions(5);
				return;
			case 45:
				controller.showAccountSetup(8);
				return;
			case 50:
				controller.showOptions(3);
				return;
			case 51:
				controller.showOptions(4);
				return;
			case 52:
				controller.showContactScreen(2, null);
				return;
			case 54:
				// pendingPrompt 1 is set even when no account exists. The name prompt is shown only
				// when there is at least one account.
				pendingPrompt = 1;
				// The prompt opens only if the controller's contact array is non-empty. Otherwise
				// pendingPrompt is still 1 and the switch breaks with nothing shown.
				if (controller.getContactArray().length > 0)
				{
					controller.openTextInput(null, controller.getRosterView(), ChatController.loadText(ID_551), null, 25, 0, false,
							null, null, false);
				}
				break;
			case 58:
				controller.showProfileList(8);
				return;
			case 59:
				controller.showProfileList(2);
				return;
			case 60:
				controller.showChatScreen();
				return;
			case 61:
			{
				// Built only from the noticeMenu with forceUnique. It shows the type-1 unread
				// count on entry 58 and adds entry 59.
				int messageCount = SettingsStore.getUnreadCount(1);
				String messageText = ChatController.loadText(ID_4027);
				if (messageCount > 0)
				{
					messageText += " (" + messageCount + ")";
				}

				items = new MenuList[2];
				items[0] = new MenuList(58, messageText, null, true, false);
				items[1] = new MenuList(59, ChatController.loadText(ID_4028), null, true, false);

				showDialogItems(items, selItem, null);
				return;
			}
			case 64:
				controller.showProfileList(5);
				return;
			// Entries 64 and 65 from the mixed notice menu open profile lists 5 and 1.
			// onRightSoftKey opens the same lists with a second argument of true.
			case 65:
				controller.showProfileList(1);
				return;
			// The current contact is cleared first, so the file browser starts with no recipient.
			case 76:
				controller.setCurrentContact(null);
				controller.browseFiles();
				return;
			case 77:
				// Opens progress dialog 1, then registers as listener and sends the request.
				// onStanza closes the dialog on a non-empty result.
				controller.showProgressDialog(1, null, ChatController.loadText(ID_6059), this);
				controller.getActiveController().setListener(this);
				controller.getActiveController().requestStoredFileList();
				return;
			case 78:
				// With at most one item of type 6 it opens that item directly through
				// resendFirstPending. Otherwise it opens profile list 6.
				if (SettingsStore.getUnreadCount(6) <= 1)
				{
					resendFirstPending();
					return;
				}
				controller.showProfileList(6, true);
				return;
			case 82:
				controller.showProfileList(6, true);
				return;
			case 83:
			{
				// The toggle applies to the list's current selection, not to attachedObject. If
				// the selection isn't a group, the case breaks and does nothing.
				Object sel = this.contactList.getSelectedItem();
				if (sel instanceof ContactGroup)
				{
					ContactGroup r = (ContactGroup) sel;
					r.expanded = !r.expanded;
					this.redrawList();
					return;
				}
				break;
			}
			case 84:
				// Each branch sends the presence first and then stores the matching mode: 0, 2 or
				// 4. updatePresenceIcon then maps that mode to the title icon. Any other fontStyle
				// changes nothing but the icon refresh.
				switch (selItem.fontStyle)
				{
					case 0:
						controller.getActiveController().sendPresence(2, null, "10", 0);
						controller.getAccount().presenceMode = 0;
						break;
					case 1:
						controller.getActiveController().sendPresence(2, null, "7", 2);
						controller.getAccount().presenceMode = 2;
						break;
					case 2:
						controller.getActiveController().sendPresence(2, null, "1", 4);
						controller.getAccount().presenceMode = 4;
						break;
					default:
						break;
				}

				updatePresenceIcon();
				return;
			case 87:
				// Sends to the attached object, cast to Contact. Entry 87 appears only in
				// showContactMenu, and only when the camera is supported.
				controller.showFileSendScreen(8, null, false, (Contact) this.attachedObject);
				return;
			case 93:
				// Shows the notice menu in the forceUnique form: no messages entry, and the
				// received-items entry even at count 0.
				showDialogItems(buildNoticeMenu(true), selItem, null);
				return;
			case 94:
				pendingPrompt = 3;
				SettingsStore.setContactAction(2);
				controller.getPreferences().openAttached();
				return;
			case 95:
				controller.showOptions(10);
				return;
			case 96:
				// Dialog 1 stays open while the registration request runs. onStanza closes it when
				// the registration result opens login form 21.
				controller.showDialogWithTitle(1, null, null, ChatController.loadText(ID_6070), this);
				controller.getActiveController().setListener(this);
				controller.getActiveController().requestRegistration();
				return;
			case 100:
				// Entry 100 of the main menu opens buildMessagesMenu as a submenu with title 505.
				// showMessagesMenu opens the same items as a dialog.
				showDialogItems(buildMessagesMenu(), selItem, ChatController.loadText(ID_505));
				return;
			case 101:
				controller.showProfileList(8);
				return;
			case 102:
				controller.showProfileList(2, true);
				return;
			case 103:
				// A one-entry submenu that leads to case 106.
				MenuList menuItems[] = new MenuList[1];
				menuItems[0] = new MenuList(106, ChatController.loadText(ID_4094), null, true, false);
				pushDialog(menuItems, selItem, null);
				return;
			case 104:
				controller.setCurrentContact(null);
				controller.showContactScreen(17, null);
				return;
			case 105:
				controller.showContactScreen(18, null);
				return;
			// The reserved group becomes the attached object before the pending state changes.
			// pendingPrompt 3 means the next confirmation refreshes the display.
			case 106:
			{
				ContactGroup group = controller.findGroup(ChatController.loadText(ID_10004));
				if (group != null)
				{
					// Case 6 also attaches this group, but case 106 then opens the preferences
					// directly, with action 2 and pendingPrompt 3.
					setAttachedObject(group);
					clearSelection();
					pendingPrompt = 3;
					SettingsStore.setContactAction(2);
					controller.getPreferences().openAttached();
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Returns false for every key, so this screen consumes no key through this handler.
	 */
	public boolean handleKey(int key, int state)
	{
		return false;
	}

	public Object getAttachedObject()
	{
		return this.attachedObject;
	}

	/**
	 * Returns 0 before onShow has created the list.
	 */
	public int getScrollOffset()
	{
		return this.contactList == null ? 0 : this.contactList.getScrollOffset();
	}

	/**
	 * Returns 0 before onShow has created the list, as getScrollOffset does.
	 */
	public int getContentHeight()
	{
		return contactList == null ? 0 : this.contactList.getContentHeight();
	}

	/**
	 * Clears both cached selections and the preference recipients. attachedObject is left
	 * untouched, so cases 6 and 106 call this after attaching the group.
	 */
	public void clearSelection()
	{
		this.selectedGroup = null;
		this.selectedContact = null;
		controller.getPreferences().clearRecipients();
	}

	public void onFireKey()
	{

	}

	/**
	 * The field and the preferences are kept in step, because the openAttached calls in
	 * onMenuChoice work from the preferences' copy.
	 */
	public void setAttachedObject(Object object)
	{
		this.attachedObject = object;
		controller.getPreferences().setAttached(this.attachedObject);
	}

	public void onLeftSoftKey()
	{

	}
	
	/**
	 * Uses the same items as menu entry 100 but opens them as a standalone dialog titled with text
	 * 10009, not as a submenu.
	 */
	public void showMessagesMenu()
	{
		addDialog(MenuList.create(buildMessagesMenu(), this, this, ChatController.loadText(ID_10009)));
	}
	
		/**
		 * Text ids for ChatController.loadText. Each field holds the number in its own name,
		 * either from its initializer or from the static block below.
		 */
		public static int ID_527;
		public static int ID_529;
		public static int ID_530;
		public static int ID_531;
		public static int ID_532;
		public static int ID_533;
		public static int ID_534;
		public static int ID_535;
		public static int ID_536;
		public static int ID_537;
		public static int ID_538;
		public static int ID_539;
		public static int ID_540;
		public static int ID_541;
		public static int ID_542;
		public static int ID_543;
		public static int ID_549;
		public static int ID_550;
		public static int ID_551;
		/**
		 * ID_1 and ID_501 to ID_525 get their values in the declaration. The other fields read 0
		 * until the static block runs.
		 */
		public static int ID_1 = 1;
		public static int ID_501 = 501;
		public static int ID_502 = 502;
		public static int ID_503 = 503;
		public static int ID_504 = 504;
		public static int ID_505 = 505;
		public static int ID_506 = 506;
		public static int ID_507 = 507;
		public static int ID_508 = 508;
		public static int ID_513 = 513;
		public static int ID_514 = 514;
		public static int ID_515 = 515;
		public static int ID_518 = 518;
		public static int ID_520 = 520;
		public static int ID_522 = 522;
		public static int ID_523 = 523;
		public static int ID_524 = 524;
		public static int ID_525 = 525;
		/**
		 * From ID_580 to the end of the list, every field has its value set only in the static
		 * block.
		 */
		public static int ID_580;
		public static int ID_581;
		public static int ID_582;
		public static int ID_583;
		public static int ID_584;
		public static int ID_585;
		public static int ID_586;
		public static int ID_588;
		public static int ID_589;
		public static int ID_590;
		public static int ID_591;
		public static int ID_592;
		public static int ID_600;
		public static int ID_601;
		public static int ID_603;
		public static int ID_604;
		public static int ID_605;
		public static int ID_606;
		public static int ID_1001;
		public static int ID_1002;
		public static int ID_1005;
		public static int ID_1006;
		public static int ID_1007;
		public static int ID_1008;
		public static int ID_1009;
		public static int ID_1010;
		public static int ID_1011;
		public static int ID_1012;
		public static int ID_1018;
		public static int ID_1019;
		public static int ID_1020;
		public static int ID_1021;
		public static int ID_1022;
		public static int ID_1023;
		public static int ID_1028;
		public static int ID_1029;
		public static int ID_1033;
		public static int ID_1034;
		public static int ID_1035;
		public static int ID_1038;
		public static int ID_1040;
		public static int ID_1041;
		public static int ID_1044;
		public static int ID_1045;
		public static int ID_1046;
		public static int ID_1057;
		public static int ID_1058;
		public static int ID_1059;
		public static int ID_1060;
		public static int ID_1061;
		public static int ID_1062;
		public static int ID_1079;
		public static int ID_1082;
		public static int ID_1089;
		public static int ID_1090;
		public static int ID_1091;
		public static int ID_1093;
		public static int ID_1096;
		public static int ID_1098;
		public static int ID_1502;
		public static int ID_1503;
		public static int ID_1504;
		public static int ID_1505;
		public static int ID_1506;
		public static int ID_1507;
		public static int ID_1508;
		public static int ID_1509;
		public static int ID_1510;
		public static int ID_1511;
		public static int ID_1512;
		public static int ID_1513;
		public static int ID_1514;
		public static int ID_1516;
		public static int ID_1517;
		public static int ID_1518;
		public static int ID_1519;
		public static int ID_1520;
		public static int ID_1521;
		public static int ID_1522;
		public static int ID_1523;
		public static int ID_1524;
		public static int ID_1525;
		public static int ID_2001;
		public static int ID_2002;
		public static int ID_2004;
		public static int ID_2005;
		public static int ID_2006;
		public static int ID_2501;
		public static int ID_3001;
		public static int ID_3002;
		public static int ID_3003;
		public static int ID_3004;
		public static int ID_3005;
		public static int ID_3006;
		public static int ID_3007;
		public static int ID_4001;
		public static int ID_4003;
		public static int ID_4008;
		public static int ID_4011;
		public static int ID_4012;
		public static int ID_4014;
		public static int ID_4015;
		public static int ID_4016;
		public static int ID_4017;
		public static int ID_4019;
		public static int ID_4020;
		public static int ID_4021;
		public static int ID_4022;
		public static int ID_4023;
		public static int ID_4024;
		public static int ID_4025;
		public static int ID_4026;
		public static int ID_4027;
		public static int ID_4028;
		public static int ID_4032;
		public static int ID_4034;
		public static int ID_4035;
		public static int ID_4036;
		public static int ID_4037;
		public static int ID_4038;
		public static int ID_4039;
		public static int ID_4040;
		public static int ID_4041;
		public static int ID_4042;
		public static int ID_4045;
		public static int ID_4046;
		public static int ID_4047;
		public static int ID_4048;
		public static int ID_4051;
		public static int ID_4059;
		public static int ID_4060;
		public static int ID_4061;
		public static int ID_4062;
		public static int ID_4064;
		public static int ID_4073;
		public static int ID_4074;
		public static int ID_4077;
		public static int ID_4078;
		public static int ID_4079;
		public static int ID_4080;
		public static int ID_4081;
		public static int ID_4082;
		public static int ID_4085;
		public static int ID_4088;
		public static int ID_4090;
		public static int ID_4094;
		public static int ID_4097;
		public static int ID_4098;
		public static int ID_4099;
		public static int ID_5001;
		public static int ID_5002;
		public static int ID_5003;
		public static int ID_5004;
		public static int ID_5007;
		public static int ID_5009;
		public static int ID_5010;
		public static int ID_5011;
		public static int ID_5020;
		public static int ID_5021;
		public static int ID_5022;
		public static int ID_5025;
		public static int ID_5026;
		public static int ID_5027;
		public static int ID_5028;
		public static int ID_5029;
		public static int ID_5030;
		public static int ID_5031;
		public static int ID_5053;
		public static int ID_5054;
		public static int ID_5055;
		public static int ID_5056;
		public static int ID_5057;
		public static int ID_5058;
		public static int ID_5059;
		public static int ID_5060;
		public static int ID_5061;
		public static int ID_5067;
		public static int ID_5068;
		public static int ID_5069;
		public static int ID_5070;
		public static int ID_5071;
		public static int ID_5072;
		public static int ID_5073;
		public static int ID_5074;
		public static int ID_5075;
		public static int ID_5079;
		public static int ID_5080;
		public static int ID_5081;
		public static int ID_5082;
		public static int ID_5083;
		public static int ID_5084;
		public static int ID_5085;
		public static int ID_5086;
		public static int ID_5501;
		public static int ID_5502;
		public static int ID_5503;
		public static int ID_5504;
		public static int ID_5505;
		public static int ID_5506;
		public static int ID_5507;
		public static int ID_5508;
		public static int ID_5509;
		public static int ID_5510;
		public static int ID_5511;
		public static int ID_5512;
		public static int ID_5513;
		public static int ID_5514;
		public static int ID_5515;
		public static int ID_5516;
		public static int ID_5517;
		public static int ID_5518;
		public static int ID_5519;
		public static int ID_5520;
		public static int ID_5521;
		public static int ID_5522;
		public static int ID_5523;
		public static int ID_5524;
		public static int ID_5525;
		public static int ID_5526;
		public static int ID_5527;
		public static int ID_5528;
		public static int ID_5529;
		public static int ID_5530;
		public static int ID_5532;
		public static int ID_5533;
		public static int ID_5534;
		public static int ID_5535;
		public static int ID_5536;
		public static int ID_5538;
		public static int ID_5539;
		public static int ID_5540;
		public static int ID_5541;
		public static int ID_5542;
		public static int ID_5544;
		public static int ID_5545;
		public static int ID_5546;
		public static int ID_5547;
		public static int ID_5548;
		public static int ID_5549;
		public static int ID_5550;
		public static int ID_5552;
		public static int ID_5553;
		public static int ID_5554;
		public static int ID_5556;
		public static int ID_5557;
		public static int ID_5558;
		public static int ID_5564;
		public static int ID_5565;
		public static int ID_6005;
		public static int ID_6006;
		public static int ID_6009;
		public static int ID_6010;
		public static int ID_6011;
		public static int ID_6012;
		public static int ID_6020;
		public static int ID_6021;
		public static int ID_6023;
		public static int ID_6024;
		public static int ID_6025;
		public static int ID_6026;
		public static int ID_6027;
		public static int ID_6028;
		public static int ID_6029;
		public static int ID_6032;
		public static int ID_6033;
		public static int ID_6034;
		public static int ID_6035;
		public static int ID_6039;
		public static int ID_6044;
		public static int ID_6048;
		public static int ID_6049;
		public static int ID_6050;
		public static int ID_6055;
		public static int ID_6056;
		public static int ID_6057;
		public static int ID_6058;
		public static int ID_6059;
		public static int ID_6060;
		public static int ID_6061;
		public static int ID_6064;
		public static int ID_6068;
		public static int ID_6069;
		public static int ID_6070;
		public static int ID_6071;
		public static int ID_6072;
		public static int ID_6073;
		public static int ID_6074;
		public static int ID_6501;
		public static int ID_6502;
		public static int ID_6503;
		public static int ID_6504;
		public static int ID_8501;
		public static int ID_8502;
		public static int ID_8505;
		public static int ID_8506;
		public static int ID_8507;
		public static int ID_8508;
		public static int ID_8511;
		public static int ID_9001;
		public static int ID_9002;
		public static int ID_9003;
		public static int ID_9004;
		public static int ID_9006;
		public static int ID_9501;
		public static int ID_9502;
		public static int ID_9503;
		public static int ID_9505;
		public static int ID_10001;
		public static int ID_10002;
		public static int ID_10003;
		public static int ID_10004;
		public static int ID_10005;
		public static int ID_10006;
		public static int ID_10009;
		public static int ID_10501;
		public static int ID_10503;
		public static int ID_10504;
		public static int ID_10505;
		public static int ID_10506;
		public static int ID_10507;
		public static int ID_10508;
		public static int ID_10509;
		public static int ID_10510;
		public static int ID_10511;
		public static int ID_12501;
		public static int ID_12502;
		public static int ID_12505;
		public static int ID_12506;
		public static int ID_12507;
		public static int ID_12509;
		public static int ID_12510;
		public static int ID_12512;
		public static int ID_12513;
		public static int ID_12514;
		public static int ID_12515;
		public static int ID_12516;
		public static int ID_12517;
		public static int ID_12518;
		public static int ID_12519;
		public static int ID_12520;
		public static int ID_12521;
		public static int ID_12522;
		public static int ID_12529;

		/**
		 * Runs once when the class is initialized and sets every id declared without an
		 * initializer. It comes before the final aliases, which copy these values.
		 */
		static
		{
			ID_527 = 527;
			ID_529 = 529;
			ID_530 = 530;
			ID_531 = 531;
			ID_532 = 532;
			ID_533 = 533;
			ID_534 = 534;
			ID_535 = 535;
			ID_536 = 536;
			ID_537 = 537;
			ID_538 = 538;
			ID_539 = 539;
			ID_540 = 540;
			ID_541 = 541;
			ID_542 = 542;
			ID_543 = 543;
			ID_549 = 549;
			ID_550 = 550;
			ID_551 = 551;
			ID_580 = 580;
			ID_581 = 581;
			ID_582 = 582;
			ID_583 = 583;
			ID_584 = 584;
			ID_585 = 585;
			ID_586 = 586;
			ID_588 = 588;
			ID_589 = 589;
			ID_590 = 590;
			ID_591 = 591;
			ID_592 = 592;
			ID_600 = 600;
			ID_601 = 601;
			ID_603 = 603;
			ID_604 = 604;
			ID_605 = 605;
			ID_606 = 606;
			ID_1001 = 1001;
			ID_1002 = 1002;
			ID_1005 = 1005;
			ID_1006 = 1006;
			ID_1007 = 1007;
			ID_1008 = 1008;
			ID_1009 = 1009;
			ID_1010 = 1010;
			ID_1011 = 1011;
			ID_1012 = 1012;
			ID_1018 = 1018;
			ID_1019 = 1019;
			ID_1020 = 1020;
			ID_1021 = 1021;
			ID_1022 = 1022;
			ID_1023 = 1023;
			ID_1028 = 1028;
			ID_1029 = 1029;
			ID_1033 = 1033;
			ID_1034 = 1034;
			ID_1035 = 1035;
			ID_1038 = 1038;
			ID_1040 = 1040;
			ID_1041 = 1041;
			ID_1044 = 1044;
			ID_1045 = 1045;
			ID_1046 = 1046;
			ID_1057 = 1057;
			ID_1058 = 1058;
			ID_1059 = 1059;
			ID_1060 = 1060;
			ID_1061 = 1061;
			ID_1062 = 1062;
			ID_1079 = 1079;
			ID_1082 = 1082;
			ID_1089 = 1089;
			ID_1090 = 1090;
			ID_1091 = 1091;
			ID_1093 = 1093;
			ID_1096 = 1096;
			ID_1098 = 1098;
			ID_1502 = 1502;
			ID_1503 = 1503;
			ID_1504 = 1504;
			ID_1505 = 1505;
			ID_1506 = 1506;
			ID_1507 = 1507;
			ID_1508 = 1508;
			ID_1509 = 1509;
			ID_1510 = 1510;
			ID_1511 = 1511;
			ID_1512 = 1512;
			ID_1513 = 1513;
			ID_1514 = 1514;
			ID_1516 = 1516;
			ID_1517 = 1517;
			ID_1518 = 1518;
			ID_1519 = 1519;
			ID_1520 = 1520;
			ID_1521 = 1521;
			ID_1522 = 1522;
			ID_1523 = 1523;
			ID_1524 = 1524;
			ID_1525 = 1525;
			ID_2001 = 2001;
			ID_2002 = 2002;
			ID_2004 = 2004;
			ID_2005 = 2005;
			ID_2006 = 2006;
			ID_2501 = 2501;
			ID_3001 = 3001;
			ID_3002 = 3002;
			ID_3003 = 3003;
			ID_3004 = 3004;
			ID_3005 = 3005;
			ID_3006 = 3006;
			ID_3007 = 3007;
			ID_4001 = 4001;
			ID_4003 = 4003;
			ID_4008 = 4008;
			ID_4011 = 4011;
			ID_4012 = 4012;
			ID_4014 = 4014;
			ID_4015 = 4015;
			ID_4016 = 4016;
			ID_4017 = 4017;
			ID_4019 = 4019;
			ID_4020 = 4020;
			ID_4021 = 4021;
			ID_4022 = 4022;
			ID_4023 = 4023;
			ID_4024 = 4024;
			ID_4025 = 4025;
			ID_4026 = 4026;
			ID_4027 = 4027;
			ID_4028 = 4028;
			ID_4032 = 4032;
			ID_4034 = 4034;
			ID_4035 = 4035;
			ID_4036 = 4036;
			ID_4037 = 4037;
			ID_4038 = 4038;
			ID_4039 = 4039;
			ID_4040 = 4040;
			ID_4041 = 4041;
			ID_4042 = 4042;
			ID_4045 = 4045;
			ID_4046 = 4046;
			ID_4047 = 4047;
			ID_4048 = 4048;
			ID_4051 = 4051;
			ID_4059 = 4059;
			ID_4060 = 4060;
			ID_4061 = 4061;
			ID_4062 = 4062;
			ID_4064 = 4064;
			ID_4073 = 4073;
			ID_4074 = 4074;
			ID_4077 = 4077;
			ID_4078 = 4078;
			ID_4079 = 4079;
			ID_4080 = 4080;
			ID_4081 = 4081;
			ID_4082 = 4082;
			ID_4085 = 4085;
			ID_4088 = 4088;
			ID_4090 = 4090;
			ID_4094 = 4094;
			ID_4097 = 4097;
			ID_4098 = 4098;
			ID_4099 = 4099;
			ID_5001 = 5001;
			ID_5002 = 5002;
			ID_5003 = 5003;
			ID_5004 = 5004;
			ID_5007 = 5007;
			ID_5009 = 5009;
			ID_5010 = 5010;
			ID_5011 = 5011;
			ID_5020 = 5020;
			ID_5021 = 5021;
			ID_5022 = 5022;
			ID_5025 = 5025;
			ID_5026 = 5026;
			ID_5027 = 5027;
			ID_5028 = 5028;
			ID_5029 = 5029;
			ID_5030 = 5030;
			ID_5031 = 5031;
			ID_5053 = 5053;
			ID_5054 = 5054;
			ID_5055 = 5055;
			ID_5056 = 5056;
			ID_5057 = 5057;
			ID_5058 = 5058;
			ID_5059 = 5059;
			ID_5060 = 5060;
			ID_5061 = 5061;
			ID_5067 = 5067;
			ID_5068 = 5068;
			ID_5069 = 5069;
			ID_5070 = 5070;
			ID_5071 = 5071;
			ID_5072 = 5072;
			ID_5073 = 5073;
			ID_5074 = 5074;
			ID_5075 = 5075;
			ID_5079 = 5079;
			ID_5080 = 5080;
			ID_5081 = 5081;
			ID_5082 = 5082;
			ID_5083 = 5083;
			ID_5084 = 5084;
			ID_5085 = 5085;
			ID_5086 = 5086;
			ID_5501 = 5501;
			ID_5502 = 5502;
			ID_5503 = 5503;
			ID_5504 = 5504;
			ID_5505 = 5505;
			ID_5506 = 5506;
			ID_5507 = 5507;
			ID_5508 = 5508;
			ID_5509 = 5509;
			ID_5510 = 5510;
			ID_5511 = 5511;
			ID_5512 = 5512;
			ID_5513 = 5513;
			ID_5514 = 5514;
			ID_5515 = 5515;
			ID_5516 = 5516;
			ID_5517 = 5517;
			ID_5518 = 5518;
			ID_5519 = 5519;
			ID_5520 = 5520;
			ID_5521 = 5521;
			ID_5522 = 5522;
			ID_5523 = 5523;
			ID_5524 = 5524;
			ID_5525 = 5525;
			ID_5526 = 5526;
			ID_5527 = 5527;
			ID_5528 = 5528;
			ID_5529 = 5529;
			ID_5530 = 5530;
			ID_5532 = 5532;
			ID_5533 = 5533;
			ID_5534 = 5534;
			ID_5535 = 5535;
			ID_5536 = 5536;
			ID_5538 = 5538;
			ID_5539 = 5539;
			ID_5540 = 5540;
			ID_5541 = 5541;
			ID_5542 = 5542;
			ID_5544 = 5544;
			ID_5545 = 5545;
			ID_5546 = 5546;
			ID_5547 = 5547;
			ID_5548 = 5548;
			ID_5549 = 5549;
			ID_5550 = 5550;
			ID_5552 = 5552;
			ID_5553 = 5553;
			ID_5554 = 5554;
			ID_5556 = 5556;
			ID_5557 = 5557;
			ID_5558 = 5558;
			ID_5564 = 5564;
			ID_5565 = 5565;
			ID_6005 = 6005;
			ID_6006 = 6006;
			ID_6009 = 6009;
			ID_6010 = 6010;
			ID_6011 = 6011;
			ID_6012 = 6012;
			ID_6020 = 6020;
			ID_6021 = 6021;
			ID_6023 = 6023;
			ID_6024 = 6024;
			ID_6025 = 6025;
			ID_6026 = 6026;
			ID_6027 = 6027;
			ID_6028 = 6028;
			ID_6029 = 6029;
			ID_6032 = 6032;
			ID_6033 = 6033;
			ID_6034 = 6034;
			ID_6035 = 6035;
			ID_6039 = 6039;
			ID_6044 = 6044;
			ID_6048 = 6048;
			ID_6049 = 6049;
			ID_6050 = 6050;
			ID_6055 = 6055;
			ID_6056 = 6056;
			ID_6057 = 6057;
			ID_6058 = 6058;
			ID_6059 = 6059;
			ID_6060 = 6060;
			ID_6061 = 6061;
			ID_6064 = 6064;
			ID_6068 = 6068;
			ID_6069 = 6069;
			ID_6070 = 6070;
			ID_6071 = 6071;
			ID_6072 = 6072;
			ID_6073 = 6073;
			ID_6074 = 6074;
			ID_6501 = 6501;
			ID_6502 = 6502;
			ID_6503 = 6503;
			ID_6504 = 6504;
			ID_8501 = 8501;
			ID_8502 = 8502;
			ID_8505 = 8505;
			ID_8506 = 8506;
			ID_8507 = 8507;
			ID_8508 = 8508;
			ID_8511 = 8511;
			ID_9001 = 9001;
			ID_9002 = 9002;
			ID_9003 = 9003;
			ID_9004 = 9004;
			ID_9006 = 9006;
			ID_9501 = 9501;
			ID_9502 = 9502;
			ID_9503 = 9503;
			ID_9505 = 9505;
			ID_10001 = 10001;
			ID_10002 = 10002;
			ID_10003 = 10003;
			ID_10004 = 10004;
			ID_10005 = 10005;
			ID_10006 = 10006;
			ID_10009 = 10009;
			ID_10501 = 10501;
			ID_10503 = 10503;
			ID_10504 = 10504;
			ID_10505 = 10505;
			ID_10506 = 10506;
			ID_10507 = 10507;
			ID_10508 = 10508;
			ID_10509 = 10509;
			ID_10510 = 10510;
			ID_10511 = 10511;
			ID_12501 = 12501;
			ID_12502 = 12502;
			ID_12505 = 12505;
			ID_12506 = 12506;
			ID_12507 = 12507;
			ID_12509 = 12509;
			ID_12510 = 12510;
			ID_12512 = 12512;
			ID_12513 = 12513;
			ID_12514 = 12514;
			ID_12515 = 12515;
			ID_12516 = 12516;
			ID_12517 = 12517;
			ID_12518 = 12518;
			ID_12519 = 12519;
			ID_12520 = 12520;
			ID_12521 = 12521;
			ID_12522 = 12522;
			ID_12529 = 12529;
		}

	/**
	 * Named text ids used by the screens, each pointing at the id of its text in the table above
	 * (the resource file follows from the number, see ChatController.loadText). Names that show
	 * the same text share one id. Declared after the static block, which fills the ID_ fields.
	 */

	// /application.txt
	public static final int APP_NAME = ID_1;

	// /title.txt
	public static final int DIALOG_TITLE = ID_501;
	/**
	 * The aliases copy non-final fields when the class is initialized. A later write to an ID_
	 * field does not change them.
	 */
	public static final int TEXT_TITLE_ALERT = ID_501;
	public static final int TEXT_TITLE_BUSY = ID_502;
	public static final int TEXT_TITLE_INFO = ID_503;
	/**
	 * ROSTER_TITLE is 505, the same id that case 100 passes as the title of the messages submenu.
	 */
	public static final int ROSTER_TITLE = ID_505;
	public static final int TEXT_TITLE_PLACEHOLDER = ID_506;
	public static final int TEXT_TITLE_NOTICE = ID_507;
	public static final int TEXT_TITLE_PROGRESS = ID_513;
	public static final int TEXT_TITLE_TIMED_WAIT = ID_514;
	public static final int TEXT_TITLE_WAITING = ID_515;
	public static final int ABOUT_TITLE = ID_518;
	public static final int BROWSE_TITLE = ID_520;
	public static final int CAMERA_TITLE = ID_522;
	public static final int CHATS_TITLE = ID_523;
	/**
	 * 524 is also the title case 40 gives its two-entry submenu.
	 */
	public static final int ALERT_SETTINGS_TITLE = ID_524;
	public static final int CONNECTION_TITLE = ID_525;
	public static final int FONT_SIZE_TITLE = ID_527;
	/**
	 * Case 38 uses 529 as the label of entry 44 and 530 as the submenu title, the ids named
	 * TRAFFIC_TITLE and CONNECTION_LABEL here.
	 */
	public static final int TRAFFIC_TITLE = ID_529;
	public static final int CONNECTION_LABEL = ID_530;
	public static final int GENERAL_SETTINGS_TITLE = ID_531;
	public static final int OFFER_TITLE = ID_532;
	public static final int ROSTER_CHECK_TITLE = ID_533;
	public static final int ROSTER_LOADING_TITLE = ID_534;
	public static final int SEND_TITLE = ID_535;
	public static final int SNAPSHOT_TITLE = ID_536;
	public static final int TEXT_LOGIN_TITLE = ID_537;
	public static final int TITLE_ACCOUNT = ID_538;
	public static final int INBOX_TITLE = ID_539;
	public static final int TITLE_PASSWORD = ID_540;
	public static final int TRANSFERS_TITLE = ID_541;
	public static final int SECURITY_ERROR_TITLE = ID_542;
	public static final int ACCOUNT_TITLE = ID_543;
	public static final int CLOSING_TITLE = ID_550;
	public static final int EMAIL_TITLE = ID_581;
	public static final int SERVICES_TITLE = ID_582;
	public static final int TITLE_ADD_CONTACT = ID_583;
	public static final int TITLE_ADD_CONTACTS = ID_584;
	public static final int TITLE_CONTACT_DETAILS = ID_585;
	public static final int TITLE_CONTACT_LIST = ID_586;
	public static final int TITLE_LANGUAGE = ID_588;
	public static final int TITLE_REGISTER = ID_589;
	public static final int TITLE_SELECT_CONTACTS = ID_590;
	public static final int TITLE_SHARE_CONTACT = ID_591;
	public static final int TITLE_SUBSCRIPTION = ID_592;
	public static final int SHOW_LABEL = ID_600;
	public static final int LOGGING_IN = ID_601;
	public static final int ROSTER_UP_TO_DATE = ID_603;

	// /command.txt
	public static final int CMD_OK = ID_1001;
	public static final int OK = ID_1001;
	public static final int OK_COMMAND = ID_1001;
	public static final int OK_LABEL = ID_1001;
	public static final int TEXT_SOLE_COMMAND = ID_1001;
	public static final int CANCEL = ID_1002;
	public static final int CANCEL_COMMAND = ID_1002;
	public static final int CANCEL_LABEL = ID_1002;
	public static final int CMD_CANCEL = ID_1002;
	public static final int TEXT_DEFAULT_RIGHT_COMMAND = ID_1002;
	public static final int BACK = ID_1006;
	public static final int CMD_BACK = ID_1006;
	public static final int TEXT_CONFIRMATION_RIGHT_COMMAND = ID_1006;
	public static final int CMD_EXIT = ID_1007;
	public static final int TEXT_COMMON_RIGHT_COMMAND = ID_1007;
	public static final int TEXT_INFO_LEFT_COMMAND = ID_1008;
	public static final int TEXT_INFO_RIGHT_COMMAND = ID_1009;
	public static final int TEXT_MODE_LEFT_COMMAND = ID_1010;
	public static final int TEXT_LEFT_COMMAND_STATE_18 = ID_1011;
	public static final int TEXT_LEFT_COMMAND_STATE_28 = ID_1012;
	public static final int CONTINUE = ID_1018;
	public static final int TEXT_LEFT_COMMAND_STATE_30 = ID_1018;
	public static final int CMD_SELECT = ID_1019;
	public static final int SELECT_LABEL = ID_1019;
	public static final int MENU_LABEL = ID_1021;
	public static final int CMD_SEND = ID_1022;
	public static final int SEND = ID_1022;
	public static final int ACCEPT = ID_1028;
	public static final int CMD_ACCEPT = ID_1028;
	public static final int CMD_REJECT = ID_1029;
	public static final int REJECT = ID_1029;
	public static final int CLOSE = ID_1033;
	public static final int CANCEL_TRANSFER = ID_1034;
	public static final int CAPTURE = ID_1035;
	public static final int SAVE_COMMAND = ID_1040;
	public static final int RESET_COMMAND = ID_1041;
	public static final int DONE = ID_1044;
	public static final int SKIP = ID_1045;
	public static final int CMD_LATER = ID_1046;
	public static final int CMD_CONNECT = ID_1057;
	/**
	 * CMD_REGISTER uses 1022, the same id as CMD_SEND and SEND, so changing the text of that id
	 * changes all three.
	 */
	public static final int CMD_REGISTER = ID_1022;
	public static final int LABEL_REGISTER = ID_1058;
	public static final int LABEL_LOGIN = ID_1059;
	public static final int LABEL_NEXT = ID_1060;
	public static final int DELETE_LABEL = ID_1061;
	public static final int DELETE_ALL_LABEL = ID_1079;
	public static final int REPLY_CHAT_LABEL = ID_1089;
	public static final int REPLY_MESSAGE_LABEL = ID_1090;

	// /text_authorization.txt
	public static final int LABEL_USERNAME = ID_1502;
	public static final int USERNAME = ID_1502;
	public static final int LABEL_PASSWORD = ID_1503;
	public static final int PASSWORD = ID_1503;
	public static final int LABEL_CONFIRM_PASSWORD = ID_1504;
	public static final int EMAIL = ID_1505;
	public static final int LABEL_EMAIL = ID_1505;
	public static final int LABEL_PHONE = ID_1506;
	public static final int LABEL_REMEMBER = ID_1507;
	public static final int MSG_CONNECTING = ID_1508;
	public static final int TEXT_LOGIN_MESSAGE = ID_1508;
	public static final int MSG_ERROR = ID_1509;
	public static final int MSG_FIELD_INVALID = ID_1510;
	public static final int FIELD_REQUIRED = ID_1511;
	public static final int MSG_FIELD_REQUIRED = ID_1511;
	public static final int MSG_PASSWORD_NOT_SENT = ID_1512;
	public static final int INVALID_EMAIL = ID_1513;
	public static final int MSG_INVALID_EMAIL = ID_1513;
	public static final int MSG_INVALID_PHONE = ID_1514;
	public static final int MSG_PASSWORD_EMPTY = ID_1516;
	public static final int MSG_PASSWORD_MISMATCH = ID_1517;
	public static final int MSG_PHONE_EMPTY = ID_1518;
	public static final int MSG_PHONE_SENT = ID_1519;
	public static final int MSG_WRONG_PASSWORD = ID_1520;
	public static final int TEXT_EMAIL_NOTE = ID_1521;
	public static final int TEXT_LOGIN_INTRO = ID_1522;
	public static final int TEXT_PASSWORD_PROMPT = ID_1523;
	public static final int TEXT_PHONE_PROMPT = ID_1524;
	public static final int TEXT_REGISTER_INTRO = ID_1525;

	// /text_chatfield.txt
	public static final int WRITE_LABEL = ID_2501;

	// /text_chat.txt
	public static final int SELF_NAME = ID_3001;
	public static final int TYPING_NOTICE = ID_3002;
	public static final int MEMBER_JOINED_NOTICE = ID_3003;
	public static final int MEMBER_LEFT_NOTICE = ID_3004;
	public static final int STATUS_NOTICE = ID_3005;
	public static final int NEW_MESSAGE_NOTICE = ID_3006;
	public static final int INVITE_NOTICE = ID_3007;

	// /text_menu.txt
	public static final int SEND_FILE_LABEL = ID_4008;
	public static final int CLOSE_CHAT_LABEL = ID_4035;
	public static final int CLOSE_ALL_LABEL = ID_4045;
	public static final int INVITE_LABEL = ID_4046;
	/**
	 * 4048 is the label of main menu entry 100 and of the messages entry in buildNoticeMenu.
	 */
	public static final int MESSAGES_LABEL = ID_4048;
	public static final int MEMBERS_LABEL = ID_4051;
	public static final int LEAVE_ROOM_LABEL = ID_4059;
	public static final int SHOW_ALL_LABEL = ID_4060;
	/**
	 * 4074 is the label of the entry that buildNoticeMenu builds under key 78 or 82.
	 */
	public static final int RECEIVED_FILES_LABEL = ID_4074;
	public static final int TEXT_ACKNOWLEDGE_ITEM = ID_4085;
	public static final int TEXT_WEBSITE_ITEM = ID_4088;
	/**
	 * 4090 labels entries 87 and 105, which appear only when the controller reports camera
	 * support.
	 */
	public static final int SEND_PHOTO_LABEL = ID_4090;
	/**
	 * 4098 is the base text for the request entry (key 64) in buildNoticeMenu, with the queue size
	 * appended when above 0.
	 */
	public static final int INVITATIONS_LABEL = ID_4098;

	// /text_settings.txt
	public static final int INVERTED_OPTION = ID_5001;
	public static final int HIDDEN_OPTION = ID_5002;
	public static final int SELECTED_OPTION = ID_5003;
	public static final int MARKED_OPTION = ID_5004;
	public static final int CONTACT_SYNC_OPTION = ID_5007;
	public static final int CHAT_ALERT_LABEL = ID_5009;
	public static final int EVENT_ALERT_LABEL = ID_5010;
	public static final int VOLUME_LABEL = ID_5011;
	public static final int DURATION_LABEL = ID_5020;
	public static final int TRAFFIC_SINCE_LABEL = ID_5021;
	public static final int DATA_IN_FORMAT = ID_5022;
	public static final int DATA_OUT_FORMAT = ID_5025;
	public static final int VERSION_LABEL = ID_5026;
	public static final int COPYRIGHT_LABEL = ID_5027;
	public static final int PLATFORM_LABEL = ID_5028;
	public static final int CONTACT_US_LABEL = ID_5029;
	public static final int CONNECTION_PROMPT = ID_5030;
	public static final int TCP_OPTION = ID_5031;
	public static final int DEFAULT_CONNECTION_OPTION = ID_5053;
	public static final int PRIMARY_FONT_LABEL = ID_5054;
	public static final int SECONDARY_FONT_LABEL = ID_5055;
	public static final int MEDIUM_SIZE_OPTION = ID_5056;
	public static final int DEFAULT_RESOLUTION_OPTION = ID_5057;
	/**
	 * DEFAULT_SIZE_OPTION and DEFAULT_RESOLUTION_OPTION both resolve to 5057 and show the same
	 * text.
	 */
	public static final int DEFAULT_SIZE_OPTION = ID_5057;
	public static final int LARGE_SIZE_OPTION = ID_5058;
	public static final int CAMERA_TEST_LABEL = ID_5059;
	public static final int CAMERA_HINT = ID_5060;
	public static final int CAMERA_STARTING_TEXT = ID_5061;
	public static final int RESET_CONFIRM_TEXT = ID_5067;
	public static final int ACCOUNT_ADDED = ID_5068;
	public static final int ACCOUNT_ADD_FAILED = ID_5069;
	public static final int ACCOUNT_INTRO = ID_5070;
	public static final int ACCOUNT_REMOVED = ID_5071;
	public static final int ACCOUNT_REMOVE_FAILED = ID_5072;
	public static final int ADDING_ACCOUNT = ID_5073;
	public static final int CHECKING_ACCOUNT = ID_5074;
	public static final int REMOVING_ACCOUNT = ID_5075;
	public static final int REMOVE_ACCOUNT_PROMPT = ID_5080;
	public static final int REMOVE_ACCOUNT_QUESTION = ID_5081;
	public static final int PENDING = ID_5082;
	public static final int UNAVAILABLE = ID_5083;
	public static final int EMAIL_INTRO = ID_5084;
	public static final int UPDATING_EMAIL = ID_5085;
	public static final int EMAIL_UPDATED = ID_5086;

	// /text_contact.txt
	public static final int SUBSCRIPTION_REQUEST_TEXT = ID_5501;
	public static final int CHOOSE_NETWORK_TEXT = ID_5502;
	public static final int HOME_NETWORK_LABEL = ID_5503;
	public static final int MSN_NOT_CONNECTED_TEXT = ID_5504;
	public static final int NETWORK_NOT_CONNECTED_FORMAT = ID_5505;
	public static final int ENTER_CONTACT_ID_FORMAT = ID_5506;
	public static final int CONTACT_ID_LABEL = ID_5507;
	public static final int NETWORK_CONTACTS_FORMAT = ID_5508;
	public static final int GTALK_HINT = ID_5509;
	public static final int HOME_DOMAIN_HINT_FORMAT = ID_5510;
	public static final int SUBSCRIPTION_BOTH = ID_5511;
	public static final int SUBSCRIPTION_TO = ID_5512;
	public static final int SUBSCRIPTION_FROM = ID_5513;
	public static final int SUBSCRIPTION_NONE = ID_5514;
	public static final int NICKNAME_LABEL = ID_5515;
	public static final int RESOURCES_HEADING = ID_5516;
	public static final int NONE_TEXT = ID_5517;
	public static final int MOBILE_CLIENT_NAME = ID_5518;
	public static final int WEB_CLIENT_NAME = ID_5519;
	public static final int ADDRESS_HEADING = ID_5520;
	public static final int NETWORK_HEADING = ID_5521;
	public static final int GROUPS_HEADING = ID_5522;
	public static final int SUBSCRIPTION_HEADING = ID_5523;
	public static final int STATUS_HEADING = ID_5524;
	public static final int SHARE_CONTACT_FORMAT = ID_5525;
	public static final int ADD_CONTACTS_FORMAT = ID_5526;
	public static final int SELECT_CONTACTS_TEXT = ID_5527;
	public static final int SELECT_GROUP_CHAT_CONTACTS_TEXT = ID_5528;
	public static final int CONTACTS_FOUND_TEXT = ID_5529;
	public static final int NO_CONTACTS_TEXT = ID_5530;
	public static final int SELECT_INVITEES_TEXT = ID_5532;
	public static final int REGISTER_INTRO_TEXT = ID_5533;
	public static final int LANGUAGE_LABEL = ID_5534;
	public static final int PHONE_NUMBER_LABEL = ID_5535;
	public static final int ACCOUNT_NAME_LABEL = ID_5536;
	public static final int CHANGE_LANGUAGE_TEXT = ID_5538;
	public static final int PENDING_ACTION_TEXT = ID_5539;
	public static final int PENDING_REQUEST_TEXT = ID_5540;
	public static final int CONTACT_ID_REQUIRED = ID_5541;
	public static final int GTALK_ADDRESS_REQUIRED = ID_5542;
	public static final int INVALID_CONTACT_ID = ID_5544;
	public static final int CONTACT_EXISTS_FORMAT = ID_5545;
	public static final int NOTHING_SELECTED_TEXT = ID_5546;
	public static final int SHARE_SENT_TEXT = ID_5547;
	public static final int NEW_GROUP_NAME = ID_5548;
	public static final int PHONE_NUMBER_REQUIRED = ID_5549;
	public static final int ACCOUNT_NAME_REQUIRED = ID_5550;
	public static final int REGISTERING_TEXT = ID_5552;
	public static final int LOADING_LANGUAGES = ID_5553;
	public static final int STATUS_ONLINE = ID_5554;
	public static final int STATUS_AWAY = ID_5556;
	public static final int STATUS_BUSY = ID_5557;
	public static final int STATUS_EXTENDED_AWAY = ID_5558;
	public static final int STATUS_INVISIBLE = ID_5564;
	public static final int STATUS_OFFLINE = ID_5565;

	// /text_info.txt
	public static final int TEXT_UPDATE_AVAILABLE = ID_6005;
	public static final int TEXT_MESSAGE_STATE_28 = ID_6009;
	public static final int ERROR_NOT_ACCEPTABLE = ID_6010;
	public static final int TEXT_MESSAGE_STATE_17 = ID_6011;
	public static final int TEXT_MESSAGE_STATE_18 = ID_6012;
	public static final int TEXT_MESSAGE_STATE_32 = ID_6020;
	public static final int TEXT_MESSAGE_STATE_52 = ID_6021;
	public static final int TEXT_MESSAGE_STATE_53 = ID_6023;
	public static final int TEXT_NETWORK_MESSAGE = ID_6024;
	public static final int TEXT_PROGRESS_MESSAGE = ID_6025;
	public static final int TEXT_CANNOT_OPEN_URL = ID_6026;
	/**
	 * Three names resolve to 6026, so the same text serves all three uses.
	 */
	public static final int TEXT_OPEN_FAILED = ID_6026;
	public static final int TEXT_OPEN_URL_FAILED = ID_6026;
	public static final int AUTH_ERROR_TEXT = ID_6027;
	public static final int DIALOG_MESSAGE = ID_6028;
	public static final int ROSTER_CHECK_TEXT = ID_6029;
	public static final int ROSTER_LOADING_TEXT = ID_6032;
	public static final int SYNCING_CONTACTS_TEXT = ID_6032;
	public static final int SECURITY_ERROR = ID_6033;
	public static final int SECURITY_ERROR_TEXT = ID_6033;
	public static final int TEXT_REQUEST_FIRST_NOTICE = ID_6034;
	public static final int TEXT_CHOICE_FIRST = ID_6035;
	public static final int TEXT_CHOICE_SECOND = ID_6039;
	public static final int TEXT_EVENT_LABEL = ID_6048;
	/**
	 * HTTP_OPTION shares 6049 with TEXT_REASON_LABEL on the next line.
	 */
	public static final int HTTP_OPTION = ID_6049;
	public static final int TEXT_REASON_LABEL = ID_6049;
	public static final int TEXT_EVENT_NONE = ID_6050;
	public static final int TEXT_EVENT_SECOND = ID_6055;
	public static final int TEXT_REASON_NONE = ID_6056;
	public static final int TEXT_REASON_SECOND = ID_6058;
	public static final int TEXT_CONFIRM_NOTE = ID_6060;
	public static final int CAMERA_ERROR_TEXT = ID_6061;
	public static final int ACCESS_DENIED = ID_6064;
	public static final int CAMERA_DENIED = ID_6068;
	public static final int CAMERA_FAILED = ID_6069;
	public static final int CAMERA_UNAVAILABLE = ID_6071;
	public static final int CLOSING_MESSAGE = ID_6072;
	public static final int FILE_DELETED = ID_6073;

	// /text_sendmessage.txt
	public static final int INVITE_SENT = ID_6501;
	public static final int NO_INVITE_LANGUAGES = ID_6502;
	public static final int INVITE_FAILED = ID_6503;
	public static final int WRITE_TO_TITLE = ID_6504;

	// /text_messagelist.txt
	public static final int MSG_CONFIRM_DELETE = ID_8501;
	public static final int MSG_CONFIRM_DELETE_FIVE = ID_8502;
	public static final int MSG_CONFIRM_DELETE_SIX = ID_8505;
	public static final int MSG_CONFIRM_CLEAR = ID_8506;
	public static final int MSG_CONFIRM_CLEAR_FIVE = ID_8507;
	public static final int MSG_CONFIRM_CLEAR_SIX = ID_8508;
	public static final int MSG_CONFIRM_CLEAR_EIGHT = ID_8511;

	// /text_message.txt
	public static final int SUFFIX_ONE = ID_9001;
	public static final int SUFFIX_FIVE = ID_9002;
	public static final int SUFFIX_SIX = ID_9003;
	public static final int SUFFIX_EIGHT = ID_9004;
	public static final int SENT_ITEMS_TITLE = ID_9006;

	// /text_error.txt
	public static final int ERROR_GENERIC = ID_9501;
	/**
	 * ERROR_GENERIC above is 9501, the text onStanza falls back to when a stored-file-list request
	 * fails without error text.
	 */
	public static final int LOGIN_FAILED = ID_9502;
	public static final int USERNAME_TAKEN = ID_9503;
	public static final int TRANSFER_FAILED = ID_9505;

	// /text_groups.txt
	public static final int CHOOSE_CONTACTS = ID_10001;
	public static final int GROUP_TITLE = ID_10002;
	/**
	 * 10004 is the reserved group name. onTextEntered refuses it as a new name, and
	 * buildMessagesMenu and cases 6 and 106 look the group up by it.
	 */
	public static final int GROUP_ALL_ID = ID_10004;
	public static final int TEXT_ALL_CONTACTS = ID_10004;

	// /text_testconnection.txt
	public static final int TEXT_MODE_PROMPT_STATE_8 = ID_10501;
	public static final int TEXT_MODE_PROMPT_STATE_9 = ID_10503;
	public static final int TEXT_MODE_PROMPT_STATE_10 = ID_10504;
	public static final int TEXT_FIRST_MODE_OPTION = ID_10505;
	public static final int TEXT_FIRST_MODE_OPTION_STATE_9 = ID_10506;
	public static final int TEXT_SECOND_MODE_OPTION = ID_10507;
	public static final int TEXT_SECOND_MODE_OPTION_STATE_10 = ID_10508;
	public static final int TEXT_WEBSITE_OPTION = ID_10509;
	public static final int TEXT_REMEMBER_CHOICE = ID_10510;
	public static final int TEXT_MODE_CONFIRMATION = ID_10511;

	// /text_file.txt
	public static final int CAPTURING = ID_12501;
	public static final int OPENING_FOLDER = ID_12502;
	public static final int ACCEPTING = ID_12505;
	public static final int CANCELLING = ID_12506;
	public static final int CONFIRM_CANCEL = ID_12507;
	public static final int NAME_EMPTY = ID_12509;
	public static final int NAME_INVALID = ID_12510;
	public static final int FILE_NAME_FORMAT = ID_12512;
	/**
	 * FILE_SENT_MESSAGE and FILE_NAME_FORMAT both resolve to 12512.
	 */
	public static final int FILE_SENT_MESSAGE = ID_12512;
	public static final int FILE_SIZE_FORMAT = ID_12513;
	public static final int FILE_NAME_LABEL = ID_12514;
	public static final int COMMENT_HINT = ID_12515;
	public static final int COMMENT_LABEL = ID_12516;
	public static final int COMMENT_MESSAGE = ID_12517;
	public static final int SEND_INFO = ID_12518;
	public static final int OFFER_FROM_FORMAT = ID_12519;
	public static final int OFFER_INFO = ID_12520;
	public static final int FROM = ID_12521;
	/**
	 * 12529, which onStanza uses for an empty file list, has no alias in this class and is read
	 * through ID_12529 directly.
	 */
	public static final int FILE_SENT = ID_12522;

}
