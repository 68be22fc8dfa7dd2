/*
 * Answers permission and display questions about calendar events stored in SQLite, working from
 * the events, event users, shares, tags and group member tables. Most lookups open a cursor and
 * move it to its first row, or return null when nothing matches. The permission checks close the
 * cursors they open in finally blocks, while the public cursor getters hand open cursors to the
 * caller to close. Edit and delete checks resolve a custom occurrence to its parent row, then
 * combine author rights with group-wide rights read from the member's CalendarPermissions bits.
 * Time helpers turn the StartDay, Start, EndDay and EndDelta columns and the time zone codes into
 * Dates and into day and minute spans for a viewing zone.
 */
package com.selrero.airsetlib;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

/**
 * Methods and values relating to Events
 */
public class CalEvent {
	
	/**
	 * Event layout categories; the constructor stores one in type and copies it to sortType.
	 */
	public static final int TYPE_TIMED = 0;
	public static final int TYPE_UNTIMED = 1;
	public static final int TYPE_MULTI_DAY_TIMED = 2;
	public static final int TYPE_MULTI_DAY_UNTIMED = 3;
	
	/**
	 * Recurrence codes as held in the RType column. Methods here treat RType greater than zero as
	 * recurring, so both the custom-occurrence code -2 and NONE count as a single event.
	 */
	public static final int RECURRENCE_TYPE_CUSTOM_OCCURENCE = -2;
	public static final int RECURRENCE_TYPE_NONE = 0;
	public static final int RECURRENCE_TYPE_DAILY = 1;
	public static final int RECURRENCE_TYPE_WEEKLY = 2;
	public static final int RECURRENCE_TYPE_MONTH_DATE = 3;
	public static final int RECURRENCE_TYPE_MONTH_NTH_DAY_OF_WEEK = 4;
	public static final int RECURRENCE_TYPE_YEAR_DATE = 5;
	public static final int RECURRENCE_TYPE_YEAR_MONTH_NTH_DAY_OF_WEEK = 6;
	// The same values under the names CalEventNextAlarm uses.
	public static final int REPEAT_NONE = RECURRENCE_TYPE_NONE, REPEAT_DAILY_INTERVAL = RECURRENCE_TYPE_DAILY,
			REPEAT_WEEKLY_INTERVAL = RECURRENCE_TYPE_WEEKLY, REPEAT_MONTHLY_BY_DATE_INTERVAL = RECURRENCE_TYPE_MONTH_DATE,
			REPEAT_MONTHLY_BY_DAY_INTERVAL = RECURRENCE_TYPE_MONTH_NTH_DAY_OF_WEEK, REPEAT_YEARLY_BY_DATE_INTERVAL = RECURRENCE_TYPE_YEAR_DATE,
			REPEAT_YEARLY_BY_DAY_INTERVAL = RECURRENCE_TYPE_YEAR_MONTH_NTH_DAY_OF_WEEK;
	
	public static final int PARTICIPANT_STATUS_DECLINED = -1;
	public static final int PARTICIPANT_STATUS_EXCLUDED = -2;
	public static final int PARTICIPANT_STATUS_NONE = 0;
	public static final int PARTICIPANT_STATUS_INVOLVED = 1;
	public static final int PARTICIPANT_STATUS_PENCILED_IN = 2;
	public static final int PARTICIPANT_STATUS_UNCERTAIN = 3;
	public static final int PARTICIPANT_STATUS_ACCEPTED = 4;
	public static final int PARTICIPANT_STATUS_INVITED = 5;
	public static final int PARTICIPANT_STATUS_INVOLVED_UNAVAILABLE = 6;
	public static final int PARTICIPANT_STATUS_TENTATIVE = 7;
	public static final int PARTICIPANT_STATUS_ACCEPTED_UNAVAILABLE = 8;
	public static final int PARTICIPANT_STATUS_VARIOUS = 9;
	
	/**
	 * Upper bound on endDay minus startDay, applied by getDayAndTimeInTimeZone(Date, int,
	 * TimeZone).
	 */
	public static final int MAX_EVENT_DURATION_IN_DAYS = 1000;
	
	/**
	 * Table names passed to SQLiteDatabase.query by the cursor helpers below.
	 */
	public static final String EVENTS_TABLE = "EventsTable";
	public static final String EVENTUSERS_TABLE = "EventUsersTable";
	public static final String EVENTSHARES_TABLE = "EventSharesTable";
	public static final String GROUPMEMBERS_TABLE = "GroupMembersTable";
	
	public static final String S_BUSY = "Busy";
	
	public static final String NULL_ID = "hYSQaJAIFUXS";
	
	/**
	 * Permission bits tested against a group member's CalendarPermissions column by the
	 * testPermission overloads.
	 */
	public static final int CAN_VIEW_BUSY = 0x00000001;
	public static final int CAN_VIEW = 0x00000080;
	public static int FLAGS_NO_PERMISSION_TO_VIEW = CAN_VIEW;
	
	public static final int CAN_SHARE = 0x00000800;
	public static final int CAN_PUBLISH = 0x00080000;
	public static final int CAN_AUTHOR = 0x00008000;
	public static final int CAN_EDIT = 0x00800000;
	public static final int CAN_DELETE = 0x40000000;
	
	/**
	 * Keys of extra attributes fetched with SelreRoDatabase.getAttr; this class reads the share-as
	 * subject and note and the event color.
	 */
	public static final String EXTRA_ATTR_SHARE_AS_SUBJECT = "saSubject";
	public static final String EXTRA_ATTR_SHARE_AS_NOTE = "saNote";
	public static final String EXTRA_ATTR_OCCURRENCE_IDS = "occIds";
	public static final String EXTRA_ATTR_TAG_IDS = "tagIds";
	public static final String EXTRA_ATTR_GROUP_COLOR = "gColor";
	public static final String EXTRA_ATTR_EVENT_COLOR = "eventColor";
	public static final String EXTRA_ATTR_FB_ERR = "fbErr";
	public static final String EXTRA_ATTR_FB_RSVP_ERR = "fbRSVPErr";
	public static final String EXTRA_ATTR_FB_INVITE_ERR = "fbInviteErr";
	
