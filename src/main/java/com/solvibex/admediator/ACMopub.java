/*
 * Wraps one MoPub interstitial and one banner, both StandInAd: Init builds them and loads the
 * interstitial, and every close reloads it before calling the listener, which must be set first.
 * The banner loads nothing; its show and hide act on the activity's view.
 */
package com.solvibex.admediator;

import android.app.Activity;

import adnetwork.StandInAd;

/** MoPub interstitials and banner, through the ad SDK stand-in. */
public class ACMopub {
	public interface closeAdListener {
		void onAdClose();
	}

	private closeAdListener listener;
	private StandInAd interstitial;
	private StandInAd.Banner banner;

	public void Init(String phoneinterstitialid, Activity activity, String bannerid) {
		interstitial = new StandInAd("Mopub", phoneinterstitialid, activity) {
			@Override
			protected void onClosed() {
				cacheInterstitial();
				listener.onAdClose();
			}
		};
		// With an empty bannerid showBanner does nothing.
		banner = new StandInAd.Banner("Mopub", bannerid, activity);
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
