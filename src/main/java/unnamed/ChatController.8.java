package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class ChatController implements KeyHandler, ControllerEvents, StanzaListener, ViewListener, Runnable, PlayerListener {

	public static final char[] symbols;

	public static final Font DEFAULT_FONT;

	public static final Font ITALIC_FONT;

	public static final Font BOLD_FONT;

	public static final Font mediumFont;

	public static final Font LARGE_FONT;

	public static final Font LARGE_FONT2;

	private static SettingsStore account;

	private static MenuList profile;

	private static Player player;

	private static ChatController instance;

	private static Hashtable contacts;

	private static FileSendScreen eventSink;

	private static ContactWizardScreen chatState;

	private static ChatScreen2 chatController;

	private static TextInputBox alertScreen;

	private static RosterScreen rosterView;

	private static AccountSetupScreen menuHandler;

	private static ChatScreen currentScreen;

	private static boolean active2;

	private static boolean initialized;

	private static boolean disconnected;

	private static int pollCount;

	private static boolean busy2;

	private static SettingsStore idleSession;

	private static MenuList lastProfile;

	private static ChatController displayController;

	private static Vector eventQueue;

	private static ChatScreen currentScreen2;

	private static ChatController chatController2;

	private static Vector chatList;

	private static int[] greenGradient;

	private static boolean inProgress;

	private static ChatController currentChat;

	private static Vector messageQueue;

	private static int[] grayGradient;

	private static ChatController activeController;

	private static int[] decodeKeys;

	private static boolean connecting;

	private static boolean hasPermission;

	private static int protocolVersion = 1;

	private static boolean reconnectPending;

	private static boolean paused;

	private static int screenMode;

	private static boolean silent;

	private static boolean cancelled;

	public static StatusScreen conferenceListener;

	public static int largeBaseline;

	public static int largeBoldBaseline;

	public static String pcClientName;

	public static int keyLeft;

	public static String defaultClientName;

	public static int[] keyCodes;

	public static int headerOffset;

	public static int spacing;

	public static String clientName;

	public static int clientMode;

	public static int bodyOffset;

	public static int baseline;

	public static String windowsClientName = "nimbuzz-windows";

	public static int keyRight;

	public static int boldBaseline;

	private Display display;

	private ScreenCanvas gameKeyMap;

	private Image image;

	private Nimbuzz midlet;

	private Timer timer;

	private Contact currentContact;

	private Vector pendingList;

	private XmppStream chatChannel;

	private MessageSenderThread rosterView2;

	private IntCallback notifier;

	private StanzaListener listener;

	private ViewListener callback;

	private boolean active;

	private StatusScreen screen;

	private ChatScreen2 chatScreen;

	private Contact selectedContact;

	private SettingsStore accountStore;

	private ChatScreen pendingScreen;

	private Vector outbox;

	private boolean retrying;

	public boolean busy;

	public int screenState;

	public long fileSize;

	public String jid;

	public String date;

	public String fromJid;

	public int statusCode;

	public String conferenceDomain;

	public String displayName;

	public int index;

	public boolean fullscreen;

	public String deviceModel;

	public Image loadImage(String fileName) {
		try {
		    // The file name gets a leading "/" and a ".png" suffix. A missing resource gives null
		    // rather than an exception.
		    return Nimbuzz.createImage(new StringBuffer().append("/").append(fileName).append(".png").toString());
		} catch (IOException e) {
		    return null;
		}
    }

	public Image getImage() {
		if(image == null)
			image = loadImage("dialog-wait");
		return image;
	}

	public void start() {
		// A busy controller is being resumed, so only the keep-alive is sent. Full start-up runs
		// only on the first start.
		if(busy) {
			busy = false;
			activeController.sendKeepAlive();
		} else {
			try {
				// This probes whether the platform can decode UTF-8. The result is kept in
				// initialized, which isPaused reports.
				new String("test".getBytes(), "UTF-8");
				initialized = true;
			} catch(UnsupportedEncodingException e) {
				initialized = false;
			}
			// The profile and the shared instance must be loaded before the client name is copied,
			// state is reset and the roster is filled.
			getProfile();
			getInstance();
			copyClientName();
			reset();
			loadRoster(SettingsStore.loadContacts(), false);
			checkConnection();
		}
		// Both branches end with the roster view shown.
		display.setCurrent(gameKeyMap);
	}

	public static String escapePlus(String s) {
    		// Only a leading "+" is replaced, so "+123" becomes "%2B123".
    		return s.startsWith("+") ? new StringBuffer().append("%2B").append(s.substring(1)).toString() : s;
	}

	private static String toUtf8(String s) {
		try {
			// null is returned as is. Any decoding failure returns the input unchanged.
			return s == null ? s : new String(s.getBytes(), "UTF-8");
		} catch(Exception e) {
			return s;
		}
	}

	public void startPlayer() {
		try {
    		if(currentChat.fileExtension != null) {
    			// busy2 keeps the player from being started a second time. Media errors are
    			// swallowed, so playback failure stays silent.
    			if(player != null && !busy2) {
    				player.start();
    				busy2 = true;
    			}
    		} else {
    			// Without a file extension there is no player to use, so the system info sound
    			// plays instead.
    			AlertType.INFO.playSound(currentChat.display);
    		}

		} catch(MediaException e) {}
	}

	public ChatController(String jid, boolean flag, String conferenceDomain, String fileSizeText, String displayName) {
		this(jid, flag, conferenceDomain, 0, displayName);
		// A null text keeps the 0 set by the delegated constructor. Unparsable text also gives 0.
		if(fileSizeText != null) {
			try {
				fileSize = Long.parseLong(fileSizeText);
			} catch(NumberFormatException e) {
				fileSize = 0;
			}
		}
	}

	public void beginPlayback(String fileType, int volumeLevel) {
    		// busy is set before the sound is prepared, so start() later takes the resume path.
    		busy = true;
    		if(currentChat.fileExtension != null) {
    			playSound(fileType);
    		}
    		setVolume(volumeLevel);
    		startPlayer();
	}

	public void applyFrom(Hashtable conferenceData) {
		Object from = conferenceData.get("from");
		if(from != null)
			conferenceDomain = (String)from;
		if(clientMode != 0)
			markBusy();
	}

	public void setActiveFlags(boolean disconnectedFlag, boolean silentFlag) {
		// silent is always stored. disconnected changes only while an active controller is busy.
		silent = silentFlag;
		if(activeController != null && activeController.busy) {
			disconnected = disconnectedFlag;
			if(disconnectedFlag) {
				ChatController controller = activeController;
				// The timer is cancelled before the session closes, so no scheduled task runs
				// against a closed session.
				if(controller.timer != null) {
					controller.timer.cancel();
				}
				controller.closeSession();
				controller.pause();
				return;
			}
			activeController.pause();
			return;
		}
		// With no busy controller, a disconnect request exits the application.
		if(disconnectedFlag) {
			Nimbuzz.exit();
		}
	}

	public void paint(Graphics graphics) {
		if(currentScreen2 != null) {
		    int scrollThumb = currentScreen2.getScrollThumb();
		    // The thumb height is recomputed on every paint. Layout is redone only when it
		    // changes, because the scrollbar width depends on whether a thumb is shown.
		    currentScreen2.setScrollThumb(currentScreen2.computeScrollThumbHeight());
		    if(currentScreen2.getScrollThumb() != scrollThumb) {
    			if(currentScreen2.getScrollThumb() > 0) {
    				ChatScreen.setScrollbarWidth(5);
    			} else {
    				ChatScreen.setScrollbarWidth(0);
    			}
    			currentScreen2.layoutItems();
		    }
			currentScreen2.paint(graphics);
		}
	}

	private void appendString(Vector vector, String text) {
		// Both branches append at the end. An empty vector just takes the first element.
		if (vector.size() == 0)  {
			vector.addElement(text);
			return;
		}
		vector.insertElementAt(text, vector.size());
	}

	public void removeObject(Object object) {
		// The screen is created and initialised lazily on the first removal.
		if(chatController == null) {
			chatController = new ChatScreen2();
			chatController.init();
		}
		chatController.remove(object);
	}

	public void applySoftKeys(String[] softkeys) {
			// Only a 5-entry array is read. Entries 3 and 4 carry "LSK:" and "RSK:" prefixes, so
			// "LSK:-6" sets keyLeft to -6. A non-numeric suffix throws NumberFormatException.
			if(softkeys.length == 5) {
		    if(softkeys[3].startsWith("LSK:")) {
			    keyLeft = Integer.parseInt(softkeys[3].substring(4));
		    }
		    if(softkeys[4].startsWith("RSK:")) {
			    keyRight = Integer.parseInt(softkeys[4].substring(4));
		    }
		    }
	}

	public void loadRoster(Contact[] values) {
		if(active2 && conferenceListener != null) {
			conferenceListener.update();
		}
		loadRoster(values, false);
	}

	public static int totalKeyCodesSkipTwo() {
		int s = 0;
		// Index 2 is left out of the sum. For {1, 2, 3, 4} this gives 7, while totalKeyCodes gives
		// 10.
		for(int i = 0; i < keyCodes.length; i++) {
			if(i != 2) {
				s += keyCodes[i];
			}
		}
		return s;
	}

	public static int totalKeyCodes() {
		int s = 0;
		for(int i = 0; i < keyCodes.length; i++) {
			s += keyCodes[i];
		}
		return s;
	}

	public static int getCurrentFontSize() {
		if(ChatScreen.isReady()) {
			return ChatScreen.getFontIndex();
		}
		int index = 1;
		if(SettingsStore.getProfile() != null) {
			index = SettingsStore.getProfile().fontSize;
		}
		// A stored size of 0 is treated as unset and mapped to 1. Without a profile the default is
		// also 1.
		return index != 0 ? index : 1;
	}

	public static int getDefaultPadding() {
    		if(SoundPlayer.isAvailable()) {
    			return SoundPlayer.getPadding();
    		}
    		int index = 1;
    		if(SettingsStore.getProfile() != null) {
    			index = SettingsStore.getProfile().padding;
    		}
    		// As with the font size, 0 or a missing profile gives 1.
    		return index != 0 ? index : 1;
	}

	public static Font getFontBySize(int size) {
		switch (size) {
			case 1:
				return LARGE_FONT;
			case 2:
				return BOLD_FONT;
			case 3:
				return ITALIC_FONT;
		}
		// Sizes outside 1..3 give null.
		return null;
	}

	public static Font getFontByIndex(int index) {
		switch (index) {
			case 1:
				return mediumFont;
			case 2:
				return DEFAULT_FONT;
			case 3:
				return LARGE_FONT2;
		}
		// Indexes outside 1..3 give null.
		return null;
	}

	public static int baselineFor(Font font) {
		int baseline = ChatController.baseline;
		// Fonts are matched by identity against the shared constants. Any other font, null
		// included, falls back to bodyOffset.
		if(font == DEFAULT_FONT) {
			baseline = ChatController.baseline;
		} else if(font == BOLD_FONT) {
			baseline = boldBaseline;
		} else if(font == LARGE_FONT2) {
			baseline = largeBaseline;
		} else if(font == ITALIC_FONT) {
			baseline = largeBoldBaseline;
		} else if(font == mediumFont) {
			baseline = headerOffset;
		} else {
			baseline = bodyOffset;
		}
		return baseline;
	}

	public boolean isNotMode5() {
    	return index != 5;
	}

	public static boolean isLongString(String s) {
    	return s != null && s.length() > 8;
	}

	public static boolean isKnownResult(IqStanza iq) {
		return isRosterResult(iq) ||
              isCompressionResult(iq) ||
              isRegisteredResult(iq) ||
              isVersionResult(iq) ||
              isRosterHashResult(iq) ||
              isServiceResult(iq);
	}

	public MenuList getProfile() {
		if(profile == null) {
			profile = SettingsStore.getProfile();
			if(profile == null) {
				profile = new MenuList(false, false);
			}
		}
		return profile;
	}

	public ChatController getInstance() {
		if(instance == null) {
			instance = SettingsStore.getController();
			if(instance == null) {
				instance = new ChatController();
			}
		}
		return instance;
	}

	public Contact[] getContactArray() {
		// The count is taken twice. The array fill assumes contacts does not change size between
		// these reads.
		Contact[] array = new Contact[contacts.size()];
        Enumeration mergedEnum = contacts.elements();
		int size = contacts.size();
        for(int i = 0; i < size; i++) {
        	array[i] = (Contact)mergedEnum.nextElement();
        }
		return array;
	}

	public static String getEventFrom(PresenceStanza event) {
    		String from;
    		// Protocol version 2 carries the sender in the short attribute "f".
    		if(protocolVersion == 2) {
    			from = event.getAttribute("f");
    		} else {
    			from = event.getAttribute("from");
    		}
    		// Only the part before "@" is kept, so "user@host" gives "user". A value without "@"
    		// makes substring throw.
    		return from.substring(0, from.indexOf("@"));
	}

	public static String getSenderName(MessageStanza message) {
		String from = message.getAttribute("from");
		return from.substring(0, from.indexOf("@"));
	}

	public static String getDeviceModel(ChatController controller) {
		return controller.deviceModel;
	}

	public String getDeviceModelName() {
		return deviceModel;
	}

	public String getConferenceDomain() {
		return conferenceDomain;
	}

	public ScreenCanvas getRosterView() {
		return gameKeyMap;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isActive() {
		// This returns busy, not active. The active flag is read through isActiveOf.
		return busy;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public static int getStatusCodeOf(ChatController controller) {
		return controller.statusCode;
	}

	public static int getStatusCodeFor(ChatController controller) {
		return controller.statusCode;
	}

	public static boolean isActiveOf(ChatController controller) {
		return controller.active;
	}

	public static Contact getCurrentContactOf(ChatController controller) {
		return controller.currentContact;
	}

	public static String getJidOf(ChatController controller) {
		return controller.jid;
	}

	public static ViewListener getCallbackOf(ChatController controller) {
		return controller.callback;
	}

	public static XmppStream getChatChannelOf(ChatController controller) {
		return controller.chatChannel;
	}

	public static Vector getPendingListOf(ChatController controller) {
		return controller.pendingList;
	}

	public void clearRosterView() {
		rosterView = null;
	}

	public static void setCancelled(boolean flag) {
		cancelled = flag;
	}

	public void setHasPermission(boolean hasPermission) {
		ChatController.hasPermission = hasPermission;
	}

	public void setReconnectPending(boolean flag) {
		reconnectPending = flag;
	}

	public void setCurrentScreen(ChatScreen screen) {
		currentScreen = screen;
	}

	public void setCurrentScreenAndRefresh(ChatScreen screen) {
		currentScreen2 = screen;
		requestRepaint();
	}

	public void showRosterView() {
    		display.setCurrent(gameKeyMap);
    		requestRepaint();
	}

	public void createRosterView() {
		gameKeyMap = new ScreenCanvas(this);
		display.setCurrent(gameKeyMap);
	}

	public void requestRepaint() {
		gameKeyMap.repaint();
	}

	public int getRosterWidth() {
		return gameKeyMap.getContentWidth();
	}

	public int getRosterHeight() {
		return gameKeyMap.getContentHeight();
	}

	public void copyClientName() {
		clientName = defaultClientName;
	}

	public void refreshRoster() {
		rosterView.refresh();
	}

	public void retryActive() {
		activeController.startSending();
	}

	public void startSending() {
    		statusCode = 1;
    		new Thread(new SendTask(this, null)).start();
	}

	public ChatController(SettingsStore store) {
		accountStore = store;
		// accountStore is assigned before the thread starts, so run() sees it.
		new Thread(this).start();
	}

	public ChatController(String jid, boolean flag, String conferenceDomain, long fileSize, String displayName) {
    	this.jid = jid;
    	this.conferenceDomain = conferenceDomain;
    	this.fileSize = fileSize;
    	this.displayName = displayName;
	}

	public ChatController(ChatController parent, ViewListener viewListener) {
		// This sets defaults for a child controller. Its parent becomes the shared display
		// controller.
		conferenceDomain = "nimbuzz.com";
		statusCode = 1;
		deviceModel = "o.nimbuzz.com";
		displayController = parent;
		callback = viewListener;
		outbox = new Vector();
	}

	public void startSession(String jid, Contact contact) {
		// Old session state is cleared first. The sender thread starts last, after jid, contact
		// and pendingList are set, so it never sees them unset.
		resetSession();
		active = false;
		this.jid = jid;
		currentContact = contact;
		pendingList = new Vector();
		rosterView2 = new MessageSenderThread(this);
		rosterView2.start();
	}

	public void showOptions(int mode) {
		// The current profile is copied into lastProfile before the options screen opens. This
		// requires profile to be loaded already, as start() does.
		lastProfile = new MenuList(profile.showOffline, profile.showGroups, profile.soundEnabled,
				profile.vibrationEnabled, profile.autoAway, profile.awayTimeout, profile.showAvatars,
				profile.showStatusMessages, profile.language, profile.skin, profile.backlight,
				profile.fullscreenMode, profile.keepAlive, profile.autoLogin, profile.savePassword,
				profile.rememberUser, profile.messageTone, profile.fontSize, profile.padding,
				profile.timestamps, profile.groupChats, profile.notifyOnline, profile.notifyMessages,
				profile.emoticons);
		OptionsScreen options = new OptionsScreen(mode);
		options.init();
		currentScreen = options;
		setCurrentScreenAndRefresh(options);
	}

	public void showLoginForm(int selectedIndex) {
		LoginForm lForm = new LoginForm(selectedIndex);
		lForm.init();
		currentScreen = lForm;
		setCurrentScreenAndRefresh(lForm);
	}

	public void showChatEvent(int mode, ChatController controller, boolean flag) {
		ChatEvent oForm = new ChatEvent(mode, controller, flag);
		oForm.init();
		currentScreen = oForm;
		setCurrentScreenAndRefresh(oForm);
	}

	public void showIndexedChatEvent(int mode, ChatController controller, int index) {
		ChatEvent oForm = new ChatEvent(mode, controller, index);
		oForm.init();
		currentScreen = oForm;
		setCurrentScreenAndRefresh(oForm);
	}

	public void showContactEvent(int mode, Contact contact, boolean flag) {
		chatState = new ContactWizardScreen(mode, contact, this, flag);
		chatState.init();
		currentScreen = chatState;
		setCurrentScreenAndRefresh(chatState);
	}

	public void showInviteFormIndexed(int mode, Contact contact, int index) {
		chatState = new ContactWizardScreen(mode, contact, this, index);
		chatState.init();
		currentScreen = chatState;
		setCurrentScreenAndRefresh(chatState);
	}

	public void showInviteFormWithContacts(int mode, Contact contact, Contact[] members) {
		chatState = new ContactWizardScreen(mode, contact, members, this);
		chatState.init();
		currentScreen = chatState;
		setCurrentScreenAndRefresh(chatState);
	}

	public void showStringScreen(int mode) {
		menuHandler = new AccountSetupScreen(mode);
		menuHandler.init();
		currentScreen = menuHandler;
		setCurrentScreenAndRefresh(menuHandler);
	}

	public void showScreenNoFlag(int mode) {
		showBooleanScreen(mode, false);
	}

	public void addStatusCode(int dStatus) {
		// This changes the shared instance, not this object.
		instance.statusCode += dStatus;
	}

	public void addScreenState(int dState) {
		// This also changes the shared instance.
		instance.screenState += dState;
	}

	public void setStatusCode(int status) {
    		statusCode = status;
	}

	public void setActive(boolean flag) {
		active = flag;
	}

	public void setBusyFlag(boolean flag) {
		busy = flag;
	}

	public void setPendingScreen(ChatScreen state) {
		pendingScreen = state;
	}

	public void setChatScreen(ChatScreen2 state) {
		chatScreen = state;
	}

	public void setNotifier(IntCallback notifier) {
		this.notifier = notifier;
	}

	public void setListener(StanzaListener listener) {
		this.listener = listener;
	}

	public void setCurrentContact(Contact contact) {
		this.selectedContact = contact;
	}

	public void vibrate(int sound) {
		display.vibrate(sound);
	}

	public static boolean isStreamFeatures(XmlElement event) {
    	return event.getName().equals("stream:features");
	}

	public static boolean isRegisterResult(IqStanza iq) {
		return iq.getAttribute("id").equals("Nimbuzz_Register");
	}

	public static boolean isVmResult(IqStanza iq) {
		return iq.getAttribute("id").equals("Nimbuzz_VM");
	}

	public static boolean isTransportRegistrationResult(IqStanza iq) {
		return iq.getAttribute("id").equals("Nimbuzz_TransportRegistration");
	}

	public static boolean isLoginResult(IqStanza iq) {
		return iq.getAttribute("id").equals("Nimbuzz_Login");
	}

	public static boolean isInstantRoomResult(IqStanza iq) {
		return iq.getAttribute("id").equals("Nimbuzz_InstantRoom");
	}

	public void saveAccount() {
		new SettingsStore(this).save();
	}

	public ChatController() {
        // fileSize holds the creation time in milliseconds here, not a byte count.
        fileSize = System.currentTimeMillis();
        screenState = 0;
        statusCode = 0;
    }

	public ChatController(boolean flag1, boolean flag2) {
	}

	// Base64 encoding with a line break after every 15 groups of four characters
	public static String encodeBase64(byte[] data) {
		int length = data.length;
		// This is only a starting capacity. The output grows by about 4/3 of the input plus line
		// breaks, and StringBuffer expands if needed.
		StringBuffer buffer = new StringBuffer(data.length * 3 / 2);
		// This is the last index at which a full 3-byte group still starts. For empty input it is
		// -3, so the loop is skipped, neither tail branch matches, and the result is "".
		int lastStart = length - 3;
		int offset = 0;
		int groupCount = 0;
		int pos = 0;
		while(pos <= lastStart) {
			// Masking with 255 turns each signed byte into 0..255 before shifting. Without it,
			// negative bytes would sign-extend into the higher bits.
			int triple = ((data[pos] & 255) << 16) | ((data[pos + 1] & 255) << 8) | (data[(pos + 2)] & 255);
        
			buffer.append(symbols[((triple >> 18) & 63)]);
			buffer.append(symbols[((triple >> 12) & 63)]);
			buffer.append(symbols[((triple >> 6) & 63)]);
			buffer.append(symbols[(triple & 63)]);
			pos += 3;
			// groupCount runs 0..14, so "\r\n" follows every 15th group (60 symbols). When the
			// input is a multiple of 45 bytes, the output ends with a line break.
			if(groupCount < 14) {
				groupCount++;
			} else {
				groupCount = 0;
				buffer.append("\r\n");
			}
		}
		// offset is always 0 here, so this branch means exactly 2 bytes are left. They produce 3
		// symbols and one "=". For example, 5 input bytes give "xxxx" + "xxx=".
		if(pos == offset + length - 2) {
			int triple = (((data[pos] & 255) << 16) | ((data[(pos + 1)] & 255) << 8));
			buffer.append(symbols[((triple >> 18) & 63)]);
			buffer.append(symbols[((triple >> 12) & 63)]);
			buffer.append(symbols[((triple >> 6) & 63)]);
			buffer.append("=");
		} else if(pos == offset + length - 1) {
			int triple = ((data[pos] & 255) << 16);
			buffer.append(symbols[((triple >> 18) & 63)]);
			buffer.append(symbols[((triple >> 12) & 63)]);
			buffer.append("==");
		}

		return buffer.toString();
	}

	public ChatController(int screenState, String displayName, String jid, String conferenceDomain, String deviceModel, boolean busy) {
        this(screenState, displayName, jid, conferenceDomain, busy);
	    this.deviceModel = deviceModel;
	}

	public ChatController(int screenState, String displayName, String jid, String conferenceDomain, String deviceModel, boolean busy, int statusCode) {
    	this(screenState, displayName, jid, conferenceDomain, deviceModel, busy);
	    this.statusCode = statusCode;
	}

	public void openTextInput(TextInput input, StatusListener statusListener, String text, String prompt, int field, int numSoftkeys, boolean isNumeric, String lskText, String rskText, boolean allowEnter) {
		alertScreen = new TextInputBox(text, prompt, field, numSoftkeys, this, input, statusListener, isNumeric, lskText, rskText, allowEnter);
		display.setCurrent(alertScreen);
	}

	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public static void drawGradientSegment(Graphics g, int x, int y, int width, int height, int colour1, int colour2, boolean useDefaultCount) {
		if(useDefaultCount) {
			// With useDefaultCount, the gradient spans height - 1 steps and colour2 is passed in.
			// Otherwise it spans the full height and -1 is passed.
			drawGradient(g, x, y, width, height, colour2, makeGradient(colour1, colour2, (height - 1)));
		} else {
			drawGradient(g, x, y, width, height, -1, makeGradient(colour1, colour2, height));
		}
	}

	public static int getQueueSize() {
		return eventQueue != null ? eventQueue.size() : 0;
	}

	public static String getCurrentConferenceDomain() {
		// This is null while no controller is active.
		return activeController != null ? activeController.conferenceDomain : null;
	}

	public String buildMidpJid() {
		// This builds "user@domain/Nimbuzz_MIDP" from the stored user name and the active
		// controller's domain.
		return new StringBuffer()
                           .append(account.userName)
                           .append("@")
                           .append(activeController.conferenceDomain)
                           .append("/")
                           .append("Nimbuzz_MIDP")
                           .toString();
	}

	private void showPendingDialog() {
		currentScreen = eventSink;
		eventSink.init();
		setCurrentScreenAndRefresh(eventSink);
	}

	public void onStart() {

    }

	public void onChatEvent(int chatId, ChatController chat) {
    }

	public void onStateChange(boolean connected) {
    }

	public void onBytes(byte[] responseBytes) {
    }

	public static int setStatusCodeOf(ChatController controller, int status) {
		controller.statusCode = status;
		return status;
	}

	public static boolean setBusyOf(ChatController controller, boolean flag) {
		controller.busy = flag;
		return flag;
	}

	public static SettingsStore setAccountStoreOf(ChatController controller, SettingsStore accountStore) {
		controller.accountStore = accountStore;
		return accountStore;
	}

	public static XmppStream setChatChannelOf(ChatController controller, XmppStream chatChannel) {
		controller.chatChannel = chatChannel;
		return chatChannel;
	}

	public static ViewListener setCallbackOf(ChatController controller, ViewListener callback) {
		controller.callback = callback;
		return callback;
	}

	public static Vector setPendingListOf(ChatController controller, Vector pendingList) {
		controller.pendingList = pendingList;
		return pendingList;
	}

	public static ChatController copyAccount(ChatController account) {
    		ChatController controller = new ChatController(false, false);
	    // Fields are remapped: fromJid becomes jid, displayName becomes deviceModel, and the
	    // display name is looked up by screenState. The domain is cleared.
	    controller.displayName = SettingsStore.getString(6, account.screenState);
	    controller.conferenceDomain = null;
	    controller.jid = account.fromJid;
	    controller.deviceModel = account.displayName;
	    controller.screenState = account.screenState;
	    controller.fileSize = account.fileSize;
    		return controller;
	}

	public static int incrementStatusCode(ChatController controller) {
		// This returns the value before the increment.
		return controller.statusCode++;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public ChatController getActiveController() {
		return activeController;
	}

	public ChatController getChatController2() {
		return chatController2;
	}

	public Vector getMessageQueue() {
		return messageQueue;
	}

	public Vector getChatList() {
		return chatList;
	}

	public ChatScreen getPendingScreen() {
		return currentScreen2;
	}

	public SettingsStore getAccount() {
		return account;
	}

	public ChatScreen2 getChatController() {
		return chatController;
	}

	public RosterScreen getRosterView2() {
		return rosterView;
	}

	public SettingsStore getIdleSession() {
		return idleSession;
	}

	public static ChatScreen getCurrentScreen() {
		return currentScreen;
	}

	public static ChatScreen getCurrentScreenTwo() {
		return currentScreen2;
	}

	public static Vector getEventQueue() {
		return eventQueue;
	}

	public static ChatController getActiveControllerStatic() {
		return activeController;
	}

	public static ChatController getDisplayController() {
		return displayController;
	}

	public static ChatController getCurrentChat() {
		return currentChat;
	}

	public static boolean isInProgress() {
		return inProgress;
	}

	public static boolean isConnectingStatic() {
		return connecting;
	}

	public static boolean isPaused() {
		return initialized;
	}

	public static int getPollCount() {
		return pollCount;
	}

	public static int nextPollCount() {
		// This returns the count before the increment.
		return pollCount++;
	}

	public static int getScreenWidthOfCurrent() {
		return currentScreen2.getScreenWidth();
	}

	public static int getDefaultVersion() {
		return 3;
	}

	public static boolean setInProgress(boolean flag) {
		inProgress = flag;
		return flag;
	}

	private static void addField(XmlElement parent, String attributeName, String attributeValue, String text) {
		// This builds <field attributeName="attributeValue"><value>text</value></field> under the
		// parent.
		XmlElement field = new XmlElement("field", null, null);
		field.setAttribute(attributeName, attributeValue);
		XmlElement value = new XmlElement("value", null, null);
		value.setText(text);
		field.addChild(value);
		parent.addChild(field);
	}

	public void showDialog(int dialogId, KeyHandler callback) {
		showDialogWithTitle(dialogId, null, null, callback);
	}

	public void showContactScreen(int screenId, Contact profile) {
		showContactEvent(screenId, profile, false);
	}

	public Vector getMergedVector() {
		Vector first = SettingsStore.getItems(1);
		Vector second = SettingsStore.getItems(6);
		// Only the queued events are sorted by name first. The merged result is then ordered by
		// date.
		Vector queued = sortByName(eventQueue);
		Vector merged = new Vector();
		addAllTo(first, merged);
		addAllTo(second, merged);
		addAllTo(queued, merged);
		return sortByDate(merged);
	}

	public static FileSendScreen getEventSink() {
		return eventSink;
	}

	public static void gcAndNotify() {
		// Garbage is collected before the chat resumes and the dialog opens.
		System.gc();
		currentChat.resume();
		currentChat.showTextDialog(33, null, loadText(RosterScreen.DIALOG_TITLE), loadText(RosterScreen.DIALOG_MESSAGE), currentChat);
	}

} //ChatController
