/*
 * Flattens a vector of contact groups into one scrollable column of rows, keeps a selected row and
 * a scroll offset, and draws the rows with network, presence and resource icons. setGroups must
 * run before anything else, because it creates visibleItems, the monitor that rebuildList,
 * handleKey and paint all lock. rebuildList refills visibleItems, lays out contacts and group
 * labels that are new or forced, and then repairs selectedIndex and baseOffset so the selected row
 * stays in view. handleKey changes the selection, the scroll offset and the groups' expanded
 * flags, or passes the selected row to the RosterScreen menus. paint reads those rows together
 * with the per-contact layout that layoutContact caches in each default resource.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List widget that shows the roster as a single scrolled column. Row 0 is always the messages row;
 * after it, each group with at least one member gets a header row, followed by that group's
 * visible contacts when the group is expanded. Key presses reach this class through handleKey.
 */
public class ContactList extends ListItem {
    /**
     * List of items shown in the view: the messages row, groups
     * and contacts but not resources
     */
    private Vector visibleItems;

    /**
     * Groups of the contact list.
     */
    private Vector groups;

    /**
     * Height of each row in the contact list
     */
    private int rowHeight;

    /**
     * Font for contact names and group labels
     */
    private Font labelFont;

    /**
     * Indent of the contact's network icon
     */
    private static int textIndent;

    /**
     * Vertical text offset derived from the font
     */
    private int textOffset;

    /**
     * Coordinate of the texts on group labels and contact names.
     */
    private int groupTextX;
    /**
     * X at which contact names are drawn, set in the constructor to the network icon width plus 4
     * plus textIndent; paint uses it as given, while groupTextX is added to super.x.
     */
    private int textX;

    /**
     * Height of the visible area
     */
    private int viewHeight;

    /**
     * Scroll offset of the rows: 0 at the top, negative once scrolled down.
     */
    private int baseOffset;

    /**
     * Currently selected item and its index
     */
    private Object selectedItem;
    /**
     * Index into visibleItems, where 0 is the messages row; rebuildList clamps it when rows
     * disappear and, while a group is selected, re-derives it from selectedItem.
     */
    private int selectedIndex;
    /**
     * Drawn at the left of row 0; newMessageIcon is drawn over it while unread messages exist.
     */
    private Image messagesIcon;
    private Image newMessageIcon;
    /**
     * nimbuzzIcon is loaded in the constructor and sets rowHeight, textIndent, textX and the badge
     * offsets; it is also the icon for any network name paint does not recognize. The other
     * network icons stay null until paint first needs them, and are then kept.
     */
    private Image nimbuzzIcon;
    private Image gtalkIcon;
    private Image msnIcon;
    private Image yahooIcon;
    private Image icqIcon;
    private Image aimIcon;
    private Image xmppIcon;
    private Image skypeIcon;
    private Image hyvesIcon;
    /**
     * Copy of groups.size() taken at the start of each rebuild; it bounds the group loop there.
     */
    private int groupCount;
    /**
     * Each Mask icon is the copy that ChatController.toGrayscale makes of the matching network
     * icon, created the first time paint draws a contact of that network with a kind outside 1 to
     * 4, then kept.
     */
    private Image hyvesMaskIcon;
    /**
     * Settings from app.getPreferences(); handleKey reads collapseOthers from it when a collapsed
     * group is expanded.
     */
    private SettingsStore preferences;
    private Image xmppMaskIcon;
    private Image skypeMaskIcon;
    private Image icqMaskIcon;
    private Image aimMaskIcon;
    private Image yahooMaskIcon;
    private Image msnMaskIcon;
    private Image gtalkMaskIcon;
    /**
     * nimbuzzMaskIcon, unlike the other Mask icons, is made in the constructor.
     */
    private Image nimbuzzMaskIcon;
    /**
     * Drawn for contacts of kind 0 when no presence badge applies.
     */
    private Image unknownIcon;
    /**
     * Resource icons drawn at the right edge of a contact row, at the x values layoutContact
     * stores in the contact's default resource.
     */
    private Image mobileResourceIcon;
    private Image pcResourceIcon;
    private Image webResourceIcon;
    /**
     * awayIcon and dndIcon are loaded in the constructor and chosen as badges by getPresenceIcon
     * and getStatusIcon.
     */
    private Image awayIcon;
    /**
     * Shown at the left of a group header according to the group's expanded flag; the collapsed
     * icon's width also sets groupTextX.
     */
    private Image groupCollapsedIcon;
    private Image dndIcon;
    private Image groupExpandedIcon;
    /**
     * Offsets added to an icon's position so a badge lines up with that icon's right edge and is
     * centred on it vertically. For example, with a 16 by 16 network icon and an 8 by 8 away icon,
     * statusIconX is 8 and statusIconY is 4.
     */
    private int statusIconY;
    private int statusIconX;

    /**
     * Returns false unconditionally.
     */
    public boolean isSelectable() {
        return false;
    }

    /**
     * May be the placeholder string of row 0, a ContactGroup or a Contact.
     */
    public Object getSelectedItem() {
        return selectedItem;
    }

    /**
     * Height of the visible area passed to the constructor, not the full content height.
     */
    public int getTotalHeight() {
        return viewHeight;
    }

    /**
     * Full content height, rows times rowHeight.
     */
    public int getContentHeight() {
        // height is the inherited field that rebuildList and setGroups set to the row count times
        // rowHeight.
        return height;
    }

    public int getScrollOffset() {
        // paint and isRowVisible add this value to every row's position.
        return baseOffset;
    }

