/*
 * Computes the next reminder time for one calendar event row, working out its occurrences from the
 * cursor's recurrence columns. The constructor caches the start, last possible start and
 * recurrence fields. getNextAlarm borrows pooled calendars into fields, runs the search in
 * getNextAlarmLow and releases them afterwards. The search walks candidate days for the recurrence
 * type and tests each with occursOnThisDay and occursOnThisDayLow, which also apply deleted
 * occurrences. getEarliestReminderFor turns each occurrence into its earliest reminder after a
 * cutoff. A CalEventIterator runs alongside the search only to log any disagreement between the
 * two.
 */
package com.selrero.airsetlib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;
import java.util.TimeZone;

public class CalEventNextAlarm {
    /**
     * Minutes after midnight used as the start time of untimed events: 60*9 = 540 minutes, which
     * is 9:00.
     */
    public final static int DEFAULT_ALL_DAY_REMINDER_TIME_OFFSET = 60*9; // default of 9 AM
    /**
     * Upper bound on candidate days at or after the cutoff that getNextAlarmLow examines before
     * giving up and logging a warning.
     */
    public static final int MAX_OCCURRENCES_TO_CHECK_LOOKING_FOR_OCCURRENCE = 100;
    public static final int MAX_OCCURRENCES_TO_CHECK_LOOKING_FOR_FIRST_OCCURRENCE = 30*61;
    /**
     * RInstance value meaning the last matching weekday of the month; values 1 to 4 select the
     * first to fourth week instead.
     */
    public static final int LAST_WEEK_OF_MONTH = 5;

    /**
     * The database and cursor are kept for later column reads, so the cursor must stay on the same
     * event row for this object's lifetime.
     */
    private SQLiteDatabase db;
    private Cursor cursor;
    private CalEvent.AlarmSetting as;
    
    /**
     * Time zone resolved in the constructor; getNextAlarm builds its shared calendars in this
     * zone.
     */
    private TimeZone tz;
    
    /**
     * Event start and last possible start, cached as Dates and as epoch milliseconds for the quick
     * range tests in occursOnThisDay.
     */
    private Date eStartDate;
    private Date eLastPossibleStartDate;
    private long eStartTime;
    private long eLastPossibleStartTime;

    /**
     * Recurrence columns read once in the constructor; occursOnThisDayLow uses these cached values
     * rather than re-reading the cursor.
     */
    private int interval;
    private int instance;
    private int dayOfWeekMask;
    private int rType;

    /**
     * Pooled calendars that are non-null only while getNextAlarm runs; occursOnThisDay and
     * occursOnThisDayLow depend on them, so they must not be called outside that window.
     */
    private java.util.Calendar eEarliestStartCal;
    private java.util.Calendar eLastPossibleStartCal;
    /**
     * occursOnThisDay reads its end-of-day value from this calendar before calling
     * occursOnThisDayLow, which then overwrites it, so that order must be kept.
     */
    private java.util.Calendar eTempCal; // general use temp when safe to do so
    
    
    /**
     * Reads every recurrence field once; a null alarm setting is resolved later from the cursor,
     * inside getNextAlarmLow.
     */
    public CalEventNextAlarm(SQLiteDatabase db, Cursor cursor, CalEvent.AlarmSetting as) {
        this.db = db;
        this.cursor = cursor;
        this.as = as;
        
        // Prefers the event's own zone and falls back to the user's zone.
        tz = getAlarmTimeZone(db, cursor);

        // load the recurrence fields once
        eStartDate = CalEvent.getStartTime(db, cursor);
        // getColumnIndexOrThrow throws if the cursor lacks any of the recurrence columns, so
        // construction fails on such a row.
        eLastPossibleStartDate = CalEvent.getLastPossibleStartTime(db, cursor);
        eStartTime = eStartDate.getTime();
        eLastPossibleStartTime = eLastPossibleStartDate.getTime();
        interval = cursor.getInt(cursor.getColumnIndexOrThrow("RInterval"));
        instance = cursor.getInt(cursor.getColumnIndexOrThrow("RInstance"));
        dayOfWeekMask = cursor.getInt(cursor.getColumnIndexOrThrow("RDayOfWeekMask"));
        rType = cursor.getInt(cursor.getColumnIndexOrThrow("RType"));
    }
    
    /**
     * Returns the event's time zone when the event defines one, and otherwise the user's time zone
     * from the database.
     */
    public TimeZone getAlarmTimeZone(SQLiteDatabase db, Cursor cursor) {
        TimeZone tz = CalEvent.getEventTimeZone(db, cursor);
        if (tz == null) {
            tz = SelreRoDatabase.getUserTimeZone(db);
        }
        return tz;
    }

    /**
     * Returns the earliest reminder strictly after tooEarly, or null when the event has no alarm
     * or no qualifying occurrence.
     */
    public Date getNextAlarm(Date tooEarly) {
        // The shared calendars must be set before the search because occursOnThisDayLow reads
        // eEarliestStartCal and eTempCal.
        eEarliestStartCal = CalendarPool.getInstance(tz);
        eEarliestStartCal.setTime(eStartDate);
        eLastPossibleStartCal = CalendarPool.getInstance(tz);
        eLastPossibleStartCal.setTime(eLastPossibleStartDate);
        eTempCal = CalendarPool.getInstance(tz);

        // The array holds the alarm time and the occurrence start it belongs to; only the alarm is
        // returned.
        Date[] alarms = getNextAlarmLow(tooEarly);
        // The calendars go back to the pool and the fields are nulled so that no stale instance is
        // used once the pool hands it out again.
        CalendarPool.release(eEarliestStartCal, eLastPossibleStartCal, eTempCal);
        eLastPossibleStartCal = null;
        eEarliestStartCal = null;
        eTempCal = null;
        return alarms != null ? alarms[0] : null;
    }
    
