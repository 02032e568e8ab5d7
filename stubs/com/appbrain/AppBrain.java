// Stand-in for the AppBrain SDK (not served here): init does nothing, the interstitial only logs.
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class AppBrain {

	private static final Ads ADS = new Ads();

	public static void init(Context context) {
	}

	public static Ads getAds() {
		return ADS;
	}

	public static class Ads {

		/**
		 * Logs and returns true without showing anything; the real SDK may show an interstitial or
		 * decline.
		 */
		public boolean maybeShowInterstitial(Context context) {
			Log.i("AppBrain", "maybeShowInterstitial");
			return true;
		}
	}
}
