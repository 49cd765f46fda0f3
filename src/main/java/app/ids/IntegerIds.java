/*
 * Exposes one integer resource id, the cancel button image alpha, under a camelCase name. The
 * field holds the resource id, not the value, so the integer must be resolved through Resources.
 */
package app.ids;

import android.support.v4.R;

public final class IntegerIds {
    public static final int cancelButtonAlpha = R.integer.cancel_button_image_alpha;

    private static String decryptString(String str) {
        StringBuilder sb = new StringBuilder();
        char[] charArray = str.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int slot = i % 4;
            if (slot == 0) {
                sb.append((char) (charArray[i] ^ 0x3fab0));
            } else if (slot == 1) {
                sb.append((char) (charArray[i] ^ 0x5861eb87));
            } else if (slot != 2) {
                sb.append((char) (~charArray[i]));
            } else {
                sb.append((char) (charArray[i] ^ 0x5087f672));
            }
        }
        return sb.toString();
    }
}
