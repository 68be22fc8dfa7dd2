package com.selrero.api;

/**
 * Authentication RPC method names. Each string names one method.
 */
public interface Auth {
	public static final class Rpc {
		public static final String CREATE_TOKEN = "auth.createToken";
		public static final String GET_SESSION = "auth.getSession";
	}
}
