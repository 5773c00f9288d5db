/*
 * Screen for choosing, editing, naming and sending light programs to one device, one group or the
 * all target. Each program is made of eight curves, two for each of the red, green, blue and white
 * channels. At creation it merges programs fetched through DeviceManager with eight bundled
 * presets read from raw CSV resources into mProgramList, then shows "Slow Acclimation" in
 * ProgramControlFragment. The device strip reports picks through onDevicesSelected, which sets the
 * target and may match the device's curves to a known program. Send transmits the edited program
 * directly when it equals a known one; otherwise it first asks for a name, saves the program, then
 * transmits it.
 */
package com.solrero.orphek;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldetec.lt_adapter.core.DeviceManager;
import com.meldetec.lt_adapter.data.Command;
import com.meldetec.lt_adapter.data.Program;
import com.solrero.orphek.fragment.DeviceAndGroupHListFragment;
import com.solrero.orphek.fragment.InputBoxDialogFragment;
import com.solrero.orphek.fragment.ProgramControlFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the callback for both the device/group strip and the naming dialog, so those fragments
 * drive the target and the save flow through this activity.
 */
public class ProgramActivity extends BaseFragmentActivity implements DeviceAndGroupHListFragment.DeviceAndGroupHListFragmentCallback, InputBoxDialogFragment.InputBoxDialogListener{
	private final static String TAG = "ProgramActivity";

	/**
	 * Both fragments are found by id in activity_program during onCreate, and the handlers below
	 * use them without null checks.
	 */
	private ProgramControlFragment mProgramControlFragment = null;
	private DeviceAndGroupHListFragment mDeviceAndGroupHListFragment = null;


	private TextView	mTextViewCh1;
	private TextView	mTextViewCh2;
	private TextView	mTextViewCh3;
	private TextView	mTextViewCh4;
	private ImageButton mBtnBack;

	private TextView mTextCloud;
	private TextView mTextPreSetProgram;
	private Button	mBtnSend;

	/**
	 * Program currently shown and edited. The send handler reads it back from the fragment first,
	 * so chart edits reach the device.
	 */
	public Program	     mSelectedProgram;
	public ArrayList<String>  mProgramNameList;
	/**
	 * Holds the bundled presets plus the device programs. It is searched by name, and by
	 * compareProgram when matching a selection or deciding whether to ask for a name.
	 */
	public ArrayList<Program>  mProgramList;
	/**
	 * Request code for ListActivity; onActivityResult acts only on results carrying this code.
	 */
	private static final int INTENT_CODE_LIST = 2;


    /**
     * Raw resource ids of the eight preset CSV files, chosen by display name in
     * getTxtProgramByProgramName.
     */
    private static int mShowAcclimationFile 	=	R.raw.program_1_slow_acclimation;
    private static int mIncreaseCoralGrowth 	=	R.raw.program_2_increased_coral_growth;
    private static int mCoralColor				=	R.raw.program_3_coral_color;
    private static int mMaintainingFastGrowth	=	R.raw.program_4_maintaining_fast_growth;
    private static int mCoralColorGrowth		=	R.raw.program_5_coral_color_growth;
    private static int mCoralFragging			=	R.raw.program_6_coral_fragging;
    private static int mRetailerShowroom 		= 	R.raw.program_7_retailer_showroom;
    private static int mLPSSothCorals			= 	R.raw.program_8_lps_soft_corals;

