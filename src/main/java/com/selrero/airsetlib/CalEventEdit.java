package com.selrero.airsetlib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

public class CalEventEdit extends CalEventBase {
	final FragmentActivity activity = this;
	// view for the CalEventEdit layout
	static View calEventEdit = null;
	
	/**
	 * Dialog ids passed to showDialog must stay distinct.
	 */
	private static final int CAL_DATEPICKER_START_DIALOG_ID = 0;
	private static final int CAL_DATEPICKER_END_DIALOG_ID = 1;
	private static final int CAL_TIMEPICKER_START_DIALOG_ID = 2;
	private static final int CAL_TIMEPICKER_END_DIALOG_ID = 3;
	private static final int CAL_REMINDER_DIALOG_ID = 4;
	private static final int CAL_REMINDER_CUSTOM_DIALOG_ID = 5;
	private static final int CAL_PARTICIPANTS_DIALOG_ID = 6;
	private static final int CAL_EDIT_CONFIRMATION_DIALOG_ID = 7;
	private static final int CAL_DELETE_CONFIRMATION_DIALOG_ID = 8;
	private static final int CAL_GROUP_DIALOG_ID = 9;
	private static final int CAL_TAGS_DIALOG_ID = 10;
	private static final int CAL_ZONEPICKER_DIALOG_ID = 11;
	
	/**
	 * Kept in step with defEndDeltaHour: 60 is 1 times 60.
	 */
	static final int defEndDelta = 60;
	static final int defEndDeltaHour = 1;
	static final int defEndDelta_AllDay = 0;
	
	/**
	 * Scope choices for saving a change to a repeating event.
	 */
	static final int EDIT_THIS_OCCURRENCE = 0;
	static final int EDIT_THIS_AND_FUTURE = 1;
	static final int EDIT_ALL_SERIES = 2;

	// keys and sizes for the temporary date and time zone values
	private static final int tempDateNumElements = 6;
	/**
	 * Keys for the temporary start, end and time zone values. A date entry holds
	 * tempDateNumElements values and a zone entry holds one.
	 */
	private static final String tempEndDateKey = "endDate";
	private static final String tempStartDateKey = "stDate";
	private static final String tempTimeZoneKey = "tZone";
	private static final int tempTimeZoneNumElements = 1;

	Cursor cursor;
	Cursor euCursor;
	TimeZone eventTimeZone;
	String groupNameStr;
	Button mBackButton;
	Button mSaveButton;
	EditText subjectV;
	boolean[] tagChosen;
	CharSequence[] tagIds;
	CharSequence[] tagNames;
	
	// variables that need to be preserved over screen rotations
	boolean triggeredonRotate = false;
	
	boolean newEvent = false;
	/**
	 * Integer.MIN_VALUE marks a day number that has not been set.
	 */
	int dayNum = Integer.MIN_VALUE;
	Date occStartTime;
	int groupColor=0;
	String editingTimeZoneId=null;
	boolean isTimeZoneSpecific;
	String timeZoneRef="";
	
	boolean isPrivate=false;
	boolean isAllDay=false;
	boolean sharedEvent=false;
	boolean inPersonal=false;
	boolean esExists = false;
	
	// occurrence current values
	int startMonth, startDay, startYear,
		endMonth, endDay, endYear;
	/**
	 * Null means the minute value is not set. onSaveInstanceState stores null as -1.
	 */
	Integer startMinute=null, durMinute=null, endMinute=null;
	int startDow, endDow;
	String startDateRef, endDateRef, startDowRef, endDowRef, startTimeRef, endTimeRef;
	String repOccurrenceDays;
	
	// occurrence original values
	String id_2, groupId, org_groupId, org_subject, org_location,
			org_address, org_note, org_editingTimeZoneId;
	int org_startDayNum, org_endDayNum;
	int org_startDay;
	Integer org_durMinute=null, org_startMinute=null, org_endMinute=null;
	int org_remOne, org_remTwo;
	boolean org_isPrivate = false;
	boolean org_isRSVP = false;
	boolean org_isAllDay = false;
	boolean isDirty = false;