    /**
     * Finds the next alarm by walking candidate days from the cutoff forward, keeping the earliest
     * reminder and stopping early once a later occurrence cannot produce an earlier one.
     */
    private Date[] getNextAlarmLow(Date passedInTooEarly) {
        // A missing alarm setting is loaded from the cursor on first use and then kept in the
        // field.
        if (as == null) {
            as = CalEvent.getAlarmSetting(cursor);
        }
        Date nextAlarm = null;
        Date remindTime = null;

        // With no reminder configured, nothing below runs and the method returns null.
        if (CalEvent.hasAlarm(as)) {
            int numPossibleOccurencesChecked = 0;
            Date lastChecked = null;
    
            // alarms are generated from the virtual start times, so untimed
            // events are reminded relative to the default time of day
            TimeZone tz = CalAlarmService.getAlarmTimeZone(db, cursor);
            // Both bounds use virtual start times, so an untimed event's occurrences are compared
            // at 9:00 rather than at midnight.
            Date start = getVirtualStartTime(tz, CalEvent.getStartTime(db, cursor));
            Date lastPossibleStart = getVirtualStartTime(tz, CalEvent.getLastPossibleStartTime(db, cursor));
            Date tooEarly = passedInTooEarly;
            // An event whose last possible start is before the cutoff has no future occurrence, so
            // the search is skipped.
            if (!lastPossibleStart.before(tooEarly)) {
                java.util.Calendar cd = null;
                java.util.Calendar startCdForEndDate = null;
                java.util.Calendar altTestTime = null;

                // Types other than the listed ones leave nextAlarm null.
                switch (cursor.getInt(cursor.getColumnIndexOrThrow("RType"))) {
                // A type of -2 is handled like a one-time event: only the single start is
                // considered.
                case -2:
                case CalEvent.REPEAT_NONE:
                    nextAlarm = getEarliestReminderFor(start, tooEarly);
                    remindTime = start;
                    break;
                case CalEvent.REPEAT_DAILY_INTERVAL:
                case CalEvent.REPEAT_WEEKLY_INTERVAL:
                case CalEvent.REPEAT_MONTHLY_BY_DATE_INTERVAL:
                case CalEvent.REPEAT_MONTHLY_BY_DAY_INTERVAL:
                case CalEvent.REPEAT_YEARLY_BY_DATE_INTERVAL:
                case CalEvent.REPEAT_YEARLY_BY_DAY_INTERVAL: {
                    // cd is the search cursor; it starts at the event's start, and every branch
                    // below moves it to the next day that might match.
                    cd = CalendarPool.getInstance(tz);
                    cd.setTime(start);
                    cd.get(java.util.Calendar.YEAR);
                    int startMonth = cd.get(java.util.Calendar.MONTH);
                    int startDate = cd.get(java.util.Calendar.DATE);
                    int startHourOfDay = cd.get(java.util.Calendar.HOUR_OF_DAY);
                    int startMinute = cd.get(java.util.Calendar.MINUTE);
                    // Seconds and milliseconds are cleared so each candidate, and each reminder
                    // derived from it, falls on a whole minute.
                    cd.set(java.util.Calendar.SECOND, 0);
                    cd.set(java.util.Calendar.MILLISECOND, 0);

                    // the occurrence found by the event iterator, used to cross-check this faster search
                    Date nextOccurrence = getNextOccurenceStartDate(tz, tooEarly, true, tz);
    
                    // The longest configured lead time in minutes, used below to cut the search
                    // short.
                    long maxLeadTime = getMaximumLeadTime(as);
                    
                    altTestTime = CalendarPool.getInstance(cd.getTimeZone());
                    // False only on the first pass, where cd is positioned relative to the cutoff;
                    // later passes step forward from the previous candidate.
                    boolean canDropFirstCheckTest = false;

                    int dayOfMonth;
                    int lastDayInMonth;
                    int month;
                    int year;
                    int maxDaysToCheckTillNewMonth;
    
                    // Each pass positions cd on one candidate day, tests it, and possibly records
                    // a new earliest alarm.
                    while (numPossibleOccurencesChecked < MAX_OCCURRENCES_TO_CHECK_LOOKING_FOR_OCCURRENCE) {
                        int loops = 0;
                        // move cd to the next candidate day for this recurrence type
                        switch (cursor.getInt(cursor.getColumnIndexOrThrow("RType"))) {
                        case CalEvent.REPEAT_DAILY_INTERVAL:
                            // Daily and weekly events step one day at a time and leave interval
                            // and weekday filtering to occursOnThisDay.
                            if (canDropFirstCheckTest) {
                                cd.add(java.util.Calendar.DATE, 1);
                            } else {
                                // On the first pass cd jumps to the start time of day on the
                                // cutoff's date, so earlier days are not walked one by one.
                                moveUpToDay(cd, tooEarly, start, startHourOfDay, startMinute);
                            }
                            break;
                        case CalEvent.REPEAT_WEEKLY_INTERVAL:
                            if (canDropFirstCheckTest) {
                                cd.add(java.util.Calendar.DATE, 1);
                            } else {
                                moveUpToDay(cd, tooEarly, start, startHourOfDay, startMinute);
                            }
                            break;
                        // Monthly by date puts cd on the start's day of month in the current
                        // month, or in the next month after the first pass.
                        case CalEvent.REPEAT_MONTHLY_BY_DATE_INTERVAL:
                            if (canDropFirstCheckTest) {
                                cd.set(java.util.Calendar.DAY_OF_MONTH, 1);
                                cd.add(java.util.Calendar.MONTH, 1);
                            }
                            month = cd.get(java.util.Calendar.MONTH);
                            year = cd.get(java.util.Calendar.YEAR);
                            cd.set(java.util.Calendar.DAY_OF_MONTH, startDate);
                            // a start date beyond the end of this month rolls into the
                            // next month; keep the month we are checking
                            if (cd.get(java.util.Calendar.MONTH) != month) {
                                // Because the calendar is lenient, setting day 31 in a 30-day
                                // month reads back as the 1st of the next month; restoring the
                                // month leaves the 1st of the checked month, which the
                                // day-of-month test then rejects.
                                cd.set(java.util.Calendar.MONTH, month);
                                cd.set(java.util.Calendar.YEAR, year);
                            }
                            break;
                        case CalEvent.REPEAT_MONTHLY_BY_DAY_INTERVAL:
                            if (CalEventIterator.daysInMask(cursor.getInt(cursor.getColumnIndexOrThrow("RDayOfWeekMask"))) == 1) {
                                // a single weekday per month: only the week of the wanted instance is checked
                                if (canDropFirstCheckTest) {
                                    cd.set(java.util.Calendar.DAY_OF_MONTH, 1);
                                    cd.add(java.util.Calendar.MONTH, 1);
                                }
                                // From the first day of the wanted week, seven days always contain
                                // each weekday once.
                                maxDaysToCheckTillNewMonth = 7;
                                if (cursor.getInt(cursor.getColumnIndexOrThrow("RInstance")) != LAST_WEEK_OF_MONTH) {
                                    // Instance 1 starts at day 1, 2 at day 8, 3 at day 15 and 4 at
                                    // day 22, because instance*7+1-7 gives 1, 8, 15 and 22.
                                    cd.set(java.util.Calendar.DATE, cursor.getInt(cursor.getColumnIndexOrThrow("RInstance")) * 7 + 1 - 7);
                                } else {
                                    // the last weekday of a month falls on the 22nd or later
                                    cd.set(java.util.Calendar.DATE, 22);
                                    // From day 22, the scan runs up to 14 days but stops at the
                                    // month boundary, so it covers the 22nd to the month's end.
                                    maxDaysToCheckTillNewMonth = 7 + 7;
                                }
                            } else {
                                // With several weekdays in the mask, any day of the month may
                                // match, so the scan covers from cd to the month's end.
                                if (canDropFirstCheckTest) {
                                    cd.set(java.util.Calendar.DAY_OF_MONTH, 1);
                                    cd.add(java.util.Calendar.MONTH, 1);
                                } else {
                                    moveUpToDay(cd, tooEarly, start, startHourOfDay, startMinute);
                                }
                                dayOfMonth = cd.get(java.util.Calendar.DATE);
                                lastDayInMonth = CalUtils.getLastDayInMonth(cd);
                                cd.set(java.util.Calendar.DATE, dayOfMonth); // revert now that we have number of day in month
                                // This counts the remaining days including cd's own day; for
                                // example, day 10 of a 30-day month gives 30-10+1 = 21.
                                maxDaysToCheckTillNewMonth = lastDayInMonth - cd.get(java.util.Calendar.DATE) + 1;
                            }
                            // The month and year are saved so a scan that runs into the next month
                            // can be put back into the checked month.
                            month = cd.get(java.util.Calendar.MONTH);
                            year = cd.get(java.util.Calendar.YEAR);
    
                            // The scan advances cd to the first day in the window on which the
                            // event occurs; if no day matches, cd is left at a day that the later
                            // test rejects.
                            for (; loops < maxDaysToCheckTillNewMonth
                                    && !occursOnThisDay(db, cursor, cd, false); loops++) {
                                cd.add(java.util.Calendar.DATE, 1);
                                {
                                    // Running into the next month resets cd to the 1st of the
                                    // checked month; the next pass then moves on to the following
                                    // month.
                                    if (cd.get(java.util.Calendar.MONTH) != month) {
                                        cd.set(java.util.Calendar.MONTH, month);
                                        cd.set(java.util.Calendar.YEAR, year);
                                        break; // go back to main loop and skip a month
                                    } else if (cd.getTime().getTime() > lastPossibleStart.getTime()) {
                                        break;
                                    }
                                }
                            }
                            break;
                        // Yearly by date keeps the start's month and day of month, and after the
                        // first pass adds one year.
                        case CalEvent.REPEAT_YEARLY_BY_DATE_INTERVAL:
                            if (canDropFirstCheckTest) {
                                cd.add(java.util.Calendar.YEAR, 1);
                            }
                            // The month is set before the day so that the day is applied within
                            // the start's month.
                            cd.set(java.util.Calendar.MONTH, startMonth);
                            cd.set(java.util.Calendar.DAY_OF_MONTH, startDate);
                            break;
                        case CalEvent.REPEAT_YEARLY_BY_DAY_INTERVAL:
                            if (CalEventIterator.daysInMask(cursor.getInt(cursor.getColumnIndexOrThrow("RDayOfWeekMask"))) == 1) {
                                // a single weekday: only the week of the wanted instance is checked
                                if (canDropFirstCheckTest) {
                                    cd.set(java.util.Calendar.DAY_OF_MONTH, 1);
                                    cd.add(java.util.Calendar.YEAR, 1);
                                }
                                // reset our correct month
                                cd.set(java.util.Calendar.MONTH, startMonth);
                                // The same week selection as the monthly single-weekday case, but
                                // applied to the start's month of each year.
                                maxDaysToCheckTillNewMonth = 7;
                                if (cursor.getInt(cursor.getColumnIndexOrThrow("RInstance")) != LAST_WEEK_OF_MONTH) {
                                    cd.set(java.util.Calendar.DATE, cursor.getInt(cursor.getColumnIndexOrThrow("RInstance")) * 7 + 1 - 7);
                                } else {
                                    // the last weekday of a month falls on the 22nd or later
                                    cd.set(java.util.Calendar.DATE, 22);
                                    maxDaysToCheckTillNewMonth = 7 + 7;
                                }
                            } else {
                                // On the first pass cd moves to the cutoff's date and is then
                                // pulled into the start's month: to its 1st in the same year if cd
                                // is earlier in the year, or to its 1st in the next year if cd is
                                // later.
                                if (!canDropFirstCheckTest) {
                                    moveUpToDay(cd, tooEarly, start, startHourOfDay, startMinute);
                                    if (cd.get(java.util.Calendar.MONTH) < startMonth) {
                                        cd.set(java.util.Calendar.DAY_OF_MONTH, 1);
                                        cd.set(java.util.Calendar.MONTH, startMonth);
                                    } else if (cd.get(java.util.Calendar.MONTH) > startMonth) {
                                        cd.set(java.util.Calendar.DAY_OF_MONTH, 1);
                                        cd.set(java.util.Calendar.MONTH, startMonth);
                                        cd.add(java.util.Calendar.YEAR, 1);
                                    }
                                }
    
                                // Later passes go to the 1st of the start's month in the following
                                // year.
                                if (canDropFirstCheckTest) {
                                    cd.set(java.util.Calendar.DAY_OF_MONTH, 1);
                                    cd.set(java.util.Calendar.MONTH, startMonth);
                                    cd.add(java.util.Calendar.YEAR, 1);
                                }
                                dayOfMonth = cd.get(java.util.Calendar.DATE);
                                lastDayInMonth = CalUtils.getLastDayInMonth(cd);
                                cd.set(java.util.Calendar.DATE, dayOfMonth); // revert now that we have number of day in month
                                maxDaysToCheckTillNewMonth = lastDayInMonth - cd.get(java.util.Calendar.DATE) + 1;
                            }
                            // The month is saved for the same reset as in the monthly scan, so a
                            // scan that runs out of the month leaves cd inside the checked month.
                            month = cd.get(java.util.Calendar.MONTH);
                            year = cd.get(java.util.Calendar.YEAR);

                            for (; loops < maxDaysToCheckTillNewMonth
                                    && !occursOnThisDay(db, cursor, cd, false); loops++) {
                                cd.add(java.util.Calendar.DATE, 1); 
                                {
                                    if (cd.get(java.util.Calendar.MONTH) != month) {
                                        cd.set(java.util.Calendar.MONTH, month);
                                        cd.set(java.util.Calendar.YEAR, year);
                                        break; // going to year check
                                    } else if (cd.getTime().getTime() > lastPossibleStart.getTime()) {
                                        break;
                                    }
                                }
                            }
                            break;
                        // An unrecognised inner type moves cd one day past the last possible
                        // start, so the test below ends the loop.
                        default:
                            // unknown type: move past the last possible start so the loop ends
                            cd.setTime(lastPossibleStart);
                            cd.add(java.util.Calendar.DATE, 1);
                            break;
                        }
                        // restore the start time of day in case a DST change shifted it
                        CalEventIterator.fixAnyDSTShiftOfStartTime(cd, startHourOfDay, startMinute);
    
                        // Once cd passes the last possible start the search ends; a warning is
                        // logged if the iterator still reported an occurrence.
                        if (cd.getTime().getTime() > lastPossibleStart.getTime()) {
                            if (nextOccurrence != null)
                                Log.w("Alarm", "getNextAlarm missed an occurence of Event "
                                        + SelreRoDatabase.getId(cursor) + " ON "
                                        + CalUtils.formatRFC822Date(nextOccurrence, tz) + " that was found by the Event iterator- "
                                        + CalEvent.getRecurInfo(db, cursor, tz));
                            break; // past the last possible start, we're done checking this event
                        } else if (nextAlarm != null) {
                            // an occurrence later than the found alarm plus the
                            // maximum lead time cannot produce an earlier alarm
                            altTestTime.setTime(nextAlarm);
                            altTestTime.add(java.util.Calendar.MINUTE, (int) maxLeadTime);
                            if (cd.getTime().getTime() > altTestTime.getTime().getTime()) {
                                break;
                            }
                        }
    
                        // Candidates before the cutoff are neither tested nor counted.
                        if (!cd.getTime().before(tooEarly)) {
                            lastChecked = cd.getTime();
                            // The day is tested with deleted occurrences excluded, so a deleted
                            // occurrence produces no reminder.
                            if (occursOnThisDay(db, cursor, cd, false)) {
                                // A null iterator result means the iterator found no occurrence
                                // that this search did; the discrepancy is only logged.
                                if (nextOccurrence == null) {
                                    Log.w("Alarm", "DEBUG: Next Occ for Event " + SelreRoDatabase.getId(cursor)
                                            + " * after:" + CalUtils.formatRFC822Date(tooEarly, tz)
                                            + " getNextAlarm: " + CalUtils.formatRFC822Date(cd.getTime(), tz)
                                            + " MISSED BY the Event iterator - "
                                            + CalEvent.getRecurInfo(db, cursor, tz));
                                } else {
                                    // A mismatch is only logged; this search's own result is still
                                    // the one used.
                                    if (nextOccurrence.getTime() != cd.getTime().getTime()) {
                                        Log.w("Alarm", "DEBUG: Next Occ for Event " + SelreRoDatabase.getId(cursor) + " "
                                                + CalEvent.getRecurInfo(db, cursor, tz) + " * after:"
                                                + CalUtils.formatRFC822Date(tooEarly, tz)
                                                + ": getNextAlarm: " + CalUtils.formatRFC822Date(cd.getTime(), tz)
                                                + " Event Iterator: " + CalUtils.formatRFC822Date(nextOccurrence, tz));
                                    }
                                    // The iterator is advanced past its last reported occurrence
                                    // so the next match is compared with the following one.
                                    nextOccurrence = getNextOccurenceStartDate(tz, nextOccurrence, true, tz);
                                }
                                
                                // Turns the matching occurrence into its earliest reminder after
                                // the cutoff, or null when all of its reminders are at or before
                                // the cutoff.
                                Date candidate = getEarliestReminderFor(cd.getTime(), tooEarly);
                                if (candidate != null) {
                                    // remindTime is updated only when getEarlier returns a
                                    // different object than before, which is the case when the
                                    // first alarm is recorded.
                                    Date oldAlarm = nextAlarm;
                                    nextAlarm = getEarlier(nextAlarm, candidate, tooEarly);
                                    if (nextAlarm != oldAlarm) {
                                        remindTime = cd.getTime();
                                    }
                                }
                            }
                        }
                        // From here on, the type branches step forward from cd instead of
                        // positioning it from the cutoff.
                        canDropFirstCheckTest = true;
                        // Only candidates at or after the cutoff count toward the 100-candidate
                        // limit.
                        if (!cd.getTime().before(tooEarly)) {
                            numPossibleOccurencesChecked++;
                        }
                    }
                    break;
                }
                default:
                    break;
                }
                // Releases the calendars borrowed for the search.
                CalendarPool.release(cd, startCdForEndDate, altTestTime);
            }
    
            // Reaching the limit means the loop stopped on the count rather than on a result or on
            // the end date.
            if (numPossibleOccurencesChecked >= MAX_OCCURRENCES_TO_CHECK_LOOKING_FOR_OCCURRENCE) {
                Log.w("Alarm", "WARNING: Event.getNextAlarm churned through the maximum "
                        + MAX_OCCURRENCES_TO_CHECK_LOOKING_FOR_OCCURRENCE + " allowed ocurrences trying to find occurrence for event #"
                        + SelreRoDatabase.getId(cursor) + ". Last date checked "
                        + CalUtils.formatRFC822Date(lastChecked, tz) + CalEvent.getRecurInfo(db, cursor, tz));
            }
        } // valid alarm setting
        // Null is returned when no reminder after the cutoff was found.
        if (nextAlarm != null) {
            // Alarms are expected to fall on whole minutes; a remainder modulo 60000 milliseconds
            // is only logged.
            if (nextAlarm.getTime() % 60000 != 0) {
                Log.w("Event", "nextAlarm seconds & milliseconds SHOULD be 0, are " + nextAlarm.getTime() % (1000*60) + CalEvent.getBasicInfo(db, cursor));
            }
            return new Date[] { nextAlarm, remindTime };
        } else {
            return null;
        }
    }

