/*
 * Stand-in for the Facebook SDK 3.x session states (see Session).
 */
package com.facebook;

/**
 * Lacks the SDK's OPENING and CLOSED_LOGIN_FAILED states and its isOpened and isClosed methods.
 */
public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED
}
