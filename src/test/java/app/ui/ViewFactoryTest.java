/*
 * Exercises ViewFactory against a live DownList activity. Reflection finds every create method
 * that takes a single int id, and the test checks the id, the tag and maxId on each view it makes.
 * Other tests cover lookup of view types by name and by value, layout params chosen from the
 * parent and the child, applyAttributes with a setter that must never be called, and the circle
 * clip of RoundImageView.
 */
package app.ui;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.iapp.app.DownList;
import com.iapp.app.RoundImageView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewFactoryTest {
    private DownList activity;
    private ViewFactory factory;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(DownList.class).setup().get();
        factory = new ViewFactory(activity);
    }

    @Test
    public void everyCreateMethodGivesItsViewWithIdAndTag() throws Exception {
        Method[] methods = ViewFactory.class.getMethods();
        // Sorting by name fixes which id each method receives, because getMethods returns methods
        // in no set order.
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        int id = 0;
        for (Method m : methods) {
            // Only create methods whose sole parameter is an int are invoked.
            if (!m.getName().startsWith("create") || !Arrays.equals(m.getParameterTypes(), new Class<?>[]{int.class})) continue;
            View view = (View) m.invoke(factory, ++id);
            assertEquals(m.getName(), id, view.getId());
            // Each view made by the factory carries a tag that is an Object[] of four elements.
            assertEquals(m.getName(), 4, ((Object[]) view.getTag()).length);
            // maxId follows the largest id handed to the factory so far.
            assertEquals(id, factory.maxId);
        }
        // More than 40 methods must match, so a filter that matched almost nothing would fail
        // here.
        assertTrue(id > 40);
        // createTextView sets the view's text to its id; an id of 3, below maxId, leaves maxId
        // unchanged.
        assertEquals("3", factory.createTextView(3).getText().toString());
        assertEquals(id, factory.maxId);
    }

    @Test
    public void namesAndValuesFollowWhatTheEmptyHiddenNamesGive() {
        // An empty name gives a TextView carrying the id, while "Button" gives null.
        View byName = factory.createViewByName(5, "");
        assertTrue(byName instanceof TextView);
        assertEquals(5, byName.getId());
        assertNull(factory.createViewByName(6, "Button"));

        // The value is a style attribute number with spaces on both sides; the result is a
        // determinate ProgressBar with id 7.
        ProgressBar bar = (ProgressBar) factory.createViewWithValue(7, "", " " + android.R.attr.progressBarStyleHorizontal + " ");
        assertEquals(7, bar.getId());
        assertFalse(bar.isIndeterminate());
        // A non-empty name with an Integer value gives null.
        assertNull(factory.createViewWithValue(8, "bar", 1));

        // translateTypeName returns "" for "" and null for "TextView".
        assertEquals("", factory.translateTypeName(""));
        assertNull(factory.translateTypeName("TextView"));
    }

    @Test
    public void layoutParamsFollowTheParent() {
        View child = new View(activity);
        // Each parent gets its own LayoutParams class, and FrameLayout gets the plain
        // ViewGroup.LayoutParams.
        Object[][] cases = {
                {new TableRow(activity), TableRow.LayoutParams.class},
                {new TableLayout(activity), TableLayout.LayoutParams.class},
                {new RelativeLayout(activity), RelativeLayout.LayoutParams.class},
                {new LinearLayout(activity), LinearLayout.LayoutParams.class},
                {new CoordinatorLayout(activity), CoordinatorLayout.LayoutParams.class},
                {new FrameLayout(activity), ViewGroup.LayoutParams.class}};
        for (Object[] c : cases) {
            assertSame(c[1], factory.layoutParamsFor((View) c[0], child).getClass());
        }
        // A TableRow child gets TableLayout.LayoutParams even when its parent is a LinearLayout,
        // so the child's type is checked before the parent's.
        assertSame(TableLayout.LayoutParams.class, factory.layoutParamsFor(new LinearLayout(activity), new TableRow(activity)).getClass());
    }

    @Test
    public void applyAttributesSkipsEveryPieceUnderTheEmptySeparator() {
        int[] calls = {0};
        // The setter throws on any call, so a true result with zero calls shows that no key/value
        // piece reached it.
        assertTrue(factory.applyAttributes((k, v) -> {
            calls[0]++;
            throw new IllegalStateException();
        }, "Text=hi;Color=#ff0000"));
        assertEquals(0, calls[0]);
    }

    @Test
    public void roundImageViewClipsItsImageToACircle() {
        RoundImageView view = factory.createRoundImageView(1);
        // For a 100 by 60 view the circle is centred at (50, 30) with radius min(100, 60)/2 = 30,
        // so its bounds are 20 to 80 across and 0 to 60 down.
        view.layout(0, 0, 100, 60);
        RectF clip = new RectF();
        // The canvas subclass catches the path passed to clipPath and records its bounds before
        // clipping as usual.
        view.draw(new Canvas(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipPath(Path path) {
                path.computeBounds(clip, true);
                return super.clipPath(path);
            }
        });
        assertEquals(new RectF(20, 0, 80, 60), clip);
    }
}
