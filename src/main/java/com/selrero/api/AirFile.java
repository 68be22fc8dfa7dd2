package com.selrero.api;

public interface AirFile {
	/**
	 * MessageFormat pattern: {0} is the path, {1} the group and {2} the key. A Number passed to a
	 * plain {n} gets grouping separators, so 12345 would appear in the query as "12,345".
	 */
	public static final String LOAD_BY_PATH_URL = "/files{0}?g={1}&re=2&key={2}";

	/**
	 * Base URL for loads by id. The optional suffixes below begin with "&", so they go after this
	 * query string.
	 */
	public static final String LOAD_BY_ID_URL = "/files/?i={0}&key={1}";
	/**
	 * This suffix has its own {0} and {1}, which clash with the base URL's indices, so format it
	 * on its own before appending it. For example, width 640 and height 480 give "&w=640&h=480".
	 */
	public static final String LOAD_BY_ID_URL_SCALE_PARAM = "&w={0}&h={1}";
	public static final String LOAD_BY_ID_URL_TGZ_PARAM = "&tgz=1";
	public static final String LOAD_BY_ID_URL_NO_SHARES_PARAM = "&nosh=1";
	/**
	 * {3,number,#} formats without grouping, so 1048576 stays "1048576" and does not become
	 * "1,048,576".
	 */
	public static final String SAVE_BY_ID_URL = "/upload?k={0}&g={1}&p={2}&l={3,number,#}";
	public static final String SAVE_BY_ID_URL_NO_GZIP_PARAM = "&nogz=1";
	public static final String SAVE_BY_ID_URL_NO_OVERWRITE_PARAM = "&noov=1";
	public static final String SAVE_BY_ID_URL_UNIQUE_NAME_PARAM = "&un=1";

	public static final int MAX_FILENAME_LENGTH = 240;

	/**
	 * Method names for file RPCs. Changing a string changes which method is called.
	 */
	public static class Rpc {
		public static final String LOCK = "files.lock";
		public static final String UNLOCK = "files.unlock";
		public static final String SET_PUBLIC = "files.setPublic";
		public static final String WRITE = "files.write";
		public static final String CREATE = "files.create";
		public static final String READ = "files.read";
		public static final String COPY = "files.copy";
		public static final String SET_ORDERING = "files.setOrdering";
		public static final String DELETE = "files.delete";
		public static final String APPEND = "files.append";
		public static final String SET_EXTRA_ATTR = "files.setExtraAttr";
		public static final String MOVE = "files.move";
		public static final String NEW_FOLDER = "files.newFolder";
		public static final String RENAME = "files.rename";
	}

	/**
	 * Codes here start at 100. PostErrorCodes reuses 100 to 113 with other meanings, so a code
	 * must be read together with the RPC family that returned it.
	 */
	public static class AirFileErrorCodes extends com.selrero.api.Rpc.ErrorCodes {
		public static final int AppletHttpError = 100;
		public static final int AppletInternalError = 101;
		public static final int AppletConnectionError = 102;
		public static final int NotLoggedIn = 103;
		public static final int FileDoesNotExist = 104;
		public static final int NameAlreadyExists = 105;
		public static final int InvalidName = 106;
		/**
		 * The user attempted to replace a file with a directory of the same name.
		 */
		public static final int ErrorUploadFileOverDirectory = 107;
		/**
		 * If files in the public group point to files in the private group, they would be pulled
		 * back to private when copied.
		 */
		public static final int NameAlreadyExistsPrivate = 108;

		public static final int ErrorGroupFileLimit = 111;
		public static final int ErrorGroupStorageLimit = 112;
		public static final int ErrorGroupBandwidthLimit = 113;
		public static final int LockedByAnotherUser = 114;
		public static final int ChangedSinceEditStarted = 115;
		public static final int CantMakeGCCFileAccessible = 116;

		/**
		 * The passed-in file id/path (of the file to copy) was not valid.
		 */
		public static final int InvalidPath = 10100;
		public static final int FileHasNoData = 10101;
		public static final int CantCopyToDestination = 10102;
	}

