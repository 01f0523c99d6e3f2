/*
 * Coordinates a MIDP chat client from one controller object: it owns the canvas, the Display and
 * the session, and keeps most state in static fields (settings, account, contacts, groups, chat
 * history, queued contact requests and the screens). Startup runs start, then login, then connect,
 * which opens the session with this object as handler; the session then calls back into onResult,
 * onContactList, onMessage, onNewMessage, onReconnect and onConnectionTest, which update the
 * contact table and choose the next screen. Every screen change follows one pattern: build the
 * screen, init it, record it as currentScreen, then make it the foreground through
 * setForegroundScreen, which repaints. Alerts become foreground without replacing currentScreen,
 * so goBack can return beneath them. Painting and key events from the canvas are forwarded only to
 * the foreground screen.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Implements four listener interfaces so the session, dialogs and alerts can all call back into
 * this one object. The constructor stores itself in the static instance, so the most recently
 * constructed controller is the one getInstance returns and the one connect installs as the
 * session handler.
 */
public class MainController implements DialogListener2, ConnectionListener, ResultListener, EventListener {
    /**
     * Set only by the constructor; static helpers such as showOutOfMemory dereference it, so they
     * must not run before a controller exists.
     */
    private static MainController instance;
    private Nimbuzz midlet;
    private CanvasView canvas;
    private Display display;
    /**
     * Chosen through setResuming before start runs; start reads it to pick between full
     * initialisation and a session resume, and clears it on the resume path.
     */
    boolean resuming;
    /**
     * Set by quit after it has either suspended the session or asked the midlet to quit.
     */
    boolean closing;
    private static Session session;
    private static Preferences preferences;
    private static Account2 account;
    private static boolean secureLogin;
    /**
     * The screen goBack returns to; alerts shown through showAlert or showAlertWithContact become
     * foreground without changing it.
     */
    private static Screen currentScreen;
    /**
     * The screen that paintScreen draws and the key methods feed; null means nothing is painted
     * and keys are dropped.
     */
    private static Screen foregroundScreen;
    private static AccountScreen busyScreen;
    /**
     * The single live alert or progress dialog. showAlert and showAlertWithContact dispose any
     * existing one before replacing it, and goBack disposes it and sets it to null.
     */
    protected static ConnectionDialog progressAlert;
    private static MainScreen contactListScreen;
    private static ChatScreen chatScreen;
    private static ChatHistory chatHistory;
    private static ContactActionScreen contactActionScreen;
    private static DialogScreen dialogScreen;
    /**
     * Decided on each connect; the login, sync and contact-list steps only open or update progress
     * alerts while it is set.
     */
    private static boolean showProgress;
    /**
     * False from connect until onLoginSuccess, and again after onReconnect; quit uses it to choose
     * between suspending the session and quitting outright.
     */
    private static boolean connected;
    private static Hashtable contacts;
    /**
     * Queue of accounts from incoming contact requests, created lazily by addPendingRequest. Its
     * head is the account shown in a mode-1 contact action screen; readers and writers lock on the
     * vector itself.
     */
    private static Vector pendingRequests;
    private static Settings config;
    private static LoginSettings loginSettings;
    /**
     * Snapshot taken by showSettings so saveSettings can tell which values changed; saveSettings
     * clears it afterwards.
     */
    private static Settings oldConfig;
    private static Statistics statistics;
    private boolean exitRequested = false;
    public boolean pendingFlag;
    private static boolean utf8Supported;
    /**
     * When set, onLoginSuccess skips re-requesting an existing contact list; applyContactList
     * resets it to false after each list is applied.
     */
    private static boolean skipSync = false;
    /**
     * One-shot override read and cleared by the next connect.
     */
    private static boolean forceConnect = false;
    /**
     * ContactGroup list. createDefaultGroup replaces it with a list holding only the "All" group,
     * and addContact keeps "All" as the last element.
     */
    private static Vector contactGroups;
    public static String clientVersion;
    private String downloadUrl;
    /**
     * Name prefixes of contact entries that belong to the session's own domain and have no '@';
     * built by applyContactList and updateContacts.
     */
    private static Vector localContactNames;
    /**
     * Set when login finds no stored account or skipLogin is off; applyContactList then opens
     * alert 32 instead of the contact list.
     */
    private static boolean firstRun = false;
    /**
     * Set by setSuspended; onReconnect quits instead of reconnecting while it is true.
     */
    private static boolean suspended;
    /**
     * Cleared by setSuspended(..., false); onReconnect with b set reconnects only while this stays
     * true.
     */
    private static boolean resumable;
    private static String serverVersion;
    /**
     * Entries from the group-list response; isKnownDomain searches it for a full "name.host"
     * string.
     */
    private Vector knownDomains;
    /**
     * restoreChatScreen brings this screen back only when it is non-null, and showContactList
     * clears it.
     */
    private ChatHistory savedHistory;
    public static int counter = 0;
    /**
     * While true, showChatHistory and restoreChatHistory keep the history off screen and
     * addPendingRequest only queues requests. applyContactList sets it when alert 32 is shown;
     * advanceQueue, showContactList and goBack to the list clear it.
     */
    private boolean loadPending = false;
    /**
     * Set when a chat entry arrives while the chat history is not on screen; cleared whenever the
     * history is brought to the front.
     */
    private static boolean chatPending = false;
    private Timer pollTimer;
    /**
     * Four activity counters. getTotalCounter sums all of them and getOtherCounters sums all
     * except index 2; stopPollingIfIdle cancels the timer once the total drops below 1.
     */
    public static int[] activityCounts = new int[4];
    public static int lastKeyCode = -1;
    public String browserUrl;
    /**
     * Screen that onCallback returns to once the request queue is empty; stored by
     * setDeferredScreen before a request screen is shown.
     */
    private Screen pendingScreen;
    public boolean pendingFlagMain = false;
    /**
     * Alert held back by showStatusMessage while a non-dismissable ConnectionDialog is in front;
     * releasePendingAlert shows it later, and a newer deferred alert replaces an older one.
     */
    private ConnectionDialog pendingAlert;
    
    /**
     * The contact table, preferences, statistics and session are created here and not lazily, so
     * findContact, getAllContacts and the other static-state readers rely on this constructor
     * having run. The canvas is created last because its constructor receives this controller.
     */
    public MainController(Nimbuzz midlet) {
        MainController.instance = this;
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        MainController.session = new Session(this, this);
        MainController.preferences = new Preferences();
        MainController.contacts = new Hashtable<Object, Object>();
        MainController.statistics = new Statistics();
        this.canvas = new CanvasView(this);
    }
    
    /**
     * The order matters on the first launch: config and login settings must be loaded before
     * applyStartupSetting and login read them. On a resume none of this is repeated; the session
     * is only resumed. Both paths end by making the canvas current.
     */
    public void start() {
        if (!this.resuming) {
            this.checkUtf8Support();
            this.getConfig();
            this.getLoginSettings();
            this.initVersion();
            this.applyStartupSetting();
            this.login();
        }
        else {
            this.resuming = false;
            MainController.session.resume();
        }
        this.display.setCurrent(this.canvas);
    }
    
    /**
     * Decodes a few bytes as UTF-8; an UnsupportedEncodingException means the platform lacks that
     * charset, and the static flag records the result for isUtf8Supported.
     */
    private void checkUtf8Support() {
        try {
            new String("test".getBytes(), "UTF-8");
            MainController.utf8Supported = true;
        }
        catch (UnsupportedEncodingException ex) {
            MainController.utf8Supported = false;
        }
    }
    
    /**
     * Only startMode 1 and 2 are forwarded to the session; 0 leaves the session default in place,
     * and 3 is handled later by proceed, which skips connecting.
     */
    private void applyStartupSetting() {
        if (MainController.config.startMode > 0) {
            if (MainController.config.startMode == 1) {
                MainController.session.setStartup(1);
            }
            else if (MainController.config.startMode == 2) {
                MainController.session.setStartup(2);
            }
        }
    }
    
    /**
     * When config is missing or setupDone is false, alert 28 is shown with this object as
     * listener. With no stored account, busy screen 1 opens and firstRun is set; an account that
     * needs setup gets busy screen 3. Otherwise firstRun follows the inverse of skipLogin and
     * proceed continues. getConfig normally leaves config non-null, so it is setupDone that
     * decides the first branch.
     */
    public void login() {
        if (MainController.config != null && MainController.config.setupDone) {
            if (MainController.account == null) {
                MainController.firstRun = true;
                this.showBusyScreen(1);
            }
            else if (MainController.account.needsSetup) {
                this.showBusyScreen(3);
            }
            else {
                MainController.firstRun = !MainController.config.skipLogin;
                this.proceed();
            }
        }
        else {
            this.showAlertScreen(28, this);
        }
    }
    
    /**
     * startMode 3 shows alert 18 and returns without opening a connection; every other mode
     * connects with progress shown and this object as the dialog listener.
     */
    public void proceed() {
        if (MainController.config.startMode == 3) {
            this.showAlertWithContact(18, null, null, "Launching Nimbuzz Web", null);
            return;
        }
        this.connect(this, true);
    }
    
    public void setResuming(final boolean resuming) {
        this.resuming = resuming;
    }
    
    public boolean isResuming() {
        return this.resuming;
    }
    
