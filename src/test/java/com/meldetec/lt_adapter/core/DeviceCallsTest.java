package com.meldetec.lt_adapter.core;

import static com.solrero.orphek.GatewayStandIn.waitFor;
import static org.junit.Assert.assertEquals;

import com.meldetec.lt_adapter.data.Device;
import com.solrero.orphek.GatewayStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {

    @BeforeClass
    public static void startGateway() throws Exception {
        GatewayStandIn.start();
    }

    @AfterClass
    public static void stopGateway() {
        GatewayStandIn.stop();
    }

    @Test
    public void getDevicesReadsTheGatewaysLights() {
        GatewayStandIn.connect();
        final List<Device> result = new ArrayList<>();
        DeviceManager.sharedInstance().getDevices(new DeviceManager.GetDevicesCallback() {
            public void getDevicesFail() { result.add(null); }
            public void getDevicesSuccess(List<Device> devices) { result.addAll(devices); }
        });
        waitFor(() -> !result.isEmpty());
        assertEquals(3, result.size());
        assertEquals("Reef Left", result.get(0).getDeviceName());
    }
}
