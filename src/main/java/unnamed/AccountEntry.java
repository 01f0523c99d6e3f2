/*
 * Holds one resource of a contact for presence handling, or holds the layout of a roster row when
 * it is a contact's default entry. matchesResource picks the entry by resource name. hasCapability
 * and isClient read the caps text: the first looks for a word anywhere, the second compares only
 * the first word.
 */
package unnamed;

/**
 * One resource of a contact (Contact keeps them in its resources Vector): its name, the caps
 * text (the capabilities sent with its presence), availability, presence and priority.
 * Contact.createDefaultResource builds one more entry per contact that holds no resource; the
 * roster list keeps that row's layout in it: the flags bits (1 PC, 2 mobile, 4 web icon), the
 * icon positions pcX, mobileX and webX, and the ellipsized label.
 */
public class AccountEntry {
    public String resourceName;
    public String caps;
    public int availability;
    public int presence;
    public int priority;

    public int flags;
    public int pcX;
    public int mobileX;
    public int webX;
    public String label;

    public AccountEntry(Contact owner, String resourceName) {
        this.resourceName = resourceName;
    }

    public AccountEntry(Contact owner) {
    }

    /**
     * Requires an entry built with a resource name: the owner-only constructor leaves resourceName
     * null, and calling equals on null throws a NullPointerException.
     */
    public boolean matchesResource(String name) {
        return resourceName.equals(name);
    }

    /**
     * True when the caps text contains the name anywhere, e.g. a feature such as
     * "groupchat-v1" in "nimbuzz-midp groupchat-v1".
     */
    public boolean hasCapability(String name) {
        // Plain substring search: a null caps text means no capabilities, and a name that is part
        // of a longer word also matches here, unlike isClient.
        return caps != null && caps.indexOf(name) != -1;
    }

    /**
     * True when the caps text names this client first, e.g. "nimbuzz-midp" in
     * "nimbuzz-midp groupchat-v1". Comparing the whole first word keeps a short name such as "nw"
     * from matching "nwp".
     */
    public boolean isClient(String clientName) {
        if (caps == null) {
            return false;
        }
        // Caps text without a space is compared as a whole, so "nimbuzz-midp" alone also matches.
        int end = caps.indexOf(' ');
        String first = end == -1 ? caps : caps.substring(0, end);
        return first.equals(clientName);
    }
}
