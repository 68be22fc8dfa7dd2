package com.selrero.airsetlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.selrero.lib.json.JSONException;
import java.util.HashMap;
import java.util.HashSet;

public class CalEventEdit extends CalEventBase {

	String groupId;
	String groupNameStr;

	Button mBackButton;

	Cursor cursor;
	Cursor euCursor;
	String id_2;

	// controls if editing a new calendar event
	boolean newEvent = false;

	int groupColor = Color.TRANSPARENT;

	String editingTimeZoneId = null;
	String org_editingTimeZoneId;
	Integer startMinute;
	Integer durMinute;
	Integer endMinute;
	Integer org_startMinute;
	Integer org_durMinute;
	Integer org_endMinute;

	int startYear;
	int startMonth;
	int startDay;
	int startDow;
	int endYear;
	int endMonth;
	int endDay;
	int endDow;
	int org_startDayNum;
	int org_endDayNum;

	String org_subject;
	String org_location;
	String org_address;
	String org_note;
	int org_remOne;
	int org_remTwo;

	CharSequence[] tagIds;
	CharSequence[] tagNames;
	boolean[] tagChosen;

	boolean isPrivate = false;
	boolean sharedEvent = false;
	boolean inPersonal = false;
	boolean org_isPrivate = false;
	boolean org_isRSVP = false;

	boolean isDirty=false;

	int repType = 0;
	int repInterval = 0;
	int repInstance = 0;
	int repDayofWeekMask = 0;
	int repUntilDay = 0;

	int org_repType = 0;
	int org_repInterval = 0;
	int org_repInstance = 0;
	int org_repDayofWeekMask = 0;
	int org_repUntilDay = 0;

	/**
	 * Index into the full repeat choice array. The dialogs overwrite it before saving or deleting.
	 */
	int prefSaveRepeating = 2;

	TextView remView = null;

	private Dialog onCreate_ConfirmationDialog(int id) {
		// dialog id 7 asks how to save a repeating event, any other id how to delete it
		final boolean isEditing = (id == 7);

		final String title = getString((isEditing) ? R.string.EventsTable_S_TITLE_REPEAT_EDIT :
				(sharedEvent ? R.string.EventsTable_S_TITLE_REPEAT_REMOVE_SHARE :
					R.string.EventsTable_S_TITLE_REPEAT_DELETE));

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);

		CharSequence[] items = getResources().getTextArray((isEditing) ? R.array.EventsTable_S_CHOICE_REPEAT_EDIT :
			(sharedEvent ? R.array.EventsTable_S_CHOICE_REPEAT_REMOVE_SHARE :
				R.array.EventsTable_S_CHOICE_REPEAT_DELETE));

		final boolean updRepDetail = updatingRecurringDetail();