    /**
     * When connected, the login settings, including the counters from addCountA and addCountB, are
     * saved and the session is suspended as not resumable; setSuspended itself exits if the
     * session is no longer active. Otherwise the midlet quits directly. closing is set on both
     * paths.
     */
    public void quit() {
        if (MainController.connected) {
            ClientUtils.saveLoginSettings(MainController.loginSettings);
            this.setSuspended(true, false);
        }
        else {
            Nimbuzz.quit();
        }
        this.closing = true;
    }
    
    public void reload() {
        MainController.session.refresh();
    }
    
    public static MainController getInstance() {
        return MainController.instance;
    }
    
    public boolean isChatPending() {
        return MainController.chatPending;
    }
    
    public void openWebsite() {
        final String url = "http://web." + this.getHostName();
        try {
            Nimbuzz.getInstance().platformRequest(url);
        }
        catch (ConnectionNotFoundException ex) {}
        new WebOpener(this).start();
    }
    
    public int getWidth() {
        return this.canvas.getWidth();
    }
    
    public int getHeight() {
        return this.canvas.getHeight();
    }
    
    public Display getDisplay() {
        return this.display;
    }
    
    public void initVersion() {
        MainController.clientVersion = Session.version;
    }
    
    /**
     * Returns null before a session exists; callers that concatenate the result, such as
     * applyContactList, onMessage and isKnownDomain, expect a session.
     */
    public static String getHostName() {
        if (MainController.session != null) {
            return MainController.session.getDomain();
        }
        return null;
    }
    
    public MainScreen getContactListScreen() {
        return MainController.contactListScreen;
    }
    
    public void clearContactListScreen() {
        MainController.contactListScreen = null;
    }
    
    /**
     * Normalises the address before looking it up: the text is lowercased and everything from the
     * first '/' is cut. For example, "Bob@host/phone" looks up "bob@host". Only keys stored in
     * that lowercase, resource-free form can match; a null jid or no match returns null.
     */
    public Account findContact(final String jid) {
        if (jid != null) {
            String bareJid = jid.toLowerCase();
            final int index = bareJid.indexOf("/");
            if (index != -1) {
                bareJid = bareJid.substring(0, index);
            }
            final Object value = MainController.contacts.get(bareJid);
            if (value != null) {
                return (Account)value;
            }
        }
        return null;
    }
    
    public Vector getContactGroups() {
        return MainController.contactGroups;
    }
    
    /**
     * Linear scan with a case-sensitive equals; the first group with that exact name wins. Returns
     * null when the list is null or empty or no name matches.
     */
    public ContactGroup findGroup(final String name) {
        if (MainController.contactGroups == null || MainController.contactGroups.size() == 0) {
            return null;
        }
        ContactGroup found = null;
        for (int i = 0; i < MainController.contactGroups.size(); ++i) {
            final ContactGroup contactGroup = (ContactGroup)MainController.contactGroups.elementAt(i);
            if (contactGroup.name.equals(name)) {
                found = contactGroup;
                break;
            }
        }
        return found;
    }
    
    public Vector getContactNames() {
        return MainController.localContactNames;
    }
    
    public Session getSession() {
        return MainController.session;
    }
    
    public Preferences getSettings() {
        return MainController.preferences;
    }
    
    /**
     * Loads the settings lazily once; when storage yields nothing, a default Settings object is
     * used. Later calls return the same object, so edits made through it are what saveConfig
     * writes.
     */
    public Settings getConfig() {
        if (MainController.config == null) {
            MainController.config = ClientUtils.loadConfig();
            if (MainController.config == null) {
                MainController.config = new Settings();
            }
        }
        return MainController.config;
    }
    
    /**
     * Same lazy pattern as getConfig: storage first, a fresh LoginSettings as fallback, and the
     * same object on later calls.
     */
    public LoginSettings getLoginSettings() {
        if (MainController.loginSettings == null) {
            MainController.loginSettings = ClientUtils.loadLoginSettings();
            if (MainController.loginSettings == null) {
                MainController.loginSettings = new LoginSettings();
            }
        }
        return MainController.loginSettings;
    }
    
    public static boolean isUtf8Supported() {
        return MainController.utf8Supported;
    }
    
    /**
     * Builds user@domain/resource from the stored account and the session domain with a fixed
     * resource string; requires a non-null account.
     */
    public String getLocalJid() {
        return MainController.account.username + "@" + MainController.session.getDomain() + "/" + "Nimbuzz_MIDP";
    }
    
    public void setSkipSync(final boolean skipSync) {
        MainController.skipSync = skipSync;
    }
    
    public void setForceConnect(final boolean forceConnect) {
        MainController.forceConnect = forceConnect;
    }
    
    public Statistics getStatistics() {
        return MainController.statistics;
    }
    
    public ChatHistory getChatHistoryFile() {
        return MainController.chatHistory;
    }
    
    /**
     * lastSync is reset to 0 on every new account, and that value is what onLoginSuccess and
     * applyContactList send with request 2.
     */
    public void setAccount(Account2 account, final boolean secureLogin) {
        MainController.account = account;
        MainController.secureLogin = secureLogin;
        if (MainController.account != null) {
            account = MainController.account;
            account.lastSync = 0;
        }
    }
    
    public Account2 getAccount() {
        return MainController.account;
    }
    
    /**
     * Snapshot array sized to the table, in the Hashtable's enumeration order, which is
     * unspecified; the array can be modified without touching the table.
     */
    public Account[] getAllContacts() {
        final Account[] array = new Account[MainController.contacts.size()];
        final Enumeration<Account> elements = MainController.contacts.elements();
        for (int size = MainController.contacts.size(), i = 0; i < size; ++i) {
            array[i] = elements.nextElement();
        }
        return array;
    }
    
    /**
     * Insertion sort by lower-cased nickname, ascending. An equal name goes in front of the
     * existing one. With availableOnly set, only available contacts are included. Returns null
     * rather than an empty vector when there are no contacts.
     */
    public Vector getSortedContacts(final boolean availableOnly) {
        Vector sorted = null;
        if (MainController.contacts != null && MainController.contacts.size() > 0) {
            final int size = MainController.contacts.size();
            sorted = new Vector(size);
            final Enumeration elements = MainController.contacts.elements();
            for (int i = 0; i < size; ++i) {
                final Account contact = (Account)elements.nextElement();
                if (!availableOnly || contact.isAvailable()) {
                    if (sorted.size() != 0) {
                        boolean inserted = false;
                        for (int j = 0, count = sorted.size(); j < count; ++j) {
                            final Account other = (Account)sorted.elementAt(j);
                            final String name = contact.nickname.toLowerCase();
                            // Worked example: with "amy" and "carl" already sorted, adding "Bob"
                            // compares "bob" with "amy" (greater), then with "carl" (less or
                            // equal), so it goes in at index 1. A name greater than every entry
                            // reaches the addElement below.
                            if (name.compareTo(other.nickname.toLowerCase()) <= 0) {
                                sorted.insertElementAt(contact, j);
                                inserted = true;
                                break;
                            }
                        }
                        if (!inserted) {
                            sorted.addElement(contact);
                        }
                    }
                    else {
                        sorted.addElement(contact);
                    }
                }
            }
        }
        return sorted;
    }
    
    /**
     * Removes the contact from the table by its jid and from every group, including "All". It does
     * nothing when the item is null or its jid is not a key in the table; contactGroups must
     * already exist.
     */
    public void removeContact(Account item) {
        if (item != null && MainController.contacts.get(item.jid) != null) {
            if (MainController.contacts != null) {
                MainController.contacts.remove(item.jid);
            }
            for (int i = 0, size = MainController.contactGroups.size(); i < size; ++i) {
                ((ContactGroup)MainController.contactGroups.elementAt(i)).removeItem(item);
            }
            item = null;
        }
    }
    
    /**
     * A pending forceConnect overrides withProgress once and is then consumed, so the next call
     * uses its own flag. Connection state is reset before the session opens, so onReconnect does
     * not see stale flags.
     */
    public void connect(final DialogListener2 dialogListener2, final boolean withProgress) {
        if (MainController.forceConnect) {
            MainController.showProgress = true;
            MainController.forceConnect = false;
        }
        else {
            MainController.showProgress = withProgress;
        }
        MainController.connected = false;
        MainController.suspended = false;
        MainController.resumable = true;
        // The handler is the static instance, so callbacks reach the registered controller even if
        // another listener drives this call.
        MainController.session.setHandler(MainController.instance);
        DialogListener2 listener = dialogListener2;
        // Without a listener the progress alert reports to the contact list screen, which is still
        // null before the first list is built.
        if (dialogListener2 == null) {
            listener = MainController.contactListScreen;
        }
        if (MainController.showProgress) {
            this.showAlertWithContact(1, null, "Connecting...", "Connecting to the Nimbuzz server...", listener);
        }
        MainController.session.openConnection();
    }
    
    /**
     * resumable is always stored first. When no session is active, a suspend request exits the app
     * and a wake request does nothing. Otherwise suspended is recorded, and the session is
     * suspended or woken to match.
     */
    public void setSuspended(final boolean suspend, final boolean resumable) {
        MainController.resumable = resumable;
        if (MainController.session == null || !MainController.session.isActive()) {
            if (suspend) {
                Nimbuzz.exitApp();
            }
            return;
        }
        MainController.suspended = suspend;
        if (suspend) {
            MainController.session.suspend();
        }
        else {
            MainController.session.wake();
        }
    }
    
