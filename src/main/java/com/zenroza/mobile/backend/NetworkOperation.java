package com.zenroza.mobile.backend;

import com.zenroza.mobile.FetchUrlResponse;
import com.zenroza.mobile.TrickTVException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP GET requests to the servers and the unit, and a POST of a form.
 */
public class NetworkOperation {

	/**
	 * In milliseconds. The connect and each read may wait this long.
	 */
	private static final int TIMEOUT = 15000;
	/**
	 * The tries of tryToGetString, one after another with no pause.
	 */
	private static final int TRIES = 3;

	/**
	 * Volatile: set by the requesting thread and read by abortCurrentConnection() on another.
	 */
	private static volatile HttpURLConnection currentConnection;

	private static byte[] fetch(String url, int timeout, FetchUrlResponse response, boolean current) {
		return fetch(url, null, timeout, response, current);
	}

	/**
	 * Fetches the body of a URL. The response's status, code and exception tell how it went.
	 * @param form the fields to post in the request's body ("name=value&...", encoded), or null for a GET
	 * @param current whether abortCurrentConnection() may end it (the poll's requests)
	 */
	private static byte[] fetch(String url, String form, int timeout, FetchUrlResponse response, boolean current) {
		// False first, so every way out but the full read leaves it false.
		response.status = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (current) {
				// Only the poll's requests are kept, the last replacing the one before.
				currentConnection = connection;
			}
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			try {
				if (form != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(form.getBytes("UTF-8"));
					out.close();
				}
				response.code = connection.getResponseCode();
				// Any reply but 200 counts as failed, with its code kept in response.code; its
				// body is not read.
				if (response.code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + response.code);
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				in.close();
				response.status = true;
				return out.toByteArray();
			} finally {
				// Disconnected on success and failure alike.
				connection.disconnect();
			}
		} catch (Exception e) {
			response.exception = e;
			return null;
		}
	}

	private static FetchUrlResponse fetchString(String url, int timeout, boolean current) {
		FetchUrlResponse response = new FetchUrlResponse();
		byte[] body = fetch(url, timeout, response, current);
		if (body != null) {
			response.message = new String(body);
		}
		return response;
	}

	/**
	 * @param totalTimeout the timeout in seconds, 0 for the default one
	 */
	public static String sendRequest(String url, int totalTimeout) throws TrickTVException {
		// Seconds to milliseconds: 5 gives 5000; 0 or less gives the default 15000.
		FetchUrlResponse response = fetchString(url, totalTimeout > 0 ? totalTimeout * 1000 : TIMEOUT, true);
		if (!response.status) {
			throw new TrickTVException(url, response.exception);
		}
		return response.message;
	}

	public static String get(String url) throws TrickTVException {
		return sendRequest(url, 0);
	}

	public static String tryToGetString(String url) {
		// When all fail, the caller waits up to three full requests.
		for (int i = 0; i < TRIES; i++) {
			FetchUrlResponse response = fetchString(url, TIMEOUT, false);
			if (response.status) {
				return response.message;
			}
		}
		return null;
	}

	public static JSONObject tryToGetJSON(String url) {
		String text = tryToGetString(url);
		if (text == null) {
			return null;
		}
		try {
			// A reply that is not a JSON object counts as no reply, so getJSON goes on to the next
			// server.
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Posts the form ("name=value&...", encoded) to the URL, once: its fields, a password among them,
	 * travel in the request's body and stay out of the URL that servers and proxies log. The reply, or null.
	 */
	public static String postString(String url, String form) {
		byte[] body = fetch(url, form, TIMEOUT, new FetchUrlResponse(), false);
		return body != null ? new String(body) : null;
	}

	public static byte[] tryToGetBytesOnlyOnce(String url) {
		return fetch(url, TIMEOUT, new FetchUrlResponse(), false);
	}

	/**
	 * Tries the servers in turn (a null one is skipped) for the path.
	 */
	public static String getString(String server1, String server2, String server3, String server4, String path) {
		// The servers' order sets which one is asked first. The first reply wins; if none replies,
		// null.
		for (String server : new String[] { server1, server2, server3, server4 }) {
			if (server != null) {
				String result = tryToGetString(server + "/" + path);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	public static JSONObject getJSON(String server1, String server2, String server3, String server4, String path) {
		for (String server : new String[] { server1, server2, server3, server4 }) {
			if (server != null) {
				JSONObject result = tryToGetJSON(server + "/" + path);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	public static byte[] getBytes(String server1, String server2, String path) {
		// One try per server, not three.
		for (String server : new String[] { server1, server2 }) {
			byte[] result = fetch(server + "/" + path, TIMEOUT, new FetchUrlResponse(), false);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Closes the poll's request opened last (one of sendRequest), so that a request waiting on it ends now.
	 */
	public static void abortCurrentConnection() {
		// Read once, so the check and the disconnect use the same connection.
		HttpURLConnection connection = currentConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}
}
