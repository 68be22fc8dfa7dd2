package com.selrero.airsetlib;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains the information about an inner web app within the native app
 */
public class App {
    
    /**
     * Filled by the constructor. It must be declared before the constants below, because static
     * initializers run in textual order and apps.put would otherwise hit a null map.
     */
    private static Map<String, App> apps = new HashMap<String, App>();
    
    /**
     * Argument order: name, menu icon, selected menu icon, title icon, menu name, activity class,
     * available, title override, usefulForGroupSwitch, needsGroupParam. Names are keys in the
     * registry and must be unique, since a duplicate replaces the earlier entry for forName.
     */
    public static final App STREAM = new App("Social", R.drawable.home_menu, R.drawable.home_menu_sel, R.drawable.home, 
            R.string.appMenuStream, MainActivity.class, true, 0, true, false);
    
    public static final App CALENDAR = new App("Calendar", R.drawable.calendar_menu, R.drawable.calendar_menu_sel, R.drawable.calendar, 
            R.string.appMenuCalendar, Calendar.class, true, 0, true, false);

    public static final App LISTS = new App("Lists", R.drawable.lists_menu, R.drawable.lists_menu_sel, R.drawable.lists,
            R.string.appMenuLists, MainActivity.class, true, 0, true, true);

    public static final App FILES = new App("Files", R.drawable.files_menu, R.drawable.files_menu_sel, R.drawable.files,
            R.string.appMenuFiles, MainActivity.class, true, 0, true, true);

    public static final App SYNC = new App("Sync", R.drawable.sync_menu, R.drawable.sync_menu_sel, R.drawable.sync, 
            R.string.appMenuSync, MainActivity.class, true, R.string.appMenuSync, false, false);
    
    public static final App UPGRADES = new App("Upgrades", R.drawable.upgrades_menu, R.drawable.upgrades_menu_sel, R.drawable.upgrades, 
            R.string.appMenuUpgrades, MainActivity.class, true, R.string.appMenuUpgrades, false, false);
    
    public static final App MEMBERS = new App("Members", R.drawable.members_menu, R.drawable.members_menu_sel, R.drawable.members, 
            R.string.appMenuMembers, CalSelectMembers.class, true, 0, true, false);

    /**
     * Reuses the Members icons and menu name under its own registry name.
     */
    public static final App MODELS = new App("Models", R.drawable.members_menu, R.drawable.members_menu_sel, R.drawable.members,
            R.string.appMenuMembers, MainActivity.class, true, 0, false, false);

    /**
     * These three have 0 for their menu icons and menu name, so they carry no menu entry of their
     * own.
     */
    public static final App NOTIFICATIONS = new App("Notifications", 0, 0, R.drawable.home, 
            0, MainActivity.class, true, R.string.appMenuNotifications, false, false);
    
    public static final App SETTINGS = new App("Settings", 0, 0, R.drawable.home, 
            0, MainActivity.class, true, R.string.appMenuSettings, false, false);
    
    public static final App ABOUT = new App("Help", 0, 0, R.drawable.home, 
            0, MainActivity.class, true, R.string.appMenuAbout, false, false);

    
    private String name;
    
    private int menuIconId;
    private Bitmap menuIcon;
    
    private int menuSelIconId;
    private Bitmap menuSelIcon;

    private int titleIconId;
    private Bitmap titleIcon;
    
    private int menuNameId;
    private String menuName;
    private boolean usefulForGroupSwitch;
    private boolean needsGroupParam;

    private Class activityClass;

    private boolean available;
    
    private int titleBarOverrideId;
    
    /**
     * @return the name of the app
     */
    public String getName () {
        return name;
    }
    
    /**
     * @return the path of the web app (starting from the server prefix), or null if the app doesn't use the stream activity
     */
    public String getPath () {
        // For example, LISTS gives "/Mobile/Lists.jsp", while CALENDAR gives null because it uses
        // Calendar.class.
        return isStreamClass() ? "/Mobile/" + name + ".jsp" : null;
    }
    
    @Override
    public String toString () {
        return name;
    }
    
    /**
     * @return the resource ID to get the app menu
     */
    public int getMenuIconId () {
        return menuIconId;
    }
    
    public boolean isUsefulForGroupSwitch() {
        return usefulForGroupSwitch;
    }

    /**
     * @returns a bitmap image for the menu
     */
    public Bitmap getMenuIcon (Activity context) {
        // Decoded once and cached on the shared static instance; later callers get the bitmap made
        // with the first caller's resources.
        if (menuIcon == null) {
            Resources res = context.getResources();
            menuIcon = BitmapFactory.decodeResource(res, menuIconId);
        }
        return menuIcon;
    }

    /**
     * @return the resource ID to get the app selected menu
     */
    public int getMenuSelIconId () {
        return menuSelIconId;
    }
    
    /**
     * @returns a bitmap image for the selected menu icon
     */
    public Bitmap getMenuSelIcon (Activity context) {
        if (menuSelIcon == null) {
            Resources res = context.getResources();
            menuSelIcon = BitmapFactory.decodeResource(res, menuSelIconId);
        }
        return menuSelIcon;
    }
    
    /**
     * @return the resource ID to get the app title icon
     */
    public int getTitleIconId () {
        return titleIconId;
    }
    
    /**
     * @returns a bitmap image for the title icon
     */
    public Bitmap getTitleIcon (Activity context) {
        if (titleIcon == null) {
            Resources res = context.getResources();
            titleIcon = BitmapFactory.decodeResource(res, titleIconId);
        }
        return titleIcon;
    }
    
    public int getMenuNameId () {
        return menuNameId;
    }
    
    /**
     * @returns the text for this app's menu item
     */
    public String getMenuName (Activity context) {
        if (menuName == null) {
            // Cached after the first lookup, so a later change of locale is not reflected.
            menuName = context.getString(menuNameId);
        }
        return menuName;
    }
    
    /**
     * @returns the activity class to use to show this app
     */
    public Class getActivityClass() {
        return activityClass;
    }
    
    /**
     * @return true if both apps use the same activity class
     */
    public boolean isSameActivityAs (App otherApp) {
        return getActivityClass().equals(otherApp.getActivityClass());
    }
    
    /**
     * @return true if this app uses the same activity as the stream app
     */
    public boolean isStreamClass () {
        return isSameActivityAs(STREAM);
    }
    
    /**
     * @return true indicates this app is available, false indicates it is not available
     */
    public boolean isAvailable () { 
        return available;
    }
    
    /**
     * @return a title that overrides the one otherwise set from the page, or null
     */
    public String getTitleBarOverride(Activity context) {
        // An id of 0 means no override.
        return titleBarOverrideId == 0 ? null : context.getString(titleBarOverrideId);
    }

    public boolean getNeedsGroupParam() {
        return needsGroupParam;
    }

    private App(String name, int menuIconId, int menuSelIconId, int titleIconId, int menuNameId, 
            Class activityClass, boolean available, int titleBarOverrideId, boolean usefulForGroupSwitch, boolean needsGroupParam) {
        this.name = name;
        this.menuIconId = menuIconId;
        this.menuSelIconId = menuSelIconId;
        this.titleIconId = titleIconId;
        this.menuNameId = menuNameId;
        this.activityClass = activityClass;
        this.available = available;
        this.titleBarOverrideId = titleBarOverrideId;
        this.usefulForGroupSwitch = usefulForGroupSwitch;
        this.needsGroupParam = needsGroupParam;
        apps.put(name, this);
    }
    
    public static App forName (String name) {
        // Returns null for a null name and for any name no App was constructed with.
        return name == null ? null : apps.get(name);
    }

}
