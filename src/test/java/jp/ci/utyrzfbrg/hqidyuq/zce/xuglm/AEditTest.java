/*
 * Checks AEdit's editing on a picked photo by reading back the GraffitiView's saved image. Each
 * test starts from openAPhoto, which goes through ATop and the picker. Tests then use pixels to
 * drag strokes in view coordinates and copy the saved bitmap, and click to press a control and
 * flush the main looper so posted work has run. Most checks compare pixel arrays taken before and
 * after an action. Others look at menu visibility, icon colour filters, dialogs, toasts and the
 * next started activity, and the saving test reads the JPEG written to the BlurPhoto folder on
 * external storage.
 */
package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.image.blur.artts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import jp.co.pointblur.android.app.quick.GraffitiView;

/**
 * AEdit's jobs on a picked 160x120 photo, which its GraffitiView shows at 320x240: view pixel (x, y) edits image
 * pixel (x / 2, y / 2).
 */
@RunWith(RobolectricTestRunner.class)
public class AEditTest {
	/**
	 * Both fields are set again before every test, so no edit state carries across tests.
	 */
	private AEdit edit;
	private GraffitiView view;

	@Before
	public void openAPhoto() throws Exception {
		edit = Screens.open(R.id.top_edit, AEdit.class, Screens.photo("photo.png", 160, 120)).get();
		// The GraffitiView is the first child of layout_edit.
		view = (GraffitiView) ((ViewGroup) edit.findViewById(R.id.layout_edit)).getChildAt(0);
	}

