/*
 * Shows a modal message screen for connection progress, connection failures, service notices and
 * yes/no questions, with all text, buttons, timers and actions chosen by an integer kind.
 * buildContent must run before paint: it loads the header icon, computes header geometry, fills in
 * the title and message (or builds the socket/HTTP/web choice list), then sets the soft-key labels
 * and starts any timeout. The primary and secondary action handlers, onCommand and applyChoice
 * then branch on the same kind to show follow-up alerts through the controller, store settings,
 * reconnect, exit or call back the listener. dispose cancels the timers that buildContent may have
 * started.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ConnectionDialog extends Screen {
	/**
	 * Used both as the header's vertical spacing and as the minimum gap between the header line
	 * and a centred message.
	 */
	private static int padding = 8;
	/**
	 * Selects the title, message, labels, timeout, blink and action handling; it is set only by
	 * the constructors.
	 */
	private int kind;
	private Account account;
	protected String message;
	private DialogListener2 listener;
	private TextItem titleItem;
	private TextItem extraItem;
	
	private static ChoiceItem firstChoice;
	private static ChoiceItem secondChoice;
	private static ChoiceItem webChoice;
	private static ChoiceItem rememberChoice;
	private Timer timeoutTimer;
	private Timer blinkTimer;
	private Image icon;
	private String title;
	/**
	 * Header geometry filled in by buildContent and read by paint and the scrollbar methods; they
	 * stay zero until buildContent runs.
	 */
	private int headerBottom;
	private int textX;
	private int textY;
	private int iconY;
	/**
	 * Only paint reads this flag; the static setShowIcon accessor is the only code here that
	 * changes it.
	 */
	private boolean showIcon = true;
	
	public ConnectionDialog(int kind, Account account,
			String message, DialogListener2 listener) {
		this.kind = kind;
		this.account = account;
		// A null message becomes an empty string so the message item always gets text.
		if (message != null) {
			this.message = message;
		} else {
			this.message = "";
		}
		this.listener = listener;
	}

	public ConnectionDialog(int kind, Account account,
			String title, String message, DialogListener2 listener) {
		this(kind, account, message, listener);
		this.listener = listener;
		this.title = title;
		this.message = message;
	}
	
	public void dispose() {
		cancelTimeout();
		if (blinkTimer != null) {
			blinkTimer.cancel();
		}
	}
	
	public void buildContent() {
		if (icon == null) {
			icon = controller.getStatistics().getImage("nimbuzzonline");
		}
		// Example with viewTop 20 and a 16-pixel icon: headerBottom = 20 + 8 + 16 = 44 and iconY =
		// 24.
		headerBottom = this.viewTop + padding + icon.getHeight();
		iconY = viewTop + padding/2;
		// Baseline for a bottom-anchored title, centred in the header band: with ascent 10 and
		// font height 12, textY = 20 + 4 + 10 + (44 - 20 - 12) / 2 = 40.
		textY = viewTop + padding/2 + FontUtils.getAscent(font) + (headerBottom - viewTop - font.getHeight())/2;
		textX = 2 + icon.getWidth() + padding/2;
		
		switch (kind) {
			case 1:
			case 16:
			case 38: {
				// Replaces the title only when none was given or it equals the literal checked
				// here; kind 16 then gets the disconnecting text.
				if (title == null || title.equals("Chatwave")) {
					title = "Please wait...";
					if (kind == 16) {
						title = "Disconnecting...";
					}
				}
				break;
			}
			case 8:
			case 9:
			case 10: {
				String prompt, firstOption, secondOption;
				// Kinds 9 and 10 reword the prompt and the retry option after a failed socket or
				// HTTP attempt; kind 8 is the plain first choice.
				if (kind == 9) {
					prompt = "Urgh, the socket connection failed!";
					firstOption = "Retry socket connection";
					secondOption = "Use HTTP connection";
				} else if (kind == 10) {
					prompt = "Urgh, the HTTP connection failed!";
					firstOption = "Use socket connection";
					secondOption = "Retry HTTP connection";
				} else {
					prompt = "Choose a connection:";
					firstOption = "Use socket connection";
					secondOption = "Use HTTP connection";
				}
				titleItem = new TextItem(width / 2, 17, 2, 0, 2, 2, this, prompt, font);
				append(titleItem);
				firstChoice = new ChoiceItem(0, 20, 4, 0, 2, 2, this, font, icon, null, null, firstOption);
				append(firstChoice);
				secondChoice = new ChoiceItem(0, 20, 2, 0, 2, 2, this, font, icon, null, null, secondOption);
				append(secondChoice);
				webChoice = new ChoiceItem(0, 20, 2, 0, 2, 2, this, font, icon, null, null, "Use Chatwave Web");
				append(webChoice);
				// The checkbox starts ticked when a remembered choice (any value above 0) is
				// already stored, so applyChoice keeps it unless the user unticks it.
				rememberChoice = new ChoiceItem(0, 20, 8, 2, 2, 2, this, font, 1, "Always use this connection");
				append(rememberChoice);
				Settings settings = controller.getConfig();
				if (settings.connectionChoice > 0) {
					rememberChoice.setSelected(true);
				}
				// Returns early, so choice dialogs get no message item, blink timer, setupCommands
				// call or startTimeout from this method.
				return;
			}
			case 11:
			case 12:
			case 13: {
				// Kinds 11 to 13 are the help screens reached from the primary action of kinds 9,
				// 10 and 8; each shows the same failure text.
				title = "Info";
				message = "Connection to the Chatwave server failed, either because of "+
					"(temporary) insufficient network coverage or incorrect network settings on your phone. "+
					"Please visit http://services.chatwave.example/redir/mobile/website, adjust your settings and try again, "+
					"or use Chatwave Web Client.";
				break;
			} 
			case 14:
				title = "Info";
				break;
			case 17:
				title = "Question";
				message = "You are disconnected from "+account.name+". Do you want to reconnect?";
				break;
			case 18:
				title = "Info";
				// The ten seconds in this text match the 10000 ms timeout that startTimeout
				// schedules for kind 18.
				message = "In 10 seconds you will be redirected to Chatwave Web. "+
					"Press 'Other' if you want to choose a different way to use Chatwave.";
				break;
			case 20:
			case 21:
			case 22:
			case 23: 
			case 24: 
			case 25:
			case 26:
			case 34: {
				Image serviceIcon = null;
				String serviceName = null;
				switch (kind) {
				case 20:
					serviceIcon = controller.getStatistics().getImage("aimonline");
					serviceName = Account.getServiceLabel("aim");
					break;
				case 21:
					serviceIcon = controller.getStatistics().getImage("icqonline");
					serviceName = Account.getServiceLabel("icq");
					break;
				case 22:
					serviceIcon = controller.getStatistics().getImage("yahooonline");
					serviceName = Account.getServiceLabel("yahoo");
					break;
				case 23:
					serviceIcon = controller.getStatistics().getImage("skypeonline");
					serviceName = Account.getServiceLabel("skype");
					break;
				case 24:
					serviceIcon = controller.getStatistics().getImage("gtalkonline");
					serviceName = Account.getServiceLabel("gtalk");
					break;
				case 25:
					serviceIcon = controller.getStatistics().getImage("hyvesonline");
					serviceName = Account.getServiceLabel("hyves");
					break; 
				case 26:
					serviceIcon = controller.getStatistics().getImage("xmpponline");
					serviceName = Account.getServiceLabel("xmpp");
					break; 
				case 34:
					serviceIcon = controller.getStatistics().getImage("msnonline");
					serviceName = Account.getServiceLabel("msn");
					break; 
				}
				// The notice is built with this screen as its parent and is not appended here; its
				// icon and label come from the nested switch above.
				new ServiceNotice(2, 20, 8, 0, 8, 0, this, serviceIcon, serviceName, boldFont);
				title = "Info";
				message = "The "+serviceName+" service is not (yet) running. It will be available soon!  ";
				break;
			} 
			case 28: {
				title = "Info";
				message = "Welcome to Chatwave!\n\nChoose 'Start test' to test your data connection.";
				break;
			}
			case 29:
			case 30:
			case 31: {
				title = "Info";
				if (kind == 29) {
					title = "Connecting...";
				} else if(kind == 31) {
					title = "Error";
				}
				break;
			}
			case 32: {
				title = "Question";
				message = "With Chatwave you can also call and chat on other instant messaging networks.\n\n"+
					"Do you want to sign in to other communities?";
				break;
			}
			case 47:
			case 48:
				title = "Question";
				break;
			case 52:
				title = "Question";
				message = "The browser will be started to download the file. " +
					"Do you want to continue?";
				break;
			case 53:
				title = "Question";
				message = "The browser will be started to go to the Chatwave"
						+ " contact page. Do you want to continue?";
				break;
			default:
				if (kind == 2 || kind == 3 || kind == 38) {
					title = "Info";
				} else if (kind == 7) {
					title = "Question";
				} else if(kind == 40) {
					title = "Error";
				}
				// Only kinds handled by the default branch pass the title through
				// LoginCheck.formatTitle with the font and screen width.
				title = LoginCheck.formatTitle(font, width, title);
				break;
		}
		
		if (kind == 1 
				|| kind == 38
				|| kind == 29) {
			// Kinds 1, 38 and 29 schedule BlinkTask every 500 ms after a 500 ms delay; dispose
			// cancels this timer.
			this.blinkTimer = new Timer();
			this.blinkTimer.schedule(new BlinkTask(this, null), 500L, 500L);
		}

		TextItem messageItem = new TextItem(getWidth()/2, 17, 
				headerBottom - this.viewTop + padding, 0, 2, 2, this, message, font);
		this.append(messageItem);
		
		int textHeight = messageItem.getItemHeight();
		// Centres a short message in the space between the header line and the bottom padding.
		// Example: screen 320, headerBottom 44, bottomPadding 20 gives space 256; a 100-pixel text
		// gets pad 78 and y 122, while a 250-pixel text gets pad 3, raised to 8.
		int space = this.getScreenHeight() - headerBottom - bottomPadding; 
		if (textHeight < space) {
			int pad = (space - textHeight) / 2;
			if (pad < padding) {
				pad = padding;
			}
			messageItem.setY(headerBottom + pad);
		}
		
		setupCommands();
		
		startTimeout();
	}

	public void startTimeout() {
		// Kinds not listed keep 0 and get no timer; otherwise ConnectTimeoutTask runs once after
		// the delay.
		int timeout = 0;
		switch(kind) {
			case 18: 
				timeout = 10000;
				break;
			case 1:
				timeout = 60000;
				break;
			case 16:
				timeout = 10000;
				break;
			case 2:
				timeout = 2000;
				break;
		}
		if (timeout != 0) {
			this.timeoutTimer = new Timer();
			timeoutTimer.schedule(new ConnectTimeoutTask(this, null), timeout);
		}
	}
	
	public void cancelTimeout() {
		// A java.util.Timer keeps its background thread until cancelled, so the timer must be
		// cancelled when the dialog closes or the user acts first.
		if (timeoutTimer != null) {
			this.timeoutTimer.cancel();
		}
	}
	public void paint(Graphics g) {
		// Paints only the header: a white band above headerBottom, the icon when showIcon is set,
		// the title anchored at its bottom-left, and a coloured rule on headerBottom.
		if (title != null) {
			g.setColor(0xffffff);
			g.fillRect(0, viewTop, getWidth()-1, this.headerBottom - viewTop);
			if (showIcon) {
				g.drawImage(icon, 2, iconY, Graphics.TOP|Graphics.LEFT);
			}
			g.setColor(0x000000);
			g.drawString(title, textX, textY, Graphics.BOTTOM | Graphics.LEFT);
			
			g.setColor(0xcd3400);
			g.drawLine(0, headerBottom, getWidth(), headerBottom);
			
		}
	}

	public boolean handlePointer(int eventType, int x, int y) {
		// Reports every pointer event as unhandled.
		return false;
	}

	public void onCommand(Command cmd) {
		int id = cmd.id;
		// Only kind 31 has menu commands; ids 1 and 2 match the commands built for it in
		// setupCommands.
		if (kind == 31) {
			switch (id) {
				case 1:
					if (controller != null) {
						Session session = controller.getSession();
						if (session != null) {
							session.restartTest();
						}
					}
					break;
				case 2:
					if (controller != null) {
						controller.openWebsite();
					}
					break;
			}
		}
	}

	public void onPrimaryAction() {
		// For the choice dialogs this opens the matching help screen: 9 opens 11, 10 opens 12 and
		// 8 opens 13.
		if (kind == 9) {
			controller.showAlert(11, null, null, null);
		} else if (kind == 10) {
			controller.showAlert(12, null, null, null);
		} else if (kind == 8) {
			controller.showAlert(13, null, null, null);
		} else if (kind == 18) { 
			// Stops the 10-second timer before showing the choice dialog, so the timeout task
			// cannot fire after the user has chosen.
			if(this.timeoutTimer!=null){
				this.timeoutTimer.cancel();
			}
			controller.showAlert(8, null, null, null);
		} else if (kind == 32) { 
			Settings settings = controller.getConfig();
			settings.otherNetworks = true;
			settings.installId = Nimbuzz.getInstallId();
			ClientUtils.storeSettings(settings);
			controller.showFormScreen(20);
		} else if (kind == 28) {
			controller.hideWaiting();
		} else if (kind == 30) {
			controller.login();
		} else if (kind != 20 &&
						kind != 21 &&
						kind != 22 &&
						kind != 23 &&
						kind != 24 &&
						kind != 34 &&
						kind != 25 &&
						kind != 26 &&
						listener != null) {
			listener.onPrimary(kind);
		}
	}
	public void onSecondaryAction() {
		// The help screens go back to their choice dialog: 11 to 9, 12 to 10 and 13 to 8.
		if (kind == 11) { 
			controller.showAlert(9, null, null, null);
		} else if (kind == 12) { 
			controller.showAlert(10, null, null, null);
		} else if (kind == 13) {
			controller.showAlert(8, null, null, null);
		} else if (kind == 32) { 
			Settings settings = controller.getConfig();
			settings.otherNetworks = true;
			settings.installId = Nimbuzz.getInstallId();
			ClientUtils.storeSettings(settings);
			controller.advanceQueue();
		} else if (kind == 31
				|| kind == 30
				|| kind == 29
				|| kind == 28) {
			Nimbuzz.exitApp();
		} else if (kind == 3 
				|| kind == 40) {
			// these dialogs have no secondary action
		} else if (kind == 47 ||
				kind == 48) {
			if (listener != null) {
				listener.onSecondary(kind);
			}
		} else {
			// Cancels any pending timeout before telling the listener, so the timeout task does
			// not act on a dialog the user has already left.
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			if (listener != null) {
				listener.onSecondary(kind);
			}
		}
		// Runs after the branch above, so kinds 9, 10 and 8 first notify the listener and then
		// exit the application, and kind 18 exits too.
		if (kind == 18 
				|| kind == 9 
				|| kind == 10 
				|| kind == 8) {
			Nimbuzz.exitApp();
		}
	}
	public void applyChoice() {
		if (kind == 9 || 
				kind == 10 || 
				kind == 8) {
			Settings settings = controller.getConfig();
			// A ticked checkbox stores 1 for the first option and 2 for the second; any other
			// focused item, including the web choice, stores 3, and an unticked box stores 0.
			if (rememberChoice.isSelected()) {
				if (getCurrentItem() == firstChoice) {
					settings.connectionChoice = 1;
				} else if (getCurrentItem() == secondChoice) {
					settings.connectionChoice = 2;
				} else {
					settings.connectionChoice = 3;
				}
			} else {
				settings.connectionChoice = 0;
			}
			ClientUtils.storeSettings(settings);
			// Only the two connection options and the web option act; focus on the prompt or the
			// checkbox stores the setting and does nothing else.
			if (getCurrentItem() == firstChoice) {
					controller.getSession().setConnectionMode(1);
					controller.startConnection(controller, true);
			} else if (getCurrentItem() == secondChoice) {
					controller.getSession().setConnectionMode(2);
					controller.startConnection(controller, true);
			} else if (getCurrentItem() == webChoice) {
					controller.openWebsite();
			} 
		}
	}
	public void setupCommands() {
		switch (kind) {
			case 2:
			case 3:
			case 40:
				setLeftLabel(null);
				setRightLabel("OK");
				break;
			case 7:
			case 14:
			case 17:
			case 32:
			case 47:
			case 48:
			case 52:
			case 53:
				setLeftLabel("No");
				setRightLabel("Yes");
				break;
			case 8:
			case 9:
			case 10: 
				setLeftLabel("Exit");
				setRightLabel("Help");
				break;
			case 11:
			case 12:
			case 13:
				setLeftLabel("Back");
				break;
			case 16:
				// no commands while disconnecting
				break;
			case 18:
				setLeftLabel("Exit");
				setRightLabel("Other");
				break;
			case 28:
				setLeftLabel("Exit");
				setRightLabel("Start test");
				break;
			case 30:
				setLeftLabel("Exit");
				setRightLabel("Continue");
				break;
			case 31: {
					// Kind 31 gets a two-entry command list whose ids are handled in onCommand,
					// plus an Exit label.
					Command commands[] = new Command[2];
					commands[0] = new Command(1, "Restart test");
					commands[1] = new Command(2, "Chatwave Web Client");
					setCommands(commands);
					setLeftLabel("Exit");
				}
				break;
			case 33:
				setLeftLabel("Exit");
				setRightLabel(null);
				break;
			default:
				setRightLabel(null);
				setLeftLabel("Cancel");
				break;
		}
	}
	
	protected void paintScrollbar(Graphics cg, int x) {
		// With a header, the scrollbar track starts one pixel below the header rule instead of
		// using the inherited track.
		if (title != null) {
			cg.drawLine(x, this.headerBottom+1, x, viewBottom-bottomPadding);
		} else {
			super.paintScrollbar(cg, x);
		}
	}
	
	protected int getScrollOffset() {
		if (title != null) {
			// Height of the area below the header, plus one: with viewHeight 300, headerBottom 44
			// and viewTop 20 this is 277.
			int visibleHeight = this.viewHeight-headerBottom+viewTop+1;
			// A scroll position of zero puts the thumb just below the header line; the check below
			// stops the thumb's end from passing viewBottom - bottomPadding - 1.
			int offset = headerBottom+1-getScrollPosition()*visibleHeight/getContentHeight();
			if (offset + thumbHeight > viewBottom-bottomPadding-1) {
				offset = viewBottom-bottomPadding-1-thumbHeight;
			}
			return offset;
		} else {
			return super.getScrollOffset();
		}
	}
	
	public int getScrollThumbSize() {
		if (title != null) {
			int visibleHeight = this.viewHeight-headerBottom+viewTop+1;
			// Returns 0, meaning no thumb, when the content fits. Example: visible 277 and content
			// 554 give a thumb of 277 * 277 / 554 = 138 pixels, never less than 1.
			if (getContentHeight() != 0 && getContentHeight() > visibleHeight) {
				int height = (visibleHeight * visibleHeight) / getContentHeight();
				int y = (visibleHeight * visibleHeight)*1000 / getContentHeight();
				if (height < 1) {
					height = 1;
				}
				return height;
			} else {
				return 0;
			}
		} else {
			return super.getScrollThumbSize();
		}
	}
	
	protected int getScrollPosition() {
		return super.getScrollPosition();
	}
	
	protected int getContentHeight() {
		if (title != null) {
			if (items == null || items.length == 0) return 0;
			int height = 0;
			for (int i=0; i<items.length; i++) {
				Item item = items[i];
				if (item instanceof TextItem) {
					((TextItem)item).relayout();
					height += item.getItemHeight() - textY + viewTop - 3;
				} else {
					height += item.getItemHeight();
				}
			}
			return height;
		} else {
			return super.getContentHeight();
		}
	}
	
	public boolean isConnectionChoice() {
		// True only for the first choice dialog (kind 8), not for the failure variants 9 and 10.
		if (kind == 8) {
			return true;
		} else {
			return false;
		}
	}

	public void setTitle(String title) {
		this.title = title;
		// update UI
		controller.repaint();
	}

	public boolean isDismissable() {
		// These eleven kinds return false; every other kind, including undefined ones, returns
		// true.
		if (kind == 1 || kind == 7 ||
				kind == 8 || kind == 14 ||
				kind == 32 || kind == 33 || 
				kind == 38 || kind == 47 ||
				kind == 48 ||
				kind == 52 || kind == 53) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Static accessors that let other classes in the package read or change this dialog's private
	 * state, passing the dialog as an argument.
	 */
	static Timer getTimeoutTimer(ConnectionDialog dialog) {
		return dialog.timeoutTimer;
	}

	static int getKind(ConnectionDialog dialog) {
		return dialog.kind;
	}

	static TextItem getExtraItem(ConnectionDialog dialog) {
		return dialog.extraItem;
	}

	static ClientHost getController(ConnectionDialog dialog) {
		return dialog.controller;
	}

	static DialogListener2 getListener(ConnectionDialog dialog) {
		return dialog.listener;
	}

	/**
	 * Returns the value it was given, so the caller can use the assignment result directly.
	 */
	static boolean setShowIcon(ConnectionDialog dialog, boolean showIcon) {
		dialog.showIcon = showIcon;
		return showIcon;
	}

	static boolean isShowIcon(ConnectionDialog dialog) {
		return dialog.showIcon;
	}

	static ClientHost getHost(ConnectionDialog dialog) {
		return dialog.controller;
	}
}
