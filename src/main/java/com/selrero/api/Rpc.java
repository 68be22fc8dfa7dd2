/*
 * Numeric error codes carried by RpcException and by error replies from the server. The nested
 * class holds generic codes 0 to 17, and values from FIRST_APP_ERROR upward are left for
 * application-defined errors.
 */
package com.selrero.api;

public interface Rpc {

	// User defined error values start with FIRST_APP_ERROR
	public static final int FIRST_APP_ERROR = 100;

	// These are some generally useful error codes.
	public static class ErrorCodes {

		/**
		 * RpcException turns a code back into its constant name by reflection over this class, so
		 * 0 gives "Success"; a value with no matching constant shows as its digits.
		 */
		public static final int Success = 0;

		public static final int ParameterError = 1;
		public static final int ServerException = 2;
		public static final int RequiresLoggedInUser = 3;
		public static final int ServerError = 4;

		public static final int GroupDoesNotExist = 5;
		public static final int NoPermission = 6;

		public static final int DataItemDoesNotExist = 7;

		public static final int NoUploadedFile = 8;
		public static final int InvalidJsonRequest = 9;
		public static final int ObsoleteRequest = 10;
		public static final int BillingError = 11;
		public static final int BillingDeclined = 12;
		public static final int ConnectionError = 13;
		public static final int JSONParseError = 14;
		public static final int ClientParameterError = 15;
		public static final int WrongUser = 16;

		public static final int ChunkOutOfOrder = 17;

	}
}
