package com.meldetec.lt_adapter.core;

import static com.solrero.orphek.GatewayStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrero.orphek.GatewayStandIn;
import com.solrero.orphek.GatewayStandIn.Reply;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xpod.longtooth.LongTooth;
import xpod.longtooth.LongToothEvent;

/** J20: LongTooth starts, is activated by the register service, keeps its id, and resets. */
@RunWith(RobolectricTestRunner.class)
public class LongToothStartTest extends GatewayStandIn {

    @Test
    public void startsActivatesKeepsItsIdAndResets() {
        SharedPreferences prefs = GatewayStandIn.prepareApp().getSharedPreferences("longtooth_manager", Context.MODE_PRIVATE);
        assertEquals("", prefs.getString("my_ltid", ""));

        Reply connected = new Reply();
        DeviceManager.sharedInstance().connectWithId(GatewayStandIn.gatewayId, connected.as(DeviceManager.connectWithIdCallback.class));
        // started (its NotifyChanges service is up) but not yet activated: the first register waits
        waitFor(() -> LongTooth.getService("NotifyChanges") != null);
        assertNull(connected.method);

        connected.success();
        assertEquals(LongTooth.getId(), prefs.getString("my_ltid", ""));

        // the next start finds the id stored and connects as soon as LongTooth has started
        LongtoothManager next = new LongtoothManager();
        Reply nextConnected = new Reply();
        next.connectionCallback = nextConnected.as(LongtoothManager.LongtoothConnectedCallback.class);
        next.handleEvent(LongToothEvent.EVENT_LONGTOOTH_STARTED, LongTooth.getId(), null, null, null);
        assertEquals("longtoothConnected", nextConnected.method);

        // after a reset, calls wait for the register service to activate the node again
        LongtoothManager.sharedInstance().reset();
        Reply devices = new Reply();
        DeviceManager.sharedInstance().requestUpdateCachedDevices();
        DeviceManager.sharedInstance().getDevices(devices.as(DeviceManager.GetDevicesCallback.class));
        assertEquals(3, ((List<?>) devices.success()).size());
        // the routines of the first start stop: one send routine is left
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("#2")).count() == 1);
    }
}
