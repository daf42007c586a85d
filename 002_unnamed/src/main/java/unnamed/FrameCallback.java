package unnamed;

/**
 * Callback for each frame, receiving the screen and an integer value.
 */
public interface FrameCallback {
    void onFrame(BaseScreen screen, int value);
}
