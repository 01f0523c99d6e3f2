/*
 * Reads and writes presence stanzas on top of XmlElement, mapping small integer codes to and from
 * the type attribute and the show child. Every accessor checks the static XmlElement.compactMode:
 * with value 1 it uses short names such as "t", "s" and "p", otherwise the full XMPP names. That
 * flag is global, so the value current at each call picks the names written and looked up. A
 * stanza written under one setting is looked up under other names when the setting changes.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Presence stanza that writes full XMPP names, or short names when compactMode is 1.
 */
public class PresenceStanza extends XmlElement {

	public PresenceStanza() {
		this(null, null);
	}

	public PresenceStanza(XmlElement parent, Hashtable attrs) {
		super(parent, attrs);
	}

	public void setTo(String to) {
		this.setAttribute("to", to);
	}

	public String getFrom() {
		if (XmlElement.compactMode != 1) {
			return this.getAttribute("from");
		} else {
			return this.getAttribute("f");
		}
	}

	// type codes: 1 error, 2 available, 3 unavailable, 4 probe,
	// 5 subscribe, 6 unsubscribe, 7 subscribed, 8 unsubscribed
	public int getType() {
		// A missing attribute or an unknown value gives 2. For example, "t" set to "sd" gives 7,
		// and "type" set to "error" gives 1.
		if (XmlElement.compactMode != 1) {
			String type = this.getAttribute("type");
			if (type == null || type.equals("available"))
				return 2;
			else if (type.equals("unavailable"))
				return 3;
			else if (type.equals("probe"))
				return 4;
			else if (type.equals("subscribe"))
				return 5;
			else if (type.equals("unsubscribe"))
				return 6;
			else if (type.equals("subscribed"))
				return 7;
			else if (type.equals("unsubscribed"))
				return 8;
			else if (type.equals("error"))
				return 1;
		} else {
			String type = this.getAttribute("t");
			if (type == null || type.equals("a"))
				return 2;
			else if (type.equals("u"))
				return 3;
			else if (type.equals("p"))
				return 4;
			else if (type.equals("s"))
				return 5;
			else if (type.equals("us"))
				return 6;
			else if (type.equals("sd"))
				return 7;
			else if (type.equals("usd"))
				return 8;
			else if (type.equals("e"))
				return 1;
		}
		return 2;
	}

	/**
	 * Codes 3 to 8 set the attribute. Code 2 writes nothing, since a missing attribute already
	 * reads back as 2, and code 1 and any other code also write nothing.
	 */
	public void setType(int type) {
		String value = null;
		if (XmlElement.compactMode != 1) {
			switch (type) {
			case 3:
				value = "unavailable";
				break;
			case 4:
				value = "probe";
				break;
			case 5:
				value = "subscribe";
				break;
			case 6:
				value = "unsubscribe";
				break;
			case 7:
				value = "subscribed";
				break;
			case 8:
				value = "unsubscribed";
				break;
			}
			if (value != null) {
				this.setAttribute("type", value);
			}
		} else {
			switch (type) {
			case 3:
				value = "u";
				break;
			case 4:
				value = "p";
				break;
			case 5:
				value = "s";
				break;
			case 6:
				value = "us";
				break;
			case 7:
				value = "sd";
				break;
			case 8:
				value = "usd";
				break;
			}
			if (value != null) {
				this.setAttribute("t", value);
			}
		}
	}

	public String getShow() {
		if (XmlElement.compactMode != 1) {
			return this.getChildText("show");
		} else {
			return this.getChildText("s");
		}
	}

	public String getName() {
		// The element name follows the mode, giving "p" in compact mode and "presence" otherwise.
		if (XmlElement.compactMode == 1) {
			return "p";
		} else
			return "presence";
	}

	/**
	 * Returns the text of the first child with that name, or "" when there are no children or no
	 * match.
	 */
	private String getChildText(String name) {
		if (this.children != null) {
			for (int i = 0; i < this.children.size(); i++) {
				XmlElement element = (XmlElement) this.children.elementAt(i);
				if (element.getName().equals(name)) {
					return element.getText();
				}
			}
		}
		return "";
	}

	// show codes: 1 chat, 2 away, 3 xa, 4 dnd
	public void setShow(int show) {
		// Codes 1 to 4 add a child with the mode's short or full value. Any other code adds
		// nothing.
		String value = null;
		String childName;
		if (XmlElement.compactMode != 1) {
			childName = "show";
			switch (show) {
			case 1:
				value = "chat";
				break;
			case 2:
				value = "away";
				break;
			case 3:
				value = "xa";
				break;
			case 4:
				value = "dnd";
				break;
			}
		} else {
			childName = "s";
			switch (show) {
			case 1:
				value = "c";
				break;
			case 2:
				value = "a";
				break;
			case 3:
				value = "x";
				break;
			case 4:
				value = "d";
				break;
			}
		}
		if (value != null) {
			XmlElement showElement = new XmlElement(childName, null, null);
			showElement.setText(value);
			this.addChild(showElement);
		}
	}

	public void setPriority(String priority) {
		String childName;
		if (XmlElement.compactMode != 1) {
			childName = "priority";
		} else
			childName = "p";
		// The text is stored as given; getPriority later parses it as an integer.
		XmlElement priorityElement = new XmlElement(childName, null, null);
		priorityElement.setText(priority);
		this.addChild(priorityElement);
	}

	public int getPriority() {
		String priority = null;
		if (XmlElement.compactMode != 1) {
			priority = this.getChildText("priority");
		} else
			priority = this.getChildText("p");
		// A missing or empty priority reads as 0. Text that is not an integer makes
		// Integer.valueOf throw NumberFormatException.
		if (priority == null || priority.length() <= 0)
			return 0;
		else
			return Integer.valueOf(priority).intValue();
	}

	public void setCaps(String capsVer, String capsExt) {
		// The child is named "c" in both modes. Full mode adds the caps namespace, a fixed node
		// value, ver and ext, and compact mode writes only v and e.
		XmlElement extension = new XmlElement("c", null, null);
		if (XmlElement.compactMode != 1) {
			extension
					.setAttribute("xmlns", "http://jabber.org/protocol/caps");
			extension.setAttribute("node", "nimbuzz:caps");
			extension.setAttribute("ver", capsVer);
			extension.setAttribute("ext", capsExt);
		} else {
			extension.setAttribute("v", capsVer);
			extension.setAttribute("e", capsExt);
		}
		this.addChild(extension);
	}

	public String getCapsExt() {
		// Looks only at the child named "c", returns ext or e by mode, and returns null when there
		// is no such child.
		XmlElement extension = this.getChild("c");
		if (extension != null) {
			if (XmlElement.compactMode != 1) {
				return extension.getAttribute("ext");
			} else
				return extension.getAttribute("e");
		}
		return null;
	}

}
