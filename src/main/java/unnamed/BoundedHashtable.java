/*
 * Caps a Hashtable at maxSize entries, 25 by default, by evicting the earliest-added key. keyOrder
 * records insertion order. putBounded keeps the two in step, and keys() and remove() read and
 * update that same Vector, so enumeration follows insertion order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BoundedHashtable extends Hashtable {

    public int maxSize;
    public Vector keyOrder;

    public Enumeration keys() {
        return keyOrder.elements();
    }

    public Object remove(Object key) {
        Object removedValue = super.remove(key);
        keyOrder.removeElement(key);
        return removedValue;
    }

    public BoundedHashtable() {
        keyOrder = new Vector();
        maxSize = 25;
    }

    public void putBounded(Object key, Object value) {
        // Add key-value pair only if key does not exist
        if (!containsKey(key)) {
            // When full, index 0 of keyOrder is the oldest key, so with maxSize 25 the 26th
            // distinct key evicts the first. An existing key is never replaced.
            if (size() >= maxSize) {
                // Remove oldest key if max size reached
                try {
                    Object oldestKey = keyOrder.elementAt(0);
                    if (oldestKey != null) {
                        remove(oldestKey);
                    }
                } catch (Exception ignored) {
                }
            }
            put(key, value);
            keyOrder.addElement(key);
        }
    }
}