	/**
	 * Bits of the event row's Flags column.
	 */
	public static final int FLAGS_SHARE_AS = 0x00000001;
	public static final int FLAGS_IN_HIDE_DETAILS_FORMAT = 0x00000002;
	public static final int FLAGS_TEMPLATE = 0x00000004;
	public static final int FLAGS_HIDE_SOURCE = 0x00000008;
	public static final int FLAGS_HIDE_GUEST_LIST = 0x00000010;
	public static final int FLAGS_PUBLIC = 0x00000020;
	public static final int FLAGS_REFLECTED_IN_FACEBOOK = 0x00000040;
	public static final String DELETE_EXCEPTIONS_FORMAT = "yyyy-MM-dd";
	

	
	public static final class ShareModes {
		public static final int IsRemoved = 0;
		public static final int ViewOnly = 1;
		public static final int Editable = 2;
		public static final int FullBridge = 3;
	}
	
	/**
	 * True when either hide-details or hide-source is set; unlike sharedFreeBusy it does not need
	 * FLAGS_SHARE_AS, so flags 0x8 alone give true.
	 */
	public static boolean isBusyOnly(int flags) {
		return (flags & (FLAGS_IN_HIDE_DETAILS_FORMAT | FLAGS_HIDE_SOURCE)) != 0;
	}
	
	/**
	 * Reminder settings copied from the six Rem columns of an event row by getAlarmSetting;
	 * hasAlarm treats the setting as active when their sum is positive.
	 */
	public static class AlarmSetting {
		public int remOne;
		public int remTwo;
		public int remHourly;
		public int remDaily;
		public int remWeekly;
		public int remMonthly;
		/**
		 * Setting all six to zero makes hasAlarm report no alarm.
		 */
		public void clear() {
			remOne = 0;
			remTwo = 0;
			remHourly = 0;
			remDaily = 0;
			remWeekly = 0;
			remMonthly = 0;
		}
	}
	
	/**
	 * Grants edit rights when the user authored the event and holds CAN_AUTHOR in its group, or
	 * holds CAN_EDIT in the group whoever the author is. Rows whose UniqueId starts with fb_ or
	 * ends with the list-item suffix are never editable. An empty userId falls back to the
	 * database's current user, and a missing event or user gives false.
	 */
	public static boolean canEditEvent(SQLiteDatabase db, String eventId, String userId) {
		boolean canedit = false;
		Cursor cursor = null;
		try {
			cursor = getEventCursor(db, eventId);
			if (Var.isEmpty(userId)) userId = SelreRoDatabase.getUserId(db);
			if (cursor != null && Var.notEmpty(userId)) {
				//	if Custom Occurrence, use parent to check for authoring permission
				String parentId = cursor.getString(cursor.getColumnIndexOrThrow("RParentId"));
				// A parent id stored as the literal text null counts as no parent. The child
				// cursor is closed before it is replaced so only one is open, and the finally
				// block closes whichever is current.
				if (Var.notEmpty(parentId) && !parentId.equals("null")) {
					cursor.close();
					cursor = getEventCursor(db, parentId);
				}
				// getEventCursor returns null for a missing parent, in which case edit rights stay
				// false.
				if (cursor != null) {
					String authorId = cursor.getString(cursor.getColumnIndexOrThrow("AuthorId"));
					String groupId = cursor.getString(cursor.getColumnIndexOrThrow("GroupId"));
					if (authorId != null && authorId.equals(userId))
						canedit = canAuthor(db, groupId, userId);
					// Group-wide edit rights are checked only when the author path failed, so an
					// author without CAN_AUTHOR can still edit with CAN_EDIT.
					if (!canedit)
						canedit = canEditAny(db, groupId, userId);
					// The UniqueId check runs last and can only revoke a grant; when a parent was
					// loaded it reads the parent's UniqueId.
					if (canedit) {
						String uId = cursor.getString(cursor.getColumnIndexOrThrow("UniqueId"));
						if (Var.notEmpty(uId)) {
							if (uId.startsWith("fb_") || uId.endsWith(CalFilter.LIST_ITEM_UID_SUFFIX))
								canedit = false;
						}
					}
				}
				else Log.w("CalEvent", "Custom occurrence has no parent");
			}
		}
		finally { if (cursor != null) cursor.close(); }
		return canedit;
	}
	
	/**
	 * True when the event's UniqueId marks it as an fb_ or list-item row, or when it is shared as
	 * free/busy only; a missing event gives false.
	 */
	public static boolean cannotParticipate(SQLiteDatabase db, String eventId) {
		boolean cannotparticipate = false;
		Cursor cursor = null;
		try {
			cursor = getEventCursor(db, eventId);
			if (cursor != null) {
				String uId = cursor.getString(cursor.getColumnIndexOrThrow("UniqueId"));
				if (Var.notEmpty(uId) && (uId.startsWith("fb_") || uId.endsWith(CalFilter.LIST_ITEM_UID_SUFFIX)))
					cannotparticipate = true;
				if (!cannotparticipate) {
					boolean sharedfreebusy = sharedFreeBusy(cursor);
					if (sharedfreebusy) cannotparticipate = true;
				}
			}
		}
		finally { if (cursor != null) cursor.close(); }
		return cannotparticipate;
	}
	
	/**
	 * Loads the event by id and applies the cursor overload; a missing event gives false.
	 */
	public static boolean sharedFreeBusy(SQLiteDatabase db, String eventId) {
		boolean sharedfreebusy = false;
		Cursor cursor = null;
		try {
			cursor = getEventCursor(db, eventId);
			if (cursor != null) {
				sharedfreebusy = sharedFreeBusy(cursor);
			}
		}
		finally { if (cursor != null) cursor.close(); }
		return sharedfreebusy;
	}
	/**
	 * Requires both FLAGS_SHARE_AS and FLAGS_IN_HIDE_DETAILS_FORMAT in the Flags column of the
	 * current row; flags 0x3 give true, while 0x1 or 0x2 alone give false.
	 */
	public static boolean sharedFreeBusy(Cursor cursor) {
		boolean sharedfreebusy = false;
		if (cursor != null) {
			int evFlag = cursor.getInt(cursor.getColumnIndexOrThrow("Flags"));
			if ((evFlag & CalEvent.FLAGS_SHARE_AS) != 0 &&
					(evFlag & CalEvent.FLAGS_IN_HIDE_DETAILS_FORMAT) != 0)
				sharedfreebusy = true;
			else sharedfreebusy = false;
		}
		return sharedfreebusy;
	}
	
