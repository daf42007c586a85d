/*
 * Paints a vertical scroll bar as raised boxes: a square up button of side width, a thumb, and a
 * square down button at the bottom. The thumb starts offset pixels below the up button and is
 * position + 1 pixels tall. Without a container the graphics are translated to left and top and
 * back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends Widget
{

    public int offset;
    public int size;
    public int position;

    public ScrollBar(ComponentContainer container, int width)
    {
        this.width = width;
        this.container = container;
        active = false;
    }

    public ScrollBar(ComponentContainer container, int width, int size)
    {
        this.width = width;
        this.container = container;
        active = false;
        this.size = size;

    }

    public final void paint(Graphics g)
    {
        int c = 14803428;
        if(container == null)
        {
            g.translate(left, top);
        }
        g.setColor(c);
        g.fillRect(0, 0, width, height);
        // For width 16, w3 is 8 and w9 is 2, giving an 8-pixel arrow from x 4 to 11.
        int w3 = width >> 1;
        int w9 = width >> 3;
        if(w9 <= 0)
        {
            w9 = 1;
        }
        //draw the top button.
        drawRaisedBox(g, 0, 0, width, width);
        drawArrow(g, w3 - 2 * w9, w3 + w9, 4 * w9, true);

        //draw the thumb.
        int ph = position + 1;
        // With height 100, width 16, offset 50 and position 40, ph is 41, but 41+50+32 exceeds
        // 100. ph becomes 18, so the thumb ends at y 83, above the down button at 84.
        if(ph + offset + width + width > height)
        {
            ph = height - offset - width - width;
        }
        drawRaisedBox(g, 0, width + offset, width, ph);

        //draw the bottom button.
        int hm = height - width;
        drawRaisedBox(g, 0, hm, width, width);
        drawArrow(g, w3 - 2 * w9, w3 - w9 + hm, 4 * w9, false);

        if(container == null)
        {
            g.translate(-left, -top);
        }
    }

    private void drawRaisedBox(Graphics gfx, int x, int y, int w, int h)
    {
        int c1 = 4210752;
        int c3 = 8421504;
        int c5 = 16777215;
        int c7 = 13947080;
        int x1 = x, y1 = y;
        int x2 = x1 + w - 1, y2 = y1 + h - 1;
        gfx.setColor(c7);
        gfx.fillRect(x1, y1, w, h);
        gfx.setColor(c1);
        gfx.drawLine(x1, y2, x2, y2);
        gfx.drawLine(x2, y1, x2, y2);
        x1++;
        y1++;
        x2--;
        y2--;
        gfx.setColor(c5);
        gfx.drawLine(x1, y1, x2, y1);
        gfx.drawLine(x1, y1, x1, y2);
        gfx.setColor(c3);
        gfx.drawLine(x2, y1, x2, y2);
        gfx.drawLine(x1, y2, x2, y2);
        // After paint() this leaves size equal to width, the height of the down button.
        size = h;
    }

    private static void drawArrow(Graphics g, int x, int y, int w, boolean up)
    {
        int dy = up ? -1 : 1;
        if(up)
        {
            y--;
        }
        g.setColor(0);
        // Each row is two pixels shorter and one pixel further right. For w 8 the rows are 8, 6, 4
        // and 2 pixels.
        for(int dw = w - 1; dw > 0; dw -= 2)
        {
            g.drawLine(x, y, x + dw, y);
            x++;
            y += dy;
        }
    }
}
