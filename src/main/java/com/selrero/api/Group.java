/*
 * Constants for groups: RPC method names, column names of the local groups table, bit flags packed
 * into a group's attribute and RSS option integers, use type codes, length bounds and
 * extra-attribute keys. Most attribute constants are single bits tested with &; the roster mask,
 * the two-bit default participant field and the membership model mask each cover several bits, and
 * MembershipByInvitation is zero.
 */
package com.selrero.api;

public interface Group {
	public static final class Rpc {
		public static final String CREATE = "group.create";
		public static final String DELETE = "group.delete";
		public static final String ADD_MEMBER = "group.addMember";
		public static final String REMOVE_MEMBERS = "group.removeMembers";
		public static final String UPDATE_SETTINGS = "group.updateSettings";
	}

	public static final class LocalDB {
		public static final String NAME = "GroupsTable";

		public static final class Field {
			public static final String ID = "Id";
			public static final String NAME = "Name";
			public static final String WEB_NAME = "WebName";
			public static final String DESCRIPTION = "Description";
			public static final String MASTER_GROUP = "MasterGroup";
			public static final String ENABLED_APPS = "EnabledApps";
			public static final String COLOR = "Color";
			public static final String ATTRIBUTES = "Attributes";

			public static final String TIME_ZONE_ID = "TimeZoneId";
			
			public static final String USER_ID = "UserId";
			public static final String IS_MASTER = "IsMaster";
			public static final String IS_CORE = "IsCore";

			public static final String WHEN_MODIFIED = "WhenModified";

			public static final String USE_TYPE = "UseType";
			
			/**
			 * Limit and total columns come in pairs for storage, files and bandwidth, with
			 * FILE_COUNT kept as a separate column name from FILE_TOTAL.
			 */
			public static final String STORAGE_LIMIT = "StorageLimit";
			public static final String FILE_LIMIT = "FileLimit";
			public static final String BANDWIDTH_LIMIT = "BandwidthLimit";
			public static final String STORAGE_TOTAL = "StorageTotal";
			public static final String FILE_TOTAL = "FileTotal";
			public static final String FILE_COUNT = "FileCount";
			public static final String BANDWIDTH_TOTAL = "BandwidthTotal";
			
			public static final String MODEL_ID = "ModelId";
			public static final String NUM_PENDING = "NumPending";
			public static final String NUM_UNINVITED = "NumUninvited";

			public static final String EXTRA_ATTR = "ExtraAttr";
			
			public static final String HAS_IMAGE = "HasImage";

			public static final String RSS_OPTIONS = "RssOptions";
		}
	}

	public static final class Attributes {
		/**
		 * 0x07 covers bits 0 to 2, exactly ShareNames, ShareMobileNumbers and ShareEmailAddresses,
		 * so attrs & RosterDisplayMask reads all three sharing flags at once.
		 */
		public static final int RosterDisplayMask = 0x07;
		public static final int ShareNames = 1 << 0;
		public static final int ShareMobileNumbers = 1 << 1;
		public static final int ShareEmailAddresses = 1 << 2;
		/**
		 * Shift 3 and width 2 define a field at bits 3 and 4; the mask works out as ((1 << 2) - 1)
		 * << 3 = 3 << 3 = 24. A value such as 2 is packed as 2 << 3 = 16 and read back as (attrs &
		 * 24) >> 3 = 2.
		 */
		public static final int DefaultParticipants_Shift = 3;
		public static final int DefaultParticipants_Width = 2;
		public static final int DefaultParticipants_Mask =
			((1 << DefaultParticipants_Width) - 1) << DefaultParticipants_Shift;
		/**
		 * If there are no group members, then don't give constraints to add more members
		 * or anything else that might imply that the group is supposed to have more than
		 * one member (like visibility groups).
		 */
		public static final int NoGroupMembers = 1 << 5;
		public static final int PremiumAttributes = 1 << 14;
		/**
		 * This is 0 << 10, which equals zero, so it can never be detected with &; it matches the
		 * case where attrs & MembershipModelMask is 0.
		 */
		public static final int MembershipByInvitation = 0 << 10;
		public static final int MembershipOpen = 1 << 7;
		public static final int HasSubscription = 1 << 6;
		public static final int IsProfessionalWorkgroup = 1 << 9;
		public static final int CanRequestMembership = 1 << 10;
		/**
		 * 0x0480 is 1024 | 128, the bits of CanRequestMembership and MembershipOpen, so masking
		 * with it isolates just those two membership bits.
		 */
		public static final int MembershipModelMask = 0x0480;
		public static final int IsModel = 1 << 12;
		public static final int AllFilesArePublic = 1 << 11;
		public static final int DisableDelete = 1 << 13;
		public static final int ForceSecureMode = 1 << 14;
		public static final int IsPartnerComputer = 1 << 15;
		public static final int NeedsInitialization = 1 << 16;
		public static final int HasProfiles = 1 << 17;
		public static final int UsedFreeTrial = 1 << 19;
		public static final int AutoApproveInvitees = 1 << 18;
	}

