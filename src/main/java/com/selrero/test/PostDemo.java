package com.selrero.test;

import com.selrero.lib.RpcException;
import com.selrero.lib.ServicesContext;
import com.selrero.lib.db.Row;
import com.selrero.lib.db.Table;
import com.selrero.lib.json.JSONArray;
import com.selrero.lib.json.JSONException;
import com.selrero.lib.json.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Test posts functionality
 */
public class PostDemo extends DemoCommon {
	
	/**
	 * Verifies post test cases
	 */
	public static class PostTestCases {
		
		private ServicesContext context;
		private int numPosts;
		private Table postsTable;
		private String userId;
		private Collection<Row> groupMembers;
		
		/**
		 * Constructs an instance
		 * @param context a ServicesContext to send requests to
		 * @param userId the acting user
		 * @param groupMembers groupMembers for this test
		 */
		PostTestCases(ServicesContext context, String userId, Collection<Row> groupMembers) {
			this.context = context;
			this.userId = userId;
			this.groupMembers = groupMembers;
		}
		
		private void deleteThread(TestPost toDelete) throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("id", toDelete.getId()); // the storage id
			String contentId = toDelete.getGroupId();
			// For messages starting with "Special test comment to ", the last space-separated word
			// is sent as contentId instead of the post's group. "Special test comment to X1" sends
			// "X1".
			if (toDelete.message.startsWith("Special test comment to ")) {
				int p = toDelete.message.lastIndexOf(" ");
				contentId = toDelete.message.substring(p + 1); // grab this as the contentId
			}
			args.put("contentId", contentId);
			
			System.out.println("Deleting thread: " + toDelete.getMessage());
			this.context.rpc("posts.delete", args);		
		}
		
		private String dump(Row row) throws JSONException {
			String threadId = row.getString("ThreadId");
			String storageId = row.getString("Id");
			String attachmentsJSON = row.getString("Attachments");
			String message = row.getString("Message");
			// Seconds to ms for Date.
			long whenCreated = row.getLong("WhenCreated") * 1000;
			String authorId = row.getString("AuthorId");
			
			StringBuffer buf = new StringBuffer();
			buf.append("Id ");
			buf.append(storageId);
			buf.append(" (by ").append(authorId);
			buf.append(", ").append(new Date(whenCreated)).append(")");
			if (threadId != null) {
				buf.append(" (").append("for thread ").append(threadId).append(")");
			}
			buf.append(": ").append(message);
			if (attachmentsJSON != null && !attachmentsJSON.equals("")) {
				buf.append(" (att: ").append(attachmentsJSON);
			}
			return buf.toString();
		}
		
