package unnamed;

/**
 * Callback for each route segment between two nodes and for plain positions; any method may throw.
 */
public interface SegmentVisitor {
    void visit(TxNode from, TxNode to, int index) throws Exception;

    void visit(TxNode from, TxNode to, int index, boolean flag) throws Exception;

    void update(int x, int y) throws Exception;
}
