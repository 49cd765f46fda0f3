/*
 * Splits text on a literal separator by repeated indexOf, keeping empty pieces; the char overload
 * turns the char into a one-character string and calls the string one.
 */
package app.util;

import java.util.ArrayList;

public class TextUtil {

    // Splits text on the literal separator; an empty separator gives the whole text.
    public static String[] split(String text, String separator) {
        if (separator.isEmpty()) {
            return new String[] {text};
        }
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        int index;
        // Example: "a,,b" on "," gives "a", "", "b"; a separator at the very end leaves one final
        // empty piece, since the substring after it is still added.
        while ((index = text.indexOf(separator, start)) != -1) {
            parts.add(text.substring(start, index));
            start = index + separator.length();
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    public static String[] split(String text, char separator) {
        return split(text, String.valueOf(separator));
    }
}
