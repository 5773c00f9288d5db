/*
 * Models an external scene trigger holding a time, an offset in minutes, a scene name, a type, a
 * fade value and weekdays. createFrom and createListFrom build instances from
 * external_scene_trigger XML using the Data helpers, and toXMLString writes the fields back with
 * matching encodings for active and fade_in. The other methods copy an alarm or format its time
 * and offset for display.
 */
package com.meldetec.lt_adapter.data;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import android.text.TextUtils;

public class Alarm extends Data {
    private static final String TAG = "Alarm";
    
    public String id             = "";
    public String name           = "[Alarm]";
    public boolean active        = true;
    /**
     * Only ever true together with active; it comes from the XML active value 2.
     */
    public boolean _suppress		= false;
    public String time           = "00:00";
    public int    offset         = 0; //min
    public String scene          = "";
    public AlarmType type        = AlarmType.AlarmTypeSceneOn;
    /**
     * Holds the XML fade_in value divided by 600; see createFrom and toXMLString.
     */
    public int fade_in           = 0;
    public ArrayList<String> weekdays = new ArrayList<String>();
    public String attach_to      = "";

    /**
     * Not read by createFrom, not written by toXMLString and not copied by copy; created on demand
     * by getTempScene.
     */
    public Scene tempScene		= null;

    /**
     * getValue() is what toXMLString writes, but createFrom reads the type back by position in
     * values(), so order and numbers must stay matched.
     */
    public enum AlarmType {
        AlarmTypeSceneOn   (0),
        AlarmTypeLampOff   (1),
        AlarmTypeFlashing   (2);
        
        private int type;
        
        AlarmType(int value) {
        	type = value;
        }
        
        public int getValue() {
        	return type;
        }
    }

    public static Alarm createFrom(Node node)
    {
        Alarm obj = new Alarm();
        // A node without an id attribute throws here; the other fields fall back to defaults when
        // their elements are missing.
        obj.id      = node.getAttributes().getNamedItem("id").getTextContent();
        obj.name 	= nodeGetString(	node, "name" , "Alarm");
        obj.time 	= nodeGetString(	node, "time" , "00:00");
        obj.offset 	= nodeGetInt(	node, "offset", 0);
        obj.scene 	= nodeGetString(	node, "scene");
        // The type text must be 0, 1 or 2 because it indexes values(); missing or non-numeric text
        // gives 0, AlarmTypeSceneOn.
        obj.type 	= AlarmType.values()[nodeGetInt(node, "type", 0)];
        obj.fade_in = nodeGetInt(	node, "fade_in", 0);
        obj.attach_to = nodeGetString(	node, "attach_to", "");

        // Missing text gives 0. 1 means active, 2 means active with _suppress, and 0 or any other
        // number means inactive.
        int active = nodeGetInt(node, "active", 0);
        if (active == 2) {
        	obj._suppress = true;
        	obj.active = true;
        } else {
        	obj._suppress = false;
        	obj.active = active == 1;
        }
        
        // weekdays
        NodeList weekdayList = nodeGetElements(nodeGetElementNode(node, "weekdays"), "weekday");
        // With no weekdays element, nodeGetElementNode gives null, nodeGetElements then gives
        // null, and the loop adds nothing.
        for (int i = 0; weekdayList != null && i < weekdayList.getLength(); i++) {
        	obj.weekdays.add(weekdayList.item(i).getTextContent());
        }
        
        // Integer division truncates: XML 1800 becomes 3 and 1000 becomes 1, which toXMLString
        // writes back as 600.
        obj.fade_in /= 600;

        return obj;
    }