    /**
     * Refills visibleItems from groups and repairs the selection and scroll. With force false only
     * groups lacking a label store and contacts lacking a default resource are laid out; force
     * true relays out every listed contact and relabels every listed group. The screen is
     * refreshed after both locks are released.
     */
    public void rebuildList(boolean force) {
        // Locks visibleItems, then groups; updateContact locks only groups. The monitor is the
        // vector object itself, so setGroups must have created visibleItems first.
        synchronized ( visibleItems ) {
            synchronized ( groups ) {
                // Every call starts from an empty list, so rows of removed groups or contacts
                // vanish and nothing is added twice.
                visibleItems.removeAllElements();
                // This placeholder string only reserves row 0. paint and handleKey treat index 0
                // specially and never read its text.
                visibleItems.addElement(
                        "Messages (3)");

                // With no groups, only the messages row is added and height is left as it was.
                if ( groups != null && groups.size() > 0 ) {
                    groupCount = groups.size();
                    for ( int i = 0; i < groupCount; ++i ) {
                        // Elements that are not ContactGroup are skipped and produce no row.
                        Object item = groups.elementAt( i );
                        if ( item instanceof ContactGroup ) {
                            ContactGroup group = (ContactGroup)item;

                            // Rebuild the group label when it is first
                            // created or when forced
                            if ( group.getCount() > 0 ) {
                                // A header is added only for groups with members, and its label
                                // store is created here. paint depends on that store being non-null
                                // for every header row.
                                visibleItems.addElement( group );
                                // A null label store marks a group shown for the first time;
                                // creating it here gives paint a label to read.
                                boolean first = ( group.getLabelStore()
                                        == null );
                                if ( first ) {
                                    group.createLabelStore();
                                }
                                // updateGroupLabel counts online and total members, so force is
                                // what brings the counts up to date for groups already labelled.
                                if ( first || force ) {
                                    updateGroupLabel( group );
                                }
                            }

                            // The expanded flag is checked apart from the member count, and only
                            // the contacts returned by getVisibleItems get rows.
                            if ( group.expanded ) {
                                Vector v = group.getVisibleItems();
                                int count = v.size();
                                for ( int n = 0; n < count; ++n ) {
                                    // Each element of getVisibleItems is cast to Contact, so that
                                    // vector must hold only contacts.
                                    Contact contact
                                            = (Contact)v.elementAt( n );
                                    visibleItems.addElement( contact );

                                    // A null default resource marks a contact never laid out;
                                    // paint reads the name and icon positions from that resource.
                                    boolean first = ( contact.getDefaultResource()
                                            == null );
                                    if ( first ) {
                                        // Initialize the default resource
                                        contact.createDefaultResource();
                                    }
                                    // layoutContact recomputes the resource icon flags and
                                    // positions and the ellipsized name.
                                    if ( first || force ) {
                                        layoutContact( contact );
                                    }
                                }
                            }
                        }
                    }
                    // For example, the messages row, 2 group headers and 5 contacts give 8 rows,
                    // which at rowHeight 20 make height 160.
                    this.height = visibleItems.size() * rowHeight;
                }

                // Row 0 is always present at this point, so this block runs on every rebuild.
                if ( visibleItems.size() > 0 ) {
                    // A contact or the messages row is kept by position: the index stays and the
                    // selection becomes whatever row now holds it.
                    if ( !( selectedItem instanceof ContactGroup ) ) {
                        // In case current item has been deleted, select
                        // one that takes it position, if available
                        if ( selectedIndex > 0 ) {
                            // For example, if row 9 was selected and the list shrinks to 6 rows,
                            // the selection moves to row 5, the last one.
                            if ( selectedIndex > visibleItems.size() - 1 ) {
                                selectedIndex = visibleItems.size() - 1;
                            }
                        }
                        // When selectedIndex is 0 the messages row is selected again.
                        selectedItem = visibleItems.elementAt( selectedIndex );
                    } else {
                        // A selected group is followed by identity, so expanding or collapsing
                        // groups above it keeps the same header selected at its new index.
                        selectedIndex = visibleItems.indexOf( selectedItem );
                        if ( selectedIndex == -1 ) {
                            // Selected group was removed, select first item
                            selectedIndex = 0;
                            // The messages row takes the selection when the selected group's
                            // header is gone.
                            selectedItem = visibleItems.elementAt( 0 );
                        }
                    }

                    // Selected row out of view?
                    if ( !isRowVisible( selectedIndex ) ) {
                        // Keep selection position as steady as possible
                        int prevY = posY + baseOffset
                                + selectedIndex * rowHeight;

                        // prevY is the row's top on screen. For example, with posY 0, baseOffset
                        // 0, rowHeight 20 and viewHeight 100, row 6 has prevY 120, so baseOffset
                        // drops by 120 + 20 - 100 = 40 to -40 and the row spans 80 to 100.
                        if ( prevY >= 0 ) {
                            // Scroll the row up to the bottom edge
                            baseOffset -= ( prevY + rowHeight - viewHeight );
                        } else {
                            // For a row above the view, the offset grows by -prevY + posY, which
                            // moves the row's top to posY; with posY 0 and prevY -20, baseOffset
                            // rises by 20.
                            baseOffset += ( -prevY + posY );
                        }
                    }

                    // When the first item isn't visible but the last one is,
                    // the list may have shrunk from the bottom.
                    if ( !isRowVisible( 0 )
                            && isRowVisible( visibleItems.size() - 1 ) ) {
                        // Substituting prevY, the new offset reduces to viewHeight minus the row
                        // count times rowHeight, whatever posY is. For example, 8 rows of 20 in a
                        // view of 100 give -60, so the last row ends at the bottom edge with no
                        // blank space below it.
                        int prevY = posY + baseOffset
                                + ( visibleItems.size() - 1 ) * rowHeight;

                        // Keep the last row steady
                        baseOffset = ( posY + viewHeight - prevY - rowHeight + baseOffset );
                    } else if ( isRowVisible( 0 ) ) {
                        // When row 0 fits fully in view, the offset is reset so the list starts at
                        // the top.
                        baseOffset = 0;
                    }
                }
            }
        }
        // Called after both monitors have been released.
        refreshScreen();
    }

