/*
 * Creates a demo group with the group.create RPC, then puts the returned id into one argument map,
 * args2, that every group-scoped call after it reuses. It reads the existing member names, adds
 * three members, removes the third, collects member names for each group listed in GroupsTable,
 * and asks for the email address of the first added member. Only the per-group lookups have their
 * own catch; any other failure ends the run and is logged.
 */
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

public class CreateDemoGroups extends DemoCommon {

    // ****************
    // ***** MAIN *****
    // ****************

    public static void main(String[] args) {

        try {
            ServicesContext demoContext = getDemoContext(args);

            // Create a group.

            JSONObject result = demoContext.rpc("group.create",
                    "partner", "selrero",
                    "model", "default",
                    "name", "Bears (DEMO)",
                    "description", "Go Bears!",
                    "welcomeMessage", "Welcome to the Cal Bears fan club."
            );

            // The response's "id" field identifies the new group; putting it into args2 below is
            // what ties every later call to this group.
            String demoGroupId = (String) result.get("id");

            // Get the current users of this group.

            HashMap<String, Object> args2 = new HashMap<String, Object>(); // A map to hold arguments.
            args2.put("groupId", demoGroupId);

            JSONObject groupMembers = demoContext.rpc("members.getNames", args2);
            Set<String> memberIds = groupMembers.keySet();
            // Takes whichever id the key set's iterator yields first; if the group has no members,
            // next() throws NoSuchElementException and the outer catch ends the run.
            String memberId = memberIds.iterator().next();
            String name = (String) groupMembers.get(memberId);

            // Invite Oski to join the group.

            String OskiListID = (String) demoContext.rpc("group.addMember", args2,
                    "nameInGroup", "Oski",
                    "firstName", "Oski",
                    "lastName", "Bear",
                    "emailAddress", "oski@devhost.example",
                    "role", ""
            ).get("id");

            // Each addMember response carries the new member's id under "id"; these are the ids
            // later passed as groupMemberIds.
            String JeffListID = (String) demoContext.rpc("group.addMember", args2,
                    "nameInGroup", "Jeff",
                    "firstName", "Jeff",
                    "lastName", "Tedford",
                    "emailAddress", "tedford@devhost.example",
                    "role", ""
            ).get("id");

            String TheAxeListID = (String) demoContext.rpc("group.addMember", args2,
                    "nameInGroup", "The Axe",
                    "firstName", "",
                    "lastName", "",
                    "emailAddress", "theAxe@devhost.example",
                    "role", ""
            ).get("id");

            // Kick out the Axe.

            ArrayList<String> blackSheep_list = new ArrayList<String>();
            // Only the third member's id goes into the list, so removeMembers drops just that
            // member and leaves the other two.
            blackSheep_list.add(TheAxeListID);
            demoContext.rpc("group.removeMembers", args2, "groupMemberIds", blackSheep_list);

            // Get the member names of each of the user's groups;
            // failures are printed and skipped.

            Table groupsTable = demoContext.load("GroupsTable");
            Collection<Row> rows = groupsTable.getRows();
            HashMap<String, JSONObject> listsToSearch = new HashMap<String, JSONObject>(); // group id => member names

            for (Row row : rows) {
                String groupId = row.getString("Id");
                String groupName = row.getString("Name");
                try {
                    // Passes groupId as a name-value pair instead of through args2, so each listed
                    // group is queried in turn; a failure for one group only prints its message
                    // and the loop moves on.
                    JSONObject otherMembers = demoContext.rpc("members.getNames", "groupId", groupId);
                    listsToSearch.put(groupId, otherMembers);

                } catch (Exception ex2) {
                    System.out.append(ex2.getMessage() + "\n");
                }
            }

            // Test email address method.

            ArrayList<String> list = new ArrayList<String>(); // Create a list of ids and corresponding emails.
            list.add(OskiListID);

            JSONObject response = demoContext.rpc("members.getMemberEmailAddresses", args2, "groupMemberIds", list);
            // The response is keyed by member id, so looking up the first added member's id gives
            // the value returned for that member.
            String result2 = (String) response.get(OskiListID);
            System.out.println("Done.");

        } catch (Exception ex) {
            Logger.getLogger("global").log(Level.SEVERE, "Error in test program", ex);
        }

    }
}
