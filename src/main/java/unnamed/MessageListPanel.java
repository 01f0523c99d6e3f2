/*
 * Draws a scrolling list of message entries, one ChatController per row, and moves a selection
 * through it. The constructor works out a fixed row height from the icon and font heights.
 * setItems uses that height to set the total height as row count times row height. paint draws
 * only the rows that overlap the view. Each row has an icon picked by item.index, an optional
 * badge, and a "new" mark while item.busy is false. It also shows the jid in bold while unread and
 * plain once read, with a second line of date and extension. handleKey moves the selection with
 * wrap-around and shifts offsetY so the selected row stays in view. Fire opens the selected entry
 * in a way that depends on item.index and on source.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list of message entries. offsetY is the vertical scroll offset: 0 at the top and
 * negative once scrolled down.
 */
public class MessageListPanel extends ListItem {
	private Vector items;
	/**
	 * Stays -1 until setItems gets a non-empty vector.
	 */
	private int selectedIndex = -1;
	private Font readFont, unreadFont, timeFont;
	private int itemHeight;
	/**
	 * Height of the visible window. The inherited height field holds the full content height.
	 */
	private int viewHeight;
	private int titleOffset, timeOffset;
	private int lineOffset;
	/**
	 * Passed on to every app screen opened from here. A value of 5 also makes non-request entries
	 * open as a group contact.
	 */
	private int source;

	private Image messageIcon, nimbuzzIcon, fileIcon, newIcon;

	/**
	 * Returns the visible window height, not the content height.
	 */
	public int getTotalHeight() {
		return this.viewHeight;
	}

	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	public void setItems(Vector items) {
		this.items = items;
		// A non-empty vector resets selection and scroll to the top. An empty one only zeroes
		// height and keeps the old selection and offset. A null vector leaves height as it was.
		if (this.items != null && this.items.size() > 0) {
			this.height = this.items.size() * this.itemHeight;
			this.selectedIndex = 0;
			this.offsetY = 0;
		} else if (this.items != null && this.items.size() == 0) {
			this.height = 0;
		}
		refreshScreen();
	}

	public boolean isSelectable() {
		return false;
	}

	public MessageListPanel(int width, int viewHeight, ChatScreen owner,
			int source) {
		super(0, Graphics.TOP | Graphics.LEFT, 0, 0, 0, 0, owner);
		this.clippedWidth = width;
		this.preferredWidth = this.clippedWidth;
		this.computeClippedWidth();
		this.viewHeight = viewHeight;
		this.source = source;

		Image selectionImage = app.getAssets().loadImage("message");
		this.readFont = ChatController.getPlainFont(ChatController
				.getCurrentFontSize());
		this.unreadFont = ChatController.getBoldFont(ChatController
				.getCurrentFontSize());
		this.timeFont = ChatController.getPlainFont(ChatController
				.getCurrentFontSize());
		this.titleOffset = ChatController.baselineFor(this.unreadFont);
		this.timeOffset = ChatController.baselineFor(this.timeFont);

		// calculate item total height
		if (selectionImage != null)
			this.lineOffset = 4 + selectionImage.getHeight();
		// lineOffset is the icon height plus 4, raised to the font height plus 4 when smaller than
		// the font height. With a 16-pixel icon and 14-pixel fonts, it is 20 and itemHeight is 4 +
		// 20 + 14 = 38. With an 8-pixel icon, 12 is less than 14, so it becomes 18.
		if (this.lineOffset < this.unreadFont.getHeight())
			this.lineOffset = 4 + this.unreadFont.getHeight();
		this.itemHeight = 4 + this.lineOffset + this.timeFont.getHeight();
	}

	private boolean isItemVisible(int index) {
		// True only when the whole row fits. With itemHeight 38, offsetY -38 and viewHeight 100,
		// row 3 starts at 76 and ends at 114, so it is not visible.
		int y = this.offsetY + index * itemHeight;
		if (y < 0 || y + itemHeight > viewHeight) {
			return false;
		}
		return true;
	}

