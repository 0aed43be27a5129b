/*
 * Stand-in for the nine ad networks' SDKs and their ad servers, which are not rebuilt here;
 * every wrapper in com.solvibex.admediator shows its ads through it. An ad loads for a
 * non-empty unit id (an empty one gets no fill), shows as a full-screen dialog naming its
 * network, and a tap or back closes it. A banner is a plain view at the bottom of the activity.
 */
package adnetwork;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class StandInAd {
	private static final String TAG = "StandInAd";
	private final String network;
	private final String unitId;
	private final Activity activity;
	private volatile boolean loading;
	private volatile boolean loaded;

	public StandInAd(String network, String unitId, Activity activity) {
		this.network = network;
		this.unitId = unitId;
		this.activity = activity;
	}

	/** Called on the main thread when an ad has loaded. */
	protected void onLoaded() {
	}

	/** Called on the main thread when the player has closed the ad. */
	protected void onClosed() {
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Asks the ad server for an ad, in place of one already loaded; it answers on the main thread. */
	public void load() {
		loading = true;
		loaded = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			loading = false;
			loaded = hasFill(unitId);
			Log.d(TAG, network + " " + unitId + (loaded ? ": ad loaded" : ": no fill"));
			if (loaded)
				onLoaded();
		});
	}

	/** Shows the loaded ad; the ad is used up once shown. */
	public void show() {
		activity.runOnUiThread(() -> {
			if (!loaded)
				return;
			loaded = false;
			Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					dismiss();
					return true;
				}
			};
			dialog.setContentView(label(activity, network + " ad", Color.BLACK));
			dialog.setOnDismissListener(d -> {
				Log.d(TAG, network + " ad closed");
				onClosed();
			});
			dialog.show();
			Log.d(TAG, network + " ad shown");
		});
	}

	private static boolean hasFill(String unitId) {
		return unitId != null && !unitId.isEmpty();
	}

	private static TextView label(Activity activity, String text, int background) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(background);
		return view;
	}

	/** A banner at the bottom of the activity. */
	public static class Banner {
		private final String network;
		private final String unitId;
		private final Activity activity;
		private View view;

		public Banner(String network, String unitId, Activity activity) {
			this.network = network;
			this.unitId = unitId;
			this.activity = activity;
		}

		public void show() {
			if (!hasFill(unitId))
				return;
			activity.runOnUiThread(() -> {
				if (view == null) {
					view = label(activity, network + " banner", Color.DKGRAY);
					activity.addContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
				}
				view.setVisibility(View.VISIBLE);
				Log.d(TAG, network + " banner shown");
			});
		}

		public void hide() {
			activity.runOnUiThread(() -> {
				if (view != null) {
					view.setVisibility(View.GONE);
					Log.d(TAG, network + " banner hidden");
				}
			});
		}
	}
}
