/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), which is not served.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
