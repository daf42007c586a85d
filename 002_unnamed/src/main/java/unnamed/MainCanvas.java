package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that shows one BaseScreen at a time and defers its commands until the first paint after a
 * screen switch.
 */
public final class MainCanvas extends Canvas implements ScreenView, CommandListener {
    public BaseScreen screen;
    private Vector pendingCommands;
    private boolean commandsAttached;
    private Object commandLock;

    public MainCanvas() {
        pendingCommands = new Vector();
        commandsAttached = false;
        commandLock = new Object();
        setCommandListener(this);
    }

    public final void paint(Graphics g) {
        BaseScreen s = screen;
        if (s == null) return;

        s.paintContent(g);
        // Commands are attached only once content has painted; pendingCommands mirrors what the
        // screen should show, even while detached.
        if (!commandsAttached) {
            synchronized (commandLock) {
                int i = 0;
                while (true) {
                    if (i >= pendingCommands.size()) {
                        commandsAttached = true;
                        break;
                    }
                    super.addCommand((Command) pendingCommands.elementAt(i));
                    i++;
                }
            }
        }
    }

    public final void setScreen(BaseScreen s) {
        // Setting the same screen again is a no-op, so commands are not removed and re-added.
        if (s != screen) {
            commandsAttached = false;
            if (screen != null) {
                screen.detachHost();
            }
            synchronized (commandLock) {
                int i = 0;
                while (true) {
                    if (i >= pendingCommands.size()) break;
                    // Removes whatever the old screen attached before the list is replaced; the
                    // next paint attaches the new set.
                    super.removeCommand((Command) pendingCommands.elementAt(i));
                    i++;
                }

                screen = s;
                Vector commands = s.commandList;
                // A screen with a null commandList keeps the previous screen's pending commands.
                if (commands != null) {
                    pendingCommands.removeAllElements();
                    for (int j = 0; j < commands.size(); ++j) {
                        pendingCommands.addElement(commands.elementAt(j));
                    }
                }
                screen.displayHost = this;
            }
            repaint();
        }
    }

    /**
     * These overrides keep pendingCommands in step so a later paint or switch adds or removes the
     * right set.
     */
    public final void removeCommand(Command c) {
        synchronized (commandLock) {
            pendingCommands.removeElement(c);
            if (commandsAttached) {
                super.removeCommand(c);
            }
        }
    }

    public final void addCommand(Command c) {
        synchronized (commandLock) {
            pendingCommands.addElement(c);
            if (commandsAttached) {
                super.addCommand(c);
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands and keys go straight to the screen and assume one was set; a null screen would
        // throw.
        screen.onCommand(c, d);
    }

    public final void keyPressed(int keyCode) {
        screen.keyPressed(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        screen.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        screen.keyReleased(keyCode);
    }
}
