/*
 * Loads calendar events from the SQLite "EventsTable" for a range of day numbers and spreads each
 * visible event, including every occurrence of a recurring one, over the days it covers in a
 * static map from day number to event list (the "rack"). It then builds one Android list row view
 * per day from that map, sorted by EventComparator, and adds touch handling that broadcasts a
 * view-event intent, opens a time-zone picker, or switches to a day or month view. Nearly all
 * state is static and shared. The constructor must run first to set the projection and inflater.
 * loadEvents then sets the database and column indexes and returns the cursor that rackEvents
 * consumes. rackEvents fills displayRack and displayEvents before getDayView reads them. Row view
 * ids are indexes into displayEvents, and the touch listeners use them to find the event again.
 */
package com.selrero.airsetlib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Stack;
import java.util.TimeZone;

/**
 * All working state is static, so every instance and caller shares one rack, one set of caches and
 * the column indexes resolved by the first query.
 */
public class CalEvents {
    /**
     * Set by loadEvents and then read by rackEvents, addEvents and the time listener, so
     * loadEvents must have run before any of them.
     */
    private static SelreRoDatabase adb;
    /**
     * When true, every recurring event is expanded through CalEventIterator instead of the
     * precomputed OccurrenceDays list.
     */
    private static boolean alwyasUseEventIterator = false;
    /**
     * Per-zone count of the visible events seen by the last rackEvents call, indexed by the row's
     * EventTimeZone value; it is reallocated on each call with the number of cached zones.
     */
    public static int [] timeZoneUsage;
    private static final int TOO_CLOSE_FOR_COMFORT = 3;
    
    /**
     * Maps each day number in the last racked range to the events shown that day; the object also
     * serves as the lock for rack reads and writes.
     */
    public static SparseArray<ArrayList<CalEvent>> displayRack = new SparseArray<ArrayList<CalEvent>>();
    /**
     * Every CalEvent created by addToRack, in creation order; each event's viewId is its index
     * here, which is how the touch listeners map a view back to its event.
     */
    public static ArrayList<CalEvent> displayEvents = null;
    /**
     * Last day number for which OccurrenceDays is precomputed, read once from the table's time
     * span; racking past it forces the iterator path.
     */
    private static Integer lastDayOccInfoAvailable = null;
    /**
     * First day with usable precomputed occurrence days, taken once from the first day of last
     * month.
     */
    private static Integer firstDayOccInfoAvailable = null;

    private static SelreRoActivity activity;
    private static EventComparator eventComparator;

    private static ArrayList<String> allGroups;
    private static LayoutInflater mInflater;
 
    /**
     * -1 marks the column indexes as unresolved; loadEvents resolves them all from the first
     * non-null cursor and reuses them afterwards, so later queries must use the same projection.
     */
    private static int cEventId = -1;
    private static int cEventSubject;
    private static int cEventGroupId;
    private static int cEventOccurrenceDays;
    private static int cEventRType;
    private static int cEventRParentId; 
    private static int cEventRUntilDay;
    private static int cEventStartDay;
    private static int cEventEndDay;
    private static int cEventStart;
    private static int cEventEndDelta;
    private static int cEventFlags;
    private static int cEventUserPStatus;
    private static int cEventEventTimeZone;
    /**
     * Columns requested by loadEvents; it must include all fourteen columns looked up below, or
     * getColumnIndexOrThrow throws.
     */
    public static String[] projection;
    
    /**
     * Reset by clearRack; loadEvents filters with its own parameter of the same name, not with
     * this field.
     */
    public static String searchString;

	/**
	 * Orders a day's events: a higher sortType comes first, timed kinds (0 and 2) are then ordered
	 * by ascending sortTime, and remaining ties go by case-insensitive subject. Example: an
	 * untimed multi-day event (3) is listed before an untimed one-day event (1), which is listed
	 * before a timed event (0).
	 */
	public class EventComparator implements Comparator<CalEvent> {
		
        @Override
		public int compare(CalEvent a, CalEvent b) {
			int c;
			// A negative difference means a has the lower sortType, so a is placed after b.
			c = a.sortType - b.sortType;
			// higher sort types come first
			if (c < 0)
				return 1;
			if (c > 0)
				return -1;
			// Untimed kinds skip the time comparison and fall straight through to the subject
			// order.
			if ((a.sortType == 0) || (a.sortType == 2)) {
				c = a.sortTime - b.sortTime;
				if (c < 0)
					return -1;
				if (c > 0)
					return 1;				
			}
			return (a.subject.toLowerCase()).compareTo(b.subject.toLowerCase());
		}
	}
	
	/**
	 * Stores the activity and projection in static fields, so the most recently constructed
	 * instance sets them for everyone; it also builds the inflater that getDayView and
	 * getEmptyEventView need, and empties the rack.
	 */
	public CalEvents(SelreRoActivity activity, String[] projection) {
		CalEvents.activity = activity;
		CalEvents.projection = projection;
		eventComparator = new EventComparator();		
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		clearRack();
	}
	
	/**
	 * Swaps in an empty rack and an empty event list under the lock. Views still carrying old ids
	 * then fail the bounds check in the touch listeners and ignore taps.
	 */
	public static void clearRack() {
	  synchronized(displayRack) {
		searchString = null;		
		displayRack = new SparseArray<ArrayList<CalEvent>>();
		displayEvents = new ArrayList<CalEvent>();
	  } 		
	}
	    
	public void close() {
		clearRack();
	}	
	
