/*
 * Pins down the lib JSON classes where they differ from common expectations. JSON null and missing
 * keys both read as Java null, while typed getters throw a plain JSONException. Maps, collections
 * and nested lib values become JSON objects and arrays when put in. A failing Reader surfaces as
 * JSONException with the same IOException as its cause.
 */
package com.selrero.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JSONObjectTest {

	@Test
	public void jsonNullAndMissingKeysReadAsNullButTypedGettersThrow() {
		JSONObject o = new JSONObject(new JSONTokener(new StringReader("{\"n\":null}")));
		assertNull(o.get("n"));
		assertNull(o.getString("n"));
		assertNull(o.getString("missing"));
		// optString with a null default returns null for a JSON null, while the one-argument form
		// gives "".
		assertNull(o.optString("n", null));
		assertEquals("", o.optString("n"));
		assertTrue(o.isNull("n"));
		try {
			o.getInt("missing");
			fail();
		} catch (JSONException e) {
			// assertSame on the class rules out subclasses, so only a plain JSONException passes.
			assertSame(JSONException.class, e.getClass());
		}
	}

	@Test
	public void libValuesMapsAndCollectionsAreUnwrappedOnTheWayIn() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("arr", new JSONArray().put(new JSONObject().put("k", "v")));
		m.put("set", Collections.singleton("s"));
		// Writing with toString and parsing again shows how each value was stored: the map must
		// come back as an object and the set as an array.
		JSONObject o = new JSONObject(new JSONObject().put("m", m).toString());
		JSONObject inner = (JSONObject) o.get("m");
		assertEquals("v", ((JSONObject) ((JSONArray) inner.get("arr")).get(0)).getString("k"));
		assertEquals("s", inner.getJSONArray("set").getString(0));
	}

	@Test
	public void readerFailureIsExactlyJSONExceptionWithTheIOException() {
		final IOException io = new IOException("reset");
		try {
			new JSONTokener(new Reader() {
				public int read(char[] b, int off, int len) throws IOException {
					throw io;
				}
				public void close() {
				}
			});
			// Reaching here means the constructor returned, so the tokener must read from the
			// reader when it is built.
			fail();
		} catch (JSONException e) {
			assertSame(JSONException.class, e.getClass());
			// The same IOException instance must be kept as the cause, not a copy.
			assertSame(io, e.getCause());
		}
	}
}
