/*
 * Shows an image in a CropImageView, lets the user pick a crop aspect ratio, and on confirm opens
 * AEdit. At creation the image URI stored in the default shared preferences is loaded through
 * CropTask, which builds the view off the UI thread and attaches it to cropLayout. If nothing is
 * stored, the system picker opens, and onActivityResult builds the view directly and stores the
 * new URI for the next launch. The cropView, loading and canShowCrop fields are shared between the
 * task and the activity, so an abort that arrives during a load is handled when the load
 * completes.
 */
package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.core.Utils.AnalyticsTracker;
import com.aiming.mdt.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public class ACrop extends Activity implements View.OnClickListener {
	private final boolean adsEnabled = true;
	private final boolean debugMode = false;

	/**
	 * Holds the activity only through a WeakReference, so a pending task does not keep a closed
	 * screen in memory. onPreExecute shows a spinner and marks the activity as loading,
	 * doInBackground builds the view, and onPostExecute hands it over on the UI thread. The Long
	 * result is always null and is never read.
	 */
	public static class CropTask extends AsyncTask<Uri, Void, Long> {
		/**
		 * Stays null when onPreExecute found the activity gone or finishing, or when building the
		 * dialog threw; every later use checks for null.
		 */
		ProgressDialog progressDialog;
		private WeakReference<ACrop> activityRef;
		/**
		 * Built in doInBackground and handed to the activity only in onPostExecute, on the UI
		 * thread.
		 */
		private CropImageView loadedView;

		CropTask(ACrop context) {
			activityRef = new WeakReference<ACrop>(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ACrop activity = activityRef.get();
			// When the activity is gone or finishing, no spinner is shown and loading stays false.
			if (activity != null && !activity.isFinishing()) {
				try {
					progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
					progressDialog.setCancelable(false);
					progressDialog
							.setMessage(activity
									.getString(R.style.Base_Widget_AppCompat_RatingBar_Indicator));
					progressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					try {
						if (progressDialog != null
								&& !progressDialog.isShowing()) {
							progressDialog.show();
						}
					} catch (Exception e) {
						e.getMessage();
					}
				} catch (Exception e) {
					e.getMessage();
				}
				// While loading is true, onLoadAborted does not navigate away itself and leaves
				// the decision to onPostExecute.
				activity.loading = true;
			}
		}

		protected Long doInBackground(Uri... uris) {
			ACrop activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return null;
			}
			// Only the first URI is used; execute is always called with exactly one.
			loadedView = new CropImageView(activity, uris[0]);
			return null;
		}

		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			ACrop activity = activityRef.get();
			// A screen destroyed by rotation is not finishing, but its layout is gone.
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.getMessage();
				}
				return;
			}

			activity.cropView = loadedView;
			activity.loading = false;
			// canShowCrop is false only if onLoadAborted ran during this load, so the freshly
			// built view is released and the picker reopens instead of showing the view.
			if (!activity.canShowCrop) {
				activity.resetAndPickAgain();
			} else {
				activity.cropLayout.addView(activity.cropView);
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Dropping both references lets the dialog and the activity be collected even while
			// the task object is still reachable.
			progressDialog = null;
			activityRef = null;
		}
	}

	/**
	 * Both request codes are handled the same way in onActivityResult; they differ only by which
	 * picker intent pickImage sent.
	 */
	private final int requestPick = 111;
	private final int requestGetContent = 112;

	private RelativeLayout cropLayout;

	private CropImageView cropView;

	/**
	 * Id of the aspect icon currently tinted. It is 0 until bindViews makes the first call to
	 * highlightAspectOption.
	 */
	private int selectedViewId;

	private Uri imageUri;

	/**
	 * Overwritten in onCreate with -1 when the intent lacks the extra. Only the value 1 makes
	 * finishPreviousScreens close the two earlier screens.
	 */
	private int fromActivity = 0;

	/**
	 * Set after a picked image loads, so the following onRestart skips its URI check once;
	 * onRestart clears it every time.
	 */
	private boolean returnedFromPicker = false;

	/**
	 * Only onLoadAborted changes this, setting it to false; nothing in this class sets it back to
	 * true.
	 */
	boolean canShowCrop = true;

	boolean loading = false;

	private AdView adView;

	private void loadAdBanner(final int adId) {
		adView = findViewById(adId);
		int adType = AdConfig.getAdType(getApplicationContext());

		if (adType != -10) {
			AdRequest adRequest;

			if (adType == 10) {
				adRequest = new AdRequest.Builder().build();
			} else {
				// Request non-personalized ads
				Bundle extras = new Bundle();
				extras.putString("npa", "1");

				adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
			}

			adView.loadAd(adRequest);
		}
	}

	/**
	 * Unlike CropTask, builds the view on the UI thread. It attaches the view, sizes cropLayout to
	 * it and stores the URI for the next onCreate. Any exception shows a toast and reopens the
	 * picker. A null URI does nothing.
	 */
	private void loadCroppedImage(Uri uri) {
		if (uri != null) {
			try {
				cropView = new CropImageView(this, uri);
				cropLayout.addView(cropView);
				if (cropView != null) {
					// onWindowFocusChanged repeats this resize with the view's size at that later
					// moment.
					resizeCropLayout(cropView.getWidth(), cropView.getHeight());
				}
				saveLastUri(uri);
			} catch (Exception e) {
				e.printStackTrace();
				ToastHelper
						.show(getApplicationContext(),
								getString(R.style.Base_Widget_AppCompat_Button_Borderless));
				pickImage();
			}
		}
	}

	/**
	 * Walks the view tree depth first, clearing images, content descriptions, backgrounds and
	 * listeners on every view it reaches.
	 */
	private void recycleView(View view) {
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			imageView.setImageDrawable(null);
			imageView.setContentDescription(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			int i = 0;
			ViewGroup viewGroup = (ViewGroup) view;
			int count = viewGroup.getChildCount();
			while (i < count) {
				recycleView(viewGroup.getChildAt(i));
				i++;
			}
		}
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
		view.setOnKeyListener(null);
	}

	/**
	 * Each aspect ratio has an icon and a text label, and both send clicks to onClick. The free
	 * ratio is tinted at start, matching no aspect having been set.
	 */
	private void bindViews() {
		cropLayout = findViewById(com.image.blur.artts.R.id.crop_image_layout);
		findViewById(com.image.blur.artts.R.id.crop_image_enter).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_image_cancel).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_free).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_original).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_1_1).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_3_4).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_4_3).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_4_5).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_5_4).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_2_3).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_3_2).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_9_16).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_16_9).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_1_2).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_2_1).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_free_txt).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_original_txt).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_1_1_txt).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_3_4_txt).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_4_3_txt).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_4_5_txt).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_5_4_txt).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_2_3_txt).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_3_2_txt).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_9_16_txt).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_16_9_txt).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_1_2_txt).setOnClickListener(this);
		findViewById(com.image.blur.artts.R.id.crop_aspect_2_1_txt).setOnClickListener(this);
		highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_free,
				com.image.blur.artts.R.id.crop_aspect_free_txt);
	}

	private void highlightAspectOption(int option, int optionTxt) {
		// On the first call selectedViewId is still 0; if no view is found, the
		// NullPointerException from the cast result is swallowed and only the new icon is tinted.
		try {
			((ImageView) findViewById(selectedViewId)).clearColorFilter();
		} catch (NullPointerException e) {
		}
		selectedViewId = option;
		((ImageView) findViewById(selectedViewId))
				.setColorFilter(android.support.v4.content.ContextCompat
						.getColor(this, com.image.blur.artts.R.color.crop_selected_color));
	}

	/**
	 * Writes under the same resource key that onCreate reads, so the image reopens on the next
	 * launch. apply writes asynchronously, and any failure is silently ignored.
	 */
	private void saveLastUri(Uri uri) {
		try {
			Resources resources = getResources();
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this)
					.edit();
			edit.putString(
					resources
							.getString(R.style.TextAppearance_AppCompat_Inverse),
					uri.toString());
			edit.apply();
		} catch (Exception e) {
		}
	}

	/**
	 * A negative crop result leaves the user on this screen with nothing else done. Otherwise
	 * earlier screens are closed, AEdit starts with the cropped flag, and this activity finishes.
	 */
	private void confirmCrop() {
		if (cropView.getCropResult() >= 0) {
			finishPreviousScreens();
			Intent intent = new Intent(this, AEdit.class);
			intent.putExtra("From_ACropActivity_Cropped", true);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Each finish call has its own try, so a failure on the first screen, such as a null static
	 * instance, does not stop the second from closing.
	 */
	private void finishPreviousScreens() {
		if (fromActivity == 1) {
			try {
				ImageDetailActivity.instance.finish();
			} catch (Exception e) {
				e.getMessage();
			}
			try {
				ImageGridActivity.instance.finish();
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}

	/**
	 * Releases the current view before dropping it, then tells the user and reopens the picker.
	 */
	private void resetAndPickAgain() {
		if (cropView != null) {
			cropView.release();
		}
		cropView = null;
		ToastHelper.show(getApplicationContext(),
				getString(R.style.Base_Widget_AppCompat_Button_Borderless));
		pickImage();
	}

	private void pickImage() {
		Intent intent;

		System.gc();

		// Before KitKat the picker uses ACTION_PICK with requestPick; from KitKat on it uses
		// ACTION_GET_CONTENT with requestGetContent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, requestPick);
		} else {
			intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, requestGetContent);
		}
	}

	/**
	 * Offers a retry when a pick returned no usable URI. The positive button and back-cancel both
	 * reopen the picker, and the negative button leaves for the top screen.
	 */
	private void showPickErrorDialog() {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_DeviceDefault_Dialog));
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setMessage(
				getString(R.style.Base_Widget_AppCompat_Button_Borderless))
				.setPositiveButton(
						getString(R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								pickImage();
							}
						})
				.setNegativeButton(
						getString(R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openTopActivity();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pickImage();
					}
				});
		builder.create();
		builder.show();
	}

	/**
	 * Closes the earlier screens when fromActivity is 1, then opens ATop with CALL_TOP set and
	 * finishes this activity.
	 */
	private void openTopActivity() {
		finishPreviousScreens();
		Intent intent = new Intent(this, ATop.class);
		intent.putExtra("CALL_TOP", true);
		startActivity(intent);
		finish();
	}

	/**
	 * Public entry that stops the crop. If no CropTask load is running, a toast is shown and the
	 * user goes to the top screen at once. If a load is running, only canShowCrop is cleared, and
	 * onPostExecute later releases the new view and reopens the picker instead.
	 */
	public void onLoadAborted() {
		canShowCrop = false;
		if (!loading) {
			ToastHelper
					.show(getApplicationContext(),
							getString(R.style.Base_Widget_AppCompat_Button_Borderless_Colored));
			openTopActivity();
		}
	}

	/**
	 * Sizes cropLayout to exactly the given pixel size and centres its content.
	 */
	public void resizeCropLayout(int width, int height) {
		ViewGroup.LayoutParams cropLayoutParams = cropLayout.getLayoutParams();
		cropLayoutParams.width = width;
		cropLayoutParams.height = height;
		cropLayout.setLayoutParams(cropLayoutParams);
		cropLayout.setGravity(Gravity.CENTER);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestPick:
		case requestGetContent:
			// The two cases here are a cancelled pick and a result with no data.
			if (resultCode != RESULT_OK || data == null) {
				// A cancelled pick leads to the top screen only when no image is shown yet.
				// Cancelling while a crop view exists keeps the current image. Other failed result
				// codes, or OK with null data, do nothing.
				if (resultCode != RESULT_CANCELED || cropView != null) {
					break;
				} else {
					openTopActivity();
					break;
				}
			}
			Uri uri;
			if (data.getData() != null) {
				uri = data.getData();
			} else {
				// Without data, the URI falls back to "pictureUri" in this activity's private
				// preferences, not the default ones used for the saved URI; without that either, the
				// user gets the error dialog.
				String saved = getPreferences(MODE_PRIVATE).getString("pictureUri", null);
				uri = saved == null ? null : Uri.parse(saved);
			}

			if (uri == null) {
				showPickErrorDialog();
			} else {
				loadCroppedImage(uri);
				// Set even when loadCroppedImage failed and reopened the picker.
				returnedFromPicker = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each icon shares a case with its text label. The int passed to setCropAspect joins the
	 * digits of the ratio named in the id, so 3_4 gives 34 and 16_9 gives 169, with 0 for free and
	 * 1 for original. Clicks before a crop view exists change neither the aspect nor the
	 * highlight.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case com.image.blur.artts.R.id.crop_aspect_free:
		case com.image.blur.artts.R.id.crop_aspect_free_txt:
			if (cropView != null) {
				cropView.setCropAspect(0);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_free,
						com.image.blur.artts.R.id.crop_aspect_free_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_aspect_original:
		case com.image.blur.artts.R.id.crop_aspect_original_txt:
			if (cropView != null) {
				cropView.setCropAspect(1);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_original,
						com.image.blur.artts.R.id.crop_aspect_original_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_aspect_1_1:
		case com.image.blur.artts.R.id.crop_aspect_1_1_txt:
			if (cropView != null) {
				cropView.setCropAspect(11);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_1_1,
						com.image.blur.artts.R.id.crop_aspect_1_1_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_aspect_3_4:
		case com.image.blur.artts.R.id.crop_aspect_3_4_txt:
			if (cropView != null) {
				cropView.setCropAspect(34);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_3_4,
						com.image.blur.artts.R.id.crop_aspect_3_4_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_aspect_4_3:
		case com.image.blur.artts.R.id.crop_aspect_4_3_txt:
			if (cropView != null) {
				cropView.setCropAspect(43);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_4_3,
						com.image.blur.artts.R.id.crop_aspect_4_3_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_aspect_4_5:
		case com.image.blur.artts.R.id.crop_aspect_4_5_txt:
			if (cropView != null) {
				cropView.setCropAspect(45);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_4_5,
						com.image.blur.artts.R.id.crop_aspect_4_5_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_aspect_5_4:
		case com.image.blur.artts.R.id.crop_aspect_5_4_txt:
			if (cropView != null) {
				cropView.setCropAspect(54);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_5_4,
						com.image.blur.artts.R.id.crop_aspect_5_4_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_aspect_2_3:
		case com.image.blur.artts.R.id.crop_aspect_2_3_txt:
			if (cropView != null) {
				cropView.setCropAspect(23);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_2_3,
						com.image.blur.artts.R.id.crop_aspect_2_3_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_aspect_3_2:
		case com.image.blur.artts.R.id.crop_aspect_3_2_txt:
			if (cropView != null) {
				cropView.setCropAspect(32);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_3_2,
						com.image.blur.artts.R.id.crop_aspect_3_2_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_aspect_9_16:
		case com.image.blur.artts.R.id.crop_aspect_9_16_txt:
			if (cropView != null) {
				cropView.setCropAspect(916);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_9_16,
						com.image.blur.artts.R.id.crop_aspect_9_16_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_aspect_16_9:
		case com.image.blur.artts.R.id.crop_aspect_16_9_txt:
			if (cropView != null) {
				cropView.setCropAspect(169);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_16_9,
						com.image.blur.artts.R.id.crop_aspect_16_9_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_aspect_1_2:
		case com.image.blur.artts.R.id.crop_aspect_1_2_txt:
			if (cropView != null) {
				cropView.setCropAspect(12);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_1_2,
						com.image.blur.artts.R.id.crop_aspect_1_2_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_aspect_2_1:
		case com.image.blur.artts.R.id.crop_aspect_2_1_txt:
			if (cropView != null) {
				cropView.setCropAspect(21);
				highlightAspectOption(com.image.blur.artts.R.id.crop_aspect_2_1,
						com.image.blur.artts.R.id.crop_aspect_2_1_txt);
			}
			break;
		case com.image.blur.artts.R.id.crop_image_enter:
			if (cropView != null) {
				confirmCrop();
			}
			break;
		// Cancel only finishes this activity and opens no other screen.
		case com.image.blur.artts.R.id.crop_image_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The fullscreen flag is added before super.onCreate and setContentView. After that, the code
	 * decides between restoring the last image and opening the picker.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		// Fullscreen window
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(com.image.blur.artts.R.layout.activity_acrop);

		AnalyticsTracker.trackCreate(this);

		imageUri = null;
		bindViews();

		try {
			fromActivity = getIntent().getIntExtra("from_activity", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SharedPreferences globalSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		try {

			// If the key is missing, the lookup returns a default resource string, and the check
			// below treats that value as "nothing saved".
			imageUri = Uri.parse(globalSharedPrefs.getString(
					getString(R.style.TextAppearance_AppCompat_Inverse),
					getString(R.style.TextAppearance_AppCompat_Subhead_Inverse)));
		} catch (Exception e) {
		}
		// imageUri is null only when the lookup or parse threw. Either that case or the default
		// value sends the user to the picker; any other stored value is loaded asynchronously.
		if (imageUri == null
				|| imageUri
						.toString()
						.equals(
								getString(R.style.TextAppearance_AppCompat_Subhead_Inverse))) {
			pickImage();
		} else {
			new CropTask(this).execute(imageUri);
		}
	}

	/**
	 * The crop view is released before cropLayout is emptied and cleared, then the view found
	 * under alertTitle is recycled. A failure there is only logged, so super.onDestroy still runs.
	 */
	protected void onDestroy() {
		if (cropView != null) {
			cropView.release();
			cropView = null;
		}
		cropLayout.removeAllViews();
		cropLayout = null;

		try {
			recycleView(findViewById(R.id.alertTitle));
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
		super.onDestroy();
	}

	protected void onPause() {
		AnalyticsTracker.trackPause(this);
		super.onPause();
	}

	/**
	 * Runs when the user comes back to this screen. Unless the return is straight from the picker,
	 * a URI from onCreate that UriChecker rejects sends the user to the top screen.
	 */
	protected void onRestart() {
		super.onRestart();
		if ((!returnedFromPicker) && (!UriChecker.isValid(imageUri))) {
			openTopActivity();
		}
		returnedFromPicker = false;
	}

	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackResume(this);
	}

	/**
	 * Runs on both gaining and losing focus. It re-syncs cropLayout to the crop view's current
	 * size, which may differ from the size read just after the view was attached.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (cropView != null) {
			resizeCropLayout(cropView.getWidth(), cropView.getHeight());
		}
	}
}
