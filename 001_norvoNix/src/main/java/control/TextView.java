/*
 * Draws either a block of wrapped, centred text or a list of dictionary entries taken from a
 * DictItem. In the list, the selected entry gets a marker image and scrolls sideways when it is
 * wider than the widget. The multiLine flag picks the mode in paint: text mode needs setText, and
 * list mode needs setSource, since paintItem draws nothing until a source is set. Scrolling is
 * shared between the painting thread and a worker started from paintItem. The worker advances the
 * volatile scrollOffset every half second and asks the host Listener to refresh, while paintItem
 * reads the offset to choose which slice of the selected text to draw.
 */
package control;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import dictData.DictEntry;
import dictData.DictItem;
import localres.ResourceConfig;
import wnd.Listener;
import norvoNix.TextPainter;

// 单词解释控件
public class TextView extends Widget implements Runnable {
    protected Font measureFont= Font.getDefaultFont();
    protected int topPad = 2;  // 首行空出
   protected int offsetY = 7;
   private Listener host;
   /**
    * Shared with the scroll thread. scrollOffset is the index of the first character drawn for the
    * selected entry. scrolling stays true while a scroll thread runs, which stops paintItem from
    * starting a second one.
    */
   volatile int  scrollOffset = 0;
   volatile boolean  scrolling = false;
   protected String text;
   protected Vector lines;
   protected Font lineFont = Font.getDefaultFont();

   protected Font itemFont = Font.getDefaultFont();

    
   protected boolean multiLine = false;
   protected DictItem source = null;
   /**
    * Loaded once for the whole class; if loading fails it stays null and entries are drawn without
    * a marker.
    */
   private static Image markerImage = null;
   
   /**
    * Top of the last marker drawn, updated each time the selected entry is painted.
    */
   public int markerY = 0;
   public TextView(String caption, Listener ws) {
        super(caption);
        host = ws;
        
         if (markerImage == null) {
             try {
             // 读取小点图片文件
            markerImage = Image.createImage(ResourceConfig.getImagePath(ResourceConfig.selectedIndex));
         } catch (Exception e) {
        }
      }
   }
   
   public  final void setSource(DictItem src) {
      source = src;
    }
   
   public final void paint(Graphics g) {
      if (multiLine) {
         paintLines(g);
      } else {
         paintItem(g);
      }
   }
   
   public final void paintLines(Graphics g) {
      // Rewraps on every paint, so changes to the text take effect here too.
      layoutLines();
      int oldColor = g.getColor();
      Font oldFont = g.getFont();
      // The block is centred vertically: with height 100, a 16-pixel font and 3 lines, drawing
      // starts at posY + 26. The horizontal centre is half the width, measured from 0 rather than
      // from posX.
      int textX = width / 2;
      int textY =posY +(height -lineFont.getHeight() * lines.size())/2;
      for (int i = 0; i < lines.size(); i++) {
         g.drawString((String) lines.elementAt(i),
            textX, textY, Graphics.TOP | Graphics.HCENTER); // 横向置中
         textY += lineFont.getHeight();
      }
      g.setColor(oldColor);
      g.setFont(oldFont);
  }
   
   public final void paintItem(Graphics g) {
      if( source == null) {
         return;
      }
      try {
          // The width limit is the widget width less four pads, i.e. 8 pixels. A wider current
          // entry starts a scroll thread only when none is running and the offset is back at 0;
          // text that fits resets the offset.
          if(itemFont.stringWidth(source.getCurrentEntry().getText())
             >= this.getWidth() -topPad *4) {
             if(!this.scrolling) 
             if(scrollOffset == 0)
            {  
               Thread tszscrolthread = new Thread(this);// 动态新建线程
               tszscrolthread.start();
               scrolling = true;
            }
          } else {
             scrollOffset = 0;
          }
      } catch (Exception e){}
      int oldColor = g.getColor();
      Font oldFont = g.getFont();
      g.setFont(itemFont);
      int textX = this.posX + this.topPad * 2+2 ; //绘制界面加空格
      
      int textY;
      if(ResourceConfig.is128){
         textY = posY + this.topPad * 2+offsetY -15;
      }else if(ResourceConfig.is176){
    	  textY = posY + this.topPad * 2+offsetY -8;
       }else{
    	   textY = posY + this.topPad * 2+offsetY ;
    	   
       }
      int lineHeight;
      if(ResourceConfig.is128){
    	  lineHeight=itemFont.getHeight()+1;
      }else if(ResourceConfig.is176){
    	  lineHeight=itemFont.getHeight()+3;
       }else{
    	  lineHeight=itemFont.getHeight()+2;
       }
      DictEntry src;
      int x = 0;
      int drawn = 0;  // 已绘制的行数
      // Draws entries from the first visible index until getEntry returns null or
      // ResourceConfig.lineIndex rows have been drawn.
      for (x = source.getFirstIndex(); ; x++) {
         String str;
         src = source.getEntry(x);
         if(src == null) {
            break;
         }
         str = src.getText().replace('_', ' ');
        
     // The selected entry uses the foreground colour and a marker whose vertical offset depends on
     // the screen configuration and the host mode. Other entries use the colour at bgColorIndex
     // and always start at character 0.
     if(source.isSelected(x)) {
          g.setColor(ResourceConfig.getColor(ResourceConfig.fgColorIndex));
          if(markerImage != null) {
        	  if(ResourceConfig.is128){
                  g.drawRegion(markerImage,
                      0, 0, markerImage.getWidth(),
                      markerImage.getHeight(), Sprite.TRANS_NONE,
                      posX + topPad  ,textY+1, 0);
                      markerY = textY -1;
        	  }else{ 
              if(host.getMode() == 0) {
                 g.drawRegion(markerImage,
                      0, 0, markerImage.getWidth(),
                      markerImage.getHeight(), Sprite.TRANS_NONE,
                      posX + topPad  ,textY-2, 0);
                      markerY = textY -2;
              } else {
                 g.drawRegion(markerImage,
                      0, 0, markerImage.getWidth(),
                      markerImage.getHeight(), Sprite.TRANS_NONE,
                      posX + topPad  ,textY-1, 0);
                      markerY = textY -1;
              }
           }}
          // A scrollOffset at or past the text length is reset to 0 here; run() wraps it to 0
          // once it reaches length - 1.
          int off = scrollOffset;
          if(off >= str.length()) {
             off = 0;
             scrollOffset = 0;
          }
          // m counts how many characters from off fit in the width limit, so off + m never passes
          // the end of the string.
          int m= measureFit(
              str.substring(off), this.itemFont, 
              this.getWidth() - topPad * 4, false);
          // While scrolling, the visible window starts at off; otherwise the text is drawn from
          // its start even if off is non-zero.
          if(this.scrolling) { 
             TextPainter.drawText(g, this.itemFont,
               str.substring(off, off + m), textX, textY);
          } else {
             TextPainter.drawText(g, this.itemFont, str.substring(0, m), textX, textY);
          }
        } else {
           g.setColor(ResourceConfig.getColor(ResourceConfig.bgColorIndex));
           int m= measureFit(
              str, this.itemFont, this.getWidth() - topPad * 4, false);
           TextPainter.drawText(g, this.itemFont, str.substring(0, m), textX, textY);
        }
        textY += lineHeight;
        drawn++;
        if(drawn >= ResourceConfig.lineIndex) {
           break;
        }
     }
     g.setColor(oldColor);
     g.setFont(oldFont);
     
    }
   
   
   public final void setMultiLine(boolean isMultiLine) {
      this.multiLine = isMultiLine;
   }
     
