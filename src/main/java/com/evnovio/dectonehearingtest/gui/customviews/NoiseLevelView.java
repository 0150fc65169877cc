/*
 * Draws a row of 28 vector bars as a level meter. setData turns a block of audio samples into a
 * decibel value and moves the float level 0.7 toward it per call before requesting a redraw.
 * onDraw then paints bars with an index below level in the inactive drawable and the rest in the
 * active one. onMeasure sizes the view from the active drawable's intrinsic size.
 */
package com.evnovio.dectonehearingtest.gui.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.evnovio.dectonehearingtest.R;

public class NoiseLevelView extends View
{
    private final int barCount = 28;
    private float barSpacing = 1.0f;
    private VectorDrawableCompat activeBar;
    private VectorDrawableCompat inactiveBar;
    private int barHeight;
    private int barWidth;
    private float level = 3.0f;

    private void initBars() {
        float density = getResources().getDisplayMetrics().density;

        // Converts the 1 dp spacing to pixels, e.g. density 2.0 gives 2 px.
        barSpacing *= density;
        activeBar = VectorDrawableCompat.create(getResources(),
                                                                    R.drawable.img_le,
                                                                    null);
        inactiveBar = VectorDrawableCompat.create(getResources(),
                                                                    R.drawable.img_l1e,
                                                                    null);
        // Both drawables are drawn at the active bar's intrinsic size.
        barHeight = activeBar.getIntrinsicHeight();
        barWidth = activeBar.getIntrinsicWidth();
    }

    public NoiseLevelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initBars();
    }

    @Override protected void onDraw(Canvas canvas)
    {
        activeBar.setBounds(0, 0, barWidth, barHeight);
        inactiveBar.setBounds(0, 0, barWidth, barHeight);

        for (int i = 0; i < barCount; i++)
        {
           // With level 3.0, bars 0, 1 and 2 satisfy i < level and use inactiveBar, while bars 3
           // to 27 use activeBar.
           Drawable bar = i < level ? inactiveBar : activeBar;

           bar.draw(canvas);
            // Translations accumulate, so each bar lands one bar width plus spacing right of the
            // previous one.
            canvas.translate(barWidth + barSpacing, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Ignores the measure specs, e.g. 10 px bars with 2 px spacing give 28*10 + 2*27 = 334 px.
        int width = (int) (barWidth * barCount + barSpacing * (barCount - 1));

        setMeasuredDimension(width, barHeight);
    }

    public void setData(short[] buffer)
    {
     // Calculate the mean of the absolute values as the amplitude.
     float total = 0;

     for (short aBuffer : buffer)
     {
        total += Math.abs(aBuffer);
     }
     // An empty buffer gives 0/0 = NaN, which casts to 0 below, so db becomes 33. Full-scale input
     // gives log10(1) = 0, also 33, the highest reachable value.
     float amplitude = total / buffer.length;

     // The result (amplitude) is a value between 0 (silence) and
     // Short.MAX_VALUE (maximum amplitude).
     float dbLevel = (amplitude / Short.MAX_VALUE);

     // Using the above value, we can calculate the decibel level using the
     // following equation, shifted by a fixed offset.
        int db = 33 + (int) (20 * Math.log10(dbLevel));

        if (db == level) {
            return;
        }
        // Move the shown level towards the new value in small steps
        level = db > level ? level + 0.7f: level - 0.7f;
        // Silence makes log10(0) negative infinity, which casts to Integer.MIN_VALUE, so db is
        // hugely negative. The level keeps falling by 0.7 until this clamp holds it at 0.
        if (level < 0.0f) {
            level = 0.0f;
        }
        // Schedules onDraw so the new level shows.
        invalidate();
    }

}
