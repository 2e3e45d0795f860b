package com.calretor.attendance;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

public class AsyncHttpHelper {
	/**
	 * One client shared by every request; being public and static, changes to it affect all
	 * callers.
	 */
	public static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * The system property attendance.server (e.g. http://127.0.0.1:8080), when set, stands in for
	 * the scheme and host of every URL: all the hosts named in the code are one backend.
	 */
	static String serverUrl(String url) {
		String server = System.getProperty("attendance.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
	}

	public static void get(String url, RequestParams params,ResponseHandlerInterface responseHandler) {
		client.get(serverUrl(url), params, responseHandler);
	}

	public static RequestHandle post(String url, RequestParams params,ResponseHandlerInterface responseHandler) {
		return client.post(serverUrl(url), params, responseHandler);
	}
	
	/**
	 * Same call as post, but the RequestHandle is dropped.
	 */
	public static void sendPost(String url, RequestParams params,ResponseHandlerInterface responseHandler) {
		client.post(serverUrl(url), params, responseHandler);
	}
}
