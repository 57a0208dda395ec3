/*
 * Sends one HTTP request per Execute call, built from a base URL, an ordered list of name/value
 * parameters and optional Basic credentials, then stores the status code and the decoded body.
 * Parameters are URL-encoded into a query string, which is appended to the URL for GET or written
 * as a form body for POST. Results stay in fields until the next Execute, so getResponseCode and
 * getResponse should be read after Execute returns and before the next call.
 */
package com.obrilin.fddbscanner.tools;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal HTTP client for the FDDB API. GET sends the params as query, POST as a form body. Every
 * Execute() makes a new request; any answer, also a non-200 one, leaves its code and body readable.
 */
public class RestClient {
	public enum RequestMethod {
		GET, POST
	}

	private final String url;
	private final List<String[]> params = new ArrayList<String[]>();
	/**
	 * Used only to decode the response body; request parameters are always encoded as UTF-8.
	 */
	private String charset = "UTF-8";
	private String auth;
	private int responseCode;
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	public void AddParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setCreds(String email, String pass) {
		// The header value is "Basic " plus the Base64 of email:pass; NO_WRAP keeps it on one
		// line, as a header needs. The bytes come from the platform default charset.
		auth = "Basic " + Base64.encodeToString((email + ":" + pass).getBytes(), Base64.NO_WRAP);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}

	public void Execute(RequestMethod method) throws IOException {
		StringBuilder query = new StringBuilder();
		for (String[] p : params) {
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}
		String target = url;
		// Joins with & when the base URL already has a query, e.g. base .../x?a=1 with parameter
		// b=2 gives .../x?a=1&b=2.
		if (method == RequestMethod.GET && query.length() > 0)
			target += (url.contains("?") ? "&" : "?") + query;

		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		try {
			conn.setRequestMethod(method.name());
			if (auth != null)
				conn.setRequestProperty("Authorization", auth);
			if (method == RequestMethod.POST) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			responseCode = conn.getResponseCode();
			// For codes of 400 and above the body is on the error stream, and getInputStream would
			// throw there. A null error stream yields an empty body.
			InputStream in = (responseCode < 400) ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;)
					body.write(buffer, 0, n);
				in.close();
			}
			// Decodes only after all the bytes are collected, so a multi-byte character split
			// across two reads stays intact.
			response = body.toString(charset);
		} finally {
			// Runs also when writing or reading throws; the IOException still reaches the caller.
			conn.disconnect();
		}
	}
}
