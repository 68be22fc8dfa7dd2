/*
 * Deletes, through the group.delete RPC, each group in GroupsTable whose name contains "(DEMO)"
 * after its first character; any failure stops the loop and is logged.
 */
package com.selrero.test;

import com.selrero.lib.ServicesContext;
import com.selrero.lib.db.Row;
import com.selrero.lib.db.Table;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeleteDemoGroups extends DemoCommon {

    public static void main(String[] args) {

        try {

            ServicesContext demoContext = getDemoContext(args);

            Table groupsTable = demoContext.load("GroupsTable");
            Collection<Row> rows = groupsTable.getRows();

            for (Row row : rows) {

                String groupName = row.getString("Name");
                // indexOf > 0 skips a name that starts with the marker: for "(DEMO) Bears" indexOf
                // is 0 and the group is kept, while "Bears (DEMO)" gives 5 and is deleted.
                if (groupName.indexOf("(DEMO)") > 0) {

                    demoContext.rpc("group.delete", "groupId", row.getString("Id"));
                }
            }
            System.out.println("Done.");

        } catch (Exception ex) {
            Logger.getLogger("global").log(Level.SEVERE, "Error in test program", ex);
        }

    }
}
