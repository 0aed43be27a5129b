/*
 * Wraps one AdMob interstitial and one banner, both StandInAd: Init builds them and starts the
 * first load, isAvailable reports a filled load, and each close loads the next ad before telling
 * the listener, which must be set by then as onClosed calls it unchecked.
 */
package com.solvibex.admediator;

import android.app.Activity;

import adnetwork.StandInAd;

/** AdMob interstitials and banner, through the ad SDK stand-in. */
public class ACAdmob {
	public interface closeAdListener {
		void onAdClose();
	}

	private closeAdListener listener;
	private StandInAd interstitial;
	private StandInAd.Banner banner;

	public void Init(String adunitid, Activity activity, String app_package, String bannerunitid) {
		interstitial = new StandInAd("Admob", adunitid, activity) {
			@Override
			protected void onClosed() {
				cacheInterstitial();
				listener.onAdClose();
			}
		};
		// An empty bannerunitid leaves showBanner doing nothing.
		banner = new StandInAd.Banner("Admob", bannerunitid, activity);
		cacheInterstitial();
	}

	public void setListener(closeAdListener listener) {
		this.listener = listener;
	}

	public boolean isAvailable() {
		return interstitial.isLoaded();
	}

	public void cacheInterstitial() {
		if (!interstitial.isLoading() && !interstitial.isLoaded())
			interstitial.load();
	}

	public void showInterstitial() {
		interstitial.show();
	}

	public void showBanner() {
		banner.show();
	}

	public void hideBanner() {
		banner.hide();
	}
}
