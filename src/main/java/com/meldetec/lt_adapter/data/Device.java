/*
 * Holds one lighting device read from XML: a string id plus a table of named mibs, each mapping
 * variable names to string values. createListFrom walks the device elements, builds each one
 * through createFrom and keeps only those with the required mibs. The getters and setters then
 * read and write entries in that same table, mostly under the "_setting" mib, where index, img,
 * Room and Group live. compareTo sorts devices by their index setting, and noOfDevicesInGroup
 * counts devices by their Group setting.
 */
package com.meldetec.lt_adapter.data;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Device extends Data implements Comparable<Device>
{
    private static final String TAG = "Device";
    /**
     * Lazily created by getIconList and shared by every Device.
     */
    private static int[] mIconList = null;

    public String id = "";
    /**
     * Outer key is the mib name and inner key the variable name; Hashtable rejects null keys and
     * values, so every stored value must be non-null.
     */
    public Hashtable<String, Hashtable<String, String>> mibCollection = new Hashtable<String, Hashtable<String, String>>();

    /**
     * Reads the grey_list_devices attribute of the device_collection child and returns 0 when the
     * attribute is absent; a non-numeric value throws NumberFormatException.
     */
    public static int getGreyListDevicesCount(Node node)
    {
        int count = 0;
        Node greyListNode = nodeGetElementNode(node, "device_collection");
        if (greyListNode.getAttributes() != null && greyListNode.getAttributes().getNamedItem("grey_list_devices") != null)
        {
            String greyListCountStr = greyListNode.getAttributes().getNamedItem("grey_list_devices").getTextContent();
            count = Integer.valueOf(greyListCountStr);
        }
        return count;
    }

    public static Device createFrom(Node node)
    {
        Device obj = new Device();
        // The id attribute is read before the node type is checked, so a node without an id throws
        // NullPointerException, since getNamedItem returns null for a missing attribute.
        obj.id = node.getAttributes().getNamedItem("id").getTextContent();

        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
            Element elem = (Element) node;

            NodeList mibList = nodeGetElements(node, "mib");
            for (int i = 0; i < mibList.getLength(); i++)
            {
                // A fresh table per mib element.
                Hashtable<String, String> temp = new Hashtable<String, String>();
                Node mibNode = mibList.item(i);

                String mibName = mibNode.getAttributes().getNamedItem("name").getTextContent();
                NodeList varList = nodeGetElements(mibNode, "var");
                for (int j = 0; j < varList.getLength(); j++)
                {
                    Node varNode = varList.item(j);
                    String varName = varNode.getAttributes().getNamedItem("name").getTextContent();

                    String varVal = new String(varNode.getTextContent());
                    if (varVal.equals("0"))
                        varVal = "0";

                    // repeated vars are joined with commas
                    if (temp.containsKey(varName))
                    {
                        // Two vars named Level with texts 10 and 20 are stored as "10,20".
                        temp.put(varName, temp.get(varName) + "," + varVal);
                    }
                    else
                        temp.put(varName, varVal);
                }

                // A later mib with the same name replaces the earlier table.
                obj.mibCollection.put(mibName, temp);
            }
        }

        return obj;
    }

    /**
     * Devices that fail the mib check below are skipped rather than stored, so the result can be
     * shorter than the number of device elements.
     */
    public static List<Device> createListFrom(Node node)
    {
        List<Device> list = new ArrayList<Device>();
        List<Device> removed_list = new ArrayList<Device>();
        NodeList itemList = nodeGetElements(node, "device");
        if (itemList != null)
        {
            for (int i = 0; i < itemList.getLength(); i++)
            {
                Device device = Device.createFrom(itemList.item(i));
                // only devices with an id and bulb controls are kept
                if (device.mibCollection.get("DeviceID")!=null && 
                		device.mibCollection.get("DeviceID").get("DeviceID")!= null &&
                		device.mibCollection.get("BulbControl") != null && 
                		device.mibCollection.get("RgbwBulbControl") != null)
                {
                    list.add(device);
                }
            }
        }
        return list;
    }

    /**
     * Only the id is written, not the mibs: id 7 gives <device id="7"></device> with the root node
     * and <device>7</device> without.
     */
    public String toXMLString(boolean withRootNode)
    {
        String xmlString = "";
        if (withRootNode)
        {
            xmlString = "<device id=\"" + id + "\">" + xmlString + "</device>";
        }
        else
        {
            xmlString = "<device>" + id + "</device>" + xmlString;
        }
        return xmlString;
    }

    @Override
    public String toString()
    {
        return "Data: [id]" + id + " [mib]" + mibCollection.size();
    }

    /**
     * Deep-copies each inner table, so later edits to either device don't affect the other; mibs
     * already in this device but absent from the source are kept, because this merges rather than
     * clears.
     */
    public void copy(Device device)
    {
        this.id = device.id;
        for (String s : device.mibCollection.keySet())
        {
            mibCollection.put(s, new Hashtable<String, String>());
            for (String sv : device.mibCollection.get(s).keySet())
            {
                String vv = device.mibCollection.get(s).get(sv);
                mibCollection.get(s).put(sv, vv);
            }
        }
    }

    public String getDeviceName()
    {
        return getMibVar("Node", "DescriptiveName", "");
    }

    public void setDeviceName(String name)
    {
        putMibVar("Node", "DescriptiveName", name);
    }

    /**
     * Returns "" when the _setting mib or its Room entry is missing.
     */
    public String getRoom()
    {
        return (mibCollection.get("_setting") != null && mibCollection.get("_setting").get("Room") != null) ? mibCollection.get("_setting").get("Room") : "";
    }

    public String getRoomName()
    {
        return (mibCollection.get("_setting") != null && mibCollection.get("_setting").get("RoomName") != null) ? mibCollection.get("_setting").get("RoomName") : "";
    }

    public void setRoom(String roomId)
    {
        if (mibCollection.get("_setting") == null)
        {
            mibCollection.put("_setting", new Hashtable<String, String>());
        }

        mibCollection.get("_setting").put("Room", roomId);
    }

    /**
     * Falls back to aDefault when the mib is absent, the var is absent or the stored value is
     * empty; for example a stored "" with default "0" yields "0".
     */
    public String getMibVar(String aMib, String aVar, String aDefault)
    {
        String returnStr = aDefault;

        if (mibCollection.get(aMib) != null)
        {
            returnStr = mibCollection.get(aMib).get(aVar);
        }

        if (returnStr == null || returnStr.length() == 0)
        {
            returnStr = aDefault;
        }
        return returnStr;
    }

    /**
     * Creates the mib table on demand and always returns true; a null aValue throws
     * NullPointerException because Hashtable rejects null values.
     */
    public boolean putMibVar(String aMib, String aVar, String aValue)
    {
        boolean isSuccess = true;

        if (mibCollection.get(aMib) == null)
        {
            mibCollection.put(aMib, new Hashtable<String, String>());
        }

        mibCollection.get(aMib).put(aVar, aValue);

        return isSuccess;
    }

    /**
     * False when the mib is missing; a missing var compares aValue with null and also gives false.
     */
    public boolean isEqualMibVar(String aMib, String aVar, String aValue)
    {
        boolean isEqual;

        if (mibCollection.get(aMib) != null)
        {
            isEqual = aValue.equals(mibCollection.get(aMib).get(aVar));
        }
        else
        {
            isEqual = false;
        }

        return isEqual;
    }

    /**
     * Orders ascending by the _setting index, where a missing index counts as 0: indexes 3 and 5
     * give -2; a non-numeric index throws NumberFormatException.
     */
    public int compareTo(Device another)
    {
        int myIndex = Integer.parseInt(getMibVar("_setting", "index", "0"), 10);
        int otherIndex = Integer.parseInt(another.getMibVar("_setting", "index", "0"), 10);
        return (myIndex - otherIndex);
    }

    public static int[] getIconList()
    {
        // Created once as an empty array and reused by every later call.
        if (mIconList == null)
        {
            mIconList = new int[0];
        }

        return mIconList;
    }

    public int getIcon()
    {
        return Integer.parseInt(getMibVar("_setting", "img", "0"));
    }

    /**
     * Indexes the shared icon list with the stored img value; an index outside the array's bounds
     * throws ArrayIndexOutOfBoundsException.
     */
    public int getIconR()
    {
        int[] iconList = getIconList();
        return iconList[getIcon()];
    }

    public void setIcon(int index)
    {
        putMibVar("_setting", "img", String.valueOf(index));
    }

    /**
     * Matches by substring, so groupId "1" also counts a device whose Group setting is "12".
     */
    public static int noOfDevicesInGroup(List<Device> devices, String groupId)
    {
        int result = 0;

        for (Device obj : devices)
        {
            String groupStr = obj.getMibVar("_setting", "Group", "");

            if (groupStr.contains(groupId))
            {
                result++;
            }
        }
        return result;
    }
}
