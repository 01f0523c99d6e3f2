package unnamed;

import com.nimbuzz.Nimbuzz;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class ChatController implements KeyHandler, ControllerEvents, StanzaListener, ViewListener, Runnable, PlayerListener {

    /* ------------- Class Field -------------------- */
    public static final char[] symbols;
    public static final Font DEFAULT_FONT;
    public static final Font ITALIC_FONT;
    public static final Font BOLD_FONT;
    public static final Font mediumFont;
    public static final Font LARGE_FONT2;
    private static SettingsStore account;
    private static MenuList profile;
    private static BoundedHashtable chatManager;
    private static Player player;
    private static Hashtable contacts;
    private static StringBuffer logBuffer;
    private static FileSendScreen eventSink;
    private static ChatScreen2 chatController;
    private static RosterScreen rosterView;
    private static ChatScreen currentScreen;
    private static boolean active2;
    private static int maxQueueSize;
    private static boolean disconnected;
    private static int pollCount;
    private static boolean busy2;
    private static SettingsStore idleSession;
    private static Vector eventQueue;
    private static ChatScreen currentScreen2;
    private static ChatController chatController2;
    private static boolean inProgress;
    private static ChatController currentChat;
    private static boolean audioFlag;
    private static ChatController activeController;
    private static boolean hasPermission;
    private static String lastError;
    private static boolean active3;
    private static boolean initialized;
    private static boolean cancelled;
    public static StatusScreen conferenceListener;
    public static int largeBoldBaseline;
    public static int keyLeft;
    public static String windowsClientName = "nimbuzz-windows";

    /**
     * True when every character is an ASCII letter, an ASCII digit or '.'. An empty string gives
     * true.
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
     * Appends each element of v to v1. Every element must be a ChatController or the cast throws;
     * a null v adds nothing.
     */
    public static void addAllTo(Vector v, Vector v1) {
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                v1.addElement((ChatController) v.elementAt(i));
            }

        }
    }

    /**
     * Wraps each Contact in a new ChatController with index 5. A null vector gives an empty
     * result.
     */
    public static Vector toControllers(Vector v) {
        Vector v1 = new Vector();
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                Contact contact = (Contact) v.elementAt(i);
                ChatController chatController = new ChatController(0, contact.address, contact.displayName, null, false);
                chatController.index = 5;
                v1.addElement(chatController);
            }

        }
        return v1;
    }

    /* ------------- Thread Entry Point -------------------- */
    @Override
    public void run() {
        // Worker loop that runs while the account store reports running. Each pass drains the
        // pending queue under its lock. It then sleeps out the rest of a 10-second window, or
        // starts a new window once the old one has passed.
        try {
            fileSize = System.currentTimeMillis();
            for (long l2 = 0L; SettingsStore.isRunning(accountStore); ) {
                synchronized (SettingsStore.pendingQueue(accountStore)) {
                    if (SettingsStore.pendingQueue(accountStore).size() > 0) {
                        // Commands are taken oldest first, and each is recorded before the
                        // terminal check, so a terminal command is recorded too. A terminal
                        // command stops the drain and leaves any later commands queued.
                        for (; SettingsStore.pendingQueue(accountStore).size() > 0; ) {
                            currentCommand = (String) SettingsStore.pendingQueue(accountStore).elementAt(0);
                            SettingsStore.pendingQueue(accountStore).removeElementAt(0);
                            SettingsStore.recordCommand(accountStore, currentCommand);
                            if (SettingsStore.isTerminalCommand(accountStore, currentCommand)) {
                                accountStore.resumeSending();
                                SettingsStore.getListener(accountStore).onError((Exception) null);
                                break;
                            }
                        }

                        if (!SettingsStore.isRunning(accountStore)) {
                            continue;
                        }
                        // l2 starts at 0, so the first check with a live connection advances the
                        // attempt at once. After that it advances at most once per timeout period.
                        if (SettingsStore.getConnection(accountStore) != null && System.currentTimeMillis() - l2 > SettingsStore.getTimeout(accountStore)) {
                            SettingsStore.setAttempt(accountStore, SettingsStore.nextAttempt(accountStore));
                            l2 = System.currentTimeMillis();
                        }
                    }
                    // fileSize marks the start of the current window. If the window started 3000
                    // ms ago and the queue is empty, the thread waits up to 7000 ms and releases
                    // the queue lock while waiting.
                    long l3 = System.currentTimeMillis() - fileSize;
                    if (l3 < 10000L && SettingsStore.pendingQueue(accountStore).size() == 0) {
                        try {
                            SettingsStore.pendingQueue(accountStore).wait(10000L - l3);
                        } catch (InterruptedException _ex) {
                        }
                    } else {
                        fileSize = System.currentTimeMillis();
                        if (SettingsStore.getConnection(accountStore) != null && System.currentTimeMillis() - l2 > SettingsStore.getTimeout(accountStore)) {
                            SettingsStore.setAttempt(accountStore, SettingsStore.nextAttempt(accountStore));
                            l2 = System.currentTimeMillis();
                        }
                    }
                }
            }

        } catch (OutOfMemoryError _ex) {
            // Running out of memory ends this thread after handleOutOfMemory.
            handleOutOfMemory();
            return;
        }
    }

    /**
     * Stops the sender thread, then empties and drops the pending list. After this, offerText
     * returns true without queueing anything.
     */
    public void reset() {
        if (rosterView2 != null) {
            rosterView2.requestStop();
        }
        if (pendingList != null) {
            synchronized (pendingList) {
                if (pendingList != null) {
                    pendingList.removeAllElements();
                    pendingList = null;
                }
            }
        }
        keyAction = 0;
        jid = "0";
        currentContact = null;
    }

    /**
     * Notifies on the pending list's own monitor; does nothing once reset has dropped the list.
     */
    public void wakeQueue() {
        if (pendingList != null) {
            synchronized (pendingList) {
                pendingList.notify();
            }
        }
    }

    private void releaseCurrent() {
        if (conference != null) {
            synchronized (conference) {
                conference.reset();
                removeScreen(conference);
                conference = null;
            }
        }
    }

    /**
     * Peeks at the oldest queued contact without removing it. Returns null when the queue is
     * missing or empty.
     */
    public static Contact firstPending() {
        if (eventQueue != null) {
            synchronized (eventQueue) {
                return eventQueue.size() <= 0 ? null : (Contact) eventQueue.elementAt(0);
            }
        } else {
            return null;
        }
    }

    /**
     * Queues s for sending. Returns false only when the list exists and already holds maxQueueSize
     * items. With no list, nothing is stored but true is still returned.
     */
    public boolean offerText(String s) {
        if (pendingList != null) {
            synchronized (pendingList) {
                // Checked again inside the lock because reset can null the list between the first
                // check and taking the lock.
                if (pendingList != null && pendingList.size() < maxQueueSize) {
                    pendingList.addElement(s);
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
     * Reports at most once per busy period: busy is cleared first, so a second call does nothing
     * until markBusy sets it again. Nothing is reported while inProgress is set. setBusy gets true
     * only when there was no exception.
     */
    public void notifyResult(Exception exception) {
        if (!inProgress && callback != null && busy) {
            busy = false;
            callback.setBusy(exception == null);
        }
    }

    public void playerUpdate(Player player1, String s, Object obj) {
        // These are the MMAPI PlayerListener end events. busy2 is always cleared, but the player
        // is closed only if this controller was busy.
        if (s.equals("stopped") || s.equals("error") || s.equals("endOfMedia") || s.equals("deviceUnavailable") || s.equals("closed")) {
            busy2 = false;
            if (busy) {
                busy = false;
                closePlayer();
            }
        }
    }

    /**
     * If no screen is current, error 2 is shown and the last remembered screen in currentScreen2
     * is used instead.
     */
    public void stopPlayback() {
        if (conferenceListener != null) {
            conferenceListener.updateContentHeight();
        }
        if (currentScreen != null) {
            currentScreen2 = currentScreen;
        } else {
            showErrorCode(2);
        }
        conferenceListener = null;
        if (currentScreen2 != null) {
            currentScreen2.setScrollThumb(-1);
            if (currentScreen2 == rosterView) {
                if (paused2) {
                    paused2 = false;
                }
                rosterView.reloadNotifications();
            }
        }
        refreshCurrentScreen();
    }

    public void shutdown() {
        if (paused2) {
            paused2 = false;
        }
        initMainMenu();
        removeScreen(rosterView);
        rosterView.updateContentHeight();
        releaseCurrent();
        previousView = null;
    }

    public void switchTo(Object obj) {
        removeScreen(obj);
        if (!paused2) {
            currentScreen = chatController;
            removeScreen(chatController);
            cancelled = false;
        }
        releaseCurrent();
        rosterView.reloadNotifications();
    }

    public void resumeCurrent() {
        if (paused2 || chatController == null) {
            return;
        }
        currentScreen = chatController;
        removeScreen(chatController);
        cancelled = false;
        rosterView.reloadNotifications();
        releaseCurrent();
    }

    public void returnToPrevious() {
        if (previousView != null) {
            cancelled = false;
            currentScreen = previousView;
            removeScreen(currentScreen);
            previousView = null;
            releaseCurrent();
        }
    }

    public void closePlayer() {
        conferenceDomain = null;
        if (player != null) {
            // deallocate runs before close. The shared static player is then cleared, so setVolume
            // and later calls see no player.
            player.deallocate();
            player.close();
            player = null;
        }
    }

    public void setVolume(int level) {
        if (player != null) {
            // The level uses the MMAPI VolumeControl scale of 0 to 100. A player without a volume
            // control is left unchanged.
            VolumeControl volumecontrol = (VolumeControl) player.getControl("VolumeControl");
            if (volumecontrol != null) {
                volumecontrol.setLevel(level);
            }
        }
    }

    /**
     * Skipped when the chat screen is current or was the last one shown. The earlier cancelled
     * value is kept so onClosed fires only on the first switch away, not on repeated ones.
     */
    private void switchIfIdle(Object obj) {
        if (currentScreen2 != chatController && currentScreen != chatController) {
            boolean flag = cancelled;
            cancelled = true;
            removeScreen(obj);
            if (!flag && rosterView != null) {
                rosterView.onClosed();
            }
        }
    }

    /**
     * Stores the session in a static field and resets its failure count to 0.
     */
    public void setSession(SettingsStore settingsStore, boolean flag) {
        account = settingsStore;
        audioFlag = flag;
        if (account != null) {
            account.failureCount = 0;
        }
    }

    public void forwardEvent(IqStanza iqStanza, int i) {
        if (eventSink != null) {
            eventSink.onEvent(iqStanza, i);
        }
    }

    public void handleSecurityError(Exception exception) {
        if (exception instanceof SecurityException) {
            sendText(loadText(RosterScreen.SECURITY_ERROR_TEXT), false, false);
        }
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Unlike cancelTimer, this keeps the timer while activeCount() reports one or more.
     */
    public void cancelTimerIfIdle() {
        if (timer != null && activeCount() < 1) {
            timer.cancel();
            timer = null;
        }
    }

    public void notifyFailure() {
        if (!busy && !inProgress && callback != null) {
            callback.setBusy(false);
        }
    }

    public void sendKeepAlive() {
        if (chatChannel == null) {
            busy = false;
            if (callback != null) {
                callback.setBusy(false);
            }
        } else {
            try {
                // Whitespace between stanzas carries no content in an XML stream, so one space
                // keeps the connection active. A failed write clears busy.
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
     * With keyAction 1 the element goes straight to the channel. If there is no channel or the
     * send throws, the element is kept in outbox and busy is cleared. Any other keyAction hands it
     * to the account store queue.
     */
    public void sendMessage(XmlElement xmlElement) {
        if (keyAction == 1) {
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
            accountStore.enqueue(xmlElement);
        }
    }

    public void notifyProgress(int i) {
        if (callback != null) {
            callback.selectItem(i);
        }
    }

    public void notifyStep(int i) {
        if (callback != null) {
            callback.showIndex(i);
        }
    }

    public void onFinished(Exception exception) {
        inProgress = false;
        if (callback != null) {
            callback.clearView();
        }
    }

    private void markBusy() {
        inProgress = false;
        busy = true;
        if (callback != null) {
            callback.refreshView();
        }
    }

    /**
     * While busy, only the view is refreshed. Otherwise client mode 0 is set, pollCount is reset
     * and a new connect begins.
     */
    public void startRequest() {
        if (busy) {
            if (callback != null) {
                callback.refreshView();
            }
        } else {
            setClientMode(0);
            pollCount = 0;
            new ChatScreen(this, null).startConnect(this);
        }
    }

    public void pause() {
        if (keyAction == 1) {
            if (chatChannel != null) {
                chatChannel.close();
            }
        } else if (accountStore != null) {
            accountStore.pauseSending();
        }
    }

    /**
     * Acts on activeController, not on this instance.
     */
    public void resume() {
        ChatController chatController1 = activeController;
        if (chatController1.keyAction == 1) {
            if (chatController1.chatChannel != null) {
                chatController1.chatChannel.stopReader();
            }
        } else if (chatController1.keyAction == 2 && chatController1.accountStore != null) {
            chatController1.accountStore.resumeSending();
        }
    }

    public void clearView() {
        resetState(false, true);
        if (active2) {
            if (activeController.keyAction == 2) {
                showProgressDialog(10, null, null, currentChat);
            } else {
                showProgressDialog(9, null, null, currentChat);
            }
        }
    }

    public void onKeyLeft(int i) {
        if (i == 1) {
            resetState(false, true);
            if (activeController.keyAction == 2) {
                showProgressDialog(10, null, null, currentChat);
            } else {
                showProgressDialog(9, null, null, currentChat);
            }
        } else if (i == 2) {
            stopPlayback();
        }
    }

    /* ------------- Constructors -------------------- */
    public ChatController(Nimbuzz midlet2) {
        fileExtension = null;
        // Every construction overwrites this static, so it refers to the most recently built
        // instance.
        currentChat = this;
        midlet = midlet2;
        display = Display.getDisplay(midlet);
        activeController = new ChatController(this, this);
        idleSession = new SettingsStore(false);
        contacts = new Hashtable();
        deviceModel = System.getProperty("microedition.platform");
        gameKeyMap = new ScreenCanvas(this);
        chatController2 = new ChatController(false);
        // fullscreen is true only when the platform declares video snapshot encodings.
        String s = System.getProperty("video.snapshot.encodings");
        boolean flag;
        if (s != null) {
            flag = true;
        } else {
            flag = false;
        }

        fullscreen = flag;
        // AMR is preferred over MIDI. With neither, fileExtension stays null and date is left
        // unset.
        if (supportsContentType("audio/amr")) {
            fileExtension = "amr";
            date = "audio/amr";
            amrSupported = true;
            return;
        }
        amrSupported = false;
        if (supportsContentType("audio/midi")) {
            fileExtension = "mid";
            date = "audio/midi";
        } else {
            fileExtension = null;
        }
    }

    /* ------------- Main Menu and Screens show Methods -------------------- */
    public void checkConnection() {

        // Checks run in this order. A missing or disabled profile shows status screen 28, and a
        // missing session shows error 1. An already logged-in session shows error 3. Otherwise a
        // login starts, unless preferredY is 3, which shows dialog 18 with the AUTH_ERROR_TEXT
        // string.
        if (profile == null || !profile.enabled) {
            showStatusScreen(28, (KeyHandler) this);
        } else if (account != null) {
            if (!account.loggedIn) {
                active3 = !profile.inputReady;
                if (profile.preferredY == 3) {
                    showDialogWithTitle(18, null, null, loadText(RosterScreen.AUTH_ERROR_TEXT), null);
                } else {
                    startLogin((KeyHandler) this, true);
                }
            } else {
                showErrorCode(3);
            }
        } else {
            active3 = true;
            showErrorCode(1);
        }
    }

    /**
     * Only i == 3 sets the flag. The selected contact takes precedence over the object attached to
     * the roster view, which chooses mode 1 or mode 0.
     */
    public void openList(int i, Vector vector) {
        stopPlayback();
        boolean flag;
        if (i == 3) {
            flag = true;
        } else {
            flag = false;
        }
        if (flag) {
            if (selectedContact == null) {
                showRequestEvent(0, vector, true, (Contact) rosterView.getAttachedObject());
            } else {
                showRequestEvent(1, vector, true, selectedContact);
            }
        } else if (selectedContact == null) {
            showRequestEvent(0, vector, false, (Contact) rosterView.getAttachedObject());
        } else {
            showRequestEvent(1, vector, false, selectedContact);
        }
    }

    /**
     * Formats as yyyyMMdd'T'HH:mm in the default time zone. Calendar.MONTH is zero-based, hence
     * the +1. Day, month, hour and minute are padded to two digits; the year is not.
     */
    public static String formatDateTime(long l) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(l));
        String s = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (s.length() == 1) {
            s = "0" + s;
        }
        String s1 = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if (s1.length() == 1) {
            s1 = "0" + s1;
        }
        String s2 = String.valueOf(calendar.get(Calendar.YEAR));
        String s3 = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if (s3.length() == 1) {
            s3 = "0" + s3;
        }
        String s4 = String.valueOf(calendar.get(Calendar.MINUTE));
        if (s4.length() == 1) {
            s4 = "0" + s4;
        }
        return s2 + s1 + s + "T" + s3 + ":" + s4;
    }

    /**
     * Formats as dd-MM-yyyy, the order parseDateTime reads back.
     */
    public static String formatDate(long l) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(l));
        String s = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (s.length() == 1) {
            s = "0" + s;
        }
        String s1 = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if (s1.length() == 1) {
            s1 = "0" + s1;
        }
        String s2 = String.valueOf(calendar.get(Calendar.YEAR));
        return s + "-" + s1 + "-" + s2;
    }

    public static String formatTime(long l) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(l));
        String s = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if (s.length() == 1) {
            s = "0" + s;
        }
        String s1 = String.valueOf(calendar.get(Calendar.MINUTE));
        if (s1.length() == 1) {
            s1 = "0" + s1;
        }
        return s + ":" + s1;
    }

    /**
     * Looks up text number i. Keys come in blocks of 500, each block in its own resource file:
     * 1..500 read /application.txt, 501..1000 /title.txt, and 4321 reads /text_menu.txt. Returns
     * null for i below 1 and an empty string when the key is not found or the file cannot be read.
     */
    public static String loadText(int i) {
        if (i < 1) {
            return null;
        }
        String s = String.valueOf(i);
        if (chatManager.containsKey(s)) {
            return unescapeText((String) chatManager.get(s));
        }
        // Keys above 16000 match no range and are looked up in /title.txt.
        String s1 = "/title.txt";
        logBuffer = new StringBuffer(256);
        if (i >= 1 && i <= 500) {
            s1 = "/application.txt";
        } else if (i > 500 && i <= 1000) {
            s1 = "/title.txt";
        } else if (i > 1000 && i <= 1500) {
            s1 = "/command.txt";
        } else if (i > 1500 && i <= 2000) {
            s1 = "/text_authorization.txt";
        } else if (i > 2000 && i <= 2500) {
            s1 = "/text_nimbuzz.txt";
        } else if (i > 2500 && i <= 3000) {
            s1 = "/text_chatfield.txt";
        } else if (i > 3000 && i <= 3500) {
            s1 = "/text_chat.txt";
        } else if (i > 3500 && i <= 4000) {
            s1 = "/text_chatrooms.txt";
        } else if (i > 4000 && i <= 4500) {
            s1 = "/text_menu.txt";
        } else if (i > 4500 && i <= 5000) {
            s1 = "/text_serverconnection.txt";
        } else if (i > 5000 && i <= 5500) {
            s1 = "/text_settings.txt";
        } else if (i > 5500 && i <= 6000) {
            s1 = "/text_contact.txt";
        } else if (i > 6000 && i <= 6500) {
            s1 = "/text_info.txt";
        } else if (i > 6500 && i <= 7000) {
            s1 = "/text_sendmessage.txt";
        } else if (i > 7000 && i <= 7500) {
            s1 = "/text_buzz.txt";
        } else if (i > 7500 && i <= 8000) {
            s1 = "/text_template.txt";
        } else if (i > 8000 && i <= 8500) {
            s1 = "/text_templatelist.txt";
        } else if (i > 8500 && i <= 9000) {
            s1 = "/text_messagelist.txt";
        } else if (i > 9000 && i <= 9500) {
            s1 = "/text_message.txt";
        } else if (i > 9500 && i <= 10000) {
            s1 = "/text_error.txt";
        } else if (i > 10000 && i <= 10500) {
            s1 = "/text_groups.txt";
        } else if (i > 10500 && i <= 11000) {
            s1 = "/text_testconnection.txt";
        } else if (i > 11000 && i <= 11500) {
            s1 = "/text_profile.txt";
        } else if (i > 11500 && i <= 12000) {
            s1 = "/text_searchcontacts.txt";
        } else if (i > 12000 && i <= 12500) {
            s1 = "/text_phonelist.txt";
        } else if (i > 12500 && i <= 13000) {
            s1 = "/text_file.txt";
        } else if (i > 13000 && i <= 13500) {
            s1 = "/text_voicemail.txt";
        } else if (i > 13500 && i <= 14000) {
            s1 = "/text_testaudio.txt";
        } else if (i > 14000 && i <= 14500) {
            s1 = "/text_popupnotification.txt";
        } else if (i > 14500 && i <= 15000) {
            s1 = "/text_popupdisconnection.txt";
        } else if (i > 15000 && i <= 15500) {
            s1 = "/month.txt";
        } else if (i > 15500 && i <= 16000) {
            s1 = "/emoticon.txt";
        }
        String s2 = null;
        String s3 = null;
        try {
            boolean flag = false;
            new Object().getClass();
            InputStream inputstream = Nimbuzz.openResource(s1);
            byte abyte0[] = new byte[256];
            // The file is read in 256-byte chunks. A line cut by a chunk boundary is held in
            // logBuffer and finished by the next chunk, so getParamValue only ever sees whole
            // lines.
            do {
                s2 = s3;
                int j = inputstream.read(abyte0, 0, 256);
                if (j == -1) {
                    break;
                }
                String s4 = new String(abyte0, 0, j);
                int l = -1;
                s3 = null;
                int i1 = 0;
                // scan complete lines of this chunk until the key is found
                do {
                    l = s4.indexOf("\n", l + 1);
                    if (l == -1) {
                        break;
                    }
                    logBuffer.append(s4.substring(i1, l));
                    // Each whole line is tried against the key; a non-null result ends the scan.
                    s3 = getParamValue(s, logBuffer.toString());
                    logBuffer = null;
                    logBuffer = new StringBuffer(256);
                    i1 = l + 1;
                } while (s3 == null);
                // Keeps the unterminated tail of this chunk for the next read.
                logBuffer.append(s4.substring(i1, j));
                if (s3 != null) {
                    flag = true;
                    s2 = s3;
                    break;
                }
            } while (true);
            // A last line with no trailing newline is never tried inside the loop, so it is
            // checked here after end of stream.
            if (!flag) {
                String s5 = logBuffer.toString();
                if (s5.length() > 0) {
                    s2 = getParamValue(s, s5);
                }
            }
            inputstream.close();
            if (s2 != null) // Remove extra carriage
            {
                try {
                    s3 = s2;
                    // Drops a trailing carriage return left by CRLF line endings, then turns each
                    // two-character backslash-n sequence into a real newline. If either step
                    // throws, the value from before it is kept.
                    s2 = s2.charAt(s2.length() - 1) != '\r' ? s2 : s2.substring(0, s2.length() - 1);
                    s3 = s2;
                    s2 = replaceAll(s2, "\\n", "\n");
                } catch (Exception _ex) {
                    s2 = s3;
                }
                // Only found values are cached, so a missing key is read from the file again on
                // every call.
                chatManager.putBounded(s, s2);
            }
        } catch (Exception _ex) {
        }
        logBuffer = null;
        if (s2 != null) {
            return unescapeText(s2);
        } else {
            return "";
        }
    }

    /**
     * Splits "a-b-c" and "h:m" into five ints in the order they appear, so "1-2-3" and "4:5" give
     * {1, 2, 3, 4, 5}. Returns null if either string is blank, a separator is missing or any part
     * is not a number. Value ranges are not checked.
     */
    public static int[] parseDateTime(String s, String s1) {
        int[] ai;
        try {
            if (!isBlank(s) && !isBlank(s1)) {
                ai = new int[5];
                int i = s.indexOf("-");
                if (i != -1) {
                    int j = s.indexOf("-", i + 1);
                    if (j != -1) {
                        int k = s1.indexOf(":");
                        if (k != -1) {
                            ai[0] = Integer.parseInt(s.substring(0, i));
                            ai[1] = Integer.parseInt(s.substring(i + 1, j));
                            ai[2] = Integer.parseInt(s.substring(j + 1));
                            ai[3] = Integer.parseInt(s1.substring(0, k));
                            ai[4] = Integer.parseInt(s1.substring(k + 1));
                            return ai;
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
     * Replaces every occurrence of s1 in s with s2. After each replacement the search restarts one
     * character past the match start. For a one-character s2 such as "\n" that is just after the
     * inserted text, so "a\\nb\\n" becomes "a\nb\n".
     */
    private static String replaceAll(String s, String s1, String s2) {
        int l = s2.length();
        int i = 0;
        do {
            if ((i = s.indexOf(s1, i)) == -1) {
                break;
            }
            StringBuffer stringbuffer = new StringBuffer(s1.length() + l);
            String s3 = s.substring(0, i);
            if (!s3.equals("")) {
                stringbuffer.append(s3);
            }
            stringbuffer.append(s2);
            s3 = s.substring(i + s1.length());
            if (!s3.equals("")) {
                stringbuffer.append(s3);
            }
            s = stringbuffer.toString();
            i++;
        } while (true);
        return s;
    }

    /**
     * Inserts one random digit from 0 to 9 just before the first '.' of deviceModel, so "ab.cd"
     * becomes, for example, "ab7.cd". deviceModel must contain a '.'; with none, substring(0, -1)
     * throws. A new unseeded Random is made on every call.
     */
    public String withRandomSuffix() {
        int l = 9;
        int i = deviceModel.indexOf(".");
        String s = deviceModel.substring(0, i);
        String s1 = deviceModel.substring(i);
        int i1;
        if (9 > 0) {
            if (9 == Integer.MAX_VALUE) {
                l = 9 - 1;
            }
            Random random;
            if ((long) -1 != -1) {
                random = new Random(-1);
            } else {
                random = new Random();
            }
            i1 = random.nextInt(l + 1);
        } else {
            i1 = 0;
        }
        return new StringBuffer().append(s).append(i1).append(s1).toString();
    }

    private Display display;
    private ScreenCanvas gameKeyMap;
    private Nimbuzz midlet;
    private Timer timer;
    public String currentCommand;
    private Contact currentContact;
    public String jid;
    private Vector pendingList;
    // Networking 
    private XmppStream chatChannel;
    public int keyAction;
    private MessageSenderThread rosterView2;
    private ViewListener callback;
    private StatusScreen conference;
    private ChatScreen2 previousView;
    public int index;
    private Contact selectedContact;
    public boolean busy;
    private SettingsStore accountStore;
    public boolean fullscreen;
    public String date;
    public String conferenceDomain;
    private Vector outbox;
    private boolean paused2;
    public String deviceModel;
    private boolean amrSupported;
    public long fileSize;
    public String fileExtension;
}