	/**
	 * Moving needs delete rights on the event where it is now and authoring rights in the target
	 * group; the delete check runs first and short-circuits the second.
	 */
	public static boolean canMoveEventTo(SQLiteDatabase db, String eventId, String toGroupId, String userId) {
		return canDeleteEvent(db, eventId, userId) && canAuthor(db, toGroupId, userId);
	}
	
	/**
	 * Same resolution as canEditEvent, with CAN_DELETE in place of CAN_EDIT. Only the fb_ prefix
	 * revokes the grant, so list-item rows stay deletable.
	 */
	public static boolean canDeleteEvent(SQLiteDatabase db, String eventId, String userId) {
		boolean candelete = false;
		Cursor cursor = null;
		try {
			cursor = getEventCursor(db, eventId);
			if (Var.isEmpty(userId)) userId = SelreRoDatabase.getUserId(db);
			if (cursor != null && Var.notEmpty(userId)) {
				//	if Custom Occurrence, use parent to check for authoring permission
				String parentId = cursor.getString(cursor.getColumnIndexOrThrow("RParentId"));
				if (Var.notEmpty(parentId) && !parentId.equals("null")) {
					cursor.close();
					cursor = getEventCursor(db, parentId);
				}
				if (cursor == null) return candelete;	//	custom occurrence has no parent
				String authorId = cursor.getString(cursor.getColumnIndexOrThrow("AuthorId"));
				String groupId = cursor.getString(cursor.getColumnIndexOrThrow("GroupId"));
				if (authorId != null && authorId.equals(userId))
					candelete = canAuthor(db, groupId, userId);
				if (!candelete)
					candelete = canDeleteAny(db, groupId, userId);
				if (candelete) {
					String uId = cursor.getString(cursor.getColumnIndexOrThrow("UniqueId"));
					if (Var.notEmpty(uId)) {
						if (uId.startsWith("fb_"))
							candelete = false;
					}
				}
			}
		}
		finally { if (cursor != null) cursor.close(); }
		return candelete;
	}
	
	/**
	 * Checks CAN_AUTHOR on an already open group member cursor that is positioned at the row to
	 * test.
	 */
	public static boolean canAuthor(Cursor gmCursor) {
		return testPermission(gmCursor, CAN_AUTHOR);
	}
	
	/**
	 * This cursor overload requires every bit of testperm to be set, whereas the database overload
	 * below accepts any one of them; an empty or null cursor gives false.
	 */
	private static boolean testPermission(Cursor gmCursor, int testperm) {
		boolean perm = false;
		if (gmCursor != null && gmCursor.getCount() != 0) {
			int calPerm = gmCursor.getInt(gmCursor.getColumnIndexOrThrow("CalendarPermissions"));
			if ((calPerm & testperm) == testperm) perm = true;
		}
		return perm;
	}
	
	public static boolean canView(SQLiteDatabase db, String groupId, String userId) {
		return testPermission(db, groupId, userId, CAN_VIEW);
	}
	
	/**
	 * Under the any-bit rule of testPermission, this is true when the member holds either CAN_VIEW
	 * or CAN_VIEW_BUSY.
	 */
	public static boolean canViewOrViewBusy(SQLiteDatabase db, String groupId, String userId) {
		return testPermission(db, groupId, userId, CAN_VIEW | CAN_VIEW_BUSY);
	}
	
	public static boolean canAuthor(SQLiteDatabase db, String groupId, String userId) {
		return testPermission(db, groupId, userId, CAN_AUTHOR);
	}
	
	public static boolean canEditAny(SQLiteDatabase db, String groupId, String userId) {
		return testPermission(db, groupId, userId, CAN_EDIT);
	}
	
	public static boolean canDeleteAny(SQLiteDatabase db, String groupId, String userId) {
		return testPermission(db, groupId, userId, CAN_DELETE);
	}
	
	/**
	 * Reads the member row for groupId and userId through SelreRoDatabase.getGroupMemberCursor and
	 * returns true if any bit of testperm is present in CalendarPermissions. Permissions 0x1
	 * tested with 0x81 give true. No member row gives false, and the cursor is closed in finally.
	 */
	private static boolean testPermission(SQLiteDatabase db, String groupId, String userId, int testperm) {
		boolean perm = false;
		Cursor gmcursor = null;
		try {
			gmcursor = SelreRoDatabase.getGroupMemberCursor(db, groupId, userId, false);
			if (gmcursor != null && gmcursor.getCount() != 0) {
				int calPerm = gmcursor.getInt(gmcursor.getColumnIndexOrThrow("CalendarPermissions"));
				perm = (calPerm & testperm) != 0;
			}
		}
		finally { if (gmcursor != null) gmcursor.close(); }
		return perm;
	}
	
	/**
	 * Returns the event row for id already moved to its first row, or null when no row matches;
	 * callers close a non-null result.
	 */
	public static Cursor getEventCursor(SQLiteDatabase db, String id) {
		String selection = "_id=?";
		String[] selectionArgs = new String[] { id };
		Cursor evtcursor = db.query(EVENTS_TABLE, null, selection,
    			selectionArgs, null, null, null);
		if (evtcursor.getCount() != 0) evtcursor.moveToFirst();
		else evtcursor = null;
		return evtcursor;
	}
	
	public static Cursor getEventUserCursorByEventId(SQLiteDatabase db, String evId) {
		return getEventUserCursor(db, null, evId, null);
	}
	
