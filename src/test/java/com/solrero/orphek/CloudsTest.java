package com.solrero.orphek;

import static com.solrero.orphek.GatewayStandIn.awaitOnGateway;
import static com.solrero.orphek.GatewayStandIn.pick;
import static com.solrero.orphek.GatewayStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J4: the Clouds screen against the gateway stand-in, as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class CloudsTest extends GatewayStandIn {
    /**
     * Reassigned by the second visit, so text reads the screen that is currently shown.
     */
    private CloudsActivity screen;

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a time, picks hour and minute in the time picker, and taps OK. */
    private void setTime(int id, int hour, int minute) {
        // The dialog shown before the tap is kept, so the wait can tell the newly opened picker
        // from an earlier dialog that is still the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(id).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the picker to close means the next setTime's "before" is this picker and not
        // a dialog still on its way.
        waitFor(() -> !picker.isShowing());
    }

    @Test
    public void cloudWindowsAreSentAndComeBackOnTheNextVisit() {
        GatewayStandIn.connect();
        ProgramActivity program = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        program.findViewById(R.id.txt_cloud).performClick();
        // The same intent builds both visits to the Clouds screen, here and on the second visit,
        // so both get the same extras.
        Intent intent = shadowOf(program).getNextStartedActivity();
        ActivityController<CloudsActivity> controller = Robolectric.buildActivity(CloudsActivity.class, intent).setup();
        screen = controller.get();

        // picking a light shows the windows it holds
        pick(screen, "Reef Right");
        assertEquals("09:00", text(R.id.cloud_set_time_start_1));
        assertEquals("09:20", text(R.id.cloud_set_time_end_1));
        assertEquals("14:00", text(R.id.cloud_set_time_end_2));
        assertTrue(screen.findViewById(R.id.txt_soft_on).isSelected());
        assertTrue(screen.findViewById(R.id.txt_strong_off).isSelected());
        // leaving briefly, with nothing stored yet, keeps what is shown
        controller.pause().resume();
        assertFalse(screen.findViewById(R.id.txt_soft_off).isSelected());

        // a start later than the end is refused
        setTime(R.id.cloud_set_time_start_1, 10, 0);
        assertEquals("Start Time could not be later than End Time.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("09:00", text(R.id.cloud_set_time_start_1));

        setTime(R.id.cloud_set_time_end_1, 11, 30);
        setTime(R.id.cloud_set_time_start_1, 10, 0);
        setTime(R.id.cloud_set_time_end_2, 16, 45);
        setTime(R.id.cloud_set_time_start_2, 15, 15);
        // Strong on and strong off act as a pair: selecting one clears the other.
        screen.findViewById(R.id.txt_strong_on).performClick();
        assertFalse(screen.findViewById(R.id.txt_strong_off).isSelected());

        screen.findViewById(R.id.btn_cloud_send).performClick();
        // The whole CloudTime value is compared, so the wait fails if any of the four edited times
        // sent differs.
        awaitOnGateway("00A2", "RgbwClouds", "CloudTime", "00008CA00000A1B80000D6740000EB8C");
        assertEquals("3", GatewayStandIn.onGateway("00A2").getMibVar("RgbwClouds", "CloudMode", ""));

        // leaving and coming back shows the values sent
        screen.finish();
        screen = Robolectric.buildActivity(CloudsActivity.class, intent).setup().get();
        assertEquals("10:00", text(R.id.cloud_set_time_start_1));
        assertEquals("11:30", text(R.id.cloud_set_time_end_1));
        assertEquals("15:15", text(R.id.cloud_set_time_start_2));
        assertEquals("16:45", text(R.id.cloud_set_time_end_2));
        assertTrue(screen.findViewById(R.id.txt_soft_on).isSelected());
        assertTrue(screen.findViewById(R.id.txt_strong_on).isSelected());
    }
}
