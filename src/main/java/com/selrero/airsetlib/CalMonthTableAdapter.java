/*
 * Drives a month calendar grid and a swipeable day pager that are kept in step through one shared
 * current day number. setDateLow derives the month's layout fields (first weekday, first day
 * number, lengths of this and the previous month) from a day number. buildIt and getCell then fill
 * up to six week rows from those fields, and showDate ties these steps together and moves the
 * pager. Taps, long presses and flings on tagged views go through one GestureDetector that
 * dispatches on each view's CellTag. Each pager page is a DayFragment for day number position
 * minus DAY_ZERO_PAGE, and pages share event list adapters through a static SparseArray.
 */
package com.selrero.airsetlib;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.DataSetObserver;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CalMonthTableAdapter {
    private ViewGroup month;
    private ViewPager dayPager;
    /**
     * Static, so every instance and the static DayFragment code see the same selected day;
     * setDateLow is the only instance method that writes it.
     */
    private static int curDayNum;
    private int startDay;
    private int endDay;
    /**
     * Column of the month's first day in the grid, 0 to 6; it offsets every position-to-day
     * conversion in buildIt and getCell.
     */
    private int monthStartsOnDow; // 0 is Sunday
    /**
     * Day number of the first of the month, so a grid position maps to a day number as position -
     * monthStartsOnDow + monthStartsOnDayNum.
     */
    private int monthStartsOnDayNum;
    private int numDaysInPrevMonth;
    private int daysInMonth;
    /**
     * Set by the touch listeners just before the event reaches the GestureDetector, because the
     * gesture callbacks receive only a MotionEvent and need this view to read its CellTag.
     */
    private View lastViewTouched;
    GestureDetector monthGestureDetector;
    View.OnTouchListener monthOnTouchListener;
    // for Day view
    private static int DAY_ZERO_PAGE = 100000;
    /**
     * Static and written by showDate; when true the grid shows only the week row of the current
     * day, and paging and flinging move by weeks instead of months.
     */
    static boolean inDayView = false;

    public static int[] rowIds = {R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5, R.id.row6};
    public static int[] dowIds = {R.id.dow0,R.id.dow1,R.id.dow2,R.id.dow3,R.id.dow4,R.id.dow5,R.id.dow6};


    /**
     * Role marker attached to each touchable view with setTag; the gesture listener checks
     * isGrabber, isTitle, isPager and dow in that order, and anything else is treated as a date
     * cell that uses dayNum.
     */
    private static class CellTag {
        TextView dateView;
        int dayNum;
        CalMonthTableAdapter adapter;
        boolean isPager;
        boolean isGrabber;
        boolean isTitle;
        int pagerDirection;
        /**
         * Non-null only on weekday header cells, holding the column 0 to 6; taps on them are not
         * consumed and long presses on them are ignored.
         */
        Integer dow = null;
        LinearLayout interior;
    }

    View.OnTouchListener cellTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent ev) {
            lastViewTouched = v;
            return monthGestureDetector.onTouchEvent(ev);
        }
    };

    /**
     * Registers the day pager first and renders the starting date, then creates the gesture
     * detector and tags the pager buttons, title, weekday headers and grabber so that taps on them
     * can be told apart.
     */
    public CalMonthTableAdapter (final SelreRoSlidingActivity context, ViewGroup month, ViewPager dayPager, final int curDayNum, boolean dayView) {
        this.month = month;
        this.dayPager = dayPager;
        CalMonthTableAdapter.curDayNum = curDayNum;
        inDayView = dayView;
        // Start at entry dayNum
        dayPager.setCurrentItem(DAY_ZERO_PAGE + curDayNum); // offset so pages for days before day zero are supported.
        DayFragmentPagerAdapter dfpa = Calendar.getDayFragmentPagerAdapter();
        if (dfpa == null) {
            SelreRoDatabase.e("DayPager", "CalMonthTableAdapter being created but calendar has no DayFragmentPagerAdapter");
        }
        dayPager.setAdapter(dfpa);
        dayPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int page) {
                if (page != CalMonthTableAdapter.curDayNum) {
                    setDateLow(page - DAY_ZERO_PAGE);
                    buildIt(inDayView ? CalMonthTableAdapter.curDayNum : null, false);
                }
            }
        });
        showDate(curDayNum, false, inDayView);
        final CalMonthTableAdapter adapter = this;
        monthGestureDetector = new GestureDetector (context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here makes the detector keep tracking the rest of the touch
                // sequence, without which single taps, long presses and flings would not be
                // reported.
                return true;
            };

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                boolean result = false;
                CellTag tag = (CellTag) lastViewTouched.getTag();
                if (tag != null) {
                    if (tag.isGrabber) { // grabber walks between month and day views
                        // The grabber toggles between month and day view and keeps the same day.
                        tag.adapter.showDate(CalMonthTableAdapter.curDayNum, false, !inDayView);
                    } else if (tag.isTitle) {
                        if (inDayView) { // in day view we move quickly to month view
                            tag.adapter.showDate(CalMonthTableAdapter.curDayNum, false, false);
                        }
                    } else if (tag.isPager) {
                        tag.adapter.page (tag.pagerDirection);
                    } else if (tag.dow != null) {
                        // taps on the weekday header are not consumed
                        return result;
                    } else {
                        tag.adapter.showDate(tag.dayNum, false, inDayView);
                    }
                }
                return true;
            }

        @Override
        public void onShowPress(MotionEvent e) {}

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // With no Calendar activity there is nothing to host the date picker, so the long
            // press does nothing.
            Calendar cal = SelreRoActivity.getCalendar();
            if (cal == null) {
                return;
            }
            CellTag tag = (CellTag) lastViewTouched.getTag();
            if (tag != null) {
                if (tag.isTitle || tag.isPager) {
                    lastViewTouched.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                        /**
                         * @param view The view associated with this listener.
                         * @param year The year that was set.
                         * @param monthOfYear The month that was set (0-11) for compatibility
                         *  with {@link java.util.Calendar}.
                         * @param dayOfMonth The day of the month that was set.
                         */
                        public void onDateSet(DatePicker view, int year,
                                int monthOfYear, int dayOfMonth) {
                            int dayNum = CalUtils.getDayNum(year, monthOfYear, dayOfMonth);
                            adapter.showDate(dayNum, false, inDayView);
                        }
                    };
                    // The dialog receives plain year, month and day values, so the pooled Calendar
                    // can be released right after it is shown.
                    java.util.Calendar c = CalendarPool.getNuetralCalendar(Calendar.curDayNum.intValue());
                    Dialog dialog = new DatePickerDialog(cal, onDateSetListener,
                            c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
                    dialog.show();
                    CalendarPool.release(c);
                } else if (tag.dow == null) {
                    lastViewTouched.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    tag.adapter.showDate(tag.dayNum, false, true);
                }
            }
        } // end onLongPress

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

            // The larger of the two velocity components decides the gesture: a vertical fling
            // switches view mode, and a horizontal one moves by a week or a month.
            float absY = velocityY > 0 ? velocityY : -velocityY;
            float absX = velocityX > 0 ? velocityX : -velocityX;
            if (absY > absX) {
                // A downward fling (positive Y velocity) opens month view and an upward one opens
                // day view, both on the current day.
                if (velocityY > 0) {
                    adapter.showDate(CalMonthTableAdapter.curDayNum, false, false);
                } else {
                    adapter.showDate(CalMonthTableAdapter.curDayNum, false, true);
                }
            } else {
                CellTag tag = (CellTag) lastViewTouched.getTag();
                if (tag != null) {
                    java.util.Calendar c = CalendarPool.getNuetralCalendar(CalMonthTableAdapter.curDayNum);
                    if (inDayView) {
                        // A fling to the right (positive X velocity) goes back and a fling to the
                        // left goes forward, by 7 days in day view or by one month in month view.
                        if (velocityX > 0) {
                            c.add(java.util.Calendar.DAY_OF_MONTH, - 7);
                        } else {
                            c.add(java.util.Calendar.DAY_OF_MONTH, 7);
                        }
                    } else {
                        if (velocityX > 0) {
                            c.add(java.util.Calendar.MONTH, - 1);
                        } else {
                            c.add(java.util.Calendar.MONTH, 1);
                        }
                    }
                    int dayNum = CalUtils.getNuetralCalendarDayNum(c);
                    // offerEarlierIfNeeded already calls showDate with the same arguments, so the
                    // date is shown twice.
                    adapter.offerEarlierIfNeeded(dayNum);
                    adapter.showDate(dayNum, false, inDayView);
                    CalendarPool.release(c);
                }
            }
            return true;
        }
        });

        // Shared by the title, weekday headers and grabber; like the other touch listeners, it
        // records the view before handing the event to the detector.
        monthOnTouchListener = new View.OnTouchListener() {
           public boolean onTouch(View v, MotionEvent ev) {
               lastViewTouched = v;
               return monthGestureDetector.onTouchEvent(ev);
           }
        };


        ImageButton prevButton = (ImageButton) month.findViewById(R.id.prevButton);
        CellTag cellTag = new CellTag();
        cellTag.adapter = this;
        cellTag.isPager = true;
        // The direction is passed to page(), where -1 moves back one week or month and 1 moves
        // forward.
        cellTag.pagerDirection = -1;
        prevButton.setTag(cellTag);

        prevButton.setOnTouchListener(new View.OnTouchListener() {
           public boolean onTouch(View v, MotionEvent ev) {
               lastViewTouched = v;
               return monthGestureDetector.onTouchEvent(ev);

           }
        });

        ImageButton nextButton = (ImageButton) month.findViewById(R.id.nextButton);
        cellTag = new CellTag ();
        cellTag.adapter = this;
        cellTag.isPager = true;
        cellTag.pagerDirection = 1;
        nextButton.setTag(cellTag);

        nextButton.setOnTouchListener(new View.OnTouchListener() {
           public boolean onTouch(View v, MotionEvent ev) {
               lastViewTouched = v;
               return monthGestureDetector.onTouchEvent(ev);
           }
        });

        AgendaTextView title = (AgendaTextView) month.findViewById(R.id.title);
        title.setOnTouchListener(monthOnTouchListener);
        cellTag = new CellTag ();
        cellTag.adapter = this;
        cellTag.isTitle = true;
        title.setTag(cellTag);

        // dow header
        for (int i=0; i < 7; i++) {
            TextView dow = (TextView) month.findViewById(dowIds[i]);
            dow.setText (CalUtils.weekdayNamesShort[i].toUpperCase());
            dow.setOnTouchListener(monthOnTouchListener);
            cellTag = new CellTag ();
            cellTag.adapter = this;
            cellTag.dow = i;
            dow.setTag(cellTag);
        }

        ViewGroup grabber = (ViewGroup) month.findViewById(R.id.grabber_section);
        grabber.setOnTouchListener(monthOnTouchListener);
        cellTag = new CellTag ();
        cellTag.adapter = this;
        grabber.setTag(cellTag);
        cellTag.isGrabber = true;
    }
    // end CalMonthTableAdapter constructor

        public int getDrawableId (int dayNum) {
            // The selected-cell background is chosen only by matching the static curDayNum, so it
            // has to be set before buildIt runs.
            return  CalMonthTableAdapter.curDayNum == dayNum ? R.drawable.cal_month_grid_selected : R.drawable.cal_month_grid_bg;
        }

        /**
         * Sets neutralCalendar to dayNum as a side effect, then picks a color by priority: today
         * first, then the selected day, then weekend days, then the plain background.
         */
        public int getColor (int dayNum, int today, java.util.Calendar neutralCalendar) {
            CalUtils.setNuetralCalendarDayNum(neutralCalendar, dayNum);
            int color;
            if (dayNum == today) {
                color = Calendar.color_cal_today;
            } else if (dayNum == CalMonthTableAdapter.curDayNum) {
                color = Calendar.color_cal_selected;
            } else if (CalUtils.isWeekendDay(neutralCalendar)) {
                color = Calendar.color_cal_month_weekend;
            } else {
                color = Calendar.color_app_background;
            }
            return color;
        }

        /**
         * For example, a month starting on Wednesday (3) with 31 days needs (3 + 31 + 6) / 7 * 7 =
         * 35 cells, while one starting on Saturday (6) needs (6 + 31 + 6) / 7 * 7 = 42, which is
         * six rows.
         */
        public int getCount() {
            // rounded up to rows * cols
            return (monthStartsOnDow + daysInMonth + 6) / 7 * 7;
        }

        /**
         * Needs setDateLow to have run for the month, since every cell is derived from the fields
         * it sets. A null dayNum shows all rows, and a non-null one keeps only the week containing
         * it. The anmiateRowVisibility argument is not read here.
         */
        public void buildIt(Integer dayNum, boolean anmiateRowVisibility) {
            // in day view only the week row holding dayNum stays visible
            int keepOnlyRow = -1;
            if (dayNum != null) {
                // For example, with the month starting on Wednesday (3), the 10th is 9 days after
                // the first, so pos = 9 + 3 = 12 and the row index is 12 / 7 = 1, the second week.
                int pos = dayNum - monthStartsOnDayNum + monthStartsOnDow;
                keepOnlyRow = pos / 7;
            }
            int today = SelreRoDatabase.getToday(Calendar.getViewingTimeZone());
            java.util.Calendar neutralCalendar = CalendarPool.getNuetralCalendar();
            int count = getCount();
            LinearLayout row = null;
            int lastRowId = 0;
            for (int position = 0; position < count; position++) {
                if (position % 7 == 0) {
                    // A new row begins at every multiple of 7, and rowIds holds six ids, which
                    // matches the largest count of 42 cells.
                    lastRowId = rowIds[position / 7];
                    row = (LinearLayout) month.findViewById(lastRowId);
                    if (keepOnlyRow >= 0 && position / 7 != keepOnlyRow) {
                        row.setVisibility(View.GONE);
                    } else {
                        row.setVisibility(View.VISIBLE);
                    }
                }
                // Existing cells are reused and only refilled; missing ones are inflated by
                // getCell and appended to the row.
                ViewGroup cell = (LinearLayout) row.getChildAt(position % 7);
                if (cell != null) {
                    getCell(position, cell, today, neutralCalendar);
                } else {
                    cell = getCell(position, null, today, neutralCalendar);
                    row.addView(cell);
                }
                // A zero width with weight 1 gives each of the seven cells an equal share of the
                // row's width.
                TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                cell.setLayoutParams(params);
            }
            // hide trailing rows the month doesn't need
            if (lastRowId < R.id.row5) {
                ((LinearLayout) month.findViewById(R.id.row5)).setVisibility(View.GONE);
            }
            if (lastRowId < R.id.row6) {
                ((LinearLayout) month.findViewById(R.id.row6)).setVisibility(View.GONE);
            }
            // The pooled Calendar is returned only after every getCell and getColor call has used
            // it.
            CalendarPool.release(neutralCalendar);
        }

        /**
         * Inflates and tags a new cell only when none is passed in, then sets the cell's day
         * number, background, date text and color from the grid position.
         */
        public ViewGroup  getCell(int position, ViewGroup optExistingCell, int today, java.util.Calendar neutralCalendar) {

            ViewGroup cell = optExistingCell;
            // For example, if the month starts on Wednesday (3), position 0 gives date -2; with a
            // 30-day previous month it displays 30 + (-2) = 28.
            int date = position + 1 - monthStartsOnDow;
            if (cell == null) {
                Calendar cal = SelreRoActivity.getCalendar();
                if (cal != null) {
                    LayoutInflater inflater = cal.getLayoutInflater();
                    cell = (ViewGroup) inflater.inflate(R.layout.fragment_month_date_cell, null);
                    CellTag c = new CellTag();
                    c.adapter = this;
                    c.interior = (LinearLayout) cell.findViewById(R.id.interior);
                    c.dateView = (TextView) cell.findViewById(R.id.date);
                    cell.setTag(c);
                    cell.setOnTouchListener(cellTouchListener);
                }
            }
            CellTag tag = (CellTag) cell.getTag();

            // Unlike the displayed date, the day number continues across month boundaries, so
            // tapping a leading or trailing cell selects a day in the neighbouring month.
            tag.dayNum = position - monthStartsOnDow + monthStartsOnDayNum;
            int drawableId = getDrawableId (tag.dayNum);
            cell.setBackgroundResource(drawableId);
            cell.setPadding(3,3,3,3);

            TextView dateText = tag.dateView;

            // days outside the month are shown in the light color
            if (date < 1) {
                dateText.setText("" + (numDaysInPrevMonth + date));
                dateText.setTextColor (Calendar.color_light_content_text);
            } else if (date <= daysInMonth){
                dateText.setText("" + date);
                boolean showDateInRed = false;
                if (tag.dayNum == today) {
                    // does today's date itself change for the viewing timezone
                    if (today != SelreRoDatabase.getToday(null)) {
                        showDateInRed = true;
                    }
                }
                dateText.setTextColor (showDateInRed ? Calendar.color_tz_ref  : Calendar.color_content_text);
            } else {
                // Trailing cells count on from 1 into the next month; for example, date 32 in a
                // 31-day month shows 1.
                dateText.setText("" + (date - daysInMonth));
                dateText.setTextColor (Calendar.color_light_content_text);
            }
            int color = getColor(tag.dayNum, today, neutralCalendar);
            tag.interior.setBackgroundColor (color);
            return cell;

        }


    /**
     * Moves the current day by change weeks in day view or change months in month view, then shows
     * the result through offerEarlierIfNeeded.
     */
    public void page (int change) {
        java.util.Calendar c = CalendarPool.getNuetralCalendar(curDayNum);
        if (inDayView) {
            c.add(java.util.Calendar.DAY_OF_MONTH, change * 7);

        } else {
            c.add(java.util.Calendar.MONTH, change);
        }
        int dayNum = CalUtils.getNuetralCalendarDayNum (c);
        CalendarPool.release(c);
        offerEarlierIfNeeded (dayNum);
    }

    /**
     * Shows dayNum, then reads the events table's span; its first "/"-separated field is taken as
     * the earliest loaded day, and when dayNum is before it, the user is offered older calendar
     * data.
     */
    public void offerEarlierIfNeeded (int dayNum) {
        showDate(dayNum, false, inDayView);
        SelreRoDatabase adb = SelreRoDatabase.getSelreRoDatabase();
        if (adb != null) {
            String startSpan = adb.getTableTimeSpan(adb.getDb(), "EventsTable");
            if (Var.notEmpty(startSpan)) {
                int start;
                start = Integer.valueOf(startSpan.split("/")[0]);
                if (dayNum < start) {
                    Calendar cal = SelreRoActivity.getCalendar();
                    if (cal != null) {
                        ReloadDatabase.offerEarlierCalendarData(cal, null, dayNum);
                    }
                }
            }
        }
    }

    public void gotoToday() {
        gotoDate(SelreRoDatabase.getToday(Calendar.getViewingTimeZone()));
    }

    public void toMonthView() {
        showDate(curDayNum, false, false);
    }

    public void gotoDate(int gotoDayNum) {
        showDate(gotoDayNum, false, inDayView);
    }

    public void refresh() {
        // All cached day events are dropped, and passing true to showDate then makes every event
        // list reload.
        CalEvents.clearRack(); // Kind of harsh. Could be targeted to views of the current month's events.
        showDate(curDayNum, true, inDayView);
    }

    /**
     * Central update: it stores the day and month layout, sets the view mode, optionally refreshes
     * the main and per-day event lists, moves the pager, rebuilds the grid, and updates the time
     * zone indicator.
     */
    public void showDate(int dayNum, boolean forceEventRefresh, boolean dayView) {
        Calendar.noteViewMode(dayView ? 2 : 3); // 2 day view, 3 month view
        // setDateLow must run before buildIt, because getDrawableId and getCell read the curDayNum
        // and month fields that it sets.
        setDateLow (dayNum);
        inDayView = dayView;
        if (forceEventRefresh) {
            // The set comes from a HashSet copy, so adding the main list here does not change the
            // shared SparseArray, and each adapter is refreshed once even when several pages share
            // it.
            Set<CalEventListAdapter> eventLists = DayFragment.getUniqueEventListAdapters();
            CalEventListAdapter mainEventList = Calendar.mCalEventListAdapter;
            if (mainEventList != null) {
                eventLists.add(mainEventList);
            }
            eventLists.size();
            for (CalEventListAdapter el : eventLists) {
                el.refreshLow();
            }
        }
        updateDayPager();
        buildIt(inDayView ? dayNum : null, true);
        Calendar.updateTimeZoneIndicator(dayNum);
    }

    private void updateDayPager () {
        // The pager is moved to the page for the new day, animating only when the jump is at most
        // 2 pages; for example, moving from page 100010 to 100030 is a jump of 20, so it happens
        // instantly.
        int curItem = dayPager.getCurrentItem();
        int newItem = curDayNum + DAY_ZERO_PAGE;
        int diff = curItem - newItem;
        if (diff < 0) {
            diff = 0 - diff;
        }
        boolean smooth = diff <= 2 ? true : false; // don't animate long jumps
        dayPager.setCurrentItem(newItem, smooth);
    }

    /**
     * Order matters: the month fields have to be set before getCount is used for endDay.
     */
    public void setDateLow(int dayNum) {
        CalMonthTableAdapter.curDayNum = dayNum;
        Calendar.noteCurDayNum(dayNum);
        java.util.Calendar c = CalendarPool.getNuetralCalendar(dayNum);
        TextView t = (TextView) month.findViewById(R.id.title);
        t.setText(CalUtils.getMonthYear(c).toUpperCase());

        c.set(java.util.Calendar.DAY_OF_MONTH, 1); // 1st of month
        // day of week of the first of the month, 0 is Sunday
        monthStartsOnDow = c.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        monthStartsOnDayNum = CalUtils.getNuetralCalendarDayNum(c);
        // Moving from the first of this month to the first of the next and then back one day lands
        // on this month's last day, whose date is the month length.
        c.add(java.util.Calendar.MONTH, 1); // now in next month
        c.add(java.util.Calendar.DATE, -1); // now last day of the month
        daysInMonth = c.get(java.util.Calendar.DATE);
        // Going back to the first of this month and then one more day lands on the previous
        // month's last day, which gives that month's length for the leading cells.
        c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        c.add(java.util.Calendar.DATE, -1);
        numDaysInPrevMonth = c.get(java.util.Calendar.DATE);
        // startDay and endDay are the day numbers of the grid's first and last cells, which
        // include days of neighbouring months.
        startDay = monthStartsOnDayNum - monthStartsOnDow;
        endDay = startDay + getCount() - 1;
        CalendarPool.release(c);
    }

    /**
     * Setting the offscreen limit to 0 asks the pager to keep as few pages around it as it allows.
     */
    public void close() {
        if (dayPager != null) {
            dayPager.setOffscreenPageLimit(0);
        }
    }

    public static void clearMonthView() {
        DayFragment.eventListAdapters = null; // may have already been done with close/offscreenPageLimit(0)
    }

    /**
     * Serves 200000 day pages, so a page's day number is its position minus DAY_ZERO_PAGE.
     */
    public static class DayFragmentPagerAdapter extends FragmentPagerAdapter {

        public DayFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // big for swiping forward and back between days
            return DAY_ZERO_PAGE * 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Create fragment for new Page
            return DayFragment.newInstance(position);
        }

        // always recreate the views
        @Override public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as changed on
            // notifyDataSetChanged, so it destroys and recreates them.
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so pages are rebuilt from their positions.
            return null;
        }
        public void close() {
            DayFragment.eventListAdapters = null;
        }
    }

    /**
     * One page of the day pager. It finds or creates an event list adapter covering its day,
     * registers that adapter in the shared static map, and shows the day's events once they are in
     * CalEvents.displayRack.
     */
    public static class DayFragment extends Fragment {
        int mNum;  // pager position
        int dayNum;
        DataSetObserver mDataSetObserver;
        CalEventListAdapter eventListAdapter;
        ViewGroup contentParent;
        /**
         * Keyed by day number and shared by all pages; one adapter can appear under several keys,
         * because each page registers the adapter that covers its day.
         */
        static SparseArray<CalEventListAdapter> eventListAdapters;

        /**
         * Create a new instance of Fragment, providing "mNum"
         * as an argument.
         */
        static Fragment newInstance(int num) {
             Fragment f = new DayFragment();

            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        /**
         * When creating, retrieve this instance's number from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the position defaults to 1, which is a day number far below any
            // page that loads content.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
            dayNum = mNum - DAY_ZERO_PAGE;
        }

        /**
         * Create the view for this fragment, using the arguments given to it.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_pager_cal_view_day, container, false);
            java.util.Calendar c = CalendarPool.getNuetralCalendar(dayNum);
            CalEvents.setDayBackgroundColor(c, rootView, dayNum);
            CalendarPool.release(c);

            // Works out to -99990, so only pages at positions above 10 load any event content; for
            // example, position 10 gives day -99990 and stays empty.
            int scopeHalfSize = 10 - DAY_ZERO_PAGE;

            if (dayNum > scopeHalfSize) {
                contentParent = (ViewGroup) rootView.findViewById(R.id.content_parent);
                // Holding the displayRack lock keeps the rack contents steady while this page
                // picks an adapter and checks whether its day is already available.
                synchronized(CalEvents.displayRack) {
                    if (Var.notEmpty(CalEvents.searchString)) {
                        Log.w("Calendar", "WARNING, searchString exists in Month view, shouldn't ever be that way");
                    } else {
                        eventListAdapter = getEventListAdapterFor(dayNum);
                        if (eventListAdapter == null) {
                            SelreRoDatabase adb = SelreRoDatabase.getSelreRoDatabase();
                            Calendar cal = SelreRoActivity.getCalendar();
                            if (cal != null) {
                                eventListAdapter = new CalEventListAdapter(cal, adb);
                                // request a few days around dayNum
                                int startDay = dayNum - 2;
                                int endDay = dayNum + 2;
                                Integer closestBefore = getClosestListDayBefore(dayNum);
                                Integer closestAfter = getClosestListDayAfter(dayNum);
                                // To prevent overlaps slide the start/end window if one is contained within
                                if (closestAfter != null && closestAfter <= endDay) {
                                    int shiftBack = endDay - closestAfter + 1;
                                    startDay -= shiftBack;
                                    endDay -= shiftBack;
                                }
                                if (closestBefore != null && closestBefore >= startDay) {
                                    int shiftForward = closestBefore - startDay + 1;
                                    startDay += shiftForward;
                                    endDay += shiftForward;
                                }
                                eventListAdapter.gatherEvents(Calendar.getViewingTimeZone(), null, startDay, endDay, false, false, false);
                            } else {
                                Log.w("DayPager", "Can't create view as there is no Calendar");
                            }
                        }
                    }

                    if (eventListAdapter != null) {
                        if (eventListAdapters == null) {
                            eventListAdapters = new SparseArray<CalEventListAdapter>();
                        }
                        eventListAdapters.put(dayNum, eventListAdapter);

                        // once the request is complete the observer sets the Views in the contentParent on the UI thread
                        final LayoutInflater inf = inflater;
                        // Called when the adapter's data changes. It builds either the day view,
                        // when the rack has the day, or a busy layout, and then swaps it into
                        // contentParent on the UI thread.
                        mDataSetObserver = new DataSetObserver() {
                            @Override
                              public void onChanged() {
                                ArrayList<CalEvent> day = CalEvents.displayRack.get(dayNum);
                                View busy = null;
                                View theView;
                                if (day != null) {
                                    theView = CalEvents.getDayView(SelreRoActivity.globalAppContext, null, dayNum, true, inDayView);
                                } else {
                                    theView = inf.inflate(R.layout.fragment_busy, null);
                                    busy = theView;
                                }

                                final View v = theView;
                                final Calendar activity = SelreRoActivity.getCalendar();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            contentParent.removeAllViews();
                                            contentParent.addView(v);
                                        }
                                    });
                                }
                                if (busy != null) {
                                    // The busy animation is started from a later posted message,
                                    // then found again by its id within contentParent.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            View busy = contentParent.findViewById(R.id.busy);
                                            if (busy != null) {
                                                AnimationDrawable frameAnimation = (AnimationDrawable) busy.getBackground();
                                                if (frameAnimation != null) {
                                                    frameAnimation.start();
                                                }
                                            }
                                        }
                                    }, 1);
                                }
                            }
                        }; // create mDataSetObserver

                        eventListAdapter.registerDataSetObserver(mDataSetObserver);
                    }
                    // When the day's events are already in the rack, they are shown at once
                    // instead of waiting for the observer.
                    if (CalEvents.displayRack.get(dayNum) != null) {
                        ViewGroup v = CalEvents.getDayView(SelreRoActivity.globalAppContext, null, dayNum, true, inDayView);
                        contentParent.removeAllViews();
                        contentParent.addView(v);
                    }
                } // synchronized
            }
            ViewGroup rv = rootView;
            // Starts the busy animation of a fresh page, if its layout has one, from a message
            // posted 1 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                   View busy = rv.findViewById(R.id.busy);
                    if (busy != null) {
                        AnimationDrawable frameAnimation = (AnimationDrawable) busy.getBackground();
                        if (frameAnimation != null) {
                            frameAnimation.start();
                        }
                    }
                }
            }, 1);

            return rootView;
        }

        /**
         * Prefers the activity's main event list when its range covers dayNum, then any page
         * adapter whose inclusive start-to-end range contains it, and returns null if none does.
         */
        public static CalEventListAdapter getEventListAdapterFor(int dayNum) {
            CalEventListAdapter mainEventList = Calendar.mCalEventListAdapter;
            if (mainEventList != null && (dayNum >= mainEventList.getStartOfRange() && dayNum <= mainEventList.getEndOfRange())) {
                return mainEventList;
            } else {
                Set<CalEventListAdapter> eventLists = DayFragment. getUniqueEventListAdapters();
                for (CalEventListAdapter el : eventLists) {
                    if (dayNum >= el.getStartOfRange() && dayNum <= el.getEndOfRange()) {
                        return el;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the largest end day of the page adapters that lie wholly before dayNum, or null
         * when there is none; onCreateView uses it to keep new windows from overlapping.
         */
        public static Integer getClosestListDayBefore(int dayNum) {
            Integer closest = null;
            Set<CalEventListAdapter> eventLists = DayFragment. getUniqueEventListAdapters();
            for (CalEventListAdapter el : eventLists) {
                int listEndDay = el.getEndOfRange();
                if (dayNum > listEndDay) {
                    if (closest == null || listEndDay > closest) {
                        closest = listEndDay;
                    }
                }
            }
            return closest;
        }

        /**
         * Returns the smallest start day of the page adapters that begin after dayNum, or null
         * when there is none.
         */
        public static Integer getClosestListDayAfter(int dayNum) {
            Integer closest = null;
            Set<CalEventListAdapter> eventLists = DayFragment. getUniqueEventListAdapters();
            for (CalEventListAdapter el : eventLists) {
                int listStartDay = el.getStartOfRange();
                if (dayNum < listStartDay) {
                    if (closest == null || listStartDay < closest) {
                        closest = listStartDay;
                    }
                }
            }
            return closest;
        }

        /**
         * Collapses the SparseArray into a new set with no duplicates, so adding to or iterating
         * the result never changes the shared map; an unset map gives an empty set.
         */
        public static Set<CalEventListAdapter> getUniqueEventListAdapters() {
            HashSet<CalEventListAdapter> unique = new HashSet<CalEventListAdapter>();
            if (eventListAdapters != null) {
                int size = eventListAdapters.size();
                for (int i=0; i< size; i++ ) {
                    unique.add(eventListAdapters.valueAt(i));
                }
            }
            return unique;
        }

        @Override
        public void onDestroyView () {
            // The observer is detached before the adapter reference is dropped, so this page's
            // views stop getting updates.
            if (mDataSetObserver != null) {
                if (eventListAdapter != null) {
                    eventListAdapter.unregisterDataSetObserver(mDataSetObserver);
                }
                mDataSetObserver = null;
            }
            if (eventListAdapter != null) {
                eventListAdapter = null;
                if (eventListAdapters != null) {
                    // Only this day's key is removed; the adapter stays in use under the keys of
                    // other days that share it.
                    eventListAdapters.delete(dayNum);
                }
            }
            if (contentParent != null) {
                View v = contentParent.getChildAt(0);
                int viewId = v.getId();
                // Busy placeholders are discarded, and real day views have their events recycled
                // and are pushed onto dayViewCache for reuse.
                if (viewId != R.id.busy && viewId != R.id.busyWrapper) {
                    contentParent.removeAllViews();
                    if (v != null) {
                        CalEvents.recycleEvents((ViewGroup) v);
                        CalEvents.dayViewCache.push((ViewGroup) v);
                    }
                }
            }
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            // Clearing the static map here drops the adapter entries of every page, not just this
            // one.
            eventListAdapters = null;
            super.onDestroy();
        }
    }
}
