/*
 * Models one roster entry. The constructor splits a raw address into a lowercased bare address, an
 * initial resource, a network code, an optional real address, and subscription and pending-action
 * codes. updateResource keeps per-resource presence in the resources Vector and folds it into the
 * contact's own availability and presence. getContactKind and the predicates built on it turn
 * those codes into the display and editing decisions the UI asks for. The static helpers convert
 * addresses and codes to and from their text forms.
 */
package unnamed;

import java.util.Vector;

public class Contact {
    public String resource;
    public String realAddress = "";
    private AccountEntry defaultResource;


    /**
     * Starts at 3 in the constructor. The aggregation and visibility checks below test for the
     * value 2.
     */
    public int availability;

    private String caps;

    private String nickname;
    /**
     * Code produced by parseShowStatus: 0 when there is no show text, 1 plain, 2 away, 3 xa, 4
     * dnd.
     */
    public int presence;

    public String rosterName;

    private Vector resources;

    public String address = "";

    public boolean usesChatStates;

    /**
     * 0 none, 1 subscribe, 2 unsubscribe, matching subscriptionActionToString.
     */
    public int pendingAction;
    public String[] groups;

    /**
     * 0 none, 1 to, 2 from, 3 both, 4 remove, as parsed in the constructor and printed by
     * subscriptionToString.
     */
    public int subscription;
    public String network;
    public String networkLabel;
    public String displayName;

    public Vector getResources() {
        return resources;
    }

    public void setCaps(String address, String caps) {
        // Store the caps for the given resource, or for the contact if the resource is not found
        AccountEntry entry = findResource(getResourcePart(address));
        if (entry != null) {
            entry.caps = caps;
        } else {
            this.caps = caps;
        }
    }

    public void updateResource(String address, int availability, String show, int priority) {
        // Update the resource entry's availability, presence and priority
        // Determine overall availability and presence based on resources
        if (address != null) {
            // Only a full address with a resource touches the per-resource list. A bare address
            // sets the contact's own values directly in the else branch.
            int slashIndex = address.indexOf("/");
            if (slashIndex != -1) {
                String resourceName = address.substring(slashIndex + 1);
                int count = resources.size();
                AccountEntry resourceEntry = null;
                for (int i = 0; i < count; i++) {
                    resourceEntry = (AccountEntry) resources.elementAt(i);
                    if (resourceEntry.matchesResource(resourceName)) {
                        break;
                    }
                    // Cleared on each miss, so a loop that ends without a match leaves null and
                    // causes a new entry to be added below.
                    resourceEntry = null;
                }

                if (resourceEntry == null) {
                    resourceEntry = new AccountEntry(this, resourceName);
                    resources.addElement(resourceEntry);
                }
                resourceEntry.availability = availability;
                resourceEntry.presence = parseShowStatus(show);
                resourceEntry.priority = priority;

                boolean foundAvailable = false;
                boolean foundDnd = false;
                AccountEntry selectedEntry = null;
                // Starts at the lowest int with >=, so later resources win ties and any priority
                // can be chosen.
                int maxPriority = Integer.MIN_VALUE;
                int totalResources = resources.size();
                for (int i = 0; i < totalResources; i++) {
                    AccountEntry entryToCheck = (AccountEntry) resources.elementAt(i);
                    if (entryToCheck.priority >= maxPriority) {
                        selectedEntry = entryToCheck;
                        maxPriority = entryToCheck.priority;
                    }
                    if (entryToCheck.availability == 2 && (entryToCheck.presence == 1 || entryToCheck.presence == 0)) {
                        foundAvailable = true;
                    }
                    if (entryToCheck.availability == 2 && entryToCheck.presence == 4) {
                        foundDnd = true;
                    }
                }
                // Precedence: any resource at availability 2 with presence 0 or 1 makes the
                // contact 2/1; otherwise any at 2 with presence 4 makes it 2/4; otherwise the
                // highest-priority resource is copied. Example: resource A at 2, away, priority
                // 10, and resource B at 2, dnd, priority 0, give 2/4 despite A's higher priority.
                if (!foundAvailable) {
                    if (!foundDnd) {
                        this.availability = selectedEntry.availability;
                        presence = selectedEntry.presence;
                    } else {
                        this.availability = 2;
                        presence = 4;
                    }
                } else {
                    this.availability = 2;
                    presence = 1;
                }
            } else {
                this.availability = availability;
                presence = parseShowStatus(show);
            }
        }
    }

