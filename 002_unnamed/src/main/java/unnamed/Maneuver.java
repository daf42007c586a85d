package unnamed;

/**
 * One maneuver of a RouteChoice, as AudioCache.queryRoute speaks it: the kinds and prompt nodes
 * of the turn and the road it leads to, and its place on the route (distance from its start).
 */
public final class Maneuver {
    public byte type;
    public TxNode roadName;
    public byte turn;
    public TxNode exit;
    public int position;
}
