package unnamed;

/**
 * Callback receiving an integer result.
 */
public interface IntCallback {
    /**
     * Called with the integer result.
     */
    void onResult(int value);
}
