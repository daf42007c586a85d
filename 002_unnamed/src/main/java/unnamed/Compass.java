/*
 * Draws a compass card: a dial image, eight ticks and four letter labels, all turned about the
 * dial's centre by a heading, plus a second image drawn on the point r pixels above the centre.
 * The constructor loads both images and sizes the widget from the dial. paint calls drawCompass,
 * which places each tick and label by turning a point on the upward axis through rotatePoint. The
 * heading is static, so setHeading on any instance turns every compass, and constructing a new one
 * sets it back to 0. Any exception while painting is swallowed, leaving that frame partly drawn.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Compass extends Widget {
    
    // indexes for settings array
    //0-widgets left
    //1-widgets top
    //2-widgets width
    //3-widgets height
    //5-drawing color
    //6-extra vertical offset for the labels
    
    private int[] settings = { 0, 0, 0, 0, 4910574 , 0, 9 };
    
    // shared by all instances
    
    private static int heading;

    private Image dialImage;
    private Image centerImage;
    
    public Compass(int left, int top){
        super.anchor = AppConfig.config.defaultAnchor;
        
        dialImage = ImageLoader.loadCachedImage(AppConfig.imageIds.dialImageId);
        centerImage = ImageLoader.loadCachedImage(AppConfig.imageIds.centerImageId);
        
        settings[0] = left;
        settings[1] = top;
        // Size comes from the dial image, so the drawing scales to whatever dial is loaded;
        // settings[2..3] and the Widget fields hold the same size.
        settings[2] = dialImage.getWidth();
        settings[3] = dialImage.getHeight();

        super.left = left; 
        super.top = top; 
        super.width = dialImage.getWidth(); 
        super.height = dialImage.getHeight();
        
        Compass.heading = 0;
        super.setBounds(left,top, settings[2],settings[3]);
        
    }
    
    public final void paint(Graphics g){
		try {
            drawCompass(g, settings);
		} catch (Exception ptc) {}
    }
    
    private void drawCompass(Graphics g, int[] settings) {

        // Colour is taken from settings[5], which starts at 0.
        g.setColor(settings[5]);
        g.setFont(AppConfig.getFont(anchor));
        
        g.drawImage(dialImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        // Radius is half the smaller side minus a 5 pixel margin; e.g. a 100x80 dial gives r = 35
        // and d = 17, so cardinal ticks are 8 pixels long and diagonal ones 12.
        int r = (settings[2] < settings[3] ? settings[2]/2 : settings[3]/2) - 5;
        int midx = settings[2]/2;
        int midy = settings[3]/2;
        int d = r/2; 
        Font fTextLblBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(fTextLblBold);
        int fheight = fTextLblBold.getHeight();

        // draw ticks every 45 degrees, thicker ones on the cardinal points
        drawTick(g, midx, midy, r, d/2, 0, 3);
        drawTick(g, midx, midy, r, d*3/4, 45, 1);
        drawTick(g, midx, midy, r, d/2, 90, 3);
        drawTick(g, midx, midy, r, d*3/4, 135, 1);
        drawTick(g, midx, midy, r, d/2, 180, 3);
        drawTick(g, midx, midy, r, d*3/4, 225, 1);
        drawTick(g, midx, midy, r, d/2, 270, 3);
        drawTick(g, midx, midy, r, d*3/4, 315, 1);
        
        // draw labels
        drawLabel(g, midx, midy, r, d, fheight, "N", settings, 0);  
        drawLabel(g, midx, midy, r, d, fheight, "W", settings, 90); 
        drawLabel(g, midx, midy, r, d, fheight, "S", settings, 180); 
        drawLabel(g, midx, midy, r, d, fheight, "E", settings, 270); 

        // This image is not rotated: it stays centred on the point r pixels straight above the
        // centre, whatever the heading.
        g.drawImage(centerImage, midx - (centerImage.getWidth() >> 1), 
                    midy - r - (centerImage.getHeight() >> 1), 
                    Graphics.TOP | Graphics.LEFT );
    }


    /**
     * Builds a radial segment on the upward axis, from 1 pixel inside the rim to tr pixels in,
     * turns both ends by heading + dir about the centre and strokes it width pixels thick.
     */
    private void drawTick(Graphics g, int midx, int midy, int r, int tr, int dir, int width) {
        int[] pt1 = new int[2];
        int[] pt2 = new int[2];
        
        pt1[0] = midx;
        pt1[1] = midy - r + 1;
        
        pt2[0] = midx;
        pt2[1] = midy - r + tr;
        
        rotatePoint(pt1, midx, midy, heading + dir);
        rotatePoint(pt2, midx, midy, heading + dir);
        
        drawThickLine(g, pt1[0], pt1[1], pt2[0], pt2[1], width);

    }

    /**
     * Before rotation the anchor sits on the upward axis d/2 + fheight/2 + 2 pixels inside the
     * rim; the string is then bottom-centred on it and pushed down settings[6]/2 + 6 pixels, which
     * is 10 with the default 9.
     */
    private static void drawLabel(Graphics g, int midx, int midy, int r, int d, int fheight, String s, int[] settings, int angle) 
    {
        int[] pt1 = new int[2];
        
        pt1[0] = midx;
        pt1[1] = midy - r + d/2 + fheight/2 + 2;
        
        rotatePoint(pt1, midx, midy, heading + angle);        
        
        // shift the label down by the offset setting
        g.drawString(s, pt1[0], pt1[1] + settings[6]/2 + 1 + 5, Graphics.BOTTOM | Graphics.HCENTER );

    }
    
    /**
     * Thickens by drawing width parallel one-pixel lines, shifted across the line's main
     * direction: in x for steep lines, in y for shallow ones. Offsets start at -width/2, so width
     * 3 gives -1, 0 and 1, and width 1 gives only 0.
     */
    private static void drawThickLine(Graphics g, long x0, long y0, long x1, long y1, long width) {
        if (Math.abs(y1 - y0) > Math.abs(x1 - x0)) {
            //vertical
            long minx = x0 - (width / 2);
            long maxx = x1 - (width / 2);
            for (int i = 0; i < width; i++) {
                g.drawLine((int)(minx + i), (int)y0, (int)(maxx + i), (int)y1);
            }
        } else {
            //horizontal
            long miny = y0 - (width / 2);
            long maxy = y1 - (width / 2);
            for (int i = 0; i < width; i++) {
                g.drawLine((int)x0, (int)(miny + i), (int)x1, (int)(maxy + i));
            }
        }
    }
    
    /**
     * Only a real change calls notifyChanged, so setting the same heading again requests no
     * redraw.
     */
    public final void setHeading(int pheading) {
        if(Compass.heading != pheading) {
            Compass.heading = pheading;
            notifyChanged();
        }
    }
    
    /**
     * Rotates pt in place about (mx, my): it moves the point to the origin, mixes x and y through
     * ByteUtil's scaled cosine and sine of angle, then moves it back. Ticks and labels share this
     * formula, so they turn in the same sense.
     */
    private static void rotatePoint(int[] pt, int mx, int my, int angle) {
        pt[0] -= mx;
        pt[1] -= my;
        int x = (int) (ByteUtil.cosScaled((long) pt[0], angle)) + (int) (ByteUtil.sinScaled((long)pt[1], angle));
        int y = (int) (ByteUtil.cosScaled((long) pt[1], angle)) - (int) (ByteUtil.sinScaled((long)pt[0], angle));

        pt[0] = x + mx;
        pt[1] = y + my;
    }
    
}
