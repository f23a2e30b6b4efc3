/*
 * Stand-in for the Facebook SDK 3.x Graph API request, which is not available. Nothing is sent:
 * executeAsync answers on the main thread through the Callback, as the real request does when
 * it completes.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

	private final Callback callback;

	public interface Callback {
		public void onCompleted(Response response);
	}

	/**
	 * Every argument but callback is ignored.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.callback = callback;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(new Response());
				}
			}
		});
	}
}
