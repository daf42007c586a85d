/*
 * Single-line text widget. setText stores a caption cut to 20 characters. paint draws it
 * vertically centred, starting at the left edge from getTextX, and shows only its tail when it is
 * wider than the current screen configuration allows.
 */
package control;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import localres.ResourceConfig;

// 标签控件

public final class Label extends Widget {
    protected int margin = 2;
     protected String szText = ""; 
    protected Font labelFont = Font.getDefaultFont();

    public Label(String title) {
        super(title);
        super.setLineHeight(labelFont.getHeight() + 4);
      
    }
   

    /**
     * A 25-character string is stored as its first 20, and the stored text is returned.
     */
    public final String setText(String text) {
        if(text.length() > 20) {
            szText = text.substring(0, 20);
        } else {
            szText = text;
        }
        return szText;
    }

    public final String getText() {
        return szText;
    }
    

   
    public final void paint(Graphics g)   {   
        int oldColor = g.getColor();                          // 保存现场，操作，恢复现场
        Font oldFont = g.getFont();
        int textX = getTextX();
        int textY;      
      
        // Centres the font height in the widget height, then shifts the text 2 pixels up, not at
        // all, or 5 pixels down, depending on the screen configuration.
        if(ResourceConfig.is128){
        	 textY = posY +(this.getHeight2()-labelFont.getHeight())/2 -2; //控制字符位置
        }else if(ResourceConfig.is176){
            textY = posY +(this.getHeight2()-labelFont.getHeight())/2 ; //控制字符位置
        }else{
            textY = posY +(this.getHeight2()-labelFont.getHeight())/2 +5; //控制字符位置
        }
      
       
        g.setColor(color);
        g.setFont(font);
        int x=0;
        // Widest text, in pixels, that the label may draw on each screen configuration.
        if(ResourceConfig.is128){
        	x=92;
         }else if(ResourceConfig.is176){
      	  x=123;
         }else{
        	 x=170;
         }
        if(labelFont.stringWidth(szText) > x) {
            int charIndex = szText.length();
            // Drops leading characters until the rest is narrower than x, so the end of an
            // over-long caption stays visible.
            for(int i = 0; i < charIndex; i++) {                              //控制显示字符的个数
                if(labelFont.substringWidth(szText, i, charIndex - i) < x) {
                    g.drawString(szText.substring(i), textX, textY, 
                        Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
        } else {
            g.drawString(szText, textX, textY, 
              Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
       
    }

   
   /**
    * With posX 0 on the 128 configuration this gives 0 + 2 + 4 + 2 + 17 = 25.
    */
   public final int getTextX() {
      if(ResourceConfig.is128){
    	  return posX + margin + 4+margin +17; //控制字符位置
       }else if(ResourceConfig.is176){
     	  return  posX + margin + 4+margin + 27; //控制字符位置  
       }else{
     	  return  posX + margin + 4+margin + 40; //控制字符位置 
        }
       
   } 
}
