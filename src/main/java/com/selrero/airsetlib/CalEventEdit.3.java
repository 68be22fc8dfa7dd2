package com.selrero.airsetlib;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.Date;
import java.util.TimeZone;

/**
 * Edit screen for a calendar event. The org_ fields snapshot the values as loaded, so they can be
 * told apart from the edited working fields.
 */
public class CalEventEdit extends CalEventBase {

    Cursor cursor;
    Integer durMinute;
    String endDateRef;
    int endDay;
    int endDow;
    String endDowRef;
    Integer endMinute;
    int endMonth;
    String endTimeRef;
    int endYear;
    Cursor euCursor;
    TimeZone eventTimeZone;
    String id_2;
    boolean isTimeZoneSpecific;
    Date occStartTime;
    String org_deleteExceptions;
    Integer org_durMinute;
    String org_editingTimeZoneId;
    int org_endDayNum;
    Integer org_endMinute;
    String org_occurrenceDays;
    String org_repOccurrenceDays;
    int org_startDay;
    int org_startDayNum;
    Integer org_startMinute;
    String repOccurrenceDays;
    String startDateRef;
    int startDay;
    int startDow;
    String startDowRef;
    Integer startMinute;
    int startMonth;
    String startTimeRef;
    int startYear;
    int dayNum = Integer.MIN_VALUE;
    String editingTimeZoneId = null;
    String timeZoneRef = "";
    boolean isPrivate = false;
    boolean isAllDay = false;
    int repType = 0;
    int repInterval = 0;
    int repInstance = 0;
    int repDayofWeekMask = 0;
    int repUntilDay = 0;
    int repStartDay = 0;
    int repEndDay = 0;
    int repFlags = 0;
    int repParentId = 0;
    int org_repType = 0;
    int org_repInterval = 0;
    int org_repInstance = 0;
    int org_repDayofWeekMask = 0;
    int org_repUntilDay = 0;
    int org_repStartDay = 0;
    int org_repEndDay = 0;
    int org_repFlags = 0;
    int org_repParentId = 0;

    /**
     * Builds the time text for one event row. An untimed single-day row gives null. Multi-day rows
     * give placeholder text.
     */
    public String getTimeRef(Cursor cursor) {
        int cStartDay           = cursor.getColumnIndexOrThrow("StartDay");
        int cEndDay             = cursor.getColumnIndexOrThrow("EndDay");
        int cStart              = cursor.getColumnIndexOrThrow("Start");
        int cEndDelta           = cursor.getColumnIndexOrThrow("EndDelta");
        int cFlags              = cursor.getColumnIndexOrThrow("Flags");
        
        int startDay            = cursor.getInt(cStartDay);
        // A null EndDay means the event ends on its start day, so days becomes 1.
        int endDay              = startDay;
        if (!cursor.isNull(cEndDay))
            endDay              = cursor.getInt(cEndDay);
        
        Integer endMinute   = null;
        
        Integer startMinute = null;
        if (!cursor.isNull(cStart)) {
            startMinute = cursor.getInt(cStart);
            endMinute   = startMinute;
        }
        
        if (!cursor.isNull(cEndDelta)) {
            Integer endDelta = cursor.getInt(cEndDelta);
            // With Start 540 and EndDelta 60, endMinute is 600 and both times are shown.
            endMinute = startMinute + endDelta;
        }
        
        int days = endDay - startDay + 1;
        String timeRef = null;
        
        if (days <= 1) {
            if (startMinute != null) {
                timeRef = CalUtils.formatTime (startMinute, this);
                // Without EndDelta, endMinute equals startMinute and only the start time is shown.
                if (!endMinute.equals(startMinute)) {
                    String endRef = CalUtils.formatTime (endMinute, this);
                    timeRef += " - " + endRef;
                }
            }
        }
        else {
            if (startMinute == null) {
                timeRef = "Not Implemented: Untimed Multi Day time ref";
            }
            else {
                timeRef = "Not Implemented: Timed Multi Day time ref";
            }
        }

        return timeRef;   
    }
    
