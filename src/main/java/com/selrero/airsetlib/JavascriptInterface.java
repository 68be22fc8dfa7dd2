/*
 * Relays calls from a web page's script to the hosting SelreRoWebView and MainActivity, mostly by
 * passing arguments straight to a webView setter or a static MainActivity method. One Toast is
 * kept in a field, so a new toast or the end of a download cancels the one already showing. A
 * submit is expected to call startSubmit before submitted; breaking that order only logs a
 * warning. Login, logout and loggedOut change the stored credentials, then show progress or reload
 * the initial page.
 */
package com.selrero.airsetlib;

import android.util.Log;
import android.widget.Toast;

/**
 * The javascript interface that can be made available within a web page.
 */
public class JavascriptInterface {
	MainActivity context;
	SelreRoWebView webView;
	/**
	 * The toast currently on screen, or null; toast and downloading both cancel it before changing
	 * it.
	 */
	Toast toast;

	JavascriptInterface(SelreRoWebView view, MainActivity c) {
		context = c;
		webView = view;
	}

	public void log(String msg) {
	}

	public void alert(String msg) {
		// The page sends line breaks as the two characters backslash and n, and they are turned
		// into real newlines here.
		context.alert(Var.nullToEmpty(msg).replace("\\n", "\n"));
	}

	public void toast(String s) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		// A null or empty string only cancels the current toast. A new toast appears only while
		// MainActivity.numRunning() is above zero.
		if (s != null && s.length() > 0 && MainActivity.numRunning() > 0) {
			toast = Toast.makeText(context, s, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public void startSubmit() {
		webView.setInSubmit(true);
		context.showProgress();
	}

	public void downloading(String whiteSpace) {
		//"true" while downloading, anything else otherwise
		if (whiteSpace != null && whiteSpace.equals("true")) {
			// If a toast is already up, the install notice is not shown over it.
			if (toast == null && MainActivity.numRunning() > 0) {
				toast = Toast.makeText(context, "Finishing install, please wait...", Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
		}
	}

	public void submitted(String msg) {
		if (!webView.getInSubmit()) {
			Log.w("SelreRo", "ERROR: submitted called from javascript without a startSubmit before it!  Check your javascript.");
		}
		webView.setLastSubmitMsg(msg);
		webView.setClearHistoryWhenLoaded();
	}
	
	public void setViewNeedsReload() {
		webView.setViewNeedsReload();
	}

	public void setMsg() {
		webView.setLastMsg(null);
		webView.setLastFileResponse(null);
	}

	public void setMsg(String msg) {
		webView.setLastMsg(msg);
	}

	public void setText() {
		webView.setLastText(null);
	}

	public void setText(String init) {
		// parseBoolean gives true only for "true", ignoring case; any other text, null included,
		// gives false.
		webView.setLastText(Boolean.parseBoolean(init));
	}

	public void setEmail() {
		webView.setLastEmail(null);
	}

	public void setEmail(String init) {
		webView.setLastEmail(Boolean.parseBoolean(init));
	}
	
	public void setRecipients() {
		setRecipients(null);
		webView.setLastMsg(null);
	}

	public void setRecipients(String recipients) {
		webView.setLastRecipients(recipients);
		webView.goBackOnUIThread();
	}

	public void setGroupId(String gid, String n) {
		MainActivity.setGroup(gid, n);
	}

	public void refresh() {
		webView.reloadOnUIThread(0);
	}
	
	public void upload(String r) {
		// Any text containing "Remove" clears the file response; anything else, null included,
		// opens the upload chooser.
		if (r != null && r.contains("Remove")) {
			webView.sendSetFileResponse(null);
		} else {
			webView.chooseUpload(context);
		}
	}
	
	public void groupCreated(String id, String name) {
		webView.groupCreated(id, name);
	}
	
	public void back() {
		webView.goBackOnUIThread();
	}

	public void dirty() {
		webView.dirty();
	}
	
	public void doFullTransition() {
	}

	public void injectIfNeeded() {
		webView.injectLastRecipientsIfNeeded();
	}
	
	public void login(String user, String password) {
		MainActivity.setUserNameAndPassword(user, password);
		context.showProgress();
	}
	
	public void login(String user) {
		login(user, "");
	}
	
	public void logout() {
		MainActivity.logout();
		context.showProgress();
	}
	
	public void loggedOut() {
		Log.w("SelreRo.web", "Server detected logged out -- will try to log back in");
		if (MainActivity.getHaveUserCredentials())
			toast(context.getString(R.string.willLogIn));
		webView.setNavBar(null);
		//log out and reload the initial page
		String[] password = new String[1];
		// The name is returned and the password is written into password[0]. Both are read before
		// logout and set again after it, so the same credentials are in place when the initial
		// page reloads.
		String name = MainActivity.getUserNameAndPassword(password);
		MainActivity.logout();		
		MainActivity.setUserNameAndPassword(name, password[0]);
		context.deleteAllCookies();
		context.getWebView().gotoUrl(context.getInitialURL(true));
	}
	
	
	public void gotoUrl(String path) {
		webView.gotoUrl(path);
	}
	
	public void canPost() {
	}


	public void setNavBar(String s) {
		webView.setNavBar(s);
	}

	public void fbLogin() {
		context.initFacebookLogin();	
	}
	
	public void retryLast() {
		webView.retryLastUrl();
	}

}