    public boolean isConnected() {
        return MainController.connected;
    }
    
    /**
     * Used to return from the chat screen, which openChat sets as the Display's current
     * Displayable in place of the canvas.
     */
    public void showMainCanvas() {
        this.display.setCurrent(this.canvas);
        this.repaint();
    }
    
    public void setCurrentScreen(final Screen screen) {
        MainController.currentScreen = screen;
    }
    
    public void setForegroundScreen(final Screen foregroundScreen) {
        MainController.foregroundScreen = foregroundScreen;
        this.repaint();
    }
    
    public Screen getForegroundScreen() {
        return MainController.foregroundScreen;
    }
    
    /**
     * The pending alert is released after the list becomes foreground, so a deferred message
     * appears on top of the list. savedHistory is dropped, so restoreChatScreen has nothing to
     * return to afterwards.
     */
    public void showContactList() {
        if (this.loadPending) {
            this.loadPending = false;
        }
        this.ensureContactList();
        this.setForegroundScreen(MainController.contactListScreen);
        MainController.contactListScreen.onOpen();
        this.releasePendingAlert();
        this.savedHistory = null;
    }
    
    /**
     * The list screen is built only once, with notifications updated before init. On later calls
     * its focus is reset to -1. currentScreen always points at the list afterwards, so goBack
     * returns to it.
     */
    public void ensureContactList() {
        if (MainController.contactListScreen == null) {
            (MainController.contactListScreen = new MainScreen()).updateNotifications();
            MainController.contactListScreen.init();
        }
        else {
            MainController.contactListScreen.setFocusIndex(-1);
        }
        MainController.currentScreen = MainController.contactListScreen;
    }
    
    /**
     * Each call builds a fresh AccountScreen, and busyScreen keeps only the latest one; onResult
     * checks it when a registration succeeds.
     */
    public void showBusyScreen(final int n) {
        MainController.busyScreen = new AccountScreen(n);
        MainController.busyScreen.init();
        MainController.currentScreen = MainController.busyScreen;
        this.setForegroundScreen(MainController.busyScreen);
    }
    
    /**
     * Copies the 22 fields into a snapshot for saveSettings to compare against. When Settings
     * gains a field, this constructor call and saveSettings need to stay in step.
     */
    public void showSettings(final int n) {
        MainController.oldConfig = new Settings(MainController.config.sortKey, MainController.config.sortOrder, MainController.config.showOffline, MainController.config.showGroups, MainController.config.chatCount, MainController.config.chatVibrate, MainController.config.msgCount, MainController.config.msgVibrate, MainController.config.pollInterval, MainController.config.useSound, MainController.config.autoLogin, MainController.config.autoConnect, MainController.config.keepAlive, MainController.config.showNotice, MainController.config.syncOnStart, MainController.config.cachedVersion, MainController.config.startMode, MainController.config.groupStyle, MainController.config.avatarStyle, MainController.config.setupDone, MainController.config.debugMode, MainController.config.domainCheck);
        final SettingsScreen screen = new SettingsScreen(n);
        screen.init();
        MainController.currentScreen = screen;
        this.setForegroundScreen(screen);
    }
    
    public void showFormScreen(final int n) {
        final FormScreen screen = new FormScreen(n);
        screen.init();
        MainController.currentScreen = screen;
        this.setForegroundScreen(screen);
    }
    
    public void showMessage(final int n, final Object o) {
        final FormScreen screen = new FormScreen(n, o);
        screen.init();
        MainController.currentScreen = screen;
        this.setForegroundScreen(screen);
    }
    
    /**
     * Menus are MessageListScreens built with the flag false; showScreen lets callers choose it.
     */
    public void showMenu(final int n) {
        this.showScreen(n, false);
    }
    
    public void showScreen(final int n, final boolean b) {
        final MessageListScreen screen = new MessageListScreen(n, b);
        screen.init();
        MainController.currentScreen = screen;
        this.setForegroundScreen(screen);
    }
    
    public void showAction(final int n, final ContactUpdate contactUpdate, final boolean b) {
        final ActionScreen screen = new ActionScreen(n, contactUpdate, b);
        screen.init();
        MainController.currentScreen = screen;
        this.setForegroundScreen(screen);
    }
    
    public void showActionIndexed(final int n, final ContactUpdate contactUpdate, final int n2) {
        final ActionScreen screen = new ActionScreen(n, contactUpdate, n2);
        screen.init();
        MainController.currentScreen = screen;
        this.setForegroundScreen(screen);
    }
    
    public void showContactAction(final int n, final Account account) {
        this.showContactScreen(n, account, false);
    }
    
    public void showContactScreen(final int n, final Account account, final boolean b) {
        MainController.contactActionScreen = new ContactActionScreen(n, account, this, b);
        MainController.contactActionScreen.init();
        MainController.currentScreen = MainController.contactActionScreen;
        this.setForegroundScreen(MainController.contactActionScreen);
    }
    
    public void showContactScreenIndexed(final int n, final Account account, final int n2) {
        MainController.contactActionScreen = new ContactActionScreen(n, account, this, n2);
        MainController.contactActionScreen.init();
        MainController.currentScreen = MainController.contactActionScreen;
        this.setForegroundScreen(MainController.contactActionScreen);
    }
    
    /**
     * Requests are deduplicated with matches under the queue's lock. Only a newly queued, non-null
     * request, made while no load is pending, opens the request screen, and then the current
     * screen is saved for onCallback to return to. If a mode-1 contact action screen is already in
     * front, the request is only queued; for example, a second request arriving while the first is
     * shown waits until onCallback pops the first.
     */
    private void addPendingRequest(final Account account) {
        if (MainController.pendingRequests == null) {
            MainController.pendingRequests = new Vector<Object>();
        }
        boolean queued = false;
        synchronized (MainController.pendingRequests) {
            for (int i = 0, size = MainController.pendingRequests.size(); i < size; ++i) {
                if (((Account)MainController.pendingRequests.elementAt(i)).matches(account)) {
                    queued = true;
                    break;
                }
            }
            if (!queued) {
                MainController.pendingRequests.addElement(account);
            }
        }
        if (!queued && !this.isLoadPending() && account != null) {
            boolean show = true;
            if (MainController.foregroundScreen instanceof ContactActionScreen && ((ContactActionScreen)MainController.foregroundScreen).getMode() == 1) {
                show = false;
            }
            if (show) {
                this.setDeferredScreen(MainController.currentScreen);
                this.showContactScreen(1, account, false);
            }
        }
    }
    
    public void showContactsDialog(final int n, final Account account, final Account[] array) {
        MainController.contactActionScreen = new ContactActionScreen(n, account, array, this);
        MainController.contactActionScreen.init();
        MainController.currentScreen = MainController.contactActionScreen;
        this.setForegroundScreen(MainController.contactActionScreen);
    }
    
    /**
     * The entry is always added. The history comes to the front only outside the loadPending
     * window, but the pending alert is released and list notifications are refreshed in both
     * cases, so contactListScreen must already exist.
     */
    public void showChatHistory(final Object o) {
        this.addToChatHistory(o);
        if (!this.loadPending) {
            MainController.currentScreen = MainController.chatHistory;
            this.setForegroundScreen(MainController.chatHistory);
            MainController.chatPending = false;
        }
        this.releasePendingAlert();
        MainController.contactListScreen.updateNotifications();
    }
    
    /**
     * Creates and initialises the history on first use, so every caller can add entries without
     * checking for null.
     */
    public void addToChatHistory(final Object o) {
        if (MainController.chatHistory == null) {
            MainController.chatHistory = new ChatHistory();
            MainController.chatHistory.init();
        }
        MainController.chatHistory.addEntry(o);
    }
    
    /**
     * Does nothing during loadPending or before any history exists; otherwise it behaves like
     * showChatHistory without adding an entry.
     */
    public void restoreChatHistory() {
        if (!this.loadPending && MainController.chatHistory != null) {
            MainController.currentScreen = MainController.chatHistory;
            this.setForegroundScreen(MainController.chatHistory);
            MainController.chatPending = false;
            MainController.contactListScreen.updateNotifications();
            this.releasePendingAlert();
        }
    }
    
    /**
     * The new alert becomes foreground but not currentScreen, so goBack disposes it and returns to
     * the screen beneath.
     */
    public void showAlert(final int n, final Account account, final String title, final DialogListener2 caller) {
        if (MainController.progressAlert != null) {
            MainController.progressAlert.dispose();
            MainController.progressAlert = null;
        }
        MainController.progressAlert = new ConnectionDialog(n, account, title, caller);
        MainController.progressAlert.init();
        this.setForegroundScreen(MainController.progressAlert);
    }
    
    public void showDialog(final int n, final DialogListener dialogListener) {
        MainController.dialogScreen = null;
        MainController.dialogScreen = new DialogScreen(n, dialogListener);
        this.showDialogScreen();
    }
    
    public void showDialogIndexed(final int n, final DialogListener dialogListener, final int n2) {
        MainController.dialogScreen = null;
        MainController.dialogScreen = new DialogScreen(n, dialogListener, n2);
        this.showDialogScreen();
    }
    
    public void showListDialog(final int n, final Vector vector, final boolean b, final Account account) {
        MainController.dialogScreen = null;
        MainController.dialogScreen = new DialogScreen(n, vector, b, account);
        this.showDialogScreen();
    }
    