    /**
     * Builds the recurrence description and, as a side effect, loads the rep and org_rep fields
     * from the row.
     */
    public String getRecurrenceRef (Cursor cursor, boolean shortVersion) {
        int cRType              = cursor.getColumnIndexOrThrow("RType");
        int cRInterval          = cursor.getColumnIndexOrThrow("RInterval");
        int cRInstance          = cursor.getColumnIndexOrThrow("RInstance");
        int cRDayOfWeekMask     = cursor.getColumnIndexOrThrow("RDayOfWeekMask");
        int cRUntilDay          = cursor.getColumnIndexOrThrow("RUntilDay");
        int cRParentId          = cursor.getColumnIndexOrThrow("RParentId");
        int cOccurrenceDays     = cursor.getColumnIndexOrThrow("OccurrenceDays");
        int cStartDay           = cursor.getColumnIndexOrThrow("StartDay");
        int cEndDay             = cursor.getColumnIndexOrThrow("EndDay");
        int cFlags              = cursor.getColumnIndexOrThrow("Flags");
        
        int flags               = cursor.getInt(cFlags);
        int startDay            = cursor.getInt(cStartDay);
        int endDay              = startDay;
        if (!cursor.isNull(cEndDay))
            endDay              = cursor.getInt(cEndDay);
        int days                = endDay - startDay + 1;
        
        int rType               = cursor.getInt(cRType);
        int rParentId           = 0;
        Integer rUntil          = null;
        int rInstance           = 0;
        int rInterval           = 0;
        
        String until_fmt        = "";
        String freq             = "";
        String rNth_DOW         = "";
        
        int[] template          = null;
        if (rType != 0) {
            rParentId           = cursor.getInt(cRParentId);
            if (!cursor.isNull(cRUntilDay))
                rUntil          = cursor.getInt(cRUntilDay);
            rInstance           = cursor.getInt(cRInstance);
            rInterval           = cursor.getInt(cRInterval);
            
            int dayofWeekMask   = cursor.getInt(cRDayOfWeekMask);
            repDayofWeekMask    = dayofWeekMask;
            
            if (dayofWeekMask == 127) // every day
                rNth_DOW        = getString(R.string.EventsTable_S_DESC_DAY);
            else if (dayofWeekMask == 62) // Monday to Friday
                rNth_DOW        = getString(R.string.EventsTable_S_DESC_WEEKDAY);
            else if (dayofWeekMask == 65) // Saturday and Sunday
                rNth_DOW        = getString(R.string.EventsTable_S_DESC_WEEKEND_DAY);
            else {
                // format it manually;
                for (int dow = 0; dayofWeekMask != 0; dow++, dayofWeekMask >>= 1) {
                    // Bit 0 maps to weekdayNames[0], and each pass shifts the mask right. A
                    // remaining mask of exactly 1 means this is the highest set bit, so it gets "
                    // and " instead of ", ". For example, mask 42 (bits 1, 3 and 5) gives
                    // names[1], names[3] and names[5].
                    if ((dayofWeekMask & 0x01) != 0) {
                        if (rNth_DOW != "") {
                            if (dayofWeekMask == 1) 
                                rNth_DOW += " and ";
                            else 
                                rNth_DOW += ", ";
                            rNth_DOW += CalUtils.weekdayNames[dow];
                        }
                        else
                            rNth_DOW = CalUtils.weekdayNames[dow];
                    }
                }   
            }
        }
        
        // These assignments run before the switch, so every call, including the early returns for
        // types -2 and 0, overwrites the rep fields and re-snapshots the org_rep originals from
        // this cursor row. When rType is 0 the mask field keeps whatever value it already held.
        repType             = rType;
        repInterval         = rInterval;
        repInstance         = rInstance;
        repUntilDay         = rUntil != null ? rUntil : 0;
        repStartDay         = startDay;
        repEndDay           = endDay;
        repFlags            = flags;
        repParentId         = rParentId;
        repOccurrenceDays   = cursor.getString(cOccurrenceDays);

        org_repType             = repType;
        org_repInterval         = repInterval;
        org_repInstance         = repInstance;
        org_repDayofWeekMask    = repDayofWeekMask;
        org_repUntilDay         = repUntilDay;
        org_repStartDay         = repStartDay;
        org_repEndDay           = repEndDay;
        org_repFlags            = repFlags;
        org_repParentId         = repParentId;
        org_repOccurrenceDays   = repOccurrenceDays;

        String recurrenceRef    = null;
        
        switch (rType) {
            case -2:
                return "Not Implemented: Custom Occurrences";
            case 0:
                return "";
            case 1:
            {
                freq            = CalUtils.everyRthString(context, rInterval, getString (R.string.EventsTable_S_DESC_DAY), getString (R.string.EventsTable_S_DESC_DAYS));
                
                if (shortVersion) {
                    template    = new int[] {
                        R.string.EventsTable_S_RDAILY_SHORT_DESC , // UNTIL
                        R.string.EventsTable_S_RDAILY_SHORT_DESC };
                }
                else {
                    template    = new int[] {
                        R.string.EventsTable_S_RDAILY_FOREVER_DESC , // UNTIL
                        R.string.EventsTable_S_RDAILY_DESC };
                }
                break;
            }
            case 2:
            {
                freq            = CalUtils.everyRthString(context, rInterval, getString (R.string.EventsTable_S_DESC_WEEK), getString (R.string.EventsTable_S_DESC_WEEKS));
                
                // The short weekly wording is used only for an interval of 1. Other intervals fall
                // back to the full template.
                if (shortVersion && rInterval == 1) {
                    template    = new int[] {
                        R.string.EventsTable_S_RWEEKLY_SHORT_DESC , // UNTIL
                        R.string.EventsTable_S_RWEEKLY_SHORT_DESC };   
                }
                else {
                    template    = new int[] {
                        R.string.EventsTable_S_RWEEKLY_FOREVER_DESC , // UNTIL
                        R.string.EventsTable_S_RWEEKLY_DESC };   
                }
                break;
            }
            case 3:
            {
                freq            = CalUtils.everyRthString(context, rInterval, getString (R.string.EventsTable_S_DESC_MONTH), getString (R.string.EventsTable_S_DESC_MONTHS));
                
                template        = new int[] {
                    R.string.EventsTable_S_RMONTH_DATE_FOREVER_DESC , // UNTIL
                    R.string.EventsTable_S_RMONTH_DATE_DESC };
                break;
            }
            case 4:
            {
                freq            = CalUtils.everyRthString(context, rInterval, getString (R.string.EventsTable_S_DESC_MONTH), getString (R.string.EventsTable_S_DESC_MONTHS));
                
                template        = new int[] {
                    R.string.EventsTable_S_RMONTH_NTH_DAY_OF_WEEK_FOREVER_DESC , // UNTIL
                    R.string.EventsTable_S_RMONTH_NTH_DAY_OF_WEEK_DESC };
                break;
            }
            case 5:
            {
                freq            = CalUtils.everyRthString(context, rInterval, getString (R.string.EventsTable_S_DESC_YEAR), getString (R.string.EventsTable_S_DESC_YEARS));
                
                template        = new int[] {
                    R.string.EventsTable_S_RYEAR_DATE_FOREVER_DESC , // UNTIL
                    R.string.EventsTable_S_RYEAR_DATE_DESC };
                break;
            }
            case 6:
            {
                freq            = CalUtils.everyRthString(context, rInterval, getString (R.string.EventsTable_S_DESC_YEAR), getString (R.string.EventsTable_S_DESC_YEARS));
                
                template        = new int[] {
                    R.string.EventsTable_S_RYEAR_MONTH_NTH_DAY_OF_WEEK_FOREVER_DESC , // UNTIL
                    R.string.EventsTable_S_RYEAR_MONTH_NTH_DAY_OF_WEEK_DESC };
                break;
            }
        }
        
        if (template != null) {
            // Both the start day and the until day are read in GMT rather than the device zone.
            java.util.Calendar gmtC   = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));

