package com.selrero.airsetlib;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalEventEdit extends CalEventBase {

	int startYear;
	int startMonth;
	int startDay;
	int startDow;

	Integer startMinute;
	String startDowRef, startTimeRef, startDateRef;
	
	int endYear;
	int endMonth;
	int endDay;
	int endDow;

	Integer endMinute;
	String endDowRef, endTimeRef, endDateRef;
	Integer durMinute;
	
	/**
	 * Integer.MIN_VALUE marks the day as not yet set. It is the fallback start day for repeat
	 * descriptions.
	 */
	int dayNum = Integer.MIN_VALUE;
	String	editingTimeZoneId = null;
	TimeZone eventTimeZone;
	String timeZoneRef = "";
	
	int repType = 0;
	int repInterval = 0; 
	int repInstance = 0;
	int repDayofWeekMask = 0;
	int repUntilDay = 0;
	int repStartDay = 0;
	
	
	private void updateStartTime(int h, int m, boolean checkanother) {
		// save given h, m as Start
		
		Calendar c = CalendarPool.getNuetralCalendar();
		c.set(Calendar.YEAR, startYear);
		c.set(Calendar.MONTH, startMonth);
		c.set(Calendar.DAY_OF_MONTH, startDay);
		
 		int old_startDay = startDay;
		
		// The value may fall outside 0..1439. The loops below fold it into one day and shift the
		// date. For example, h=-1, m=30 gives -30, which becomes 1410 on the previous day.
		startMinute = h * 60 + m;
		
		// normalize the start minute into the day, shifting the date as needed
		
		while (startMinute < 0) {
			startMinute += 1440;
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		
		while (startMinute >= 1440) {
			startMinute -= 1440;
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		

    	int[] st = retrieveTimeInfo(startMinute);
		
		c.set(Calendar.HOUR_OF_DAY, st[0]);
		c.set(Calendar.MINUTE, st[1]);
		c.set(Calendar.SECOND, 0);
		
		startYear = c.get(Calendar.YEAR);
		startMonth = c.get(Calendar.MONTH);
		startDay = c.get(Calendar.DAY_OF_MONTH);
		
		
		if (old_startDay != startDay) {
	    
			startDow = c.get(Calendar.DAY_OF_WEEK);
			startDowRef = CalUtils.weekdayNamesShort[startDow -1];
			startDateRef = genDateRef(startMonth, startDay, startYear, startDowRef);
			
			TextView startDateV = (TextView) findViewById(R.id.startDate);
			if (startDateV != null) 
				startDateV.setText(startDateRef);
			
		}
		
		startTimeRef = CalUtils.formatTime(startMinute, this);

		TextView startTimeV = (TextView) findViewById(R.id.startTime);
		if (startTimeV != null) {
			if (Var.notEmpty(startTimeRef)) {
				startTimeV.setVisibility(View.VISIBLE);
				startTimeV.setText(startTimeRef);			
			} else startTimeV.setVisibility(View.GONE);
		}
		
		if (durMinute != null) {
			
			// Updates also end date and fields if valid duration already exists... 

			endYear = startYear;
			endMonth = startMonth;
			endDay = startDay;
			
			// normalize the duration so that the end follows the new start
			
			if (durMinute < 0) {
				if (startMinute + durMinute < 0) {
					durMinute += 1440;
				} else endDay ++;
			}
			
			else if (1440 - startMinute < durMinute) {
				durMinute -= 1440;
				endDay ++;
			}
			
			endMinute = startMinute + durMinute;
			
			int[] et = retrieveTimeInfo(endMinute);
			
			// The time is set before the date and with checkanother false, so the end does not
			// call back into the start check and recurse. updateEndTime also overwrites durMinute.
			updateEndTime(et[0], et[1], false);
			
			updateEndDate(endYear, endMonth, endDay, false);
		}


		// Internal callers pass false so the start and end checks do not trigger each other
		// endlessly.
		if (checkanother) {
			
			// then ensure start event is still earlier than the end event, end it up later if necessary
			
			checkEndTimeValidity();
		}

		updateTimeZone(TimeZone.getTimeZone(editingTimeZoneId));
		
		storeTempStartDates();

    	CalendarPool.release(c);
	}
	
	
	
	/**
	 * User edits of the end check the start, and may move it.
	 */
	private void updateEndTime(int h, int m) {
		
		updateEndTime(h, m, true);
		
	}
	
	
	private void updateEndTime(int h, int m, boolean checkanother) {
		
		Calendar c = CalendarPool.getNuetralCalendar();
		c.set(Calendar.YEAR, endYear);
		c.set(Calendar.MONTH, endMonth);
		c.set(Calendar.DAY_OF_MONTH, endDay);
				
 		int old_endDay = endDay;
		
		int changedDays = 0;
		
		// Same folding as for the start: 1500 becomes 60 on the next day.
		endMinute = h * 60 + m;
				
		while (endMinute >= 1440) {
			endMinute -= 1440;
			c.add(Calendar.DAY_OF_MONTH, 1);
			changedDays++;
		}
		
		while (endMinute < 0) {
			endMinute += 1440;
			c.add(Calendar.DAY_OF_MONTH, -1);
			changedDays--;
			
		}
		
		int[] et = retrieveTimeInfo(endMinute);
		
		c.set(Calendar.HOUR_OF_DAY, et[0]);
		c.set(Calendar.MINUTE, et[1]);
		c.set(Calendar.SECOND, 0);
		
		endYear = c.get(Calendar.YEAR);
		endMonth = c.get(Calendar.MONTH);
		endDay = c.get(Calendar.DAY_OF_MONTH);


		if (old_endDay != endDay) {
			endDow = c.get(Calendar.DAY_OF_WEEK);
			endDowRef = CalUtils.weekdayNamesShort[endDow -1];
			endDateRef = genDateRef(endMonth, endDay, endYear, endDowRef);
			
			TextView endDateV = (TextView) findViewById(R.id.endDate);
			if (endDateV != null) 
				endDateV.setText(endDateRef);
			
		}
		
		
		endTimeRef = CalUtils.formatTime(endMinute, this);		
		
		TextView endTimeV = (TextView) findViewById(R.id.endTime);
		if (endTimeV != null) {
			if (Var.notEmpty(endTimeRef)) {
				endTimeV.setVisibility(View.VISIBLE);
				endTimeV.setText(endTimeRef);			
			} else {
				endTimeV.setVisibility(View.GONE);
			}
			
		}
		
		
		if (checkanother) {
			
			// then ensure start event is still earlier than the end event, shift it earlier if necessary
			
			checkStartTimeValidity();
		}
		
		// This ignores the dates, so it is negative whenever the end time of day is earlier than
		// the start time of day.
		durMinute = endMinute - startMinute;
		
		
		storeTempEndDates();

    	CalendarPool.release(c);
		
	}
	
	
	private void checkStartTimeValidity() {
		
		checkAnotherTimeValidity(false);
	}
	
	
	private void checkEndTimeValidity() {
		
		checkAnotherTimeValidity(true);	
	}

	
	private void checkAnotherTimeValidity(boolean updEnd) {

		// ensure start is not after end; moves the end (updEnd) or the start otherwise
		
		Calendar sc = CalendarPool.getNuetralCalendar();
		sc.set(Calendar.YEAR, startYear);
		sc.set(Calendar.MONTH, startMonth);
		sc.set(Calendar.DAY_OF_MONTH, startDay);
		
		int[] st = retrieveTimeInfo(startMinute);
		
		sc.set(Calendar.HOUR_OF_DAY, st[0]);
		sc.set(Calendar.MINUTE, st[1]);
		sc.set(Calendar.SECOND, 0);
		// Seconds and milliseconds are cleared on both calendars, so after() compares only down to
		// the minute.
		sc.set(Calendar.MILLISECOND, 0);
		
		
		Calendar ec = CalendarPool.getNuetralCalendar();
		ec.set(Calendar.YEAR, endYear);
		ec.set(Calendar.MONTH, endMonth);
		ec.set(Calendar.DAY_OF_MONTH, endDay);
		
		int[] et = retrieveTimeInfo(endMinute);
		
		ec.set(Calendar.HOUR_OF_DAY, et[0]);
		ec.set(Calendar.MINUTE, et[1]);
		ec.set(Calendar.SECOND, 0);		
		ec.set(Calendar.MILLISECOND, 0);
		
		if (sc.after(ec)) {
			if (updEnd) {
				
				// The end takes the start's time of day, and the date is then pushed forward until
				// it is not before the start.
				updateEndTime(st[0], st[1], false);
				
				checkEndDateValidityAnotherTime();
				
			} else {
				// A zero duration makes updateStartTime copy the new start into the end, so both
				// land on the same instant.
				durMinute = 0;
				
				startYear = endYear;
				startMonth = endMonth;
				startDay = endDay;
				
				updateStartTime(et[0], et[1], false);
				
				checkStartDateValidityAnotherTime();
			}
			
		}
		
    	CalendarPool.release(sc, ec);
	}
	
	
	private void checkStartDateValidityAnotherTime() {
		checkAnotherDateValidityAnotherTime(false);
	}
	

	private void checkEndDateValidityAnotherTime() {
		checkAnotherDateValidityAnotherTime(true);
	}
	
	
	private void checkAnotherDateValidityAnotherTime(boolean updEnd) {
	    
		Calendar sc = CalendarPool.getNuetralCalendar();
		sc.set(Calendar.YEAR, startYear);
		sc.set(Calendar.MONTH, startMonth);
		sc.set(Calendar.DAY_OF_MONTH, startDay);
		
		int[] st = retrieveTimeInfo(startMinute);
		
		sc.set(Calendar.HOUR_OF_DAY, st[0]);
		sc.set(Calendar.MINUTE, st[1]);
		sc.set(Calendar.SECOND, 0);
		sc.set(Calendar.MILLISECOND, 0);
		
		
		Calendar ec = CalendarPool.getNuetralCalendar();
		ec.set(Calendar.YEAR, endYear);
		ec.set(Calendar.MONTH, endMonth);
		ec.set(Calendar.DAY_OF_MONTH, endDay);
		
		int[] et = retrieveTimeInfo(endMinute);
		
		ec.set(Calendar.HOUR_OF_DAY, et[0]);
		ec.set(Calendar.MINUTE, et[1]);
		ec.set(Calendar.SECOND, 0);		
		ec.set(Calendar.MILLISECOND, 0);
		
		

		// Moves one side by whole days until start is no longer after end. The loop ends because
		// the gap shrinks by a day on each pass.
		while (sc.after(ec)) {
			
			if (updEnd) {
				ec.add(Calendar.DATE, 1);
				
			} else {
				sc.add(Calendar.DATE, -1);
			}
		} 
		
		if (updEnd) {

			updateEndDate(ec.get(Calendar.YEAR), ec.get(Calendar.MONTH), ec.get(Calendar.DATE), false);
		} else {

			updateStartDate(sc.get(Calendar.YEAR), sc.get(Calendar.MONTH), sc.get(Calendar.DATE), false);
		}
		
    	CalendarPool.release(sc, ec);
	}
	
	
	
	/**
	 * A null time yields {0, 0}, which is midnight. Callers pass values that are already folded
	 * into 0..1439, so the parts are never negative.
	 */
	private int[] retrieveTimeInfo(Integer timeVal) {
		
		// will return all initial values IFF timeVal = null
		
		int[] retv = new int[2];
		
		if (timeVal != null) {
			
			retv[0] = timeVal.intValue() / 60; 			// h
			retv[1] = timeVal.intValue() % 60 ;			// m
		}
				
		return retv;
	}
	

	private void storeTempStartDates() {
		
		// An int array cannot hold null, so Integer.MIN_VALUE stands for an unset minute. Reading
		// it back turns it into null again.
		int startMinuteInt = startMinute != null ? startMinute : Integer.MIN_VALUE; 
		int durMinuteInt = durMinute != null ? durMinute : Integer.MIN_VALUE; 

		
		// The order and count of these six values must match retrieveTempStartDates, which rejects
		// any array whose length is not 6.
		int[] storingvals = {startYear, startMonth, startDay, startMinuteInt, startDow, durMinuteInt};					

		storeTempDates("stDate", storingvals);
	}
	
	
	private boolean retrieveTempStartDates() {
		
		boolean retv = false;
		
		int[] vals = retrieveTempDates("stDate");
				
		if (vals != null && vals.length == 6) {
			
			startYear = vals[0];
			startMonth = vals[1];
			startDay = vals[2];
			startMinute = vals[3] > Integer.MIN_VALUE ? vals[3] : null;
			startDow = vals[4];
			// durMinute is saved under both keys, so whichever of the two retrieves runs last sets
			// its value.
			durMinute = vals[5] > Integer.MIN_VALUE ? vals[5] : null;
						
			retv = true;
		}
				
		return retv;
	}
	 
	
	private void storeTempEndDates() {
		
		int endMinuteInt = endMinute != null ? endMinute : Integer.MIN_VALUE; 
		int durMinuteInt = durMinute != null ? durMinute : Integer.MIN_VALUE;

		

		int[] storingvals = {endYear, endMonth, endDay, endMinuteInt, endDow, durMinuteInt};					

		storeTempDates("endDate", storingvals);
	}
	
	
	private boolean retrieveTempEndDates() {

		boolean retv = false;

		int[] vals = retrieveTempDates("endDate");
		
		if (vals != null && vals.length == 6) {
			
			endYear = vals[0];
			endMonth = vals[1];
			endDay = vals[2];
			endMinute = vals[3] > Integer.MIN_VALUE ? vals[3] : null;
			endDow = vals[4];
			durMinute = vals[5] > Integer.MIN_VALUE ? vals[5] : null;
			
			retv = true;
		}

		return retv;
	}

	
	private void storeTempTimeZone() {
		
		String[] storingvals = {editingTimeZoneId};

		storeTempTimeZone("tZone", storingvals);
	}
	
	private boolean retrieveTempTimeZone() {

		boolean retv = false;

		String[] vals = retrieveTempTimeZone("tZone");
		
		if (vals != null && vals.length == 1) {

			editingTimeZoneId = vals[0];
			
			retv = true;
		}

		return retv;
	}
	
	

	private void storeTempDates(String key, int[] vals) {

		// The activity's intent is used as scratch storage; updateStartRefs and updateEndRefs read
		// the same keys back.
		Intent i = getIntent();														// always obtain the latest intent...

		i.putExtra(key, vals);		
	}
	
	
	private int[] retrieveTempDates(String key) {
		
		Intent i = getIntent();
		int[] vals = i.getIntArrayExtra(key);

		return vals;
	}

	
	private void storeTempTimeZone(String key, String[] vals) {

		Intent i = getIntent();														// always obtain the latest intent...

		i.putExtra(key, vals);		
	}
	
	
	private String[] retrieveTempTimeZone(String key) {
		
		Intent i = getIntent();
		String[] vals = i.getStringArrayExtra(key);

		return vals;
	}

	
	private void updateStartRefs() {

		boolean hasstored = retrieveTempStartDates();
		
		if (hasstored) {
			
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so index 0 holds Sunday's name.
			startDowRef = CalUtils.weekdayNamesShort[startDow -1];
			startDateRef = genDateRef(startMonth, startDay, startYear, startDowRef);
				
			TextView startDateV = (TextView) findViewById(R.id.startDate);
			
			if (startDateV != null) 
				startDateV.setText(startDateRef);
			
			if (startMinute != null) {
				startTimeRef = CalUtils.formatTime(startMinute, this);

				LinearLayout timeZoneLL = (LinearLayout) findViewById(R.id.timezoneSection);
				TextView startTimeV = (TextView) findViewById(R.id.startTime);
				
				if (startTimeV != null) {
					if (Var.notEmpty(startTimeRef)) {
						startTimeV.setVisibility(View.VISIBLE);
						startTimeV.setText(startTimeRef);			
						
						timeZoneLL.setVisibility(eventTimeZone == null ? View.GONE 
												: View.VISIBLE);
						
					} else {
						startTimeV.setVisibility(View.GONE);
						timeZoneLL.setVisibility(View.GONE);
					}
				}
			}
			
			
			updateTimeZoneRefs();
			
		}
		
	}

	
	private void updateEndRefs() {

		boolean hasstored = retrieveTempEndDates();
		
		if (hasstored) {
			
			endDowRef = CalUtils.weekdayNamesShort[endDow -1];
			endDateRef = genDateRef(endMonth, endDay, endYear, endDowRef);
				
			TextView endDateV = (TextView) findViewById(R.id.endDate);
			if (endDateV != null) 
				endDateV.setText(endDateRef);
			
			if (endMinute != null) {
				endTimeRef = CalUtils.formatTime(endMinute, this);
					
				TextView endTimeV = (TextView) findViewById(R.id.endTime);
				if (endTimeV != null) {
					if (Var.notEmpty(endTimeRef)) {
						endTimeV.setVisibility(View.VISIBLE);
						endTimeV.setText(endTimeRef);			
					} else {
						endTimeV.setVisibility(View.GONE);
					}
				}
			}				
		}
		
	}


	private void updateTimeZone(TimeZone tz) {

		editingTimeZoneId = tz.getID();

		Date d = new Date();
		
		timeZoneRef = getTimeZoneRef(editingTimeZoneId, getOccStartTime());
		
		updateTimeZoneRefUILow();
		
		storeTempTimeZone();
	}

	
	private void updateTimeZoneRefs() {
		boolean hasstored = retrieveTempTimeZone();
		
		if (hasstored) {
			
			timeZoneRef = getTimeZoneRef(editingTimeZoneId, getOccStartTime());
			
			updateTimeZoneRefUILow();
		}
				
	}


	private void updateTimeZoneRefUILow() {

		LinearLayout timeZoneLL = (LinearLayout) findViewById(R.id.timezoneSection);
		TextView timeZoneV = (TextView) findViewById(R.id.timeZone);
		// The time zone row shows only for a timed start on an event that has a time zone.
		timeZoneLL.setVisibility(startMinute != null && startTimeRef != null && eventTimeZone != null ?
													View.VISIBLE : View.GONE);
		
		timeZoneV.setText(timeZoneRef);
		
	}
	

	public int getDayNum() {		
				
		return CalUtils.getDayNumFromDate(getOccStartTime(), eventTimeZone);
	}

	
	// start of the occurrence in the editing time zone; untimed events use minute 690 of the day
	
	private Date getOccStartTime() {
		TimeZone editingTimeZone = TimeZone.getTimeZone(editingTimeZoneId);

    	int editingDayNum = CalUtils.getDayNum(startYear, startMonth, startDay);
		Date occStartTime = startMinute != null ? CalUtils.getTime(editingDayNum, startMinute, editingTimeZone)
												: CalUtils.getTime(editingDayNum, 690, editingTimeZone);
		return occStartTime;
	}
	
	
	private static String getTimeZoneRef(String editingTimeZoneId, Date d) {

		TimeZone tz = TimeZone.getTimeZone(editingTimeZoneId);
		
		// The long name follows daylight saving at the given instant, so the same zone can show
		// its summer or its standard name.
		boolean inDaylightSavings = tz.inDaylightTime(d);

		String timeZoneRef = tz.getDisplayName(inDaylightSavings, TimeZone.LONG);
		
		return timeZoneRef;
	}

	
	private void getRepeatDetails(Intent data) {
	

		repType = data.getIntExtra("rType", 0);
		// With no extra, the interval defaults to 1 and every other field defaults to 0.
		repInterval = data.getIntExtra("rInterval", 1);
		repInstance = data.getIntExtra("rInstance", 0);
		repDayofWeekMask = data.getIntExtra("rDayofWeekMask", 0);
		repUntilDay = data.getIntExtra("rUntilDay", 0);		
		
		updateRepeatRef();
		
		updateBackButtonLabel();
		
	}
	
	
	private void updateRepeatRef() {

		TextView tV = (TextView)findViewById(R.id.repeatsView);
		
		// When repType is 0 or below, the first entry of the repeats label array is shown.
		if (tV != null) tV.setText(repType > 0 ? getRepeatDescriptionRef(false) : getResources().getStringArray(R.array.EventsTable_S_LABEL_REPEATS)[0]);
	}	
	

	private String getRepeatDescriptionRef(boolean shortref) {

		String pluralInterval = "";
		int theTemplates[] = null;
		

		int rDoW = repDayofWeekMask;
		
		int dow = 0;
		String allDow = "";
		
		// 127: every day, 62: weekdays, 65: weekend days
		if (rDoW == 127) {
			allDow = getString(R.string.EventsTable_S_DESC_DAY);
		} else if (rDoW == 62) {
			allDow = getString(R.string.EventsTable_S_DESC_WEEKDAY);
		} else if (rDoW == 65) {
			allDow = getString(R.string.EventsTable_S_DESC_WEEKEND_DAY);

		} else {
		
			while(rDoW != 0) {
				
				if ((rDoW & 1) != 0) {
										
					if (allDow != "") {
						
						// rDoW == 1 means this is the highest set bit, so the last name is joined
						// with "and". For example, mask 10 gives names[1] and names[3].
						if (rDoW ==1) {
							allDow += " and " + CalUtils.weekdayNames[dow];
						
						} else {
							allDow += ", " + CalUtils.weekdayNames[dow];							
						}
					} else {
						allDow = CalUtils.weekdayNames[dow];
					}
				}
				
				rDoW = rDoW >> 1;
				dow += 1;
				
			}
		}
		
		switch (repType) {
			case 0: 
				// none
				return "";
				
			case 1: 
				// daily
				
				pluralInterval = CalUtils.everyRthString(context, repInterval, getString(R.string.EventsTable_S_DESC_DAY), getString(R.string.EventsTable_S_DESC_DAYS));
			
				theTemplates = new int[]{R.string.EventsTable_S_RDAILY_FOREVER_DESC, R.string.EventsTable_S_RDAILY_DESC};
				
				break;

			case 2: 
				// weekly 
	
				pluralInterval = CalUtils.everyRthString(context, repInterval, getString(R.string.EventsTable_S_DESC_WEEK), getString(R.string.EventsTable_S_DESC_WEEKS));
				
				theTemplates = new int[]{R.string.EventsTable_S_RWEEKLY_FOREVER_DESC, R.string.EventsTable_S_RWEEKLY_DESC};
				
				break;
			
			case 3: 
				// day of month

				if (repInterval == 1) return getResources().getStringArray(R.array.EventsTable_S_LABEL_REPEATS)[7];
				
				pluralInterval = CalUtils.everyRthString(context, repInterval, getString(R.string.EventsTable_S_DESC_MONTH), getString(R.string.EventsTable_S_DESC_MONTHS));
			
				theTemplates = new int[]{R.string.EventsTable_S_RMONTH_DATE_FOREVER_DESC, 	R.string.EventsTable_S_RMONTH_DATE_DESC};
				
				break;
			
			case 4: 
				// first Monday etc
	
				pluralInterval = CalUtils.everyRthString(context, repInterval, getString(R.string.EventsTable_S_DESC_MONTH), getString(R.string.EventsTable_S_DESC_MONTHS));
	
				theTemplates = new int[]{R.string.EventsTable_S_RMONTH_NTH_DAY_OF_WEEK_FOREVER_DESC, R.string.EventsTable_S_RMONTH_NTH_DAY_OF_WEEK_DESC};
				
				break;
			
			case 5: 
				// day of year

				if (repInterval == 1) return getResources().getStringArray(R.array.EventsTable_S_LABEL_REPEATS)[8];
				
				pluralInterval = CalUtils.everyRthString(context, repInterval, getString(R.string.EventsTable_S_DESC_YEAR), getString(R.string.EventsTable_S_DESC_YEARS));
	
				theTemplates = new int[]{R.string.EventsTable_S_RYEAR_DATE_FOREVER_DESC, 		R.string.EventsTable_S_RYEAR_DATE_DESC};
				
				break;
			
			case 6: 
				// first monday etc

				pluralInterval = CalUtils.everyRthString(context, repInterval, getString(R.string.EventsTable_S_DESC_YEAR), getString(R.string.EventsTable_S_DESC_YEARS));

				
				theTemplates = new int[]{R.string.EventsTable_S_RYEAR_MONTH_NTH_DAY_OF_WEEK_FOREVER_DESC, R.string.EventsTable_S_RYEAR_MONTH_NTH_DAY_OF_WEEK_DESC};
				
				break;
			
				
			case -2: 
				// custom occurrences
				return "Not Implemented: Custom Occurrences";
	
				
		}	
		
		// An unset start day falls back to dayNum and then keeps that value on later calls.
		if (repStartDay == 0)  repStartDay = dayNum;
		
		String theString = null;
		
		if (theTemplates != null) {
			// Day numbers are read in GMT, so the month and date are not shifted by the device
			// zone.
			Calendar gmtC = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

			gmtC.setTime(CalUtils.fromDayNumber(repStartDay));
			String formattedStart = CalUtils.getMonthShortDateYear(gmtC);
			
			String theMonth = CalUtils.monthNames[gmtC.get(Calendar.MONTH)];
			String dayOfMonth = CalUtils.daysOfMonth[gmtC.get(Calendar.DATE) - 1];
			String nthInstance = CalUtils.rthWeekString(context, repInstance);

			String formattedRUntil = null;
			
			if (repUntilDay != 0) {
				gmtC.setTime(CalUtils.fromDayNumber(repUntilDay));
				formattedRUntil = CalUtils.getMonthShortDateYear(gmtC);
			}	
			
			// second template is used when an until day is set
			
			int template = theTemplates[repUntilDay != 0 ? 1 : 0];
	
			// The template placeholders refer to these arguments by position. formattedRUntil
			// stays null unless an until day is set.
			String[] args = {pluralInterval, allDow, nthInstance, theMonth, dayOfMonth, formattedStart, formattedRUntil};
	
			theString = getString(template, args);
		}
				
		// This is null for any repType that has no case above.
		return theString;

	}

}