    /**
     * The key handler: keyCode is the raw key code and gameAction is the game action. Presses
     * that come from the number keys 2, 4, 6 and 8 are not treated as navigation here. The
     * result is true only for the branches that set handled.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        // Stays false when no branch below matches the key.
        boolean handled = false;

        synchronized ( visibleItems ) {
            if ( visibleItems != null && visibleItems.size() > 0 ) {

                // Scroll step for one key press: one row height.
                int maxStep = rowHeight;

                // Moving down past the last row wraps to row 0 and scrolls back to the top.
                if ( gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 ) {
                    int nextIndex = selectedIndex + 1;
                    if ( nextIndex < visibleItems.size() ) {
                        selectedIndex++;
                        selectedItem = visibleItems.elementAt( selectedIndex );
                        if ( !isRowVisible( nextIndex ) ) {
                            // Content left below the view: height minus the scrolled amount and
                            // the view height. For example, height 160, baseOffset -40 and
                            // viewHeight 100 leave 20, so the step is min(20, 20) = 20.
                            int scrollHeight = height - ( -baseOffset + viewHeight );
                            baseOffset -= ( maxStep <= scrollHeight )
                                    ? maxStep : scrollHeight;
                        }
                    } else {
                        // Wrapping from the last row to the first resets the scroll so row 0 is at
                        // the top.
                        baseOffset = 0;
                        selectedIndex = 0;
                        selectedItem = visibleItems.elementAt( selectedIndex );
                    }
                    handled = true;
                } else if ( gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2 ) {
                    // Moving up from row 0 wraps to the last row.
                    int nextIndex = selectedIndex - 1;
                    if ( nextIndex >= 0 ) {
                        selectedIndex--;
                        selectedItem = visibleItems.elementAt( selectedIndex );
                        if ( !isRowVisible( nextIndex ) ) {
                            // The scrolled amount is -baseOffset, so one step never takes
                            // baseOffset above 0.
                            int scrollHeight = -baseOffset;
                            baseOffset += ( maxStep <= scrollHeight )
                                    ? maxStep : scrollHeight;
                        }
                    } else {
                        // Scrolls so the last row ends at the bottom edge: height 160 and
                        // viewHeight 100 give -60. When the content is shorter than the view the
                        // value is positive and is clamped to 0 below.
                        baseOffset = -( height - viewHeight );
                        if ( baseOffset > 0 ) {
                            baseOffset = 0;
                        }
                        selectedIndex = visibleItems.size() - 1;
                        selectedItem = visibleItems.elementAt( selectedIndex );
                    }
                    handled = true;
                } else if ( gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 ) {
                    // Collapse the nearest expanded group above the selection
                    for ( int i = selectedIndex; i >= 0; --i ) {
                        // The loop starts at the selected row itself, so a selected expanded
                        // header collapses its own group; row 0 holds a String and never matches.
                        Object temp = visibleItems.elementAt( i );
                        if ( temp instanceof ContactGroup ) {
                            ContactGroup group = (ContactGroup)temp;
                            if ( group.expanded ) {
                                group.expanded = false;
                                // Moving selectedIndex to the header before rebuilding matters: a
                                // selected contact is not a ContactGroup, so rebuildList keeps the
                                // index and picks up the header now at that position.
                                selectedIndex = i;
                                // rebuildList takes the visibleItems monitor again on this thread,
                                // which Java monitors allow.
                                rebuildList( false );
                                // Only the nearest expanded group is collapsed; if none is found
                                // the list stays as it is.
                                break;
                            }
                        }
                    }
                    // Handle opening and closing of groups
                } else if ( gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 ) {
                    // Row 0 opens the messages menu, a contact opens its contact menu, an expanded
                    // or empty group opens the group menu, and a collapsed group with members is
                    // expanded.
                    Object item = visibleItems.elementAt( selectedIndex );
                    if ( selectedIndex != 0 ) {
                        if ( !( item instanceof Contact ) ) {
                            // temp is the same element as item; a Contact never reaches this
                            // point.
                            Object temp = visibleItems.elementAt( selectedIndex );
                            if ( temp != null && temp instanceof ContactGroup ) {
                                ContactGroup group = (ContactGroup)temp;
                                // A group with getCount() of 0 or less is never expanded here; the
                                // group menu is shown instead.
                                if ( group.getCount() <= 0 || group.expanded ) {
                                    selectGroup( (ContactGroup)temp );
                                } else {
                                    // Collapse all groups first if so configured
                                    if ( preferences.collapseOthers ) {
                                        // Every element of groups is cast to ContactGroup here,
                                        // whereas rebuildList skips other types, so with
                                        // collapseOthers on the vector must hold only groups.
                                        int size = groups.size();
                                        for ( int i = 0; i < size; ++i ) {
                                            ContactGroup tempGroup = (ContactGroup)groups.elementAt( i );
                                            tempGroup.expanded = false;
                                        }
                                    }
                                    // selectedItem is still this group, so rebuildList finds its
                                    // header by identity and the selection stays on it after its
                                    // contacts are inserted below.
                                    group.expanded = true;
                                    rebuildList( false );
                                }
                            }
                        } else {
                            // openContact attaches the contact to the screen before showing its
                            // menu.
                            openContact( (Contact)item );
                        }
                    } else {
                        ( (RosterScreen)this.screen ).showMessagesMenu();
                    }
                    handled = true;
                } else if ( ( gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 )
                        && keyCode != Canvas.KEY_NUM5 ) {

                    // Entered only for gameAction FIRE with a key code other than KEY_NUM5.
                    Object item = null;
                    // Row 0 shows the messages menu, a group row the group menu and a contact row
                    // its contact menu; any other item does nothing, yet the press still counts as
                    // handled.
                    if ( selectedIndex != 0 ) {
                        item = visibleItems.elementAt( selectedIndex );
                        if ( !( item instanceof ContactGroup ) ) {
                            if ( item instanceof Contact ) {
                                openContact( (Contact)item );
                            }
                        } else {
                            selectGroup( (ContactGroup)item );
                        }
                    } else {
                        ( (RosterScreen)this.screen ).showMessagesMenu();
                    }
                    handled = true;
                }

            }
        }

        return handled;
    }

    /**
     * Draws every row that overlaps the view from posY to posY + viewHeight, using the selection,
     * offsets and cached layouts the other methods set. Nothing is drawn while visibleItems is
     * empty.
     */
    public void paint(Graphics g) {
        synchronized ( visibleItems ) {
            if ( visibleItems != null && visibleItems.size() > 0 ) {
                // Rows are positioned from posY + baseOffset + paddingTop. y advances for every row,
                // but only rows that overlap the view from posY to posY + viewHeight are drawn.
                int y = posY + baseOffset + super.paddingTop;

                // font serves only for the height in labelY; setFont is given labelFont, the same
                // object.
                Font font = labelFont;
                int count = visibleItems.size();
                for ( int i = 0; i < count; ++i ) {
                    // Partly visible rows are drawn too: with posY 0, viewHeight 100 and rowHeight
                    // 20, a row at y -10 is drawn and one at y -20 is not.
                    if ( y + rowHeight > posY
                            && y < posY + viewHeight ) {
                        // The selected row gets ChatController.drawBlueBar, inset 1 pixel on each
                        // side and 2 pixels shorter than the row, and white text; other rows get
                        // black text.
                        if ( i == selectedIndex ) {
                            ChatController.drawBlueBar( g, super.x + 1, y, super.width - 2, rowHeight - 2 );
                            g.setColor( 0xFFFFFF );
                        } else {
                            g.setColor( 0x000000 );
                        }

                        // Group and messages labels start groupTextX from the row's left edge;
                        // contact names use textX instead.
                        int labelX = super.x + groupTextX;
                        // Strings are anchored at their bottom, so textOffset from
                        // ChatController.baselineFor is added and the font is centred in the row.
                        // For example, rowHeight 20 and a font 14 high add 3 to y plus textOffset.
                        int labelY = y + textOffset + ( rowHeight - font.getHeight() ) / 2;

                        Object item = visibleItems.elementAt( i );

                        // Row 0 never reads its placeholder item; its text is the ROSTER_TITLE
                        // string plus an unread count.
                        if ( i == 0 ) {
                            String label = "";
                            if ( ChatController.countUnreadMessages() > 0 ) {
                                // With 3 unread messages the suffix is " (3)"; with none it stays
                                // empty.
                                label = "" + " (" + ChatController.countUnreadMessages()
                                        + ")";
                            }
                            // Icons are anchored VCENTER at rowHeight / 2 - 1, one pixel above the
                            // exact centre.
                            g.drawImage( messagesIcon, super.x + 2, y + rowHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER );
                            g.setFont( labelFont );
                            g.drawString( ChatController.loadText( RosterScreen.ROSTER_TITLE ) + label,
                                    labelX, labelY, Graphics.BOTTOM | Graphics.LEFT );

                            // Draw the new message marker
                            if ( ChatController.countUnreadMessages() > 0 ) {
                                // The marker shares the messages icon's x and is top-aligned at
                                // the messages icon's top, so a marker as high as messagesIcon
                                // covers it exactly.
                                if ( newMessageIcon != null ) {
                                    g.drawImage( newMessageIcon, super.x + 2, y + ( rowHeight - messagesIcon.getHeight() ) / 2,
                                            Graphics.LEFT | Graphics.TOP );
                                }
                            }
                        } else {

                            // A group row shows the expanded or collapsed icon and its cached
                            // label.
                            if ( item instanceof ContactGroup ) {
                                Image icon = null;

                                ContactGroup group = (ContactGroup)item;
                                if ( group instanceof ContactGroup ) {
                                    if ( group.expanded ) {
                                        icon = groupExpandedIcon;
                                    } else {
                                        icon
                                                = groupCollapsedIcon;
                                    }
                                }

                                // Treat as group
                                if ( icon != null ) {
                                    g.drawImage( icon, super.x + 2,
                                            y + rowHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER );
                                }
                                g.setFont( labelFont );

                                // The label, built by updateGroupLabel, already ends with the
                                // online and total counts and was ellipsized to fit.
                                g.drawString( group.getLabelStore().label,
                                        labelX, labelY, Graphics.BOTTOM | Graphics.LEFT );

                            } else if ( item instanceof Contact ) {

                                Contact contact = (Contact)item;

                                if ( contact != null ) {
                                    // The network icon starts textIndent pixels right of the edge;
                                    // for a 16 pixel wide nimbuzzIcon, textIndent is 4 and the
                                    // icon sits at super.x + 6.
                                    int networkIconX = super.x + 2 + textIndent;
                                    Image networkIcon = null;
                                    // Kinds 1 to 4 use the colour network icon and every other
                                    // kind, 0 and 5 included, uses its grayscale Mask copy. In
                                    // each case the network string is compared against fixed
                                    // names, and a name matching none falls back to nimbuzzIcon or
                                    // nimbuzzMaskIcon.
                                    switch ( contact.getContactKind() ) {
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                            if ( !contact.network.equals( "gtalk" ) ) {
                                                if ( !contact.network.equals( "msn" ) ) {
                                                    if ( !contact.network.equals( "yahoo" ) ) {
                                                        if ( !contact.network.equals( "aim" ) ) {
                                                            if ( !contact.network.equals( "icq" ) ) {
                                                                if ( !contact.network.equals( "skype" ) ) {
                                                                    if ( !contact.network.equals( "xmpp" ) ) {
                                                                        if ( contact.network.equals( "hyves" ) ) {
                                                                            // Each colour icon is loaded from the assets on
                                                                            // first need and kept in its field, so later paints
                                                                            // reuse it.
                                                                            if ( hyvesIcon == null ) {
                                                                                hyvesIcon
                                                                                        = app.getAssets().loadImage( "hyvesonline" );
                                                                            }
                                                                            networkIcon = hyvesIcon;
                                                                        } else {
                                                                            networkIcon = nimbuzzIcon;
                                                                        }
                                                                    } else {
                                                                        if ( xmppIcon == null ) {
                                                                            xmppIcon
                                                                                    = app.getAssets().loadImage( "xmpponline" );
                                                                        }
                                                                        networkIcon = xmppIcon;
                                                                    }
                                                                } else {
                                                                    if ( skypeIcon == null ) {
                                                                        skypeIcon
                                                                                = app.getAssets().loadImage( "skypeonline" );
                                                                    }
                                                                    networkIcon = skypeIcon;
                                                                }
                                                            } else {
                                                                if ( icqIcon == null ) {
                                                                    icqIcon
                                                                            = app.getAssets().loadImage( "icqonline" );
                                                                }
                                                                networkIcon = icqIcon;
                                                            }
                                                        } else {
                                                            if ( aimIcon == null ) {
                                                                aimIcon
                                                                        = app.getAssets().loadImage( "aimonline" );
                                                            }
                                                            networkIcon = aimIcon;
                                                        }
                                                    } else {
                                                        if ( yahooIcon == null ) {
                                                            yahooIcon
                                                                    = app.getAssets().loadImage( "yahooonline" );
                                                        }
                                                        networkIcon = yahooIcon;
                                                    }
                                                } else {
                                                    if ( msnIcon == null ) {
                                                        msnIcon
                                                                = app.getAssets().loadImage( "msnonline" );
                                                    }
                                                    networkIcon = msnIcon;
                                                }
                                            } else {
                                                if ( gtalkIcon == null ) {
                                                    gtalkIcon
                                                            = app.getAssets().loadImage( "gtalkonline" );
                                                }
                                                networkIcon = gtalkIcon;
                                            }
                                            break;
                                        // For the other kinds the grayscale copy is made once from
                                        // the colour icon, loading the colour icon first if it is
                                        // still null, then kept in the Mask field.
                                        default:
                                            if ( !contact.network.equals( "gtalk" ) ) {
                                                if ( !contact.network.equals( "msn" ) ) {
                                                    if ( !contact.network.equals( "yahoo" ) ) {
                                                        if ( !contact.network.equals( "aim" ) ) {
                                                            if ( !contact.network.equals( "icq" ) ) {
                                                                if ( !contact.network.equals( "skype" ) ) {
                                                                    if ( !contact.network.equals( "xmpp" ) ) {
                                                                        if ( contact.network.equals( "hyves" ) ) {
                                                                            if ( hyvesMaskIcon == null ) {
                                                                                if ( hyvesIcon == null ) {
                                                                                    hyvesIcon
                                                                                            = app.getAssets().loadImage( "hyvesonline" );
                                                                                }
                                                                                hyvesMaskIcon
                                                                                        = ChatController.toGrayscale( hyvesIcon );
                                                                            }
                                                                            networkIcon = hyvesMaskIcon;
                                                                        } else {
                                                                            networkIcon = nimbuzzMaskIcon;
                                                                        }
                                                                    } else {
                                                                        if ( xmppMaskIcon == null ) {
                                                                            if ( xmppIcon == null ) {
                                                                                xmppIcon
                                                                                        = app.getAssets().loadImage( "xmpponline" );
                                                                            }
                                                                            xmppMaskIcon
                                                                                    = ChatController.toGrayscale( xmppIcon );
                                                                        }
                                                                        networkIcon = xmppMaskIcon;
                                                                    }
                                                                } else {
                                                                    if ( skypeMaskIcon == null ) {
                                                                        if ( skypeIcon == null ) {
                                                                            skypeIcon
                                                                                    = app.getAssets().loadImage( "skypeonline" );
                                                                        }
                                                                        skypeMaskIcon
                                                                                = ChatController.toGrayscale( skypeIcon );
                                                                    }
                                                                    networkIcon = skypeMaskIcon;
                                                                }
                                                            } else {
                                                                if ( icqMaskIcon == null ) {
                                                                    if ( icqIcon == null ) {
                                                                        icqIcon
                                                                                = app.getAssets().loadImage( "icqonline" );
                                                                    }
                                                                    icqMaskIcon
                                                                            = ChatController.toGrayscale( icqIcon );
                                                                }
                                                                networkIcon = icqMaskIcon;
                                                            }
                                                        } else {
                                                            if ( aimMaskIcon == null ) {
                                                                if ( aimIcon == null ) {
                                                                    aimIcon
                                                                            = app.getAssets().loadImage( "aimonline" );
                                                                }
                                                                aimMaskIcon
                                                                        = ChatController.toGrayscale( aimIcon );
                                                            }
                                                            networkIcon = aimMaskIcon;
                                                        }
                                                    } else {
                                                        if ( yahooMaskIcon == null ) {
                                                            if ( yahooIcon == null ) {
                                                                yahooIcon
                                                                        = app.getAssets().loadImage( "yahooonline" );
                                                            }
                                                            yahooMaskIcon
                                                                    = ChatController.toGrayscale( yahooIcon );
                                                        }
                                                        networkIcon = yahooMaskIcon;
                                                    }
                                                } else {
                                                    if ( msnMaskIcon == null ) {
                                                        if ( msnIcon == null ) {
                                                            msnIcon
                                                                    = app.getAssets().loadImage( "msnonline" );
                                                        }
                                                        msnMaskIcon
                                                                = ChatController.toGrayscale( msnIcon );
                                                    }
                                                    networkIcon = msnMaskIcon;
                                                }
                                            } else {
                                                if ( gtalkMaskIcon == null ) {
                                                    if ( gtalkIcon == null ) {
                                                        gtalkIcon
                                                                = app.getAssets().loadImage( "gtalkonline" );
                                                    }
                                                    gtalkMaskIcon
                                                            = ChatController.toGrayscale( gtalkIcon );
                                                }
                                                networkIcon = gtalkMaskIcon;
                                            }
                                            break;
                                    }

                                    // getPresenceIcon gives awayIcon for kinds 2 and 3, dndIcon
                                    // for kind 4 and null otherwise.
                                    Image presenceIcon = getPresenceIcon( contact );
                                    Image unknownType = null;
                                    // Only kind 0 gets the unknown marker; getPresenceIcon returns
                                    // null for that kind, so the marker is drawn whenever the kind
                                    // is 0.
                                    if ( contact.getContactKind() == 0 ) {
                                        unknownType = unknownIcon;
                                    }

                                    // Paint contact's main network
                                    if ( networkIcon != null ) {
                                        g.drawImage( networkIcon, networkIconX,
                                                y + rowHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER );
                                    }

                                    if ( presenceIcon == null ) {
                                        if ( unknownType != null ) {
                                            // The unknown marker is drawn over the network icon,
                                            // centred at rowHeight / 2 without the one-pixel lift.
                                            g.drawImage( unknownType, networkIconX, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER );
                                        }
                                    } else {
                                        // The presence badge sits at the network icon's position
                                        // shifted by statusIconX and statusIconY.
                                        g.drawImage( presenceIcon,
                                                networkIconX + statusIconX, y + rowHeight / 2 - 1 + statusIconY, Graphics.LEFT | Graphics.VCENTER );
                                    }

                                    // rebuildList creates a default resource for each contact it
                                    // adds to visibleItems, so it is set for every contact row
                                    // painted here.
                                    AccountEntry resource = contact.getDefaultResource();

                                    // Paint resource icons; flag bits: 1 PC, 2 mobile, 4 web
                                    boolean containsPc = ( resource.flags & 1 ) == 1;
                                    boolean containsMobile = ( resource.flags & 2 ) == 2;
                                    boolean containsWeb = ( resource.flags & 4 ) == 4;
                                    // pcX, mobileX and webX are absolute x values from
                                    // layoutContact, measured from super.width, and are not offset
                                    // by super.x.
                                    if ( containsPc && pcResourceIcon != null ) {
                                        g.drawImage( pcResourceIcon, resource.pcX, y + rowHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER );

                                        // getStatusIcon with type 1 looks up the PC resource's own
                                        // presence; the mobile branch below does the same with
                                        // type 2.
                                        Image statusIcon = getStatusIcon( contact, 1 );
                                        if ( statusIcon != null ) {
                                            g.drawImage( statusIcon, resource.pcX + statusIconX, y + rowHeight / 2 - 1 + statusIconY, Graphics.LEFT | Graphics.VCENTER );
                                        }
                                    }
                                    if ( containsMobile && mobileResourceIcon != null ) {
                                        g.drawImage( mobileResourceIcon, resource.mobileX, y + rowHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER );

                                        Image statusIcon = getStatusIcon( contact, 2 );
                                        if ( statusIcon != null ) {
                                            g.drawImage( statusIcon, resource.mobileX + statusIconX, y + rowHeight / 2 - 1 + statusIconY, Graphics.LEFT | Graphics.VCENTER );
                                        }
                                    }
                                    if ( containsWeb && mobileResourceIcon != null ) {
                                        // webX is set by layoutContact; no status badge is drawn
                                        // on the web icon.
                                        g.drawImage( webResourceIcon, resource.webX, y + rowHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER );
                                    }

                                    g.setFont( labelFont );

                                    // The contact label is pre-ellipsized in
                                    // layoutContact to fit the resource icons.
                                    g.drawString( resource.label,
                                            textX, labelY, Graphics.BOTTOM | Graphics.LEFT );
                                }
                            }
                        }
                    }
                    // y moves on for every row, drawn or not, so row i always sits i * rowHeight
                    // below the first.
                    y += rowHeight;
                }
            }
        }
    }

