package com.selrero.api;

public class User {

	/**
	 * Method-name strings for ServicesContext.rpc calls, sent as the request's "method" field.
	 */
	public static final class Rpc {
		public static final String GET_NAME = "user.getName"; // method name (not class name)
		public static final String GET_PROFILE = "user.getProfile";
	}
}
