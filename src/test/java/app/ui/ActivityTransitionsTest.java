/*
 * Checks that ActivityTransitions.overrideTransition maps each of the numbers 0 to 12 to a fixed
 * pair of enter and exit animations. Robolectric's ShadowActivity keeps the last pending
 * transition, and the test reads it back after each call. The expected table is indexed by the
 * number passed.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.iapp.app.DownList;
import com.iapp.qwertyuiopasdfghjklz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityTransitionsTest {

    @Test
    public void eachNumberAppliesItsPairOfAnimsAndOthersNothing() {
        DownList activity = Robolectric.buildActivity(DownList.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Row i holds the enter and exit animations for number i; several rows share
        // my_alpha_action as their exit animation.
        int[][] pairs = {
                {R.anim.fade, R.anim.hold}, {R.anim.my_scale_action, R.anim.my_alpha_action},
                {R.anim.scale_rotate, R.anim.my_alpha_action}, {R.anim.scale_translate_rotate, R.anim.my_alpha_action},
                {R.anim.scale_translate, R.anim.my_alpha_action}, {R.anim.hyperspace_in, R.anim.hyperspace_out},
                {R.anim.push_left_in, R.anim.push_left_out}, {R.anim.push_up_in, R.anim.push_up_out},
                {R.anim.slide_left, R.anim.slide_right}, {R.anim.wave_scale, R.anim.my_alpha_action},
                {R.anim.zoom_enter, R.anim.zoom_exit}, {R.anim.slide_up_in, R.anim.slide_down_out},
                {R.anim.push_left_in2, R.anim.push_left_out2}};
        for (int i = 0; i < pairs.length; i++) {
            // Each call replaces the pending transition, so checking right after it isolates that
            // number's pair.
            ActivityTransitions.overrideTransition(activity, i);
            assertEquals("enter " + i, pairs[i][0], shadow.getPendingTransitionEnterAnimationResourceId());
            assertEquals("exit " + i, pairs[i][1], shadow.getPendingTransitionExitAnimationResourceId());
        }
        // 13 and -1 lie outside the table; the shadow still reports number 12's pair afterwards,
        // so neither call sets a transition.
        ActivityTransitions.overrideTransition(activity, 13);
        ActivityTransitions.overrideTransition(activity, -1);
        assertEquals(R.anim.push_left_in2, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.push_left_out2, shadow.getPendingTransitionExitAnimationResourceId());
    }
}