	/**
	 * Queries rows that may fall in [firstDay, lastDay] and returns the cursor, or null when there
	 * is no database or the query fails. As side effects it records adb, caches the bounds of the
	 * precomputed occurrence window, and resolves column indexes on first use.
	 */
	public static Cursor loadEvents(SelreRoActivity activity, SelreRoDatabase adb, 
			  Integer firstDay, Integer lastDay, String searchString) {
	  Cursor cursor = null;
	  String selection;
	  
	  try {
		CalEvents.adb = adb;
		SQLiteDatabase db = adb.getDb();
		if (db != null) {						
			
			// The span string is split on "/" and its second part parsed, so the stored value must
			// have that form; this runs once per process.
			if (lastDayOccInfoAvailable == null) { // last day with occurrence dates available
				   String s = adb.getTableTimeSpan(db, "EventsTable");
			       lastDayOccInfoAvailable = Integer.valueOf(s.split("/")[1]);
			}
			if (firstDayOccInfoAvailable == null) {
				firstDayOccInfoAvailable = SelreRoDatabase.getFirstOfLastMonthDay();
			}
			
			// A row is kept when it is non-recurring (RType null or at most 0) and ends, or starts
			// if it has no EndDay, on or after the day before firstDay; when it is recurring with
			// RUntilDay on or after that day; or when it is recurring with no until day. Rows
			// flagged as deleted are always dropped.
			selection = "((" +
					" ((RType IS NULL) OR (RType<=0)) AND" +  // non-recurring events and parents
					" ((EndDay IS NULL AND StartDay>=?) OR (EndDay>=?)))" +
					" OR RUntilDay>=?" +
					" OR ((RType > 0) AND RUntilDay IS NULL)" + // recurring without an end day
					((lastDay != null) ? ") AND StartDay<=?" : "") +
				    " AND ((Flags & 10 =0) OR (Flags & 1!=0))" + // flag filter
				    " AND WhenDeleted IS NULL";

			// The lower bound is one day before firstDay, e.g. firstDay 1000 gives "999"; firstDay
			// is unboxed here, so it must not be null.
			String firstPart = "" + (firstDay-1);
			String secondPart = lastDay + "1";
			String[] selectionArgs = new String[] {firstPart, firstPart, firstPart, secondPart};
			// The search text is bound as an argument and wrapped in % on both sides, so it
			// matches anywhere in the subject; an empty string adds no filter.
			if ((searchString != null) && (searchString.length() > 0)) {
				selection = selection + " AND Subject LIKE ?";
				selectionArgs = new String[] {firstPart, firstPart, firstPart, secondPart, "%" + searchString + "%"};
			}
			
			// No SQL order is requested; order within each day comes later from EventComparator.
			cursor = db.query("EventsTable", projection, selection, 			
					selectionArgs,				                  
					null, null, "");
		}
	  } catch (Exception e) {
		  // Any failure is reported and turned into a null cursor, which rackEvents treats as "no
		  // events".
		  SelreRoDatabase.oops(e);
		  cursor = null;
	  }
	  // Resolved once; a later cursor with a different projection would still use these indexes.
	  if ((cEventId < 0) && (cursor != null)) {  // load column numbers once
		 cEventId = cursor.getColumnIndexOrThrow("_id");
		 cEventSubject = cursor.getColumnIndexOrThrow("Subject");		 
		 cEventGroupId = cursor.getColumnIndexOrThrow("GroupId");
		 cEventOccurrenceDays = cursor.getColumnIndexOrThrow("OccurrenceDays");
		 cEventRType = cursor.getColumnIndexOrThrow("RType");
		 cEventRParentId = cursor.getColumnIndexOrThrow("RParentId");
		 cEventRUntilDay = cursor.getColumnIndexOrThrow("RUntilDay");
		 cEventStartDay = cursor.getColumnIndexOrThrow("StartDay");
		 cEventEndDay = cursor.getColumnIndexOrThrow("EndDay");
		 cEventStart = cursor.getColumnIndexOrThrow("Start");
		 cEventEndDelta = cursor.getColumnIndexOrThrow("EndDelta");
		 cEventFlags = cursor.getColumnIndexOrThrow("Flags");
		 cEventUserPStatus = cursor.getColumnIndexOrThrow("UserPStatus");
		 cEventEventTimeZone = cursor.getColumnIndexOrThrow("EventTimeZone");
	  }
			
	  return cursor;		
	}
		
