package com.dalmetia.dalmetia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selrero.airsetlib.SelreRoActivity;
import com.selrero.airsetlib.MainActivity;
import com.selrero.airsetlib.Var;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * Handles Google Cloud Messaging, which provides push notifications
 */
public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onError(Context context, String err) {
		//registration failed, ask for the initial URL to be loaded
		Intent localIntf = new Intent("com.selrero.airsetlib.LOAD_INITIAL_URL");
		// Failure and success both trigger the initial URL load, so startup never waits on push
		// registration.
		context.sendBroadcast(localIntf);
	}

	@Override
	protected void onMessage(Context context, Intent pushIntent) {

		Bundle extras = pushIntent.getExtras();

		if (extras==null) return;

		SelreRoActivity.ensureGlobalAppContext(this);

		// The appId extra must be a decimal string; 1 matches Dalmetia.getIntAppId().
		int appId = Integer.parseInt(extras.getString("appId"));

		// ignore if the message is for another app or no user is logged in
		if (appId != MainActivity.PUSH_APP_ID_DALMETIA ||
		    	!Var.notEmpty(SelreRoActivity.getStoredUserId())) return;

		int count = Integer.parseInt(extras.getString("count"));

		// The badge is updated before the message text is used, so the count changes even when msg
		// is empty.
		SelreRoActivity.setBadge(count);

		String msg = extras.getString("msg");

		// The text is copied under "message" before the broadcast, so receivers get it under that
		// key.
		if (Var.notEmpty(msg)) extras.putString("message",msg);

		// forward notification to MainActivity
		MainActivity.broadcastMessage(context,extras);

		// Also generate a notification message so the user sees something if
		// the message is received when the app is in the background

		if (!Var.notEmpty(msg)) return;

		int colonPos = msg.indexOf(":");
		// Title is the text before the first colon; body skips the colon and the space after it.
		// For example, "Ann: see you" gives title "<app name>: Ann" and body "see you".
		// Without a colon, the title is the app name and the body is the whole text.
		String title = context.getString(R.string.app_name)+(colonPos<0 ? "" : ": "+msg.substring(0,colonPos));
		String body = colonPos<0 ? msg : msg.substring(colonPos+2);
		extras.putString("title",title);
		extras.putString("body",body);

		MainActivity.generateNotification(context,603979776,extras,
				R.drawable.notification,MainActivity.class,"android.resource://com.dalmetia.dalmetia/2131034112",MainActivity.NOTIFICATION_TYPE_PUSH_MESSAGE);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		//registered, ask for the initial URL to be loaded
		Intent localIntf = new Intent("com.selrero.airsetlib.LOAD_INITIAL_URL");
		context.sendBroadcast(localIntf);
	}

	@Override
	protected void onUnregistered(Context context, String regId) { }

	@Override
	protected String[] getSenderIds(Context context) {
		String[] senderIds = new String[1];
		// This is the same constant that Dalmetia.getGoogleAPIToken() returns.
		senderIds[0] = Dalmetia.GOOGLE_API_TOKEN;
		return senderIds;
	}
}
