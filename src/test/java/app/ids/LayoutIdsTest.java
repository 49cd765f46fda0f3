/*
 * Checks that the media notification layout inflates in a running DownList activity and that the
 * ids named by the app.ids constants resolve. getColor and getInteger return primitives, so those
 * two checks pass unless the lookup throws for a missing resource.
 */
package app.ids;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import com.iapp.app.DownList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutIdsTest {

    @Test
    public void mediaLayoutInflatesWithItsActionIds() {
        DownList activity = Robolectric.buildActivity(DownList.class).setup().get();

        View view = LayoutInflater.from(activity).inflate(LayoutIds.notificationTemplateMedia, null);

        assertNotNull(view.findViewById(ActionIds.mediaActions));
        assertNotNull(activity.getResources().getColor(NotificationColors.mediaBackgroundColor));
        assertNotNull(activity.getResources().getInteger(IntegerIds.cancelButtonAlpha));
    }
}
