/*
 * One static call builds and shows a toast for the short duration, so callers need no instance.
 */
package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages.
 */
public class ToastHelper {
	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
