/*
 * Stand-in for the Facebook SDK 3.x sign-in session, which is not available. There is no
 * Facebook login here: opening a session, or asking for more permissions, grants them at once
 * and tells the session's StatusCallbacks the new state, as the real login would on success.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	private static Session active_session = null;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return active_session;
	}

	public static void setActiveSession(Session session) {
		active_session = session;
	}

	/**
	 * This stand-in keeps no session in a Bundle, so there is never one to restore: null.
	 */
	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		return null;
	}

	/**
	 * Makes a new active session and, when a login may be shown, opens it.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (callback != null) {
			session.addCallback(callback);
		}
		// The SDK returns null without login UI unless a token is cached; here an unopened session
		// is returned.
		if (allowLoginUI) {
			session.openForRead(new OpenRequest(activity));
		}
		return session;
	}

	public void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public void openForRead(OpenRequest openRequest) {
		if (isOpened() || isClosed()) {
			throw new UnsupportedOperationException("Session: an opened or closed session cannot be opened");
		}
		permissions.addAll(openRequest.permissions);
		changeState(SessionState.OPENED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: permissions can only be asked for on an open session");
		}
		for (String permission : newPermissionsRequest.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		changeState(SessionState.OPENED_TOKEN_UPDATED);
	}

	public void closeAndClearTokenInformation() {
		permissions.clear();
		changeState(SessionState.CLOSED);
	}

	private void changeState(SessionState new_state) {
		state = new_state;
		List<StatusCallback> list;
		synchronized (callbacks) {
			list = new ArrayList<StatusCallback>(callbacks);
		}
		// Callbacks run at once on the calling thread, while the SDK posts them to the session's
		// handler.
		for (StatusCallback callback : list) {
			callback.call(this, new_state, null);
		}
	}
}
