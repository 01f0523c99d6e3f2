/*
 * Lets the user pick which contacts belong to one group, then applies that choice. In mode 1,
 * onShow lists every contact from the sorted roster, ticks the ones already in the group, and
 * keeps that roster in the contacts field. onLeftSoftKey then maps ticked positions back through
 * that field, so onShow must run first. It removes unticked members and adds newly ticked
 * contacts, rewriting each contact's groups array and the group itself. The changed contacts go to
 * the server in one call before the roster is shown again. onRightSoftKey leaves membership as it
 * is. In any other mode these methods do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ContactGroupEditor extends ChatScreen implements KeyHandler {
	private ContactGroup group;
	/**
	 * Only mode 1 is handled; with any other value onShow builds no list and both soft keys do
	 * nothing.
	 */
	private int mode;
	private ChoiceGroup selectionList;
	private Vector contacts;

	/**
	 * Reports every key as not consumed here.
	 */
	public boolean handleKey(int keyCode, int gameAction) {
		return false;
	}

	public ContactGroupEditor(int mode, ContactGroup group) {
		this.mode = mode;
		this.group = group;
	}

	public void onShow() {
		switch (mode) {
		case 1:
			this.setTitle(ChatController.ellipsize(this.titleFont,
					this.screenWidth, (ChatController.formatSingle(
					RosterScreen.GROUP_TITLE, group.name))));
			this.selectionList = new ChoiceGroup(this.screenWidth,
					this.viewHeight, 4, this, 1, this.textFont);
			this.addItem(this.selectionList);
			this.selectionList.setHeader(ChatController
					.loadText(RosterScreen.CHOOSE_CONTACTS), this.textFont);

			// Kept in a field so onLeftSoftKey can map selection positions back to contacts. The list
			// items are built in this same order.
			contacts = this.controller.getSortedContacts(false);
			String items[] = new String[contacts.size()];
			int count = contacts.size();
			for (int i = 0; i < count; i++) {
				Contact contact = (Contact) contacts.elementAt(i);
				items[i] = contact.displayName;
				// Contacts from a network other than the one named here get their network label
				// added, so the row reads "displayName (networkLabel)".
				if (!contact.network.equals("nimbuzz")) {
					items[i] = contact.displayName + " ("
							+ contact.networkLabel + ")";
				}
			}
			this.selectionList.setItems(items);

			Vector existingContacts = group.getAllItems();
			int existingCount = existingContacts.size();
			for (int i = 0; i < existingCount; i++) {
				Contact contact = (Contact) existingContacts.elementAt(i);
				// Found through indexOf, which uses equals, so members missing from the sorted
				// roster get no tick.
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

	public void onLeftSoftKey() {
		switch (mode) {
		case 1:
			Vector existingContacts = group.getAllItems();
			Vector selectedContacts = new Vector(this.selectionList
					.countSelected());
			// Position i in the mask matches element i of contacts, because the list rows were
			// built from that vector in order.
			boolean selectionMask[] = this.selectionList.getSelected();
			for (int i = 0; i < selectionMask.length; i++) {
				if (selectionMask[i]) {
					selectedContacts.addElement(contacts.elementAt(i));
				}
			}

			Vector modifiedContacts = new Vector();
			// remove deselected contacts from the group
			int existingIndex = 0;
			// The index moves on only when a contact stays; after a removal the same index is read
			// again.
			while (existingIndex < existingContacts.size()) {
				Contact contact = (Contact) existingContacts
						.elementAt(existingIndex);
				if (selectedContacts.indexOf(contact) == -1) {
					// A contact in two or more groups gets a copy without this group's name, for
					// example {"A","B"} leaving "A" becomes {"B"}. A contact in just this group
					// ends with groups set to null.
					if (contact.groups.length >= 2) {
						// Sized for exactly one occurrence of group.name in contact.groups.
						String newGroups[] = new String[contact.groups.length - 1];
						int index = 0;
						for (int j = 0; j < contact.groups.length; j++) {
							if (!contact.groups[j].equals(group.name)) {
								newGroups[index++] = contact.groups[j];
							}
						}
						contact.groups = newGroups;
					} else {
						contact.groups = null;
					}
					group.removeItem(contact);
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
				// Only contacts not already members are added. A null groups array becomes a
				// one-element array; otherwise the array is copied one longer and the name goes
				// last, for example {"B"} becomes {"B", group.name}.
				if (existingContacts.indexOf(contact) == -1) {
					String newGroups[];
					if (contact.groups == null) {
						newGroups = new String[1];
					} else {
						newGroups = new String[contact.groups.length + 1];
						System.arraycopy(contact.groups, 0, newGroups, 0,
								contact.groups.length);
					}
					newGroups[newGroups.length - 1] = group.name;
					contact.groups = newGroups;
					group.addItem(contact);
					modifiedContacts.addElement(contact);
				}
			}
			// send the changed contacts to the server
			int modCount = modifiedContacts.size();
			// When nothing changed, no server call is made. Otherwise the three arrays run in
			// parallel: index i in each describes the same contact.
			if (modCount > 0) {
				String addresses[] = new String[modCount];
				String nicknames[] = new String[modCount];
				String groups[][] = new String[modCount][];
				for (int i = 0; i < modCount; i++) {
					Contact contact = (Contact) modifiedContacts.elementAt(i);
					addresses[i] = contact.address;
					nicknames[i] = contact.getNickname();
					groups[i] = contact.groups;
				}
				this.controller.getActiveController().sendRosterItems(addresses, nicknames,
						groups);
			}

			// An emptied group is dropped from the group list on confirm as well as on cancel.
			if (group.getCount() == 0) {
				this.controller.getGroupList().removeElement(group);
			}
			// The roster view can be null, and it is redrawn only when it exists.
			if (this.controller.getRosterView() != null) {
				this.controller.getRosterView().redrawList();
			}
			this.controller.showRoster();
			break;
		}
	}

	public void onRightSoftKey() {
		switch (mode) {
		case 1:
			// Cancel leaves contacts and the group as they are; it only drops the group when it
			// has no members.
			if (group.getCount() == 0) {
				this.controller.getGroupList().removeElement(group);
			}
			this.controller.showRoster();
			break;
		}
	}

	public void onFireKey() {
	}

	public int getScrollOffset() {
		// Before onShow has built the list, scrolling falls back to the base screen.
		if (this.selectionList == null) {
			return super.getScrollOffset();
		} else {
			return this.selectionList.getOffsetY();
		}
	}

	public int getContentHeight() {
		// With the list built, the content height is the list's own height rather than the
		// screen's.
		if (this.selectionList != null) {
			return this.selectionList.getHeight();
		} else {
			return super.getContentHeight();
		}
	}

	public void paintOverlay(Graphics g) {
	}

	public void onMenuChoice(MenuList item) {
	}
}
