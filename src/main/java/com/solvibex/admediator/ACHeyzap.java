/*
 * Wraps one Heyzap interstitial StandInAd keyed by the app's package name: Init loads it, and each
 * close reloads before notifying the listener.
 */
package com.solvibex.admediator;

import android.app.Activity;

import adnetwork.StandInAd;

/** Heyzap interstitials, for the game's package, through the ad SDK stand-in. */
public class ACHeyzap {
	public interface closeAdListener {
		void onAdClose();
	}

	private closeAdListener listener;
	private StandInAd interstitial;

	public void Init(Activity activity) {
		// A package name is not empty, so StandInAd fills each load of this ad.
		interstitial = new StandInAd("Heyzap", activity.getPackageName(), activity) {
			@Override
			protected void onClosed() {
				cacheInterstitial();
				listener.onAdClose();
			}
		};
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
}
