/*
 * Reads tab rows from the local SQLite tabs table and turns them into per-group tab lists and
 * event colors. getTabsForGroup caches lists built by getTabsForGroups, sorted by each tab's
 * "ordering" attribute. compileTabColorInfo fills static maps of tag colors, tag orderings, source
 * colors and group colors in one pass. getColor, getTagColorMap and getTagOrderingMap compile
 * those maps on first use and only read them afterwards. getColor records event groups that have
 * no known color in missingColors, and requestMissingColors turns those records into queued RPC
 * requests and then clears them.
 */
package com.selrero.airsetlib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrero.lib.json.JSONArray;
import com.selrero.lib.json.JSONException;
import com.selrero.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class CalTab {
	public static int TAB_TYPE_CUSTOM = 0;
	public static int TAB_TYPE_TAG = 1;
	public static int TAB_TYPE_COLOR = 2;
	public static int TAB_TYPE_USER = 3;
	public static int TAB_TYPE_ROLE = 4;
	public static int TAB_TYPE_SOURCE = 5;
	public static int TAB_TYPE_EXISTING = 6;
	
	public static String MATCH_FOR_NO_TAGS = "none";
	public static final String MATCH_FOR_ALL_TAB = "all-tabs"; 
	public static final String TABS_TABLE = "TabsTable";

	/**
	 * Keyed by CalFilter.stringForAll(groupId), and nothing in this class removes entries, so a
	 * group's list stays as it was first loaded.
	 */
	public static HashMap<String, ArrayList<Tab>> tabsForGroupCache = new HashMap<String, ArrayList<Tab>>();
	
	
	/**
	 * On a miss it queries a one-element group list with custom views skipped and stores the
	 * result. The cached list object itself is returned, so a caller that modifies it also changes
	 * the cache.
	 */
	public static ArrayList<Tab> getTabsForGroup(SQLiteDatabase db, String groupId) {
		ArrayList<Tab> tabs = CalTab.tabsForGroupCache.get(CalFilter.stringForAll(groupId));
		
		if (tabs == null) {
			// Get the tabs list
			ArrayList<String> groupIds = new ArrayList<String>();
			groupIds.add(groupId);
			tabs = CalTab.getTabsForGroups(db, groupIds, true);
			CalTab.tabsForGroupCache.put(CalFilter.stringForAll(groupId), tabs);
		}
		
		return tabs;
	}
	
	// With no showGroupIds, the first source tab matches
	public static Tab findSourceGroupTab(ArrayList<Tab> tabRows, String[] showGroupIds) {
		// A tab matches when it is a source tab and either no filter is given or Var.matchingSets
		// accepts the filter against the tab's comma-split showGroupIds.
		Iterator<Tab> i = tabRows.iterator();
		Tab t = null;
		while (i.hasNext()) {
			t = i.next();
			if (t.tabType == TAB_TYPE_SOURCE && (showGroupIds == null || Var.matchingSets(showGroupIds, getAttrIds(t, "showGroupIds")))) {
				break;
			} else {
				// Resetting t means that running off the end of the loop without a break returns
				// null.
				t = null;
			}
		}
		return t;		
	}

	public static final String TABS_S_COLOR_REF = "Color #";
	public static final String TABS_S_UNNAMED = "- Unnamed -";
	public static final int TABS_COLOR_NONE = 0xfefefe;
	
	/**
	 * These indexes are resolved on the first query and then reused by every later query; zero
	 * means not yet resolved, so if _id sits at index 0 the lookup simply repeats.
	 */
	public static int tabsTable_cId = 0;
	public static int tabsTable_cGroupId = 0;
	public static int tabsTable_cName = 0;
	public static int tabsTable_cFlags = 0;

	public static ArrayList<Tab> getTabsForGroups(SQLiteDatabase db, ArrayList<String> groupIds, boolean skipCustomViews) {
		ArrayList<Tab> tabs = new ArrayList<Tab>();
		
        // The group ids are also bound as selection arguments, so the IN clause and the argument
        // array must line up one to one. Rows with a WhenDeleted value are excluded.
        String selection = "GroupId " + SelreRoDatabase.getInClause(groupIds) + " AND WhenDeleted IS NULL" ;
        String[] selectionArgs = Var.concat(new String[0], groupIds);    		

		Cursor tabsCursor = null;
		try {
			tabsCursor = db.query(TABS_TABLE, null, selection, selectionArgs, null, null, null);
	
	        if (tabsCursor != null) {
	    	    // Get the column ids for the fields we need
	    	    if (tabsTable_cId == 0) {
		    	    tabsTable_cId = tabsCursor.getColumnIndexOrThrow("_id");
		    	    tabsTable_cGroupId = tabsCursor.getColumnIndexOrThrow("GroupId");
		    	    tabsTable_cName = tabsCursor.getColumnIndexOrThrow("Name");
		    	    tabsTable_cFlags = tabsCursor.getColumnIndexOrThrow("Flags");
	    	    }
	
		        if (tabsCursor.getCount() > 0) {
		        	boolean haveMore = true;
		        	tabsCursor.moveToFirst();
		        	while (haveMore) {
		        		Tab t = new Tab();
		        		t.id = tabsCursor.getString(tabsTable_cId);
		        		t.groupId = tabsCursor.getString(tabsTable_cGroupId);
		        		t.nameInRow = tabsCursor.getString(tabsTable_cName);
		        		// Bit 0 of Flags marks a hidden tab; for example, Flags 3 gives hideTab
		        		// true and Flags 2 gives false.
		        		t.hideTab = (tabsCursor.getInt(tabsTable_cFlags) & 1) != 0;
		        		t.attrs = SelreRoDatabase.getAttr(tabsCursor);
		        		// Integer.valueOf throws NumberFormatException when tabType is missing or
		        		// not numeric, which aborts the whole query.
		        		t.tabType = Integer.valueOf(t.attrs.get("tabType"));
		        		if (!skipCustomViews || t.tabType != TAB_TYPE_CUSTOM) {
			        		tabs.add(t);
		        		}
		        		haveMore = tabsCursor.moveToNext();
		        	}
		        }
		        
		        // Collections.sort is stable, so tabs with equal ordering keep the order in which
		        // the query returned them.
		        Collections.sort(tabs, new ByTabComparator());
	        }
		} finally {
			if (tabsCursor != null) {
				tabsCursor.close();
			}
		}
		
		return tabs;		
	}		

	public static class Tab {
		String id;
		String groupId;
		String nameInRow;
		boolean hideTab;
		HashMap<String, String> attrs;
		
		int tabType;
	}	
	
	public static class ByTabComparator implements Comparator<Tab> {
		@Override
		public int compare(Tab a, Tab b) {
			// Sorts ascending by ordering: for a=2 and b=5 it returns -3, so a comes first.
			return getTabOrdering(a) - getTabOrdering(b);
		}
	}
	
	/**
	 * A missing "ordering" attribute counts as 0, and a non-numeric one throws
	 * NumberFormatException.
	 */
	public static int getTabOrdering(Tab tab) {
		int ordering = 0;
		String oS = tab.attrs.get("ordering");
		if (oS != null) {
			ordering = Integer.valueOf(oS);
		}
		return ordering;
	}	
	
	public static String[] getAttrIds(Tab tab, String attrKey) {
		String ids = tab.attrs.get(attrKey);
		// "a,b" gives ["a","b"], and an empty attribute gives an empty array; parts are not
		// trimmed, so "a, b" yields " b".
		return (Var.isEmpty(ids)) ? new String[0] : ids.split(",");
	}
	
	public static String getGroupColorStyle(Cursor groupCursor) {
		int c = SelreRoDatabase.getGroupColor(groupCursor);
		// Produces inline CSS with the group color as background and a text color that ColorUtils
		// derives from it, e.g. "background-color:<hex>;color:<hex>;".
		return "background-color:" + ColorUtils.getColorHex(c) + ";color:" + ColorUtils.rgbToTextColorHex(c, false) + ";";	
	}
	
	public static boolean isUnnamedTagName(String n) {
		// Empty names, names starting with "Color #", and the exact "- Unnamed -" placeholder all
		// count as unnamed.
		return Var.isEmpty(n) || n.startsWith(TABS_S_COLOR_REF) || n.equals(TABS_S_UNNAMED);
	}	
	
	public static String getTabStyle(SQLiteDatabase db, Cursor groupsCursor, HashMap<String, Integer> groupPosHash, Tab t) {
		String theStyle = null;
		Integer theColor = getTabColor(db, groupsCursor, groupPosHash, t);
		if (theColor != null) {
			theStyle = "background-color:" + ColorUtils.getColorHex(theColor) + ";";
		}
		return theStyle;
	}
	
	/**
	 * The explicit "color" attribute wins unless it is empty or a single space. Otherwise the
	 * type-based default is used. A result equal to the TABS_COLOR_NONE hex (compared ignoring
	 * case) is turned back into null before conversion.
	 */
	public static Integer getTabColor(SQLiteDatabase db, Cursor groupsCursor, HashMap<String, Integer> groupPosHash, Tab t) {
    	String n = t.attrs.get("color");
    	if (Var.isEmpty(n) || n.equals(" ")) {
    		n = null;
    	}
    	if (n == null) {
    		n = ColorUtils.getColorHex(getDefaultTabColor(db, groupsCursor, groupPosHash, t));
    	}
    	if (n != null && n.equalsIgnoreCase(ColorUtils.getColorHex(TABS_COLOR_NONE))) {
    		n = null;
    	}		
		return ColorUtils.getColorFromHex(n);
	}
	
	/**
	 * Only source and user tabs get a default. A source tab whose showGroupIds holds exactly one
	 * id that appears in groupPosHash takes that group row's color; otherwise both types fall back
	 * to their "sourceColor" attribute. Every other type passes null to getColorFromHex.
	 */
	public static Integer getDefaultTabColor(SQLiteDatabase db, Cursor groupsCursor, HashMap<String, Integer> groupPosHash, Tab t) {
		String n = null;
		
		int tt = t.tabType;
		
		if (tt == TAB_TYPE_SOURCE || tt == TAB_TYPE_USER) {
			// See if we find a matching group
			Integer gPos = null;
			if (tt == TAB_TYPE_SOURCE) {
				String[] groupIds = getAttrIds(t, "showGroupIds");
				if (groupIds.length == 1) {
					String groupId = groupIds[0];
					// See if there is a matching group
					gPos = groupPosHash.get(groupId);
				}
			}

			if (gPos == null) {
				if (tt == TAB_TYPE_USER || tt == TAB_TYPE_SOURCE) {
					n = t.attrs.get("sourceColor");
				}
			} else {
				// This moves the caller's shared groupsCursor, so a caller that is iterating it
				// loses its position.
				groupsCursor.moveToPosition(gPos);
				int c = SelreRoDatabase.getGroupColor(groupsCursor);
				n = ColorUtils.getColorHex(c);
			}
		}
		
		return ColorUtils.getColorFromHex(n);
	}

	private static HashMap<String, HashMap<String, Integer>> sourceColors;           // Key is groupId, val is hash, key groupId, val color. Highest ordering wins
	private static HashMap<String, HashMap<String, Integer>> tagColors;              // groupid -> tagId -> color
	private static HashMap<String, HashMap<String, Integer>> tagOrdering;            // groupid -> tagId -> ordering for tags
	private static HashMap<String, Integer> groupColors;                             // key is groupId, val is group color
	
	/**
	 * Maps a context group id to the event group ids that getColor could not color; it stays null
	 * until the first such miss.
	 */
	private static HashMap<String, HashSet<String>> missingColors = null;
	

	/**
	 * Nothing in this class resets this flag, so the maps reflect the database as it was at the
	 * first compile.
	 */
	public static boolean haveCompiledTabColorInfo = false;
	
	public static void compileTabColorInfo(SQLiteDatabase db) {
		// The maps are replaced before any reading. If a query throws, the new maps are left
		// partly filled and the flag stays false, so the next getColor compiles again.
		sourceColors = new HashMap<String, HashMap<String, Integer>>();     
		tagColors = new HashMap<String, HashMap<String, Integer>>();              // groupid -> tagId -> color
		tagOrdering = new HashMap<String, HashMap<String, Integer>>();            // groupid -> tagId -> ordering for tags
		groupColors = new HashMap<String, Integer>();                             // key is groupId, val is group color

		ArrayList<Tab> tabEntries = new ArrayList<Tab>();
		
		// Get all Tabs!
		Cursor tabsCursor = null;
		try {
			tabsCursor = SelreRoDatabase.getCursor(db, TABS_TABLE, false);
	        if (tabsCursor != null) {
	    	    int tabsTable_cId = tabsCursor.getColumnIndexOrThrow("_id");
	    	    int tabsTable_cGroupId = tabsCursor.getColumnIndexOrThrow("GroupId");
	    	    if (tabsCursor.getCount() > 0) {
	    	    	boolean haveMore = true;
                	tabsCursor.moveToFirst();
                	while (haveMore) {
                		Tab te = new Tab();
                		te.id = tabsCursor.getString(tabsTable_cId);
                		if  (te.id.contains("359259")) {
                			String id = te.id;
                		}
                		te.groupId = tabsCursor.getString(tabsTable_cGroupId);
                		te.attrs = SelreRoDatabase.getAttr(tabsCursor);
                		te.tabType = Integer.valueOf(te.attrs.get("tabType"));
	        	        
                		// Add the tab we found!
        	        	tabEntries.add(te);
                		
                		haveMore = tabsCursor.moveToNext();
                	}
	    	    }
	        }
		} finally {
			if (tabsCursor != null) {
				tabsCursor.close();
			}
		}
		
		// Sort by priority!
        Collections.sort(tabEntries, new ByTabComparator());

        // Tabs are visited in ascending ordering and later puts overwrite earlier ones, so the
        // highest ordering wins. For example, tag x at ordering 1 red and at ordering 3 blue ends
        // as blue with ordering 3.
        for (Tab te : tabEntries) {
        	if (te.tabType == TAB_TYPE_TAG || te.tabType == TAB_TYPE_USER) {
            	String cs = te.attrs.get("color");
            	if (Var.isEmpty(cs)) {
            		// An empty "color" falls back to "sourceColor" for both tag and user tabs.
            		cs = te.attrs.get("sourceColor");
            	}
        		// convertTabColor yields null for a single space or the none color, so such tabs
        		// add no entries.
        		Integer c = convertTabColor(cs);

        		if (c != null) {
	                String[] tags = getAttrIds(te.attrs.get("showTagIds"));
        			if (Var.notEmpty(tags)) {
        				int ordering = 0;
        				String oS = te.attrs.get("ordering");
        				if (oS != null) {
        					ordering = Integer.valueOf(oS);
        				}

        				HashMap<String, Integer> tc = tagColors.get(te.groupId);
        				HashMap<String, Integer> to = tagOrdering.get(te.groupId);

        				// tc and to are always created together, so to is never null once tc
        				// exists for a group.
        				if (tc == null) {
        					tc = new HashMap<String, Integer>();
        					to = new HashMap<String, Integer>();
        					tagColors.put(te.groupId, tc);
        					tagOrdering.put(te.groupId, to);
        				}

        				for (String tag : tags) {
        					tc.put(tag, c);
        					to.put(tag, ordering);
        				}
        				
        			}
        		}
        		
            } else if (te.tabType == TAB_TYPE_SOURCE) {
            	String cs = te.attrs.get("color");
            	if (Var.isEmpty(cs)) {
            		cs = te.attrs.get("sourceColor");
            	}

            	Integer c = convertTabColor(cs);
        		if (c != null) {
        			// The outer key is the tab's own group, and the inner keys are the source
        			// group ids it shows, so the same source can have different colors in
        			// different context groups.
        			String[] sourceIds = getAttrIds(te.attrs.get("showGroupIds"));
        			if (Var.notEmpty(sourceIds)) {
	        			HashMap<String, Integer> sc = sourceColors.get(te.groupId);
	        			if (sc == null) {
	        				sc = new HashMap<String, Integer>();
		    				sourceColors.put(te.groupId, sc);
	        			}
	        			
	        			for (String sourceId : sourceIds) {
	        				if  (sourceId.startsWith("1345777")) {
	        				}
	        					
	        				sc.put(sourceId, c);
	        			}
        			}
        		}
            }
    	}
        

		// Get all groups!
		Cursor groupsCursor = null;
		try {
			groupsCursor = SelreRoDatabase.getCursor(db, "GroupsTable", false);
	
	        // Unlike the tabs query, this cursor is not checked for null before use.
	        if (groupsCursor.getCount() > 0) {
	        	boolean haveMore = true;

	        	groupsCursor.moveToFirst();
	        	while (haveMore) {
        			String gId = SelreRoDatabase.getId(groupsCursor);
        			int color = SelreRoDatabase.getGroupColor(groupsCursor);
					groupColors.put(gId, color);
			
					haveMore = groupsCursor.moveToNext();
	        	}
			}
		} finally {
			groupsCursor.close();
		}
    	
		CalTab.haveCompiledTabColorInfo = true;
	}
	
	public static String[] getAttrIds(String ids) {
		// Unlike the Tab overload, this one also treats a single space as empty.
		return (Var.isEmpty(ids) || ids.equals(" ")) ? new String[0] : ids.split(",");
	}
	
	public static Integer convertTabColor(String c) {
		Integer c2 = null;
		
    	// For example, null, " " or the none color's hex return null, and any other hex goes
    	// through ColorUtils.getColorFromHex.
    	if (c != null && !c.equals(" ") && !c.equalsIgnoreCase(ColorUtils.getColorHex(TABS_COLOR_NONE))) {
    		c2 = ColorUtils.getColorFromHex(c);
    	}
    	
		return c2;
	}
	
	/**
	 * Lookup order: the tag colors of the event's group, then the context group's source colors
	 * (or those of every customized all-group when there is no context), then the event group's
	 * own source entry, and last the group's default color. An empty eventGroupId returns null at
	 * once.
	 */
	public static Integer getColor(SQLiteDatabase db, String contextGroupId, String eventGroupId, String tags) {
		if (!haveCompiledTabColorInfo) {
			compileTabColorInfo(db);
		}
		
		Integer c = null;

		if (!Var.isEmpty(eventGroupId)) {
			// Try the tags
			if (Var.notEmpty(tags) && !tags.equals(" ")) {
				HashMap<String, Integer> tc = tagColors.get(eventGroupId);

				if (tc != null) {
					String[] tagIds = tags.split(",");

					if (tagIds.length == 1) {
						if (tc != null) {
							c = tc.get(tagIds[0]);
							if (c != null) {
								return c;
							}
						}
					} else {
						// Several tags: use the color of the tag with the highest ordering
						int highestOrder = 0;
						HashMap<String, Integer> to = tagOrdering.get(eventGroupId);
						for (int i=0; i<tagIds.length; i++) {
							String tagId = tagIds[i];
							Integer newOrder = (to == null) ? Integer.valueOf(0) : to.get(tagId); 
							if (newOrder == null) {
								newOrder = 0;
							}
							if (c == null || newOrder > highestOrder) {
									Integer newColor = tc.get(tagId);
									if (newColor != null) {
										c = newColor;
										highestOrder = newOrder;
									}
							}
						}
						
						if (c != null) {
							return c;
						}
					}
				}
			}
	
			// Get the color from the context group
			if (!Var.notEmpty(contextGroupId)) {
				// Instead of "personal calendar", check all the other allCustom calendars
				ArrayList<String> groupIds = CalFilter.getCustomizedAllGroups(db);
				
				// Groups are tried in list order, and the first one with a color for the event
				// group decides.
				Iterator<String> i = groupIds.iterator();
				while (i.hasNext()) {
					String gId = i.next();
					HashMap<String, Integer> sc = sourceColors.get(gId);
					if (sc != null) {
						c = sc.get(eventGroupId);
						if (c != null) {
							return c;						
						}
					}
				}
			} else {
				HashMap<String, Integer> sc = sourceColors.get(contextGroupId);
				if (sc != null) {
					c = sc.get(eventGroupId);
					if (c != null) {
						return c;						
					}
				}
			}
	
			// Try the group's custom color
			HashMap<String, Integer> sc = sourceColors.get(eventGroupId);
			if (sc != null) {
				c = sc.get(eventGroupId);
				if (c != null) {
					return c;						
				}
			}
			
			// Try the group's default color
			c = groupColors.get(eventGroupId);
			// When even the group default is unknown, the event group is recorded under the
			// context group, or under the personal group when the context is null, and null is
			// returned.
			if (c == null) {
				if (missingColors == null) {
					missingColors = new HashMap<String, HashSet<String>>();
				}
				
				String cg = contextGroupId;
				if (cg == null) {
					cg = SelreRoDatabase.getPersonalGroupId(db);
				}
				
				if (missingColors.get(cg) == null) {
					missingColors.put(cg, new HashSet<String>());
				}
				
				missingColors.get(cg).add(eventGroupId);
			}
		}
		
		return c;
	}
	
	/**
	 * Sends one autoTabs RPC per context group with its groupId and the missing source group ids,
	 * skipping null keys, then drops the whole map. If a JSONException escapes, the map is left in
	 * place for a later call.
	 */
	public static void requestMissingColors(SelreRoDatabase adb) throws JSONException {
		if (CalTab.missingColors != null) {
			Iterator<String> i = CalTab.missingColors.keySet().iterator();
			while (i.hasNext()) {
				String contextGroupId = i.next();
				HashSet<String> sourceGroupIds = CalTab.missingColors.get(contextGroupId);
				
				JSONObject params = new JSONObject();
				if (contextGroupId != null) {
					params.put("groupId", contextGroupId);
					JSONArray sourceGroupArray = new JSONArray(sourceGroupIds);
					params.put("sourceGroupIds", sourceGroupArray);
					
					adb.queueRpc("com.airena.clique.services.db.TabsTable.autoTabs", params.toString());
				}
			}			
		}
		
		CalTab.missingColors = null;
	}	

	
	public static HashMap<String, Integer> getTagColorMap(SQLiteDatabase db, String contextGroupId) {
		if (!haveCompiledTabColorInfo) {
			compileTabColorInfo(db);
		}
		
		// The live inner map is returned when present, so a caller that changes it alters the
		// compiled colors; an unknown group gets a new empty map.
		HashMap<String, Integer> retMap = tagColors.get(contextGroupId);
		if (retMap == null) {
			retMap = new HashMap<String, Integer>();
		}
		
		return retMap;
	}
	

	public static HashMap<String, Integer> getTagOrderingMap(SQLiteDatabase db, String contextGroupId) {
		if (!haveCompiledTabColorInfo) {
			compileTabColorInfo(db);
		}
		
		// As with getTagColorMap, a known group's live map is returned and an unknown group gets a
		// new empty one.
		HashMap<String, Integer> retMap = tagOrdering.get(contextGroupId);
		if (retMap == null) {
			retMap = new HashMap<String, Integer>();
		}
		
		return retMap;
	}
	
}