    /**
     * Lay out a contact row: resource icon positions and the
     * ellipsized label.
     */
    private void layoutContact(Contact contact) {
        // Packs the resource icons right to left from super.width - 2, in the order PC, mobile,
        // web, and gives the label whatever width is left before the leftmost icon. For example,
        // with width 176 and icons 10, 8 and 9 wide, pcX is 164, mobileX is 156, webX is 147, and the
        // label gets 147 - textX pixels.
        AccountEntry entry = contact.getDefaultResource();
        // Flags are cleared first so a resource that has gone away since the last layout drops its
        // icon.
        entry.flags = 0;
        // Contacts of kind 5 or 0 never show a PC icon; the others need findMainResource to return
        // a resource.
        boolean containsPc = ( contact.getContactKind() != 5
                && contact.getContactKind() != 0 )
                && findMainResource( contact ) != null;
        boolean containsMobile = hasMobileResource( contact );
        boolean containsWeb = hasWebResource( contact );

        // Left edge of the leftmost icon placed so far
        int nextCoord = super.width - 2;

        if ( containsPc ) {
            entry.flags |= 1;
            // Contact has a PC client, show PC icon
            entry.pcX = super.width - 2 - pcResourceIcon.getWidth();

            // Next icon
            nextCoord = entry.pcX;
        }

        if ( containsMobile ) {
            entry.flags |= 2;
            if ( containsPc ) {
                // With a PC icon the mobile icon goes directly to its left, otherwise against the
                // right edge.
                entry.mobileX = super.width - 2 - pcResourceIcon.getWidth() - mobileResourceIcon.getWidth();
            } else {
                entry.mobileX = super.width - 2 - mobileResourceIcon.getWidth();
            }

            // Next icon
            nextCoord = entry.mobileX;
        }

        if ( containsWeb ) {
            entry.flags |= 4;
            // With only one of PC or mobile present, nextCoord holds that icon's x, so the web
            // icon goes directly left of it.
            if ( !containsPc && !containsMobile ) {
                entry.webX = super.width - 2 - webResourceIcon.getWidth();
            } else if ( containsPc && containsMobile ) {
                entry.webX = super.width - 2 - pcResourceIcon.getWidth() - mobileResourceIcon.getWidth() - webResourceIcon.getWidth();
            } else {
                entry.webX = nextCoord - webResourceIcon.getWidth();
            }

            // Next icon
            nextCoord = entry.webX;
        }

        // With no icons nextCoord stays super.width - 2; for example, width 176 and textX 24 leave
        // 150 pixels for the name.
        entry.label = ChatController.ellipsize(
                labelFont, nextCoord - textX,
                contact.displayName );
    }