	/**
	 * Keys are case-sensitive, and several differ only by case: "N"/"n", "P"/"p", "M"/"m" and
	 * "S"/"s". A new key must not reuse any of these letters in either case.
	 */
	public static final class ExtraAttrs {
		public static final String OVERRIDE_NAME = "N";
		public static final String PASSWORD = "p";
		public static final String PERMISSIONS = "P";
		public static final String AUDIO_TAGS = "a";
		public static final String TAGS = "t";
		public static final String IMAGE_TAGGING = "img.tag";
		public static final String NOTES = "n";
		public static final String MANUAL_ORDERING = "m";
		public static final String ICON = "i";
		public static final String CHILDREN = "c";
		public static final String DOCUMENT_TYPE = "d";
		public static final String WEB_DOCUMENT_NO_AUTOMATIC_JOIN = "wdnj";
		public static final String SUBSCRIBERS = "S";
		public static final String GOOGLE_WEB_PROPERTY_ID = "googleWPId";
		public static final String FB_TITLE = "fbTitle";
		public static final String FB_URL = "fbUrl";
		public static final String FB_APP_ID = "fbAppId";
		public static final String FB_PAGE_ID = "fbPageId";
		public static final String FB_ADMINS = "fbAdmins";
		public static final String FB_TYPE = "fbType";
		public static final String FB_SITE_NAME = "fbSiteName";
		public static final String EDIT_LOCK = "l";
		public static final String ALBUM_PLAYLIST_TITLE = "apt";
		public static final String ALBUM_PLAYLIST_NOTES = "apn";
		public static final String IMAGE_SIZE = "s";
		public static final String MODIFIED = "M";

		public static class PermissionTypes {
			/**
			 * This string must hold exactly the characters of the constants below. A new
			 * permission type needs its character added here as well.
			 */
			public static final String ValidChars =			"dnvVE";

			public static final char NoChange =				'd';
			public static final char RemoveAll =			'n';
			public static final char RemoveEdit =			'v';
			public static final char AddView =				'V';
			public static final char AddEdit =				'E';
		}
	}

	/**
	 * Indices 0 to 16 into a list of NumFields tag entries.
	 */
	public static class AudioTags {
		public static final int Artist = 0;
		public static final int Album = 1;
		public static final int Title = 2;
		public static final int Length = 3;
		public static final int Genre = 4;
		public static final int Composer = 5;
		public static final int Year = 6;
		public static final int Track = 7;
		public static final int TrackTotal = 8;
		public static final int Disc = 9;
		public static final int DiscTotal = 10;
		public static final int ArtworkMimeType = 11;
		public static final int AlbumArtist = 12;

		public static final int iTunesTitle = 13;
		/**
		 * Similar to BeyondAlbum/iTMS_Artist.
		 */
		public static final int iTunesArtist = 14;
		public static final int iTunesAlbum = 15;
		/**
		 * Similar to BeyondAlbum/isPurchased (with reversed logic).
		 */
		public static final int IsPurchased = 16;
		/**
		 * Number of tags, one past the last index. A new tag would take index 17, and this would
		 * become 18.
		 */
		public static final int NumFields = 17;
	}

	public static final class Attributes {
		/**
		 * Bit flag in a file's attributes, which LocalDB stores in the "Flags" column.
		 */
		public static final int PublicAccess = 1;
	}

	/**
	 * Document types tracked by the server.
	 * No extra logic happens when a file is one of these types.
	 */
	public static class DocumentTypes {
		public static final int None = 0;
		public static final int Document = 1;
		public static final int WebSite = 2;
		/**
		 * Kept so that value 3 keeps its meaning and is not given to a new type.
		 */
		public static final int OBSOLETE_Intranet = 3;
	}

	public static class SpecialCopyTypes {
		public static final int None = 0;
		/**
		 * Copy with the site's default document privacy.
		 */
		public static final int SiteDefault = 1;
		public static final int ModelPreservePublic = 2;
	}

	public static final class LocalDB {
		/**
		 * Several constants differ from their column names: CREATOR_ID is "AuthorId", WHEN_CREATED
		 * is "Uploaded" and ATTRIBUTES is "Flags".
		 */
		public static final String TABLE_NAME = "FilesTable";

		public static final class Field {
			public static final String ID = "Id";
			public static final String CREATOR_ID = "AuthorId";
			public static final String GROUP_ID = "GroupId";
			public static final String PARENT_ID = "ParentId";
			public static final String WHEN_CREATED = "Uploaded";
			public static final String NAME = "Name";
			public static final String SIZE = "Size";
			public static final String PERMISSIONS = "Permissions";
			public static final String ATTRIBUTES = "Flags";
			public static final String EXTRA_ATTR = "ExtraAttr";
		}

