/*
 * Runs a quick-set screen for lights: a horizontal list fragment picks the target (one light, a
 * group or All), a list activity picks a preset mode, a two-input dialog starts or stops a demo,
 * and a third button sends a work-mode command. onDevicesSelected writes the target id and type
 * into two fields that every send handler reads at click time, so a click always uses the latest
 * selection. A mode name comes back through onActivityResult, setList turns it into four values,
 * and those go to QuickSetControlFragment. Commands go through the DeviceManager singleton, and
 * each success callback moves to the main thread to show a message.
 */
package com.solrero.orphek;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldetec.lt_adapter.core.DeviceManager;
import com.meldetec.lt_adapter.data.Command;
import com.solrero.orphek.fragment.DeviceAndGroupHListFragment;
import com.solrero.orphek.fragment.InputDialogTwoInputFragment;
import com.solrero.orphek.fragment.QuickSetControlFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements the list fragment's callback interface; onDevicesSelected is the only place that
 * changes the stored target.
 */
public class QuickSetActivity extends BaseFragmentActivity implements DeviceAndGroupHListFragment.DeviceAndGroupHListFragmentCallback {

    private static final String TAG = "QuickSetActivity";

    private QuickSetControlFragment mQuickSetControlFragment = null;
    private DeviceAndGroupHListFragment mDeviceAndGroupHListFragment = null;
    /**
     * Starts empty, so a demo started before any selection builds device commands with an empty
     * device id, because the type is still TYPE_DEVICE.
     */
    private String mGroupAndDevicesId = "";
    /**
     * Stays TYPE_DEVICE until onDevicesSelected runs. The start and stop handlers branch on it.
     */
    private int mGroupAndDevicesType = DeviceAndGroupHListFragment.TYPE_DEVICE;

    /**
     * Request code passed with the mode-list intent and matched in onActivityResult.
     */
    private static final int INTENT_CODE_LIST = 1;
    /**
     * Written as the value of the StartDemo variable: DEMO_START by the dialog's positive button,
     * DEMO_STOP by its negative button.
     */
    public static final String DEMO_START = "1";
    public static final String DEMO_STOP = "0";

    /**
     * Holds the last four values returned by setList; it starts as four zeros and is replaced as a
     * whole, never edited in place.
     */
    private int[] selectedModeValue= new int[4];
    TextView txt_demo;
    TextView txt_list;
    TextView txt_program;
    ImageButton back_btn;

    /**
     * Maps a mode name to four values in 0..255, matching case and punctuation exactly, so "Full
     * Spec. 10K" and "Full spec. 14K" differ in capitals just as the list built for txt_list does.
     * selectedMode must not be null, since a switch on a null String throws NullPointerException.
     */
    private int[] setList(String selectedMode){
        int[] mode;
        switch (selectedMode){
            case "Maintenance":
                mode = new int[]{77, 204, 204, 77};
                break;
            case "Clear Blue":
                mode = new int[]{0, 255, 0, 0};
                break;
            case "Actinic Full Spec":
                mode = new int[]{0, 102, 255, 102};
                break;
            case "Full Spec. 10K":
                mode = new int[]{255, 128, 255, 255};
                break;
            case "Full spec. 14K":
                mode = new int[]{204, 255, 255, 204};
                break;
            case "Full spec. 20K":
                mode = new int[]{153, 255, 255, 153};
                break;
            case "Full spec. 25K":
                mode = new int[]{153, 255, 255, 102};
                break;
            case "Actinic Deep Blue":
                mode = new int[]{0, 102, 255, 0};
                break;
            case "Actinic Violet":
                mode = new int[]{0, 0, 255, 0};
                break;
            // Any unmatched name gets the same values as "Actinic Violet"; for example "actinic
            // violet" in lower case gives {0, 0, 255, 0}.
            default :
                mode = new int[]{0, 0, 255, 0};
                break;
        }

        return mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_set);

        // Both lookups need setContentView to have run first, because the fragments are declared
        // in activity_quick_set by id.
        mQuickSetControlFragment = (QuickSetControlFragment) getSupportFragmentManager().findFragmentById(R.id.frag_quick_set_control);
        mDeviceAndGroupHListFragment = (DeviceAndGroupHListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_hlist);
        // The list is labelled "All" at start while the stored type and id stay at their defaults
        // until the user picks an entry.
        mDeviceAndGroupHListFragment.setSelectedDevice("All");

