/*
 * Lets the user set a soft and a strong cloud time window, each with an on/off choice, and send
 * them to one device, a group or all devices. The times live only as "HH:MM" text in four labels,
 * and the on/off choices live as the selected state of four text views, which getMode folds into
 * one digit. onCreate wires the views and shows 00:00 everywhere. onResume then restores the
 * values last sent from shared preferences, and picking an entry in the list fragment replaces
 * them with that device's stored values. Send saves the current values, encodes the four times as
 * one 32-digit hex string and issues two commands for the chosen target.
 */
package com.solrero.orphek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.meldetec.lt_adapter.core.DeviceManager;
import com.meldetec.lt_adapter.data.Command;
import com.meldetec.lt_adapter.data.Device;
import com.meldetec.lt_adapter.data.Program;
import com.solrero.orphek.fragment.DeviceAndGroupHListFragment;
import com.solrero.orphek.fragment.TimePickerDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The list fragment reports picks through onDevicesSelected, which is the only method besides
 * onCreate that changes the send target.
 */
public class CloudsActivity extends BaseFragmentActivity implements DeviceAndGroupHListFragment.DeviceAndGroupHListFragmentCallback{
    /**
     * These four views work as two radio pairs: each click listener selects its view and clears
     * the partner, and getMode, loadCloudData and loadPreference read or set them through
     * isSelected and setSelected.
     */
    TextView mTextViewSoftOn;
    TextView mTextViewSoftOff;
    TextView mTextViewStrongOn;
    TextView mTextViewStrongOff;
    /**
     * These four labels hold the only copy of the times, as "HH:MM" text that is parsed again on
     * every pick and on every Send.
     */
    TextView mTextViewSoftFrom;
    TextView mTextViewSoftTo;
    TextView mTextViewStrongFrom;
    TextView mTextViewStrongTo;
    ImageButton mImageBtnBack;
    Button mBtnSend;
    /**
     * The id the Send commands carry; whether it names a device or a group depends on
     * mGroupAndDevicesType, and the TYPE_ALL branch does not use it.
     */
    String mGroupAndDevicesId = "";
    /**
     * onCreate overwrites this initializer with the intent's "type" extra, and getIntExtra returns
     * 0 when that extra is absent.
     */
    int mGroupAndDevicesType = DeviceAndGroupHListFragment.TYPE_ALL;
    private DeviceAndGroupHListFragment mDeviceAndGroupHListFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clouds);

        // The list fragment comes from the layout, so it can only be looked up after
        // setContentView; it is kept so that onDevicesSelected can update the selection it shows.
        mDeviceAndGroupHListFragment = (DeviceAndGroupHListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_hlist);
        mDeviceAndGroupHListFragment.setSelectedDevice("All");
        mGroupAndDevicesId = getIntent().getStringExtra("deviceGroupId");
        mGroupAndDevicesType = getIntent().getIntExtra("type", 0);
        mTextViewSoftOn = (TextView) findViewById(R.id.txt_soft_on);

        mTextViewSoftOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mTextViewSoftOff is assigned further down in onCreate, which works because a
                // click can only arrive after onCreate has assigned every view; the same holds for
                // the other pair listeners.
                mTextViewSoftOn.setSelected(true);
                mTextViewSoftOff.setSelected(false);
            }
        });

        mTextViewSoftOff = (TextView) findViewById(R.id.txt_soft_off);
        mTextViewSoftOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewSoftOff.setSelected(true);
                mTextViewSoftOn.setSelected(false);
            }
        });

        mTextViewStrongOn = (TextView) findViewById(R.id.txt_strong_on);
        mTextViewStrongOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewStrongOn.setSelected(true);
                mTextViewStrongOff.setSelected(false);
            }
        });

        mTextViewStrongOff = (TextView) findViewById(R.id.txt_strong_off);
        mTextViewStrongOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewStrongOff.setSelected(true);
                mTextViewStrongOn.setSelected(false);
            }
        });

        mImageBtnBack = (ImageButton) findViewById(R.id.btn_back);
        mImageBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudsActivity.this.onBackPressed();
            }
        });

        mTextViewSoftFrom = (TextView) findViewById(R.id.cloud_set_time_start_1);
        mTextViewSoftFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current clock time, not at the time shown in the label.
                Calendar calendar = Calendar.getInstance();

                Bundle b = new Bundle();
                b.putInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
                b.putInt("min", calendar.get(Calendar.MINUTE));

                TimePickerDialogFragment fragment = TimePickerDialogFragment.getInstance(b, new TimePickerDialogFragment.TimePicketDialogFragmentCallback() {
                    @Override
                    public void onSetTime(TimePickerDialogFragment fragment, TimePicker timePicker, int hourOfDay, int min) {


                        // The other end of the window is read back from its label, and both ends
                        // become seconds since midnight for the comparison. For example, picking
                        // 07:00 (25200) while the end shows 06:00 (21600) shows the alert and
                        // leaves the label unchanged. Equal times pass.
                        String[] softEnd = mTextViewSoftTo.getText().toString().split(":");
                        Integer softStartInt = hourOfDay * 3600 + min * 60;
                        // Integer.parseInt relies on the two-part "HH:MM" form that every setter
                        // in this class writes; other text in the label would make it throw.
                        Integer softEndInt = Integer.parseInt(softEnd[0]) * 3600 + Integer.parseInt(softEnd[1]) * 60;
                        if (softStartInt > softEndInt) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(CloudsActivity.this);
                            alert.setTitle("Invalid Input");
                            alert.setMessage("Start Time could not be later than End Time.");
                            alert.setPositiveButton("OK", null);
                            alert.show();
                        } else {
                            // %02d pads both parts, so 7:05 is stored as "07:05", the same form
                            // the other callbacks and Send parse.
                            mTextViewSoftFrom.setText(String.format("%02d:%02d", hourOfDay, min));
                        }
                    }
                });
                // Each of the four labels opens its own picker under this tag, with a callback
                // that checks only its own window.
                fragment.show(getFragmentManager(), "timepicker");
            }
        });

        mTextViewSoftTo = (TextView) findViewById(R.id.cloud_set_time_end_1);
        mTextViewSoftTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();

                Bundle b = new Bundle();
                b.putInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
                b.putInt("min", calendar.get(Calendar.MINUTE));

                TimePickerDialogFragment fragment = TimePickerDialogFragment.getInstance(b, new TimePickerDialogFragment.TimePicketDialogFragmentCallback() {
                    @Override
                    public void onSetTime(TimePickerDialogFragment fragment, TimePicker timePicker, int hourOfDay, int min) {

                        // This mirrors the start check: the new end may not fall before the stored
                        // start. With a start of 08:15 (29700), a picked end of 08:00 (28800) is
                        // refused, while 08:15 is accepted.
                        String[] softStart = mTextViewSoftFrom.getText().toString().split(":");
                        Integer softStartInt = Integer.parseInt(softStart[0]) * 3600 + Integer.parseInt(softStart[1]) * 60;
                        Integer softEndInt = hourOfDay * 3600 + min * 60;
                        if (softStartInt > softEndInt) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(CloudsActivity.this);
                            alert.setTitle("Invalid Input");
                            alert.setMessage("Start Time could not be later than End Time.");
                            alert.setPositiveButton("OK", null);
                            alert.show();
                        } else {
                            mTextViewSoftTo.setText(String.format("%02d:%02d", hourOfDay, min));
                        }
                    }
                });
                fragment.show(getFragmentManager(), "timepicker");
            }
        });

        mTextViewStrongFrom = (TextView) findViewById(R.id.cloud_set_time_start_2);
        mTextViewStrongFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();

                Bundle b = new Bundle();
                b.putInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
                b.putInt("min", calendar.get(Calendar.MINUTE));

                TimePickerDialogFragment fragment = TimePickerDialogFragment.getInstance(b, new TimePickerDialogFragment.TimePicketDialogFragmentCallback() {
                    @Override
                    public void onSetTime(TimePickerDialogFragment fragment, TimePicker timePicker, int hourOfDay, int min) {
                        // The strong window uses the same rule as the soft one, but it compares
                        // only against its own end label, so the two windows may overlap.
                        String[] strongEnd = mTextViewStrongTo.getText().toString().split(":");
                        Integer strongStartInt = hourOfDay * 3600 + min * 60;
                        Integer strongEndInt = Integer.parseInt(strongEnd[0]) * 3600 + Integer.parseInt(strongEnd[1]) * 60;
                        if (strongStartInt > strongEndInt) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(CloudsActivity.this);
                            alert.setTitle("Invalid Input");
                            alert.setMessage("Start Time could not be later than End Time.");
                            alert.setPositiveButton("OK", null);
                            alert.show();
                        } else {
                            mTextViewStrongFrom.setText(String.format("%02d:%02d", hourOfDay, min));
                        }
                    }
                });
                fragment.show(getFragmentManager(), "timepicker");
            }
        });

        mTextViewStrongTo = (TextView) findViewById(R.id.cloud_set_time_end_2);
        mTextViewStrongTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();

                Bundle b = new Bundle();
                b.putInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
                b.putInt("min", calendar.get(Calendar.MINUTE));

                TimePickerDialogFragment fragment = TimePickerDialogFragment.getInstance(b, new TimePickerDialogFragment.TimePicketDialogFragmentCallback() {
                    @Override
                    public void onSetTime(TimePickerDialogFragment fragment, TimePicker timePicker, int hourOfDay, int min) {

                        // The start is parsed from the label that the start picker or a load last
                        // set, so it never reflects a picker that was cancelled.
                        String[] strongStart = mTextViewStrongFrom.getText().toString().split(":");
                        Integer strongStartInt = Integer.parseInt(strongStart[0]) * 3600 + Integer.parseInt(strongStart[1]) * 60;
                        Integer strongEndInt = hourOfDay * 3600 + min * 60;
                        if (strongStartInt > strongEndInt) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(CloudsActivity.this);
                            alert.setTitle("Invalid Input");
                            alert.setMessage("Start Time could not be later than End Time.");
                            alert.setPositiveButton("OK", null);
                            alert.show();
                        } else {
                            mTextViewStrongTo.setText(String.format("%02d:%02d", hourOfDay, min));
                        }
                    }
                });
                fragment.show(getFragmentManager(), "timepicker");
            }
        });

        // These defaults show until onResume or a list selection replaces them. They also give the
        // pick callbacks a parseable other end on the very first pick.
        mTextViewSoftFrom.setText("00:00");
        mTextViewSoftTo.setText("00:00");
        mTextViewStrongFrom.setText("00:00");
        mTextViewStrongTo.setText("00:00");

        mBtnSend = (Button) findViewById(R.id.btn_cloud_send);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values sent are kept for the next visit; the mode is read again for each
                // command below.
                saveProgram(null);
                // Splitting on ":" gives the hour and minute strings, and the parse below expects
                // exactly those two parts.
                String[] softStart = mTextViewSoftFrom.getText().toString().split(":");
                String[] softEnd = mTextViewSoftTo.getText().toString().split(":");
                String[] strongStart = mTextViewStrongFrom.getText().toString().split(":");
                String[] strongEnd = mTextViewStrongTo.getText().toString().split(":");

                // Each time becomes seconds since midnight and then eight upper-case hex digits;
                // for example, 07:30 gives 27000, written as "00006978".
                Integer softStartInt = Integer.parseInt(softStart[0]) * 3600 + Integer.parseInt(softStart[1]) * 60;
                String softStartHexString = String.format("%08X", softStartInt);
                Integer softEndInt = Integer.parseInt(softEnd[0]) * 3600 + Integer.parseInt(softEnd[1]) * 60;
                String softEndHexString = String.format("%08X", softEndInt);
                Integer strongStartInt = Integer.parseInt(strongStart[0]) * 3600 + Integer.parseInt(strongStart[1]) * 60;
                String strongStartHexString = String.format("%08X", strongStartInt);
                Integer strongEndInt = Integer.parseInt(strongEnd[0]) * 3600 + Integer.parseInt(strongEnd[1]) * 60;
                String strongEndHexString = String.format("%08X", strongEndInt);

                // Only the branch whose constant equals the current type runs. A type that matches
                // none of them sends nothing, even though the values were already saved above.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {
                    ArrayList<Command> mCommandList = new ArrayList<>();
                    Command mCommand1 = new Command();
                    mCommand1.device = mGroupAndDevicesId;
                    mCommand1.mib = "RgbwClouds";
                    mCommand1.var = "CloudTime";
                    // The order soft start, soft end, strong start, strong end gives 32 hex
                    // digits, which loadCloudData slices back in the same order.
                    mCommand1.val = softStartHexString + softEndHexString + strongStartHexString + strongEndHexString;
                    mCommandList.add(mCommand1);
                    Command mCommand2 = new Command();
                    mCommand2.device = mGroupAndDevicesId;
                    mCommand2.mib = "RgbwClouds";
                    mCommand2.var = "CloudMode";
                    mCommand2.val = getMode();
                    mCommandList.add(mCommand2);
                    // Both commands go in one batch call. The success dialog is posted through
                    // runOnUiThread so that it is built on the UI thread whatever thread the
                    // callback runs on.
                    DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                        @Override
                        public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {
                            CloudsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(CloudsActivity.this);
                                    alert.setTitle("Success");
                                    alert.setMessage("Command sent");
                                    alert.setPositiveButton("OK", null);
                                    alert.show();
                                }
                            });
                        }

                        @Override
                        public void setBatchMibVarFail() {

                        }
                    });
                }

                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {
                    ArrayList<Command> mCommandList = new ArrayList<>();
                    Command mCommand1 = new Command();
                    // Group commands put the id in the group field instead of device and go
                    // through the by-group batch call with its own callback type.
                    mCommand1.group = mGroupAndDevicesId;
                    mCommand1.mib = "RgbwClouds";
                    mCommand1.var = "CloudTime";
                    mCommand1.val = softStartHexString + softEndHexString + strongStartHexString + strongEndHexString;
                    mCommandList.add(mCommand1);
                    Command mCommand2 = new Command();
                    mCommand2.group = mGroupAndDevicesId;
                    mCommand2.mib = "RgbwClouds";
                    mCommand2.var = "CloudMode";
                    mCommand2.val = getMode();
                    mCommandList.add(mCommand2);
                    DeviceManager.sharedInstance().setBatchMibVarByGroup(mCommandList, new DeviceManager.SetBatchMibVarByGroupCallback() {
                        @Override
                        public void setBatchMibVarByGroupSuccess(ArrayList<Command> commandArrayList) {
                            CloudsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(CloudsActivity.this);
                                    alert.setTitle("Success");
                                    alert.setMessage("Command sent");
                                    alert.setPositiveButton("OK", null);
                                    alert.show();
                                }
                            });
                        }

                        @Override
                        public void setBatchMibVarByGroupFail() {

                        }
                    });
                }

                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {
                    ArrayList<Command> mCommandList = new ArrayList<>();
                    // No device or group field is set here, so these commands carry only the
                    // variable and its value; this branch uses the same batch call as the device
                    // branch.
                    Command mCommand1 = new Command();
                    mCommand1.mib = "RgbwClouds";
                    mCommand1.var = "CloudTime";
                    mCommand1.val = softStartHexString + softEndHexString + strongStartHexString + strongEndHexString;
                    mCommandList.add(mCommand1);
                    Command mCommand2 = new Command();
                    mCommand2.mib = "RgbwClouds";
                    mCommand2.var = "CloudMode";
                    mCommand2.val = getMode();
                    mCommandList.add(mCommand2);
                    DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                        @Override
                        public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {
                            CloudsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(CloudsActivity.this);
                                    alert.setTitle("Success");
                                    alert.setMessage("Command sent");
                                    alert.setPositiveButton("OK", null);
                                    alert.show();
                                }
                            });
                        }

                        @Override
                        public void setBatchMibVarFail() {

                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onCreate and again each time the activity returns, so the stored values
        // replace the 00:00 defaults. A later list selection can replace them again with a
        // device's data.
        loadPreference();
    }

    /**
     * Fills the views from a device's stored cloud values. With a null device, or a CloudTime
     * shorter than 32 characters, it changes nothing, not even the mode.
     */
    private void loadCloudData(Device device) {
        if (device != null) {
            String cloudTime = device.getMibVar("RgbwClouds","CloudTime","");
            if(cloudTime.length() >= 32) {
                // Each 8-digit slice is parsed as hex seconds since midnight, the reverse of the
                // Send encoding. Characters past the 32nd are ignored, and a slice above 7FFFFFFF
                // makes Integer.parseInt throw NumberFormatException.
                Integer softCloudStartTime = Integer.parseInt(cloudTime.substring(0, 8), 16);
                Integer softCloudEndTime = Integer.parseInt(cloudTime.substring(8, 16), 16);
                Integer strongCloudStartTime = Integer.parseInt(cloudTime.substring(16, 24), 16);
                Integer strongCloudEndTime = Integer.parseInt(cloudTime.substring(24, 32), 16);

                mTextViewSoftFrom.setText(userTimeStringForTimeStamp(softCloudStartTime));
                mTextViewSoftTo.setText(userTimeStringForTimeStamp(softCloudEndTime));
                mTextViewStrongFrom.setText(userTimeStringForTimeStamp(strongCloudStartTime));
                mTextViewStrongTo.setText(userTimeStringForTimeStamp(strongCloudEndTime));

                // CloudMode is parsed as a decimal number. 1 turns only strong on, 2 only soft, 3
                // both, and 0 or any other value leaves both off, which is the same mapping
                // getMode produces.
                Integer cloudMode = Integer.parseInt(device.getMibVar("RgbwClouds","CloudMode","0"));
                switch (cloudMode){
                    case 0:
                        mTextViewSoftOn.setSelected(false);
                        mTextViewSoftOff.setSelected(true);
                        mTextViewStrongOn.setSelected(false);
                        mTextViewStrongOff.setSelected(true);
                        break;
                    case 1:
                        mTextViewSoftOn.setSelected(false);
                        mTextViewSoftOff.setSelected(true);
                        mTextViewStrongOn.setSelected(true);
                        mTextViewStrongOff.setSelected(false);
                        break;
                    case 2:
                        mTextViewSoftOn.setSelected(true);
                        mTextViewSoftOff.setSelected(false);
                        mTextViewStrongOn.setSelected(false);
                        mTextViewStrongOff.setSelected(true);
                        break;
                    case 3:
                        mTextViewSoftOn.setSelected(true);
                        mTextViewSoftOff.setSelected(false);
                        mTextViewStrongOn.setSelected(true);
                        mTextViewStrongOff.setSelected(false);
                        break;
                    default:
                        mTextViewSoftOn.setSelected(false);
                        mTextViewSoftOff.setSelected(true);
                        mTextViewStrongOn.setSelected(false);
                        mTextViewStrongOff.setSelected(true);
                        break;
                }
            }
        }
    }

    /**
     * Turns seconds since midnight into "HH:MM" by integer division, so seconds are dropped and
     * hours are not wrapped. For example, 27045 gives "07:30" and 90000 gives "25:00".
     */
    private String userTimeStringForTimeStamp(Integer stamp){
        Integer hour = stamp/60/60;
        Integer minute = (stamp/60) % 60;
        return String.format("%02d:%02d",hour,minute);
    }

    private void loadPreference() {
        // These are the keys and the file name that saveProgram writes; the strings in both
        // methods must stay identical or restored values come back empty.
        SharedPreferences sp = this.getSharedPreferences("CloudPrefs", Activity.MODE_PRIVATE);
        String softStartTime = sp.getString("Soft Start Time", "");
        String softEndTime = sp.getString("Soft End Time", "");
        String strongStartTime = sp.getString("Strong Start Time", "");
        String strongEndTime = sp.getString("Strong End Time", "");
        String mode = sp.getString("mode", "");

        if (softStartTime != "") {
            mTextViewSoftFrom.setText(softStartTime);
        }

        if (softEndTime != "") {
            mTextViewSoftTo.setText(softEndTime);
        }

        if (strongStartTime != "") {
            mTextViewStrongFrom.setText(strongStartTime);
        }

        if (strongEndTime != "") {
            mTextViewStrongTo.setText(strongEndTime);
        }

        if (mode != "") {
            // This applies the same digit-to-pair mapping as loadCloudData, but to the stored text
            // instead of a parsed number.
            switch (mode) {
                case "0":
                    mTextViewSoftOn.setSelected(false);
                    mTextViewSoftOff.setSelected(true);
                    mTextViewStrongOn.setSelected(false);
                    mTextViewStrongOff.setSelected(true);
                    break;
                case "1":
                    mTextViewSoftOn.setSelected(false);
                    mTextViewSoftOff.setSelected(true);
                    mTextViewStrongOn.setSelected(true);
                    mTextViewStrongOff.setSelected(false);
                    break;
                case "2":
                    mTextViewSoftOn.setSelected(true);
                    mTextViewSoftOff.setSelected(false);
                    mTextViewStrongOn.setSelected(false);
                    mTextViewStrongOff.setSelected(true);
                    break;
                case "3":
                    mTextViewSoftOn.setSelected(true);
                    mTextViewSoftOff.setSelected(false);
                    mTextViewStrongOn.setSelected(true);
                    mTextViewStrongOff.setSelected(false);
                    break;
                default:
                    mTextViewSoftOn.setSelected(false);
                    mTextViewSoftOff.setSelected(true);
                    mTextViewStrongOn.setSelected(false);
                    mTextViewStrongOff.setSelected(true);
                    break;
            }
        } else {
            // With no stored mode, each pair keeps the view picked, or shows off when none is.
            mTextViewSoftOff.setSelected(!mTextViewSoftOn.isSelected());
            mTextViewStrongOff.setSelected(!mTextViewStrongOn.isSelected());
        }
    }

    private void saveProgram(Program program) {
        // Stores the labels' text exactly as shown, plus the current mode digit, under the keys
        // loadPreference reads back.
        SharedPreferences sp = this.getSharedPreferences("CloudPrefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("Soft Start Time", mTextViewSoftFrom.getText().toString());
        editor.putString("Soft End Time", mTextViewSoftTo.getText().toString());
        editor.putString("Strong Start Time", mTextViewStrongFrom.getText().toString());
        editor.putString("Strong End Time", mTextViewStrongTo.getText().toString());
        editor.putString("mode", getMode());
        // commit writes synchronously, so the values are stored before Send goes on to build its
        // commands.
        editor.commit();
    }

    /**
     * The tests run in order, so both-on is caught first. Soft on with strong on gives "3", strong
     * on with soft off "1", both off "0", and soft on with strong off "2". Any other mix, such as
     * strong on with neither soft view selected, falls through to "1".
     */
    private String getMode() {
        return mTextViewSoftOn.isSelected() && mTextViewStrongOn.isSelected() ? "3" :
                mTextViewStrongOn.isSelected() && mTextViewSoftOff.isSelected() ? "1" :
                        mTextViewStrongOff.isSelected() && mTextViewSoftOff.isSelected() ? "0" :
                                mTextViewStrongOff.isSelected() && mTextViewSoftOn.isSelected() ? "2" :
                                        "1";
    }

    @Override
    public void onDevicesSelected(DeviceAndGroupHListFragment.ViewHolder viewHolder) {
        // The chosen entry becomes the target of the next Send, and its device's stored values
        // replace what the views show.
        mGroupAndDevicesId = viewHolder.id;
        mGroupAndDevicesType = viewHolder.type;
        mDeviceAndGroupHListFragment.setSelectedDevice(viewHolder.name);
        // loadCloudData ignores a null device, so an entry without one keeps the target change but
        // leaves the shown times and mode in place.
        loadCloudData(viewHolder.device);
    }
}
