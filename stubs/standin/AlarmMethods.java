// Stand-in for the services RPC server: the app's AlarmsTable, the reminders due for the caller's
// events. NextAlarm (seconds) is the event's reminder before its first start, in the event's zone
// (none: the users', this machine's); an all-day event is reminded at 9:00, as the app does.
package standin;

import standin.ServicesStandIn.Event;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

class AlarmMethods {

	static final int HANDLER_REMINDER = 1; // the app's CalAlarmService.ALARM_HANDLER_REMINDER

	static void register(ServicesStandIn s) {
		s.tables.put("AlarmsTable", (me, p) -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			for (Event e : CalendarMethods.eventsOf(s, s.groupsOf(me))) {
				if (e.remOne > 0) {
					int minute = (e.start == null) ? 540 : e.start;
					long start = LocalDate.ofEpochDay(e.startDay).atTime(minute / 60, minute % 60)
							.atZone(e.tzid == null ? ZoneId.systemDefault() : ZoneId.of(e.tzid)).toEpochSecond();
					rows.add(new Object[] {"a-" + e.id, start - 60 * (e.remOne == 1 ? 0 : e.remOne), HANDLER_REMINDER, e.id, null});
				}
			}
			return ServicesStandIn.table(new String[] {"Id", "String", "NextAlarm", "Long", "Handler", "Integer",
					"DataId", "String", "LastSuccess", "Long"}, rows);
		});
	}
}