	/**
	 * Rebuilds the rack for [firstDay, lastDay] from the cursor. Each visible row is classified as
	 * timed or untimed and as single- or multi-day. The code decides whether its times must be
	 * converted to the viewing zone, expands recurrences from precomputed days or the iterator,
	 * and adds one entry per day in the window. displayEvents is appended to, not reset, so it
	 * grows until clearRack.
	 */
	public static void rackEvents(SelreRoActivity context, Cursor events, 
								  int firstDay, int lastDay, CalFilter.FilterRules filterRules,
								  TimeZone viewingTimeZone) {
	  String _id, subject, groupId, tags, viewingTimeZoneId, 			
			 dataTimeZoneId, eventTimeZoneId, occDays;
	  int rType, startDay, endDay, dayNum;
	  Integer start, endDelta, end;
	  boolean showTime, omitEventTimeZone;

	  synchronized(displayRack) {
		// The current group is used only to pick a subject or "share as" text for non-recurring
		// events.
		String curGroupId = SelreRoActivity.getGroupId(); 
		int numItems = 0;
		// Every day in range gets a fresh empty list even when no event lands on it, so addToRack
		// always finds a list for a clamped day.
		for (int d = firstDay; d <=lastDay; d++) {
		  ArrayList<CalEvent> day = new ArrayList<CalEvent>();
	      displayRack.put(d, day);		  
		}
		SQLiteDatabase db = adb.getDb();	
	    if ((db != null) && (events != null)) {
		  // The usage array is sized by the cached zone count, so EventTimeZone values must stay
		  // below that count.
		  int numTimeZones = SelreRoTimeZone.ensureTimeZonesCached(db);
		  timeZoneUsage = new int[numTimeZones];
		  // A null viewing zone falls back to the device-local zone stored in the database.
		  TimeZone vtz = viewingTimeZone;
		  if (vtz == null)
			  vtz = SelreRoTimeZone.getLocalTimeZone(db);
		  viewingTimeZoneId = vtz.getID();
		  dataTimeZoneId = SelreRoDatabase.getDataTimeZone(db).getID();
			  
		  if (events.getCount() > 0) {
		    CalEventIterator cei;  
		    int eventSelreRoTimeZoneId;
			events.moveToFirst();
			// The first pass uses the moveToFirst position, and each later pass advances with
			// moveToNext until it returns false.
			for (boolean ok = true; ok; ok = events.moveToNext()) {
			  int visibility = CalFilter.isVisible(db, events, filterRules, null, true, true);
			  subject = events.getString(cEventSubject);
			  if (subject.startsWith("TEST")) {
			  }
			  if (visibility != CalFilter.VISIBILITY_NONE) {
			    numItems++;					  
			    // Subject, group and tags are loaded lazily in the recurring branches, only once
			    // an occurrence actually lands in the window.
			    subject = groupId = tags = null;
			    // Only positive zone ids are counted; zero or less means the row has no zone.
			    eventSelreRoTimeZoneId = events.getInt(cEventEventTimeZone);  
			    if (eventSelreRoTimeZoneId > 0)
			       timeZoneUsage[eventSelreRoTimeZoneId]++;
			    				    
				// figure our dayNum
				startDay = events.getInt(cEventStartDay);
				// A missing EndDay means a one-day event; a null Start means untimed, and end is
				// start plus EndDelta minutes.
				endDay = startDay;
				if (!events.isNull(cEventEndDay))
					endDay = events.getInt(cEventEndDay);
				start = end = null;
				if (!events.isNull(cEventStart)) {
					start = events.getInt(cEventStart);
					end = start;
				}
				if (!events.isNull(cEventEndDelta)) {
					endDelta = events.getInt(cEventEndDelta);
					end = start + endDelta;
				}
				// Example: StartDay 100 and EndDay 102 give 3 days.
				int numDays = (endDay - startDay + 1);
				// Resulting codes are 0 timed one-day, 1 untimed one-day, 2 timed multi-day and 3
				// untimed multi-day; e.g. an untimed 3-day event gets 1 + 2 = 3.
				int sortType = 0;
				showTime = true;
				if (start == null) {
					showTime = false;
					sortType = 1;
				}
				if (numDays > 1)  // multi-day
				   sortType += 2;
				    			  
				// for untimed events, all timezones are locationally neutral and none is chosen
				eventTimeZoneId = SelreRoTimeZone.getTimeZoneId(db, eventSelreRoTimeZoneId);
				// The zone is dropped, and stored days and minutes are used as they are, unless
				// the event is timed and either the viewing zone or the event zone differs from
				// the data zone.
				omitEventTimeZone = true; 
				if (showTime 
					&& (!viewingTimeZoneId.equals(dataTimeZoneId) ||  // viewing in a different timezone than data/home timezone
				        !dataTimeZoneId.equals(eventTimeZoneId))) {   // event is in a different timezone than data/home timezone
					omitEventTimeZone = false;  // include event time zone
				}
							
				// handle recurrence
				rType = events.getInt(cEventRType);
				// Only positive RType values are expanded as recurrences; zero or negative values
				// take the single-event branch.
				if (rType != 0 && (rType >= 0)) {
				  _id = events.getString(cEventId);
				  occDays = events.getString(cEventOccurrenceDays);
				  // decide whether the precalculated occurrence days can be used
				  boolean useEventIterator = false;
				  if (alwyasUseEventIterator || _id.startsWith("t-") ||
					  (Var.isEmpty(occDays) || (lastDay > lastDayOccInfoAvailable) || 
						  (firstDay < firstDayOccInfoAvailable))
					 )					  
					useEventIterator = true; // not available
				  else if (!showTime)
					useEventIterator = false;  // for untimed events its alright to use the result as is
				  else if (omitEventTimeZone) 
					useEventIterator = false;
				  else if (isBigEnoughTimeDifferenceToPossiblyShiftOccDays
						  (db, events, start, eventTimeZoneId, dataTimeZoneId))				  
					useEventIterator = true;				
				  
				  if (useEventIterator) {
					// Iteration starts at the day before firstDay in the viewing zone, so
					// occurrences that shift forward into the range are not missed.
					cei = new CalEventIterator
						 (db, events, CalUtils.getDateFromDayNum(firstDay - 1, vtz), true, vtz);
					while (cei.hasNext()) {
						CalEventIterator.Occurrence occ = cei.next();							
						TimeZone etz = CalEvent.getEventTimeZone(db, events);
						Date startTime = occ.startTime;
						// dayNum is the occurrence's day in the event's own zone (the viewing zone
						// for floating events) and is kept as the origin; the days and minutes
						// used for placement come from the viewing-zone conversion.
						dayNum = CalUtils.getDayNumFromDate(startTime, etz == null ? vtz : etz);
						CalEvent.EventDayAndTime dayAndTime = CalEvent.getDayAndTimeInTimeZone(db, events, dayNum, occ.startTime, vtz);
						int viewStartDay = dayAndTime.startDay;
						int viewEndDay = dayAndTime.endDay;
						Integer startMinute = dayAndTime.startMinute;
						Integer endMinute = dayAndTime.endMinute;
						// Stopping here relies on the iterator yielding occurrences in increasing
						// time order.
						if (viewStartDay > lastDay)
							break;
						// Clamps the occurrence to the window; e.g. view days 98 to 101 in window
						// 100 to 130 add entries on 100 and 101 only, and an occurrence ending
						// before firstDay is skipped without ending the loop.
						int myFirstDay = viewStartDay, myLastDay = viewEndDay;
						if (myFirstDay < firstDay)
							myFirstDay = firstDay;
						if (myLastDay > lastDay)
							myLastDay = lastDay;
						// care now
						if (myLastDay < firstDay)
							continue;
						if (subject == null) {
						   subject = events.getString(cEventSubject);
						   tags = SelreRoDatabase.getAttr(db, events, "tagIds", null);
						   events.getPosition();
						   groupId = events.getString(cEventGroupId);							   
						}
						// Each rack day gets its own CalEvent, so a multi-day occurrence yields
						// several events with distinct viewIds.
						for (int d = myFirstDay; d <= myLastDay; d++) {
							addToRack(d, sortType, _id, groupId, rType, subject, tags, dayNum,
									  occ.startTime.getTime(), viewStartDay, viewEndDay, startMinute, endMinute, eventTimeZoneId);
						}
					}
				  } else {
					// OccurrenceDays is consumed front to back as a comma list; e.g. "100,107,114"
					// yields "100" and leaves "107,114", and the final piece, which has no comma,
					// ends the loop. An entry may also take the form day:number, in which case
					// only the day is used.
					boolean weHave1MoreOccurrence = true;
					// These stay equal to the stored minutes when no zone conversion happens.
					Integer startMinute = start;
					Integer endMinute = end;
					TimeZone offsetFromDataTimeZone = null;
					if (!omitEventTimeZone) {
						// The display zone is needed to turn each stored day plus start minute
						// into an instant before converting it to the viewing zone.
						offsetFromDataTimeZone = CalEvent.getDisplayTimeZone(db, events);
					}
					while (weHave1MoreOccurrence) {
						int i = occDays.indexOf(',');
						String occDay;
						if (i > 0) {
							occDay = occDays.substring(0, i);
							occDays = occDays.substring(i + 1);
						} else {
							occDay = occDays;
							weHave1MoreOccurrence = false;
						}
						try {
						  dayNum = Integer.valueOf(occDay);
						} catch (Exception e) {
							i = occDay.indexOf(':'); // day followed by extra data
							if (i > 0) {
							  dayNum = Integer.valueOf(occDay.substring(0, i));
							  Integer.valueOf(occDay.substring(i + 1, occDay.length())).intValue();
							} else // unparsable, lies past the range
								dayNum = lastDay + 1;
						}
						
						Long occStartTime;
						int viewStartDay, viewEndDay;
						if (!omitEventTimeZone) {								
							occStartTime = CalUtils.getTime(dayNum, start, offsetFromDataTimeZone).getTime(); 
							// convert to current timezone
							CalEvent.EventDayAndTime dayAndTime = CalEvent.getDayAndTimeInTimeZone(db, events, dayNum, new Date(occStartTime), vtz);
							viewStartDay = dayAndTime.startDay;
							viewEndDay = dayAndTime.endDay;
							startMinute = dayAndTime.startMinute;
							endMinute = dayAndTime.endMinute;
						} else {
							// Without conversion the occurrence keeps its stored day and spans
							// numDays from it; an instant is computed only for timed events.
							viewStartDay = dayNum;
							viewEndDay = dayNum + numDays - 1;
							occStartTime = null;							
							if (start != null)
								occStartTime = CalUtils.getTime(viewStartDay, start, vtz).getTime();							
						}
						
						// The break assumes OccurrenceDays is in ascending order.
						if (viewStartDay > lastDay)
							break;
						
						int myFirstDay = viewStartDay, myLastDay = viewEndDay;
						if (myFirstDay < firstDay)
							myFirstDay = firstDay;
						if (myLastDay > lastDay)
							myLastDay = lastDay;								
						// care now
						if (myLastDay < firstDay)
							continue;
						if (subject == null) {
						   subject = events.getString(cEventSubject);
						   tags = SelreRoDatabase.getAttr(db, events, "tagIds", null);
						   events.getPosition();
						   groupId = events.getString(cEventGroupId);
						}
						for (int d = myFirstDay; d <= myLastDay; d++) {
							addToRack(d, sortType, _id, groupId, rType, subject, tags, dayNum,
									  occStartTime, viewStartDay, viewEndDay, startMinute, endMinute, eventTimeZoneId);
						}				
					} 
				  }
				} else {  // not a recurring event				  
				  // For a single event the origin day is its StartDay. When the zone is shown, its
				  // days and minutes are re-expressed in the viewing zone, and for timed events
				  // the origin is recomputed as the day of that start in the event's own zone.
				  dayNum = startDay;
				  if (!omitEventTimeZone) {
					CalEvent.EventDayAndTime dayAndTime = CalEvent.getDayAndTimeInTimeZone(db, events, vtz);
					startDay = dayAndTime.startDay;
					endDay = dayAndTime.endDay;
					start = dayAndTime.startMinute;
					end = dayAndTime.endMinute;		
					if (!CalEvent.getIsUntimed(events)) {
						TimeZone etz = CalEvent.getEventTimeZone(db, events);
						Long startTime = CalUtils.getTime(startDay, start, vtz).getTime();
						Date date = new Date(startTime);
						dayNum = CalUtils.getDayNumFromDate(date, etz == null ? vtz : etz);
					}
				  }				
				  events.getPosition();
				  _id = events.getString(cEventId);
				  groupId = events.getString(cEventGroupId);
				  // Unlike the recurring branches, which use the raw Subject, this picks the
				  // subject or its "share as" text for the current group.
				  subject = CalEvent.getSubjectOrShareAs(db, events, curGroupId);
				  tags = SelreRoDatabase.getAttr(db, events, "tagIds", null);
					
				  // An event wholly outside the window clamps to an empty span, e.g. days 90 to 95
				  // against window 100 to 130 give 100 to 95, and the loop adds nothing.
				  int myFirstDay = startDay, myLastDay = endDay;
				  if (myFirstDay < firstDay)
					myFirstDay = firstDay;
				  if (myLastDay > lastDay)
					myLastDay = lastDay;				    				
				  for (int d = myFirstDay; d <= myLastDay; d++) {
					addToRack(d, sortType, _id, groupId, rType, subject, tags,
							  dayNum, null, startDay, endDay, start, end, eventTimeZoneId);
				  }
				}
			  }
			}
	      } 
		}
	  }
	}	 
	
