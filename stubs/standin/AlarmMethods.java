// Stand-in for the services RPC server: the app's AlarmsTable, the reminders due for the caller's
// events and for the shares of events into the caller's groups. NextAlarm (seconds) is the event's
// (or share's) reminder before its first start, in the event's zone (none: the users', this
// machine's); an all-day event is reminded at 9:00, as the app does.
package standin;

import standin.ServicesStandIn.Event;
import standin.ServicesStandIn.Group;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AlarmMethods {

	static final int HANDLER_REMINDER = 1; // the app's CalAlarmService.ALARM_HANDLER_REMINDER
	static final int HANDLER_EVENT_SHARE_REMINDER = 3; // its ALARM_HANDLER_EVENT_SHARE_REMINDER

	static void register(ServicesStandIn s) {
		s.tables.put("AlarmsTable", (me, p) -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			List<Group> mine = s.groupsOf(me);
			for (Event e : s.events.values()) {
				int minute = (e.start == null) ? 540 : e.start;
				long start = LocalDate.ofEpochDay(e.startDay).atTime(minute / 60, minute % 60)
						.atZone(e.tzid == null ? ZoneId.systemDefault() : ZoneId.of(e.tzid)).toEpochSecond();
				if (e.remOne > 0 && mine.contains(s.groups.get(e.groupId))) {
					rows.add(new Object[] {"a-" + e.id, start - 60 * (e.remOne == 1 ? 0 : e.remOne), HANDLER_REMINDER, e.id, null});
				}
				for (Map.Entry<String, Integer> r : e.shareRemOne.entrySet()) {
					String share = e.id + "-" + r.getKey(); // its EventSharesTable row
					if (r.getValue() > 0 && e.shares.get(r.getKey()) != 0 && mine.contains(s.groups.get(r.getKey()))) {
						rows.add(new Object[] {"a-" + share, start - 60 * (r.getValue() == 1 ? 0 : r.getValue()), HANDLER_EVENT_SHARE_REMINDER, share, null});
					}
				}
			}
			return ServicesStandIn.table(new String[] {"Id", "String", "NextAlarm", "Long", "Handler", "Integer",
					"DataId", "String", "LastSuccess", "Long"}, rows);
		});
	}
}
