package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import android.content.Context;
import android.net.Uri;
import android.view.View;

/**
 * The crop screen's view. SKELETON: the body comes with issue 4.
 */
public class CropImageView extends View {
	public CropImageView(Context context, Uri uri) {
		super(context);
	}

	public void setCropAspect(int code) { }
	public int getCropResult() { return -1; }
	public void release() { }
}