		/**
		 * @return the whenModified time of the matching row, or 0 if not found
		 */
		private long validate(Collection<Row> rows, TestPost followup, boolean checkComments,
							long whenThreadModified, boolean expected, Map<String, Long> notifyEmailTimes) throws JSONException {
			// Only the row whose Id equals the follow-up's storage id is checked. The method
			// returns on the first such row, so later rows with the same id are ignored.
			for (Row row : rows) {
				String storageId = row.getString("Id");
				if (!followup.getId().equals(storageId)) {
					continue;
				}
				String message = row.getString("Message");
				// An unexpected row is still fully validated after this warning.
				if (!expected) {
					System.out.println("**** WARNING: Did not expect to see: \"" + message + "\"");
				}
				System.out.println("Validating: \"" + message + "\"");
				String threadId = row.getString("ThreadId");
				if (!message.equals(followup.getMessage())) {
					System.out.println("**** WARNING: Non-matching message: " + dump(row));
				}
				
				if (!checkComments && threadId != null) {
					System.out.println("**** WARNING: Non-null threadId for thread: " + message);
				}
				
				String attachmentsJSON = row.getString("Attachments");
				if (attachmentsJSON == null) {
					if (followup.getAttachments() != null) {
						System.out.println("**** WARNING: Missing attachment in table: " + dump(row));
					}
				} else {
					JSONArray attachments = new JSONArray(attachmentsJSON);
					validateEquals(followup.getAttachments(), attachments);
				}
				
				String authorId = row.getString("AuthorId");
				// A null authorId on the TestPost means the acting user posted it.
				String testAuthorId = (followup.authorId != null ? followup.authorId : userId);
				if (!authorId.equals(testAuthorId)) {
					System.out.println("**** WARNING: Expected authorId " + userId + ": " + dump(row));
				}
				// Row times are in seconds; scaling to ms lets them compare with
				// whenThreadModified. 1,000 s becomes 1,000,000 ms.
				long whenModified = row.getLong("WhenModified") * 1000;
				if (checkComments) {
					if (whenThreadModified > 0) {
						long deltaModified = Math.abs(whenModified - whenThreadModified);
						// Any difference is reported, because a comment row is expected to carry
						// exactly its thread's modified time. The delta is printed in whole
						// minutes, so a 59,999 ms difference shows as 0 min.
						if (deltaModified > 0) {
							System.out.println("**** WARNING: Comment modified time for \"" + message
									+ "\" differs from thread modified time by "
									+ deltaModified / 1000 / 60 + " min");								
						}
					} else {
						System.out.println("**** WARNING: Can't check modified time for comment \"" + message
								+ "\", whenThreadModified is zero");							
					}
				}
				JSONObject extendedInfo = row.getExtraAttributes("ExtraAttr");
				
				String extraAttrRecips = "";
				String extraAttrRecipRoles = "";
				String extraAttrNotifyIds = "";
				String extraAttrNotifyTimes = "";
				String testRecips = followup.getRecipientIds();
				String testRecipRoles = followup.getRecipientRoleIds();
				// Null expectations and absent or null ExtraAttr entries are all normalized to "",
				// so "none" compares equal on both sides.
				if (testRecips == null) {
					testRecips = "";
				}
				if (testRecipRoles == null) {
					testRecipRoles = "";
				}
				if (extendedInfo != null) {
					extraAttrRecips = extendedInfo.getString("g");
					extraAttrRecipRoles = extendedInfo.getString("r");
					extraAttrNotifyIds = extendedInfo.getString("n");
					extraAttrNotifyTimes = extendedInfo.getString("t");
					if (extraAttrRecips == null) {
						extraAttrRecips = "";
					}
					if (extraAttrRecipRoles == null) {
						extraAttrRecipRoles = "";
					}
					if (extraAttrNotifyIds == null) {
						extraAttrNotifyIds = "";
					}
					if (extraAttrNotifyTimes == null) {
						extraAttrNotifyTimes = "";
					}
				}
				
				if (!extraAttrRecips.equals(testRecips)) {
					System.out.println("**** WARNING: Expected recipientIds " + testRecips + ", got: "
								+ extraAttrRecips + " for thread: " + message);
				}
				if (!extraAttrRecipRoles.equals(testRecipRoles)) {
					System.out.println("**** WARNING: Expected recipientRoleIds " + testRecipRoles + ", got: "
							+ extraAttrRecipRoles + " for thread: " + message);
				}
				// Null means this row is a comment and its notification fields are not checked.
				if (notifyEmailTimes != null) {
					// Organize the string-time mapping from the record into arrays
					String[] extraIds = new String[0];
					// Splitting "" would give one empty element, so blank lists stay zero-length
					// arrays.
					if (!extraAttrNotifyIds.trim().equals("")) {
						extraIds = extraAttrNotifyIds.split(","); 
					}
					String[] extraTimes = new String[0];
					if (!extraAttrNotifyTimes.trim().equals("")) {
						extraTimes = extraAttrNotifyTimes.split(",");
					}
					// Validate that we actually have matching lengths
					if (extraIds.length != extraTimes.length) {
						System.out.println("**** WARNING: Mismatched lengths: " + extraTimes.length + " times vs " + extraIds.length + " ids");
					}
					// Loop and verify that the values equal what we expect
					// In addition to the values, the offset matters (ID and TIME must match)
					for (int i = 0; i < extraIds.length; i++) {
						// "n" and "t" are parallel comma lists: the time at index i belongs to the
						// id at index i. With n "a,b" and t "100,200", b pairs with 200.
						String gotId = extraIds[i];
						// We expected a matching one in the test - make sure this is same userId
						if (notifyEmailTimes.get(gotId) == null) {
							System.out.println("**** WARNING: Unexpected notifyEmailId " + gotId
									+ " for thread: " + message);
						} else {
							// A non-numeric time throws NumberFormatException, which is unchecked
							// and ends the run in main's catch.
							long gotTime = Long.parseLong(extraTimes[i]);
							// Verify same time
							if (gotTime != notifyEmailTimes.get(gotId)) {
								System.out.println("**** WARNING: Incorrect notifyEmailTime "
										+ new Date(gotTime)
										+ ", expected " + new Date(notifyEmailTimes.get(gotId))
										+ " for thread " + message + ", id " + gotId);															
							}
						}
					}
					// Validate that every expected id was present
					for (String expectedEmail : notifyEmailTimes.keySet()) {
						// The reverse direction: every expected id must appear in the row, so a
						// missing notification is reported even when all present ones match.
						Boolean foundExpected = false;
						for (String id : extraIds) {
							if (expectedEmail.equals(id)) {
								foundExpected = true;
								break;
							}
						}
						if (!foundExpected) {
							System.out.println("**** WARNING: Expected notifyEmailId " + expectedEmail
									+ " for thread: " + message);
						}
					}
				}
				return whenModified;
			}
			// A missing row is reported only when it was expected; with expected false, absence is
			// the passing case.
			if (expected) {
				System.out.println("**** WARNING: Failed to find: " + followup);
			}
			return 0;
		}

		private void validateCool(Collection<Row> rows, TestPost followup, boolean expected) throws JSONException, RpcException {
			for (Row row : rows) {
				String storageId = row.getString("Id");
				if (followup.getId().equals(storageId)) {
					JSONObject extendedInfo = row.getExtraAttributes("ExtraAttr");
					// Only the "i" key matters, and the method returns as soon as it has been
					// handled.
					Iterator<String> keys = (extendedInfo != null ? extendedInfo.keySet().iterator()
							: new HashMap<String, Object>().keySet().iterator());
					Boolean foundLike = false;
					while (keys.hasNext()) {
						String key = keys.next();
						if (key.equals("i")) {
							// The liked ids are converted to a comma separated String manually
							String[] ids = extendedInfo.get(key).toString().split(",");
							// The acting user counts as liking the post only when one
							// comma-separated entry equals their id exactly; a substring does not
							// match.
							for (String id : ids) {
								if (id.equals(this.userId)) {
									foundLike = true;
									break;
								}
							}
							if (expected != foundLike) {
								System.out.println("**** WARNING: Post failed like test, was "
										+ extendedInfo.get(key).toString() + ": " + row);
							}
							return;
						}
					}
					// There wasn't an "i" field in the row, so 
					// it should be false regardless of what we expect
					if (expected) {
						System.out.println("**** WARNING: Post failed like test, was nonexistent, expected true: " + row);
					}
					// A row with no "i" key counts as not liked.
					return;
				}
			}
			// Reached only when no loaded row has the follow-up's id.
			System.out.println("**** WARNING: Failed to find: " + followup);
		}
		
		/**
		 * Checks for JSONArray equality
		 * @param expected the first JSONArray
		 * @param actual the second JSONArray
		 * @return true if they are identical
		 * @throws JSONException if a JSONException occurs
		 */
		public static boolean validateEquals(JSONArray expected, JSONArray actual) throws JSONException {
			// Compares attachments position by position, so the same attachments in another order
			// fail.
			if (expected.length() == actual.length()) {
				for (int i = 0; i < expected.length(); i++) {
					if (!validateEquals(expected.getJSONObject(i), actual.getJSONObject(i))) {
						return false;
					}
				}
			} else {
				System.out.println("**** WARNING: differing lengths: " + expected + ", " + actual);
				return false;
			}

			return true;
		}
		
