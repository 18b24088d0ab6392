// Stand-in for the ad SDK's resource helper, which no reachable registry serves: looks up an id by name
// in the app's own package.
package com.ads.sdk.core.Utils;

import android.content.Context;

public class TSResourceUtil {
	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
