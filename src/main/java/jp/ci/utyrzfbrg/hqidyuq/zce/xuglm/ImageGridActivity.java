package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import android.app.Activity;
import android.os.Bundle;

/**
 * A screen of the photo gallery. ACrop finishes it through instance after a crop.
 */
public class ImageGridActivity extends Activity {
	public static ImageGridActivity instance;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}
}
