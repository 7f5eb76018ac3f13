/*
 * Sends requests to the taxi API and reads every reply body as one JSON object. callGet and
 * callPost add the auth and program-key headers through open, while callExternalGet adds none. All
 * three end in readReply, which also parses the bodies of error statuses.
 */
package ru.zenrenix.tmtaxicaller.id1404.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP calls through java.net, so the JVM's proxy and trust-store settings apply.
 */
public class HttpUtils {
	public static JSONObject callGet(String uri, String authToken, String programKey) throws IOException, JSONException {
		return readReply(open(uri, authToken, programKey));
	}

	/**
	 * Setting doOutput makes HttpURLConnection send a POST. The body is written and closed before
	 * readReply asks for the response.
	 */
	public static JSONObject callPost(String uri, String authToken, JSONObject body, String programKey) throws IOException, JSONException {
		HttpURLConnection connection = open(uri, authToken, programKey);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return readReply(connection);
	}

	/**
	 * No headers are added, so the API token and program key are never sent to this URL.
	 */
	public static JSONObject callExternalGet(String uri) throws IOException, JSONException {
		return readReply((HttpURLConnection) new URL(uri).openConnection());
	}

	private static HttpURLConnection open(String uri, String authToken, String programKey) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		// A null or empty token sends no X-Auth-Token header, while the program key is always
		// sent.
		if (authToken != null && authToken.length() > 0) {
			connection.setRequestProperty("X-Auth-Token", authToken);
		}
		connection.setRequestProperty("X-Program-Key", programKey);
		return connection;
	}

	private static JSONObject readReply(HttpURLConnection connection) throws IOException, JSONException {
		InputStream in;
		try {
			in = connection.getInputStream();
		} catch (IOException e) {
			in = connection.getErrorStream();
			if (in == null) {
				throw e;
			}
		}
		Reader reader = new InputStreamReader(in, "UTF-8");
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		int count;
		// read returns -1 at the end of the stream, which ends the loop. A reply that is not one
		// JSON object makes the JSONObject constructor throw JSONException.
		while ((count = reader.read(buffer)) > 0) {
			text.append(buffer, 0, count);
		}
		reader.close();
		return new JSONObject(text.toString());
	}
}
