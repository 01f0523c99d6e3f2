/*
 * A scrollable choice list that draws check boxes, radio buttons or image marks beside
 * word-wrapped titles under an optional wrapped header. setItems wraps each title into itemLines
 * and sums the content height through layoutItems, then creates a fresh all-false selection array.
 * handleKey moves selectedIndex and the negative scroll offset offsetY and toggles selection on
 * FIRE. paint walks the same row heights to place each row. selected stays null until setItems
 * receives at least one title, so FIRE, countSelected and paint rely on that call having run.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modes: 1 = check boxes, 2 = radio buttons (one selection), 3 = image check boxes.
 */
public class ChoiceGroup extends ListItem {

	public boolean isSelectable() {
		return false;
	}

	/**
	 * Height of the visible window, used as the clipping span in paint and isItemVisible;
	 * getTotalHeight returns this rather than the content height kept in height.
	 */
	private int viewHeight;
	private Image uncheckedImage,  checkedImage;

	/**
	 * Selection state of each item; several items may be selected at once.
	 */
	private boolean[] selected;
	/**
	 * An item's first line takes rowHeight (font height + 4) and each wrapped line adds
	 * lineHeight, so with a 12-pixel font a three-line item spans 16 + 2*12 = 40 pixels.
	 */
	private int mode, boxSize, rowHeight, lineHeight,  baseline;
	private Font headerFont, itemFont;
	private String[] headerLines;
	private int headerHeight = 0;
	private String[][] itemLines;
	/**
	 * Stays -1 until setItems sets it to 0.
	 */
	private int selectedIndex = - 1;

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public int getTotalHeight(){
		return viewHeight;
	}

	/**
	 * Returns the field itself, so writes through the returned array change this group's state.
	 */
	public boolean[] getSelected() {
		return selected;
	}

	public void setSelected(int index, boolean value) {
		if (selected != null) {
			selected[index] = value;
		}
	}

	public void setAllSelected(boolean value) {
		if (selected != null) {
			for (int i = 0; i < selected.length; i++) {
				selected[i] = value;
			}
		}
	}