    /**
     * Delegates to the Date form of the test using the calendar's own time zone.
     */
    private boolean occursOnThisDay(SQLiteDatabase db, Cursor cursor, java.util.Calendar cal, boolean deletedOccurrencesOK) {
        Date origDate = cal.getTime();
        boolean result = occursOnThisDay(db, cursor, cal.getTime(), cal.getTimeZone(), deletedOccurrencesOK);
        // The calendar's time is put back so the caller's position in the search stays unchanged.
        cal.setTime(origDate); // restore the calendar's time
        return result;
    }

    /**
     * Tests whether the event has an occurrence on the day containing the given date.
     */
    private boolean occursOnThisDay(SQLiteDatabase db, Cursor cursor, Date day, TimeZone tz, boolean deletedOccurrencesOK) {
        boolean result = false;
        // The two-day margins allow a cheap rejection in epoch time before any zone-aware calendar
        // work.
        long testDay = day.getTime();
        
        // quick reject of days well outside the event's range
        if (eStartTime <= (testDay + 2 * CalUtils.DAY_LENGTH)
                && eLastPossibleStartTime >= (testDay
                        - 2 * CalUtils.DAY_LENGTH)) {

            // Pooled calendars are taken here and released at the end of this block on every path.
            java.util.Calendar startCal = CalendarPool.getInstance(tz);
            startCal.setTime(eStartDate);

            java.util.Calendar startOfDay = CalendarPool.getInstance(tz);
            startOfDay.setTime(day);
            // startOfDay becomes local midnight of the tested day in the given zone.
            CalUtils.zeroOutTimeOfDay(startOfDay);
            
            long startOfDayTime = startOfDay.getTimeInMillis();
            // The end of the day is midnight of the next day minus 1 millisecond, so it comes out
            // as 23:59:59.999 in local time, whatever the day's length.
            eTempCal.setTimeInMillis(startOfDayTime);
            eTempCal.add(java.util.Calendar.DATE, 1);
            eTempCal.add(java.util.Calendar.MILLISECOND, -1);

            long endOfDayTime = eTempCal.getTimeInMillis();
            
            // The event's span must overlap the tested day before the recurrence rules are
            // checked.
            if (eStartTime <= endOfDayTime
                    && eLastPossibleStartTime >= startOfDayTime) {
                // The type is read from the cursor here, while occursOnThisDayLow switches on the
                // cached rType.
                int recurType = cursor.getInt(cursor.getColumnIndexOrThrow("RType"));
                if (recurType != CalEvent.REPEAT_NONE  
                        && recurType != CalEvent.REPEAT_NONE) {
                    // For a repeating type the day is checked against the recurrence rules and the
                    // deleted occurrences.
                    result = occursOnThisDayLow(cursor, startCal, startOfDay, deletedOccurrencesOK);
                } else {
                    result = true; // a one-time event overlapping this day occurs on it
                }
            }
            // Both pooled calendars go back to the pool before the result is returned.
            CalendarPool.release(startCal, startOfDay);
        }
        return result;
    }

