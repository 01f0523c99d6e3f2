/*
 * Holds several independent roles, each selected by which constructor built the instance and each
 * using only its own fields. The statics persist the settings profile, the account, the roster
 * cache, the traffic record and the message lists in RMS, all serialised by rmsLock. Instances
 * serve as the account record, the preferences with the roster's compose flow, the per-chat colour
 * table, the file browser and sender (which reports through ControllerEvents on background
 * threads), the XML parser that feeds a Stanza handler, the socket stream, and the HTTP binding.
 * The HTTP binding builds requests from recorded stanza text, and it parses each reply with a
 * nested parser whose BindBody forwards the inner stanzas into an XmppStream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public class SettingsStore {
    // --- record store roles ---

    // Record stores: one record each for the settings profile, the account, the roster cache and
    // the traffic record; one store per message list kind (1 inbox, 2 sent items, 6 received
    // files) with one record per item, whose record id is the item's screenState.
    private static final String PROFILE_STORE = "settings";
    private static final String ACCOUNT_STORE = "account";
    private static final String ROSTER_STORE = "roster";
    private static final String USAGE_STORE = "usage";
    private static final String ITEM_STORE = "items";

    /**
     * Every record-store operation and the cached profile are guarded by this one lock, and each
     * helper opens and closes its store inside it, so no store stays open between calls.
     */
    private static final Object rmsLock = new Object();

    private static MenuList profile;
    /**
     * Set on the first read attempt even when nothing is stored or the record fails to parse, so
     * the store is read only once; only save(MenuList) changes the cache afterwards.
     */
    private static boolean profileLoaded;

    /** The contact action chosen last in a menu: 1 chat, 2 send a message. */
    public static int contactAction;

    // account record
    public String username;
    public String password;
    public String nickname;
    public String email;
    public boolean forgetPassword;
    public boolean askPassword;
    /**
     * Neither this field nor failureCount is part of the stored account record; saveAccount writes
     * only the five constructor values.
     */
    public int presenceMode;
    public int failureCount;

    // preferences (ContactList): opening a group collapses the others
    public boolean collapseOthers;

    // preferences: the object attached by the roster's menu (a contact or group)
    private Object attachedItem;

    // group header label (ContactGroup)
    public String label;

    // traffic record to save (ChatController)
    private ChatController usageRecord;

    // per-chat colour table (ChatView): light and dark bar colour of each author, by first
    // appearance in the chat
    private static final int[] COLORS = {
        0x6699CC, 0x336699, 0x66CC66, 0x339933, 0xCC9966, 0x996633, 0x9966CC, 0x663399, 0x66CCCC, 0x339999
    };
    /**
     * One Vector of author names per chat index; an author's position in it picks the colour pair.
     */
    private Vector colorTables;

    // file browser (FileSendScreen): current folder URL (null = list of roots), chosen file URL
    private static final String FILE_PREFIX = "file:///";
    private ControllerEvents browseEvents;
    private ChatController browseTarget;
    private VideoControl browseVideo;
    private String browseFolder;
    private String browseFile;
    private FileConnection browseConnection;
    private boolean browseEnabled;

    /** Account record. */
    public SettingsStore(String username, String password, String nickname, String email, boolean forgetPassword) {
        this.username = username;
        this.password = password;
        this.nickname = nickname;
        this.email = email;
        this.forgetPassword = forgetPassword;
        // one stored flag: set when "remember password" was unticked, so the start asks for it
        this.askPassword = forgetPassword;
    }

    /** Label holder of a group header. */
    public SettingsStore(ContactGroup group) {
        label = group.name;
    }

    /** Saves the given traffic record with save(). */
    public SettingsStore(ChatController record) {
        usageRecord = record;
    }

    /** The application preferences object; collapseOthers: opening a group collapses the others. */
    public SettingsStore(boolean collapseOthers) {
        this.collapseOthers = collapseOthers;
    }

    /** Colour table. */
    public SettingsStore() {
        colorTables = new Vector();
    }

    /** File browser and sender of a file or snapshot; reports to the owner (screen or controller). */
    public SettingsStore(ControllerEvents owner) {
        browseEvents = owner;
    }

    public void save() {
        save(usageRecord);
    }

    /* ------------- record store helpers -------------------- */

    private static void rmsPutText(DataOutputStream out, String s) throws IOException {
        // A presence flag comes before the text, so null round-trips as null. writeUTF throws an
        // IOException subclass for text over 65535 encoded bytes, and the callers turn that into
        // false or null.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String rmsGetText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** Record 1 of the store, or null. */
    private static byte[] rmsRead(String name) {
        synchronized (rmsLock) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(name, false);
                // Each single-record store keeps its data in record 1; a missing store or any read
                // error gives null.
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } catch (Exception e) {
                return null;
            } finally {
                rmsClose(rs);
            }
        }
    }

    /** Writes record 1 of the store; null deletes the store. */
    private static boolean rmsWrite(String name, byte[] data) {
        synchronized (rmsLock) {
            RecordStore rs = null;
            try {
                if (data == null) {
                    try {
                        // Deleting a store that does not exist is ignored and still counts as
                        // success.
                        RecordStore.deleteRecordStore(name);
                    } catch (Exception e) {
                    }
                    return true;
                }
                rs = RecordStore.openRecordStore(name, true);
                // The first write to a new store adds the record that becomes id 1; later writes
                // overwrite that id.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                rmsClose(rs);
            }
        }
    }

    private static void rmsClose(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /* ------------- settings profile -------------------- */

    /** The stored settings profile, or null before the first save. */
    public static MenuList getProfile() {
        synchronized (rmsLock) {
            if (!profileLoaded) {
                // Marked loaded before parsing: a record that fails to parse leaves the profile
                // null and is not read again.
                profileLoaded = true;
                byte[] data = rmsRead(PROFILE_STORE);
                if (data != null) {
                    try {
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                        // Java evaluates arguments left to right, so the constructor receives the
                        // fields in stream order, which must match save field for field. A record
                        // with fewer fields than this reads past its end and throws, leaving the
                        // profile null.
                        MenuList p = new MenuList(in.readBoolean(), in.readBoolean(), in.readInt(), in.readInt(),
                                in.readInt(), in.readInt(), in.readInt(), in.readInt(), rmsGetText(in), rmsGetText(in),
                                in.readBoolean(), in.readBoolean(), rmsGetText(in), in.readBoolean(), in.readBoolean(),
                                rmsGetText(in), in.readInt(), in.readInt(), in.readInt(), in.readBoolean(),
                                in.readBoolean(), rmsGetText(in), rmsGetText(in), in.readBoolean());
                        p.inputReady = in.readBoolean();
                        profile = p;
                    } catch (IOException e) {
                        profile = null;
                    }
                }
            }
            return profile;
        }
    }

    /** The stored profile, or the defaults when none is stored. */
    public static MenuList getProfileOrDefaults() {
        MenuList p = getProfile();
        // When nothing is stored the defaults are built fresh on each call and are not cached.
        return p != null ? p : new MenuList(false, false);
    }

    public static boolean save(MenuList p) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(p.hidden);
            out.writeBoolean(p.active);
            out.writeInt(p.fontStyle);
            out.writeInt(p.selectedIndex);
            out.writeInt(p.height);
            out.writeInt(p.y);
            out.writeInt(p.layout);
            out.writeInt(p.contentHeight);
            rmsPutText(out, p.tag);
            rmsPutText(out, p.hint);
            out.writeBoolean(p.selected);
            out.writeBoolean(p.marked);
            rmsPutText(out, p.title);
            out.writeBoolean(p.legacyDevice);
            out.writeBoolean(p.focusable);
            rmsPutText(out, p.description);
            out.writeInt(p.preferredY);
            out.writeInt(p.bottom);
            out.writeInt(p.x);
            out.writeBoolean(p.enabled);
            out.writeBoolean(p.highlighted);
            rmsPutText(out, p.version);
            rmsPutText(out, p.variant);
            out.writeBoolean(p.tall);
            out.writeBoolean(p.inputReady);
            synchronized (rmsLock) {
                // The cache takes the new profile even if the write then fails, so getProfile
                // returns it for the rest of the run.
                profile = p;
                profileLoaded = true;
                return rmsWrite(PROFILE_STORE, bytes.toByteArray());
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static void saveSettings(MenuList p) {
        save(p);
    }

    /* ------------- account -------------------- */

    public static SettingsStore loadAccount() {
        byte[] data = rmsRead(ACCOUNT_STORE);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // askPassword is set from the stored forgetPassword by the constructor; the arguments
            // are read in the order saveAccount wrote them.
            return new SettingsStore(rmsGetText(in), rmsGetText(in), rmsGetText(in), rmsGetText(in), in.readBoolean());
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveAccount(SettingsStore account) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            rmsPutText(out, account.username);
            rmsPutText(out, account.password);
            rmsPutText(out, account.nickname);
            rmsPutText(out, account.email);
            out.writeBoolean(account.forgetPassword);
            // A failed write is dropped silently and the caller is not told.
            rmsWrite(ACCOUNT_STORE, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /* ------------- roster cache -------------------- */

    private static final String[] SUBSCRIPTIONS = { "none", "to", "from", "both", "remove" };

    /** Stores the roster (null clears it); true when written. */
    public static boolean save(Contact[] contacts) {
        if (contacts == null) {
            return rmsWrite(ROSTER_STORE, null);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: the count, then per contact the address, nickname, subscription, pending
            // action, group count and groups.
            out.writeInt(contacts.length);
            for (int i = 0; i < contacts.length; i++) {
                Contact c = contacts[i];
                rmsPutText(out, c.address);
                rmsPutText(out, c.getNickname());
                out.writeInt(c.subscription);
                out.writeInt(c.pendingAction);
                // -1 stands for a null group array, so loading can tell it from an empty one.
                out.writeInt(c.groups != null ? c.groups.length : -1);
                for (int j = 0; c.groups != null && j < c.groups.length; j++) {
                    rmsPutText(out, c.groups[j]);
                }
            }
            return rmsWrite(ROSTER_STORE, bytes.toByteArray());
        } catch (IOException e) {
            return false;
        }
    }

    /** Stores the roster the server sent; true when written. No roster (the start) keeps the stored one. */
    public static boolean storeRoster(Contact[] contacts) {
        // Unlike save(null), which deletes the cache, a null roster here leaves the stored copy
        // untouched and returns false.
        return contacts != null && save(contacts);
    }

    /** The stored roster, or null. */
    public static Contact[] loadCachedRoster() {
        byte[] data = rmsRead(ROSTER_STORE);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Contact[] contacts = new Contact[in.readInt()];
            for (int i = 0; i < contacts.length; i++) {
                String address = rmsGetText(in);
                String nick = rmsGetText(in);
                int subscription = in.readInt();
                int pending = in.readInt();
                int count = in.readInt();
                String[] groups = null;
                if (count >= 0) {
                    groups = new String[count];
                    for (int j = 0; j < count; j++) {
                        groups[j] = rmsGetText(in);
                    }
                }
                // An index outside 0 to 4 gives a null subscription. A pending action of 1 becomes
                // "subscribe" and 2 becomes "unsubscribe"; anything else gives no ask.
                String sub = subscription >= 0 && subscription < SUBSCRIPTIONS.length ? SUBSCRIPTIONS[subscription] : null;
                String ask = pending == 1 ? "subscribe" : (pending == 2 ? "unsubscribe" : null);
                contacts[i] = new Contact(address, nick, sub, ask, 0, groups);
            }
            return contacts;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The contacts the program starts with: none. At the login, contacts in memory mean a
     * reconnect (presence only); otherwise the roster hash decides between the stored roster
     * (loadCachedRoster) and a new fetch.
     */
    public static Contact[] loadContacts() {
        return null;
    }

    /* ------------- traffic record -------------------- */

    /** The stored traffic record (fileSize = since, statusCode and screenState = counters), or null. */
    public static ChatController loadUsage() {
        byte[] data = rmsRead(USAGE_STORE);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            ChatController record = new ChatController();
            // Sixteen bytes: one long and two ints, in the same order save(ChatController) writes
            // them.
            record.fileSize = in.readLong();
            record.statusCode = in.readInt();
            record.screenState = in.readInt();
            return record;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean save(ChatController record) {
        if (record == null) {
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(record.fileSize);
            out.writeInt(record.statusCode);
            out.writeInt(record.screenState);
            return rmsWrite(USAGE_STORE, bytes.toByteArray());
        } catch (IOException e) {
            return false;
        }
    }

    /* ------------- message lists (kind 1 inbox, 2 sent items, 6 received files) -------------------- */

    private static byte[] rmsItemBytes(ChatController item, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        rmsPutText(out, text);
        rmsPutText(out, item.displayName);
        rmsPutText(out, item.jid);
        rmsPutText(out, item.conferenceDomain);
        rmsPutText(out, item.deviceModel);
        rmsPutText(out, item.currentCommand);
        rmsPutText(out, item.date);
        rmsPutText(out, item.fileExtension);
        out.writeBoolean(item.busy);
        out.writeInt(item.statusCode);
        out.writeLong(item.fileSize);
        return bytes.toByteArray();
    }

    /** The list entry of a record: index = kind, screenState = record id, busy = read. */
    private static ChatController rmsItem(byte[] data, int kind, int id) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        rmsGetText(in);
        String displayName = rmsGetText(in);
        String jid = rmsGetText(in);
        // The strings are read in the order rmsItemBytes wrote them and passed by position. The
        // read flag is followed by the int and then the long, matching busy, statusCode and
        // fileSize.
        String stamp = rmsGetText(in);
        String deviceModel = rmsGetText(in);
        String command = rmsGetText(in);
        String date = rmsGetText(in);
        String time = rmsGetText(in);
        boolean read = in.readBoolean();
        ChatController item = new ChatController(id, displayName, jid, stamp, deviceModel, read, in.readInt());
        item.fileSize = in.readLong();
        item.currentCommand = command;
        item.date = date;
        item.fileExtension = time;
        item.index = kind;
        return item;
    }

    private static String rmsItemText(byte[] data) throws IOException {
        return rmsGetText(new DataInputStream(new ByteArrayInputStream(data)));
    }

    /** Stores a new item of the given kind with its text (message body or file comment). */
    public static void addMessage(int kind, ChatController item, String text) {
        synchronized (rmsLock) {
            RecordStore rs = null;
            try {
                byte[] data = rmsItemBytes(item, text);
                // The store name is the prefix plus the kind, for example "items1". addRecord
                // assigns the next record id, which getItems later returns as the entry's
                // screenState.
                rs = RecordStore.openRecordStore(ITEM_STORE + kind, true);
                rs.addRecord(data, 0, data.length);
            } catch (Exception e) {
            } finally {
                rmsClose(rs);
            }
        }
    }

    public static void storeItem(int kind, ChatController item, String text) {
        addMessage(kind, item, text);
    }

    /** The items of a kind in the order they were stored; empty when there are none. */
    public static Vector getItems(int kind) {
        Vector items = new Vector();
        synchronized (rmsLock) {
            RecordStore rs = null;
            try {
                // A kind that has no store throws when opened, and the result is then an empty
                // Vector.
                rs = RecordStore.openRecordStore(ITEM_STORE + kind, false);
                int next = rs.getNextRecordID();
                // Walks every id below the next free one. Ids freed by removeItem throw
                // InvalidRecordIDException and are skipped. Example: records 1 to 3 with 2 removed
                // give next id 4 and entries 1 and 3.
                for (int id = 1; id < next; id++) {
                    try {
                        items.addElement(rmsItem(rs.getRecord(id), kind, id));
                    } catch (InvalidRecordIDException e) {
                    }
                }
            } catch (Exception e) {
            } finally {
                rmsClose(rs);
            }
        }
        return items;
    }

    public static Vector loadItems(int kind) {
        return getItems(kind);
    }

    /** The number of unread items of a kind. */
    public static int getUnreadCount(int kind) {
        Vector items = getItems(kind);
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            // busy stores the read flag, so unread entries are the ones with busy false. Every
            // record is decoded to count them.
            if (!((ChatController) items.elementAt(i)).busy) {
                count++;
            }
        }
        return count;
    }

    /** The stored text of an item, or null. */
    public static String getItemText(int kind, int id) {
        synchronized (rmsLock) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(ITEM_STORE + kind, false);
                // A missing store or a removed id gives null, and the caller then shows no body.
                return rmsItemText(rs.getRecord(id));
            } catch (Exception e) {
                return null;
            } finally {
                rmsClose(rs);
            }
        }
    }

    public static String loadItemText(int kind, int id) {
        return getItemText(kind, id);
    }

    /** Marks an item read (true) or unread. */
    public static void setItemRead(int kind, int id, boolean read) {
        synchronized (rmsLock) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(ITEM_STORE + kind, false);
                // The read, the change and the write happen under the lock; the text is written
                // back unchanged and only the flag differs.
                byte[] data = rs.getRecord(id);
                ChatController item = rmsItem(data, kind, id);
                item.busy = read;
                byte[] changed = rmsItemBytes(item, rmsItemText(data));
                rs.setRecord(id, changed, 0, changed.length);
            } catch (Exception e) {
            } finally {
                rmsClose(rs);
            }
        }
    }

    public static void markItemRead(int kind, int id, boolean read) {
        setItemRead(kind, id, read);
    }

    public static void removeItem(int kind, int id) {
        synchronized (rmsLock) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(ITEM_STORE + kind, false);
                // Record ids are not reused after a delete, so the other entries keep their
                // screenState.
                rs.deleteRecord(id);
            } catch (Exception e) {
            } finally {
                rmsClose(rs);
            }
        }
    }

    public static void clearItems(int kind) {
        synchronized (rmsLock) {
            try {
                // Drops the whole store; the next addMessage creates it again.
                RecordStore.deleteRecordStore(ITEM_STORE + kind);
            } catch (Exception e) {
            }
        }
    }

    public static void setContactAction(int action) {
        contactAction = action;
    }

    /* ------------- preferences -------------------- */

    public void setAttached(Object item) {
        attachedItem = item;
    }

    /** The object last given to setAttached. */
    public Object getAttached() {
        return attachedItem;
    }

    /* ------------- colour table -------------------- */

    /** The light (true) or dark bar colour of an author in the chat at index chat. */
    public int getColor(int chat, String name, boolean light) {
        // Grows the table so that every chat index up to the requested one has its own name list.
        while (colorTables.size() <= chat) {
            colorTables.addElement(new Vector());
        }
        Vector names = (Vector) colorTables.elementAt(chat);
        int i = names.indexOf(name);
        if (i < 0) {
            names.addElement(name);
            i = names.size() - 1;
        }
        // Authors get pairs in order of first appearance and the pairs repeat after five. Example:
        // the seventh author (i = 6) gives 6 % 5 = 1, so pair 2, and returns COLORS[2] when light
        // or COLORS[3] when dark.
        int pair = (i % (COLORS.length / 2)) * 2;
        return light ? COLORS[pair] : COLORS[pair + 1];
    }

    public void removeColorAt(int chat) {
        if (chat >= 0 && chat < colorTables.size()) {
            // Later chats move down one index, so callers must shift their own chat indices to
            // match.
            colorTables.removeElementAt(chat);
        }
    }

    public void clearColors() {
        colorTables.removeAllElements();
    }

    /* ------------- file browser -------------------- */

    public void attachTo(ChatController target) {
        browseTarget = target;
    }

    /**
     * Takes a snapshot with the camera's video control, in the resolution chosen in the settings
     * (profile.variant; "" = the platform default), and hands the bytes to the screen.
     */
    public void takeSnapshot(VideoControl control) {
        // attachTo must have run first, because the resolution is read from the attached
        // controller's profile. The capture runs on its own thread and ends in either onData or
        // onError.
        browseVideo = control;
        new Thread() {
            public void run() {
                try {
                    String encoding = browseTarget.getProfile().variant;
                    // No setting, or an empty one, passes null so the platform picks its default
                    // format.
                    byte[] data = browseVideo.getSnapshot(encoding == null || encoding.equals("") ? null : encoding);
                    browseEvents.onData(data);
                } catch (Exception e) {
                    browseEvents.onError(e);
                }
            }
        }.start();
    }

    /** Sets the folder (or file) browse() opens next; ".." is the parent folder. */
    public void enterFolder(String path) {
        if ("..".equals(path)) {
            // Going up from a root gives null, which browse lists as the set of roots.
            browseFolder = browseParent(browseFolder);
        } else {
            browseFolder = path;
        }
    }

    /** True on a root folder (its parent is the list of roots). */
    public boolean isRoot() {
        return browseFolder == null || browseFolder.indexOf('/', FILE_PREFIX.length()) >= browseFolder.length() - 1;
    }

    public void goRoot() {
        browseFolder = null;
        browse();
    }

    /**
     * Lists the current folder (type 3 for the list of roots) or, when it is a file, picks that
     * file for sending and reports it through onFileChosen.
     */
    public void browse() {
        // The folder is read on a background thread, and every callback runs on that thread.
        new Thread() {
            public void run() {
                browseList();
            }
        }.start();
    }

    private void browseList() {
        try {
            Vector items = new Vector();
            if (browseFolder == null) {
                Enumeration roots = FileSystemRegistry.listRoots();
                while (roots.hasMoreElements()) {
                    String root = (String) roots.nextElement();
                    // Each root entry carries the root name and its full file URL for enterFolder.
                    items.addElement(new ChatController(root, false, FILE_PREFIX + root, 0L, null));
                }
                browseEvents.onFolderListed(3, items);
                return;
            }
            // browseFolder can also hold a file URL, because enterFolder accepts whatever entry
            // was picked.
            FileConnection fc = (FileConnection) Connector.open(browseFolder, Connector.READ);
            try {
                if (fc.isDirectory()) {
                    Enumeration names = fc.list();
                    while (names.hasMoreElements()) {
                        // Entries carry the folder's URL; list() marks sub-folders with a trailing
                        // '/'.
                        items.addElement(new ChatController((String) names.nextElement(), false, browseFolder, 0L, null));
                    }
                    browseEvents.onFolderListed(0, items);
                } else {
                    // The chosen file's URL is kept for sendFile, and the folder moves back to its
                    // parent so the next browse lists the folder again.
                    browseFile = browseFolder;
                    browseFolder = browseParent(browseFile);
                    browseEvents.onFileChosen(0, new ChatController(fc.getName(), false, browseFolder, fc.fileSize(), null));
                }
            } finally {
                fc.close();
            }
        } catch (Exception e) {
            browseEvents.onError(e);
        }
    }

    private static String browseParent(String url) {
        if (url == null) {
            return null;
        }
        String s = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        int i = s.lastIndexOf('/');
        return i < FILE_PREFIX.length() ? null : s.substring(0, i + 1);
    }

    /** Sends the chosen file to the attached controller's transfer queue. */
    public void sendFile() {
        browseSend(browseFile, null);
    }

    /** Sends the captured snapshot bytes to the attached controller's transfer queue. */
    public void sendSnapshot(byte[] data) {
        browseSend(null, data);
    }

    /** false stops a running send. */
    public void setEnabled(boolean enabled) {
        browseEnabled = enabled;
    }

    /** Stops a running send and releases the file. */
    public void cancelSend() {
        // The loop stops at its next check. Closing the connection can also end a blocked read,
        // and the exception that follows is not reported because the flag is already false.
        browseEnabled = false;
        browseClose();
    }

    private void browseClose() {
        FileConnection fc = browseConnection;
        browseConnection = null;
        if (fc != null) {
            try {
                fc.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Queues the data in base64 blocks of 4096 bytes (the unit MessageSenderThread counts),
     * waking the sender after each; reports onDataQueued when all is queued.
     */
    private void browseSend(final String url, final byte[] data) {
        // Set before the thread starts, so a cancel issued right after this call is not
        // overwritten.
        browseEnabled = true;
        new Thread() {
            public void run() {
                InputStream in = null;
                try {
                    if (url != null) {
                        // Kept in the field so that cancelSend can close it from another thread.
                        browseConnection = (FileConnection) Connector.open(url, Connector.READ);
                        in = browseConnection.openInputStream();
                    } else {
                        in = new ByteArrayInputStream(data);
                    }
                    // Full blocks are encoded straight from the reused buffer; only the final
                    // short block is copied. A 4096-byte block becomes 5464 base64 characters.
                    byte[] buffer = new byte[4096];
                    int n;
                    while (browseEnabled && (n = browseReadBlock(in, buffer)) > 0) {
                        byte[] block = buffer;
                        if (n < buffer.length) {
                            block = new byte[n];
                            System.arraycopy(buffer, 0, block, 0, n);
                        }
                        String text = ChatController.encodeBase64(block);
                        // While the queue refuses the text, the sender is woken so it can drain,
                        // and the offer is retried every 200 ms until it is accepted or the send
                        // is cancelled.
                        while (browseEnabled && !browseTarget.offerText(text)) {
                            browseTarget.wakeQueue();
                            Thread.sleep(200);
                        }
                        browseTarget.wakeQueue();
                    }
                    // A cancelled send reports nothing: neither onDataQueued nor onError.
                    if (browseEnabled) {
                        browseEvents.onDataQueued();
                        browseTarget.wakeQueue();
                    }
                } catch (Exception e) {
                    if (browseEnabled) {
                        browseEvents.onError(e);
                    }
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    // Releases the file on every path; the field is cleared first, so a concurrent
                    // cancelSend does not close it twice.
                    browseClose();
                }
            }
        }.start();
    }

    private static int browseReadBlock(InputStream in, byte[] buffer) throws IOException {
        int n = 0;
        int r;
        // Fills the buffer until it is full or the stream ends, so a short count means the last
        // block and 0 means end of data.
        while (n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) > 0) {
            n += r;
        }
        return n;
    }

    // --- menu controller role ---

    // The roster's compose flow. The attached contact or group and contactAction (1 chat, 2 text
    // message) decide what openAttached opens; a group first goes through ContactWizardScreen's
    // picker (mode 8 group chat, mode 7 message), which hands the picked contacts back to
    // startGroupChat or writeToPicked.
    private Contact[] composeTo;
    // the room startGroupChat created last and the contacts to invite once it is an instant room
    private String roomId;
    /**
     * Kept until inviteMembers sees the matching room; startGroupChat replaces both on each call.
     */
    private String[] roomInvitees;

    /** Opens the chat, the text entry or the contact picker for the attached contact or group. */
    public void openAttached() {
        ChatController app = ChatController.getApp();
        if (attachedItem instanceof Contact) {
            Contact contact = (Contact) attachedItem;
            // Action 1 opens a chat; any other action composes one text message to this contact.
            if (contactAction == 1) {
                app.openChat(contact);
            } else {
                compose(new Contact[] { contact }, contact.displayName);
            }
        } else if (attachedItem instanceof ContactGroup) {
            ContactGroup group = (ContactGroup) attachedItem;
            // An open group chat whose name matches the group counts as its room.
            Object room = app.getChatScreen() != null ? app.getChatScreen().findGroupByName(group.name) : null;
            // A message to a group always goes through picker mode 7. A chat reopens an existing
            // room, and only when none exists goes through picker mode 8.
            if (contactAction != 1) {
                app.showContactScreen(7, (Contact) null);
            } else if (room != null) {
                app.openChat(room);
            } else {
                app.showContactScreen(8, (Contact) null);
            }
        }
    }

    /** Drops the recipients of an earlier text entry. */
    public void clearRecipients() {
        composeTo = null;
    }

    /** Mode 8: joins a new instant room named after the attached group and opens its chat. */
    public void startGroupChat(ContactGroup picked) {
        ChatController app = ChatController.getApp();
        // The room takes the attached group's name when a group is attached, otherwise the picked
        // group's name.
        ContactGroup room = new ContactGroup(attachedItem instanceof ContactGroup ? ((ContactGroup) attachedItem).name : picked.name);
        Vector members = picked.getAllItems();
        roomInvitees = new String[members.size()];
        for (int i = 0; i < roomInvitees.length; i++) {
            roomInvitees[i] = ((Contact) members.elementAt(i)).address;
        }
        roomId = room.id;
        // The invitations are not sent here but wait for inviteMembers, once the server reports
        // the room ready.
        app.getActiveController().enterRoom(room.id, app.getAccount().nickname, true, null);
        app.openChat(room);
    }

    /** Called when a room this client created has become an instant room: invites the picked contacts. */
    public void inviteMembers(String room) {
        // The room names are compared case-insensitively. The invitations go out once, and both
        // fields are then cleared so a repeat report sends nothing.
        if (roomId != null && roomId.toLowerCase().equals(room.toLowerCase())) {
            ChatController.getApp().getActiveController().sendMucInvites(roomId, roomInvitees);
            roomId = null;
            roomInvitees = null;
        }
    }

    /** Mode 7: writes one text message to the picked contacts. */
    public void writeToPicked(ContactGroup picked) {
        Contact[] to = new Contact[picked.getAllItems().size()];
        picked.getAllItems().copyInto(to);
        // The window title uses the attached group's name when there is one, like startGroupChat.
        compose(to, attachedItem instanceof ContactGroup ? ((ContactGroup) attachedItem).name : picked.name);
    }

    private void compose(Contact[] to, String name) {
        // Held until the text entry returns, because sendComposed reads it from the listener.
        composeTo = to;
        ChatController.getApp().openTextInput(null, new StatusListener() {
            public void onTextEntered(String text) {
                sendComposed(text);
            }
        }, ChatController.formatSingle(RosterScreen.WRITE_TO_TITLE, name), null, 250, 0, true, null, null, false);
    }

    /**
     * Sends the text (null = cancelled) as a normal message, one multicast message for several
     * recipients, keeps a copy per recipient in Sent items and returns to the roster.
     */
    private void sendComposed(String text) {
        ChatController app = ChatController.getApp();
        // Cancelled or empty text sends nothing and keeps composeTo, but the canvas is still
        // shown.
        if (text != null && text.length() > 0 && composeTo != null) {
            // One recipient gets an ordinary chat message; several share a single multicast
            // message.
            if (composeTo.length == 1) {
                app.getActiveController().sendChatMessage(composeTo[0].address, text);
            } else {
                String[] jids = new String[composeTo.length];
                for (int i = 0; i < jids.length; i++) {
                    jids[i] = composeTo[i].address;
                }
                app.getActiveController().sendMultiMessage(jids, text);
            }
            for (int i = 0; i < composeTo.length; i++) {
                // Each recipient gets a separate Sent items entry (kind 2) with the same text.
                addMessage(2, new ChatController(0, composeTo[i].address, composeTo[i].displayName, null, true), text);
            }
            composeTo = null;
            app.showRoster();
        }
        app.showCanvas();
    }

    // --- stream roles ---

    /* ------------- XML parser (made on an XmppStream) -------------------- */

    private Stanza parseHandler;
    private boolean parseStopped;

    public SettingsStore(Stanza handler) {
        parseHandler = handler;
    }

    /**
     * Reads XML text until the end of the input or stop() and reports start tags (attributes with
     * entities decoded), text and end tags to the handler; a self-closing tag gives a start and an
     * end. Declarations, comments and whitespace-only text between tags are skipped. Nothing is
     * checked for balance, so the unclosed stream root is fine.
     */
    public void parse(InputStreamReader reader) throws IOException {
        StringBuffer buffer = new StringBuffer();
        int c;
        // Characters outside tags build up in buffer; at each '<' the text so far is delivered,
        // unless it is only whitespace, and the buffer is reset for the tag.
        while (!parseStopped && (c = reader.read()) != -1) {
            if (c != '<') {
                buffer.append((char) c);
                continue;
            }
            if (buffer.toString().trim().length() > 0) {
                parseHandler.feed(xmlDecode(buffer.toString()));
            }
            buffer.setLength(0);
            char quote = 0;
            // Tracks the opening quote, so a '>' inside a quoted value does not end the tag: in <a
            // b='x>y'> the tag body is "a b='x>y'". When the input ends inside a tag, the part
            // read so far is still parsed.
            while ((c = reader.read()) != -1 && (c != '>' || quote != 0)) {
                if (c == '"' || c == '\'') {
                    quote = quote == 0 ? (char) c : (quote == c ? 0 : quote);
                }
                buffer.append((char) c);
            }
            parseTag(buffer.toString());
            buffer.setLength(0);
        }
    }

    public void stop() {
        parseStopped = true;
    }

    private void parseTag(String tag) {
        // Declarations ('?') and comments or other '!' constructs produce no events.
        if (tag.length() == 0 || tag.charAt(0) == '?' || tag.charAt(0) == '!') {
            return;
        }
        if (tag.charAt(0) == '/') {
            parseHandler.endElement(tag.substring(1).trim());
            return;
        }
        // A self-closing tag has its '/' removed before its attributes are read, and it produces
        // an end event right after the start.
        boolean empty = tag.endsWith("/");
        if (empty) {
            tag = tag.substring(0, tag.length() - 1);
        }
        int i = 0;
        // The element name ends at the first space or control character.
        while (i < tag.length() && tag.charAt(i) > ' ') {
            i++;
        }
        String name = tag.substring(0, i);
        Hashtable attrs = new Hashtable();
        int eq;
        // Each attribute name is the trimmed text between the end of the previous value and '=';
        // the value lies between two identical quote characters. Example: message to='a'
        // type="chat" gives to=a and type=chat.
        while ((eq = tag.indexOf('=', i)) > 0) {
            int open = eq + 1;
            while (open < tag.length() && tag.charAt(open) != '"' && tag.charAt(open) != '\'') {
                open++;
            }
            // Matching the same quote character lets a value contain the other kind of quote; an
            // unclosed quote ends the attribute scan.
            int close = open < tag.length() ? tag.indexOf(tag.charAt(open), open + 1) : -1;
            if (close < 0) {
                break;
            }
            attrs.put(tag.substring(i, eq).trim(), xmlDecode(tag.substring(open + 1, close)));
            i = close + 1;
        }
        parseHandler.startElement(name, attrs);
        if (empty) {
            parseHandler.endElement(name);
        }
    }

    /** Decodes the five predefined entities and character references; others stay as they are. */
    private static String xmlDecode(String s) {
        // Text without '&' is returned unchanged with no copy.
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        int done = 0;
        int semi;
        // Each reference is decoded once from left to right, so "x &amp;lt; y" becomes "x &lt; y".
        // A '&' with no ';' after it ends the loop, and the rest is copied as it is.
        while (amp >= 0 && (semi = s.indexOf(';', amp)) > 0) {
            out.append(s.substring(done, amp));
            String entity = s.substring(amp + 1, semi);
            if (entity.equals("lt")) {
                out.append('<');
            } else if (entity.equals("gt")) {
                out.append('>');
            } else if (entity.equals("amp")) {
                out.append('&');
            } else if (entity.equals("quot")) {
                out.append('"');
            } else if (entity.equals("apos")) {
                out.append('\'');
            } else if (entity.startsWith("#x")) {
                out.append((char) Integer.parseInt(entity.substring(2), 16));
            } else if (entity.startsWith("#")) {
                out.append((char) Integer.parseInt(entity.substring(1)));
            } else {
                // An unknown named entity is put back unchanged.
                out.append('&').append(entity).append(';');
            }
            done = semi + 1;
            amp = s.indexOf('&', done);
        }
        out.append(s.substring(done));
        return out.toString();
    }

    /* ------------- socket connection (connection type 1) -------------------- */

    private String streamHost;
    private StreamConnection socket;

    public SettingsStore(String host, int port) throws IOException {
        streamHost = host;
        // The socket opens in the constructor, so a failure to connect throws here to whoever
        // creates the stream.
        socket = (StreamConnection) Connector.open("socket://" + host + ":" + port);
    }

    public InputStream getInputStream() throws IOException {
        return socket.openInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.openOutputStream();
    }

    public String getHost() {
        return streamHost;
    }

    /* ------------- HTTP binding (connection type 2) -------------------- */
    // Stanzas are queued as text and sent in POSTed <body rid sid> wrappers; each reply's <body>
    // brings the server's stanzas. The worker is ChatController(SettingsStore)'s run(): it records
    // the queued texts, sends them (or an empty poll) through sendRequest at least once per 10 s
    // window, and ends on the terminal (empty) text that requestClose queues.

    private String bindUrl;
    /**
     * Null until the first reply arrives; until then requests carry "to" instead of "sid", and
     * failures count as a failed connect.
     */
    private String bindSid;
    /**
     * The rid of the last request sent; nextRid and terminate both continue from it.
     */
    private int bindRid;
    /**
     * The server's polling interval in ms, 0 until the first reply supplies it.
     */
    private int bindTimeout;
    private boolean bindRunning;
    private Vector bindPending;
    /**
     * Stanza text recorded by the worker, sent in the next POST and then cleared.
     */
    private StringBuffer bindOut;
    private MessageWriter bindListener;
    private XmppStream bindStream;

    public SettingsStore(String host, String url, ChatController callback) {
        streamHost = host;
        bindUrl = url;
        bindListener = new MessageWriter();
        bindListener.setHandler(callback);
        bindStream = new XmppStream(bindListener);
        bindPending = new Vector();
        bindOut = new StringBuffer();
        bindRunning = true;
        // The worker's first pass sends this blank (as the keep-alive does), which opens the
        // session.
        bindPending.addElement(" ");
        // As with the socket stream: the controller has this binding before the worker starts, so
        // the login the server's features trigger is queued here.
        ChatController.setHttpBindingOf(callback, this);
        // Created last, so the queue, listener and stream builder are ready when the worker first
        // runs.
        new ChatController(this);
    }

    public void enqueue(XmlElement stanza) {
        bindQueue(stanza.toString());
    }

    /** Queues the terminal command: the worker sends what is recorded, ends and reports it. */
    public void requestClose() {
        // The empty string is the terminal marker that isTerminalCommand checks for.
        bindQueue("");
    }

    /** Stops the worker and ends the session with a terminate request; a failure is ignored. */
    public void terminate() {
        bindRunning = false;
        // The terminate request uses the rid after the last one sent, as the sequence needs.
        bindRid++;
        try {
            bindPost("terminate");
        } catch (Exception e) {
        }
    }

    private void bindQueue(String text) {
        synchronized (bindPending) {
            bindPending.addElement(text);
            // Wakes the worker if it is waiting on the queue.
            bindPending.notify();
        }
    }

    public static boolean isRunning(SettingsStore store) {
        return store.bindRunning;
    }

    public static Vector pendingQueue(SettingsStore store) {
        return store.bindPending;
    }

    public static void recordCommand(SettingsStore store, String text) {
        store.bindOut.append(text);
    }

    public static boolean isTerminalCommand(SettingsStore store, String text) {
        return text.length() == 0;
    }

    public static MessageWriter getListener(SettingsStore store) {
        return store.bindListener;
    }

    public static String getUrl(SettingsStore store) {
        return store.bindUrl;
    }

    /**
     * The worker sends the next request once MORE than this many ms passed since the last one:
     * the session's "polling" seconds less 1 ms, so with polling 0 a stanza queued in the same
     * millisecond as the last request still goes at once, not at the end of the 10 s window.
     */
    public static int getTimeout(SettingsStore store) {
        // Example: polling "2" gives 2000 ms and a limit of 1999, so the next request goes once
        // 2000 ms have passed; polling 0 gives -1.
        return store.bindTimeout - 1;
    }

    public static int nextRid(SettingsStore store) {
        // The worker passes this to sendRequest, which stores it, so the rid grows by one per
        // request starting at 1.
        return store.bindRid + 1;
    }

    /**
     * Sends request number rid; a failure ends the session and goes to the listener: before a
     * session is open as a failed connect (like a socket's), later as a lost stream.
     */
    public static void sendRequest(SettingsStore store, int rid) {
        store.bindRid = rid;
        try {
            store.bindPost(null);
        } catch (Exception e) {
            store.bindRunning = false;
            // No sid means no reply has arrived yet, so the failure is reported as a failed
            // connect.
            if (store.bindSid == null) {
                store.bindListener.onConnectFailed(e);
            } else {
                store.bindListener.onError(e);
            }
        }
    }

    private void bindPost(String type) throws IOException {
        StringBuffer body = new StringBuffer("<body rid=\"").append(bindRid);
        // The first request addresses the host: <body rid="1" to="host" ...>. Later requests carry
        // the sid that the first reply gave.
        body.append(bindSid == null ? "\" to=\"" + streamHost : "\" sid=\"" + bindSid);
        if (type != null) {
            body.append("\" type=\"").append(type);
        }
        body.append("\" xmlns=\"http://jabber.org/protocol/httpbind\">").append(bindOut).append("</body>");
        // The recorded text is cleared as soon as it has been copied into this request.
        bindOut.setLength(0);
        // Content-Length counts UTF-8 bytes, not characters, so non-ASCII text is measured
        // correctly.
        byte[] data = body.toString().getBytes("UTF-8");
        HttpConnection http = (HttpConnection) Connector.open(bindUrl);
        try {
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            http.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream out = http.openOutputStream();
            out.write(data);
            out.close();
            // A status other than 200 becomes an IOException, which sendRequest treats as the end
            // of the session.
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(http.getResponseMessage());
            }
            InputStream in = http.openInputStream();
            // The reply is parsed on the calling thread before the method returns, so the stanzas
            // it carries are delivered before the next request.
            new SettingsStore(new BindBody(this)).parse(new InputStreamReader(in, "UTF-8"));
            in.close();
        } finally {
            http.close();
        }
    }

    /** The reply's <body>: the first gives the session id, polling and the stream's "from". */
    private void bindBody(Hashtable attrs) {
        // Only the first reply opens the session: its sid, polling value and header attributes are
        // taken once.
        if (bindSid == null) {
            bindSid = (String) attrs.get("sid");
            String polling = (String) attrs.get("polling");
            if (polling != null) {
                bindTimeout = Integer.parseInt(polling) * 1000;
            }
            bindListener.deliverStreamHeader(attrs);
        }
        // A terminate from the server is reported once as an error without an exception. After
        // this client's own terminate, bindRunning is already false, so nothing is reported.
        if ("terminate".equals(attrs.get("type")) && bindRunning) {
            bindRunning = false;
            bindListener.onError(null);
        }
    }

    /** Passes the stanzas inside a reply's <body> to the stream builder. */
    private static class BindBody implements Stanza {
        private final SettingsStore connection;
        private int depth;

        BindBody(SettingsStore connection) {
            this.connection = connection;
        }

        public void startElement(String tag, Hashtable attrs) {
            // Depth 0 is the reply's <body>, which sets up the session; every deeper element goes
            // to the stream builder.
            if (depth++ == 0) {
                connection.bindBody(attrs);
            } else {
                connection.bindStream.startElement(tag, attrs);
            }
        }

        public void feed(String content) {
            connection.bindStream.feed(content);
        }

        public void endElement(String tag) {
            // The closing </body> brings depth back to 0 and is not forwarded, so the stream sees
            // only complete stanzas.
            if (--depth > 0) {
                connection.bindStream.endElement(tag);
            }
        }
    }


}
