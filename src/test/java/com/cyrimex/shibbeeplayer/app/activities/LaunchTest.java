/*
 * Walks through a first launch: Main asks for storage read permission, then phone state, then
 * after a delay starts Home and finishes. Home is then built from that exact intent and lists the
 * single primary volume. The idle calls pin the hand-off delay between two bounds.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import static com.cyrimex.shibbeeplayer.app.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrimex.shibbeeplayer.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchAsksPermissionsThenHomeListsTheVolumes() {
        File root = setUp(false);
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // The request button starts the chain, and the second permission is asked for only after
        // the first answer comes in.
        click(R.id.permission_request_layout_center_bottom_request_button);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(main.get(), true);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(main.get(), true);
        // No Home is started at 3900 ms but one appears 200 ms later, so the hand-off falls
        // between 3.9 and 4.1 seconds of idle time.
        idle(3900);
        assertNull(nextStarted(main.get()));
        idle(200);
        Intent home = nextStarted(main.get());
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertTrue(main.get().isFinishing());

        // Building Home from the intent Main sent checks that nothing in it keeps Home from
        // showing the volume list.
        Home activity = Robolectric.buildActivity(Home.class, home).setup().get();
        idle(0);
        assertEquals("Storage volumes", ((TextView) activity.findViewById(R.id.home_nav_path)).getText().toString());
        assertEquals("1 Storage volume's", ((TextView) activity.findViewById(R.id.home_items_count)).getText().toString());
        ListView list = activity.findViewById(R.id.listView);
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.home_list_name);
        assertEquals("Primary Storage", name.getText().toString());
    }
}
