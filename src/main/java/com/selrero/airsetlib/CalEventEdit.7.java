package com.selrero.airsetlib;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selrero.lib.json.JSONException;
import com.selrero.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

/**
 * CalEventEdit is the screen that enables editing a calendar event.
 */
public class CalEventEdit extends CalEventBase {

	// Event Object State
	/*
	 * boolean: true if this is a new event
	 */
	boolean newEvent = false;
	
	/*
	 * String - the event id. For a new event it is set to a temporary database id.
	 */
	String id_2;
	
	/*
	 * int:value the day number of the event
	 */
	int dayNum = Integer.MIN_VALUE;
	
	/*
	 *  boolean - true if an event share entry exists for the current group
	 */
	boolean esExists = false;
	
	/*
	 * String:timezoneId the time-zone the edit is performed in
	 */
	String editingTimeZoneId = null;
	
	/*
	 * boolean - false if this is a personal event. 
	 */
	boolean sharedEvent = false;

	/*
	 * String - The GroupId, either the personal calendar GroupId, or any shared calendar
	 * GroupId.
	 */
	String groupId;
	
	
	/*
	 * SCREEN ATTRIBUTES
	 */

	// Occurrence START day
	/*
	 * int: day of month of the occurrence start in the editing time-zone.
	 */
	int startDay;
	
	/*
	 * int: month of the occurrence start in the editing time-zone.
	 */
	int startMonth;
	
	/*
	 * int: year of the occurrence start in the editing time-zone.
	 */
	int startYear;
	
	// Occurrence END day 
	/*
	 * int: day of month of the occurrence end in the editing time-zone.
	 */
	int endDay;
	
	/*
	 * int: month of the occurrence end in the editing time-zone.
	 */
	int endMonth;
	
	/*
	 * int: year of the occurrence end in the editing time-zone.
	 */
	int endYear;
	
	// Occurrence START and END times
	/*
	 * Integer:minutes this is the start minute of the occurrence in the editing
	 *   time-zone. It can be null if this is an all day event.
	 */
	Integer startMinute;
	Integer endMinute;
	
	
	// Basic Event Info
	/*
	 * boolean - true if the event is private
	 */
	boolean isPrivate = false;
	
	/*
	 * The duration of the occurrence in minutes for the editing time-zone. 
	 * It can be null if this is an all day event.
	 */
	Integer durMinute;

	/*
	 * int - repeat type
	 */
	int repType = 0;
	
	/*
	 * int - repeat interval
	 */
	int repInterval = 0;
	
	/*
	 * int - the day of week instance for the repeat in a month
	 */
	int repInstance = 0;
	
	/*
	 * int - the day of week mask for the repeat
	 */
	int repDayofWeekMask = 0;
	
	/*
	 * int - the day int for the repeat ending
	 */
	int repUntilDay = 0;
	
	

	//FIELDS TO KEEP VALUES FOR QUICK COMPARISON
	/*
	 * Original isPrivate preserved for checking if it's changed
	 */
	boolean org_isPrivate=false;
	boolean org_isRSVP;
	int org_remOne;
	int org_remTwo;
	int org_Flags = 0;
	
	String org_subject;
	String org_location;
	String org_address;
	String org_note;
	

	String org_editingTimeZoneId;
	int org_startDayNum;
	int org_endDayNum;
	int org_startDay;
	Integer org_startMinute;
	Integer org_durMinute;
	String org_groupId;
	
	int org_repType;
	int org_repInterval;
	int org_repInstance;
	int org_repDayofWeekMask;
	int org_repUntilDay;


	/*
	 * Date - the actual time of the start of the occurrence.
	 */
	Date occStartTime;
	
	/*
	 * TimeZone - the time-zone the event is shown in if it is time-zone specific.
	 */
	TimeZone eventTimeZone;
	
