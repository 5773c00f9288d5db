/*
 * Shows a list of selectable cells: an "All" entry, then each device and each group reported by
 * the shared DeviceManager. A tap on a cell is passed to the host activity. updateContent rebuilds
 * mViewHolders starting with "All" and asks DeviceManager for devices and groups; each success
 * callback appends its entries and calls updateUI, which redraws every holder on the UI thread.
 * Nothing is built until onActivityCreated has found layout_content. A cell is highlighted when
 * its name equals the string last given to setSelectedDevice.
 */
package com.solrero.orphek.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.lt_adapter.core.DeviceManager;
import com.meldetec.lt_adapter.data.Device;
import com.meldetec.lt_adapter.data.Group;
import com.solrero.orphek.MyApplication;
import com.solrero.orphek.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceAndGroupHListFragment extends BaseFragment {

	private static final String TAG = "DeviceAndGroupHLFrag";

	/**
	 * Implemented by the host activity. It receives the tapped holder, whose type and id identify
	 * the chosen entry.
	 */
	public static interface DeviceAndGroupHListFragmentCallback {
		public void onDevicesSelected(DeviceAndGroupHListFragment.ViewHolder selectedHolder);
	}

	/**
	 * Values stored in ViewHolder.type. TYPE_ALL marks the single leading entry, whose id is
	 * empty.
	 */
	public static int TYPE_DEVICE = 0;
	public static int TYPE_GROUP = 1;
	public static int TYPE_ALL = 2;

	/**
	 * Data for one cell. getView inflates a fresh view on every call.
	 */
	public static class ViewHolder {
		public String name = "";
		public int type = 0;
		public boolean isSelected;
		public String id = "";
		public Device device;
		DeviceAndGroupHListFragmentCallback mCallback;

		public View getView() {
			final LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.hlist_cell, null, false);
			TextView txtName = (TextView) view.findViewById(R.id.txt_name);
			// Only selected cells get the dark background; other cells keep the layout's default.
			if (isSelected) {
				txtName.setBackgroundColor(Color.parseColor("#2B2B2B"));
			}
			txtName.setText(name);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only this holder's flag is set; the others keep theirs until the list is
					// rebuilt. The holder is then handed to the callback.
					isSelected = true;
					mCallback.onDevicesSelected(ViewHolder.this);
				}
			});
			return view;
		}
	}

	/**
	 * Compared with each entry's display name. The empty default matches no entry unless a device
	 * or group has an empty name.
	 */
	private String mSelectedDevices = "";
	private LinearLayout mLayoutContent = null;
	// Written by the device and group callbacks off the UI thread while the UI thread draws it.
	private List<DeviceAndGroupHListFragment.ViewHolder> mViewHolders = new CopyOnWriteArrayList<>();
	private DeviceAndGroupHListFragmentCallback mCallback = null;
	private DeviceManager mDeviceManager = DeviceManager.sharedInstance();
	private boolean isUpdated = false;
	/**
	 * Guards updateContent until layout_content is found. BaseFragment.onActivityCreated calls
	 * updateContent before this class sets mLayoutContent.
	 */
	private boolean isLayoutCreated = false;

	public DeviceAndGroupHListFragment () {
    	super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before BaseFragment.onActivityCreated reads it to install the layout.
		mContentViewRes = R.layout.fragment_device_and_group_hlist;

		// If the host does not implement the interface, the error is only logged and mCallback
		// stays null.
		if ( getActivity() instanceof DeviceAndGroupHListFragmentCallback) {
			mCallback = (DeviceAndGroupHListFragmentCallback) getActivity();
		} else {
			Log.e(TAG, "activity must implement DeviceAndGroupHListFragmentCallback");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mLayoutContent = (LinearLayout) getView().findViewById(R.id.layout_content);
		isLayoutCreated = true;
		updateContent();
	}


	public void setSelectedDevice(String name) {
		mSelectedDevices = name;
		updateContent();
	}

	@Override
	public void updateContent() {
		super.updateContent();

		if (isLayoutCreated) {
			// The list is emptied and refilled on every call. The device and group entries after
			// "All" appear in the order their callbacks arrive.
			mViewHolders.clear();

			final ViewHolder viewHolder = new ViewHolder();

			viewHolder.name = "All";
			viewHolder.type = TYPE_ALL;
			// Example: after setSelectedDevice("All"), this entry is highlighted, along with any
			// device or group that is also named "All".
			if (mSelectedDevices.equals(viewHolder.name)) {
				viewHolder.isSelected = true;
			} else {
				viewHolder.isSelected = false;
			}
			viewHolder.id = "";
			viewHolder.mCallback = mCallback;
			mViewHolders.add(viewHolder);

			DeviceManager.sharedInstance().getDevices(new DeviceManager.GetDevicesCallback() {
				@Override
				public void getDevicesSuccess(List<Device> devices) {
					for (Device device : devices) {
						final ViewHolder viewHolder = new ViewHolder();
						viewHolder.name = device.getDeviceName();
						viewHolder.type = TYPE_DEVICE;
						if (mSelectedDevices.equals(viewHolder.name)) {
							viewHolder.isSelected = true;
						} else {
							viewHolder.isSelected = false;
						}
						viewHolder.id = device.id;
						viewHolder.mCallback = mCallback;
						// Only device entries keep the Device object; group entries leave it null.
						viewHolder.device = device;
						mViewHolders.add(viewHolder);
					}

					updateUI();

				}

				@Override
				public void getDevicesFail() {

				}
			});

			DeviceManager.sharedInstance().getGroups(new DeviceManager.GetGroupsCallback() {
				@Override
				public void getGroupsSuccess(List<Group> groups) {
					for (Group group : groups) {
						final ViewHolder viewHolder = new ViewHolder();
						viewHolder.name = group.groupName;
						viewHolder.type = TYPE_GROUP;
						if (mSelectedDevices.equals(viewHolder.name)) {
							viewHolder.isSelected = true;
						} else {
							viewHolder.isSelected = false;
						}
						viewHolder.id = group.id;
						viewHolder.mCallback = mCallback;
						mViewHolders.add(viewHolder);
					}

					updateUI();

				}

				@Override
				public void getGroupsFail() {

				}
			});

			// Draws the "All" cell at once, before either request answers.
			updateUI();
		}
	}


	private void updateUI() {
		// Skips the redraw once the fragment is detached or its activity is finishing.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mLayoutContent != null) {
					// Iterating the copy-on-write list walks a snapshot, so holders appended
					// during a redraw appear on the next updateUI.
					List<ViewHolder> viewHolders = mViewHolders;
					// Every cell view is rebuilt, so the highlighting always matches each holder's
					// current isSelected.
					mLayoutContent.removeAllViews();
					for (DeviceAndGroupHListFragment.ViewHolder viewHolder : viewHolders) {
						mLayoutContent.addView(viewHolder.getView());
					}
				}
			}
		});
	}
}