    public boolean isRosterEditable() {
        // Determine if contact is editable in roster
        if ((network.equals("nimbuzz") && getContactKind() != 0) ||
                (!network.equals("nimbuzz") && !network.equals("widget") && availability == 2 && !deriveIsRosterOnly())) {
            return true;
        } else {
            return false;
        }
    }

    public int getContactKind() {
        // Return kind of contact based on subscription and availability/presence
        if (subscription == 3 || subscription == 1) {
            if (availability == 2 || availability == 7) {
                if (presence == 2 || presence == 3) {
                    return 2;
                }
                if (presence == 4) {
                    return 4;
                }
                return 1;
            }
            if (availability == 3) {
                return 5;
            }
        }
        return 0;
    }

    public boolean matchesAddress(String address) {
        // Remove resource part from address if present
        int slashIndex = address.indexOf("/");
        String targetAddress = address;
        if (slashIndex != -1) {
            targetAddress = address.substring(0, slashIndex);
        }
        return this.address.toLowerCase().equals(targetAddress.toLowerCase());
    }

    public boolean shouldShow(boolean forceShow) {
        // Filter contacts based on availability/network or force flag
        if (availability == 2 || forceShow || network.equals("skype") || network.equals("icq") ||
                network.equals("widget") && getContactKind() != 1) {
            return true;
        } else {
            return false;
        }
    }

    public static String toSafAddress(String address) {
        // Strip resource part if present
        int slashIndex = address.indexOf("/");
        String baseAddress = address;
        if (slashIndex != -1) {
            baseAddress = address.substring(0, slashIndex);
        }
        StringBuffer sb = new StringBuffer();
        if (baseAddress.indexOf("@") > -1) {
            int atIndex = baseAddress.indexOf("@");
            if (atIndex != -1) {
                String domainPart = baseAddress.substring(atIndex + 1);
                sb.append(baseAddress.substring(0, atIndex));
                sb.append("@saf.");
                sb.append(domainPart);
            }
        }
        return sb.toString();
    }

    public String getFullAddress() {
        // Return full address including resource if set
        if (resource != null && resource.length() > 0) {
            return address + "/" + resource;
        }
        return address;
    }

    public String getNickname() {
        return nickname;
    }

