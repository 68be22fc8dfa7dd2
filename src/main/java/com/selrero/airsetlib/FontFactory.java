/*
 * Loads and caches Typeface objects from app assets and adjusts text sizes for two faces, PLAIN
 * and BOLD, which index both the FONTS and MULTIPLIERS arrays. init raises the multipliers on
 * large screens, so sizes computed before it use the default ones. getFontSize scales a size by
 * the face's multiplier and snaps it to an even number that avoids 24 and 28.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontFactory
{
	private static FontFactory instance = new FontFactory();
	
	private Map<String, Typeface> fontMap = new HashMap<String, Typeface>();

	private FontFactory()
	{
		// Private empty constructor
	}

	public static FontFactory getInstance()
	{
		return instance;
	}

	public static void init(Activity context)
	{
		Typefaces.init(context);
	}
	
	public Typeface getFont(Context context, String font)
	{
		// Cached by asset path, so each font file is loaded from assets only once per process.
		Typeface rv = fontMap.get(font);
		if (rv == null)
		{
			rv = Typeface.createFromAsset(context.getAssets(), font);
			fontMap.put(font, rv);
		}
		return rv;
	}
	
	private static float fixFontSize(float size)
	{
		// Rounds to the nearest even number, then steps away from 24 or 28. For example, 23 gives
		// 11.5, rounds to 12 and so 24, which is above 23, so 22 is used; 24.6 gives 24, which is
		// below 24.6, so 26 is used.
		float fSize = Math.round(size / 2.0f) * 2.0f;
		if (fSize == 24 || fSize == 28)
		{
			// If falling on 24 or 28, which are know problem sizes, go to the next highest or lowest even number than the current size
			if (fSize < size) fSize = fSize + 2.0f;
			else fSize = fSize - 2.0f;
		}
		return fSize;
	}
	
	public static void initFont(Context context, TextView textView, int typeface)
	{
		String typefaceName = Typefaces.getName(typeface);
		if (typefaceName != null)
		{
			Typeface font = FontFactory.getInstance().getFont(context, typefaceName);
			textView.setTypeface(font);
			
			// Make sure size is multiple of two (odd-number sizes seem to screw things up badly)
			textView.setTextSize(textView.getTextSize());
		}
		else textView.setTypeface((typeface == Typefaces.BOLD ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT));
	}
	
	public static float getFontSize(float size, int typeface)
	{
		float rv = size;
		String typefaceName = Typefaces.getName(typeface);
		if (typefaceName != null)
		{
			rv = fixFontSize(Typefaces.getMultiplier(typeface) * size);
		}

		return rv;
	}
	
	public static class Typefaces
	{
		public static final int PLAIN = 0;
		public static final int BOLD = 1;
		
		/**
		 * Asset file names, indexed by PLAIN and BOLD.
		 */
		private static String[] FONTS = new String[] {
			"luzhporo.ttf",			// PLAIN
			"Cabin-Bold.otf"		// BOLD
		};
		
		private static final int FONT_SIZE_MULTIPLIER_THRESHOLD = 720;
		private static final float FONT_SIZE_MULTIPLIER_LARGE = 1.1f;
		
		/**
		 * Per-face size multipliers in the same order as FONTS; init may raise them.
		 */
		private static float[] MULTIPLIERS = new float[] { 1.0f, 0.9f };
		
		private static String getName(int typeface)
		{
			return FONTS[typeface];
		}
		
		private static float getMultiplier(int typeface)
		{
			return MULTIPLIERS[typeface];
		}

		
		private static void init(Activity context)
		{
			float densityMultiplier = context.getResources().getDisplayMetrics().density;
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// Uses the longer screen side in dp. For example, 1280 px at density 2.0 is 640 dp and
			// keeps the defaults, while at density 1.0 it is 1280 dp and gives 1.1 and 0.99.
			float dpHeight = ((metrics.heightPixels > metrics.widthPixels) ? metrics.heightPixels : metrics.widthPixels) / densityMultiplier;
			
			// The check on MULTIPLIERS[0] keeps repeated init calls from raising the bold
			// multiplier again.
			if (dpHeight > FONT_SIZE_MULTIPLIER_THRESHOLD && MULTIPLIERS[0] < FONT_SIZE_MULTIPLIER_LARGE)
			{
				// On large screens, going towards greater legibility
				MULTIPLIERS[0] = FONT_SIZE_MULTIPLIER_LARGE;
				MULTIPLIERS[1] = MULTIPLIERS[1] * FONT_SIZE_MULTIPLIER_LARGE;
			}
		}
	}
}
