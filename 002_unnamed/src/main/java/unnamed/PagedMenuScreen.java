package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A paged screen holding two panels under the root: the primary panel is paged and takes the
 * selection, and the secondary panel stacks below it, or sits on top of it once overlayActive is
 * set by showTitledMessage.
 */
public class PagedMenuScreen extends BaseScreen
{
    // Extra panels, items and widgets
    public Panel   primaryPanel;      // selection list
    public Panel   secondaryPanel;    // second Panel
    public boolean overlayActive;
    public boolean nextEnabled;
    public boolean dirty;
    /**
     * The arrows are drawn arrowInset pixels from each side edge, so the right arrow is anchored
     * at screenWidth minus this value.
     */
    private int    arrowInset;        // inset from left/right edge to draw arrows
    /**
     * Set to half the screen height at construction, e.g. 160 on a 320 pixel screen. It is not
     * recomputed if the screen size changes.
     */
    private int    arrowTop;          // vertical centre of the arrows
    private boolean prevEnabled;

    public PagedMenuScreen()
    {
        this(true);
    }

    public PagedMenuScreen(boolean allowScrolling)
    {
        this(allowScrolling, 1);
    }

    /**
     * numPages is passed to the base constructor and also chooses which panel starts inactive: a
     * value of 4 deactivates the primary panel, anything else deactivates the secondary one.
     */
    public PagedMenuScreen(boolean allowScrolling, int numPages)
    {
        super(false, allowScrolling, numPages);

        // In mode 2 the primary panel is built with false, the same way as the secondary panel.
        // Every other mode builds it with true.
        primaryPanel = (super.mode == 2) ? new Panel(false) : new Panel(true);
        // availableHeight starts equal to the root height. showMessageAt checks this equality to
        // shrink the panel by the title height only once.
        primaryPanel.availableHeight = ((Widget)super.root).height;
        primaryPanel.canvas = this;
        // Both panels start with zero height and grow as entries are appended. The order of the
        // addChild calls matters, because root child 1 is assumed to be the secondary panel when
        // an overlay is active.
        primaryPanel.setBounds(0, 0, ((Widget)super.root).width, 0);
        super.root.addChild(primaryPanel);

        secondaryPanel = new Panel(false);
        secondaryPanel.canvas = this;
        secondaryPanel.setBounds(0, 0, ((Widget)super.root).width, 0);
        super.root.addChild(secondaryPanel);

        (numPages == 4 ? primaryPanel : secondaryPanel).active = false;

        arrowInset = 4;
        arrowTop   = BaseScreen.screenHeight >> 1;
    }

    /**
     * Paint order decides what ends up on top: background, body, paging arrows, command bar,
     * header separator, then popups and dialogs. The input dialog is drawn last and so covers the
     * others. Any Throwable is reported and the frame is left partly drawn.
     */
    public void paintScreen(Graphics g)
    {
        try
        {
            ((BaseScreen) this).paintBackground(g);

            // Deactivate the panels
            Panel panel;
            if (super.mode == 4)
                panel = primaryPanel;
            else
            {
                // The return value is discarded. Only the call itself is made here.
                secondaryPanel.getEntryCount();
                primaryPanel.active = false;
                panel = secondaryPanel;
            }
            panel.active = false;

            // Draw children if any
            super.body.draw(g);

            // Draw all the paging arrows
            int idx   = getCurrentPage();
            int total = getPageCount();
            // The left arrow shows on any page after the first. In mode 5 it also shows when
            // prevEnabled is set.
            if (idx > 0 || super.mode == 5 && prevEnabled)
                g.drawImage(ImageCache.get(Resources.images.leftArrow), arrowInset, arrowTop, Graphics.LEFT | Graphics.VCENTER);
            // The right arrow shows on any page but the last. In mode 5 it also shows when
            // nextEnabled is set, since the listener can then be asked for a further page.
            if (idx >= 0 && idx < total-1 || super.mode==5 && nextEnabled)
                g.drawImage(ImageCache.get(Resources.images.rightArrow), BaseScreen.screenWidth - arrowInset, arrowTop, Graphics.RIGHT | Graphics.VCENTER);
            // Draw command bar
            super.paintCommandBar(g);

            // Draw separator below widget
            if (super.header != null && ((Widget)super.header).height > 0)
            {
                int y = ((Widget)super.header).height;
                g.setColor(0x0);
                g.drawLine(0, y, ((Widget)super.header).width, y);
            }
            // Draw the visible popups
            if (super.statusPopup != null && ((Widget)super.statusPopup).visible)
                super.statusPopup.draw(g);
            if (super.infoPopup != null && ((Widget)super.infoPopup).visible)
                super.infoPopup.draw(g);
            if (super.choiceDialog != null && ((Widget)super.choiceDialog).visible)
                super.choiceDialog.draw(g);
            if (super.confirmDialog != null && ((Widget)super.confirmDialog).visible)
                super.confirmDialog.draw(g);
            if (super.inputDialog != null && ((Widget)super.inputDialog).visible)
                super.inputDialog.draw(g);
            if (super.titleBar != null)
            {
                if(super.titleBar.leftImage.equals(Resources.device.separatorImage))
                    g.drawLine(0, Resources.device.separatorY, Resources.device.separatorWidth, Resources.device.separatorY);
            }
        }
        catch(Throwable t)
        {
            ErrorLog.logger.handleError(t);
        }
    }

