package com.selrero.airsetlib;

import android.content.DialogInterface;
import android.widget.EditText;

class SelreRoDatabase$7$1 implements DialogInterface.OnClickListener {
	final SelreRoDatabase$7 outer;
	private final EditText et;
	private final SelreRoActivity currentActivity;
	private final int posAction;

	SelreRoDatabase$7$1(SelreRoDatabase$7 outer, EditText et,
			SelreRoActivity currentActivity, int posAction) {
		this.outer = outer;
		this.et = et;
		this.currentActivity = currentActivity;
		this.posAction = posAction;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String responseMessage = null;
		if (et != null) {
			responseMessage = et.getText().toString();
		}
		SelreRoDatabase.doCustomAction(currentActivity, posAction, responseMessage);
	}
}
