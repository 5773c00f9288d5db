/*
 * User account model with a name, a password and a role. It is read from a user element through
 * the Data helpers and written back as a user element, and copy overwrites every field from
 * another instance.
 */
package com.meldetec.lt_adapter.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class User extends Data {
	private final static String TAG = "User";
	
	public String name;
	public String password;
	public String role;
	
	public User() {
		name = "";
		password = "";
		// The role defaults to "0", and createFrom replaces it with whatever nodeGetString returns
		// for role.
		role = "0";
	}
	public User(String name, String password, String role) {
		this.name = name;
		this.password = password;
		this.role = role;
	}
	
	public static User createFrom(Node node) {
		User obj = new User();
		
		obj.name = nodeGetString(node, "name");
		obj.password = nodeGetString(node, "password");
		obj.role = nodeGetString(node, "role");
		
		return obj;
	}
	public static List<User> createListFrom(Node parentNode) {
		List<User> list = new ArrayList<User> ();

		NodeList elms = nodeGetElements(parentNode, "user");
		if (elms != null) 
			for (int i = 0; i < elms.getLength(); i++)
				list.add(User.createFrom(elms.item(i)));
		
		return list;
	}
	
	/**
	 * withRoot is not consulted here: the result is always wrapped in a user element, with each
	 * value escaped by xmlText.
	 */
	public String toXMLString(boolean withRoot) {
		String sendStr = "";
		sendStr = sendStr + "<name>" + xmlText(name) + "</name>";
		sendStr = sendStr + "<password>" + xmlText(password) + "</password>";
		sendStr = sendStr + "<role>" + xmlText(role) + "</role>";
		
		sendStr = "<user>" + sendStr + "</user>";
		return sendStr;
	}
	
	/**
	 * Escapes & < > " and ', so "p'w" becomes "p&apos;w". A null input returns null.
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
		// Prints all three fields, the password included.
		return "User: [name]" + name + " [password]" + password + " [role]" + role;
	}
	/**
	 * Copies the references field by field. Strings are immutable, so the two users stay
	 * independent afterwards.
	 */
	public void copy(User user) {
		name = user.name;
		password = user.password;
		role = user.role;
	}
}
