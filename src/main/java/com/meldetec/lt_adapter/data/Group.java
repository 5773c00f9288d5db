/*
 * Models a named group with an image id and a list of commands, built from a group XML element and
 * written back as XML. createFrom reads only id, name and image, so commands stays empty until
 * filled elsewhere. toXMLString escapes the text values and adds a command collection only when
 * commands is non-empty.
 */
package com.meldetec.lt_adapter.data;

import java.util.ArrayList;
import java.util.List;

import android.text.TextUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Group extends Data
{
    private static final String TAG = "Group";

    public String id = "";
    public String groupName = "";
    public String imgId = "0";
    public ArrayList<Command> commands = new ArrayList<Command>();

    /**
     * A missing id attribute throws NullPointerException; a missing image becomes "0".
     */
    public static Group createFrom(Node node)
    {
        Group obj = new Group();
        obj.id = node.getAttributes().getNamedItem("id").getTextContent();
        obj.groupName = nodeGetString(node, "name");
        obj.imgId = Integer.toString(nodeGetInt(node, "image", 0));
        return obj;
    }

    public static List<Group> createListFrom(Node node)
    {
        List<Group> list = new ArrayList<Group>();
        NodeList itemList = nodeGetElements(node, "group");
        if (itemList != null)
        {
            for (int i = 0; i < itemList.getLength(); i++)
            {
                list.add(Group.createFrom(itemList.item(i)));
            }
        }
        return list;
    }

    /**
     * Without the root node, id "3" named "Hall" gives
     * <group>3</group><name>Hall</name><image>0</image>.
     */
    public String toXMLString(boolean withRootNode)
    {
        String xmlString = "";
        xmlString += "<name>" + TextUtils.htmlEncode(groupName) + "</name>";
        xmlString += "<image>" + TextUtils.htmlEncode(imgId) + "</image>";

        // add command collection
        if (commands.size() > 0)
        {
            xmlString += "<command_collection>";
            for (Command cmd : commands)
            {
                xmlString += cmd.toXMLString(false);
            }
            xmlString += "</command_collection>";
        }

        if (withRootNode)
        {
            xmlString = "<group id=\"" + TextUtils.htmlEncode(id) + "\">" + xmlString + "</group>";
        }
        else
        {
            xmlString = "<group>" + TextUtils.htmlEncode(id) + "</group>" + xmlString;
        }
        return xmlString;
    }

    @Override
    public String toString()
    {
        return "Data: [id]" + id + " [name]" + groupName + " [image]" + imgId;
    }

}
