/*
 * Stand-in for com.facebook.SessionState (Facebook Android SDK 3.0): the states of the stand-in Session.
 */
package com.facebook;

/**
 * Lacks the SDK's OPENING and OPENED_TOKEN_UPDATED states.
 */
public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
