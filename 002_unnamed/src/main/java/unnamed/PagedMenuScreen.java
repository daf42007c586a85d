/*
 * A screen that stacks two paged list panels inside the base screen's list layer. The primary
 * panel sits on top and is filled through the add methods. Each add to it moves the secondary
 * panel down to start at the primary's new height, unless overlayActive has swapped the two so the
 * secondary sits on top. Painting draws the layers, then the paging arrows and the dimming, then
 * any visible popups. A key press passes through popups, the status bar, page flipping, the list
 * layer and finally the soft-key commands, and the first handler that takes it ends the handling.
 * Item positions are counted as one flat index: primary items first, then the secondary's
 * children.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas screen whose list layer holds exactly two PagedMenu children; keyPressed reads child 1 as
 * the secondary panel, so the order in which the constructor adds them matters.
 */
public class PagedMenuScreen extends BaseScreen
{
    // Extra panels, items and widgets
    public PagedMenu   primaryPanel;      // selection list
    public PagedMenu   secondaryPanel;    // second Panel
    /**
     * Set by showTitledMessage: the secondary panel is then drawn at the top and the add methods
     * stop moving it, and vertical keys are also offered to list-layer child 1.
     */
    public boolean overlayActive;
    /**
     * In mode 5 this shows the right arrow on the last page, and DOWN or RIGHT there sends command
     * -115 instead of paging.
     */
    public boolean nextEnabled;
    public boolean dirty;
    private int    arrowInset;        // inset from left/right edge to draw arrows
    private int    arrowTop;          // vertical centre of the arrows
    /**
     * In mode 5 this shows the left arrow even on the first page; nothing in this class sets it.
     */
    private boolean prevEnabled;

    /**
     * Scrolling on, single page.
     */
    public PagedMenuScreen()
    {
        this(true);
    }

    public PagedMenuScreen(boolean allowScrolling)
    {
        this(allowScrolling, 1);
    }

    /**
     * numPages is passed to the base screen, which sets mode; primary is added to the list layer
     * before secondary, giving them child indices 0 and 1.
     */
    public PagedMenuScreen(boolean allowScrolling, int numPages)
    {
        super(false, allowScrolling, numPages);

        // The flag passed to PagedMenu is false only when the base screen reports mode 2.
        primaryPanel = (super.mode == 2) ? new PagedMenu(false) : new PagedMenu(true);
        // Starts at the full list height; showMessageAt and showTitledMessage later take
        // titleHeight off it.
        primaryPanel.viewHeight = ((Widget)super.listLayer).height;
        primaryPanel.canvas = this;
        // Zero height at first; the height grows as entries are appended, and the add methods move
        // the secondary panel down after each one.
        primaryPanel.setBounds(0, 0, ((Widget)super.listLayer).width, 0);
        super.listLayer.addChild(primaryPanel);

        secondaryPanel = new PagedMenu(false);
        secondaryPanel.canvas = this;
        secondaryPanel.setBounds(0, 0, ((Widget)super.listLayer).width, 0);
        super.listLayer.addChild(secondaryPanel);

        (numPages == 4 ? primaryPanel : secondaryPanel).active = false;

        arrowInset = 4;
        // Half the screen height, e.g. 320 gives 160, so the arrows sit at mid-screen.
        arrowTop   = Resources.device.screenHeight >> 1;
    }

