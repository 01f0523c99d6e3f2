/*
 * Wraps an XMPP iq element and reads its id, from, type and query child.
 */
package unnamed;

import java.util.Hashtable;

public class IqStanza extends XmlElement {
    public String getName() {
        return "iq";
    }

    public IqStanza() {
    }

    public IqStanza(XmlElement parent, Hashtable attrs) {
        super(parent, attrs);
    }

    public String getId() {
        return getAttribute("id");
    }

    public int getIqType() {
        String type = getAttribute("type");
        // Maps get, set, result and error to 1 through 4; a missing or other type gives -1.
        return type != null ? type.equals("get") ? 1 : type.equals("set") ? 2 : type.equals("result") ? 3 : type.equals("error") ? 4 : -1 : -1;
    }

    public String getFrom() {
        return getAttribute("from");
    }

    public XmlElement getQuery() {
        return getChild("query");
    }
}
