/*
 * Animates a progress indicator. start launches a thread that advances frame through 1, 2, 3, 0
 * every interval milliseconds and asks for a repaint, and paint draws a fixed icon followed by
 * frame arcs. stop clears running and wakes the thread's timed wait on lock, so the thread leaves
 * its loop without waiting out the interval. start and stop are synchronized on the spinner, and
 * the static accessors give the thread its fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spinner extends Widget
{
    /**
     * Loop flag the thread reads through isRunning; cleared by stop.
     */
    private boolean running = false;
    private Thread thread = null;
    /**
     * Milliseconds the thread waits between frames.
     */
    private long interval = 300L;
    /**
     * Monitor for the thread's timed wait; stop notifies it to end the wait early.
     */
    private Object lock = new Object();
    /**
     * Number of arcs drawn, from 0 to 3.
     */
    private int frame = 0;
    
    public final void paint(final Graphics graphics) {
        this.drawFrame(graphics, true, 0, 0, ((Widget)this).width, ((Widget)this).height);
    }
    
    /**
     * Acts only while running with a thread; the thread itself ends once its wait returns and the
     * loop sees running false.
     */
    public final synchronized void stop() {
        if (this.running && this.thread != null) {
            this.running = false;
            synchronized (this.lock) {
                this.lock.notify();
            }
            this.thread = null;
        }
    }
    
    /**
     * Does nothing while already running or while a thread is still referenced.
     */
    public final synchronized void start() {
        if (this.running || this.thread != null) {
            return;
        }
        this.running = true;
        this.thread = new Thread() {
            private final Spinner spinner;
            
            {
                spinner = Spinner.this;
            }

            @Override
            public final void run() {
                // Begins at 0, so the first frame shown has one arc.
                Spinner.setFrame(this.spinner, 0);
                // advance the animation frame until stopped
                while (Spinner.isRunning(this.spinner)) {
                    try {
                        Spinner.setFrame(this.spinner, (Spinner.getFrame(this.spinner) + 1) % 4);
                        this.spinner.notifyChanged();
                        synchronized (Spinner.getLock(this.spinner)) {
                            Spinner.getLock(this.spinner).wait(Spinner.getInterval(this.spinner));
                        }
                    }
                    catch (Throwable t) {
                        // Any failure, including an interrupted wait, is logged and ends the
                        // animation.
                        ErrorLog.logger.handleError(t);
                        return;
                    }
                }
            }
        };
        this.thread.start();
    }
    
    /**
     * Draws within width by height: diagonal and vertical lines at both upper corners, a small
     * centered square, a stem from y = width down to height - width/2, and a base strip width/2
     * tall. Example with width 8 and height 30: the square is 2 by 2 at (3,3), the stem 2 by 18 at
     * (3,8) and the base 6 by 4 at (1,26).
     */
    private static void drawIcon(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.translate(x, y);
        graphics.drawLine(width / 4, 0, 0, width / 4);
        graphics.drawLine(0, width / 4 + 1, 0, width / 4 + width / 2);
        graphics.drawLine(width - 1 - width / 4, 0, width - 1, width / 4);
        graphics.drawLine(width - 1, width / 4 + 1, width - 1, width / 4 + width / 2);
        final int insetX = width * 3 / 8;
        final int insetY = width * 3 / 8;
        graphics.fillRect(insetX, insetY, width - 2 * insetX, width - 2 * insetY);
        graphics.fillRect(insetX, width, width - 2 * insetX, height - width - width / 2);
        final int baseInset = width / 8;
        graphics.fillRect(baseInset, height - width / 2, width - 2 * baseInset, width / 2);
        graphics.translate(-x, -y);
    }
    
    /**
     * Clears the area to white, then draws in black the icon at three quarters of the height,
     * vertically centered, and one 90-degree arc per frame. iconWidth is a quarter of width
     * rounded down to a multiple of 4: width 40 gives 10, then 8. Arc sizes are width/5, 2·width/5
     * and 3·width/5, facing right from x = width/5, or facing left against the right edge.
     */
    private void drawFrame(final Graphics graphics, final boolean facingRight, final int x, final int y, final int width, final int height) {
        final int frame = this.frame;
        graphics.translate(x, y);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0, 0, 0);
        final int iconHeight = height * 3 / 4;
        final int iconWidth = width / 4 / 4 * 4;
        drawIcon(graphics, iconWidth / 2, (height - iconHeight) / 2, iconWidth, iconHeight);
        final int step = width / 5;
        final int firstSize = width / 5;
        final int[] sizes = { firstSize, firstSize + step, firstSize + 2 * step };
        // one arc per frame, each larger than the previous
        for (int i = 0; i < frame; ++i) {
            final int arcY = height / 2 - sizes[i] / 2;
            if (facingRight) {
                graphics.drawArc(step, arcY, sizes[i], sizes[i], -45, 90);
            }
            else {
                graphics.drawArc(width - sizes[i], arcY, sizes[i], sizes[i], 135, 90);
            }
        }
        graphics.translate(-x, -y);
    }
    
    /**
     * Static accessors for the animation thread; setFrame returns the value it stored.
     */
    public static int setFrame(final Spinner spinner, final int frame) {
        return spinner.frame = frame;
    }
    
    public static boolean isRunning(final Spinner spinner) {
        return spinner.running;
    }
    
    public static int getFrame(final Spinner spinner) {
        return spinner.frame;
    }
    
    public static Object getLock(final Spinner spinner) {
        return spinner.lock;
    }
    
    public static long getInterval(final Spinner spinner) {
        return spinner.interval;
    }
}
