/*
 * Wraps one Chartboost interstitial StandInAd, but Init only builds it: nothing loads until
 * onStart or cacheInterstitial, so isAvailable stays false before then. Each close reloads and
 * then tells the listener.
 */
package com.solvibex.admediator;

import android.app.Activity;

import adnetwork.StandInAd;

/** Chartboost interstitials; caching starts in onStart(), through the ad SDK stand-in. */
public class ACChartboost {
	public interface closeAdListener {
		void onAdClose();
	}

	private closeAdListener listener;
	private StandInAd interstitial;

	public void Init(String appid, String signature, Activity activity) {
		interstitial = new StandInAd("Chartboost", appid, activity) {
			@Override
			protected void onClosed() {
				cacheInterstitial();
				listener.onAdClose();
			}
		};
	}

	/**
	 * Must follow Init, since interstitial is null until then.
	 */
	public void onStart() {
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