		// When the repeat rule itself changed, only the second and third editing choices are
		// offered. For a shared event only the third delete choice is offered. Each click handler
		// shifts the index back so it matches the full array.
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
						// The list was trimmed to items[1] and items[2], so which 0 becomes 1 and
						// which 1 becomes 2.
						prefSaveRepeating++;
					}
					collectUpdatesAndStore();
				} else {
					if (sharedEvent) {
						// Only items[2] was shown, so which 0 becomes 2.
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

	/**
	 * True when any repeat field differs from the copy kept when editing began.
	 */
	private boolean updatingRecurringDetail() {
		return ((repType != org_repType) ||
				(repInterval != org_repInterval) ||
				(repInstance != org_repInstance) ||
				(repDayofWeekMask != org_repDayofWeekMask) ||
				(repUntilDay != org_repUntilDay));
	}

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
					// The cached id and name arrays may have been dropped since the dialog was
					// built, so they are rebuilt before the index is used.
					if ((groupIds == null) || (groupNames == null)) {
						collectGroupNames();
					}

					// If they still cannot be built, the click is ignored.
					if ((groupIds == null) || (groupNames == null)) {
						return;
					}

					try {
						String chosenId = groupIds[which].toString();
						String chosenGp = groupNames[which].toString();

						// The tag selection is reset only for a different calendar, because tags
						// are looked up per group.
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

	private void reloadGroupMembersTags() {

		try {
			confirmDatabase();
			String pgId = SelreRoDatabase.getPersonalGroupId(db);
			// This is computed before a null groupId is replaced by the personal id, so a null
			// groupId gives false.
			inPersonal = ((false == CalFilter.getIsOnAllTab()) &&
					(groupId != null) &&
					groupId.equals(pgId));
			if (groupId == null) groupId = pgId;

			// A new event has no stored row, so the cursors are not requeried for it.
			if (!newEvent) {
				cursor = CalEvent.getEventCursor(db,id_2);
				euCursor = CalEvent.getEventUserCursorByEventId(db, id_2);
			}

			collectEventInformation(cursor);
			collectEventUserInformation(euCursor, id_2);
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
				// A tag color bubble is shown only when the tags give a color other than the
				// calendar's.
				if (tagColor != groupColor) {
					setColorBubble(tagColorBubble, tagColor);
				} else {
					setColorBubble(tagColorBubble, null);
				}

				TextView t = ((TextView)tagsSection.findViewById(R.id.tagsView));
				t.setText(tagNames);
			}

		} finally {
			// Both cursors are closed on every exit, including exceptions.
			if (cursor != null) cursor.close();
			if (euCursor != null) euCursor.close();
		}
	}



	private Dialog onCreate_TagsDialog() {
		AlertDialog tagsDialog = null;
		confirmDatabase();

		confirmTags(db, groupId);

		if ((map_t_name != null) && (map_t_name.size() != 0)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.EventsTable_S_LABEL_TAG);

			// With no tag order the method returns null and no dialog is built.
			if ((tagOrder == null) || (tagOrder.size() <= 0)) {
				return tagsDialog;
			}

			int numtags = tagOrder.size();

			tagIds = new CharSequence[numtags];
			tagNames = new CharSequence[numtags];
			tagChosen = new boolean[numtags];

			// tagIds, tagNames and tagChosen are parallel to tagOrder by index.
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
					// Snapshot of the saved choice, so a later Cancel can restore it.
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

					// Joins the chosen ids with commas, for example {"a","b"} gives "a,b" in
					// HashSet order. No choice gives null.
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
					// Cancel before any Save falls back to the selection the event had when
					// editing began.
					if (prev_tag_list == null) {
						prev_tag_list = (HashSet<String>) org_tag_list.clone();
					}
					if (prev_tag_list != null) {
						tag_list = (HashSet<String>)prev_tag_list.clone();

						// Resynchronises the check boxes, which kept the unsaved clicks, with the
						// restored list.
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
		addMinuteReminder(remViewIndex, null, remmin);
		if (remView != null) {
			remView = null;
			remViewIndex = -1;
		}
	}


	/**
	 * Any change relabels the back button as Cancel.
	 */
	private void updateBackButtonLabel() {
		if (mBackButton != null) {
			mBackButton.setText(getString(R.string.EventsTable_S_LABEL_CANCEL));
		}
	}

	/**
	 * A failing store is ignored, and doneCollectUpdatesAndStore always runs afterwards.
	 */
	private void collectUpdatesAndStore() {
		try {
			updateAndStoreAction();
		} catch (Exception e) {
		}
		doneCollectUpdatesAndStore();
	}

	/**
	 * Restores every editable value from the org_ copies taken when editing began. Text fields are
	 * reset only when visible.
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

		// Turns the stored day number back into year, month and day. MONTH is zero-based, so
		// January is 0.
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


		// The start values are restored before storeTempStartDates and endMinute before
		// storeTempEndDates, so each stores the restored values.
		storeTempStartDates();
		endMinute = org_endMinute;
		storeTempEndDates();

		isRSVP = org_isRSVP;

		// Copies are used so later edits do not alter the originals.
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
	 * Runs the update path without storing, only to set isDirty. If it throws, isDirty keeps
	 * whatever it had reached, starting from false.
	 */
	private boolean checkIsDirty() {
		isDirty=false;
		try {
			updateAndStoreAction(false);
		} catch (Exception e) {
		}
		return isDirty;
	}


	private void updateAndStoreAction() throws JSONException {
		boolean doStore = true;
		updateAndStoreAction(doStore);
	}

}
