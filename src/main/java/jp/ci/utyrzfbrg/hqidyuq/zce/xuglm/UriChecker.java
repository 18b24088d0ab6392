package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import android.net.Uri;

/**
 * Tells a stored image URI from the "nothing saved" default, which has no scheme.
 */
public class UriChecker {
	public static boolean isValid(Uri uri) {
		return uri != null && uri.getScheme() != null;
	}
}
