/*
 * Holds a named lighting program made of eight colour curves, two each for red, green, blue and
 * white. createFrom fills the curves from the RgbwCurves commands in the XML, Curve.createFrom
 * decodes each hex string into CurvePoints, and toXMLString re-encodes all eight curves as
 * commands. CurvePoint stores levels as 0–100 percent and times in seconds, and converts to and
 * from the two-digit and six-digit hex fields and to HH:MM display text. compareProgram and
 * compareCurve compare programs point by point.
 */
package com.meldetec.lt_adapter.data;

import java.util.ArrayList;
import java.util.List;

import android.text.TextUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Program extends Data {
	private static final String TAG = "Program";

	public String programName = "";
	public Curve redCurve0;
	public Curve redCurve1;
	public Curve greenCurve0;
	public Curve greenCurve1;
	public Curve blueCurve0;
	public Curve blueCurve1;
	public Curve whiteCurve0;
	public Curve whiteCurve1;

	public Program() {

	}

	/**
	 * Deep copy; every curve of newProgram must be non-null, or the Curve copy constructor throws
	 * NullPointerException.
	 */
	public Program(Program newProgram) {
		this.programName = newProgram.programName;
		this.redCurve0 = new Curve(newProgram.redCurve0);
		this.redCurve1 = new Curve(newProgram.redCurve1);
		this.greenCurve0 = new Curve(newProgram.greenCurve0);
		this.greenCurve1 = new Curve(newProgram.greenCurve1);
		this.blueCurve0 = new Curve(newProgram.blueCurve0);
		this.blueCurve1 = new Curve(newProgram.blueCurve1);
		this.whiteCurve0 = new Curve(newProgram.whiteCurve0);
		this.whiteCurve1 = new Curve(newProgram.whiteCurve1);
	}
	public static Program createFrom(Node node) {
		Program obj = new Program();
		obj.programName = nodeGetString(node, "name", "");

		// Curves with no matching command stay null.
		Node cmdsNode = nodeGetElementNode(node, "command_collection");
		if (cmdsNode != null) {
			List<Command> cmds = Command.createListFrom(cmdsNode);
			for (Command cmd : cmds) {
				// Commands for other mibs or unknown var names are ignored; a repeated var
				// overwrites the earlier curve.
				if ("RgbwCurves".equals(cmd.mib)) {
					if ("RedCurve0".equals(cmd.var)) {
						obj.redCurve0 = Curve.createFrom(cmd.val);
					} else if ("RedCurve1".equals(cmd.var)) {
						obj.redCurve1 = Curve.createFrom(cmd.val);
					} else if ("GreenCurve0".equals(cmd.var)) {
						obj.greenCurve0 = Curve.createFrom(cmd.val);
					} else if ("GreenCurve1".equals(cmd.var)) {
						obj.greenCurve1 = Curve.createFrom(cmd.val);
					} else if ("BlueCurve0".equals(cmd.var)) {
						obj.blueCurve0 = Curve.createFrom(cmd.val);
					} else if ("BlueCurve1".equals(cmd.var)) {
						obj.blueCurve1 = Curve.createFrom(cmd.val);
					} else if ("WhiteCurve0".equals(cmd.var)) {
						obj.whiteCurve0 = Curve.createFrom(cmd.val);
					} else if ("WhiteCurve1".equals(cmd.var)) {
						obj.whiteCurve1 = Curve.createFrom(cmd.val);
					}
				}
			}
		}

		return obj;
	}

	public static List<Program> createListFrom(Node node) {
		List<Program> list = new ArrayList<Program>();
		NodeList itemList = nodeGetElements(node, "program");
		if (itemList != null) {
			for (int i = 0; i < itemList.getLength(); i++) {
				list.add(Program.createFrom(itemList.item(i)));
			}
		}
		return list;
	}

	/**
	 * All eight curves must be non-null; withRootNode is not used, and each command is written
	 * with its root node.
	 */
	@Override
	public String toXMLString(boolean withRootNode) {
		String xmlString = "";
		{
			xmlString += "<name>" + TextUtils.htmlEncode(programName) + "</name>";

			// add command collection
			List<Command> cmds = new ArrayList<Command>();
			cmds.add(new Command("", "RgbwCurves", "RedCurve0", this.redCurve0
					.toHexString()));
			cmds.add(new Command("", "RgbwCurves", "RedCurve1", this.redCurve1
					.toHexString()));
			cmds.add(new Command("", "RgbwCurves", "GreenCurve0",
					this.greenCurve0.toHexString()));
			cmds.add(new Command("", "RgbwCurves", "GreenCurve1",
					this.greenCurve1.toHexString()));
			cmds.add(new Command("", "RgbwCurves", "BlueCurve0",
					this.blueCurve0.toHexString()));
			cmds.add(new Command("", "RgbwCurves", "BlueCurve1",
					this.blueCurve1.toHexString()));
			cmds.add(new Command("", "RgbwCurves", "WhiteCurve0",
					this.whiteCurve0.toHexString()));
			cmds.add(new Command("", "RgbwCurves", "WhiteCurve1",
					this.whiteCurve1.toHexString()));

			{
				xmlString += "<command_collection>";
				for (Command cmd : cmds) {
					xmlString += cmd.toXMLString(true);
				}
				xmlString += "</command_collection>";
			}
		}

		return xmlString;
	}

	@Override
	public String toString() {
		return "Program: [program]" + programName;
	}

	public boolean compareProgram(Program target) {
		// Any null curve on either side makes the programs unequal, even when both sides are null.
		if ((this.redCurve0 == null) || (target.redCurve1 == null)
				|| (this.redCurve1 == null) || (target.redCurve0 == null)
				|| (this.greenCurve0 == null) || (target.greenCurve1 == null)
				|| (this.greenCurve1 == null) || (target.greenCurve0 == null)
				|| (this.blueCurve0 == null) || (target.blueCurve1 == null)
				|| (this.blueCurve1 == null) || (target.blueCurve0 == null)
				|| (this.whiteCurve0 == null) || (target.whiteCurve1 == null)
				|| (this.whiteCurve1 == null) || (target.whiteCurve0 == null)) {
			return false;
		} else {
			if ((this.redCurve0.compareCurve(target.redCurve0))
					&& (this.redCurve1.compareCurve(target.redCurve1))
					&& (this.greenCurve0.compareCurve(target.greenCurve0))
					&& (this.greenCurve1.compareCurve(target.greenCurve1))
					&& (this.blueCurve0.compareCurve(target.blueCurve0))
					&& (this.blueCurve1.compareCurve(target.blueCurve1))
					&& (this.whiteCurve0.compareCurve(target.whiteCurve0))
					&& (this.whiteCurve1.compareCurve(target.whiteCurve1))) {
				return true;
			} else
				return false;
		}
	}

	/**
	 * Points are kept in list order, and that order decides both comparison and hex output.
	 */
	public static class Curve {
		public List<CurvePoint> curvePoints = new ArrayList<CurvePoint>();
		public String curveName;

		public Curve() {
		}

		public Curve(Curve newCurve) {
			this.curveName = newCurve.curveName;
			this.curvePoints = new ArrayList<CurvePoint>();
			for (CurvePoint curvePoint : newCurve.curvePoints) {
				CurvePoint curvePointTemp = new CurvePoint(curvePoint);
				this.curvePoints.add(curvePointTemp);
			}
		}

		/**
		 * Curves with different point counts are not the same.
		 */
		public boolean compareCurve(Curve targetCurve) {
			// Points are compared index by index, so the same points in another order are unequal.
			if (this.curvePoints.size() != targetCurve.curvePoints.size()) {
				return false;
			}
			boolean isSame = true;
			for (int i = 0; i < this.curvePoints.size(); i++) {
				if (this.curvePoints.get(i).timestamp != targetCurve.curvePoints
						.get(i).timestamp) {
					isSame = false;
				}
				if (this.curvePoints.get(i).value != targetCurve.curvePoints
						.get(i).value) {
					isSame = false;
				}
			}
			return isSame;
		}

		// each point is 8 hex chars: 2 for the level, 6 for the time
		public static Curve createFrom(String curveStr) {
			Curve curve = new Curve();

			int ptStrLen = 8;
			int lumStrLen = 2;
			int curveStrLen = curveStr.length();
			// Integer division drops a trailing partial point: a 20-character string yields two
			// points and ignores the last 4 characters.
			int num_pt = curveStrLen / ptStrLen;

			List<CurvePoint> pts = new ArrayList<Program.CurvePoint>();
			for (int ptIndex = 0; ptIndex < num_pt; ptIndex++) {
				// For example "FF000E10" gives level "FF" (255, stored as 100 percent) and time
				// "000E10" (3600 seconds).
				String ptStr = curveStr.substring(ptIndex * ptStrLen, (ptIndex + 1)* ptStrLen);
				String lumStr = ptStr.substring(0, lumStrLen);
				String timeStr = ptStr.substring(lumStrLen, 8);

				CurvePoint pt = new CurvePoint(timeStr, lumStr);

				pts.add(pt);
			}
			curve.curvePoints = pts;
			return curve;
		}

		/**
		 * Concatenates the points in list order; an empty curve gives "".
		 */
		public String toHexString() {
			String resultStr = "";
			for (CurvePoint pt : curvePoints) {
				resultStr += pt.toHexString();
			}

			return resultStr;
		}
	}

	public static class CurvePoint {
		public int timestamp; // sec .. 24 bits
		public int value; // % .. 8 bits

		public CurvePoint(CurvePoint newCurvePoint) {
			this.timestamp = newCurvePoint.timestamp;
			this.value = newCurvePoint.value;

		}

		public CurvePoint(int time, int l) {
			this.timestamp = time;
			this.value = l;
		}

		public CurvePoint(String timeStr, String valStr) {
			this.timestamp = Integer.parseInt(timeStr, 16);
			int val255 = Integer.parseInt(valStr, 16);
			// Scales 0–255 to a rounded percent: 128 becomes 50.196 + 0.5, stored as 50.
			this.value = (int) (((double) val255) / 255.0 * 100.0 + 0.5);
		}

		public String toHexString() {
			// Truncates when scaling back, so 50 percent becomes 127.5 and is written as 7F; a
			// round trip from 128 comes back as 127.
			int val255 = (int) (((double) value) / 100.0 * 255);
			String timeStr = String.format("%06X", timestamp);
			String valStr = String.format("%02X", val255);
			return (valStr + timeStr);
		}

		/**
		 * Seconds are dropped: 3660 shows as "01:01", and 86400 shows as "24:00".
		 */
		public String timeStampToDisplayString() {
			Double hourDouble = ((double) timestamp) / 3600;
			Double minDouble = (((double) timestamp) % 3600) / 60;
			int hourInt = hourDouble.intValue();
			int minInt = minDouble.intValue();
			String hourStr = String.format("%02d", hourInt);
			String minStr = String.format("%02d", minInt);
			String result = hourStr + ":" + minStr;

			return result;
		}

		public String valueToDisplayString() {
			String result = String.valueOf(value);
			return result;
		}

		/**
		 * Expects HH:MM, with the hour in the first two characters and the minutes from index 3:
		 * "07:30" gives 27000.
		 */
		public void timestampDisplayStringToValue(String displayString) {
			int hour = Integer.parseInt(displayString.substring(0, 2));
			int min = Integer.parseInt(displayString.substring(3));
			timestamp = hour * 3600 + min * 60;
		}

		public void valueDisplayStringToValue(String displayString) {
			// Stores the parsed integer as given, without rescaling.
			value = Integer.parseInt(displayString);
		}
	}
}
