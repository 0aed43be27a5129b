package com.solvibex.admediator;

import android.app.Activity;

import adnetwork.StandInAd;

/** Unity Ads interstitials and rewarded videos of one zone, through the ad SDK stand-in. */
public class ACUnityads {
	public interface closeAdListener {
		void onAdClose();
	}

	public interface videoEndListener {
		void onVideoEnd();
	}

	private closeAdListener listener;
	private videoEndListener videoEndListener;
	private boolean rewarded;
	private StandInAd interstitial;

	public void Init(String gameid, String zoneid, Activity activity) {
		interstitial = new StandInAd("Unityads", zoneid, activity) {
			@Override
			protected void onClosed() {
				if (rewarded)
					videoEndListener.onVideoEnd();
				rewarded = false;
				cacheInterstitial();
				listener.onAdClose();
			}
		};
		cacheInterstitial();
	}

	public void setListener(closeAdListener listener) {
		this.listener = listener;
	}

	public void setvideoEndListener(videoEndListener videoEndListener) {
		this.videoEndListener = videoEndListener;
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

	/** Shows the ad as a rewarded video: its close first reports the video's end. */
	public void showRewarded() {
		rewarded = true;
		interstitial.show();
	}
}
