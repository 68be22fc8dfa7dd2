/*
 * Client-side transport for the services server: every request goes to servicesBase plus a path
 * through HttpURLConnection, with the optional cookie and extra user-agent text added by setExtra.
 * RPC calls are built as a JSON envelope holding method, a one-element params array, a timestamp
 * id and an optional format, then posted through postRpc and doPostLow. rpcLow reads the reply
 * text and strips its wrapper; the rpc overloads funnel their arguments through prepParams or
 * JSONObject into one path that turns an error member into an RpcException. The session key,
 * cookie and user-agent fields are read while each request is built, so their setters must be
 * called first.
 */
package com.selrero.lib;

import com.selrero.api.Rpc;
import com.selrero.lib.db.Table;
import com.selrero.lib.json.JSONException;
import com.selrero.lib.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ServicesContext {

	public static final String SELRERO_PRODUCTION_SERVICES_BASE = "https://www.prod-services.example";
	public static final String SELRERO_DEVELOPMENT_SERVICES_BASE = "https://www.dev-services.example";

	/**
	 * Optional wrapper around RPC reply bodies; rpcLow strips it only when the text both starts
	 * and ends with the matching marker.
	 */
	private static final String responsePrefix = "X\"\"";
	private static final String responsePostfix = "\"\"X";
	private String servicesBase;
	/**
	 * Null until setSessionKey is called; RPC posts then send the key parameter with an empty
	 * value.
	 */
	private String sessionKey = null;
	private String cookie = null;
	private String addlUserAgentString = null;

	public ServicesContext(String servicesBase) {
		this.servicesBase = servicesBase;
	}

	/**
	 * Copies until read returns -1 and returns the byte total as an int; the output stream is
	 * neither flushed nor closed here, which callers do themselves.
	 */
	public static int copyStreamToStream(InputStream inputStream,
			OutputStream outputStream) throws IOException {

		byte []buffer = new byte[8192];
		int bytesRead;
		int totalBytesRead = 0;
		do {
			bytesRead = inputStream.read(buffer, 0, buffer.length);
			if (bytesRead == -1)
				break;
			outputStream.write(buffer, 0, bytesRead);
			totalBytesRead += bytesRead;
		} while (true);
		return totalBytesRead;
	}

	/**
	 * Content-Length comes from the caller's length, not from the bytes actually copied, so the
	 * two must agree. The response is not read here; callers read it through the returned
	 * connection.
	 */
	private HttpURLConnection doPostLow(String path, InputStream inputStream, int length) throws IOException {
		String url = servicesBase + path;

		URL obj = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

		conn.setUseCaches(false);
		conn.setRequestMethod("POST");

		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Length", Integer.toString(length));
		conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=utf-8");

		setExtra(conn);

		conn.setDoOutput(true);
		OutputStream outputStream = conn.getOutputStream();        		
		copyStreamToStream(inputStream, outputStream);
		outputStream.flush();

		outputStream.close();

		return conn;
	}

	/**
	 * The envelope is built by string concatenation, so method is inserted as is and must not
	 * contain quotes. For example "user.getName" with {} becomes {"method" :
	 * "user.getName","params" : [{}],"id" : "<current millis>"}.
	 */
	private HttpURLConnection postRpc(String method, JSONObject params, JSONObject format) throws IOException, JSONException {

		String path = (sessionKey != null) ? "/services/rpc" + "?key=" + sessionKey : "/services/rpc" + "?key=" ;

		String requestStr = "{"; 
		requestStr += "\"method\" : \"" + method + "\""; 
		requestStr += ",\"params\" : [" + params.toString() + "]";
		requestStr += ",\"id\" : \"" + System.currentTimeMillis() + "\""; 
		if (format != null) {
			requestStr += ",\"format\" : " + format.toString();
		}
		requestStr += "}";

		// The request is re-parsed here only to pretty-print it at FINE level, so a malformed
		// envelope throws JSONException before anything is sent.
		Logger.getLogger("global").fine("RPC Request:  " + new JSONObject(requestStr).toString(5));

		// Content-Length is taken from the UTF-8 byte count, not the character count, so non-ASCII
		// text is sized correctly.
		byte [] bytes = requestStr.getBytes("utf-8");
		return doPostLow(path, new ByteArrayInputStream(bytes), bytes.length);
	}

	/**
	 * Called after the other headers are set; the extra text is appended to whatever User-Agent
	 * the connection already holds.
	 */
	private void setExtra(HttpURLConnection conn) {
		if (cookie != null) {
			conn.setRequestProperty("cookie", cookie);
		}
		if (addlUserAgentString != null) {
			String userAgent = conn.getRequestProperty("User-Agent");
			System.out.println("User agent was " + userAgent);
			conn.setRequestProperty("User-Agent", userAgent + addlUserAgentString);
		}
	}
	/**
	 * Returns the HTTP status; the body reaches outputStream only on 200, so callers must check
	 * the code before using the output.
	 */
	public int doGet(String path, OutputStream outputStream) throws IOException {
		String url = servicesBase + path;
		URL obj = new URL(url);

		HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
		// setFollowRedirects is static and affects every HttpURLConnection in the JVM, not just
		// this one.
		HttpURLConnection.setFollowRedirects(true);

		setExtra(conn);

		conn.setRequestMethod("GET");
		int responseCode = conn.getResponseCode();

		// keep the session key out of the log
		String loggedUrl = url.replaceAll("key=[^&]*", "key=<hidden>");
		if (responseCode != 200) {
			Logger.getLogger("global").fine("Get URL: " + loggedUrl + " returns error code " + responseCode + ": " + conn.getResponseMessage());
		} else {
			InputStream inputStream = conn.getInputStream();
			int bytesRead = copyStreamToStream(inputStream, outputStream);
			Logger.getLogger("global").fine("Get URL: " + loggedUrl + " returns " + bytesRead + " bytes");
		}
		return responseCode;
	}

	/**
	 * Sends the body through doPostLow, so as a POST; on 200 the whole reply is decoded as UTF-8
	 * into responses[0], which must have at least one slot. On other statuses responses is left
	 * untouched.
	 */
	public int doPut(String target, InputStream inputStream, int length, String optionalContentType, String []responses) throws IOException {

		HttpURLConnection conn = doPostLow(target, inputStream, length); 
		int responseCode = conn.getResponseCode();

		if (responseCode == 200) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream inputSteam = conn.getInputStream();
			copyStreamToStream(inputSteam, baos);
			responses[0] = new String(baos.toByteArray(), "UTF-8");
		}        
		return responseCode;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	/**
	 * Passes "table", the table name and the caller's params array to the varargs rpc, where
	 * prepParams flattens the nested array: load("T", "a", 1) sends {table: "T", a: 1}.
	 */
	public Table load(String tableName, Object... params) throws RpcException {
		return new Table(rpc("db.load", "table", tableName, params));
	}

	/**
	 * Returns one Table for each key of the result object, keyed by the names the server uses.
	 */
	public Map<String, Table> load(ArrayList tables) throws RpcException {
		try {
			JSONObject jsonObj = rpc("db.loadMultiple", "tables", tables);
			Map<String, Table> map = new HashMap<String, Table>();

			for (String key : jsonObj.keySet()) {
				map.put(key, new Table(jsonObj.getJSONObject(key)));
			}

			return map;
		} catch (JSONException e) {
			throw new RpcException(Rpc.ErrorCodes.JSONParseError, e.getMessage());
		}
	}

	/**
	 * Sends the same request as load but returns the raw reply text, without checking it for an
	 * error member.
	 */
	public String loadAsString(String tableName, Object... params) throws RpcException {
		return rpcLow("db.load", "table", tableName, params);
	}

	/**
	 * A JSONException from parsing params or format, or from building the request, is swallowed
	 * and null is returned, so callers must null-check the connection.
	 */
	public HttpURLConnection postRpc(String method, String params, String format) throws IOException  {
		HttpURLConnection conn = null;
		try {
			JSONObject paramsObj = new JSONObject(params);
			JSONObject formatObj = (format != null) ? new JSONObject(format) : null; 
			conn = postRpc(method, paramsObj, formatObj);
		} catch (JSONException e) {

		}

		return conn;
	}

	/**
	 * Accepts, in any mix, a String key followed by its value, a Map merged whole, or an Object[]
	 * holding either one Map or alternating key/value pairs; a later entry overwrites an earlier
	 * one with the same key. For example ("a", 1, {b: 2}) yields {a: 1, b: 2}, while a trailing
	 * key, an odd-length array or any other argument type throws ClientParameterError. A null
	 * values array gives an empty map.
	 */
	public Map<String, Object> prepParams(Object... values) throws RpcException {

		Map<String, Object> map = new HashMap<String, Object>();

		if (values != null) {

			for (int i=0;i<values.length;i++) {
				if (values[i] instanceof String) {
					if (i == values.length - 1) {
						throw new RpcException(Rpc.ErrorCodes.ClientParameterError, "Key arg without value");
					}
					map.put((String)values[i], values[i + 1]);
					// Skips the value just consumed, so the next pass starts at the following key.
					i++;

				} else if (values[i] instanceof Map) {

					@SuppressWarnings("unchecked")
					Map<String, Object> m = (Map<String, Object>)values[i];

					for (String key : m.keySet()) {
						map.put(key, m.get(key));
					}
				
				} else if (values[i] instanceof Object[]) {

					Object[] array = (Object[])values[i];

					if (array.length == 1 && array[0] instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> m = (Map<String, Object>)array[0];

						for (String key : m.keySet()) {
							map.put(key, m.get(key));
						}
					} else {
						if (array.length % 2 != 0) {
							throw new RpcException(Rpc.ErrorCodes.ClientParameterError, "Key arg without value");
						}

						for (int j=0;j<array.length;j+=2) {
							// Array keys are cast to String, so a non-String key throws
							// ClassCastException.
							map.put((String)array[j], array[j+1]);
						}
					}
				} else {
					throw new RpcException(Rpc.ErrorCodes.ClientParameterError, "Unknown arg type: " + values[i].getClass());
				}
			}
		}
		return map;
	}

	/**
	 * Every rpc overload ends here. The reply text is parsed, and an error member becomes an
	 * RpcException carrying its errorCode, internalDebug and detailForUser. Otherwise the result
	 * member is returned, or null when the reply's result is null.
	 */
	public JSONObject rpc(String method, JSONObject paramsObj) throws RpcException {

		try {			
			String response = rpcLow(method, paramsObj);
			JSONObject resultsJson = new JSONObject(response);
			
			Logger.getLogger("global").fine("Server Response:  " + resultsJson.toString(5));

			JSONObject errorObj = resultsJson.optJSONObject("error");
			if (errorObj != null) {
				int errorCode = errorObj.getInt("errorCode");
				String internalDebug = errorObj.optString("internalDebug");
				Object detailForUser = errorObj.opt("detailForUser");	// opt will return null if missing

				throw new RpcException(errorCode, internalDebug, detailForUser);
			}

			return (resultsJson.isNull("result")) ? null : resultsJson.getJSONObject("result");
		} catch (JSONException e) {
			throw new RpcException(Rpc.ErrorCodes.JSONParseError, e.getMessage());
		}		
	}

	/**
	 * params must be JSON object text; it is printed to standard output before parsing.
	 */
	public JSONObject rpc(String method, String params) throws RpcException {
		JSONObject results = null;
		try {
			System.out.println("RPC with params: " + params);
			JSONObject paramsObj = new JSONObject(params);
			results = rpc(method, paramsObj);		
		} catch (JSONException e) {
			throw new RpcException(Rpc.ErrorCodes.JSONParseError, e.getMessage());
		}
		return results;
	}

	public JSONObject rpc(String method, Map<String, Object> params) throws RpcException {

		JSONObject paramsObj = new JSONObject(params);	
		return rpc(method, paramsObj);
	}

	/**
	 * A call with a single String argument binds to the String overload instead of this one, so
	 * that argument is parsed as JSON rather than taken as a key.
	 */
	public JSONObject rpc(String method, Object... args) throws RpcException {

		Map<String, Object> params = prepParams(args);
		return rpc(method, params);
	}

	/**
	 * Any non-200 status becomes ConnectionError. The body is decoded as UTF-8, and prefix + body
	 * + postfix is cut down to the body.
	 */
	public String rpcLow(String method, JSONObject paramsObj) throws RpcException {
		try {			
			HttpURLConnection conn = postRpc(method, paramsObj, null);
			int responseCode = conn.getResponseCode();

			if (responseCode == 200) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream inputSteam = conn.getInputStream();
				copyStreamToStream(inputSteam, baos);
				inputSteam.close();
				String retVal = baos.toString("UTF-8");
				// Both markers must be present; text carrying only one of them is returned
				// unchanged.
				if (retVal.startsWith(responsePrefix) && retVal.endsWith(responsePostfix)) {
					retVal = retVal.substring(responsePrefix.length(), retVal.length() - responsePostfix.length());
				}
				return retVal;
			} else {
				throw new RpcException(Rpc.ErrorCodes.ConnectionError, "Http ResponseCode: " + responseCode);				
			}
		} catch (IOException e) {
			throw new RpcException(Rpc.ErrorCodes.ConnectionError, e.getMessage());
		} catch (JSONException e) {
			throw new RpcException(Rpc.ErrorCodes.JSONParseError, e.getMessage());
		}		
	}

	public String rpcLow(String method, String params) throws RpcException {

		String str = null;
		try {
			JSONObject paramsObj = new JSONObject(params);
			str = rpcLow(method, paramsObj);
		} catch (JSONException e) {
			throw new RpcException(Rpc.ErrorCodes.JSONParseError, e.getMessage());
		}
		return str;
	}

	public String rpcLow(String method, Map<String, Object> params) throws RpcException {

		JSONObject paramsObj = new JSONObject(params);	
		return rpcLow(method, paramsObj);
	}

	public String rpcLow(String method, Object... args) throws RpcException {

		Map<String, Object> params = prepParams(args);
		return rpcLow(method, params);
	}

	/**
	 * Sends format {noWrap: true} and returns a reader over the live response stream, which the
	 * caller must close. The reply is neither unwrapped nor checked for an error member.
	 */
	public BufferedReader rpcToReader(String method, String params) throws RpcException {

		try {

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("noWrap", true);
			JSONObject jsonObj = new JSONObject(map);

			JSONObject paramsObj = new JSONObject(params);
			HttpURLConnection conn = postRpc(method, paramsObj, jsonObj);        
			int responseCode = conn.getResponseCode();

			if (responseCode == 200) {

				InputStream inputSteam = conn.getInputStream();
				return new BufferedReader(new InputStreamReader(inputSteam, "UTF-8"));

			} else {
				throw new RpcException(Rpc.ErrorCodes.ConnectionError, "Http ResponseCode: " + responseCode);				
			}
		} catch (IOException e) {
			throw new RpcException(Rpc.ErrorCodes.ConnectionError, e.getMessage());
		} catch (JSONException e) {
			throw new RpcException(Rpc.ErrorCodes.JSONParseError, e.getMessage());
		}		
	}

	/**
	 * The text is appended to the connection's existing User-Agent on every later request.
	 */
	public void setAddlUserAgentString(String addlUserAgentString) {
		this.addlUserAgentString = addlUserAgentString;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}



}
