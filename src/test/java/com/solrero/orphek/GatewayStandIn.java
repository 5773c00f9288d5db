package com.solrero.orphek;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.lt_adapter.core.DeviceManager;
import com.meldetec.lt_adapter.core.LongtoothManager;
import com.meldetec.lt_adapter.data.Device;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts and stops the register and light gateway stand-in process (stubs/gateway) for each test
 * class that extends it, and prepares the app the way SplashActivity does: permissions granted, the emulated
 * Wi-Fi on loopback, LongtoothManager set up and pointed at the stand-in's register service.
 */
public abstract class GatewayStandIn {
    public static final List<String> output = Collections.synchronizedList(new ArrayList<String>());
    public static String gatewayId;
    private static Process process;

    @BeforeClass
    public static void start() throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classPath, "stubs.gateway.LightGateway", "stubs/gateway/fixture.xml")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    output.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        pump.setDaemon(true);
        pump.start();
        long end = System.currentTimeMillis() + 30000;
        while (gatewayId == null && System.currentTimeMillis() < end) {
            for (String line : new ArrayList<>(output)) {
                if (line.startsWith("register port: ")) {
                    System.setProperty("longtooth.register.host", "127.0.0.1");
                    System.setProperty("longtooth.register.port", line.substring(15));
                } else if (line.startsWith("gateway id: ")) {
                    gatewayId = line.substring(12);
                }
            }
            Thread.sleep(50);
        }
        assertTrue("the gateway stand-in did not start", gatewayId != null);
    }

    @AfterClass
    public static void stop() {
        if (process != null) {
            process.destroy();
        }
    }

    /** What SplashActivity and a user's Allow taps leave behind. */
    public static Application prepareApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.ACCESS_WIFI_STATE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        LongtoothManager.sharedInstance(MyApplication.getAppContext());
        return app;
    }

    /** Points the app at the stand-in's gateway, as Settings > gateway > add does. */
    public static void connect() {
        prepareApp();
        final boolean[] connected = {false};
        DeviceManager.sharedInstance().connectWithId(gatewayId, new DeviceManager.connectWithIdCallback() {
            @Override
            public void connectWithIdSuccess() {
                connected[0] = true;
            }

            @Override
            public void connectWithIdFail() {
            }
        });
        waitFor(() -> connected[0]);
    }

    /** Records the first callback a DeviceManager call makes: its method name and first argument. */
    public static final class Reply {
        public volatile String method;
        public volatile Object value;

        public <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
                if (m.getDeclaringClass() == Object.class) {
                    return m.invoke(this, args);
                }
                if (method == null) {
                    value = args == null ? null : args[0];
                    method = m.getName();
                }
                return null;
            }));
        }

        /** A callback for LongtoothManager.callService that records the reply text. */
        public LongtoothManager.LongtoothServiceResponseCallback text() {
            return new LongtoothManager.LongtoothServiceResponseCallback() {
                @Override
                public void longtoothServiceResponseFinished(String data) {
                    value = data;
                    method = "longtoothServiceResponseFinished";
                }
            };
        }

        /** Waits for the callback; returns its argument, failing if it was not a success. */
        @SuppressWarnings("unchecked")
        public <V> V success() {
            waitFor(() -> method != null);
            assertTrue(method + " is not a success", method.endsWith("Success") || method.equals("longtoothServiceResponseFinished"));
            return (V) value;
        }
    }

    /** Taps the cell of the All / lights / groups strip that shows this name, once it is there. */
    public static void pick(Activity activity, String name) {
        ViewGroup strip = activity.findViewById(R.id.layout_content);
        View[] cell = new View[1];
        waitFor(() -> {
            for (int i = 0; i < strip.getChildCount(); i++) {
                TextView text = strip.getChildAt(i).findViewById(R.id.txt_name);
                if (text.getText().toString().equals(name)) {
                    cell[0] = strip.getChildAt(i);
                }
            }
            return cell[0] != null;
        });
        cell[0].performClick();
    }

    /** Lays the list out on a phone-sized screen and returns its row views. */
    public static List<View> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The text of each row's view with this id. */
    public static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The light as the gateway holds it now. */
    public static Device onGateway(String id) {
        Reply reply = new Reply();
        DeviceManager.sharedInstance().getUpdateSingleDeviceCache(id, reply.as(DeviceManager.GetUpdateSingleDeviceCacheCallback.class));
        return reply.success();
    }

    /** Waits until the light's MIB variable holds the value on the gateway. */
    public static void awaitOnGateway(String id, String mib, String var, String value) {
        waitFor(() -> value.equals(onGateway(id).getMibVar(mib, var, "")));
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
