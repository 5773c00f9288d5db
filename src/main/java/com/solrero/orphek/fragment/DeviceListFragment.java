/*
 * Shows the gateway's devices as a list whose rows carry each device's group names and name, and
 * lets the user rename a device, view its time and temperature, view its program, channel levels
 * and cloud windows, and add it to or remove it from groups. Loaded devices are copied into
 * mDeivces, handed to the adapter on the UI thread, then redrawn with notifyDataSetChanged; groups
 * are fetched afterwards and trigger a second redraw. Each successful write sent through setMibVar
 * or setBatchMibVar comes back through a callback that reloads the list. Built-in programs are
 * parsed from raw CSV resources during creation and merged with the device's programs so the
 * full-status panel can name the running program.
 */
package com.solrero.orphek.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.lt_adapter.core.DeviceManager;
import com.meldetec.lt_adapter.data.Command;
import com.meldetec.lt_adapter.data.Device;
import com.meldetec.lt_adapter.data.Group;
import com.meldetec.lt_adapter.data.Program;
import com.solrero.orphek.ProgramUnil;
import com.solrero.orphek.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the manager's callback interfaces so the fragment itself can be passed as the
 * callback for rename and factory-reset writes; its own getGroupsSuccess and getGroupsFail do
 * nothing, as updateData uses an anonymous callback for groups.
 */
public class DeviceListFragment extends BaseFragment implements DeviceManager.SetMibVarCallback, DeviceManager.GetGroupsCallback, DeviceManager.GetUpdateDeviceCacheCallback, DeviceManager.SetBatchMibVarCallback {

    private static final String TAG = DeviceListFragment.class.getSimpleName();
    /**
     * Raw CSV resources for the eight built-in programs, chosen by display name in
     * getTxtProgramByProgramName.
     */
    private static int mShowAcclimationFile = R.raw.program_1_slow_acclimation;
    private static int mIncreaseCoralGrowth = R.raw.program_2_increased_coral_growth;
    private static int mCoralColor = R.raw.program_3_coral_color;
    private static int mMaintainingFastGrowth = R.raw.program_4_maintaining_fast_growth;
    private static int mCoralColorGrowth = R.raw.program_5_coral_color_growth;
    private static int mCoralFragging = R.raw.program_6_coral_fragging;
    private static int mRetailerShowroom = R.raw.program_7_retailer_showroom;
    private static int mLPSSothCorals = R.raw.program_8_lps_soft_corals;

    private DeviceManager mDeviceManager = DeviceManager.sharedInstance();
    /**
     * Latest device snapshot; each load replaces it with a fresh copy rather than changing it in
     * place, and the adapter copies it again.
     */
    private List<Device> mDeivces = new ArrayList<>();
    private ListView mListView = null;
    private DeviceListAdapter mListAdapter = null;
    /**
     * Groups known to the gateway, used to turn a device's group ids into names; empty until the
     * first getGroups call succeeds, so rows first render without a prefix.
     */
    private List<Group> mGroups = new ArrayList<>();

    /**
     * Floating panels from the fragment layout; each starts hidden, hides itself when tapped, and
     * is moved under the activity's content view when shown.
     */
    private RelativeLayout mLayoutOverlay = null;
    private RelativeLayout mLayoutSelection = null;
    private RelativeLayout mLayoutStatus = null;
    private RelativeLayout mLayoutFullStatus = null;

    /**
     * Programs the full-status panel matches against: the device's programs plus each built-in
     * program whose name is not already present.
     */
    private ArrayList<Program> mProgramList = new ArrayList<Program>();
    /**
     * Built-in names followed by any names the device reports.
     */
    private ArrayList<String> mProgramNameList = new ArrayList<String>();

    public DeviceListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHasProgress = false;
        mContentViewRes = R.layout.fragment_device_list;
        // Parses the raw program files during creation, so the list is filled before a long-press
        // on a name can open the full-status panel.
        this.getProgramsFromDeviceAndTxt();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView = getView().findViewById(R.id.list_view);

        // Starts from whatever devices are already loaded, usually none; updateData fills the
        // adapter later.
        mListAdapter = new DeviceListAdapter(getContext(), mDeivces);
        mListView.setAdapter(mListAdapter);

