/*
 * Represents one command that sets a MIB variable value on a device or on a group, read from and
 * written as command XML elements through the Data helpers.
 */
package com.meldetec.lt_adapter.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import android.text.TextUtils;

public class Command extends Data {
    private static final String TAG = "Command";

    public String device         = "";
    public String group          = ""; // group and device couldn't be both set.
    public String mib            = "";
    public String var            = "";
    public String val            = "";

    public Command()
    {

    }
    
    public Command(String deviceName, String mibName, String varName, String valValue)
    {
    	device = deviceName;
    	mib	   = mibName;
    	var	   = varName;
    	val	   = valValue;
    }

    /**
     * Reads only device, mib, var and val; group stays empty, and missing elements become empty
     * strings.
     */
    public static Command createFrom(Node node)
    {
        Command obj = new Command();
        obj.device     = nodeGetString(node, "device");
        obj.mib        = nodeGetString(node, "mib");
        obj.var        = nodeGetString(node, "var");
        obj.val        = nodeGetString(node, "val");
        return obj;
    }

    /**
     * Collects every command element below the parent at any depth, in document order.
     */
    public static List<Command> createListFrom(Node parentNode)
    {
        List<Command> list = new ArrayList<Command>();
        NodeList nodeList = nodeGetElements(parentNode, "command");
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                list.add(createFrom(nodeList.item(i)));
            }
        }
        return list;
    }

    /**
     * Writes group when it is non-empty, else device, so only one target appears; the output is
     * always wrapped in a command element whatever withRootNode says.
     */
    public String toXMLString(boolean withRootNode)
    {
    	String xmlString = "";
    	if (group.length() > 0) {
    		xmlString += "<group>" + TextUtils.htmlEncode(group) + "</group>";
    	} else {
    		xmlString += "<device>" + TextUtils.htmlEncode(device) + "</device>";
    	}
        xmlString += "<mib>"   + TextUtils.htmlEncode(mib)    + "</mib>";
        xmlString += "<var>"   + TextUtils.htmlEncode(var)    + "</var>";
        xmlString += "<val>"   + TextUtils.htmlEncode(val)    + "</val>";

    	xmlString = "<command>" + xmlString + "</command>";

        return xmlString;
    }

    public String toString()
    {
        return "Command: [group]" + group + "[device]" + device + " [mib]" + mib + " [var]" + var + " [val]" + val;
    }

    /**
     * Copies all five fields from the given command and returns this for chaining.
     */
    public Command copy(Command command) {
        group = command.group;
        device = command.device;
        mib = command.mib;
        var = command.var;
        val = command.val;

        return this;
    }
}