            gmtC.setTime    (CalUtils.fromDayNumber (startDay));
            String nDate    = CalUtils.getMonthShortDateYear(gmtC);
            String nMonth   = CalUtils.monthNames[gmtC.get (java.util.Calendar.MONTH)];
            // DAY_OF_MONTH is 1-based, while the daysOfMonth table is indexed from 0.
            String nDOM     = CalUtils.daysOfMonth[gmtC.get (java.util.Calendar.DAY_OF_MONTH) - 1];
            String nRth     = CalUtils.rthWeekString (context, rInstance);
            
            
            if (rUntil != null) {
                gmtC.setTime(CalUtils.fromDayNumber (rUntil + 1 - 1));
                until_fmt   = CalUtils.getMonthShortDateYear(gmtC);
            }

            // Index 1 is taken when an until day exists, index 0 otherwise. The argument order is
            // positional, so the string resources depend on it and it must not be reordered.
            recurrenceRef   = getString(template[rUntil != null ? 1 : 0], // UNTIL
                                        new Object[]{ freq, rNth_DOW, nRth, nMonth, nDOM, nDate, until_fmt });
        }
        else 
            recurrenceRef   = "Not implemented: " + cRType;

        return recurrenceRef;
    }
    
    /**
     * Shows reminder slot remIdx (0 or 1). A positive value is shown, 0 shows the empty label, and
     * a negative value hides the row.
     */
    private TextView addMinuteReminder (int remIdx, LinearLayout v, int minutes) {
        RelativeLayout rL   = null;
        TextView t          = null;
        rL                  = (RelativeLayout) findViewById(remIdx == 0 ? R.id.remOneLayout : R.id.remTwoLayout);
                
        if (minutes > 0) {
            String s        = "";
            if (minutes == 1)
                s = getString(R.string.EventsTable_S_LABEL_REMINDER_0);
            else if (minutes >= 60 && minutes % 60 == 0) {
                if (minutes >= 1440 && minutes % 1440 == 0) {
                    if (minutes >= 10080 && minutes % 10080 == 0)
                        s = getNUnits (minutes / 10080, "week", "weeks", false, " before");
                    else
                        s = getNUnits (minutes / 1440, "day", "days", false, " before");
                }
                else
                    s = getNUnits (minutes / 60,   "hour", "hours", false, " before");
            }
            else
                s = getNUnits (minutes, "minute", "minutes", false, " before");
            
            if (rL != null)
                rL.setVisibility(Var.notEmpty(s) ? View.VISIBLE : View.GONE);
            
            if (Var.notEmpty(s)) {
                if (remIdx == 0) 
                    t   = (TextView) findViewById(R.id.rem0);
                else
                    t   = (TextView) findViewById(R.id.rem1);
                
                if (t != null)
                    t.setText(s);
                
                TextView stv    = null;
                switch (remIdx) {
                    case 0: 
                        stv        = ((TextView) findViewById(R.id.reminderFirst));
                        break;
                    case 1: 
                        stv        = ((TextView) findViewById(R.id.reminderSecond));
                        break;
                }
                
                if (stv != null)
                    stv.setText("" + minutes);
            }
        }
        else if (minutes == 0) {
            
            if (remIdx == 0) 
                t   = (TextView) findViewById(R.id.rem0);
            else
                t   = (TextView) findViewById(R.id.rem1);
            
            // An empty first slot reads as none, and an empty second slot invites adding another.
            String s        = getString((remIdx == 0) ? R.string.EventsTable_S_LABEL_REMINDER_NONE:
                                                        R.string.EventsTable_S_LABEL_REMINDER_ANOTHER);

            if (t != null)
                t.setText(s);
            
            TextView stv    = null;
            switch (remIdx) {
                case 0: 
                    stv    = ((TextView) findViewById(R.id.reminderFirst));
                    break;
                case 1: 
                    stv    = ((TextView) findViewById(R.id.reminderSecond));
                    break;
            }
            
            if (stv != null)
                stv.setText("0");
        }
        else {
            if (rL != null)
                rL.setVisibility(View.GONE);
        }
        
        // Slot 0 must be loaded before slot 1: passing a positive value here resets slot 1 to the
        // empty "another" entry and wipes any reminder already shown there.
        if (remIdx == 0) {
            // checkAndshowHide Remind_Two //
            checkAndShowHide_RemTwo (v, minutes > 0);
        }
        
        return t;
    }

    private void checkAndShowHide_RemTwo(LinearLayout v, boolean showIt) {
        TextView remView0       = (TextView) findViewById (R.id.rem0);
        TextView remView1       = (TextView) findViewById (R.id.rem1);
        RelativeLayout layout1  = (RelativeLayout) findViewById (R.id.remOneLayout);
        RelativeLayout remLayout1
                                = (RelativeLayout) findViewById (R.id.remTwoLayout);
                
        if (remView0 != null) {
            TextView stv0   = ((TextView) findViewById(R.id.reminderFirst));
            TextView stv1   = ((TextView) findViewById(R.id.reminderSecond));

            String val      = ""+stv1.getText();
            // The hidden reminderFirst and reminderSecond views hold raw minutes as text, and "0"
            // marks an empty slot. When slot 0 is cleared and slot 1 holds a value, slot 1's label
            // and minutes move up into slot 0 and slot 1 becomes empty.
            if (!showIt) {
                // slide it up if there is something loaded in remLayout1
                if (val.equals("0")) { // if it has the 0 value, just hide it instead of sliding it up.
                    if (remLayout1 != null)
                        remLayout1.setVisibility(View.GONE);
                }
                else {
                    if (remView1 != null) {
                        stv0.setText(stv1.getText());
                        stv1.setText("0");
                        
                        remView0.setText(remView1.getText());
                        remView1.setText(getString(R.string.EventsTable_S_LABEL_REMINDER_ANOTHER));
                    }
                }
            }
            else {
                remView1.setText(getString(R.string.EventsTable_S_LABEL_REMINDER_ANOTHER));
                stv1.setText("0");
                remLayout1.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private TextView addEveryNReminder (int remIdx, LinearLayout v, int num, String unit, String units) {
        TextView t          = null;
        if (num > 0) {
            String s        = ("every " + getNUnits (num, unit, units, true, " before"));
            t               = getReminderTextView(remIdx, s);

            if (v != null)
                v.addView(t);
        }
        
        return t;
    }

    /**
     * Returns "" for num 0 or below. With hide1 set, a count of 1 drops the number, giving "every
     * week" rather than "every 1 week".
     */
    private String getNUnits (int num, String unit, String units, boolean hide1, String tail) {
        String s    = "";
        if (num > 0) {
            if (num == 1)
                s   = (hide1 ? "" : (num + " ")) + unit + " "+ tail;
            else
                s   = ((num + " ") + units + " " + tail);
        }
        
        return s;
    }
   
    private LinearLayout getSection (int id) {
        LinearLayout section    = null;
        section                 = (LinearLayout) findViewById(id);
        section.setPadding(0, 10, 0, 10);
        
        return section;
    }

    private TextView getReminderTextView (int remIdx, String s) {
        TextView t = getTextView(s);
        t.setPadding(0, 10, 6, 0);
        // setHeight takes pixels, not dp.
        t.setHeight(44);
        
        t.setOnClickListener(evTapEventReminder);
        
        Drawable chgimg = context.getResources().getDrawable(R.drawable.chevron_gray2);
        t.setCompoundDrawablesWithIntrinsicBounds(null, null, chgimg, null);
        
        return t;
    }
    
    /**
     * Fields are nulled after closing, so a repeated call closes nothing twice.
     */
    private void closeCursors() {
        if (euCursor != null) {
            euCursor.close();
            euCursor        = null;
        }
        
        if (cursor != null) {
            cursor.close();
            cursor          = null;
        }
    }
    
    /**
     * Integer.MIN_VALUE marks dayNum as not yet read. The intent is read only once, so a dayNum
     * advanced later for a new event is not overwritten.
     */
    private void confirmDayNum() {
        if (dayNum == Integer.MIN_VALUE) {
            Intent i        = getIntent(); // to get the value passed in an Intent
            Bundle b        = i.getExtras(); // Passed in the intent to activate an Activity
            id_2            = b.getString("id");
            dayNum          = b.getInt("dayNum");
            
            String ost      = b.getString("occStartTime");
            // occStartTime arrives as epoch milliseconds in string form. When it is empty,
            // occStartTime is left unchanged. A non-numeric value makes Long.valueOf throw.
            if (Var.notEmpty(ost)) {
                Long ostTimeStamp   = Long.valueOf(ost);
                occStartTime        = new Date(ostTimeStamp);
            }
        }
    }
    
    private void collectEventInformation(Cursor cursor) {
        // Note: dayNum may change if this is a new event.

        loadExtraAttr(cursor);
        
        // read the day number and occurrence start time from the intent.
        confirmDayNum();
        
        int cPrivate;
        TimeZone tz;
        int startDayNum;
        int endDayNum;
        if (cursor != null && cursor.getCount() > 0)
        {
            eventTimeZone   = CalEvent.getEventTimeZone(db, cursor);
            isTimeZoneSpecific = CalEvent.isTimeZoneSpecific(cursor);

            // A zone already chosen in the editor takes precedence over the event's own zone.
            if(editingTimeZoneId != null)
                tz          = TimeZone.getTimeZone(editingTimeZoneId);
            else
                tz          = eventTimeZone;
                        
            CalEvent.EventDayAndTime dayAndTime =
                        CalEvent.getDayAndTimeInTimeZone(db, cursor, dayNum, occStartTime, tz);
            
            startDayNum     = dayAndTime.startDay;
            endDayNum       = dayAndTime.endDay;
            startMinute     = dayAndTime.startMinute;
            endMinute       = dayAndTime.endMinute;
            
            // A null start minute marks an untimed event.
            isAllDay        = startMinute == null; // untimed events are all-day
            // All-day duration is whole days in minutes. Start day 100 and end day 102 give 2880.
            durMinute       = isAllDay ? (endDayNum - startDayNum) * 1440 : CalEvent.getDuration (db, cursor);
            
            cPrivate        = cursor.getColumnIndexOrThrow("IsPrivate");
            isPrivate       = cursor.getInt(cPrivate) > 0;
            
            int stidx       = cursor.getColumnIndexOrThrow("StartDay");
            org_startDay    = cursor.getInt(stidx);
            int oidx        = cursor.getColumnIndexOrThrow("OccurrenceDays");
            org_occurrenceDays
                            = cursor.getString(oidx);
            int dexpidx     = cursor.getColumnIndexOrThrow("DeleteExceptions");
            org_deleteExceptions
                            = cursor.getString(dexpidx);
        }
        else {
            // There's no Event yet; we're in New mode.
            if(editingTimeZoneId != null)
                tz          = TimeZone.getTimeZone(editingTimeZoneId);
            else
                tz          = Calendar.getViewingTimeZone();
            eventTimeZone   = tz;
            
            startMinute     = getNextTimeSlot();
            
            // A slot at or past midnight rolls to the next day. 1470 becomes dayNum + 1 at minute
            // 30.
            if (startMinute >= 1440) {
                dayNum++; // the next time slot falls on the next day
                startMinute         = startMinute % 1440;
            }
            
            startDayNum     = dayNum;
            endDayNum       = dayNum;
            durMinute           = 60;
            endMinute       = startMinute + durMinute;
            
            // An end past midnight moves to the next day. A start of 1410 gives an end of 1470,
            // which becomes minute 30 of endDayNum + 1.
            if (endMinute >= 1440) {
                endDayNum++;
                endMinute       = endMinute % 1440;
                durMinute       = durMinute - 1440;
            }
            
            // For a new event this includes any rollover applied to dayNum above.
            org_startDay    = dayNum;
        }
        
        java.util.Calendar c      = CalendarPool.getNuetralCalendar(startDayNum);

        startYear       = c.get(java.util.Calendar.YEAR);
        // MONTH is 0-based, and DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the - 1 when indexing
        // the short names.
        startMonth      = c.get(java.util.Calendar.MONTH);
        startDay        = c.get(java.util.Calendar.DAY_OF_MONTH);
        startDow        = c.get(java.util.Calendar.DAY_OF_WEEK);
        
        startDowRef     = CalUtils.weekdayNamesShort[startDow - 1];
        startDateRef    = genDateRef(startMonth, startDay, startYear, startDowRef);
        
        // Pooled calendars go back before c is reassigned. Do not read c after release.
        CalendarPool.release(c);
        
        c               = CalendarPool.getNuetralCalendar(endDayNum);
        endYear         = c.get(java.util.Calendar.YEAR);
        endMonth        = c.get(java.util.Calendar.MONTH);
        endDay          = c.get(java.util.Calendar.DAY_OF_MONTH);
        endDow          = c.get(java.util.Calendar.DAY_OF_WEEK);
        
        endDowRef       = CalUtils.weekdayNamesShort[endDow - 1];
        endDateRef      = genDateRef(endMonth, endDay, endYear, endDowRef);
        
        CalendarPool.release(c);
        
        // Untimed events leave the time refs as they were.
        if (startMinute != null) {
            startTimeRef        = CalUtils.formatTime (startMinute, this);
            endTimeRef          = CalUtils.formatTime (endMinute, this);
        }
        
        // Storing the resolved zone means a later call keeps this zone instead of falling back to
        // the event's or the viewing zone.
        editingTimeZoneId       = tz.getID();
        timeZoneRef             = getTimeZoneRef(editingTimeZoneId, getOccStartTime());
        
        // originals
        org_startDayNum  = startDayNum;
        org_endDayNum    = endDayNum;
        org_startMinute  = startMinute;
        org_durMinute    = durMinute;
        org_editingTimeZoneId = editingTimeZoneId;
        org_endMinute    = endMinute;
    }
}
