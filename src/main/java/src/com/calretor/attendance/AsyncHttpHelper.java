package com.calretor.attendance;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.c;

public class AsyncHttpHelper {
	/**
	 * One client shared by every request; being public and static, changes to it affect all
	 * callers.
	 */
	public static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params,c responseHandler) {
		client.a(url, params, responseHandler);
	}

	public static RequestHandle post(String url, RequestParams params,c responseHandler) {
		return client.b(url, params, responseHandler);
	}
	
	/**
	 * Same call as post, but the RequestHandle is dropped.
	 */
	public static void sendPost(String url, RequestParams params,c responseHandler) {
		client.b(url, params, responseHandler);
	}
}
