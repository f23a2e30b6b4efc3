/*
 * Stand-in for the Facebook SDK 3.x request response (see Request); the app reads only its error.
 */
package com.facebook;

public class Response {

	Response() {
	}

	/** The request's error, or null when it succeeded; nothing is sent here, so there is none. */
	public FacebookRequestError getError() {
		return null;
	}
}