	/**
	 * Returns the number of item selected
	 */
	public int countSelected() {
		// Needs setItems to have created selected first.
		int selectedCount = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				selectedCount++;
			}
		}
		return selectedCount;
	}

	/**
	 * Sums the heights of the rows above index, then checks that the row's span, padded by 4, lies
	 * within 0..viewHeight; for example, rows of 16 and 28 pixels give itemY 44, and with offsetY
	 * -30 the top is at 14.
	 */
	private boolean isItemVisible(int index) {
		int itemY = 0;
		for (int i = 0; i < index; i++) {
			itemY += rowHeight + (itemLines[i].length - 1) * lineHeight;
		}
		int itemHeight = rowHeight + (itemLines[index].length - 1) * lineHeight + 4;
		int itemTop = offsetY + headerHeight + itemY;
		if (itemTop < 0 || (itemTop + itemHeight) > viewHeight) {
			return false;
		}
		return true;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		boolean result = false;
		// An empty list (setItems with no titles, e.g. no contact to pick) has no rows to move to.
		if (itemLines == null) {
			return result;
		}
		int yMove = rowHeight;
		// Keypad 8, 2 and 5 are ignored here even when they map to DOWN, UP or FIRE. offsetY is
		// the scroll offset: 0 at the top, negative once scrolled down, and added to every row's y
		// in paint.
		if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
			// If the current row is on screen, selection advances; otherwise DOWN only scrolls by
			// one rowHeight and keeps the selection.
			if (isItemVisible(selectedIndex)) {
				if (selectedIndex + 1 < itemLines.length) {
					selectedIndex++;
					if (!isItemVisible(selectedIndex)) {
						yMove = rowHeight + (itemLines[selectedIndex].length - 1) * lineHeight;
						// Content still hidden below the window; with height 200, viewHeight 100
						// and offsetY -60 it is 40, so a 28-pixel step gives offsetY -88, and a
						// larger step is cut to 40 so the view stops at the end.
						int hiddenBelow = height - (- offsetY + viewHeight);
						offsetY -= yMove > hiddenBelow ? hiddenBelow : yMove;
					}
				} else {
					// Past the last item, selection and scroll wrap to the top.
					offsetY = 0;
					selectedIndex = 0;
				}
				result = true;
			} else {
				offsetY -= yMove;
				result = true;
			}
		} else if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
			// While scrolled down, UP selects the previous row and scrolls only if that row is
			// hidden; at index 0 it scrolls by one rowHeight. The step is clamped so offsetY never
			// goes above 0.
			if (offsetY < 0) {
				int nextSelectedIndex = selectedIndex - 1;
				if (nextSelectedIndex >= 0) {
					selectedIndex--;
					if (!isItemVisible(nextSelectedIndex)) {
						yMove = rowHeight + (itemLines[selectedIndex].length - 1) * lineHeight;
					} else {
						yMove = 0;
					}
				}
				yMove = yMove > (-offsetY) ? -offsetY : yMove;
				offsetY += yMove;
				result = true;
			} else {
				// At the top with the first row selected, selection wraps to the last row and
				// offsetY jumps to viewHeight - height (100 - 250 = -150); it is clamped to 0 when
				// the content fits.
				if (selectedIndex == 0) {
					offsetY = viewHeight - height;
				}
				if (offsetY > 0) {
					offsetY = 0;
				}
				if (selectedIndex == 0) {
					selectedIndex = itemLines.length - 1;
					result = true;
				} else {
					selectedIndex--;
					result = true;
				}
			}
		} else if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			if (0 == 0) {
				// Modes 1 and 3 toggle the row; mode 2 clears the others and selects this one, and
				// pressing an already selected radio returns false.
				switch (mode) {
					case 1:
					case 3:
						selected[selectedIndex] = selected[selectedIndex] ? false : true;
						result = true;
						break;
					case 2:
						if (!selected[selectedIndex]) {
							setAllSelected(false);
							selected[selectedIndex] = true;
							result = true;
						}
						break;
				}
			}
		}
		return result;
	}

	/**
	 * Forces mode 3, then replaces the rowHeight set by the chained constructor with the taller of
	 * the unchecked image or the font, plus 4.
	 */
	public ChoiceGroup(int width, int viewHeight, int paddingTop, ChatScreen ownerScreen, Image uncheckedImage, Image checkedImage, Font itemFont) {
		this(width, viewHeight, paddingTop, ownerScreen, 3, itemFont);
		this.uncheckedImage = uncheckedImage;
		this.checkedImage = checkedImage;
		if (this.uncheckedImage != null) {
			if (this.uncheckedImage.getHeight() <= this.itemFont.getHeight()) {
				rowHeight = this.itemFont.getHeight() + 4;
			} else {
				rowHeight = this.uncheckedImage.getHeight() + 4;
			}
		} else {
			rowHeight = this.itemFont.getHeight() + 4;
		}
	}

	public ChoiceGroup(int width, int viewHeight, int paddingTop, ChatScreen ownerScreen, int mode, Font itemFont) {
		super(0, Graphics.TOP | Graphics.LEFT, 0, 0, 0, 0, ownerScreen);
		this.paddingTop = paddingTop;
		this.clippedWidth = width;
		preferredWidth = width;
		computeClippedWidth();
		this.viewHeight = viewHeight;
		this.mode = mode;
		if (itemFont == null) {
			this.itemFont = ChatController.DEFAULT_FONT;
		} else {
			this.itemFont = itemFont;
		}
		baseline = ChatController.baselineFor(this.itemFont);
		rowHeight = this.itemFont.getHeight() + 4;
		lineHeight = this.itemFont.getHeight();
		// Size of the check box or radio circle, kept even
		boxSize = this.itemFont.getHeight() * 3 / 4;
		if (boxSize % 2 != 0) {
			boxSize--;
		}
	}

	public void setHeader(String header, Font headerFont) {
		if (headerFont == null) {
			this.headerFont = ChatController.DEFAULT_FONT;
		} else {
			this.headerFont = headerFont;
		}
		headerLines = ChatController.wrapText(header, this.headerFont, clippedWidth - 4,
				clippedWidth - 4, true);
		// paddingTop is counted into the header. If items are already laid out, height grows now;
		// otherwise layoutItems adds headerHeight later.
		headerHeight = headerLines.length * this.headerFont.getHeight() + paddingTop;
		if (height > 0) {
			height += headerHeight;
		}
	}

	/**
	 * The wrap width leaves room for x, a 4-pixel gap and the mark column. The trailing 4 matches
	 * the padding used in isItemVisible.
	 */
	private void layoutItems(String[] titles, int markWidth, int wrapWidth) {
		height = 0;
		for (int i = 0; i < titles.length; i++) {
			String[] lines = ChatController.wrapText(titles[i], itemFont, wrapWidth - (x + 4 + markWidth),
					wrapWidth - (x + 4 + markWidth), true);
			itemLines[i] = lines;
			height += rowHeight + (lines.length - 1) * lineHeight;
		}
		height += 4;
		if (headerLines != null) {
			height += headerHeight;
		}
	}

	public void paint(Graphics graphics) {
		if (itemLines != null && itemLines.length > 0) {
			// Walks down from the top of the content, shifted by the scroll offset.
			int startYDraw = posY + offsetY + paddingTop;
			if (headerLines != null) {
				graphics.setColor(0x000000);
				graphics.setFont(headerFont);
				for (int i = 0; i < headerLines.length; i++) {
					// A header line is drawn only when it overlaps the window
					// posY..posY+viewHeight.
					if (startYDraw + headerFont.getHeight() > posY && startYDraw < posY + viewHeight) {
						graphics.drawString(headerLines[i], x + 2, startYDraw + baseline,
								Graphics.BASELINE | Graphics.LEFT);
					}
					startYDraw += headerFont.getHeight();
				}
				startYDraw += 4;
			}
			for (int i = 0; i < itemLines.length; i++) {
				// Draw only items inside the visible area
				if (startYDraw + (rowHeight + (itemLines[i].length - 1) * lineHeight) > posY && startYDraw < posY + viewHeight) {
					if (i == selectedIndex) {
						int selectedHeight = rowHeight + (itemLines[selectedIndex].length - 1) * lineHeight - 2;
						graphics.setColor(0x6699cc);
						graphics.fillRect(x + 1, startYDraw + 1, clippedWidth - 2,
								selectedHeight);
					}
					switch (mode) {
						case 1:
							// Check box
							int xDraw = x + 2;
							int yDraw = startYDraw + (rowHeight - boxSize) / 2;
							boolean check = selected[i];
							graphics.setColor(0x000000);
							graphics.drawRect(xDraw, yDraw, boxSize, boxSize);
							graphics.setColor(0xffffff);
							graphics.fillRect(xDraw + 1, yDraw + 1, boxSize - 1, boxSize - 1);
							if (check) {
								// The cross is inset 3 pixels, and each diagonal is drawn as three
								// adjacent lines to thicken it.
								int X1 = xDraw + 3;
								int Y1 = yDraw + 3;
								int X2 = xDraw + boxSize - 3;
								int Y2 = yDraw + boxSize - 3;
								graphics.setColor(0xff6600);
								graphics.drawLine(X1, Y1, X2, Y2);
								graphics.drawLine(X1 + 1, Y1, X2, Y2 - 1);
								graphics.drawLine(X1, Y1 + 1, X2 - 1, Y2);
								graphics.drawLine(X1, Y2, X2, Y1);
								graphics.drawLine(X1, Y2 - 1, X2 - 1, Y1);
								graphics.drawLine(X1 + 1, Y2, X2,
										Y1 + 1);
							}
							break;
						case 2:
							// Radio button
							xDraw = x + 2;
							yDraw = startYDraw + (rowHeight - boxSize) / 2;
							check = selected[i];
							graphics.setColor(0xffffff);
							graphics.fillRoundRect(xDraw, yDraw, boxSize, boxSize, boxSize,
									boxSize);
							graphics.setColor(0x000000);
							graphics.drawRoundRect(xDraw, yDraw, boxSize, boxSize, boxSize,
									boxSize);
							if (check) {
								graphics.setColor(0xff6600);
								// The dot is inset by boxSize/4; with boxSize 8 the inset is 2 and
								// the dot is 8 - 3 = 5 pixels wide.
								graphics.fillRoundRect(xDraw + ((boxSize / 4)), yDraw + ((boxSize / 4)),
										boxSize - (((boxSize / 4) * 2) - 1),
										boxSize - (((boxSize / 4) * 2) - 1),
										boxSize - (((boxSize / 4) * 2) - 1),
										boxSize - (((boxSize / 4) * 2) - 1));
							}
							break;
						case 3:
							// Shows checkedImage for selected rows and uncheckedImage otherwise; a
							// null image leaves the mark blank.
							Image markImage = 0 == 0 ? (selected[i] ? checkedImage : uncheckedImage) : uncheckedImage;
							if (markImage != null) {
								graphics.drawImage(markImage, x + 2, startYDraw + (rowHeight - markImage.getHeight()) / 2,
										Graphics.TOP | Graphics.LEFT);
								if (0 != 0 && selected[i]) {
									graphics.drawImage(checkedImage, x + 2, startYDraw + (rowHeight - uncheckedImage.getHeight()) / 2,
											Graphics.TOP | Graphics.LEFT);
								}
							}
							break;
					}
					int markWidth;
					// Compute width of column corner mark
					if (mode == 3) {
						if (uncheckedImage != null) {
							markWidth = uncheckedImage.getWidth() + 4;
						} else {
							markWidth = 4;
						}
					} else {
						markWidth = boxSize + 8;
					}
					if (i == selectedIndex) {
						graphics.setColor(0xffffff);
					} else {
						graphics.setColor(0x000000);
					}
					graphics.setFont(itemFont);
					for (int j = 0; j < itemLines[i].length; j++) {
						if (j == 0) {
							// The first line's baseline is centred in rowHeight; continuation
							// lines sit 3 pixels above the baseline of their lineHeight band.
							graphics.drawString(itemLines[i][j], x + 2 + markWidth,
									startYDraw + baseline + 1 + (rowHeight - lineHeight) / 2, Graphics.BASELINE | Graphics.LEFT);
							startYDraw += rowHeight;
						} else {
							graphics.drawString(itemLines[i][j], x + 2 + markWidth,
									startYDraw + baseline - 3, Graphics.BASELINE | Graphics.LEFT);
							startYDraw += lineHeight;
						}
					}
				} else {
					for (int j = 0; j < itemLines[i].length; j++) {
						if (j == 0) {
							startYDraw += rowHeight;
						} else {
							startYDraw += lineHeight;
						}
					}
				}
			}
		}
	}

	public void setItems(String[] titles) {
		// An empty array rebuilds nothing and only refreshes the screen.
		if (titles.length > 0) {
			int markWidth;
			// Compute width of column corner mark
			if (mode == 3) {
				if (uncheckedImage != null) {
					markWidth = uncheckedImage.getWidth() + 4;
				} else {
					markWidth = 4;
				}
			} else {
				markWidth = boxSize + 8;
			}
			itemLines = new String[titles.length][];
			layoutItems(titles, markWidth, clippedWidth);
			// Taller than the owner's view: wrap again with a narrower width
			if (height > screen.getViewHeight()) {
				layoutItems(titles, markWidth, clippedWidth - 5 - 1);
			}
			// The old selection is clamped to the new item count; the first call selects row 0.
			if (selectedIndex != - 1) {
				if (selectedIndex >= itemLines.length) {
					selectedIndex = itemLines.length - 1;
				}
			} else {
				selectedIndex = 0;
			}
			// A new array drops all earlier selections.
			selected = new boolean[itemLines.length];
			setAllSelected(false);
		}
		refreshScreen();
	}
	}
