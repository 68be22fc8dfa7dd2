/*
 * Builds the side-menu list of groups from the local database and draws each row, keeping one
 * static cache of groups shared by every adapter instance. loadGroups reads the user's memberships
 * for aliases and ordering, keeps the core groups, sorts them through GroupItem.compareTo, adds an
 * all-groups entry when there are more than four, and puts an add-group entry at the end. It then
 * marks the cache valid, so later calls only repopulate the list from it. setFilteredGroups copies
 * a list into the displayed filteredGroups, inserting any network header and telling the fragment
 * where the current group sits; both loading and the name filter go through it. getItem and
 * getCount read filteredGroups, and resetGroups invalidates the cache so the next load reads the
 * database again.
 */
package com.selrero.airsetlib;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrero.lib.db.Row;
import com.yelp.android.webimageview.WebImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides a list of groups as an adapter for the SelreRo menu.
 *
 */
public class GroupAdapter extends ArrayAdapter<GroupItem> {
	/*
	 * Data
	 */
	private GroupMenuFragment		listFragment;
	/**
	 * Holds the sorted groups loaded from the database, without any network header; the filter
	 * also reads it.
	 */
	private static List<GroupItem>  groups = new ArrayList<GroupItem>();	// static to save across instances
	/**
	 * The list actually displayed: a copy of groups or of a filter result, plus any network
	 * header; null until the first load, which is why getCount returns 0 then.
	 */
	private static List<GroupItem>  filteredGroups;
	/**
	 * True once a load completes; while true, loadGroupsFromDB skips the database and only re-adds
	 * the cached rows. Only resetGroups clears it.
	 */
	private static boolean 			groupsValid = false;					// static to save across instances
	private SelreRoActivity 			context;
	/**
	 * Created lazily by getFilter and reused, so all filter requests go through one Filter
	 * instance.
	 */
	private GroupFilter 			filter;

	/**
	 * Group list position constants.
	 */
	private static final int POSITION_ALL 		= 0;
	private static final int POSITION_PCC 		= 1;

	/**
	 * Short diagnostic string, e.g. "Groups=7, valid=true" after a load that produced seven
	 * entries.
	 */
	public static String info() {
		return "Groups=" + groups.size() + ", valid=" + groupsValid;
	}
	
	/**
	 * Reports whether a load has completed since the last resetGroups; such a load may have
	 * produced nothing but the add-group entry.
	 */
	public static boolean haveGroups() {
		return groupsValid;
	}
	
	public GroupAdapter(Context context, GroupMenuFragment listFragment) {
		super(context, 0);		
		// The context must be an SelreRoActivity; any other Context fails this cast.
		this.context = (SelreRoActivity) context;
		this.listFragment = listFragment;
	}

	@Override
	public GroupItem getItem(int position) {
		// Indexes the displayed list, so positions count the network header and follow the current
		// filter.
		return filteredGroups.get(position);
	}

	@Override
	public int getCount() {
		// Before the first load filteredGroups is null, and the list then asks for no items.
		if (filteredGroups == null) {
			return 0;
		}
		else {
			return filteredGroups.size();
		}
	}

