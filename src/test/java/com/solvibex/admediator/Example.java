package com.solvibex.admediator;

import static com.solvibex.admediator.Player.awaitSearch;
import static com.solvibex.admediator.Player.idle;
import static com.solvibex.admediator.Player.play;
import static com.solvibex.admediator.Player.tapAd;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: the README's start command runs it. It does Unity's part, calling AdMediator as a
 * game does, and the player's: closing each ad that shows and tapping the exit dialog. The key
 * comes from the system property admediator.key, the config server from admediator.server.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void game() throws Exception {
		ShadowLog.stream = System.out;
		ExecutorService searches = Player.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		AdMediator mediator = new AdMediator();
		int key = Integer.getInteger("admediator.key", 1);

		mediator.initAdNetworksWithKey(key, true);
		idle();
		step("initAdNetworksWithKey(" + key + ", true): networks " + Arrays.toString(mediator.classes));
		mediator.showBanner();
		idle();
		step("showBanner()");
		mediator.showInterstitial(false);
		awaitSearch(searches);
		step("showInterstitial(false): the player closed " + tapAd());
		playOn(mediator, 0);
		mediator.showRewardVideo("Menu", "OnReward");
		awaitSearch(searches);
		step("showRewardVideo(\"Menu\", \"OnReward\"): the player watched " + tapAd());
		mediator.hideBanner();
		idle();
		step("hideBanner()");
		mediator.setLastAdTime();
		step("setLastAdTime()");
		step("getElapsedSeconds(): " + mediator.getElapsedSeconds());
		playOn(mediator, 4);
		mediator.showInterstitial(true);
		awaitSearch(searches);
		step("showInterstitial(true): the player closed " + tapAd());
		Player.tap(mediator.exitdialog);
		step("the player tapped the exit dialog: activity finishing " + activity.isFinishing());
	}

	/** The player plays on past the interval between ads, and extra seconds. */
	private static void playOn(AdMediator mediator, int extra) {
		int seconds = mediator.mintimebetweenads + extra + 1;
		play(seconds * 1000L);
		step("the player plays on for " + seconds + " s");
	}

	private static void step(String line) {
		System.out.println("==> " + line);
	}
}
