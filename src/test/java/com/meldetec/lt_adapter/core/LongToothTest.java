package com.meldetec.lt_adapter.core;

import static com.solrero.orphek.GatewayStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldetec.lt_adapter.data.Command;
import com.meldetec.lt_adapter.data.Device;
import com.solrero.orphek.GatewayStandIn;
import com.solrero.orphek.GatewayStandIn.Reply;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xpod.longtooth.LongTooth;
import xpod.longtooth.LongToothTunnel;
import xpod.longtooth.Logger;

/** J8, J19, J21 to J25: LongtoothManager and the LongTooth library against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LongToothTest extends GatewayStandIn {

    @Before
    public void connectToGateway() {
        GatewayStandIn.connect();
    }

    /**
     * Blocks until longtoothServiceResponseFinished fires and returns its text. A failure does not
     * throw: it arrives as the text Constant.LONGTOOTH_ERROR_MSG, which callers compare against.
     */
    private static String call(String service, String message) {
        Reply reply = new Reply();
        LongtoothManager.sharedInstance().callService(service, message, reply.text());
        return reply.success();
    }

    @Test
    public void connectWithIdReachesTheGateway() {
        Reply reply = new Reply();
        DeviceManager.sharedInstance().connectWithId(GatewayStandIn.gatewayId, reply.as(DeviceManager.connectWithIdCallback.class));
        reply.success();
        // After a successful connect, otherId holds the gateway id, and later service calls go to
        // that peer.
        assertEquals(GatewayStandIn.gatewayId, LongtoothManager.sharedInstance().otherId);
    }

    @Test
    public void smallAndLargeRequestsGetStreamReplies() {
        assertTrue(call("GetDevices", "").startsWith("<device_collection><device id=\"00A1\">"));

        // The loop runs for i from 0 to 60 inclusive, which gives 61 commands, so the batch is
        // sure to pass the 1024 characters checked below. The test then covers a large request as
        // well as the small GetDevices one.
        StringBuilder batch = new StringBuilder("<command_collection>");
        for (int i = 0; i <= 60; i++) {
            batch.append(new Command("00A3", "RgbwDemoMode", "Time", String.valueOf(i)).toXMLString(true));
        }
        String message = batch.append("</command_collection>").toString();
        assertTrue(message.length() > 1024);
        assertEquals("200", call("SetBatchMibVar", message));
        Reply single = new Reply();
        DeviceManager.sharedInstance().getUpdateSingleDeviceCache("00A3", single.as(DeviceManager.GetUpdateSingleDeviceCacheCallback.class));
        // Every command writes the same variable, so only the last one, with i = 60, decides the
        // stored value.
        assertEquals("60", ((Device) single.success()).getMibVar("RgbwDemoMode", "Time", ""));
    }

    @Test
    public void unknownServiceAndUnknownPeerReachTheCallbackAsErrors() {
        assertEquals(Constant.LONGTOOTH_ERROR_MSG, call("NoSuchService", ""));

        DeviceManager.sharedInstance().connectWithId("888.6.1.2.3", null);
        try {
            assertEquals(Constant.LONGTOOTH_ERROR_MSG, call("GetDevices", ""));
            // an id that is not one, or one with a zero part, sends nothing and fails at once
            for (String id : new String[]{"not-an-id", "888.0.1.2.3"}) {
                DeviceManager.sharedInstance().connectWithId(id, null);
                assertEquals(Constant.LONGTOOTH_ERROR_MSG, call("GetDevices", ""));
            }
        } finally {
            // The manager is a shared singleton, so the gateway id is restored even when an
            // assertion fails; otherwise the later tests in the class would call the wrong peer.
            DeviceManager.sharedInstance().connectWithId(GatewayStandIn.gatewayId, null);
        }
    }

    @Test
    public void gatewayNotificationsReachTheObserver() {
        final Command[] received = new Command[1];
        final String[] text = new String[1];
        // Both overloads are overridden: XML pushes arrive parsed as a Command and other text
        // arrives as a String. The one-element arrays let the anonymous class hand the results
        // back to the test.
        DeviceManager.sharedInstance().registerObserver(new DeviceManager.NotifyFromGatewayCallback() {
            public void didReceiveNotification(Command command) {
                received[0] = command;
            }

            public void didReceiveNotification(String notification) {
                text[0] = notification;
            }
        });
        // a message that is not XML reaches the observer as text
        DeviceManager.sharedInstance().notifyFromGateway("rebooting");
        assertEquals("rebooting", text[0]);
        assertNull(received[0]);

        Reply write = new Reply();
        DeviceManager.sharedInstance().setMibVar("00A3", "Groups", "AddGroup", "0101", write.as(DeviceManager.SetMibVarCallback.class));
        write.success();
        waitFor(() -> received[0] != null && GatewayStandIn.output.contains("NotifyChanges answered: 200"));
        assertEquals("00A3", received[0].device);
        assertEquals("Groups", received[0].mib);
        assertEquals("AddGroup", received[0].var);
        assertEquals("0101", received[0].val);
    }

    /** Whether LongTooth still holds the tunnel among its open ones. */
    private static boolean isOpen(LongToothTunnel tunnel) {
        try {
            // Reads LongToothCore's private static tunnels map and the tunnel's private tunnelId
            // by reflection. A missing class or field becomes an AssertionError, so the test fails
            // instead of erroring.
            Field tunnels = Class.forName("xpod.longtooth.LongToothCore").getDeclaredField("tunnels");
            Field tunnelId = tunnel.getClass().getDeclaredField("tunnelId");
            tunnels.setAccessible(true);
            tunnelId.setAccessible(true);
            return ((Map<?, ?>) tunnels.get(null)).containsKey(tunnelId.get(tunnel));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void requestSendsTheBytesAfterTheOffset() {
        // The four leading characters are ASCII, one byte each in UTF-8. With offset 4 and length
        // bytes.length - 4, only the XML command is sent, so the gateway storing Time 77 shows the
        // padding was skipped.
        byte[] bytes = "####<command><device>00A3</device><mib>RgbwDemoMode</mib><var>Time</var><val>77</val></command>".getBytes(StandardCharsets.UTF_8);
        LongToothTunnel tunnel = LongTooth.request(GatewayStandIn.gatewayId, "SetMibVar", LongToothTunnel.LT_ARGUMENTS, bytes, 4, bytes.length - 4,
                null, (t, source, service, type, params, attachment) -> { });
        // The tunnel is registered as open as soon as request returns, before the gateway has
        // answered.
        assertTrue(isOpen(tunnel));
        GatewayStandIn.awaitOnGateway("00A3", "RgbwDemoMode", "Time", "77");
        // once the request is through, its closed tunnel is let go
        waitFor(() -> !isOpen(tunnel));
    }

    @Test
    public void broadcastReachesTheGateway() {
        byte[] payload = "ZZZZwho is there".getBytes(StandardCharsets.UTF_8);
        // broadcast returns a result code, and 0 is what this call gives here.
        assertEquals(0, LongTooth.broadcast("orphek", payload, 4, payload.length - 4));
        waitFor(() -> GatewayStandIn.output.contains("broadcast from " + LongTooth.getId() + ": who is there"));
    }

    @Test
    public void serializedTunnelParsesBackToTheSamePeerAndChannel() {
        Reply reply = new Reply();
        LongToothTunnel tunnel = LongTooth.request(GatewayStandIn.gatewayId, "GetDevices", LongToothTunnel.LT_ARGUMENTS,
                (String) null, reply.text(), (t, source, service, type, params, attachment) -> { });
        // The serialized form is 18 characters, and parsing it back and serializing again must
        // give the same text.
        String text = tunnel.serialize();
        assertEquals(18, text.length());
        assertEquals(text, LongTooth.createLongToothTunnel(text).serialize());
        // Upper-case and lower-case letters in the text parse to the same tunnel.
        assertEquals(LongTooth.createLongToothTunnel("000A0000000B0000C0").serialize(),
                LongTooth.createLongToothTunnel("000a0000000b0000c0").serialize());
    }

    @Test
    public void debugLinesLandInTheLogFile() throws Exception {
        File dir = Files.createTempDirectory("lt-log").toFile();
        Logger.setLogFile(dir.getPath(), "longtooth.log");
        // With the level at DEBUG, the GetDevices call below writes at least one line tagged
        // [DEBUG][LongTooth] to the file set above.
        Logger.setLevel(Logger.DEBUG);
        try {
            call("GetDevices", "");
            File log = new File(dir, "longtooth.log");
            waitFor(() -> log.length() > 0);
            assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("[DEBUG][LongTooth]"));
        } finally {
            // The level goes back to WARN even if the check fails, so later tests do not log at
            // debug.
            Logger.setLevel(Logger.WARN);
        }
    }
}
