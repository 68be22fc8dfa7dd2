/*
 * Constants for posts: RPC method names, local posts table columns and limits, extra-attribute and
 * attachment keys, model info, email hint and attachment type codes, query parameter keys and post
 * error codes. The error codes extend Rpc.ErrorCodes and start at 100.
 */
package com.selrero.api;

public interface Post {
	/**
	 * RPC method names, including paired register and unregister calls for push and paired cool
	 * and uncool calls.
	 */
	public static class Rpc {
		public static final String POST = "posts.post";
		public static final String DELETE = "posts.delete";
		public static final String REGISTER_FOR_PUSH = "posts.register";
		public static final String UNREGISTER_FOR_PUSH = "posts.unregister";
		public static final String COOL = "posts.cool";
		public static final String UNCOOL = "posts.uncool";
	}

	public static final class LocalDB {
		public static final String TABLE_NAME = "PostsTable";
		/**
		 * Two length limits: 3000 for a post and 140 for a texted post.
		 */
		public static final int MAX_POST_LENGTH = 3000;
		public static final int MAX_TEXTED_POST_LENGTH = 140;

		public static final class Field {
			public static final String ID = "Id";
			public static final String CONTENT_ID = "ContentId";
			public static final String THREAD_ID = "ThreadId";
			public static final String AUTHOR_ID = "AuthorId";
			public static final String APP_ID = "AppId";
			public static final String MESSAGE = "Message";
			public static final String WHEN_CREATED = "WhenCreated";
			public static final String WHEN_MODIFIED = "WhenModified";
			public static final String ATTACHMENTS = "Attachments";
			/**
			 * ExtraAttrs field.
			 */
			public static final String EXTRA_ATTR = "ExtraAttr";
			/**
			 * When querying the source app for its posts with just
			 * one ContentId parameter, you will always be able to
			 * get any post, even if it is one that does not appear
			 * (based on filter parameters) in this particular group.
			 * In this case, also included with the post data will
			 * be this Filtered field.  If it is true, then the post
			 * wouldn't normally be returned in a query for this group
			 * and the provided recipients/roles for the post should
			 * be considered in addition to the normal recipients/roles
			 * for the group.
			 */
			public static final String FILTERED = "Filtered";
		}

		/**
		 * Zero is the only app id declared here.
		 */
		public static final class AppId {
			public static final int NONE = 0;
		}

		/**
		 * Each key is one distinct letter; g and r also appear with the same letters in
		 * FiltersField for group members and roles.
		 */
		public static final class ExtraAttrs {
			public static final String AUTHOR_NAME = "a";
			public static final String EMAIL_HINT = "e";
			public static final String RECIPIENT_GROUP_MEMBERS = "g";
			public static final String RECIPIENT_ROLES = "r";
			public static final String PRODUCTION_DATE = "p";
			public static final String RESHARABLE = "s";
			public static final String MODEL_INFO = "m";
			public static final String SOURCE_CONTENT_ID = "c";
			public static final String USERS_TO_NOTIFY = "n";
			public static final String USERS_TO_NOTIFY_TIME = "t";
			public static final String IMPRESSED_USERS = "i";
		}

		/**
		 * Codes are not in name order: AD_HOC is 2 and NEW_GM is 3.
		 */
		public static final class ModelInfo {
			public static final int NEW = 1;
			public static final int NEW_GM = 3;
			public static final int AD_HOC = 2;
		}

		/**
		 * Values 1, 2 and 4 are distinct bits, so any OR of them stays decodable; for example
		 * EMAIL | TEXT = 5 holds bits 1 and 4, and NONE is 0.
		 */
		public static final class EmailHint {
			public static final int NONE = 0;
			public static final int EMAIL = 1;
			public static final int ALL = 2;
			public static final int TEXT = 4;
		}

		/**
		 * Codes run from 0 to 8 without gaps, and MAX_ATTACHMENT_TYPE equals the highest, POLL, so
		 * a type in range lies in 0 to MAX_ATTACHMENT_TYPE inclusive; adding a type means raising
		 * this maximum too.
		 */
		public static final class AttachmentType {
			public static final int PLAYLIST = 0;
			public static final int ALBUM = 1;
			public static final int FILE = 2;
			public static final int LINK = 3;
			public static final int YOUTUBE = 4;
			public static final int LIST = 5;
			public static final int HELP = 6;
			public static final int EVENT = 7;
			public static final int POLL = 8;

			public static final int MAX_ATTACHMENT_TYPE = 8;
		}

		/**
		 * Key strings for the fields inside one attachment entry.
		 */
		public static final class AttachmentField {
			public static final String TYPE = "type";
			public static final String REF = "ref";
			public static final String NAME = "name";
			public static final String DESCRIPTION = "desc";
			public static final String SITE_NAME = "siteName";
			public static final String SITE_URL = "siteUrl";
			public static final String IMAGE_URL = "imageUrl";
			public static final String IMAGE_SIZE = "imageSize";
		}

		/**
		 * One-letter keys for the filter sets of a post query: roles, group members, clouds,
		 * friend and mine.
		 */
		public static final class FiltersField {
			public static final String ROLES = "r";
			public static final String GROUP_MEMBERS = "g";
			public static final String CLOUDS = "c";
			public static final String FRIEND = "f";
			public static final String MINE = "m";
		}

		public static final class Param {
			public static final String APP_ID = "appId";
			public static final String CONTENT_IDS = "cIds";

			public static final String COUNT = "c";
			public static final String END_DATE = "e";
			public static final String FILTERS = "f";
		}
	}

	/**
	 * Post error codes start at 100, as the file error codes in AirFile do, so the two sets
	 * overlap in value; read a code together with the call that returned it.
	 */
	public static class PostErrorCodes extends com.selrero.api.Rpc.ErrorCodes {
		public static final int RecipientNotFound = 100;
		public static final int RecipientNotInGroup = 101;
		public static final int NoMessage = 102;
		public static final int MissingAttachmentType = 103;
		public static final int MissingAttachmentRef = 104;
		public static final int ThreadNotFound = 105;
		public static final int ThreadCommentMismatch = 106;
		public static final int NotFound = 107;
		public static final int MessageTooLong = 108;
		public static final int RecipientRoleNotFound = 109;
		public static final int RecipientRoleNotInGroup = 110;
		public static final int AppIdNotSupported = 111;
		public static final int AttachmentTypeNotSupported = 112;
		public static final int MessageMustBePrivate = 113;
	}
}
