/*
 * Builds, lays out, scrolls and paints a popup list menu on a MIDP Canvas, where one class models
 * both the menu and each of its rows. The list constructor wraps each row's title, measures row
 * heights and widths, and sums them into the menu's size and position; the titled constructor adds
 * a title bar and fits the menu on screen through layoutIn. paint lays rows out from bottom + 2 +
 * scrollOffset and stores each row's edges, which handleKey then reads to decide visibility and
 * how far to scroll when the selection moves. FIRE, the left soft key, or RIGHT on a focusable row
 * passes the selected row to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves both as a popup menu and as one of its rows, and rows reuse fields. For a row,
 * preferredY holds the id, selectedIndex the line height, scrollOffset the measured width and
 * fontStyle the row index. paint stores the row's top edge in bottom and its lower edge in x.
 * For the menu, kind is the title bar height, bottom the top of the content area, and mode 1
 * enables list handling. For a row, kind 1 is a selectable entry and kind 2 a separator, and mode
 * and baseline offset the badge.
 */
public class MenuList
{
	public Font itemFont;
	public ChatController ui;
	private Font titleFont;
	public boolean legacyDevice;
	public boolean inputReady;
	public int x;
	public int y;
	public int width;
	public int layout;
	public int height;
	public int kind;
	public String title;
	public ChatScreen screen;
	private int mode;
	public int scrollOffset;
	public int contentHeight;
	public boolean selected;
	public ResultHandler listener;
	public MenuList[] items;
	public String[] lines;
	public int selectedIndex;
	public int scrollIndex;
	public int bottom;
	public int preferredY;
	private int baseline;
	private Image icon;
	private Image badge;
	public boolean enabled;
	public String tag;
	public boolean focusable;
	public boolean marked;
	public String hint;
	public boolean hidden;
	public boolean active;
	public int fontStyle;
	public boolean highlighted;
	public boolean tall;
	public String description;
	public String version;
	public String variant;
	
