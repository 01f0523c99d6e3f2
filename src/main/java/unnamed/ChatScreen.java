/*
 * Base screen that shows a vertical list of ListItem rows under a title bar, above a soft-key bar,
 * with a scroll offset, one focused row, popup menus, stacked dialogs and a scrollbar. Key events
 * from onKeyUp and onKeyDown go through processKey, which gives each key to the top layer only:
 * stacked dialogs first, then stacked submenus, the open main menu, the single dialog menu, and
 * only then the rows and the soft-key, fire and handleKey hooks that subclasses override. paint
 * sets every row's y position from scrollOffset, and the key handling reads those positions later
 * to decide focus moves. As a Runnable, run opens a connection for the owning controller on its
 * own thread.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatScreen implements KeyHandler, ResultHandler, Runnable {
	/**
	 * Left soft-key label shown when a menu exists and no leftCommand is set; loaded once in the
	 * constructor.
	 */
	private String leftDefault;
	/**
	 * Rows in display order; addItem stores each row's array position as its index, which the
	 * focus code uses to index this array.
	 */
	public ListItem[] listItems;
	public String leftCommand;
	public String rightCommand;
	/**
	 * Main menu built by setItems; the left soft key opens it only when no menu or dialog is
	 * already showing.
	 */
	public ListPanel menu;
	public boolean menuOpen;
	/**
	 * Submenu popups pushed by pushMenu, newest on top; set back to null once emptied so checks
	 * treat null as closed.
	 */
	public Stack menuStack;
	public Font textFont;
	public Font titleFont;
	public int screenWidth;
	public int screenHeight;
	public int bottomBarHeight;
	/**
	 * Height of the title bar, which is also the y where the row area starts.
	 */
	public int topY;
	/**
	 * Height of the row area between the title bar and the soft-key bar.
	 */
	public int viewHeight;
	public int reserved;
	/**
	 * Total height of all rows, raised to viewHeight when the rows are shorter, so it is never
	 * below one view after updateContentHeight.
	 */
	private int contentHeight;
	/**
	 * Scroll position as a value of 0 or less added to topY in paint; down moves it lower, up
	 * moves it back toward 0.
	 */
	private int scrollOffset;
	public int focusIndex;
	/**
	 * Scrollbar thumb height in pixels; paint draws the scrollbar only while this is above 0.
	 */
	public int scrollThumb;
	/**
	 * First and last selectable rows, found by selectFirstFocusable and used when up or down wraps
	 * around the list.
	 */
	private int firstFocus;
	private int lastFocus;
	public boolean dialogOpen;
	public boolean pendingClose;
	/** Set when the menu items must be rebuilt once the open menu closes. */
	public boolean menuDirty;
	/** Which confirmation or text prompt a subclass is waiting for; -1 or 0 for none. */
	public int pendingPrompt;
	public ListPanel dialogMenu;
	/**
	 * Open dialogs, newest on top; paint draws all of them but only the top one receives keys.
	 */
	public Stack dialogStack;
	public ChatController controller;
	private Image icon;
	/**
	 * Listener passed to the new stream or HTTP binding in run; set by startConnect just before
	 * the thread starts.
	 */
	private ChatController callback;
	/**
	 * Controller whose connection run manages; set only by the constructors taking a
	 * ChatController.
	 */
	private ChatController owner;
	private MenuList[] items;
	public static final int KEY_LEFT_SOFT = ChatController.keyLeft;
	public static final int KEY_RIGHT_SOFT = ChatController.keyRight;
	private int titleBaseline;
	private int textOffset;
	private String title;
	/**
	 * Shared by all screens: the constructor sets it to 0 and paint sets it to 5 whenever it draws
	 * a scrollbar.
	 */
	private static int scrollbarWidth;
	public static int fontIndex = 2;
	public static boolean ready;

	static {
		scrollbarWidth = -1;
	}

	/**
	 * Layout comes from initLayout before anything else reads fonts or bar heights; scrollThumb is
	 * then left at 1, so paint shows the scrollbar until a height is set.
	 */
	public ChatScreen() {
		leftDefault = ChatController.loadText(RosterScreen.MENU_LABEL);
		scrollOffset = 0;
		contentHeight = 0;
		firstFocus = -1;
		lastFocus = -1;
		focusIndex = -1;
		scrollThumb = -1;
		dialogOpen = false;
		pendingClose = false;
		controller = ChatController.getApp();
		screenWidth = controller.getScreenWidth();
		screenHeight = controller.getScreenHeight();
		initLayout();
		scrollThumb = 1;
		scrollbarWidth = 0;
	}

	public static boolean isReady() {
		return (ready);
	}

	public static void setReady(boolean ready) {
		ChatScreen.ready = ready;
	}

	public static synchronized int getScrollbarWidth() {
		return (scrollbarWidth);
	}

	/** Horizontal space taken by the scrollbar, or 0 when none is shown. */
	public static int getScrollbarSpace() {
		if (scrollbarWidth <= 0) {
			return 0;
		}
		// The extra pixel keeps a gap beside the bar, so a width of 5 takes 6 pixels.
		return scrollbarWidth + 1;
	}

	public static int getFontIndex() {
		return (fontIndex);
	}

	public int getScreenHeight() {
		return (screenHeight);
	}

	public int getTopY() {
		return (topY);
	}

	public int getContentHeight() {
		return (contentHeight);
	}

	public synchronized int getViewHeight() {
		return (viewHeight);
	}

	public synchronized int getScrollThumb() {
		return (scrollThumb);
	}

	public int getScrollOffset() {
		return (scrollOffset);
	}

	public int getBottomBarHeight() {
		return (bottomBarHeight);
	}

	public int getScreenWidth() {
		return (screenWidth);
	}

	public static synchronized void setScrollbarWidth(int width) {
		scrollbarWidth = width;
	}

	/**
	 * Wraps the entries in a ListPanel placed at x 2; passing null removes the menu, which stops
	 * the left soft key from opening one.
	 */
	public void setItems(MenuList[] items) {
		this.items = items;
		if (this.items != null) {
			menu = new ListPanel(items, 2, this, this, false, -1, 2);
		} else {
			menu = null;
		}
	}

	/**
	 * Assumes a row is already focused, since it unfocuses listItems[focusIndex] without testing
	 * for -1.
	 */
	public void selectItem(ListItem item) {
		listItems[focusIndex].setFocused(false);
		item.setFocused(true);
		focusIndex = item.getIndex();
	}

	/** -1 leaves no item focused, as when the roster is shown again. */
	public void setFocusIndex(int focusIndex) {
		if (this.focusIndex != -1)
			listItems[this.focusIndex].setFocused(false);
		if (focusIndex != -1)
			listItems[focusIndex].setFocused(true);
		this.focusIndex = focusIndex;
	}

	public ListItem getFocusedItem() {
		if (focusIndex != -1) {
			return listItems[focusIndex];
		}
		return null;
	}

	public boolean isCurrent() {
		if (controller.getCurrentScreen() != this) {
			return false;
		}
		return true;
	}

	/**
	 * Recomputes contentHeight, then scans every row: the first selectable row sets firstFocus and
	 * each later one moves lastFocus. firstFocus is not cleared here, so callers such as reset run
	 * resetFocus first. Example: rows 1 and 3 selectable, 0 and 2 not, gives firstFocus 1,
	 * lastFocus 3 and focus on row 1.
	 */
	public void selectFirstFocusable() {
		updateContentHeight();
		if (listItems != null) {
			for (int pos = 0; pos < listItems.length; pos++) {
				if (listItems[pos].isSelectable()) {
					if (firstFocus != -1)
						lastFocus = pos;
					else {
						firstFocus = pos;
						lastFocus = pos;
					}
				}
			}
		}
		if (firstFocus != -1) {
			listItems[firstFocus].setFocused(true);
			focusIndex = firstFocus;
		}
	}

	public void layoutItems() {
		if (listItems != null) {
			for (int i = 0; i < listItems.length; i++) {
				listItems[i].computeMaxWidth();
				listItems[i].computeClippedWidth();
			}
		}
	}

	/**
	 * An empty array is left as it is rather than set to null.
	 */
	public void clearItems() {
		if (listItems != null && listItems.length > 0) {
			for (int i = 0; i < listItems.length; i++) {
				listItems[i] = null;
			}
			listItems = null;
		}
	}

	public boolean handleKey(int keyCode, int keyAction) {
		return false;
	}

	/**
	 * Key-up and key-down events go through the same processKey routing.
	 */
	public void onKeyUp(int keyCode, int keyAction) {
		processKey(keyCode, keyAction);
	}

	public void onKeyDown(int keyCode, int keyAction) {
		processKey(keyCode, keyAction);
	}

	/** Dialog outcomes (KeyHandler); a screen that opens dialogs overrides the ones it needs. */
	public void onTimeout(int keyCode) {
	}

	public void onConfirm(int keyCode) {
	}

	public void onCancel(int keyCode) {
	}

	public void onLeftSoftKey() {
	}

	public void onRightSoftKey() {
	}

	public void onFireKey() {
	}

	public void drawDivider(Graphics g, int x) {
		g.drawLine(x, topY, x, screenHeight - bottomBarHeight);
	}

	public void setTitle(String title) {
		// Leaves 16 pixels of margin; setIcon trims further when an icon is added afterwards.
		this.title = ChatController.ellipsize(titleFont, screenWidth - 16, title);
	}

	public void setIcon(Image icon) {
		this.icon = icon;
		// Only an existing title is shortened again, so setTitle must come first. Example: screen
		// 176 wide with a 12-pixel icon leaves 176 - 16 - 24 - 8 = 128 pixels.
		if (this.icon != null && this.title != null) {
			this.title = ChatController.ellipsize(titleFont, screenWidth - 16
					- this.icon.getWidth() * 2 - 8, this.title);
		}
	}

	/**
	 * Sums every row's total height, floored at viewHeight: rows of 20 and 30 in a 200-pixel view
	 * give 200, and no rows also give 200.
	 */
	private void updateContentHeight() {
		if (listItems == null || listItems.length == 0) {
			contentHeight = viewHeight;
		} else {
			int totalHeight = 0;
			for (int i = 0; i < listItems.length; i++) {
				totalHeight += listItems[i].getTotalHeight();
			}
			if (totalHeight < viewHeight) {
				totalHeight = viewHeight;
			}
			contentHeight = totalHeight;
		}
		if (contentHeight <= viewHeight)
			return;
	}

	/**
	 * Grows the array by one on each call by copying it, links the row back to this screen and
	 * gives it its new position as index.
	 */
	public void addItem(ListItem item) {
		item.setScreen(this);
		int size = 1;
		if (listItems != null) {
			size = listItems.length + 1;
		}
		ListItem[] newItems = new ListItem[size];
		if (listItems != null) {
			System.arraycopy(listItems, 0, newItems, 0, listItems.length);
		}
		newItems[newItems.length - 1] = item;
		item.setIndex(newItems.length - 1);
		listItems = newItems;
	}

	/** Opens a dialog next to the topmost one; does nothing when no dialog is open. */
	public void pushDialog(MenuList[] items, MenuList parent, String title) {
		if (dialogStack != null && !dialogStack.empty()) {
			MenuList topDialog = (MenuList) dialogStack.peek();
			// The new dialog starts at the top dialog's right edge and is anchored vertically at
			// the bottom of the parent entry.
			int itemsX = topDialog.getX() + topDialog.getWidth();
			int anchorY = parent.bottom;
			addDialog(new MenuList(items, this, this, itemsX,
					getScreenWidth() - 20, title, true, anchorY, 1));
		}
	}

	/**
	 * The title is not used; pushMenu places the popup.
	 */
	public void openSubMenu(MenuList[] items, MenuList parent, String title) {
		pushMenu(items, parent);
	}

	/**
	 * Opens the entries of a submenu entry: next to the top dialog when the entry came from a
	 * dialog, otherwise as a popup next to the open menu.
	 */
	public void showDialogItems(MenuList[] items, MenuList parent, String title) {
		if (dialogStack != null && !dialogStack.empty()) {
			pushDialog(items, parent, title);
		} else {
			openSubMenu(items, parent, title);
		}
	}

	/**
	 * Places the popup 2 pixels right of the top submenu, or of the main menu when no submenu is
	 * open, anchored at the parent entry's bottom. Nothing is pushed when there is no main menu; a
	 * push also sets menuOpen.
	 */
	public void pushMenu(MenuList[] items, MenuList parent) {
		ListPanel topMenu;
		if (menuStack == null || menuStack.empty()) {
			topMenu = this.menu;
		} else {
			topMenu = (ListPanel) menuStack.peek();
		}
		if (topMenu == null)
			return;
		int parentBottom = parent.bottom;
		int x = topMenu.getX() + topMenu.getWidth() + 2;
		ListPanel popupMenu = new ListPanel(items, x, this, this, true,
				parentBottom, 2);
		if (this.menu != null) {
			if (menuStack == null)
				menuStack = new Stack();
			menuOpen = true;
			menuStack.addElement(popupMenu);
		}
	}

	/**
	 * The stack is created on first use; processKey and paint treat a null stack as empty.
	 */
	public void addDialog(MenuList dialog) {
		if (dialogStack == null)
			dialogStack = new Stack();
		dialogStack.addElement(dialog);
	}

	public void onMenuChoice(MenuList item) {
	}

	/**
	 * pendingClose lets startConnect start a thread even while a connection is marked in progress,
	 * and makes run reuse the existing stream instead of closing it.
	 */
	public void reconnect(ChatController c) {
		pendingClose = true;
		startConnect(c);
	}

	/**
	 * Starts run on a new thread unless a connection attempt is already in progress and
	 * pendingClose is not set.
	 */
	public void startConnect(ChatController c) {
		if (!ChatController.isInProgress() || pendingClose) {
			callback = c;
			new Thread(this).start();
		}
	}

	/**
	 * Marks a connection as in progress; only the failure paths below clear the flag. For a fresh
	 * connect any stream the owner holds is closed and dropped first. The domain comes from
	 * owner.withRandomSuffix, or from the device model lookup when that is null. Status code 1
	 * picks a direct XmppStream; other codes create an HTTP binding, but only while the poll count
	 * is 0.
	 */
	public void run() {
		ChatController.setInProgress(true);
		try {
			ChatController.setBusyOf(owner, false);
			if (ChatController.getChatChannelOf(owner) != null && !pendingClose) {
				XmppStream oldStream = ChatController.getChatChannelOf(owner);
				oldStream.close();
				ChatController.setChatChannelOf(owner, null);
			}

			String domain = owner.withRandomSuffix();
			if (domain == null) {
				domain = ChatController.getDeviceModel(owner);
			}
			String httpAddr = "http://" + domain
					+ ":8080/http-bind/";
			int method = ChatController.getStatusCodeOf(owner);
			if (method == 1) {
				try {
					if (!pendingClose) {
						XmppStream stream = new XmppStream(
								new SettingsStore(domain, 5222), callback);
						ChatController.setChatChannelOf(owner, stream);
					} else {
					    // On a reconnect the stream kept by the controller is not replaced; a new
					    // stream header is sent on it.
					    ChatController.getChatChannelOf(owner).sendStreamHeader();
					}
				} catch (SecurityException e) {
					ChatController.getCallbackOf(owner).onConnectionFailed();
					ChatController.setInProgress(false);
				}
			} else if (ChatController.getPollCount() == 0) {
				// The poll count is advanced before the binding is created, so a second run before
				// it is reset creates no binding.
				ChatController.nextPollCount();
				ChatController.setHttpBindingOf(owner,
						new SettingsStore(domain, httpAddr, callback));
			}
		} catch (SecurityException e) {
			// A security error shows a dialog and does not call onConnectionFailed.
			ChatController.getApp().showDialogWithTitle(33, null,
					ChatController.loadText(RosterScreen.SECURITY_ERROR_TITLE),
					ChatController.loadText(RosterScreen.SECURITY_ERROR_TEXT),
					ChatController.getApp());
		} catch (OutOfMemoryError o) {
			ChatController.gcAndNotify();
		} catch (Exception e) {
			// Other failures tell the owner's callback, when one is set, and clear the in-progress
			// flag so a later startConnect can run.
			if (ChatController.getCallbackOf(owner) != null)
				ChatController.getCallbackOf(owner).onConnectionFailed();
			ChatController.setInProgress(false);
		}
	}

	/**
	 * Resets the field to null, which processKey and paint treat as no submenu open.
	 */
	public void clearMenuStack() {
		if (menuStack != null) {
			menuStack.removeAllElements();
			menuStack = null;
		}
	}

	public void clearDialogStack() {
		if (dialogStack != null) {
			dialogStack.removeAllElements();
			dialogStack = null;
		}
	}

	/**
	 * Runs when a menu or dialog entry is chosen. An entry whose isFocusable is false closes all
	 * submenus and dialogs; either way menuOpen and dialogOpen are cleared before onMenuChoice
	 * lets the subclass act, and finishPending handles any deferred rebuild afterwards.
	 */
	public void handle(MenuList menu) {
		if (!menu.isFocusable()) {
			clearMenuStack();
			clearDialogStack();
		}
		menuOpen = false;
		dialogOpen = false;
		onMenuChoice(menu);
		finishPending();
	}

	/**
	 * Order matters: rows and menu are dropped and focus state reset, onShow lets the subclass add
	 * new rows, and only then selectFirstFocusable recomputes height and focus over those rows.
	 */
	public void reset() {
		clearItems();
		setItems(null);
		leftCommand = null;
		rightCommand = null;
		resetFocus();
		onShow();
		selectFirstFocusable();
	}

	/**
	 * Subclasses return false to stop up and down from wrapping between the ends of the list.
	 */
	public boolean canWrap() {
		return true;
	}

	public void onShow() {
	}

	public void rebuildMenu() {
	}

	public synchronized void setScrollThumb(int height) {
		scrollThumb = height;
	}

	public void clearRightCommand() {
		rightCommand = null;
	}

	public void setLeftCommand(String label) {
		leftCommand = label;
	}

	public void setRightCommand(String label) {
		rightCommand = label;
	}

	public void paintOverlay(Graphics g) {
	}

	public void requestRepaint() {
		controller.requestRepaint();
	}

	/**
	 * Skips the public constructor's set-up, so controller, fonts and sizes stay unset and
	 * focusIndex stays 0; owner, which run reads, is set only here.
	 */
	private ChatScreen(ChatController c) {
		owner = c;
	}

	public void resetScroll() {
		// -1 hides the scrollbar until a positive height is set again.
		scrollThumb = -1;
		reset();
		controller.requestRepaint();
	}

	public ChatScreen(ChatController c, Contact contact) {
		// The contact argument is not used.
		this(c);
	}

	public void resetFocus() {
		firstFocus = -1;
		lastFocus = -1;
		focusIndex = -1;
		scrollOffset = 0;
	}

	/**
	 * Runs when a menu closes by a choice or by the right soft key. A RosterScreen with
	 * pendingClose set reloads its notifications and rebuilds its menu; pendingClose is cleared in
	 * every case.
	 */
	private void finishPending() {
		if (this instanceof RosterScreen && pendingClose) {
			((RosterScreen) this).reloadNotifications();
			rebuildMenu();
		}
		pendingClose = false;
	}

	/** True for keys whose game action is none of up, down, left, right or fire. */
	public static boolean isNotNavigation(int gameAction) {
		if (gameAction != 6 && gameAction != 1
				&& gameAction != 2
				&& gameAction != 5
				&& gameAction != 8) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With leftKey true it tests the codes treated as the left soft key, and with false the
	 * right soft key. A key whose game action is up, down, left, right or fire never counts as a
	 * soft key.
	 */
	public static boolean isSoftKeyPress(int keyCode, int gameAction, boolean leftKey) {
		if ((leftKey && (keyCode == -6 || keyCode == 21 || keyCode == -21 || keyCode == -202 || keyCode == -1))
				&& isNotNavigation(gameAction)
				|| (!leftKey
						&& (keyCode == -7
								|| keyCode == 22
								|| keyCode == -22
								|| keyCode == -203 || keyCode == -4) && isNotNavigation(gameAction))) {
			return true;
		}
		return false;
	}

	/**
	 * Maps the scroll offset to a thumb position in proportion: offset -100 with a 200 view over
	 * 400 of content gives topY + 50. The thumb moves up one pixel when it would reach the
	 * soft-key bar.
	 */
	public int getScrollThumbY() {
		int y = topY - (getScrollOffset() * viewHeight / getContentHeight());
		if (y + scrollThumb > screenHeight - bottomBarHeight - 1) {
			return y - 1;
		} else {
			return y;
		}
	}

	/**
	 * Thumb height is view squared over content, at least 1, and 0 when everything fits: view 200
	 * over content 800 gives 50.
	 */
	public int computeScrollThumbHeight() {
		updateContentHeight();
		if (getContentHeight() != 0 && getContentHeight() > viewHeight) {
			int thumb = viewHeight * viewHeight / getContentHeight();
			if (thumb < 1)
				return 1;
			return thumb;
		}
		return 0;
	}

	/**
	 * Reads the posY values assigned during the last paint, so the answer reflects the last drawn
	 * layout.
	 */
	private boolean isItemFullyVisible(ListItem item) {
		if (item.getPosY() < topY
				|| (item.getPosY() + item.getTotalHeight() > viewHeight + topY)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Routes one key event to the top layer only; the branches form one chain, so a layer further
	 * down never sees a key the layer above received.
	 */
	private void processKey(int keyCode, int keyAction) {
		// The left soft key opens the main menu only when no menu, submenu or dialog is showing;
		// its selection is reset on each opening.
		if (menu != null
				&& (keyCode == KEY_LEFT_SOFT || isSoftKeyPress(keyCode,
						keyAction, true))
				&& !menuOpen
				&& !dialogOpen
				&& (dialogStack == null || dialogStack.empty())) {
			menuOpen = true;
			menu.resetSelection();
			controller.requestRepaint();
			return;
		} else if (dialogStack != null && !dialogStack.empty()) {
			if (dialogStack.size() > 0) {
				// Game action 2 (left) closes only the top dialog, and the stack becomes null once
				// empty.
				if (keyAction == 2) {
					if (dialogStack != null) {
						dialogStack.pop();
						if (dialogStack.size() == 0)
							dialogStack = null;
					}
					controller.requestRepaint();
					return;
				}
				// The right soft key dismisses every stacked dialog at once.
				if (keyCode == KEY_RIGHT_SOFT
						|| isSoftKeyPress(keyCode, keyAction, false)) {
					clearDialogStack();
					controller.requestRepaint();
					return;
				}
			}
			// Other keys go to the top dialog; a repaint follows only if it used the key.
			MenuList topDialog = (MenuList) dialogStack.peek();
			if (topDialog.handleKey(keyCode, keyAction)) {
				controller.requestRepaint();
			}
		} else if (menuStack != null && !menuStack.empty()) {
			if (menuStack.size() > 0) {
				// Left closes only the top submenu; menuOpen stays set, so the main menu remains
				// open beneath.
				if (keyAction == 2) {
					if (menuStack != null) {
						menuStack.pop();
						if (menuStack.size() == 0)
							menuStack = null;
					}
					controller.requestRepaint();
					return;
				} else if (keyCode == KEY_RIGHT_SOFT
						|| isSoftKeyPress(keyCode, keyAction, false)) {
					// The right soft key closes all submenus and the main menu, then finishPending
					// handles any deferred rebuild.
					clearMenuStack();
					menuOpen = false;
					controller.requestRepaint();
					finishPending();
					return;
				}
			}
			// A key the top submenu does not use goes nowhere else.
			ListPanel topMenu = (ListPanel) menuStack.peek();
			if (topMenu.handleKey(keyCode, keyAction)) {
				controller.requestRepaint();
				return;
			}
		} else if (menuOpen) {
			if (keyCode == KEY_RIGHT_SOFT
					|| isSoftKeyPress(keyCode, keyAction, false)) {
				menuOpen = false;
				controller.requestRepaint();
				finishPending();
				return;
			}
			if (menu.handleKey(keyCode, keyAction)) {
				controller.requestRepaint();
				return;
			}
		} else if (dialogOpen) {
			if (keyCode == KEY_RIGHT_SOFT
					|| isSoftKeyPress(keyCode, keyAction, false)) {
				dialogOpen = false;
				controller.requestRepaint();
				return;
			}
			// dialogMenu must be set whenever dialogOpen is true.
			if (dialogMenu.handleKey(keyCode, keyAction)) {
				controller.requestRepaint();
				return;
			}
		} else {
			if (listItems != null) {
				if (listItems.length > 0) {
					// Default scroll step is one line of the default font; a focus move below may
					// replace it.
					int scrollStep = ChatController.DEFAULT_FONT.getHeight();
					// Down (game action 6), except key code 56 (Canvas.KEY_NUM8).
					if (keyAction == 6 && keyCode != 56) {
						// Content still below the view: content 500, view 200, offset -250 gives
						// 50.
						int maxScroll = contentHeight - (-scrollOffset + viewHeight);
						// At the bottom with no focus or the last selectable row focused, the list
						// wraps to the top and focuses firstFocus, if canWrap allows.
						if (maxScroll <= 0 && (focusIndex == -1 || focusIndex == lastFocus)) {
							if (canWrap()) {
								scrollOffset = 0;
								if (firstFocus != -1) {
									setFocusIndex(firstFocus);
								}
							}
						} else {
							// Focus only advances while the focused row is fully shown; otherwise
							// the view just scrolls to reveal more of it.
							if (focusIndex != -1 && isItemFullyVisible(listItems[focusIndex])) {
								int nextIndex = -1;
								if (listItems != null && listItems.length > 0) {
									for (int i = focusIndex + 1; i < listItems.length; i++) {
										if (listItems[i].isSelectable()) {
											nextIndex = i;
											break;
										}
									}
								}
								if (nextIndex != -1) {
									ListItem nextItem = listItems[nextIndex];
									// A next row partly off screen takes focus only when the gap
									// between the two rows' bottoms is less than one view, and
									// that gap becomes the step; a fully visible next row takes
									// focus with no scrolling.
									if (!isItemFullyVisible(nextItem)) {
										ListItem focusedItem = listItems[focusIndex];
										int nextBottom = nextItem.getPosY() + nextItem.getTotalHeight();
										int focusedBottom = focusedItem.getPosY() + focusedItem.getTotalHeight();
										int distance = nextBottom - focusedBottom;
										if (distance < viewHeight) {
											setFocusIndex(nextIndex);
											scrollStep = distance;
										}
									} else {
										scrollStep = 0;
										setFocusIndex(nextIndex);
									}
								}
							}
							int scrollDelta;
							// Clamped so the view never scrolls past the end: step 16 with 10 left
							// scrolls 10.
							if (scrollStep <= maxScroll) {
								scrollDelta = scrollStep;
							} else {
								scrollDelta = maxScroll;
							}
							scrollOffset -= scrollDelta;
						}
						controller.requestRepaint();
					} else if (keyAction == 1 && keyCode != 50) {
						int visibleStart = -scrollOffset;
						// At the top with no focus or the first row focused, wrapping sets the
						// offset to viewHeight - contentHeight, showing the last view, and focuses
						// lastFocus.
						if (visibleStart <= 0 && (focusIndex == -1 || focusIndex == firstFocus)) {
							if (canWrap()) {
								scrollOffset = viewHeight - contentHeight;
								if (lastFocus != -1) {
									setFocusIndex(lastFocus);
								}
							}
						} else {
							// Unlike down, focus moves even when the focused row is partly hidden;
							// with no focus the loop finds nothing and the view only scrolls.
							int prevIndex = -1;
							if (listItems != null && listItems.length > 0) {
								for (int i = focusIndex - 1; i >= 0; i--) {
									if (listItems[i].isSelectable()) {
										prevIndex = i;
										break;
									}
								}
							}
							if (prevIndex != -1) {
								ListItem prevItem = listItems[prevIndex];
								if (!isItemFullyVisible(prevItem)) {
									// The gap between the two rows' tops becomes the step when it
									// is less than one view.
									int distance = listItems[focusIndex].getPosY() - prevItem.getPosY();
									if (distance < viewHeight) {
										scrollStep = distance;
										setFocusIndex(prevIndex);
									}
								} else {
									scrollStep = 0;
									setFocusIndex(prevIndex);
								}
							}
							int scrollDelta;
							// Clamped so scrollOffset never rises above 0.
							if (scrollStep > visibleStart) {
								scrollDelta = visibleStart;
							} else {
								scrollDelta = scrollStep;
							}
							scrollOffset += scrollDelta;
						}
						controller.requestRepaint();
					}
				}
				// Keys other than the soft keys go to the focused item
				if (keyCode != KEY_LEFT_SOFT
						&& !isSoftKeyPress(keyCode, keyAction, true)
						&& keyCode != KEY_RIGHT_SOFT
						&& !isSoftKeyPress(keyCode, keyAction, false)) {
					if (focusIndex == -1) {
						// With no focus, a lone row still gets the key.
						if (listItems.length == 1 && listItems[0].handleKey(keyCode, keyAction)) {
							controller.requestRepaint();
						}
					} else if (listItems[focusIndex].handleKey(keyCode, keyAction)) {
						controller.requestRepaint();
					}
				}
			}
			// The soft-key, fire and handleKey hooks run after the rows have seen the key.
			if (keyCode == KEY_LEFT_SOFT
					|| isSoftKeyPress(keyCode, keyAction, true)) {
				onLeftSoftKey();
				return;
			}
			if (keyCode == KEY_RIGHT_SOFT
					|| isSoftKeyPress(keyCode, keyAction, false)) {
				onRightSoftKey();
				return;
			}
			// Fire (game action 8), except key code 53 (Canvas.KEY_NUM5).
			if (keyAction == 8 && keyCode != 53) {
				onFireKey();
				return;
			}
			handleKey(keyCode, keyAction);
			return;
		}
	}

	/**
	 * Sets the shared fontIndex and ready flag for all screens. Both bars are one text line plus 2
	 * high, and the bottom bar grows to the notification image height plus 4 when that is taller.
	 * Example: screen 220, font 16, image 20 gives top 18, bottom 24, view 178.
	 */
	public void initLayout() {
		fontIndex = ChatController.getCurrentFontSize();
		textFont = ChatController.getPlainFont(fontIndex);
		titleFont = ChatController.getBoldFont(fontIndex);
		ready = true;
		topY = textFont.getHeight() + 2;
		bottomBarHeight = textFont.getHeight() + 2;
		Image img = controller.getAssets().loadImage("notificationmessage");
		int imgHeight = 0;
		if (img != null) {
			imgHeight = img.getHeight();
			if (imgHeight + 4 > bottomBarHeight)
				bottomBarHeight = imgHeight + 4;
		}
		viewHeight = screenHeight - topY - bottomBarHeight;
		contentHeight = viewHeight;
		titleBaseline = ChatController.baselineFor(textFont);
		textOffset = ChatController.baselineFor(textFont);
		if (imgHeight > 0) {
			// When the image sets the bar height, the text is moved down to sit centered: (24 -
			// 16) / 2 = 4 extra pixels.
			if (bottomBarHeight == imgHeight + 4) {
				textOffset += (bottomBarHeight - textFont.getHeight()) / 2;
			}
		}
	}

	/**
	 * Left label: Select while any menu or dialog shows, else leftCommand, else the default menu
	 * label when a menu exists. Right label: Cancel while any menu or dialog shows, else
	 * rightCommand.
	 */
	private void drawSoftKeys(Graphics g) {
		ChatController.drawOrangeBar(g, 0, screenHeight
				- bottomBarHeight, screenWidth,
				bottomBarHeight);
		g.setFont(textFont);
		// Highlighted soft key backgrounds are switched off
		boolean highlightCommands = false;
		if (leftCommand != null && highlightCommands) {
			int height = (bottomBarHeight / 2 - 4);
			g.setColor(0xFF6600);
			g.fillRect(
					0,
					screenHeight
							- bottomBarHeight + 1,
					screenWidth / 2
							- height
							- 5,
					bottomBarHeight - 2);
		}
		g.setColor(0xFFFFFF);

		if (menu != null && leftCommand == null && !menuOpen
				&& (dialogStack == null || dialogStack.empty())
				&& !dialogOpen) {
			g.drawString(
					leftDefault,
					2,
					screenHeight - bottomBarHeight
							+ textOffset + 1, Graphics.BASELINE
							| Graphics.LEFT);
		}
		if (menuOpen || (dialogStack != null && dialogStack.size() > 0)
				|| dialogOpen) {
			g.drawString(
					ChatController.loadText(RosterScreen.SELECT_LABEL),
					2,
					screenHeight - bottomBarHeight
							+ textOffset + 1, Graphics.BASELINE
							| Graphics.LEFT);
		} else if (leftCommand != null) {
			g.drawString(
					leftCommand,
					2,
					screenHeight - bottomBarHeight
							+ textOffset + 1, Graphics.BASELINE
							| Graphics.LEFT);
		}
		if (rightCommand != null && highlightCommands) {
			int height = (bottomBarHeight / 2 - 4);
			g.setColor(0xFF6600);
			g.fillRect(
					screenWidth
							/ 2
							+ height
							+ 5,
					screenHeight
							- bottomBarHeight + 1,
					screenWidth / 2
							- height
							- 5,
					bottomBarHeight - 2);
		}
		g.setColor(0xFFFFFF);
		if (menuOpen || (dialogStack != null && dialogStack.size() > 0)
				|| dialogOpen) {
			g.drawString(
					ChatController.loadText(RosterScreen.CANCEL_LABEL),
					screenWidth - 3, screenHeight
							- bottomBarHeight
							+ textOffset + 1, Graphics.BASELINE
							| Graphics.RIGHT);
		} else if (rightCommand != null) {
			g.drawString(
					rightCommand,
					screenWidth - 3, screenHeight
							- bottomBarHeight
							+ textOffset + 1, Graphics.BASELINE
							| Graphics.RIGHT);
		}
	}

	/**
	 * Paints in layers: background, rows, title bar, soft keys, subclass overlay, dialogs or the
	 * main menu, submenus, and the scrollbar last so it sits on top.
	 */
	public void paint(Graphics g) {
		boolean suppressBackground = false;
		if (!suppressBackground) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);

			int y;
			if (listItems != null && listItems.length > 0) {
				// Every row gets its posY here, even rows that are not drawn, because key handling
				// reads these positions; only rows overlapping the view are painted.
				y = scrollOffset + topY;
				for (int i = 0; i < listItems.length; i++) {
					listItems[i].setPosY(y);
					boolean visible = false;
					ListItem item = listItems[i];
					if ((item.getPosY() + item.getTotalHeight() > topY)
							&& (item.getPosY() < topY + viewHeight)) {
						visible = true;
					}
					if (visible) {
						listItems[i].paint(g);
					}
					y += listItems[i].getTotalHeight();
				}
			}
			ChatController.drawHorizontalGradient(g, 0, 0, screenWidth, topY);
			g.setColor(0xFFFFFF);
			g.setFont(titleFont);
			// The default title is not ellipsized.
			if (title == null) {
				title = ChatController.loadText(RosterScreen.APP_NAME)
						+ " Lite";
			}
			g.drawString(title, screenWidth / 2, titleBaseline + 1,
					Graphics.HCENTER | Graphics.BASELINE);
			int w = titleFont.stringWidth(title);
			if (icon != null) {
				g.drawImage(icon, screenWidth / 2 + w / 2 + 8,
						(topY - icon.getHeight()) / 2,
						Graphics.LEFT | Graphics.TOP);
			}
			drawSoftKeys(g);
			paintOverlay(g);
			// Dialogs are painted oldest first so the newest is on top; the main menu or dialog
			// menu is drawn only when no dialog is stacked.
			if (dialogStack != null && !dialogStack.empty()) {
				for (int i = 0; i < dialogStack.size(); i++) {
					MenuList dlg = (MenuList) dialogStack.elementAt(i);
					dlg.paint(g);
				}
			} else if (menuOpen && menu != null) {
				menu.paint(g);
			} else if (dialogOpen && dialogMenu != null) {
				dialogMenu.paint(g);
			}
			if (menuStack != null && !menuStack.empty()) {
				for (int i = 0; i < menuStack.size(); i++) {
					ListPanel m = (ListPanel) menuStack.elementAt(i);
					m.paint(g);
				}
			}
			if (scrollThumb > 0) {
				// Showing a thumb sets the shared width that getScrollbarSpace reports to other
				// code; on a 176-pixel screen the divider sits at x 172 and the bar starts at x
				// 171.
				scrollbarWidth = 5;
				int lx = screenWidth - scrollbarWidth / 2 - 1 - 1;
				g.setColor(0xCD3400);
				drawDivider(g, lx);
				int scrollY = getScrollThumbY();
				if (scrollY != 0) {
					scrollY++;
				}
				int barH = scrollThumb - 2;
				int barX = screenWidth - scrollbarWidth + 1 - 1;
				int barY = scrollY;
				int barW = scrollbarWidth - 2;
				int numSegs = 1;
				ChatController.drawGradientBar(g, barX, barY, barW, barH,
						numSegs);
				g.setColor(0xCD3400);
				g.drawRect(screenWidth - scrollbarWidth - 1, scrollY,
						scrollbarWidth - 1, scrollThumb - 2);
			}
			g.setColor(0xCD3400);
			return;
		} else {
			drawSoftKeys(g);
			return;
		}
	}
}
