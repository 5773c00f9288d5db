/*
 * Robolectric tests of DeviceManager's device calls, answered from the gateway model that
 * GatewayStandIn keeps. Before each test the gateway is connected, the shared DeviceManager is
 * fetched and its device cache is marked stale, so each test's first read goes to the gateway. A
 * call takes a Reply turned into the needed callback interface by as(); success() then gives back
 * the call's result, and method holds the name of the callback that fired. onGateway reads a light
 * as the gateway holds it, so tests can compare that with DeviceManager's cached copy.
 */
package com.meldetec.lt_adapter.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldetec.lt_adapter.data.Command;
import com.meldetec.lt_adapter.data.Device;
import com.meldetec.lt_adapter.data.Group;
import com.meldetec.lt_adapter.data.Room;
import com.solrero.orphek.GatewayStandIn;
import com.solrero.orphek.GatewayStandIn.Reply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9 and J10: the device calls, answered by the gateway stand-in's model. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest extends GatewayStandIn {
    private DeviceManager manager;

    @Before
    public void connectToGateway() {
        GatewayStandIn.connect();
        manager = DeviceManager.sharedInstance();
        // Marks the cached device list stale so this test does not start from a list cached
        // earlier.
        manager.requestUpdateCachedDevices();
    }

    private List<Device> devices() {
        Reply reply = new Reply();
        // as() lets the Reply serve as GetDevicesCallback; success() yields the device list.
        manager.getDevices(reply.as(DeviceManager.GetDevicesCallback.class));
        return reply.success();
    }

    private static String names(List<Device> devices) {
        List<String> names = new ArrayList<>();
        for (Device device : devices) {
            names.add(device.getDeviceName());
        }
        // Joining in list order makes each check cover order as well as names, e.g. "Reef
        // Left,Reef Right,Frag Tank".
        return String.join(",", names);
    }

    @Test
    public void getDevicesIsCachedUntilMarkedStale() {
        String before = names(devices());
        // startsWith rather than equals leaves room for lights after the first three.
        assertTrue(before.startsWith("Reef Left,Reef Right,Frag Tank"));
        Reply write = new Reply();
        // Renames through group "0102"; the Command in the reply carries the value that was
        // written.
        manager.setMibVarByGroup("0102", "Node", "DescriptiveName", "Frag Tank B", write.as(DeviceManager.SetMibVarByGroupCallback.class));
        assertEquals("Frag Tank B", ((Command) write.success()).val);

        // a write by group leaves the cached list alone until it is marked stale
        assertEquals(before, names(devices()));
        // Only after this does getDevices go back to the gateway, so the next read shows "Frag
        // Tank B" where "Frag Tank" stood.
        manager.requestUpdateCachedDevices();
        assertEquals(before.replace("Frag Tank", "Frag Tank B"), names(devices()));
    }

    @Test
    public void singleDeviceReplyThatIsNotXmlFails() {
        // Anonymous subclass whose instance initializer replaces mlongtoothManager, so every
        // service call answers "rebooting" at once and nothing reaches the gateway.
        DeviceManager rebooting = new DeviceManager() {{
            mlongtoothManager = new LongtoothManager() {
                @Override
                public void callService(String serviceName, String message, LongtoothServiceResponseCallback callback) {
                    callback.longtoothServiceResponseFinished("rebooting");
                }
            };
        }};
        Reply reply = new Reply();
        rebooting.getUpdateSingleDeviceCache("00A1", reply.as(DeviceManager.GetUpdateSingleDeviceCacheCallback.class));
        // The reply is not XML, so the call must end in the fail callback; the check is on the
        // callback's name because a failure carries no value.
        assertEquals("getUpdateSingleDeviceCacheCallbackFail", reply.method);
    }

    @Test
    public void greyListedLightsAreCountedThenLetIn() {
        Reply cache = new Reply();
        manager.getUpdateDeviceCache(cache.as(DeviceManager.GetUpdateDeviceCacheCallback.class));
        int before = ((List<?>) cache.success()).size();
        // The first cache update leaves one light on the grey list, outside the device list.
        assertEquals(1, manager.getGreyListDevicesCount());

        Reply allow = new Reply();
        manager.setAllowNewDevices(allow.as(DeviceManager.SetAllowNewDevicesCallback.class));
        allow.success();
        // Allowing new devices empties the grey list; the next cache update then counts exactly
        // one more light and the device names include "New Light".
        assertEquals(0, manager.getGreyListDevicesCount());

        Reply again = new Reply();
        manager.getUpdateDeviceCache(again.as(DeviceManager.GetUpdateDeviceCacheCallback.class));
        assertEquals(before + 1, ((List<?>) again.success()).size());
        assertEquals(0, manager.getGreyListDevicesCount());
        assertTrue(names(devices()).contains("New Light"));
    }

    @Test
    public void devicesByRoomAndByGroup() {
        Reply room = new Reply();
        manager.getDevicesByRoom(new Room("0202", "Basement", "2"), room.as(DeviceManager.GetDevicesByRoomCallBack.class));
        // Dropping " B" lets the check hold whether this light is named "Frag Tank" or "Frag Tank
        // B".
        assertEquals("Frag Tank", names(room.success()).replace(" B", ""));

        Group display = new Group();
        // Only the id is set; it alone selects group "0101", which holds the two reef lights.
        display.id = "0101";
        Reply group = new Reply();
        manager.getDevicesByGroup(display, group.as(DeviceManager.GetDevicesByGroupCallBack.class));
        assertEquals("Reef Left,Reef Right", names(group.success()));
    }

    @Test
    public void setMibVarPatchesTheCacheAndReachesTheLight() {
        List<Device> cached = devices();
        Reply write = new Reply();
        manager.setMibVar("00A2", "RgbwBulbControl", "RedLumTarget", "17", write.as(DeviceManager.SetMibVarCallback.class));
        // the cached light changes before the gateway answers
        assertEquals("17", cached.get(1).getMibVar("RgbwBulbControl", "RedLumTarget", ""));
        write.success();
        assertEquals("17", onGateway("00A2").getMibVar("RgbwBulbControl", "RedLumTarget", ""));
        // Only 00A2 was addressed, so 00A1 keeps its "51".
        assertEquals("51", onGateway("00A1").getMibVar("RgbwBulbControl", "RedLumTarget", ""));

        // an empty device id is every light
        Reply all = new Reply();
        // An empty device id writes the value to all three lights.
        manager.setMibVar("", "RgbwWorkMode", "RedMode", "1", all.as(DeviceManager.SetMibVarCallback.class));
        all.success();
        for (String id : Arrays.asList("00A1", "00A2", "00A3")) {
            assertEquals("1", onGateway(id).getMibVar("RgbwWorkMode", "RedMode", ""));
        }
    }

    @Test
    public void batchWritesByDeviceAndByGroup() {
        List<Device> cached = devices();
        ArrayList<Command> commands = new ArrayList<>();
        commands.add(new Command("00A1", "RgbwDemoMode", "Time", "120"));
        commands.add(new Command("00A3", "RgbwDemoMode", "Time", "30"));
        Reply batch = new Reply();
        manager.setBatchMibVar(commands, batch.as(DeviceManager.SetBatchMibVarCallback.class));
        // Like setMibVar, the batch patches the cache at once.
        assertEquals("120", cached.get(0).getMibVar("RgbwDemoMode", "Time", ""));
        batch.success();
        assertEquals("120", onGateway("00A1").getMibVar("RgbwDemoMode", "Time", ""));
        assertEquals("30", onGateway("00A3").getMibVar("RgbwDemoMode", "Time", ""));
        // Each command reaches only its own device, so 00A2, named by none, keeps "60".
        assertEquals("60", onGateway("00A2").getMibVar("RgbwDemoMode", "Time", ""));

        Command byGroup = new Command();
        byGroup.group = "0101";
        byGroup.mib = "RgbwDemoMode";
        byGroup.var = "MaxLevel";
        byGroup.val = "90";
        Reply groupBatch = new Reply();
        manager.setBatchMibVarByGroup(new ArrayList<>(Arrays.asList(byGroup)), groupBatch.as(DeviceManager.SetBatchMibVarByGroupCallback.class));
        groupBatch.success();
        assertEquals("90", onGateway("00A1").getMibVar("RgbwDemoMode", "MaxLevel", ""));
        assertEquals("90", onGateway("00A2").getMibVar("RgbwDemoMode", "MaxLevel", ""));
        // The group write reaches 00A1 and 00A2 in group "0101" but not 00A3, which keeps "50".
        assertEquals("50", onGateway("00A3").getMibVar("RgbwDemoMode", "MaxLevel", ""));
    }
}
