/*
 * Builds and reads XMPP message stanzas on top of XmlElement. Constructors set the to attribute
 * and a body child, and the multi-recipient constructor adds an addresses block. Getters scan the
 * child list for body, chat-state and delay elements. Type and chat-state codes are shared in both
 * directions: setType and getType use 1 to 5, and setChatState and getChatState use 11 to 15.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class MessageStanza extends XmlElement {
    public MessageStanza() {
        this(null);
    }

    public MessageStanza(String to) {
        this(to, null);
    }

    public MessageStanza(XmlElement parent, Hashtable attrs) {
        super(parent, attrs);
    }

    public MessageStanza(String to, String body) {
        if (to != null) {
            setAttribute("to", to);
        }
        if (body != null) {
            setBody(body);
        }
    }

    public MessageStanza(String[] recipients, String body, String exclude) {
        setAttribute("to", exclude);
        XmlElement addresses = new XmlElement("addresses", null, null);
        addresses.setAttribute("xmlns", "http://jabber.org/protocol/address");
        int i = 0;
        while (i < recipients.length) {
            XmlElement address = new XmlElement("address", null, null);
            if (i != 0) {
                address.setAttribute("type", "bcc");
            } else {
                address.setAttribute("type", "to");
            }
            address.setAttribute("jid", recipients[i]);
            addresses.addChild(address);
            i++;
        }
        addChild(addresses);
        if (body != null) {
            setBody(body);
        }
    }

    /**
     * Returns the stamp of the first x child in the jabber:x:delay namespace, or null if there is
     * none.
     */
    public String getDelayStamp() {
        XmlElement xElement;
        Vector children = getChildren();
        if (children != null) {
            int count = children.size();
            for (int i = 0; i < count; i++) {
                xElement = (XmlElement) children.elementAt(i);
                if (xElement.getName().equals("x")) {
                    String namespace = xElement.getAttribute("xmlns");
                    if (namespace != null && namespace.equals("jabber:x:delay")) {
                        return xElement.getAttribute("stamp");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the text of the first body child, or an empty string, not null, when no body exists.
     */
    public String getBody() {
        if (children != null) {
            int childCount = children.size();
            int i = 0;
            while (i < childCount) {
                XmlElement xElement = (XmlElement) children.elementAt(i);
                if (xElement.getName().equals("body")) {
                    return xElement.getText();
                }
                i++;
            }
        }
        return "";
    }

    /**
     * Linear scan that returns the first child with the given name, or null.
     */
    public XmlElement getChild(String name) {
        if (children != null) {
            int count = children.size();
            for (int i = 0; i < count; i++) {
                XmlElement child = (XmlElement) children.elementAt(i);
                if (child.getName().equals(name)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Tests for the state elements in a fixed order: active, composing, paused, inactive, gone.
     * The first one found wins, and -1 means none.
     */
    public int getChatState() {
        if (getChild("active") != null) {
            return 11;
        }
        if (getChild("composing") != null) {
            return 12;
        }
        if (getChild("paused") != null) {
            return 13;
        }
        if (getChild("inactive") != null) {
            return 14;
        }
        if (getChild("gone") != null) {
            return 15;
        }
        return -1;
    }

    /**
     * A missing type, normal, or any unknown value all map to 1.
     */
    public int getType() {
        String typeStr = getAttribute("type");
        if (typeStr == null || typeStr.equals("normal")) {
            return 1;
        }
        if (typeStr.equals("chat")) {
            return 2;
        }
        if (typeStr.equals("groupchat")) {
            return 3;
        }
        if (typeStr.equals("headline")) {
            return 4;
        }
        if (typeStr.equals("error")) {
            return 5;
        }
        return 1;
    }

    /**
     * An unknown code leaves the type attribute unchanged.
     */
    public void setType(int type) {
        String typeStr = null;
        switch (type) {
            case 1:
                typeStr = "normal";
                break;
            case 2:
                typeStr = "chat";
                break;
            case 3:
                typeStr = "groupchat";
                break;
            case 4:
                typeStr = "headline";
                break;
            case 5:
                typeStr = "error";
                break;
        }
        if (typeStr != null) {
            setAttribute("type", typeStr);
        }
    }

    public void setChatState(int state) {
        String stateStr = null;
        switch (state) {
            case 11:
                stateStr = "active";
                break;
            case 12:
                stateStr = "composing";
                break;
            case 13:
                stateStr = "paused";
                break;
            case 14:
                stateStr = "inactive";
                break;
            case 15:
                stateStr = "gone";
                break;
        }
        if (stateStr != null) {
            XmlElement stateElement = new XmlElement(stateStr, null, null);
            stateElement.setAttribute("xmlns", "http://jabber.org/protocol/chatstates");
            addChild(stateElement);
        }
    }

    public void setBody(String bodyText) {
        XmlElement bodyElement = new XmlElement("body", null, null);
        bodyElement.setText(bodyText);
        addChild(bodyElement);
    }

    public String getName() {
        return "message";
    }

    public String getFrom() {
        return getAttribute("from");
    }
}
