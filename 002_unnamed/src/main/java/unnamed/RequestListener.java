package unnamed;

/**
 * Listener of a server request: its reply or error, a chunked reply's chunks and its end (the
 * flag), and its progress; any method may throw.
 */
public interface RequestListener {
    void visit(TxNode response, TxNode request, int status) throws Exception;

    void visit(TxNode response, TxNode request, int status, boolean ended) throws Exception;

    void update(int stage, int percent) throws Exception;
}