    public static List<Alarm> createListFrom(Node parentNode)
    {
        List<Alarm> list = new ArrayList<Alarm>();
        // getElementsByTagName searches all descendants, so nested triggers are found too, in
        // document order.
        NodeList nodeList = nodeGetElements(parentNode, "external_scene_trigger");
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                list.add(createFrom(nodeList.item(i)));
            }
        }
        return list;
    }

    public String toXMLString(boolean withRootNode)
    {
        String xmlString = "";
        xmlString += "<name>"      + TextUtils.htmlEncode(name) + "</name>";
        xmlString += "<time>"      + TextUtils.htmlEncode(time) + "</time>";
        xmlString += "<offset>"    + String.valueOf(offset) + "</offset>";
        xmlString += "<scene>"     + TextUtils.htmlEncode(scene) + "</scene>";
        xmlString += "<type>"      + String.valueOf(type.getValue()) + "</type>";
        // Reverses the division in createFrom: 3 is written as 1800.
        xmlString += "<fade_in>"     + String.valueOf(fade_in * 6 * 100) + "</fade_in>";
        xmlString += "<attach_to>"     + TextUtils.htmlEncode(attach_to) + "</attach_to>";
        // Encodes active and _suppress into the 0, 1 or 2 that createFrom reads; _suppress only
        // counts while active.
        xmlString += "<active>"    + (active ? (_suppress ? "2" : "1") : "0") + "</active>";
        xmlString += "<weekdays>";
        for (String weekday: weekdays) {
        	xmlString += "<weekday>" + TextUtils.htmlEncode(weekday) + "</weekday>";
        }
        xmlString += "</weekdays>";

        // With the root node the id becomes the attribute that createFrom reads; without it, the
        // id is the text of an attribute-less external_scene_trigger element placed before the
        // other fields.
        if (withRootNode) {
            xmlString = "<external_scene_trigger id=\"" + TextUtils.htmlEncode(id) + "\">" + xmlString + "</external_scene_trigger>";
        } else {
            xmlString = "<external_scene_trigger>" + TextUtils.htmlEncode(id) + "</external_scene_trigger>" + xmlString;
        }

        return xmlString;
    }

    public String toString()
    {
        return "Alarm: [id]" + id + "[name]" + name + " [time]" + time + " [offset]" + offset + " [scene]" + scene + " [fade_id]" + fade_in + " [type]" + type + " [attach_to]" + attach_to;
    }

    /**
     * Copies every field except tempScene; weekdays gets a fresh list so later edits don't reach
     * the source. A null argument leaves this unchanged; returns this either way.
     */
    public Alarm copy(Alarm alarm) {
    	if (alarm != null) {
            id      = alarm.id;
            name    = alarm.name;
            time    = alarm.time;
            offset  = alarm.offset;
            scene   = alarm.scene;
            type    = alarm.type;
            fade_in   = alarm.fade_in;
            attach_to = alarm.attach_to;
            weekdays = new ArrayList<String>();
            for (String weekday : alarm.weekdays) {
            	weekdays.add(weekday);
            }
            active  = alarm.active;
            _suppress = alarm._suppress;
        }
    	
    	return this;
    }
    
    /**
     * Any offset above 0 counts as a timer.
     */
    public boolean isTimer() {
    	return offset > 0;
    }
    
    /**
     * Splits offset minutes: 135 gives 2Hr 15Min.
     */
    public String getTimeHMstring() {
		String resultString = "";
		int hr = 0, min = 0;
		
		hr = offset/60;
		resultString += String.valueOf(hr) + "Hr ";
		
		min = offset%60;
		resultString += String.valueOf(min) + "Min";
		
		return resultString;
	}
    
    /**
     * Minutes from now until this alarm's HH:mm next comes round: today's date with that hour and
     * minute, plus a day if already past. Now 22:30 with time 06:15 gives minus 16h15 plus 24h, so
     * 7Hr 45Min; an unparseable time gives an empty string.
     */
    public String getTimeDiffHMstring() {
		String resultString = "";
		DateFormat formatter = new SimpleDateFormat("HH:mm");
		Calendar calendarNow = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
	
		long millis;
		try {
			Date date = (Date) formatter.parse(this.time);
			
			Calendar calTemp = Calendar.getInstance();
			calTemp.setTime(date);
			
			calendar.set(Calendar.HOUR_OF_DAY, calTemp.get(Calendar.HOUR_OF_DAY));
			calendar.set(Calendar.MINUTE, calTemp.get(Calendar.MINUTE));
	        
			millis = calendar.getTimeInMillis() - calendarNow.getTimeInMillis();
			if (millis < 0) {
				millis += 24 * 60 * 60 * 1000;
			}
			millis /= (1000 * 60);
			
			resultString += String.valueOf((int)(millis/60)) + "Hr ";
			
			resultString += String.valueOf((int)(millis%60)) + "Min";
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
		return resultString;
	}
    
    /**
     * 24-hour output is HH:mm; otherwise an AM or PM prefix then Calendar.HOUR, so 13:05 gives PM
     * 01:05. An unparseable time gives an empty string.
     */
    public String getTimeHMstring(boolean is24) {
		String resultString = "";
		DateFormat formatter = new SimpleDateFormat("HH:mm");
		Calendar calendar = Calendar.getInstance();
		
		try {
			calendar.setTime((Date) formatter.parse(this.time));
			if (is24) {
				resultString += String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":";
				resultString += String.format("%02d", calendar.get(Calendar.MINUTE));
			} else {
				resultString += (calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM " : "PM ");
				resultString += String.format("%02d", calendar.get(Calendar.HOUR)) + ":";
				resultString += String.format("%02d", calendar.get(Calendar.MINUTE));
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
		return resultString;
	}

    /**
     * Creates the scene on first call and returns that same one afterwards.
     */
    public Scene getTempScene() {
        if (tempScene == null) {
            tempScene = new Scene();
        }
        return tempScene;
    }
}
