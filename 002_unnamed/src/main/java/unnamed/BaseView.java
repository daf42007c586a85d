/*
 * Base for full-width views: the constructor centres the view horizontally and builds its layout,
 * paint draws the frame and children in view-local coordinates, and showing or hiding starts or
 * stops a scheduler entry when autoRefresh is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseView extends Component implements Lifecycle {
    private TimerQueue scheduler;
    public int itemSpacing = 5;
    public int itemHeight = 7;
    private int refreshSeconds = 1;
    public boolean autoRefresh = false;

    public BaseView() {
        visible = false;
        scheduler = TimerQueue.getInstance();
        width = AppConfig.displayInfo.contentWidth;
        left = (AppConfig.displayInfo.screenWidth - width) >> 1;
        // Called from the constructor, so a subclass's override runs before that subclass's own
        // field initializers.
        initLayout();
    }

    public abstract void initLayout();

    public final void paint(Graphics g) {
        g.translate(left, top);
        paintFrame(g);
        super.paint(g);
        g.translate(-left, -top);
    }

    public final void awaitMillis(long elapsedMs) throws Exception {
    }

    public final void onShow() {
        super.onShow();
        if (autoRefresh) {
            scheduler.schedule(this, refreshSeconds * 1000);
        }
    }

    public final void onHide() {
        super.onHide();
        if (autoRefresh) {
            scheduler.cancel(this);
        }
    }

    public final void cancel() throws Exception {
        onHide();
    }
}
