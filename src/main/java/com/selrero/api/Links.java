/*
 * RPC method names for getting and adding links.
 */
package com.selrero.api;

public interface Links {
	public static final class Rpc {
		public static final String GET = "links.get";
		public static final String ADD = "links.add";
	}
}
