/*
 * Shows a status, prompt or option screen on top of ChatScreen, with every behaviour chosen by the
 * state number passed at construction. onShow sets up the header geometry, title, subtitle label,
 * any choice buttons or progress bar, the soft-key labels and the timers for that state. The key
 * handlers then send each key to the controller or to the KeyHandler listener by that same state
 * number. While headerTitle is non-null, the layout overrides measure content, size and place the
 * scroll thumb, and draw the divider below a custom header; otherwise they defer to the base
 * class. The choice buttons are static and shared by all instances, and stopTimers ends both the
 * one-shot timeout and the repeating 500 ms refresh.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A status or prompt screen whose content, soft-key commands and timers all depend on the state
 * given at construction. When headerTitle is set, it draws its own header of icon, title and rule,
 * and replaces the base class's scroll and divider geometry.
 */
public class StatusScreen extends ChatScreen {

    /**
     * A null subtitle is stored as an empty string, which the subtitle label built in onShow then
     * shows. headerTitle is left null here, so onShow picks the title for most states.
     */
    public StatusScreen(int state, Contact accountInfo, String subtitle, KeyHandler listener) {
        this.state = state;
        this.accountInfo = accountInfo;
        if (subtitle != null) {
            this.subtitle = subtitle;
        } else {
            this.subtitle = "";
        }

        this.listener = listener;
    }

    /**
     * Depends only on the state, not on what is on screen: twelve states (1, 7, 8, 14, 32, 33, 38,
     * 47, 48, 51, 52, 53) report false and every other state reports true.
     */
    public boolean isInteractive() {
        switch(this.state) {
            case 1:
            case 7:
            case 8:
            case 14:
            case 32:
            case 33:
            case 38:
            case 47:
            case 48:
            case 51:
            case 52:
            case 53:
                return false;
            default:
                return true;
        }
    }

