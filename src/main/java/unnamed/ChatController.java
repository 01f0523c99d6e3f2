/*
 * Drives a MIDP XMPP chat client from one class whose instances act, depending on the constructor,
 * as the application object (app), the connection object (activeController, sending over a socket
 * stream or an HTTP binding queue), a sound holder (assets), and records for inbox items, buzzes,
 * files and usage. Stanzas reach handleStanza on the connection object. It answers version and
 * disco queries itself, passes roster and presence to its callback and passes iq results to its
 * listener, both usually app. Login runs start, checkConnection, startLogin, startRequest,
 * onConnected and onStanza's login branch, ending in loadRoster. Shared session state lives in
 * static fields.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class ChatController implements KeyHandler, ControllerEvents, StanzaListener, ViewListener, Runnable, PlayerListener
{

    /* ------------- Class Field -------------------- */
	// Base64 alphabet
	public static final char[] base64Alphabet;
	/**
	 * The six fonts share the default font's face and stay fixed for the app's lifetime.
	 * getPlainFont and getBoldFont pick them by size 1 to 3, and baselineFor matches them by
	 * identity to the baseline fields below.
	 */
	public static final Font DEFAULT_FONT;
	public static final Font LARGE_BOLD_FONT;
	public static final Font BOLD_FONT;
	public static final Font SMALL_FONT;
	public static final Font SMALL_BOLD_FONT;
	public static final Font LARGE_FONT;

	/**
	 * Login account record holding username, password, email, nickname and presence mode. It is
	 * loaded in start, replaced by setSession, and saved only after a login result arrives.
	 */
	private static SettingsStore account;
	/**
	 * Settings record loaded lazily by getProfile, or a fresh MenuList when nothing is stored. Its
	 * fields drive the roster filters, alert volumes and vibration, font sizes, the connection
	 * type (preferredY) and the cached roster hash (description).
	 */
	private static MenuList profile;
	/**
	 * Cache of looked-up resource texts keyed by the decimal text id. loadText fills it through
	 * putBounded and answers from it before reading any file.
	 */
	private static BoundedHashtable textCache;
	private static int orangeBarGradient[] = null;
	/**
	 * The one sound player shared by all instances; loadSound replaces it and closePlayer releases
	 * it.
	 */
	private static Player player;
	/**
	 * Usage record from getUsage. addBytesReceived and addBytesSent add traffic to its statusCode
	 * and screenState fields, and onLogoutRequested saves it.
	 */
	private static ChatController usage;
	/**
	 * Roster keyed by the address string each Contact carries. findContact looks up the
	 * lower-cased address without resource, so only entries stored in that form are found.
	 */
	private static Hashtable contacts;
	/**
	 * Holds the part of a line cut off by a 256-byte chunk boundary while loadText reads a file;
	 * null outside loadText.
	 */
	private static StringBuffer lineBuffer;
	/**
	 * Screen built by the public showFileSendScreen overloads and shown by the private one;
	 * forwardEvent passes file-transfer stanzas to it.
	 */
	private static FileSendScreen fileSendScreen;
	/**
	 * The contact wizard built last; the invite-language reply attaches its language list to it.
	 */
	private static ContactWizardScreen contactWizard;
	/**
	 * Chat screen created lazily by selectChat and null until then, which is why callers test it
	 * before use.
	 */
	private static ChatScreen2 chatScreen;
	/**
	 * Native text box while one is open. releaseAlert clears it, and alertUser checks whether it
	 * is showing before bringing back the canvas.
	 */
	private static TextInputBox textInputBox;
	/**
	 * Roster screen, created on first use by initMainMenu.
	 */
	private static RosterScreen rosterView;

	private static AccountSetupScreen accountSetupScreen;

	/**
	 * Screen that closeDialog returns to. It is set by the methods that open regular screens, not
	 * by the dialog methods, which change only shownScreen.
	 */
	private static ChatScreen currentScreen;

	/**
	 * Whether the login and roster steps show progress dialogs; set by startLogin. It also makes
	 * loadRoster take its full first-show path even when the roster view already exists.
	 */
	private static boolean showLoginProgress = false;
	/**
	 * Upper bound on the texts offerText will queue.
	 */
	private static int maxQueueSize = 15;

	/**
	 * Result of the UTF-8 probe in start, reported by isUtf8Supported.
	 */
	private static boolean utf8Supported;

	/**
	 * Set through setActiveFlags while the connection is up; when set, setBusy quits the app
	 * instead of logging in again.
	 */
	private static boolean disconnected;

	/**
	 * Reset to 0 by startRequest, and read or advanced through getPollCount and nextPollCount.
	 */
	private static int pollCount;

	/**
	 * True from player.start until playerUpdate sees an end event; startPlayer does not start the
	 * player again while it is set.
	 */
	private static boolean playing;

	private static SettingsStore preferences;

	/**
	 * Copy of profile taken by showOptions. updateSettings compares the edited profile with it to
	 * decide what to lay out again, then clears it.
	 */
	private static MenuList lastProfile;

	/**
	 * Object the connection reports to and looks contacts up in; the two-argument constructor sets
	 * it to the app object.
	 */
	private static ChatController displayController;
	/**
	 * Subscription requests waiting for the user, oldest first. firstPending returns the head,
	 * which the contact wizard shows, and every access takes the vector's own monitor.
	 */
	private static Vector requestQueue;
	/**
	 * Screen that receives key events and paint calls. It differs from currentScreen while a
	 * dialog or a held status is on top.
	 */
	private static ChatScreen shownScreen;

	/**
	 * Instance made by the one-flag constructor; it plays alert sounds through beginPlayback and
	 * appends device options through appendString.
	 */
	private static ChatController assets;
	/**
	 * Roster groups. loadRoster adds the all-contacts group first, and addRosterItem inserts every
	 * later group before the last entry, so the all-contacts group stays last.
	 */
	private static Vector groupList;
	private static int unselectedBarGradient[] = null;

	/**
	 * Set through setInProgress and cleared by onFinished and markBusy; notifyResult and
	 * notifyFailure do nothing while it is set.
	 */
	private static boolean inProgress;

	/**
	 * The application object, set by the midlet constructor. Static helpers use it for the screen
	 * size, the sound format and dialogs.
	 */
	private static ChatController app;
	/**
	 * Gateway names (the address text before the first dot) of gateway entries that have a
	 * subscription; rebuilt by loadRoster and appended to by updateRoster.
	 */
	private static Vector gatewayAccounts;
	private static int blueBarGradient[] = null;
	/**
	 * When set, onConnected sends an in-band registration instead of a login; a login or
	 * registration result clears it.
	 */
	private static boolean registering;
	/**
	 * Connection object built by the midlet constructor. Outgoing stanzas go through its
	 * sendMessage, and getServerDomain reads its conferenceDomain.
	 */
	private static ChatController activeController;
	private static int selectedBarGradient[] = null;
	/**
	 * connecting is set when the login result arrives and cleared by startLogin and setBusy;
	 * loadRoster sends initial presence only while it is set. forceRosterRequest makes one login
	 * result fetch the roster even with contacts cached.
	 */
	private static boolean connecting = false, forceRosterRequest = false;
  /**
   * 1 selects full tag and attribute names, 2 the abbreviated ones; setProtocolVersion changes it
   * together with XmlElement's mode.
   */
  private static int protocolVersion = 1;
	/**
	 * Hash from the last roster-hash reply; loadRoster saves it into profile.description when the
	 * stored roster changed.
	 */
	private static String serverRosterHash;

	/**
	 * Makes the next startLogin show the login dialog whatever it is asked; startLogin clears it.
	 */
	private static boolean reconnectPending;
	/**
	 * Set by checkConnection when the profile is not inputReady or there is no account; loadRoster
	 * then shows dialog 32 instead of running the version check.
	 */
	private static boolean showStartNotice;
	/**
	 * Counter behind the roster-hash request ids.
	 */
	private static int hashCounter;
	/**
	 * When false, setBusy does not log in again after the connection drops. startLogin sets it,
	 * and setActiveFlags stores the caller's choice.
	 */
	private static boolean autoReconnect;

	/**
	 * Set by markUnreadChat when a message arrives for a chat not on screen; cleared whenever the
	 * chat screen is shown.
	 */
	private static boolean unreadChat;
	/**
	 * Dialog on screen, or null; each new dialog stops the old one's timers before replacing it.
	 */
	public static StatusScreen statusScreen;
	public static int largeBaseline;
	public static int largeBoldBaseline;
	public static String pcClientName;
	public static String wapClientName = "nimbuzz-wap";
	/**
	 * Soft key codes, -6 and -7 by default; applySoftKeys replaces them from the device options.
	 */
	public static int keyLeft;
	public static String capabilities;
	/**
	 * Four notice counters. totalNotices sums all of them, totalNoticesButChat all but index 2,
	 * and countUnreadMessages returns index 0.
	 */
	public static int[] noticeCounts;
	public static int smallBaseline;
	public static int shownNotice;

	/**
	 * Copied from capabilities by copyClientName; sendPresence adds caps with it only to type 2
	 * presence, and only when it is non-empty.
	 */
	public static String clientName;

	/**
	 * 0 until the stream features arrive, then 1, or 2 once compression is confirmed;
	 * setClientMode switches the client names and the protocol version along with it.
	 */
	public static int clientMode;
	public static String groupChatFeature;
	public static int smallBoldBaseline;
	public static String mobileClientName;
	public static String midpClientName;
	public static int baseline;

	public static String windowsClientName = "nimbuzz-windows";
	public static int keyRight;
	public static String webClientName;
	public static int boldBaseline;

	private Display display;
	/**
	 * Shared canvas: screens draw through paint, and keys arrive through handleKeyPressed and
	 * handleKeyReleased.
	 */
	private ScreenCanvas canvas;
	/**
	 * Wait image, loaded on first use by getImage.
	 */
	private Image image;
	private Nimbuzz midlet;
	/**
	 * Keep-alive timer of the connection object. The login result starts an 80-second RefreshTask
	 * on it, startTimer puts a CycleTask on it only when none exists, and cancelTimer and
	 * cancelTimerIfIdle stop it.
	 */
	private Timer timer;
	private Contact currentContact;

	/**
	 * Text queue of a session, created by startSession. offerText adds to it up to maxQueueSize,
	 * and wakeQueue notifies threads waiting on it.
	 */
	private Vector pendingList;
    // Networking 
    private XmppStream chatChannel;

	/**
	 * Thread started by startSession and asked to stop by reset.
	 */
	private MessageSenderThread senderThread;

	/**
	 * Told of each stored or shown message by its type (1, 2 or 3). While it is null, the alerts
	 * for stored type 1 messages and buzzes are skipped as well.
	 */
	private IntCallback notifier;

	/**
	 * Receives iq results and errors from handleStanza through onStanza; startLogin, loadRoster
	 * and the login result point it at the app object.
	 */
	private StanzaListener listener;

	/**
	 * Receives roster updates, presence and connection state; the two-argument constructor sets it
	 * to the app object.
	 */
	private ViewListener callback;

	private boolean active;
    /**
     * Status dialog held back by showStatus while a non-interactive status screen is up;
     * showDeferredStatus shows it when the roster or a chat comes up.
     */
    private StatusScreen deferredStatus;
    /**
     * Chat screen that returnToPrevious goes back to; showRoster clears it.
     */
    private ChatScreen2 previousView;
	/**
	 * Contact a file is sent to from a chat; onFolderListed prefers it over the roster's attached
	 * contact.
	 */
	private Contact selectedContact;

	/**
	 * HTTP binding session used when statusCode is not 1; sendMessage enqueues on it and run polls
	 * it.
	 */
	private SettingsStore httpBinding;
	/**
	 * Screen to show once the subscription requests in requestQueue are answered; handleEvent
	 * shows it and then clears it.
	 */
	private ChatScreen pendingScreen;

	/**
	 * On the connection object, this holds stanzas that could not be written yet, flushed after
	 * the login result. On the object that handles the disco reply, it holds the service addresses
	 * that hasService searches.
	 */
	private Vector outbox;
	/**
	 * True while dialog 32 from loadRoster is up; openChat, showChatScreen and onPresence do not
	 * open screens over it.
	 */
	private boolean startNoticeShown;
	private boolean amrSupported;

	/**
	 * On the connection object, true while connected. On the sound holder, it decides whether
	 * playerUpdate closes the player at the end. On records, it is the flag passed last to the
	 * constructor.
	 */
	public boolean busy;

	/**
	 * Record field; on the usage record it counts bytes sent.
	 */
	public int screenState;

	/**
	 * File size on file records, start of the current 10-second window in run, and creation time
	 * on the usage record.
	 */
	public long fileSize;

	public String jid;

	/**
	 * Day as dd-mm-yyyy on dated records; sound content type on the app object.
	 */
	public String date;
    /**
     * File name on file-offer records; the last command taken from the pending queue in run.
     */
    public String currentCommand;

	/**
	 * On the connection object, 1 sends over the socket stream and 2 over the HTTP binding. On the
	 * usage record it counts bytes received, and dated records start it at 1.
	 */
	public int statusCode;
	/**
	 * Server domain on the connection object, read by getServerDomain. Other instances reuse it
	 * for a raw stamp, an update URL or the name of the loaded sound.
	 */
	public String conferenceDomain;

	public String displayName;

	/**
	 * -1 on dated records; 5 marks a record made from a pending subscription request, which
	 * isNotRequest tests.
	 */
	public int index;

	public boolean cameraSupported;

	/**
	 * Platform name on the app object, host pattern for withRandomSuffix on the connection object,
	 * the buzz id on buzz records, and the sender on stored-file entries.
	 */
	public String deviceModel;
    /**
     * Sound file suffix on the app object (amr or mid, null when neither can be played); the time
     * as hh:mm on dated records.
     */
    public String fileExtension;

	/**
	 * Client names start in the long form that setClientMode also uses for modes 0 and 1. The
	 * fonts and their baselines are read once from the platform's default font.
	 */
	static
	{
		midpClientName = "nimbuzz-midp";
		groupChatFeature = "groupchat-v1";
		webClientName = "nimbuzz-web";
		pcClientName = "nimbuzz-pc";
		mobileClientName = "nimbuzz-mobile";
		capabilities = "nimbuzz-midp groupchat-v1";
		// Default soft key codes, the same values loadDeviceOptions falls back to.
		keyLeft = -6;
		keyRight = -7;
		noticeCounts = new int[] {0, 0, 0, 0};
		shownNotice = -1;
		textCache = new BoundedHashtable();
		// Standard Base64 alphabet used by encodeBase64.
		base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
		DEFAULT_FONT = Font.getDefaultFont();
		BOLD_FONT = Font.getFont(DEFAULT_FONT.getFace(), Font.STYLE_BOLD, DEFAULT_FONT.getSize());
		SMALL_FONT = Font.getFont(DEFAULT_FONT.getFace(), DEFAULT_FONT.getStyle(), Font.SIZE_SMALL);
		SMALL_BOLD_FONT = Font.getFont(DEFAULT_FONT.getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL);
		LARGE_FONT = Font.getFont(DEFAULT_FONT.getFace(), DEFAULT_FONT.getStyle(), Font.SIZE_LARGE);
		LARGE_BOLD_FONT = Font.getFont(DEFAULT_FONT.getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE);
		baseline = DEFAULT_FONT.getBaselinePosition();
		boldBaseline = BOLD_FONT.getBaselinePosition();
		smallBaseline = SMALL_FONT.getBaselinePosition();
		smallBoldBaseline = SMALL_BOLD_FONT.getBaselinePosition();
		largeBaseline = LARGE_FONT.getBaselinePosition();
		largeBoldBaseline = LARGE_BOLD_FONT.getBaselinePosition();
	}

	/**
	 * Keys go only to the screen on display. getGameAction throws for a code that is not a key,
	 * and such a code is then passed on with game action 0.
	 */
	public void handleKeyPressed(int key)
	{
		if (shownScreen != null) {
			int gameAction;
			try {
				gameAction = canvas.getGameAction(key);
			} catch (java.lang.IllegalArgumentException e) {
				gameAction = 0;
			}
			shownScreen.onKeyDown(key, gameAction);
		}
	}

	/**
	 * Same translation as handleKeyPressed, applied to the key release.
	 */
	public void handleKeyReleased(int key)
	{
		if (shownScreen != null) {
			int gameAction;
			try {
				gameAction = canvas.getGameAction(key);
			} catch (java.lang.IllegalArgumentException e) {
				gameAction = 0;
			}
			shownScreen.onKeyUp(key, gameAction);
		}
	}

	/**
	 * Dialog 14 is the update offer of handleVersionUpdate, which leaves the update URL in
	 * conferenceDomain. Dialogs 9 and 10 are the connection failure dialogs, so confirming them
	 * logs in again. Dialogs 2, 3 and 40 just close.
	 */
	public void onConfirm(int dialogId) {
		if (dialogId == 14)
		{
			boolean success = true;
			try
			{
				if (conferenceDomain != null)
				{
					Nimbuzz.getInstance().platformRequest(conferenceDomain);
				}
			} catch (ConnectionNotFoundException e) {
				success = false;
				// The app keeps running and names the URL that could not be opened.
				showStatus(formatSingle(RosterScreen.TEXT_CANNOT_OPEN_URL, conferenceDomain), false, false);
			}
			// The app exits only after the URL request did not throw.
			if (success)
				Nimbuzz.exitApp();
		}
		else if (dialogId == 9 || dialogId == 10)
		{
			closeDialog();
			startLogin(this, true);
		}
		else if (dialogId == 2 || dialogId == 3 || dialogId == 40)
		{
			closeDialog();
		}
		else if (dialogId == 52 || dialogId == 53)
		{
			// displayName holds the address these dialogs open; with none set, confirming does
			// nothing.
			if (displayName != null)
			{
				try
				{
					// The app exits only when platformRequest returns true. The dialog is closed
					// either way.
					boolean success = Nimbuzz.getInstance().platformRequest(displayName);
					closeDialog();
					if (success) Nimbuzz.exitApp();
				}
				catch (Exception e)
				{
					showStatus(loadText(RosterScreen.TEXT_OPEN_FAILED), true, false);
				}
			}
		}
		else if (dialogId == 7)
		{
			// handleAction makes the file screen current, so the closeDialog that follows returns
			// to it rather than to the screen below the notice.
			handleAction(10);
			closeDialog();
		}
	}

	/**
	 * Cancelling the login dialog (1) drops the connection without reconnecting, and cancelling
	 * the failure dialogs 9 and 10 ends the app. Dialogs 14, 38, 52 and 53 just close, and dialog
	 * 7 opens the file screen on either key. Any other id exits.
	 */
	public void onCancel(int dialogId) {
		if (0 != 0) {
			Nimbuzz.exitApp();
		} else {
			if (dialogId == 1 || dialogId == 1) {
				setActiveFlags(true, false);
			} else if (dialogId == 9 || dialogId == 10) {
				Nimbuzz.terminate();
			} else if (dialogId == 14 || dialogId == 53 || dialogId == 52) {
				closeDialog();
			} else if (dialogId == 38) {
				closeDialog();
			} else if (dialogId == 7) {
				showFileSendScreen();
			} else {
				Nimbuzz.exitApp();
			}
		}
	}

	/**
	 * Key 7 of the one-time notice that showFileSendScreen shows before transitions 8 and 10: the
	 * request screen held in fileSendScreen is shown, as the other key does.
	 */
	private void handleAction(int transition)
	{
		showFileSendScreen();
	}

	/**
	 * Applies a roster push item by item. Subscription 4 removes the contact. Subscription 0
	 * without pending action 1, and pending action 2, are ignored. Addresses with '@' update or
	 * add a contact, and other addresses with a dot and a subscription are recorded as gateways.
	 */
	public void updateRoster(Contact[] items)
	{
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				Contact newContact = items[i];
				Contact oldContact = findContact(items[i].address);
				if (newContact.subscription == 4) {
					// removeContact does nothing for a null contact, so an address not in the
					// roster causes no change.
					removeContact(oldContact);
				} else if ((newContact.subscription == 0 && newContact.pendingAction != 1) || newContact.pendingAction == 2) {
					// do nothing
				} else {
					if (items[i].address.indexOf("@") != -1) {
						// a regular contact
						if (oldContact != null) {
							// The stored Contact is updated in place, so groups and screens
							// holding it see the new fields; group membership itself is not
							// rebuilt here.
							oldContact.setNickname(newContact.getNickname());
							oldContact.subscription = newContact.subscription;
							oldContact.groups = newContact.groups;

							if (rosterView != null) {
								rosterView.updateItem(oldContact);
							}
						} else {
							addRosterItem(newContact);
						}
					} else {
						if (newContact.subscription != 0 && items[i].address.indexOf(".") != -1) {
							if (gatewayAccounts == null) {
								gatewayAccounts = new Vector();
							}

							// Unlike loadRoster, this path checks no domain suffix: any address
							// without '@' and with a '.' counts here.
							String gatewayName = items[i].address.substring(0, items[i].address.indexOf("."));
							gatewayAccounts.addElement(gatewayName);
						}
					}
				}
			}
			// The list is redrawn once after all items rather than once per item.
			if (rosterView != null) {
				rosterView.redrawList();
			}
		}
	}

	/**
	 * Rebuilds contacts, groups and gateway names from entries. If the roster view already shows
	 * and no progress dialog is wanted, only the view is refreshed. Otherwise the main menu opens,
	 * the app version is checked against the one the profile last saw, and the buzz service is
	 * asked for unread buzzes.
	 */
	private void loadRoster(Contact[] entries, boolean changed)
	{
		// The profile description is overwritten and saved only when this is not a change update,
		// the profile is focusable, the contacts differ and serverRosterHash is non-null.
		if (!changed && profile.focusable)
		{
			if (SettingsStore.storeRoster(entries) && serverRosterHash != null) {
				profile.description = serverRosterHash;
				SettingsStore.save(profile);
			}
		}

		// Cleared here so a forced roster request applies to one login only.
		forceRosterRequest = false;

		// Remove old data
		if (!contacts.isEmpty()) {
			contacts.clear();
			
			// Groups are dropped only when there were contacts; a fresh group list is built below
			// in every case.
			if (groupList != null) {
				groupList.removeAllElements();
				groupList = null;
			}
		}

		if (gatewayAccounts != null) {
			gatewayAccounts.removeAllElements();
			gatewayAccounts = null;
		}

		// Set the all contacts group header
		groupList = new Vector();
		// The all-contacts group is added first and always shown expanded. addRosterItem inserts
		// later groups before the last entry, so this group stays last.
		ContactGroup allContacts = new ContactGroup(loadText(RosterScreen.TEXT_ALL_CONTACTS));
		allContacts.applyFilter(profile.active, profile.hidden);
		allContacts.expanded = true;
		groupList.addElement(allContacts);
		int sz = 0;
		// A null entries array yields an empty roster with just the all-contacts group.
		if (entries != null)
		{
			sz = entries.length;
		}
		for (int i = 0; i < sz; i++) {
			Contact entry = entries[i];
			// An address without '@' that ends in "." plus the server domain is kept as a gateway
			// name, not a roster item. Only the text before the first dot is queued, and only
			// when subscription is non-zero. For example, with domain "host", "msn.host" queues
			// "msn".
			if (entry.address.indexOf("@") == -1 && entry.address.endsWith("." + getServerDomain())) {
				if (entry.subscription != 0) {
					String gatewayName = entry.address.substring(0, entry.address.indexOf("."));
					if (gatewayAccounts == null) {
						gatewayAccounts = new Vector();
					}

					gatewayAccounts.addElement(gatewayName);
				}
			} else {
				addRosterItem(entry);
			}
		}

		// Send initial presence; before the first login there is no account to send it for, and the
		// start's call comes before any login (queued, it would go out before the roster and the
		// contacts' answers would be dropped).
		if (account != null && connecting) {
			activeController.sendPresence(2, null, "10", account.presenceMode);
		}

		// This early return also skips the version check, the start notice and the unread-buzz
		// request below.
		if (!showLoginProgress && rosterView != null) // update the element list
		{
			rosterView.refresh();
			return;
		}
		else
		{
			// The login dialog's timers are stopped before the roster replaces it on screen.
			if (statusScreen != null)
				statusScreen.stopTimers();
			initMainMenu();
			rosterView.refresh();
		}

		boolean versionOK = false;
		// When showStartNotice is set, the version comparison is skipped and screen 32 is shown
		// directly.
		if (!showStartNotice) {
			// Versions compare part by part. App 2.1.5 against seen 2.1.7 passes (build 5 <= 7),
			// while app 2.2.0 against seen 2.1.9 fails (minor 2 > 1). A missing part, a null seen
			// version or a non-number throws, and that counts as passing.
			String nimbuzzVersion = Nimbuzz.getVersion();
			String seenVersion = profile.version;
			try {
				String[] nimbuzzVersionParts = split(nimbuzzVersion, '.');
				String[] seenVersionParts = split(seenVersion, '.');
				if (Integer.parseInt(nimbuzzVersionParts[0]) <= Integer.parseInt(seenVersionParts[0])) {
					if (Integer.parseInt(nimbuzzVersionParts[0]) == Integer.parseInt(seenVersionParts[0])) {
						if (Integer.parseInt(nimbuzzVersionParts[1]) <= Integer.parseInt(seenVersionParts[1])) {
							if (Integer.parseInt(nimbuzzVersionParts[1]) == Integer.parseInt(seenVersionParts[1])) {
								if (Integer.parseInt(nimbuzzVersionParts[2]) <= Integer.parseInt(seenVersionParts[2])) {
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

			// A passing check calls showRoster(). Otherwise startNoticeShown is set and screen 32 is
			// shown.
			if (versionOK) {
				showRoster();
			} else {
				startNoticeShown = true;
				showDialog(32, this);
			}
		} else {
			startNoticeShown = true;
			showDialog(32, this);
		}
		// The listener is set before the buzz request so that its reply reaches onStanza on this
		// object.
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

	
	/**
	 * Presence with a MUC x child is room presence: status 201 makes the new room instant and
	 * invites members, and any other status adds the sender to the open room group or removes it.
	 * Other presence is handled by its type below.
	 */
	public synchronized void onPresence(PresenceStanza event)
	{
		boolean isRoomPresence = false;

		XmlElement child = event.getChild("x");
		if (child != null) {
			String ns = child.getAttribute("xmlns");
			if (ns != null && ns.startsWith("http://jabber.org/protocol/muc")) {
				isRoomPresence = true;
			}
		}
		if (isRoomPresence) {
			// The room name is the sender's text before '@'; the protocol version picks the
			// attribute name.
			String roomName = getEventFrom(event);

			// With no status code the value stays -1; of several, a 201 is kept. A non-numeric code
			// throws NumberFormatException out of this method.
			int mucStatus = -1;
			XmlElement x = event.getChild("x");
			if (x != null)
			{
				Vector statuses = x.getChildren("status");
				for (int i = 0; statuses != null && i < statuses.size() && mucStatus != 201; i++) {
					String code = ((XmlElement) statuses.elementAt(i)).getAttribute("code");
					if (code != null) {
						mucStatus = Integer.parseInt(code);
					}
				}
			}

			if (mucStatus == 201) {
				// the room was just created: submit an empty configuration form
				IqStanza iq = new IqStanza();
				// The room address is lower-cased and escaped the same way enterRoom builds it.
				iq.setAttribute("to", escapeXml(roomName.toLowerCase()) + "@" + "conference." + getServerDomain());
				iq.setAttribute("id", "Nimbuzz_InstantRoom");
				iq.setAttribute("type", "set");

				XmlElement query = new XmlElement("query", null, null);
				query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
				iq.addChild(query);

				XmlElement submitForm = new XmlElement("x", null, null);
				submitForm.setAttribute("xmlns", "jabber:x:data");
				submitForm.setAttribute("type", "submit");
				query.addChild(submitForm);

				activeController.sendMessage(iq);
				// Members are invited only after the instant-room form has been sent.
				preferences.inviteMembers(roomName);
				return;
			}

			int type = event.getType();
			String from = event.getFrom();

			from.substring(0, from.indexOf("@"));
			// The nick is the resource after '/'. With no '/', indexOf gives -1 and the whole
			// address is taken.
			String nick = from.substring(from.indexOf("/") + 1);
			if (nick != null)
			{
				// Members are matched to the roster as nick@serverDomain. Own presence is
				// recognised when the own full JID starts with that address, case ignored.
				String jid = nick + "@" + getServerDomain();
				if (buildMidpJid().toLowerCase().startsWith(jid.toLowerCase())) {
					// own presence in the room is ignored
				} else {
					if (chatScreen != null) {
						String key = getEventFrom(event);
						Object roomGroup = chatScreen.findGroupById(key);
						if (roomGroup != null) {
							Contact contact = findContact(jid);
							if (contact == null) {
								contact = new Contact(jid, null, null, null, 0, null);
							}

							// Type 3 (unavailable) goes to removeMember (left) and every other
							// type to addMember (joined). A member missing from the roster gets a
							// temporary Contact.
							if (type != 3) {
								chatScreen.addMember((ContactGroup) roomGroup, contact);
							} else {
								chatScreen.removeMember((ContactGroup) roomGroup, contact);
							}
						}
					}
				}
			}
			return;
		} else {
			switch (event.getType()) {
				// Type 1 is not handled here, because handleStanza already passed it to the
				// listener.
				case 1:
					break;
				case 5: {
					String from = event.getFrom();
					Contact contact = findContact(from);

					// A contact that is already subscribed, or a gateway address, is answered
					// at once with presence 7. Only other requests are queued for the user.
					boolean subscribed = contact != null && contact.subscription != 0;

					if (contact == null) {
						// An unknown requester gets a temporary contact of kind 8 so that it can
						// be queued and shown.
						contact = new Contact(from, null, null, null, 8, null);
					}

					if (!subscribed) {
						if (from.indexOf("@") == -1 && from.endsWith("." + getServerDomain())) {
							activeController.sendPresence(7, contact.address, "0", 0);
						} else {
							// queue the request and let the user decide
							alertUser(3);
							// Created on first use. The block below checks for a duplicate and
							// adds under the queue's lock, the same lock that handleEvent and
							// firstPending take.
							if (requestQueue == null) {
								requestQueue = new Vector();
							}

							boolean found = false;
							synchronized (requestQueue) {
								for (int i = 0, size = requestQueue.size(); i < size; i++) {
									Contact c = (Contact) requestQueue.elementAt(i);
									// Duplicates are found with isSameAddress, so a second request
									// from the same address is neither queued nor shown again.
									if (c.isSameAddress(contact)) {
										found = true;
										break;
									}
								}
								if (!found) {
									requestQueue.addElement(contact);
								}
							}

							// The screen is not opened while startNoticeShown is set or while a
							// ContactWizardScreen in mode 1 is showing.
							if (!found && !startNoticeShown) {
								boolean openScreen = true;
								if (shownScreen instanceof ContactWizardScreen) {
									if (((ContactWizardScreen) shownScreen).getMode() == 1) {
										openScreen = false;
									}
								}

								if (openScreen) {
									// pendingScreen remembers where to return; handleEvent shows
									// it once the queue is empty.
									pendingScreen = currentScreen;
									showContactWizard(1, contact, false);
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
					// Type 6 is answered with presence type 8 to the sender, without touching the
					// roster.
					activeController.sendPresence(8, event.getFrom(), null, 0);
					break;
				}
				case 7: {
					// Type 7 drops the sender's queued request. The queue is searched only for
					// roster contacts, and the address must match exactly, resource included.
					Contact contact = findContact(event.getFrom());
					if (contact != null && requestQueue != null) {
						synchronized (requestQueue) {
							for (int i = 0; i < requestQueue.size(); i++) {
								Contact c = (Contact) requestQueue.elementAt(i);
								if (c.address.equals(event.getFrom())) {
									requestQueue.removeElementAt(i);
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
					// Type 8 removes the contact locally and sends a roster item with subscription
					// 4 for its address.
					Contact contact = findContact(event.getFrom());
					if (contact != null) {
						removeContact(contact);
						activeController.sendRosterItem(contact.address, null, 4, null);
						if (rosterView != null) {
							rosterView.redrawList();
						}
					}
					break;
				}
				default: {
					String from = event.getFrom();
					// Any other type updates the contact's resource state and re-sorts it in every
					// group. Caps are kept per full address: type 3 clears them and type 2 stores
					// the caps extension. Senders not in the roster are ignored.
					Contact contact = findContact(from);
					if (contact != null) {
						contact.updateResource(event.getFrom(), event.getType(), event.getShow(), event.getPriority());
						resortInGroups(contact);
						if (event.getType() == 3) {
							contact.clearCaps(from);
						} else if (event.getType() == 2) {
							String caps = event.getCapsExt();
							contact.setCaps(from, caps);
						}

						if (rosterView != null) {
							rosterView.updateItem(contact);
						}

						// Open chats are told only about roster contacts they contain.
						if (chatScreen != null && chatScreen.contains(contact)) {
							if (event.getType() == 3) {
								if (contact.getContactKind() == 5) {
									chatScreen.setStatus(contact);
								}
							} else if (event.getType() == 2) {
								chatScreen.clearStatus(contact);
							}
						}
					}
					break;
				}
			}
		}
	}

/**
 * Dispatches each parsed stanza on the connection object. iq stanzas go by type, messages by
 * content, and presence to listener and callback, while stream features and compression answers
 * set the client mode. Any exception drops the stanza, and an OutOfMemoryError runs gcAndNotify.
 */
public void handleStanza(XmlElement stanza) {
    try {
        if(stanza instanceof IqStanza) {
            IqStanza iq = (IqStanza) stanza;
            // Type 1 holds requests from other entities, answered here when they ask for the
            // version or disco#info. Types 2, 3 and 4 are routed by what they carry, and other
            // types are ignored.
            switch(iq.getIqType()) {
                case 1: {
                    XmlElement query = iq.getQuery();

                    boolean version = false;
                    if(query != null) {
                        String namespace = query.getAttribute("xmlns");
                        if(namespace != null &&
                           namespace.equals("jabber:iq:version")) {
                            version = true;
                        }
                    }

                    if(version) {
                        String to = iq.getFrom();
                        String id = iq.getId();

                        // The result echoes the request id and goes back to the sender.
                        XmlElement reply = new IqStanza();
                        reply.setAttribute("id", id);
                        reply.setAttribute("type", "result");
                        reply.setAttribute("to", to);

                        XmlElement child = new XmlElement("query", null, null);
                        child.setAttribute("xmlns", "jabber:iq:version");

                        XmlElement name = new XmlElement("name", child, null);
                        name.setText("Messenger MIDP");

                        XmlElement versionElement = new XmlElement("version", child, null);
                        // The version text is the app version followed by brand and model, for
                        // example "1.2.3 brand_model".
                        versionElement.setText(Nimbuzz.getVersion() + " " +
                          Nimbuzz.getBrand() + "_" + Nimbuzz.getModel());

                        child.addChild(name);
                        child.addChild(versionElement);
                        reply.addChild(child);

                        sendMessage(reply);
                        return;
                    }

                    // getAttribute can return null for a query without xmlns; the catch turns that
                    // into false.
                    boolean serviceDiscoveryQuery;
                    try { 
                        XmlElement query2 = iq.getChild("query");
                        serviceDiscoveryQuery = query2 != null && 
                          query2.getAttribute("xmlns").equals
                          ("http://jabber.org/protocol/disco#info");
                    } catch(Exception e) {
                        serviceDiscoveryQuery = false;
                    }

                    if(serviceDiscoveryQuery) {
                        String to = iq.getFrom();
                        String id = iq.getId();

                        String versionText = Nimbuzz.getVersion();
                        // An empty version is reported as 0.0.0 so that split yields three parts.
                        // A version with fewer parts throws at versionParts, and the outer catch
                        // drops the query unanswered.
                        if(versionText.length() == 0) versionText = "0.0.0";

                        XmlElement reply = new IqStanza();
                        reply.setAttribute("id", id);
                        reply.setAttribute("type", "result");
                        reply.setAttribute("to", to);
                        XmlElement child = new XmlElement ("query", null, null);
                        child.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");
                        XmlElement identity = new XmlElement("identity", null, null);
                        identity.setAttribute("category", "client");
                        identity.setAttribute("type", "phone");
                        child.addChild(identity);
                        XmlElement feature = new XmlElement("feature", null, null);
                        feature.setAttribute("var", "http://jabber.org/protocol/disco#info");
                        child.addChild(feature);
                        reply.addChild(child);
                        XmlElement x = new XmlElement("x", null, null);
                        x.setAttribute("type", "result");
                        x.setAttribute("xmlns", "jabber:x:data");
                        child.addChild(x);
                        XmlElement field = new XmlElement("field", null, null);
                        field.setAttribute("var", "FORM_TYPE");
                        field.setAttribute("type", "hidden");
                        x.addChild(field);
                        XmlElement value = new XmlElement("value", null, null);
                        value.setText("http://www.messenger.example/en/protocol/clientversion");
                        field.addChild(value);

                        String language = Nimbuzz.getLanguage();
                        String[] versionParts = split (versionText, '.');

                        // The hidden FORM_TYPE field names the form; each further field carries
                        // one version or device detail as a labelled value.
                        addField (x, "label", "branch", "LIGHT_J2ME");
                        addField (x, "label", "brand", Nimbuzz.getBrand());
                        addField (x, "label", "model", Nimbuzz.getModel());
                        addField (x, "label", "major", versionParts[0]);
                        addField (x, "label", "minor", versionParts[1]);
                        addField (x, "label", "build", versionParts[2]);
                        addField (x, "label", "language", language);

                        sendMessage(reply);
                    }
                    // Other requests get no reply.
                    return;
                }

                case 2: {
                    // Type 2: a roster push goes to callback.updateRoster, a roster exchange x to
                    // applyRosterPush, and a roster-hash answer to the listener.
                    if(isRosterResult(iq)) {
                        Contact[] roster = parseRoster(iq);
                        if(callback != null) callback.updateRoster(roster);
                        return;
                    }
                    
                    XmlElement child = iq.getChild("x");
                    boolean rosterX = child != null ? child.getAttribute("xmlns")
                        .equals("http://jabber.org/protocol/rosterx") : false;
                    
                    if(rosterX) {
                        String from = iq.getFrom();
                        
                        child = iq.getChild("x");
                        Vector items = child != null && child.getAttribute("xmlns")
                            .equals("http://jabber.org/protocol/rosterx") ?
                            child.getItems() : null;
                        if(items != null) {
                            // A roster exchange inside an iq has no sending contact, so only adds
                            // from a service sender are applied.
                            applyRosterPush(null, from, items);
                        }
                        return;
                    }

                    if(isRosterHashResult(iq) && listener != null) {
                        // Passed with direction 4, whose branch in onStanza turns a roster-hash
                        // answer into a full roster request.
                        listener.onStanza(iq, 4);
                    }
                    return;
                }

                case 3: {
                    // Type 3: a full roster goes to callback.loadRoster and forwarded results go
                    // to displayController. Everything else reaches the listener, after a login
                    // result has started the keep-alive timer and flushed outbox.
                    if(isRosterResult(iq)) {
                        Contact[] roster = parseRoster(iq);
                        if(callback != null) callback.loadRoster(roster);
                        return;
                    }
                    
                    if(isForwardedResult(iq)) {
                        displayController.onStanza(iq, 3);
                        return;
                    }

                    if(!isServiceDiscoveryResult(iq) && !isPacketDataResult(iq) && isLoginResult(iq)) {
                        if (timer != null) timer.cancel();
                        timer = new Timer();
                        // Any earlier timer is cancelled so that only one RefreshTask runs; it
                        // first fires 80 seconds after login and then every 80 seconds.
                        timer.schedule(new RefreshTask(this, null), 80000, 80000);

                        // flush the stanzas queued while waiting for the ping reply
                        if (statusCode == 1 && chatChannel != null) {
                            try {
                                // Each element is removed only after it was written, so an
                                // exception leaves the rest queued in order.
                                while(outbox.size() > 0) {
                                    chatChannel.sendNode((XmlElement)outbox.elementAt(0));
                                    outbox.removeElementAt(0);
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(listener != null) listener.onStanza(stanza, 3);
                    return;
                }
                    
                case 4: {
                    // Type 4: forwarded results go to displayController and other errors go to the
                    // listener.
                    if(isForwardedResult(iq)) {
                        displayController.onStanza(iq, 4);
                        return;
                    }
                    if(listener != null) listener.onStanza(stanza, 4);
                    return;
                }

                default:
                    break;
            }

            return;

        } else if(stanza instanceof MessageStanza) {
            // Messages are checked in this order: nick updates, roster exchanges, room invites,
            // file offers, then the message type.
            MessageStanza message = (MessageStanza) stanza;
            String body = message.getBody();
            String fromAddress, address;
            Contact contact = null;
            boolean hasNick = false, rosterX;
            fromAddress = message.getFrom();

            String stamp = message.getDelayStamp();

            // Room messages come from room/nick. The sender is looked up as nick@ this object's
            // conferenceDomain, and a temporary contact is made for an unknown nick. Without '/',
            // contact stays null and the type 3 branch skips the message.
            if(message.getType() == 3) {
                int pos = fromAddress.indexOf("/");
                if(pos != -1) {
                    String nick = fromAddress.substring(pos + 1);
                    address = nick + "@" + conferenceDomain;
                    contact = displayController.findContact(address);
                    if(contact == null) {
                        contact = new Contact(address, nick, null, null, 0, null);
                    }
                }

            } else {
                contact = displayController.findContact(fromAddress);
                if(contact == null) {
                    contact = new Contact(fromAddress, null, null, null, 0, null);
                }
            }

            // A nick child marks a nickname update, handled in the last branch; every other
            // message goes through the checks below.
            hasNick = message.getChild("nick") != null;

            if(!hasNick) {
                XmlElement child = message.getChild("x");
                rosterX = child != null ? child.getAttribute("xmlns")
                    .equals("http://jabber.org/protocol/rosterx") : false;

                if(rosterX) {
                    child = message.getChild("x");
                    Vector items = child != null && child.getAttribute("xmlns")
                        .equals("http://jabber.org/protocol/rosterx") ?
                        child.getItems() : null;
                    if(items != null) {
                        // A roster exchange inside a message knows its sender, so adds from a
                        // person open the contact wizard.
                        applyRosterPush(contact, fromAddress, items);
                        return;
                    }
                    
                } else {
                    child = message.getChild("x");
                    // the code below handles chat room invites
                    boolean isInvite = child != null ? child.getChild("invite") != null : false;
                    
                    if(!isInvite) {

                        // the code below handles file transfer invites

                        XmlElement fileOffer = message.getChild("file");
                        boolean isFileOffer = fileOffer != null && fileOffer.getAttribute("xmlns")
                        .equals("http://jabber.org/protocol/si/profile/file-transfer");

                        if(isFileOffer) {
                            // The offer is stored as a type 6 item. currentCommand holds the file
                            // name, fileSize holds the size (0 when missing or not a number), and
                            // the description becomes the item text.
                            ChatController controller = displayController;
                            XmlElement file = message.getChild("file");
                            // name, size, description, sender
                            String[] fileInfo = null;
                            if(file != null) {
                                String description = null;
                                String sender = message.getAttribute("from");
                                String fileName = file.getAttribute("name");
                                String size = file.getAttribute("size");
                                XmlElement desc = file.getChild("desc");
                                if(desc != null) {
                                    description = desc.getText();
                                }
                                fileInfo = new String[4];
                                fileInfo[0] = fileName;
                                fileInfo[1] = size;
                                if(description == null) {
                                    description = "";
                                }
                                fileInfo[2] = description;
                                fileInfo[3] = sender;
                            }
                            Contact owner = controller.findContact(message.getFrom());
                            if(owner == null) {
                                owner = new Contact(fileInfo[3], null, null, "none", 8, null);
                            }
                            // The record takes the owner's address as its first string and the
                            // display name as its second; with no stamp it is dated now.
                            ChatController transfer = new ChatController(0, owner.address,
                              owner.displayName, null, false);
                            transfer.currentCommand = fileInfo[0];
                            long length;
                            if(fileInfo[1] == null) {
                                length = 0L;
                            } else {
                                try {
                                    length = Long.parseLong(fileInfo[1]);
                                } catch(NumberFormatException e) {
                                    length = 0L;
                                }
                            }
                            transfer.fileSize = length;
                            SettingsStore.storeItem(6, transfer, fileInfo[2]);
                            controller.alertUser(3);
                            if(rosterView != null) {
                                rosterView.rebuildMenu();
                            }
                            // Notifications are reloaded only when the roster is on screen.
                            if(shownScreen == rosterView) {
                                rosterView.reloadNotifications();
                                return;
                            }
                            return;
                        }

                        switch(message.getType()) {
                            case 1: {
                                // private chat
                                if(contact != null) {
                                    // -1 means the message carries no chat state
                                    int chatState = message.getChatState();
                                    if(chatState == -1) {
                                        if(body != null && body.length() > 0) {
                                            // A message with text is stored as a type 1 item,
                                            // dated by its delay stamp or else by the current
                                            // time. Notification and alert follow only when a
                                            // notifier is set.
                                            ChatController inboxItem = new ChatController(0,
                                              contact.address, contact.displayName, stamp, false);
                                            
                                            SettingsStore.storeItem(1, inboxItem, body);
                                            if (notifier != null) {
                                                notifier.onMessageArrived(1);
                                                displayController.alertUser(3);
                                                return;
                                            }
                                        }
                                    } else {
                                        contact.usesChatStates = chatState != -1;
                                        // A type 1 message that carries only a chat state updates
                                        // the chat display.
                                        displayController.addChatMessage(contact, null, null, chatState);
                                        return;
                                    }
                                }
                                break;
                            }
                            
                            case 2: {
                                if(contact != null) {
                                    // Type 2 chat: the sender's resource is kept so replies go to
                                    // it, chat-state support is recorded, and the message is
                                    // shown. addChatMessage skips empty text.
                                    String resource = Contact.getResourcePart(fromAddress);
                                    if(resource != null) contact.setResource(resource);
                                    
                                    int chatState = message.getChatState();
                                    contact.usesChatStates = chatState != -1;
                                    displayController.addChatMessage(contact, body,
                                      stamp, chatState);
                                    if (body != null && body.length() > 0) {
                                        if (notifier != null) {
                                            notifier.onMessageArrived(2);
                                        }
                                        displayController.alertUser(2);
                                        return;
                                    }
                                }
                                break;
                            }
                            
                            case 3: {
                                
                                // Own room messages are skipped: a message whose nick address
                                // begins the own full JID, case ignored, is not shown.
                                if(contact != null && !displayController.buildMidpJid().toLowerCase()
                                .startsWith(contact.address.toLowerCase())) {
                                    // The room is looked up by the sender's text before '@', the
                                    // same key the room group was opened with.
                                    String roomName = getSenderName(message);
                                    Object room = chatScreen.findGroupById(roomName);
                                    if(room != null) {
                                        if(body != null && body.length() > 0) {
                                            displayController.markUnreadChat(room);
                                            chatScreen.addMessage(room,
                                              contact.displayName, body, stamp);
                                        }

                                        if (body != null && body.length() > 0) {
                                            if (notifier != null) {
                                                notifier.onMessageArrived(3);
                                            }
                                            displayController.alertUser(2);
                                            return;
                                        }
                                    }
                                }
                                break;
                            }
                            
                            case 5: {
                                // Type 5 with text is shown as a status message; a non-interactive
                                // status screen on display holds it for later.
                                if(body == null || body.equals("")) break;
                                
                                displayController.showStatus(body, true, true);
                                return;
                            }

                            default:
                                break;
                        }
                    } else {
                        // Room invite: only invites from roster contacts are accepted. The room is
                        // entered as instant with the account nickname and opened as a group named
                        // after the inviter's text before '@'.
                        String from = null;
                        child = message.getChild("x");
                        if(child != null) {
                            child = child.getChild("invite");
                            if(child != null) from = child.getAttribute("from");
                        }
                        
                        Contact inviter = displayController.findContact(from);

                        if(inviter != null) {
                            String roomName = getSenderName(message);

                            enterRoom(roomName, account.nickname, true, null);

                            String groupName = from.substring(0, from.indexOf("@"));
                            ContactGroup group = new ContactGroup(groupName);
                            group.id = roomName;
                            group.displayName = from;
                            displayController.selectChat(group);

                            chatScreen.addLine(group,
                              "GROUP", formatSingle(
                              RosterScreen.INVITE_NOTICE, inviter.displayName));
                            return;
                        }
                    }
                }
                
            } else {
                // Nickname update: the nick text becomes the contact's roster name, and the
                // contact is re-sorted and redrawn. rosterView must exist at this point.
                String nick = null;
                XmlElement child = message.getChild("nick");
                if (child != null) nick = child.getText();
                if(contact != null) {
                    if(nick != null) {
                        contact.setRosterName(nick);
                        displayController.resortInGroups(contact);
                        rosterView.updateItem(contact);
                        return;
                    }
                }
            }
            
        } else if(stanza instanceof PresenceStanza) {
            PresenceStanza presence = (PresenceStanza) stanza;
            // Presence of type 1 also goes to the listener first; every presence then reaches
            // callback.onPresence.
            if(presence.getType() == 1 && listener != null) {
                listener.onStanza(presence, presence.getType());
            } 
            
            if(callback != null) callback.onPresence(presence);
            
        } else {
            // compression stuff
            if(isStreamFeatures(stanza)) {
                // Stream features settle the mode only while in mode 0: the client moves to mode 1
                // and markBusy reports the connection as ready.
                if(clientMode == 0) {
                    if(false) {
                        boolean found = false;
                        XmlElement element = stanza.getChild("compression");
                        String[] methods = null;
                        
                        if(element != null) {
                            Vector methodElements = element.getChildrenNamed("method");
                            if(methodElements != null) {
                                methods = new String[methodElements.size()];
                                for (int i = 0; i < methods.length; i++) {
                                    XmlElement current =
                                      (XmlElement)methodElements.elementAt(i);
                                    methods[i] = current.getText();
                                }
                            }
                        }
                        
                        if(methods != null) {
                            for (int i = 0; i < methods.length; i++) {
                                if(methods[i].toLowerCase().equals("nm1")) {
                                    found = true;
                                    break;
                                }
                            }
                        }

                        if(found) {
                            //use NM1 for compression

                            XmlElement compressNm1 =
                              new XmlElement("compress", null, null);
                            compressNm1.setAttribute
                              ("xmlns", "http://jabber.org/protocol/compress");
                            XmlElement method = new XmlElement
                              ("method", null, null);
                            method.setText("nm1");
                            compressNm1.addChild(method);

                            sendMessage(compressNm1);
                            
                        } else {
                            setClientMode(1);
                            markBusy();
                        }
                        
                    } else {
                        setClientMode(1);
                        markBusy();
                    }
                    
                }
                
            } else if(isCompressionNamespace(stanza)) {
                // A compressed answer switches to mode 2 and reconnects through a new ChatScreen
                // object; any other answer in the compress namespace falls back to mode 1.
                String tag = stanza.getName();
                boolean compressed = tag != null && tag.equals("compressed");
                
                if(compressed) {
                    setClientMode(2);
                    ChatScreen connector = new ChatScreen(this, null);
                    connector.reconnect(this);
                } else {
                    setClientMode(1);
                    markBusy();
                }
            }
        }

    } catch(OutOfMemoryError oome) {
        gcAndNotify();
    } catch(Exception e) {
        // stanzas that cannot be handled are dropped
    }
}

	/**
	 * Listener for iq results and errors; any other stanza is ignored. Direction 4 maps an error
	 * to a message, or retries a roster-hash request as a full roster request. Otherwise the
	 * branches handle, in order, the login result, the registration result, unread buzzes, service
	 * discovery, invite replies, version replies and, last, the roster-hash answer.
	 */
	public void onStanza(XmlElement stanza, int direction) {
		if (!(stanza instanceof IqStanza)) {
			return;
		}

		IqStanza iq = (IqStanza) stanza;

		if (direction == 4) {
			String errorText = null;

			// map the XMPP error condition to a numeric code
			int errorType = 1;
			XmlElement errorElement = iq.getChild("error");

			if (errorElement != null) {
				Vector children = errorElement.getChildren();

				if ((children != null) && (children.size() > 0)) {
					// Only the first child of the error element is examined; an unknown condition
					// keeps code 1.
					XmlElement errorObj = (XmlElement) children.elementAt(0);

					String name = errorObj.getName();

					if (name.equals("service-unavailable")) {
						errorType = 2;
					} else if (name.equals("recipient-unavailable")) {
						errorType = 3;
					} else if (name.equals("resource-constraint")) {
						errorType = 4;
					} else if (name.equals("not-acceptable")) {
						errorType = 5;
					} else if (name.equals("registration-required")) {
						errorType = 6;
					} else if (name.equals("not-authorized")) {
						errorType = 7;
					} else if (name.equals("conflict")) {
						errorType = 8;
					} else if (name.equals("forbidden")) {
						errorType = 9;
					} else if (name.equals("item-not-found")) {
						errorType = 10;
					} else if (name.equals("not-allowed")) {
						errorType = 11;
					} else if (name.equals("jid-malformed")) {
						errorType = 12;
					}

				}

			}

			// Only a not-authorized login and a conflict on registration get fixed texts. A failed
			// roster-hash request falls back to the full roster, and an SMS invite shows the
			// server text or a default. Other errors show the server text when there is one.
			if ((isLoginResult(iq)) && (errorType == 7))
				errorText = loadText(RosterScreen.LOGIN_FAILED);
			else if ((isRegisterResult(iq)) && (errorType == 8))
				errorText = loadText(RosterScreen.USERNAME_TAKEN);
			else if (isRosterHashResult(iq)) {
				if (showLoginProgress) {
					showDialogWithTitle(1, null, loadText(RosterScreen.ROSTER_LOADING_TITLE),
							loadText(RosterScreen.ROSTER_LOADING_TEXT), app);
				}

				activeController.requestRoster();
			} else if (isInviteSmsResult(iq)) {
				errorText = getErrorText(iq);

				if (errorText == null)
					errorText = loadText(RosterScreen.INVITE_FAILED);
			} else {
				errorText = getErrorText(iq);
			}

			if (errorText != null) {
				showStatus(errorText, true, false);
			}

		} else if (isLoginResult(iq)) {
			// The login succeeded, so the login dialog's timeout is cancelled before the roster
			// steps.
			if ((showLoginProgress) && (statusScreen != null)) {
				statusScreen.cancelTimeout();
			}

			// These flags are set before anything else is sent, so a later onConnected logs in
			// rather than registering again.
			connecting = true;

			registering = false;

			// The account is saved only after the server has accepted the login.
			SettingsStore.saveAccount(account);

			// Replies to the requests below come back to this object.
			activeController.listener = this;

			// ask the server for its service list
			IqStanza discoIq = new IqStanza();
			discoIq.setAttribute("type", "get");
			discoIq.setAttribute("to", getServerDomain());
			discoIq.setAttribute("id", "Nimbuzz_ServiceDiscovery");
			XmlElement discoQuery = new XmlElement("query", null, null);
			discoQuery.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
			discoIq.addChild(discoQuery);
			activeController.sendMessage(discoIq);

			// The roster is fetched when nothing is cached or forceRosterRequest forces it. A
			// focusable profile first asks for the roster hash, so an unchanged roster can come from
			// the cache.
			if ((contacts.size() == 0) || forceRosterRequest) {
				if (!profile.focusable) {
					if (showLoginProgress) {
						showDialogWithTitle(1, null, loadText(RosterScreen.ROSTER_LOADING_TITLE),
								loadText(RosterScreen.ROSTER_LOADING_TEXT), app);
					}

					activeController.requestRoster();
				}
				else {
				if (showLoginProgress) {
					showDialogWithTitle(1, null, loadText(RosterScreen.ROSTER_CHECK_TITLE),
							loadText(RosterScreen.ROSTER_CHECK_TEXT), app);
				}

				activeController.requestRosterHash();

				}
			}else {
				// With contacts cached and no forced request, each cached contact's availability
				// is set to 3 and initial presence goes out at once, since no roster request
				// follows.
				Contact[] cached = getContactArray();

				for (int i = 0; i < cached.length; ++i) {
					if (cached[i].availability != 3) {
						cached[i].availability = 3;
					}
				}

				activeController.sendPresence(2, null, "10",
						account.presenceMode);
			}
		} else if (isRegisterResult(iq)) {
			// Clearing this flag switches onConnected from registration to login. startRequest
			// then proceeds with the new account.
			registering = false;

			// setNewAccount is called only when the setup screen was built.
			if (accountSetupScreen != null) {
				AccountSetupScreen.setNewAccount(false);
			}

			// On a live connection startRequest calls onConnected again, which now sends the
			// login.
			activeController.startRequest();
		} else if (!isRosterHashResult(iq)) {

			// Not a version reply, so this is the unread-buzz reply, the disco reply, the
			// invite-language reply or the SMS invite result.
			if (!isVmResult(iq)) {
				String requestId = iq.getAttribute("id");
				XmlElement queryElement;
				if (requestId.equals("Nimbuzz_UnreadBUZZ")) {
					ChatController buzzes[];
					XmlElement buzzElement;
					Vector buzzItems;
					String stamp;
					String value;

					buzzElement = iq.getChild("buzz");

					// buzzes stays null when the reply has no buzz element or the element has no
					// children. In that case the flow moves on to the version check instead.
					buzzes = null;
					if (buzzElement != null) {
						buzzItems = buzzElement.getChildren();
						if (buzzItems != null) {
							int count = buzzItems.size();
							buzzes = new ChatController[count];
							for (int j = 0; j < count; ++j) {
								XmlElement child = (XmlElement) buzzItems
										.elementAt(j);
								if (child != null) {
									String sender = child.getAttribute("from");
									XmlElement xBuzz = child.getChild("x");
									// Each buzz child must have an x element. A missing one
									// throws, and the exception reaches handleStanza's catch,
									// dropping the remaining buzzes.
									stamp = xBuzz.getAttribute("stamp");
									value = xBuzz.getAttribute("id");
									// The six-argument constructor stores the sender twice and
									// keeps the stamp in conferenceDomain while parsing it into
									// date and time. The buzz id goes into deviceModel.
									buzzes[j] = new ChatController(0, sender, sender, stamp, value,
											false);
								}
							}
						}
					}
					if (buzzes == null) {
						activeController.listener = this;
						// With no buzzes, the version check starts here; after buzzes are handled,
						// this method does not start it.
						activeController.requestVersionUpdate();
						return;
					}
					for (int i = 0; i < buzzes.length; ++i) {
						Contact contact;
						// displayName holds the sender; buzzes from senders outside the roster are
						// skipped and not acknowledged.
						contact = this.findContact(buzzes[i].displayName);
						if (contact == null)
							continue;
						buzzes[i].jid = contact.displayName;
						// The body is taken from the buzz child at the same index i, so buzzes and
						// the buzz children must stay in the same order.
						XmlElement buzzReply = iq.getChild("buzz");

						value = null;
						if (buzzReply != null) {
							Vector buzzChildren = buzzReply.getChildren();
							if (buzzChildren != null
									&& buzzChildren.size() > i) {
								XmlElement buzzChild = (XmlElement) buzzChildren
										.elementAt(i);
								if (buzzChild != null) {
									XmlElement bodyElement = buzzChild
											.getChild("body");
									if (bodyElement != null) {
										value = bodyElement.getText();
									}
								}
							}
						}
						if (value == null) {
							value = "";
						}
						// Stored as a type 1 item dated by the buzz stamp kept in
						// conferenceDomain, with an empty body when the buzz had none.
						SettingsStore.addMessage(1, new ChatController(0, contact.address, contact.displayName,
								buzzes[i].conferenceDomain, false), value);
						IntCallback buzzNotifier = activeController.notifier;
						if (buzzNotifier != null) {
							buzzNotifier.onMessageArrived(1);
							alertUser(3);
						}

						// acknowledge the buzz as read
						// deviceModel carries the id read from the buzz's x element. The read
						// acknowledgement must echo it back.
						String id = buzzes[i].deviceModel;
						IqStanza readIq = new IqStanza();
						readIq.setAttribute("id", "Nimbuzz_BUZZRead");
						readIq.setAttribute("to", new StringBuffer().append("buzz.")
								.append(getServerDomain()).toString());
						readIq.setAttribute("type", "set");
						XmlElement readStatus = new XmlElement("buzz", null, null);
						readStatus.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz-status");
						readStatus.setAttribute("id", id);
						readStatus.setAttribute("status", "read");
						readIq.addChild(readStatus);
						activeController.sendMessage(readIq);
					}
				} else if (isServiceDiscoveryResult(iq)) {
					// Disco items reply: each non-empty item jid is kept in outbox, which
					// hasService searches. A reply without items leaves outbox null.
					String[] nodes = null;
					queryElement = iq.getFirstChild();

					if (false) {
						queryElement = queryElement.getChild("x");
					}

					if (queryElement != null) {
						Vector items = queryElement.getChildrenNamed("item");
						if (items != null) {
							int size = items.size();
							if (size > 0) {
								nodes = new String[size];
								for (int i = 0; i < size; i++) {
									nodes[i] = ((XmlElement) items
											.elementAt(i)).getAttribute("jid");
								}
							}
						}
					}

					Vector services = null;
					if (nodes != null) {
						services = new Vector();
						for (int i = 0; i < nodes.length; i++) {
							String service = nodes[i];
							if (service != null && service.length() > 0) {
								services.addElement(service);
							}
						}
					}

					this.outbox = services;
				} else {
					String id = iq.getAttribute("id");
					boolean isInviteResult;

					if ((id != null) && (id.equals("Nimbuzz_Invite_Lang"))) {
						isInviteResult = true;
					} else {
						isInviteResult = false;
					}

					if (isInviteResult) {
						queryElement = iq.getFirstChild();
						Vector langs = new Vector();

						if (queryElement != null) {
							Vector templates = queryElement
									.getChildrenNamed("template");
							if (templates != null) {
								XmlElement template = null;
								// The loop stops at the first sms template; if none matches,
								// template is the last one checked.
								for (int i = 0; i < templates.size(); i++) {
									template = (XmlElement) templates
											.elementAt(i);
									if (template.getAttribute("type")
											.toLowerCase().equals("sms")) {
										break;
									}

								}

								if (template != null) {
									Vector items = template
											.getChildrenNamed("language");
									if (items != null) {
										for (int i = 0; i < items.size(); i++) {
											String[] language = new String[2];
											XmlElement item = (XmlElement) items.elementAt(i);
											language[0] = item.getAttribute("iso_639_3_code");
											language[1] = item.getAttribute("iso_639_3_name");
											langs.addElement(language);
										}
									}
								}
							}
						}

						// With no language a notice is shown. Otherwise the list goes to the
						// contact wizard, which is moved on and reset, and the dialog closes.
						if (langs.size() <= 0) {
							showStatus(loadText(RosterScreen.NO_INVITE_LANGUAGES), false, false);
						} else {
							contactWizard.setAttachedObject(langs);
							if (iq.getId().equals("Nimbuzz_Invite_Lang")) {
								contactWizard.onResult(13);
							}

							contactWizard.reset();

							closeDialog();
						}
					} else if (isInviteSmsResult(iq)) {

						closeDialog();

						// The confirmation is shown only for direction 3. Other directions just
						// close the dialog.
						if (direction == 3) {
							showStatus(loadText(RosterScreen.INVITE_SENT), false, false);
						}
					}
				}
			} else {
				// Version reply: handleVersionUpdate shows the update dialog only when the reply
				// carries a descriptive URL.
				String version = getVersionString(iq);
				if (version != null) {
					handleVersionUpdate(iq, version);
				}

			}

		} else {
			boolean needRoster = true;
			// serverRosterHash holds the roster hash the server returned. It is compared with the
			// hash saved in profile.description.
			serverRosterHash = getHash(iq);

			// Both hashes are printed to standard output.
			System.out.println("server: " + serverRosterHash);
			System.out.println("local: " + profile.description);

			if ((serverRosterHash != null)
					&& (serverRosterHash.equals(profile.description))) {
				if ((showLoginProgress) && (statusScreen != null)) {
					statusScreen.setHeaderTitle(loadText(RosterScreen.ROSTER_UP_TO_DATE));
					statusScreen.cancelTimeout();
				}

				// A matching hash is not enough. If the cached roster cannot be loaded, needRoster
				// stays true and the full roster is requested.
				Contact[] roster = SettingsStore.loadCachedRoster();
				if (roster != null) {
					needRoster = false;
					// changed true keeps loadRoster from storing the roster and hash again.
					loadRoster(roster, true);
				}

			} 

			if (needRoster) {
				if (showLoginProgress) {
					showDialogWithTitle(1, null, loadText(RosterScreen.ROSTER_LOADING_TITLE),
							loadText(RosterScreen.ROSTER_LOADING_TEXT), app);
				}

				activeController.requestRoster();
			}
		}
	}

	/**
	 * Sends the login or registration once the stream is ready. The password is escaped while
	 * username and email are not. The resource is the fixed one buildMidpJid appends, by which own
	 * presence and own room messages are recognised.
	 */
	public void onConnected() {
		if ((showLoginProgress) && (statusScreen != null)) {
			statusScreen.setHeaderTitle(loadText(RosterScreen.LOGGING_IN));
		}

		requestRepaint();
		// registering selects in-band registration with jabber:iq:register. Otherwise a
		// jabber:iq:auth login is sent.
		if (registering) {

			String name = account.username;
			String pass = account.password;
			String email = account.email;

			IqStanza outStanza = new IqStanza();
			outStanza.setAttribute("id", "Nimbuzz_Register");
			outStanza.setAttribute("type", "set");

			XmlElement queryElement = new XmlElement("query", null,
					null);
			queryElement.setAttribute("xmlns", "jabber:iq:register");
			outStanza.addChild(queryElement);

			if (name != null) {
				XmlElement elementName = new XmlElement("username",
						null, null);
				elementName.setText(name);
				queryElement.addChild(elementName);
			}

			if (pass != null) {
				XmlElement elementPass = new XmlElement("password",
						null, null);
				elementPass.setText(escapeXml(pass));
				queryElement.addChild(elementPass);
			}

			if ((email != null) && (!email.equals(""))) {
				XmlElement elementEmail = new XmlElement("email",
						null, null);
				elementEmail.setText(email);
				queryElement.addChild(elementEmail);
			}

			activeController.sendMessage(outStanza);

		} else {
			String name = account.username;
			String pass = account.password;

			IqStanza iq = new IqStanza();
			iq.setAttribute("id", "Nimbuzz_Login");
			iq.setAttribute("type", "set");
			XmlElement queryElement = new XmlElement("query", null,
					null);
			queryElement.setAttribute("xmlns", "jabber:iq:auth");
			iq.addChild(queryElement);

			if (name != null) {
				XmlElement elementName = new XmlElement("username",
						null, null);
				elementName.setText(name);
				queryElement.addChild(elementName);
			}

			if (pass != null) {
				XmlElement elementPass = new XmlElement("password",
						null, null);
				elementPass.setText(escapeXml(pass));
				queryElement.addChild(elementPass);
			}

			XmlElement elementResource = new XmlElement("resource",
					null, null);
			elementResource.setText("Nimbuzz_MIDP");
			queryElement.addChild(elementResource);

			activeController.sendMessage(iq);
		}
	}

	/**
	 * Registers the user with a gateway by an in-band register set, with username and password
	 * escaped. The request shares its id with requestTransportRegistration and
	 * removeTransportRegistration.
	 */
	public void registerTransport(String domain, String username,
			String password) {
		IqStanza iq = new IqStanza();
		
		iq.setAttribute("to", domain);
		iq.setAttribute("type", "set");
		iq.setAttribute("id", "Nimbuzz_TransportRegistration");
		
		XmlElement query = new XmlElement("query", null, null);
		query.setAttribute("xmlns", "jabber:iq:register");
		iq.addChild(query);
		String passwordTag;
		String usernameTag;
		
		// the MSN transport expects different tag names
		if(domain.equals(new StringBuffer().append("msn.")
				.append(getServerDomain()).toString())){
			passwordTag = "pass";
			usernameTag = "user";
		}else{
			passwordTag = "password";
			usernameTag = "username";
		}
		
		XmlElement usernameElement = new XmlElement(usernameTag, null, null);
		usernameElement.setText(escapeXml(username));
		query.addChild(usernameElement);
		
		XmlElement passwordElement = new XmlElement(passwordTag, null, null);
		passwordElement.setText(escapeXml(password));
		query.addChild(passwordElement);
		
		sendMessage(iq);
	}

	/**
	 * One phoneNumber child per number goes into a single request, and an empty array sends none.
	 * onStanza recognises the result by its id.
	 */
	public void sendSmsInvites(String[] numbers, String senderName,
			String languageCode) {
		IqStanza iq = new IqStanza();
		iq.setAttribute("type", "set");
		iq.setAttribute("to", new StringBuffer().append("invite.")
				.append(getServerDomain()).toString());
		iq.setAttribute("id", "Nimbuzz_Invite_SendSMS");

		XmlElement queryElement = new XmlElement("query", null,
				null);
		queryElement.setAttribute("xmlns", "http://nimbuzz.com/protocol/inviteafriend");
		queryElement.setAttribute("type", "sms");
		queryElement.setAttribute("iso_639_3_code", languageCode);
		queryElement.setAttribute("fromName", senderName);

		if (numbers.length > 0) {
			for (int i = 0; i < numbers.length; i++) {
				XmlElement phoneNumber = new XmlElement(
						"phoneNumber", null, null);
				phoneNumber.setText(numbers[i]);
				queryElement.addChild(phoneNumber);
			}
		}

		iq.addChild(queryElement);
		sendMessage(iq);
	}

	/**
	 * Offers a file to a contact. The id ends in the session id, so getIdSuffix recovers it from
	 * the reply. Only the description is escaped.
	 */
	public void sendStreamInitiation(String to, String fileName,
			String fileSize, String description, String sessionId) {
		String from = displayController.buildMidpJid();
		IqStanza iq = new IqStanza();
		iq.setAttribute("type", "set");
		iq.setAttribute("to", to);
		iq.setAttribute("from", from);
		iq.setAttribute("id", new StringBuffer().append("Nimbuzz_FT_StreamInitiation_")
				.append(sessionId).toString());
		
		XmlElement si = new XmlElement("si", null, null);
		si.setAttribute("xmlns", "http://jabber.org/protocol/si");
		si.setAttribute("id", sessionId);
		si.setAttribute("profile", "http://jabber.org/protocol/si/profile/file-transfer");
		iq.addChild(si);
		
		XmlElement file = new XmlElement("file", null, null);
		file.setAttribute("xmlns",
				"http://jabber.org/protocol/si/profile/file-transfer");
		file.setAttribute("name", fileName);
		file.setAttribute("size", fileSize);
		si.addChild(file);
		
		if (description != null) {
			description = escapeXml(description);
			XmlElement desc = new XmlElement("desc", null, null);
			desc.setText(description);
			file.addChild(desc);
		}

		// offer in-band bytestreams as the stream method
		XmlElement feature = new XmlElement("feature", null, null);
		feature.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
		si.addChild(feature);
		XmlElement x = new XmlElement("x", null, null);
		x.setAttribute("xmlns", "jabber:x:data");
		x.setAttribute("type", "form");
		feature.addChild(x);
		XmlElement field = new XmlElement("field", null, null);
		field.setAttribute("var", "stream-method");
		field.setAttribute("type", "list-single");
		x.addChild(field);
		XmlElement option = new XmlElement("option", null, null);
		field.addChild(option);
		XmlElement value = new XmlElement("value", null, null);
		value.setText("http://jabber.org/protocol/ibb");
		option.addChild(value);
		sendMessage(iq);

	}

	/**
	 * Sets one roster item. Subscription 0 leaves the attribute out, and subscriptionToString is
	 * told whether protocol version 2 applies. Name and groups are escaped; the jid is not.
	 */
	public void sendRosterItem(String jid, String name, int subscription,
			String[] groups) {
		IqStanza iq = new IqStanza();

		iq.setAttribute("id", "Nimbuzz_RosterUpdate");
		iq.setAttribute("type", "set");

		XmlElement queryElement = new XmlElement("query", null,
				null);
		queryElement.setAttribute("xmlns", "jabber:iq:roster");
		iq.addChild(queryElement);
		
		String itemTag;
		String jidTag;
		String nameTag;
		String groupTag;
		String subscriptionTag;

		// protocol version 2 uses abbreviated tag names
		if (protocolVersion == 2) {
			itemTag = "i";
			jidTag = "j";
			nameTag = "n";
			groupTag = "g";
			subscriptionTag = "s";
		} else {
			itemTag = "item";
			jidTag = "jid";
			nameTag = "name";
			groupTag = "group";
			subscriptionTag = "subscription";
		}

		XmlElement item = new XmlElement(itemTag, null, null);
		item.setAttribute(jidTag, jid);
		if ((name != null) && (name.length() > 0)) {
			item.setAttribute(nameTag, escapeXml(name));
		}
		if (subscription != 0) {
			boolean isNimbuzzServer;

			if (protocolVersion == 2) {
				isNimbuzzServer = true;
			} else {
				isNimbuzzServer = false;
			}

			item.setAttribute(subscriptionTag, Contact.subscriptionToString
					(subscription, isNimbuzzServer));
		}
		if (groups != null) {
			for (int i = 0; i < groups.length; i++) {
				XmlElement group = new XmlElement(groupTag, null, null);
				group.setText(escapeXml(groups[i]));
				item.addChild(group);
			}
		}
		queryElement.addChild(item);
		sendMessage(iq);
	}

	/**
	 * Sets several roster items in one request. Names and groups are indexed by position in jids,
	 * so both arrays must be at least as long. No subscription is sent.
	 */
	public void sendRosterItems(String[] jids, String[] names, String[][] groups) {
		IqStanza iq = new IqStanza();

		iq.setAttribute("id", "Nimbuzz_RosterUpdate");
		iq.setAttribute("type", "set");

		XmlElement queryElement = new XmlElement("query", null,
				null);
		queryElement.setAttribute("xmlns", "jabber:iq:roster");
		iq.addChild(queryElement);

		String itemTag;
		String jidTag;
		String nameTag;
		String groupTag;

		// protocol version 2 uses abbreviated tag names
		if (protocolVersion == 2) {
			itemTag = "i";
			jidTag = "j";
			nameTag = "n";
			groupTag = "g";
		} else {
			itemTag = "item";
			jidTag = "jid";
			nameTag = "name";
			groupTag = "group";
		}

		for (int i = 0; i < jids.length; i++) {
			XmlElement item = new XmlElement(itemTag, null, null);
			item.setAttribute(jidTag, jids[i]);

			String name = names[i];
			if ((name != null) && (name.length() > 0)) {
				item.setAttribute(nameTag, escapeXml(name));
			}
			if (groups[i] != null) {
				for (int j = 0; j < groups[i].length; j++) {
					XmlElement group = new XmlElement(groupTag, null, null);
					group.setText(escapeXml(groups[i][j]));
					item.addChild(group);
				}
			}
			queryElement.addChild(item);
		}
		sendMessage(iq);
	}

	/**
	 * Returns the device options, one per non-blank trimmed line of /device.txt read as UTF-8,
	 * with soft key lines added when missing. A missing or empty file gives the five defaults.
	 */
	public String[] loadDeviceOptions() {
		// defaults used when /device.txt yields no entries
		Vector defaults = new Vector();

		// Five defaults, with the soft keys at indexes 3 and 4, where applySoftKeys reads them.
		defaults.addElement("Other");

		defaults.insertElementAt("Cldc11Midp2MediumMmapiFcapi", defaults.size());
		defaults.insertElementAt("en_US", defaults.size());
		defaults.insertElementAt("LSK:-6", defaults.size());
		defaults.insertElementAt("RSK:-7", defaults.size());

		StringBuffer sb = null;

		try {
			// A missing file throws into the empty catch below, leaving sb null.
			InputStream is = Nimbuzz.openResource("/device.txt");

			if (is == null)
				throw new Exception(
						new StringBuffer().append("/device.txt").append(
								" does Not Exist").toString());

			InputStreamReader isr = new InputStreamReader(is, "UTF8");

			sb = new StringBuffer();

			int ch;
			while ((ch = isr.read()) > -1) {
				sb.append((char) ch);
			}

			isr.close();
		} catch (Exception e) {

		}

		String data = null;

		if (sb != null) {
			data = sb.toString();
		}

		Vector options = new Vector();

		boolean hasLeftKey = false;
		boolean hasRightKey = false;

		if (data != null) {
			int lineStart = 0;

			int lineEnd;
			// Lines end at a newline, and the text after the last newline is handled after the
			// loop. trim also drops the carriage return of CRLF files.
			while ((lineEnd = data.indexOf('\n', lineStart)) != -1) {
				String line = data.substring(lineStart, lineEnd).trim();
				lineStart = lineEnd + 1;

				if (!isBlank(line)) {
					if (line.startsWith("LSK:"))
						hasLeftKey = true;
					else if (line.startsWith("RSK:")) {
						hasRightKey = true;
					}

					assets.appendString(options, line);
				}

			}

			String line = data.substring(lineStart).trim();

			if (!isBlank(line)) {
				if (line.startsWith("LSK:"))
					hasLeftKey = true;
				else if (line.startsWith("RSK:")) {
					hasRightKey = true;
				}

				assets.appendString(options, line);
			}

		}

		// options is empty when the file is missing or holds only blank lines. Missing soft key
		// entries are appended with the default codes -6 and -7.
		if (options.size() > 0) {
			if (!hasLeftKey) {
				options.insertElementAt("LSK:-6", options.size());
			}

			if (!hasRightKey) {
				options.insertElementAt("RSK:-7", options.size());
			}

			String[] array = new String[options.size()];
			options.copyInto(array);

			return array;
		}

		String[] defaultArray = new String[defaults.size()];
		defaults.copyInto(defaultArray);

		return defaultArray;
	}

  
  /**
   * Lists snapshot encoding strings for the camera, always with a null first entry. Advertised
   * entries matching png, or else the preferred type, are used, and a single match yields just the
   * null. With no match the camera's source size is probed. A missing property or any failure
   * gives null.
   */
  public static String[] querySnapshotEncodings(ChatController controller)
  {
    String encodings = System.getProperty("video.snapshot.encodings");
    Vector entries;
    String snapshotEncoding;
    try
    {
      if (encodings == null) {
        return null;
      }
      entries = new Vector();
      if (encodings.indexOf("png") == -1)
      {
        // The preferred type is the text before the first '&' of getSnapshotEncoding's answer.
        String defaultEncoding = getSnapshotEncoding();
        String type;
        if (defaultEncoding.indexOf("&") != -1) {
          type = defaultEncoding.substring(0, defaultEncoding.indexOf("&"));
        } else {
          type = defaultEncoding.substring(0);
        }
        collectEncodings(encodings, entries, type);
      }
      else
      {
        collectEncodings(encodings, entries, "png");
      }
      String[] result;
      // With one match, the list is reduced to the null entry alone.
      if (entries.size() == 1)
      {
        entries.removeAllElements();
        entries.insertElementAt(null, 0);
        result = new String[entries.size()];
        entries.copyInto(result);
        return result;
      }
      if (entries.size() > 0)
      {
        entries.insertElementAt(null, 0);
        
        result = new String[entries.size()];
        entries.copyInto(result);
        return result;
      }
      snapshotEncoding = getSnapshotEncoding();
    }
    catch (Exception e)
    {
      return null;
    }
    // Nothing advertised for the wanted encoding: derive sizes from the camera's source resolution
    Player capturePlayer = null;
    String[] result = null;
    try
    {
      try
      {
        try
        {
          // Image capture is tried first, and video capture if the device rejects it.
          capturePlayer = Manager.createPlayer("capture://image");
        }
        catch (Exception e)
        {
          capturePlayer = Manager.createPlayer("capture://video");
        }
        capturePlayer.realize();
        VideoControl vc = (VideoControl)capturePlayer.getControl("VideoControl");
        if (vc != null)
        {
          // USE_DIRECT_VIDEO needs a canvas. Hiding it keeps the probe from drawing on screen.
          vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, controller.canvas);
          vc.setVisible(false);
          
          int originalWidth = vc.getSourceWidth();
          int originalHeight = vc.getSourceHeight();
          int longerSide = originalHeight > originalWidth ? originalHeight : originalWidth;
          entries.addElement("encoding=" + snapshotEncoding + "&width=" + originalWidth + "&height=" + originalHeight);
          int upscaledHeight = originalHeight;
          int upscaledWidth = originalWidth;
          int upscaledLongerSide = longerSide;
          // For a 176x144 source the entries are 176x144 and 352x288. Doubling stops once the
          // longer side passes 640 (at 704), and halving adds nothing because 88 is below 160.
          while (upscaledLongerSide <= 640)
          {
            upscaledHeight *= 2;
            upscaledWidth *= 2;
            upscaledLongerSide *= 2;
            if (upscaledLongerSide <= 640) {
              entries.addElement("encoding=" + snapshotEncoding + "&width=" + upscaledWidth + "&height=" + upscaledHeight);
            }
          }
          while (longerSide >= 160)
          {
            longerSide /= 2;
            originalHeight /= 2;
            originalWidth /= 2;
            if (longerSide >= 160) {
              entries.addElement("encoding=" + snapshotEncoding + "&width=" + originalWidth + "&height=" + originalHeight);
            }
          }
          if (entries.size() > 0)
          {
            entries.insertElementAt(null, 0);
            
            result = new String[entries.size()];
            entries.copyInto(result);
          }
        }
      }
      finally
      {
        if (capturePlayer != null) {
          // The probe player is always closed, also after an exception.
          capturePlayer.close();
        }
      }
    }
    catch (Exception e)
    {
      return null;
    }
    return result;
  }

  
  /**
   * Cuts the property at each encoding= marker. Entries that start with type and have both width=
   * and height= are rebuilt as encoding=type&width=W&height=H from the digits after each key. For
   * type png, "encoding=png&width=160&height=120 encoding=jpeg" adds one entry.
   */
  private static void collectEncodings(String encodings, Vector entries, String type)
  {
    int currentPos = 0;
    int startPos = 0;
    do
    {
      startPos = encodings.indexOf("encoding=", currentPos);
      if (startPos == -1) {
        break;
      }
      currentPos = encodings.indexOf("encoding=", startPos + "encoding=".length());
      String encoding;
	if (currentPos != -1) {
        encoding = encodings.substring(startPos + "encoding=".length(), currentPos).trim();
      } else {
        encoding = encodings.substring(startPos + "encoding=".length()).trim();
      }
      if (encoding.startsWith(type))
      {
        int widthPos = encoding.indexOf("width=");
        int heightPos = encoding.indexOf("height=");
        if ((widthPos != -1) && (heightPos != -1))
        {
          String width = readDigits(encoding, widthPos + "width=".length());
          String	height = readDigits(encoding, heightPos + "height=".length());
          
          entries.addElement("encoding=" + type + "&width=" + width + "&height=" + height);
        }
      }
    } while (currentPos != -1);
  }

  
  /**
   * Replaces & < > " and ' with their entities, so "a<b" gives "a&lt;b". Null and empty strings
   * come back unchanged.
   */
  public static String escapeXml(String str)
  {
    if ((str != null) && (str.length() > 0))
    {
      int index = 0;
      while (index < str.length())
      {
        char ch = str.charAt(index);
        boolean conversionNeeded = false;
        switch (ch)
        {
        case '&': 
          conversionNeeded = true;
          break;
        case '>': 
          conversionNeeded = true;
          break;
        case '<': 
          conversionNeeded = true;
          break;
        case '"': 
          conversionNeeded = true;
          break;
        case '\'': 
          conversionNeeded = true;
        }
        if (conversionNeeded)
        {
          String replaceStr = null;
          switch (ch)
          {
          case '&': 
            replaceStr = "&amp;";
            break;
          case '>': 
            replaceStr = "&gt;";
            break;
          case '<': 
            replaceStr = "&lt;";
            break;
          case '"': 
            replaceStr = "&quot;";
            break;
          case '\'': 
            replaceStr = "&apos;";
          }
          String newStr = str.substring(0, index) + replaceStr;
          if (index < str.length() - 1) {
            newStr = newStr + str.substring(index + 1);
          }
          str = newStr;
          // index skips the inserted entity, so its own '&' is not escaped again on the next pass.
          index += replaceStr.length() - 1;
        }
        index++;
      }
    }
    return str;
  }

  
  public static String unescapeXml(String str)
  {
    if ((str != null) && (str.length() > 0))
    {
      // Entities are decoded one kind at a time: &lt;, &gt;, &apos;, &quot;, then &amp;, each once.
      // Because &amp; is handled last, "&amp;lt;" becomes "&lt;" rather than "<".
      int pos = str.indexOf("&lt;");
      while (pos != -1)
      {
        String newstr = str.substring(0, pos) + '<' + str.substring(pos + "&lt;".length());
        str = newstr;
        pos = str.indexOf("&lt;");
      }
      pos = str.indexOf("&gt;");
      while (pos != -1)
      {
        String newstr = str.substring(0, pos) + '>' + str.substring(pos + "&gt;".length());
        str = newstr;
        pos = str.indexOf("&gt;");
      }
      pos = str.indexOf("&apos;");
      while (pos != -1)
      {
        String newstr = str.substring(0, pos) + '\'' + str.substring(pos + "&apos;".length());
        str = newstr;
        pos = str.indexOf("&apos;");
      }
      pos = str.indexOf("&quot;");
      while (pos != -1)
      {
        String newstr = str.substring(0, pos) + '"' + str.substring(pos + "&quot;".length());
        str = newstr;
        pos = str.indexOf("&quot;");
      }
      pos = str.indexOf("&amp;");
      while (pos != -1)
      {
        String newstr = str.substring(0, pos) + '&' + str.substring(pos + "&amp;".length());
        str = newstr;
        // The search resumes after the decoded '&', so "&amp;amp;" becomes "&amp;".
        pos = str.indexOf("&amp;", pos + 1);
      }
    }
    return str;
  }

  
  /**
   * Builds a dated record. With a stamp, conferenceDomain keeps the raw stamp, and date and
   * fileExtension get its day and time. Without one, the current time is used. statusCode starts
   * at 1 and index at -1.
   */
  public ChatController(int screenState, String displayName, String jid, String date, boolean groupchat)
  {
    this.jid = "";
    this.displayName = "";
    this.conferenceDomain = "";
    this.date = "";
    this.fileExtension = "";
    this.deviceModel = "";
    this.currentCommand = "";
    this.statusCode = 1;
    this.index = -1;
    this.screenState = screenState;
    if (displayName != null) {
      this.displayName = displayName;
    }
    if (jid != null) {
      this.jid = jid;
    }
    if ((date != null) && (date.length() > 0))
    {
      this.conferenceDomain = date;
      String day;
      String dateStr;
      String hours;
      String minutes;
      String timeStr;
      // A 24-character stamp is read in the dashed form: year 0-4, month 5-7, day 8-10, hour 11-13
      // and minute 14-16. Any other length is read in the compact form: year 0-4, month 4-6, day
      // 6-8, hour 9-11 and minute 12-14. A non-empty stamp shorter than 14 characters throws.
      if (date.length() != 24)
      {
        String year = date.substring(0, 4);
        String month = date.substring(4, 6);
        day = date.substring(6, 8);
        dateStr = day + "-" + month + "-" + year;
        
        hours = date.substring(9, 11);
        minutes = date.substring(12, 14);
        timeStr = hours + ":" + minutes;
        this.date = dateStr;
        this.fileExtension = timeStr;
      }
      else
      {
        String year = date.substring(0, 4);
        String month = date.substring(5, 7);
        day = date.substring(8, 10);
        dateStr = day + "-" + month + "-" + year;
        
        hours = date.substring(11, 13);
        minutes = date.substring(14, 16);
        timeStr = hours + ":" + minutes;
        this.date = dateStr;
        this.fileExtension = timeStr;
      }
    }
    else
    {
      this.date = formatDate(System.currentTimeMillis());
      this.fileExtension = formatTime(System.currentTimeMillis());
    }
    this.busy = groupchat;
  }

  
  public void loadSound(String soundName)
  {
    // Only one player is kept, so a playing sound is stopped and the old player closed before the
    // new one is made.
    if (playing) {
      try
      {
        if (player != null) {
          player.stop();
        }
      }
      catch (MediaException e) {}
    }
    if (player != null) {
      closePlayer();
    }
    // The file suffix and the content type come from app, which must be set before this is
    // called.
    String extension = app.fileExtension;
    String path = "/" + soundName + "." + extension;
    String contentType = app.date;
    // Without a playable format (no extension) there is nothing to load; startPlayer then plays
    // the system sound.
    if (extension != null) {
      try
      {
        player = Manager.createPlayer(Nimbuzz.openResource(path), contentType);
        player.addPlayerListener(this);
        player.realize();
        // conferenceDomain records which sound is loaded; closePlayer clears it.
        this.conferenceDomain = soundName;
      }
      catch (MediaException e) {}
      catch (IOException e) {}
    }
  }

  
  /**
   * AMR counts as supported when it is listed exactly or when a bare audio entry is listed; MIDI
   * only when listed exactly. A supported type must also play over some protocol other than
   * capture. Any runtime failure gives false.
   */
  public static boolean isAudioSupported(String contentType)
  {
    try
    {
      boolean supported = false;
      if (!contentType.equals("audio/midi"))
      {
        if (contentType.equals("audio/amr"))
        {
          boolean genericAudio = false;
          String[] types = Manager.getSupportedContentTypes(null);
          supported = false;
          if (types != null)
          {
            for (int i = 0; i < types.length; i++) {
              if (!types[i].equals("audio"))
              {
                if (types[i].equals("audio/amr"))
                {
                  supported = true;
                  break;
                }
              }
              else
              {
                genericAudio = true;
              }
            }
            if ((!supported) && (genericAudio))
            {
              supported = true;
            }
          }
        }
      }
      else
      {
        supported = false;
        String[] types = Manager.getSupportedContentTypes(null);
        if (types != null) {
          for (int i = 0; i < types.length; i++) {
            if (types[i].equals("audio/midi"))
            {
              supported = true;
              break;
            }
          }
        }
      }
      if (supported)
      {
        String[] protocols = Manager.getSupportedProtocols(contentType);
        if ((protocols == null) || (protocols.length <= 0)) {
          return false;
        }
        for (int i = 0; i < protocols.length; i++) {
          if (!protocols[i].equals("capture")) {
            return true;
          }
        }
      }
      return false;
    }
    catch (RuntimeException e) {}
    return false;
  }

  
  /**
   * Keeps contacts whose availability is 2 (include true) or is not 2 (include false), optionally
   * skipping the own bare JID with case ignored. With resourceFilters, a contact must have at
   * least one of those capabilities, and it is added once.
   */
  public static Vector filterContacts(Vector candidates, boolean include, String[] resourceFilters, boolean exclUser)
  {
    Vector filteredList = new Vector();
    
    String ownJID = Contact.stripResource(app.buildMidpJid());
    int size = candidates.size();
    for (int i = 0; i < size; i++)
    {
      Contact c = (Contact)candidates.elementAt(i);
      if ((!exclUser) || (!c.address.toLowerCase().equals(ownJID.toLowerCase()))) {
        if (((include) && (c.availability == 2)) || ((!include) && (c.availability != 2))) {
          if (resourceFilters != null)
          {
            for (int j = 0; j < resourceFilters.length; j++) {
              if (c.hasCapability(resourceFilters[j]))
              {
                filteredList.addElement(c);
                break;
              }
            }
          }
          else
          {
            filteredList.addElement(c);
          }
        }
      }
    }
    return filteredList;
  }

  
  /**
   * Insertion sort by lower-cased display name; a name equal to an existing one goes before it.
   * Returns null when the roster is empty, and an empty vector when gatewaysOnly matches none.
   */
  public Vector getSortedContacts(boolean gatewaysOnly)
  {
    if ((contacts == null) || (contacts.size() <= 0)) {
      return null;
    }
    int size = contacts.size();
    Vector sorted = new Vector(size);
    Enumeration e = contacts.elements();
    for (int i = 0; i < size; i++)
    {
      Contact newContact = (Contact)e.nextElement();
      if ((!gatewaysOnly) || (newContact.isGatewayNetwork()))
      {
        boolean isAdded = false;
        if (sorted.size() != 0)
        {
          int sortedSize = sorted.size();
          for (int j = 0; j < sortedSize; j++)
          {
            Contact compareTo = (Contact)sorted.elementAt(j);
            String newName = newContact.displayName;
            String oldName = compareTo.displayName;
            if (newName.toLowerCase().compareTo(oldName.toLowerCase()) <= 0)
            {
              sorted.insertElementAt(newContact, j);
              isAdded = true;
              break;
            }
          }
          if (!isAdded) {
            sorted.addElement(newContact);
          }
        }
        else
        {
          sorted.addElement(newContact);
        }
      }
    }
    return sorted;
  }

  
  /**
   * Sorts records newest first. Each record goes before the first entry it is not older than, so
   * with equal stamps the later entry comes first. A record whose stamp cannot be parsed goes
   * before the first entry it is compared with. Null for null or empty input.
   */
  public static Vector sortByDate(Vector conversations)
  {
    int size = 0;
    if (conversations != null) {
      size = conversations.size();
    }
    if ((conversations == null) || (size <= 0)) {
      return null;
    }
    Vector sorted = new Vector(size);
    Enumeration e = conversations.elements();
    for (int i = 0; i < size; i++)
    {
      ChatController newEntry = (ChatController)e.nextElement();
      if (sorted.size() != 0)
      {
        boolean isAdded = false;
        int sortedSize = sorted.size();
        for (int j = 0; j < sortedSize; j++)
        {
          ChatController compareTo = (ChatController)sorted.elementAt(j);
          
          int compareResult = 0;
          
          int[] newStamp = parseDateTime(newEntry.date, newEntry.fileExtension);
          int[] oldStamp = parseDateTime(compareTo.date, compareTo.fileExtension);
          // Compare year, month, day, hour and minute in that order
          if ((newStamp != null) && (oldStamp != null))
          {
            if (newStamp[2] < oldStamp[2]) {
              compareResult = -1;
            } else if (newStamp[2] > oldStamp[2]) {
              compareResult = 1;
            } else if (newStamp[1] < oldStamp[1]) {
              compareResult = -1;
            } else if (newStamp[1] > oldStamp[1]) {
              compareResult = 1;
            } else if (newStamp[0] < oldStamp[0]) {
              compareResult = -1;
            } else if (newStamp[0] > oldStamp[0]) {
              compareResult = 1;
            } else if (newStamp[3] < oldStamp[3]) {
              compareResult = -1;
            } else if (newStamp[3] > oldStamp[3]) {
              compareResult = 1;
            } else if (newStamp[4] < oldStamp[4]) {
              compareResult = -1;
            } else if (newStamp[4] > oldStamp[4]) {
              compareResult = 1;
            } else {
              compareResult = 0;
            }
          }
          if (compareResult >= 0)
          {
            isAdded = true;
            
            sorted.insertElementAt(newEntry, j);
            break;
          }
        }
        if (!isAdded) {
          sorted.addElement(newEntry);
        }
      }
      else
      {
        sorted.addElement(newEntry);
      }
    }
    return sorted;
  }

  
  /**
   * Collects the roster-exchange items whose action equals action into contacts of kind 8 with
   * their groups. Returns null when none match or items is empty.
   */
  public static Contact[] parseRosterItems(Vector items, String action)
  {
    if (items.size() > 0)
    {
      Vector filteredItems = new Vector();
      int size = items.size();
      for (int i = 0; i < size; i++)
      {
        XmlElement item = (XmlElement)items.elementAt(i);
        String itemAction = item.getAttribute("action");
        // An item without an action is an add.
        if (!(itemAction == null ? "add" : itemAction).equals(action)) {
          continue;
        }
        String jid = item.getAttribute("jid");
        String name = item.getAttribute("name");
        
        Vector groupsVector = item.getChildren("group");
        String[] groups = null;
        if (groupsVector != null)
        {
          groups = new String[groupsVector.size()];
          for (int j = 0; j < groups.length; j++)
          {
            XmlElement group = (XmlElement)groupsVector.elementAt(j);
            groups[j] = group.getText();
          }
        }
        Contact cont = new Contact(jid, name, null, null, 8, groups);
        
        filteredItems.addElement(cont);
      }
      if (filteredItems.size() > 0)
      {
        Contact[] contacts = new Contact[filteredItems.size()];
        filteredItems.copyInto(contacts);
        return contacts;
      }
    }
    return null;
  }

  
  /**
   * Turns every child of the roster query into a Contact, passing subscription and ask as strings;
   * attribute names follow protocolVersion. Null when there is no query or it has no children.
   */
  public static Contact[] parseRoster(IqStanza iq)
  {
    XmlElement query = iq.getQuery();
    if (query == null) {
      return null;
    }
    Vector items = query.getChildElements();
    if (items == null) {
      return null;
    }
    int size = items.size();
    Contact[] contacts = new Contact[size];
    for (int i = 0; i < size; i++)
    {
      String attrJid = "jid";
      String attrGroup = "group";
      String attrSubscription = "subscription";
      String attrName = "name";
      String attrAsk = "ask";
      // Protocol version 2 uses abbreviated attribute names
      if (protocolVersion == 2)
      {
        attrJid = "j";
        attrGroup = "g";
        attrSubscription = "s";
        attrName = "n";
        attrAsk = "a";
      }
      XmlElement item = (XmlElement)items.elementAt(i);
      String displayName = item.getAttribute(attrName);
      String address = item.getAttribute(attrJid);
      String subscription = item.getAttribute(attrSubscription);
      String askType = item.getAttribute(attrAsk);
      
      Vector groupsVector = item.getChildren(attrGroup);
      String[] groups = null;
      if (groupsVector != null)
      {
        groups = new String[groupsVector.size()];
        for (int j = 0; j < groups.length; j++)
        {
          XmlElement group = (XmlElement)groupsVector.elementAt(j);
          groups[j] = group.getText();
        }
      }
      contacts[i] = new Contact(address, displayName, subscription, askType, 0, groups);
    }
    return contacts;
  }

  
  /**
   * Turns each file of a stored-file list into an entry: the name goes in jid, the trimmed
   * description in displayName, and the size is parsed into fileSize (0 when not a number). A
   * sender, if given, goes in deviceModel. Blank texts count as absent; the method returns null
   * when the list is missing or empty.
   */
  public static Vector parseFileTransfers(IqStanza iq)
  {
    XmlElement list = iq.getChild("list");
    if (list == null) {
      return null;
    }
    Vector filesVector = list.getChildren("file");
    if ((filesVector == null) || (filesVector.size() <= 0)) {
      return null;
    }
    Vector entries = new Vector();
    for (int i = 0; i < filesVector.size(); i++)
    {
      XmlElement file = (XmlElement)filesVector.elementAt(i);
      
      XmlElement desc = file.getChild("desc");
      XmlElement senderElement = file.getChild("sender");
      String description = null;
      if (desc != null)
      {
        description = desc.getText();
        if (!isBlank(description)) {
          description = description.trim();
        } else {
          description = null;
        }
      }
      String sender = null;
      if (senderElement != null)
      {
        sender = senderElement.getText();
        if (isBlank(sender)) {
          sender = null;
        }
      }
      String name = file.getAttribute("name");
      String size = file.getAttribute("size");
      ChatController entry = new ChatController(name, false, null, size, description);
      if (sender != null) {
        entry.deviceModel = sender;
      }
      entries.addElement(entry);
    }
    return entries;
  }

  
  /**
   * Only one action kind is applied per push: adds win over modifies, and modifies win over
   * deletes.
   */
  private void applyRosterPush(Contact contact, String from, Vector itemsList)
  {
    Contact[] contactsToAdd = parseRosterItems(itemsList, "add");
    Contact[] contactsToMod = parseRosterItems(itemsList, "modify");
    Contact[] contactsToDel = parseRosterItems(itemsList, "delete");
    if (contactsToAdd != null)
    {
      // Adds from a service sender are applied directly with a presence of type 5. Other adds open
      // the contact wizard only when the sending contact is known. Here from must not be null.
      if ((from.indexOf("@") == -1) && 
        (from.endsWith("." + getServerDomain())))
      {
        for (int i = 0; i < contactsToAdd.length; i++)
        {
          Contact newContact = contactsToAdd[i];
          Contact oldContact = displayController.findContact(newContact.address);
          if (oldContact == null)
          {
            activeController.sendRosterItem(newContact.address, newContact.getNickname(), 0, null);
            activeController.sendPresence(5, newContact.address, "0", 0);
          }
        }
      }
      else if (contact != null) {
        displayController.showContactWizard(6, contact, contactsToAdd);
      }
    }
    else if (contactsToMod != null)
    {
      if (!isServiceSender(from)) {
        return;
      }
      for (int i = 0; i < contactsToMod.length; i++)
      {
        // Each modified item is rewritten with its groups and subscribed to again with presence
        // type 5.
        activeController.sendRosterItem(contactsToMod[i].address, contactsToMod[i].getNickname(), 0, contactsToMod[i].groups);
        activeController.sendPresence(5, contactsToMod[i].address, "0", 0);
      }
    }
    else if (contactsToDel != null)
    {
      if (!isServiceSender(from)) {
        return;
      }
      for (int i = 0; i < contactsToDel.length; i++)
      {
        activeController.sendRosterItem(contactsToDel[i].address, null, 4, null);
      }
    }
  }

  
  private boolean isServiceSender(String from)
  {
    return (from != null) && (from.indexOf("@") == -1) && 
      (from.endsWith("." + getServerDomain()));
  }

  
  /**
   * Invites all jids to the room in one message with a muc#user x element; the room name is
   * escaped.
   */
  public void sendMucInvites(String room, String[] jids)
  {
    MessageStanza msg = new MessageStanza();
    
    String roomNode = escapeXml(room);
    String to = roomNode + "@" + "conference." + getServerDomain();
    
    msg.setAttribute("to", to);
    
    XmlElement xGroupchat = new XmlElement("x", null, null);
    xGroupchat.setAttribute("xmlns", "http://jabber.org/protocol/muc#user");
    msg.addChild(xGroupchat);
    for (int i = 0; i < jids.length; i++)
    {
      XmlElement invite = new XmlElement("invite", null, null);
      invite.setAttribute("to", jids[i]);
      
      xGroupchat.addChild(invite);
    }
    sendMessage(msg);
  }

  
  /**
   * Suggests contacts to contact.address as roster-exchange adds; each name is escaped, the jids
   * are not.
   */
  public void sendRosterInvite(Contact[] contacts, Contact contact)
  {
    MessageStanza msg = new MessageStanza();
    msg.setAttribute("to", contact.address);
    XmlElement xRoster = new XmlElement("x", null, null);
    msg.addChild(xRoster);
    xRoster.setAttribute("xmlns", "http://jabber.org/protocol/rosterx");
    for (int i = 0; i < contacts.length; i++)
    {
      XmlElement item = new XmlElement("item", null, null);
      xRoster.addChild(item);
      item.setAttribute("action", "add");
      item.setAttribute("jid", contacts[i].address);
      item.setAttribute("name", escapeXml(contacts[i].getNickname()));
    }
    sendMessage(msg);
  }

    /**
     * Asks the update service whether a newer version exists; onStanza recognises the reply by its
     * id and hands it to handleVersionUpdate. An empty version is sent as 0.0.0, and split must
     * yield three parts.
     */
    public void requestVersionUpdate() {
        final String version;
        String ver = Nimbuzz.getVersion();
        if (ver.length() == 0) {
            version = "0.0.0";
        } else {
            version = ver;
        }
        final String brand = Nimbuzz.getBrand();
        final String model = Nimbuzz.getModel();
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append("update.").append(getServerDomain()).toString());

        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Nimbuzz_VM");

        XmlElement vm =
                new XmlElement("vm", null, null);
        vm.setAttribute("xmlns", "http://nimbuzz.com/protocol/versionmanagement");
        vm.setAttribute("type", "short");
        iq.addChild(vm);

        XmlElement variant =
                new XmlElement("variant", null, null);
        vm.addChild(variant);

        XmlElement branch =
                new XmlElement("branch", null, null);
        branch.setText("LIGHT_J2ME");
        variant.addChild(branch);

        XmlElement brandElm =
                new XmlElement("brand", null, null);
        brandElm.setText(brand);
        variant.addChild(brandElm);

        XmlElement modelElm =
                new XmlElement("model", null, null);
        modelElm.setText(model);
        variant.addChild(modelElm);

        XmlElement versionElm =
                new XmlElement("version", null, null);
        vm.addChild(versionElm);

        String[] versionParts = split(version, '.');

        XmlElement majorElm =
                new XmlElement("major", null, null);
        majorElm.setText(versionParts[0]);
        versionElm.addChild(majorElm);

        XmlElement minorElm =
                new XmlElement("minor", null, null);
        minorElm.setText(versionParts[1]);
        versionElm.addChild(minorElm);

        XmlElement buildElm =
                new XmlElement("build", null, null);
        buildElm.setText(versionParts[2]);
        versionElm.addChild(buildElm);

        sendMessage(iq);

    }

    /**
     * Only selection 12 gets the language-list id that onStanza recognises; any other selection
     * sends the query without an id.
     */
    public void sendInvite(final int inviteSelection) {
        IqStanza iq = new IqStanza();

        iq.setAttribute("type", "get");
        iq.setAttribute("to", new StringBuffer().append("invite.").append(getServerDomain()).toString());
        if (inviteSelection == 12) {
            iq.setAttribute("id", "Nimbuzz_Invite_Lang");
        }
        XmlElement query =
                new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://nimbuzz.com/protocol/inviteafriend");
        iq.addChild(query);
        sendMessage(iq);
    }

    /**
     * The file-store requests go to the saf. service, and their ids share the file-transfer prefix
     * that isErrorResult and the per-request predicates match.
     */
    public void requestFileLink(final String fileName) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Nimbuzz_FT_GetFileLink");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(getServerDomain()).toString());
        XmlElement get =
                        new XmlElement("get", null, null);
        get.setAttribute("xmlns", "nimbuzz:filestore");
        get.setAttribute("name", fileName);
        iq.addChild(get);

        sendMessage(iq);
    }

    public void deleteStoredFile(final String fileName) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "Nimbuzz_FT_DeleteFile");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(getServerDomain()).toString());
        XmlElement delete =
                        new XmlElement("delete", null, null);
        delete.setAttribute("xmlns", "nimbuzz:filestore");
        delete.setAttribute("name", fileName);
        iq.addChild(delete);

        sendMessage(iq);
    }

    public void requestStoredFileList() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Nimbuzz_FT_StoreFileList");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(getServerDomain()).toString());
        XmlElement list =
                        new XmlElement("list", null, null);
        list.setAttribute("xmlns", "nimbuzz:filestore");
        iq.addChild(list);
        sendMessage(iq);
    }

    /**
     * Ids run from rh-1 to rh-999999 and then repeat: hashCounter 0 gives rh-1, and 999999 gives
     * rh-1 again.
     */
    public void requestRosterHash() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", new StringBuffer().append("rh-").append((hashCounter++ % 999999) + 1).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("to", getServerDomain());
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://nimbuzz.com/protocols/rosterhash");
        iq.addChild(query);
        sendMessage(iq);
    }

    /**
     * Sends one IBB data packet with item as its text and pos as its sequence number. id serves as
     * both the session id and the id suffix.
     */
    public void sendFileDataPacket(String item, final String url, int pos, final String id) {
        final String full = ChatController.displayController.buildMidpJid();
        IqStanza iq = new IqStanza();
        iq.setAttribute("from", full);
        iq.setAttribute("id", new StringBuffer().append("Nimbuzz_FT_PacketData_").append(id).toString());
        iq.setAttribute("type", "set");
        iq.setAttribute("to", url);
        XmlElement data =
                        new XmlElement("data", null, null);
        data.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        data.setAttribute("sid", new StringBuffer().append("").append(id).toString());
        data.setAttribute("seq", new StringBuffer().append("").append(pos).toString());
        data.setText(item);
        iq.addChild(data);

        sendMessage(iq);
    }

    /**
     * Close an in-band bytestream.
     * 
     * @param url target used for file transfer
     * @param id stream identifier
     */
    public void closeIbbStream(final String url, final String id) {
        final String full = ChatController.displayController.buildMidpJid();
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", url);
        iq.setAttribute("from", full);
        iq.setAttribute("id", new StringBuffer().append("Nimbuzz_FT_CloseIBB_").append(id).toString());
        XmlElement close =
                        new XmlElement("close", null, null);
        close.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        close.setAttribute("sid", id);
        iq.addChild(close);
        sendMessage(iq);
    }

    /**
     * Open an in-band bytestream.
     * 
     * @param url target used for file transfer
     * @param id stream identifier
     */
    public void openIbbStream(final String url, final String id) {
        final String full = ChatController.displayController.buildMidpJid();
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", url);
        iq.setAttribute("from", full);
        iq.setAttribute("id", new StringBuffer().append("Nimbuzz_FT_InitIBB_").append(id).toString());
        XmlElement open =
                        new XmlElement("open", null, null);
        open.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        // Block size announced for the data packets of this stream.
        open.setAttribute("block-size", "4096");
        open.setAttribute("sid", id);
        iq.addChild(open);

        sendMessage(iq);
    }

    /**
     * Request the roster from the server.
     */
    public void requestRoster() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Nimbuzz_Roster");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(query);
        sendMessage(iq);
    }

    /**
     * Asks for the registration form; isRegistrationResult matches its reply.
     */
    public void requestRegistration() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Nimbuzz_GetRegistration");
        XmlElement query =
                        new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        sendMessage(iq);
    }

    /**
     * Asks a gateway for its registration form, under the same id as the other transport
     * registration requests.
     */
    public void requestTransportRegistration(final String url) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", url);
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Nimbuzz_TransportRegistration");
        XmlElement query =
                        new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        sendMessage(iq);
    }

    /**
     * Cancels the registration with a gateway through an empty remove element.
     */
    public void removeTransportRegistration(final String url) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", url);
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "Nimbuzz_TransportRegistration");
        XmlElement query =
                        new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        XmlElement remove =
                        new XmlElement("remove", null, null);
        query.addChild(remove);

        sendMessage(iq);
    }

    /**
     * Updates the account email through an in-band register set; neither value is escaped.
     */
    public void updateEmail(final String input) {
        final String user = account.username;
        IqStanza iq = new IqStanza();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "Nimbuzz_UpdateEmail");
        XmlElement query =
                        new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        XmlElement username =
                        new XmlElement("username", null, null);
        username.setText(user);
        query.addChild(username);

        XmlElement email =
                        new XmlElement("email", null, null);
        email.setText(input);
        query.addChild(email);

        sendMessage(iq);
    }

    /**
     * The occupant address ends in the account username, and under protocol version 2 the
     * unavailable type uses the short attribute.
     */
    public void leaveRoom(String room) {
        final String user = account.username;
        room = escapeXml(room.toLowerCase());
        PresenceStanza presence = new PresenceStanza();
        presence.setAttribute("to", new StringBuffer().append(room).append("@").append("conference.").append(ChatController.getServerDomain()).append("/").append(user).toString());
        if (ChatController.protocolVersion == 2) {
            presence.setAttribute("t", "u");
        } else {
            presence.setAttribute("type", "unavailable");
        }

        sendMessage(presence);
    }

    /**
     * The id records whether the room is entered as instant or reserved; a password is escaped and
     * added to the muc x element.
     */
    public void enterRoom(String room, final String nick, final boolean instant, final String password) {
        room = escapeXml(room.toLowerCase());
        PresenceStanza presence = new PresenceStanza();
        presence.setAttribute("to", new StringBuffer().append(room).append("@").append("conference.").append(ChatController.getServerDomain()).append("/").append(nick).toString());

        String idString;
        if (!instant) {
            idString = "Nimbuzz_EnterReservedRoom";
        } else {
            idString = "Nimbuzz_EnterInstantRoom";
        }
        presence.setAttribute("id", idString);

        XmlElement x =
                        new XmlElement("x", null, null);
        x.setAttribute("xmlns", "http://jabber.org/protocol/muc");
        if (password != null) {
            XmlElement pass = new XmlElement("password", null, null);
            pass.setText(escapeXml(password));
            x.addChild(pass);
        }
        presence.addChild(x);

        sendMessage(presence);
    }

    /**
     * Type 0 omits the type, a null or empty to broadcasts, and a null or empty priority is left
     * out. Caps are added only to type 2 presence when a client name is set.
     */
    public void sendPresence(final int type, final String to, final String priority, final int show) {
        PresenceStanza presence = new PresenceStanza();
        if (type != 0) {
            presence.setType(type);
        }
        if (to != null && to.length() > 0) {
            presence.setTo(to);
        }
        if (priority != null && priority.length() > 0) {
            presence.setPriority(priority);
        }
        presence.setShow(show);

        if (clientName != null && clientName.length() > 0 && type == 2) {
            presence.setCaps("0.9.0", clientName);
        }
        sendMessage(presence);
    }

    public void sendItemMessage(final Contact item, String message, final int chatState, final boolean isActiveChat) {
        MessageStanza msg = new MessageStanza(item.getFullAddress(), escapeXml(message));
        msg.setType(2);

        // The chat state is added only for usesChatStates contacts or the active chat. Such a contact
        // is still sent a message with empty text, so it carries just the state.
        if (item.usesChatStates || isActiveChat) {
            msg.setChatState(chatState);
        }

        if ((message != null && message.length() > 0) || item.usesChatStates) {
            sendMessage(msg);
        }
    }

    /**
     * Wrap text to a given line width.
     * 
     * @param text text to wrap
     * @param f font used for text
     * @param w width of the text
     * @param lineWidth width of the current line
     * @param nextLineWidth width of the following lines
     * @param lines growable array where wrapped lines will be placed
     * @param breakOnWordBoundaries whether or not to only break on whitespace
     */
    public static void wrapTextInto(String text, Font f, int w, int lineWidth,
            int nextLineWidth, ObjectList lines,
            boolean breakOnWordBoundaries) {
        // Walks the characters, summing their widths. When the sum reaches lineWidth it breaks
        // after the last recorded space or tab, which is recorded only with breakOnWordBoundaries,
        // or else right before the current character. Every line after the first uses
        // nextLineWidth.
        char[] chars = text.toCharArray();

        int len = 0, lastWhitespace = -1, lastWhitespaceLength = 0, offset = 0;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            len += f.charWidth(c);
            if (c == '\n') {
                lines.add(new String(chars, offset, i - offset));
                len = 0;
                lastWhitespace = -1;
                // skip the line break itself
                i++;
                offset = i;
                lineWidth = nextLineWidth;
                continue;
            }
            if (len >= lineWidth) {
                if (lastWhitespace != -1) {
                    lines.add(new String(chars, offset, lastWhitespace - offset));
                    offset = lastWhitespace + 1;
                    // len keeps only the width after the break: the total minus the width up to
                    // and including the space.
                    len -= lastWhitespaceLength;
                    lastWhitespace = -1;
                } else {
                    lines.add(new String(chars, offset, i - offset));
                    offset = i;
                    len = f.charWidth(c);
                }
                lineWidth = nextLineWidth;
            } else if (breakOnWordBoundaries && (c == ' ' || c == '\t')) {
                lastWhitespace = i;
                lastWhitespaceLength = len;
            }
        }
        // The remaining text is always added as the last line.
        lines.add(new String(chars, offset, (chars.length - offset)));
    }

    /**
     * Wrap text to a given line width.
     * 
     * @param text text to wrap
     * @param f font used for text
     * @param w width of the first line of text
     * @param nextLineWidth width of the following lines
     * @param breakOnWordBoundaries whether or not to only break on whitespace
     */
    public static String[] wrapText(String text, Font f, int w, int nextLineWidth,
            boolean breakOnWordBoundaries) {

        // Non-positive widths, text that fits without a newline, and texts of at most one
        // character come back as one line. With newlines, each segment is wrapped on its own, and
        // every line after the first uses nextLineWidth.
        if (w <= 0 || nextLineWidth <= 0) {
            return new String[]{text};
        }

        boolean hasNewlines = text.indexOf('\n') == -1 ? false : true;

        int width = f.stringWidth(text);
        if ((width <= w && !hasNewlines) || text.length() <= 1) {
            return new String[]{text};
        }

        int lineWidth = w;

        ObjectList lines = new ObjectList();

        if (hasNewlines) {
            char[] chars = text.toCharArray();
            int offset = 0;
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '\n' || i == chars.length - 1) {
                    String str;
                    if (i == chars.length - 1) {
                        str = new String(chars, offset, i + 1 - offset);
                    } else {
                        str = new String(chars, offset, i - offset);
                    }

                    width = f.stringWidth(str);

                    if (width > lineWidth) {
                        wrapTextInto(str, f, width, lineWidth, nextLineWidth,
                                lines, breakOnWordBoundaries);
                    } else {
                        lines.add(str);
                    }
                    lineWidth = nextLineWidth;
                    offset = i + 1;
                }
            }
        } else {
            wrapTextInto(text, f, width, lineWidth, nextLineWidth,
                    lines, breakOnWordBoundaries);
        }

        return (String[]) lines.copyTo(new String[lines.count()]);
    }

    /**
     * Split a string on a given character.
     * 
     * @param str string to split up
     * @param on character to split on
     * @return array of strings
     */
    public static String[] split(String str, char on) {
        // Splits at every occurrence: "1.2.3" gives {"1", "2", "3"}, "a..b" keeps an empty middle
        // part, and a string without the character comes back alone in a one-element array.
        int offset = 0;
        ObjectList vec = null;
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == on) {
                if (vec == null) {
                    vec = new ObjectList();
                }
                vec.add(new String(chars, offset, i - offset));
                offset = i + 1;
            }
        }
        if (vec != null) {
            vec.add(new String(chars, offset, chars.length - offset));
            String[] ret = new String[vec.count()];
            ret = (String[]) vec.copyTo(ret);
            return ret;
        } else {
            return new String[]{str};
        }
    }

    /**
     * Scale an image to the given width using a basic box algorithm; the
     * height follows from the original aspect ratio.
     * 
     * @param orig original image to scale
     * @param width new width of image
     * @param height not used
     * @param maintainAspectRatio not used
     * @return a scaled version of the original image
     */
    public static Image scaleImage(Image orig, int width, int height, boolean maintainAspectRatio) {
        // Nearest-pixel scaling: each target pixel is clipped to 1x1, and the source is drawn
        // shifted so that source pixel (x * origWidth / width, y * origHeight / newHeight) lands
        // on it. A 100x50 image scaled to width 50 becomes 50x25, using every second pixel.
        int origWidth = orig.getWidth();
        int newHeight = -1;
        int origHeight = orig.getHeight();
        if (newHeight == -1) {
            newHeight = origHeight * width / origWidth;
        }

        Image bufferImage = Image.createImage(width, newHeight);
        Graphics gfx = bufferImage.getGraphics();

        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < width; x++) {
                gfx.setClip(x, y, 1, 1);

                // The following is a value between 0 (far left) and width (far right)
                int relX = x * origWidth / width;
                int relY = y * origHeight / newHeight;
                gfx.drawImage(orig, x - relX, y - relY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // createImage from an image returns an immutable copy.
        Image newImage = Image.createImage(bufferImage);
        return newImage;
    }

    public static void drawGradientBar(final Graphics gc, int x, int y, int width, int height, int selectedIndex) {
        final int fromColor;
        final int toColor;
        int[] gradient;
        if (selectedIndex != 0) {
            gradient = selectedBarGradient;
            fromColor = 0xFF6600;
            toColor = 0xFF9900;
        } else {
            fromColor = 0x777777;
            toColor = 0x999999;
            gradient = unselectedBarGradient;
        }

        // Each selection state has its own cached array: selectedBarGradient holds the orange one
        // and unselectedBarGradient the gray one. One vertical line is drawn per entry, so the bar
        // is width lines wide and height pixels tall.
        if (gradient == null || gradient.length != width - 1) {
            // The old cached array is dropped before the new one is built, so both are not held at
            // once.
            if (gradient != null) {
                if (selectedIndex == 0) {
                    unselectedBarGradient = null;
                } else {
                    selectedBarGradient = null;
                }
            }
            gradient = ChatController.makeGradient(fromColor, toColor, width);
        }
        if (selectedIndex == 0) {
            unselectedBarGradient = gradient;
        } else {
            selectedBarGradient = gradient;
        }
        // One vertical line per gradient entry, each height pixels tall.
        for (int i = 0; i < gradient.length; i++) {
            gc.setColor(gradient[i]);
            gc.drawLine(x + i, y, x + i, y + height - 1);
        }
    }

    public static void drawHorizontalGradient(Graphics gc, int x, int y, int width, int height) {

        // orangeBarGradient is shared with drawOrangeBar. Both build the same orange gradient and
        // check it by length, so either can reuse the other's array only while the two keep
        // identical colors.
        if (orangeBarGradient == null || orangeBarGradient.length != height - 1) {
            if (orangeBarGradient != null) {
                orangeBarGradient = null;
            }
            // Draws height - 1 gradient rows and one dark border row below them, so the bar is
            // height pixels tall. height must be at least 3 for makeGradient.
            orangeBarGradient = ChatController.makeGradient(0xFF9900, 0xFF6600, height - 1);
        }

        int[] gradient = orangeBarGradient;
        int i;
        for (i = 0; i < gradient.length; i++) {
            gc.setColor(gradient[i]);
            gc.drawLine(x, y + i, x + width - 1, y + i);
        }
        gc.setColor(0xCD3400);
        gc.drawLine(x, y + i, x + width - 1, y + i);
    }

    /**
     * Draws the orange bar visible in the tabs.
     *
     * @param g     graphics context
     * @param x     left coordinate of bounding rectangle
     * @param y     top coordinate of bounding rectangle
     * @param width  the bounding rectangle width
     * @param height the bounding rectangle height
     */
    public static void drawOrangeBar(Graphics g, int x, int y, int width, int height) {
        // The gradient has height - 1 rows, drawn below the border line that drawGradient draws
        // first.
        if (orangeBarGradient == null || orangeBarGradient.length != height - 1) {
            if (orangeBarGradient != null) {
                orangeBarGradient = null;
            }
            orangeBarGradient = ChatController.makeGradient(0xFF9900, 0xFF6600, height - 1);
        }
        ChatController.drawGradient(g, x, y, width, height, 0xCD3400, orangeBarGradient);
    }

    /**
     * Draws a bar with a vertical color gradient, kept clear of the scrollbar.
     *
     * @param g graphics context
     * @param x left coordinate of bounding rectangle
     * @param y top coordinate of bounding rectangle
     * @param width width of bounding rectangle
     * @param height height of bounding rectangle
     */
    public static void drawBlueBar(Graphics g, int x, int y, int width, int height) {

        if (blueBarGradient == null || blueBarGradient.length != height - 1) {
            if (blueBarGradient != null) {
                blueBarGradient = null;
            }
            blueBarGradient = ChatController.makeGradient(0x6699CC, 0x336699, height - 1);
        }

        // Keep the bar clear of the scrollbar
        if (width > app.getScreenWidth() - ChatScreen.getScrollbarWidth()) {
            width = app.getScreenWidth() - ChatScreen.getScrollbarWidth();
        }
        ChatController.drawGradient(g, x, y, width, height, 0x336699, blueBarGradient);
    }

    /**
     * Saves user configurable data and adheres to the settings options according to profile.
     */
    public void updateSettings() {
        SettingsStore.saveSettings(profile);

        if (lastProfile != null) {
            //re-layout and redraw the affected views
            if (profile.active != lastProfile.active || profile.hidden != lastProfile.hidden) {
                int groupCount = groupList.size();
                for (int i = 0; i < groupCount; ++i) {
                    ((ContactGroup) groupList.elementAt(i)).applyFilter(profile.active, profile.hidden);
                }
                refreshRoster();
            }

            // bottom and x are the two font sizes read by getCurrentFontSize and
            // getSecondaryFontSize, so a change lays the chat and the roster out again.
            if (profile.bottom != lastProfile.bottom || profile.x != lastProfile.x) {
                if (chatScreen != null && chatScreen.getOpenChats() != null && chatScreen.getOpenChats().size() > 0) {
                    chatScreen.initLayout();
                    chatScreen.refresh();
                }

                ChatScreen r = rosterView;
                if (r != null) {
                    r.initLayout();
                    r.resetScroll();
                }
            }

            // Cleared so the next visit to the options takes a fresh snapshot.
            lastProfile = null;
        }
    }

    public void addRosterItem(Contact newItem) {
        // Keyed by the address string as given; findContact finds the entry only when that string
        // is lower-case and has no resource.
        contacts.put(newItem.address, newItem);
        // Add the item to each of its groups and to the group of all contacts
        ContactGroup grp;
        if (newItem.groups != null) {
            for (int j = 0; j < newItem.groups.length; j++) {
                String currentGroup = newItem.groups[j];
                // A group with the all-contacts name is skipped here, since every item reaches
                // that group below.
                if (currentGroup != null && !currentGroup.equals(loadText(RosterScreen.GROUP_ALL_ID))) {
                    grp = findGroup(currentGroup);
                    if (grp == null) {
                        grp = new ContactGroup(currentGroup);
                        grp.applyFilter(profile.active, profile.hidden);
                    
                        // New groups are inserted before the last entry, so whatever is last in
                        // groupList stays last.
                        if (groupList.size() > 0) {
                            groupList.insertElementAt(grp, groupList.size() - 1);
                        } else {
                            groupList.addElement(grp);
                        }
                    }
                    
                    grp.addItem(newItem);
                }
            }
        }
            
        // The all-contacts group must already be in groupList; if findGroup returns null, this
        // throws NullPointerException.
        grp = findGroup(loadText(RosterScreen.GROUP_ALL_ID));
        grp.addItem(newItem);
    }

    /**
     * Only event 1 is handled. It removes the head of requestQueue, then opens the first pending
     * contact if there is one. Otherwise it shuts down when no screen is pending, or shows the
     * pending screen and clears it.
     */
    public void handleEvent(int eventId, int state) {
        if (eventId != 1) {
            return;
        }

        // Drop the first queued entry
        synchronized (requestQueue) {
            // The lock keeps the size check and the removal together against other threads using
            // requestQueue.
            if (requestQueue.size() > 0) {
                requestQueue.removeElementAt(0);
            }
        }

        Contact next = firstPending();

        if (next != null) {
            showContactWizard(1, next, false);
            return;
        }
        // With no screen to return to, the roster becomes the current screen.
        if (pendingScreen == null) {
            showRoster();
            rosterView.reloadNotifications();
            return;
        }
        if (pendingScreen instanceof RosterScreen) {
            rosterView.reloadNotifications();
        }
        currentScreen = pendingScreen;
        showScreen(pendingScreen);
        pendingScreen = null;
    }

    /**
     * Shows a status message to the user. If the current screen is a status
     * screen that is not interactive and forceStatusScreen is set, the status
     * screen is kept for later instead of being shown right away.
     * 
     * @param message message describing the status
     * @param disconnected whether the status is a disconnection
     * @param forceStatusScreen whether to respect a non-interactive status screen
     */
    public void showStatus(String message, boolean disconnected, boolean forceStatusScreen) {
        boolean showOverlay = true;
        if ((shownScreen instanceof StatusScreen) && forceStatusScreen) {
            if (!((StatusScreen) shownScreen).isInteractive()) {
                showOverlay = false;
            }
        }

        // Dialog 3 is used for notices and 40 for disconnections; onConfirm just closes both.
        int status = 3;
        if (disconnected) {
            status = 40;
        }
        
        if (showOverlay) {
            showProgressDialog(status, null, message, app);
        } else {
            // A newer held status replaces any earlier one, so only the last is shown later.
            if ((deferredStatus != null)) {
                synchronized (deferredStatus) {
                    deferredStatus = null;
                    deferredStatus = new StatusScreen(status, null, message, app);
                }
            } else {
                deferredStatus = new StatusScreen(status, null, message, app);
            }
        }
    }

    /**
     * Draw a gradient made out of the given color values.
     * 
     * @param gc graphics context for drawing the gradient
     * @param x left coordinate for bounding rectangle
     * @param y top coordinate for bounding rectangle
     * @param width width of bounding rectangle
     * @param height height of bounding rectangle
     * @param borderColor color of the top border line, or -1 for none
     * @param gradColors array of color values in gradient
     */
    public static void drawGradient(Graphics gc, int x, int y,
            int width, int height, int borderColor, int[] gradColors) {
        // With a border the gradient starts one row lower, so the bar is gradColors.length + 1
        // rows tall; with -1 it starts at y.
        if (borderColor != -1) {
            gc.setColor(borderColor);
            gc.drawLine(x, y, x + width - 1, y);
        }
        for (int i = 0; i < gradColors.length; i++) {
            gc.setColor(gradColors[i]);

            if (borderColor == -1) {
                gc.drawLine(x, y + i, x + width - 1, y + i);
            } else {
                gc.drawLine(x, y + i + 1, x + width - 1, y + i + 1);
            }

        }
    }

    /**
     * Builds the color values of a linear gradient.
     *
     * @param start int color value for start of gradient
     * @param end int color value for end of gradient
     * @param steps int number of color entries in generated gradient
     */
    public static int[] makeGradient(int start, int end, int steps) {
        // Each channel steps in fixed point, shifted left 8 bits, with a step of (end - start) *
        // 256 / (steps - 1). From 0x777777 to 0x999999 in 3 steps gives 0x777777, 0x888888 and
        // 0x999999. steps must be at least 2, since steps - 1 is a divisor.
        int[] ret = new int[steps];
        int startA = start >>> 24;
        int endA = end >>> 24;
        int a = startA << 8;

        final int aStep = ((endA - startA) << 8) / (ret.length - 1);

        final int startB = start & 0xFF;
        final int endB = end & 0xFF;
        int b = startB << 8;
        final int bStep = ((endB - startB) << 8) / (ret.length - 1);

        ret[0] = start;
        final int startG = (start >>> 8) & 0xFF;
        final int endG = (end >>> 8) & 0xFF;
        int g = startG << 8;
        final int gStep = ((endG - startG) << 8) / (ret.length - 1);

        final int startR = (start >>> 16) & 0xFF;
        final int endR = (end >>> 16) & 0xFF;
        final int rStep = ((endR - startR) << 8) / (ret.length - 1);
        int r = startR << 8;
        for (int i = 1; i < ret.length; i++) {
            b += bStep;
            a += aStep;
            r += rStep;
            g += gStep;
            ret[i] = (a << 16) & 0xff000000 | ((r << 8) & 0xff0000) | (g & 0x00ff00) | (b >>> 8);
        }
        return ret;
    }

    /**
     * Helper function for converting an image to gray scale
     * 
     * @param original color image
     * @return image in gray scale
     */
    public static Image toGrayscale(Image original) {
        // Keeps alpha and sets red, green and blue to their plain average: for 0xFF306090, (48 +
        // 96 + 144) / 3 = 96, giving 0xFF606060.
        final int imageWidth = original.getWidth();
        final int imageHeight = original.getHeight();
        final int imageArea = imageWidth * imageHeight;
        final int[] rgb = new int[imageArea];
        original.getRGB(rgb, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        int value, gray;
        for (int i = 0; i < imageArea; i++) {
            value = rgb[i];
            // average of red, green and blue
            gray = (((value & 0x00FF0000) >> 16) + ((value & 0x0000FF00) >> 8) + (value & 0x000000FF)) / 3;

            rgb[i] = (value & 0xFF000000) + (gray << 16) + (gray << 8) + gray;
        }
        return Image.createRGBImage(rgb, imageWidth, imageHeight, true);
    }

    /**
     * Rejects a node that contains a space or any of " & ' / : < > @; an empty node passes.
     */
    public static boolean isValidNode(String node) {
        char currentChar;
        for (int i = 0; i < node.length(); i++) {
            currentChar = node.charAt(i);
            if (currentChar == ' ' || currentChar == '"' || currentChar == '&'
                    || currentChar == '\'' || currentChar == '/' || currentChar == ':'
                    || currentChar == '<' || currentChar == '>' || currentChar == '@') {
                return false;
            }
        }
        return true;
    }

    
    /**
     * null counts as valid; otherwise only ASCII letters, digits, '.' and '@' pass.
     */
    public static boolean isAlphanumericJid(String jid) {
        if (jid == null) {
            return true;
        }

        char c;
        for (int i = 0; i < jid.length(); ++i) {
            c = jid.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                    || c == '.' || c == '@')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test as isAlphanumericJid without '@'; an empty string passes and null throws.
     */
    public static boolean isAlphanumericDot(String s) {
        int i = 0;
        do {
            if (i >= s.length()) {
                return true;
            }
            char c = s.charAt(i);
            if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && c != '.') {
                return false;
            }
            i++;
        } while (true);
    }

    /**
     * Appends each element of source to target. Every element must be a ChatController or the
     * cast throws; a null source adds nothing.
     */
    public static void addAllTo(Vector source, Vector target) {
        if (source != null) {
            for (int i = 0; i < source.size(); i++) {
                target.addElement((ChatController) source.elementAt(i));
            }

        }
    }

    /**
     * Each queued request becomes a record marked with index 5, so isNotRequest is false for it;
     * the record is dated now.
     */
    public static Vector toControllers(Vector requests) {
        Vector entries = new Vector();
        if (requests != null) {
            for (int i = 0; i < requests.size(); i++) {
                Contact contact = (Contact) requests.elementAt(i);
                ChatController entry = new ChatController(0, contact.address, contact.displayName, null, false);
                entry.index = 5;
                entries.addElement(entry);
            }

        }
        return entries;
    }

    /* ------------- Thread Entry Point -------------------- */
    @Override
    public void run() {
        // Worker loop that runs while the HTTP binding reports running. Each pass drains the
        // pending queue under its lock. It then sleeps out the rest of a 10-second window, or
        // starts a new window once the old one has passed.
        try {
            fileSize = System.currentTimeMillis();
            for (long lastAttempt = 0L; SettingsStore.isRunning(httpBinding); ) {
                synchronized (SettingsStore.pendingQueue(httpBinding)) {
                    if (SettingsStore.pendingQueue(httpBinding).size() > 0) {
                        for (; SettingsStore.pendingQueue(httpBinding).size() > 0; ) {
                            currentCommand = (String) SettingsStore.pendingQueue(httpBinding).elementAt(0);
                            SettingsStore.pendingQueue(httpBinding).removeElementAt(0);
                            SettingsStore.recordCommand(httpBinding, currentCommand);
                            // A terminal command ends the binding and reports an error without an
                            // exception; the isRunning checks that follow decide whether the loop
                            // goes on.
                            if (SettingsStore.isTerminalCommand(httpBinding, currentCommand)) {
                                httpBinding.terminate();
                                SettingsStore.getListener(httpBinding).onError(null);
                                break;
                            }
                        }

                        if (!SettingsStore.isRunning(httpBinding)) {
                            continue;
                        }
                        // lastAttempt starts at 0, so the first check with a live connection advances the
                        // attempt at once. After that it advances at most once per timeout period.
                        if (SettingsStore.getUrl(httpBinding) != null && System.currentTimeMillis() - lastAttempt > SettingsStore.getTimeout(httpBinding)) {
                            SettingsStore.sendRequest(httpBinding, SettingsStore.nextRid(httpBinding));
                            lastAttempt = System.currentTimeMillis();
                        }
                    }
                    long elapsed = System.currentTimeMillis() - fileSize;
                    if (elapsed < 10000L && SettingsStore.pendingQueue(httpBinding).size() == 0) {
                        try {
                            // wait gives up the queue's lock while sleeping, and a notify on that
                            // queue ends it early.
                            SettingsStore.pendingQueue(httpBinding).wait(10000L - elapsed);
                        } catch (InterruptedException _ex) {
                        }
                    } else {
                        // The window is over or work is pending, so a new window starts, polling
                        // once more when the timeout has passed.
                        fileSize = System.currentTimeMillis();
                        if (SettingsStore.getUrl(httpBinding) != null && System.currentTimeMillis() - lastAttempt > SettingsStore.getTimeout(httpBinding)) {
                            SettingsStore.sendRequest(httpBinding, SettingsStore.nextRid(httpBinding));
                            lastAttempt = System.currentTimeMillis();
                        }
                    }
                }
            }

        } catch (OutOfMemoryError _ex) {
            // Running out of memory ends this thread after gcAndNotify.
            gcAndNotify();
            return;
        }
    }

    /**
     * Stops the sender thread, drops the queued texts and clears the session state: statusCode
     * becomes 0, jid becomes "0", and the contact is dropped.
     */
    public void reset() {
        if (senderThread != null) {
            senderThread.requestStop();
        }
        if (pendingList != null) {
            synchronized (pendingList) {
                // Checked again under the lock, since another thread may have cleared the list in
                // between.
                if (pendingList != null) {
                    pendingList.removeAllElements();
                    pendingList = null;
                }
            }
        }
        statusCode = 0;
        jid = "0";
        currentContact = null;
    }

    /**
     * notify needs the list's monitor. The local copy keeps the lock and the notify on the same
     * object if pendingList changes in the meantime.
     */
    public void wakeQueue() {
        Vector list = pendingList;
        if (list != null) {
            synchronized (list) {
                list.notify();
            }
        }
    }

    /**
     * The held status becomes the visible screen without becoming currentScreen, so closing it
     * returns to the screen just opened.
     */
    private void showDeferredStatus() {
        if (deferredStatus != null) {
            synchronized (deferredStatus) {
                deferredStatus.reset();
                showScreen(deferredStatus);
                deferredStatus = null;
            }
        }
    }

    public static Contact firstPending() {
        if (requestQueue != null) {
            synchronized (requestQueue) {
                // Read under the queue's lock so the size check and the read see the same state.
                return requestQueue.size() <= 0 ? null : (Contact) requestQueue.elementAt(0);
            }
        } else {
            return null;
        }
    }

    /**
     * Queues text for sending. Returns false only when the list exists and already holds maxQueueSize
     * items. With no list, nothing is stored but true is still returned.
     */
    public boolean offerText(String text) {
        Vector list = pendingList;
        if (list != null) {
            synchronized (list) {
                if (pendingList != null && pendingList.size() < maxQueueSize) {
                    pendingList.addElement(text);
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Reports the end of a busy period once: busy is cleared first, so a second call does nothing.
     * Skipped while inProgress is set.
     */
    public void notifyResult(Exception exception) {
        if (!inProgress && callback != null && busy) {
            busy = false;
            callback.setBusy(exception == null);
        }
    }

    public void playerUpdate(Player source, String event, Object eventData) {
        // These are the MMAPI PlayerListener end events. playing is always cleared, but the player
        // is closed only if this controller was busy.
        if (event.equals("stopped") || event.equals("error") || event.equals("endOfMedia") || event.equals("deviceUnavailable") || event.equals("closed")) {
            playing = false;
            if (busy) {
                busy = false;
                closePlayer();
            }
        }
    }

    /**
     * Drops the status dialog and shows currentScreen again. If there is no current screen, the
     * account setup screen in mode 2 is shown instead.
     */
    public void closeDialog() {
        if (statusScreen != null) {
            statusScreen.stopTimers();
        }
        if (currentScreen != null) {
            shownScreen = currentScreen;
        } else {
            showAccountSetup(2);
        }
        statusScreen = null;
        if (shownScreen != null) {
            // -1 differs from a computed thumb, so the next paint sees a change and lays the items
            // out again.
            shownScreen.setScrollThumb(-1);
            if (shownScreen == rosterView) {
                if (startNoticeShown) {
                    startNoticeShown = false;
                }
                rosterView.reloadNotifications();
            }
        }
        requestRepaint();
    }

    /**
     * initMainMenu builds the roster view on first use; a status held back by showStatus is shown
     * on top afterwards.
     */
    public void showRoster() {
        if (startNoticeShown) {
            startNoticeShown = false;
        }
        initMainMenu();
        showScreen(rosterView);
        rosterView.refresh();
        showDeferredStatus();
        previousView = null;
    }

    /**
     * While dialog 32 is up, the chat is only selected, not shown.
     */
    public void openChat(Object chat) {
        selectChat(chat);
        if (!startNoticeShown) {
            currentScreen = chatScreen;
            showScreen(chatScreen);
            unreadChat = false;
        }
        showDeferredStatus();
        rosterView.reloadNotifications();
    }

    public void showChatScreen() {
        if (startNoticeShown || chatScreen == null) {
            return;
        }
        currentScreen = chatScreen;
        showScreen(chatScreen);
        unreadChat = false;
        rosterView.reloadNotifications();
        showDeferredStatus();
    }

    /**
     * Does nothing when no previous chat screen was recorded.
     */
    public void returnToPrevious() {
        if (previousView != null) {
            unreadChat = false;
            currentScreen = previousView;
            showScreen(currentScreen);
            previousView = null;
            showDeferredStatus();
        }
    }

    /**
     * deallocate and close release the player, and conferenceDomain, the loaded sound name, is
     * cleared with it.
     */
    public void closePlayer() {
        conferenceDomain = null;
        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
        }
    }

    /**
     * VolumeControl takes levels 0 to 100; a player without one keeps its volume.
     */
    public void setVolume(int level) {
        if (player != null) {
            VolumeControl volumecontrol = (VolumeControl) player.getControl("VolumeControl");
            if (volumecontrol != null) {
                volumecontrol.setLevel(level);
            }
        }
    }

    /**
     * Selects the chat and sets unreadChat. Skipped when the chat screen is current or was the
     * last one shown. The earlier unreadChat value is kept so rebuildMenu fires only on the first
     * unread chat, not on repeated ones.
     */
    private void markUnreadChat(Object chat) {
        if (shownScreen != chatScreen && currentScreen != chatScreen) {
            boolean wasUnread = unreadChat;
            unreadChat = true;
            selectChat(chat);
            if (!wasUnread && rosterView != null) {
                rosterView.rebuildMenu();
            }
        }
    }

    /**
     * A new session starts with a zero failure count.
     */
    public void setSession(SettingsStore settingsStore, boolean register) {
        account = settingsStore;
        registering = register;
        if (account != null) {
            account.failureCount = 0;
        }
    }

    public void forwardEvent(IqStanza iqStanza, int direction) {
        if (fileSendScreen != null) {
            fileSendScreen.onStanza(iqStanza, direction);
        }
    }

    /**
     * Only security exceptions are reported to the user; other errors are ignored here.
     */
    public void onError(Exception exception) {
        if (exception instanceof SecurityException) {
            showStatus(loadText(RosterScreen.SECURITY_ERROR_TEXT), false, false);
        }
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Unlike cancelTimer, this keeps the timer while totalNotices() reports one or more.
     */
    public void cancelTimerIfIdle() {
        if (timer != null && totalNotices() < 1) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Tells the callback about a failure only when the connection is not busy and no connection
     * attempt is in progress.
     */
    public void notifyFailure() {
        if (!busy && !inProgress && callback != null) {
            callback.setBusy(false);
        }
    }

    /**
     * A single space keeps the stream alive between stanzas. With no stream, or when the write
     * fails, the connection is reported down through the callback.
     */
    public void sendKeepAlive() {
        if (chatChannel == null) {
            busy = false;
            if (callback != null) {
                callback.setBusy(false);
            }
        } else {
            try {
                chatChannel.writeString(" ");
            } catch (Exception _ex) {
                if (callback != null) {
                    busy = false;
                    callback.setBusy(false);
                }
            }
        }
    }

    /**
     * With statusCode 1 the element goes straight to the channel. If there is no channel or the
     * send throws, the element is kept in outbox and busy is cleared. Any other statusCode hands it
     * to the account store queue.
     */
    public void sendMessage(XmlElement xmlElement) {
        if (statusCode == 1) {
            if (chatChannel == null) {
                outbox.addElement(xmlElement);
                busy = false;
                if (callback != null) {
                    callback.setBusy(false);
                }
            } else {
                try {
                    chatChannel.sendNode(xmlElement);
                } catch (Exception exception1) {
                    outbox.addElement(xmlElement);
                    busy = false;
                    if (callback != null) {
                        callback.setBusy(false);
                    }
                }
            }
        } else {
            httpBinding.enqueue(xmlElement);
        }
    }

    public void countReceived(int bytes) {
        if (callback != null) {
            callback.addBytesReceived(bytes);
        }
    }

    public void countSent(int bytes) {
        if (callback != null) {
            callback.addBytesSent(bytes);
        }
    }

    /**
     * The connection attempt has ended, and the callback handles it as a failed connection.
     */
    public void onFinished(Exception exception) {
        inProgress = false;
        if (callback != null) {
            callback.onConnectionFailed();
        }
    }

    /**
     * The stream is ready: this ends the in-progress phase, marks the connection busy and lets the
     * callback send the login or registration through onConnected.
     */
    private void markBusy() {
        inProgress = false;
        busy = true;
        if (callback != null) {
            callback.onConnected();
        }
    }

    /**
     * When already connected, the login step runs again at once. Otherwise the client mode returns
     * to 0 and a new ChatScreen object opens the connection, whose stream features later call
     * markBusy.
     */
    public void startRequest() {
        if (busy) {
            if (callback != null) {
                callback.onConnected();
            }
        } else {
            setClientMode(0);
            pollCount = 0;
            new ChatScreen(this, null).startConnect(this);
        }
    }

    /**
     * Closes the socket stream, or asks the HTTP binding to close.
     */
    public void pause() {
        if (statusCode == 1) {
            if (chatChannel != null) {
                chatChannel.close();
            }
        } else if (httpBinding != null) {
            httpBinding.requestClose();
        }
    }

    /**
     * Acts on activeController whatever object it is called on; gcAndNotify calls it on app.
     */
    public void resume() {
        ChatController connection = activeController;
        if (connection.statusCode == 1) {
            if (connection.chatChannel != null) {
                connection.chatChannel.stopReader();
            }
        } else if (connection.statusCode == 2 && connection.httpBinding != null) {
            connection.httpBinding.terminate();
        }
    }

    /**
     * Drops the session but allows reconnecting. When the login dialog is wanted, dialog 10 is
     * shown for the HTTP binding and 9 for the socket; confirming either retries and cancelling
     * ends the app.
     */
    public void onConnectionFailed() {
        setActiveFlags(false, true);
        if (showLoginProgress) {
            if (activeController.statusCode == 2) {
                showProgressDialog(10, null, null, app);
            } else {
                showProgressDialog(9, null, null, app);
            }
        }
    }

    public void onTimeout(int dialogId) {
        // A timeout of dialog 1 (login progress) is handled as a failed connection, while dialog 2
        // just closes.
        if (dialogId == 1) {
            setActiveFlags(false, true);
            if (activeController.statusCode == 2) {
                showProgressDialog(10, null, null, app);
            } else {
                showProgressDialog(9, null, null, app);
            }
        } else if (dialogId == 2) {
            closeDialog();
        }
    }

    /* ------------- Constructors -------------------- */
    public ChatController(Nimbuzz midlet2) {
        // Makes this the application object. app is set first because objects built below read it.
        fileExtension = null;
        app = this;
        midlet = midlet2;
        display = Display.getDisplay(midlet);
        activeController = new ChatController(this, this);
        preferences = new SettingsStore(false);
        contacts = new Hashtable();
        deviceModel = System.getProperty("microedition.platform");
        canvas = new ScreenCanvas(this);
        // Built after the canvas and deviceModel, because its constructor reads app's screen size
        // and device model.
        assets = new ChatController(false);
        // cameraSupported is true only when the platform declares video snapshot encodings.
        String encodings = System.getProperty("video.snapshot.encodings");
        boolean supported;
        if (encodings != null) {
            supported = true;
        } else {
            supported = false;
        }

        cameraSupported = supported;
        // AMR is preferred over MIDI. fileExtension and date name the format loadSound opens, and
        // a null fileExtension makes startPlayer play the system sound.
        if (isAudioSupported("audio/amr")) {
            fileExtension = "amr";
            date = "audio/amr";
            amrSupported = true;
            return;
        }
        amrSupported = false;
        if (isAudioSupported("audio/midi")) {
            fileExtension = "mid";
            date = "audio/midi";
        } else {
            fileExtension = null;
        }
    }

    /* ------------- Main Menu and Screens show Methods -------------------- */
    public void checkConnection() {

        // Without an enabled profile, dialog 28 is shown. With a stored account the login starts,
        // unless the account asks for the password (setup mode 3) or preferredY is 3 (dialog 18).
        // With no account, setup opens in mode 1.
        if (profile == null || !profile.enabled) {
            showDialog(28, this);
        } else if (account != null) {
            if (!account.askPassword) {
                // The start notice is due while the profile is not inputReady; loadRoster shows it
                // as dialog 32.
                showStartNotice = !profile.inputReady;
                if (profile.preferredY == 3) {
                    showDialogWithTitle(18, null, null, loadText(RosterScreen.AUTH_ERROR_TEXT), null);
                } else {
                    startLogin(this, true);
                }
            } else {
                showAccountSetup(3);
            }
        } else {
            showStartNotice = true;
            showAccountSetup(1);
        }
    }

    /**
     * Only type 3 sets the flag. The selected contact takes precedence over the object attached to
     * the roster view, which chooses mode 1 or mode 0.
     */
    public void onFolderListed(int type, Vector items) {
        closeDialog();
        boolean flag;
        if (type == 3) {
            flag = true;
        } else {
            flag = false;
        }
        if (flag) {
            if (selectedContact == null) {
                showFileSendScreen(0, items, true, (Contact) rosterView.getAttachedObject());
            } else {
                showFileSendScreen(1, items, true, selectedContact);
            }
        } else if (selectedContact == null) {
            showFileSendScreen(0, items, false, (Contact) rosterView.getAttachedObject());
        } else {
            showFileSendScreen(1, items, false, selectedContact);
        }
    }

    /**
     * Formats as yyyymmddThh:mm in the device's time zone, the compact form the record constructor
     * reads back.
     */
    public static String formatDateTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (day.length() == 1) {
            day = "0" + day;
        }
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        return year + month + day + "T" + hour + ":" + minute;
    }

    /**
     * Formats as dd-mm-yyyy, the form parseDateTime reads back.
     */
    public static String formatDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (day.length() == 1) {
            day = "0" + day;
        }
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        return day + "-" + month + "-" + year;
    }

    /**
     * Formats as hh:mm on a 24-hour clock, zero-padded, so 9:05 gives "09:05".
     */
    public static String formatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        return hour + ":" + minute;
    }

    /**
     * Looks up text number id. Keys come in blocks of 500, each block in its own resource file:
     * 1..500 read /application.txt, 501..1000 /title.txt, and 4321 reads /text_menu.txt. Returns
     * null for id below 1 and an empty string when the key is not found or the file cannot be read.
     * Synchronized: the screens and the stanza thread share the static lineBuffer.
     */
    public static synchronized String loadText(int id) {
        if (id < 1) {
            return null;
        }
        String key = String.valueOf(id);
        if (textCache.containsKey(key)) {
            return toUtf8((String) textCache.get(key));
        }
        String fileName = "/title.txt";
        lineBuffer = new StringBuffer(256);
        if (id >= 1 && id <= 500) {
            fileName = "/application.txt";
        } else if (id > 500 && id <= 1000) {
            fileName = "/title.txt";
        } else if (id > 1000 && id <= 1500) {
            fileName = "/command.txt";
        } else if (id > 1500 && id <= 2000) {
            fileName = "/text_authorization.txt";
        } else if (id > 2000 && id <= 2500) {
            fileName = "/text_nimbuzz.txt";
        } else if (id > 2500 && id <= 3000) {
            fileName = "/text_chatfield.txt";
        } else if (id > 3000 && id <= 3500) {
            fileName = "/text_chat.txt";
        } else if (id > 3500 && id <= 4000) {
            fileName = "/text_chatrooms.txt";
        } else if (id > 4000 && id <= 4500) {
            fileName = "/text_menu.txt";
        } else if (id > 4500 && id <= 5000) {
            fileName = "/text_serverconnection.txt";
        } else if (id > 5000 && id <= 5500) {
            fileName = "/text_settings.txt";
        } else if (id > 5500 && id <= 6000) {
            fileName = "/text_contact.txt";
        } else if (id > 6000 && id <= 6500) {
            fileName = "/text_info.txt";
        } else if (id > 6500 && id <= 7000) {
            fileName = "/text_sendmessage.txt";
        } else if (id > 7000 && id <= 7500) {
            fileName = "/text_buzz.txt";
        } else if (id > 7500 && id <= 8000) {
            fileName = "/text_template.txt";
        } else if (id > 8000 && id <= 8500) {
            fileName = "/text_templatelist.txt";
        } else if (id > 8500 && id <= 9000) {
            fileName = "/text_messagelist.txt";
        } else if (id > 9000 && id <= 9500) {
            fileName = "/text_message.txt";
        } else if (id > 9500 && id <= 10000) {
            fileName = "/text_error.txt";
        } else if (id > 10000 && id <= 10500) {
            fileName = "/text_groups.txt";
        } else if (id > 10500 && id <= 11000) {
            fileName = "/text_testconnection.txt";
        } else if (id > 11000 && id <= 11500) {
            fileName = "/text_profile.txt";
        } else if (id > 11500 && id <= 12000) {
            fileName = "/text_searchcontacts.txt";
        } else if (id > 12000 && id <= 12500) {
            fileName = "/text_phonelist.txt";
        } else if (id > 12500 && id <= 13000) {
            fileName = "/text_file.txt";
        } else if (id > 13000 && id <= 13500) {
            fileName = "/text_voicemail.txt";
        } else if (id > 13500 && id <= 14000) {
            fileName = "/text_testaudio.txt";
        } else if (id > 14000 && id <= 14500) {
            fileName = "/text_popupnotification.txt";
        } else if (id > 14500 && id <= 15000) {
            fileName = "/text_popupdisconnection.txt";
        } else if (id > 15000 && id <= 15500) {
            fileName = "/month.txt";
        } else if (id > 15500 && id <= 16000) {
            fileName = "/emoticon.txt";
        }
        String value = null;
        String candidate = null;
        try {
            boolean found = false;
            new Object().getClass();
            InputStream input = Nimbuzz.openResource(fileName);
            byte buffer[] = new byte[256];
            // The file is read in 256-byte chunks. A line cut by a chunk boundary is held in
            // lineBuffer and finished by the next chunk, so getParameterValue only ever sees whole
            // lines.
            do {
                value = candidate;
                int count = input.read(buffer, 0, 256);
                if (count == -1) {
                    break;
                }
                String chunk = new String(buffer, 0, count);
                int lineEnd = -1;
                candidate = null;
                int lineStart = 0;
                // scan complete lines of this chunk until the key is found
                do {
                    lineEnd = chunk.indexOf("\n", lineEnd + 1);
                    if (lineEnd == -1) {
                        break;
                    }
                    lineBuffer.append(chunk.substring(lineStart, lineEnd));
                    candidate = getParameterValue(key, lineBuffer.toString());
                    lineBuffer = null;
                    lineBuffer = new StringBuffer(256);
                    lineStart = lineEnd + 1;
                } while (candidate == null);
                // The text after the last newline of this chunk waits in lineBuffer for the next
                // chunk.
                lineBuffer.append(chunk.substring(lineStart, count));
                if (candidate != null) {
                    found = true;
                    value = candidate;
                    break;
                }
            } while (true);
            // A last line without a trailing newline is checked here.
            if (!found) {
                String lastLine = lineBuffer.toString();
                if (lastLine.length() > 0) {
                    value = getParameterValue(key, lastLine);
                }
            }
            input.close();
            if (value != null) // Remove extra carriage
            {
                try {
                    candidate = value;
                    // A trailing carriage return from CRLF files is cut, and the two-character
                    // sequence backslash-n becomes a real line break.
                    value = value.charAt(value.length() - 1) != '\r' ? value : value.substring(0, value.length() - 1);
                    candidate = value;
                    value = replaceAll(value, "\\n", "\n");
                } catch (Exception _ex) {
                    value = candidate;
                }
                // Only found texts are cached, so a missing key is searched again on every call.
                textCache.putBounded(key, value);
            }
        } catch (Exception _ex) {
        }
        lineBuffer = null;
        if (value != null) {
            return toUtf8(value);
        } else {
            return "";
        }
    }

    /**
     * Reads dd-mm-yyyy and hh:mm into {day, month, year, hour, minute}, the order sortByDate
     * compares; "14:05" supplies 14 and 5. Blank, malformed or non-numeric input gives null.
     */
    public static int[] parseDateTime(String date, String time) {
        int[] parts;
        try {
            if (!isBlank(date) && !isBlank(time)) {
                parts = new int[5];
                int dash1 = date.indexOf("-");
                if (dash1 != -1) {
                    int dash2 = date.indexOf("-", dash1 + 1);
                    if (dash2 != -1) {
                        int colon = time.indexOf(":");
                        if (colon != -1) {
                            parts[0] = Integer.parseInt(date.substring(0, dash1));
                            parts[1] = Integer.parseInt(date.substring(dash1 + 1, dash2));
                            parts[2] = Integer.parseInt(date.substring(dash2 + 1));
                            parts[3] = Integer.parseInt(time.substring(0, colon));
                            parts[4] = Integer.parseInt(time.substring(colon + 1));
                            return parts;
                        }
                    }
                }
            }
            return null;
        } catch (Exception _ex) {
            return null;
        }
    }

    /**
     * Replaces every occurrence of target in text with replacement. After each replacement the
     * search restarts one character past the match start. For a one-character replacement such as
     * "\n" that is just after the inserted text, so "a\\nb\\n" becomes "a\nb\n".
     */
    private static String replaceAll(String text, String target, String replacement) {
        int replacementLength = replacement.length();
        int index = 0;
        do {
            if ((index = text.indexOf(target, index)) == -1) {
                break;
            }
            StringBuffer buffer = new StringBuffer(target.length() + replacementLength);
            String part = text.substring(0, index);
            if (!part.equals("")) {
                buffer.append(part);
            }
            buffer.append(replacement);
            part = text.substring(index + target.length());
            if (!part.equals("")) {
                buffer.append(part);
            }
            text = buffer.toString();
            index++;
        } while (true);
        return text;
    }

    /**
     * Inserts one random digit from 0 to 9 just before the first '.' of deviceModel, so "ab.cd"
     * becomes, for example, "ab7.cd". deviceModel must contain a '.'; with none, substring(0, -1)
     * throws. A new unseeded Random is made on every call. The JAD setting "Server-Host", when
     * present, is returned instead.
     */
    public String withRandomSuffix() {
        // A "Server-Host" setting in the JAD names the server directly and is used unchanged.
        String serverHost = Nimbuzz.getInstance().getAppProperty("Server-Host");
        if (serverHost != null) {
            return serverHost;
        }
        int bound = 9;
        int dot = deviceModel.indexOf(".");
        String head = deviceModel.substring(0, dot);
        String tail = deviceModel.substring(dot);
        int digit;
        if (9 > 0) {
            if (9 == Integer.MAX_VALUE) {
                bound = 9 - 1;
            }
            Random random;
            if ((long) -1 != -1) {
                random = new Random(-1);
            } else {
                random = new Random();
            }
            digit = random.nextInt(bound + 1);
        } else {
            digit = 0;
        }
        return new StringBuffer().append(head).append(digit).append(tail).toString();
    }

	public ChatController(boolean loadArtifacts) {
		if (app.getScreenWidth() <= 320
				&& app.getScreenWidth() <= 320
				&& (320 < app.getScreenWidth() || app.getScreenWidth() <= 128)
				&& 320 >= app.getScreenHeight()
				&& app.getScreenHeight() <= 128) {
		}

		// Device-specific font baseline override: for one device model prefix, every baseline is
		// set to three quarters of the font height (one pixel less for the small font) instead of
		// the platform value.
		if (app.deviceModel != null
				&& app.deviceModel.toLowerCase().startsWith("nokia6230i")) {
			baseline = DEFAULT_FONT.getHeight() * 3 / 4;
			boldBaseline = BOLD_FONT.getHeight() * 3 / 4;
			smallBaseline = SMALL_FONT.getHeight() * 3 / 4 - 1;
			smallBoldBaseline = SMALL_BOLD_FONT.getHeight() * 3 / 4;
			largeBaseline = LARGE_FONT.getHeight() * 3 / 4;
			largeBoldBaseline = LARGE_BOLD_FONT.getHeight() * 3 / 4;
		}
	}

	/**
	 * Keeps the first line that fits into width minus the ellipsis width, broken anywhere, and
	 * appends "..."; text that fits comes back unchanged.
	 */
	public static String ellipsize(Font font, int width, String str) {
		String ellipsis = "...";

		if (font.stringWidth(str) > width) {
			int w = font.stringWidth(ellipsis);
			String[] strings = wrapText(str, font, width - w, width - w, false);
			return strings[0] + ellipsis;
		}
		return str;
	}

	/**
	 * Replaces {0}, {1} and so on in the text for key with args in order; a key of 0 or below
	 * gives an empty string.
	 */
	public static String formatPlaceholders(int key, String[] args) {
		String text = null;

		if (key > 0) {
			String template = loadText(key);

			for (int i = 0; i < args.length; ++i) {
				template = replaceAll(template, "{" + i + "}", args[i]);
			}

			text = template;
		}

		if (text != null) {
			return text;
		}

		return "";
	}

	/**
	 * Shows an integer as major.minor from its digits: it pads to four digits and puts the dot
	 * before the last three, keeping one digit after it. 1234 gives "1.2" and 12345 gives "12.3".
	 * A single digit gives "0.0", and 56 pads to "0056" and also gives "0.0".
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

	/**
	 * Empty bodies are not sent; the room is addressed at the conference service of this object's
	 * conferenceDomain.
	 */
	public void sendGroupChatMessage(String room, String body) {
		if (body.length() > 0) {
			MessageStanza message = new MessageStanza(room + "@conference."
					+ conferenceDomain, escapeXml(body));
			message.setType(3);
			sendMessage(message);
		}
	}

	/**
	 * True when the disco reply listed name.serverDomain; false before that reply arrives.
	 */
	public boolean hasService(String name) {
		if (outbox != null) {
			return outbox.contains(name + "." + getServerDomain());
		}
		return false;
	}

	/**
	 * A failed request shows dialog 3 with the URL; otherwise a SplashThread is started for this
	 * object.
	 */
	public void openWebSite() {
		boolean opened = true;
		String url = "http://web." + getServerDomain();
		try {
			Nimbuzz.getInstance().platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			opened = false;
			showProgressDialog(3, null,
					formatSingle(RosterScreen.TEXT_OPEN_URL_FAILED, url), this);
		}
		if (opened) {
			new SplashThread(this).start();
		}
	}

	/**
	 * conferenceDomain receives the descriptive URL or null, and onConfirm(14) opens it; the
	 * dialog appears only when a URL was found.
	 */
	public void handleVersionUpdate(IqStanza iq, String version) {
		String url;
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
		conferenceDomain = url;
		if (conferenceDomain != null) {
			showProgressDialog(14, null,
					formatSingle(RosterScreen.TEXT_UPDATE_AVAILABLE, version), this);
		}
	}

	/**
	 * Builds major.minor.build from the version reply; a missing part throws, which gives null.
	 */
	public static String getVersionString(IqStanza iq) {
		try {
			XmlElement vm = iq.getChild("vm");
			if (vm != null) {
				XmlElement version = vm.getChild("version");
				if (version != null) {
					XmlElement major = version.getChild("major");
					XmlElement minor = version.getChild("minor");
					XmlElement build = version.getChild("build");
					return major.getText() + "." + minor.getText() + "."
							+ build.getText();
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public void startLogin(KeyHandler parent, boolean showProgress) {
		// A pending reconnect forces the login dialog whatever showProgress is, and the flag is
		// consumed so it applies only once.
		if (reconnectPending) {
			showLoginProgress = true;
			reconnectPending = false;
		} else {
			showLoginProgress = showProgress;
		}

		// connecting waits for the new login result, and disconnected and autoReconnect are reset
		// so that a later drop logs in again through setBusy.
		connecting = false;
		disconnected = false;
		autoReconnect = true;

		// The listener is set before startRequest so that replies to this request reach
		// app.
		activeController.listener = app;

		// parent receives the login dialog's keys; null falls back to the roster view.
		if (parent == null) {
			parent = rosterView;
		}

		if (showLoginProgress) {
			String label = loadText(RosterScreen.TEXT_LOGIN_MESSAGE);
			showDialogWithTitle(1, null, loadText(RosterScreen.TEXT_LOGIN_TITLE),
					label, parent);
		}

		activeController.startRequest();
	}

	/**
	 * Mode 2 switches every client name to a short form and selects protocol version 2 with
	 * abbreviated tags; modes 0 and 1 restore the full names. Any other mode only stores
	 * clientMode.
	 */
	private void setClientMode(int mode) {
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

		// Repaints through the shared displayController, which must be set by then.
		displayController.requestRepaint();
	}

	/**
	 * Versions other than 1 and 2 change protocolVersion but leave XmlElement's mode alone.
	 */
	public static void setProtocolVersion(int version) {
		protocolVersion = version;

		switch (version) {
		case 1:
			XmlElement.setMode(0);
			return;
		case 2:
			XmlElement.setMode(1);
			break;
		}
	}

	/**
	 * Type 1 embeds the event or reason label, and type 2 uses a fixed text; other types give an
	 * empty string.
	 */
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

	/**
	 * Replaces {0} with param in the text for key. loadText returns null only for keys below 1, so
	 * the empty fallback applies only there.
	 */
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

	/**
	 * Returns the trimmed email of a registration form reply, or null when there is none.
	 */
	public static String getEmailAddress(IqStanza iq) {
		XmlElement element = iq.getChild("query");
		if (element != null) {
			XmlElement email = element.getChild("email");
			if (email != null) {
				String text = email.getText();

				if (text != null) {
					text = text.trim();
				}

				return text;
			}
		}

		return null;
	}

	/**
	 * Lower-cases the address and cuts it at the first '/' before the lookup, so any letter case
	 * and any resource find the bare entry.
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
		// Only the first '=' splits: "12=a=b" with key 12 gives "a=b".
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

	/**
	 * Returns the first group whose name equals name exactly, or null when there is none or no
	 * group list.
	 */
	public ContactGroup findGroup(String name) {
		if (groupList != null && groupList.size() != 0) {
			for (int i = 0; i < groupList.size(); i++) {
				ContactGroup group = (ContactGroup) groupList.elementAt(i);
				if (group.name.equals(name)) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * Removes the contact from the map and from every group; null or unknown contacts are ignored.
	 */
	public void removeContact(Contact contact) {
		if (contact != null && contacts != null
				&& contacts.get(contact.address) != null) {
			contacts.remove(contact.address);
			int size = groupList.size();
			for (int i = 0; i < size; i++) {
				((ContactGroup) groupList.elementAt(i)).removeItem(contact);
			}
		}
	}

	/**
	 * Lets every group re-sort the contact after its state changed.
	 */
	public void resortInGroups(Contact contact) {
		int size = groupList.size();
		for (int i = 0; i < size; i++) {
			((ContactGroup) groupList.elementAt(i)).updateItem(contact);
		}
	}

	/**
	 * The first call builds and resets the roster view; later calls only clear its focus.
	 */
	public void initMainMenu() {
		if (rosterView == null) {
			rosterView = new RosterScreen();
			rosterView.reloadNotifications();
			rosterView.reset();
		} else {
			rosterView.setFocusIndex(-1);
		}
		currentScreen = rosterView;
	}

	/**
	 * preferredY 1 selects the socket stream and 2 the HTTP binding on the connection object;
	 * other values leave statusCode unchanged.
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

	/**
	 * Socket connections only: sends presence type 3 with no target.
	 */
	public void onPendingSync() {
		if (statusCode == 1)
			sendPresence(3, null, null, 0);
	}

	public void releaseAlert() {
		if (textInputBox != null) {
			// The text box is dismissed, so the canvas is shown again.
			showCanvas();
			textInputBox = null;
			System.gc();
		}
	}

	/**
	 * While logged in, the usage record is saved and the connection dropped without reconnecting;
	 * otherwise the midlet quits.
	 */
	public void onLogoutRequested() {
		if (connecting) {
			SettingsStore.save(usage);
			setActiveFlags(true, false);
			return;
		}
		Nimbuzz.quit();
	}

	/**
	 * The connection has ended. After a user disconnect the app quits; otherwise, with
	 * autoReconnect set, the login starts again without the progress dialog.
	 */
	public void setBusy(boolean success) {
		connecting = false;

		if (disconnected == false) {
			if (!autoReconnect) {
				return;
			}

			this.requestRepaint();
			startLogin(this, false);
		} else {
			Nimbuzz.quit();
		}
	}

	/**
	 * Kind 1 brings back the canvas unless a text box is showing. Kind 2 (chat and room messages)
	 * also does so, and kind 3 (stored items and requests) does not. Both play the chat sound at
	 * their profile volume and vibrate for their profile time, and a setting of 0 turns each off.
	 */
	public void alertUser(int kind) {
		switch (kind) {
		case 1:
			if (textInputBox != null && textInputBox.isShown()) {
				break;
			}
			showCanvas();
			return;
		case 2:
			if (textInputBox == null || textInputBox.isShown() == false) {
				showCanvas();
			}
			if (profile.height > 0) {
				assets.beginPlayback("chat", profile.height);
			}
			if (profile.y > 0) {
				vibrate(profile.y);
				return;
			}
			break;
		case 3:
			if (profile.layout > 0) {
				assets.beginPlayback("chat", profile.layout);
			}
			if (profile.contentHeight > 0) {
				vibrate(profile.contentHeight);
			}
			break;
		}

	}

	/**
	 * Opens the chats when any are open, else the roster, then puts the wizard for the first
	 * pending request over it.
	 */
	public void showHomeScreen() {
		startNoticeShown = false;

		if (chatScreen != null && chatScreen.getOpenChats() != null
				&& chatScreen.getOpenChats().size() > 0) {
			showChatScreen();
		} else {
			showRoster();
		}

		Contact contact;
		if ((contact = firstPending()) == null) {
			return;
		}

		pendingScreen = currentScreen;
		showContactWizard(1, contact, false);
	}

	/**
	 * Chat states are shown even without text; text marks the chat unread and adds the line.
	 */
	public void addChatMessage(Contact from, String content, String stamp,
			int chatState) {
		if (chatState != -1 && chatScreen != null) {
			chatScreen.chatState(from, chatState);
		}

		if (content == null || content.length() <= 0) {
			return;
		}

		this.markUnreadChat(from);
		chatScreen.addMessage(from, from.displayName, content, stamp);
	}

	/**
	 * Replaces any open dialog, stopping the old one's timers first; currentScreen stays for
	 * closeDialog to return to.
	 */
	public void showProgressDialog(int type, Contact contact, String text,
			KeyHandler parent) {
		if (statusScreen != null) {
			statusScreen.stopTimers();
			statusScreen = null;
		}

		statusScreen = new StatusScreen(type, contact, text, parent);
		statusScreen.reset();
		showScreen(statusScreen);
	}

	/**
	 * Same as showProgressDialog with a separate title.
	 */
	public void showDialogWithTitle(int type, Contact contact, String title,
			String content, KeyHandler parent) {
		if (statusScreen != null) {
			statusScreen.stopTimers();
			statusScreen = null;
		}

		statusScreen = new StatusScreen(type, contact, title, content,
				parent);

		statusScreen.reset();
		showScreen(statusScreen);
	}

	/**
	 * Maps event and reason to a dialog. Event 1 enables the profile (dialog 30). For event 2,
	 * reason 0 gives 29, reason 1 enables the profile and switches to the HTTP binding (30), and
	 * reason 2 gives 31. Other pairs do nothing.
	 */
	public synchronized void handleConfirmChoice(int event, int reason) {
		String eventLabel = getChoiceText(event, true);
		String expString = getChoiceText(reason, false);

		if (event == 1) {
			profile.enabled = true;
			SettingsStore.save(profile);
			statusScreen.stopTimers();
			this.buildConfirmMessage(eventLabel, expString, 30, false, event,
					reason);
		} else if (event == 2 && reason == 0) {
			this.buildConfirmMessage(eventLabel, expString, 29, true, event,
					reason);
		} else if (event == 2 && reason == 1) {
			profile.enabled = true;
			profile.preferredY = 2;
			applyAccountState();
			SettingsStore.save(profile);
			statusScreen.stopTimers();
			this.buildConfirmMessage(eventLabel, expString, 30, true, event,
					reason);
		} else if (event == 2 && reason == 2) {
			statusScreen.stopTimers();
			this.buildConfirmMessage(eventLabel, expString, 31, true, event,
					reason);
		}
	}

	public void showFileSendScreen(int transition, Vector channel,
			boolean incoming, Contact contact) {
		fileSendScreen = null;
		fileSendScreen = new FileSendScreen(transition, channel, incoming, contact);

		// The profile.tall flag is saved so that the notice for transitions 8 and 10 is shown only
		// once. Later requests go straight to the file send screen.
		if (profile.tall == false
				&& (transition == 8 || transition == 10)) {
			profile.tall = true;
			SettingsStore.save(profile);
			showProgressDialog(7, null, loadText(RosterScreen.TEXT_REQUEST_FIRST_NOTICE), this);
		} else {
			showFileSendScreen();
		}
	}

	public void showFileSendScreen(int eventType, ChatController entry,
			int status) {
		fileSendScreen = null;
		fileSendScreen = new FileSendScreen(eventType, entry, status);
		showFileSendScreen();
	}

	public void showFileSendScreen(int eventType, ChatController entry) {
		fileSendScreen = null;
		fileSendScreen = new FileSendScreen(eventType, entry);
		showFileSendScreen();
	}

	public void showGroupEditor(int selector, ContactGroup group) {
		ContactGroupEditor editor = new ContactGroupEditor(selector, group);
		editor.reset();
		currentScreen = editor;
		showScreen(editor);
	}

	public void showLoginForm(int selector, Object item) {
		LoginForm form = new LoginForm(selector, item);
		form.reset();
		currentScreen = form;
		showScreen(form);
	}

	public void showProfileList(int selector, boolean useTransition) {
		ProfileListScreen profileList = new ProfileListScreen(selector,
				useTransition);
		profileList.reset();
		currentScreen = profileList;
		showScreen(profileList);
	}

	/**
	 * Sent as type 1 with the body escaped.
	 */
	public void sendChatMessage(String to, String body) {
		MessageStanza message = new MessageStanza(to, escapeXml(body));
		message.setType(1);
		sendMessage(message);
	}

	/**
	 * One type 1 message for several targets, built with this object's conferenceDomain.
	 */
	public void sendMultiMessage(String[] targets, String body) {
		MessageStanza message = new MessageStanza(targets, escapeXml(body),
				conferenceDomain);
		message.setType(1);
		sendMessage(message);
	}

	/**
	 * Runs a CycleTask at once and then every interval ms. Does nothing while any timer exists,
	 * including the keep-alive timer.
	 */
	public void startTimer(long interval) {
		if (timer == null) {
			timer = new Timer();
			CycleTask timerTask = new CycleTask(this);
			timer.schedule(timerTask, 0L, interval);
		}
	}

	/**
	 * The event text comes first, with events 0 and 2 wrapped in their templates. With b2, the
	 * reason text follows after a blank line, and dialog 31 also gets a note.
	 */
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
		// Reading "width=160&h" from index 6 gives "160"; no digit at that index gives an empty
		// string.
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

	/**
	 * Returns the text of a child of the query, or null when either is missing.
	 */
	public static String getChildText(IqStanza iq, String tagName) {
		try {
			XmlElement query = iq.getQuery();

			if (query != null) {
				XmlElement element = query.getChild(tagName);
				if (element != null) {
					return element.getText();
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

	/**
	 * Matches by the query namespace, not the id, so both roster replies and roster pushes match.
	 */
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

	/**
	 * The file-link reply carries the link as the url attribute of its get child.
	 */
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

	/**
	 * The predicates below match a reply to its request by the id that request set.
	 */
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

	/**
	 * True for the reply to any file-transfer request (ids starting "Nimbuzz_FT_"). FileSendScreen
	 * asks this for error replies before it leaves the send form.
	 */
	public static boolean isErrorResult(IqStanza iq) {
		String id = iq.getAttribute("id");

		if (id != null && id.startsWith("Nimbuzz_FT_")) {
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
	 * Returns the text after the last underscore, for example "42" for an id ending "_42"; a
	 * session id that itself contains '_' is cut at its own last underscore.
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

	/**
	 * Integer division drops leftover rows and columns: 101x51 divided by 2 gives 50x25.
	 */
	public static Image scaleImageDown(Image img, int divide) {
		if (img != null) {
			int h = img.getHeight();
			int w = img.getWidth();

			Image buffer = Image.createImage((w / divide), (h / divide));
			Graphics bufferG = buffer.getGraphics();

			// Each target pixel (x, y) takes source pixel (x * divide, y * divide).
			for (int y = 0; y < h / divide; y++) {
				for (int x = 0; x < w / divide; x++) {
					bufferG.setClip(x, y, 1, 1);
					bufferG.drawImage(img, x - x * divide, y - y * divide, Graphics.TOP | Graphics.LEFT);
				}
			}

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
	 * Returns -1 without an error or a code; a non-numeric code throws NumberFormatException.
	 */
	public static int getErrorCode(XmlElement stanza) {
		XmlElement error = stanza.getChild("error");

		if (error != null) {
			String code = error.getAttribute("code");
			if (code != null) {
				return Integer.parseInt(code);
			}
		}

		return -1;
	}

	/**
	 * null, empty and whitespace-only strings count as blank.
	 */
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
			String domainPart = value.substring(value.indexOf("@") + 1);

			if (domainPart == null
					|| (domainPart.indexOf("@") == -1 && domainPart.indexOf(".") != -1)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * jpg or jpeg anywhere in the type gives jpg, gif gives gif, and anything else png.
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
	 * Returns the text of the preferred encoding= entry, png over jpg over jpeg, else the first
	 * entry; "encoding=jpeg&width=160 encoding=png" gives "png". The property must be set.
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

	/**
	 * Loads /name.png; an I/O error gives null.
	 */
	public Image loadImage(String fileName) {
		try {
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
		// When this object is already marked busy, start only sends a keep-alive; otherwise the
		// full start-up runs.
		if(busy) {
			busy = false;
			activeController.sendKeepAlive();
		} else {
			try {
				// This probes whether the platform can decode UTF-8. The result is kept in
				// utf8Supported, which isUtf8Supported reports.
				new String("test".getBytes(), "UTF-8");
				utf8Supported = true;
			} catch(UnsupportedEncodingException e) {
				utf8Supported = false;
			}
			// The profile and the usage record must be loaded before the client name is copied
			// and the roster is filled. The stored connection type is applied after the roster,
			// whose start-up request waits in the socket queue, and before the login.
			getProfile();
			getUsage();
			account = SettingsStore.loadAccount();
			copyClientName();
			loadRoster(SettingsStore.loadContacts(), false);
			applyAccountState();
			checkConnection();
		}
		// The canvas is shown in both cases.
		display.setCurrent(canvas);
	}

	/**
	 * A leading '+' is percent-encoded: "+31" gives "%2B31".
	 */
	public static String escapePlus(String s) {
    		return s.startsWith("+") ? new StringBuffer().append("%2B").append(s.substring(1)).toString() : s;
	}

	/**
	 * Decodes the string's platform-default bytes as UTF-8; on failure the input comes back.
	 */
	private static String toUtf8(String s) {
		try {
			return s == null ? s : new String(s.getBytes(), "UTF-8");
		} catch(Exception e) {
			return s;
		}
	}

	public void startPlayer() {
		try {
    		if(app.fileExtension != null) {
    			// playing keeps the player from being started a second time. Media errors are
    			// swallowed, so playback failure stays silent.
    			if(player != null && !playing) {
    				player.start();
    				playing = true;
    			}
    		} else {
    			AlertType.INFO.playSound(app.display);
    		}

		} catch(MediaException e) {}
	}

	/**
	 * File-list entry: the size text is parsed into fileSize, which is 0 when the text is not a
	 * number.
	 */
	public ChatController(String jid, boolean flag, String conferenceDomain, String fileSizeText, String displayName) {
		this(jid, flag, conferenceDomain, 0, displayName);
		if(fileSizeText != null) {
			try {
				fileSize = Long.parseLong(fileSizeText);
			} catch(NumberFormatException e) {
				fileSize = 0;
			}
		}
	}

	/**
	 * busy makes playerUpdate close the player when playback ends; a sound is loaded only when a
	 * format was found.
	 */
	public void beginPlayback(String fileType, int volumeLevel) {
    		busy = true;
    		if(app.fileExtension != null) {
    			loadSound(fileType);
    		}
    		setVolume(volumeLevel);
    		startPlayer();
	}

	/**
	 * Takes the from attribute as conferenceDomain; outside mode 0, markBusy runs at once.
	 */
	public void applyFrom(Hashtable attributes) {
		Object from = attributes.get("from");
		if(from != null)
			conferenceDomain = (String)from;
		if(clientMode != 0)
			markBusy();
	}

	public void setActiveFlags(boolean disconnect, boolean reconnect) {
		// autoReconnect is always stored. disconnected changes only while an active controller is
		// busy.
		autoReconnect = reconnect;
		if(activeController != null && activeController.busy) {
			disconnected = disconnect;
			// A user disconnect cancels the keep-alive timer and ends the stream before pausing;
			// otherwise the connection is only paused.
			if(disconnect) {
				ChatController controller = activeController;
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
		// With no live connection, a disconnect exits the app.
		if(disconnect) {
			Nimbuzz.exit();
		}
	}

	/**
	 * Ends the XMPP stream before setActiveFlags pauses the connection. Only a socket connection
	 * has a stream to close; a failed write is ignored, because the channel is closed next anyway.
	 */
	public void closeSession() {
		if (statusCode == 1 && chatChannel != null) {
			try {
				chatChannel.writeString("</stream:stream>");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The scroll thumb is recomputed on every paint. When it changes, the scrollbar width becomes
	 * 5 or 0 and the items are laid out again before drawing.
	 */
	public void paint(Graphics graphics) {
		if(shownScreen != null) {
		    int scrollThumb = shownScreen.getScrollThumb();
		    shownScreen.setScrollThumb(shownScreen.computeScrollThumbHeight());
		    if(shownScreen.getScrollThumb() != scrollThumb) {
    			if(shownScreen.getScrollThumb() > 0) {
    				ChatScreen.setScrollbarWidth(5);
    			} else {
    				ChatScreen.setScrollbarWidth(0);
    			}
    			shownScreen.layoutItems();
		    }
			shownScreen.paint(graphics);
		}
	}

	/**
	 * Appends text at the end of the vector.
	 */
	private void appendString(Vector vector, String text) {
		if (vector.size() == 0)  {
			vector.addElement(text);
			return;
		}
		vector.insertElementAt(text, vector.size());
	}

	public void selectChat(Object chat) {
		// The screen is created and initialised lazily on the first selection.
		if(chatScreen == null) {
			chatScreen = new ChatScreen2();
			chatScreen.reset();
		}
		chatScreen.openChat(chat);
	}

	/**
	 * Expects the five-entry form of loadDeviceOptions, with LSK: and RSK: at indexes 3 and 4;
	 * "LSK:-21" sets keyLeft to -21. Other lengths change nothing.
	 */
	public void applySoftKeys(String[] softkeys) {
			if(softkeys.length == 5) {
		    if(softkeys[3].startsWith("LSK:")) {
			    keyLeft = Integer.parseInt(softkeys[3].substring(4));
		    }
		    if(softkeys[4].startsWith("RSK:")) {
			    keyRight = Integer.parseInt(softkeys[4].substring(4));
		    }
		    }
	}

	/**
	 * Full roster from the callback: the login dialog timeout is cancelled, then the roster is
	 * stored and shown.
	 */
	public void loadRoster(Contact[] values) {
		if(showLoginProgress && statusScreen != null) {
			statusScreen.cancelTimeout();
		}
		loadRoster(values, false);
	}

	public static int totalNoticesButChat() {
		int sum = 0;
		// Index 2 is left out of the sum. For {1, 2, 3, 4} this gives 7, while totalNotices gives
		// 10.
		for(int i = 0; i < noticeCounts.length; i++) {
			if(i != 2) {
				sum += noticeCounts[i];
			}
		}
		return sum;
	}

	/**
	 * The message count the roster view keeps in slot 0 of noticeCounts (SettingsStore.getUnreadCount(1),
	 * stored by RosterScreen.reloadNotifications).
	 */
	public static int countUnreadMessages() {
		return noticeCounts[0];
	}

	public static int totalNotices() {
		int sum = 0;
		for(int i = 0; i < noticeCounts.length; i++) {
			sum += noticeCounts[i];
		}
		return sum;
	}

	/**
	 * A ready ChatScreen's font index wins, then profile.bottom; 0 or no profile means 1.
	 */
	public static int getCurrentFontSize() {
		if(ChatScreen.isReady()) {
			return ChatScreen.getFontIndex();
		}
		int index = 1;
		if(SettingsStore.getProfile() != null) {
			index = SettingsStore.getProfile().bottom;
		}
		return index != 0 ? index : 1;
	}

	/**
	 * Same rule, with the list panel's saved index and profile.x.
	 */
	public static int getSecondaryFontSize() {
    		if(ListPanel.isFontSaved()) {
    			return ListPanel.getSavedFontIndex();
    		}
    		int index = 1;
    		if(SettingsStore.getProfile() != null) {
    			index = SettingsStore.getProfile().x;
    		}
    		return index != 0 ? index : 1;
	}

	/**
	 * Sizes 1 to 3 map to small, default and large bold; other sizes give null.
	 */
	public static Font getBoldFont(int size) {
		switch (size) {
			case 1:
				return SMALL_BOLD_FONT;
			case 2:
				return BOLD_FONT;
			case 3:
				return LARGE_BOLD_FONT;
		}
		return null;
	}

	/**
	 * Sizes 1 to 3 map to small, default and large plain; other sizes give null.
	 */
	public static Font getPlainFont(int size) {
		switch (size) {
			case 1:
				return SMALL_FONT;
			case 2:
				return DEFAULT_FONT;
			case 3:
				return LARGE_FONT;
		}
		return null;
	}

	public static int baselineFor(Font font) {
		int baseline = ChatController.baseline;
		// Fonts are matched by identity against the shared constants. Any other font, null
		// included, falls back to smallBoldBaseline.
		if(font == DEFAULT_FONT) {
			baseline = ChatController.baseline;
		} else if(font == BOLD_FONT) {
			baseline = boldBaseline;
		} else if(font == LARGE_FONT) {
			baseline = largeBaseline;
		} else if(font == LARGE_BOLD_FONT) {
			baseline = largeBoldBaseline;
		} else if(font == SMALL_FONT) {
			baseline = smallBaseline;
		} else {
			baseline = smallBoldBaseline;
		}
		return baseline;
	}

	public boolean isNotRequest() {
    	return index != 5;
	}

	public static boolean isLongString(String s) {
    	return s != null && s.length() > 8;
	}

	/**
	 * Result kinds this controller recognises on its own: roster, compression, registration,
	 * version, roster hash and service discovery.
	 */
	public static boolean isKnownResult(IqStanza iq) {
		return isRosterResult(iq) ||
              isCompressionNamespace(iq) ||
              isRegisterResult(iq) ||
              isVmResult(iq) ||
              isRosterHashResult(iq) ||
              isServiceDiscoveryResult(iq);
	}

	/**
	 * Results and errors this controller handles whichever listener is set. Roster-hash and version
	 * replies go to the listener: this controller during the login, or the screen that asked
	 * (contact sync switched on, check for update).
	 */
	private static boolean isForwardedResult(IqStanza iq) {
		return isRosterResult(iq) || isCompressionNamespace(iq) || isRegisterResult(iq)
				|| isServiceDiscoveryResult(iq);
	}

	/**
	 * Loaded once; when no profile is stored, a fresh MenuList is used and is not saved here.
	 */
	public MenuList getProfile() {
		if(profile == null) {
			profile = SettingsStore.getProfile();
			if(profile == null) {
				profile = new MenuList(false, false);
			}
		}
		return profile;
	}

	/**
	 * Loaded once; a fresh record starts with its creation time in fileSize and zero counters.
	 */
	public ChatController getUsage() {
		if(usage == null) {
			usage = SettingsStore.loadUsage();
			if(usage == null) {
				usage = new ChatController();
			}
		}
		return usage;
	}

	/**
	 * Entries come in the hashtable's enumeration order.
	 */
	public Contact[] getContactArray() {
		Contact[] array = new Contact[contacts.size()];
        Enumeration elements = contacts.elements();
		int size = contacts.size();
        for(int i = 0; i < size; i++) {
        	array[i] = (Contact)elements.nextElement();
        }
		return array;
	}

	public static String getEventFrom(PresenceStanza event) {
    		String from;
    		if(protocolVersion == 2) {
    			from = event.getAttribute("f");
    		} else {
    			from = event.getAttribute("from");
    		}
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

	public ScreenCanvas getCanvas() {
		return canvas;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isActive() {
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

	public static void setUnreadChat(boolean flag) {
		unreadChat = flag;
	}

	public void setForceRosterRequest(boolean force) {
		ChatController.forceRosterRequest = force;
	}

	public void setReconnectPending(boolean flag) {
		reconnectPending = flag;
	}

	public void setCurrentScreen(ChatScreen screen) {
		currentScreen = screen;
	}

	public void showScreen(ChatScreen screen) {
		shownScreen = screen;
		requestRepaint();
	}

	public void showCanvas() {
    		display.setCurrent(canvas);
    		requestRepaint();
	}

	public void createCanvas() {
		canvas = new ScreenCanvas(this);
		display.setCurrent(canvas);
	}

	public void requestRepaint() {
		canvas.repaint();
	}

	public int getScreenWidth() {
		return canvas.getScreenWidth();
	}

	public int getScreenHeight() {
		return canvas.getScreenHeight();
	}

	public void copyClientName() {
		clientName = capabilities;
	}

	public void refreshRoster() {
		rosterView.layoutItems();
	}

	public void retryActive() {
		activeController.startSending();
	}

	public void startSending() {
    		statusCode = 1;
    		new Thread(new SendTask(this, null)).start();
	}

	public ChatController(SettingsStore store) {
		httpBinding = store;
		// httpBinding is assigned before the thread starts, so run() sees it.
		new Thread(this).start();
	}

	public ChatController(String jid, boolean flag, String conferenceDomain, long fileSize, String displayName) {
    	this.jid = jid;
    	this.conferenceDomain = conferenceDomain;
    	this.fileSize = fileSize;
    	this.displayName = displayName;
	}

	public ChatController(ChatController parent, ViewListener viewListener) {
		conferenceDomain = "nimbuzz.com";
		statusCode = 1;
		deviceModel = "o.nimbuzz.com";
		displayController = parent;
		callback = viewListener;
		outbox = new Vector();
	}

	public void startSession(String jid, Contact contact) {
		reset();
		active = false;
		this.jid = jid;
		currentContact = contact;
		pendingList = new Vector();
		senderThread = new MessageSenderThread(this);
		senderThread.start();
	}

	public void showOptions(int mode) {
		lastProfile = new MenuList(profile.hidden, profile.active, profile.fontStyle,
				profile.selectedIndex, profile.height, profile.y, profile.layout,
				profile.contentHeight, profile.tag, profile.hint, profile.selected,
				profile.marked, profile.title, profile.legacyDevice, profile.focusable,
				profile.description, profile.preferredY, profile.bottom, profile.x,
				profile.enabled, profile.highlighted, profile.version, profile.variant,
				profile.tall);
		OptionsScreen options = new OptionsScreen(mode);
		options.reset();
		currentScreen = options;
		showScreen(options);
	}

	public void showLoginForm(int mode) {
		LoginForm form = new LoginForm(mode);
		form.reset();
		currentScreen = form;
		showScreen(form);
	}

	public void showChatEvent(int mode, ChatController controller, boolean flag) {
		ChatEvent screen = new ChatEvent(mode, controller, flag);
		screen.reset();
		currentScreen = screen;
		showScreen(screen);
	}

	public void showIndexedChatEvent(int mode, ChatController controller, int index) {
		ChatEvent screen = new ChatEvent(mode, controller, index);
		screen.reset();
		currentScreen = screen;
		showScreen(screen);
	}

	public void showContactWizard(int mode, Contact contact, boolean flag) {
		contactWizard = new ContactWizardScreen(mode, contact, this, flag);
		contactWizard.reset();
		currentScreen = contactWizard;
		showScreen(contactWizard);
	}

	public void showContactWizard(int mode, Contact contact, int index) {
		contactWizard = new ContactWizardScreen(mode, contact, this, index);
		contactWizard.reset();
		currentScreen = contactWizard;
		showScreen(contactWizard);
	}

	public void showContactWizard(int mode, Contact contact, Contact[] members) {
		contactWizard = new ContactWizardScreen(mode, contact, members, this);
		contactWizard.reset();
		currentScreen = contactWizard;
		showScreen(contactWizard);
	}

	public void showAccountSetup(int mode) {
		accountSetupScreen = new AccountSetupScreen(mode);
		accountSetupScreen.reset();
		currentScreen = accountSetupScreen;
		showScreen(accountSetupScreen);
	}

	public void showProfileList(int mode) {
		showProfileList(mode, false);
	}

	public void addBytesReceived(int dStatus) {
		// This changes the shared usage record, not this object.
		usage.statusCode += dStatus;
	}

	public void addBytesSent(int dState) {
		// This also changes the shared usage record.
		usage.screenState += dState;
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

	public void setPendingScreen(ChatScreen screen) {
		pendingScreen = screen;
	}

	public void setPreviousView(ChatScreen2 screen) {
		previousView = screen;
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

	/**
	 * "Send file": the file browser lists the roots, and onFolderListed(3, roots) then opens the send
	 * screen for selectedContact or, when that is null, for the roster's attached contact.
	 */
	public void browseFiles() {
		new SettingsStore((ControllerEvents) this).goRoot();
	}

	/**
	 * "Send file" from a chat: the chat's contact is the one the file goes to.
	 */
	public void sendFileTo(Contact contact) {
		setCurrentContact(contact);
		browseFiles();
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
        fileSize = System.currentTimeMillis();
        screenState = 0;
        statusCode = 0;
    }

	public ChatController(boolean flag1, boolean flag2) {
	}

	// Base64 encoding with a line break after every 15 groups of four characters
	public static String encodeBase64(byte[] data) {
		int length = data.length;
		StringBuffer buffer = new StringBuffer(data.length * 3 / 2);
		int lastStart = length - 3;
		int offset = 0;
		int groupCount = 0;
		int pos = 0;
		while(pos <= lastStart) {
			int triple = ((data[pos] & 255) << 16) | ((data[pos + 1] & 255) << 8) | (data[(pos + 2)] & 255);
        
			buffer.append(base64Alphabet[((triple >> 18) & 63)]);
			buffer.append(base64Alphabet[((triple >> 12) & 63)]);
			buffer.append(base64Alphabet[((triple >> 6) & 63)]);
			buffer.append(base64Alphabet[(triple & 63)]);
			pos += 3;
			if(groupCount < 14) {
				groupCount++;
			} else {
				groupCount = 0;
				buffer.append("\r\n");
			}
		}
		if(pos == offset + length - 2) {
			int triple = (((data[pos] & 255) << 16) | ((data[(pos + 1)] & 255) << 8));
			buffer.append(base64Alphabet[((triple >> 18) & 63)]);
			buffer.append(base64Alphabet[((triple >> 12) & 63)]);
			buffer.append(base64Alphabet[((triple >> 6) & 63)]);
			buffer.append("=");
		} else if(pos == offset + length - 1) {
			int triple = ((data[pos] & 255) << 16);
			buffer.append(base64Alphabet[((triple >> 18) & 63)]);
			buffer.append(base64Alphabet[((triple >> 12) & 63)]);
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
		textInputBox = new TextInputBox(text, prompt, field, numSoftkeys, this, input, statusListener, isNumeric, lskText, rskText, allowEnter);
		display.setCurrent(textInputBox);
	}

	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public static void drawGradientSegment(Graphics g, int x, int y, int width, int height, int colour1, int colour2, boolean useDefaultCount) {
		if(useDefaultCount) {
			drawGradient(g, x, y, width, height, colour2, makeGradient(colour1, colour2, (height - 1)));
		} else {
			drawGradient(g, x, y, width, height, -1, makeGradient(colour1, colour2, height));
		}
	}

	public static int getQueueSize() {
		return requestQueue != null ? requestQueue.size() : 0;
	}

	public static String getServerDomain() {
		return activeController != null ? activeController.conferenceDomain : null;
	}

	public String buildMidpJid() {
		return new StringBuffer()
                           .append(account.username)
                           .append("@")
                           .append(activeController.conferenceDomain)
                           .append("/")
                           .append("Nimbuzz_MIDP")
                           .toString();
	}

	private void showFileSendScreen() {
		currentScreen = fileSendScreen;
		fileSendScreen.reset();
		showScreen(fileSendScreen);
	}

	public void onDataQueued() {

    }

	public void onFileChosen(int chatId, ChatController chat) {
    }

	public void onStateChange(boolean connected) {
    }

	public void onData(byte[] responseBytes) {
    }

	public static int setStatusCodeOf(ChatController controller, int status) {
		controller.statusCode = status;
		return status;
	}

	public static boolean setBusyOf(ChatController controller, boolean flag) {
		controller.busy = flag;
		return flag;
	}

	public static SettingsStore setHttpBindingOf(ChatController controller, SettingsStore httpBinding) {
		controller.httpBinding = httpBinding;
		return httpBinding;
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

	public static ChatController copyReceivedFile(ChatController entry) {
    		ChatController copy = new ChatController(false, false);
	    // Fields are remapped: currentCommand becomes jid, displayName becomes deviceModel, and the
	    // display name is looked up by screenState. The domain is cleared.
	    copy.displayName = SettingsStore.getItemText(6, entry.screenState);
	    copy.conferenceDomain = null;
	    copy.jid = entry.currentCommand;
	    copy.deviceModel = entry.displayName;
	    copy.screenState = entry.screenState;
	    copy.fileSize = entry.fileSize;
    		return copy;
	}

	public static int incrementStatusCode(ChatController controller) {
		return controller.statusCode++;
	}

	public boolean hasUnreadChat() {
		return unreadChat;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public ChatController getActiveController() {
		return activeController;
	}

	public ChatController getAssets() {
		return assets;
	}

	public Vector getGatewayAccounts() {
		return gatewayAccounts;
	}

	public static Vector getGroupList() {
		return groupList;
	}

	public ChatScreen getPendingScreen() {
		return pendingScreen;
	}

	public SettingsStore getAccount() {
		return account;
	}

	public ChatScreen2 getChatScreen() {
		return chatScreen;
	}

	public RosterScreen getRosterView() {
		return rosterView;
	}

	public SettingsStore getPreferences() {
		return preferences;
	}

	public static ChatScreen getCurrentScreen() {
		return currentScreen;
	}

	public static ChatScreen getShownScreen() {
		return shownScreen;
	}

	public static Vector getRequestQueue() {
		return requestQueue;
	}

	public static ChatController getActiveControllerStatic() {
		return activeController;
	}

	public static ChatController getDisplayController() {
		return displayController;
	}

	public static ChatController getApp() {
		return app;
	}

	public static boolean isInProgress() {
		return inProgress;
	}

	public static boolean isConnectingStatic() {
		return connecting;
	}

	public static boolean isUtf8Supported() {
		return utf8Supported;
	}

	public static int getPollCount() {
		return pollCount;
	}

	public static int nextPollCount() {
		return pollCount++;
	}

	public static int getScreenWidthOfCurrent() {
		return shownScreen.getScreenWidth();
	}

	public static int getDefaultVersion() {
		return 3;
	}

	public static boolean setInProgress(boolean flag) {
		inProgress = flag;
		return flag;
	}

	private static void addField(XmlElement parent, String attributeName, String attributeValue, String text) {
		XmlElement field = new XmlElement("field", null, null);
		field.setAttribute(attributeName, attributeValue);
		XmlElement value = new XmlElement("value", null, null);
		value.setText(text);
		field.addChild(value);
		parent.addChild(field);
	}

	public void showDialog(int dialogId, KeyHandler callback) {
		showProgressDialog(dialogId, null, null, callback);
	}

	public void showContactScreen(int screenId, Contact profile) {
		showContactWizard(screenId, profile, false);
	}

	public Vector getMergedVector() {
		Vector first = SettingsStore.getItems(1);
		Vector second = SettingsStore.getItems(6);
		Vector queued = toControllers(requestQueue);
		Vector merged = new Vector();
		addAllTo(first, merged);
		addAllTo(second, merged);
		addAllTo(queued, merged);
		return sortByDate(merged);
	}

	public static FileSendScreen getFileSendScreen() {
		return fileSendScreen;
	}

	public static void gcAndNotify() {
		System.gc();
		app.resume();
		app.showDialogWithTitle(33, null, loadText(RosterScreen.DIALOG_TITLE), loadText(RosterScreen.DIALOG_MESSAGE), app);
	}
}