        // Tapping anywhere on an overlay dismisses it; the selection, status and full-status
        // panels below repeat this pattern.
        mLayoutOverlay = getView().findViewById(R.id.layout_overlay);
        mLayoutOverlay.setVisibility(View.GONE);
        mLayoutOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayoutOverlay.setVisibility(View.GONE);
            }
        });

        mLayoutSelection = getView().findViewById(R.id.layout_selection);
        mLayoutSelection.setVisibility(View.GONE);
        mLayoutSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayoutSelection.setVisibility(View.GONE);
            }
        });


        mLayoutStatus = getView().findViewById(R.id.layout_status);
        mLayoutStatus.setVisibility(View.GONE);
        mLayoutStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayoutStatus.setVisibility(View.GONE);
            }
        });

        mLayoutFullStatus = getView().findViewById(R.id.layout_full_status);
        mLayoutFullStatus.setVisibility(View.GONE);
        mLayoutFullStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayoutFullStatus.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so changes made elsewhere appear.
        updateData();

        // A new observer is registered on each resume; a Groups notification means membership
        // changed on the gateway, so the cache is refreshed and the list reloaded.
        mDeviceManager.registerObserver(new DeviceManager.NotifyFromGatewayCallback() {
            @Override
            public void didReceiveNotification(String msg) {

            }

            @Override
            public void didReceiveNotification(Command command) {
                if (command.mib.equals("Groups")) {
                    mDeviceManager.requestUpdateCachedDevices();
                    updateData();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A notification after this would reload a list that is gone.
        mDeviceManager.registerObserver(null);
    }

    @Override
    public void updateContent() {
        super.updateContent();
        // Refreshes when BaseFragment asks for new content.
        updateData();
    }

    /**
     * Shows the loading view, asks the manager to refresh its device cache, then reloads; the
     * loading view is hidden again by updateData's success or failure callback.
     */
    public void getUpdateDeviesCache(){
        this.showLoadingContent();
        mDeviceManager.requestUpdateCachedDevices();
        this.updateData();
    }


    /**
     * Loads devices, then groups, in two nested asynchronous calls. Rows are redrawn once devices
     * arrive and again once groups arrive, so the group prefixes appear on the second pass. On
     * device failure only the loading view is hidden and the old list stays; on group failure
     * mGroups keeps its previous contents.
     */
    public void updateData() {

        mDeviceManager.getDevices(new DeviceManager.GetDevicesCallback() {
            @Override
            public void getDevicesSuccess(List<Device> devices) {
                // Copied so later changes to the manager's list do not show through.
                mDeivces = new ArrayList<>(devices);

                // The callback can fire before onActivityCreated has built the adapter; the
                // snapshot is then kept and passed in when the adapter is created.
                if (mListAdapter != null) {
                    setAdapterData();
                }

                hideLoadingContent();
                updateUI();

                // Groups are fetched only after devices succeed, so a device failure also skips
                // the group refresh.
                mDeviceManager.getGroups(new DeviceManager.GetGroupsCallback() {
                    @Override
                    public void getGroupsSuccess(List<Group> groups) {
                        mGroups = new ArrayList<>(groups);
                        updateUI();
                    }

                    @Override
                    public void getGroupsFail() {

                    }
                });
            }

            @Override
            public void getDevicesFail() {

                hideLoadingContent();
            }
        });
    }

    /**
     * The adapter's data changes on the UI thread, ahead of the notification updateUI posts.
     */
    private void setAdapterData() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListAdapter.setData(mDeivces);
            }
        });
    }

    public void updateUI(){
        // Skipped when the fragment is detached or its activity is finishing, so a late callback
        // changes nothing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListAdapter != null) {
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void setMibVarSuccess(Command command) {
        // Reached after a rename or a single factory reset succeeds; reloads so the row shows the
        // device's new state.
        updateData();
    }

    @Override
    public void setMibVarFail() {

    }

    @Override
    public void getGroupsSuccess(List<Group> groups) {

    }

    @Override
    public void getGroupsFail() {

    }

    @Override
    public void getUpdateDeviceCacheSuccess(List<Device> devices) {
        // Mirrors updateData's device handling but fetches no groups, so prefixes rely on the
        // groups already loaded.
        mDeivces = new ArrayList<>(devices);

        if (mListAdapter != null) {
            setAdapterData();
        }

        updateUI();
        hideLoadingContent();
    }

    @Override
    public void getUpdateDeviceCacheFail() {
        hideLoadingContent();
    }

    //event for batch
    @Override
    public void setBatchMibVarSuccess(ArrayList<Command> commands) {
        updateData();

    }

    @Override
    public void setBatchMibVarFail() {
    }



    /**
     * Binds one row per device. Selection lives in mSelectedId and survives setData, so a selected
     * id stays selected across reloads while the device keeps that id.
     */
    public class DeviceListAdapter extends BaseAdapter {

        private Context mContext = null;
        private List<Device> mDevices = new ArrayList<>();
        /**
         * Device ids the user has tapped; each tap toggles membership, which decides both the row
         * highlight and which devices the remove action resets.
         */
        private List<String> mSelectedId = new ArrayList<>();

        public DeviceListAdapter(Context context, List<Device> devices) {
            mContext = context;
            mDevices = new ArrayList<>(devices);
        }

        public void setData(List<Device> devices) {
            // Takes a copy; the caller must still call notifyDataSetChanged, which updateUI does.
            mDevices = new ArrayList<>(devices);
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Device getItem(int i) {
            return mDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row returns 0, so the id carries no meaning.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View rowView = view;

            // A recycled row offered by the ListView is reused; only a missing one is inflated.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.device_list_row, viewGroup, false);
            }

            Device device = getItem(position);

            TextView txtName = rowView.findViewById(R.id.txt_name);
            final ImageButton btnStatus = rowView.findViewById(R.id.btn_status);
            final ImageButton btnGroup = rowView.findViewById(R.id.btn_group);
            final ImageButton btnRemove = rowView.findViewById(R.id.btn_remove);

            // The remove button is hidden on every bind.
            btnRemove.setVisibility(View.GONE);

            // Listeners are reattached on every bind, so a recycled row always acts on the device
            // now at this position.
            final View finalRowView = rowView;
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSelectedId.contains(device.id)) {
                        mSelectedId.remove(device.id);
                        finalRowView.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        mSelectedId.add(device.id);
                        finalRowView.setBackgroundColor(Color.BLUE);
                    }
                }
            });

            // Set on each bind because a recycled view may still carry another device's highlight.
            rowView.setBackgroundColor(mSelectedId.contains(device.id) ? Color.BLUE : Color.TRANSPARENT);

            // The prefix comes from the group ids stored on the device; groups Reef and Tank with
            // name Light1 give "[Reef,Tank] Light1".
            String groupName = groupNamePrefix(groupsForDevice(mGroups, device));
            txtName.setText(groupName + device.getDeviceName());

            txtName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("title", getString(R.string.setting_rename_title));
                    // An empty device name shows the placeholder "Name" as the dialog's message.
                    b.putString("message", device.getDeviceName().length() == 0 ? "Name" : device.getDeviceName());
                    b.putString("btn_positive", getString(R.string.msg_ok));
                    b.putString("btn_negative", getString(R.string.msg_cancel));
                    InputDialogFragment fragment = InputDialogFragment.getInstance(b, new InputDialogFragment.InputDialogFragmentCallback() {
                        @Override
                        public void onClickPositiveButton(InputDialogFragment fragment, DialogInterface dialog, EditText editText, int id) {
                            String newName = editText.getText().toString();
                            // An empty entry is ignored. The local object is updated first;
                            // setMibVarSuccess then reloads the list from the manager.
                            if (newName.length() > 0) {
                                device.setDeviceName(newName);
                                mDeviceManager.setMibVar(device.id, "Node", "DescriptiveName", newName, DeviceListFragment.this);
                            }
                        }

                        @Override
                        public void onClickNegativeButton(InputDialogFragment fragment, DialogInterface dialog, EditText editText, int id) {

                        }
                    });

                    // The dialog is shown only while the fragment still has an activity.
                    if (getActivity() != null) {
                        fragment.show(getFragmentManager(), "InputDialogFragment");
                    }

                }
            });

            final View finalRowView1 = rowView;
            btnStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moves the panel from the fragment layout to the activity's content view so
                    // it draws above everything; it must leave its old parent first, since a view
                    // that has a parent cannot be added to another.
                    mLayoutStatus.setVisibility(View.VISIBLE);
                    ((ViewGroup) mLayoutStatus.getParent()).removeView(mLayoutStatus);
                    ((ViewGroup) getActivity().findViewById(android.R.id.content)).addView(mLayoutStatus);

                    final TextView txtStatusTitle = mLayoutStatus.findViewById(R.id.txt_status_title);
                    txtStatusTitle.setText("Loading......");

                    // Fetches a fresh copy of this one device; on failure the panel keeps showing
                    // the loading title.
                    mDeviceManager.getUpdateSingleDeviceCache(device.id, new DeviceManager.GetUpdateSingleDeviceCacheCallback() {
                        @Override
                        public void getUpdateSingleDeviceCacheCallbackSuccess(final Device device) {
                            // The row's post runs the view updates on the UI thread, whatever
                            // thread the callback arrives on.
                            finalRowView1.post(new Runnable() {
                                @Override
                                public void run() {


                                    txtStatusTitle.setText("Device Status");

                                    // Missing values default to "0"; a value that is not a number
                                    // throws NumberFormatException inside the posted runnable.
                                    float temperature = Float.valueOf(device.getMibVar("RgbwTemperature", "Temperature", "0"));

                                    int time = Integer.valueOf(device.getMibVar("RgbwCurrentTime", "CurrentTime", "0"), 10);


                                    TextView txtTime = mLayoutStatus.findViewById(R.id.txt_status_time);
                                    // Seconds of the day: 45300 gives 45300/3600 = 12 hours and
                                    // 45300/60 % 60 = 35 minutes, shown as "12:35".
                                    txtTime.setText(String.format("%02d:%02d", (int) (time / 60 / 60), (int) (time / 60 % 60)));

                                    TextView txtTemp = mLayoutStatus.findViewById(R.id.txt_status_temp);
                                    // One decimal and the Celsius sign; 25.46 is shown as "25.5".
                                    txtTemp.setText(String.format("%.1f \u2103", temperature));

                                }
                            });
                        }

                        @Override
                        public void getUpdateSingleDeviceCacheCallbackFail() {

                        }
                    });
                }
            });

            // A long-press on the name opens the full status: running program, four channel levels
            // and both cloud windows.
            txtName.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mLayoutFullStatus.setVisibility(View.VISIBLE);
                    ((ViewGroup) mLayoutFullStatus.getParent()).removeView(mLayoutFullStatus);
                    ((ViewGroup) getActivity().findViewById(android.R.id.content)).addView(mLayoutFullStatus);

                    final TextView txtStatusTitle = mLayoutFullStatus.findViewById(R.id.txt_full_status_title);
                    txtStatusTitle.setText("Loading......");

                    mDeviceManager.getUpdateSingleDeviceCache(device.id, new DeviceManager.GetUpdateSingleDeviceCacheCallback() {
                        @Override
                        public void getUpdateSingleDeviceCacheCallbackSuccess(final Device device) {
                            finalRowView1.post(new Runnable() {
                                @Override
                                public void run() {

                                    // The program is rebuilt from the device's values, then
                                    // replaced by a matching entry of mProgramList so its known
                                    // name can be shown; with several matches the last one wins,
                                    // since the loop does not stop early.
                                    Program currentProgram = ProgramUnil.getCurrentProgram(device);

                                    Boolean isExist = false;
                                    //check if the device's program is from ProgramList
                                    for (Program program:mProgramList){
                                        if (program.compareProgram(currentProgram)){
                                            currentProgram = program;
                                            isExist = true;
                                        }
                                    }

                                    // RedMode "0" shows the matched program name or the unknown
                                    // name; any other value shows "FORCE MODE" instead.
                                    if (device.getMibVar("RgbwWorkMode", "RedMode", "0").equals("0")) {

                                        if (isExist){
                                            txtStatusTitle.setText(currentProgram.programName);
                                        }else {
                                            txtStatusTitle.setText(ProgramUnil.unknownProgramName);
                                        }

                                    } else {
                                        txtStatusTitle.setText("FORCE MODE");
                                    }

                                    // set up four color channel intensity Value
                                    Double ch1RawValue = Double.valueOf(device.getMibVar("RgbwBulbControl", "RedLumTarget", "0"));
                                    // Raw levels run 0 to 255 and are shown as truncated percent:
                                    // 128 gives 128/255*100 = 50.19, shown as 50%; 255 gives 100%.
                                    int ch1Value = Double.valueOf((ch1RawValue / 255 * 100)).intValue();

                                    Double ch2RawValue = Double.valueOf(device.getMibVar("RgbwBulbControl", "GreenLumTarget", "0"));
                                    int ch2Value = Double.valueOf((ch2RawValue / 255 * 100)).intValue();

                                    Double ch3RawValue = Double.valueOf(device.getMibVar("RgbwBulbControl", "BlueLumTarget", "0"));
                                    int ch3Value = Double.valueOf((ch3RawValue / 255 * 100)).intValue();

                                    Double ch4RawValue = Double.valueOf(device.getMibVar("RgbwBulbControl", "WhiteLumTarget", "0"));
                                    int ch4Value = Double.valueOf((ch4RawValue / 255 * 100)).intValue();

                                    TextView txtFullStatusCh1Value = mLayoutFullStatus.findViewById(R.id.txt_full_status_ch1_value);
                                    txtFullStatusCh1Value.setText(ch1Value + "%");

                                    TextView txtFullStatusCh2Value = mLayoutFullStatus.findViewById(R.id.txt_full_status_ch2_value);
                                    txtFullStatusCh2Value.setText(ch2Value + "%");

                                    TextView txtFullStatusCh3Value = mLayoutFullStatus.findViewById(R.id.txt_full_status_ch3_value);
                                    txtFullStatusCh3Value.setText(ch3Value + "%");

                                    TextView txtFullStatusCh4Value = mLayoutFullStatus.findViewById(R.id.txt_full_status_ch4_value);
                                    txtFullStatusCh4Value.setText(ch4Value + "%");


                                    // Buffers for the four 8-digit hex cloud time fields
                                    char[] softCloudCharStart = new char[8];
                                    // Each buffer holds exactly one slice of CloudTime.
                                    char[] softCloudCharEnd = new char[8];
                                    char[] strongCloudcharStart = new char[8];
                                    char[] strongCloudcharEnd = new char[8];


                                    //Setup Cloud time values.
                                    String cloudVale = device.getMibVar("RgbwClouds", "CloudTime", "0");
                                    String cloudMode = device.getMibVar("RgbwClouds", "CloudMode", "0");

                                    // A bare "0" is widened to thirty-two zeros so the four slices
                                    // below succeed and every time reads 00:00.
                                    if("0".equals(cloudVale)){
                                        cloudVale = "00000000000000000000000000000000";
                                    }

                                    // CloudTime is read as four 8-digit hex fields in order: soft
                                    // start, soft end, strong start, strong end. A value shorter
                                    // than 32 characters makes getChars throw
                                    // StringIndexOutOfBoundsException.
                                    cloudVale.getChars(0,8,softCloudCharStart,0);
                                    cloudVale.getChars(8,16,softCloudCharEnd,0);
                                    cloudVale.getChars(16,24,strongCloudcharStart,0);
                                    cloudVale.getChars(24,32,strongCloudcharEnd,0);

                                    String softCloudStartString = new String(softCloudCharStart);
                                    String softCloudEndString = new String(softCloudCharEnd);
                                    String strongCloudStartString = new String(strongCloudcharStart);
                                    String strongCloudEndString = new String(strongCloudcharEnd);

                                    // Each field is seconds of the day in hex: "0000A8C0" is
                                    // 43200, shown as 12:00. A field above 7FFFFFFF does not fit
                                    // an int and parseInt throws.
                                    int softStartValueInt = Integer.parseInt(softCloudStartString, 16);
                                    int softEndValueInt = Integer.parseInt(softCloudEndString, 16);
                                    int strongStartValueInt = Integer.parseInt(strongCloudStartString, 16);
                                    int strongEndValueInt = Integer.parseInt(strongCloudEndString, 16);


                                    // Set by the CloudMode switch below; a mode outside 0 to 3
                                    // leaves both off, and a non-numeric mode throws in parseInt
                                    // before either is set.
                                    boolean softIsOn;
                                    boolean strongIsOn;

                                    /**
                                     * Cloud Mode
                                     * 0: Off, 1: Strong only, 2: Soft only, 3: All on
                                     */

                                    switch (Integer.parseInt(cloudMode)){
                                        case 0:
                                            softIsOn = false;
                                            strongIsOn = false;
                                            break;

                                        case 1:
                                            softIsOn = false;
                                            strongIsOn = true;
                                            break;

                                        case 2:
                                            softIsOn = true;
                                            strongIsOn = false;
                                            break;

                                        case 3:
                                            softIsOn = true;
                                            strongIsOn = true;
                                            break;

                                            default:
                                                softIsOn = false;
                                                strongIsOn = false;
                                                break;
                                    };


                                    /** Show Cloud value to UI
                                     *
                                     */
                                    TextView txt_full_status_soft_cloud_desc = mLayoutFullStatus.findViewById(R.id.txt_full_status_soft_cloud_desc);
                                    // Shows start-end as "HH:MM-HH:MM" plus the flag; start 43200,
                                    // end 46800 and mode 2 give "12:00-13:00[ON]" for soft clouds.
                                    txt_full_status_soft_cloud_desc.setText(String.format("%02d:%02d-%02d:%02d", (int) (softStartValueInt / 60 / 60), (int) (softStartValueInt / 60 % 60), (int) (softEndValueInt / 60 / 60), (int) (softEndValueInt / 60 % 60)) + (softIsOn ? "[ON]" : "[OFF]"));

                                    TextView txt_full_status_strong_cloud_desc = mLayoutFullStatus.findViewById(R.id.txt_full_status_strong_cloud_desc);
                                    txt_full_status_strong_cloud_desc.setText(String.format("%02d:%02d-%02d:%02d", (int) (strongStartValueInt / 60 / 60), (int) (strongStartValueInt / 60 % 60), (int) (strongEndValueInt / 60 / 60), (int) (strongEndValueInt / 60 % 60)) + (strongIsOn ? "[ON]" : "[OFF]"));

                                }
                            });
                        }

                        @Override
                        public void getUpdateSingleDeviceCacheCallbackFail() {

                        }
                    });
                    // Returning true consumes the long-press, so the name's click handler does not
                    // also open the rename dialog.
                    return true;
                }
            });

            btnGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Screen coordinates of the tapped group button, used below as the popup's
                    // left and top margins so it opens beside the button.
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);

                    mLayoutOverlay.setVisibility(View.VISIBLE);
                    ((ViewGroup) mLayoutOverlay.getParent()).removeView(mLayoutOverlay);
                    ((ViewGroup) getActivity().findViewById(android.R.id.content)).addView(mLayoutOverlay);

                    View actionView = mLayoutOverlay.findViewById(R.id.layout_group_selection);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionView.getLayoutParams();
                    layoutParams.leftMargin = location[0];
                    layoutParams.topMargin = location[1];

                    // The add and remove handlers are reattached on each tap, so they always act
                    // on this row's device.
                    actionView.findViewById(R.id.btn_group_add).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mLayoutOverlay.setVisibility(View.GONE);

                            mLayoutSelection.setVisibility(View.VISIBLE);
                            ((ViewGroup) mLayoutSelection.getParent()).removeView(mLayoutSelection);
                            ((ViewGroup) getActivity().findViewById(android.R.id.content)).addView(mLayoutSelection);

                            TextView txtSelectionTitle = mLayoutSelection.findViewById(R.id.txt_selection_title);
                            txtSelectionTitle.setText("Add to");

                            // Names and ids are filled in the same order, so the tapped position
                            // indexes both lists.
                            List<String> strings = new ArrayList<>();
                            final List<String> vals = new ArrayList<>();

                            for (Group group : mGroups) {
                                strings.add(group.groupName);
                                vals.add(group.id);
                            }

                            ListView listView = mLayoutSelection.findViewById(R.id.list_selection);
                            listView.setAdapter(new SelectionListViewAdapter(getContext(), strings, vals));

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Adds the device to the chosen group; on success the cache is
                                    // refreshed and the list reloaded so the new prefix appears.
                                    // Failure is silent.
                                    mDeviceManager.setMibVar(device.id, "Groups", "AddGroup", vals.get(i), new DeviceManager.SetMibVarCallback() {
                                        @Override
                                        public void setMibVarSuccess(Command command) {
                                            mDeviceManager.requestUpdateCachedDevices();
                                            updateData();
                                        }

                                        @Override
                                        public void setMibVarFail() {

                                        }
                                    });

                                    // Closed at once, without waiting for the gateway's answer.
                                    mLayoutSelection.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    // The remove action is offered only when the device matched at least one known
                    // group, since groupName is empty otherwise.
                    actionView.findViewById(R.id.btn_group_remove).setVisibility(groupName.length() == 0 ? View.GONE : View.VISIBLE);
                    actionView.findViewById(R.id.btn_group_remove).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            mLayoutOverlay.setVisibility(View.GONE);

                            mLayoutSelection.setVisibility(View.VISIBLE);

                            ((ViewGroup) mLayoutSelection.getParent()).removeView(mLayoutSelection);
                            ((ViewGroup) getActivity().findViewById(android.R.id.content)).addView(mLayoutSelection);

                            TextView txtSelectionTitle = mLayoutSelection.findViewById(R.id.txt_selection_title);
                            txtSelectionTitle.setText("Remove From Group");

                            // Known groups of this device, used only to turn its ids into names.
                            List<Group> groups = groupsForDevice(mGroups, device);

                            // Ids come straight from the device's setting, not from mGroups, and
                            // "f00f" is dropped (List.remove drops only its first occurrence). For
                            // "3,f00f,7" with only group 3 known as Reef, the list shows "Reef"
                            // and "Unknown".
                            List<String> vals = new ArrayList<>(Arrays.asList(device.getMibVar("_setting", "Group", "").split(",")));
                            vals.remove("f00f");

                            List<String> strings = new ArrayList<>();

                            for (String val : vals) {
                                Group hit = null;
                                for (Group group : groups) {
                                    // Both sides are trimmed before comparing; with several
                                    // matches the last group wins.
                                    if (val.trim().equals(group.id.trim())) {
                                        hit = group;
                                    }
                                }

                                strings.add(hit != null ? hit.groupName : "Unknown");
                            }

                            ListView listView = mLayoutSelection.findViewById(R.id.list_selection);
                            listView.setAdapter(new SelectionListViewAdapter(getContext(), strings, vals));

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Sends the id exactly as split, untrimmed; success refreshes
                                    // the cache and reloads the list.
                                    mDeviceManager.setMibVar(device.id, "Groups", "RemoveGroup", vals.get(i), new DeviceManager.SetMibVarCallback() {
                                        @Override
                                        public void setMibVarSuccess(Command command) {
                                            mDeviceManager.requestUpdateCachedDevices();
                                            updateData();
                                        }

                                        @Override
                                        public void setMibVarFail() {

                                        }
                                    });

                                    mLayoutSelection.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                }
            });

            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A cache refresh is requested before the reset is sent; the reset's success
                    // callback then reloads.
                    mDeviceManager.requestUpdateCachedDevices();

                    // With nothing selected only this row's device is reset; otherwise one batch
                    // resets every selected id, whether or not this row is among them.
                    if (mSelectedId.size() == 0) {
                        mDeviceManager.setMibVar(device.id, "NodeControl", "FactoryReset", "1", DeviceListFragment.this);
                    } else {

                        ArrayList<Command> cmds = new ArrayList<>();
                        for (String id : mSelectedId) {
                            Command cmd = new Command(id, "NodeControl", "FactoryReset", "1");
                            cmds.add(cmd);
                        }
                        mDeviceManager.setBatchMibVar(cmds, DeviceListFragment.this);
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Maps the device's comma-separated group ids to Group objects in the device's order, trimming
     * both sides before comparing. Ids with no matching group are skipped; an id listed twice, or
     * two groups sharing an id, give duplicate entries. An empty setting splits into one empty
     * string, which matches only a group whose trimmed id is empty.
     */
    protected ArrayList<Group> groupsForDevice(List<Group> groups, Device device) {
        ArrayList<Group> results = new ArrayList<>();

        String[] gpStrs = device.getMibVar("_setting", "Group", "").split(",");
        for (String gpStr : gpStrs) {
            for (Group gp : groups) {
                if (gp.id.trim().equals(gpStr.trim())) {
                    results.add(gp);
                }
            }
        }
        return results;
    }

    /**
     * Joins names with commas inside brackets plus a trailing space, so Reef and Tank give
     * "[Reef,Tank] "; an empty list gives "", which also hides the remove-from-group button.
     */
    protected String groupNamePrefix(ArrayList<Group> groups) {
        String names = "";
        for (Group group : groups) {
            if (names.length() > 0) names += ",";
            names += group.groupName;
        }
        return names.length() > 0 ? "[" + names + "] " : "";
    }

    /**
     * Shows labels while keeping a parallel list of values at the same positions; both lists are
     * copied, so later changes by the caller are not seen.
     */
    public class SelectionListViewAdapter extends BaseAdapter {

        private Context mContext = null;
        private List<String> mStrings = new ArrayList<>();
        private List<String> mValues = new ArrayList<>();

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

        /**
         * Value paired with the label at position i.
         */
        public String getValue(int i) {
            return mValues.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_selection, viewGroup, false);
            }

            TextView txtString = rowView.findViewById(R.id.txt_string);
            txtString.setText(getItem(position));

            return rowView;
        }
    }

    /**
     * Opens the raw CSV for a built-in program name; any other name falls back to the Slow
     * Acclimation file. Each line becomes one row of fields through
     * ProgramUnil.crunchifyCSVtoArrayList, and the rows are converted to a Program with the
     * requested name passed along. A read error is printed and the rows read so far are still
     * converted.
     */
    public Program getTxtProgramByProgramName(String name){
        Program program = null;
        StringBuffer sb = new StringBuffer();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream is;
        // Names must match exactly, including case, such as "Lps Soft Corals".
        switch (name){
            case ("Slow Acclimation"):
                is = getResources().openRawResource(mShowAcclimationFile);
                break;

            case ("Increased Coral Growth"):
                is = getResources().openRawResource(mIncreaseCoralGrowth);
                break;

            case ("Coral Color"):
                is = getResources().openRawResource(mCoralColor);
                break;

            case ("Maintaining Fast Growth"):
                is = getResources().openRawResource(mMaintainingFastGrowth);
                break;

            case ("Coral Color Growth"):
                is = getResources().openRawResource(mCoralColorGrowth);
                break;

            case ("Coral Fragging"):
                is = getResources().openRawResource(mCoralFragging);
                break;

            case ("Retailer Showroom"):
                is = getResources().openRawResource(mRetailerShowroom);
                break;

            case ("Lps Soft Corals"):
                is = getResources().openRawResource(mLPSSothCorals);
                break;

            default:
                is = getResources().openRawResource(mShowAcclimationFile);
                break;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        ArrayList<ArrayList<String>> mProgramDataArray = new ArrayList<>();

        if (is != null){
            try {
                String data;
                // One list of fields per CSV line, in file order.
                while ((data = reader.readLine()) != null){
                    mProgramDataArray.add(ProgramUnil.crunchifyCSVtoArrayList(data));
                }
                // close input stream
                is.close();

            } catch (IOException e){
                e.printStackTrace();
            }
        }

        program = ProgramUnil.dataArrayToProgram(mProgramDataArray,name);

        return program;
    }

    /**
     * Builds mProgramNameList and mProgramList. The getPrograms callback appends device programs
     * to the local lists; since the fields are assigned these same list objects, programs that
     * arrive later still land in the fields. Each name is then checked against the program list by
     * name, and the built-in program for any missing name is added. Every check re-reads and
     * parses a CSV file, once per program compared.
     */
    public void getProgramsFromDeviceAndTxt(){

        // Fixed names of the built-in programs; they must match the cases in
        // getTxtProgramByProgramName.
        String strings[] = {"Slow Acclimation", "Increased Coral Growth", "Coral Color", "Maintaining Fast Growth", "Coral Color Growth", "Coral Fragging", "Retailer Showroom", "Lps Soft Corals"};

        final ArrayList<String> stringListLocal = new ArrayList<>(Arrays.asList(strings));
        final ArrayList<Program> programListLocal = new ArrayList<Program>();

        DeviceManager.sharedInstance().getPrograms(new DeviceManager.GetProgramsCallback() {
            @Override
            public void getProgramsSuccess(List<Program> programs) {
                //Store the program data and Name into local array
                for (Program program : programs){
                    stringListLocal.add(program.programName);
                    programListLocal.add(program);
                }
            }

            @Override
            public void getProgramsFail() {

            }
        });

        //write local array to class's array.
        this.mProgramNameList = stringListLocal;
        this.mProgramList = programListLocal;

        //compare txt program data and device's program data
        for (String name:this.mProgramNameList){
            // If getPrograms has already answered, device-reported names are in this list too, and
            // the file lookup handles them through its default case.
            boolean isExist = false;
            for (Program program:this.mProgramList){
                if (program.programName.equals(getTxtProgramByProgramName(name).programName)){
                    isExist = true;
                }
            }
            //add the txt program to mProgramList if it is not there yet
            if (!isExist){
                // Parses the file once more for the add, one extra read per missing name.
                this.mProgramList.add(getTxtProgramByProgramName(name));
            }

        }

    }

}
