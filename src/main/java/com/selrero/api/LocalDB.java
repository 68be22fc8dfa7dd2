/*
 * RPC method names for loading local database tables, with parameter keys naming one table or
 * several.
 */
package com.selrero.api;

public interface LocalDB {
	public static class Rpc {
		public static final String LOAD = "db.load";
		public static final String LOAD_MULTIPLE = "db.loadMultiple";

		public static class Param {
			public static final String TABLE = "table";
			public static final String TABLES = "tables";
		}
	}
}
