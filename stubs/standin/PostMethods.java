// Stand-in for the services RPC server: the posts.* methods, user.getProfile and the PostsTable
// table, over posts kept here, with the rules the server applies to them (the errors of the
// client's Post.PostErrorCodes). It also holds the demo account that PostDemo names by fixed ids:
// a group of other people that the caller is not in (with a member and a role), and the
// memberships of the caller's first "(DEMO)" group (the caller's and two other users').
package standin;

import standin.ServicesStandIn.Event;
import standin.ServicesStandIn.Fault;
import standin.ServicesStandIn.Group;
import standin.ServicesStandIn.Member;
import standin.ServicesStandIn.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PostMethods {

	// error codes of the client's Rpc.ErrorCodes and Post.PostErrorCodes
	static final int NO_PERMISSION = 6, RECIPIENT_NOT_FOUND = 100, RECIPIENT_NOT_IN_GROUP = 101, NO_MESSAGE = 102,
			MISSING_ATTACHMENT_TYPE = 103, MISSING_ATTACHMENT_REF = 104, THREAD_NOT_FOUND = 105,
			THREAD_COMMENT_MISMATCH = 106, NOT_FOUND = 107, MESSAGE_TOO_LONG = 108, ROLE_NOT_FOUND = 109,
			ROLE_NOT_IN_GROUP = 110, APP_ID_NOT_SUPPORTED = 111, ATTACHMENT_TYPE_NOT_SUPPORTED = 112;
	static final int MAX_POST_LENGTH = 3000, MAX_ATTACHMENT_TYPE = 8, DEFAULT_COUNT = 20;

	// the demo account's ids, as PostDemo names them
	static final String OTHER_USER_1 = "GgHkkERSRXIM", OTHER_USER_1_GM = "zsJsiRrAPesP", OTHER_USER_2 = "aVWqtXXrMUaB",
			OTHER_USER_2_GM = "mKVovFXzLZtS", THIS_USER_GM = "DlWEiPDCOeOA", OTHER_GROUP = "qdXrpCqONTwS",
			OTHER_GROUP_MEMBER = "pLMyxHphSQrM", OTHER_GROUP_ROLE = "hjJZRFoXHwOJ";

	static class Post {
		String id, groupId, threadId, authorId, message, attachments, recipientIds, roleIds; // ids csv, "" for none
		long created; // ms
		final Set<String> likedBy = new LinkedHashSet<String>();
	}

	final ServicesStandIn s;
	final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	final Map<String, String> roles = new HashMap<String, String>(); // role id -> group id

	PostMethods(ServicesStandIn s) {
		this.s = s;
	}

	static void register(ServicesStandIn s) {
		PostMethods pm = new PostMethods(s);
		s.methods.put("posts.post", pm::post);
		s.methods.put("posts.delete", (me, p) -> {
			Post post = pm.find(p.getString("id"));
			// a thread goes with its comments
			pm.posts.values().removeIf(x -> x == post || post.id.equals(x.threadId));
			return null;
		});
		s.methods.put("posts.cool", (me, p) -> {
			pm.member(me, p.getString("id")).likedBy.add(me.id);
			return null;
		});
		s.methods.put("posts.uncool", (me, p) -> {
			pm.member(me, p.getString("id")).likedBy.remove(me.id);
			return null;
		});
		s.methods.put("user.getProfile", (me, p) -> new JSONObject().put("id", me.id).put("first", me.first)
				.put("last", me.last).put("email", me.email).put("personalGroupId", me.personalGroupId));
		s.tables.put("PostsTable", pm::load);

		Group other = new Group();
		other.id = OTHER_GROUP;
		other.name = "Neighbours";
		other.useType = 1;
		s.groups.put(other.id, other);
		pm.addMember(OTHER_GROUP_MEMBER, other, OTHER_USER_2, "Robin Diaz");
		pm.roles.put(OTHER_GROUP_ROLE, other.id);
	}

	void addMember(String id, Group g, String userId, String name) {
		Member m = new Member();
		m.id = id;
		m.groupId = g.id;
		m.userId = userId;
		m.name = name;
		m.email = name.substring(0, name.indexOf(' ')).toLowerCase() + "@devhost.example";
		s.members.put(m.id, m);
	}

	Post find(String id) throws Fault {
		Post post = posts.get(id);
		if (post == null) {
			throw new Fault(NOT_FOUND, "No such post: " + id);
		}
		return post;
	}

	/** The post of that id, if me is a member of its group. */
	Post member(User me, String id) throws Fault {
		Post post = find(id);
		Group g = s.groups.get(post.groupId);
		if (g == null || s.memberOf(g, me) == null) {
			throw new Fault(NO_PERMISSION, "Not in the group of post " + id);
		}
		return post;
	}

	/**
	 * The demo account's memberships of the caller's first "(DEMO)" group (the caller's and two
	 * other users'), which PostDemo names by fixed ids. The group takes them at the caller's first
	 * post, so that the other demos see it as CreateDemoGroups left it.
	 */
	void joinDemoAccount(User me) {
		for (Group g : s.groupsOf(me)) {
			if (!s.members.containsKey(THIS_USER_GM) && g.name.contains("(DEMO)")) {
				Member mine = s.members.remove(s.memberOf(g, me).id);
				for (Event e : s.events.values()) {
					e.participants.replaceAll(id -> id.equals(mine.id) ? THIS_USER_GM : id);
				}
				mine.id = THIS_USER_GM;
				s.members.put(mine.id, mine);
				addMember(OTHER_USER_1_GM, g, OTHER_USER_1, "Alex Kim");
				addMember(OTHER_USER_2_GM, g, OTHER_USER_2, "Robin Diaz");
			}
		}
	}

	Object post(User me, JSONObject p) throws Fault, JSONException {
		joinDemoAccount(me);
		if (p.optInt("appId", 0) != 0) {
			throw new Fault(APP_ID_NOT_SUPPORTED, "appId " + p.get("appId"));
		}
		String groupId = p.getString("contentId");
		Group g = s.groups.get(groupId);
		if (g == null) {
			throw new Fault(ServicesStandIn.GROUP_DOES_NOT_EXIST, "No such group: " + groupId);
		}
		if (s.memberOf(g, me) == null) {
			throw new Fault(NO_PERMISSION, "Not in group " + groupId);
		}
		String message = p.optString("message");
		if (message.isEmpty()) {
			throw new Fault(NO_MESSAGE, "No message");
		}
		if (message.length() > MAX_POST_LENGTH) {
			throw new Fault(MESSAGE_TOO_LONG, "Message longer than " + MAX_POST_LENGTH);
		}
		JSONArray attachments = p.optJSONArray("attachments");
		for (int i = 0; attachments != null && i < attachments.length(); i++) {
			JSONObject a = attachments.getJSONObject(i);
			if (!a.has("type")) {
				throw new Fault(MISSING_ATTACHMENT_TYPE, "Attachment without type");
			}
			if (a.getInt("type") < 0 || a.getInt("type") > MAX_ATTACHMENT_TYPE) {
				throw new Fault(ATTACHMENT_TYPE_NOT_SUPPORTED, "Attachment type " + a.get("type"));
			}
			if (!a.has("ref")) {
				throw new Fault(MISSING_ATTACHMENT_REF, "Attachment without ref");
			}
		}
		String threadId = p.optString("threadId", null);
		if (threadId != null) {
			Post thread = posts.get(threadId);
			if (thread == null) {
				throw new Fault(THREAD_NOT_FOUND, "No such thread: " + threadId);
			}
			if (!thread.groupId.equals(groupId)) {
				throw new Fault(THREAD_COMMENT_MISMATCH, "Thread " + threadId + " is not in " + groupId);
			}
		}
		String recipientIds = p.optString("recipientIds"), roleIds = p.optString("recipientRoleIds");
		for (String id : ids(recipientIds)) {
			Member m = s.members.get(id);
			if (m == null) {
				throw new Fault(RECIPIENT_NOT_FOUND, "No such member: " + id);
			}
			if (!m.groupId.equals(groupId)) {
				throw new Fault(RECIPIENT_NOT_IN_GROUP, "Member " + id + " is not in " + groupId);
			}
		}
		for (String id : ids(roleIds)) {
			if (!roles.containsKey(id)) {
				throw new Fault(ROLE_NOT_FOUND, "No such role: " + id);
			}
			if (!roles.get(id).equals(groupId)) {
				throw new Fault(ROLE_NOT_IN_GROUP, "Role " + id + " is not in " + groupId);
			}
		}
		Post post = new Post();
		post.id = s.newId("p");
		post.groupId = groupId;
		post.threadId = threadId;
		post.authorId = me.id;
		post.message = message;
		post.attachments = (attachments == null) ? null : attachments.toString();
		post.recipientIds = recipientIds;
		post.roleIds = roleIds;
		post.created = p.optLong("created", System.currentTimeMillis());
		// the server's test conventions: "Special post by: ... <userId>" is authored by that user,
		// "Special post to <groupId>" lands in that group
		String last = message.substring(message.lastIndexOf(' ') + 1);
		if (message.startsWith("Special post by: ")) {
			post.authorId = last;
		} else if (message.startsWith("Special post to ")) {
			post.groupId = last;
		}
		posts.put(post.id, post);
		return new JSONObject().put("id", post.id);
	}

	static List<String> ids(String csv) {
		return csv.isEmpty() ? new ArrayList<String>() : Arrays.asList(csv.split(","));
	}

	/**
	 * The newest c threads of the groups in cIds whose WhenModified (s) is before e, each followed by
	 * its comments. A thread's WhenModified is its WhenCreated, and a comment carries its thread's.
	 */
	JSONObject load(User me, JSONObject p) throws Fault, JSONException {
		List<String> groupIds = ids(p.getString("cIds"));
		for (String id : groupIds) {
			s.group(me, id);
		}
		long before = p.optLong("e", Long.MAX_VALUE);
		List<Post> threads = new ArrayList<Post>();
		for (Post t : posts.values()) {
			if (t.threadId == null && groupIds.contains(t.groupId) && t.created / 1000 < before && sees(me, t)) {
				threads.add(t);
			}
		}
		threads.sort((a, b) -> Long.compare(b.created, a.created));
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Post t : threads.subList(0, Math.min(p.optInt("c", DEFAULT_COUNT), threads.size()))) {
			for (Post x : posts.values()) {
				if (x == t || t.id.equals(x.threadId)) {
					rows.add(new Object[] {x.id, x.threadId, x.message, x.attachments, x.authorId, x.created / 1000,
							t.created / 1000, extraAttr(x)});
				}
			}
		}
		return ServicesStandIn.table(new String[] {"Id", "String", "ThreadId", "String", "Message", "String",
				"Attachments", "String", "AuthorId", "String", "WhenCreated", "Long", "WhenModified", "Long",
				"ExtraAttr", "String"}, rows);
	}

	/** A thread with recipients is seen by its author and by the users of its recipient members. */
	boolean sees(User me, Post t) {
		if (t.recipientIds.isEmpty() && t.roleIds.isEmpty() || me.id.equals(t.authorId)) {
			return true;
		}
		for (String id : ids(t.recipientIds)) {
			Member m = s.members.get(id);
			if (m != null && me.id.equals(m.userId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * "k;v;k;v;": g recipient member ids, r role ids, n each commenter other than the author, t the
	 * time (ms) of their first comment, parallel to n, i the users who cooled it; null if none.
	 */
	String extraAttr(Post post) {
		Map<String, Long> first = new LinkedHashMap<String, Long>();
		for (Post c : posts.values()) {
			if (post.id.equals(c.threadId) && !c.authorId.equals(post.authorId)) {
				first.merge(c.authorId, c.created, Math::min);
			}
		}
		List<String> times = new ArrayList<String>();
		for (Long t : first.values()) {
			times.add(t.toString());
		}
		StringBuilder b = new StringBuilder();
		String[] attrs = {"g", post.recipientIds, "r", post.roleIds, "n", String.join(",", first.keySet()),
				"t", String.join(",", times), "i", String.join(",", post.likedBy)};
		for (int i = 0; i < attrs.length; i += 2) {
			if (attrs[i + 1] != null && !attrs[i + 1].isEmpty()) {
				b.append(attrs[i]).append(';').append(attrs[i + 1]).append(';');
			}
		}
		return (b.length() == 0) ? null : b.toString();
	}
}
