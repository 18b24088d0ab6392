// Stand-in for the ad-consent setting of the ad service: it always answers -10, the code's value for
// "request no ad".
package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import android.content.Context;

public class AdConfig {
	public static int getAdType(Context context) {
		return -10;
	}
}