    /**
     * The paint order sets what covers what: root layer, then arrows, then the tiled dimming, then
     * the separator and popups, so popups are drawn over the dimming.
     */
    public void paintContent(Graphics g)
    {
        try
        {
            ((BaseScreen) this).drawBackground(g);

            // Deactivate the panels
            PagedMenu panel;
            // The primary panel is always marked inactive here; the secondary is also marked
            // inactive unless mode is 4.
            if (super.mode == 4)
                panel = primaryPanel;
            else
            {
                secondaryPanel.getItemCount();
                primaryPanel.active = false;
                panel = secondaryPanel;
            }
            panel.active = false;

            // Draw children if any
            super.rootLayer.paint(g);

            // Draw all the paging arrows
            int idx   = getCurrentPage();
            int total = getPageCount();
            // Left arrow when past the first page, e.g. idx 1 of 3; in mode 5 prevEnabled forces
            // it on.
            if (idx > 0 || super.mode == 5 && prevEnabled)
                g.drawImage(ImageLoader.loadCachedImage(Resources.images.leftArrow), arrowInset, arrowTop, Graphics.LEFT | Graphics.VCENTER);
            // Right arrow when not on the last page, e.g. idx 0 of 3; idx >= 0 keeps it hidden
            // when there is no primary panel and idx is -1.
            if (idx >= 0 && idx < total-1 || super.mode==5 && nextEnabled)
                g.drawImage(ImageLoader.loadCachedImage(Resources.images.rightArrow), BaseScreen.screenWidth - arrowInset, arrowTop, Graphics.RIGHT | Graphics.VCENTER);
            // Dim the page under a visible popup
            super.drawTiledBackground(g);

            // Draw separator below widget
            if (super.titleLayer != null && ((Widget)super.titleLayer).height > 0)
            {
                // A black line along the bottom edge of a non-empty title layer.
                int y = ((Widget)super.titleLayer).height;
                g.setColor(0x0);
                g.drawLine(0, y, ((Widget)super.titleLayer).width, y);
            }
            // Draw the visible popups
            if (super.infoPanel != null && ((Widget)super.infoPanel).visible)
                super.infoPanel.paint(g);
            // Popups are painted in a fixed order (info, help, dialog, popup, message box), so a
            // later one covers an earlier one where they overlap.
            if (super.helpOverlay != null && ((Widget)super.helpOverlay).visible)
                super.helpOverlay.paint(g);
            if (super.dialogLayer != null && ((Widget)super.dialogLayer).visible)
                super.dialogLayer.paint(g);
            if (super.popup != null && ((Widget)super.popup).visible)
                super.popup.paint(g);
            if (super.messageBox != null && ((Widget)super.messageBox).visible)
                super.messageBox.paint(g);
            if (super.titleLabel != null)
            {
                // An extra device-defined separator is drawn only when the title text equals the
                // device's emptyTitle.
                if(super.titleLabel.text.equals(Resources.device.emptyTitle))
                    g.drawLine(0, Resources.device.separatorY, Resources.device.separatorWidth, Resources.device.separatorY);
            }
        }
        catch(Throwable t)
        {
            // Any paint failure goes to the error log and is not thrown further.
            ErrorLog.logger.handleError(t);
        }
    }

    /**
     * -1 when there is no primary panel; the arrow and paging checks treat -1 as no paging.
     */
    private int getCurrentPage()
    {
        return primaryPanel != null ? primaryPanel.currentPageIndex : -1;
    }

    public final int getPageCount()
    {
        return primaryPanel != null ? primaryPanel.pageCount : -1;
    }
    /**
     * Switches the primary panel's page and, unless the overlay layout is active, puts the
     * secondary panel back under it with the leftover height, focused on its first item and
     * scrolled to the top.
     */
    private void showPage(int i)
    {
        if(primaryPanel == null)
            return;
        primaryPanel.setPage(i);
        if(secondaryPanel != null && !overlayActive)
        {
            ((Widget)secondaryPanel).top = ((Widget)primaryPanel).height;
            // E.g. list height 200 and primary height 120 give the secondary a top of 120 and a
            // height of 80.
            int h = ((Widget)super.listLayer).height-((Widget)primaryPanel).height;
            secondaryPanel.setHeight(h);
            secondaryPanel.focusFirst();
            ((ComponentContainer) secondaryPanel).scrollY = 0;
        }
    }
    /**
     * Creates the soft-key status bar lazily, at initialHeight with zero height; it returns null
     * if none exists and create is false.
     */
    public final SoftKeyBar getOverlay(boolean create)
    {
        if (super.statusBar == null && create)
        {
            // Turning legacyMode on makes keyPressed offer keys to this bar and makes onCommand
            // turn the right command into a menu-key press.
            super.legacyMode = true;
            super.statusBar = new SoftKeyBar();
            super.statusBar.parent = this;
            super.statusBar.setBounds(0, super.initialHeight, BaseScreen.screenWidth, 0);
        }
        return super.statusBar;
    }

    public void keyRepeated(int keyCode)
    {
        // Only UP and DOWN repeat while a key is held; other held keys are ignored.
        int action = ((Canvas) this).getGameAction(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN)
            keyPressed(keyCode);
    }

