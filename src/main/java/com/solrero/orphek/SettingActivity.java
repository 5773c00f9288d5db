/*
 * A settings screen whose rows each start a separate flow against the shared DeviceManager
 * singleton. The Wi-Fi row fetches a network list, lets the user pick one, asks for its password
 * and sends it. Other rows set the device clock from an HHMM entry, refresh the device list
 * through DeviceListFragment, confirm and then allow adding a new device, manage saved gateway
 * IDs, and open the group screen. Gateway IDs persist as one comma-joined string under
 * "gateway_id" in the private "setting" SharedPreferences, which both the add dialog and
 * GatewayListViewAdapter read and rewrite. Dialog work inside DeviceManager callbacks goes through
 * runOnUiThread, which runs at once on the main thread and otherwise posts there, so it works on
 * whichever thread the callback arrives.
 */
package com.solrero.orphek;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.meldetec.lt_adapter.core.LongtoothManager;
import com.meldetec.lt_adapter.data.Command;
import com.meldetec.lt_adapter.data.Wifi;
import com.solrero.orphek.fragment.DeviceListFragment;
import com.solrero.orphek.fragment.InputBoxDialogFragment;
import com.solrero.orphek.fragment.InputDialogFragment;
import com.solrero.orphek.fragment.MessageDialogFragment;
import com.solrero.orphek.fragment.SettingControlFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity is the SetMibVarCallback for the clock write, so the result of that write comes
 * back to setMibVarSuccess below.
 */
public class SettingActivity extends BaseFragmentActivity implements InputBoxDialogFragment.InputBoxDialogListener, DeviceManager.SetMibVarCallback{
    private static final String TAG = SettingActivity.class.getSimpleName();
    private SettingControlFragment mSettingControlFragment = null;
    DeviceListFragment mFragment = null;
    private TextView txt_setting_set_time, txt_setting_search, txt_setting_add_light, txt_setting_set_wifi, txt_setting_gateway, txt_setting_group;
    private ImageButton btn_back;
    private RelativeLayout mLayoutGateway = null;
    /**
     * Holds the spinner from the latest Wi-Fi row tap; each tap replaces it, and both result paths
     * of getWifis dismiss it.
     */
    private ProgressDialog loadingIndicator = null;

