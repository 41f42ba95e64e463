package com.talnevan.net.android.storagereport;

import android.app.ListActivity;

/**
 * Base of the list screens: a ListActivity that shows the banner ad of its layout.
 */
public class BaseListActivity extends ListActivity {

	/**
	 * Loads a banner into the layout's ad view; call it right after setContentView.
	 */
	public void showAd() {
		// A list layout without an ad view gets no ad.
		AdBanner.load(this);
	}
}
