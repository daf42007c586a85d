/*
 * Canvas base for screens. It holds a tree of component layers (root, title strip, list) and four
 * overlay slots (popup, help, dialog, message box), routes key presses and soft-key commands
 * through them, and paints them in a fixed order. Keys reach the overlays first, then the soft
 * keys, then the list layer; commands are turned back into integer ids and passed to
 * commandListener.notifyCommand. Commands are kept unique by label in commandList and mirrored to
 * displayHost while one is attached, and the width, height and shown state also come from that
 * host. setCommands and restoreCommands form a save/restore pair for temporary soft keys, and
 * double-buffered painting goes through a static offscreen image that setMode creates once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseScreen extends Canvas implements CommandListener {

    /**
     * Style given to setMode: 0 gives the compact title with an image header, 3 the tall title,
     * and any other value the default title height.
     */
    public int mode;
    public boolean active = true;
    public boolean fireEnabled = true;
    public boolean leftKeyEnabled = true;
    public boolean upKeyEnabled = true;
    public boolean downKeyEnabled = true;
    public FrameCallback commandListener;
    public ComponentContainer listLayer;
    public ComponentContainer rootLayer;
    public ComponentContainer titleLayer;
    public SoftKeyBar statusBar;

    public ListLayout infoPanel;

    public Component popup;
    public ItemList helpOverlay;
    public OptionPicker dialogLayer;
    public ProgressBar messageBox;
    public int backgroundColor = AppConfig.layout.defaultBackground;
    public int pendingCommandId = -1;
    public ScrollTextItem titleLabel;
    private static final int CONTAINER_COLOR = AppConfig.layout.containerColor;
    public boolean legacyMode;
    public static final int screenWidth = AppConfig.layout.screenWidth;
    /**
     * Static and shared by every screen, so each setMode call overwrites the value that all other
     * screens read.
     */
    public static int titleHeight = AppConfig.layout.defaultTitleHeight;
    public static int fullHeight = AppConfig.layout.fullHeight;
    public int initialHeight;

    public Command rightCommand;
    public Command leftCommand;
    public Command middleCommand;
    public Command helpCommand;
    /**
     * Both saved ids at -1 means nothing is saved; setCommands fills them only in that state, and
     * restoreCommands resets them.
     */
    public int savedLeftCommandId = -1;
    public int savedRightCommandId = -1;
    public int leftCommandId;
    public int rightCommandId;
    public DialogPanel screenConfig;
    public IntCallback keyHandler;
    public boolean locked = false;
    public boolean needsRedraw = true;
    /**
     * Set by setBackgroundColor, after which drawBackground fills with backgroundColor instead of
     * drawing the background image.
     */
    private boolean backgroundImageDisabled = false;
    public boolean centeredMessages = true;
    public boolean initialized = true;
    /**
     * Static buffer created once in setMode and sized to the first double-buffered screen; every
     * other screen draws into that same image.
     */
    public static Image offscreenImage = null;
    public boolean doubleBuffered = AppConfig.layout.doubleBufferDefault;
    public boolean pauseRepaintWhenModal = AppConfig.layout.pauseRepaintDefault;
    /**
     * True only while paint runs; isRepaintable uses it to refuse repaint requests made during
     * painting when pauseRepaintWhenModal is set.
     */
    private boolean painting = false;

    public static Graphics offscreenGraphics = null;
    /**
     * While null, commands are only recorded in commandList and the sizes come from the layout
     * config.
     */
    public ScreenView displayHost = null;
    public Vector commandList = new Vector();


    /**
     * Records the style and re-reads the height through the overridden getHeight, which returns
     * the host's height once a host is attached. The offscreen buffer is created only on the first
     * double-buffered call, so later screens reuse it at its original size.
     */
    public final void setMode(int v) {
        mode = v;
        initialHeight = getHeight();
        fullHeight = getHeight();
        titleHeight = v == 0 ? AppConfig.layout.compactTitleHeight : (v == 3 ? AppConfig.layout.tallTitleHeight : AppConfig.layout.defaultTitleHeight);
        if (doubleBuffered && offscreenImage == null) {
            offscreenImage = Image.createImage(this.getWidth(), this.getHeight());
            offscreenGraphics = offscreenImage.getGraphics();
        }
    }

    /**
     * Outside legacy mode this swaps what sits on the right soft key: a cursorState other than -1
     * builds a middle command from that id in place of rightCommand, and -1 puts the plain
     * rightCommand back. c is dereferenced only outside legacy mode.
     */
    public final void setScreenConfig(DialogPanel c) {
        screenConfig = c;

        if (legacyMode) {
            return;
        }

        int cmdId = c.cursorState;
        if (rightCommand != null) {
            removeCommand(rightCommand);
        }

        if (middleCommand != null) {
            removeCommand(middleCommand);
            // Cleared so that a cursorState of -1 leaves no middle command and later
            // setRightCommand calls add the right command again.
            middleCommand = null;
        }

        if (cmdId != -1) {
            middleCommand = AppConfig.makeRightCommand(cmdId);
            addCommand(middleCommand);
        } else if (rightCommand != null) {
            addCommand(rightCommand);
        }
    }

    /**
     * Ignored while locked. The old command is removed before the new one is built, and -1 means
     * no left soft key; leftCommandId is still updated in that case, so onCommand reports the
     * current id.
     */
    public final synchronized void setLeftCommand(int v) {
        if (locked) {
            return;
        }

        // Legacy screens also show the id on the status bar.
        if (legacyMode) {
            statusBar.leftValue = v;
            leftCommandId = v;
        }

        if (leftCommand != null) {
            removeCommand(leftCommand);
        }

        leftCommandId = v;

        if (v == -1) {
            leftCommand = null;
            return;
        }

        leftCommand = AppConfig.makeLeftCommand(v);
        addCommand(leftCommand);
    }

    /**
     * Works like setLeftCommand for the right key, except that the new command is added only when
     * no middle command holds the key. It is still stored, so restoreCommands or setScreenConfig
     * can add it later.
     */
    public final synchronized void setRightCommand(int v) {
        if (locked) {
            return;
        }

        if (legacyMode) {
            statusBar.rightValue = v;
            rightCommandId = v;
        }

        if (rightCommand != null) {
            removeCommand(rightCommand);
        }

        rightCommandId = v;

        if (v == -1) {
            rightCommand = null;
            return;
        }
        rightCommand = AppConfig.makeRightCommand(v);

        // the middle command takes the right soft key while it is set
        if (middleCommand == null) {
            addCommand(rightCommand);
        }
    }

    /**
     * Defaults the style to 1, which gives the default title height and a text title.
     */
    public BaseScreen(boolean legacyMode, boolean needsContainer) {
        this(legacyMode, needsContainer, 1);
    }

    public BaseScreen(boolean legacyMode, boolean needsContainer, int style) {
        this.legacyMode = legacyMode;
        // Must run first, because it sets titleHeight, fullHeight and initialHeight, which the
        // layer bounds below use.
        setMode(style);
        // With a container, the root holds a title strip on top and, below it, a list layer that
        // gets focus; without one, the list layer is itself the root and fills the screen.
        if (needsContainer) {
            rootLayer = new ComponentContainer();
            rootLayer.setBounds(0, 0, screenWidth, fullHeight);
            rootLayer.canvas = this;

            titleLayer = new ComponentContainer();
            titleLayer.setBounds(0, 0, screenWidth, titleHeight);
            ((ComponentContainer) titleLayer).backgroundColor = CONTAINER_COLOR;
            rootLayer.addChild(titleLayer);
            if (style == 0) {
                Widget image = new ScrollTextItem(ImageLoader.loadCachedImage(AppConfig.imageIds.titleBackgroundImage));
                image.left = 0;
                // The shift binds looser than the subtraction, so this centers the image
                // vertically: a title 30 high and an image 20 high give top 5.
                image.top = titleLayer.height - image.height >> 1;
                titleLayer.addChild((ScrollTextItem) image);
            } else {
                this.titleLabel = new ScrollTextItem("");
                this.titleLabel.setAnchor(2);
                this.titleLabel.setBounds((screenWidth - this.titleLabel.width) / 2, (titleHeight - this.titleLabel.height) / 2, this.titleLabel.width, this.titleLabel.height);
                this.titleLabel.selectedColor = 0xffffff;
                this.titleLayer.addChild(this.titleLabel);
            }

            this.listLayer = new ComponentContainer();
            this.listLayer.setBounds(0, titleHeight, screenWidth, fullHeight - titleHeight);
            this.rootLayer.addChild(this.listLayer);
            this.rootLayer.focusOn(this.listLayer);
        } else {
            this.listLayer = new ComponentContainer();
            this.listLayer.setBounds(0, 0, screenWidth, fullHeight);
            this.listLayer.canvas = this;
            this.rootLayer = this.listLayer;
        }

        // Only legacy screens get a status bar. It is placed at the bottom edge with zero height,
        // and every use of it elsewhere is guarded by legacyMode or a null check.
        if (this.legacyMode) {
            this.statusBar = new SoftKeyBar();
            this.statusBar.parent = this;
            this.statusBar.setBounds(0, this.initialHeight, screenWidth, 0);
        }
        this.addHelpCommand();
    }

    public final void setTitleAlignment(int a) {
        if (this.titleLabel != null) {
            this.titleLabel.setAnchor(a);
            this.titleLabel.setBounds((screenWidth - this.titleLabel.width) / 2, (titleHeight - this.titleLabel.height) / 2, this.titleLabel.width, this.titleLabel.height);
        }
    }

    /**
     * Does nothing on screens built without a container or with style 0, where titleLabel or
     * titleLayer is null. The +1 puts an odd leftover below the label: a layer 30 high and a label
     * 17 high give top 7 instead of 6.
     */
    public void setTitle(String v) {
        if (titleLabel == null) {
            return;
        }

        if (titleLayer == null) {
            return;
        }

        titleLabel.setText(v, false);

        titleLabel.setAnchor(AppConfig.layout.titleAlignment);
        titleLabel.selectedColor = AppConfig.layout.titleColor;

        titleLabel.setBounds((titleLayer.width - titleLabel.width) >> 1, (titleLayer.height - titleLabel.height + 1) >> 1, titleLabel.width, titleLabel.height);

    }

    /**
     * Null clears the panel; any other panel is pointed at this canvas so it can paint and repaint
     * through it.
     */
    public final void setInfoPanel(ListLayout content) {
        infoPanel = content;

        if (infoPanel != null) {
            infoPanel.canvas = this;
        }
    }

    /**
     * The close-key check and keyHandler see every key. After that, a visible popup, help overlay
     * and dialog each in turn may consume it, a visible message box swallows navigation keys, and
     * only then do the soft keys and the list layer act. Any Throwable is logged and not rethrown
     * to the platform.
     */
    public void keyPressed(int key) {
        int idx = -1;

        try {

            // Game actions are looked up only for negative codes; getGameAction can throw for a
            // code it cannot map, and in that case idx stays -1.
            if (key < 0) {
                try {
                    idx = getGameAction(key);
                } catch (Exception ex) {
                }
            }
            // The close key notifies the listener directly when the left command id is 2, and
            // dispatch still continues below.
            if (key == AppConfig.layout.closeKeyCode && leftCommandId == 2 && commandListener != null) {
                commandListener.notifyCommand(this, leftCommandId);
            }

            if (keyHandler != null) {
                keyHandler.onResult(key);
            }

            if (popup != null && popup.visible) {
                // A popup that is not dismissible blocks every further key, including keys it
                // would not handle.
                if (!popup.dismissible) {
                    return;
                }
                if (popup.handleKey(key)) {
                    return;
                }
            }

            if (helpOverlay != null && helpOverlay.visible) {
                if (helpOverlay.handleKey(key)) {
                    return;
                }
            }

            if (dialogLayer != null && dialogLayer.visible) {
                if (dialogLayer.handleKey(key)) {
                    return;
                }
            }

            // a visible message box swallows navigation keys
            if (messageBox != null && messageBox.visible) {
                // 49 and 51 are the MIDP key codes for the number keys '1' and '3'.
                if (idx == Canvas.FIRE
                        || idx == Canvas.DOWN
                        || idx == Canvas.RIGHT
                        || idx == Canvas.UP
                        || key == 49
                        || key == 51
                        || idx == Canvas.LEFT) {
                    return;
                }
            }

            // Legacy screens pass keys through both status-bar handlers before the list layer.
            if (legacyMode) {
                if (statusBar.handleKey(key)) {
                    return;
                }
                if (statusBar.handleKey2(key)) {
                    return;
                }
            } else if ((leftCommand != null && key == AppConfig.layout.leftKeyCode && leftKeyEnabled) || (idx == Canvas.LEFT && upKeyEnabled)) {

                if (listLayer.handleKey(key)) {
                    return;
                }
                onCommand(leftCommand, this);
                return;
            } else if ((key == AppConfig.layout.selectKeyCode && fireEnabled) || (idx == Canvas.RIGHT && downKeyEnabled)) {

                // A middle command takes priority over both the list and the right command.
                if (middleCommand != null) {
                    onCommand(middleCommand, this);
                    return;
                } else if (rightCommand != null) {
                    if (listLayer.handleKey(key)) {
                        return;
                    }
                    onCommand(rightCommand, this);
                    return;
                }
            }

            // Keys not handled above, including select or RIGHT when neither command exists, fall
            // through to the list layer.
            if (listLayer.handleKey(key)) {
                return;
            }
            if (!legacyMode) {
                super.keyPressed(key);
            }
        } catch (Throwable t) {
            ErrorLog.logger.handleError(t);
        }
    }

    /**
     * Repeats are dropped while a popup, dialog or help overlay is visible; otherwise they go to
     * the list layer's handleAction rather than handleKey. A visible message box does not block
     * them.
     */
    public void keyRepeated(int key) {
        if (popup != null && popup.visible) {
            return;
        }

        if (dialogLayer != null && dialogLayer.visible) {
            return;
        }

        if (helpOverlay != null && helpOverlay.visible) {
            return;
        }

        if (listLayer.handleAction(key)) {
            return;
        }
    }

    public void keyReleased(int key) {
    }

    /**
     * With double buffering, the content is drawn into the shared offscreen image under the
     * current clip and then copied to the screen.
     */
    public void paint(Graphics g) {
        painting = true;

        if (doubleBuffered == false) {
            paintContent(g);
        } else {
            updateOffscreen(g);
            drawOffscreen(g);
        }

        painting = false;
    }

    /**
     * The layers are painted in order: background, root tree, title separator, tile shade, then
     * info panel, help, dialog, message box and finally the popup, which ends up on top.
     */
    public void paintContent(Graphics g) {
        try {
            // On legacy screens a visible info panel takes the whole frame. It is drawn over the
            // tile shade when enabled, and nothing else is painted.
            if (statusBar != null) {
                if (infoPanel != null && infoPanel.visible) {
                    if (infoPanel.enabled) {
                        drawTiledBackground(g);
                    }
                    infoPanel.paint(g);
                    return;
                }
            }
            // The background is drawn only while needsRedraw is set; it starts true and
            // setBackgroundColor sets it again.
            if (needsRedraw) {
                drawBackground(g);
            }

            rootLayer.paint(g);

            // The empty-title marker gets a separator at the configured y; any other title gets a
            // black line on the last row of the title strip.
            if (titleLabel != null && titleLabel.text.equals(AppConfig.layout.emptyTitle)) {
                g.drawLine(0, AppConfig.layout.separatorY, AppConfig.layout.screenWidth, (AppConfig.layout.separatorY + 1));
            } else if (titleLabel != null) {
                g.setColor(0);
                g.drawLine(0, titleHeight - 1, AppConfig.layout.screenWidth, (titleHeight - 1));
            }

            // This draws only while an overlay is visible, covering the tree beneath it before the
            // overlays are drawn on top.
            drawTiledBackground(g);

            if (infoPanel != null && infoPanel.visible) {
                infoPanel.paint(g);
            }

            if (helpOverlay != null && helpOverlay.visible) {
                helpOverlay.paint(g);
            }

            if (dialogLayer != null && dialogLayer.visible) {
                dialogLayer.paint(g);
            }

            if (messageBox != null && messageBox.visible) {
                messageBox.paint(g);
            }

            if (popup != null && popup.visible) {
                popup.paint(g);
            }

        } catch (Throwable t) {
            ErrorLog.logger.handleError(t);
        }
    }

    /**
     * Draws only the overlays, in a different order from paintContent: the popup comes before the
     * dialog and message box, and the help overlay is not drawn.
     */
    public final void paintOverlays(Graphics g) {
        if (infoPanel != null && infoPanel.visible) {
            infoPanel.paint(g);
        }

        if (popup != null && popup.visible) {
            popup.paint(g);
        }

        if (dialogLayer != null && dialogLayer.visible) {
            dialogLayer.paint(g);
        }

        if (messageBox != null && messageBox.visible) {
            messageBox.paint(g);
        }
    }

    /**
     * Null is ignored and any current popup stays open; otherwise the old popup is unfocused and
     * dropped before the new one is attached and focused.
     */
    public final void setPopup(Component popup) {
        if (popup == null) {
            return;
        }

        closePopup();
        this.popup = popup;
        this.popup.canvas = this;
        this.popup.focus();
    }

    /**
     * Shows a style 0 popup that holds only the text, with no rows.
     */
    public final void showText(String v) {
        showListWithOptions(v, 0, null, null, false);
    }

    public final void showList(String text, int itemHeight) {
        openPopup(itemHeight);
        // openPopup always creates a NavigationView, so this cast holds.
        NavigationView list = (NavigationView) popup;
        list.setTitle(text, 5);
        popup.focus();
    }

    public final void showOptions(String text, int[] ids, int[] itemHeights, boolean collapsed) {
        showListWithOptions(text, 1, ids, itemHeights, collapsed);
    }

    /**
     * ids and indices are parallel arrays, so indices must be at least as long as ids or the loop
     * throws. finishAnimations unfocuses the visible overlays, and the popup is focused again
     * afterwards.
     */
    public final void showListWithOptions(String text, int itemHeight, int[] ids, int[] indices, boolean activateFlag) {
        openPopup(itemHeight);
        NavigationView panel = (NavigationView) popup;
        panel.setCountVisible(activateFlag);
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                panel.addRow(ids[i], indices[i]);
            }
        }

        panel.setTitle(text, 5);
        finishAnimations();
        popup.focus();
    }

    /**
     * Always replaces the current popup; the style chooses the NavigationView layout.
     */
    private void openPopup(int style) {
        closePopup();
        popup = new NavigationView(style);
        popup.canvas = this;
    }

    public void show() {
        showMessageType(0);
    }

    public final void showMessage(String text) {
        showMessageBox(0, text, null);
    }

    public void showMessageType(int timeoutIndex) {
        showMessageBox(timeoutIndex, null, null);
    }

    /**
     * timeoutIndex selects an entry of ProgressBar.DELAY_STEPS and must be within its range. The
     * new box replaces any previous one, and any popup is closed before the box is focused and
     * started.
     */
    public final void showMessageBox(int timeoutIndex, String text, Image image) {
        messageBox = null;
        messageBox = new ProgressBar(text, image);

        messageBox.setStepTime(ProgressBar.DELAY_STEPS[timeoutIndex]);

        messageBox.canvas = this;

        if (this.centeredMessages) {
            // Centered messages get priority 3.
            messageBox.setPriority(3);
        }
        closePopup();
        // Cleared so that the repaint requests that follow are not refused as if they came from
        // inside paint.
        painting = false;

        messageBox.focus();
        messageBox.start();
    }

    /**
     * Stores the value as the message box speed, and does nothing when there is no box.
     */
    public void setMessageType(int index) {
        if (messageBox != null) {
            messageBox.speed = index;
        }
    }

    public void hideMessage() {
        if (messageBox != null) {
            messageBox.unfocus();
            messageBox = null;
        }
    }

    public final void closePopup() {
        if (popup != null) {
            popup.unfocus();
            popup = null;
        }
    }

    /**
     * Visibility changes only when force is true and the state actually differs; only then is a
     * repaint requested.
     */
    public final void setHelpVisible(boolean force, boolean visible) {
        if (helpOverlay != null && helpOverlay.visible != visible && force) {
            helpOverlay.visible = visible;
            repaintIfVisible();
        }
    }

    public void enableRepaint() {
        active = true;
    }

    /**
     * Besides stopping repaints, this stops and drops any message box, drops any popup, and calls
     * restoreCommands, which does nothing unless setCommands saved a pair.
     */
    public void disableRepaint() {
        active = false;
        if (messageBox != null || popup != null) {
            if (messageBox != null) {
                messageBox.stop();
                messageBox = null;
            }

            if (popup != null) {
                popup = null;
            }
            restoreCommands();
        }
    }

    public void clearOverlays() {
        hideMessage();
        closePopup();
    }

    /**
     * Sets the GPS level and heading indicator of a screen that shows the map (KeyRepeatScreen);
     * a screen without one has nothing to set.
     */
    public void setOffset(int level, int rotation) {
    }

    /**
     * Turns a platform command into an id for commandListener and does nothing without a listener.
     * The checks run in order: the help command replays the select key, ITEM commands take the id
     * from their label (a label that does not parse is ignored), then this screen's left, right
     * and middle commands, and finally the visible overlays matched by label.
     */
    public void onCommand(Command c, Displayable d) {
        if (commandListener == null) {
            return;
        }
        if (helpCommand != null && c == helpCommand) {
            keyPressed(AppConfig.layout.selectKeyCode);
            return;
        }

        // item commands carry their id in the label
        if (c.getCommandType() == Command.ITEM) {
            try {
                int id = Integer.parseInt(c.getLabel());
                if (commandListener != null) {
                    commandListener.notifyCommand(this, id);
                }
            } catch (Exception e) {
            }
            return;
        }

        if (c == leftCommand) {
            // Legacy screens replay the soft key, so the status bar handles it like a real key
            // press.
            if (legacyMode) {
                this.keyPressed(AppConfig.layout.leftSoftKey);
            } else {
                commandListener.notifyCommand(this, leftCommandId);
            }
            return;
        }

        if (c == rightCommand) {
            if (legacyMode) {
                keyPressed(AppConfig.layout.rightSoftKey);
            } else {
                commandListener.notifyCommand(this, rightCommandId);
            }
            return;
        }

        // The middle command reports screenConfig.pageIndex, not the cursorState it was built
        // from.
        if (c == middleCommand) {
            if (screenConfig != null) {
                commandListener.notifyCommand(this, screenConfig.pageIndex);
            }
            return;
        }

        if (popup != null && popup.visible) {
            if (!popup.dismissible) {
                return;
            }

            // Overlay commands are matched by label, not by identity, so any command with the same
            // label as rightCommand counts as positive.
            if (c != null && popup.rightCommand != null && c.getLabel().equals(popup.rightCommand.getLabel())) {
                commandListener.notifyCommand(this, popup.rightCommandId);
            } else if (c != null && popup.leftCommand != null && c.getLabel().equals(popup.leftCommand.getLabel())) {
                popup.unfocus();
                popup = null;

            }
            return;
        }
        // For the message box and the dialog, both labels notify the listener with that overlay's
        // own ids.
        if (messageBox != null && messageBox.visible) {
            if (!messageBox.dismissible) {
                return;
            }

            if (c != null && messageBox.rightCommand != null && c.getLabel().equals(messageBox.rightCommand.getLabel())) {
                commandListener.notifyCommand(this, messageBox.rightCommandId);
            } else if (c != null && messageBox.leftCommand != null && c.getLabel().equals(messageBox.leftCommand.getLabel())) {
                commandListener.notifyCommand(this, messageBox.leftCommandId);
            }
            return;
        }

        if (dialogLayer != null && dialogLayer.visible) {
            if (!dialogLayer.dismissible) {
                return;
            }

            if (c != null && dialogLayer.rightCommand != null && c.getLabel().equals(dialogLayer.rightCommand.getLabel())) {
                commandListener.notifyCommand(this, dialogLayer.rightCommandId);
            } else if (c != null && dialogLayer.leftCommand != null && c.getLabel().equals(dialogLayer.leftCommand.getLabel())) {
                commandListener.notifyCommand(this, dialogLayer.leftCommandId);
            }
            return;
        }
    }

    /**
     * The CommandListener entry point; it takes the same path as onCommand.
     */
    public void commandAction(Command c, Displayable d) {
        onCommand(c, d);
    }

    /**
     * Does nothing without a message box; otherwise it changes focus and requests a repaint.
     */
    public final void setMessageVisible(boolean v) {
        if (messageBox != null) {
            if (v) messageBox.focus(); else messageBox.unfocus();
            repaintIfVisible();
        }
    }

    /**
     * Example: with ids 1 and 2, setCommands(3, 4) saves 1 and 2; a second call setCommands(5, 6)
     * keeps 1 and 2 saved, and restoreCommands goes back to 1 and 2. An id of -1 adds no command
     * for that side.
     */
    public final synchronized void setCommands(int leftCommandId, int rightCommandId) {
        // remember the original commands once, so restoreCommands() can bring them back
        if (savedLeftCommandId == -1 && savedRightCommandId == -1) {
            savedLeftCommandId = this.leftCommandId;
            savedRightCommandId = this.rightCommandId;
        }

        this.leftCommandId = leftCommandId;
        this.rightCommandId = rightCommandId;
        if (leftCommand != null) {
            removeCommand(leftCommand);
        }

        // The middle command is removed from the list but kept in its field, so restoreCommands
        // adds it back.
        if (middleCommand != null) {
            removeCommand(middleCommand);
        }

        if (rightCommand != null) {
            removeCommand(rightCommand);
        }

        if (leftCommandId != -1) {
            leftCommand = AppConfig.makeLeftCommand(leftCommandId);
            addCommand(leftCommand);
        }

        if (rightCommandId != -1) {
            rightCommand = AppConfig.makeRightCommand(rightCommandId);
            addCommand(rightCommand);
        }

        if (legacyMode) {
            statusBar.leftValue = this.leftCommandId;
            statusBar.rightValue = this.rightCommandId;
        }
    }

    /**
     * Does nothing when nothing is saved. The saved pair is cleared first, so the next setCommands
     * saves again. The right command gives way to a middle command as in setRightCommand.
     */
    public final synchronized void restoreCommands() {
        if (savedLeftCommandId == -1 && savedRightCommandId == -1) {
            return;
        }
        leftCommandId = savedLeftCommandId;
        rightCommandId = savedRightCommandId;
        savedLeftCommandId = -1;
        savedRightCommandId = -1;
        if (leftCommand != null) {
            removeCommand(leftCommand);
        }
        if (rightCommand != null) {
            removeCommand(rightCommand);
        }
        if (leftCommandId != -1) {
            leftCommand = AppConfig.makeLeftCommand(leftCommandId);
            addCommand(leftCommand);
        }

        if (middleCommand != null) {
            addCommand(middleCommand);
        }

        if (rightCommandId != -1) {
            rightCommand = AppConfig.makeRightCommand(rightCommandId);
            if (middleCommand == null) {
                addCommand(rightCommand);
            }
        }

        if (legacyMode) {
            statusBar.leftValue = leftCommandId;
            statusBar.rightValue = rightCommandId;
        }

        // Help is added back only when a left command and some right-side command both exist;
        // helpEnabled means the constructor already created helpCommand.
        if (AppConfig.layout.helpEnabled && leftCommandId != -1 && (middleCommand != null || rightCommandId != -1)) {
            addCommand(helpCommand);
        }
    }

    /**
     * Draws the configured background image unless setBackgroundColor has switched the screen to a
     * solid color.
     */
    public final void drawBackground(Graphics g) {
        if (backgroundImageDisabled == false && AppConfig.layout.useBackgroundImage) {
            g.drawImage(ImageLoader.loadCachedImage(AppConfig.imageIds.backgroundImage), 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }

        g.setColor(backgroundColor);
        g.fillRect(0, 0, AppConfig.layout.screenWidth, AppConfig.layout.fullHeight);
    }

    /**
     * Paints only while some overlay is visible. Each count gets +1 so the tiles reach past edges
     * that the tile size does not divide: a width of 240 with 50-pixel tiles gives 240/50+1 = 5
     * columns covering 250 pixels.
     */
    public final void drawTiledBackground(Graphics g) {
        if ((infoPanel != null && infoPanel.visible) || (messageBox != null && messageBox.visible) || (popup != null && popup.visible) || (dialogLayer != null && dialogLayer.visible)) {
            Image tile = ImageLoader.loadCachedImage(AppConfig.imageIds.tileImage);
            int rows = AppConfig.layout.tileAreaHeight / tile.getHeight() + 1;
            int cols = AppConfig.layout.screenWidth / tile.getWidth() + 1;
            int x = 0;
            int y = 0;

            // Legacy screens tile under a clip one pixel short of tileAreaHeight, then reset the
            // clip to the full tileAreaHeight.
            if (legacyMode) {
                g.setClip(0, 0, AppConfig.layout.screenWidth, AppConfig.layout.tileAreaHeight - 1);
            }

            // cover the whole area with copies of the tile image
            for (int r = 0; r < rows; r++) {
                int cx = x;
                for (int c = 0; c < cols; c++) {
                    g.drawImage(tile, cx, y, Graphics.TOP | Graphics.LEFT);
                    cx += tile.getWidth();
                }
                y += tile.getHeight();
            }

            if (legacyMode) {
                g.setClip(0, 0, AppConfig.layout.screenWidth, AppConfig.layout.tileAreaHeight);
            }
        }
    }

    public void onEnter() {

    }

    /**
     * True only for a popup that reports isFocused2.
     */
    public final boolean hasPopup() {
        if (popup != null && popup.isFocused2()) {
            return true;
        }
        return false;
    }

    /**
     * Switches drawBackground to a solid fill for good on this screen and forces it to run on the
     * next paint.
     */
    public final void setBackgroundColor(int color) {
        backgroundImageDisabled = true;
        needsRedraw = true;
        backgroundColor = color;
    }

    /**
     * Unfocuses every visible overlay except the help overlay.
     */
    public final void finishAnimations() {
        if (popup != null && popup.visible) {
            popup.unfocus();
        }

        if (infoPanel != null && infoPanel.visible) {
            infoPanel.unfocus();
        }

        if (dialogLayer != null && dialogLayer.visible) {
            dialogLayer.unfocus();
        }
        if (messageBox != null && messageBox.visible) {
            messageBox.unfocus();
        }
    }

    /**
     * Static: copies the shared buffer, which setMode must already have created for a
     * double-buffered screen.
     */
    public static void drawOffscreen(Graphics g) {
        g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The help command is created once and then reused; addCommand ignores it if a command with
     * the same label is already registered.
     */
    public final void addHelpCommand() {
        if (!AppConfig.layout.helpEnabled) {
            return;
        }
        if (helpCommand == null) {
            helpCommand = AppConfig.makeDefaultCommand();
        }
        addCommand(helpCommand);
    }

    public final void cleanupDisplay() {
        closePopup();
    }

    /**
     * Repaint requests reach the host only when one is attached and isRepaintable allows it.
     */
    public final void repaintIfVisible() {
        if (!isRepaintable() || displayHost == null) {
            return;
        }
        displayHost.repaint();
    }

    /**
     * Copies the screen clip onto a fresh Graphics of the buffer, so paintContent redraws only the
     * damaged area and no state from earlier frames carries over.
     */
    public final void updateOffscreen(Graphics screenGraphics) {
        if (doubleBuffered) {
            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setClip(screenGraphics.getClipX(), screenGraphics.getClipY(), screenGraphics.getClipWidth(), screenGraphics.getClipHeight());
            paintContent(offscreenGraphics);
        }
    }

    public final void repaintRegion(int x, int y, int width, int height) {
        if (!isRepaintable() || displayHost == null) {
            return;
        }
        displayHost.repaint(x, y, width, height);
    }

    /**
     * Without pauseRepaintWhenModal only the active flag counts; with it, requests made during
     * paint are refused as well.
     */
    public final boolean isRepaintable() {
        if (pauseRepaintWhenModal == false) {
            return active;
        }
        if (!active || painting) {
            return false;
        }

        return true;
    }

    /**
     * Commands are unique by label: a second command with the same label is ignored even if its
     * type or priority differ. It is forwarded to the host only when one is attached.
     */
    public synchronized void addCommand(Command command) {
        for (int i = 0; i < commandList.size(); i++) {
            Command current = (Command) commandList.elementAt(i);
            if (current.getLabel().equals(command.getLabel())) {
                return;
            }
        }

        commandList.addElement(command);
        if (displayHost != null) {
            displayHost.addCommand(command);
        }
    }

    /**
     * Matches by label, not by identity, so the object removed, both here and from the host, is
     * the stored command and may differ from the argument.
     */
    public void removeCommand(Command command) {
        for (int i = 0; i < commandList.size(); i++) {
            Command current = (Command) commandList.elementAt(i);
            if (current.getLabel().equals(command.getLabel())) {
                commandList.removeElement(current);
                if (displayHost != null) {
                    displayHost.removeCommand(current);
                }
            }
        }
    }

    /**
     * After detaching, commands stay only in commandList and the sizes fall back to the config
     * values.
     */
    public final void detachHost() {
        this.displayHost = null;
    }

    /**
     * Overridden so sizes come from the host that shows this screen; setMode reads the height
     * through this.
     */
    public int getWidth() {
        if (displayHost != null) {
            return displayHost.getWidth();
        }

        return screenWidth;
    }

    public int getHeight() {
        if (displayHost != null) {
            return displayHost.getHeight();
        }

        return fullHeight;
    }

    /**
     * True whenever a host is attached, whatever that host's own visibility.
     */
    public boolean isShown() {
        if (displayHost != null) {
            return true;
        }
        return false;
    }

}
