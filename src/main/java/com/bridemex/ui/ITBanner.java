/*
 * An ad banner view built from layout attributes, with one extra step, reset, that clears it
 * between loads.
 */
package com.bridemex.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.ads.AdView;

/**
 * Banner view of the activities (R.id.adView). BaseActivity sets its listener, loads it, and
 * resets it when the banner is hidden so the next refresh loads a new ad.
 */
public class ITBanner extends AdView {

	public ITBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Drops the listener and the loaded ad, so an old listener gets no more calls.
	public void reset() {
		setAdListener(null);
		removeAllViews();
	}
}
