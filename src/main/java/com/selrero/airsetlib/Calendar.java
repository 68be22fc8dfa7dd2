/*
 * Hosts the calendar screen, which switches between a list view and a shared month/day view and
 * follows the current day, the viewing time zone and the 24-hour setting. Most of its state lives
 * in static fields, so it outlives one activity instance; onCreate and onDestroy clear it through
 * resetVars. switchView is the central step: it picks the day, records the mode and day, and
 * builds or reuses the list adapter or the month adapter. refreshView redraws through those
 * adapters and saves snapshots of group, zones, clock format and today. Broadcast receivers,
 * activity results and minute ticks compare the live values with those snapshots to decide when to
 * redraw.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selrero.airsetlib.CalMonthTableAdapter.DayFragmentPagerAdapter;

import java.util.Date;
import java.util.TimeZone;

/**
 * Calendar activity; the helpers offerJumpToDate, showZonePicker and getDayFragmentPagerAdapter
 * reach the live instance through SelreRoActivity.getCalendar() and do nothing, or log, when it is
 * null.
 */
public class Calendar extends SelreRoSlidingActivity {
    public static final boolean TEST_COMPARE_TIME_ZONES = false;
    
    /**
     * Typed as the activity so anonymous listeners and receivers can pass it as a Context or
     * FragmentActivity without writing Calendar.this.
     */
    final SelreRoSlidingActivity thisCal = this;
    /**
     * Rebuilt on every onCreate from the column list there.
     */
    public static CalEvents calEvents;
	/**
	 * Colour values are read once in onCreate, so views can use them without a Resources lookup
	 * each time.
	 */
	public static int color_light_content_text;
	public static int color_content_text;
	public static int color_cal_today;
	public static int color_cal_weekend;
	public static int color_cal_selected;
	public static int color_cal_month_weekend;
	public static int color_app_background;
	public static int color_tz_ref;
	
	/**
	 * View and edit requests travel through LocalBroadcastManager; mHandleViewReceiver and
	 * mHandleEditReceiver turn them into activity starts.
	 */
	public final static String ACTION_VIEW_EVENT = "com.selrero.airsetlib.VIEW_EVENT";
	public final static String ACTION_EDIT_EVENT = "com.selrero.airsetlib.EDIT_EVENT";
	public final static String ACTION_REFRESH    = "com.selrero.airsetlib.REFRESH";
	
	 // how long a saved current day stays valid for restoring
	public static final int SECONDS_TO_PREVERVE_CURRENT_DAY_BETWEEN_SAVE_RESTORE = 300;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    public static final String STATE_VIEW_MODE = "cal_viewMode";
    public static final String STATE_VIEWING_TIMEZONE = "cal_viewingTimeZone";
    public static final String STATE_DAY_NUM = "cal_dayNum";
    public static final String STATE_AS_OF = "ca_asOf";

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The day number is saved together with the current time, so onCreate can reject a restore
        // that is older than the preserve window.
        savedInstanceState.putInt(STATE_VIEW_MODE, viewMode);
        if (viewingTimeZone != null)
            savedInstanceState.putString(STATE_VIEWING_TIMEZONE, viewingTimeZone.getID());
        if (curDayNum != null) {
            savedInstanceState.putInt(STATE_DAY_NUM, curDayNum);
            savedInstanceState.putLong(STATE_AS_OF, System.currentTimeMillis());
        }

