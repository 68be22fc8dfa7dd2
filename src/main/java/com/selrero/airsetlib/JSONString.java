package com.selrero.airsetlib;

/** A JSONString is an object that can produce its own JSON representation. */
public interface JSONString {
	/**
	 * Implementations return the complete JSON text for this object.
	 */
	public String toJSONString();
}
