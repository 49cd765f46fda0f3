/*
 * Checks the selectors made by StateDrawableFactory by setting a state set on the
 * StateListDrawable and reading the drawable that getCurrent picks. Arguments are given in the
 * order pressed, focused, normal. Colours become ColorDrawables, a colour string is parsed, and a
 * Bitmap becomes a BitmapDrawable. For a Long, a null or a plain Object, createSelector returns
 * null instead of a partial selector.
 */
package app.ui;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.iapp.app.DownList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateDrawableFactoryTest {
    /**
     * The pressed and focused sets both include state_enabled, as an enabled view reports them;
     * NORMAL holds state_enabled alone.
     */
    private static final int[] PRESSED = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    private static final int[] FOCUSED = {android.R.attr.state_enabled, android.R.attr.state_focused};
    private static final int[] NORMAL = {android.R.attr.state_enabled};
    private final StateDrawableFactory factory =
            new StateDrawableFactory(Robolectric.buildActivity(DownList.class).setup().get());

    /**
     * Setting the state makes the StateListDrawable choose its first matching item, which
     * getCurrent then returns.
     */
    private static Drawable shown(StateListDrawable d, int[] state) {
        d.setState(state);
        return d.getCurrent();
    }

    @Test
    public void colorSelectorShowsPressedColourOnlyWhenPressed() {
        StateListDrawable d = factory.createColorSelector(Color.RED, Color.GREEN, Color.BLUE);
        assertEquals(Color.RED, ((ColorDrawable) shown(d, PRESSED)).getColor());
        assertEquals(Color.GREEN, ((ColorDrawable) shown(d, FOCUSED)).getColor());
        assertEquals(Color.BLUE, ((ColorDrawable) shown(d, NORMAL)).getColor());
        // An empty state set still shows the normal colour, so the last item matches any state.
        assertEquals(Color.BLUE, ((ColorDrawable) shown(d, new int[0])).getColor());
    }

    @Test
    public void selectorFromStringsIntegersAndBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The string "#ff0000" is parsed as a colour and gives Color.RED.
        StateListDrawable d = factory.createSelector("#ff0000", Color.GREEN, bitmap);
        assertEquals(Color.RED, ((ColorDrawable) shown(d, PRESSED)).getColor());
        assertEquals(Color.GREEN, ((ColorDrawable) shown(d, FOCUSED)).getColor());
        assertSame(bitmap, ((BitmapDrawable) shown(d, NORMAL)).getBitmap());
    }

    @Test
    public void selectorIsNullWhenAnItemCannotBeMade() {
        // A Long is refused as a colour, although the Integer arguments in the other calls are
        // accepted.
        assertNull(factory.createSelector(1L, Color.GREEN, Color.BLUE));
        assertNull(factory.createSelector(Color.RED, null, Color.BLUE));
        assertNull(factory.createSelector(Color.RED, Color.GREEN, new Object()));
    }
}
