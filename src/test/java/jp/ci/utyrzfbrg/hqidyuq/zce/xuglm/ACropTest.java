/*
 * Drives ACrop under Robolectric on a generated photo and checks the rectangle it crops. Each test
 * opens the screen through Screens.open, which presses ATop's crop button and answers the picker
 * with the photo. The helpers then find the CropImageView inside crop_image_layout, run a crop,
 * and read back the bitmap whose file URI ACrop stored under a preference key. assertPart compares
 * that bitmap pixel by pixel with the same region of the photo file, so open must run first to set
 * the photo field.
 */
package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.image.blur.artts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.pointblur.android.app.quick.GraffitiView;

@RunWith(RobolectricTestRunner.class)
public class ACropTest {
	/**
	 * Set by open and read by assertPart; the tests that open a screen another way never call
	 * assertPart.
	 */
	private File photo;

	/**
	 * Writes a w by h photo and returns the ACrop it leads to, with its load already run by
	 * startNext.
	 */
	private ACrop open(int w, int h) throws Exception {
		photo = Screens.photo("crop.png", w, h);
		return Screens.open(R.id.top_crop, ACrop.class, photo).get();
	}

	private static CropImageView view(ACrop crop) {
		// The crop view is the first child of the layout; a child count of zero there means no
		// image was shown.
		return (CropImageView) ((ViewGroup) crop.findViewById(R.id.crop_image_layout)).getChildAt(0);
	}

	/** decodeFile would need java.io opened to Robolectric. */
	private static Bitmap decode(String path) throws Exception {
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	/** Runs the view's crop and reads back the file it stored for AEdit. */
	private static Bitmap cropped(ACrop crop) throws Exception {
		// The crop must report 0 before the stored URI is read; a missing preference would give
		// null, and Uri.parse would throw on it.
		assertEquals(0, view(crop).getCropResult());
		String uri = PreferenceManager.getDefaultSharedPreferences(crop)
				.getString(crop.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), null);
		return decode(Uri.parse(uri).getPath());
	}

	/** The image is the photo's part of the given size at (left, top). */
	private void assertPart(int left, int top, int w, int h, Bitmap image) throws Exception {
		assertEquals(w, image.getWidth());
		assertEquals(h, image.getHeight());
		int[] want = new int[w * h];
		int[] got = new int[w * h];
		// getPixels with stride w copies the w by h block at (left, top) into a zero-based array,
		// so both arrays line up row by row.
		decode(photo.getPath()).getPixels(want, 0, w, left, top, w, h);
		image.getPixels(got, 0, w, 0, 0, w, h);
		assertArrayEquals(want, got);
	}

	private static void drag(CropImageView view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// All three events share one timestamp and a single move, so the view sees one jump
		// straight to the end point.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void eachAspectButtonGivesTheLargestRectangleOfItsRatioAndMovesTheHighlight() throws Exception {
		ACrop crop = open(300, 180);
		int[] ids = {R.id.crop_aspect_1_1, R.id.crop_aspect_3_4, R.id.crop_aspect_4_3,
				R.id.crop_aspect_4_5, R.id.crop_aspect_5_4, R.id.crop_aspect_2_3, R.id.crop_aspect_3_2,
				R.id.crop_aspect_9_16, R.id.crop_aspect_16_9, R.id.crop_aspect_1_2, R.id.crop_aspect_2_1,
				R.id.crop_aspect_free, R.id.crop_aspect_original};
		// Width over height for each button, in ids order; free and original both keep the photo's
		// own 300/180 = 5/3.
		float[] ratios = {1, 3 / 4f, 4 / 3f, 4 / 5f, 5 / 4f, 2 / 3f, 3 / 2f, 9 / 16f, 16 / 9f, 1 / 2f, 2,
				5 / 3f, 5 / 3f};
		for (int i = 0; i < ids.length; i++) {
			crop.findViewById(ids[i]).performClick();
			Bitmap image = cropped(crop);
			assertEquals(ratios[i], (float) image.getWidth() / image.getHeight(), 0.01f);
			// The largest rectangle of a ratio spans the photo's full width or full height: for
			// 1:1 on 300x180 that is 180x180.
			assertTrue(image.getWidth() == 300 || image.getHeight() == 180);
			for (int id : ids) {
				// Only the button just pressed carries a colour filter.
				assertEquals(id == ids[i], ((ImageView) crop.findViewById(id)).getColorFilter() != null);
			}
		}
	}

