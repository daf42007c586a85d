/*
 * Declares two public static int arrays that any class can read or overwrite.
 */
package unnamed;

/**
 * Static lookup tables.
 */
public class ConstantTables
{
    public static int[] shiftTable = {0, 1, 3, 4, 5, 8, 9, 7};

    public static int[] codeTable = {
            6, 0, 0, 2, 3, 0, 1, 0, 1
    };
}
