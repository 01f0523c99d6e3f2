package unnamed;

public class ListPanel extends MenuList {

	/**
	 * Static, so the fontSaved flag and saved font index are shared by every ListPanel.
	 */
	private static boolean fontSaved;
	private static int savedFontIndex;

	public static int getSavedFontIndex() {
		return savedFontIndex;
	}

	public static boolean isFontSaved() {
		return fontSaved;
	}

	public static void setFontSaved(boolean fontSaved) {
		ListPanel.fontSaved = fontSaved;
	}

	public ListPanel(MenuList[] items, int x,
			ResultHandler listener, ChatScreen parent,
			boolean selected, int preferredY, int layout) {
		super(items, listener, parent, x, parent
				.getScreenWidth()
				- 20, null, selected, preferredY, layout);
	}

	public void initFonts() {
		// set the fontStyle
		fontStyle = ChatController.getSecondaryFontSize();
		savedFontIndex = fontStyle;
		itemFont = ChatController.getPlainFont(fontStyle);
		fontSaved = true;
	}

	/**
	 * Positions the items vertically
	 */
	public void positionVertically() {
		if (selected)
			alignOnScreen();
	}

	/**
	 * Lays out items inside the screen
	 */
	public boolean layoutIn(ChatScreen ui) {
		boolean layoutResult = this.place(ui,
				this.screen.getScreenHeight()
						- ui.getBottomBarHeight()
						- ui.getTopY() - 5, 2);

		// Usable width is the screen width minus 11 (margins of 5, 1 and 5).
		int maxWidth = this.screen.getScreenWidth() - 5 - 1 - 5;
		if (this.width > maxWidth) {
			this.width = maxWidth;
		}
		// Layout 3 right-aligns an unselected panel to maxWidth; a selected one only keeps x at 2
		// or more.
		if (this.layout == 3 && !this.selected) {
			this.x = this.screen.getScreenWidth() - 5 - 1 - 5 - this.width;
		} else if (this.layout == 3 && this.selected) {
			if (this.x < 2) {
				this.x = 2;
			}
		} else {
			if (this.layout == 2) {
				if (this.x + this.width > maxWidth) {
					// Layout 2 shifts left by the overflow, e.g. x 100, width 80, maxWidth 160
					// gives x 80.
					this.x -= this.x + this.width - maxWidth;
					if (this.x < 2) {
						this.x = 2;
					}
				}
			}
		}

		return layoutResult;
	}

}
