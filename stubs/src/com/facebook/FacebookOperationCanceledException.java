/*
 * Stand-in for the Facebook SDK 3.x exception a login cancelled by the user reports (see Session).
 */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
