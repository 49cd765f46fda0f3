/*
 * Maps a numeric transition id to a pair of enter and exit animation resources and applies them to
 * an activity's pending transition. Ids 0 to 12 each select a fixed pair. Any other id returns
 * early without calling overridePendingTransition, which leaves the default transition in place.
 */
package app.ui;

import android.app.Activity;

import com.iapp.qwertyuiopasdfghjklz.R;

public class ActivityTransitions {
    /**
     * 自定义跳转效果
     *
     * @param animID 动画id,
     */
    public static void overrideTransition(Activity activity, final int animID) {
        // Every case that reaches overridePendingTransition assigns both values, because the
        // default branch returns instead.
        int enter, exit;
        switch (animID) {
            case 0:
                enter = R.anim.fade;
                exit = R.anim.hold;
                break;
            // Ids 1 to 4 and 9 all use my_alpha_action as the exit animation and differ only in
            // the entering one.
            case 1:
                enter = R.anim.my_scale_action;
                exit = R.anim.my_alpha_action;
                break;
            case 2:
                enter = R.anim.scale_rotate;
                exit = R.anim.my_alpha_action;
                break;
            case 3:
                enter = R.anim.scale_translate_rotate;
                exit = R.anim.my_alpha_action;
                break;
            case 4:
                enter = R.anim.scale_translate;
                exit = R.anim.my_alpha_action;
                break;
            case 5:
                enter = R.anim.hyperspace_in;
                exit = R.anim.hyperspace_out;
                break;
            case 6:
                enter = R.anim.push_left_in;
                exit = R.anim.push_left_out;
                break;
            case 7:
                enter = R.anim.push_up_in;
                exit = R.anim.push_up_out;
                break;
            case 8:
                enter = R.anim.slide_left;
                exit = R.anim.slide_right;
                break;
            case 9:
                enter = R.anim.wave_scale;
                exit = R.anim.my_alpha_action;
                break;
            case 10:
                enter = R.anim.zoom_enter;
                exit = R.anim.zoom_exit;
                break;
            case 11:
                enter = R.anim.slide_up_in;
                exit = R.anim.slide_down_out;
                break;
            case 12:
                enter = R.anim.push_left_in2;
                exit = R.anim.push_left_out2;
                break;
            default:
                return;
        }
        // overridePendingTransition applies to the transition that was just started or finished,
        // so callers need to invoke this right after startActivity or finish.
        activity.overridePendingTransition(enter, exit);
    }

    /**
     * Position-based character mapping with this class's own XOR constants.
     */
    private static String decode(String str) {
        StringBuilder sb;
        sb = new StringBuilder();
        for (int k = 0; k < str.toCharArray().length; k++) {
            switch (k % 4) {
                case 0:
                    sb.append((char) ((int) str.toCharArray()[k] ^ 0x4f06b));
                    break;
                case 1:
                    sb.append((char) ((int) str.toCharArray()[k] ^ 0x59dfbf9a));
                    break;
                case 2:
                    sb.append((char) ((int) str.toCharArray()[k] ^ 0xae5fc84b));
                    break;
                default:
                    sb.append((char) ~str.toCharArray()[k]);
                    break;
            }
        }
        return sb.toString();
    }
}
