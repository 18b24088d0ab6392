package jp.co.pointblur.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import jp.ci.utyrzfbrg.hqidyuq.zce.xuglm.AEdit;
import jp.ci.utyrzfbrg.hqidyuq.zce.xuglm.BitmapLoader;

/**
 * The edit screen's image view. Strokes and full effects are history steps applied over a base image,
 * so undo replays the steps that remain. Colour adjustments are a colour filter, used when drawing and saving.
 */
public class GraffitiView extends View {
	/** Edit type that paints the unedited original back. */
	public static final int RESTORE = 39;

	/** One history step: a stroke (points and width in image pixels) or, without points, a full effect. */
	private static class Step {
		final int type;
		final int level;
		final float width;
		final float[] points;

		Step(int type, int level, float width, float[] points) {
			this.type = type;
			this.level = level;
			this.width = width;
			this.points = points;
		}
	}

	private Bitmap original;	// as loaded
	private Bitmap base;		// the original, or the image flattenLayers left
	private Bitmap current;		// base with the steps that are not undone
	private Bitmap preview;		// full edit preview
	private Bitmap strokeSource;	// what the stroke in progress paints
	private final ArrayList<Step> steps = new ArrayList<Step>();
	private int back;

	private float viewW;
	private float viewH;
	private float fitScale;
	private float zoom = 1;
	private float panX;
	private float panY;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint plain = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int pointType = 32;
	private boolean restore;
	private int blurSize = 3;
	private int pathSize = 50;
	private int offsetType;
	private int offset;
	private boolean straight;
	private boolean guide = true;
	private boolean seeOriginal;
	private boolean offsetMenuTime;
	private boolean touchMove;
	private boolean adjustMenu;
	private boolean saveTime;
	private boolean fullEdit;
	private int bright;
	private int contrast = 50;
	private int saturation = 50;
	private int warmth = 50;
	private int hue;

	/** The stroke in progress: image points, their count, its width and the guide point in view pixels. */
	private boolean down;
	private float[] points = new float[64];
	private int count;
	private float strokeWidth;
	private float guideX;
	private float guideY;
	private float lastX;
	private float lastY;

	public GraffitiView(Context context, Uri uri) {
		super(context);
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setStrokeWidth(2);
		guidePaint.setColor(Color.WHITE);
		original = BitmapLoader.decode(context, uri);
		if (original == null) {
			((AEdit) context).onLoadCancelled();
			return;
		}
		int screenW = getResources().getDisplayMetrics().widthPixels;
		int screenH = getResources().getDisplayMetrics().heightPixels;
		fitScale = Math.min((float) screenW / original.getWidth(), (float) screenH / original.getHeight());
		viewW = original.getWidth() * fitScale;
		viewH = original.getHeight() * fitScale;
		clearAll();
	}

	/** Loads another image, fitted to the current size, and drops edits and history; throws when it can't be decoded. */
	public void setImage(Uri uri) {
		Bitmap bitmap = BitmapLoader.decode(getContext(), uri);
		if (bitmap == null) {
			throw new IllegalArgumentException("Cannot decode " + uri);
		}
		release();
		original = bitmap;
		fitScale = Math.min(viewW / original.getWidth(), viewH / original.getHeight());
		clearAll();
		fitToScreen();
	}

	public void release() {
		for (Bitmap bitmap : new Bitmap[] {original, base, current, preview, strokeSource}) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		original = base = current = preview = strokeSource = null;
		steps.clear();
		back = 0;
		down = false;
	}

