/*
 * Prints the signed-in user's registered name from the user.getName RPC, then the Name column of
 * every row in GroupMembersTable, then calls members.get with no arguments; the context comes from
 * the shared command-line setup, and any failure ends the run and is logged.
 */
package com.selrero.test;

import com.selrero.lib.ServicesContext;
import com.selrero.lib.db.Row;
import com.selrero.lib.db.Table;
import com.selrero.lib.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GroupMemberDemo extends DemoCommon {

    // ****************
    // ***** MAIN *****
    // ****************

    public static void main(String[] args) {

        try {
            ServicesContext demoContext = getDemoContext(args);

            // Get the user's name.

            JSONObject result = demoContext.rpc("user.getName");
            String firstname = result.getString("first");
            String lastname = result.getString("last");
            System.out.println("User's registered name is " + firstname + " " + lastname + "\n");

            // Print the names of the user's group members.

            Table members = demoContext.load("GroupMembersTable");
            for (Row row : members.getRows()) {
                // Each name is printed followed by an extra newline, so names appear separated by
                // blank lines.
                String memberName = row.getString("Name");
                System.out.println(memberName+"\n");
            }

            // Try calling a command.

            result = demoContext.rpc("members.get");
            System.out.println("Done.");

        } catch (Exception ex) {
            Logger.getLogger("global").log(Level.SEVERE, "Error in test program", ex);
        }

    }
}
