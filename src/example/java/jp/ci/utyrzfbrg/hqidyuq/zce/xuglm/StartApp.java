package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: ATop as the launcher starts it, Edit pressed,
 * the picker answered with the image given as -Dimage, and a screenshot of the screen reached.
 * Run with: mvn -B -q test -Pstart -Dimage=photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ATop top = Robolectric.buildActivity(ATop.class).setup().get();
		top.findViewById(com.image.blur.artts.R.id.top_edit).performClick();
		Intent picker = shadowOf(top).getNextStartedActivityForResult().intent;
		shadowOf(top).getNextStartedActivity();
		File image = new File(System.getProperty("image")).getAbsoluteFile();
		shadowOf(top).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

		Intent next = shadowOf(top).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class);
		View root = Robolectric.buildActivity(screen, next).setup().get().getWindow().getDecorView();
		shadowOf(Looper.getMainLooper()).idle();

		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File("target/start-screen.png").getAbsoluteFile();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot of " + screen.getSimpleName() + ": " + out);
	}
}