    /**
     * Only state 8 reports true, even though states 9 and 10 build the same option layout in
     * onShow.
     */
    public boolean canWrap() {
        switch(this.state) {
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only state 51 has the progress bar. Other states, or a call before onShow builds the bar,
     * report 0.
     */
    public int getProgressWidth() {
        return this.state == 51 && this.progressBar != null ? this.progressBar.getMaxWidth() : 0;
    }

    /**
     * In state 51 this needs onShow to have created the progress bar first.
     */
    public void fillProgress() {
        if (this.state == 51) {
            this.progressBar.setToMax();
        }

    }

    /**
     * cancelTimeout cancels the one-shot timeout, then the repeating refresh is stopped too. A
     * cancelled Timer cannot be reused, so onShow creates new ones.
     */
    public void stopTimers() {
        this.cancelTimeout();
        if (this.blinkTimer != null) {
            this.blinkTimer.cancel();
        }

    }

    /**
     * Delegates unchanged to ChatScreen. getScrollThumbY calls super.getScrollOffset directly, so
     * an override placed here would not move the thumb.
     */
    public int getScrollOffset() {
        return super.getScrollOffset();
    }

    /**
     * With a header, content height is the sum of each item's total height. A MultiLineLabel also
     * has titleY - topY + 3 taken off its height. Example: topY 0 and titleY 20 make a 60 px label
     * count as 60 - 20 + 0 - 3 = 37. With no items the result is 0, which the thumb methods treat
     * as nothing to scroll.
     */
    public int getContentHeight() {
        if (this.headerTitle == null) {
            return super.getContentHeight();
        } else if (this.listItems != null && this.listItems.length != 0) {
            int total = 0;

            for(int index = 0; index < this.listItems.length; ++index) {
                ListItem item = this.listItems[index];
                if (item instanceof MultiLineLabel) {
                    total += item.getTotalHeight() - this.titleY + this.topY - 3;
                } else {
                    total += item.getTotalHeight();
                }
            }

            return total;
        } else {
            return 0;
        }
    }

    /**
     * The thumb height is scaled by visible/content times the visible height and is at least 1 px.
     * It is 0 when the content fits or is empty.
     */
    public int computeScrollThumbHeight() {
        if (this.headerTitle == null) {
            return super.computeScrollThumbHeight();
        } else {
            // The visible area runs from just below the header rule down to viewHeight, which the
            // +1 and the topY term adjust for.
            int visibleHeight = this.viewHeight - this.headerHeight + this.topY + 1;
            if (this.getContentHeight() != 0 && this.getContentHeight() > visibleHeight) {
                // Example: viewHeight 200, headerHeight 24 and topY 0 give a visible height of
                // 177; content of 354 gives 177 * 177 / 354 = 88 px. Integer division rounds down,
                // hence the floor of 1 for very long content.
                int thumbHeight = visibleHeight * visibleHeight / this.getContentHeight();
                return thumbHeight < 1 ? 1 : thumbHeight;
            } else {
                return 0;
            }
        }
    }

    /**
     * With a header, the thumb starts one pixel below the rule and moves by the offset scaled to
     * the visible height. It is then pinned so its bottom never passes the pixel above the bottom
     * bar.
     */
    public int getScrollThumbY() {
        if (this.headerTitle != null) {
            int visibleHeight = this.viewHeight - this.headerHeight + this.topY + 1;
            // Example: headerHeight 24, an offset of -40, visible 177 and content 354 give 25 -
            // (-40 * 177 / 354) = 25 + 20 = 45.
            int thumbY = this.headerHeight + 1 - super.getScrollOffset() * visibleHeight / this.getContentHeight();
            if (thumbY + this.scrollThumb <= this.screenHeight - super.bottomBarHeight - 1) {
                return thumbY;
            } else {
                // Pinned position: the thumb's lower edge rests one pixel above the bottom bar,
                // using the inherited scrollThumb size.
                thumbY = this.screenHeight - super.bottomBarHeight - 1 - this.scrollThumb;
                return thumbY;
            }
        } else {
            return super.getScrollThumbY();
        }
    }

    /**
     * Draws only with headerTitle set: a white band from topY to the header bottom, then the icon
     * anchored TOP|LEFT (20) and the title anchored BOTTOM|LEFT (36). The icon can be
     * hidden through setIconVisible.
     */
    public void paintOverlay(Graphics graphics) {
        if (this.headerTitle != null) {
            graphics.setColor(16777215);
            // The band's width stops one pixel short of the screen edge, while the rule drawn
            // below spans the full width.
            graphics.fillRect(0, this.topY, this.getScreenWidth() - 1, this.headerHeight - this.topY);
            if (this.iconVisible) {
                graphics.drawImage(this.statusIcon, 2, this.iconY, 20);
            }

            graphics.setColor(0);
            graphics.drawString(this.headerTitle, this.titleX, this.titleY, 36);
            graphics.setColor(13448192);
            // The rule sits at y = headerHeight, which is why the scroll thumb and the divider
            // start at headerHeight + 1.
            graphics.drawLine(0, this.headerHeight, this.getScreenWidth(), this.headerHeight);
        }
    }

    /**
     * The new title shows from the next repaint. Null turns paintOverlay off and returns the
     * layout methods to the base class, and onShow may still replace a title set here, depending
     * on the state.
     */
    public void setHeaderTitle(String title) {
        this.headerTitle = title;
        this.controller.requestRepaint();
    }

    public void drawDivider(Graphics graphics, int x) {
        if (this.headerTitle != null) {
            // With a header, the vertical divider runs from just under the header rule to the top
            // of the bottom bar, not over the header.
            graphics.drawLine(x, this.headerHeight + 1, x, this.screenHeight - super.bottomBarHeight);
        } else {
            super.drawDivider(graphics, x);
        }

    }

    /**
     * Acts only in option states 8, 9 and 10. It first saves the choice to remember: 0 when the
     * box is unticked, 1 for the first choice, 2 for the second, and 3 for any other focused item,
     * such as the website button, the box itself or the prompt. It then acts on the focused item.
     */
    public void onFireKey() {
        if (this.state == 9 || this.state == 10 || this.state == 8) {
            MenuList settings = this.controller.getProfile();
            // remember the chosen option only when the checkbox is ticked
            if (!StatusScreen.rememberChoice.isChecked()) {
                settings.preferredY = 0;
            } else if (this.getFocusedItem() != StatusScreen.firstChoice) {
                if (this.getFocusedItem() == StatusScreen.secondChoice) {
                    settings.preferredY = 2;
                } else {
                    settings.preferredY = 3;
                }
            } else {
                settings.preferredY = 1;
            }

            SettingsStore.save(settings);
            // The first and second choices set status code 1 or 2 on the active controller before
            // starting the login. The website button opens the site, and focus on the checkbox or
            // the prompt only saves the setting.
            if (this.getFocusedItem() == StatusScreen.firstChoice) {
                this.controller.getActiveController().setStatusCode(1);
                this.controller.startLogin(this.controller, true);
            } else if (this.getFocusedItem() == StatusScreen.secondChoice) {
                this.controller.getActiveController().setStatusCode(2);
                this.controller.startLogin(this.controller, true);
            } else if (this.getFocusedItem() == StatusScreen.webChoice) {
                this.controller.openWebSite();
            }

        }
    }

    /**
     * States 11, 12 and 13 lead back to option states 9, 10 and 8, the reverse of the mapping in
     * onLeftSoftKey. States 3 and 40 ignore this key.
     */
    public void onRightSoftKey() {
        switch(this.state) {
            case 11:
                this.controller.showProgressDialog(9, null, null, null);
                break;
            case 12:
                this.controller.showProgressDialog(10, null, null, null);
                break;
            case 13:
                this.controller.showProgressDialog(8, null, null, null);
                break;
            case 32:
                // State 32 marks the profile as ready and stamps it with the current app version
                // before saving. The left soft key does the same but then opens the login form.
                MenuList settings = this.controller.getProfile();

                settings.inputReady = true;
                settings.version = Nimbuzz.getVersion();
                SettingsStore.save(settings);
                this.controller.showHomeScreen();
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                Nimbuzz.exitApp();
                break;
            case 47:
            case 48:
                // States 47 and 48 notify the listener without touching the timeout timer.
                if (this.listener != null) {
                    this.listener.onCancel(this.state);
                }
                break;
            case 3:
            case 40:
                break;
            default:
                // Any other state cancels the pending timeout first, so its task cannot run after
                // the user has dismissed the screen, then reports the cancel with the state
                // number.
                if (this.timeoutTimer != null) {
                    this.timeoutTimer.cancel();
                }

                if (this.listener != null) {
                    this.listener.onCancel(this.state);
                }
        }

        // States 8, 9, 10 and 18 also pass through the default branch above, so the timeout is
        // cancelled and the listener gets onCancel before the app exits.
        if (this.state == 18 || this.state == 9 || this.state == 10 || this.state == 8) {
            Nimbuzz.exitApp();
        }

    }

    /**
     * States 8, 9 and 10 switch to their matching confirmation screens 13, 11 and 12. State 18
     * cancels its 10 s timeout before returning to option state 8. Other states either call the
     * controller directly or report a confirm to the listener.
     */
    public void onLeftSoftKey() {
        switch(this.state) {
            case 8:
                this.controller.showProgressDialog(13, null, null, null);
                break;
            case 9:
                this.controller.showProgressDialog(11, null, null, null);
                break;
            case 10:
                this.controller.showProgressDialog(12, null, null, null);
                break;
            case 18:
                if (this.timeoutTimer != null) {
                    this.timeoutTimer.cancel();
                }

                this.controller.showProgressDialog(8, null, null, null);
                break;
            case 28:
                this.controller.retryActive();
                break;
            case 30:
                this.controller.checkConnection();
                break;
            case 32:
                MenuList settings = this.controller.getProfile();

                settings.inputReady = true;
                settings.version = Nimbuzz.getVersion();
                SettingsStore.save(settings);
                this.controller.showLoginForm(20);
                break;
            default:
                // The network notice states 20 to 27 and 34 never confirm. Every other state
                // reaching this branch, including 2, 3 and 40 whose single command is on this key,
                // calls onConfirm with its state when a listener exists.
                if (this.state != 20 && this.state != 21 && this.state != 22 && this.state != 23 && this.state != 24 && this.state != 34 && this.state != 25 && this.state != 26 && this.state != 27 && this.listener != null) {
                    this.listener.onConfirm(this.state);
                }
        }

    }

    /**
     * Builds the whole screen for the current state in a fixed order: header geometry, title and
     * subtitle text, content items, soft-key commands, then timers. States 8, 9, 10 and 17 return
     * early and skip the later steps.
     */
    public void onShow() {
        if (this.statusIcon == null) {
            // The icon is loaded once per instance and kept. Its size drives the header geometry
            // below, so it must exist before any height is computed.
            this.statusIcon = this.controller.getAssets().loadImage("nimbuzzonline");
        }

        // The header holds the icon with 4 px above and below. Example: topY 0 and a 16 px icon
        // give headerHeight 24 and iconY 4.
        this.headerHeight = this.topY + 8 + this.statusIcon.getHeight();
        this.iconY = this.topY + 4;
        // The title baseline is placed so the font's height is centred in the space below the
        // icon's top offset. Example: topY 0, headerHeight 24, a 12 px font with baseline 10 gives
        // 0 + 4 + 10 + (24 - 0 - 12) / 2 = 20.
        this.titleY = this.topY + 4 + ChatController.baselineFor(this.textFont) + (this.headerHeight - this.topY - this.textFont.getHeight()) / 2;
        // The text starts after the icon drawn at x 2 plus a 4 px gap, so a 16 px icon puts the
        // title at x 22.
        this.titleX = 2 + this.statusIcon.getWidth() + 4;
        switch(this.state) {
            case 1:
            case 16:
            case 38:
                // a title set by the caller is kept
                if (this.headerTitle == null || this.headerTitle.equals(ChatController.loadText(RosterScreen.TEXT_TITLE_PLACEHOLDER))) {
                    this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_WAITING);
                    if (this.state == 16) {
                        this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_TIMED_WAIT);
                    }
                }
                break;
            case 8:
            case 9:
            case 10:
                String prompt;
                String firstOption;
                String secondOption;
                // Each option state changes only some of the three texts; options not named per
                // state fall back to the shared first or second option text.
                if (this.state == 9) {
                    prompt = ChatController.loadText(RosterScreen.TEXT_MODE_PROMPT_STATE_9);
                    firstOption = ChatController.loadText(RosterScreen.TEXT_FIRST_MODE_OPTION_STATE_9);
                    secondOption = ChatController.loadText(RosterScreen.TEXT_SECOND_MODE_OPTION);
                } else if (this.state == 10) {
                    prompt = ChatController.loadText(RosterScreen.TEXT_MODE_PROMPT_STATE_10);
                    firstOption = ChatController.loadText(RosterScreen.TEXT_FIRST_MODE_OPTION);
                    secondOption = ChatController.loadText(RosterScreen.TEXT_SECOND_MODE_OPTION_STATE_10);
                } else {
                    prompt = ChatController.loadText(RosterScreen.TEXT_MODE_PROMPT_STATE_8);
                    firstOption = ChatController.loadText(RosterScreen.TEXT_FIRST_MODE_OPTION);
                    secondOption = ChatController.loadText(RosterScreen.TEXT_SECOND_MODE_OPTION);
                }

                this.promptLabel = new MultiLineLabel(this.screenWidth / 2, 17, 2, 0, 2, 2, this, prompt, this.textFont);
                this.addItem(this.promptLabel);
                // These assignments replace the shared static buttons, so a screen shown earlier
                // in an option state is now compared against this screen's buttons in onFireKey.
                firstChoice = new Button(0, 20, 4, 0, 2, 2, this, this.textFont, this.statusIcon, null, null, firstOption);
                this.addItem(firstChoice);
                secondChoice = new Button(0, 20, 2, 0, 2, 2, this, this.textFont, this.statusIcon, null, null, secondOption);
                this.addItem(secondChoice);
                webChoice = new Button(0, 20, 2, 0, 2, 2, this, this.textFont, this.statusIcon, null, null, ChatController.loadText(RosterScreen.TEXT_WEBSITE_OPTION));
                this.addItem(webChoice);
                rememberChoice = new Button(0, 20, 8, 2, 2, 2, this, this.textFont, 1, ChatController.loadText(RosterScreen.TEXT_REMEMBER_CHOICE));
                this.addItem(rememberChoice);
                // The box starts ticked whenever a non-zero choice was saved, the same value
                // onFireKey writes.
                if (this.controller.getProfile().preferredY > 0) {
                    rememberChoice.setChecked(true);
                }
                // the option screens set no subtitle or timers; their commands are set here
                this.setRightCommand(ChatController.loadText(RosterScreen.TEXT_COMMON_RIGHT_COMMAND));
                this.setLeftCommand(ChatController.loadText(RosterScreen.TEXT_MODE_LEFT_COMMAND));
                return;
            case 11:
            case 12:
            case 13:
                this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_NOTICE);
                this.subtitle = ChatController.loadText(RosterScreen.TEXT_MODE_CONFIRMATION);
                break;
            case 14:
                this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_NOTICE);
                break;
            case 17:
                this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_INFO);
                // State 17 returns here after setting only the title, before the subtitle label,
                // commands and timers are set up.
                int accountMessage = RosterScreen.TEXT_MESSAGE_STATE_17;
                int subscription = this.accountInfo.subscription;
                return;
            case 18:
                this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_NOTICE);
                this.subtitle = ChatController.loadText(RosterScreen.TEXT_MESSAGE_STATE_18);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 34:
                Image networkIcon = null;
                String networkLabel = null;
                // Each network state loads its own online icon and builds its label through
                // Contact.toNetworkLabel. The label is then also inserted into the subtitle
                // message.
                switch(this.state) {
                    case 20:
                        networkIcon = this.controller.getAssets().loadImage("aimonline");
                        networkLabel = Contact.toNetworkLabel("aim");
                        break;
                    case 21:
                        networkIcon = this.controller.getAssets().loadImage("icqonline");
                        networkLabel = Contact.toNetworkLabel("icq");
                        break;
                    case 22:
                        networkIcon = this.controller.getAssets().loadImage("yahooonline");
                        networkLabel = Contact.toNetworkLabel("yahoo");
                        break;
                    case 23:
                        networkIcon = this.controller.getAssets().loadImage("skypeonline");
                        networkLabel = Contact.toNetworkLabel("skype");
                        break;
                    case 24:
                        networkIcon = this.controller.getAssets().loadImage("gtalkonline");
                        networkLabel = Contact.toNetworkLabel("gtalk");
                        break;
                    case 25:
                        networkIcon = this.controller.getAssets().loadImage("hyvesonline");
                        networkLabel = Contact.toNetworkLabel("hyves");
                        break;
                    case 26:
                        networkIcon = this.controller.getAssets().loadImage("xmpponline");
                        networkLabel = Contact.toNetworkLabel("xmpp");
                        break;
                    case 27:
                        networkIcon = this.controller.getAssets().loadImage("studivzonline");
                        networkLabel = Contact.toNetworkLabel("studivz");
                        break;
                    case 34:
                        networkIcon = this.controller.getAssets().loadImage("msnonline");
                        networkLabel = Contact.toNetworkLabel("msn");
                }

                // Built with the network icon, label and title font and this screen as an
                // argument, but without an addItem call here.
                new ListItem(2, 20, 8, 0, 8, 0, this, networkIcon, networkLabel, this.titleFont);
                this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_NOTICE);
                this.subtitle = ChatController.formatSingle(RosterScreen.TEXT_NETWORK_MESSAGE, networkLabel);
                break;
            case 28:
                this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_NOTICE);
                this.subtitle = ChatController.loadText(RosterScreen.TEXT_MESSAGE_STATE_28);
                break;
            case 29:
            case 30:
            case 31:
                this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_NOTICE);
                // State 29 gets the busy title and state 31 the alert title; state 30 keeps the
                // notice title set just above.
                if (this.state != 29) {
                    if (this.state == 31) {
                        this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_ALERT);
                    }
                } else {
                    this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_BUSY);
                }
                break;
            case 32:
                this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_INFO);
                this.subtitle = ChatController.loadText(RosterScreen.TEXT_MESSAGE_STATE_32);
                break;
            case 47:
            case 48:
                this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_INFO);
                break;
            case 51:
                // The progress bar is built only in state 51 and is added below the subtitle later
                // in this method. It is disabled and does not repaint itself on change; state 51
                // also runs the 500 ms refresh timer below.
                this.progressBar = new RatingBar(0, 17, 2, 0, 6, 6, this, this.textFont, null, this.textFont.getHeight());
                this.progressBar.setDisabled(true);
                this.progressBar.setRepaintOnChange(false);
                this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_PROGRESS);
                this.subtitle = ChatController.loadText(RosterScreen.TEXT_PROGRESS_MESSAGE);
                break;
            case 52:
                this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_INFO);
                this.subtitle = ChatController.loadText(RosterScreen.TEXT_MESSAGE_STATE_52);
                break;
            case 53:
                this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_INFO);
                this.subtitle = ChatController.loadText(RosterScreen.TEXT_MESSAGE_STATE_53);
                break;
            default:
                // States 2 and 3 get the notice title, 7 the info title and 40 the alert title.
                // Other states reaching here keep whatever title they had before the truncation
                // below.
                if (this.state != 2 && this.state != 3 && this.state != 38) {
                    if (this.state != 7) {
                        if (this.state == 40) {
                            this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_ALERT);
                        }
                    } else {
                        this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_INFO);
                    }
                } else {
                    this.headerTitle = ChatController.loadText(RosterScreen.TEXT_TITLE_NOTICE);
                }

                // Truncated to the screen width with the text font so the header title stays on
                // one line.
                this.headerTitle = ChatController.ellipsize(this.textFont, this.screenWidth, this.headerTitle);
                break;
        }

        // Repeats every 500 ms, with the first run after 500 ms. It is stopped only by
        // stopTimers.
        if (this.state == 1 || this.state == 38 || this.state == 51 || this.state == 29) {
            this.blinkTimer = new Timer();
            this.blinkTimer.schedule(new RefreshTask2(this, null), 500, 500);
        }

        // The subtitle starts one margin below the header, its padding measured from topY; the
        // code that follows may push it down further.
        MultiLineLabel subtitleLabel = new MultiLineLabel(this.getScreenWidth() / 2, 17, this.headerHeight - this.topY + StatusScreen.margin, 0, 2, 2, this, this.subtitle, this.textFont);
        this.addItem(subtitleLabel);
        if (this.state != 51) {
            int labelHeight = subtitleLabel.getTotalHeight();
            // Example: screen height 320, headerHeight 24 and a 30 px bottom bar leave 266 px. A
            // 100 px label gets a gap of 83 and a top padding of 24 + 83 = 107. A 250 px label
            // would get a gap of 8, the margin floor. A label as tall as the free space keeps its
            // first padding.
            int freeHeight = this.getScreenHeight() - this.headerHeight - super.bottomBarHeight;
            if (labelHeight < freeHeight) {
                // centre the subtitle vertically, at least one margin below the header
                int gap = (freeHeight - labelHeight) / 2;
                if (gap < StatusScreen.margin) {
                    gap = StatusScreen.margin;
                }

                subtitleLabel.setPaddingTop(this.headerHeight + gap);
            }
        } else {
            // In state 51 the progress bar is stacked under the subtitle instead of centring the
            // label.
            this.addItem(this.progressBar);
        }

        // States 2, 3 and 40 have only the left command, states 11 to 13 only the right, state 16
        // sets none, and state 31 gets a two-entry menu with a right command.
        switch(this.state) {
            case 2:
            case 3:
            case 40:
                this.setRightCommand(null);
                this.setLeftCommand(ChatController.loadText(RosterScreen.TEXT_SOLE_COMMAND));
                break;
            case 7:
            case 14:
            case 17:
            case 32:
            case 47:
            case 48:
            case 52:
            case 53:
                this.setRightCommand(ChatController.loadText(RosterScreen.TEXT_INFO_RIGHT_COMMAND));
                this.setLeftCommand(ChatController.loadText(RosterScreen.TEXT_INFO_LEFT_COMMAND));
                break;
            case 8:
            case 9:
            case 10:
                this.setRightCommand(ChatController.loadText(RosterScreen.TEXT_COMMON_RIGHT_COMMAND));
                this.setLeftCommand(ChatController.loadText(RosterScreen.TEXT_MODE_LEFT_COMMAND));
                break;
            case 11:
            case 12:
            case 13:
                this.setRightCommand(ChatController.loadText(RosterScreen.TEXT_CONFIRMATION_RIGHT_COMMAND));
                break;
            case 16:
                break;
            case 18:
                this.setRightCommand(ChatController.loadText(RosterScreen.TEXT_COMMON_RIGHT_COMMAND));
                this.setLeftCommand(ChatController.loadText(RosterScreen.TEXT_LEFT_COMMAND_STATE_18));
                break;
            case 28:
                this.setRightCommand(ChatController.loadText(RosterScreen.TEXT_COMMON_RIGHT_COMMAND));
                this.setLeftCommand(ChatController.loadText(RosterScreen.TEXT_LEFT_COMMAND_STATE_28));
                break;
            case 30:
                this.setRightCommand(ChatController.loadText(RosterScreen.TEXT_COMMON_RIGHT_COMMAND));
                this.setLeftCommand(ChatController.loadText(RosterScreen.TEXT_LEFT_COMMAND_STATE_30));
                break;
            case 31:
                // Item ids 1 and 2 are the choices handled in onMenuChoice.
                this.setItems(new MenuList[]{new MenuList(1, ChatController.loadText(RosterScreen.TEXT_ACKNOWLEDGE_ITEM)), new MenuList(2, ChatController.loadText(RosterScreen.TEXT_WEBSITE_ITEM))});
                this.setRightCommand(ChatController.loadText(RosterScreen.TEXT_COMMON_RIGHT_COMMAND));
                break;
            case 33:
                this.setRightCommand(ChatController.loadText(RosterScreen.TEXT_COMMON_RIGHT_COMMAND));
                this.setLeftCommand(null);
                break;
            default:
                // Any state not listed gets no left command and the default right command.
                this.setLeftCommand(null);
                this.setRightCommand(ChatController.loadText(RosterScreen.TEXT_DEFAULT_RIGHT_COMMAND));
        }

        // Only four states time out: state 1 after 60 s, state 2 after 2 s, and states 16 and 18
        // after 10 s. A timeout of 0 means no timer is created.
        int timeout = 0;
        switch(this.state) {
            case 1:
                timeout = 60000;
                break;
            case 2:
                timeout = 2000;
                break;
            case 16:
                timeout = 10000;
                break;
            case 18:
                timeout = 10000;
        }

        if (timeout != 0) {
            this.timeoutTimer = new Timer();
            // Runs once, after the delay, unless cancelTimeout, stopTimers or one of the soft keys
            // cancels it first.
            this.timeoutTimer.schedule(new ConnectionTimerTask(this, null), timeout);
        }

    }

    /**
     * Only state 31 reacts. Choice 1 runs the connection test again through the session and
     * choice 2 opens the website; a null controller or session is skipped.
     */
    public void onMenuChoice(MenuList item) {
        // The choice is read from the item's preferredY, which holds the ids 1 and 2 given to the
        // menu entries in onShow for state 31.
        int choice = item.preferredY;
        if (this.state == 31) {
            switch(choice) {
                case 1:
                    if (this.controller != null) {
                        ChatController session = this.controller.getActiveController();
                        if (session != null) {
                            session.startSending();
                        }
                    }
                    break;
                case 2:
                    if (this.controller != null) {
                        this.controller.openWebSite();
                    }
            }
        }

    }

    /**
     * Cancels only the one-shot timeout created in onShow, skipping states that never made one.
     * The 500 ms refresh keeps running until stopTimers.
     */
    public void cancelTimeout() {
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
        }

    }

    /**
     * In state 51 this needs onShow to have created the progress bar first.
     */
    public void setProgress(int value) {
        if (this.state == 51) {
            this.progressBar.setValue(value);
        }

    }

    /**
     * The static accessors give code holding a StatusScreen, such as the timer tasks built with
     * this screen in onShow, access to private fields. getDisplay and getDisplay2 both return the
     * same controller.
     */
    public static ChatController getDisplay(StatusScreen screen) {
        return screen.controller;
    }

    public static ChatController getDisplay2(StatusScreen screen) {
        return screen.controller;
    }

    public static Timer getTimeoutTimer(StatusScreen screen) {
        return screen.timeoutTimer;
    }

    public static KeyHandler getListener(StatusScreen screen) {
        return screen.listener;
    }

    /**
     * Returns the value just stored; paintOverlay reads the flag to decide whether to draw the
     * header icon.
     */
    public static boolean setIconVisible(StatusScreen screen, boolean visible) {
        return screen.iconVisible = visible;
    }

    public static MultiLineLabel getPromptLabel(StatusScreen screen) {
        return screen.promptLabel;
    }

    public static int getState(StatusScreen screen) {
        return screen.state;
    }

    public static boolean isIconVisible(StatusScreen screen) {
        return screen.iconVisible;
    }

    /**
     * Reports every key as not handled here.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    /**
     * Runs the primary constructor, then sets the caller's title and subtitle. In states 1, 16 and
     * 38 onShow keeps such a title unless it equals the placeholder text; many other states
     * replace it.
     */
    public StatusScreen(int state, Contact accountInfo, String title, String subtitle, KeyHandler listener) {
        this(state, accountInfo, subtitle, listener);
        this.listener = listener;
        this.headerTitle = title;
        this.subtitle = subtitle;
    }

    /**
     * Receives onConfirm and onCancel with this screen's state number; every call site checks it
     * for null.
     */
    private KeyHandler listener;
    private boolean iconVisible = true;
    /**
     * Fixed at construction and read by every method that branches; no method here changes it.
     */
    private int state;
    /**
     * These buttons are static, so every instance shares them. They are replaced each time a
     * screen in state 8, 9 or 10 is shown, and onFireKey compares focus against whichever set was
     * built last.
     */
    private static Button rememberChoice;
    private Contact accountInfo;
    private MultiLineLabel promptLabel;
    private static Button firstChoice;
    private static Button secondChoice;
    private static Button webChoice;
    private Image statusIcon;
    /**
     * Null means the base class draws the layout; any value switches on the custom header and the
     * overridden scroll geometry.
     */
    private String headerTitle;
    /**
     * Public and shown by the label built in onShow, so a change after onShow has no effect on
     * that label.
     */
    public String subtitle;
    /**
     * Computed in onShow from topY and the icon height, as are titleY, titleX and iconY. They are
     * zero until then, so the layout overrides depend on onShow having run.
     */
    private int headerHeight;
    private int titleY;
    private int titleX;
    private int iconY;
    private Timer timeoutTimer;
    private Timer blinkTimer;
    private RatingBar progressBar;
    /**
     * Minimum gap in pixels between the header and the subtitle, shared by all instances.
     */
    private static int margin = 8;
}
