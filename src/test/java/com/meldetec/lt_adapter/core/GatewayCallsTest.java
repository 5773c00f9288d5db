/*
 * Robolectric tests of DeviceManager's other gateway calls: rooms, groups, scenes, alarms, users,
 * Wi-Fi, programs and upkeep, answered from the model in GatewayStandIn. Before each test the
 * gateway is connected and the shared manager fetched. Helpers wrap a call in a Reply and either
 * take its result (await) or wait for a callback whose name ends in "Fail" (failure). Most tests
 * write through one call, read back through another and compare the fields, including names with
 * "&" that must survive the trip through XML.
 */
package com.meldetec.lt_adapter.core;

import static com.solrero.orphek.GatewayStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldetec.lt_adapter.data.Alarm;
import com.meldetec.lt_adapter.data.Command;
import com.meldetec.lt_adapter.data.Device;
import com.meldetec.lt_adapter.data.DualAlarm;
import com.meldetec.lt_adapter.data.Group;
import com.meldetec.lt_adapter.data.Program;
import com.meldetec.lt_adapter.data.Room;
import com.meldetec.lt_adapter.data.Scene;
import com.meldetec.lt_adapter.data.User;
import com.meldetec.lt_adapter.data.Wifi;
import com.solrero.orphek.GatewayStandIn;
import com.solrero.orphek.GatewayStandIn.Reply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11 to J18: the gateway calls besides the device calls, answered by the stand-in's model. */
@RunWith(RobolectricTestRunner.class)
public class GatewayCallsTest extends GatewayStandIn {
    private DeviceManager manager;

    @Before
    public void connectToGateway() {
        GatewayStandIn.connect();
        manager = DeviceManager.sharedInstance();
    }

    /**
     * Returns success() typed by inference, so callers get List<Room>, Group and the like without
     * casts; the type is not checked.
     */
    private static <T> T await(Reply reply) {
        return reply.success();
    }

    private static String failure(Reply reply) {
        // Waits until some callback has fired, then passes its name as the assertion message so a
        // wrong callback shows by name.
        waitFor(() -> reply.method != null);
        assertTrue(reply.method, reply.method.endsWith("Fail"));
        return reply.method;
    }

    private List<Room> rooms() {
        Reply reply = new Reply();
        manager.getRooms(reply.as(DeviceManager.GetRoomsCallback.class));
        return await(reply);
    }

    private List<Group> groups() {
        Reply reply = new Reply();
        manager.getGroups(reply.as(DeviceManager.GetGroupsCallback.class));
        return await(reply);
    }

    private Group setGroup(Group group) {
        Reply reply = new Reply();
        manager.setGroup(group, reply.as(DeviceManager.SetGroupCallback.class));
        return await(reply);
    }

    private List<Device> devicesIn(Group group) {
        Reply reply = new Reply();
        manager.getDevicesByGroup(group, reply.as(DeviceManager.GetDevicesByGroupCallBack.class));
        return await(reply);
    }

    @Test
    public void roomsAreAddedRenamedAndDeleted() {
        assertEquals("Living Room", rooms().get(0).roomName);
        // An empty id makes this a new room; the "&" in the name must come back unchanged.
        Room room = new Room("", "Office & Lab", "3");
        Reply set = new Reply();
        manager.setRoom(room, set.as(DeviceManager.SetRoomCallback.class));
        await(set);
        // The model starts with two rooms, so the new one is at index 2, and after the delete the
        // count is back to 2.
        Room added = rooms().get(2);
        assertEquals("Office & Lab", added.roomName);
        assertEquals("3", added.imgId);

        added.roomName = "Study";
        Reply rename = new Reply();
        manager.setRoom(added, rename.as(DeviceManager.SetRoomCallback.class));
        await(rename);
        assertEquals("Study", rooms().get(2).roomName);

        Reply delete = new Reply();
        manager.deleteRoom(added, delete.as(DeviceManager.DeleteRoomCallback.class));
        await(delete);
        assertEquals(2, rooms().size());
        Reply again = new Reply();
        manager.deleteRoom(added, again.as(DeviceManager.DeleteRoomCallback.class));
        // The room is gone from the gateway, so a second delete must end in a fail callback.
        failure(again);
    }

