/*
 * Shows every open chat through one ChatView and forwards message, notice, member and status
 * events to it. From the selected entry it builds the menu, the right soft-key command and the
 * text-input flow. The mode field is only ever MODE_CHAT, so each switch takes its chat branch,
 * and the default branches fall back to ChatScreen. The ChatView is created in onShow, so onShow
 * must run before the methods that use chat without a null check. After any change of selection or
 * status, rebuildMenu regenerates the commands for the entry that is now current.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ChatScreen2 extends ChatScreen implements StanzaListener, KeyHandler, StatusListener {
	/**
	 * Null until onShow creates it. Once created it is reused, so the open chats survive later
	 * shows.
	 */
	private ChatView chat;

	/**
	 * Assigned only here, so the default branches below are reached only if another mode value is
	 * introduced.
	 */
	private int mode = MODE_CHAT;

	private final static int MODE_CHAT = 1;

	public ChatScreen2() {
	}

	/** The chat screen reacts to no stanza itself; ChatController feeds it through addMessage. */
	public void onStanza(XmlElement stanza, int direction) {
	}

	/**
	 * This is null after ChatView.removeCurrent closes the last chat. Otherwise it is the selected
	 * Contact or ContactGroup.
	 */
	public Object getCurrent() {
		return chat.getSelected();
	}

	public Vector getOpenChats() {
		return chat.getContacts();
	}

	public void onLeftSoftKey() {
	}

	public void onDestroy() {
	}

	public void paintOverlay(Graphics g) {
	}

	public boolean handleKey(int keyCode, int gameAction) {
		// Consumes the key and rebuilds the menu for game action 2 (LEFT) or 5 (RIGHT) unless the
		// key code is 52 or 54 (KEY_NUM4 or KEY_NUM6). Anything else returns false for the caller
		// to handle.
		if ((gameAction == 2 && keyCode != 52) || (gameAction == 5 && keyCode != 54)) {
			rebuildMenu();
			return true;
		}
		return false;
	}

	public void drawDivider(Graphics g, int x) {
		switch (mode) {
			case MODE_CHAT:
				// The divider starts 2 pixels below the ChatView scrollbar strip and ends at the
				// top of the bottom bar.
				g.drawLine(x, topY+chat.getScrollBar().getHeight()+2, x, screenHeight - bottomBarHeight);
				break;
			default:
				super.drawDivider(g, x);
		}
	}

	/**
	 * The track is viewHeight less the scrollbar strip and a 2 pixel gap. For example, viewHeight
	 * 200 with a 20 pixel strip gives 178, and with no scrollbar it gives 198.
	 */
	private int getTrackHeight() {
		return viewHeight - ((chat != null && chat.getScrollBar() != null)
				? chat.getScrollBar().getHeight() : 0) - 2;
	}

	public boolean contains(Object contact) {
		// This is a plain equals lookup. ChatView itself also matches a Contact by address.
		if (chat.getContacts().indexOf(contact) != -1) {
			return true;
		} else {
			return false;
		}
	}

	public void appendOwnMessage(String text) {
		// Empty text is ignored. A non-empty text becomes an own message in the currently selected
		// chat.
		if (text.length() > 0) {
			chat.sendText(text);
		}
	}

	public void addMessage(Object c, String fromID, String message, String subject) {
		if (message.length() > 0) {
			// Empty messages are ignored, and null is passed in place of the subject argument.
			chat.addMessage(c, fromID, message, null);
		}
	}

	public void addLine(Object c, String tag, String text) {
		if (text.length() > 0) {
			chat.addLine(c, tag, text);
		}
	}

	public void chatState(Contact contact, int mode) {
		// All earlier CHATSTATE lines are cleared first, so a mode of 12 leaves exactly one fresh
		// notice and any other mode only clears.
		chat.removeLines(contact, "CHATSTATE");
		if (mode == 12) {
			chat.addLine(contact, "CHATSTATE", ChatController.formatSingle(RosterScreen.TYPING_NOTICE, contact.displayName));
		}
	}

	public void removeMember(Object c, Contact contact) {
		chat.removeMember(c, contact);
		// If the group has no open chat, ChatView.addLine drops this notice, but the member list
		// is still updated.
		chat.addLine(c, "GROUP", ChatController.formatSingle(RosterScreen.MEMBER_LEFT_NOTICE, contact.displayName));
	}

	public void addMember(ContactGroup group, Contact contact) {
		chat.addMember(group, contact);
		chat.addLine(group, "GROUP", ChatController.formatSingle(RosterScreen.MEMBER_JOINED_NOTICE, contact.displayName));
	}

	public void setStatus(Contact contact) {
		// Earlier STATUS lines are not removed here; clearStatus removes them all at once.
		chat.addLine(contact, "STATUS", ChatController.formatSingle(RosterScreen.STATUS_NOTICE, contact.displayName));

		rebuildMenu();
	}

	public void clearStatus(Contact contact) {
		chat.removeLines(contact, "STATUS");

		rebuildMenu();
	}

	/**
	 * Selects the chat of c; select adds the entry when it is absent.
	 */
	public void openChat(Object c) {
		chat.select(c);
		rebuildMenu();
	}

	public void refresh() {
		// init reloads the fonts from the current size settings. The item list is then rebuilt
		// with the ChatView as its only item, so chat must already exist.
		chat.init(this);
		chat.setViewHeight(viewHeight);
		chat.updateScrollPosition();
		clearItems();
		setItems(null);

		setLeftCommand(null);
		setRightCommand(null);
		resetFocus();

		// The same title as onShow, truncated to fit the screen width.
		setTitle(ChatController.ellipsize(titleFont, screenWidth, ChatController.loadText(RosterScreen.CHATS_TITLE)));

		addItem(chat);

		selectFirstFocusable();

		rebuildMenu();
	}

	public void onShow() {
		switch (mode) {
			case MODE_CHAT:
				setTitle(ChatController.ellipsize(titleFont, screenWidth, ChatController.loadText(RosterScreen.CHATS_TITLE)));

				if (chat == null) {
					chat = new ChatView(screenWidth, viewHeight, this);
				}

				addItem(chat);

				rebuildMenu();
				break;
		}
	}

	public void layoutItems() {
		switch (mode) {
			case MODE_CHAT:
				if (chat != null) {
					chat.computeMaxWidth();
					// The clipped width is computed again after the scrollbar's update.
					chat.computeClippedWidth();

					if (chat.getScrollBar() != null) {
						chat.getScrollBar().update();
						chat.computeClippedWidth();
					}
				}
				break;
			default:
				super.layoutItems();
		}
	}

	public int getContentHeight() {
		switch (mode) {
			case MODE_CHAT:
				if (chat != null) {
					return chat.getHeight();
				} else {
					return 0;
				}
			default:
				return super.getContentHeight();
		}
	}

	public int getScrollOffset() {
		switch (mode) {
			case MODE_CHAT:
				if (chat != null) {
					return chat.getOffsetY();
				} else {
					return 0;
				}
			default:
				return super.getScrollOffset();
		}
	}

	public int computeScrollThumbHeight() {
		switch (mode) {
			case MODE_CHAT:
				int trackHeight = getTrackHeight();
				// No thumb is drawn when there is no content or when the content fits the track.
				if (getContentHeight() == 0 || getContentHeight() <= trackHeight) {
					return 0;
				}
				// The thumb is track squared over content. For example, track 178 and content 356
				// give 89, and a result of 0 is raised to 1.
				int thumb = (trackHeight * trackHeight) / getContentHeight();
				if (thumb < 1) {
					return 1;
				}
				return thumb;
			default:
				return super.computeScrollThumbHeight();
		}
	}

	public int getScrollThumbY() {
		switch (mode) {
			case MODE_CHAT:
				int trackHeight = getTrackHeight();
				// offsetY is 0 or negative, so the thumb moves down as the chat scrolls down. For
				// example, offset -178, track 178 and content 356 give topY + 89, before the shift
				// below the scrollbar strip.
				int y = topY - (getScrollOffset() * trackHeight) / getContentHeight();
				if (chat != null && chat.getScrollBar() != null) {
					y += chat.getScrollBar().getHeight() + 2;
				}
				// The thumb is raised one pixel when its bottom would pass the row just above the
				// bottom bar.
				if (y + scrollThumb <= screenHeight - bottomBarHeight - 1) {
					return y;
				} else {
					return y - 1;
				}
			default:
				return super.getScrollThumbY();
		}
	}

	public void onTextEntered(String text) {
		// The busy flag is cleared even when the input was cancelled or empty. In that case
		// nothing is sent, but the current chat is still reopened.
		controller.setBusyFlag(false);

		if (text != null && text.length() > 0) {
			// The text is shown locally before it is sent. A Contact is sent via sendItemMessage
			// and a ContactGroup via its id.
			appendOwnMessage(text);

			if (chat.getSelected() instanceof Contact) {
				controller.getActiveController().sendItemMessage((Contact) chat.getSelected(), text, 11, false);
			} else if (chat.getSelected() instanceof ContactGroup) {
				String groupId = null;
				if (chat.getSelected() instanceof ContactGroup) {
					groupId = ((ContactGroup) chat.getSelected()).id;
				}
				if (groupId != null) {
					controller.getActiveController().sendGroupChatMessage(groupId, text);
				}
			}
		}

		controller.openChat(getCurrent());
		controller.releaseAlert();
	}

	public void rebuildMenu() {
		switch (mode) {
			case MODE_CHAT:
				Object c = chat.getSelected();
				// The full menu and Write command need a group, or a contact whose kind is not 5
				// or whose network is "skype". onRightSoftKey and ChatView.paint use the same
				// test.
				if (c instanceof ContactGroup || (c instanceof Contact &&
						(((Contact) c).getContactKind() != 5 ||
						((Contact) c).network.equals("skype")))) {
					MenuList[] menuLists;
					if (c instanceof Contact) {
						boolean canSendFile = ((Contact) c).isRosterEditable();
						boolean canSendPhoto = controller.cameraSupported && canSendFile;
						// The count starts at the two close items. Send file adds one when the
						// roster is editable, and send photo adds one only when it is also
						// cameraSupported. A divider is added when either extra is present, so editable
						// and cameraSupported give 5 slots: send file, send photo, divider, close, close
						// all.
						int len = 2;
						int idx = 0;
						if (canSendFile) {
							len++;
						}
						if (canSendPhoto) {
							len++;
						}
						boolean divider = (len > 2);
						if (divider) {
							len++;
						}
						menuLists = new MenuList[len];
						if (canSendFile) {
							menuLists[idx++] = new MenuList(9,
									ChatController.loadText(RosterScreen.SEND_FILE_LABEL),
									null, canSendFile, false);
						} if (canSendPhoto) {
							menuLists[idx++] = new MenuList(10,
									ChatController.loadText(RosterScreen.SEND_PHOTO_LABEL),
									null, true, false);
						} if (divider) {
							menuLists[idx++] = new MenuList(false);
						}
						// The two close items always take the last two slots after idx, so the
						// array is filled exactly.
						menuLists[idx] = new MenuList(
								2,
								ChatController.loadText(RosterScreen.CLOSE_CHAT_LABEL));
						menuLists[idx + 1] = new MenuList(
								3,
								ChatController.loadText(RosterScreen.CLOSE_ALL_LABEL));
					} else {
						// A group gets invite, members, a divider, leave and close all.
						menuLists = new MenuList[] {
								new MenuList(4,
										ChatController.loadText(RosterScreen.INVITE_LABEL)),
								new MenuList(5,
										ChatController.loadText(RosterScreen.MEMBERS_LABEL)),
								new MenuList(false),
								new MenuList(2,
										ChatController.loadText(RosterScreen.LEAVE_ROOM_LABEL)),
								new MenuList(3,
										ChatController.loadText(RosterScreen.CLOSE_ALL_LABEL))
						};
					}

					setItems(menuLists);
					boolean noRightCommand = false;
					if (noRightCommand) {
						setRightCommand(null);
					} else {
						setRightCommand(ChatController.loadText(RosterScreen.WRITE_LABEL));
					}
				} else {
					// Contacts that fail the test get only the close items and no right command.
					MenuList[] menuLists = new MenuList[] {
							new MenuList(2,
									ChatController.loadText(RosterScreen.CLOSE_CHAT_LABEL)),
							new MenuList(3,
									ChatController.loadText(RosterScreen.CLOSE_ALL_LABEL))
					};
					setItems(menuLists);
					setRightCommand(null);
				}
				break;
		}
	}

	public void onRightSoftKey() {
		switch (mode) {
			case MODE_CHAT:
				Object co = chat.getSelected();
				String nick = null;

				boolean run = true;
				// An unreachable contact opens no input. A group always opens one, and so does a
				// null selection, with a null nick.
				if (chat.getSelected() instanceof Contact) {
					Contact contact = (Contact) co;

					if (contact != null && (contact.getContactKind() != 5 || contact.network.equals("skype"))) {
						controller.getActiveController().sendItemMessage(contact, null, 12, false);
					} else {
						run = false;
					}

					nick = contact.displayName;
				} else if (chat.getSelected() instanceof ContactGroup) {
					nick = ((ContactGroup) chat.getSelected()).name;
				}
				if (run) {
					controller.openTextInput(null, this,
							ChatController.formatSingle(RosterScreen.WRITE_TO_TITLE, nick),
							null, 250, 0, true, null, null, false);
				}
				break;
		}
	}

	public void onMenuChoice(MenuList item) {
		// The cases match the first argument the items are built with in rebuildMenu.
		switch (item.preferredY) {
			case 2:
				if (!(chat.getSelected() instanceof Contact)) {
					if (chat.getSelected() instanceof ContactGroup) {
						String groupId = null;

						if (chat.getSelected() instanceof ContactGroup) {
							groupId = ((ContactGroup) chat.getSelected()).id;
						}
						if (groupId != null) {
							controller.getActiveController().leaveRoom(groupId);
						}
					}
				} else {
					controller.getActiveController().sendItemMessage(
							(Contact) chat.getSelected(), null, 15, false);
				}
				// The closed chat's lines and entry are dropped. The controller shuts down when no
				// chat remains, otherwise the menu is rebuilt for the chat that becomes current.
				chat.removeCurrent();
				// When the last chat closes, ChatView.removeCurrent has already set the selection
				// to null, so the roster is shown instead of a rebuilt menu.
				if (chat.getContacts().size() <= 0) {
					controller.showRoster();
				} else {
					rebuildMenu();
				}
				break;
			case 3:
				Vector items = chat.getContacts();
				int count = items.size();
				// Only Contact entries are sent a message before showRoster.
				for (int i = 0; i < count; i++) {
					if (items.elementAt(i) instanceof Contact) {
						controller.getActiveController().sendItemMessage(
								(Contact) items.elementAt(i), null, 14, false);
					}
				}
				controller.showRoster();
				break;
			case 4: {
				Object selected = chat.getSelected();
				if (selected instanceof ContactGroup) {
					ContactGroup group = (ContactGroup) selected;
					Vector members = group.getAllItems();
					// The invite candidates are the filtered, sorted contacts. Below, anyone not
					// on "nimbuzz", already a member, or whose address equals the group's
					// displayName is removed.
					Vector destination = ChatController.filterContacts(controller.getSortedContacts(false), true, null, true);

					int destinationSize = destination.size();
					if (destinationSize > 0) {
						Contact d;
						// The loop walks backwards so that removing an element does not shift the
						// ones not yet visited.
						for (int i = destinationSize-1; i >= 0; i--) {
							d = (Contact) destination.elementAt(i);
							if (!d.network.equals("nimbuzz") || (members != null && members.indexOf(d) != -1)
									|| d.address.equals(group.displayName)) {
								destination.removeElement(d);
							}
						}
						destinationSize = destination.size();

						// The wizard opens only if at least one candidate survives the filter.
						if (destinationSize > 0) {
							Contact[] contacts = new Contact[destinationSize];
							destination.copyInto(contacts);

							controller.showContactWizard(11, null, contacts);
						}
					}
				}
			} break;
			case 5:
				Object selection = chat.getSelected();
				if (selection instanceof ContactGroup) {
					ContactGroup group = (ContactGroup) selection;
					Contact[] contacts = null;
					Vector members = group.getVisibleItems();
					if (members != null && members.size() > 0) {
						contacts = new Contact[members.size()];
						members.copyInto(contacts);
					}

					// The wizard receives null when the group has no visible members.
					controller.showContactWizard(10, null, contacts);
				}
				break;
			case 9:
				Object object = getCurrent();
				if (object instanceof Contact) {
					Contact contact = (Contact)object;
					if(contact != null) {
						controller.sendFileTo(contact);
						// The previous view is recorded after sendFileTo for a file, but before
						// showFileSendScreen for a photo.
						controller.setPreviousView(this);
						controller.requestRepaint();
					}
				}
				break;
			case 10:
				Object selected = getCurrent();
				if (selected instanceof Contact) {
					Contact selContact = (Contact)selected;
					if (selContact != null) {
						controller.setPreviousView(this);
						controller.showFileSendScreen(10, null, false, selContact);
					}
				}
				break;
		}
	}

	public Object findGroupByName(String name) {
		Vector contacts = chat.getContacts();
		if (contacts != null) {
			int contactSize = contacts.size();
			if (contactSize > 0) {
				Object contact;
				for (int i = 0; i < contactSize; i++) {
					contact = contacts.elementAt(i);
					if (contact instanceof ContactGroup) {
						ContactGroup contactGroup = (ContactGroup) contact;
						// Names must match exactly, while findGroupById compares
						// case-insensitively. The first match in chat order wins.
						if (contactGroup.name.equals(name)) {
							return contactGroup;
						}
					}
				}
			}
		}
		return null;
	}

	public Object findGroupById(String id) {
		Vector contacts = chat.getContacts();
		if (contacts != null) {
			int contactSize = contacts.size();
			if (contactSize > 0) {
				Object contact;
				for (int i = 0; i < contactSize; i++) {
					contact = contacts.elementAt(i);
					if (contact instanceof ContactGroup) {
						ContactGroup contactGroup = (ContactGroup) contact;
						// Both ids are lowercased, so "Room" and "room" match.
						if (contactGroup.id.toLowerCase().equals(id.toLowerCase())) {
							return contactGroup;
						}
					}
				}
			}
		}
		return null;
	}
}