	/**
	 * Gets our group filter.  Currently just filters on group name.
	 * 
	 * @return	The filter.
	 */
	public Filter getFilter() {
		// Built once per adapter; the back-reference lets publishResults notify this adapter.
		if (filter == null) {
			filter = new GroupFilter();
			filter.adapter = this;
		}
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupItem neighbour, group;

		// Rows are recycled: a new row is inflated and its child views cached in a GroupItemViews
		// tag, while a reused row takes its cached views back from the tag.
		View result = convertView;
		GroupItemViews itemViews;
		if (convertView == null) {
			result = LayoutInflater.from(getContext()).inflate(R.layout.fragment_group_row, null);
			itemViews = new GroupItemViews();
			itemViews.icon = (WebImageView) result.findViewById(R.id.row_icon);
			itemViews.iconHolder = result.findViewById(R.id.row_icon_holder);
			itemViews.title = (TextView) result.findViewById(R.id.row_title);
			itemViews.chevron = (ImageView) result.findViewById(R.id.row_chevron);
			itemViews.bottomLine = result.findViewById(R.id.row_bottom_line);
			result.setTag(itemViews);
		}
		else {
			itemViews = (GroupItemViews) convertView.getTag();
		}
		
		group = filteredGroups.get(position);

		boolean isSelected;
		// A row is selected when an activity-wide current group is set and equals this row's id;
		// network headers never match because matchesGroupId returns false for them.
		if (SelreRoActivity.isGroupSet() && group.matchesGroupId(SelreRoActivity.getGroupId())) {
			isSelected = true; 
		}
		else {
			isSelected = false;
		}
		
		// Binding is skipped when the recycled row already shows this same id, name and avatar
		// with the same selection and header state, so an unchanged row keeps its image without
		// another setImageUrl call.
		if (!itemViews.matches(group.groupId, group.name, group.avatarParam) 
				|| isSelected != itemViews.wasSelected
				|| group.isNetworkHeader != itemViews.wasHeader) {

			itemViews.setHash(group.groupId, group.name, group.avatarParam);
			itemViews.wasSelected = isSelected;
			
			// Icon precedence: the all-groups entry (null id) gets the Venn icon and the "NEW"
			// entry gets the add icon, overriding the personal or group default.
			int imageResourceId = group.isAnyPersonal ? R.drawable.personal_image : R.drawable.group_image;
			if (group.groupId == null) {
				imageResourceId = R.drawable.venndiagram;
			}
			else if (group.groupId.equals("NEW")) {
				imageResourceId = R.drawable.add;
			}
			
			// Header rows get the header background and no icon; the bold font is applied only
			// when the recycled row was not already drawn as a header, which wasHeader tracks.
			if (group.isNetworkHeader) {
				result.setBackgroundColor(context.getResources().getColor(R.color.tableHeader));
				itemViews.iconHolder.setVisibility(View.GONE);
				if (!itemViews.wasHeader) {
					FontFactory.initFont(context, itemViews.title, FontFactory.Typefaces.BOLD);
					itemViews.wasHeader = true;
				}
			}
			else {
				itemViews.iconHolder.setVisibility(View.VISIBLE);
				// A recycled header row that becomes a normal row needs its plain font restored.
				if (itemViews.wasHeader) {
					FontFactory.initFont(context, itemViews.title, FontFactory.Typefaces.PLAIN);
					itemViews.wasHeader = false;
				}
				result.setBackgroundColor(context.getResources().getColor(R.color.transparent));
				
				itemViews.icon.setVisibility(View.VISIBLE);
				
				if (group.hasImage) {
                	// Show thumbnail in icon
        			itemViews.icon.setLoadingDrawable(imageResourceId);

        			// For groupId "g1" with avatarParam "x" this builds
        			// "/services/images/group/g1?w=-87&h=-87&d=x", then prefixes the server
        			// address; the resource icon is set as the loading drawable.
        			String url = "/services/images/group/" + group.groupId + "?w=-87&h=-87";
        			if (Var.notEmpty(group.avatarParam)) {
        				// Append the avatar parameter
        				url += ("&d=" + group.avatarParam);
        			}
        			itemViews.icon.setImageUrl(MainActivity.getServerPrefix() + url);
        		}
            	else {
                	// Show default image
            		itemViews.icon.setImageUrl(null);
            		itemViews.icon.setImageResource(imageResourceId);
            	}
			}
			// Header rows are clickable, so they take their own taps instead of reaching the
			// list's item-click handling; the other rows stay non-clickable and act as normal list
			// items.
			result.setClickable(group.isNetworkHeader);
        	
			float tx_info_height = 16;
			itemViews.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, tx_info_height);
			itemViews.title.setText(group.name);

			boolean bottomLineNetworkHeader;
			// Looks at the next displayed row, null past the end, so the last row keeps its line
			// unless it is a header.
			neighbour = position+1 < filteredGroups.size() ? filteredGroups.get(position+1) : null;
			bottomLineNetworkHeader = neighbour == null ? false : neighbour.isNetworkHeader;			
					
			// No bottom line on a header row or on the row above a header
			boolean drawLine = !group.isNetworkHeader && !bottomLineNetworkHeader;
			itemViews.bottomLine.setVisibility(drawLine ? View.VISIBLE : View.INVISIBLE);
			
			Resources res = context.getResources();
			// Selected rows get the teal title and a visible chevron; the others get a light gray
			// title, and their chevron is hidden but still takes up space.
			if (isSelected) {
				itemViews.title.setTextColor(res.getColor(R.color.tealD));
				itemViews.chevron.setVisibility(View.VISIBLE);
			}
			else {
				itemViews.title.setTextColor(res.getColor(R.color.lightGrayB));
				itemViews.chevron.setVisibility(View.INVISIBLE);
			}
		}

