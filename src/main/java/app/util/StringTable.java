/*
 * Holds a public table of strings, each produced once during class initialization by decoding its
 * entry and interning the result. Entries are reached by index, so their order is the only key
 * callers can rely on.
 */
package app.util;

public class StringTable {

    // Decodes an obfuscated string literal.
    private static String decodeStrings(String encodedText)
    {
        // Uses the same scheme as the helpers' decoders: XOR with one of three constants at
        // indexes 0 to 2 modulo 4, and bitwise inversion at index 3.
        char[] ochar = encodedText.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < ochar.length; index++) {
            switch (index % 4) {
                case 0:
                    builder.append((char) (ochar[index] ^ 0x31906));
                    break;
                case 1:
                    builder.append((char) (ochar[index] ^ 0x580ea07e));
                    break;
                case 2:
                    builder.append((char) (ochar[index] ^ 0xe8d69466));
                    break;
                default:
                    builder.append((char) (~ochar[index]));
            }
        }
        return builder.toString();
    }

    /**
     * final fixes only the array reference, so any code can still overwrite an element, and
     * inserting an entry shifts every later index. Interning makes each entry the same instance as
     * an equal string literal.
     */
    static final public String[] strings = {
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern(),
            decodeStrings("").intern()
    };
}
