/*
 * Prepares roster state from a second alice session and drives the roster menus with fixed key
 * sequences. The counts assume the menus' current order, so a change in that order needs the
 * counts here changed too.
 */
package unnamed;

import standin.Server;

/** Steps the roster tests share (issue 12); users come from RoomSteps.contactsOfAlice. */
final class RosterSteps {
    private RosterSteps() {
    }

    /** Alice puts the user (already her contact) into the group, from a test client. */
    static void group(Server server, String user, String group) throws Exception {
        try (TestXmppClient alice = aliceAgain(server)) {
            // A roster set lists all of an item's groups, so this replaces the user's groups with
            // the one given rather than adding to them.
            alice.iq("set", null, "<query xmlns='jabber:iq:roster'><item jid='" + user + "@localhost'><group>" + group
                    + "</group></item></query>");
        }
    }

    /** Another session of alice's: it gets the roster pushes that the program's changes cause. */
    static TestXmppClient aliceAgain(Server server) throws Exception {
        // No presence is sent; the caller closes the client.
        TestXmppClient alice = new TestXmppClient("127.0.0.1", server.xmppPort());
        alice.login("alice", "secret");
        return alice;
    }

    /** Menu › Contacts › entry 0 (Add new contact) or 1 (Add new group). */
    static void contactsMenu(int entry) throws Exception {
        // Opens the menu and moves four entries down, to Contacts.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("Add new group");
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /**
     * From the roster, selection on row 0: the contact on the row given, Other actions, then entry
     * 0 (Contact info), 1 (Delete contact) or 2 (Send contacts).
     */
    static void otherActions(int row, int entry) throws Exception {
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        // FIRE opens the chosen contact's actions; UP, FIRE then picks Other actions.
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        Phone.waitFor("Contact info");
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }
}