    /**
     * Layered dispatch: each stage that takes the key returns, and later stages never see it.
     */
    public void keyPressed(int keyCode)
    {
        // The clear key fires the left command id 2 but does not return, so the same key still
        // goes through the rest of the dispatch.
        if (keyCode == Resources.device.clearKey && super.leftCommandId == 2)
        {
            if (super.commandListener != null)
                super.commandListener.notifyCommand(this, super.leftCommandId);
        }
        try {
            // Open dialogs get the key first
            if (super.popup != null && ((Widget)super.popup).visible)
            {
                // A popup that is not dismissible swallows every key.
                if (!super.popup.dismissible)
                    return;
                if (super.popup.handleKey(keyCode))
                    return;
            }
            if (super.dialogLayer != null && ((Widget)super.dialogLayer).visible && super.dialogLayer.handleKey(keyCode))
                return;

            if (super.helpOverlay != null && ((Widget)super.helpOverlay).visible && super.helpOverlay.handleKey(keyCode))
                return;

            // Game actions are only looked up for negative key codes
            int action = -1;
            if (keyCode < 0)
                action = ((Canvas) this).getGameAction(keyCode);
            // A visible message box swallows arrows, fire and digits; for positive key codes
            // action stays -1, so only the digit check applies to them.
            if (super.messageBox != null && ((Widget)super.messageBox).visible && (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE || keyCode >= '0' && keyCode <= '9'))
                return;

            int i = getCurrentPage();
            int k = getPageCount();

            // An open menu gets the key next
            if(super.legacyMode)
            {
                // The status bar's second handler is skipped for the back key while overlayActive,
                // so that key can reach the left command below.
                if(super.statusBar.handleKey(keyCode))
                    return;
                if((!overlayActive || keyCode != Resources.device.backKey) && super.statusBar.handleKey2(keyCode))
                    return;
            }

            // In modes 4 and 5, DOWN on the bottom slot of a page flips pages; with maxPageItems 5
            // and selected index 9, 9 % 5 = 4 marks the bottom slot.
            if(action == Canvas.DOWN && (super.mode == 5 || super.mode == 4))
            {
                if(primaryPanel.getSelectedIndex() % primaryPanel.maxPageItems == primaryPanel.maxPageItems-1)
                {
                    if(i>=0 && i<k-1)
                    {
                        showPage(i+1);
                        ((BaseScreen) this).repaintIfVisible();
                        return;
                    }
                    // On the last page with nextEnabled, the listener is asked for more entries
                    // with id -115.
                    if(i==k-1 && nextEnabled) // Last page, request the next one
                    {
                        super.commandListener.notifyCommand(this, -115);
                        return;
                    }
                }
                // DOWN on the last primary item is swallowed here, before the list layer can move
                // focus.
                if(primaryPanel.getSelectedIndex()+1 == primaryPanel.getItemCount())
                    return;
            }
            else
            if(action == Canvas.UP && (super.mode == 5 || super.mode == 4))
            {
                // UP on the top slot of a page goes back one page and clears the selection; on the
                // first page the key is swallowed anyway.
                if(primaryPanel.getSelectedIndex() % primaryPanel.maxPageItems == 0)
                {
                    if(i>0)
                    {
                        showPage(i-1);
                        primaryPanel.clearSelection();
                        ((BaseScreen) this).repaintIfVisible();
                    }
                    return;
                }
            }

            // The list layer handles ordinary focus movement inside the panels.
            if(super.listLayer.handleKey(keyCode))
                return;

            if(overlayActive && action==Canvas.RIGHT)
            {
                // Child 1 is the secondary panel because the constructor adds it second; RIGHT
                // clears its first item's waitingInput and is taken.
                PagedMenu dialogPanel = (PagedMenu)super.listLayer.getChild(1);
                DialogPanel dbg = dialogPanel.getItem(0);
                if (dbg.waitingInput) {
                    dbg.waitingInput = false;
                    return;
                }
            }
            // LEFT and RIGHT page through the primary panel when the list layer did not use them.
            if(action == Canvas.LEFT && i>0)
            {
                showPage(i-1);
                ((BaseScreen) this).repaintIfVisible();
                return;
            }
            else
            if(action == Canvas.RIGHT)
            {
                if(i>=0 && i<k-1)
                {
                    showPage(i+1);
                    ((BaseScreen) this).repaintIfVisible();
                    return;
                }
                // Unlike the DOWN path, RIGHT on the last page requests more entries only in mode
                // 5.
                if(i==k-1 && super.mode == 5 && nextEnabled) // Last page, request the next one
                {
                    super.commandListener.notifyCommand(this, -115);
                    return;
                }
            }
            if(overlayActive)
            {
                findFirstItem();
                // In overlay mode, LEFT or RIGHT that paging did not use stops here.
                if (action == Canvas.LEFT || action == Canvas.RIGHT)
                    return;
                ((ComponentContainer) super.listLayer).focusIndex = 1;
                // focusIndex is set to 1 only for this call, so the list layer sends the key to
                // the secondary panel, then set back to 0.
                boolean consumed = super.listLayer.handleKey(keyCode);
                ((ComponentContainer) super.listLayer).focusIndex = 0;
                if(consumed)
                    return;
            }

            // Because && binds tighter than ||, this is either the back key with a left command
            // and leftKeyEnabled, or LEFT with upKeyEnabled; a visible message box's own left
            // command goes to the base handler first.
            if(super.leftCommand != null && keyCode==Resources.device.backKey && super.leftKeyEnabled || action==Canvas.LEFT && super.upKeyEnabled)
            {
                if(super.messageBox != null && ((Widget)super.messageBox).visible)
                    super.onCommand(super.messageBox.leftCommand, this);
                else
                    onCommand(super.leftCommand, this);
                return;
            }

            boolean atLastPage = false;
            // atLastPage can be true only with real paging: with one page or no primary panel,
            // RIGHT may still fire the command.
            if(i != -1 && k > 1)
                atLastPage = i >= k-1;
            // The middle command is used first; without it the right command is used, and with
            // neither the key is dropped.
            if(keyCode==Resources.device.okKey && super.fireEnabled || action==Canvas.RIGHT && super.downKeyEnabled && !atLastPage)
            {
                if(super.middleCommand != null)
                {
                    onCommand(super.middleCommand, this);
                    return;
                }
                if(super.rightCommand == null)
                    return;
                onCommand(super.rightCommand, this);
                return;
            }
        }
        catch(Throwable t)
        {
            ErrorLog.logger.handleError(t);
        }
    }

