// Stand-in for the ad SDK's analytics tracker, which no reachable registry serves. It records nothing.
package com.ads.sdk.core.Utils;

import android.app.Activity;

public class AnalyticsTracker {
	public static void trackCreate(Activity activity) {
	}

	public static void trackPause(Activity activity) {
	}

	public static void trackResume(Activity activity) {
	}
}
