/*
 * Stand-in for Google Play Services' push client (GCM), which is not available. register gives
 * a registration id made on this device and kept in its preferences (no network);
 * getMessageType reads the "message_type" extra of a received push intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String PREF_NAME = "gcm_stand_in";
	private static GoogleCloudMessaging instance = null;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	/**
	 * Returns this device's registration id for the senders, made once and then kept.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String key = "registration_id." + String.join(",", senderIds);
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String id = pref.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			pref.edit().putString(key, id).commit();
		}
		return id;
	}

	/**
	 * The type of a received push intent; an intent without one is an ordinary message.
	 */
	public String getMessageType(Intent intent) {
		// Reads any intent. Real GCM returns null unless the intent's action is the receive
		// action.
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