        super.onSaveInstanceState(savedInstanceState);
    }


	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		// On phones the screen is locked to portrait; tablets may rotate and go through save and
		// restore.
		if (!onTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Static views, adapters and the current day survive from any earlier instance, so they
		// are cleared before the new layout is built.
		resetVars();
        if (dayFragmentPagerAdapter == null) {
            // Create adapter eagerly so it will be available to any fragments
            // before Calendars onCreate() ends.
            FragmentManager fm = getSupportFragmentManager();
            dayFragmentPagerAdapter = new DayFragmentPagerAdapter(fm);
        }
        // The adapter above must already exist here, because super.onCreate may restore fragments
        // that fetch it.
        super.onCreate(savedInstanceState);
       	if (savedInstanceState != null) {
    		final int vm = savedInstanceState.getInt(STATE_VIEW_MODE);
    		// Zero means the key was missing, since the view modes start at 1, so the mode set in
    		// the field initializer stays.
    		if (vm != 0) {
    			viewMode = vm;
    		}
    		final int dayNum = savedInstanceState.getInt(STATE_DAY_NUM);
    		if (dayNum != 0) {
    			long asOf = savedInstanceState.getLong(STATE_AS_OF);
    			// The window is 300 seconds, so 300 * 1000 = 300000 ms. A state saved 240000 ms
    			// ago restores its day, while one saved 360000 ms ago falls back to the default
    			// day.
    			if (System.currentTimeMillis() - asOf < SECONDS_TO_PREVERVE_CURRENT_DAY_BETWEEN_SAVE_RESTORE * 1000
    					&& adb != null) {
                    // Only restore the day if it is not before the start of the loaded events range
                    String timeSpan = adb.getTableTimeSpan(adb.getDb(), "EventsTable");
                    if (Var.notEmpty(timeSpan)) {
                        // The time span has the form "start/end". With "15000/15400" the table
                        // starts at day 15000, so a saved day 14990 is dropped and switchView
                        // later chooses today.
                        String[] dayNums = timeSpan.split("/");
                        int tableStartDay = Integer.valueOf(dayNums[0]);
                        if (dayNum >= tableStartDay) {
                            curDayNum = dayNum;
                        }
                    }
                }
    		}
            String tzid = savedInstanceState.getString(STATE_VIEWING_TIMEZONE);
            if (Var.notEmpty(tzid))
    			viewingTimeZone = TimeZone.getTimeZone(tzid);
    	} else {
			// No saved state, so restore the last used view mode.
    		SharedPreferences prefs = getSharedPreferences(PREFS_KEY,
                    MODE_PRIVATE);
    		// A fresh start uses the last mode that noteViewMode stored, or month view if none was
    		// stored.
    		viewMode = prefs.getInt(PREFS_CALENDAR_VIEW, VIEW_MODE_MONTH);
    	}
    	
		   // cache colors for quick reference
        color_light_content_text = getResources().getColor(R.color.light_content_text);
        color_content_text = getResources().getColor(R.color.content_text);
        color_cal_today = getResources().getColor(R.color.cal_today);
        color_cal_weekend = getResources().getColor(R.color.cal_weekend);
        color_cal_selected = getResources().getColor(R.color.cal_selected);
        color_cal_month_weekend = getResources().getColor(R.color.cal_month_weekend);
        color_app_background = getResources().getColor(R.color.app_background);
        color_tz_ref = getResources().getColor(R.color.tz_ref);
        
        final String[] fields = { "_id",
           	 "GroupId",
             "StartDay",	// Inclusive local day num to, if pattern, start this event ocurring
             "EndDay",	// Inclusive local day num at which event stops repeating
     	     "RType", // when pattern, see CalEvent.RFREQ_*
     	     "RInterval", // when pattern, how frequently to repeat event
             "RInstance", // when pattern & ByInstance, which day
             "RDayOfWeekMask", // when pattern & byDay, bitmask
             "DeleteExceptions", // plain integer, + is original instance, - is deleted instance
             "RUntilDay",
             "RParentId",// id of occurrence representing complete recurrence, or null if normal event
             "Start",   // local start time (min from midnight)
             "EndDelta",// local end time (minutes after start)
             "TimeZoneRef",
             "OccurrenceDays", // comma-separated list of day numbers
             "Flags",
             "Subject",
             "UserPStatus",
             "IsPrivate",
             
             // Derived from CalEvents with Events
             "ExtraAttr",

             "TimeZone",
             "EventTimeZone",
             "UniqueId",
        };

        // The column list sets what the generic events query loads.
        calEvents = new CalEvents(this, fields);	// load a generic query to open
    }
	
    /**
     * Snapshots taken by refreshView and switchView. onStart, onActivityResultLow and the
     * time-tick receiver compare them with current values to see whether a redraw is needed.
     */
    private static String timeZoneIdAtLastRefresh = "";
    private static String localTimeZoneIdAtLastRefresh = "";
    private static Boolean militaryTimeAtLastRefresh = null;
    private static String displayedGroupId;
    private static int displayedTodayNum;
    /**
     * View mode of the tab button last touched. The gesture detector is created once, so its
     * callbacks read this field instead of capturing the button.
     */
    private static int lastViewModeTouched;
    
    /**
     * This is called when entering the calendar, e.g. when the device screen has been
     * turned back on, hence when we need to update the time indicator.
     */
    @Override
    public
    void onStart()
    {
    	// Later steps such as noteViewMode and the zone picker dereference globalAppContext, so it
    	// is rebuilt first.
    	if (SelreRoActivity.globalAppContext == null) {
    		Log.w("Calendar", "Calendar.onStart() - globalAppContext is unexpectedly null;  resetting");
    		SelreRoActivity.ensureGlobalAppContext(this);
    	}
    	CalFilter.context = this;
    	activityStarted(this);	// before the first getDb(), which may start a reload from here
    	getViewingTimeZone();
		debugTimeZones();
    	boolean militaryTimeChanged = false;
    	// A change in the 24-hour setting since the last refresh forces a redraw at the end of
    	// onStart.
    	if (militaryTimeAtLastRefresh != null
    			&& militaryTimeAtLastRefresh.booleanValue() != SelreRoActivity.is24Hour(this))
    		militaryTimeChanged = true;
    	
    	// Clearing the cache makes the next time formatting read the clock setting again.
    	CalUtils.cachedMilitaryTime = null;	// hopefully has changed
        showCalendar();
    	super.onStart();
    	
        // Each of these five registrations is undone in onStop. The database refresh, time zone
        // change and minute tick broadcasts are registered with the system, while the view and
        // edit requests are local to the app.
        registerReceiver(mHandleRefreshReceiver, 
        		new IntentFilter("com.selrero.airsetlib.REFRESH_AFTER_DB_UPDATE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandleViewReceiver, 
        		new IntentFilter(ACTION_VIEW_EVENT));
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandleEditReceiver, new IntentFilter(ACTION_EDIT_EVENT));
        registerReceiver(mHandleTimeZoneChanged, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
        registerReceiver(mHandleTimeTick, new IntentFilter(Intent.ACTION_TIME_TICK));

		// The time indicator text is updated even when no redraw follows.
		boolean doRefresh = checkIfTimeIndicatorNeedsRefreshing(this);

		if (doRefresh || militaryTimeChanged)
			refreshView();
    }
    
	/**
	 * Clearing calendarView makes the next showCalendar inflate and wire the layout again.
	 * Clearing curDayNum lets switchView fall back to today.
	 */
	private void resetVars() {
		calendarView = null;
		curDayNum = null;
		currentTimeIndicator = null;
    	mMonthTableAdapter = null;
		mCalEventListAdapter = null;
    	dayFragmentPagerAdapter = null;
    	viewGestureDetector = null;
		resetMonthView();
		resetEventViews();
	}

	private void resetMonthView() {
		CalMonthTableAdapter.clearMonthView();
	}

	private void resetEventViews() {
		CalEventView.clearEventView();
		CalEventEdit.clearEventView();
	}

	
	private void debugTimeZones() {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		intent.getExtras();
		showCalendar();
	}

	@Override
	protected void onStop() {
    	unregisterReceiver(mHandleRefreshReceiver);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleViewReceiver);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleEditReceiver);
    	unregisterReceiver(mHandleTimeZoneChanged);
    	unregisterReceiver(mHandleTimeTick);

		super.onStop();
	}
	
	
	@Override
	protected void onDestroy() {
		// The month adapter is closed before its reference is dropped. resetVars then clears the
		// rest of the static UI state so the next instance starts empty.
		super.onDestroy();
		Log.w("Calendar", "Calendar.onDestroy()");
		Log.w("LifeCycle", "Calendar.onDestroy()");
		if (mMonthTableAdapter != null) {
			mMonthTableAdapter.close();
			mMonthTableAdapter = null;
		}
		resetVars();
	}
	
	/**
	 * Holds the zone for the whole process, not just for one activity instance.
	 */
	private static TimeZone viewingTimeZone = null; // zone which day selected displays in
                                                    // Only update when explicitly switched to allow mixing
                                                    // time zones.


	static public TimeZone getViewingTimeZone() {
		// Filled lazily from the database's local zone. Later it only changes through the zone
		// picker, the local-zone button or a restore in onCreate.
		if (viewingTimeZone == null) {
			SelreRoDatabase adb = SelreRoDatabase.getSelreRoDatabase();
			viewingTimeZone = SelreRoTimeZone.getLocalTimeZone(adb.getDb());
		}
		return viewingTimeZone;
	}
	
	static public void setViewingTimeZone(TimeZone tz) {
		viewingTimeZone = tz;
	}
	
	/**
	 * Indexed by view mode. Slot 0 is unused because the modes start at 1, and day and month both
	 * show the same month container.
	 */
	private static final int[] viewIds = {  
		0,
		R.id.cal_listView, 
		R.id.cal_monthView,
		R.id.cal_monthView
    };

	/**
	 * Indexed by view mode as well. showCalendar stores each index as the button's tag, and
	 * noteViewMode selects the button whose index equals the mode.
	 */
	private static final int[] viewButtonIds = { 
		0,
		R.id.cal_view_list, 
		R.id.cal_view_day, 
		R.id.cal_view_month };

	public static final int VIEW_MODE_LIST = 1;

	public static final int VIEW_MODE_DAY = 2;

	public static final int VIEW_MODE_MONTH = 3;
	
	/**
	 * Used only as a named default; the field below starts with the same value.
	 */
	public static final int VIEW_MODE_DEFAULT = VIEW_MODE_LIST;


	/**
	 * Current viewing mode, one of the VIEW_MODE_* values.
	 */
	private static int viewMode = VIEW_MODE_LIST;

	/**
	 * Null until showCalendar inflates the layout. updateViewVisibility and noteViewMode skip the
	 * view work while it is null.
	 */
	private static ViewGroup calendarView = null;
	
	public void showCalendar() {
		// The layout and its listeners are set up once per reset. Later calls only refresh the
		// time zone indicator and the server check.
		if (calendarView == null) {
			LayoutInflater inflater = getLayoutInflater();
			calendarView = (ViewGroup) inflater.inflate(R.layout.calendar, null);	
			setContentView(calendarView);
			
			mTodayButton = (Button) findViewById(R.id.todayButton);
			mTodayButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick (View view) {
					// Day and month modes share the month adapter, so both send it to today.
					if (viewMode == VIEW_MODE_LIST)
						mCalEventListAdapter.gotoToday();
					else if (viewMode == VIEW_MODE_MONTH)
						mMonthTableAdapter.gotoToday();
					else if (viewMode == VIEW_MODE_DAY)
						mMonthTableAdapter.gotoToday();
				}
			});
			
			mTodayButton.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					String title = SelreRoActivity.globalAppContext.getResources().getString(R.string.worldTimeDialogTitle);
					// A long press opens the picker as a world clock showing the current time in
					// each zone, with no zone annotated and the default listener.
					showZonePicker(thisCal, title, true, new Date(), null, null, null);
					return true;
				}
			});
			
			mNewButton = (ImageButton) findViewById(R.id.addEventButton);
			mNewButton.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick (View view) {
					// NULL_ID asks for a new event on the current day. mHandleEditReceiver turns
					// this broadcast into a CalEventEdit start.
					final Intent intent = new Intent(ACTION_EDIT_EVENT);
					intent.putExtra("id", CalEvent.NULL_ID);
					intent.putExtra("dayNum", curDayNum);
					LocalBroadcastManager.getInstance(thisCal).sendBroadcast(intent);
				}
			});
			
			// The add button is created a few lines above, so its enabled state can only be set
			// from here on.
			updateAddNewButtonVisibility();
			noteViewMode(viewMode);

			// Both record the last viewModeTouched and set up the gesture detector to differentiate
			// between a long & short press, long-press indicating that a specify date should be
			// jumped to.
		    final int nViews = viewButtonIds.length;
			// Starts at 1 to skip the unused slot 0.
			for (int i = 1; i < nViews; i++){
				Button b = (Button) findViewById(viewButtonIds[i]);
				b.setTag(i);
				b.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent ev) {
						Integer newViewMode = (Integer) v.getTag();
						final View viewTouched = v;
						lastViewModeTouched = newViewMode;

						// One detector serves all view buttons. It is stored statically and
						// cleared by resetVars together with the layout.
						if (viewGestureDetector == null) {
							viewGestureDetector = 
									new GestureDetector(thisCal, new OnGestureListener() {
								
								@Override
								public boolean onSingleTapUp(MotionEvent e) {
									// Tapping the tab of the mode already shown forces a redraw as
									// well as the switch.
									if (lastViewModeTouched == viewMode)
										refreshView();
									switchView(lastViewModeTouched, null);
									return true;
								}
								
								@Override
								public void onShowPress(MotionEvent e) {
								}
								
								@Override
								public boolean onScroll(MotionEvent e1, MotionEvent e2,
										float distanceX, float distanceY) {
									return false;
								}
								
								@Override
								public void onLongPress(MotionEvent e) {
									// A long press switches to the touched mode first, so the
									// chosen date then opens in that mode.
									switchView(lastViewModeTouched, null);
									viewTouched.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
									offerJumpToDate();
								}
								
								@Override
								public boolean onFling(MotionEvent e1, MotionEvent e2,
										float velocityX, float velocityY) {
									return false;
								}
								
								// Returning true claims the touch from its first event, so the
								// detector keeps receiving the events it needs to recognise a tap
								// or a long press.
								@Override
								public boolean onDown(MotionEvent e) {
									return true;
								}
							});
						}

						return viewGestureDetector.onTouchEvent(ev);
					}
				});
			}
			// Shows the mode restored in onCreate, on curDayNum or today.
			switchView(viewMode, null);
		}
		updateTimeZoneIndicator(curDayNum);
		adb.checkInWithServerIfDataIsStale();
	}
	
	/**
	 * Static so any screen can call it. Without a registered Calendar it does nothing.
	 */
	public static void offerJumpToDate() {
		final Calendar cal = SelreRoActivity.getCalendar();
		if (cal != null) {
			OnDateSetListener onDateSetListener = 
					new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					final Calendar cal = SelreRoActivity.getCalendar();
					if (cal != null) {
						// The picker's month is 0-based, the same as the java.util.Calendar.MONTH
						// field that set its starting value.
						final int dayNum = CalUtils.getDayNum(year, monthOfYear, dayOfMonth);
						final String timeSpan = (adb.getTableTimeSpan(adb.getDb(), "EventsTable"));
						String[] dayNums = timeSpan.split("/");
						final int tableStartDay = Integer.valueOf(dayNums[0]);
						// Days before the first loaded day are not shown directly; instead the
						// user is offered a load of earlier data for that single day.
						if (dayNum < tableStartDay)
							ReloadDatabase.offerEarlierCalendarData(cal, dayNum, dayNum);
						else
							cal.switchView(viewMode, dayNum);
					}
				}
			};
			// The pooled calendar is released as soon as its year, month and day have been copied
			// into the dialog.
			java.util.Calendar c = CalendarPool.getNuetralCalendar(curDayNum);
			Dialog d = new DatePickerDialog(cal, onDateSetListener,
					c.get(java.util.Calendar.YEAR),
					c.get(java.util.Calendar.MONTH),
					c.get(java.util.Calendar.DAY_OF_MONTH));
			CalendarPool.release(c);
			d.show();
		}
	}
	
	
	/**
	 * When set, the minute tick and onStart rewrite its text with the current time in the viewing
	 * zone.
	 */
	public static TextView currentTimeIndicator = null;
	public static Integer refreshAfter = null;	// Set this to the minutes into day to refresh after
	
	/**
	 * When updating the TimeIndicator, we check if we need to refresh the
	 * display at the next pass.
	 * 
	 * @param context
	 * @return true if needs refresh
	 */
	private static boolean checkIfTimeIndicatorNeedsRefreshing(Context context) {
		
		// note cur time compared to time viewing 
		boolean refresh = false;
    	// Without an indicator there is nothing to update, and false is returned even if
    	// refreshAfter is set.
    	if (currentTimeIndicator != null) {
    		final TextView tv = currentTimeIndicator;
    		final java.util.Calendar c = CalendarPool.getInstance(getViewingTimeZone());
    		c.setTime(new Date());		
    		// Minutes since midnight in the viewing zone, so 14:05 gives 5 + 60 * 14 = 845.
    		final int curMinutesIntoDay = c.get(java.util.Calendar.MINUTE) + 60 * c.get(java.util.Calendar.HOUR_OF_DAY);
    		CalendarPool.release(c);
    		final String startTime = CalUtils.formatTime(curMinutesIntoDay, context);
    		tv.setText(startTime);
    		// Midnight counts as 1440 so that a threshold late in the day still fires when the
    		// clock wraps. With refreshAfter = 1430, midnight gives 1440 > 1430, so a redraw is
    		// requested.
    		int refreshTime = curMinutesIntoDay == 0 ? 24*60 : curMinutesIntoDay;
    		if (refreshAfter != null && refreshTime > refreshAfter) {
    			refresh = true;
    			// The threshold works once: it is cleared after it fires until someone sets it
    			// again.
    			refreshAfter = null;
    		}
    	}
		return refresh;
	}


	private void refreshView() {
		// When the adapter for the mode is missing, switchView builds it on the current day
		// instead of refreshing.
		if (viewMode == VIEW_MODE_LIST)
			if (mCalEventListAdapter != null)
				mCalEventListAdapter.refresh();
			else
				switchView(viewMode, null);
		else if (viewMode == VIEW_MODE_MONTH)
			if (mMonthTableAdapter != null)
				mMonthTableAdapter.refresh();
			else
				switchView(viewMode, null);
		else if (viewMode == VIEW_MODE_DAY)
			if (mMonthTableAdapter != null)
				mMonthTableAdapter.refresh();
			else
				switchView(viewMode, null);

		// These snapshots are what onActivityResultLow and the tick receiver later compare
		// against.
		displayedGroupId = getGroupId();
		timeZoneIdAtLastRefresh = getViewingTimeZone().getID();
		localTimeZoneIdAtLastRefresh = SelreRoTimeZone.getLocalTimeZone(adb.getDb()).getID();
		militaryTimeAtLastRefresh = SelreRoActivity.is24Hour(this);
		displayedTodayNum = SelreRoDatabase.getToday(viewingTimeZone);
		updateAddNewButtonVisibility();
	}
	
	/**
	 * Works like refreshView, but moves to a given day. If no adapter exists yet, switchView
	 * builds it on that day.
	 */
	public void gotoDate(int gotoDayNum) {
		if (viewMode == VIEW_MODE_LIST)
			if (mCalEventListAdapter != null)
				mCalEventListAdapter.gotoDate(gotoDayNum, true);
			else
				switchView(viewMode, gotoDayNum);
		else if (viewMode == VIEW_MODE_MONTH)
			if (mMonthTableAdapter != null)
				mMonthTableAdapter.gotoDate(gotoDayNum);
			else
				switchView(viewMode, gotoDayNum);
		else if (viewMode == VIEW_MODE_DAY)
			if (mMonthTableAdapter != null)
				mMonthTableAdapter.gotoDate(gotoDayNum);
			else
				switchView(viewMode, gotoDayNum);

		noteCurDayNum(gotoDayNum);
		displayedGroupId = getGroupId();
		displayedTodayNum = SelreRoDatabase.getToday(viewingTimeZone);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The result may arrive before this activity is registered as the calendar.
		Calendar cal = SelreRoActivity.getCalendar();
		if (cal != null) {
			onActivityResultLow(requestCode, resultCode, data);
		} else {
			// Calendar not registered yet; handle the result on a later pass of the message loop.
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					onActivityResultLow(requestCode, resultCode, data);
					
				}
			});
		}
	}

	private void onActivityResultLow(int requestCode, int resultCode, Intent data) {
		Calendar cal = SelreRoActivity.getCalendar();
		if (cal == null) {
			SelreRoDatabase.e("Calendar", "onActivityResult() - SelreRoActivity.getCalendar() is null");
			return;
		}
		boolean evupdated = false;
		boolean evdeleted = false;
		boolean evVisibilityCacheCleared = false;
		int gotoDay = 0;

		boolean doRefresh = checkIfTimeIndicatorNeedsRefreshing(cal);

		if (data != null) {
			evupdated = data.getBooleanExtra("upd", false);
			evdeleted = data.getBooleanExtra("del", false);
			// If the share info has not been compiled, the visibility of events may have changed,
			// so the result is treated as a data change.
			if (!CalFilter.haveCompiledEventShareInfo)
				evVisibilityCacheCleared = true;
		}

		if (requestCode == MainActivity.VIEW_EVENT) {
			if (resultCode == Activity.RESULT_OK) {
				if (evupdated || evdeleted || evVisibilityCacheCleared) {
					refreshView();
					adb.sendQueuedRpcsWithinAFewMinutes();
				} else  {
					// Only the group is checked when an event was viewed without changes.
					if (getGroupId() != displayedGroupId)
						handleGroupChanged();
				}
			}
		} else if (requestCode == MainActivity.RELOAD_DATABASE)
		{
			// Both a database reload and any unknown request code lead to a full redraw.
			doRefresh = true;
		}
		else if (requestCode == MainActivity.EDIT_EVENT) {
			if (resultCode == Activity.RESULT_OK) {
				if (evupdated || evdeleted || evVisibilityCacheCleared) {
					refreshView();
					adb.sendQueuedRpcsWithinAFewMinutes();
				}
			}
		} else {
			doRefresh = true;
		}

		// Either the viewing zone or the device's local zone has changed since the last refresh.
		if (!timeZoneIdAtLastRefresh.equals(getViewingTimeZone().getID())  ||
				!localTimeZoneIdAtLastRefresh.equals(SelreRoTimeZone.getLocalTimeZone(adb.getDb()).getID()))
		{
			if (gotoDay == 0)
				gotoDay = curDayNum;	// still on current day
			updateTimeZoneIndicator(gotoDay);
			doRefresh = true;
		}

		if (doRefresh)
			refreshView();

		// A requested jump runs last, after any redraw, so the redraw cannot move the view back.
		if (data != null) {
			gotoDay = data.getIntExtra("gotoDay", 0);
			if (gotoDay != 0) {
				gotoDate(gotoDay);
			}
		}
	}

	/**
	 * The day is chosen in this order: the gotoDayNum argument, then curDayNum, then today in the
	 * viewing zone.
	 */
	public void switchView(int theViewMode, Integer gotoDayNum) {
		Integer dayNum = curDayNum;
		// this stuff is a little ad hoc.
		if (gotoDayNum != null)
			dayNum = gotoDayNum;
		else if (dayNum == null)
			dayNum = SelreRoDatabase.getToday(getViewingTimeZone());
		// The mode is recorded and saved to preferences before any views are touched, so
		// visibility and button selection follow the new mode.
		noteViewMode(theViewMode);
		noteCurDayNum(dayNum);

		updateViewVisibility();
    	// The time zone views are looked up again on every switch and kept in static fields for
    	// updateTimeZoneIndicator.
    	mTimeZoneSection = (ViewGroup) findViewById(R.id.cal_timeZoneSection);
		mTimeZoneIndicator = (TextView) findViewById(R.id.cal_timeZone);
		mLocalTimeZoneButton = (Button) findViewById(R.id.cal_localTimeZone);
		if (viewMode == VIEW_MODE_LIST) {
			
			if (mCalEventListAdapter == null) {
				mCalEventListAdapter = new CalEventListAdapter(this, adb);
				// A search with null fills a new adapter with its first list before it is
				// connected to the views.
				mCalEventListAdapter.search(null);	// to initialize the list
			}

			mEventList = (ListView)findViewById(R.id.cal_eventList);
			mSearch = (EditText) findViewById(R.id.cal_search); 
			mCancelSearch = (Button) findViewById(R.id.cal_cancelSearch);
			mCalEventListAdapter.connectToListViewUI(mEventList, mSearch, mCancelSearch);
			mCalEventListAdapter.gotoDate(dayNum, true);
			
			final TextView tv = (TextView) findViewById(R.id.event_list_month);
			// Tapping the month heading in the list switches to month view; a long press opens the
			// date picker.
			tv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchView(VIEW_MODE_MONTH, null);
				}
			});
			tv.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					offerJumpToDate();
					return true;
				}
			});
		} else {
			final boolean dayView = (viewMode == VIEW_MODE_DAY);
			// Leaving list mode ends any search that is running.
			if (mCalEventListAdapter != null)
				mCalEventListAdapter.cancelAnySearch();
			// One month adapter serves both the month and day modes. Once it exists, a switch only
			// calls showDate with the day and the day flag.
			if (mMonthTableAdapter == null) {
				mMonthView = (LinearLayout) findViewById(R.id.cal_monthView);
				getLayoutInflater();
				ViewGroup month = (ViewGroup) mMonthView.findViewById(R.id.month);
				ViewPager dayPager = (ViewPager) mMonthView.findViewById(R.id.day_pager);
				mMonthTableAdapter = new CalMonthTableAdapter(this, month, dayPager,
						dayNum, dayView);
			} else {
				mMonthTableAdapter.showDate(dayNum, false, dayView);
			}
		}
		mTimeZoneIndicator.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String title = SelreRoActivity.globalAppContext.getResources().getString(R.string.timeZoneDialogTitle);
				showZonePicker(thisCal, title, 
						false, null,
						viewingTimeZone.getID(),
						SelreRoActivity.globalAppContext.getResources().getString(R.string.currentAnnotation),
						null);
			}
		});
		// The local zone comes from the database, not the device setting. showEvenLocalTimeZone is
		// true only when this press really changes the zone; pressing it while already on local
		// time clears the flag.
		mLocalTimeZoneButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final SQLiteDatabase db = adb.getDb();
				if (db != null) {
					final TimeZone tz = SelreRoTimeZone.getLocalTimeZone(db);
					CalAlarmService.showEvenLocalTimeZone = !tz.getID().equals(viewingTimeZone.getID());
					viewingTimeZone = tz;
					refreshView();
				}
			}
		});
		// These snapshots are taken even when no redraw has happened.
		displayedGroupId = getGroupId();
		timeZoneIdAtLastRefresh = getViewingTimeZone().getID();
		militaryTimeAtLastRefresh = SelreRoActivity.is24Hour(this);
	}

	private void updateViewVisibility() {
		if (calendarView != null) {
			// List mode shows only the list container; day and month share the other container.
			LinearLayout listView = (LinearLayout) calendarView.findViewById(R.id.cal_listView);
			LinearLayout monthView = (LinearLayout) calendarView.findViewById(R.id.cal_monthView);
			if (viewMode == VIEW_MODE_LIST) {
				listView.setVisibility(View.VISIBLE);
				monthView.setVisibility(View.GONE);
			} else {
				listView.setVisibility(View.GONE);
				monthView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void updateAddNewButtonVisibility() {
		// Without an open database the button keeps its current state.
		final SQLiteDatabase db = adb.getDb();
		if (db != null) {
			boolean canAddNew = true;
			// Outside a group adding is allowed; inside a group CalEvent.canAuthor must approve
			// the stored user.
			if (getGroupId() != null)
				if (!CalEvent.canAuthor(db, getGroupId(), getStoredUserId()))
					canAddNew = false;
			// The button is null until showCalendar inflates the layout.
			if (mNewButton != null) {
				mNewButton.setEnabled(canAddNew); 
				mNewButton.setBackgroundResource(canAddNew ? R.drawable.add : R.drawable.add_disabled);
			}
		}
	}

	@Override
	protected void handleAppChanged() {
		// Changes of app are intentionally not handled here.
		Log.w("SelreRo", "WARNING: handleAppChanged(), not handled by " + this.getClass().getName());
	}

	@Override
	protected void handleGroupChanged() {
		/*
		 * Calendar.showCalendar() takes care of showing Calendar by calling
		 * switchView()
		 */
		refreshView();
		// The redraw uses the new group before the content is shown.
		showContent();
	}

	/**
	 * Display a dialog containing a listview of time zones to choose from.
	 *
	 * @param titleText Text to display as title
	 * @param showWorldClock whether the dialog is used as a world clock
	 * @param showThisTimeInZones time to show in the listed zones, or null
	 * @param timeZoneIdToAnnotate id of the zone to annotate, or null
	 * @param annotation annotation for that zone, or null
	 * @param altListener to call on selection; by default the selected zone<br>
	 *	becomes the viewing time zone.
	 */
	static public void showZonePicker(final FragmentActivity activity, 
								final String titleText,
            					final boolean showWorldClock,
            					final Date showThisTimeInZones,
            					final String timeZoneIdToAnnotate,
            					final String annotation,
            					final ZonePicker.ZoneSelectionListener altListener) {
		FragmentManager fragM =activity.getSupportFragmentManager();
		// The default listener makes the chosen zone the viewing zone and sets
		// showEvenLocalTimeZone, so the indicator stays visible even when local time is chosen.
		final ZonePicker.ZoneSelectionListener listener = altListener != null ? altListener :
			new ZonePicker.ZoneSelectionListener() {

				public void onZoneSelected(TimeZone tz) {
					final Calendar cal = SelreRoActivity.getCalendar();
					if (cal != null) {
						CalAlarmService.showEvenLocalTimeZone = true;
						viewingTimeZone = tz;
						cal.refreshView();
					}
			}
		};
		final Calendar cal = SelreRoActivity.getCalendar();
		// Without a registered Calendar no dialog is shown and the listener is never called.
		if (cal != null) {
			ZonePickerDialog.getInstance(adb.getDb(),
					titleText,
					listener,
					showWorldClock,
					showThisTimeInZones,
					timeZoneIdToAnnotate,
					annotation)
					.show(fragM, 
							"ZonePickerDialog");
		}
	}

	/**
	 * The current day is read by switchView, the new-event button, the date picker and saved
	 * state.
	 */
	public static void noteCurDayNum(int dayNum) {
		if (curDayNum == null || dayNum != curDayNum)
			curDayNum = dayNum;
	}

	/**
	 * The argument is a view mode, not a view id. It updates the selected tab and saves the mode
	 * for onCreate, and it needs globalAppContext to be set.
	 */
	public static void noteViewMode(int viewId) {
    	viewMode = viewId;

		final ViewGroup calendarView = Calendar.calendarView;
    	if (calendarView != null) {
			final int nViews = viewButtonIds.length;
    		for (int i = 1; i < nViews; i++) {
    			final Button b = (Button) calendarView.findViewById(viewButtonIds[i]);
    			b.setSelected(i == viewMode);
    		}
    	}

		final SharedPreferences prefs = SelreRoActivity.globalAppContext.getSharedPreferences(PREFS_KEY,
				MODE_PRIVATE);

		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREFS_CALENDAR_VIEW, viewMode);
		// commit writes synchronously, unlike apply.
		editor.commit();	// flush immediately, so if user leaves app, it saves it
		
	}
	
	public static boolean prefAllowHidingNonAccountTimeZone = true;
	private static TextView mTimeZoneIndicator;
	private static Button mLocalTimeZoneButton;
	private static ViewGroup mTimeZoneSection;
	
	/**
	 * Does nothing until switchView has looked up the indicator views.
	 */
	public static void updateTimeZoneIndicator(int dayNum) {
		if (mTimeZoneIndicator == null)
			return;
		final SQLiteDatabase db = adb.getDb();
		final String localTimeZoneId = SelreRoTimeZone.getLocalTimeZone(db).getID();
		final String userTimeZoneId = SelreRoDatabase.getUserTimeZone(db).getID();
		final String viewingTimeZoneId = viewingTimeZone.getID();
		boolean showTimeZone = true;
		// With hiding allowed, the zone is shown only when the viewing zone differs from local or
		// showEvenLocalTimeZone is set. Otherwise it is hidden only when the viewing zone also
		// equals the user's zone.
		if (prefAllowHidingNonAccountTimeZone == true) {
			if (!viewingTimeZoneId.equals(localTimeZoneId) || CalAlarmService.showEvenLocalTimeZone)
				showTimeZone = true;
			else 
				showTimeZone = false;
		} else {
			if(!viewingTimeZoneId.equals(localTimeZoneId) || CalAlarmService.showEvenLocalTimeZone)
				showTimeZone = true;
			else if (viewingTimeZoneId.equals(userTimeZoneId))
				showTimeZone = false;
		}
		// 690 minutes is 11:30 on that day in the viewing zone. That moment decides whether the
		// summer-time or the standard name is shown.
		final Date d = CalUtils.getTime(dayNum, 690, viewingTimeZone);
		final boolean inDaylightSavings = viewingTimeZone.inDaylightTime(d);
		final TimeZone localTimeZone = SelreRoTimeZone.getLocalTimeZone(db);
		String timeZoneRef = "";
		if  (showTimeZone)
			timeZoneRef = viewingTimeZone.getDisplayName(inDaylightSavings, TimeZone.LONG);
		// The local annotation is appended even when the zone name itself is hidden.
		if (viewingTimeZone.getID().equals(localTimeZone.getID())) {
			String msg = SelreRoActivity.globalAppContext.getResources().getString(R.string.localAnnotation);
			timeZoneRef += " (" + msg + ") ";
		}
		
		// A zone other than local gets the tz_ref colour and a button offering local time. Local
		// time gets the normal colour and the hide button, which stays visible only while hiding
		// is allowed.
		boolean workingTimeZoneDiffersLocal = !viewingTimeZoneId.equals(localTimeZoneId);
		if (showTimeZone) {
			mTimeZoneIndicator.setText(timeZoneRef);
			mTimeZoneIndicator.setTextColor(SelreRoActivity.globalAppContext.getResources().
						getColor(workingTimeZoneDiffersLocal ? R.color.tz_ref : R.color.content_text));
			mLocalTimeZoneButton.setText(workingTimeZoneDiffersLocal ? 
					R.string.calLocalTimeZone : R.string.calHideTimeZone);
			mTimeZoneSection.setVisibility(View.VISIBLE);
			mLocalTimeZoneButton.setVisibility(workingTimeZoneDiffersLocal || prefAllowHidingNonAccountTimeZone?
					View.VISIBLE : View.GONE);
		} else {
			mTimeZoneSection.setVisibility(View.GONE);
		}
	}
	
	// These only come into play when resuming calendar activity.
	private final BroadcastReceiver mHandleRefreshReceiver = new BroadcastReceiver() {
		@Override
    	public void onReceive(Context context, Intent intent) {
    	   	refreshView();
    	}
	};
	/**
	 * The toast names the new system zone, then the view is redrawn. Whether summer time applies
	 * is judged in the viewing zone, not the new zone.
	 */
	private final BroadcastReceiver mHandleTimeZoneChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String timeZoneId = intent.getStringExtra("time-zone");
			final TimeZone tz = TimeZone.getTimeZone(timeZoneId);
			final boolean inDaylightSavings = viewingTimeZone.inDaylightTime(new Date());
			final String timeZoneRef = tz.getDisplayName(inDaylightSavings, TimeZone.LONG);
			String s = SelreRoActivity.globalAppContext.getResources().getString(R.string.enteringTimeZone);
			Toast.makeText(thisCal, s
					+ " " + timeZoneRef, 
					Toast.LENGTH_SHORT).show();
			refreshView();
		}

	};

	private final BroadcastReceiver mHandleTimeTick = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The system sends this tick once a minute. Each tick updates the time indicator and
			// schedules queued RPCs.
			boolean doRefresh = checkIfTimeIndicatorNeedsRefreshing(context);
			if (adb != null)
				adb.sendQueuedRpcsWithinAFewMinutes();
			// The minute is read in the default zone, so the check for a new day runs on ticks at
			// :00 and :30. A redraw follows only when today's number in the viewing zone has
			// changed.
			final java.util.Calendar c = java.util.Calendar.getInstance();
			final int curMinutes = c.get(java.util.Calendar.MINUTE);
			if (curMinutes % 30 == 0) {
				final int todayNum = SelreRoDatabase.getToday(viewingTimeZone);
				if (todayNum != displayedTodayNum)
					doRefresh = true;
			}
			if (doRefresh)
				refreshView();
		}
	};

	/**
	 * The same intent, with its id and dayNum extras, is sent on to CalEventView.
	 * MainActivity.VIEW_EVENT routes the result in onActivityResultLow.
	 */
	private final BroadcastReceiver mHandleViewReceiver = new BroadcastReceiver() {
		@Override
    	public void onReceive(Context context, Intent intent) {
    		final Bundle extras = intent.getExtras();
    		extras.getString("id");
    		extras.getInt("dayNum");
    		intent.setClass(context, CalEventView.class);
    		thisCal.startActivityForResult(intent, MainActivity.VIEW_EVENT);	// will automatically reference their current day
    	}
    };
    
	/**
	 * The same intent is sent on to CalEventEdit with MainActivity.EDIT_EVENT, including the
	 * NULL_ID new-event requests from the add button.
	 */
	private final BroadcastReceiver mHandleEditReceiver = new BroadcastReceiver() {
		@Override
    	public void onReceive(Context context, Intent intent) {
    		final Bundle extras = intent.getExtras();
    		extras.getString("id");
    		extras.getInt("dayNum");
    		intent.setClass(context, CalEventEdit.class);
    		thisCal.startActivityForResult(intent, MainActivity.EDIT_EVENT);	// will automatically reference their current day
    	}
    };
	private static ViewPager dayFragmentPager;
	private static DayFragmentPagerAdapter dayFragmentPagerAdapter = null;
	public static CalEventListAdapter mCalEventListAdapter = null;

	private static CalMonthTableAdapter mMonthTableAdapter = null;
    
	private static RadioGroup mCalView;
	private static ListView mEventList;
	private static LinearLayout mMonthView;
	private static EditText mSearch;
	private static Button mCancelSearch;
	private static Button mTodayButton;
	private static ImageButton mNewButton;
	
	/**
	 * Boxed so that null can mean no day chosen yet; switchView then uses today.
	 */
	public static Integer curDayNum = null;
	
	private static GestureDetector viewGestureDetector;
	private static Button mReloadButton;

	/**
	 * Fragments can ask for the adapter after resetVars has cleared it. It is rebuilt on the
	 * registered Calendar's fragment manager, or null is returned and an error logged.
	 */
	public static DayFragmentPagerAdapter getDayFragmentPagerAdapter() {
		if (dayFragmentPagerAdapter == null) {
			Log.w("Calendar", "Calendar doesn't have a DayFragmentPagerAdapter, attempting to recreate");
			final Calendar cal = SelreRoActivity.getCalendar();
			if (cal != null) {
				FragmentManager fm = cal.getSupportFragmentManager();
				dayFragmentPagerAdapter = new DayFragmentPagerAdapter(fm);
			} else {
				SelreRoDatabase.e("DayPager",
						"Calendar unable to create DayFragmentPagerAdapter as SelreRoActivity is unaware of Calendar");
			}
		}
		return dayFragmentPagerAdapter;
	}

	@Override
	public void hideTitleBarIfNeeded(boolean loggedOut) {
		// The loggedOut argument is ignored; the title bar is always handled as though logged in.
		hideTitleBarLow(false);
	}
	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

}