    private int getCurrentPage()
    {
        // Returns -1 when there is no primary panel. The paging checks in keyPressed require i >=
        // 0, so that case never pages.
        return primaryPanel != null ? primaryPanel.currentPage : -1;
    }

    public final int getPageCount()
    {
        return primaryPanel != null ? primaryPanel.pageCount : -1;
    }
    /**
     * Switches the primary panel to page i and, unless an overlay is active, moves the secondary
     * panel to just below the primary one and gives it the rest of the root height. For example, a
     * root of 200 and a primary of 120 leave 80, with the secondary scroll reset to 0.
     */
    private void showPage(int i)
    {
        if(primaryPanel == null)
            return;
        primaryPanel.setPage(i);
        if(secondaryPanel != null && !overlayActive)
        {
            ((Widget)secondaryPanel).y = ((Widget)primaryPanel).height;
            int h = ((Widget)super.root).height-((Widget)primaryPanel).height;
            secondaryPanel.setHeight(h);
            secondaryPanel.focusFirst();
            ((Container) secondaryPanel).scrollY = 0;
        }
    }
    /**
     * Only create == true builds the menu, and building it also sets menuOpen. With create ==
     * false the result is null if no menu exists yet.
     */
    public final Menu getOverlay(boolean create)
    {
        if (super.menu == null && create)
        {
            super.menuOpen = true;
            super.menu = new Menu();
            super.menu.canvas = this;
            super.menu.setBounds(0, super.menuTop, BaseScreen.screenWidth, 0);
        }
        return super.menu;
    }

    /**
     * Only UP and DOWN auto-repeat. Every other held key is handled once.
     */
    public void keyRepeated(int keyCode)
    {
        int action = ((Canvas) this).getGameAction(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN)
            keyPressed(keyCode);
    }

