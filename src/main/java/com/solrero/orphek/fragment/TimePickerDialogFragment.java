/*
 * Shows the system time picker and passes the chosen hour and minute to a callback given at
 * creation. getInstance stores the optional arguments and the callback; onCreateDialog takes the
 * starting time from KEY_HOUR and KEY_MIN in the arguments, else in the saved state, and picks 12-
 * or 24-hour display from the device setting. onTimeSet drops the result when no callback was set.
 */
package com.solrero.orphek.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

public class TimePickerDialogFragment extends DialogFragment
    implements TimePickerDialog.OnTimeSetListener {

  public static final String KEY_HOUR = "hour";
  public static final String KEY_MIN = "min";

  public interface TimePicketDialogFragmentCallback {
    public void onSetTime(TimePickerDialogFragment dialog,
        TimePicker view, int hour, int min);
  }

  private static final String TAG = "TimePickerDialogFragment";

  private TimePicketDialogFragmentCallback mCallback = null;

  public static TimePickerDialogFragment getInstance(Bundle b,
      TimePicketDialogFragmentCallback callback) {
    TimePickerDialogFragment f = new TimePickerDialogFragment();
    if (b != null) {
      f.setArguments(b);
    }
    f.mCallback = callback;
    return f;
  }

  @Override
  public void onTimeSet(TimePicker arg0, int hour, int min) {
    if (mCallback != null) {
      mCallback.onSetTime(this, arg0, hour, min);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    Bundle infoBundle = new Bundle();
    // Arguments win over saved state; with neither, the empty bundle is read.
    if (getArguments() != null) {
      infoBundle = getArguments();
    } else if (savedInstanceState != null) {
      infoBundle = savedInstanceState;
    }

    // A missing key gives 0, so an empty bundle opens the picker at 00:00.
    int hour = infoBundle.getInt(KEY_HOUR, 0);
    int min = infoBundle.getInt(KEY_MIN, 0);

    // Create a new instance of TimePickerDialog and return it
    return new TimePickerDialog(getActivity(), this, hour, min,
        DateFormat.is24HourFormat(getActivity()));
  }
}
