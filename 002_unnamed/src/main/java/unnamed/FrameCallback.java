package unnamed;

/**
 * Receives the commands of a screen: its soft keys, rows and popups send the screen and the
 * command id.
 */
public interface FrameCallback {
    void notifyCommand(BaseScreen screen, int value);
}
