/*
 * Full-screen map canvas that hosts the shared SceneView inside listLayer and repeats a held
 * direction key from a background thread. The constructor sizes the view to listLayer, copies that
 * size into Offset's defaults, resets Counters and starts the thread. keyRepeated arms the repeat;
 * the thread then wakes every 40 ms and replays the held key through BaseScreen.keyPressed until
 * keyReleased clears the flag, and stopThread ends it. Soft keys, the back key and taps on the two
 * top corner buttons are reported to commandListener as command codes.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Runnable {
    public int viewWidth = 100;
    public int viewHeight = 100;
    /**
     * Monitor shared by the UI thread and the repeat thread; keyHeld changes and notify calls
     * happen under it so the waiting thread cannot miss a wake-up.
     */
    private Object lock = new Object();
    private int heldKey = 0;
    private boolean keyHeld = false;
    /**
     * Loop condition of run; cleared only by stopThread, after which the thread exits and is not
     * restarted.
     */
    private boolean running = false;

    public GameScreen() {
        super(true, false);
        this.needsRedraw = false;
        SceneView view = SceneView.getInstance();
        view.setLayoutMode((byte) 1, SceneView.state);
        this.viewWidth = this.listLayer.width;
        this.viewHeight = this.listLayer.height;
        view.setBounds(0, 0, this.viewWidth, this.viewHeight);
        Offset.defaultWidth = this.viewWidth;
        Offset.defaultHeight = this.viewHeight;
        Counters.pendingCount = 0;
        Counters.errorCount = 0;
        this.listLayer.addChild(view);
        this.running = true;
        new Thread(this).start();
    }

    /**
     * Another screen may have taken the shared SceneView; this puts it back in listLayer with this
     * screen's size and rescales TileLoader to match.
     */
    public final void restoreView() {
        SceneView sv = SceneView.getInstance();
        if (sv.getScreen() != this) {
            sv.setBounds(0, 0, this.viewWidth, this.viewHeight);
            TileLoader.setScale(0, 0, this.viewWidth, this.viewHeight);
            sv.container = this.listLayer;
        }
    }

    public final void paintContent(Graphics graphics) {
        try {
            // When the status bar and a visible info panel both exist, the root layer is painted
            // directly and the tiled background drawn when the panel is enabled; otherwise the
            // base painting runs. Any Throwable from painting is handed to ErrorLog instead of
            // leaving paint.
            if (this.statusBar != null && this.infoPanel != null && ((Widget)this.infoPanel).visible) {
                this.rootLayer.paint(graphics);
                if (((Widget)this.infoPanel).enabled) {
                    this.drawTiledBackground(graphics);
                }
            } else {
                super.paintContent(graphics);
            }
            graphics.setColor(AppConfig.theme.overlayColor);
            super.paintOverlays(graphics);
        }
        catch (Throwable t) {
            ErrorLog.logger.handleError(t);
        }
    }

    public final void restartLevel() {
        super.showMessageType(0);
    }

    public final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        // Taps are ignored while a panel has locked the screen.
        if (this.locked) {
            return;
        }
        Image arrow = ImageLoader.loadCachedImage(AppConfig.textIds.cornerButton);
        // The corner buttons are squares the size of the cornerButton image at the top-left (5601)
        // and top-right (5602) of the screen.
        if (x > 0 && x < arrow.getWidth() && y > 0 && y < arrow.getHeight() && this.commandListener != null) {
            this.commandListener.notifyCommand(this, 5601);
            return;
        }
        if (x < this.getWidth() && x > this.getWidth() - arrow.getWidth() && y > 0 && y < arrow.getHeight() && this.commandListener != null) {
            this.commandListener.notifyCommand(this, 5602);
            return;
        }
        super.pointerPressed(x, y);
    }

    public final void clearOverlays() {
        super.clearOverlays();
    }

    public final void enableRepaint() {
        super.enableRepaint();
        if (this.commandListener != null) {
            this.commandListener.notifyCommand(this, 38);
        }
    }

    /**
     * Soft keys are dropped here because they arrive through onCommand; the back key becomes
     * command -116, and every other key goes to the base handler.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode != AppConfig.theme.leftSoftKey && keyCode != AppConfig.theme.rightSoftKey) {
            if (keyCode == AppConfig.theme.backKey) {
                this.commandListener.notifyCommand(this, -116);
            } else {
                super.keyPressed(keyCode);
            }
        }
    }

    public final void keyRepeated(int keyCode) {
        this.openPopup(keyCode);
    }

    /**
     * Clears the flag without notifying; the thread sees it after its current 40 ms wait and then
     * waits until the next notify.
     */
    public final void keyReleased(int keyCode) {
        this.keyHeld = false;
    }

    /**
     * Clears running and wakes the thread under the lock so it leaves its wait and exits; a second
     * call does nothing.
     */
    public final void stopThread() {
        if (this.running) {
            this.running = false;
            Object object = this.lock;
            synchronized (object) {
                this.keyHeld = false;
                this.lock.notify();
            }
        }
    }

    /**
     * Each wake-up, whether from notify or the 40 ms timeout, replays heldKey through
     * BaseScreen.keyPressed, bypassing this class's soft-key and back-key filter. An
     * InterruptedException is printed and the loop carries on.
     */
    public final void run() {
        while (this.running) {
            try {
                Object object = this.lock;
                synchronized (object) {
                    if (!this.keyHeld) {
                        this.lock.wait();
                    } else {
                        this.lock.wait(40L);
                    }
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (this.running) {
                super.keyPressed(this.heldKey);
            }
        }
    }

    private boolean openPopup(int keyCode) {
        // Only negative key codes, while no key is already held, can start a repeat, and only game
        // actions 1, 2, 5 and 6 do so; heldKey is stored before the action is checked.
        if (keyCode < 0 && !this.keyHeld) {
            this.heldKey = keyCode;
            int action = this.getGameAction(keyCode);
            if (action == 1 || action == 5 || action == 2 || action == 6) {
                Object object = this.lock;
                synchronized (object) {
                    this.keyHeld = true;
                    this.lock.notify();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Soft-key Commands are turned back into soft-key presses so the base key handling treats them
     * the same as the hardware keys.
     */
    public final void onCommand(Command cmd, Displayable display) {
        if (cmd == this.leftCommand) {
            super.keyPressed(AppConfig.theme.leftSoftKey);
            return;
        }
        if (cmd == this.rightCommand) {
            super.keyPressed(AppConfig.theme.rightSoftKey);
            return;
        }
        super.onCommand(cmd, display);
    }
}
