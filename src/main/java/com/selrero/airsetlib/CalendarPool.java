/*
 * Reuses Calendar objects per time zone: getInstance pops a pooled calendar for the zone,
 * resetting it to the current time, or creates a new one, and release pushes calendars back, up to
 * the size limit per zone. Both methods synchronize on the class. A calendar must not be used
 * after release, since a later getInstance may hand out the same object.
 */
package com.selrero.airsetlib;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Stack;
import java.util.TimeZone;

/**
 * This class provides a pool of Calendar objects to be reused.  Might save some object creation overhead.
 */
public class CalendarPool {
	// Don't keep more than this many calendars in the pool for each timezone.  Prevents over-utilization.
	private static final int LARGEST_POOL_SIZE = 1024;
	/**
	 * Keyed by TimeZone equality; release files a calendar under its current zone, so one whose
	 * zone was changed joins that zone's stack.
	 */
	private static HashMap<TimeZone, Stack<Calendar>> pool = new HashMap<TimeZone, Stack<Calendar>>();
	
	private CalendarPool() { } // Do not construct.  Use static methods.
	
	public synchronized static Calendar getInstance(TimeZone tz) {
		if (tz == null) {
			tz = TimeZone.getDefault();
		}
		Calendar result;
		Stack<Calendar> st = pool.get(tz);
		if ( (st == null) || st.empty() ) {
			result = Calendar.getInstance(tz);
		} else {
			result = st.pop();
			// Only the instant is reset; settings such as first day of week or leniency changed by
			// an earlier user carry over.
			result.setTimeInMillis(System.currentTimeMillis());
		}
		return result;
	}
	
	/** Gets a Calendar initialized to GMT time zone */
	public static Calendar getNuetralCalendar() {
		TimeZone tz = TimeZone.getTimeZone("GMT");
		return getInstance(tz);
	}
	
	/** Gets a Calendar initialized to GMT time zone and set to the given day number. */
	public static Calendar getNuetralCalendar(int dayNum) {
		Calendar c = getNuetralCalendar();
		CalUtils.setNuetralCalendarDayNum(c, dayNum);
		return c;
	}
	
	public static Calendar getInstance() {
		return getInstance(null);
	}
	
	/** After calling one of the getInstance() methods in this package, you should then call release() to
	 * make the Calendars available to be reused. */
	public static synchronized void release(Calendar... calendars) {
		for (Calendar c : calendars) {
			if (c != null) {
				TimeZone tz = c.getTimeZone();
				Stack<Calendar> st = pool.get(tz);
				if (st == null) {
					st = new Stack<Calendar>();
					pool.put(tz, st);
				}
				// When the pool for this timezone is full, the calendar is not kept
				if (st.size() < LARGEST_POOL_SIZE) {
					st.push(c);
				}
			}
		}
	}
}
