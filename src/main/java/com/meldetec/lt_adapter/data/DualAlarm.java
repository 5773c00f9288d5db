/*
 * Pairs a scene-on alarm with the lamp-off alarm attached to it, and serialises the pair as one
 * nested command. dualAlarmsWithAlarms builds the pairs by matching each alarm's attach_to against
 * the ids in the same list, and dualAlarmWith pairs two given alarms directly. The remaining
 * methods read both alarms, so each pair needs both set before use.
 */
package com.meldetec.lt_adapter.data;

import java.util.ArrayList;

public class DualAlarm
{
    private static final String TAG = "DualAlarm";

    /**
     * Numeric codes 1 for alarm and 2 for timer, read through getValue.
     */
    public enum NewAlarmType
    {
        NewAlarmTypeAlarm(1), NewAlarmTypeTimer(2);

        private int type = 0;
        NewAlarmType(int value)
        {
            this.type = value;
        }

        public int getValue()
        {
            return type;
        }
    };

    /**
     * Both fields start null, and toXMLString, isTimer and isActive dereference them.
     */
    public Alarm mSceneOnAlarm = null;
    public Alarm mLampOffAlarm = null;

    /**
     * Scans all pairs of alarms, so the cost grows with the square of the list size; an attached
     * alarm whose attach_to matches no id is dropped, and one matching several ids yields one pair
     * per match, in lamp-off list order.
     */
    public static ArrayList<DualAlarm> dualAlarmsWithAlarms(ArrayList<Alarm> alarms)
    {
        ArrayList<DualAlarm> results = new ArrayList<DualAlarm>();
        for (Alarm alarm2 : alarms)
        {
            if (alarm2.attach_to.length() != 0)
            { // alarm2 is a lampOffAlarm
                for (Alarm alarm1 : alarms)
                {
                    if (alarm2.attach_to.equals(alarm1.id))
                    { // alarm2 is attached to alarm1
                        DualAlarm dAlarm = new DualAlarm();
                        dAlarm.mSceneOnAlarm = alarm1;
                        dAlarm.mLampOffAlarm = alarm2;
                        results.add(dAlarm);
                    }
                }
            }
        }
        return results;
    }

    public static DualAlarm dualAlarmWith(Alarm sceneOnAlarm, Alarm lampOffAlarm)
    {
        DualAlarm dAlarm = new DualAlarm();
        dAlarm.mSceneOnAlarm = sceneOnAlarm;
        dAlarm.mLampOffAlarm = lampOffAlarm;
        return dAlarm;
    }

    /**
     * Scene-on command first, then lamp-off, each serialised without its root node.
     */
    public String toXMLString()
    {
        String xmlString = "";
        xmlString += "<nested_command>";
        {
            xmlString += "<command>" + mSceneOnAlarm.toXMLString(false) + "</command>";
            xmlString += "<command>" + mLampOffAlarm.toXMLString(false) + "</command>";
        }
        xmlString += "</nested_command>";
        return xmlString;
    }

    @Override
    public String toString()
    {
        return "DualAlarm";
    }

    /**
     * Decided by the scene-on alarm alone: a positive offset means timer.
     */
    public boolean isTimer()
    {
        return mSceneOnAlarm.offset > 0;
    }

    /**
     * True when either alarm is active and not suppressed.
     */
    public boolean isActive()
    {
        return ((mSceneOnAlarm.active && !mSceneOnAlarm._suppress) || (mLampOffAlarm.active && !mLampOffAlarm._suppress));
    }
}
