package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The crop screen's view. It shows the image fitted to the screen with a crop rectangle over it and
 * the outside dimmed. A drag inside the rectangle moves it, a drag at a corner resizes it.
 */
public class CropImageView extends View {
	/**
	 * How near a corner, in dp, a touch must land to resize the rectangle.
	 */
	private static final float cornerReach = 24;

	private Bitmap bitmap;

	/**
	 * View pixels per image pixel, and the fitted size of the view.
	 */
	private float scale;
	private int fitWidth;
	private int fitHeight;

	/**
	 * The crop rectangle in image pixels, and its aspect as width by height (0 when free).
	 */
	private final RectF cropRect = new RectF();
	private float aspect = 0;
	private float minSide;

	/**
	 * 0 no drag, 1 moving, 2 resizing at the corner given by dragRight and dragBottom.
	 */
	private int dragMode = 0;
	private boolean dragRight;
	private boolean dragBottom;
	private float lastX;
	private float lastY;

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint dimPaint = new Paint();
	private final Paint framePaint = new Paint();

	/**
	 * Loads the image; when it can't be decoded, the ACrop is told and the view stays empty.
	 */
	public CropImageView(Context context, Uri uri) {
		super(context);
		bitmap = BitmapLoader.decode(context, uri);
		if (bitmap == null) {
			((ACrop) context).onLoadAborted();
			return;
		}
		scale = Math.min(
				(float) getResources().getDisplayMetrics().widthPixels / bitmap.getWidth(),
				(float) getResources().getDisplayMetrics().heightPixels / bitmap.getHeight());
		fitWidth = (int) (bitmap.getWidth() * scale);
		fitHeight = (int) (bitmap.getHeight() * scale);
		minSide = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		dimPaint.setColor(Color.argb(160, 0, 0, 0));
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 / scale);
	}

	/**
	 * 0 is free and 1 the image's own aspect; other codes join the width and height, as 34 for 3:4,
	 * 916 for 9:16 and 169 for 16:9. The rectangle becomes the largest of that aspect, centred.
	 */
	public void setCropAspect(int code) {
		if (bitmap == null) {
			return;
		}
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		if (code == 0) {
			aspect = 0;
		} else if (code == 1) {
			aspect = width / height;
		} else if (code == 916) {
			aspect = 9f / 16;
		} else if (code == 169) {
			aspect = 16f / 9;
		} else {
			aspect = (float) (code / 10) / (code % 10);
		}
		if (aspect > 0) {
			if (width > height * aspect) {
				width = height * aspect;
			} else {
				height = width / aspect;
			}
		}
		float left = (bitmap.getWidth() - width) / 2;
		float top = (bitmap.getHeight() - height) / 2;
		cropRect.set(left, top, left + width, top + height);
		invalidate();
	}

	/**
	 * Writes the rectangle, cut from the loaded image, to the files folder and stores its URI where
	 * AEdit reads its start image. Returns 0, or -1 when there is no image or the file can't be
	 * written.
	 */
	public int getCropResult() {
		if (bitmap == null) {
			return -1;
		}
		int left = Math.round(cropRect.left);
		int top = Math.round(cropRect.top);
		File file = new File(getContext().getFilesDir(), "cropped.png");
		boolean written;
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap cropped = Bitmap.createBitmap(bitmap, left, top,
					Math.round(cropRect.right) - left, Math.round(cropRect.bottom) - top);
			written = cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
			// For the whole image createBitmap may hand back the loaded bitmap itself.
			if (cropped != bitmap) {
				cropped.recycle();
			}
		} catch (Exception e) {
			return -1;
		}
		if (!written) {
			return -1;
		}
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
				.putString(getContext().getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse),
						Uri.fromFile(file).toString())
				.apply();
		return 0;
	}

	public void release() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Moves the dragged corner to the point, kept inside the image, while the opposite corner
	 * stays. The rectangle keeps the aspect and does not shrink below minSide.
	 */
	private void resize(float x, float y) {
		float anchorX = dragRight ? cropRect.left : cropRect.right;
		float anchorY = dragBottom ? cropRect.top : cropRect.bottom;
		x = clamp(x, 0, bitmap.getWidth());
		y = clamp(y, 0, bitmap.getHeight());
		float width = dragRight ? x - anchorX : anchorX - x;
		float height = dragBottom ? y - anchorY : anchorY - y;
		if (aspect > 0) {
			if (width > height * aspect) {
				width = height * aspect;
			} else {
				height = width / aspect;
			}
		}
		float minWidth = aspect >= 1 ? minSide * aspect : minSide;
		float minHeight = aspect > 0 ? minWidth / aspect : minSide;
		width = Math.max(width, minWidth);
		height = Math.max(height, minHeight);
		cropRect.set(dragRight ? anchorX : anchorX - width, dragBottom ? anchorY : anchorY - height,
				dragRight ? anchorX + width : anchorX, dragBottom ? anchorY + height : anchorY);
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return false;
		}
		float x = event.getX() / scale;
		float y = event.getY() / scale;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearest corner resizes when within reach; elsewhere inside the rectangle moves it.
			float reach = cornerReach * getResources().getDisplayMetrics().density / scale;
			dragRight = Math.abs(x - cropRect.right) < Math.abs(x - cropRect.left);
			dragBottom = Math.abs(y - cropRect.bottom) < Math.abs(y - cropRect.top);
			if (Math.abs(x - (dragRight ? cropRect.right : cropRect.left)) < reach
					&& Math.abs(y - (dragBottom ? cropRect.bottom : cropRect.top)) < reach) {
				dragMode = 2;
			} else {
				dragMode = cropRect.contains(x, y) ? 1 : 0;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragMode == 1) {
				cropRect.offset(clamp(x - lastX, -cropRect.left, bitmap.getWidth() - cropRect.right),
						clamp(y - lastY, -cropRect.top, bitmap.getHeight() - cropRect.bottom));
			} else if (dragMode == 2) {
				resize(x, y);
			}
			invalidate();
			break;
		default:
			dragMode = 0;
			break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(fitWidth, fitHeight);
	}

	/**
	 * Draws in image pixels: the image, the dimmed outside of the rectangle, and its frame.
	 */
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		canvas.save();
		canvas.scale(scale, scale);
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		canvas.drawRect(0, 0, width, cropRect.top, dimPaint);
		canvas.drawRect(0, cropRect.bottom, width, height, dimPaint);
		canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
		canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom, dimPaint);
		canvas.drawRect(cropRect, framePaint);
		canvas.restore();
	}
}
