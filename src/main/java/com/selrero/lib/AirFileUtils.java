/*
 * Moves files between caller streams and the services server over HTTP, using a ServicesContext
 * for the session key and the transport. getFile builds a download URL from either a slash-rooted
 * path or a bare id and turns non-200 statuses into RpcException codes. putFile may first stage
 * the input in a temp file, gzipped on request, then posts it and reads an error code from a
 * properties-format reply. getPath and parsePathOrId convert between file rows and paths: the
 * first walks ParentId links locally, the second asks the server for the row matching a path.
 */
package com.selrero.lib;

import com.selrero.api.AirFile;
import com.selrero.api.Rpc;
import com.selrero.lib.db.Row;
import com.selrero.lib.db.Table;
import com.selrero.lib.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

public class AirFileUtils {

	/**
	 * Escapes each slash-separated segment on its own so the separators survive, e.g. "/a b/c"
	 * splits to ["", "a b", "c"] and is rejoined as "/a%20b/c".
	 */
	private static String encodePath(String path) {
		String elems[] = path.split("/");
		String retVal = "";

		for (int i=0;i<elems.length;i++) {
			if (i>0) {
				retVal += "/";
			}
			retVal += encodeURIComponent(elems[i]);
		}
		return retVal;
	}

	/**
	 * Only characters below '0' other than '.' are escaped, as '%' plus the lowercase hex of the
	 * char: space (0x20) gives %20 and '/' gives %2f, while digits, letters and '.' pass through.
	 */
	private static String encodeURIComponent(String source) {

		StringBuffer encoded = new StringBuffer();
		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			if (ch < '0' && ch != '.') {
				encoded.append("%");
				encoded.append(Integer.toHexString(ch));
			} else {
				encoded.append(ch);
			}
		}
		return encoded.toString();
	}		

	public static void getFile(String pathOrHash, ServicesContext servicesContext, String groupId, OutputStream outputStream, String query) throws RpcException {
		try {
			String getter;
			// A leading slash marks a path, sent in the URL path together with the group id g;
			// anything else is sent as the id parameter i, with no group.
			if (pathOrHash.startsWith("/")) {
				getter = MessageFormat.format(
						"/files{0}?g={1}&re=2&key={2}",
						encodePath(pathOrHash),
						groupId,
						servicesContext.getSessionKey()
				);
			} else {
				getter = MessageFormat.format(
						"/files/?i={0}&key={1}",
						pathOrHash,
						servicesContext.getSessionKey()
				);
			}

			// query is appended verbatim after the existing parameters, so it has to supply its
			// own leading '&'.
			if (query != null) {
				getter += query;
			}
			
			// doGet writes the body into outputStream only on a 200 status; on any other status
			// nothing is written and the code is mapped below.
			int responseCode = servicesContext.doGet(getter, outputStream);

			// 500 becomes ServerError, 404 and 402 become file-specific codes, and any other
			// status becomes ConnectionError carrying its number.
			if (responseCode != 200) {
				if (responseCode == 500) {
					throw new RpcException(Rpc.ErrorCodes.ServerError);					
				} else if (responseCode == 404) {
					throw new RpcException(AirFile.AirFileErrorCodes.FileDoesNotExist);					
				} else if (responseCode == 402) {
					throw new RpcException(AirFile.AirFileErrorCodes.ErrorGroupBandwidthLimit);										
				} else {
					throw new RpcException(Rpc.ErrorCodes.ConnectionError, "ResponseCode: " + responseCode);
				}
			}
			
		} catch (IOException e) {

			throw new RpcException(Rpc.ErrorCodes.ConnectionError, e.getMessage());
		}
	}

	/**
	 * Recurses up ParentId links until a row has no parent; a missing id yields "". For example,
	 * file "b" whose parent "a" has no parent returns "" + "/a" + "/b" = "/a/b".
	 */
	public static String getPath(Table fileTable, String id) throws JSONException {
		Row row = fileTable.getRow(id);

		if (row == null) {
			return "";
		} else {
			String parentId = row.getString("ParentId");
			String parentPath = (parentId == null) ? "" : getPath(fileTable, parentId); 
			return parentPath + "/" + row.getString("Name");
		}


	}

	// If pathOrId starts with "/" then coerce it into a file id
	public static String parsePathOrId(String pathOrId, ServicesContext servicesContext,
			String groupId) throws RpcException, JSONException {
		// Ids pass through unchanged; "/" becomes null for the root, and any other path must
		// resolve to exactly one row.
		if (pathOrId.startsWith("/")) {
			if (pathOrId.equals("/")) {
				pathOrId = null; // root
			} else {
				ArrayList<Row> rows = servicesContext.load(
						"FilesTable",
						"gId", groupId, 
						"dId", pathOrId,
						"ty", 3
				).getRows();

				// Zero matches and several matches are both reported as file not found.
				if (rows.size() == 1) {
					pathOrId = rows.get(0).getString("Id");
				} else {
					throw new RpcException(Rpc.ErrorCodes.ParameterError, "File not found: " + pathOrId);
				}
			}
		}
		return pathOrId;
	}

	// Unknown lengths and zipped uploads are staged in a temp file first to determine the length
	public static void putFile(String path, ServicesContext servicesContext, String groupId,
			InputStream inputStream, int stated_length, boolean doOverwrite, boolean doUnpack, boolean doZip) throws RpcException {

		// Declared outside the try so the finally block can delete the staging file on every exit,
		// including a thrown RpcException.
		File tmpFile = null;

		try {
			int length = stated_length;
			InputStream postStream = inputStream;
			// A stated_length of -1 means the length is unknown; in that case, or when zipping,
			// the input is copied to a temp file and the upload reads from that file instead.
			if (stated_length == -1 || doZip) {

				try {
					tmpFile = File.createTempFile("SelreRoFiles", "bin");
					OutputStream outputStream = new FileOutputStream(tmpFile);

					if (doZip) {
						outputStream = new GZIPOutputStream(outputStream);
					}
					// length becomes the number of bytes read from inputStream.
					length = ServicesContext.copyStreamToStream(inputStream, outputStream);
					// Closing writes the gzip trailer when zipping and flushes the file before it
					// is reopened for reading.
					outputStream.close();

					postStream = new FileInputStream(tmpFile);
				} catch (IOException e) {

					throw new RpcException(Rpc.ErrorCodes.ClientParameterError, e.getMessage());
				}
			}

			// The {3,number,#} pattern prints length without grouping separators, so 12345 is sent
			// as 12345 rather than 12,345.
			String target = MessageFormat.format(
					"/upload?k={0}&g={1}&p={2}&l={3,number,#}",
					servicesContext.getSessionKey(), groupId, encodeURIComponent(path), length
			);

			// Flags are added only for the non-default choices: nogz when not zipped, noov when
			// overwriting is off, un when unpacking.
			if (!doZip) {
				target += "&nogz=1";
			}
			if (!doOverwrite) {
				target += "&noov=1";
			}
			if (doUnpack) {
				target += "&un=1";
			}

			// One-slot out-parameter; doPut fills responses[0] with the reply body only on a 200
			// status.
			String responses[] = new String[1];

			try {
				int responseCode = servicesContext.doPut(target, postStream, length, 
						"application/octet-stream", responses);

				if (responseCode != 200) {
					throw new RpcException(Rpc.ErrorCodes.ConnectionError, "ResponseCode: " + responseCode);
				} else { // process any error codes
					// The body is read as Java properties: an _ec key holds a numeric error code
					// and _ecd becomes the exception's debug text, so a reply of "_ec=6" throws
					// RpcException with code 6 (NoPermission).
					Properties properties = new Properties();
					properties.load(new StringReader(responses[0]));
					String errorStr = properties.getProperty("_ec", null);

					if (errorStr != null) {
						int errorCode = Integer.parseInt(errorStr);
						String detailForUser =  properties.getProperty("_ecd", null);
						throw new RpcException(errorCode, detailForUser);
					}
				}
			} catch (IOException e) {
				throw new RpcException(Rpc.ErrorCodes.ConnectionError, e.getMessage());
			}

		} finally {
			// Deletion is attempted after success and after exceptions alike.
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}

	}
}