    @Test
    public void groupsCarryTheirDevicesCommandsAndNotify() {
        final List<Command> notified = new ArrayList<>();
        // Records each Command notification; the String overload ignores its argument.
        manager.registerObserver(new DeviceManager.NotifyFromGatewayCallback() {
            public void didReceiveNotification(Command command) {
                notified.add(command);
            }

            public void didReceiveNotification(String notification) {
            }
        });
        Group group = new Group();
        group.groupName = "Sump & Sand";
        setGroup(group);
        // setGroup fills in the group's id in place, so a new group has a four-character id
        // afterwards.
        assertEquals(4, group.id.length());

        Device light = new Device();
        light.id = "00A2";
        manager.addDeviceToGroup(group, light);
        // addDeviceToGroup only queues an "AddGroup" command on the group; the following setGroup
        // sends it.
        assertEquals("AddGroup", group.commands.get(0).var);
        setGroup(group);
        assertEquals("Reef Right", devicesIn(group).get(0).getDeviceName());
        // The notification arrives on its own schedule, hence the wait; it names the light and
        // carries the group id as its value.
        waitFor(() -> !notified.isEmpty());
        assertEquals("00A2", notified.get(0).device);
        assertEquals(group.id, notified.get(0).val);

        // Clears the commands already sent, so the next setGroup sends only the removal.
        group.commands.clear();
        manager.removeDeviceFromGroup(group, light);
        setGroup(group);
        assertTrue(devicesIn(group).isEmpty());

        // an existing group must come back with its own id
        Group unknown = new Group();
        unknown.id = "0abc";
        Reply echo = new Reply();
        manager.setGroup(unknown, echo.as(DeviceManager.SetGroupCallback.class));
        // An id the gateway did not make still comes back unchanged in the reply.
        assertEquals("0abc", ((Group) await(echo)).id);

        Reply delete = new Reply();
        manager.deleteGroup(group, delete.as(DeviceManager.DeleteGroupCallback.class));
        await(delete);
        for (Group g : groups()) {
            assertFalse(g.id.equals(group.id));
        }
    }

    /**
     * Builds a light with the variables addDeviceToScene reads: the DeviceID kind, the mode, the
     * current level and both colour targets.
     */
    private static Device bulb(String id, String kind, String mode, String lum) {
        Device device = new Device();
        device.id = id;
        device.putMibVar("DeviceID", "DeviceID", kind);
        device.putMibVar("BulbControl", "Mode", mode);
        device.putMibVar("BulbControl", "LumCurrent", lum);
        device.putMibVar("ColourControl", "CctTarget", "2700");
        device.putMibVar("ColourControl", "HueSatTarget", "1234");
        return device;
    }

    private static String commands(List<Command> commands) {
        List<String> list = new ArrayList<>();
        for (Command c : commands) {
            list.add(c.device + ":" + c.mib + "/" + c.var + "=" + c.val);
        }
        return String.join(" ", list);
    }

    @Test
    public void scenesRoundTripTheirDevicesCommands() {
        Scene scene = new Scene();
        scene.sceneName = "Evening";
        scene.trigger = new com.meldetec.lt_adapter.data.Trigger("19:30", "", new ArrayList<>(Arrays.asList("2", "4")));
        Reply create = new Reply();
        manager.setScene(scene, create.as(DeviceManager.SetSceneCallback.class));
        await(create);

        manager.addDeviceToScene(scene, bulb("B1", "134287733", "1", "5"));
        manager.addDeviceToScene(scene, bulb("B2", "134289243", "1", "40"));
        manager.addDeviceToScene(scene, bulb("B3", "134289244", "1", "60"));
        manager.addDeviceToScene(scene, bulb("B4", "134289244", "0", "60"));
        manager.removeDeviceFromScene(scene, bulb("B5", "1", "1", "1"));
        // Traced from the inputs: B1's level 5 is sent as 12 with no colour command; B2's kind
        // adds CctTarget; B3 and B4 add HueSatTarget; B4, with mode 0, sends level 0; B5's removal
        // gives a lone DelSceneId.
        String expected = "B1:BulbControl/LumCurrent=12 B1:BulbControl/Mode=1 B1:BulbScene/AddSceneId=" + scene.id
                + " B2:BulbControl/LumCurrent=40 B2:ColourControl/CctTarget=2700 B2:BulbControl/Mode=1 B2:BulbScene/AddSceneId=" + scene.id
                + " B3:BulbControl/LumCurrent=60 B3:ColourControl/HueSatTarget=1234 B3:BulbControl/Mode=1 B3:BulbScene/AddSceneId=" + scene.id
                + " B4:BulbControl/LumCurrent=0 B4:ColourControl/HueSatTarget=1234 B4:BulbControl/Mode=0 B4:BulbScene/AddSceneId=" + scene.id
                + " B5:BulbScene/DelSceneId=" + scene.id;
        assertEquals(expected, commands(scene.commands));
        Reply set = new Reply();
        manager.setScene(scene, set.as(DeviceManager.SetSceneCallback.class));
        await(set);

        Reply get = new Reply();
        manager.getScenes(get.as(DeviceManager.GetScenesCallback.class));
        // getSceneById finds the stored scene by id among all the gateway's scenes.
        Scene stored = Scene.getSceneById(await(get), scene.id);
        assertEquals("Evening", stored.sceneName);
        assertEquals(expected, commands(stored.commands));
        assertEquals("19:30", stored.trigger.time);
        assertEquals(Arrays.asList("2", "4"), stored.trigger.weekdays);
        // a trigger without weekdays still loads
        Scene bare = Scene.createListFrom(manager.parseXMLStr(
                "<scenes><scene id=\"0a01\"><trigger><time>08:00</time></trigger></scene></scenes>")).get(0);
        // A trigger with only a time loads with an empty weekdays list rather than null.
        assertTrue(bare.trigger.weekdays.isEmpty());
    }

