/*
 * Builds a tree of elements, each with a name, an optional attribute table, optional text and a
 * child Vector created on first use, and writes it out by a depth-first walk in write. A parsed
 * tree links upward through the constructor's parent and downward only through addChild, which
 * callers must call on their own. Null fields mean absent (no attributes, no text, no children),
 * and both lookups and writing test for null rather than for empty collections.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XML element: name, attributes, child elements and text, written out as XML text. Subclasses
 * (IqStanza, MessageStanza, PresenceStanza) give their name through getName().
 */
public class XmlElement {

    /** 1 while short element and attribute names are used (setMode), else 0. */
    public static int compactMode;

    private String name;

    private XmlElement parent;

    /**
     * Null until a constructor or setAttribute supplies a table; write then prints no attributes.
     */
    private Hashtable attributes;

    /** Child elements; null until the first one is added. */
    protected Vector children;

    /**
     * Null means no text, and appendText then starts from the first piece rather than from "null".
     */
    private String text;

    public XmlElement() {
    }

    public XmlElement(XmlElement parent, Hashtable attrs) {
        this(null, parent, attrs);
    }

    /** The parent is only remembered here; the child is added to it by addChild. */
    public XmlElement(String name, XmlElement parent, Hashtable attrs) {
        this.name = name;
        this.parent = parent;
        this.attributes = attrs;
    }

    public static void setMode(int mode) {
        compactMode = mode;
    }

    public String getName() {
        return name;
    }

    public XmlElement getParent() {
        return parent;
    }

    public String getAttribute(String key) {
        return attributes == null ? null : (String) attributes.get(key);
    }

    /** A null value sets nothing. */
    public void setAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new Hashtable();
        }
        // The table is created even for a null value, so getAttribute then returns null from an
        // empty table.
        if (value != null) {
            attributes.put(key, value);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void appendText(String more) {
        // Gathers text that arrives in several pieces: "ab" then "c" gives "abc".
        text = text == null ? more : text + more;
    }

    public void addChild(XmlElement child) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
    }

    /** All child elements, or null when there are none. */
    public Vector getChildren() {
        // Returns the live Vector, not a copy, so changing it changes this element.
        return children;
    }

    public Vector getChildElements() {
        return children;
    }

    /** The child elements with this name, or null when there are none. */
    public Vector getChildren(String childName) {
        // Matches keep the order in which the children were added.
        Vector found = null;
        for (int i = 0; children != null && i < children.size(); i++) {
            XmlElement child = (XmlElement) children.elementAt(i);
            if (child.getName().equals(childName)) {
                if (found == null) {
                    found = new Vector();
                }
                found.addElement(child);
            }
        }
        return found;
    }

    public Vector getChildrenNamed(String childName) {
        return getChildren(childName);
    }

    /** The item children (roster exchange). */
    public Vector getItems() {
        return getChildren("item");
    }

    public XmlElement getChild(String childName) {
        // Returns the first match in order of addition; later children with the same name are not
        // reached.
        for (int i = 0; children != null && i < children.size(); i++) {
            XmlElement child = (XmlElement) children.elementAt(i);
            if (child.getName().equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public XmlElement getFirstChild() {
        return children == null || children.size() == 0 ? null : (XmlElement) children.elementAt(0);
    }

    public String toString() {
        StringBuffer out = new StringBuffer();
        write(out);
        return out.toString();
    }

    public byte[] toBytes() {
        String xml = toString();
        try {
            return xml.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return xml.getBytes();
        }
    }

    private void write(StringBuffer out) {
        out.append('<').append(getName());
        if (attributes != null) {
            // Attributes come out in the Hashtable's enumeration order, which need not be the
            // order they were set.
            for (Enumeration keys = attributes.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                out.append(' ').append(key).append("=\"");
                escape((String) attributes.get(key), out);
                out.append('"');
            }
        }
        // With neither text nor children the element closes itself, as in <presence/>; an empty
        // but non-null text or child Vector still gives open and close tags.
        if (text == null && children == null) {
            out.append("/>");
            return;
        }
        out.append('>');
        // Text is written before every child, so text that lay between children in the input comes
        // out ahead of them all.
        if (text != null) {
            escape(text, out);
        }
        for (int i = 0; children != null && i < children.size(); i++) {
            ((XmlElement) children.elementAt(i)).write(out);
        }
        out.append("</").append(getName()).append('>');
    }

    /**
     * Callers pass most texts through ChatController.escapeXml first, so an '&' that already starts
     * an entity reference (such as "&lt;" or "&#38;") is kept; any other '&', and '<', '>', '"',
     * is escaped.
     */
    private static void escape(String value, StringBuffer out) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '"') {
                out.append("&quot;");
            } else if (c == '&' && !isEntity(value, i)) {
                out.append("&amp;");
            } else {
                out.append(c);
            }
        }
    }

    private static boolean isEntity(String value, int amp) {
        // The ';' must lie 2 to 10 characters after the '&': "&lt;" has it at offset 3 and passes,
        // while "&;" (offset 1) and a missing ';' (-1) fail.
        int end = value.indexOf(';', amp);
        if (end <= amp + 1 || end > amp + 10) {
            return false;
        }
        // Only letters, digits and '#' may come between; in "a & b;" a space follows the '&', so
        // it becomes "&amp;".
        for (int i = amp + 1; i < end; i++) {
            char c = value.charAt(i);
            if (!(c == '#' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }
}