	/**
	 * Computes the start minute in the event's zone (the viewing zone if none), in the data zone
	 * when that differs, and takes the caller's stored start minute. The spread between the
	 * earliest and latest of these is the swing. It returns true when widening by that swing on
	 * either side reaches 180 or below, or 1260 or above. Example: 600, 660, 600 give swing 60,
	 * and 540 and 720 stay inside, so false. Values 120, 180, 120 give 60 <= 180, so true.
	 */
	private static boolean isBigEnoughTimeDifferenceToPossiblyShiftOccDays
			(SQLiteDatabase db, Cursor events, int viewingStartMinute,
			 String eventTimeZoneId, String dataTimeZoneId) {
		TimeZone eventTimeZone = null;
		if (Var.notEmpty(eventTimeZoneId))
			eventTimeZone = TimeZone.getTimeZone(eventTimeZoneId);
		if (eventTimeZone == null)
			eventTimeZone = getViewingTimeZone();
		int eventStartMinute = CalEvent.getDayAndTimeInTimeZone(db, events, eventTimeZone).startMinute;
		int dataStartMinute = eventStartMinute;
		if (Var.notEmpty(eventTimeZoneId) && (!dataTimeZoneId.equals(eventTimeZoneId)))
			dataStartMinute = CalEvent.getDayAndTimeInTimeZone(db, events, TimeZone.getTimeZone(dataTimeZoneId)).startMinute;			
		int earliest = eventStartMinute < dataStartMinute ? eventStartMinute : dataStartMinute;
		if (viewingStartMinute < earliest)
			earliest = viewingStartMinute;
		int latest = eventStartMinute < dataStartMinute ? dataStartMinute : eventStartMinute;
		if (viewingStartMinute > latest)
			latest = viewingStartMinute;
		int swing = latest - earliest;
		return ( ((earliest - swing) <= 180) || ((latest + swing) >= 1260) );
	}

	/**
	 * Creates one CalEvent for one rack day and files it in both displayEvents and that day's
	 * list. A timed multi-day event (type 2) is re-sorted per day: on the start day it sorts by
	 * start, on the end day by end - 1 and flagged as an end day, and on middle days with untimed
	 * events. Example: start day 100 at 600, end day 102 at 540: day 100 gets 0/600, day 101 gets
	 * 1, day 102 gets 0/539.
	 */
	private static void addToRack(int dayNum, int type, String _id, String groupId, int rType, String subject,
			                      String tags, int origin, Long occStartTime, int startDay, int endDay,
			                      Integer start, Integer end, String eventTimeZoneId) {
		boolean isEndDay = false;
		Integer sortTime = start;
		int sortType = type;
		if (type == 2) { // multi-day timed event
			if (dayNum == startDay)
				sortType = 0;
			else if (dayNum == endDay) {
				sortType = 0;
				isEndDay = true;
			} else
				sortType = 1;					
			sortTime = (startDay == dayNum) ? start : end - 1;
		}		
		
		// Passing displayEvents.size() before the add makes the viewId equal to the event's index
		// in displayEvents.
		CalEvent e = new CalEvent(_id, groupId, type, rType, origin, occStartTime, 
				displayEvents.size(), subject, tags, eventTimeZoneId, endDay);
		e.sortTime = sortTime;
		e.sortType = sortType;
		e.isEndDay = isEndDay;	
		displayEvents.add(e);
		// The list must already exist; rackEvents creates one for every day it may pass here.
		ArrayList<CalEvent> day = displayRack.get(dayNum);
		day.add(e);
	}
	
