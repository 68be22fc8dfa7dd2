package com.selrero.airsetlib;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

public class CalEventEdit extends CalEventBase {

	String editingTimeZoneId = null;
	
	int startYear;
    int startMonth;
    int startDay;
	int endYear;
    int endMonth;
    int endDay;
    Integer startMinute;
    Integer endMinute;

    // Returns the next half-hour slot (in minutes from midnight) in the editing time zone
    private int getNextTimeSlot()
    {
    	// Falls back to the viewing time zone when editingTimeZoneId is null or empty.
    	TimeZone editingTimeZone;
    	if (Var.notEmptyNotNull(editingTimeZoneId))
    		editingTimeZone = TimeZone.getTimeZone(editingTimeZoneId);
    	else
    		editingTimeZone = Calendar.getViewingTimeZone();
    	
    	java.util.Calendar c = CalendarPool.getInstance(editingTimeZone);
    	c.setTime(new Date());  
    	int curMin =c.get(java.util.Calendar.MINUTE);      
    	int curHour =c.get(java.util.Calendar.HOUR_OF_DAY);
    	// Integer division buckets the minute, so 14:40 gives 40/30=1 and nextMin=60, for 15:00
    	// (900). After 23:30 the result reaches 1440, beyond the last minute of the day.
    	int nextMin = ((int)(Math.floor(curMin/30)+1)) * 30;
    	int nextTimeSlot = curHour * 60 + nextMin;
   	
    	// Returns the pooled calendar after its fields have been read.
    	CalendarPool.release(c);
    	
	 	return nextTimeSlot;
    }
	
	static View calEventEdit;
	
	/**
	 * Detaches the shared static view. If removal throws, the exception is swallowed and
	 * calEventEdit stays set.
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
	
    private class ExtTimePickerDialog extends TimePickerDialog {
    	@SuppressWarnings("unused")
		final int IncrementAmount = 5;
    	
    	int curHour = 0;
    	int curMin = 0;
    	
    	boolean dlg_forstartTime = true;
    	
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
            // Only dlg_tid 2 edits the start; any other value edits the end.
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

            // Cancel is wired to restore the saved dates and times, not just to dismiss the
            // dialog.
            setButton(BUTTON2, getString(R.string.cancel), clickCancel);
            
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
        }
        
        @Override
        public void onStart(){
        	super.onStart();
        	
            // The originals are captured again on every showing, so Cancel restores the values as
            // they were when this dialog opened.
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
        	
        	// Clears any suppression left over, so the next showing reports time changes again.
        	invokeNullAction = false;
        }
        
        @Override
    	public void updateTime(int iHour, int iMinute) {
        	// Keeps curHour/curMin equal to the picker, so an unchanged time produces no diff in
        	// onTimeChangedAction.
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
        
        private void onTimeChangedAction(TimePicker view, int hourOfDay, int minute) {
        	
        	int diffHour = hourOfDay - curHour;
        	int diffMin = minute - curMin;
        	
        	if (diffHour != 0 || diffMin != 0) { // Make sure the time changed before adding (or minusing ) the start/end day

        		int diff;
        		// A change of exactly 1 or 59 minutes is one spin step. A 59 means the minute
        		// wrapped: 59→0 gives -59 (moving forward) and 0→59 gives +59 (moving back).
        		if (Math.abs(diffMin) == 1 || Math.abs(diffMin) == 59) {
	        		boolean increasing = false;
	        		if (diffMin == -59 || diffMin == 1)
	        			increasing = true;
	        		boolean reduced = false;
	        		// An hour jump of exactly 12 is discarded here, and the hour stays at curHour.
	        		if (Math.abs(diffHour) == 12) {
	        			hourOfDay = curHour;
	        			diffHour = 0;
	        		}
	        		// Minute wrapped around: move the hour along with it
	        		if (Math.abs(diffMin) == 59) {
	        			reduced = true;
	        			// Carries the hour only when the picker has not moved it already. For
	        			// example, 10:59→10:00 becomes 11:00.
	        			if (diffHour == 0)
		        			hourOfDay = hourOfDay + (increasing ? 1 : -1);
	        		}
	        		
	        		boolean notgofurther = true;
	        		if (reduced)
    				{
			        	// Carrying past midnight gives 24 or -1. It is wrapped to 0 or 23, and the
			        	// day shift below must still run.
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
                			// Stored as minutes from midnight, so 0:15 is kept as 15.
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
        
        /**
         * True when going forward from oldhour is the shorter way to newhour on a 24-hour clock.
         * For example, old 22 and new 1: 1+24-22=3 < 21.
         */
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
         * Only a step from 23 to 0 moves the date forward, and only 0 to 23 moves it back. Every
         * other hour change keeps the date.
         */
        private int diffDays(int newhour, int oldhour)
        {
        	return (newhour == 0 && oldhour == 23) ? 1 : (newhour == 23 && oldhour == 0) ? -1 : 0; 
        }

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
		
		public boolean isNewEventUser(HashSet<String> puSet, HashSet<String> poSet) {
			boolean retbl = true;
			
			// A participant of an event with a temporary id is always treated as new.
			if (SelreRoDatabase.getIsTempId(eventId))
				return retbl;
			
			// Looks up by userId first, then by address, then by name. The address and name are
			// both checked against poSet.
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
		
		public void updateEventUser(SQLiteDatabase db) {
			// If contact is SelreRo Member, then use his UserId. If not SelreRo Member, then use the address.
			boolean outsider = isOutsider();
			// An address, when present, takes precedence over UserId for matching, even if userId
			// is also set.
			String whereClauseEU = "EventId=?" + " AND " + (!outsider ? "UserId=?" : "APAddress=?");
			
			ContentValues valuesEU = new ContentValues();
	        String[] whereArgsEU = new String[2];
	        whereArgsEU[0] = eventId;
	        whereArgsEU[1] = !outsider ? userId : aPAddress;
	        
	        valuesEU.put("PStatus", pStat);
			db.update("EventUsersTable", valuesEU, whereClauseEU, whereArgsEU);
			
		}

		public void addNewEventUser(SQLiteDatabase db) {
			
			ContentValues valuesEU = new ContentValues();
	        valuesEU.put("_id", SelreRoDatabase.getTempId());
	        valuesEU.put("EventId", eventId);
	        // A participant without a userId still gets a UserId, filled with a temporary id.
	        valuesEU.put("UserId", userId != null ? userId : SelreRoDatabase.getTempId());
	        valuesEU.put("PStatus", pStat);
	        valuesEU.put("APAddress", aPAddress != null ? aPAddress : null);
	        valuesEU.put("APName", aPName != null ? aPName : null);
	        db.insert("EventUsersTable", null, valuesEU);
	        
			
		}
	}
	
}
