/*
 * Holds every open chat as two parallel Vectors: the contacts, and for each one a Vector of
 * XmppStream rows whose host string is the text. index and current point at the chat on screen.
 * Headers start with "\tFROM:" and notices with "\tTAG\t"; both count as system rows for height.
 * Every change recomputes the content height and offsetY through updateScrollPosition before
 * repainting. paint draws the visible rows of the current chat, then the scrollbar across all
 * chats, and each chat is capped at 50 rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ChatView extends ListItem {
	/**
	 * Must stay the same length and order as lines. addContact and removeCurrent change both
	 * together.
	 */
	private Vector contacts;
	private Vector lines;
	/**
	 * Becomes null, with index -1, once the last chat is closed.
	 */
	private Object current;
	private int viewHeight;


	private Font headerFont;
	private Font smallFont;
	private int index, headerBaseline;


	private int lineHeight;

	private int headerFontHeight;

	/**
	 * Colors are looked up by chat position, so removeCurrent removes the entry at the closed
	 * index.
	 */
	private SettingsStore colors = null;

	/**
	 * The wrap width for message text is the screen width less 8 pixels.
	 */
	private int textWidth;

	/**
	 * This is static, so it is shared by every instance. While it is true, new rows do not pull
	 * the view back to the bottom.
	 */
	private static boolean scrolling = false;
	/**
	 * Cleared the first time getLineHeight takes its font-based path. After that, message rows are
	 * drawn at their top instead of centred.
	 */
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
		return viewHeight;
	}

	public boolean isSelectable() {
		return false;
	}

	// left/right switch between chats, up/down scroll the lines of the current chat
	public boolean handleKey(int keyCode, int gameAction) {
		// Left and right switch chats only when a neighbour exists. Otherwise they return false so
		// the caller handles the key. Switching clears the OTHER notices in the chat that becomes
		// visible.
		if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
			if (contacts.size() > 1 && index > 0) {
				scrolling = false;
				index--;
				current = contacts.elementAt(index);
				removeLines(current, "OTHER");
				updateScrollPosition();
				return true;
			}
		} else if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
			if (contacts.size() > 1 && index < contacts.size() - 1) {
				scrolling = false;
				index++;
				current = contacts.elementAt(index);
				removeLines(current, "OTHER");
				updateScrollPosition();
				return true;
			}
		} else if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
			scrolling = true;
			// offsetY is the scroll offset, 0 or negative. Up moves it toward 0 by at most one
			// headerFont height, e.g. -30 with a 14 pixel font gives -16.
			int delta = -offsetY;
			if (delta > 0) {
				int step = 0;
				if (0 == 0) {
					step = headerFont.getHeight();
				}
				if (step > delta) {
					step = delta;
				}
				offsetY += step;
				return true;
			}

		} else if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
			// remaining is how far the content still reaches below the area under the header.
			// E.g. content 300, area 200 and offset -90 give remaining 10, so the step is 10 and
			// the bottom is reached.
			int remaining = height + offsetY - (viewHeight - headerFontHeight - 3);
			if (remaining > 0) {
				int delta = remaining;
				int step = 0;
				if (0 == 0) {
					step = headerFont.getHeight();
				}
				if (step > delta) {
					step = delta;
				}
				offsetY -= step;
				return true;
			}
			// Reaching the bottom ends scrolling, so new rows pin the view to the bottom again.
			scrolling = false;
		}
		return false;
	}

	public void updateScrollPosition() {
		Vector chatLines = (Vector) lines.elementAt(index);
		int rowHeight = getLineHeight();

		// Header and notice rows add lineHeight and message rows add getLineHeight; both are
		// header font height + 2 unless the font is at most 4 tall. Null rows are skipped.
		height = 0;
		if (chatLines != null) {
			for (int i = 0; i < chatLines.size(); i++) {
				XmppStream xmppStanza = (XmppStream) chatLines.elementAt(i);
				if (xmppStanza == null) {
					continue;
				}
				if (isSystemLine(xmppStanza.host)) {
					height += this.lineHeight;
				} else {
					height += rowHeight;
				}
			}
		}
		// The area for rows is viewHeight minus the header strip (headerFontHeight + 3). Taller
		// content is pinned so the last row shows, unless the user is scrolling. E.g. area 200 and
		// content 260 give -60.
		if (height > (viewHeight - headerFontHeight - 3)) {
			int delta = viewHeight - headerFontHeight - 3 - height;
			if (!scrolling) offsetY = delta;
		} else {
			offsetY = 0;
		}
	}

	public void paint(Graphics g) {
		int stripColor = 0;
		int barColor2 = 0x336699;
		int barColor1 = 0x6699CC;

		if (contacts.size() > 0) {
			// Drawing starts below the header strip, shifted up by offsetY.
			int y = super.posY + (headerFontHeight + 3) + offsetY; // actual y position for drawing

			Vector chatLines = (Vector) lines.elementAt(index); // selected lines
			boolean reachable = true;
			// A contact's bar colors come from its chat position, while a group picks colors per
			// author inside the loop.
			if (current instanceof Contact) {
				if (((Contact) current).getContactKind() == 5 && !((Contact) current).network.equals("skype")) {
					reachable = false;
				}
				barColor1 = colors.getColor(index, ((Contact) current).displayName, true);
				stripColor = colors.getColor(index, ((Contact) current).displayName, false);
				barColor2 = stripColor;
			}

			int rightInset = 0;
			// One pixel is kept free on the right when there is a bottom bar.
			if (screen.getBottomBarHeight() > 0) rightInset = 1;

			int rowHeight = getLineHeight();
			for (int i = 0; i < chatLines.size(); ++i) {
				XmppStream stanza = (XmppStream) chatLines.elementAt(i); // next messages line
				String line = stanza.host;
				int rowStep = (isSystemLine(line)) ? lineHeight : rowHeight;
				// Only rows that overlap the area between the header strip and viewHeight are
				// drawn, but y still advances for every row.
				if ((y + rowStep > (super.posY + headerFontHeight + 3)) && ((y) < (super.posY + viewHeight))) {
					if (line != null && line.startsWith("\tFROM:")) {
						int tab = line.indexOf("\t", 1);
						String author = line.substring(6, tab);
						// Author and time are cut out of the header. In
						// "\tFROM:Ann\t\tTIME:12:30\t" the next tab is at 9, so author is "Ann"
						// and time is characters 16 to 20, "12:30".
						String time = line.substring(tab + 7, tab + 7 + 5);
						// Own messages get a fixed orange gradient, and other authors get the
						// colors chosen above.
						if (!author.equals(ChatController.loadText(RosterScreen.SELF_NAME))) {
							g.setColor(0x6699CC);
							if (!(current instanceof Contact)) {
								barColor1 = colors.getColor(this.index, author, true);
								barColor2 = colors.getColor(this.index, author, false);
							}
							ChatController.drawGradientSegment(g, 0, y, clippedWidth - rightInset,
									headerFont.getHeight(),
									barColor1, barColor2, true);
						} else {
							ChatController.drawGradientSegment(g, 0, y, clippedWidth - rightInset,
									headerFont.getHeight(), 0xFE6500, 0xCD3400, true);
						}
						if (reachable) {
							g.setColor(0xffffff); // author color
						} else {
							g.setColor(0x777777); // author color
						}
						g.setFont(headerFont);
						// The author name is truncated to leave room for the right-aligned time
						// and its 3 pixel margins.
						int authorWidth = clippedWidth - 3 - rightInset - headerFont.stringWidth(time) - 3;
						g.drawString(ChatController.ellipsize(headerFont, authorWidth, author), 2, y + headerBaseline, Graphics.BASELINE | Graphics.LEFT);
						g.setFont(smallFont);
						g.drawString(time, clippedWidth - 3 - rightInset, y + timeOffset, Graphics.BASELINE | Graphics.RIGHT);
					} else if (line != null && (line.startsWith("\tSTATUS\t") || line.startsWith("\tCHATSTATE\t") || line.startsWith("\tOTHER\t") || line.startsWith("\tGROUP\t") || line.startsWith("\tROOMINFO\t"))) {
						g.setColor(0xffd270);
						g.fillRect(0, y, clippedWidth - rightInset, smallFont.getHeight());
						// The text after the second tab is shown, so the tag itself is not drawn.
						String state = line.substring(line.indexOf("\t", 1) + 1);
						if (reachable) {
							g.setColor(0x000000);
						} else {
							g.setColor(0x777777);
						}
						g.setFont(smallFont);
						g.drawString(state, 2, y + headerBaseline, Graphics.BASELINE | Graphics.LEFT);
					} else {
						if (!reachable) {
							g.setColor(0x777777);
						} else {
							g.setColor(0x000000);
						}
						g.setFont(smallFont);
						int textY = y;
						if (fixedHeight) {
							textY = y + (rowHeight - smallFont.getHeight()) / 2;
						}
						g.drawString(line, 2, textY, Graphics.TOP | Graphics.LEFT);
					}
				}
				y += rowStep;
			}
			scrollBar.paint(g, contacts, current, super.x, super.posY, stripColor);
		}
	}

	public void addMessage(Object c, String fromID, String message, String subject) {
		String from = null;
		// A null c means an own message. It goes to the shown chat under the self name, while any
		// other c gets a chat created if needed.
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

			int chatIndex = this.index;
			if (c != null) {
				chatIndex = indexOfContact(c);
			}
			Vector chatLines = (Vector)lines.elementAt(chatIndex);


			// One old row is dropped when the chat is full, to make room for the header.
			if ((chatLines.size() + 1) > 50) {
				chatLines.removeElementAt(0);
			}

			// header line with author and time
			XmppStream header = new XmppStream(timePref);
			chatLines.addElement(header);

			int i = 0;
			String[] wrapped = ChatController.wrapText(XmppStream.create(message).host, smallFont, textWidth, textWidth, true);
			XmppStream[] stanzas = new XmppStream[wrapped.length]; // one entry per wrapped line
			for (; i < wrapped.length; ++i) {
				stanzas[i] = new XmppStream(wrapped[i]);
			}

			// Older rows are dropped until the wrapped text fits, keeping at least one row so the
			// new header survives. For example, 46 rows and 10 wrapped lines drop 6.
			while (chatLines.size() + stanzas.length > 50 && chatLines.size() > 1) {
				chatLines.removeElementAt(0);
			}

			i = 0;
			int count = stanzas.length;
			// At most 49 wrapped lines are kept, so the chat never exceeds 50 rows. For example,
			// 60 lines skip the first 11.
			if (count > 49) i = count - 49;

			for (; i < stanzas.length; ++i) {
				chatLines.addElement(stanzas[i]);
			}

			// A message for a chat that is not on screen leaves an OTHER notice in the shown chat.
			if (c != null && indexOfContact(c) != this.index) {
				addLine(this.current, "OTHER", ChatController.formatSingle(RosterScreen.NEW_MESSAGE_NOTICE, from));
			}

			updateScrollPosition();
			refreshScreen();
		}
	}

	public void addLine(Object c, String tag, String message) {
		int chatIndex = indexOfContact(c);

		if (chatIndex > -1) {
			Vector chatLines = (Vector) lines.elementAt(chatIndex);
			// Notices wrap with the header font to the clipped width less 4, unlike message text.
			String[] wrapped = ChatController.wrapText(message, headerFont, clippedWidth - 4, clippedWidth - 4, true);

			// Ignored for unknown contacts, and old rows are dropped so the total stays at 50 (a
			// notice of more rows is kept whole).
			while (chatLines.size() + wrapped.length > 50 && chatLines.size() > 0) {
				chatLines.removeElementAt(0);
			}
			for (int i = 0; i < wrapped.length; ++i) {
				chatLines.addElement(new XmppStream("\t" + tag + "\t" + wrapped[i]));
			}
			updateScrollPosition();
			refreshScreen();
		}
	}

	public void removeLines(Object contact, String tag) {
		String prefix = "\t" + tag + "\t";

		int chatIndex = indexOfContact(contact);
		if (chatIndex != -1) {
			Vector chatLines = (Vector) lines.elementAt(chatIndex);
			boolean updated = false;
			// The loop walks backwards so that removing an element does not skip the next one.
			for (int i = chatLines.size() - 1; i >= 0; --i) {
				XmppStream xmppStanza = (XmppStream) chatLines.elementAt(i);
				String line = xmppStanza.host;
				if (line != null && line.startsWith(prefix)) {
					chatLines.removeElementAt(i);
					updated = true;
				}
			}

			// The scroll thumb is reset to -1 and the view repainted only when something was
			// actually removed.
			if (updated) {
				updateScrollPosition();
				getScreen().setScrollThumb(-1);
				refreshScreen();
			}
		}
	}

	private int indexOfContact(Object c) {
		int i = -1;
		// An equals match is tried first. Then, for a Contact, a different object with the same
		// address maps to its existing chat.
		synchronized (contacts) {
			if (contacts != null && contacts.size() > 0) {
				i = contacts.indexOf(c);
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

	public void removeCurrent() {
		((Vector)lines.elementAt(index)).removeAllElements();
		// The rows are removed before the contact so that both Vectors keep sharing indices.
		lines.removeElementAt(index);
		synchronized (contacts) {
			contacts.removeElementAt(index);
		}
		if (contacts.size() > 0) {
			colors.removeColorAt(index);

			// The first chat, not a neighbour, becomes current after a close.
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
		int chatIndex = indexOfContact(c);

		if (chatIndex == -1) {
			synchronized (contacts) {
				contacts.addElement(c);
			}
			// Each new chat gets its own empty row Vector, appended in step with contacts.
			Vector chatLines = new Vector(50);
			lines.addElement(chatLines);
		}
	}

	public ChatView(int width, int viewHeight, ChatScreen parent) {
		super(0, Graphics.TOP | Graphics.LEFT, 0, 0, 0, 0 , parent);
		this.clippedWidth = width;
		this.preferredWidth = clippedWidth;
		computeClippedWidth();
		this.viewHeight = viewHeight;
		this.contacts = new Vector();
		this.lines = new Vector();

		colors = new SettingsStore();

		init(parent);

		// Set after init, from the screen's width less 8.
		textWidth = screen.getScreenWidth() - 5 - 1 - 2;
	}

	/**
	 * Reloads the fonts and heights from the current size settings. The scrollbar is created once
	 * and later only given the new header height.
	 */
	public void init(ChatScreen screen) {

		smallFont = ChatController.getPlainFont(ChatController.getSecondaryFontSize());

		timeOffset = ChatController.baselineFor(smallFont);

		headerFont = ChatController.getBoldFont(ChatController.getCurrentFontSize());
		headerBaseline = ChatController.baselineFor(headerFont);

		this.headerFontHeight = headerFont.getHeight();

		if (scrollBar == null) {
			scrollBar = new Scrollbar(screen, preferredWidth, headerFontHeight);
		} else {
			scrollBar.setLineHeight(headerFontHeight);
		}

		lineHeight = headerFont.getHeight() + 2;
	}

	private int getLineHeight() {
		// Returns 4 when the header font is at most 4 tall; otherwise font height + 2, and
		// centring is switched off.
		if (4 != 0 && headerFont.getHeight() <= 4) {
			return 4;
		}
		fixedHeight = false;
		return headerFont.getHeight() + 2;
	}

	private boolean isSystemLine(String head) {
		// FROM headers and the five notice tags are system rows that use lineHeight.
		return head != null && (head.startsWith("\tFROM:") || head.startsWith("\tSTATUS\t") || head.startsWith("\tCHATSTATE\t") || head.startsWith("\tOTHER\t") || head.startsWith("\tGROUP\t") || head.startsWith("\tROOMINFO\t"));
	}

	public void addMember(Object group, Contact joinContact) {
		ContactGroup groupData = (ContactGroup) group;
		// A contact already in the group is not added again.
		if (groupData.getAllItems().indexOf(joinContact) == -1) {
			groupData.addItem(joinContact);
		}
	}

	public void removeMember(Object group, Contact contact) {
		((ContactGroup) group).removeItem(contact);
	}

	public void select(Object contact) {
		addContact(contact);
		current = contact;
		// The index comes from indexOfContact, so it may point at an existing entry with the same
		// address, while current holds the object passed in.
		index = indexOfContact(contact);
	}

	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	public void sendText(String text) {
		// With a null c, addMessage puts the text in the shown chat under the self name.
		addMessage(null, null, text, null);
	}
}
