/*
 * Stand-in for the Live SDK's sign-in states (com.microsoft.live), which is not served.
 */
package com.microsoft.live;

/**
 * The Live SDK also has UNKNOWN; it is left out here.
 */
public enum LiveStatus {
	CONNECTED,
	NOT_CONNECTED
}
