package com.selrero.airsetlib;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

public class CalEventEdit extends CalEventBase
{
		/**
		 * Kept static so the inflated layout is reused by every new instance, including the one
		 * created after a screen rotation, instead of being inflated again.
		 */
		static View calEventEdit = null;
		
		String startDateRef;	// Start Date reference
		String startTimeRef;	// Start Time reference
		String endDateRef;		// End Date reference
		String endTimeRef;		// End Time reference
		String startDowRef;
		String endDowRef;
		
		int startYear;
		int startMonth;
		int startDay;
		int startDow;
		Integer startMinute;
		Integer durMinute;
		int endYear;
		int endMonth;
		int endDay;
		int endDow;
		Integer endMinute;
		
		TimeZone eventTimeZone;
		Date occStartTime;
		
		String id_2;
		boolean newEvent = false;
		int dayNum = Integer.MIN_VALUE;
		
		Button mBackButton;
		Button mSaveButton;
		EditText subjectV;
		
		CharSequence[] tagIds;
		CharSequence[] tagNames;
		ArrayList<String> tmpNewTags = new ArrayList<>();
		
		String groupId;
		String groupNameStr;
		int groupColor = 0;
		
        String editingTimeZoneId = null;
        String timeZoneRef = "";	// ref value for viewing
        
		boolean isPrivate = false;
		boolean isAllDay = false;
		boolean sharedEvent = false;
		boolean inPersonal = false;
		boolean esExists = false;
		
		Cursor cursor;
		Cursor euCursor;

		// Original Event Values, kept across screen rotation
		String org_groupId, org_subject, org_location, org_address, org_note;
		int org_remOne=0, org_remTwo=0;
		boolean org_isPrivate=false, org_isRSVP=false, org_isAllDay=false;
		int org_Flags = 0;	
		int  repType = 0;
		int  repInterval = 0;
		int  repInstance = 0;
		int  repDayofWeekMask = 0;
		int  repUntilDay = 0;
		boolean directToParticipants = false;

		// Set while the UI is being built, so that listeners ignore taps meanwhile
		boolean updatingUI = false;

    @Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		resetVars();
				
		// If we're rotating, let's keep fields the way they were
		boolean triggeredOnRotate = false;
		if( savedInstanceState != null )
			triggeredOnRotate = savedInstanceState.getBoolean("TriggeredOnRotate",false);
		
		// Cleared again only at the end of onCreate, so the back button does nothing while the
		// fields below are being filled in.
		updatingUI = true;

		if( calEventEdit == null )
		{
			if(inflater == null)
				inflater = getLayoutInflater();

			calEventEdit = inflater.inflate(R.layout.cal_event_edit, null);
			calEventEdit.setOnTouchListener(evTouchScreen);
		}
		else {
			// A view can have only one parent, so the reused layout is detached from the previous
			// activity before setContentView. When it has no parent, the call fails and the
			// exception is ignored.
			try {
				((ViewGroup)calEventEdit.getParent()).removeView(calEventEdit);
			}
			catch( Exception e ) {}
		}
		setContentView(calEventEdit);
		((SelreRoLinearLayout)calEventEdit).setParent(this);
		
		if( context == null )
			context = this;
		
		if( mBackButton == null )
		{
			mBackButton = (Button)findViewById(R.id.backButton);
			mBackButton.setOnClickListener(evTapBackButton);
		}
		if( mSaveButton == null )
		{
			mSaveButton = (Button)findViewById(R.id.doneButton);
			mSaveButton.setOnClickListener(evTapSaveButton);
		}

		ScrollView sv = (ScrollView)findViewById(R.id.cal_edit_scrollView);
		sv.setOnTouchListener(evEventScrollView);

		Display display = getWindowManager().getDefaultDisplay();
		display.getWidth();

