package com.solvibex.admediator;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The player's side of AdMediator under Robolectric: it waits on the clock that AdMediator reads and taps what shows. */
final class Player {
	private Player() {
	}

	/**
	 * Sets the clock to the wall-clock time, as a device has it (Robolectric's starts near 0), and
	 * runs AdMediator's ad searches (AsyncTasks) on an executor that can be waited for.
	 */
	static ExecutorService start() {
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		ExecutorService searches = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(searches);
		return searches;
	}

	/** Runs what is due on the main thread. */
	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Moves the clock on by millis, running what falls due on the main thread. */
	static void play(long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits up to 5 s for the searches started so far to end, the clock standing still. */
	static void awaitSearch(ExecutorService searches) throws Exception {
		try {
			searches.submit(() -> {
			}).get(5, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// still searching: what shows is checked as it is
		}
		idle();
	}

	/** Taps the ad that shows, which closes it; returns its text ("Admob ad"), or null when no ad shows. */
	static String tapAd() {
		idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Object view = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
			if (dialog.isShowing() && view instanceof TextView && ((TextView) view).getText().toString().endsWith(" ad")) {
				tap(dialog);
				return ((TextView) view).getText().toString();
			}
		}
		return null;
	}

	static void tap(Dialog dialog) {
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}
}
