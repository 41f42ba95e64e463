package com.talnevan.net.android.storagereport;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The banner both base screens show: a Mobile Ads request into the current layout's ad view.
 */
final class AdBanner {

	private AdBanner() {
	}

	/**
	 * A layout without an ad view gets no ad, so any screen can call this safely whatever its
	 * layout.
	 */
	static void load(Activity activity) {
		AdView adView = (AdView) activity.findViewById(R.id.adView);
		if (adView != null) {
			adView.loadAd(new AdRequest.Builder().build());
		}
	}
}
