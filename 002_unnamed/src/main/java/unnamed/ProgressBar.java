package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modal percentage bar centred on screen, with an optional image and label above it and a thread
 * that animates progress every 750 ms.
 */
public final class ProgressBar extends Component implements Runnable {
    private boolean running;
    public int targetPercent;
    private int progress;
    public static final int[] DELAY_STEPS = {1000, 6000, 400, 3000};
    private Thread animThread;
    private int stepTime;
    public int speed;
    private int startProgress;
    private int tick;
    private Object lock;
    private static Image barImage;
    private static Image emptyBarImage;
    private ScrollTextItem labelItem;
    private ScrollTextItem imageItem;
    private int cursorY;
    /** Priority the animation thread gets when start makes it. */
    private int priority = Thread.NORM_PRIORITY;

    public ProgressBar() {
        this("");
    }

    private ProgressBar(String label) {
        this(label, null);
    }

    public ProgressBar(String label, Image img) {
        running = false;
        targetPercent = 96;
        progress = 0;
        animThread = null;
        lock = new Object();
        width = AppConfig.layout.progressWidth;
        left = AppConfig.layout.screenWidth - width >> 1;
        cursorY = 2;
        anchor = 6;
        barImage = ImageLoader.loadCachedImage(AppConfig.images.barImageId);
        emptyBarImage = ImageLoader.loadCachedImage(AppConfig.images.emptyBarImageId);

        if (img != null) {
            imageItem = new ScrollTextItem(img);
            imageItem.top = cursorY;
            imageItem.left = (width - imageItem.width) / 2;
            addChild(imageItem);
            // Adds top again on top of cursorY, so the offset below the image is counted twice.
            cursorY += imageItem.top + imageItem.height + 2;
        }
        if (label == null) {
            label = "";
        }
        if (label.length() > 0) {
            labelItem = new ScrollTextItem(label);
            labelItem.setAnchor(7);
            int labelWidth = labelItem.width;
            // A label wider than the bar widens the box if it still fits within 8 px of the screen
            // width; otherwise it wraps at width minus 4.
            if (labelWidth > width) {
                if (labelWidth <= AppConfig.layout.screenWidth - 8) {
                    width = labelWidth + 4;
                } else {
                    labelItem = new ScrollTextItem(label, 7, width - 4);
                    labelItem.alignment = 2;
                }
                left = AppConfig.layout.screenWidth - width >> 1;
            }

            labelItem.top = cursorY;
            labelItem.left = (width - labelItem.width) / 2;
            addChild(labelItem);
            cursorY += labelItem.height;
        }

        // Seven pixels of padding beneath the bar; the configured progressHeight is a minimum.
        int totalHeight = cursorY + barImage.getHeight();
        totalHeight += 7;
        height = AppConfig.layout.progressHeight;
        if (totalHeight > height) {
            height = totalHeight;
        }
        top = AppConfig.layout.screenHeight - height >> 1;
        visible = false;
        setBounds(left, top, width, height);
    }

    /**
     * Synchronized with stop so at most one animation thread exists; calling start again while
     * running does nothing.
     */
    public final synchronized void start() {
        if (null == animThread) {
            running = true;
            progress = 0;
            animThread = new Thread(this);
            animThread.setPriority(priority);
            animThread.start();
        }
    }

    public final void run() {
        try {
            while (running) {
                notifyChanged();
                try {
                    synchronized (lock) {
                        lock.wait(750);
                    }
                } catch (Exception e) {
                    // An interrupt ends the thread without resetting animThread; stop still
                    // handles it as running.
                    return;
                }

                // Without reported progress, advance by the estimated step, then creep toward the target
                if (speed == 0) {
                    // Estimated mode: jumps by stepTime until 33%, then adds 1% every second tick
                    // (about 1.5 s) until targetPercent (96 by default).
                    if (progress < 33) {
                        progress += stepTime;
                        continue;
                    }
                    ++tick;
                    if (tick < 2) {
                        continue;
                    }
                    tick = 0;
                    if (progress < targetPercent) {
                        ++progress;
                    }
                    continue;
                }

                // Reported mode scales speed over the remaining range; from 20%, speed 50 gives 20
                // + 50*80/100 = 60%.
                if (startProgress == 0) {
                    startProgress = progress;
                }
                if (progress < targetPercent) {
                    progress = startProgress + speed * (100 - startProgress) / 100;
                }
            }

        } catch (Throwable t) {
            ErrorLog.logger.handleError(t);
        }
    }

    public final void unfocus() {
        super.unfocus();
        stop();
    }

    public final synchronized void stop() {
        if (animThread == null) {
            return;
        }
        running = false;
        if (animThread != null) {
            synchronized (lock) {
                lock.notify();
            }
            // Progress resets so the next start begins from an empty bar.
            progress = 0;
            animThread = null;
        }
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void setStepTime(int step) {
        speed = 0;
        // Example: step 2475 gives 10% per 750 ms tick; a step of 0 throws ArithmeticException.
        stepTime = 24750 / step;
    }

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(left, top, width, height);
        g.setColor(0);
        g.drawRect(left, top, width - 1, height - 1);
        // The bar is always 100 px wide, one image column per percent, centred in the box.
        int x = left + (width - 100 >> 1);
        int y = top + (height + cursorY - barImage.getHeight() >> 1);

        for (int i = 0; i < progress; ++i) {
            g.drawImage(barImage, x + i, y, 20);
        }

        for (int i = 0; i < 100 - progress; ++i) {
            g.drawImage(emptyBarImage, x + progress + i, y, 20);
        }

        String text = "" + progress + "%";
        g.setFont(AppConfig.layout.fonts[6]);
        int textWidth = AppConfig.getFont(6).stringWidth(text);
        g.setColor(0);
        g.drawString(text, left + (width - textWidth) / 2, top + (height - AppConfig.getFont(anchor).getHeight() + cursorY) / 2, 20);
        g.translate(left, top);
        super.paint(g);
        g.translate(-left, -top);
    }
}
