/*
 * Builds a dialog that holds only a horizontal ProgressBar drawn with progress_drawable. The
 * shorter getInstance overloads pass cancelable false and a null cancel listener. setProgress
 * hands the value to that bar.
 */
package com.selrero.airsetlib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class MyProgressDialog extends Dialog {
	
	private ProgressBar bar;
	
	public static MyProgressDialog getInstance(Context context, CharSequence mTitle,
			CharSequence mMessage, boolean mIndeterminate) {
		return getInstance(context, mTitle, mMessage, mIndeterminate, false, null);
	}
	public static MyProgressDialog getInstance(Context context, CharSequence mTitle,
			CharSequence mMessage, boolean mIndeterminate, boolean cancelable) {
		return getInstance(context, mTitle, mMessage, mIndeterminate, cancelable, null);
	}
	public static MyProgressDialog getInstance(Context context, CharSequence mTitle,
			CharSequence mMessage, boolean mIndeterminate, boolean cancelable, DialogInterface.OnCancelListener listener) {
		ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		Drawable draw = context.getResources().getDrawable(R.drawable.progress_drawable);
		bar.setProgressDrawable(draw);
		bar.setIndeterminate(mIndeterminate);
		MyProgressDialog ret = new MyProgressDialog(context, bar);
		Window window = ret.getWindow();
		// Not touch-modal, not touchable and not focusable: touches and key focus pass to the
		// window beneath, so the bar only shows progress and never blocks the screen.
		int howModal = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE;
		window.setFlags(howModal, howModal);
		ret.setTitle(mTitle);
		ret.setCancelable(cancelable);
		ret.setOnCancelListener(listener);
		ret.addContentView(bar, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		return ret;
	}
	public MyProgressDialog(Context context, ProgressBar bar) {
		// The ProgressDialog style is applied here; the bar is added as content by getInstance,
		// not by this constructor.
		super(context, R.style.ProgressDialog);
		this.bar = bar;
	}

	public void setProgress(int value) {
		bar.setProgress(value);
	}

}
