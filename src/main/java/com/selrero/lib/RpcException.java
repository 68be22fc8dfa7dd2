package com.selrero.lib;

import com.selrero.api.Rpc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class RpcException extends java.lang.Exception implements Rpc {

	private int errorCode;
	private String internalDebug;

	/**
	 * Extra detail for the user, attached to the error by the code that throws it.
	 */
	private Object detailForUser;

	public RpcException(int errorCode) {
		this(errorCode, null, null);
	}

	
	public RpcException(int errorCode, String internalDebug) {
		this(errorCode, internalDebug, null);
	}

	public RpcException(int errorCode, String internalDebug, Object detailForUser) {
		// The message is the constant name, e.g. 6 gives "NoPermission". A code with no constant
		// in ErrorCodes, such as 100, gives the number as text.
		super(mapEnumValue(Rpc.ErrorCodes.class, errorCode));
		this.errorCode = errorCode;
		this.internalDebug = internalDebug;
		this.detailForUser = detailForUser;
	}
	
	/**
	 * A field must carry all three modifiers; the int type is checked separately.
	 */
	private static final int REQUIRED_FLAGS = Modifier.STATIC | Modifier.FINAL | Modifier.PUBLIC;

	/**
	 * Return the symbolic name for the value. This function searches the
	 * @code baseClass and it's superclasses for a public constant (i.e. static final) int 
	 * and compares the values. A match is a success.
	 * @param baseClass
	 * @param value
	 * @return a string represention of the name on the constant that matched the value, or the value itself as a String on failure
	 * 
	 */

	public static String mapEnumValue(Class baseClass, int value) {

		// The walk follows getSuperclass up to Object. The first match wins, so if two constants
		// share a value, the result depends on getDeclaredFields order, which is unspecified.
		Class clazz = baseClass;
		while (clazz != null) {

			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {

				int modifiers = field.getModifiers();
				if ((modifiers & REQUIRED_FLAGS) == REQUIRED_FLAGS) {

					if (field.getType().equals(Integer.TYPE)) {
						try {
							if (value == field.getInt(null)) {
								return field.getName();
							}
						} catch (IllegalAccessException e) {
							// do nothing
						}
					}

				}
			}

			clazz = clazz.getSuperclass();
		}


		return Integer.toString(value);
	}

	/**
	 * Returns the exception's detail, as a user-friendly object that may be used to augment
	 * the error message (requires additional context for useful display). 
	 */

	public Object getDetailForUser() {
		return detailForUser;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getInternalDebug() {
		return internalDebug;
	}

	/**
	 * The detail and the debug text are each appended with ": " only when non-null. Example:
	 * "com.selrero.lib.RpcException: NoPermission: <debug>".
	 */
	public String toString() {
		return super.toString() + (detailForUser != null ? ": " + detailForUser : "") +
				(internalDebug != null ? ": " + internalDebug : "");
	}
}
