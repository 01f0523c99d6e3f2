package unnamed;

import com.nimbuzz.Nimbuzz;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class ChatController implements KeyHandler, ControllerEvents,
		StanzaListener, ViewListener, Runnable, PlayerListener {

	public static final char[] symbols;
	public static final Font DEFAULT_FONT;
	public static final Font ITALIC_FONT;
	public static final Font BOLD_FONT;
	public final static Font mediumFont;
	public static final Font LARGE_FONT;
	public static final Font LARGE_FONT2;
	private static MenuList profile;
	private static BoundedHashtable chatManager;
	private static int[] egyptianMaathC;
	private static Player player;
	private static ChatController instance;
	private static Hashtable contacts;
	private static StringBuffer logBuffer;
	private static FileSendScreen eventSink;
	private static ContactWizardScreen chatState;
	private static ChatScreen2 chatController;
	private static TextInputBox alertScreen;
	private static RosterScreen rosterView;
	private static ChatScreen currentScreen;
	private static boolean active2;
	private static boolean paused;
	private static boolean disconnected;
	private static boolean busy2;
	private static SettingsStore idleSession;
	private static MenuList lastProfile;
	private static ChatController displayController;
	private static ChatController chatController2;
	private static Vector chatList;
	private static ChatController currentChat;
	private static Vector messageQueue;
	private static boolean audioFlag;
	private static ChatController activeController;
	private static boolean connecting;
	private static boolean hasPermission;
	private static int protocolVersion = 1;
	private static String lastError;
	private static boolean reconnectPending;
	private static boolean active3;
	private static int hashCounter;
	private static boolean initialized;
	private static boolean cancelled;
	public static StatusScreen conferenceListener;
	public static int largeBaseline;
	public static int largeBoldBaseline;
	public static String pcClientName;
	public static String wapClientName = "nimbuzz-wap";
	public static String capabilities;
	public static int headerOffset;
	public static int clientMode;
	public static String groupChatFeature;
	public static int bodyOffset;
	public static String mobileClientName;
	public static String midpClientName;
	public static int baseline;
	public static String windowsClientName = "nimbuzz-windows";
	public static String webClientName;
	public static int boldBaseline;

	private Timer timer;
	private StanzaListener listener;
	private ChatScreen pendingScreen;
	private Vector outbox;
	private boolean paused2;
	private boolean amrSupported;
	public int statusCode;

	public String conferenceDomain;
	public String deviceModel;

	public ChatController(boolean loadArtifacts) {
		if (currentChat.getScreenWidth() <= 320
				&& currentChat.getScreenWidth() <= 320
				&& (320 < currentChat.getScreenWidth() || currentChat.getScreenWidth() <= 128)
				&& 320 >= currentChat.getScreenHeight()
				&& currentChat.getScreenHeight() <= 128) {
		}

		// Only this model gets baselines at three quarters of each font height. For example, a
		// 16-pixel font gives 12.
		if (currentChat.deviceModel != null
				&& currentChat.deviceModel.toLowerCase().startsWith("nokia6230i")) {
			baseline = DEFAULT_FONT.getHeight() * 3 / 4;
			boldBaseline = BOLD_FONT.getHeight() * 3 / 4;
			headerOffset = mediumFont.getHeight() * 3 / 4 - 1;
			bodyOffset = LARGE_FONT.getHeight() * 3 / 4;
			largeBaseline = LARGE_FONT2.getHeight() * 3 / 4;
			largeBoldBaseline = ITALIC_FONT.getHeight() * 3 / 4;
		}
	}

	/**
	 * The text is wrapped to the width minus the width of "...", and the first line is kept. This
	 * way the result with "..." added fits within width. Text that already fits is returned
	 * unchanged.
	 */
	public static String ellipsize(Font font, int width, String str) {
		String toElli = "...";

		if (font.stringWidth(str) > width) {
			int w = font.stringWidth(toElli);
			String[] strings = wrapText(str, font, width - w, width - w, false);
			return strings[0] + toElli;
		}
		return str;
	}

	/**
	 * Replaces "{0}", "{1}" and so on with args in index order. A key of zero or less gives an
	 * empty string, never null.
	 */
	public static String formatPlaceholders(int key, String[] args) {
		String text = null;

		if (key > 0) {
			String tmpl = loadText(key);

			for (int i = 0; i < args.length; ++i) {
				tmpl = replaceAll(tmpl, "{" + i + "}", args[i]);
			}

			text = tmpl;
		}

		if (text != null) {
			return text;
		}

		return "";
	}

	/**
	 * Keeps only the digits before the last two and the one digit after them. The number is first
	 * left-padded to four digits. For example, 1234 gives "1.2", 123 becomes "0123" and gives
	 * "0.1", and 12345 gives "12.3". Values with fewer than two digits give "0.0".
	 */
	public static String formatVersion(int version) {
		String num = String.valueOf(version);

		int length = num.length();
		if (length < 2) {
			return "0.0";
		}

		if (length < 4) {
			for (int i = 0; i < 4 - length; ++i) {
				num = "0" + num;
			}
		}

		int dotAt = num.length() - 3;

		return num.substring(0, dotAt) + "." + num.substring(dotAt, dotAt + 1);
	}

	public void sendGroupChatMessage(String room, String body) {
		// An empty body is not sent. Group messages use type 3 and go to
		// room@conference.<conferenceDomain>.
		if (body.length() > 0) {
			MessageStanza message = new MessageStanza(room + "@conference."
					+ conferenceDomain, escapeXml(body));
			message.setType(3);
			sendMessage(message);
		}
	}

	public boolean hasOutboxEntry(String name) {
		if (outbox != null) {
			return outbox.contains(name + "." + getDomain());
		}
		return false;
	}

	public void openWebSite() {
		boolean opened = true;
		String url = "http://web." + getDomain();
		try {
			Nimbuzz.getInstance().platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			opened = false;
			showProgressDialog(3, null,
					formatSingle(RosterScreen.TEXT_OPEN_URL_FAILED, url), this);
		}
		// The browser thread starts only when platformRequest did not throw.
		if (opened) {
			new BrowserThread(this).start();
		}
	}

	public void handleVersionUpdate(IqStanza iq, String version) {
		String url;
		// Any missing element or parse failure ends with url left null instead of propagating.
		try {
			XmlElement vm = iq.getChild("vm");
			if (vm != null) {
				XmlElement versionElement = vm.getChild("version");
				if (versionElement != null) {
					url = versionElement.getChild("descriptive_url").getText();
				} else {
					url = null;
				}
			} else {
				url = null;
			}
		} catch (Exception e) {
			url = null;
		}
		// conferenceDomain is overwritten with the parsed URL even when that URL is null. The
		// update dialog appears only when a URL was found.
		conferenceDomain = url;
		if (conferenceDomain != null) {
			showProgressDialog(14, null,
					formatSingle(RosterScreen.TEXT_UPDATE_AVAILABLE, version), this);
		}
	}

	public static String getVersionString(IqStanza iq) {
		try {
			XmlElement vm = iq.getChild("vm");
			if (vm != null) {
				XmlElement version = vm.getChild("version");
				if (version != null) {
					XmlElement major = version.getChild("major");
					XmlElement minor = version.getChild("minor");
					XmlElement build = version.getChild("build");
					// A missing major, minor or build child throws inside the try, so the method
					// returns null.
					return major.getText() + "." + minor.getText() + "."
							+ build.getText();
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public void startLogin(KeyHandler parent, boolean pause) {
		// A pending reconnect forces the login dialog whatever pause is, and the flag is consumed
		// so it applies only once.
		if (reconnectPending) {
			active2 = true;
			reconnectPending = false;
		} else {
			active2 = pause;
		}

		connecting = false;
		disconnected = false;
		initialized = true;

		// The listener is set before startRequest so that replies to this request reach
		// currentChat.
		activeController.listener = currentChat;

		if (parent == null) {
			parent = rosterView;
		}

		if (active2) {
			String label = loadText(RosterScreen.TEXT_LOGIN_MESSAGE);
			showDialogWithTitle(1, null, loadText(RosterScreen.TEXT_LOGIN_TITLE),
					label, parent);
		}

		activeController.startRequest();
	}

	private void setClientMode(int mode) {
		// Modes 0 and 1 use the long client names and protocol 1, and mode 2 uses the short names
		// and protocol 2. Any other mode leaves the names unchanged but still refreshes the
		// display.
		switch (clientMode = mode) {
		case 0:
		case 1:
			wapClientName = "nimbuzz-wap";
			windowsClientName = "nimbuzz-windows";
			midpClientName = "nimbuzz-midp";
			groupChatFeature = "groupchat-v1";
			webClientName = "nimbuzz-web";
			pcClientName = "nimbuzz-pc";
			mobileClientName = "nimbuzz-mobile";
			// This must come after midpClientName and groupChatFeature are assigned, because it is
			// built from their new values.
			capabilities = midpClientName + " " + groupChatFeature;
			setProtocolVersion(1);
			break;
		case 2:
			wapClientName = "nwp";
			windowsClientName = "nw";
			midpClientName = "nmp";
			groupChatFeature = "gc1";
			webClientName = "nwb";
			pcClientName = "np";
			mobileClientName = "nm";
			capabilities = midpClientName + " " + groupChatFeature;
			setProtocolVersion(2);
			break;
		}

		displayController.refreshDisplay();
	}

	public static void setProtocolVersion(int version) {
		protocolVersion = version;

		// Version 1 maps to XmlElement mode 0 and version 2 to mode 1. Other versions are stored,
		// but the XML mode is left unchanged.
		switch (version) {
		case 1:
			XmlElement.setMode(0);
			return;
		case 2:
			XmlElement.setMode(1);
			break;
		}
	}

	private String getChoiceText(int type, boolean isEvent) {
		String text;
		if (isEvent == false) {
			text = loadText(RosterScreen.TEXT_REASON_LABEL);
		} else {
			text = loadText(RosterScreen.TEXT_EVENT_LABEL);
		}

		switch (type) {
		case 1:
			return formatSingle(RosterScreen.TEXT_CHOICE_FIRST, text);
		case 2:
			return loadText(RosterScreen.TEXT_CHOICE_SECOND);
		}

		return "";
	}

	public static String formatSingle(int key, String param) {
		String text = loadText(key);

		if (text != null) {
			text = replaceAll(text, "{0}", param);
		}

		if (text != null) {
			return text;
		}

		return "";
	}

	public static String getEmailAddress(IqStanza iq) {
		XmlElement element = iq.getChild("query");
		if (element != null) {
			XmlElement email = element.getChild("email");
			if (email != null) {
				String email2 = email.getText();

				if (email2 != null) {
					email2 = email2.trim();
				}

				return email2;
			}
		}

		return null;
	}

	/**
	 * Lookup ignores case and drops any resource after '/', so "User@host/res" finds the entry
	 * stored as "user@host".
	 */
	public Contact findContact(String jid) {
		if (jid != null) {
			String bareJid = jid.toLowerCase();
			int slash = bareJid.indexOf("/");
			if (slash != -1) {
				bareJid = bareJid.substring(0, slash);
			}
			Object entry = contacts.get(bareJid);
			if (entry != null) {
				return (Contact) entry;
			}
		}
		return null;
	}

	/**
	 * Returns the value of a "key=value" pair when its key matches.
	 */
	private static String getParameterValue(String key, String pair) {
		int separator = pair.indexOf("=");
		if (separator > -1 && !pair.equals("")) {
			String name = pair.substring(0, separator);
			String value = pair.substring(separator + 1);
			if (name.equals(key)) {
				return value;
			}
		}
		return null;
	}

	public ContactGroup findGroup(String name) {
		if (chatList != null && chatList.size() != 0) {
			for (int i = 0; i < chatList.size(); i++) {
				ContactGroup group = (ContactGroup) chatList.elementAt(i);
				if (group.name.equals(name)) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing unless the contact is in the map. When it is, it is removed from every group as
	 * well.
	 */
	public void removeContact(Contact contact) {
		if (contact != null && contacts != null
				&& contacts.get(contact.address) != null) {
			contacts.remove(contact.address);
			int size = chatList.size();
			for (int i = 0; i < size; i++) {
				((ContactGroup) chatList.elementAt(i)).removeContact(contact);
			}
		}
	}

	public void addContactToGroups(Contact contact) {
		int size = chatList.size();
		for (int i = 0; i < size; i++) {
			((ContactGroup) chatList.elementAt(i)).addContact(contact);
		}
	}

	public void initMainMenu() {
		if (rosterView == null) {
			rosterView = new RosterScreen();
			rosterView.reloadNotifications();
			rosterView.initialize();
		} else {
			rosterView.setFocusIndex(-1);
		}
		currentScreen = rosterView;
	}

	/**
	 * Sets statusCode on activeController, not on this instance. It sets 1 or 2 for matching
	 * preferredY values and leaves it unchanged otherwise.
	 */
	private void applyAccountState() {
		if (profile.preferredY > 0) {
			if (profile.preferredY == 1) {
				activeController.statusCode = 1;
				return;
			}
			if (profile.preferredY == 2) {
				activeController.statusCode = 2;
			}
		}
	}

	public void onPendingSync() {
		if (statusCode == 1)
			showPrompt(3, null, null, 0);
	}

	/**
	 * The reference is dropped before System.gc() so that the screen can be collected.
	 */
	public void releaseAlert() {
		if (alertScreen != null) {
			alertScreen = null;
			System.gc();
		}
	}

	/**
	 * While connecting, settings are saved and the session disconnects. Otherwise, the application
	 * quits.
	 */
	public void onLogoutRequested() {
		if (connecting) {
			SettingsStore.save(instance);
			disconnect(true, false);
			return;
		}
		Nimbuzz.quit();
	}

	/**
	 * When disconnected, the app quits. Otherwise, a busy call before the first login returns
	 * without logging in.
	 */
	public void setBusy(boolean busy) {
		connecting = false;

		if (disconnected == false) {
			if (busy == true && !initialized) {
				return;
			}

			this.prepareLogin();
			startLogin(this, false);
		} else {
			Nimbuzz.quit();
		}
	}

	public void handleSoftKey(int key) {
		switch (key) {
		case 1:
			if (alertScreen != null && alertScreen.isShown()) {
				break;
			}
			showMainScreen();
			return;
		case 2:
			if (alertScreen == null || alertScreen.isShown() == false) {
				showMainScreen();
			}
			if (profile.height > 0) {
				chatController2.updateBadge("chat", profile.height);
			}
			if (profile.y > 0) {
				goToItem(profile.y);
				return;
			}
			break;
		case 3:
			if (profile.layout > 0) {
				chatController2.updateBadge("chat", profile.layout);
			}
			if (profile.contentHeight > 0) {
				goToItem(profile.contentHeight);
			}
			break;
		}

	}

	public void showHomeScreen() {
		paused2 = false;

		if (chatController != null && chatController.getMessages() != null
				&& chatController.getMessages().size() > 0) {
			resumeCurrent();
		} else {
			shutdown();
		}

		Contact contact;
		if ((contact = firstPending()) == null) {
			return;
		}

		// Remembers the current screen before the contact dialog replaces it.
		pendingScreen = currentScreen;
		showContactDialog(1, contact, false);
	}

	public void addChatMessage(Contact from, String content, String group,
			int upc) {
		// A value of -1 means no chat state is given. The state is applied even when there is no
		// message text.
		if (upc != -1 && chatController != null) {
			chatController.chatState(from, upc);
		}

		if (content == null || content.length() <= 0) {
			return;
		}

		this.switchIfIdle(from);
		chatController.addMessage(from, from.displayName, content, group);
	}

	public void showProgressDialog(int type, Contact contact, String contactJid,
			KeyHandler parent) {
		// The previous status screen is told to update before it is dropped, so only one
		// StatusScreen is held at a time.
		if (conferenceListener != null) {
			conferenceListener.updateContentHeight();
			conferenceListener = null;
		}

		conferenceListener = new StatusScreen(type, contact, contactJid, parent);
		conferenceListener.initialize();
		showScreen(conferenceListener);
	}

	public void showDialogWithTitle(int type, Contact contact, String title,
			String content, KeyHandler parent) {
		if (conferenceListener != null) {
			conferenceListener.updateContentHeight();
			conferenceListener = null;
		}

		conferenceListener = new StatusScreen(type, contact, title, content,
				parent);

		conferenceListener.initialize();
		showScreen(conferenceListener);
	}

	/**
	 * Only event 1, or event 2 with reason 0, 1 or 2, produces a message. Any other combination
	 * does nothing.
	 */
	public synchronized void handleConfirmChoice(int event, int reason) {
		String eventLabel = getChoiceText(event, true);
		String expString = getChoiceText(reason, false);

		if (event == 1) {
			profile.enabled = true;
			SettingsStore.save(profile);
			conferenceListener.updateContentHeight();
			this.buildConfirmMessage(eventLabel, expString, 30, false, event,
					reason);
		} else if (event == 2 && reason == 0) {
			this.buildConfirmMessage(eventLabel, expString, 29, true, event,
					reason);
		} else if (event == 2 && reason == 1) {
			// preferredY is applied to statusCode before the profile is saved, so statusCode
			// matches what is stored.
			profile.enabled = true;
			profile.preferredY = 2;
			applyAccountState();
			SettingsStore.save(profile);
			conferenceListener.updateContentHeight();
			this.buildConfirmMessage(eventLabel, expString, 30, true, event,
					reason);
		} else if (event == 2 && reason == 2) {
			conferenceListener.updateContentHeight();
			this.buildConfirmMessage(eventLabel, expString, 31, true, event,
					reason);
		}
	}

	public void showRequestEvent(int transition, Vector channel,
			boolean incoming, Contact contact) {
		eventSink = null;
		eventSink = new FileSendScreen(transition, channel, incoming, contact);

		// The profile.tall flag is saved so that the notice for transitions 8 and 10 is shown only
		// once. Later requests go straight to the pending dialog.
		if (profile.tall == false
				&& (transition == 8 || transition == 10)) {
			profile.tall = true;
			SettingsStore.save(profile);
			String loading = loadText(RosterScreen.TEXT_REQUEST_FIRST_NOTICE);
			showProgressDialog(7, null, loading, this);
		} else {
			showPendingDialog();
		}
	}

	public void showControllerEvent(int eventType, ChatController resource,
			int statusCode) {
		eventSink = null;
		eventSink = new FileSendScreen(eventType, resource, statusCode);
		showPendingDialog();
	}

	public void showTransition(int eventType, ChatController event) {
		eventSink = null;
		eventSink = new FileSendScreen(eventType, event);
		showPendingDialog();
	}

	public void showAccountScreen(int selector, ContactGroup group) {
		ContactGroupEditor setting = new ContactGroupEditor(selector, group);
		setting.initialize();
		currentScreen = setting;
		showScreen(setting);
	}

	public void showObjectScreen(int selector, Object group) {
		LoginForm ps = new LoginForm(selector, group);
		ps.initialize();
		currentScreen = ps;
		showScreen(ps);
	}

	public void showBooleanScreen(int selector, boolean useTransition) {
		ProfileListScreen profileList = new ProfileListScreen(selector,
				useTransition);
		profileList.initialize();
		currentScreen = profileList;
		showScreen(profileList);
	}

	public void sendChatMessage(String to, String body) {
		MessageStanza message = new MessageStanza(to, escapeXml(body));
		message.setType(1);
		sendMessage(message);
	}

	public void sendMultiMessage(String[] targets, String body) {
		MessageStanza message = new MessageStanza(targets, escapeXml(body),
				conferenceDomain);
		message.setType(1);
		sendMessage(message);
	}

	/**
	 * Only the first call schedules the task, and later intervals are ignored. The first run
	 * happens at once, with a delay of 0.
	 */
	public void startTimer(long interval) {
		if (timer == null) {
			timer = new Timer();
			CycleTask timerTask = new CycleTask(this);
			timer.schedule(timerTask, 0L, interval);
		}
	}

	public void buildConfirmMessage(String ref, String ref2, int j, boolean b2,
			int event, int reason) {
		StringBuffer buffer = new StringBuffer();
		if (event == 0)
			buffer.append(formatSingle(RosterScreen.TEXT_EVENT_NONE, ref));
		else if (event == 2)
			buffer.append(formatSingle(RosterScreen.TEXT_EVENT_SECOND, ref));
		else
			buffer.append(ref);

		if (b2) {
			buffer.append("\n\n");
			if (reason == 0)
				buffer.append(formatSingle(RosterScreen.TEXT_REASON_NONE, ref2));
			else if (reason == 2)
				buffer.append(formatSingle(RosterScreen.TEXT_REASON_SECOND, ref2));
			else
				buffer.append(ref2);
		}
		// Dialog type 31 always gets the extra confirmation note, and the reason text is added
		// only when b2 is set.
		if (j == 31) {
			buffer.append("\n\n");
			buffer.append(loadText(RosterScreen.TEXT_CONFIRM_NOTE));
		}

		showProgressDialog(j, null, buffer.toString(), this);
	}

	/**
	 * Returns the run of decimal digits that starts at the given index.
	 */
	public static String readDigits(String text, int start) {
		StringBuffer buffer = new StringBuffer();
		while (start < text.length()) {
			char ch = text.charAt(start);
			if (ch < '0' || ch > '9') {
				break;
			}
			start++;
			buffer.append(ch);
		}
		return buffer.toString();
	}

	public static String getChildText(IqStanza iq, String tagName) {
		try {
			XmlElement field = iq.getQuery();

			if (field != null) {
				XmlElement element = field.getChild(tagName);
				if (element != null) {
					String text = element.getText();
					return text;
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isRegistered(IqStanza iq) {
		try {
			XmlElement query = iq.getQuery();

			if (query != null && query.getChild("registered") != null) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isRosterResult(IqStanza iq) {
		XmlElement element = iq.getQuery();

		if (element != null) {
			return element.getAttribute("xmlns").equals("jabber:iq:roster");
		}

		return false;
	}

	public static boolean isRosterHashResult(IqStanza iq) {
		XmlElement element = iq.getQuery();

		if (element != null) {
			String ns = element.getAttribute("xmlns");
			if (ns != null && ns.equals("http://nimbuzz.com/protocols/rosterhash")) {
				return true;
			}
		}

		return false;
	}

	public static String getUrlAttribute(IqStanza response) {
		XmlElement element = response.getChild("get");

		if (element != null) {
			return element.getAttribute("url");
		}

		return null;
	}

	public static boolean isCompressionNamespace(XmlElement element) {
		String ns = element.getAttribute("xmlns");
		if (ns != null && ns.equals("http://jabber.org/protocol/compress")) {
			return true;
		}
		return false;
	}

	public static boolean isInviteSmsResult(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null && id.equals("Nimbuzz_Invite_SendSMS")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isRegistrationResult(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null && id.equals("Nimbuzz_GetRegistration")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isUpdateEmailResult(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null && id.equals("Nimbuzz_UpdateEmail")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isServiceDiscoveryResult(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null && id.equals("Nimbuzz_ServiceDiscovery")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isDeleteFileResult(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null && id.startsWith("Nimbuzz_FT_DeleteFile")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isGetFileLinkResult(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null && id.startsWith("Nimbuzz_FT_GetFileLink")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isInitIbbResult(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null && id.startsWith("Nimbuzz_FT_InitIBB")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isPacketDataResult(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null && id.startsWith("Nimbuzz_FT_PacketData")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isStreamInitiationResult(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null && id.startsWith("Nimbuzz_FT_StreamInitiation")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isCloseIbbResult(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null && id.startsWith("Nimbuzz_FT_CloseIBB")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isStoreFileListResult(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null && id.startsWith("Nimbuzz_FT_StoreFileList")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the text after the last '_', so "Nimbuzz_FT_PacketData_42" gives "42". An id without
	 * '_' gives null.
	 */
	public static String getIdSuffix(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null) {
			int lastUnderscoreIndex = id.lastIndexOf('_');

			if (lastUnderscoreIndex != -1) {
				return id.substring(lastUnderscoreIndex + 1);
			}
		}

		return null;
	}

	public static Image scaleImageDown(Image img, int divide) {
		if (img != null) {
			int h = img.getHeight();
			int w = img.getWidth();

			Image buffer = Image.createImage((w / divide), h);
			Graphics bufferG = buffer.getGraphics();

			bufferG.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);

			return buffer;
		} else {
			return null;
		}
	}

	public static String getHash(IqStanza iq) {
		XmlElement element = iq.getQuery();

		if (element != null) {
			XmlElement hash = element.getChild("hash");
			if (hash != null) {
				return hash.getText();
			}
		}
		return null;
	}

	public static String getErrorText(IqStanza response) {
		XmlElement error = response.getChild("error");

		if (error != null) {
			XmlElement text = error.getChild("text");

			if (text != null) {
				return text.getText();
			}
		}

		return null;
	}

	/**
	 * Returns -1 when there is no error element or no code. A non-numeric code makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public static int getErrorCode(XmlElement args) {
		XmlElement error = args.getChild("error");

		if (error != null) {
			String code = error.getAttribute("code");
			if (code != null) {
				return Integer.parseInt(code);
			}
		}

		return -1;
	}

	public static boolean isBlank(String check) {
		if (check == null || check.trim().equals("")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isValidEmail(String value) {
		if (value == null || value.trim().equals("")) {
			return false;
		}

		value = value.trim();
		if (value.indexOf(" ") != -1) {
			return false;
		}

		if (value.indexOf("@") != -1) {
			String leftPart = value.substring(value.indexOf("@") + 1);

			if (leftPart == null
					|| (leftPart.indexOf("@") == -1 && leftPart.indexOf(".") != -1)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Matching ignores case, so "image/JPEG" gives "jpg". Types that are not recognised default to
	 * "png".
	 */
	public static String getImageExtension(String contentType) {
		if (contentType.toLowerCase().indexOf("jpg") != -1
				|| contentType.toLowerCase().indexOf("jpeg") != -1) {
			return "jpg";
		} else if (contentType.toLowerCase().indexOf("gif") != -1) {
			return "gif";
		} else {
			return "png";
		}
	}

	/**
	 * Picks one snapshot encoding from the platform property. PNG is preferred over jpg, and jpg
	 * over jpeg. If none of these names appear, the first "encoding=" entry is used.
	 */
	public static String getSnapshotEncoding() {
		String encoding = System.getProperty("video.snapshot.encodings");

		int firstLoc = encoding.indexOf("encoding=");
		if (encoding.indexOf("png") != -1) {
			firstLoc = encoding.indexOf("encoding=png");

			if (firstLoc == -1) {
				firstLoc = encoding.indexOf("encoding=image/png");
			}
		} else if (encoding.indexOf("jpg") != -1) {
			firstLoc = encoding.indexOf("encoding=jpg");

			if (firstLoc == -1) {
				firstLoc = encoding.indexOf("encoding=image/jpg");
			}
		} else if (encoding.indexOf("jpeg") != -1) {
			firstLoc = encoding.indexOf("encoding=jpeg");

			if (firstLoc == -1) {
				firstLoc = encoding.indexOf("encoding=image/jpeg");
			}
		}

		// The value runs from just after the chosen "encoding=" to the next "encoding=", or to the
		// end if there is none. For example, "encoding=png encoding=jpeg" gives "png".
		int loc = encoding.indexOf("encoding=", firstLoc
				+ "encoding=".length());

		if (loc == -1) {
			encoding = encoding.substring(firstLoc + "encoding=".length()).trim();
		} else {
			encoding = encoding.substring(firstLoc + "encoding=".length(), loc)
					.trim();
		}
		return encoding;
	}
}
