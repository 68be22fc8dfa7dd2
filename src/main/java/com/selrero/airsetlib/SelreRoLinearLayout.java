/*
 * Raises a flag during measuring whenever the height offered by the parent is smaller than the
 * view's current height, which it treats as the on-screen keyboard being open, and reports that
 * flag to the CalEventBase set through setParent.
 */
package com.selrero.airsetlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelreRoLinearLayout extends LinearLayout {
	boolean keyboardShown = false;
	CalEventBase parent = null;
	
	public SelreRoLinearLayout(Context context) {
		super(context);
		this.initLayout();
	}

	public SelreRoLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initLayout();
	}

	private void initLayout() {
		this.keyboardShown = false;
	}
	
	public void setParent(CalEventBase p) {
		this.parent = p;
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
        int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
        int actualHeight = getHeight();
		
		// For example, a current height of 1200 with 700 offered sets the flag, and 1200 offered
		// clears it; on the first pass getHeight() is 0, so the flag starts false.
		if (actualHeight > proposedheight) {
			this.keyboardShown = true;
		} else {
			this.keyboardShown = false;
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The handler is called on every measure pass, not only when the flag changes, and is
		// skipped until setParent has been called.
		if (parent != null) {
			parent.keyboardShownHandler(this.keyboardShown);
		}
    }	
   
	public boolean keyboardShown() {
		return this.keyboardShown;
	}	
   
}
