/*
 * Constants for group members: RPC method names, column names of the local members table,
 * preference and mobile bit flags, app id bits, extra-attribute keys, a notify sentinel and name
 * length bounds.
 */
package com.selrero.api;

public interface GroupMember {
	public static final class Rpc {
		public static final String GET = "members.get";
		public static final String GET_NAMES = "members.getNames";
		public static final String GET_EMAIL_ADDRESSES = "members.getMemberEmailAddresses";
	}

	public static final class LocalDB {
		public static final String NAME = "GroupMembersTable";

		public static final class Field {
			public static final String ID = "Id";
			public static final String Group_ID = "GroupId";

			public static final String USER_ID = "UserId";
			public static final String EMAIL_ADDRESS_ID = "EmailAddressId";
			/**
			 * Shares the column string of EMAIL_ADDRESS_ID, so both names address the same column.
			 */
			public static final String MOBILE_NUMBER_ID = EMAIL_ADDRESS_ID;
			
			public static final String DESCRIPTION = "Description";
			public static final String GROUP_ALIAS_NAME = "Alias";
			
			public static final String NAME = "Name";
			
			public static final String IS_PERSONAL = "IsPersonal";

			public static final String PREFERENCES = "Preferences";
		}
	}

	/**
	 * 13 characters, shorter than the 30 allowed for an alias in MaximumLengths.
	 */
	public static final int UNIQUE_ALIAS_LENGTH_LIMIT = 13;

	/**
	 * Each preference is one bit and they combine with OR; the ordinary flags use bits 0 to 15 and
	 * the Virtual_ flags start at bit 16, e.g. Virtual_IsPersonal is 65536. Several are declared
	 * out of bit order, so check the shift rather than the position.
	 */
	public static final class Preferences {
		public static final int ReceivePhoneReminders = 1 << 0;
		public static final int ReceiveEmailReminders = 1 << 1;
		public static final int DontReceiveForwardedEmail = 1 << 2;
		public static final int InvitedNotAccepted = 1 << 3;
		public static final int ShowOnDailyPhoneCalendar = 1 << 4;
		public static final int AutoUpdateFromGroupContactsToPersonal = 1 << 5;
		public static final int PersonalGroupHasCheckedRoles = 1 << 6;
		public static final int ShowOnDailyEmailCalendar = 1 << 7;
		public static final int HideGroup = 1 << 9;
		public static final int AutoUpdateFromPersonalContactsToGroups = 1 << 8;
		/**
		 * This implies: Empty Date field when sending group reminders by phone/email.
		 */
		public static final int IsPendingMember = 1 << 11;
		public static final int ResendIntroductoryEmail = 1 << 10;
		public static final int ShowDailyEmailRecentChanges = 1 << 12;
		public static final int DontReceiveEmailFromOtherMembers = 1 << 13;
		public static final int DontReceiveSmsFromOtherMembers = 1 << 14;
		public static final int HideGroupSetupWizard = 1 << 15;
		/**
		 * Included for all personal members.
		 */
		public static final int Virtual_IsPersonal = 1 << 16;
		public static final int Virtual_IsRegistered = 1 << 17;
		public static final int Virtual_CanBeManaged = 1 << 20;
		public static final int Virtual_BlocksMe = 1 << 18;
		public static final int Virtual_IsStubUser = 1 << 19;
	}

	/**
	 * All member flags that modify how data is sent to the
	 * member are stored in this database field.
	 */
	public static final class MobileFlags {
		public static final int HideMyPosts = 1 << 0;
	}

	/**
	 * One bit per app from 1 << 0 to 1 << 16, so a set of apps is an OR of these; for example
	 * Calendar | Files is 1 | 64 = 65, and all seventeen together give 131071.
	 */
	public static final class AppIds {
		public static final int Calendar = 1 << 0;
		public static final int Contact = 1 << 1;
		public static final int WePay = 1 << 2;
		public static final int Bookmark = 1 << 3;
		public static final int Weblog = 1 << 4;
		public static final int Tasklist = 1 << 5;
		public static final int Files = 1 << 6;
		public static final int Albums = 1 << 7;
		public static final int Music = 1 << 8;
		public static final int WebPublish = 1 << 9;
		public static final int Wall = 1 << 10;
		public static final int Settings = 1 << 11;
		public static final int Tags = 1 << 12;
		public static final int ItemShare = 1 << 13;
		public static final int Tabs = 1 << 14;
		public static final int Billing = 1 << 15;
		public static final int Polling = 1 << 16;
	}

	/**
	 * NOTIFY_FLAGS uses the same key string, nf, as the group-level NOTIFY_FLAGS key.
	 */
	public static final class ExtraAttrs {
		public static final String NOTIFY_FLAGS = "nf";
		public static final String MOBILE_FLAGS = "mf";
	}

	public static final class NotifyFlags {
		/**
		 * The only declared value, -1, has every bit set in two's complement, so a test with &
		 * against any flag bit succeeds on it.
		 */
		public static final int Undefined = -1;
	}

	public static final class MaximumLengths {
		public static final int Name = 30;
		public static final int Alias = 30;
		public static final int Description = 100;
	}
}
