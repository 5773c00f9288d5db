package com.solrero.orphek;

import static com.solrero.orphek.GatewayStandIn.rows;
import static com.solrero.orphek.GatewayStandIn.texts;
import static com.solrero.orphek.GatewayStandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J7: the Groups screen against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends GatewayStandIn {
    private GroupActivity screen;

    /**
     * Taps new, waits for the fragment tagged inputdialog, types the name and taps OK.
     */
    private void newGroup(String name) {
        screen.findViewById(R.id.txt_group_new).performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("inputdialog") != null);
        DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("inputdialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.edit_dialog_input)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fragment is removed afterwards so the next call's wait does not find this old
        // dialog.
        screen.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }

    /**
     * Returns null when no row shows the name, so a caller then fails on the findViewById call.
     */
    private View row(ListView list, String name) {
        for (View row : rows(list)) {
            if (((TextView) row.findViewById(R.id.txt_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void groupsAreListedAddedDeletedAndShowTheirDevices() {
        GatewayStandIn.connect();
        screen = Robolectric.buildActivity(GroupActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_view);
        waitFor(() -> texts(list, R.id.txt_name).equals(Arrays.asList("Display", "Frag"))
                && texts(list, R.id.txt_devices).equals(Arrays.asList("2", "1")));

        // An empty name adds no group: the next check expects only Quarantine to be added after
        // both calls.
        newGroup("");
        newGroup("Quarantine");
        waitFor(() -> texts(list, R.id.txt_name).equals(Arrays.asList("Display", "Frag", "Quarantine")));
        // A new group starts with 0 devices.
        assertEquals("0", ((TextView) row(list, "Quarantine").findViewById(R.id.txt_devices)).getText().toString());

        row(list, "Display").findViewById(R.id.btn_devices).performClick();
        // Tapping a group's devices button opens the selection panel, which lists the two lights
        // of Display.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_selection).getVisibility());
        assertEquals(Arrays.asList("Reef Left", "Reef Right"), texts(screen.findViewById(R.id.list_selection), R.id.txt_string));

        row(list, "Quarantine").findViewById(R.id.btn_remove).performClick();
        // Removing the new group leaves just the two groups of the fixture.
        waitFor(() -> texts(list, R.id.txt_name).equals(Arrays.asList("Display", "Frag")));
    }
}
