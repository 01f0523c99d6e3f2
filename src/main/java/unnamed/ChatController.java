package unnamed;

import com.nimbuzz.Nimbuzz;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class ChatController implements ProtocolListener, ConnectionListener, ActionListener, Session, Runnable, PlayerListener
{
	private Display display;
	// Base64 alphabet
	public static final char[] symbols;
	public static final Font DEFAULT_FONT;
	public static final Font ITALIC_FONT;
	public static final Font BOLD_FONT;
	public static final Font mediumFont;
	public static final Font LARGE_FONT;
	public static final Font LARGE_FONT2;
	private static AccountEntry account;
	private static MenuList profile;
	private static BoundedHashtable chatManager;
	private static int colorIndices[] = null;
	private static int grayGradient[] = null;
	private static int greenGradient[] = null;
	private static int decodeKeys[] = null;
	private Nimbuzz midlet;
	private Image image;
	private ScreenCanvas gameKeyMap;
	private static Player player;
	private static ChatController instance;
	private static Hashtable contacts;
	private static StringBuffer logBuffer;
	private static FileSendScreen eventSink;
	private static ContactWizardScreen chatState;
	private static ChatScreen2 chatController;
	private static TextInputBox alertScreen;
	private static RosterScreen rosterView;
	private static ChatView currentChat;

	private static ChatScreen currentScreen;
	private static boolean connecting = false, hasPermission = false;

	private static boolean active2 = false;
	private static int maxQueueSize = 15;

	private static boolean loggedIn;
	private static boolean reconnecting;
	private static int reconnectCount;
	private static boolean soundEnabled;
	private static AccountEntry defaultAccount;
	private static MenuList defaultProfile;
	private static ChatController previousController;
	private static Vector eventQueue;
	private static ChatScreen currentScreen2;
	private static ChatController loginController;
	private static Vector chatList;
	private static boolean vibrationEnabled;
	private static ChatController connectionController;
	private static Vector messageQueue;
	private static boolean backgroundMode;
	private static ChatController activeController;
	private static int connectionMode = 1;
	private static String lastError;
	private static boolean lightEnabled;
	private static boolean active3;
	private static int selectedIndex;
	private static boolean initialized;
	private static boolean loggingEnabled;
	public static StatusScreen conferenceListener;
	public static int largeBaseline;
	public static int largeBoldBaseline;
	public static String clientPc;
	public static String clientWap = "nimbuzz-wap";
	public static int leftSoftKey;
	public static String capsExt;
	public static int[] screenInsets;
	public static int smallBaseline;
	public static int selectedItem;
	public static String serverHost;
	public static int serverPort;
	public static String groupChatFeature;
	public static int smallBoldBaseline;
	public static String clientMobile;
	public static String clientMidp;
	public static int defaultBaseline;
	public static String clientWindows = "nimbuzz-windows";
	public static int rightSoftKey;
	public static String clientWeb;
	public static int boldBaseline;
	private Timer timer;
	private Contact selectedContact;
	private Vector pendingMessages;
	private StatusBar statusBar;
	private ContactCache contactCache;
	private MessageStore messageStore;
	private ActionListener listener;
	private Session session;
	private boolean fullScreen;
	private StatusScreen conferenceList;
	private ChatScreen2 chatScreen;
	private Contact currentContact;
	private AccountEntry currentAccount;
	private ChatScreen pendingScreen;
	private Vector history;
	private boolean paused2;
	private boolean running;
	public boolean autoReconnect;
	public int lastKeyCode;
	public long lastActivity;
	public String userName;
	public String nickname;
	public String statusText;
	public int presenceMode;
	public String conferenceDomain;
	public String resource;
	public int priority;
	public boolean typing;
	public String avatarHash;
	public String errorMessage;

	static
	{
		clientMidp = "nimbuzz-midp";
		groupChatFeature = "groupchat-v1";
		clientWeb = "nimbuzz-web";
		clientPc = "nimbuzz-pc";
		clientMobile = "nimbuzz-mobile";
		capsExt = "nimbuzz-midp groupchat-v1";
		leftSoftKey = -6;
		rightSoftKey = -7;
		screenInsets = new int[] {0, 0, 0, 0};
		selectedItem = -1;
		chatManager = new BoundedHashtable();
		// A 6-bit value indexes this array directly: 0 gives 'A', 26 gives 'a', and 63 gives '/'.
		symbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
		DEFAULT_FONT = Font.getDefaultFont();
		BOLD_FONT = Font.getFont(DEFAULT_FONT.getFace(), Font.STYLE_BOLD, DEFAULT_FONT.getSize());
		mediumFont = Font.getFont(DEFAULT_FONT.getFace(), DEFAULT_FONT.getStyle(), Font.SIZE_SMALL);
		LARGE_FONT = Font.getFont(DEFAULT_FONT.getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL);
		LARGE_FONT2 = Font.getFont(DEFAULT_FONT.getFace(), DEFAULT_FONT.getStyle(), Font.SIZE_LARGE);
		ITALIC_FONT = Font.getFont(DEFAULT_FONT.getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE);
		// Baselines are computed once here, because the fonts are fixed for the whole run.
		defaultBaseline = DEFAULT_FONT.getBaselinePosition();
		boldBaseline = BOLD_FONT.getBaselinePosition();
		smallBaseline = mediumFont.getBaselinePosition();
		smallBoldBaseline = LARGE_FONT.getBaselinePosition();
		largeBaseline = LARGE_FONT2.getBaselinePosition();
		largeBoldBaseline = ITALIC_FONT.getBaselinePosition();
	}

	public void handleKeyPressed(int key)
	{
		if (currentScreen2 != null) {
			int gameAction;
			// A key code that the key map rejects is still passed on, with game action 0.
			try {
				gameAction = gameKeyMap.getGameAction(key);
			} catch (java.lang.IllegalArgumentException e) {
				gameAction = 0;
			}
			currentScreen2.handleKeyPressed(key, gameAction);
		}
	}

	public void handleKeyReleased(int key)
	{
		if (currentScreen2 != null) {
			int gameAction;
			try {
				gameAction = gameKeyMap.getGameAction(key);
			} catch (java.lang.IllegalArgumentException e) {
				gameAction = 0;
			}
			currentScreen2.handleKeyReleased(key, gameAction);
		}
	}

	public void onKeyCenter(int keyCode) {
		if (keyCode == 14)
		{
			// success stays true when conferenceDomain is null, so the app still exits without
			// making any request.
			boolean success = true;
			try
			{
				if (conferenceDomain != null)
				{
					Nimbuzz.getInstance().platformRequest(conferenceDomain);
				}
			} catch (ConnectionNotFoundException e) {
				success = false;
				sendText(formatSingle(RosterScreen.TEXT_CANNOT_OPEN_URL, conferenceDomain), false, false);
			}
			if (success)
				Nimbuzz.exitApp();
		}
		else if (keyCode == 9 || keyCode == 10)
		{
			stopPlayback();
			startLogin(this, true);
		}
		else if (keyCode == 2 || keyCode == 3 || keyCode == 40)
		{
			stopPlayback();
		}
		else if (keyCode == 52 || keyCode == 53)
		{
			if (resource != null)
			{
				try
				{
					// The app exits only when platformRequest returns true. Playback is stopped
					// either way.
					boolean success = Nimbuzz.getInstance().platformRequest(resource);
					stopPlayback();
					if (success) Nimbuzz.exitApp();
				}
				catch (Exception e)
				{
					sendText(loadText(RosterScreen.TEXT_OPEN_FAILED), true, false);
				}
			}
		}
		else if (keyCode == 7)
		{
			handleAction(10);
			stopPlayback();
		}
	}

	public void onKeyRight(int keyCode) {
		if (0 != 0) {
			Nimbuzz.exitApp();
		} else {
			if (keyCode == 1 || keyCode == 1) {
				connect(true, false);
			} else if (keyCode == 9 || keyCode == 10) {
				Nimbuzz.terminate();
			} else if (keyCode == 14 || keyCode == 53 || keyCode == 52) {
				stopPlayback();
			} else if (keyCode == 38) {
				stopPlayback();
			} else if (keyCode == 7) {
				showPendingDialog();
			} else {
				Nimbuzz.exitApp();
			}
		}
	}

	public void setGroups(Contact[] contactGroups)
	{
		if (contactGroups != null) {
			for (int i = 0; i < contactGroups.length; i++) {
				Contact newContact = contactGroups[i];
				Contact recieveContact = findContact(contactGroups[i].address);
				// Subscription 4 removes the contact. Entries with subscription 0 and no
				// pendingAction 1, or with pendingAction 2, leave the roster untouched.
				if (newContact.subscription == 4) {
					removeContact(recieveContact);
				} else if ((newContact.subscription == 0 && newContact.pendingAction != 1) || newContact.pendingAction == 2) {
					// do nothing
				} else {
					if (contactGroups[i].address.indexOf("@") != -1) {
						// a regular contact
						if (recieveContact != null) {
							recieveContact.setNickname(newContact.getNickname());
							recieveContact.subscription = newContact.subscription;
							recieveContact.groups = newContact.groups;

							if (rosterView != null) {
								rosterView.updateItem(recieveContact);
							}
						} else {
							addRosterItem(newContact);
						}
					} else {
						if (newContact.subscription != 0) {
							if (messageQueue == null) {
								messageQueue = new Vector();
							}

							// Unlike loadRoster, this path checks no domain suffix: any address
							// without '@' counts here. The address must contain a '.', because
							// indexOf would return -1 and substring would throw.
							String actualGroupChatName = contactGroups[i].address.substring(0, contactGroups[i].address.indexOf("."));
							messageQueue.addElement(actualGroupChatName);
						}
					}
				}
			}
			if (rosterView != null) {
				rosterView.redrawList();
			}
		}
	}

	private void loadRoster(Contact[] aEntries, boolean changed)
	{
		// The profile description is overwritten and saved only when this is not a change update,
		// the profile is focusable, the contacts differ and lastError is non-null.
		if (!changed && profile.focusable)
		{
			if (AccountEntry.contactsChanged(aEntries) && lastError != null) {
				profile.description = lastError;
				AccountEntry.save(profile);
			}
		}

		hasPermission = false;

		// Remove old data
		if (!contacts.isEmpty()) {
			contacts.clear();
			
			if (chatList != null) {
				chatList.removeAllElements();
				chatList = null;
			}
			
			if (messageQueue != null) {
				messageQueue.removeAllElements();
				messageQueue = null;
			}
		}

		// Set the all contacts group header
		chatList = new Vector();
		ContactGroup allContacts = new ContactGroup(loadText(RosterScreen.TEXT_ALL_CONTACTS));
		allContacts.applyFilter(profile.inverted, profile.hidden);
		allContacts.isVisible = true;
		chatList.addElement(allContacts);
		int sz = 0;
		if (aEntries != null)
		{
			sz = aEntries.length;
		}
		// With a null array, the list holds only the all-contacts header.
		for (int i = 0; i < sz; i++) {
			Contact entry = aEntries[i];
			// An address without '@' that ends in "." plus the server domain is kept as a group
			// chat name, not a roster item. Only the text before the first dot is queued, and only
			// when subscription is non-zero. For example, with domain "host", "lounge.host" queues
			// "lounge".
			if (entry.address.indexOf("@") == -1 && entry.address.endsWith("." + getServerDomain())) {
				if (entry.subscription != 0) {
					String actualGroupChatName = entry.address.substring(0, entry.address.indexOf("."));
					if (messageQueue == null) {
						messageQueue = new Vector();
					}

					messageQueue.addElement(actualGroupChatName);
				}
			} else {
				addRosterItem(entry);
			}
		}

		// Send initial presence
		activeController.sendPresence(2, null, "10", account.presenceMode);

		// On this path only the content height is refreshed. The version check, the listener
		// assignment and the unread-buzz request below are all skipped.
		if (!active2 && rosterView != null) // update the element list
		{
			rosterView.updateContentHeight();
			return;
		}
		else
		{
			if (conferenceListener != null)
				conferenceListener.updateContentHeight();
			initMainMenu();
		}

		boolean versionOK = false;
		// When active3 is set, the version comparison is skipped and screen 32 is shown directly.
		if (!active3) {
			String nimbuzzVersion = Nimbuzz.getVersion();
			String latestVersion = profile.version;
			try {
				String[] nimbuzzVersionParts = split(nimbuzzVersion, '.');
				String[] latestVersionParts = split(latestVersion, '.');
				// The running version passes when it is not newer than profile.version, compared
				// part by part as major, minor, patch. For example, running 2.1.5 against 2.1.7
				// passes, and 2.2.0 against 2.1.9 does not. A missing part or a non-numeric part
				// throws, and the catch below counts that as passing too.
				if (Integer.parseInt(nimbuzzVersionParts[0]) <= Integer.parseInt(latestVersionParts[0])) {
					if (Integer.parseInt(nimbuzzVersionParts[0]) == Integer.parseInt(latestVersionParts[0])) {
						if (Integer.parseInt(nimbuzzVersionParts[1]) <= Integer.parseInt(latestVersionParts[1])) {
							if (Integer.parseInt(nimbuzzVersionParts[1]) == Integer.parseInt(latestVersionParts[1])) {
								if (Integer.parseInt(nimbuzzVersionParts[2]) <= Integer.parseInt(latestVersionParts[2])) {
									versionOK = true;
								}
							} else {
								versionOK = true;
							}
						}
					} else {
						versionOK = true;
					}
				}
			} catch (Exception e) {
				versionOK = true;
			}

			// A passing check calls shutdown(). Otherwise paused2 is set and screen 32 is shown.
			if (versionOK) {
				shutdown();
			} else {
				paused2 = true;
				showObjectScreen(32, this);
			}
		} else {
			paused2 = true;
			showObjectScreen(32, this);
		}
		activeController.listener = this;

		// Ask the buzz service for unread buzzes
		IqStanza iq = new IqStanza();
		iq.setAttribute("id", "Nimbuzz_UnreadBUZZ");
		iq.setAttribute("to", "buzz." + getServerDomain());
		iq.setAttribute("type", "get");
		XmlElement buzz = new XmlElement("buzz", null, null);
		buzz.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz-unread-retrieval");
		iq.addChild(buzz);
		activeController.sendMessage(iq);
	}
	
	public synchronized void setModel(PresenceStanza event)
	{
		boolean isValid = false;

		// Presence with an x child in a muc namespace is handled as a room presence. Everything
		// else goes through the type switch below.
		XmlElement child = event.getChild("x");
		if (child != null) {
			String ns = child.getAttribute("xmlns");
			if (ns != null && ns.startsWith("http://jabber.org/protocol/muc")) {
				isValid = true;
			}
		}
		if (isValid) {
			String state = getSenderKey(event);

			// With no status code the value stays -1. A non-numeric code throws
			// NumberFormatException out of this method.
			int errorCode = -1;
			XmlElement x = event.getChild("x");
			if (x != null)
			{
				XmlElement status = x.getChild("status");
				if (status != null) {
					String c = status.getAttribute("code");
					if (c != null) {
						errorCode = Integer.parseInt(c);
					}
				}
			}

			// Status 201 is answered with an empty submit form to the room owner. The room name is
			// lowercased and escaped, and no member update is done for this presence.
			if (errorCode == 201) {
				// the room was just created: submit an empty configuration form
				IqStanza iq = new IqStanza();
				iq.setAttribute("to", escapeXml(state.toLowerCase()) + "@" + "conference." + getServerDomain());
				iq.setAttribute("id", "Nimbuzz_InstantRoom");
				iq.setAttribute("type", "set");

				XmlElement query = new XmlElement("query", null, null);
				query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
				iq.addChild(query);

				XmlElement x1 = new XmlElement("x", null, null);
				x1.setAttribute("xmlns", "jabber:x:data");
				x1.setAttribute("type", "submit");
				query.addChild(x1);

				activeController.sendMessage(iq);
				return;
			}

			int type = event.getType();
			String from = event.getFrom();

			from.substring(0, from.indexOf("@"));
			String fullName = from.substring(from.indexOf("/") + 1);
			if (fullName != null)
			{
				String jid = fullName + "@" + getServerDomain();
				// Own presence is matched by a case-insensitive prefix of the own address.
				if (getOwnAddress().toLowerCase().startsWith(jid.toLowerCase())) {
					// own presence in the room is ignored
				} else {
					if (chatController != null) {
						String key = getSenderKey(event);
						Object o = chatController.findByName(key);
						if (o != null) {
							Contact contact = findContact(jid);
							if (contact == null) {
								contact = new Contact(jid, null, null, null, 0, null);
							}

							// Type 3 goes to addMember and every other type to addGroupMember. A
							// member missing from the roster gets a temporary Contact.
							if (type == 3) {
								chatController.addMember((ContactGroup) o, contact);
							} else {
								chatController.addGroupMember((ContactGroup) o, contact);
							}
						}
					}
				}
			}
			return;
		} else {
			switch (event.getType()) {
				case 1:
					break;
				case 5: {
					String from = event.getFrom();
					Contact contact = findContact(from);

					// A contact that is already subscribed, or a group-chat address, is answered
					// at once with presence 7. Only other requests are queued for the user.
					boolean subscribed = contact != null && contact.subscription != 0;

					if (contact == null) {
						contact = new Contact(from, null, null, null, 8, null);
					}

					if (!subscribed) {
						if (from.indexOf("@") == -1 && from.endsWith("." + getServerDomain())) {
							activeController.sendPresence(7, contact.address, "0", 0);
						} else {
							// queue the request and let the user decide
							handleSoftKey(3);
							if (eventQueue == null) {
								eventQueue = new Vector();
							}

							// Duplicates are matched with isSameAddress, so a repeated request is
							// queued once and opens the contact screen at most once.
							boolean found = false;
							synchronized (eventQueue) {
								for (int i = 0, size = eventQueue.size(); i < size; i++) {
									Contact c = (Contact) eventQueue.elementAt(i);
									if (c.isSameAddress(contact)) {
										found = true;
										break;
									}
								}
								if (!found) {
									eventQueue.addElement(contact);
								}
							}

							// The screen is not opened while paused2 is set or while an InviteForm
							// in mode 1 is showing.
							if (!found && !paused2) {
								boolean actualContact = true;
								if (currentScreen2 instanceof ContactWizardScreen) {
									if (((ContactWizardScreen) currentScreen2).getMode() == 1) {
										actualContact = false;
									}
								}

								if (actualContact) {
									// The current screen is remembered before the contact screen
									// replaces it.
									pendingScreen = currentScreen;
									openContactScreen(1, contact, false);
								}
							}

							if (rosterView != null) {
								rosterView.reloadNotifications();
							}
						}
					} else {
						activeController.sendPresence(7, contact.address, "0", 0);
					}
					break;
				}
				case 6: {
					activeController.sendPresence(8, event.getFrom(), null, 0);
					break;
				}
				case 7: {
					Contact contact = findContact(event.getFrom());
					if (contact != null && eventQueue != null) {
						synchronized (eventQueue) {
							// Only the first entry with exactly equal address is removed, and only
							// when the sender is in the roster.
							for (int i = 0; i < eventQueue.size(); i++) {
								Contact c = (Contact) eventQueue.elementAt(i);
								if (c.address.equals(event.getFrom())) {
									eventQueue.removeElementAt(i);
									break;
								}
							}
						}
					}

					if (rosterView != null) {
						rosterView.reloadNotifications();
					}
					break;
				}
				case 8: {
					Contact contact = findContact(event.getFrom());
					if (contact != null) {
						// The contact is removed locally before the roster update with value 4 is
						// sent.
						removeContact(contact);
						activeController.sendRosterUpdate(contact.address, null, 4, null);
						if (rosterView != null) {
							rosterView.redrawList();
						}
					}
					break;
				}
				default: {
					String from = event.getFrom();
					Contact contact = findContact(from);
					if (contact != null) {
						contact.updateResource(event.getFrom(), event.getType(), event.getShow(), event.getPriority());
						notifyContactUpdated(contact);
						// Type 3 clears the resource status and type 2 stores its caps. In an open
						// chat, type 3 sets the status only for contact kind 5.
						if (event.getType() == 3) {
							contact.clearStatus(from);
						} else if (event.getType() == 2) {
							String[] caps = event.getCapsExt();
							contact.setStatus(from, caps);
						}

						if (rosterView != null) {
							rosterView.updateItem(contact);
						}

						if (chatController != null && chatController.contains(contact)) {
							if (event.getType() == 3) {
								if (contact.getContactKind() == 5) {
									chatController.setStatus(contact);
								}
							} else if (event.getType() == 2) {
								chatController.clearStatus(contact);
							}
						}
					}
					break;
				}
			}
		}
	}
}
