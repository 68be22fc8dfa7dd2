package com.selrero.airsetlib;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

public class CalEventEdit extends CalEventBase
{
	final FragmentActivity activity = this;			// Self reference
	
	// Main variables
	String startDateRef = null;						// Start date reference
	String endDateRef = null;						// End date reference
	String editingTimeZoneId = null;
	TimeZone eventTimeZone;
	Integer startMinute = null;						// Effective start time minute
	Integer endMinute = null;						// Effective end time minute
	Integer durMinute = null;						// in minutes
	
	boolean isAllDay = false;
	int startMonth, startDay, startYear;
	int endMonth, endDay, endYear;
	
	TextView remView = null;
	boolean[] tagChosen;
	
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
			// getNextTimeSlot() can pass midnight, so it is reduced to minutes within a day. For
			// example, 1470 becomes 30, which gives hour 0 and minute 30.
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
			// The time zone row shows only for timed events that have an event time zone.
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
			// Defaults are computed only for the date and time pickers. Every other id leaves them
			// at 0 and does not use them.
			case 0:
			case 1:
			case 2:
			case 3:
				final java.util.Calendar cal = java.util.Calendar.getInstance();
				iDay= cal.get(java.util.Calendar.DAY_OF_MONTH);
				iMonth= cal.get(java.util.Calendar.MONTH);
				iYear = cal.get(java.util.Calendar.YEAR);
				// Day, month and year were read before adding the hour, so the date default stays
				// today. When opened at 23:40, the time default becomes 00:00 of the same day.
				cal.add(java.util.Calendar.HOUR_OF_DAY, 1);
				iHour = cal.get(java.util.Calendar.HOUR_OF_DAY);
				iMinute = 0;
				break;
		}
		
		switch (id) {
		case 0: // start date
			// A non-empty startDateRef means startYear, startMonth and startDay hold a chosen
			// date. Otherwise today's date is offered.
			if (Var.notEmpty(startDateRef))
			{
				iDay = startDay;
				iMonth = startMonth;
				iYear = startYear;
			}
			final DatePickerDialog dateDlg = (DatePickerDialog) dialog;
			dateDlg.updateDate(iYear, iMonth, iDay);
			break;
		case 1: // end date
			if (Var.notEmpty(endDateRef))
			{
				iDay = endDay;
				iMonth = endMonth;
				iYear = endYear;
			}
			final DatePickerDialog edateDlg = (DatePickerDialog) dialog;
			edateDlg.updateDate(iYear, iMonth, iDay);
			break;
		case 2: // start time
			if (startMinute != null) {
				// startMinute counts minutes since midnight, so 570 becomes 9:30. A null value
				// means no time is set, as in all-day mode, and the picker then keeps the default
				// from above.
				iHour = startMinute.intValue() / 60;
				iMinute = startMinute.intValue() % 60;
			}
			final TimePickerDialog timeDlg = (TimePickerDialog) dialog;
			((ExtTimePickerDialog)timeDlg).stopTimeChangedListener();
			timeDlg.updateTime(iHour, iMinute);
			((ExtTimePickerDialog)timeDlg).startTimeChangedListener();
			break;
		case 3: // end time
			if (endMinute != null) {
				iHour = endMinute.intValue() / 60;
				iMinute = endMinute.intValue() % 60;
			}
			final TimePickerDialog etimeDlg = (TimePickerDialog) dialog;
			((ExtTimePickerDialog)etimeDlg).stopTimeChangedListener();
			etimeDlg.updateTime(iHour, iMinute);
			((ExtTimePickerDialog)etimeDlg).startTimeChangedListener();
			break;
		case 4: // reminder
		{
			final AlertDialog remDlg = (AlertDialog) dialog;
			// Managed dialogs are created once and reused, and remViewIndex may differ each time.
			// That is why the title set at creation is rebuilt here before each show.
			String remNum = getString(remViewIndex == 0 ? R.string.EventsTable_S_LABEL_REMINDER_FIRST : R.string.EventsTable_S_LABEL_REMINDER_SECOND);
			String title = getString(R.string.EventsTable_S_TITLE_REMINDER, remNum);
			remDlg.setTitle(title);
			break;
		}
		case 5: // custom reminder
			// Add OnTouchListener to spinner and editable spinner item to hide keyboard if user touches them
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			// Set on every prepare, replacing the previous show listener, so the touch handlers
			// always attach to the views of the current show.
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
									// Moving focus to the dummy layout takes it away from the
									// EditText before the keyboard is hidden. If the dummy layout
									// or the current focus is missing, the throw is swallowed.
									LinearLayout dummy = (LinearLayout)adlg.findViewById(R.id.dummyLayoutCustomReminder);
									dummy.requestFocus();

									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(adlg.getCurrentFocus().getWindowToken(), 0);
								}
								catch (Exception e)
								{
								}
								// Returning false leaves the touch to the spinner, so it still
								// opens its list.
								return false;
							}
						});
					}
					// num_spinner is the field set in onCreate_CustomReminderDialog, not a view
					// looked up in this dialog.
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
		case 6: // participants
			if ((userIds != null) && (userIds.length > 0) && (map_u_p != null))
			{
				int ps;
				boolean isparticipant;
				for(int which=0; which < userIds.length; which++)
				{
					try
					{
						// getChildAt only reaches rows that currently have a view. For any other
						// row the cast or setChecked throws, and the outer catch skips that row.
						CheckedTextView v = (CheckedTextView)((AlertDialog)dialog).getListView().getChildAt(which);
						ps = 0;
						try
						{
							// A user with no entry in map_u_p gives a null Integer, and unboxing
							// it throws. The catch leaves ps at 0, which is passed to
							// isParticipant.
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
		case 10: // tags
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

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Hide keyboard if show a pop-up dialog
		hideKeyboard();
		
		switch (id) {
		case 0:
		case 1:
			dialog = onCreate_DatePickerDialog(id);
			break;
		case 2:
		case 3:
			dialog = onCreate_TimePickerDialog(id);
			break;
		case 4:
			dialog = onCreate_ReminderDialog();
			break;
		case 5:
			dialog = onCreate_CustomReminderDialog();
			break;
		case 6:
			dialog = onCreate_ParticipantsDialog();
			break;
		case 7:
		case 8:
			dialog = onCreate_ConfirmationDialog(id);
			break;
		case 9:
			dialog = onCreate_GroupDialog();
			break;
		case 10:
			dialog = onCreate_TagsDialog();
			break;
		case 11:
			dialog = onCreate_ZonePickerDialog();
			break;
		default:
			break;
		}
		return dialog;
	}
	
	private Dialog onCreate_DatePickerDialog( int id )
	{
		DatePickerDialog dateDlg;
		if (id == 0)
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
		String d_s_or_e = getString(id == 0 ? R.string.EventsTable_S_TITLE_PICK_START : R.string.EventsTable_S_TITLE_PICK_END);
		String d_titleSuf = getString(R.string.EventsTable_S_TITLE_PICK_DATE);
		String d_titleMsg = getString(R.string.EventsTable_S_TITLE_DATETIMEPICK, d_s_or_e, d_titleSuf);
		// The dialog title holds only the date suffix. The combined start or end wording goes into
		// the message.
		dateDlg.setTitle(d_titleSuf);
		dateDlg.setMessage(d_titleMsg);
		return dateDlg;
	}
	
	private Dialog onCreate_TimePickerDialog( int id )
	{
		TimePickerDialog timeDlg;
		if (id == 2) {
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
		String t_s_or_e = getString(id == 2 ? R.string.EventsTable_S_TITLE_PICK_START : R.string.EventsTable_S_TITLE_PICK_END);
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
		            	updateTimeZone(tz);
		            	updateBackButtonLabel();
		            }
		        };
		ZonePickerDialog.getInstance(db, getResources().getString(R.string.selectTimeZoneTitle), listener, false, null, editingTimeZoneId, getResources().getString(R.string.currentAnnotation)).show(fm, "ZonePickerDialog");
		// Returning null means the Activity keeps no managed dialog for id 11, so onCreateDialog
		// runs again on every showDialog(11). The zone picker is a fragment shown through the
		// FragmentManager instead.
		return null;
	}

	private Dialog onCreate_ReminderDialog()
	{
		final AlertDialog.Builder remBuilder = new AlertDialog.Builder(this);
		{
			String remNum = getString(remViewIndex == 0 ? R.string.EventsTable_S_LABEL_REMINDER_FIRST : R.string.EventsTable_S_LABEL_REMINDER_SECOND);
			String title = getString(R.string.EventsTable_S_TITLE_REMINDER, remNum);
			remBuilder.setTitle(title);
		}
		
		// Index 0 and 1 are the first and second reminder and use the remMin list. Higher indexes
		// use the remEv list with a unit from remUnits.
		if (remViewIndex < 2)
		{
			remBuilder.setItems(reminderLists(), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int remmin = remMin[which];
					// A negative entry in remMin marks the custom choice, which opens dialog 5
					// instead of setting a reminder.
					if (remmin >= 0)
					{
						updateReminderInfo(remmin);
						updateBackButtonLabel();
					}
					// Custom Reminder
					else
					{
						showDialog(5);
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
				remView = null;
				remViewIndex = -1;
			}
		});
		return remBuilder.create();
	}
	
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
					// Empty or non-numeric text throws here, so remVal stays 0. Values of 0 or
					// less never reach updateReminderInfo.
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

	private Dialog onCreate_ParticipantsDialog()
	{
		if ((map_u_name == null) || (map_u_name.size() <= 0))
		{
			// With no user names, null is returned and no participants dialog appears.
			return null;
		}
		
		final AlertDialog.Builder pBuilder = new AlertDialog.Builder(this);
		pBuilder.setTitle(R.string.EventsTable_S_TITLE_SELECT_PARTICIPANTS);
		
		// Initialize participant list
		int mapsize = userIds.length;
		// The list size follows userIds, not map_u_name. An id with no name gets a null label
		// rather than being dropped.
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
					// numIncluded is updated on each tick while the dialog is open. Cancel
					// recounts it from the restored map, so repeated clicks cannot leave it out of
					// step.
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
				// Save makes the current choices the new restore point, so a later Cancel rolls
				// back only to here.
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
				// Cancel discards every toggle made since the last Save by restoring the snapshot.
				// It then rebuilds numIncluded from the restored map.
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
}