	public void paint(Graphics g) {
		if (items != null && items.size() > 0) {
			int currentY;
			currentY = posY + offsetY;

			int size = items.size();
			for (int i = 0; i < size; i++) {
				// Rows that overlap the window even partly are drawn, and rows fully outside are
				// skipped but still move currentY.
				if (currentY + itemHeight > posY
						&& currentY < posY + viewHeight) {
					if (i == this.selectedIndex) {
						g.setColor(0x6699CC);
						g.fillRect(x + 1, currentY + 1, clippedWidth - 2,
								itemHeight - 2);
					}
					ChatController item = (ChatController) items.elementAt(i);
					Image userIcon = null, typeIcon = null;
					// set the icon for the selection
					switch (item.index) {
					default:
						if (this.messageIcon == null) {
							this.messageIcon = this.app.getAssets()
									.loadImage("message");
						}
						userIcon = this.messageIcon;
						break;
					case 5:
						if (this.nimbuzzIcon == null) {
							this.nimbuzzIcon = this.app.getAssets()
									.loadImage("nimbuzzonline");
						}
						userIcon = this.nimbuzzIcon;
						break;
					case 1:
						if (this.messageIcon == null) {
							this.messageIcon = this.app.getAssets()
									.loadImage("message");
						}
						userIcon = this.messageIcon;
						break;
					case 2:
						if (this.messageIcon == null) {
							this.messageIcon = this.app.getAssets()
									.loadImage("message");
						}
						userIcon = this.messageIcon;
						break;
					case 6:
						if (this.messageIcon == null) {
							this.messageIcon = this.app.getAssets()
									.loadImage("message");
						}
						userIcon = this.messageIcon;
						break;
					}
					// Only index 6 gets a badge. Its BOTTOM|RIGHT anchor sits at the user icon's
					// lower-right corner, so the badge covers that corner of the icon.
					switch (item.index) {
					default:
						typeIcon = null;
						break;
					case 6:
						if (this.fileIcon == null) {
							this.fileIcon = this.app.getAssets().loadImage(
									"notificationfile");
						}
						typeIcon = this.fileIcon;
						break;
					}
					// draw the icon
					if (userIcon != null) {
						g.drawImage(userIcon, x + 2, currentY
								+ (itemHeight - userIcon.getHeight()) / 2,
								Graphics.TOP | Graphics.LEFT);
						if (typeIcon != null) {
							g
									.drawImage(typeIcon, x + 2
											+ userIcon.getWidth(),
											currentY
													+ (itemHeight - userIcon
															.getHeight()) / 2
													+ userIcon.getHeight(),
											Graphics.BOTTOM | Graphics.RIGHT);
						}
					}
					// A row whose busy flag is false counts as unread and gets the "new" image at
					// the user icon's position. Opening an index-1 entry sets busy to true.
					if (!item.busy) {
						if (this.newIcon == null)
							this.newIcon = this.app.getAssets().loadImage(
									"new");
						g.drawImage(this.newIcon, x + 2, currentY
								+ (itemHeight - userIcon.getHeight()) / 2,
								Graphics.TOP | Graphics.LEFT);
					}

					// set the text style and draw the text
					if (i != this.selectedIndex) {
						g.setColor(0x000000);
					} else {
						g.setColor(0xFFFFFF);
					}
					int contentX = 0;
					if (userIcon != null)
						contentX = userIcon.getWidth() + 4;
					else
						contentX = 4;
					// Unread rows use the bold font and read rows the plain one.
					Font font = this.unreadFont;
					if (item.busy) {
						font = this.readFont;
						g.setFont(this.readFont);
					}
					g.setFont(font);
					// the title should be a jid
					String title = item.jid;
					// draw the title
					g.drawString(ChatController.ellipsize(font, super.maxWidth
							- contentX, title), x + 2 + contentX, currentY
							+ this.titleOffset + 2, Graphics.BASELINE
							| Graphics.LEFT);
					g.setFont(this.timeFont);
					// The second line's baseline sits lineOffset + timeOffset + 1 below the row
					// top.
					int lineY = this.lineOffset + this.timeOffset + 1;
					// Index-5 rows have no date line.
					if (!(item.index == 5)) {
						String timestamp = item.date + " "
								+ item.fileExtension;
						g.drawString(ChatController.ellipsize(this.timeFont,
								super.maxWidth - contentX, timestamp),
								x + 2 + contentX, currentY + lineY,
								Graphics.BASELINE | Graphics.LEFT);
					}

				}
				currentY += itemHeight;
			}
		}
	}

