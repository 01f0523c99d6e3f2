/*
 * Checks how a contact's presence state is worked out without a server: kind builds a contact with
 * a given subscription, feeds it presences and returns its state number. The two tests compare
 * that number for single presences and for several resources. Phone.start must run once before any
 * contact is built, which the BeforeClass method does.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 12, the presence rules the roster rests on: a show value gives the contact's state (kind 1
 * online, 2 away, 4 busy, 5 offline; the list draws the away icon for 2 and dnd for 4), a contact
 * without a subscription to the user shows no state (0), and of several resources an available one
 * wins over a busy one, which wins over the one with the highest priority.
 */
public class PresenceStatesTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start(); // the program's classes need the device
    }

    /**
     * Takes the presences as a flat list of four values each: resource, an integer code, show
     * (null for none), and the integer the priority cases vary. A list whose length is not a
     * multiple of four ends in ArrayIndexOutOfBoundsException, and a value of the wrong type ends
     * in ClassCastException.
     */
    static int kind(String subscription, Object... presences) {
        Contact c = new Contact("bob@localhost", null, subscription, null, 0, null);
        for (int i = 0; i < presences.length; i += 4) {
            c.updateResource((String) presences[i], (Integer) presences[i + 1], (String) presences[i + 2], (Integer) presences[i + 3]);
        }
        return c.getContactKind();
    }

    @Test
    public void showValuesGiveTheStates() {
        assertEquals(5, kind("both"));
        assertEquals(1, kind("both", "bob@localhost/a", 2, null, 0));
        assertEquals(1, kind("to", "bob@localhost/a", 2, "chat", 0));
        assertEquals(2, kind("both", "bob@localhost/a", 2, "away", 0));
        assertEquals(2, kind("both", "bob@localhost/a", 2, "xa", 0));
        assertEquals(4, kind("both", "bob@localhost/a", 2, "dnd", 0));
        // The second update of the same resource, with code 3, is what counts, so the contact ends
        // offline (5).
        assertEquals(5, kind("both", "bob@localhost/a", 2, null, 0, "bob@localhost/a", 3, null, 0));
        assertEquals(0, kind("from", "bob@localhost/a", 2, null, 0));
    }

    @Test
    public void availableBeatsBusyBeatsPriority() {
        assertEquals(1, kind("both", "bob@localhost/a", 2, "dnd", 5, "bob@localhost/b", 2, null, 1));
        assertEquals(4, kind("both", "bob@localhost/a", 2, "away", 5, "bob@localhost/b", 2, "dnd", 1));
        assertEquals(2, kind("both", "bob@localhost/a", 2, "away", 5, "bob@localhost/b", 3, null, 1));
        assertEquals(2, kind("both", "bob@localhost/a", 2, "away", -1));
    }
}
