/*
 * Stand-in for the Facebook SDK 3.x token cache type; it appears only as a parameter type of
 * Session.restoreSession, where the app passes null.
 */
package com.facebook;

/**
 * Declares none of the SDK class's abstract load, save and clear methods.
 */
public abstract class TokenCachingStrategy {
}
