package com.selrero.airsetlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

/**
 * This activity shows a loading screen while the database is reloaded (after
 * logging in, re-logging in or an update) or while earlier data is loaded, and
 * finishes with a result once the database has been refreshed.
 */
public class ReloadDatabase extends SelreRoActivity {
	public static final String ACTION_RELOAD_DATABASE = "com.selrero.airsetlib.RELOAD_DB";

	private Activity reloadDbActivity;
	private Integer loadEarlier = null;
	private Integer gotoDay = null;
	private boolean reloadStarted = false;
	/**
	 * Static so that a server request is remembered until the next onStart reads it; onStart
	 * clears it after choosing the title.
	 */
	private static boolean byServerRequest = false;

	private SelreRoDatabase helper;

	/**
	 * b marks a server-requested reload, which only changes the title shown. The flag is set even
	 * when no reload starts, whether offline or already reloading.
	 */
	public static void reloadDatabase(SelreRoActivity context, boolean b) {
		if (b) byServerRequest = true;
		if (SelreRoActivity.isNetworkAvailable()) {
			//do not start a second reload while one is running
			if (!SelreRoDatabase.isReloading()) {
				// Marked before the activity starts, so a call right after this one sees a reload
				// as running.
				SelreRoDatabase.setReloading();
				Intent intent = new Intent();
				intent.setClass(context, ReloadDatabase.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// offerEarlierCalendarData uses the same request code 2, so callers receive both
				// results under one code.
				context.startActivityForResult(intent, MainActivity.RELOAD_DATABASE);
			}
		} else {
			boolean have = SelreRoActivity.getHaveUserCredentials();
			String msg = SelreRoActivity.getNetworkNotAvailableMessage(context, have);
			// When offline, only the message is reported and no activity starts.
			SelreRoDatabase.oops(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The orientation is fixed before super.onCreate, and only on phones.
		if (!onTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		reloadStarted = savedInstanceState != null && savedInstanceState.getBoolean("reloadStarted");

		//called via intent
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		loadEarlier = null;
		gotoDay = null;
		if (bundle != null) {
			String strDayNum = bundle.getString("loadEarlier");
			// Extras arrive as strings; a non-numeric value makes Integer.valueOf throw
			// NumberFormatException.
			if (!Var.isEmpty(strDayNum))
				loadEarlier = Integer.valueOf(strDayNum);
			strDayNum = bundle.getString("gotoDay");
			if (!Var.isEmpty(strDayNum))
				gotoDay = Integer.valueOf(strDayNum);
		}
	}


	@Override
	public void onStart() {
		super.onStart();

		helper = SelreRoDatabase.getSelreRoDatabase();
		setContentView(R.layout.loading_data);
		String title;
		int resId = R.string.loggingInDataTitle;
		if (loadEarlier != null)
			resId = R.string.loadingEarlierDataTitle;	
		SQLiteDatabase db = helper.getDb();
		// The reloading title overrides the earlier-data title when the server asked or the
		// database is out of date.
		if (byServerRequest ||
				(db != null && helper.isOutOfDate(db) == SelreRoDatabase.DB_STATUS_OUT_OF_DATE)) {
			resId = R.string.reloadingDataTitle;
			byServerRequest = false;
		}
		title = globalAppContext.getResources().getString(resId);
		TextView tv = (TextView) findViewById(R.id.loadingDataTitle);
		tv.setText(title);
		reloadDbActivity = this;

		// Registered in onStart and unregistered in onStop, so each start and stop pair registers
		// once. The reload below runs on the first onStart, and again only when the one started
		// earlier has ended, its broadcast having come while this screen was stopped.
		ReloadDatabase.this.registerReceiver(mHandleRefreshReceiver, new IntentFilter("com.selrero.airsetlib.REFRESH_AFTER_DB_UPDATE"));
		int status = helper.getStatus(false);
		if (!reloadStarted || (status != SelreRoDatabase.DB_STATUS_LOADING && status != SelreRoDatabase.DB_STATUS_CHECKING_FOR_UPDATES)) {
			reloadStarted = true;
			if (loadEarlier == null) {
				helper.purgeAndReload();			
			} else {
				helper.updateDb(false, loadEarlier);
			}
		}
		
		//start the animation after a short delay
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				View bear = findViewById(R.id.bear);
				if (bear != null) {
					AnimationDrawable frameAnimation = 
							(AnimationDrawable) bear.getBackground();
					if (frameAnimation != null)
						frameAnimation.start();
				}
			}
		}, 200);
	}
	 
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mHandleRefreshReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("reloadStarted", reloadStarted);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		helper = null;
	}
	

	private final BroadcastReceiver mHandleRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//if the main instance cannot change to its initial app, finish with a result instead
			if (MainActivity.theInstanceIfThereIsOne == null || 
					!MainActivity.theInstanceIfThereIsOne.changeToInitialApp()) {
				Intent is = new Intent();
				is.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				if (gotoDay != null)
					is.putExtra("gotoDay", gotoDay);
				// gotoDay comes in as a string but goes back as an Integer extra.
				reloadDbActivity.setResult(Activity.RESULT_OK, is);
				reloadDbActivity.finish();
			}
		}
	};
	
	/**
	 * Used to offer the user to load data from previous years.
	 * @param activity
	 * @param optEarlierDayNum optional -- month/year to start at (null for one year ago)
	 * @param optGoToDayNum optional, date to show data after this (typically today)
	 */
	public static void offerEarlierCalendarData(final Activity activity, Integer optEarlierDayNum, Integer optGoToDayNum) {
		// Does nothing while a reload is running.
		if (!SelreRoDatabase.isReloading()) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
			final boolean online = SelreRoActivity.isNetworkAvailable();
			// The part before the first "/" of the EventsTable time span is read as the day number
			// where stored data begins.
			final int tableStartDay = Integer.valueOf(
					adb.getTableTimeSpan(adb.getDb(), "EventsTable").split("/")[0]);
			Calendar c = CalendarPool.getNuetralCalendar(tableStartDay);
			String fromDate = CalUtils.getMonthYear(c);
			myAlertDialog.setTitle(activity.getString(online ? R.string.earlierCalendarTitle : R.string.earlierCalendarOfflineTitle, fromDate));
			myAlertDialog.setMessage(activity.getString(online ? R.string.earlierCalendarMessage : R.string.earlierCalendarOfflineMessage, fromDate));
			if (optEarlierDayNum != null) {
				CalUtils.setNuetralCalendarDayNum(c, optEarlierDayNum);
			} else
				c.add(Calendar.YEAR, -1);
			// Loading always starts on the first of the month, so a day in mid-March becomes 1
			// March.
			c.set(Calendar.DAY_OF_MONTH, 1);
			int dayNum = CalUtils.getDayNum(c);
			CalendarPool.release(c);

			final Activity activityCopy = activity;
			final int loadEarlier = dayNum;
			final Integer gotoDay = optGoToDayNum;

			// Offline, only the cancel button is offered.
			if (online)
				myAlertDialog.setPositiveButton(activity.getString(R.string.ok),
						new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent();
						intent.setClass(activityCopy, ReloadDatabase.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						//pass in month/day to load EARLIER from
						intent.putExtra("loadEarlier", "" + loadEarlier);
						if (gotoDay != null)
							intent.putExtra("gotoDay", "" + String.valueOf(gotoDay));
						activityCopy.startActivityForResult(intent, MainActivity.RELOAD_DATABASE);
					}
				});
			myAlertDialog.setNegativeButton(activity.getString(R.string.cancel),null);

			myAlertDialog.show();
		}
	}

}
