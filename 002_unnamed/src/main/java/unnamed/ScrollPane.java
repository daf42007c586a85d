/*
 * A vertically scrolling container that creates a ScrollBar only once its content grows taller
 * than its own height. The bar is placed at the parent's right edge and added to the parent.
 * handleKey moves scrollY by a fixed step for two key actions, clamps it to the content range and
 * recomputes the bar's thumb offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollPane extends ComponentContainer {
  public ComponentContainer parent;
  public ScrollBar sb;
  private int scrollStep;
  public static int scrollBarWidth = 5;
  private static int thumbSize = 5;
  
  public int contentHeight;
  public int contentLength;
  public int trackSize;

  public boolean scrollBarCreated;
  public boolean showBorder;

  public ScrollPane(ComponentContainer parent, int left, int top, int width, int height) {
    super();
    this.scrollStep = 15;
    this.showBorder = false;
    this.active = true;
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    this.scrollBarCreated = false;
    this.parent = parent;
    this.trackSize = height;
  }

  /**
   * contentHeight comes from the child just added, not the tallest child. The bar's position is
   * the track length less two bar widths, scaled by height over content length. Example: track
   * 100, width 5, height 100 and content 200 give 90*100/200 = 45.
   */
  public final void addChild(Widget child) {
    this.contentHeight = child.top + child.height;
    this.contentLength = this.contentHeight;
    super.addChild(child);
    if(this.contentHeight > this.height) {
      if(!this.scrollBarCreated) {
        this.scrollBarCreated = true;
        this.sb = new ScrollBar(this, scrollBarWidth, thumbSize);
        this.sb.setVisible(true);
        this.sb.setBounds(this.parent.width - scrollBarWidth, this.top, scrollBarWidth, this.trackSize);
        this.sb.offset = 0;
        this.sb.position = (this.trackSize - this.sb.width * 2) * this.height / this.contentLength;
        this.parent.addChild(this.sb);
      }
      else {
        this.sb.position = (this.trackSize - this.sb.width * 2) * this.height / this.contentLength;
      }
    }
  }

  public final boolean handleKey(int keyCode) {
	  if(!this.scrollBarCreated) {
	      return false;
	    }
	    
	    int action = -1;
	    // Only negative key codes are mapped to an action. Other codes leave -1 and are ignored.
	    if(keyCode < 0) {
	      action = this.getItemAt(keyCode);
	    }
	    
	    int newOffset;
	    if(!(action == 1) && !(action == 6)) {
	    	 return false;
	    }
	    
	    int offset = this.scrollY;
	    // Action 1 scrolls up by 15 and action 6 scrolls down by 15, each only while the container
	    // has focus. Example: scrollY 10 on action 1 gives -5, which is clamped to 0.
	    if(this.container.isFocused() && action == 1 && offset > 0) {
	      newOffset = offset - this.scrollStep;
	      if(newOffset < 0) {
	        newOffset = 0;
	      }
	      
	      this.scrollY = newOffset;
	      this.updateThumb();
	      this.notifyChanged();
	      return true;
	    }
	    
	    
	    // The lower limit is contentLength minus height, so the last screen stays full.
	    if(this.container.isFocused() && action == 6 && offset < this.contentLength - this.height) {
	      newOffset = offset + this.scrollStep;
	      if(newOffset > this.contentLength - this.height) {
	        newOffset = this.contentLength - this.height;
	      }
	      
	      this.scrollY = newOffset;
	      this.updateThumb();
	      this.notifyChanged();
	      return true;
	    }
	    else {      
      return false;
	    }
  }

  public final void paint(Graphics g) {
    super.paint(g);
    if(this.container.isFocused() && this.showBorder) {
      // The value 255 as an RGB int is pure blue.
      g.setColor(255);
      g.drawLine(0, 0, this.width, 0);
      g.drawLine(this.width - 1, 0, this.width - 1, this.height);
      g.drawLine(0, this.height - 1, this.width - 1, this.height - 1);
      g.drawLine(0, 0, 0, this.height - 1);
    }
  }

  private void updateThumb() {
    if(!this.scrollBarCreated) {
      return;
    }

    // Scales scrollY onto the same track span that position uses. Example: track 100, bar width 5,
    // content 200 and scrollY 50 give 90*50/200 = 22.
    this.sb.offset = (this.trackSize - this.sb.width * 2) * this.scrollY / this.contentLength;
  }

  public final boolean isShown() {
    // Once all three flags are set, the result is true whether or not any child reports itself
    // shown.
    if(this.active && this.visible && this.enabled) 
    {
      int count = this.getChildCount();
      int i = 0;
      do {
        if(i >= count) {
          return true;
        }

        if(this.getChild(i).isShown()) {
        	return true;
        }
        ++i;
      }
      while(true);
    }
    return false;
  }
}
