/*
 * Full-screen scene view that turns a held direction key into repeated presses. keyRepeated arms a
 * background thread through a shared lock. While the key is held, the thread sends the stored key
 * to the base handler about every 40 ms; otherwise it waits on the lock. keyReleased clears the
 * held flag, and stopRepeating ends the thread. Left and right soft keys are dropped from the
 * keypad but sent by their commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * 按住方向键时重复触发按键
 */
public final class KeyRepeatScreen extends BaseScreen implements Runnable {
	/**
	 * Guards the hand-off of keyHeld and wakes the repeat thread.
	 */
	private Object lock;
	/**
	 * Key code armed by openPopup and read by the repeat thread.
	 */
	private int pendingKey;
	private boolean keyHeld;
	private boolean running;
	public SceneView gameView;
	private ScrollTextItem spinnerLabel;

	public KeyRepeatScreen() {
		super(true, false);
		lock = new Object();
		pendingKey = 0;
		keyHeld = false;
		running = false;
		super.needsRedraw = false;
		final ComponentContainer listLayer = super.listLayer;
		this.gameView = SceneView.getInstance();
		this.gameView.setLayoutMode((byte) 1, SceneView.state);
		this.gameView.setBounds(0, 0, AppConfig.layout.screenWidth, AppConfig.layout.screenHeight);
		Offset.defaultWidth = AppConfig.layout.screenWidth;
		Offset.defaultHeight = AppConfig.layout.screenHeight;
		// Half of how much the view is wider than the default width; for example, 250 against 240
		// gives 5.
		Counters.pendingCount = this.gameView.width - Offset.defaultWidth >> 1;
		listLayer.addChild(this.gameView);
		final Image background = ImageLoader.loadCachedImage(AppConfig.imageIds.backgroundId);
		(this.spinnerLabel = new ScrollTextItem(background)).setVisible(false);
		this.spinnerLabel.left = (short) 5;
		this.spinnerLabel.top = (short) 4;
		listLayer.addChild(this.spinnerLabel);
		this.running = true;
		// The thread starts during construction and runs until stopRepeating.
		new Thread(this).start();
	}

	public final void setSpinnerVisible(final boolean visible) {
		this.spinnerLabel.setVisible(visible);
	}

	@Override
	public final void setOffset(final int x, final int y) {
		this.gameView.setIndicatorLevel(x, y);
	}

	@Override
	public final void clearOverlays() {
	}

	@Override
	public final void disableRepaint() {
	}

	public final void keyPressed(final int keyCode) {
		// Left and right keys reach the base class only through onCommand.
		if (keyCode == AppConfig.layout.leftKey || keyCode == AppConfig.layout.rightKey) {
			return;
		}
		super.keyPressed(keyCode);
	}

	public final void keyRepeated(final int keyCode) {
		this.openPopup(keyCode);
	}

	public final void keyReleased(final int keyCode) {
		// Cleared without the lock. The thread may send one more press when its current wait ends,
		// then waits with no timeout.
		this.keyHeld = false;
	}

	public final void stopRepeating() {
		if (this.running) {
			// running is cleared before the notify, so the woken thread exits without pressing.
			this.running = false;
			synchronized (this.lock) {
				this.keyHeld = false;
				this.lock.notify();
			}
		}
	}

	public final void run() {
		while (this.running) {
			try {
				synchronized (this.lock) {
					// Waits with no timeout while nothing is held. The 40 ms tick caps repeats at
					// about 25 per second.
					if (!this.keyHeld) {
						this.lock.wait();
					} else {
						this.lock.wait(40L);
					}
				}
			} catch (InterruptedException interruptedException) {
				interruptedException.printStackTrace();
			}
			if (this.running) {
				// Goes straight to the base handler, past this class's left/right filter.
				super.keyPressed(this.pendingKey);
			}
		}
	}

	/**
	 * Arms only for negative key codes and only when nothing is already held. Game actions 1, 5, 2
	 * and 6 are the MIDP UP, RIGHT, LEFT and DOWN. Returns true when armed.
	 */
	private boolean openPopup(final int pendingKey) {
		if (pendingKey < 0 && !this.keyHeld) {
			this.pendingKey = pendingKey;
			final int gameAction = super.getGameAction(pendingKey);
			if (gameAction == 1 || gameAction == 5 || gameAction == 2 || gameAction == 6) {
				synchronized (this.lock) {
					this.keyHeld = true;
					this.lock.notify();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public final void onCommand(final Command command, final Displayable displayable) {
		// Soft commands send the left and right key codes that keyPressed drops.
		if (command == super.leftCommand) {
			super.keyPressed(AppConfig.layout.leftKey);
			return;
		}
		if (command == super.rightCommand) {
			super.keyPressed(AppConfig.layout.rightKey);
			return;
		}
		super.onCommand(command, displayable);
	}
}