	public float getViewW() { return viewW; }
	public float getViewH() { return viewH; }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension((int) viewW, (int) viewH);
	}

	/** Image to view: fitted, zoomed and panned about the view's centre. */
	private Matrix display() {
		float scale = fitScale * zoom;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((viewW - current.getWidth() * scale) / 2 + panX,
				(viewH - current.getHeight() * scale) / 2 + panY);
		return matrix;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (current == null) {
			return;
		}
		canvas.save();
		canvas.concat(display());
		if (seeOriginal) {
			canvas.drawBitmap(original, 0, 0, plain);
		} else {
			canvas.drawBitmap(fullEdit && preview != null ? preview : current, 0, 0, paint);
			if (down) {
				Paint brush = brush(strokeSource, strokeWidth);
				brush.setColorFilter(paint.getColorFilter());
				canvas.drawPath(path(points, count), brush);
			}
		}
		canvas.restore();
		if (down && guide) {
			canvas.drawCircle(guideX, guideY, pathSize / 2f, guidePaint);
		} else if (offsetMenuTime) {
			float[] point = edited(viewW / 2, viewH / 2);
			canvas.drawCircle(point[0], point[1], pathSize / 2f, guidePaint);
		}
	}

	/** The point edited for a finger at (x, y): moved by the offset straight up, up-left or up-right. */
	private float[] edited(float x, float y) {
		float side = offsetType == 0 ? 0 : offset * 0.7071f;
		return new float[] {x + (offsetType == 1 ? -side : side), y - (offsetType == 0 ? offset : side)};
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (current == null) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			((AEdit) getContext()).resetBottomMenu();
			offsetMenuTime = false;
		}
		if (touchMove) {
			if (action == MotionEvent.ACTION_MOVE) {
				panX += event.getX() - lastX;
				panY += event.getY() - lastY;
				invalidate();
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
		if (adjustMenu || saveTime || fullEdit || (action != MotionEvent.ACTION_DOWN && !down)) {
			return true;
		}
		float[] point = edited(event.getX(), event.getY());
		guideX = point[0];
		guideY = point[1];
		Matrix inverse = new Matrix();
		display().invert(inverse);
		inverse.mapPoints(point);
		if (action == MotionEvent.ACTION_DOWN) {
			strokeSource = restore ? original : effect(current, pointType, blurSize);
			strokeWidth = pathSize / (fitScale * zoom);
			count = 0;
			down = true;
		} else if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
			down = action != MotionEvent.ACTION_CANCEL;
			invalidate();
			return true;
		} else if (straight) {
			count = 1;
		}
		if (count * 2 == points.length) {
			points = Arrays.copyOf(points, count * 4);
		}
		points[count * 2] = point[0];
		points[count * 2 + 1] = point[1];
		count++;
		if (action == MotionEvent.ACTION_UP) {
			addStep(new Step(restore ? RESTORE : pointType, blurSize, strokeWidth, Arrays.copyOf(points, count * 2)),
					strokeSource);
			down = false;
		}
		invalidate();
		return true;
	}

	private static Path path(float[] points, int count) {
		Path path = new Path();
		path.moveTo(points[0], points[1]);
		for (int i = count > 1 ? 1 : 0; i < count; i++) {
			path.lineTo(points[i * 2], points[i * 2 + 1]);
		}
		return path;
	}

	/** A round stroke of that width that paints the source's pixels. */
	private static Paint brush(Bitmap source, float width) {
		Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
		brush.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		brush.setStyle(Paint.Style.STROKE);
		brush.setStrokeWidth(width);
		brush.setStrokeCap(Paint.Cap.ROUND);
		brush.setStrokeJoin(Paint.Join.ROUND);
		return brush;
	}

	/** Drops the undone steps, then adds the step and applies it with its effect image, if already made. */
	private void addStep(Step step, Bitmap source) {
		steps.subList(steps.size() - back, steps.size()).clear();
		back = 0;
		steps.add(step);
		apply(step, source);
		((AEdit) getContext()).setExpandedMenu(false);
	}

	private void apply(Step step, Bitmap source) {
		if (step.level == 0) {
			return;
		}
		if (source == null) {
			source = step.type == RESTORE ? original : effect(current, step.type, step.level);
		}
		Canvas canvas = new Canvas(current);
		if (step.points == null) {
			canvas.drawBitmap(source, 0, 0, null);
		} else {
			canvas.drawPath(path(step.points, step.points.length / 2), brush(source, step.width));
		}
	}

	/**
	 * The whole image under an effect told by the type's last digit (2 blur, 3 mosaic, 4 translucent mosaic,
	 * 6 coarse mosaic, 7 honeycomb) at level 1..5.
	 */
	private static Bitmap effect(Bitmap src, int type, int level) {
		int w = src.getWidth();
		int h = src.getHeight();
		int size = level * Math.max(2, Math.max(w, h) / 160);
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		if (type % 10 == 2) {
			int[] tmp = new int[px.length];
			for (int i = 0; i < 2; i++) {
				boxBlur(px, tmp, w, h, 1, w, size);
				boxBlur(tmp, px, h, w, w, 1, size);
			}
		} else {
			mosaic(px, w, h, type % 10 == 6 ? size * 2 : size, type % 10 == 7);
		}
		Bitmap out = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
		if (type % 10 == 4) {
			Bitmap blend = src.copy(Bitmap.Config.ARGB_8888, true);
			Paint half = new Paint();
			half.setAlpha(128);
			new Canvas(blend).drawBitmap(out, 0, 0, half);
			out = blend;
		}
		return out;
	}

	/** Box blur of radius r along lines of len pixels, step apart; lines start lineStep apart. */
	private static void boxBlur(int[] in, int[] out, int len, int lines, int step, int lineStep, int r) {
		int n = 2 * r + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int red = 0;
			int green = 0;
			int blue = 0;
			for (int k = -r; k <= r; k++) {
				int c = in[start + Math.max(0, Math.min(len - 1, k)) * step];
				red += (c >> 16) & 255;
				green += (c >> 8) & 255;
				blue += c & 255;
			}
			for (int i = 0; i < len; i++) {
				int at = start + i * step;
				out[at] = (in[at] & 0xff000000) | (red / n) << 16 | (green / n) << 8 | blue / n;
				int add = in[start + Math.min(len - 1, i + r + 1) * step];
				int sub = in[start + Math.max(0, i - r) * step];
				red += ((add >> 16) & 255) - ((sub >> 16) & 255);
				green += ((add >> 8) & 255) - ((sub >> 8) & 255);
				blue += (add & 255) - (sub & 255);
			}
		}
	}

	/** Averages the pixels over square cells of that size, or over hexagons of that width. */
	private static void mosaic(int[] px, int w, int h, int size, boolean hex) {
		float rowH = hex ? size * 1.7320508f : size;
		int cols = w / size + 2;
		int[] cellOf = new int[px.length];
		int[] sum = new int[cols * ((int) (h / rowH) + 2) * 8];
		for (int at = 0; at < px.length; at++) {
			int x = at % w;
			int y = at / w;
			int i = x / size;
			int j = (int) (y / rowH);
			int cell = (j * cols + i) * 2;
			if (hex) {
				// The nearer of a lattice point and the centre of the rectangle between four of them.
				int ai = Math.round((float) x / size);
				int aj = Math.round(y / rowH);
				float ax = x - ai * size;
				float ay = y - aj * rowH;
				float bx = x - (i + 0.5f) * size;
				float by = y - (j + 0.5f) * rowH;
				cell = ax * ax + ay * ay < bx * bx + by * by ? (aj * cols + ai) * 2 : cell + 1;
			}
			cellOf[at] = cell;
			sum[cell * 4] += (px[at] >> 16) & 255;
			sum[cell * 4 + 1] += (px[at] >> 8) & 255;
			sum[cell * 4 + 2] += px[at] & 255;
			sum[cell * 4 + 3]++;
		}
		for (int at = 0; at < px.length; at++) {
			int c = cellOf[at] * 4;
			int n = sum[c + 3];
			px[at] = (px[at] & 0xff000000) | (sum[c] / n) << 16 | (sum[c + 1] / n) << 8 | sum[c + 2] / n;
		}
	}

	public void setBlurSize(int size) { blurSize = size; }
	public void setPathSize(int size) { pathSize = size; }
	public void setPointEdtTypeNo(int type) { pointType = type; }

	/** Type 39 makes strokes restore the original; any other type makes them apply the point effect again. */
	public void setEditMode(boolean open, int type) {
		restore = type == RESTORE;
	}

	public void setFlagStraightLine(boolean straight) { this.straight = straight; }

	public void setFlagGuide(boolean guide) {
		this.guide = guide;
		invalidate();
	}

	public void setFlag_seeOriginal(boolean see) {
		seeOriginal = see;
		invalidate();
	}

	public void setOffsetType(int type) {
		offsetType = type;
		invalidate();
	}

	public void setOffset(int offset) {
		this.offset = offset;
		invalidate();
	}

	/** Shows the guide at the view's centre, at the offset, until the next touch. */
	public void setOffsetMenuTime(boolean on) {
		offsetMenuTime = on;
		invalidate();
	}

	public void setTouchMove(boolean move) { touchMove = move; }
	public void setAdjustMenu(boolean open) { adjustMenu = open; }
	public void setSaveTime(boolean saving) { saveTime = saving; }

	/** Zooms by f about the view's centre. */
	public void setMoveZoom(float f) {
		zoom *= f;
		panX *= f;
		panY *= f;
		invalidate();
	}

	public void fitToScreen() {
		zoom = 1;
		resetPosition();
	}

	public void resetPosition() {
		panX = 0;
		panY = 0;
		invalidate();
	}

	public void startFullEdit() {
		fullEdit = true;
		preview = null;
	}

	/** Previews the whole image under full effect type 42..47 at level 0..5. */
	public void setFullEffect(int level, int type) {
		preview = level == 0 ? null : effect(current, type, level);
		invalidate();
	}

	public void resetFullEffect() {
		preview = null;
		invalidate();
	}

	/** Keeps the full effect as one history step and ends full edit. */
	public void applyFullEffect(int type, int level) {
		addStep(new Step(type, level, 0, null), null);
		cancelFullEdit();
	}

	public void cancelFullEdit() {
		fullEdit = false;
		preview = null;
		invalidate();
	}

	/** -50..50, neutral 0. */
	public void setBrightPaint(int v) {
		bright = v;
		updateColour();
	}

	/** 0..100, neutral 50. */
	public void setContrast(int v) {
		contrast = v;
		updateColour();
	}

	/** 0..100, neutral 50. */
	public void setSaturation(int v) {
		saturation = v;
		updateColour();
	}

	/** 1..100, neutral 50; more is warmer. */
	public void setWarmth(int v) {
		warmth = v;
		updateColour();
	}

	/** -180..180 degrees, neutral 0. */
	public void setHue(int v) {
		hue = v;
		updateColour();
	}

	/** Sets the colour filter for the adjustments; none while all are neutral. */
	private void updateColour() {
		ColorMatrixColorFilter filter = null;
		if (bright != 0 || contrast != 50 || saturation != 50 || warmth != 50 || hue != 0) {
			float c = (contrast + 50) / 100f;
			float t = 128 * (1 - c) + bright * 2;
			ColorMatrix matrix = new ColorMatrix(new float[] {c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0});
			ColorMatrix step = new ColorMatrix();
			step.setSaturation(saturation / 50f);
			matrix.postConcat(step);
			float warm = (warmth - 50) / 250f;
			step.setScale(1 + warm, 1, 1 - warm, 1);
			matrix.postConcat(step);
			// Hue: a rotation about the grey axis.
			double angle = Math.toRadians(hue);
			float cos = (float) Math.cos(angle);
			float sin = (float) (Math.sin(angle) / Math.sqrt(3));
			float d = (1 - cos) / 3;
			step.set(new float[] {cos + d, d - sin, d + sin, 0, 0, d + sin, cos + d, d - sin, 0, 0,
					d - sin, d + sin, cos + d, 0, 0, 0, 0, 0, 1, 0});
			matrix.postConcat(step);
			filter = new ColorMatrixColorFilter(matrix);
		}
		paint.setColorFilter(filter);
		invalidate();
	}

	public int getListSize() { return steps.size(); }
	public int getbackSize() { return back; }

	/** One step back: 21 when nothing is left to undo, else 10; 20 when nothing could be undone. */
	public int undo() {
		if (back >= steps.size()) {
			return 20;
		}
		back++;
		current = base.copy(Bitmap.Config.ARGB_8888, true);
		for (int i = 0; i < steps.size() - back; i++) {
			apply(steps.get(i), null);
		}
		return back == steps.size() ? 21 : 10;
	}

	/** One step forward: 40 when nothing is left to redo, else 30. */
	public int redo() {
		if (back == 0) {
			return 40;
		}
		apply(steps.get(steps.size() - back), null);
		back--;
		return back == 0 ? 40 : 30;
	}

	/** Back to the original image with an empty history. */
	public void clearAll() {
		base = original;
		current = original.copy(Bitmap.Config.ARGB_8888, true);
		steps.clear();
		back = 0;
		preview = null;
		invalidate();
	}

	public boolean hasEdits() { return steps.size() > back; }

	/** Makes the edited image the base and empties the history. */
	public void flattenLayers() {
		base = current.copy(Bitmap.Config.ARGB_8888, false);
		steps.clear();
		back = 0;
	}

	/** The edited image at its loaded size with the colour adjustments. */
	public Bitmap getSaveImg() {
		Bitmap out = Bitmap.createBitmap(current.getWidth(), current.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(current, 0, 0, paint);
		return out;
	}
}
