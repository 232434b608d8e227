/*
 * Builds a GET URL from a base, a method name and URL-encoded parameters, reads the whole body
 * into memory as UTF-8, and collapses every failure, whether a bad URL, a timeout, a read error or
 * a status other than 200, into a null answer.
 */
package com.garnorix.battleship;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP GET against a web service: baseUrl + method, with the params as a URL-encoded query.
 */
public class WebService {
	private static final int TIMEOUT = 15000;
	private final String baseUrl;

	public WebService(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/** Answers the body of the response, or null when the request fails. */
	public String webGet(String method, Map<String, String> params) {
		try {
			StringBuilder url = new StringBuilder(baseUrl).append(method);
			// The first parameter is joined with '?' and each later one with '&'; for example
			// method "bstats" with {page=1, q=a b} gives baseUrl + "bstats?page=1&q=a+b", in the
			// map's iteration order.
			char sep = '?';
			for (Map.Entry<String, String> p : params.entrySet()) {
				url.append(sep).append(URLEncoder.encode(p.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
				sep = '&';
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			try {
				// A non-200 status answers null without reading the body, exactly as a thrown
				// IOException does, so callers cannot tell the two apart.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					body.write(buf, 0, n);
				}
				// The bytes are decoded as UTF-8 whatever charset the response declares.
				return body.toString("UTF-8");
			} finally {
				// Runs on every path after the connection is opened, including the early null
				// return.
				conn.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
