package com.selrero.airsetlib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/*
 * Time zone helpers: maps user time zone ids (rows of the UserTimeZonesTable)
 * to java.util.TimeZone objects and generates iCalendar VTIMEZONE text.
 */
public class SelreRoTimeZone
    {
    /*
     * User time zone ids carry flag bits above the id itself.
     */
    public static final int FLOATING_TIME = 1024; // floating time, no time zone conversion applies
    /**
     * The flags sit above the ten id bits, so masking recovers the id: 2053 (2048 | 5) & 1023 is
     * 5.
     */
    public static final int DISPLAY_IN_LOCAL_TIME = 2048; // display in the local time zone
    public static final int TIME_ZONE_ID_MASK = 1023;  // values from 1-1023 represent time zone ids (0 represents undesignated)
    
    /*
     * Cache of the UserTimeZonesTable records, by id and by Olson id.
     */
    public static HashMap<Integer, UserTimeZone> userTimeZones = null;
    public static HashMap<String, UserTimeZone> userTimeZonesByOlsonId = null;
    public static class UserTimeZone
        {
        public int userTimeZoneId;
        public String displayName;
        public String olsonTimeZoneId;
        public int tzRuleHash;
        }
    
    /*
     * Since the local TimeZone is checked a lot, speed up performance
     * by storing a static copy in memory for immediate retrieval.
     */
    protected static TimeZone cachedLocalTimeZone = null;
    
    /**
     * The result is computed once and kept for the life of the process, but a null database
     * returns the device default without touching the cache.
     */
    public static TimeZone getLocalTimeZone(SQLiteDatabase database)
        {
        if(database == null)
            return TimeZone.getDefault();
        if(cachedLocalTimeZone == null)
            {
            // use the user time zone if its rules match the device default time zone
            TimeZone userTZ = SelreRoDatabase.getUserTimeZone(database);
            // This call fills userTimeZones through ensureTimeZonesCached, which the lookup on the
            // next line relies on.
            int userTimeZoneId = getUserTimeZoneId(database, userTZ);
            UserTimeZone utz = userTimeZones.get(userTimeZoneId);
            int userTZRuleHash = (utz != null) ? utz.tzRuleHash : 0;
            // With ruleCalculationOnly set, TZID and TZNAME are left out, so the text and its hash
            // depend only on offsets and transition rules. Zones with different ids but the same
            // rules compare equal.
            int localTZRuleHash = generateVTimeZone(TimeZone.getDefault(), 1970, true, true).hashCode();
            if(utz != null && userTZRuleHash == localTZRuleHash)
                cachedLocalTimeZone = userTZ;
            else
                cachedLocalTimeZone = TimeZone.getDefault();
            }
        return cachedLocalTimeZone;
        }
    
    /**
     * Returns null for floating times, since no conversion applies to them.
     */
    public static TimeZone getTimeZone(SQLiteDatabase database,
            int userTimeZoneId)
        {
        TimeZone timeZone = null;
        // floating times get no time zone, the caller doesn't want any conversions
        if((userTimeZoneId & FLOATING_TIME) == 0)
            {
            // strip away the flag bits, if they're there
            int id = userTimeZoneId & TIME_ZONE_ID_MASK;
            // A missing row leaves utz null, so reading its field throws and lands in the catch.
            // That drops the cache and falls back to the user time zone.
            try {
                // cache the user time zones if needed
                if(userTimeZones == null)
                    cacheUserTimeZones(database);
                // no designated time zone, use the user time zone
                if(userTimeZoneId == 0)
                    timeZone = SelreRoDatabase.getUserTimeZone(database);  
                else
                    {
                    // use the UserTimeZone object and the OlsonTimeZoneId to be the id to map to
                    // an actual java.util.TimeZone
                    UserTimeZone utz = userTimeZones.get(id);
                    String olsonTimeZoneId = utz.olsonTimeZoneId;
                    // TimeZone.getTimeZone returns GMT rather than null for an id it does not
                    // know.
                    timeZone = TimeZone.getTimeZone(olsonTimeZoneId);
                    }
                }
            catch(Exception exception)
                {
                // on a problem, reset the user timezones cache so it is read again
                userTimeZones = null;
                Log.w("TimeZone", "WARNING - UNABLE TO INTERPRET TIMEZONES, MISSING TIME ZONE DATA");
                // and go ahead and set the returned time zone to the user time zone (most likely)
                timeZone = SelreRoDatabase.getUserTimeZone(database);
                }
            }
        return timeZone;
        }
    
    /**
     * Same lookup as getTimeZone, but returns the id string, and null for floating times.
     */
    public static String getTimeZoneId(SQLiteDatabase database, int userTimeZoneId)
        {
        String timeZoneId = null;
        // floating times get no time zone, the caller doesn't want any conversions
        if((userTimeZoneId & FLOATING_TIME) == 0)
            {
            // strip away the flag bits, if they're there
            int id = userTimeZoneId & TIME_ZONE_ID_MASK;
            try 
                {
                // cache the user time zones if needed
                if(userTimeZones == null)
                    cacheUserTimeZones(database);
                // no designated time zone, use the user time zone
                if(userTimeZoneId == 0)
                    timeZoneId = SelreRoDatabase.getUserTimeZone(database).getID();
                else
                    {
                    // use the UserTimeZone object and the OlsonTimeZoneId to be the id to map to
                    // an actual java.util.TimeZone
                    UserTimeZone utz = userTimeZones.get(id);
                    timeZoneId = utz.olsonTimeZoneId;
                    }
                }
            catch(Exception exception)
                {
                // on a problem, reset the user timezones cache so it is read again
                userTimeZones = null;
                Log.w("TimeZone", "WARNING - UNABLE TO INTERPRET TIMEZONES, MISSING TIME ZONE DATA");
                // and go ahead and set the returned time zone to the user time zone (most likely)
                timeZoneId = SelreRoDatabase.getUserTimeZone(database).getID();
                }
            }
        return timeZoneId;
        }
    
    /**
     * Returns 0 (undesignated) when no row carries this zone's id.
     */
    public static int getUserTimeZoneId(SQLiteDatabase database, TimeZone timeZone)
        {
        int userTimeZoneId = 0;
        // read in the timezones if needed
        ensureTimeZonesCached(database);
        // attempt to retrieve it
        UserTimeZone utz = userTimeZonesByOlsonId.get(timeZone.getID());
        // if we got it, set the id
        if(utz != null)
            userTimeZoneId = utz.userTimeZoneId;
        return userTimeZoneId;
        }
    
    public static int ensureTimeZonesCached(SQLiteDatabase database)
        {
        // create the cache if needed
        if(userTimeZones == null)
            cacheUserTimeZones(database);
        // return the cache size (same as the number of records available in the UserTimeZonesTable)
        return userTimeZones.size();
        }
    
    /**
     * Both maps are replaced before reading, so an empty table leaves them empty rather than
     * stale.
     */
    public static void cacheUserTimeZones(SQLiteDatabase database)
        {
        // just create them fresh
        userTimeZones = new HashMap<Integer, UserTimeZone>();
        userTimeZonesByOlsonId = new HashMap<String, UserTimeZone>();
        // read in the UserTimeZonesTable records, if present
        Cursor cursor = null;
        try 
            {
            cursor = SelreRoDatabase.getCursor(database, "UserTimeZonesTable", true);
            if(cursor.getCount() > 0)
                {
                cursor.moveToFirst();
                int cUserTimeZoneId = cursor.getColumnIndexOrThrow("UserTimeZoneId");
                int cDisplayName = cursor.getColumnIndexOrThrow("DisplayName");
                int cOlsonTimeZoneId = cursor.getColumnIndexOrThrow("OlsonTimeZoneId");
                // the VTimeZone column must be present, though it is not cached
                cursor.getColumnIndexOrThrow("VTimeZone");
                int cTZRuleHash = cursor.getColumnIndexOrThrow("TZRuleHash");
                boolean madeIt = true;
                while(madeIt)
                    {
                    UserTimeZone utz = new UserTimeZone();
                    utz.userTimeZoneId = cursor.getInt(cUserTimeZoneId);
                    utz.displayName =  cursor.getString(cDisplayName);
                    utz.olsonTimeZoneId =  cursor.getString(cOlsonTimeZoneId);
                    utz.tzRuleHash = cursor.getInt(cTZRuleHash);
                    // put the time zone record on the maps for later
                    userTimeZones.put(utz.userTimeZoneId, utz);
                    // If two rows share an Olson id, the later row wins in this map; the id map
                    // keeps both.
                    userTimeZonesByOlsonId.put(utz.olsonTimeZoneId, utz);
                    // advance to the next record
                    madeIt = cursor.moveToNext();
                    }
                }
            }
        finally
            {
            if(cursor != null)
                cursor.close();
            }
        }
    
    /**
     * Answers are kept per zone id and never cleared. A zone with no row is not stored and returns
     * null, so it is queried again next time.
     */
    private static HashMap<String, Boolean> mobileTimeZoneAvailability = new HashMap<String, Boolean>();
    public static Boolean isAvailable(SQLiteDatabase database, TimeZone timeZone)
        {
        Boolean availability = mobileTimeZoneAvailability.get(timeZone.getID());
        if(availability == null)
            {
            Cursor cursor = null;
            try
                {
                cursor = getTimeZoneCursor(database, timeZone.getID());
                if(cursor != null && cursor.getCount() > 0)
                    {
                    // Uses the same hash input as getLocalTimeZone (start year 1970, rules only),
                    // so it can be compared with the stored TZRuleHash.
                    int mobileTZRuleHash = generateVTimeZone(timeZone, 1970, true, true).hashCode();
                    int serverTZRuleHash = cursor.getInt(cursor.getColumnIndexOrThrow("TZRuleHash"));
                    availability = mobileTZRuleHash == serverTZRuleHash;
                    mobileTimeZoneAvailability.put(timeZone.getID(), availability);
                    }
                }
            finally
                {
                if(cursor != null)
                    cursor.close();
                }
            }
        return availability;
        }
    
    public static Cursor getTimeZoneCursor(SQLiteDatabase database, String olsonTimeZoneId)
        {
        return SelreRoDatabase.getCursor(database, "UserTimeZonesTable", "OlsonTimeZoneId", olsonTimeZoneId);
        }
    
    public static String generateVTimeZone(TimeZone timeZone,
            int timeZoneStartYear, boolean extendRuleInEffectBack,
            boolean ruleCalculationOnly)
        {
        // calculate these once for all the data we're going to emit
        long standardOffset = timeZone.getRawOffset();
        Date standard, dlt;
        standard = dlt = null;
        String daylightRule = null;
        String standardRule = null;
        long daylightOffset;
        boolean startStandard = true;
        // A zone without DST keeps null dates and rules and produces a STANDARD block only.
        long daylightSavings = timeZone.getDSTSavings();
        if (daylightSavings != 0)
            {
            // starting today, find the next two offset transitions
            Date currentDate = new Date();
            dlt = findNextOffsetChange(currentDate, timeZone);
            Date standardCheckDate = null;
            if (dlt != null)
                standardCheckDate = findNextOffsetChange(dlt, timeZone);
            // Each search covers at most 100 weeks, so a zone whose DST has ended is written as
            // standard time only.
            if (standardCheckDate == null)  // no pair of offset transitions found
                {
                daylightSavings = 0;  // we can just assign a standard offset
                }
            else
                {
                // find actual standard/daylight times by checking offsets
                standard = standardCheckDate;
                // The first transition's kind is judged by the offset three hours after it. Raw
                // offset there means it was the change into standard time.
                long offset = timeZone.getOffset(dlt.getTime() + 3 * 60 * 60 * 1000);
                if (offset == standardOffset)
                    {
                    standard = dlt;
                    dlt = standardCheckDate;
                    }
                else
                    startStandard = false;
                standardRule = getTransitionRecurrenceRuleFor(CalICalendar.timeStampAtMomentOfDSTChange(standard, timeZone), timeZone);
                daylightRule = getTransitionRecurrenceRuleFor(CalICalendar.timeStampAtMomentOfDSTChange(dlt, timeZone), timeZone);

                // walk back through earlier transitions that follow the same rules, down to the start year
                while ((yearOf(standard, timeZone) > timeZoneStartYear || yearOf(dlt, timeZone) > timeZoneStartYear))
                    {
                    boolean stillChanging = false;  // exit this loop if we don't find a matching earlier transition
                    if (startStandard)
                        {
                        Date prevDaylight = findPreviousOffsetChange(standard, timeZone);
                        if (prevDaylight != null)
                            {
                            String prevDaylightRule = getTransitionRecurrenceRuleFor(CalICalendar.timeStampAtMomentOfDSTChange( prevDaylight, timeZone), timeZone);
                            if (prevDaylightRule.equals(daylightRule))
                                {
                                dlt = prevDaylight;
                                startStandard = false;
                                stillChanging = true;
                                }
                            }
                        }
                    else
                        {
                        Date prevStandard = findPreviousOffsetChange(dlt, timeZone);
                        if (prevStandard != null)
                            {
                            String prevStandardRule = getTransitionRecurrenceRuleFor(CalICalendar.timeStampAtMomentOfDSTChange(prevStandard, timeZone), timeZone);
                            if (prevStandardRule.equals(standardRule))
                                {
                                standard = prevStandard;
                                startStandard = true;
                                stillChanging = true;
                                }
                            }
                        }
                    if (!stillChanging)
                        break;  // nothing to change - go to rule write
                    }

                // if the rule could not be traced back to the start year and extending the rule
                // back is desired, move its defining dates into the year before the start year
                if ((yearOf(standard, timeZone) > timeZoneStartYear || yearOf(dlt, timeZone) > timeZoneStartYear) && extendRuleInEffectBack)
                    {
                    standard = backUpToOccurrenceIn(timeZoneStartYear - 1, standard, timeZone, standardRule);
                    dlt = backUpToOccurrenceIn(timeZoneStartYear - 1, dlt, timeZone, daylightRule);
                    }
                }
            }
        // Equals standardOffset when daylightSavings was zeroed above, which suppresses the
        // DAYLIGHT block.
        daylightOffset = standardOffset + daylightSavings;

        // write the STANDARD entry
        StringBuffer standardEntry = new StringBuffer();
        standardEntry.append("BEGIN:STANDARD\n");
        if (standard != null)
            standardEntry.append("DTSTART:" + CalICalendar.timeStampAtMomentOfDSTChange(standard, timeZone) + "\n");
        else
            standardEntry.append("DTSTART:" + timeZoneStartYear + "0101T000000\n");
        if (standardRule != null)
            standardEntry.append("RRULE:" + standardRule + "\n");  // already in iCalendar format
        standardEntry.append("TZOFFSETFROM:" + iCalendarOffset(daylightOffset) + "\n");
        standardEntry.append("TZOFFSETTO:" + iCalendarOffset(standardOffset) + "\n");
        String timeZoneName = timeZone.getDisplayName(false, TimeZone.SHORT);
        if (timeZoneName != null && !ruleCalculationOnly)
            standardEntry.append("TZNAME:" + timeZoneName + "\n");
        standardEntry.append("END:STANDARD\n");

        // write the DAYLIGHT entry
        StringBuffer daylightEntry = new StringBuffer();
        if (standardOffset != daylightOffset)
            {
            daylightEntry.append("BEGIN:DAYLIGHT\n");
            daylightEntry.append("DTSTART:" + CalICalendar.timeStampAtMomentOfDSTChange(dlt, timeZone) + "\n");
            if (daylightRule != null)
                daylightEntry.append("RRULE:" + daylightRule + "\n");
            daylightEntry.append("TZOFFSETFROM:" + iCalendarOffset(standardOffset) + "\n");
            daylightEntry.append("TZOFFSETTO:" + iCalendarOffset(daylightOffset) + "\n");
            timeZoneName = timeZone.getDisplayName(true, TimeZone.SHORT);
            if (timeZoneName != null && !ruleCalculationOnly)
                daylightEntry.append("TZNAME:" + timeZoneName + "\n");
            daylightEntry.append("END:DAYLIGHT\n");
            }

        // write the complete VTIMEZONE entry
        StringBuffer vTimeZoneEntry = new StringBuffer();
        vTimeZoneEntry.append("BEGIN:VTIMEZONE\n");
        if (!ruleCalculationOnly)
            vTimeZoneEntry.append("TZID:" + timeZone.getID() + "\n");
        if (!ruleCalculationOnly)
            vTimeZoneEntry.append("X-LIC-LOCATION:" + timeZone.getID() + "\n");
        // dlt is always set whenever standard is. The block with the earlier DTSTART is written
        // first.
        if (standard != null && standard.getTime() > dlt.getTime()) // daylight transition comes first
            {
            vTimeZoneEntry.append(daylightEntry);
            vTimeZoneEntry.append(standardEntry);
            }
        else
            {
            vTimeZoneEntry.append(standardEntry);
            vTimeZoneEntry.append(daylightEntry);
            }
        vTimeZoneEntry.append("END:VTIMEZONE\n");

        return vTimeZoneEntry.toString();
        }

    /**
     * Seconds are dropped: 19800000 is 330 minutes, 5 h 30 m, giving "+0530".
     */
    public static String iCalendarOffset(long milliSeconds) // -21600000 becomes "-0600"
        {
        boolean positive = milliSeconds >= 0;
        if (!positive)
            milliSeconds = -milliSeconds;

        long minutes = milliSeconds / 60000;

        int hours = (int)(minutes / 60);  // determine hours and minutes
        int m = (int)(minutes % 60);

        String hhmm = CalICalendar.zeroPad(hours * 100 + m, 4);
        if (!positive) hhmm = "-" + hhmm;
        else hhmm = "+" + hhmm;

        return hhmm;
        }
    
    /**
     * The year as seen in the zone's local time, not in UTC.
     */
    private static int yearOf(Date date, TimeZone timeZone)
        {
        java.util.Calendar dateCalendar = java.util.Calendar.getInstance(timeZone);
        dateCalendar.setTime(date);

        return dateCalendar.get(java.util.Calendar.YEAR);
        }

    private static Date backUpToOccurrenceIn(int year, Date date, TimeZone timeZone, String rrule)  // finds the same nth day of week and time of day in the given year
        {
        java.util.Calendar calendar = java.util.Calendar.getInstance(timeZone);
        // Transition moments are one second after the last instant before the change. The time of
        // day is therefore read one second earlier (e.g. 01:59:59), a local time that exists
        // before the shift. The second is added back at the end.
        calendar.setTime(new Date(date.getTime() - 1000));
        int hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
        int minute = calendar.get(java.util.Calendar.MINUTE);
        int second = calendar.get(java.util.Calendar.SECOND);
        calendar.add(java.util.Calendar.SECOND, 1);

        int dayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK);
        int month = calendar.get(java.util.Calendar.MONTH);
        // Get Nth DOW, where for instance, the last Sunday would be -1, and first through fourth
        // Sunday 1 through 4 (no 5th Sunday in this particular example)
        int nth = getNthDOW(calendar, true);  // note that date will be back to where it was.

        // position to the first day of the month in the target year
        calendar.set(java.util.Calendar.DAY_OF_MONTH, 1); // beginning of month
        // Day 1 is set before the year, so a date such as February 29 cannot roll into March in a
        // non-leap target year.
        calendar.set(java.util.Calendar.YEAR, year);
        while (calendar.get(java.util.Calendar.DAY_OF_WEEK) != dayOfWeek)
            calendar.add(java.util.Calendar.DATE, 1);

        // Now add weeks until positionally correct for month
        int occurrence = 1;
        // nth of -1 never equals a positive count, so this walks until the month changes and then
        // steps back, landing on the last occurrence. The same happens when the target month has
        // fewer occurrences than nth.
        while(occurrence != nth)
            {
            calendar.add(java.util.Calendar.DATE, 7);
            occurrence++;
            if (calendar.get(java.util.Calendar.MONTH) != month)
                {
                calendar.add(java.util.Calendar.DATE, -7);
                break; // back up so we are fine again, and exit loop
                }
            }
        
        // a transition at midnight was sampled one second earlier, on the previous day,
        // so move back a day before restoring that time
        if (hour == 23 && minute == 59 && second == 59)
            calendar.add(java.util.Calendar.DATE, -1);
        
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
        calendar.set(java.util.Calendar.MINUTE, minute);
        calendar.set(java.util.Calendar.SECOND, second);
        return new Date(calendar.getTime().getTime() + 1000);
        }

	/*
	 * Builds a yearly transition rule such as FREQ=YEARLY;BYDAY=-1SU;BYMONTH=3
	 * from the iCalendar time stamp of a transition, using the position of
	 * its day of week in the month (-1 for the last one).
	 */
    private static String getTransitionRecurrenceRuleFor(String iCalendarDateTime, TimeZone timeZone)
        {
        String freq = "FREQ=YEARLY";
        
        // Characters 4 and 5 of a stamp like 20240310T020000 are the month, "03". Integer parsing
        // drops the leading zero, giving BYMONTH=3.
        String byMonth = "BYMONTH=" + new Integer(iCalendarDateTime.substring(4, 6));

        java.util.Calendar calendar = java.util.Calendar.getInstance(timeZone);
        CalICalendar.parseICalDate(iCalendarDateTime, calendar);
        int dayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK);  // SUNDAY = 1, ..., SATURDAY = 7
        
        // Get Nth DOW, where for instance, the last Sunday would be -1, and first through fourth
        // Sunday 1 through 4 (no 5th Sunday in this particular example)

        int nth = getNthDOW(calendar, true);  // note that date will be back to where it was.
        
        // The day-of-week table is indexed by the Calendar value, SUNDAY = 1 through SATURDAY = 7.
        String day = "BYDAY=" + nth + CalICalendar.javaCalendarDaysOfWeek[dayOfWeek];

        return freq + ";" + day + ";" + byMonth;
        }
    
    /**
     * With thisMonthOnly, a day whose next week falls in another month is -1 even when it is also
     * the 4th. Sunday March 31, 2024 gives -1, while Sunday March 10 gives 2. The calendar is
     * restored before returning, and callers depend on that.
     */
    private static int getNthDOW(java.util.Calendar calendar, boolean thisMonthOnly)
        {
        Date date = calendar.getTime();
        
        int month = calendar.get(java.util.Calendar.MONTH);

        int nth = 1;  // loop goes Nth calculation (nth = -1 for last, 1 if same month)

        calendar.add(java.util.Calendar.DATE, 7);  // find out if we are at the end of this month by moving forward one week

        if (thisMonthOnly && month != calendar.get(java.util.Calendar.MONTH)) // if we've changed months, then it's the last occurrence of day of week in month
            {
            nth = -1;  // this must be the last occurrence, and we don't want to try to determine if it is the fourth or fifth
            }
        else  // otherwise, let's go backwards until we find how many times this dow has occurred this month
            {
            calendar.add(java.util.Calendar.DATE, -7);  // move back to where we started for second test

            calendar.add(java.util.Calendar.DATE, -7);  // find out if we are at the beginning of this month by moving back one week

            while (month == calendar.get(java.util.Calendar.MONTH))  // when we've changed months, we're done
                {
                nth++;  // increase then move back a week, loop tests again
                calendar.add(java.util.Calendar.DATE, -7);  // find out if we are at the beginning of this month by moving back one week
                }
            }
        
        calendar.setTime(date);  // reset to what we were passed, because repeated tests move around
        
        return nth;
        }
        
    // Code for handling general Timezone transitions.
    // Algorithm:  Start with a step of 1 week.
    // 1.  Step ahead from the start time until the offset changes.
    // 2.  Back up one step and repeat with half the step.
    // 3.  Stop when the step drops below 1/2 second.
    
    /**
     * Determines the next offset change for a timezone, starting at the given time.
     */
    public static Date findNextOffsetChange(Date startTime, TimeZone timeZone)
        {
        // start the check two seconds forward so a start time that is itself a
        // transition time is skipped
        Long transitionTime = startTime.getTime() + 2000;
        // Each pass takes at most 100 steps, so the first pass looks about 100 weeks ahead.
        long probeInterval = (long) 7 * 24 * 60 * 60 * 1000;  // start with one week
        while (probeInterval >= 500)  // until we've converged to half a second or less
            {
            transitionTime = moveForwardToLastBeforeChange(timeZone, transitionTime, probeInterval);
            if (transitionTime == null)  // no change found within the allowed steps
                return null;
            
            probeInterval /= 2;  // halve the probe
            
            if (probeInterval < 1000 * 60)  // less than one minute interval, truncate to previous second and reset probe interval to seconds
                {
                transitionTime = (transitionTime / 1000) * 1000;  // truncate
                // Once the probe is below a minute, positions and steps are whole seconds. After
                // the 1 second pass, halving gives 500, which truncates to 0 and ends the loop.
                // The result is the last whole second before the change.
                probeInterval = (1000 * (probeInterval / 1000));
                }
            }
            
        // the moment of the transition, one second after the last time before it
        return new Date(transitionTime + 1000);
        }
    
    /**
     * Returns the last sample still on the starting offset, or null when 100 steps pass without a
     * change.
     */
    private static Long moveForwardToLastBeforeChange(TimeZone timeZone, long startMillisecond, long interval)
        {
        long currentTime = startMillisecond;
        long midPoint = currentTime;
        long currentOffset = timeZone.getOffset(midPoint);  // offset normalized with DST or not accounted for
        int maxChecks = 100;  // never check more than 100 intervals

        while (true)  // maxChecks guarantees a break
            {
            midPoint += interval;  // advance a little
            if (timeZone.getOffset(midPoint) != currentOffset)
                break;

            --maxChecks;
            if (maxChecks <= 0)
                return null;  // indicate failure to find an offset change in the next maxChecks intervals
            }
        
        // back up to the last sample before the change
        midPoint -= interval;

        return midPoint;
        }
    
    /**
     * Helper that determines the previous offset change for a timezone, 
     * starting at the given time.
     */
    private static Date findPreviousOffsetChange(Date startTime, TimeZone timeZone)
        {
        // Starting two seconds earlier puts a start time that is itself a transition into the
        // older period, so the transition before it is found.
        Long transitionTime = startTime.getTime() - 2000;
        long probeInterval = (long) 7 * 24 * 60 * 60 * 1000;  // start with one week
        while (probeInterval >= 500)  // until we've converged to half a second or less
            {
            transitionTime = moveBackwardToLastBeforeChange(timeZone, transitionTime, probeInterval);
            if (transitionTime == null)  // no change found within the allowed steps
                return null;
            
            probeInterval /= 2;  // halve the probe
            
            if (probeInterval < 1000 * 60)  // less than one minute interval, truncate to previous second and reset probe interval to seconds
                {
                transitionTime = (transitionTime / 1000) * 1000;  // truncate
                probeInterval = (1000 * (probeInterval / 1000));
                }
            }
            
        // The backward search ends on the first whole second with the later offset, i.e. the
        // transition moment itself, matching what findNextOffsetChange returns.
        return new Date(transitionTime);
        }
    
    /**
     * Returns the earliest sample still on the starting offset, or null when 100 steps back find
     * no change.
     */
    private static Long moveBackwardToLastBeforeChange(TimeZone timeZone, long startMillisecond, long interval)
        {
        long currentTime = startMillisecond;
        long midPoint = currentTime;
        long currentOffset = timeZone.getOffset(midPoint);  // offset normalized with DST or not accounted for
        int maxChecks = 100;  // never check more than 100 intervals

        while (true)  // maxChecks guarantees a break
            {
            midPoint -= interval;  // backup a little
            if (timeZone.getOffset(midPoint) != currentOffset)
                break;
            
            --maxChecks;
            if (maxChecks <= 0)
                return null;  // indicate failure to find an offset change in the previous maxChecks intervals
            }
        
        // advance to the last sample before the change
        midPoint += interval;

        return midPoint;
        }
    }