    /**
     * Applies the recurrence rule for rType to one day given at local midnight, then removes days
     * that appear in the deleted-occurrence list.
     */
    private boolean occursOnThisDayLow(Cursor cursor, java.util.Calendar startCal, java.util.Calendar startOfDay, boolean deletedOccurrencesOK) {
        boolean result;
        
        // The start's day of month and month are the values that the by-date rules must match.
        int dayOfMonth = startCal.get(java.util.Calendar.DATE); // day of month
        int month = startCal.get(java.util.Calendar.MONTH);  // month

        // Types -2 and REPEAT_NONE return at once and are not checked against deleted occurrences.
        switch (rType) {
        case -2:
        case CalEvent.REPEAT_NONE:
            return true;
        case CalEvent.REPEAT_DAILY_INTERVAL: // daily interval
            
            // An interval of 0 would make the modulus below divide by zero, so it is logged and
            // treated as no occurrence.
            if (interval == 0) {
                Log.w("Alarm", "Illegal rInterval field value (0) in repeating Event #" + SelreRoDatabase.getId(cursor));
                result = false;
            } else {
                long startOfDayTime = startOfDay.getTime().getTime();
    
                if (eTempCal == null || eStartDate != null) {
                }
                // eTempCal becomes local midnight of the start day, so whole-day differences can
                // be measured from it.
                eTempCal.setTime(eStartDate);
                CalUtils.zeroOutTimeOfDay(eTempCal);
                long startOfEarliestDay = eTempCal.getTime().getTime();
                
                // Checking the day against the start's day is safe here because occursOnThisDay
                // has already rejected days before the start.
                long timediff = startOfDayTime - startOfEarliestDay;
                
                // rounded to whole days so DST shifts don't matter
                long days = (CalUtils.DAY_LENGTH / 2 + timediff) / CalUtils.DAY_LENGTH;
                
                // For example, with an interval of 3, a day 6 days after the start gives 6 % 3 = 0
                // and occurs, while 7 days after gives 1 and does not.
                if (days % interval != 0) {
                    result = false;
                } else {
                    result = true;
                }
            }
            break;
        // Weekly events must match the weekday mask and, when the interval is above 1, fall in a
        // week that is a multiple of the interval.
        case CalEvent.REPEAT_WEEKLY_INTERVAL:
            
            if (interval == 0) {
                Log.w("Alarm", "Illegal rInterval field value (0) in repeating Event #" + SelreRoDatabase.getId(cursor)); 
                result = false;
            } else {
                // java.util.Calendar.SUNDAY is 1, and the mask is based on a shift
                int startMask = 1 << (startOfDay.get(java.util.Calendar.DAY_OF_WEEK) - 1);
                
                // For example, a Sunday gives bit 1 << 0 = 1 and a Saturday gives bit 1 << 6 = 64.
                if ((dayOfWeekMask & startMask) == 0) {
                    result = false;
                } else {
                    if (interval == 1) {
                        result = true; // every week, the day of week test is enough
                    } else {
                        // Both the start day and the tested day are backed up to the start of
                        // their week, so whole weeks are counted between the two.
                        eTempCal.setTime(eStartDate);
                        CalUtils.zeroOutTimeOfDay(eTempCal);
                        CalUtils.backUpToStartOfWeek(eTempCal);
                        long earliestWeekStartTime = eTempCal.getTime().getTime();
                        
                        eTempCal.setTime(startOfDay.getTime());
                        CalUtils.backUpToStartOfWeek(eTempCal);
                        long timeDiff = eTempCal.getTime().getTime() - earliestWeekStartTime;
                            
                        // Adding half a week before dividing rounds to the nearest week, so an
                        // hour lost or gained to DST does not change the count.
                        long weeks = ((7*CalUtils.DAY_LENGTH / 2 + timeDiff) / (7*CalUtils.DAY_LENGTH) );
                        
                        if (weeks % interval != 0) {
                            result = false;
                        } else {
                            result = true;
                        }
                    }
                }
            }
            break;
        // Monthly by date needs the same day of month as the start and a month count that is a
        // multiple of the interval.
        case CalEvent.REPEAT_MONTHLY_BY_DATE_INTERVAL:
            if (interval == 0) {
                Log.w("Alarm", "Illegal rInterval field value (0) in repeating Event #" + SelreRoDatabase.getId(cursor));
                result = false;
            } else {
                int month2 = startOfDay.get(java.util.Calendar.DAY_OF_MONTH);
                if (month2 != dayOfMonth) {
                    result = false;
                } else {
                    if (interval == 1) {
                        result = true; // one month is, in fact, every month
                    } else {
                        // eEarliestStartCal is one of the shared fields set only during
                        // getNextAlarm.
                        if (!fallsOnNthMonth(eEarliestStartCal, startOfDay, interval)) {
                            result = false;
                        } else {
                            result = true;
                        }
                    }
                }
            }
            break;
        // Monthly by day needs a weekday in the mask, a month on the interval, and the requested
        // instance within the month.
        case CalEvent.REPEAT_MONTHLY_BY_DAY_INTERVAL: {
            if (interval == 0) {
                Log.w("Alarm", "Illegal rInterval field value (0) in repeating Event #" + SelreRoDatabase.getId(cursor));
                result = false;
            } else {
                int startMask = 1 << (startOfDay.get(java.util.Calendar.DAY_OF_WEEK) - 1);
                
                if ((dayOfWeekMask & startMask) == 0) {
                    result = false;
                } else {
                    if (!fallsOnNthMonth(eEarliestStartCal, startOfDay, interval)) {
                        result = false;
                    } else {
                        // isValidInstance decides whether the day is the week instance that
                        // RInstance asks for.
                        if (!CalEventIterator.isValidInstance(startOfDay, instance, dayOfWeekMask)) {
                            result = false;
                        } else {
                            result = true;
                        }
                    }
                }
            }
            break;
        }
        // Yearly by date matches on the start's month and day of month only; the interval is not
        // consulted.
        case CalEvent.REPEAT_YEARLY_BY_DATE_INTERVAL: {
            if (startOfDay.get(java.util.Calendar.MONTH) != month) {
                result = false;
            } else {
                int month2 = startOfDay.get(java.util.Calendar.DAY_OF_MONTH);
                if (month2 != dayOfMonth) {
                    result = false;
                } else {
                    result = true;
                }
            }
            break;
        }
        // Yearly by day checks the weekday mask, the start's month and the instance, without an
        // interval test.
        case CalEvent.REPEAT_YEARLY_BY_DAY_INTERVAL: {
            int startMask = 1 << (startOfDay.get(java.util.Calendar.DAY_OF_WEEK) - 1);
            
            if ((dayOfWeekMask & startMask) == 0) {
                result = false;
            } else if (startOfDay.get(java.util.Calendar.MONTH) != month) {
                result = false;
            } else if (!CalEventIterator.isValidInstance(startOfDay, instance, dayOfWeekMask)) {
                result = false;
            } else {
                result = true;
            }
            break;
        }
        // Unknown recurrence types never occur.
        default:
            result = false; // default for unknown repeats
        }

        // a matching day still has to pass the deleted occurrence test
        if (result && !deletedOccurrencesOK) {
            // The deleted occurrences are one string that is searched for the tested day's date
            // text.
            String deleteExceptions = cursor.getString(cursor.getColumnIndexOrThrow("DeleteExceptions"));
            cursor.getString(cursor.getColumnIndexOrThrow("RParentId"));
            if (deleteExceptions != null && deleteExceptions.length() != 0) {
                // The date is formatted in the calendar's own zone, so the text names the local
                // day being tested.
                String testDay = CalUtils.dateFormat(startOfDay.getTime(), startOfDay.getTimeZone(), "yyyy-MM-dd");
                // This is a plain substring search: any position of the yyyy-MM-dd text in the
                // string counts as a deletion.
                int dayIndex = deleteExceptions.indexOf(testDay);
                if (dayIndex >= 0) {
                    result = false; // the occurrence on this day was deleted
                }
            }
        }
        return result;
    }
    
