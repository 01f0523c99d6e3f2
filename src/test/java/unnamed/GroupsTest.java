/*
 * Drives the phone through creating a group with one chosen member, renaming it and deleting it.
 * After each step it checks both the screen and the roster push received by a second client logged
 * in as the same account. Every key sequence relies on the menu order shown. The server is stopped
 * in finally, so a failed wait can't leave it running.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import standin.Server;

/** Issue 12, job 7: a new group with chosen members, renamed, deleted; each a roster update. */
public class GroupsTest {
    @Test
    public void groupIsCreatedRenamedAndDeleted() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob", "carol");
            RoomSteps.logInAlice();
            // The roster items that the phone's group edits produce are awaited on this client.
            TestXmppClient alice = RosterSteps.aliceAgain(server);
            RosterSteps.contactsMenu(1);
            Phone.type("Work");
            Phone.waitFor("Select the contacts in this group");
            // DOWN skips the first contact so that FIRE ticks the second one, and LEFT_SOFT
            // confirms the selection.
            Phone.press(Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT); // carol
            alice.waitFor("<item jid=\"carol@localhost\" subscription=\"both\"><group>Work</group>", 10000);
            Phone.waitFor("Work (0/1)");

            // the group's row (1), its menu, Other actions, Rename group
            Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
            Phone.type("Job");
            alice.waitFor("<group>Job</group>", 10000);
            Phone.waitFor("Job (0/1)");

            Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.waitFor("'Job'?");
            Phone.press(Phone.LEFT_SOFT);
            // With no group element the item is written self-closed, so this wait proves carol is
            // in no group any more.
            alice.waitFor("<item jid=\"carol@localhost\" subscription=\"both\"/>", 10000);
            Phone.waitFor("All (0/2)");
            assertFalse(Phone.screen().contains("Job"));
        } finally {
            server.stop();
        }
    }
}