	/*
	 * Boolean: if this event is time-zone specific.
	 */
	boolean isTimeZoneSpecific;
	
	
	/*
	 * Boolean: indicator that the state of the event has changed.
	 */
	boolean isDirty = false;
	

 	
	/*
	 * Preference for saving repeating events:
	 *    2 : Update the whole series. 
	 *    0 : Update one occurrence
	 *    1 : Update future occurrences
	 */
	int prefSaveRepeating = 2;
	
	
	/*
	 * boolean indicator that the user deleting the event.
	 */
	boolean deletingEvent = false;
	
	/*
	 * Private method for storing or updating the Event. Depending on the state of the event
	 * it does one of the following:
	 * 1. Creating a new event and storing it. 
	 * 2. Updating a single occurrence. 
	 * 3. Storing future occurrences as a new event.
	 * 4. Updating the full series.
	 * 
	 * <br><br> 
     * The change is queued as an RPC and written to the local database.
	 * 
	 * @param update when true and something changed, the RPC is queued and the database is updated.
	 * @throws JSONException
	 */
	private void updateAndStoreAction(boolean update)
			throws JSONException 
    {
    	
		// Storing future occurrences ends the old series on the day before this occurrence (dayNum
		// 1000 gives an until day of 999) and saves the rest as a new event. newEvent must be set
		// here, before the id branch below reads it.
		if (prefSaveRepeating==1) {
			// Truncate the current event series by setting the until date to the current dayNum - 1
			updateOnlyRUntilDay(dayNum-1);
			newEvent = true;
		}
		
		// When deleting, the values are reset before anything below reads them.
		if (deletingEvent) {
			this.resetAllValues();
		}
		
		
		// The current Event is inserted as a new event when storing future occurrences.
		isDirty = newEvent;
		
		
		/*
		 * Pull the values from the Views on the Screen
		 */
		CharSequence subject = null;
        // Hidden location, address or note views leave their value null, so those fields are
        // neither compared, sent nor stored.
        EditText subj = (EditText)findViewById(R.id.subject);
        if (subj != null) subject = subj.getText();
        
        CharSequence loc = null;
        TextView locView = (TextView)findViewById(R.id.loc);
        if (locView.getVisibility()==View.VISIBLE) loc = locView.getText();
        
        CharSequence addr = null;
        TextView addrView = (TextView)findViewById(R.id.addr);
        if (addrView.getVisibility()==View.VISIBLE) addr = addrView.getText();

        CharSequence note = null;
        TextView noteView = (TextView)findViewById(R.id.description);
        if (noteView.getVisibility()==View.VISIBLE) note = noteView.getText();
        
		// adb is loaded here before it is used.
		getAdb();
		SQLiteDatabase dbb = adb.getDb();
		ContentValues values = new ContentValues();
		
		/*
		 * The set of "field__value" pairs that are used as RPC parameters.
		 */
		JSONObject params = new JSONObject();

		String myTmpId = null;
		
		if (newEvent) {
			id_2 = SelreRoDatabase.getTempId();
			params.put("id", id_2);
			values.put("_id", id_2);
			
			// The creator of the event is the author
			String myUId = SelreRoDatabase.getUserId(dbb);
			params.put("AuthorId", myUId);
			values.put("AuthorId", myUId);
			
			// Set the default event state flags
			params.put("Flags", 0);
			values.put("Flags", 0);
		}
		else {
			// A single edited occurrence is sent under the parent id with isOccurrence. Locally it
			// becomes a new row with its own temp id, linked back to the parent through RParentId
			// and carrying the parent's flags.
			if (prefSaveRepeating==0) {
				// Create a NEW (temporary) event to represent the occurrence
				myTmpId = SelreRoDatabase.getTempId();
				params.put("id", id_2);
				params.put("isOccurrence", 1);
				values.put("_id", myTmpId);
				values.put("RParentId", id_2);
				
				String myUId = SelreRoDatabase.getUserId(dbb);
				values.put("AuthorId", myUId);
				values.put("Flags", org_Flags);
			}
			else if (prefSaveRepeating==1) {
				// The future occurrences become a new event
				myTmpId = SelreRoDatabase.getTempId();
				params.put("id", myTmpId);
				values.put("_id", myTmpId);

				String myUId = SelreRoDatabase.getUserId(dbb);
				values.put("AuthorId", myUId);
				values.put("Flags", org_Flags);
			}
			else {
				params.put("id", id_2);
				values.put("_id", id_2);				
			}
		}
		// groupId must be set here, because equals is called on it for the dirty check.
		params.put("primaryGroupId", groupId);
		values.put("GroupId", groupId);
		
		// The "Data" of the event
		isDirty = isDirty | !groupId.equals(org_groupId);
		if (subject != null) {
			isDirty = isDirty | !subject.toString().equals(org_subject);
			
			params.put("subject", subject);
			values.put("Subject", ""+subject);
		}
		if (loc != null) {
			isDirty = isDirty | !loc.toString().equals(org_location);
			params.put("location", loc);
			values.put("Location", ""+loc);
		}
		if (addr != null) {
			isDirty = isDirty | !addr.toString().equals(org_address);
			params.put("address", addr);
			values.put("Address", ""+addr);
		}
		if (note != null) {
			isDirty = isDirty | !note.toString().equals(org_note);
			params.put("note", note);
			values.put("Note", ""+note);
		}

		// The time-zone is sent again unless the whole series is updated in the same editing time-zone
		boolean dirtyTimeZone = !(!newEvent && prefSaveRepeating==2 && editingTimeZoneId == org_editingTimeZoneId);
		isDirty = isDirty | dirtyTimeZone;
		
		// Start and End day
		retrieveTempStartDates();
		retrieveTempEndDates();
		
		// reading all day
		boolean allDay = startMinute==null;
		// A null startMinute means all day, sent as "1" or "0".
		params.put("allDay", allDay ? "1" : "0");
		
		// Compare the dates with the original ones
		int sdayNum = CalUtils.getDayNum(startYear, startMonth, startDay);
		int edayNum = CalUtils.getDayNum(endYear, endMonth, endDay);		
		
		isDirty = isDirty | sdayNum != org_startDayNum;
		isDirty = isDirty | edayNum != org_endDayNum;
		if (allDay) {
			isDirty = isDirty | org_startMinute != null;
		}
		else {
			isDirty = isDirty | (org_startMinute == null);
			isDirty = isDirty | startMinute != org_startMinute;
			isDirty = isDirty | durMinute != org_durMinute;
		}
		
		// Moving a single occurrence off its original day counts as a change.
		if (repType>0 && prefSaveRepeating==0) {
			isDirty = isDirty | sdayNum!=dayNum;
		}
		
		TimeZone editingTimeZone = TimeZone.getTimeZone(editingTimeZoneId);
		// The conversion runs only for timed events whose time zone is not being resent. An
		// all-day event has no minutes to convert.
		if (!allDay && !dirtyTimeZone) {
			// sdayNum and startMinute are as displayed in the editing time-zone; convert them
			// to the event time-zone (or the data time-zone).
			TimeZone otz = isTimeZoneSpecific ? eventTimeZone : SelreRoDatabase.getDataTimeZone(db);
			final Date occStartTime = CalUtils.getTime(sdayNum, startMinute, editingTimeZone);
			final Date occEndTime = CalUtils.getTime(edayNum, endMinute, editingTimeZone);
			
			// Compute duration
			long durationMinutes = (occEndTime.getTime() - occStartTime.getTime()) / (60*1000);
			
			// The duration is taken between the two instants, so a span across a daylight-saving
			// change keeps its real length. For example, 09:00 to 10:30 is 5,400,000 ms, which
			// gives 90 minutes.
			CalEvent.EventDayAndTime edAndT = CalEvent.getDayAndTimeInTimeZone(occStartTime, (int)durationMinutes, otz);
			sdayNum = edAndT.startDay;
			edayNum = edAndT.endDay;
			startMinute = edAndT.startMinute;
			endMinute = edAndT.endMinute;
		    durMinute = endMinute - startMinute;
		}
		
		//Start and end day
		if (repType>0) { 
			if (prefSaveRepeating==0) { 
				// The origStartDay identifies the occurrence
				params.put("origStartDay", dayNum);
				
				isDirty = isDirty | sdayNum!=dayNum;
			}
			else if (prefSaveRepeating==2) {
				// Unchanged days keep the series' original start day
				if (sdayNum==org_startDayNum) sdayNum = org_startDay;
				// When the series is saved and the days are unchanged, the series' original start
				// day is kept and the same span is preserved. For example, with org_startDayNum
				// 1005, org_endDayNum 1006 and org_startDay 1000, sdayNum becomes 1000 and edayNum
				// becomes 1001.
				if (edayNum==org_endDayNum) edayNum = org_startDay + (org_endDayNum-org_startDayNum);
			}
		} 
		// The start day is sent as text and stored as a number.
		params.put("startDay", ""+sdayNum);
		values.put("StartDay", sdayNum);
		
		// An all-day event stores null Start and EndDelta so earlier times are cleared.
		if (!allDay) {
			if (startMinute != null) {
				params.put("theStart", ""+startMinute);
				values.put("Start", startMinute);
			}
			if (durMinute != null) {
				params.put("endDelta", ""+durMinute);
				values.put("EndDelta", durMinute);
			}
		}
		else {
			values.put("Start", (Integer)null);
			values.put("EndDelta", (Integer)null);
		}
		
		// One time-zone id fills both EventTimeZone and TimeZone. Resending the zone also switches
		// the calendar's viewing time zone to the editing one.
		if (dirtyTimeZone) {
			int eventTimeZoneId = SelreRoTimeZone.getUserTimeZoneId(db, editingTimeZone);
			params.put("eventTimeZoneId", ""+eventTimeZoneId);
			params.put("forceDisplayInLocalTime", "1");

			// put both EventTimeZone AND TimeZone
			values.put("EventTimeZone", eventTimeZoneId);
			values.put("TimeZone", eventTimeZoneId);
			
			Calendar.setViewingTimeZone(editingTimeZone);
		}
		
		// The end day is stored only when it differs from the start day
		if (sdayNum!=edayNum) {
			params.put("endDay", ""+edayNum);
			values.put("EndDay", edayNum);
		}
		
		boolean updRSVP = false;
		if (isRSVP!=org_isRSVP) {
			updRSVP = true;
			// changing the RSVP also changes the participant statuses
			isDirty = isDirty | true;
		}
    	int rsvp = (isRSVP ? 1 : 0);
		params.put("isRSVP", rsvp);
		// With RSVP on, every save is dirty and emails the participants. A blank message is not
		// sent.
		if (isRSVP) {
			isDirty = isDirty | true;
			TextView rmtv = (TextView)findViewById(R.id.rsvpMessageView);
			if (rmtv != null) {
				CharSequence rmmsgcs = rmtv.getText();
				String rmmsg = null;
				if (rmmsgcs != null) rmmsg = rmmsgcs.toString();
				
				if (Var.notEmpty(rmmsg)) {
					params.put("emailMessage", rmmsg);
				}
			}
			params.put("sendEmail", 1);
			params.put("emailParticipantList", true);
		}
		
		if (newEvent || prefSaveRepeating!=2) {
			// The default participant status is written only for rows being inserted.
			values.put("DefaultPStatus", isRSVP ? 7 : 0);
		}

		
		/*
		 *  Participants: a changed or new participant status makes the event dirty
		 */
		ArrayList<Participant> ptsAL = new ArrayList<Participant>();
		if (map_u_p.size() > 0) {
			StringBuffer sb = new StringBuffer();
			Set<String> keys = map_u_p.keySet();
			for (String key : keys) {
				
				if (sb.length() > 0) sb.append(",");
				sb.append(key);
				
				// Check if the pstatus has changed
				Integer pstat = map_u_p.get(key);
				Integer orgpstat = map_u_p_org.get(key);				
				// A participant missing from the original map counts as a change.
				isDirty = (orgpstat==null || pstat!=orgpstat) | isDirty; // in case at least one changed
				
				if (updRSVP) {
					// In case RSVP has just been updated all participant statuses change accordingly.
					if (CalEventUser.isIncluded(pstat)) {
						// After an RSVP toggle, each included participant's status is reset: 1
						// when RSVP is off, otherwise 4 for the current user and 2 for everyone
						// else.
						pstat = (!isRSVP ? 1 : (key.equals(myUserId) ? 4 : 2));
					}
				}
				if (pstat != null) {
					// A status of -2 also marks the participant as an outsider.
					if (pstat == -2) {
						params.put("isOutsider__"+key, 1); 
					}
					params.put("pstatus__" + key, "" + (int)pstat);
				}
				
				
				// The user's own status
				if (key.equals(myUserId)) {
					values.put("UserPStatus", pstat);
				}
				
				String eid = values.getAsString("_id");
				// Every participant key must map to a non-null status, because intValue is called
				// on it.
				ptsAL.add(new Participant(eid, key, pstat.intValue(), null,null));
			}
			
			if (sb.length()>0) {
				params.put("participants",sb.toString());
			}
		}
		
		// Tags
		
		// *** Tags are in the dirty state ***
		if (tag_list != null && org_tag_list != null) {
			// Tags are compared only when both lists exist. Equal sizes with every current tag in
			// the original list means no change.
			if (tag_list.size()==org_tag_list.size()) {
				boolean tagchange = false;
				for (String tId : tag_list) {
					if (!org_tag_list.contains(tId)) {
						tagchange = true; 
						break;
					}
				}
				isDirty = isDirty | tagchange; 
			}
			else {
				isDirty = isDirty | true; 
			}
		}
				
		// The Tag Order 
		if (tag_list != null && tag_list.size() > 0) {
			// Tags are sent in tagOrder, limited to the chosen tags. Chosen tags that are absent
			// from tagOrder are dropped. For example, tagOrder [a,b,c] with tag_list {c,a} gives
			// "a,c".
			if (tagOrder != null && tagOrder.size() > 0) {
				StringBuffer sb = new StringBuffer();
				for (int i=0; i < tagOrder.size(); i++) {
					String tId = tagOrder.get(i);
					if (tag_list.contains(tId)) {
						if (sb.length() > 0) sb.append(",");
						sb.append(tId);
					}
				}
				if (sb.length() > 0) {
					String tags = sb.toString();
					params.put("tagIds", tags);
					setExtraAttr("tagIds", tags);
				}
			}			
		}
		
		// This must come after setExtraAttr above so the row stores the same tagIds that are sent.
		values.put("ExtraAttr", getExtraAttr());
		
		// Reminder1 and 2
		TextView stv1 = (TextView)findViewById(R.id.reminderFirst);
		String remF = ""+stv1.getText();
		TextView stv2 = (TextView)findViewById(R.id.reminderSecond);
		String remS = ""+stv2.getText();
		// A lone second reminder moves into the first slot. For example, "0","15" becomes
		// "15","0".
		if (Var.notEmpty(remF) && Var.notEmpty(remS) && remF.equals("0") && !remS.equals("0")) {
			remF = remS;
			remS = "0";
		}
		// When the event is shared, or the current group already has a share, reminders belong to
		// the current filter group rather than to the event's group.
		String curGroup = (esExists || sharedEvent) ? CalFilter.getGroupId() : groupId;
		
		
		// *** Reminders are in the dirty state ***
		if (Var.notEmpty(remF)) {
			// Reminders are compared as text against the original numbers.
			isDirty = isDirty | !remF.equals(""+org_remOne);
			params.put(curGroup+"__remOne",remF); 
			values.put("RemOne",remF);
		}
		if (Var.notEmpty(remS)) {
			isDirty = isDirty | !remS.equals(""+org_remTwo);
			params.put(curGroup+"__remTwo",remS); 
			values.put("RemTwo",remS);
		}
		
		// *** Private flag is in the dirty state ***
		if (newEvent || prefSaveRepeating!=2 || (isPrivate!=org_isPrivate)) {
			isDirty = isDirty | true;
			
			int privateFlag = isPrivate?1:0;
			params.put("isPrivate", privateFlag);
			values.put("IsPrivate", privateFlag);
		}
		
		// Gather shared groups
		HashSet<String> sharedGroups = null;
		// Non-series saves copy the shared groups of the original event. When deleting, the
		// current filter group is left out of sharedGroupIds, and for a single occurrence it is
		// sent as unshared.
		if (prefSaveRepeating!=2) {
			isDirty = true; // always set
			sharedGroups = collectSharedGroups(id_2);
		
			// Build the csv for sharedGroupIds; when deleting, the current group is left out
			String curgid = CalFilter.getGroupId();
			StringBuffer sharedGp = new StringBuffer();
			Iterator<String> str_it = sharedGroups.iterator();
			while(str_it.hasNext()) {
				String sgp = str_it.next();
				if (!Var.emptyOrNull(sgp)) {
					if (!deletingEvent || !sgp.equals(curgid)) {
						if (sharedGp.length() > 0) sharedGp.append(",");
						sharedGp.append(sgp);
					}
				}
			}
			
			if (sharedGp.length() > 0) {
				params.put("sharedGroupIds", sharedGp.toString());
			}
			
			if (deletingEvent) {
				if (prefSaveRepeating==0) {
					params.put("unsharedGroupIds", curgid);
				}			
			}
		}
		
		
		// Repeating
		boolean clearupExceptions = false; // Removing the exceptions, deleting all occurrences
		
		boolean isRepDirty = false;
		if (newEvent || prefSaveRepeating!=2 || repType!=org_repType || repInterval!=org_repInterval || repInstance!=org_repInstance || repDayofWeekMask!=org_repDayofWeekMask || repUntilDay!=org_repUntilDay) {
			isRepDirty = true;
			
			// A single occurrence is stored as RType -2, repeating only up to its own day, with no
			// OccurrenceDays of its own.
			if (prefSaveRepeating==0) {
				values.put("RType", -2);
				values.put("RUntilDay", sdayNum); // the day of the occurrence
				values.put("OccurrenceDays", (String)null);
			}
			else {
				values.put("RType", repType);
				values.put("RInterval", repInterval);
				values.put("RInstance", repInstance);
				values.put("RDayOfWeekMask", repDayofWeekMask);
				if (repUntilDay>0) {
					values.put("RUntilDay", repUntilDay);
				}
				// Occurrence days are regenerated from dayNum only when the repeat type changes to
				// a repeating one.
				if (repType>0 && (repType!=org_repType)) {
					String occurrenceDays = genOccurrenceDays(dayNum, repType, repInterval, repInstance, repDayofWeekMask, repUntilDay);
					if (Var.notEmptyNotNull(occurrenceDays)) {
						values.put("OccurrenceDays", occurrenceDays);
					}					
				}
				else if (repType==0 && org_repType>0) {
					values.put("OccurrenceDays", "");
					clearupExceptions = true;
				}
			}
			
			// SCHEDULE REPEAT PARAMETERS
			params.put("rType", repType);
			params.put("rDayOfWeekMask", repDayofWeekMask);
			params.put("rInterval", repInterval);
			params.put("rInstance", repInstance);
			if (repUntilDay>0) {
				params.put("rUntil", repUntilDay);
			}
		}
		// Repeat changes count toward isDirty only when storing.
		if (update) {
			isDirty = isDirty | isRepDirty;
		}

		
		
		// +OUTSIDERS
		if (outsiderAL != null && outsiderAL.size() > 0) {
			isDirty = true;
			// The outsiders are passed to the server as a csv of email addresses.
			StringBuffer sb = new StringBuffer();
			for (int i=0; i < outsiderAL.size(); i++) { 
				if (sb.length() > 0) sb.append(",");
				String outName = outsiderAL.get(i);
				sb.append(outName);
				
				int outsiderPStatus = isRSVP ? 2 : 1;
				
				String eid = values.getAsString("_id");
				ptsAL.add(new Participant(eid, SelreRoDatabase.getTempId(), outsiderPStatus, outName, outName)); 
			}
			params.put("outsiderEmailAddresses", sb.toString());
		}
		
		// +STORE TO THE DATABASE
		if (isDirty && update) {
			String whereClause = "_id=?";
	        String [] whereArgs = {id_2};
	        
			adb.queueRpc( "com.airena.clique.services.db.EventsTable.changeEvent", params.toString());
			
			// New events and non-series saves insert a row. A series save updates the existing
			// row.
			if (newEvent || prefSaveRepeating!=2) {
				// INSERT
				dbb.insert("EventsTable", null, values);
				
				if (prefSaveRepeating==0) {
					fixOccurrenceDays(dbb,""+dayNum);
				}
				
				if (prefSaveRepeating==1) {
					// Create the event shares for the new event
					if (sharedGroups!=null && sharedGroups.size() > 0 && Var.notEmptyNotNull(myTmpId)) {
						String myUId = SelreRoDatabase.getUserId(dbb);
						
						Iterator<String> str_it = sharedGroups.iterator();
						while(str_it.hasNext()) {
							String sgp = str_it.next();
							ContentValues valuesES = new ContentValues();
							
							// Every share row gets its own temp id. Reminders are copied only when
							// nonzero and only if the current group already had a share.
							valuesES.put("_id", SelreRoDatabase.getTempId());
							valuesES.put("PublishedEventId", myTmpId);
							valuesES.put("SubscribingGroupId", sgp);
							valuesES.put("AuthorId", myUId);
							valuesES.put("ShareMode", 1);
	
							if (esExists) {
								if (Var.notEmptyNotNull(remF) && !remF.equals("0")) {
									valuesES.put("RemOne", remF);
								}
								if (Var.notEmptyNotNull(remS) && !remS.equals("0")) {
									valuesES.put("RemTwo", remS);
								}
							}
							dbb.insert("EventSharesTable", null, valuesES);
						}
	
					}
				}
				
				if (prefSaveRepeating != 2) {
					SelreRoDatabase.clearCaches();					
				}
			}
			else {
				dbb.update("EventsTable", values, whereClause, whereArgs);
				
				// Empty reminders are written as "0" in the share row.
				if (Var.emptyOrNull(remF)) remF = "0";
				if (Var.emptyOrNull(remS)) remS = "0";
				if (esExists) {
					ContentValues valuesES = new ContentValues();				
					valuesES.put("RemOne",remF);
					valuesES.put("RemTwo",remS);

					String whereClauseES = "PublishedEventId=? AND SubscribingGroupId=?";
					String [] whereArgsES = {id_2, CalFilter.getGroupId()};						        
					dbb.update("EventSharesTable", valuesES, whereClauseES, whereArgsES);
				}
				else if (sharedEvent) {
					String myUId = SelreRoDatabase.getUserId(dbb);
					ContentValues valuesES = new ContentValues();
					
					valuesES.put("_id", SelreRoDatabase.getTempId());
					valuesES.put("PublishedEventId", id_2);
					valuesES.put("SubscribingGroupId", curGroup);
					valuesES.put("AuthorId", myUId);
					valuesES.put("ShareMode", 1);

					valuesES.put("RemOne", remF);
					valuesES.put("RemTwo", remS);
					dbb.insert("EventSharesTable", null, valuesES);
				}
			}
			
			if (ptsAL != null && ptsAL.size() > 0) {
				// Participants are stored under the id of the row just written, which for a single
				// occurrence is the new temp id, not id_2.
				String eid = values.getAsString("_id");
				updateEventUsers(ptsAL, dbb, eid);
			}
			
			if (clearupExceptions) {
				// This reuses whereArgs, so it removes every row whose RParentId is id_2.
				String parentWhereClause = "RParentId="; 
				whereClause = parentWhereClause + "?";
		        dbb.delete("EventsTable", whereClause, whereArgs);
			}
						
			// The change is always reported under id_2.
			CalEvent.handleEventChanged(dbb, id_2);

		}
	}


}
