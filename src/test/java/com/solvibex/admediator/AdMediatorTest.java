/*
 * Drives AdMediator end to end under Robolectric. setUp serves the field config for key 1 from a
 * local HttpServer, points admediator.server at it, resets AdMediator's statics and runs its
 * AsyncTasks on Player's executor. Each test builds a plist with dict and serve or start, calls
 * AdMediator, moves the looper clock with Player and reads which ad shows with tapAd; awaitSearch
 * must follow each show call.
 */
package com.solvibex.admediator;

import static com.solvibex.admediator.Player.awaitSearch;
import static com.solvibex.admediator.Player.idle;
import static com.solvibex.admediator.Player.play;
import static com.solvibex.admediator.Player.tapAd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** AdMediator as a Unity game calls it, with the real wrappers, the ad SDK stand-in and a local config server. */
@RunWith(RobolectricTestRunner.class)
public class AdMediatorTest {
	private HttpServer server;
	/** The config served for key 1; null: 404. */
	private String config;
	/**
	 * Searches run here one at a time, so an empty task finishing after them means they have
	 * ended.
	 */
	private ExecutorService searches;
	private Activity activity;
	private AdMediator mediator;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/1/play/com.solvibex.admediator", exchange -> {
			byte[] body = config == null ? new byte[0] : config.getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends no body: a null config gives 404 with none, an empty one 200
			// with none, any other 200 with its UTF-8 bytes.
			exchange.sendResponseHeaders(config == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("admediator.server", "http://127.0.0.1:" + server.getAddress().getPort());
		// Statics outlive one test, so the last ad time and first-start flag are reset each time.
		AdMediator.lastadtime = 0;
		AdMediator.isfirsttart = true;
		searches = Player.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		mediator = new AdMediator();
	}

	@After
	public void tearDown() {
		searches.shutdownNow();
		server.stop(0);
	}

	/** A dict entry of the config: its network, its priority and further keys and values. */
	private static String dict(String network, int priority, String... keys) {
		// Keys come in pairs; an odd count throws. dict("Heyzap", 2) gives
		// <dict><key>network</key><string>Heyzap</string><key>priority</key><string>2</string></dict>.
		StringBuilder xml = new StringBuilder("<dict><key>network</key><string>" + network
				+ "</string><key>priority</key><string>" + priority + "</string>");
		for (int i = 0; i < keys.length; i += 2)
			xml.append("<key>").append(keys[i]).append("</key><string>").append(keys[i + 1]).append("</string>");
		return xml.append("</dict>").toString();
	}

	private void serve(String... dicts) {
		config = "<?xml version=\"1.0\"?><plist><array>" + String.join("", dicts) + "</array></plist>";
	}

	/** Serves the config and initialises its networks, no longer on first start. */
	private void start(String... dicts) throws IOException {
		serve(dicts);
		mediator.initAdNetworksWithKey(1, false);
		// Runs the loads the wrappers posted to the main looper, so ads are ready.
		idle();
	}

	@Test
	public void initialisesTheServedNetworksInPriorityOrder() throws Exception {
		// Priorities run against the listing order, so the asserted order can only come from
		// sorting.
		serve(dict("Amazonads", 9, "appkey", "k"), dict("Chartboost", 1, "appid", "a", "signature", "s"),
				dict("Appnext", 8, "placementid", "p"), dict("Heyzap", 2), dict("Unityads", 7, "gameid", "g", "zoneid", "z"),
				dict("Admob", 3, "adunitid", "u"), dict("Facebookaudience", 6, "placement_id", "p"),
				dict("Mopub", 4, "phoneinterstitialid", "i", "bannerid", "b"), dict("Adcolony", 5, "appid", "a", "zoneid", "z"));
		mediator.initAdNetworksWithKey(1, true);
		idle();
		assertArrayEquals(new Class<?>[] { ACChartboost.class, ACHeyzap.class, ACAdmob.class, ACMopub.class, ACAdcolony.class,
				ACFacebookaudience.class, ACUnityads.class, ACAppnext.class, ACAmazonads.class }, mediator.classes);
		// Reflection, since the nine wrappers share no type with isAvailable.
		for (int i = 0; i < 9; i++)
			assertTrue(mediator.classes[i] + " caches", (Boolean) mediator.classes[i].getDeclaredMethod("isAvailable").invoke(mediator.class_objects[i]));
		assertTrue(mediator.dialog.isShowing());
		play(15000);
		assertFalse(mediator.dialog.isShowing());
	}

