/*
 * Reads Facebook-related state from the local SQLite database: bit flags in the user preferences
 * value, and groups marked as Facebook subscription groups. hasFacebookEventSubscription combines
 * isFullyConnected and facebookEventPref and caches the answer in a static field.
 * getPersonalFacebookSubscriptionGroup scans GroupsTable for the current user's own such group.
 */
package com.selrero.airsetlib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Facebook
{
	// User preference bits
	public static int PREFERENCES_FACEBOOK_CONNECT = 1 << 11; // 2048
	public static int PREFERENCES_FACEBOOK_FULL = 1 << 12; // 4096
	/**
	 * Both connection bits together, 6144.
	 */
	public static int PREFERENCES_FACEBOOK_MASK = PREFERENCES_FACEBOOK_CONNECT | PREFERENCES_FACEBOOK_FULL;
	public static int PREFERENCES_FACEBOOK_NOT_CONNECTED = 0 << 11;
	public static int PREFERENCES_FACEBOOK_CONNECTED_LOGIN = PREFERENCES_FACEBOOK_CONNECT;
	public static int PREFERENCES_FACEBOOK_CONNECTED_FULL = PREFERENCES_FACEBOOK_CONNECT | PREFERENCES_FACEBOOK_FULL;
	public static int PREFERENCES_USES_PRIVATE_NETWORK = 1 << 13;
	public static int PREFERENCES_FACEBOOK_EVENTS = 1 << 14;

	// Group subscription flags
	public static Boolean hasFbEventSubscription = null;
	public static int GROUP_SUBSCRIPTION_FLAGS_FACEBOOK = 2;
	
	public static boolean hasFacebookEventSubscription(SQLiteDatabase db)
	{
		// While the public field is non-null it is returned without a database query, so
		// preference changes made afterwards are not seen until it is set back to null.
		Boolean rv = hasFbEventSubscription;
		if (rv == null)
		{
			rv = isFullyConnected(db) && facebookEventPref(db);
			hasFbEventSubscription = rv;
		}
		return rv;
	}

	public static boolean facebookEventPref(SQLiteDatabase db)
	{
		return (SelreRoDatabase.getUserPreferences(db) & PREFERENCES_FACEBOOK_EVENTS) != 0;
	}

	public static boolean isFullyConnected(SQLiteDatabase db)
	{
		// Only both bits set counts: preferences of 2048 mask to 2048, not 6144, so this returns
		// false.
		return (SelreRoDatabase.getUserPreferences(db) & PREFERENCES_FACEBOOK_MASK) == PREFERENCES_FACEBOOK_CONNECTED_FULL;
	}

	public static boolean isFacebookSubscriptionGroup(Cursor groupCursor)
	{
		int attr = groupCursor.getInt(groupCursor.getColumnIndex("Attributes"));
		int subscriptionFlags = groupCursor.getInt(groupCursor.getColumnIndex("SubscriptionFlags"));
		// Both the 0x40 bit of Attributes and the GROUP_SUBSCRIPTION_FLAGS_FACEBOOK bit of
		// SubscriptionFlags must be set.
		return (attr & 0x40) != 0 && (GROUP_SUBSCRIPTION_FLAGS_FACEBOOK & subscriptionFlags) != 0;
	}

	public static String getPersonalFacebookSubscriptionGroup(SQLiteDatabase db)
	{
		String userId = SelreRoDatabase.getUserId(db);
		String subscriptionId = null;
		
		Cursor groupCursor = null;
		try
		{
			groupCursor = SelreRoDatabase.getCursor(db, "GroupsTable", false);
			int cUserId = groupCursor.getColumnIndexOrThrow("UserId");
			if (groupCursor != null && groupCursor.getCount() > 0)
			{
				boolean haveMore = true;
				// Tests the row the cursor is on before calling moveToNext, and stops at the first
				// match for this user, so it returns null when none match.
				while (haveMore)
				{
					if (Facebook.isFacebookSubscriptionGroup(groupCursor) && groupCursor.getString(cUserId).equals(userId))
					{
						subscriptionId = SelreRoDatabase.getId(groupCursor);
						break;
					}
					haveMore = groupCursor.moveToNext();
				}
			}
		}
		finally
		{
			if (groupCursor != null) groupCursor.close();
		}
		
		return subscriptionId;
	}
}