    /**
     * Current send target: a DeviceAndGroupHListFragment type constant plus a device or group id.
     * It starts as TYPE_ALL and changes only in onDevicesSelected.
     */
    private int	mGroupAndDevicesType;
    private String  mGroupAndDevicesId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_program);

        mProgramNameList = new ArrayList<String>();
        mProgramList = new ArrayList<Program>();
        // Must run before the lookup below, because the "Slow Acclimation" preset is found in
        // mProgramList, which this call fills.
        getProgramsFromDeviceAndTxt();

		mProgramControlFragment   = (ProgramControlFragment)getSupportFragmentManager().findFragmentById(R.id.frag_program_control);
		mDeviceAndGroupHListFragment = (DeviceAndGroupHListFragment)getSupportFragmentManager().findFragmentById(R.id.frag_hlist);


        // Highlights the all entry to match the TYPE_ALL default set next.
        mDeviceAndGroupHListFragment.setSelectedDevice("All");

        mGroupAndDevicesId = "";
        mGroupAndDevicesType = DeviceAndGroupHListFragment.TYPE_ALL;


        //init program

        mSelectedProgram = ProgramUnil.getProgramByProgramName("Slow Acclimation",mProgramList);
		mProgramControlFragment.setData(mSelectedProgram);
		// Channel 1 is selected in the fragment here, and its label is marked selected further
		// down, so both agree at start.
		mProgramControlFragment.updateSelectedChannel(1);

		//controllings
		mTextCloud = (TextView) findViewById(R.id.txt_cloud);
		mTextCloud.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Forwards the current target so the clouds screen acts on the same device, group
				// or all target.
				Intent intent = new Intent(ProgramActivity.this, CloudsActivity.class);
				intent.putExtra("type", mGroupAndDevicesType);
				intent.putExtra("deviceGroupId", mGroupAndDevicesId);
				Util.moveToActivity(ProgramActivity.this, intent);
			}
		});

		mTextPreSetProgram = (TextView)findViewById(R.id.txt_pre_set_program);
		mTextPreSetProgram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// These names must match the switch cases in getTxtProgramByProgramName exactly,
				// letter case included, or that lookup falls back to the default file.
				final String[] strings =  {"Slow Acclimation", "Increased Coral Growth", "Coral Color",
						"Maintaining Fast Growth", "Coral Color Growth", "Coral Fragging",
						"Retailer Showroom", "Lps Soft Corals" };
				final ArrayList<String> allProgramList = new ArrayList<String>(Arrays.asList(strings));
				final ArrayList<String> preSetProgranList = new ArrayList<String>(Arrays.asList(strings));

				// The list screen opens only from the success callback; on failure the click does
				// nothing. allProgramList gets the device program names appended after the
				// presets, while preSetProgranList keeps only the eight presets.
				DeviceManager.sharedInstance().getPrograms(new DeviceManager.GetProgramsCallback() {
					@Override
					public void getProgramsSuccess(List<Program> programs) {
						for (Program program : programs) {
							allProgramList.add(program.programName);
						}
						Intent intent = new Intent(ProgramActivity.this, ListActivity.class);
						intent.putStringArrayListExtra("preSetlist", preSetProgranList);
						intent.putStringArrayListExtra("allList", allProgramList);
						intent.putExtra("title", "Choose a program");

						// The chosen or deleted name comes back in onActivityResult under this
						// request code.
						Util.moveToActivityForResult(ProgramActivity.this, intent, INTENT_CODE_LIST);
					}

					@Override
					public void getProgramsFail() {

					}
				});



			}
		});


		mBtnBack = (ImageButton)findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ProgramActivity.this.onBackPressed();
			}
		});

		//channel switch
		mTextViewCh1 = (TextView)findViewById(R.id.txt_ch1);
		mTextViewCh2 = (TextView)findViewById(R.id.txt_ch2);
		mTextViewCh3 = (TextView)findViewById(R.id.txt_ch3);
		mTextViewCh4 = (TextView)findViewById(R.id.txt_ch4);
		mTextViewCh1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The four channel labels behave like a radio group: exactly one is selected, and
				// its 1-based number goes to the fragment.
				mTextViewCh1.setSelected(true);
				mTextViewCh2.setSelected(false);
				mTextViewCh3.setSelected(false);
				mTextViewCh4.setSelected(false);
				mProgramControlFragment.updateSelectedChannel(1);
			}
		});
		mTextViewCh2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTextViewCh1.setSelected(false);
				mTextViewCh2.setSelected(true);
				mTextViewCh3.setSelected(false);
				mTextViewCh4.setSelected(false);
				mProgramControlFragment.updateSelectedChannel(2);
			}
		});
		mTextViewCh3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTextViewCh1.setSelected(false);
				mTextViewCh2.setSelected(false);
				mTextViewCh3.setSelected(true);
				mTextViewCh4.setSelected(false);
				mProgramControlFragment.updateSelectedChannel(3);
			}
		});
		mTextViewCh4.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTextViewCh1.setSelected(false);
				mTextViewCh2.setSelected(false);
				mTextViewCh3.setSelected(false);
				mTextViewCh4.setSelected(true);
				mProgramControlFragment.updateSelectedChannel(4);
			}
		});
		mTextViewCh1.setSelected(true);



		//send
		mBtnSend = (Button) findViewById(R.id.btn_quick_set_send);
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Pulls the edited program from the fragment first, so the comparison and the send
                // both use the chart's current curves.
                mSelectedProgram = mProgramControlFragment.getProgram();
				// A program that compareProgram finds in the list is sent as is. An unknown one
				// must be named first, and sending then happens in onDialogPositiveClick.
				if (isExistInProgramList()){
					sendDataToDeviceAndGroup();
				}else{
					InputBoxDialogFragment dialog = new InputBoxDialogFragment();
					dialog.updateDialog("nameProgram", "Please name the program", "");
					dialog.show(getFragmentManager(), "InputBoxDialogFragment");
				}


			}
		});
	}



	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-pushes the selection each time the screen comes back to the front, for example after
		// CloudsActivity.
		mProgramControlFragment.setData(mSelectedProgram);

	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == INTENT_CODE_LIST) {
            	// The "type" extra chooses between selecting and deleting; "selectedMode" carries
            	// the program name in both cases.
            	if (ListActivity.action_select_program.equals(data.getExtras().getString("type"))) {
					mSelectedProgram = ProgramUnil.getProgramByProgramName(data.getExtras().getString("selectedMode"), mProgramList);
					mProgramControlFragment.setData(mSelectedProgram);
					mProgramControlFragment.openChart();
					// Also relabels the pre-set button with the chosen name.
					mTextPreSetProgram.setText(data.getExtras().getString("selectedMode"));
				}

				if (ListActivity.action_delete_program.equals(data.getExtras().getString("type"))) {
					Program deleteProgram = ProgramUnil.getProgramByProgramName(data.getExtras().getString("selectedMode"), mProgramList);
                    deleteProgram(deleteProgram);
				}
            }

        }
    }

    /**
     * The local lists change only after DeviceManager reports success; on failure they stay as
     * they are. The success branch works on the callback's own Program argument, which shadows the
     * parameter.
     */
    private void deleteProgram(final Program program) {
        DeviceManager.sharedInstance().deleteProgram(program, new DeviceManager.DeleteProgramCallback() {
            @Override
            public void deleteProgramSuccess(Program program) {
				// List.remove(Object) removes the first element equal to the argument; the name
				// list likewise drops only the first matching string.
				mProgramList.remove(program);
				mProgramNameList.remove(program.programName);
                // Sync program list
                DeviceManager.sharedInstance().getPrograms(null);
            }

            @Override
            public void deleteProgramFail() {

            }
        });
    }

	/**
	 * Stores the program through DeviceManager and then asks for a fresh program list. The local
	 * mProgramList is not touched here; onDialogPositiveClick adds the program itself.
	 */
	private void saveProgram(final Program program) {
		if (program.programName  == "") {
			program.programName = ProgramUnil.unknownProgramName;
		}

		DeviceManager.sharedInstance().setProgram(program, new DeviceManager.SetProgramCallback() {
			@Override
			public void setProgramSuccess(Program p) {
				// Sync program data list
				DeviceManager.sharedInstance().getPrograms(null);
			}

			@Override
			public void setProgramFail() {

			}
		});
	}

	/**
	 * Splits on space-comma-space: "A , B" gives [A, B], while "A,B" stays a single element.
	 */
	private List<String>  stringToList(String programList) {
   		List<String> list = new ArrayList<String>(Arrays.asList(programList.split(" , ")));
  		return list;
	}

	/**
	 * Joins with a bare comma: [A, B] gives "A,B".
	 */
	private String listToString(List<String> programList) {
		String programString = TextUtils.join(",", programList);
		return programString;
	}

	/**
	 * Returns true when any stored program matches mSelectedProgram by compareProgram. It scans
	 * the whole list without stopping early.
	 */
	private boolean isExistInProgramList() {
     	boolean isExist = false;
     	for (Program program : mProgramList) {
            if (program.compareProgram(mSelectedProgram)) {
				 isExist = true;
			}
		}
	     return isExist;
	}

	private void sendDataToDeviceAndGroup() {

		// At most one of the three type branches runs; any other type sends nothing. Each branch
		// builds the same nine commands in the same order: RedMode set to "0" under RgbwWorkMode,
		// then curve 0 and curve 1 for red, green, blue and white as hex strings.
		if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE) {

			final ArrayList<Command> mCommandList = new ArrayList<>();

			//mode setting
			Command cmd = new Command();
			cmd.device = mGroupAndDevicesId;
			cmd.mib = "RgbwWorkMode";
			cmd.var = "RedMode";
			cmd.val = "0";
			mCommandList.add(cmd);


			Command cmd1 = new Command();
			cmd1.device = mGroupAndDevicesId;
			cmd1.mib = "RgbwCurves";
			cmd1.var = "RedCurve0";
			cmd1.val = mSelectedProgram.redCurve0.toHexString();
			mCommandList.add(cmd1);

			Command cmd2 = new Command();
			cmd2.device = mGroupAndDevicesId;
			cmd2.mib = "RgbwCurves";
			cmd2.var = "RedCurve1";
			cmd2.val = mSelectedProgram.redCurve1.toHexString();
			mCommandList.add(cmd2);


			Command cmd3 = new Command();
			cmd3.device = mGroupAndDevicesId;
			cmd3.mib = "RgbwCurves";
			cmd3.var = "GreenCurve0";
			cmd3.val = mSelectedProgram.greenCurve0.toHexString();
			mCommandList.add(cmd3);


			Command cmd4 = new Command();
			cmd4.device = mGroupAndDevicesId;
			cmd4.mib = "RgbwCurves";
			cmd4.var = "GreenCurve1";
			cmd4.val = mSelectedProgram.greenCurve1.toHexString();
			mCommandList.add(cmd4);


			Command cmd5 = new Command();
			cmd5.device = mGroupAndDevicesId;
			cmd5.mib = "RgbwCurves";
			cmd5.var = "BlueCurve0";
			cmd5.val = mSelectedProgram.blueCurve0.toHexString();
			mCommandList.add(cmd5);


			Command cmd6 = new Command();
			cmd6.device = mGroupAndDevicesId;
			cmd6.mib = "RgbwCurves";
			cmd6.var = "BlueCurve1";
			cmd6.val = mSelectedProgram.blueCurve1.toHexString();
			mCommandList.add(cmd6);


			Command cmd7 = new Command();
			cmd7.device = mGroupAndDevicesId;
			cmd7.mib = "RgbwCurves";
			cmd7.var = "WhiteCurve0";
			cmd7.val = mSelectedProgram.whiteCurve0.toHexString();
			mCommandList.add(cmd7);


			Command cmd8 = new Command();
			cmd8.device = mGroupAndDevicesId;
			cmd8.mib = "RgbwCurves";
			cmd8.var = "WhiteCurve1";
			cmd8.val = mSelectedProgram.whiteCurve1.toHexString();
			mCommandList.add(cmd8);

			// runOnUiThread makes the sent message appear on the UI thread, whichever thread the
			// callback arrives on. A failure shows nothing.
			DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
				@Override
				public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Util.showCommandSentMsg(ProgramActivity.this);
						}
					});
				}

				@Override
				public void setBatchMibVarFail() {

				}
			});

		}

		// Same nine commands, addressed through the group field instead of the device field and
		// sent with the group variant of the batch call.
		if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP) {
			final ArrayList<Command> mCommandList = new ArrayList<>();

			//mode setting

			Command mCommand0 = new Command();
			mCommand0.group = mGroupAndDevicesId;
			mCommand0.mib = "RgbwWorkMode";
			mCommand0.var = "RedMode";
			mCommand0.val = "0";
			mCommandList.add(mCommand0);

			Command mCommand1 = new Command();
			mCommand1.group = mGroupAndDevicesId;
			mCommand1.mib = "RgbwCurves";
			mCommand1.var = "RedCurve0";
			mCommand1.val = mSelectedProgram.redCurve0.toHexString();
			mCommandList.add(mCommand1);

			Command mCommand2 = new Command();
			mCommand2.group = mGroupAndDevicesId;
			mCommand2.mib = "RgbwCurves";
			mCommand2.var = "RedCurve1";
			mCommand2.val = mSelectedProgram.redCurve1.toHexString();
			mCommandList.add(mCommand2);

			Command mCommand3 = new Command();
			mCommand3.group = mGroupAndDevicesId;
			mCommand3.mib = "RgbwCurves";
			mCommand3.var = "GreenCurve0";
			mCommand3.val = mSelectedProgram.greenCurve0.toHexString();
			mCommandList.add(mCommand3);

			Command mCommand4 = new Command();
			mCommand4.group = mGroupAndDevicesId;
			mCommand4.mib = "RgbwCurves";
			mCommand4.var = "GreenCurve1";
			mCommand4.val = mSelectedProgram.greenCurve1.toHexString();
			mCommandList.add(mCommand4);

			Command mCommand5 = new Command();
			mCommand5.group = mGroupAndDevicesId;
			mCommand5.mib = "RgbwCurves";
			mCommand5.var = "BlueCurve0";
			mCommand5.val = mSelectedProgram.blueCurve0.toHexString();
			mCommandList.add(mCommand5);

			Command mCommand6 = new Command();
			mCommand6.group = mGroupAndDevicesId;
			mCommand6.mib = "RgbwCurves";
			mCommand6.var = "BlueCurve1";
			mCommand6.val = mSelectedProgram.blueCurve1.toHexString();
			mCommandList.add(mCommand6);

			Command mCommand7 = new Command();
			mCommand7.group = mGroupAndDevicesId;
			mCommand7.mib = "RgbwCurves";
			mCommand7.var = "WhiteCurve0";
			mCommand7.val = mSelectedProgram.whiteCurve0.toHexString();
			mCommandList.add(mCommand7);

			Command mCommand8 = new Command();
			mCommand8.group = mGroupAndDevicesId;
			mCommand8.mib = "RgbwCurves";
			mCommand8.var = "WhiteCurve1";
			mCommand8.val = mSelectedProgram.whiteCurve1.toHexString();
			mCommandList.add(mCommand8);

			DeviceManager.sharedInstance().setBatchMibVarByGroup(mCommandList, new DeviceManager.SetBatchMibVarByGroupCallback() {
				@Override
				public void setBatchMibVarByGroupSuccess(ArrayList<Command> commandArrayList) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Util.showCommandSentMsg(ProgramActivity.this);
						}
					});
				}

				@Override
				public void setBatchMibVarByGroupFail() {

				}
			});
		}

		// Same nine commands with the device field left empty, sent with the same batch call as
		// the single-device branch.
		if (mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL) {
			final ArrayList<Command> mCommandList = new ArrayList<>();

			//mode setting
			Command mCommand0 = new Command();
			mCommand0.device = "";
			mCommand0.mib = "RgbwWorkMode";
			mCommand0.var = "RedMode";
			mCommand0.val = "0";
			mCommandList.add(mCommand0);

			Command mCommand1 = new Command();
			mCommand1.device = "";
			mCommand1.mib = "RgbwCurves";
			mCommand1.var = "RedCurve0";
			mCommand1.val = mSelectedProgram.redCurve0.toHexString();
			mCommandList.add(mCommand1);

			Command mCommand2 = new Command();
			mCommand2.device = "";
			mCommand2.mib = "RgbwCurves";
			mCommand2.var = "RedCurve1";
			mCommand2.val = mSelectedProgram.redCurve1.toHexString();
			mCommandList.add(mCommand2);

			Command mCommand3 = new Command();
			mCommand3.device = "";
			mCommand3.mib = "RgbwCurves";
			mCommand3.var = "GreenCurve0";
			mCommand3.val = mSelectedProgram.greenCurve0.toHexString();
			mCommandList.add(mCommand3);

			Command mCommand4 = new Command();
			mCommand4.device = "";
			mCommand4.mib = "RgbwCurves";
			mCommand4.var = "GreenCurve1";
			mCommand4.val = mSelectedProgram.greenCurve1.toHexString();
			mCommandList.add(mCommand4);

			Command mCommand5 = new Command();
			mCommand5.device = "";
			mCommand5.mib = "RgbwCurves";
			mCommand5.var = "BlueCurve0";
			mCommand5.val = mSelectedProgram.blueCurve0.toHexString();
			mCommandList.add(mCommand5);

			Command mCommand6 = new Command();
			mCommand6.device = "";
			mCommand6.mib = "RgbwCurves";
			mCommand6.var = "BlueCurve1";
			mCommand6.val = mSelectedProgram.blueCurve1.toHexString();
			mCommandList.add(mCommand6);

			Command mCommand7 = new Command();
			mCommand7.device = "";
			mCommand7.mib = "RgbwCurves";
			mCommand7.var = "WhiteCurve0";
			mCommand7.val = mSelectedProgram.whiteCurve0.toHexString();
			mCommandList.add(mCommand7);

			Command mCommand8 = new Command();
			mCommand8.device = "";
			mCommand8.mib = "RgbwCurves";
			mCommand8.var = "WhiteCurve1";
			mCommand8.val = mSelectedProgram.whiteCurve1.toHexString();
			mCommandList.add(mCommand8);


			DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
				@Override
				public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Util.showCommandSentMsg(ProgramActivity.this);
						}
					});
				}

				@Override
				public void setBatchMibVarFail() {

				}
			});
		}
	}

	@Override
	public void onDevicesSelected(final DeviceAndGroupHListFragment.ViewHolder viewHolder) {
	    // The target is stored first, so later sends and updateDevices use the new selection.
	    mGroupAndDevicesId = viewHolder.id;
        mGroupAndDevicesType = viewHolder.type;
        mDeviceAndGroupHListFragment.setSelectedDevice(viewHolder.name);

		// Only a device entry carries device data. Groups and the all entry skip matching and keep
		// the current program.
		if (viewHolder.device != null) {
			Program newProgram = new Program();

			// Rebuilds the device's current curves, with "0" as the fallback for a missing
			// variable, to check whether the device runs a known program.
			newProgram.redCurve0 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "RedCurve0", "0"));
			newProgram.redCurve1 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "RedCurve1", "0"));

			newProgram.greenCurve0 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "GreenCurve0", "0"));
			newProgram.greenCurve1 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "GreenCurve1", "0"));

			newProgram.blueCurve0 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "BlueCurve0", "0"));
			newProgram.blueCurve1 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "BlueCurve1", "0"));

			newProgram.whiteCurve0 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "WhiteCurve0", "0"));
			newProgram.whiteCurve1 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "WhiteCurve1", "0"));

			// Every match updates the view, so when several programs are equal the last one in
			// mProgramList wins. With no match the current selection stays.
			for (Program prog : mProgramList) {
				if (prog.compareProgram(newProgram)) {
					mSelectedProgram = prog;
					mTextPreSetProgram.setText(prog.programName);
					mProgramControlFragment.setData(prog);
					mProgramControlFragment.openChart();
				}
			}
		}

		// Runs for every kind of selection, so the fragment always learns the new target.
		mProgramControlFragment.updateDevices(mGroupAndDevicesType, mGroupAndDevicesId);
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog,String inputTxt) {
		// Empty input becomes "Unnamed Program", so the name passed to saveProgram is never empty
		// from here.
		mSelectedProgram.programName = inputTxt.length() > 0 ? inputTxt : "Unnamed Program";
		saveProgram(mSelectedProgram);
		mTextPreSetProgram.setText(mSelectedProgram.programName);
		// Adding the program locally lets a later send with the same curves skip the naming
		// prompt, because isExistInProgramList will then find it.
		mProgramList.add(mSelectedProgram);
		sendDataToDeviceAndGroup();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		//do nothing
	}

	/**
	 * Maps a display name to its bundled CSV resource; any other name reads the Slow Acclimation
	 * file. Each line becomes one row via ProgramUnil.crunchifyCSVtoArrayList, and the rows plus
	 * the requested name go to ProgramUnil.dataArrayToProgram.
	 */
	public Program getTxtProgramByProgramName(String name) {
        StringBuffer buffer = new StringBuffer();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream is;

        switch (name) {
            case "Slow Acclimation":
                is = getResources().openRawResource(mShowAcclimationFile);
                break;
            case "Increased Coral Growth":
                is = getResources().openRawResource(mIncreaseCoralGrowth);
                break;
            case "Coral Color":
                is = getResources().openRawResource(mCoralColor);
                break;
            case "Maintaining Fast Growth":
                is = getResources().openRawResource(mMaintainingFastGrowth);
                break;
            case "Coral Color Growth":
                is = getResources().openRawResource(mCoralColorGrowth);
                break;
            case "Coral Fragging":
                is = getResources().openRawResource(mCoralFragging);
                break;
            case "Retailer Showroom":
                is = getResources().openRawResource(mRetailerShowroom);
                break;
            case "Lps Soft Corals":
                is = getResources().openRawResource(mLPSSothCorals);
                break;
            default:
                is = getResources().openRawResource(mShowAcclimationFile);
                break;
        }

        // InputStreamReader without a charset decodes with the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        ArrayList<ArrayList<String>> mProgramDataArray = new ArrayList<ArrayList<String>>();

        if (is != null) {
            try {
                String data = "";
                while ((data = reader.readLine()) != null) {
                    ArrayList<String> program = ProgramUnil.crunchifyCSVtoArrayList(data);
                    mProgramDataArray.add(program);
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ProgramUnil.dataArrayToProgram(mProgramDataArray, name);
    }

	/**
	 * Fills both lists from two sources: the DeviceManager programs and the eight presets. The
	 * callback writes into the same list objects assigned to the fields below, so device programs
	 * land in mProgramNameList and mProgramList whenever it reports.
	 */
	public  void getProgramsFromDeviceAndTxt() {

		final String[] strings =  {"Slow Acclimation", "Increased Coral Growth", "Coral Color",
				"Maintaining Fast Growth", "Coral Color Growth", "Coral Fragging",
				"Retailer Showroom", "Lps Soft Corals" };
		final ArrayList<String>  stringListLocal =  new ArrayList<String>(Arrays.asList(strings));
		final ArrayList<Program> programListLocal = new ArrayList<Program>();

		DeviceManager.sharedInstance().getPrograms(new DeviceManager.GetProgramsCallback() {
			@Override
			public void getProgramsSuccess(List<Program> programs) {
				for (Program program : programs) {
					stringListLocal.add(program.programName);
					programListLocal.add(program);
				}
			}

			@Override
			public void getProgramsFail() {

			}
		});

		mProgramNameList  = stringListLocal;
		mProgramList      = programListLocal;

		// For each name, the matching preset file is loaded and added unless a program with the
		// same name is already listed. For example, a device program already named "Coral Color"
		// keeps the bundled one out, and a device-only name reads the default file.
		for (String name : mProgramNameList) {
			boolean isExist = false;
			for (Program program :mProgramList) {
				// The resource is parsed once for each stored program here and once more on
				// insert. A list of n programs can therefore read the file up to n+1 times for
				// each name.
				if (program.programName.equals(getTxtProgramByProgramName(name).programName)){
					isExist = true;
				}
			}
			if (!isExist) {
				mProgramList.add(getTxtProgramByProgramName(name));
			}
		}

	}
}