	@Test
	public void cornerDragsResizeWithinTheImageKeepingAspectAndMinimum() throws Exception {
		ACrop crop = open(300, 180);
		CropImageView view = view(crop);
		// A 300x180 photo shows at 320x192, a scale of 320/300 = 16/15 both ways.
		assertEquals(320, view.getWidth());
		assertEquals(192, view.getHeight());
		crop.findViewById(R.id.crop_aspect_1_1).performClick();
		// The photo shows at 16/15 view pixels per photo pixel. 1:1 is (60,0)-(240,180). Its bottom right corner dragged far right to y 90 gives a square
		// of 90, which a drag from inside moves to the photo's top right corner.
		drag(view, 255, 191, 600, 96);
		// The start point maps to about photo (105, 45), inside the 90 square at (60, 0). The huge
		// offsets push the box up and right until it clamps, leaving x 300 - 90 = 210.
		drag(view, 112, 48, 2000, -2000);
		assertPart(210, 0, 90, 90, cropped(crop));
		// Dragged out of the photo that corner stops at its right edge. The top left corner dragged
		// past the opposite one leaves the minimum, an eighth of 180.
		drag(view, 319, 95, 2000, 2000);
		drag(view, 226, 2, 400, 300);
		// The minimum sits against the kept bottom right corner (300, 90): 300 - 22 = 278 and 90 -
		// 22 = 68, with 180 / 8 = 22.5 cut to 22.
		assertPart(278, 68, 22, 22, cropped(crop));
	}

	@Test
	public void aConfirmedCropOpensAEditOnTheRectangle() throws Exception {
		ACrop crop = open(300, 180);
		crop.findViewById(R.id.crop_aspect_1_1).performClick();
		crop.findViewById(R.id.crop_image_enter).performClick();
		// Confirming finishes ACrop. AEdit is then built from the intent it started, with its load
		// run at once.
		assertTrue(crop.isFinishing());
		AEdit edit = Screens.startNext(crop, AEdit.class).get();
		ViewGroup layout = edit.findViewById(R.id.layout_edit);
		// AEdit shows the same 180x180 square that 1:1 picked, starting at x (300 - 180) / 2 = 60.
		assertPart(60, 0, 180, 180, ((GraffitiView) layout.getChildAt(0)).getSaveImg());
	}

	@Test
	public void anUnreadableImageAbortsTheLoadAndOpensThePickerAgain() throws Exception {
		File garbage = new File(Environment.getExternalStorageDirectory(), "garbage.png");
		try (FileOutputStream out = new FileOutputStream(garbage)) {
			out.write("not an image".getBytes());
		}
		ACrop crop = Screens.open(R.id.top_crop, ACrop.class, garbage).get();
		// When decoding fails, canShowCrop stays false and no CropImageView is added.
		assertFalse(crop.canShowCrop);
		assertEquals(0, ((ViewGroup) crop.findViewById(R.id.crop_image_layout)).getChildCount());
		// ACrop starts a new GET_CONTENT pick for a result.
		assertEquals(Intent.ACTION_GET_CONTENT,
				shadowOf(crop).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aScreenRotatedWhileItsPhotoLoadsLetsTheLoadEndQuietly() throws Exception {
		ATop top = Screens.pressOnTop(R.id.top_crop);
		Screens.answerPicker(top, Activity.RESULT_OK, Screens.photo("crop.png", 120, 80));
		List<Runnable> loads = new ArrayList<Runnable>();
		// Queues the photo load instead of running it, so the screen can be torn down first.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<ACrop> crop = Robolectric.buildActivity(ACrop.class, shadowOf(top).getNextStartedActivity()).setup();
		// A rotation destroys the screen without finishing it; the load ends after that.
		crop.pause().stop().destroy();
		// The load finishes only now, against a destroyed activity. The test passes if this and
		// idle throw nothing and ACrop is not marked finishing.
		loads.get(0).run();
		Screens.idle();
		assertFalse(crop.get().isFinishing());
	}

	@Test
	public void cancelClosesTheScreen() throws Exception {
		ACrop crop = open(120, 80);
		crop.findViewById(R.id.crop_image_cancel).performClick();
		assertTrue(crop.isFinishing());
		// Cancel starts no other screen, not even ATop.
		assertNull(shadowOf(crop).getNextStartedActivity());
	}
}
