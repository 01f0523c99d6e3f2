package unnamed;

import java.util.Vector;

public class ContactGroup {
    private Vector allItems;
    private Vector visibleItems;
    public String name;
    public String displayName;
    public boolean expanded;
    public String id;
    private boolean onlineOnly;
    private boolean sortByNetwork;
    private SettingsStore labelStore;
    private static byte nextId = 1;

    public SettingsStore getLabelStore() {
        return labelStore;
    }

    public Vector getVisibleItems() {
        return visibleItems;
    }

    public Vector getAllItems() {
        return allItems;
    }

    public void createLabelStore() {
        labelStore = new SettingsStore(this);
    }

    public ContactGroup(String name) {
        this.name = name;
        SettingsStore account = ChatController.getApp().getAccount();
        // Before the first login there is no account yet, and the group id is the bare number.
        this.id = new StringBuffer().append(account == null ? "" : account.username.toLowerCase()).append(nextId++).toString();
        this.allItems = new Vector();
        this.visibleItems = new Vector();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void removeItem(Object contact) {
        synchronized (allItems) {
            allItems.removeElement(contact);
            visibleItems.removeElement(contact);
        }
    }

    public void addItem(Object contact) {
        allItems.addElement(contact);
        insertSorted((Contact) contact);
    }

    // Moves a known contact to its sorted place in the visible list.
    public void updateItem(Contact contact) {
        if (allItems.indexOf(contact) != -1) {
            visibleItems.removeElement(contact);
            insertSorted(contact);
        }
    }

    public boolean hasOnlineItems() {
        return getCount() > 0 && ChatController.filterContacts(allItems, true, new String[]{ChatController.groupChatFeature}, true).size() > 0;
    }

    public int getCount() {
        return allItems != null ? allItems.size() : 0;
    }

    public int countOnline() {
        int total = 0;
        if (allItems == null) {
            return 0;
        }
        int size = allItems.size();
        for (int i = 0; i < size; i++) {
            if (((Contact) allItems.elementAt(i)).availability == 2) {
                total++;
            }
        }
        return total;
    }

    public boolean hasGatewayContact() {
        if (getCount() > 0) {
            for (int i = 0; i < getCount(); i++) {
                if (((Contact) allItems.elementAt(i)).isGatewayNetwork()) {
                    return true;
                }
            }
        }
        return false;
    }

    private String buildSortKey(Contact contact) {
        String key = "";
        if (contact.availability == 2) {
            key = new StringBuffer().append(key).append("1").toString();
        } else {
            key = new StringBuffer().append(key).append("2").toString();
        }
        if (sortByNetwork) {
            String network = contact.network;
            if (network.equals("nimbuzz")) {
                network = "\u0000";
            }
            key = new StringBuffer().append(key).append(network).toString();
        }
        return new StringBuffer().append(key).append(contact.displayName).toString();
    }

    private void insertSorted(Contact newContact) {
        synchronized (allItems) {
            if (!onlineOnly || newContact.availability == 2) {
                if (visibleItems.size() == 0) {
                    visibleItems.addElement(newContact);
                    return;
                }
                boolean added = false;
                int size = visibleItems.size();
                for (int i = 0; i < size; i++) {
                    Contact currentContact = (Contact) visibleItems.elementAt(i);
                    String newSortKey = buildSortKey(newContact);
                    String existingSortKey = buildSortKey(currentContact);
                    if (newSortKey.toLowerCase().compareTo(existingSortKey.toLowerCase()) <= 0) {
                        added = true;
                        visibleItems.insertElementAt(newContact, i);
                        break;
                    }
                }
                if (!added) {
                    visibleItems.addElement(newContact);
                }
            }
        }
    }

    public void applyFilter(boolean onlineOnly, boolean sortByNetwork) {
        this.onlineOnly = onlineOnly;
        this.sortByNetwork = sortByNetwork;
        synchronized (allItems) {
            if (allItems.size() > 0) {
                visibleItems.removeAllElements();
                int size = allItems.size();
                for (int i = 0; i < size; i++) {
                    insertSorted((Contact) allItems.elementAt(i));
                }
            }
        }
    }
}
