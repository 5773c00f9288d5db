/*
 * Scene data model: a scene has an id, a name, an image number, an active flag, an ordered list of
 * commands and an optional trigger. createFrom reads one scene element through the Data helper
 * methods and hands the commands and the trigger to Command and Trigger. toXMLString writes the
 * same child elements back out. Static helpers search scene lists, collect the device ids the
 * commands use and detect a blinking alarm. They also serve four built-in default scenes that are
 * created once and then shared.
 */
package com.meldetec.lt_adapter.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Scene extends Data {
	private static final String TAG = "Scene";
	
	public String id;
	public String sceneName;
	public String imgId;
	public String active;
	
	public Trigger trigger;
	public List<Command> commands;
	
	/**
	 * The defaults are image "0", active "1", no trigger and an empty command list.
	 */
	public Scene() {
		id="";
		sceneName="";
		imgId="0";
		trigger = null;
		active="1";
		
		commands = new ArrayList<Command>();
	}
	
	public static Scene createFrom(Node node) {
		Scene obj = new Scene();
		
		// The element must carry an id attribute, because getNamedItem returns null when it is
		// absent and the chained call then throws.
		obj.id = node.getAttributes().getNamedItem("id").getTextContent();
		
		obj.sceneName = nodeGetString(node, "name");
		// The image is read as an int with a default of 0 and stored as its decimal text.
		obj.imgId = Integer.toString(nodeGetInt(node, "image", 0));
		obj.active = nodeGetString(node, "active", "1");
		// Any active value other than "1" is stored as "0", so "true" or "yes" both become "0".
		if (!obj.active.equals("1"))
			obj.active = "0";
		
		obj.commands = Command.createListFrom(nodeGetElementNode(node, "command_collection"));
		Node tNode = nodeGetElementNode(node, "trigger");
		if (tNode != null)
			obj.trigger = Trigger.createFrom(tNode);
		
		return obj;
	}
	public static List<Scene> createListFrom(Node parentNode) {
		List<Scene> list = new ArrayList<Scene> ();

		NodeList elms = nodeGetElements(parentNode, "scene");
		if (elms != null) 
			for (int i = 0; i < elms.getLength(); i++)
				list.add(Scene.createFrom(elms.item(i)));
		
		return list;
	}
	
	/**
	 * Commands are always wrapped in command_collection, even when the list is empty, and the
	 * trigger element is written only when one is set.
	 */
	public String toXMLString(boolean withRoot) {
		String sendStr = "";
		sendStr = sendStr + "<name>"+ xmlText(sceneName) + "</name>";
		sendStr = sendStr + "<image>" +  xmlText(imgId) + "</image>";
		sendStr = sendStr + "<active>" +  xmlText(active) + "</active>";
		
		sendStr = sendStr + "<command_collection>";
		for (Command m : commands)
			sendStr = sendStr + m.toXMLString(true);
		sendStr = sendStr + "</command_collection>";

		if (trigger != null)
			sendStr = sendStr + trigger.toXMLString(true);
		
		// Without a root node the scene id is sent as a separate element
		if (!withRoot)
			sendStr = "<scene>" + xmlText(id) + "</scene>" + sendStr;
		else 
			sendStr = "<scene id=\"" + xmlText(id) + "\">" + sendStr + "</scene>";
		return sendStr;
	}
	
	/**
	 * Escapes the five XML special characters, so "a&b" becomes "a&amp;b". A null input returns
	 * null, and concatenating it writes the text "null".
	 */
	private static String xmlText(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public String toString() {
		return "Scene: [id]" + id + " [name]" + sceneName + " [image]" + imgId + "[command_collection]" + commands.size() + (trigger != null ? (" [trigger]" + trigger.toString()) : "");
	}
	
	public boolean isFlashing() {
		return isFlashing(this);
	}
	
	/**
	 * Ids must match exactly. When none match, this returns a new empty Scene rather than null, so
	 * callers can read its fields without a null check.
	 */
	public static Scene getSceneById(List<Scene> scenes, String id) {
		for (Scene scene : scenes) 
			if (scene.id.equals(id))
				return scene;
		return new Scene();
	}
	
	/**
	 * Same search, but returns the caller's dft when no id matches, which may be null.
	 */
	public static Scene getSceneById(List<Scene> scenes, String id, Scene dft) {
		for (Scene scene : scenes) 
			if (scene.id.equals(id))
				return scene;
		return dft;
	}
	
	/**
	 * Collects distinct, non-empty device ids in the order their commands appear, so a device used
	 * by three commands is listed once.
	 */
	public static ArrayList<String> getDeviceIdsInScene(Scene scene) {
		ArrayList<String> ids = new ArrayList<String>();
		
		for (Command cmd : scene.commands) {
			if (cmd.device.length() > 0 && !ids.contains(cmd.device))
				ids.add(cmd.device);
		}

		return ids;
	}
	
	public static boolean isFlashing(Scene scene) {
		for (Command cmd : scene.commands) {
			// A scene flashes when any Alarm/Blinking command has a value other than "0". A null
			// value also counts, since "0".equals(null) is false.
			if ("Alarm".equals(cmd.mib) && "Blinking".equals(cmd.var)) {
				if (!"0".equals(cmd.val))
					return true;
				
			}
		}
		
		return false;
	}
	
	/**
	 * Filled on the first getDefaultScenes call and returned as the same list from then on, so
	 * changes callers make to it or to its scenes persist.
	 */
	private static ArrayList<Scene> mDefaultScenes = new ArrayList<Scene>();
	public static ArrayList<Scene> getDefaultScenes() {
		if (mDefaultScenes.size() == 0) {
			mDefaultScenes.add(new Scene());
			Scene scene = mDefaultScenes.get(0);
			scene.id = "03e9";
			scene.sceneName = "Relax";
			scene.active = "1";
			scene.commands.add(new Command("", "Alarm", "Blinking", "0"));
			scene.commands.add(new Command("", "BulbControl", "LumCurrent", "77"));
			scene.commands.add(new Command("", "ColourControl", "CctTarget", "2200"));

			mDefaultScenes.add(new Scene());
			Scene scene1 = mDefaultScenes.get(1);
			scene1.id = "03ea";
			scene1.sceneName = "Energize";
			scene1.active = "1";
			scene1.commands.add(new Command("", "Alarm", "Blinking", "0"));
			scene1.commands.add(new Command("", "BulbControl", "LumCurrent", "100"));
			scene1.commands.add(new Command("", "ColourControl", "CctTarget", "6500"));

			mDefaultScenes.add(new Scene());
			Scene scene2 = mDefaultScenes.get(2);
			scene2.id = "03eb";
			scene2.sceneName = "Concentrate";
			scene2.active = "1";
			scene2.commands.add(new Command("", "Alarm", "Blinking", "0"));
			scene2.commands.add(new Command("", "BulbControl", "LumCurrent", "191"));
			scene2.commands.add(new Command("", "ColourControl", "CctTarget", "4000"));

			mDefaultScenes.add(new Scene());
			Scene scene3 = mDefaultScenes.get(3);
			scene3.id = "03ec";
			scene3.sceneName = "Reading";
			scene3.active = "1";
			scene3.commands.add(new Command("", "Alarm", "Blinking", "0"));
			scene3.commands.add(new Command("", "BulbControl", "LumCurrent", "230"));
			scene3.commands.add(new Command("", "ColourControl", "CctTarget", "3000"));
		}
		return mDefaultScenes;
	}
	
	/**
	 * Compares ids ignoring case, so "03E9" finds the first default scene. Unlike getSceneById, it
	 * returns null when nothing matches.
	 */
	public static Scene getDefaultScene(String id) {
		ArrayList<Scene> ds = getDefaultScenes();
		for (Scene scene : ds) 
			if (scene.id.equalsIgnoreCase(id))
				return scene;
		return null;
	}
}