    private List<Alarm> alarms() {
        Reply reply = new Reply();
        manager.getAlarms(reply.as(DeviceManager.GetAlarmsCallback.class));
        return await(reply);
    }

    private static Alarm named(List<Alarm> alarms, String name) {
        for (Alarm alarm : alarms) {
            if (alarm.name.equals(name)) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void alarmsRoundTripAndPairWithTheirLampOffAlarm() {
        Alarm on = new Alarm();
        on.name = "Dawn";
        on.time = "06:45";
        on.fade_in = 3;
        on._suppress = true;
        on.weekdays.addAll(Arrays.asList("1", "3", "5"));
        Reply set = new Reply();
        manager.setAlarm(on, set.as(DeviceManager.SetAlarmCallback.class));
        await(set);
        Alarm stored = named(alarms(), "Dawn");
        assertEquals("06:45", stored.time);
        assertEquals(3, stored.fade_in);
        // active was never set on the written alarm yet reads back true, while _suppress, fade_in
        // and the weekdays come back as written.
        assertTrue(stored.active && stored._suppress);
        assertEquals(Arrays.asList("1", "3", "5"), stored.weekdays);

        Alarm off = new Alarm();
        off.name = "Dusk";
        off.type = Alarm.AlarmType.AlarmTypeLampOff;
        // The lamp-off alarm points at Dawn by id; dualAlarmsWithAlarms pairs the two, and with
        // Dawn active and Dusk not, the pair reads as inactive.
        off.attach_to = stored.id;
        off.active = false;
        Reply setOff = new Reply();
        manager.setAlarm(off, setOff.as(DeviceManager.SetAlarmCallback.class));
        await(setOff);
        List<DualAlarm> pairs = DualAlarm.dualAlarmsWithAlarms(new ArrayList<>(alarms()));
        assertEquals(1, pairs.size());
        assertEquals("Dawn", pairs.get(0).mSceneOnAlarm.name);
        assertEquals("Dusk", pairs.get(0).mLampOffAlarm.name);
        assertFalse(pairs.get(0).isActive());

        Reply delete = new Reply();
        manager.deleteAlarm(named(alarms(), "Dusk"), delete.as(DeviceManager.DeleteAlarmCallback.class));
        await(delete);
        assertNull(named(alarms(), "Dusk"));

        // written with its root node an alarm parses back by its id, and one without weekdays loads
        List<Alarm> parsed = Alarm.createListFrom(manager.parseXMLStr("<external_scene_triggers>" + stored.toXMLString(true)
                + "<external_scene_trigger id=\"0b01\"><name>Noon</name></external_scene_trigger></external_scene_triggers>"));
        assertEquals(stored.id, parsed.get(0).id);
        assertTrue(parsed.get(1).weekdays.isEmpty());
    }

    @Test
    public void usersLogInAndAreManaged() {
        Reply wrong = new Reply();
        manager.loginUser(new User("admin", "nope", "1"), wrong.as(DeviceManager.LoginUserCallback.class));
        // A wrong password must end in the fail callback before the right one is tried.
        failure(wrong);
        Reply login = new Reply();
        manager.loginUser(new User("admin", "reef", "1"), login.as(DeviceManager.LoginUserCallback.class));
        await(login);
        Reply me = new Reply();
        manager.getUser(me.as(DeviceManager.GetUserCallback.class));
        assertEquals("admin", ((User) await(me)).name);

        Reply add = new Reply();
        manager.addUser(new User("guest", "fish", "0"), add.as(DeviceManager.AddUserCallback.class));
        await(add);
        Reply change = new Reply();
        manager.setUser(new User("guest", "coral", "0"), change.as(DeviceManager.SetUserCallback.class));
        await(change);
        Reply users = new Reply();
        manager.getUsers(users.as(DeviceManager.GetUsersCallback.class));
        List<User> list = await(users);
        // The guest's password reads back as the one set by setUser, not the one added.
        assertEquals("coral", list.get(1).password);
        Reply delete = new Reply();
        manager.deleteUser(list.get(1), delete.as(DeviceManager.DeleteUserCallback.class));
        await(delete);
        Reply deleteAgain = new Reply();
        // The user is already deleted, so this delete must fail.
        manager.deleteUser(list.get(1), deleteAgain.as(DeviceManager.DeleteUserCallback.class));
        failure(deleteAgain);

        // the local user and the caches go with a logout
        manager.setUser(list.get(0));
        assertEquals("admin", manager.getUser().name);
        manager.logoutUser();
        assertNull(manager.getUser());
    }

    @Test
    public void wifiPasswordReachesTheGateway() {
        Reply get = new Reply();
        manager.getWifis(get.as(DeviceManager.GetWifisCallback.class));
        List<Wifi> wifis = await(get);
        assertEquals("ReefNet", wifis.get(0).ssid);
        wifis.get(0).password = "s3cret";
        Reply set = new Reply();
        manager.setWifi(wifis.get(0), set.as(DeviceManager.SetWifiCallback.class));
        await(set);
        Reply again = new Reply();
        manager.getWifis(again.as(DeviceManager.GetWifisCallback.class));
        // The password written with setWifi must come back from the next getWifis.
        assertEquals("s3cret", ((List<Wifi>) await(again)).get(0).password);
    }

    private List<Program> programs() {
        // Marks the program cache stale so each read goes back to the gateway.
        manager.requestUpdateCachedProgram();
        Reply reply = new Reply();
        manager.getPrograms(reply.as(DeviceManager.GetProgramsCallback.class));
        return await(reply);
    }

    @Test
    public void programsAreStoredDeletedAndReset() {
        // Edits a copy made by the copy constructor, so the program read from the gateway stays as
        // it came.
        Program program = new Program(programs().get(0));
        program.programName = "Copy & Paste";
        program.blueCurve0.curvePoints.get(1).value = 33;
        Reply set = new Reply();
        manager.setProgram(program, set.as(DeviceManager.SetProgramCallback.class));
        await(set);
        List<Program> stored = programs();
        assertEquals("Copy & Paste", stored.get(1).programName);
        assertTrue(stored.get(1).compareProgram(program));
        // The stored copy matches; the first program differs at least in the changed curve point
        // and does not.
        assertFalse(stored.get(0).compareProgram(program));
        // a curve missing, or with a point more, on either side is no match
        Program partial = new Program(program);
        partial.redCurve0 = null;
        assertFalse(program.compareProgram(partial));
        partial.redCurve0 = new Program.Curve(program.redCurve0);
        partial.redCurve0.curvePoints.add(new Program.CurvePoint(partial.redCurve0.curvePoints.get(0)));
        assertFalse(program.compareProgram(partial));
        // With an extra point the match fails from either side, so the comparison is not
        // one-sided.
        assertFalse(partial.compareProgram(program));

        Reply delete = new Reply();
        manager.deleteProgram(program, delete.as(DeviceManager.DeleteProgramCallback.class));
        await(delete);
        assertEquals(1, programs().size());

        final boolean[] reset = {false};
        // The one-element array lets the lambda set a flag; the reset answers on its own schedule,
        // hence the wait.
        manager.resetProgramList(() -> reset[0] = true);
        waitFor(() -> reset[0]);
        assertTrue(programs().isEmpty());

        // after a logout the next user gets the gateway's programs, here one stored by another
        // client, not the ones cached before
        Reply other = new Reply();
        // A second DeviceManager stores the program, so the shared manager's cache does not know
        // of it; after logoutUser the shared manager reads the gateway and finds that one program.
        new DeviceManager() { }.setProgram(program, other.as(DeviceManager.SetProgramCallback.class));
        await(other);
        manager.logoutUser();
        Reply afterLogout = new Reply();
        manager.getPrograms(afterLogout.as(DeviceManager.GetProgramsCallback.class));
        assertEquals(1, ((List<?>) await(afterLogout)).size());
    }

    @Test
    public void gatewayUpkeep() {
        Reply allow = new Reply();
        manager.allowAddDevice(allow.as(DeviceManager.AllowAddDeviceCallback.class));
        await(allow);
        Reply refresh = new Reply();
        manager.refreshCache(refresh.as(DeviceManager.RefreshCacheCallback.class));
        await(refresh);
        Reply setRefresh = new Reply();
        manager.setRefreshCache(setRefresh.as(DeviceManager.SetRefreshCacheCallback.class));
        await(setRefresh);
        Reply time = new Reply();
        manager.setTime(time.as(DeviceManager.SetTimeCallback.class));
        await(time);
    }
}
