/*
 * Holds static label tables for the user interface, looked up by index.
 */
package unnamed;

/**
 * String tables for buttons, compass points, and information labels.
 */
public class UiStrings {

    /**
     * Looked up by position, so entries must not be inserted or removed. Some texts repeat:
     * "CANCEL" at 3, 43 and 49, "YES" at 18 and 51, "NO" at 19 and 52. Index 0 and 38 are empty,
     * and 45 holds a single space.
     */
    public static String[] buttonLabels = {
        "",         // 0
        "SCREEN",   // 1
        "BACK",     // 2
        "CANCEL",   // 3
        "GO",       // 4
        "HELP",     // 5
        "STOP",     // 6
        "EXIT",     // 7
        "ITEM",     // 8
        "VIEW",     // 9
        "Non-GPS",  // 10
        "PREV",     // 11
        "RETRY",    // 12
        "NAV",      // 13
        "UP",       // 14
        "DOWN",     // 15
        "CHANGE",   // 16
        "NEXT",     // 17
        "YES",      // 18
        "NO",       // 19
        "MARK",     // 20
        "DELETE",   // 21
        "NUM",      // 22
        "ALPHA",    // 23
        "MOVE MAP", //24
        "VMAP",     // 25
        "HOME",     // 26
        "OK",       // 27
        "DRIVE",    // 28
        "2D Maps",  // 29
        "3D Maps",  // 30
        "EDIT",     // 31
        "SAVE",     // 32
        "SKIP",     // 33
        "CALL",     // 34
        "SUBMIT",   // 35
        "CLOSE",    // 36
        "ACTION",   // 37
        "",         // 38
        "CONTINUE", // 39
        "PURCHASE", // 40
        "AVOID",    // 41
        "ACCEPT",   // 42
        "CANCEL",   // 43
        "OPTION",   // 44
        " ",        // 45
        "MON SUB",  // 46
        "TIME SUB", // 47
        "UNSUB",    // 48
        "CANCEL",   // 49
        "CONFIRM",  // 50
        "YES",      // 51
        "NO"        // 52
    };

    /**
     * Eight points in clockwise order from north, so each step is 45 degrees.
     */
    public static String[] compassPoints = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

    /**
     * Both "Dist" at index 0 and "Dist:" at index 4 are present and chosen by position.
     */
    public static String[] infoLabels = { "Dist", "Turn", "Next Street", "Dest", "Dist:", "Time:", "no route info", "loading..." };
}
