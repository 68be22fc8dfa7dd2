/*
 * Decides whether calendar events show on the current tab, by building FilterRules for the open
 * group (or the All tab) and testing each event cursor against them. getStandardFilterRules
 * collects the primary groups, then extendFilterRulesForPrimaryGroupIds follows share rows
 * transitively to find source groups and users whose events also appear. isVisible calls
 * isVisibleLow for the base status (primary, participant, share or overlay) and then narrows it
 * with the tab, checkbox and legend filters. Shared static caches (group lists, filter rules,
 * per-event status, event user and event share tables) are filled lazily on first use and dropped
 * by clearCaches whenever the data may have changed.
 */
package com.selrero.airsetlib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class CalFilter
{	
	/**
	 * Placeholder id used as a cache key and filter value when no group is open, so All-tab
	 * entries share one slot in filterRules and vowS.
	 */
	public static final String MATCH_FOR_ALL_GROUPS = "all-groups";
	/**
	 * getIsListItem treats an event as a list item when its UniqueId ends with this suffix.
	 */
	public static String LIST_ITEM_UID_SUFFIX = "@airsetlistitem";
	
	//  ********  STORAGE THAT IS GENERAL, NOT JUST TO SAVE PROCESSING AND CACHE VALUES  ***********
	public static ArrayList<String> customizedAllGroups = null;
	
	/**
	 * Cached result of getUnHiddenGroups; null means not yet computed or cleared by
	 * clearVisibleEventsCache.
	 */
	public static ArrayList<String> unhiddenGroups = null;
	
	/**
	 * FilterRules cached per group id, with MATCH_FOR_ALL_GROUPS for the All tab;
	 * getCurrentFilterRules fills it and clearVisibleEventsCache replaces it.
	 */
	protected static HashMap<String, FilterRules> filterRules = new HashMap<String, FilterRules>();
	
	/**
	 * Cache of event visibility statuses, keyed by group id (or MATCH_FOR_ALL_GROUPS),
	 * then by event id.
	 */
	private static HashMap<String, HashMap<String, Integer>> vowS = new HashMap<String, HashMap<String, Integer>>();

	/**
	 * Activity reference held statically for the rest of the program; it is not read anywhere in
	 * this class.
	 */
	public static SelreRoActivity context;
	
	/**
	 * Last group id that getGroupId saw, with "" standing for the All tab; a change resets
	 * curIsGroupIsFriendsGroup.
	 */
	private static String lastGroup = "";
	/**
	 * Cached result of onFriendsGroup for lastGroup; null means it must be recomputed.
	 */
	private static Boolean curIsGroupIsFriendsGroup = null;
	
	/**
	 * Results of isVisible and isVisibleLow; only VISIBILITY_NONE means hidden, and the others
	 * record why an event is shown.
	 */
	public static int VISIBILITY_NONE = 0;
	public static int VISIBILITY_DEFAULT = 1;
	public static int VISIBILITY_PRIMARY = 2;
	public static int VISIBILITY_PARTICIPANT = 3;
	public static int VISIBILITY_SHARE = 4;
	public static int VISIBILITY_PERSONAL_OVERLAY = 5;
	
	//*****  EVENT USER STORAGE  ****
	
	public static String TAG_NAMES_GROUP_ID = "GroupId";
	public static String EVENT_USER_EVENT_ID = "EventId";
	public static String EVENT_USER_USER_ID = "UserId";
	public static String EVENT_USER_PSTATUS = "PStatus";
	
	public static String MATCH_FOR_NO_PARTICIPANTS = "none";
	
	private static boolean haveCompiledEventUsersInfo = false;
	private static HashMap<String, Integer> eventUserPStatusCache = new HashMap<String, Integer>();
	/**
	 * Column indexes into EventUsersTable, looked up on the first compileEventUserInfo that finds
	 * rows and reused after that.
	 */
	public static int cEventUserEventId = 0;
	public static int cEventUserUserId = 0;
	public static int cEventUserPStatus = 0;

	
	//*****  EVENT SHARE STORAGE  ****
	
	public static String EVENT_SHARE_PUBLISHED_EVENT_ID = "PublishedEventId";
	public static String EVENT_SHARE_SUBSCRIBING_GROUP_ID = "SubscribingGroupId";
	// Values: non-zero for share/visible, 0 for do not share
	public static String EVENT_SHARE_SHARE_MODE = "ShareMode";
	/**
	 * Column indexes into EventSharesTable, set on the first compileEventShareInfo and reused
	 * after that.
	 */
	public static int cEventShareSubscribingGroupId = 0;
	public static int cEventSharePublishedEventId = 0;
	public static int cEventShareShareMode = 0;
	
	protected static boolean haveCompiledEventShareInfo = false;
	private static HashMap<String, ShareInfo> eventSharesCache = new HashMap<String, ShareInfo>();
	
	//*****  SHARE STORAGE  ****
	
	public static String SHARE_PUBLISHING_GROUP_ID = "PublishingGroupId";
	public static String SHARE_SUBSCRIBING_GROUP_ID = "SubscribingGroupId";
	// Values:  0 or null: share all types of content
	//          otherwise: share only this type of content
	public static String SHARE_CONTENT_TYPE = "ContentType";
	// Values:  empty: all items shared
	//          otherwise: id of the item shared
	public static String SHARE_CONTENT_ID = "ContentId";
	
	public static String SHARE_PUBLIC_ITEM_ID = "PublicItemId";
	
	public static String SHARE_USER_ID = "UserId";
	
	/**
	 * Upper bound on the extra rounds getAllNestedFullSharesToLow runs when it follows shares of
	 * shares, so a full call scans the share rows at most eleven times.
	 */
	public static int MAXIMUM_SHARE_NESTING_LEVEL = 10;
	
	/**
	 * Column indexes into SharesTable, set on the first getAllNestedFullSharesTo and read by
	 * getAllNestedFullSharesToLow, which depends on them being set first.
	 */
	private static int cSharePublishingGroupId= 0;
	private static int cShareSubscribingGroupId = 0;
	private static int cShareContentId = 0;
	private static int cShareContentType = 0;
	private static int cSharePublicItemId = 0;
	private static int cShareUserId = 0;
	
	/**
	 * Get the current openGroupId.  Use this instead of the class variable in 
	 * SelreRoActivity wherever appropriate to get the group id. 
	 * Group id is set to null if it's on the All tab
	 * @return the string, or null if the group id is empty
	 */
	public static String getGroupId()
	{
		// Empty and null ids are both normalized to "" so that lastGroup compares the same for
		// either form of the All tab.
		String gId = SelreRoActivity.getGroupId();
		if (Var.isEmpty(gId)) gId = "";
		
		// This code is here to maintain the onFriendsGroup cache
		if (!gId.equals(lastGroup))
		{
			// A new group makes the cached friends-group answer stale, so it is cleared here and
			// onFriendsGroup recomputes it on its next call.
			lastGroup = gId;
			curIsGroupIsFriendsGroup = null;
			
		}
		// Callers receive null rather than "" for the All tab; getIsOnAllTab relies on this.
		if (gId.equals("")) gId = null;
		return(gId);
	}
	
	/**
	 * Unlike getGroupId, returns MATCH_FOR_ALL_GROUPS instead of null, so the value can serve
	 * directly as a cache key (for example in isVisible), and it does not touch the friends-group
	 * cache.
	 */
	public static String getGroupIdLowStringForAll()
	{
		String gId = SelreRoActivity.getGroupId();
		if (Var.isEmpty(gId)) gId = MATCH_FOR_ALL_GROUPS;
		return(gId);
	}
	
	public static boolean getIsOnAllTab()
	{
		return(getGroupId() == null);
	}
	
	public static String stringForAll(String g)
	{
		return(Var.isEmpty(g) ? MATCH_FOR_ALL_GROUPS : g);
	}
	
	
	/**
	 * If this is an All groups tab, return the list of all groups that will be visible on 
	 * the tab; otherwise return a list holding only the current group.
	 */
	public static ArrayList<String> getContextGroups(SQLiteDatabase db)
	{
		// On the All tab the list comes from the shared customizedAllGroups cache, so callers must
		// not change it; for one group a fresh single-element list is built.
		ArrayList<String> c = null;
		if (getIsOnAllTab())
		{
			c = getCustomizedAllGroups(db);
		}
		else
		{
			c = new ArrayList<String>();
			c.add(getGroupId());
		}
		return(c);
	}
	
	/**
	 * Answers whether the open group is another person's personal group, computing it at most once
	 * per group and storing it in curIsGroupIsFriendsGroup; the All tab always counts as false.
	 */
	public static boolean onFriendsGroup(SQLiteDatabase db)
	{
		if (curIsGroupIsFriendsGroup == null)
		{
			if (getIsOnAllTab())
			{
				curIsGroupIsFriendsGroup = false;
			}
			else
			{
				Cursor g = null;
				try
				{
					g = SelreRoDatabase.getGroupCursor(db, getGroupId());
					curIsGroupIsFriendsGroup = SelreRoDatabase.isOtherPersonalGroup(db, g);
				}
				finally
				{
					// The group cursor is closed even if isOtherPersonalGroup throws; the cached
					// value then stays null and is recomputed on the next call.
					if (g != null) g.close();
				}
			}
		}
		return(curIsGroupIsFriendsGroup);
	}
	
	/**
	 * Get the filter rules for the current group or all groups as appropriate.
	 * The rules are cached per group.
	 * @return the filter rules, or null if there is no database
	 */
	public static FilterRules getCurrentFilterRules(SQLiteDatabase db)
	{
		FilterRules fr = null;
		if (db != null)
		{
			// Lookup and insert run under the map's lock, so two threads can't both build and
			// store rules for the same group.
			synchronized (filterRules)
			{
				String g = getGroupId();
				fr = filterRules.get(stringForAll(g));
				if (fr == null)
				{
					// Built with forceShowAll false and no overlay users, so cached rules never
					// carry personal overlay ids.
					fr = getStandardFilterRules(db, false, null);
					filterRules.put(stringForAll(g), fr);
				}
			}
		}
		return(fr);
	}
	
	/**
	 * Builds fresh, uncached rules; forceShowAll builds All-tab rules even when a single group is
	 * open, and personalOverlayUserIds is stored as given so isVisibleLow can accept events that
	 * those users take part in.
	 */
	public static FilterRules getStandardFilterRules(SQLiteDatabase db, boolean forceShowAll, HashSet<String> personalOverlayUserIds)
	{
		boolean showAll = getIsOnAllTab() || forceShowAll;
		String gID = showAll ? MATCH_FOR_ALL_GROUPS : getGroupId();
		FilterRules filterRules = new FilterRules();
		Cursor groupsCursor = null;
		try
		{
			groupsCursor = SelreRoDatabase.getCursor(db, "GroupsTable", false);
			// Maps each group id to its row in groupsCursor, so later steps can jump to a group's
			// row with moveToPosition instead of querying again.
			HashMap<String, Integer> groupPosHash = SelreRoDatabase.getPositionHash(groupsCursor);
			if (showAll)
			{
				ArrayList<String> primaryGroupIds = CalFilter.getCustomizedAllGroups(db, groupsCursor, groupPosHash);
				filterRules.primaryGroupIds = new HashSet<String>(primaryGroupIds);
				// The personal schedule is included only when the user's personal group is one of
				// the groups shown on All.
				filterRules.includePersonalSchedule = primaryGroupIds.contains(SelreRoDatabase.getPersonalGroupId(db));
				extendFilterRulesForPrimaryGroupIds(db, filterRules, groupsCursor, groupPosHash);
			}
			else
			{
				// For a single group the rules object is replaced by one built for that group
				// alone.
				filterRules = getStandardFilterForGroup(db, gID, groupsCursor, groupPosHash);
			}
			filterRules.personalOverlayUserIds = personalOverlayUserIds;
			// Tab and checkbox filters start as null, which inScopeOf treats as matching every
			// event; legendFilter stays null on the new object.
			filterRules.tabFilter = null;
			filterRules.checkboxFilter = null;
		}
		finally
		{
			if (groupsCursor != null) groupsCursor.close();
		}
		return(filterRules);
	}
	
	/**
	 * The group becomes a primary group only if the current user may view it or view its busy
	 * times; otherwise primaryGroupIds is empty and isVisibleLow can show its events only by
	 * participation, share or overlay.
	 */
	public static FilterRules getStandardFilterForGroup(SQLiteDatabase db, String gID, Cursor groupsCursor, HashMap<String, Integer> groupPosHash)
	{
		FilterRules filterRules = new FilterRules();
		HashSet<String> primaryGroupIds = new HashSet<String>();
		if (CalEvent.canViewOrViewBusy(db, gID, SelreRoDatabase.getUserId(db))) primaryGroupIds.add(gID);
		filterRules.primaryGroupIds = primaryGroupIds;
		filterRules.includePersonalSchedule = gID.equals(SelreRoDatabase.getPersonalGroupId(db));
		extendFilterRulesForPrimaryGroupIds(db, filterRules, groupsCursor, groupPosHash);
		return(filterRules);
	}
	
	/**
	 * Get all those cal_group ids that will be contained on 'all'.
	 * This list is cached in customizedAllGroups.
	 * @return the list of group ids
	 */
	public static ArrayList<String> getCustomizedAllGroups(SQLiteDatabase db)
	{
		// Reads the cache once into a local, so a concurrent clearVisibleEventsCache can't null
		// the value between the check and the return.
		ArrayList<String> cag = customizedAllGroups;
		if (cag == null)
		{
			Cursor groupsCursor = null;
			try
			{
				groupsCursor = SelreRoDatabase.getCursor(db, "GroupsTable", false);
				HashMap<String, Integer> groupPosHash = SelreRoDatabase.getPositionHash(groupsCursor);
				cag = getCustomizedAllGroupsLow(db, false, groupsCursor, groupPosHash, false, false);
				customizedAllGroups = cag;
			}
			catch (Exception e)
			{
				// On any failure an empty list is returned and nothing is cached, so the next call
				// tries the query again.
				cag = new ArrayList<String>();
			}
			finally
			{
				if (groupsCursor != null) groupsCursor.close();
			}
		}
		return(cag);
	}
	
	/**
	 * Same caching as the other overload, but uses a groups cursor the caller already opened and
	 * still owns, so this method never closes it.
	 */
	public static ArrayList<String> getCustomizedAllGroups(SQLiteDatabase db, Cursor groupsCursor, HashMap<String, Integer> groupPosHash)
	{
		ArrayList<String> cag = customizedAllGroups;
		if (cag == null)
		{
			cag = CalFilter.getCustomizedAllGroupsLow(db, false, groupsCursor, groupPosHash, false, false);
			customizedAllGroups = cag;
		}
		return(cag);
	}
	
	/**
	 * Get all those cal_group ids that will be contained on 'all', sorted by group order.
	 * @return the list of group ids
	 */
	public static ArrayList<String> getCustomizedAllGroupsLow(SQLiteDatabase db, 
			boolean includeGroupsNotInCustomSet, Cursor groupsCursor, HashMap<String, Integer> groupPosHash, boolean includeNonViewFriends, boolean includeFreeBusyOnly)
	{
		// The three boolean flags each drop one filter: includeGroupsNotInCustomSet skips the
		// custom All-tab membership check, includeNonViewFriends keeps friends groups the user
		// can't view, and includeFreeBusyOnly keeps groups without view or view-busy rights.
		ArrayList<String> primaryGroupIds = new ArrayList<String>();
		
		String selection = "WhenDeleted IS NULL";
		String[] selectionArgs = new String[]{};
		
		Cursor gmCursor = null;
		try
		{
			gmCursor = db.query("GroupMembersTable", null, selection, selectionArgs, null, null, null);
			// The count check guards the loop, which reads the first row before it tests
			// moveToNext.
			if (gmCursor.getCount() > 0)
			{
				String userId = SelreRoDatabase.getUserId(db);
				SelreRoDatabase.getPersonalGroupMemberId(db);
				int cGmUserId = gmCursor.getColumnIndexOrThrow("UserId");
				int cGmGroupId = gmCursor.getColumnIndexOrThrow("GroupId");
				gmCursor.moveToFirst();
				boolean haveMore = true;
				while(haveMore)
				{
					String gmUserId = gmCursor.getString(cGmUserId);
					// Only membership rows of the current user count; rows of other members in the
					// same groups are passed over.
					if (gmUserId.equals(userId))
					{
						boolean skip = false;
						// Determine whether to skip this group member because it is either not in the primary 
						// group list, or it is hidden...
						String gId = gmCursor.getString(cGmGroupId);
						
						// Make sure group exists
						Integer pos = groupPosHash.get(gId);
						// Memberships whose group has no row in GroupsTable are dropped, which
						// also guarantees the sort below finds a position for every id it keeps.
						if (pos != null)
						{
							// Moves groupsCursor to this group's row because isOtherPersonalGroup
							// reads the group from the cursor's current position.
							groupsCursor.moveToPosition(pos);

							// Skip hidden groups
							if (!skip) if (SelreRoDatabase.getHideGroup(db, gmCursor)) skip = true;
							if (!skip)
							{
								if (SelreRoDatabase.isOtherPersonalGroup(db, groupsCursor))
								{
									// A friends group the user can't view is skipped unless includeNonViewFriends is set.
									if (!includeNonViewFriends && !CalEvent.canView(db, gId, userId)) skip = true;
								}
							}
						
							// A group is in the custom All set when the membership attribute named
							// "cal_" plus the group id equals "block"; for group g7 that is
							// attribute cal_g7.
							if (!skip) if (includeGroupsNotInCustomSet || SelreRoDatabase.getAttr(db, gmCursor, "cal_" + gId, "block").equals("block"))
							{
								if (includeFreeBusyOnly || CalEvent.canViewOrViewBusy(db, gId, userId))
								{
									primaryGroupIds.add(gId);
								}
							}
						}
					}
					haveMore = gmCursor.moveToNext();
				}
			}
		}
		finally
		{
			if (gmCursor != null) gmCursor.close();
		}
		
		// Sorts by each group's row position in groupsCursor, so the result follows the order in
		// which GroupsTable returned the groups.
		if (Var.notEmpty(primaryGroupIds)) Collections.sort(primaryGroupIds, new byGroupOrderComparator(db, groupPosHash));
		return(primaryGroupIds);		
	}
	
	/**
	 * Orders group ids by the row position stored in groupPos; both ids must be present or
	 * unboxing the missing value throws. Positions are row indexes of zero or more, so the
	 * subtraction can't overflow.
	 */
	public static class byGroupOrderComparator implements Comparator<String>
	{
		SQLiteDatabase db;
		HashMap<String, Integer> groupPos;
		
		public byGroupOrderComparator(SQLiteDatabase db, HashMap<String, Integer> groupPos)
		{
			this.db = db;
			this.groupPos = groupPos;
		}
		
		@Override
		public int compare(String groupIdA, String groupIdB)
		{
			return(groupPos.get(groupIdA) - groupPos.get(groupIdB));
		}
	}
	
	/**
	 * Cached list built with all three relaxing flags on, so hidden memberships are still dropped
	 * but custom-set, friends-view and permission checks are all skipped.
	 */
	public static ArrayList<String> getUnHiddenGroups(SQLiteDatabase db)
	{
		ArrayList<String> ug = unhiddenGroups;
		if (ug == null)
		{
			Cursor groupsCursor = null;
			try
			{
				groupsCursor = SelreRoDatabase.getCursor(db, "GroupsTable", false);
				HashMap<String, Integer> groupPosHash = SelreRoDatabase.getPositionHash(groupsCursor);
				ug = CalFilter.getCustomizedAllGroupsLow(db, true, groupsCursor, groupPosHash, true, true);
				unhiddenGroups = ug;
			}
			catch (Exception e)
			{
				ug = new ArrayList<String>();
			}
			finally
			{
				if (groupsCursor != null) groupsCursor.close();
			}
		}
		return(ug);
	}
	
	/**
	 * Returns the given groups where the user has neither view nor view-busy rights, keeping their
	 * input order.
	 */
	public static ArrayList<String> getNoPermission(SQLiteDatabase db, String userId, ArrayList<String> unHiddenGroups)
	{
		ArrayList<String> r = new ArrayList<String>();
		for(String gId : unHiddenGroups)
		{
			if (!CalEvent.canViewOrViewBusy(db, gId, userId)) r.add(gId);
		}
		return(r);
	}
	
	/**
	 * Returns the given groups where the user may see busy times but not full events.
	 */
	public static ArrayList<String> getViewBusyOnly(SQLiteDatabase db, String userId, ArrayList<String> unHiddenGroups)
	{
		ArrayList<String> r = new ArrayList<String>();
		for(String gId : unHiddenGroups)
		{
			if (CalEvent.canViewOrViewBusy(db, gId, userId) && !CalEvent.canView(db, gId, userId)) r.add(gId);;
		}
		return(r);
	}
	
	/**
	 * The filterRules.primaryGroupIds member must have already been filled in.
	 * This routine will fill in the sharedInGroupIds and sharedInUserIds as appropriate to the standard
	 * shared conditions.
	 */
	public static void extendFilterRulesForPrimaryGroupIds(SQLiteDatabase db, FilterRules filterRules, Cursor groupsCursor, HashMap<String, Integer> groupPosHash)
	{
		// Content type 1 is passed as the appId, so only shares of every type (0) or of type 1
		// count.
		ArrayList<ShareSummary> shares = getAllNestedFullSharesTo(db, 
				filterRules.primaryGroupIds, null, 1);
		filterRules.sharedInGroupIds = CalFilter.getSourceGroupIds(shares);
		// sharedInUserIds holds the users who created the found shares; any null user is left out.
		filterRules.sharedInUserIds = CalFilter.getSourceUserIds(shares);
		// Add on friends group logic
		HashSet<String> friendsUserIds = new HashSet<String>();
		// Each primary group that is another person's personal group adds that person's user id,
		// so events that person takes part in count as shared in.
		for(String gId : filterRules.primaryGroupIds)
		{
			Integer pos = groupPosHash.get(gId);
			if (pos != null)
			{
				groupsCursor.moveToPosition(pos);
				if (SelreRoDatabase.isOtherPersonalGroup(db, groupsCursor)) friendsUserIds.add(groupsCursor.getString(groupsCursor.getColumnIndexOrThrow("UserId")));
			}
		}
		// Must follow the assignment of sharedInUserIds above, because addAll mutates the set that
		// getSourceUserIds returned.
		filterRules.sharedInUserIds.addAll(friendsUserIds);
	}
	
	/**
	 * Given the id of an event, return true if the event is visible on the 
	 * current tab given the user preferences. 
	 * @param id - the id of the event to check
	 * @return true if visible, false otherwise
	 */
	public static boolean isEventVisibleInGroup(SelreRoActivity activity, SQLiteDatabase db, String id)
	{
		boolean visible = false;
		if (db != null)
		{
			SelreRoDatabase adb = SelreRoDatabase.getSelreRoDatabase();
						
			// Returns false while the database is missing or its status is below current, instead
			// of reading tables that may be incomplete.
			if ((adb != null) && (adb.getStatus(true) >= SelreRoDatabase.DB_STATUS_CURRENT))
			{
				visible = false;
				Cursor e = null;
				try
				{
					e = CalEvent.getEventCursor(db, id);
					if (e != null)
					{
						// Uses the cached rules for the current group together with the per-event
						// cache, and skips the tab, checkbox and legend filters (showAllForGroup
						// true).
						int visibility = isVisible(db, e, CalFilter.getCurrentFilterRules(db), null, true, true);
						if (visibility != CalFilter.VISIBILITY_NONE) visible = true;
					}
				}
				finally
				{
					if (e != null) e.close();
				}
			}
		}
		return(visible);
	}
	
	public static void clearCaches()
	{
		clearVisibleEventsCache();
	}

	/**
	 * Invalidates one event: its cached status is set to null in every group map, which isVisible
	 * treats as missing. Legend styles and colors are reset and both event user and event share
	 * tables are marked for a full rebuild, while group lists and filter rules stay.
	 */
	public static void clearCaches(String eId)
	{
		if (vowS != null)
		{
			for(HashMap<String, Integer> v : vowS.values())
			{
				// The entry is set to null rather than removed, since a null value and a missing
				// key both make isVisible recompute.
				if (v != null) if (v.get(eId) != null) v.put(eId, null);
			}
		}

		CalLegend.eventStyles = new HashMap<>();
		CalLegend.eventColors = new HashMap<>();
		
		haveCompiledEventShareInfo = false;
		haveCompiledEventUsersInfo = false;
	}
	
	/**
	 * Releases stored information when the data is probably out of date.
	 */
	private static void clearVisibleEventsCache()
	{
		customizedAllGroups = null;
		unhiddenGroups = null;
		// The maps are replaced rather than cleared, so a caller still holding the old map won't
		// see it emptied during use.
		vowS = new HashMap<String, HashMap<String, Integer>>();
		filterRules = new HashMap<String, FilterRules>();

		CalLegend.eventStyles = new HashMap<>();
		CalLegend.eventColors = new HashMap<>();
		
		// Tab caches in other classes depend on the same data and are reset here as well.
		CalTab.tabsForGroupCache = new HashMap<>();
		CalTab.haveCompiledTabColorInfo = false;
			
		haveCompiledEventShareInfo = false;
		haveCompiledEventUsersInfo = false;
		
		Facebook.hasFbEventSubscription	= null;
	}
	
	/**
	 * A set of match criteria; inScopeOf accepts an event when any one non-null list matches, and
	 * showAll skips all checks.
	 */
	public static class Filter
	{
		public boolean showAll;
		public ArrayList<String> tagIds;
		public ArrayList<String> userIds;
		public ArrayList<String> groupIds;
		public boolean includeDeclined;
		public ArrayList<CalLegend.LegendRule> lr;
		public HashMap<String, String> tagGroupsHash;
	}
	
	/**
	 * Everything isVisibleLow and isVisible need for one tab: the primary groups, the groups and
	 * users whose shares bring in more events, the personal overlay users, and the optional tab,
	 * checkbox and legend filters.
	 */
	public static class FilterRules
	{
		public HashSet<String> primaryGroupIds;
		public HashSet<String> sharedInGroupIds;
		public HashSet<String> sharedInUserIds;
		public HashSet<String> personalOverlayUserIds;
		public boolean includePersonalSchedule;
		public boolean includeDeclined;

		public Filter tabFilter;
		public Filter checkboxFilter;
		public Filter legendFilter;
		
		/**
		 * When set, list items skip the tab filter and the legend step also calls
		 * CalLegend.inScopeOfTask.
		 */
		public boolean isInTaskTab;
	}
	
	/**
	 * Is the given event visible on the currently selected tab?
	 * @return one of the VISIBILITY_ values, VISIBILITY_NONE if not visible
	 */
	public static int isVisible(SQLiteDatabase db, 
			Cursor e, 
			FilterRules filterRules,
			// these are for legend colors
			Integer optThisDay,
			boolean useVisibleOnWebComputerCache,
			boolean showAllForGroup)
	{
		int visibility = VISIBILITY_NONE;
		String eId = SelreRoDatabase.getId(e);
		if (eId == null)
		{
			visibility = VISIBILITY_NONE;
		}
		else
		{
			Integer theStatus = null;
			// The cache is keyed by the current group id (or MATCH_FOR_ALL_GROUPS), not by
			// filterRules, so a stored status is reused for any later call under the same group
			// whatever rules are passed.
			if (useVisibleOnWebComputerCache)
			{
				String gIdStringForAll = CalFilter.getGroupIdLowStringForAll();
				HashMap<String, Integer> v = vowS.get(gIdStringForAll);
				if (v != null) theStatus = v.get(eId);
				if (theStatus == null)
				{
					theStatus = CalFilter.isVisibleLow(db, e, filterRules);
					if (v == null)
					{
						v = new HashMap<String, Integer>();
						vowS.put(gIdStringForAll, v);
					}
					v.put(eId, theStatus);
				}
			}
			else
			{
				theStatus = CalFilter.isVisibleLow(db, e, filterRules);
			}
			// Unboxing comparison: a base status of VISIBILITY_NONE hides the event whatever the
			// filters say.
			if (theStatus == VISIBILITY_NONE)
			{
				visibility = VISIBILITY_NONE;
			}
			else
			{
				if (!showAllForGroup)
				{
					// The tab filter hides the event unless it matches, with one exception: a list
					// item in the task tab passes even when it doesn't match.
					if (!inScopeOf(db, e, filterRules.tabFilter, filterRules.primaryGroupIds)
							&& (!filterRules.isInTaskTab || !Var.notEmpty(CalFilter.getIsListItem(e))))
					{
						visibility = VISIBILITY_NONE;
					}
					else if (!inScopeOf(db, e, filterRules.checkboxFilter, filterRules.primaryGroupIds))
					{
						visibility = VISIBILITY_NONE;
					}
					else if ((CalLegend.eventColors.get(eId) == null) || (filterRules.legendFilter == null) || (filterRules.legendFilter.lr == null))
					{
						visibility = theStatus;
					}
					else
					{
						// The legend check gets theStatus and optThisDay, so the result may depend
						// on why the event is visible and on the given day.
						if (!CalLegend.inScopeOfLegendRules(db, e, 
								filterRules.legendFilter.lr, filterRules.legendFilter.tagGroupsHash,
								filterRules.primaryGroupIds, true, optThisDay, theStatus))
						{
							visibility = VISIBILITY_NONE;
						}
						else if (filterRules.isInTaskTab && !CalLegend.inScopeOfTask(e, filterRules, filterRules.primaryGroupIds))
						{
							visibility = VISIBILITY_NONE;
						}
						else
						{
							visibility = theStatus;
						}
					}
				}
				else
				{
					visibility = theStatus;
				}
			}
		}
		return(visibility);
	}
	
	/**
	 * Is the event in scope in terms of being part of the filter checkbox
	 * (which may be null, for no checkbox being turned on).  This does not
	 * compute its effect on the date selector.
	 * @return true if in scope, false otherwise
	 */
	public static boolean inScopeOf(SQLiteDatabase db, Cursor e, 
			Filter filter, Collection<String> primaryGroupIds)
	{
		boolean result = false;
		
		if (filter == null)
		{
			result = true;
		}
		else
		{
			// Counts how many criteria the filter defines; any match returns true at once, so
			// reaching the end with a non-zero count means none matched.
			int ruleFound = 0;
			if (filter.showAll)
			{
				result = true;
			}
			else
			{
				if (filter.tagIds != null)
				{
					ruleFound++;
					if (tagMatch(db, e, filter.tagIds)) return(true);
				}
				if (filter.userIds != null)
				{
					ruleFound++;
					// Matches when a listed user takes part in the event, or declined it when
					// includeDeclined is set, or when the list has MATCH_FOR_NO_PARTICIPANTS and
					// the event has no such participants.
					if (CalFilter.anyIncludedOrInfoOnly(db, e.getString(e.getColumnIndexOrThrow("_id")), 
							filter.userIds, filter.includeDeclined)) return(true);
				}
				if (filter.groupIds != null)
				{
					ruleFound++;
					String gId = e.getString(e.getColumnIndexOrThrow("GroupId"));
					if (filter.groupIds.contains(gId)) return(true);
				}
				if (filter.lr != null)
				{
					ruleFound++;
					if (CalLegend.inScopeOfLegendRules(db, e, 
							filter.lr, filter.tagGroupsHash, 
							primaryGroupIds, false,
							null, VISIBILITY_NONE)) return(true);
				}
				// A filter with showAll off and every list null defines no criteria and accepts
				// every event; for example tagIds ["t1"] with other lists null accepts only events
				// carrying tag t1 from their own group.
				if (ruleFound == 0) result = true;
			}
		}
		return(result);
	}
	
	
	public static boolean tagMatch(SQLiteDatabase db, Cursor e, ArrayList<String> theTags)
	{
		// Get the tags of this event
		String eTagsS = SelreRoDatabase.getAttr(db, e, "tagIds", null);
		boolean match = false;
		if (Var.notEmpty(eTagsS) && !eTagsS.equals(" "))
		{
			String[] eTags = eTagsS.split(",");
			Cursor tr = null;
			try
			{
				for (int i=0; i<eTags.length; i++)
				{
					if (theTags.contains(eTags[i]))
					{
						// Closes the previous tag cursor before opening the next, so at most one
						// is open at a time; the finally block closes the last one.
						if (tr != null) tr.close();
						tr = SelreRoDatabase.getCursor(db, "TagNamesTable", eTags[i]);
						if (tr != null)
						{
							int cGroupId = tr.getColumnIndexOrThrow(CalFilter.TAG_NAMES_GROUP_ID);
							if (tr.getCount() > 0)
							{
								// Make sure the tag belongs to the event's group
								if (e.getString(e.getColumnIndexOrThrow("GroupId")).equals(tr.getString(cGroupId)))
								{
									match = true;
									break;
								}
							}
						}
					}
				}
			}
			finally
			{
				if (tr != null) tr.close();
			}
		}
		else
		{
			// An untagged event matches only when the requested tags include the special no-tags
			// marker from CalTab.
			match = theTags.contains(CalTab.MATCH_FOR_NO_TAGS);
			
		}
		return(match);
	}

	/**
	 * Decides the base visibility in a fixed order: templates, Facebook events without a
	 * subscription (unless overlay users are set), and events flagged with no view permission are
	 * hidden; null rules show everything else as default; an event in a primary group, or any
	 * event when primaryGroupIds is null, is primary; other events may still be shown by
	 * participation, share or overlay.
	 */
	public static int isVisibleLow(SQLiteDatabase db, Cursor e, FilterRules filterRules)
	{
		int visibility = VISIBILITY_NONE;
		String eId = SelreRoDatabase.getId(e);
		if (eId.contains("mHOh"))
		{
		}
		
		int cFlags = e.getColumnIndexOrThrow("Flags");
		if ((e.getInt(cFlags) & CalEvent.FLAGS_TEMPLATE) != 0)
		{
			visibility = VISIBILITY_NONE;
		}
		else if (!Facebook.hasFacebookEventSubscription(db) && Var.notEmpty(isFacebookEvent(e)) 
				&& (filterRules.personalOverlayUserIds == null))
		{
			visibility = VISIBILITY_NONE;
		}
		else if ((e.getInt(cFlags) & CalEvent.FLAGS_NO_PERMISSION_TO_VIEW) != 0)
		{
			visibility = VISIBILITY_NONE;
		}
		else if (filterRules == null)
		{
			visibility = VISIBILITY_DEFAULT;
		}
		else
		{
			String groupId = e.getString(e.getColumnIndexOrThrow("GroupId"));
			if ((filterRules.primaryGroupIds != null) && !filterRules.primaryGroupIds.contains(groupId))
			{
				if (filterRules.includePersonalSchedule)
				{
					int ps = e.getInt(e.getColumnIndexOrThrow("UserPStatus"));
					// A PStatus above zero means the user takes part; -1 (declined) counts only
					// when includeDeclined is set. For example ps 1 returns
					// VISIBILITY_PARTICIPANT, while ps -1 with includeDeclined false goes on to
					// the share checks.
					if (((ps != 0) && (ps > 0)) || (filterRules.includeDeclined && (ps == -1)))
					{
						return (VISIBILITY_PARTICIPANT);
					}
				}
				// Share wins over overlay: an event that is both shared in and attended by an
				// overlay user gets VISIBILITY_SHARE.
				if (CalFilter.sharedTo(db, e, filterRules, null))
				{
					visibility = VISIBILITY_SHARE;
				}
				else if ((filterRules.personalOverlayUserIds != null) && CalFilter.anyIncluded(db, eId, filterRules.personalOverlayUserIds))
				{
					visibility = VISIBILITY_PERSONAL_OVERLAY;
				}
				else
				{
					visibility = VISIBILITY_NONE;
				}
			}
			else
			{
				visibility = VISIBILITY_PRIMARY;
			}
		}
		return(visibility);
	}
	
	/**
	 * Note that negation in indirect sharing will be rolled up to the top of the chain if a parent event
	 * is shared to.
	 */
	public static boolean sharedTo(SQLiteDatabase db, Cursor e, 
			FilterRules filterRules, HashSet<String> excludedPrimaryGroupIds)
	{
		boolean result = true;
		if (excludedPrimaryGroupIds == null) excludedPrimaryGroupIds = new HashSet<String>();
		String eId = SelreRoDatabase.getId(e);
		HashSet<String> groups = getPositiveSharesFromEvent(db, eId);
		if (groups != null)
		{
			for(String g : groups)
			{
				// A direct positive share to a primary group is enough, unless a child event
				// further down the chain already un-shared that group.
				if (filterRules.primaryGroupIds.contains(g))
				{
					if (!excludedPrimaryGroupIds.contains(g))
					{
						return(result);
					}
				}
			}
		}
		groups = getNegativeSharesFromEvent(db, eId);
		if (groups != null)
		{
			for(String g : groups)
			{
				if (filterRules.primaryGroupIds.contains(g))
				{
					// Mutates the set passed in, so exclusions found here also apply to the
					// indirect check and to the recursive parent check that follow.
					excludedPrimaryGroupIds.add(g);
				}
			}
		}
		boolean indirect = sharedToIndirect(db, e, filterRules, excludedPrimaryGroupIds);
		if (!indirect)
		{
			// Is one of its RParents shared?
			if (!e.isNull(e.getColumnIndexOrThrow("RParentId")))
			{
				String parentId = e.getString(e.getColumnIndexOrThrow("RParentId"));
				// The parent is followed only when its id differs from the event's own id, which
				// keeps a self-parented row from recursing forever, and only for RType -2.
				if (Var.notEmptyNotNull(parentId) && !parentId.equals(e.getString(e.getColumnIndexOrThrow("_id")))
						&& (e.getInt(e.getColumnIndexOrThrow("RType")) == -2))
				{
					boolean isSharedTo = false;
					Cursor eParent = null;
					try
					{
						eParent = SelreRoDatabase.getCursor(db, "EventsTable", parentId);
						if ((eParent != null) && (eParent.getCount() > 0))
						{
							if (sharedTo(db, eParent, filterRules, excludedPrimaryGroupIds)) isSharedTo = true;
						}
					}
					finally
					{
						if (eParent != null) eParent.close();
					}
					if (isSharedTo) return(result);
				}
			}
			result = false;
		}
		return(result);
	}
	
	/**
	 * Checks whether the event arrives through a chain of shares into the primary groups: its
	 * group is a qualified source group, or it is directly shared to one, or a qualified source
	 * user takes part in it. Un-shares first trim the source groups and the destinations, and the
	 * share graph is rebuilt when they do.
	 */
	public static boolean sharedToIndirect(SQLiteDatabase db, Cursor e, 
			FilterRules filterRules, HashSet<String> excludedPrimaryGroupIds)
	{
		HashSet<String> excludedSourceGroups;
		
		if (excludedPrimaryGroupIds != null)
		{
			// Cloned so the source-group exclusions added below don't leak back into the caller's
			// set of excluded primary groups.
			excludedSourceGroups = (HashSet<String>) excludedPrimaryGroupIds.clone();
		}
		else
		{
			excludedSourceGroups = new HashSet<String>();
		}
		HashSet<String> qualifiedSharedInGroupIds = filterRules.sharedInGroupIds;
		
		String eId = SelreRoDatabase.getId(e);
		HashSet<String> unshares = getNegativeSharesFromEvent(db, eId);
		if ((unshares != null) && Var.notEmpty(qualifiedSharedInGroupIds))
		{
			for (String xg : unshares)
			{
				if (qualifiedSharedInGroupIds.contains(xg))
				{
					// An un-share naming the event's own group doesn't exclude that group as a
					// source.
					if (!xg.equals(e.getString(e.getColumnIndexOrThrow("GroupId"))))
					{
						excludedSourceGroups.add(xg);
					}
				}
			}
		}
		HashSet<String> qualifiedSharedInUserIds = filterRules.sharedInUserIds;
		// Without any exclusion the precomputed sharedInGroupIds and sharedInUserIds from the
		// rules are used as is; otherwise shares are recomputed with excluded primaries removed
		// from the destinations and excluded sources skipped.
		if (((excludedPrimaryGroupIds != null) && (excludedPrimaryGroupIds.size() > 0)) ||
			(excludedSourceGroups.size() > 0))
		{
			HashSet<String> destGroups = new HashSet<String>();
			for(String g : filterRules.primaryGroupIds)
            {
                if (!excludedPrimaryGroupIds.contains(g)) destGroups.add(g);
            }
            
			ArrayList<ShareSummary> shares = CalFilter.getAllNestedFullSharesTo(db, 
					destGroups, excludedSourceGroups, 1);
			qualifiedSharedInGroupIds = CalFilter.getSourceGroupIds(shares);
			qualifiedSharedInUserIds = CalFilter.getSourceUserIds(shares);
		}
		boolean result;
		// An event whose own group is a qualified source is shared in wholesale.
		if (qualifiedSharedInGroupIds.contains(e.getString(e.getColumnIndexOrThrow("GroupId"))))
		{
			result = true;
		}
		else
		{
			HashSet<String> shares = CalFilter.getPositiveSharesFromEvent(db, eId);
			if (shares != null)
			{
				if (Var.notEmpty(qualifiedSharedInGroupIds))
				{
					for(String g : shares)
					{
						if (qualifiedSharedInGroupIds.contains(g))
						{
							return(true);
						}
					}
				}
			}
			boolean haveUserIds = (qualifiedSharedInUserIds != null) && (qualifiedSharedInUserIds.size() > 0);
			// The user fallback uses anyIncluded, which counts only PStatus above zero, so a
			// declined source user doesn't bring the event in.
			result = haveUserIds && CalFilter.anyIncluded(db, eId, qualifiedSharedInUserIds);
		}
		return(result);
	}
	
	/**
	 * Is this a Facebook event?
	 * @return the unique id if it is, otherwise null
	 */
	public static String isFacebookEvent(Cursor e)
	{
		String result = null;
		if (e != null)
		{
			String uniqueId = e.getString(e.getColumnIndexOrThrow("UniqueId"));
			if (uniqueId != null)
			{
				// Facebook events are recognized only by a UniqueId that begins with "fb_"; the id
				// itself is returned so callers can test it with Var.notEmpty.
				if (uniqueId.startsWith("fb_")) result = uniqueId;
			}
		}
		return(result);
	}
	/**
	 * Is this a list item or a normal event?  (Normal events return null.)
	 */
	public static String getIsListItem(Cursor e)
	{
		String result = null;
		if (e != null)
		{
			String uniqueId = e.getString(e.getColumnIndexOrThrow("UniqueId"));
			if (uniqueId != null)
			{
				if (uniqueId.endsWith(LIST_ITEM_UID_SUFFIX)) result = uniqueId;
			}
		}
		return(result);
	}
	
	/**
	 * Returns true when the event's details should be hidden: always if the hide-details flag is
	 * set and never if the share-as flag is clear. Otherwise details show in the event's own
	 * group, stay hidden in any other specific non-personal group, and on All or the personal
	 * group show only to participants or to members of the event's group.
	 */
	public static boolean hideDetails(SQLiteDatabase db, Cursor event)
	{
		Cursor e = event;
		boolean result = true;
		int cFlags = e.getColumnIndexOrThrow("Flags");
		if ((e.getInt(cFlags) & CalEvent.FLAGS_IN_HIDE_DETAILS_FORMAT) != 0)
		{
			result = true;
		}
		else if ((e.getInt(cFlags) & CalEvent.FLAGS_SHARE_AS) == 0)
		{
			result = false;
		}
		else
		{
			String gId = CalFilter.getGroupId();
			String egId = e.getString(e.getColumnIndexOrThrow("GroupId"));
			if (egId.equals(gId))
			{
				result = false;
			}
			else
			{
				if (Var.notEmptyNotNull(gId) && !gId.equals(SelreRoDatabase.getPersonalGroupId(db)))
				{
					result = true;
				}
				else
				{
					// Details are visible to participants
					int eUserPStatus = e.getInt(e.getColumnIndexOrThrow("UserPStatus"));
					// A positive PStatus shows the user takes part in the event, which is enough
					// to show details.
					if (eUserPStatus > 0)
					{
						result = false;
					}
					else
					{
						// Details are visible to members of the event's group
						String gmId = null;
						Cursor gm = null;
						try
						{
							// Having a group member record for the event's group counts as
							// membership and shows the details.
							gm = SelreRoDatabase.getGroupMemberCursorForGroup(db, egId);
							if (gm != null) gmId = SelreRoDatabase.getId(gm);
						}
						finally
						{
							if (gm != null) gm.close();
						}
						if (Var.notEmptyNotNull(gmId))
						{
							result = false;
						}
					}
				}
			}
		}
		return(result);
		
	}
	// ***************************   EVENT USER logic  *********************
	
	/**
	 * Get a cursor of the event user records for this event.
	 */
	public static Cursor getEventUsersThisEvent(SQLiteDatabase dbToUse, String eId)
	{
		// Selects EventUsersTable rows whose EventId column equals eId.
		return(SelreRoDatabase.getCursor(dbToUse, 
				"EventUsersTable", EVENT_USER_EVENT_ID, eId));
	}
	
	/**
	 * Get an array of the ids of all event users who are participants in this event.
	 */
	public static ArrayList<String> getEventUserIdsThisEvent(SQLiteDatabase db, String eId)
	{
		ArrayList<String> eUserIds = new ArrayList<String>();
		Cursor eventUsers = null;
		try
		{
			eventUsers = getEventUsersThisEvent(db, eId);
			if ((eventUsers != null) && (eventUsers.getCount() > 0))
			{
			
				int cUserId = eventUsers.getColumnIndexOrThrow(EVENT_USER_USER_ID);
				int cPStatus = eventUsers.getColumnIndexOrThrow(EVENT_USER_PSTATUS);
				eventUsers.moveToFirst();
				boolean haveMore = true;
				while (haveMore)
				{
					// Only PStatus above zero counts as a participant; declined (-1) and other
					// non-positive values are left out.
					if (eventUsers.getInt(cPStatus) > 0)
					{
						eUserIds.add(eventUsers.getString(cUserId));
					}
					haveMore = eventUsers.moveToNext();
				}
			}
		}
		finally
		{
			if (eventUsers != null) eventUsers.close();
		}
		return(eUserIds);
	}



	//  *****************************   USER INCLUDE logic  ****************
	
	/**
	 * Returns true if any participant of the event (or, if includeDeclined is true, any user who
	 * declined) is in the userIds list.
	 * If userIds contains MATCH_FOR_NO_PARTICIPANTS, also returns true when the event has no such participants.
	 */
	public static boolean anyIncludedOrInfoOnly(SQLiteDatabase db, String eId, 
			ArrayList<String> userIds, boolean includeDeclined)
	{
		// Starts true so the early return inside the loop can report a match, and is set false
		// afterwards unless the no-participants rule applies.
		boolean result = true;
		boolean infoOnly = userIds.contains(MATCH_FOR_NO_PARTICIPANTS);
		boolean participantFound = false;
		Cursor eventUsers = null;
		try
		{
			eventUsers = getEventUsersThisEvent(db, eId);
			if ((eventUsers != null) && (eventUsers.getCount() > 0))
			{
				int cUserId = eventUsers.getColumnIndexOrThrow(EVENT_USER_USER_ID);
				int cPStatus = eventUsers.getColumnIndexOrThrow(EVENT_USER_PSTATUS);
				eventUsers.moveToFirst();
				boolean haveMore = true;
				while (haveMore)
				{
					int ps = eventUsers.getInt(cPStatus);
					if ((ps > 0) || (includeDeclined && (ps == -1)))
					{
						participantFound = true;
						if (userIds.contains(eventUsers.getString(cUserId))) return(result);
					}
					haveMore = eventUsers.moveToNext();
				}
			}
		}
		finally
		{
			if (eventUsers != null) eventUsers.close();
		}
		// With userIds ["none"] an event with no qualifying participants gives true, and one with
		// a participant not in the list gives false; without "none" any event that reaches here
		// gives false.
		if (!infoOnly || participantFound) result = false;
		return(result);
	}
	
	/**
	 * Returns true if any of the given users is a participant in the event,
	 * using the cached event user information.
	 */
	public static boolean anyIncluded(SQLiteDatabase db, String eId, Collection<String> userIds)
	{
		// The whole EventUsersTable is loaded once into eventUserPStatusCache, so later calls are
		// map lookups until clearCaches resets the flag.
		if (!haveCompiledEventUsersInfo)
		{
			compileEventUserInfo(db);
		}
		boolean result;
		Integer pStatus;
		for(String uId : userIds)
		{
			// Keys are built as event id, underscore, user id (for example e5_u9), matching
			// compileEventUserInfo.
			pStatus = eventUserPStatusCache.get(eId + "_" + uId);
			if ((pStatus != null) && (pStatus > 0))
			{
				result = true;
				return(result);
			}
		}
		result = false;
		return(result);
	}
	
	private static void compileEventUserInfo(SQLiteDatabase db)
	{
		// Double-checked under the cache's lock so two threads don't rebuild the map at the same
		// time.
		synchronized (eventUserPStatusCache)
		{
			if (!haveCompiledEventUsersInfo)
			{
				eventUserPStatusCache.clear();
				
				Cursor cursor = null;
				try
				{
					cursor = SelreRoDatabase.getCursor(db, "EventUsersTable", false);

					int foundOne = 0;
					if ((cursor != null) && (cursor.getCount() > 0))
					{
						if (cEventUserEventId == 0)
						{
							cEventUserEventId = cursor.getColumnIndexOrThrow(EVENT_USER_EVENT_ID);
							cEventUserUserId = cursor.getColumnIndexOrThrow(EVENT_USER_USER_ID);
							cEventUserPStatus = cursor.getColumnIndexOrThrow(EVENT_USER_PSTATUS);
						}
						
						cursor.moveToFirst();
						boolean more = true;
						while (more)
						{
							String eId = cursor.getString(cEventUserEventId);
							String uId = cursor.getString(cEventUserUserId);
							Integer pStatus = cursor.getInt(cEventUserPStatus);
							if (pStatus > 0) foundOne++;
							
							// Every row is stored, including declined and zero statuses; a later
							// row for the same event and user overwrites an earlier one.
							eventUserPStatusCache.put(eId + "_" + uId, pStatus);
							more = cursor.moveToNext();
						}
					}
				}
				finally
				{
					if (cursor != null) cursor.close();
				}
				// Set only after the map is fully filled, so another thread that sees true reads a
				// complete table.
				haveCompiledEventUsersInfo = true;
			}
		}
	}
	
	//*********************  EVENT SHARING LOGIC  *******************************************************
	
	public static class ShareInfo
	{
		HashSet<String> shares;
		HashSet<String> unShares;
	}
	
	/**
	 * Returns null if there are no positive shares for the event.
	 */
	public static HashSet<String> getPositiveSharesFromEvent(SQLiteDatabase db, String eId)
	{
		// Both share getters build the full event share table on first use; callers get the cached
		// sets directly and must not change them.
		if (!haveCompiledEventShareInfo)
		{
			compileEventShareInfo(db);
		}
		ShareInfo si = eventSharesCache.get(eId);
		return((si == null) ? null : si.shares);
	}
	
	public static HashSet<String> getNegativeSharesFromEvent(SQLiteDatabase db, String eId)
	{
		if (!haveCompiledEventShareInfo)
		{
			compileEventShareInfo(db);
		}
		ShareInfo si = eventSharesCache.get(eId);
		return((si == null) ? null : si.unShares);
	}
	
	
	/**
	 * Loads all EventSharesTable rows into eventSharesCache, filing each subscribing group under
	 * shares or unShares by share mode.
	 */
	private static void compileEventShareInfo(SQLiteDatabase db)
	{
		synchronized (eventSharesCache)
		{
			if (!haveCompiledEventShareInfo)
			{
				eventSharesCache.clear();
				
				Cursor cursor = null;
				try
				{
					cursor = SelreRoDatabase.getCursor(db, "EventSharesTable", false);

					// A null cursor still marks the cache as compiled, so every event then reports
					// no shares until the next clear.
					if (cursor != null)
					{
						if (cEventShareSubscribingGroupId == 0)
						{
							cEventShareSubscribingGroupId = cursor.getColumnIndexOrThrow(EVENT_SHARE_SUBSCRIBING_GROUP_ID);
							cEventSharePublishedEventId = cursor.getColumnIndexOrThrow(EVENT_SHARE_PUBLISHED_EVENT_ID);
							cEventShareShareMode = cursor.getColumnIndexOrThrow(EVENT_SHARE_SHARE_MODE);
						}
						
						// moveToFirst is not checked, so the loop assumes the table has at least
						// one row.
						cursor.moveToFirst();
						boolean more = true;
						
						while (more)
						{
							String eId;
							String gId;
							ShareInfo si;
							int shareMode;
							
							eId = cursor.getString(cEventSharePublishedEventId);
							gId = cursor.getString(cEventShareSubscribingGroupId);
							shareMode = cursor.getInt(cEventShareShareMode);
							
							si = eventSharesCache.get(eId);
							if (si == null)
							{
								si = new ShareInfo();
								eventSharesCache.put(eId, si);
							}
							// Any mode other than IsRemoved counts as a positive share; an event
							// can have the same group in both sets if both kinds of rows exist.
							if (shareMode != CalEvent.ShareModes.IsRemoved)
							{
								if (si.shares == null) si.shares = new HashSet<String>();
								si.shares.add(gId);
							}
							else
							{
								if (si.unShares == null) si.unShares = new HashSet<String>();
								si.unShares.add(gId);
							}

							more = cursor.moveToNext();
						}
					}
					haveCompiledEventShareInfo = true;
				}
				finally
				{
					if (cursor != null) cursor.close();
				}
			}
		}
	}
	
	/**
	 * Returns a list of the shares associated with the destination groups, which may have come from
	 * other shares causing the group to become a destination.
	 * Shares published by excludedSourceGroups are skipped.
	 * Nesting is limited to MAXIMUM_SHARE_NESTING_LEVEL.
	 */
	public static ArrayList<ShareSummary> getAllNestedFullSharesTo(SQLiteDatabase db, 
			HashSet<String> destGroups, HashSet<String> excludedSourceGroups, 
			Integer appId)
	{
		ArrayList<ShareSummary> ss;
		Cursor sharesCursor = null;
		try
		{
			// One cursor over the whole SharesTable is opened here and reused by every recursion
			// level, and it is closed only after the full result is built.
			sharesCursor = SelreRoDatabase.getCursor(db, "SharesTable", false);
			if (sharesCursor != null)
			{
				if (cSharePublishingGroupId == 0)
				{
					cSharePublishingGroupId = sharesCursor.getColumnIndexOrThrow(SHARE_PUBLISHING_GROUP_ID);
					cShareSubscribingGroupId = sharesCursor.getColumnIndexOrThrow(SHARE_SUBSCRIBING_GROUP_ID);
					cShareContentId = sharesCursor.getColumnIndexOrThrow(SHARE_CONTENT_ID);
					cShareContentType = sharesCursor.getColumnIndexOrThrow(SHARE_CONTENT_TYPE);
					cSharePublicItemId = sharesCursor.getColumnIndexOrThrow(SHARE_PUBLIC_ITEM_ID);
					cShareUserId = sharesCursor.getColumnIndexOrThrow(SHARE_USER_ID);
				}
				// The Integer appId is unboxed and passed as the content type filter.
				ss = getAllNestedFullSharesToLow(db, sharesCursor, destGroups, excludedSourceGroups, appId, MAXIMUM_SHARE_NESTING_LEVEL);
			}
			else
			{
				ss = new ArrayList<ShareSummary>();
			}
		}
		finally
		{
			if (sharesCursor != null) sharesCursor.close();
		}
		return(ss);
	}
	
	/**
	 * Returns all full shares to the destination groups, following the shares' source groups
	 * recursively up to nestLevel times.
	 * @param contentType - limit the returned shares to this content type (or shares of all types)
	 */
	public static ArrayList<ShareSummary> getAllNestedFullSharesToLow(SQLiteDatabase db, 
			Cursor sharesCursor, HashSet<String> destGroups, 
			HashSet<String> excludedSourceGroups, int contentType, int nestLevel)
	{
		ArrayList<ShareSummary> foundRows = new ArrayList<ShareSummary>();
		// Empty destinations, a null cursor or an empty share table all give an empty list.
		if (Var.notEmpty(destGroups) && (sharesCursor != null) && (sharesCursor.getCount() > 0))
		{
			String subscribingGroupId;
			String publishingGroupId;
			String contentId;
			String shareId;
			ShareSummary share;
			int ct;
			
			sharesCursor.moveToFirst();
			boolean haveMore = true;
			
			while (haveMore)
			{
				subscribingGroupId = sharesCursor.getString(cShareSubscribingGroupId);

				contentId = sharesCursor.getString(cShareContentId);
				for (String destGroup : destGroups)
				{
					// Only full shares (no content id) to this destination group
					if (Var.emptyOrNull(contentId) && subscribingGroupId.equals(destGroup))
					{
						publishingGroupId = sharesCursor.getString(cSharePublishingGroupId);
						// Skip shares from the excluded source groups
						if ((excludedSourceGroups == null) || !excludedSourceGroups.contains(publishingGroupId))
						{
							ct = sharesCursor.getInt(cShareContentType);
							// Content type 0 shares everything
							if ((ct == 0) || (ct == contentType))
							{
								share = new ShareSummary();
								shareId = SelreRoDatabase.getId(sharesCursor);
								
								share.shareId = shareId;
								share.sourceGroupId = publishingGroupId;
								share.sourceUserId = sharesCursor.getString(cShareUserId);
								foundRows.add(share);
							}
						}
						// A row's subscribing group matches at most one destination, so the break
						// ends the inner loop once that match is handled, whether or not the row
						// was kept.
						break;
					}
					
					
				}
				haveMore = sharesCursor.moveToNext();
			}
			if (nestLevel > 0)
			{
				// Recursion goes on only when the round adds a new source group. Example:
				// destGroups {A}, shares B to A and C to B; round one finds B, round two finds B
				// and C, round three adds nothing, and its two rows are returned.
				int checkedSoFar = destGroups.size();
				// Cloned so the caller's destination set is not changed.
				HashSet<String> nextRoundDestGroups = (HashSet<String>)destGroups.clone();
				
				nextRoundDestGroups.addAll(CalFilter.getSourceGroupIds(foundRows));
				if (nextRoundDestGroups.size() > checkedSoFar)
				{
					foundRows = getAllNestedFullSharesToLow(db, sharesCursor, 
						nextRoundDestGroups, excludedSourceGroups, contentType, nestLevel-1);
				}
			}
			
		}
		
		return(foundRows);
	}
		
	/**
	 * One full share found by getAllNestedFullSharesToLow: the share row id, the group that
	 * published it, and the user recorded on it.
	 */
	public static class ShareSummary
	{
		public String shareId;
		public String sourceGroupId;
		public String sourceUserId;
	}
	
	/**
	 * Collects the distinct publishing groups of the given shares; duplicates from several shares
	 * collapse into one entry.
	 */
	public static HashSet<String> getSourceGroupIds(Collection<ShareSummary> shares)
	{
		HashSet<String> sourceGroups = new HashSet<String>();
		for(ShareSummary s : shares)
		{
			sourceGroups.add(s.sourceGroupId);
		}
		return(sourceGroups);
	}
	
	/**
	 * Collects the distinct non-null users recorded on the given shares; the returned set is new
	 * and callers may add to it.
	 */
	public static HashSet<String> getSourceUserIds(Collection<ShareSummary> shares)
	{
		HashSet<String> sourceUsers = new HashSet<String>();
		for(ShareSummary s : shares)
		{
			String sourceGroupId = s.sourceGroupId;
			String sourceUserId = s.sourceUserId;
			if (sourceUserId != null)
			{
				sourceUsers.add(sourceUserId);
			}
		}
		return(sourceUsers);
	}
	
}
