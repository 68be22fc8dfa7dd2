/*
 * Backs the sliding apps menu with a fixed list of six App entries and shows or hides that menu
 * with slide animations. Each cell gets the app's icon, name and colors, and the current app, read
 * from SelreRoSlidingActivity.getApp(), is drawn in its selected style. The static appToPosition
 * index turns an App into an adapter position, so the on-screen child for an app can be found and
 * restyled without rebuilding the list. Clicking a cell's image toggles the menu, moves the
 * selected styling from the old app's cell to the clicked one, and asks the activity to switch
 * apps through ensureApp. isPcc is recomputed on each toggle and only changes how the Members
 * entry is labelled.
 */
package com.selrero.airsetlib;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class AppsListAdapter extends ArrayAdapter<String> {

    /**
     * Array order is the display order. appToPosition is built from this array, so reordering it
     * keeps the index consistent. Apps left out, such as NOTIFICATIONS or SETTINGS, have no
     * position, so their lookups return null and their restyling is skipped.
     */
    private static App[] apps = { 
            App.STREAM, 
            App.CALENDAR,
            App.FILES,
            App.LISTS,
            App.MEMBERS,
            App.SYNC,
    };
    
    /**
     * Filled once by the static block below; for example App.FILES maps to 2.
     */
    private static Map<App, Integer> appToPosition = new HashMap<App, Integer>();
    
    static {
        for (int i = 0; i < apps.length; i++) {
            appToPosition.put(apps[i], i);
        }
    }

    private SelreRoSlidingActivity context;
    private AbsListView appsList;

    /**
     * Starts false, so the menu is taken to be closed at construction; only toggleAppMenuState
     * flips it.
     */
    private boolean isOpen = false;
    private boolean isPcc;
    
    /**
     * Registering itself as the list's adapter is enough to populate the list. getView inflates
     * its own cell layout rather than the layout passed to super.
     */
    public AppsListAdapter (SelreRoSlidingActivity context, AbsListView appsList) {
        super(context, R.layout.apps);
        this.context = context;
        this.appsList = appsList;
        appsList.setAdapter(this);
    }
    
    public boolean getIsMenuOpen () {
        return isOpen;
    }

    public void toggleAppMenuState() {
        final View appsMenu = context.findViewById(R.id.apps);

        // the members entry is labelled differently for the personal group
        boolean wasPcc = isPcc;
        // Recomputed on every toggle; the data set is only invalidated when the flag changes, so
        // visible cells rerun getView and relabel the Members entry.
        String personalGroupId = SelreRoDatabase.getPersonalGroupId(SelreRoSlidingActivity.getAdb().getDb());
        isPcc = Var.safeEquals(personalGroupId, SelreRoSlidingActivity.getGroupId());
        if (wasPcc != isPcc) {
            notifyDataSetChanged();
        }

        // The keyboard is hidden and the activity notified only when opening, not when closing.
        if (!isOpen) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(appsMenu.getWindowToken(), 0);

            context.onAppMenuOpening();
        }

        isOpen = !isOpen;
        
        final View titleBar = context.findViewById(R.id.titleBar);
        if (isOpen) {
            appsMenu.setVisibility(View.VISIBLE);
            appsMenu.bringToFront();
            Animation a1 = AnimationUtils.loadAnimation(context, R.anim.slide_down);
            appsMenu.startAnimation(a1);
            titleBar.setBackgroundResource(R.drawable.title_bar_sel);
            
            App newApp = SelreRoSlidingActivity.getApp();
            // Null when the current app has no menu entry, and then no cell is restyled.
            Integer newAppPosition = appToPosition.get(newApp);
            if (newAppPosition != null) {
                // getChildAt takes a child index, so the first visible position is taken off the
                // adapter position.
                View newSelection = appsList.getChildAt(newAppPosition - appsList.getFirstVisiblePosition());
                // Other cells are unselected only when selecting the current app's cell actually
                // changed its name color. If nothing changed, the others are taken to be already
                // in their unselected style.
                if (newSelection != null && ensureItemViewSelected(context, newSelection, newApp, true)) {
                    for (int i = 0; i < apps.length; i++) {
                        if (i != newAppPosition) {
                            // getChildAt returns null for positions scrolled out of view; those
                            // cells pick up the right style in getView when they are shown again.
                            View appView = appsList.getChildAt(i - appsList.getFirstVisiblePosition());
                            if (appView != null) {
                                ensureItemViewSelected(context, appView, apps[i], false);
                            }
                        }
                    }
                }
            }
        } else {
            Animation a1 = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            appsMenu.startAnimation(a1);
            appsMenu.setVisibility(View.GONE);
            titleBar.setBackgroundResource(R.drawable.title_bar);
        }
        
        // Padding is set again after the background changes, because setting a background drawable
        // can replace a view's padding.
        titleBar.setPadding(7, 7, 0, 0);

    }

    public int getCount() {
        return apps.length;
    }

    /**
     * getView reads apps[position] directly, so these labels never reach the screen.
     */
    public String getItem(int position) {
        return "App " + position;
    }
    public long getItemId(int position) {
        return 0;
    }


    /**
     * Recycled views are restyled on both the selected and unselected branches, so nothing carries
     * over from the position the view showed before.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.fragment_app_cell, null);
        }
        convertView.setClickable(true);
        
        final App app = apps[position];
        
        final View selectedView = convertView;
        final AppsListAdapter adapter1 = this;
        // The listener captures this cell's view and app, so a recycled view gets a fresh listener
        // for its new position.
        View.OnClickListener onClick = new View.OnClickListener() {
            public void onClick (View v) {
                adapter1.toggleAppMenuState();
                
                if (app.isAvailable()) {
                
                    // The old app must be read before ensureApp below changes the current app, or
                    // the old cell could not be found to unselect it.
                    App oldApp = SelreRoSlidingActivity.getApp();
                    Integer oldAppPosition = appToPosition.get(oldApp);
                    if (oldAppPosition != null) {
                        View lastSelection = appsList.getChildAt(oldAppPosition - appsList.getFirstVisiblePosition());
                        if (lastSelection != null) {
                            adapter1.ensureItemViewSelected(context, lastSelection, oldApp, false);
                        }
                    } else {
                        Log.w("SelreRo", "Couldn't find app view to unselect for " + oldApp);
                    }
                    
                    adapter1.ensureItemViewSelected(context, selectedView, app, true);
                    context.ensureApp(app);
                    
                } else {
                    // For example this gives the app name, a space, then the localized "available
                    // soon" text, shown as a long toast.
                    String msg = app.getName() + " " + context.getString(R.string.appAvailableSoon);
                    context.showToast(msg, Toast.LENGTH_LONG);
                }
            }
        };
        
        LinearLayout appImage = (LinearLayout) convertView.findViewById(R.id.appImage);
        TextView appName = (TextView) convertView.findViewById(R.id.appName);
        TextView appImageDate = null;

        // Only the calendar cell has a date text view, so it is looked up and colored only for
        // that app.
        boolean isCal = app.equals(App.CALENDAR);
        if (isCal) {
            appImageDate = (TextView) convertView.findViewById(R.id.appImageDate);
        }
        
        Resources resources = context.getResources();
        // Identity comparison is enough because every App is a single static instance created by
        // its private constructor.
        if (app == SelreRoSlidingActivity.getApp()) {
            appImage.setBackgroundResource(app.getMenuSelIconId());
            appName.setTextColor(resources.getColor(R.color.calendarIconOrange));
            if (isCal) {
                appImageDate.setTextColor(resources.getColor(R.color.calendarIconOrange));
            }
        } else {
            appImage.setBackgroundResource(app.getMenuIconId());
            appName.setTextColor(resources.getColor(R.color.darkGrayA));
            if (isCal) {
                appImageDate.setTextColor(resources.getColor(R.color.lightGrayB));
            }
        }
        
        appName.setText(app.getMenuName(context));
        if (isCal) {
            context.setCurrentDate(appImageDate);
        }
        
        // Runs after the name is set above, so for the personal group it replaces the Members
        // label.
        if (app.equals(App.MEMBERS) && isPcc) {
            appName.setText(R.string.appMenuNetwork);
        }
        
        // The listener is attached to the image only, not to the whole cell.
        appImage.setOnClickListener(onClick);
        return convertView;
    }
    
    /**
     * Returns whether the name's text color changed, by comparing its default color before and
     * after. For example, an unselected cell (darkGrayA) passed true returns true, and calling it
     * again with true returns false.
     */
    private boolean ensureItemViewSelected (SelreRoSlidingActivity context, View view, App app, boolean isSelected) {
    	int oldColor;
    	int newColor;
    	int newDateColor;
        TextView appImageDate = null;
        LinearLayout appImage = (LinearLayout) view.findViewById(R.id.appImage);
        TextView appName = (TextView) view.findViewById(R.id.appName);

        boolean isCal = app == App.CALENDAR;
        if (isCal) {
            appImageDate = (TextView) view.findViewById(R.id.appImageDate);
        }
        
        Resources resources = context.getResources();
        if (isSelected) {
            appImage.setBackgroundResource(app.getMenuSelIconId());
            newColor = resources.getColor(R.color.orangeE);
            newDateColor = resources.getColor(R.color.calendarIconOrange);
        } else {
    	    appImage.setBackgroundResource(app.getMenuIconId());
            newColor = resources.getColor(R.color.darkGrayA);
            newDateColor = resources.getColor(R.color.lightGrayB);
        }
        
        oldColor = appName.getTextColors().getDefaultColor();
        appName.setTextColor(newColor);

        if (isCal) {
            appImageDate.setTextColor(newDateColor);
        }
        
        return newColor != oldColor;
    }
    
}
