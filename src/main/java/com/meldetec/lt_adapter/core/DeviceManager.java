/*
 * Singleton facade that turns app requests about rooms, groups, scenes, devices, alarms, programs,
 * users and Wi-Fi into named service calls on the shared LongtoothManager. It sends XML command
 * strings and parses the XML replies into data objects. Each operation reports back through its
 * own small callback interface with a fail method and a success method, and every callback use
 * here except in resetProgramList is skipped when the callback is null. Room, group, scene,
 * device, alarm and program lists are cached behind per-kind dirty flags that set and delete calls
 * raise again. Per-room and per-group device lists are cached in hashtables whose entries are
 * removed to force a refetch. Most MIB writes change the cached Device objects before the request
 * is sent.
 */
package com.meldetec.lt_adapter.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.meldetec.lt_adapter.core.LongtoothManager.LongtoothServiceResponseCallback;
import com.meldetec.lt_adapter.data.Alarm;
import com.meldetec.lt_adapter.data.Command;
import com.meldetec.lt_adapter.data.Device;
import com.meldetec.lt_adapter.data.Group;
import com.meldetec.lt_adapter.data.Program;
import com.meldetec.lt_adapter.data.Room;
import com.meldetec.lt_adapter.data.Scene;
import com.meldetec.lt_adapter.data.User;
import com.meldetec.lt_adapter.data.Wifi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DeviceManager {

  private final static String TAG = "DeviceManagerCore";
  /**
   * Created by the first sharedInstance call and returned by every later call, so all screens
   * share one set of caches and one observer slot.
   */
  static DeviceManager instance = null;
  protected Handler mHandler = new Handler();

  /**
   * Set once in the constructor; every service call in this class goes through this manager's
   * callService, which hands the raw reply string to the given callback.
   */
  protected LongtoothManager mlongtoothManager;
  /**
   * Holds at most one listener; gateway notifications go only to the most recently registered
   * observer.
   */
  protected NotifyFromGatewayCallback _currentObserver;
  /**
   * Set only through setUser(User) and cleared by logoutUser; loginUser and the service-backed
   * user calls neither read nor write it.
   */
  protected User mUser;

  /**
   * Dirty flags, one per cached list kind. True means the next getter call must ask the service. A
   * successful fetch clears the flag, and set or delete calls of that kind raise it again.
   */
  protected Boolean _dfGetRooms;
  protected Boolean _dfGetGroups;
  protected Boolean _dfGetScenes;
  protected Boolean _dfGetDevices;
  protected Boolean _dfGetAlarms;
  protected Boolean _dfGetPrograms;

  /**
   * Device lists keyed by group id (and below, by room id). There is no dirty flag here: a missing
   * key is what makes getDevicesByGroup or getDevicesByRoom go to the service, so invalidation
   * means removing the key.
   */
  protected Hashtable<String, List<Device>> _cachedDevicesByGroup;
  protected Hashtable<String, List<Device>> _cachedDevicesByRoom;
  /**
   * Last successful fetch of each kind. They start as empty lists, and the getters also refetch
   * when a list is null.
   */
  protected List<Room> _cachedRooms;
  protected List<Group> _cachedGroups;
  protected List<Scene> _cachedScenes;
  protected List<Device> _cachedDevices;
  protected List<Alarm> _cachedAlarms;
  protected List<Program> _cachedPrograms;

  /**
   * Updated from each GetUpdateDeviceCache reply and reset to 0 after a successful
   * SetAllowNewDevices call; read through getGreyListDevicesCount.
   */
  private int _greyListDevicesCount = 0;

  //// init ////

  protected DeviceManager() {

    // Both singletons are wired together at construction, so LongtoothManager.sharedInstance must
    // be usable before the first DeviceManager.sharedInstance call.
    mlongtoothManager = LongtoothManager.sharedInstance();

    _currentObserver = null;
    mUser = null;

    // Every flag starts true so the first getter call of each kind goes to the service even though
    // the cache lists below start empty and non-null.
    _dfGetRooms = true;
    _dfGetGroups = true;
    _dfGetScenes = true;
    _dfGetDevices = true;
    _dfGetAlarms = true;
    _dfGetPrograms = true;

    _cachedDevicesByGroup = new Hashtable<>();
    _cachedDevicesByRoom = new Hashtable<>();
    _cachedRooms = new ArrayList<>();
    _cachedGroups = new ArrayList<>();
    _cachedScenes = new ArrayList<>();
    _cachedDevices = new ArrayList<>();
    _cachedAlarms = new ArrayList<>();
    _cachedPrograms = new ArrayList<>();

    Log.i(TAG, "created");
  }

  /**
   * Lazy creation with a plain null check and no locking, so the first call is expected to come
   * from a single thread.
   */
  public static DeviceManager sharedInstance() {
    if (instance == null) {
      instance = new DeviceManager();
    }
    return instance;
  }

  /**
   * Sends a shell-style command through the generic "cmd" service and runs the callback whatever
   * the reply holds, error marker included. The callback is run without a null check here, so it
   * must not be null. The program cache flag is not touched, so callers that need fresh programs
   * should also call requestUpdateCachedProgram.
   */
  public void resetProgramList(final Runnable callback) {
    mlongtoothManager.callService("cmd", "rm /root/program.xml", new LongtoothManager.LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        callback.run();
      }
    });
  }

  /**
   * Every parse of a service reply in this class goes through here. Any parser, IO or
   * configuration failure is logged and turned into null, so callers must treat null as "reply was
   * not XML".
   */
  public Document parseXMLStr(String responseXMLStr) {
    DocumentBuilder db;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Entity references are kept as nodes instead of being replaced with their text.
      factory.setExpandEntityReferences(false);
      try {
        // Where the parser supports this feature, any reply containing a DOCTYPE declaration is
        // rejected with a SAXException, which ends in the null return below. Parsers that lack the
        // feature skip the setting silently and go on.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException e) {
        // feature not supported by this parser
      }
      db = factory.newDocumentBuilder();
      // getBytes uses the platform default charset, so replies are decoded as bytes in that
      // charset rather than as the original Java string.
      return db.parse(new ByteArrayInputStream(responseXMLStr.getBytes()));
    } catch (SAXException e) {
      Log.w(TAG, "SAXException", e);
    } catch (IOException e) {
      Log.w(TAG, "IOException", e);
    } catch (ParserConfigurationException e) {
      Log.w(TAG, "ParserConfigurationException", e);
    }
    return null;
  }

  /**
   * Builds the commands that capture a device's current state into a scene. It only appends to
   * scene.commands and sends nothing. Each of the three labelled device IDs gets a LumCurrent
   * command, and the two colour bulbs also get a colour target. Every device, matching or not,
   * then gets a Mode command and an AddSceneId command, so a device matching none of the IDs
   * yields just those two.
   */
  public void addDeviceToScene(Scene scene, Device device) {

    if (device.isEqualMibVar("DeviceID", "DeviceID", "134287733"))//CCT BULB WITHOUT COLOUR
    {

      // A Mode value of "0" records brightness 0 instead of the stored LumCurrent, so replaying
      // the scene turns the bulb off rather than restoring an old level.
      if (device.isEqualMibVar("BulbControl", "Mode", "0"))//device is off
      {
        scene.commands.add(new Command(device.id, "BulbControl", "LumCurrent", "0"));
      } else {
        // Integer.valueOf throws NumberFormatException if the stored LumCurrent is not a decimal
        // integer. A missing value falls back to "0", which the floor below then raises.
        int lum = Integer.valueOf(device.getMibVar("BulbControl", "LumCurrent", "0"));
        // Brightness floor for a bulb that is on. For example, a stored LumCurrent of "5" becomes
        // "12", "0" becomes "12", and "40" is kept as "40". An on bulb therefore never gets a
        // saved level under 12.
        if (lum < 12) {
          lum = 12;
        }
        scene.commands.add(new Command(device.id, "BulbControl", "LumCurrent", String.valueOf(lum)));
      }
    } else if (device.isEqualMibVar("DeviceID", "DeviceID", "134289243"))//CCT BULB WITH COLOUR
    {

      if (device.isEqualMibVar("BulbControl", "Mode", "0"))//device is off
      {
        scene.commands.add(new Command(device.id, "BulbControl", "LumCurrent", "0"));
      } else {
        int lum = Integer.valueOf(device.getMibVar("BulbControl", "LumCurrent", "0"));
        if (lum < 12) {
          lum = 12;
        }
        scene.commands.add(new Command(device.id, "BulbControl", "LumCurrent", String.valueOf(lum)));
      }
      // Copies the current colour temperature target into the scene, defaulting to "0" when the
      // device has no value for it.
      scene.commands.add(new Command(device.id, "ColourControl", "CctTarget", device.getMibVar("ColourControl", "CctTarget", "0")));


    } else if (device.isEqualMibVar("DeviceID", "DeviceID", "134289244"))//HSV BULB
    {

      if (device.isEqualMibVar("BulbControl", "Mode", "0"))//device is off
      {
        scene.commands.add(new Command(device.id, "BulbControl", "LumCurrent", "0"));
      } else {
        int lum = Integer.valueOf(device.getMibVar("BulbControl", "LumCurrent", "0"));
        if (lum < 12) {
          lum = 12;
        }
        scene.commands.add(new Command(device.id, "BulbControl", "LumCurrent", String.valueOf(lum)));
      }

      // Same pattern as the colour-temperature case, but the hue/saturation target is copied
      // instead.
      scene.commands.add(new Command(device.id, "ColourControl", "HueSatTarget", device.getMibVar("ColourControl", "HueSatTarget", "0")));
    }

    // Added after the brightness and colour commands, so when the scene is replayed in list order
    // the mode is set after the levels. AddSceneId comes last and carries the scene's current id.
    scene.commands.add(new Command(device.id, "BulbControl", "Mode", device.getMibVar("BulbControl", "Mode", "0")));
    scene.commands.add(new Command(device.id, "BulbScene", "AddSceneId", scene.id));
  }

  /**
   * Queues the removal on the scene's command list only; nothing is sent here, and any earlier
   * commands for the same device stay in the list.
   */
  public void removeDeviceFromScene(Scene scene, Device device) {
    scene.commands.add(new Command(device.id, "BulbScene", "DelSceneId", scene.id));
  }

  /**
   * Queues a group membership change on group.commands; nothing is sent by this method.
   */
  public void addDeviceToGroup(Group group, Device device) {
    Command cmd = new Command();
    cmd.device = device.id;
    cmd.mib = "Groups";
    cmd.var = "AddGroup";
    cmd.val = group.id;
    group.commands.add(cmd);
  }

  /**
   * Mirror of addDeviceToGroup with the RemoveGroup variable; the command is only queued.
   */
  public void removeDeviceFromGroup(Group group, Device device) {
    Command cmd = new Command();
    cmd.device = device.id;
    cmd.mib = "Groups";
    cmd.var = "RemoveGroup";
    cmd.val = group.id;
    group.commands.add(cmd);
  }

  /**
   * Connects the Longtooth manager to the given id; a first-register wait is reported as a failure.
   */
  public void connectWithId(String id, final connectWithIdCallback callback) {

    mlongtoothManager.connectWithId(id, new LongtoothManager.LongtoothConnectedCallback() {
      @Override
      public void longtoothConnected() {
        // Each outcome of LongtoothManager.connectWithId maps to exactly one of this callback's
        // two methods.
        if (callback != null) callback.connectWithIdSuccess();
      }

      @Override
      public void longtoothFirstRegisterWaiting() {
        if (callback != null) callback.connectWithIdFail();
      }
    });
  }

  /**
   * Replaces any earlier observer; passing null stops notifications from being delivered.
   */
  public void registerObserver(NotifyFromGatewayCallback observer) {
    _currentObserver = observer;
  }

  /**
   * With no observer registered, the notification is dropped without being parsed. Otherwise an
   * XML payload is turned into a Command, and anything the parser rejects goes to the String
   * overload unchanged.
   */
  public void notifyFromGateway(String responseXMLStr) {
    if (_currentObserver != null) {
      Document doc = parseXMLStr(responseXMLStr);
      if (doc != null) {
        _currentObserver.didReceiveNotification(Command.createFrom(doc));
      } else {
        _currentObserver.didReceiveNotification(responseXMLStr);
      }
    }
  }

  public User getUser() {
    return mUser;
  }

  public void setUser(User _user) {
    mUser = _user;
  }

  /**
   * Clears the user and marks every list kind dirty. The caches are replaced with new empty
   * containers rather than cleared, so lists already handed to callers (getGroups, getScenes and
   * getDevices pass the cached list itself) keep their contents.
   */
  public void logoutUser() {
    mUser = null;
    _dfGetDevices = true;
    _dfGetScenes = true;
    _dfGetGroups = true;
    _dfGetRooms = true;
    _dfGetAlarms = true;
    _dfGetPrograms = true;

    _cachedDevices = new ArrayList<>();
    _cachedGroups = new ArrayList<>();
    _cachedRooms = new ArrayList<>();
    _cachedScenes = new ArrayList<>();
    _cachedPrograms = new ArrayList<>();
    _cachedAlarms = new ArrayList<>();

    _cachedDevicesByGroup = new Hashtable<>();
    _cachedDevicesByRoom = new Hashtable<>();

  }

  /**
   * Sends the user's XML and counts only an exact "200" reply as success; any other reply, error
   * marker included, goes to the fail callback. The user is not stored, so callers that want
   * getUser() to return it must call setUser(User) themselves.
   */
  public void loginUser(final User user, final LoginUserCallback callback) {

    Log.i(TAG, "Longtooth call: LoginUser");
    mlongtoothManager.callService("LoginUser", user.toXMLString(true), new LongtoothServiceResponseCallback() {

      @Override
      public void longtoothServiceResponseFinished(String data) {

        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {

          Log.i(TAG, "Longtooth call: LoginUser success");
          if (callback != null) callback.loginUserCallbackSuccess();
        } else {

          Log.i(TAG, "Longtooth call: LoginUser fail");
          if (callback != null) callback.loginUserCallbackFail();
        }
      }
    });
  }

  /**
   * Marks groups and devices dirty but leaves the per-room and per-group hashtables alone, so
   * getDevicesByRoom and getDevicesByGroup may still return old lists.
   */
  public void requestUpdateCachedDevices() {
    _dfGetGroups = true;
    _dfGetDevices = true;
  }

  /**
   * A null or empty id, or a room without a cached entry, changes nothing; otherwise the room's
   * entry is removed so the next getDevicesByRoom refetches it.
   */
  public void requestUpdateCachedDevicesByRoom(String roomId) {
    if (roomId != null && roomId.length() > 0 && _cachedDevicesByRoom.get(roomId) != null) {
      _cachedDevicesByRoom.remove(roomId);
    }
  }

  /**
   * Only raises the flag; the next getPrograms call does the refetch.
   */
  public void requestUpdateCachedProgram() {
    _dfGetPrograms = true;
  }

  /*
	 * Rooms
	 */

  public void getRooms(final GetRoomsCallback callback) {

    Log.i(TAG, "Longtooth call: GetRooms");
    // The service is asked only when the flag is set or the cache is null; otherwise the cached
    // rooms are returned at once without any service call.
    if (_dfGetRooms || _cachedRooms == null) {
      mlongtoothManager.callService("GetRooms", "", new LongtoothServiceResponseCallback() {
        @Override
        public void longtoothServiceResponseFinished(String data) {
          // Only the error marker counts as failure. Any other reply, even one the parser rejects,
          // is taken as success, and the possibly null Document is passed to Room.createListFrom.
          if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {

            Log.i(TAG, "Longtooth call: GetRooms fail");
            if (callback != null) callback.getRoomsFail();
          } else {

            Log.i(TAG, "Longtooth call: GetRooms success");
						/* Parse data */
            List<Room> rooms = Room.createListFrom(parseXMLStr(data));

						/* Cache data */
            _dfGetRooms = false;
            // The flag is cleared only on success, so a failed fetch leaves it set and the next
            // call tries again.
            _cachedRooms = rooms;

						/* Handle results */
            if (callback != null) callback.getRoomsSuccess(new ArrayList<Room>(rooms));
          }
        }
      });
    } else {
      Log.i(TAG, "Longtooth call: [cached] GetRooms success");
      // Callers get a new ArrayList over the cached rooms, so adding or removing entries does not
      // change the cache, though the Room objects themselves are shared.
      if (callback != null) callback.getRoomsSuccess(new ArrayList<Room>(_cachedRooms));
    }
  }


  public void setRoom(final Room room, final SetRoomCallback callback) {

    Log.i(TAG, "Longtooth call: SetRoom");
    // The room XML is wrapped in a command element, the same wrapper used by setGroup, setScene,
    // setAlarm and setProgram.
    final String command = "<command>" + room.toXMLString(false) + "</command>";
    mlongtoothManager.callService("SetRoom", command, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        // Any reply other than the error marker counts as success; unlike deleteRoom, no "200"
        // check is made.
        if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {

          Log.i(TAG, "Longtooth call: SetRoom fail");
          if (callback != null) callback.setRoomFail();
        } else {

          Log.i(TAG, "Longtooth call: SetRoom success");
					/* Cache data */
          _dfGetRooms = true;
          // Removing the room's device list makes the next getDevicesByRoom refetch it, because
          // the room's membership or settings may have changed.
          if (_cachedDevicesByRoom.get(room.id) != null) {
            _cachedDevicesByRoom.remove(room.id);
          }
					/* Handle results */
          if (callback != null) callback.setRoomSuccess(room);
        }
      }
    });
  }

  public void deleteRoom(final Room room, final DeleteRoomCallback callback) {
    Log.i(TAG, "Longtooth call: DeleteRoom");
    // The room is identified by id only; the rest of the Room object is not sent.
    String command = "<command><room>" + room.id + "</room></command>";
    mlongtoothManager.callService("DeleteRoom", command, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        // Success needs the exact reply "200"; only then are the room flag and the room's device
        // list invalidated.
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {

          Log.i(TAG, "Longtooth call: DeleteRoom success");
					/* Cache data */
          _dfGetRooms = true;
          if (_cachedDevicesByRoom.get(room.id) != null) {
            _cachedDevicesByRoom.remove(room.id);
          }
					/* Handle results */
          if (callback != null) callback.deleteRoomSuccess(room);
        } else {

          Log.i(TAG, "Longtooth call: DeleteRoom fail");
          if (callback != null) callback.deleteRoomFail();
        }
      }
    });
  }


	/*
	 * Groups
	 */

  public void getGroups(final GetGroupsCallback callback) {

    Log.i(TAG, "Longtooth call: GetGroups");
    // Same cache rule as getRooms: the service is called only when the flag is set or the list is
    // null.
    if (_dfGetGroups || _cachedGroups == null) {
      mlongtoothManager.callService("GetGroups", "", new LongtoothServiceResponseCallback() {
        @Override
        public void longtoothServiceResponseFinished(String data) {
          if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {

            Log.i(TAG, "Longtooth call: GetGroups fail");
            if (callback != null) callback.getGroupsFail();
          } else {

            Log.i(TAG, "Longtooth call: GetGroups success");

						/* Parse data */
            List<Group> groups = Group.createListFrom(parseXMLStr(data));

						/* Cache data */
            _dfGetGroups = false;
            // Unlike getRooms, the parsed list itself is both cached and handed to the callback,
            // so a caller that edits it edits the cache.
            _cachedGroups = groups;

						/* Handle results */
            if (callback != null) callback.getGroupsSuccess(groups);
          }
        }
      });
    } else {
      Log.i(TAG, "Longtooth call: [cached] GetGroups success");
      // The cached list object is passed directly, so changes the caller makes to it persist until
      // the next refetch or logout.
      if (callback != null) callback.getGroupsSuccess(_cachedGroups);
    }
  }


  public void setGroup(final Group group, final SetGroupCallback callback) {

    Log.i(TAG, "Longtooth call: SetGroup");
    final String command = "<command>" + group.toXMLString(false) + "</command>";
    mlongtoothManager.callService("SetGroup", command, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        // Failure is the error marker, or a group that already has an id getting back a reply
        // other than that id. For group.id "3", a reply of "3" succeeds and a reply of "200"
        // fails. For a new group with id "" any non-error reply succeeds and is taken as the new
        // id.
        if (data.equals(Constant.LONGTOOTH_ERROR_MSG) || (!group.id.equals("") && !data.equals(group.id))) {

          Log.i(TAG, "Longtooth call: SetGroup fail");
          if (callback != null) callback.setGroupFail();
        } else {

          Log.i(TAG, "Longtooth call: SetGroup success");
					/* Cache data */
          _dfGetGroups = true;
          // Eviction uses the id held before the update, so for a new group it looks up the key ""
          // rather than the id assigned below.
          if (_cachedDevicesByGroup.get(group.id) != null) {
            _cachedDevicesByGroup.remove(group.id);
          }
          // Assigns the server-issued id to a new group in place, so the Group object passed to
          // setGroupSuccess and still held by the caller now carries it. For example, id "" with
          // reply "7" becomes "7".
          if (group.id.equals("")) group.id = data;
					/* Handle results */
          if (callback != null) callback.setGroupSuccess(group);
        }
      }
    });
  }

  /**
   * Only the group id is sent; success needs the exact reply "200".
   */
  public void deleteGroup(final Group group, final DeleteGroupCallback callback) {

    Log.i(TAG, "Longtooth call: DeleteGroup");
    String command = "<command><group>" + group.id + "</group></command>";
    mlongtoothManager.callService("DeleteGroup", command, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {

          Log.i(TAG, "Longtooth call: DeleteGroup success");
					/* Cache data */
          _dfGetGroups = true;
          // Drops the group's cached device list so a later getDevicesByGroup with the same id
          // goes back to the service.
          if (_cachedDevicesByGroup.get(group.id) != null) {
            _cachedDevicesByGroup.remove(group.id);
          }
					/* Handle results */
          if (callback != null) callback.deleteGroupSuccess(group);
        } else {

          Log.i(TAG, "Longtooth call: DeleteGroup fail");
          if (callback != null) callback.deleteGroupFail();
        }
      }
    });
  }


	/*
	 * Scenes
	 */

  public void getScenes(final GetScenesCallback callback) {

    Log.i(TAG, "Longtooth call: GetScenes");
    // Same cache rule as the other list getters. This interface's methods start with a capital
    // letter, so implementations must use those exact names.
    if (_dfGetScenes || _cachedScenes == null) {
      mlongtoothManager.callService("GetScenes", "", new LongtoothServiceResponseCallback() {
        @Override
        public void longtoothServiceResponseFinished(String data) {
          if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {

            Log.i(TAG, "Longtooth call: GetScenes fail");
            if (callback != null) callback.GetScenesFail();
          } else {

            Log.i(TAG, "Longtooth call: GetScenes success");

						/* Parse data */
            List<Scene> scenes = Scene.createListFrom(parseXMLStr(data));
						/* Cache data */
            _dfGetScenes = false;
            // The parsed list is cached and also given to the callback as the same object, as in
            // getGroups.
            _cachedScenes = scenes;
						/* Handle results */
            if (callback != null) callback.GetScenesSuccess(scenes);
          }
        }
      });
    } else {
      Log.i(TAG, "Longtooth call: [cached] GetScenes success");
      // Returns the cached list itself, not a copy.
      if (callback != null) callback.GetScenesSuccess(_cachedScenes);
    }
  }


  public void deleteScene(final Scene scene, final DeleteSceneCallback callback) {

    Log.i(TAG, "Longtooth call: DeleteScene");
    String command = "<command><scene>" + scene.id + "</scene></command>";
    mlongtoothManager.callService("DeleteScene", command, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        // Only the scene flag is raised; there is no per-scene device cache to evict.
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {

          Log.i(TAG, "Longtooth call: DeleteScene success");
					/* Cache data */
          _dfGetScenes = true;
					/* Handle results */
          if (callback != null) callback.deleteSceneSuccess(scene);
        } else {

          Log.i(TAG, "Longtooth call: DeleteScene fail");
          if (callback != null) callback.deleteSceneFail();
        }
      }
    });
  }

  public void setScene(final Scene scene, final SetSceneCallback callback) {

    Log.i(TAG, "Longtooth call: SetScene");
    // The scene XML, which may include queued commands from addDeviceToScene or
    // removeDeviceFromScene, is wrapped in a command element.
    String command = "<command>" + scene.toXMLString(false) + "</command>";
    mlongtoothManager.callService("SetScene", command, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        // Same rule as setGroup: a scene with an id must get that id back, and a scene with an
        // empty id accepts any non-error reply.
        if (data.equals(Constant.LONGTOOTH_ERROR_MSG) || (!scene.id.equals("") && !data.equals(scene.id))) {

          Log.i(TAG, "Longtooth call: SetScene fail");
          if (callback != null) callback.setSceneFail();
        } else {

          Log.i(TAG, "Longtooth call: SetScene success");
					/* Cache data */
          _dfGetScenes = true;
          // A new scene takes the returned string as its id in place. For example, id "" with
          // reply "12" leaves scene.id equal to "12" when setSceneSuccess runs.
          if (scene.id.equals("")) scene.id = data;
					/* Handle results */
          if (callback != null) callback.setSceneSuccess(scene);
        }
      }
    });
  }


	/*
	 * Devices
	 */

  public void getDevices(final GetDevicesCallback callback) {

    Log.i(TAG, "Longtooth call: GetDevices");
    // Same cache rule as the other list getters; requestUpdateCachedDevices and logoutUser are the
    // only places shown that set this flag again.
    if (_dfGetDevices || _cachedDevices == null) {
      mlongtoothManager.callService("GetDevices", "", new LongtoothServiceResponseCallback() {
        @Override
        public void longtoothServiceResponseFinished(String data) {
          if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {

            Log.i(TAG, "Longtooth call: GetDevices fail");
            if (callback != null) callback.getDevicesFail();
          } else {

            Log.i(TAG, "Longtooth call: GetDevices success");

						/* Parse data */
            List<Device> devices = Device.createListFrom(parseXMLStr(data));

						/* Cache data */
            _dfGetDevices = false;
            // This list is the one that setMibVar, setBatchMibVar and setBatchMibVarByGroup update
            // in place.
            _cachedDevices = devices;

						/* Handle results */
            if (callback != null) callback.getDevicesSuccess(devices);
          }
        }
      });
    } else {
      Log.i(TAG, "Longtooth call: [cached] GetDevices success");
      // The cached list object itself is returned, so it reflects any in-place MIB updates made
      // since the fetch.
      if (callback != null) callback.getDevicesSuccess(_cachedDevices);
    }
  }

  public void getUpdateDeviceCache(final GetUpdateDeviceCacheCallback callback) {
    Log.i(TAG, "Longtooth call: GetUpdateDeviceCache");
    // Always calls the service, whatever the flag says. On success it replaces the device cache
    // but leaves _dfGetDevices as it was, so a later getDevices may still refetch.
    mlongtoothManager.callService("GetUpdateDeviceCache", "", new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {

          Log.i(TAG, "Longtooth call: GetUpdateDeviceCache fail");
          if (callback != null) callback.getUpdateDeviceCacheFail();
        } else {

          Log.i(TAG, "Longtooth call: GetUpdateDeviceCache success");
					/* Cache data */
          List<Device> devices = Device.createListFrom(parseXMLStr(data));
          // The same reply is parsed three separate times: once for the cache, once for the
          // grey-list count, and once for the callback list.
          _cachedDevices = devices;
          // The grey-list count is stored only here, and it is overwritten on every successful
          // reply.
          _greyListDevicesCount = Device.getGreyListDevicesCount(parseXMLStr(data));
					/* Handle results */
          if (callback != null) callback.getUpdateDeviceCacheSuccess(Device.createListFrom(parseXMLStr(data)));
        }
      }
    });
  }

  /**
   * The context is cast to Activity, so it must be one. The dialog is skipped when that activity
   * is finishing. It is built and shown on the calling thread, unlike showMsg.
   */
  public void showDialog(Context context, String title, String msg, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener cancelListener) {
    AlertDialog.Builder alert = new AlertDialog.Builder(context)
        .setMessage(msg)
        .setTitle(title)
        .setPositiveButton(android.R.string.yes, yesListener)
        .setNegativeButton(android.R.string.no, cancelListener)
        .setIcon(android.R.drawable.ic_dialog_alert);
    // Showing a dialog for an activity that is finishing would fail, so the dialog is simply
    // dropped.
    if (!((Activity) context).isFinishing()) {
      alert.show();
    }
  }

  /**
   * Shows a message with a single OK-style button whose listener does nothing; AlertDialog buttons
   * dismiss the dialog on their own.
   */
  public void showMsg(Context context, String msg) {
    final AlertDialog.Builder alert = new AlertDialog.Builder(context);
    alert.setMessage(msg);

    alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int i) {
      }
    });

    Activity activity = (Activity) context;
    if (activity != null && !activity.isFinishing()) {
      // show() is posted to the activity's UI thread, so this method may be called from a
      // background thread such as a service callback.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          alert.show();
        }
      });
    }
  }

  /**
   * Returns the last grey-list count from getUpdateDeviceCache, or 0 before any such call or after
   * a successful setAllowNewDevices.
   */
  public int getGreyListDevicesCount() {
    return _greyListDevicesCount;
  }

  public void setAllowNewDevices(final SetAllowNewDevicesCallback callback) {
    Log.i(TAG, "Longtooth call: SetAllowNewDevices");
    mlongtoothManager.callService("SetAllowNewDevices", "", new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        // Any reply other than the error marker counts as success.
        if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {
          Log.i(TAG, "Longtooth call: SetAllowNewDevices fail");
          if (callback != null)
            callback.setAllowNewDevicesCallbackFail();
        } else {
          Log.i(TAG, "Longtooth call: SetAllowNewDevices success");
          if (callback != null)
            callback.setAllowNewDevicesCallbackSuccess();
          // The count is reset after the success callback has run, so a callback that reads
          // getGreyListDevicesCount still sees the old count.
          _greyListDevicesCount = 0;
        }
      }
    });
  }

  /**
   * Cached per room id with no dirty flag. An entry lasts until setRoom, deleteRoom,
   * requestUpdateCachedDevicesByRoom or logoutUser removes it, and a failed fetch stores nothing.
   */
  public void getDevicesByRoom(final Room room, final GetDevicesByRoomCallBack callback) {
    Log.i(TAG, "Longtooth call: GetDevicesByRoom");
    if (_cachedDevicesByRoom.get(room.id) == null) {

      String command = "<command><room>" + room.id + "</room></command>";
      // The request names the room by id in a command element.
      mlongtoothManager.callService("GetDevicesByRoom", command, new LongtoothServiceResponseCallback() {
        @Override
        public void longtoothServiceResponseFinished(String data) {

          if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {

            Log.i(TAG, "Longtooth call: GetDevicesByRoom fail");
            if (callback != null) callback.getDevicesByRoomFail();
          } else {

            Log.i(TAG, "Longtooth call: GetDevicesByRoom success");

						/* Parse data */
            List<Device> devices = Device.createListFrom(parseXMLStr(data));

						/* Cache data */
            _cachedDevicesByRoom.put(room.id, devices);

						/* Handle results */
            if (callback != null) callback.getDevicesByRoomSuccess(devices);
          }
        }
      });
    } else {
      Log.i(TAG, "Longtooth call: [cached] GetDevicesByRoom success");
      // The cached list itself is returned, so setMibVar and setBatchMibVar changes to its Device
      // objects are visible here.
      if (callback != null) callback.getDevicesByRoomSuccess(_cachedDevicesByRoom.get(room.id));
    }

  }

  /**
   * Same scheme as getDevicesByRoom, keyed by group id. Entries are removed by setGroup,
   * deleteGroup and logoutUser.
   */
  public void getDevicesByGroup(final Group group, final GetDevicesByGroupCallBack callback) {
    Log.i(TAG, "Longtooth call: GetDevicesByGroup");
    // A missing key, not a flag, is what triggers a fetch; the result is stored only when the
    // reply is not the error marker.
    if (_cachedDevicesByGroup.get(group.id) == null) {

      String command = "<command><group>" + group.id + "</group></command>";
      mlongtoothManager.callService("GetDevicesByGroup", command, new LongtoothServiceResponseCallback() {
        @Override
        public void longtoothServiceResponseFinished(String data) {

          if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {

            Log.i(TAG, "Longtooth call: GetDevicesByGroup fail");
            if (callback != null) callback.getDevicesByGroupFail();
          } else {

            Log.i(TAG, "Longtooth call: GetDevicesByGroup success");

						/* Parse data */
            List<Device> devices = Device.createListFrom(parseXMLStr(data));

						/* Cache data */
            _cachedDevicesByGroup.put(group.id, devices);

						/* Handle results */
            if (callback != null) callback.getDevicesByGroupSuccess(devices);
          }
        }
      });
    } else {
      Log.i(TAG, "Longtooth call: [cached] GetDevicesByGroup success");
      // Returns the cached list object; setBatchMibVarByGroup may have changed its devices in
      // place.
      if (callback != null) callback.getDevicesByGroupSuccess(_cachedDevicesByGroup.get(group.id));
    }
  }

  /**
   * Writes the new value into every cached Device with the same id before sending, so the UI sees
   * it at once. The cached value stays even if the service later reports failure. The per-group
   * hashtable is not updated here.
   */
  public void setMibVar(String deviceId, String mib, String var, String val, final SetMibVarCallback callback) {

    Log.i(TAG, "Longtooth call: SetMibVar");
    final Command cmd = new Command();
    cmd.device = deviceId;
    cmd.mib = mib;
    cmd.var = var;
    cmd.val = val;
    // The flat device list is checked for null, but the room hashtable below is iterated without a
    // check.
    if (_cachedDevices != null) {
      for (Device device : _cachedDevices) {
        if (device.id.equals(cmd.device)) {
          device.putMibVar(cmd.mib, cmd.var, cmd.val);
        }
      }
    }
    // A device that appears in several room lists is updated in each of them.
    for (String roomId : _cachedDevicesByRoom.keySet()) {
      for (Device device : _cachedDevicesByRoom.get(roomId)) {
        if (device.id.equals(cmd.device)) {
          device.putMibVar(cmd.mib, cmd.var, cmd.val);
        }
      }
    }

    // Success needs the exact reply "200". The callback receives the same Command that was sent,
    // with its device, mib, var and val fields.
    mlongtoothManager.callService("SetMibVar", cmd.toXMLString(true), new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {

          Log.i(TAG, "Longtooth call: SetMibVar success");
          if (callback != null) callback.setMibVarSuccess(cmd);
        } else {

          Log.i(TAG, "Longtooth call: SetMibVar fail");
          if (callback != null) callback.setMibVarFail();
        }
      }
    });
  }

  /**
   * Addresses a whole group through the group field of Command. Unlike setMibVar and the batch
   * calls, no cached Device is updated, so cached lists keep their old values until refetched.
   */
  public void setMibVarByGroup(String groupId, String mib, String var, String val, final SetMibVarByGroupCallback callback) {

    Log.i(TAG, "Longtooth call: SetMibVarByGroup");
    final Command cmd = new Command();
    cmd.group = groupId;
    cmd.mib = mib;
    cmd.var = var;
    cmd.val = val;
    mlongtoothManager.callService("SetMibVarByGroup", cmd.toXMLString(true), new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        // Success needs the exact reply "200".
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {

          Log.i(TAG, "Longtooth call: SetMibVarByGroup success");
          if (callback != null) callback.setMibVarByGroupSuccess(cmd);
        } else {

          Log.i(TAG, "Longtooth call: SetMibVarByGroup fail");
          if (callback != null) callback.setMibVarByGroupFail();
        }
      }
    });
  }

  /**
   * Fetches the user from the service and does not store it in mUser. The error marker, the reply
   * "500" and a reply that is not XML all lead to getUserCallbackFail.
   */
  public void getUser(final GetUserCallback callback) {

    Log.i(TAG, "Longtooth call: GetUser");
    mlongtoothManager.callService("GetUser", "", new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {

        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && !data.equals("500")) {

          Document doc = parseXMLStr(data);
          if (doc == null) {

            Log.i(TAG, "Longtooth call: GetUser fail");
            if (callback != null) callback.getUserCallbackFail();
          } else {

            Log.i(TAG, "Longtooth call: GetUser success");

            // The User is built from the whole parsed document.
            User user = User.createFrom(doc);
            if (callback != null) callback.getUserCallbackSuccess(user);
          }
        } else {

          Log.i(TAG, "Longtooth call: GetUser fail");
          if (callback != null) callback.getUserCallbackFail();
        }
      }
    });
  }

  /**
   * Sends the user's full XML form; success needs the exact reply "200".
   */
  public void addUser(User user, final AddUserCallback callback) {

    Log.i(TAG, "Longtooth call: AddUser");
    mlongtoothManager.callService("AddUser", user.toXMLString(true), new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {

          Log.i(TAG, "Longtooth call: AddUser success");
          if (callback != null) callback.addUserCallbackSuccess();
        } else {

          Log.i(TAG, "Longtooth call: AddUser fail");
          if (callback != null) callback.addUserCallbackFail();
        }
      }
    });
  }

  public void getUsers(final GetUsersCallback callback) {
    Log.i(TAG, "Longtooth call: GetUsers");
    // Always asks the service; user lists are not cached.
    mlongtoothManager.callService("GetUsers", "", new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {

          Log.i(TAG, "Longtooth call: GetUsers fail");
          if (callback != null) callback.getUsersFail();
        } else {

          Log.i(TAG, "Longtooth call: GetUsers success");

					/* Parse data */
          List<User> users = User.createListFrom(parseXMLStr(data));
          // The callback gets a new ArrayList, so changes to it do not touch the parsed list.
          if (callback != null) callback.getUsersSuccess(new ArrayList<User>(users));
        }
      }
    });
  }

  /**
   * Overload of setUser(User): this one updates the user on the service and leaves the locally
   * held mUser unchanged.
   */
  public void setUser(User user, final SetUserCallback callback) {
    Log.i(TAG, "Longtooth call: SetUser");
    mlongtoothManager.callService("SetUser", user.toXMLString(true), new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {
          Log.i(TAG, "Longtooth call: SetUser success");
          if (callback != null) callback.setUserSuccess();
        } else {

          Log.i(TAG, "Longtooth call: SetUser fail");
          if (callback != null) callback.setUserFail();
        }
      }
    });
  }

  public void deleteUser(final User user, final DeleteUserCallback callback) {

    Log.i(TAG, "Longtooth call: DeleteUser");
    // The whole user XML is sent to identify the user, not just an id; success needs the exact
    // reply "200".
    mlongtoothManager.callService("DeleteUser", user.toXMLString(true), new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {

          Log.i(TAG, "Longtooth call: DeleteUser success");
          if (callback != null) callback.deleteUserSuccess(user);
        } else {

          Log.i(TAG, "Longtooth call: DeleteUser fail");
          if (callback != null) callback.deleteUserFail();
        }
      }
    });
  }

  /**
   * Wi-Fi lists are not cached, so every call goes to the service.
   */
  public void getWifis(final GetWifisCallback callback) {
    Log.i(TAG, "Longtooth call: GetWifis");
    mlongtoothManager.callService("GetWifis", "", new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {
          Log.i(TAG, "Longtooth call: GetWifis fail");
          if (callback != null) callback.getWifisFail();
        } else {
          Log.i(TAG, "Longtooth call: GetWifis success");
					/* Parse data */
          List<Wifi> wifis = Wifi.createListFrom(parseXMLStr(data));
          if (callback != null) {
            callback.getWifisSuccess(new ArrayList<Wifi>(wifis));
          }
        }
      }
    });
  }

  public void setWifi(final Wifi wifi, final SetWifiCallback callback) {
    Log.i(TAG, "Longtooth call: SetWifi");
    // The Wi-Fi XML is sent without a command wrapper, and any reply other than the error marker
    // counts as success.
    mlongtoothManager.callService("SetWifi", wifi.toXMLString(false), new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {
          Log.i(TAG, "Longtooth call: SetWifi fail");
          if (callback != null) callback.setWifiFail();
        } else {
          Log.i(TAG, "Longtooth call: SetWifi success");
          if (callback != null) callback.setWifiSuccess(wifi);
        }
      }
    });
  }

  /**
   * Writes every command into the cached devices first, then sends them all in one request. Both
   * _cachedDevices and each cmd.device must be non-null here, since the list is iterated and the
   * id's length is read without checks.
   */
  public void setBatchMibVar(final ArrayList<Command> commands, final SetBatchMibVarCallback callback) {

    Log.i(TAG, "Longtooth call: SetBatchMibVar");

    for (Command cmd : commands) {

      for (Device device : _cachedDevices) {
        // An empty device id applies the command to every device in the flat cache. For example, a
        // command with device "" and var "Mode" sets Mode on all cached devices, while one with
        // device "5" sets it only on device "5".
        if (device.id.equals(cmd.device) || cmd.device.length() == 0) {
          device.putMibVar(cmd.mib, cmd.var, cmd.val);
        }
      }
      // Room lists need an exact id match; an empty device id updates no device here, so room
      // caches can differ from the flat list after such a command.
      for (String roomId : _cachedDevicesByRoom.keySet()) {
        for (Device device : _cachedDevicesByRoom.get(roomId)) {
          if (device.id.equals(cmd.device)) {
            device.putMibVar(cmd.mib, cmd.var, cmd.val);
          }
        }
      }
    }

    // The request body is a command_collection element holding each command's XML in list order.
    String commandStr = "<command_collection>";
    for (Command cmd : commands) {
      commandStr += cmd.toXMLString(true);
    }
    commandStr = commandStr + "</command_collection>";
    mlongtoothManager.callService("SetBatchMibVar", commandStr, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {
          Log.i(TAG, "Longtooth call: SetBatchMibVar success");
          // The callback receives the same command list that was passed in.
          if (callback != null) callback.setBatchMibVarSuccess(commands);
        } else {

          Log.i(TAG, "Longtooth call: SetBatchMibVar fail");
          if (callback != null) callback.setBatchMibVarFail();
        }
      }
    });
  }

  /**
   * Like setBatchMibVar, but each command is also applied to the cached device list of the group
   * named in cmd.group. _cachedDevices must be non-null.
   */
  public void setBatchMibVarByGroup(final ArrayList<Command> commands, final SetBatchMibVarByGroupCallback callback) {

    Log.i(TAG, "Longtooth call: SetBatchMibVar");

    for (Command cmd : commands) {

      for (Device device : _cachedDevices) {
        // Only an exact device id match updates the flat list here; there is no empty-id wildcard
        // as in setBatchMibVar.
        if (device.id.equals(cmd.device)) {
          device.putMibVar(cmd.mib, cmd.var, cmd.val);
        }
      }
      for (String groupId : _cachedDevicesByGroup.keySet()) {
        // Every device in the matching group's cached list gets the value, whatever its device id.
        // For example, cmd.group "2" updates each device cached under key "2", while other groups'
        // lists are left alone.
        if (groupId.equals(cmd.group)) {
          for (Device device : _cachedDevicesByGroup.get(groupId)) {
            device.putMibVar(cmd.mib, cmd.var, cmd.val);
          }
        }
      }
    }

    // Serialized the same way as setBatchMibVar, but sent to the SetBatchMibVarByGroup service.
    String commandStr = "<command_collection>";
    for (Command cmd : commands) {
      commandStr += cmd.toXMLString(true);
    }
    commandStr = commandStr + "</command_collection>";
    mlongtoothManager.callService("SetBatchMibVarByGroup", commandStr, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {
          Log.i(TAG, "Longtooth call: SetBatchMibVarByGroup success");
          if (callback != null) callback.setBatchMibVarByGroupSuccess(commands);
        } else {

          Log.i(TAG, "Longtooth call: SetBatchMibVarByGroup fail");
          if (callback != null) callback.setBatchMibVarByGroupFail();
        }
      }
    });
  }

  public void getAlarms(final GetAlarmsCallback callback) {

    Log.i(TAG, "Longtooth call: GetAlarms(GetExternalSceneTriggers)");
    // Alarms map to the external scene trigger services. The cache rule matches the other list
    // getters.
    if (_dfGetAlarms || _cachedAlarms == null) {
      mlongtoothManager.callService("GetExternalSceneTriggers", "", new LongtoothServiceResponseCallback() {
        @Override
        public void longtoothServiceResponseFinished(String data) {

          if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {

            Log.i(TAG, "Longtooth call: GetAlarms(GetExternalSceneTriggers) fail");
            if (callback != null) callback.getAlarmsFail();
          } else {

            Log.i(TAG, "Longtooth call: GetAlarms(GetExternalSceneTriggers) success");

						/* Parse data */
            List<Alarm> alarms = Alarm.createListFrom(parseXMLStr(data));

						/* Cache data */
            _dfGetAlarms = false;
            _cachedAlarms = alarms;

						/* Handle results */
            if (callback != null) callback.getAlarmsSuccess(new ArrayList<Alarm>(alarms));
          }
        }
      });
    } else {

      Log.i(TAG, "Longtooth call: [cached] GetAlarms success");
      if (callback != null) callback.getAlarmsSuccess(new ArrayList<Alarm>(_cachedAlarms));
    }
  }

  public void setAlarm(final Alarm alarm, final SetAlarmCallback callback) {

    Log.i(TAG, "Longtooth call: SetAlarm(SetExternalSceneTrigger)");
    // Any reply other than the error marker counts as success, after which the alarm flag is
    // raised.
    String command = "<command>" + alarm.toXMLString(false) + "</command>";
    mlongtoothManager.callService("SetExternalSceneTrigger", command, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {
          Log.i(TAG, "Longtooth call: SetAlarm(SetExternalSceneTrigger) fail");
          if (callback != null) callback.setAlarmFail();
        } else {

          Log.i(TAG, "Longtooth call: SetAlarm(SetExternalSceneTrigger) success");
					/* Cache data */
          _dfGetAlarms = true;
					/* Handle results */
          if (callback != null) callback.setAlarmSuccess(alarm);
        }
      }
    });
  }

  public void deleteAlarm(final Alarm alarm, final DeleteAlarmCallback callback) {

    Log.i(TAG, "Longtooth call: DeleteAlarm(DeleteExternalSceneTrigger)");
    // The alarm id is wrapped in an external_scene_trigger element inside the command; success
    // needs the exact reply "200".
    String command = "<command><external_scene_trigger>" + alarm.id + "</external_scene_trigger></command>";
    mlongtoothManager.callService("DeleteExternalSceneTrigger", command, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {
          Log.i(TAG, "Longtooth call: DeleteAlarm(DeleteExternalSceneTrigger) success");
					/* Cache data */
          _dfGetAlarms = true;
					/* Handle results */
          if (callback != null) callback.deleteAlarmSuccess(alarm);
        } else {

          Log.i(TAG, "Longtooth call: DeleteAlarm(DeleteExternalSceneTrigger) fail");
          if (callback != null) callback.deleteAlarmFail();
        }
      }
    });
  }

  public void allowAddDevice(final AllowAddDeviceCallback callback) {

    Log.i(TAG, "Longtooth call: AllowAddDevice");
    // Sends a fixed payload string with no other parameters; success needs the exact reply "200".
    mlongtoothManager.callService("AllowAddDevice", "255", new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {
          Log.i(TAG, "Longtooth call: AllowAddDevice success");
          if (callback != null) callback.allowAddDeviceSuccess();
        } else {

          Log.i(TAG, "Longtooth call: AllowAddDevice fail");
          if (callback != null) callback.allowAddDeviceFail();
        }
      }
    });
  }

  public void refreshCache(final RefreshCacheCallback callback) {

    Log.i(TAG, "Longtooth call: RefreshCache");
    // Asks the service to refresh its own cache. None of the local caches or dirty flags change,
    // so callers that want fresh lists must also invalidate them.
    mlongtoothManager.callService("RefreshCache", "", new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {
          Log.i(TAG, "Longtooth call: RefreshCache success");
          if (callback != null) callback.refreshCacheSuccess();
        } else {
          Log.i(TAG, "Longtooth call: RefreshCache fail");
          if (callback != null) callback.refreshCacheFail();
        }
      }
    });
  }

  public void setTime(final SetTimeCallback callback) {

    Log.i(TAG, "Longtooth call: SetTime");
    Calendar calendar = Calendar.getInstance();
    // Formats the device's current local time with the default time zone as a four-digit year,
    // two-digit month and day, then 24-hour hour, minute and second, shaped YYYY.MM.DD-HH:MM:SS
    // with zero padding.
    String command = String.format("%tY.%tm.%td-%tH:%tM:%tS", calendar, calendar, calendar, calendar, calendar, calendar);
    mlongtoothManager.callService("SetTime", command, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        // Success needs the exact reply "200".
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {
          Log.i(TAG, "Longtooth call: SetTime success");

          if (callback != null) callback.setTimeSuccess();
        } else {
          Log.i(TAG, "Longtooth call: SetTime fail");
          if (callback != null) callback.setTimeFail();
        }
      }
    });
  }

  public void setRefreshCache(final SetRefreshCacheCallback callback) {
    // Calls the same RefreshCache service with the same success rule as refreshCache, but reports
    // through SetRefreshCacheCallback and logs nothing before the call.
    mlongtoothManager.callService("RefreshCache", "", new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {

          Log.i(TAG, "Longtooth call: RefreshCache success");
          if (callback != null) callback.setRefreshCacheSuccess();
        } else {

          Log.i(TAG, "Longtooth call: RefreshCache fail");
          if (callback != null) callback.setRefreshCacheFail();
        }
      }
    });
  }

  public void getPrograms(final GetProgramsCallback callback) {

    Log.i(TAG, "Longtooth call: GetPrograms");
    // Same cache rule as the other list getters; requestUpdateCachedProgram raises the flag from
    // outside.
    if (_dfGetPrograms || _cachedPrograms == null) {
      mlongtoothManager.callService("GetPrograms", "", new LongtoothServiceResponseCallback() {
        @Override
        public void longtoothServiceResponseFinished(String data) {
          if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {

            Log.i(TAG, "Longtooth call: GetPrograms fail");
            if (callback != null) callback.getProgramsFail();
          } else {

            Log.i(TAG, "Longtooth call: GetPrograms success");

						/* Parse data */
            List<Program> programs = Program.createListFrom(parseXMLStr(data));

						/* Cache data */
            _dfGetPrograms = false;
            _cachedPrograms = programs;

						/* Handle results */
            if (callback != null) callback.getProgramsSuccess(new ArrayList<Program>(programs));
          }
        }
      });
    } else {
      Log.i(TAG, "Longtooth call: [cached] GetPrograms success");
      if (callback != null) callback.getProgramsSuccess(new ArrayList<Program>(_cachedPrograms));
    }
  }

  public void setProgram(final Program program, final SetProgramCallback callback) {

    Log.i(TAG, "Longtooth call: SetProgram");
    String command = "<command>" + program.toXMLString(false) + "</command>";
    mlongtoothManager.callService("SetProgram", command, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        // Any reply other than the error marker counts as success, after which the program flag is
        // raised.
        if (data.equals(Constant.LONGTOOTH_ERROR_MSG)) {
          Log.i(TAG, "Longtooth call: SetProgram fail");
          if (callback != null) callback.setProgramFail();
        } else {

          Log.i(TAG, "Longtooth call: SetProgram success");
					/* Cache data */
          _dfGetPrograms = true;
					/* Handle results */
          if (callback != null) callback.setProgramSuccess(program);
        }
      }
    });
  }


  public void deleteProgram(final Program program, final DeleteProgramCallback callback) {

    Log.i(TAG, "Longtooth call: DeleteProgram");
    // Programs are deleted by name, not id. The name is HTML-encoded so characters such as < and &
    // cannot break the program element, which is used here in place of the command wrapper.
    String command = "<program><name>" + TextUtils.htmlEncode(program.programName) + "</name></program>";
    mlongtoothManager.callService("DeleteProgram", command, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        // Success needs the exact reply "200".
        if (!data.equals(Constant.LONGTOOTH_ERROR_MSG) && data.equals("200")) {

          Log.i(TAG, "Longtooth call: DeleteProgram success");
					/* Cache data */
          _dfGetPrograms = true;
					/* Handle results */
          if (callback != null) callback.deleteProgramSuccess(program);
        } else {

          Log.i(TAG, "Longtooth call: DeleteProgram fail");
          if (callback != null) callback.deleteProgramFail();
        }
      }
    });
  }

  /**
   * Fetches one device's current state and passes it to the callback without touching any cache.
   * Callers that want the cached lists updated must do so themselves.
   */
  public void getUpdateSingleDeviceCache(String deviceId, final GetUpdateSingleDeviceCacheCallback callback) {

    Log.i(TAG, "Longtooth call: GetUpdateSingleDeviceCache");
    String command = "<command><device>" + deviceId + "</device></command>";
    mlongtoothManager.callService("GetUpdateSingleDeviceCache", command, new LongtoothServiceResponseCallback() {
      @Override
      public void longtoothServiceResponseFinished(String data) {
        // A reply that is not XML fails like the error marker.
        Document doc = data.equals(Constant.LONGTOOTH_ERROR_MSG) ? null : parseXMLStr(data);
        if (doc == null) {

          Log.i(TAG, "Longtooth call: GetUpdateSingleDeviceCache fail");
          if (callback != null) callback.getUpdateSingleDeviceCacheCallbackFail();
        } else {

          Log.i(TAG, "Longtooth call: GetUpdateSingleDeviceCache success");
					/* Parse data */
          Device device = Device.createFrom(doc.getFirstChild());
					/* Handle results */
          if (callback != null) callback.getUpdateSingleDeviceCacheCallbackSuccess(device);
        }
      }
    });
  }


  /**
   * One callback interface per operation. Each has a fail method and a success method, and for any
   * single reply exactly one of them is called.
   */
  public interface LoginUserCallback {
    public void loginUserCallbackFail();

    public void loginUserCallbackSuccess();
  }

  public interface GetUpdateSingleDeviceCacheCallback {
    public void getUpdateSingleDeviceCacheCallbackFail();

    public void getUpdateSingleDeviceCacheCallbackSuccess(Device device);
  }

  public interface GetRoomsCallback {
    public void getRoomsFail();

    public void getRoomsSuccess(List<Room> rooms);
  }

  public interface SetRoomCallback {
    public void setRoomFail();

    public void setRoomSuccess(Room room);
  }

  public interface DeleteRoomCallback {
    public void deleteRoomFail();

    public void deleteRoomSuccess(Room room);
  }


  public interface GetGroupsCallback {
    public void getGroupsFail();

    public void getGroupsSuccess(List<Group> groups);
  }

  public interface SetGroupCallback {
    public void setGroupFail();

    public void setGroupSuccess(Group group);
  }

  public interface DeleteGroupCallback {
    public void deleteGroupFail();

    public void deleteGroupSuccess(Group group);
  }


  /**
   * Method names here start with a capital letter, unlike the other interfaces, and
   * implementations must match them exactly.
   */
  public interface GetScenesCallback {
    public void GetScenesFail();

    public void GetScenesSuccess(List<Scene> scenes);
  }

  public interface DeleteSceneCallback {
    public void deleteSceneFail();

    public void deleteSceneSuccess(Scene scene);
  }

  public interface SetSceneCallback {
    public void setSceneFail();

    public void setSceneSuccess(Scene scene);
  }


  public interface GetDevicesCallback {
    public void getDevicesFail();

    public void getDevicesSuccess(List<Device> devices);
  }

  /**
   * The success list is built from a separate parse of the reply, not the cached list.
   */
  public interface GetUpdateDeviceCacheCallback {
    public void getUpdateDeviceCacheFail();

    public void getUpdateDeviceCacheSuccess(List<Device> devices);
  }

  public interface SetAllowNewDevicesCallback {
    public void setAllowNewDevicesCallbackFail();

    public void setAllowNewDevicesCallbackSuccess();
  }

  /**
   * The list given to getDevicesByRoomSuccess may be the cached list object, so implementations
   * that change it change the cache.
   */
  public interface GetDevicesByRoomCallBack {
    public void getDevicesByRoomFail();

    public void getDevicesByRoomSuccess(List<Device> cachedDevice);
  }

  /**
   * As with rooms, the success list may be the cached list object itself.
   */
  public interface GetDevicesByGroupCallBack {
    public void getDevicesByGroupFail();

    public void getDevicesByGroupSuccess(List<Device> cachedDevice);
  }

  public interface SetMibVarCallback {
    public void setMibVarFail();

    public void setMibVarSuccess(Command command);
  }

  public interface SetMibVarByGroupCallback {
    public void setMibVarByGroupFail();

    public void setMibVarByGroupSuccess(Command command);
  }


  public interface GetUserCallback {
    public void getUserCallbackFail();

    public void getUserCallbackSuccess(User user);
  }

  public interface AddUserCallback {
    public void addUserCallbackFail();

    public void addUserCallbackSuccess();
  }

  public interface GetUsersCallback {
    public void getUsersFail();

    public void getUsersSuccess(List<User> users);
  }

  public interface SetUserCallback {
    public void setUserFail();

    public void setUserSuccess();
  }

  public interface DeleteUserCallback {
    public void deleteUserFail();

    public void deleteUserSuccess(User user);
  }

  public interface GetWifisCallback {
    public void getWifisFail();

    public void getWifisSuccess(List<Wifi> wifis);
  }

  public interface SetWifiCallback {
    public void setWifiFail();

    public void setWifiSuccess(Wifi wifi);
  }


  /**
   * The success method receives the same command list the caller passed in.
   */
  public interface SetBatchMibVarCallback {
    public void setBatchMibVarFail();

    public void setBatchMibVarSuccess(ArrayList<Command> commands);
  }

  public interface SetBatchMibVarByGroupCallback {
    public void setBatchMibVarByGroupFail();

    public void setBatchMibVarByGroupSuccess(ArrayList<Command> commands);
  }

  public interface GetAlarmsCallback {
    public void getAlarmsFail();

    public void getAlarmsSuccess(List<Alarm> alarms);
  }

  public interface SetAlarmCallback {
    public void setAlarmFail();

    public void setAlarmSuccess(Alarm alarm);
  }

  public interface DeleteAlarmCallback {
    public void deleteAlarmFail();

    public void deleteAlarmSuccess(Alarm alarm);
  }

  public interface AllowAddDeviceCallback {
    public void allowAddDeviceFail();

    public void allowAddDeviceSuccess();
  }

  public interface RefreshCacheCallback {
    public void refreshCacheFail();

    public void refreshCacheSuccess();
  }

  public interface SetTimeCallback {

    public void setTimeFail();

    public void setTimeSuccess();
  }

  public interface SetRefreshCacheCallback {
    public void setRefreshCacheFail();

    public void setRefreshCacheSuccess();
  }

  public interface GetProgramsCallback {
    public void getProgramsFail();

    public void getProgramsSuccess(List<Program> programs);
  }

  public interface SetProgramCallback {
    public void setProgramFail();

    public void setProgramSuccess(Program program);
  }

  public interface DeleteProgramCallback {
    public void deleteProgramFail();

    public void deleteProgramSuccess(Program program);
  }

  /**
   * connectWithIdFail is also what a first-register wait is reported as.
   */
  public interface connectWithIdCallback {
    public void connectWithIdSuccess();

    public void connectWithIdFail();
  }

  /**
   * notifyFromGateway chooses the overload: the Command one when the payload parses as XML, the
   * String one with the raw text otherwise.
   */
  public interface NotifyFromGatewayCallback {
    public void didReceiveNotification(Command command);

    public void didReceiveNotification(String notification);
  }

}
