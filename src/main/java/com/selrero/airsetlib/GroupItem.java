/*
 * Holds one menu entry (a group, the all-groups or add-group entry, or a network header) and
 * defines how entries sort and match ids. Equality depends only on groupId, while compareTo orders
 * entries by header side, personal flag, groupOrder and then name.
 */
package com.selrero.airsetlib;

/**
 * Handles group information.
 *
 */
public class GroupItem implements Comparable {
	public String 		groupId;
	public String 		name;
	public boolean		hasImage;
	public String		avatarParam;
	public boolean 		isAnyPersonal;
	public boolean 		isNetworkHeader;
	public int			groupOrder;
	/**
	 * Not set by the constructor; the adapter assigns it after construction, and it stays false
	 * otherwise.
	 */
	public boolean		isAfterNetworkHeader;
	
	/**
	 * Constructor
	 */
	public GroupItem(String groupId, String name, boolean hasImage, String avatarParam, boolean isAnyPcc, boolean isNetworkHeader, int groupOrder) {
		this.groupId = groupId;
		this.name = name;
		this.hasImage = hasImage;
		this.avatarParam = avatarParam;
		this.isAnyPersonal = isAnyPcc;
		this.isNetworkHeader = isNetworkHeader;
		this.groupOrder = groupOrder;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof GroupItem) {
			// Groups are equal when their ids match
			GroupItem that = (GroupItem)o;
			return Var.safeEquals(this.groupId, that.groupId);
		}
		else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public int compareTo(Object that) {
		GroupItem t = (GroupItem) that;
		int result;
		
		// Flagged items sort last; among the rest, personal groups come first; then higher
		// groupOrder leads (orders 5 and 2 give 2 - 5 = -3, so 5 leads); then case-insensitive
		// name.
		if (this.isAfterNetworkHeader && !t.isAfterNetworkHeader) {
			result = 1;
		}
		else if (!this.isAfterNetworkHeader && t.isAfterNetworkHeader) {
			result = -1;
		}
		else if (this.isAnyPersonal && !this.isAfterNetworkHeader && !t.isAnyPersonal) {
			result = -1;
		}
		else if (!this.isAnyPersonal && t.isAnyPersonal && !t.isAfterNetworkHeader) {
			result = 1;
		}
		else if (this.groupOrder != t.groupOrder){
			result = t.groupOrder - this.groupOrder;
		}
		else {
			String tname = this.name.toLowerCase();
			String othername = t.name.toLowerCase();
			result = (tname).compareTo(othername);
		}
		return result;
	}
	
	public boolean matchesGroupId(String groupId) {
		boolean result;
		// Header entries never match any id, so they are never drawn as selected.
		if (!this.isNetworkHeader) {
			result = Var.safeEquals(this.groupId, groupId);
		}
		else {
			result = false;
		}
		return result;
	}
}
