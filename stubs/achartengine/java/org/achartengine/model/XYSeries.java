/*
 * Stand-in for the achartengine chart library, which no registry serves: only the classes and
 * members ProgramControlFragment calls.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A named list of (x, y) points in the order added. */
public class XYSeries {
    private final String mTitle;
    final List<double[]> mPoints = new ArrayList<>();

    public XYSeries(String title) {
        mTitle = title;
    }

    public void add(double x, double y) {
        mPoints.add(new double[]{x, y});
    }

    public int getItemCount() {
        return mPoints.size();
    }

    public double getX(int index) {
        return mPoints.get(index)[0];
    }

    public double getY(int index) {
        return mPoints.get(index)[1];
    }
}
