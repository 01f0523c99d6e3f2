/*
 * Runs a settings screen with several pages. The mode given to the constructor picks which items
 * onShow builds, and later routes key presses, fire presses, dialog callbacks and the left soft
 * key that writes item states back into the profile held in settings. Items exist only after
 * onShow, so it must run before the key and soft key handlers use them. Turning contact sync on
 * splits the save: onLeftSoftKey registers this screen for stanzas and requests the roster hash,
 * and onStanza stores the result. The camera test opens a capture player whose STARTED event
 * reaches playerUpdate, and static accessors expose the player, video control, controller and
 * selected encoding to other classes.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * One screen serves several settings pages chosen by mode (1, 3, 4, 5, 6, 7, 8 and 10). onShow
 * builds the items for that mode, and onLeftSoftKey writes them back. Fields for other modes stay null.
 */
public class OptionsScreen
  extends ChatScreen
  implements PlayerListener, StanzaListener, KeyHandler
{
  /**
   * Assigned only in onShow for mode 5, so the mode 5 branch of onConfirm depends on onShow
   * having run first.
   */
  private ChatController usageInfo;
  /**
   * Profile fetched once in the constructor and shared by every mode. Each page maps to its own
   * fields: mode 1 uses active, hidden, selected, marked and focusable; mode 3 uses height and y;
   * mode 4 uses layout and contentHeight; mode 7 uses preferredY; mode 8 uses bottom and x; mode
   * 10 uses variant. The roster hash goes into description.
   */
  private MenuList settings;
  /**
   * Set during the camera test in onFireKey or through the static setter, and cleared again when
   * opening the camera fails.
   */
  private VideoControl videoControl;
  private Player player;
  /**
   * Parallel to encodings and of the same length. Index 0 is always the default entry, and an
   * entry stays null when its encoding string lacks width= or height=.
   */
  private Button[] resolutionButtons;
  /**
   * Raw encoding strings kept so that findSelectedResolution can map a checked button index back
   * to the string that is saved in variant.
   */
  private String[] encodings;
  /**
   * On the alert pages the bar value is scaled by 10 when saved, so a bar value of 7 is stored as
   * 70.
   */
  private RatingBar volumeBar;
  /**
   * Scaled by 200 when saved and when previewed as a vibration, so a bar value of 5 becomes 1000.
   */
  private RatingBar lengthBar;
  private Button invertedCheck;
  private Button hiddenCheck;
  private Button selectedCheck;
  private Button markedCheck;
  private Button contactSyncCheck;
  private Button tcpRadio;
  private Button httpRadio;
  private Button defaultConnectionRadio;
  private Button primaryMediumRadio;
  private Button primaryDefaultRadio;
  private Button primaryLargeRadio;
  private Button secondaryMediumRadio;
  private Button secondaryDefaultRadio;
  private Button secondaryLargeRadio;
  private Button contactButton;
  private Button testButton;
  /**
   * Fixed at construction. Every branch in onShow, handleKey, onFireKey, onCancel, onConfirm,
   * onTimeout and onLeftSoftKey reads it.
   */
  private int mode;
  
  public OptionsScreen(final int mode) {
    this.mode = mode;
    // The profile is read here, before onShow, so it is available to every later handler,
    // including onStanza.
    this.settings = super.controller.getProfile();
  }
  
  public void onRightSoftKey() {
    // Leaves without writing any item state back, so changes made on the page are discarded.
    super.controller.showRoster();
  }
  
  /**
   * Draws nothing over the screen.
   */
  public void paintOverlay(final Graphics graphics) {}
  
  public void onTimeout(final int dialogId) {
    if (this.mode == 1) {
      // Passes this screen as the listener, so the dialog's confirm and cancel come back to
      // onConfirm and onCancel here.
      super.controller.showProgressDialog(3, null, "Failed to synchronize contact list.", this);
    }
  }
  
  public void onCancel(final int dialogId) {
    if (this.mode == 5) {
      super.controller.closeDialog();
    }
    else {
      // Playback stops in mode 5, in mode 1, or when dialogId is 38, whatever the mode.
      if (this.mode == 1 || dialogId == 38) {
        super.controller.closeDialog();
      }
    }
  }
  
  /**
   * Mode 5 reaches this from the reset prompt that onLeftSoftKey shows. Every mode closes the
   * current dialog at the end.
   */
  public void onConfirm(final int dialogId) {
    if (this.mode == 5) {
      // fileSize holds the start time that onShow formats as a date and time, so the usage period
      // restarts now while both counters drop to zero.
      this.usageInfo.fileSize = System.currentTimeMillis();
      this.usageInfo.screenState = 0;
      this.usageInfo.statusCode = 0;
      // The settings profile is saved after the counters are reset, and the scroll position is
      // then reset.
      SettingsStore.save(this.settings);
      resetScroll();
    }
    super.controller.closeDialog();
  }
  
  /**
   * Registered as a listener only when contact sync is switched on in onLeftSoftKey. Contacts and the
   * hash are stored only for a roster hash result with a non-null hash, and only after the pending
   * list is saved. Any other stanza still closes the screen below.
   */
  public void onStanza(final XmlElement xmlElement, final int type) {
    // A stanza that is not an IQ skips the hash handling and goes straight to the roster.
    if (xmlElement instanceof IqStanza) {
      final IqStanza iqStanza = (IqStanza)xmlElement;
      if (ChatController.isRosterHashResult(iqStanza)) {
        final String hash = ChatController.getHash(iqStanza);
        // The pending contact array must be saved first. If that save fails, or the hash is null,
        // the hash is not recorded and the screen still returns to the roster.
        if (hash != null && SettingsStore.save(super.controller.getContactArray())) {
          // description keeps the hash, and focusable set to true is what onShow reads back as the
          // contact sync check in mode 1.
          this.settings.description = hash;
          this.settings.focusable = true;
          // A failed settings write returns before showRoster, so the error dialog stays up instead
          // of the screen closing.
          if (!SettingsStore.save(this.settings)) {
            super.controller.showProgressDialog(3, null, "Failed to write settings.", this);
            return;
          }
        }
      }
    }
    // showRoster runs before closeDialog on every path that reaches the end.
    super.controller.showRoster();
    super.controller.closeDialog();
  }
  
  /**
   * Returns false on every path, including after a preview has played.
   */
  public boolean handleKey(final int keyCode, final int gameAction) {
    // Acts only on the alert pages, for the LEFT and RIGHT game actions. The keys '4' and '6' are
    // excluded even though they map to the same actions.
    if ((this.mode == 3 || this.mode == 4) && ((gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) || (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6))) {
      if (this.getFocusedItem() == this.volumeBar) {
        // A sound preview is loaded only when no sound is loaded yet (getConferenceDomain() holds
        // the loaded sound's name). Otherwise only the volume is changed. Both alert pages preview
        // the same sound.
        if (super.controller.getAssets().getConferenceDomain() == null) {
          // Stays null only if the mode is neither 3 nor 4, which the outer condition already
          // rules out.
          String sound = null;
          switch (this.mode) {
            case 3: {
              sound = "chat";
              break;
            }
            case 4: {
              sound = "chat";
              break;
            }
          }
          super.controller.getAssets().loadSound(sound);
        }
        // Sets the volume on each press from the bar's scaled value. Bar value 4 gives 40, the
        // same scale that onLeftSoftKey stores.
        super.controller.getAssets().setVolume(this.volumeBar.getValue() * 10);
        // The player starts on every press, so each step of the bar plays the preview again.
        super.controller.getAssets().startPlayer();
      }
      else if (this.getFocusedItem() == this.lengthBar) {
        final int value = this.lengthBar.getValue();
        // A bar value of 0 produces no vibration. Value 3 asks for 600.
        if (value > 0) {
          super.controller.vibrate(value * 200);
          return false;
        }
      }
    }
    return false;
  }
  
  public void onFireKey() {
    if (this.mode == 10) {
      // Set when any resolution button has focus, which turns the fire press into a selection
      // instead of a camera test.
      boolean resolutionFocused = false;
      // Checks whether any resolution button is focused (isFocused). If one is, checked buttons that are not
      // focused are cleared and the camera test is not run.
      for (int i = 0; i < this.resolutionButtons.length; ++i) {
        if (this.resolutionButtons[i].isFocused()) {
          resolutionFocused = true;
          break;
        }
      }
      if (resolutionFocused) {
        // Clears every checked button except the focused one, so at most the focused button and no
        // other stays checked.
        for (int j = 0; j < this.resolutionButtons.length; ++j) {
          if (!this.resolutionButtons[j].isFocused() && this.resolutionButtons[j].isChecked()) {
            this.resolutionButtons[j].setChecked(false);
          }
        }
      }
      else {
        // Set by either catch block and read in finally to decide whether the player is closed.
        boolean failed = false;
        // Dialog 38 is shown whenever no resolution button has focus, before the test button's
        // focus is checked. onCancel closes dialog 38 in any mode.
        super.controller.showProgressDialog(38, null, ChatController.loadText(RosterScreen.CAMERA_STARTING_TEXT), this);
        if (this.testButton != null && this.testButton.isFocused()) {
          // Cleared first so that a failed attempt never leaves a player from an earlier test in
          // these fields.
          this.player = null;
          this.videoControl = null;
          try {
            try {
              // Any exception from the image capture locator triggers the video capture locator.
              // An exception from that second call reaches the outer catch blocks only if it is an
              // IOException or a MediaException.
              this.player = Manager.createPlayer("capture://image");
            }
            catch (Exception ex) {
              this.player = Manager.createPlayer("capture://video");
            }
            if (this.player != null) {
              // The player must be realized before getControl can return its controls.
              this.player.realize();
              if ((this.videoControl = (VideoControl)this.player.getControl("VideoControl")) != null) {
                // Direct video mode draws onto the application canvas rather than returning a
                // displayable item.
                this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, super.controller.getCanvas());
                if (this.player != null) {
                  // The listener is added before start, so the STARTED event reaches playerUpdate.
                  this.player.addPlayerListener(this);
                  this.player.start();
                }
                // The video is left hidden after start.
                this.videoControl.setVisible(false);
              }
            }
          }
          catch (IOException ex2) {
            failed = true;
            // Both failure types show the same dialog 40 with the camera error text.
            super.controller.showProgressDialog(40, null, ChatController.loadText(RosterScreen.CAMERA_ERROR_TEXT), this);
          }
          catch (MediaException ex3) {
            failed = true;
            super.controller.showProgressDialog(40, null, ChatController.loadText(RosterScreen.CAMERA_ERROR_TEXT), this);
          }
          finally {
            // the camera is released only when opening it failed
            if (failed) {
              if (this.player != null) {
                // Only a player that was created is closed. Both fields are then nulled so later
                // code sees no camera.
                this.player.close();
              }
              this.player = null;
              this.videoControl = null;
            }
          }
        }
      }
    }
    else if (this.mode == 7) {
      // keeps the connection choices mutually exclusive
      if (this.getFocusedItem() == this.tcpRadio) {
        // Clears the other two connection radios. The state of the focused radio itself is left to
        // the button.
        this.httpRadio.setChecked(false);
        this.defaultConnectionRadio.setChecked(false);
      }
      else if (this.getFocusedItem() == this.httpRadio) {
        this.tcpRadio.setChecked(false);
        this.defaultConnectionRadio.setChecked(false);
      }
      else if (this.getFocusedItem() == this.defaultConnectionRadio) {
        this.tcpRadio.setChecked(false);
        this.httpRadio.setChecked(false);
      }
    }
    else if (this.mode == 8) {
      // keeps each font size group mutually exclusive
      if (this.getFocusedItem() == this.primaryMediumRadio) {
        // The primary and secondary groups are handled separately, so a choice in one group never
        // clears a radio in the other.
        this.primaryLargeRadio.setChecked(false);
        this.primaryDefaultRadio.setChecked(false);
      }
      else if (this.getFocusedItem() == this.primaryDefaultRadio) {
        this.primaryLargeRadio.setChecked(false);
        this.primaryMediumRadio.setChecked(false);
      }
      else if (this.getFocusedItem() == this.primaryLargeRadio) {
        this.primaryMediumRadio.setChecked(false);
        this.primaryDefaultRadio.setChecked(false);
      }
      else if (this.getFocusedItem() == this.secondaryMediumRadio) {
        this.secondaryLargeRadio.setChecked(false);
        this.secondaryDefaultRadio.setChecked(false);
      }
      else if (this.getFocusedItem() == this.secondaryDefaultRadio) {
        this.secondaryLargeRadio.setChecked(false);
        this.secondaryMediumRadio.setChecked(false);
      }
      else if (this.getFocusedItem() == this.secondaryLargeRadio) {
        this.secondaryMediumRadio.setChecked(false);
        this.secondaryDefaultRadio.setChecked(false);
      }
    }
    else if (this.mode == 6 && this.contactButton != null && this.contactButton.isFocused()) {
      // The URL is stored on controller before the website dialog is opened.
      super.controller.displayName = "http://services.messenger.example/redir/mobile/contact_us";
      // Dialog 53 is shown with the controller as its listener, not this screen.
      super.controller.showDialog(53, super.controller);
    }
  }
  
  public void onShow() {
    // Used as the x position of the centered items on the traffic and about pages.
    final int centerX = super.screenWidth / 2;
    switch (this.mode) {
      case 1: {
        this.setTitle(ChatController.ellipsize(super.titleFont, super.screenWidth, ChatController.loadText(RosterScreen.GENERAL_SETTINGS_TITLE)));
        this.invertedCheck = new Button(0, 20, 1, 0, 2, 2, this, super.textFont, 1, ChatController.loadText(RosterScreen.INVERTED_OPTION));
        this.addItem(this.invertedCheck);
        this.hiddenCheck = new Button(0, 20, 0, 0, 2, 2, this, super.textFont, 1, ChatController.loadText(RosterScreen.HIDDEN_OPTION));
        this.addItem(this.hiddenCheck);
        this.selectedCheck = new Button(0, 20, 0, 0, 2, 2, this, super.textFont, 1, ChatController.loadText(RosterScreen.SELECTED_OPTION));
        this.addItem(this.selectedCheck);
        this.markedCheck = new Button(0, 20, 0, 0, 2, 2, this, super.textFont, 1, ChatController.loadText(RosterScreen.MARKED_OPTION));
        this.addItem(this.markedCheck);
        this.contactSyncCheck = new Button(0, 20, 0, 0, 2, 2, this, super.textFont, 1, ChatController.loadText(RosterScreen.CONTACT_SYNC_OPTION));
        this.addItem(this.contactSyncCheck);
        // The checks are built unchecked and then set from the stored flags, so they show the
        // saved state each time the page opens.
        this.invertedCheck.setChecked(this.settings.active);
        this.hiddenCheck.setChecked(this.settings.hidden);
        this.selectedCheck.setChecked(this.settings.selected);
        this.markedCheck.setChecked(this.settings.marked);
        // The sync check mirrors focusable, which onStanza sets to true and onLeftSoftKey clears.
        this.contactSyncCheck.setChecked(this.settings.focusable);
        break;
      }
      case 3:
      case 4: {
        this.setTitle(ChatController.ellipsize(super.titleFont, super.screenWidth, ChatController.loadText(RosterScreen.ALERT_SETTINGS_TITLE)));
        int volume = 0;
        int length = 0;
        String alertLabel = "";
        switch (this.mode) {
          case 3: {
            alertLabel = ChatController.loadText(RosterScreen.CHAT_ALERT_LABEL);
            // Inverse of the scaling in onLeftSoftKey: a stored volume of 70 gives 7 and a stored length
            // of 1000 gives 5. Integer division drops remainders, so a stored 75 reopens as 7 and
            // is saved back as 70.
            volume = this.settings.height / 10;
            // Mode 3 reads height and y, while mode 4 below reads layout and contentHeight, so the
            // two alert pages keep separate values.
            length = this.settings.y / 200;
            break;
          }
          case 4: {
            alertLabel = ChatController.loadText(RosterScreen.EVENT_ALERT_LABEL);
            volume = this.settings.layout / 10;
            length = this.settings.contentHeight / 200;
            break;
          }
        }
        // Header label built as the alert name followed by a colon.
        this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, new StringBuffer().append(alertLabel).append(":").toString(), super.textFont));
        this.volumeBar = new RatingBar(0, 20, 4, 2, 2, 2, this, super.textFont, ChatController.loadText(RosterScreen.VOLUME_LABEL), super.textFont.getHeight(), 10, true);
        this.addItem(this.volumeBar);
        // The bars are filled from the stored values only after they have been added as items.
        this.volumeBar.setValue(volume);
        this.lengthBar = new RatingBar(0, 20, 4, 2, 2, 2, this, super.textFont, ChatController.loadText(RosterScreen.DURATION_LABEL), super.textFont.getHeight(), 10, false);
        this.addItem(this.lengthBar);
        this.lengthBar.setValue(length);
        break;
      }
      case 5: {
        this.setTitle(ChatController.ellipsize(super.titleFont, super.screenWidth, ChatController.loadText(RosterScreen.TRAFFIC_TITLE)));
        // Kept in a field so that onConfirm can reset the same object in mode 5.
        this.usageInfo = super.controller.getUsage();
        this.addItem(new MultiLineLabel(centerX, 17, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.TRAFFIC_SINCE_LABEL), super.textFont));
        this.addItem(new MultiLineLabel(centerX, 17, 4, 0, 2, 2, this, new StringBuffer().append(ChatController.formatDate(this.usageInfo.fileSize)).append(" ").append(ChatController.formatTime(this.usageInfo.fileSize)).toString(), super.titleFont));
        // statusCode is passed through formatVersion before being inserted into the incoming
        // format text.
        final String dataIn = ChatController.formatVersion(this.usageInfo.statusCode);
        // statusCode is shown as incoming data and screenState as outgoing data, both labelled in
        // kB.
        this.addItem(new MultiLineLabel(0, 20, 16, 0, 2, 2, this, new StringBuffer().append(ChatController.formatSingle(RosterScreen.DATA_IN_FORMAT, dataIn)).append(" kB").toString(), super.textFont));
        final String dataOut = ChatController.formatVersion(this.usageInfo.screenState);
        this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, new StringBuffer().append(ChatController.formatSingle(RosterScreen.DATA_OUT_FORMAT, dataOut)).append(" kB").toString(), super.textFont));
        break;
      }
      case 6: {
        final String appName = ChatController.loadText(RosterScreen.APP_NAME);
        final String fullName = new StringBuffer().append(appName).append(" Lite").toString();
        this.setTitle(ChatController.ellipsize(super.titleFont, super.screenWidth, new StringBuffer().append(ChatController.loadText(RosterScreen.ABOUT_TITLE)).append(" ").append(fullName).toString()));
        // The logo is added only when scaling returns an image, so a missing image simply leaves
        // no logo row.
        final Image logo = ChatController.scaleImageDown(super.controller.getAssets().getImage(), 6);
        if (logo != null) {
          this.addItem(new ListItem(centerX, 17, 10, 4, 0, 0, this, logo));
        }
        this.addItem(new MultiLineLabel(centerX, 17, 4, 0, 2, 2, this, new StringBuffer().append(ChatController.loadText(RosterScreen.VERSION_LABEL)).append(":").toString(), super.titleFont));
        this.addItem(new MultiLineLabel(centerX, 17, 2, 0, 2, 2, this, "0.9.0", super.textFont));
        final String revision = new StringBuffer().append("revision: ").append("2248").toString();
        this.addItem(new MultiLineLabel(centerX, 17, 2, 0, 2, 2, this, revision, super.textFont));
        this.addItem(new MultiLineLabel(centerX, 17, 4, 0, 2, 2, this, new StringBuffer().append(ChatController.loadText(RosterScreen.COPYRIGHT_LABEL)).append(":").toString(), super.titleFont));
        this.addItem(new MultiLineLabel(centerX, 17, 2, 0, 2, 2, this, Nimbuzz.getInstance().getAppProperty("Copyright"), super.textFont));
        this.addItem(new MultiLineLabel(centerX, 17, 4, 0, 2, 2, this, new StringBuffer().append(ChatController.loadText(RosterScreen.PLATFORM_LABEL)).append(":").toString(), super.titleFont));
        this.addItem(new MultiLineLabel(centerX, 17, 2, 0, 2, 2, this, new StringBuffer().append(Nimbuzz.getPlatformName()).append(" - ").append(Nimbuzz.getPlatformVersion()).toString(), super.textFont));
        this.addItem(new MultiLineLabel(centerX, 17, 4, 0, 2, 2, this, new StringBuffer().append(ChatController.loadText(RosterScreen.CONNECTION_LABEL)).append(":").toString(), super.titleFont));
        String connectionName = "TCP";
        // A status code of 2 shows HTTP and every other value shows TCP, unlike mode 7, where
        // values other than 1 and 2 select the default radio.
        if (super.controller.getActiveController().getStatusCode() == 2) {
          connectionName = "HTTP";
        }
        this.addItem(new MultiLineLabel(centerX, 17, 2, 0, 2, 2, this, connectionName, super.textFont));
        // onFireKey acts on this button only in mode 6 and only while it is focused (isFocused).
        this.contactButton = new Button(0, 65, 12, 0, 4, 2, this, Font.getFont(super.textFont.getFace(), Font.STYLE_UNDERLINED, super.textFont.getSize()), null, null, null, ChatController.loadText(RosterScreen.CONTACT_US_LABEL));
        // Made focusable so that it can take focus and react to the fire key.
        this.contactButton.setFocusable(true);
        this.addItem(this.contactButton);
        break;
      }
      case 7: {
        this.setTitle(ChatController.ellipsize(super.titleFont, super.screenWidth, ChatController.loadText(RosterScreen.CONNECTION_TITLE)));
        this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.CONNECTION_PROMPT), super.textFont));
        this.tcpRadio = new Button(0, 20, 4, 0, 2, 2, this, super.textFont, 2, ChatController.loadText(RosterScreen.TCP_OPTION));
        this.addItem(this.tcpRadio);
        this.httpRadio = new Button(0, 20, 2, 0, 2, 2, this, super.textFont, 2, ChatController.loadText(RosterScreen.HTTP_OPTION));
        this.addItem(this.httpRadio);
        this.defaultConnectionRadio = new Button(0, 20, 2, 2, 2, 2, this, super.textFont, 2, ChatController.loadText(RosterScreen.DEFAULT_CONNECTION_OPTION));
        this.addItem(this.defaultConnectionRadio);
        // The page shows the active controller's current status code, not the stored preferredY.
        final int connectionType = super.controller.getActiveController().getStatusCode();
        // Type 1 selects TCP and type 2 selects HTTP. Any other value selects the default radio,
        // matching preferredY 1, 2 and 3 in onLeftSoftKey.
        if (connectionType == 1) {
          this.tcpRadio.setChecked(true);
          break;
        }
        if (connectionType == 2) {
          this.httpRadio.setChecked(true);
          break;
        }
        this.defaultConnectionRadio.setChecked(true);
        break;
      }
      case 8: {
        this.setTitle(ChatController.ellipsize(super.titleFont, super.screenWidth, ChatController.loadText(RosterScreen.FONT_SIZE_TITLE)));
        // Sizes 1, 2 and 3 map to medium, default and large. Any other value leaves that group
        // with no radio checked.
        final int primarySize = ChatController.getCurrentFontSize();
        final int secondarySize = ChatController.getSecondaryFontSize();
        this.addItem(new MultiLineLabel(1, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.PRIMARY_FONT_LABEL), super.textFont));
        // Each radio is drawn in the font of the size it stands for, so its label previews that
        // size.
        this.primaryMediumRadio = new Button(0, 20, 1, 0, 2, 2, this, ChatController.SMALL_FONT, 2, ChatController.loadText(RosterScreen.MEDIUM_SIZE_OPTION));
        this.addItem(this.primaryMediumRadio);
        if (primarySize == 1) {
          this.primaryMediumRadio.setChecked(true);
        }
        this.primaryDefaultRadio = new Button(0, 20, 0, 0, 2, 2, this, ChatController.DEFAULT_FONT, 2, ChatController.loadText(RosterScreen.DEFAULT_SIZE_OPTION));
        this.addItem(this.primaryDefaultRadio);
        if (primarySize == 2) {
          this.primaryDefaultRadio.setChecked(true);
        }
        this.primaryLargeRadio = new Button(0, 20, 0, 0, 2, 2, this, ChatController.LARGE_FONT, 2, ChatController.loadText(RosterScreen.LARGE_SIZE_OPTION));
        this.addItem(this.primaryLargeRadio);
        if (primarySize == 3) {
          this.primaryLargeRadio.setChecked(true);
        }
        this.addItem(new MultiLineLabel(1, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.SECONDARY_FONT_LABEL), super.textFont));
        this.secondaryMediumRadio = new Button(0, 20, 1, 0, 2, 2, this, ChatController.SMALL_FONT, 2, ChatController.loadText(RosterScreen.MEDIUM_SIZE_OPTION));
        this.addItem(this.secondaryMediumRadio);
        if (secondarySize == 1) {
          this.secondaryMediumRadio.setChecked(true);
        }
        this.secondaryDefaultRadio = new Button(0, 20, 0, 0, 2, 2, this, ChatController.DEFAULT_FONT, 2, ChatController.loadText(RosterScreen.DEFAULT_SIZE_OPTION));
        this.addItem(this.secondaryDefaultRadio);
        if (secondarySize == 2) {
          this.secondaryDefaultRadio.setChecked(true);
        }
        this.secondaryLargeRadio = new Button(0, 20, 0, 0, 2, 2, this, ChatController.LARGE_FONT, 2, ChatController.loadText(RosterScreen.LARGE_SIZE_OPTION));
        this.addItem(this.secondaryLargeRadio);
        if (secondarySize == 3) {
          this.secondaryLargeRadio.setChecked(true);
        }
        break;
      }
      case 10: {
        this.setTitle(ChatController.ellipsize(super.titleFont, super.screenWidth, ChatController.loadText(RosterScreen.CAMERA_TITLE)));
        // A null result becomes a one-element array holding null, so the default button still
        // exists and findSelectedResolution returns an empty string for it.
        String[] available = ChatController.querySnapshotEncodings(super.controller);
        if (available == null) {
          available = new String[] { null };
        }
        final String[] labels = new String[available.length];
        this.encodings = available;
        this.resolutionButtons = new Button[available.length];
        // Index 0 always becomes the default button whatever available[0] holds. Its raw string is
        // still kept in encodings[0].
        for (int i = 0; i < available.length; ++i) {
          if (i != 0) {
            // For a string such as encoding=jpeg&width=640&height=480, reading starts 6 characters
            // after width= and 7 after height=, which is just past each '='. The label is built
            // from what readDigits returns at those offsets.
            final int widthPos = available[i].indexOf("width=");
            final int heightPos = available[i].indexOf("height=");
            if (widthPos != -1 && heightPos != -1) {
              final String width = ChatController.readDigits(available[i], widthPos + 6);
              final String height = ChatController.readDigits(available[i], heightPos + 7);
              labels[i] = width + " x " + height;
              this.resolutionButtons[i] = new Button(0, 20, 2, 0, 4, 2, this, super.textFont, 2, labels[i]);
              this.addItem(this.resolutionButtons[i]);
            }
          }
          else {
            labels[0] = ChatController.loadText(RosterScreen.DEFAULT_RESOLUTION_OPTION);
            this.resolutionButtons[0] = new Button(0, 20, 2, 0, 4, 2, this, super.textFont, 2, labels[0]);
            this.addItem(this.resolutionButtons[0]);
          }
        }
        // An empty variant checks the default button. Otherwise the stored encoding is matched
        // against the list, and no match leaves selected at 0, which also checks the default.
        if (!super.controller.getProfile().variant.equals("")) {
          int selected = 0;
          for (int j = 0; j < available.length; ++j) {
            // The null check skips the placeholder entry created when no encodings were returned.
            if (available[j] != null && available[j].equals(super.controller.getProfile().variant)) {
              selected = j;
              break;
            }
          }
          this.resolutionButtons[selected].setChecked(true);
        }
        else {
          this.resolutionButtons[0].setChecked(true);
        }
        this.testButton = new Button(0, 20, 2, 0, 4, 2, this, Font.getFont(super.textFont.getFace(), Font.STYLE_UNDERLINED, super.textFont.getSize()), null, null, null, ChatController.loadText(RosterScreen.CAMERA_TEST_LABEL));
        // Made focusable so that onFireKey can see its focus and start the camera test.
        this.testButton.setFocusable(true);
        this.addItem(this.testButton);
        this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.CAMERA_HINT), super.textFont));
        break;
      }
    }
    // Sets the soft key labels for each mode: the left key saves (onLeftSoftKey), the right one closes.
    // The about page has no left command.
    switch (this.mode) {
      case 1:
      case 8: {
        // The traffic page labels its left key as a reset, and the about page clears its left
        // command.
        this.setRightCommand(ChatController.loadText(RosterScreen.CANCEL_COMMAND));
        this.setLeftCommand(ChatController.loadText(RosterScreen.SAVE_COMMAND));
        return;
      }
      case 5: {
        this.setRightCommand(ChatController.loadText(RosterScreen.OK_COMMAND));
        this.setLeftCommand(ChatController.loadText(RosterScreen.RESET_COMMAND));
        return;
      }
      case 6: {
        this.setRightCommand(ChatController.loadText(RosterScreen.OK_COMMAND));
        this.setLeftCommand(null);
        return;
      }
      case 7:
      case 10: {
        this.setRightCommand(ChatController.loadText(RosterScreen.CANCEL_COMMAND));
        this.setLeftCommand(ChatController.loadText(RosterScreen.OK_COMMAND));
        return;
      }
      case 3:
      case 4: {
        this.setLeftCommand(ChatController.loadText(RosterScreen.SAVE_COMMAND));
        this.setRightCommand(ChatController.loadText(RosterScreen.CANCEL_COMMAND));
      }
    }
  }
  
  public void onLeftSoftKey() {
    // Set when a page's values differ from the stored ones. Only a nonzero value leads to
    // updateSettings at the end.
    int changed = 0;
    switch (this.mode) {
      case 1: {
        // changed is nonzero when any of the four display flags differs from the stored settings.
        changed = (((this.settings.active == this.invertedCheck.isChecked() && this.settings.hidden == this.hiddenCheck.isChecked() && this.settings.selected == this.selectedCheck.isChecked()) && this.settings.marked == this.markedCheck.isChecked()) ? 0 : 1);
        if (changed != 0) {
          this.settings.active = this.invertedCheck.isChecked();
          this.settings.hidden = this.hiddenCheck.isChecked();
          this.settings.selected = this.selectedCheck.isChecked();
          this.settings.marked = this.markedCheck.isChecked();
        }
        // Sync is compared apart from the four display flags. Turning it off alone still sets
        // changed, so updateSettings runs.
        if (this.settings.focusable != this.contactSyncCheck.isChecked()) {
          // Turning sync on returns before updateSettings and showRoster. onStanza finishes the
          // change once the roster hash arrives.
          if (this.contactSyncCheck.isChecked()) {
            // updateSettings is called here because the early return below skips the call at the
            // end, so any display flag changes are still applied.
            super.controller.updateSettings();
            super.controller.showDialogWithTitle(1, null, null, ChatController.loadText(RosterScreen.SYNCING_CONTACTS_TEXT), this);
            // The active controller is given this screen as its listener before the hash is
            // requested, so the answer reaches onStanza.
            super.controller.getActiveController().setListener(this);
            super.controller.getActiveController().requestRosterHash();
            return;
          }
          changed = 1;
          // Saves a null contact array and clears focusable, the reverse of what onStanza stores
          // when sync is turned on.
          SettingsStore.save((Contact[])null);
          this.settings.focusable = false;
        }
        break;
      }
      case 3: {
        final int oldVolume = this.settings.height;
        final int oldLength = this.settings.y;
        // Bar values 7 and 5 are stored as 70 and 1000. changed is set if either stored value
        // differs from its old one.
        this.settings.height = this.volumeBar.getValue() * 10;
        this.settings.y = this.lengthBar.getValue() * 200;
        changed = ((oldVolume != this.settings.height || oldLength != this.settings.y) ? 1 : 0);
        // Releases the player that the volume preview in handleKey may have loaded.
        super.controller.getAssets().closePlayer();
        break;
      }
      case 4: {
        final int oldVolume = this.settings.layout;
        final int oldLength = this.settings.contentHeight;
        this.settings.layout = this.volumeBar.getValue() * 10;
        this.settings.contentHeight = this.lengthBar.getValue() * 200;
        changed = ((oldVolume != this.settings.layout || oldLength != this.settings.contentHeight) ? 1 : 0);
        super.controller.getAssets().closePlayer();
        break;
      }
      case 5: {
        // Shows the reset prompt with this screen as the listener. The reset happens in onConfirm,
        // and the return keeps the page open instead of going to the roster.
        super.controller.showProgressDialog(7, null, ChatController.loadText(RosterScreen.RESET_CONFIRM_TEXT), this);
        return;
      }
      case 6: {
        return;
      }
      case 7: {
        if (this.mode != 7) {
          return;
        }
        // preferredY is 1 for TCP, 2 for HTTP and 3 for the default radio. TCP is tested first, so
        // it wins if more than one radio is checked.
        if (!this.tcpRadio.isChecked()) {
          if (this.httpRadio.isChecked()) {
            this.settings.preferredY = 2;
          }
          else {
            this.settings.preferredY = 3;
          }
        }
        else {
          this.settings.preferredY = 1;
        }
        // Saved directly, so changed stays 0 and updateSettings is not called for this page.
        SettingsStore.save(this.settings);
        break;
      }
      case 8: {
        // Primary starts at 0 and secondary at 2, so an unchecked primary group stores 0 while an
        // unchecked secondary group falls back to 2. Later checks override earlier ones, so the
        // largest checked size wins.
        int primarySize = 0;
        final int oldPrimarySize = this.settings.bottom;
        final int oldSecondarySize = this.settings.x;
        if (this.primaryMediumRadio.isChecked()) {
          primarySize = 1;
        }
        if (this.primaryDefaultRadio.isChecked()) {
          primarySize = 2;
        }
        if (this.primaryLargeRadio.isChecked()) {
          primarySize = 3;
        }
        int secondarySize = 2;
        if (this.secondaryMediumRadio.isChecked()) {
          secondarySize = 1;
        }
        if (this.secondaryDefaultRadio.isChecked()) {
          secondarySize = 2;
        }
        if (this.secondaryLargeRadio.isChecked()) {
          secondarySize = 3;
        }
        // Both values are stored and the ready and fontSaved flags are cleared only when one of them
        // changed.
        if (oldPrimarySize != primarySize || oldSecondarySize != secondarySize) {
          // If the old value of bottom was 2 and Large is now checked, primarySize 3 differs, so
          // both sizes are stored and changed is set.
          this.settings.x = secondarySize;
          this.settings.bottom = primarySize;
          ChatScreen.setReady(false);
          ListPanel.setFontSaved(false);
          changed = 1;
        }
        break;
      }
      case 10: {
        final String oldEncoding = this.settings.variant;
        final String encoding = this.findSelectedResolution();
        // variant is written even when it has not changed. Only a difference sets changed.
        this.settings.variant = encoding;
        // Assumes the stored encoding is non-null. An empty string stands for the default
        // resolution.
        if (!oldEncoding.equals(encoding)) {
          changed = 1;
          break;
        }
        break;
      }
    }
    // updateSettings runs only when changed is set. Mode 7 saves directly and never sets it.
    if (changed != 0) {
      super.controller.updateSettings();
    }
    // Every mode that does not return early goes back to the roster, whether or not anything
    // changed.
    super.controller.showRoster();
  }
  
  /**
   * Menu choices are ignored on this screen.
   */
  public void onMenuChoice(final MenuList list) {
  }
  
  public static Player setPlayer(final OptionsScreen optionsScreen, final Player player) {
    // Returns the assigned value, so a caller can assign and test in one expression.
    return optionsScreen.player = player;
  }
  
  public static VideoControl setVideoControl(final OptionsScreen optionsScreen, final VideoControl videoControl) {
    return optionsScreen.videoControl = videoControl;
  }
  
  public static ChatController getController(final OptionsScreen optionsScreen) {
    // getController, getOwner and getApp all return the same inherited controller field.
    return optionsScreen.controller;
  }
  
  public static ChatController getOwner(final OptionsScreen optionsScreen) {
    return optionsScreen.controller;
  }
  
  public static ChatController getApp(final OptionsScreen optionsScreen) {
    return optionsScreen.controller;
  }
  
  public static Player getPlayer(final OptionsScreen optionsScreen) {
    return optionsScreen.player;
  }
  
  public static VideoControl getVideoControl(final OptionsScreen optionsScreen) {
    return optionsScreen.videoControl;
  }
  
  public static String selectedResolutionOf(final OptionsScreen optionsScreen) {
    // Exposes the private lookup below, which needs the resolution items that onShow builds in
    // mode 10.
    return optionsScreen.findSelectedResolution();
  }
  
  /**
   * Returns the encoding of the checked resolution, the first one if none is checked,
   * or an empty string when that encoding is missing.
   */
  private String findSelectedResolution() {
    // The first checked button wins. If none is checked, index 0, the default entry, is used.
    int selected = 0;
    for (int i = 0; i < this.resolutionButtons.length; ++i) {
      if (this.resolutionButtons[i].isChecked()) {
        selected = i;
        break;
      }
    }
    final String encoding = this.encodings[selected];
    // encodings[0] is null when no encodings were returned, which maps the default choice to the
    // empty string that onShow treats as the default.
    if (encoding == null) {
      return "";
    }
    return encoding;
  }
  
  /**
   * Called by the capture player that onFireKey registers with addPlayerListener.
   */
  public void playerUpdate(final Player player, final String event, final Object eventData) {
    // Only the started event is acted on; all other player events are ignored.
    if (event.equals(PlayerListener.STARTED)) {
      // The task is created on each STARTED event and receives this screen in both constructor
      // arguments.
      new StartPlayerTask(this, this).start();
    }
  }
  
  public boolean canWrap() {
    // Only the about page turns wrapping off.
    return this.mode != 6;
  }
}
