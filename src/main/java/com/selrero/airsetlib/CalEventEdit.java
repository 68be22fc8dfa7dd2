package com.selrero.airsetlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selrero.lib.json.JSONException;
import com.selrero.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

/**
 * CalEventEdit is the screen that enables editing a calendar event.
 *
 * Edit screen for a calendar event. The org_ fields snapshot the values as loaded, so they can be
 * told apart from the edited working fields.
 *
 * Edit screen for a single calendar event. The rep* fields hold the repeat rule as edited, and the
 * org_* fields keep the loaded values so that noOtherThanRepeatIsUpdated() can tell which parts
 * changed.
 */
public class CalEventEdit extends CalEventBase {
	/**
	 * Kept as a FragmentActivity reference so the zone picker fragment can be shown through
	 * getSupportFragmentManager from inside listeners.
	 */
	final FragmentActivity activity = this;
	// view for the CalEventEdit layout
	static View calEventEdit = null;
	
	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog once for its id, and
	 * onPrepareDialog refreshes it before every showing. ExtTimePickerDialog treats id 2 as the
	 * start-time picker.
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
	
	static final int defEndDelta = 60;
	static final int defEndDeltaHour = 1;
	static final int defEndDelta_AllDay = 0;
	
	/**
	 * Values of prefSaveRepeating. They match the item positions of the repeat confirmation
	 * dialog, which adds an offset when it shows a shortened list.
	 */
	static final int EDIT_THIS_OCCURRENCE = 0;
	static final int EDIT_THIS_AND_FUTURE = 1;
	static final int EDIT_ALL_SERIES = 2;

	// keys and sizes for the temporary date and time zone values
	private static final int tempDateNumElements = 6;
	/**
	 * Each date array holds six ints in the order year, 0-based month, day, minute of day, day of
	 * week and duration, with Integer.MIN_VALUE standing for a null minute or duration. The
	 * time-zone array holds one id.
	 */
	private static final String tempEndDateKey = "endDate";
	private static final String tempStartDateKey = "stDate";
	private static final String tempTimeZoneKey = "tZone";
	private static final int tempTimeZoneNumElements = 1;

	/**
	 * Opened in onCreate and reloadGroupMembersTags for an existing event; closeCursors closes and
	 * clears both once the form is filled. Both stay null for a new event.
	 */
	Cursor cursor;
	Cursor euCursor;
	/**
	 * Zone of the event row, or the viewing zone for a new event; while it is null the time-zone
	 * row stays hidden.
	 */
	TimeZone eventTimeZone;
	String groupNameStr;
	Button mBackButton;
	Button mSaveButton;
	EditText subjectV;
	/**
	 * Parallel arrays indexed like tagOrder, built by onCreate_TagsDialog and read by its buttons
	 * and by onPrepareDialog.
	 */
	boolean[] tagChosen;
	CharSequence[] tagIds;
	CharSequence[] tagNames;
	
	// variables that need to be preserved over screen rotations
	boolean triggeredonRotate = false;
	
	boolean newEvent = false;
	/**
	 * Integer.MIN_VALUE marks that no day has been read yet; confirmDayNum loads it from the
	 * intent only in that case.
	 */
	int dayNum = Integer.MIN_VALUE;
	Date occStartTime;
	int groupColor=0;
	/**
	 * Null until collectEventInformation sets it from the chosen zone; all day and minute fields
	 * on screen are in this zone.
	 */
	String editingTimeZoneId=null;
	/**
	 * When true the save converts times into eventTimeZone, otherwise into the database's data
	 * time zone.
	 */
	boolean isTimeZoneSpecific;
	String timeZoneRef="";
	
	boolean isPrivate=false;
	boolean isAllDay=false;
	boolean sharedEvent=false;
	boolean inPersonal=false;
	/**
	 * True when an event-share row exists for this event in the filter group; reminders are then
	 * read from and written to that share row instead of the event row.
	 */
	boolean esExists = false;
	
	// occurrence current values
	int startMonth, startDay, startYear,
		endMonth, endDay, endYear;
	/**
	 * A null startMinute means an all-day event. updateEndTime and the save keep durMinute as
	 * endMinute minus startMinute within their days, so 23:30 to 00:30 on the next day gives -1380
	 * with the day change carried by endDay; for all-day rows it is the day span in minutes.
	 */
	Integer startMinute=null, durMinute=null, endMinute=null;
	int startDow, endDow;
	String startDateRef, endDateRef, startDowRef, endDowRef, startTimeRef, endTimeRef;
	String repOccurrenceDays;
	
	// occurrence original values
	String eventId, groupId, org_groupId, org_subject, org_location,
			org_address, org_note, org_editingTimeZoneId;
	/**
	 * org_startDayNum and org_endDayNum are the occurrence days as first displayed in the editing
	 * zone; org_startDay is the row's own StartDay column, which differs from the displayed day
	 * when the row repeats.
	 */
	int org_startDayNum, org_endDayNum;
	int org_startDay;
	Integer org_durMinute=null, org_startMinute=null, org_endMinute=null;
	int org_remOne, org_remTwo;
	boolean org_isPrivate = false;
	boolean org_isRSVP = false;
	boolean org_isAllDay = false;
	/**
	 * Set by updateAndStoreAction as it compares working values with the org_ snapshot;
	 * finishingUpSaveButtonClick returns change details only when it is true.
	 */
	boolean isDirty = false;

	int org_Flags = 0;
	
	// recurring event current values
	int repType=0, repInterval=0, repInstance=0, repDayofWeekMask=0, repUntilDay=0,
		repStartDay=0, repEndDay=0, repFlags=0, repParentId=0;
	/**
	 * org_occurrenceDays is a comma-separated list of day numbers; org_deleteExceptions is a list
	 * joined with "/" to which fixOccurrenceDays appends.
	 */
	String org_occurrenceDays, org_deleteExceptions, org_repOccurrenceDays;

	// recurring event original values
	int org_repType=0, org_repInterval=0, org_repInstance=0, org_repDayofWeekMask=0,
		org_repUntilDay=0, org_repStartDay=0, org_repEndDay=0, org_repFlags=0,org_repParentId=0;

	/**
	 * Stays EDIT_ALL_SERIES for new and non-repeating events; the confirmation dialog overwrites
	 * it before a save or delete of a repeating event.
	 */
	int prefSaveRepeating = EDIT_ALL_SERIES;
	
	/**
	 * Set by deleteEvent so that updateAndStoreAction first restores the loaded values and leaves
	 * the current filter group out of the shared group list.
	 */
	boolean deletingEvent = false;
	boolean directToParticipants = false;	// default=false, proceed with view/edit
	/**
	 * True while onCreate builds the form; the back and save handlers do nothing while it is set.
	 */
	boolean updatingUI = false;
	
	/**
	 * Created in onStart and dropped in onStop, so each visible period gets a fresh listener.
	 */
	private OrientationEventListener evRotate = null;