		return result;
	}

	/**
	 * Loads the groups, unless already loaded, and shows them.
	 * 
	 * @param context	The activity context.
	 */
	public void loadGroups(SelreRoSlidingActivity context) {
		// Delegates to the database loader, which only re-adds the cached rows when groupsValid is
		// already set.
		loadGroupsFromDB(context);
	}

	/**
	 * Loads groups from our local db and shows them in the group menu list.
	 * 
	 * @param context	The activity context.
	 */
    private void loadGroupsFromDB(SelreRoSlidingActivity context) {
    	SQLiteDatabase db = null;
    	// The database is used only when the cache is invalid and a user has logged in; otherwise
    	// db stays null and only the re-add step at the end runs.
    	if (!groupsValid && SelreRoSlidingActivity.getHasLoggedIn()) {
    		SelreRoDatabase adb = SelreRoSlidingActivity.getAdb();
    		db = adb == null ? null : adb.getDb();
    	}
    	
    	if (db != null) {
        	try {
        		// First load the group-aliases into a map
            	Map<String,String> groupIdToAlias = new HashMap<String,String>();
            	Map<String,Integer> groupIdToOrder = new HashMap<String,Integer>();
            	Cursor groupMembers = null;
            	try {
            		// Membership rows for the current user supply each group's alias and order; a
            		// group missing here gets no alias entry and is skipped when GroupsTable is
            		// read.
            		groupMembers = SelreRoDatabase.getGroupMemberCursorsByUserId(db, SelreRoDatabase.getUserId(db));
            		if (groupMembers != null && groupMembers.getCount() > 0) {
            			int aliasCol = groupMembers.getColumnIndexOrThrow("Alias");
            			int groupIdCol = groupMembers.getColumnIndexOrThrow("GroupId");
            			int prefsCol = groupMembers.getColumnIndexOrThrow("Preferences");
            			int groupOrderCol = groupMembers.getColumnIndexOrThrow("GroupOrder");
            			groupMembers.moveToFirst();
            			for (boolean notAtEnd = true; notAtEnd; notAtEnd = groupMembers.moveToNext()) {
            				String id = groupMembers.getString(groupIdCol);
            				String alias = groupMembers.getString(aliasCol);
            				int prefs = groupMembers.getInt(prefsCol);
            				
            				// Only groups without any of these preference bits get an alias entry
        					if ((prefs & 0xa08) == 0) {
        	    				groupIdToAlias.put(id, alias);	
        					}

        					// Every membership gets an order entry, whether or not its preference
        					// bits kept its alias.
        					groupIdToOrder.put(id, groupMembers.getInt(groupOrderCol)); 
            			}
            		}
            	}
            	finally {
            		// Closed in finally so the cursor is released even when a column lookup
            		// throws.
            		if (groupMembers != null) {
            			groupMembers.close();
            		}	
            	}
            	
            	// Now we read groups that are included if found in our map
            	Cursor cursor = null;
            	try {
            		cursor = SelreRoDatabase.getCursor(db, "GroupsTable", false);
            		if (cursor != null) {
            			if (cursor.getCount() > 0) 
            			{
            				// Cleared only when GroupsTable has rows; an empty table leaves
            				// whatever groups already held.
            				groups.clear();  // Clear before we load
            				
            				int colIsCore = cursor.getColumnIndexOrThrow("IsCore");
            				int colHasImage = cursor.getColumnIndexOrThrow("HasImage");
            				int colUseType = cursor.getColumnIndexOrThrow("UseType");
            				int colName = cursor.getColumnIndexOrThrow("Name");
            				int colAttr = cursor.getColumnIndexOrThrow("Attributes");
            				cursor.moveToFirst();
            				boolean foundPcc = false;
            				
            				for (boolean notAtEnd = true; notAtEnd; notAtEnd = cursor.moveToNext()) 
            				{
            					int isCore = cursor.getInt(colIsCore);
            					// Column 0 is read as the group id.
            					String id = cursor.getString(0);
            					String name = groupIdToAlias.get(id);
            					int attributes = cursor.getInt(colAttr);
            					// The avatar parameter prefers the "if" attribute and falls back
            					// to "iu" when that is empty.
            					String avatarParam = SelreRoDatabase.getAttr(db, cursor, "if", null);
            					if (Var.isEmpty(avatarParam)) {
            						avatarParam = SelreRoDatabase.getAttr(db, cursor, "iu", null);
            					}
            					// A null alias means no kept membership row, so the group is left
            					// out; an empty alias falls back to the table's Name column.
            					if (name != null) 
            					{
            						if (Var.isEmpty(name))
            						{
            							name = cursor.getString(colName);	
            						}
            						int useType = cursor.getInt(colUseType);
            						// Counts as personal when UseType is 0 and attribute bit
            						// 0x1000 is clear; this becomes GroupItem.isAnyPersonal.
            						boolean isAnyPcc = (useType == 0 && (attributes & 0x1000) == 0);
            						
            						boolean hasImage = cursor.getInt(colHasImage) != 0;
            						if (isCore != 0) 
            						{
            							// The order lookup always finds a value, because every id
            							// put in the alias map was also put in the order map in
            							// the same loop.
            							GroupItem item = new GroupItem(id, name, hasImage, avatarParam, isAnyPcc, false, groupIdToOrder.get(id));
            							// The first core group is never flagged; any later
            							// personal core group is, and compareTo then sorts it
            							// after all unflagged groups.
            							item.isAfterNetworkHeader = foundPcc && isAnyPcc;
            							groups.add(item);
            							
            							// Personal groups after the first core group count as after the network header
            							foundPcc = true;
            						}
            					}
            				}
            				
            			}

        			// Sort the groups
			            Set<GroupItem> groupSet = new TreeSet<GroupItem>();
			            // The TreeSet orders by GroupItem.compareTo and drops any item that
			            // compares equal to one already added, so of two groups with the same
			            // flags, order and lowercase name only the first is kept.
			            for (GroupItem item : groups) {
			                groupSet.add(item);
			            }
			            groups.clear();
			            for (GroupItem item: groupSet) {
			                groups.add(item);
			            }
            			
            			if (groups.size() > 4) {
            				// With more than four groups, add an all-groups entry first
            				groups.add(0, new GroupItem(null, context.getString(R.string.allGroups), false, null, false, false, 0));
            			}
            			
            			// Add the new-group entry last
            			GroupItem item = new GroupItem("NEW", context.getString(R.string.addGroup), false, null, false, false, Integer.MAX_VALUE);
            			groups.add(item);
            			// Marked valid even when no group passed the checks, leaving a list that
            			// holds only the add-group entry.
            			groupsValid = true;
            			
            			// Copies groups into filteredGroups, adding any network header and
            			// recording the selected position.
            			setFilteredGroups(groups);
            		}
            	}
            	finally {
            		if (cursor != null) {
            			cursor.close();
            		}
            	}
            }
            catch (Throwable t) {
            	// Any failure, such as a missing column, is logged; if it happened before
            	// groupsValid was set, the next call tries the database again.
            	SelreRoDatabase.e("SelreRo", "While loading GroupsTable", t);
            }
    	}
    	
    	// Refills the ArrayAdapter's own storage from filteredGroups, both after a fresh load and
    	// from the cache; by default clear and add notify observers, which redraws the list.
    	if (groupsValid) {
    		clear();
    		for(GroupItem item: filteredGroups) {
    			add(item);
    		}
    	}
    }

    /**
     * Loads groups from the memory-only group rows and shows them in the group menu list.
     * 
     * @param context	The activity context.
     */
    private void loadMemOnlyGroups(SelreRoSlidingActivity context) {
    	Collection<Row> groupRows = null;
    	// Same guard as the database loader: rows are fetched only when the cache is invalid and a
    	// user has logged in.
    	if (!groupsValid && SelreRoSlidingActivity.getHasLoggedIn()) {
    		SelreRoDatabase adb = SelreRoSlidingActivity.getAdb();
    		if (adb != null) {
    			groupRows = adb.getMemOnlyGroups();
    		}
    	}
    	
    	try {
        	// Unlike the database loader, this path keeps no aliases, order or avatar, does not
        	// sort, and adds no add-group entry; core rows keep their stored names.
        	if (groupRows != null && groupRows.size() > 0) {
        		groups.clear();  // Clear before we load
				
				for (Row groupRow : groupRows) {
					boolean isCore = groupRow.getBoolean("IsCore");
					String id = groupRow.getString(0);
					String name = groupRow.getString("Name");
					int useType = groupRow.getInt("UseType");
					boolean hasImage = groupRow.getBoolean("HasImage");

					if (isCore) {
						// Here personal means only UseType 0, and every group gets order 0.
						groups.add(new GroupItem(id, name, hasImage, null, useType == 0, false, 0));
					}
				}

        		if (groups.size() > 4) {
        			// With more than four groups, add an all-groups entry first
        			groups.add(0, new GroupItem(null, context.getString(R.string.allGroups), false, null, false, false, 0));
        		}
 
    			// Valid only when rows came back; an empty result leaves the cache invalid.
    			groupsValid = true;
    			setFilteredGroups(groups);
    		}
    	}
    	catch (Throwable t) {
    		SelreRoDatabase.e("SelreRo", "While loading GroupsTable", t);
    	}
    	
    	if (groupsValid) {
    		clear();
    		for(GroupItem item: filteredGroups) {
    			add(item);
    		}
    	}
    }

    /**
     * Sets the groups to be displayed within our list adapter, adding the network header.
     * 
     * @param newFilteredGroups	The new list of groups.
     */
    private void setFilteredGroups(List<GroupItem> newFilteredGroups) {
    	// A fresh list each time, so the caller's list (the shared groups or a filter result) is
    	// never changed by the header insertion.
    	filteredGroups = new ArrayList<GroupItem>();
    	if (Var.notEmpty(newFilteredGroups)) {
    		// Add in all groups
    		for(GroupItem group: newFilteredGroups) {
    			filteredGroups.add(group);
    		}
    		
    		// Add the network header before the trailing groups that come after it
			int lastPersonalCenterPos = -1;
			boolean hasTwoPersonalCenterGroups = false;
			for (int i = filteredGroups.size()-1; i >= 0; i--) {
				GroupItem group = filteredGroups.get(i);
				
				if (!group.isAfterNetworkHeader) {
					if (hasTwoPersonalCenterGroups) {
						lastPersonalCenterPos = i; 
					}
					break;
				}
				hasTwoPersonalCenterGroups = true;
			}

			if (lastPersonalCenterPos != -1) {
				String networkHeaderTitle = context.getString(R.string.groupNetworkHeader);
				GroupItem networkHeader = new GroupItem(null, networkHeaderTitle, false, null, false, true, 0);
				filteredGroups.add(lastPersonalCenterPos+1, networkHeader);
			}
			
			// Remember the position of the selected group
			if (SelreRoActivity.isGroupSet()) {
	        	// Walks the displayed list, header included, and gives the fragment the index of
	        	// the first row matching the current group; if nothing matches, the fragment is
	        	// not updated.
	        	int listPos = 0;
				String currentGroupId = SelreRoActivity.getGroupId();
				for (GroupItem group : filteredGroups) {
					if (group.matchesGroupId(currentGroupId)
							&& SelreRoActivity.isGroupSet() 
							&& group.matchesGroupId(SelreRoActivity.getGroupId())) {
						listFragment.setLastSelectedPosition(listPos);
						break;
					}
					listPos++;
				}
			}
    	}
    }

 	
	/**
	 * Clears our groups lists and flags them as invalid.
	 */
	public static void resetGroups() {
		// Invalidates the cache shared by all adapters, so the next loadGroups reads the database
		// again.
		if (groups != null) {
			groups.clear();
		}
		if (filteredGroups != null) {
			filteredGroups.clear();
		}
		groupsValid = false;
	}

	/**
	 * Group filtering, currently just by name.
	 */
	private class GroupFilter extends Filter {
		/**
		 * Set by getFilter; used to notify the adapter once results are published.
		 */
		GroupAdapter adapter;

		/**
		 * Runs on the Filter's worker thread and reads the shared groups list. A group matches
		 * when its lowercased name, or a remainder Var.right returns after a space, starts with
		 * the lowercased filter; e.g. filter "cl" fails on "book club" and is retried on what
		 * Var.right returns.
		 */
		protected FilterResults performFiltering(CharSequence filter) {
			FilterResults results = new FilterResults();		
			if (!Var.isEmpty(filter)) {
				// The cast requires the constraint to be a String; any other CharSequence type
				// throws ClassCastException.
				String filterString = ((String)filter).toLowerCase();
				List<GroupItem> filteredList = new ArrayList<GroupItem>();
				for (GroupItem group : groups) {
					String groupName = group.name.toLowerCase();
					while(true) {
						if (groupName.startsWith(filterString)) {
							filteredList.add(group);
							break;
						}
						
						// Try next partial group name (e.g. split on spaces)
						if (groupName.contains(" ")) {
							groupName = Var.right(groupName, " ");
						}
						else {
							break;
						}
					}
				}
				results.values = filteredList;
				results.count = filteredList.size();
			}
			else {
				// An empty filter returns the shared list itself; setFilteredGroups copies it
				// before adding a header.
				results.values = groups;
				results.count = groups.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; getItem and getCount read filteredGroups, so rebuilding it
			// and notifying is enough to redraw.
			setFilteredGroups((List<GroupItem>) results.values);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ways to ensure proper reuse of each thumbnail.
	 */
	private static class GroupItemViews {
		// These views don't change
		WebImageView 	icon;
		View			iconHolder;
		TextView 		title;
		ImageView 		chevron;
		View			bottomLine;
		
		// Dependent on index. Watch for reuse. 
		String			lastGroupHash;
		/**
		 * Record the selection and header state last drawn into this recycled row.
		 */
		boolean			wasSelected;
		boolean			wasHeader;
		
		/**
		 * Keys a row by id, name and avatar joined with "+"; a null id becomes "all" and other
		 * nulls print as "null", so the all-groups entry gives "all+<name>+null".
		 */
		String calculateHashFor(String groupId, String groupName, String avatarParam) {
			String groupIdNotNull = groupId == null ? "all" : groupId;
			return groupIdNotNull + "+" + groupName + "+" + avatarParam;
		}
		void setHash(String groupId, String groupName, String avatarParam) {
			lastGroupHash = calculateHashFor(groupId, groupName, avatarParam);
		}
		boolean matches(String groupId, String groupName, String avatarParam) {
			String newHash = calculateHashFor(groupId, groupName, avatarParam);
			// lastGroupHash starts null and a computed hash never is, so a freshly inflated row
			// never matches and is always bound on first use.
			return Var.safeEquals(newHash, lastGroupHash);
		}
	}
	
}
