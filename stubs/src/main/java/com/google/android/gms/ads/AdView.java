/*
 * Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads),
 * with only the members SymCalc calls: an empty view that serves no ads.
 * paused tells whether the banner was paused.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public boolean paused;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}
}