	/**
	 * The values 0 to 2 fit within the two bits given by DefaultParticipants_Width.
	 */
	public static final class DefaultParticipants {
		public static final int ThisUserOnly = 0;
		public static final int AllMembers = 1;
		public static final int NoMembers = 2;
	}

	/**
	 * WebName needs at least 6 characters, while MaximumLengths below caps it at 50.
	 */
	public static final class MinimumLengths {
		public static final int WebName = 6;
	}

	public static final class MaximumLengths {
		public static final int Name = 30;
		public static final int ShortNameMaxLength = 12;
		public static final int Description = 50;
		public static final int WebName = 50;
		public static final int Copyright = 230;
	}

	/**
	 * Each feed option is one bit, so several combine with OR; the bits are not in declaration
	 * order, GroupListFeed being bit 4 and IncludePrivateEvents bit 5.
	 */
	public static final class RssOptions {
		public static final int GroupActivityFeed = 1 << 0;
		public static final int GroupCalendarFeed = 1 << 1;
		public static final int GroupBlogFeed = 1 << 2;
		public static final int GroupWeblinkFeed = 1 << 3;
		public static final int IncludePrivateEvents = 1 << 5;
		public static final int GroupListFeed = 1 << 4;
	}

	/**
	 * Use type codes run from 0 to 13 without gaps.
	 */
	public static final class UseTypes {
		public static final int Personal = 0;
		public static final int Family = 1;
		public static final int Work = 2;
		public static final int Friends = 3;
		public static final int School_Classroom = 4;
		public static final int Youth_Sports = 5;
		public static final int Other_Youth_Group = 6;
		public static final int Volunteer = 7;
		public static final int Other = 8;
		public static final int Faith = 9;
		public static final int Book_Club = 10;
		public static final int Sports_Team = 11;
		public static final int Fraternity_Sorority = 12;
		public static final int School_Club = 13;
	}

	public static final class ExtraAttrs {
		public static final String INVITEE_EMAILS = "invEmails";
		public static final String INVITEE_FBIDS = "invFBIDs";
		public static final String NOTIFY_NEXT = "nl";
		public static final String NOTIFY_FLAGS = "nf";
		public static final String HIDE_EXT_APPS = "hideExtApps";
		public static final String IMAGE_FILE = "if";
		public static final String IMAGE_URL = "iu";
		/**
		 * If a file with this name is changed, the value for it in this dictionary is set
		 * to that file's modified time in milliseconds.  Otherwise, the modified time of
		 * the file is always returned by the files query.
		 */
		public static final String SPECIAL_FILE_MOD_TIMES = "filemod";
		public static final String WEPAY_GROUP_ID = "wepay";
		public static final String APP_ORDER = "appOrder";
		public static final String DESKTOP_ICONS = "dti";
		public static final String WEB_DOC_APPS = "wda";
	}
}