	/**
	 * A non-empty id selects by primary key alone. Otherwise the EventId and UserId filters are
	 * joined with AND, and rows with a WhenDeleted value are left out. The query runs only when
	 * Var.isEmpty reports neither the selection nor the arguments as empty, and the result is a
	 * cursor on its first row or null.
	 */
	public static Cursor getEventUserCursor(SQLiteDatabase db, String id, String evId, String uId) {
		Cursor cursor = null;
		String selection;
		String[] selectionArgs = null;
		if (Var.notEmpty(id)) {
			selection = "_id=?";
			selectionArgs = new String[] { id };
		}
		else {
			selection = "";
			ArrayList<String> argAL = new ArrayList<String>();
			if (Var.notEmpty(evId)) {
				selection += "EventId=?";
				argAL.add(evId);
			}
			if (Var.notEmpty(uId)) {
				if (Var.notEmpty(selection)) selection += " AND ";
				selection += "UserId=?";
				argAL.add(uId);
			}
			selection += " AND WhenDeleted IS NULL";
			if (argAL.size() > 0)
				selectionArgs = argAL.toArray(new String[argAL.size()]);
		}
		if (!Var.isEmpty(selection) && !Var.isEmpty(selectionArgs)) {
			Cursor eucursor = db.query(EVENTUSERS_TABLE, null, selection,
					selectionArgs, null, null, null);
			if (eucursor.getCount() > 0) {
				eucursor.moveToFirst();
				cursor = eucursor;
			}
		}
		return cursor;
	}
	
	public static Cursor getEventShareCursorByEventId(SQLiteDatabase db, String evId) {
		return getEventShareCursor(db, null, evId, null);
	}
	
	public static Cursor getEventShareCursorByEventIdAndGroupId(SQLiteDatabase db, String evId, String gId) {
		return getEventShareCursor(db, null, evId, gId);
	}
	
	/**
	 * Looks up event shares by row id, or by published event and subscribing group joined with
	 * AND. The query runs only when Var.isEmpty reports neither the selection nor the arguments as
	 * empty; a match comes back on its first row, otherwise null.
	 */
	public static Cursor getEventShareCursor(SQLiteDatabase db, String id, String evId, String gId) {
		Cursor cursor = null;
		String selection;
		String[] selectionArgs = null;
		if (Var.notEmpty(id)) {
			selection = "_id=?";
			selectionArgs = new String[] { id };
		}
		else {
			selection = "";
			ArrayList<String> argAL = new ArrayList<String>();
			if (Var.notEmpty(evId)) {
				selection += "PublishedEventId=?";
				argAL.add(evId);
			}
			if (Var.notEmpty(gId)) {
				if (selection.length() > 0)
					selection += " and ";
				selection += "SubscribingGroupId=?";
				argAL.add(gId);
			}
			if (argAL.size() > 0)
				selectionArgs = argAL.toArray(new String[argAL.size()]);
		}
		if (!Var.isEmpty(selection) && !Var.isEmpty(selectionArgs)) {
			Cursor escursor = db.query(EVENTSHARES_TABLE, null, selection,
					selectionArgs, null, null, null);
			if (escursor.getCount() > 0) {
				escursor.moveToFirst();
				cursor = escursor;
			}
		}
		return cursor;
	}
	
	public static Cursor getShareCursorByPublishingGroup(SQLiteDatabase db, String pubGid) {
		return getShareCursor(db, null, pubGid, null);
	}
	
	/**
	 * Looks up rows of SharesTable by id, or by publishing and subscribing group restricted to
	 * ContentType 1. The ContentType clause is added only in the group branch, so an id lookup
	 * returns the row whatever its content type.
	 */
	public static Cursor getShareCursor(SQLiteDatabase db, String id, String pubGid, String subGid) {
		Cursor cursor = null;
		String selection;
		String[] selectionArgs = null;
		if (Var.notEmpty(id)) {
			selection = "_id=?";
			selectionArgs = new String[] { id };
		}
		else {
			selection = "";
			ArrayList<String> argAL = new ArrayList<String>();
			if (Var.notEmpty(pubGid)) {
				selection += "PublishingGroupId=?";
				argAL.add(pubGid);
			}
			if (Var.notEmpty(subGid)) {
				if (selection.length() > 0)
					selection += " AND ";
				selection += "SubscribingGroupId=?";
				argAL.add(subGid);
			}
			if (selection.length() > 0)
				selection += " AND ContentType=1";
			if (argAL.size() > 0)
				selectionArgs = argAL.toArray(new String[argAL.size()]);
		}
		if (!Var.isEmpty(selection) && !Var.isEmpty(selectionArgs)) {
			Cursor scursor = db.query("SharesTable", null, selection,
					selectionArgs, null, null, null);
			if (scursor.getCount() > 0) {
				scursor.moveToFirst();
				cursor = scursor;
			}
		}
		return cursor;
	}
	
