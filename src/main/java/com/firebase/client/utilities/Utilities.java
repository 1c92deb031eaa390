package com.firebase.client.utilities;

public class Utilities {

    public static int compareInts(int i, int j) {
        // Same as Integer.compare: -1, 0 or 1.
        return (i < j) ? -1 : ((i == j) ? 0 : 1);
    }

    /**
     * Returns null for a string that is not a whole number in int range.
     */
    public static Integer tryParseInt(String num) {
        try {
            // Null, "" and "2147483648" all give null.
            return Integer.parseInt(num);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
