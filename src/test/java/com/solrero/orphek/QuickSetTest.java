/*
 * Drives QuickSetActivity under Robolectric as a user would, and checks the MIB values that reach
 * the lights of GatewayStandIn, which this class extends. Each test starts from open(), which
 * connects and builds the screen. The helpers tap views, carry the intent and result between the
 * screen and ProgramListActivity, fill the demo dialog and release seek bars. awaitOnGateway and
 * waitFor wait for writes and dialogs that arrive asynchronously, so each step builds on the light
 * or group picked first.
 */
package com.solrero.orphek;

import static com.solrero.orphek.GatewayStandIn.awaitOnGateway;
import static com.solrero.orphek.GatewayStandIn.pick;
import static com.solrero.orphek.GatewayStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.lt_adapter.core.DeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2: Quick Set against the gateway stand-in, as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class QuickSetTest extends GatewayStandIn {
    /**
     * Built fresh by open() before every test; every helper below works on this instance.
     */
    private QuickSetActivity screen;

    @Before
    public void open() {
        // Connecting comes first so the gateway is connected when setup() runs the screen's
        // create, start and resume.
        GatewayStandIn.connect();
        screen = Robolectric.buildActivity(QuickSetActivity.class).setup().get();
    }

    /** Taps Mode, then the mode's row in the list, and hands the result back. */
    private void chooseMode(String mode) {
        // Mode opens ProgramListActivity by intent, but Robolectric only records that intent, so
        // the test builds the list screen from it and passes its result back by hand.
        screen.findViewById(R.id.txt_list).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ProgramListActivity list = Robolectric.buildActivity(ProgramListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.list_view);
        // The position is the mode's index in the intent's "list" extra, so the mode must be one
        // of the names the screen offered; getView builds the row so performItemClick has a view
        // to click.
        int position = intent.getStringArrayListExtra("list").indexOf(mode);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
        // receiveResult hands the list screen's result code and intent to the Quick Set screen's
        // onActivityResult, as returning from the list would.
        shadowOf(screen).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private AlertDialog demoDialog() {
        screen.findViewById(R.id.txt_demo).performClick();
        // The dialog fragment appears only after the tap's transaction runs, so the lookup waits
        // for the "inputdialog" tag before reading its dialog.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("inputdialog") != null);
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("inputdialog")).getDialog();
    }

    private void startDemo(String time, String level) {
        AlertDialog demo = demoDialog();
        ((EditText) demo.findViewById(R.id.edit_dialog_input_1)).setText(time);
        ((EditText) demo.findViewById(R.id.edit_dialog_input_2)).setText(level);
        // The positive button submits both fields: the first holds the demo time, the second the
        // maximum level.
        demo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly,
        // as when a finger lifts off the bar.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void quickSetDrivesOneLight() {
        pick(screen, "Frag Tank");
        chooseMode("Clear Blue");
        // Clear Blue should leave green at full scale (255) and blue at 0 on light 00A3, with
        // channel 2's bar at 100.
        awaitOnGateway("00A3", "RgbwBulbControl", "GreenLumTarget", "255");
        assertEquals("0", GatewayStandIn.onGateway("00A3").getMibVar("RgbwBulbControl", "BlueLumTarget", ""));
        assertEquals(100, ((SeekBar) screen.findViewById(R.id.seekBar_ch2)).getProgress());

        // Releasing channel 4 at 50 shows 50% and should write 127 for white: 50% of 255 is 127.5,
        // and the value is not rounded up.
        release(screen.findViewById(R.id.seekBar_ch4), 50);
        assertEquals("50%", ((TextView) screen.findViewById(R.id.text_percentage_ch4)).getText().toString());
        awaitOnGateway("00A3", "RgbwBulbControl", "WhiteLumTarget", "127");

        // One tap on channel 1's up button is expected to leave red at 2.
        screen.findViewById(R.id.btn_up_ch1).performClick();
        awaitOnGateway("00A3", "RgbwBulbControl", "RedLumTarget", "2");

        // demo: time and level are clamped to 1..300 and 10..100
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        // 500 is above 300 and 5 is below 10, so the gateway gets Time 300 and MaxLevel 10.
        startDemo("500", "5");
        awaitOnGateway("00A3", "RgbwDemoMode", "StartDemo", "1");
        assertEquals("300", GatewayStandIn.onGateway("00A3").getMibVar("RgbwDemoMode", "Time", ""));
        assertEquals("10", GatewayStandIn.onGateway("00A3").getMibVar("RgbwDemoMode", "MaxLevel", ""));
        // Comparing with the alert captured before the demo started makes the wait skip older
        // alerts and match only a new "Demo Start!" message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && "Demo Start!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // A fresh demo dialog's negative button stops the demo, which sets StartDemo back to 0.
        demoDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitOnGateway("00A3", "RgbwDemoMode", "StartDemo", "0");

        // Program hands the light back to its program
        screen.findViewById(R.id.txt_program).performClick();
        awaitOnGateway("00A3", "RgbwWorkMode", "RedMode", "0");
    }

    @Test
    public void groupTargetReachesEveryLightOfTheGroup() {
        // 00A3 is not in the Display group, so its green target is read first and must be
        // unchanged after the group gets Maintenance.
        String otherLight = GatewayStandIn.onGateway("00A3").getMibVar("RgbwBulbControl", "GreenLumTarget", "");
        pick(screen, "Display");
        chooseMode("Maintenance");
        // Maintenance should put green at 204, which is 80% of 255, on both 00A1 and 00A2.
        awaitOnGateway("00A1", "RgbwBulbControl", "GreenLumTarget", "204");
        awaitOnGateway("00A2", "RgbwBulbControl", "GreenLumTarget", "204");
        assertEquals(otherLight, GatewayStandIn.onGateway("00A3").getMibVar("RgbwBulbControl", "GreenLumTarget", ""));

        // The all-channels bar at 100 should set every channel of both lights to 255; the test
        // samples red on 00A1 and white on 00A2.
        release(screen.findViewById(R.id.seekBar_ch_all), 100);
        awaitOnGateway("00A1", "RgbwBulbControl", "RedLumTarget", "255");
        awaitOnGateway("00A2", "RgbwBulbControl", "WhiteLumTarget", "255");

        startDemo("42", "70");
        awaitOnGateway("00A2", "RgbwDemoMode", "StartDemo", "1");
        // 42 and 70 lie inside 1..300 and 10..100, so they reach the gateway unchanged.
        assertEquals("42", GatewayStandIn.onGateway("00A1").getMibVar("RgbwDemoMode", "Time", ""));
        assertEquals("70", GatewayStandIn.onGateway("00A1").getMibVar("RgbwDemoMode", "MaxLevel", ""));

        // Program hands both lights of the group back to their program
        GatewayStandIn.Reply forced = new GatewayStandIn.Reply();
        // RedMode is set to 1 on group 0101 directly through DeviceManager, so the later Program
        // tap has a forced value to reset on both lights.
        DeviceManager.sharedInstance().setMibVarByGroup("0101", "RgbwWorkMode", "RedMode", "1", forced.as(DeviceManager.SetMibVarByGroupCallback.class));
        forced.success();
        screen.findViewById(R.id.txt_program).performClick();
        awaitOnGateway("00A1", "RgbwWorkMode", "RedMode", "0");
        awaitOnGateway("00A2", "RgbwWorkMode", "RedMode", "0");
    }
}
