/*
 * Lists program names, giving preset programs a plain row and all other programs a row with a
 * delete button that passes the program's name to the listener's Remove. Whether a row is preset
 * is decided on each getView by an exact string match against preSetProgramList. Both lists are
 * copied in the constructor and read on every getCount and getView, so changes to the public lists
 * show after notifyDataSetChanged.
 */
package com.solrero.orphek;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class ProgramListViewAdapter extends BaseAdapter {
    public interface ListViewListener {
        void Remove(String programName);
    }

    Context mContext;
    ListViewListener mListener;
    public ArrayList<String> allProgramList = new ArrayList<>();
    public ArrayList<String> preSetProgramList = new ArrayList<>();

    public ProgramListViewAdapter(Context context, ArrayList<String> totalList, ArrayList<String> preSet, ListViewListener listener) {
        mContext = context;
        allProgramList = new ArrayList<>(totalList);
        preSetProgramList = new ArrayList<>(preSet);
        mListener = listener;

    }

    @Override
    public int getCount() {
        return allProgramList.size();
    }

    @Override
    public String getItem(int position) {
        return allProgramList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A name counts as preset when it equals any entry of preSetProgramList. The loop does not
        // stop at the first match, which does not change the result.
        boolean isPreSet = false;

        for (String s : preSetProgramList) {

            if (allProgramList.get(position).equals(s))

                isPreSet = true;
        }

        if (isPreSet) {

            // convertView is never reused. Rows come from two layouts, and inflating a fresh row
            // each time keeps a preset row from getting a recycled row that has a delete button,
            // and the other way round.
            View rowView;
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_list_item, parent, false);
            TextView txtName = (TextView) rowView.findViewById(R.id.txtTime);
            txtName.setText(allProgramList.get(position));
            return rowView;

        } else  {

            View rowView;

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_list_item_cancel, parent, false);
            final TextView txtName = (TextView) rowView.findViewById(R.id.txtTime);
            txtName.setText(allProgramList.get(position));
            final String programName = allProgramList.get(position);
            ImageButton imageDelete = (ImageButton)rowView.findViewById(R.id.image_delete);
            imageDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener the delete button does nothing.
                    if (mListener != null) {
                        mListener.Remove(programName);
                    }
                }
            });
            return rowView;
        }
    }

}
