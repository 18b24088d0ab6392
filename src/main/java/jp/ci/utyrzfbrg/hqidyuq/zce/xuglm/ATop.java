package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.aiming.mdt.R;

/**
 * Top screen, started by the launcher and by AEdit and ACrop with CALL_TOP. Crop and Edit each
 * open the image picker; the picked URI is stored where both screens read it at start.
 */
public class ATop extends Activity implements View.OnClickListener {
	private final int requestCrop = 121;
	private final int requestEdit = 122;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.image.blur.artts.R.layout.activity_atop);
		// AEdit.layoutViews sizes the toolbars from this width.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt(getString(R.style.TextAppearance_AppCompat_Display2),
						getResources().getDisplayMetrics().widthPixels)
				.apply();
		findViewById(com.image.blur.artts.R.id.top_crop).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.top_edit).setOnClickListener(this);
	}

	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent,
				v.getId() == com.image.blur.artts.R.id.top_crop ? requestCrop : requestEdit);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick stays on this screen.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(getString(R.style.TextAppearance_AppCompat_Inverse),
						data.getData().toString())
				.apply();
		startActivity(new Intent(this, requestCode == requestCrop ? ACrop.class : AEdit.class));
		finish();
	}
}
