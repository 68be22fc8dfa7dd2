/*
 * Checks AirFileUtils against an in-process ServicesStandIn: a file put into the user's personal
 * group must read back byte for byte both by its path and by the id that parsePathOrId resolves
 * for it. Failures must arrive as RpcException carrying AirFileErrorCodes. The second test gets
 * them from a bare JDK HttpServer instead. Both servers stop in finally, so a failed assertion
 * leaves no port listening.
 */
package com.selrero.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selrero.api.AirFile.AirFileErrorCodes;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import standin.ServicesStandIn;

public class AirFileUtilsTest {

	@Test
	public void putThenGetByPathAndIdAgainstStandIn() throws Exception {
		ServicesStandIn s = ServicesStandIn.start(0);
		try {
			ServicesContext ctx = new ServicesContext("http://127.0.0.1:" + s.port);
			ctx.setSessionKey(s.key);
			String g = s.user.personalGroupId;
			byte[] bytes = "hello, files".getBytes("UTF-8");
			AirFileUtils.putFile("/a b.txt", ctx, g, new ByteArrayInputStream(bytes), bytes.length, false, false, true);

			ByteArrayOutputStream byPath = new ByteArrayOutputStream(), byId = new ByteArrayOutputStream();
			AirFileUtils.getFile("/a b.txt", ctx, g, byPath, null);
			// parsePathOrId turns the path into the file's id, so this read goes by id rather than
			// by name.
			AirFileUtils.getFile(AirFileUtils.parsePathOrId("/a b.txt", ctx, g), ctx, g, byId, null);
			assertArrayEquals(bytes, byPath.toByteArray());
			assertArrayEquals(bytes, byId.toByteArray());

			assertGetFails(ctx, g, "/nope.txt", AirFileErrorCodes.FileDoesNotExist);
			try {
				// Putting to the same name again with the last flag false must be refused with
				// NameAlreadyExists.
				AirFileUtils.putFile("/a b.txt", ctx, g, new ByteArrayInputStream(bytes), bytes.length, false, false, false);
				fail();
			} catch (RpcException e) {
				assertEquals(AirFileErrorCodes.NameAlreadyExists, e.getErrorCode());
			}
		} finally {
			s.stop();
		}
	}

	@Test
	public void getFileMapsHttpStatusToErrorCode() throws Exception {
		// answers /files/?i=<status> with that status
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files", ex -> {
			String q = ex.getRequestURI().getQuery();
			// The handler skips the two characters of "i=" and stops at the first '&', so the
			// status must come first and be followed by another parameter; with no '&', indexOf
			// gives -1 and substring throws. A length of -1 sends no body.
			ex.sendResponseHeaders(Integer.parseInt(q.substring(2, q.indexOf('&'))), -1);
			ex.close();
		});
		server.start();
		try {
			ServicesContext ctx = new ServicesContext("http://127.0.0.1:" + server.getAddress().getPort());
			// "500" is passed as pathOrId and comes back as the status, so getFile must send this
			// value as i.
			assertGetFails(ctx, null, "500", AirFileErrorCodes.ServerError);
			assertGetFails(ctx, null, "404", AirFileErrorCodes.FileDoesNotExist);
			assertGetFails(ctx, null, "402", AirFileErrorCodes.ErrorGroupBandwidthLimit);
			assertGetFails(ctx, null, "403", AirFileErrorCodes.ConnectionError);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * fail() throws AssertionError, which is not an RpcException, so a get that wrongly succeeds
	 * is not swallowed.
	 */
	private static void assertGetFails(ServicesContext ctx, String groupId, String pathOrId, int code) {
		try {
			AirFileUtils.getFile(pathOrId, ctx, groupId, new ByteArrayOutputStream(), null);
			fail();
		} catch (RpcException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
