package com.selrero.test;

import com.selrero.lib.ServicesContext;
import com.selrero.lib.db.Row;
import com.selrero.lib.db.Table;
import com.selrero.lib.json.JSONObject;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared helpers for the demo programs: reading command-line switches, building a ServicesContext,
 * and looking up a group by name.
 */
public class DemoCommon {

    public static final String DEFAULT_SERVICES_BASE = "https://www.selrero.com";

    // *************
    // ***** GET ARG *****
    // *************
    /**
     * Get the argument of a command line switch named by the argId, e.g. "-d" returns the string
     * following the -d arg. Returns defValue if the switch is absent or has no value after it.
     *
     * @param argId The command line switch, e.g. "-o"
     * @param defValue The default value if not provided.
     * @return e.g. "foo.bar" if the command line was "neatprog -o foo.bar", else defValue.
     */
    protected static String getArg(String[] args, String argId, String defValue) {
        // Only the first occurrence of the switch counts. A switch given as the last argument
        // falls back to defValue. The next argument is taken even if it starts with "-", so "-a
        // -b" returns "-b".
        String compareStr = "-" + argId;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(compareStr)) {
                if (i + 1 < args.length) {
                    defValue = args[++i];
                }
                break;
            }
        }
        return defValue;
    }

    /**
     * Returns the arguments after the initial "-x value" pairs, e.g. for
     *
     *     -c webservices.cfg -p gna foo bar
     *
     * returns { "foo", "bar" }. Returns null if there are no such arguments.
     */
    protected static String[] getArgsAfterDefaults(String[] args) {
        // Every argument that starts with "-" is taken to have one value, so both are skipped. For
        // "-c x -p y foo bar", copying starts at index 4 and gives {"foo", "bar"}. A switch with
        // no value would swallow the next argument.
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                i += 1;
                continue;
            }
            // Build array of args after the default ones...
            String[] after = new String[args.length - i];
            for (int j = 0; j < after.length; j++) {
                after[j] = args[i + j];
            }
            return after;
        }
        // Returns null, not an empty array, when args is empty or holds only switches.
        return null;
    }

    // *************
    // ***** GET BOOLEAN ARG *****
    // *************
    /**
     * Returns true if the command line contains "-" + argId as an option, otherwise defValue.
     */
    protected static boolean getBooleanArg(String[] args, String argId, boolean defValue) {
        // Only the presence of the switch is checked and any following value is ignored. A
        // defValue of true can never be turned off from the command line.
        String compareStr = "-" + argId;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(compareStr)) {
                defValue = true;
                break;
            }
        }
        return defValue;
    }

    protected static ServicesContext getDemoContext(String args[]) {
        return getDemoContext(args, null);
    }

    protected static ServicesContext getDemoContext(String args[], String appId) {

        // Use ID passed in. Otherwise use -a <id>,
        // or an ID we provided.
        if (appId == null) {
            // Order of precedence: the appId parameter, then -a, then the placeholder.
            appId = getArg(args, "a", null);
            if (appId == null) {
                appId = "YOUR_APP_ID"; // The demo app
            }
        }

        String strLevel = getArg(args, "l", null);
        // Level.parse accepts a level name (upper-cased here) or a number. An unknown value throws
        // IllegalArgumentException, which is not caught here.
        Level fileLevel = (strLevel != null ? Level.parse(strLevel.toUpperCase()) : Level.INFO);
        Logger.getLogger("global").setLevel(fileLevel);

        Logger logger = Logger.getLogger("");
        // ConsoleHandler defaults to INFO, which would hide FINE messages even when -l FINE is
        // given. Setting the handler to ALL lets the global logger's level decide.
        for (Handler h : logger.getHandlers()) {
            // Matched by exact class name, so subclasses of ConsoleHandler keep their own level.
            if (h.getClass().getName().equals("java.util.logging.ConsoleHandler")) {
                h.setLevel(Level.ALL);
            }
        }

        // Use -b <host base URL> or SelreRo.
        String servicesBase = getArg(args, "b", DEFAULT_SERVICES_BASE);
        ServicesContext demoContext = new ServicesContext(servicesBase);

        // -k wins over -s. The interactive approval runs only when no session key is given and -s
        // is.
        String sessionKey = getArg(args, "k", null);
        if (sessionKey == null) {
            String appSecretKey = getArg(args, "s", null);
            if (appSecretKey != null) {
                // seekAuthorization returns null on any failure, so the context is left without a
                // session key.
                sessionKey = seekAuthorization(demoContext, appId, appSecretKey, "http://dev.example/Test%20App");
            } else {
                System.out.println("WARNING: Neither -k <Session Key> nor -s <App Secret Key> passed;  proceeding on a non-logged in basis.");
            }
        }

        // Only whether a key is set is logged here, not the key itself.
        Logger.getLogger("global").fine(
                "\n\nServices Base: " + servicesBase
                + "\nSession Key:   " + (sessionKey != null ? "(set)" : "(none)"));

        // Also called with null, which leaves the context not logged in.
        demoContext.setSessionKey(sessionKey);

        return demoContext;
    }

    /**
     * Looks up the id of the group named by the "-g" switch on the command line, or throws
     * an UserException if not given.
     */
    protected static String getDemoGroupId(String args[], ServicesContext context) throws Exception {

        // A missing -g is reported as a UserException, before any call to the service.
        String name = getArg(args, "g", null);
        if (name == null) {
            throw new UserException("Must pass a group via \"-g GROUP_NAME\"");
        }

        return getGroupId(name, context);
    }

    protected static String getGroupId(String name, ServicesContext context) throws Exception {

        // Find group id with name
        Table groups = context.load("GroupsTable");
        for (Row row : groups.getRows()) {
            // The name must match exactly, including case, and the first matching row wins. name
            // must not be null.
            if (name.equals(row.getString("Name"))) {
                return row.getString("Id");
            }
        }
        throw new UserException("Can't find group: " + name);
    }

    /**
     * Returns the integer value of the argId switch, or defValue if it is absent or can't be parsed.
     */
    protected static int getIntArg(String args[], String argId, int defValue) {
        // If the switch is missing, defValue is returned silently. If the value can't be parsed,
        // it is logged and defValue is returned.
        String strValue = getArg(args, argId, null);
        if (strValue != null) {
            try {
                defValue = Integer.parseInt(strValue);
            } catch (NumberFormatException ex) {
                Logger.getLogger("global").log(Level.SEVERE, "Can't parse Integer: " + strValue);
            }
        }
        return defValue;

    }

    // ****************
    // ***** MAIN *****
    // ****************
    public static void main(String[] args) {

        try {
            
            ServicesContext demoContext = getDemoContext(args);

            String groupId = getDemoGroupId(args, demoContext);

            System.out.println("groupId = " + groupId);
            System.out.println("log level = " + Logger.getLogger("global").getLevel());

            System.out.println("Done.");

        } catch (Exception ex) {
            Logger.getLogger("global").log(Level.SEVERE, "Error in test program", ex);
        }
    }

    // ************************
    // ***** SEEK AUTHORIZATION *****
    // ************************
    protected static String seekAuthorization(ServicesContext demoContext, String appId, String appSecretKey, String postApprovalLink) {

        String sessionKey = null;

        // Obtain an authToken from the host and tell the user to approve the app by visiting
        // a URL created from this authToken.

        try {
            JSONObject result_jo = demoContext.rpc("auth.createToken",
                    "appId", appId,
                    "appSecretKey", appSecretKey,
                    "postApprovalLink", postApprovalLink);

            String authToken = result_jo.getString("authToken");
            String authURL = result_jo.getString("url");

            System.out.println("authToken is " + authToken);
            System.out.println("To seek authorization, direct user to: \n");
            System.out.println(authURL + "\n");
            System.out.println("Press \"Enter\" after user has signed in and authorized the app. ");
            // Blocks until at least one byte arrives. Only one byte is read, and at end of input
            // this returns -1 at once and continues.
            System.in.read();
            System.out.println("Testing athorization...");

            // Authorization is approved using the Auth Token,
            // This step has the side affect of identifying and validating the user.
            result_jo = demoContext.rpc("auth.getSession", "appId", appId, "appSecretKey", appSecretKey, "authToken", authToken);
            String authorizedUserID = result_jo.getString("userId");
            sessionKey = result_jo.getString("sessionKey");
            System.out.println("Authorization issued for userId " + authorizedUserID);
            System.out.println("Session Key is " + sessionKey);

        } catch (Exception ex) {
            System.out.println(ex.toString());
            // Any failure, including an app the user never approved, gives null instead of an
            // exception.
            sessionKey = null;
        }

        return sessionKey;
    }

    // *******************************
    // ***** RETURN CODE EXCEPTION *****
    // *******************************
    /**
     * Exception wrapping a Return Code.
     */
    protected static class ReturnCodeException extends Exception {

        private int returnCode;

        public ReturnCodeException(String msg, int returnCode) {
            super(msg);
            this.returnCode = returnCode;
        }

        public int getReturnCode() {
            return returnCode;
        }
    }

    // *******************************
    // ***** USER EXCEPTION *****
    // *******************************
    /**
     * Exception signifying a user type error, e.g. a misspelled group.
     */
    protected static class UserException extends Exception {

        public UserException(String msg) {
            super(msg);
        }
        
    }
}
