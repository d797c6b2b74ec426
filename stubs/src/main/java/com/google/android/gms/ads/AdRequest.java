/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads),
 * with only the members SymCalc calls. No ads are served, so a request
 * carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
