/*
 * Builds and maintains a scrollable agenda list of calendar days for a ListView. Its rows are
 * month headers, day rows, an earlier/earliest marker at the top and a later marker near the end.
 * gatherEvents claims a new run number and loads and racks events on a background thread under the
 * tables read lock, then posts setEventList to the UI thread. setEventList either rebuilds
 * listEntries, prepends to it for a backward extension or appends to it for a forward one, and may
 * then jump to a day through gotoDate. Scrolling near the end, tapping the earlier marker, typing
 * a search, or refreshing all start new runs. searchNum and showNum together say whether a run is
 * still pending, and superseded runs abort at several checkpoints.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Extends ArrayAdapter<String> for its plumbing only: the rows live in listEntries, and getCount,
 * getItem and getView read that list instead of the superclass's array. The adapter also listens
 * to scrolling on its own ListView.
 */
public class CalEventListAdapter extends ArrayAdapter<String> implements AbsListView.OnScrollListener {
    /**
     * These three are static, so every instance shares them, and the constructor overwrites them
     * each time it runs.
     */
    private static LayoutInflater mInflater;
    private static SelreRoDatabase adb;
    private static int cal_scale_background;

    protected static boolean includeTimeIndicator = true;

    /**
     * Base day span of a load with no query, or with a query of one character.
     */
    private static int DEFAULT_DAYS = 32;
    /**
     * A stretched load whose start falls within this many days after today is pulled back to start
     * at today.
     */
    private static int STRETCH_TO_COVER_TODAY_OPTIMIZATION_DAYS = DEFAULT_DAYS;
    /**
     * Base day span of a load while a search query longer than one character is active.
     */
    private static int DEFAULT_DAYS_WITH_SEARCH = 94;
    /**
     * Caps the widened span of an extension. A forward extension that covered exactly this many
     * days and added no day rows stops further forward loading.
     */
    private static int MAX_SEARCH_DAYS = 732;

    /**
     * Pixel threshold compared with a row's height and bottom in onScroll to decide whether the
     * overlaid date is shown and how opaque it is.
     */
    private static int DATE_INDICATOR_HEIGHT = 72;

    /**
     * startDay..endDay is the day range currently represented in listEntries. endDay < startDay,
     * as in the initial 0/-1, means no range, and gatherEvents then computes one from
     * Calendar.curDayNum.
     */
    protected int startDay = 0;
    protected int endDay = -1;
    /**
     * Range of the most recently requested load, recorded before its thread runs, so
     * getStartOfRange/getEndOfRange can include a range that is still pending.
     */
    protected int gatheringStartDay = 0;
    protected int gatheringEndDay = -1;

    /**
     * Incremented once per gatherEvents call. A background run or a UI apply whose captured number
     * no longer matches has been superseded and quits.
     */
    private volatile Integer searchNum = 0;
    private final Object searchNumLock = new Object();
    /**
     * Serializes background loads so that only one thread queries and racks events at a time.
     */
    private final Object loadLock = new Object();
    private String searchString = null;

    /**
     * showNum is set to searchNum when a run's results are applied. showDaysSearched (end - start)
     * and showEntriesAdded (day rows added) describe that last applied run and widen the next
     * extension.
     */
    private int showNum = 0;
    private int showDaysSearched = 0;
    private int showEntriesAdded = 0;

    private ListView eventList;
    private EditText searchField;
    private Button cancelSearchButton;
    private TextView headerView;
    private Button localTimeZoneButton;
    private TextView timeZoneIndicator;
    private LinearLayout timeZoneSection;
    private int headerDayNum;
    /**
     * Null until the first run is applied, and again after clearListEntries; getCount then returns
     * 0 and showBlank returns true.
     */
    private ArrayList<ListEntry> listEntries = null;

    /**
     * Cached header text and the group key it was set for. Unchanged text is not set again, and a
     * changed group shows a loading header or forces a clearing refresh.
     */
    private String curHeaderText = "";
    private String curHeaderGroup = "";

    /**
     * One list row. This class sets at most one flag per row, and a row with no flag set is a
     * regular day row. dayNum is the day shown, or for markers the day they are anchored to.
     */
    private class ListEntry {
        private boolean isMonthHeader;
        private boolean isEarlierEntry;
        private boolean isEarliestEntry;
        private boolean isLaterEntry;
        private int dayNum;
    }

    /**
     * The superclass's resource ids only satisfy ArrayAdapter; getView inflates its own layouts.
     */
    public CalEventListAdapter(SelreRoSlidingActivity context, SelreRoDatabase adb) {
        super(context, R.layout.fragment_cal_list_event_entry, R.id.eventSubject);
        this.adb = adb;

        //Initialize fields
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Starts with no entries, so the list stays blank until the first run is applied.
        clearListEntries();

        cal_scale_background = SelreRoActivity.globalAppContext.getResources().getColor(R.color.cal_scale_background);
    }