	/** Drags a finger through the view points (x, y, x, y...), if any, and gives the saved image's pixels. */
	private int[] pixels(float... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			// The first point goes down, the last goes up and any between move. A single pair
			// sends only a down, and no arguments send nothing, so pixels() just reads the current
			// image.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
		}
		Bitmap image = view.getSaveImg();
		int[] px = new int[160 * 120];
		// Stride 160 matches the photo width, so index i holds pixel (i % 160, i / 160).
		image.getPixels(px, 0, 160, 0, 0, 160, 120);
		return px;
	}

	private void click(int id) {
		edit.findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted before the test looks.
		Screens.idle();
	}

	@Test
	public void aStrokeOfEachKindChangesThePixelsUnderItsPathAndNotFarFromIt() {
		((SeekBar) edit.findViewById(R.id.amain_seekbar)).setProgress(5);	// 10 view px, 5 image px wide
		int[] kinds = {R.id.img_effect_p_blur, com.aiming.mdt.R.id.italic, com.aiming.mdt.R.id.left,
				R.id.img_effect_p_mosa2, R.id.img_effect_p_mosa_hon};
		for (int k = 0; k < kinds.length; k++) {
			click(com.aiming.mdt.R.id.message);
			click(kinds[k]);
			// Rows 12, 34, 56, 78 and 100 are 22 apart, so each stroke's checked band of plus or
			// minus 6 rows stays clear of the earlier strokes, which are already in the before
			// image.
			int row = 12 + 22 * k;
			int[] before = pixels();
			// View x 40 to 280 is image x 20 to 140, and view y row * 2 is image row row.
			int[] after = pixels(40, row * 2, 160, row * 2, 280, row * 2);
			int changed = 0;
			for (int i = 0; i < before.length; i++) {
				int x = i % 160;
				int y = i / 160;
				// Outside the band, or more than 10 image pixels past either end of the 20..140
				// stroke, nothing may change.
				if (Math.abs(y - row) > 6 || x < 10 || x > 150) {
					assertEquals("kind " + k, before[i], after[i]);
				} else if (y == row && x >= 20 && x <= 140 && before[i] != after[i]) {
					changed++;
				}
			}
			// More than 80 of the 121 pixels from x 20 to 140 must differ, which lets a kind leave
			// some pixels equal.
			assertTrue("kind " + k + " changed " + changed, changed > 80);
		}
	}

	@Test
	public void touchesEditNothingWhileMovingAdjustingOrInFullEdit() {
		int[] original = pixels();
		// Pairs of open and close buttons; edit_move both enters and leaves its mode.
		int[][] openAndClose = {{R.id.edit_move, R.id.edit_move},
				{com.aiming.mdt.R.id.expand_activities_button, com.aiming.mdt.R.id.async},
				{com.aiming.mdt.R.id.media_actions, com.aiming.mdt.R.id.line1}};
		for (int[] ids : openAndClose) {
			click(ids[0]);
			// The same stroke that changes the image elsewhere must leave it equal to the original
			// while each mode is open.
			assertArrayEquals(original, pixels(40, 120, 280, 120));
			click(ids[1]);
		}
	}

	@Test
	public void theRestoreBrushBringsTheOriginalBack() {
		int[] original = pixels();
		// A stroke with the default brush must change something, or the restore check below would
		// prove nothing.
		assertFalse(Arrays.equals(original, pixels(40, 120, 280, 120)));
		click(R.id.edit_type);
		((SeekBar) edit.findViewById(R.id.amain_seekbar)).setProgress(50);	// twice as wide, over the whole stroke
		// Stroking the same path with the brush from edit_type returns every pixel to the
		// original.
		assertArrayEquals(original, pixels(40, 120, 280, 120));
	}

	@Test
	public void aFullEffectChangesNothingAtLevelZeroAndTheImageAtFiveAndCancelKeepsIt() {
		int[] original = pixels();
		click(com.aiming.mdt.R.id.media_actions);
		for (int i = 0; i < 3; i++) {
			click(com.aiming.mdt.R.id.listMode);	// level 3 down to 0
		}
		click(com.aiming.mdt.R.id.line3);
		// Level 0 applied leaves every pixel as it was.
		assertArrayEquals(original, pixels());
		click(com.aiming.mdt.R.id.media_actions);
		click(com.aiming.mdt.R.id.listMode);	// 0 wraps to 5
		click(com.aiming.mdt.R.id.line3);
		int[] applied = pixels();
		assertFalse(Arrays.equals(original, applied));
		click(com.aiming.mdt.R.id.media_actions);
		// line1 closes the menu and leaves the level-5 result in place.
		click(com.aiming.mdt.R.id.line1);
		assertArrayEquals(applied, pixels());
	}

	@Test
	public void undoAndRedoMoveThroughHistoryAndSetTheIcons() {
		// A colour filter on an icon marks that it has nothing to do; a null filter means it can
		// act.
		ImageView undo = edit.findViewById(com.aiming.mdt.R.id.expanded_menu);
		ImageView redo = edit.findViewById(com.aiming.mdt.R.id.light);
		int[] none = pixels();
		int[] one = pixels(40, 60, 280, 60);
		int[] two = pixels(40, 180, 280, 180);
		assertNull(undo.getColorFilter());
		assertNotNull(redo.getColorFilter());
		// Undoing the second stroke leaves the image after the first.
		click(com.aiming.mdt.R.id.expanded_menu);
		assertArrayEquals(one, pixels());
		assertNull(redo.getColorFilter());
		click(com.aiming.mdt.R.id.expanded_menu);
		assertArrayEquals(none, pixels());
		assertNotNull(undo.getColorFilter());
		click(com.aiming.mdt.R.id.light);
		assertArrayEquals(one, pixels());
		assertNull(undo.getColorFilter());
		// With one step on each side of the current image, both icons can act.
		assertNull(redo.getColorFilter());
		click(com.aiming.mdt.R.id.light);
		assertArrayEquals(two, pixels());
		assertNotNull(redo.getColorFilter());
		// A new stroke drops the undone step: redo then has nothing to bring back.
		click(com.aiming.mdt.R.id.expanded_menu);
		int[] other = pixels(40, 120, 280, 120);
		click(com.aiming.mdt.R.id.light);
		// Redo did nothing: the image is still the one with the new stroke.
		assertArrayEquals(other, pixels());
	}

	@Test
	public void clearAllGoesBackToTheOriginalWithAnEmptyHistory() {
		int[] original = pixels();
		pixels(40, 120, 280, 120);
		click(com.aiming.mdt.R.id.icon);
		// Clear-all asks first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertArrayEquals(original, pixels());
		// getListSize counts history steps; zero means nothing is left to undo.
		assertEquals(0, view.getListSize());
	}

	@Test
	public void eachColourSliderChangesTheSavedImageAndItsResetRestoresIt() {
		int[] original = pixels();
		click(com.aiming.mdt.R.id.expand_activities_button);
		// Each colour slider paired with the button that resets it.
		int[][] sliderAndReset = {{R.id.seekbar_bright, R.id.img_cancel_bright},
				{R.id.seekbar_contrast, R.id.img_cancel_contrast}, {R.id.seekbar_saturation, com.aiming.mdt.R.id.home},
				{R.id.seekbar_warmth, R.id.img_cancel_warmth}, {R.id.seekbar_hue, com.aiming.mdt.R.id.forever}};
		for (int[] pair : sliderAndReset) {
			((SeekBar) edit.findViewById(pair[0])).setProgress(20);
			assertFalse(Arrays.equals(original, pixels()));
			click(pair[1]);
			assertArrayEquals(original, pixels());
		}
	}

	@Test
	public void savingWritesAJpegOfTheEditedImageAndOpensASave() throws Exception {
		int[] original = pixels();
		int[] edited = pixels(40, 120, 280, 120);
		// A file already there under the name AEdit makes (by the second) is replaced.
		File folder = new File(Environment.getExternalStorageDirectory(), "BlurPhoto");
		folder.mkdir();
		// The name pattern the placeholders take, with a US locale so month names are fixed.
		SimpleDateFormat name = new SimpleDateFormat("'BlurPhoto_'MMMddyyyy_HHmmss'.jpg'", Locale.US);
		for (int s = 0; s < 5; s++) {
			// One-byte placeholders for this second and the next four, so a save within that
			// window lands on an existing name. The length filter below skips any that stay one
			// byte.
			Files.write(new File(folder, name.format(new Date(System.currentTimeMillis() + s * 1000))).toPath(), new byte[1]);
		}
		click(R.id.img_save);
		// t_save_type01 is the choice that writes the file and starts ASave.
		click(R.id.t_save_type01);
		Intent next = shadowOf(edit).getNextStartedActivity();
		assertEquals(ASave.class.getName(), next.getComponent().getClassName());
		File[] saved = folder.listFiles(file -> file.length() > 1);
		// Exactly one file grew past one byte: either a replaced placeholder or a new file.
		assertEquals(1, saved.length);
		byte[] bytes = Files.readAllBytes(saved[0].toPath());
		// Reads the first two bytes little-endian: 0xFF then 0xD8, the JPEG start-of-image marker.
		assertEquals(0xd8ff, (bytes[1] & 255) << 8 | bytes[0] & 255);
		Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		long toEdited = 0;
		long toOriginal = 0;
		// Image rows 50 to 69 hold the stroke drawn at view y 120, which is image row 60.
		for (int i = 160 * 50; i < 160 * 70; i++) {	// rows under the stroke
			int c = jpeg.getPixel(i % 160, i / 160);
			// Sums absolute differences over the blue, green and red bytes, leaving alpha out.
			for (int shift = 0; shift < 24; shift += 8) {
				toEdited += Math.abs((c >> shift & 255) - (edited[i] >> shift & 255));
				toOriginal += Math.abs((c >> shift & 255) - (original[i] >> shift & 255));
			}
		}
		// JPEG loss rules out an exact match, so the saved rows must be more than three times
		// closer to the edited pixels than to the original.
		assertTrue(toEdited + " vs " + toOriginal, toEdited * 3 < toOriginal);
	}

	@Test
	public void theSaveChoosersBackOptionLeavesWithoutSavingOrMerging() {
		pixels(40, 120, 280, 120);
		click(R.id.img_save);
		// Pressing save first shows the chooser; no screen is started yet.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_select_save).getVisibility());
		click(R.id.t_save_type_back);
		assertEquals(View.GONE, edit.findViewById(R.id.edit_select_save).getVisibility());
		assertNull(shadowOf(edit).getNextStartedActivity());
		// The stroke is still one history step after going back.
		assertEquals(1, view.getListSize());
		click(com.aiming.mdt.R.id.message);
		// The editing menus still open afterwards.
		assertEquals(View.VISIBLE, edit.findViewById(com.aiming.mdt.R.id.checkbox).getVisibility());
	}

	@Test
	public void aSaveThatCannotGetTheImageSaysSoAndEditingGoesOn() {
		view.release();	// as when memory runs out, the view has no image to give
		click(R.id.img_save);
		assertNull(shadowOf(edit).getNextStartedActivity());
		// The toast text is the string with that resource id.
		assertEquals(edit.getString(com.aiming.mdt.R.style.Platform_V21_AppCompat), ShadowToast.getTextOfLatestToast());
		click(com.aiming.mdt.R.id.message);
		assertEquals(View.VISIBLE, edit.findViewById(com.aiming.mdt.R.id.checkbox).getVisibility());
	}

	@Test
	public void theStrokeTypeDialogAppliesOnlyAConfirmedChoice() {
		TextView type = edit.findViewById(R.id.e_txt_edittype);
		// The label edit_type's text shows once the straight kind is chosen.
		String straight = edit.getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar);
		// Straight picked and confirmed, then freehand picked and cancelled, then OK with no pick.
		int[][] pickAndButton = {{1, AlertDialog.BUTTON_POSITIVE}, {0, AlertDialog.BUTTON_NEGATIVE},
				{-1, AlertDialog.BUTTON_POSITIVE}};
		for (int[] step : pickAndButton) {
			edit.findViewById(R.id.edit_type).performLongClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// A pick of -1 presses the button without choosing an item.
			if (step[0] >= 0) {
				shadowOf(dialog).clickOnItem(step[0]);
			}
			dialog.getButton(step[1]).performClick();
			Screens.idle();
			// The label stays straight after the cancel and after an OK with no new pick.
			assertEquals(straight, type.getText().toString());
		}
	}

	@Test
	public void closingTheOffsetMenuWithBackTakesItsGuideOffThePhoto() {
		// drawn captures what the view paints on screen, so it shows marks that the saved image
		// might not hold.
		int[] before = drawn();
		click(R.id.img_offset);
		// Opening the offset menu changes what the view paints.
		assertFalse(Arrays.equals(before, drawn()));
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, edit.findViewById(R.id.edit_top_offset).getVisibility());
		// Back hides the menu, and the view paints exactly as before.
		assertArrayEquals(before, drawn());
	}

	/** The view's pixels as the screen shows them. */
	private int[] drawn() {
		// An ARGB_8888 bitmap of the view's size, drawn into directly through a Canvas.
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		int[] px = new int[shown.getWidth() * shown.getHeight()];
		shown.getPixels(px, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		return px;
	}

	@Test
	public void anUnreadableImageLeadsBackToThePickerWithAToast() throws Exception {
		File garbage = new File(Environment.getExternalStorageDirectory(), "garbage.jpg");
		// Five bytes that no decoder reads as an image.
		Files.write(garbage.toPath(), new byte[] {1, 2, 3, 4, 5});
		AEdit broken = Screens.open(R.id.top_edit, AEdit.class, garbage).get();
		// No GraffitiView is added when the load fails.
		assertEquals(0, ((ViewGroup) broken.findViewById(R.id.layout_edit)).getChildCount());
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(broken).getNextStartedActivityForResult().intent.getAction());
		assertEquals(broken.getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theBackKeyClosesTheOpenMenuFirstAndAsksBeforeLeaving() {
		click(com.aiming.mdt.R.id.message);
		// Dialog count before the first back, to show that it opens none.
		int dialogs = ShadowDialog.getShownDialogs().size();
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back closes the menu that message opened and brings back the main edit bar.
		assertEquals(View.GONE, edit.findViewById(com.aiming.mdt.R.id.checkbox).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_bottom_main_edit).getVisibility());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertFalse(edit.isFinishing());
		// The second back asks with a dialog and does not leave until the dialog is confirmed.
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(edit.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertTrue(edit.isFinishing());
		// Confirming finishes AEdit and starts ATop.
		assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
	}
}
