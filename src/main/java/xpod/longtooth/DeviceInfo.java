/*
 * Supplies device facts from Android system services: local addresses for discovery, a persistent
 * machine identifier, and logging. Every lookup goes through the Context given to the constructor.
 * Once a machine id is found, it is saved in private shared preferences, so later calls skip the
 * telephony and Wi-Fi lookups.
 */
package xpod.longtooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

class DeviceInfo {

	private Context context;

	public List<InetAddress> getLocalAddresses() {
		List<InetAddress> list = new ArrayList<InetAddress>();
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo info = wifiManager.getDhcpInfo();
			int ip = (info.ipAddress & info.netmask) | ~info.netmask;
			byte[] rawbytes = new byte[4];
			// DhcpInfo keeps the first octet in the lowest byte, so the bytes are taken from the
			// low end upward.
			for (int k = 0; k < 4; k++) {
				rawbytes[k] = (byte) (ip >> (k << 3));
			}
			InetAddress broadcast = InetAddress.getByAddress(rawbytes);
			list.add(broadcast);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		// Falls back to the local host only when the Wi-Fi lookup added nothing. The list
		// therefore holds one address, or none if both lookups fail.
		if (list.size() == 0) {
			try {
				list.add(InetAddress.getLocalHost());
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return list;
	}

	public void log(String info) {
		// Android log output happens only when the logger level is at least Logger.DEBUG; the
		// internal logger is called in every case.
		if (Logger.getLoggerLevel() >= Logger.DEBUG) {
			Log.i("LongTooth", info);
		}
		Logger.debug("LongTooth", info);
	}

	DeviceInfo(Context context) {
		this.context = context;
	}

	public String getMachineId() {
		SharedPreferences prefs = context.getSharedPreferences("lt_machine_id",
				Context.MODE_PRIVATE);
		String machineId = prefs.getString("id", "");
		// The telephony device id is tried first and the Wi-Fi MAC address second.
		if (machineId == null || machineId.trim().length() == 0) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(
					Context.TELEPHONY_SERVICE);
			if (tm != null) {
				machineId = tm.getDeviceId();
			}
			if (machineId == null || machineId.trim().length() == 0) {
				WifiManager wm = (WifiManager) context.getSystemService(
						Context.WIFI_SERVICE);
				if (wm != null) {
					WifiInfo wi = wm.getConnectionInfo();
					machineId = wi.getMacAddress();
				}
			}
			// A blank result becomes null and is not stored, so the lookups run again on the next
			// call.
			if (machineId == null || machineId.trim().length() == 0) {
				machineId = null;
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("id", machineId);
				editor.commit();
			}
		}
		return machineId;
	}
}
