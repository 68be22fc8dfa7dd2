/*
 * Tests Table and Row on one JSON table of column names, column types and rows, finding rows by
 * their Id. The tests read cells by index and by name as strings, longs and booleans, and decode a
 * ';'-separated attribute column into a JSONObject.
 */
package com.selrero.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrero.lib.json.JSONArray;
import com.selrero.lib.json.JSONObject;

import org.junit.Test;

public class TableTest {

	/**
	 * Single quotes are swapped for double quotes after concatenation, so the literal needs no
	 * escaping; no value may contain an apostrophe.
	 */
	private static final String TABLE = ("{'asOf':5,'columnNames':['Id','ThreadId','Attachments','WhenCreated','IsCore','ExtraAttr'],"
			+ "'columnTypes':['String',null,'String','Long','Boolean','String'],"
			+ "'rows':[['p1',null,[{'ref':'r1'}],1000,true,'g;u1;n;u2;t;'],['p2','p1','a',2,false,'']]}").replace('\'', '"');

	@Test
	public void rowsReadByNameAndIndex() {
		Table table = new Table(new JSONObject(TABLE));
		assertEquals(2, table.getRows().size());
		Row row = table.getRow("p1");
		assertEquals("p1", row.getString(0));
		assertNull(row.getString("ThreadId"));
		// An array cell read with getString comes back as JSON text that parses again.
		assertEquals("r1", new JSONArray(row.getString("Attachments")).getJSONObject(0).getString("ref"));
		assertEquals(1000, row.getLong("WhenCreated"));
		assertTrue(row.getBoolean("IsCore"));
		assertEquals("p1", table.getRow("p2").getString("ThreadId"));
		assertNull(table.getRow("p3"));
	}

	@Test
	public void extraAttributesArePairsAndMissingKeysReadNull() {
		Table table = new Table(new JSONObject(TABLE));
		// 'g;u1;n;u2;t;' alternates key and value: g=u1, n=u2, and t has an empty value, which
		// must read as null, like the absent key r.
		JSONObject attrs = table.getRow("p1").getExtraAttributes("ExtraAttr");
		assertEquals("u1", attrs.getString("g"));
		assertEquals("u2", attrs.getString("n"));
		assertNull(attrs.getString("t"));
		assertNull(attrs.getString("r"));
		// An empty cell gives null rather than an empty object.
		assertNull(table.getRow("p2").getExtraAttributes("ExtraAttr"));
	}
}
