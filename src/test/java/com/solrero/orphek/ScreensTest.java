/*
 * Opens the app's screens under Robolectric and checks that each one launches, reads its intent
 * extras and shows its key views. Robolectric only records started activities, so the tests take
 * each one with getNextStartedActivity and build the next screen from that intent themselves.
 * GatewayStandIn, which the class extends, supplies connect() and prepareApp(), which tests call
 * first when a screen needs that state.
 */
package com.solrero.orphek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends GatewayStandIn {

    /**
     * Returns where an activity went: the target class for an explicit intent, or the action for
     * an intent without a component, such as the permission request. getNextStartedActivity
     * removes the intent it returns, so each call sees the next one.
     */
    private static String nextActivity(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void splashOpensMainOnlyOncePermissionsAreGranted() {
        // Built before prepareApp, so this splash screen asks for permissions instead of moving
        // on.
        ActivityController<SplashActivity> deniedController = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity denied = deniedController.get();
        // it asks for the permissions and stays
        Intent ask = shadowOf(denied).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertFalse(denied.isFinishing());
        // the user denies: the dialog closes, the screen resumes and does not ask again
        deniedController.pause();
        shadowOf(denied).receiveResult(ask, Activity.RESULT_CANCELED, null);
        deniedController.resume();
        // Null means nothing further was started, neither MainActivity nor a second request.
        assertNull(shadowOf(denied).getNextStartedActivity());

        // After prepareApp, a new splash screen goes straight to MainActivity.
        GatewayStandIn.prepareApp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextActivity(splash));
    }

    @Test
    public void mainEntriesOpenTheirScreens() {
        GatewayStandIn.connect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The three arrays line up by index: the entry tapped, the screen it must start and a view
        // that only that screen's layout holds.
        int[] entries = {R.id.txt_main_quick_set, R.id.txt_main_program, R.id.txt_main_setting};
        Class<?>[] screens = {QuickSetActivity.class, ProgramActivity.class, SettingActivity.class};
        int[] views = {R.id.seekBar_ch_all, R.id.list_view_set_time, R.id.list_view};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // asSubclass narrows the Class<?> so buildActivity accepts it, and passing the
            // recorded intent gives the screen the same extras.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            assertNotNull(screen.findViewById(views[i]));
            assertNotNull(screen.findViewById(R.id.btn_back));
        }
    }

    @Test
    public void cloudsAndGroupScreensOpen() {
        GatewayStandIn.connect();
        // CloudsActivity reads its type and group id from extras; type 2 with an empty group id is
        // enough for it to lay out, with the first start time at 00:00.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudsActivity.class)
                .putExtra("type", 2).putExtra("deviceGroupId", "");
        CloudsActivity clouds = Robolectric.buildActivity(CloudsActivity.class, intent).setup().get();
        assertEquals("00:00", ((TextView) clouds.findViewById(R.id.cloud_set_time_start_1)).getText().toString());
        assertNotNull(clouds.findViewById(R.id.btn_cloud_send));

        GroupActivity groups = Robolectric.buildActivity(GroupActivity.class).setup().get();
        assertNotNull(groups.findViewById(R.id.list_view));
        // The group selection panel starts hidden.
        assertEquals(View.GONE, groups.findViewById(R.id.layout_selection).getVisibility());
    }

    @Test
    public void listScreensShowTheirNames() {
        // Names in preSetlist are presets and allList holds every row; Coral Color is in both and
        // Stored One only in allList, which gives two rows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class)
                .putStringArrayListExtra("preSetlist", new ArrayList<>(Arrays.asList("Coral Color")))
                .putStringArrayListExtra("allList", new ArrayList<>(Arrays.asList("Coral Color", "Stored One")))
                .putExtra("title", "Choose a program");
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.list_view);
        assertEquals(2, rows.getAdapter().getCount());
        // a preset has no delete button, a stored program has one
        assertEquals(null, rows.getAdapter().getView(0, null, rows).findViewById(R.id.image_delete));
        assertNotNull(rows.getAdapter().getView(1, null, rows).findViewById(R.id.image_delete));
        assertEquals("Choose a program", ((TextView) list.findViewById(R.id.txt_selection_title)).getText().toString());

        Intent modes = new Intent(RuntimeEnvironment.getApplication(), ProgramListActivity.class)
                .putStringArrayListExtra("list", new ArrayList<>(Arrays.asList("Clear Blue", "Maintenance")))
                .putExtra("title", "Choose the mode");
        ProgramListActivity modeList = Robolectric.buildActivity(ProgramListActivity.class, modes).setup().get();
        // ProgramListActivity keeps the order of the "list" extra, so the adapter's item 1 is the
        // second name.
        assertEquals("Maintenance", ((ListView) modeList.findViewById(R.id.list_view)).getAdapter().getItem(1));
    }
}
