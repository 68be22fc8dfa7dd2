/*
 * Shows the zone list in an AlertDialog, built with ZonePicker's static builders and a ZonePicker
 * instance that only routes item clicks to the listener. getInstance stores the settings and
 * resets ZonePicker.showAllZones, and onCreateDialog builds the adapter. The neutral button swaps
 * between the short and full lists while keeping the target row near the same screen height. In
 * world-clock mode a minute-tick receiver keeps the shown times current, and
 * scrollToUsefulTimeZone brings the annotated zone, or else the local zone, into view.
 */
package com.selrero.airsetlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.Date;
import java.util.TimeZone;

/**
 * Dialog version of the zone list. In world-clock mode it refreshes the shown times on every
 * minute tick until an item or Cancel is chosen or the dialog is cancelled.
 */
public class ZonePickerDialog extends DialogFragment {
    /**
     * Pixels from the top of the list at which the target row is placed when no measured position
     * is available.
     */
    private static final int DEFAULT_POSITION_FROM_TOP = 40;

    private ZonePicker.ZoneSelectionListener listener;
    /**
     * Static, so the last getInstance call sets the database for every dialog.
     */
    private static SQLiteDatabase db;
    private String title;
    private boolean worldClock;
    private Date showThisTimeInEachZone;
    private ListView listView;
    private BroadcastReceiver updateWorldTime;
    private AlertDialog alertDialog;
    private SimpleAdapter adapter;
    private ZonePicker zonePicker;

    private String timeZoneIdToAnnotate;
    private String annotation;

    private boolean showAll;

    /**
     * The fragment framework needs a public no-argument constructor; getInstance is the one that
     * fills in the fields.
     */
    public ZonePickerDialog() {
    }

    public static ZonePickerDialog getInstance(SQLiteDatabase theDb, String title, ZonePicker.ZoneSelectionListener l, boolean theWorldClock, Date showThisTimeInEachZone, String timeZoneIdToAnnotate, String annotation) {
        ZonePickerDialog z = new ZonePickerDialog();
        db = theDb;
        z.listener = l;
        z.worldClock = theWorldClock;
        z.showThisTimeInEachZone = showThisTimeInEachZone;
        z.title = title;
        z.timeZoneIdToAnnotate = timeZoneIdToAnnotate;
        z.annotation = annotation;

        final ZonePickerDialog zpd = z;
        // Registered in onCreateDialog only for the world clock, and unregistered on item click,
        // Cancel, or when the dialog is cancelled.
        z.updateWorldTime = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean militaryTime = SelreRoActivity.is24Hour(context);
                ZonePicker.updateWorldTime(zpd.adapter, militaryTime);
                zpd.adapter.notifyDataSetChanged();
            }
        };

        // Always reset this when we open Zone Picker
        ZonePicker.showAllZones = false;

        return z;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Needs to be final for the inner class to use it
        final ZonePicker zp = ZonePicker.getInstance(db, listener, worldClock, showThisTimeInEachZone, timeZoneIdToAnnotate, annotation);

        zonePicker = zp;

        // Sorted by offset; the field holds the adapter now shown, so the tick receiver and
        // scrolling always act on the current list.
        final SimpleAdapter adapter = ZonePicker.constructTimezoneAdapter(getActivity(), false, worldClock, showThisTimeInEachZone);
        this.adapter = adapter;

        builder.setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        zp.onClick(listView, id);
                        if (worldClock) {
                            getActivity().unregisterReceiver(updateWorldTime);
                        }
                    }
                })
                .setNeutralButton(ZonePicker.showAllZones ? R.string.showLess: R.string.showMore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Handled by the button's own click listener set in onShow
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (worldClock) {
                            getActivity().unregisterReceiver(updateWorldTime);
                        }
                    }
                });
        AlertDialog d = builder.create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                // Replacing the button's own click listener keeps the dialog open when the list is
                // toggled, since a builder listener is followed by a dismiss.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ZonePicker.showAllZones = !ZonePicker.showAllZones;

                        // Measures the pixel top of the target row's visible view so the rebuilt
                        // list can put it back at the same height, e.g. target index 12 with first
                        // visible 9 is child 3; if the row is off screen or any step throws, the
                        // default is kept.
                        int fromTop = DEFAULT_POSITION_FROM_TOP;
                        try {
                            TimeZone zone = Var.notEmpty(timeZoneIdToAnnotate) ? java.util.TimeZone.getTimeZone(timeZoneIdToAnnotate) : SelreRoTimeZone.getLocalTimeZone(db);
                            int curIndex = ZonePicker.getTimeZoneIndex(ZonePickerDialog.this.adapter, zone);
                            int topIndex = listView.getFirstVisiblePosition();
                            final int curChildNum = curIndex - topIndex;
                            View curView = listView.getChildAt(curChildNum);
                            int top = curView.getTop();
                            fromTop = top - listView.getScrollY();
                        } catch (Exception ex) {
                        }

                        // Rebuilt under the toggled showAllZones; assigning the field means later
                        // ticks refresh this new list.
                        ZonePickerDialog.this.adapter = ZonePicker.constructTimezoneAdapter(getActivity(), false, worldClock, showThisTimeInEachZone);
                        ((AlertDialog) dialog).getListView().setAdapter(ZonePickerDialog.this.adapter);

                        Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                        b.setText(ZonePicker.showAllZones ? R.string.showLess : R.string.showMore);

                        scrollToUsefulTimeZone(fromTop);
                    }
                });
            }
        });

        listView = d.getListView();
        listView.setBackgroundColor(Color.BLACK);

        // Posted with a 1 ms delay so it runs after this method returns, once the dialog's list
        // exists.
        scrollToUsefulTimeZone(DEFAULT_POSITION_FROM_TOP);

        if (worldClock) {
            // ACTION_TIME_TICK arrives once a minute and is only delivered to receivers registered
            // in code.
            getActivity().registerReceiver(updateWorldTime, new IntentFilter(Intent.ACTION_TIME_TICK));
        }

        return d;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (worldClock) {
            getActivity().unregisterReceiver(updateWorldTime);
        }
    }

    /**
     * Searches the current adapter; nothing moves when the zone has no row (index -1).
     */
    public void scrollToUsefulTimeZone(int fromTop) {
        Handler handler = new Handler();
        final int ft = fromTop;
        handler.postDelayed(new Runnable() {
            public void run() {
                TimeZone zone = Var.notEmpty(timeZoneIdToAnnotate) ? java.util.TimeZone.getTimeZone(timeZoneIdToAnnotate) : SelreRoTimeZone.getLocalTimeZone(db);

                int defaultIndex = ZonePicker.getTimeZoneIndex(adapter, zone);
                if (defaultIndex >= 0) {
                    listView.setSelectionFromTop(defaultIndex, ft);
                }
            }
        }, 1L);
    }
}
