/*
 * Wifi network model holding an SSID, a password, an encryption value and an address. It is parsed
 * from a wifi element and serialized back into one, and copy takes all four values from another
 * instance.
 */
package com.meldetec.lt_adapter.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Wifi extends Data {
	private final static String TAG = "Wifi";
	
	public String ssid;
	public String password;
	public String encryption;
	public String address;
	
	public Wifi() {
		ssid = "";
		password = "";
		encryption = "";
		address = "";
	}
	/**
	 * Encryption and address start empty, so toXMLString writes empty elements rather than the
	 * text "null".
	 */
	public Wifi(String ssid, String password) {
		this.ssid = ssid;
		this.password = password;
		encryption = "";
		address = "";
	}
	
	/**
	 * Every field is overwritten from its same-named child element via nodeGetString.
	 */
	public static Wifi createFrom(Node node) {
		Wifi obj = new Wifi();
		
		obj.ssid = nodeGetString(node, "ssid");
		obj.password = nodeGetString(node, "password");
		obj.encryption = nodeGetString(node, "encryption");
		obj.address = nodeGetString(node, "address");
		
		return obj;
	}
	public static List<Wifi> createListFrom(Node parentNode) {
		List<Wifi> list = new ArrayList<Wifi> ();

		NodeList elms = nodeGetElements(parentNode, "wifi");
		if (elms != null) 
			for (int i = 0; i < elms.getLength(); i++)
				list.add(Wifi.createFrom(elms.item(i)));
		
		return list;
	}
	
	/**
	 * Ignores withRoot and always wraps the four escaped fields in a wifi element, in the order
	 * ssid, password, encryption, address.
	 */
	public String toXMLString(boolean withRoot) {
		String sendStr = "";
		sendStr = sendStr + "<ssid>" + xmlText(ssid) + "</ssid>";
		sendStr = sendStr + "<password>" + xmlText(password) + "</password>";
		sendStr = sendStr + "<encryption>" + xmlText(encryption) + "</encryption>";
		sendStr = sendStr + "<address>" + xmlText(address) + "</address>";
		
		sendStr = "<wifi>" + sendStr + "</wifi>";
		return sendStr;
	}
	
	/**
	 * Escapes & < > " and ', so the SSID "a<b" becomes "a&lt;b". A null input returns null.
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
		// Prints all four fields, the password included.
		return "Wifi: [ssid]" + ssid + " [password]" + password + " [encryption]" + encryption + " [address]" + address; 
	}
	/**
	 * Field-by-field copy. Strings are immutable, so later edits to either object do not affect
	 * the other.
	 */
	public void copy(Wifi wifi) {
		ssid = wifi.ssid;
		password = wifi.password;
		encryption = wifi.encryption;
		address = wifi.address;
	}
}