		// Set start/end date and time click-listeners
		TextView startDateV = (TextView)findViewById(R.id.startDate);
		TextView startTimeV = (TextView)findViewById(R.id.startTime);
		TextView endDateV = (TextView)findViewById(R.id.endDate);
		TextView endTimeV = (TextView)findViewById(R.id.endTime);
		TextView timeZoneV = (TextView)findViewById(R.id.timeZone);
		
		startDateV.setOnClickListener(evTapEventStartDate);
		startTimeV.setOnClickListener(evTapEventStartTime);
		endDateV.setOnClickListener(evTapEventEndDate);
		endTimeV.setOnClickListener(evTapEventEndTime);
		timeZoneV.setOnClickListener(evTapEventTimeZone);
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		id_2 = b.getString("id");

		// After a rotation the saved dayNum wins over the one in the launching intent.
		dayNum = (triggeredOnRotate)?savedInstanceState.getInt("dayNum"):b.getInt("dayNum");

    	// occStartTime arrives as a millisecond timestamp string. An empty value leaves
    	// occStartTime unset, and a non-numeric one throws NumberFormatException.
    	String ost = b.getString("occStartTime");
       	if( Var.notEmpty(ost) )
		{
    		Long ostTimeStamp = Long.valueOf(ost);
    		occStartTime = new Date(ostTimeStamp.longValue());
		}
    	
		// Handle setting default group for new event
		String gId = null;
		// The intent must carry an "id", or this throws. This fixed id marks a new event, which
		// has no rows to load; its default group comes from the current filter.
		if (id_2.equals("hYSQaJAIFUXS"))
		{
			// This is a new event
			newEvent = true;
			gId = CalFilter.getGroupId();
		}
		
		directToParticipants = b.getBoolean("directToParticipants", false);
		
		if (triggeredOnRotate) {
			editingTimeZoneId = savedInstanceState.getString("editingTimeZoneId");
		} else {
			String overrideViewingTimeZone = b.getString("viewingTimeZoneId");
			if (Var.notEmpty(overrideViewingTimeZone)) {
				// TimeZone.getTimeZone returns GMT for an unknown id, so editingTimeZoneId always
				// holds a valid id once set.
				TimeZone viewingTimeZone = TimeZone.getTimeZone(overrideViewingTimeZone);
				editingTimeZoneId = viewingTimeZone.getID();
			}
		}

		confirmDatabase();
		