    /**
     * -1 is passed as the message index.
     */
    public final void showMessage(String key, int splash)
    {
        showMessageAt(key, -1, splash);
    }

    /**
     * Shrinks the primary panel by titleHeight only while its viewHeight still equals the full
     * list height, then adds the message to the secondary panel and restacks it unless
     * overlayActive.
     */
    public final void showMessageAt(String key, int idx, int splash)
    {
        if(primaryPanel.viewHeight == ((Widget)super.listLayer).height)
        {
            int dh = primaryPanel.viewHeight-Resources.device.titleHeight;
            primaryPanel.setHeight(dh);
        }
        secondaryPanel.appendMessage(key, idx, splash);
        if(!overlayActive)
        {
            ((Widget)secondaryPanel).top = ((Widget)primaryPanel).height;
            int h = ((Widget)super.listLayer).height-((Widget)primaryPanel).height;
            secondaryPanel.setHeight(h);
        }
        super.listLayer.focusFirst();
    }

    /**
     * Switches to the overlay layout: the secondary panel gets the message and moves to the top,
     * the primary is placed below it, and mode 4 turns on the DOWN/UP paging rules in keyPressed.
     */
    public final void showTitledMessage(String titleKey, int messageIdx, String titleIcons)
    {
        overlayActive = true;
        ((Widget)secondaryPanel).active = false;
        primaryPanel.setHeight(primaryPanel.viewHeight-Resources.device.titleHeight);
        secondaryPanel.appendTitledMessage(titleKey, messageIdx, titleIcons);
        // Heights are set before tops are moved, so the primary's top uses the secondary's new
        // height.
        int h = ((Widget)super.listLayer).height-((Widget)primaryPanel).height;
        secondaryPanel.setHeight(h);
        ((Widget)secondaryPanel).top = 0;
        ((Widget)primaryPanel).top = ((Widget)secondaryPanel).height;
        secondaryPanel.focusFirst();
        super.mode = 4;
    }

    public final void addLine(String leftKey, String centerKey, int hpos, int panelId)
    {
        addEntryFull(leftKey, centerKey, hpos, panelId, false, -1);
    }