	// reloads the group state when the database has been refreshed
	private final BroadcastReceiver mHandleRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Triggered by the REFRESH_AFTER_DB_UPDATE broadcast registered in onStart;
			// handleGroupChanged then closes or reloads the editor.
			handleGroupChanged();
		}
	};

	/**
	 * Email addresses of non-member participants, exchanged with the member selector.
	 */
	ArrayList<String> outsiderSet =null;
	/**
	 * Names of tags created in the tag selector but not yet stored; they are shown after the
	 * stored tag names and sent back to the selector on its next start.
	 */
	ArrayList<String> tmpNewTags = new ArrayList<String>();
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request code 4 comes from the repeat editor started in evTapRepeat; code 5 is shared by
	    // the tag and member selectors, which are told apart by the opKind extra.
	    switch (requestCode) {
	    // calendar repeat modal 
        case 4:
    		// apply the repeat results
        	if (resultCode == RESULT_OK) {
        	    // The sub-activity sets "upd" only when its values changed; otherwise the edit
        	    // state is left as it was.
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
        			int opKind = data.getIntExtra("opKind", CalEventBase.SelectOperation.Members);
        			if (opKind == CalEventBase.SelectOperation.Members) {
    				    getShareMembers(data);
        			} else if (opKind == CalEventBase.SelectOperation.Tags) {
    				    getSelectedTags(data);
        			}
        		} else {
        			// When the editor was opened only to reach the participants list, leaving that
        			// list without changes also closes the editor.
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
		// The listener is created on each start after a stop and never on the emulator. Any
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
	    if (dummyLayout != null) dummyLayout.requestFocus();
		super.onStop();
		// Unregistering here pairs with the registration in onStart, so the receiver is live only
		// between start and stop.
		unregisterReceiver(mHandleRefreshReceiver);
		if (evRotate != null) {
			evRotate.disable();
			evRotate = null;
		}
	}

	@Override
	protected void handleGroupChanged() {
    	SQLiteDatabase db = adb.getDb();
    	// A new event has no row to look up and counts as not visible, so a refresh broadcast
    	// closes its editor with RESULT_OK.
    	boolean isVisible = newEvent?false:CalFilter.isEventVisibleInGroup(context, db, eventId);
    	
    	if (!isVisible) {
    		showContent();

    		Intent resultIntent = new Intent();
            context.setResult(RESULT_OK, resultIntent);
    		context.finish();
    		
    	} else {
    		// The target group is the personal group on the All tab and the filter group
    		// otherwise; when it differs from the event's group the tag choice no longer applies
    		// and is cleared.
    		String s = CalFilter.getIsOnAllTab()?SelreRoDatabase.getPersonalGroupId(db):CalFilter.getGroupId();	

        	if (!groupId.equals(s)) {
        		// group has changed, reset tag selection
        		resetTagSelection();
        	} 

        	// Reloads dates, members and tags from the database before the screen is shown again.
        	reloadGroupMembersTags();
    		showContent();
    		
    	}
        
	}

    @Override
    public void onBackPressed() {
    	// Ignored while onCreate is still filling the form, so a back press cannot finish a
    	// half-built editor.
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
		// Read back in onCreate; when true, almost every field below is restored from this bundle
		// instead of the database.
		savedInstanceState.putBoolean("TriggeredOnRotate", triggeredonRotate);
		
		// Integer
		savedInstanceState.putInt("dayNum", dayNum);
		savedInstanceState.putString("editingTimeZoneId", editingTimeZoneId);
		savedInstanceState.putString("groupId", groupId);
		
		// Date and time pickers write into the intent extras, so these calls copy the latest
		// values into the fields before they are saved.
		retrieveTempStartDates();
		retrieveTempEndDates();

		savedInstanceState.putInt("startYear", startYear);
		savedInstanceState.putInt("startMonth", startMonth);
		savedInstanceState.putInt("startDay", startDay);
		// A Bundle cannot hold a null int, so a null minute or duration is saved as -1 and
		// onCreate turns any negative value back into null.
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

		// Stored as 1 or 0 because onCreate reads it with getInt and tests priv > 0.
		savedInstanceState.putInt("isPrivate", isPrivate?1:0);
		savedInstanceState.putBoolean("org_isAllDay", org_isAllDay);

		// Each text field is read defensively: a missing view or null text saves an empty string.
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
		// A missing tags view throws here and leaves the saved text empty.
		try {
			tags = view.getText().toString();
		} catch (Exception e) {}
		savedInstanceState.putString("tags", tags);
		
		// Reminders
		TextView stv1 = (TextView) findViewById(R.id.reminderFirst);
		int remOne = 0;
		try {
			// Reminder minutes come from the hidden reminderFirst and reminderSecond views that
			// addMinuteReminder fills; non-numeric text leaves 0.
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
		// Only the repeat fields that getRepeatDetails changes are saved; onCreate re-reads the
		// others from the row through getRecurrenceRef.
		savedInstanceState.putInt("rInterval", repInterval);
		savedInstanceState.putInt("rInstance", repInstance);
		savedInstanceState.putInt("rDayOfWeekMask", repDayofWeekMask);
		savedInstanceState.putInt("rUntilDay", repUntilDay);

		// save original values as well
		savedInstanceState.putInt("org_remOne", org_remOne);
		// On rotation onCreate restores the org_ snapshot from these keys rather than from the
		// values it has just loaded, which at that point hold the user's edits.
		savedInstanceState.putInt("org_remTwo", org_remTwo);
		savedInstanceState.putString("org_groupId", org_groupId);
		savedInstanceState.putString("org_subject", org_subject);
		savedInstanceState.putString("org_location", org_location);
		savedInstanceState.putString("org_address", org_address);
		savedInstanceState.putString("org_note", org_note);
		savedInstanceState.putBoolean("org_isPrivate", org_isPrivate);
		savedInstanceState.putBoolean("org_isRSVP", org_isRSVP);

		// Participant maps are flattened into nested Bundles keyed by user id; convBundleToMapInt
		// and convBundleToMapStr rebuild them in onCreate.
		savedInstanceState.putBundle("map_u_p", convMapToBundleInt(map_u_p));
		savedInstanceState.putBundle("map_u_p_org", convMapToBundleInt(map_u_p_org));
		savedInstanceState.putBundle("map_out_addrs", convMapToBundleStr(map_out_addrs));
		
		savedInstanceState.putBundle("map_u_p_prev", convMapToBundleInt(map_u_p_prev));
		savedInstanceState.putBundle("map_out_addrs_prev", convMapToBundleStr(map_out_addrs_prev));
		
		// Tag sets are copied into ArrayLists because a Bundle stores string lists, not sets;
		// onCreate wraps them in HashSets again.
		ArrayList<String> tagAL = new ArrayList<String>(tag_list);
		savedInstanceState.putStringArrayList("tag_list", tagAL);
		ArrayList<String> org_tag_listAL = new ArrayList<String>(org_tag_list);
		savedInstanceState.putStringArrayList("org_tag_list", org_tag_listAL);
	}
	
    /**
     * One int entry per map key; every value must be non-null because putInt unboxes it.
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
     * Inverse of convMapToBundleInt: every key in the bundle becomes a map entry read with getInt.
     */
    private HashMap<String,Integer> convBundleToMapInt(Bundle bdl) {
    	HashMap<String,Integer> retMap = new HashMap<String,Integer>();
    	Set<String> keys = bdl.keySet();
    	for (String key : keys) {
    		retMap.put(key,bdl.getInt(key));
    	}
    	return retMap;
    }
   
    /**
     * Same as the int version for string values.
     */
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
     * Clears the once-per-session flag for the participants warning; the shared-group warning flag
     * keeps its field default.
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
				// The subject is the one required field; saving without it only shows an alert.
				if (checkSubject()) {

					// New and non-repeating events, and events whose repeat has just been removed,
					// are saved at once with prefSaveRepeating left at EDIT_ALL_SERIES.
					if (newEvent || org_repType == 0
							|| repType == 0) {
						collectUpdatesAndStore();
					
					} else {
						// If the only change is the until day of an otherwise identical rule, the
						// rule is updated in place without asking for a scope.
						if (noOtherThanRepeatIsUpdated()) {
							try {
						    updateOnlyRUntilDay(repUntilDay);
							} catch (Exception e) {}
							// Forced true so the result intent reports the change even though
							// updateAndStoreAction was not run.
							isDirty = true;
							doneCollectUpdatesAndStore();
						} else {
							// Otherwise dialog 7 asks which occurrences to save, and the choice
							// triggers collectUpdatesAndStore.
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
			// Uses the repeat type as loaded, so an event loaded as a series gets the scope dialog
			// even if its rule was edited away.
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
			// When the reminder applies to a shared copy, a warning naming the current group comes
			// first; openReminderDialogAction sets the flag, so that warning appears once per edit
			// session.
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
			// Built directly rather than through showDialog, so the group list is rebuilt on every
			// tap.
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
			// Each picker opens with focus moved to the dummy layout and the form scrolled to the
			// top.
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
			// onCreate_ZonePickerDialog shows a fragment and returns null, so showDialog caches
			// nothing for this id and each tap builds a new picker.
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
			// The selector receives the current selection and the pending new tags and is not
			// allowed to create tags (AllowNew false); its result returns under request code 5
			// with opKind Tags.
			Intent intent = new Intent();
			intent.putExtra("id", eventId);
			intent.putExtra("tagOrder", tagOrder);
			intent.putExtra("tagnameMap", map_t_name);
			intent.putExtra("chosenTags", tag_list);
			intent.putExtra("groupId", groupId);
			intent.putExtra("AllowNew", false);
			intent.putExtra("tmpTags", tmpNewTags);
			
			// used so start activity has the context
			intent.setClass( context, CalSelectTags.class);
			context.startActivityForResult(intent, 5);
		}
	};

    ////////////////////////////////////////////////////////////////////////////////////////
    // Privacy, RSVP and all day:
	//		These handlers toggle the setting and then update the back button label

	private View.OnClickListener evTapSwitch = new View.OnClickListener() {
		public void onClick(View v) {
		    // Dispatches on the tapped row's id; any of the three toggles relabels the back button
		    // as Cancel.
		    int vid = v.getId();
		    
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
			// The rule starts on the start date shown; a series left on its day keeps its first day.
			int startDayNum = CalUtils.getDayNum(startYear, startMonth, startDay);
			// Example: a series with StartDay 1000 shown on its occurrence 1014; if the start date
			// still reads 1014 the editor is given 1000, if the user moved it to 1015 it is given
			// 1015.
			repStartDay = (repType > 0 && startDayNum == org_startDayNum) ? org_startDay : startDayNum;
			intent.putExtra("id", eventId);
			// The dayNum extra carries the displayed start day even when rStartDay carries the
			// series start.
			intent.putExtra("dayNum", startDayNum);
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
	    	
			// The result comes back under request code 4 and is applied by getRepeatDetails.
			context.startActivityForResult(intent, 4);
		}
	};

    @Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		resetVars();
				
		// If we're rotating, let's keep fields the way they were
		boolean triggeredOnRotate = false;
		// The flag saved in onSaveInstanceState tells a rotation apart from a fresh start.
		if( savedInstanceState != null )
			triggeredOnRotate = savedInstanceState.getBoolean("TriggeredOnRotate",false);
		
		// Blocks the back and save handlers until the form is complete at the end of this method.
		updatingUI = true;

		// The content view is a static field shared by instances; an existing one is detached from
		// its previous parent first, since a view that still has a parent cannot be set as content
		// again.
		if( calEventEdit == null )
		{
			if(inflater == null)
				inflater = getLayoutInflater();

			calEventEdit = inflater.inflate(R.layout.cal_event_edit, null);
			calEventEdit.setOnTouchListener(evTouchScreen);
		}
		else {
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
			// Buttons are looked up and bound once per activity instance.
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
		// The launching intent must carry extras; "id" is the event id, or CalEvent.NULL_ID for a
		// new event.
		eventId = b.getString("id");

		// On rotation the saved day replaces the intent's day.
		dayNum = (triggeredOnRotate)?savedInstanceState.getInt("dayNum"):b.getInt("dayNum");

    	// The occurrence start arrives as epoch milliseconds in a string.
    	String ost = b.getString("occStartTime");
       	if( Var.notEmpty(ost) )
		{
    		Long ostTimeStamp = Long.valueOf(ost);
    		occStartTime = new Date(ostTimeStamp.longValue());
		}
    	
		// Handle setting default group for new event
		String gId = null;
		if (eventId.equals(CalEvent.NULL_ID))
		{
			// This is a new event
			newEvent = true;
			gId = CalFilter.getGroupId();
		}
		
		// Set when the caller wants the participants selector opened straight away, which happens
		// at the end of this method.
		directToParticipants = b.getBoolean("directToParticipants", false);
		
		if (triggeredOnRotate) {
			editingTimeZoneId = savedInstanceState.getString("editingTimeZoneId");
		} else {
			String overrideViewingTimeZone = b.getString("viewingTimeZoneId");
			if (Var.notEmpty(overrideViewingTimeZone)) {
				// TimeZone.getTimeZone returns GMT for an unknown id, so editingTimeZoneId then
				// becomes "GMT".
				TimeZone viewingTimeZone = TimeZone.getTimeZone(overrideViewingTimeZone);
				editingTimeZoneId = viewingTimeZone.getID();
			}
		}

		confirmDatabase();
		
		try
		{
			if (!newEvent)
			{
	        	cursor = CalEvent.getEventCursor(db, eventId);
	        	euCursor = CalEvent.getEventUserCursorByEventId(db, eventId);
			}
			
			myUserId = SelreRoDatabase.getUserId(db);
			
			// With a null cursor collectEventInformation fills defaults for a new event; either
			// way it also snapshots the org_ date fields.
			collectEventInformation(cursor);
			
			// Restore the dates and times saved before rotation
			if (triggeredOnRotate)
			{
				startYear = savedInstanceState.getInt("startYear");
				startMonth = savedInstanceState.getInt("startMonth");
				startDay = savedInstanceState.getInt("startDay");
				int startMinuteInt = savedInstanceState.getInt("startMinute");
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
				// Writing the restored values back to the intent keeps the later retrieveTemp
				// calls from replacing them with older stored arrays.
				storeTempStartDates();
				storeTempEndDates();

				// Calendar.DAY_OF_WEEK counts Sunday as 1, hence the -1 index.
				startDowRef = CalUtils.weekdayNamesShort[startDow-1];
				startDateRef = genDateRef(startMonth, startDay, startYear, startDowRef);

				endDowRef = CalUtils.weekdayNamesShort[endDow-1];
				endDateRef = genDateRef(endMonth, endDay, endYear, endDowRef);

				if (startMinute != null) {
					startTimeRef = CalUtils.formatTime(startMinute.intValue(), this);

					endTimeRef = CalUtils.formatTime(endMinute.intValue(), this);
				} else {
					startTimeRef = null;
					endTimeRef = null;
				}
			}
			
			// If date or zone arrays are present in the intent extras, these calls load them into
			// the fields and refresh the start, end and zone texts.
			updateStartRefs();
			updateEndRefs();
			updateTimeZoneRefs();

			// Set onTouchListener on the View containing the entire event
			LinearLayout eventView = (LinearLayout)findViewById(R.id.cal_eventView);
			eventView.setOnTouchListener(evTouchScreen);
			
			// Group choice order: the saved group after rotation, else the row's GroupId, else the
			// filter group for a new event, else the personal group.
			if (triggeredOnRotate) gId = savedInstanceState.getString("groupId");
			else if (cursor != null) gId = cursor.getString(cursor.getColumnIndexOrThrow("GroupId"));
			else if (!Var.notEmpty(gId)) gId = SelreRoDatabase.getPersonalGroupId(db);
			
			// Stays true unless the group row cannot be found; reminders from the event row are
			// skipped in that case.
			boolean knowsOriginalGroup = true;
			groupId = gId;

			Cursor groupCursor = null;
			try	{
				groupCursor = SelreRoDatabase.getGroupCursor(db, groupId);
				if (groupCursor != null) {
					groupNameStr = SelreRoDatabase.getGroupNameOrAlias(db, groupCursor);
					groupColor = SelreRoDatabase.getGroupColor(groupCursor);
					
					View grpBubble = findViewById(R.id.groupcolorBubble);
					setColorBubble(grpBubble, groupColor);
				}
				else
				{
					knowsOriginalGroup = false;
				}
			} finally {
				if (groupCursor != null) {
					groupCursor.close();
				}
			}			
			
			inPersonal = groupId.equals(SelreRoDatabase.getPersonalGroupId(db));
			
			// Only users who may delete the event may move it to another group, and a new event
			// always may; the chevron marks the group row as tappable.
			boolean candeleteEvent = ((newEvent)?false
								:CalEvent.canDeleteEvent(db, eventId, myUserId) );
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
			// LightingColorFilter multiplies each colour channel by 0xAA and adds full red,
			// tinting the button background red.
			LightingColorFilter redFilter = new LightingColorFilter(0xFFAAAAAA,	0xFF0000);
			deleteButton.getBackground().setColorFilter(redFilter);
			
			// An existing event counts as shared only off the All tab, and then as
			// checkEventSharedStatus decides for the filter group.
			sharedEvent = (newEvent)?false
							:(CalFilter.getIsOnAllTab())?false
							:checkEventSharedStatus(cursor, CalFilter.getGroupId());
			int delresId;
			
			if( sharedEvent ) delresId = R.string.EventsTable_S_LABEL_REMOVE_SHARE;
			else delresId = R.string.EventsTable_S_LABEL_DELETE_EVENT;
			LinearLayout deleteButtonSection = (LinearLayout)findViewById(R.id.deleteButtonSection);
			// Hidden for new events and for users who cannot delete; for a shared event the label
			// reads as removing the share instead of deleting.
			deleteButtonSection.setVisibility(((newEvent)?View.GONE:(candeleteEvent)?View.VISIBLE:View.GONE));
			deleteButton.setText(delresId);
			deleteButton.setEnabled(candeleteEvent);
			
			
			if( sharedEvent )
				getShareDetails(cursor, groupNameStr);
			
			// Participant data is collected for the event's group, plus the filter group's members
			// when the event is shown in a different group.
			collectEventUserInformation(euCursor, eventId);
			collectGroupMemberNames(groupId);
			
			if (!newEvent && !CalFilter.getIsOnAllTab())
			{
				if (!CalFilter.getGroupId().equals(groupId))
					collectAdditionalGroupMemberNames(CalFilter.getGroupId());
			}

			// New personal events include the current user as participant
			if (newEvent && inPersonal)
				setParticipantStatus(myUserId, true);

			collectParticipantsNames();
			
			if(triggeredOnRotate)
			{
				// Saved participant state replaces what was just collected, so selections made
				// before rotation survive.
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
			// All-day is derived from the missing start-time text; org_isAllDay keeps the value
			// first loaded across rotations.
			isAllDay = Var.isEmpty(startTimeRef);
			org_isAllDay = ((triggeredOnRotate)?savedInstanceState.getBoolean("org_isAllDay"):isAllDay);
			if (Var.notEmpty(startTimeRef)) {
				startTimeV.setText(startTimeRef);
				startTimeV.setVisibility(View.VISIBLE);
				// The zone row is shown only for timed events whose zone is known.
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

			// pnames comes from collectParticipantsNames; an empty list shows the "none" label.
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
			// Null database columns become empty strings so the later equals comparisons with the
			// org_ snapshot work.
			if (locStr == null) locStr = "";
				
			String addrStr = "";
			if (triggeredOnRotate) {
				addrStr = savedInstanceState.getString("address");
			} else if (cursor != null) {
				addrStr = cursor.getString(cursor.getColumnIndexOrThrow("Address"));
			}				
			if (addrStr == null) addrStr = "";
			
				// Location and description sections are always shown here; updateAndStoreAction
				// reads their fields only while they are visible.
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
				desc.setLines(Default_Notes_Lines);
				desc.setSingleLine(false);
				desc.setGravity(Gravity.TOP);
				desc.setText(notesStr);

			String tagNames = getTagsRef(db, groupId, cursor);
			// Pending new tag names are appended after the stored names, separated by ", ".
			if (tmpNewTags != null && tmpNewTags.size() > 0) {
				for (int tidx = 0; tidx < tmpNewTags.size(); tidx++) {
					if (!Var.emptyOrNull(tagNames)) tagNames += ", ";
					else tagNames = "";
					tagNames += tmpNewTags.get(tidx);
				}
			}

			// Tag ids, used to pick the tag colour
			String tagIds = "";
			// After rotation the saved display text and tag sets replace the database values, and
			// the id list used for the colour is rebuilt in the set's iteration order.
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

			// Colour of the event's tags as seen from the filter group; the bubble shows it only
			// when it differs from the group colour.
			int tagColor = CalTab.getColor(db, CalFilter.getGroupId(), groupId, tagIds);

			// After this line tagNames is never empty, so the tags section is always filled and
			// made clickable.
			if (Var.isEmpty(tagNames)) tagNames = getString(R.string.EventsTable_S_LABEL_NONE);
			if (Var.notEmpty(tagNames)) 
			{
				LinearLayout tagsSection = (LinearLayout)findViewById(R.id.tagsUpperSection);

				View tagColorBubble = (View)tagsSection.findViewById(R.id.tagcolorBubble);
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
				// Reminders come from the event row only when its group is known and the event is
				// not shown as a share; off the All tab, a share row in the filter group then
				// overrides both values.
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
						esCursor = CalEvent.getEventShareCursorByEventIdAndGroupId(db, eventId, CalFilter.getGroupId());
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
			// Counts the reminders that are set, so m is 0, 1 or 2.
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
	       	
			// The layout may be reused from the previous editor, so its second slot is emptied first.
			((TextView)findViewById(R.id.reminderSecond)).setText("0");
			// Worked example: remOne 0 and remTwo 30 give m = 1; slot 0 shows "none" and, as
			// reminderSecond still reads "0", hides slot 1; slot 1 is then shown as "30 minutes
			// before". The save later moves 30 into the first reminder.
			if (m > 0) {
				addMinuteReminder(0, remv, remOne);
				addMinuteReminder(1, remv, remTwo);
			}
			else
			{
				// With no reminders slot 0 shows the "none" label and -1 hides slot 1.
				addMinuteReminder(0, remv, 0);
				addMinuteReminder(1, remv, -1);
			}
			
			// Recurrence
			int rType = (cursor!=null)?cursor.getInt(cursor.getColumnIndexOrThrow("RType")):0;

		    LinearLayout v = (LinearLayout)findViewById(R.id.repLayout);
			v.setOnClickListener(evTapRepeat);
			TextView t = (TextView)findViewById(R.id.repeatsView);
			t.setText((rType>0 ? getRecurrenceRef(cursor,false) : getResources().getStringArray(R.array.EventsTable_S_LABEL_REPEATS)[0]));
			if (triggeredOnRotate) {
				String repeatRef = savedInstanceState.getString("repeatDesc");
				t.setText(repeatRef);
			}
			// Restored after getRecurrenceRef, so org_rep* keep the stored rule while rep* get the
			// edits made before rotation.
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
			// The RSVP message is restored only from a rotation; a fresh start does not load one
			// from the row.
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
			
			// After a rotation the values just read are the user's edits, so the snapshot comes
			// from the bundle; on a fresh start it is the values loaded above.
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
			// Kept so occurrence and future rows inserted by the save copy the series flags.
			org_Flags = (cursor!=null)?cursor.getInt(cursor.getColumnIndexOrThrow("Flags")):0;
		}
		finally
		{
			// Both cursors are closed even if setup throws; methods that need the row later open
			// new ones.
			closeCursors();
		}
		
		// Move the focus to the dummy layout
		LinearLayout dummyLayout = (LinearLayout)findViewById(R.id.dummyLayout);
		if (dummyLayout != null) {
			dummyLayout.requestFocus();
		}
		
		if( sv != null ) sv.smoothScrollTo(0, 0);
		
		// Back and save work again from here, and a caller asking for the participants list gets
		// it only after the form is complete.
		updatingUI = false;

		// Proceed to Participants Action, if appropriate
		if (directToParticipants) proceedParticipantsAction();
	}

    /**
     * Formats the time span of a single-day row: null when untimed, one formatted time when the
     * end equals the start, otherwise "start - end", the end being Start plus EndDelta minutes.
     */
    public String getTimeRef(Cursor cursor) {
        int cStartDay           = cursor.getColumnIndexOrThrow("StartDay");
        int cEndDay             = cursor.getColumnIndexOrThrow("EndDay");
        int cStart              = cursor.getColumnIndexOrThrow("Start");
        int cEndDelta           = cursor.getColumnIndexOrThrow("EndDelta");
        int cFlags              = cursor.getColumnIndexOrThrow("Flags");
        
        int startDay            = cursor.getInt(cStartDay);
        int endDay              = startDay;
        if (!cursor.isNull(cEndDay))
            endDay              = cursor.getInt(cEndDay);
        
        Integer endMinute   = null;
        
        Integer startMinute = null;
        if (!cursor.isNull(cStart)) {
            startMinute = cursor.getInt(cStart);
            // The end defaults to the start, so a missing EndDelta yields a single time.
            endMinute   = startMinute;
        }
        
        if (!cursor.isNull(cEndDelta)) {
            Integer endDelta = cursor.getInt(cEndDelta);
            endMinute = startMinute + endDelta;
        }
        
        int days = endDay - startDay + 1;
        String timeRef = null;
        
        if (days <= 1) {
            if (startMinute != null) {
                timeRef = CalUtils.formatTime (startMinute, this);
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
     * Describes the row's repeat rule through a string-resource template and, as a side effect,
     * copies the rule into the rep* fields and snapshots it into org_rep*, so it must run before
     * the user edits the rule.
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
            // The mask also becomes the working repDayofWeekMask.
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
                    // Bit 0 maps to weekdayNames[0], which includedInMask ties to Calendar.SUNDAY.
                    // Example: mask 10 (bits 1 and 3) yields weekdayNames[1] + " and " +
                    // weekdayNames[3]; " and " goes before the highest set bit and ", " before the
                    // others.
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
        
        repType             = rType;
        repInterval         = rInterval;
        repInstance         = rInstance;
        // An absent until day becomes 0, which the rest of the class reads as a rule without end.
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
                
                // Short templates exist only for daily rules and for weekly rules with interval 1.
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
            // A GMT calendar makes the month and day read from a day number independent of the
            // device zone.
            java.util.Calendar gmtC   = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));

            gmtC.setTime    (CalUtils.fromDayNumber (startDay));
            String nDate    = CalUtils.getMonthShortDateYear(gmtC);
            String nMonth   = CalUtils.monthNames[gmtC.get (java.util.Calendar.MONTH)];
            String nDOM     = CalUtils.daysOfMonth[gmtC.get (java.util.Calendar.DAY_OF_MONTH) - 1];
            String nRth     = CalUtils.rthWeekString (context, rInstance);
            
            
            if (rUntil != null) {
                gmtC.setTime(CalUtils.fromDayNumber (rUntil + 1 - 1));
                until_fmt   = CalUtils.getMonthShortDateYear(gmtC);
            }

            // Template [0] is for an open-ended rule and [1] for one with an until day; the
            // positional arguments are frequency, weekday list, nth week, month, day of month,
            // start date and until date.
            recurrenceRef   = getString(template[rUntil != null ? 1 : 0], // UNTIL
                                        new Object[]{ freq, rNth_DOW, nRth, nMonth, nDOM, nDate, until_fmt });
        }
        else 
            recurrenceRef   = "Not implemented: " + cRType;

        return recurrenceRef;
    }
    
    /**
     * Fills reminder slot 0 or 1 from a minute count: a positive count shows its text and writes
     * the count to the hidden reminderFirst or reminderSecond view, 0 shows the "none" or
     * "another" label and writes "0", and a negative count hides the slot.
     */
    private TextView addMinuteReminder (int remIdx, LinearLayout v, int minutes) {
        RelativeLayout rL   = null;
        TextView t          = null;
        rL                  = (RelativeLayout) findViewById(remIdx == 0 ? R.id.remOneLayout : R.id.remTwoLayout);
                
        if (minutes > 0) {
            String s        = "";
            // The largest whole unit wins: 10080 gives "1 week before", 2880 "2 days before", 120
            // "2 hours before" and 90 "90 minutes before"; a count of 1 uses its own string.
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
                
                // The hidden views hold the minute count as text; the save, the rotation state and
                // the slide-up in checkAndShowHide_RemTwo all read from them.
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
        
        // Slot 0 must be loaded before slot 1: passing a positive value here shows slot 1, as the
        // empty "another" entry when it holds no reminder.
        if (remIdx == 0) {
            // checkAndshowHide Remind_Two //
            checkAndShowHide_RemTwo (v, minutes > 0);
        }
        
        return t;
    }

    /**
     * Keeps slot 1 consistent with slot 0. When slot 0 lost its reminder and slot 1 holds one,
     * slot 1's value and text move up into slot 0 and slot 1 becomes the empty "another" entry; an
     * empty slot 1 is hidden instead. When slot 0 has a reminder, slot 1 is shown. Example:
     * reminders 10 and 60, first set to none, leave 60 first and "another" second.
     */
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
                if (val.equals("0"))
                    remView1.setText(getString(R.string.EventsTable_S_LABEL_REMINDER_ANOTHER));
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
     * Example: (1, "hour", "hours", false, " before") gives "1 hour before", with hide1 true "hour
     * before", and a count of 3 "3 hours before"; a count of 0 or less gives "".
     */
    private String getNUnits (int num, String unit, String units, boolean hide1, String tail) {
        String s    = "";
        if (num > 0) {
            if (num == 1)
                s   = (hide1 ? "" : (num + " ")) + unit + tail;
            else
                s   = ((num + " ") + units + tail);
        }
        
        return s;
    }
   
    private LinearLayout getSection (int id) {
        LinearLayout section    = null;
        section                 = (LinearLayout) findViewById(id);
        section.setPadding(0, 10, 0, 10);
        
        return section;
    }

    /**
     * Builds a tappable reminder row with a chevron; the "every" reminder list appends such rows
     * to the advanced section.
     */
    private TextView getReminderTextView (int remIdx, String s) {
        TextView t = getTextView(s);
        t.setPadding(0, 10, 6, 0);
        t.setHeight(44);
        
        t.setOnClickListener(evTapEventReminder);
        
        Drawable chgimg = context.getResources().getDrawable(R.drawable.chevron_gray2);
        t.setCompoundDrawablesWithIntrinsicBounds(null, null, chgimg, null);
        
        return t;
    }
    
    /**
     * Nulling the fields makes a second call harmless and shows later code that no cursor is open.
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
     * Does nothing once dayNum is set; otherwise reloads the event id, day and occurrence start
     * from the launching intent.
     */
    private void confirmDayNum() {
        if (dayNum == Integer.MIN_VALUE) {
            Intent i        = getIntent(); // to get the value passed in an Intent
            Bundle b        = i.getExtras(); // Passed in the intent to activate an Activity
            eventId         = b.getString("id");
            dayNum          = b.getInt("dayNum");
            
            String ost      = b.getString("occStartTime");
            if (Var.notEmpty(ost)) {
                Long ostTimeStamp   = Long.valueOf(ost);
                occStartTime        = new Date(ostTimeStamp);
            }
        }
    }
    
    /**
     * Fills the start and end fields either from the row, converted into the editing zone, or with
     * defaults for a new event, then derives date parts and display texts and snapshots them as
     * org_ values. It also runs from reloadGroupMembersTags, where it reloads the dates and the
     * snapshot from the row.
     */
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

            // An editing zone already chosen wins over the event's own zone.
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
            
            isAllDay        = startMinute == null; // untimed events are all-day
            // For all-day events the duration is the day span in minutes: start day 100 and end
            // day 102 give 2880.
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
                tz          = com.selrero.airsetlib.Calendar.getViewingTimeZone();
            eventTimeZone   = tz;
            
            startMinute     = getNextTimeSlot();
            
            // Example: at 23:40 the next slot is 1440, so the event moves to the next day at
            // minute 0.
            if (startMinute >= 1440) {
                dayNum++; // the next time slot falls on the next day
                startMinute         = startMinute % 1440;
            }
            
            startDayNum     = dayNum;
            endDayNum       = dayNum;
            durMinute           = 60;
            endMinute       = startMinute + durMinute;
            
            // Example: a start of 1410 (23:30) gives an end of 1470, which becomes minute 30 of
            // the next day with durMinute 60 - 1440 = -1380.
            if (endMinute >= 1440) {
                endDayNum++;
                endMinute       = endMinute % 1440;
                durMinute       = durMinute - 1440;
            }
            
            org_startDay    = dayNum;
        }
        
        // MONTH is 0-based and DAY_OF_WEEK starts at Sunday = 1.
        java.util.Calendar c      = CalendarPool.getNuetralCalendar(startDayNum);

        startYear       = c.get(java.util.Calendar.YEAR);
        startMonth      = c.get(java.util.Calendar.MONTH);
        startDay        = c.get(java.util.Calendar.DAY_OF_MONTH);
        startDow        = c.get(java.util.Calendar.DAY_OF_WEEK);
        
        startDowRef     = CalUtils.weekdayNamesShort[startDow - 1];
        startDateRef    = genDateRef(startMonth, startDay, startYear, startDowRef);
        
        CalendarPool.release(c);
        
        c               = CalendarPool.getNuetralCalendar(endDayNum);
        endYear         = c.get(java.util.Calendar.YEAR);
        endMonth        = c.get(java.util.Calendar.MONTH);
        endDay          = c.get(java.util.Calendar.DAY_OF_MONTH);
        endDow          = c.get(java.util.Calendar.DAY_OF_WEEK);
        
        endDowRef       = CalUtils.weekdayNamesShort[endDow - 1];
        endDateRef      = genDateRef(endMonth, endDay, endYear, endDowRef);
        
        CalendarPool.release(c);
        
        if (startMinute != null) {
            startTimeRef        = CalUtils.formatTime (startMinute, this);
            endTimeRef          = CalUtils.formatTime (endMinute, this);
        }
        
        // The chosen zone is written back here, so editingTimeZoneId is set from this point on.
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


    private int getParticipantStatus(String userId) {
        //returns the current status of the user:
        int pstat = 0;
        if (map_u_p != null && map_u_p.size() > 0) {
            if (map_u_p.containsKey(userId)) {
                pstat = map_u_p.get(userId);
            }
        }
        return pstat;
    }

    /**
     * Returns 0 for users with no original status.
     */
    private int getOriginalParticipantStatus(String userId) {
        //returns the original status of the participant
        int pstat = 0;
        if (map_u_p_org != null && map_u_p_org.size() > 0) {
            if (map_u_p_org.containsKey(userId)) {
                pstat = map_u_p_org.get(userId);
            }
        }
        return pstat;
    }

    /**
     * A checked user keeps a nonzero original status, else gets 5 with RSVP on or 1 with it off;
     * an unchecked user gets 0. Every user passed in is also added to puidAL once.
     */
    private int setParticipantStatus(String userId, boolean checked) {
        //sets the status of the user according to checked:
        //a selected user without original status gets a default status
        int pstat = 0;
        if (checked) {
            pstat = getOriginalParticipantStatus(userId);
            if (pstat == 0) {
                if (isRSVP) {
                    pstat = 5;
                } else {
                    pstat = 1;
                }
            }
        }
        map_u_p.put(userId, pstat);
        if (!puidAL.contains(userId)) {
            puidAL.add(userId);
        }
        return pstat;
    }

    /**
     * Applies the member selector result: every member of the relevant list gets a status, 0 when
     * not chosen, so unchosen members stay in the map rather than being removed. Shared events use
     * the filter group's member list.
     */
    private void getShareMembers(Intent data) {
        Bundle b = data.getExtras();
        HashSet<String> chosenMember = (HashSet<String>) b.get("chosenMember");
        outsiderSet = (ArrayList<String>) b.get("outsider");
        if (chosenMember == null) chosenMember = new HashSet<>();
        if (outsiderSet == null) outsiderSet = new ArrayList<>();
        if (!sharedEvent) {
            //update participants map
            for (int i = 0; i < userIds.length; i++) {
                String uid = userIds[i];
                setParticipantStatus(uid, (chosenMember.contains(uid)));
            }
        } else {
            for (int i = 0; i < userIds_share.length; i++) {
                String uid = userIds_share[i];
                setParticipantStatus(uid, (chosenMember.contains(uid)));
            }
        }
        // May warn that private or RSVP events need participants.
        checkPrivacyandRSVPValidity();
        updateBackButtonLabel();

        collectParticipantsNames(outsiderSet);

        TextView participantNamesView = (TextView) findViewById(R.id.participantsNamesSectionView);
        if (pnames.length() > 0) {
            participantNamesView.setText(pnames);
        } else {
            participantNamesView.setText(getString(R.string.EventsTable_S_LABEL_NONE));
        }
        // In the direct-to-participants flow the change is saved and the editor closed right here.
        if (directToParticipants) {
            collectUpdatesAndStore(); //if initiated from participants view -> update & store
        }
    }

    /**
     * Rebuilds tag_list from the chosen ids walked in tagOrder order, so the displayed names
     * follow that order; ids without a name are kept but not shown. New tag names replace
     * tmpNewTags and are appended to the text.
     */
    private void getSelectedTags(Intent data) {
        Bundle b = data.getExtras();
        HashSet<String> chosenTags = (HashSet<String>) b.get("chosenTags");
        ArrayList<String> newTags = (ArrayList<String>) b.getStringArrayList("newTags");
        if (chosenTags == null) chosenTags = new HashSet<>();
        if (newTags == null) newTags = new ArrayList<>();
        tag_list = new HashSet<>();
        String tNs = "";
        for (int i = 0; i < tagOrder.size(); i++) {
            String tag = tagOrder.get(i);
            if (chosenTags.contains(tag)) {
                tag_list.add(tag);
                String tn = map_t_name.get(tag);
                if (Var.notEmptyNotNull(tn)) {
                    if (tNs.length() > 0) tNs += ", ";
                    tNs += tn;
                }
            }
        }
        //new tags:
        tmpNewTags = new ArrayList<>();
        for (int i = 0; i < newTags.size(); i++) {
            String nt = newTags.get(i);
            if (Var.notEmptyNotNull(nt)) {
                tmpNewTags.add(nt);
                if (tNs.length() > 0) tNs += ", ";
                tNs += nt;
            }
        }
        // Snapshot that the tags dialog's Cancel restores.
        prev_tag_list = (HashSet<String>) tag_list.clone(); //clone selection
        TextView tagView = (TextView) findViewById(R.id.tagsView);
        if (tagView != null) {
            if (Var.notEmpty(tNs)) {
                tagView.setText(tNs);
            } else {
                tagView.setText(getString(R.string.EventsTable_S_LABEL_NONE));
            }
        }
        //retrieve color
        StringBuffer tagsb = new StringBuffer();
        for (String tid: tag_list) {
            if (tagsb.length() > 0) tagsb.append(",");
            tagsb.append(tid);
        }
        String tags = null;
        if (tagsb.length() > 0) tags = tagsb.toString();
        confirmDatabase();
        // The colour bubble is cleared when the tags give the same colour as the group.
        int tagColor = CalTab.getColor(db, CalFilter.getGroupId(), groupId, tags);
        View tagColorBubble = findViewById(R.id.tagcolorBubble);
        if (tagColorBubble != null) {
            if (tagColor != groupColor) {
                setColorBubble(tagColorBubble, tagColor);
            } else {
                tagColorBubble.setBackgroundDrawable(null);
            }
        }
        updateBackButtonLabel();
    }

    private void resetTagSelection() {
        tag_list = new HashSet<>();
        TextView tagView = (TextView) findViewById(R.id.tagsView);
        if (tagView != null) {
            tagView.setText(getString(R.string.EventsTable_S_LABEL_NONE));
        }
        View tagColorBubble = findViewById(R.id.tagcolorBubble);
        if (tagColorBubble != null) {
            tagColorBubble.setBackgroundDrawable(null);
        }
    }

    /**
     * Finishes with RESULT_OK and no extras, so the caller sees neither "upd" nor "del".
     */
    private void proceedBackAction() {
        Intent resultIntent = new Intent();
        context.setResult(Activity.RESULT_OK, resultIntent);
        context.finish();
    }

    /**
     * True only when checkIsDirty finds no other change and the rule matches the loaded one in
     * type, interval, instance and weekday mask while the until day differs. Example: a weekly
     * series whose until day moved from 0 to 1100 qualifies; changing the interval as well does
     * not.
     */
    private boolean noOtherThanRepeatIsUpdated() {
        boolean otherDirty = checkIsDirty();
        boolean repDirty = (!otherDirty && repType == org_repType && repInterval == org_repInterval && repInstance == org_repInstance &&
                repDayofWeekMask == org_repDayofWeekMask && repUntilDay != org_repUntilDay);
        return repDirty;
    }
    /**
     * The subject view is looked up lazily; any failure reading it counts as a missing subject.
     */
    private boolean checkSubject() {
        if (subjectV == null) {
            subjectV = (EditText) findViewById(R.id.subject);
        }
        boolean ok = false;
        try {
            if (subjectV != null && Var.notEmptyNotNull(subjectV.getText().toString())) {
                ok = true;
            }
        } catch (Exception ex) {
            //nothing to do
        }
        return ok;
    }

    private void showSubjectMissingAlertDialog() {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String message = getString(R.string.EventsTable_S_MESSAGE_SUBJECT_REQUIRED);
        String okLabel = getString(R.string.ok);
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //nothing to do
            }
        };
        showAlertDialog(title, message, okLabel, okClick, null, null);
    }

    private void confirmCollectUpdatesAndStore(View v) {
        showDialog(CAL_EDIT_CONFIRMATION_DIALOG_ID);
    }

    private void doneCollectUpdatesAndStore() {
        if (isDirty) {
            showToast("" + getString(R.string.EventsTable_S_MESSAGE_SAVED));
        }
        finishingUpSaveButtonClick();
    }

    /**
     * On a real change the result carries the event id, the occurrence's day in the event zone,
     * its start time and the participant count; "occ" is false only for a whole-series save. The
     * activity finishes either way.
     */
    private void finishingUpSaveButtonClick() {
        Intent resultIntent = new Intent();
        if (isDirty) {
            resultIntent.putExtra("upd", true);
            resultIntent.putExtra("occ", (prefSaveRepeating == EDIT_ALL_SERIES? false : true));
            resultIntent.putExtra("id", eventId);
            int dayNum = getDayNum();
            resultIntent.putExtra("dayNum", dayNum);
            Date occStartTime = getOccStartTime();
            if (occStartTime != null) {
                resultIntent.putExtra("occStartTime", "" + occStartTime.getTime());
            }
            resultIntent.putExtra("numIncluded", numIncluded);
            resultIntent.putExtra("pnames", pnames);
        }
        context.setResult(Activity.RESULT_OK, resultIntent);
        context.finish();
    }

    private void confirmDeleteRecurring(View v) {
        showDialog(CAL_DELETE_CONFIRMATION_DIALOG_ID);
    }

    /**
     * For a share the dialog removes the event from the current group, naming that group or, when
     * it has no name, the event's group.
     */
    protected void showDeleteConfirmationDialog() {
        int deltitleresId = R.string.EventsTable_S_LABEL_DELETE_EVENT;
        int delmsgresId = R.string.EventsTable_S_MESSAGE_DELETE_EVENT;
        int delbtnresId = R.string.EventsTable_S_LABEL_DELETE;
        String message = getString(delmsgresId);

        if (sharedEvent) {
            deltitleresId = R.string.EventsTable_S_LABEL_REMOVE_SHARE;
            delmsgresId = R.string.EventsTable_S_MESSAGE_REMOVE_SHARE;
            delbtnresId = R.string.EventsTable_S_LABEL_REMOVE;
            String curgname = getCurrentGroupName();
            if (Var.emptyOrNull(curgname)) curgname = groupNameStr;
            message = getString(delmsgresId, curgname);
        }
        String title = getString(deltitleresId);

        String okLabel = getString(delbtnresId);
        String noLabel = getString(R.string.EventsTable_S_LABEL_CANCEL);

        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteEvent();
            }
        };
        DialogInterface.OnClickListener noClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Nothing to do
            }
        };


        showAlertDialog(title, message, okLabel, okClick, noLabel, noClick);

    }


    /**
     * Failures in the delete are swallowed; the toast and the "del" result are sent in every case.
     */
    private void deleteEvent() {
        deletingEvent = true;
        try {
            if (sharedEvent) {
                deleteEventShareAction();
            } else {
                deleteEventAction();
            }
        } catch (Exception e) {
        }
        showToast("" +
                (sharedEvent? getString(R.string.EventsTable_S_MESSAGE_REMOVED) : getString(R.string.EventsTable_S_MESSAGE_DELETED)));
        finishingUpDeleteButtonClick();
    }

    private void finishingUpDeleteButtonClick() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("del", true);
        resultIntent.putExtra("id", eventId);
        context.setResult(Activity.RESULT_OK, resultIntent);
        context.finish();
    }

    /**
     * OK continues into openReminderDialogAction, which may show the participants warning next.
     */
    private void openReminderDialogAfterWarningForShare(View v) {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String message = getString(R.string.EventsTable_S_MESSAGE_REMINDER_IN_SHARED_GROUP,
                getCurrentGroupName());
        String oklabel = getString(R.string.ok);
        final View fVS = v;
        DialogInterface.OnClickListener okclick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openReminderDialogAction(fVS);
            }
        };
        showAlertDialog(title, message, oklabel, okclick, null, null);
    }

    /**
     * Marks the share warning as shown, then, without participants, warns until that warning's OK
     * has been pressed once.
     */
    private void openReminderDialogAction(View v) {
        shownReminderWarningForShare = true;
        if (numIncluded <= 0 && !shownReminderWarning) {
            openReminderDialogAfterWarning(v);
        } else {
            openReminderDialog(v);
        }
    }

    private void openReminderDialogAfterWarning(View v) {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String message = getString(R.string.EventsTable_S_MESSAGE_REMINDER_NEEDS_PARTICIPANTS);
        String oklabel = getString(R.string.ok);
        final View fV = v;
        DialogInterface.OnClickListener okclick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shownReminderWarning = true;
                openReminderDialog(fV);
            }
        };
        showAlertDialog(title, message, oklabel, okclick, null, null);
    }
    /**
     * Picks slot 1 when its row was tapped and slot 0 for any other view, including the title row;
     * remViewIndex is read by the reminder dialog for its title and by updateReminderInfo.
     */
    private void openReminderDialog(View v) {
        remView = null;
        int vid = v.getId();
        if (vid == R.id.remTwoLayout) {
            remView = (TextView) findViewById(R.id.rem1);
        }
        if (remView == null) {
            remView = (TextView) findViewById(R.id.rem0);
        }
        remViewIndex = (-1);
        int remId = remView.getId();
        if (remId == R.id.rem0) remViewIndex = 0;
        else if (remId == R.id.rem1) remViewIndex = 1;
        else if (remId == R.id.rem2) remViewIndex = 2;
        else if (remId == R.id.rem3) remViewIndex = 3;
        else if (remId == R.id.rem4) remViewIndex = 4;
        else if (remId == R.id.rem5) remViewIndex = 5;
        showDialog(CAL_REMINDER_DIALOG_ID);
    }

    /**
     * Opens the member selector with the member list, the chosen members, names, avatars and
     * preferences of the event group or, for a shared event, of the filter group, plus outsider
     * addresses; the result returns under request code 5.
     */
    private void proceedParticipantsAction() {
        //show participants view
        HashSet<String> chosenMember = new HashSet<>();
        ArrayList<CharSequence> userIdsAL = new ArrayList<>();
        confirmMyUserId();
        int i;
        if (!sharedEvent) {
            for (i = 0; i < userIds.length; i++) {
                // The current user is inserted at the front; when the list is still empty a plain
                // add already puts it there.
                if (userIds[i].equals(myUserId) && userIdsAL.size() > 0) userIdsAL.add(0, userIds[i]);
                else userIdsAL.add(userIds[i]);
                int ps = 0;
                try {
                    ps = map_u_p.get(userIds[i]);
                } catch (Exception ex) {
                    //Nothing to do
                }
                // Members whose status counts as participation start checked; a member missing
                // from map_u_p fails to unbox and is read as 0.
                boolean included = CalEventUser.isParticipant(ps);
                if (included) {
                    chosenMember.add(userIds[i]);
                }
            }
        } else {
            for (i = 0; i < userIds_share.length; i++) {
                if (userIds_share[i].equals(myUserId) && userIdsAL.size() > 0) userIdsAL.add(0, userIds_share[i]);
                else userIdsAL.add(userIds_share[i]);
                int ps = 0;
                try {
                    ps = map_u_p.get(userIds_share[i]);
                } catch (Exception ex) {
                    //Nothing to do
                }
                boolean included = CalEventUser.isParticipant(ps);
                if (included) {
                    chosenMember.add(userIds_share[i]);
                }
            }
        }
        CharSequence[] userIdsCS = (CharSequence[]) userIdsAL.toArray(new CharSequence[userIdsAL.size()]);
        // New events allow adding participants; existing ones only when the user may edit the
        // event.
        boolean canAddNew = true;
        if (!newEvent) {
            canAddNew = CalEvent.canEditEvent(db, eventId, myUserId);
        }
        map_out_addrs_prev = (HashMap<String, String>) map_out_addrs.clone();
        //collect outsider email addresses
        outsiderSet = new ArrayList<>();
        // Outsider addresses are those mapped for keys outside the member list that are still
        // included, followed by outsiderAL entries not yet listed.
        if (map_out_addrs != null && map_out_addrs.size() > 0) {
            Set<String> keys = map_out_addrs.keySet();
            for (String key : keys) {
                if (!userIdsAL.contains(key) && isIncluded(key)) {
                    String addrs = map_out_addrs.get(key);
                    if (Var.notEmptyNotNull(addrs)) {
                        outsiderSet.add(addrs);
                    }
                }
            }
        }
        if (outsiderAL != null && outsiderAL.size() > 0) {
            for (i = 0; i < outsiderAL.size(); i++) {
                String outsider = outsiderAL.get(i);
                if (!outsiderSet.contains(outsider)) {
                    outsiderSet.add(outsider);
                }
            }
        }

        Intent intent = new Intent();
        intent.putExtra("id", eventId); //event id
        intent.putExtra("userIds", userIdsCS);
        intent.putExtra("unameMap", (sharedEvent ? map_u_name_share : map_u_name));
        intent.putExtra("uavatarParamMap", (sharedEvent? map_u_avatarParam_share : map_u_avatarParam));
        intent.putExtra("uPreferencesMap", (sharedEvent ? map_u_preferences_share : map_u_preferences));
        intent.putExtra("chosenMember", chosenMember);
        intent.putExtra("groupId", (sharedEvent? CalFilter.getGroupId() : groupId));
        intent.putExtra("showMember", true);
        intent.putExtra("AllowNew", canAddNew);
        intent.putExtra("Email", true); //always allowed to send email invitations
        if (sharedEvent) {
            String gn = getCurrentGroupName();
            intent.putExtra("GroupName", gn);
        }
        intent.putExtra("outsider", outsiderSet);
        intent.setClass(this.context, CalSelectMembers.class);
        this.context.startActivityForResult(intent, 5);
    }

    /**
     * With no participants, one alert covers whichever of private and RSVP is on; each alert's OK
     * switches the offending setting back off.
     */
    private void checkPrivacyandRSVPValidity() {
        if (numIncluded <= 0) {
            if (isPrivate || isRSVP) {
                if (isPrivate && isRSVP) {
                    showPrivacyandRSVPAlertDialog();
                } else if (isPrivate) {
                    showPrivacyAlertDialog();
                } else if (isRSVP) {
                    showRSVPAlertDialog();
                }
            }
        }
    }

    private void checkPrivacyValidity() {
        if (isPrivate && numIncluded <= 0) {
            showPrivacyAlertDialog();
        }
    }

    /**
     * Flips the flag and its switch image, warning when privacy is turned on without participants.
     */
    private void togglePrivacySetting(LinearLayout v) {
        isPrivate = !isPrivate;
        ImageView imgV = (ImageView) v.findViewById(R.id.switchImage_Private);
        if (imgV != null) {
            imgV.setImageResource(isPrivate? R.drawable.switch_on : R.drawable.switch_off);
        }
        if (isPrivate && numIncluded <= 0) {
            showPrivacyAlertDialog();
        }
    }

    /**
     * Shown only while both settings are on, so OK's two toggles turn both off.
     */
    private void showPrivacyandRSVPAlertDialog() {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String message = getString(R.string.EventsTable_S_MESSAGE_PRIVATE_AND_RSVP_EVENTS);
        String okLabel = getString(R.string.ok);
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LinearLayout v = (LinearLayout) findViewById(R.id.privateView);
                if (v != null) {
                    togglePrivacySetting(v);
                }
                LinearLayout rv = (LinearLayout) findViewById(R.id.rsvpLayout);
                if (rv != null) {
                    toggleRSVPSetting(rv);
                }
            }
        };
        showAlertDialog(title, message, okLabel, okClick, null, null);
    }

    private void showPrivacyAlertDialog() {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String message = getString(R.string.EventsTable_S_MESSAGE_PRIVATE_EVENTS);
        String okLabel = getString(R.string.ok);
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LinearLayout v = (LinearLayout) findViewById(R.id.privateView);
                if (v != null) {
                    togglePrivacySetting(v);
                }
            }
        };
        showAlertDialog(title, message, okLabel, okClick, null, null);
    }

    private void checkRSVPValidity() {
        if (isRSVP && numIncluded <= 0) {
            showRSVPAlertDialog();
        }
    }

    /**
     * Flips RSVP and its switch image, warning when it is turned on without participants.
     */
    private void toggleRSVPSetting(LinearLayout v) {
        isRSVP = !isRSVP;
        ImageView imgV = (ImageView) v.findViewById(R.id.switchImage_RSVP);
        if (imgV != null) {
            imgV.setImageResource(isRSVP? R.drawable.switch_on : R.drawable.switch_off);
        }
        if (isRSVP && numIncluded <= 0) {
            showRSVPAlertDialog();
        }
        // The message section follows the switch; the keyboard is hidden when the section goes
        // away, as its text field may hold focus.
        LinearLayout rmlv = (LinearLayout)findViewById(R.id.rsvpMessageSection);
        if (rmlv != null) {
            rmlv.setVisibility(isRSVP ? View.VISIBLE : View.GONE);
            if (!isRSVP) {
                hideKeyboard();
            }
        }
    }

    private void showRSVPAlertDialog() {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String message = getString(R.string.EventsTable_S_MESSAGE_RSVP_EVENTS);
        String okLabel = getString(R.string.ok);
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LinearLayout v = (LinearLayout) findViewById(R.id.rsvpLayout);
                if (v != null) {
                    toggleRSVPSetting(v);
                }
            }
        };
        showAlertDialog(title, message, okLabel, okClick, null, null);
    }

	
	/**
	 * Leaving all-day sets a one-hour duration and moves the start to the next half-hour slot, and
	 * updateStartTime places the end from it; entering all-day sets the end date to the start date
	 * and clears both minutes. Example: at 22:10 the start becomes 22:30 and the end 23:30.
	 */
	private void toggleAllDaySetting(LinearLayout v)
	{
		isAllDay = !isAllDay;
		ImageView imgV = (ImageView)v.findViewById(R.id.switchImage_AllDay);
		if (null != imgV)
			imgV.setImageResource(isAllDay ? R.drawable.switch_on : R.drawable.switch_off);
		
		// Also need to change date, time settings if coming out of all day mode
		durMinute = isAllDay ? 0 : 60; // always show at least one hour duration
		if (!isAllDay)
		{
			// Show time selections
			int sT = (getNextTimeSlot()) % 1440; // normalize time to 24h clock
			int sH = sT/60;
			int sM = sT%60;
			updateStartTime(sH, sM);
		}
		else
		{
			// Use same selected year, month, and day as End Time
			endYear = startYear;
			endMonth = startMonth;
			endDay = startDay;

			// Use blank values for time
			startMinute = null;
			endMinute = null;
			// Stored so later retrieveTemp calls do not bring back the old times.
			storeTempStartDates();
			storeTempEndDates();
			
			updateEndDate(endYear, endMonth, endDay, false);
		}
		LinearLayout timeZoneLL = (LinearLayout) findViewById(R.id.timezoneSection);
		
		// Show/Hide start time view
		TextView stv = (TextView)findViewById(R.id.startTime);
		if (null != stv)
		{
			stv.setVisibility(isAllDay ? View.GONE: View.VISIBLE);
			// The zone row is hidden for all-day events and when no zone is known.
			timeZoneLL.setVisibility((isAllDay || null == eventTimeZone) ? View.GONE : View.VISIBLE);
			if (isAllDay)
				stv.setText("");
		}
		
		// Show/Hide end time view
		TextView etv = (TextView)findViewById(R.id.endTime);
		if (null != etv)
		{
			etv.setVisibility(isAllDay ? View.GONE: View.VISIBLE);
			if (isAllDay)
				etv.setText("");
		}
		hideKeyboard();
	}

	private void scrollToStartView(View v)
	{
		ScrollView sV = (ScrollView)findViewById(R.id.cal_edit_scrollView);
		if (null != sV)
		{
			LinearLayout dummyLayout = (LinearLayout)findViewById(R.id.dummyLayout);
			if (dummyLayout != null) dummyLayout.requestFocus();
			// Move up to the top of the screen
			sV.scrollTo(0, 0);
		}
	}
	
	// Renders dialog before shown
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		int iMinute = 0;
		int iHour = 0;
		int iYear = 0;
		int iMonth = 0;
		int iDay = 0;
		// Date and time pickers default to today, one hour from now
		switch ( id ) {
			case CAL_DATEPICKER_START_DIALOG_ID:
			case CAL_DATEPICKER_END_DIALOG_ID:
			case CAL_TIMEPICKER_START_DIALOG_ID:
			case CAL_TIMEPICKER_END_DIALOG_ID:
				final java.util.Calendar cal = java.util.Calendar.getInstance();
				iDay= cal.get(java.util.Calendar.DAY_OF_MONTH);
				iMonth= cal.get(java.util.Calendar.MONTH);
				iYear = cal.get(java.util.Calendar.YEAR);
				cal.add(java.util.Calendar.HOUR_OF_DAY, 1);
				iHour = cal.get(java.util.Calendar.HOUR_OF_DAY);
				iMinute = 0;
				break;
		}
		
		switch (id) {
		case CAL_DATEPICKER_START_DIALOG_ID: // start date
			// The event's start date replaces today once its text exists; the same holds for the
			// end and the times below.
			if (Var.notEmpty(startDateRef))
			{
				iDay = startDay;
				iMonth = startMonth;
				iYear = startYear;
			}
			final DatePickerDialog dateDlg = (DatePickerDialog) dialog;
			dateDlg.updateDate(iYear, iMonth, iDay);
			break;
		case CAL_DATEPICKER_END_DIALOG_ID: // end date
			if (Var.notEmpty(endDateRef))
			{
				iDay = endDay;
				iMonth = endMonth;
				iYear = endYear;
			}
			final DatePickerDialog edateDlg = (DatePickerDialog) dialog;
			edateDlg.updateDate(iYear, iMonth, iDay);
			break;
		case CAL_TIMEPICKER_START_DIALOG_ID: // start time
			if (startMinute != null) {
				iHour = startMinute.intValue() / 60;
				iMinute = startMinute.intValue() % 60;
			}
			// The picker's change listener is muted while its time is set programmatically, so
			// this update cannot shift the start or end day.
			final TimePickerDialog timeDlg = (TimePickerDialog) dialog;
			((ExtTimePickerDialog)timeDlg).stopTimeChangedListener();
			timeDlg.updateTime(iHour, iMinute);
			((ExtTimePickerDialog)timeDlg).startTimeChangedListener();
			break;
		case CAL_TIMEPICKER_END_DIALOG_ID: // end time
			if (endMinute != null) {
				iHour = endMinute.intValue() / 60;
				iMinute = endMinute.intValue() % 60;
			}
			final TimePickerDialog etimeDlg = (TimePickerDialog) dialog;
			((ExtTimePickerDialog)etimeDlg).stopTimeChangedListener();
			etimeDlg.updateTime(iHour, iMinute);
			((ExtTimePickerDialog)etimeDlg).startTimeChangedListener();
			break;
		case CAL_REMINDER_DIALOG_ID: // reminder
		{
			final AlertDialog remDlg = (AlertDialog) dialog;
			// The dialog object is reused, so its title is reset for the slot being edited each
			// time.
			String remNum = getString(remViewIndex == 0 ? R.string.EventsTable_S_LABEL_REMINDER_FIRST : R.string.EventsTable_S_LABEL_REMINDER_SECOND);
			String title = getString(R.string.EventsTable_S_TITLE_REMINDER, remNum);
			remDlg.setTitle(title);
			break;
		}
		case CAL_REMINDER_CUSTOM_DIALOG_ID: // custom reminder
			// Add OnTouchListener to spinner and editable spinner item to hide keyboard if user touches them
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			// The keyboard starts hidden; the focus listener on the editable item shows it when
			// that field gains focus.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {
					Spinner unit_spinner = (Spinner) ((AlertDialog)dialog).findViewById(R.id.unit_spinner);
					if (unit_spinner != null)
					{
						final AlertDialog adlg = (AlertDialog) dialog;
						unit_spinner.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								try
								{
									LinearLayout dummy = (LinearLayout)adlg.findViewById(R.id.dummyLayoutCustomReminder);
									dummy.requestFocus();

									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(adlg.getCurrentFocus().getWindowToken(), 0);
								}
								catch (Exception e)
								{
								}
								return false;
							}
						});
					}
					// num_spinner is set by onCreate_CustomReminderDialog, which runs before this
					// dialog is first shown.
					if (num_spinner != null)
					{
						final AlertDialog adlg = (AlertDialog) dialog;
						num_spinner.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								try
								{
									LinearLayout dummy = (LinearLayout)adlg.findViewById(R.id.dummyLayoutCustomReminder);
									dummy.requestFocus();
	
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(adlg.getCurrentFocus().getWindowToken(), 0);
								}
								catch (Exception e)
								{
								}
								return false;
							}
						});
					}
					EditText et = (EditText)((AlertDialog)dialog).findViewById(R.id.editableSimpleSpinnerItem);
					if (et != null)
					{
						et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								try
								{
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
									//don't hide because hidden is initial state anyway
									if (hasFocus)
									{
										imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
									}
								}
								catch (Exception e)
								{
								}
							}
						});
					}
				}
			});
			break;
		case CAL_PARTICIPANTS_DIALOG_ID: // participants
			if ((userIds != null) && (userIds.length > 0) && (map_u_p != null))
			{
				int ps;
				boolean isparticipant;
				for(int which=0; which < userIds.length; which++)
				{
					try
					{
						// Check marks are synced from map_u_p by list position; a row the list has
						// not laid out gives null here and the exception is ignored.
						CheckedTextView v = (CheckedTextView)((AlertDialog)dialog).getListView().getChildAt(which);
						ps = 0;
						try
						{
							ps = map_u_p.get(userIds[which]);
						}
						catch (Exception e) {}
						isparticipant = CalEventUser.isParticipant(ps);
						v.setChecked(isparticipant);
					}
					catch (Exception e) {}
				}
			}
			break;
		case CAL_TAGS_DIALOG_ID: // tags
			if ((tagChosen != null) && (tagChosen.length > 0))
			{
				for(int which=0; which < tagChosen.length; which++)
				{
					try
					{
						CheckedTextView v = (CheckedTextView)((AlertDialog)dialog).getListView().getChildAt(which);
						v.setChecked(tagChosen[which]);
					}
					catch (Exception e) 
					{
					}
				}
			}
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	/**
	 * The platform calls this once per id and reuses the result; hiding the keyboard first keeps
	 * it from covering the new dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Hide keyboard if show a pop-up dialog
		hideKeyboard();
		
		switch (id) {
		case CAL_DATEPICKER_START_DIALOG_ID:
		case CAL_DATEPICKER_END_DIALOG_ID:
			dialog = onCreate_DatePickerDialog(id);
			break;
		case CAL_TIMEPICKER_START_DIALOG_ID:
		case CAL_TIMEPICKER_END_DIALOG_ID:
			dialog = onCreate_TimePickerDialog(id);
			break;
		case CAL_REMINDER_DIALOG_ID:
			dialog = onCreate_ReminderDialog();
			break;
		case CAL_REMINDER_CUSTOM_DIALOG_ID:
			dialog = onCreate_CustomReminderDialog();
			break;
		case CAL_PARTICIPANTS_DIALOG_ID:
			dialog = onCreate_ParticipantsDialog();
			break;
		case CAL_EDIT_CONFIRMATION_DIALOG_ID:
		case CAL_DELETE_CONFIRMATION_DIALOG_ID:
			dialog = onCreate_ConfirmationDialog(id);
			break;
		case CAL_GROUP_DIALOG_ID:
			dialog = onCreate_GroupDialog();
			break;
		case CAL_TAGS_DIALOG_ID:
			dialog = onCreate_TagsDialog();
			break;
		case CAL_ZONEPICKER_DIALOG_ID:
			dialog = onCreate_ZonePickerDialog();
			break;
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * The initial date is a placeholder that onPrepareDialog replaces. Picking a date updates the
	 * start or end and relabels the back button.
	 */
	private Dialog onCreate_DatePickerDialog( int id )
	{
		DatePickerDialog dateDlg;
		if (id == CAL_DATEPICKER_START_DIALOG_ID)
		{
			dateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					updateStartDate(year, monthOfYear, dayOfMonth);
					updateBackButtonLabel();
				}
			}, 2013, 0, 1);
		}
		else
		{
			dateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					updateEndDate(year, monthOfYear, dayOfMonth);
					updateBackButtonLabel();
				}
			}, 2013, 0, 1);
		}
		String d_s_or_e = getString(id == CAL_DATEPICKER_START_DIALOG_ID ? R.string.EventsTable_S_TITLE_PICK_START : R.string.EventsTable_S_TITLE_PICK_END);
		String d_titleSuf = getString(R.string.EventsTable_S_TITLE_PICK_DATE);
		String d_titleMsg = getString(R.string.EventsTable_S_TITLE_DATETIMEPICK, d_s_or_e, d_titleSuf);
		dateDlg.setTitle(d_titleSuf);
		dateDlg.setMessage(d_titleMsg);
		return dateDlg;
	}
	
	/**
	 * The dialog id tells ExtTimePickerDialog whether it edits the start or the end; the 9:00
	 * default is replaced by onPrepareDialog.
	 */
	private Dialog onCreate_TimePickerDialog( int id )
	{
		TimePickerDialog timeDlg;
		if (id == CAL_TIMEPICKER_START_DIALOG_ID) {
			timeDlg = new ExtTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
			{
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					updateStartTime(hourOfDay, minute);
					updateBackButtonLabel();
				}
			}, 9, 0, CalUtils.is24Hour(this), id);
		} else {
			timeDlg = new ExtTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
			{
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					updateEndTime(hourOfDay, minute);
					updateBackButtonLabel();
				}
			}, 9, 0, CalUtils.is24Hour(this), id);
		}
		String t_s_or_e = getString(id == CAL_TIMEPICKER_START_DIALOG_ID ? R.string.EventsTable_S_TITLE_PICK_START : R.string.EventsTable_S_TITLE_PICK_END);
		String t_titleSuf = getString(R.string.EventsTable_S_TITLE_PICK_TIME);
		String t_titleMsg = getString(R.string.EventsTable_S_TITLE_DATETIMEPICK, t_s_or_e, t_titleSuf);
		timeDlg.setTitle(t_titleSuf);
		timeDlg.setMessage(t_titleMsg);
		return timeDlg;
	}
	
	// Fragment is self creating
	private Dialog onCreate_ZonePickerDialog()
	{
		FragmentManager fm = activity.getSupportFragmentManager();
		
		ZonePicker.ZoneSelectionListener listener =
                new ZonePicker.ZoneSelectionListener() {
		            @Override
		            public void onZoneSelected(TimeZone tz) {
		            	// The chosen zone changes editingTimeZoneId and its label; times are
		            	// converted only when the event is saved.
		            	updateTimeZone(tz);
		            	updateBackButtonLabel();
		            }
		        };
		ZonePickerDialog.getInstance(db, getResources().getString(R.string.selectTimeZoneTitle), listener, false, null, editingTimeZoneId, getResources().getString(R.string.currentAnnotation)).show(fm, "ZonePickerDialog");
		return null;
	}

	/**
	 * The list is chosen when the dialog is first built: slots 0 and 1 get the minute list and
	 * higher slots the "every" list, and later showings reuse it with only the title refreshed.
	 */
	private Dialog onCreate_ReminderDialog()
	{
		final AlertDialog.Builder remBuilder = new AlertDialog.Builder(this);
		{
			String remNum = getString(remViewIndex == 0 ? R.string.EventsTable_S_LABEL_REMINDER_FIRST : R.string.EventsTable_S_LABEL_REMINDER_SECOND);
			String title = getString(R.string.EventsTable_S_TITLE_REMINDER, remNum);
			remBuilder.setTitle(title);
		}
		
		if (remViewIndex < 2)
		{
			remBuilder.setItems(reminderLists(), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// remMin maps the list position to minutes; a negative entry opens the custom
					// reminder dialog instead.
					int remmin = remMin[which];
					if (remmin >= 0)
					{
						updateReminderInfo(remmin);
						updateBackButtonLabel();
					}
					// Custom Reminder
					else
					{
						showDialog(CAL_REMINDER_CUSTOM_DIALOG_ID);
					}
				}
			});
		}
		else
		{
			remBuilder.setItems(reminderLists_Every(), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// An "every" reminder adds a new row to the advanced section rather than
					// filling a slot.
					int remval = remEv[which];
					LinearLayout advancedSettings = (LinearLayout) findViewById(R.id.advancedSection);
					TextView tv = getReminderTextView(remViewIndex, remval + " : " + getString(remUnits[remViewIndex]));
					// Add the new reminder view
					advancedSettings.addView(tv);
					
					// Clear remView to ensure no duplicate occurrence
					if (remView != null)
					{
						remView = null;
						remViewIndex = -1;
					}
				}
			});
		}
		remBuilder.setNegativeButton(R.string.EventsTable_S_LABEL_CANCEL, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel forgets which slot was being edited.
				remView = null;
				remViewIndex = -1;
			}
		});
		return remBuilder.create();
	}
	
	/**
	 * The typed number is multiplied by getCoefficient for the selected unit; non-numeric input or
	 * a result of 0 or less leaves the reminder unchanged, though the back button is still
	 * relabelled.
	 */
	private Dialog onCreate_CustomReminderDialog()
	{
		final AlertDialog.Builder cstmremBuilder = new AlertDialog.Builder(this);

		cstmremBuilder.setTitle(R.string.EventsTable_S_LABEL_REMINDER);
		LayoutInflater cstmremInflater = getLayoutInflater();
		ViewGroup f = (ViewGroup) cstmremInflater.inflate(
				R.layout.fragment_cal_event_reminder_list, null);

		// Initialize the Unit Spinner to show correct spinner view
		Spinner unit_spinner = (Spinner) f.findViewById(R.id.unit_spinner);
		unit_spinner.setAdapter(getUnitSpinnerAdapter());
		unit_spinner.setOnItemSelectedListener(unit_spinnerItemSelectedListener);
		unit_spinner.setFocusable(false);
		
		// Number spinner initialize that is key number value for reminder interval
		num_spinner = (Spinner) f.findViewById(R.id.num_spinner);
		num_spinner.setAdapter(getNumSpinnerAdapter());
		num_spinner.setFocusable(false);
		cstmremBuilder.setView(f);
		// Hide dialog when done
		cstmremBuilder.setPositiveButton(R.string.EventsTable_S_LABEL_DONE, new DialogInterface.OnClickListener()
	    {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard();
				int remVal = 0;
				//Get remVal
				try
				{
					final EditText et = (EditText)((AlertDialog)dialog).findViewById(R.id.editableSimpleSpinnerItem);
					remVal = Integer.parseInt(et.getText() + "");
					// Need to consider units
					remVal *= getCoefficient();
				}
				catch (Exception e){}
				if (remVal > 0)
					updateReminderInfo(remVal);
				updateBackButtonLabel();
			}
		});
		cstmremBuilder.setNegativeButton(R.string.EventsTable_S_LABEL_CANCEL, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard();
			}
		});
		return cstmremBuilder.create();
	}

	/**
	 * Returns null when no member names are loaded. Each check updates map_u_p and numIncluded at
	 * once; Save snapshots map_u_p into map_u_p_prev, and Cancel restores from that snapshot and
	 * recounts numIncluded.
	 */
	private Dialog onCreate_ParticipantsDialog()
	{
		if ((map_u_name == null) || (map_u_name.size() <= 0))
		{
			return null;
		}
		
		final AlertDialog.Builder pBuilder = new AlertDialog.Builder(this);
		pBuilder.setTitle(R.string.EventsTable_S_TITLE_SELECT_PARTICIPANTS);
		
		// Initialize participant list
		int mapsize = userIds.length;
		CharSequence [] userNames = new CharSequence[mapsize];
		boolean [] pStats = new boolean[mapsize];
		
		for (int i=0; i < userIds.length; i++)
		{
			String userName;
			int ps;
			try
			{
				userName = map_u_name.get(userIds[i]);
				ps = 0;
				try {ps = map_u_p.get(userIds[i]);} catch (Exception e) {}
				userNames[i] = userName;
				pStats[i] = CalEventUser.isParticipant(ps);
			}
			catch (Exception e) {continue;}
		}

		pBuilder.setMultiChoiceItems(userNames, pStats, new DialogInterface.OnMultiChoiceClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				String uId = userIds[which];
				String s = map_u_name.get(uId); // userName;
				setParticipantStatus( uId, isChecked );
				
				// Track number of participants
				if (isChecked)
				{
					numIncluded++;
				}
				else
				{
					numIncluded--;
				}
			}
        });
		
		pBuilder.setPositiveButton(R.string.EventsTable_S_LABEL_SAVE, new DialogInterface.OnClickListener(){
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				map_u_p_prev = (HashMap<String, Integer>) map_u_p.clone();
				TextView participantsView = (TextView)CalEventEdit.this.findViewById(R.id.participantsSectionView);
				if (null != participantsView)
					participantsView.setText(getString(R.string.EventsTable_S_LABEL_PARTICIPANTS_WITH_NUMBER, "" + numIncluded));
				checkPrivacyandRSVPValidity();
				updateBackButtonLabel();
			}
		});
		
		pBuilder.setNegativeButton(R.string.EventsTable_S_LABEL_CANCEL, new DialogInterface.OnClickListener(){
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				map_u_p = (HashMap<String, Integer>) map_u_p_prev.clone();
				numIncluded = 0;
				Set<String> keys = map_u_p.keySet();
				for (String key : keys)
				{
					int ps = 0;
					try {ps = map_u_p.get(key);} catch (Exception e) {}
					if (CalEventUser.isParticipant(ps))
						numIncluded++;
				}
			}
		});
		
		return pBuilder.create();
	}

	private Dialog onCreate_ConfirmationDialog(int id) {
		// dialog id 7 asks how to save a repeating event, any other id how to delete it
		final boolean isEditing = (id == CAL_EDIT_CONFIRMATION_DIALOG_ID);

		final String title = getString((isEditing) ? R.string.EventsTable_S_TITLE_REPEAT_EDIT :
				(sharedEvent ? R.string.EventsTable_S_TITLE_REPEAT_REMOVE_SHARE :
					R.string.EventsTable_S_TITLE_REPEAT_DELETE));

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);

		CharSequence[] items = getResources().getTextArray((isEditing) ? R.array.EventsTable_S_CHOICE_REPEAT_EDIT :
			(sharedEvent ? R.array.EventsTable_S_CHOICE_REPEAT_REMOVE_SHARE :
				R.array.EventsTable_S_CHOICE_REPEAT_DELETE));

		// Fixed when the dialog is first built, which decides whether the edit list drops its
		// first entry.
		final boolean updRepDetail = updatingRecurringDetail();

		// When the rule itself changed only entries 1 and 2 are offered and the choice is shifted
		// by one, so the first of them gives EDIT_THIS_AND_FUTURE. A shared event's delete list
		// keeps only entry 2, whose position 0 plus 2 gives EDIT_ALL_SERIES.
		if (isEditing && updRepDetail) {
			items = new CharSequence[] {
					items[1], items[2]
			};
		} else if (!isEditing && sharedEvent) {
			items = new CharSequence[] { items[2] };
		}

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefSaveRepeating = which;
				if (isEditing) {
					if (updRepDetail) {
						prefSaveRepeating++;
					}
					collectUpdatesAndStore();
				} else {
					if (sharedEvent) {
						prefSaveRepeating+=2;
					}
					deleteEvent();
				}
			}
		});

		builder.setNegativeButton(R.string.EventsTable_S_LABEL_CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		final AlertDialog alert1 = builder.create();
		return alert1;
	} //*** END onCreate_ConfirmationDialog

	private boolean updatingRecurringDetail() {
		return ((repType != org_repType) ||
				(repInterval != org_repInterval) ||
				(repInstance != org_repInstance) ||
				(repDayofWeekMask != org_repDayofWeekMask) ||
				(repUntilDay != org_repUntilDay));
	}

	/**
	 * Caches are cleared and group names reloaded on each call, and null is returned when there
	 * are no groups. Picking a group updates its name and colour, clears tags when the group
	 * changed, and reloads members and tags for it; errors leave the screen as it was.
	 */
	private Dialog onCreate_GroupDialog() {
		clearCaches();

		AlertDialog gpdialog = null;
		confirmGroupNames();

		if ((map_g_name != null) && (map_g_name.size() > 0)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.EventsTable_S_TITLE_SELECT_CALENDAR);
			builder.setItems(groupNames, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if ((groupIds == null) || (groupNames == null)) {
						collectGroupNames();
					}

					if ((groupIds == null) || (groupNames == null)) {
						return;
					}

					try {
						String chosenId = groupIds[which].toString();
						String chosenGp = groupNames[which].toString();

						boolean grpchanged = ((chosenId.equals(groupId)) ? false : true);
						groupId = chosenId;
						TextView group = (TextView) findViewById(R.id.group);
						group.setText(chosenGp);
						Cursor groupCursor = null;
						try {
							confirmDatabase();
							groupCursor = SelreRoDatabase.getGroupCursor(db, groupId);
							if (groupCursor != null) {
								groupNameStr = SelreRoDatabase.getGroupNameOrAlias(db, groupCursor);
								groupColor = SelreRoDatabase.getGroupColor(groupCursor);

								View grpBubble = findViewById(R.id.groupcolorBubble);
								setColorBubble(grpBubble, groupColor);
							}
						} catch (Exception e) {
						} finally {
							if (groupCursor != null) {groupCursor.close();}
						}

						if (grpchanged) {
							resetTagSelection();
						}
						reloadGroupMembersTags();
						updateBackButtonLabel();
					} catch (Exception e) {
					}
				}
			});
			builder.setNegativeButton(R.string.EventsTable_S_LABEL_CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});

			final AlertDialog alert2 = builder.create();
			gpdialog = alert2;
		}
		return gpdialog;
	}

	/**
	 * Re-reads the row and rebuilds member and tag data for groupId. Because it calls
	 * collectEventInformation, the dates and the org_ date snapshot are reloaded from the row as
	 * well; the cursors are closed at the end.
	 */
	private void reloadGroupMembersTags() {

		try {
			confirmDatabase();
			String pgId = SelreRoDatabase.getPersonalGroupId(db);
			// Unlike onCreate, the All tab never counts as the personal group here.
			inPersonal = ((false == CalFilter.getIsOnAllTab()) &&
					(groupId != null) &&
					groupId.equals(pgId));
			if (groupId == null) groupId = pgId;

			if (!newEvent) {
				cursor = CalEvent.getEventCursor(db,eventId);
				euCursor = CalEvent.getEventUserCursorByEventId(db, eventId);
			}

			collectEventInformation(cursor);
			collectEventUserInformation(euCursor, eventId);
			collectGroupMemberNames(groupId);
			if (!newEvent &&
					(false == CalFilter.getIsOnAllTab()) &&
					(false == CalFilter.getGroupId().equals(groupId))) {
				collectAdditionalGroupMemberNames(CalFilter.getGroupId());
			}

			if (newEvent && inPersonal) {
				confirmMyUserId();
				setParticipantStatus(myUserId, true);
			}
			collectParticipantsNames();
			TextView participantNamesView = (TextView)findViewById(R.id.participantsNamesSectionView);
			if (participantNamesView != null) {
				if (pnames.length() > 0) {
					participantNamesView.setText(pnames);
				} else {
					participantNamesView.setText(getString(R.string.EventsTable_S_LABEL_NONE));
				}
			}

			// Tag names are reloaded for the current group.
			map_t_name = new HashMap<String, String>();
			confirmTags(db, groupId);
			String tagNames = getTagsRef(db, groupId, cursor);
			String tags = ((cursor == null) ?
					null : SelreRoDatabase.getAttr(db, cursor, "tagIds", null));

			int tagColor = CalTab.getColor(db,
					CalFilter.getGroupId(),
					groupId,
					tags);

			if (Var.isEmpty(tagNames)) {
				tagNames = getString(R.string.EventsTable_S_LABEL_NONE);
			}

			if (Var.notEmpty(tagNames)) {
				LinearLayout tagsSection = ((LinearLayout)findViewById(R.id.tagsSection));
				View tagColorBubble = tagsSection.findViewById(R.id.tagcolorBubble);
				if (tagColor != groupColor) {
					setColorBubble(tagColorBubble, tagColor);
				} else {
					setColorBubble(tagColorBubble, null);
				}

				TextView t = ((TextView)tagsSection.findViewById(R.id.tagsView));
				t.setText(tagNames);
			}

		} finally {
			if (cursor != null) cursor.close();
			if (euCursor != null) euCursor.close();
		}
	}



	/**
	 * Returns null when the group has no tags or no tag order. Checks change only tagChosen; Save
	 * rebuilds tag_list, the displayed names and the colour, and Cancel restores the last saved
	 * selection, falling back to the loaded one.
	 */
	private Dialog onCreate_TagsDialog() {
		AlertDialog tagsDialog = null;
		confirmDatabase();

		confirmTags(db, groupId);

		if ((map_t_name != null) && (map_t_name.size() != 0)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.EventsTable_S_LABEL_TAG);

			if ((tagOrder == null) || (tagOrder.size() <= 0)) {
				return tagsDialog;
			}

			int numtags = tagOrder.size();

			tagIds = new CharSequence[numtags];
			tagNames = new CharSequence[numtags];
			tagChosen = new boolean[numtags];

			for (int i=0; i<numtags; i++){
				String tid = tagOrder.get(i);
				String s = map_t_name.get(tid);
				tagIds[i] = ""+ tid;
				tagNames[i] = "" + map_t_name.get(tid);
				tagChosen[i] = isChosenTag(tid);
			}

			// Initiate Multi Choice Dialog
			builder.setMultiChoiceItems(tagNames, tagChosen, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					tagChosen[which] = isChecked;
				}
			});

			builder.setPositiveButton(R.string.EventsTable_S_LABEL_SAVE, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					tag_list = new HashSet<String>();

					String tNs = "";
					for (int i=0; i<tagChosen.length; i++){
						if (tagChosen[i]) {

							tag_list.add(tagIds[i].toString());
							if (tNs.length() > 0) tNs += ", ";
							tNs += tagNames[i];
						}
					}
					prev_tag_list = (HashSet<String>)tag_list.clone();

					// Update the tags row in the display
					TextView tagView = ((TextView)findViewById(R.id.tagsView));
					if (tagView != null) {
						if (Var.notEmpty(tNs)) {
							tagView.setText(tNs);
						} else {
							tagView.setText(getString(R.string.EventsTable_S_LABEL_NONE));
						}
					}

					StringBuffer tagsb = new StringBuffer();
					for (String t : tag_list) {
						if (tagsb.length() > 0) {
							tagsb.append(",");
						}
						tagsb.append(t);
					}

					String tags = ((tagsb.length() > 0) ?
							tagsb.toString() : null);
					confirmDatabase();
					int tagColor = CalTab.getColor(db,
							CalFilter.getGroupId(),
							groupId,
							tags);

					View tagColorBubble = findViewById(R.id.tagcolorBubble);
					if (tagColorBubble != null) {
						if (tagColor != groupColor) {
							setColorBubble(tagColorBubble, tagColor);
						} else {
							tagColorBubble.setBackgroundDrawable(null);
						}
					}

					updateBackButtonLabel();
				}
			});

			builder.setNegativeButton(R.string.EventsTable_S_LABEL_CANCEL, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (prev_tag_list == null) {
						prev_tag_list = (HashSet<String>) org_tag_list.clone();
					}
					if (prev_tag_list != null) {
						tag_list = (HashSet<String>)prev_tag_list.clone();

						for (int i=0; i<tagOrder.size(); i++){
							String tid = tagOrder.get(i);
							tagChosen[i] = isChosenTag(tid);
						}
					}
				}
			});

			final AlertDialog alert3 = builder.create();
			tagsDialog = alert3;
		}

		return tagsDialog;
	}

	// update reminderOne or reminderTwo
	private void updateReminderInfo(int remmin) {
		// Writes the minutes into the slot openReminderDialog chose, then forgets the slot.
		addMinuteReminder(remViewIndex, null, remmin);
		if (remView != null) {
			remView = null;
			remViewIndex = -1;
		}
	}


	/**
	 * Any edit relabels back as Cancel; back still finishes without saving.
	 */
	private void updateBackButtonLabel() {
		if (mBackButton != null) {
			mBackButton.setText(getString(R.string.EventsTable_S_LABEL_CANCEL));
		}
	}

	/**
	 * A failed save is swallowed and the editor finishes anyway, reporting a change when isDirty
	 * was set.
	 */
	private void collectUpdatesAndStore() {
		try {
			updateAndStoreAction();
		} catch (Exception e) {
		}
		doneCollectUpdatesAndStore();
	}

	/**
	 * Puts every working value and the text fields back to the org_ snapshot, so a delete passes
	 * through updateAndStoreAction with the event as it was loaded.
	 */
	private void resetAllValues() {
		EditText subjectV = (EditText)findViewById(R.id.subject);
		if (subjectV != null) {
			subjectV.setText((Var.notEmptyNotNull(org_subject) ? org_subject : ""));
		}

		TextView loc = (TextView)findViewById(R.id.loc);
		if (loc.getVisibility() == View.VISIBLE) {
			loc.setText((Var.notEmptyNotNull(org_location) ? org_location : ""));
		}

		TextView addr = (TextView)findViewById(R.id.addr);
		if (addr.getVisibility() == View.VISIBLE) {
			addr.setText((Var.notEmptyNotNull(org_address) ? org_address : ""));
		}
		TextView desc = (TextView)findViewById(R.id.description);
		if (desc.getVisibility() == View.VISIBLE) {
			desc.setText((Var.notEmptyNotNull(org_note) ? org_note : ""));
		}

		editingTimeZoneId = org_editingTimeZoneId;

		java.util.Calendar c = CalendarPool.getNuetralCalendar(org_startDayNum);
		startYear = c.get(java.util.Calendar.YEAR);
		startMonth = c.get(java.util.Calendar.MONTH);
		startDay = c.get(java.util.Calendar.DAY_OF_MONTH);
		startDow = c.get(java.util.Calendar.DAY_OF_WEEK);

		c = CalendarPool.getNuetralCalendar(org_endDayNum);
		endYear = c.get(java.util.Calendar.YEAR);
		endMonth = c.get(java.util.Calendar.MONTH);
		endDay = c.get(java.util.Calendar.DAY_OF_MONTH);
		endDow=c.get(java.util.Calendar.DAY_OF_WEEK);

		startMinute = org_startMinute;
		durMinute = org_durMinute;


		storeTempStartDates();
		endMinute = org_endMinute;
		storeTempEndDates();

		isRSVP = org_isRSVP;

		map_u_p = (HashMap)map_u_p_org.clone();

		tag_list = (HashSet<String>)org_tag_list.clone();

		TextView stv1 = (TextView)findViewById(R.id.reminderFirst);
		stv1.setText(""+(org_remOne));
		TextView stv2 = (TextView)findViewById(R.id.reminderSecond);
		stv2.setText(""+(org_remTwo));

		isPrivate = org_isPrivate;

		repType = org_repType;
		repInterval = org_repInterval;
		repInstance = org_repInstance;
		repDayofWeekMask = org_repDayofWeekMask;
		repUntilDay = org_repUntilDay;
	}

	/**
	 * Runs the save logic with update false, which computes isDirty and skips the final store
	 * block, and returns it. With update false a rule change does not count, which lets
	 * noOtherThanRepeatIsUpdated judge the rule separately.
	 */
	private boolean checkIsDirty() {
		isDirty=false;
		try {
			updateAndStoreAction(false);
		} catch (Exception e) {
		}
		return isDirty;
	}


	/**
	 * Runs the save logic with storing enabled.
	 */
	private void updateAndStoreAction() throws JSONException {
		boolean doStore = true;
		updateAndStoreAction(doStore);
	}

	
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
    	
		// The series is ended the day before this occurrence and the rest is saved as a new event.
		// newEvent is set only after the truncation, because updateOnlyRUntilDay skips its local
		// write for a new event.
		if (prefSaveRepeating==EDIT_THIS_AND_FUTURE) {
			// Truncate the current event series by setting the until date to the current dayNum - 1
			updateOnlyRUntilDay(dayNum-1);
			newEvent = true;
		}
		
		// A delete sends the loaded values, not the edits on screen.
		if (deletingEvent) {
			this.resetAllValues();
		}
		
		
		// The current Event is inserted as a new event when storing future occurrences.
		isDirty = newEvent;
		
		
		/*
		 * Pull the values from the Views on the Screen
		 */
		CharSequence subject = null;
        // Location, address and note are read only while their views are visible; a null value
        // leaves that field out of both the RPC and the row.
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
        
		getAdb();
		SQLiteDatabase dbb = adb.getDb();
		ContentValues values = new ContentValues();
		
		/*
		 * The set of "field__value" pairs that are used as RPC parameters.
		 */
		JSONObject params = new JSONObject();

		String myTmpId = null;
		
		// A new event gets a temporary id, the current user as author and flags 0.
		if (newEvent) {
			eventId = SelreRoDatabase.getTempId();
			params.put("id", eventId);
			values.put("_id", eventId);
			
			// The creator of the event is the author
			String myUId = SelreRoDatabase.getUserId(dbb);
			params.put("AuthorId", myUId);
			values.put("AuthorId", myUId);
			
			// Set the default event state flags
			params.put("Flags", 0);
			values.put("Flags", 0);
		}
		else {
			// A single occurrence is written locally as a new row that points to the series
			// through RParentId, while the RPC names the series and marks the change as an
			// occurrence.
			if (prefSaveRepeating==EDIT_THIS_OCCURRENCE) {
				// Create a NEW (temporary) event to represent the occurrence
				myTmpId = SelreRoDatabase.getTempId();
				params.put("id", eventId);
				params.put("isOccurrence", 1);
				values.put("_id", myTmpId);
				values.put("RParentId", eventId);
				
				String myUId = SelreRoDatabase.getUserId(dbb);
				values.put("AuthorId", myUId);
				values.put("Flags", org_Flags);
			}
			else if (prefSaveRepeating==EDIT_THIS_AND_FUTURE) {
				// The future occurrences become a new event
				myTmpId = SelreRoDatabase.getTempId();
				params.put("id", myTmpId);
				values.put("_id", myTmpId);

				String myUId = SelreRoDatabase.getUserId(dbb);
				values.put("AuthorId", myUId);
				values.put("Flags", org_Flags);
			}
			else {
				params.put("id", eventId);
				values.put("_id", eventId);				
			}
		}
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
		boolean dirtyTimeZone = !(!newEvent && prefSaveRepeating==EDIT_ALL_SERIES && editingTimeZoneId == org_editingTimeZoneId);
		isDirty = isDirty | dirtyTimeZone;
		
		// Start and End day
		retrieveTempStartDates();
		retrieveTempEndDates();
		
		// reading all day
		boolean allDay = startMinute==null;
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
		
		// Moving one occurrence to another day counts as a change.
		if (repType>0 && prefSaveRepeating==EDIT_THIS_OCCURRENCE) {
			isDirty = isDirty | sdayNum!=dayNum;
		}
		
		TimeZone editingTimeZone = TimeZone.getTimeZone(editingTimeZoneId);
		if (!allDay && !dirtyTimeZone) {
			// sdayNum and startMinute are as displayed in the editing time-zone; convert them
			// to the event time-zone (or the data time-zone).
			TimeZone otz = isTimeZoneSpecific ? eventTimeZone : SelreRoDatabase.getDataTimeZone(db);
			// The duration is recomputed from the two instants, so a span that crosses a
			// daylight-saving change counts its real minutes.
			final Date occStartTime = CalUtils.getTime(sdayNum, startMinute, editingTimeZone);
			final Date occEndTime = CalUtils.getTime(edayNum, endMinute, editingTimeZone);
			
			// Compute duration
			long durationMinutes = (occEndTime.getTime() - occStartTime.getTime()) / (60*1000);
			
			CalEvent.EventDayAndTime edAndT = CalEvent.getDayAndTimeInTimeZone(occStartTime, (int)durationMinutes, otz);
			sdayNum = edAndT.startDay;
			edayNum = edAndT.endDay;
			startMinute = edAndT.startMinute;
			endMinute = edAndT.endMinute;
		    // durMinute keeps the same rule as elsewhere: end minute minus start minute within
		    // their days.
		    durMinute = endMinute - startMinute;
		}
		
		//Start and end day
		if (repType>0) { 
			// The RPC identifies the occurrence by its displayed day dayNum.
			if (prefSaveRepeating==EDIT_THIS_OCCURRENCE) { 
				// The origStartDay identifies the occurrence
				params.put("origStartDay", dayNum);
				
				isDirty = isDirty | sdayNum!=dayNum;
			}
			else if (prefSaveRepeating==EDIT_ALL_SERIES) {
				// Unchanged days keep the series' original start day
				if (sdayNum==org_startDayNum) sdayNum = org_startDay;
				// Example: a series with StartDay 1000 shown on occurrence 1014 to 1015; if
				// unchanged the save writes start 1000 and end 1000 + (1015 - 1014) = 1001, so the
				// series keeps its first day.
				if (edayNum==org_endDayNum) edayNum = org_startDay + (org_endDayNum-org_startDayNum);
			}
		} 
		params.put("startDay", ""+sdayNum);
		values.put("StartDay", sdayNum);
		
		// All-day rows store null Start and EndDelta, and the RPC carries only allDay "1".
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
		
		// A zone change sends the user zone id for the editing zone and makes that zone the app's
		// viewing zone.
		if (dirtyTimeZone) {
			int eventTimeZoneId = SelreRoTimeZone.getUserTimeZoneId(db, editingTimeZone);
			params.put("eventTimeZoneId", ""+eventTimeZoneId);
			params.put("forceDisplayInLocalTime", "1");

			// put both EventTimeZone AND TimeZone
			values.put("EventTimeZone", eventTimeZoneId);
			values.put("TimeZone", eventTimeZoneId);
			
			com.selrero.airsetlib.Calendar.setViewingTimeZone(editingTimeZone);
		}
		
		// The end day is stored only when it differs from the start day
		if (sdayNum!=edayNum) {
			params.put("endDay", ""+edayNum);
			values.put("EndDay", edayNum);
		}
		
		boolean updRSVP = false;
		// A changed RSVP flag rewrites every included participant's status in the loop below.
		if (isRSVP!=org_isRSVP) {
			updRSVP = true;
			// changing the RSVP also changes the participant statuses
			isDirty = isDirty | true;
		}
    	int rsvp = (isRSVP ? 1 : 0);
		params.put("isRSVP", rsvp);
		// With RSVP on, every save counts as a change and asks the server to email the participant
		// list, adding the message when one was typed.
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
		
		// DefaultPStatus is written for new, occurrence and future rows only.
		if (newEvent || prefSaveRepeating!=EDIT_ALL_SERIES) {
			values.put("DefaultPStatus", isRSVP ? 7 : 0);
		}

		
		/*
		 *  Participants: a changed or new participant status makes the event dirty
		 */
		ArrayList<Participant> ptsAL = new ArrayList<Participant>();
		// Every key of map_u_p, including unchosen members with status 0, is sent as a participant
		// with its status.
		if (map_u_p.size() > 0) {
			StringBuffer sb = new StringBuffer();
			Set<String> keys = map_u_p.keySet();
			for (String key : keys) {
				
				if (sb.length() > 0) sb.append(",");
				sb.append(key);
				
				// Check if the pstatus has changed
				Integer pstat = map_u_p.get(key);
				Integer orgpstat = map_u_p_org.get(key);				
				isDirty = (orgpstat==null || pstat!=orgpstat) | isDirty; // in case at least one changed
				
				if (updRSVP) {
					// In case RSVP has just been updated all participant statuses change accordingly.
					if (CalEventUser.isIncluded(pstat)) {
						// After an RSVP change an included user gets 1 when RSVP was turned off,
						// otherwise 4 for the current user and 2 for everyone else.
						pstat = (!isRSVP ? 1 : (key.equals(myUserId) ? 4 : 2));
					}
				}
				if (pstat != null) {
					// Status -2 additionally flags the key as an outsider in the RPC.
					if (pstat == -2) {
						params.put("isOutsider__"+key, 1); 
					}
					params.put("pstatus__" + key, "" + (int)pstat);
				}
				
				
				// The user's own status
				if (key.equals(myUserId)) {
					values.put("UserPStatus", pstat);
				}
				
				// Each participant is keyed by the id of the row being written, which for a single
				// occurrence is the new temporary id rather than eventId.
				String eid = values.getAsString("_id");
				ptsAL.add(new Participant(eid, key, pstat.intValue(), null,null));
			}
			
			if (sb.length()>0) {
				params.put("participants",sb.toString());
			}
		}
		
		// Tags
		
		// *** Tags are in the dirty state ***
		if (tag_list != null && org_tag_list != null) {
			// Tags count as changed unless both sets have the same size and every current id was
			// loaded.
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
			// Ids are sent in tagOrder order and also kept in ExtraAttr, which is written with the
			// row.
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
		
		values.put("ExtraAttr", getExtraAttr());
		
		// Reminder1 and 2
		TextView stv1 = (TextView)findViewById(R.id.reminderFirst);
		String remF = ""+stv1.getText();
		TextView stv2 = (TextView)findViewById(R.id.reminderSecond);
		String remS = ""+stv2.getText();
		// A lone second reminder moves up: first "0" and second "30" become "30" and "0".
		if (Var.notEmpty(remF) && Var.notEmpty(remS) && remF.equals("0") && !remS.equals("0")) {
			remF = remS;
			remS = "0";
		}
		// Reminder keys use the filter group when the event is seen through a share, else the
		// event group; the RPC key reads "<group>__remOne".
		String curGroup = (esExists || sharedEvent) ? CalFilter.getGroupId() : groupId;
		
		
		// *** Reminders are in the dirty state ***
		if (Var.notEmpty(remF)) {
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
		if (newEvent || prefSaveRepeating!=EDIT_ALL_SERIES || (isPrivate!=org_isPrivate)) {
			isDirty = isDirty | true;
			
			int privateFlag = isPrivate?1:0;
			params.put("isPrivate", privateFlag);
			values.put("IsPrivate", privateFlag);
		}
		
		// Gather shared groups
		HashSet<String> sharedGroups = null;
		// Saves of an occurrence or of future occurrences always count as changes and carry the
		// groups collectSharedGroups finds for the event.
		if (prefSaveRepeating!=EDIT_ALL_SERIES) {
			isDirty = true; // always set
			sharedGroups = collectSharedGroups(eventId);
		
			// Build the csv for sharedGroupIds; when deleting, the current group is left out
			String curgid = CalFilter.getGroupId();
			StringBuffer sharedGp = new StringBuffer();
			Iterator<String> str_it = sharedGroups.iterator();
			while(str_it.hasNext()) {
				String sgp = str_it.next();
				if (!Var.emptyOrNull(sgp)) {
					// When deleting, the current filter group is left out of the list, and
					// removing one occurrence also names that group as unshared.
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
				if (prefSaveRepeating==EDIT_THIS_OCCURRENCE) {
					params.put("unsharedGroupIds", curgid);
				}			
			}
		}
		
		
		// Repeating
		boolean clearupExceptions = false; // Removing the exceptions, deleting all occurrences
		
		boolean isRepDirty = false;
		// The rule is written for new and split rows and whenever any rule field changed.
		if (newEvent || prefSaveRepeating!=EDIT_ALL_SERIES || repType!=org_repType || repInterval!=org_repInterval || repInstance!=org_repInstance || repDayofWeekMask!=org_repDayofWeekMask || repUntilDay!=org_repUntilDay) {
			isRepDirty = true;
			
			// An occurrence row is stored with type -2, its own day as until day and no occurrence
			// list.
			if (prefSaveRepeating==EDIT_THIS_OCCURRENCE) {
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
				// Occurrence days are regenerated from the start day only when the repeat type
				// changes to a repeating one.
				if (repType>0 && (repType!=org_repType)) {
					String occurrenceDays = genOccurrenceDays(sdayNum, repType, repInterval, repInstance, repDayofWeekMask, repUntilDay);
					if (Var.notEmptyNotNull(occurrenceDays)) {
						values.put("OccurrenceDays", occurrenceDays);
					}					
				}
				else if (repType==0 && org_repType>0) {
					// Removing the rule clears the occurrence list and, further down, deletes the
					// exception rows of the series.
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
		// When update is false rule changes do not count toward isDirty.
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
	        String [] whereArgs = {eventId};
	        
			adb.queueRpc( "com.airena.clique.services.db.EventsTable.changeEvent", params.toString());
			
			// New, occurrence and future saves insert a row; whole-series saves update the
			// existing row in place.
			if (newEvent || prefSaveRepeating!=EDIT_ALL_SERIES) {
				// INSERT
				dbb.insert("EventsTable", null, values);
				
				// The edited occurrence's day is removed from the series list and added to its
				// delete exceptions.
				if (prefSaveRepeating==EDIT_THIS_OCCURRENCE) {
					fixOccurrenceDays(dbb,""+dayNum);
				}
				
				if (prefSaveRepeating==EDIT_THIS_AND_FUTURE) {
					// Create the event shares for the new event
					if (sharedGroups!=null && sharedGroups.size() > 0 && Var.notEmptyNotNull(myTmpId)) {
						String myUId = SelreRoDatabase.getUserId(dbb);
						
						Iterator<String> str_it = sharedGroups.iterator();
						while(str_it.hasNext()) {
							String sgp = str_it.next();
							ContentValues valuesES = new ContentValues();
							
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
				
				if (prefSaveRepeating != EDIT_ALL_SERIES) {
					SelreRoDatabase.clearCaches();					
				}
			}
			else {
				// Blank reminders are written as "0" to the share row below.
				dbb.update("EventsTable", values, whereClause, whereArgs);
				
				if (Var.emptyOrNull(remF)) remF = "0";
				if (Var.emptyOrNull(remS)) remS = "0";
				// The filter group's existing share row gets the reminders; a shared event without
				// one gets a new share row holding them.
				if (esExists) {
					ContentValues valuesES = new ContentValues();				
					valuesES.put("RemOne",remF);
					valuesES.put("RemTwo",remS);

					String whereClauseES = "PublishedEventId=? AND SubscribingGroupId=?";
					String [] whereArgsES = {eventId, CalFilter.getGroupId()};						        
					dbb.update("EventSharesTable", valuesES, whereClauseES, whereArgsES);
				}
				else if (sharedEvent) {
					String myUId = SelreRoDatabase.getUserId(dbb);
					ContentValues valuesES = new ContentValues();
					
					valuesES.put("_id", SelreRoDatabase.getTempId());
					valuesES.put("PublishedEventId", eventId);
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
				// occurrence is the new temp id, not eventId.
				String eid = values.getAsString("_id");
				updateEventUsers(ptsAL, dbb, eid);
			}
			
			if (clearupExceptions) {
				// This reuses whereArgs, so it removes every row whose RParentId is eventId.
				String parentWhereClause = "RParentId="; 
				whereClause = parentWhereClause + "?";
		        dbb.delete("EventsTable", whereClause, whereArgs);
			}
						
			// The change is always reported under eventId.
			CalEvent.handleEventChanged(dbb, eventId);

		}
	}

	
	/**
	 * Reads the existing user rows of evId into two sets, member ids and outsider addresses (or
	 * names when no address), then lets each participant update its row when found or insert one
	 * otherwise. An empty list does nothing.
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
						
						// Only rows of this event feed the match sets.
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
	 * Lists day numbers from dayNum up to the until day or one year ahead, whichever comes first,
	 * joined by commas.
	 */
	private String genOccurrenceDays(int dayNum, int repType, int repInterval, int repInstance, int repDayofWeekMask, int repUntilDay) {
		final StringBuffer occD = new StringBuffer();
		final Calendar c = CalendarPool.getNuetralCalendar(dayNum);
		final TimeZone tz = c.getTimeZone();
		c.add(Calendar.YEAR, 1); // one year after the start day
		final int maxDayNum = CalUtils.getDayNumFromDate(c.getTime(), tz);
		CalUtils.setNuetralCalendarDayNum(c, dayNum);
		final int loadUntil;
		if((repUntilDay > 0) && repUntilDay < maxDayNum) {
			loadUntil = repUntilDay;
		} else {
			loadUntil = maxDayNum;
		}
		switch (repType) {
		// Example: start 1000, interval 2 and until day 1006 give "1000,1002,1004,1006".
		case 1: // daily every N days
			for(int curDay=dayNum; curDay<=loadUntil; curDay+=repInterval) {
				appendString(occD, ""+curDay);
			}
			break;
		case 2: // weekly on day-of-week every N weeks
			// Days are checked in blocks of seven starting at dayNum; after a block curDay is
			// already the next block's first day, so repInterval - 1 further weeks are skipped.
			// Example: start 1000 with interval 2 checks days 1000 to 1006, then starts the next
			// block at 1014.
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
				
				// skip the remaining weeks of the interval (curDay is already the next week's first day)
				if(repInterval > 0) {
					curDay += 7*(repInterval - 1);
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
				// Each period's matching nth weekday is computed from c, then c moves on by the
				// interval; days past the limit are left out.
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
	 * Comma-joins apndstr onto sb; a null buffer or empty string changes nothing.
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
	 * Tests bit dow-1 of the mask: Calendar.SUNDAY (1) is bit 0, so mask 62 contains Monday to
	 * Friday.
	 */
	private boolean includedInMask(int rDowM, int dow) {
		return (((1 << (dow-1)) & rDowM) > 0);
	}
	
	/**
	 * For instance 1 to 4 it counts matching weekdays from the first of c's month and stops at the
	 * rInst-th; instance 5 or more walks back from the month's last day to the last matching
	 * weekday. Example: rInst 2 with only the Tuesday bit picks the second Tuesday. The result is
	 * a day number in eventTimeZone.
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
		
		return CalUtils.getDayNumFromDate(curc.getTime(), eventTimeZone);
	}
	/**
	 * Removes delDayNum from the loaded occurrence list of the series row, then appends the
	 * occurrence's date as year-month-day to the delete exceptions joined by "/". Example:
	 * "1000,1007,1014" without "1007" becomes "1000,1014". The date comes from the dayNum field,
	 * not from delDayNum.
	 */
	private void fixOccurrenceDays(SQLiteDatabase dbb, String delDayNum) {
		// Series rows without an occurrence list are left untouched.
		if(Var.emptyOrNull(org_occurrenceDays)) { // OK, nothing to change
			return;
		}
		String whereClause = "_id=?";
		String[] whereArgs = new String[]{eventId};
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
	 * Keeps only days strictly below dayUntil; entries that are not numbers are dropped. Example:
	 * "1000,1007,1014" with dayUntil 1008 gives "1000,1007".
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
	 * Resends the event as loaded, from the org_ snapshot, with only the until day changed, so
	 * other edits are not sent. The RPC is always queued; the local row and participant statuses
	 * are updated only for an existing event.
	 */
	private void updateOnlyRUntilDay(int newUntilDay) throws JSONException {
		final ContentValues values = new ContentValues();
		final JSONObject params = new JSONObject();
		
		params.put("id", eventId);
		params.put("primaryGroupId", org_groupId);
		
		values.put("_id", eventId);
		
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
		
		final boolean alldayEvent = (org_startMinute == null) ? true : false;
		if((org_startMinute != null) && (org_durMinute != null)) {
			params.put("theStart", ""+org_startMinute);
			params.put("endDelta", ""+org_durMinute);
		}
		
		
		params.put("allDay", (alldayEvent ? "1" : "0"));
		StringBuffer sb;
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
		
		// Reminder keys use the event group here.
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
		
		// A non-positive value leaves the stored until day unchanged locally and omits rUntil from
		// the RPC.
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
		String[] whereArgs = new String[]{eventId};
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
					final String[] whereArgsEU = new String[]{eventId, key};
					try {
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
	 * Deleting this and future occurrences of a series only ends it the day before; otherwise a
	 * deleteEvent RPC is queued, carrying startDay when one occurrence is removed. Locally a
	 * whole-series delete removes the row and, for a series, its child rows, while any other scope
	 * edits the occurrence list.
	 */
	private void deleteEventAction() throws JSONException {
		
		if((repType > 0) && (prefSaveRepeating == EDIT_THIS_AND_FUTURE)) { // set until day to yesterday
			repUntilDay = (this.dayNum - 1);
			updateOnlyRUntilDay(this.dayNum - 1);
		} else {
			final JSONObject params = new JSONObject();
			params.put("id", this.eventId);
			
			if(prefSaveRepeating == EDIT_THIS_OCCURRENCE) { // delete this one only
				params.put("startDay", this.dayNum);
			}
			
			getAdb();
			CalEventEdit.adb.queueRpc("com.airena.clique.services.db.EventsTable.deleteEvent", params.toString());
			
			final String whereClause = "_id=?";
			final String[] whereArgs = new String[]{eventId};
			final SQLiteDatabase dbb = CalEventEdit.adb.getDb();
			if(prefSaveRepeating == EDIT_ALL_SERIES) { // delete all instances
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
		SelreRoDatabase.clearCaches();
		CalEvent.handleEventChanged(confirmDatabase(), eventId);
	}
	
	/**
	 * Removing a share from one or from future occurrences goes through the normal save, which
	 * with deletingEvent set restores the loaded values and drops the filter group; for the whole
	 * series removeEventShareAction is called.
	 */
	private void deleteEventShareAction() throws JSONException {
		switch(prefSaveRepeating) {
		case EDIT_THIS_OCCURRENCE: // this event
		case EDIT_THIS_AND_FUTURE: // this and all future events
			updateAndStoreAction();
			break;
		default:
			deleteEventShareActionAll();
			break;
		}
	}
	
	private void deleteEventShareActionAll() throws JSONException {
		removeEventShareAction(eventId);
	}
	
	private void updateStartDate(int y, int m, int d) {
		updateStartDate(y, m, d, true);
	}
	/**
	 * Sets the start date, keeping the start minute, then moves the end date by durMinute from
	 * that start. Example: an all-day start, which counts as midnight since startMinute is null,
	 * with durMinute 2880 puts the end two days later. With checkanother it then makes sure the
	 * end is not before the start.
	 */
	private void updateStartDate(int y, int m, int d, boolean checkanother) {
		
		Calendar c = CalendarPool.getNuetralCalendar();
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, m);
		c.set(Calendar.DATE, d);
		
		int[] st = retrieveTimeInfo(startMinute);
		
		c.set(Calendar.HOUR_OF_DAY, st[0]);
		c.set(Calendar.MINUTE, st[1]);
		c.set(Calendar.SECOND, 0);
	
		startYear = y;
		startMonth = m;
		startDay = d;
		startDow = c.get(Calendar.DAY_OF_WEEK);
		startDowRef = CalUtils.weekdayNamesShort[startDow - 1];
		startDateRef = genDateRef(startMonth, startDay, startYear, startDowRef);
		
		final TextView startDateV = (TextView) findViewById(R.id.startDate);
		if(startDateV != null) {
			startDateV.setText(startDateRef);
		}
		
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
		// The zone label is refreshed because its daylight-saving name depends on the date.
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
	 * Compares dates only; if the start is later, the end is moved to the start date or the start
	 * to the end date.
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
	
	/**
	 * Sets the end date and its label, then with checkanother makes sure the start is not after
	 * it.
	 */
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

	
	
	/**
	 * Sets the start time from hour and minute, carrying any overflow into the date, then places
	 * the end using durMinute. Example: a start moved to 23:00 (1380) with durMinute 120: since
	 * 1440 - 1380 = 60 is less than 120, durMinute becomes -1320 and the end is 01:00 on the next
	 * day.
	 */
	private void updateStartTime(int h, int m, boolean checkanother) {
		// save given h, m as Start
		
		Calendar c = CalendarPool.getNuetralCalendar();
		c.set(Calendar.YEAR, startYear);
		c.set(Calendar.MONTH, startMonth);
		c.set(Calendar.DAY_OF_MONTH, startDay);
		
 		int old_startDay = startDay;
		
		startMinute = h * 60 + m;
		
		// normalize the start minute into the day, shifting the date as needed
		
		while (startMinute < 0) {
			startMinute += 1440;
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		
		while (startMinute >= 1440) {
			startMinute -= 1440;
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		

    	int[] st = retrieveTimeInfo(startMinute);
		
		c.set(Calendar.HOUR_OF_DAY, st[0]);
		c.set(Calendar.MINUTE, st[1]);
		c.set(Calendar.SECOND, 0);
		
		startYear = c.get(Calendar.YEAR);
		startMonth = c.get(Calendar.MONTH);
		startDay = c.get(Calendar.DAY_OF_MONTH);
		
		
		if (old_startDay != startDay) {
	    
			startDow = c.get(Calendar.DAY_OF_WEEK);
			startDowRef = CalUtils.weekdayNamesShort[startDow -1];
			startDateRef = genDateRef(startMonth, startDay, startYear, startDowRef);
			
			TextView startDateV = (TextView) findViewById(R.id.startDate);
			if (startDateV != null) 
				startDateV.setText(startDateRef);
			
		}
		
		startTimeRef = CalUtils.formatTime(startMinute, this);

		TextView startTimeV = (TextView) findViewById(R.id.startTime);
		if (startTimeV != null) {
			if (Var.notEmpty(startTimeRef)) {
				startTimeV.setVisibility(View.VISIBLE);
				startTimeV.setText(startTimeRef);			
			} else startTimeV.setVisibility(View.GONE);
		}
		
		if (durMinute != null) {
			
			// Updates also end date and fields if valid duration already exists... 

			endYear = startYear;
			endMonth = startMonth;
			endDay = startDay;
			
			// normalize the duration so that the end follows the new start
			
			if (durMinute < 0) {
				// Example with durMinute -1320: a new start of 22:00 puts the end at 00:00 on the
				// next day, while 10:00 gives 600 - 1320 < 0, so durMinute becomes 120 and the end
				// is 12:00 on the same day.
				if (startMinute + durMinute < 0) {
					durMinute += 1440;
				} else endDay ++;
			}
			
			else if (1440 - startMinute < durMinute) {
				durMinute -= 1440;
				endDay ++;
			}
			
			endMinute = startMinute + durMinute;
			
			int[] et = retrieveTimeInfo(endMinute);
			
			// The end is applied without the reverse validity check, which would move the start
			// again.
			updateEndTime(et[0], et[1], false);
			
			updateEndDate(endYear, endMonth, endDay, false);
		}


		if (checkanother) {
			
			// then ensure start event is still earlier than the end event, end it up later if necessary
			
			checkEndTimeValidity();
		}

		updateTimeZone(TimeZone.getTimeZone(editingTimeZoneId));
		
		storeTempStartDates();

    	CalendarPool.release(c);
	}
	
	
	
	private void updateEndTime(int h, int m) {
		
		updateEndTime(h, m, true);
		
	}
	
	
	/**
	 * Sets the end time, carrying overflow into the date, then recomputes durMinute as end minus
	 * start minute; a start of 23:00 with an end of 01:00 gives -1320.
	 */
	private void updateEndTime(int h, int m, boolean checkanother) {
		
		Calendar c = CalendarPool.getNuetralCalendar();
		c.set(Calendar.YEAR, endYear);
		c.set(Calendar.MONTH, endMonth);
		c.set(Calendar.DAY_OF_MONTH, endDay);
				
 		int old_endDay = endDay;
		
		int changedDays = 0;
		
		endMinute = h * 60 + m;
				
		while (endMinute >= 1440) {
			endMinute -= 1440;
			c.add(Calendar.DAY_OF_MONTH, 1);
			changedDays++;
		}
		
		while (endMinute < 0) {
			endMinute += 1440;
			c.add(Calendar.DAY_OF_MONTH, -1);
			changedDays--;
			
		}
		
		int[] et = retrieveTimeInfo(endMinute);
		
		c.set(Calendar.HOUR_OF_DAY, et[0]);
		c.set(Calendar.MINUTE, et[1]);
		c.set(Calendar.SECOND, 0);
		
		endYear = c.get(Calendar.YEAR);
		endMonth = c.get(Calendar.MONTH);
		endDay = c.get(Calendar.DAY_OF_MONTH);


		if (old_endDay != endDay) {
			endDow = c.get(Calendar.DAY_OF_WEEK);
			endDowRef = CalUtils.weekdayNamesShort[endDow -1];
			endDateRef = genDateRef(endMonth, endDay, endYear, endDowRef);
			
			TextView endDateV = (TextView) findViewById(R.id.endDate);
			if (endDateV != null) 
				endDateV.setText(endDateRef);
			
		}
		
		
		endTimeRef = CalUtils.formatTime(endMinute, this);		
		
		TextView endTimeV = (TextView) findViewById(R.id.endTime);
		if (endTimeV != null) {
			if (Var.notEmpty(endTimeRef)) {
				endTimeV.setVisibility(View.VISIBLE);
				endTimeV.setText(endTimeRef);			
			} else {
				endTimeV.setVisibility(View.GONE);
			}
			
		}
		
		
		if (checkanother) {
			
			// then ensure start event is still earlier than the end event, shift it earlier if necessary
			
			checkStartTimeValidity();
		}
		
		// The stored duration follows the new end, so a later start change keeps this span.
		durMinute = endMinute - startMinute;
		
		
		storeTempEndDates();

    	CalendarPool.release(c);
		
	}
	
	
	private void checkStartTimeValidity() {
		
		checkAnotherTimeValidity(false);
	}
	
	
	private void checkEndTimeValidity() {
		
		checkAnotherTimeValidity(true);	
	}

	
	/**
	 * Compares full start and end instants; when the start is later, either the end is set to the
	 * start time and its date corrected, or the start is set to the end time with zero duration.
	 */
	private void checkAnotherTimeValidity(boolean updEnd) {

		// ensure start is not after end; moves the end (updEnd) or the start otherwise
		
		Calendar sc = CalendarPool.getNuetralCalendar();
		sc.set(Calendar.YEAR, startYear);
		sc.set(Calendar.MONTH, startMonth);
		sc.set(Calendar.DAY_OF_MONTH, startDay);
		
		int[] st = retrieveTimeInfo(startMinute);
		
		sc.set(Calendar.HOUR_OF_DAY, st[0]);
		sc.set(Calendar.MINUTE, st[1]);
		sc.set(Calendar.SECOND, 0);
		sc.set(Calendar.MILLISECOND, 0);
		
		
		Calendar ec = CalendarPool.getNuetralCalendar();
		ec.set(Calendar.YEAR, endYear);
		ec.set(Calendar.MONTH, endMonth);
		ec.set(Calendar.DAY_OF_MONTH, endDay);
		
		int[] et = retrieveTimeInfo(endMinute);
		
		ec.set(Calendar.HOUR_OF_DAY, et[0]);
		ec.set(Calendar.MINUTE, et[1]);
		ec.set(Calendar.SECOND, 0);		
		ec.set(Calendar.MILLISECOND, 0);
		
		if (sc.after(ec)) {
			if (updEnd) {
				
				updateEndTime(st[0], st[1], false);
				
				checkEndDateValidityAnotherTime();
				
			} else {
				// Zero duration makes updateStartTime place the end exactly on the new start.
				durMinute = 0;
				
				startYear = endYear;
				startMonth = endMonth;
				startDay = endDay;
				
				updateStartTime(et[0], et[1], false);
				
				checkStartDateValidityAnotherTime();
			}
			
		}
		
    	CalendarPool.release(sc, ec);
	}
	
	
	private void checkStartDateValidityAnotherTime() {
		checkAnotherDateValidityAnotherTime(false);
	}
	

	private void checkEndDateValidityAnotherTime() {
		checkAnotherDateValidityAnotherTime(true);
	}
	
	
	/**
	 * Moves the end forward or the start back one day at a time until the start is no longer after
	 * the end, then applies that date.
	 */
	private void checkAnotherDateValidityAnotherTime(boolean updEnd) {
	    
		Calendar sc = CalendarPool.getNuetralCalendar();
		sc.set(Calendar.YEAR, startYear);
		sc.set(Calendar.MONTH, startMonth);
		sc.set(Calendar.DAY_OF_MONTH, startDay);
		
		int[] st = retrieveTimeInfo(startMinute);
		
		sc.set(Calendar.HOUR_OF_DAY, st[0]);
		sc.set(Calendar.MINUTE, st[1]);
		sc.set(Calendar.SECOND, 0);
		sc.set(Calendar.MILLISECOND, 0);
		
		
		Calendar ec = CalendarPool.getNuetralCalendar();
		ec.set(Calendar.YEAR, endYear);
		ec.set(Calendar.MONTH, endMonth);
		ec.set(Calendar.DAY_OF_MONTH, endDay);
		
		int[] et = retrieveTimeInfo(endMinute);
		
		ec.set(Calendar.HOUR_OF_DAY, et[0]);
		ec.set(Calendar.MINUTE, et[1]);
		ec.set(Calendar.SECOND, 0);		
		ec.set(Calendar.MILLISECOND, 0);
		
		

		while (sc.after(ec)) {
			
			if (updEnd) {
				ec.add(Calendar.DATE, 1);
				
			} else {
				sc.add(Calendar.DATE, -1);
			}
		} 
		
		if (updEnd) {

			updateEndDate(ec.get(Calendar.YEAR), ec.get(Calendar.MONTH), ec.get(Calendar.DATE), false);
		} else {

			updateStartDate(sc.get(Calendar.YEAR), sc.get(Calendar.MONTH), sc.get(Calendar.DATE), false);
		}
		
    	CalendarPool.release(sc, ec);
	}
	
	
	
	/**
	 * Splits minutes into hour and minute: 615 gives {10, 15}; null gives {0, 0}, midnight.
	 */
	private int[] retrieveTimeInfo(Integer timeVal) {
		
		// will return all initial values IFF timeVal = null
		
		int[] retv = new int[2];
		
		if (timeVal != null) {
			
			retv[0] = timeVal.intValue() / 60; 			// h
			retv[1] = timeVal.intValue() % 60 ;			// m
		}
				
		return retv;
	}
	

	/**
	 * Saves the start fields to the intent, with Integer.MIN_VALUE for a null minute or duration.
	 */
	private void storeTempStartDates() {
		
		int startMinuteInt = startMinute != null ? startMinute : Integer.MIN_VALUE; 
		int durMinuteInt = durMinute != null ? durMinute : Integer.MIN_VALUE; 

		
		int[] storingvals = {startYear, startMonth, startDay, startMinuteInt, startDow, durMinuteInt};					

		storeTempDates(tempStartDateKey, storingvals);
	}
	
	
	/**
	 * Returns false and changes nothing when no array of the right length is stored; durMinute is
	 * also overwritten by retrieveTempEndDates, which usually runs right after.
	 */
	private boolean retrieveTempStartDates() {
		
		boolean retv = false;
		
		int[] vals = retrieveTempDates(tempStartDateKey);
				
		if (vals != null && vals.length == tempDateNumElements) {
			
			startYear = vals[0];
			startMonth = vals[1];
			startDay = vals[2];
			startMinute = vals[3] > Integer.MIN_VALUE ? vals[3] : null;
			startDow = vals[4];
			durMinute = vals[5] > Integer.MIN_VALUE ? vals[5] : null;
						
			retv = true;
		}
				
		return retv;
	}
	 
	
	private void storeTempEndDates() {
		
		int endMinuteInt = endMinute != null ? endMinute : Integer.MIN_VALUE; 
		int durMinuteInt = durMinute != null ? durMinute : Integer.MIN_VALUE;

		

		int[] storingvals = {endYear, endMonth, endDay, endMinuteInt, endDow, durMinuteInt};					

		storeTempDates(tempEndDateKey, storingvals);
	}
	
	
	private boolean retrieveTempEndDates() {

		boolean retv = false;

		int[] vals = retrieveTempDates(tempEndDateKey);
		
		if (vals != null && vals.length == tempDateNumElements) {
			
			endYear = vals[0];
			endMonth = vals[1];
			endDay = vals[2];
			endMinute = vals[3] > Integer.MIN_VALUE ? vals[3] : null;
			endDow = vals[4];
			durMinute = vals[5] > Integer.MIN_VALUE ? vals[5] : null;
			
			retv = true;
		}

		return retv;
	}

	
	private void storeTempTimeZone() {
		
		String[] storingvals = {editingTimeZoneId};

		storeTempTimeZone(tempTimeZoneKey, storingvals);
	}
	
	private boolean retrieveTempTimeZone() {

		boolean retv = false;

		String[] vals = retrieveTempTimeZone(tempTimeZoneKey);
		
		if (vals != null && vals.length == tempTimeZoneNumElements) {

			editingTimeZoneId = vals[0];
			
			retv = true;
		}

		return retv;
	}
	
	

	/**
	 * The launching Intent serves as scratch storage; values put here are read back by
	 * retrieveTempDates from anywhere in the activity.
	 */
	private void storeTempDates(String key, int[] vals) {

		Intent i = getIntent();														// always obtain the latest intent...

		i.putExtra(key, vals);		
	}
	
	
	private int[] retrieveTempDates(String key) {
		
		Intent i = getIntent();
		return i.getIntArrayExtra(key);
	}

	
	private void storeTempTimeZone(String key, String[] vals) {

		Intent i = getIntent();														// always obtain the latest intent...

		i.putExtra(key, vals);		
	}
	
	
	private String[] retrieveTempTimeZone(String key) {
		
		Intent i = getIntent();
		return i.getStringArrayExtra(key);
	}

	
	/**
	 * Loads stored start values, if any, and refreshes the start date, start time and zone row
	 * from them.
	 */
	private void updateStartRefs() {

		boolean hasstored = retrieveTempStartDates();
		
		if (hasstored) {
			
			startDowRef = CalUtils.weekdayNamesShort[startDow -1];
			startDateRef = genDateRef(startMonth, startDay, startYear, startDowRef);
				
			TextView startDateV = (TextView) findViewById(R.id.startDate);
			
			if (startDateV != null) 
				startDateV.setText(startDateRef);
			
			if (startMinute != null) {
				startTimeRef = CalUtils.formatTime(startMinute, this);

				LinearLayout timeZoneLL = (LinearLayout) findViewById(R.id.timezoneSection);
				TextView startTimeV = (TextView) findViewById(R.id.startTime);
				
				if (startTimeV != null) {
					if (Var.notEmpty(startTimeRef)) {
						startTimeV.setVisibility(View.VISIBLE);
						startTimeV.setText(startTimeRef);			
						
						timeZoneLL.setVisibility(eventTimeZone == null ? View.GONE 
												: View.VISIBLE);
						
					} else {
						startTimeV.setVisibility(View.GONE);
						timeZoneLL.setVisibility(View.GONE);
					}
				}
			}
			
			
			updateTimeZoneRefs();
			
		}
		
	}

	
	private void updateEndRefs() {

		boolean hasstored = retrieveTempEndDates();
		
		if (hasstored) {
			
			endDowRef = CalUtils.weekdayNamesShort[endDow -1];
			endDateRef = genDateRef(endMonth, endDay, endYear, endDowRef);
				
			TextView endDateV = (TextView) findViewById(R.id.endDate);
			if (endDateV != null) 
				endDateV.setText(endDateRef);
			
			if (endMinute != null) {
				endTimeRef = CalUtils.formatTime(endMinute, this);
					
				TextView endTimeV = (TextView) findViewById(R.id.endTime);
				if (endTimeV != null) {
					if (Var.notEmpty(endTimeRef)) {
						endTimeV.setVisibility(View.VISIBLE);
						endTimeV.setText(endTimeRef);			
					} else {
						endTimeV.setVisibility(View.GONE);
					}
				}
			}				
		}
		
	}


	/**
	 * Records the zone, recomputes its label for the current occurrence start and stores the id in
	 * the intent.
	 */
	private void updateTimeZone(TimeZone tz) {

		editingTimeZoneId = tz.getID();

		Date d = new Date();
		
		timeZoneRef = getTimeZoneRef(editingTimeZoneId, getOccStartTime());
		
		updateTimeZoneRefUILow();
		
		storeTempTimeZone();
	}

	
	private void updateTimeZoneRefs() {
		boolean hasstored = retrieveTempTimeZone();
		
		if (hasstored) {
			
			timeZoneRef = getTimeZoneRef(editingTimeZoneId, getOccStartTime());
			
			updateTimeZoneRefUILow();
		}
				
	}


	/**
	 * The zone row shows only for a timed event with a formatted start time and a known event
	 * zone.
	 */
	private void updateTimeZoneRefUILow() {

		LinearLayout timeZoneLL = (LinearLayout) findViewById(R.id.timezoneSection);
		TextView timeZoneV = (TextView) findViewById(R.id.timeZone);
		timeZoneLL.setVisibility(startMinute != null && startTimeRef != null && eventTimeZone != null ?
													View.VISIBLE : View.GONE);
		
		timeZoneV.setText(timeZoneRef);
		
	}
	

	/**
	 * The occurrence start, built in the editing zone, is converted to its day in the event zone;
	 * for an untimed event 11:30 of the start day is used.
	 */
	public int getDayNum() {		
				
		return CalUtils.getDayNumFromDate(getOccStartTime(), eventTimeZone);
	}

	
	// start of the occurrence in the editing time zone; untimed events use minute 690 of the day
	
	private Date getOccStartTime() {
		TimeZone editingTimeZone = TimeZone.getTimeZone(editingTimeZoneId);

    	int editingDayNum = CalUtils.getDayNum(startYear, startMonth, startDay);
		Date occStartTime = startMinute != null ? CalUtils.getTime(editingDayNum, startMinute, editingTimeZone)
												: CalUtils.getTime(editingDayNum, 690, editingTimeZone);
		return occStartTime;
	}
	
	
	/**
	 * Returns the long display name, choosing the daylight variant when d falls in daylight time
	 * for that zone.
	 */
	private static String getTimeZoneRef(String editingTimeZoneId, Date d) {

		TimeZone tz = TimeZone.getTimeZone(editingTimeZoneId);
		
		boolean inDaylightSavings = tz.inDaylightTime(d);

		return tz.getDisplayName(inDaylightSavings, TimeZone.LONG);
	}

	
	/**
	 * Missing extras fall back to no rule with interval 1.
	 */
	private void getRepeatDetails(Intent data) {
	

		repType = data.getIntExtra("rType", 0);
		repInterval = data.getIntExtra("rInterval", 1);
		repInstance = data.getIntExtra("rInstance", 0);
		repDayofWeekMask = data.getIntExtra("rDayofWeekMask", 0);
		repUntilDay = data.getIntExtra("rUntilDay", 0);		
		
		updateRepeatRef();
		
		updateBackButtonLabel();
		
	}
	
	
	private void updateRepeatRef() {

		TextView tV = (TextView)findViewById(R.id.repeatsView);
		
		if (tV != null) tV.setText(repType > 0 ? getRepeatDescriptionRef(false) : getResources().getStringArray(R.array.EventsTable_S_LABEL_REPEATS)[0]);
	}	
	

	/**
	 * Builds the rule text from the working rep* fields without touching the org_ values, unlike
	 * getRecurrenceRef; monthly and yearly rules with interval 1 use fixed labels from the repeats
	 * array, and an unset repStartDay is first filled with dayNum.
	 */
	private String getRepeatDescriptionRef(boolean shortref) {

		String pluralInterval = "";
		int theTemplates[] = null;
		

		int rDoW = repDayofWeekMask;
		
		int dow = 0;
		String allDow = "";
		
		// 127: every day, 62: weekdays, 65: weekend days
		if (rDoW == 127) {
			allDow = getString(R.string.EventsTable_S_DESC_DAY);
		} else if (rDoW == 62) {
			allDow = getString(R.string.EventsTable_S_DESC_WEEKDAY);
		} else if (rDoW == 65) {
			allDow = getString(R.string.EventsTable_S_DESC_WEEKEND_DAY);

		} else {
		
			while(rDoW != 0) {
				
				if ((rDoW & 1) != 0) {
										
					if (allDow != "") {
						
						if (rDoW ==1) {
							allDow += " and " + CalUtils.weekdayNames[dow];
						
						} else {
							allDow += ", " + CalUtils.weekdayNames[dow];							
						}
					} else {
						allDow = CalUtils.weekdayNames[dow];
					}
				}
				
				rDoW = rDoW >> 1;
				dow += 1;
				
			}
		}
		
		switch (repType) {
			case 0: 
				// none
				return "";
				
			case 1: 
				// daily
				
				pluralInterval = CalUtils.everyRthString(context, repInterval, getString(R.string.EventsTable_S_DESC_DAY), getString(R.string.EventsTable_S_DESC_DAYS));
			
				theTemplates = new int[]{R.string.EventsTable_S_RDAILY_FOREVER_DESC, R.string.EventsTable_S_RDAILY_DESC};
				
				break;

			case 2: 
				// weekly 
	
				pluralInterval = CalUtils.everyRthString(context, repInterval, getString(R.string.EventsTable_S_DESC_WEEK), getString(R.string.EventsTable_S_DESC_WEEKS));
				
				theTemplates = new int[]{R.string.EventsTable_S_RWEEKLY_FOREVER_DESC, R.string.EventsTable_S_RWEEKLY_DESC};
				
				break;
			
			case 3: 
				// day of month

				if (repInterval == 1) return getResources().getStringArray(R.array.EventsTable_S_LABEL_REPEATS)[7];
				
				pluralInterval = CalUtils.everyRthString(context, repInterval, getString(R.string.EventsTable_S_DESC_MONTH), getString(R.string.EventsTable_S_DESC_MONTHS));
			
				theTemplates = new int[]{R.string.EventsTable_S_RMONTH_DATE_FOREVER_DESC, 	R.string.EventsTable_S_RMONTH_DATE_DESC};
				
				break;
			
			case 4: 
				// first Monday etc
	
				pluralInterval = CalUtils.everyRthString(context, repInterval, getString(R.string.EventsTable_S_DESC_MONTH), getString(R.string.EventsTable_S_DESC_MONTHS));
	
				theTemplates = new int[]{R.string.EventsTable_S_RMONTH_NTH_DAY_OF_WEEK_FOREVER_DESC, R.string.EventsTable_S_RMONTH_NTH_DAY_OF_WEEK_DESC};
				
				break;
			
			case 5: 
				// day of year

				if (repInterval == 1) return getResources().getStringArray(R.array.EventsTable_S_LABEL_REPEATS)[8];
				
				pluralInterval = CalUtils.everyRthString(context, repInterval, getString(R.string.EventsTable_S_DESC_YEAR), getString(R.string.EventsTable_S_DESC_YEARS));
	
				theTemplates = new int[]{R.string.EventsTable_S_RYEAR_DATE_FOREVER_DESC, 		R.string.EventsTable_S_RYEAR_DATE_DESC};
				
				break;
			
			case 6: 
				// first monday etc

				pluralInterval = CalUtils.everyRthString(context, repInterval, getString(R.string.EventsTable_S_DESC_YEAR), getString(R.string.EventsTable_S_DESC_YEARS));

				
				theTemplates = new int[]{R.string.EventsTable_S_RYEAR_MONTH_NTH_DAY_OF_WEEK_FOREVER_DESC, R.string.EventsTable_S_RYEAR_MONTH_NTH_DAY_OF_WEEK_DESC};
				
				break;
			
				
			case -2: 
				// custom occurrences
				return "Not Implemented: Custom Occurrences";
	
				
		}	
		
		if (repStartDay == 0)  repStartDay = dayNum;
		
		String theString = null;
		
		if (theTemplates != null) {
			Calendar gmtC = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

			gmtC.setTime(CalUtils.fromDayNumber(repStartDay));
			String formattedStart = CalUtils.getMonthShortDateYear(gmtC);
			
			String theMonth = CalUtils.monthNames[gmtC.get(Calendar.MONTH)];
			String dayOfMonth = CalUtils.daysOfMonth[gmtC.get(Calendar.DATE) - 1];
			String nthInstance = CalUtils.rthWeekString(context, repInstance);

			String formattedRUntil = null;
			
			if (repUntilDay != 0) {
				gmtC.setTime(CalUtils.fromDayNumber(repUntilDay));
				formattedRUntil = CalUtils.getMonthShortDateYear(gmtC);
			}	
			
			// second template is used when an until day is set
			
			int template = theTemplates[repUntilDay != 0 ? 1 : 0];
	
			String[] args = {pluralInterval, allDow, nthInstance, theMonth, dayOfMonth, formattedStart, formattedRUntil};
	
			theString = getString(template, args);
		}
				
		return theString;

	}

    // Returns the next half-hour slot (in minutes from midnight) in the editing time zone
    private int getNextTimeSlot()
    {
    	TimeZone editingTimeZone;
    	if (Var.notEmptyNotNull(editingTimeZoneId))
    		editingTimeZone = TimeZone.getTimeZone(editingTimeZoneId);
    	else
    		editingTimeZone = com.selrero.airsetlib.Calendar.getViewingTimeZone();
    	
    	java.util.Calendar c = CalendarPool.getInstance(editingTimeZone);
    	c.setTime(new Date());  
    	int curMin =c.get(java.util.Calendar.MINUTE);      
    	int curHour =c.get(java.util.Calendar.HOUR_OF_DAY);
    	// Example: at 10:07 nextMin is (0 + 1) * 30 = 30, giving 630 (10:30); at 10:30 it gives
    	// 660 (11:00); at 23:45 it gives 1440, which callers wrap into the next day.
    	int nextMin = ((int)(Math.floor(curMin/30)+1)) * 30;
    	int nextTimeSlot = curHour * 60 + nextMin;
   	
    	CalendarPool.release(c);
    	
	 	return nextTimeSlot;
    }
	
	/**
	 * Detaches and drops the shared static view so the next editor inflates a fresh one.
	 */
	public static void clearEventView()
	{
		try {
	        if (calEventEdit != null) {
	        	((ViewGroup)calEventEdit.getParent()).removeView(calEventEdit);
	        	calEventEdit = null;
	        }
		} catch (Exception ex) {}
	}
	
    /**
     * A time picker that remembers the dates and times when shown, so Cancel can restore them, and
     * shifts the start or end day by one when the picked hour wraps between 23 and 0.
     */
    private class ExtTimePickerDialog extends TimePickerDialog {
    	@SuppressWarnings("unused")
		final int IncrementAmount = 5;
    	
    	int curHour = 0;
    	int curMin = 0;
    	
    	/**
    	 * True when built with dialog id 2, the start-time picker.
    	 */
    	boolean dlg_forstartTime = true;
    	
    	/**
    	 * Mutes onTimeChanged while the time is set programmatically.
    	 */
    	private boolean invokeNullAction = false;
    	
        int org_sYear;
        int org_sMonth;
        int org_sDay;
    	int org_eYear;
        int org_eMonth;
        int org_eDay;
        int org_sHour;
        int org_sMin;
        int org_eHour;
        int org_eMin;

        
        OnClickListener clickCancel = new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                
            	// If cancelled, return the date and time back to the original values
            	doCancelAction();
            }
        };
        
        public ExtTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView, int dlg_tid) {
            
            super(context, callBack, hourOfDay, minute, is24HourView);
            
            curHour = hourOfDay;
            curMin = minute;
            dlg_forstartTime = dlg_tid == 2 ? true : false;
            org_sYear = startYear;
            org_sMonth = startMonth;
            org_sDay = startDay;
            org_eYear = endYear;
            org_eMonth = endMonth;
            org_eDay = endDay;
            
            int[] timelst = retrieveTimeInfo(startMinute);
            org_sHour = timelst[0];
            org_sMin = timelst[1];
            
            timelst = retrieveTimeInfo(endMinute);
            org_eHour = timelst[0];
            org_eMin = timelst[1];

            setButton(BUTTON2, getString(R.string.cancel), clickCancel);
            
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
        }
        
        @Override
        public void onStart(){
        	super.onStart();
        	
            // Re-snapshotted on each showing because the platform reuses this dialog.
            org_sYear = startYear;
            org_sMonth = startMonth;
            org_sDay = startDay;
            org_eYear = endYear;
            org_eMonth = endMonth;
            org_eDay = endDay;
            
            int[] timelst = retrieveTimeInfo(startMinute);
            org_sHour = timelst[0];
            org_sMin = timelst[1];
            
            timelst = retrieveTimeInfo(endMinute);
            org_eHour = timelst[0];
            org_eMin = timelst[1];
            
            try {
            	ViewGroup vg = (ViewGroup)findViewById(android.R.id.content);
        		TimePicker tp = (TimePicker)findViewByClass(vg.getChildAt(0), TimePicker.class.getName());
        		if (tp != null) {
        			boolean is24hour = CalUtils.is24Hour(context);
        			tp.setIs24HourView(is24hour);
        			
        			ArrayList<View> etAL = findViewsByClass(tp, EditText.class.getName());
        			if (etAL != null && etAL.size() > 0) {
        				for (View v : etAL) {
        					EditText etv = (EditText)v;
        					etv.setSelectAllOnFocus(true);
        				}
        			}
        		}
        		tp.requestFocus();
            } catch (Exception ex) {}
            
            
        }
    	
        @Override
        public void onStop() {
        	super.onStop();
        	
        	invokeNullAction = false;
        }
        
        @Override
    	public void updateTime(int iHour, int iMinute) {
        	// Skipping unchanged times keeps curHour and curMin equal to what the picker shows,
        	// which onTimeChangedAction diffs against.
        	if (curHour != iHour || curMin != iMinute) {
        		curHour = iHour;
        		curMin = iMinute;
        		super.updateTime(iHour, iMinute);
        	}
        	
        }
        
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        	
        	if (!invokeNullAction)
        		onTimeChangedAction(view, hourOfDay, minute);
        	
        } 
        
        public void stopTimeChangedListener() {
        	
        	invokeNullAction = true;
        }

        public void startTimeChangedListener() {
        	
        	invokeNullAction = false;
        }
        
        /**
         * Example: start at 23:59 with the minute stepped to 00: diffMin is -59, so the hour
         * advances to 24 and wraps to 0; the picker is updated with the listener muted,
         * diffDays(0, 23) returns 1, and the start moves to the next day at minute 0.
         */
        private void onTimeChangedAction(TimePicker view, int hourOfDay, int minute) {
        	
        	int diffHour = hourOfDay - curHour;
        	int diffMin = minute - curMin;
        	
        	if (diffHour != 0 || diffMin != 0) { // Make sure the time changed before adding (or minusing ) the start/end day

        		int diff;
        		if (Math.abs(diffMin) == 1 || Math.abs(diffMin) == 59) {
	        		boolean increasing = false;
	        		if (diffMin == -59 || diffMin == 1)
	        			increasing = true;
	        		boolean reduced = false;
	        		// A 12-hour jump together with a one-minute step keeps the old hour.
	        		if (Math.abs(diffHour) == 12) {
	        			hourOfDay = curHour;
	        			diffHour = 0;
	        		}
	        		// Minute wrapped around: move the hour along with it
	        		if (Math.abs(diffMin) == 59) {
	        			reduced = true;
	        			if (diffHour == 0)
		        			hourOfDay = hourOfDay + (increasing ? 1 : -1);
	        		}
	        		
	        		boolean notgofurther = true;
	        		if (reduced)
    				{
			        	if (hourOfDay == 24 || hourOfDay == -1) {
				       	hourOfDay = (hourOfDay + 24) % 24;
				       	notgofurther = false;
			        	}
    				}
	
	        		// dont call onTimeChanged and no need to scroll back later
	        		invokeNullAction = true;	
	        		view.setCurrentMinute(minute);
	        		view.setCurrentHour(hourOfDay);
	        		invokeNullAction = false;
	
	        		diff = diffDays(hourOfDay, curHour);
	                if (diff != 0)
	                	notgofurther = false;
	
	                // Without a day change only the remembered time is updated.
	                if (notgofurther)
	                {
	                	curHour = hourOfDay;
	                	curMin = minute;
	                	return;
	                }
	                
        		}
        		else {
        			diff = diffDays(hourOfDay, curHour);
        		}
        		
        		curHour = hourOfDay;
        		curMin = minute;
	            	
                if(diff != 0) {
                	if (dlg_forstartTime) {
                			startDay += diff;
                			startMinute = curHour * 60 + curMin;
                			updateStartDate(startYear, startMonth, startDay);
                	}
                	else {
                			endDay += diff;
                			endMinute = curHour * 60 + curMin;
                			updateEndDate(endYear, endMonth, endDay);
                	}
                }
        	}
        }
        
        private boolean isIncreased(int newhour, int oldhour)
        {
        	return (newhour > oldhour && (oldhour + 24 - newhour) >= (newhour - oldhour)) ||
    			(newhour < oldhour && (newhour + 24 - oldhour) < (oldhour - newhour)); 
        }
        
        private int old_diffDays(int newhour, int oldhour)
        {
        	return (newhour > oldhour && !isIncreased(newhour, oldhour)) ? -1 : (newhour < oldhour && isIncreased(newhour, oldhour)) ? 1 : 0; 
        }

        /**
         * Only a step from hour 23 to 0 counts as +1 day, and from 0 to 23 as -1.
         */
        private int diffDays(int newhour, int oldhour)
        {
        	return (newhour == 0 && oldhour == 23) ? 1 : (newhour == 23 && oldhour == 0) ? -1 : 0; 
        }

        /**
         * Restores the snapshot, dates first so the times land on the original days, each without
         * the validity checks.
         */
        public void doCancelAction() {
            startYear = org_sYear;
            startMonth = org_sMonth;
            startDay = org_sDay;
            updateStartDate(startYear, startMonth, startDay, false);
            
            endYear = org_eYear;
            endMonth = org_eMonth;
            endDay = org_eDay;
            updateEndDate(endYear, endMonth, endDay, false);

            updateStartTime(org_sHour, org_sMin, false);
			updateEndTime(org_eHour, org_eMin, false);
			
        }
    }
	    
 
	/**
	 * One event-user row to write: member rows carry a user id, outsider rows an address and a
	 * name.
	 */
	private class Participant {
	    
		String eventId;
		String userId;
		int pStat;
		String aPAddress;
		String aPName;
		
		public Participant(String eid, String uid, int pstat, String apaddr, String apname) {
			eventId = eid;
			userId = uid;
			pStat = pstat;
			aPAddress = apaddr;
			aPName = apname;
		}
		
		/**
		 * Rows for a temporary event id are always new; otherwise a member is matched by user id
		 * and an outsider by address, then by name.
		 */
		public boolean isNewEventUser(HashSet<String> puSet, HashSet<String> poSet) {
			boolean retbl = true;
			
			if (SelreRoDatabase.getIsTempId(eventId))
				return retbl;
			
			if (userId != null) {
				if (puSet.contains(userId))
					retbl = false;
			}
			else if (aPAddress != null) {
				if (poSet.contains(aPAddress))
					retbl = false;
			} else if (aPName != null) {
				if (poSet.contains(aPName))
					retbl = false;
			}
			return retbl;
		}
		
		public String toString() {
			return "Participant {e: " + eventId + ", u:" + userId + ", p:" + pStat + ", em:" + aPAddress + "}";
		}
		
		public void updateParticipantStatus(SQLiteDatabase db, HashSet<String> puSet, HashSet<String> poSet) {
			boolean newpt = isNewEventUser(puSet, poSet);
			updateParticipantStatus(db, newpt);
		}
		
		public void updateParticipantStatus(SQLiteDatabase db, boolean newpt) {
			
			if (newpt)
				addNewEventUser(db);
			else
				updateEventUser(db);
			
		}
		public boolean isOutsider() {
			return aPAddress != null;
		}
		
		/**
		 * Outsiders, which have an address, are matched by address; members by user id.
		 */
		public void updateEventUser(SQLiteDatabase db) {
			// If contact is SelreRo Member, then use his UserId. If not SelreRo Member, then use the address.
			boolean outsider = isOutsider();
			String whereClauseEU = "EventId=?" + " AND " + (!outsider ? "UserId=?" : "APAddress=?");
			
			ContentValues valuesEU = new ContentValues();
	        String[] whereArgsEU = new String[2];
	        whereArgsEU[0] = eventId;
	        whereArgsEU[1] = !outsider ? userId : aPAddress;
	        
	        valuesEU.put("PStatus", pStat);
			db.update("EventUsersTable", valuesEU, whereClauseEU, whereArgsEU);
			
		}

		/**
		 * A row without a user id gets a temporary one.
		 */
		public void addNewEventUser(SQLiteDatabase db) {
			
			ContentValues valuesEU = new ContentValues();
	        valuesEU.put("_id", SelreRoDatabase.getTempId());
	        valuesEU.put("EventId", eventId);
	        valuesEU.put("UserId", userId != null ? userId : SelreRoDatabase.getTempId());
	        valuesEU.put("PStatus", pStat);
	        valuesEU.put("APAddress", aPAddress != null ? aPAddress : null);
	        valuesEU.put("APName", aPName != null ? aPName : null);
	        db.insert("EventUsersTable", null, valuesEU);
	        
			
		}
	}
}