    /**
     * Find out if the contact has a main client resource.
     */
    private AccountEntry findMainResource(Contact contact) {
        // Returns the first resource with availability 2 whose client matches the Windows or PC client
        // name. Failing that, it returns the first resource only when the contact has no mobile or
        // web resource, has availability 2, and is on the "nimbuzz" network. Otherwise it returns
        // null.
        Vector v = contact.getResources();
        // theEntry ends non-null only if the loop breaks on a match or the fallback below picks
        // the first element.
        AccountEntry theEntry = null;
        if ( v != null ) {
            int count = v.size();
            if ( count > 0 ) {
                for ( int i = 0; i < count; ++i ) {
                    theEntry = (AccountEntry)v.elementAt( i );
                    if ( theEntry.availability == 2
                            && ( theEntry.isClient( ChatController.windowsClientName )
                            || theEntry.isClient( ChatController.pcClientName ) ) ) {
                        break;
                    }
                    // Clearing after each miss means a loop that ends without a match leaves null.
                    theEntry = null;
                }

                // No PC client found; if there are no mobile or web
                // resources either, fall back to the first resource.
                if ( theEntry == null ) {
                    // Mobile and web are detected by capability, not by scanning the resource
                    // list.
                    boolean containsMobile = hasMobileResource( contact );
                    boolean containsWeb = hasWebResource( contact );
                    if ( !containsMobile && !containsWeb ) {
                        if ( contact.availability == 2
                                && contact.network.equals( "nimbuzz" ) ) {
                            // The fallback tests the contact's own availability, not the
                            // resource's, and takes element 0 whatever its client.
                            theEntry = (AccountEntry)v.elementAt( 0 );
                        }
                    }
                }
            }
        }
        // Also null when the contact has no resource list or an empty one.
        return theEntry;
    }

