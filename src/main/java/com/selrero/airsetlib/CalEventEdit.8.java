package com.selrero.airsetlib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.selrero.lib.json.JSONException;
import com.selrero.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class CalEventEdit extends CalEventBase {
	
	Integer durMinute;
	String endDateRef;
	int endDay;
	int endDow;
	String endDowRef;
	int endMonth;
	int endYear;
	String groupId;
	String id;
	String org_address;
	String org_deleteExceptions;
	Integer org_durMinute;
	String org_groupId;
	String org_location;
	String org_note;
	String org_occurrenceDays;
	int org_remOne;
	int org_remTwo;
	int org_startDay;
	Integer org_startMinute;
	String org_subject;
	String startDateRef;
	int startDay;
	int startDow;
	String startDowRef;
	Integer startMinute;
	int startMonth;
	int startYear;
	boolean newEvent = false;
	int dayNum = Integer.MIN_VALUE;
	String editingTimeZoneId = null;
	boolean isAllDay = false;
	boolean org_isPrivate = false;
	boolean org_isRSVP = false;
	int repType = 0;
	int repUntilDay = 0;
	
	int org_repType = 0; // repeat type not saved yet
	
	int org_repInterval = 0; // repeat offset not saved yet
	int org_repInstance = 0; // repeat instance not saved yet
	int org_repDayofWeekMask = 0; // repeat daysofweek not saved yet
	/**
	 * Repeat scope for save and delete; any value other than 0 or 1 is handled as all occurrences.
	 */
	int prefSaveRepeating = 2; // 0: this event only, 1: this and all future events, 2: all occurrences of this event
	
	/**
	 * Does nothing for a null or empty list. Collects the user ids and addresses (or display names
	 * when there is no address) already stored for evId, then lets each participant update its
	 * status against them.
	 */
	private void updateEventUsers(ArrayList<Participant> pAL, SQLiteDatabase db, String evId) {
		if((pAL == null) || (pAL.size() == 0)) {
			return;
		}
		
		HashSet<String> puSet = new HashSet<String>();
		HashSet<String> poSet = new HashSet<String>();
		if(Var.notEmptyNotNull(evId)) {
			Cursor euCur = null;
			try {
				euCur = CalEvent.getEventUserCursorByEventId(db, evId);
				if((euCur != null) && (euCur.getCount() > 0)) {
					int cEvent = euCur.getColumnIndexOrThrow("EventId");
					int cUserId = euCur.getColumnIndexOrThrow("UserId");
					int cPStatus = euCur.getColumnIndexOrThrow("PStatus");
					int cAPAddress = euCur.getColumnIndexOrThrow("APAddress");
					int cAPName = euCur.getColumnIndexOrThrow("APName");
					euCur.moveToFirst();
					String eventId, userId, apAddress, apName;
					int pstatus;
					boolean hasMore = true;
					while(hasMore) {
						eventId = euCur.getString(cEvent); // event id
						userId = euCur.getString(cUserId);
						pstatus = euCur.getInt(cPStatus); // participation status
						apAddress = euCur.getString(cAPAddress); // address
						apName = euCur.getString(cAPName); // displayname
						
						// Rows for other events are ignored, so both sets only hold entries of
						// evId.
						if(evId.equals(eventId)) {
							puSet.add(userId);
							if(Var.notEmptyNotNull(apAddress)) {
								poSet.add(apAddress);
							} else if(Var.notEmptyNotNull(apName)) {
								poSet.add(apName);
							}
						}
						hasMore = euCur.moveToNext();
					}
				}
			} finally {
				if(euCur != null) {
					euCur.close();
				}
			}
		}
		
		for(Participant pt:pAL) {
			pt.updateParticipantStatus(db, puSet, poSet);
		}
	}
	
	/**
	 * repType 1 to 6 selects daily, weekly, monthly by date, monthly by nth weekday, yearly by
	 * date and yearly by nth weekday; any other value yields an empty string. The result is a
	 * comma-separated list of day numbers.
	 */
	private String genOccurrenceDays(int dayNum, int repType, int repInterval, int repInstance, int repDayofWeekMask, int repUntilDay) {
		final StringBuffer occD = new StringBuffer();
		final Calendar c = CalendarPool.getNuetralCalendar(dayNum);
		final TimeZone tz = c.getTimeZone();
		// Occurrences are generated for at most one year past the start day; a positive
		// repUntilDay can only shorten that window, and zero means no until day.
		c.add(Calendar.YEAR, 1); // one year after the start day
		final int maxDayNum = CalUtils.getDayNumFromDate(c.getTime(), tz);
		final int loadUntil;
		if((repUntilDay > 0) && repUntilDay < maxDayNum) {
			loadUntil = repUntilDay;
		} else {
			loadUntil = maxDayNum;
		}
		switch (repType) {
		case 1: // daily every N days
			for(int curDay=dayNum; curDay<=loadUntil; curDay+=repInterval) {
				appendString(occD, ""+curDay);
			}
			break;
		case 2: // weekly on day-of-week every N weeks
			for(int curDay=dayNum; curDay<=loadUntil;) { // additions made at the end
				CalUtils.setNuetralCalendarDayNum(c, curDay);
				for(int i=0; i<7; i++) {
					final int curdow = c.get(Calendar.DAY_OF_WEEK);
					if(includedInMask(repDayofWeekMask, curdow)) {
						appendString(occD, ""+curDay);
					}
					c.add(Calendar.DATE, 1);
					curDay = CalUtils.getDayNumFromDate(c.getTime(), tz);
					if(curDay > loadUntil) {
						break;
					}
				}
				
				// skip the remaining weeks of the interval
				if(repInterval > 0) {
					curDay += 7*(repInterval - 1) + 1;
				}
			}
			break;
		case 3: // monthly on the same day every N months
			for(int curDay=dayNum; curDay<=loadUntil;) { // additions made at the end
				appendString(occD, ""+curDay);
				CalUtils.setNuetralCalendarDayNum(c, curDay);
				c.add(Calendar.MONTH, repInterval);
				curDay = CalUtils.getDayNumFromDate(c.getTime(), tz);
			}
			break;
		case 4: // monthly on 1 to 5th (or last) day-of-week-of-month every N months
			for(int curDay=dayNum; curDay<=loadUntil;) { // additions made at the end
				final int nthDayNum = getDayNumofNthDay(c, repInstance, repDayofWeekMask);
				if(nthDayNum <= loadUntil) {
					appendString(occD, ""+nthDayNum);
				}
				c.add(Calendar.MONTH, repInterval);
				curDay = CalUtils.getDayNumFromDate(c.getTime(), tz);
			}
			break;
		case 5: // yearly on day every N years
			for(int curDay=dayNum; curDay<=loadUntil;) { // additions made at the end
				appendString(occD, ""+curDay);
				CalUtils.setNuetralCalendarDayNum(c, curDay);
				c.add(Calendar.YEAR, repInterval);
				curDay = CalUtils.getDayNumFromDate(c.getTime(), tz);
			}
			break;
		case 6: // yearly on 1 to 5th (or last) day-of-week-of-month every N years
			for(int curDay=dayNum; curDay<=loadUntil;) { // additions made at the end
				final int nthDayNum = getDayNumofNthDay(c, repInstance, repDayofWeekMask);
				if(nthDayNum <= loadUntil) {
					appendString(occD, ""+nthDayNum);
				}
				c.add(Calendar.YEAR, repInterval);
				curDay = CalUtils.getDayNumFromDate(c.getTime(), tz);
			}
			break;
		default:
			break;
		}
		CalendarPool.release(c);
		return occD.toString();
	}
	
	/**
	 * Null or empty strings are skipped, so no empty entries or doubled commas appear.
	 */
	private void appendString(final StringBuffer sb, final String apndstr) {
		if((sb == null) || Var.emptyOrNull(apndstr)) {
			return;
		}
		if(sb.length() > 0) {
			sb.append(",");
		}
		sb.append(apndstr);
	}
	
	/**
	 * Bit (dow-1) of the mask stands for Calendar day-of-week dow, so SUNDAY (1) is bit 0 and
	 * SATURDAY (7) is bit 6; a mask of 34 (bits 1 and 5) matches Monday and Friday.
	 */
	private boolean includedInMask(int rDowM, int dow) {
		return (((1 << (dow-1)) & rDowM) > 0);
	}
	
	/**
	 * Returns the day number of the rInst-th day in c's month whose weekday is in rDowM; an rInst
	 * of 5 or more means the last such day, found by walking back from the month's end.
	 */
	private int getDayNumofNthDay(Calendar c, int rInst, int rDowM) {
		Calendar curc = (Calendar)c.clone();
		
		if(rInst < 5) {
			int rth = 0;
			
			Calendar nxtc = (Calendar)c.clone();
			curc.set(Calendar.DATE, 1); // set to first day of month
			nxtc.set(Calendar.DATE, 1);
			nxtc.add(Calendar.MONTH, 1);
			
			while((curc.before(nxtc))) {
				final int curdow = curc.get(Calendar.DAY_OF_WEEK);
				if(includedInMask(rDowM, curdow)) {
					rth++; // happened once more while looping
					if(rth == rInst) {
						break;
					}
				}
				curc.add(Calendar.DATE, 1);
			}
		} else { // last (fifth) one in month case
			// go to the first of next month then go backwards to find the desired day
			Calendar prevc = (Calendar)c.clone();
			curc.set(Calendar.DATE, 1); // set to first day of month
			curc.add(Calendar.MONTH, 1);
			curc.add(Calendar.DATE, -1); // subtract one day--go back to the last day of the month
			prevc.set(Calendar.DATE, 1); // set to first day of month
			
			while((curc.after(prevc))) {
				final int curdow = curc.get(Calendar.DAY_OF_WEEK);
				if(includedInMask(rDowM, curdow)) {
					break;
				}
				curc.add(Calendar.DATE, -1);
			}
		}
		
		final int curDay = CalUtils.getDayNumFromDate(curc.getTime(), eventTimeZone);
		
		return curDay;
	}
	
	TimeZone eventTimeZone; // timezone of the event
	/**
	 * Removes delDayNum from the stored occurrence list by exact string match and appends
	 * this.dayNum's date to DeleteExceptions, so callers must pass the same day as this.dayNum.
	 * Nothing is written when there is no stored occurrence list.
	 */
	private void fixOccurrenceDays(SQLiteDatabase dbb, String delDayNum) {
		if(Var.emptyOrNull(org_occurrenceDays)) { // OK, nothing to change
			return;
		}
		String whereClause = "_id=?";
		String[] whereArgs = new String[]{id};
		String[] occDays = org_occurrenceDays.split(",");
		ArrayList<String> occDaysAL = new ArrayList<String>();
		for(int i=0; i<occDays.length; i++) {
			if(occDays[i].equals(delDayNum)) {
				// skip this one
			} else {
				occDaysAL.add(occDays[i]);
			}
		}
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<occDaysAL.size(); i++) {
			if(sb.length() > 0) {
				sb.append(",");
			}
			sb.append(occDaysAL.get(i));
		}
		ContentValues values = new ContentValues();
		values.put("OccurrenceDays", sb.toString());
		
		final Calendar c = CalendarPool.getNuetralCalendar(dayNum);
		// Calendar.MONTH is zero-based, hence the +1. Exceptions are joined with "/", so "A/B"
		// becomes "A/B/<year>-<month>-<day>".
		String delexp = "" + c.get(Calendar.YEAR) + "-" + fixDateNum(c.get(Calendar.MONTH)+1) + "-" + fixDateNum(c.get(Calendar.DAY_OF_MONTH));
		CalendarPool.release(c);
		
		String deleteExceptions = "";
		if(Var.notEmptyNotNull(org_deleteExceptions)) {
			deleteExceptions += org_deleteExceptions;
		}
		if(Var.notEmptyNotNull(delexp)) {
			if(Var.notEmptyNotNull(deleteExceptions)) {
				deleteExceptions += "/";
			}
			deleteExceptions += delexp;
		}
		if(Var.notEmptyNotNull(deleteExceptions)) {
			values.put("DeleteExceptions", deleteExceptions);
		}
		
		dbb.update("EventsTable", values, whereClause, whereArgs);
	}
	
	/**
	 * Keeps only numeric entries strictly below dayUntil, so "10,17,24" with dayUntil 18 gives
	 * "10,17"; entries that do not parse are dropped.
	 */
	private String fixOccurrenceDaysUntil(String occDs, int dayUntil) {
		if(Var.emptyOrNull(occDs)) {
			return occDs;
		}
		
		final StringBuffer sb = new StringBuffer();
		final String[] occDays = occDs.split(",");
		for(int i=0; i<occDays.length; i++) {
			try {
				int dayval = Integer.parseInt(occDays[i]);
				if(dayval < dayUntil) {
					if(sb.length() > 0) {
						sb.append(",");
					}
					sb.append(""+dayval);
				}
			} catch (Exception e) {
				// skip
			}
		}
		occDs = sb.toString();
		return occDs;
	}
	
	/**
	 * Sends changeEvent built from the org_ values so that only the until day and the trimmed
	 * occurrence list change; the local tables are updated only for an event that is already
	 * stored.
	 */
	private void updateOnlyRUntilDay(int newUntilDay) throws JSONException {
		final ContentValues values = new ContentValues();
		final JSONObject params = new JSONObject();
		
		params.put("id", id);
		params.put("primaryGroupId", org_groupId);
		
		values.put("_id", id);
		
		if(org_subject != null) {
			params.put("subject", org_subject);
		}
		if(org_location != null) {
			params.put("location", org_location);
		}
		if(org_address != null) {
			params.put("address", org_address);
		}
		if(org_note != null) {
			params.put("note", org_note);
		}
		
		params.put("startDay", ""+org_startDay);
		
		// An event with no start minute is sent as all-day; theStart and endDelta are sent only
		// when both start and duration are known.
		final boolean alldayEvent = (org_startMinute == null) ? true : false;
		if((org_startMinute != null) && (org_durMinute != null)) {
			params.put("theStart", ""+org_startMinute);
			params.put("endDelta", ""+org_durMinute);
		}
		
		
		params.put("allDay", (alldayEvent ? "1" : "0"));
		StringBuffer sb;
		// Participant ids are sent comma-joined, each with its own pstatus__<id> entry.
		if(map_u_p_org.size() > 0) {
			sb = new StringBuffer();
			final Set<String> keys = map_u_p_org.keySet();
			for(String key : keys) {
				if(sb.length() > 0) {
					sb.append(",");
				}
				sb.append(key);
				
				Integer pstat = map_u_p_org.get(key); // int
				
				params.put("pstatus__"+key, ""+pstat);
			}
			if(sb.length() > 0) {
				params.put("participants", sb.toString()); // participant user ids
			}
		}
		
		// Tags are sent in tagOrder's order, keeping only those in the original tag list.
		if((org_tag_list != null) && (org_tag_list.size() > 0) && (tagOrder != null) && (tagOrder.size() > 0)) {
			sb = new StringBuffer();
			for(int i=0; i<tagOrder.size(); i++) {
				String tId = tagOrder.get(i);
				if(org_tag_list.contains(tId)) {
					if(sb.length() > 0) {
						sb.append(",");
					}
					sb.append(tId);
				}
			}
			if(sb.length() > 0) {
				final String tags = sb.toString();
				params.put("tagIds", tags); // tag ids
				setExtraAttr("tagIds", tags);
			}
		}
		
		if(org_remOne != 0) {
			params.put(groupId+"__remOne", org_remOne); // reminder 1
		}
		if(org_remTwo != 0) {
			params.put(groupId+"__remTwo", org_remTwo); // reminder 2
		}
		
		final int priv = org_isPrivate ? 1 : 0;
		final int rsvp = org_isRSVP ? 1 : 0;
		params.put("isPrivate", priv);
		params.put("isRSVP", rsvp);
		
		if(newUntilDay > 0) {
			values.put("RUntilDay", newUntilDay);
			
			// Passing newUntilDay + 1 keeps the until day itself in the list.
			final String occDays = fixOccurrenceDaysUntil(org_occurrenceDays, newUntilDay + 1);
			if(Var.notEmptyNotNull(occDays)) {
				values.put("OccurrenceDays", occDays);
			}
		}
		
		
		params.put("rType", org_repType);
		params.put("rDayOfWeekMask", org_repDayofWeekMask);
		params.put("rInterval", org_repInterval);
		params.put("rInstance", org_repInstance);
		if(newUntilDay > 0) {
			params.put("rUntil", (newUntilDay));
		}
		
		getAdb();
		String whereClause = "_id=?";
		String[] whereArgs = new String[]{id};
		// updating until date only - no need to change anything else
		CalEventEdit.adb.queueRpc("com.airena.clique.services.db.EventsTable.changeEvent", params.toString());
		
		// to DB
		final SQLiteDatabase dbb = CalEventEdit.adb.getDb();
		if(!newEvent) {
			// update event table with the until day
			dbb.update(
					"EventsTable",
					values,
					whereClause,
					whereArgs);
			
			// update event_user table
			if(map_u_p_org.size() > 0) {
				final String whereClauseEU = "EventId=? AND UserId=?";
				
				final Set<String> keys = map_u_p_org.keySet();
				for(String key : keys) {
					final ContentValues valuesEU = new ContentValues();
					final String[] whereArgsEU = new String[]{id, key};
					try {
						// A null status throws on unboxing; the catch skips that participant and
						// goes on with the rest.
						int pstat = map_u_p_org.get(key);
						valuesEU.put("PStatus", ""+pstat); // update participant status
						dbb.update(
								"EventUsersTable",
								valuesEU,
								whereClauseEU,
								whereArgsEU);
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	/**
	 * prefSaveRepeating 1 on a repeating event truncates the series to end the day before this
	 * one. Otherwise the server gets deleteEvent, with startDay only when deleting a single
	 * occurrence.
	 */
	private void deleteEventAction() throws JSONException {
		
		if((repType > 0) && (prefSaveRepeating == 1)) { // set until day to yesterday
			repUntilDay = (this.dayNum - 1);
			updateOnlyRUntilDay(this.dayNum - 1);
		} else {
			final JSONObject params = new JSONObject();
			params.put("id", this.id);
			
			if(prefSaveRepeating == 0) { // delete this one only
				params.put("startDay", this.dayNum);
			}
			
			getAdb();
			CalEventEdit.adb.queueRpc("com.airena.clique.services.db.EventsTable.deleteEvent", params.toString());
			
			final String whereClause = "_id=?";
			final String[] whereArgs = new String[]{id};
			final SQLiteDatabase dbb = CalEventEdit.adb.getDb();
			// Deleting all instances also removes the rows whose RParentId points at this event.
			if(prefSaveRepeating == 2) { // delete all instances
				dbb.delete("EventsTable", whereClause, whereArgs);
				
				if(repType > 0) { // this was the root node
					// delete children nodes
					final String parentWhereClause = "RParentId=?";
					dbb.delete("EventsTable", parentWhereClause, whereArgs);
				}
			} else { // delete this occurrence of event
				fixOccurrenceDays(dbb, ""+dayNum);
			}
		}
		// Caches are cleared before the change notification in every branch.
		SelreRoDatabase.clearCaches();
		CalEvent.handleEventChanged(confirmDatabase(), id);
	}
	
	/**
	 * Options 0 and 1 go through updateAndStoreAction; any other value removes the share of the
	 * whole event.
	 */
	private void deleteEventShareAction() throws JSONException {
		switch(prefSaveRepeating) {
		case 0: // this event
		case 1: // this and all future events
			updateAndStoreAction();
			break;
		default:
			deleteEventShareActionAll();
			break;
		}
	}
	
	private void deleteEventShareActionAll() throws JSONException {
		removeEventShareAction(id);
	}
	
	/**
	 * m is a zero-based Calendar month.
	 */
	private void updateStartDate(int y, int m, int d) {
		updateStartDate(y, m, d, true);
	}
	private void updateStartDate(int y, int m, int d, boolean checkanother) {
		
		Calendar c = CalendarPool.getNuetralCalendar();
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, m);
		c.set(Calendar.DATE, d);
		
		// The two values are used as the hour and minute of the start time.
		int[] st = retrieveTimeInfo(startMinute);
		
		c.set(Calendar.HOUR_OF_DAY, st[0]);
		c.set(Calendar.MINUTE, st[1]);
		c.set(Calendar.SECOND, 0);
	
		startYear = y;
		startMonth = m;
		startDay = d;
		startDow = c.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs 1 to 7, so it is shifted to index the short weekday names.
		startDowRef = CalUtils.weekdayNamesShort[startDow - 1];
		startDateRef = genDateRef(startMonth, startDay, startYear, startDowRef);
		
		final TextView startDateV = (TextView) findViewById(R.id.startDate);
		if(startDateV != null) {
			startDateV.setText(startDateRef);
		}
		
		// The end date follows start plus duration, so an event starting at 23:00 with durMinute
		// 120 ends on the next day. The end is updated with checkanother false so the two updates
		// do not call each other again.
		if(durMinute != null) {
			c.add(Calendar.MINUTE, durMinute);
			endYear = c.get(Calendar.YEAR);
			endMonth = c.get(Calendar.MONTH);
			endDay = c.get(Calendar.DAY_OF_MONTH);
			
			updateEndDate(endYear, endMonth, endDay, false);
		}
	
		if(checkanother) {
			if(isAllDay) {
				checkEndDateValidity();
			} else {
				checkEndTimeValidity();
			}
		}
		
		storeTempStartDates();
		updateTimeZone(TimeZone.getTimeZone(editingTimeZoneId));
		
		CalendarPool.release(c);
		
	}
	
	private void checkEndDateValidity() {
		checkAnotherDateValidity(true);
	}
	
	private void checkStartDateValidity() {
		checkAnotherDateValidity(false);
	}
	
	/**
	 * Compares dates only. If the start falls after the end, the side that was not just edited is
	 * moved onto the other; updEnd true means the start was edited. The nested update passes
	 * false, which ends the recursion.
	 */
	private void checkAnotherDateValidity(boolean updEnd) {
		
		Calendar sc = CalendarPool.getNuetralCalendar();
		sc.set(Calendar.YEAR, startYear);
		sc.set(Calendar.MONTH, startMonth);
		sc.set(Calendar.DATE, startDay);
		sc.set(Calendar.MILLISECOND, 0);

		Calendar ec = CalendarPool.getNuetralCalendar();
		ec.set(Calendar.YEAR, endYear);
		ec.set(Calendar.MONTH, endMonth);
		ec.set(Calendar.DATE, endDay);
		ec.set(Calendar.MILLISECOND, 0);

		
		if(sc.after(ec)) {
			if(updEnd) {
				updateEndDate(startYear, startMonth, startDay, false);
			} else {
				updateStartDate(endYear, endMonth, endDay, false);
			}
		}
		
		
		CalendarPool.release(sc, ec);
	}
	
	private void updateEndDate(int y, int m, int d) {
		updateEndDate(y, m, d, true);
	}
	
	private void updateEndDate(int y, int m, int d, boolean checkanother) {
		Calendar c = CalendarPool.getNuetralCalendar();
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, m);
		c.set(Calendar.DATE, d);
		
		endYear = y;
		endMonth = m;
		endDay = d;		
		endDow = c.get(Calendar.DAY_OF_WEEK);
		endDowRef = CalUtils.weekdayNamesShort[endDow - 1];
		
		int tmpendDay = c.get(Calendar.DAY_OF_MONTH);
		int tmpendDow = c.get(Calendar.DAY_OF_WEEK);
		String tmpendDowRef = CalUtils.weekdayNamesShort[tmpendDow - 1];
		endDateRef = genDateRef(endMonth, tmpendDay, endYear, tmpendDowRef);
		
		
		final TextView endDateV = (TextView) findViewById(R.id.endDate);
		if(endDateV != null) {
			endDateV.setText(endDateRef);
		}
		
	
		if(checkanother) {
			if(isAllDay) {
				checkStartDateValidity();
			} else {
				checkStartTimeValidity();
			}
		}
		
		storeTempEndDates();
		
		CalendarPool.release(c);
		
	}
	
	private void updateStartTime(int h, int m) {
		updateStartTime(h, m, true);
	}
	
}
