/*
 * Walks GroupsTable until it finds a name starting with "DEMO ", then loads that group's calendar
 * with the cal.load RPC and wraps the returned events, event-users and event-shares JSON objects
 * as Tables. The loop prints each name it checks, so output stops at the first match.
 */
package com.selrero.test;

import com.selrero.lib.ServicesContext;
import com.selrero.lib.db.Row;
import com.selrero.lib.db.Table;
import com.selrero.lib.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalDBDemo extends DemoCommon {
    
    // ****************
    // ***** MAIN *****
    // ****************

    public static void main(String[] args) {

        try {

            ServicesContext demoContext = getDemoContext(args);
            String demoGroupId = null;

            // Pick out the first group with name that starts with "DEMO ".
            // This shows how to get info on all of a user's groups and how to pick out
            // a specific group.

            Table groups = demoContext.load("GroupsTable");
            for (Row row : groups.getRows()) {
                String groupName = row.getString("Name");
                System.out.println(groupName+"\n");
                // The prefix includes its trailing space: "DEMO Bears" matches, while "Bears
                // (DEMO)", the form the other demos search for, does not.
                if (groupName.startsWith("DEMO ")) {
                    demoGroupId = row.getString("Id");
                    break;
                }
            }

            if (demoGroupId != null) {
                Row currentRow = groups.getRow(demoGroupId);
                if (currentRow != null) {
                    String groupName = currentRow.getString("Name");
                }
            }

            // demoGroupId is still null here if no name matched, and it is sent as-is.
            JSONObject calendar = demoContext.rpc("cal.load", "groupId", demoGroupId, "startDay", 13430, "endDay", 15457);
            Table eventTable = new Table((JSONObject) calendar.get("EventsTable"));
            Table eventUsers = new Table((JSONObject) calendar.get("EventUsersTable"));
            Table eventShares = new Table((JSONObject) calendar.get("EventSharesTable"));

            System.out.println("Done.");

        } catch (Exception ex) {
            Logger.getLogger("global").log(Level.SEVERE, "Error in test program", ex);
        }

    }
}