    /**
     * Get the presence or main resource icon.
     *
     * @param contact
     * @param type  1 for the PC resource, 2 for the mobile resource
     */
    private Image getStatusIcon(Contact contact, int type) {
        Image icon = null;

        AccountEntry theEntry = null;
        // Contacts of kind 5 or 0 never get a badge on their resource icons.
        if ( contact.getContactKind() != 5
                && contact.getContactKind() != 0 ) {

            // Cannot find out the status.
            if ( contact.getResources() == null ) {
                // Without a resource list, both resource icons fall back to the contact-wide
                // presence badge.
                icon = getPresenceIcon( contact );
            } else {
                // Desktop
                if ( type == 1 ) {
                    // The PC lookup includes findMainResource's fallback to the first resource.
                    theEntry = findMainResource( contact );
                } else if ( type == 2 ) {
                    Vector v = contact.getResources();
                    if ( v != null ) {
                        int count = v.size();
                        if ( count > 0 ) {
                            // The first matching resource wins; later ones are not examined.
                            for ( int i = 0; i < count; ++i ) {
                                theEntry = (AccountEntry)v.elementAt( i );
                                // Mobile resources are matched like PC ones in findMainResource:
                                // availability 2 and a matching MIDP or mobile client name.
                                if ( theEntry.availability == 2
                                        && ( theEntry.isClient( ChatController.midpClientName )
                                        || theEntry.isClient( ChatController.mobileClientName ) ) ) {
                                    break;
                                }
                                theEntry = null;
                            }
                        }
                    }
                }

                // The resource's presence picks the badge: 4 gives dndIcon, 2 or 3 give awayIcon,
                // other values none; with no matching resource there is no badge.
                if ( theEntry != null ) {
                    // Generate status icon
                    int status = theEntry.presence;
                    if ( status == 4 ) {
                        icon = dndIcon;
                    } else if ( status == 2
                            || status == 3 ) {
                        icon = awayIcon;
                    }
                }
            }
        }

        return icon;
    }

