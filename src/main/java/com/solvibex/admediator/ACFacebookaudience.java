package com.solvibex.admediator;

import android.app.Activity;

import adnetwork.StandInAd;

/** Facebook Audience Network interstitials and banner, through the ad SDK stand-in. */
public class ACFacebookaudience {
	public interface closeAdListener {
		void onAdClose();
	}

	/** When the current ad loaded, in epoch milliseconds. */
	public static long fb_ad_loadtime = 0;

	private closeAdListener listener;
	private StandInAd interstitial;
	private StandInAd.Banner banner;

	public void Init(String placement_id, Activity activity, String banner_id) {
		interstitial = new StandInAd("Facebookaudience", placement_id, activity) {
			@Override
			protected void onLoaded() {
				fb_ad_loadtime = System.currentTimeMillis();
			}

			@Override
			protected void onClosed() {
				cacheInterstitial();
				listener.onAdClose();
			}
		};
		banner = new StandInAd.Banner("Facebookaudience", banner_id, activity);
		cacheInterstitial();
	}

	public void setListener(closeAdListener listener) {
		this.listener = listener;
	}

	public boolean isAvailable() {
		return interstitial.isLoaded();
	}

	/** Asks for an ad unless one is loading; a loaded one is replaced, as AdMediator re-caches an old ad. */
	public void cacheInterstitial() {
		if (!interstitial.isLoading())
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