    /**
     * Attaches the adapter and scroll listener only when the list is not already using this
     * adapter, so repeated calls do not reset it. It then wires the search field, the keyboard
     * dismissal and the cancel button.
     */
    public void connectToListViewUI(ListView eventList, EditText searchField, Button cancelSearchButton) {
        //Attach the ListView to the UI
        this.eventList = eventList;
        this.searchField = searchField;
        this.cancelSearchButton = cancelSearchButton;
        if (eventList != null && eventList.getAdapter() != this) {
            eventList.setAdapter(this);
            eventList.setOnScrollListener(this);
        }

        final EditText searchFieldRef = searchField;
        searchFieldRef.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        final ListView listViewRef = eventList;
        final Activity activity = SelreRoActivity.getMostRecentlyStarted();
        if (searchField != null) {
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(final Editable arg0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A field holding zero or one character waits 2 seconds before
                                // searching; longer text waits 100 ms.
                                if (searchFieldRef.getText().length() <= 1) Thread.sleep(2000);
                                else Thread.sleep(100);

                                Calendar cal = SelreRoActivity.getCalendar();
                                // No calendar activity means there is nothing to post to, so the
                                // pending search is dropped.
                                if (cal == null) return;
                                cal.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CharSequence cs = searchFieldRef.getText();
                                        // The query is trimmed before comparison, so "  lunch "
                                        // and "lunch" count as the same search.
                                        String q = cs.toString().trim();
                                        ((CalEventListAdapter) listViewRef.getAdapter()).search(q);
                                    }
                                });
                            } catch (InterruptedException e) {
                            }
                        }
                    }).start();
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
                }
            });
            // Hides the keyboard on any editor action and returns false so that default handling
            // still runs.
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener (){
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchFieldRef.getWindowToken(), 0);
                    return false;
                }
            });
            // Clearing the text also fires the watcher, but its delayed search("") then matches
            // the searchString that search(null) has just set, so nothing loads twice.
            cancelSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchFieldRef.setText(null);
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchFieldRef.getWindowToken(), 0);
                    search(null);
                }
            });
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void notifyDataSetChanged () {
        super.notifyDataSetChanged();
    }

    public boolean showBlank() {
        return listEntries == null;
    }

    private TimeZone getViewingTimeZone() {
        return Calendar.getViewingTimeZone();
    }

    /**
     * Today is computed in the viewing time zone, and the row is pinned to the top of the list.
     */
    public void gotoToday() {
        int gotoDayNum = SelreRoDatabase.getToday(getViewingTimeZone());
        gotoDate(gotoDayNum, true);
    }

    /**
     * The day is noted as current before any early return, so that a pending full load, which
     * scrolls to Calendar.curDayNum when applied, lands on it. An in-range day is located in
     * listEntries; an out-of-range day starts a load beginning at that day.
     */
    public void gotoDate(int gotoDayNum, boolean forceToSelectionTop) {
        int prevCurDayNum = Calendar.curDayNum;
        Calendar.noteCurDayNum(gotoDayNum);
        // There are no rows to search, or the rows are about to be replaced by a pending run.
        if (listEntries == null || startDay > endDay || loading()) {
            Log.w("Calendar", "No List Entries");
            return;
        }

        if (startDay <= gotoDayNum && gotoDayNum <= endDay) {
            //The date is not out of the range of the ViewAdapter so jump to it
            synchronized(searchNumLock) {
                int pos = -1;
                int lastEventPos = -1;
                if (listEntries != null) {
                    // pos follows every row at or after the target until a regular row is found.
                    // Example: rows [month 100, day 100, day 105, later 105, month 133]. A target
                    // of 102 stops at index 2 (day 105). A target of 106 finds no regular row, so
                    // pos ends at 4, the month marker.
                    for (int i = 0; i < listEntries.size(); i++) {
                        ListEntry le = listEntries.get(i);
                        if (le.dayNum >= gotoDayNum) {
                            pos = i;
                            //Focus on the event that is closest to, but not before, the user's goto date
                            if (isRegularEntry(listEntries.get(i))) {
                                lastEventPos = i;
                                break;
                            }
                        }
                    }
                }
                //See if you can find a pos with a regular entry to target for scrolling
                //If not then you will rely on day already having something focused
                if (lastEventPos >= 0) pos = lastEventPos;
                // Updates the header for the chosen row's day, then scrolls to that row.
                if (pos >= 0) {
                    ListEntry le = listEntries.get(pos);
                    int dayNum = le.dayNum;
                    updateHeaderDate(dayNum);
                    gotoSelection(pos, dayNum, prevCurDayNum, forceToSelectionTop);
                }
                else if (lastEventPos > 0 ) {
                    ListEntry le = listEntries.get(lastEventPos);
                    int dayNum = le.dayNum;
                    updateHeaderDate(dayNum);
                    gotoSelection(lastEventPos, dayNum, prevCurDayNum, forceToSelectionTop);
                }
            }
        }
        else {
            //The date is out of the range of the View Adapter so reload the range with the goto date in it
            gatherEvents(getViewingTimeZone(), searchString, gotoDayNum, gotoDayNum + getNumDaysToSearchThrough(searchString), false, true, false);
        }
    }

    /**
     * Does nothing while the user's finger is scrolling, so the list does not fight the gesture.
     * Otherwise it pins the row at the top, or keeps the user's last pixel offset when the day is
     * unchanged. The overlaid date is hidden because the row's own date is now aligned.
     */
    private void gotoSelection(int pos, int dayNum, int prevDayNum, boolean forceToSelectionTop) {
        if (!userScrolling) {
            if (forceToSelectionTop) {
                userScrolledToOffset = 0;
                eventList.setSelectionFromTop(pos, 0);
                hideOverlaidDate();
            }
            else {
                if (dayNum != prevDayNum) {
                    userScrolledToOffset = 0;
                }
                eventList.setSelectionFromTop(pos, userScrolledToOffset);
                hideOverlaidDate();
            }
        }
    }

    public void switchToDay(int dayNum) {
        Calendar cal = SelreRoActivity.getCalendar();
        if (cal != null) cal.switchView(Calendar.VIEW_MODE_DAY, dayNum);
    }

    public void switchToMonth(int dayNum) {
        Calendar cal = SelreRoActivity.getCalendar();
        if (cal != null) cal.switchView(Calendar.VIEW_MODE_MONTH, dayNum);
    }

    /**
     * Uses searchField, so connectToListViewUI must have run first.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    /**
     * Reloads only when a non-empty search is active; otherwise it just hides the keyboard.
     */
    public void cancelAnySearch() {
        hideKeyboard();
        if (Var.notEmpty(searchString)) {
            if (searchField != null) searchField.setText(null);
            search(null);
        }
    }

    /**
     * Base span times a multiplier that depends on how full the list is. Examples: query "ab" with
     * 4 rows gives 94 × 12 = 1128; no query with 20 rows gives 32 × 3 = 96; a null list gives 32.
     */
    private int getNumDaysToSearchThrough(String searchString) {
        int multiplier = 1;
        if (listEntries != null) {
            if (listEntries.size() <= 5) {
                multiplier = 12;
            } else if (listEntries.size() < DEFAULT_DAYS) {
                multiplier = 3;
            }
        }

        return ((searchString == null || searchString.length() <= 1) ?
                DEFAULT_DAYS : DEFAULT_DAYS_WITH_SEARCH) * multiplier;
    }

    /**
     * Emptying the rack forces events to be read again rather than reused.
     */
    public void refresh() {
        CalEvents.clearRack(); //Clear the rack so that events are reloaded
        refreshLow();
    }

    /**
     * Reloads the currently shown range. A changed group clears the list first, so rows from the
     * old group are not shown while loading.
     */
    public void refreshLow() {
        //Determine what people and groups are being viewed
        SQLiteDatabase db = adb.getDb();
        if (db != null) CalFilter.getCurrentFilterRules(db);

        //Clear list entries for a refresh if the group being viewed has changed
        boolean clearListEntries = !curHeaderGroup.equals(CalFilter.stringForAll(CalFilter.getGroupId()));

        //gather events for the current time span
        gatherEvents(getViewingTimeZone(), searchString, startDay, endDay, false, false, clearListEntries);
    }

    /**
     * A repeated query is ignored. The first call, when searchString is still null, always loads.
     */
    public void search(String q) {
        // Null and empty queries are treated alike, so both cancel a search.
        if (q == null) q = "";
        if (searchString == null || !q.equals(searchString)) {
            CalEvents.clearRack(); //Clear the rack so that events are reloaded
            // An empty range makes gatherEvents start again from Calendar.curDayNum, instead of
            // keeping a range that may have grown while searching.
            if (q.equals("")) {
                //Cancel the search
                endDay = startDay - 1; //Remove anything past day before day that search starts
            }
            // The cancel button is shown only while there is a non-empty query.
            if (cancelSearchButton != null) cancelSearchButton.setVisibility(q.length() > 0 ? View.VISIBLE : View.GONE);
            gatherEvents(getViewingTimeZone(), q, startDay, endDay, false, true, false);
            // Assigned after gatherEvents has started. The run uses its q argument, not this
            // field.
            searchString = q;
        }
    }

    /**
     * Also zeroes the last-run counters, so the next extension starts from base spans.
     */
    public void clearListEntries() {

        listEntries = null;
        showDaysSearched = 0;
        showEntriesAdded = 0;
    }

    /**
     * True from a gatherEvents call until setEventList applies that latest run.
     */
    public boolean loading() {
        return showNum != searchNum;
    }

    /**
     * extension merges results into the current list instead of replacing it. stretchOK allows
     * pulling the start back toward today. clearListWhileLoading blanks the list right away.
     */
    public void gatherEvents(TimeZone viewingTimeZone, String searchString, int startDay, int endDay,
                             boolean extension, boolean stretchOK, boolean clearListWhileLoading) {
        final String searchQuery = searchString;
        final int start;
        final int end;
        final boolean stretchAllowed = stretchOK;
        final ArrayAdapter listAdapter = this;
        final SelreRoActivity context = SelreRoActivity.getMostRecentlyStarted();
        final TimeZone viewTimeZone = viewingTimeZone;
        final boolean isExtension = extension;

        final int runNum;
        // Incremented under the same lock that setEventList holds while comparing and applying, so
        // an apply never uses a number that is being changed.
        synchronized(searchNumLock) {
            this.searchNum++;
            runNum = this.searchNum;
        }

        int curDayNum = Calendar.curDayNum;
        // Example: Calendar.curDayNum 1000, no query and a null list give the range 1000..1032.
        if (startDay > endDay) {
            startDay = Calendar.curDayNum;
            endDay = startDay + getNumDaysToSearchThrough(searchString);
        }
        gatheringStartDay = startDay;
        gatheringEndDay = endDay;
        // getNumDaysToSearchThrough runs after the list is cleared, so its multiplier is 1. With
        // curDayNum 1000 and no query, the end is capped at 1032. The null day gives the header
        // its status text instead of a month.
        if (clearListWhileLoading) {
            clearListEntries();
            int maxEnd = curDayNum + getNumDaysToSearchThrough(searchString);
            if (endDay > maxEnd) endDay = maxEnd;
            notifyDataSetChanged();
            updateHeaderDate(null);
        }
        start = startDay;
        end = endDay;
        // Compared with the shown start now, before the background thread runs and before
        // setEventList changes startDay.
        final boolean extendingBack = extension && startDay < this.startDay;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e1) {
                }

                // The read lock is held for the whole load and released in the finally block on
                // every path, including the early returns.
                ReentrantReadWriteLock.ReadLock readLock = SelreRoDatabase.tablesReadWriteLock.readLock();
                readLock.lock();
                try {
                    synchronized(loadLock) {
                        SQLiteDatabase db = adb.getDb();
                        if (db == null) {
                            Log.w("Calendar", "Load events aborted as there is no DB");
                            return;
                        }
                        // First of several checks. Each expensive step is followed by a check, so
                        // a newer gatherEvents stops this run as soon as possible.
                        if (runNum != searchNum) {
                            Log.w("Calendar", "Load events aborted at level 0");
                            return;
                        }

                        // Stretch the start of the range back, covering today when it is close
                        int startNum = start;
                        int endNum = end;
                        // Stretching applies to full loads and backward extensions with a list
                        // attached; forward extensions keep their exact start.
                        if (stretchAllowed && eventList != null && (!isExtension || extendingBack)) {
                            int todayNum = SelreRoDatabase.getToday(getViewingTimeZone());
                            // Adjust start of the range if it begins at the current day
                            if (startNum == Calendar.curDayNum) {
                                // Scroll back a week if it is today or later and a month if it is in the past
                                if (startNum >= todayNum) startNum -= 7;
                                else startNum -= 31;
                            }

                            if (startNum > todayNum && startNum - todayNum <= STRETCH_TO_COVER_TODAY_OPTIMIZATION_DAYS)
                                startNum = todayNum;
                        }
                        // These locals shadow the fields and carry the possibly stretched range to
                        // setEventList.
                        int startDay = startNum, endDay = endNum;

                        // Load all relevant events into a virtual rack for display later
                        Cursor events = CalEvents.loadEvents(context, adb, startDay, endDay, searchQuery);
                        if (runNum != searchNum) {
                            events.close();
                            Log.w("Calendar", "Load events aborted at level 1");
                            return;
                        }

                        CalFilter.FilterRules filterRules = CalFilter.getCurrentFilterRules(db);
                        if (runNum != searchNum) {
                            events.close();
                            Log.w("Calendar", "Load events aborted at level 2");
                            return;
                        }

                        // Fills CalEvents.displayRack, which setEventList reads day by day under
                        // its lock.
                        CalEvents.rackEvents(context, events, startDay, endDay, filterRules, viewTimeZone);
                        events.close();

                        if (runNum != searchNum) {
                            Log.w("Calendar", "Load events aborted at level 3");
                            return;
                        }

                        // Rows are built on the UI thread, which repeats the run number check
                        // before applying anything.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setEventList(runNum, startDay, endDay, listAdapter, isExtension);
                            }
                        });
                    }
                }
                catch (Exception e) {
                }
                finally {
                    readLock.unlock();
                }
            }
        }).start();
    }

    /**
     * The earlier of the shown start and the pending start.
     */
    public int getStartOfRange() {
        return startDay < gatheringStartDay ? startDay : gatheringStartDay;
    }

    /**
     * The later of the shown end and the pending end.
     */
    public int getEndOfRange() {
        return endDay > gatheringEndDay ? endDay : gatheringEndDay;
    }

    /**
     * A full load rebuilds listEntries. A backward extension builds a temporary list and prepends
     * it. A forward extension strips the old trailing markers and appends. displayRack is locked
     * while it is read.
     */
    private void setEventList(int runNum, int start, int end,  ArrayAdapter adapter, boolean extension) {
        synchronized(searchNumLock) {
            if (runNum != searchNum) return;
            synchronized (CalEvents.displayRack) {
                if (!extension) {
                    //Purge all of the list data as we are refreshing the whole thing
                    clearListEntries();
                    listEntries = new ArrayList<ListEntry>();
                }

                //Figure out where to put the result
                ArrayList<ListEntry> entries = listEntries;
                if (extension) {
                    // Rows for earlier days go to a temporary list that the old list is later
                    // appended to.
                    if (start < startDay) {
                        //This is extending so put the result on a temp list and then combine
                        //the temp list with the current listEntry list
                        //Applies to extending a list into the past
                        entries = new ArrayList<ListEntry>();
                    }
                    else {
                        //This is extending at the end of the list, so remove the trailing
                        //non-regular entries first
                        while (entries.size() > 0 && !isRegularEntry(entries.get(entries.size() - 1)))
                            entries.remove(listEntries.size() - 1);
                    }
                }
                int prevListSize = entries.size();
                boolean nextIsUnreferencedMonthHeader = false;
                int numEventsAdded = 0;

                //Add early entry
                ListEntry early = null;
                ListEntry next = null;
                // Only a full load or a backward extension gets a top marker. The table span
                // string's first "/"-separated field is the table's first day. A table starting
                // before this range gives an earlier marker; otherwise the marker is earliest.
                if (!extension || start < startDay) {
                    early = new ListEntry();
                    String timeSpan = adb.getTableTimeSpan(adb.getDb(), "EventsTable");
                    if (Var.notEmpty(timeSpan)) {
                        int tableStartDay = Integer.valueOf(timeSpan.split("/")[0]);
                        if (tableStartDay < start) early.isEarlierEntry = true;
                        else early.isEarliestEntry = true;
                    }
                    early.dayNum = start;
                }

                int today = SelreRoDatabase.getToday(getViewingTimeZone());

                //Fill in all of the regular days with no filtering
                int lastDayPresented = 0;
                java.util.Calendar c = CalendarPool.getNuetralCalendar();
                // A month header is only held pending on the 1st and is emitted just before that
                // month's first day row. Example: range Mar 28..Apr 10 with events on Mar 30 and
                // Apr 5 gives [early, Mar 30, April header, Apr 5]. A month with no day rows emits
                // no header.
                for (int i = start; i <= end; i++) {
                    //Check to see if there is month marker to add
                    CalUtils.setNuetralCalendarDayNum(c, i);
                    if (c.get(java.util.Calendar.DAY_OF_MONTH) == 1) {
                        next = new ListEntry();
                        next.isMonthHeader = true;
                        next.dayNum = i;
                        nextIsUnreferencedMonthHeader = true;
                    }

                    //Set regular or month entree depending on whether there are any
                    //regular events to show for the day
                    boolean forceShowToday = false;
                    // Today gets a row even without events, unless a group is set and the user
                    // cannot view it.
                    if (includeTimeIndicator && i == today) {
                        SQLiteDatabase db = adb.getDb();
                        String groupId = SelreRoActivity.getMostRecentlyStarted().getGroupId();
                        if (groupId == null || CalEvent.canViewOrViewBusy(db, groupId, SelreRoDatabase.getUserId(db)))
                            forceShowToday = true;
                    }
                    if (Var.notEmpty(CalEvents.displayRack.get(i)) || forceShowToday) {
                        //Put appropriate early markers at the top of the list if one exists
                        if (early != null) {
                            entries.add(early);
                            early = null;
                        }
                        if (nextIsUnreferencedMonthHeader) {
                            entries.add(next);
                            nextIsUnreferencedMonthHeader = false;
                        }

                        next = new ListEntry();
                        next.isMonthHeader = false;
                        next.dayNum = i;
                        entries.add(next);
                        lastDayPresented = next.dayNum;
                        numEventsAdded++;
                    }
                }

                // With no day rows in the range, the marker is still added so the user can reach
                // earlier days.
                if (early != null) {
                    entries.add(early);
                }

                Integer gotoDayNum = null;

                boolean extendingBack = false;
                if (extension) {
                    if (start < startDay) {
                        extendingBack = true;
                        //Back to the root list
                        //Ensure that there is no early entry
                        while (listEntries.size() > 0 && !isRegularEntry(listEntries.get(0)))
                            listEntries.remove(0);

                        //Handle adding a month to the end of the temp list
                        //if you are transitioning between months
                        next = null;
                        // Compares the month of the last new day row, or of start if there are
                        // none, with the month of the old list's first day row. Example: new rows
                        // end Jan 28 and old rows begin Feb 3, so a header for Feb 1 goes between
                        // them.
                        int pos = findFirstOrLastRegularDay(entries, true);
                        if (pos >= 0) {
                            gotoDayNum = entries.get(pos).dayNum;
                            CalUtils.setNuetralCalendarDayNum(c, gotoDayNum);
                        }
                        else {
                            gotoDayNum = start;
                            CalUtils.setNuetralCalendarDayNum(c, start);
                        }
                        //Note: establish the month and year we are on before adding the next late list entry
                        CalUtils.setNuetralCalendarDayNum(c, gotoDayNum);
                        int m = c.get(java.util.Calendar.MONTH);
                        int y = c.get(java.util.Calendar.YEAR);
                        //Note: now establish the month and year we are going to after adding the next late list entry
                        int oldFirstPos = findFirstOrLastRegularDay(listEntries, false);
                        if (oldFirstPos >= 0) {
                            int oldListFirstRegularDay = listEntries.get(oldFirstPos).dayNum;
                            CalUtils.setNuetralCalendarDayNum(c, oldListFirstRegularDay);
                            if (m != c.get(java.util.Calendar.MONTH) || y != c.get(java.util.Calendar.YEAR)) {
                                c.set(java.util.Calendar.DATE, 1);
                                int i = CalUtils.getDayNumFromDate(c.getTime(), c.getTimeZone());
                                next = new ListEntry();
                                next.isMonthHeader = true;
                                next.dayNum = i;
                            }
                        }
                        if (next != null) entries.add(next); //Add the month to the bottom of the temp
                        //Add the rest of the old list to the temp list
                        entries.addAll(listEntries);
                        listEntries = entries;
                    }
                    else {
                        //Added to the end of the root list or nothing at all
                        if (lastDayPresented == 0) {
                            for (int i = listEntries.size() - 1; i >= 0; i--) {
                                ListEntry le = listEntries.get(i);
                                if (isRegularEntry(le)) {
                                    break;
                                }
                            }
                            lastDayPresented = startDay;
                        }
                    }
                    // The shown range grows to include the extension.
                    if (start < startDay) startDay = start;
                    if (end > endDay) endDay = end;
                }
                else {
                    // A full load replaces the range and scrolls to the current day.
                    startDay = start;
                    endDay = end;
                    //Scroll to the current day
                    if (eventList != null) gotoDayNum = Calendar.curDayNum;
                }

                CalendarPool.release(c);

                // From here loading() is false, so the gotoDate call below is not rejected as
                // loading.
                showNum = searchNum;
                // Example: a run over 1000..1032 records 32 days.
                showDaysSearched = end - start;
                showEntriesAdded = numEventsAdded;

                // A short list, or a search over the maximum span, ends with a later marker the
                // user can rest on. It is anchored to the last day shown, or to start if none was
                // shown.
                if (!extendingBack && (entries.size() < 20 || showDaysSearched >= MAX_SEARCH_DAYS)) {
                    //Add a later entry to give users a safety marker to attach to
                    //if they don't want to move into the new date range we found
                    ListEntry later = new ListEntry();
                    later.isLaterEntry = true;
                    if (lastDayPresented == 0) lastDayPresented = start;
                    later.dayNum = lastDayPresented;
                    entries.add(later);
                }

                //Add a month marker for the day just past the end of the searched range
                ListEntry next1 = new ListEntry();
                next1.isMonthHeader = true;
                // One day past the searched range. The next forward extension removes it again. A
                // backward extension's range ends where the old list, with its own marker, starts.
                next1.dayNum = end + 1;
                // A backward extension already kept the old list's trailing marker at the end.
                if (!extendingBack) entries.add(next1);

                //Update list and go to any required location
                adapter.notifyDataSetChanged();
                if (eventList != null && gotoDayNum != null) {
                    gotoDate(gotoDayNum, false);
                }
            }
        }
    }

    /**
     * Index of the first (last=false) or last (last=true) regular row, or -1 for a null or empty
     * list or one holding only markers.
     */
    private int findFirstOrLastRegularDay(ArrayList<ListEntry> entries, boolean last) {
        if (Var.notEmpty(entries)) {
            if (!last) {
                for (int i = 0; i < entries.size(); i++) {
                    ListEntry e = entries.get(i);
                    if (isRegularEntry(e)) return i;
                }
            }
            else {
                for (int i = entries.size() - 1; i >= 0; i--) {
                    ListEntry e = entries.get(i);
                    if (isRegularEntry(e)) return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the ListView shows nothing.
        return listEntries == null ? 0 : listEntries.size();
    }

    @Override
    public String getItem(int position) {
        // The row's day number as text, since the adapter's item type is String.
        return "" + listEntries.get(position).dayNum;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A tap on the earlier marker, when no run is pending, loads the days just before the shown
     * start. Only ACTION_DOWN is consumed, so other events pass through.
     */
    protected View.OnTouchListener earlierTouchedListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            boolean consumed = true;
            final int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (!loading()) {
                        // The span is the larger of the base span and the last run's span. It is
                        // multiplied by 5, capped at 732, when the last run added no day rows.
                        int searchDays = getNumDaysToSearchThrough(searchString);
                        if (showDaysSearched > searchDays) {
                            searchDays = showDaysSearched;
                        }
                        if (showEntriesAdded < 1) {
                            searchDays *= 5;
                            if (searchDays > MAX_SEARCH_DAYS) {
                                searchDays = MAX_SEARCH_DAYS;
                            }
                        }

                        //Do not go back to date where table starts
                        String timeSpan = adb.getTableTimeSpan(adb.getDb(), "EventsTable");
                        if (Var.notEmpty(timeSpan)) {
                            int tableStartDay = Integer.valueOf(timeSpan.split("/")[0]);
                            // Example: startDay 1000, span 32, table starting at day 980 gives a
                            // span of 20 and a load of 979..999. A span of 0 or less loads
                            // nothing.
                            if (searchDays > startDay - tableStartDay) searchDays = startDay - tableStartDay;
                        }

                        if (searchDays > 0) {
                            gatherEvents(getViewingTimeZone(), searchString, startDay - searchDays - 1, startDay - 1, true, false, false);
                        }
                    }
                    break;
                default:
                    consumed = false;
            }
            return consumed;
        }
    };

    /**
     * Instead of loading from the table, the earliest marker asks for older data to be fetched,
     * ending the day before the shown start.
     */
    protected View.OnTouchListener earliestTouchedListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            final int action = ev.getAction();
            boolean consumed;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    consumed = true;
                    //Get older data
                    SelreRoActivity winAct = SelreRoActivity.getMostRecentlyStarted();
                    ReloadDatabase.offerEarlierCalendarData(winAct, null, startDay - 1);
                    break;
                default:
                    consumed = false;
            }
            return consumed;
        }
    };

    /**
     * Marker rows are always inflated fresh. A month header reuses convertView when it has a month
     * indicator. Day rows go to CalEvents.getDayView together with convertView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListEntry entry = listEntries.get(position);
        int dayNum = entry.dayNum;

        if (entry.isEarlierEntry) {
            convertView = mInflater.inflate(R.layout.fragment_cal_list_earlier_entry, null);
            View v = convertView.findViewById(R.id.event_list_earlier);
            v.setOnTouchListener(earlierTouchedListener);
        }
        else if (entry.isEarliestEntry) {
            convertView = mInflater.inflate(R.layout.fragment_cal_list_earlier_entry, null);
            AgendaTextView noMore = (AgendaTextView) convertView.findViewById(R.id.event_list_earlier);
            noMore.setText(getContext().getString(R.string.earliest));
            noMore.setOnTouchListener(earliestTouchedListener);
        }
        else if (entry.isMonthHeader) {
            AgendaTextView monthHeader = null;
            if (convertView != null) monthHeader = (AgendaTextView) convertView.findViewById(R.id.month_indicator);
            if (monthHeader == null) {
                convertView = mInflater.inflate(R.layout.fragment_cal_list_day_entry, null);
                monthHeader = (AgendaTextView) convertView.findViewById(R.id.month_indicator);
            }
            // The month header shares the day layout, so the right pane and the day indicator are
            // hidden to leave only the month label.
            monthHeader.setVisibility(View.VISIBLE);
            java.util.Calendar c = CalendarPool.getNuetralCalendar(dayNum);
            monthHeader.setText(CalUtils.getMonthYear(c).toUpperCase());
            CalendarPool.release(c);
            // The tag carries the header's day to CalEvents.monthTouchedListener.
            monthHeader.setTag(entry.dayNum);
            monthHeader.setOnTouchListener(CalEvents.monthTouchedListener);
            LinearLayout rightPane = (LinearLayout) convertView.findViewById(R.id.rightPane);
            rightPane.setVisibility(View.GONE);

            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.day_indicator);
            ll.setVisibility(View.GONE);
        }
        else if (entry.isLaterEntry){
            convertView = mInflater.inflate(R.layout.fragment_cal_list_later_entry, null);
        }
        else {
            convertView = CalEvents.getDayView(SelreRoActivity.getMostRecentlyStarted(),
                    (ViewGroup) convertView, dayNum, false, false);
        }

        return convertView;
    }

    /**
     * userScrolling is maintained by onScrollStateChanged. userScrolledToOffset is the first row's
     * top in pixels, which gotoSelection restores for the same day.
     */
    private boolean userScrolling = false;
    private int userScrolledToOffset = 0;

    /**
     * During a user scroll the top row drives the overlaid date, the current day and the header;
     * otherwise the current day's position is restored. Either way, nearing the end of the rows
     * starts a forward extension.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean somethingVisible = visibleItemCount > 0 && firstVisibleItem < listEntries.size();
        int lastVisibleItem;
        Integer backupHeaderDayNumToUse = null;
        if (!loading() && somethingVisible) {
            if (userScrolling) {
                //User has scrolled so use the top area of the scrolling list to determine the date
                int childNum = 0;
                // When the second child's top has reached within 2 pixels of the list top, the
                // first row is treated as scrolled off and the next one is used.
                View v = eventList.getChildAt(1);
                if (v != null) {
                    if (v.getTop() < 2) {
                        //The top date is scrolled or half scrolled off the screen so we go to the next one
                        firstVisibleItem++;
                        childNum++;
                    }
                }
                //Now determine the date to be shown at the top from the visible item
                ListEntry le = listEntries.get(firstVisibleItem);
                backupHeaderDayNumToUse = le.dayNum;
                View firstView = eventList.getChildAt(childNum);
                int top = firstView.getTop();
                int bottom = firstView.getBottom();
                int h = (bottom - top);
                // The overlaid date only appears over a regular day row taller than the indicator
                // whose bottom is still below it.
                boolean showOverlaidDate = isRegularEntry(le) && h > DATE_INDICATOR_HEIGHT && bottom > DATE_INDICATOR_HEIGHT;

                RelativeLayout listView = (RelativeLayout) eventList.getParent();
                LinearLayout od = (LinearLayout) listView.findViewById(R.id.overlay_day_indicator);
                AgendaTextView date = (AgendaTextView) od.findViewById(R.id.date);
                FuturaTextView dow = (FuturaTextView) od.findViewById(R.id.dow);
                od.setVisibility(View.VISIBLE);

                java.util.Calendar c = CalendarPool.getNuetralCalendar(backupHeaderDayNumToUse);
                boolean isToday = backupHeaderDayNumToUse == SelreRoDatabase.getToday(getViewingTimeZone());
                // The alpha is cleared from both colors and set again below, so a row that does
                // not qualify leaves the overlay fully transparent.
                int textColor = CalEvents.setDateIndicator(od, c, le.dayNum, isToday) & 0xffffff;
                int bgColor = cal_scale_background & 0xffffff;
                CalendarPool.release(c);

                //Make overlaid date visible only if the day view reaches below the date indicator
                if (showOverlaidDate) {
                    // The fade follows how far the row's bottom is below the indicator. At 16
                    // pixels or more the overlay is opaque; below that the distance becomes the
                    // top alpha nibble, e.g. 5 pixels gives 0x50000000.
                    int fromEnd = bottom - DATE_INDICATOR_HEIGHT;
                    if (fromEnd >= 0) {
                        if (fromEnd >= 0x10) {
                            //Full opacity
                            textColor |= 0xff000000;
                            bgColor |= 0xff000000;
                        } else {
                            //Partial opacity
                            int opacity = (fromEnd << 28);
                            textColor |= opacity;
                            bgColor |= opacity;
                        }
                    }
                }

                //Set display and colors
                od.setBackgroundColor(bgColor);
                dow.setTextColor(textColor);
                date.setTextColor(textColor);

                // Remembers the day and offset so that gotoSelection can return here.
                Calendar.noteCurDayNum(le.dayNum);
                userScrolledToOffset = top;
                updateHeaderDate(le.dayNum);
            }
            else {
                //Not scrolled by the user, so restore the position of the current day
                gotoDate(Calendar.curDayNum, false);
            }
        }

        //Load and show the next group of events if a list of events is just about to end
        if (!loading()) {
            lastVisibleItem = eventList.getLastVisiblePosition();
            // Fewer than 7 rows below the last visible one triggers a forward load. The span is
            // multiplied by 5, capped at 732, when the last run added fewer than 3 day rows; e.g.
            // 32 becomes 160.
            if (listEntries.size() - lastVisibleItem < 7) {
                int searchDays = getNumDaysToSearchThrough(searchString);
                if (showDaysSearched > searchDays) {
                    searchDays = showDaysSearched;
                }
               if (showEntriesAdded < 3) {
                    searchDays *= 5;
                    if (searchDays > MAX_SEARCH_DAYS) {
                        searchDays = MAX_SEARCH_DAYS;
                    }
                }

                // A forward run covers endDay+1..endDay+searchDays+1, so showDaysSearched equals
                // searchDays. An exact 732 with no rows means the capped search found nothing, so
                // loading stops and only the header is updated.
                if (showDaysSearched == MAX_SEARCH_DAYS && showEntriesAdded == 0) {
                    //The search is over and there were no events in the search range
                    //so only update the header date
                    if (backupHeaderDayNumToUse != null) {
                        updateHeaderDate(backupHeaderDayNumToUse);
                    }
                    else if (firstVisibleItem < listEntries.size()) {
                        ListEntry le = listEntries.get(firstVisibleItem);
                        updateHeaderDate(le.dayNum);
                    }
                    else {
                        updateHeaderDate(Calendar.curDayNum);
                    }
                }
                else {
                    // Runs as an extension without stretching, so the new days are appended after
                    // the current end.
                    gatherEvents(getViewingTimeZone(), searchString, endDay + 1, endDay + searchDays + 1, true, false, false);
                }
            }
        }
    }

    /**
     * Sets alpha 0 on the overlay's background and text, which leaves them invisible while keeping
     * the overlay in its layout.
     */
    private void hideOverlaidDate() {
        RelativeLayout listView = (RelativeLayout) eventList.getParent();
        LinearLayout od = (LinearLayout) listView.findViewById(R.id.overlay_day_indicator);
        AgendaTextView date = (AgendaTextView) od.findViewById(R.id.date);
        FuturaTextView dow = (FuturaTextView) od.findViewById(R.id.dow);

        int clearColor = 0;

        //Make the overlaid date fully transparent
        int textColor = (clearColor & 0xffffff);
        int bgColor = (clearColor & 0xffffff);

        //Set display and colors
        od.setBackgroundColor(bgColor);
        dow.setTextColor(textColor);
        date.setTextColor(textColor);
    }

    /**
     * The values 1 and 0 are the touch-scroll and idle states of AbsListView. A fling, state 2,
     * leaves the flag as it was.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int stateChanged) {
        if (stateChanged == 1) this.userScrolling = true;
        else if (stateChanged == 0) this.userScrolling = false;

        //Hide the onscreen keyboard when scrolling
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    /**
     * Starts from the day's month and year; status texts then override it in priority order:
     * database loading; no regular rows (no upcoming events on today, or no permission); group
     * changed; checking for updates. A null day yields text only from a status.
     */
    public void updateHeaderDate(Integer dayNum) {
        Context context = getContext();
        if (eventList == null) return;

        //Determine the appropriate header text to show
        String h = null;

        if (dayNum != null) {
            java.util.Calendar c = CalendarPool.getNuetralCalendar(dayNum);
            h = CalUtils.getMonthYear(c).toUpperCase();
            CalendarPool.release(c);
        }

        int dbStatus = adb.getStatus(false);

        if (dbStatus <= SelreRoDatabase.DB_STATUS_LOADING) {
            h = context.getString(R.string.CALENDAR_S_LOADING_DB);

        } else if (dayNum != null && listEntries != null && !loading()) {
            if (!hasEvents(listEntries)) {
                if (dayNum == SelreRoDatabase.getToday(getViewingTimeZone()))
                    h = context.getString(R.string.CALENDAR_S_NO_UPCOMING_EVENTS);
                SQLiteDatabase db = adb.getDb();
                String groupId = SelreRoActivity.getMostRecentlyStarted().getGroupId();
                if (groupId != null && !CalEvent.canViewOrViewBusy(db, groupId, SelreRoDatabase.getUserId(db)))
                    h = context.getString(R.string.noPermission);
            }
            else {
                // Remembered only when the list has regular rows.
                headerDayNum = dayNum;
            }
        } else if (!curHeaderGroup.equals(CalFilter.stringForAll(CalFilter.getGroupId()))) {
            h = context.getString(R.string.CALENDAR_S_LOADING);
        } else if (dbStatus == SelreRoDatabase.DB_STATUS_CHECKING_FOR_UPDATES){
            h = context.getString(R.string.CALENDAR_S_CHECKING_FOR_UPDATES);
        }

        // The header view is looked up lazily in the most recently started activity. The group key
        // is recorded only when text is actually set, which later ends the group-changed loading
        // state.
        if (h != null && !h.equals(curHeaderText)) {
            if (headerView == null) headerView = (TextView) SelreRoActivity.getMostRecentlyStarted().findViewById(R.id.event_list_month);
            if (headerView != null) {
                curHeaderGroup = CalFilter.stringForAll(CalFilter.getGroupId());
                headerView.setText(h);
                curHeaderText = h;
            }
        }

        if (dayNum != null) Calendar.updateTimeZoneIndicator(dayNum);
    }

    /**
     * True once any regular day row exists; markers alone do not count.
     */
    private boolean hasEvents(ArrayList<ListEntry> listEntries) {
        for (ListEntry le : listEntries) {
            if (isRegularEntry(le)) return true;
        }
        return false;
    }

    private boolean isEarlyEntry(ListEntry le) {
        return le.isEarlierEntry || le.isEarliestEntry;
    }

    private boolean isLaterEntry(ListEntry le) {
        return le.isLaterEntry;
    }

    /**
     * A row is regular only when none of the four marker flags is set.
     */
    private boolean isRegularEntry(ListEntry le) {
        return !le.isMonthHeader && !le.isEarlierEntry && !le.isEarliestEntry && !le.isLaterEntry;
    }

}