    public final void addLineAt(String centerKey, String rightKey, int hpos)
    {
        addEntryFull(centerKey, rightKey, hpos, -1, false, -1);
    }

    /**
     * All single-entry adds to the primary panel share this pattern: append, then move the
     * secondary's top to the primary's new height unless overlayActive.
     */
    public final void addEntryFull(String leftKey, String centerKey, int hpos, int width, boolean compact, int extra)
    {
        primaryPanel.appendEntry(leftKey, centerKey, hpos, width, compact, extra, 2);
        if(!overlayActive)
            ((Widget)secondaryPanel).top = ((Widget)primaryPanel).height;
    }

    /**
     * Appending to the secondary panel does not move the primary, so no restack is needed.
     */
    public final void addSecondary(String key, String align, int width, int option)
    {
        secondaryPanel.appendEntry(key, align, width, option, false, -1, 1);
    }

    public final void addPrimary(String key, String align, int width, int option)
    {
        primaryPanel.appendEntry(key, align, width, option, false, -1, 1);
        if(!overlayActive)
            ((Widget)secondaryPanel).top = ((Widget)primaryPanel).height;
    }

    public final void addNamed(String key, String align, int width, int option)
    {
        addTaggedEntry(key, align, null, width, option);
    }

    public final void addSubtitle(String key, String text, int width, int option)
    {
        addTaggedSecondary(key, text, null, width, option);
    }

    public final void addCaption(String key, String align, int width, int option)
    {
        addTaggedEntryEx(key, align, null, width, option, false);
    }

    public final void addTaggedEntry(String key, String align, String tag, int width, int option)
    {
        primaryPanel.appendTaggedEntry(key, align, tag, width, option);
        if(!overlayActive)
            ((Widget)secondaryPanel).top = ((Widget)primaryPanel).height;
    }

    public final void addTaggedSecondary(String key, String align, String tag, int width, int option)
    {
        primaryPanel.appendSubtitledEntry(key, align, tag, width, option);
        if(!overlayActive)
            ((Widget)secondaryPanel).top = ((Widget)primaryPanel).height;
    }

    public final void addTaggedEntryEx(String key, String align, String tag, int width, int option, boolean compact)
    {
        primaryPanel.appendTaggedEntryEx(key, align, tag, width, option, compact);
        if(!overlayActive)
            ((Widget)secondaryPanel).top = ((Widget)primaryPanel).height;
    }

    public final void addEntryWithValues(String key, String align, int width, int option, Vector values)
    {
        // "label@description" is split at the '@'
        int     valueSep   = align.indexOf("@");
        String  valueLabel = null;
        String  valueDesc  = null;
        // The check is > 0, not >= 0: "Volume@Loud" gives label "Volume" and description "Loud",
        // while "@x" keeps "@x" as the label with a null description.
        if(valueSep > 0)
        {
            valueLabel = align.substring(0, valueSep);
            valueDesc  = align.substring(valueSep+1);
        }
        else
            valueLabel = align;
        primaryPanel.appendValueEntry(key, valueLabel, valueDesc, width, option, values);
        if(!overlayActive)
            ((Widget)secondaryPanel).top = ((Widget)primaryPanel).height;
    }

    public final void addPair(String key, String text)
    {
        // On the first pair the primary's top goes from 0 to 1, which stops this block from
        // running again; the list layer moves down 20 and loses 20 of height, e.g. top 30 and
        // height 200 become 50 and 180.
        if (((Widget)primaryPanel).top == 0)
        {
            ((Widget) primaryPanel).top++;
            super.listLayer.setBounds(0, ((Widget) super.listLayer).top + 20, ((Widget) super.listLayer).width, ((Widget) super.listLayer).height - 20);
        }

        primaryPanel.appendPair(key, text);

        if (!overlayActive)
            ((Widget) secondaryPanel).top = ((Widget) primaryPanel).height;
    }

    public final void addHeader(String leftKey, String centerKey)
    {
        addBoth(leftKey, centerKey, -1, -1);
    }

    public final void addNote(String rightKey, String leftKey)
    {
        addBothSecondary(rightKey, leftKey, -1, -1);
    }

