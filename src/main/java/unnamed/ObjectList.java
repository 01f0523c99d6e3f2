/*
 * Growable array of objects. add enlarges the backing array by growthPercent of its length when it
 * is full, and copyTo copies the filled part out.
 */
package unnamed;

public class ObjectList {
    private Object[] items;
    private int size;
    private int growthPercent;

    public void add(Object obj) {
        if (size >= items.length) {
            // The default setup, capacity 10 at 75 percent, grows from 10 to 17. When integer
            // division adds nothing, for example with length 1, the array still grows by one.
            int newLen = items.length + items.length * growthPercent / 100;
            if (newLen == items.length) {
                newLen = items.length + 1;
            }
            Object[] newItems = new Object[newLen];
            System.arraycopy(items, 0, newItems, 0, size);
            items = newItems;
        }
        items[size++] = obj;
    }

    public Object[] copyTo(Object[] dest) {
        // dest must hold at least size elements. Slots beyond size are left as they were.
        System.arraycopy(items, 0, dest, 0, size);
        return dest;
    }

    public ObjectList(int initialCapacity, int growthPercent) {
        items = new Object[initialCapacity];
        this.growthPercent = growthPercent;
    }

    public ObjectList() {
        this(10, 75);
    }

    public int count() {
        return size;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(size * 23);
        int i = 0;
        buffer.append(super.toString()).append('{').append('\n');
        while (i < size) {
            buffer.append(items[i]).append('\n');
            i++;
        }
        buffer.append('}');
        return buffer.toString();
    }
}
