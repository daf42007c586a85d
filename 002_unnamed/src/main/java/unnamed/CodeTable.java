/*
 * Builds a small table of CodeStep entries, each a delta and a bit count, chosen by mode, together
 * with a start state and signedMin. The constructor builds the mode-3 table, and after mode
 * changes, configure must be called to rebuild it.
 */
package unnamed;

public final class CodeTable {
    public int mode = 3;
    public int signedMin = 0;
    public int state = 0;
    public CodeStep[] steps;

    public CodeTable() {
        init();
    }

    private void init() {
        state = -1;
        steps = new CodeStep[3];
        for (int i = 0; i < steps.length; i++) steps[i] = new CodeStep();
        steps[0].delta = 0;
        steps[0].bits = 1;
        steps[1].delta = -1;
        steps[1].bits = 3;
        steps[2].delta = 0;
        steps[2].bits = 1;
        // Mode 3 gives -(3 >> 1) = -1, and mode 4 gives -2.
        signedMin = -(mode >> 1);
    }

    /**
     * For a mode other than 3 or 4, the current steps and state stay as they are and only
     * signedMin is recomputed; for example, mode 5 gives -2.
     */
    public final void configure() {
        if (mode == 3) {
            init();
        } else if (mode == 4) {
            steps = new CodeStep[4];
            for (int i = 0; i < steps.length; i++) steps[i] = new CodeStep();
            state = -2;
            steps[0].delta = -1;
            steps[0].bits = 2;
            steps[1].delta = -2;
            steps[1].bits = 4;
            steps[2].delta = -2;
            steps[2].bits = 4;
            steps[3].delta = -1;
            steps[3].bits = 2;
        }
        signedMin = -(mode >> 1);
    }
}
