/*
 * Stand-in for the Facebook SDK 3.x request response (see Request); the app reads nothing from it.
 */
package com.facebook;

public class Response {

	Response() {
	}
}
