/*
 * Exercises SettingActivity and SettingControlFragment under Robolectric against GatewayStandIn:
 * Wi-Fi choice, clock setting, device search, adding lights, the gateway list, and renaming,
 * grouping and status of the listed devices. Each test starts from open(), which connects and
 * builds the screen through a controller that is kept so the device test can destroy the screen at
 * its end. The helpers find dialogs by fragment tag or as the latest AlertDialog, fill them, wait
 * for list rows by their text and check what reaches the lights with awaitOnGateway. Group 0101 is
 * Display and 0102 is Frag, as the renames and group strings below show.
 */
package com.solrero.orphek;

import static com.solrero.orphek.GatewayStandIn.awaitOnGateway;
import static com.solrero.orphek.GatewayStandIn.rows;
import static com.solrero.orphek.GatewayStandIn.texts;
import static com.solrero.orphek.GatewayStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.lt_adapter.core.DeviceManager;
import com.meldetec.lt_adapter.data.Command;
import com.meldetec.lt_adapter.data.Wifi;
import com.solrero.orphek.fragment.SettingControlFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J5 and J6: the Settings screen and its device list against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends GatewayStandIn {
    /**
     * Kept beside the activity so a test can drive the rest of the lifecycle (pause, stop,
     * destroy).
     */
    private ActivityController<SettingActivity> controller;
    private SettingActivity screen;

    @Before
    public void open() {
        GatewayStandIn.connect();
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        screen = controller.get();
    }

    /** The support dialog fragment shown under this tag, once it is up. */
    private AlertDialog dialog(FragmentActivity activity, String tag) {
        // Both the fragment and its dialog must exist, because the fragment can be found before
        // its dialog has been created.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // Removing the fragment once its dialog is taken makes a later call with the same tag wait
        // for the next dialog instead of returning this one again.
        activity.getSupportFragmentManager().beginTransaction().remove(activity.getSupportFragmentManager().findFragmentByTag(tag)).commit();
        return dialog;
    }

    private void type(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.edit_dialog_input)).setText(text);
        // Fills the single input field and presses OK.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void awaitAlert(String message) {
        // String.valueOf turns a missing message into "null", so the wait keeps going instead of
        // failing on null.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /**
     * Asks DeviceManager for the gateway's Wi-Fi list through a Reply and returns the password
     * kept for ssid, or null when no entry has that name.
     */
    private static String wifiPassword(String ssid) {
        GatewayStandIn.Reply reply = new GatewayStandIn.Reply();
        DeviceManager.sharedInstance().getWifis(reply.as(DeviceManager.GetWifisCallback.class));
        for (Wifi wifi : reply.<List<Wifi>>success()) {
            if (wifi.ssid.equals(ssid)) {
                return wifi.password;
            }
        }
        return null;
    }

    private void chooseWifi(String ssid, String password) {
        // The alert shown before the tap is kept so the wait matches only the new network picker.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.txt_set_wifi).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith("Select a network"));
        List<CharSequence> items = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // The picker must offer exactly ReefNet then Guest; the item clicked is the ssid's index
        // in that list.
        assertEquals(Arrays.asList("ReefNet", "Guest"), items);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(ssid));
        // Choosing a network opens an "inputdialog" for its password.
        type(dialog(screen, "inputdialog"), password);
    }

    @Test
    public void wifiTimeSearchAndAddLight() {
        // An empty password is refused with an alert, so nothing is stored for Guest yet.
        chooseWifi("Guest", "");
        awaitAlert("Empty password not allowed.");
        chooseWifi("Guest", "fins");
        // wifiPassword queries the gateway again on each check until Guest's password reads fins.
        waitFor(() -> "fins".equals(wifiPassword("Guest")));

        screen.findViewById(R.id.txt_setting_set_time).performClick();
        // 0730 means 07:30, which every light should receive as 27000 seconds since midnight: 7 ×
        // 3600 + 30 × 60.
        type(dialog(screen, "inputdialog"), "0730");
        for (String id : Arrays.asList("00A1", "00A2", "00A3")) {
            awaitOnGateway(id, "RgbwCurrentTime", "CurrentTime", "27000");
        }
        // A message dialog follows once the time is set.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("messageDialog") != null);

        // search: a name changed on the gateway shows once the list is searched again
        ListView list = screen.findViewById(R.id.list_view);
        // Rows are labelled with the device's groups in brackets, then its name.
        waitFor(() -> texts(list, R.id.txt_name).contains("[Frag] Frag Tank"));
        GatewayStandIn.Reply rename = new GatewayStandIn.Reply();
        // The rename goes to group 0102, which holds Frag Tank, directly through DeviceManager;
        // tapping Search afterwards reloads the list so the new name shows.
        DeviceManager.sharedInstance().setMibVarByGroup("0102", "Node", "DescriptiveName", "Quarantine",
                rename.as(DeviceManager.SetMibVarByGroupCallback.class));
        rename.success();
        screen.findViewById(R.id.txt_setting_search).performClick();
        waitFor(() -> texts(list, R.id.txt_name).contains("[Frag] Quarantine"));

        screen.findViewById(R.id.txt_setting_add_light).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Add light first asks for confirmation with the cache refresh warning; accepting it sends
        // the command.
        assertEquals(screen.getString(R.string.setting_refresh_cache_warning_msg), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitAlert(screen.getString(R.string.msg_command_sent));
    }

    @Test
    public void gatewaysAreAddedPickedAndRemoved() {
        View overlay = screen.findViewById(R.id.layout_gateway);
        ListView gateways = screen.findViewById(R.id.list_gateway);
        // Two gateways are added in turn, GatewayStandIn.gatewayId last; each add closes the
        // overlay.
        for (String id : Arrays.asList("888.6.1.2.3", GatewayStandIn.gatewayId)) {
            screen.findViewById(R.id.txt_setting_gateway).performClick();
            assertEquals(View.VISIBLE, overlay.getVisibility());
            screen.findViewById(R.id.btn_gateway_add).performClick();
            type(dialog(screen, "inputdialog"), id);
            waitFor(() -> overlay.getVisibility() == View.GONE);
        }
        // The gateway added last becomes the one in use.
        assertEquals(GatewayStandIn.gatewayId, com.meldetec.lt_adapter.core.LongtoothManager.sharedInstance().otherId);

        screen.findViewById(R.id.txt_setting_gateway).performClick();
        assertEquals(Arrays.asList("888.6.1.2.3", GatewayStandIn.gatewayId), texts(gateways, R.id.txt_string));
        // the row of the gateway in use is highlighted
        assertEquals(android.graphics.Color.BLUE, ((android.graphics.drawable.ColorDrawable) rows(gateways).get(1).getBackground()).getColor());

        rows(gateways).get(0).findViewById(R.id.btn_remove).performClick();
        waitFor(() -> texts(gateways, R.id.txt_string).equals(Arrays.asList(GatewayStandIn.gatewayId)));
        // Removing the other gateway leaves the saved gateway_id preference on the one in use.
        assertEquals(GatewayStandIn.gatewayId, screen.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("gateway_id", ""));

        // Picking the remaining row closes the overlay and keeps that gateway in use.
        gateways.performItemClick(rows(gateways).get(0), 0, 0);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(GatewayStandIn.gatewayId, com.meldetec.lt_adapter.core.LongtoothManager.sharedInstance().otherId);
    }

    private View row(ListView list, String text) {
        // A one-slot array holds the match because the lambda can only change local state through
        // an object. If several rows share the text, the last one scanned is returned.
        View[] found = new View[1];
        waitFor(() -> {
            for (View row : rows(list)) {
                if (((TextView) row.findViewById(R.id.txt_name)).getText().toString().equals(text)) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The text must be one of the selection list's items, and its index picks the row clicked.
     */
    private void tapInSelection(String text) {
        ListView selection = screen.findViewById(R.id.list_selection);
        List<String> items = texts(selection, R.id.txt_string);
        int position = items.indexOf(text);
        selection.performItemClick(rows(selection).get(position), position, 0);
    }

    @Test
    public void deviceListRenamesGroupsAndShowsStatus() throws Exception {
        ListView list = screen.findViewById(R.id.list_view);
        // Tapping a device's name opens an InputDialogFragment; the new name is written to that
        // light's Node DescriptiveName, and the row then shows it.
        row(list, "[Display] Reef Right").findViewById(R.id.txt_name).performClick();
        type(dialog(screen, "InputDialogFragment"), "Reef Centre");
        awaitOnGateway("00A2", "Node", "DescriptiveName", "Reef Centre");
        row(list, "[Display] Reef Centre");

        View reef = row(list, "[Display] Reef Left");
        // Group, then Add, opens the selection list of groups; choosing Frag should make 00A1's
        // _setting Group read 0101,0102.
        reef.findViewById(R.id.btn_group).performClick();
        screen.findViewById(R.id.btn_group_add).performClick();
        tapInSelection("Frag");
        awaitOnGateway("00A1", "_setting", "Group", "0101,0102");
        row(list, "[Display,Frag] Reef Left");

        row(list, "[Display,Frag] Reef Left").findViewById(R.id.btn_group).performClick();
        // Remove with Display chosen leaves 00A1 in 0102 only.
        screen.findViewById(R.id.btn_group_remove).performClick();
        tapInSelection("Display");
        awaitOnGateway("00A1", "_setting", "Group", "0102");
        row(list, "[Frag] Reef Left");

        // the list reloads when the gateway tells of a group change made elsewhere
        DeviceManager.sharedInstance().setBatchMibVar(new ArrayList<>(Arrays.asList(
                new Command("00A1", "Groups", "AddGroup", "0101"))), null);
        // An AddGroup command sent directly appends 0101, so the label lists Frag before Display.
        row(list, "[Frag,Display] Reef Left");

        // The status panel shows the light's time and temperature once its title reads Device
        // Status.
        row(list, "[Display] Reef Centre").findViewById(R.id.btn_status).performClick();
        waitFor(() -> "Device Status".equals(((TextView) screen.findViewById(R.id.txt_status_title)).getText().toString()));
        assertEquals("10:01", ((TextView) screen.findViewById(R.id.txt_status_time)).getText().toString());
        assertEquals("27.1 \u2103", ((TextView) screen.findViewById(R.id.txt_status_temp)).getText().toString());

        // A long press on the name shows the full status: the running program's title, the four
        // channel levels and the two cloud periods with their on state.
        row(list, "[Frag,Display] Reef Left").findViewById(R.id.txt_name).performLongClick();
        waitFor(() -> "Coral Color".equals(((TextView) screen.findViewById(R.id.txt_full_status_title)).getText().toString()));
        assertEquals("20%", ((TextView) screen.findViewById(R.id.txt_full_status_ch1_value)).getText().toString());
        assertEquals("80%", ((TextView) screen.findViewById(R.id.txt_full_status_ch2_value)).getText().toString());
        assertEquals("100%", ((TextView) screen.findViewById(R.id.txt_full_status_ch3_value)).getText().toString());
        assertEquals("40%", ((TextView) screen.findViewById(R.id.txt_full_status_ch4_value)).getText().toString());
        assertEquals("10:00-11:00[ON]", ((TextView) screen.findViewById(R.id.txt_full_status_soft_cloud_desc)).getText().toString());
        assertEquals("14:00-14:30[ON]", ((TextView) screen.findViewById(R.id.txt_full_status_strong_cloud_desc)).getText().toString());

        row(list, "[Frag] Frag Tank").findViewById(R.id.txt_name).performLongClick();
        // Frag Tank's full status title reads FORCE MODE instead of a program name.
        waitFor(() -> "FORCE MODE".equals(((TextView) screen.findViewById(R.id.txt_full_status_title)).getText().toString()));

        // once the screen is gone, the gateway's notifications no longer reach its list
        controller.pause().stop().destroy();
        // _currentObserver is private in DeviceManager, so reflection reads it; null means the
        // destroyed screen no longer observes the gateway.
        Field observer = DeviceManager.class.getDeclaredField("_currentObserver");
        observer.setAccessible(true);
        assertNull(observer.get(DeviceManager.sharedInstance()));
    }

    @Test
    public void settingControlListsTheLightsNames() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SettingControlFragment fragment = new SettingControlFragment();
        // The device cache is refreshed before the fragment is added, and the wait covers both the
        // list view being created and Frag Tank appearing in it.
        DeviceManager.sharedInstance().requestUpdateCachedDevices();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        waitFor(() -> host.findViewById(R.id.list_view_device) != null
                && texts(host.findViewById(R.id.list_view_device), R.id.txt_description).contains("Frag Tank"));
        // At least three lights are listed by description.
        assertTrue(texts(host.findViewById(R.id.list_view_device), R.id.txt_description).size() >= 3);
    }
}
