/*
 * Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads),
 * with only the members SymCalc calls.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