    /**
     * Lay out a changed contact and refresh all group labels.
     */
    public void updateContact(Contact contact) {
        // Lays out one contact, then relabels every group, since its visible/total counts
        // may have changed. Only groups is locked here, not visibleItems.
        boolean first = ( contact.getDefaultResource() == null );
        // A contact seen for the first time gets a default resource so layoutContact has somewhere
        // to store its layout.
        if ( first ) {
            contact.createDefaultResource();
        }

        // Only this contact is laid out; its row shows the new layout on the next paint.
        layoutContact( contact );

        // Every group is relabelled, including groups with no members, which get a label store
        // although rebuildList shows no header for them. Each element is cast to ContactGroup.
        synchronized ( groups ) {
            for ( int i = 0; i < groups.size(); ++i ) {
                ContactGroup group = (ContactGroup)groups.elementAt( i );

                if ( group.getLabelStore() == null ) {
                    group.createLabelStore();
                }

                updateGroupLabel( group );
            }
        }
    }

    /**
     * The group passed to the menu is read from visibleItems at selectedIndex; both callers invoke
     * this while that row is the selected group.
     */
    private void selectGroup(ContactGroup inGroup) {
        ContactGroup group = (ContactGroup)visibleItems.elementAt( selectedIndex );
        RosterScreen screen = (RosterScreen)this.screen;
        // The group is attached to the screen and the screen's selection is cleared before the
        // menu is shown.
        screen.setAttachedObject( group );
        screen.clearSelection();

        // The last-group flag compares positions in app.getGroupList(), not in groups; with 4
        // groups, the one at index 3 gives true.
        Vector allGroups = app.getGroupList();

        // See if this is the last group in the list
        ( (RosterScreen)this.screen ).showGroupMenu(
                group,
                allGroups.indexOf( group ) == allGroups.size() - 1 );
    }

