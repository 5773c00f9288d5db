/*
 * Models a room with an id, a name and an image id, built from room XML elements or the
 * three-argument constructor. createListFrom maps each room element through createFrom, and
 * toXMLString writes the escaped values back with the id either as an attribute or as a leading
 * element. copy moves the three fields from another room.
 */
package com.meldetec.lt_adapter.data;

import java.util.ArrayList;
import java.util.List;

import android.text.TextUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Room extends Data
{
    private static final String TAG = "Room";

    public String id = "";
    public String roomName = "";
    public String imgId = "0";

    public Room() {}

    public Room(String aID, String aName, String aImage)
    {
        id = aID;
        roomName = aName;
        imgId = aImage;
    }

    /**
     * A missing id attribute throws NullPointerException; a missing image becomes "0".
     */
    public static Room createFrom(Node node)
    {
        Room obj = new Room();
        obj.id = node.getAttributes().getNamedItem("id").getTextContent();
        obj.roomName = nodeGetString(node, "name");
        obj.imgId = Integer.toString(nodeGetInt(node, "image", 0));
        return obj;
    }

    public static List<Room> createListFrom(Node node)
    {
        List<Room> list = new ArrayList<Room>();
        NodeList itemList = nodeGetElements(node, "room");
        if (itemList != null)
        {
            for (int i = 0; i < itemList.getLength(); i++)
            {
                list.add(Room.createFrom(itemList.item(i)));
            }
        }
        return list;
    }

    /**
     * With the root node, id "2" named "Kitchen" gives <room
     * id="2"><name>Kitchen</name><image>0</image></room>.
     */
    public String toXMLString(boolean withRootNode)
    {
        String xmlString = "";
        xmlString += "<name>" + TextUtils.htmlEncode(roomName) + "</name>";
        xmlString += "<image>" + TextUtils.htmlEncode(imgId) + "</image>";

        if (withRootNode)
        {
            xmlString = "<room id=\"" + TextUtils.htmlEncode(id) + "\">" + xmlString + "</room>";
        }
        else
        {
            xmlString = "<room>" + TextUtils.htmlEncode(id) + "</room>" + xmlString;
        }
        return xmlString;
    }

    @Override
    public String toString()
    {
        return "Room: [id]" + id + " [name]" + roomName + " [image]" + imgId;
    }


    /**
     * The fields are Strings, so after copying, the two rooms share the same String values.
     */
    public void copy(Room room)
    {
        id = room.id;
        imgId = room.imgId;
        roomName = room.roomName;
    }
}
