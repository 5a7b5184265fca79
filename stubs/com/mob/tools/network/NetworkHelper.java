/*
 * Stand-in for the maker's com.mob.tools.network.NetworkHelper (outside code, not fetched): the HTTP calls the
 * SDK makes, over java.net.HttpURLConnection. Each call hands the open connection to its callback.
 */
package com.mob.tools.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NetworkHelper {
	private static final int CONNECTION_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;

	public static class NetworkTimeOut {
		public int connectionTimeout;
		public int readTimout;
	}

	/** POSTs the raw bytes; the KVPairs are request headers. */
	public void rawPost(String url, ArrayList<KVPair<String>> headers, ByteArrayPart data,
			HttpResponseCallback callback, NetworkTimeOut timeout) throws Throwable {
		send(open(url, "POST", headers, timeout), data.toByteArray(), callback);
	}

	/** POSTs the params and the files (KVPair of field name and path) as multipart/form-data. */
	public void httpPost(String url, ArrayList<KVPair<String>> params, ArrayList<KVPair<String>> files,
			ArrayList<KVPair<String>> headers, HttpResponseCallback callback, NetworkTimeOut timeout) throws Throwable {
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = open(url, "POST", headers, timeout);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setChunkedStreamingMode(0);
		OutputStream out = conn.getOutputStream();
		if (params != null) {
			for (KVPair<String> param : params) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.name
						+ "\"\r\n\r\n" + param.value + "\r\n").getBytes("utf-8"));
			}
		}
		if (files != null) {
			for (KVPair<String> file : files) {
				File f = new File(file.value);
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.name
						+ "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes("utf-8"));
				copy(f, 0, out, null);
				out.write("\r\n".getBytes("utf-8"));
			}
		}
		out.write(("--" + boundary + "--\r\n").getBytes("utf-8"));
		out.close();
		respond(conn, callback);
	}

	/** POSTs the params as an url-encoded form, or as multipart/form-data when a file goes with them. */
	public void getHttpPostResponse(String url, ArrayList<KVPair<String>> params, KVPair<String> file,
			ArrayList<KVPair<String>> headers, HttpResponseCallback callback, NetworkTimeOut timeout) throws Throwable {
		if (file != null) {
			ArrayList<KVPair<String>> files = new ArrayList<KVPair<String>>();
			files.add(file);
			httpPost(url, params, files, headers, callback, timeout);
			return;
		}
		HttpURLConnection conn = open(url, "POST", headers, timeout);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		send(conn, encode(params).getBytes("utf-8"), callback);
	}

	/** Sends a HEAD request and gives back the response headers. */
	public ArrayList<KVPair<String[]>> httpHead(String url, ArrayList<KVPair<String>> params,
			ArrayList<KVPair<String>> headers, HttpResponseCallback callback, NetworkTimeOut timeout) throws Throwable {
		if (params != null && !params.isEmpty()) {
			url += (url.contains("?") ? "&" : "?") + encode(params);
		}
		HttpURLConnection conn = open(url, "HEAD", headers, timeout);
		ArrayList<KVPair<String[]>> res = new ArrayList<KVPair<String[]>>();
		try {
			for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
				if (entry.getKey() != null) {
					res.add(new KVPair<String[]>(entry.getKey(), entry.getValue().toArray(new String[0])));
				}
			}
			if (callback != null) {
				callback.onResponse(new HttpConnection(conn));
			}
		} finally {
			conn.disconnect();
		}
		return res;
	}

	/**
	 * PATCHes the file from offset on, telling onRead the bytes sent so far; an exception from onRead stops
	 * the upload. HttpURLConnection knows no PATCH, so it goes as a POST that says so in X-HTTP-Method-Override.
	 */
	public void httpPatch(String url, ArrayList<KVPair<String>> params, KVPair<String> file, long offset,
			ArrayList<KVPair<String>> headers, OnReadListener onRead, HttpResponseCallback callback,
			NetworkTimeOut timeout) throws Throwable {
		if (params != null && !params.isEmpty()) {
			url += (url.contains("?") ? "&" : "?") + encode(params);
		}
		HttpURLConnection conn = open(url, "POST", headers, timeout);
		conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
		conn.setRequestProperty("Content-Type", "application/offset+octet-stream");
		File f = new File(file.value);
		conn.setFixedLengthStreamingMode(f.length() - offset);
		OutputStream out = conn.getOutputStream();
		try {
			copy(f, offset, out, onRead);
			out.close();
		} catch (Throwable t) {
			conn.disconnect();
			throw t;
		}
		respond(conn, callback);
	}

	private HttpURLConnection open(String url, String method, ArrayList<KVPair<String>> headers,
			NetworkTimeOut timeout) throws Throwable {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(timeout == null ? CONNECTION_TIMEOUT : timeout.connectionTimeout);
		conn.setReadTimeout(timeout == null ? READ_TIMEOUT : timeout.readTimout);
		conn.setUseCaches(false);
		if (headers != null) {
			for (KVPair<String> header : headers) {
				conn.setRequestProperty(header.name, header.value);
			}
		}
		if ("POST".equals(method)) {
			conn.setDoOutput(true);
		}
		return conn;
	}

	private void send(HttpURLConnection conn, byte[] body, HttpResponseCallback callback) throws Throwable {
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		respond(conn, callback);
	}

	private void respond(HttpURLConnection conn, HttpResponseCallback callback) throws Throwable {
		try {
			if (callback != null) {
				callback.onResponse(new HttpConnection(conn));
			}
		} finally {
			conn.disconnect();
		}
	}

	private static void copy(File file, long offset, OutputStream out, OnReadListener onRead) throws Throwable {
		InputStream in = new FileInputStream(file);
		try {
			in.skip(offset);
			byte[] buf = new byte[8192];
			long sent = 0;
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				out.flush();
				sent += len;
				if (onRead != null) {
					onRead.onRead(sent);
				}
			}
		} finally {
			in.close();
		}
	}

	private static String encode(ArrayList<KVPair<String>> params) throws Throwable {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (KVPair<String> param : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(param.name, "utf-8")).append('=')
						.append(URLEncoder.encode(param.value == null ? "" : param.value, "utf-8"));
			}
		}
		return sb.toString();
	}
}