    /**
     * Unlike the other show methods, this one records currentScreen before calling init; the three
     * dialog builders above share it.
     */
    private void showDialogScreen() {
        MainController.currentScreen = MainController.dialogScreen;
        MainController.dialogScreen.init();
        this.setForegroundScreen(MainController.dialogScreen);
    }
    
    public void showAlertScreen(final int n, final DialogListener2 dialogListener2) {
        this.showAlert(n, null, null, dialogListener2);
    }
    
    /**
     * b selects alert type 40 instead of 3. b2 asks for the message to be held back when a
     * non-dismissable ConnectionDialog is in front. A held message replaces any earlier held one
     * and is shown by releasePendingAlert when the list, the chat history or the saved chat screen
     * next comes to the front.
     */
    public void showStatusMessage(final String text, final boolean b, final boolean b2) {
        boolean show = true;
        if (MainController.foregroundScreen instanceof ConnectionDialog && b2 && !((ConnectionDialog)MainController.foregroundScreen).isDismissable()) {
            show = false;
        }
        int type = 3;
        if (b) {
            type = 40;
        }
        if (show) {
            this.showAlert(type, null, text, MainController.instance);
        }
        else if (MainController.this.pendingAlert != null) {
            synchronized (MainController.this.pendingAlert) {
                MainController.this.pendingAlert = null;
                MainController.this.pendingAlert = new ConnectionDialog(type, null, text, MainController.instance);
            }
        }
        else {
            MainController.this.pendingAlert = new ConnectionDialog(type, null, text, MainController.instance);
        }
    }
    
    /**
     * The foreground is assigned directly rather than through setForegroundScreen, so the repaint
     * at the end is what redraws it. With no currentScreen, busy screen 2 is opened instead.
     * Returning to the list also ends the loadPending window and refreshes its notifications.
     */
    public void goBack() {
        if (MainController.progressAlert != null) {
            MainController.progressAlert.dispose();
        }
        if (MainController.currentScreen != null) {
            MainController.foregroundScreen = MainController.currentScreen;
        }
        else {
            this.showBusyScreen(2);
        }
        MainController.progressAlert = null;
        if (MainController.foregroundScreen != null) {
            MainController.foregroundScreen.setFocusIndex(-1);
            if (MainController.foregroundScreen == MainController.contactListScreen) {
                if (this.loadPending) {
                    this.loadPending = false;
                }
                MainController.contactListScreen.updateNotifications();
            }
        }
        this.repaint();
    }
    
    /**
     * The chat screen is a separate Displayable handed straight to the Display, so the canvas
     * stops receiving paints and keys until showMainCanvas makes it current again.
     */
    public void openChat(final ChatCallback chatCallback, final ChatOptions chatOptions, final String s, final String s2, final int n, final int n2, final boolean b, final String s3, final String s4, final boolean b2) {
        MainController.chatScreen = new ChatScreen(s, s2, n, n2, this, chatCallback, chatOptions, b, s3, s4, b2);
        this.display.setCurrent(MainController.chatScreen);
    }
    
    /**
     * Drops the only reference held here and asks for garbage collection; the Display is not
     * switched back by this call.
     */
    public void closeChat() {
        if (MainController.chatScreen != null) {
            MainController.chatScreen = null;
            System.gc();
        }
    }
    
    public void showGroupScreen(final int n, final ContactGroup contactGroup) {
        final NoticeScreen screen = new NoticeScreen(n, contactGroup);
        screen.init();
        MainController.currentScreen = screen;
        this.setForegroundScreen(screen);
    }
    
    /**
     * Calling setFocusIndex with the screen's own focus index can move its selection. When the
     * selected index changes, the activity is set to 5 for an index above 0 and to 0 otherwise,
     * and the list is reloaded before painting.
     */
    public void paintScreen(final Graphics graphics) {
        if (MainController.foregroundScreen != null) {
            final int selectedIndex = MainController.foregroundScreen.getSelectedIndex();
            MainController.foregroundScreen.setFocusIndex(MainController.foregroundScreen.getFocusIndex());
            if (MainController.foregroundScreen.getSelectedIndex() != selectedIndex) {
                if (MainController.foregroundScreen.getSelectedIndex() > 0) {
                    Screen.setActivity(5);
                }
                else {
                    Screen.setActivity(0);
                }
                MainController.foregroundScreen.reloadList();
            }
            MainController.foregroundScreen.paint(graphics);
        }
    }
    
