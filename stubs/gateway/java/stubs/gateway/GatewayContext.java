/*
 * Stand-in for the Android Context the LongTooth library needs on the gateway stand-in, which
 * runs in a plain JVM: it holds the node's machine id and puts the node's LAN probes on loopback.
 */
package stubs.gateway;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Proxy;

class GatewayContext extends ContextWrapper {
    private final String machineId;

    GatewayContext(String machineId) {
        super(null);
        this.machineId = machineId;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return (SharedPreferences) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SharedPreferences.class},
                (proxy, method, args) -> method.getName().equals("getString") ? machineId : null);
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return new ApplicationInfo();
    }

    @Override
    public Object getSystemService(String name) {
        return new WifiManager(this, null, null) {
            @Override
            public DhcpInfo getDhcpInfo() {
                DhcpInfo info = new DhcpInfo();
                info.ipAddress = 0x0100007F; // 127.0.0.1
                info.netmask = 0xFFFFFFFF;
                return info;
            }
        };
    }
}