    public AccountEntry findResource(String resourceName) {
        // Find resource by name in resources vector
        if (resources != null) {
            int count = resources.size();
            for (int i = 0; i < count; i++) {
                AccountEntry entry = (AccountEntry) resources.elementAt(i);
                // A null resourceName never equals a stored name, so callers passing a
                // resource-less address get null.
                if (entry.resourceName.equals(resourceName)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public void setRosterName(String name) {
        // Update roster name and display name if no nickname set
        rosterName = name;
        // Display-name precedence is nickname, then roster name, then the name derived from the
        // address. setNickname applies the same order.
        if (nickname == null || nickname.length() == 0) {
            displayName = name;
        }
    }

    public static String getResourcePart(String input) {
        // Extract resource part from input string
        int slashIndex = input.indexOf("/");
        if (slashIndex != -1) {
            return input.substring(slashIndex + 1);
        }
        return null;
    }

    private int parseShowStatus(String show) {
        // Parse show string to presence code
        if (show != null) {
            if (show.toLowerCase().equals("away") || show.toLowerCase().equals("a")) {
                return 2;
            } else if (show.toLowerCase().equals("xa")) {
                return 3;
            } else if (show.toLowerCase().equals("dnd") || show.toLowerCase().equals("d")) {
                return 4;
            }
            return 1;
        }
        return 0;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public static String stripResource(String address) {
        // Remove resource part from address
        int slashIndex = address.indexOf("/");
        if (slashIndex != -1) {
            return address.substring(0, slashIndex);
        }
        return address;
    }

    public AccountEntry getDefaultResource() {
        return defaultResource;
    }

    public static String toNetworkLabel(String network) {
        // Map network code to label
        if (network.equals("aim")) return "AIM";
        if (network.equals("buzzaa")) return "Buzzaa";
        if (network.equals("buzznim")) return "Buzznim";
        if (network.equals("google") || network.equals("gtalk")) return "Google Talk";
        if (network.equals("icq")) return "ICQ";
        if (network.equals("xmpp")) return "Jabber";
        if (network.equals("msn") || network.equals("live")) return "MSN";
        if (network.equals("nimbuzz")) return "Nimbuzz";
        if (network.equals("yahoo")) return "Yahoo";
        if (network.equals("skype")) return "Skype";
        if (network.equals("hyves")) return "Hyves";
        if (network.equals("studivz")) return "StudiVZ";
        return network;
    }

    public boolean hasCapability(String name) {
        // Resources with availability 3 are skipped; with no resources the name is matched as a
        // substring of the caps text, and a null caps text never matches.
        if (resources != null && resources.size() > 0) {
            int count = resources.size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    AccountEntry entry = (AccountEntry) resources.elementAt(i);
                    if (entry.availability == 3) continue;
                    if (entry.hasCapability(name)) {
                        return true;
                    }
                }
                // Resources exist on this path, so the contact-level caps text is ignored even
                // when every resource is skipped for availability 3.
                return false;
            } else {
                return false;
            }
        } else {
            if (caps == null || caps.indexOf(name) == -1) {
                return false;
            }
            return true;
        }
    }

    /**
     * Inverse of the pending-action parsing in the constructor. Codes other than 0, 1 and 2 give
     * null.
     */
    public static String subscriptionActionToString(int action, boolean shortForm) {
        if (!shortForm) {
            switch (action) {
                case 0:
                    return "";
                case 1:
                    return "subscribe";
                case 2:
                    return "unsubscribe";
                default:
                    return null;
            }
        } else {
            switch (action) {
                case 0:
                    return "";
                case 1:
                    return "s";
                case 2:
                    return "u";
                default:
                    return null;
            }
        }
    }

    // Contact() - constructor
    public Contact(String address, String nickname, String subStr, String pendingActionStr, int availability, String[] groups) {
        // Defaults come first so every field is set even when address or the later arguments are
        // null. Availability defaults to 3 and the resource Vector starts with room for two
        // entries.
        this.nickname = "";
        network = "xmpp";
        networkLabel = "Jabber";
        this.availability = 3;
        resources = new Vector(2, 1);
        // A resource part becomes the first AccountEntry, and only the bare part is kept,
        // lowercased. A null address leaves address as "", and its display name then derives to
        // "".
        if (address != null) {
            int slashIndex = address.indexOf("/");
            if (slashIndex != -1) {
                String resPart = address.substring(slashIndex + 1);
                resources.addElement(new AccountEntry(this, resPart));
                this.address = address.substring(0, slashIndex).toLowerCase();
            } else {
                this.address = address.toLowerCase();
            }
        }
        if (nickname != null && nickname.length() > 0) {
            this.nickname = nickname;
            displayName = nickname;
        } else {
            deriveDisplayName();
        }

        // Determine network and real address based on domain
        if (!this.address.endsWith("@" + ChatController.getServerDomain())) {
            if (this.address.toLowerCase().indexOf("@widget") != -1 && this.address.endsWith(ChatController.getServerDomain())) {
                network = "widget";
            } else if (this.address.endsWith("@gmail.com") || this.address.endsWith("@gtalk.com") || this.address.endsWith("@googlemail.com")) {
                network = "gtalk";
            } else {
                String realAddr = null;
                if (this.address.indexOf("@") > -1 && this.address.endsWith("." + ChatController.getServerDomain())) {
                    int atIndex = this.address.indexOf("@") + 1;
                    if (atIndex > -1) {
                        int dotIndex = this.address.indexOf(".", atIndex);
                        if (dotIndex > atIndex) {
                            network = this.address.substring(atIndex, dotIndex);
                            realAddr = this.address.substring(0, this.address.indexOf("@"));
                        }
                    }
                    // One alias code is folded into another before the label lookup below.
                    if (network.equals("live")) {
                        network = "msn";
                    }
                }
                if (realAddr != null) {
                    realAddress = realAddr.replace('%', '@');
                }
            }
        } else {
            network = "nimbuzz";
        }
        networkLabel = toNetworkLabel(network);

        // Parse subscription state
        if (subStr != null) {
            // Both full and one-letter forms are accepted. Unrecognized text or null leaves
            // subscription at its int default of 0.
            if (!subStr.equals("none") && !subStr.equals("n")) {
                if (!subStr.equals("from") && !subStr.equals("f")) {
                    if (!subStr.equals("to") && !subStr.equals("t")) {
                        if (!subStr.equals("both") && !subStr.equals("b")) {
                            if (subStr.equals("remove") || subStr.equals("r")) {
                                subscription = 4;
                            }
                        } else {
                            subscription = 3;
                        }
                    } else {
                        subscription = 1;
                    }
                } else {
                    subscription = 2;
                }
            } else {
                subscription = 0;
            }
        }

        if (pendingActionStr != null) {
            if (pendingActionStr.equals("subscribe") || pendingActionStr.equals("s")) {
                pendingAction = 1;
            } else if (pendingActionStr.equals("unsubscribe") || pendingActionStr.equals("u")) {
                pendingAction = 2;
            }
        }
        // Passing 0 keeps the default availability of 3.
        if (availability != 0) {
            this.availability = availability;
        }
        if (groups != null) {
            this.groups = groups;
        }
    }

    public boolean canSendMessage() {
        // Can send message if network not null and not gateway network or contact is roster only
        if (network == null || isGatewayNetwork() && getContactKind() != 0) {
            return false;
        }
        return true;
    }

    public boolean isSameAddress(Contact other) {
        String otherAddress = other.address;
        // Like matchesAddress, but compares against another contact and strips a resource only
        // from that contact's address.
        int slashIndex = otherAddress.indexOf("/");
        if (slashIndex != -1) {
            otherAddress = otherAddress.substring(0, slashIndex);
        }
        return address.toLowerCase().equals(otherAddress.toLowerCase());
    }

    public void clearCaps(String address) {
        // An address without a resource finds no entry, so the contact-level caps are left
        // untouched.
        AccountEntry entry = findResource(getResourcePart(address));
        if (entry != null) {
            entry.caps = "";
        }
    }

    public boolean isNimbuzzAccount() {
        if (network.equals("nimbuzz") && getContactKind() != 0) {
            return true;
        }
        return false;
    }

    public boolean isGatewayNetwork() {
        // Exactly three network codes count as gateway networks.
        if (network.equals("nimbuzz") || network.equals("buzzaa") || network.equals("buzznim")) {
            return true;
        }
        return false;
    }

    /**
     * Inverse of the subscription parsing in the constructor. Unknown codes give null.
     */
    public static String subscriptionToString(int subType, boolean shortForm) {
        if (!shortForm) {
            switch (subType) {
                case 0:
                    return "none";
                case 1:
                    return "to";
                case 2:
                    return "from";
                case 3:
                    return "both";
                case 4:
                    return "remove";
                default:
                    return null;
            }
        } else {
            switch (subType) {
                case 0:
                    return "n";
                case 1:
                    return "t";
                case 2:
                    return "f";
                case 3:
                    return "b";
                case 4:
                    return "r";
                default:
                    return null;
            }
        }
    }

    public boolean isPendingSubscribe() {
        // True only when network is set, the network is not a gateway, and the bare address ends
        // with the server domain.
        if (network == null || isGatewayNetwork() || deriveIsRosterOnly()) {
            return false;
        }
        return true;
    }

    private void deriveDisplayName() {
        int percentIndex = address.indexOf("%");
        if (percentIndex != -1 && address.endsWith("." + ChatController.getServerDomain())) {
            displayName = address.substring(0, percentIndex);
            return;
        }
        int atIndex = address.indexOf("@");
        if (atIndex != -1) {
            displayName = address.substring(0, atIndex);
            return;
        }
        displayName = address;
    }

    public boolean deriveIsRosterOnly() {
        String bareAddress = stripResource(address);
        // True for non-gateway contacts whose bare address lies outside the server domain.
        if (bareAddress != null && !isGatewayNetwork() && !bareAddress.endsWith(ChatController.getServerDomain())) {
            return true;
        }
        return false;
    }

    public void setNickname(String name) {
        // An empty or null nickname falls back to the roster name, or to the address-derived name
        // when no roster name was ever set.
        nickname = name;
        if (name != null && name.length() > 0) {
            displayName = name;
        } else if (rosterName == null) {
            deriveDisplayName();
        } else {
            displayName = rosterName;
        }
    }

    public void createDefaultResource() {
        // Replaces any earlier default resource. It is kept apart from the resources Vector and is
        // not used by the presence aggregation.
        defaultResource = new AccountEntry(this);
    }
}