	/**
	 * Builds a titled menu starting at x 10 with the screen width minus 20, no preferred y (-1),
	 * layout 1 and selected false. For a non-empty list, the list constructor then recomputes the
	 * width from the rows and, because layout is 1 and selected is false, centers x.
	 */
	public static MenuList create(MenuList[] items, ResultHandler listener, ChatScreen screen, String title)
	{
		return new MenuList(items, listener, screen, 10, screen.getScreenWidth() - 20, title, false, -1, 1);
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public int getX()
	{
		return x;
	}
	
	public boolean isFocusable()
	{
		return focusable;
	}
	
	/**
	 * Despite the parameter names, callers pass the menu's y, height and content top, while this.x
	 * and this.bottom are the row's lower and top edges as stored by paint. The row counts as
	 * visible only when it lies wholly inside. With menu y 100, height 80 and content top 115, a
	 * row spanning 117..135 passes, and one ending at 185 fails.
	 */
	public boolean isVisibleIn(int y, int height, int bottom)
	{
		return this.x <= y + height && this.bottom > bottom;
	}
	
	/**
	 * Pins the last row's lower edge to y + height - 1. The edges were painted with savedSO, so
	 * last.x - savedSO is the edge at offset zero. With last.x 300, savedSO -20 and y + height - 1
	 * = 199, the offset becomes 199 - 320 = -121.
	 */
	private void scrollToEnd(int savedSO)
	{
		scrollOffset = -(items[items.length - 1].x - savedSO - (y + height - 1));
	}
	
	/**
	 * Tests a row's visibility as if it were moved by delta, and restores both edges before
	 * returning so nothing persists.
	 */
	private boolean fitsAfterShift(int idx, int delta)
	{
		MenuList item = items[idx];
		int savedX = item.x;
		int savedB = item.bottom;
		item.x += delta;
		item.bottom += delta;
		boolean fit = item.isVisibleIn(y, height, bottom);
		item.x = savedX;
		item.bottom = savedB;
		return fit;
	}
	
	/**
	 * When the rows need more than maxHeight, height is clamped to maxHeight plus the title bar
	 * height and the menu is placed at topMargin below the screen top. Otherwise the normal
	 * vertical placement applies. Either way, bottom becomes the top of the content area, just
	 * under the title bar.
	 */
	public boolean place(ChatScreen screen, int maxHeight, int topMargin)
	{
		boolean compressed = false;
		if (maxHeight < contentHeight)
		{
			height = maxHeight + kind;
			compressed = true;
			y = screen.getTopY() + topMargin;
		}
		else
		{
			positionVertically();
		}
		bottom = y + kind;
		return compressed;
	}
	
	public boolean layoutIn(ChatScreen screen)
	{
		// The available height is the screen height minus the bottom bar, the top offset, a 10 px
		// margin and the title bar. With screen 320, bar 30, top 20 and title 16, that gives 244;
		// content of 300 then yields height 260 and y 25.
		boolean compressed = place(screen, ui.getScreenHeight() - screen.getBottomBarHeight() - screen.getTopY() - 10 - kind, 5);
		// Shifts the menu left so its right edge stays 11 px inside the screen width, never left of x
		// = 2. Width 60 at x 200 with 240 gives xEnd 229 and x 169.
		int xEnd = ui.getScreenWidth() - 5 - 1 - 5;
		if (x + width > xEnd)
		{
			x -= x + width - xEnd;
			if (x < 2)
				x = 2;
		}
		return compressed;
	}
	
	public void alignOnScreen()
	{
		// Runs only when a preferred y was given; otherwise y is left as it is.
		if (preferredY > -1)
		{
			boolean fits = true;
			// If the menu would run past 5 px above the bottom bar, preferredY is moved up by the
			// overflow. This change persists. With limit 285, preferredY 250 and height 60,
			// preferredY becomes 225. If the moved value lands above the screen top + 2, the menu
			// is centered instead.
			if (preferredY + height > ui.getScreenHeight() - screen.getBottomBarHeight() - 5)
			{
				preferredY -= preferredY + height - (ui.getScreenHeight() - screen.getBottomBarHeight() - 5);
				if (preferredY < screen.getTopY() + 2)
				{
					fits = false;
				}
			}
			if (fits)
			{
				y = preferredY;
			}
			else
			{
				y = screen.getTopY() + (screen.getViewHeight() - height) / 2;
			}
		}
	}
	
	public void positionVertically()
	{
		if (selected)
		{
			alignOnScreen();
		}
		else
		{
			// Centers the menu in the view. A view height of 260 and a menu height of 100 put y at
			// the top + 80.
			y = screen.getTopY() + (screen.getViewHeight() - height) / 2;
		}
	}
	
	public void initFonts()
	{
		// Replaces the default fontStyle with the controller's secondary size. The titled
		// constructor later uses it for the title font, and paint uses it for per-device text
		// offsets.
		fontStyle = ChatController.getSecondaryFontSize();
		itemFont = ChatController.getPlainFont(fontStyle);
	}
	
	public MenuList()
	{
		fontStyle = 2;
		ui = ChatController.getApp();
	}
	
	public MenuList(int id, String title)
	{
		this(id, title, false, false);
	}
	
	public MenuList(int id, String title, Image icon, boolean enabled, boolean focusable)
	{
		this(id, title, false, false);
		this.icon = icon;
		this.enabled = enabled;
		this.focusable = focusable;
	}
	
	public MenuList(int id, String title, Image icon, Image badge, int badgeXOffset, int badgeYOffset, boolean enabled, boolean focusable)
	{
		this(id, title, icon, enabled, focusable);
		this.badge = badge;
		this.mode = badgeXOffset;
		this.baseline = badgeYOffset;
	}
	
	/**
	 * Every field in the first block is overwritten by the matching parameter below, so only the
	 * parameter values remain.
	 */
	public MenuList(boolean hidden, boolean active, int fontStyle, int selectedIndex, int height, int y, int layout, int contentHeight, String tag, String hint, boolean selected, boolean marked, String title, boolean legacyDevice, boolean focusable, String description, int preferredY, int bottom, int x, boolean enabled, boolean highlighted, String version, String variant, boolean tall)
	{
		this.fontStyle = 70;
		this.selectedIndex = 1600;
		this.height = 70;
		this.y = 200;
		this.layout = 70;
		this.contentHeight = 800;
		this.tag = "";
		this.hint = "";
		this.selected = true;
		this.title = "";
		this.focusable = true;
		this.description = "";
		this.bottom = 1;
		this.version = "0.0.0";
		this.variant = "";
		this.hidden = hidden;
		this.active = active;
		this.fontStyle = fontStyle;
		this.selectedIndex = selectedIndex;
		this.height = height;
		this.y = y;
		this.layout = layout;
		this.contentHeight = contentHeight;
		this.tag = tag;
		this.hint = hint;
		this.selected = selected;
		this.marked = marked;
		this.title = title;
		this.legacyDevice = legacyDevice;
		this.focusable = focusable;
		this.description = description;
		this.preferredY = preferredY;
		this.bottom = bottom;
		this.x = x;
		this.enabled = enabled;
		this.highlighted = highlighted;
		this.version = version;
		this.variant = variant;
		this.tall = tall;
	}
	
	public MenuList(boolean first, boolean second)
	{
		fontStyle = 70;
		this.selectedIndex = 1600;
		this.height = 70;
		y = 200;
		this.layout = 70;
		contentHeight = 800;
		tag = "";
		hint = "";
		selected = true;
		title = "";
		focusable = true;
		description = "";
		bottom = 1;
		version = "0.0.0";
		variant = "";
	}
	
	/**
	 * delta is how far the caller's target moves the rows from where paint left them. If the first
	 * row would then be visible, the top is reached and the offset resets to 0. If not, but the
	 * last row would be visible, the offset is pinned so the last row ends at the bottom edge.
	 * Otherwise the caller's target stays.
	 */
	private void scrollBy(int savedSO, int targetSO)
	{
		int delta = targetSO - savedSO;
		if (!fitsAfterShift(0, delta))
		{
			if (fitsAfterShift(items.length - 1, delta))
			{
				scrollToEnd(savedSO);
			}
			return;
		}
		scrollOffset = 0;
	}
	
	public void resetSelection()
	{
		// The flags are cleared before the first enabled entry is selected, so at most one row is
		// highlighted. With a null array, nextSelectable(-1) returns -1 and nothing is marked.
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				items[i].selected = false;
			}
		}
		selectedIndex = nextSelectable(-1);
		scrollIndex = 0;
		if (selectedIndex != -1)
		{
			items[selectedIndex].selected = true;
		}
		scrollOffset = 0;
	}
	
	/**
	 * Counts enabled entries (kind 1) and stops once a second one is found; separators and
	 * disabled rows are not counted.
	 */
	public boolean hasMultiple()
	{
		int count = 0;
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].kind == 1 && items[i].enabled)
			{
				count++;
			}
			if (count <= 1)
			{
				continue;
			}
			break;
		}
		return count > 1;
	}
	
	/**
	 * Steps one back from cur, wrapping from 0 to the last row, then scans downward for an enabled
	 * entry. If none is found, it wraps to scan from the last row down to just above the start.
	 * With 5 rows, entries at 1 and 3, and cur 1: the scan starts at 0 and finds nothing, then the
	 * wrap checks 4 and then 3, returning 3. It returns -1 when the list has no entry.
	 */
	public int prevSelectable(int cur)
	{
		if (cur >= 0)
		{
			cur = cur <= 0 ? items.length - 1 : cur - 1;
		}
		else
		{
			cur = 0;
		}
		if (items == null)
		{
			return -1;
		}
		int n;
		if (cur >= items.length || cur < 0)
		{
			cur = items.length - 1;
		}
		n = cur;
		while (cur >= 0 && (items[cur].kind != 1 || !items[cur].enabled))
		{
			cur--;
		}
		if (n != items.length - 1 && cur == -1)
		{
			for (int i = items.length - 1; i > n; i--)
			{
				if (items[i].kind != 1 || !items[i].enabled)
				{
					continue;
				}
				cur = i;
				break;
			}
		}
		return cur;
	}
	
	/**
	 * Mirror of prevSelectable going forward. With 5 rows, entries at 1 and 3, and cur 3: the
	 * search starts at 4 and finds nothing, then the wrap scans 0..2 and returns 1.
	 */
	public int nextSelectable(int cur)
	{
		if (cur >= 0)
		{
			cur = cur >= items.length - 1 ? 0 : cur + 1;
		}
		else
		{
			cur = 0;
		}
		if (items == null)
		{
			return -1;
		}
		int n = cur;
		int i = cur;
		cur = -1;
		while (i < items.length)
		{
			if (items[i].kind == 1 && items[i].enabled)
			{
				cur = i;
				break;
			}
			i++;
		}
		if (n != 0 && cur == -1)
		{
			for (int s = 0; s < n; s++)
			{
				if (items[s].kind != 1 || !items[s].enabled)
				{
					continue;
				}
				cur = s;
				break;
			}
		}
		return cur;
	}
	
	public boolean handleKey(int keyCode, int action)
	{
		// Only menus built with mode 1 react. Row objects and other modes return false.
		if (mode == 1)
		{
			// Navigation runs on the DOWN or UP game actions, except when those come from the 8 or
			// 2 number keys.
			if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 || action == Canvas.UP && keyCode != Canvas.KEY_NUM2)
			{
				int prevSel = selectedIndex;
				boolean handled = false;
				int last = items.length - 1;
				if (action == Canvas.DOWN)
				{
					handled = true;
					// inputReady is cleared during handling and set again at the end; a call that
					// arrives while it is false does nothing but report the key as handled.
					if (inputReady)
					{
						inputReady = false;
						// When the list is empty or both the first and last rows are visible, only
						// the selection moves (with wrap). The visibility test uses the edges
						// stored by the last paint.
						if (last < 0 || items[0].isVisibleIn(y, height, bottom) && items[last].isVisibleIn(y, height, bottom))
						{
							selectedIndex = nextSelectable(selectedIndex);
						}
						else if (hasMultiple())
						{
							// The offset from before the move is kept so scrollBy can tell how far
							// the rows would shift relative to where they were painted.
							int savedSO = scrollOffset;
							selectedIndex = nextSelectable(selectedIndex);
							int j = scrollIndex;
							if (j != items.length - 1)
							{
								// first selectable item outside the visible area, going down
								while (true)
								{
									if (j >= items.length)
									{
										j = -1;
										break;
									}
									if (items[j].kind == 1 && !items[j].isVisibleIn(y, height, bottom))
									{
										break;
									}
									j++;
								}
							}
							else
							{
								j = -1;
							}
							scrollIndex = j;
							// The selection wrapped back to the top while rows are still hidden
							// below. The old selection is kept and the view scrolls down so the
							// hidden row's lower edge + 1 lands at y + height - 1. A lower edge of
							// 230 with y + height 200 shifts the offset by -32, putting the edge
							// at 198.
							if (selectedIndex < prevSel && scrollIndex != -1)
							{
								selectedIndex = prevSel;
								scrollOffset -= items[scrollIndex].x + 1 - (y + height - 1);
								scrollBy(savedSO, scrollOffset);
							}
							else if (selectedIndex <= prevSel && scrollIndex == -1)
							{
								scrollIndex = 0;
								scrollOffset = 0;
							}
							else if (!items[selectedIndex].isVisibleIn(y, height, bottom))
							{
								// The new selection is off view. If the first hidden row lies
								// beyond it, the view scrolls to the selection itself. Otherwise
								// the view scrolls to the hidden row, or back to the top when that
								// index is 0.
								if (scrollIndex != 0 && scrollIndex > selectedIndex)
								{
									scrollIndex = selectedIndex;
									scrollOffset -= items[selectedIndex].x + 1 - (y + height - 1);
									scrollBy(savedSO, scrollOffset);
								}
								else if (scrollIndex <= selectedIndex)
								{
									int delta;
									if (scrollIndex != 0)
									{
										delta = -(items[scrollIndex].x + 1 - (y + height - 1));
										scrollOffset += delta;
										scrollBy(savedSO, scrollOffset);
									}
									else
									{
										delta = -scrollOffset;
										scrollOffset = 0;
									}
									// The check uses the delta computed here, not any later
									// adjustment by scrollBy. If the selected row would still be
									// off view, the selection is reverted.
									if (!fitsAfterShift(selectedIndex, delta))
									{
										selectedIndex = prevSel;
									}
								}
							}
							else
							{
								// The selected row is already visible, so the scroll anchor just
								// follows it.
								scrollIndex = selectedIndex;
							}
						}
						else
						{
							// With fewer than two enabled entries, DOWN pages instead of
							// selecting. The anchor advances to the next row that is not visible,
							// and the offset moves so that row's lower edge lands on y + height.
							// Past the end, the view returns to the top.
							boolean found = false;
							int savedSO = scrollOffset;
							scrollIndex++;
							while (!found && scrollIndex <= last)
							{
								if (items[scrollIndex].isVisibleIn(y, height, bottom))
								{
									scrollIndex++;
								}
								else
								{
									found = true;
								}
							}
							if (!found)
							{
								scrollIndex = 0;
							}
							if (scrollIndex != 0)
							{
								scrollOffset -= items[scrollIndex].x + 1 - (y + height) - 1;
							}
							else
							{
								scrollOffset = 0;
							}
							scrollBy(savedSO, scrollOffset);
						}
					}
				}
				else if (action == Canvas.UP)
				{
					handled = true;
					if (inputReady)
					{
						inputReady = false;
						if (last < 0 || items[0].isVisibleIn(y, height, bottom) && items[last].isVisibleIn(y, height, bottom))
						{
							selectedIndex = prevSelectable(selectedIndex);
						}
						else if (hasMultiple())
						{
							int delta = 0;
							int savedSO = scrollOffset;
							selectedIndex = prevSelectable(selectedIndex);
							int j = scrollIndex;
							if (j != 0)
							{
								// first selectable item outside the visible area, going up
								while (true)
								{
									if (j < 0)
									{
										j = -1;
										break;
									}
									if (items[j].kind == 1 && !items[j].isVisibleIn(y, height, bottom))
									{
										break;
									}
									j--;
								}
							}
							else
							{
								j = -1;
							}
							scrollIndex = j;
							// Mirror of the DOWN case. The selection wrapped to the end while rows
							// are hidden above, so the old selection is kept and the hidden row's
							// top edge is moved to the content top + 2, where paint starts the
							// first row.
							if (selectedIndex > prevSel && scrollIndex != -1)
							{
								selectedIndex = prevSel;
								scrollOffset += bottom - items[scrollIndex].bottom + 2;
								scrollBy(savedSO, scrollOffset);
							}
							else if (selectedIndex >= prevSel && scrollIndex == -1)
							{
								// Nothing is hidden above after the wrap, so the view jumps to the
								// end.
								scrollIndex = last;
								scrollToEnd(savedSO);
							}
							else if (!items[selectedIndex].isVisibleIn(y, height, bottom))
							{
								if (scrollIndex != last && scrollIndex < selectedIndex)
								{
									scrollIndex = selectedIndex;
									scrollOffset += bottom - items[scrollIndex].bottom + 2;
									scrollBy(savedSO, scrollOffset);
								}
								else if (scrollIndex >= selectedIndex)
								{
									// When the anchor is the last row, delta stays 0, so the fit
									// test below checks the row at its current position.
									if (scrollIndex != last)
									{
										if (scrollIndex != 0)
										{
											delta = bottom - items[scrollIndex].bottom + 2;
											scrollOffset += delta;
											scrollBy(savedSO, scrollOffset);
										}
										else
										{
											delta = -scrollOffset;
											scrollOffset = 0;
										}
									}
									else
									{
										scrollToEnd(savedSO);
									}
									if (!fitsAfterShift(selectedIndex, delta))
									{
										selectedIndex = prevSel;
									}
								}
							}
							else
							{
								scrollIndex = selectedIndex;
							}
						}
						else
						{
							// With fewer than two enabled entries, UP pages. The anchor steps back
							// to the previous row that is not visible and its top edge is brought
							// to the content top + 2. If none exists, the anchor wraps to the last
							// row, whose lower edge is placed on y + height.
							int savedSO = scrollOffset;
							scrollIndex--;
							int found = 0;
							while (found == 0 && scrollIndex >= 0)
							{
								if (items[scrollIndex].isVisibleIn(y, height, bottom))
								{
									scrollIndex--;
								}
								else
								{
									found = 1;
								}
							}
							if (found == 0)
							{
								scrollIndex = last;
							}
							if (scrollIndex == last)
							{
								scrollOffset -= items[scrollIndex].x + 1 - (y + height) - 1;
							}
							else
							{
								scrollOffset -= items[scrollIndex].bottom - bottom - 2;
							}
							scrollBy(savedSO, scrollOffset);
						}
					}
				}
				// The flags are swapped so the next paint highlights the new row.
				if (selectedIndex != prevSel)
				{
					items[selectedIndex].selected = true;
					items[prevSel].selected = false;
				}
				inputReady = true;
				return handled;
			}
			if (action != Canvas.RIGHT)
			{
				// Confirmation comes from FIRE (except from the 5 key), the left soft key, or the
				// controller's soft-key test. It needs a listener, a current selection, and an
				// entry row rather than a separator.
				if ((action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 || keyCode == ChatScreen.KEY_LEFT_SOFT || ChatScreen.isSoftKeyPress(keyCode, action, true)) && listener != null && selectedIndex != -1 && items[selectedIndex].kind == 1)
				{
					listener.handle(items[selectedIndex]);
					return true;
				}
			}
			else if (listener != null && selectedIndex != -1 && items[selectedIndex].kind == 1 && items[selectedIndex].focusable)
			{
				listener.handle(items[selectedIndex]);
				return true;
			}
		}
		return false;
	}
	
	public void paint(Graphics g)
	{
		g.setColor(16513531);
		int upIndicator = 0;
		int downIndicator = 0;
		g.fillRect(x, y, width, height);
		// Clips drawing to the content area, between just below the title bar and 2 px above the
		// frame bottom, so scrolled rows cannot overdraw the title.
		g.setClip(x, bottom + 1, width + 2, height - 2 - kind);
		switch (mode)
		{
			case 1:
			{
				Font font;
				int txtX;
				// Rows are laid out from the content top + 2, shifted by scrollOffset, which is
				// zero or negative after scrolling down.
				int currentDrawY = bottom + 2 + scrollOffset;
				for (int i = 0; i < items.length; i++)
				{
					MenuList item = items[i];
					font = itemFont;
					int menuFontStyle = fontStyle;
					txtX = x;
					int txtWidth = width;
					if (layout == 1)
					{
					}
					// The row's top edge and lower edge are stored here. Every later isVisibleIn,
					// fitsAfterShift and scrollToEnd call reads these, so key handling always
					// judges against the latest paint.
					item.bottom = currentDrawY;
					item.x = currentDrawY + item.height;
					if (item.kind == 1)
					{
						int selTxtWidth = txtWidth - 3;
						if (item.selected)
						{
							if (false)
							{
								g.setColor(3368601);
							}
							else
							{
								g.setColor(6724044);
							}
							g.fillRect(txtX + 2, currentDrawY, selTxtWidth, item.height);
							g.setColor(16777215);
						}
						else
						{
							g.setColor(0);
						}
						int drawY = currentDrawY + 1;
						g.setFont(font);
						// These flags were set per row from the device model name. A row whose
						// inputReady flag is set shifts its text down 2 px when the menu's
						// fontStyle is 1; a legacyDevice row shifts its text up 1 px.
						if (item.inputReady)
						{
							if (menuFontStyle == 1)
							{
								drawY += 2;
							}
						}
						else if (item.legacyDevice)
						{
							drawY--;
						}
						int drawIconWidth = 0;
						if (item.focusable)
						{
							// Centers the 9 px arrow in the line height and forces the offset odd.
							// With line height 18, (18 - 9) / 2 = 4 becomes 5, so the arrow spans
							// top + 5 to top + 13 and points right from 8 px inside the right
							// edge.
							int arrowYOffset = (item.selectedIndex - item.contentHeight) / 2;
							if (arrowYOffset % 2 == 0)
							{
								arrowYOffset++;
							}
							int arrowTop = currentDrawY + arrowYOffset;
							int arrowBottom = arrowTop + item.contentHeight - 1;
							int arrowCenterY = arrowTop + item.contentHeight / 2;
							int arrowLeft = txtX + txtWidth - item.layout - 2;
							int arrowTipX = arrowLeft + item.layout - 2;
							if (item.selected)
							{
								g.setColor(16777215);
							}
							else
							{
								g.setColor(0);
							}
							ChatController.fillTriangle(g, arrowLeft, arrowTop, arrowLeft, arrowBottom, arrowTipX, arrowCenterY);
						}
						if (item.icon != null)
						{
							int iconHeight = item.icon.getHeight();
							// The icon is centered in the first line's height. When it is taller
							// than the font, the text is moved to be centered against the icon.
							int iconY = currentDrawY + (item.selectedIndex - iconHeight) / 2;
							int iconX = txtX + 6;
							g.drawImage(item.icon, iconX, iconY, g.TOP | g.LEFT);
							drawIconWidth = 4 + item.icon.getWidth();
							if (font.getHeight() < iconHeight)
							{
								drawY = iconY + (iconHeight - font.getHeight()) / 2;
							}
							if (item.badge != null)
							{
								g.drawImage(item.badge, iconX + item.mode, iconY + item.baseline, g.TOP | g.LEFT);
							}
						}
						// Disabled rows are drawn grey whether or not they are selected.
						if (item.enabled)
						{
							if (!item.selected)
							{
								g.setColor(0);
							}
							else
							{
								g.setColor(16777215);
							}
						}
						else
						{
							g.setColor(11053224);
						}
						int l = 0;
						// Lines are drawn one line height apart. currentDrawY advances by the same
						// amount, so after the loop it has moved by the row's full height; the
						// continue then skips the separator branch.
						while (l < item.lines.length)
						{
							g.drawString(item.lines[l], txtX + 6 + drawIconWidth, drawY, g.TOP | g.LEFT);
							drawY += item.selectedIndex;
							l++;
							currentDrawY += item.selectedIndex;
						}
						continue;
					}
					if (item.kind == 2)
					{
						g.setColor(10066329);
						// A separator is a horizontal line at the row's mid-height, inset 6 px on
						// each side.
						g.drawLine(txtX + 6, currentDrawY + item.height / 2, txtX + 6 + (txtWidth - 6 * 2), currentDrawY + item.height / 2);
						currentDrawY += item.height;
					}
				}
				// An arrow is shown when the first row starts above the content top or the last
				// row ends below the menu bottom.
				if (items != null && items.length > 0)
				{
					if (items[0].bottom < bottom)
					{
						upIndicator = 1;
					}
					if (items[items.length - 1].x > y + height)
					{
						downIndicator = 1;
					}
				}
			}
			break;
			case 2:
			{
			}
		}
		// The clip is reset to the full screen so the title bar, frame and indicators can be drawn
		// outside the content area.
		g.setClip(0, 0, screen.getScreenWidth(), screen.getScreenHeight());
		if (title != null)
		{
			ChatController.drawBlueBar(g, x + 1, y, width - 1, kind);
			g.setColor(16777215);
			g.setFont(titleFont);
			// The title is shortened to fit the menu width, centered, and drawn on the baseline
			// offset taken from the title font.
			g.drawString(ChatController.ellipsize(titleFont, width, title), x + width / 2, y + baseline, g.HCENTER | g.BASELINE);
		}
		g.setColor(3355443);
		g.drawRect(x, y, width, height);
		g.setColor(10066329);
		// These two lines form a 1 px shadow below and to the right of the frame.
		g.drawLine(x + 2, y + height + 1, x + width + 1, y + height + 1);
		g.drawLine(x + width + 1, y + 1, x + width + 1, y + height + 1);
		g.setColor(0);
		g.setColor(3368601);
		// The scroll arrows sit 6 px from the left edge and are 8 px wide and 4 px tall. The up
		// arrow's tip is at the content top + 1, and the down arrow's tip is at the frame bottom -
		// 2.
		int indicatorX = x + 2 + 4;
		if (upIndicator != 0)
		{
			int upTipY = bottom + 1;
			int upBaseY = upTipY + 4;
			ChatController.fillTriangle(g, indicatorX, upTipY, indicatorX - 4, upBaseY, indicatorX + 4, upBaseY);
		}
		if (downIndicator != 0)
		{
			int downTipY = y + height - 2;
			int downBaseY = downTipY - 4;
			ChatController.fillTriangle(g, indicatorX, downTipY, indicatorX - 4, downBaseY, indicatorX + 4, downBaseY);
		}
		g.setColor(0);
	}
	
	public MenuList(MenuList[] items, ResultHandler listener, ChatScreen screen, int x, int menuWidth, int layout, boolean selected)
	{
		// Chaining to the default constructor fetches the controller, which is used below for the
		// screen height. x and width are taken only when positive.
		this();
		this.items = items;
		this.listener = listener;
		this.screen = screen;
		this.layout = layout;
		this.selected = selected;
		if (x > 0)
			this.x = x;
		if (menuWidth > 0)
			width = menuWidth;
		// The selection is reset before measuring, because it depends only on each row's kind and
		// enabled flag.
		resetSelection();
		initFonts();
		
		// Wrap each item's text and measure its row height, height and width
		for (int i = 0; i < this.items.length; i++) {
			// remember the item's index
			this.items[i].fontStyle = i;
			MenuList item = this.items[i];
			Font font = itemFont;
			int maxWidth = width;
			
			if (item.kind == 1) {
				if (item.title != null) {
					// Check if an icon is included
					int iconWidth = 0;
					int iconHeight = 0;
					boolean hasIcon = false;
					int textOffsetWidth = 0;
					
					if (item.icon != null) {
						iconHeight = item.icon.getHeight();
						iconWidth = item.icon.getWidth();
						hasIcon = true;
						
						if (iconWidth > 0) {
							textOffsetWidth = 4;
							iconWidth += 6;
						}
					}
					
					if (hasIcon && (iconHeight > font.getHeight())) {
						// The line height is the font height + 2, or the icon height + 4 when the
						// icon is taller, rounded up to an even number. A 15 px font gives 17,
						// which becomes 18.
						item.selectedIndex = iconHeight + 4;
					} else {
						item.selectedIndex = font.getHeight() + 2;
					}
					
					// If the rowHeight is an odd number, add 1 to it
					if (item.selectedIndex % 2 != 0) {
						item.selectedIndex++;
					}
					
					// The wrap width leaves room for the icon plus 6 px, a 4 px gap and 12 px of
					// padding.
					int txtW = maxWidth - iconWidth - textOffsetWidth - 12;
					item.lines = ChatController.wrapText(item.title, font, txtW, txtW, true);
					
					if (item.lines != null) {
						item.height = item.lines.length * item.selectedIndex;
						// Only the first wrapped line counts toward the width used to size the
						// menu.
						item.scrollOffset = iconWidth + font.stringWidth(item.lines[0]);
						
						if (item.focusable) {
							// size of the submenu arrow
							item.contentHeight = 9;
							item.layout = 6;
							item.scrollOffset += item.layout;
						}
					} else {
						item.height = item.selectedIndex;
					}
				}
			} else {
				// Separators take a quarter of the font height, made odd so the line can sit on
				// the middle pixel. A 16 px font gives 4, which becomes 3.
				item.height = font.getHeight() / 4;
				if (item.height % 2 == 0) {
					item.height--;
				}
			}
		}
		
		// Total height, widest item and final placement
		if (this.items.length != 0) {
			// The total height includes 3 px of padding on top of the rows.
			int totalHeight = 3;
			int maxWidth = 0;
			
			for (int i = 0; i < this.items.length; i++) {
				totalHeight += this.items[i].height;
			}
			
			this.contentHeight = totalHeight;
			this.height = totalHeight;
			
			for (int i = 0; i < this.items.length; i++) {
				if (this.items[i].kind == 1) {
					int itemWidth = this.items[i].scrollOffset;
					// Find the widest item
					if (itemWidth > maxWidth) {
						maxWidth = itemWidth;
					}
				}
			}
			
			// The width is the widest entry + 12, capped at the screen width - 20. With layout 1,
			// it is raised to at least half the screen: a widest entry of 80 on a 240 px screen
			// gives 92, raised to 120.
			this.width = maxWidth + 12;
			int half = this.screen.getScreenWidth() / 2;
			
			if (this.width <= this.screen.getScreenWidth() - 20) {
				if (this.layout == 1 && this.width < half) {
					this.width = half;
				}
			} else {
				this.width = this.screen.getScreenWidth() - 20;
			}
			
			// An x of -1 pins the menu at 2. Otherwise, layout 1 without selected centers it
			// horizontally.
			if (this.x != -1) {
				if (this.layout == 1 && !this.selected) {
					this.x = (this.screen.getScreenWidth() - this.width) / 2;
				}
			} else {
				this.x = 2;
			}
			
			// Places the menu's lower edge 3 px above the bottom bar. The titled constructor's
			// layoutIn may later reposition it.
			this.y = ui.getScreenHeight() - this.screen.getBottomBarHeight() - this.height - 3;
			return;
		}
		this.width = 0;
		this.height = 0;
	}
	
	public MenuList(MenuList[] items, ResultHandler listener, ChatScreen screen, int x, int menuWidth, String title, boolean selected, int preferredY, int layout)
	{
		this(items, listener, screen, x, menuWidth, layout, selected);
		// mode 1 enables list handling and painting, and kind becomes the title bar height, which
		// stays 0 when there is no title.
		mode = -1;
		kind = 0;
		inputReady = true;
		mode = 1;
		this.title = title;
		this.preferredY = preferredY;
		// titleFont uses the size chosen in initFonts, so it always matches the row font's size.
		titleFont = ChatController.getBoldFont(fontStyle);
		
		if (this.title != null) {
			kind = titleFont.getHeight();
			baseline = ChatController.baselineFor(titleFont);
			if (layout == 1) {
				// The title bar is added to the height only for layout 1. When space is short,
				// place sets the height including the title bar regardless of layout.
				height = contentHeight + kind;
			}
		}
		
		layoutIn(screen);
	}
	
	public MenuList(boolean hidden)
	{
		preferredY = -1;
		title = "";
		kind = 2;
		enabled = true;
		kind = 2;
		
		// The device model name selects per-row text offsets for paint. legacyDevice is set from
		// one name prefix; only when that does not match is inputReady tested against a shorter
		// prefix.
		if (ChatController.getApp().getDeviceModelName() != null) {
			legacyDevice = ChatController.getApp().getDeviceModelName().toLowerCase().startsWith("nokia6230i");
			if (!legacyDevice) {
				inputReady = ChatController.getApp().getDeviceModelName().toLowerCase().startsWith("nokia6230");
			}
		}
	}
	
	public MenuList(int id, String title, boolean hidden, boolean focusable)
	{
		preferredY = -1;
		this.title = "";
		kind = 2;
		enabled = true;
		// The row becomes a selectable entry, and its id is kept in preferredY.
		kind = 1;
		preferredY = id;
		this.title = title;
		this.focusable = focusable;
		
		if (ChatController.getApp().getDeviceModelName() != null) {
			legacyDevice = ChatController.getApp().getDeviceModelName().toLowerCase().startsWith("nokia6230i");
			if (!legacyDevice) {
				inputReady = ChatController.getApp().getDeviceModelName().toLowerCase().startsWith("nokia6230");
			}
		}
	}
}