	/**
	 * Moving returns true; opening an item returns false.
	 */
	public boolean handleKey(int keyCode, int gameAction) {
		int step = this.itemHeight;
		// the number keys 8, 2 and 5 (key codes 56, 50 and 53) are not
		// handled as navigation
		if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 && this.items != null) { // go to the next item
			// Moving down from the last row wraps to the first row and scrolls back to the top.
			if (this.selectedIndex + 1 >= this.items.size()) {
				// move first item to the top of the screen
				this.offsetY = 0;
				this.selectedIndex = 0;
				return true;
			} else {
				this.selectedIndex++;
				// scroll the screen down if the next item is not visible
				if (!isItemVisible(this.selectedIndex)) {
					// Scrolls by the hidden content below, capped at one row. With height 190,
					// viewHeight 100 and offsetY -76, the hidden part is 14, so offsetY becomes
					// -90 and the last row sits flush with the bottom.
					step = this.height - (this.viewHeight - this.offsetY);
					if (this.itemHeight <= step)
						step = this.itemHeight;
					this.offsetY -= step;
				}
				return true;
			}
		} else if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2 && this.items != null) { // go to the previous item
			if (this.selectedIndex - 1 < 0) {
				// move the last item to the bottom of the screen
				this.offsetY = this.viewHeight - this.height;
				if (this.offsetY > 0)
					this.offsetY = 0;
				this.selectedIndex = this.items.size() - 1;
				return true;
			} else {
				this.selectedIndex--;
				// scroll the screen up if the previous item is not visible
				if (!isItemVisible(this.selectedIndex)) {
					// Scrolls up by the hidden part above, at most one row, so offsetY never goes
					// above 0.
					step = -this.offsetY;
					if (this.itemHeight <= step)
						step = this.itemHeight;
					this.offsetY += step;
				}
				return true;
			}
		} else if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			if (this.items != null && this.items.size() > 0) {
				ChatController item = (ChatController) this.items
						.elementAt(this.selectedIndex);
				// Index 1 is marked read once, repainted and opened. Index 2 opens without being
				// marked read. Index 6 is copied as a received file, marked read and opened on the
				// file screen. For every fire path the method reaches return false.
				if (item.isNotRequest()) {
					if (item.index == 1) {
						if (!item.busy) {
							SettingsStore.setItemRead(item.index,
									item.screenState, true);
							item.busy = true;
							this.refreshScreen();
						}
						app.showIndexedChatEvent(item.index, item, this.source);
						return false;
					} else if (item.index == 2) {
						app.showIndexedChatEvent(item.index, item, this.source);
					} else if (item.index == 6) {
						ChatController message = ChatController
								.copyReceivedFile(item);
						SettingsStore.setItemRead(item.index,
								item.screenState, true);
						app.showFileSendScreen(5, message, this.source);
						return false;
					}
				} else {
					boolean isGroup = false;
					// With source 5, a new Contact is built from the entry's displayName and
					// opened in the contact wizard. Non-request entries from other sources do
					// nothing.
					if (this.source == 5) {
						isGroup = true;
					}
					if (isGroup) {
						ChatController group = (ChatController) this.items
								.elementAt(this.selectedIndex);
						Contact contact = new Contact(group.displayName, null,
								null, null, 8, null);
						// The current screen is kept as the pending one before the group contact opens.
						this.app.setPendingScreen(ChatController.getCurrentScreen());
						this.app.showContactWizard(1, contact, this.source);
						return false;
					}
				}
			}
		}
		return false;
	}
}
