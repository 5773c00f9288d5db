/*
 * Stand-in for the achartengine chart library, which no registry serves: only the classes and
 * members ProgramControlFragment calls.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/** Keeps the colour and line width a series is drawn with; the other settings are accepted. */
public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private float mLineWidth = 1;

    public void setColor(int color) { mColor = color; }
    public int getColor() { return mColor; }
    public void setLineWidth(float width) { mLineWidth = width; }
    public float getLineWidth() { return mLineWidth; }
    public void setFillPoints(boolean fill) {}
    public void setPointStrokeWidth(float width) {}
    public void setDisplayChartValues(boolean display) {}
    public void setDisplayChartValuesDistance(int distance) {}
    public void setPointStyle(PointStyle style) {}
    public void setStroke(BasicStroke stroke) {}
    public void setDisplayBoundingPoints(boolean display) {}
    public void setChartValuesTextSize(float size) {}
    public void setShowLegendItem(boolean show) {}
}
