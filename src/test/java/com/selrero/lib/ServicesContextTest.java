/*
 * Tests ServicesContext's parameter merging and its JSON-RPC calls against a JDK HttpServer on a
 * free port. The server's /services/rpc handler stores each request body in request and answers
 * with whatever reply holds. Each test sets reply first, calls rpc or rpcLow, then checks the
 * result or the captured request. @Before and @After give every test its own server and context.
 */
package com.selrero.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selrero.api.Rpc;
import com.selrero.lib.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServicesContextTest {

	private HttpServer server;
	private ServicesContext ctx;
	/**
	 * Each test must set this before calling the server; the handler reads it on the server's
	 * thread.
	 */
	private String reply;
	private String request;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/services/rpc", ex -> {
			request = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			byte[] body = reply.getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		ctx = new ServicesContext("http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void prepParamsMergesPairsMapsAndObjectArrays() throws RpcException {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("a", "1");
		// Arguments merge left to right and later keys win: "a" is 1 from the map, then 2 from the
		// pair array. An array holding a map contributes that map's entries, which is how c=3
		// arrives.
		Map<String, Object> p = ctx.prepParams("table", "T", m, new Object[]{"gId", "g1", "a", "2"},
				new Object[]{Collections.singletonMap("c", 3)});
		// A TreeMap sorts the keys, so the expected string does not depend on HashMap order.
		assertEquals("{a=2, c=3, gId=g1, table=T}", new java.util.TreeMap<String, Object>(p).toString());
		try {
			// A key with no value after it is an odd-length pair list and must be rejected with
			// ClientParameterError.
			ctx.prepParams(new Object[]{"gId"});
			fail();
		} catch (RpcException e) {
			assertEquals(Rpc.ErrorCodes.ClientParameterError, e.getErrorCode());
		}
	}

	@Test
	public void rpcSendsCollectionsAsArraysAndUnwrapsOnlyAWholeWrapper() throws RpcException {
		// The answer is wrapped in X"" … ""X on both sides, and rpc must strip that wrapper before
		// reading "result".
		reply = "X\"\"{\"result\":{\"ok\":1}}\"\"X";
		assertEquals(1, ctx.rpc("m", "ids", Arrays.asList("x", "y"), "set", Collections.singleton(7)).getInt("ok"));
		// The named pairs arrive as the first element of "params"; the List and the Set must both
		// have been sent as JSON arrays.
		JSONObject sent = new JSONObject(request).getJSONArray("params").getJSONObject(0);
		assertEquals("y", sent.getJSONArray("ids").getString(1));
		assertEquals(7, sent.getJSONArray("set").getInt(0));

		// With the closing X missing, rpcLow must return the reply exactly as received.
		reply = "X\"\"{\"result\":null}";
		assertEquals(reply, ctx.rpcLow("m", "k", "v"));
	}

	@Test
	public void errorAnswerBecomesRpcExceptionWithServerCode() {
		reply = "{\"result\":null,\"error\":{\"errorCode\":105,\"internalDebug\":\"dbg\"}}";
		try {
			ctx.rpc("m", "k", "v");
			fail();
		} catch (RpcException e) {
			assertEquals(105, e.getErrorCode());
			assertEquals("dbg", e.getInternalDebug());
		}
	}

	@Test
	public void paramsThatAreNotJsonAreAnError() {
		reply = "{\"result\":{}}";
		try {
			// A lone string argument is taken as JSON params text, so text that does not parse
			// must fail with JSONParseError.
			ctx.rpc("m", "{not json");
			fail();
		} catch (RpcException e) {
			assertEquals(Rpc.ErrorCodes.JSONParseError, e.getErrorCode());
		}
	}
}
