/*
 * Static helpers that turn comma-separated text, tables of time/value rows and device settings
 * into Program objects. They hold no state apart from the public unknownProgramName, which names
 * the placeholder Program returned when a name lookup finds no match. Malformed table rows surface
 * as exceptions from Integer.parseInt.
 */
package com.solrero.orphek;

import com.meldetec.lt_adapter.data.Device;
import com.meldetec.lt_adapter.data.Program;

import java.util.ArrayList;
import java.util.List;

public class ProgramUnil {

    public static String unknownProgramName = "Unknown Program";
    /**
     * Splits on commas together with any spaces around them, trims the ends and drops empty
     * pieces, so " a , b,,c " gives [a, b, c]. A null input gives an empty list.
     */
    public static ArrayList<String> crunchifyCSVtoArrayList(String crunchifyCSV) {
        ArrayList<String> crunchifyResult = new ArrayList<String>();
        if (crunchifyCSV != null) {
            String[] splitData = crunchifyCSV.split("\\s*,\\s*");
            for (int i = 0; i < splitData.length; i++) {
                if (!(splitData[i] == null) && !(splitData[i].length() == 0)) {
                    crunchifyResult.add(splitData[i].trim());
                }
            }
        }
        return crunchifyResult;
    }


    /**
     * Each row of data is [hour, minute, value] as strings. The time becomes seconds since
     * midnight, so ["06", "30", "80"] gives a point at 23400 with value 80. A row that has fewer
     * than three entries or holds non-numeric text throws.
     */
    public static Program dataArrayToProgram(ArrayList<ArrayList<String>> data, String programName) {
        Program     newProgram = new Program();
        newProgram.programName = programName;

        newProgram.redCurve0 = new Program.Curve();
        newProgram.redCurve1 = new Program.Curve();

        newProgram.greenCurve0 = new Program.Curve();
        newProgram.greenCurve1 = new Program.Curve();

        newProgram.blueCurve0 = new Program.Curve();
        newProgram.blueCurve1 = new Program.Curve();

        newProgram.whiteCurve0 = new Program.Curve();
        newProgram.whiteCurve1 = new Program.Curve();

        // Rows map onto curves by index: 0–3 red 0, 3–6 red 1, 8–11 green 0, 11–14 green 1, 16–19
        // blue 0, 19–22 blue 1, 24–27 white 0 and 27–30 white 1. Rows 3, 11, 19 and 27 go into
        // both curves of their colour. Rows 7, 15 and 23, and any row past 30, are not used.
        for (int i = 0; i < data.size(); i++)
        {
            {
                if ((i >= 0) && (i <= 3))
                {
                    Program.CurvePoint  curvePoint = new Program.CurvePoint(Integer.parseInt(data.get(i).get(0)) * 3600 + Integer.parseInt((data.get(i).get(1))) * 60, Integer.parseInt(data.get(i).get(2)));
                    newProgram.redCurve0.curvePoints.add(curvePoint);
                }

                if ((i >= 3) && (i <= 6)) {
                    Program.CurvePoint  curvePoint = new Program.CurvePoint(Integer.parseInt(data.get(i).get(0)) * 3600 + Integer.parseInt((data.get(i).get(1))) * 60, Integer.parseInt(data.get(i).get(2)));
                    newProgram.redCurve1.curvePoints.add(curvePoint);
                }

                if ((i >= 8) && (i <= 11))
                {
                    Program.CurvePoint  curvePoint = new Program.CurvePoint(Integer.parseInt(data.get(i).get(0)) * 3600 + Integer.parseInt((data.get(i).get(1))) * 60, Integer.parseInt(data.get(i).get(2)));
                    newProgram.greenCurve0.curvePoints.add(curvePoint);
                }

                if ((i >= 11) && (i <= 14)) {
                    Program.CurvePoint  curvePoint = new Program.CurvePoint(Integer.parseInt(data.get(i).get(0)) * 3600 + Integer.parseInt((data.get(i).get(1))) * 60, Integer.parseInt(data.get(i).get(2)));
                    newProgram.greenCurve1.curvePoints.add(curvePoint);
                }

                if ((i >= 16) && (i <= 19)) {

                    Program.CurvePoint  curvePoint = new Program.CurvePoint(Integer.parseInt(data.get(i).get(0)) * 3600 + Integer.parseInt((data.get(i).get(1))) * 60, Integer.parseInt(data.get(i).get(2)));
                    newProgram.blueCurve0.curvePoints.add(curvePoint);
                }

                if ((i >= 19) && (i <= 22)) {
                    Program.CurvePoint  curvePoint = new Program.CurvePoint(Integer.parseInt(data.get(i).get(0)) * 3600 + Integer.parseInt((data.get(i).get(1))) * 60, Integer.parseInt(data.get(i).get(2)));
                    newProgram.blueCurve1.curvePoints.add(curvePoint);
                }

                if ((i >= 24) && (i <= 27)) {
                    Program.CurvePoint  curvePoint = new Program.CurvePoint(Integer.parseInt(data.get(i).get(0)) * 3600 + Integer.parseInt((data.get(i).get(1))) * 60, Integer.parseInt(data.get(i).get(2)));
                    newProgram.whiteCurve0.curvePoints.add(curvePoint);
                }

                if ((i >= 27) && (i <= 30))
                {
                    Program.CurvePoint  curvePoint = new Program.CurvePoint(Integer.parseInt(data.get(i).get(0)) * 3600 + Integer.parseInt((data.get(i).get(1))) * 60, Integer.parseInt(data.get(i).get(2)));
                    newProgram.whiteCurve1.curvePoints.add(curvePoint);
                }
            }
        }

        return newProgram;
    }

    // given a program name, find the program object that match the program name.
    public static Program getProgramByProgramName(String name, List<Program> programList) {
        Program targetProgram = null;

        // The loop runs to the end of the list, so when names repeat the last match wins. A null
        // or unmatched name yields a new Program named unknownProgramName rather than null.
        for (Program program: programList) {
            if (program.programName.equals(name)) {
                targetProgram = program;

            }
        }
        if (targetProgram == null) {

            targetProgram = new Program();
            targetProgram.programName = unknownProgramName;
        }

        return targetProgram;
    }

    /**
     * Builds a Program from the device's eight "RgbwCurves" variables, each parsed by
     * Program.Curve.createFrom, passing "0" as the last argument to getMibVar. No program name is
     * set here.
     */
    public static Program getCurrentProgram(Device device) {

        Program newProgram = new Program();

        newProgram.redCurve0 = Program.Curve.createFrom(device.getMibVar("RgbwCurves", "RedCurve0", "0"));
        newProgram.redCurve1 = Program.Curve.createFrom(device.getMibVar("RgbwCurves", "RedCurve1", "0"));

        newProgram.greenCurve0 = Program.Curve.createFrom(device.getMibVar("RgbwCurves", "GreenCurve0", "0"));
        newProgram.greenCurve1 = Program.Curve.createFrom(device.getMibVar("RgbwCurves", "GreenCurve1", "0"));

        newProgram.blueCurve0 = Program.Curve.createFrom(device.getMibVar("RgbwCurves", "BlueCurve0", "0"));
        newProgram.blueCurve1 = Program.Curve.createFrom(device.getMibVar("RgbwCurves", "BlueCurve1", "0"));

        newProgram.whiteCurve0 = Program.Curve.createFrom(device.getMibVar("RgbwCurves", "WhiteCurve0", "0"));
        newProgram.whiteCurve1 = Program.Curve.createFrom(device.getMibVar("RgbwCurves", "WhiteCurve1", "0"));

        return newProgram;
    }
}
