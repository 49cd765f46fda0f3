/*
 * Builds StateListDrawable selectors that show one drawable when pressed, one when focused and one
 * otherwise. createSelector converts three loosely typed inputs through toDrawable and returns
 * null if any of them fails to convert. createColorSelector wraps three color ints directly. The
 * stored Context is passed to ResourceHelper when a string input refers to an image.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import app.util.ResourceHelper;

public class StateDrawableFactory extends View {

    private Context context = null;

    public StateDrawableFactory(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Turns an Integer into a ColorDrawable and a Bitmap into a BitmapDrawable, returns a
     * GradientDrawable as it is, and handles a String by its prefix. Any other type, a null, or a
     * string that matches no prefix yields null.
     */
    private Drawable toDrawable(Object src) {
        Drawable result = null;
        if (src instanceof Integer) {
            // The Integer is taken as an ARGB color, so for example 0xFFFF0000 gives opaque red.
            result = new ColorDrawable(Integer.parseInt(String.valueOf(src)));
        } else if (src instanceof Bitmap) {
            result = new BitmapDrawable((Bitmap) src);
        } else if (src instanceof GradientDrawable) {
            result = (GradientDrawable) src;
        } else if (src instanceof String) {
            String colorStr = src.toString();
            // Each branch tests the string against a prefix returned by decode, and the first
            // match wins, so the branch order matters if one prefix begins another.
            if (colorStr.startsWith(decode("")
                    .intern())) {
                // Color.parseColor throws IllegalArgumentException when the string is not a valid
                // color.
                result = new ColorDrawable(Color.parseColor(src.toString()));
            } else if (colorStr.startsWith(decode("")
                    .intern())) {
                // Resolves the string to a path with ResourceHelper and loads that path as a
                // bitmap.
                result = new BitmapDrawable(ResourceHelper.loadBitmap(context, ResourceHelper.resolvePath(context, colorStr)));
            } else if (colorStr.startsWith(decode("")
                    .intern())
                    || colorStr.startsWith(decode("")
                    .intern())) {
                // Either of two more prefixes leads to the same path resolution and bitmap loading
                // as the branch above.
                result = new BitmapDrawable(ResourceHelper.loadBitmap(context, ResourceHelper.resolvePath(context, colorStr)));
            }
        }
        return result;
    }

    private static String decode(String str) {
        StringBuilder sb;
        sb = new StringBuilder();
        for (int k = 0; k < str.toCharArray().length; k++) {
            switch (k % 4) {
                case 0:
                    sb.append((char) ((int) str.toCharArray()[k] ^ 0x3a062));
                    break;
                case 1:
                    sb.append((char) ((int) str.toCharArray()[k] ^ 0x583acfa0));
                    break;
                case 2:
                    sb.append((char) ((int) str.toCharArray()[k] ^ 0xdcabe0ba));
                    break;
                default:
                    sb.append((char) ~str.toCharArray()[k]);
                    break;
            }
        }
        return sb.toString();
    }
    /**
     * 一键创建 颜色选择
     */
    public StateListDrawable createColorSelector(int colorPressed, int colorFocused,
                                                 int colorNormal) {
        return createStateList(new ColorDrawable(colorPressed),
                new ColorDrawable(colorFocused), new ColorDrawable(colorNormal));
    }

    /**
     * 基础的 Drawable 选择器 创建
     */
    public StateListDrawable createStateList(Drawable statePressed, Drawable stateFocused,
                                             Drawable stateNormal) {
        // StateListDrawable picks the first added state set that matches the view's current
        // states, so the order of addState calls sets priority. An enabled view that is both
        // pressed and focused therefore shows statePressed.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(View.PRESSED_ENABLED_STATE_SET, statePressed);
        bg.addState(View.ENABLED_FOCUSED_STATE_SET, stateFocused);
        bg.addState(View.ENABLED_STATE_SET, stateNormal);
        // A focused view that is not enabled still shows stateFocused. EMPTY_STATE_SET matches any
        // state, so it must stay last or it would hide every entry after it.
        bg.addState(View.FOCUSED_STATE_SET, stateFocused);
        bg.addState(View.EMPTY_STATE_SET, stateNormal);
        return bg;
    }

    /**
     * 一键创建 状态选择器
     */
    public StateListDrawable createSelector(Object statePressed, Object stateFocused,
                                            Object stateNormal) {
        // Each conversion is checked before the next one runs, so a null from the first input
        // skips the other two.
        Drawable pressed = toDrawable(statePressed);
        if(pressed == null)
            return null;
        Drawable focused = toDrawable(stateFocused);
        if(focused == null)
            return null;
        Drawable normal = toDrawable(stateNormal);
        if(normal == null)
            return null;
        return createStateList(pressed, focused, normal);
    }

}
