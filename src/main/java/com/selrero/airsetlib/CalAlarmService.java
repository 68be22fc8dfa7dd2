/*
 * Runs the reminder-alarm pass for a calendar app as an Android service. When started with
 * ACTION_PROCESS_ALARMS, it takes the shared tables read lock and reads every AlarmsTable row due
 * within ALARM_LEAD_TIME seconds. It posts a notification for each row that is not long overdue
 * and rewrites that row's NextAlarm, which is stored in whole seconds. It then has AlarmManager
 * restart it just before the earliest remaining alarm, or within an hour at most, and checks in
 * with the server. While the service runs, four broadcast receivers clear the cached local time
 * zone and trigger server check-ins or flush queued requests.
 */
package com.selrero.airsetlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The four receivers are registered in onCreate and unregistered in onDestroy, so they react only
 * while the service instance is alive.
 */
public class CalAlarmService extends Service {

	/**
	 * onStartCommand acts only on this action, and setNextWakeupTime builds its restart intent
	 * with it, so the service re-arms itself in a loop.
	 */
	public static final String ACTION_PROCESS_ALARMS = "com.selrero.airsetlib.PROCESS_ALARMS";

	public static final int PERIODIC_UPDATE_EVERY_N_MINUTES = 60;

	/**
	 * Values of AlarmsTable's Handler column: with 1 the row's DataId is an event id; with 3 it is
	 * an event-share id whose event is the share's PublishedEventId.
	 */
	public static final int ALARM_HANDLER_REMINDER = 1;
	public static final int ALARM_HANDLER_EVENT_SHARE_REMINDER = 3;

	/**
	 * Used in seconds on both sides: rows with NextAlarm <= now+60s count as due, and the wakeup
	 * is set 60s before the next NextAlarm, so an alarm due at second 1,000,060 wakes the device
	 * at second 1,000,000 and is picked up then.
	 */
	private static int ALARM_LEAD_TIME = 60; // we'll wakeup this many seconds before we need to fire an alarm
		
    /**
     * Set to true when the device time zone changes; the code shown here never reads or resets it.
     */
    public static boolean showEvenLocalTimeZone = false;

	
	/**
	 * The binder hands back this very service object, which is only meaningful to clients in the
	 * same process.
	 */
	private final IBinder binder = new CalAlarmServiceBinder();

	public class CalAlarmServiceBinder extends Binder {
		CalAlarmService getService() {
			return CalAlarmService.this;
		}
	}

	public CalAlarmService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	// When airplane mode switches off - when does it update the clock?
	private final BroadcastReceiver mHandleAirplaneModeChanaged = new BroadcastReceiver() {
		// The "state" extra is true when airplane mode turns on; defaulting it to true means a
		// broadcast without the extra is ignored.
		public void onReceive(Context context, Intent intent) {
			boolean state = intent.getBooleanExtra("state", true);
			if(!state) {
				// Clearing the cache forces the local time zone to be looked up again, since it
				// may have changed while the radio was off.
				SelreRoTimeZone.cachedLocalTimeZone = null; 
				final SelreRoDatabase adb = SelreRoDatabase.getSelreRoDatabase();
				// Check-in needs both an existing database and stored credentials; otherwise
				// nothing is sent.
				if(null != adb && SelreRoActivity.getHaveUserCredentials()) {
					adb.checkInWithServer(true, 0, false);
				}
			}
		}
	};
	
