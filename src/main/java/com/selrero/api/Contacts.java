/*
 * Holds the single RPC method name for adding contacts.
 */
package com.selrero.api;

public interface Contacts {
	public static final class Rpc {
		public static final String ADD = "contacts.add";
	}
}
