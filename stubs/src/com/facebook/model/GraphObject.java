/*
 * Stand-in for the Facebook SDK 3.x Graph API object type (see Request).
 */
package com.facebook.model;

/**
 * Empty here. The SDK interface declares getProperty, setProperty and asMap.
 */
public interface GraphObject {
}
