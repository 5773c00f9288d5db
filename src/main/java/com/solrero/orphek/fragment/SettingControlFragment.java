/*
 * Shows the names of the devices known to the shared DeviceManager in a ListView.
 * onActivityCreated calls getData, which asks the manager for devices with this fragment as the
 * callback, then builds the adapter from the current name list and binds it to the list.
 * getDevicesSuccess rebuilds the names from each device's "Node"/"DescriptiveName" value and, once
 * an adapter exists, passes them to it on the UI thread and refreshes. The adapter keeps its own
 * copy of the names, so a new mDevlicesName shows only after updataeString.
 */
package com.solrero.orphek.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.lt_adapter.core.DeviceManager;
import com.meldetec.lt_adapter.data.Device;
import com.solrero.orphek.R;

import java.util.ArrayList;
import java.util.List;

public class SettingControlFragment extends BaseFragment implements DeviceManager.GetDevicesCallback {

	private static final String TAG = "SettingControlFrag";

	private DeviceManager mDeviceManager = DeviceManager.sharedInstance();
	private List<Device> mDevices = new ArrayList<Device>();
	/**
	 * Names in the same order as mDevices, so row i describes mDevices.get(i); each successful
	 * answer replaces the whole list with a new one.
	 */
	private ArrayList<String> mDevlicesName = new ArrayList<String>();
	private ListViewAdapter mAdapter = null;

	ListView mListView = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContentViewRes = R.layout.fragment_setting_control;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getData();
	}

	public void getData() {
		mDeviceManager.getDevices(this);

		// getView() is non-null here because onActivityCreated runs after the fragment's view has
		// been created.
		mListView = (ListView) getView().findViewById(R.id.list_view_device);
		// The adapter copies the list as it is now, which is empty unless the manager answered
		// inside getDevices above.
		mAdapter = new ListViewAdapter(getContext(), mDevlicesName);
		mListView.setAdapter(mAdapter);

		updateUI();
	}


	public void updateUI() {
		mAdapter.notifyDataSetChanged();
	}

	// GetDevicesCallback
	public void getDevicesSuccess(List<Device> devices) {

		mDevices = new ArrayList<Device>(devices);

		mDevlicesName = new ArrayList();

		for(int i = 0; i < mDevices.size(); ++i) {
			// The third argument is passed along with the two keys; the name goes in at the same
			// index as its device.
			String DeviceName = mDevices.get(i).getMibVar("Node", "DescriptiveName", " ");
			mDevlicesName.add(DeviceName);

		}

		// The first answer can come before the adapter exists; getData then copies the names.
		// The adapter's names change on the UI thread, with the notification.
		if (mAdapter != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.updataeString(mDevlicesName);
					updateUI();
				}
			});
		}

	}

	/**
	 * A failed request leaves the current names and rows as they were.
	 */
	public void getDevicesFail() {

	}


	/**
	 * ListView的适配器
	 */
	private static class ListViewAdapter extends BaseAdapter {
		Context mContext;
		public ArrayList<String> list = new ArrayList<String>();

		/**
		 * Takes a copy, so later changes to the caller's list do not alter the rows until
		 * updataeString is called.
		 */
		public ListViewAdapter(Context context, ArrayList<String> list) {
			mContext = context;
			this.list = new ArrayList<String>(list);
		}

		public void updataeString(ArrayList<String> list) {
			this.list = new ArrayList<String>(list);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are told apart only by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// A recycled row is reused as is and only its text is reset; a new row is inflated
			// with attachToRoot false, so the ListView adds it itself.
			if (rowView == null) {
				// Get a new instance of the row layout view
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.row_vertical_device_item, parent, false);
			}
			TextView txt_description = (TextView) rowView
					.findViewById(R.id.txt_description);

			txt_description.setText(list.get(position));
			return rowView;
		}
	}
}
