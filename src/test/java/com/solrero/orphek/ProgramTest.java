package com.solrero.orphek;

import static com.solrero.orphek.GatewayStandIn.awaitOnGateway;
import static com.solrero.orphek.GatewayStandIn.pick;
import static com.solrero.orphek.GatewayStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.lt_adapter.core.DeviceManager;
import com.meldetec.lt_adapter.data.Device;
import com.meldetec.lt_adapter.data.Program;
import com.solrero.orphek.fragment.ProgramControlFragment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3: the Program screen against the gateway stand-in, as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest extends GatewayStandIn {
    /**
     * Kept so a test can pause and resume the screen as leaving and returning does.
     */
    private ActivityController<ProgramActivity> controller;
    private ProgramActivity screen;

    @Before
    public void open() {
        GatewayStandIn.connect();
        controller = Robolectric.buildActivity(ProgramActivity.class).setup();
        screen = controller.get();
    }

    private String programName() {
        return ((TextView) screen.findViewById(R.id.txt_pre_set_program)).getText().toString();
    }

    /** Taps the program name, and waits for the program list it opens. */
    private Intent openList() {
        screen.findViewById(R.id.txt_pre_set_program).performClick();
        Intent[] intent = new Intent[1];
        // The wait idles the main looper until the tap has started the list activity, and keeps
        // its intent.
        waitFor(() -> (intent[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** In the program list, taps the row (or its delete button) and hands the result back. */
    private void tapInList(String name, boolean delete) {
        Intent intent = openList();
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.list_view);
        // Positions follow the allList extra the screen passed, so the name must be in it. indexOf
        // gives -1 for a missing name, and the adapter call would then fail.
        int position = intent.getStringArrayListExtra("allList").indexOf(name);
        if (delete) {
            // getView builds the row for that position directly, without laying the list out.
            rows.getAdapter().getView(position, null, rows).findViewById(R.id.image_delete).performClick();
        } else {
            rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
        }
        // Passes the list's result code and intent back to the screen, as returning from the list
        // would.
        shadowOf(screen).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private static List<Program> gatewayPrograms() {
        // The cached programs are asked to be refreshed first, so the read reflects what the
        // gateway holds now.
        DeviceManager.sharedInstance().requestUpdateCachedProgram();
        GatewayStandIn.Reply reply = new GatewayStandIn.Reply();
        DeviceManager.sharedInstance().getPrograms(reply.as(DeviceManager.GetProgramsCallback.class));
        return reply.success();
    }

    @Test
    public void editedPresetIsNamedStoredAndSent() {
        tapInList("Coral Color", false);
        assertEquals("Coral Color", programName());
        LinearLayout chart = screen.findViewById(R.id.dashboard_chart_layout);
        // The chart layout holds a single chart view.
        assertEquals(1, chart.getChildCount());

        // channel 3, first row: 0 -> 55
        screen.findViewById(R.id.txt_ch3).performClick();
        assertTrue(screen.findViewById(R.id.txt_ch3).isSelected());
        assertFalse(screen.findViewById(R.id.txt_ch1).isSelected());
        ListView rows = screen.findViewById(R.id.list_view_set_time);
        // Each channel shows seven time rows.
        assertEquals(7, rows.getAdapter().getCount());
        EditText value = rows.getAdapter().getView(0, null, rows).findViewById(R.id.text_item_value);
        value.setText("");
        value.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An empty value is refused with the 0 to 100 range message.
        assertEquals("Please input a value between 0 to 100",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        value.setText("55");
        value.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The adapter item is a map, and its Value entry now holds 55.
        assertEquals("55", ((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("Value"));
        assertTrue(chart.getChildAt(0) != null);

        pick(screen, "Frag Tank");
        screen.findViewById(R.id.btn_quick_set_send).performClick();
        // The edited preset has no stored name, so sending asks for one in a platform fragment
        // dialog rather than a support one.
        waitFor(() -> screen.getFragmentManager().findFragmentByTag("InputBoxDialogFragment") != null);
        DialogFragment nameDialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("InputBoxDialogFragment");
        AlertDialog dialog = (AlertDialog) nameDialog.getDialog();
        ((EditText) dialog.findViewById(R.id.edit_dialog_input)).setText("My Reef");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> programName().equals("My Reef"));

        Program expected = ProgramUnil.getProgramByProgramName("My Reef", screen.mProgramList);
        // This ties channel 3's first row to the first point of blueCurve0.
        assertEquals(55, expected.blueCurve0.curvePoints.get(0).value);
        awaitOnGateway("00A3", "RgbwCurves", "BlueCurve0", expected.blueCurve0.toHexString());
        Device light = GatewayStandIn.onGateway("00A3");
        assertTrue(ProgramUnil.getCurrentProgram(light).compareProgram(expected));
        assertEquals("0", light.getMibVar("RgbwWorkMode", "RedMode", ""));
        // Storing the program on the gateway can lag the send, so the program list is read again
        // until My Reef appears with the same curves.
        waitFor(() -> {
            for (Program program : gatewayPrograms()) {
                if (program.programName.equals("My Reef") && program.compareProgram(expected)) {
                    return true;
                }
            }
            return false;
        });

        // a known program goes straight to the target, with no name asked
        tapInList("Slow Acclimation", false);
        screen.findViewById(R.id.btn_quick_set_send).performClick();
        Program preset = ProgramUnil.getProgramByProgramName("Slow Acclimation", screen.mProgramList);
        awaitOnGateway("00A3", "RgbwCurves", "WhiteCurve1", preset.whiteCurve1.toHexString());
    }

    @Test
    public void storedProgramIsDeletedThroughTheList() {
        // The program must have loaded from the gateway before its delete button can be used.
        waitFor(() -> screen.mProgramNameList.contains("Sunrise Reef"));
        tapInList("Sunrise Reef", true);
        // The program must leave the gateway's list, and then the screen's own name list.
        waitFor(() -> {
            for (Program program : gatewayPrograms()) {
                if (program.programName.equals("Sunrise Reef")) {
                    return false;
                }
            }
            return true;
        });
        waitFor(() -> !screen.mProgramNameList.contains("Sunrise Reef"));
    }

    /**
     * Joins each row item's string form, so two snapshots compare as equal only when every row
     * shows the same data.
     */
    private String rowsShown() {
        ListView rows = screen.findViewById(R.id.list_view_set_time);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            text.append(rows.getAdapter().getItem(i));
        }
        return text.toString();
    }

    @Test
    public void pickingALightShowsItsProgram() {
        pick(screen, "Reef Left");
        assertEquals("Coral Color", programName());
        assertEquals(7, ((ListView) screen.findViewById(R.id.list_view_set_time)).getAdapter().getCount());
        // coming back from another screen shows the same program
        String shown = rowsShown();
        controller.pause().resume();
        assertEquals(shown, rowsShown());

        // past the last point of the day, the current value runs down to 0 at 24:00
        ProgramControlFragment control = (ProgramControlFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frag_program_control);
        // A copy of the shown program with redCurve1 replaced, so the program itself is not
        // changed.
        Program late = new Program(screen.mSelectedProgram);
        late.redCurve1 = Program.Curve.createFrom("FF000000");
        control.setData(late);
        control.openChart();
        Calendar now = Calendar.getInstance();
        double hours = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0;
        // Example: at 18:00, hours is 18 and the expected value is 100 × (1 − 18/24) = 25, within
        // a tolerance of 1.
        assertEquals(100 * (1 - hours / 24), currentValue(), 1);
    }

    /** The current-value point the chart draws. */
    private double currentValue() {
        View chart = ((LinearLayout) screen.findViewById(R.id.dashboard_chart_layout)).getChildAt(0);
        // Finds the chart's dataset field by its type and reads the first y value of series 4, the
        // current-value point. If no field of that type exists, the test fails.
        for (Field field : chart.getClass().getDeclaredFields()) {
            if (field.getType() == XYMultipleSeriesDataset.class) {
                try {
                    field.setAccessible(true);
                    return ((XYMultipleSeriesDataset) field.get(chart)).getSeriesAt(4).getY(0);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no chart data");
    }
}