	/**
	 * Maps tag id to name for the group's undeleted tags, skipping rows with an empty id or name;
	 * a later row with the same id overwrites an earlier one. An empty map means the group has no
	 * such tags.
	 */
	public static HashMap<String, String> getTagsMap(SQLiteDatabase db, String gId) {
		HashMap<String, String> map_t_name = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			cursor = getTagCursor(db, gId);
			if (cursor != null) {
				int cId = cursor.getColumnIndexOrThrow("_id");
				int cName = cursor.getColumnIndexOrThrow("Name");
				// getTagCursor has already moved to the first row, so the loop reads before it
				// advances.
				boolean hasMore = true;
				while (hasMore) {
					String tId = cursor.getString(cId);
					String tName = cursor.getString(cName);
					if (Var.notEmpty(tId) && Var.notEmpty(tName))
						map_t_name.put(tId, tName);
					hasMore = cursor.moveToNext();
				}
			}
		}
		finally { if (cursor != null) cursor.close(); }
		return map_t_name;
	}
	
	/**
	 * Turns the tag ordering map into a list of tag ids sorted by their order value, then hands it
	 * to getTagsMapWithOrder_low. For example {a=5, b=2, c=9} sorts to [2, 5, 9] and gives [b, a,
	 * c].
	 */
	public static ArrayList<String>[] getTagsMapWithOrder(SQLiteDatabase db, String gId) {
		HashMap<String, Integer> tagOrder = CalTab.getTagOrderingMap(db, gId);
		ArrayList<String> orderedTagIdAL = new ArrayList<String>();
		if (tagOrder != null && tagOrder.size() > 0) {
			try {
				int[] orderVals = Var.getIntArray(tagOrder.values());
				String[] orderedTagIds = new String[orderVals.length];
				Arrays.sort(orderVals);
				ArrayList<Integer> orderAL = new ArrayList<Integer>();
				for (int i = 0; i < orderVals.length; i++) orderAL.add(Integer.valueOf(orderVals[i]));
				Set<String> keys = tagOrder.keySet();
				for (String key : keys) {
					// indexOf finds the first slot holding that value, so tags that share an order
					// value land in the same slot and the later key wins; unfilled slots stay null
					// and are skipped below.
					int idx = orderAL.indexOf(tagOrder.get(key));
					if (idx > -1) orderedTagIds[idx] = key;
				}
				for (int i = 0; i < orderedTagIds.length; i++) {
					String tid = orderedTagIds[i];
					if (Var.notEmptyNotNull(tid)) orderedTagIdAL.add(tid);
				}
			}
			catch (Exception e) { orderedTagIdAL = new ArrayList<String>(); }
		}
		return getTagsMapWithOrder_low(db, gId, orderedTagIdAL);
	}
	
	/**
	 * Returns two parallel lists, ids at index 0 and names at index 1, built from the tag cursor.
	 * They are then reordered so the ids named in orderedTagIdAL come first in that order,
	 * followed by the rest in cursor order.
	 */
	public static ArrayList<String>[] getTagsMapWithOrder_low(SQLiteDatabase db, String gId, ArrayList<String> orderedTagIdAL) {
        ArrayList<String> tIdAL = new ArrayList<String>();
		ArrayList<String> tNAL = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = getTagCursor(db, gId);
			if (cursor != null) {
				int cId = cursor.getColumnIndexOrThrow("_id");
				int cName = cursor.getColumnIndexOrThrow("Name");
				boolean hasMore = true;
				while (hasMore) {
					String tId = cursor.getString(cId);
					String tName = cursor.getString(cName);
					if (Var.notEmpty(tId) && Var.notEmpty(tName)) {
						tIdAL.add(tId);
						tNAL.add(tName);
					}
					hasMore = cursor.moveToNext();
				}
			}
		}
		finally { if (cursor != null) cursor.close(); }
		if (orderedTagIdAL != null && orderedTagIdAL.size() > 0) {
			// Walking backwards and moving each found id to the front leaves the list in the given
			// order: cursor [x, a, b, c] with order [b, a] becomes [a, x, b, c] and then [b, a, x,
			// c]. Ids absent from the cursor are skipped, and the name list moves in step so it
			// stays aligned.
			for (int i = orderedTagIdAL.size() - 1; i >= 0; i--) {
				String tid = orderedTagIdAL.get(i);
				int idx = tIdAL.indexOf(tid);
				if (idx > -1) {
					tIdAL.remove(idx);
					String tn = tNAL.remove(idx);
					tIdAL.add(0, tid);
					tNAL.add(0, tn);
				}
			}
		}
        return new ArrayList[] { tIdAL, tNAL };
	}
	
	/**
	 * Returns the group's tags that have no WhenDeleted value, positioned at the first row, or
	 * closes the empty cursor and returns null.
	 */
	public static Cursor getTagCursor(SQLiteDatabase db, String gId) {
		String selection = "GroupId=? AND WhenDeleted IS NULL";
		String[] selectionArgs = new String[] { gId };
		Cursor cursor = db.query("TagNamesTable", null, selection,
				selectionArgs, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
		}
		else {
			cursor.close();
			cursor = null;
		}
		return cursor;
	}
	
	/**
	 * Returns every event share whose published event id is eId, on its first row, or null after
	 * closing an empty result.
	 */
	public static Cursor getEventSharesOf(SQLiteDatabase db, String eId) {
		String selection = CalFilter.EVENT_SHARE_PUBLISHED_EVENT_ID + "=?";
		String[] selectionArgs = new String[] { eId };
		Cursor cursor = db.query(EVENTSHARES_TABLE, null, selection,
				selectionArgs, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
		}
		else {
			cursor.close();
			cursor = null;
		}
		return cursor;
	}
	
	/**
	 * Recomputes the event's alarm when the row exists, then clears the filter caches for eId
	 * whether or not the row was found.
	 */
	public static void handleEventChanged(SQLiteDatabase db, String eId) {
		Cursor e = null;
		try {
			e = SelreRoDatabase.getCursor(db, CalEvent.EVENTS_TABLE, eId);
			if (e != null)
				updateAlarm(db, e);
		}
		finally { if (e != null) e.close(); }
		CalFilter.clearCaches(eId);
	}
	
	public static void updateAlarm(SQLiteDatabase db, Cursor e) {
		try {
    		// Alarms are evaluated from five minutes before now (300000 ms), then the alarm
    		// service is started with the PROCESS_ALARMS action; this needs
    		// SelreRoActivity.globalAppContext to be set.
    		CalAlarmService.updateAlarm(db, e, null, new Date(System.currentTimeMillis() - 300000L));
    		Intent intent = new Intent("com.selrero.airsetlib.PROCESS_ALARMS");
    		intent.setClass(SelreRoActivity.globalAppContext, CalAlarmService.class);
    		SelreRoActivity.globalAppContext.startService(intent);
		}
		catch (Exception e1) {
			Log.w("Calendar", "WARNING - unable to set Alarm entry for Event " + SelreRoDatabase.getId(e));
		}
	}
	
	/**
	 * Reads the six reminder columns of the cursor's current row; getColumnIndexOrThrow throws if
	 * the cursor lacks any of them.
	 */
	public static AlarmSetting getAlarmSetting(Cursor c) {
		AlarmSetting as = new AlarmSetting();
		as.remOne = c.getInt(c.getColumnIndexOrThrow("RemOne"));
		as.remTwo = c.getInt(c.getColumnIndexOrThrow("RemTwo"));
		as.remHourly = c.getInt(c.getColumnIndexOrThrow("RemHourly"));
		as.remDaily = c.getInt(c.getColumnIndexOrThrow("RemDaily"));
		as.remWeekly = c.getInt(c.getColumnIndexOrThrow("RemWeekly"));
		as.remMonthly = c.getInt(c.getColumnIndexOrThrow("RemMonthly"));
		return as;
	}
	
	public static boolean hasAlarm(Cursor e) {
		return hasAlarm(getAlarmSetting(e));
	}
	
	public static boolean hasAlarm(AlarmSetting as) {
		return (as.remOne + as.remTwo + as.remHourly + as.remDaily + as.remWeekly + as.remMonthly) > 0;
	}
	
	/**
	 * Returns the highlight color for an event color attribute made of cs followed by a decimal
	 * index, so cs3 gives ColorUtils.hilightColors[3]. A blank value, any other value, or a row
	 * without an id gives null. A non-numeric index makes parseInt throw.
	 */
	public static String getEventSpecificColor(SQLiteDatabase db, Cursor e) {
		String s = null;
		if (SelreRoDatabase.getId(e) != null) {
			String ec = SelreRoDatabase.getAttr(db, e, CalEvent.EXTRA_ATTR_EVENT_COLOR, "");
			if (!Var.isEmptyTrimmed(ec) && ec.indexOf("cs") == 0) {
				int cId = Integer.parseInt(ec.substring(2), 10);
				s = ColorUtils.hilightColors[cId];
			}
		}
		return s;
	}
	
	/**
	 * An event is untimed when its Start column is SQL NULL.
	 */
	public static boolean getIsUntimed(Cursor e) {
		return e.isNull(e.getColumnIndexOrThrow("Start"));
	}
	
	/**
	 * TimeZone code 0 selects the data time zone, -1 selects the viewing time zone, and any other
	 * code selects the event's own zone from EventTimeZone.
	 */
	public static TimeZone getDisplayTimeZone(SQLiteDatabase db, Cursor e) {
		int tzId = e.getInt(e.getColumnIndexOrThrow("TimeZone"));
		return tzId == 0 ? SelreRoDatabase.getDataTimeZone(db) :
				   tzId == -1 ? Calendar.getViewingTimeZone() :
					getEventTimeZone(db, e);
				   
	}
	
	/**
	 * EventTimeZone -1 marks a floating event and returns null; other codes are resolved through
	 * SelreRoTimeZone.
	 */
	public static TimeZone getEventTimeZone(SQLiteDatabase db, Cursor e) {
		int tzId = e.getInt(e.getColumnIndexOrThrow("EventTimeZone"));
		return tzId == -1 ? null :
				SelreRoTimeZone.getTimeZone(db, tzId);
	}
	
	/**
	 * True for any TimeZone code other than the 0 and -1 codes that getDisplayTimeZone maps to
	 * shared zones.
	 */
	public static boolean isTimeZoneSpecific(Cursor e) {
		int tzId = e.getInt(e.getColumnIndexOrThrow("TimeZone"));
		return tzId != 0 && tzId != -1;
	}

	/**
	 * Combines StartDay with the minute offset in Start, read in the display zone; untimed events
	 * use the event zone instead, which is null for a floating event.
	 */
	public static Date getStartTime(SQLiteDatabase db, Cursor e) {
		int startDay = e.getInt(e.getColumnIndexOrThrow("StartDay"));
		final int minutesIntoDay;
		final TimeZone tz;
		if (!getIsUntimed(e)) {
			minutesIntoDay = e.getInt(e.getColumnIndexOrThrow("Start"));
			tz = getDisplayTimeZone(db, e);
		}
		else {	//	set time to 11:30 - this will at least put it on the right day part of the time
			minutesIntoDay = 690;
			tz = getEventTimeZone(db, e);
		}
		return CalUtils.getTime(startDay, minutesIntoDay, tz);
	}
	
	/**
	 * End of the first occurrence: EndDay, or StartDay when EndDay is 0, at Start plus EndDelta
	 * minutes in the display zone. Start 600 with EndDelta 90 gives minute 690 of that day.
	 */
	public static Date getFirstOccurenceEndTime(SQLiteDatabase db, Cursor e) {
		int endDay = e.getInt(e.getColumnIndexOrThrow("EndDay"));
		if (endDay == 0) endDay = e.getInt(e.getColumnIndexOrThrow("StartDay"));
		int minutesIntoDay = e.getInt(e.getColumnIndexOrThrow("Start"))
				+ e.getInt(e.getColumnIndexOrThrow("EndDelta"));
		TimeZone tz = getDisplayTimeZone(db, e);
		return CalUtils.getTime(endDay, minutesIntoDay, tz);
	}
	
	/**
	 * Latest start any occurrence can have: the single start for RType 0 or below, the end of time
	 * for a recurrence with RUntilDay 0, and otherwise RUntilDay at the event's start minute.
	 */
	public static Date getLastPossibleStartTime(SQLiteDatabase db, Cursor e) {
		final Date startTime;
		if (e.getInt(e.getColumnIndexOrThrow("RType")) <= 0) {
    		startTime = getStartTime(db, e);
		}
		else {
    		int rUntilDay = e.getInt(e.getColumnIndexOrThrow("RUntilDay"));
    		if (rUntilDay == 0)
    			startTime = CalUtils.getEndOfTime();
    		else {
    			// Uses the same minute and zone choice as getStartTime, so the last start of an
    			// untimed event also falls at minute 690.
    			int minutesIntoDay = getIsUntimed(e) ? 690 : e.getInt(e.getColumnIndexOrThrow("Start"));
    			TimeZone tz = getIsUntimed(e) ? getEventTimeZone(db, e) : getDisplayTimeZone(db, e);
    			startTime = CalUtils.getTime(rUntilDay, minutesIntoDay, tz);
    		}
		}
		return startTime;
	}
	
	/**
	 * Whole minutes between the start and the end of the first occurrence, truncated toward zero
	 * by the long division before the int cast; times 90 minutes apart give 90.
	 */
	public static int getDuration(SQLiteDatabase db, Cursor e) {
		return (int)((getFirstOccurenceEndTime(db, e).getTime() - getStartTime(db, e).getTime()) / 60000); 
	}

	/**
	 * Day numbers and minutes into the day for a span as seen in a viewing zone. The minutes stay
	 * null for untimed events, and endMinute can be 1440 when the span ends exactly at midnight.
	 */
	public static class EventDayAndTime {
		int startDay;
		int endDay;
		Integer startMinute = null;
		Integer endMinute = null;
	}

	/**
	 * Span of one occurrence. A recurring untimed event keeps its day count, shifted to the
	 * occurrence day. A recurring timed event applies the first occurrence's duration from
	 * occStartTime. A non-recurring event uses its own start.
	 */
	public static EventDayAndTime getDayAndTimeInTimeZone(SQLiteDatabase db, Cursor e, Integer occStartDay, 
														  Date occStartTime, TimeZone viewingTimeZone) {
		EventDayAndTime time;
		int rType = e.getInt(e.getColumnIndexOrThrow("RType"));
		if (rType > 0) {
			if (getIsUntimed(e)) {
				time = getDayAndTimeInTimeZone(db, e, viewingTimeZone);
				// Without an occurrence day, it is derived from occStartTime in the event zone, or
				// in the viewing zone when the event is floating.
				if (occStartDay == null) {
					TimeZone etz = getEventTimeZone(db, e);
					if (etz == null) etz = viewingTimeZone;
					occStartDay = CalUtils.getDayNumFromDate(occStartTime, etz);
				}
				// Keeps the day length, so StartDay 100 and EndDay 102 with occurrence day 200
				// give days 200 to 202.
				time.endDay = occStartDay + time.endDay - time.startDay;
				time.startDay = occStartDay;
			}
			else {
				int duration = getDuration(db, e);
				time = getDayAndTimeInTimeZone(occStartTime, duration, viewingTimeZone);
			}
		}
		else time = getDayAndTimeInTimeZone(db, e, viewingTimeZone);
		return time;
	}

	/** Uses the event's own start day and time; recurrence is not taken into account.
	 */
	public static EventDayAndTime getDayAndTimeInTimeZone(SQLiteDatabase db, Cursor e, TimeZone viewingTimeZone) {
		EventDayAndTime time;
		// Untimed spans are whole days, and a NULL EndDay makes a one-day span.
		if (getIsUntimed(e)) {
			time = new EventDayAndTime(); 
			time.startDay = e.getInt(e.getColumnIndexOrThrow("StartDay"));
			int cEventEndDay = e.getColumnIndexOrThrow("EndDay");
			time.endDay = time.startDay;
			if (!e.isNull(cEventEndDay)) time.endDay = e.getInt(cEventEndDay);
		}
		else {
			Date startTime = getStartTime(db, e);
			int duration = getDuration(db, e);
			time = getDayAndTimeInTimeZone(startTime, duration, viewingTimeZone);
		}
		return time;
	}

	/**
	 * Shifts startTime into the viewing zone's wall clock, then derives days and minutes from that
	 * neutral timestamp. An end exactly at midnight with a non-zero duration is counted on the
	 * previous day as minute 1440. Start 1320 with duration 120 ends at minute 0 of the next day,
	 * so endDay drops back and endMinute becomes 1320 + (0 - 1320 + 1440) = 1440. Spans longer
	 * than MAX_EVENT_DURATION_IN_DAYS are clipped.
	 */
	public static EventDayAndTime getDayAndTimeInTimeZone(Date startTime, int duration, TimeZone viewingTimeZone) {
		EventDayAndTime dayAndTime = new EventDayAndTime();
		Long timeZoneNuetralStartTime = CalUtils.getTimeZoneNuetralTimestamp(startTime, viewingTimeZone);
		int startDay = CalUtils.getDaysSinceJavaTimeOrigin(timeZoneNuetralStartTime);
		dayAndTime.startDay = startDay;
		Long timeZoneNeutralEndFirstOccTime = timeZoneNuetralStartTime + duration * 60L * 1000L;
		int endDay = CalUtils.getDaysSinceJavaTimeOrigin(timeZoneNeutralEndFirstOccTime);
		int minute = CalUtils.getMinutesIntoDay(timeZoneNuetralStartTime);
		// delta goes negative when the span crosses midnight, and endMinute is still the minute
		// into endDay; start 1380 with duration 120 gives endMinute 60.
		int delta = CalUtils.getMinutesIntoDay(timeZoneNeutralEndFirstOccTime) - minute;
		if (CalUtils.getMinutesIntoDay(timeZoneNeutralEndFirstOccTime) == 0 && duration != 0) {
			endDay--;
			delta += 1440;
		}
		if (endDay - startDay > MAX_EVENT_DURATION_IN_DAYS) endDay = startDay + MAX_EVENT_DURATION_IN_DAYS;
		dayAndTime.endDay = endDay;
		dayAndTime.startMinute = minute;
		dayAndTime.endMinute = minute + delta;
		return dayAndTime;
	}

	/**
	 * Share-as view of an event: whether the flag is set, plus the subject and note shown in place
	 * of the real details.
	 */
	public static class ShareAsInfo {
		public boolean shareAs;
		public String saSubject;
		public String saNote;
	}
	
	/**
	 * Shows the share-as subject when getEventShareAsInfo returns info with shareAs set, otherwise
	 * the event's own Subject.
	 */
	public static String getSubjectOrShareAs(SQLiteDatabase db, Cursor e, String curGroupId) {
		ShareAsInfo sai = getEventShareAsInfo(db, e, curGroupId);
		return (sai != null && sai.shareAs) ? sai.saSubject 
				: e.getString(e.getColumnIndexOrThrow("Subject"));
	}
	
	/**
	 * With no current group, share-as info goes only to a user who cannot view the event's group.
	 * With a current group, it is given only when the event belongs to a different group. Both
	 * paths ask for null when the share-as flag is off.
	 */
	public static ShareAsInfo getEventShareAsInfo(SQLiteDatabase db, Cursor e, String curGroupId) {
		ShareAsInfo saInfo;
		if (curGroupId == null) {
			saInfo = getEventShareAsInfo(db, e, true);
			if (saInfo != null) {
				String eventGroupId = e.getString(e.getColumnIndexOrThrow("GroupId"));
				// A user who can view the owning group sees the real event, so the substitute is
				// dropped.
				if (canView(db, eventGroupId, SelreRoDatabase.getUserId(db)))
					saInfo = null;
			}
		}
		else {
			String groupId = e.getString(e.getColumnIndexOrThrow("GroupId"));
			if (!groupId.equals(curGroupId)) {
				saInfo = getEventShareAsInfo(db, e, true);
			}
			else saInfo = null;
		}
		return saInfo;
	}
	
	/**
	 * Custom occurrences take their share-as info from the parent row, and a missing parent gives
	 * null. Otherwise a cleared FLAGS_SHARE_AS yields null when nullIfNoShareAs is true, or info
	 * with shareAs false. The subject falls back to getDefaultShareAsSubject, and a blank note
	 * becomes an empty string.
	 */
	public static ShareAsInfo getEventShareAsInfo(SQLiteDatabase db, Cursor e, boolean nullIfNoShareAs) {
		ShareAsInfo shareAs;
		String rParentId = e.getString(e.getColumnIndexOrThrow("RParentId"));
		if (Var.notEmptyNotNull(rParentId)) {
			shareAs = null;
			Cursor eParent = null;
			try {
				eParent = SelreRoDatabase.getCursor(db, CalEvent.EVENTS_TABLE, rParentId);
				if (eParent != null)
					shareAs = getEventShareAsInfo(db, eParent, nullIfNoShareAs);
			}
			finally { if (eParent != null) eParent.close(); }
		}
		else {
			int evFlag = e.getInt(e.getColumnIndexOrThrow("Flags"));
			boolean saFlag = (evFlag & FLAGS_SHARE_AS) != 0;
			if (!saFlag && nullIfNoShareAs) {
				shareAs = null;
			}
			else {
				shareAs = new ShareAsInfo();
				shareAs.shareAs = saFlag;
				String sub = SelreRoDatabase.getAttr(db, e, CalEvent.EXTRA_ATTR_SHARE_AS_SUBJECT, null);
				
				if (Var.isEmptyTrimmed(sub)) {
					String gId = e.getString(e.getColumnIndexOrThrow("GroupId"));
					sub = getDefaultShareAsSubject(db, gId);
				}
				shareAs.saSubject = sub;
				String note = SelreRoDatabase.getAttr(db, e, CalEvent.EXTRA_ATTR_SHARE_AS_NOTE, null);
				if (Var.isEmptyTrimmed(note)) note = "";
				shareAs.saNote = note;
			}
		}
		return shareAs;
	}
	
	/**
	 * For the personal group the subject is the first word of the user's full name followed by -
	 * Busy. For other groups it is the group name followed by - Busy, or just Busy when the group
	 * row or its name is missing.
	 */
	public static String getDefaultShareAsSubject(SQLiteDatabase db, String groupId) {
		String s;
		if (groupId.equals(SelreRoDatabase.getPersonalGroupId(db))) {
			String firstName = SelreRoDatabase.getUserFullName(db);
			// Only a space after the first character cuts the name, so a name with no space, or
			// one starting with a space, is used whole.
			int si = firstName.indexOf(" ");
			if (si > 0) firstName = firstName.substring(0, si);
			s = firstName + " - " + CalEvent.S_BUSY;
		}
		else {
			s = CalEvent.S_BUSY;
			Cursor g = null;
			try {
				g = SelreRoDatabase.getCursor(db, "GroupsTable", groupId);
				if (g != null) {
					String gn = g.getString(g.getColumnIndexOrThrow("Name"));
					if (Var.notEmpty(gn)) s = gn + " - " + CalEvent.S_BUSY;
				}
			}
			finally { if (g != null) g.close(); }
		}
		return s;
	}
	
	/**
	 * Describes the event in its own zone, which is null for floating events and is then printed
	 * as Floating.
	 */
	public static String getBasicInfo(SQLiteDatabase db, Cursor e) {
		TimeZone tz = getEventTimeZone(db, e);

		return getBasicInfo(db, e, tz);
	}

	/**
	 * Builds a one-line diagnostic with the id or the words new event, the formatted start and its
	 * epoch milliseconds, plus the recurrence fields when RType is positive.
	 */
	public static String getBasicInfo(SQLiteDatabase db, Cursor e, TimeZone tz) {
		String recurInfo = "";
		if (e.getInt(e.getColumnIndexOrThrow("RType")) > 0)
    		recurInfo = CalEvent.getBasicRecurInfo(e);

		return " * DETAILS: "
    			+ (Var.notEmpty(SelreRoDatabase.getId(e)) ? "eId="+SelreRoDatabase.getId(e) : "new event")
    			+ "|startTime="
    			+ (tz == null ? "Floating" : CalUtils.dateFormat(getStartTime(db, e), tz, null))
    			+ " (" + getStartTime(db, e).getTime() + ")"
    			+ "|" + recurInfo + "\n";
	}
	
	/**
	 * Diagnostic text with the RFC 822 start in tz, the first reminder and the recurrence fields.
	 */
	public static String getRecurInfo(SQLiteDatabase db, Cursor e, TimeZone tz) {
		return " * START=" + (tz == null ? "Floating" : 
    		CalUtils.formatRFC822Date(getStartTime(db, e), tz, 1))
    			+ " REM1=" + e.getInt(e.getColumnIndexOrThrow("RemOne"))
    			+ getBasicRecurInfo(e);
	}
	
	/**
	 * U is T for an untimed event and F otherwise, followed by the raw RType, RInterval, RInstance
	 * and RDayOfWeekMask values.
	 */
	public static String getBasicRecurInfo(Cursor e) {
		return " U=" + (e.isNull(e.getColumnIndexOrThrow("Start")) ? "T" : "F")
    			+ " R=" + e.getInt(e.getColumnIndexOrThrow("RType"))
    			+ " INT=" + e.getInt(e.getColumnIndexOrThrow("RInterval"))
    			+ " INST=" + e.getInt(e.getColumnIndexOrThrow("RInstance"))
    			+ " DOWMASK=" + e.getInt(e.getColumnIndexOrThrow("RDayOfWeekMask"))
    			+ " DEL=";
	}
	
	/**
	 * Holds one event placed in a view. sortType starts equal to type, while isEndDay and sortTime
	 * keep their defaults of false and null.
	 */
	public CalEvent(
			String _id, String groupId, int type, int rType, int dayNum,
			Long occStartTime, int viewId, String subject, String tags, String eventTimeZoneId, int endDay) {
		super();
		this._id = _id;
		this.groupId = groupId;
		this.type = type;
		this.sortType = type;
		this.rType = rType;
		this.dayNum = dayNum;
		this.endDay = endDay;
		this.occStartTime = occStartTime;
		this.viewId = viewId;
		this.subject = subject;
		this.tags = tags;
		this.eventTimeZoneId = eventTimeZoneId;
    }
	/**
	 * Package-access instance fields; the constructor fills all of them except isEndDay and
	 * sortTime.
	 */
	boolean isEndDay;
	String subject;
	String tags;
	String eventTimeZoneId;
	String groupId;
	String _id;
	int type;
	int viewId;
	int dayNum;
	Long occStartTime;
	int rType;
	Integer sortTime;
	int sortType;
	int endDay;
}