	private final BroadcastReceiver mHandleTimeZoneChanged = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Only invalidates state here; reminders already scheduled are not recomputed by this
			// receiver.
			SelreRoTimeZone.cachedLocalTimeZone = null; 
			CalAlarmService.showEvenLocalTimeZone = true;
		}
	};

	private final BroadcastReceiver mHandleScreenOn = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final SelreRoDatabase adb = SelreRoDatabase.getSelreRoDatabase();
			// Screen on triggers a check-in, but only once the user has credentials.
			if(null != adb && SelreRoActivity.getHaveUserCredentials()) {
				adb.checkInWithServer();
			}
		}
	};

	private final BroadcastReceiver mHandleScreenOff = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final SelreRoDatabase adb = SelreRoDatabase.getSelreRoDatabase();
			// Screen off flushes queued RPCs without the credentials check the other receivers
			// make.
			if(null != adb) {
				adb.sendQueuedRpcsNow();
			}
		}
	};
	
	@Override 
	public void onCreate() {
		super.onCreate();

		// Makes the global app context available before any receiver or SelreRoDatabase call can
		// run.
		SelreRoActivity.ensureGlobalAppContext(this);
		
		// Each receiver registered here must be unregistered in onDestroy with the same object, or
		// the registration would outlive the service.
		registerReceiver(mHandleAirplaneModeChanaged, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		registerReceiver(mHandleTimeZoneChanged, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
		registerReceiver(mHandleScreenOn, new IntentFilter(Intent.ACTION_SCREEN_ON));
		registerReceiver(mHandleScreenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override 
	public void onDestroy() {
		unregisterReceiver(mHandleAirplaneModeChanaged);
		unregisterReceiver(mHandleTimeZoneChanged);
		unregisterReceiver(mHandleScreenOn);
		unregisterReceiver(mHandleScreenOff);

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any other action only logs a warning and returns, without processing alarms or
		// scheduling a wakeup.
		if(intent.getAction().equals(ACTION_PROCESS_ALARMS)) {
			// The whole pass holds SelreRoDatabase's table lock in read mode, so it waits for any
			// writer and runs alongside other readers; the outer finally releases it on every
			// path.
			final ReentrantReadWriteLock.ReadLock readLock = SelreRoDatabase.tablesReadWriteLock.readLock();
			readLock.lock();
			SQLiteDatabase db = null;
			try{
				SelreRoActivity.ensureGlobalAppContext(this);
				final SelreRoDatabase adb = SelreRoDatabase.getSelreRoDatabase();
				db = adb.getWritableDatabase();
				// If the tables are missing, the pass logs and returns without scheduling another
				// wakeup.
				if(adb.haveTables(db) && adb.haveTable(db, "AlarmsTable")) {

					// One timestamp is used for selecting due rows and for choosing the next
					// wakeup, so both agree on which rows were handled.
					long processTime = System.currentTimeMillis();

					Cursor alarmCursor = null;
					try{
						alarmCursor = getAlarmsToProcessCursor(db, processTime);
						if(null != alarmCursor) {
							// Rows come ordered by NextAlarm, oldest first; processAlarm rewrites
							// each row's NextAlarm while this cursor is still being walked.
							int alarmsToProcess = alarmCursor.getCount();
							if(alarmsToProcess > 0) {
								alarmCursor.moveToFirst();
								boolean haveMore = true;
								while(haveMore) {
									processAlarm(db, processTime, alarmCursor);
									haveMore = alarmCursor.moveToNext();
								}
							}
						}
					} finally {
						if(null != alarmCursor) {
							alarmCursor.close();
						}
					}
					// Runs after every due row has been advanced, so the query it makes finds the
					// earliest alarm still pending.
					setNextWakeupTime(db, processTime);
					// Existing comment aside, this comes last so requests queued while
					// notifications and alarms were updated go out in the same pass.
					adb.checkInWithServer(); // send anything that was queued for the server
				} else {
					Log.w("Alarm", "Missing DB Tables");
				}
			} catch(Exception e) {
				// Log it and still schedule the next wakeup so later reminders keep firing
				Log.w("Alarm", "Unable to process alarms", e);
				// If db is still null because opening it failed, the query inside
				// getNextWakeUpTime throws, is caught there, and the one-hour failsafe is used.
				setNextWakeupTime(db, System.currentTimeMillis());
			} finally {
				readLock.unlock();
			}
		} else {
			Log.w("Alarm", "CalServe.onStartCommand(): UNKNOWN ACTION " + intent.getAction());			
		}
		// The service is not restarted by the system after being killed; the AlarmManager wakeup
		// set above is what brings it back.
		return START_NOT_STICKY;
	}

	private void setNextWakeupTime(SQLiteDatabase db, long processTime) {
		Long triggerAtTime = getNextWakeUpTime(db, processTime);
		// getNextWakeUpTime always returns a value, so this branch always runs.
		if(null != triggerAtTime){
			Intent resultIntent = new Intent(ACTION_PROCESS_ALARMS);
			resultIntent.setClass(this, CalAlarmService.class);
			resultIntent.putExtra("processTime", processTime);
			// Apart from extras, every restart intent built here is the same, so the PendingIntent
			// matches the previous one and AlarmManager replaces the earlier alarm rather than
			// adding another.
			PendingIntent resultPendingIntent = PendingIntent.getService(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP takes wall-clock milliseconds and wakes the device if it is asleep.
			am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, resultPendingIntent);
		}
	}

	private static Long getNextWakeUpTime(SQLiteDatabase db, long processTime) {
		// The fallback is one hour from the current clock, not from processTime, so a long pass
		// still gets a wakeup at most an hour later.
		long nextProcessTimeFailsafe = 60*60*1000 + System.currentTimeMillis();

		// AlarmsTable.NextAlarm is when the popups should show, so we look for the first 
		// one.  It should be in the future and we will give ALARM_LEAD_TIME secs to do the work.
		long nextTime = processTime / 1000 + ALARM_LEAD_TIME;
		// Only alarms strictly beyond the window just processed count, so rows that were handled
		// and advanced are not selected again.
		String whereClause = "NextAlarm>?";
		String[] whereArgs = {"" + nextTime};
		String orderBy = "NextAlarm";
		String[] qColumns = {"NextAlarm"};
		Cursor alarms = null;
		try {
			// The limit of "1" with ascending order returns just the earliest pending NextAlarm.
			alarms = db.query(false, "AlarmsTable", qColumns, whereClause, whereArgs, null, null, orderBy, "1");
			int count = alarms.getCount();
			if(count > 0) {
				alarms.moveToFirst();
				nextTime =  alarms.getInt(alarms.getColumnIndexOrThrow("NextAlarm"));
				// Example: processTime 1,700,000,000,000 ms gives nextTime 1,700,000,060 s; a row
				// at 1,700,000,600 s yields wakeup (1,700,000,600−60)×1000 = 1,700,000,540,000 ms,
				// earlier than the failsafe, so it wins; a row two hours out would lose to the
				// failsafe.
				long wakeupTime = (nextTime - ALARM_LEAD_TIME) * 1000;
				if(wakeupTime < nextProcessTimeFailsafe) {
					nextProcessTimeFailsafe = wakeupTime;
				}
			} else {
				Log.w("Alarm", "WARNING - no next wakeup time in alarms - suspicious");
			}
		} catch (Exception e) {
			Log.w("Alarm", "Unable  to read the AlarmsTable");
		} finally {
			if(null != alarms) {
				alarms.close();
			}
		}
		return nextProcessTimeFailsafe;
	}

	/**
	 * Handles one due AlarmsTable row at the cursor's current position, then always moves that
	 * row's NextAlarm forward so it is not selected again.
	 */
	private void processAlarm(SQLiteDatabase db, long processTime, Cursor alarm) {

		// NextAlarm is stored in seconds since the epoch.
		Long nextAlarm = alarm.getLong(alarm.getColumnIndexOrThrow("NextAlarm"));
		if(null != nextAlarm) {
			nextAlarm *= 1000; // convert from secs to millisecs

			// check the event is OK to pop-up
			int alarmHandler = alarm.getInt(alarm.getColumnIndexOrThrow("Handler"));
			String dataId = alarm.getString(alarm.getColumnIndexOrThrow("DataId"));
		
			// If the alarm is more than 15 minutes overdue, skip the popup and reschedule from five minutes ago
			if(nextAlarm < System.currentTimeMillis() - 15*60*1000) {
				String whatKind = "item";
				if(alarmHandler == ALARM_HANDLER_REMINDER) {
					Cursor eventCursor = null;
					try{
						eventCursor = CalEvent.getEventCursor(db, dataId);
						if(null != eventCursor) {
							String subject = eventCursor.getString(eventCursor.getColumnIndexOrThrow("Subject"));
							whatKind = "Event " + subject;
						}  else {
							whatKind = "Event #" + dataId;					
						}
					} finally {
						if(null != eventCursor) {
							eventCursor.close();
						}
					}
				} else if(alarmHandler == ALARM_HANDLER_EVENT_SHARE_REMINDER) {
					whatKind = "EventShare #" + dataId;					
				}

				boolean updateAlarm = true;
				if(updateAlarm) {
					// updateAlarm is always reached here; the five-minute look-back keeps
					// reminders that fall just before now in range.
					updateAlarm(db, alarm, alarmHandler, dataId, new Date(System.currentTimeMillis() - 5*60*1000));
				}
			} else {
				Cursor eventCursor = null;
				Cursor eventShareCursor = null;
				try{
					String eventId = null;
					String subscriberGroupId = null;
					String eventShareId = null;

					// For a plain reminder, DataId is the event id and the group comes from the
					// event's GroupId.
					if(alarmHandler == ALARM_HANDLER_REMINDER) {
						eventId = dataId;
						eventCursor = SelreRoDatabase.getCursor(db, "EventsTable", eventId);
						if(null != eventCursor) {
							subscriberGroupId = eventCursor.getString(eventCursor.getColumnIndexOrThrow("GroupId"));
						}
					} else if(alarmHandler == ALARM_HANDLER_EVENT_SHARE_REMINDER) {
						// For a share, the published event and subscribing group are used only if
						// the share is not deleted and its ShareMode is nonzero.
						eventShareId = dataId;
						eventShareCursor = SelreRoDatabase.getCursor(db, "EventSharesTable", eventShareId);
						if(null != eventShareCursor) {
							if(Var.isNullOrZero(eventShareCursor.getLong(eventShareCursor.getColumnIndexOrThrow("WhenDeleted"))) && eventShareCursor.getInt(eventShareCursor.getColumnIndexOrThrow("ShareMode")) != 0) {
								eventId = eventShareCursor.getString(eventShareCursor.getColumnIndexOrThrow("PublishedEventId"));
								subscriberGroupId = eventShareCursor.getString(eventShareCursor.getColumnIndexOrThrow("SubscribingGroupId"));
								eventCursor = SelreRoDatabase.getCursor(db, "EventsTable", eventId);
							}
						}
					}

					if(null == subscriberGroupId) {
						// We really need a groupId, otherwise we ignore this alarm -- but lets log a warning
						Log.w("Alarm", "WARNING - can't find groupId for event " + eventId);
					}
					// All three must resolve for a notification; otherwise the row is only
					// advanced below.
					if(null != eventId && null != eventCursor && null != subscriberGroupId) {

						int userPStatus = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("UserPStatus"));

						// Events whose UserPStatus is zero or negative get no notification.
						if(userPStatus <= 0) {
							// We don't change the alarm start time as the user may respond later
						} else {
							boolean isUntimed = CalEvent.getIsUntimed(eventCursor);
							String subject = eventCursor.getString(eventCursor.getColumnIndexOrThrow("Subject"));
							Bundle b = new Bundle();
							// The bundle carries the alarm time in milliseconds and the event id;
							// the notification code reads these keys.
							b.putLong("when", (long)nextAlarm);
							b.putString("id", eventId);
							b.putBoolean("notification", true);
							b.putString("count", "1");			

							TimeZone startTz = CalEvent.getEventTimeZone(db, eventCursor);
							// Same fallback as getAlarmTimeZone: the event's own zone, else the
							// user's.
							if(null == startTz) startTz = SelreRoDatabase.getUserTimeZone(db);
							// The iterator starts at the alarm time; the loop stops at the first
							// occurrence starting at or after nextAlarm, leaving the last
							// occurrence seen if none reaches it, or null if there are none.
							CalEventIterator ei = new CalEventIterator(db, eventCursor, new Date(nextAlarm), false, startTz);
							CalEventIterator.Occurrence o = null;
							// Run through the iterator to set repeat info
							while(ei.hasNext()) {
								o = ei.next();
								CalEventNextAlarm.getVirtualStartTime(startTz, o.startTime, isUntimed);
								if(o.startTime.getTime() >= nextAlarm) {
									break;
								}
							}
							if(null != o) {
								Long occStartTime = o.startTime.getTime();
								TimeZone displayTimeZone = Calendar.getViewingTimeZone(); 

								// The day is computed in the viewing zone for the today/tomorrow
								// wording, and separately in the event's zone for the dayNum
								// passed to the view; the two can differ near midnight.
								int occStartDay =  CalUtils.getDayNumFromDate(new Date(occStartTime), displayTimeZone);
								int viewForWhichStartDay = CalUtils.getDayNumFromDate(o.startTime, startTz);
								// We'd really like to get the View Tab to show the selected date,  but it seems to always end up on TODAY
								b.putInt("dayNum", viewForWhichStartDay);
								b.putString("occStartTime", occStartTime.toString());
								b.putString("viewingTimeZoneId", displayTimeZone.getID());
								String location = eventCursor.getString(eventCursor.getColumnIndexOrThrow("Location"));
								String when = "";
								String timeSep = "";

								int today = SelreRoDatabase.getToday(null);

								CalEvent.EventDayAndTime eventDayAndTime = CalEvent.getDayAndTimeInTimeZone(db, eventCursor, viewForWhichStartDay, o.startTime, displayTimeZone);
								Integer startMinute = eventDayAndTime.startMinute;
								
								// Today: the time, or the "today" string for untimed events.
								// Tomorrow: the time followed by the "tomorrow" string. Later: the
								// event's full time reference, with the location dropped.
								if(occStartDay == today) {
									if(isUntimed) { 
										when = getString(R.string.REMINDER_S_TODAY);	
									} else {
										when = CalUtils.formatTime(startMinute, this);
										timeSep = ", ";
									}
								} else if(occStartDay == today + 1) {
									when = getString(R.string.REMINDER_S_TOMORROW);		
									if(!isUntimed) {
										when = CalUtils.formatTime(startMinute, false) + " " + when;
									}
									timeSep = ", ";
								} else {
									// Further out: the time reference carries the date, and the location is left out
									when = CalEventView.getTimeRef(this, db, eventCursor, viewForWhichStartDay, o.startTime, displayTimeZone, false);
									timeSep = ", ";
									location = "";
								}
								b.putString("message", subject);
								b.putString("title", subject);
								// The location is appended after the separator only when it is not
								// empty, so the body reads like "<when>, <location>".
								b.putString("body", when + (Var.notEmpty(location) ? timeSep + location : ""));				

								final Bundle brandingValues = SelreRoActivity.getBrandingInterface().getReminderParams();
								// A Service has no activity task, so the notification's activity
								// is started with FLAG_ACTIVITY_NEW_TASK; icon and sound come from
								// the branding parameters.
								MainActivity.generateNotification(this, Intent.FLAG_ACTIVITY_NEW_TASK, b, brandingValues.getInt("reminderRIcon"), CalEventView.class,  brandingValues.getString("reminderSoundUrl"), MainActivity.NOTIFICATION_TYPE_REMINDER);
							}
						}
					}

					// No matter what the result of the notification, we update the next alarm so it doesn't keep trying to run
					updateAlarm(db, alarm, alarmHandler, dataId, new Date(nextAlarm));
				} finally {
					if(null != eventCursor) {
						eventCursor.close();
					}
					if(null != eventShareCursor) {
						eventShareCursor.close();
					}
				}
			}
		}
	}

	/**
	 * Returns the event's own time zone, falling back to the user's time zone when the event has
	 * none.
	 */
	public static TimeZone getAlarmTimeZone(SQLiteDatabase db, Cursor eventCursor) {
		TimeZone alarmTimeZone = CalEvent.getEventTimeZone(db, eventCursor);
		if(null == alarmTimeZone) { alarmTimeZone = SelreRoDatabase.getUserTimeZone(db); }
		return alarmTimeZone;
	}


	/**
	 * Recompute the next alarm for the event or event share an alarm row refers to
	 */
	private void updateAlarm(final SQLiteDatabase db, final Cursor alarm, int alarmHandler, String dataId, final Date startingPoint) {
		Cursor eventCursor = null;
		Cursor eventShareCursor = null;
		try {
			// DataId is read from the alarm row again; for a share row it is replaced by the
			// share's PublishedEventId.
			String eventId = alarm.getString(alarm.getColumnIndexOrThrow("DataId"));
			if(alarmHandler == ALARM_HANDLER_EVENT_SHARE_REMINDER) {
				// a share's row names the share; its event is the share's PublishedEventId
				eventShareCursor = SelreRoDatabase.getCursor(db, "EventSharesTable", eventId);
				eventId = (null == eventShareCursor) ? null : eventShareCursor.getString(eventShareCursor.getColumnIndexOrThrow("PublishedEventId"));
			}
			eventCursor = SelreRoDatabase.getCursor(db, "EventsTable", eventId);
			if(null != eventCursor) {
				if(alarmHandler == ALARM_HANDLER_REMINDER) {
					try {
						// Failures are logged per row here, so one bad event does not abort the
						// loop in onStartCommand.
						updateAlarm(db, eventCursor, startingPoint);
					} catch(Exception e) {
						SelreRoDatabase.e("Alarm", "ERROR trying to update alarm for Event " + dataId, e);
					}
				} else if(alarmHandler == ALARM_HANDLER_EVENT_SHARE_REMINDER) {
					if(null != eventShareCursor) {
						try {
							updateAlarm(db, eventCursor, eventShareCursor, startingPoint);
						} catch(Exception e) {
							SelreRoDatabase.e("Alarm", "ERROR trying to update alarm for EventShare " + dataId, e);
						}
					}
				}     
			} else {
				Log.w("Alarm", "WARNING - can't find event for Alarm " + SelreRoDatabase.getId(alarm));
			}
		} finally {
			if(null != eventCursor) { 
				eventCursor.close(); 
			}
			if(null != eventShareCursor) { 
				eventShareCursor.close(); 
			}
		}
	}

	/*
	 * Update the alarm for an event and the alarms in its shares; for an exception, also its parent's
	 */
	private void updateAlarm(SQLiteDatabase db, Cursor eventCursor, Date startingPoint) throws Exception {
		
		int flags = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("Flags"));

		// Template events, with the FLAGS_TEMPLATE bit set, get no alarm updates at all.
		if((flags & CalEvent.FLAGS_TEMPLATE) == 0) {
			updateAlarm(db, eventCursor, null, startingPoint);
			boolean skipUpdateAlarmsInEventShares = false;
			if(!skipUpdateAlarmsInEventShares) {
				updateAlarmsInSharesOf(db, eventCursor, startingPoint);
			}
			
			int rType = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("RType"));
			// An RType of -2 marks an exception; its parent series is recomputed too, along with
			// the parent's shares.
			if(rType == -2) {
				int parentPosition = eventCursor.getColumnIndexOrThrow("RParentId");
				if(!eventCursor.isNull(parentPosition)) { 
					String parentId = eventCursor.getString(parentPosition);  
					// Skipping a parent id equal to the event's own _id keeps the recursion from
					// calling itself on the same row.
					if(Var.notEmptyNotNull(parentId) && !parentId.equals(eventCursor.getString(eventCursor.getColumnIndexOrThrow("_id")))) {
						rType = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("RType"));
						if(rType == -2) { 
							Cursor parentEventCursor = null;
							try {
								parentEventCursor = SelreRoDatabase.getCursor(db, "EventsTable", parentId);
								if(null != parentEventCursor) {
									updateAlarm(db, parentEventCursor, startingPoint);
									updateAlarmsInSharesOf(db, parentEventCursor, startingPoint);
								}
							} finally {
								if(null != parentEventCursor) { 
									parentEventCursor.close(); 
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Recomputes the share alarm for every share of the event. The first call happens before any
	 * moveToNext, so the cursor must already sit on its first row.
	 */
	private void updateAlarmsInSharesOf(SQLiteDatabase db, Cursor eventCursor, Date startingPoint) throws Exception {
		Cursor eventSharesCursor = null;
		try {
			eventSharesCursor = CalEvent.getEventSharesOf(db, SelreRoDatabase.getId(eventCursor));
			if(null != eventSharesCursor && eventSharesCursor.getCount() > 0) {
				boolean haveMore = true;
				while(haveMore) {
					updateAlarm(db, eventCursor, eventSharesCursor, startingPoint);
					haveMore = eventSharesCursor.moveToNext();
				}
			}
		} finally {
			if(null != eventSharesCursor) {
				eventSharesCursor.close();
			}
		}
	}

	private static void setAlarm(SQLiteDatabase db, String _id, final Date nextAlarm) {
		ContentValues values = new ContentValues();
		// Milliseconds are divided down to whole seconds, so any sub-second part is dropped.
		values.put("NextAlarm", nextAlarm.getTime() / 1000);
		String whereId = "_id=?";
		String[] whereArgs = {_id};
		db.update("AlarmsTable", values, whereId, whereArgs);
	}

	/**
	 * Selects every row due by now+60s, however overdue, oldest first; it returns null if the
	 * query throws, and the caller checks for that.
	 */
	private static Cursor getAlarmsToProcessCursor(SQLiteDatabase db, long processTime) {
		Cursor alarms = null;
		long nextTime = processTime / 1000 + ALARM_LEAD_TIME;
		String whereClause = "NextAlarm<=?";
		String[] whereArgs = {"" + nextTime};
		String orderBy = "NextAlarm";
		try {
			alarms = db.query("AlarmsTable", null, whereClause, whereArgs, null, null, orderBy);
		} catch (Exception e) {
			Log.w("Alarm", "Unable  to read the AlarmsTable");
		}
		return alarms;
	}

	/**
	 * Returns a cursor on the first matching row, which the caller must close, or null when none
	 * matches; an empty cursor is closed here before null is returned.
	 */
	private static Cursor getAlarmCursor(SQLiteDatabase db, int alarmHandler, String dataId) {
		String whereClause = "DataId=? AND Handler=?";
		String[] whereArgs = {dataId, "" + alarmHandler};
		Cursor alarmCursor = db.query(false, "AlarmsTable", null, whereClause, whereArgs, null, null, null, null);

		int countForEvent = alarmCursor.getCount();
		if(countForEvent > 0) {
			alarmCursor.moveToFirst();
		} else {
			alarmCursor.close();
			alarmCursor = null;
		}

		return alarmCursor;
	}

	private static Cursor getAlarmCursor(SQLiteDatabase db, String eventId) {
		return getAlarmCursor(db, ALARM_HANDLER_REMINDER, eventId);
	}

	/**
	 * Returns the event's own reminder time, or null when it has no alarm row or the row holds the
	 * end-of-time marker written by updateAlarm.
	 */
	public static Date getNextAlarm(SQLiteDatabase db, String eventId) {
		Date nextAlarmDt = null;
		Cursor alarmCursor = getAlarmCursor(db, eventId);
		try {
			if(alarmCursor != null && alarmCursor.getCount() > 0) {
				Long nextAlarmInt = alarmCursor.getLong(alarmCursor.getColumnIndexOrThrow("NextAlarm"));
				if(null != nextAlarmInt) {
					nextAlarmInt *= 1000; 
					if(nextAlarmInt < CalUtils.getEndOfTime().getTime()){
						nextAlarmDt = new Date(nextAlarmInt);
					}
				}
			} 
		} finally {
			if(alarmCursor != null) {
				alarmCursor.close();
			}
		}
		return nextAlarmDt;
	}

	/**
	 * The alarm setting comes from the share when one is given, as long as the share is not
	 * deleted and not IsRemoved; otherwise it comes from the event, as long as the event is not
	 * deleted. In every other case the newly constructed AlarmSetting is used. An empty id throws.
	 */
	public static void updateAlarm(SQLiteDatabase db, Cursor eventCursor, Cursor eventShareCursor, Date startingPoint) throws Exception {
		CalEvent.AlarmSetting alarmSetting   = new CalEvent.AlarmSetting(); 
		int alarmHandler;
		String dataId;
		if(null != eventShareCursor) {
			Long deletedOn = eventShareCursor.getLong(eventShareCursor.getColumnIndexOrThrow("WhenDeleted"));
			if(Var.isNullOrZero(deletedOn)) {
				int shareMode = eventShareCursor.getInt(eventShareCursor.getColumnIndexOrThrow("ShareMode"));
				if(shareMode != CalEvent.ShareModes.IsRemoved) {
					alarmSetting = CalEvent.getAlarmSetting(eventShareCursor);
				}
			}
			alarmHandler = ALARM_HANDLER_EVENT_SHARE_REMINDER;
			dataId = SelreRoDatabase.getId(eventShareCursor);
			if(Var.isEmpty(dataId)) { throw new Exception("ERROR - Can't update Alarm for Event with no Id"); }
		} else {
			Long deletedOn = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("WhenDeleted"));
			if(Var.isNullOrZero(deletedOn)) {
				alarmSetting = CalEvent.getAlarmSetting(eventCursor);
			}
			alarmHandler = ALARM_HANDLER_REMINDER;
			dataId = SelreRoDatabase.getId(eventCursor);
			if(Var.isEmpty(dataId)) { throw new Exception("ERROR - Can't update Alarm for Event with no Id"); }
		}

		CalEventNextAlarm ena = new CalEventNextAlarm(db, eventCursor, alarmSetting);
		Cursor alarmCursor = null;
		try {
			if(null != dataId) {
				alarmCursor = getAlarmCursor(db, alarmHandler, dataId);
			}


			Date nextAlarm = null;
			// With no existing row, a row is inserted under a temporary id only if some next alarm
			// exists.
			if(null == alarmCursor) { // no Alarm yet
				nextAlarm = ena.getNextAlarm(startingPoint);
				if(null != nextAlarm) {
					ContentValues values = new ContentValues();
					String tempId = SelreRoDatabase.getTempId();
					values.put("_id", tempId);
					values.put("NextAlarm", nextAlarm.getTime() / 1000);
					values.put("Handler", alarmHandler);
					values.put("DataId", dataId);
					db.insert("AlarmsTable", null, values);
				}

			} else {

				Long lastSuccess = alarmCursor.getLong(alarmCursor.getColumnIndexOrThrow("LastSuccess"));
				if(null != lastSuccess) {
					lastSuccess *= 1000;
				}
				Date lastSuccessDate = null;
				if(null != lastSuccess){
					lastSuccessDate = new Date(lastSuccess);
				}
				int rUntilDay = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("RUntilDay"));
				// A LastSuccess after startingPoint is used as the new base; otherwise
				// startingPoint is.
				if(null != lastSuccessDate && lastSuccessDate.getTime() > startingPoint.getTime()) {
					// we'll reuse our last result since it was legitimate
					nextAlarm = ena.getNextAlarm(lastSuccessDate);
				} else {
					nextAlarm = ena.getNextAlarm(startingPoint);
				}

				if(null != nextAlarm) {
					setAlarm(db, SelreRoDatabase.getId(alarmCursor), nextAlarm);
				} else {

					int rType = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("RType"));

					boolean setToEndOfTime = false;

					// When no next alarm exists, single events and exceptions are parked at end of
					// time. A series ending no later than today is parked the same way. A series
					// with RUntilDay 0 or an end day after today is only logged and keeps its old
					// NextAlarm.
					if(rType == 0 || rType == -2) {
						// non-repeat events & exceptions don't have RUntilDay set
						setToEndOfTime = true;
					} else {
						int RUntilDay_int = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("RUntilDay"));
						if(RUntilDay_int == 0) {
							Log.w("Alarm", "WARNING: No more alarms reported in FOREVER series");
						} else if(RUntilDay_int > SelreRoDatabase.getToday(null)) {
							Log.w("Alarm", "WARNING: No more alarms reported in series ending in the FUTURE");
						} else {
							setToEndOfTime = true;
						}
					}

					if(setToEndOfTime) {
						// End of time keeps the row out of the due query, and getNextAlarm reports
						// it as null.
						setAlarm(db, SelreRoDatabase.getId(alarmCursor), CalUtils.getEndOfTime());
					}
				}
			}
		} finally {
			if(null != alarmCursor) { 
				alarmCursor.close(); 
			}
		}
	}

}
