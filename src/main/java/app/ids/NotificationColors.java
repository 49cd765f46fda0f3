/*
 * Exposes the color resource id for the default media notification background under a shorter
 * name. The field is an id, so the actual color must be resolved through Resources before use.
 */
package app.ids;

import android.support.v4.R;

public final class NotificationColors {
    public static final int mediaBackgroundColor = R.color.notification_material_background_media_default_color;

    private static String decryptString(String str) {
        StringBuilder sb = new StringBuilder();
        char[] charArray = str.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int slot = i % 4;
            if (slot == 0) {
                sb.append((char) (charArray[i] ^ 0x47474));
            } else if (slot == 1) {
                sb.append((char) (charArray[i] ^ 0x588cad90));
            } else if (slot != 2) {
                sb.append((char) (~charArray[i]));
            } else {
                sb.append((char) (charArray[i] ^ 0xebd1e713));
            }
        }
        return sb.toString();
    }
}
