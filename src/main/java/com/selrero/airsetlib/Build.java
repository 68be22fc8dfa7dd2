package com.selrero.airsetlib;

/**
 * These static final constants are inlined where used, so changing one requires recompiling every
 * class that reads it.
 */
public class Build {
    
    // Whether to log
    public static final boolean LOG = false;
    
    // Whether to use custom fonts
    public static final boolean USE_CUSTOM_FONTS = true;

    // Build app to include the Calendar section:
    public static final boolean INCLUDES_CALENDAR = true;

    // Build app to include the Members section:
    public static final boolean INCLUDES_MEMBERS = true;
    
    // Whether to use email address for inviting users (rather than phone number)
    public static final boolean EMAILS_FOR_INVITES = false;
    
    // Domain used for invitations
    public static final String INVITE_EMAIL_DOMAIN = "invites.example";
}
