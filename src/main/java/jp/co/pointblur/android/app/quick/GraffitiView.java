package jp.co.pointblur.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;

import java.io.InputStream;

import jp.ci.utyrzfbrg.hqidyuq.zce.xuglm.AEdit;

/**
 * The edit screen's image view. SKELETON: loading and drawing only; the editing comes with issue 3.
 */
public class GraffitiView extends View {
	private static final int MAX_SIDE = 2048;

	private Bitmap original;
	private float viewW;
	private float viewH;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public GraffitiView(Context context, Uri uri) {
		super(context);
		original = decode(context, uri);
		if (original == null) {
			((AEdit) context).onLoadCancelled();
			return;
		}
		fit();
	}

	private static Bitmap decode(Context context, Uri uri) {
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
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			options.inMutable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	private void fit() {
		int screenW = getResources().getDisplayMetrics().widthPixels;
		int screenH = getResources().getDisplayMetrics().heightPixels;
		float scale = Math.min((float) screenW / original.getWidth(), (float) screenH / original.getHeight());
		viewW = original.getWidth() * scale;
		viewH = original.getHeight() * scale;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension((int) viewW, (int) viewH);
	}

	protected void onDraw(Canvas canvas) {
		if (original != null) {
			canvas.drawBitmap(original, null, new RectF(0, 0, getWidth(), getHeight()), paint);
		}
	}

	public float getViewW() { return viewW; }
	public float getViewH() { return viewH; }
	public void setImage(Uri uri) { }
	public void release() { }
	public void setBlurSize(int size) { }
	public void setPathSize(int size) { }
	public void setPointEdtTypeNo(int type) { }
	public void setEditMode(boolean open, int type) { }
	public void setFlagStraightLine(boolean straight) { }
	public void setFlagGuide(boolean guide) { }
	public void setFlag_seeOriginal(boolean see) { }
	public void setOffsetType(int type) { }
	public void setOffset(int offset) { }
	public void setOffsetMenuTime(boolean on) { }
	public void setTouchMove(boolean move) { }
	public void setAdjustMenu(boolean open) { }
	public void setSaveTime(boolean saving) { }
	public void setMoveZoom(float f) { }
	public void fitToScreen() { }
	public void resetPosition() { }
	public void startFullEdit() { }
	public void setFullEffect(int level, int type) { }
	public void resetFullEffect() { }
	public void applyFullEffect(int type, int level) { }
	public void cancelFullEdit() { }
	public void setBrightPaint(int v) { }
	public void setContrast(int v) { }
	public void setSaturation(int v) { }
	public void setWarmth(int v) { }
	public void setHue(int v) { }
	public int getListSize() { return 0; }
	public int getbackSize() { return 0; }
	public int undo() { return 20; }
	public int redo() { return 40; }
	public void clearAll() { }
	public boolean hasEdits() { return false; }
	public void flattenLayers() { }
	public Bitmap getSaveImg() { return original.copy(Bitmap.Config.ARGB_8888, false); }
}
