package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * Decodes the picked photo for the crop and edit views.
 */
public class BitmapLoader {
	/**
	 * The longer side of the loaded image stays within this size.
	 */
	private static final int maxSide = 2048;

	/**
	 * Reads the bounds first, then decodes with the sample that keeps the longer side within
	 * maxSide. Returns null when the image can't be read.
	 */
	public static Bitmap decode(Context context, Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int sample = 1;
			while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
