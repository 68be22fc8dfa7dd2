/*
 * Stand-in for com.slidingmenu.lib.SlidingMenu (jfeinstein10 SlidingMenu, late 2012): holds the menu
 * ("behind") view on the left and the content ("above") view; showing the menu moves the content right
 * so that behindOffset pixels of it stay in view, and a touch on that edge closes the menu again.
 * It moves in one step, without the library's slide.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout behind;
	private final FrameLayout above;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private boolean menuShowing;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
		applyState();
	}

	public void setMenu(View v, ViewGroup.LayoutParams params) {
		behind.removeAllViews();
		behind.addView(v, params);
	}

	public void setContent(View v) {
		above.removeAllViews();
		above.addView(v);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		if (!menuShowing) {
			menuShowing = true;
			applyState();
			if (openListener != null)
				openListener.onOpen();
		}
	}

	public void showContent() {
		if (menuShowing) {
			menuShowing = false;
			applyState();
			if (closeListener != null)
				closeListener.onClose();
		}
	}

	public void toggle() {
		if (menuShowing)
			showContent();
		else
			showMenu();
	}

	/** There is only the left menu here; as with the library in LEFT mode, the page past the content is the content. */
	public void showSecondaryMenu() {
		showContent();
	}

	/** How much of the content stays in view while the menu shows. */
	public void setBehindOffset(int px) {
		behindOffset = px;
		((LayoutParams)behind.getLayoutParams()).rightMargin = px;
		behind.requestLayout();
		applyState();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	// The fade and the scroll scale act only while the library's menu slides, and the touch mode
	// governs the swipe that opens it; this menu neither slides nor swipes, so they have nothing to act on.
	public void setFadeDegree(float degree) {}

	public void setBehindScrollScale(float scale) {}

	public void setTouchModeAbove(int mode) {}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	private void applyState() {
		behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
		above.setTranslationX(menuShowing ? Math.max(0, getWidth() - behindOffset) : 0);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyState();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (menuShowing && shadowDrawable != null) {
			int left = (int)above.getTranslationX();
			shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return menuShowing && ev.getX() >= above.getTranslationX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!menuShowing)
			return false;
		if (ev.getAction() == MotionEvent.ACTION_UP && ev.getX() >= above.getTranslationX())
			showContent();
		return true;
	}
}
