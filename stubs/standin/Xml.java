/*
 * Builds, serializes and parses element trees for the server's stanzas. Each element keeps its
 * attributes in insertion order, a list of children and one text buffer. The set and add methods
 * return the element so calls can be chained, while addChild returns the new child. write escapes
 * the five predefined entities and can emit just a start tag, which the binding uses to wrap the
 * queued stanzas it appends before its own closing tag. The Parser reads one character at a time
 * with one character of lookahead and counts characters against a limit that next() resets for
 * each stanza, and parse sets that limit to the string length plus one so a whole string always
 * fits. decode turns entities and numeric references back into characters and leaves malformed
 * ones as written.
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in XMPP server (see Server): a small XML element tree with a serializer, and
 * a reader that takes an XMPP stream apart into its header and its top-level stanzas. Names are
 * kept as written (qualified, e.g. "stream:features"); text of mixed content is kept in one piece.
 */
final class Xml {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Xml> children = new ArrayList<>();
    final StringBuilder text = new StringBuilder();

    Xml(String name) {
        this.name = name;
    }

    /** Builder: sets an attribute (a null value sets nothing) and returns this element. */
    Xml set(String key, String value) {
        if (value != null) {
            attrs.put(key, value);
        }
        return this;
    }

    /** Builder: appends a child and returns this element. */
    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    /** Builder: appends a new child element holding the given text (if any); returns the child. */
    Xml addChild(String childName, String childText) {
        Xml c = new Xml(childName);
        if (childText != null) {
            c.text.append(childText);
        }
        children.add(c);
        return c;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    String text() {
        return text.toString();
    }

    /** First child with the given name, or null. */
    Xml child(String childName) {
        for (Xml c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    /** Text of the first child with that name, or null when there is no such child. */
    String childText(String childName) {
        Xml c = child(childName);
        return c == null ? null : c.text().trim();
    }

    /** First child whose xmlns starts with the given prefix (any name), or null. */
    Xml childNs(String nsPrefix) {
        for (Xml c : children) {
            String ns = c.attr("xmlns");
            if (ns != null && ns.startsWith(nsPrefix)) {
                return c;
            }
        }
        return null;
    }

    /** A deep copy. */
    Xml copy() {
        Xml c = new Xml(name);
        c.attrs.putAll(attrs);
        c.text.append(text);
        for (Xml k : children) {
            c.children.add(k.copy());
        }
        return c;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        write(b, true);
        return b.toString();
    }

    /** Serializes; with close false only the start tag (for the stream header). */
    void write(StringBuilder b, boolean close) {
        b.append('<').append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            b.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (!close) {
            b.append('>');
            return;
        }
        if (text.length() == 0 && children.isEmpty()) {
            b.append("/>");
            return;
        }
        b.append('>').append(escape(text.toString()));
        for (Xml c : children) {
            c.write(b, true);
        }
        b.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(ch);
            }
        }
        return b.toString();
    }

    /** Parses one complete element from a string (e.g. an HTTP body); null if there is none. */
    static Xml parse(String s) throws IOException {
        Parser p = new Parser(new StringReader(s), s.length() + 1);
        return p.element(false);
    }

    /**
     * Reads an XMPP stream: the first call returns the stream header (an element whose name is
     * "stream:stream", children not read), every further call one complete top-level stanza;
     * null when the stream is closed (end tag or end of input). Throws when one stanza exceeds
     * the size limit.
     */
    static final class Parser {
        private final Reader in;
        private final int limit;
        private int peeked = -2;
        private int count;

        Parser(Reader in, int limit) {
            this.in = in;
            this.limit = limit;
        }

        private int read() throws IOException {
            int c;
            if (peeked != -2) {
                c = peeked;
                peeked = -2;
            } else {
                c = in.read();
            }
            if (c >= 0 && ++count > limit) {
                throw new IOException("stanza too large");
            }
            return c;
        }

        private int peek() throws IOException {
            if (peeked == -2) {
                peeked = in.read();
            }
            return peeked;
        }

        /** The stream header first, then the next top-level stanza; null at the end. */
        Xml next() throws IOException {
            count = 0;
            return element(true);
        }

        /**
         * Skips text, prolog and comments, then reads an element. In stream mode the stream
         * header is returned after its start tag, and the closing stream tag ends the input.
         */
        Xml element(boolean stream) throws IOException {
            while (true) {
                int c = read();
                if (c < 0) {
                    return null;
                }
                if (c != '<') {
                    continue;
                }
                int n = peek();
                if (n == '?' || n == '!') {
                    skipPast(n == '?' ? "?>" : ">");
                    continue;
                }
                if (n == '/') {
                    skipPast(">");
                    return null; // </stream:stream> (or a stray end tag)
                }
                boolean[] empty = new boolean[1];
                Xml e = startTag(empty);
                if (stream && e.name.equals("stream:stream")) {
                    return e;
                }
                if (!empty[0]) {
                    content(e);
                }
                return e;
            }
        }

        /** Reads name and attributes after '<'; sets empty[0] for a self-closing tag. */
        private Xml startTag(boolean[] empty) throws IOException {
            Xml e = new Xml(token());
            while (true) {
                int c = read();
                if (c < 0) {
                    throw new IOException("end of input in a tag");
                }
                if (c == '>') {
                    return e;
                }
                if (c == '/') {
                    empty[0] = true;
                    continue;
                }
                if (Character.isWhitespace(c)) {
                    continue;
                }
                peeked = c;
                count--;
                String key = token();
                int q = read();
                while (q >= 0 && q != '"' && q != '\'') {
                    q = read(); // skips '=' and blanks
                }
                if (q < 0) {
                    throw new IOException("end of input in an attribute");
                }
                StringBuilder v = new StringBuilder();
                for (int d = read(); d != q; d = read()) {
                    if (d < 0) {
                        throw new IOException("end of input in an attribute");
                    }
                    v.append((char) d);
                }
                e.attrs.put(key, decode(v.toString()));
            }
        }

        /** A name: everything up to blank, '=', '/', '>'. */
        private String token() throws IOException {
            StringBuilder b = new StringBuilder();
            while (true) {
                int c = peek();
                if (c < 0 || Character.isWhitespace(c) || c == '=' || c == '/' || c == '>') {
                    return b.toString();
                }
                b.append((char) read());
            }
        }

        /** Reads text and children up to the element's end tag. */
        private void content(Xml e) throws IOException {
            StringBuilder t = new StringBuilder();
            while (true) {
                int c = read();
                if (c < 0) {
                    throw new IOException("end of input in <" + e.name + ">");
                }
                if (c != '<') {
                    t.append((char) c);
                    continue;
                }
                int n = peek();
                if (n == '/') {
                    skipPast(">");
                    e.text.append(decode(t.toString()));
                    return;
                }
                if (n == '!' || n == '?') { // comments and processing instructions (no CDATA is sent)
                    skipPast(n == '?' ? "?>" : ">");
                    continue;
                }
                boolean[] empty = new boolean[1];
                Xml child = startTag(empty);
                if (!empty[0]) {
                    content(child);
                }
                e.children.add(child);
            }
        }

        private void skipPast(String end) throws IOException {
            StringBuilder b = new StringBuilder();
            while (!endsWith(b, end)) {
                int c = read();
                if (c < 0) {
                    return;
                }
                b.append((char) c);
                if (b.length() > end.length()) {
                    b.deleteCharAt(0);
                }
            }
        }

        private static boolean endsWith(StringBuilder b, String s) {
            int n = b.length() - s.length();
            return n >= 0 && b.indexOf(s, n) == n;
        }
    }

    /** Replaces the five predefined entities and character references. */
    static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int semi = ch == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0 || semi - i > 10) {
                b.append(ch);
                continue;
            }
            String ent = s.substring(i + 1, semi);
            String rep = null;
            switch (ent) {
                case "lt": rep = "<"; break;
                case "gt": rep = ">"; break;
                case "amp": rep = "&"; break;
                case "quot": rep = "\""; break;
                case "apos": rep = "'"; break;
                default:
                    try {
                        if (ent.startsWith("#x")) {
                            rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
                        } else if (ent.startsWith("#")) {
                            rep = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
                        }
                    } catch (IllegalArgumentException ex) {
                        rep = null;
                    }
            }
            if (rep == null) {
                b.append(ch);
            } else {
                b.append(rep);
                i = semi;
            }
        }
        return b.toString();
    }
}
