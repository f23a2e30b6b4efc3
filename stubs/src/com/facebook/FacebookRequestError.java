/*
 * Stand-in for the Facebook SDK 3.x error a failed Graph API request reports (see Response).
 */
package com.facebook;

public final class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