    public final void addBoth(String leftKey, String centerKey, int hpos, int option)
    {
        primaryPanel.appendRow(leftKey, centerKey, hpos, option);
        if(!overlayActive)
            ((Widget)secondaryPanel).top = ((Widget)primaryPanel).height;
    }

    /**
     * Goes to the secondary panel, so no restack.
     */
    public final void addBothSecondary(String leftKey, String centerKey, int hpos, int option)
    {
        secondaryPanel.appendFooterRow(leftKey, centerKey, hpos, option);
    }

    public final void addTitle(String key, int hpos, int width)
    {
        primaryPanel.appendTitle(key, hpos, width);
        if(!overlayActive)
            ((Widget)secondaryPanel).top = ((Widget)primaryPanel).height;
    }

    public final void addIndexedItems(int[] indices, int count, int[] selection, String[] names)
    {
        secondaryPanel.appendIndexedItems(indices, count, selection, names);
    }

    public final void addOptions(String key, String[] options, int count)
    {
        primaryPanel.appendOptions(key, options, count);
    }

    /**
     * Looks up an item by flat index: primary items first, then secondary children; with 4 primary
     * and 3 secondary, id 5 gives secondary child 1, while id 7 or a negative id gives null.
     */
    public final DialogPanel openPopup(int id)
    {
        int size1 = primaryPanel.getItemCount();
        int size2 = ((ComponentContainer) secondaryPanel).children.size();
        DialogPanel dlg = null;

        if (id >= 0) {
            if (id >= size1) {
                if (id - size1 < size2)
                    dlg = (DialogPanel)secondaryPanel.getChild(id - size1);
            }
            else
                dlg = primaryPanel.getItem(id);
        }

        return dlg;
    }

    /**
     * null when the id is out of range.
     */
    public final String getLabelAt(int id)
    {
        String text = null;
        DialogPanel dlg = openPopup(id);
        if (dlg != null) {
            text = dlg.getInputText();
        }

        return text;
    }

    /**
     * Focused item of the focused panel, primary checked first; null when neither panel has focus.
     */
    public final DialogPanel findFirstItem()
    {
        DialogPanel endsWith = null;
        if(primaryPanel.isFocused())
            endsWith = (DialogPanel)primaryPanel.getFocusedChild();
        else
        if(secondaryPanel.isFocused())
            endsWith = (DialogPanel)secondaryPanel.getFocusedChild();
        return endsWith;
    }

    /**
     * Same lookup as findFirstItem, but without the cast, so onCommand can also detect a focused
     * TableItem.
     */
    public final Widget findFirstWidget()
    {
        Widget firstWidget = null;
        if(primaryPanel.isFocused())
            firstWidget = primaryPanel.getFocusedChild();
        else
        if(secondaryPanel.isFocused())
            firstWidget = secondaryPanel.getFocusedChild();
        return firstWidget;
    }

    /**
     * Returns "" when the secondary panel has no first item.
     */
    public final String getSelectedText()
    {
        DialogPanel dlg = secondaryPanel.getItem(0);
        return dlg != null ? dlg.getInputHint() : "";
    }

    public final void setSelectedEnabled(boolean enabled)
    {
        DialogPanel dlg = secondaryPanel.getItem(0);
        if(dlg != null)
            dlg.setEnabled(enabled);
    }

    /**
     * Uses the same flat numbering as openPopup: a secondary focus index is offset by the
     * primary's item count, and -1 means neither panel is focused.
     */
    public final int getCurrentPos()
    {
        int pos = -1;
        if(primaryPanel.isFocused())
            pos = primaryPanel.getSelectedIndex();
        else
        if(secondaryPanel.isFocused())
        {
            pos = ((ComponentContainer) secondaryPanel).focusIndex;
            if(primaryPanel != null)
                pos += primaryPanel.getItemCount();
        }
        return pos;
    }

