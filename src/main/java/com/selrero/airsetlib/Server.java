/*
 * Holds base web addresses; the normal and debug prefixes are equal.
 */
package com.selrero.airsetlib;

/** Server address prefixes. */
public class Server {
	public static final String PREFIX = "https://www.service.example";
	public static final String PREFIX_DEBUG = "https://www.service.example";
}