    /**
     * Shows a password dialog for the chosen network. A non-empty entry is stored on the given
     * Wifi object and sent with setWifi; an empty entry only shows a failure alert.
     */
    protected void promptForPassword(final Wifi wifi){
            // Bundle for InputDialogFrament
            Bundle bundle = new Bundle();
            bundle.putString("title", "Enter password for your network: " + wifi.ssid);
            bundle.putString("description", "Please ensure your password is correct.");
            bundle.putString("btn_positive",getString(R.string.msg_ok));
            bundle.putString("btn_negative",getString(R.string.msg_cancel));
        bundle.putInt("message_type", 1);

            // To get an Instance of InputDialogFragment and set callback interface
            InputDialogFragment fragment = InputDialogFragment.getInstance(bundle,
                    new InputDialogFragment.InputDialogFragmentCallback() {
                        @Override
                        public void onClickPositiveButton(InputDialogFragment inputDialogFragment,
                                                          DialogInterface dialog, EditText editText, int checkedIndex) {


                            try {
                                String pw = editText.getText().toString();

                                // Only an empty string is refused; an entry of spaces has length
                                // above zero and is sent as the password.
                                if(pw.length() > 0){
                                    // This writes to the Wifi object handed in, the same instance
                                    // taken from the list given to getWifisSuccess.
                                    wifi.password = pw;
                                    DeviceManager.sharedInstance().setWifi(wifi, new DeviceManager.SetWifiCallback() {
                                        @Override
                                        public void setWifiSuccess(Wifi wifi) {
                                            // The saved-setting alert is built on the UI thread
                                            // because the callback may not arrive there.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder alert  = new AlertDialog.Builder(SettingActivity.this);
                                                    alert.setTitle("Setting saved.");
                                                    alert.setMessage("Unplug the network cable to start using wireless connection. If you are unable to connect wirelessly, you can always plug-in the cable again for reconfigurations.");
                                                    alert.setPositiveButton("OK", null);
                                                    alert.show();
                                                }
                                            });
                                        }

                                        @Override
                                        public void setWifiFail() {

                                        }
                                    });
                                }else{
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder alert  = new AlertDialog.Builder(SettingActivity.this);
                                            alert.setTitle("Fail");
                                            alert.setMessage("Empty password not allowed.");
                                            alert.setPositiveButton("OK", null);
                                            alert.show();
                                        }
                                    });
                                }
                            } catch (Exception ex){}
                        }

                        @Override
                        public void onClickNegativeButton(InputDialogFragment inputDialogFragment,
                                                          DialogInterface dialog, EditText editText, int checkedIndex) {
                        }
                    });
            fragment.show(getSupportFragmentManager(), "inputdialog");
    }

    /**
     * Posts the dismissal to the UI thread so callbacks on any thread can call it. The null check
     * skips dismissal when no indicator was ever created.
     */
    protected void dismissProgressDialog(final  ProgressDialog progress){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null)
                progress.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The fragment in frag_setting_control is cast to DeviceListFragment; the search row
        // depends on this cast to reach its cache refresh.
        mFragment = (DeviceListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_setting_control);
        txt_setting_set_time = (TextView) findViewById(R.id.txt_setting_set_time);
        txt_setting_group = (TextView)findViewById(R.id.txt_setting_group);
        txt_setting_gateway = (TextView) findViewById(R.id.txt_setting_gateway);
        txt_setting_search  = (TextView)findViewById(R.id.txt_setting_search);
        txt_setting_add_light = (TextView) findViewById(R.id.txt_setting_add_light);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        txt_setting_set_wifi = (TextView) findViewById(R.id.txt_set_wifi);
        txt_setting_set_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indeterminate spinner is shown before the request starts and stays up until
                // either getWifisSuccess or getWifisFail dismisses it.
                loadingIndicator = ProgressDialog.show(SettingActivity.this, "", "Getting Wi-Fi networks...", true);
                DeviceManager.sharedInstance().getWifis(new DeviceManager.GetWifisCallback() {
                    @Override
                    public void getWifisSuccess(final List<Wifi> wifis) {
                        dismissProgressDialog(loadingIndicator);
                        // Names are collected in list order, so the index the dialog reports maps
                        // straight back to a Wifi. With wifis [A, B], tapping the second row gives
                        // which = 1 and wifis.get(1) is B.
                        ArrayList<String> wifiNames = new ArrayList<>();
                        for(Wifi wifi : wifis){
                            wifiNames.add(wifi.ssid);
                        }
                        // setItems takes a CharSequence array, hence the conversion from the list.
                        final CharSequence[] wifiSeq = wifiNames.toArray(new CharSequence[wifiNames.size()]);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                                builder.setTitle("Select a network you wish to connect:");
                                builder.setItems(wifiSeq, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Wifi wifi = wifis.get(which);
                                        promptForPassword(wifi);
                                    }
                                });
                                builder.show();
                            }
                        });
                    }

                    @Override
                    public void getWifisFail() {
                        dismissProgressDialog(loadingIndicator);
                    }
                });

            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        txt_setting_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refreshes the device list held by the fragment found in onCreate.
                mFragment.getUpdateDeviesCache();
            }
        });

        txt_setting_set_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bundle for InputDialogFrament
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.setting_settime_title));
                bundle.putString("description", getString(R.string.setting_settime_description));
                bundle.putString("btn_positive",getString(R.string.msg_ok));
                bundle.putString("btn_negative",getString(R.string.msg_cancel));
                bundle.putInt("message_type", 2);

                // To get an Instance of InputDialogFragment and set callback interface
                InputDialogFragment fragment = InputDialogFragment.getInstance(bundle,
                        new InputDialogFragment.InputDialogFragmentCallback() {
                            @Override
                            public void onClickPositiveButton(InputDialogFragment inputDialogFragment,
                                                              DialogInterface dialog, EditText editText, int checkedIndex) {
                                try {

                                    // Input is HHMM; convert to seconds of the day
                                    String txt = editText.getText().toString();
                                    // A non-numeric entry throws NumberFormatException here, which
                                    // the empty catch absorbs, so nothing is sent.
                                    int time = Integer.parseInt(txt);
                                    // The last two digits are minutes and the rest are hours.
                                    // Entry "0930" parses to 930, giving hh 9 and mm 30, so val =
                                    // 9*3600 + 30*60 = 34200 seconds.
                                    int hh = time/100;
                                    int mm = time%100;
                                    int val = hh*60*60 + mm*60;

                                    // The seconds are sent as a decimal string with an empty first
                                    // argument. Passing this activity as the callback routes
                                    // success to setMibVarSuccess.
                                    DeviceManager.sharedInstance().setMibVar("", "RgbwCurrentTime", "CurrentTime", String.valueOf(val), SettingActivity.this);
                                } catch (Exception ex){}
                            }
                            @Override
                            public void onClickNegativeButton(InputDialogFragment inputDialogFragment,
                                                              DialogInterface dialog, EditText editText, int checkedIndex) {
                            }
                        });
                fragment.show(getSupportFragmentManager(), "inputdialog");
            }
        });

        txt_setting_add_light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryAllowNewDevice();
            }
        });
        txt_setting_gateway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the gateway overlay. Its list and add button are rewired on every tap,
                // replacing the previous adapter and listeners.
                mLayoutGateway.setVisibility(View.VISIBLE);
                SharedPreferences storage = getSharedPreferences("setting", MODE_PRIVATE);
                String idsStr = storage.getString("gateway_id", "");
                // "".split(",") yields one empty element, so an empty stored string gives [""].
                // The check below clears it to an empty list. The copy into an ArrayList is needed
                // because Arrays.asList is fixed-size and cannot be cleared.
                List<String> ids = new ArrayList<>(Arrays.asList(idsStr.split(",")));
                if (ids.get(0).length()==0)
                    ids.clear();
                final GatewayListViewAdapter adapter = new GatewayListViewAdapter(SettingActivity.this, ids);
                ListView listView = (ListView) mLayoutGateway.findViewById(R.id.list_gateway);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Tapping a row connects to that gateway ID, calls setUser with null, and
                        // hides the overlay.
                        String gatewayId = adapter.getItem(position);
                        DeviceManager.sharedInstance().connectWithId(gatewayId, null);
                        DeviceManager.sharedInstance().setUser(null);
                        mLayoutGateway.setVisibility(View.GONE);
                    }
                });

                mLayoutGateway.findViewById(R.id.btn_gateway_add).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Bundle for InputDialogFrament
                        Bundle bundle = new Bundle();
                        bundle.putString("title", getString(R.string.setting_gateway_id));
                        bundle.putString("btn_positive",getString(R.string.msg_ok));
                        bundle.putString("btn_negative",getString(R.string.msg_cancel));

                        // To get an Instance of InputDialogFragment and set callback interface
                        InputDialogFragment fragment = InputDialogFragment.getInstance(bundle,
                                new InputDialogFragment.InputDialogFragmentCallback() {
                                    @Override
                                    public void onClickPositiveButton(InputDialogFragment inputDialogFragment,
                                                                      DialogInterface dialog, EditText editText, int checkedIndex) {

                                        String txt  = editText.getText().toString();
                                        // toString never returns null, so only the length test
                                        // decides. A blank entry does nothing and the overlay
                                        // stays open.
                                        if (txt!=null && txt.length()>0) {
                                            // The connection is attempted before the ID is saved,
                                            // and it is attempted even when the ID is already
                                            // stored.
                                            DeviceManager.sharedInstance().connectWithId(txt, null);
                                            SharedPreferences storage = getSharedPreferences("setting", MODE_PRIVATE);
                                            String idsStr = storage.getString("gateway_id", "");
                                            // An ID is appended only if it is not already in the
                                            // list, and a comma is added only when something is
                                            // already stored. With "a,b" stored, entering "c"
                                            // saves "a,b,c", entering "b" leaves "a,b", and with
                                            // nothing stored entering "a" saves "a".
                                            if (!Arrays.asList(idsStr.split(",")).contains(txt)) {
                                                if (idsStr.length()>0)
                                                    idsStr += ",";
                                                idsStr += txt;
                                            }

                                            SharedPreferences.Editor editor = storage.edit();
                                            editor.putString("gateway_id", idsStr);
                                            // commit writes synchronously. The open list's adapter
                                            // is not updated, but the overlay is hidden here, so
                                            // the next open rebuilds the list from storage.
                                            editor.commit();
                                            mLayoutGateway.setVisibility(View.GONE);
                                        }
                                    }
                                    @Override
                                    public void onClickNegativeButton(InputDialogFragment inputDialogFragment,
                                                                      DialogInterface dialog, EditText editText, int checkedIndex) {
                                    }
                                });
                        fragment.show(getSupportFragmentManager(), "inputdialog");


                    }
                });
            }
        });

        txt_setting_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, GroupActivity.class);
                // Opens GroupActivity through Util.moveToActivity, which clears activities above
                // it and skips the animation.
                Util.moveToActivity(SettingActivity.this, intent);
            }
        });
        // The gateway click listener reads this field only when tapped, after onCreate has
        // assigned it here. The overlay starts hidden, and a tap on its background hides it again.
        mLayoutGateway = (RelativeLayout) findViewById(R.id.layout_gateway);
        mLayoutGateway.setVisibility(View.GONE);
        mLayoutGateway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayoutGateway.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks for confirmation with the refresh-cache warning, and only on the positive button calls
     * allowAddDevice. Either result is reported on the UI thread as a message dialog. The cancel
     * listener is null, so cancelling does nothing else.
     */
    protected void tryAllowNewDevice()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceManager.sharedInstance().showDialog(SettingActivity.this,
                        getString(R.string.setting_refresh_cache_warning_title),
                        getString(R.string.setting_refresh_cache_warning_msg),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                DeviceManager.sharedInstance().allowAddDevice(new DeviceManager.AllowAddDeviceCallback() {
                                    @Override
                                    public void allowAddDeviceSuccess() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DeviceManager.sharedInstance().showMsg(SettingActivity.this,
                                                        getResources().getString(R.string.msg_command_sent));
                                            }
                                        });
                                    }

                                    @Override
                                    public void allowAddDeviceFail() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DeviceManager.sharedInstance().showMsg(SettingActivity.this,
                                                        getResources().getString(R.string.error_msg));
                                            }
                                        });
                                    }
                                });
                            }
                        },null);
            }
        });

    }

    /**
     * An inner class, so it uses the enclosing activity's getSharedPreferences and runOnUiThread.
     * It keeps its own copy of the gateway IDs, and each removal rewrites the stored "gateway_id"
     * string from that copy.
     */
    public class GatewayListViewAdapter extends BaseAdapter {
        private Context mContext = null;
        private List<String> mStrings = new ArrayList<>();

        public GatewayListViewAdapter(Context context, List<String> strings) {
            mContext = context;
            // The list is copied, so removals here do not change the caller's list.
            mStrings = new ArrayList<>(strings);
        }

        /**
         * Replaces the rows with a copy of the given list and redraws; nothing in this document
         * calls it.
         */
        public void setData(List<String> strings) {
            mStrings = new ArrayList<>(strings);
            notifyDataSetChanged();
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
         * Joins the IDs with commas and no trailing comma: [a, b] becomes "a,b", and an empty list
         * becomes "", which the gateway row reads back as no gateways. The commit is synchronous,
         * and the redraw is posted to the UI thread.
         */
        public void saveData() {
            String ids = "";
            for (int i=0; i<mStrings.size(); i++)
            {
                ids += mStrings.get(i);
                if (i<mStrings.size()-1)
                    ids += ",";
            }

            SharedPreferences storage = getSharedPreferences("setting", MODE_PRIVATE);
            SharedPreferences.Editor editor = storage.edit();
            editor.putString("gateway_id", ids);
            editor.commit();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });


        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View rowView = convertView;
            if(rowView == null){
                // A recycled row is reused; a new row is inflated only when none is passed in.
                rowView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_gateway, viewGroup, false);
            }
            final String id = getItem(position);
            TextView txtString = (TextView) rowView.findViewById(R.id.txt_string);
            txtString.setText(id);

            // Highlight the currently connected gateway
            rowView.setBackgroundColor(Color.TRANSPARENT);
            // The row is set transparent before this test because recycled rows keep their old
            // colour. The row whose ID equals LongtoothManager's otherId is painted blue.
            if (id.equals(LongtoothManager.sharedInstance(). otherId))
                rowView.setBackgroundColor(Color.BLUE);

            ImageButton btnRemove = (ImageButton) rowView.findViewById(R.id.btn_remove);

            // Each bind sets a new click listener, so a recycled row removes the ID it currently
            // shows, not the one it showed before.
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // id is a String, so this calls remove(Object) and drops the first equal
                    // entry, not an index. saveData then persists the shorter list and redraws.
                    mStrings.remove(id);
                    saveData();
                }
            });

            return rowView;
        }
    }

    /**
     * The dialogs on this screen get their callbacks through InputDialogFragment.getInstance, and
     * these InputBoxDialogListener methods have empty bodies.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String inputTxt) {

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void setMibVarSuccess(Command command) {
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.msg_success));
        bundle.putString("btn_positive", getString(R.string.msg_ok));
        MessageDialogFragment fragment = MessageDialogFragment.getInstance(bundle, null);
        fragment.show(getSupportFragmentManager(), "messageDialog");
    }

    @Override
    public void setMibVarFail() {

    }
}
