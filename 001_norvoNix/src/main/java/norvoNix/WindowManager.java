package norvoNix;

/**
 * The name the result window uses for Navigator.
 */
public final class WindowManager extends Navigator {
}
