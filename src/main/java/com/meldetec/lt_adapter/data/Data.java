/*
 * Base class of the XML-backed data types, holding the DOM helpers they read child elements with.
 * Each helper builds on the one before: nodeGetElements finds elements by tag, nodeGetElementNode
 * takes the first, nodeGetString its text, and nodeGetInt parses that text, with missing input
 * turning into null, empty or default values.
 */
package com.meldetec.lt_adapter.data;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Data {
    private static final String TAG = "Data";

    public Data() {}

    public static Data createFrom(Node node)
    {
        Data obj = new Data();
        return obj;
    }

    /**
     * The base type has no fields, so this yields an empty string or an empty data element.
     */
    public String toXMLString(boolean withRootNode)
    {
        String xmlString = "";

        if (withRootNode) {
            xmlString = "<data>" + xmlString + "</data>";
        }

        return xmlString;
    }

    public String toString()
    {
        return "Data: no attribute";
    }

    public void copy(Data data) {

    }

    /**
     * Searches all descendants for the tag; returns null for a null node or one that is neither a
     * Document nor an Element.
     */
    static protected NodeList nodeGetElements(Node node, String tagname)
    {
        try {
            if (node instanceof Document) {
                return ((Document) node).getElementsByTagName(tagname);
            } else if (node instanceof Element) {
                return ((Element) node).getElementsByTagName(tagname);
            }
        }catch (NullPointerException e) {
            Log.w(TAG, "NullPointerException", e);
        }

        return null;
    }

    /**
     * Returns the first match in document order, or null when nothing matches or the search
     * returned null.
     */
    static protected Node nodeGetElementNode(Node node, String tagname)
    {
        Node result = null;
        try {
            NodeList nodeList = nodeGetElements(node, tagname);
            result =  nodeList.item(0);
        }catch (NullPointerException e) {
            Log.w(TAG, "NullPointerException " + tagname, e);
        }
        return result;
    }

    /**
     * A missing element gives an empty string; the three-argument form returns its default
     * instead.
     */
    static protected String nodeGetString(Node node, String tagname)
    {
        String result = "";
        try {
            Node ele = nodeGetElementNode(node, tagname);
            result = ele.getTextContent();
        }catch (NullPointerException e) {
            Log.w(TAG, "NullPointerException " + tagname, e);
        }
        return result;
    }

    static protected String nodeGetString(Node node, String tagname, String defaultVal)
    {
        String result = defaultVal;
        try {
            Node ele = nodeGetElementNode(node, tagname);
            result = ele.getTextContent();
        }catch (NullPointerException e) {
            Log.w(TAG, "NullPointerException " + tagname, e);
        }
        return result;
    }

    /**
     * Uses Integer.parseInt on the text: 15 gives 15, while missing, empty, space-padded such as "
     * 15", or non-numeric text returns defvalue.
     */
    static protected int nodeGetInt(Node node, String tagname, int defvalue)
    {
        String text = Data.nodeGetString(node, tagname);
        try {
            defvalue = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            Log.w(TAG, "NumberFormatException " + tagname);
        }

        return defvalue;
    }

}
