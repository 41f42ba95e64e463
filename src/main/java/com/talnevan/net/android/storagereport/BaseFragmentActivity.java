package com.talnevan.net.android.storagereport;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of the screens with an action bar: an ActionBarActivity that shows the banner ad of its
 * layout. The list methods are left to the subclasses, which declare their own.
 */
public class BaseFragmentActivity extends ActionBarActivity {

	/**
	 * Loads a banner into the layout's ad view; call it right after setContentView.
	 */
	public void showAd() {
		// Before setContentView the lookup finds no ad view and this does nothing.
		AdBanner.load(this);
	}
}
