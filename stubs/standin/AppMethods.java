// Stand-in for the services RPC server: what the app's database sync calls (misc.noOp,
// db.mobileUpdateGuidance, db.loadMultiple, misc.mobileRequest and the methods the app queues:
// EventsTable.changeEvent and deleteEvent, EventUsersTable.changeParticipantStatus,
// TabsTable.autoTabs), the app's other tables, the sign-in page /loginAction.do, which sets the
// id cookie, and /logoutAction.do, which clears it. What changed since a time is found by
// comparing each table with what was seen of it before for that caller: a row new or different is
// stamped with the time it is seen so, a row gone with the time it is seen gone (its tombstone).
package standin;

import standin.ServicesStandIn.Event;
import standin.ServicesStandIn.Fault;
import standin.ServicesStandIn.Group;
import standin.ServicesStandIn.Member;
import standin.ServicesStandIn.TableSource;
import standin.ServicesStandIn.User;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

class AppMethods {

	static final String QUEUED = "com.airena.clique.services.db.";

	/** A row as last seen by one caller: when it changed, and when it went (null while there). */
	static class Seen {
		String row;
		long changed;
		Long deleted;
	}

	/** A tab of a group's calendar; ExtraAttr holds its type, the groups it shows and its colour. */
	static class Tab {
		String id, groupId, name, extraAttr;
	}

	private final ServicesStandIn s;
	private final Map<String, Map<String, Seen>> seen = new LinkedHashMap<String, Map<String, Seen>>(); // "userId/table" -> row id -> row
	private final Map<String, Long> firstLoad = new HashMap<String, Long>(); // user id -> asOf of its first db.loadMultiple
	private final List<Tab> tabs = new ArrayList<Tab>();
	private final Map<String, Integer> zones = new LinkedHashMap<String, Integer>(); // Olson id -> UserTimeZoneId
	private long lastStamp;

	private AppMethods(ServicesStandIn s) {
		this.s = s;
		zone(TimeZone.getDefault().getID()); // the users' zone (1): this machine's
		for (String id : TimeZone.getAvailableIDs()) {
			zone(id);
		}
	}

	/** The number of a time zone, given on first use. */
	private int zone(String olsonId) {
		return zones.computeIfAbsent(olsonId, k -> zones.size() + 1);
	}

