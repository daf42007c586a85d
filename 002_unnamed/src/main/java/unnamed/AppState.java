package unnamed;

/**
 * State of the application as a whole.
 */
public final class AppState {
    /**
     * Set by NavigationScreen when Back is pressed with the navigation screens gone, as it hands
     * the key to its parent to go back to the home screen. Nothing reads it so far.
     */
    public static boolean returningHome;

    private AppState() {
    }
}
