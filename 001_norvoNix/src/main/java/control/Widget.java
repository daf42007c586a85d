/*
 * Base class that holds a control's bounds, line height, drawing colour and font; subclasses
 * override the empty paint. setBounds sets position and size together and copies y into the public
 * top field.
 */
package control;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Widget {
   

    protected int posX = 0;
    protected int posY = 0;
    public int top = 0; // posY, for the windows that place things beside a control
    protected int width = 0;
    protected int height = 0;
    /**
     * Holds the default font height until setLineHeight replaces it.
     */
    protected int lineHeight = Font.getDefaultFont().getHeight(); // 行高

    protected int color = 0x000000;
    protected Font font = Font.getDefaultFont();

    public Widget(String title) {
        
    }
public void paint(Graphics g){
        
    }
    
  
    public final void setBounds(int x, int y, int w, int h) {
        posX = x;
        posY = y;
        top = y;
        width = w;
        height = h;
    }

   
 
  
    public final int setLineHeight(int h) {
        lineHeight = h;
        return h;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight2() {
        return height;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

  
  

}
