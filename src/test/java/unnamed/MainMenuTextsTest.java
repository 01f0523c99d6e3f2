/*
 * Asserts that every text id used by the roster's main menu and its directly opened submenus
 * resolves to a non-empty text through ChatController.loadText. The phone is started once for the
 * class, before any lookup, because the texts need the emulator's device. The ids are then looked
 * up in order, and the first missing one fails with its number.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The roster's main menu (RosterScreen.rebuildMenu) and the submenus it opens directly (entries 1, 3,
 * 8 and 100 in RosterScreen.onMenuChoice) show their labels through ChatController.loadText. Each
 * id they use must find a text in the resource files.
 */
public class MainMenuTextsTest {

    /** ChatController's fonts need the emulator's device, so the program runs as on the phone. */
    @BeforeClass
    public static void startPhone() throws Exception {
        // No server options are given, so no server runs; only the texts are read.
        Phone.start();
    }

    @Test
    public void everyIdTheMainMenuUsesHasAText() {
        int[] ids = {
            // main menu entries
            RosterScreen.ID_1038, RosterScreen.ID_4048, RosterScreen.ID_4079, RosterScreen.ID_1005,
            RosterScreen.ID_4073, RosterScreen.ID_1062, RosterScreen.ID_1082, RosterScreen.ID_1023,
            RosterScreen.ID_1020,
            // contact management, settings, status and messages submenus with their titles
            RosterScreen.ID_4001, RosterScreen.ID_4003, RosterScreen.ID_508,
            RosterScreen.ID_4062, RosterScreen.ID_4025, RosterScreen.ID_4061, RosterScreen.ID_504,
            RosterScreen.ID_4080, RosterScreen.ID_4081, RosterScreen.ID_4082,
            RosterScreen.ID_4027, RosterScreen.ID_4028, RosterScreen.ID_4094, RosterScreen.ID_4008,
            RosterScreen.ID_4090, RosterScreen.ID_505,
        };
        // An id that the menus start using has to be added to this array, or the test won't check
        // it.
        for (int i = 0; i < ids.length; i++) {
            String text = ChatController.loadText(ids[i]);
            // A null and an empty string both count as a missing text.
            assertTrue("no text for id " + ids[i], text != null && text.length() > 0);
        }
    }
}