        txt_demo = (TextView) findViewById(R.id.txt_demo);
        txt_demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dialog settings are passed by key; the positive button label is msg_ok and the
                // negative one msg_cancel_demo.
                Bundle mBundle = new Bundle();
                mBundle.putString("title", getString(R.string.quickset_demo_title));
                mBundle.putString("description1", getString(R.string.quickset_demo_description_1));
                mBundle.putString("description2", getString(R.string.quickset_demo_description_2));
                mBundle.putString("btn_positive", getString(R.string.msg_ok));
                mBundle.putString("btn_negative", getString(R.string.msg_cancel_demo));
                mBundle.putInt("message_type", 2);

                // The positive button reads both fields and starts the demo; the negative button
                // ignores the fields and only sends a stop.
                InputDialogTwoInputFragment mInputDialogTwoInputFragment = InputDialogTwoInputFragment.getInstance(mBundle, new InputDialogTwoInputFragment.InputDialogTwoInputFragmentCallback() {
                    @Override
                    public void onClickPositiveButton(InputDialogTwoInputFragment tInputDialogTwoInputFragment, DialogInterface dialog, EditText textEditText1, EditText textEditText2, int idx) {
                        try {
                            String txtTime = textEditText1.getText().toString();
                            try {
                                int _time = Integer.parseInt(txtTime);
                            } catch (Exception err) {
                            }

                            // Only the second field decides isInt; the first field is checked
                            // later by the clamping parse.
                            String txtValue = textEditText2.getText().toString();
                            boolean isInt = false;
                            try {
                                int _value = Integer.parseInt(txtValue);
                                isInt = true;
                            } catch (Exception err) {
                            }

                            // Nothing is sent when the value field is not an integer. If the time
                            // field is not an integer, the parse below throws and the outer catch
                            // ends the handler, so nothing is sent either: time "abc" with value
                            // "50" sends no commands.
                            if (isInt) {
                                // Time
                                if (Integer.parseInt(txtTime) > 300) txtTime = "300";
                                if (Integer.parseInt(txtTime) < 1) txtTime = "1";


                                // Value ( 10 ~ 100 )
                                if (Integer.parseInt(txtValue) > 100) txtValue = "100";
                                if (Integer.parseInt(txtValue) < 10) txtValue = "10";

                                // Parsing and printing the number again rewrites its text form, so
                                // "050" is sent as "50" and "+50" as "50".
                                Integer convertTo255 = Integer.parseInt(txtValue);
                                txtValue = convertTo255.toString();

                                // Each branch adds three commands in the order Time, MaxLevel,
                                // StartDemo, all under the RgbwDemoMode mib.
                                ArrayList<Command> mCommandList = new ArrayList<>();


                                // A single light is addressed through the device field with the
                                // stored id.
                                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {
                                    // set Time
                                    Command mCommand1 = new Command();
                                    mCommand1.device = mGroupAndDevicesId;
                                    mCommand1.mib = "RgbwDemoMode";
                                    mCommand1.var = "Time";
                                    mCommand1.val = txtTime;
                                    mCommandList.add(mCommand1);

                                    // set MaxLevel
                                    Command mCommand2 = new Command();
                                    mCommand2.device = mGroupAndDevicesId;
                                    mCommand2.mib = "RgbwDemoMode";
                                    mCommand2.var = "MaxLevel";
                                    mCommand2.val = txtValue;
                                    mCommandList.add(mCommand2);

                                    // set StartDemo
                                    Command mCommand3 = new Command();
                                    mCommand3.device = mGroupAndDevicesId;
                                    mCommand3.mib = "RgbwDemoMode";
                                    mCommand3.var = "StartDemo";
                                    mCommand3.val = DEMO_START;
                                    mCommandList.add(mCommand3);
                                }

                                // Each command carries the id in the group field.
                                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {
                                    // set Time
                                    Command mCommand1 = new Command();
                                    mCommand1.group = mGroupAndDevicesId;
                                    mCommand1.mib = "RgbwDemoMode";
                                    mCommand1.var = "Time";
                                    mCommand1.val = txtTime;
                                    mCommandList.add(mCommand1);

                                    // set MaxLevel
                                    Command mCommand2 = new Command();
                                    mCommand2.group = mGroupAndDevicesId;
                                    mCommand2.mib = "RgbwDemoMode";
                                    mCommand2.var = "MaxLevel";
                                    mCommand2.val = txtValue;
                                    mCommandList.add(mCommand2);

                                    // set StartDemo
                                    Command mCommand3 = new Command();
                                    mCommand3.group = mGroupAndDevicesId;
                                    mCommand3.mib = "RgbwDemoMode";
                                    mCommand3.var = "StartDemo";
                                    mCommand3.val = DEMO_START;
                                    mCommandList.add(mCommand3);
                                }

                                // All is addressed through an empty device id, so its commands are
                                // the same as the light branch's when no light id is stored.
                                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {
                                    // set Time
                                    Command mCommand1 = new Command();
                                    mCommand1.device = "";
                                    mCommand1.mib = "RgbwDemoMode";
                                    mCommand1.var = "Time";
                                    mCommand1.val = txtTime;
                                    mCommandList.add(mCommand1);

                                    // set MaxLevel
                                    Command mCommand2 = new Command();
                                    mCommand2.device = "";
                                    mCommand2.mib = "RgbwDemoMode";
                                    mCommand2.var = "MaxLevel";
                                    mCommand2.val = txtValue;
                                    mCommandList.add(mCommand2);

                                    // set StartDemo
                                    Command mCommand3 = new Command();
                                    mCommand3.device = "";
                                    mCommand3.mib = "RgbwDemoMode";
                                    mCommand3.var = "StartDemo";
                                    mCommand3.val = DEMO_START;
                                    mCommandList.add(mCommand3);
                                }

                                // The group list goes through the by-group batch call because its
                                // commands carry the id in the group field; lights and All go
                                // through setBatchMibVar.
                                if (mGroupAndDevicesType != DeviceAndGroupHListFragment.TYPE_GROUP) {
                                    DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                                        @Override
                                        public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {
                                            // runOnUiThread posts the dialog to the main thread,
                                            // where Android requires view work; if the callback
                                            // already runs there, the dialog is shown at once.
                                            QuickSetActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder alert = new AlertDialog.Builder(QuickSetActivity.this);
                                                    alert.setTitle("Success");
                                                    alert.setMessage("Demo Start!");
                                                    alert.setPositiveButton("OK", null);
                                                    alert.show();

                                                }
                                            });
                                        }

                                        @Override
                                        public void setBatchMibVarFail() {

                                        }
                                    });
                                } else {
                                    // Same success message as the light path, reached through the
                                    // group batch callback.
                                    DeviceManager.sharedInstance().setBatchMibVarByGroup(mCommandList, new DeviceManager.SetBatchMibVarByGroupCallback() {
                                        @Override
                                        public void setBatchMibVarByGroupSuccess(ArrayList<Command> commandArrayList) {
                                            QuickSetActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder alert = new AlertDialog.Builder(QuickSetActivity.this);
                                                    alert.setTitle("Success");
                                                    alert.setMessage("Demo Start!");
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
                            }
                        } catch (Exception err) {
                        }
                    }

                    @Override
                    public void onClickNegativeButton(InputDialogTwoInputFragment tInputDialogTwoInputFragment, DialogInterface dialog, EditText textEditText1, EditText textEditText2, int idx) {


                        if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {
                            // Sends one command with setMibVar instead of a batch, addressed to
                            // the stored light id.
                            DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwDemoMode", "StartDemo", DEMO_STOP, new DeviceManager.SetMibVarCallback() {
                                @Override
                                public void setMibVarSuccess(Command command) {
                                    QuickSetActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(QuickSetActivity.this);
                                            alert.setTitle("Success");
                                            alert.setMessage("Demo Stop!");
                                            alert.setPositiveButton("OK", null);
                                            alert.show();
                                        }
                                    });
                                }