    /**
     * Maps a flat index to a panel and focuses it; a negative index is ignored while a secondary
     * panel exists.
     */
    public final void selectItem(int idx)
    {
        if (idx < 0 && secondaryPanel != null) {
            return;
        }

        int listSize1 = 0;
        if (primaryPanel != null) {
            listSize1 = ((ComponentContainer) primaryPanel).children.size();
        }

        PagedMenu selPanel = null;

        if (primaryPanel != null && idx < listSize1) {
            selPanel = primaryPanel;
            super.listLayer.focusOn(primaryPanel);
        }
        else {
            idx -= listSize1;

            int listSize2 = 0;
            if (secondaryPanel != null)
            {
                listSize2 = ((ComponentContainer) secondaryPanel).children.size();
            }

            if (idx > listSize2 || listSize2 == 0) {
                return;
            }
            else {
                selPanel = secondaryPanel;
                super.listLayer.focusOn(secondaryPanel);
                // Moving focus into the secondary panel clears the primary's selection.
                primaryPanel.clearSelection();
            }
        }

        selPanel.setFocus(idx);
    }

    /**
     * Commands are matched by label, not identity, against the top visible popup, message box or
     * dialog, and any of these that is not dismissible blocks the command.
     */
    public final void onCommand(Command c, Displayable s)
    {
        if(super.helpCommand != null && c == super.helpCommand)
        {
            // The help command behaves like pressing the OK key.
            keyPressed(Resources.device.okKey);
            return;
        }

        if(super.popup != null && ((Widget)super.popup).visible)
        {
            if(!super.popup.dismissible)
                return;
            if (c != null && super.popup.rightCommand != null && c.getLabel().equals(super.popup.rightCommand.getLabel()))
                super.commandListener.notifyCommand(this, super.popup.rightCommandId);
            else
            if (c != null && super.popup.leftCommand != null && c.getLabel().equals(super.popup.leftCommand.getLabel()))
            {
                // The popup's left command closes it locally and drops the reference instead of
                // notifying the listener.
                super.popup.unfocus();
                super.popup = null;
            }
            return;
        }

        if(super.messageBox != null && ((Widget)super.messageBox).visible)
        {
            if(!super.messageBox.dismissible)
                return;
            if (c != null && super.messageBox.rightCommand != null && c.getLabel().equals(super.messageBox.rightCommand.getLabel()))
                super.commandListener.notifyCommand(this, super.messageBox.rightCommandId);
            else
            if (c != null && super.messageBox.leftCommand != null && c.getLabel().equals(super.messageBox.leftCommand.getLabel()))
                super.commandListener.notifyCommand(this, super.messageBox.leftCommandId);
            return;
        }

        if(super.dialogLayer != null && ((Widget)super.dialogLayer).visible)
        {
            if(!super.dialogLayer.dismissible)
                return;
            if (c != null && super.dialogLayer.rightCommand != null && c.getLabel().equals(super.dialogLayer.rightCommand.getLabel()))
                super.commandListener.notifyCommand(this, super.dialogLayer.rightCommandId);
            else
            if (c != null && super.dialogLayer.leftCommand != null && c.getLabel().equals(super.dialogLayer.leftCommand.getLabel()))
                super.commandListener.notifyCommand(this, super.dialogLayer.leftCommandId);
            return;
        }

        if(c == super.rightCommand)
        {
            if(super.legacyMode)
            {
                // In legacy mode the right command opens the status-bar menu through the menu key.
                keyPressed(Resources.device.menuKey);
                return;
            }
            if (super.commandListener != null)
            {
                Widget widget = findFirstWidget();
                if (widget != null)
                {
                    if (widget instanceof DialogPanel)
                    {
                        // A focused DialogPanel with a pageIndex other than -1 sends that index as
                        // the command id.
                        if (((DialogPanel) widget).pageIndex != -1)
                        {
                            super.commandListener.notifyCommand(this, ((DialogPanel) widget).pageIndex);
                            return;
                        }
                    }
                    else if (widget instanceof TableItem)
                    {
                        TableItem sm = ((TableItem) widget);
                        // The TableItem's selectedIndex is read as 1-based, so selection 1 sends
                        // cmds[0].
                        super.commandListener.notifyCommand(this, sm.cmds[sm.selectedIndex - 1]);
                        return;
                    }
                }
                super.commandListener.notifyCommand(this, super.rightCommandId);
                return;
            }
        }

        // All other commands go to the base handler; after that, labels 22 and 23 toggle the input
        // type of the current item.
        super.onCommand(c, s);

        // Toggle the input mode of the current item
        if (c.getLabel().equals(UiStrings.buttonLabels[22]))
        {
            DialogPanel dlg = findFirstItem();
            // In overlay mode the target is always the secondary panel's first item.
            if(overlayActive)
                dlg = secondaryPanel.getItem(0);
            if(dlg != null)
            {
                // Label 22 sets input type 1 and swaps the middle command to label 23; the other
                // branch does the reverse with type 3, so the two commands alternate.
                dlg.input.setInputType(1);
                ((BaseScreen) this).removeCommand(super.middleCommand);
                super.middleCommand = Resources.makeRightCommand(23);
                ((BaseScreen) this).addCommand(super.middleCommand);
                dlg.cursorState = 23;
            }
        }
        else
        {
            // Any other command returns here without a repaint.
            if (!c.getLabel().equals(UiStrings.buttonLabels[23]))
                return;
            DialogPanel dlg = findFirstItem();
            if(overlayActive)
                dlg = secondaryPanel.getItem(0);
            if(dlg != null)
            {
                dlg.input.setInputType(3);
                ((BaseScreen) this).removeCommand(super.middleCommand);
                super.middleCommand = Resources.makeRightCommand(22);
                ((BaseScreen) this).addCommand(super.middleCommand);
                dlg.cursorState = 22;
            }
        }
        repaintIfVisible();
    }

