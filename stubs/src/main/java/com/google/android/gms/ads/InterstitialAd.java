/*
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads),
 * with only the members SymCalc calls. It serves no ads: an interstitial
 * counts as loaded once loadAd returns, and show() only records that it
 * was shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	public boolean shown;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		shown = true;
	}
}