    public ContactList(
            int inWidth, int inHeight,
            int inTopPad, int inBottomPad,
            Font inFont,
            ChatScreen inScreen) {
        // The constructor sets the sizes and loads the fixed icons, but groups and visibleItems
        // stay null until setGroups is called. rebuildList, handleKey and paint all synchronize on
        // visibleItems, so none of them may run before setGroups.
        super( 0, Graphics.TOP | Graphics.LEFT, 0, 0, 0, 0, inScreen );
        // The preferences object is fetched once here and kept for handleKey.
        preferences = app.getPreferences();

        // width and maxWidth are set to the same value before computeClippedWidth runs.
        super.width = inWidth;
        super.maxWidth = super.width;
        computeClippedWidth();
        // The inHeight argument is the visible area, not the content height.
        viewHeight = inHeight;
        super.paddingTop = inTopPad;
        super.paddingBottom = inBottomPad;
        // A null font selects ChatController.DEFAULT_FONT.
        if ( inFont == null ) {
            labelFont = ChatController.DEFAULT_FONT;
        } else {
            labelFont = inFont;
        }

        // textOffset is added to each row's y before drawing bottom-anchored strings.
        textOffset = ChatController.baselineFor( labelFont );

        awayIcon = app.getAssets().loadImage( "away" );
        dndIcon = app.getAssets().loadImage( "dnd" );

        unknownIcon = app.getAssets().loadImage( "unknown" );
        nimbuzzIcon = app.getAssets().loadImage( "nimbuzzonline" );
        // nimbuzzMaskIcon is made here because paint uses it for unrecognized networks without
        // loading anything.
        nimbuzzMaskIcon = ChatController.toGrayscale( nimbuzzIcon );
        mobileResourceIcon = app.getAssets().loadImage( "resourcemobile" );
        pcResourceIcon = app.getAssets().loadImage( "resourcepc" );
        webResourceIcon = app.getAssets().loadImage( "resourceweb" );
        messagesIcon = app.getAssets().loadImage( "messages" );
        newMessageIcon = app.getAssets().loadImage( "new" );
        groupCollapsedIcon = app.getAssets().loadImage( "groupcollapsed" );
        groupExpandedIcon = app.getAssets().loadImage( "groupexpanded" );

        // textIndent is static, so each new instance overwrites the value shared with every other
        // instance.
        textIndent = nimbuzzIcon.getWidth() / 4;

        // Rows are 4 pixels taller than the network icon; a 16 pixel icon gives 20.
        rowHeight = nimbuzzIcon.getHeight() + 4;
        // Group text starts 4 pixels right of the collapsed icon's width.
        groupTextX = groupCollapsedIcon.getWidth() + 4;
        // For a 16 pixel wide icon with textIndent 4, textX is 16 + 4 + 4 = 24.
        textX = ( nimbuzzIcon.getWidth() + 4 ) + textIndent;

        statusIconX = nimbuzzIcon.getWidth()
                - awayIcon.getWidth();
        statusIconY = nimbuzzIcon.getHeight() / 2 - awayIcon.getHeight() / 2;

        // A taller font raises the row height: a font 18 high makes rows 22 high when the icon is
        // smaller.
        if ( rowHeight < labelFont.getHeight() + 4 ) {
            rowHeight = labelFont.getHeight() + 4;
        }

        // Groups and visible items will be set later.
    }

    public void setGroups(Vector inGroups) {
        // The vector is kept by reference, so later changes to it appear on the next rebuild.
        groups = inGroups;
        // Created here, not in the constructor; every method that locks visibleItems needs it.
        visibleItems = new Vector();
        // The rebuild lays out all rows before the selection is reset to row 0 below.
        rebuildList( false );
        if ( visibleItems.size() > 0 ) {
            // A new group vector always starts with row 0 selected.
            selectedIndex = 0;
            selectedItem = visibleItems.elementAt( 0 );
        }
        // Recomputed here because rebuildList leaves height unchanged when groups is empty.
        this.height = visibleItems.size() * rowHeight;
    }

    /**
     * Get the contact's presence icon, not the source icon.
     *
     * @return Presence icon
     */
    private Image getPresenceIcon(Contact contact) {
        // Depends only on the contact kind: 2 and 3 give awayIcon, 4 gives dndIcon, any other kind
        // null.
        Image icon = null;

        switch ( contact.getContactKind() ) {
            case 2:
            case 3:
                icon = awayIcon;
                break;
            case 4:
                icon = dndIcon;
                break;
        }

        return icon;
    }

    /**
     * True only for kinds other than 5 and 0 that report the web or WAP client capability.
     */
    private boolean hasWebResource(Contact contact) {
        boolean containsWeb = false;
        if ( contact.getContactKind() != 5
                && contact.getContactKind() != 0 ) {

            if ( contact.hasCapability( ChatController.webClientName )
                    || contact.hasCapability( ChatController.wapClientName ) ) {
                containsWeb = true;
            }
        }

        return containsWeb;
    }

    /**
     * True only for kinds other than 5 and 0 with the MIDP or mobile client capability;
     * layoutContact and findMainResource both rely on it.
     */
    private boolean hasMobileResource(Contact contact) {
        boolean containsMobile = false;
        if ( contact.getContactKind() != 5
                && contact.getContactKind() != 0 ) {

            if ( contact.hasCapability( ChatController.midpClientName )
                    || contact.hasCapability( ChatController.mobileClientName ) ) {
                containsMobile = true;
            }
        }

        return containsMobile;
    }

    private boolean isRowVisible(int inRow) {
        // Counts a row as visible only when it lies completely within 0 to viewHeight after
        // baseOffset; posY and paddingTop are not included. For example, with rowHeight 20, viewHeight
        // 100 and baseOffset -40, rows 2 to 6 are visible.
        return ( baseOffset + inRow * rowHeight >= 0
                && baseOffset + inRow * rowHeight + rowHeight
                <= viewHeight );
    }

    /**
     * Attaches the contact to the screen, clears its selection and shows the contact menu, the
     * same order selectGroup uses for groups.
     */
    private void openContact(Contact contact) {
        ( (RosterScreen)screen ).setAttachedObject( contact );
        ( (RosterScreen)screen ).clearSelection();
        ( (RosterScreen)screen ).showContactMenu( contact );
    }

    /**
     * Builds the header as the ellipsized group name followed by online and total counts. For
     * example, 3 online of 7 members give the suffix " (3/7)", and the name gets super.width -
     * super.x - groupTextX minus that suffix's width.
     */
    private void updateGroupLabel(ContactGroup group) {
        StringBuffer sb = new StringBuffer();
        sb.append( " (" );
        sb.append( group.countOnline() );
        sb.append( "/" );
        sb.append( group.getCount() );
        sb.append( ")" );

        String suffix = sb.toString();
        // The suffix is measured whole first, so the counts are never cut off and only the name is
        // shortened.
        int suffixWidth = labelFont.stringWidth( suffix );
        String label = ChatController.ellipsize(
                labelFont, super.width - super.x - groupTextX - suffixWidth, group.name) + suffix;
        // Stored in the group's label store, where paint reads it for the header row.
        group.getLabelStore().label = label;
    }

    public void refresh() {
        // Forced, so the group labels show the member counts after contacts were added or removed.
        rebuildList( true );
    }
}
