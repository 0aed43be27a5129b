/*
 * Wraps one Amazon interstitial StandInAd: Init builds it and loads, isAvailable turns true once
 * that load fills, and each close re-caches before notifying the listener, which setListener must
 * have set.
 */
package com.solvibex.admediator;

import android.app.Activity;

import adnetwork.StandInAd;

/** Amazon interstitials, through the ad SDK stand-in. */
public class ACAmazonads {
	public interface closeAdListener {
		void onAdClose();
	}

	private closeAdListener listener;
	private StandInAd interstitial;

	public void Init(String appkey, Activity activity) {
		interstitial = new StandInAd("Amazonads", appkey, activity) {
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

	/**
	 * No second request while one is in flight or an ad waits.
	 */
	public void cacheInterstitial() {
		if (!interstitial.isLoading() && !interstitial.isLoaded())
			interstitial.load();
	}

	public void showInterstitial() {
		interstitial.show();
	}
}