		try
		{
			// For a new event both cursors stay null, and everything below falls back to defaults.
			if (!newEvent)
			{
	        	cursor = CalEvent.getEventCursor(db, id_2);
	        	euCursor = CalEvent.getEventUserCursorByEventId(db, id_2);
			}
			
			myUserId = SelreRoDatabase.getUserId(db);
			
			collectEventInformation(cursor);
			
			// Restore the dates and times saved before rotation
			if (triggeredOnRotate)
			{
				startYear = savedInstanceState.getInt("startYear");
				startMonth = savedInstanceState.getInt("startMonth");
				startDay = savedInstanceState.getInt("startDay");
				int startMinuteInt = savedInstanceState.getInt("startMinute");
				// A minute saved as -1 or less means "no time" and becomes null, so an all-day
				// event stays all-day.
				startMinute = (startMinuteInt > -1)?Integer.valueOf(startMinuteInt):null;
				startDow = savedInstanceState.getInt("startDow");
				int durMinuteInt = savedInstanceState.getInt("durMinute");
				durMinute = (durMinuteInt > -1)?Integer.valueOf(durMinuteInt):null;
				endYear = savedInstanceState.getInt("endYear");
				endMonth = savedInstanceState.getInt("endMonth");
				endDay = savedInstanceState.getInt("endDay");
				int endMinuteInt = savedInstanceState.getInt("endMinute");
				endMinute = (endMinuteInt > -1)?Integer.valueOf(endMinuteInt):null;
				endDow = savedInstanceState.getInt("endDow");
				storeTempStartDates();
				storeTempEndDates();

				// startDow and endDow are 1-based; for example, startDow 1 reads
				// weekdayNamesShort[0].
				startDowRef = CalUtils.weekdayNamesShort[startDow-1];
				startDateRef = genDateRef(startMonth, startDay, startYear, startDowRef);

				endDowRef = CalUtils.weekdayNamesShort[endDow-1];
				endDateRef = genDateRef(endMonth, endDay, endYear, endDowRef);

				// The start minute decides both time refs. Without a start time both refs are
				// null, which later marks the event all-day.
				if (startMinute != null) {
					startTimeRef = CalUtils.formatTime(startMinute.intValue(), this);

					endTimeRef = CalUtils.formatTime(endMinute.intValue(), this);
				} else {
					startTimeRef = null;
					endTimeRef = null;
				}
			}
			
			updateStartRefs();
			updateEndRefs();
			updateTimeZoneRefs();

			// Set onTouchListener on the View containing the entire event
			LinearLayout eventView = (LinearLayout)findViewById(R.id.cal_eventView);
			eventView.setOnTouchListener(evTouchScreen);
			
			// Group precedence: the saved group, then the event's own group, then the filter group
			// chosen for a new event, then the personal group.
			if (triggeredOnRotate) gId = savedInstanceState.getString("groupId");
			else if (cursor != null) gId = cursor.getString(cursor.getColumnIndexOrThrow("GroupId"));
			else if (!Var.notEmpty(gId)) gId = SelreRoDatabase.getPersonalGroupId(db);
			
			boolean knowsOriginalGroup = true;
			groupId = gId;

			Cursor groupCursor = null;
			try	{
				groupCursor = SelreRoDatabase.getGroupCursor(db, groupId);
				if (groupCursor != null) {
					groupNameStr = SelreRoDatabase.getGroupNameOrAlias(db, groupCursor);
					groupColor = SelreRoDatabase.getGroupColor(groupCursor);
					
					View grpBubble = (View)findViewById(R.id.groupcolorBubble);
					setColorBubble(grpBubble, groupColor);
				}
				else
				{
					// When the group is not in the local database, the event's own reminders are
					// not read further down.
					knowsOriginalGroup = false;
				}
			} finally {
				if (groupCursor != null) {
					groupCursor.close();
				}
			}			
			
			inPersonal = groupId.equals(SelreRoDatabase.getPersonalGroupId(db));
			
			// The group can be changed only for a new event or by a user who may delete the event.
			boolean candeleteEvent = ((newEvent)?false
								:CalEvent.canDeleteEvent(db, id_2, myUserId) );
			boolean canchangeGroup = ((newEvent)?true
					:(candeleteEvent)?true:false);

			if (Var.notEmpty(groupNameStr))
			{
				TextView group = (TextView)findViewById(R.id.group);
				group.setText(groupNameStr);
				if (canchangeGroup)	{
					LinearLayout groupLayout = (LinearLayout)findViewById(R.id.groupTags);
					if (groupLayout != null)
						groupLayout.setOnClickListener(evTapGroup);
		            Drawable gpchgimg=context.getResources().getDrawable(R.drawable.chevron);
		            group.setCompoundDrawablesWithIntrinsicBounds(null, null, gpchgimg, null);
				}
			}

			// Fill out the Delete button region
			Button deleteButton = (Button)findViewById(R.id.deleteButton);
			deleteButton.setOnClickListener(evTapDeleteButton);
			// Each channel is multiplied by 0xAA/0xFF and 0xFF is added to red, which tints the
			// button red; for example, white (FF,FF,FF) becomes (FF,AA,AA).
			LightingColorFilter redFilter = new LightingColorFilter(0xFFAAAAAA,	0xFF0000);
			deleteButton.getBackground().setColorFilter(redFilter);
			
			// An event is never treated as shared when it is new or when it is opened from the all
			// tab. Otherwise it is checked against the current filter group, and a shared event
			// gets a "remove share" label instead of "delete".
			sharedEvent = (newEvent)?false
							:(CalFilter.getIsOnAllTab())?false
							:checkEventSharedStatus(cursor, CalFilter.getGroupId());
			int delresId;
			
			if( sharedEvent ) delresId = R.string.EventsTable_S_LABEL_REMOVE_SHARE;
			else delresId = R.string.EventsTable_S_LABEL_DELETE_EVENT;
			LinearLayout deleteButtonSection = (LinearLayout)findViewById(R.id.deleteButtonSection);
			// The delete section is shown only for an existing event the user may delete.
			deleteButtonSection.setVisibility(((newEvent)?View.GONE:(candeleteEvent)?View.VISIBLE:View.GONE));
			deleteButton.setText(delresId);
			deleteButton.setEnabled(candeleteEvent);
			
			
			if( sharedEvent )
				getShareDetails(cursor, groupNameStr);
			
			collectEventUserInformation(euCursor, id_2);
			collectGroupMemberNames(groupId);
			
			// When the event is opened from a different group's tab, that group's members are also
			// collected so they can be named as participants.
			if (!newEvent && !CalFilter.getIsOnAllTab())
			{
				if (!CalFilter.getGroupId().equals(groupId))
					collectAdditionalGroupMemberNames(CalFilter.getGroupId());
			}

			// New personal events include the current user as participant
			if (newEvent && inPersonal)
				setParticipantStatus(myUserId, true);

			collectParticipantsNames();
			
			// Participant state is restored after it has been collected, so the choices made
			// before the rotation override the database.
			if(triggeredOnRotate)
			{
				numIncluded = savedInstanceState.getInt("numIncluded");
				
				puidAL = savedInstanceState.getStringArrayList("puidAL");
				isRSVP = savedInstanceState.getBoolean("isRSVP");
				pnames = savedInstanceState.getString("pnames");
				includedParticipantsAL = savedInstanceState.getStringArrayList("includedParticipantsAL");
				outsiderAL = savedInstanceState.getStringArrayList("outsiderAL");
				map_u_p = convBundleToMapInt(savedInstanceState.getBundle("map_u_p"));
				map_u_p_org = convBundleToMapInt(savedInstanceState.getBundle("map_u_p_org"));
				map_u_p_prev = convBundleToMapInt(savedInstanceState.getBundle("map_u_p_prev"));
				map_out_addrs = convBundleToMapStr(savedInstanceState.getBundle("map_out_addrs"));
				map_out_addrs_prev = convBundleToMapStr(savedInstanceState.getBundle("map_out_addrs_prev"));
			}
		
			/*
			 * Get the references to each section
			 * we use the LinearLayout in order to hide
			 * each section if we need to
			 */

			LinearLayout timeZoneLL = (LinearLayout)findViewById(R.id.timezoneSection);
			
			startDateV.setText(startDateRef);
			endDateV.setText(endDateRef);
			// An event counts as all-day exactly when it has no start time. The original flag is
			// carried across rotation so it still reflects the stored event.
			isAllDay = Var.isEmpty(startTimeRef);
			org_isAllDay = ((triggeredOnRotate)?savedInstanceState.getBoolean("org_isAllDay"):isAllDay);
			if (Var.notEmpty(startTimeRef)) {
				startTimeV.setText(startTimeRef);
				startTimeV.setVisibility(View.VISIBLE);
				// The time zone row appears only for timed events that have a time zone.
				timeZoneLL.setVisibility((eventTimeZone != null)?View.VISIBLE:View.GONE);
			}
			else {
				startTimeV.setVisibility(View.GONE);
				timeZoneLL.setVisibility(View.GONE);
			}
			if (Var.notEmpty(endTimeRef)) {
				endTimeV.setText(endTimeRef);
				endTimeV.setVisibility(View.VISIBLE);
			}
			else {
				endTimeV.setVisibility(View.GONE);
			}
			timeZoneV.setText(timeZoneRef);
				
			// All-Day
		    LinearLayout adimgLayout = (LinearLayout)eventView.findViewById(R.id.alldayView);
		    adimgLayout.setOnClickListener(evTapSwitch);
			ImageView adimgV = (ImageView)adimgLayout.findViewById(R.id.switchImage_AllDay);
			if (adimgV != null)
				adimgV.setImageResource((isAllDay?R.drawable.switch_on:R.drawable.switch_off));

			String subjectStr = "";
			if (triggeredOnRotate) {
				subjectStr = savedInstanceState.getString("subject");
			} else if (cursor != null) {
				subjectStr = cursor.getString(cursor.getColumnIndexOrThrow("Subject"));
			}
			subjectV = (EditText)findViewById(R.id.subject);
			subjectV.setText(subjectStr);
			
			/*
			* Participants
			*/
			TextView participantNamesView = (TextView)findViewById(R.id.participantsNamesSectionView);

			if (pnames.length() > 0) participantNamesView.setText(pnames);
			else participantNamesView.setText(getString(R.string.EventsTable_S_LABEL_NONE));
			
			LinearLayout participantsSection = (LinearLayout)findViewById(R.id.participantsSection);				
			participantsSection.setOnClickListener(evTapParticipants);

			String locStr = "";
			if (triggeredOnRotate) {
				locStr = savedInstanceState.getString("location");
			} else if (cursor != null) {
				locStr = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
			}
			// A null location, address or note becomes "", so the org_ values match what the text
			// fields show.
			if (locStr == null) locStr = "";
				
			String addrStr = "";
			if (triggeredOnRotate) {
				addrStr = savedInstanceState.getString("address");
			} else if (cursor != null) {
				addrStr = cursor.getString(cursor.getColumnIndexOrThrow("Address"));
			}				
			if (addrStr == null) addrStr = "";
			
				LinearLayout section = getSection(R.id.locationSection);
				section.setVisibility(View.VISIBLE);

				TextView loc = (TextView)findViewById(R.id.loc);
				loc.setText(locStr);
				
				TextView addr = (TextView)findViewById(R.id.addr);
				addr.setText(addrStr);
			
			String notesStr = "";
			if (triggeredOnRotate) {
				notesStr = savedInstanceState.getString("description");
			} else if (cursor != null) {
				notesStr = cursor.getString(cursor.getColumnIndexOrThrow("Note"));
			}
			if (notesStr == null) notesStr = "";

				section = getSection(R.id.descriptionSection);
				section.setVisibility(View.VISIBLE);

				TextView desc = (TextView)findViewById(R.id.description);
				desc.setLines(4);
				desc.setSingleLine(false);
				desc.setGravity(Gravity.TOP);
				desc.setText(notesStr);

			// Tags not yet saved are appended to the stored names, comma separated; for example,
			// "Work" plus ["Urgent"] gives "Work, Urgent". After a rotation the saved text
			// replaces this.
			String tagNames = getTagsRef(db, groupId, cursor);
			if (tmpNewTags != null && tmpNewTags.size() > 0) {
				for (int tidx = 0; tidx < tmpNewTags.size(); tidx++) {
					if (!Var.emptyOrNull(tagNames)) tagNames += ", ";
					else tagNames = "";
					tagNames += tmpNewTags.get(tidx);
				}
			}

			// Tag ids, used to pick the tag colour
			String tagIds = "";
			if (triggeredOnRotate) {
				tagNames = savedInstanceState.getString("tags");
				tag_list = new HashSet<String>(savedInstanceState.getStringArrayList("tag_list"));
				org_tag_list = new HashSet<String>(savedInstanceState.getStringArrayList("org_tag_list"));

				// Parse out the tagIds
				StringBuffer tagSB = new StringBuffer();
				for (String tag : tag_list) {
					if (tagSB.length() > 0) tagSB.append(",");
					tagSB.append(tag);
				}

				if (tagSB.length() > 0) tagIds = tagSB.toString();
			}
			else {
				if (cursor != null) {
					tagIds = SelreRoDatabase.getAttr(db, cursor, "tagIds", null);
				} else {
					tagIds = null;
				}
			}

			int tagColor = CalTab.getColor(db, CalFilter.getGroupId(), groupId, tagIds);

			if (Var.isEmpty(tagNames)) tagNames = getString(R.string.EventsTable_S_LABEL_NONE);
			if (Var.notEmpty(tagNames)) 
			{
				LinearLayout tagsSection = (LinearLayout)findViewById(R.id.tagsUpperSection);

				View tagColorBubble = (View)tagsSection.findViewById(R.id.tagcolorBubble);
				// The tag colour bubble is shown only when it differs from the group colour.
				if (tagColor != groupColor) setColorBubble(tagColorBubble, tagColor);
				else setColorBubble(tagColorBubble, null);

				
				TextView t = (TextView)tagsSection.findViewById(R.id.tagsView);
				t.setText(tagNames);

				tagsSection.setOnClickListener(evTapTags);
			}
							
			int remOne = 0;
			int remTwo = 0;
			if (triggeredOnRotate) {
				remOne = savedInstanceState.getInt("remOne");
				remTwo = savedInstanceState.getInt("remTwo");
			} else {
				// Reminders come from the event row only for an event that is not shared and whose
				// group is known. A matching event-share row for the current filter group then
				// overrides them.
				if (cursor != null && knowsOriginalGroup && !sharedEvent) {
					remOne = cursor.getInt(cursor.getColumnIndexOrThrow("RemOne"));
					remTwo = cursor.getInt(cursor.getColumnIndexOrThrow("RemTwo"));
					
					cursor.getInt(cursor.getColumnIndexOrThrow("RemHourly"));
					cursor.getInt(cursor.getColumnIndexOrThrow("RemDaily"));
					cursor.getInt(cursor.getColumnIndexOrThrow("RemWeekly"));
					cursor.getInt(cursor.getColumnIndexOrThrow("RemMonthly"));
				}
				
				// Only search the event share if needed
				esExists = false;
				if (!CalFilter.getIsOnAllTab()) {
					Cursor esCursor = null;
					try {
						esCursor = CalEvent.getEventShareCursorByEventIdAndGroupId(db, id_2, CalFilter.getGroupId());
						if (esCursor != null && esCursor.getCount() > 0) {
							esExists = true;
							remOne = esCursor.getInt(esCursor.getColumnIndexOrThrow("RemOne"));
							remTwo = esCursor.getInt(esCursor.getColumnIndexOrThrow("RemTwo"));

							esCursor.getInt(esCursor.getColumnIndexOrThrow("RemHourly"));
							esCursor.getInt(esCursor.getColumnIndexOrThrow("RemDaily"));
							esCursor.getInt(esCursor.getColumnIndexOrThrow("RemWeekly"));
							esCursor.getInt(esCursor.getColumnIndexOrThrow("RemMonthly"));
						}
					} finally {
						if (esCursor != null) {
							esCursor.close();
						}
					}
				}
			}
			// m counts the reminders that are set. With none set, the two slots get 0 and -1.
			int m = 0;
			if( remOne > 0 ) m++;
			if( remTwo > 0 ) m++;
			
			LinearLayout remT = (LinearLayout)findViewById(R.id.remTitle);
			remT.setOnClickListener(evTapEventReminder);
			LinearLayout remv = (LinearLayout)findViewById(R.id.remValues);
				
	       	RelativeLayout remR0 = (RelativeLayout)findViewById(R.id.remOneLayout);
	       	remR0.setOnClickListener(evTapEventReminder);
	       	
	       	RelativeLayout remR1 = (RelativeLayout)findViewById(R.id.remTwoLayout);
	       	remR1.setOnClickListener(evTapEventReminder);
	       	
			if (m > 0) {
				addMinuteReminder(0, remv, remOne);
				addMinuteReminder(1, remv, remTwo);
			}
			else
			{
				addMinuteReminder(0, remv, 0);
				addMinuteReminder(1, remv, -1);
			}
			
			// Recurrence
			int rType = (cursor!=null)?cursor.getInt(cursor.getColumnIndexOrThrow("RType")):0;

		    LinearLayout v = (LinearLayout)findViewById(R.id.repLayout);
			v.setOnClickListener(evTapRepeat);
			TextView t = (TextView)findViewById(R.id.repeatsView);
			t.setText((rType>0 ? getRecurrenceRef(cursor,false) : getResources().getStringArray(R.array.EventsTable_S_LABEL_REPEATS)[0]));
			// After a rotation the saved repeat description replaces the text built from the
			// database.
			if (triggeredOnRotate) {
				String repeatRef = savedInstanceState.getString("repeatDesc");
				t.setText(repeatRef);
			}
			if (triggeredOnRotate) {
				repType = savedInstanceState.getInt("rType");
				repInterval = savedInstanceState.getInt("rInterval");
				repInstance = savedInstanceState.getInt("rInstance");
				repDayofWeekMask = savedInstanceState.getInt("rDayOfWeekMask");
				repUntilDay = savedInstanceState.getInt("rUntilDay");
			}

			int priv = 0;
			if (triggeredOnRotate) {
				priv= savedInstanceState.getInt("isPrivate");
			} else if (cursor != null) {
				priv= cursor.getInt(cursor.getColumnIndexOrThrow("IsPrivate"));
			}
		    LinearLayout imgLayout = (LinearLayout)findViewById(R.id.privateView);
		    imgLayout.setOnClickListener(evTapSwitch);
			isPrivate = priv>0;
			ImageView imgV = (ImageView)imgLayout.findViewById(R.id.switchImage_Private);
			if (imgV != null) {
				imgV.setImageResource((isPrivate?R.drawable.switch_on:R.drawable.switch_off));
			}
			
		    LinearLayout rimgLayout = (LinearLayout)findViewById(R.id.rsvpLayout);
		    rimgLayout.setOnClickListener(evTapSwitch);
			ImageView rimgV = (ImageView)rimgLayout.findViewById(R.id.switchImage_RSVP);
			if (rimgV != null) {
				rimgV.setImageResource((isRSVP?R.drawable.switch_on:R.drawable.switch_off));
			}
			
			// RSVP Message
			String rsvpMsg = null;
			EditText rmtv = (EditText)findViewById(R.id.rsvpMessageView);
			if (triggeredOnRotate) {
				rsvpMsg = savedInstanceState.getString("rsvpMessage");
				if (Var.notEmptyNotNull(rsvpMsg)) rmtv.setText(rsvpMsg);
			}
			
			LinearLayout rmlv = (LinearLayout)findViewById(R.id.rsvpMessageSection);
			if (rmlv != null) {
				if (isRSVP) rmlv.setVisibility(View.VISIBLE);
				else rmlv.setVisibility(View.GONE);
			}
			
			// The originals are restored rather than re-read, so changes are measured against the
			// event as first opened, not against the edited state saved before the rotation.
			if (triggeredOnRotate) {
				org_groupId = savedInstanceState.getString("org_groupId"); 
				org_subject = savedInstanceState.getString("org_subject");
				org_location  = savedInstanceState.getString("org_location");
				org_address = savedInstanceState.getString("org_address");
				org_note = savedInstanceState.getString("org_note");
				org_remOne = savedInstanceState.getInt("org_remOne");
				org_remTwo = savedInstanceState.getInt("org_remTwo");
				org_isPrivate = savedInstanceState.getBoolean("org_isPrivate");
				org_isRSVP = savedInstanceState.getBoolean("org_isRSVP");
			}
			else {
				org_groupId = groupId;
				org_subject = subjectStr;
				org_location = locStr;
				org_address = addrStr;
				org_note = notesStr;
				org_remOne = remOne;
				org_remTwo = remTwo;
				org_isPrivate = isPrivate;
				org_isRSVP = isRSVP;
			}
			// Flags are always taken from the database and are 0 for a new event.
			org_Flags = (cursor!=null)?cursor.getInt(cursor.getColumnIndexOrThrow("Flags")):0;
		}
		finally
		{
			// Cursors are closed even if building the screen throws part way through.
			closeCursors();
		}
		
