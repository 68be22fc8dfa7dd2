/*
 * Builds a calendar legend from group and tab rows in a SQLite database, turns it into an ordered
 * list of rules, and tests each event row against those rules to decide whether the event shows
 * and what colour or style it gets. getLegend has to run first: it recreates the static lookup
 * maps that getLegendRules reads, and it fills the caller's tagGroupsHash with tab-to-group ids
 * that inScopeOfLegendRules later uses. getLegendRules walks those maps in reverse tab order, so
 * child rules come ahead of their parents. inScopeOfLegendRules leaves its per-event colour, style
 * and matched-user results in shared static maps keyed by event id, which callers read after each
 * call.
 */
package com.selrero.airsetlib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class CalLegend {

	/**
	 * The states are ordered HIDE -1 < OFF 0 < COLOR_ONLY 1 < SHOW_ALL 2, and comparisons such as
	 * ">= COLOR_ONLY" and "<= OFF" rely on that order. SHOW_ALL both colours and shows, COLOR_ONLY
	 * only colours, HIDE only decides that the event is hidden, and OFF does neither.
	 */
	public static int LEGEND_ITEM_STATE_HIDE = -1 ;
	public static int LEGEND_ITEM_STATE_OFF = 0 ;
	public static int LEGEND_ITEM_STATE_COLOR_ONLY = 1 ;
	public static int LEGEND_ITEM_STATE_SHOW_ALL = 2 ;
	
	/**
	 * These hold inScopeOfLegendRules output per event id. Both entries for an event are reset to
	 * null at the start of each call for that event, and nothing in this class removes them.
	 */
	public static HashMap<String,String> eventStyles = new HashMap<String,String>()  ;
	public static HashMap<String,Integer> eventColors = new HashMap<String,Integer>() ;
	
	/**
	 * For each event id, lists the participant user ids matched by colouring rules; it is replaced
	 * with an empty list on each call.
	 */
	private static HashMap<String, ArrayList<String>> eventUsers = new HashMap<String,ArrayList<String>>();

	
	/**
	 * getLegend recreates these maps on every build, and getLegendRules reads them, so they are
	 * null until getLegend has run once. The group map also takes the key "fb" and the keys
	 * produced by CalFilter.stringForAll.
	 */
	private static HashMap<String,LegendItem> _tabIdLegendItemHash, 
		_groupIdLegendItemHash, _userIdLegendItemHash, _facebookIdLegendItemHash ;

	public static String MEMBER_ONLY_COLOR = "#aaaaaa" ;
	public static String MEMBER_ONLY_STYLE = "background-color:"+MEMBER_ONLY_COLOR+";" ;
	
	public static int FACEBOOK_COLOR = 0x627AAD ; 
	public static String FACEBOOK_COLOR_HEX = "#627AAD" ; 
	public static String FACEBOOK_STYLE = "background-color:"+FACEBOOK_COLOR+";" ;
	/**
	 * Keeps the event group ids collected by the most recent all-tab source section.
	 */
	private static ArrayList<String> _lastBuiltAllEventGIds = null ;
	
	/**
	 * Set by addUIForGroup when a group's all-tab id first matches the context tab. Once it is
	 * set, getContextTabId prefers it over getCurTabId.
	 */
	private static String _selectedTabId = null ;

	public static String getContextGroupId() {
		return CalFilter.getGroupId() ;
	}
	
	public static String getContextTabId() {
		return (Var.notEmpty(_selectedTabId)) ? _selectedTabId : getCurTabId() ;	
	}
	
	public static String getCurTabId() {
		return CalTab.MATCH_FOR_ALL_TAB ;  
	}	
		
	/**
	 * Resets the lookup maps, so items from an earlier build cannot be found. On the all tab, the
	 * first section adds the customized groups and returns. Off the all tab, custom tabs come
	 * first and then tag tabs. The final SOURCE pass always runs last.
	 */
	public static ArrayList<LegendItem> getLegend(
			SQLiteDatabase db, 
			Cursor groupsCursor,
			HashMap<String,Integer> groupPosHash,
			HashMap<String,String> tagGroupsHash) {

		ArrayList<LegendItem> l = new ArrayList<LegendItem>() ;
		_tabIdLegendItemHash = new HashMap<String,LegendItem>() ;
		_groupIdLegendItemHash = new HashMap<String,LegendItem>() ;
		_userIdLegendItemHash = new HashMap<String,LegendItem>() ;
		_facebookIdLegendItemHash = new HashMap<String,LegendItem>() ;
	
		String groupId = CalFilter.getGroupId() ;
		ArrayList<String> customizedAllGroupsIfOnAll = null ;
		
		boolean onAll = CalFilter.getIsOnAllTab() ;
		if (onAll) {
			customizedAllGroupsIfOnAll = CalFilter.getCustomizedAllGroups(db) ;
		}
		
		if (onAll) {
			getLegendSection(db, groupsCursor, groupPosHash, l, groupId, 
					customizedAllGroupsIfOnAll, CalTab.TAB_TYPE_SOURCE, false, false, false, tagGroupsHash) ;
		}
		else {
			getLegendSection(db, groupsCursor, groupPosHash, l, groupId, 
					customizedAllGroupsIfOnAll, CalTab.TAB_TYPE_CUSTOM, false, false, false, tagGroupsHash) ;
			getLegendSection(db, groupsCursor, groupPosHash, l, groupId, 
					customizedAllGroupsIfOnAll, CalTab.TAB_TYPE_TAG, false, false, false, tagGroupsHash) ;
		}

		// With onAll true this pass has allWCExternal set and adds groups that have events but are
		// not customized. With onAll false it adds the current group's source tabs and, when
		// subscribed, the Facebook item.
		getLegendSection(db, groupsCursor, groupPosHash, l, groupId, 
				customizedAllGroupsIfOnAll, CalTab.TAB_TYPE_SOURCE, false, onAll, false, tagGroupsHash) ;
		
		
		return l ;
	}


	
	/**
	 * Does nothing when overlays is true. Which branch runs depends on the all-tab flag, tabType
	 * and allWCExternal, and every item it creates is appended to l through the addUI methods.
	 */
	public static void getLegendSection(SQLiteDatabase db, Cursor groupsCursor, 
			HashMap<String,Integer> groupPosHash, ArrayList<LegendItem> l, 
			String groupId, ArrayList<String> customizedAllGroupsIfOnAll, int tabType, 
			boolean isLast, boolean allWCExternal, boolean overlays,HashMap<String,String> tagGroupsHash) {
		
		// When the group has a row in groupPosHash, the id is reread from that cursor row. An id
		// without a row is kept as given.
		if (Var.notEmpty(groupId)) {
			Integer gPos = groupPosHash.get(groupId) ;
			if (gPos != null) {
				groupsCursor.moveToPosition(gPos) ;
				groupId = SelreRoDatabase.getId(groupsCursor) ;
				groupId.equals(SelreRoDatabase.getPersonalGroupId(db)) ;
			}
		}

		if (!overlays) {
		// This is primary user
			if (CalFilter.getIsOnAllTab() && tabType == CalTab.TAB_TYPE_SOURCE) {
				if (!allWCExternal) {
				// shows the custom customizedAllGroups, not "alls" plural	
					for(String coreGroup : customizedAllGroupsIfOnAll) {
						addUIForGroup(db, groupsCursor, groupPosHash, coreGroup, l, true,tagGroupsHash) ;
					}
					return ;
				}
				
				// Gathers the distinct GroupId values of EventsTable. Because they come from a
				// HashSet, their order is not defined.
				HashSet<String> groups = new HashSet<String>() ;
				SelreRoDatabase.collectAll(groups, db, 
						"EventsTable", "GroupId", 
						false) ;
				
				ArrayList<String>	allEventGIds = new ArrayList<String>(groups) ;
					_lastBuiltAllEventGIds = allEventGIds ;
					
					// Caches each customized group's tabs once, so the nested search below does
					// not query them again for every event group.
					HashMap<String,ArrayList<CalTab.Tab>> groupTabRows = new HashMap<String,ArrayList<CalTab.Tab>> () ;
				
					for(String coreGroup : customizedAllGroupsIfOnAll) {
						groupTabRows.put(coreGroup, CalTab.getTabsForGroup(db, coreGroup)) ;
					}
					
					// Each event group outside the customized set goes to the first customized
					// group that has a source tab for it. That tab's item is also registered under
					// the event group id so getLegendRules can find it. Without such a tab, the
					// group gets its own item with unnamed tabs skipped.
					for(String eg : allEventGIds) {
						if (!customizedAllGroupsIfOnAll.contains(eg)) {
							CalTab.Tab t = null ;
							for(String coreGroup : customizedAllGroupsIfOnAll) {
								t = CalTab.findSourceGroupTab(
										groupTabRows.get(coreGroup), 
										new String[] {eg}) ;
								if (t != null) break ;
							}
							if (t != null) {
								LegendItem li = addUIForTab(db, groupsCursor, groupPosHash, 
										t, l, false, null,tagGroupsHash) ;
								_groupIdLegendItemHash.put(eg, li) ;
							}
							else {
								addUIForGroup(db, groupsCursor, groupPosHash, eg, l, true,tagGroupsHash) ;
							}

						}
					}
			}
			else if (tabType == CalTab.TAB_TYPE_TAG) {
				// A tag section is a single group item whose children are the tag, colour and user
				// tabs; unnamed tabs are kept here.
				addUIForGroup(db, groupsCursor, 
						groupPosHash, groupId, l, false,tagGroupsHash) ;
			}
			else {
				// Source tabs get skipUnnamed and skipUserType, so user tabs and unnamed tags are
				// left out of their sub-calendar children.
				ArrayList<CalTab.Tab> tabRows = CalTab.getTabsForGroup(db, groupId) ;
				addUIForTabRows(db, groupsCursor, groupPosHash, tabRows, 
						l, tabType, true, null, true,tagGroupsHash) ;

				if (Facebook.hasFacebookEventSubscription(db)) {
					addUIForFacebook(db, l) ;
				}		
			}
		}
	}
	


	/**
	 * Returns without adding anything when groupId is null or has no cursor row. The shared cursor
	 * is moved to the group's row, so callers must not rely on its earlier position.
	 */
	public static void addUIForGroup(SQLiteDatabase db, Cursor groupsCursor, 
			HashMap<String,Integer> groupPosHash, String groupId,
			ArrayList<LegendItem> l, boolean skipUnnamed,HashMap<String, String> tagGroupsHash) {
		Integer gPos = groupPosHash.get(groupId) ;
		if (groupId == null || gPos == null) return ;
		
		Cursor gCursor = groupsCursor ;
		gCursor.moveToPosition(gPos) ;
	
		int bgColor = SelreRoDatabase.getGroupColor(gCursor)  ;
		String theStyle = CalTab.getGroupColorStyle(gCursor) ;
		int i = CalLegend.LEGEND_ITEM_STATE_SHOW_ALL ;
		
		String n = SelreRoDatabase.getGroupNameOrAliasOrExternal
				(db, gCursor, false) ;
		if (n == null) n = "" ;
	
		
		// For group "g1" this gives "g1-" followed by MATCH_FOR_ALL_TAB. It is compared with
		// _selectedTabId before li.id is replaced below.
		String id = groupId+"-"+CalTab.MATCH_FOR_ALL_TAB ;
		boolean isSelected =  id.equals(_selectedTabId) ;
				
		// Only the first group whose id matches the context claims the selection. After that
		// _selectedTabId is non-null and later groups skip this block.
		if (!isSelected && _selectedTabId == null) {
			String contextTabId = 
				CalLegend.getContextTabId() ;
			// An empty or all-tab context is turned into the current filter group's all-tab id, so
			// that group's item becomes selected.
			if (Var.isEmpty(contextTabId) || contextTabId == CalTab.MATCH_FOR_ALL_TAB) {
				
				contextTabId = 
					CalFilter.getGroupId()
					+ "-"
					+ CalTab.MATCH_FOR_ALL_TAB;	
				
			}
			if (id.equals(contextTabId)) {
				isSelected = true ;
				_selectedTabId = id ;
			}
		}
		LegendItem li = new LegendItem(id,	
			n, bgColor, theStyle, i, isSelected) ;
		// The id becomes the bare all-tab value after the selection check has used the longer
		// form. getLegendRuleFor later takes the part after the last "_".
		li.id = CalTab.MATCH_FOR_ALL_TAB ;	
		li.tabType = CalTab.TAB_TYPE_SOURCE ;
		li.contextGroupId = groupId ;
		li.groupIds = new String[] {groupId} ;
		// A personal group's own id becomes a user id, so its rule matches through participants.
		// Any other group is marked base, and a base rule is passed over once a tag rule has
		// matched.
		if (SelreRoDatabase.isPersonal(db,gCursor)) {
			li.userIds = new String[] {SelreRoDatabase.getId(gCursor)} ;
		}
		else {
			li.base = true ;
		}
		
		li.isVisible = allowItemVisible(li) ;
		
		l.add(li) ;
			
		ArrayList<CalTab.Tab> tabRows = 
			CalTab.getTabsForGroup(db, groupId) ;
		
		// The children are this group's tag, colour and user tabs, each of which records this item
		// as its parent.
		ArrayList<LegendItem> cli = 
			addUIForTabRows(db,groupsCursor,groupPosHash, 
			tabRows, l, CalTab.TAB_TYPE_TAG, 
			skipUnnamed, li, false,tagGroupsHash) ;
			
		li.childLegendItems = cli ;
		
		_groupIdLegendItemHash.put(CalFilter.stringForAll(groupId), li) ;
	}



	/**
	 * The item is flagged fb, so its rule matches any event whose UniqueId starts with "fb_". Its
	 * group is the personal Facebook subscription group.
	 */
	public static void addUIForFacebook(SQLiteDatabase db, ArrayList<LegendItem> l) {
		int theColor = FACEBOOK_COLOR ;
		String theStyle = FACEBOOK_STYLE ;
		String n = "Facebook" ;
		int theState = CalLegend.LEGEND_ITEM_STATE_SHOW_ALL ;
		String liId = "fb" ;
		
		LegendItem li = new LegendItem(liId,	
			n, theColor, theStyle, theState, false) ;
		li.tabType = CalTab.TAB_TYPE_SOURCE ;
		li.contextGroupId = Facebook.getPersonalFacebookSubscriptionGroup(db) ;
		li.groupIds = new String[] {li.contextGroupId} ;
		li.fb = true ;
		li.isVisible = allowItemVisible(li) ;
			
		l.add(li) ;
		// getLegendRules looks up this "fb" key when it is not on the all tab.
		_groupIdLegendItemHash.put("fb", li) ;
	}



	/**
	 * A tab is kept when its type equals tabType. When tabType is TAG, colour tabs are also kept,
	 * and user tabs are kept too unless skipUserType is set. Kept items are appended to l by
	 * addUIForTab and also returned, in tabRows order.
	 */
	public static ArrayList<LegendItem> addUIForTabRows(SQLiteDatabase db, 
			Cursor groupsCursor, 
			HashMap<String,Integer> groupPosHash,
			ArrayList<CalTab.Tab> tabRows, ArrayList<LegendItem> l, int tabType, 
			boolean skipUnnamed, LegendItem parentTabLegendItem, 
			boolean skipUserType,
			HashMap<String,String> tagGroupsHash) {

		ArrayList<LegendItem> legendItems = new ArrayList<LegendItem>() ;
		for (CalTab.Tab t : tabRows) {
			String id = t.id ;
			int tt = t.tabType ;
			
			if ( tt == tabType 
					||	(tabType == CalTab.TAB_TYPE_TAG 
						&& (tt == CalTab.TAB_TYPE_TAG 
						|| tt == CalTab.TAB_TYPE_COLOR
						|| (		!skipUserType 
								&& tt == CalTab.TAB_TYPE_USER)))
					) {
				LegendItem li = addUIForTab(db, groupsCursor, groupPosHash, t, l,
						skipUnnamed, parentTabLegendItem,tagGroupsHash) ;
				if (li != null) {						
					// Source tabs are marked base and pull in the tag tabs of the group they show
					// as children. Those children are requested as TAG, so this recursion goes
					// only one level deep.
					if (tt == CalTab.TAB_TYPE_SOURCE) {
						li.base = true ;

						// The first element is indexed without a length check, so getAttrIds must
						// return at least one element for source tabs.
						String g = CalTab.getAttrIds(t, "showGroupIds")[0] ;
						if (Var.notEmpty(g)) {
							ArrayList<CalTab.Tab> subCalRows =  
								CalTab.getTabsForGroup(db, g)  ;
							ArrayList<LegendItem> cli = 
								addUIForTabRows(db,groupsCursor,groupPosHash, 
								subCalRows, l, CalTab.TAB_TYPE_TAG, 
								true, li, true,tagGroupsHash) ;
							li.childLegendItems = cli ;
						}
					}
					
					legendItems.add(li) ;
				}
			} 
		}

		return legendItems ;
	}

	/**
	 * Returns null, and adds nothing, for an unnamed non-custom tab when skipUnnamed is set.
	 * Otherwise an unnamed tab keeps a null label. The item is selected when its id equals the
	 * context tab id, or when both ids are null.
	 */
	public static LegendItem addUIForTab(
			SQLiteDatabase db, Cursor groupsCursor, 
			HashMap<String,Integer> groupPosHash,
			CalTab.Tab t, ArrayList<LegendItem> l, boolean skipUnnamed, LegendItem parentTabLegendItem,
			HashMap<String,String> tagGroupsHash) {

		String n = t.nameInRow ;

		int tt = t.tabType ;
		LegendItem li ;
		if (skipUnnamed && tt != CalTab.TAB_TYPE_CUSTOM
				&& CalTab.isUnnamedTagName(n)) {
			li = null ;
		} else {
			if (CalTab.isUnnamedTagName(n)) {
					n = null ;
			}
			Integer theColor = CalTab.getTabColor(db, groupsCursor, groupPosHash, t) ;
			String theStyle = CalTab.getTabStyle(db, groupsCursor, groupPosHash, t) ;
			CalFilter.getIsOnAllTab() ;
			boolean z = t.id != null && t.id.equals(CalLegend.getContextTabId())
					|| t.id == null && CalLegend.getContextTabId() == null ;
			
			li = new LegendItem(t.id,
					n, theColor, theStyle, 
					CalLegend.LEGEND_ITEM_STATE_SHOW_ALL, z) ;
			
			// Only non-source items record a parent item; source items stay top level.
			if (tt != CalTab.TAB_TYPE_SOURCE) {
				li.pt = parentTabLegendItem ;
			}
			
			li.id = t.id ;
			li.contextGroupId = t.groupId ;
			
			// Records which group owns each tab id. inScopeOfLegendRules uses this to accept a tag
			// match only when the event belongs to the tag's group.
			tagGroupsHash.put(t.id, t.groupId);
			
			li.tabType = tt ;
			li.theColor = theColor ;

			li.tagIds = CalTab.getAttrIds(t, "showTagIds") ;
			li.userIds = CalTab.getAttrIds(t, "showUserIds") ;
			li.groupIds = CalTab.getAttrIds(t, "showGroupIds") ;
			
			li.isVisible = allowItemVisible(li) ;
			
			_tabIdLegendItemHash.put(t.id, li) ;
			l.add(li) ; 
		}
		
		return li ;
	}
	
	/**
	 * Every item is marked visible; no item is filtered out here.
	 */
	public static boolean allowItemVisible(LegendItem legendItem) {
		return true ;
	}

	/**
	 * Personal overlay users' rules come first. The primary user's rules follow, each parent
	 * preceded by its children in reverse order. For example, tabs [A, B] where B has children
	 * [b1, b2] give the rules b2, b1, B, then A's rules, then the group rule.
	 */
	public static ArrayList<LegendRule> getLegendRules(
			SQLiteDatabase db, ArrayList<LegendItem> legend, 
			ArrayList<String> personalOverlayUserIds) {
		ArrayList<LegendRule> rules = new ArrayList<LegendRule>() ;
		LegendRule s ;
		
		if (Var.notEmpty(personalOverlayUserIds)) {
		// rules for the personal overlay users
			for(String userId : personalOverlayUserIds) {
				LegendItem p = _userIdLegendItemHash.get(userId) ;
				if (p != null) {
					s = getLegendRuleFor(p) ;
					if (s != null) rules.add(s) ;
				}
			}
		}

	// Take care of primary user
		boolean onAllWC = CalFilter.getIsOnAllTab() ;
		if (onAllWC) {
			ArrayList<String> gIds ;
				HashSet<String> groups = new HashSet<String>() ;
				SelreRoDatabase.collectAll(groups, db, 
						"EventsTable", "GroupId", false) ;
				gIds  = new ArrayList<String>(groups) ;
			
			// On the all tab, every group that has events is looked up by its plain id, in reverse
			// of the HashSet iteration order.
			for(int i=gIds.size()-1; i>=0; --i) {
				String gId = gIds.get(i) ;
				LegendItem p = _groupIdLegendItemHash.get(gId) ;
				if (p != null) {
					ArrayList<LegendItem> cli = p.childLegendItems ;
					if (Var.notEmpty(cli)) {
					// They come in in the order entered into the legend
					// which is reverse order.
						for(int j=cli.size() -1; j>=0; --j) {
							LegendItem ps = cli.get(j) ;
							rules.add(getLegendRuleFor(ps)) ;
								// child rules
						}
					}
					rules.add(getLegendRuleFor(p)) ;
					// parent rules
				}
			}
		}
		else {
			// Off the all tab, the Facebook rule goes ahead of the context group's tab rules.
			LegendItem p = _groupIdLegendItemHash.get("fb") ;
			if (p != null) {
				s = getLegendRuleFor(p) ;
				if (s != null) rules.add(s) ;
			}
			

			String gId = getContextGroupId() ;
			ArrayList<CalTab.Tab> tabs = CalTab.getTabsForGroup(db, gId) ;
			for(int i=tabs.size()-1; i>=0; --i) {
				CalTab.Tab t = tabs.get(i) ;
				p = _tabIdLegendItemHash.get(t.id) ;
				if (p != null) {
					ArrayList<LegendItem> cli = p.childLegendItems ;
					if (Var.notEmpty(cli)) {
					// They come in in the order entered into the legend
					// which is reverse order.
						for(int j=cli.size() -1; j>=0; --j) {
							LegendItem ps = cli.get(j) ;
							s = getLegendRuleFor(ps) ;
							if (s != null) rules.add(s) ;
						}
					}
					
					s = getLegendRuleFor(p) ;
					if (s != null) rules.add(s) ;
				}
			}
			
			// The group's own item is added last, so its rule is the final fallback.
			p = _groupIdLegendItemHash.get(gId) ;
			s = getLegendRuleFor(p);
			if (s != null) rules.add(s) ;
			
		}
		return rules ;
	}

	
	/**
	 * The rule id is the part after the last "_", so "a_b_42" gives "42", and an id with no "_" is
	 * kept whole. Custom tabs give no rule and their inRules is cleared, so callers must handle
	 * null.
	 */
	public static LegendRule getLegendRuleFor(LegendItem p) {
		LegendRule s = new LegendRule() ;
		
		String[] bits = p.id.split("_") ;
		String id = bits[bits.length-1] ;
		
		if (p.tabType != CalTab.TAB_TYPE_CUSTOM) {
			s.id = id ;
			s.pt = p.pt ;
			s.tabType = p.tabType ;
			s.theStyle = p.theStyle ;
			s.theColor = p.theColor ;
			// dc holds the colour as hex, and an event whose specific colour equals it matches the
			// rule.
			s.dc = ColorUtils.getColorHex(p.theColor) ;
			s.tagIds = p.tagIds ;
			s.userIds = p.userIds ;
			s.po = p.isOverlay ;
			s.groupIds = p.groupIds ;
			s.fb = p.fb ;
			s.base = p.base ;
			s.theState = p.theState ;
			
			p.inRules = s ;
			
			_generateHash(s) ;
		}
		else {
			p.inRules = null ;
			s = null ;
		}
		
		return s ;
	}



	/**
	 * The sets are built lazily, so an empty id array gives a null set. A null set makes
	 * inScopeOfLegendRules skip that kind of match.
	 */
	public static void _generateHash(LegendRule s) {
		HashSet<String> h = getHash(s.tagIds) ;
		s.th = h ;
		h = getHash(s.groupIds) ;
		s.gh = h ;
		h = getHash(s.userIds) ;
		s.uh= h ;
	}


	public static HashSet<String> getHash(String[] a) {
		HashSet<String> h = null ;
		if (Var.notEmpty(a)) {
			for(String s:a) {
				if (h == null) h = new HashSet<String>() ;
				h.add(s) ;
			}
		}
		return h ;
	}
	
	/**
	 * The checks for each rule run in this order: primary group, source group, Facebook, tags,
	 * participants, then event-specific colour. Visibility comes from the first matching SHOW_ALL
	 * or HIDE rule. Colour comes from the first matching colouring rule once the event is in
	 * scope, and participant colours are resolved after the loop.
	 */
	public static boolean inScopeOfLegendRules(
			SQLiteDatabase db,
			Cursor e, 
			ArrayList<LegendRule> legendRules, 
			HashMap<String,String> tagGroupsHash,
			Collection<String> primaryGroupIds,
			boolean doStyle, 
			Integer thisDay, 
			int visibilityStatus) {
		
		boolean inScope = false ;
		
		// visibilityDecided: visibility of the event has been decided by a rule
		boolean ruleColours, ruleSetsVisibility, ruleActive = false, atmf = false, tagRuleMatched = false, visibilityDecided = false ;
		ArrayList<String> p ;
		
		
		String eId = SelreRoDatabase.getId(e) ;
		String eTagsS ;
		
		// Resetting these first keeps values from an earlier call for the same event from carrying
		// over.
		eventStyles.put(eId, null) ;
		eventColors.put(eId, null) ;
		
		boolean participantOverlay = false ;
		ArrayList<LegendRule> participantRules = null ;
		HashSet<String> matchedParticipantIds = null ;
		ArrayList<Integer> participantColors = null ;
		
		eventUsers.put(eId, new ArrayList<String>());
		
		
		ArrayList<String> eUserIds = null ;
		String[] eTagIds = null ;
		
		String subject =  e.getString(e.getColumnIndexOrThrow("Subject"));
		subject.equals("TEST");
		boolean overlayOnly = (visibilityStatus == CalFilter.VISIBILITY_PERSONAL_OVERLAY) ;
		
		String sourceGroupId = 
			e.getString(e.getColumnIndexOrThrow("GroupId")) ;
		
		// Facebook events are recognised by a non-null UniqueId that starts with "fb_".
		boolean fb = 
			(!e.isNull(e.getColumnIndexOrThrow("UniqueId"))
					&&	e.getString
							(e.getColumnIndexOrThrow("UniqueId")).startsWith("fb_")) ;
		
		String cgId = CalFilter.getGroupId() ;
		// Events flagged FLAGS_HIDE_SOURCE and viewed outside the personal group have their source
		// group masked. On the friends group they count as the current group, and with no current
		// group they match no group rule.
		if ((e.getInt(e.getColumnIndexOrThrow("Flags")) &
				CalEvent.FLAGS_HIDE_SOURCE) != 0
				&&	!cgId.equals(SelreRoDatabase.getPersonalGroupId(db))) {
			if (CalFilter.onFriendsGroup(db) && sourceGroupId != cgId) {
				sourceGroupId = CalFilter.getGroupId() ;
			} else if (Var.isEmpty(cgId)) {
				sourceGroupId = null ;
			}
		}
		
		int i, s, t ;
		
		// Rules are read in list order, and the first rule that decides visibility wins (visibilityDecided).
		// getLegendRules puts child rules ahead of their parent for this reason.
		for (i = 0; i < legendRules.size(); ++i) {
			boolean matchedByParticipant = false ;

			LegendRule l = legendRules.get(i) ;	
			
			s = l.theState ;
			
			// For example, COLOR_ONLY is active and colours but leaves visibility open, while HIDE
			// is active and decides visibility without colouring.
			ruleActive  = (s != LEGEND_ITEM_STATE_OFF) ;
			ruleColours = (s == LEGEND_ITEM_STATE_SHOW_ALL || s == LEGEND_ITEM_STATE_COLOR_ONLY) ;
			ruleSetsVisibility = (s == LEGEND_ITEM_STATE_SHOW_ALL || s == LEGEND_ITEM_STATE_HIDE) ;

			// OFF rules count only when thisDay is given. Once a tag rule has matched (tagRuleMatched), base
			// rules are passed over, so the group's own rule cannot recolour the event.
			if (
				(ruleActive || thisDay != null)
				&& !(l.base && tagRuleMatched)) {
				boolean ruleMatches = false ;	
	
				p = l.primaryGroupIds ;
				
				// This matches only when the rule and the caller each give exactly one primary
				// group id and the two ids are equal.
				if (
						visibilityStatus != CalFilter.VISIBILITY_PERSONAL_OVERLAY
						&& p != null
						&&	p.size() == 1 
						&& primaryGroupIds != null
						&& primaryGroupIds.size() == 1
						&&	p.get(0).equals(
							(primaryGroupIds.toArray())[0])) {
					ruleMatches = true ;
				}
				else if ((!overlayOnly) & (l.gh != null)
						&&	l.gh.contains(sourceGroupId)) {
					ruleMatches = true ;
				}

				if (fb && l.fb) ruleMatches = true ;

				if (!overlayOnly && 
						!ruleMatches && l.th != null) {
					// The event's tag ids are parsed once and reused for the rules that follow. A
					// value of " " counts as no tags, and "t1,t2" becomes ["t1", "t2"].
					if (eTagIds == null) {
						eTagsS = SelreRoDatabase.getAttr(db, e, "tagIds", null) ;
						eTagIds = new String[0] ;
						if (Var.notEmpty(eTagsS) && ! eTagsS.equals(" ")) {
							eTagIds = eTagsS.split(",") ;
						}
					}
					
					t = eTagIds.length ;
					ts: {
						if (t > 0) {
							for(t=0;t<eTagIds.length;++t) {
								// A listed tag counts only when tagGroupsHash maps it to the
								// event's own GroupId column, which is the unmasked value. The
								// first such tag ends the search.
								if (l.th.contains(eTagIds[t])) {
									String tagGroupId = tagGroupsHash.get(eTagIds[t]) ;
									if (tagGroupId != null && 
										e.getString(e.getColumnIndexOrThrow
											("GroupId")).equals(tagGroupId)) {
										ruleMatches = true ;
										tagRuleMatched = true ;
										atmf |= l.theState >= LEGEND_ITEM_STATE_COLOR_ONLY ;
										break ts ;
									}
								}
							}
						} else if (l.th.contains (CalTab.MATCH_FOR_NO_TAGS)) {
							ruleMatches = true ;
						}
					}
				}
		
				// Participants are tried only when nothing earlier matched. The event's user ids
				// are fetched once per event, and only the first matching participant is recorded
				// for each rule.
				if (!ruleMatches) {
					if (l.uh != null) {
						if (eUserIds == null) {
							eUserIds =  CalFilter.getEventUserIdsThisEvent(db, eId) ;
						}
						for(t=0;t<eUserIds.size();++t){
							if (l.uh != null && l.uh.contains(eUserIds.get(t))) {
								matchedByParticipant = true ;
								ruleMatches = true ;
								if (ruleColours) {
									if (matchedParticipantIds == null) {
										matchedParticipantIds = new HashSet<String>();
									}
									matchedParticipantIds.add(eUserIds.get(t));
									eventUsers.get(eId).add(eUserIds.get(t));
								}
								break ;
							}
						}						
					}
				}
	
				if (Var.notEmpty(l.dc)&& l.dc.equals(
						CalEvent.getEventSpecificColor(db,e)))
					ruleMatches = true ;
					
				// Once one rule has decided visibility, later matches cannot change it.
				if (!visibilityDecided && ruleMatches && ruleSetsVisibility) {
					if (s == LEGEND_ITEM_STATE_SHOW_ALL) {
						inScope = true ;
						visibilityDecided = true ;
					}
					else if (s == LEGEND_ITEM_STATE_HIDE) {
						inScope = false ;
						visibilityDecided = true ;
					}
				}

				// Only the first matching colouring rule sets the colour, because eventColors must
				// still be null. Rules matched through a participant are collected in participantColors instead
				// and resolved after the loop.
				if (
						doStyle && inScope && 
						l.tabType != CalTab.TAB_TYPE_CUSTOM 
						&& l.theColor != null && ruleMatches && ruleColours == true 
						&& eventColors.get(eId) == null) {
						Integer theColor = l.theColor ;
					// Participant matches are collected instead of written, so that several
					// participants can be merged after the loop.
					if (matchedByParticipant && ruleColours) {
						if (participantColors == null) {
							participantColors = new ArrayList<Integer>() ;
							participantRules = new ArrayList<LegendRule>() ;
						}
						participantColors.add(theColor) ;
						participantRules.add(l) ;
						
						if (l.po) participantOverlay = true ;
					}
					else {
						eventColors.put(eId, theColor) ;
						
					}
				}
			}

			// Stops early once visibility is settled and nothing more can be styled: the event is
			// hidden, styling is off, or a style is already set.
			if (visibilityDecided && (!inScope || !doStyle || 
					Var.notEmpty(eventStyles.get(eId)))) {
				break ;
			}
		}
		
		

		// for multiple participant notes, even if it was a multily participant
			// color, it might have been overried wby a persopnl overlay color
		if (inScope && 
				(eventColors.get(eId) == null 
				|| (participantOverlay && visibilityStatus == CalFilter.VISIBILITY_PERSONAL_OVERLAY))
				&& participantColors != null) {
			
			// matchedParticipantIds is filled whenever participantColors is, since both are added only on a participant match under
			// ruleColours. More than one distinct participant gives the shared multi-participant style.
			int k = matchedParticipantIds.size() ;
			// matchedParticipantIds is a set, so two rules that matched the same user give k = 1,
			// and the first collected colour is used. Users u1 and u2 give k = 2 and the shared
			// style.
			if (k > 1) {
				eventColors.put(eId, 0xFEFEFE) ;
				eventStyles.put(eId, 
						CalFilter
						.context.getString
						(R.string.BACKGROUND_MULTIPLE_PARTICIPANTS)) ;				
			}
			else {
				eventColors.put(eId, participantColors.get(0)) ;
			}
		}
		
		// substitute busy shading when details are hidden
		if (CalFilter.hideDetails(db, e)) {
			CalEvent.ShareAsInfo shareAs 
				= CalEvent.getEventShareAsInfo(db, e, false) ;
			if (shareAs != null && !shareAs.shareAs) {
				Integer bc = eventColors.get(eId) ;
				eventColors.put(eId, 0xFEFEFE) ;
				
				String tColor = ColorUtils.rgbToTextColorHex(bc, false) ;
				if (bc != null) {
					eventStyles.put(eId, 
						ColorUtils.isDarkColor(bc)
						? CalFilter
							.context.getString
							(R.string.FULL_BUSY_STYLE_DK, bc, tColor)
						: CalFilter.context.getString
							(R.string.FULL_BUSY_STYLE, bc, tColor)
					) ;
				}
				else {
					eventStyles.put(eId, CalFilter.context.getString
							(R.string.BACKGROUND_BUSY_STYLE)) ;
				}
			}
		}
		return inScope ;
	}

	/**
	 * For list items on a task tab, this finds the first rule whose id equals the last "_" part of
	 * the context tab id, and an OFF or HIDE state hides the item. Any exception makes the item
	 * visible.
	 */
	public static boolean inScopeOfTask(Cursor e, CalFilter.FilterRules filterRules, Collection<String> primaryGroupIds) {
		try{
			boolean result = true;
			boolean ISTASK = false, TASKCANSEEEVENT = false;
			String[] tabBits = CalLegend.getContextTabId().split("_");
			String tabId = tabBits[tabBits.length-1];
			
			ISTASK = Var.notEmpty(CalFilter.getIsListItem(e));
			TASKCANSEEEVENT = filterRules.isInTaskTab;
			
			if (ISTASK && TASKCANSEEEVENT) {
				
				ArrayList<LegendRule> alllegendrules = filterRules.legendFilter.lr;
				for (int i=0;i<alllegendrules.size();i++) {
					LegendRule eachlegendrule = alllegendrules.get(i);
					if (Var.notEmpty(eachlegendrule.id) && eachlegendrule.id.equals(tabId)) {
						int theState = eachlegendrule.theState;
						if (theState <= LEGEND_ITEM_STATE_OFF) {
							result = false;
						}
						break;
					}
				}
			}
			return result;
		}
		catch(Exception e1){}
		
		return true;
	}
	
	/**
	 * Holds one legend entry. pt is the parent item for non-source tabs, inRules is the rule made
	 * from the entry, and childLegendItems are the tabs that appear under it.
	 */
	public static class LegendItem {
		String id, legendLabel ;
		LegendRule inRules ;
		Integer theColor ;
		boolean isVisible ;
		boolean isSelected;
		boolean isOverlay ;
		
		LegendItem pt ;
		int theState ;
		int tabType ;
		String theStyle ;
		String contextGroupId ;

		String[] groupIds, tagIds, userIds ;
		boolean base ;
		boolean fb ;
		ArrayList<LegendItem> childLegendItems ;

		public LegendItem(String theId, String theLabel, 
				Integer theColor, String theStyle, int theState, boolean isSelected) {
			this.id = theId ;
			this.legendLabel = theLabel ;
			this.theColor = theColor ;
			this.theStyle = theStyle ;
			this.theState = theState ;
			this.isSelected = isSelected;
		}

	}
	
	/**
	 * th, gh and uh are set forms of tagIds, groupIds and userIds, filled by _generateHash. po
	 * copies isOverlay, and base marks group or source rules that are passed over once a tag rule
	 * has matched.
	 */
	public static class LegendRule {
		public ArrayList<String> primaryGroupIds ;
		public String dc ;
		public Integer theColor ;
		public String[] tagIds, groupIds, userIds ;

		public HashSet<String> th, gh, uh ;
		public boolean fb, po, base  ;

		public String theStyle ;
		public int theState, tabType ;
		public String id ;
		public LegendItem pt ;
	
	}


}
