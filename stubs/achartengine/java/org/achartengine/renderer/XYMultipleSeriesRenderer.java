/*
 * Stand-in for the achartengine chart library, which no registry serves: only the classes and
 * members ProgramControlFragment calls.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** Keeps the series renderers, the axis range and the background; the other settings are accepted. */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    private double mXMin = 0;
    private double mXMax = 1;
    private double mYMin = 0;
    private double mYMax = 1;
    private int mBackgroundColor = Color.TRANSPARENT;

    public void addSeriesRenderer(XYSeriesRenderer renderer) { mRenderers.add(renderer); }
    public int getSeriesRendererCount() { return mRenderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return mRenderers.get(index); }
    public void setXAxisMin(double min) { mXMin = min; }
    public void setXAxisMax(double max) { mXMax = max; }
    public void setYAxisMax(double max) { mYMax = max; }
    public double getXAxisMin() { return mXMin; }
    public double getXAxisMax() { return mXMax; }
    public double getYAxisMin() { return mYMin; }
    public double getYAxisMax() { return mYMax; }
    public void setBackgroundColor(int color) { mBackgroundColor = color; }
    public int getBackgroundColor() { return mBackgroundColor; }
    /**
     * In this stub these settings are dropped and the drawn chart ignores them; achartengine keeps
     * the label, title, grid, zoom and margin settings and uses them when it draws.
     */
    public void setXLabels(int labels) {}
    public void setYLabels(int labels) {}
    public void setChartTitle(String title) {}
    public void setXTitle(String title) {}
    public void setYTitle(String title) {}
    public void setChartTitleTextSize(float size) {}
    public void setAxisTitleTextSize(float size) {}
    public void setLabelsTextSize(float size) {}
    public void setZoomButtonsVisible(boolean visible) {}
    public void setPanEnabled(boolean x, boolean y) {}
    public void setClickEnabled(boolean enabled) {}
    public void setZoomEnabled(boolean x, boolean y) {}
    public void setZoomEnabled(boolean enabled) {}
    public void setExternalZoomEnabled(boolean enabled) {}
    public void setShowGridX(boolean show) {}
    public void setShowGridY(boolean show) {}
    public void setShowGrid(boolean show) {}
    public void setFitLegend(boolean fit) {}
    public void setAntialiasing(boolean antialiasing) {}
    public void setInScroll(boolean inScroll) {}
    public void setLegendHeight(int height) {}
    public void setXLabelsAlign(Paint.Align align) {}
    public void setYLabelsAlign(Paint.Align align) {}
    public void setApplyBackgroundColor(boolean apply) {}
    public void setScale(float scale) {}
    public void setPointSize(float size) {}
    public void setMargins(int[] margins) {}
    public void addXTextLabel(double x, String text) {}
}