    /**
     * After the base screen clears its overlays, whichever panel had focus restores its focus.
     */
    public final void clearOverlays()
    {
        super.clearOverlays();
        PagedMenu panel = null;
        if(primaryPanel.isFocused())
            panel = primaryPanel;
        else
        if(secondaryPanel.isFocused())
            panel = secondaryPanel;
        if(panel != null)
            panel.restoreFocus();
    }

    /**
     * Empties the primary panel and resets it to one empty page at index 0 with zero height and
     * typed count; the secondary panel's top is not moved.
     */
    public final void resetLayout()
    {
        primaryPanel.removeAll();
        primaryPanel.pages.removeAllElements();
        primaryPanel.currentPage.removeAllElements();
        // currentPage is both cleared and kept as the only page, so later appends fill page 0.
        primaryPanel.pages.addElement(primaryPanel.currentPage);
        primaryPanel.setBounds(0, ((Widget)primaryPanel).top, ((Widget)super.listLayer).width, 0);
        primaryPanel.typedCount = 0;
        primaryPanel.currentPageIndex = 0;
        primaryPanel.pageCount = 1;
        primaryPanel.contentHeight = 0;
    }

    /**
     * Moves list focus to the secondary panel and onto its first item.
     */
    public final void reloadLayout()
    {
        secondaryPanel.container.focusOn(secondaryPanel);
        secondaryPanel.focusFirst();
    }

    /**
     * null unless the secondary's first child is a DialogPanel.
     */
    public final String getFirstText()
    {
        Widget widget = secondaryPanel.getChild(0);
        String text = null;
        if(widget instanceof DialogPanel)
            text = ((DialogPanel)widget).getInputText();
        return text;
    }

    /**
     * Any negative index wraps to the last item and any index past the end wraps to 0; with 3
     * primary and 2 secondary children, -1 becomes 4, which is secondary child 1.
     */
    public final void selectIndex(int index)
    {
        // Wrap around indices
        if (index < 0) {
            index = ((ComponentContainer) primaryPanel).children.size() + ((ComponentContainer) secondaryPanel).children.size() - 1;
        }
        else
        if (index >= ((ComponentContainer) primaryPanel).children.size() + ((ComponentContainer) secondaryPanel).children.size()) {
            index = 0;
        }

        PagedMenu selectedPanel = null;
        if (index < ((ComponentContainer) primaryPanel).children.size()) {
            selectedPanel = primaryPanel;
            super.listLayer.focusOn(primaryPanel);
        }
        else {
            selectedPanel = secondaryPanel;
            super.listLayer.focusOn(secondaryPanel);
            index -= ((ComponentContainer) primaryPanel).children.size();
        }

        selectedPanel.setFocus(index);
    }

    // Optional overrides
    public void onCreate()
    {
    }

    /**
     * The value becomes maxPageItems, which keyPressed uses as the page size in its slot math.
     */
    public final void setColumnCount(int columns)
    {
        if(primaryPanel != null)
            primaryPanel.maxPageItems = columns;
    }

    /**
     * Unlike showPage, this changes the page without moving or resizing the secondary panel.
     */
    public final void moveCursor(int page)
    {
        primaryPanel.setPage(page);
    }
}
