/*
 * Hosts the app's main web view and decides what it loads first: a target from a push notification
 * or a native screen, a pending logout, a deep link that carries credentials, or the initial login
 * or app URL, which is posted after a 300 ms delay. getInitialURL builds either a login-action URL
 * with credentials, push device parameters and a ref back to the current app, or a direct
 * app-and-group URL. changeToInitialApp may start another activity in place of this one. Progress,
 * splash and saved startup extras move through showProgress, setProgressVal and
 * hideProgressAndSplash. Static fields carry state across instances and callbacks.
 */
package com.selrero.airsetlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.yelp.android.webimageview.ImageLoader;

import java.util.List;

/**
 * The main SelreRo activity: hosts the web view, handles login, push notifications
 * and the tutorial overlay.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends SelreRoSlidingActivity implements PullToRefreshBase.OnRefreshListener<WebView>
{
    /**
     * Set to the refreshable view of a freshly inflated pull-to-refresh layout in every onCreate;
     * when not reloading as root, the previous one is detached and destroyed first.
     */
    private SelreRoWebView webView;
    /**
     * Looked up by id in initUI from the main layout; hideProgressAndSplash checks it for null
     * before completing a refresh.
     */
    private SelreRoPullToRefreshWebView pullToRefreshWebView;
    public void setWebView(SelreRoWebView webView) { this.webView = webView; }
    public SelreRoWebView getWebView() { return webView; }

    /**
     * Static, so every instance sees the value from the latest onCreate, which compares the
     * branding app id with APP_ID_DALMETIA.
     */
    private static boolean isDalmetia;
    public static boolean getIsDalmetia() { return isDalmetia; }

    /**
     * One dialog shared by all instances: showProgress resets it to 0, setProgressVal moves it,
     * and hideProgressAndSplash hides it.
     */
    static private MyCrossActivityProgressDialog myProgressDialog = new MyCrossActivityProgressDialog(null, " ", false);
    /**
     * Set true by showProgress, and false by hideProgressAndSplash and by a root reload in
     * onCreate.
     */
    private boolean loading = true;
    /**
     * initUI re-checks this only while it is false. hideProgressAndSplash follows startup extras
     * only while it is true.
     */
    private boolean networkIsAvailable;
    /**
     * Static flag. gotoUrlIfPassedExtras and handleAppChanged consume it by clearing it and
     * calling the web view's logout; onStop also clears it.
     */
    private static boolean waitingToLogout = false;
    public static void setWaitingToLogout() { waitingToLogout = true; }
    
    /**
     * Set by handleGroupChanged and cleared by showContentIfGroupChanging, so content is shown
     * once per group change.
     */
    private boolean inGroupChanged = false;
    /**
     * The splash is shown at most once through this flag, by initUI or handleLoadError, which
     * clear it; a root reload sets it again only when offline.
     */
    private boolean needFirstTimeSplash = true;
    /**
     * Makes changeToInitialApp hand off to another activity at most once per instance.
     */
    private boolean changedToInitialApp = false;
    /**
     * Marks a queued start-up load as still wanted; the runnables check it and clear it, and
     * onNewIntent clears it so a newer intent's target is not overwritten.
     */
    public boolean needsInitialUrl = false;

    public static final boolean ALWAYS_LOG_IN = false;
    
    /**
     * Set in onCreate; the first login URL built afterwards gets noError=1 appended and clears it.
     */
    public static boolean initialLogin = false;
    
    public static final String EC_STRATEGY = "AES/ECB/PKCS7Padding";
    public static final String APP_ID_SELRERO = "com.selrero.selrero";
    public static final String APP_ID_DALMETIA = "com.dalmetia.dalmetia";
    
    public static final String FACEBOOK_APP_ID_NET =   "YOUR_FACEBOOK_APP_ID_NET";
    public static final String FACEBOOK_APP_ID_COM =   "YOUR_FACEBOOK_APP_ID_COM";
    public static final String FACEBOOK_APP_ID_LOCAL = "YOUR_FACEBOOK_APP_ID_LOCAL";
    
    // Types of notification
    public static final int NOTIFICATION_TYPE_PUSH_MESSAGE = 0;
    /**
     * These values become the notification id in generateNotification, so a new notification of
     * the same type replaces the one already shown.
     */
    public static final int NOTIFICATION_TYPE_REMINDER     = 1;

    // Push app ids
    public static final int PUSH_APP_ID_SELRERO = 0;
    public static final int PUSH_APP_ID_DALMETIA = 1;

    // Request codes
    public static final int PICK_FROM_CAMERA = 0;
    public static final int PICK_FROM_FILE   = 1;
    public static final int RELOAD_DATABASE  = 2;
    public static final int VIEW_EVENT       = 3;
    public static final int EDIT_EVENT       = 4;
    public static final int EDIT_SHARE       = 5;

    /**
     * Received by loadInitialUrlReceiver only between onStart and onStop, while it is registered.
     */
    public static final String LOAD_INITIAL_URL_ACTION = "com.selrero.airsetlib.LOAD_INITIAL_URL";
    
    /**
     * Sent by onConfigurationChanged for receivers elsewhere in the app.
     */
    public static final String CONFIGURATION_CHANGED = "com.selrero.airsetlib.CONFIGURATION_CHANGED";
    
    public static final String GROUPS_PATH = "/Mobile/Groups.jsp";
    
    // the instance of this activity in this use of the app that is showing right now.
    public static MainActivity theInstanceIfThereIsOne;
    
    // Loads the initial URL when LOAD_INITIAL_URL_ACTION is broadcast
    private final BroadcastReceiver loadInitialUrlReceiver =  new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Login is not forced here, so the result is a login URL only when no user has logged
            // in; otherwise it is the current app and group page.
            String url = getInitialURL(false);
            getWebView().loadUrl(url);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // if an activity was already created but there is no saved state, we're
        // being reloaded as the root activity
        
        boolean reloadingRoot = false;
        
        // Any exception or error during setup is logged through SelreRoDatabase.e and swallowed,
        // so the activity stays in whatever state it had reached.
        try
        {
            // A null bundle after an activity already existed means a fresh root start, not a
            // restore after rotation or process death.
            if (hasAnyActivityBeenCreated && savedInstanceState == null)
            	reloadingRoot = true;
            
            super.onCreate(savedInstanceState);

            String appId = getBrandingInterface().getAppId();
            // The Facebook token appears in the log only as whether it is set.
            Log.i("SelreRo", "MainActivity.onCreate(): " + getServerPrefix() 
                    + ", stored user=" + getUserName() 
                    + ", fbAccessToken=" + (Var.notEmpty(getFacebookAccessToken()) ? "<set>" : "<none>")
                    + ", userId=" + getStoredUserId() 
                    + ", groupId=" + getGroupId()
                    + ", groupName=" + getGroupName()
                    + ", app=" + getAppNullForNoneSet());
            
            // first check the current session
            cleanUpInvalidUserState();

            // the next login URL is the initial one
            initialLogin = true;

            // Copies the launching intent's extras into startupExtras, which is read below and
            // again in hideProgressAndSplash.
            saveIntentExtrasIfNeeded();
            
            isDalmetia = appId.equals(APP_ID_DALMETIA);
            WebView oldWebView = webView;
            
            // Published statically; onDestroy clears it only if it still points to this instance,
            // so an older instance being destroyed cannot wipe a newer one.
            theInstanceIfThereIsOne = this;
            
            // A root reload keeps the stored app and resets the loading and paused flags. The
            // splash is wanted only when offline: for example, offline gives true and initUI then
            // shows the splash.
            if (reloadingRoot)
            {
                loading = false;
                paused = false;
                networkIsAvailable = isNetworkAvailable();
                
                needFirstTimeSplash = (networkIsAvailable ? false : true); 
            }
            else
            {
                // fall back to Stream if the stored app can't be used, and
                // discard the old webview
                
                App app = getApp();
                // A stored app that cannot serve group switching or is unavailable is replaced by
                // Stream before any URL is built from it.
                if (!app.isUsefulForGroupSwitch() || !app.isAvailable())
                {
                    setApp(App.STREAM);
                }
                
                if (oldWebView != null)
                {
                    // The field is cleared and the view detached from its parent before destroy,
                    // so no layout keeps a destroyed web view.
                    setWebView(null); // help gc
                    
                    ViewGroup parent = (ViewGroup)oldWebView.getParent();
                    if (parent != null)
                    	parent.removeView(oldWebView);
                    oldWebView.destroy();
                }
            }
            
            // Pull to refresh
            final LayoutInflater inflater = getLayoutInflater();
            // Inflated with no parent; only its inner refreshable view is kept as webView.
            SelreRoPullToRefreshWebView pullToRefresh = (SelreRoPullToRefreshWebView)inflater.inflate(R.layout.fragment_pull_refresh_webview, null);
            setWebView(pullToRefresh.getRefreshableView());
            
            View contentView = inflater.inflate(R.layout.main, null);
            setContentView(contentView);
            
            // initUI uses findViewById, so it must follow setContentView.
            initUI();
            
            // Check for any extras passed in from the intent
            final Bundle extras = startupExtras;
            
            String message = (extras != null ? extras.getString("message") : null);
            // True for a push message or a url extra. For example, extras holding only url give
            // true: startupExtras is cleared and the delayed initial load below is skipped.
            boolean hasMessage = (message != null || (extras != null && extras.getString("url") != null));
            
            if (hasMessage || waitingToLogout)
            {
                // Clearing startupExtras keeps hideProgressAndSplash from replaying the same
                // extras; the runnable uses the local copy.
                startupExtras = null;
                needsInitialUrl = true;
                // onCreate already runs on the UI thread, so runOnUiThread runs this at once.
                runOnUiThread(new Runnable ()
                {
                    public void run()
                    {
                        if (needsInitialUrl)
                        {
                            needsInitialUrl = false;
                            gotoUrlIfPassedExtras(extras);
                        }
                    }
                });
            }
            
            boolean alsoGoToAppropriateUrl = true;
            boolean phoneIsOnline = isNetworkAvailable();

            // Returns false when GCM registration was just started, which suppresses the initial
            // load.
            alsoGoToAppropriateUrl = registerForGCM(alsoGoToAppropriateUrl, phoneIsOnline);
            
            // A restored instance relies on onRestoreInstanceState for its page, and a message
            // already chose a target, so neither loads the initial URL.
            if (hasMessage || savedInstanceState != null)
            	alsoGoToAppropriateUrl = false;
            
            // Handle deep linking
            Intent intent = getIntent();
            // A VIEW intent is used only when userId, emailAddress and password are all non-empty
            // query parameters; otherwise the link is ignored.
            if (Intent.ACTION_VIEW.equals(intent.getAction()))
            {
                Uri data = intent.getData();
                
                String userId        = data.getQueryParameter("userId");
                String emailAddress  = data.getQueryParameter("emailAddress");
                String password      = data.getQueryParameter("password");
                
                // if all the fields were present
                if (Var.notEmpty(userId) && Var.notEmpty(emailAddress) && Var.notEmpty(password))
                {
                    // ask the user before switching to the account in the link
                    final String linkEmail = emailAddress;
                    final String linkPassword = password;
                    // On OK the link's account is stored and a forced login URL is opened; cancel
                    // changes nothing. The delayed initial load below can still run either way.
                    new AlertDialog.Builder(this).setMessage("Sign in as " + emailAddress + "?").setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            setUserNameAndPassword(linkEmail, linkPassword);
                            getWebView().gotoUrl(getInitialURL(true));
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
                }
            }
            
            // Offline with no stored credentials nothing is loaded here; initUI has already shown
            // the network dialog for that case.
            if (alsoGoToAppropriateUrl && (phoneIsOnline || getHaveUserCredentials()))
            {
                // Built now, before the delay, so it reflects the current login state, and it
                // consumes initialLogin here.
                final String theUrl = getInitialURL(false);
                
                needsInitialUrl = true;
                // post to make sure that the webview is ready to actually display content
                new Handler().postDelayed(new Runnable()
                {
                    public void run() 
                    {
                        if (needsInitialUrl)
                        {
                            App app = getApp();
                            // A Stream-class app loads the URL in place. Other apps try to switch
                            // activity; when the switch is refused (already switched, no
                            // credentials, or database reloading), the URL loads here instead.
                            if (app.isStreamClass() || !changeToInitialApp())
                            {
                                needsInitialUrl = false;
                                getWebView().loadUrl(theUrl);
                            }
                        }
                    }
                }, 300/* ms */);
            }
        }
        catch (Throwable t)
        {
            SelreRoDatabase.e("SelreRo", "onCreate exception", t);
        }
    }

    /**
     * Returns its input unchanged unless the GSF package exists, the phone is online and there is
     * no registration id yet. Then it starts registration with the branding's Google API token and
     * returns false.
     */
    public boolean registerForGCM(boolean alsoGoToAppropriateUrl,
            boolean phoneIsOnline) {
        // Push notifications need the Google Services Framework package
        if (doesContainGsfPackage())
        {
        	if (phoneIsOnline)
        	{
            	GCMRegistrar.checkDevice(this);
            	GCMRegistrar.checkManifest(this);
        	
	            final String registrationId = GCMRegistrar.getRegistrationId(this);

	            // An empty registration id from GCMRegistrar means this device has not been
	            // registered yet.
	            if (registrationId.equals("")) 
	            {
	                // Registers the application if not registered yet.
	                GCMRegistrar.register(this, getBrandingInterface().getGoogleAPIToken());
	                alsoGoToAppropriateUrl = false;
	            } 
	        }
        }
        return alsoGoToAppropriateUrl;
    }

    /**
     * Shows the tutorial step for the stored state, then moves the state on by nextState.
     * SEEN_NOTHING shows tutorial1 and the backdrop, SEEN_GROUP shows tutorial2 and the backdrop,
     * and any other state hides all three. A true checkNumber stops early at SEEN_ALL.
     */
    public void initTutorial(boolean checkNumber)
    {
    	TutorialState tutState = getTutorialState();
    	
    	// this will bail if the tutorial is already complete
    	if (checkNumber && tutState == TutorialState.SEEN_ALL)
    		return;
    	
    	// if there's no logged in user - things are not even a consideration
    	if (!getHasLoggedIn())
    		return;

		
		View tutView1 = findViewById(R.id.tutorial1);
		View tutView2 = findViewById(R.id.tutorial2);
		View tutViewBack = findViewById(R.id.tutorialBack);
    	
		// the layout may not contain the tutorial views
		if (tutView1 == null || tutView2 == null || tutViewBack == null)
			return;
				
		boolean showTV1 = false;
		boolean showTV2 = false;
		boolean showTVBack = false;
    	
    	// decide which tutorial views to show for the current state
    	if (tutState == TutorialState.SEEN_NOTHING)
    	{
    		showTV1 = true;
    		showTVBack = true;
    	}
    	else if (tutState == TutorialState.SEEN_GROUP)
    	{
    		showTV2 = true;
    		showTVBack = true;
    	}

		tutView1.setVisibility(showTV1 ? View.VISIBLE : View.INVISIBLE);
    	tutView2.setVisibility(showTV2 ? View.VISIBLE : View.INVISIBLE);
    	tutViewBack.setVisibility(showTVBack ? View.VISIBLE : View.INVISIBLE);
    	
    	// An ARGB color, mostly opaque black, so the backdrop dims the content under it.
    	tutViewBack.setBackgroundColor(0xc8000000);
    	tutViewBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Passing false lets the tap run even when the state is SEEN_ALL; that hides every
				// view and advances the state again.
				initTutorial(false);
			}
		});
    	
    	// The backdrop is raised before the card so the card ends on top.
    	if (showTVBack)
    		tutViewBack.bringToFront();
    	
    	if (showTV1)
    		tutView1.bringToFront();
    	else if (showTV2)
    		tutView2.bringToFront();

		// figure out where to advance to then set it up
		TutorialState newTut = tutState.nextState();
		
		// The state advances whenever the method gets past its early returns, even on a pass that
		// shows nothing.
		setTutorialState(newTut);
    	
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // ImageLoader is initialized again on every start.
        ImageLoader.initialize(this, null);
        
        // register receiver that reloads the initial URL on request
        registerReceiver(loadInitialUrlReceiver, new IntentFilter(LOAD_INITIAL_URL_ACTION));
    
        // Repeated on every start, not only in onCreate, so a returning activity checks the cookie
        // user against the stored user again.
        cleanUpInvalidUserState();
    }
    
    /**
     * CookieSyncManager is created before any cookie is read. Logout happens only when both ids
     * are non-empty and differ; for example, stored "12" with cookie "34" logs out. If either id
     * is empty there is no check. Without stored credentials all cookies are deleted.
     */
    public void cleanUpInvalidUserState()
    {
        CookieSyncManager.createInstance(this);

        // check the cookie userid and the stored userid
        
        String cookieUserId = WebUtils.getCookieValue("id");
        String storedUserId = getStoredUserId();
        
        // if the user changed, log out
        if (Var.notEmpty(storedUserId) && Var.notEmpty(cookieUserId)) 
        {
            if (!storedUserId.equals(cookieUserId))
                logout();
        }

        if (!getHaveUserCredentials())
            deleteAllCookies();
    }
    
    @Override
    protected void onPause()
    {
        // Startup extras not used before pausing are dropped, so a later hideProgressAndSplash
        // cannot replay them.
        startupExtras = null;
        
        super.onPause();
    }
    
    @Override
    protected void onStop()
    {
        // unregister the receiver registered in onStart
        unregisterReceiver(loadInitialUrlReceiver);
        
        startupExtras = null;
        waitingToLogout = false;
        // The progress dialog is static and outlives this instance, so it is hidden when the
        // activity stops.
        hideProgressAndSplash();

        super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        // Another instance may already have replaced the static reference, so it is cleared only
        // when it is still this one.
        if (theInstanceIfThereIsOne == this)
            theInstanceIfThereIsOne = null;
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        
        // saveIntentExtrasIfNeeded reads getIntent, so the new intent must be set first.
        setIntent(intent);
        
        // Cancels the delayed start-up load from onCreate so this intent's target wins.
        if (needsInitialUrl)
            needsInitialUrl = false;

        saveIntentExtrasIfNeeded();

        // The extras are taken and cleared at once. With no extras, gotoUrlIfPassedExtras can
        // still carry out a pending logout.
        final Bundle extras = startupExtras;
        startupExtras = null;
        
        runOnUiThread(new Runnable ()
        {
            public void run()
            {
                gotoUrlIfPassedExtras(extras);
            }
        });
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        hideTitleBarIfNeeded(lastLogoutState);
        
        // False when adb is null, so the groups menu opens only with a loaded database whose
        // status is current.
        boolean dbIsFresh = (adb != null && adb.getStatus(true) == SelreRoDatabase.DB_STATUS_CURRENT); 
                
        // logged in without a group and a current database: open the groups menu once
        if (!isGroupSet() && getHasLoggedIn() && dbIsFresh)
        {
        	// The flag lives on the web view, which onCreate recreates, so the menu auto-opens at
        	// most once per web view.
        	if (!getWebView().getHasOpenedToGroups())
        	{
	            int badgeCount = WebUtils.getBadgeCountFromCookie();
	            
	            setBadge(badgeCount);
	            
				getWebView().setHasOpenedToGroups(true);
	    		showMenu();
        	}
        }
    }

    @Override
    public void showMenu()
    {
    	super.showMenu();
        if (getAdb().isLoadingMemOnlyGroups())
        {
        	// show progress while the memory-only groups are loading
            showProgress();
            // While no group is set and the user is logged in, setProgressVal halves this, so the
            // bar shows 25.
            setProgressVal(50); // special progress for groups from memdb
        }
    }

    /**
     * Scans every installed package for the Google Services Framework. Both registerForGCM and
     * getPushRegistrationId call it.
     */
    public boolean doesContainGsfPackage() {
        boolean containsGsf = false;
        PackageManager pm = getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (PackageInfo pi : packs) 
        {
            if (pi.packageName.equals("com.google.android.gsf")) 
            {
                containsGsf = true;
                break;
            }
        }
        return containsGsf;
    }

    /**
     * Builds the start URL. For example, user "a", password "pw", no Facebook token, not logged
     * in: prefix + "/loginAction.do?name=a&password=pw&c=true&remainLoggedInString=on" + push and
     * ref params, plus "&noError=1" the first time, then passed through brandInitialURL.
     */
    public String getInitialURL(boolean forceLogin) {
        String loginUrl, fbAccessToken;
        // One-slot array that getUserNameAndPassword fills with the password.
        String[] retPassword = new String[1];
        String username = getUserNameAndPassword(retPassword);
        String password = retPassword[0];
        fbAccessToken = getFacebookAccessToken();

        if (username == null)
            username = "";
        
        // if we have an fb access token, don't use the username/password
        if (Var.isEmpty(password) || Var.notEmpty(fbAccessToken))
            password = "";

        String pushParams = getPushParams(true);
        String refParam = getRefParam(true);
        
        if (forceLogin || !getHasLoggedIn())
        {
            // login is forced or nobody has logged in yet: go through the login action
            loginUrl = getServerPrefix() + "/loginAction.do?name=" + Utils.encodeURI(username) + "&password=" + Utils.encodeURI(password) + "&c=true&remainLoggedInString=on" + pushParams + refParam;
            if (Var.notEmpty(fbAccessToken))
                loginUrl += "&facebookAccessToken=" + Utils.encodeURI(fbAccessToken);
            
            if (initialLogin)
            {
                initialLogin = false;
                loginUrl += "&noError=1";
            }
        }
        else
        {
            // already logged in: go straight to the current app and group
            loginUrl =  getUrlForCurrentAppAndGroup();
        }
        
        return getBrandingInterface().brandInitialURL(loginUrl);
    }

    /**
     * Returns "" when no app is set or the app has no path of its own. Otherwise it returns a ref
     * to the encoded current app URL, led by "&" when subsequent is true or "?" when it is false.
     */
    public String getRefParam(boolean subsequent)
    {
        String refParam = "";
        
        App app = getAppNullForNoneSet();
        String appPath = (app != null ? app.getPath() : null);
        if (appPath != null)
        {
            String delim = (subsequent ? "&" : "?");
            refParam =  delim + "ref=" + Utils.encodeURI(getUrlForCurrentAppAndGroup());
        }
        
        return refParam;
    }
    
    public String getPushParams(boolean subsequent)
    {
        // With GSF missing or no registration yet, this is "" and no push parameters are added.
        String regId = Var.nullToEmpty(getPushRegistrationId());
        
        String delim = (subsequent ? "&" : "?");
        // For example, regId "r1" with subsequent true gives "&deviceID=r1&appID=" plus the
        // branding app id; the id is not URI-encoded.
        return (!regId.equals("") ? delim + "deviceID=" + regId + "&appID=" + getBrandingInterface().getAppId() : "");
    }
    
    /**
     * Apps with no path fall back to Calendar.jsp for CALENDAR and to Members.jsp otherwise.
     * "?gi=" plus the group id is added only when a group is set and the app needs it; for
     * example, group 7 gives prefix + path + "?gi=7".
     */
    public String getUrlForCurrentAppAndGroup()
    {
        App app = getApp();
        String appPath = app.getPath();
        if (appPath == null)
        {
        	// apps without their own path fall back to a default page
        	if (app == App.CALENDAR)
        		appPath = "/Mobile/Calendar.jsp";
        	else
        		appPath = "/Mobile/Members.jsp";
        }
        String url = getServerPrefix() + appPath;

        String groupId = getGroupId();
        if ((groupId != null && app.getNeedsGroupParam()))
            url += ("?gi=" + groupId);
        
        return url;
    }
    
    /**
     * Returns true only when it started the stored app's activity and finished this one. It needs
     * a non-Stream app, stored credentials, no database reload and no earlier switch.
     */
    public boolean changeToInitialApp()
    {
        boolean changed = true;
        
        App app = getApp();
        if (!changedToInitialApp && !app.isStreamClass() && getHaveUserCredentials() && !SelreRoDatabase.isReloading())
        {
            changedToInitialApp = true;
            
            // open the stored app's activity in place of this one
            Class appClass = app.getActivityClass();
            Intent intent = new Intent(this, appClass);
            // No transition animation, so the hand-off does not show as a screen change.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Finishing this activity keeps back from returning to it.
            finish();
        }
        else
            changed = false;
        
        return changed;
    }
    
    public String[] getSenderIds()
    {
        // The same token registerForGCM uses as the sender when it registers.
        return new String[] {getBrandingInterface().getGoogleAPIToken()};
    }
    
    // Save off any extras from the intent, especially if it was caused by a push
    // notification.
    private void saveIntentExtrasIfNeeded()
    {
        // Cleared first so an intent without extras leaves no stale bundle from an earlier intent.
        startupExtras = null;
        
        if ((getIntent() != null) && (getIntent().getExtras() != null))
        {
            // A copy, so later changes to the intent's extras do not reach startupExtras.
            startupExtras = new Bundle(getIntent().getExtras());
            if (startupExtras != null) {}
        }
    }
    
    private void initUI()
    {
        // Also called from the network dialog's retry button.
        pullToRefreshWebView = (SelreRoPullToRefreshWebView) findViewById(R.id.pull_refresh_webview);

        // only re-check network availability if we were offline
        boolean networkWasAvailable = networkIsAvailable;
        // Once the network is known to be up it is not checked again here.
        if (!networkWasAvailable)
            networkIsAvailable = isNetworkAvailable();
        
        // decide whether to show splash
        if (needFirstTimeSplash)
        {
            needFirstTimeSplash = false;
            showSplash(this);
        }
        
        boolean haveCredentials = getHaveUserCredentials();
        
        // only do this logic if we were offline
        if (!networkWasAvailable)
        {
            // These branches run only when the network was down before this call: back online
            // shows progress, and still offline without credentials shows the error dialog.
            // Offline with credentials shows nothing.
            if (networkIsAvailable)
            {
                // our network is back
                showProgress();
            }
            else if (!haveCredentials)
            {        
                // Inform the user we're not online
                showNetworkErrorDialog(getNetworkNotAvailableMessage(this, haveCredentials), R.string.tryAgain);
            }
        }
    }
    
    /**
     * The splash is shown when it has never been shown or forceSplash asks for it; showSplash does
     * nothing if one already exists.
     */
    public void handleLoadError(String description, boolean forceSplash)
    {
        if (needFirstTimeSplash || forceSplash)
        {
            needFirstTimeSplash = false;
            showSplash(this);
        }
        
        showNetworkErrorDialog(description, R.string.ok);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // try and use the webViews goBack so that we don't pollute the back
            // button stacks with redundant urls
            boolean canGoBack = webView.canGoBack();
            // Going back in the web view first keeps pages out of the activity back stack; back
            // leaves the activity only when the web view has no history.
            if (canGoBack)
            {
                webView.goBackOnUIThread();
                return true;
            }
            else
                return super.onKeyDown(keyCode, event);
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    public void showNetworkErrorDialog(String description, int buttonStringResID)
    {
        // While finishing or paused the error is dropped and no dialog appears.
        if (isFinishing() || paused)
            return;
        
        // Any earlier alert is hidden first, so only one dialog shows at a time.
        hideAnyAlert();
        displayedAlert = new AlertDialog.Builder(this).setMessage(description).setPositiveButton(getString(buttonStringResID), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface arg0, int arg1)
            {
                // Retry checks the network again, then reloads the web view's last URL.
                initUI();
                webView.retryLastUrl();
            }
        }).show();
    }
    
    public void showProgress()
    {
        // Posted to the UI thread, so callers on any thread can use it; it does nothing while
        // finishing or paused.
        runOnUiThread(new Runnable ()
        {
            public void run()
            {
                if (!isFinishing() && !paused)
                {
                    loading = true;
                    myProgressDialog.setProgress(0);
                }
            }
        });
    }
    
    // progressVal will be from 0-100, 100 meaning we're done
    // progressVal is 50 from the db to go to the memory only groups
    public void setProgressVal(int progressVal)
    {
        // For example, 80 becomes 40 while no group is set, the user is logged in and memory-only
        // groups load. A value of 100 or more after this step hides progress and splash.
        SelreRoDatabase adb = getAdb();
    
        // while the memory-only groups are loading without a group set,
        // display "half progress"
        final int fProgressVal = ((!isGroupSet() && getHasLoggedIn() && adb.isLoadingMemOnlyGroups()) ?
                                   progressVal / 2 : progressVal);
                           
        runOnUiThread(new Runnable ()
        {
            public void run()
            {
                if (fProgressVal < 100)
                {
                    myProgressDialog.setProgress(fProgressVal);
                }
                else
                {
                    hideProgressAndSplash();
                }
            }
        });
    }
    
    /**
     * Takes the startup extras and clears them. They are followed only if a splash was showing and
     * the network is up; otherwise they are dropped.
     */
    private void hideProgressAndSplash()
    {
        Bundle extras = startupExtras;
        startupExtras = null;

        loading = false;
        
        myProgressDialog.hideProgress();
        
        if (isShowingSplash())
        {
            hideSplash();
            
            if (networkIsAvailable)
                gotoUrlIfPassedExtras(extras);
        }

        // only a pull in progress: its onRefreshComplete comes back here through setProgressVal(100)
        if (pullToRefreshWebView != null && pullToRefreshWebView.isRefreshing())
            pullToRefreshWebView.onRefreshComplete();
    }
    
    /**
     * A push message comes first, then a url extra, then a pending logout. count is read through
     * toString, so an int or a numeric string works, for example 3 or "3"; it must be present for
     * a message.
     */
    private void gotoUrlIfPassedExtras(Bundle extras)
    {
        // if this intent was sent by a push notification - see where it wants us to go
        final String message = (extras != null ? extras.getString("message") : null);

        if (message != null)
        {
            String groupId = extras.getString("groupId");
            String postId  = extras.getString("postId");
            String badgeCount = extras.get("count").toString();
            int badge = Integer.parseInt(badgeCount);
            
            setBadge(badge);
            
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Opening one notification target clears all of this app's notifications.
            mNotificationManager.cancelAll();
            
            // go to the proper URL...
            webView.gotoNotificationUrlFor(groupId, postId, badge);
        }
        else if (extras != null && extras.getString("url") != null)
        {
            // a web page that a native screen opened here
            webView.gotoUrl(extras.getString("url"));
        }
        else if (waitingToLogout)
        {
            waitingToLogout = false;
            webView.logout();
        }
    }
    
    public void showSplash(Context context)
    {
        // Only one splash is created; later calls do nothing while it exists.
        if (splash == null)
        {
            splash = new SplashDialog(context, getBrandingInterface().getSplashStyleId());
            splash.setContentView(getBrandingInterface().getSplashLayoutId());
            splash.show();
        }
    }
    
    public String getAppName()
    {
       return getString(getBrandingInterface().getAppNameId());
    }

    
    public String getPushRegistrationId()
    {
        // Returns "" without the GSF package, so push parameters are left out.
        return (doesContainGsfPackage() ? GCMRegistrar.getRegistrationId(this) : "");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        Intent intent = new Intent(CONFIGURATION_CHANGED);
        sendBroadcast(intent);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // need to give webView a bundle
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        // need to give webView a bundle
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onRefresh()
    {
        // Completion comes back through setProgressVal(100) and hideProgressAndSplash, which ends
        // the pull.
        showProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The web view handles its own request codes first; the active Facebook session, if any,
        // then gets the same result so its login flow can finish.
        webView.processActivityResult(requestCode, resultCode, data);
        
        // now do it all again for facebook!
        Session session = Session.getActiveSession();
        if (session != null)
            session.onActivityResult(this, requestCode, resultCode, data);
    }
    
    /**
     * Turns a push payload into a DISPLAY_MESSAGE broadcast: "msg" is renamed "message", and count
     * and appId are parsed to ints. For example, count "3" and appId "1" give 3 and 1; a missing
     * or non-numeric value throws NumberFormatException.
     */
    public static void broadcastMessage(Context context, Bundle extras)
    {
        String message = extras.getString("msg");
        String groupId = extras.getString("groupId");
        String postId = extras.getString("postId");
        String badgeCount = extras.getString("count");
        String appId = extras.getString("appId");

        int badge = Integer.parseInt(badgeCount);
        int i_appId = Integer.parseInt(appId);

        Intent intent = new Intent("com.selrero.airsetlib.DISPLAY_MESSAGE");
        intent.putExtra("message", message);
        intent.putExtra("groupId", groupId);
        intent.putExtra("postId", postId);
        intent.putExtra("count", badge);
        intent.putExtra("appId", i_appId);

        context.sendBroadcast(intent);
    }
    
    @Override
    protected void handleAppChanged()
    {
        showProgress();
        
        // special case - waiting to logout, in which case we ignore the new state
        // and go on with the logout
        if (waitingToLogout)
        {
            waitingToLogout = false;
            getWebView().logout();
        }
        else
        {
            // don't pay attention to the back stack when moving between apps
            // that are useful for group switching
            String url = getUrlForCurrentAppAndGroup();
            // History is cleared only for apps used for group switching, so back does not return
            // to the previous app.
            if (getApp().isUsefulForGroupSwitch())
                getWebView().setClearHistoryWhenLoaded();
            getWebView().loadUrl(url);
        }
    }
    
    @Override
    protected void handleGroupChanged()
    {
        showProgress();
        // showContentIfGroupChanging later consumes this flag.
        inGroupChanged = true;
        
        String url = getUrlForCurrentAppAndGroup();
        // Back must not return to the previous group's pages, so history is always cleared here.
        getWebView().setClearHistoryWhenLoaded();
        getWebView().loadUrl(url);
        // The tutorial advances a step on each group change until it reaches SEEN_ALL.
        initTutorial(true);
    }
    
    /**
     * Posts a system notification that opens contentActivityClass with the push extras. count must
     * be a numeric string.
     */
    public static void generateNotification(Context context, int notificationIntentFlags, Bundle extras, int rIcon, Class contentActivityClass,
                                            String notificationSoundUri, int notificationType)
    {
        String message = extras.getString("message");
        String title = extras.getString("title");
        String body = extras.getString("body");
        int badgeCount = Integer.parseInt(extras.getString("count"));
        Long then = extras.getLong("when");
        long when = ((then != null) ? then : System.currentTimeMillis());

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent intent = new Intent(context, contentActivityClass);
        // A unique action keeps this PendingIntent from matching an earlier one, so each
        // notification carries its own extras.
        intent.setAction(Long.toString(System.currentTimeMillis()));

        intent.putExtras(extras);
        intent.setFlags(notificationIntentFlags);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        
        NotificationCompat.Builder b = new NotificationCompat.Builder(context)
            .setContentTitle(title)
            .setContentText(body)
            .setTicker(message)
            .setSmallIcon(rIcon)
            .setContentIntent(contentIntent)
            .setNumber(badgeCount)
            .setAutoCancel(true);
        
        b.setWhen(when);
        
        // Vibration is the only default added here; the sound is set separately below.
        int defaults = 0;
        AudioManager audio = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        int ringerMode = audio.getRingerMode();
        if ((ringerMode & AudioManager.RINGER_MODE_VIBRATE) != 0)
            defaults |= Notification.DEFAULT_VIBRATE;
        b.setDefaults(defaults);
        
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone notificationSoundRingtone = RingtoneManager.getRingtone(context, notificationSound);
        
        // The custom sound URI is used only when a default notification ringtone exists.
        if (null != notificationSoundRingtone)
            b.setSound(Uri.parse(notificationSoundUri));
        
        Notification n = b.getNotification();
        // The badge number is set on the notification as well as through the builder.
        n.number = badgeCount;
        mNotificationManager.notify(notificationType, n);
    }

    /**
     * When the session opens with a token, the stored user name and password are cleared, the
     * token is saved, and a forced login URL with the token is opened. A failed login alerts the
     * user; any other state is only logged.
     */
    public void initFacebookLogin()
    {
        Activity activity = this;
        openActiveFacebookSession(activity, true, new Session.StatusCallback()
        {
            @Override
            public void call(Session session, SessionState state, Exception exception)
            {
                if (session.isOpened()) 
                {
                    String accessToken = session.getAccessToken();
                    if (Var.notEmpty(accessToken))
                    {
                        setUserNameAndPassword(null, null);
                        setFacebookAccessToken(accessToken);
                        
                        String url = getInitialURL(true);
                        webView.gotoUrl(url);
                    }
                } 
                else if (state == SessionState.CLOSED_LOGIN_FAILED)
                {
                    Log.w("SelreRo.fb", "...facebook session not opened - will do nothing.  State=" + state + ", exception=" + exception);
                    alert(String.format(getString(R.string.fbLoginError), getAppName()));
                }
                else
                    // just return and allow the user to retry
                    Log.w("SelreRo.fb", "...facebook session not opened - will do nothing.  State=" + state + ", exception=" + exception);
            }
        });
    }
    
    private Session openActiveFacebookSession(Activity activity, boolean allowLoginUI, Session.StatusCallback statusCallback)
    {
        return openActiveFacebookSession(activity, allowLoginUI, new Session.OpenRequest(activity).setCallback(statusCallback));
    }
    
    private Session openActiveFacebookSession(Context context, boolean allowLoginUI, Session.OpenRequest openRequest)
    {
        // A new session is built on every call, using the app id for the current server.
        Session session = new Session.Builder(context).setApplicationId(getFacebookAppId()).build();
        SessionState state = session.getState();
        if (null != state) 
        {         
            // Opens for read when a token is cached or login UI is allowed, and returns null
            // otherwise. initFacebookLogin passes true, so it opens whenever the state is
            // non-null.
            if (state.equals(SessionState.CREATED_TOKEN_LOADED) || allowLoginUI) 
            {
                Session.setActiveSession(session);
                session.openForRead(openRequest);
                return session;
            } 
            else if (state.equals(SessionState.CLOSED_LOGIN_FAILED))
            {
                alert(String.format(getString(R.string.fbLoginError), getAppName()));
            }
        }
        
        return null;
    }
    
    public String getFacebookAppId() {
        // Picks the first app id whose server substring appears in the prefix, and the LOCAL id
        // otherwise.
        return (getServerPrefix().contains("service-net.example") ?
                FACEBOOK_APP_ID_NET :
                (getServerPrefix().contains("service-com.example") ?
                 FACEBOOK_APP_ID_COM :
                 FACEBOOK_APP_ID_LOCAL));
    }

	// If we were waiting for the new group to be applied, let's keep whatever content was loading up now
	public void showContentIfGroupChanging() 
	{
		// Does nothing unless a group change is pending, so content is shown once per change.
		if (inGroupChanged)
		{
			inGroupChanged = false;
			showContent();
		}
	}
}
