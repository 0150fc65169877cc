package com.evnovio.dectonehearingtest.gui.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Derived from TextView.java.<br>
 * Automatically replaces the end of text with an ellipsis if there isn't enough space for it.
 */
public class EllipsizeEndTextView extends AppCompatTextView
{
    private String ellipsis = " ... ";

    /**
     * Computed once when the field is set up (5 for " ... "). Reassigning ellipsis later will not
     * update it.
     */
    private final int ellipsisLength = ellipsis.length();

	public EllipsizeEndTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private String ellipsize(String string, int maxWidth)
	{
		String ret = string;

		if (string == null)
			return null;

		if (maxWidth < 1)
			return string;

        if (string.length() <= maxWidth)
            return string;

        // A one-character limit keeps only the first character plus "...".
        if (maxWidth == 1) {
			ret = string.substring(0,1)+"...";
		}
		else {
			// Length 30 and maxWidth 20 keep the first 20
			// characters plus " ... ".
			ret = string.substring(0,maxWidth)+ellipsis;
		}
		return ret;
	}
	
	private int getVisibleLength()
	{
		// Needs the layout from super.onMeasure, so this may only be called after it. Without a
		// max lines setting every line of the layout is visible.
		int start = getLayout().getLineStart(0);
		int end = getLayout().getLineEnd(Math.min(getMaxLines(), getLayout().getLineCount())-1);
		return getText().toString().substring(start,end).length();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		int textLength = getText().length();
		int visibleLength = getVisibleLength();
		if (textLength > visibleLength)
			setText(ellipsize(getText().toString(), visibleLength-ellipsisLength));
	}

}
