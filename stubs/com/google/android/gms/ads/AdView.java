/*
 * Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads), which is not served.
 * The ad service is not rebuilt: the banner stays empty, serves no ad and never pays.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
