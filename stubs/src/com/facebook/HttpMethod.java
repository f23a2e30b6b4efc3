/*
 * Stand-in for the Facebook SDK 3.x request method (see Request).
 */
package com.facebook;

public enum HttpMethod {
	/**
	 * Only POST; the SDK also has GET and DELETE.
	 */
	POST
}
