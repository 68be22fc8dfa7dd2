/*
 * RPC method-name strings, each sent as a request's method field, for setting, listing and
 * clearing an ID.
 */
package com.selrero.api;

public interface Skype {

	public final class Rpc {
		public static final String SET_SKYPE_ID = "skype.setSkypeID";
		public static final String GET_SKYPE_MEMBERS = "skype.getSkypeMembers";
		public static final String CLEAR_SKYPE_ID = "skype.clearSkypeID";
	}

}