	/**
	 * Returns the view for one day, reusing convertView when it already has a right pane (its
	 * event rows go back to the pool first). Otherwise it pops a cached day view, but only when
	 * the indicator is skipped, or inflates a new one. plannerLayout is fixed false, so the list
	 * branch always runs and timed and untimed events share one list.
	 */
	public static ViewGroup getDayView(Context context, ViewGroup convertView, int dayNum, boolean skipDayIndicator, boolean plannerStyle) {
	   boolean plannerLayout = false; // the planner layout is not used here

	   LinearLayout rightPane = null;
	   if (convertView != null)		  
		  rightPane = (LinearLayout) convertView.findViewById(R.id.rightPane);
	      
	   if (rightPane != null) { // recycling
	    	  recycleEvents(convertView);
	   } else {
	      if (skipDayIndicator && !CalEvents.dayViewCache.isEmpty()) {
	         convertView = CalEvents.dayViewCache.pop();
	      } else {
	         convertView = (ViewGroup) CalEvents.mInflater.inflate(R.layout.fragment_cal_list_day_entry, null);
	      }
	   }
	   convertView.findViewById(R.id.month_indicator).setVisibility(View.GONE);
	   rightPane = (LinearLayout) convertView.findViewById(R.id.rightPane);
	   rightPane.setVisibility(View.VISIBLE);
       LinearLayout events = (LinearLayout) rightPane.findViewById(R.id.events);
       RelativeLayout timedArea = (RelativeLayout) rightPane.findViewById(R.id.timedArea);
	
	   // The day number doubles as the view id of the whole day row.
	   convertView.setId(dayNum);
	   java.util.Calendar c = CalendarPool.getNuetralCalendar(dayNum);
	   // "Today" is judged in the viewing zone, not the device zone.
	   boolean isToday = dayNum == SelreRoDatabase.getToday(CalEvents.getViewingTimeZone());	      
	   LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.day_indicator);
	   if (skipDayIndicator) {
		  rightPane.setBackgroundDrawable(null);
		  ll.setVisibility(View.GONE);
	   } else {
		  setDayBackgroundColor(c, convertView, dayNum);
	      rightPane.setBackgroundDrawable
	         (context.getResources().getDrawable(R.drawable.cal_list_day_bg));
	      ll.setVisibility(View.VISIBLE);
		  // The tag carries the day number that dateGestureDetector reads on a single tap to
		  // switch to that day.
		  ll.setTag(Integer.valueOf(dayNum));		  
		  ll.setOnTouchListener(dateTouchListener);
	      setDateIndicator(convertView, c, dayNum, isToday);		  
	   }
	   if (plannerLayout) {
		  rightPane.findViewById(R.id.divider).setVisibility(View.VISIBLE);
		  rightPane.findViewById(R.id.timedScrollArea).setVisibility(View.VISIBLE);
		  addEvents(context, events, true, false, dayNum, true, false);
 	      addEvents(context, timedArea, false, true, dayNum, true, isToday);
 	      timedArea.requestLayout();
	   } else {
		   rightPane.findViewById(R.id.divider).setVisibility(View.GONE);
		   rightPane.findViewById(R.id.timedScrollArea).setVisibility(View.GONE);
		   addEvents(context, events, true, true, dayNum, false, 
				     isToday && CalEventListAdapter.includeTimeIndicator);
	   }
	   // The pooled calendar is returned only after all uses above; it must not be touched
	   // afterwards.
	   CalendarPool.release(c);

