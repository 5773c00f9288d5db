/*
 * Holds shared string constants: the error reply that LongtoothManager hands to response
 * callbacks, and service-name strings for remote calls that set or delete scenes, groups, rooms,
 * external scene triggers and MIB variables.
 */
package com.meldetec.lt_adapter.core;

public class Constant {
    /**
     * Given to a response callback when a request can't be sent, an error event arrives for it, or
     * the reply decodes to no text.
     */
    public static String LONGTOOTH_ERROR_MSG   = "<error></error>";

    public static String SERVICE_SET_MIB_VAR   = "SetMibVar";
    public static String SERVICE_SET_BATCH_MIB_VAR   = "SetBatchMibVar";

    public static String SERVICE_SET_SCENE   = "SetScene";
    public static String SERVICE_DELETE_SCENE   = "DeleteScene";

    public static String SERVICE_SET_GROUP = "SetGroup";
    public static String SERVICE_DELETE_GROUP = "DeleteGroup";

    public static String SERVICE_SET_ROOM = "SetRoom";
    public static String SERVICE_DELETE_ROOM = "DeleteRoom";

    public static String SERVICE_SET_EXTERNAL_SCENE_TRIGGER = "SetExternalSceneTrigger";
    public static String SERVICE_SET_EXTERNAL_SCENE_TRIGGERS = "SetExternalSceneTriggers";
    public static String SERVICE_DELETE_EXTERNAL_SCENE_TRIGGER = "DeleteExternalSceneTrigger";

    public static String SERVICE_GET_UPDATE_DEVICE_CACHE = "GetUpdateDeviceCache";

}
