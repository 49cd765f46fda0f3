/*
 * Re-exports five view ids from android.support.v4.R.id under camelCase names. Each field holds
 * the same int as the R.id field it names, so callers can read the ids from this class instead of
 * from R.
 */
package app.ids;

import android.support.v4.R;

public final class ActionIds {
    public static final int action0 = R.id.action0;
    public static final int cancelAction = R.id.cancel_action;
    public static final int endPadder = R.id.end_padder;
    public static final int mediaActions = R.id.media_actions;
    /**
     * The name is shortened: this maps to status_bar_latest_event_content.
     */
    public static final int statusBarContent = R.id.status_bar_latest_event_content;

    private static String decryptString(String str) {
        StringBuilder sb = new StringBuilder();
        char[] charArray = str.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int slot = i % 4;
            if (slot == 0) {
                sb.append((char) (charArray[i] ^ 0x46a86));
            } else if (slot == 1) {
                sb.append((char) (charArray[i] ^ 0x588225c4));
            } else if (slot != 2) {
                sb.append((char) (~charArray[i]));
            } else {
                sb.append((char) (charArray[i] ^ 0xbc184918));
            }
        }
        return sb.toString();
    }
}
