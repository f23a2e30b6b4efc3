/*
 * Stand-in for the Facebook SDK 3.x exception a failed login reports (see Session).
 */
package com.facebook;

/**
 * No FacebookException parent here, unlike the SDK.
 */
public class FacebookAuthorizationException extends RuntimeException {
}
