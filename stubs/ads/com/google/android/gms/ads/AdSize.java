// A plain stand-in for the ad service: it shows no ads; only the size name the app uses.
package com.google.android.gms.ads;

public final class AdSize {

	/** The standard banner, 320x50 dp. */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