    /**
     * Keys are offered to handlers in a fixed order, and the first one that consumes the key stops
     * the rest: confirm, choice and info dialogs, the input dialog, the open menu, grid paging,
     * the root, the overlay panel, then back, then ok/next.
     */
    public void keyPressed(int keyCode)
    {
        // CLEAR in state 2 notifies the listener, but the key is still processed further below.
        if (keyCode == Resources.device.clearKey && super.state == 2)
        {
            if (super.listener != null)
                super.listener.notifyCommand(this, super.state);
        }
        try {
            // Open dialogs get the key first
            if (super.confirmDialog != null && ((Widget)super.confirmDialog).visible)
            {
                // An inactive visible confirm dialog swallows every key.
                if (!super.confirmDialog.active)
                    return;
                if (super.confirmDialog.handleKey(keyCode))
                    return;
            }
            if (super.choiceDialog != null && ((Widget)super.choiceDialog).visible && super.choiceDialog.handleKey(keyCode))
                return;

            if (super.infoPopup != null && ((Widget)super.infoPopup).visible && super.infoPopup.handleKey(keyCode))
                return;

            // Game actions are only looked up for negative key codes
            int action = -1;
            // Game actions are only looked up for negative key codes, so positive codes such as
            // digits leave action at -1.
            if (keyCode < 0)
                action = ((Canvas) this).getGameAction(keyCode);
            // A visible input dialog swallows navigation and digit keys so that the base handlers
            // do not act on them.
            if (super.inputDialog != null && ((Widget)super.inputDialog).visible && (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE || keyCode >= '0' && keyCode <= '9'))
                return;

            int i = getCurrentPage();
            int k = getPageCount();

            // An open menu gets the key next
            if(super.menuOpen)
            {
                if(super.menu.handleKey(keyCode))
                    return;
                // With an overlay active, the back key is not given to the menu's soft-key handler
                // and falls through to the back handling further down.
                if((!overlayActive || keyCode != Resources.device.backKey) && super.menu.handleSoftKey(keyCode))
                    return;
            }

            if(action == Canvas.DOWN && (super.mode == 5 || super.mode == 4))
            {
                // DOWN from the last column of the grid moves to the next page. On the last page
                // with nextEnabled set, it asks the listener for more with -115. Example: with 3
                // columns, index 5 is the last column, since 5 % 3 == 2.
                if(primaryPanel.getSelectedIndex() % primaryPanel.columns == primaryPanel.columns-1)
                {
                    if(i>=0 && i<k-1)
                    {
                        showPage(i+1);
                        ((BaseScreen) this).repaintIfVisible();
                        return;
                    }
                    if(i==k-1 && nextEnabled) // Last page, request the next one
                    {
                        super.listener.notifyCommand(this, -115);
                        return;
                    }
                }
                // DOWN on the last item is consumed, so it does not wrap or leave the list.
                if(primaryPanel.getSelectedIndex()+1 == primaryPanel.getItemCount())
                    return;
            }
            else
            if(action == Canvas.UP && (super.mode == 5 || super.mode == 4))
            {
                // UP from the first column moves to the previous page when there is one. The key
                // is consumed either way, including on the first page.
                if(primaryPanel.getSelectedIndex() % primaryPanel.columns == 0)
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

            if(super.root.handleKey(keyCode))
                return;

            if(overlayActive && action==Canvas.RIGHT)
            {
                // Assumes root child 1 is the secondary panel and that its item 0 is an InputItem.
                // RIGHT ends editing of that item.
                Panel dialogPanel = (Panel)super.root.getChild(1);
                InputItem dbg = dialogPanel.getItem(0);
                if (dbg.isEditing()) {
                    dbg.setEditing(false);
                    return;
                }
            }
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
                // Unlike DOWN, the RIGHT key only asks for a further page in mode 5.
                if(i==k-1 && super.mode == 5 && nextEnabled) // Last page, request the next one
                {
                    super.listener.notifyCommand(this, -115);
                    return;
                }
            }
            // With an overlay active, keys are sent to root child 1 by moving the root focus to it
            // for the duration of a single handleKey call, then restoring it to 0. The result of
            // findFirstItem is discarded.
            if(overlayActive)
            {
                findFirstItem();
                if (action == Canvas.LEFT || action == Canvas.RIGHT)
                    return;
                ((Container) super.root).focusIndex = 1;
                boolean consumed = super.root.handleKey(keyCode);
                ((Container) super.root).focusIndex = 0;
                if(consumed)
                    return;
            }

            // Back runs the input dialog's escape command when that dialog is visible, and
            // otherwise the screen's back command.
            if(super.backCommand != null && keyCode==Resources.device.backKey && super.backKeyEnabled || action==Canvas.LEFT && super.leftGoesBack)
            {
                if(super.inputDialog != null && ((Widget)super.inputDialog).visible)
                    super.onCommand(super.inputDialog.escapeCommand, this);
                else
                    onCommand(super.backCommand, this);
                return;
            }

            boolean atLastPage = false;
            // atLastPage only counts when there is more than one page, so on a single-page list
            // RIGHT can act as next.
            if(i != -1 && k > 1)
                atLastPage = i >= k-1;
            if(keyCode==Resources.device.okKey && super.okKeyEnabled || action==Canvas.RIGHT && super.rightGoesNext && !atLastPage)
            {
                // The action command takes precedence over the select command. If neither exists,
                // the key is dropped.
                if(super.actionCommand != null)
                {
                    onCommand(super.actionCommand, this);
                    return;
                }
                if(super.selectCommand == null)
                    return;
                onCommand(super.selectCommand, this);
                return;
            }
        }
        catch(Throwable t)
        {
            ErrorLog.logger.handleError(t);
        }
    }

