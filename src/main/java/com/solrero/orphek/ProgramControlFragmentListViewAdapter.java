/*
 * Shows a program's time/value points as editable rows and writes the user's edits straight into
 * the row maps; each map holds a "Time" string in HH:mm form and a "Value" string. A tap on a time
 * opens a time picker, and the chosen time replaces the row's time, after which the list is
 * re-sorted by time and the listener redraws the chart. The editor action on a value checks the
 * value, then either stores it or shows an alert. The list is a shallow copy, so it holds the
 * caller's own maps, and the caller sees the edits through them.
 */
package com.solrero.orphek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solrero.orphek.fragment.TimePickerDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class ProgramControlFragmentListViewAdapter extends BaseAdapter {

    public interface ListViewListener {
        void updateChart();
    }

    /**
     * Public so callers can read the edited rows back. Its order changes each time reorder runs.
     */
    public ArrayList<HashMap<String,String>> list = new ArrayList<>();
    Context mContext;
    ListViewListener    mListener;

    /**
     * The context must be an Activity, because the time picker is shown through its fragment
     * manager.
     */
    public ProgramControlFragmentListViewAdapter(Context context, ArrayList<HashMap<String,String>> data, ListViewListener istener) {
        mContext = context;
        mListener = istener;

        list = new ArrayList<>(data);
    }

    /**
     * Replaces the rows with a copy of the given list; notifyDataSetChanged must follow for the
     * view to update.
     */
    public void setData(ArrayList<HashMap<String,String>> data) {
        list = new ArrayList<>(data);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public HashMap<String,String> getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is reused when given, and the text and both listeners are set again each
        // time, so a recycled row never keeps the listeners of its earlier position.
        View rowView = convertView;
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_set_time, parent, false);
        }
        TextView txtTime = (TextView) rowView.findViewById(R.id.text_item_time);
        EditText txtValue = (EditText) rowView.findViewById(R.id.text_item_value);
        final HashMap<String,String>     map = getItem(position);

        txtTime.setText(map.get("Time"));
        txtValue.setText(map.get("Value"));

        txtTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the current clock time, not at the time stored in the row.
                Calendar c = Calendar.getInstance();
                Bundle b = new Bundle();
                b.putInt("hour", c.get(Calendar.HOUR_OF_DAY));
                b.putInt("min", c.get(Calendar.MINUTE));

                TimePickerDialogFragment fragment = TimePickerDialogFragment.getInstance(b, new TimePickerDialogFragment.TimePicketDialogFragmentCallback() {
                    @Override
                    public void onSetTime(TimePickerDialogFragment fragment, TimePicker view, int hour, int minute) {
                        // Zero-padded, so hour 7 and minute 5 give "07:05", the form that reorder
                        // parses with HH:mm.
                        map.put("Time", String.format("%02d:%02d", hour, minute));
                        // Sorting before notifyDataSetChanged makes the redrawn rows and the chart
                        // follow the new time order.
                        reorder();

                        notifyDataSetChanged();
                        mListener.updateChart();

                    }
                });
                fragment.show(((Activity)mContext).getFragmentManager(), "timepicker");

                view.setFocusable(true);
            }
        });

        txtValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Empty or non-digit text is out of range, and gets the alert below.
                int editInt;
                try {
                    editInt = Integer.parseInt(v.getText().toString());
                } catch (NumberFormatException e) {
                    editInt = -1;
                }
                // A value of 0 is stored at once, without the duplicate-time check. Values from 1
                // to 100 are stored only when no other row has the same time. Anything else,
                // including the -1 from unparsable text, gets the range alert and is not stored.
                if(editInt != 0) {
                    if(editInt >= 0 && editInt <= 100) {
                        int duplcateCount = 0;

                        // Counts the rows whose time equals this row's, the row itself included,
                        // so a count above 1 means another row shares the time. For example, two
                        // rows at "08:00" give 2, and the edit is refused.
                        for (HashMap<String,String> Map : list) {

                            if (Map.get("Time").equals(map.get("Time"))) {
                                duplcateCount++;
                            }
                        }

                        if(duplcateCount > 1) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            alert.setTitle("Invalid Input");
                            alert.setMessage("Different values cannot be assign to a same time point. Please try changing the repeated timestamp before assigning a new value.");
                            alert.setPositiveButton("OK",null);
                            alert.show();
                            v.setFocusable(true);

                        } else {

                            // The raw text is stored, so "050" is kept as "050" even though it
                            // parsed as 50.
                            map.put("Value", v.getText().toString());
                            notifyDataSetChanged();

                            mListener.updateChart();

                            v.setFocusable(true);
                        }

                    } else {

                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setTitle("Invalid Input");
                        alert.setMessage("Please input a value between 0 to 100");
                        alert.setPositiveButton("OK",null);
                        alert.show();
                        v.setFocusable(true);
                    }
                } else {

                    map.put("Value", v.getText().toString());
                    notifyDataSetChanged();

                    mListener.updateChart();

                    v.setFocusable(true);
                }

                // Returning false keeps the editor's default handling of the action.
                return false;
            }
        });

        return rowView;
    }

    // sorts the list in place by its "Time" entries
    private void reorder() {

        ArrayList<HashMap<String,String>> listTemp = new ArrayList<>();

        listTemp = list;

        // Collections.sort is stable, so rows with equal times keep their relative order. A time
        // that fails to parse compares as equal to anything: "07:30" against "18:00" gives -1, but
        // an unparsable time gives 0.
        Collections.sort(listTemp, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> stringStringHashMap2) {

                int         n = 0;
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                try {

                    Date        date1 = formatter.parse(stringStringHashMap.get("Time"));
                    Date        date2 = formatter.parse(stringStringHashMap2.get("Time"));
                    if (date1.after(date2)) {
                        n = 1;
                    } else if (date1.before(date2)) {
                        n = -1;
                    }
                } catch(ParseException e) {
                    e.printStackTrace();
                }
                return n;
            }
        });
    }

    static class ViewHolder {
        TextView    txtTime;
        EditText    txtValue;
    }
}
