package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * contacts and lines are parallel: lines[i] holds the rows of contacts[i], and index is the
 * position of current. addContact and removeCurrent keep them aligned.
 */
public class ChatView extends ListItem {
	private Vector contacts;
	private Vector lines;
	private Object current;
	private int height2;


	private Font font3;
	private Font smallFont;
	private int index, textFontOffset;


	private int lineHeight;

	private int fontHeight2;

	private SettingsStore colors = null;

	private int textWidth;

	private static boolean scrolling = false;
	private boolean fixedHeight = true;


	private Scrollbar scrollBar;

	private int timeOffset;

	public Vector getContacts() {
		return contacts;
	}

	public Scrollbar getScrollBar() {
		return scrollBar;
	}

	public Object getSelected() {
		return current;
	}

	public int getTotalHeight() {
		return height2;
	}

	public boolean isSelectable() {
		return false;
	}

	// left/right switch between chats, up/down scroll the lines of the current chat
	public boolean contains(int pixel, int flag) {
		if (flag == 2 && pixel != 52) {
			if (contacts.size() > 1 && index > 0) {
				scrolling = false;
				index--;
				current = contacts.elementAt(index);
				removeLines(current, "OTHER");
				updateScrollPosition();
				return true;
			}
		} else if (flag == 5 && pixel != 54) {
			if (contacts.size() > 1 && index < contacts.size() - 1) {
				scrolling = false;
				index++;
				current = contacts.elementAt(index);
				removeLines(current, "OTHER");
				updateScrollPosition();
				return true;
			}
		} else if (flag == 1 && pixel != 50) {
			scrolling = true;
			// fontHeight is the scroll offset, 0 or negative. Up moves it toward 0 by at most one
			// font3 height, e.g. -30 with a 14 pixel font gives -16.
			int delta = -fontHeight;
			if (delta > 0) {
				int signet = 0;
				if (0 == 0) {
					signet = font3.getHeight();
				}
				if (signet > delta) {
					signet = delta;
				}
				fontHeight += signet;
				return true;
			}

		} else if (flag == 6 && pixel != 56) {
			int h_ = height;
			// d1 is how far the content still reaches below the area under the header. E.g.
			// content 300, area 200 and offset -90 give d1 10, so the step is 10 and the bottom is
			// reached.
			int d1 = h_ + fontHeight - (height2 - fontHeight2 - 3);
			if (d1 > 0) {
				int delta = d1;
				int signet = 0;
				if (0 == 0) {
					signet = font3.getHeight();
				}
				if (signet > delta) {
					signet = delta;
				}
				fontHeight -= signet;
				return true;
			}
			// Reaching the bottom clears scrolling, so new lines pin the view to the end again.
			scrolling = false;
		}
		return false;
	}