    public final void showMessage(String key, int splash)
    {
        showMessageAt(key, -1, splash);
    }

    /**
     * Shrinks the primary panel by the title height on the first message only. Later calls see
     * that availableHeight no longer matches and leave the height alone. idx -1 means append.
     */
    public final void showMessageAt(String key, int idx, int splash)
    {
        if(primaryPanel.availableHeight == ((Widget)super.root).height)
        {
            int dh = primaryPanel.availableHeight-Resources.device.titleHeight;
            primaryPanel.setHeight(dh);
        }
        secondaryPanel.appendMessage(key, idx, splash);
        if(!overlayActive)
        {
            ((Widget)secondaryPanel).y = ((Widget)primaryPanel).height;
            int h = ((Widget)super.root).height-((Widget)primaryPanel).height;
            secondaryPanel.setHeight(h);
        }
        super.root.focusFirst();
    }

    /**
     * Puts the secondary panel on top at y 0 with the primary panel below it, and switches to mode
     * 4. Because overlayActive is now set, later additions to the primary panel no longer
     * reposition the secondary one.
     */
    public final void showTitledMessage(String titleKey, int messageIdx, String titleIcons)
    {
        overlayActive = true;
        ((Widget)secondaryPanel).selectable = false;
        primaryPanel.setHeight(primaryPanel.availableHeight-Resources.device.titleHeight);
        secondaryPanel.appendTitledMessage(titleKey, messageIdx, titleIcons);
        int h = ((Widget)super.root).height-((Widget)primaryPanel).height;
        secondaryPanel.setHeight(h);
        ((Widget)secondaryPanel).y = 0;
        ((Widget)primaryPanel).y = ((Widget)secondaryPanel).height;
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

    public final void addEntryFull(String leftKey, String centerKey, int hpos, int width, boolean compact, int extra)
    {
        primaryPanel.appendEntry(leftKey, centerKey, hpos, width, compact, extra, 2);
        // Each append to the primary panel re-stacks the secondary panel below it, unless an
        // overlay fixes the layout.
        if(!overlayActive)
            ((Widget)secondaryPanel).y = ((Widget)primaryPanel).height;
    }

    public final void addSecondary(String key, String align, int width, int option)
    {
        secondaryPanel.appendEntry(key, align, width, option, false, -1, 1);
    }

    public final void addPrimary(String key, String align, int width, int option)
    {
        primaryPanel.appendEntry(key, align, width, option, false, -1, 1);
        if(!overlayActive)
            ((Widget)secondaryPanel).y = ((Widget)primaryPanel).height;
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
            ((Widget)secondaryPanel).y = ((Widget)primaryPanel).height;
    }

    public final void addTaggedSecondary(String key, String align, String tag, int width, int option)
    {
        primaryPanel.appendSubtitledEntry(key, align, tag, width, option);
        if(!overlayActive)
            ((Widget)secondaryPanel).y = ((Widget)primaryPanel).height;
    }

    public final void addTaggedEntryEx(String key, String align, String tag, int width, int option, boolean compact)
    {
        primaryPanel.appendTaggedEntryEx(key, align, tag, width, option, compact);
        if(!overlayActive)
            ((Widget)secondaryPanel).y = ((Widget)primaryPanel).height;
    }

    public final void addEntryWithValues(String key, String align, int width, int option, Vector values)
    {
        // "label@description" is split at the '@'
        int     valueSep   = align.indexOf("@");
        String  valueLabel = null;
        String  valueDesc  = null;
        if(valueSep > 0)
        {
            valueLabel = align.substring(0, valueSep);
            valueDesc  = align.substring(valueSep+1);
        }
        else
            valueLabel = align;
        primaryPanel.appendValueEntry(key, valueLabel, valueDesc, width, option, values);
        if(!overlayActive)
            ((Widget)secondaryPanel).y = ((Widget)primaryPanel).height;
    }

    public final void addPair(String key, String text)
    {
        // The first pair added moves y to 1 and shifts the root down by 20 pixels while shrinking
        // it by 20. Because y is no longer 0 afterwards, this happens only once.
        if (((Widget)primaryPanel).y == 0)
        {
            ((Widget) primaryPanel).y++;
            super.root.setBounds(0, ((Widget) super.root).y + 20, ((Widget) super.root).width, ((Widget) super.root).height - 20);
        }

        primaryPanel.appendPair(key, text);

        if (!overlayActive)
            ((Widget) secondaryPanel).y = ((Widget) primaryPanel).height;
    }

    public final void addHeader(String leftKey, String centerKey)
    {
        addBoth(leftKey, centerKey, -1, -1);
    }

    public final void addFooter(String rightKey, String leftKey)
    {
        addBothSecondary(rightKey, leftKey, -1, -1);
    }

    public final void addBoth(String leftKey, String centerKey, int hpos, int option)
    {
        primaryPanel.appendRow(leftKey, centerKey, hpos, option);
        if(!overlayActive)
            ((Widget)secondaryPanel).y = ((Widget)primaryPanel).height;
    }

    public final void addBothSecondary(String leftKey, String centerKey, int hpos, int option)
    {
        secondaryPanel.appendFooterRow(leftKey, centerKey, hpos, option);
    }

    public final void addTitle(String key, int hpos, int width)
    {
        primaryPanel.appendTitle(key, hpos, width);
        if(!overlayActive)
            ((Widget)secondaryPanel).y = ((Widget)primaryPanel).height;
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
     * The ids form one combined index: 0 to size1-1 address the primary panel, and the ids after
     * that address the secondary panel. Negative or out-of-range ids return null.
     */
    public final InputItem openPopup(int id)
    {
        int size1 = ((Container)primaryPanel).items.size();
        int size2 = ((Container)secondaryPanel).items.size();
        InputItem dlg = null;

        if (id >= 0) {
            if (id >= size1) {
                if (id - size1 < size2)
                    dlg = (InputItem)secondaryPanel.getChild(id - size1);
            }
            else
                dlg = primaryPanel.getItem(id);
        }

        return dlg;
    }

    public final String getLabelAt(int id)
    {
        String text = null;
        InputItem dlg = openPopup(id);
        if (dlg != null) {
            text = dlg.getInputText();
        }

        return text;
    }

    public final InputItem findFirstItem()
    {
        InputItem endsWith = null;
        if(primaryPanel.isFocused())
            endsWith = (InputItem)primaryPanel.getFocusedChild();
        else
        if(secondaryPanel.isFocused())
            endsWith = (InputItem)secondaryPanel.getFocusedChild();
        return endsWith;
    }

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

    public final String getSelectedText()
    {
        InputItem dlg = secondaryPanel.getItem(0);
        return dlg != null ? dlg.getInputHint() : "";
    }

    public final void setSelectedEnabled(boolean enabled)
    {
        InputItem dlg = secondaryPanel.getItem(0);
        if(dlg != null)
            dlg.setEnabled(enabled);
    }

    public final int getCurrentPos()
    {
        int pos = -1;
        if(primaryPanel.isFocused())
            pos = primaryPanel.getSelectedIndex();
        else
        if(secondaryPanel.isFocused())
        {
            // Secondary positions are offset by the primary item count, which matches the combined
            // index used by openPopup and selectIndex.
            pos = ((Container)secondaryPanel).focusIndex;
            if(primaryPanel != null)
                pos += primaryPanel.getItemCount();
        }
        return pos;
    }

    public final void selectItem(int idx)
    {
        // Negative indices are ignored, though only while a secondary panel exists.
        if (idx < 0 && secondaryPanel != null) {
            return;
        }

        int listSize1 = 0;
        if (primaryPanel != null) {
            listSize1 = ((Container) primaryPanel).items.size();
        }

        Panel selPanel = null;

        if (primaryPanel != null && idx < listSize1) {
            selPanel = primaryPanel;
            super.root.replaceChild(primaryPanel);
        }
        else {
            idx -= listSize1;

            int listSize2 = 0;
            if (secondaryPanel != null)
            {
                listSize2 = ((Container) secondaryPanel).items.size();
            }

            // An index equal to listSize2 passes this check, because the comparison is > and not
            // >=.
            if (idx > listSize2 || listSize2 == 0) {
                return;
            }
            else {
                selPanel = secondaryPanel;
                super.root.replaceChild(secondaryPanel);
                primaryPanel.clearSelection();
            }
        }

        selPanel.select(idx);
    }

    public final void onCommand(Command c, Displayable s)
    {
        // The fire command is handled by replaying the ok key through keyPressed.
        if(super.fireCommand != null && c == super.fireCommand)
        {
            keyPressed(Resources.device.okKey);
            return;
        }

        if(super.confirmDialog != null && ((Widget)super.confirmDialog).visible)
        {
            if(!super.confirmDialog.active)
                return;
            // Dialog commands are matched by label and not by identity. OK reports okAction to the
            // listener, while cancel on the confirm dialog closes it and discards it.
            if (c != null && ((PopupDialog) super.confirmDialog).okCommand != null && c.getLabel().equals(((PopupDialog) super.confirmDialog).okCommand.getLabel()))
                super.listener.notifyCommand(this, ((PopupDialog) super.confirmDialog).okAction);
            else
            if (c != null && ((PopupDialog) super.confirmDialog).cancelCommand != null && c.getLabel().equals(((PopupDialog) super.confirmDialog).cancelCommand.getLabel()))
            {
                super.confirmDialog.close();
                super.confirmDialog = null;
            }
            return;
        }

        if(super.inputDialog != null && ((Widget)super.inputDialog).visible)
        {
            if(!super.inputDialog.active)
                return;
            if (c != null && ((PopupDialog) super.inputDialog).okCommand != null && c.getLabel().equals(((PopupDialog) super.inputDialog).okCommand.getLabel()))
                super.listener.notifyCommand(this, ((PopupDialog) super.inputDialog).okAction);
            else
            if (c != null && ((PopupDialog) super.inputDialog).cancelCommand != null && c.getLabel().equals(((PopupDialog) super.inputDialog).cancelCommand.getLabel()))
                super.listener.notifyCommand(this, super.inputDialog.cancelAction);
            return;
        }

        if(super.choiceDialog != null && ((Widget)super.choiceDialog).visible)
        {
            if(!super.choiceDialog.active)
                return;
            if (c != null && ((PopupDialog) super.choiceDialog).okCommand != null && c.getLabel().equals(((PopupDialog) super.choiceDialog).okCommand.getLabel()))
                super.listener.notifyCommand(this, ((PopupDialog) super.choiceDialog).okAction);
            else
            if (c != null && ((PopupDialog) super.choiceDialog).cancelCommand != null && c.getLabel().equals(((PopupDialog) super.choiceDialog).cancelCommand.getLabel()))
                super.listener.notifyCommand(this, super.choiceDialog.cancelAction);
            return;
        }

        if(c == super.selectCommand)
        {
            if(super.menuOpen)
            {
                keyPressed(Resources.device.menuKey);
                return;
            }
            if (super.listener != null)
            {
                Widget widget = findFirstWidget();
                if (widget != null)
                {
                    if (widget instanceof InputItem)
                    {
                        // An InputItem with a pageIndex reports that value. A ValueSelector
                        // reports its last value. Everything else reports defaultAction.
                        if (((InputItem) widget).pageIndex != -1)
                        {
                            super.listener.notifyCommand(this, ((InputItem) widget).pageIndex);
                            return;
                        }
                    }
                    else if (widget instanceof ValueSelector)
                    {
                        ValueSelector sm = ((ValueSelector) widget);
                        super.listener.notifyCommand(this, sm.valueList[sm.valueCount - 1]);
                        return;
                    }
                }
                super.listener.notifyCommand(this, super.defaultAction);
                return;
            }
        }

        // Commands not handled above go to the base class first. After that, labels 22 and 23
        // toggle the focused item's input mode (1 and 3) and swap the action button to the
        // opposite label.
        super.onCommand(c, s);

        // Toggle the input mode of the current item
        if (c.getLabel().equals(Labels.buttonLabels[22]))
        {
            InputItem dlg = findFirstItem();
            if(overlayActive)
                dlg = secondaryPanel.getItem(0);
            if(dlg != null)
            {
                dlg.input.setInputMode(1);
                ((BaseScreen) this).removeCommand(super.actionCommand);
                super.actionCommand = Resources.makeRightCommand(23);
                ((BaseScreen) this).addCommand(super.actionCommand);
                dlg.cursorState = 23;
            }
        }
        else
        {
            if (!c.getLabel().equals(Labels.buttonLabels[23]))
                return;
            InputItem dlg = findFirstItem();
            if(overlayActive)
                dlg = secondaryPanel.getItem(0);
            if(dlg != null)
            {
                dlg.input.setInputMode(3);
                ((BaseScreen) this).removeCommand(super.actionCommand);
                super.actionCommand = Resources.makeRightCommand(22);
                ((BaseScreen) this).addCommand(super.actionCommand);
                dlg.cursorState = 22;
            }
        }
        repaintIfVisible();
    }

    public final void clearOverlays()
    {
        super.clearOverlays();
        Panel panel = null;
        if(primaryPanel.isFocused())
            panel = primaryPanel;
        else
        if(secondaryPanel.isFocused())
            panel = secondaryPanel;
        if(panel != null)
            panel.restoreFocus();
    }

    /**
     * Empties the primary panel and leaves one empty current row in rows, so appends have a row to
     * fill. The panel is reset to page 0 of 1 with the cursor at 0,0, and its y is kept.
     */
    public final void resetLayout()
    {
        primaryPanel.removeAll();
        primaryPanel.rows.removeAllElements();
        primaryPanel.currentRow.removeAllElements();
        primaryPanel.rows.addElement(primaryPanel.currentRow);
        primaryPanel.setBounds(0, ((Widget)primaryPanel).y, ((Widget)super.root).width, 0);
        primaryPanel.cursorX = 0;
        primaryPanel.currentPage = 0;
        primaryPanel.pageCount = 1;
        primaryPanel.cursorY = 0;
    }

    public final void reloadLayout()
    {
        secondaryPanel.parent.replaceChild(secondaryPanel);
        secondaryPanel.focusFirst();
    }

    public final String getFirstText()
    {
        Widget widget = secondaryPanel.getChild(0);
        String text = null;
        if(widget instanceof InputItem)
            text = ((InputItem)widget).getInputText();
        return text;
    }

    /**
     * Out-of-range indices wrap around the combined index: -1 goes to the last secondary item, and
     * the combined size goes to 0.
     */
    public final void selectIndex(int index)
    {
        // Wrap around indices
        if (index < 0) {
            index = ((Container) primaryPanel).items.size() + ((Container) secondaryPanel).items.size() - 1;
        }
        else
        if (index >= ((Container) primaryPanel).items.size() + ((Container) secondaryPanel).items.size()) {
            index = 0;
        }

        Panel selectedPanel = null;
        if (index < ((Container) primaryPanel).items.size()) {
            selectedPanel = primaryPanel;
            super.root.replaceChild(primaryPanel);
        }
        else {
            selectedPanel = secondaryPanel;
            super.root.replaceChild(secondaryPanel);
            index -= ((Container) primaryPanel).items.size();
        }

        selectedPanel.select(index);
    }

    // Optional overrides
    public void onCreate()
    {
    }

    public final void setColumnCount(int columns)
    {
        if(primaryPanel != null)
            primaryPanel.columns = columns;
    }

    public final void moveCursor(int page)
    {
        primaryPanel.setPage(page);
    }
}