    public final void setText(String newText) {
        text = newText;
        layoutLines();
   }
     
   /**
    * Wraps text by repeatedly taking the prefix that measureFit allows, storing a prefix that ends
    * in a newline without it. The loop stops when the remainder is empty, and that empty remainder
    * is added as a final line, so "ab" that fits becomes "ab" then "". Null or empty text leaves
    * the previous lines untouched.
    */
   public final void layoutLines() {
      if(text== null || text.length() == 0) {
         return;
      }
      if(lines == null) {
         lines = new Vector();
      } else {
         lines.removeAllElements();
      }
      String part;
      for(part = text; ; ) {
         int fit = measureFit(part, this.lineFont, this.getWidth(), false);
         if(fit == 0) {
            lines.addElement(part);
            break;
         }
         if(part.charAt(fit -1) == '\n') {
            lines.addElement(part.substring(0, fit -1));
         } else {
            lines.addElement(part.substring(0, fit));
         }
         part = part.substring(fit, part.length());
      }
   } 
   
   /**
    * Returns how many leading characters of str to take for a row of the given pixel width. At a
    * newline it returns the count up to and including it, or 1 if the newline comes first.
    * Exceeding the width at index x returns x, or 1 when x is 0, so each call consumes at least
    * one character. A string that fits returns its length, and an empty one returns 0. For
    * example, with 6-pixel characters and width 20 the fourth character brings the total to 24, so
    * 3 is returned. With bf set, the cut moves back to just after the last character below '0' or
    * above 128.
    */
   public static final int measureFit(String str, Font attr, 
      int width, boolean bf) {
      int total = 0;
      int lastSpace = 0;
      for(int x = 0; x < str.length(); x++) {
         if(str.charAt(x) == '\n') {
            return (x==0) ? lastSpace +1 : lastSpace +2;
         }
     if( (total += attr.charWidth(str.charAt(x))) >
            width) {
            if(bf) {
         
        for(int y = lastSpace; y >= 0; y--) {
               if(str.charAt(y) < '0' || str.charAt(y) > 128) {
                  lastSpace = y;
                  break;
               }
            }
         }
            return lastSpace +1;
         }
         lastSpace = x;
      }
      if(str.length()>0){
      return (str.length());
      }
      return (0);
   }
   public final void run() { // 必须实现 
      // Each pass first checks whether the current entry now fits; if so, it stops scrolling,
      // resets the offset and ends the thread.
      for(;;) {
          if(!(itemFont.stringWidth(source.getCurrentEntry().getText())
             >= this.getWidth() -topPad *4)){
                scrolling = false;     
                scrollOffset = 0;
        return; 
          }
      if(host.isShowing(this)) {
      try {
            // Every 500 ms the offset advances by one and wraps to 0 at length - 1. Exceptions
            // from sleep or refresh are ignored and the loop carries on.
            Thread.sleep(500);
            scrollOffset ++;
            if(scrollOffset >=  source.getCurrentEntry().getText().length() -1) {
               scrollOffset = 0;
            }
            host.refresh();
         } catch ( Exception ie) {}
         continue;
      } else {   
        scrolling = false; 
          scrollOffset = 0;
         break;
      }     
   }
  }
}
