/*
 * Sets the title of a mode 3 navigation view to a start, arrival or drive-to message, and adds a
 * turn arrow item when an image is given; other modes are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Prompt View
 * 
 */
final public class NavigationPromptView extends NavigationView {

	public NavigationPromptView() {
		super(3);
	}
  
  /** reset ui per distance to turn */
  public void announce(final int dist, final String roadName, final String descriptor, Image turn) {
     if (mode != 3) 
		return; 
     	String str;
 		if ( dist == 0) { 
 			str = "导航开始在 " + descriptor + "行驶 " + roadName;
 		} else if (roadName.length() == 0 || (roadName.charAt(0) == '0' && (roadName.length() < 2 || roadName.charAt(1) != '.'))) {
 			int idx;
 			if ((idx = descriptor.indexOf("@")) > 0) { 
 				final String coordinate = descriptor.substring(idx + 1);
 				final String prefix = descriptor.substring(0, idx);
 				str = prefix + ", " +coordinate; 			
 			} else {
 				str = descriptor;
 			}
 			str = "到达 " +str;
 		} else {
 			str = "行驶 " + roadName + " 到  "+ descriptor; 	
 		}
 	
 	if (turn != null) {
 		arrowImage = new ScrollTextItem(turn);
		addChild(arrowImage);
 	}
		setTitle(str);
  }
}
