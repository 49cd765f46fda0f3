/*
 * Gathers the ids of seven notification layouts from the support library's R.layout into one
 * class. Each final field holds a layout resource id, not an inflated view, and keeps the value of
 * the R.layout field it names.
 */
package app.ids;

import android.support.v4.R;

public final class LayoutIds {
    /**
     * The layouts come in pairs of a plain template and a custom counterpart for media, big media
     * and big media narrow, plus the single media action layout.
     */
    public static final int notificationMediaAction;
    public static final int notificationTemplateBigMedia;
    public static final int notificationTemplateBigMediaCustom;
    public static final int notificationTemplateBigMediaNarrow;
    public static final int notificationTemplateBigMediaNarrowCustom;
    public static final int notificationTemplateMedia;
    public static final int notificationTemplateMediaCustom;

    static {
        // Assigned in a static initializer rather than at the declarations; each assignment copies
        // the matching R.layout field, so the values are set once the class is initialized.
        notificationMediaAction = R.layout.notification_media_action;
        notificationTemplateBigMedia = R.layout.notification_template_big_media;
        notificationTemplateBigMediaCustom = R.layout.notification_template_big_media_custom;
        notificationTemplateBigMediaNarrow = R.layout.notification_template_big_media_narrow;
        notificationTemplateBigMediaNarrowCustom = R.layout.notification_template_big_media_narrow_custom;
        notificationTemplateMedia = R.layout.notification_template_media;
        notificationTemplateMediaCustom = R.layout.notification_template_media_custom;
    }

    private static String decryptString(String str) {
        StringBuilder sb = new StringBuilder();
        char[] charArray = str.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int slot = i % 4;
            if (slot == 0) {
                sb.append((char) (charArray[i] ^ 0x3b16e));
            } else if (slot == 1) {
                sb.append((char) (charArray[i] ^ 0x58468a5d));
            } else if (slot != 2) {
                sb.append((char) (~charArray[i]));
            } else {
                sb.append((char) (charArray[i] ^ 0xdfd55c4));
            }
        }
        return sb.toString();
    }
}
