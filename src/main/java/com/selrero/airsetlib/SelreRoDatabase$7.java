package com.selrero.airsetlib;

import android.app.AlertDialog;
import android.widget.EditText;

class SelreRoDatabase$7 implements Runnable {
	private final String hint;
	private final SelreRoActivity currentActivity;
	private final String t;
	private final String msg;
	private final String posButtonLabel;
	private final String negButtonLabel;
	private final int posAction;
	private final int negAction;

	SelreRoDatabase$7(String hint, SelreRoActivity currentActivity, String t,
			String msg, String posButtonLabel, String negButtonLabel,
			int posAction, int negAction) {
		this.hint = hint;
		this.currentActivity = currentActivity;
		this.t = t;
		this.msg = msg;
		this.posButtonLabel = posButtonLabel;
		this.negButtonLabel = negButtonLabel;
		this.posAction = posAction;
		this.negAction = negAction;
	}

	@Override
	public void run() {
		EditText v = null;
		if (Var.notEmpty(hint)) {
			v = new EditText(currentActivity);
			v.setId(R.id.messageSection);
			v.setHint(hint);
		}
		final EditText et = v;
		try {
			new AlertDialog.Builder(currentActivity)
					.setTitle(t)
					.setMessage(msg)
					.setPositiveButton(posButtonLabel,
							new SelreRoDatabase$7$1(this, et, currentActivity, posAction))
					.setNegativeButton(negButtonLabel,
							new SelreRoDatabase$7$2(this, currentActivity, negAction))
					.setView(v).show();
		} catch (Exception e) {
			// Errors while showing the dialog are ignored.
		}
	}
}