		public static final class Param {
			public static final String INCLUDE_SHARES = "sh";
			public static final String FILTER = "fil";
			public static final String RETURN_ROOT_IDS_SPECIAL_FOR_WEB_CLIENT = "hwc";

			public static final String GROUP_ID = "gId";
			public static final String DIRECTORY_ID_OR_PATH = "dId";
			public static final String SHARE_IDS = "sId";
			public static final String GROUPS_ALREADY_PRESENT = "gPr";
			public static final String FORCE_ALL_FILES = "faf";
			public static final String TYPE = "ty";
		}

		/**
		 * How the client wants files synchronized.
		 */
		public static class RequestTypes {
			/**
			 * Treated like AllFiles.
			 */
			public static final int FirstRequest = 0;

			/** No data person has requested files for one group.  Respond as follows:
			 *		(1) No group was specified (GroupId param missing):
			 *			- Do same as AllFiles.
			 *		(2) The group is bigger than the file limit:
			 *			- Do same as AllFiles but set ForceAllFiles param correctly.
			 *		(3) The group is inside the file limit:
			 *			- If there is only one directory, do same as GroupByGroupDirectoryAndChildrenOfOne
			 *			- Otherwise, do same as GroupByGroupAll.
			 */
			public static final int GroupByGroupFirstLoadForThisGroup = 1;

			/** No data and person has requested files for more than one group OR for less than
			 * all the files in a group.  Return top-level files/folders for this group PLUS all of the
			 * files and folders for the supplied directoryId.
			 */
			public static final int GroupByGroupDirectoryByDirectory = 2;

			/** Returns only the requested directory data (and null directory if none supplied).
			 */
			public static final int NodeOnly = 3;

			/** May return more data than ever requested, but usually returns the last requested nodes
			 * plus any changed children.  If ever any data for the supplied directoryId is missing,
			 * probably best to get the data from the error detail, request the full data from, and
			 * resend the original request so that there will be local synchronization.
			 */
			public static final int AllChildren = 4;

			/**
			 * Like AllChildren, but all descandant directories and files are included.  The first
			 * request still includes just the single requested directory so that its contents can be
			 * saved in the local database.
			 */
			public static final int AllDescendants = 5;

			/**
			 * Like AllDescendants, but only directories are included.  Looping back still involves just
			 * the next-level directories.
			 */
			public static final int AllDirectoryDescendants = 6;
		}

		/**
		 * All values are below 100, which ResponseParam.TYPE counts as good responses.
		 */
		public static class ResponseTypes {
			public static final int AllFiles = 0;
			public static final int GroupByGroupAllFilesForThisGroup = 1;
			public static final int GroupByGroupDirectoryAndChildrenOfOne = 2;
			public static final int GroupByGroupFiles = 3;
			public static final int RequestedFiles = 4;
		}

		public static final class ResponseParam {
			/**
			 * The value will always be a ResponseType.  Types less than 100 are "good" responses.
			 */
			public static final String TYPE = "rty";
			/**
			 * This will be any FilesError value.
			 */
			public static final String ERROR_CODE = "rer";
			public static final String ERROR_DETAIL = "red";
			public static final String INTERNAL_RECENT_CHANGES_DELETE_ROWS = "rd";
		}

		/**
		 * One bit each, combined with |. For example, CanViewNode | CanViewChildren = 8 + 16 = 24.
		 * Test a single flag with (value & flag) != 0.
		 */
		public static class PermissionsValue {
			public static final int CanDelete =						1 << 0;
			public static final int CanAuthor =						1 << 1;
			public static final int CanEdit =						1 << 2;
			public static final int CanViewNode =					1 << 3;
			public static final int CanViewChildren =				1 << 4;
			public static final int CanHaveAddedPermissions =		1 << 5;
			public static final int IsAuthor =						1 << 6;
			public static final int IsMemberOrInRole =				1 << 7;
			public static final int VisibleBecauseOfChildrenAddedPermissions =	1 << 8;

			public static final int NotEditableBecauseOfPrivacy =	1 << 9;
			public static final int NodeHasAnyRestrictions =		1 << 10;
			public static final int NodeOrParentsHaveAnyRestrictions =		1 << 11;
		}
	}
}