    /**
     * Tests whether the month of test is a whole number of intervals after the month of earliest.
     */
    private boolean fallsOnNthMonth(java.util.Calendar earliest, java.util.Calendar test, int interval) {
        boolean result;
        if (interval == 0) {
            Log.w("Alarm", "Illegal rInterval field value (0) in repeating Event #" + SelreRoDatabase.getId(cursor));
            result = false;
        } else {
            // Year*12+month turns each calendar month into one integer, so differences span year
            // boundaries; month 10 of one year and month 0 of the next are 12-10 = 2 apart.
            int earliestYearMonth = earliest.get(java.util.Calendar.YEAR)*12 + earliest.get(java.util.Calendar.MONTH) + (1-1);  
            int startYearMonth = test.get(java.util.Calendar.YEAR)*12 + test.get(java.util.Calendar.MONTH);
            // With an interval of 2, that difference of 2 passes and a difference of 3 fails.
            if (((startYearMonth - earliestYearMonth) % interval) == 0) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Returns the start of the next event occurrence after tooEarly, or null.
     */
    private Date getNextOccurenceStartDate(TimeZone alarmTimeZone, Date tooEarly, boolean useVirtualStartTimeForAllDayEvents, TimeZone timeZoneForFloatingEvents) {
        // The iterator starts at tooEarly, and its results are then filtered to starts strictly
        // after it.
        CalEventIterator eventIter = iterator(db, cursor, tooEarly, timeZoneForFloatingEvents);
                        
        // the virtual start time moves untimed events to the default reminder time of day
        while (eventIter.hasNext()) {
            CalEventIterator.Occurrence nextO = eventIter.next();
            Date start = nextO.startTime;
            // Applying virtual start times keeps this result comparable with the main search,
            // which also works on virtual starts.
            if (useVirtualStartTimeForAllDayEvents)
                start = getVirtualStartTime(alarmTimeZone, start);
            // The first start strictly after the cutoff is returned, and null is returned when the
            // iterator runs out first.
            if (start.getTime() > tooEarly.getTime()) {
                return start;
            }
        }
        return null;
    }

    /**
     * Computes each configured reminder time for one occurrence and returns the earliest one after
     * tooEarly, or null.
     */
    private Date getEarliestReminderFor(Date startTime, Date tooEarly) {
        Date earliestSoFar = null;
        // A single Date is reused for most candidates; getEarlier copies the first one it accepts,
        // so later changes to it do not affect the result.
        Date candidate = new Date();
        
        // A value of 0 in remOne or remTwo means that reminder is off; otherwise it is a lead in
        // minutes.
        int rem1 = as.remOne;
        if (rem1 != 0) {
            if (rem1 == 1) {
                rem1 = 0; // a setting of 1 means a reminder at the start time
            }
            // For example, a remOne of 15 gives an alarm 15 minutes before the start.
            candidate.setTime(startTime.getTime() - (((long) rem1) * 60 * 1000L));
            earliestSoFar = getEarlier(earliestSoFar, candidate, tooEarly);
        }
        
        int rem2 = as.remTwo;
        if (rem2 != 0) {
            candidate.setTime(startTime.getTime() - (((long) rem2) * 60 * 1000L));
            earliestSoFar = getEarlier(earliestSoFar, candidate, tooEarly);
        }
        
        // the repeated reminders go from earliest to latest, so stop once past tooEarly
        for (int i = as.remHourly; i > 0; i--) {
            // The hourly count runs from the largest lead down: with remHourly 3 the candidates
            // are 3, 2 and then 1 hours before the start.
            candidate.setTime(startTime.getTime() - 60L * i * 60 * 1000L);
            earliestSoFar = getEarlier(earliestSoFar, candidate, tooEarly);
            if (candidate.after(tooEarly)) {
                break;
            }
        }

        // Daily and weekly leads follow the same pattern, stepping down from the largest multiple.
        for (int i = as.remDaily; i > 0; i--) {
            candidate.setTime(startTime.getTime() - 60 * 24L * i * 60 * 1000L);
            earliestSoFar = getEarlier(earliestSoFar, candidate, tooEarly);
            if (candidate.after(tooEarly)) {
                break;
            }
        }
  
        // As with the hourly and daily leads, the loop stops at the first candidate after the
        // cutoff.
        for (int i = as.remWeekly; i > 0; i--) {
            candidate.setTime(startTime.getTime() - 60 * 24 * 7L * i * 60 * 1000L);
            earliestSoFar = getEarlier(earliestSoFar, candidate, tooEarly);
            if (candidate.after(tooEarly)) {
                break;
            }
        } 
        
        int remMonthly = as.remMonthly;
        if (remMonthly > 0) {
            // Monthly leads use calendar months, so their length follows the actual month rather
            // than a fixed number of days.
            java.util.Calendar cal = CalendarPool.getInstance();
            cal.setTime(startTime);
            // The calendar starts remMonthly months before the start and moves one month later per
            // step, so it visits the earliest candidate first.
            cal.add(java.util.Calendar.MONTH, -remMonthly);
            
            for (int i = as.remMonthly; i > 0; i--) {
                candidate = cal.getTime();
                earliestSoFar = getEarlier(earliestSoFar, candidate, tooEarly);
                if (candidate.after(tooEarly)) {
                    break;
                }
                // The calendar moves one month later for the next, nearer candidate.
                cal.add(java.util.Calendar.MONTH, 1);
            }
            
            CalendarPool.release(cal);
        }
        
        // Any result at or before the cutoff is logged and dropped, so callers only receive an
        // alarm strictly after it.
        if (earliestSoFar != null && !earliestSoFar.after(tooEarly)) {
            Log.w("Alarm", "ILLEGAL EARLIEST NEXT ALARM GENERATED FOR EVENT " + SelreRoDatabase.getId(cursor));
            earliestSoFar = null;
        }
        
        return earliestSoFar;
    }

    /**
     * Returns the earlier of the current best and candidate, counting only candidates strictly
     * after tooEarly.
     */
    private Date getEarlier(Date earliestSoFar, Date candidate, Date tooEarly) {
        Date result = earliestSoFar;
        CalAlarmService.getAlarmTimeZone(db, cursor); 
        if (candidate.getTime() % 60000 != 0) {
        }
        // Candidates at or before the cutoff leave the current best unchanged.
        if (candidate.after(tooEarly)) {
            if (earliestSoFar == null) {
                // The first accepted candidate is copied, because callers reuse and change their
                // candidate Date.
                result = new Date(candidate.getTime());
            } else if (candidate.before(earliestSoFar)) {
                // A later, earlier candidate overwrites the existing object in place, so any
                // reference the caller holds to it sees the new time.
                result.setTime(candidate.getTime());
            }
        }
        return result;
    }
    
    /**
     * Returns the occurrence start with seconds cleared; untimed events are
     * moved to the default reminder time of day.
     */
    private Date getVirtualStartTime(TimeZone eventTimeZone, Date occurrenceStartDate) {
        // The untimed flag is read from the current cursor row.
        boolean isUntimed = CalEvent.getIsUntimed(cursor);
        return getVirtualStartTime(eventTimeZone, occurrenceStartDate, isUntimed);
    }
    
    /**
     * Clears seconds and milliseconds and, for untimed events, sets the time of day to 540 minutes
     * after midnight in the given zone.
     */
    public static Date getVirtualStartTime(TimeZone eventTimeZone, Date occurrenceStartDate, boolean isUntimed) {
        java.util.Calendar startCal = CalendarPool.getInstance(eventTimeZone);
        startCal.setTime(occurrenceStartDate);
        startCal.set(java.util.Calendar.SECOND, 0);
        startCal.set(java.util.Calendar.MILLISECOND, 0);
        if (isUntimed) {
            CalUtils.setTimeAsOffsetFromMidnight(startCal, DEFAULT_ALL_DAY_REMINDER_TIME_OFFSET);
        }
        Date virtualStart = startCal.getTime();
        CalendarPool.release(startCal);
        return virtualStart;
    }
    
    /**
     * If cal is before tooEarly, moves it to the start time of day on tooEarly's date.
     */
    private static void moveUpToDay(java.util.Calendar cal, Date tooEarly, Date startTime, int startHourOfDay, int startMinute) {
        // cal moves only when it is still before the cutoff; otherwise it is left as it is.
        if (tooEarly.after(cal.getTime())) {
            // The start is loaded first so the start's time of day is carried over before the date
            // is replaced.
            cal.setTime(startTime);
            cal.set(java.util.Calendar.SECOND, 0);
            cal.set(java.util.Calendar.MILLISECOND, 0);

            java.util.Calendar tooEarlyCal = CalendarPool.getInstance(cal.getTimeZone());
            tooEarlyCal.setTime(tooEarly);
            
            int year = tooEarlyCal.get(java.util.Calendar.YEAR);
            int month = tooEarlyCal.get(java.util.Calendar.MONTH);
            int dayOfMonth = tooEarlyCal.get(java.util.Calendar.DATE);
            
            CalendarPool.release(tooEarlyCal);
            // For example, a 14:30 start with a cutoff of 16:00 on some day gives 14:30 that day,
            // which is still before the cutoff; the main loop skips it and steps to the next day.
            cal.set(year, month, dayOfMonth);
            
            // Restores the start's hour and minute if the new date lies across a DST change from
            // the start.
            CalEventIterator.fixAnyDSTShiftOfStartTime(cal, startHourOfDay, startMinute);
        }
    }
    
    // largest reminder lead time in minutes
    private static long getMaximumLeadTime(CalEvent.AlarmSetting as) {
        // Returns the largest configured lead time in minutes, which gives the main search its
        // stopping bound.
        long max = 0;
        long rem = as.remOne;
        if (rem > max) {
            max = rem;
        }
        rem = as.remTwo;
        if (rem > max) {
            max = rem;
        }
        // The repeated leads count their largest multiple; for example, a remDaily of 2 gives
        // 2*24*60 = 2880 minutes.
        rem = as.remHourly*60;
        if (rem > max) {
            max = rem;
        }
        rem = as.remDaily*24*60;
        if (rem > max) {
            max = rem;
        }
        rem = as.remWeekly*7*24*60;
        if (rem > max) {
            max = rem;
        }
        
        // Months are taken as 31 days, the longest month, so the bound is never shorter than a
        // real monthly lead.
        rem = as.remMonthly*31*24*60;
        if (rem > max) {
            max = rem;
        }
        return max;
    }
    
    /**
     * Builds the iterator used only to cross-check the main search.
     */
    private static CalEventIterator iterator(SQLiteDatabase db, Cursor cursor, Date startDate, TimeZone timeZoneForFloatingEvents) {
        return new CalEventIterator(db, cursor, startDate, true, timeZoneForFloatingEvents);
    }
}
