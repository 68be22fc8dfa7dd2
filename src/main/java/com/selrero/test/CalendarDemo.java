package com.selrero.test;

import com.selrero.lib.ServicesContext;
import com.selrero.lib.db.Row;
import com.selrero.lib.db.Table;
import com.selrero.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CalendarDemo extends DemoCommon {

    /**
     * Both UIDs appear in the iCalendar text and are used as keys into the event.add result, so
     * each must match its UID line exactly.
     */
    private static String aprilFoolsEventUID = "Xjkj897823JH-22tdcg5666-devtest@devhost.example";
    private static String eventToDeleteUID = "lkDFDG8988DFF-avdasdfasdf-devtest@devhost.example";

    /**
     * Lines that begin with a space continue the previous line (iCalendar folding), so DESCRIPTION
     * spans several lines here. The first VEVENT has a start and an end time; the other two give
     * only a date.
     */
    private static String aSampleICalendarForAddingEvents = "BEGIN:VCALENDAR\n"
            + "METHOD:PUBLISH\n"
            + "BEGIN:VEVENT\n"
            + "DTSTART;TZID=America/Los_Angeles:20090404T170000\n"
            + "DTEND;TZID=America/Los_Angeles:20090404T193000\n"
            + "SUMMARY:Sample Event\n"
            + "DESCRIPTION:This is just a sample Event, in VEVENT format, which \n"
            + " takes places at 5pm through 7:30pm on April 4, West coast time.\n"
            + "  Notice how very long lines are broken up in the iCalendar forma\n"
            + " t (RFC2445 by the way).  The DTEND, DESCRIPTION and URL are all \n"
            + " optional.\n"
            + "URL:http://www.selrero.com\n"
            + "UID: X866sfd8CED-2352323DGHSAsdfe363-devtest@devhost.example\n"
            + "END:VEVENT\n"
            + "BEGIN:VEVENT\n"
            + "DTSTART;TZID=America/Los_Angeles:20090401\n"
            + "SUMMARY:April Fool's Day\n"
            + "DESCRIPTION:This one is an all day event, notice the missing time \n"
            + " description.\n"
            + "UID:" + aprilFoolsEventUID + "\n"
            + "END:VEVENT\n"
            + "BEGIN:VEVENT\n"
            + "DTSTART;TZID=America/Los_Angeles:20090405\n"
            + "SUMMARY:Event to Delete\n"
            + "DESCRIPTION:Just an event we're going to delete\n"
            + "UID:" + eventToDeleteUID + "\n"
            + "END:VEVENT\n"
            + "END:VCALENDAR\n";

    /**
     * Reuses aprilFoolsEventUID so this update applies to the event added earlier. Only DTSTART
     * and DESCRIPTION change.
     */
    private static String aSampleICalendarForUpdatingEvents = "BEGIN:VCALENDAR\n"
            + "METHOD:REQUEST\n"
            + "BEGIN:VEVENT\n"
            + "DTSTART;TZID=America/Los_Angeles:20090331\n"
            + "SUMMARY:April Fool's Day\n"
            + "DESCRIPTION:Just a little joke, move April Fools day into March.\n"
            + "UID:" + aprilFoolsEventUID + "\n"
            + "END:VEVENT\n"
            + "END:VCALENDAR\n";

    // ****************
    // ***** MAIN *****
    // ****************

    public static void main(String[] args) {

        try {
            ServicesContext demoContext = getDemoContext(args);
            String demoGroupId = null;

            // Find the first group ID with "DEMO" in its name.
            // Normally you would do this through user interface like a list or combo box,
            // not something fancy like this code snippet.

            Table groupsTable = demoContext.load("GroupsTable");
            Collection<Row> rows = groupsTable.getRows();
            // The first matching row wins, so with several "(DEMO)" groups the choice follows the
            // order of getRows().
            for (Row row : rows) {
                String groupName = row.getString("Name");
                // indexOf >= 0 matches "(DEMO)" anywhere in the name, including at the very start.
                if (groupName.indexOf("(DEMO)") >= 0) {
                    demoGroupId = row.getString("Id");
                    break;
                }
            }

            // With no matching group, every call below is skipped and only "Done." is printed.
            if (demoGroupId != null) {

                // Try out our QuickAdd interface, which parses a natural language string and picks out
                // on which day or time an event occurs.

                HashMap<String, Object> args2 = new HashMap<String, Object>();
                // Every call below passes args2, so all of them act on the same group.
                args2.put("groupId", demoGroupId);

                demoContext.rpc("event.quickAdd", args2, "q", "Lunch with Bob on Thursday");

                // Try adding events in iCalendar (RFC2445) format.

                JSONObject result = demoContext.rpc("event.add", args2, "iCalendar", aSampleICalendarForAddingEvents);

                // This result will be a JSON object which maps a UID from the iCalendar
                // to the new internal ID. If, for example, you want to update or delete them later,
                // you'll need to use the internal ID.
                String aprilFoolsEventID = (String) result.get(aprilFoolsEventUID);

                // Update, participant and delete calls take internal IDs, so the ID mapped from
                // the UID goes into the list, not the UID itself.
                ArrayList<String> eventIds = new ArrayList<String>();
                eventIds.add(aprilFoolsEventID);

                // Try updating and event.
                demoContext.rpc("event.update", args2, "eventIds", eventIds, "iCalendar", aSampleICalendarForUpdatingEvents);

                // Have a look at the calendar in iCalendar format.
                JSONObject theCalendar = demoContext.rpc("cal.get", args2, "iCalendar", true);
                String iCal = theCalendar.getString("iCalendar");

                // Get the group member names and add them all as participants.

                JSONObject groupMembers = demoContext.rpc("members.getNames", args2);
                Set<String> memberIds = groupMembers.keySet();
                for (String memberId : memberIds) {
                    String name = (String) groupMembers.get(memberId);
                    System.out.println("GroupMember: " + name + " (" + memberId + ")");
                }
                // memberIds is the key set returned by members.getNames, so every listed member is
                // added to the April Fools event.
                demoContext.rpc("event.addParticipants", args2, "eventIds", eventIds, "groupMemberIds", memberIds);

                // Try deleting an event.
                String eventToDeleteID = (String) result.get(eventToDeleteUID);
                // The ID of the second event also comes from the event.add result, looked up by
                // its UID.
                ArrayList<String> list = new ArrayList<String>();
                list.add(eventToDeleteID);
                demoContext.rpc("event.delete", args2, "eventIds", list);

                // Try obtaining the events as a JSONObject with the tables for the local DB,
                // which is sometimes convenient for parsing them out.

                JSONObject theCalendarFromLocalDB = demoContext.rpc("cal.load", args2, "startDay", 13430, "endDay", 15457);
                // The three table keys must match the members returned by cal.load; each value is
                // cast to JSONObject before it is wrapped in a Table.
                Table eventTable = new Table((JSONObject) theCalendarFromLocalDB.get("EventsTable"));
                Table eventUsers = new Table((JSONObject) theCalendarFromLocalDB.get("EventUsersTable"));
                Table eventShares = new Table((JSONObject) theCalendarFromLocalDB.get("EventSharesTable"));
                // Rows are looked up by the internal event ID, not by the iCalendar UID.
                Row aprilFoolsEventRow = eventTable.getRow(aprilFoolsEventID);
                String eventID = aprilFoolsEventRow.getString("Id");
                String subject = aprilFoolsEventRow.getString("Subject");
                String note = aprilFoolsEventRow.getString("Note");
                System.out.println("Event from LocalDB: " + aprilFoolsEventRow.toString(5));
                System.out.println("Subject is " + subject);
            }
            System.out.println("Done.");
        } catch (Exception ex) {
            // Any failure ends the run here, so later steps are not tried and "Done." is not
            // printed.
            Logger.getLogger("global").log(Level.SEVERE, "Error in test program", ex);
        }
    }
}
