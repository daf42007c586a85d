package unnamed;

/**
 * A route offered to choose from, as RouteController keeps them under its timeKey and speaks
 * their maneuvers on commands 108 and 109. Nothing stores such choices so far.
 */
public final class RouteChoice {
    public Maneuver[] maneuvers;
}
