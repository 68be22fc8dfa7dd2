/*
 * Names of the calendar RPC methods: get, load and subscribe.
 */
package com.selrero.api;

public interface Cal {
	public static final class Rpc {
		public static final String GET = "cal.get";
		public static final String LOAD = "cal.load";
		public static final String SUBSCRIBE = "cal.subscribe";
	}
}
