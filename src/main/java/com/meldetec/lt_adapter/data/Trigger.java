/*
 * Trigger data model holding a time, a date and a list of weekday strings. It is parsed from a
 * trigger element and written back as XML, and Scene nests one inside its own XML.
 */
package com.meldetec.lt_adapter.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Trigger extends Data {
	private final static String TAG = "Trigger";
	
	public String time;
	public String date;
	public ArrayList<String> weekdays;
	
	public Trigger() {
		time = "";
		date = "";
		
		weekdays = new ArrayList<String>();
	}
	/**
	 * Keeps the given list itself, so later changes to that list show in this trigger.
	 */
	public Trigger(String time, String date, ArrayList<String> weekdays) {
		this.time = time;
		this.date = date;
		this.weekdays = weekdays;
	}
	    
	public static Trigger createFrom(Node node) {
		Trigger obj = new Trigger();
		
		obj.time = nodeGetString(node, "time");
		obj.date = nodeGetString(node, "date");
		
		// Weekdays come from the weekday children of a weekdays element. The loop adds nothing
		// when no list is returned.
		NodeList elms = nodeGetElements(nodeGetElementNode(node, "weekdays"), "weekday");
		for (int i = 0; elms != null && i < elms.getLength(); i++)
			obj.weekdays.add(elms.item(i).getTextContent());
		
		return obj;
	}
	public static List<Trigger> createListFrom(Node parentNode) {
		List<Trigger> list = new ArrayList<Trigger> ();

		NodeList elms = nodeGetElements(parentNode, "trigger");
		if (elms != null) 
			for (int i = 0; i < elms.getLength(); i++)
				list.add(Trigger.createFrom(elms.item(i)));
		
		return list;
	}
	
	public String toXMLString(boolean withRoot) {
		String sendStr = "";
		sendStr = sendStr + "<time>" + xmlText(time) + "</time>";
		sendStr = sendStr + "<date>" + xmlText(date) + "</date>";
		
		sendStr = sendStr + "<weekdays>";
		for (String s : weekdays)
			sendStr = sendStr + "<weekday>" + xmlText(s) + "</weekday>";
		sendStr = sendStr + "</weekdays>";
		
		// Without the root, only the child elements are returned, for embedding inside a caller's
		// own element.
		if (withRoot)
			sendStr = "<trigger>" + sendStr + "</trigger>";
		return sendStr;
	}
	
	/**
	 * Escapes the five XML special characters, so "Mon&Tue" becomes "Mon&amp;Tue". A null input
	 * returns null, which concatenates as the text "null".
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
		return "Trigger: [date]" + date + " [time]" + time + " [weekdays]" + weekdays.size();
	}

	public void copy(Trigger trigger) {
		date = trigger.date;
		time = trigger.time;
		// A fresh list keeps the two triggers' weekday lists independent, while the strings
		// themselves are shared.
		weekdays = new ArrayList<String>();
		for (String day : trigger.weekdays) 
			weekdays.add(day);
	}
}