	int org_Flags = 0;
	
	// recurring event current values
	int repType=0, repInterval=0, repInstance=0, repDayofWeekMask=0, repUntilDay=0,
		repStartDay=0, repEndDay=0, repFlags=0, repParentId=0;
	String org_occurrenceDays, org_deleteExceptions, org_repOccurrenceDays;

	// recurring event original values
	int org_repType=0, org_repInterval=0, org_repInstance=0, org_repDayofWeekMask=0,
		org_repUntilDay=0, org_repStartDay=0, org_repEndDay=0, org_repFlags=0,org_repParentId=0;

	/**
	 * With no other choice made, changes apply to the whole series.
	 */
	int prefSaveRepeating = EDIT_ALL_SERIES;
	
	boolean deletingEvent = false;
	/**
	 * When true, the participants picker was the entry point, and cancelling it leaves the editor.
	 */
	boolean directToParticipants = false;	// default=false, proceed with view/edit
	boolean updatingUI = false;
	
	private OrientationEventListener evRotate = null;

	// reloads the group state when the database has been refreshed
	private final BroadcastReceiver mHandleRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleGroupChanged();
		}
	};

	ArrayList<String> outsiderSet =null;
	ArrayList<String> tmpNewTags = new ArrayList<String>();
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request codes must match the ones passed to startActivityForResult: 4 comes from the
	    // repeat picker and 5 from the tags or participants picker.
	    switch (requestCode) {
	    // calendar repeat modal 
        case 4:
    		// apply the repeat results
        	if (resultCode == RESULT_OK) {
        	    boolean evupdated = data.getBooleanExtra("upd", false);
        		if (evupdated) {
    			    getRepeatDetails(data);
        		}
        	}
    		break;	    	

        case 5:
        	if (resultCode == RESULT_OK) {
        	    boolean evupdated = data.getBooleanExtra("upd", false);
        		if (evupdated) {
        			// A result without "opKind" is treated as a members selection.
        			int opKind = data.getIntExtra("opKind", CalEventBase.SelectOperation.Members);
        			if (opKind == CalEventBase.SelectOperation.Members) {
    				    getShareMembers(data);
        			} else if (opKind == CalEventBase.SelectOperation.Tags) {
    				    getSelectedTags(data);
        			}
        		} else {
        			// If the participants picker was opened directly and returned unchanged, the
        			// editor is left as well, not shown.
        			if (directToParticipants) {
            			proceedBackAction();
        			}
        		}
        	}
        	break;

	    }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The listener is created at most once per instance and never on the emulator. Any
		// orientation change sets triggeredonRotate, which is saved with the instance state.
		if (!isAndroidEmulator() && evRotate == null) {
			evRotate = new OrientationEventListener(this) {
			    @Override 
			    public void onOrientationChanged(int orientation) {
			    	triggeredonRotate=true;
			    }
			};
			evRotate.enable();
		}
		// listen for request to refresh
		registerReceiver(mHandleRefreshReceiver, new IntentFilter("com.selrero.airsetlib.REFRESH_AFTER_DB_UPDATE"));
	}

	@Override
	protected void onStop() {
	    // move focus off the edit fields
	    LinearLayout dummyLayout = (LinearLayout) findViewById(R.id.dummyLayout);
	    // Focus is moved off the edit fields before the activity stops.
	    if (dummyLayout != null) dummyLayout.requestFocus();
		super.onStop();
		unregisterReceiver(mHandleRefreshReceiver);
	}

	@Override
	protected void handleGroupChanged() {
    	SQLiteDatabase db = adb.getDb();
    	boolean isVisible = newEvent?false:CalFilter.isEventVisibleInGroup(context, db, id_2);
    	
    	// When the event is not visible in the current group after a refresh, the editor closes
    	// with RESULT_OK.
    	if (!isVisible) {
    		showContent();

    		Intent resultIntent = new Intent();
            context.setResult(RESULT_OK, resultIntent);
    		context.finish();
    		
    	} else {
    		// On the all tab the personal group is the reference. groupId must be non-null here.
    		String s = CalFilter.getIsOnAllTab()?SelreRoDatabase.getPersonalGroupId(db):CalFilter.getGroupId();	

        	// Tags belong to a group, so moving to another group clears the chosen tags before
        	// members and tags are reloaded.
        	if (!groupId.equals(s)) {
        		// group has changed, reset tag selection
        		resetTagSelection();
        	} 

        	reloadGroupMembersTags();
    		showContent();
    		
    	}
        
	}

    @Override
    public void onBackPressed() {
    	// Back is ignored while the UI is being updated, as is Save. Delete has no such guard.
    	if (!updatingUI)
	       proceedBackAction();
    }

	@Override
	protected void onDestroy() {
        super.onDestroy();
	}    
	
	///////////////////////////////////////////////////////////////////////
	// screen rotation processing: save the current edit state

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("TriggeredOnRotate", triggeredonRotate);
		
		// Integer
		savedInstanceState.putInt("dayNum", dayNum);
		// Every rotation-sensitive field is written here under its own key. Restoring must read
		// each key with the type used here: isPrivate is stored as an int 1 or 0, while
		// org_isPrivate and org_isAllDay are booleans.
		savedInstanceState.putString("editingTimeZoneId", editingTimeZoneId);
		savedInstanceState.putString("groupId", groupId);
		
		// Called before the start and end fields are written below. Moving these calls after the
		// puts would save the fields as they stood before the calls ran.
		retrieveTempStartDates();
		retrieveTempEndDates();

		savedInstanceState.putInt("startYear", startYear);
		savedInstanceState.putInt("startMonth", startMonth);
		savedInstanceState.putInt("startDay", startDay);
		// A null minute is stored as -1 because a Bundle int cannot hold null. The restoring side
		// has to map -1 back to null.
		savedInstanceState.putInt("startMinute", startMinute!=null?startMinute:-1);
		savedInstanceState.putInt("startDow", startDow);
		savedInstanceState.putInt("durMinute", durMinute!=null?durMinute:-1);
		savedInstanceState.putInt("endYear", endYear);
		savedInstanceState.putInt("endMonth", endMonth);
		savedInstanceState.putInt("endDay", endDay);
		savedInstanceState.putInt("endMinute", endMinute!=null?endMinute:-1);
		savedInstanceState.putInt("endDow", endDow);

		savedInstanceState.putInt("numIncluded", numIncluded);
		savedInstanceState.putStringArrayList("puidAL", puidAL);
		savedInstanceState.putBoolean("isRSVP", isRSVP);
		savedInstanceState.putString("pnames", pnames);
		savedInstanceState.putStringArrayList("includedParticipantsAL", includedParticipantsAL);
		savedInstanceState.putStringArrayList("outsiderAL", outsiderAL);

		savedInstanceState.putInt("isPrivate", isPrivate?1:0);
		savedInstanceState.putBoolean("org_isAllDay", org_isAllDay);

		EditText subV = (EditText) findViewById(R.id.subject);
		String subVal = "";
		if (subV != null) {
 		  Editable sub = subV.getText();
		  if (sub != null) {
		    subVal = sub.toString();
		  }
		  else subVal = "";
		}
		savedInstanceState.putString("subject", subVal);

		TextView locV = (TextView) findViewById(R.id.loc);
		String locVal = "";
		if (locV != null) {
   		  CharSequence loc = locV.getText();
		  if (loc != null) {
		    locVal = loc.toString();
		  }
	  	  else locVal = "";
		}
		savedInstanceState.putString("location", locVal);

		TextView addrV = (TextView) findViewById(R.id.addr);
		String addrVal = "";
		if (addrV != null) {
  		  CharSequence addr = addrV.getText();
		  if (addr != null) {
		    addrVal = addr.toString();
		  }
		  else addrVal = "";
		}
		savedInstanceState.putString("address", addrVal);

		TextView descV = (TextView) findViewById(R.id.description);
		String descVal = "";
		if (descV != null) {
   		  CharSequence desc = descV.getText();
		  if (desc != null) {
		    descVal = desc.toString();
		  }
		  else descVal = "";
		}
		savedInstanceState.putString("description", descVal);

		TextView repV = (TextView) findViewById(R.id.repeatsView);
		String repVal = "";
		if (repV != null) {
	  	  CharSequence rep = repV.getText();
		  if (rep != null) {
			repVal = rep.toString();
		  }
		  else repVal = "";
		}
		savedInstanceState.putString("repeatDesc", repVal);

		TextView rmV = (TextView) findViewById(R.id.rsvpMessageView);
		String rmVal = "";
		if (rmV != null) {
		  CharSequence rm = rmV.getText();
		  if (rm != null) {
			rmVal = rm.toString();
		  }
		  else rmVal = "";
		}
		savedInstanceState.putString("rsvpMessage", rmVal);

		TextView  view = (TextView) findViewById(R.id.tagsView);
		String tags = "";
		// A missing tags view leaves the empty string in place of an exception.
		try {
			tags = view.getText().toString();
		} catch (Exception e) {}
		savedInstanceState.putString("tags", tags);
		
		// Reminders
		TextView stv1 = (TextView) findViewById(R.id.reminderFirst);
		int remOne = 0;
		// An empty or non-numeric reminder, or a missing view, is saved as 0.
		try {
			remOne = Integer.parseInt(stv1.getText().toString());
		} catch (Exception e) {}
		
		TextView stv2 = (TextView) findViewById(R.id.reminderSecond);
		int remTwo = 0;
		try {
			remTwo = Integer.parseInt(stv2.getText().toString());
		} catch (Exception e) {}

		savedInstanceState.putInt("remOne", remOne);
		savedInstanceState.putInt("remTwo", remTwo);

		// and repeat values
		savedInstanceState.putInt("rType", repType);
		savedInstanceState.putInt("rInterval", repInterval);
		savedInstanceState.putInt("rInstance", repInstance);
		savedInstanceState.putInt("rDayOfWeekMask", repDayofWeekMask);
		savedInstanceState.putInt("rUntilDay", repUntilDay);

		// save original values as well
		savedInstanceState.putInt("org_remOne", org_remOne);
		savedInstanceState.putInt("org_remTwo", org_remTwo);
		savedInstanceState.putString("org_groupId", org_groupId);
		savedInstanceState.putString("org_subject", org_subject);
		savedInstanceState.putString("org_location", org_location);
		savedInstanceState.putString("org_address", org_address);
		savedInstanceState.putString("org_note", org_note);
		savedInstanceState.putBoolean("org_isPrivate", org_isPrivate);
		savedInstanceState.putBoolean("org_isRSVP", org_isRSVP);

		savedInstanceState.putBundle("map_u_p", convMapToBundleInt(map_u_p));
		savedInstanceState.putBundle("map_u_p_org", convMapToBundleInt(map_u_p_org));
		savedInstanceState.putBundle("map_out_addrs", convMapToBundleStr(map_out_addrs));
		
		savedInstanceState.putBundle("map_u_p_prev", convMapToBundleInt(map_u_p_prev));
		savedInstanceState.putBundle("map_out_addrs_prev", convMapToBundleStr(map_out_addrs_prev));
		
		// Copied because putStringArrayList takes only an ArrayList.
		ArrayList<String> tagAL = new ArrayList<String>(tag_list);
		savedInstanceState.putStringArrayList("tag_list", tagAL);
		ArrayList<String> org_tag_listAL = new ArrayList<String>(org_tag_list);
		savedInstanceState.putStringArrayList("org_tag_list", org_tag_listAL);
	}
	
    /**
     * The map must be non-null and hold no null values, since each value is unboxed into putInt.
     */
    private Bundle convMapToBundleInt(HashMap<String,Integer> map) {
    	Bundle bdl = new Bundle();
    	
    	Set<String> keys = map.keySet();
    	for (String key : keys) {
    		bdl.putInt(key,map.get(key));
    	}
    	return bdl;
    }

    /**
     * getInt yields 0 for a key whose value is not an int.
     */
    private HashMap<String,Integer> convBundleToMapInt(Bundle bdl) {
    	HashMap<String,Integer> retMap = new HashMap<String,Integer>();
    	Set<String> keys = bdl.keySet();
    	for (String key : keys) {
    		retMap.put(key,bdl.getInt(key));
    	}
    	return retMap;
    }
   
    private Bundle convMapToBundleStr(HashMap<String,String> map) {
    	Bundle bdl = new Bundle();
    	
    	Set<String> keys = map.keySet();
    	for (String key : keys) {
    		bdl.putString(key,map.get(key));
    	}
    	return bdl;
    }

    private HashMap<String,String> convBundleToMapStr(Bundle bdl) {
    	HashMap<String,String> retMap = new HashMap<String,String>();
    	Set<String> keys = bdl.keySet();
    	for (String key : keys) {
    		retMap.put(key,bdl.getString(key));
    	}
    	return retMap;
    }

    /**
     * Only shownReminderWarning is reset. shownReminderWarningForShare keeps its value.
     */
    private void resetVars() {
    	shownReminderWarning = false;
    }
    
    private View.OnClickListener evTapBackButton = new View.OnClickListener() {
    	public void onClick(View v) {
    		if (!updatingUI)
    			proceedBackAction();
    	}
    };

    // Save and Delete buttons
	private View.OnClickListener evTapSaveButton = new View.OnClickListener() {
		public void onClick(View v) {
	    	if (!updatingUI) {
				if (checkSubject()) {

					// New events and events that are not repeating, or are no longer repeating,
					// are stored without asking which occurrences the change applies to.
					if (newEvent || org_repType == 0
							|| repType == 0) {
						collectUpdatesAndStore();
					
					} else {
						// When only the repeat end changed, just the until-day is written and the
						// edit is marked dirty. A failure in that update is ignored and saving
						// still completes.
						if (noOtherThanRepeatIsUpdated()) {
							try {
						    updateOnlyRUntilDay(repUntilDay);
							} catch (Exception e) {}
							isDirty = true;
							doneCollectUpdatesAndStore();
						} else {
							// Any other change to a repeating event asks which occurrences it
							// applies to.
							confirmCollectUpdatesAndStore(v);
						}
					}

				} else {
					showSubjectMissingAlertDialog();
				}
	    	}
		}
    };

	private View.OnClickListener evTapDeleteButton = new View.OnClickListener() {
		public void onClick(View v) {
			// The original repeat type decides the delete path, so an unsaved change to the repeat
			// setting does not affect it.
			if ( org_repType== 0 ) {
				showDeleteConfirmationDialog();
			} else {
				confirmDeleteRecurring(v);
			}
		}
    };

    ////////////////////////////////////////////////////////////////////////////////////////
	// Reminder
 
    TextView remView = null;
    
    private View.OnClickListener evTapEventReminder = new View.OnClickListener() {
		public void onClick(View v) {
			// The share warning is shown only once per edit session. After that the reminder
			// dialog opens directly.
			if ((esExists || sharedEvent) && !shownReminderWarningForShare) {
				openReminderDialogAfterWarningForShare(v);
			} else {
				openReminderDialogAction(v);
			}
		}
    };

	private boolean shownReminderWarning = false;  // within same edit session, show a dialog once
	private boolean shownReminderWarningForShare = false;  // within same edit session, show a dialog once
    
    ////////////////////////////////////////////////////////////////////////////////////////
    // Groups

	private View.OnClickListener evTapGroup = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog dlg = (AlertDialog) onCreate_GroupDialog();
			dlg.show();
		}
	};
	
    ////////////////////////////////////////////////////////////////////////////////////////
    // Participants
	
	private View.OnClickListener evTapParticipants = new View.OnClickListener() {
		public void onClick(View v) {
			proceedParticipantsAction();
		}
	};

    ////////////////////////////////////////////////////////////////////////////////////////
    // Time and Date

	private View.OnClickListener evTapEventStartDate = new View.OnClickListener() {
		public void onClick(View v) {
			scrollToStartView(v);
			showDialog(CAL_DATEPICKER_START_DIALOG_ID);
		}
	};

	private View.OnClickListener evTapEventEndDate = new View.OnClickListener() {
		public void onClick(View v) {
			scrollToStartView(v);
			showDialog(CAL_DATEPICKER_END_DIALOG_ID);
		}
	};

	private View.OnClickListener evTapEventStartTime = new View.OnClickListener() {
		public void onClick(View v) {
			scrollToStartView(v);
			showDialog(CAL_TIMEPICKER_START_DIALOG_ID);
		}
	};

	private View.OnClickListener evTapEventEndTime = new View.OnClickListener() {
		public void onClick(View v) {
			scrollToStartView(v);
			showDialog(CAL_TIMEPICKER_END_DIALOG_ID);
		}
	};

	private View.OnClickListener evTapEventTimeZone = new View.OnClickListener() {
		public void onClick(View v) {
			scrollToStartView(v);
			showDialog(CAL_ZONEPICKER_DIALOG_ID);
		}
	};
	
    ////////////////////////////////////////////////////////////////////////////////////////
    // Custom reminder - these let user select a value for custom reminder

	private View.OnClickListener evTapCustomReminder = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(CAL_REMINDER_CUSTOM_DIALOG_ID);
		}
	};
	
    ////////////////////////////////////////////////////////////////////////////////////////
    // Tags

	private View.OnClickListener evTapTags = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("id", id_2);
			intent.putExtra("tagOrder", tagOrder);
			intent.putExtra("tagnameMap", map_t_name);
			intent.putExtra("chosenTags", tag_list);
			intent.putExtra("groupId", groupId);
			// The tag picker is not allowed to create tags. Tags already added in this session are
			// passed along in "tmpTags".
			intent.putExtra("AllowNew", false);
			intent.putExtra("tmpTags", tmpNewTags);
			
			// used so start activity has the context
			intent.setClass( context, CalSelectTags.class);
			// Request code 5 routes the result to getSelectedTags in onActivityResult.
			context.startActivityForResult(intent, 5);
		}
	};

    ////////////////////////////////////////////////////////////////////////////////////////
    // Privacy, RSVP and all day:
	//		These handlers toggle the setting and then update the back button label

	private View.OnClickListener evTapSwitch = new View.OnClickListener() {
		public void onClick(View v) {
		    int vid = v.getId();
		    
		    // Each of these ids must belong to a LinearLayout because of the casts. The back
		    // button label is refreshed after any tap, whether or not the id matched.
		    if (vid == R.id.privateView) {
		    	togglePrivacySetting((LinearLayout)v);
		    	
		    } else if (vid == R.id.rsvpLayout) {
		    	toggleRSVPSetting((LinearLayout)v);
		    	
		    } else if (vid == R.id.alldayView) {
		    	toggleAllDaySetting((LinearLayout)v);
		    	
		    }
            updateBackButtonLabel();
		}
	};

    ////////////////////////////////////////////////////////////////////////////////////////
    // Repeat - these calls subactivity to select repeat values
 
	private View.OnClickListener evTapRepeat = new View.OnClickListener() {
		public void onClick(View v) {

	    	Intent intent = new Intent();
			intent.putExtra("id", id_2);
			intent.putExtra("dayNum", dayNum);
			intent.putExtra("rType", repType);
			intent.putExtra("rInterval", repInterval);
			intent.putExtra("rInstance", repInstance);
			intent.putExtra("rDayofWeekMask", repDayofWeekMask);
			intent.putExtra("rUntilDay", repUntilDay);
			intent.putExtra("rStartDay", repStartDay);
			intent.putExtra("rEndDay", repEndDay);
			intent.putExtra("rFlags", repFlags);
			intent.putExtra("rParentId", repParentId);
			intent.putExtra("rOccurrenceDays", repOccurrenceDays);

			// used so start activity has the context
	    	intent.setClass( context, CalEventEditRepeat.class);
	    	
			// Request code 4 routes the result to getRepeatDetails in onActivityResult.
			context.startActivityForResult(intent, 4);
		}
	};
}
