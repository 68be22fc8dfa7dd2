/*
 * Enumerates the occurrences of one event row read from a Cursor, moving a day-level Calendar
 * forward from a few days before a given date. The constructor reads the event's start, length,
 * time zone and recurrence columns. Each hasNext call advances that Calendar by one day and, for a
 * recurring row, moves it onto the next matching date for the recurrence type, optionally skipping
 * dates listed as deleted. next then pairs the cursor with a start time built from that date and
 * the event's time of day, so hasNext must run before each next: two next calls in a row give the
 * same start, which ends the iteration. An exception in the constructor, or a repeated start time,
 * sets the cursor to null, after which hasNext is false and next returns null.
 */
package com.selrero.airsetlib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class CalEventIterator implements Iterator {
	private final static String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Durations from the cursor are in minutes; for untimed events a full day of minutes is
	 * subtracted before the length is used.
	 */
	private static final int MINUTES_IN_DAY = 24 * 60;
	private static final long MINUTE_IN_MILLIS = 60 * 1000;
	private static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
	private Cursor cursor;
	private TimeZone eventTimeZone;
	private Date startTime;
	private int duration;
	private boolean isUntimed;
	private Calendar eventStartCal;
	private Calendar eventEndCal;
	/**
	 * The moving position of the iteration: hasNext and the find and on helpers move and test it,
	 * and next reads its date.
	 */
	private Calendar cal;
	private Calendar seriesEndCal;
	private int recurrenceType;
	private boolean isRecurring;
	private int rInterval;
	/**
	 * Which instance of the weekday within the month, clamped to 1..5 in the constructor, where 5
	 * means the last.
	 */
	private int rInstance;
	/**
	 * Bit n-1 stands for Calendar day-of-week n, so Sunday is 0x01 and Saturday 0x40; 0x22 selects
	 * Monday and Friday.
	 */
	private int rDayOfWeekMask;
	private boolean excludeDeleteExceptions;
	/**
	 * Dates in yyyy-MM-dd form are searched for anywhere in this string; a null column becomes
	 * empty, which matches no date.
	 */
	private String deleteExceptions;
	/**
	 * Start in milliseconds of the last returned occurrence, seeded with CalUtils.getStartOfTime()
	 * so the first occurrence is not taken for a repeat.
	 */
	private long lastEventStamp;
	private SQLiteDatabase db;

	/**
	 * All reads happen inside one try, so if any column lookup or CalEvent call throws, the
	 * iterator keeps a null cursor and yields nothing.
	 */
	public CalEventIterator(SQLiteDatabase db, Cursor cursor, Date tooEarly,
			boolean excludeDeleteExceptions, TimeZone timeZoneForFloatingEvents) {
		try {
			this.db = db;
			this.cursor = cursor;
			eventTimeZone = CalEvent.getEventTimeZone(db, cursor);
			if (eventTimeZone == null)
				eventTimeZone = timeZoneForFloatingEvents;
			
			TimeZone tz = eventTimeZone;
			this.cal = Calendar.getInstance(tz);
			this.cal.setTime(tooEarly);

			// Start the iteration at 11:30am.
			this.cal.set(Calendar.HOUR_OF_DAY, 11);
			this.cal.set(Calendar.MINUTE, 30);

			// startTime, duration and isUntimed must be set before the three calendar helpers
			// below, which read them.
			this.startTime = CalEvent.getStartTime(db, cursor);
			duration = CalEvent.getDuration(db, cursor);

			isUntimed = CalEvent.getIsUntimed(cursor);

		this.eventStartCal = getStartCalendar(cursor, tz);
		this.eventEndCal = getEndCalendar(cursor, tz);
		this.seriesEndCal = getSeriesWorstCaseEndCalendar(cursor, tz);
			recurrenceType = cursor.getInt(cursor
					.getColumnIndexOrThrow("RType"));
			isRecurring = recurrenceType > 0;
			rInterval = cursor.getInt(cursor
					.getColumnIndexOrThrow("RInterval"));
			// A zero or negative interval becomes 1, so the modulo tests in the on and find
			// helpers never divide by zero.
			if (rInterval < 1)
				rInterval = 1;
			rInstance = cursor.getInt(cursor
					.getColumnIndexOrThrow("RInstance"));
			if (rInstance <= 0)
				rInstance = 1;
			if (rInstance > 5)
				rInstance = 5;
			rDayOfWeekMask = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("RDayOfWeekMask"));

			this.excludeDeleteExceptions = excludeDeleteExceptions;
			String deleteExceptions = cursor.getString(cursor
					.getColumnIndexOrThrow("DeleteExceptions"));
			if (deleteExceptions == null)
				deleteExceptions = "";
			this.deleteExceptions = deleteExceptions;

			// Step back by the event's length in days (plus one) so that
			// occurrences which start before the range but still overlap it
			// are found.
			int durDays = this.duration / MINUTES_IN_DAY;
			// For example a 2880-minute event gives durDays 2 and steps back 3 days; with the two
			// below, cal sits 5 days before tooEarly, and the first hasNext checks 4 days before
			// it.
			this.cal.add(Calendar.DATE, (durDays + 1) * -1);

			// Step back two more days as a margin for DST shifts.
			this.cal.add(Calendar.DATE, -2);

			this.lastEventStamp = CalUtils.getStartOfTime().getTime();
		} catch (Exception ex) {
			this.cursor = null;
			SelreRoDatabase.e("Calendar", "CalEventIterator ERROR ", ex);
		}
	}

	/**
	 * One result of next: the iterator's own Cursor reference, not a copy, and the start instant
	 * of this occurrence.
	 */
	public static class Occurrence {
		Cursor e;
		Date startTime;
	}

	public boolean hasNext() {
		if (cursor == null)
			return false;
		
		boolean debug = false;
		if (debug && cursor
				.getString(
						cursor
								.getColumnIndexOrThrow("Subject"))
				.startsWith("Circuit Class"))
			;

		boolean doesNextExist = true;

		// Step one day past the previously returned date, or past the start margin on the first
		// call, so a found occurrence is not found again.
		cal.add(Calendar.DATE, 1);

		if (!isRecurring) {
			// A single event yields at most once: cal lands on its start date if that date hasn't
			// been passed, and the next call's day step puts cal beyond it.
			if (compareDates(cal, eventStartCal) <= 0) {
				cal.setTime(eventStartCal.getTime());
			} else {
				doesNextExist = false;
			}
		} else if (compareDates(cal, seriesEndCal) <= 0) {
			findOccurrence();
			// findOccurrence can jump forward by weeks, months or years, so the series end is
			// checked again afterwards.
			if (compareDates(cal, seriesEndCal) > 0) {
				doesNextExist = false;
			}
		} else {
			doesNextExist = false;
		}

		return doesNextExist;
	}

	public Occurrence next() {
		Occurrence occToReturn;

		if (cursor == null) {
			occToReturn = null;
		} else {
			// A single event keeps its stored start instant; a recurring one combines cal's date
			// with the event's time of day.
			if (!isRecurring) {
				occToReturn = new Occurrence();
				occToReturn.e = cursor;
				occToReturn.startTime = startTime;
			} else {
				Date timestamp = cal.getTime();
				occToReturn = toOccurrenceCommon(cursor, timestamp, eventTimeZone);
			}

			// Don't return the same event twice
			long curTime = occToReturn.startTime.getTime();
			// An unchanged start means the date did not move, as when next is called twice without
			// hasNext; the iterator then stops by dropping the cursor and returns null.
			if (curTime == lastEventStamp) {
				String msg = SelreRoDatabase.getId(cursor) + " - " +
							 cursor.getString(cursor.getColumnIndexOrThrow("Subject")) +
							 ", " + occToReturn.startTime;
				Log.e("Calendar", "ERROR Returning the same event twice in CalEventIterator: " + msg);
				cursor = null;
				occToReturn = null;
			}
			lastEventStamp = curTime;
		}

		return occToReturn;
	}

	/**
	 * Takes d's year, month and day in tz and the hour, minute, second and millisecond of
	 * startTime read in the same zone: cal at 11:30 on some day and an event starting at 09:15
	 * give 09:15 on that day, then corrected if a DST change moves that hour.
	 */
	private Occurrence toOccurrenceCommon(Cursor cursor, Date d, TimeZone tz) {
		Occurrence occ = new Occurrence();
		int duration = this.duration;

		occ.e = cursor;

		if (isUntimed)
			duration -= MINUTES_IN_DAY;

		Calendar rCal = CalendarPool.getInstance(tz);
		Calendar rOCal = CalendarPool.getInstance(tz);
		rCal.setTime(startTime);
		rOCal.setTime(d);
		int startHourOfDay = rCal.get(Calendar.HOUR_OF_DAY);
		int startMinute = rCal.get(Calendar.MINUTE);
		rOCal.set(Calendar.HOUR_OF_DAY, startHourOfDay);
		rOCal.set(Calendar.MINUTE, startMinute);
		rOCal.set(Calendar.SECOND, rCal.get(Calendar.SECOND));
		rOCal.set(Calendar.MILLISECOND, rCal.get(Calendar.MILLISECOND));
		fixAnyDSTShiftOfStartTime(rOCal, startHourOfDay, startMinute);

		occ.startTime = rOCal.getTime();
		
		CalendarPool.release(rCal);
		CalendarPool.release(rOCal);
		return occ;
	}

	public void remove() {
		// Removal is not supported.
	}

	/**
	 * Each candidate whose date is listed as deleted is stepped past by one day and searched again
	 * until an unlisted date is found; that date may lie past the series end, which hasNext checks
	 * afterwards.
	 */
	private void findOccurrence() {
		if (excludeDeleteExceptions) {
			boolean keepGoing = true;
			while (keepGoing) {
				findOccurrenceWhetherOrNotDeleted();
				keepGoing = isDeleteException();
				if (keepGoing) {
					// Continue on to the next day and try again
					cal.add(Calendar.DATE, 1);
				}
			}
		} else {
			findOccurrenceWhetherOrNotDeleted();
		}
	}

	private boolean isDeleteException() {
		String testDay = CalUtils.dateFormat(cal.getTime(), eventTimeZone, DATE_FORMAT);
		return deleteExceptions.indexOf(testDay) >= 0;
	}

	/**
	 * Moves cal to the first occurrence date on or after it, keeping its time of day; a date
	 * before the series start goes straight to the start date, and a type outside 1 to 6 leaves
	 * cal unchanged.
	 */
	private void findOccurrenceWhetherOrNotDeleted() {
		if (isBeforeEventStart()) {
			setToEventStart();
		} else {
			switch (recurrenceType) {
			// Each case first asks whether cal is already on an occurrence, because the find
			// helpers assume it is not and can step a whole interval past a matching day.
			case 1:
				if (!onOccurrenceDaily())
					findOccurrenceDaily();
				break;
			case 2:
				if (!onOccurrenceWeekly())
					findOccurrenceWeekly();
				break;
			case 3:
				if (!onOccurrenceMonthDate())
					findOccurrenceMonthDate();
				break;
			case 4:
				if (!onOccurrenceMonthNthDayOfWeek())
					findOccurrenceMonthNthDayOfWeek();
				break;
			case 5:
				if (!onOccurrenceYearDate())
					findOccurrenceYearDate();
				break;
			case 6:
				if (!onOccurrenceYearMonthNthDayOfWeek())
					findOccurrenceYearMonthNthDayOfWeek();
				break;
			}
		}
	}

	// Daily

	private boolean onOccurrenceDaily() {
		long nDays = CalUtils.countDays(eventStartCal, cal);
		// Matches every rInterval-th day counted from the start date: with rInterval 3, days 0, 3,
		// 6 and so on.
		return nDays >= 0 && nDays % rInterval == 0;
	}

	private void findOccurrenceDaily() {
		// Note: onOccurrenceDaily returned false
		if (isBeforeEventStart()) {
			setToEventStart();
		} else {
			long nDays = CalUtils.countDays(eventStartCal, cal);
			// Days left to the next multiple of the interval: 4 days in with rInterval 3 gives 3 -
			// 1 = 2, landing on day 6.
			nDays = rInterval - nDays % rInterval;
			cal.add(Calendar.DATE, (int) nDays);
		}
	}

	// Weekly

	private boolean onOccurrenceWeekly() {
		boolean onIt = false;

		if (!isBeforeEventStart()) {
			// With an interval above 1, only every rInterval-th week from the start week
			// qualifies, and within it only days in the mask.
			if (rInterval > 1) {
				long nWeeks = CalUtils.countWeeks(eventStartCal, cal);
				if (nWeeks % rInterval != 0)
					return onIt;
			}

			onIt = isDayInWeekMask();
		}
		
		return onIt;
	}

	/**
	 * Only year, month and day are set, so cal keeps its own time of day.
	 */
	public void setToEventStart() {
		int eventYear = eventStartCal.get(Calendar.YEAR);
		int eventMonth = eventStartCal.get(Calendar.MONTH);
		int eventDate = eventStartCal.get(Calendar.DATE);
		cal.set(eventYear, eventMonth, eventDate);
	}

	private boolean isBeforeEventStart() {
		return CalUtils.countDays(eventStartCal, cal) < 0;
	}

	private void findOccurrenceWeekly() {
		if (isBeforeEventStart()) {
			setToEventStart();
		} else {
			int nWeeks = CalUtils.countWeeks(eventStartCal, cal);
			int weeksToSkip;
	
			if (nWeeks % rInterval != 0) {
				// Jump to the next qualifying week and start at that week's Sunday; week 3 with
				// rInterval 2 skips one week.
				weeksToSkip = rInterval - nWeeks % rInterval;
				cal.add(Calendar.DATE, weeksToSkip * 7);
				cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			}
	
			// If cal's day isn't selected, take the next selected day later in the same week; with
			// none left, move rInterval weeks on and try again from that week's Sunday, logging
			// when no day from Sunday to Saturday is selected.
			if (!isDayInWeekMask()) {
				int d = nextDayFromWeekMask();
				if (d != -1) {
					cal.set(Calendar.DAY_OF_WEEK, d);
				} else {
					// Go to the first possible day in the next applicable week
					cal.add(Calendar.DATE, rInterval * 7);
					cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					if (!isDayInWeekMask()) {
						d = nextDayFromWeekMask();
						if (d != -1) {
							cal.set(Calendar.DAY_OF_WEEK, d);
						} else {
							log("CalEventIterator: Failed to find next day for recurring weekly event #" + SelreRoDatabase.getId(cursor), cal);
						}
					}
				}
			}
		}
	}

	private boolean isDayInWeekMask() {
		return isDayInWeekMask(cal.get(Calendar.DAY_OF_WEEK));
	}

	private boolean isDayInWeekMask(int dow) {
		// Calendar numbers Sunday 1 to Saturday 7, so Sunday maps to 0x01 and Wednesday (4) to
		// 0x08.
		int mask = 1 << (dow - 1);
		return (rDayOfWeekMask & mask) != 0;
	}

	private static boolean isDayInWeekMask(Calendar c, int rDayOfWeekMask) {
		int mask = 1 << (c.get(Calendar.DAY_OF_WEEK) - 1);
		return (mask & rDayOfWeekMask) != 0;
	}

	private boolean anyDaysAfterInWeekMask() {
		return nextDayFromWeekMask() != -1;
	}

	/**
	 * Cases fall through, so from cal's day each later day up to Saturday is tried in order; cal's
	 * own day is never returned, and Saturday or no later selected day gives -1.
	 */
	private int nextDayFromWeekMask() {
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			if (isDayInWeekMask(Calendar.MONDAY))
				return Calendar.MONDAY;
		case Calendar.MONDAY:
			if (isDayInWeekMask(Calendar.TUESDAY))
				return Calendar.TUESDAY;
		case Calendar.TUESDAY:
			if (isDayInWeekMask(Calendar.WEDNESDAY))
				return Calendar.WEDNESDAY;
		case Calendar.WEDNESDAY:
			if (isDayInWeekMask(Calendar.THURSDAY))
				return Calendar.THURSDAY;
		case Calendar.THURSDAY:
			if (isDayInWeekMask(Calendar.FRIDAY))
				return Calendar.FRIDAY;
		case Calendar.FRIDAY:
			if (isDayInWeekMask(Calendar.SATURDAY))
				return Calendar.SATURDAY;
		}
		return -1;
	}

	/**
	 * Returns the day of the highest set bit: mask 0x04 empties after three shifts, day becomes 2,
	 * giving Tuesday; a mask of 0 gives Sunday. setNthDayOfWeek calls it only for one-day masks.
	 */
	private int dayFromWeekMask() {
		int[] dayArr = { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
				Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
				Calendar.SATURDAY };
		int dowMask = rDayOfWeekMask;
		int day = 0;
		while (dowMask > 0) {
			dowMask >>= 1;
			++day;
		}
		--day;
		if (day < 0 || day > dayArr.length)
			day = 0;
		return dayArr[day];
	}

	// Monthly

	private boolean onOccurrenceMonthDate() {
		boolean onOccurrence = false;

		if (!isBeforeEventStart()) {
			// Check for correct offset in months based on rInterval
			int nMonths = CalUtils.countMonths(eventStartCal, cal);
			if (nMonths % rInterval == 0)
				// Check for correct day-of-month
				if (cal.get(Calendar.DATE) == eventStartCal.get(Calendar.DATE))
					onOccurrence = true;
		}

		return onOccurrence;
	}

	private void findOccurrenceMonthDate() {
		// Note: onOccurrenceMonthDate returned false
		if (!isBeforeEventStart()) {
			int eventDay = eventStartCal.get(Calendar.DATE);

			// Check if we need to skip to next month based on rInterval
			int nMonths = CalUtils.countMonths(eventStartCal, cal);
			// An off-interval month jumps to the 1st of the next qualifying month; a qualifying
			// month whose day has passed jumps a full interval.
			if (nMonths % rInterval != 0) {
				cal.set(Calendar.DATE, 1);
				cal.add(Calendar.MONTH, rInterval - (nMonths % rInterval));
			} else if (cal.get(Calendar.DATE) > eventDay) {
				// If we accidentally skipped the day of the month,
				// we need to move to the next applicable month.
				cal.set(Calendar.DATE, 1);
				cal.add(Calendar.MONTH, rInterval);
			}
			
			// Now select the correct day of the month.
			cal.set(Calendar.DATE, 1);
			// Setting a day the month lacks rolls into the next month, and the loop sets the day
			// again there: the 31st in a 30-day month becomes the next month's 1st, then that
			// month's 31st.
			int maxIterations = 100; // simply an emergency safeguard (if
										// something goes wrong)
			do {
				if (cal.get(Calendar.DATE) == eventDay)
					break;
				cal.set(Calendar.DATE, eventDay);
			} while (--maxIterations >= 0);
		} else {
			setToEventStart();
		}
	}

	// Monthly Nth Day of Week

	private boolean onOccurrenceMonthNthDayOfWeek() {
		// The weekday test must precede isValidInstance, which only counts selected days and would
		// also accept an unselected day after the nth one.
		return !isBeforeEventStart() && isValidMonth() && isValidDayOfWeek()
				&& isValidInstance(cal, rInstance, rDayOfWeekMask);
	}

	private boolean isValidDayOfWeek() {
		int m1 = CalUtils.getRDayOfWeekMask(cal);
		int m2 = rDayOfWeekMask;
		return (m1 & m2) != 0;
	}

	/**
	 * Checks whether c's day is the requested instance of its weekday in the month (5 means the
	 * last); c is restored before returning.
	 */
	private static boolean isValidWeek(Calendar c, int rInstance) {
		// Make sure we restore the date and time when
		// we're done.
		Date cur = c.getTime();
		int weekInstance = c.get(Calendar.DAY_OF_WEEK_IN_MONTH);
		boolean onIt = false;
		// Moves to the requested instance of the same weekday and reads it back; -1 asks for the
		// last, so a 4th Friday passes for rInstance 5 when the month has only four.
		c.set(Calendar.DAY_OF_WEEK_IN_MONTH,
				rInstance == 5 ? -1 : rInstance);
		onIt = weekInstance == c.get(Calendar.DAY_OF_WEEK_IN_MONTH);
		c.setTime(cur);
		return onIt;
	}

	private boolean isValidMonth() {
		int nMonths = CalUtils.countMonths(eventStartCal, cal);
		return nMonths % rInterval == 0;
	}

	private void setNthDayOfWeek(Calendar check) {
		int maxTries = 28;
		// A single selected weekday is placed by Calendar fields directly; otherwise the month is
		// scanned for the rInstance-th selected day, 5 meaning the last.
		if (daysInMask(rDayOfWeekMask) == 1) {
			// Simply set the correct instance of the
			// correct day of the week
			check.set(Calendar.DAY_OF_WEEK, dayFromWeekMask());
			int week = rInstance;
			if (rInstance == 5)
				week = -1;
			check.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
		} else if (rInstance == 5) {
			// Start with the last day in the month and work backwards
			CalUtils.getLastDayInMonth(check);
			for (int i = 1; i <= 7 && !isDayInWeekMask(check
					.get(Calendar.DAY_OF_WEEK)); i++)
				check.add(Calendar.DATE, -1);
		} else {
			// Simply roll dates forward from the beginning
			// of the month until you reach the right instance
			// of the right day of week.
			int numFound = 0;
			// Counts selected days from the 1st: Monday and Wednesday with rInstance 3 in a month
			// starting on a Monday stops on the 8th. Without a match in 28 days, check stays on
			// the 28th.
			for (int i = 1; i <= maxTries; i++) {
				check.set(Calendar.DATE, i);
				if (isDayInWeekMask(check.get(Calendar.DAY_OF_WEEK))) {
					++numFound;
					if (numFound == rInstance) {
						return;
					}
				}
			}
		}
	}

	private void findOccurrenceMonthNthDayOfWeek() {
		if (isBeforeEventStart()) {
			setToEventStart();
		} else {
			if (!isValidMonth()) {
				int nMonths = CalUtils.countMonths(eventStartCal, cal);
				cal.set(Calendar.DATE, 1);
				cal.add(Calendar.MONTH, rInterval
						- (nMonths % rInterval));
			}
	
			// The target is computed on a clone so cal's time of day carries over and the instants
			// compare fairly; if cal is already past it, the target rInterval months later is
			// used.
			Calendar check = (Calendar) cal.clone();
			setNthDayOfWeek(check);
			
			if (cal.compareTo(check) > 0) {
				check.set(Calendar.DATE, 1);
				check.add(Calendar.MONTH, rInterval);
				setNthDayOfWeek(check);
			}
			cal.setTime(check.getTime());
		}
	}

	// Yearly

	private boolean onOccurrenceYearDate() {
		return !isBeforeEventStart()
				&& cal.get(Calendar.MONTH) == eventStartCal
						.get(Calendar.MONTH)
				&& cal.get(Calendar.DATE) == eventStartCal
						.get(Calendar.DATE);
	}

	private void findOccurrenceYearDate() {
		if (!isBeforeEventStart()) {
			int eventDay = eventStartCal.get(Calendar.DATE);
	
			// Tries the start's month and day in cal's year, advancing years while that month
			// lacks the day, as for day 29 of February; if that date is behind cal, years advance
			// again to the next that has it.
			Calendar check = (Calendar) cal.clone();
			check.set(Calendar.DATE, 1);
			check.set(Calendar.MONTH, eventStartCal
					.get(Calendar.MONTH));
			int i = 0;
			// Increment the year so that the day is valid
			while (i < 100) {
				if (eventDay <= check.getActualMaximum(Calendar.DAY_OF_MONTH))
					break;
				++i;
				check.add(Calendar.YEAR, 1);
			}
			check.set(Calendar.DATE, eventDay);
			if (CalUtils.countDays(cal, check) >= 0) {
				cal.setTime(check.getTime());
			} else {
				i = 0;
				// Increment the year so that the day is valid
				while (i < 100) {
					++i;
					check.add(Calendar.YEAR, 1);
					if (eventDay <= check
							.getActualMaximum(Calendar.DAY_OF_MONTH))
						break;
				}
				check.set(Calendar.DATE, eventDay); // adding years clamped Feb 29 to the 28th
				cal.setTime(check.getTime());
			}
		} else
			setToEventStart();
	}

	// Yearly Nth Day of Week

	private boolean onOccurrenceYearMonthNthDayOfWeek() {
		return !isBeforeEventStart()
				&& cal.get(Calendar.MONTH) == eventStartCal
						.get(Calendar.MONTH)
				&& isValidDayOfWeek()
				&& isValidInstance(cal, rInstance, rDayOfWeekMask);
	}

	private void findOccurrenceYearMonthNthDayOfWeek() {
		if (isBeforeEventStart()) {
			setToEventStart();
		} else {
			Calendar check = (Calendar) cal.clone();
			int month = eventStartCal.get(Calendar.MONTH);
			check.set(Calendar.DATE, 1);
			check.set(Calendar.MONTH, month);
			setNthDayOfWeek(check);
			// If this year's target in the event month is behind cal, the target rInterval years
			// later is used.
			if (cal.compareTo(check) > 0) {
				check.set(Calendar.DATE, 1);
				check.add(Calendar.YEAR, rInterval);
				setNthDayOfWeek(check);
			}
			cal.setTime(check.getTime());
		}
	}

	private int getNthWeekday(int nth, int day) {
		int oldYear = cal.get(Calendar.YEAR);
		int oldMonth = cal.get(Calendar.MONTH);
		int oldDay = cal.get(Calendar.DATE);

		cal.set(Calendar.DAY_OF_WEEK, day);
		if (cal.get(Calendar.MONTH) != oldMonth) {
			int adjDir;
			if (cal.get(Calendar.YEAR) > oldYear)
				adjDir = -1;
			else if (cal.get(Calendar.YEAR) == oldYear
					&& cal.get(Calendar.MONTH) > oldMonth)
				adjDir = -1;
			else
				adjDir = 1;

			cal.add(Calendar.DATE, adjDir * 7);
		}

		int weekInstance = nth == 5 ? -1 : nth;

		cal.set(Calendar.WEEK_OF_MONTH, weekInstance);

		int nthDay = cal.get(Calendar.DATE);
		cal.set(oldYear, oldMonth, oldDay);

		return nthDay;
	}

	private Calendar getStartCalendar(Cursor cursor, TimeZone tz) {
		Calendar c;

		if (isUntimed || CalEvent.isTimeZoneSpecific(cursor)) {
			// Untimed or time-zone specific events keep their wall-clock
			// date and time, read in the event's time zone and applied
			// unchanged in tz.
			Calendar c1 = CalendarPool.getInstance(eventTimeZone);
			c1.setTime(startTime);
			c = Calendar.getInstance(tz);
			c.set(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH),
					c1.get(Calendar.DATE), c1.get(Calendar.HOUR_OF_DAY), c1
							.get(Calendar.MINUTE), 0);
			CalendarPool.release(c1);
		} else {
			// Regular events keep the same instant, shown in tz.
			c = Calendar.getInstance(tz);
			c.setTime(startTime);
		}

		return c;
	}

	private Calendar getEndCalendar(Cursor cursor, TimeZone tz) {
		Calendar c = getStartCalendar(cursor, tz);
		int adjustedDuration = duration;

		if (isUntimed)
			adjustedDuration -= MINUTES_IN_DAY;
		c.add(Calendar.MINUTE, adjustedDuration);
		// A positive duration ending exactly at midnight is pulled back one millisecond: an
		// untimed 2880-minute event counts 1440 minutes from midnight and ends at 23:59:59.999 of
		// its start day.
		if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && 
				adjustedDuration > 0)
			c.add(Calendar.MILLISECOND, -1);
		return c;
	}

	private Calendar getSeriesWorstCaseEndCalendar(Cursor cursor,
			TimeZone tz) {
		int duration = this.duration;
		if (isUntimed)
			duration -= MINUTES_IN_DAY;
		// The length is converted to milliseconds in long arithmetic and subtracted from
		// CalEvent's last possible start; untimed events copy the wall-clock fields into tz, as
		// getStartCalendar does.
		long adjustedDuration = (long)duration * MINUTE_IN_MILLIS;
		Calendar c;

		if (isUntimed) {
			Calendar c1 = CalendarPool.getInstance(eventTimeZone);
			c1.setTimeInMillis(CalEvent.getLastPossibleStartTime(db, 
					cursor).getTime() - adjustedDuration);
			c = Calendar.getInstance(tz);
			c.set(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH),
					c1.get(Calendar.DATE), c1.get(Calendar.HOUR_OF_DAY), 
					c1.get(Calendar.MINUTE), 0);
			CalendarPool.release(c1);
		} else {
			c = Calendar.getInstance(tz);
			c.setTimeInMillis(CalEvent.getLastPossibleStartTime(db, 
					cursor).getTime() - adjustedDuration);
		}

		return c;
	}

	private static void log(String s, Calendar c) {
		CalUtils.log(s, c);
	}

	private static void log(String s, Date d, TimeZone tz) {
		Calendar c = CalendarPool.getInstance(tz);
		c.setTime(d);
		CalUtils.log(s, c);
		CalendarPool.release(c);
	}

	@SuppressWarnings("unused")
	private static void log(String s) {
		log(s, Calendar.getInstance());
	}

	/**
	 * c is moved while scanning and reset to its original time before returning; a single-day mask
	 * is handled by isValidWeek.
	 */
	public static boolean isValidInstance(Calendar c, int rInstance, int rDayOfWeekMask) {
		int daysInMask = daysInMask(rDayOfWeekMask);
		if (daysInMask == 1)
			return isValidWeek(c, rInstance);
		
		int testDate = c.get(Calendar.DAY_OF_MONTH);
		Date originalTime = c.getTime();
		if (rInstance == 5) {
			// Start with the last day in the month and work backward until the 
			// date matches day-of-week of interest
			CalUtils.getLastDayInMonth(c);
			for (int i = 1; i <= 7 && !isDayInWeekMask(c, rDayOfWeekMask); i++)
				c.add(Calendar.DATE, -1);
			int lastDay = c.get(Calendar.DAY_OF_MONTH);
			c.setTime(originalTime);
			return testDate == lastDay;
		}

		// Simply roll dates forward from the beginning of the month until you 
		// reach the right instance of the right day of week.
		
		int numFound = 0;
		// Counts selected days from the 1st through c's day, stopping early once the count passes
		// rInstance.
		for (int i = 1; i <= testDate; i++) {
			c.set(Calendar.DATE, i);
			if (!isDayInWeekMask(c, rDayOfWeekMask))
				continue;
			++numFound;
			if (numFound > rInstance)
				break;
		}
		c.setTime(originalTime);
		return numFound == rInstance;
	}

	public static int daysInMask(int rDayOfWeekMask) {
		int numDays = 0;
	
		// Counts set bits among the low seven only: 0x22 gives 2.
		for (int weekMask = rDayOfWeekMask, i = 0; i < 7; ++i) {
			if ((weekMask & 0x01) != 0)
				++numDays;
			weekMask >>= 1;
		}
		return numDays;
	}

	public static void fixAnyDSTShiftOfStartTime(Calendar c, int startHourOfDay, 
			int startMinute) {
		// If the hour can't be set (skipped by a DST change), use the hour
		// before; if the same wall-clock time also occurs an hour earlier,
		// use the earlier instant.
		c.set(Calendar.HOUR_OF_DAY, startHourOfDay);
		c.set(Calendar.MINUTE, startMinute);
		// A start in a skipped hour reads back later, e.g. 02:30 becomes 03:30, so 01:30 is used;
		// otherwise, if one hour earlier still reads the same hour, as with a repeated 01:30, that
		// earlier instant is kept.
		if (c.get(Calendar.HOUR_OF_DAY) != startHourOfDay) {
				c.set(Calendar.HOUR_OF_DAY, startHourOfDay - 1);
				c.set(Calendar.MINUTE, startMinute);
		} else {
			Date d = c.getTime();
			c.setTime(new Date(d.getTime() - HOUR_IN_MILLIS));
			if (c.get(Calendar.HOUR_OF_DAY) != startHourOfDay)
				c.setTime(d);
		}
	}

    /**
     * Orders by year, month and day of month only, each read in its own Calendar's zone, ignoring
     * time of day; returns -1, 0 or 1.
     */
    public static int compareDates(Calendar c1, Calendar c2) {
    	int c1Y = c1.get(Calendar.YEAR);
    	int c2Y = c2.get(Calendar.YEAR);
    	if (c1Y != c2Y) return c1Y < c2Y ? -1 : 1;

    	int c1M = c1.get(Calendar.MONTH);
    	int c2M = c2.get(Calendar.MONTH);
    	if (c1M != c2M) return c1M < c2M ? -1 : 1;

    	int c1D = c1.get(Calendar.DATE);
    	int c2D = c2.get(Calendar.DATE);
    	if (c1D != c2D) return c1D < c2D ? -1 : 1;
    	
    	return 0;
    }
}
