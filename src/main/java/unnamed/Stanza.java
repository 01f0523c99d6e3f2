/*
 * Implementations get three parser events in turn, and the attributes come as an untyped
 * Hashtable.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Receives the XML parser's callbacks: a start tag with its attributes, character data, and an
 * end tag.
 */
public interface Stanza {
    void startElement(String tag, Hashtable attrs);

    void feed(String content);

    void endElement(String tag);
}
