/*
 * Checks how ATop's edit and crop buttons go through the system picker to AEdit or ACrop, and how
 * those two screens behave when started without a photo. Each test drives the picker through
 * Screens. assertPicker only peeks at the pending GET_CONTENT request for images, so answerPicker
 * can still take it afterwards.
 */
package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.image.blur.artts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.co.pointblur.android.app.quick.GraffitiView;

@RunWith(RobolectricTestRunner.class)
public class ATopTest {
	private void assertPicker(Activity activity) {
		// Peeking leaves the request queued for answerPicker.
		Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
	}

	@Test
	public void editOpensThePickerAndThePickedPhotoInAEdit() throws Exception {
		File photo = Screens.photo("edit.png", 120, 80);
		ATop top = Screens.pressOnTop(R.id.top_edit);
		assertPicker(top);
		Screens.answerPicker(top, Activity.RESULT_OK, photo);
		// The pick is stored as the photo's file URI under the preference key that ACrop's tests
		// also read.
		assertEquals(Uri.fromFile(photo).toString(), PreferenceManager.getDefaultSharedPreferences(top)
				.getString(top.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), null));
		AEdit edit = Screens.startNext(top, AEdit.class).get();
		ViewGroup layout = edit.findViewById(R.id.layout_edit);
		assertTrue(layout.getChildAt(0) instanceof GraffitiView);
		// A 120x80 photo is shown 320 wide, within one pixel.
		assertEquals(320, ((GraffitiView) layout.getChildAt(0)).getViewW(), 1);
	}

	@Test
	public void cropOpensThePickerAndThePickedPhotoInACrop() throws Exception {
		File photo = Screens.photo("crop.png", 120, 80);
		ATop top = Screens.pressOnTop(R.id.top_crop);
		assertPicker(top);
		Screens.answerPicker(top, Activity.RESULT_OK, photo);
		ACrop crop = Screens.startNext(top, ACrop.class).get();
		ViewGroup layout = crop.findViewById(R.id.crop_image_layout);
		assertTrue(layout.getChildAt(0) instanceof CropImageView);
	}

	@Test
	public void aCancelledPickStaysOnTop() {
		ATop top = Screens.pressOnTop(R.id.top_edit);
		Screens.answerPicker(top, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(top).getNextStartedActivity());
		assertFalse(top.isFinishing());
	}

	@Test
	public void editAndCropWithoutASavedPhotoOpenThePickerAndACancelGoesToTop() {
		for (Class<? extends Activity> type : new Class[] {AEdit.class, ACrop.class}) {
			// Built from a bare intent, so the screen starts with no picked photo and opens the
			// picker itself.
			Activity screen = org.robolectric.Robolectric.buildActivity(type).setup().get();
			assertPicker(screen);
			Screens.answerPicker(screen, Activity.RESULT_CANCELED, null);
			// Cancelling that picker sends the screen back to ATop and finishes it.
			assertEquals(ATop.class.getName(),
					shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			assertTrue(screen.isFinishing());
		}
	}
}
