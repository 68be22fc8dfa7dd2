/*
 * Stand-in for com.facebook.Session (Facebook Android SDK 3.0), the Facebook sign-in service.
 * There is no Facebook here: no token is ever cached or granted, so opening a session for read
 * calls back with CLOSED_LOGIN_FAILED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {
	private static Session activeSession;
	private final String applicationId;
	private SessionState state = SessionState.CREATED;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	/** The access token of an opened session; none is ever granted here. */
	public String getAccessToken() {
		return null;
	}

	/** The sign-in fails; the callback is told so on the main thread, as the SDK's callbacks are. */
	public void openForRead(OpenRequest openRequest) {
		state = SessionState.CLOSED_LOGIN_FAILED;
		final StatusCallback callback = openRequest.callback;
		final Exception exception = new IllegalStateException("No Facebook sign-in available for application " + applicationId);
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.call(Session.this, SessionState.CLOSED_LOGIN_FAILED, exception);
				}
			});
		}
	}

	/** The SDK's login activity reports here; this stand-in starts none, so no result is its own. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		/**
		 * The activity is ignored here, while the SDK's OpenRequest keeps it to start its login
		 * activity.
		 */
		public OpenRequest(Activity activity) {}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			this.callback = statusCallback;
			return this;
		}
	}

	public static class Builder {
		private String applicationId;

		/**
		 * The context is dropped, so an application id never set stays null here; the SDK's
		 * builder falls back to the id in the app's manifest metadata.
		 */
		public Builder(Context context) {}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}
}
