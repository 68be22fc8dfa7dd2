package com.selrero.airsetlib;

import android.content.DialogInterface;

class SelreRoDatabase$7$2 implements DialogInterface.OnClickListener {
	final SelreRoDatabase$7 outer;
	private final SelreRoActivity currentActivity;
	private final int negAction;

	SelreRoDatabase$7$2(SelreRoDatabase$7 outer,
			SelreRoActivity currentActivity, int negAction) {
		this.outer = outer;
		this.currentActivity = currentActivity;
		this.negAction = negAction;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SelreRoDatabase.doCustomAction(currentActivity, negAction, null);
	}
}
