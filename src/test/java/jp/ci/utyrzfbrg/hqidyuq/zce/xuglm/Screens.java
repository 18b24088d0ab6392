package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Drives the screens as the app joins them: ATop, the host's picker, and the screen ATop starts.
 */
class Screens {
	/**
	 * A PNG of 4 px squares, red fading to green on one colour and blue on the other. External
	 * storage stays in one folder, as FileProvider keeps the first root it sees, and AEdit's old
	 * saves are dropped.
	 */
	static File photo(String name, int w, int h) throws Exception {
		File storage = new File("target/external").getAbsoluteFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		File[] saved = new File(storage, "BlurPhoto").listFiles();
		for (int i = 0; saved != null && i < saved.length; i++) {
			saved[i].delete();
		}
		storage.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				bitmap.setPixel(x, y, (x / 4 + y / 4) % 2 == 0
						? Color.rgb(255 * x / w, 255 * y / h, 40) : Color.rgb(20, 60, 230));
			}
		}
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts ATop as the launcher does and presses the button with that id. */
	static ATop pressOnTop(int buttonId) {
		ATop top = Robolectric.buildActivity(ATop.class).setup().get();
		top.findViewById(buttonId).performClick();
		return top;
	}

	/** Answers the picker that the activity opened; null data when cancelled. */
	static void answerPicker(Activity activity, int resultCode, File picked) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(request, resultCode,
				picked == null ? null : new Intent().setData(Uri.fromFile(picked)));
	}

	/** Starts the screen that the activity asked for, as the host would, and lets its load finish. */
	static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent next = shadowOf(from).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
		idle();
		return controller;
	}

	/** ATop's button, the picker answered with a photo, and the screen it leads to. */
	static <T extends Activity> ActivityController<T> open(int buttonId, Class<T> type, File picked) {
		ATop top = pressOnTop(buttonId);
		answerPicker(top, Activity.RESULT_OK, picked);
		return startNext(top, type);
	}
}