	static void register(ServicesStandIn s) {
		AppMethods a = new AppMethods(s);
		s.server.createContext("/loginAction.do", a::login);
		s.server.createContext("/logoutAction.do", a::logout);
		s.methods.put("misc.noOp", (me, p) -> null);
		s.methods.put("misc.mobileRequest", (me, p) -> {
			s.requests.add(p);
			return null;
		});
		s.methods.put("db.mobileUpdateGuidance", a::guidance);
		s.methods.put("db.loadMultiple", a::loadMultiple);
		s.methods.put(QUEUED + "EventsTable.changeEvent", a::changeEvent);
		// with startDay only that occurrence goes; without, the occurrences edited alone go with the event
		s.methods.put(QUEUED + "EventsTable.deleteEvent", (me, p) -> {
			Event e = a.event(me, p.getString("id"));
			if (!p.has("startDay")) {
				s.events.remove(e.id);
				s.events.values().removeIf(o -> e.id.equals(o.rParentId));
			} else {
				except(e, p.getInt("startDay"));
			}
			return null;
		});
		s.methods.put(QUEUED + "EventUsersTable.changeParticipantStatus", (me, p) -> {
			a.setStatus(a.event(me, p.getString("EventId")), p.getString("UserId"), p.getInt("PStat"));
			return null;
		});
		s.methods.put(QUEUED + "TabsTable.autoTabs", a::autoTabs);

		s.tables.put("UsersTable", (me, p) -> ServicesStandIn.table(new String[] {"Id", "String", "FirstName", "String",
				"LastName", "String", "PersonalGroupId", "String", "Preferences", "Integer", "UserTimeZoneId", "Integer"},
				Collections.singletonList(new Object[] {me.id, me.first, me.last, me.personalGroupId, 0, 1})));
		// an event's occurrences are left to the app (no OccurrenceDays); one without a zone is in the user's (0)
		s.tables.put("EventsTable", (me, p) -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			for (Event e : a.visible(me)) {
				Member m = s.memberOf(s.groups.get(e.groupId), me);
				int status = (m != null && e.participants.contains(m.id)) ? e.pstatus.getOrDefault(m.id, 1) : 0;
				int zone = (e.tzid == null) ? 0 : a.zone(e.tzid);
				rows.add(new Object[] {e.id, e.groupId, e.startDay, e.endDay, e.rType, e.rInterval, e.rInstance, e.rDayOfWeekMask,
						e.deleteExceptions, e.rUntil, e.rParentId, e.start, e.endDelta, null, null, 0, e.subject, status, e.isPrivate,
						e.tagIds == null ? null : "tagIds;" + e.tagIds + ";", zone, zone, e.uid, e.authorId, e.location, e.address,
						e.note, e.remOne, e.remTwo, 0, 0, 0, 0, e.isRSVP == 1 ? 7 : 0});
			}
			return ServicesStandIn.table(new String[] {"Id", "String", "GroupId", "String", "StartDay", "Integer",
					"EndDay", "Integer", "RType", "Integer", "RInterval", "Integer", "RInstance", "Integer",
					"RDayOfWeekMask", "Integer", "DeleteExceptions", "String", "RUntilDay", "Integer", "RParentId", "String",
					"Start", "Integer", "EndDelta", "Integer", "TimeZoneRef", "Integer", "OccurrenceDays", "String",
					"Flags", "Integer", "Subject", "String", "UserPStatus", "Integer", "IsPrivate", "Integer",
					"ExtraAttr", "String", "TimeZone", "Integer", "EventTimeZone", "Integer", "UniqueId", "String",
					"AuthorId", "String", "Location", "String", "Address", "String", "Note", "String", "RemOne", "Integer",
					"RemTwo", "Integer", "RemHourly", "Integer", "RemDaily", "Integer", "RemWeekly", "Integer",
					"RemMonthly", "Integer", "DefaultPStatus", "Integer"}, rows);
		});
		s.tables.put("EventUsersTable", (me, p) -> CalendarMethods.eventUsersTable(s, a.visible(me)));
		// each share of an event the caller sees: into a group (ShareMode 1) or out of it (0)
		s.tables.put("EventSharesTable", (me, p) -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			for (Event e : a.visible(me)) {
				for (Map.Entry<String, Integer> sh : e.shares.entrySet()) {
					User author = s.users.get(e.authorId);
					rows.add(new Object[] {e.id + "-" + sh.getKey(), e.id, sh.getKey(), sh.getValue(), s.groups.get(e.groupId).name,
							e.authorId, author == null ? null : author.first + " " + author.last, 0, e.shareRemOne.getOrDefault(sh.getKey(), 0), 0, 0, 0, 0, 0});
				}
			}
			return ServicesStandIn.table(new String[] {"Id", "String", "PublishedEventId", "String", "SubscribingGroupId", "String",
					"ShareMode", "Integer", "PublishingGroupName", "String", "AuthorId", "String",
					"PublishingUserName", "String", "DefaultParticipantStatus", "Integer", "RemOne", "Integer",
					"RemTwo", "Integer", "RemHourly", "Integer", "RemDaily", "Integer", "RemWeekly", "Integer",
					"RemMonthly", "Integer"}, rows);
		});
		// the zones one may pick (Java's); TZRuleHash 0 is no hash
		s.tables.put("UserTimeZonesTable", (me, p) -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			for (Map.Entry<String, Integer> z : a.zones.entrySet()) {
				rows.add(new Object[] {"tz" + z.getValue(), z.getValue(), TimeZone.getTimeZone(z.getKey()).getDisplayName(), z.getKey(), null, 0});
			}
			return ServicesStandIn.table(new String[] {"Id", "String", "UserTimeZoneId", "Integer", "DisplayName", "String",
					"OlsonTimeZoneId", "String", "VTimeZone", "String", "TZRuleHash", "Integer"}, rows);
		});
		// the tags of the caller's groups
		s.tables.put("TagNamesTable", (me, p) -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			for (String[] t : s.tags) {
				if (s.groupsOf(me).contains(s.groups.get(t[1]))) {
					rows.add(t);
				}
			}
			return ServicesStandIn.table(new String[] {"Id", "String", "GroupId", "String", "Name", "String"}, rows);
		});
		s.tables.put("TabsTable", (me, p) -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			for (Tab t : a.tabs) {
				if (s.groupsOf(me).contains(s.groups.get(t.groupId))) {
					rows.add(new Object[] {t.id, t.groupId, t.name, 0, t.extraAttr});
				}
			}
			return ServicesStandIn.table(new String[] {"Id", "String", "GroupId", "String", "Name", "String",
					"Flags", "Integer", "ExtraAttr", "String"}, rows);
		});
		// the stand-in keeps none of these (or the app does not read them): unless served elsewhere, empty
		for (String[] t : new String[][] {
				{"GroupRolesTable", "Id", "String", "GroupId", "String", "RoleType", "Integer", "Name", "String"},
				{"GroupMemberRolesTable", "Id", "String", "RoleId", "String", "MemberId", "String"},
				{"SharesTable", "Id", "String", "PublishingGroupId", "String", "SubscribingGroupId", "String",
					"ContentType", "Integer", "ContentId", "String", "PublicItemId", "String", "UserId", "String"},
				{"MobileNumbersTable", "Id", "String"},
				{"EmailAddresssTable", "Id", "String"},
				{"PublicItemsTable", "Id", "String", "GroupId", "String", "AppId", "Integer", "ContentId", "String",
					"Title", "String"},
				{"ListItemsTable", "Id", "String"},
				{"ItemTagsTable", "Id", "String"}}) {
			String[] columns = Arrays.copyOfRange(t, 1, t.length);
			s.tables.putIfAbsent(t[0], (me, p) -> ServicesStandIn.table(columns, new ArrayList<Object[]>()));
		}
	}

	/** The time now, later than every earlier stamp, so each load's asOf follows all it was sent. */
	private long stamp() {
		return lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
	}

	/**
	 * One table for the caller, compared with what was seen of it before: rows new or changed are
	 * stamped now, rows gone are stamped gone now.
	 */
	private JSONObject load(User me, JSONObject entry, long now) throws Fault, JSONException {
		String name = entry.getString("table");
		TableSource source = s.tables.get(name);
		if (source == null) {
			throw new Fault(ServicesStandIn.PARAMETER_ERROR, "No such table: " + name);
		}
		JSONObject table = source.load(me, entry);
		Map<String, Seen> rows = seen.computeIfAbsent(me.id + "/" + name, k -> new LinkedHashMap<String, Seen>());
		Set<String> ids = new HashSet<String>();
		JSONArray data = table.getJSONArray("rows");
		for (int i = 0; i < data.length(); i++) {
			String id = data.getJSONArray(i).getString(0), row = data.getJSONArray(i).toString();
			Seen r = rows.get(id);
			ids.add(id);
			if (r == null || r.deleted != null || !r.row.equals(row)) {
				r = new Seen();
				r.row = row;
				r.changed = now;
				rows.put(id, r);
			}
		}
		for (Map.Entry<String, Seen> r : rows.entrySet()) {
			if (r.getValue().deleted == null && !ids.contains(r.getKey())) {
				r.getValue().deleted = r.getValue().changed = now;
			}
		}
		return table;
	}

	/**
	 * Every table asked for, with one fresh asOf and a WhenDeleted column: all its rows, or with
	 * changesSince only the rows changed since (and with includeDeleted the rows gone since).
	 */
	private Object loadMultiple(User me, JSONObject p) throws Fault, JSONException {
		long asOf = stamp();
		firstLoad.putIfAbsent(me.id, asOf);
		JSONObject result = new JSONObject();
		JSONArray tables = p.getJSONArray("tables");
		for (int i = 0; i < tables.length(); i++) {
			JSONObject table = load(me, tables.getJSONObject(i), asOf);
			String name = tables.getJSONObject(i).getString("table");
			JSONArray rows = new JSONArray();
			if (!p.has("changesSince")) {
				for (int j = 0; j < table.getJSONArray("rows").length(); j++) {
					rows.put(table.getJSONArray("rows").getJSONArray(j).put(JSONObject.NULL));
				}
			} else {
				for (Seen r : seen.get(me.id + "/" + name).values()) {
					if (r.changed > p.getLong("changesSince") && (r.deleted == null || p.optBoolean("includeDeleted"))) {
						rows.put(new JSONArray(r.row).put(r.deleted == null ? JSONObject.NULL : r.deleted));
					}
				}
			}
			table.getJSONArray("columnNames").put("WhenDeleted");
			table.getJSONArray("columnTypes").put("Long");
			result.put(name, table.put("rows", rows).put("asOf", asOf));
		}
		return result;
	}

	/**
	 * fullReload when no db.loadMultiple of this stand-in covers changesSince; changes "NONE" when
	 * no table the caller loaded has changed since; and the next of the stand-in's messages, if
	 * any. An error report (errorMsg) is only logged.
	 */
	private Object guidance(User me, JSONObject p) throws Fault, JSONException {
		if (p.has("errorMsg")) {
			System.err.println("App error report: " + p.getString("errorMsg"));
			return null;
		}
		long since = p.getLong("changesSince"), now = stamp();
		boolean changed = false;
		for (String key : new ArrayList<String>(seen.keySet())) {
			if (key.startsWith(me.id + "/")) {
				load(me, new JSONObject().put("table", key.substring(me.id.length() + 1)), now);
				for (Seen r : seen.get(key).values()) {
					changed |= r.changed > since;
				}
			}
		}
		Long first = firstLoad.get(me.id);
		JSONObject result = new JSONObject().put("fullReload", first == null || since < first)
				.put("changes", changed ? "SOME" : "NONE");
		if (!s.messages.isEmpty()) {
			JSONObject message = s.messages.remove(0);
			for (Iterator<String> keys = message.keys(); keys.hasNext();) {
				String key = keys.next();
				result.put(key, message.get(key));
			}
		}
		return result;
	}

	/** The events of the caller's groups and those shared into one of them. */
	private List<Event> visible(User me) {
		List<Event> list = new ArrayList<Event>();
		List<Group> groups = s.groupsOf(me);
		for (Event e : s.events.values()) {
			boolean shared = false;
			for (Map.Entry<String, Integer> sh : e.shares.entrySet()) {
				shared |= sh.getValue() != 0 && groups.contains(s.groups.get(sh.getKey()));
			}
			if (shared || groups.contains(s.groups.get(e.groupId))) {
				list.add(e);
			}
		}
		return list;
	}

	/** The event, if the caller sees it. */
	private Event event(User me, String id) throws Fault {
		Event e = s.events.get(id);
		if (e == null) {
			throw new Fault(ServicesStandIn.DATA_ITEM_DOES_NOT_EXIST, "No such event: " + id);
		}
		if (!visible(me).contains(e)) {
			s.group(me, e.groupId);
		}
		return e;
	}

	/** The member of e's group that is user userId takes status, and is a participant. */
	private void setStatus(Event e, String userId, int status) throws Fault {
		User u = s.users.get(userId);
		Member m = (u == null) ? null : s.memberOf(s.groups.get(e.groupId), u);
		if (m == null) {
			throw new Fault(ServicesStandIn.DATA_ITEM_DOES_NOT_EXIST, "No such member: " + userId);
		}
		if (!e.participants.contains(m.id)) {
			e.participants.add(m.id);
		}
		e.pstatus.put(m.id, status);
	}

	/** The occurrence of e on day is no longer listed: its date joins e's delete exceptions. */
	private static void except(Event e, int day) {
		String date = LocalDate.ofEpochDay(day).toString();
		e.deleteExceptions = (e.deleteExceptions == null) ? date : e.deleteExceptions + "/" + date;
	}

	/**
	 * A temporary id ("t-...") makes a new event in primaryGroupId, and so does isOccurrence: the
	 * occurrence of event id on origStartDay, edited alone, becomes an event of its own (RType -2,
	 * until its day) linked to the series, which no longer lists that day. The fields given replace the
	 * event's; each participant (user id, outsiders aside) takes its pstatus__<id> (none: 1); the
	 * event is shared into sharedGroupIds and taken out of unsharedGroupIds.
	 */
	private Object changeEvent(User me, JSONObject p) throws Fault, JSONException {
		String id = p.getString("id");
		Event series = (p.optInt("isOccurrence") == 1) ? event(me, id) : null;
		Event e = id.startsWith("t-") || series != null ? CalendarMethods.newEvent(s, s.group(me, p.getString("primaryGroupId")), me) : event(me, id);
		if (series != null) {
			except(series, p.getInt("origStartDay"));
			e.rParentId = series.id;
		}
		e.subject = p.optString("subject", e.subject);
		e.location = p.optString("location", e.location);
		e.address = p.optString("address", e.address);
		e.note = p.optString("note", e.note);
		if (p.has("startDay")) {
			boolean allDay = "1".equals(p.optString("allDay"));
			e.startDay = p.getInt("startDay");
			e.start = allDay ? null : Integer.valueOf(p.getInt("theStart"));
			e.endDelta = allDay ? null : Integer.valueOf(p.getInt("endDelta"));
			e.endDay = p.has("endDay") ? p.getInt("endDay") : allDay ? e.startDay : e.startDay + (e.start + e.endDelta) / 1440;
			// the rest: the repeat rule and privacy come only when changed; tags always (none: no tags)
			if (e.rParentId != null) {
				e.rType = -2;
				e.rUntil = e.startDay;
			} else if (p.has("rType")) {
				e.rType = p.getInt("rType");
				e.rInterval = p.getInt("rInterval");
				e.rInstance = p.getInt("rInstance");
				e.rDayOfWeekMask = p.getInt("rDayOfWeekMask");
				e.rUntil = p.has("rUntil") ? Integer.valueOf(p.getInt("rUntil")) : null;
			}
			e.tagIds = p.has("tagIds") ? p.getString("tagIds") : null;
			e.isPrivate = p.optInt("isPrivate", e.isPrivate);
			e.isRSVP = p.optInt("isRSVP", e.isRSVP);
			e.remOne = p.optInt(e.groupId + "__remOne", e.remOne);
			e.remTwo = p.optInt(e.groupId + "__remTwo", e.remTwo);
			for (Map.Entry<String, Integer> z : zones.entrySet()) {
				if (z.getValue() == p.optInt("eventTimeZoneId", -1)) {
					e.tzid = z.getKey();
				}
			}
		}
		// shared into these groups, taken out of those; a share's reminder is keyed by its group, as the event's
		for (String g : p.optString("sharedGroupIds").split(",")) {
			if (!g.isEmpty()) {
				e.shares.put(s.group(me, g).id, 1);
			}
		}
		for (String g : p.optString("unsharedGroupIds").split(",")) {
			if (!g.isEmpty()) {
				e.shares.put(s.group(me, g).id, 0);
			}
		}
		for (String g : e.shares.keySet()) {
			e.shareRemOne.put(g, p.optInt(g + "__remOne", e.shareRemOne.getOrDefault(g, 0)));
		}
		if (p.has("participants")) {
			for (String userId : p.getString("participants").split(",")) {
				if (!p.has("isOutsider__" + userId)) {
					setStatus(e, userId, p.optInt("pstatus__" + userId, 1));
				}
			}
		}
		return new JSONObject().put("id", e.id);
	}

	/** A source tab in groupId for each source group that has none there yet, in that group's colour. */
	private Object autoTabs(User me, JSONObject p) throws Fault, JSONException {
		Group g = s.group(me, p.getString("groupId"));
		for (String source : ServicesStandIn.strings(p.getJSONArray("sourceGroupIds"))) {
			String attr = "tabType;5;showGroupIds;" + source + ";";
			boolean have = false;
			for (Tab t : tabs) {
				have |= t.groupId.equals(g.id) && t.extraAttr.startsWith(attr);
			}
			if (!have) {
				Tab t = new Tab();
				t.id = s.newId("tab");
				t.groupId = g.id;
				t.name = s.groups.containsKey(source) ? s.groups.get(source).name : "";
				t.extraAttr = attr + "sourceColor;" + GroupMethods.color(source) + ";ordering;" + tabs.size() + ";";
				tabs.add(t);
			}
		}
		return null;
	}

	/**
	 * Signs in the user whose email is name, whatever the password: the id cookie, then on to ref
	 * (none: "/"). An unknown name goes to the login page.
	 */
	private void login(HttpExchange ex) throws IOException {
		Map<String, String> q = ServicesStandIn.query(ex);
		String to = "/Mobile/Login.jsp";
		for (User u : s.users.values()) {
			if (q.getOrDefault("name", "").equalsIgnoreCase(u.email)) {
				ex.getResponseHeaders().add("Set-Cookie", "id=" + u.id + "; Path=/");
				to = q.getOrDefault("ref", "/");
			}
		}
		redirect(ex, to);
	}

	/** The sign-out the app loads (SelreRoWebView.getLogoutUrl): clears the id cookie, then on to ref. */
	private void logout(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().add("Set-Cookie", "id=; Path=/; Max-Age=0");
		redirect(ex, ServicesStandIn.query(ex).getOrDefault("ref", "/"));
	}

	private static void redirect(HttpExchange ex, String to) throws IOException {
		ex.getResponseHeaders().set("Location", to);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}
}
