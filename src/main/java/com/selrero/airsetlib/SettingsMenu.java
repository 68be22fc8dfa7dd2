/*
 * Builds a menu dialog from settings_menu, anchored at the bottom left. Each button dismisses it
 * and then refreshes data, logs out, or moves the sliding activity to another app through
 * switchToApp. A receiver for the CONFIGURATION_CHANGED broadcast is registered on the activity
 * when the menu is built, and dismiss unregisters it.
 */
package com.selrero.airsetlib;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SettingsMenu extends Dialog {

	private ProgressBar bar;
	private BroadcastReceiver configChangedReceiver;

	public static SettingsMenu getInstance(SelreRoSlidingActivity context) {
		SettingsMenu ret = new SettingsMenu(context);

		// A touch outside the menu closes it the same way the cancel button does.
		ret.setCanceledOnTouchOutside(true);
		ret.setTitle(R.string.settingsMenuTitle);
		// Gravity is set on the window attributes, so the menu opens at the bottom-left corner and
		// not centred.
		ret.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.LEFT;

		ret.configChangedReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
        	 // A configuration-change broadcast closes the menu and unregisters this receiver
        	 // through dismiss.
        	 ret.dismiss();
         }
	     };
		context.registerReceiver(ret.configChangedReceiver,
	        new IntentFilter("com.selrero.airsetlib.CONFIGURATION_CHANGED"));

		LayoutInflater inflater = context.getLayoutInflater();
		View view = inflater.inflate(R.layout.settings_menu, null);

		View v = view.findViewById(R.id.settingsMenuCancel);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ret.dismiss();
			}
		});

		v = view.findViewById(R.id.settingsMenuNotifications);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ret.dismiss();
				switchToApp(context, App.NOTIFICATIONS);
			}
		});
		// The notifications entry keeps its click handler but stays hidden, so the user cannot
		// reach it.
		v.setVisibility(View.GONE);

		v = view.findViewById(R.id.settingsMenuRefresh);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ret.dismiss();
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// refresh returns whether it worked; on failure the sliding menu stays as
						// it is.
						if (SelreRoSlidingActivity.getAdb().refresh(context))
							//only show the content if the refresh worked
							context.showContent();
					}
				});
			}
		});
		v.setVisibility(View.VISIBLE);

		v = view.findViewById(R.id.settingsMenuSettings);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ret.dismiss();
				switchToApp(context, App.SETTINGS);
			}
		});

		v = view.findViewById(R.id.settingsMenuAbout);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ret.dismiss();
				switchToApp(context, App.ABOUT);
			}
		});

		v = view.findViewById(R.id.settingsMenuLogout);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ret.dismiss();
				// Logout is only flagged here, then the stream app is shown.
				MainActivity.setWaitingToLogout();
				switchToApp(context, App.STREAM);
			}
		});

		ret.addContentView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		return ret;
	}

	public static void switchToApp(SelreRoSlidingActivity context, App app) {
		context.showContent();
		// Only MainActivity has the web view whose history is cleared, and only when a
		// stream-class app is opened.
		if (app.isStreamClass() && context instanceof MainActivity) {
			MainActivity selrero = (MainActivity)context;
			selrero.getWebView().setClearHistoryWhenLoaded();
		}
		context.ensureApp(app);
	}

	public SettingsMenu(Context context) {
		super(context, R.style.SettingsMenu);
	}

	@Override
	public void dismiss(){
		// Unregisters the receiver registered in getInstance before the dialog closes.
		getContext().unregisterReceiver(configChangedReceiver);
        super.dismiss();
	}
}
