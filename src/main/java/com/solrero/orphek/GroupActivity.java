/*
 * Shows the groups held by the shared DeviceManager, lets the user add a group by name or delete
 * one, and can show the names of the devices whose Group setting holds a given group's id. Each
 * successful add or delete calls getData, which asks for the groups and the devices again. The two
 * success callbacks copy the results into mGroups and mDevices and then redraw the list on the UI
 * thread. ListViewAdapter keeps its own copy of the groups but reads the activity's mDevices
 * directly, so a device refresh only needs a redraw. One selection overlay, mLayoutSelection, is
 * reused for every group.
 */
package com.solrero.orphek;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.lt_adapter.core.DeviceManager;
import com.meldetec.lt_adapter.data.Device;
import com.meldetec.lt_adapter.data.Group;
import com.solrero.orphek.fragment.InputDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends BaseFragmentActivity
        implements DeviceManager.GetGroupsCallback, DeviceManager.GetDevicesCallback {
    private static String TAG = GroupActivity.class.getSimpleName();

    /**
     * Every fetch, add and delete goes through this manager, and its callbacks are handled as if
     * they may arrive off the UI thread, so each list update is posted with runOnUiThread.
     */
    private DeviceManager mDeviceManager = DeviceManager.sharedInstance();

    /**
     * Latest groups from getGroupsSuccess. It is replaced by a fresh copy on each fetch rather
     * than edited in place, so the adapter must be handed the new list through setData.
     */
    private List<Group>             mGroups = new ArrayList<>();
    private ListView                                mListView = null;
    private ListViewAdapter                     mAdapter = null;

    /**
     * Latest devices from getDevicesSuccess, read by ListViewAdapter for each row's device count
     * and for the device overlay. It stays empty until the first device fetch returns.
     */
    private List<Device>                            mDevices = new ArrayList<>();

    /**
     * Overlay listing a group's devices. It starts hidden, is shown by a row's devices button and
     * is hidden again by a tap on it.
     */
    private RelativeLayout mLayoutSelection = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        // add back event
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Asks for a name and saves a new Group with only that name set, and only when the text is
        // not empty. On success both lists are fetched again, so the new group appears. A failure,
        // Cancel or an empty entry changes nothing.
        findViewById(R.id.txt_group_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.msg_please_input));
                bundle.putString("btn_positive", getString(R.string.msg_ok));
                bundle.putString("btn_negative", getString(R.string.msg_cancel));
                InputDialogFragment fragment = InputDialogFragment.getInstance(bundle, new InputDialogFragment.InputDialogFragmentCallback() {
                    @Override
                    public void onClickPositiveButton(InputDialogFragment fragment, DialogInterface dialog, EditText view, int which) {
                        String txt = view.getText().toString();
                        if (txt.length() > 0) {
                            Group group = new Group();
                            group.groupName = txt;
                            mDeviceManager.setGroup(group, new DeviceManager.SetGroupCallback() {
                                @Override
                                public void setGroupSuccess(Group group) {
                                    getData();
                                }

                                @Override
                                public void setGroupFail() {}
                            });
                        }
                    }

                    @Override
                    public void onClickNegativeButton(InputDialogFragment fragment, DialogInterface dialog, EditText view, int which) {

                    }
                });

                fragment.show(getSupportFragmentManager(), "inputdialog");
            }
        });

        mListView = (ListView) findViewById(R.id.list_view);
        // The adapter copies mGroups at this point, so it holds an empty list until
        // getGroupsSuccess passes it new data.
        mAdapter = new ListViewAdapter(this, mGroups);

        mListView.setAdapter(mAdapter);

        mLayoutSelection = (RelativeLayout) findViewById(R.id.layout_selection);
        mLayoutSelection.setVisibility(View.GONE);
        mLayoutSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayoutSelection.setVisibility(View.GONE);
            }
        });

        // First fetch. The list fills in when the callbacks arrive.
        getData();
    }


    /**
     * Starts both fetches without waiting for either. Each callback redraws the list on its own,
     * so neither relies on the other having arrived.
     */
    public void getData() {

        mDeviceManager.getGroups(this);
        mDeviceManager.getDevices(this);

    }

    /**
     * runOnUiThread runs the redraw at once when already on the UI thread and otherwise queues it.
     * Either way it runs after anything posted earlier, such as setData.
     */
    public void updateUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void getGroupsSuccess(List<Group> groupList) {
        // A copy, so the list shown changes only through another fetch.
        mGroups = new ArrayList<>(groupList);
        // The adapter's data changes on the UI thread, ahead of the notification updateUI posts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.setData(mGroups);
            }
        });

        updateUI();
    }

    @Override
    public void getGroupsFail() {

    }

    @Override
    public void getDevicesSuccess(List<Device> deviceList) {
        // No setData is needed here, because the adapter reads mDevices from the activity in each
        // getView, so a redraw updates the counts.
        mDevices = new ArrayList<>(deviceList);

        updateUI();
    }

    @Override
    public void getDevicesFail() {

    }

    /**
     * Overlay row adapter that shows labels from one list and keeps a parallel list of values at
     * the same positions. getValue(i) therefore needs the values list to be at least as long as
     * the labels. Both lists are copied, and every item id is 0.
     */
    public class SelectionListViewAdapter extends BaseAdapter {
        private Context                 mContext = null;
        private List<String>            mStrings = new ArrayList<>();
        private List<String>            mValues = new ArrayList<>();

        public SelectionListViewAdapter(Context context, List<String> strings, List<String> values) {
            mContext = context;

            mStrings = new ArrayList<>(strings);
            mValues = new ArrayList<>(values);
        }

        @Override
        public int getCount() {
            return mStrings.size();
        }

        @Override
        public String getItem(int i) {
            return mStrings.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public String getValue(int i) {
            return mValues.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_selection, viewGroup, false);
            }

            // The row is reused from convertView when one is given, and the text is set to black
            // on every row.
            TextView    txtString = (TextView)rowView.findViewById(R.id.txt_string);
            txtString.setText(getItem(position));
            txtString.setTextColor(Color.BLACK);

            return rowView;
        }
    }

    /**
     * Adapter for the group rows. It keeps its own copy of the groups, so setData must be followed
     * by notifyDataSetChanged before the list shows a change; getGroupsSuccess does this through
     * updateUI.
     */
    public class ListViewAdapter extends BaseAdapter {
        private Context                 mContext = null;
        private List<Group>         mGroups = new ArrayList<>();

        public ListViewAdapter(Context context, List<Group> groupList) {
            mContext = context;
            mGroups = new ArrayList<>(groupList);
        }

        public void setData(List<Group> groupList) {
            mGroups = new ArrayList<>(groupList);
        }

        @Override
        public int getCount() {
            return mGroups.size();
        }

        @Override
        public Group getItem(int i) {
            return mGroups.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = view;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_group, viewGroup, false);
            }

            final Group group = getItem(i);

            TextView     txtName = (TextView)rowView.findViewById(R.id.txt_name);
            TextView     txtDevices = (TextView)rowView.findViewById(R.id.txt_devices);
            ImageButton     btnDevices = (ImageButton)rowView.findViewById(R.id.btn_devices);
            ImageButton     btnRemove = (ImageButton)rowView.findViewById(R.id.btn_remove);

            txtName.setText(group.groupName);
            // The count comes from Device.noOfDevicesInGroup over the activity's current mDevices,
            // so it follows the last device fetch.
            txtDevices.setText(String.valueOf(Device.noOfDevicesInGroup(mDevices, group.id)));
            btnDevices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moves the shared overlay from its place in the layout to the end of the
                    // activity's content view. A child added last is drawn over the earlier ones,
                    // so the overlay appears on top of the existing content.
                    mLayoutSelection.setVisibility(View.VISIBLE);

                    ViewGroup   parentViewGroup = (ViewGroup)mLayoutSelection.getParent();
                    parentViewGroup.removeView(mLayoutSelection);

                    ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
                    vg.addView(mLayoutSelection);

                    TextView    txtSelectionTitle = (TextView)mLayoutSelection.findViewById(R.id.txt_selection_title);
                    txtSelectionTitle.setText("Add to");
                    // A device is listed when the text of its "_setting" Group variable contains
                    // this group's id anywhere in it. The device names serve as both the labels
                    // and the values of the overlay list.
                    List<String> strings = new ArrayList<>();
                    for (Device device : mDevices) {
                        String      strGroups = device.getMibVar("_setting", "Group", "");
                        if (strGroups.contains(group.id)) {
                            strings.add(device.getDeviceName());
                        }
                    }

                    ListView    listView = (ListView)mLayoutSelection.findViewById(R.id.list_selection);
                    listView.setAdapter(new SelectionListViewAdapter(GroupActivity.this, strings, strings));
                }
            });
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletes this row's group. Only a success triggers a fresh fetch, which
                    // rebuilds the list without the deleted group.
                    mDeviceManager.deleteGroup(group, new DeviceManager.DeleteGroupCallback() {
                        @Override
                        public void deleteGroupSuccess(Group group) {
                            getData();
                        }

                        @Override
                        public void deleteGroupFail() {

                        }
                    });
                }
            });

            return rowView;
        }
    }
}
