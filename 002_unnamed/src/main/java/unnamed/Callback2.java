package unnamed;

/**
 * Callback receiving an integer result.
 */
public interface Callback2 {
    /**
     * Called with the integer result.
     */
    void onResult(int value);
}