    /**
     * For key codes -6 and -7 the game action is not looked up and stays 0. An
     * IllegalArgumentException from getGameAction for an unmapped code also leaves it at 0, so the
     * screen always receives a key event.
     */
    public void keyPressed(final int keyCode) {
        if (MainController.foregroundScreen != null) {
            int gameAction = 0;
            if (keyCode != -6 && keyCode != -7) {
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException ex) {}
            }
            MainController.foregroundScreen.handleKey(keyCode, gameAction);
        }
    }
    
    /**
     * Unlike keyPressed and keyRepeated, releases look up the game action for every key code,
     * including -6 and -7.
     */
    public void keyReleased(final int keyCode) {
        if (MainController.foregroundScreen != null) {
            int gameAction = 0;
            try {
                gameAction = this.canvas.getGameAction(keyCode);
            }
            catch (IllegalArgumentException ex) {}
            MainController.foregroundScreen.releaseKey(keyCode, gameAction);
        }
    }
    
    public void keyRepeated(final int keyCode) {
        if (MainController.foregroundScreen != null) {
            int gameAction = 0;
            if (keyCode != -6 && keyCode != -7) {
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException ex) {}
            }
            MainController.foregroundScreen.repeatKey(keyCode, gameAction);
        }
    }
    
    public void repaint() {
        this.canvas.repaint();
    }
    
    /**
     * secureLogin is cleared, so later calls to sendLogin use the two-argument authenticate. With
     * contacts already loaded and skipSync off, every contact's sync is set to 3 and the list is
     * requested with the account's lastSync. Otherwise syncOnStart selects loading the stored
     * list, which leads to the version check in onResult, and without it a full sync runs.
     */
    private void onLoginSuccess() {
        if (MainController.showProgress && MainController.progressAlert != null) {
            MainController.progressAlert.cancelTimeout();
        }
        MainController.connected = true;
        MainController.secureLogin = false;
        ClientUtils.saveAccount(MainController.account);
        this.requestPresence();
        if (MainController.contacts.size() != 0 && !MainController.skipSync) {
            final Account[] allContacts = this.getAllContacts();
            for (int i = 0; i < allContacts.length; ++i) {
                if (allContacts[i].sync != 3) {
                    allContacts[i].sync = 3;
                }
            }
            MainController.session.sendRequest(2, null, "10", MainController.account.lastSync);
        }
        else if (MainController.config.syncOnStart) {
            if (MainController.showProgress) {
                this.showAlertWithContact(1, null, "Checking contact list...", "Loading local contact list...", MainController.instance);
            }
            MainController.session.loadLocalList();
        }
        else {
            if (MainController.showProgress) {
                this.showAlertWithContact(1, null, "Syncing contact list...", "Synchronizing local contact list...", MainController.instance);
            }
            MainController.session.syncContacts();
        }
    }
    
    public void notifyContact(final Account account, final String s, final String s2, final int n) {
        this.addNotification(account, s, s2, n);
    }
    
    /**
     * n of -1 skips marking anything read. An empty or null text adds no message; otherwise
     * addChatEntry runs first, so the history exists before addMessage is called on it.
     */
    private void addNotification(final Account account, final String s, final String s2, final int n) {
        if (n != -1 && MainController.chatHistory != null) {
            MainController.chatHistory.markRead(account, n);
        }
        if (s != null && s.length() > 0) {
            this.addChatEntry(account);
            MainController.chatHistory.addMessage((Object)account, account.nickname, s, s2);
        }
    }
    
    /**
     * Same as addNotification without the read marker, and with the entry keyed by o instead of by
     * the account.
     */
    public void addChatNotification(final Object o, final Account account, final String s, final String s2) {
        if (s != null && s.length() > 0) {
            this.addChatEntry(o);
            MainController.chatHistory.addMessage(o, account.nickname, s, s2);
        }
    }
    
    /**
     * Nothing is added while the history is foreground or current. The main menu is rebuilt only
     * when chatPending goes from false to true, so a burst of messages rebuilds it once.
     */
    private void addChatEntry(final Object o) {
        if (MainController.foregroundScreen == MainController.chatHistory || MainController.currentScreen == MainController.chatHistory) {
            return;
        }
        final boolean wasPending = MainController.chatPending;
        MainController.chatPending = true;
        this.addToChatHistory(o);
        if (!wasPending && MainController.contactListScreen != null) {
            MainController.contactListScreen.buildMainMenu();
        }
    }
    
    /**
     * Case 1 brings the canvas back unless the chat screen is showing. Case 2 does the same, calls
     * onStateChanged and applies the chat count and vibration settings. Case 3 applies the message
     * settings only, and also records its count under the "chat" key. Other values do nothing.
     */
    public void handleNotification(final int n) {
        switch (n) {
            case 1: {
                if (MainController.chatScreen != null && MainController.chatScreen.isShown()) {
                    break;
                }
                this.showMainCanvas();
                break;
            }
            case 2: {
                if (MainController.chatScreen == null || !MainController.chatScreen.isShown()) {
                    this.showMainCanvas();
                }
                this.onStateChanged(true);
                if (MainController.config.chatCount > 0) {
                    MainController.statistics.add("chat", MainController.config.chatCount);
                }
                if (MainController.config.chatVibrate > 0) {
                    this.vibrate(MainController.config.chatVibrate);
                    break;
                }
                break;
            }
            case 3: {
                if (MainController.config.msgCount > 0) {
                    MainController.statistics.add("chat", MainController.config.msgCount);
                }
                if (MainController.config.msgVibrate > 0) {
                    this.vibrate(MainController.config.msgVibrate);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * duration goes straight to Display.vibrate, which takes milliseconds.
     */
    public void vibrate(final int duration) {
        this.getDisplay().vibrate(duration);
    }
    
    public void onStateChanged(final boolean b) {
    }
    
    /**
     * Applies the presence's address, type, status and priority to the account, then lets every
     * group re-place it.
     */
    private void applyPresence(final Account account, final Presence presence) {
        account.update(presence.getFrom(), presence.getType(), presence.getStatus(), presence.getPriority());
        this.updateContactInGroups(account);
    }
    
    /**
     * Every group is asked to update the account, including groups that may not contain it;
     * contactGroups must exist.
     */
    public void updateContactInGroups(final Account account) {
        for (int i = 0, size = MainController.contactGroups.size(); i < size; ++i) {
            ((ContactGroup)MainController.contactGroups.elementAt(i)).updateItem(account);
        }
    }
    
    /**
     * With n equal to 4 the response is read as a failure or notice and turned into a type-40
     * message that is never deferred. Any other n dispatches on the response kind: login,
     * registration, contact list, presence update, invite, group list, language or error.
     */
    public void onResult(ServiceResult serviceResult, final int n) {
        if (serviceResult instanceof SuccessResult) {
            final SuccessResult successResult = (SuccessResult)serviceResult;
            if (n == 4) {
                String message = null;
                final int resultCode = ProtocolHelper.getResultCode(successResult);
                // For example, a login response with result code 7 gives the wrong-credentials
                // text, while a contact-list response in this branch triggers a sync and sets no
                // message.
                if (ProtocolHelper.isLoginResponse(successResult) && resultCode == 7) {
                    message = "Hmm, looks like an unknown username, wrong password or both were entered.";
                }
                else if (ProtocolHelper.isRegisterResponse(successResult) && resultCode == 8) {
                    message = "This username is already registered, please choose a different one.";
                }
                else if (ProtocolHelper.isContactListResponse(successResult)) {
                    if (MainController.showProgress) {
                        this.showAlertWithContact(1, null, "Syncing contact list...", "Synchronizing local contact list...", MainController.instance);
                    }
                    MainController.session.syncContacts();
                }
                else if (ProtocolHelper.isErrorResponse(successResult)) {
                    message = ProtocolHelper.getMessage(successResult);
                    if (message == null) {
                        message = "Oops, an unknown error occurred.";
                    }
                }
                else {
                    message = ProtocolHelper.getMessage(successResult);
                }
                if (message != null) {
                    this.showStatusMessage(message, true, false);
                }
            }
            else if (ProtocolHelper.isLoginResponse(successResult)) {
                this.onLoginSuccess();
            }
            else if (ProtocolHelper.isRegisterResponse(successResult)) {
                // A successful registration clears secureLogin and the new-account flag, then
                // reopens the connection.
                MainController.secureLogin = false;
                if (MainController.busyScreen != null) {
                    AccountScreen.setNewAccount(false);
                }
                MainController.session.openConnection();
            }
            else if (ProtocolHelper.isContactListResponse(successResult)) {
                boolean needSync = true;
                // Stored so that applyContactList can cache it as the config's cachedVersion after
                // a fresh list arrives.
                MainController.serverVersion = ProtocolHelper.getServerVersion(successResult);
                System.out.println("server: " + MainController.serverVersion);
                System.out.println("local: " + MainController.config.cachedVersion);
                // A matching cached version lets the stored contacts be used without a sync. If
                // nothing is stored, needSync stays true and a full sync runs.
                if (MainController.serverVersion != null && MainController.serverVersion.equals(MainController.config.cachedVersion)) {
                    if (MainController.showProgress && MainController.progressAlert != null) {
                        MainController.progressAlert.setTitle("Loading contact list...");
                        MainController.progressAlert.cancelTimeout();
                    }
                    final Account[] stored = ClientUtils.loadContacts();
                    if (stored != null) {
                        needSync = false;
                        this.applyContactList(stored, true);
                    }
                }
                if (needSync) {
                    if (MainController.showProgress) {
                        this.showAlertWithContact(1, null, "Syncing contact list...", "Synchronizing local contact list...", MainController.instance);
                    }
                    MainController.session.syncContacts();
                }
            }
            else if (ProtocolHelper.isPresenceUpdate(successResult)) {
                // The payload is passed on as the version text; nothing happens when the payload
                // is null.
                final String payload = ProtocolHelper.getPayload(successResult);
                if (payload != null) {
                    this.onUpdateAvailable(successResult, payload);
                }
            }
            else if (ProtocolHelper.isInviteResponse(successResult)) {
                // Only updates whose jid matches a known contact are stored, as type-1 items with
                // the contact's nickname and the invite text, using an empty string when none is
                // given. Each stored one refreshes any open chat window, raises notification 3 and
                // marks its index read. When the response carries no updates, the groups are
                // fetched again instead.
                final ContactUpdate[] contactUpdates = ProtocolHelper.getContactUpdates(successResult);
                if (contactUpdates != null) {
                    for (int i = 0; i < contactUpdates.length; ++i) {
                        final Account contact = this.findContact(contactUpdates[i].jid);
                        if (contact != null) {
                            contactUpdates[i].nickname = contact.nickname;
                            String inviteText = ProtocolHelper.getInviteText(successResult, i);
                            if (inviteText == null) {
                                inviteText = "";
                            }
                            ClientUtils.addItem(1, new ContactUpdate(0, contact.jid, contact.nickname, contactUpdates[i].group, false), inviteText);
                            final ChatWindow chat = this.getSession().getChat();
                            if (chat != null) {
                                chat.update(1);
                                this.handleNotification(3);
                            }
                            this.getSession().markRead(contactUpdates[i].index);
                        }
                    }
                }
                else {
                    this.refreshContacts();
                }
            }
            else if (ProtocolHelper.isGroupListResponse(successResult)) {
                MainController.this.knownDomains = ProtocolHelper.getGroupList(successResult);
            }
            else if (ProtocolHelper.isLanguageResponse(successResult)) {
                // Requires contactActionScreen to exist. One specific result name also selects
                // action 13 before the screen loads, and goBack then closes the progress alert. An
                // empty or missing list shows a message instead.
                final Vector languages = ProtocolHelper.getLanguages(successResult);
                if (languages != null && languages.size() > 0) {
                    MainController.contactActionScreen.setItems(languages);
                    if (successResult.getName().equals("Nimbuzz_Invite_Lang")) {
                        MainController.contactActionScreen.selectAction(13);
                    }
                    MainController.contactActionScreen.onLoad();
                    this.goBack();
                }
                else {
                    this.showStatusMessage("There are no languages available.", false, false);
                }
            }
            else if (ProtocolHelper.isErrorResponse(successResult)) {
                // The alert is closed; only for n equal to 3 is a follow-up message shown.
                this.goBack();
                if (n == 3) {
                    this.showStatusMessage("Your friend(s) will receive a free text message invitation to download and join Nimbuzz.", false, false);
                }
            }
        }
    }
    
    /**
     * Stores the URL for onCommand(14); when the result carries no URL, no alert is shown.
     */
    public void onUpdateAvailable(final SuccessResult successResult, final String version) {
        this.downloadUrl = ProtocolHelper.getDownloadUrl(successResult);
        if (this.downloadUrl != null) {
            this.showAlert(14, null, "A new version (" + version + ")" + " is available!\n" + "Do you want to download it now?", this);
        }
    }
    
    /**
     * Action 1 wakes the session as resumable and shows alert 10 for connection type 2, alert 9
     * otherwise; action 2 goes back; any other action is ignored.
     */
    public void onAlertAction(final int action) {
        if (action == 1) {
            this.setSuspended(false, true);
            if (this.getSession().getConnectionType() == 2) {
                this.showAlert(10, null, null, MainController.instance);
            }
            else {
                this.showAlert(9, null, null, MainController.instance);
            }
        }
        else if (action == 2) {
            this.goBack();
        }
    }
    
    /**
     * When exitRequested is set the app exits whatever the id. Otherwise id 1 suspends the session
     * as not resumable, 9 and 10 quit, 14, 52, 53 and 38 go back, and any other id exits the app.
     */
    public void onError(final int id) {
        if (this.exitRequested) {
            Nimbuzz.exitApp();
        }
        else if (id == 1 || id == 1) {
            this.setSuspended(true, false);
        }
        else if (id == 9 || id == 10) {
            Nimbuzz.quit();
        }
        else if (id == 14 || id == 52 || id == 53) {
            this.goBack();
        }
        else if (id == 38) {
            this.goBack();
        }
        else {
            Nimbuzz.exitApp();
        }
    }
    
    /**
     * Command 14 opens the stored download URL, ignoring ConnectionNotFoundException, and then
     * calls Nimbuzz.exitApp regardless. Commands 9 and 10 go back and reconnect with progress
     * shown.
     */
    public void onCommand(final int id) {
        if (id == 14) {
            try {
                if (this.downloadUrl != null) {
                    Nimbuzz.getInstance().platformRequest(this.downloadUrl);
                }
            }
            catch (ConnectionNotFoundException ex) {}
            Nimbuzz.exitApp();
        }
        else if (id == 9 || id == 10) {
            this.goBack();
            this.connect(this, true);
        }
        else if (id == 2 || id == 3 || id == 40) {
            // Ids 2, 3 and 40 only close the alert; 3 and 40 are the alert types showStatusMessage
            // uses.
            this.goBack();
        }
        else if (id == 52 || id == 53) {
            this.openUrl();
        }
    }
    
    /**
     * The title is updated and a repaint requested before authenticating, so the progress alert
     * shows the new state while the request runs. secureLogin selects the three-argument
     * authenticate that also sends the domain.
     */
    public void sendLogin() {
        if (MainController.showProgress && MainController.progressAlert != null) {
            MainController.progressAlert.setTitle("Logging in...");
        }
        this.repaint();
        if (MainController.secureLogin) {
            MainController.session.authenticate(MainController.account.username, MainController.account.password, MainController.account.domain);
        }
        else {
            MainController.session.authenticate(MainController.account.username, MainController.account.password);
        }
    }
    
    /**
     * A drop while suspended quits the midlet. Otherwise it reconnects without progress when b is
     * false or the session is still resumable; with b set and resumable false, only connected is
     * cleared.
     */
    public void onReconnect(final boolean b) {
        MainController.connected = false;
        if (MainController.suspended) {
            Nimbuzz.quit();
        }
        else if (!b || MainController.resumable) {
            this.repaint();
            this.connect(this, false);
        }
    }
    
    /**
     * Wakes the session as resumable; the alert 10 or 9 choice matches onAlertAction but is only
     * shown when progress is on.
     */
    public void retryLogin() {
        this.setSuspended(false, true);
        if (MainController.showProgress) {
            if (this.getSession().getConnectionType() == 2) {
                this.showAlert(10, null, null, MainController.instance);
            }
            else {
                this.showAlert(9, null, null, MainController.instance);
            }
        }
    }
    
    public void onContactList(final Account[] array) {
        if (MainController.showProgress && MainController.progressAlert != null) {
            MainController.progressAlert.cancelTimeout();
        }
        this.applyContactList(array, false);
    }
    
    /**
     * A freshly received list is cached by version only when syncOnStart is on, the list is valid
     * and a server version is known; storing cachedVersion lets the next contact-list response in
     * onResult load the stored contacts instead of syncing. Existing contacts and groups are
     * cleared, and the "All" group is rebuilt before entries are added.
     */
    private void applyContactList(final Account[] array, final boolean fromStorage) {
        if (!fromStorage && MainController.config.syncOnStart && ClientUtils.isValidList(array) && MainController.serverVersion != null) {
            MainController.config.cachedVersion = MainController.serverVersion;
            ClientUtils.saveConfig(MainController.config);
        }
        MainController.skipSync = false;
        if (!MainController.contacts.isEmpty()) {
            MainController.contacts.clear();
            if (MainController.contactGroups != null) {
                MainController.contactGroups.removeAllElements();
                MainController.contactGroups = null;
            }
        }
        if (MainController.localContactNames != null) {
            MainController.localContactNames.removeAllElements();
            MainController.localContactNames = null;
        }
        this.createDefaultGroup();
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                final Account account = array[i];
                // Entries with '@', or not ending in "." plus the host, are real contacts. For
                // example, with host "host.org", "alice.host.org" is not added as a contact; if
                // its status is non-zero, "alice" is recorded as a local name.
                if (account.jid.indexOf("@") != -1 || !account.jid.endsWith("." + this.getHostName())) {
                    this.addContact(account);
                }
                else if (account.status != 0) {
                    final String name = account.jid.substring(0, account.jid.indexOf("."));
                    if (MainController.localContactNames == null) {
                        MainController.localContactNames = new Vector<String>();
                    }
                    MainController.localContactNames.addElement(name);
                }
            }
        }
        // The contact request is sent on every path, whether or not the list came from storage.
        MainController.session.sendRequest(2, null, "10", MainController.account.lastSync);
        // On the first build, or when progress is on, the alert is closed and the list screen
        // ensured. firstRun or a passing LoginCheck opens alert 32 with loadPending set; otherwise
        // the list is shown. An already built list with progress off is only reopened.
        if (MainController.showProgress || MainController.contactListScreen == null) {
            if (MainController.progressAlert != null) {
                MainController.progressAlert.dispose();
            }
            this.ensureContactList();
            if (MainController.firstRun) {
                this.loadPending = true;
                this.showAlertScreen(32, this);
            }
            else if (LoginCheck.check(Nimbuzz.a_3(), MainController.config.domainCheck)) {
                this.loadPending = true;
                this.showAlertScreen(32, this);
            }
            else {
                this.showContactList();
            }
            this.requestContacts();
        }
        else {
            MainController.contactListScreen.onOpen();
        }
    }
    
    /**
     * Always replaces the whole group list, so any earlier groups are lost; "All" has the isAll
     * flag and the configured sort.
     */
    private void createDefaultGroup() {
        MainController.contactGroups = new Vector<ContactGroup>();
        final ContactGroup contactGroup = new ContactGroup("All");
        contactGroup.setSort(MainController.config.sortKey, MainController.config.sortOrder);
        contactGroup.isAll = true;
        MainController.contactGroups.addElement(contactGroup);
    }
    
    /**
     * The handler is set before fetching so the reply comes back to this controller.
     */
    private void requestContacts() {
        MainController.session.setHandler(this);
        MainController.session.fetchContacts();
    }
    
    public void refreshContacts() {
        MainController.session.setHandler(this);
        MainController.session.fetchGroups();
    }
    
    /**
     * The contact is stored under its jid as given, and every named group except "All" is found or
     * created with the configured sort. New groups go in before the last element, which keeps
     * "All" last: [All] becomes [Work, All] and then [Work, Home, All]. The final line requires
     * the "All" group, so createDefaultGroup must have run.
     */
    public void addContact(final Account account) {
        MainController.contacts.put(account.jid, account);
        if (account.groups != null) {
            for (int i = 0; i < account.groups.length; ++i) {
                final String groupName = account.groups[i];
                if (groupName != null && !groupName.equals("All")) {
                    ContactGroup group;
                    if ((group = this.findGroup(groupName)) == null) {
                        group = new ContactGroup(groupName);
                        group.setSort(MainController.config.sortKey, MainController.config.sortOrder);
                        if (MainController.contactGroups.size() > 0) {
                            MainController.contactGroups.insertElementAt(group, MainController.contactGroups.size() - 1);
                        }
                        else {
                            MainController.contactGroups.addElement(group);
                        }
                    }
                    group.addItem(account);
                }
            }
        }
        this.findGroup("All").addItem(account);
    }
    
    /**
     * Status 4 removes the contact, and removeContact ignores an unknown one. Status 0 without
     * visibility 1, or any entry with visibility 2, is skipped. Entries with '@' are added or
     * merged into the existing object, keeping its identity for screens that hold it. Other
     * entries with non-zero status become local names, here without the host-suffix check that
     * applyContactList uses.
     */
    public void updateContacts(final Account[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                final Account account = array[i];
                final Account contact = this.findContact(array[i].jid);
                if (account.status == 4) {
                    this.removeContact(contact);
                }
                else if ((account.status == 0 && account.visibility != 1) || account.visibility == 2) {}
                else if (account.jid.indexOf("@") != -1) {
                    if (contact == null) {
                        this.addContact(account);
                    }
                    else {
                        contact.applyFrom(account.copy());
                        contact.status = account.status;
                        contact.groups = account.groups;
                        if (MainController.contactListScreen != null) {
                            MainController.contactListScreen.onContactChanged(contact);
                        }
                    }
                }
                else if (account.status != 0) {
                    if (MainController.localContactNames == null) {
                        MainController.localContactNames = new Vector<String>();
                    }
                    MainController.localContactNames.addElement(array[i].jid.substring(0, array[i].jid.indexOf(".")));
                }
            }
            if (MainController.contactListScreen != null) {
                MainController.contactListScreen.refreshList();
            }
        }
    }
    
    /**
     * Synchronized so that presence updates and contact-table changes from the session run one at
     * a time. Payloads for which isPresence holds go to the chat path, and error code 201 reports
     * the bare jid as not registered. Everything else is dispatched on the type.
     */
    public synchronized void onMessage(final Presence presence) {
        if (ProtocolHelper.isPresence(presence)) {
            final String bareJid = ProtocolHelper.getBareJid(presence);
            if (ProtocolHelper.getErrorCode(presence) == 201) {
                MainController.session.phoneNotRegistered(bareJid);
            }
            else {
                this.handleChatMessage(presence);
            }
        }
        else {
            final String from = presence.getFrom();
            final int type = presence.getType();
            Account contact = this.findContact(from);
            switch (type) {
                case 1: {
                    break;
                }
                // A known contact with non-zero status, or an own-domain name without '@', is
                // answered at once with request 7. Any other sender raises notification 3 and is
                // queued as a contact request, using a placeholder account with status 8 when the
                // sender is unknown.
                case 5: {
                    boolean known = false;
                    if (contact != null && contact.status != 0) {
                        known = true;
                    }
                    if (contact == null) {
                        contact = new Account(from, null, null, null, 8, null);
                    }
                    if (known) {
                        MainController.session.sendRequest(7, contact.jid, "0", 0);
                        break;
                    }
                    if (from.indexOf("@") == -1 && from.endsWith("." + this.getHostName())) {
                        MainController.session.sendRequest(7, contact.jid, "0", 0);
                        break;
                    }
                    this.handleNotification(3);
                    this.showContact(contact);
                    break;
                }
                case 6: {
                    MainController.session.sendRequest(8, from, null, 0);
                    break;
                }
                // Removes the first queued request from the same jid, but only when the sender is
                // a known contact; list notifications are refreshed either way.
                case 7: {
                    if (contact != null && MainController.pendingRequests != null) {
                        synchronized (MainController.pendingRequests) {
                            for (int i = 0; i < MainController.pendingRequests.size(); ++i) {
                                if (((Account)MainController.pendingRequests.elementAt(i)).jid.equals(from)) {
                                    MainController.pendingRequests.removeElementAt(i);
                                    break;
                                }
                            }
                        }
                    }
                    if (MainController.contactListScreen != null) {
                        MainController.contactListScreen.updateNotifications();
                        break;
                    }
                    break;
                }
                // Removes a known contact locally, sends request code 4 for its jid and refreshes
                // the list; unknown senders are ignored.
                case 8: {
                    if (contact != null) {
                        this.removeContact(contact);
                        MainController.session.sendRequest(contact.jid, null, 4, null);
                        if (MainController.contactListScreen != null) {
                            MainController.contactListScreen.refreshList();
                        }
                    }
                    break;
                }
                // Types 2 and 3 additionally update the alias or group after the presence is
                // applied. A contact in the chat history is removed on type 3 when its own type is
                // 5, and refreshed on type 2.
                default: {
                    if (contact != null) {
                        this.applyPresence(contact, presence);
                        if (type == 2) {
                            contact.setAlias(from, presence.getNick());
                        }
                        else if (type == 3) {
                            contact.setGroup(from);
                        }
                        if (MainController.contactListScreen != null) {
                            MainController.contactListScreen.onContactChanged(contact);
                        }
                        if (MainController.chatHistory != null && MainController.chatHistory.contains((Object)contact)) {
                            if (type == 3) {
                                if (contact.getType() == 5) {
                                    MainController.chatHistory.removeContact(contact);
                                    break;
                                }
                                break;
                            }
                            else if (type == 2) {
                                MainController.chatHistory.refreshContact(contact);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * The nick is the text after the first '/'; for example, "room@conf/alice" gives nick "alice"
     * and sender "alice@host". Messages whose sender matches the start of the local jid, ignoring
     * case, are skipped, as are those for rooms the history has no group for.
     */
    private void handleChatMessage(final Presence presence) {
        final int type = presence.getType();
        final String from = presence.getFrom();
        from.substring(0, from.indexOf("@"));
        final String nick = from.substring(from.indexOf("/") + 1);
        if (nick != null) {
            final String sender = nick + "@" + this.getHostName();
            if (!this.getLocalJid().toLowerCase().startsWith(sender.toLowerCase()) && MainController.chatHistory != null) {
                final String bareJid = ProtocolHelper.getBareJid(presence);
                final Object group = MainController.chatHistory.findGroup(bareJid);
                if (group != null) {
                    Account account = this.findContact(sender);
                    if (account == null) {
                        account = new Account(sender, null, null, null, 0, null);
                    }
                    // Both branches call addToGroup, but the Object cast makes type 3 select a
                    // different overload from the ContactGroup one used otherwise.
                    if (type == 3) {
                        MainController.chatHistory.addToGroup((Object)(ContactGroup)group, account);
                    }
                    else {
                        MainController.chatHistory.addToGroup((ContactGroup)group, account);
                    }
                }
            }
        }
    }
    
    /**
     * Config is written before the comparison. A sort change re-sorts every group and refreshes
     * the list; a group or avatar style change rebuilds a non-empty chat history and resets the
     * list screen. The snapshot is cleared, so a second save without showSettings compares
     * nothing.
     */
    public void saveSettings() {
        ClientUtils.saveConfig(MainController.config);
        if (MainController.oldConfig != null) {
            if (MainController.config.sortKey != MainController.oldConfig.sortKey || MainController.config.sortOrder != MainController.oldConfig.sortOrder) {
                for (int i = 0, size = MainController.contactGroups.size(); i < size; ++i) {
                    ((ContactGroup)MainController.contactGroups.elementAt(i)).setSort(MainController.config.sortKey, MainController.config.sortOrder);
                }
                this.refreshGroups();
            }
            if (MainController.config.groupStyle != MainController.oldConfig.groupStyle || MainController.config.avatarStyle != MainController.oldConfig.avatarStyle) {
                if (MainController.chatHistory != null && MainController.chatHistory.getItems() != null && MainController.chatHistory.getItems().size() > 0) {
                    MainController.chatHistory.reset();
                    MainController.chatHistory.update();
                }
                this.resetScreen(MainController.contactListScreen);
            }
            MainController.oldConfig = null;
        }
    }
    
    public void refreshGroups() {
        MainController.contactListScreen.refreshList();
    }
    
    private void resetScreen(final Screen screen) {
        if (screen != null) {
            screen.reset();
            screen.onLoad();
        }
    }
    
    /**
     * n equal to 1 ends the current request: the head is removed and the next request shown. With
     * an empty queue, the deferred screen comes back, refreshing list notifications if it is the
     * list, or else the list is shown. The queue must already exist, since it is locked first.
     */
    public void onCallback(final int n, final int n2) {
        if (n == 1) {
            synchronized (MainController.pendingRequests) {
                if (MainController.pendingRequests.size() > 0) {
                    MainController.pendingRequests.removeElementAt(0);
                }
            }
            final Account next = peekPending();
            if (next != null) {
                this.showContactScreen(1, next, false);
            }
            else if (this.pendingScreen != null) {
                if (this.pendingScreen instanceof MainScreen) {
                    MainController.contactListScreen.updateNotifications();
                }
                MainController.currentScreen = this.pendingScreen;
                this.setForegroundScreen(this.pendingScreen);
                this.pendingScreen = null;
            }
            else {
                this.showContactList();
                MainController.contactListScreen.updateNotifications();
            }
        }
    }
    
    /**
     * Adds to a counter in the login settings; quit saves them when connected.
     */
    public void addCountA(final int amount) {
        MainController.loginSettings.countA += amount;
    }
    
    public void addCountB(final int amount) {
        MainController.loginSettings.countB += amount;
    }
    
    /**
     * Queues the request, which may open its screen, and refreshes the list's notification count.
     */
    public void showContact(final Account account) {
        this.addPendingRequest(account);
        if (MainController.contactListScreen != null) {
            MainController.contactListScreen.updateNotifications();
        }
    }
    
    public static Vector getPendingList() {
        return MainController.pendingRequests;
    }
    
    /**
     * Zero before any request has created the queue.
     */
    public static int getPendingCount() {
        if (MainController.pendingRequests == null) {
            return 0;
        }
        return MainController.pendingRequests.size();
    }
    
    /**
     * Returns the head without removing it; onCallback is what removes entries.
     */
    public static Account peekPending() {
        if (MainController.pendingRequests != null) {
            synchronized (MainController.pendingRequests) {
                if (MainController.pendingRequests.size() > 0) {
                    return (Account)MainController.pendingRequests.elementAt(0);
                }
            }
        }
        return null;
    }
    
    public void hideWaiting() {
        MainController.session.cancelPending();
    }
    
    /**
     * socketResult and httpResult are the two tests' results, where 1 means success and 2
     * failure, as worded by describeTestResult. Socket success finishes setup. A socket failure
     * with HTTP success switches startMode to 2 and applies it. Both failing gives alert 31.
     * progressAlert must be non-null in the branches that dispose it.
     */
    public synchronized void onConnectionTest(final int socketResult, final int httpResult) {
        final String socketText = this.describeTestResult(socketResult, true);
        final String httpText = this.describeTestResult(httpResult, false);
        if (socketResult == 1) {
            MainController.config.setupDone = true;
            ClientUtils.saveConfig(MainController.config);
            MainController.progressAlert.dispose();
            this.showConnectionTest(socketText, httpText, 30, false, socketResult, httpResult);
        }
        else if (socketResult == 2 && httpResult == 0) {
            this.showConnectionTest(socketText, httpText, 29, true, socketResult, httpResult);
        }
        else if (socketResult == 2 && httpResult == 1) {
            MainController.config.setupDone = true;
            MainController.config.startMode = 2;
            this.applyStartupSetting();
            ClientUtils.saveConfig(MainController.config);
            MainController.progressAlert.dispose();
            this.showConnectionTest(socketText, httpText, 30, true, socketResult, httpResult);
        }
        else if (socketResult == 2 && httpResult == 2) {
            MainController.progressAlert.dispose();
            this.showConnectionTest(socketText, httpText, 31, true, socketResult, httpResult);
        }
    }
    
    /**
     * Builds the result text. For example, socketResult == 2 with socketText "failed." gives
     * "Socket connection failed.". The HTTP line is added only when withHttp is set, and alert 31
     * also gets network advice.
     */
    public void showConnectionTest(final String socketText, final String httpText, final int id, final boolean withHttp, final int socketResult, final int httpResult) {
        final StringBuffer sb = new StringBuffer();
        // A socket result of 1 uses the full success sentence as is; 0 gets the "Testing" prefix,
        // where describeTestResult returns an empty text.
        if (socketResult == 0) {
            sb.append("Testing socket connection..." + socketText + "");
        }
        else if (socketResult == 2) {
            sb.append("Socket connection " + socketText + "");
        }
        else {
            sb.append(socketText);
        }
        if (withHttp) {
            sb.append("\n\n");
            if (httpResult == 0) {
                sb.append("Testing HTTP connection..." + httpText + "");
            }
            else if (httpResult == 2) {
                sb.append("HTTP connection " + httpText + "");
            }
            else {
                sb.append(httpText);
            }
        }
        if (id == 31) {
            sb.append("\n\n");
            sb.append("A suitable connection could not be found. Please check your network settings or your network coverage.");
        }
        this.showAlert(id, null, sb.toString(), this);
    }
    
    /**
     * 1 gives a full sentence naming the connection, 2 gives "failed.", which callers prefix, and
     * any other value gives an empty string.
     */
    private String describeTestResult(final int result, final boolean socket) {
        String text = "";
        final String name = socket ? "socket" : "HTTP";
        switch (result) {
            case 1: {
                text = "Great, the " + name + " connection test was successful.";
                break;
            }
            case 2: {
                text = "failed.";
                break;
            }
        }
        return text;
    }
    
    /**
     * Requires a foreground screen; it is not null-checked here.
     */
    public static int getForegroundItemCount() {
        return MainController.foregroundScreen.getItemCount();
    }
    
    /**
     * Same replacement rule as showAlert, with a separate title and body for the dialog.
     */
    public void showAlertWithContact(final int n, final Account account, final String title, final String body, final DialogListener2 caller) {
        if (MainController.progressAlert != null) {
            MainController.progressAlert.dispose();
            MainController.progressAlert = null;
        }
        MainController.progressAlert = new ConnectionDialog(n, account, title, body, caller);
        MainController.progressAlert.init();
        this.setForegroundScreen(MainController.progressAlert);
    }
    
    /**
     * The handler is set before sending, so the reply returns here.
     */
    public void requestPresence() {
        MainController.session.setHandler(this);
        MainController.session.sendPresence();
    }
    
    /**
     * Matches name plus "." plus the host against the stored list; false until the group-list
     * response has arrived.
     */
    public boolean isKnownDomain(final String name) {
        boolean contains = false;
        if (this.knownDomains != null) {
            return this.knownDomains.contains(name + "." + this.getHostName());
        }
        return contains;
    }
    
    /**
     * Only acts when a saved chat screen exists; it then clears chatPending, brings that screen
     * back and releases any deferred alert.
     */
    public void restoreChatScreen() {
        if (this.savedHistory != null) {
            MainController.chatPending = false;
            MainController.currentScreen = this.savedHistory;
            this.setForegroundScreen(MainController.currentScreen);
            this.savedHistory = null;
            this.releasePendingAlert();
        }
    }
    
    public boolean isLoadPending() {
        return this.loadPending;
    }
    
    /**
     * Ends the loadPending window that applyContactList opens with alert 32. It shows a non-empty
     * history or the contact list, then the first queued request with the screen just shown
     * deferred.
     */
    public void advanceQueue() {
        this.loadPending = false;
        if (MainController.chatHistory != null && MainController.chatHistory.getItems() != null && MainController.chatHistory.getItems().size() > 0) {
            this.restoreChatHistory();
        }
        else {
            this.showContactList();
        }
        final Account next = peekPending();
        if (next != null) {
            this.setDeferredScreen(MainController.currentScreen);
            this.showContactScreen(1, next, false);
        }
    }
    
    /**
     * Starts at most one timer, with the first run immediate and then every interval milliseconds.
     */
    public void startPolling(final long interval) {
        if (this.pollTimer == null) {
            this.pollTimer = new Timer();
            final PollTask task = new PollTask(this);
            this.pollTimer.schedule(task, 0L, interval);
        }
    }
    
    /**
     * Cancels only when every activity counter sums below 1; the timer is dropped so startPolling
     * can create a new one.
     */
    public void stopPollingIfIdle() {
        if (this.pollTimer != null && getTotalCounter() < 1) {
            this.pollTimer.cancel();
            this.pollTimer = null;
        }
    }
    
    /**
     * Cancels unconditionally; calling it with no timer does nothing.
     */
    public void stopPolling() {
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer = null;
        }
    }
    
    public static int getTotalCounter() {
        int sum = 0;
        for (int i = 0; i < MainController.activityCounts.length; ++i) {
            sum += MainController.activityCounts[i];
        }
        return sum;
    }
    
    /**
     * Index 2 is left out of the sum; with counts {1, 0, 5, 2}, it returns 3 while getTotalCounter
     * returns 8.
     */
    public static int getOtherCounters() {
        final int skipped = 2;
        int sum = 0;
        for (int i = 0; i < MainController.activityCounts.length; ++i) {
            if (i != skipped) {
                sum += MainController.activityCounts[i];
            }
        }
        return sum;
    }
    
    public static void setChatPending(final boolean chatPending) {
        MainController.chatPending = chatPending;
    }
    
    /**
     * parseChat yields text at index 0, a time string at 1, data stored with the item at 2 and a
     * fallback address at 3. An unknown sender gets a placeholder account built from index 3. A
     * missing or unparsable time becomes 0. The message is stored as a type-6 item, which
     * collectAllContacts reads back.
     */
    public void onNewMessage(final IncomingMessage incomingMessage) {
        final String[] fields = ProtocolHelper.parseChat(incomingMessage);
        final Account contact = this.findContact(incomingMessage.getFrom());
        final Account account = (contact != null) ? contact : new Account(fields[3], null, null, "none", 8, null);
        final ContactUpdate contactUpdate = new ContactUpdate(0, account.jid, account.nickname, null, false);
        contactUpdate.text = fields[0];
        long time = 0L;
        if (fields[1] != null) {
            try {
                time = Long.parseLong(fields[1]);
            }
            catch (NumberFormatException ex) {}
        }
        contactUpdate.time = time;
        ClientUtils.addItem(6, contactUpdate, fields[2]);
        this.handleNotification(3);
        if (MainController.contactListScreen != null) {
            MainController.contactListScreen.buildMainMenu();
        }
        if (MainController.foregroundScreen == MainController.contactListScreen) {
            MainController.contactListScreen.updateNotifications();
        }
    }
    
    /**
     * platformRequest returns true when the MIDlet must exit before the platform can handle the
     * request, so the app exits after going back. Any exception shows a type-40 message instead.
     */
    public void openUrl() {
        if (this.browserUrl != null) {
            try {
                final boolean mustExit = Nimbuzz.getInstance().platformRequest(this.browserUrl);
                this.goBack();
                if (mustExit) {
                    Nimbuzz.exitApp();
                }
            }
            catch (Exception ex) {
                this.showStatusMessage("Hmm, looks like your phone can’t handle the requested URL.", true, false);
            }
        }
    }
    
    /**
     * Combines stored type-1 items from invites, type-6 items from messages and the queued
     * requests, then removes duplicates.
     */
    public Vector collectAllContacts() {
        final Vector items = ClientUtils.loadItems(1);
        final Vector items2 = ClientUtils.loadItems(6);
        final Vector fromNames = ContactUpdate.fromNames(getPendingList());
        final Vector<ContactUpdate> vector = new Vector<ContactUpdate>();
        ContactUpdate.addAll(items, vector);
        ContactUpdate.addAll(items2, vector);
        ContactUpdate.addAll(fromNames, vector);
        return ContactUpdate.dedupe(vector);
    }
    
    public void setDeferredScreen(final Screen pendingScreen) {
        this.pendingScreen = pendingScreen;
    }
    
    public static Screen getCurrentScreen() {
        return MainController.currentScreen;
    }
    
    /**
     * Events reach only the most recently built dialog; without one they are dropped.
     */
    public void onEvent(final SuccessResult successResult, final int n) {
        if (MainController.dialogScreen != null) {
            MainController.dialogScreen.onEvent(successResult, n);
        }
    }
    
    /**
     * Frees memory, refreshes the session and shows alert 33 with this controller as listener.
     */
    public static void showOutOfMemory() {
        System.gc();
        MainController.instance.reload();
        MainController.instance.showAlertWithContact(33, null, "Error", "Your phone doesn't have enough free memory to complete the operation. Try to start Nimbuzz again or please contact us at support@mail.example if this is a recurring problem.", getInstance());
    }
    
    /**
     * The deferred alert is initialised only now and becomes foreground. It is not stored in
     * progressAlert, so goBack does not dispose it and simply replaces it with currentScreen.
     */
    private void releasePendingAlert() {
        if (MainController.this.pendingAlert != null) {
            synchronized (MainController.this.pendingAlert) {
                MainController.this.pendingAlert.init();
                MainController.this.setForegroundScreen(MainController.this.pendingAlert);
                MainController.this.pendingAlert = null;
            }
        }
    }
    
    static Screen getForeground() {
        return MainController.foregroundScreen;
    }
}
