/*
 * Checks putBounded on a full table: 26 distinct keys leave 25 entries and the oldest key is
 * dropped. Putting an existing key again keeps its old value, and keys() runs from oldest to
 * newest, also after a removal.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import org.junit.Test;

public class BoundedHashtableTest {

    @Test
    public void putBoundedEvictsTheOldestAndKeepsAnExistingKey() {
        BoundedHashtable table = new BoundedHashtable();
        for (int i = 0; i < 25; i++) {
            table.putBounded("k" + i, "v" + i);
        }
        table.putBounded("k3", "changed");
        assertEquals("v3", table.get("k3"));
        table.putBounded("k25", "v25");
        assertEquals(25, table.size());
        assertFalse(table.containsKey("k0"));
        Enumeration keys = table.keys();
        assertEquals("k1", keys.nextElement());
        table.remove("k1");
        assertEquals("k2", table.keys().nextElement());
        assertTrue(table.containsKey("k25"));
    }
}