		// Move the focus to the dummy layout
		LinearLayout dummyLayout = (LinearLayout)findViewById(R.id.dummyLayout);
		if (dummyLayout != null) {
			dummyLayout.requestFocus();
		}
		
		if( sv != null ) sv.smoothScrollTo(0, 0);
		
		updatingUI = false;

		// Proceed to Participants Action, if appropriate
		if (directToParticipants) proceedParticipantsAction();
	}
	
	private View.OnClickListener evTapBackButton = new View.OnClickListener() {

        @Override public void onClick(View v)
        {
        	if (updatingUI) return;
        	
        	proceedBackAction();        
        }
    };
    
    // Deleting the Event
    private View.OnClickListener evTapDeleteButton = new View.OnClickListener() {

		@Override public void onClick(View v)
		{
			// A repeat type of 0 gets a plain confirmation; recurring events go through the
			// recurring-delete choice instead.
			if (org_repType == 0) {
				showDeleteConfirmationDialog();
			}
			else {
				confirmDeleteRecurring(v);
			}
		}
    };
    
    /*
     * Click on the Group View to invoke Group Dialog
     */
    private View.OnClickListener evTapGroup = new View.OnClickListener() {

		@Override public void onClick(View v)
        {
			AlertDialog dlg = (AlertDialog)onCreate_GroupDialog();
			dlg.show();
        } 
	};
    
    // Tap Participants Action
    private View.OnClickListener evTapParticipants = new View.OnClickListener() {
        
        @Override public void onClick(View v)
        {
        	proceedParticipantsAction();
        }
    };
    
    /*
    * Click on the Event Start Date View to show the Start Date dialog
    */
    private View.OnClickListener evTapEventStartDate = new View.OnClickListener() {

		// Dialog ids used here: 0 start date, 1 end date, 2 start time, 3 end time, 11 time zone.
		@Override public void onClick(View v)
        {
			scrollToStartView(v);
        	CalEventEdit.this.showDialog(0);
        }
        
    };
    
    /*
     * Click on the Event End Date View to show the End Date dialog
     */
    private View.OnClickListener evTapEventEndDate = new View.OnClickListener() {

		@Override public void onClick(View v)
 		{
			scrollToStartView(v);
         	CalEventEdit.this.showDialog(1);
        }
        
    };
    
    /*
     * Click on the Event Start Time View to show the Start Time dialog
     */
    private View.OnClickListener evTapEventStartTime = new View.OnClickListener() {

		@Override public void onClick(View v)
        {
			scrollToStartView(v);
        	CalEventEdit.this.showDialog(2);
        }
        
    };
    
    /*
     * Click on the Event End Time View to show the End Time dialog
     */
    private View.OnClickListener evTapEventEndTime = new View.OnClickListener() {

		@Override public void onClick(View v)
        {
			scrollToStartView(v);
        	CalEventEdit.this.showDialog(3);
        }
        
    };
    
    /*
     * Click on the TimeZone View to select Time Zone
     */
    private View.OnClickListener evTapEventTimeZone = new View.OnClickListener() {

		@Override public void onClick(View v)
        {
			scrollToStartView(v);
        	CalEventEdit.this.showDialog(11);
        }
        
    };


}
