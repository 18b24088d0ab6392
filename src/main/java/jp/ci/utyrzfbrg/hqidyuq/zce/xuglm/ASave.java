package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.aiming.mdt.R;

/**
 * Opened by AEdit after a save. Shows the saved image and shares it. Top returns RESULT_OK, so
 * AEdit goes to the top screen; Back returns RESULT_CANCELED, so AEdit goes on editing.
 */
public class ASave extends Activity implements View.OnClickListener {
	private Uri imageUri;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.image.blur.artts.R.layout.activity_asave);
		imageUri = Uri.parse(getIntent().getStringExtra("SEND_IMAGE_URI"));
		((ImageView) findViewById(com.image.blur.artts.R.id.save_image)).setImageURI(imageUri);
		findViewById(com.image.blur.artts.R.id.save_share).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.save_top).setOnClickListener(this);

		// AEdit reads this counter back to decide when to ask for a rating.
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String counterKey = getString(R.style.TextAppearance_AppCompat_SearchResult_Subtitle);
		pref.edit().putInt(counterKey, pref.getInt(counterKey, 0) + 1).apply();

		if (getIntent().getBooleanExtra("SEND_AKE_RATING", false)) {
			new AlertDialog.Builder(this)
					.setMessage(getString(com.image.blur.artts.R.string.save_rate))
					.setPositiveButton(getString(R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Asked once: AEdit stops asking when this is false.
									pref.edit().putBoolean(
											getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text),
											false).apply();
									try {
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse("market://details?id=" + getPackageName())));
									} catch (ActivityNotFoundException e) {
										e.getMessage();
									}
								}
							})
					.setNegativeButton(getString(R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null)
					.show();
		}
	}

	public void onClick(View v) {
		if (v.getId() == com.image.blur.artts.R.id.save_share) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, imageUri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, getString(com.image.blur.artts.R.string.save_share)));
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
}
