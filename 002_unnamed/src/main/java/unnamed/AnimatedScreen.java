package unnamed;

/**
 * A screen that runs an animation of its own: RouteController.pauseRouting stops it when it is
 * the current screen (ScreenStack.currentScreen). No screen of this part is one so far.
 */
public interface AnimatedScreen {
    void stop();
}
