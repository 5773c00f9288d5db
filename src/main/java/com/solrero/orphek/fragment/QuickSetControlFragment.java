/*
 * Runs a quick-set screen with five percentage sliders, one master and four channels, and turns
 * their changes into luminance writes on the RgbwBulbControl variables through
 * DeviceManager.sharedInstance(). Channels 1 to 4 map to RedLumTarget, GreenLumTarget,
 * BlueLumTarget and WhiteLumTarget in that order, and the master writes all four in one batch.
 * Every send path checks mGroupAndDevicesType and addresses a device, a group or neither by
 * mGroupAndDevicesId, both set through updateDeviceAndGroup. Writes happen when a drag ends, a
 * step button is pressed or updateData runs, while onProgressChanged only keeps labels and channel
 * bars in step. Five image buttons act as exclusive radios marking the slider last used.
 */
package com.solrero.orphek.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.lt_adapter.core.DeviceManager;
import com.meldetec.lt_adapter.data.Command;
import com.meldetec.lt_adapter.data.Device;
import com.solrero.orphek.R;

import java.util.ArrayList;

/**
 * Every view field is looked up in onActivityCreated, so updateData and updateDeviceAndGroup must
 * only be called after it has run. Before that the bar and radio fields are still null and both
 * methods throw NullPointerException on their first view call. Device writes ignore their
 * callbacks, so nothing on screen reacts to a write that fails: the bars keep the value the user
 * chose.
 */
public class QuickSetControlFragment extends BaseFragment {

    private static final String TAG = "QuickSetControlFrag";

    /**
     * Exclusive selection markers. Every handler that changes them selects exactly one of the five
     * and clears the other four. The selection never decides what is sent; it only records whether
     * the master or one channel was last used. Clicking btn_radio_all also copies the master value
     * onto the four channel bars.
     */
    ImageButton btn_radio_all;
    ImageButton btn_radio_ch1;
    ImageButton btn_radio_ch2;
    ImageButton btn_radio_ch3;
    ImageButton btn_radio_ch4;

    /**
     * Progress is read as a percent from 0 to 100. The step buttons stop at 0 and 100, and every
     * send multiplies progress by 2.55 to reach the 0 to 255 range. seekBar_ch1 to seekBar_ch4
     * drive red, green, blue and white, and seekBar_ch_all drives all four at once.
     */
    SeekBar seekBar_ch_all;
    SeekBar seekBar_ch1;
    SeekBar seekBar_ch2;
    SeekBar seekBar_ch3;
    SeekBar seekBar_ch4;

    /**
     * Each label shows its bar's progress followed by "%". The labels are refreshed from each
     * bar's onProgressChanged, so a programmatic setProgress from another handler also keeps them
     * current.
     */
    TextView text_percentage_ch_all;
    TextView text_percentage_ch1;
    TextView text_percentage_ch2;
    TextView text_percentage_ch3;
    TextView text_percentage_ch4;

    /**
     * Step-down buttons, one percent per press. btn_down lowers the master, and btn_down_ch1 to
     * btn_down_ch4 lower one channel each. Each stops at 0 and writes the new value at once.
     */
    ImageButton btn_down;
    ImageButton btn_down_ch1;
    ImageButton btn_down_ch2;
    ImageButton btn_down_ch3;
    ImageButton btn_down_ch4;

    /**
     * Step-up buttons, the mirror of the down buttons. Each stops at a progress of 100 and writes
     * the new value at once.
     */
    ImageButton btn_up;
    ImageButton btn_up_ch1;
    ImageButton btn_up_ch2;
    ImageButton btn_up_ch3;
    ImageButton btn_up_ch4;

