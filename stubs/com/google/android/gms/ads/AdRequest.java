/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which is not served.
 * The ad service is not rebuilt: a request carries nothing and is never answered with an ad.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
