/*
 * An abstract activity base that puts a sliding group menu behind each screen's content and builds
 * a custom title bar with the group name, the current app's icon and a notification badge. The
 * SlidingActivityBase calls are passed to a SlidingActivityHelper created in onCreate. Broadcast
 * receivers registered in onStart and removed in onStop keep the title bar, the badge and the
 * group name current. They also show incoming messages as dialogs while the activity is resumed.
 * setContentView wires up the title bar and the left panel, and ensureApp switches apps either in
 * place through a broadcast or by replacing the activity.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivityBase;
import com.slidingmenu.lib.app.SlidingActivityHelper;
import com.yelp.android.webimageview.ImageLoader;

import java.util.Date;
import java.util.TimeZone;

public abstract class SelreRoSlidingActivity extends SelreRoActivity implements SlidingActivityBase
{
	/**
	 * Set to null by the display-message receiver each time it handles a message on the UI thread.
	 */
	protected Bundle												startupExtras;
	/**
	 * True from onPause until the next onResume. The message receiver and alert() do nothing while
	 * it is set.
	 */
	protected boolean												paused;
	/**
	 * Holds the last value passed to hideTitleBarIfNeeded. It starts as true, so the activity
	 * counts as logged out until told otherwise.
	 */
	protected boolean												lastLogoutState			= true;
	public final static String										DISPLAY_MESSAGE_ACTION	= "com.selrero.airsetlib.DISPLAY_MESSAGE";
	public final static String										APP_CHANGED				= "com.selrero.airsetlib.APP_CHANGED";
	public final static String										GROUP_CHANGED			= "com.selrero.airsetlib.GROUP_CHANGED";
	public final static String										BADGE_CHANGED			= "com.selrero.airsetlib.BADGE_CHANGED";
	public static final int											TUTORIAL_OPACITY		= 200;
	/**
	 * The group id shown when the title bar was last built or the activity last stopped. onStart
	 * compares against it so the title is refreshed only after a change.
	 */
	private String													lastDisplayedGroupId;
	/**
	 * When non-null, refreshTitleBar shows this text instead of the group or app name. It is set
	 * only through setTitleBar.
	 */
	private String													titleOverride;
	/**
	 * Non-null exactly while a splash is counted as showing. hideSplash dismisses it and clears
	 * it.
	 */
	protected Dialog												splash;
	/**
	 * Created in initLeftPanel. The search field, the cancel button and the menu open and close
	 * listeners all forward to it.
	 */
	private GroupMenuFragment										leftPanel;
	/**
	 * Created in onCreate. Every SlidingActivityBase method and findViewById's fallback use it, so
	 * none of them can run before onCreate.
	 */
	private SlidingActivityHelper mHelper;
	//
	//
	protected BadgeView badge;
	/**
	 * The one dialog tracked at a time. Each new alert or notification dialog first dismisses the
	 * previous one through hideAnyAlert.
	 */
	protected android.app.AlertDialog displayedAlert;
	//
	//
	//
	private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Messages that arrive while paused are dropped, not queued. The dialog is built
			// inside runOnUiThread.
			if (!paused)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						startupExtras = null;
						SelreRoSlidingActivity selrero = SelreRoSlidingActivity.this; // the registering activity (Robolectric passes its base context)
						Bundle extras = intent.getExtras();
						if (extras != null)
						{
							// A missing appId reads as -1, so it never matches any app id other
							// than -1. Messages aimed at other apps are ignored, for example appId
							// 7 when getIntAppId returns 3.
							int app_id = extras.getInt("appId", -1);
							if (app_id == getBrandingInterface().getIntAppId())
							{
								selrero.showNotificationDialog(extras.getString("message"), extras.getString("groupId"), extras.getString("postId"), extras.getInt("count"));
							}
						}
					}
				});
			}
			else if (intent.getExtras() != null)
			{
			}
		}
	};
	//
	//
	//
	private final BroadcastReceiver appChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// The title is refreshed from getApp before the subclass hook runs, so the hook sees
			// an already updated bar.
			refreshTitleBar();
			handleAppChanged();
		}
	};
	/**
	 * A subclass hook run on every APP_CHANGED broadcast, including the one ensureApp sends when
	 * the new app lives in this same activity.
	 */
	protected abstract void handleAppChanged();
	//
	//
	//
	private final BroadcastReceiver groupChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			refreshTitleBar();
			handleGroupChanged();
		}
	};
	/**
	 * A subclass hook run on every GROUP_CHANGED broadcast, after the title bar has been
	 * refreshed.
	 */
	protected abstract void handleGroupChanged();
	//
	//
	//
	private final BroadcastReceiver badgeChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// The count is read on the receiving thread and applied on the UI thread. A count of 0
			// or less hides the badge, and 3 shows "3".
			final int badgeCount = getBadge();
			if (badge != null)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (badgeCount > 0)
						{
							badge.setText(Integer.toString(badgeCount));
							badge.show();
						}
						else
						{
							badge.hide();
						}
					}
				});
			}
		}
	};
	//
	//
	//
	private final BroadcastReceiver handleRefreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			SQLiteDatabase db = getAdb().getDb();
			// With no open database the refresh is skipped silently.
			if (db != null)
			{
				String groupId = getGroupId();
				Cursor c = null;
				try
				{
					c = SelreRoDatabase.getGroupCursor(db, groupId);
					String newName = SelreRoDatabase.getGroupNameOrAlias(db, c);
					// The name is compared in a null-aware way, so the group is reset and the
					// title redrawn only when the name or alias really changed. The cursor is
					// closed in finally even if the lookup throws.
					if (!Var.safeEquals(newName, getGroupName()))
					{
						setGroup(groupId, newName);
						refreshTitleBar();
					}
				}
				finally
				{
					if (c != null)
						c.close();
				}
			}
		}
	};
	//
	//
	//
	public SelreRoSlidingActivity()
	{
		super();
	}
	//
	//
	//
	//
	// Activity methods
	@Override
	protected void onStart()
	{
		super.onStart();
		// Each registration here is matched by an unregister in onStop, so the receivers fire only
		// between start and stop. Any receiver added here must also be removed there, or
		// unregistering would be unbalanced.
		registerReceiver(groupChangedReceiver, new IntentFilter(GROUP_CHANGED));
		registerReceiver(appChangedReceiver, new IntentFilter(APP_CHANGED));
		registerReceiver(badgeChangedReceiver, new IntentFilter(BADGE_CHANGED));
		registerReceiver(displayMessageReceiver, new IntentFilter(DISPLAY_MESSAGE_ACTION));
		registerReceiver(handleRefreshReceiver, new IntentFilter("com.selrero.airsetlib.REFRESH_AFTER_DB_UPDATE"));
		ImageLoader.registerReceivers(this);
		// The title bar is hidden whenever no login has happened yet.
		hideTitleBarIfNeeded(!getHasLoggedIn()); //hides it if logged out
		String groupId = getGroupId();
		// Catches group changes made by other activities while this one was stopped, without
		// redrawing the title on every start.
		if (!Var.safeEquals(lastDisplayedGroupId, groupId))
		{
			lastDisplayedGroupId = groupId;
			refreshTitleBar();
		}
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		paused = true;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		paused = false;
	}
	@Override
	protected void onStop()
	{
		ImageLoader.unregisterReceivers(this);
		// Records the group at stop time so the next onStart can tell whether it changed in the
		// meantime.
		lastDisplayedGroupId = getGroupId();
		unregisterReceiver(groupChangedReceiver);
		unregisterReceiver(appChangedReceiver);
		unregisterReceiver(badgeChangedReceiver);
		unregisterReceiver(handleRefreshReceiver);
		unregisterReceiver(displayMessageReceiver);
		// An open dialog is dismissed on stop so that no dialog outlives the visible activity.
		hideAnyAlert();
		super.onStop();
	}
	@Override
	public void setContentView(View v)
	{
		// All content setting ends up here, since setContentView(int) inflates and calls this
		// method. The title bar and left panel are built after the view is attached because they
		// look up views inside it. Calling the two-argument overload directly skips that set-up.
		setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		initTitleBar();
		refreshTitleBar();
		initLeftPanel();
	}
	private void initLeftPanel()
	{
		SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        // Uses a separate offset until a group has been chosen.
        sm.setBehindOffsetRes(isGroupSet() ? R.dimen.slidingmenu_offset : R.dimen.slidingmenu_first_time_offset);
        sm.setFadeDegree(0.35f);
        sm.setBehindScrollScale(0.0f);
        // The menu cannot be swiped open over the content. It opens only through showMenu or
        // toggle.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		//
		//
        leftPanel = new GroupMenuFragment();
        // The behind view is set before the fragment transactions so that the group_menu_frame
        // container exists when they are committed.
        setBehindContentView(R.layout.group_menu_frame);
        getSupportFragmentManager().beginTransaction().replace(R.id.group_menu_frame, leftPanel).commit();
		getSupportFragmentManager().beginTransaction().replace(R.id.settings_button, new SettingsButtonFragment()).commit();
		
		// Looked up through the overridden findViewById, so the field may sit in either the
		// content or the behind view.
		TextView tv = (TextView)findViewById(R.id.searchText);
		tv.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Every keystroke re-filters the group list.
				leftPanel.searchFor(s);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
		tv.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Any editor action, such as pressing done, selects the first matching group and
				// consumes the event.
				leftPanel.selectFirstGroup();
				return true;
			}
		});
		tv.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Gaining focus starts an empty search, and losing it finishes cancelling the
				// search.
				if (hasFocus)
				{
					leftPanel.searchFor("");
				}
				else
				{
					leftPanel.finishCancelSearch();
				}
			}
		});
		Button cancel = (Button)findViewById(R.id.searchCancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				leftPanel.startCancelSearch();
			}
		});
		getSlidingMenu().setOnCloseListener(new SlidingMenu.OnCloseListener()
		{
			public void onClose()
			{
				leftPanel.startCancelSearch();
			}
		});
		getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener()
		{
			public void onOpen()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The panel may not yet be attached or have an adapter when the menu
						// opens, so the search reset and scrolling are skipped in that case.
						if (leftPanel != null && leftPanel.getActivity() != null && leftPanel.getListAdapter() != null)
						{
							leftPanel.startCancelSearch();
							leftPanel.ensureSelectionVisible();
							leftPanel.fixBackground();
						}
					}
				});
			}
		});
	}
	private void initTitleBar()
	{
		lastDisplayedGroupId = getGroupId();
		final AbsListView appsGrid = (AbsListView)findViewById(R.id.apps_grid);
		// All title-bar wiring depends on the layout having an apps grid. Without it no badge is
		// created and no click handlers are set.
		if (appsGrid != null)
		{
			final AppsListAdapter adapter = new AppsListAdapter(this, appsGrid);
			ImageView closeButton = (ImageView)findViewById(R.id.apps_close);
			closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					adapter.toggleAppMenuState();
				}
			});
			View belowCloseButton = findViewById(R.id.apps);
			belowCloseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					adapter.toggleAppMenuState();
				}
			});
			final ImageView group = (ImageView)findViewById(R.id.titleBarGroupImage);
			group.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The group image and group name both first close an open app menu. Only when
					// it is already closed do they open the sliding menu.
					if (adapter.getIsMenuOpen())
						adapter.toggleAppMenuState();
					else
						showMenu();
				}
			});
			final TextView groupName = (TextView)findViewById(R.id.titleBarGroupName);
			groupName.setText(getGroupName());
			groupName.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (adapter.getIsMenuOpen())
						adapter.toggleAppMenuState();
					else
						showMenu();
				}
			});
			final ImageView notifyView = (ImageView)findViewById(R.id.notificationButton);
			int badgeCount = getBadge();
			// Puts the button back as the only child of notificationView before a new BadgeView is
			// attached, dropping any container that sits between them.
			removeInterveningViews(R.id.notificationView, notifyView);
			badge = new BadgeView(this, notifyView);
			badge.setText(Integer.toString(badgeCount));
			badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
			badge.setBadgeMargin(0);
			if (badgeCount > 0)
				badge.show();
			else
				badge.hide();
			final SelreRoSlidingActivity activity = this;
			notifyView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showContent();
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Shows the notifications app unless the app menu is open, in which
							// case the tap only closes the menu.
							if (adapter.getContext() == null || !adapter.getIsMenuOpen())
							{
								activity.ensureApp(App.NOTIFICATIONS);
							}
							else
								adapter.toggleAppMenuState();
						}
					});
				}
			});
			LinearLayout app = (LinearLayout)findViewById(R.id.titleBarAppButton);
			app.setBackgroundResource(getApp().getTitleIconId());
			// The calendar icon also shows today's day of the month.
			if (getApp() == App.CALENDAR)
			{
				TextView appImageDate = (TextView)findViewById(R.id.titleBarAppButtonDate);
				setCurrentDate(appImageDate);
			}
			app.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					adapter.toggleAppMenuState();
				}
			});
		}
	}
	/**
	 * Does nothing when childView is already a direct child of the view with parentViewId.
	 * Otherwise it detaches the child, clears every child of that view, and adds the child back on
	 * its own. Both views must exist, and the child's parent must be a ViewGroup.
	 */
	private void removeInterveningViews(int parentViewId, View childView)
	{
		ViewGroup origParent = (ViewGroup)findViewById(parentViewId);
		ViewGroup curParent = (ViewGroup)childView.getParent();
		if (origParent != curParent)
		{
			curParent.removeView(childView);
			origParent.removeAllViews();
			origParent.addView(childView);
		}
	}
	/**
	 * Uses the default time zone. On the 7th of a month the text becomes "7". The pooled Calendar
	 * is released as soon as the day has been read.
	 */
	public void setCurrentDate(TextView appImageDate)
	{
		TimeZone timezone = TimeZone.getDefault();
		java.util.Calendar c = CalendarPool.getInstance(timezone);
		c.setTime(new Date());
		int dayOfMonth = c.get(java.util.Calendar.DAY_OF_MONTH);
		CalendarPool.release(c);
		appImageDate.setText(Integer.toString(dayOfMonth));
	}
	//
	//
	//
	//
	// SlidingActivityBase methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The helper must exist before any content or behind view is set, since every sliding call
		// uses it.
		mHelper = new SlidingActivityHelper(this);
		mHelper.onCreate(savedInstanceState);
	}
	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		mHelper.onPostCreate(savedInstanceState);
	}
	@Override
	public View findViewById(int id)
	{
		// The activity's own views are searched first, then the helper's. This lets ids in the
		// behind view also be found, such as the search field used in initLeftPanel.
		View v = super.findViewById(id);
		if (v != null)
			return v;
		return mHelper.findViewById(id);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mHelper.onSaveInstanceState(outState);
	}
	@Override
	public void setContentView(int id)
	{
		// Inflated with no parent and passed to setContentView(View) so that the title bar and
		// left-panel set-up still run.
		setContentView(getLayoutInflater().inflate(id, null));
	}
	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params)
	{
		// The helper is told about the same view and params so the sliding menu can place it above
		// the menu.
		super.setContentView(v, params);
		mHelper.registerAboveContentView(v, params);
	}
	@Override
	public void setBehindContentView(int id)
	{
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}
	@Override
	public void setBehindContentView(View v)
	{
		// Uses the same fill-parent default as setContentView(View).
		setBehindContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params)
	{
		mHelper.setBehindContentView(v, params);
	}
	@Override
	public SlidingMenu getSlidingMenu()
	{
		return mHelper.getSlidingMenu();
	}
	@Override
	public void toggle()
	{
		mHelper.toggle();
	}
	@Override
	public void showContent()
	{
		mHelper.showContent();
	}
	@Override
	public void showMenu()
	{
		mHelper.showMenu();
	}
	@Override
	public void showSecondaryMenu()
	{
		mHelper.showSecondaryMenu();
	}
	public void setSlidingActionBarEnabled(boolean b)
	{
		mHelper.setSlidingActionBarEnabled(b);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The helper handles the key first. The activity's own handling runs only when the helper
		// did not consume it.
		boolean b = mHelper.onKeyUp(keyCode, event);
		if (!b)
			b = super.onKeyUp(keyCode, event);
		return b;
	}
	//
	//
	//
	//
	// Custom additions to the class
	public void hideSplash()
	{
		// Safe to call repeatedly: once splash is cleared, later calls do nothing.
		if (isShowingSplash())
		{
			splash.dismiss();
			splash = null;
		}
	}
	public boolean isShowingSplash()
	{
		return splash != null;
	}
	public void hideTitleBarIfNeeded(boolean loggedOut)
	{
		// The state is stored before the bar is hidden or shown, so it matches the last request
		// even though the view change is posted to the UI thread.
		lastLogoutState = loggedOut;
		boolean done = getAdb().getStatus(true) == SelreRoDatabase.DB_STATUS_CURRENT;
		if (done)
		{
		}
		hideTitleBarLow(loggedOut);
	}
	protected void hideTitleBarLow(final boolean doHide)
	{
		// Posted to the UI thread so it can be called from any thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				SlidingMenu sm = getSlidingMenu();
				View titleBar = findViewById(R.id.titleBar);
				if (titleBar != null)
					titleBar.setVisibility(doHide ? View.GONE : View.VISIBLE);
				// An offset of 0 is used while the bar is hidden or no group is set. Otherwise the
				// standard offset applies.
				if (doHide || !isGroupSet())
					sm.setBehindOffset(0); //no title bar or no group yet, so no offset
				else
					sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			}
		});
	}
	/**
	 * Passing null brings back the group or app name. An empty string is shown as it is, which
	 * leaves the title blank.
	 */
	public void setTitleBar(String titleBarOverride)
	{
		titleOverride = titleBarOverride;
		refreshTitleBar();
	}
	protected void refreshTitleBar()
	{
		if (Var.isEmpty(titleOverride))
			getApp().getTitleBarOverride(this);
		TextView groupName = (TextView)findViewById(R.id.titleBarGroupName);
		if (groupName != null)
		{
			if (titleOverride == null)
			{
				String groupNameOrAppName = getGroupName();
				// When no group name is available the app's menu name is shown instead.
				if (Var.isEmpty(groupNameOrAppName))
					groupNameOrAppName = getApp().getMenuName(this);
				groupName.setText(groupNameOrAppName);
			}
			else
				groupName.setText(titleOverride);
		}
		LinearLayout appButton = (LinearLayout)findViewById(R.id.titleBarAppButton);
		if (appButton != null)
		{
			appButton.setBackgroundResource(getApp().getTitleIconId());
			
			TextView appImageDate = (TextView)findViewById(R.id.titleBarAppButtonDate);
			// The date text is cleared for other apps so that a stale day number does not stay on
			// their icon.
			if (getApp() == App.CALENDAR)
				setCurrentDate(appImageDate);
			else
				appImageDate.setText("");
		}
	}
	public void ensureApp(App app)
	{
		App oldApp = getApp();
		setApp(app);
		// Compared against the app held before setApp, so this decides whether the new app can be
		// shown without leaving this activity.
		boolean stayInActivity = oldApp.isSameActivityAs(app);
		if (stayInActivity)
		{
			final Intent i = new Intent(APP_CHANGED);
			final Activity activity = this;
			// The APP_CHANGED broadcast is posted rather than sent at once, so it goes out after
			// this call returns. This activity's own app receiver then refreshes the title and
			// calls handleAppChanged.
			new Handler().postDelayed(
				new Runnable()
				{
					@Override
					public void run()
					{
						activity.sendBroadcast(i);
					}
				}
			, 1);
		}
		else
		{
			final Intent i = new Intent(this, app.getActivityClass());
			// CLEAR_TOP reuses an existing instance of the target activity in the task. After 400
			// ms this activity finishes and starts the target with no transition animation.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			final Activity activity = this;
			new Handler().postDelayed(
				new Runnable()
				{
					@Override
					public void run()
					{
						activity.finish();
						activity.startActivity(i);
					}
				}
			, 400);
		}
	}
	protected void onAppMenuOpening()
	{
	}
	public void alert(String s)
	{
		// Nothing is shown while the activity is finishing or paused. Otherwise any earlier dialog
		// is dismissed first.
		if (!isFinishing() && !paused)
		{
			hideAnyAlert();
			displayedAlert = new AlertDialog.Builder(this).setMessage(s).setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}
			).show();
		}
	}
	public void hideAnyAlert()
	{
		if (displayedAlert != null)
		{
			displayedAlert.dismiss();
			displayedAlert = null;
		}
	}
	public void showNotificationDialog(final String msg, final String groupId, final String postId, final int count)
	{
		// Either button cancels all of this app's status-bar notifications and forgets the dialog.
		// View either jumps straight to the post when this is MainActivity, or starts MainActivity
		// with the message extras and finishes this activity.
		hideAnyAlert();
		final SelreRoActivity activity = this;
		final android.app.NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		AlertDialog.Builder ad = new AlertDialog.Builder(this).setMessage(msg).setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					notificationManager.cancelAll();
					displayedAlert = null;
				}
			}
		).setPositiveButton(getString(R.string.view),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					displayedAlert = null;
					notificationManager.cancelAll();
					if (activity instanceof MainActivity)
					{
						MainActivity selrero = (MainActivity)activity;
						setGroup(groupId, "");
						showContent();
						selrero.getWebView().gotoNotificationUrlFor(groupId, postId, count);
					}
					else
					{
						setGroup(groupId, "");
						Intent i = new Intent(activity, MainActivity.class);
						// More than one notification opens the notifications app and a single one
						// opens the stream. For example, a count of 3 gives NOTIFICATIONS and 1
						// gives STREAM.
						setApp(count > 1 ? App.NOTIFICATIONS : App.STREAM);
						i.putExtra("message", msg);
						i.putExtra("groupId", groupId);
						i.putExtra("postId", postId);
						i.putExtra("count", count);
						activity.finish();
						activity.startActivity(i);
					}
				}
			}
		);
		displayedAlert = ad.show();
	}
}
