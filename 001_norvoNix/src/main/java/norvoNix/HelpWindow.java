/*
 * Shows a paged help screen in which each page is a PNG resource chosen by the current page index.
 * Painting loads that page's image, centers it, then draws the title bar, page indicator and
 * command bar over it through ScreenPainter. Key handling changes the page index and asks
 * Navigator for a repaint, so the new image appears on the next paint.
 */
package norvoNix;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import localres.ResourceConfig;
import wnd.Window;
import wnd.WindowHost;

public final class HelpWindow extends Window {
    private String[] shortHelpPaths = {
        "/res/help/help1.png",
        "/res/help/help2.png",
        "/res/help/help3.png",
        "/res/help/help4.png"
    };
    private String[] fullHelpPaths = {
        "/res/help/help1.png",
        "/res/help/help2.png",
        "/res/help/help3.png",
        "/res/help/help4.png",
        "/res/help/help5.png"
    };
    private String[] helpPaths;
    private Image image = null;
    private int page = 0;

    public HelpWindow(String title, WindowHost parent) {
        super(title, parent);
        // When ResourceConfig.soundMissing is set, the four-entry list is used, so the fifth image
        // is never shown.
        helpPaths = ResourceConfig.soundMissing ? shortHelpPaths : fullHelpPaths;
    }

    protected final void paint(Graphics g) {
        drawPage(g);
        drawOverlay(g);
        drawFrame(g);
    }

    public final void drawPage(Graphics g) {
        loadImage();
        // Center the page image, clamping to the top-left corner when it is larger than the area
        int marginX = (getAreaWidth() - this.image.getWidth()) / 2;
        int marginY = (getAreaHeight() - this.image.getHeight()) / 2;
        if (marginX <= 0) {
            marginX = 0;
        }

        if (marginY <= 0) {
            marginY = 0;
        }

        g.drawImage(this.image, marginX, marginY, 0);
    }

    /**
     * Creates a new image from the current page's path on every call, so each paint decodes the
     * PNG again. An IOException only prints a message.
     */
    private void loadImage() {
        if (this.image != null) {
            this.image = null;
        }

        try {
            this.image = Image.createImage(helpPaths[page]);
        } catch (IOException e) {
            System.out.print("Load help image error");
        }
    }

    public final void drawOverlay(Graphics g) {
        ScreenPainter.drawTitleBar(g);
        ScreenPainter.drawPageIndicator(g, page);
    }

    public final void drawFrame(Graphics g) {
        ScreenPainter.drawCommandBar(g);
    }

    public final boolean handleKey(int keyCode) {
        switch (keyCode) {
            // Steps back one page, clamped at 0; on the first page the index stays 0, yet it still
            // repaints and reports the key as handled.
            case 1:
                page--;
                if (page < 0) {
                    page = 0;
                }

                Navigator.requestRepaint();
                return true;
            // Steps forward one page, clamped at the last index: with five pages, page 4 stays 4.
            case 6:
                page++;
                if (page > helpPaths.length - 1) {
                    page = helpPaths.length - 1;
                }

                Navigator.requestRepaint();
                return true;
            case 911:
                // Advance and wrap around to the first page
                page++;
                // With four pages, page 3 goes to 4, which is past the end, so it becomes 0.
                if (page > helpPaths.length - 1) {
                    page = 0;
                }

                Navigator.requestRepaint();
                return true;
            // Returning false leaves any other key code unhandled by this window.
            default:
                return false;
        }
    }

    /**
     * Only the index is reset; no repaint is requested here.
     */
    public final void resetPage() {
        this.page = 0;
    }

    public final void closeHelp() {
        handleCommand("return");
        // System.gc is only a request that the VM may ignore.
        System.gc();
    }
}
