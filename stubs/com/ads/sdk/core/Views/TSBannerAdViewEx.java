// Stand-in for the ad SDK's banner view, which no reachable registry serves: a plain empty View that
// shows no ad.
package com.ads.sdk.core.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TSBannerAdViewEx extends View {
	public TSBannerAdViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
