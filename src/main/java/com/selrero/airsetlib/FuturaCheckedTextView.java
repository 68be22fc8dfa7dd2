/*
 * A CheckedTextView that applies FontFactory's PLAIN face when constructed and sends every
 * setTextSize(float) call through FontFactory.getFontSize.
 */
package com.selrero.airsetlib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckedTextView;

public class FuturaCheckedTextView extends CheckedTextView
{
	public FuturaCheckedTextView(Context context)
	{
		super(context);
		initFont(context);
	}

	public FuturaCheckedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initFont(context);
	}

	public FuturaCheckedTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initFont(context);
	}

	private void initFont(Context context)
	{
		FontFactory.initFont(context, this, FontFactory.Typefaces.PLAIN);
	}
	
	@Override
	public void setTextSize(float size)
	{
		// The size is treated as pixels, so 30 px with multiplier 1.1 becomes 33, then 34 after
		// even rounding.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontFactory.getFontSize(size, FontFactory.Typefaces.PLAIN));
	}
}
