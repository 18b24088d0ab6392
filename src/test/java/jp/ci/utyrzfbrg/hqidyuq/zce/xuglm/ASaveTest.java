/*
 * Checks ASave as reached from AEdit's save button, along with the save counter and the rating
 * prompt kept in the default shared preferences. saveAndOpen opens a 120x80 photo in AEdit,
 * presses save and builds the ASave that AEdit started, with its load run at once. Tests read
 * preference keys through key, which gives the text of a string resource id.
 */
package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.image.blur.artts.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ASaveTest {
	/**
	 * Read when the test object is built, before any test changes the default, and put back after
	 * each test.
	 */
	private final Locale locale = Locale.getDefault();
	private final SharedPreferences pref = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Saves the photo in AEdit and starts the ASave that AEdit asked for. */
	private ASave saveAndOpen() throws Exception {
		AEdit edit = Screens.open(R.id.top_edit, AEdit.class, Screens.photo("save.png", 120, 80)).get();
		edit.findViewById(R.id.img_save).performClick();
		return Screens.startNext(edit, ASave.class).get();
	}

	@Test
	public void showsSharesCountsAndTopReturnsOk() throws Exception {
		ASave save = saveAndOpen();
		assertNotNull(((ImageView) save.findViewById(R.id.save_image)).getDrawable());
		// The first save leaves the counter at 1.
		assertEquals(1, pref.getInt(key(com.aiming.mdt.R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0));

		save.findViewById(R.id.save_share).performClick();
		// The started intent wraps the share in EXTRA_INTENT, as a chooser intent does.
		Intent send = shadowOf(save).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse(save.getIntent().getStringExtra("SEND_IMAGE_URI")),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The shared stream is a content URI from the app's own provider, not a file URI.
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()
				.startsWith("content://com.image.blur.artts.provider/"));

		save.findViewById(R.id.save_top).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
		assertTrue(save.isFinishing());
	}

	@Test
	public void theFourthSaveAsksForARatingAndYesStopsAsking() throws Exception {
		// AEdit asks only in Japan, on every fourth save.
		Locale.setDefault(Locale.JAPAN);
		String askKey = key(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text);
		// Three earlier saves, so this one is the fourth.
		pref.edit().putInt(key(com.aiming.mdt.R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 3).apply();
		ASave save = saveAndOpen();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// Reading with a default of true means false can only come from Yes writing it.
		assertFalse(pref.getBoolean(askKey, true));
		// Yes also opens the store page through a market URI.
		assertEquals("market://details?id=com.image.blur.artts",
				shadowOf(save).getNextStartedActivity().getDataString());
	}
}
