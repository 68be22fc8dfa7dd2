/*
 * Keeps one progress value and mirrors it into a MyProgressDialog for each SelreRoActivity in
 * SelreRoActivity.activities. setProgress and hideProgress store the value and call
 * updateProgress, which posts the work to the main looper. There, an activity without a dialog
 * gets one while the value is 0 or more, and an activity that has one gets it updated, or removed
 * once the value is -1.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Shows one progress value as a bottom dialog in every open SelreRoActivity. Each instance adds
 * itself to crossActivityDialogs, and this class never removes it.
 */
public class MyCrossActivityProgressDialog {
	protected static HashSet<MyCrossActivityProgressDialog> crossActivityDialogs = new HashSet<MyCrossActivityProgressDialog>();
	private static Handler mHandler = null;
	private CharSequence mTitle;
	private CharSequence mMessage;
	private boolean mIndeterminate;
	protected HashMap<SelreRoActivity, MyProgressDialog> dialogs = new HashMap<SelreRoActivity, MyProgressDialog>();
	/**
	 * -1 means hidden; any value of 0 or more is shown and passed to each dialog's bar.
	 */
	protected int mProgressValue = -1;

	MyCrossActivityProgressDialog(CharSequence title, CharSequence message, boolean indeterminate) {
		mTitle = title;
		mMessage = message;
		mIndeterminate = indeterminate;
		crossActivityDialogs.add(this);
	}

	public void setProgress(int value) {
		mProgressValue = value;
		try {
			updateProgress();
		} catch (Throwable e) {
			// If posting fails, a fresh main-looper handler replaces the stored one and the update
			// is tried once more; a second failure is dropped.
			mHandler = new Handler(Looper.getMainLooper());
			try {
				updateProgress();
			} catch (Throwable e2) {
				//ignore
			}
		}
	}

	public SelreRoActivity hideProgress() {
		mProgressValue = -1;
		try {
			updateProgress();
		} catch (Throwable e) {
			mHandler = new Handler(Looper.getMainLooper());
			try {
				hideProgress();
			} catch (Throwable e2) {
				//ignore
			}
		}
		// Hands back SelreRoActivity.getMostRecentlyStarted() so the caller can go on with that
		// activity.
		return SelreRoActivity.getMostRecentlyStarted();
	}

	private void updateProgress() throws Exception {
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Locks the shared activity set while iterating, so code that takes the same lock
				// cannot change it mid-loop.
				synchronized (SelreRoActivity.activities) {
					for (SelreRoActivity a : SelreRoActivity.activities) {
						MyProgressDialog have = dialogs.get(a);
						if (have != null) {
							if (mProgressValue > -1) {
								have.setProgress(mProgressValue);
							} else {
								removeProgressLow(a);
							}
						} else {
							//we do not show new windows if we are done showing it
							if (mProgressValue > -1 && !a.isFinishing()) {
								addProgressLow(a);
							}
						}
					}
				}
				// With the value at -1 every entry should be gone by now, so any key left in
				// dialogs is logged as a warning.
				if (mProgressValue == -1) {
					for (SelreRoActivity a : dialogs.keySet())
						Log.w("Progress", "WARNING - Progress hidden, but still have entry for Activity " + a.getLocalClassName());
				}
			}
		});
	}

	protected void addProgressLow(SelreRoActivity a) {
		// The dialog is built on the topmost parent activity, not on a child activity.
		Activity b = getBaseActivity(a);
		MyProgressDialog newDialog = MyProgressDialog.getInstance(b,
				mTitle, mMessage, mIndeterminate);
		newDialog.setProgress(mProgressValue);
		Window w = newDialog.getWindow();
		w.setGravity(Gravity.BOTTOM);
		w.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		w.setFlags(0x00000020, 0x00000020);
		newDialog.show();
		dialogs.put(a, newDialog);
	}

	protected void removeProgressLow(SelreRoActivity a) {
		MyProgressDialog have = dialogs.get(a);
		dialogs.remove(a);
		if (have != null && have.isShowing()) {
			have.dismiss();
		}
	}

	private Activity getBaseActivity(Activity b) {
		while (b.getParent() != null) b = b.getParent();
		return b;
	}

}