	   return convertView; 
	}
	   
	/**
	 * Fills the day-of-month and upper-cased short weekday name, indexing the names by DAY_OF_WEEK
	 * - 1, so Sunday (1) maps to index 0. The text turns tz_ref colored when the caller marks the
	 * day as today but it is not today by getToday(null). The chosen color is returned.
	 */
	public static int setDateIndicator(ViewGroup p, java.util.Calendar c, int dayNum, boolean isToday) {
	   TextView tv = (TextView) p.findViewById(R.id.date);
	   tv.setText("" + c.get(java.util.Calendar.DATE));
	   TextView tdowv = (TextView) p.findViewById(R.id.dow);
	   int dow = c.get(java.util.Calendar.DAY_OF_WEEK);
	   tdowv.setText(CalUtils.weekdayNamesShort[dow-1].toUpperCase());	   
	   int tz_ref_color = SelreRoActivity.globalAppContext.getResources().getColor(R.color.content_text);
	   if (isToday && (dayNum != SelreRoDatabase.getToday(null)))
		   tz_ref_color = SelreRoActivity.globalAppContext.getResources().getColor(R.color.tz_ref);
	   tv.setTextColor(tz_ref_color);
	   tdowv.setTextColor(tz_ref_color);
	   return tz_ref_color;
	}

	/**
	 * Today wins over weekend; any other day gets a fully transparent color (alpha 0). Returns
	 * whether the day is today in the viewing zone.
	 */
	public static boolean setDayBackgroundColor(java.util.Calendar c, ViewGroup v, int dayNum) {
		boolean isToday = false;
		if (dayNum == SelreRoDatabase.getToday(CalEvents.getViewingTimeZone())) {
		  isToday = true;
          v.setBackgroundColor(Calendar.color_cal_today);
        } else if (CalUtils.isWeekendDay(c))
          v.setBackgroundColor(Calendar.color_cal_weekend);
        else     
          v.setBackgroundColor(0x00ffffff);
        return isToday;
	}
	
	/**
	 * Day row views available for reuse, drawn from only when the day indicator is skipped.
	 */
	protected static Stack<ViewGroup> dayViewCache = new Stack<ViewGroup>();
	/**
	 * Pool of event row views filled by recycleEvents and drained by getEmptyEventView.
	 */
	private static Stack<ViewGroup> eventViewCache = new Stack<ViewGroup>();
	
	/**
	 * Moves every event row of a day view, from both the list and the timed area, into the row
	 * pool and detaches them, so they can be re-added elsewhere. If a row holds the current-time
	 * indicator, the Calendar's indicator and refresh minute are cleared so they no longer point
	 * at a reused view.
	 */
	public static void recycleEvents(ViewGroup convertView) {
   	  LinearLayout events = (LinearLayout) convertView.findViewById(R.id.events);		  
	  if (events != null) {
		int count = events.getChildCount();		  
		for (int k = 0; k < count; k ++) {
		 ViewGroup v = (ViewGroup) events.getChildAt(k);					
		 TextView tv = (TextView) v.findViewById(R.id.eventTime);
		 if (tv == Calendar.currentTimeIndicator) {
			Calendar.currentTimeIndicator = null;
			Calendar.refreshAfter = null;
		 }
		 eventViewCache.push(v);
	    }			  
	   events.removeAllViews();
	   
	   RelativeLayout timedArea = (RelativeLayout) convertView.findViewById(R.id.timedArea);
	   count = timedArea.getChildCount();
	   for (int k = 0; k < count; k ++) {
		 ViewGroup v = (ViewGroup) timedArea.getChildAt(k);
		 eventViewCache.push(v);
	   }
	   timedArea.removeAllViews();
	  }
	}
	
	/**
	 * On finger up, maps the row's id back to its CalEvent and broadcasts a local VIEW_EVENT
	 * intent with its id, day and, for occurrences, the start instant as a string. Ids outside
	 * displayEvents are ignored, and it returns false so the touch is not consumed.
	 */
	private static View.OnTouchListener eventTouchListener = 
		new View.OnTouchListener() {
	  public boolean onTouch(View v, MotionEvent ev) {
		final int viewId = v.getId();
	    ArrayList<CalEvent> events = displayEvents;
	    if (events != null) {
		    if ((viewId >= 0) && (viewId < events.size()))
		    {
	        CalEvent e = events.get(v.getId());             
			final int action = ev.getAction();
			switch (action) {
			  case MotionEvent.ACTION_UP:
			  {			    
			    Intent intent = new Intent("com.selrero.airsetlib.VIEW_EVENT");
			    intent.putExtra("id", e._id);
			    intent.putExtra("dayNum", e.dayNum);
			    if (e.occStartTime != null)
				   intent.putExtra("occStartTime", e.occStartTime.toString());
			    LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);			  
			    break;
			  }
			}
	      }
	  	}
	    return false;
	  }
	};
	
	/**
	 * Loads the event's row and reacts by type: a floating event (no zone) shows a toast, checked
	 * before the untimed test. A timed event opens the zone picker at its start, or at start plus
	 * duration when the end is asked for, e.g. 10:00 plus 90 minutes gives 11:30. Any other event
	 * shows the all-day toast. The cursor is closed in every case.
	 */
	private static OnTimeTouchedListener timeListener = 
		new OnTimeTouchedListener() {                 
		   public void onTimeTouched(CalEvent e, Date startTime, boolean showEndTime) {
		     Calendar cal = SelreRoActivity.getCalendar();	   
		     if (cal == null)
			   return;
		     SQLiteDatabase db = adb.getDb();
		     if (db != null) {
			   Cursor cursor = null;
			   try {			    
			     cursor = CalEvent.getEventCursor(db, e._id);
			     boolean isUntimed = CalEvent.getIsUntimed(cursor);
			     TimeZone tz = CalEvent.getEventTimeZone(db, cursor);
			     if (tz == null) {
				   String s = SelreRoActivity.globalAppContext.getResources()
					   .getString(R.string.floatingEventsAreTimeZoneIndependant);
				   Toast.makeText(SelreRoActivity.getMostRecentlyStarted(), s, Toast.LENGTH_SHORT).show();
			     } else if (!isUntimed) {
			       String title = SelreRoActivity.globalAppContext.getResources()
			           .getString(showEndTime ? R.string.endTimeDialogTitle : R.string.startTimeDialogTitle);
			       if (startTime == null)
			        	   startTime = CalEvent.getStartTime(db, cursor);
			       if (showEndTime) {
			    	  int minutesDuration = CalEvent.getDuration(db, cursor);
			    	  // The 60L factor keeps the minutes-to-milliseconds product in long
			    	  // arithmetic.
			    	  startTime = new Date(startTime.getTime() + minutesDuration * 60L * 1000L);	
			       }
				   Calendar.showZonePicker(cal, title, false, startTime, tz.getID(), 
						  SelreRoActivity.globalAppContext.getResources().getString
						  (R.string.eventAnnotation), null);
			     } else  {
					String s = SelreRoActivity.globalAppContext.getResources()
						.getString(R.string.allDayEventsAreTimeZoneIndependant);
					Toast.makeText(SelreRoActivity.getMostRecentlyStarted(), s, Toast.LENGTH_SHORT).show(); 			        		   
			     }
			   } finally {
			      if (cursor != null)
			    	  cursor.close();
			   }
			 }	 
	       }
	};
	
	public interface OnTimeTouchedListener {
		public void onTimeTouched(CalEvent e, Date eventTime, boolean showEndTime);
	}
		
	/**
	 * Same id lookup as the row listener; a tap on the end-day row of a timed multi-day event asks
	 * for the end time instead of the start.
	 */
	private static View.OnTouchListener timeTouchedListener = 
		new View.OnTouchListener() {
	  public boolean onTouch(View v, MotionEvent ev) {
		int viewId = v.getId();
	    ArrayList<CalEvent> events = displayEvents;
	    if (events != null) {
		    if ((viewId >= 0) && (viewId < events.size()))
		    {
	        CalEvent e = events.get(v.getId());
	  	    Date occStartTime = (e.occStartTime != null) ? new Date(e.occStartTime) : null;
			final int action = ev.getAction();
			switch (action) {
			  case MotionEvent.ACTION_UP:
			  {			    
			  	boolean showEndTime = ((e.type == 2) 
			  			&& e.isEndDay);
			  	timeListener.onTimeTouched(e, occStartTime, showEndTime);
			    break;
			  }
			}
	      }
	  	}
	    return false;
	  }
	};
	
	/**
	 * Set before each event is passed to the gesture detector so its callbacks know which day
	 * indicator was touched.
	 */
	protected static View lastDateViewTouched;
	
	private static View.OnTouchListener dateTouchListener = 
		new View.OnTouchListener() {
	  public boolean onTouch(View v, MotionEvent ev) {
		lastDateViewTouched = v;
	    return dateGestureDetector.onTouchEvent(ev);
	  } 
	};

	/**
	 * A single tap switches to the day stored in the touched indicator's tag; a long press gives
	 * haptic feedback and offers a jump-to-date.
	 */
	protected static GestureDetector dateGestureDetector = new 
		GestureDetector(activity, new GestureDetector.OnGestureListener () {		  
		  public boolean onDown(MotionEvent e) {
	        return false;
	      }
		  public boolean onSingleTapUp(MotionEvent e) {		    
		      Integer dayNum = (Integer)lastDateViewTouched.getTag();
		      if (dayNum != null)
		        switchToDay(dayNum);
		      else
		        Log.w("Calendar", "WARNING - NO dayNum stored for day indicator, cant link");
		    return true;
		  }
		  public void onShowPress(MotionEvent e) { }		  
		  public void onLongPress(MotionEvent e) { 
			lastDateViewTouched.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			Calendar.offerJumpToDate();
		  }
		  public boolean onScroll(MotionEvent e1, MotionEvent e2, 
	                                float distanceX, float distanceY) {
			  return false;
		  }
		  public boolean onFling(MotionEvent e1, MotionEvent e2, 
                  float velocityX, float velocityY) {
			  return false;
		  }		  		  
	   }
	   );
	
	/**
	 * Same role as lastDateViewTouched, for month headers.
	 */
	protected static View lastMonthViewTouched;
	
	protected static View.OnTouchListener monthTouchedListener = 
		new View.OnTouchListener() {
	  public boolean onTouch(View v, MotionEvent ev) {
		lastMonthViewTouched = v;
	    return monthGestureDetector.onTouchEvent(ev);
	  }
	};

	/**
	 * Mirror of dateGestureDetector for month headers: a tap switches to the month containing the
	 * tagged day.
	 */
	protected static GestureDetector monthGestureDetector = new 
		GestureDetector(activity, new GestureDetector.OnGestureListener () {		  
		  @Override
		  public boolean onDown(MotionEvent e) {
	        return false;
	      }
		  @Override
		  public boolean onSingleTapUp(MotionEvent e) {		    
			  Integer dayNum = (Integer)lastMonthViewTouched.getTag();
		      if (dayNum != null)
		        switchToMonth(dayNum);
		      else
		        Log.w("Calendar", "WARNING - NO dayNum stored for month header, cant link");
		    return true;
		  }
		  @Override
		  public void onShowPress(MotionEvent e) { }		  
		  @Override
		  public void onLongPress(MotionEvent e) {
			lastMonthViewTouched.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			Calendar.offerJumpToDate();
		  }
		  @Override
		  public boolean onScroll(MotionEvent e1, MotionEvent e2, 
	                                float distanceX, float distanceY) {
			  return false;
		  }
		  @Override
		  public boolean onFling(MotionEvent e1, MotionEvent e2, 
                  float velocityX, float velocityY) {
			  return false;
		  }		  		  
	   }
	   );
	
	/**
	 * Oval color dots keyed by color, shared by every row that uses that color.
	 */
	private static SparseArray<InsetDrawable> bubbleCache = new SparseArray<InsetDrawable>();
	private static SparseArray<Drawable> bubbleBackgroundCache = new SparseArray<Drawable>(); // by converted value
	private static SparseArray<ShapeDrawable> bubbleBackgroundBubbleCache = new SparseArray<ShapeDrawable>(); // by converted value
	
	/**
	 * Fills one day's container from the rack after sorting it in place. Timed rows show their
	 * time; untimed rows show the all-day label on the first and a blank on the rest. Rows are
	 * skipped per addTimed and addUntimed. When asked, a current-time row is inserted before the
	 * first timed event at or after now, or appended at the end.
	 */
	private static void addEvents(Context context, ViewGroup eventsGroup, boolean addUntimed, boolean addTimed,
			                      int dayNum, boolean plannerStyle, boolean isTodayShowTime) {
	  ViewGroup lastEventView = null;
	  boolean allDayShown = false;
	  String viewingTimeZoneId = getViewingTimeZone().getID();
	  SQLiteDatabase db = adb.getDb();
	  if (db != null) {		  
		boolean showTimeIndicator = false;
		if (isTodayShowTime) {
          // The time indicator is allowed only with no group, or when the user may view the
          // group's events or their busy times.
          String groupId = SelreRoActivity.getGroupId();
          // check view permission in this group
          if ((groupId == null) || 
               CalEvent.canViewOrViewBusy
                 (db, groupId, SelreRoDatabase.getUserId(db)))
            showTimeIndicator = true;
		}
		int curMinutesIntoDay = 0;
		if (showTimeIndicator) {
		   // Current minute of the day in the viewing zone; e.g. 14:05 gives 845.
		   java.util.Calendar c = CalendarPool.getInstance(CalEvents.getViewingTimeZone());
		   c.setTime(new Date());  // now
		   curMinutesIntoDay = c.get(java.util.Calendar.MINUTE)
									 + c.get(java.util.Calendar.HOUR_OF_DAY) * 60;
		   CalendarPool.release(c);
		}
	    synchronized (displayRack) {
		  ArrayList<CalEvent> day = displayRack.get(dayNum);			
		  // Sorting under the lock changes the rack's stored order as well.
		  if (day != null)	  
		    Collections.sort(day, eventComparator);
		    if (day != null) {
		      for (CalEvent e: day) { 
			    boolean showTime;				
				Integer minutesIntoDay = e.sortTime;
				Typeface typeface = Typeface.create((String)null, Typeface.BOLD);
				showTime = 
				  ((e.sortType == 0)
				   || (e.sortType == 2));
				boolean endingMultiDayTime = false;
				// A timed kind with no time is shown as untimed.
				if (showTime && (minutesIntoDay == null))
					showTime = false;
				else if (showTime) {
				  // The end-day row of a timed multi-day event: addToRack stored end - 1 (e.g.
				  // 539), and the increment shows 540.
				  if ((e.type == 2) 
						  && (dayNum == e.endDay)) {
					endingMultiDayTime = true;
					minutesIntoDay++; // end times are listed as the excluded minute
				  }
				}
				String startTime;
				if (showTime) { // timed event				    
				  if (!addTimed)
					continue;
				  startTime = CalUtils.formatTime(minutesIntoDay, context) + " ";
				} else { // untimed event				  
				  if (!addUntimed)
					continue;
				  if (allDayShown)
					startTime = " ";
				  else {
					startTime = SelreRoActivity.globalAppContext.getResources().
								      getString(R.string.EventsTable_S_LABEL_ALL_DAY);
				    typeface= Typeface.create((String)null, Typeface.NORMAL);
				    allDayShown = true;
				  }				  
				}
				if (showTimeIndicator && showTime) {
				  // Example: now 845 and timed events at 600 and 900 put the indicator between
				  // them, set to refresh after minute 900; the row just above it loses its
				  // background.
				  if (curMinutesIntoDay <= minutesIntoDay) {
					if (lastEventView != null) {
					    lastEventView.setBackgroundResource(0);
					}
				    addCurrentTimeIndicator(context, eventsGroup, plannerStyle, minutesIntoDay);
				    showTimeIndicator = false;
				  }				
				}
				// Pooled rows keep old ids, listeners and colors, so everything is reset below.
				ViewGroup eventView = getEmptyEventView();
				Integer bgColor = CalTab.getColor(db, CalFilter.getGroupId(), e.groupId, e.tags);
				// restore side pane color
				colorEventView(eventView, bgColor, plannerStyle);					
				// Row id equals the event's index in displayEvents, which the touch listeners rely
				// on.
				eventView.setId(e.viewId);
			    eventView.setOnTouchListener(eventTouchListener);
			    eventView.setOnClickListener(null);
			    lastEventView = eventView;
				String subject = e.subject;
				if (endingMultiDayTime)
					subject += " (Ends)";
				if (plannerStyle && showTime) {
				  RelativeLayout.LayoutParams lp =
					   new RelativeLayout.LayoutParams
					       (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
				  eventsGroup.addView(eventView, lp);	
				} else
					eventsGroup.addView(eventView);
				// The first child of a row is its time text; it gets the same id so the time
				// listener can find the event.
				TextView timeArea = (TextView) eventView.getChildAt(0);
			    if (CalEvents.timeListener != null){
			      timeArea.setId(e.viewId);
			      timeArea.setOnTouchListener(CalEvents.timeTouchedListener);
			      timeArea.setOnClickListener(null);
			    }
			    // A reused view may still be registered as the current-time indicator, so that
			    // reference is dropped.
			    if (Calendar.currentTimeIndicator == timeArea)
					Calendar.currentTimeIndicator = null;
				timeArea.setPadding(8, 5, 0, 5);
				timeArea.setText(startTime);
				timeArea.setBackgroundDrawable(null);
			    if (!plannerStyle) {
				   boolean showInRed = false;
				   // e.eventTimeZoneId == null means task-type untimed event
				   if (showTime && (e.eventTimeZoneId != null) && !viewingTimeZoneId.equals(e.eventTimeZoneId))
					   showInRed = true;
				   timeArea.setTextColor(context.getResources().
				       getColor(showInRed ? R.color.tz_ref : R.color.content_text));
				}
				timeArea.setTypeface(typeface);
				TextView tv = (TextView) eventView.findViewById(R.id.eventSubject);
				tv.setText(subject);
			    if (plannerStyle) {
	 			   tv.setBackgroundDrawable(getBubbleBackground(bgColor));
				   // Planner text color is derived from the bubble color (white when none) and
				   // forced fully opaque.
				   tv.setTextColor(ColorUtils.rgbToTextColor
						   (bgColor == null ? 0x00ffffff : bgColor, false) | 0xff000000);
			    } else {  
				   tv.setBackgroundDrawable(null);
				   tv.setTextColor(context.getResources().getColor(R.color.content_text));
			    }
		      }  
			  if (showTimeIndicator) { // current time after last event
				// No timed event at or after now, so the indicator goes last and refreshes after
				// minute 1439, the last minute of the day.
				lastEventView = addCurrentTimeIndicator(context, eventsGroup, plannerStyle, 1439);
			  }
		    } 
		   }
	      // The final row, whether an event or the indicator, always loses its row background.
	      if (lastEventView != null) {		    	 
		    lastEventView.setBackgroundResource(0);
		  }
		}
	}
	
	/**
	 * Pops a pooled row or inflates a new one; callers must reset everything they use, since a
	 * popped row carries its previous state.
	 */
	private static ViewGroup getEmptyEventView() {
		ViewGroup eventView;
		if (!eventViewCache.isEmpty()) {
		   eventView = eventViewCache.pop();
		} else
	       eventView = (ViewGroup) 
		      mInflater.inflate(R.layout.fragment_cal_list_event_entry, null);
		return eventView;
	}
	
	/**
	 * Planner style hides the color dot and row background; list style restores both, with a dot
	 * in the event color or no dot when the color is null.
	 */
	private static void colorEventView(ViewGroup eventView, Integer bgColor, boolean plannerStyle) {
		View ebv = eventView.findViewById(R.id.eventBubble); // might be null
		if (plannerStyle) {
			eventView.setBackgroundDrawable(null);			
			ebv.setVisibility(View.GONE);
		} else {
			eventView.setBackgroundResource(R.drawable.cal_list_event_bg);
			ebv.setVisibility(View.VISIBLE);
			if (ebv != null) {
			  if (bgColor != null)
			     ebv.setBackgroundDrawable(getBubble(bgColor));
			  else
				 ebv.setBackgroundDrawable(null);
		    }
		}	
	}
	
	/**
	 * Adds a row showing the current time in the viewing zone and registers its text as Calendar's
	 * indicator with the given refresh minute. The time is colored tz_ref when the viewing-zone
	 * minute differs from the local-zone minute, e.g. 845 against 785, and tapping it opens the
	 * world-time picker.
	 */
	private static ViewGroup addCurrentTimeIndicator(Context context, ViewGroup eventsGroup, boolean plannerStyle, int refreshAfterMinutesIntoDay) {
		View.OnClickListener listener = new View.OnClickListener() {                 
		   public void onClick(View v) {
		     Calendar cal = SelreRoActivity.getCalendar();	   
		     if (cal == null)
			   return;
		     String title = SelreRoActivity.globalAppContext.getResources()
		        .getString(R.string.worldTimeDialogTitle);
		     Calendar.showZonePicker(cal, title, true, new Date(), null, null, null);
	       }
		 };
		ViewGroup eventView = getEmptyEventView();
		// reset side pane color
		colorEventView(eventView, null, plannerStyle);
		// Clears listeners left over from the row's earlier use so the indicator never maps to an
		// event.
		eventView.setOnTouchListener(null);
	    TextView tv = (TextView) eventView.getChildAt(0);
	    tv.setOnTouchListener(null);
	    tv.setOnClickListener(listener);		    		    
	    
	    java.util.Calendar c = CalendarPool.getInstance(CalEvents.getViewingTimeZone());
	    c.setTime(new Date());  // now
	    int curMinutesIntoDay = c.get(java.util.Calendar.MINUTE)
								 + c.get(java.util.Calendar.HOUR_OF_DAY) * 60;
	    CalendarPool.release(c);
	    c = CalendarPool.getInstance(SelreRoTimeZone.getLocalTimeZone(adb.getDb()));
	    c.setTime(new Date());  // now
	    int localMinutesIntoDay = c.get(java.util.Calendar.MINUTE)
								 + c.get(java.util.Calendar.HOUR_OF_DAY) * 60;
	    CalendarPool.release(c);
	    boolean showInRed = (curMinutesIntoDay != localMinutesIntoDay);
	    
	    String startTime = CalUtils.formatTime(curMinutesIntoDay, context);
		tv.setText(startTime);							
		tv.setTextColor(context.getResources().getColor(R.color.white));
		Drawable d = getBubbleBackground(context.getResources()
			.getColor(showInRed ? R.color.tz_ref : R.color.cal_timeIndicator));
		tv.setBackgroundDrawable(d);
		tv.setPadding(8, 5, 0, 5);
		Calendar.currentTimeIndicator = tv;
		Calendar.refreshAfter = refreshAfterMinutesIntoDay;
		TextView tv1 = (TextView) eventView.findViewById(R.id.eventSubject);
		tv1.setText(" ");
		tv1.setBackgroundDrawable(null);
		
	    eventsGroup.addView(eventView);
	    return eventView;
	}
	
    private static TimeZone getViewingTimeZone() {
    	return Calendar.getViewingTimeZone();
    }
    
    /**
     * Returns a cached oval in the given color, inset 10 at top and right; adding 0xff000000 makes
     * a color given without alpha opaque, e.g. 0x123456 becomes 0xff123456. The color must not be
     * null.
     */
    public static InsetDrawable getBubble(Integer bgColor) {
      InsetDrawable insetBubble;
      insetBubble = bubbleCache.get(bgColor);

	  if (insetBubble == null) {
		ShapeDrawable bubble = new ShapeDrawable();
		Paint p = bubble.getPaint();
		p.setColor(0xff000000 + bgColor);
		OvalShape o = new OvalShape();
		bubble.setShape(o);
		insetBubble = new InsetDrawable(bubble, 0, 10, 10, 0);
		bubbleCache.put(bgColor, insetBubble);
	  }
	  return insetBubble;
    }
    
    /**
     * Returns a cached rounded rectangle (radius 8, inset 3 top and bottom) in the given color, or
     * null for a null color. A color with no alpha gets alpha 0xcc, e.g. 0x336699 becomes
     * 0xcc336699, and the drawable is stored under that adjusted value.
     */
    public static Drawable getBubbleBackground(Integer bgColor) {
      Drawable drawable = null;           
      if (bgColor != null) {
        drawable = bubbleBackgroundCache.get(bgColor);
	    if (drawable == null) {
	  	  ShapeDrawable bubble = new ShapeDrawable();
	  	  float[] outerR = new float[] {8, 8, 8, 8, 8, 8, 8, 8};  
	  	  RoundRectShape rr = new RoundRectShape(outerR, null, null);
	  	  bubble.setShape(rr);
	  	  Paint p = bubble.getPaint();
	  	  // colors without alpha get a fixed alpha
	  	  if ((bgColor & 0xff000000) == 0)
	  		bgColor = 0xcc000000 | bgColor;
	  	  p.setColor(bgColor);
	  	  drawable = new InsetDrawable(bubble, 0, 3, 0, 3);
	  	  bubbleBackgroundCache.put(bgColor, drawable);
	  	  bubbleBackgroundBubbleCache.put(bgColor, bubble);
	    }
      }
      return drawable;
    }
    
    /**
     * Does nothing when no Calendar is active.
     */
    public static void switchToDay(int dayNum) {
	  Calendar cal = SelreRoActivity.getCalendar();	   
	  if (cal != null)
	    cal.switchView(2, dayNum); // day view
    }
    
    /**
     * Does nothing when no Calendar is active; the day number selects which month is shown.
     */
    public static void switchToMonth(int dayNum) {
	  Calendar cal = SelreRoActivity.getCalendar();	   
	  if (cal != null)
	    cal.switchView(3, dayNum); // month view
    }	
}
