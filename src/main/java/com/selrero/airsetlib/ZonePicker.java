/*
 * Builds and shows a list of time zones, each row a map holding an Olson id, a label with an
 * optional clock time and annotation, a multi-line text of city, GMT offset and date, and the raw
 * offset in milliseconds. getInstance stores its arguments in static fields that the static
 * builders then read, so it has to run before the four-argument constructTimezoneAdapter or any
 * list building. getZones gathers the rows, either from every row of UserTimeZonesTable or from a
 * short deduplicated set of relevant zones, and updateItemMap fills each one. MyComparator then
 * sorts the rows by name or offset, and a click turns the row's id back into a TimeZone for the
 * ZoneSelectionListener.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ZonePicker extends ListFragment {

    private final static String TAG = "ZonePicker";

    /**
     * Static, so the database passed to the most recent getInstance is the one every later static
     * adapter build reads.
     */
    private static SQLiteDatabase mDb;

    private ZoneSelectionListener mListener;

    private static final int MENU_ALPHABETICAL = Menu.FIRST;

    private static final int MENU_TIMEZONE = Menu.FIRST + 1;

    private boolean mSortedByTimezone;

    private SimpleAdapter mTimezoneSortedAdapter;

    private SimpleAdapter mAlphabeticalAdapter;

    private static final String XMLTAG_TIMEZONE = "timezone";

    private static final String KEY_ID = "id";

    private static final String KEY_DISPLAYNAME = "name";

    private static final String KEY_GMT = "gmt";

    private static final String KEY_OFFSET = "offset";

    /**
     * Milliseconds in one hour, used to turn an offset into whole hours for the GMT text.
     */
    private static final int HOURS_1 = 3600000;

    /**
     * Substrings passed to Var.strip when building the label from the platform's long display
     * name.
     */
    private static final String[] stripForSimplerTimeDisplay = new String[]{" (US & Canada)", "; Tijuana", " Time", " Standard"};

    /**
     * Substrings passed to Var.strip when reducing the stored display name to the city line.
     */
    private static final String[] stripForCityDisplay = new String[]{"(", ")", " Time", " Standard", " DayLight", "; Tijuana"};

    /**
     * Set by getInstance and read by onActivityCreated when both adapters are built.
     */
    private static boolean worldClock;

    private static Date showThisTimeInEachZone = null;

    private String[] olsonZoneIdsToShow = null;

    /**
     * When true, getZones lists every row of UserTimeZonesTable instead of the short list; the
     * dialog resets it to false in each getInstance and toggles it with its neutral button.
     */
    public static boolean showAllZones = false;

    /**
     * Built once from GroupMembersTable on first use and reused until clearCaches; it may hold
     * null values for ids missing from SelreRoTimeZone.userTimeZones.
     */
    protected static SparseArray<SelreRoTimeZone.UserTimeZone> groupMemberUserTimeZoneCache = null;

    /**
     * Olson ids already handed to addItemByUserTimeZone during the current getZones call; it is
     * reset at the start of each call so that one id yields at most one row in the short list.
     */
    private static HashSet<String> alreadyAdded;

    /**
     * Cached by getInstance; updateItemMap compares each row's id with it to add the local
     * annotation.
     */
    private static String localTimeZoneId;
    /**
     * When non-empty, the row with this id gets the caller's annotation instead of the local one,
     * and it is the row selected and scrolled to.
     */
    private static String timeZoneIdToAnnotate;
    private static String annotation;

    /**
     * Drops the group member cache so the next short-list build queries GroupMembersTable again.
     */
    public static void clearCaches() {
        groupMemberUserTimeZoneCache = null;
    }

    /**
     * Sets the static db, mode and annotation fields shared by all instances and every static
     * builder, so a later call replaces them for earlier instances too; only the listener is kept
     * per instance.
     */
    public static ZonePicker getInstance(SQLiteDatabase db, ZoneSelectionListener l, boolean theWorldClock, Date showThisTimeInEachZone, String timeZoneIdToAnnotate, String annotation) {
        ZonePicker zp = new ZonePicker();
        mDb = db;
        zp.mListener = l;
        worldClock = theWorldClock;
        ZonePicker.showThisTimeInEachZone = showThisTimeInEachZone;
        ZonePicker.localTimeZoneId = SelreRoTimeZone.getLocalTimeZone(db).getID();

        ZonePicker.timeZoneIdToAnnotate = timeZoneIdToAnnotate;
        ZonePicker.annotation = annotation;

        return zp;
    }

    public static SimpleAdapter constructTimezoneAdapter(Context con, boolean sortedByName, boolean worldClock, Date showThisTimeInEachZone) {
        return constructTimezoneAdapter(con, sortedByName, mDb, android.R.layout.simple_list_item_2, worldClock, showThisTimeInEachZone);
    }

    /**
     * Rows are rebuilt from scratch on each call and sorted by KEY_DISPLAYNAME (text) when
     * sortedByName is true, or by KEY_OFFSET (Integer milliseconds) otherwise; the label is bound
     * to text1 and the multi-line KEY_GMT text to text2.
     */
    public static SimpleAdapter constructTimezoneAdapter(Context con, boolean sortedByName, SQLiteDatabase db, int layoutId, boolean worldClock, Date showThisTimeInEachZone) {
        boolean militaryTime = SelreRoActivity.is24Hour(con);
        final String[] from = new String[]{KEY_DISPLAYNAME, KEY_GMT};
        final int[] to = new int[]{android.R.id.text1, android.R.id.text2};

        String sortingKey = sortedByName ? KEY_DISPLAYNAME : KEY_OFFSET;
        MyComparator comparator = new MyComparator(sortingKey);

        List<HashMap<String, Object>> sortedList = getZones(con, db, worldClock, showThisTimeInEachZone, militaryTime);

        Collections.sort(sortedList, comparator);
        return new SimpleAdapter(con, sortedList, layoutId, from, to);
    }

    /**
     * Linear scan comparing tz's id with each row's KEY_ID; it returns the first matching
     * position, or -1, which callers treat as "leave the selection alone".
     */
    public static int getTimeZoneIndex(SimpleAdapter adapter, TimeZone tz) {
        String defaultId = tz.getID();
        int listSize = adapter.getCount();
        for (int i = 0; i < listSize; i++) {
            HashMap<?, ?> map = (HashMap<?, ?>) adapter.getItem(i);
            String id = (String) map.get(KEY_ID);
            if (defaultId.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * item must be one of the row maps built here, since its KEY_ID value is read as the zone id.
     */
    public static TimeZone obtainTimeZoneFromItem(Object item) {
        return TimeZone.getTimeZone((String) ((Map<?, ?>) item).get(KEY_ID));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanseState) {
        super.onActivityCreated(savedInstanseState);
        Activity activity = getActivity();

        // Both adapters are built up front, so switching the sort order only swaps adapters and
        // never rebuilds rows.
        mTimezoneSortedAdapter = constructTimezoneAdapter(activity, false, worldClock, showThisTimeInEachZone);
        mAlphabeticalAdapter = constructTimezoneAdapter(activity, true, worldClock, showThisTimeInEachZone);

        boolean defaultToSortByTimezone = true;
        setSorting(defaultToSortByTimezone);

        setHasOptionsMenu(true);
    }

    public void setZoneSelectionListener(ZoneSelectionListener l) {
        this.mListener = l;
    }

    private void setSorting(boolean sortByTimezone) {
        SimpleAdapter adapter = sortByTimezone ? mTimezoneSortedAdapter : mAlphabeticalAdapter;
        setListAdapter(adapter);

        mSortedByTimezone = sortByTimezone;

        // Selects the annotated zone when one was given, else the device default zone.
        TimeZone timeZoneToSelect = Var.notEmpty(timeZoneIdToAnnotate) ? TimeZone.getTimeZone(timeZoneIdToAnnotate) : TimeZone.getDefault();

        int defaultIndex = getTimeZoneIndex(adapter, timeZoneToSelect);
        if (defaultIndex >= 0) {
            setSelection(defaultIndex);
        }
    }

    /**
     * Returns the rows unsorted; constructTimezoneAdapter sorts them afterwards.
     */
    private static List<HashMap<String, Object>> getZones(Context con, SQLiteDatabase db, boolean worldClock, Date showThisTimeInEachZone, boolean militaryTime) {
        List<HashMap<String, Object>> myData = new ArrayList<HashMap<String, Object>>();

        alreadyAdded = new HashSet<String>();

        // Every row uses one instant: now for the world clock, else showThisTimeInEachZone if
        // given, else now. showTimeInZone is true in the first two cases, so those rows carry a
        // clock time and date.
        boolean showTimeInZone = (worldClock || (showThisTimeInEachZone != null));
        long date = (showTimeInZone && !worldClock) ? showThisTimeInEachZone.getTime() : java.util.Calendar.getInstance().getTimeInMillis();

        // Full listing: each stored row is added without the alreadyAdded check, and rows whose
        // display name is empty after the first ")" are dropped.
        if (showAllZones) {
            Cursor userTimeZones = null;
            try {
                userTimeZones = SelreRoDatabase.getCursor(mDb, "UserTimeZonesTable", true);
                userTimeZones.moveToFirst();
                int cOlsonId = userTimeZones.getColumnIndex("OlsonTimeZoneId");
                int cDisplayName = userTimeZones.getColumnIndex("DisplayName");
                do {
                    String id = userTimeZones.getString(cOlsonId);
                    String displayName = userTimeZones.getString(cDisplayName);

                    TimeZone tz = TimeZone.getTimeZone(id);
                    boolean inDaylightSavings = tz.inDaylightTime(new Date(date));
                    String javaDisplayName = tz.getDisplayName(inDaylightSavings, TimeZone.LONG);

                    // Everything up to and including the first ")" is dropped, e.g. "(GMT-05:00)
                    // Eastern Time" becomes " Eastern Time".
                    int end = displayName.indexOf(")");
                    if (end >= 0) {
                        displayName = displayName.substring(end + 1, displayName.length());
                    }

                    if (Var.notEmpty(displayName)) {
                        addItem(myData, id, javaDisplayName, displayName, date, showTimeInZone, militaryTime);
                    }

                } while (userTimeZones.moveToNext());
            } finally {
                if (userTimeZones != null) {
                    userTimeZones.close();
                }
            }
        } else {
            // Short listing: the viewing, user, local and data zones go in first, then zones with
            // a positive usage count, then group members' zones. alreadyAdded keeps only the first
            // entry per Olson id, and the order matters only for that, since the caller sorts.
            SelreRoTimeZone.ensureTimeZonesCached(db);
            addItemByTimeZone(myData, Calendar.getViewingTimeZone(), date, showTimeInZone, militaryTime);
            addItemByTimeZone(myData, SelreRoDatabase.getUserTimeZone(db), date, showTimeInZone, militaryTime);
            addItemByTimeZone(myData, SelreRoTimeZone.getLocalTimeZone(db), date, showTimeInZone, militaryTime);
            addItemByTimeZone(myData, SelreRoDatabase.getDataTimeZone(db), date, showTimeInZone, militaryTime);

            int[] timeZoneUsage = CalEvents.timeZoneUsage;
            if (Var.notEmpty(timeZoneUsage)) {
                // Index 0 is skipped; every other index is taken as a user time zone id, and its
                // value as that zone's usage count.
                for (int i = 1; i < timeZoneUsage.length; i++) {

                    if (timeZoneUsage[i] > 0) {
                        SelreRoTimeZone.getTimeZoneId(db, i);

                        addItemByUserTimeZoneId(myData, i, date, showTimeInZone, militaryTime);
                    }
                }
            }

            // Filled once and kept across calls until clearCaches; ids with no entry in
            // userTimeZones are stored as null and skipped in the loop below.
            if (groupMemberUserTimeZoneCache == null) {
                groupMemberUserTimeZoneCache = new SparseArray<SelreRoTimeZone.UserTimeZone>();

                Cursor gms = null;
                try {
                    String[] projection = new String[] {
                            "TimeZoneId"
                    };

                    gms = db.query("GroupMembersTable", projection, null, null, null, null, null);

                    if (gms.moveToFirst()) {
                        int cUserTimeZoneId = gms.getColumnIndex("TimeZoneId");
                        do {
                            int userTimeZoneId = gms.getInt(cUserTimeZoneId);

                            SelreRoTimeZone.UserTimeZone utz = SelreRoTimeZone.userTimeZones.get(userTimeZoneId);
                            groupMemberUserTimeZoneCache.put(userTimeZoneId, utz);
                        } while (gms.moveToNext());
                    }
                } finally {
                    gms.close();
                }
            }

            // This cache is populated so that group members that the user hasn't interacted with yet can still show their timezone
            for (int i = 0; i < groupMemberUserTimeZoneCache.size(); i++) {
                SelreRoTimeZone.UserTimeZone utz = groupMemberUserTimeZoneCache.valueAt(i);
                if (utz != null) {
                    addItemByUserTimeZone(myData, utz, date, showTimeInZone, militaryTime);
                }
            }
        }

        return myData;
    }

    /**
     * Zones not found in userTimeZonesByOlsonId are left out of the list.
     */
    private static void addItemByTimeZone(List<HashMap<String, Object>> myData, TimeZone tz, long date, boolean showTimeInZone, boolean militaryTime) {
        String olsonId = tz.getID();
        SelreRoTimeZone.UserTimeZone utz = SelreRoTimeZone.userTimeZonesByOlsonId.get(olsonId);
        if (utz != null) {
            addItemByUserTimeZone(myData, utz, date, showTimeInZone, militaryTime);
        }
    }

    private static void addItemByUserTimeZoneId(List<HashMap<String, Object>> myData, int userTimeZoneId, long date, boolean showTimeInZone, boolean militaryTime) {
        SelreRoTimeZone.UserTimeZone utz = SelreRoTimeZone.userTimeZones.get(userTimeZoneId);
        addItemByUserTimeZone(myData, utz, date, showTimeInZone, militaryTime);
    }

    /**
     * The id is marked as added even when the row was dropped for an empty display name, so a
     * later entry with the same id cannot add it.
     */
    private static void addItemByUserTimeZone(List<HashMap<String, Object>> myData, SelreRoTimeZone.UserTimeZone utz, long date, boolean showTimeInZone, boolean militaryTime) {
        String id = utz.olsonTimeZoneId;

        if (!alreadyAdded.contains(id)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            boolean updated = updateItemMapByUserTimeZone(map, utz, date, showTimeInZone, militaryTime);
            if (updated) {
                myData.add(map);
            }

            alreadyAdded.add(id);
        }
    }

    /**
     * Returns false and leaves map untouched when the stored display name is empty; otherwise the
     * label uses the platform long name for standard or daylight time, whichever is in effect at
     * date.
     */
    private static boolean updateItemMapByUserTimeZone(HashMap<String, Object> map, SelreRoTimeZone.UserTimeZone utz, long date, boolean showTimeInZone, boolean militaryTime) {
        boolean updated = false;

        String id = utz.olsonTimeZoneId;
        TimeZone tz = TimeZone.getTimeZone(id);
        boolean inDaylightSavings = tz.inDaylightTime(new Date(date));
        String javaDisplayName = tz.getDisplayName(inDaylightSavings, TimeZone.LONG);

        String selreroDisplayName = utz.displayName;
        if (Var.notEmpty(selreroDisplayName)) {
            updated = true;
            updateItemMap(map, id, javaDisplayName, selreroDisplayName, date, showTimeInZone, militaryTime);
        }

        return updated;
    }


    private static void addItem(List<HashMap<String, Object>> myData, String id, String javaDisplayName, String selreroDisplayName, long date, boolean showTimeInZone, boolean militaryTime) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        updateItemMap(map, id, javaDisplayName, selreroDisplayName, date, showTimeInZone, militaryTime);

        myData.add(map);
    }

    /**
     * Fills KEY_ID, KEY_DISPLAYNAME, KEY_GMT and KEY_OFFSET; the offset is taken at date, so it
     * includes any daylight saving then in effect.
     */
    private static void updateItemMap(HashMap<String, Object> map, String id, String javaDisplayName, String selreroDisplayName, long date, boolean showTimeInZone, boolean militaryTime) {
        map.put(KEY_ID, id);
        TimeZone tz = TimeZone.getTimeZone(id);
        int offset = tz.getOffset(date);
        int p = Math.abs(offset);
        StringBuilder name = new StringBuilder();

        // Minute part of the absolute offset, e.g. for 19800000 ms (+5:30), 19800000 / 60000 = 330
        // and 330 % 60 = 30.
        int min = p / 60000;
        min %= 60;

        String displayName = selreroDisplayName;
        int end = selreroDisplayName.indexOf(")");
        if (end >= 0) {
            displayName = displayName.substring(end + 1, displayName.length());
        }

        // The pooled Calendar obtained here is handed back through CalendarPool.release near the
        // end of the method.
        java.util.Calendar c = CalendarPool.getInstance(tz);
        c.setTime(new Date(date));

        String timeRef = "";
        if (showTimeInZone) {
            // Passes minutes since midnight, e.g. 14:05 becomes 14 * 60 + 5 = 845.
            timeRef = CalUtils.formatTime((c.get(java.util.Calendar.HOUR_OF_DAY) * 60) + c.get(java.util.Calendar.MINUTE), militaryTime);
        }

        String ref = Var.strip(javaDisplayName, stripForSimplerTimeDisplay);
        // The local zone gets the localized annotation in parentheses; a match with
        // timeZoneIdToAnnotate replaces it with the caller's annotation, so the caller's
        // annotation wins when both match.
        String append = id.equals(localTimeZoneId) ? " (" + SelreRoActivity.globalAppContext.getResources().getString(R.string.localAnnotation) + ")" : "";
        if (Var.notEmpty(timeZoneIdToAnnotate) && id.equals(timeZoneIdToAnnotate)) {
            append = " (" + annotation + ")";
        }
        // With no time shown, the label starts with a single space because timeRef is empty.
        map.put(KEY_DISPLAYNAME, timeRef + " " + ref + append);

        // The city line is the stored name after its first "Time", e.g. " Eastern Time (US &
        // Canada)" gives "(US & Canada)" before Var.strip; it is shown only when non-empty and
        // when the label does not already start with it.
        String cityList = displayName;
        int i = cityList.indexOf("Time");
        if (i > 0) {
            cityList = cityList.substring(i + 4).trim();
        }
        cityList = Var.strip(cityList, stripForCityDisplay).trim();
        boolean notEmpty = Var.notEmpty(cityList);
        if (!ref.startsWith(cityList) & notEmpty) {
            name.append(cityList);
            name.append("\n");
        }

        // Hours are not zero-padded but minutes are: -18000000 ms gives "GMT-5:00" and 19800000 ms
        // gives "GMT+5:30". The line is skipped when the label already begins with "GMT".
        StringBuffer gmtB = new StringBuffer();
        gmtB.append("GMT");
        if (offset < 0) {
            gmtB.append('-');
        } else {
            gmtB.append('+');
        }
        gmtB.append(p / HOURS_1);
        gmtB.append(':');
        if (min < 10) {
            gmtB.append('0');
        }
        gmtB.append(min);

        String gmtRef = gmtB.toString();
        if (!ref.startsWith("GMT")) {
            name.append(gmtRef);
            name.append("\n");
        }

        if (showTimeInZone) {
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the -1 to index the names array.
            name.append(CalUtils.weekdayNames[c.get(java.util.Calendar.DAY_OF_WEEK) - 1]);
            name.append(" ");
            int month = c.get(java.util.Calendar.MONTH);
            String m = CalUtils.monthNamesShort[month];
            int d = c.get(java.util.Calendar.DAY_OF_MONTH);
            name.append(m + " " + d);
        }

        CalendarPool.release(c);

        map.put(KEY_GMT, name.toString());
        // Stored as an Integer, so sorting by offset is numeric and runs from west to east.
        map.put(KEY_OFFSET, offset);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Map<?, ?> map = (Map<?, ?>) l.getItemAtPosition(position);
        String tzId = (String) map.get(KEY_ID);
        TimeZone tz = TimeZone.getTimeZone(tzId);
        if (mListener != null) {
            mListener.onZoneSelected(tz);
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Same as onListItemClick, for callers that have the ListView and a position but no row view,
     * as the dialog's item listener does.
     */
    public void onClick(ListView l, int position) {
        Map<?, ?> map = (Map<?, ?>) l.getItemAtPosition(position);
        String tzId = (String) map.get(KEY_ID);
        TimeZone tz = TimeZone.getTimeZone(tzId);
        if (mListener != null) {
            mListener.onZoneSelected(tz);
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Recomputes every row in place for the current instant with times shown. The rows live inside
     * the adapter's data, so the caller must call notifyDataSetChanged, and the list is not
     * re-sorted even if offsets have changed.
     */
    public static void updateWorldTime(SimpleAdapter adapter, boolean militaryTime) {
        int count = adapter.getCount();
        Long date = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(i);

            String id = (String) map.get(KEY_ID);
            TimeZone tz = TimeZone.getTimeZone(id);

            String olsonId = tz.getID();
            SelreRoTimeZone.UserTimeZone utz = SelreRoTimeZone.userTimeZonesByOlsonId.get(olsonId);
            updateItemMapByUserTimeZone(map, utz, date, true, militaryTime);
        }
    }

    /**
     * Orders rows by one map key; null or non-Comparable values sort after comparable ones and tie
     * with each other.
     */
    private static class MyComparator implements Comparator<HashMap<?, ?>> {
        private String mSortingKey;

        public MyComparator(String sortingKey) {
            mSortingKey = sortingKey;
        }

        public void setSortingKey(String sortingKey) {
            mSortingKey = sortingKey;
        }

        public int compare(HashMap<?, ?> map1, HashMap<?, ?> map2) {
            Object value1 = map1.get(mSortingKey);
            Object value2 = map2.get(mSortingKey);
            // e.g. offsets -18000000 and 3600000 compare as Integers, so the -5:00 row comes
            // first.
            return !isComparable(value1) ? (isComparable(value2) ? 1 : 0) : !isComparable(value2) ? -1 : ((Comparable) value1).compareTo(value2);
        }

        private boolean isComparable(Object value) {
            return value != null && value instanceof Comparable;
        }
    }

    /**
     * Receives the chosen zone; when no listener is set, a click backs out instead.
     */
    public interface ZoneSelectionListener {
        public void onZoneSelected(TimeZone tz);
    }


}
