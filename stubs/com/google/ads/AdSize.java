/*
 * Stand-in for the legacy AdMob SDK's com.google.ads.AdSize (the ad service is not rebuilt here):
 * only the banner size that ActivityMain asks for.
 */
package com.google.ads;

public final class AdSize {
	/** The standard 320 x 50 dp banner. */
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int widthDp;
	private final int heightDp;

	private AdSize(int widthDp, int heightDp) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}

	public int getWidth() {
		return widthDp;
	}

	public int getHeight() {
		return heightDp;
	}
}