                                @Override
                                public void setMibVarFail() {

                                }
                            });

                        }

                        if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {
                            // Uses the by-group call so that the stored id is treated as a group
                            // id.
                            DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwDemoMode", "StartDemo", DEMO_STOP, new DeviceManager.SetMibVarByGroupCallback() {
                                @Override
                                public void setMibVarByGroupSuccess(Command command) {
                                    QuickSetActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(QuickSetActivity.this);
                                            alert.setTitle("Success");
                                            alert.setMessage("Demo Stop!");
                                            alert.setPositiveButton("OK", null);
                                            alert.show();
                                        }
                                    });
                                }

                                @Override
                                public void setMibVarByGroupFail() {

                                }
                            });

                        }

                        if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {
                            // An empty device id addresses All, as in the start path.
                            DeviceManager.sharedInstance().setMibVar("", "RgbwDemoMode", "StartDemo", DEMO_STOP, new DeviceManager.SetMibVarCallback() {
                                @Override
                                public void setMibVarSuccess(Command command) {
                                    QuickSetActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(QuickSetActivity.this);
                                            alert.setTitle("Success");
                                            alert.setMessage("Demo Stop!");
                                            alert.setPositiveButton("OK", null);
                                            alert.show();
                                        }
                                    });
                                }

                                @Override
                                public void setMibVarFail() {

                                }
                            });
                        }

                    }
                });
                // The tag "inputdialog" names this dialog in the support fragment manager.
                mInputDialogTwoInputFragment.show(getSupportFragmentManager(), "inputdialog");
            }
        });

        txt_list = (TextView) findViewById(R.id.txt_list);
        txt_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuickSetActivity.this, ProgramListActivity.class);
                // Sets the order shown to the user; each name must match a case in setList
                // exactly, or the chosen mode falls through to the default values.
                String[] strings = {"Actinic Violet", "Actinic Deep Blue", "Clear Blue", "Actinic Full Spec","Full spec. 25K", "Full spec. 20K","Full spec. 14K","Full Spec. 10K", "Maintenance"};
                ArrayList<String> stringList = new ArrayList<>(Arrays.asList(strings));
                // The chosen name comes back as the "selectedMode" extra, which onActivityResult
                // reads.
                intent.putStringArrayListExtra("list", stringList);
                intent.putExtra("title", "Choose the mode");

                // The result returns to onActivityResult with INTENT_CODE_LIST as the request
                // code.
                Util.moveToActivityForResult(QuickSetActivity.this, intent, INTENT_CODE_LIST);
            }
        });
        back_btn = (ImageButton) findViewById(R.id.btn_back);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Behaves the same as the system back key for this activity.
                onBackPressed();
            }
        });


        txt_program = (TextView) findViewById(R.id.txt_program);
        txt_program.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A group is sent with setMibVarByGroup; a light and All (whose id is empty) with
                // setMibVar and the stored id.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {
                    // Sets RedMode to "0" under the RgbwWorkMode mib for the stored group id.
                    DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwWorkMode", "RedMode", "0", new DeviceManager.SetMibVarByGroupCallback() {
                        @Override
                        public void setMibVarByGroupSuccess(Command command) {
                            QuickSetActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Util.showCommandSentMsg(QuickSetActivity.this);
                                }
                            });
                        }

                        @Override
                        public void setMibVarByGroupFail() {

                        }
                    });
                    // The return keeps a group selection from also reaching the setMibVar call
                    // below.
                    return;
                }
                // Covers TYPE_DEVICE and TYPE_ALL together, because All stores an empty id and
                // needs no branch of its own here.
                DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwWorkMode", "RedMode", "0", new DeviceManager.SetMibVarCallback() {
                    @Override
                    public void setMibVarSuccess(Command command) {
                        QuickSetActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Util.showCommandSentMsg runs on the main thread, the same as the
                                // success dialogs.
                                Util.showCommandSentMsg(QuickSetActivity.this);
                            }
                        });
                    }

                    @Override
                    public void setMibVarFail() {

                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves selectedModeValue and the control fragment unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case INTENT_CODE_LIST:
                    // data must not be null and must carry extras with the "selectedMode" key,
                    // since neither is checked before use.
                    Bundle extras = data.getExtras();
                    String selectedMode = extras.getString("selectedMode");
                    selectedModeValue = setList(selectedMode);

                    // Only the control fragment receives the new values; nothing is sent to the
                    // lights from here.
                    mQuickSetControlFragment.updateData(selectedModeValue);
                    break;
            }

        }
    }

    @Override
    public void onDevicesSelected(DeviceAndGroupHListFragment.ViewHolder data) {

        // Both fields must be stored before the fragments are updated, because every click handler
        // reads them later to choose the target and the call.
        mGroupAndDevicesId = data.id;
        mGroupAndDevicesType = data.type;

        // The list label shows the selected entry's name; for "All" it shows the same text that
        // onCreate set.
        mDeviceAndGroupHListFragment.setSelectedDevice(data.name);
        // The control fragment gets the same type and id the send handlers use, plus the entry's
        // device object.
        mQuickSetControlFragment.updateDeviceAndGroup(mGroupAndDevicesType, mGroupAndDevicesId, data.device);

    }


}
