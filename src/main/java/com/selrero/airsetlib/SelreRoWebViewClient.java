/*
 * Routes navigation for a MainActivity WebView and keeps native state in step with the page that
 * is showing. shouldOverrideUrlLoading sends each URL to an email app, the browser or an audio
 * player, or else loads it here after adding parameters to logout and login URLs. onPageFinished
 * reads the URL to update the title bar, login and Facebook state, the current app, WebView
 * history, the badge and the groups menu. Load errors record the failing URL, show a bundled error
 * page and let the activity report the problem. Most state lives in MainActivity statics and in
 * the view itself, which every callback casts to SelreRoWebView.
 */
package com.selrero.airsetlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

public class SelreRoWebViewClient extends WebViewClient {

    private static final boolean FORCE_SWITCH_TO_CALENDAR = false;

    private MainActivity context;

    public SelreRoWebViewClient(MainActivity context) {
        this.context = context;
    }

    /**
     * Intercepts navigation so that mail, external and media links are handed to other apps,
     * while pages of our own server are loaded in this WebView.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("ext")) {
            url = url.substring(3);
        }

        // Check if the URL is actually "use email app" request
        if (url.startsWith("mailto:")) {
            // The parsed recipient, subject, body and cc go into a send intent. The WebView is
            // then reloaded, and true is returned so it never tries to load the mailto URL itself.
            MailTo mt = MailTo.parse(url);
            Intent i = SelreRoWebViewClient.newEmailIntent(context, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
            context.startActivity(i);
            
            SelreRoWebView awv = (SelreRoWebView) view;
            awv.reloadOnUIThread(0);
            
            return true;
        }

        // Returning true without loading drops the URL.
        if (url.startsWith("js:")) {
            Log.w("SelreRo.Web", "WARNING: unexpected iOS style URL " + url + ", ignoring");
            return true;
        }

        // These settings stay on the view for later pages, because nothing shown here resets them.
        // Image URLs then fall through and are loaded at the end.
        if (Utils.isImageUrl(url)) {
            // enable overview scaling for image urls
            WebSettings settings = view.getSettings();
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
        } else if (url.contains("Reg.jsp")) {
            // open Reg.jsp in the browser
            url += url.contains("?") ? "&" : "?";       
            // For example ".../Reg.jsp" becomes ".../Reg.jsp?app=" plus the app id, while a URL
            // that already has a query gets "&app=" instead.
            url += "app=" + MainActivity.getBrandingInterface().getAppId();       
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if (!url.contains(MainActivity.getServerPrefix()) && !url.contains("//m.facebook.com/")
                || url.contains("ForgotPassword") || url.contains(MainActivity.getServerPrefix() + "/SelreRo.jsp")) {
            // external pages are opened in the browser
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            // Reached when the URL is outside the server prefix and not mobile Facebook, or is a
            // ForgotPassword page, or is the server's SelreRo.jsp page, because && binds tighter
            // than ||.
            return true;
        } else {
            boolean isMusic = Utils.isMusicUrl(url);
            boolean isPlaylist = Utils.isPlaylistUrl(url);
            if (isMusic || isPlaylist) {
                Intent itemviewintent = new Intent(android.content.Intent.ACTION_VIEW);
                itemviewintent.setDataAndType(Uri.parse(url.replaceAll("https://", "http://")), "audio/*");
                if (isPlaylist) {
                    // only hand playlists over when more than one app can handle them
                    PackageManager pm = context.getPackageManager();
                    List<ResolveInfo> activitylist = pm.queryIntentActivities(itemviewintent, 0);
                    // With zero or one handler, returning false lets the WebView load the playlist
                    // itself.
                    if (activitylist.size() <= 1) {
                        return false;
                    }
                }
                view.getContext().startActivity(itemviewintent);
                return true;
            }
        }

        // Only when a GCM registration id exists is it added to the logout URL together with the
        // app id.
        if ((url.contains("logoutAction")) && (!GCMRegistrar.getRegistrationId(context).equals(""))) {
            url += "&deviceID=" + GCMRegistrar.getRegistrationId(context) + "&appID=" + MainActivity.getBrandingInterface().getAppId();
        }

        // For example ".../loginAction.do?u=x" becomes ".../loginAction.do?u=x&c=1".
        if (url.contains("/loginAction.do") && !url.contains("&c=")) {
            Log.w("SelreRo.web", "Warning: detected a login URL without a c=1 parameter: add it!");
            url += "&c=1";
        }
        
        // Loading here and returning true, rather than returning false, lets the progress
        // indicator be shown for every in-app navigation.
        view.loadUrl(url);
        context.showProgress();
        return true;
    }
    
    /**
     * The address is wrapped in a one-element array, while cc is passed as a plain string; the
     * message/rfc822 type asks for email handlers.
     */
    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Enables pull to refresh only on site pages that are refreshable.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        // Runs for every resource a page loads. Only site URLs change the pull-down flag; other
        // resources leave it as it was.
        if (Utils.isWebSiteUrl(url))
        {
            boolean canPullDown = Utils.isPageRefreshable(url);
            SelreRoWebView awv = (SelreRoWebView)view;
            awv.setCanPullDown(canPullDown);
        }
    }

    public void onPageStarted(WebView view, String url) {
    }

    /**
     * Called when a page has finished loading: updates the title bar, login state,
     * current app, history and menu.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        SelreRoWebView awv = (SelreRoWebView) view;

        // Read before setApp below may change it, so the later checks compare against the app that
        // was current before this page.
        App previousApp = MainActivity.getApp();

        if (!url.startsWith("file://")) {
            awv.setLastUrl(url);
        }

        boolean isLoginPage = url.contains("Login.jsp"); 
        // The login page counts as logged out even when the logged-in flag is still set.
        boolean hasLoggedIn = MainActivity.getHasLoggedIn() && !isLoginPage;
        boolean isLoggedOutPage = isLoginPage || url.contains("ForgotPassword.jsp") || url.contains("Landing.jsp") || url.contains("loginAction.do");
        final boolean isGroupsPage = url.contains("/Mobile/Groups.jsp");
        boolean showDockerTab = url.contains("Social.jsp");
        boolean isSyncPage = url.contains("Sync.jsp");
        boolean isModelsPage = url.contains("Models.jsp");
        boolean isMembersPage = url.contains("Members.jsp");

        // determine db status
        int dbStatus = SelreRoDatabase.DB_STATUS_MISSING;
        if (MainActivity.adb != null) {
            dbStatus = MainActivity.adb.getStatus(true);
        }
        boolean dbIsCurrent = (dbStatus == SelreRoDatabase.DB_STATUS_CURRENT);
        boolean dbIsLoading = (dbStatus == SelreRoDatabase.DB_STATUS_LOADING);

        context.hideTitleBarIfNeeded(isLoggedOutPage || isGroupsPage || !hasLoggedIn || dbIsLoading);

        // When the flag says logged in but the login page is showing, the view logs out. Otherwise
        // the nav bar and any stored Facebook token and session are cleared.
        if (!hasLoggedIn) {
            if (MainActivity.getHasLoggedIn()) {
                awv.logout();
            } else {
                awv.setNavBar(null);
                
                if (MainActivity.getFacebookAccessToken() != null) {
                    MainActivity.setFacebookAccessToken(null);
                    
                    Session session = Session.getActiveSession();
                    if (session != null) {
                        // Clear the token information 
                        session.closeAndClearTokenInformation();
                    }
                }
            }
        }

        String app = Var.left(Var.right(url, "/Mobile/"), ".jsp");
        // forName returns null for unknown names, so pages that do not name a registered app leave
        // the current app unchanged.
        App realApp = App.forName(app);
        if (realApp != null && realApp != previousApp) { 
            // Members goes through ensureApp and showContent, and refreshes the database first,
            // instead of only setting the app.
            if (realApp == App.MEMBERS) {
                // If we've navigated to Members, it might have been from somewhere other than our own Members menu, e.g. a link
                // in social activity.  If so we may need to refresh the DB (e.g. user edited their own profile, changed password etc.)
                if (MainActivity.adb != null) {
                    MainActivity.adb.refresh(context);
                }
                context.ensureApp(realApp);
                context.showContent();
            } else {
                // If the current page indicates we're in a different app, go there
                MainActivity.setApp(realApp);
            }
        }

        // pages of apps that are not useful for a group switch show their own page title
        boolean isTopLevelPage = realApp == null || realApp.isUsefulForGroupSwitch();
        // For example Sync.jsp maps to SYNC, which is not useful for a group switch, so the page's
        // own title is shown; Social.jsp maps to STREAM and clears the title.
        String title = isTopLevelPage ? null : view.getTitle();
        context.setTitleBar(title);

        if (isGroupsPage || isLoggedOutPage || isSyncPage 
                || isModelsPage || isMembersPage ) {
            // Clearing history here means the back button cannot go past these pages.
            view.clearHistory();
        }
        if (url.contains("Notifications.jsp")) {
            MainActivity.setBadge(0);
        }

        // These pending view actions run after the history clear above, on every finished page.
        awv.showLastSubmitMsgIfNeeded();
        awv.reloadViewIfNeeded();
        awv.clearHistoryIfNeeded();
        awv.hideAnyUploadDialog();

        if (isLoginPage) {
            // no need to set MainActivity.app
        } else {
            // If the previous app used another activity class, for example Calendar or Members,
            // control returns to the initial app instead of updating this page.
            if (!previousApp.isStreamClass()) {
                context.changeToInitialApp();
            } else {
                if (!isLoggedOutPage) {
                    awv.sendGroupIdAndName(MainActivity.getGroupId(), MainActivity.getGroupName());
                    awv.refreshData();
                }

                if (MainActivity.getHaveUserCredentials() && MainActivity.getHasLoggedIn()) {
                    // The database is only reached through getAdb() while the static adb field is
                    // still null.
                    if (MainActivity.adb == null) {
                    MainActivity.getAdb().getDb();
                    }
                }

                if (isGroupsPage) {
                    MainActivity.setBadge(WebUtils.getBadgeCountFromCookie());
                    SelreRoWebView.setHasOpenedToGroups(true);
                    context.showMenu();
                }
                if (!Utils.isWebSiteUrl(url) && !url.contains("//m.facebook.com/")) {// avoid images and such
                    awv.setNavBar(null);
                }
            }
        }

        // The groups menu opens only once: the static hasOpenedToGroups flag is set after the
        // first time, once logged in with a current database and no group chosen.
        if (!MainActivity.isGroupSet() && MainActivity.getHasLoggedIn() && dbIsCurrent) {
            if (!SelreRoWebView.getHasOpenedToGroups()) {
                MainActivity.setBadge(WebUtils.getBadgeCountFromCookie());
                SelreRoWebView.setHasOpenedToGroups(true);
                context.showMenu();
            }
        } else {
            context.showContentIfGroupChanging();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Network-type failures get the app's own network message; other codes keep the WebView's
        // description.
        if (errorCode == WebViewClient.ERROR_BAD_URL || errorCode == WebViewClient.ERROR_CONNECT
                || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_IO) {
            description = SelreRoActivity.getNetworkNotAvailableMessage(context, false);
        }
        SelreRoWebView awv = (SelreRoWebView) view;
        // Stored before the error page loads, so the failing URL is kept as the last URL.
        awv.setLastUrl(failingUrl);
        handleLoadError(view, description);
    }
    
    private void handleLoadError(WebView view, String description) {
        view.loadUrl("file:///android_asset/error.html");
        // The activity is told login is needed when no user credentials are stored.
        boolean needsToLogIn = !MainActivity.getHaveUserCredentials();
        context.handleLoadError(description, needsToLogIn);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // An HTTP auth request is treated as a load error with a fixed message.
        handleLoadError(view, "Got an unexpected HTTP auth request");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // reject pages with invalid certificates
        handler.cancel();
    }

}