		/**
		 * Checks for JSONObject equality
		 * @param expected the first JSONObject
		 * @param actual the second JSONObject
		 * @return true if they are identical
		 * @throws JSONException if a JSONException occurs
		 */
		public static boolean validateEquals(JSONObject expected, JSONObject actual) throws JSONException {
			// Only "ref" and "type" are compared; "name" and "imageUrl" may differ without a
			// warning.
			String expectedRef = expected.getString("ref");
			String actualRef = actual.getString("ref");
			if (!expectedRef.equals(actualRef)) {
				System.out.println("**** WARNING: differing refs: " + expectedRef + ", " + actualRef);
				return false;
			}
					
			int expectedType = expected.getInt("type");
			int actualType = actual.getInt("type");
			if (expectedType != actualType) {
				System.out.println("**** WARNING: differing types: " + expectedType + ", " + actualType);
				return false;
			}
			
			return true;
		}

		/**
		 * Deletes test threads
		 */
		public void cleanup() throws RpcException {
			System.out.println("Cleaning up by deleting our threads...");
			// Posts cleared by deletePost, and posts never posted, have a null id and are skipped.
			for (TestPost test: testPosts) {
				if (test.getId() != null && test.getThreadId() == null) { // test.getThreadId() == null - only need to delete threads, not threads' comments
					deleteThread(test);
				}
			}
		}

		/**
		 * Deletes every test post matching <message>
		 */
		public void deletePost(String message) throws JSONException, RpcException {
			boolean didit = false;
			// Needs a loaded, non-empty posts table, though the delete itself works from
			// testPosts. Every test post with this message is deleted, not just the first.
			if (this.postsTable.getRows().size() > 0) {
				for (TestPost test: testPosts) {
					if (test.getMessage().equals(message)) {
						didit = true;
						HashMap<String, Object> args = new HashMap<String, Object>();
						args.put("id", test.getId()); // the storage id
						args.put("contentId", test.getGroupId());
						
						System.out.println("Deleting post: " + test.getMessage());
						this.context.rpc("posts.delete", args);		
						test.id = null; // don't try and delete it again in cleanup
					}
				}
			}
			if (!didit) {
				System.out.println("**** WARNING: couldn't find post: " + message);
			}
		}
		
		/** Dumps <this.postsTable>
		 * 
		 * @throws JSONException if a JSONException occurs
		 */
		public void dumpRows() throws JSONException {
			@SuppressWarnings("unchecked")
			Collection<Row> rows = this.postsTable.getRows();
			if (rows.size() > 0) {
				System.out.println("Rows:");
				for (Row row: rows) {
					System.out.println(dump(row));
				}
			}
		}

		/**
		 * Likes the first thread matching <message>
		 */
		public void like(String message, boolean doit) throws JSONException, RpcException {
			if (this.postsTable.getRows().size() > 0) {
				// Only the first matching post is liked or unliked; doit false sends posts.uncool.
				for (TestPost test: testPosts) {
					if (test.getMessage().equals(message)) {
						String id = test.getId(); // the storage id
						HashMap<String, Object> args = new HashMap<String, Object>();
						args.put("id", id);
						this.context.rpc(doit ? "posts.cool" : "posts.uncool", args);
						return;
					}
				}
			}
			System.out.println("**** WARNING: Couldn't find to like: " + message);
		}
		
		/**
		 * Loads <this.postsTable> from server
		 * @throws RpcException if an RpcException occurs
		 */
		public void loadPostsTable() throws RpcException {
			System.out.println("Loading the default number of most recent threads");
			// cIds is the comma-joined list of test group ids built in main.
			this.postsTable = this.context.load("PostsTable", "cIds", testGroupIdsParam);	
		}

		/**
		 * Loads <this.postsTable> from server with specified limit
		 * @param numThreads number of threads to return
		 * @throws RpcException if an RpcException occurs
		 */
		public void loadPostsTable(int numThreads) throws RpcException {
			System.out.println("Loading the default number of most recent threads");
			this.postsTable = this.context.load("PostsTable", "cIds", testGroupIdsParam,
					"c", "" + numThreads);	
		}
		
		/**
		 * Loads <this.postsTable> from server with specified limit and earlier than <earlierThan>
		 * @param numThreads number of threads to return
		 * @param earlierThan only return threads before this time (in ms)
		 * @throws RpcException if an RpcException occurs
		 */
		public void loadPostsTable(int numThreads, long earlierThan) throws RpcException {
			System.out.println("Loading the " + numThreads + " threads before " + new Date(earlierThan));
			// The int cast holds second counts up to 2,147,483,647, and division truncates, so
			// 90,500 ms is sent as "90".
			this.postsTable = this.context.load("PostsTable", "cIds", testGroupIdsParam,
					"c", "" + numThreads,
					"e", Integer.toString((int) (earlierThan / 1000)) // 1000 converts ms to seconds
					);	
		}

		/**
		 * Verifies no AppId support
		 */
		public void testAppIdNotSupported() throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("appId", 17);
			args.put("contentId", testGroupIds[0]);
			args.put("message", "Duh");
			args.put("recipientRoleIds", "hjJZRFoXHwOJ");

