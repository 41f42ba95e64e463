/*
 * Stand-in for the Live SDK's upload option (com.microsoft.live), which is not served.
 */
package com.microsoft.live;

public enum OverwriteOption {
	/**
	 * Only Overwrite here; the Live SDK also has DoNotOverwrite and Rename.
	 */
	Overwrite
}
