/*
 * Display surface contract: adding and removing commands, size queries, and full or region
 * repaints.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface ScreenView {
   void addCommand(Command cmd);

   void removeCommand(Command cmd);

   int getWidth();

   int getHeight();

   void repaint();

   void repaint(int x, int y, int width, int height);
}
