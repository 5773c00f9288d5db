/*
 * Stand-in for the achartengine chart library, which no registry serves: only the classes and
 * members ProgramControlFragment calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartFactory {

    /**
     * A view that draws each series as a line in its renderer's colour and width, scaled from the
     * renderer's x and y range to the view's size.
     */
    public static View getLineChartView(Context context, final XYMultipleSeriesDataset dataset,
                                        final XYMultipleSeriesRenderer renderer) {
        return new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(renderer.getBackgroundColor());
                double xRange = renderer.getXAxisMax() - renderer.getXAxisMin();
                double yRange = renderer.getYAxisMax() - renderer.getYAxisMin();
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
                    XYSeries series = dataset.getSeriesAt(s);
                    XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
                    paint.setColor(seriesRenderer.getColor());
                    paint.setStrokeWidth(seriesRenderer.getLineWidth());
                    for (int i = 1; i < series.getItemCount(); i++) {
                        canvas.drawLine(
                                (float) ((series.getX(i - 1) - renderer.getXAxisMin()) / xRange * getWidth()),
                                (float) ((renderer.getYAxisMax() - series.getY(i - 1)) / yRange * getHeight()),
                                (float) ((series.getX(i) - renderer.getXAxisMin()) / xRange * getWidth()),
                                (float) ((renderer.getYAxisMax() - series.getY(i)) / yRange * getHeight()),
                                paint);
                    }
                }
            }
        };
    }
}