    /**
     * Chooses the send path for every write: TYPE_DEVICE addresses one device, TYPE_GROUP one
     * group, and TYPE_ALL sets neither a device nor a group on the command. It starts as TYPE_ALL,
     * so writes made before updateDeviceAndGroup use that path. A value equal to none of the three
     * constants makes every handler send nothing.
     */
    int mGroupAndDevicesType = DeviceAndGroupHListFragment.TYPE_ALL;
    /**
     * Used as the device id on the TYPE_DEVICE path and as the group id on the TYPE_GROUP path.
     * The TYPE_ALL path ignores it: single writes pass "" and batch commands leave both fields
     * unset.
     */
    String mGroupAndDevicesId = "";
    /**
     * Holds the last array given to updateData, with indexes 0 to 3 for red, green, blue and white
     * on the 0 to 255 scale. It starts as four zeros, and only updateData reads or replaces it.
     */
    private  int[] mSelectedModeValue = new int[4];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate. Every id looked up in onActivityCreated is expected to be in
        // this layout, since a missing view would leave its field null and fail when the listeners
        // are attached.
        mContentViewRes = R.layout.fragment_quick_set_control;
    }

    /**
     * Binds the views, shows 0% on every bar and attaches all listeners. Bars are set to 0 before
     * their listeners exist, so that first reset neither updates labels through a callback nor
     * sends anything to a device.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() must be non-null here, which holds once the fragment's view has been created
        // and returned.
        seekBar_ch_all = (SeekBar) getView().findViewById(R.id.seekBar_ch_all);
        seekBar_ch1 = (SeekBar) getView().findViewById(R.id.seekBar_ch1);
        seekBar_ch2 = (SeekBar) getView().findViewById(R.id.seekBar_ch2);
        seekBar_ch3 = (SeekBar) getView().findViewById(R.id.seekBar_ch3);
        seekBar_ch4 = (SeekBar) getView().findViewById(R.id.seekBar_ch4);

        text_percentage_ch_all = (TextView) getView().findViewById(R.id.text_percentage_ch_all);
        text_percentage_ch1 = (TextView) getView().findViewById(R.id.text_percentage_ch1);
        text_percentage_ch2 = (TextView) getView().findViewById(R.id.text_percentage_ch2);
        text_percentage_ch3 = (TextView) getView().findViewById(R.id.text_percentage_ch3);
        text_percentage_ch4 = (TextView) getView().findViewById(R.id.text_percentage_ch4);

        // Each bar starts at 0 and its label at "0%" whatever the device currently holds. The real
        // values arrive later through updateDeviceAndGroup or updateData.
        seekBar_ch_all.setProgress(0);
        text_percentage_ch_all.setText(String.valueOf(seekBar_ch_all.getProgress() + "%"));

        seekBar_ch1.setProgress(0);
        text_percentage_ch1.setText(String.valueOf(seekBar_ch1.getProgress() + "%"));

        seekBar_ch2.setProgress(0);
        text_percentage_ch2.setText(String.valueOf(seekBar_ch2.getProgress() + "%"));

        seekBar_ch3.setProgress(0);
        text_percentage_ch3.setText(String.valueOf(seekBar_ch3.getProgress() + "%"));

        seekBar_ch4.setProgress(0);
        text_percentage_ch4.setText(String.valueOf(seekBar_ch4.getProgress() + "%"));


        // The master listener mirrors the master bar onto the four channel bars and writes all
        // four variables only when a drag ends. Writes are not made during the drag.
        seekBar_ch_all.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Runs once when the finger lifts. It sets the final value again on the label and
            // channel bars, converts it to 0 to 255, sends the matching batch for the current
            // type, then marks the master radio as active.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                text_percentage_ch_all.setText(String.valueOf(seekBar.getProgress() + "%"));

                // Each channel setProgress fires that bar's onProgressChanged, which only
                // refreshes its label. No per-channel write happens, because channel listeners
                // write only from their own onStopTrackingTouch.
                seekBar_ch1.setProgress(seekBar.getProgress());
                seekBar_ch2.setProgress(seekBar.getProgress());
                seekBar_ch3.setProgress(seekBar.getProgress());
                seekBar_ch4.setProgress(seekBar.getProgress());

                // percentage (0-100) to luminance level (0-255)
                Double mValDouble = ((double)seekBar.getProgress() * 0.01 * (double)255);
                // intValue truncates toward zero. For example, 50 gives 0.5 × 255 = 127.5, which
                // is sent as 127; 100 gives 255 and 1 gives 2.55, sent as 2. The value is computed
                // once and shared by all four commands.
                final int mValInteger = mValDouble.intValue();

                // The three type checks are separate if statements, not else-if. Each compares
                // against one constant, so a single path runs for a type matching one of them, and
                // a type equal to none sends nothing.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                    // Four commands in red, green, blue, white order, each carrying the device id,
                    // the RgbwBulbControl mib, its variable and the same value. They go out in one
                    // setBatchMibVar call, not four separate writes.
                    ArrayList<Command> mCommandList = new ArrayList<>();

                    Command mCommand1 = new Command();
                    mCommand1.device = mGroupAndDevicesId;
                    mCommand1.mib = "RgbwBulbControl";
                    mCommand1.var = "RedLumTarget";
                    mCommand1.val = String.valueOf(mValInteger);
                    mCommandList.add(mCommand1);

                    Command mCommand2 = new Command();
                    mCommand2.device = mGroupAndDevicesId;
                    mCommand2.mib = "RgbwBulbControl";
                    mCommand2.var = "GreenLumTarget";
                    mCommand2.val = String.valueOf(mValInteger);
                    mCommandList.add(mCommand2);

                    Command mCommand3 = new Command();
                    mCommand3.device = mGroupAndDevicesId;
                    mCommand3.mib = "RgbwBulbControl";
                    mCommand3.var = "BlueLumTarget";
                    mCommand3.val = String.valueOf(mValInteger);
                    mCommandList.add(mCommand3);

                    Command mCommand4 = new Command();
                    mCommand4.device = mGroupAndDevicesId;
                    mCommand4.mib = "RgbwBulbControl";
                    mCommand4.var = "WhiteLumTarget";
                    mCommand4.val = String.valueOf(mValInteger);
                    mCommandList.add(mCommand4);


                    // Both callbacks are empty, so success and failure look the same to the user
                    // and the bars keep the new value either way.
                    DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                        @Override
                        public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {
                        }

                        @Override
                        public void setBatchMibVarFail() {
                        }
                    });
                }

                // Same four commands, but with the group field set instead of device. They are
                // sent through setBatchMibVarByGroup rather than setBatchMibVar.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP ) {

                    ArrayList<Command> mCommandList = new ArrayList<>();

                    Command mCommand1 = new Command();
                    mCommand1.group = mGroupAndDevicesId;
                    mCommand1.mib = "RgbwBulbControl";
                    mCommand1.var = "RedLumTarget";
                    mCommand1.val = String.valueOf(mValInteger);
                    mCommandList.add(mCommand1);

                    Command mCommand2 = new Command();
                    mCommand2.group = mGroupAndDevicesId;
                    mCommand2.mib = "RgbwBulbControl";
                    mCommand2.var = "GreenLumTarget";
                    mCommand2.val = String.valueOf(mValInteger);
                    mCommandList.add(mCommand2);

                    Command mCommand3 = new Command();
                    mCommand3.group = mGroupAndDevicesId;
                    mCommand3.mib = "RgbwBulbControl";
                    mCommand3.var = "BlueLumTarget";
                    mCommand3.val = String.valueOf(mValInteger);
                    mCommandList.add(mCommand3);

                    Command mCommand4 = new Command();
                    mCommand4.group = mGroupAndDevicesId;
                    mCommand4.mib = "RgbwBulbControl";
                    mCommand4.var = "WhiteLumTarget";
                    mCommand4.val = String.valueOf(mValInteger);
                    mCommandList.add(mCommand4);

                    DeviceManager.sharedInstance().setBatchMibVarByGroup(mCommandList, new DeviceManager.SetBatchMibVarByGroupCallback() {
                        @Override
                        public void setBatchMibVarByGroupSuccess(ArrayList<Command> commandArrayList) {
                        }


                        @Override
                        public void setBatchMibVarByGroupFail() {
                        }
                    });

                }

                // Neither device nor group is set on these commands. They go through the same
                // setBatchMibVar call the device path uses, and this is the path taken under the
                // default TYPE_ALL.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL ) {

                    ArrayList<Command> mCommandList = new ArrayList<>();

                    Command mCommand1 = new Command();
                    mCommand1.mib = "RgbwBulbControl";
                    mCommand1.var = "RedLumTarget";
                    mCommand1.val = String.valueOf(mValInteger);
                    mCommandList.add(mCommand1);

                    Command mCommand2 = new Command();
                    mCommand2.mib = "RgbwBulbControl";
                    mCommand2.var = "GreenLumTarget";
                    mCommand2.val = String.valueOf(mValInteger);
                    mCommandList.add(mCommand2);

                    Command mCommand3 = new Command();
                    mCommand3.mib = "RgbwBulbControl";
                    mCommand3.var = "BlueLumTarget";
                    mCommand3.val = String.valueOf(mValInteger);
                    mCommandList.add(mCommand3);

                    Command mCommand4 = new Command();
                    mCommand4.mib = "RgbwBulbControl";
                    mCommand4.var = "WhiteLumTarget";
                    mCommand4.val = String.valueOf(mValInteger);
                    mCommandList.add(mCommand4);

                    DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                        @Override
                        public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {

                        }

                        @Override
                        public void setBatchMibVarFail() {

                        }
                    });
                }

                // If the master radio is not selected, the click selects it, clears the channel
                // radios and copies the master progress onto the channel bars once more. If it is
                // already selected, the click does nothing.
                btn_radio_all.performClick();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Runs for each drag step and for programmatic setProgress, because fromUser is not
            // checked. That covers btn_down and btn_up, which move the master through setProgress.
            // It updates only the screen and the radios; it makes no device writes.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_percentage_ch_all.setText(String.valueOf(seekBar.getProgress() + "%"));

                seekBar_ch1.setProgress(seekBar.getProgress());
                seekBar_ch2.setProgress(seekBar.getProgress());
                seekBar_ch3.setProgress(seekBar.getProgress());
                seekBar_ch4.setProgress(seekBar.getProgress());

                // Clicking on every step keeps the master radio selected during a drag. After the
                // first click has selected it, later clicks find it selected and return at once.
                btn_radio_all.performClick();
            }
        });

        // Channel 1 drives RedLumTarget. Writes happen only on drag release; while dragging, only
        // the label moves.
        seekBar_ch1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Converts the released value and writes red alone through one setMibVar or
            // setMibVarByGroup call chosen by type, then marks radio 1 active. The master bar is
            // not touched, so master and channel can show different values.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The label is set once more with the final value, the same text onProgressChanged
                // already wrote during the drag.
                text_percentage_ch1.setText(String.valueOf(seekBar.getProgress()) + "%");

                // Same truncating conversion as the master: 50 gives 127 and 100 gives 255.
                Double mValDouble = ((double)seekBar.getProgress() * 0.01 * (double)255);
                final int mValInteger = mValDouble.intValue();

                // Single write addressed by mGroupAndDevicesId as the device id. Both callbacks
                // are empty, so the result is not reported.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                    DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwBulbControl", "RedLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                        @Override
                        public void setMibVarSuccess(Command command) {
                        }

                        @Override
                        public void setMibVarFail() {
                        }
                    });

                }


                // Under TYPE_ALL the device argument is "", the single-write form of leaving the
                // device unset as the batch path does.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL ) {

                    DeviceManager.sharedInstance().setMibVar("", "RgbwBulbControl", "RedLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                        @Override
                        public void setMibVarSuccess(Command command) {
                        }

                        @Override
                        public void setMibVarFail() {
                        }
                    });

                }

                // Group write of the same variable and value, using mGroupAndDevicesId as the
                // group id.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP ) {

                    DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwBulbControl", "RedLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarByGroupCallback() {
                        @Override
                        public void setMibVarByGroupSuccess(Command command) {
                        }


                        @Override
                        public void setMibVarByGroupFail() {
                        }
                    });

                }

                // Selects radio 1 and clears the master and other channel radios. Nothing on the
                // bars changes, so a later click on the master radio will overwrite this channel's
                // bar with the master value without sending it.
                btn_radio_ch1.performClick();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Label only. This lets master drags, btn_radio_all, updateData and
            // updateDeviceAndGroup move this bar without starting a device write.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                text_percentage_ch1.setText(String.valueOf(seekBar.getProgress()) + "%");

            }
        });

        // Channel 2 drives GreenLumTarget and follows the same pattern as channel 1: the label
        // during the drag, one write on release.
        seekBar_ch2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            // On release: label, truncating conversion (for example 50 gives 127), one green write
            // chosen by type, then radio 2 becomes active.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                text_percentage_ch2.setText(String.valueOf(seekBar.getProgress()) + "%");

                Double mValDouble = ((double)seekBar.getProgress() * 0.01 * (double)255);
                final int mValInteger = mValDouble.intValue();

                // Device path: the green target for mGroupAndDevicesId, callbacks ignored.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                    DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwBulbControl", "GreenLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                        @Override
                        public void setMibVarSuccess(Command command) {
                        }

                        @Override
                        public void setMibVarFail() {
                        }
                    });
                }

                // TYPE_ALL path with "" as the device argument.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL ) {

                    DeviceManager.sharedInstance().setMibVar("", "RgbwBulbControl", "GreenLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                        @Override
                        public void setMibVarSuccess(Command command) {
                        }

                        @Override
                        public void setMibVarFail() {
                        }
                    });

                }

                // Group path with mGroupAndDevicesId as the group id.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP ) {

                    DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwBulbControl", "GreenLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarByGroupCallback() {
                        @Override
                        public void setMibVarByGroupSuccess(Command command) {
                        }


                        @Override
                        public void setMibVarByGroupFail() {
                        }
                    });

                }


                // Marks channel 2 as last used; the master bar keeps its own value.
                btn_radio_ch2.performClick();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Label only, so programmatic moves of this bar never write to the device.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_percentage_ch2.setText(String.valueOf(seekBar.getProgress()) + "%");

            }
        });

        // Channel 3 drives BlueLumTarget in the same way: the label during the drag, one write on
        // release.
        seekBar_ch3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // On release: label, value × 2.55 truncated (for example 100 gives 255, 1 gives 2),
            // one blue write chosen by type, then radio 3 becomes active.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                text_percentage_ch3.setText(String.valueOf(seekBar.getProgress()) + "%");

                Double mValDouble = ((double)seekBar.getProgress() * 0.01 * (double)255);
                final int mValInteger = mValDouble.intValue();

                // Device path: the blue target for mGroupAndDevicesId.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                    DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwBulbControl", "BlueLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                        @Override
                        public void setMibVarSuccess(Command command) {
                        }

                        @Override
                        public void setMibVarFail() {
                        }
                    });

                }

                // TYPE_ALL path, device argument "".
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL ) {

                    DeviceManager.sharedInstance().setMibVar("", "RgbwBulbControl", "BlueLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                        @Override
                        public void setMibVarSuccess(Command command) {
                        }

                        @Override
                        public void setMibVarFail() {
                        }
                    });

                }

                // Group path, mGroupAndDevicesId as the group.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP ) {

                    DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwBulbControl", "BlueLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarByGroupCallback() {
                        @Override
                        public void setMibVarByGroupSuccess(Command command) {
                        }


                        @Override
                        public void setMibVarByGroupFail() {
                        }
                    });

                }

                // Radio 3 becomes the only selected radio.
                btn_radio_ch3.performClick();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Label only, for both user and programmatic changes.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_percentage_ch3.setText(String.valueOf(seekBar.getProgress()) + "%");

            }
        });

        // Channel 4 drives WhiteLumTarget in the same way as the other three channels.
        seekBar_ch4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // On release: label, truncating conversion, one white write chosen by type, then radio
            // 4 becomes active.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                text_percentage_ch4.setText(String.valueOf(seekBar.getProgress()) + "%");

                Double mValDouble = ((double)seekBar.getProgress() * 0.01 * (double)255);
                final int mValInteger = mValDouble.intValue();


                // Device path: the white target for mGroupAndDevicesId.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                    DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwBulbControl", "WhiteLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                        @Override
                        public void setMibVarSuccess(Command command) {
                        }

                        @Override
                        public void setMibVarFail() {
                        }
                    });

                }

                // TYPE_ALL path, device argument "".
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {

                    DeviceManager.sharedInstance().setMibVar("", "RgbwBulbControl", "WhiteLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                        @Override
                        public void setMibVarSuccess(Command command) {
                        }

                        @Override
                        public void setMibVarFail() {
                        }
                    });

                }

                // Group path, mGroupAndDevicesId as the group.
                if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP ) {

                    DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwBulbControl", "WhiteLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarByGroupCallback() {
                        @Override
                        public void setMibVarByGroupSuccess(Command command) {
                        }


                        @Override
                        public void setMibVarByGroupFail() {
                        }
                    });

                }

                // Radio 4 becomes the only selected radio.
                btn_radio_ch4.performClick();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Label only; the white value is written solely from release and the step buttons.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_percentage_ch4.setText(String.valueOf(seekBar.getProgress()) + "%");

            }
        });


        // The radios are looked up after the slider listeners are attached. That order works
        // because those listeners only run on later touches or setProgress calls, and this method
        // assigns the radio fields before returning.
        btn_radio_all = (ImageButton) getView().findViewById(R.id.btn_radio_all);
        btn_radio_ch1 = (ImageButton) getView().findViewById(R.id.btn_radio_ch1);
        btn_radio_ch2 = (ImageButton) getView().findViewById(R.id.btn_radio_ch2);
        btn_radio_ch3 = (ImageButton) getView().findViewById(R.id.btn_radio_ch3);
        btn_radio_ch4 = (ImageButton) getView().findViewById(R.id.btn_radio_ch4);

        // Each radio click handler returns at once when its button is already selected. Otherwise
        // it selects its button and clears the other four, making the five behave as one radio
        // group.
        btn_radio_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    btn_radio_all.setSelected(true);
                    btn_radio_ch1.setSelected(false);
                    btn_radio_ch2.setSelected(false);
                    btn_radio_ch3.setSelected(false);
                    btn_radio_ch4.setSelected(false);

                    // Returning to the master radio resets all four channel bars to the master
                    // value. Only the bars and labels change; no command is sent, so the device
                    // keeps any per-channel values written before.
                    seekBar_ch1.setProgress(seekBar_ch_all.getProgress());
                    seekBar_ch2.setProgress(seekBar_ch_all.getProgress());
                    seekBar_ch3.setProgress(seekBar_ch_all.getProgress());
                    seekBar_ch4.setProgress(seekBar_ch_all.getProgress());
                }
            }
        });

        // Selects channel 1 and clears the others; the bars are left as they are.
        btn_radio_ch1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    btn_radio_all.setSelected(false);
                    btn_radio_ch1.setSelected(true);
                    btn_radio_ch2.setSelected(false);
                    btn_radio_ch3.setSelected(false);
                    btn_radio_ch4.setSelected(false);
                }
            }
        });

        // Selects channel 2 and clears the others; the bars are left as they are.
        btn_radio_ch2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    btn_radio_all.setSelected(false);
                    btn_radio_ch1.setSelected(false);
                    btn_radio_ch2.setSelected(true);
                    btn_radio_ch3.setSelected(false);
                    btn_radio_ch4.setSelected(false);
                }
            }
        });

        // Selects channel 3 and clears the others; the bars are left as they are.
        btn_radio_ch3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    btn_radio_all.setSelected(false);
                    btn_radio_ch1.setSelected(false);
                    btn_radio_ch2.setSelected(false);
                    btn_radio_ch3.setSelected(true);
                    btn_radio_ch4.setSelected(false);
                }
            }
        });

        // Selects channel 4 and clears the others; the bars are left as they are.
        btn_radio_ch4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    btn_radio_all.setSelected(false);
                    btn_radio_ch1.setSelected(false);
                    btn_radio_ch2.setSelected(false);
                    btn_radio_ch3.setSelected(false);
                    btn_radio_ch4.setSelected(true);
                }
            }
        });


        btn_down = (ImageButton) getView().findViewById(R.id.btn_down);
        btn_down_ch1 = (ImageButton) getView().findViewById(R.id.btn_down_ch1);
        btn_down_ch2 = (ImageButton) getView().findViewById(R.id.btn_down_ch2);
        btn_down_ch3 = (ImageButton) getView().findViewById(R.id.btn_down_ch3);
        btn_down_ch4 = (ImageButton) getView().findViewById(R.id.btn_down_ch4);

        btn_up = (ImageButton) getView().findViewById(R.id.btn_up);
        btn_up_ch1 = (ImageButton) getView().findViewById(R.id.btn_up_ch1);
        btn_up_ch2 = (ImageButton) getView().findViewById(R.id.btn_up_ch2);
        btn_up_ch3 = (ImageButton) getView().findViewById(R.id.btn_up_ch3);
        btn_up_ch4 = (ImageButton) getView().findViewById(R.id.btn_up_ch4);

        // Lowers the master by one percent and writes the new value to all four channels in one
        // batch, using the same three paths as a master drag release.
        btn_down.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // At 0 the press does nothing, so no write goes out and the radios keep their
                // state.
                if (seekBar_ch_all.getProgress() != 0) {

                    // The master radio is selected before the bar moves. The performClick made by
                    // the master's onProgressChanged then finds it selected and returns without
                    // copying the bars again.
                    btn_radio_all.setSelected(true);
                    btn_radio_ch1.setSelected(false);
                    btn_radio_ch2.setSelected(false);
                    btn_radio_ch3.setSelected(false);
                    btn_radio_ch4.setSelected(false);

                    // This setProgress fires the master's onProgressChanged, which updates the
                    // master label and sets all four channel bars to the new value.
                    seekBar_ch_all.setProgress(seekBar_ch_all.getProgress() - 1);

                    // The bar has already moved, so the new value is converted. For example, a
                    // press at 51 leaves 50 and sends 127, and a press at 1 leaves 0 and sends 0.
                    Double mValDouble = ((double) seekBar_ch_all.getProgress() * 0.01 * (double) 255);
                    int mValInteger = mValDouble.intValue();
                    // The clamp keeps the sent value at 0 or above.
                    mValInteger = Math.max(0, mValInteger);

                    // Device path: four commands carrying the device id, sent as one batch.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                        ArrayList<Command> mCommandList = new ArrayList<>();

                        Command mCommand1 = new Command();
                        mCommand1.device = mGroupAndDevicesId;
                        mCommand1.mib = "RgbwBulbControl";
                        mCommand1.var = "RedLumTarget";
                        mCommand1.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand1);

                        Command mCommand2 = new Command();
                        mCommand2.device = mGroupAndDevicesId;
                        mCommand2.mib = "RgbwBulbControl";
                        mCommand2.var = "GreenLumTarget";
                        mCommand2.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand2);

                        Command mCommand3 = new Command();
                        mCommand3.device = mGroupAndDevicesId;
                        mCommand3.mib = "RgbwBulbControl";
                        mCommand3.var = "BlueLumTarget";
                        mCommand3.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand3);

                        Command mCommand4 = new Command();
                        mCommand4.device = mGroupAndDevicesId;
                        mCommand4.mib = "RgbwBulbControl";
                        mCommand4.var = "WhiteLumTarget";
                        mCommand4.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand4);


                        DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                            @Override
                            public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {
                            }

                            @Override
                            public void setBatchMibVarFail() {
                            }
                        });
                    }

                    // Group path: four commands carrying the group id, sent through
                    // setBatchMibVarByGroup.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP ) {

                        ArrayList<Command> mCommandList = new ArrayList<>();

                        Command mCommand1 = new Command();
                        mCommand1.group = mGroupAndDevicesId;
                        mCommand1.mib = "RgbwBulbControl";
                        mCommand1.var = "RedLumTarget";
                        mCommand1.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand1);

                        Command mCommand2 = new Command();
                        mCommand2.group = mGroupAndDevicesId;
                        mCommand2.mib = "RgbwBulbControl";
                        mCommand2.var = "GreenLumTarget";
                        mCommand2.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand2);

                        Command mCommand3 = new Command();
                        mCommand3.group = mGroupAndDevicesId;
                        mCommand3.mib = "RgbwBulbControl";
                        mCommand3.var = "BlueLumTarget";
                        mCommand3.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand3);

                        Command mCommand4 = new Command();
                        mCommand4.group = mGroupAndDevicesId;
                        mCommand4.mib = "RgbwBulbControl";
                        mCommand4.var = "WhiteLumTarget";
                        mCommand4.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand4);


                        DeviceManager.sharedInstance().setBatchMibVarByGroup(mCommandList, new DeviceManager.SetBatchMibVarByGroupCallback() {
                            @Override
                            public void setBatchMibVarByGroupSuccess(ArrayList<Command> commandArrayList) {
                            }


                            @Override
                            public void setBatchMibVarByGroupFail() {
                            }
                        });
                    }

                    // TYPE_ALL path: four commands with no device or group, sent through
                    // setBatchMibVar.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL ) {

                        ArrayList<Command> mCommandList = new ArrayList<>();

                        Command mCommand1 = new Command();
                        mCommand1.mib = "RgbwBulbControl";
                        mCommand1.var = "RedLumTarget";
                        mCommand1.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand1);

                        Command mCommand2 = new Command();
                        mCommand2.mib = "RgbwBulbControl";
                        mCommand2.var = "GreenLumTarget";
                        mCommand2.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand2);

                        Command mCommand3 = new Command();
                        mCommand3.mib = "RgbwBulbControl";
                        mCommand3.var = "BlueLumTarget";
                        mCommand3.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand3);

                        Command mCommand4 = new Command();
                        mCommand4.mib = "RgbwBulbControl";
                        mCommand4.var = "WhiteLumTarget";
                        mCommand4.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand4);

                        DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                            @Override
                            public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {

                            }

                            @Override
                            public void setBatchMibVarFail() {

                            }
                        });
                    }
                }
            }
        });

        // Raises the master by one percent and writes all four channels in one batch, the mirror
        // of btn_down.
        btn_up.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // At 100 the press does nothing. The guard assumes the bar's top is 100, which
                // matches the 0 to 100 percent scale used by every conversion.
                if (seekBar_ch_all.getProgress() != 100) {

                    // Selecting the master radio first keeps the performClick from
                    // onProgressChanged a no-op, as in btn_down.
                    btn_radio_all.setSelected(true);
                    btn_radio_ch1.setSelected(false);
                    btn_radio_ch2.setSelected(false);
                    btn_radio_ch3.setSelected(false);
                    btn_radio_ch4.setSelected(false);

                    // Fires the master's onProgressChanged, which moves the four channel bars and
                    // the master label to the new value.
                    seekBar_ch_all.setProgress(seekBar_ch_all.getProgress() + 1);

                    // For example, 99 becomes 100 and sends 255, and 50 becomes 51 and sends 130
                    // (51 × 2.55 = 130.05, truncated).
                    Double mValDouble = ((double) seekBar_ch_all.getProgress() * 0.01 * (double) 255);
                    int mValInteger = mValDouble.intValue();
                    // The cap keeps the sent value at most 255.
                    mValInteger = Math.min(255, mValInteger);

                    // Device path: one batch of four commands carrying the device id.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                        ArrayList<Command> mCommandList = new ArrayList<>();

                        Command mCommand1 = new Command();
                        mCommand1.device = mGroupAndDevicesId;
                        mCommand1.mib = "RgbwBulbControl";
                        mCommand1.var = "RedLumTarget";
                        mCommand1.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand1);

                        Command mCommand2 = new Command();
                        mCommand2.device = mGroupAndDevicesId;
                        mCommand2.mib = "RgbwBulbControl";
                        mCommand2.var = "GreenLumTarget";
                        mCommand2.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand2);

                        Command mCommand3 = new Command();
                        mCommand3.device = mGroupAndDevicesId;
                        mCommand3.mib = "RgbwBulbControl";
                        mCommand3.var = "BlueLumTarget";
                        mCommand3.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand3);

                        Command mCommand4 = new Command();
                        mCommand4.device = mGroupAndDevicesId;
                        mCommand4.mib = "RgbwBulbControl";
                        mCommand4.var = "WhiteLumTarget";
                        mCommand4.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand4);

                        DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                            @Override
                            public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {

                            }

                            @Override
                            public void setBatchMibVarFail() {

                            }
                        });

                    }

                    // Group path: one batch sent through setBatchMibVarByGroup.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {

                        ArrayList<Command> mCommandList = new ArrayList<>();

                        Command mCommand1 = new Command();
                        mCommand1.group = mGroupAndDevicesId;
                        mCommand1.mib = "RgbwBulbControl";
                        mCommand1.var = "RedLumTarget";
                        mCommand1.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand1);

                        Command mCommand2 = new Command();
                        mCommand2.group = mGroupAndDevicesId;
                        mCommand2.mib = "RgbwBulbControl";
                        mCommand2.var = "GreenLumTarget";
                        mCommand2.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand2);

                        Command mCommand3 = new Command();
                        mCommand3.group = mGroupAndDevicesId;
                        mCommand3.mib = "RgbwBulbControl";
                        mCommand3.var = "BlueLumTarget";
                        mCommand3.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand3);

                        Command mCommand4 = new Command();
                        mCommand4.group = mGroupAndDevicesId;
                        mCommand4.mib = "RgbwBulbControl";
                        mCommand4.var = "WhiteLumTarget";
                        mCommand4.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand4);

                        DeviceManager.sharedInstance().setBatchMibVarByGroup(mCommandList, new DeviceManager.SetBatchMibVarByGroupCallback() {
                            @Override
                            public void setBatchMibVarByGroupSuccess(ArrayList<Command> commandArrayList) {

                            }


                            @Override
                            public void setBatchMibVarByGroupFail() {
                            }
                        });

                    }

                    // TYPE_ALL path: one batch with no device or group set.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {

                        ArrayList<Command> mCommandList = new ArrayList<>();

                        Command mCommand1 = new Command();
                        mCommand1.mib = "RgbwBulbControl";
                        mCommand1.var = "RedLumTarget";
                        mCommand1.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand1);

                        Command mCommand2 = new Command();
                        mCommand2.mib = "RgbwBulbControl";
                        mCommand2.var = "GreenLumTarget";
                        mCommand2.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand2);

                        Command mCommand3 = new Command();
                        mCommand3.mib = "RgbwBulbControl";
                        mCommand3.var = "BlueLumTarget";
                        mCommand3.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand3);

                        Command mCommand4 = new Command();
                        mCommand4.mib = "RgbwBulbControl";
                        mCommand4.var = "WhiteLumTarget";
                        mCommand4.val = String.valueOf(mValInteger);
                        mCommandList.add(mCommand4);

                        DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                            @Override
                            public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {

                            }

                            @Override
                            public void setBatchMibVarFail() {

                            }
                        });
                    }
                }



            }
        });

        // Lowers red by one percent and writes red alone. The master bar is not touched.
        btn_down_ch1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // At 0 nothing happens, so no write is sent and the radios are left unchanged.
                if (seekBar_ch1.getProgress() != 0) {

                    // Radio 1 is selected directly rather than through performClick, so
                    // btn_radio_all is cleared without its copy step running.
                    btn_radio_all.setSelected(false);
                    btn_radio_ch1.setSelected(true);
                    btn_radio_ch2.setSelected(false);
                    btn_radio_ch3.setSelected(false);
                    btn_radio_ch4.setSelected(false);

                    // This setProgress fires only channel 1's onProgressChanged, which updates the
                    // label; the write is made below, not in the listener.
                    seekBar_ch1.setProgress(seekBar_ch1.getProgress() - 1);

                    // For example, a press at 2 leaves 1 and sends 2, and a press at 1 leaves 0
                    // and sends 0.
                    Double mValDouble = ((double) seekBar_ch1.getProgress() * 0.01 * (double) 255);
                    int mValInteger = mValDouble.intValue();
                    mValInteger = Math.max(0, mValInteger);

                    // Device path: one red write for mGroupAndDevicesId, callbacks ignored.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                        DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwBulbControl", "RedLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarFail() {

                            }
                        });
                    }

                    // TYPE_ALL path, device argument "".
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {

                        DeviceManager.sharedInstance().setMibVar("", "RgbwBulbControl", "RedLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarFail() {

                            }
                        });

                    }

                    // Group path, mGroupAndDevicesId as the group.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {

                        DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwBulbControl", "RedLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarByGroupCallback() {
                            @Override
                            public void setMibVarByGroupSuccess(Command command) {

                            }


                            @Override
                            public void setMibVarByGroupFail() {

                            }
                        });

                    }




                }



            }
        });

        // Raises red by one percent and writes red alone, the mirror of btn_down_ch1.
        btn_up_ch1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Stops at 100, the same top the master step button uses.
                if (seekBar_ch1.getProgress() != 100) {

                    btn_radio_all.setSelected(false);
                    btn_radio_ch1.setSelected(true);
                    btn_radio_ch2.setSelected(false);
                    btn_radio_ch3.setSelected(false);
                    btn_radio_ch4.setSelected(false);

                    // Only the channel 1 label follows this change; the master bar keeps its
                    // value.
                    seekBar_ch1.setProgress(seekBar_ch1.getProgress() + 1);

                    // For example, 99 becomes 100 and sends 255; 49 becomes 50 and sends 127.
                    Double mValDouble = ((double) seekBar_ch1.getProgress() * 0.01 * (double) 255);
                    int mValInteger = mValDouble.intValue();
                    mValInteger = Math.min(255, mValInteger);


                    // Device path: one red write for mGroupAndDevicesId.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                        DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwBulbControl", "RedLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarFail() {

                            }
                        });
                    }

                    // TYPE_ALL path, device argument "".
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {

                        DeviceManager.sharedInstance().setMibVar("", "RgbwBulbControl", "RedLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarFail() {

                            }
                        });

                    }

                    // Group path, mGroupAndDevicesId as the group.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {

                        DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwBulbControl", "RedLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarByGroupCallback() {
                            @Override
                            public void setMibVarByGroupSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarByGroupFail() {

                            }
                        });

                    }


                }



            }
        });

        // Lowers green by one percent and writes green alone.
        btn_down_ch2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // At 0 the press is ignored entirely.
                if (seekBar_ch2.getProgress() != 0) {

                    // Radio 2 is selected directly, clearing the master and other channel radios.
                    btn_radio_all.setSelected(false);
                    btn_radio_ch1.setSelected(false);
                    btn_radio_ch2.setSelected(true);
                    btn_radio_ch3.setSelected(false);
                    btn_radio_ch4.setSelected(false);

                    seekBar_ch2.setProgress(seekBar_ch2.getProgress() - 1);

                    // For example, 51 becomes 50 and sends 127.
                    Double mValDouble = ((double) seekBar_ch2.getProgress() * 0.01 * (double) 255);
                    int mValInteger = mValDouble.intValue();
                    mValInteger = Math.max(0, mValInteger);


                    // Device path: one green write for mGroupAndDevicesId.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                        DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwBulbControl", "GreenLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarFail() {

                            }
                        });

                    }

                    // TYPE_ALL path, device argument "".
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {

                        DeviceManager.sharedInstance().setMibVar("", "RgbwBulbControl", "GreenLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarFail() {

                            }
                        });
                    }

                    // Group path, mGroupAndDevicesId as the group.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {

                        DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwBulbControl", "GreenLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarByGroupCallback() {
                            @Override
                            public void setMibVarByGroupSuccess(Command command) {
                            }


                            @Override
                            public void setMibVarByGroupFail() {

                            }
                        });

                    }



                }



            }
        });

        // Raises green by one percent and writes green alone.
        btn_up_ch2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // At 100 the press is ignored entirely.
                if (seekBar_ch2.getProgress() != 100) {

                    btn_radio_all.setSelected(false);
                    btn_radio_ch1.setSelected(false);
                    btn_radio_ch2.setSelected(true);
                    btn_radio_ch3.setSelected(false);
                    btn_radio_ch4.setSelected(false);

                    seekBar_ch2.setProgress(seekBar_ch2.getProgress() + 1);

                    // For example, 99 becomes 100 and sends 255.
                    Double mValDouble = ((double) seekBar_ch2.getProgress() * 0.01 * (double) 255);
                    int mValInteger = mValDouble.intValue();
                    mValInteger = Math.min(255, mValInteger);

                    // Device path: one green write for mGroupAndDevicesId.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                        DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwBulbControl", "GreenLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarFail() {

                            }
                        });
                    }

                    // TYPE_ALL path, device argument "".
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {

                        DeviceManager.sharedInstance().setMibVar("", "RgbwBulbControl", "GreenLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarFail() {

                            }
                        });

                    }

                    // Group path, mGroupAndDevicesId as the group.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {

                        DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwBulbControl", "GreenLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarByGroupCallback() {
                            @Override
                            public void setMibVarByGroupSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarByGroupFail() {

                            }
                        });

                    }


                }



            }
        });

        // Lowers blue by one percent and writes blue alone.
        btn_down_ch3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // At 0 the press is ignored entirely.
                if (seekBar_ch3.getProgress() != 0) {

                    btn_radio_all.setSelected(false);
                    btn_radio_ch1.setSelected(false);
                    btn_radio_ch2.setSelected(false);
                    btn_radio_ch3.setSelected(true);
                    btn_radio_ch4.setSelected(false);

                    seekBar_ch3.setProgress(seekBar_ch3.getProgress() - 1);

                    // For example, 2 becomes 1 and sends 2, the smallest nonzero value a step can
                    // produce.
                    Double mValDouble = ((double) seekBar_ch3.getProgress() * 0.01 * (double) 255);
                    int mValInteger = mValDouble.intValue();
                    mValInteger = Math.max(0, mValInteger);


                    // Device path: one blue write for mGroupAndDevicesId.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                        DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwBulbControl", "BlueLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {
                            }

                            @Override
                            public void setMibVarFail() {
                            }
                        });

                    }

                    // TYPE_ALL path, device argument "".
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {

                        DeviceManager.sharedInstance().setMibVar("", "RgbwBulbControl", "BlueLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {
                            }

                            @Override
                            public void setMibVarFail() {
                            }
                        });


                    }

                    // Group path, mGroupAndDevicesId as the group.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {
                        DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwBulbControl", "BlueLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarByGroupCallback() {
                            @Override
                            public void setMibVarByGroupSuccess(Command command) {
                            }


                            @Override
                            public void setMibVarByGroupFail() {
                            }
                        });
                    }



                }



            }
        });

        // Raises blue by one percent and writes blue alone.
        btn_up_ch3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // At 100 the press is ignored entirely.
                if (seekBar_ch3.getProgress() != 100) {

                    btn_radio_all.setSelected(false);
                    btn_radio_ch1.setSelected(false);
                    btn_radio_ch2.setSelected(false);
                    btn_radio_ch3.setSelected(true);
                    btn_radio_ch4.setSelected(false);

                    seekBar_ch3.setProgress(seekBar_ch3.getProgress() + 1);

                    // For example, 0 becomes 1 and sends 2.
                    Double mValDouble = ((double) seekBar_ch3.getProgress() * 0.01 * (double) 255);
                    int mValInteger = mValDouble.intValue();
                    mValInteger = Math.min(255, mValInteger);

                    // Device path: one blue write for mGroupAndDevicesId.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                        DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwBulbControl", "BlueLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarFail() {

                            }
                        });
                    }

                    // TYPE_ALL path, device argument "".
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {

                        DeviceManager.sharedInstance().setMibVar("", "RgbwBulbControl", "BlueLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarFail() {

                            }
                        });


                    }

                    // Group path, mGroupAndDevicesId as the group.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {

                        DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwBulbControl", "BlueLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarByGroupCallback() {
                            @Override
                            public void setMibVarByGroupSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarByGroupFail() {

                            }
                        });

                    }


                }



            }
        });

        // Lowers white by one percent and writes white alone.
        btn_down_ch4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // At 0 the press is ignored entirely.
                if (seekBar_ch4.getProgress() != 0) {

                    btn_radio_all.setSelected(false);
                    btn_radio_ch1.setSelected(false);
                    btn_radio_ch2.setSelected(false);
                    btn_radio_ch3.setSelected(false);
                    btn_radio_ch4.setSelected(true);

                    seekBar_ch4.setProgress(seekBar_ch4.getProgress() - 1);

                    // For example, 100 becomes 99 and sends 252 (99 × 2.55 = 252.45, truncated).
                    Double mValDouble = ((double) seekBar_ch4.getProgress() * 0.01 * (double) 255);
                    int mValInteger = mValDouble.intValue();
                    mValInteger = Math.max(0, mValInteger);


                    // Device path: one white write for mGroupAndDevicesId.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {


                        DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwBulbControl", "WhiteLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {
                            }

                            @Override
                            public void setMibVarFail() {
                            }
                        });

                    }

                    // TYPE_ALL path, device argument "".
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {


                        DeviceManager.sharedInstance().setMibVar("", "RgbwBulbControl", "WhiteLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {
                            }

                            @Override
                            public void setMibVarFail() {
                            }
                        });

                    }

                    // Group path, mGroupAndDevicesId as the group.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {


                        DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwBulbControl", "WhiteLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarByGroupCallback() {
                            @Override
                            public void setMibVarByGroupSuccess(Command command) {
                            }


                            @Override
                            public void setMibVarByGroupFail() {
                            }
                        });

                    }


                }



            }
        });

        // Raises white by one percent and writes white alone.
        btn_up_ch4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // At 100 the press is ignored entirely.
                if (seekBar_ch4.getProgress() != 100) {

                    btn_radio_all.setSelected(false);
                    btn_radio_ch1.setSelected(false);
                    btn_radio_ch2.setSelected(false);
                    btn_radio_ch3.setSelected(false);
                    btn_radio_ch4.setSelected(true);

                    seekBar_ch4.setProgress(seekBar_ch4.getProgress() + 1);

                    // For example, 99 becomes 100 and sends 255.
                    Double mValDouble = ((double) seekBar_ch4.getProgress() * 0.01 * (double) 255);
                    int mValInteger = mValDouble.intValue();
                    mValInteger = Math.min(255, mValInteger);

                    // Device path: one white write for mGroupAndDevicesId.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

                        DeviceManager.sharedInstance().setMibVar(mGroupAndDevicesId, "RgbwBulbControl", "WhiteLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarFail() {

                            }
                        });
                    }

                    // TYPE_ALL path, device argument "".
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {

                        DeviceManager.sharedInstance().setMibVar("", "RgbwBulbControl", "WhiteLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarCallback() {
                            @Override
                            public void setMibVarSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarFail() {

                            }
                        });

                    }

                    // Group path, mGroupAndDevicesId as the group.
                    if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {

                        DeviceManager.sharedInstance().setMibVarByGroup(mGroupAndDevicesId, "RgbwBulbControl", "WhiteLumTarget", String.valueOf(mValInteger), new DeviceManager.SetMibVarByGroupCallback() {
                            @Override
                            public void setMibVarByGroupSuccess(Command command) {

                            }

                            @Override
                            public void setMibVarByGroupFail() {

                            }
                        });

                    }


                }



            }
        });
    }

    /**
     * Applies four 0 to 255 levels, in red, green, blue, white order. It moves the channel bars to
     * match and writes the same levels in one batch for the current type. data must hold at least
     * four entries, or the first missing index throws ArrayIndexOutOfBoundsException. The master
     * bar and the radios are left as they are.
     */
    public void updateData(int[] data) {

        // The field keeps the caller's array itself, not a copy, so later changes the caller makes
        // to that array show up here.
        mSelectedModeValue = data;
        // luminance level (0-255) to percentage (0-100)
        seekBar_ch1.setProgress((int) ((double)mSelectedModeValue[0] / 255.0 * 100.0));
        // The cast truncates: 127 gives 49.8, shown as 49; 200 gives 78.43, shown as 78; 255 gives
        // 100. Each setProgress fires that channel's onProgressChanged, which only refreshes its
        // label, and ProgressBar clamps progress into its own range.
        seekBar_ch2.setProgress((int) ((double)mSelectedModeValue[1] / 255.0 * 100.0));
        seekBar_ch3.setProgress((int) ((double)mSelectedModeValue[2] / 255.0 * 100.0));
        seekBar_ch4.setProgress((int) ((double)mSelectedModeValue[3] / 255.0 * 100.0));


        // The array values are sent exactly as given, not recomputed from the bars. A level of 127
        // goes out as 127 while its bar shows 49, and a later step up from 49 sends 127 again (50
        // × 2.55 truncated).
        if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

            ArrayList<Command> mCommandList = new ArrayList<>();

            Command mCommand1 = new Command();
            mCommand1.device = mGroupAndDevicesId;
            mCommand1.mib = "RgbwBulbControl";
            mCommand1.var = "RedLumTarget";
            mCommand1.val = String.valueOf(mSelectedModeValue[0]);
            mCommandList.add(mCommand1);

            Command mCommand2 = new Command();
            mCommand2.device = mGroupAndDevicesId;
            mCommand2.mib = "RgbwBulbControl";
            mCommand2.var = "GreenLumTarget";
            mCommand2.val = String.valueOf(mSelectedModeValue[1]);
            mCommandList.add(mCommand2);

            Command mCommand3 = new Command();
            mCommand3.device = mGroupAndDevicesId;
            mCommand3.mib = "RgbwBulbControl";
            mCommand3.var = "BlueLumTarget";
            mCommand3.val = String.valueOf(mSelectedModeValue[2]);
            mCommandList.add(mCommand3);

            Command mCommand4 = new Command();
            mCommand4.device = mGroupAndDevicesId;
            mCommand4.mib = "RgbwBulbControl";
            mCommand4.var = "WhiteLumTarget";
            mCommand4.val = String.valueOf(mSelectedModeValue[3]);
            mCommandList.add(mCommand4);


            DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                @Override
                public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {
                }

                @Override
                public void setBatchMibVarFail() {
                }
            });
        }

        // Group path: the four levels with the group id, sent through setBatchMibVarByGroup.
        if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP ) {

            ArrayList<Command> mCommandList = new ArrayList<>();

            Command mCommand1 = new Command();
            mCommand1.group = mGroupAndDevicesId;
            mCommand1.mib = "RgbwBulbControl";
            mCommand1.var = "RedLumTarget";
            mCommand1.val = String.valueOf(mSelectedModeValue[0]);
            mCommandList.add(mCommand1);

            Command mCommand2 = new Command();
            mCommand2.group = mGroupAndDevicesId;
            mCommand2.mib = "RgbwBulbControl";
            mCommand2.var = "GreenLumTarget";
            mCommand2.val = String.valueOf(mSelectedModeValue[1]);
            mCommandList.add(mCommand2);

            Command mCommand3 = new Command();
            mCommand3.group = mGroupAndDevicesId;
            mCommand3.mib = "RgbwBulbControl";
            mCommand3.var = "BlueLumTarget";
            mCommand3.val = String.valueOf(mSelectedModeValue[2]);
            mCommandList.add(mCommand3);

            Command mCommand4 = new Command();
            mCommand4.group = mGroupAndDevicesId;
            mCommand4.mib = "RgbwBulbControl";
            mCommand4.var = "WhiteLumTarget";
            mCommand4.val = String.valueOf(mSelectedModeValue[3]);
            mCommandList.add(mCommand4);

            DeviceManager.sharedInstance().setBatchMibVarByGroup(mCommandList, new DeviceManager.SetBatchMibVarByGroupCallback() {
                @Override
                public void setBatchMibVarByGroupSuccess(ArrayList<Command> commandArrayList) {

                }


                @Override
                public void setBatchMibVarByGroupFail() {
                }
            });

        }

        // TYPE_ALL path: the four levels with no device or group, sent through setBatchMibVar.
        if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL ) {

            ArrayList<Command> mCommandList = new ArrayList<>();

            Command mCommand1 = new Command();
            mCommand1.mib = "RgbwBulbControl";
            mCommand1.var = "RedLumTarget";
            mCommand1.val = String.valueOf(mSelectedModeValue[0]);
            mCommandList.add(mCommand1);

            Command mCommand2 = new Command();
            mCommand2.mib = "RgbwBulbControl";
            mCommand2.var = "GreenLumTarget";
            mCommand2.val = String.valueOf(mSelectedModeValue[1]);
            mCommandList.add(mCommand2);

            Command mCommand3 = new Command();
            mCommand3.mib = "RgbwBulbControl";
            mCommand3.var = "BlueLumTarget";
            mCommand3.val = String.valueOf(mSelectedModeValue[2]);
            mCommandList.add(mCommand3);

            Command mCommand4 = new Command();
            mCommand4.mib = "RgbwBulbControl";
            mCommand4.var = "WhiteLumTarget";
            mCommand4.val = String.valueOf(mSelectedModeValue[3]);
            mCommandList.add(mCommand4);

            DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                @Override
                public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {

                }

                @Override
                public void setBatchMibVarFail() {

                }
            });
        }
    }

    /**
     * Sets the addressing used by every later write, then, when a device is given, loads its
     * stored levels onto the channel bars. This method sends nothing.
     */
    public void updateDeviceAndGroup(int type, String id, Device device) {
        mGroupAndDevicesType = type;
        mGroupAndDevicesId = id;
        // With a null device only the type and id change. The bars, labels and radios keep
        // whatever they showed for the previous target.
        if (device != null) {
            // Reads the stored targets with "0" passed as the default and turns each into a
            // rounded percent. For example, 255 gives 100, 200 gives 78.43, shown as 78, and 127
            // (sent for 50%) gives 49.8, shown as 50. A non-numeric value makes parseDouble throw
            // NumberFormatException before any bar changes.
            double red = (Double.parseDouble(device.getMibVar("RgbwBulbControl", "RedLumTarget", "0")) / 255.0) * 100;
            double green = (Double.parseDouble(device.getMibVar("RgbwBulbControl", "GreenLumTarget", "0")) / 255.0) * 100;
            double blue = (Double.parseDouble(device.getMibVar("RgbwBulbControl", "BlueLumTarget", "0")) / 255.0) * 100;
            double white = (Double.parseDouble(device.getMibVar("RgbwBulbControl", "WhiteLumTarget", "0")) / 255.0) * 100;
            // btn_radio_all is set selected and the channel radios cleared; the master slider is
            // not moved. The setProgress calls below only update labels, so loading a device sends
            // nothing back to it.
            btn_radio_all.setSelected(true);
            btn_radio_ch1.setSelected(false);
            btn_radio_ch2.setSelected(false);
            btn_radio_ch3.setSelected(false);
            btn_radio_ch4.setSelected(false);
            // Rounding here differs from the truncation in updateData. For example, 127 shows as
            // 50 here but as 49 after updateData, so the same stored level can place the bar one
            // step apart depending on which method loaded it.
            seekBar_ch1.setProgress((int) Math.round(red));
            seekBar_ch2.setProgress((int) Math.round(green));
            seekBar_ch3.setProgress((int) Math.round(blue));
            seekBar_ch4.setProgress((int) Math.round(white));
        }
    }
}