	@Test
	public void fallsBackToDefaultxmlWhenTheServerHasNoConfig() throws IOException {
		// config is null, so the server answers 404 and the classes come from defaultxml.
		mediator.initAdNetworksWithKey(1, false);
		assertArrayEquals(new Class<?>[] { ACAdmob.class, ACUnityads.class }, mediator.classes);
	}

	@Test
	public void showsAnInterstitialThenHoldsTheNextForTheInterval() throws Exception {
		start(dict("Admob", 1, "adunitid", "a", "mintimebetweenads", "30"));
		mediator.showInterstitial(false);
		awaitSearch(searches);
		play(5000);
		assertEquals("Admob ad", tapAd());
		// The interval counts from the close: 0 s at the tap, and 20 s later, short of 30, the
		// next ad is held.
		assertEquals(0, mediator.getElapsedSeconds());
		play(20000);
		mediator.showInterstitial(false);
		awaitSearch(searches);
		assertNull(tapAd());
	}

	@Test
	public void exitDialogTapFinishesTheActivity() throws Exception {
		start(dict("Admob", 1, "adunitid", "a"));
		mediator.showInterstitial(true);
		awaitSearch(searches);
		assertEquals("Admob ad", tapAd());
		assertFalse(activity.isFinishing());
		Player.tap(mediator.exitdialog);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitDialogShowsOnceWhileTheSearchWaits() throws Exception {
		// An empty adunitid gets no fill, so only Amazonads at priority 3 can show, after the
		// first-start wait.
		start(dict("Admob", 1, "adunitid", ""), dict("Amazonads", 3, "appkey", "k"));
		mediator.showInterstitial(true);
		Thread.sleep(700); // real time for several passes of the first-start wait
		play(11000);
		awaitSearch(searches);
		assertEquals("Amazonads ad", tapAd());
		// After the close exactly one dialog shows: the exit dialog was not stacked on each pass.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
	}

	@Test
	public void moreAppsShowsInsideTheInterval() throws Exception {
		start(dict("Admob", 1, "adunitid", "a", "mintimebetweenads", "30"));
		mediator.showInterstitial(false);
		awaitSearch(searches);
		tapAd();
		// Inside the 30 s interval, yet this ad shows.
		mediator.showInterstitialMoreApps();
		awaitSearch(searches);
		assertEquals("Admob ad", tapAd());
	}

	@Test
	public void rewardVideoSendsTheRewardAtItsEnd() throws Exception {
		start(dict("Admob", 1, "adunitid", "a"), dict("Unityads", 2, "gameid", "g", "zoneid", "z"));
		// Admob ranks first, yet the ad comes from Unityads, and its close sends menuRewardVideo
		// to Menu.OnReward.
		mediator.showRewardVideo("Menu", "OnReward");
		awaitSearch(searches);
		assertEquals("Unityads ad", tapAd());
		assertTrue(ShadowLog.getLogsForTag("UnityPlayer").stream()
				.anyMatch(log -> log.msg.equals("UnitySendMessage(Menu, OnReward, menuRewardVideo)")));
	}

	@Test
	public void videoComesFromAVideoNetwork() throws Exception {
		start(dict("Admob", 1, "adunitid", "a"), dict("Adcolony", 2, "appid", "a", "zoneid", "z"));
		mediator.showVideo();
		awaitSearch(searches);
		assertEquals("Adcolony ad", tapAd());
	}

	@Test
	public void videoSearchGivesUpWhenNoVideoNetworkInitialised() throws Exception {
		// Unityads lacks a zoneid and is skipped, so no video network exists; after 16 s the
		// search has given up and interstitials still show.
		start(dict("Admob", 1, "adunitid", "a"), dict("Unityads", 2, "gameid", "g"));
		mediator.showVideo();
		play(16000);
		awaitSearch(searches);
		mediator.showInterstitial(false);
		awaitSearch(searches);
		assertEquals("Admob ad", tapAd());
	}

	@Test
	public void bannerOfTheFirstNetworkShowsAndHides() throws Exception {
		// Mopub ranks first and gives the banner; addContentView appends, so it is the last child.
		start(dict("Mopub", 1, "phoneinterstitialid", "i", "bannerid", "b"), dict("Admob", 2, "adunitid", "a", "bannerunitid", "b"));
		mediator.showBanner();
		idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		TextView banner = (TextView) content.getChildAt(content.getChildCount() - 1);
		assertEquals("Mopub banner", banner.getText().toString());
		assertEquals(View.VISIBLE, banner.getVisibility());
		mediator.hideBanner();
		idle();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void setLastAdTimeHoldsTheNextAd() throws Exception {
		start(dict("Admob", 1, "adunitid", "a"));
		mediator.setLastAdTime();
		assertEquals(-4, mediator.getElapsedSeconds());
		mediator.showInterstitial(false);
		awaitSearch(searches);
		assertNull(tapAd());
	}

	// Rules of the search

	@Test
	public void triesPriorityTwoBeforePriorityTen() throws Exception {
		// As strings "10" sorts before "2", so this checks a numeric comparison.
		start(dict("Admob", 10, "adunitid", "a"), dict("Amazonads", 2, "appkey", "k"));
		mediator.showInterstitial(false);
		awaitSearch(searches);
		assertEquals("Amazonads ad", tapAd());
	}

	@Test
	public void sharesATieAtRandomWhenANetworkFailedToInitialise() throws Exception {
		// Mopub lacks its keys and fails, leaving a tie at priority 2. At even odds, missing one
		// network in all 30 rounds has chance 2 in 2^30, about 2 in a billion; the loop stops once
		// both are seen.
		start(dict("Mopub", 1), dict("Admob", 2, "adunitid", "a"), dict("Amazonads", 2, "appkey", "k"));
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < 30 && shown.size() < 2; i++) {
			play(2000);
			mediator.showInterstitial(false);
			awaitSearch(searches);
			shown.add(tapAd());
		}
		assertEquals(Set.of("Admob ad", "Amazonads ad"), shown);
	}

	@Test
	public void skipsNetworksWithAMissingKeyOrAnUnknownName() throws IOException {
		start(dict("Mopub", 1), dict("Nonetwork", 2), dict("Admob", 3, "adunitid", "a"));
		// One slot per dict: the initialised network comes first, though at priority 3, and
		// skipped ones stay null.
		assertArrayEquals(new Class<?>[] { ACAdmob.class, null, null }, mediator.classes);
	}

	@Test
	public void noSearchSpinsWhenNoNetworkInitialised() throws Exception {
		start(dict("Mopub", 1));
		mediator.showInterstitial(false);
		// Returns within 5 s only if the search ended rather than waiting on.
		searches.submit(() -> {
		}).get(5, TimeUnit.SECONDS);
	}

	@Test
	public void firstStartWaitsTenSecondsBeforePriorityThree() throws Exception {
		// With Admob unfilled, Amazonads at priority 3 is held 10 s on first start: none at 9 s,
		// shown by 11 s.
		start(dict("Admob", 1, "adunitid", ""), dict("Amazonads", 3, "appkey", "k"));
		mediator.showInterstitial(false);
		play(9000);
		Thread.sleep(700); // real time for the search to pass the networks at 9 s
		assertNull(tapAd());
		play(2000);
		awaitSearch(searches);
		assertEquals("Amazonads ad", tapAd());
	}

	@Test
	public void recachesAFacebookAdOlderThan29Minutes() throws Exception {
		start(dict("Facebookaudience", 1, "placement_id", "p"), dict("Admob", 2, "adunitid", "a"));
		// 30 × 60 × 1000 = 1,800,000 ms, past 29 minutes, so the Facebook ad is re-cached and
		// Admob shows; 2 s later the new Facebook ad, at priority 1, shows.
		play(30 * 60 * 1000);
		mediator.showInterstitial(false);
		awaitSearch(searches);
		assertEquals("Admob ad", tapAd());
		play(2000);
		mediator.showInterstitial(false);
		awaitSearch(searches);
		assertEquals("Facebookaudience ad", tapAd());
	}
}
