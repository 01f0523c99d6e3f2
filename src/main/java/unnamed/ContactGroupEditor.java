package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Editor for the members of one contact group. Only mode 1 does anything; other modes leave the
 * screen empty and ignore hide and cancel.
 */
public class ContactGroupEditor extends ChatScreen implements KeyHandler {
	private ContactGroup session;
	private int mode;
	private ChoiceGroup selectionList;
	private Vector contacts;

	public boolean handleKey(int keyCode, int gameAction) {
		return false;
	}

	public ContactGroupEditor(int mode, ContactGroup session) {
		this.mode = mode;
		this.session = session;
	}

	public void onShow() {
		switch (mode) {
		case 1:
			this.setTitle(ChatController.ellipsize(this.titleFont,
					this.screenWidth, (ChatController.formatSingle(
					RosterScreen.GROUP_TITLE, session.name))));
			this.selectionList = new ChoiceGroup(this.screenWidth,
					this.viewHeight, 4, this, 1, this.textFont);
			this.addItem(this.selectionList);
			this.selectionList.setHeader(ChatController
					.loadText(RosterScreen.CHOOSE_CONTACTS), this.textFont);

			// Kept in a field so onHide can map selection positions back to contacts. The list
			// items are built in this same order.
			contacts = this.display.getSortedContacts(false);
			String items[] = new String[contacts.size()];
			int count = contacts.size();
			for (int i = 0; i < count; i++) {
				Contact contact = (Contact) contacts.elementAt(i);
				items[i] = contact.displayName;
				// Contacts outside the "nimbuzz" network show their network label, e.g. "Ann
				// (networkLabel)".
				if (!contact.network.equals("nimbuzz")) {
					items[i] = contact.displayName + " ("
							+ contact.networkLabel + ")";
				}
			}
			this.selectionList.setItems(items);

			Vector existingContacts = session.getAllItems();
			int existingCount = existingContacts.size();
			for (int i = 0; i < existingCount; i++) {
				Contact contact = (Contact) existingContacts.elementAt(i);
				// Members missing from the sorted list stay unselected rather than failing.
				int index = contacts.indexOf(contact);
				if (index != -1) {
					this.selectionList.setSelected(index, true);
				}
			}

			this.setLeftCommand(ChatController
					.loadText(RosterScreen.OK_LABEL));
			this.setRightCommand(ChatController
					.loadText(RosterScreen.CANCEL_LABEL));
			break;
		}
	}

	public void onHide() {
		switch (mode) {
		case 1:
			Vector existingContacts = session.getAllItems();
			Vector selectedContacts = new Vector(this.selectionList
					.countSelected());
			boolean selectionMask[] = this.selectionList.getSelected();
			for (int i = 0; i < selectionMask.length; i++) {
				if (selectionMask[i]) {
					selectedContacts.addElement(contacts.elementAt(i));
				}
			}

			Vector modifiedContacts = new Vector();
			// remove deselected contacts from the group
			int existingIndex = 0;
			// The removal branch continues without advancing existingIndex, so it relies on the
			// handled contact leaving existingContacts.
			while (existingIndex < existingContacts.size()) {
				Contact contact = (Contact) existingContacts
						.elementAt(existingIndex);
				if (selectedContacts.indexOf(contact) == -1) {
					if (contact.groups.length >= 2) {
						// Sized for exactly one occurrence of session.name in contact.groups.
						String newGroups[] = new String[contact.groups.length - 1];
						int index = 0;
						for (int j = 0; j < contact.groups.length; j++) {
							if (!contact.groups[j].equals(session.name)) {
								newGroups[index++] = contact.groups[j];
							}
						}
						contact.groups = newGroups;
					} else {
						// A contact left with no groups gets null, not an empty array; the add
						// step below treats null the same way.
						contact.groups = null;
					}
					session.removeItem(contact);
					modifiedContacts.addElement(contact);
					continue;
				}
				// already in group, keep it
				existingIndex++;
			}
			// add newly selected contacts to the group
			int selectedCount = selectedContacts.size();
			for (int i = 0; i < selectedCount; i++) {
				Contact contact = (Contact) selectedContacts.elementAt(i);
				if (existingContacts.indexOf(contact) == -1) {
					String newGroups[];
					if (contact.groups == null) {
						newGroups = new String[1];
					} else {
						newGroups = new String[contact.groups.length + 1];
						System.arraycopy(contact.groups, 0, newGroups, 0,
								contact.groups.length);
					}
					// The group name always goes at the end of the contact's group list.
					newGroups[newGroups.length - 1] = session.name;
					contact.groups = newGroups;
					session.addItem((Object) contact);
					modifiedContacts.addElement(contact);
				}
			}
			// notify the contact header to update the contact
			int modCount = modifiedContacts.size();
			if (modCount > 0) {
				// Parallel arrays: index i in each refers to the same modified contact.
				String addresses[] = new String[modCount];
				String nicknames[] = new String[modCount];
				String groups[][] = new String[modCount][];
				for (int i = 0; i < modCount; i++) {
					Contact contact = (Contact) modifiedContacts.elementAt(i);
					addresses[i] = contact.address;
					nicknames[i] = contact.getNickname();
					groups[i] = contact.groups;
				}
				this.display.getActiveController().sendRosterItems(addresses, nicknames,
						groups);
			}

			// An emptied group is dropped from the sessions on confirm as well as on cancel.
			if (session.getCount() == 0) {
				this.display.getGroupList().removeElement(session);
			}
			if (this.display.getRosterView() != null) {
				this.display.getRosterView().redrawList();
			}
			this.display.showRoster();
			break;
		}
	}

	public void onRightSoftKey() {
		switch (mode) {
		case 1:
			if (session.getCount() == 0) {
				this.display.getGroupList().removeElement(session);
			}
			this.display.showRoster();
			break;
		}
	}

	public void onClearKey() {
	}

	/**
	 * While the selection list exists, scrolling and height come from it.
	 */
	public int getScrollOffset() {
		if (this.selectionList == null) {
			return super.getScrollOffset();
		} else {
			return this.selectionList.getFontHeight();
		}
	}

	public int getContentHeight() {
		if (this.selectionList != null) {
			return this.selectionList.getHeight();
		} else {
			return super.getContentHeight();
		}
	}

	public void paintOverlay(Graphics g) {
	}

	public void onItemChanged(MenuList item) {
	}
}