	public void updateScrollPosition() {
		Vector v = (Vector) lines.elementAt(index);
		int lineHeight = getLineHeight();

		height = 0;
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				XmppStream xmppStanza = (XmppStream) v.elementAt(i);
				if (xmppStanza == null) {
					continue;
				}
				if (isSystemLine(xmppStanza.host)) {
					height += this.lineHeight;
				} else {
					height += lineHeight;
				}
			}
		}
		// The area for rows is height2 minus the header strip (fontHeight2 + 3). Taller content is
		// pinned so the last row shows, unless the user is scrolling. E.g. area 200 and content
		// 260 give -60.
		if (height > (height2 - fontHeight2 - 3)) {
			int delta = height2 - fontHeight2 - 3 - height;
			if (!scrolling) fontHeight = delta;
		} else {
			fontHeight = 0;
		}
	}

	public void paint(Graphics g) {
		int scrollColor = 0;
		int line_bg_color2 = 0x336699;
		int line_bg_color1 = 0x6699CC;

		if (contacts.size() > 0) {
			int y = super.posY + (fontHeight2 + 3) + fontHeight; // actual y position for drawing

			Vector v = (Vector) lines.elementAt(index); // selected lines
			boolean itemSelected = true;
			if (current instanceof Contact) {
				if (((Contact) current).getContactKind() == 5 && !((Contact) current).network.equals("skype")) {
					itemSelected = false;
				}
				line_bg_color1 = colors.getColor(index, ((Contact) current).displayName, true);
				scrollColor = colors.getColor(index, ((Contact) current).displayName, false);
				line_bg_color2 = scrollColor;
			}

			int pw = 0;
			if (screen.getBottomBarHeight() > 0) pw = 1;

			int lineHeight3 = getLineHeight();
			for (int i = 0; i < v.size(); ++i) {
				XmppStream stanza = (XmppStream) v.elementAt(i); // next messages line
				String line = stanza.host;
				int height_ = (isSystemLine(line)) ? lineHeight : lineHeight3;
				// Only rows overlapping the visible band are drawn, while y still advances for
				// every row.
				if ((y + height_ > (super.posY + fontHeight2 + 3)) && ((y) < (super.posY + height2))) {
					if (line != null && line.startsWith("\tFROM:")) {
						int index = line.indexOf("\t", 1);
						// "\tFROM:" is 6 characters. The time starts 7 after the second tab,
						// skipping "\tTIME:", and 5 characters are taken.
						String author = line.substring(6, index);
						String time = line.substring(index + 7, index + 7 + 5);
						// Own messages use fixed bar colors. Others use per-contact colors, or
						// per-author colors in groups.
						if (!author.equals(ChatController.loadText(RosterScreen.SELF_NAME))) {
							g.setColor(0x6699CC);
							if (!(current instanceof Contact)) {
								line_bg_color1 = colors.getColor(this.index, author, true);
								line_bg_color2 = colors.getColor(this.index, author, false);
							}
							ChatController.drawGradientSegment(g, 0, y, clippedWidth - pw,
									font3.getHeight(),
									line_bg_color1, line_bg_color2, true);
						} else {
							ChatController.drawGradientSegment(g, 0, y, clippedWidth - pw,
									font3.getHeight(), 0xFE6500, 0xCD3400, true);
						}
						if (itemSelected) {
							g.setColor(0xffffff); // author color
						} else {
							g.setColor(0x777777); // author color
						}
						g.setFont(font3);
						int pixel = clippedWidth - 3 - pw - font3.stringWidth(time) - 3;
						g.drawString(ChatController.ellipsize(font3, pixel, author), 2, y + textFontOffset, Graphics.BASELINE | Graphics.LEFT);
						g.setFont(smallFont);
						g.drawString(time, clippedWidth - 3 - pw, y + timeOffset, Graphics.BASELINE | Graphics.RIGHT);
					} else if (line != null && (line.startsWith("\tSTATUS\t") || line.startsWith("\tCHATSTATE\t") || line.startsWith("\tOTHER\t") || line.startsWith("\tGROUP\t") || line.startsWith("\tROOMINFO\t"))) {
						g.setColor(0xffd270);
						g.fillRect(0, y, clippedWidth - pw, smallFont.getHeight());
						String state = line.substring(line.indexOf("\t", 1) + 1);
						if (itemSelected) {
							g.setColor(0x000000);
						} else {
							g.setColor(0x777777);
						}
						g.setFont(smallFont);
						g.drawString(state, 2, y + textFontOffset, Graphics.BASELINE | Graphics.LEFT);
					} else {
						if (!itemSelected) {
							g.setColor(0x777777);
						} else {
							g.setColor(0x000000);
						}
						g.setFont(smallFont);
						int textY = y;
						if (fixedHeight) {
							// Centering applies only while fixedHeight holds. getLineHeight clears
							// it and nothing sets it back.
							textY = y + (lineHeight3 - smallFont.getHeight()) / 2;
						}
						g.drawString(line, 2, textY, Graphics.TOP | Graphics.LEFT);
					}
				}
				y += height_;
			}
			scrollBar.paint(g, contacts, current, super.x, super.posY, scrollColor);
		}
	}

	public void addMessage(Object c, String fromID, String message, String subject) {
		String from = null;
		if (c != null) {
			addContact(c);
			from = fromID;
		}

		if (message.length() > 0) {

			String fromPref;
			if (from == null) {
				fromPref = "\tFROM:" + ChatController.loadText(RosterScreen.SELF_NAME) + "\t";
			} else {
				fromPref = "\tFROM:" + from + "\t";
			}

			String time = ChatController.formatTime(System.currentTimeMillis());
			String timePref = fromPref + "\tTIME:" + time + "\t";

			int index = this.index;
			if (c != null) {
				index = indexOfContact(c);
			}
			Vector xxx = (Vector)lines.elementAt(index);


			// Each chat keeps at most 50 rows. The oldest rows are dropped to make room for the
			// header, then for the wrapped text, always keeping at least one.
			if ((xxx.size() + 1) > 50) {
				xxx.removeElementAt(0);
			}

			// header line with author and time
			XmppStream from_ = new XmppStream(timePref);
			xxx.addElement(from_);

			int i = 0;
			String[] value = ChatController.wrapText(XmppStream.create(message).host, smallFont, textWidth, textWidth, true);
			XmppStream[] stanzas = new XmppStream[value.length]; // one entry per wrapped line
			for (; i < value.length; ++i) {
				stanzas[i] = new XmppStream(value[i]);
			}

			while (xxx.size() + stanzas.length > 50 && xxx.size() > 1) {
				xxx.removeElementAt(0);
			}

			i = 0;
			int signet = stanzas.length;
			// A message longer than 49 lines keeps only its last 49, e.g. 60 lines lose the first
			// 11.
			if (signet > 49) i = signet - 49;

			for (; i < stanzas.length; ++i) {
				xxx.addElement(stanzas[i]);
			}

			// A message for a chat not on screen leaves an OTHER notice in the current one, which
			// is removed when switching chats.
			if (c != null && indexOfContact(c) != this.index) {
				addLine(this.current, "OTHER", ChatController.formatSingle(RosterScreen.NEW_MESSAGE_NOTICE, from));
			}

			updateScrollPosition();
			refreshScreen();
		}
	}

	public void addLine(Object c, String tag, String message) {
		int x = indexOfContact(c);

		if (x > -1) {
			Vector lines_ = (Vector) lines.elementAt(x);
			String[] flows = ChatController.wrapText(message, font3, clippedWidth - 4, clippedWidth - 4, true);

			// Ignored for unknown contacts, and old rows are dropped so the total stays at 50 (a
			// notice of more rows is kept whole).
			while (lines_.size() + flows.length > 50 && lines_.size() > 0) {
				lines_.removeElementAt(0);
			}
			for (int i = 0; i < flows.length; ++i) {
				lines_.addElement(new XmppStream("\t" + tag + "\t" + flows[i]));
			}
			updateScrollPosition();
			refreshScreen();
		}
	}

	public void removeLines(Object contact, String deleteTag) {
		String delete = "\t" + deleteTag + "\t";

		int x = indexOfContact(contact);
		if (x != -1) {
			Vector lines_ = (Vector) lines.elementAt(x);
			boolean updated = false;
			// Walks backwards so removals do not skip rows.
			for (int i = lines_.size() - 1; i >= 0; --i) {
				XmppStream xmppStanza = (XmppStream) lines_.elementAt(i);
				String line = xmppStanza.host;
				if (line != null && line.startsWith(delete)) {
					lines_.removeElementAt(i);
					updated = true;
				}
			}

			if (updated) {
				updateScrollPosition();
				getScreen().setScrollThumb(-1);
				refreshScreen();
			}
		}
	}

	private int indexOfContact(Object c) {
		int i = -1;
		synchronized (contacts) {
			if (contacts != null && contacts.size() > 0) {
				i = contacts.indexOf(c);
				// Falls back to isSameAddress, so another Contact instance with the same address
				// finds the existing chat.
				if (i == -1 && c instanceof Contact) {
					int contactSize = contacts.size();
					for (int j = 0; j < contactSize; j++) {
						Object contact = contacts.elementAt(j);
						if (contact instanceof Contact) {
							if (((Contact)contact).isSameAddress((Contact)c)) {
								return j;
							}
						}
					}
				}
			}
			return i;
		}
	}

	/**
	 * The lines and contact at index are removed together to keep the vectors aligned. The first
	 * remaining chat becomes current; with none left index is -1 and current null.
	 */
	public void removeCurrent() {
		((Vector)lines.elementAt(index)).removeAllElements();
		lines.removeElementAt(index);
		synchronized (contacts) {
			contacts.removeElementAt(index);
		}
		if (contacts.size() > 0) {
			colors.removeColorAt(index);

			index = 0;
			current = contacts.elementAt(index);
			updateScrollPosition();
		} else {
			index = -1;
			current = null;
			colors.clearColors();
		}

		getScreen().setScrollThumb(-1);
		refreshScreen();
	}

	public void addContact(Object c) {
		int x = indexOfContact(c);

		// Unknown entries get a new contact and an empty row vector together, so indexes stay
		// paired.
		if (x == -1) {
			synchronized (contacts) {
				contacts.addElement(c);
			}
			Vector lines_ = new Vector(50);
			lines.addElement(lines_);
		}
	}

	public ChatView(int cw, int ch, ChatScreen parent) {
		super(0, 20, 0, 0, 0, 0 , parent);
		this.clippedWidth = cw;
		this.preferredWidth = clippedWidth;
		computeClippedWidth();
		this.height2 = ch;
		this.contacts = new Vector();
		this.lines = new Vector();

		colors = new SettingsStore();

		init(parent);

		// Text wraps at the screen width minus 8 pixels.
		textWidth = screen.getScreenWidth() - 5 - 1 - 2;
	}

	public void init(ChatScreen screen) {

		smallFont = ChatController.getPlainFont(ChatController.getSecondaryFontSize());

		timeOffset = ChatController.baselineFor(smallFont);

		font3 = ChatController.getBoldFont(ChatController.getCurrentFontSize());
		textFontOffset = ChatController.baselineFor(font3);

		this.fontHeight2 = font3.getHeight();

		// The scroll bar is created once and afterwards only resized to the header height.
		if (scrollBar == null) {
			scrollBar = new Scrollbar(screen, preferredWidth, fontHeight2);
		} else {
			scrollBar.setHeight(fontHeight2);
		}

		lineHeight = font3.getHeight() + 2;
	}

	/**
	 * Fonts of 4 pixels or less get rows of 4. Taller fonts get font height + 2, matching
	 * lineHeight.
	 */
	private int getLineHeight() {
		if (4 != 0 && font3.getHeight() <= 4) {
			return 4;
		}
		fixedHeight = false;
		return font3.getHeight() + 2;
	}

	private boolean isSystemLine(String head) {
		return head != null && (head.startsWith("\tFROM:") || head.startsWith("\tSTATUS\t") || head.startsWith("\tCHATSTATE\t") || head.startsWith("\tOTHER\t") || head.startsWith("\tGROUP\t") || head.startsWith("\tROOMINFO\t"));
	}

	public void addMember(Object group, Contact joinContact) {
		ContactGroup groupData = (ContactGroup) group;
		if (groupData.getAllItems().indexOf(joinContact) == -1) {
			groupData.addItem((Object) joinContact);
		}
	}

	public void removeMember(Object group, Contact contact) {
		((ContactGroup) group).removeItem(contact);
	}

	public void select(Object contact) {
		addContact(contact);
		current = contact;
		index = indexOfContact(contact);
	}

	public void setHeight(int height) {
		height2 = height;
	}

	/**
	 * Appends the text as an own message to the current chat.
	 */
	public void sendText(String text) {
		addMessage(null, null, text, null);
	}
}