			testException("posts.post", args, 111, "AppIdNotSupported");
		}


		/**
		 * Verifies no permission
		 */
		public void testCoolNoPermission(boolean doit) throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			for (TestPost test: testPosts) {
				// Uses the first post whose message starts with "Special post to ". If there is
				// none, the call goes out without an id.
				if (test.getMessage().startsWith("Special post to ")) {
					args.put("id", test.getId());
					break;
				}
			}
			testException(doit ? "posts.cool" : "posts.uncool", args, 6, "NoPermission");
		}

		/**
		 * Verifies no such id
		 */
		public void testCoolNotFound(boolean doit) throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("id", "nqBFzOnTXkSS"); // bogus
 
			testException(doit ? "posts.cool" : "posts.uncool", args, 107, "NotFound");
		}

		/**
		 * Verifies empty message
		 */
		public void testEmptyMessage() throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("contentId", testGroupIds[0]);
			args.put("message", "");

			testException("posts.post", args, 102, "NoMessage");
		}

		/**
		 * Tests an exception like this: try: rpc, catch RpcException(as expected) else fail
		 * @param method the method to call
		 * @param args the arguments to pass to that method
		 * @param expectedError the expected error code
		 * @param expectedName the expected error name
		 * @throws RpcException if an RpcException occurs that isn't the expected one
		 */
		public void testException(String method, HashMap<String, Object> args, int expectedError, String expectedName) throws RpcException {
			// Passes only when the rpc throws with the expected code. A different code is reported
			// and also reaches the warning below. Exceptions other than RpcException propagate.
			try {
				this.context.rpc(method, args);
			} catch (RpcException e) {
				if (e.getErrorCode() == expectedError) {
					System.out.println("Correctly handles: " + expectedName);
					return;
				} else {
					System.out.println("**** WARNING: Expected: " + expectedName + ", got: " + e);
				}
			}
			System.out.println("**** WARNING: Didn't throw " + expectedName + " as expected!");
		}
		
		/**
		 * Verifies missing some attachment fields
		 */
		public void testIncompleteAttachment() throws RpcException, JSONException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("contentId", testGroupIds[0]);
			args.put("message", "Bad");
			args.put("attachments", attach(-1, "foo", "barr", "what"));  // -1 means no type

			testException("posts.post", args, 103, "MissingAttachmentType");
			
			// The same args map is reused, and each put replaces the previous attachments, so each
			// call carries exactly one defect.
			args.put("attachments", attach(17, "foo", "barr", "what"));  // invalid type 

			testException("posts.post", args, 112, "AttachmentTypeNotSupported");
			// A null url leaves "ref" out while keeping type 3.
			args.put("attachments", urlAttach(null, "barr", "what"));

			testException("posts.post", args, 104, "MissingAttachmentRef");
		}
		
		/**
		 * Verifies message string too long
		 */
		public void testMessageTooLong() throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("contentId", testGroupIds[0]);
			String message =
				"iweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoirwruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoiriweropiweurio ewruo ewoiru opweiur owipeu ropiweu ropiuweoirpuweoipuroipweuroipweoir";

			args.put("message", message);
			testException("posts.post", args, 108, "MessageTooLong");
		}
                
        /** 
         * Posts a TestPost and stores the returned storage id in it
         * @param testPost TestPost
         * @throws RpcException if an RpcException occurs
         */
		public void testPost(TestPost testPost) throws RpcException, JSONException
		{
			HashMap<String, Object> args = new HashMap<String, Object>();
			// appId 0 is always sent; testAppIdNotSupported sends 17 and expects error 111.
			args.put("appId", 0);
			args.put("contentId", testPost.getGroupId());
			args.put("message", testPost.getMessage());
			args.put("created", testPost.getWhenCreated());
			JSONArray attachments = testPost.getAttachments();
			if (attachments != null) {
				args.put("attachments", attachments);
			}
			String recips = testPost.getRecipientIds();
			String recipRoles = testPost.getRecipientRoleIds();
			if (recips != null) {
				args.put("recipientIds", recips);
			}
			if (recipRoles != null) {
				args.put("recipientRoleIds", recipRoles);
			}
			String parent = testPost.getThreadId();
			if (parent != null) {
				args.put("threadId", parent);
			}
			JSONObject result = this.context.rpc("posts.post", args);
			
			System.out.println("Posted \"" + testPost.getMessage() + "\", result=" + result);
			++numPosts;
			// Storing the id is what lets comments resolve their thread through getThreadId and
			// lets deletePost and cleanup reach the post.
			String storageId = result.getString("id");
			testPost.setId(storageId);
		}

		/**
		 * Verifies no permission to create thread
		 */
		public void testPostNoPermission() throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("contentId", SOME_OTHER_GROUP_ID);

			args.put("message", "Hello, Bad World!");
			
			testException("posts.post", args, 6, "NoPermission");
		}
		
		/**
		 * Verifies can't post to a bad group
		 */
		public void testPostToBadGroup() throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("contentId", "nqBFzOnTXkSS"); // bogus
			args.put("message", "Hello, Bad World!");
			
			testException("posts.post", args, 5, "GroupDoesNotExist");
		}
		
		/**
		 * Verifies can't post to unknown recipient
		 */
		public void testRecipientNotFound() throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("contentId", testGroupIds[0]);
			args.put("message", "Duh");
			args.put("recipientIds", "nqBFzOnTXkSS"); // bogus recip
			testException("posts.post", args, 100, "RecipientNotFound");
		}
		
		/**
		 * Verifies can't post to recipient not in the group
		 */
		public void testRecipientNotInGroup() throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("contentId", testGroupIds[0]);
			args.put("message", "Duh");
			args.put("recipientIds", "pLMyxHphSQrM"); // recip, but not in group
			testException("posts.post", args, 101, "RecipientNotInGroup");
		}
		
		/**
		 * Verifies can't post to unknown role
		 */
		public void testRoleNotFound() throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("contentId", testGroupIds[0]);
			args.put("message", "Duh");
			args.put("recipientRoleIds", "nqBFzOnTXkSS"); // bogus role
			testException("posts.post", args, 109, "RecipientRoleNotFound");
		}
		
		/**
		 * Verifies can't post to role not in group
		 */
		public void testRoleNotInGroup() throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("contentId", testGroupIds[0]);
			args.put("message", "Duh");
			args.put("recipientRoleIds", "hjJZRFoXHwOJ"); // role, but not in group
			testException("posts.post", args, 110, "RecipientRoleNotInGroup");
		}

		/**
		 * Verifies a comment can't be posted to a thread in another group
		 */
		public void testThreadCommentMismatch() throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("contentId", testGroupIds[1]);
			args.put("message", "Duh");
			args.put("threadId", testPosts[0].getId());
			testException("posts.post", args, 106, "ThreadCommentMismatch");
		}

		/**
		 * Verifies a comment can't be posted to an unknown thread
		 */
		public void testThreadNotFound() throws RpcException {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("contentId", testGroupIds[0]);
			args.put("message", "Duh");
			args.put("threadId", "nqBFzOnTXkSS"); // bogus
			testException("posts.post", args, 105, "ThreadNotFound");
		}
		
		/**
		 * Verifies the like/cool state of the posts matching <message>
		 * <isCool> true = must be liked by the current user
		 */
		public void verifyCool(String message, boolean isCool) throws JSONException, RpcException {
			@SuppressWarnings("unchecked")
			Collection<Row> rows = this.postsTable.getRows();
			String testId = null;
			if (rows.size() > 0) {
				for (TestPost test: testPosts) {
					if (test.getMessage().equals(message)) {
						testId = test.getId(); // the storage id
						validateCool(rows, test, isCool);
					}
				}
			}
			if (testId == null) {
				System.out.println("**** WARNING: Post \"" + message + "\" not found in testPosts");
			}
		}
		/**
		 * Verify that the number of loaded posts is <expectedCount>
		 * @param expectedCount expected # of rows in result set
		 * @return the min whenModified time, or Long.MAX_VALUE if the count is wrong
		 */
		public long verifyPostCount(int expectedCount) throws JSONException {
			long minWhenModified = Long.MAX_VALUE;
			
			@SuppressWarnings("unchecked")
			Collection<Row> rows = this.postsTable.getRows();
			// Long.MAX_VALUE is the failure value; callers fall back to their previous cursor when
			// they see it.
			if (rows.size() != expectedCount) {
				System.out.println("**** WARNING: Wrong row count, expected "
								+ expectedCount + ", got " + rows.size() + ":");
				dumpRows();
			} else {
				// If we have the right count, find the earliest modified time
				minWhenModified = Long.MAX_VALUE;
				for (Row row: rows) {
					// Seconds to ms, so the result can be passed straight to loadPostsTable as
					// earlierThan.
					long whenModified = row.getLong("WhenModified") * (long)1000;
					minWhenModified = whenModified < minWhenModified ? whenModified : minWhenModified;
				}
			}
			return minWhenModified;
		}

		/**
		 * A convenience wrapper for verifyThread(message, true)
		 */
		public void verifyThread(String message) throws JSONException {
			verifyThread(message, true);
		}
		
		/**
		 * Verifies a post message found in <this.postsTable> & the testPosts, validates
		 * both the thread & its followups
		 * @param message the message to verify
		 * @param expect true = verify the thread is there, false = warn if the thread is there
		 */
		public void verifyThread(String message, boolean expect) throws JSONException {
			@SuppressWarnings("unchecked")
			Collection<Row> rows = this.postsTable.getRows();
			String testId = null;
			long whenThreadModified = 0;
			String threadCreator = null;
			if (rows.size() > 0) {
				for (TestPost test: testPosts) {
					// If several test posts share the message, the last one decides testId and the
					// creator.
					if (test.getMessage().equals(message)) {
						testId = test.getId(); // the storage id
						threadCreator = (test.authorId != null ? test.authorId : this.userId);
						// Passing 0 and a null map skips the modified-time and notify checks on
						// this pass. The returned time becomes the reference for the comments
						// below, and is 0 if the row was not found.
						whenThreadModified = validate(rows, test, false, 0, expect, null); // don't require/validate any modified time here
					}
				}
			}
			// An empty table also leaves testId null and lands here.
			if (testId == null) {
				System.out.println("**** WARNING: Post \"" + message + "\" not found in testPosts");
			} else {
				// For notifyEmailId & notifyEmailTime we must first compute
				// the earliest comment time of each commenter in the thread
				// so that we can accurately verify it
				Map<String, Long> expectedNotifyEmails = new HashMap<String, Long>();
				// Builds, for each commenter other than the thread creator, the earliest
				// whenCreated among their comments on this thread. For "Hello World!" that gives
				// OTHER_USER_1_ID at startTime - 4 h and OTHER_USER_2_ID at startTime - 3 h. The
				// second user's -2 h comment loses to the earlier one, and the creator's own
				// comment is left out.
				for (TestPost test: testPosts) {
					String authorId = null;
					String postId = test.getId();
					// Holds this post's own whenCreated, which becomes the candidate notify time
					// for its author.
					long threadCreated = test.getWhenCreated();
					// Make sure stuff is not null
					if (postId != null) {
						String postParentId = test.getThreadId();
						if (postParentId != null) {
							if (postParentId.equals(testId)) {
								authorId = (test.authorId != null ? test.authorId : this.userId);
								// Don't count the thread creator
								if (authorId != threadCreator) {
									// Get any existing long that we have
									Long comparativeTime = expectedNotifyEmails.get(authorId);
									Boolean replaceVal = false;
									// Case where this is the first time we've seen the value
									if (comparativeTime == null) {
										replaceVal = true;
									} else if (comparativeTime > threadCreated) {
										// Case where our value is earlier than the stored one,
										// and therefore should replace it
										replaceVal = true;
									}
									if (replaceVal) {
										expectedNotifyEmails.put(authorId, threadCreated);										
									}
								}
							}
						}
					}
				}
				// Now do the actual comparison
				for (TestPost test: testPosts) {
					String parentId = test.getThreadId();
					String postId = test.getId();
					if (postId != null && (postId.equals(testId) || (parentId != null && parentId.equals(testId)))) {
						// Only the thread row (parentId null) is given the notify map, so comments
						// get null and skip that check. checkComments is true for the thread too,
						// which skips the null-threadId warning and compares the thread's modified
						// time with itself.
						validate(rows, test, true, whenThreadModified, expect, (parentId != null ? null : expectedNotifyEmails));
					}
				}
			}
		}
	}
	
	
	/**
	 * A test post with maximum fidelity to use in verifying (even the data used to construct it
	 * for posting is exposed)
	 */
	public static class TestPost {
		/**
		 * Null until testPost stores the server's id, and null again after deletePost.
		 */
		private String id;
		private int threadNum = -1; // the index in testPosts
		private String message;
		private String contentId;
		private long whenCreated;
		private JSONArray attachments;
		private String recipientIds;
		private String recipientRoleIds;
		private String authorId;
		
		TestPost(String message, int groupNum, int hoursAgo) {
			this.message = message;
			this.contentId = testGroupIds[groupNum];
			// hoursAgo is an offset from startTime, negative for the past. The product is formed
			// in int before widening, so it must stay within about ±596 hours. For -19 * DAYS =
			// -456 hours the offset is -1,641,600,000 ms.
			this.whenCreated = startTime + hoursAgo * MS_PER_HOUR;
		}
		
		TestPost(String message, int groupNum, int hoursAgo, int followup) {
			this(message, groupNum, hoursAgo);
			this.threadNum = followup;
		}
		
		TestPost(String message, int groupNum, int hoursAgo, int followup,
				 JSONArray attachments, String recipientIds, String recipientRoleIds, String authorId) {
			this(message, groupNum, hoursAgo, followup);
			this.attachments = attachments;
			this.recipientIds = recipientIds;
			this.recipientRoleIds = recipientRoleIds;
			this.authorId = authorId;
		}
		
		/**
		 * @return the attachments for this post, or null if none
		 */
		JSONArray getAttachments() {
			return this.attachments;
		}
		
		/**
		 * @return the [expected] group id of my contentId
		 */
		String getGroupId() {
			return this.contentId;
		}
		
		/**
		 * @return the storageId for this post (must have been set)
		 */
		String getId() {
			return this.id;
		}
		
		/**
		 * @return the expected message of this post
		 */
		String getMessage() {
			return this.message;
		}
		
		/**
		 * @return the expected recipientIds for this post, or null if none
		 */
		String getRecipientIds() {
			return this.recipientIds;
		}


		/**
		 * @return the expected recipientRoleIds for this post, or null if none
		 */
		String getRecipientRoleIds() {
			return this.recipientRoleIds;
		}

		/**
		 * @return the storageId for the threadId for this post
		 */
		String getThreadId() {
			// Resolves the parent lazily through testPosts. A comment therefore has a thread id
			// only after the post at threadNum has been posted and given its storage id, and it
			// goes back to null once deletePost clears that id. A threadNum of -1 (INITIAL_POST)
			// marks a thread.
			return (this.threadNum >= 0 ? testPosts[this.threadNum].getId() : null);
		}

		/**
		 * @return the expected whenCreated for my post
		 */
		long getWhenCreated() {
			return this.whenCreated;
		}

		/**
		 * Sets our storageId (from the response from posting us)
		 * @param id the storageId
		 */
		void setId(String id) {
			this.id = id;
		}
		
		@Override
		public String toString() {
			return id + ": " + message;
		}
	}

	/**
	 * Creates an Attachment (JSONObject) wrapped in a JSONArray
	 * @param type the attachment type, -1 for none
	 * @param ref must be appropriate for the type
	 * @param name name for the attachment
	 * @param imageUrl fully qualified image url
	 */
	public static JSONArray attach(int type, String ref, String name, String imageUrl) throws JSONException {
		JSONObject attachment = new JSONObject();
		// -1 leaves "type" out and a null ref leaves "ref" out, so incomplete attachments can be
		// built for the error tests; name and imageUrl are always set.
		if (type != -1) {
			attachment.put("type", type);
		}
		if (ref != null) {
			attachment.put("ref", ref);
		}
		
		attachment.put("imageUrl", imageUrl);
		attachment.put("name", name);
		
		JSONArray attachments = new JSONArray();
		attachments.put(attachment);
		return attachments;
	}
	
	/**
	 * Creates a url attachment (type 3)
	 * @return the attachments array
	 */
	public static JSONArray urlAttach(String url, String urlName, String imageUrl) throws JSONException {
		return attach(3, url, urlName, imageUrl);
	}
	
	public static final String OTHER_USER_1_ID = "GgHkkERSRXIM";
	public static final String OTHER_USER_1_GM_ID = "zsJsiRrAPesP";
	public static final String OTHER_USER_2_ID = "aVWqtXXrMUaB";
	public static final String OTHER_USER_2_GM_ID = "mKVovFXzLZtS";
	public static final String THIS_USER_GM_ID = "DlWEiPDCOeOA";
	
	public static String[] testGroupIds = new String[2];
	public static StringBuffer testGroupIdsParam = new StringBuffer();
	/**
	 * Hours per day, because TestPost takes its offset in hours; 10 * DAYS is 240 hours.
	 */
	public static final int DAYS = 24;
	public static final int MS_PER_HOUR = 3600000;
	public static final int NOW = 0; // hours from now!
	public static final int INITIAL_POST = -1; // a post, not a comment (indicates initial post, not a reply)
	public static final int CC1 = 0; // comment #1
	public static final int CC2 = 1; // comment #2
	
	// A group that isn't one of our test groups
	public static final String SOME_OTHER_GROUP_ID = "qdXrpCqONTwS";
	public static long startTime;
	/**
	 * Test posts [relative to now]
	 */
	public static TestPost[] testPosts;
	
	/** 
	 * Runs the test
	 */
	public static void main(String[] args) {
		try {
			// Set first: every TestPost time and the running time are measured from it.
			PostDemo.startTime = System.currentTimeMillis();
			
			ServicesContext sc = getDemoContext(args);
			
			HashMap<String, Object> getUserNameArgs = new HashMap<String, Object>();
			JSONObject getUserNameResponse = sc.rpc("user.getName", getUserNameArgs);			
			System.out.println("Asked for user name, result=" + getUserNameResponse);
			
			JSONObject getUserProfileResponse = sc.rpc("user.getProfile", getUserNameArgs);			
			System.out.println("Asked for user profile, result=" + getUserProfileResponse);
			
			Table groupsTable = sc.load("GroupsTable");
			
			String userId = null;
			
			int numTestGroups = 0;
			Collection<Row> rows = groupsTable.getRows();
			int max = 2;
			// Picks groups whose name contains "(DEMO)", at most testGroupIds.length of them. The
			// acting user's id comes from the first group row, whatever its name.
			for (Row row : rows) {
				String groupId = row.getString("Id");
				String groupName = row.getString("Name");
				if (userId == null) {
					userId = row.getString("UserId");
				}
				if (groupName.indexOf("(DEMO)") >= 0) {
					testGroupIds[numTestGroups++] = groupId;
					if (testGroupIdsParam.length() > 0) {
						testGroupIdsParam.append(",");
					}
					testGroupIdsParam.append(groupId);
					System.out.println("Using group: " + groupName + ", id=" + groupId);
					// Stops once the array is full, so a third demo group cannot index past it.
					if (numTestGroups >= testGroupIds.length) {
						break;
					}
				}
			}
			
			Collection<Row> groupMembers;
			Table groupMembersTable = sc.load("GroupMembersTable");
			
			groupMembers = groupMembersTable.getRows();	
			
			// Pre-populate all operations in testPosts
			testPosts = new TestPost[] {	
					
					// INITIAL
					new TestPost("Ignore Me!", 0, NOW - 19 * DAYS),

					// INITIAL
					new TestPost("Hello World!", 0, NOW - 6),

					// Comments to "Hello World!"
					new TestPost("Comment #1 on that", 0, NOW - 5, 1),

					new TestPost("Special post by: Comment #2 on that " + OTHER_USER_1_ID, 0, NOW - 4, 1, null,
							null, null, OTHER_USER_1_ID),
													
					new TestPost("Special post by: Comment #3 on that " + OTHER_USER_2_ID, 0, NOW - 3, 1, null,
							null, null, OTHER_USER_2_ID),
					
					new TestPost("Special post by: Comment #4 on that " + OTHER_USER_2_ID, 0, NOW - 2, 1, null,
								null, null, OTHER_USER_2_ID),
					
					// INITIAL: with an attachment
					new TestPost("File attached", 0, NOW - 2, INITIAL_POST, urlAttach("http://www.dosomething.org/taxonomy/term/5903",
																"Colin Firth",
																"http://www.dosomething.org/files/colin_firth.jpg"),
																null, null, null),
					
					// ***************************
					// In order from oldest to newest
					// ***************************
					new TestPost("10 days ago", 0, NOW - 10 * DAYS),
					
					new TestPost("9 days ago", 1, NOW - 9 * DAYS),

					new TestPost("8 days ago", 0, NOW - 8 * DAYS),
					
					new TestPost("7 days ago", 0, NOW - 7 * DAYS),

					new TestPost("6 days ago", 1, NOW - 6 * DAYS),

					new TestPost("5 days ago", 0, NOW - 5 * DAYS),
					
					new TestPost("4 days ago", 0, NOW - 4 * DAYS),

					new TestPost("3 days ago", 1, NOW - 3 * DAYS),

					new TestPost("2.5 days ago", 1, (int) (NOW - 2.5 * DAYS)),
					
					new TestPost("2 days ago", 0, NOW - 2 * DAYS), 
					
					// Old thread with comments on it (index 17)
					new TestPost("old thread recently commented", 0, NOW - 10 * DAYS),
					
					new TestPost("Special post by: 9 day old comment to old thread " + OTHER_USER_1_ID, 0, NOW - 9 * DAYS,
						17, null, null,
						null, OTHER_USER_1_ID),

					new TestPost("Special post by: 4 day old comment to old thread " + OTHER_USER_1_ID, 0, NOW - 4 * DAYS,
							17, null, null,
							null, OTHER_USER_1_ID),
						
					new TestPost("Special post to " + SOME_OTHER_GROUP_ID, 0, NOW - 4),
					
					// Thread at index 21 and its comment
					new TestPost("Special post by: first " + OTHER_USER_1_ID, 0, NOW - 12 * DAYS, INITIAL_POST, null, THIS_USER_GM_ID,
							null, OTHER_USER_1_ID),
							
							new TestPost("Special post by: first comment " + OTHER_USER_1_ID, 0, NOW - 12 * DAYS, 21, null, null, null, OTHER_USER_1_ID),

					// Thread at index 23 and its comments
					new TestPost("Special post by: second " + OTHER_USER_1_ID, 0, NOW - 12 * DAYS, INITIAL_POST, null, OTHER_USER_2_GM_ID,
							null, OTHER_USER_1_ID),
							
					new TestPost("Special post by: second comment " + OTHER_USER_1_ID, 0, NOW - 12 * DAYS, 23, null, null, null, OTHER_USER_1_ID),

					new TestPost("By me, for post 23", 0, NOW - 12 * DAYS, 23),
								
					new TestPost("By me again, for post 23", 0, NOW - 12 * DAYS, 23),
								
					new TestPost("Special post by: user 2 " + OTHER_USER_2_ID, 0, NOW - 12 * DAYS, 23, null, null, null, OTHER_USER_2_ID),

					// INITIAL: posted later, after the other posts have been checked
					new TestPost("Add a new one here", 0, NOW),
					};
			
			// Every test needs both groups. The TestPost constructors read testGroupIds when the
			// array is built, so with fewer groups some posts hold a null contentId and nothing
			// here runs.
			if (numTestGroups == max) {
				PostTestCases tc = new PostTestCases(sc, userId, groupMembers);
				
				// Posts every entry but the last, in array order. Each thread is posted, and gets
				// its id, before the comments that name it by index (1, 17, 21, 23), so reordering
				// the array breaks those indices. The last entry is held back and posted after the
				// pagination checks.
				for (int i = 0; i < testPosts.length - 1; i++) {
					tc.testPost(testPosts[i]);
				}
								
				tc.loadPostsTable(5);
				
				// Check that we got the correct ones
				tc.verifyThread("Hello World!");
				tc.verifyThread("File attached");
				tc.verifyThread("2.5 days ago");
				tc.verifyThread("3 days ago");
				tc.verifyThread("2 days ago");
				
				// Save the minWhenModified for below
				long minWhenModified = tc.verifyPostCount(9);
				
				System.out.println("Do some like/unlike tests on Hello World!");
				
				// Cool test
				tc.verifyCool("Hello World!", false);
				tc.like("Hello World!", true);
				tc.loadPostsTable();
				tc.verifyCool("Hello World!", true);
				
				// Uncool test
				tc.like("Hello World!", false);
				tc.loadPostsTable();				
				tc.verifyCool("Hello World!", false);
				
				// Just to be 100%, (non-exhaustively) verify that the thread matches
				tc.verifyThread("Hello World!");
				
				System.out.println("Done with like/unlike tests");
				

				// Paginating back
				tc.loadPostsTable(3, minWhenModified);
				tc.verifyThread("4 days ago");
				tc.verifyThread("6 days ago");
				tc.verifyThread("5 days ago");
				
				// Fall back to the previous time if the count was wrong
				long nextMinWhenModified = tc.verifyPostCount(3);
				// MAX_VALUE means the count was wrong, so the previous cursor is reused instead of
				// paging from it.
				if (nextMinWhenModified >= Long.MAX_VALUE) {
					nextMinWhenModified = minWhenModified;
				}
				minWhenModified = nextMinWhenModified;

				tc.loadPostsTable(5, minWhenModified);
				
				tc.verifyThread("old thread recently commented");
				tc.verifyThread("10 days ago");
				tc.verifyThread("9 days ago");
				tc.verifyThread("8 days ago");
				tc.verifyThread("7 days ago");
				
				// Seven is the five threads above plus the two comments on the old thread.
				nextMinWhenModified = tc.verifyPostCount(7);
				if (nextMinWhenModified >= Long.MAX_VALUE) {
					nextMinWhenModified = minWhenModified;
				}

				tc.loadPostsTable(2, nextMinWhenModified);

				tc.verifyThread("Special post by: first " + OTHER_USER_1_ID);
				// Only two threads are loaded, so the second of this pair is expected to be
				// absent.
				tc.verifyThread("Special post by: second " + OTHER_USER_1_ID, false);

				tc.verifyThread("Ignore Me!");
						
				tc.testPost(testPosts[testPosts.length - 1]);
				tc.loadPostsTable(6);
				tc.verifyThread("Add a new one here");
				if (tc.verifyPostCount(10) < Long.MAX_VALUE) {}
				
				tc.testPostToBadGroup();
				
				// Verify basic permissions post
				tc.testPostNoPermission();
				
				// Verify many-field errors
				tc.testEmptyMessage();
				
				tc.testMessageTooLong();
				
				tc.testIncompleteAttachment();
				
				tc.testThreadNotFound();
				
				tc.testThreadCommentMismatch();
				
				tc.testRecipientNotFound();
				
				tc.testRoleNotFound();
				
				tc.testRecipientNotInGroup();
				tc.testRoleNotInGroup();

				tc.testAppIdNotSupported();
				
				// Like/Unlike
				tc.testCoolNoPermission(true);
				tc.testCoolNotFound(true);
				tc.testCoolNoPermission(false);
				tc.testCoolNotFound(false);

				// Delete a post and make sure it's gone
				tc.deletePost("Special post by: Comment #2 on that " + OTHER_USER_1_ID);
				tc.loadPostsTable(5);
				tc.verifyThread("Hello World!"); // just verify the main thread is okay this time
				// One row fewer than the nine counted earlier; the next two deletions bring it to
				// 7 and then 6.
				tc.verifyPostCount(8);
				
				tc.deletePost("Special post by: Comment #3 on that " + OTHER_USER_2_ID);
				tc.loadPostsTable(5);
				tc.verifyThread("Hello World!"); // just verify the main thread is okay this time
				tc.verifyPostCount(7);
				
				tc.deletePost("Special post by: Comment #4 on that " + OTHER_USER_2_ID);
				tc.loadPostsTable(5);
				tc.verifyThread("Hello World!"); // just verify the main thread is okay this time
				tc.verifyPostCount(6);
				
				tc.cleanup();
			} else {
				System.out.println("**** WARNING: Failed to find two groups to test against");
			}
			
			long seconds = ((System.currentTimeMillis() - startTime) / (long)1000);
			System.out.println("Done, running time " + seconds + " seconds");
		} catch (Exception e) {
			// Any failure, including a JSON or parse error inside a check, ends the whole run
			// here.
			Logger.getLogger("global").log(Level.SEVERE, "Error in posts test, set -l FINEST for RPC details", e);
		}
	}
}
