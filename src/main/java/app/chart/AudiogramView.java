/*
 * Draws an audiogram into bitmaps: a background image with a grid, dB level labels down the left
 * and frequency labels along the bottom, plus one polyline with round points for each visible
 * series. The grid pass is costly, so it runs only while `dirty` is set and is kept in
 * `cachedBitmap`. Each `render` copies that cache into a new bitmap and draws the series on top. Y
 * coordinates come from the `ScaleMapper` built in the grid pass. Margin and label setters set
 * `dirty` again, and series can be added or removed between renders.
 */
package app.chart;

import app.scale.ScaleMapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import androidx.core.content.res.ResourcesCompat;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.extended.ExtApplication;

import util.AppStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudiogramView {

    private int viewWidth;
    private int viewHeight;

    private Context context;

    private float density;

    private int topMargin;
    private int bottomMargin;
    private int leftMargin;
    private int rightMargin;

    private int plotLeft;
    private int plotRight;
    private int plotBottom;
    private int plotTop;

    private int plotWidth;
    private int plotHeight;

    private float xStep;
    private float yStep;

    private ScaleMapper mapper;

    /**
     * Starts true, so the first render builds both `cachedBitmap` and `mapper`, which the series
     * pass needs.
     */
    private boolean dirty = true;
    private Bitmap cachedBitmap;
    private Paint paint;

    private final int gridColor = ResourcesCompat.getColor(ExtApplication.getContext().getResources(), R.color.ltn_chart_grid, null);
    /**
     * Starts as the grid colour, and `setLabelColor` can change it.
     */
    private int labelColor = ResourcesCompat.getColor(ExtApplication.getContext().getResources(), R.color.ltn_chart_grid, null);

    private float[] xPositions;
    private float[] yPositions;

    /**
     * These starting values are replaced by `updateLayout` on every render.
     */
    private int lineWidth = 5;
    private int pointRadius = 3 * lineWidth;

    private Path path;

    /**
     * Eight labels give eight columns, so every series must hold at least eight values.
     */
    private String[] frequencyLabels = { "125", "250", "500", "1k", "2k", "3k", "4k", "8k" };
    /**
     * Twelve rows with blank first and last labels, so the top and bottom grid lines carry no
     * number.
     */
    private String[] levelLabels = { " ", "0", "10", "20", "30", "40", "50", "60", "70", "80", "90", " " };

    private float minFrequency = 125;
    private float maxFrequency = 8000;

    private int columnCount = frequencyLabels.length;

    private float levelStep = 10;
    private float minLevel = -100;

    private int rowCount = levelLabels.length;

    private float labelScale = 0.7f;

    private final List seriesList = new ArrayList<Series>();

    /**
     * Linear search that returns the first series with this id, or null; `addSeries` relies on it
     * to reject duplicate ids.
     */
    private Series findSeries(int id) {
        for (Object item : seriesList) {
            Series s = (Series) item;
            if (s.seriesId == id) return s;
        }

        return null;
    }

    private Rect textBounds = new Rect();

    // Text size at which the largest label fits into the given cell, rounded down to a whole pixel
    private float measureTextSize(Paint paint, float cellWidth, float cellHeight, String[] data) {
        float width = cellWidth;
        float height = cellHeight;

        Rect bounds = new Rect();

        float maxSquare = 0;

        // Sizes are measured with the field `this.paint` rather than the parameter; every caller
        // here passes that same object.
        for (String item : data) {
            this.paint.getTextBounds(item, 0, item.length(), bounds);

            float square = bounds.width() * bounds.height();

            // The strict comparison skips zero-area bounds, so a blank label such as " " never
            // sets the size.
            if (square > maxSquare) {
                width = bounds.width();
                height = bounds.height();
                maxSquare = square;
            }
        }

        // If no label had any area, width and height still equal the cell size, both ratios are 1
        // and the text size is unchanged. Example: a 70 by 40 cell, a largest label of 35 by 10 at
        // size 20 gives ratios 2 and 4, and the smaller one yields 40.
        float ratioWidth = cellWidth / width;
        float ratioHeight = cellHeight / height;

        float size = paint.getTextSize();

        if (ratioWidth > ratioHeight) {
            size *= ratioHeight;
        } else {
            size *= ratioWidth;
        }

        return Math.round(size * 2) / 2;
    }

    /**
     * Margins are given in dp and converted with the display density; at density 2 the left margin
     * becomes 200 px. Width and height are pixels and have no setter.
     */
    public AudiogramView(Context context, int width, int height) {
        this.context = context;

        density = context.getApplicationContext().getResources().getDisplayMetrics().density;

        this.topMargin = (int) (50 * density);
        this.bottomMargin = (int) (70 * density);
        this.leftMargin = (int) (100 * density);
        this.rightMargin = (int) (50 * density);

        paint = new Paint();
        paint.setAntiAlias(true);

        xPositions = new float[columnCount];
        yPositions = new float[rowCount];

        path = new Path();

        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Runs on every render, even when the cached grid is reused. Example: width 1000, left 200 and
     * right 100 give plotWidth 700, and eight columns over seven gaps give xStep 100. A yStep of
     * 50 gives lineWidth 3 and pointRadius 10 (3.5 × 3 truncated).
     */
    private void updateLayout() {
        plotLeft = leftMargin;
        plotTop = topMargin;
        plotRight = viewWidth - rightMargin;
        plotBottom = viewHeight - bottomMargin;

        plotWidth = plotRight - plotLeft;
        plotHeight = plotBottom - plotTop;

        xStep = 1f * plotWidth / (columnCount - 1);
        yStep = 1f * plotHeight / (rowCount - 1);

        lineWidth = (int)(0.06f * yStep);
        pointRadius = (int)(3.5f * lineWidth);
    }

    /**
     * Ignores an id that is already present. The array is kept as given, not copied, and must hold
     * at least `columnCount` values.
     */
    public void addSeries(int id, double[] data, boolean visible, int color) {
        if (findSeries(id) == null) {
            seriesList.add(new Series(id, data, visible, color));
        }
    }

    /**
     * An unknown id is ignored. The cache is not marked dirty because series are redrawn on every
     * render anyway.
     */
    public void removeSeries(int seriesId) {
        Series s = findSeries(seriesId);
        if (s != null) {
            seriesList.remove(s);
        }
    }

    public Bitmap render() {
        updateLayout();

        if (dirty) {

            cachedBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas cavvas = new Canvas(cachedBitmap);

            // The background is scaled to the plot rectangle and placed at its top-left corner.
            Bitmap bmp = AppStorage.loadBitmap(context.getResources(), R.drawable.fun0503, plotWidth, plotHeight);
            cavvas.drawBitmap(bmp, plotLeft, plotTop, null);

            paint.setStrokeWidth(1 * density);
            paint.setColor(gridColor);

            yPositions[0] = plotTop;
            cavvas.drawLine(plotLeft, plotTop, plotRight, plotTop, paint);

            for (int i = 1; i < rowCount; i++) {

                yPositions[i] = plotTop + i * yStep;
                cavvas.drawLine(plotLeft, plotTop + i * yStep, plotRight, plotTop + i * yStep, paint);
            }

            int labelCount = yPositions.length >= levelLabels.length ? levelLabels.length : yPositions.length;

            paint.setStrokeWidth(1 * density);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(labelColor);

            // Both label sets share one size: the smaller of the size fitting a frequency label in
            // a column cell and the size fitting a level label in a row cell, each cell shrunk by
            // `labelScale`.
            float dimension1 = measureTextSize(paint, xStep * labelScale, bottomMargin * labelScale, frequencyLabels);
            float dimension2 = measureTextSize(paint, leftMargin * labelScale, yStep * labelScale, levelLabels);


            float size = dimension1 > dimension2 ? dimension2 : dimension1;

            paint.setTextSize(size);

            for (int i = 0; i < labelCount; i++) {
                paint.getTextBounds(levelLabels[i], 0, levelLabels[i].length(), textBounds);
                int offset = textBounds.height() / 2;

                // `textBounds.top` is negative, so subtracting top plus half the height centres
                // the text on its grid line. Example: top -20 and height 20 shift the baseline 10
                // px below the line. x = plotLeft / 2 centres it in the left margin.
                cavvas.drawText(levelLabels[i], plotLeft / 2, yPositions[i] - (textBounds.top + offset), paint);
            }

            paint.setStrokeWidth(1 * density);
            paint.setColor(gridColor);

            xPositions[0] = plotLeft;
            cavvas.drawLine(plotLeft, plotTop, plotLeft, plotBottom, paint);

            for (int i = 1; i < columnCount; i++) {

                xPositions[i] = plotLeft + i * xStep;
                cavvas.drawLine(plotLeft + i * xStep, plotTop, plotLeft + i * xStep, plotBottom, paint);
            }

            labelCount = frequencyLabels.length >= columnCount ? columnCount : frequencyLabels.length;

            paint.setStrokeWidth(1 * density);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(labelColor);

            paint.setTextSize(size);

            for (int i = 0; i < labelCount; i++) {
                paint.getTextBounds(frequencyLabels[i], 0, frequencyLabels[i].length(), textBounds);
                int offset = textBounds.height() / 2;

                // Same vertical centring, here on the middle of the bottom margin.
                cavvas.drawText(frequencyLabels[i], xPositions[i], (plotBottom + bottomMargin / 2) - (textBounds.top + offset), paint);
            }

            // Built from the plot bounds of this pass, so it stays consistent with the cached grid
            // until `dirty` is set again.
            mapper = new ScaleMapper(plotLeft, plotRight, plotBottom, plotTop, minFrequency, maxFrequency, levelStep, minLevel);

            dirty = false;
        }

        // A new bitmap on every call leaves `cachedBitmap` free of series drawings and gives each
        // caller its own image.
        Bitmap bmp = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        canvas.drawBitmap(cachedBitmap, 0f, 0f, null);

        xPositions[0] = plotLeft;

        for (int i = 1; i < columnCount; i++) {
            xPositions[i] = plotLeft + i * xStep;
        }

        Iterator iterator = seriesList.iterator();

        while (iterator.hasNext()) {

            Series series = (Series) iterator.next();

            // Reset before the visibility check, so a hidden series leaves no segments behind.
            path.reset();

            if (!series.visible) continue;

            paint.setColor(series.color);

            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(lineWidth * density);
            path.moveTo(xPositions[0], (float) mapper.valueToY(series.values[0]));

            // Reads values[0] to values[columnCount - 1]; a shorter array throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 1; i < columnCount; i++) {


                path.lineTo(xPositions[i], (float) mapper.valueToY(series.values[i]));

                canvas.drawCircle(xPositions[i], (float) mapper.valueToY(series.values[i]), pointRadius, paint);

            }

            // The loop starts at index 1, so the first point is drawn here.
            canvas.drawCircle(xPositions[0], (float) mapper.valueToY(series.values[0]), pointRadius, paint);

            // Points are filled, and the joining line is stroked afterwards so it lies over them.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);

        }

        return bmp;
    }

    /**
     * Each margin setter takes dp, multiplies by density (60 dp at 1.5 gives 90 px) and marks the
     * grid for rebuilding on the next render.
     */
    public void setBottomMargin(int value) {
        bottomMargin = (int) (value * density);
        dirty = true;
    }

    public void setLeftMargin(int value) {
        leftMargin = (int) (value * density);
        dirty = true;
    }

    public void setRightMargin(int value) {
        rightMargin = (int) (value * density);
        dirty = true;
    }

    public void setTopMargin(int value) {
        topMargin = (int) (value * density);
        dirty = true;
    }

    public void setLabelScale(float scale) {
        labelScale = scale;
        dirty = true;
    }

    public void setLabelColor(int color) {
        labelColor = color;
        dirty = true;
    }

    /**
     * Holds a series' values by reference, along with its id, visibility and colour, all set once
     * in the constructor.
     */
    private class Series {

        final double[] values;

        final int seriesId;

        boolean visible;

        int color;

        Series(int seriesId, double[] values, boolean visible, int color) {
            this.seriesId = seriesId;
            this.values = values;
            this.visible = visible;
            this.color = color;
        }
    }
}
