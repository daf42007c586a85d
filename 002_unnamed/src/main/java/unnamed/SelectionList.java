package unnamed;

/**
 * Passes segments and a label to AudioSource; execute does nothing.
 */
public final class SelectionList extends AudioSource {

    public SelectionList(AudioSegment[] segments, String label) {
        super(segments, label);
    }

    public final void execute(int index) {

    }
}
