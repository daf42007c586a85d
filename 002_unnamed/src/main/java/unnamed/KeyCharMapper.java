/*
 * Turns a key code into a character. Lower-case letter codes are raised to upper case. When flags
 * is 1, mapSpecialKey may then replace some upper-case codes, on one device model only.
 */
package unnamed;

public final class KeyCharMapper {
    public static boolean enabled     = false;
    public static String deviceModel;



    public static synchronized char mapKeyCode(int keyCode, int flags) {
        // Codes 97 to 122 drop by 32, so 97 becomes 65, that is, 'a' becomes 'A'.
        if (keyCode >= 97 && keyCode <= 122 && flags != 1) keyCode -= 32;
        else if (flags == 1) {
            if (keyCode >= 97 && keyCode <= 122) keyCode -= 32;
            int mapped;
            // -1 means the code has no special mapping, and the raised code is returned as it is.
            if ((mapped = mapSpecialKey(keyCode)) == -1)
                return (char) keyCode;
            return (char) mapped;
        }

        return (char) keyCode;
    }

    // maps letter key codes to digit, '*' and '#' codes on this device model
    private static int  mapSpecialKey(int keyCode) {
        // Starts at -1, so other models and codes not listed all report no mapping.
        int c = -1;
        // Compares a prefix while ignoring case; deviceModel must be set before any call with
        // flags equal to 1 reaches this line.
        if (deviceModel.toLowerCase().startsWith("Cingular_Nokia_E62".toLowerCase())) {
            switch (keyCode) {
                case 89:
                    c = 51;
                    break;
                case 78:
                    c = 57;
                    break;
                case 84:
                    c = 50;
                    break;
                case 77:
                    c = 48;
                    break;
                case 70:
                    c = 52;
                    break;
                case 71:
                    c = 53;
                    break;
                case 72:
                    c = 54;
                    break;
                case 86:
                    c = 55;
                    break;
                case 66:
                    c = 56;
                    break;
                case 82:
                    c = 49;
                    break;
                case 74:
                    c = 35;
                    break;
                case 85:
                    c = 42;
                    break;
            }
        }
        return c;
    }
}
