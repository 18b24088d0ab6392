/*
 * Drives the photo blur and mosaic editing screen around a single GraffitiView that holds the
 * loaded image, the drawn edits and the undo history. onCreate reads saved settings, wires every
 * button through setupListeners, sizes the widgets in layoutViews, then loads the start image in a
 * background LoadImageTask or opens the system picker. Clicks all go through onClick, which checks
 * the mode and the open menu flags before switching panels or calling GraffitiView. Saving runs
 * from onClick through saveImage, prepareSave and saveBitmapToFile into the ASave screen, and
 * onActivityResult then either leaves the editor or returns to editing.
 */
package jp.ci.utyrzfbrg.hqidyuq.zce.xuglm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.ads.sdk.core.Utils.AnalyticsTracker;
import com.ads.sdk.core.Utils.TSResourceUtil;
import com.ads.sdk.core.Views.TSBannerAdViewEx;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.image.blur.artts.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.pointblur.android.app.quick.GraffitiView;

/**
 * Handles its own clicks and long clicks, so every listener set in setupListeners points back to
 * onClick or onLongClick. Most state is held in flags that the back key and the click handler read
 * in a fixed order of priority.
 */
public class AEdit extends Activity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Read in layoutViews from default preferences, falling back to 200 when nothing is stored,
	 * and divided there to give the widths of the button rows.
	 */
	float			baseSize;		// 画面部品の幅計算の基準値
	Bitmap			saveBitmap;		// 保存用ビットマップ

	private GraffitiView graffitiView;
	private Uri				startUri;
	/**
	 * Brush level from 1 to 5, cycled by the img_blursize button. onCreate loads it from
	 * preferences with 3 as the default, and onDestroy writes it back under the same key.
	 */
	private int				blurSize = 3;

	/**
	 * Point effect type, one of 32, 33, 34, 36 or 37. setupListeners starts it at 32, and
	 * selectEffect passes it to GraffitiView and to setEditMode.
	 */
	private int effectType;
	/**
	 * Full edit effect type, one of 42, 43, 44, 46 or 47, starting at 42. Together with levelIndex
	 * it is passed to setFullEffect and applyFullEffect.
	 */
	private int fullEffectType;
	private SeekBar mainSeekBar;
	private String savedImageUri;
	private Uri imageUri;
	/**
	 * IDs of the panels that are shown now. switchTopPanel and switchBottomPanel compare against
	 * them so that only a real change animates, and onCreate sets both to the main edit panels.
	 */
	private int topPanelId;
	private int bottomPanelId;
	private RelativeLayout editLayout;
	private AdView adView;

	/**
	 * Request codes for startActivityForResult. 111 and 112 come back from the image picker and
	 * 222 from the ASave screen, and onActivityResult switches on them.
	 */
	private final int requestPick = 111;
	private final int requestGetContent = 112;
	private final int requestSave = 222;

	private final int dialogFinish = 22;
	private final int dialogClearAll = 23;
	private final int dialogSave = 24;

	/**
	 * Editing state checked first in onClick and onKeyDown. Selecting means the save type panel is
	 * open, and saving means prepareSave is running or ASave is open.
	 */
	private final int modeDefault = 12;
	private final int modeSaving = 13;
	private final int modeSelecting = 14;

	private boolean initialFlag = true;
	/**
	 * Cleared in onPause and set in onResume. saveBitmapToFile opens ASave only while it is true,
	 * and otherwise goes straight back to editing.
	 */
	private boolean resumed = true;
	private boolean askRating = true;

	/**
	 * Save counter read from preferences in onCreate and again after ASave returns.
	 * saveBitmapToFile uses it to decide whether to ask for a rating.
	 */
	private int saveCount;

	private int mode = modeDefault;
	private final boolean defaultFlag = false;
	private final boolean alwaysShowAd = true;

	private boolean touchMoveEnabled = false;
	private boolean typeMenuOpen = false;
	private boolean straightLine = false;
	/**
	 * Choice made inside the edit type dialog. It is copied to straightLine only when the positive
	 * button is pressed, so cancelling leaves the current type in place.
	 */
	private boolean straightLinePending = false;
	private boolean offsetMenuOpen = false;
	private int selectedOffsetId = 0;
	/**
	 * Full edit strength, kept within 0 to maxLevel (5) by adjustLevel, which wraps around at both
	 * ends.
	 */
	private int levelIndex = 3;
	private final int maxLevel = 5;
	/**
	 * Stroke width derived from mainSeekBar: progress 0 gives 1, and any other progress gives
	 * twice its value.
	 */
	private int pathSize;

	public boolean adjustMenuOpen = false;
	public boolean messageMenuOpen = false;
	public boolean fullEditActive = false;
	private boolean blurDecrease = false;
	public boolean fromCropped = false;

	private TSBannerAdViewEx mAdBannerView;

	/**
	 * loadOk is cleared by onLoadCancelled. loading is true from LoadImageTask.onPreExecute until
	 * onImageDecoded, and together they decide whether a cancel returns at once or is handled
	 * after the decode.
	 */
	boolean loadOk = true;
	boolean loading = false;

	/**
	 * アイコンの着色を制御するためのメソッド。
	 * @param pushId 制御用のアイコンの ID
	 * @param enabled true で着色なし、false で着色あり
	 */
	private void setIconTinted(int pushId, boolean enabled){
		if(enabled){
			((ImageView)findViewById(pushId)).clearColorFilter();
		} else {
			((ImageView)findViewById(pushId)).setColorFilter(ContextCompat.getColor(this, com.aiming.mdt.R.color.bright_foreground_inverse_material_light));
		}
	}

	/**
	 * ビットマップを再利用して、メモリを開放する
	 * @param bitmap 用済みになったビットマップ
	 */
	private void recycleBitmap(Bitmap bitmap){
		// ビットマップのリサイクルを行う
		if(bitmap != null){
			// The isRecycled check makes a second call on the same bitmap harmless. System.gc is
			// requested even when the bitmap is null.
			if(!bitmap.isRecycled()){
				bitmap.recycle();
			}
		}
		// 自動ガベージコレクションを行う
		System.gc();
	}

	/**
	 * 画像Uriをセットする
	 * @param imageUri
	 */
	private void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	/**
	 * 指定された画面部品の幅を設定する。
	 * @param viewIdList 幅を設定したい部品のリスト
	 * @param width 幅の設定値
	 */
	private void setViewsWidth(ArrayList<Integer> viewIdList, int width){
		// Each ID must resolve to a view in the current layout. An ID listed twice is simply set
		// twice to the same width.
		for(int id: viewIdList){
			View v = findViewById(id);
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.width = width;
			findViewById(id).setLayoutParams(params);
		}
	}

	/**
	 * フル編集のエフェクト種別を設定する。
	 * @param newType 新しいエフェクト種別
	 */
	private void setFullEffectType(int newType){
		// Does nothing when the type does not change. Otherwise it moves the highlight, then
		// clears and reapplies the full effect with the current levelIndex, so the preview follows
		// the new type.
		if(fullEffectType != newType){
			highlightEffectButtons(fullEffectType, newType);
			fullEffectType = newType;
			graffitiView.resetFullEffect();
			graffitiView.setFullEffect(levelIndex, fullEffectType);
		}
	}

	/**
	 * エフェクト種別ボタンをハイライトする。
	 * @param oldType 色を戻したいボタンの種別
	 * @param newType 色を変更したいボタンの種別
	 */
	private void highlightEffectButtons(int oldType, int newType){
		// updateType 1 picks the text label and 2 picks the icon. The old label gets the normal
		// text colour and the old icon loses its filter, while the new pair gets the highlight
		// colour.
		int oldId = getEffectViewId(oldType, 1);
		int newId = getEffectViewId(newType, 1);
		((TextView)findViewById(oldId)).setTextColor(ContextCompat.getColor(AEdit.this, R.color.txtcolor));
		((TextView)findViewById(newId)).setTextColor(ContextCompat.getColor(AEdit.this, com.aiming.mdt.R.color.notification_material_background_media_default_color));

		oldId = getEffectViewId(oldType, 2);
		newId = getEffectViewId(newType, 2);
		((ImageView)findViewById(oldId)).clearColorFilter();
		((ImageView)findViewById(newId)).setColorFilter(ContextCompat.getColor(AEdit.this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
	}

	/**
	 * 指定された Uri の画像を読み込み、画面表示する
	 * @param uri 画像の Uri
	 */
	private void loadImage(Uri uri){
		// A null Uri is ignored. On a second load the existing view swaps its image, and the main
		// slider, the move mode and the undo and redo icons are reset to match a fresh image.
		if(uri != null){
			try{
				// On a repeat load the view is already in editLayout, so it is not added again.
				if(graffitiView != null){
					graffitiView.setImage(uri);
					resetSliders();
					setIconTinted(com.aiming.mdt.R.id.expanded_menu, false);
					setIconTinted(com.aiming.mdt.R.id.light, false);
				}else{
					// On a first load the view is built on the calling thread, sized by
					// setEditSize and added to editLayout. loadImageAsync and LoadImageTask do the
					// same work in the background.
					graffitiView = new GraffitiView(this, uri);
					graffitiView.setBlurSize(blurSize);
					editLayout.addView(graffitiView);
					setEditSize((int)graffitiView.getViewW(), (int)graffitiView.getViewH());
					graffitiView.invalidate();
				}
			}catch(Exception e){
				// Any failure, such as a Uri that cannot be decoded, shows a message and sends the
				// user back to the picker.
				e.printStackTrace();
				ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
				launchPicker();
			}
		}
	}

	/**
	 * エフェクト種別ボタンの表示用 ID を取得する。
	 * @param type エフェクト種別
	 * @param updateType 1 の場合は表示ラベル、それ以外はイメージの ID
	 */
	private int getEffectViewId(int type, int updateType){
		// Types without a case, including 35 and 45, fall back to the same label and icon as type
		// 33.
		int btn_id =  R.id.txt_effect_p_mosa;

		switch (type) {
		case 32:
			btn_id = updateType == 1 ? R.id.txt_effect_p_blur : R.id.img_effect_p_blur;
			break;
		case 33:
			btn_id = updateType == 1 ? R.id.txt_effect_p_mosa : com.aiming.mdt.R.id.italic;
			break;
		case 34:
			btn_id = updateType == 1 ? R.id.txt_effect_p_mosa_tra : com.aiming.mdt.R.id.left;
			break;
		case 36:
			btn_id = updateType == 1 ? R.id.txt_effect_p_mosa2 : R.id.img_effect_p_mosa2;
			break;
		case 37:
			btn_id = updateType == 1 ? R.id.txt_effect_p_mosa_hon : R.id.img_effect_p_mosa_hon;
			break;
		case 42:
			btn_id = updateType == 1 ? R.id.txt_effect_f_blur : com.aiming.mdt.R.id.icon_group;
			break;
		case 43:
			btn_id = updateType == 1 ? R.id.txt_effect_f_mosa : com.aiming.mdt.R.id.icon_only;
			break;
		case 44:
			btn_id = updateType == 1 ? R.id.txt_effect_f_mosa_tra : com.aiming.mdt.R.id.info;
			break;
		case 46:
			btn_id = updateType == 1 ? R.id.txt_effect_f_mosa2 : R.id.img_effect_f_mosa2;
			break;
		case 47:
			btn_id = updateType == 1 ? R.id.txt_effect_f_mosa_hon : com.aiming.mdt.R.id.image;
			break;
		default:
			btn_id = updateType == 1 ? R.id.txt_effect_p_mosa : com.aiming.mdt.R.id.italic;
			break;
		}
		return btn_id;
	}

	/**
	 * エフェクト種別を選択する。
	 * @param newType 新しく選択されたエフェクト種別
	 */
	private void selectEffect(int newType){
		// Choosing an effect always closes the message menu and shows the main bottom panel.
		// GraffitiView and the highlights are updated only when the type changes.
		messageMenuOpen = false;
		if(effectType != newType){
			graffitiView.setPointEdtTypeNo(newType);
			highlightEffectButtons(effectType, newType);
			effectType = newType;
		}
		switchBottomPanel(R.id.edit_bottom_main_edit);

		// The hint text under the brush size follows the chosen type. Any type without its own
		// case keeps the message used for type 32.
		String msg = getString(com.aiming.mdt.R.style.Base_V7_Theme_AppCompat_Dialog);
		switch (newType) {
		case 32:
			msg = getString(com.aiming.mdt.R.style.Base_V7_Theme_AppCompat_Dialog);
			break;
		case 33:
			msg = getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_Solid);
			break;
		case 34:
			msg = getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_TabView);
			break;
		case 36:
			msg = getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_TabBar);
			break;
		case 37:
			msg = getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_TabText);
			break;
		default:
			break;
		}
		((TextView)findViewById(R.id.e_txt_blursize)).setText(msg);

		// Only one open mode is closed per call: move mode first, otherwise the edit type menu,
		// which also restores the brush level image from blurSize.
		if(touchMoveEnabled){
			touchMoveEnabled = false;
			graffitiView.setTouchMove(touchMoveEnabled);
			updateMoveButton(touchMoveEnabled);
		}else if(typeMenuOpen){
			typeMenuOpen = !typeMenuOpen;
			// RESTORE(39) は編集種別メニュー表示中の種別
			graffitiView.setEditMode(typeMenuOpen, typeMenuOpen?GraffitiView.RESTORE:effectType);
			setEditTypeIcon(typeMenuOpen);
			setLevelImage(R.id.img_blursize, blurSize);
		}
	}

	/**
	 * 指定された Uri の画像を非同期で読み込み、画面表示する
	 * @param uri 画像の Uri
	 */
	private void loadImageAsync(Uri uri){
		// LoadImageTask keeps only a weak reference to this activity. A failure to start it shows
		// the load error and opens the picker, the same as in loadImage.
		if(uri != null){
			try{
				LoadImageTask task = new LoadImageTask(this);
				task.execute(uri);
			}catch(Exception e){
				ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
				launchPicker();
			}
		}
	}

	/**
	 * ダイアログで選択中の直線モードを設定する。
	 * @param straight true=直線モード、false=フリーハンドモード
	 */
	private void setStraightLine(boolean straight){
		// Only the pending value changes here. The positive button in onLongClick copies it to
		// straightLine and passes it on to GraffitiView.
		straightLinePending = straight;
	}

	/**
	 * Recursively cleans all views in a viewgroup view.
	 * @param view View to cleanup.
	 */
	public static final void cleanupView(View view) {
		// Works depth first. Image drawables and backgrounds are cleared before the children, and
		// the listeners are removed after them, so the whole tree stops referencing its drawables
		// and handlers.
		if(view instanceof ImageView) {
			ImageView iv = (ImageView)view;
			iv.setImageDrawable(null);
			iv.setContentDescription(null);
		}
		view.setBackgroundDrawable(null);
		if(view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			for(int i=0; i < vg.getChildCount(); i++)
				AEdit.cleanupView(vg.getChildAt(i));
		}
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
		view.setOnKeyListener(null);
	}

	/**
	 * オフセット画像の色を変更する
	 * @param newId 新しく選択されたオフセット種別
	 */
	private void selectOffsetImage(int newId){
		// Offset types 0 to 2 come from the three offset_img buttons.
		if (graffitiView != null){
			graffitiView.setOffsetType(newId);
		}

		SeekBar sb = findViewById(R.id.offset_seekbar);
		// A slider at 0 would give no visible offset, so picking a type moves it to the middle.
		// With a max of 100, for example, progress becomes 50 and the offset becomes 100.
		if(sb.getProgress() == 0){
			sb.setProgress(sb.getMax() / 2);
		}

		String prefix = "offset_img_";
		String num;
		// Pads to two digits so the ID name matches the layout: newId 2 gives "offset_img_02", and
		// newId 12 gives "offset_img_12".
		if(newId < 10){
			num = "0" + newId;
		}else{
			num = newId + "";
		}
		int newResId = getResources().getIdentifier(prefix + num, "id", getPackageName());

		// The old icon goes back to white and the new one takes the highlight colour.
		// selectedOffsetId starts as offset_img_00 in setupListeners.
		if(selectedOffsetId != newResId){
			((ImageView)findViewById(selectedOffsetId)).setColorFilter(ContextCompat.getColor(AEdit.this, R.color.white));
			((ImageView)findViewById(newResId)).setColorFilter(ContextCompat.getColor(AEdit.this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
			selectedOffsetId = newResId;
		}

	}

	/**
	 * 「強弱」表示を変更する。
	 * @param viewId 変更したい部品のID
	 * @param newIndex 新しい強度
	 */
	private void setLevelImage(int viewId, int newIndex){
		// Builds the drawable name from the level, so 3 loads "btn_level3". Every level passed in,
		// 0 to 5, needs a matching drawable.
		String name = "btn_level" + newIndex;
		int resId = getResources().getIdentifier(name, "drawable", getPackageName());
		((ImageView)findViewById(viewId)).setImageDrawable(getResources().getDrawable(resId));
	}

	/**
	 * 直線/フリーハンドの種類を表す文字列を更新する
	 */
	private void setEditTypeText(boolean straight){
		// straight true shows the label of the second item in the onLongClick dialog, and false
		// shows the first, which is freehand.
		if(straight){
			((TextView)findViewById(R.id.e_txt_edittype)).setText(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar));
		}else{
			((TextView)findViewById(R.id.e_txt_edittype)).setText(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ProgressBar));
		}
	}

	/**
	 * Must run after setContentView and before layoutViews, because it sets editLayout and
	 * mainSeekBar, which later code uses without a null check. Every slider listener skips
	 * GraffitiView while it is still null.
	 */
	private void setupListeners() {
		// get layouts
		editLayout = findViewById(R.id.layout_edit);

		// Set up click listeners for buttons
		findViewById(com.aiming.mdt.R.id.media_actions).setOnClickListener(this);
		findViewById(R.id.img_save).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.icon).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.expand_activities_button).setOnClickListener(this);
		findViewById(R.id.img_offset).setOnClickListener(this);

		// Set Up click listeners for texts of buttons
		findViewById(R.id.e_txt_fulledit).setOnClickListener(this);
		findViewById(R.id.e_txt_save).setOnClickListener(this);
		findViewById(R.id.e_txt_clear).setOnClickListener(this);
		findViewById(R.id.e_txt_adjust).setOnClickListener(this);
		findViewById(R.id.e_txt_offset).setOnClickListener(this);

		// 画像保存確認用
		findViewById(com.aiming.mdt.R.id.textSpacerNoButtons).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.textSpacerNoTitle).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.time).setOnClickListener(this);
		findViewById(R.id.t_save_type01).setOnClickListener(this);
		findViewById(R.id.t_save_type02).setOnClickListener(this);
		findViewById(R.id.t_save_type01_d).setOnClickListener(this);
		findViewById(R.id.t_save_type02_d).setOnClickListener(this);
		findViewById(R.id.t_save_type_back).setOnClickListener(this);

		// 上段のボタン
		findViewById(R.id.img_blursize).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.expanded_menu).setOnClickListener(this);
		((ImageView)findViewById(com.aiming.mdt.R.id.expanded_menu)).setColorFilter(ContextCompat.getColor(AEdit.this, com.aiming.mdt.R.color.bright_foreground_inverse_material_light));
		findViewById(com.aiming.mdt.R.id.light).setOnClickListener(this);
		((ImageView)findViewById(com.aiming.mdt.R.id.light)).setColorFilter(ContextCompat.getColor(AEdit.this, com.aiming.mdt.R.color.bright_foreground_inverse_material_light));
		findViewById(com.aiming.mdt.R.id.message).setOnClickListener(this);

		setLevelImage(R.id.img_blursize, blurSize);

		// エフェクト選択
		findViewById(R.id.img_effect_p_blur).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.italic).setOnClickListener(this);
		findViewById(R.id.img_effect_p_mosa2).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.left).setOnClickListener(this);
		findViewById(R.id.img_effect_p_mosa_hon).setOnClickListener(this);

		// フル編集
		findViewById(com.aiming.mdt.R.id.icon_group).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.icon_only).setOnClickListener(this);
		findViewById(R.id.img_effect_f_mosa2).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.info).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.image).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.line3).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.list_item).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.line1).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.listMode).setOnClickListener(this);

		// テキストラベル用
		findViewById(R.id.txt_effect_f_blur).setOnClickListener(this);
		findViewById(R.id.txt_effect_f_mosa).setOnClickListener(this);
		findViewById(R.id.txt_effect_f_mosa2).setOnClickListener(this);
		findViewById(R.id.txt_effect_f_mosa_tra).setOnClickListener(this);
		findViewById(R.id.txt_effect_f_mosa_hon).setOnClickListener(this);

		// フル編集レベル変更用
		findViewById(R.id.edit_full_level).setOnClickListener(this);

		findViewById(com.aiming.mdt.R.id.scrollIndicatorUp).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.scrollView).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.screen).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.right_side).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.scrollIndicatorDown).setOnClickListener(this);

		// The offset selection starts at type 0, which matches the highlight applied on the next
		// line.
		selectedOffsetId = R.id.offset_img_00;
		findViewById(R.id.offset_img_00).setOnClickListener(this);
		findViewById(R.id.offset_img_01).setOnClickListener(this);
		findViewById(R.id.offset_img_02).setOnClickListener(this);
		((ImageView)findViewById(selectedOffsetId)).setColorFilter(ContextCompat.getColor(AEdit.this, com.aiming.mdt.R.color.notification_material_background_media_default_color));	//offset 00 is default selected offset.

		// エフェクト関連の初期化
		effectType = 32;	//default effect type
		// The first argument is a button being reset. Passing 33 and 43 clears those, then the
		// defaults 32 and 42 are highlighted.
		highlightEffectButtons(33, effectType);
		fullEffectType = 42;
		highlightEffectButtons(43, fullEffectType);

		// onLongClick & onClick
		findViewById(R.id.edit_type).setOnLongClickListener(this);
		findViewById(R.id.edit_type).setOnClickListener(this);
		findViewById(R.id.edit_move).setOnClickListener(this);

		// SeekBars UI
		mainSeekBar = findViewById(R.id.amain_seekbar);

		// eventhandler for seekbar
		mainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 would give a zero width, so it is raised to 1. Progress 25, the value
				// resetSliders sets, gives a width of 50.
				if(progress == 0){
					pathSize = 1;
				}else{
					pathSize = progress*2;
				}
				if(graffitiView != null){
					graffitiView.setPathSize(pathSize);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// eventhandler for offset seekbar
		((SeekBar)findViewById(R.id.offset_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			// Keeps the last doubled progress so that onStopTrackingTouch can set the final offset
			// again after the drag ends.
			int offset = 0;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The offset is twice the progress, so progress 30 gives 60.
				offset = progress*2;
				if(graffitiView != null){
					graffitiView.setOffset(progress*2);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(graffitiView != null){
					graffitiView.setOffset(offset);
				}
			}
		});

		// pallet buttons
		findViewById(R.id.img_cancel_bright).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.home).setOnClickListener(this);
		findViewById(R.id.img_cancel_contrast).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.forever).setOnClickListener(this);
		findViewById(R.id.img_cancel_warmth).setOnClickListener(this);
		findViewById(com.aiming.mdt.R.id.async).setOnClickListener(this);

		// Shows the unadjusted image only while the finger is down. Returning true consumes the
		// touch, so the view gets no click events.
		findViewById(R.id.adjust_comparison).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					if(graffitiView != null){
						graffitiView.setFlag_seeOriginal(true);
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					if(graffitiView != null){
						graffitiView.setFlag_seeOriginal(false);
					}
				}
				return true;
			}
		});

		// imgView Settings
		((SeekBar)findViewById(R.id.seekbar_bright)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(graffitiView != null){
					// Progress is centred on 50, so 50 gives 0, 0 gives -50 and 100 gives +50.
					graffitiView.setBrightPaint(progress-50);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While one slider is being dragged, the other adjustment panels are hidden. On
				// release isAdjusted updates the comparison icon before the panels come back.
				highlightSeekBarPanel(true, com.aiming.mdt.R.id.normal);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isAdjusted();
				highlightSeekBarPanel(false, com.aiming.mdt.R.id.normal);
			}
		});
		((SeekBar)findViewById(R.id.seekbar_contrast)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(graffitiView != null) graffitiView.setContrast(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				highlightSeekBarPanel(true, com.aiming.mdt.R.id.notification_background);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isAdjusted();
				highlightSeekBarPanel(false, com.aiming.mdt.R.id.notification_background);
			}
		});
		((SeekBar)findViewById(R.id.seekbar_saturation)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(graffitiView != null) graffitiView.setSaturation(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				highlightSeekBarPanel(true, com.aiming.mdt.R.id.notification_main_column_container);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isAdjusted();
				highlightSeekBarPanel(false, com.aiming.mdt.R.id.notification_main_column_container);
			}
		});
		((SeekBar)findViewById(R.id.seekbar_warmth)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(graffitiView != null){
					// Progress 0 is raised to 1 before it is passed on, so GraffitiView never
					// receives a warmth of zero.
					if(progress == 0)progress = 1;
					graffitiView.setWarmth(progress);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				highlightSeekBarPanel(true, R.id.layout_seek_warmth);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isAdjusted();
				highlightSeekBarPanel(false, R.id.layout_seek_warmth);
			}
		});
		((SeekBar)findViewById(R.id.seekbar_hue)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Centred on 180, so progress 180 gives no hue shift and the ends give -180 and
				// +180.
				if(graffitiView != null) graffitiView.setHue(progress-180);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				highlightSeekBarPanel(true, com.aiming.mdt.R.id.notification_main_column);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isAdjusted();
				highlightSeekBarPanel(false, com.aiming.mdt.R.id.notification_main_column);
			}
		});

	}

	/**
	 * ＋ボタン、－ボタンにより、強弱を変更する。
	 * @param direction 正で増加、負で減少
	 */
	private void adjustLevel(int direction){
		// 増加の時
		if(direction > 0){		/* for +button */
			// Wraps in both directions: from 5, plus goes to 0, and from 0, minus goes to 5. A
			// direction of 0 leaves the level as it is but still applies it again.
			if(levelIndex == maxLevel){
				levelIndex = 0;
			}else{
				levelIndex++;
			}
		}else if(direction < 0 ){/* for -button */
			if(levelIndex == 0){
				levelIndex = maxLevel;
			}else{
				levelIndex--;
			}
		}
		// GraffitiView is used without a null check. Every caller in onClick checks it first.
		graffitiView.setFullEffect(levelIndex, fullEffectType);
		setLevelImage(R.id.edit_full_level, levelIndex);
	}

	/**
	 * 指定されたViewの表示/非表示をアニメーションで切り替える
	 * @param pushId 制御対象のViewのID
	 * @param newVisibility 変更後の状態(0=Visible, 8=Gone)
	 */
	private void animateVisibility(int pushId, int newVisibility){
		// Only VISIBLE and GONE are handled. A view that is INVISIBLE stays as it is whatever is
		// asked, and a view that is already in the requested state is not animated again.
		View target = findViewById(pushId);
		if(newVisibility == View.VISIBLE){
			if(target.getVisibility() == View.GONE){
				target.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_in_animation));
				target.setVisibility(View.VISIBLE);
			}
		}else if(newVisibility == View.GONE){
			if(target.getVisibility() == View.VISIBLE){
				target.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_out_animation));
				target.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 編集種別ボタンのアイコンを変更する
	 * @param isChecked アイコンの状態
	 */
	private void setEditTypeIcon(boolean isChecked){
		if(isChecked){
			((ImageView)findViewById(R.id.edit_type)).setImageDrawable(getResources().getDrawable(com.aiming.mdt.R.drawable.common_google_signin_btn_text_light_normal));
		}else{
			((ImageView)findViewById(R.id.edit_type)).setImageDrawable(getResources().getDrawable(com.aiming.mdt.R.drawable.common_google_signin_btn_text_light_normal_background));
		}
	}

	/**
	 * トップパネルを切り替えるための部品。
	 * @param newPanelId 表示するトップパネルのID
	 */
	private void switchTopPanel(int newPanelId){
		// Keeps topPanelId in step with what is on screen. setOffsetMenu hides and shows
		// topPanelId without changing it, so closing the offset menu brings back the same panel.
		if(topPanelId != newPanelId){
			animateVisibility(topPanelId, View.GONE);
			animateVisibility(newPanelId, View.VISIBLE);
			topPanelId = newPanelId;
		}
	}

	/**
	 * タッチ移動ボタンの表示を変更する
	 * @param isEnabled 移動が on か off か
	 */
	private void updateMoveButton(boolean isEnabled){
		// Turning move mode on tints the button and label and shows the chronometer panel, and
		// turns the guide off. Turning it off restores the edit type icon and the main bottom
		// panel.
		if(isEnabled){	//Move is ON
			((ImageView) findViewById(R.id.edit_move)).setColorFilter(ContextCompat.getColor(AEdit.this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
			((TextView)findViewById(R.id.e_txt_move)).setTextColor(ContextCompat.getColor(AEdit.this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
			switchBottomPanel(com.aiming.mdt.R.id.chronometer);
			if (graffitiView != null){
				graffitiView.setFlagGuide(false);
			}
		}else{	//Move is off & edit is enabled
			((ImageView) findViewById(R.id.edit_move)).clearColorFilter();
			((TextView)findViewById(R.id.e_txt_move)).setTextColor(ContextCompat.getColor(AEdit.this, R.color.white));
			setEditTypeIcon(typeMenuOpen);
			switchBottomPanel(R.id.edit_bottom_main_edit);
			if (graffitiView != null){
				graffitiView.setFlagGuide(true);
			}
		}
	}

	/**
	 * 「色味調整」パネルが表示されていたら閉じてアイコンを元に戻す。
	 * @return 「色味調整」パネルが表示されていたら true、表示されていなければ false。
	 */
	private boolean closeAdjustMenuIfOpen(){
		boolean closed = false;
		if(adjustMenuOpen){
			adjustMenuOpen = false;
			// adjustMenuOpen is false here, so the icon filter is cleared.
			// setAdjustMenu(false) then also resets the label color.
			setIconTinted(com.aiming.mdt.R.id.expand_activities_button, !adjustMenuOpen);
			setAdjustMenu(adjustMenuOpen);
			closed = true;
		}
		return closed;
	}

	/**
	 * ボトムパネルを切り替えるための部品。
	 * @param newPanelId 表示するボトムパネルのID
	 */
	private void switchBottomPanel(int newPanelId){
		// Same rule as switchTopPanel: nothing happens when the panel is already shown.
		if(bottomPanelId != newPanelId){
			animateVisibility(bottomPanelId, View.GONE);
			animateVisibility(newPanelId, View.VISIBLE);
			bottomPanelId = newPanelId;
		}
	}

	/**
	 * While the adjust submenu is open mainSeekBar is disabled, so the stroke width cannot change
	 * under it. graffitiView must not be null here.
	 */
	private void setAdjustMenu(boolean isOpen){
		if(isOpen){
			animateVisibility(R.id.sub_menu_adjust, View.VISIBLE);
			((ImageView)findViewById(com.aiming.mdt.R.id.expand_activities_button)).setColorFilter(ContextCompat.getColor(AEdit.this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
			((TextView)findViewById(R.id.e_txt_adjust)).setTextColor(ContextCompat.getColor(AEdit.this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
		}else{
			animateVisibility(R.id.sub_menu_adjust, View.GONE);
			((ImageView)findViewById(com.aiming.mdt.R.id.expand_activities_button)).clearColorFilter();
			((TextView)findViewById(R.id.e_txt_adjust)).setTextColor(ContextCompat.getColor(AEdit.this, R.color.white));
		}
		mainSeekBar.setEnabled(!isOpen);
		graffitiView.setAdjustMenu(isOpen);
	}

	/**
	 * 補正の有無を調べ、比較アイコンの表示/非表示を制御する
	 * @return いずれかのスライダーが中央から動いていれば true
	 */
	private boolean isAdjusted(){
		// Compares each of the five sliders with its midpoint, max / 2. With a max of 100, any
		// slider that is not at 50 sets the flag and shows the comparison icon.
		boolean flag = false;
		final int[] seekBarId = {
				R.id.seekbar_bright,
				R.id.seekbar_contrast,
				R.id.seekbar_saturation,
				R.id.seekbar_warmth,
				R.id.seekbar_hue};
		for(int id: seekBarId){
			flag |= (((SeekBar)findViewById(id)).getProgress() != ((SeekBar)findViewById(id)).getMax() / 2);
		}
		setComparisonVisible(flag);
		return flag;
	}

	/**
	 * 「クリア」ボタンの挙動を定義する。
	 */
	private void confirmClearAll(){
		// With no image loaded there is nothing to clear, so no dialog appears.
		if(graffitiView != null)showConfirmDialog(dialogClearAll);
	}

	/**
	 * 指定された確認ダイアログを表示する。
	 * @param dialogType 表示するダイアログの ID
	 */
	private void showConfirmDialog(int dialogType){
		AlertDialog.Builder builder;
		// On API 14 and above the dialog uses the device default dialog theme. Older versions use
		// the activity theme.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
		}
		else{
			builder = new AlertDialog.Builder(this);
		}
		switch(dialogType){
		case dialogFinish:
			builder.setMessage(getString(R.string.really_tfinish));
			builder.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					returnToTop();
				}
			});

			builder.setNegativeButton(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
			break;
		case dialogClearAll:
			builder.setMessage(getString(R.string.really_clearall));
			builder.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Confirming clears all edits, puts both history icons back in their tinted
					// state and moves the five adjustment sliders to the middle. resetSeekBar also
					// runs isAdjusted, which hides the comparison icon.
					setIconTinted(com.aiming.mdt.R.id.expanded_menu, false);
					setIconTinted(com.aiming.mdt.R.id.light, false);
					graffitiView.clearAll();
					resetSeekBar(R.id.seekbar_bright);
					resetSeekBar(R.id.seekbar_contrast);
					resetSeekBar(R.id.seekbar_saturation);
					resetSeekBar(R.id.seekbar_warmth);
					resetSeekBar(R.id.seekbar_hue);
				}
			});

			builder.setNegativeButton(
					getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
			break;
		// Shown when back is pressed while the save type panel is open. Confirming calls
		// cancelSave, which closes the panel and returns to the default mode.
		case dialogSave:
			builder.setMessage(getString(com.aiming.mdt.R.style.Platform_V25_AppCompat_Light));
			builder.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					cancelSave();
				}
			});

			builder.setNegativeButton(
					getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
			break;
		default:
			break;
		}
		builder.create();
		builder.show();
	}

	/**
	 * 「補正あり」を示す比較アイコンの表示/非表示を制御する
	 * @param flag true で表示
	 */
	private void setComparisonVisible(boolean flag){
		// INVISIBLE keeps the icon's space in the layout, so the other views do not move when it
		// appears.
		if(flag){
			findViewById(R.id.adjust_comparison).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.adjust_comparison).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 「保存」ボタンの挙動を定義する。
	 */
	private void saveImage(){
		// Runs after the save type is chosen, or straight from onClick when there are no edits. It
		// hides the chooser, enables the slider again, turns off the guide and enters saving mode
		// before the bitmap is built.
		findViewById(R.id.edit_select_save).setVisibility(View.GONE);
		mainSeekBar.setEnabled(true);
		if(graffitiView != null){
			graffitiView.setFlagGuide(false);
		}
		mode = modeSaving;
		prepareSave();
	}

	/**
	 * 保存用ビットマップを取得してファイルに保存する。
	 */
	private void prepareSave(){
		// Catches Throwable so that errors, such as running out of memory while building the save
		// image, end in a message and a return to editing.
		try{
			/* 前の画像が残っていたら開放 */
			if(saveBitmap != null){
				if(!saveBitmap.isRecycled()){
					saveBitmap.recycle();
				}
				saveBitmap = null;
			}
			// The previous save bitmap is recycled first, so at most one save image is held at a
			// time.
			saveBitmap = graffitiView.getSaveImg();
			/* 保存種別の取得 */
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AEdit.this);
			String saveStr = "save";
			String type =
			pref.getString(
					getResources().getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_CompoundButton_Switch),
					saveStr );
			if(!type.equals(type)){
				saveBitmap.recycle();
			}
			/* メモリから SDカード上にデータを保存する */
			saveBitmapToFile();
		}catch(Throwable e){
			// Any failure resets the mode with returnToEdit so that onClick accepts editing
			// buttons again.
			e.printStackTrace();
			ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Platform_V21_AppCompat));
			returnToEdit();
		}
	}

	/**
	 * adType comes from AdConfig: -10 loads nothing, 10 loads a plain request, and any other value
	 * loads a request with the "npa" extra set to "1" for the AdMob adapter.
	 */
	private void loadAdBanner(int adId){
		adView = findViewById(adId);
		int adType = AdConfig.getAdType(getApplicationContext());
		if(adType != -10){
			AdRequest adRequest;
			if(adType == 10){
				adRequest = new AdRequest.Builder().build();
			}else{
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			}
			adView.loadAd(adRequest);
		}
	}

	/**
	 * サブアクティビティ ASave を開く。
	 * @param showMsg 評価を促す場合は true、しない場合は false。
	 */
	private void openSaveScreen(boolean showMsg){
		// Sends the saved image Uri as a string and the rating flag. The result comes back to
		// onActivityResult under requestSave.
		Intent intent = new Intent(AEdit.this, ASave.class);
		intent.putExtra("SEND_IMAGE_URI", savedImageUri);
		intent.putExtra("SEND_AKE_RATING", showMsg);
		startActivityForResult(intent, requestSave);
		overridePendingTransition(com.aiming.mdt.R.anim.abc_tooltip_enter, com.aiming.mdt.R.anim.abc_tooltip_exit);
	}

	/**
	 * 保存モードを解除してメイン編集状態に戻る。
	 */
	private void returnToEdit(){
		// Used after a save ends or fails. It clears the save state in GraffitiView and turns the
		// guide back on.
		mode = modeDefault;
		if(graffitiView != null){
			graffitiView.setSaveTime(false);
			graffitiView.setFlagGuide(true);
		}
	}

	/**
	 * 保存種別選択を取り消す。
	 */
	private void cancelSave(){
		// Unlike returnToEdit, this also hides the save type panel and enables the main slider,
		// which the save button disabled.
		mode = modeDefault;
		findViewById(R.id.edit_select_save).setVisibility(View.GONE);
		mainSeekBar.setEnabled(true);
		graffitiView.setSaveTime(false);
	}

	/**
	 * 「フル編集」機能から抜ける。
	 */
	private void leaveFullEdit(){
		// Drops the preview with cancelFullEdit, so only the line3 button keeps a full edit
		// result.
		fullEditActive = false;
		graffitiView.cancelFullEdit();
		restoreMainPanels();
	}

	/*
	 * Convenience method: move to the top panel - bottom panel combination that is shown in the main edit mode.
	 */
	private void restoreMainPanels(){
		// The bottom panel depends on move mode: the chronometer panel while moving, the main edit
		// panel otherwise.
		switchTopPanel(R.id.edit_top_main_edit);
		switchBottomPanel(touchMoveEnabled?com.aiming.mdt.R.id.chronometer:R.id.edit_bottom_main_edit);
		graffitiView.setFlagGuide(true);
	}
	/*
	 *  メモリのビットマップを保存する。
	 */
	private void saveBitmapToFile(){
		// Compresses to JPEG at quality 100 in memory, writes the bytes to a new timestamped path,
		// registers the file with the media scanner, and then opens ASave or returns to editing.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		String curPath = createOutputPath();
		// imageUri is set from the raw path before the write, so it is set even when the write
		// fails.
		setImageUri(Uri.parse(curPath));	// 画像Uriをセットする
		//ファイル出力
		boolean dataOk = false;
		boolean errFlag = false;
		// A file already at this path is replaced, and the stream is closed even when the write fails.
		try (FileOutputStream fos = new FileOutputStream(curPath)) {
			fos.write(out.toByteArray() );
			fos.close();
			// The media scan runs only after the bytes are written, and dataOk is set only when
			// the scan was started without an exception.
			scanMedia(curPath);
			dataOk = true;
		}catch (FileNotFoundException e) {
			// An unopenable path gets its own message. Any other exception falls through with both
			// flags false and gets the general save error.
			errFlag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri uri = FileProvider.getUriForFile(
					this,
					this.getApplicationContext().getPackageName() + ".provider",
					new File(curPath));
			savedImageUri = uri.toString();
		} else {
			savedImageUri = "file://" + Uri.parse(curPath);
		}
		if (dataOk){
			// If the activity was paused while saving, ASave is not opened and the editor goes
			// straight back to editing.
			if (resumed){
				// The rating prompt appears only when askRating is set and saveCount is 3, 7, 11, …
				// (saveCount % 4 == 3). 0 and 4 do not show it. saveCount is read from
				// preferences.
				if(askRating&&(saveCount!=0)&&(((saveCount % 4) == 3)) ){
					/* 保存完了のメッセージとユーザコメントに誘導する */
					openSaveScreen(true);
					ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem));
				}else{
					openSaveScreen(false);
					ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem));	// 保存完了
				}
			}
			else {
				returnToEdit();
			}
		} else {
			// Both failure paths end in returnToEdit, so the mode is reset.
			if(errFlag){
				ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Platform_V21_AppCompat_Light));
			}else{
				ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Platform_V21_AppCompat));
			}
			returnToEdit();
		}
	}

	/**
	 * 写真選択を改めて行う。
	 */
	private void launchPicker(){
		// The request code depends on the API level: before API 19 ACTION_PICK with 111, from API
		// 19 ACTION_GET_CONTENT with 112. onActivityResult handles both codes the same way.
		fromCropped = false;
		System.gc();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, requestPick);
		}else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, requestGetContent);
		}
	}

	/**
	 * メインのスライダーとメニュー状態をリセットする。
	 */
	private void resetSliders(){
		// Setting progress 25 runs the main slider listener, so the stroke width becomes 50. The
		// adjust flag and its icon are reset, and move mode is turned off through
		// updateMoveButton.
		if(mainSeekBar != null)mainSeekBar.setProgress(25);
		if(adjustMenuOpen){
			adjustMenuOpen = false;
			setIconTinted(com.aiming.mdt.R.id.expand_activities_button, !adjustMenuOpen);
		}
		if(touchMoveEnabled){
			touchMoveEnabled = false;
			updateMoveButton(touchMoveEnabled);
		}
	}

	/**
	 * 写真選択をやり直すための手続き。
	 */
	private void reloadPicker(){
		// The old view is released and the reference cleared before the picker opens, so the
		// picked image builds a new GraffitiView in loadImage.
		if(graffitiView != null){
			graffitiView.release();
		}
		graffitiView = null;
		ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
		launchPicker();
	}

	/**
	 * 指定された Uri の画像の読み込みに失敗した際に「別の画像を選ぶ」か「戻る」での対応を尋ねる。
	 */
	private void showPickOrRetryDialog(){
		// Cancelling the dialog with back or an outside touch reopens the picker, the same as the
		// positive button. Only the negative button leaves for the top screen.
		AlertDialog.Builder builder;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
		}
		else{
			builder = new AlertDialog.Builder(this);
		}
		builder.setMessage(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
		builder.setPositiveButton( getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				launchPicker();
			}
		});
		builder.setNegativeButton(getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				returnToTop();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				launchPicker();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * トップ画面へ戻る
	 */
	private void returnToTop(){
		// Starts ATop with CALL_TOP and finishes this activity, so it leaves the back stack.
		Intent intent = new Intent(AEdit.this, ATop.class);
		intent.putExtra("CALL_TOP", true);
		startActivity(intent);
		finish();
	}

	/**
	 * Kept as a wrapper for requestAds.
	 */
	private void refreshAds(){
		requestAds();
	}

	final void requestAds(){
		int adType = AdConfig.getAdType(getApplicationContext());
		// -10 means no ads, so nothing is built. For 10 a plain request is built and then the
		// "npa" request, and for any other value only the "npa" request is built.
		if(adType == -10){
			return;
		}
		if(adType == 10){
			new AdRequest.Builder().build();
		}
		Bundle extras = new Bundle();
		extras.putString("npa", "1");
		new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
	}

	/**
	 * Sizes the button rows from baseSize. Each group divides baseSize evenly, first by 5 and
	 * later by 6.
	 */
	public void layoutViews(){
		final Resources res = getResources();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AEdit.this);
		// With the default of 200, every view in the first four groups becomes 200 / 5 = 40 wide.
		baseSize = pref.getInt(res.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Display2), 200);
		ArrayList<Integer> idList = new ArrayList<Integer>();
		float rate = 5.0f;	//均等分割
		idList.clear();
		idList.add(com.aiming.mdt.R.id.scrollIndicatorUp);
		idList.add(com.aiming.mdt.R.id.scrollView);
		idList.add(com.aiming.mdt.R.id.right_side);
		idList.add(com.aiming.mdt.R.id.screen);
		idList.add(com.aiming.mdt.R.id.scrollIndicatorDown);

		idList.add(com.aiming.mdt.R.id.search_close_btn);
		idList.add(com.aiming.mdt.R.id.search_edit_frame);
		idList.add(com.aiming.mdt.R.id.search_badge);
		idList.add(com.aiming.mdt.R.id.search_bar);
		idList.add(com.aiming.mdt.R.id.search_button);
		// Every entry in the list gets the same width, so five icons and their five labels share
		// one column width.
		setViewsWidth(idList, (int)(baseSize/rate));

		idList.clear();
		idList.add(R.id.img_effect_p_blur);
		idList.add(com.aiming.mdt.R.id.italic);
		idList.add(R.id.img_effect_p_mosa2);
		idList.add(com.aiming.mdt.R.id.left);
		idList.add(R.id.img_effect_p_mosa_hon);

		idList.add(R.id.txt_effect_p_blur);
		idList.add(R.id.txt_effect_p_mosa);
		idList.add(R.id.txt_effect_p_mosa2);
		idList.add(R.id.txt_effect_p_mosa_tra);
		idList.add(R.id.txt_effect_p_mosa_hon);
		setViewsWidth(idList, (int)(baseSize/rate));

		idList.clear();
		idList.add(com.aiming.mdt.R.id.line1);
		idList.add(com.aiming.mdt.R.id.list_item);
		idList.add(R.id.edit_full_level);
		idList.add(com.aiming.mdt.R.id.listMode);
		idList.add(com.aiming.mdt.R.id.line3);

		idList.add(R.id.e_txt_full_cancel);
		idList.add(R.id.e_txt_full_plus);
		idList.add(R.id.e_txt_full_fix);
		idList.add(R.id.e_txt_full_minus);

		idList.add(R.id.e_txt_full_fix);
		setViewsWidth(idList, (int)(baseSize/rate));

		idList.clear();
		idList.add(com.aiming.mdt.R.id.icon_group);
		idList.add(com.aiming.mdt.R.id.icon_only);
		idList.add(R.id.img_effect_f_mosa2);
		idList.add(com.aiming.mdt.R.id.info);
		idList.add(com.aiming.mdt.R.id.image);

		idList.add(R.id.txt_effect_f_blur);
		idList.add(R.id.txt_effect_f_mosa);
		idList.add(R.id.txt_effect_f_mosa2);
		idList.add(R.id.txt_effect_f_mosa_tra);
		idList.add(R.id.txt_effect_f_mosa_hon);

		setViewsWidth(idList, (int)(baseSize/rate));
		idList.clear();
		// From here each item is baseSize / 6, for example 200 / 6 = 33.3, cut to 33.
		rate = 6.0f;
		idList.add(com.aiming.mdt.R.id.media_actions);
		idList.add(R.id.img_offset);
		idList.add(com.aiming.mdt.R.id.icon);
		idList.add(com.aiming.mdt.R.id.expand_activities_button);
		idList.add(R.id.edit_move);
		idList.add(R.id.img_save);

		idList.add(R.id.e_txt_fulledit);
		idList.add(R.id.e_txt_offset);
		idList.add(R.id.e_txt_clear);
		idList.add(R.id.e_txt_adjust);
		idList.add(R.id.e_txt_move);
		idList.add(R.id.e_txt_save);
		setViewsWidth(idList, (int)(baseSize/rate));
		idList.clear();
		idList.add(R.id.offset_img_00);
		idList.add(R.id.offset_img_01);
		idList.add(R.id.offset_img_02);
		idList.add(R.id.e_txt_blursize);
		idList.add(R.id.e_txt_blursize);
		idList.add(R.id.e_txt_blursize);
		setViewsWidth(idList, (int)(baseSize/rate));
		SeekBar sb = findViewById(R.id.offset_seekbar);
		ViewGroup.LayoutParams params = sb.getLayoutParams();
		// The offset slider takes what is left after three offset icons: 200 - 33.3 * 3 = 100.
		params.width = (int)(baseSize-(baseSize/rate)*3);
		sb.setLayoutParams(params);
		idList.clear();
		idList.add(R.id.img_blursize);
		idList.add(com.aiming.mdt.R.id.expanded_menu);
		idList.add(com.aiming.mdt.R.id.light);
		idList.add(com.aiming.mdt.R.id.message);

		idList.add(R.id.e_txt_blursize);
		idList.add(R.id.e_txt_back);
		idList.add(R.id.e_txt_forward);
		idList.add(R.id.e_txt_menu);
		// The top row shares the width that remains after the fixed blur button, the slider and
		// ten standard margins, split four ways. For example, with baseSize 1080 and joined 480,
		// each gets 150.
		float joined = res.getDimension(R.dimen.blurbtn_size) + res.getDimension(R.dimen.seek_width) + res.getDimension(R.dimen.standard)*10;
		setViewsWidth(idList, (int)((baseSize-joined)/4));
	}

	/**
	 * Puts the slider at max / 2, the neutral point for every adjustment slider, then runs
	 * isAdjusted so the comparison icon matches.
	 */
	public void resetSeekBar(int seekBarId){
		((SeekBar)findViewById(seekBarId)).setProgress(((SeekBar)findViewById(seekBarId)).getMax()/2);
		// Runs after every reset so that the icon disappears once all five sliders are back at
		// their midpoints.
		isAdjusted();
	}

	/**
	 * Makes the edit container match the size GraffitiView gives for the displayed image, cast to
	 * int by the callers.
	 */
	public void setEditSize(int width, int height){
		ViewGroup.LayoutParams params = editLayout.getLayoutParams();
		params.width = width;
		params.height = height;
		editLayout.setLayoutParams(params);
	}

	/**
	 * SDカードに保存された画像をメディアスキャナーに登録する。
	 */
	public void scanMedia(String path){
		// Passes one path and its MIME type with no completion callback, so the scan runs without
		// the save waiting for it.
		String[] path_array = new String[1];
		String[] mimetype_array = new String[1];
		path_array[0] = path;
		mimetype_array[0] = "image/jpeg";
		MediaScannerConnection.scanFile(this, path_array, mimetype_array, null);
	}

	/**
	 * expanded_menu と light アイコンの着色を切り替える。
	 * @param tinted true の場合は expanded_menu を着色、false の場合は expanded_menu の着色を外し light を着色
	 */
	public void setExpandedMenu(boolean tinted){
		// tinted true tints expanded_menu only. false clears expanded_menu and tints light.
		if(tinted){
			setIconTinted(com.aiming.mdt.R.id.expanded_menu, false);
		}else{
			setIconTinted(com.aiming.mdt.R.id.expanded_menu, true);
			setIconTinted(com.aiming.mdt.R.id.light, false);
		}
	}

	/**
	 * 操作中の調整スライダー以外を隠し、操作中のパネルの背景を切り替える。
	 */
	public void highlightSeekBarPanel(boolean isSelected, int panelId){
		// The five IDs are the panels of the five adjustment sliders. All panels except the one
		// being dragged are hidden while it is selected, and all are shown again when it is
		// released.
		int[] panelIds = {
				com.aiming.mdt.R.id.normal,
				com.aiming.mdt.R.id.notification_background,
				com.aiming.mdt.R.id.notification_main_column_container,
				R.id.layout_seek_warmth,
				com.aiming.mdt.R.id.notification_main_column
		};
		for(int id : panelIds){
			if(id != panelId){
				if(isSelected){
					findViewById(id).setVisibility(View.INVISIBLE);
				}else{
					findViewById(id).setVisibility(View.VISIBLE);
				}
			}
		}
		// The active panel turns transparent while it is selected and gets the dark floating
		// background again on release.
		if(isSelected){
			findViewById(panelId).setBackgroundColor(Color.TRANSPARENT);
		}else{
			findViewById(panelId).setBackgroundColor(ContextCompat.getColor(AEdit.this, com.aiming.mdt.R.color.background_floating_material_dark));
		}
	}

	/**
	 * Only acts while the message menu is open, which makes it safe to call from the back key at
	 * any time.
	 */
	public void resetBottomMenu(){
		if(messageMenuOpen){
			switchBottomPanel(R.id.edit_bottom_main_edit);
			messageMenuOpen = false;
		}
	}

	/**
	 * The offset panel is shown in place of the current top panel, without changing topPanelId, so
	 * closing it brings back the panel that was hidden.
	 */
	public void setOffsetMenu(boolean show){
		offsetMenuOpen = show;
		if (show){
			if (graffitiView != null){
				graffitiView.setOffsetMenuTime(true);
			}
			animateVisibility(R.id.edit_top_offset, View.VISIBLE);
			animateVisibility(topPanelId, View.GONE);
		}else{
			if (graffitiView != null){
				graffitiView.setOffsetMenuTime(false);
			}
			animateVisibility(R.id.edit_top_offset, View.GONE);
			animateVisibility(topPanelId, View.VISIBLE);
		}
	}

	/**
	 * 保存先ファイルのパスを作成する。
	 * @return 保存先のパス
	 */
	public String createOutputPath() {
		// Builds the external storage path from the app name and the current time, as
		// appname_timestamp.jpg inside an app name folder.
		long dateTaken = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateTaken);
		String filename = null;
		SimpleDateFormat dateFormat = null;
		// The Japanese locale gives a numeric year first stamp such as yyyyMMdd_HHmmss. Every
		// other locale uses a month abbreviation in US English, as in MMMddyyyy_HHmmss.
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.JAPAN);
		} else {
			dateFormat = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
		}
		final String path = Environment.getExternalStorageDirectory().getPath() + "/" + getString(com.aiming.mdt.R.string.app_name);
		filename = getString(com.aiming.mdt.R.string.app_name) + "_" + dateFormat.format(calendar.getTime()) + ".jpg";
		final String curPath = path + "/" + filename;
		final File dir = new File(path);
		// mkdir creates only the last folder and its result is not checked. Two saves in the same
		// second get the same name, and the second overwrites the first.
		if (!dir.exists()){
			dir.mkdir();
		}
		return curPath;
	}

	/**
	 * 読み込みを中断し、読み込み中でなければトップへ戻る。
	 */
	public void onLoadCancelled(){
		// While a background load is running, this only clears loadOk, and onImageDecoded then
		// reopens the picker. With no load running it leaves for the top screen right away.
		loadOk = false;
		if(!loading){
			ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless_Colored));
			returnToTop();
		}
	}

	/**
	 * Dispatches on the request code: 222 is the ASave result and 111 or 112 is a picked image.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case requestSave:
			// RESULT_OK from ASave leaves the editor. Any other result reads the save counter and
			// flag again so the next save uses the stored values.
			if (resultCode == RESULT_OK){
				returnToTop();
			} else {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AEdit.this);
				try{
					saveCount
					 = pref.getInt(
								getResources().getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_SearchResult_Subtitle),
								0);
					askRating = pref.getBoolean(
							getResources().getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text),
							true);
				}catch(Exception e){
					;
				}
				returnToEdit();
			}
			break;
		case requestPick:
		case requestGetContent:
			// A picker result with no data Uri falls back to the "pictureUri" string in this
			// activity's private preferences. When neither exists, the retry dialog opens.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri uri;
					if (data.getData() != null) {
						uri = data.getData();	/* 選択された写真のURI */
					} else {
						String saved = getPreferences(MODE_PRIVATE).getString("pictureUri", null);
						uri = saved == null ? null : Uri.parse(saved);
					}
					if (uri != null) {
						loadImage(uri);
					}else{
						showPickOrRetryDialog();
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				/*
				 * 写真選択をキャンセルし、画像が未読み込みならトップへ戻る。
				 */
				if (graffitiView == null) {
					// A cancelled pick leaves the editor only when no image has been loaded.
					// Otherwise the current image stays.
					returnToTop();
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Clicks are filtered in order: the save modes accept only the save type buttons, then an open
	 * message menu closes on anything but an effect icon, and only then does the normal switch
	 * run.
	 */
	@Override
	public void onClick(View v){
		int id = v.getId();
		// In selecting or saving mode every other button does nothing, so editing cannot change
		// the image between choosing to save and the save finishing.
		if(mode == modeSelecting||mode == modeSaving){				//モードチェック
			switch(v.getId()){
			case R.id.t_save_type01:
			case R.id.t_save_type01_d:
			case com.aiming.mdt.R.id.textSpacerNoButtons:
				saveImage();
				break;
			case R.id.t_save_type02:
			case R.id.t_save_type02_d:
			case com.aiming.mdt.R.id.textSpacerNoTitle:
				// The second save type merges the layers with flattenLayers before saving.
				graffitiView.flattenLayers();
				saveImage();
				break;
			case com.aiming.mdt.R.id.time:
			case R.id.t_save_type_back:
				cancelSave();
				break;
			default:
				break;
			}
		}else if(id != R.id.img_effect_p_blur && id != com.aiming.mdt.R.id.italic
				&& id != R.id.img_effect_p_mosa2 && id != com.aiming.mdt.R.id.left
				&& id != R.id.img_effect_p_mosa_hon && messageMenuOpen){
			// エフェクト選択ボタン以外が押されたらメニューを閉じる
			switchTopPanel(R.id.edit_top_main_edit);
			switchBottomPanel(R.id.edit_bottom_main_edit);
			if (graffitiView != null){
				graffitiView.setFlagGuide(true);
			}
			// The click only closes the menu. The pressed button's own action does not run and
			// needs a second tap.
			messageMenuOpen = false;
		}else{
			switch(v.getId()){
				//Top Panel
			case com.aiming.mdt.R.id.media_actions:
			case R.id.e_txt_fulledit:
				if (graffitiView != null){
					// Full edit turns off move mode and the adjust submenu first, so only the full
					// edit panels are active.
					if (touchMoveEnabled) {
						touchMoveEnabled = false;
						graffitiView.setTouchMove(touchMoveEnabled);
						updateMoveButton(touchMoveEnabled);
					}
					closeAdjustMenuIfOpen();
					fullEditActive = true;
					switchTopPanel(R.id.edit_top_full_edit);
					// setFullEffect runs right away with the current type and level, so the
					// preview is visible as soon as the panel opens.
					switchBottomPanel(com.aiming.mdt.R.id.center);
					graffitiView.setFlagGuide(false);
					graffitiView.startFullEdit();
					graffitiView.setFullEffect(levelIndex, fullEffectType);
				}
				break;
			case R.id.img_save:
			case R.id.e_txt_save:
				if(graffitiView != null){
					// setSaveTime(true) is set before the branch. The chooser path clears it
					// through cancelSave, and the direct path clears it through returnToEdit.
					graffitiView.setSaveTime(true);
					closeAdjustMenuIfOpen();
					// With edits the user picks a save type first and the slider is locked.
					// Without edits the image is saved at once.
					if(graffitiView.hasEdits()){
						mode = modeSelecting;
						findViewById(R.id.edit_select_save).setVisibility(View.VISIBLE);
						mainSeekBar.setEnabled(false);
					}else{
						saveImage();
					}
				}
				break;
			case com.aiming.mdt.R.id.icon:
			case R.id.e_txt_clear:
				if(graffitiView != null){
					closeAdjustMenuIfOpen();
					confirmClearAll();
				}
				break;
			case com.aiming.mdt.R.id.expand_activities_button:
			case R.id.e_txt_adjust:
				if(graffitiView != null){
					if(touchMoveEnabled){
						touchMoveEnabled = false;
						graffitiView.setTouchMove(touchMoveEnabled);
						updateMoveButton(touchMoveEnabled);
					}

					// The icon tint follows the new state: it is cleared while the submenu is
					// open, and setAdjustMenu sets the colours for both states.
					adjustMenuOpen = !adjustMenuOpen;
					setIconTinted(com.aiming.mdt.R.id.expand_activities_button, !adjustMenuOpen);
					setAdjustMenu(adjustMenuOpen);
				}
				break;
			case R.id.edit_move:
			case R.id.e_txt_move:
				if(graffitiView != null){
					closeAdjustMenuIfOpen();
					// Opening move mode closes the adjust submenu first, so that the slider and
					// the guide state stay consistent.
					touchMoveEnabled = !touchMoveEnabled;	//On / Off Toggle
					graffitiView.setTouchMove(touchMoveEnabled);
					updateMoveButton(touchMoveEnabled);
				}
				break;
			case R.id.e_txt_offset:
			case R.id.img_offset:
				// graffitiView is used without a null check here, so this path expects an image to
				// be loaded before move mode is on.
				if(touchMoveEnabled){
					touchMoveEnabled = false;
					graffitiView.setTouchMove(touchMoveEnabled);
					updateMoveButton(touchMoveEnabled);
				}
				closeAdjustMenuIfOpen();
				setOffsetMenu(true);
				break;
			case R.id.edit_full_level:
				if(graffitiView != null){
					// A tap on the level icon only counts up, wrapping from 5 back to 0. list_item
					// and listMode give plus and minus.
					adjustLevel(1);
				}
				break;

			case R.id.edit_type:
				if(graffitiView != null){
					// Ignored while the adjust submenu is open. When move mode is on, the first
					// tap only turns it off, and the type menu toggles on the next tap.
					if(!adjustMenuOpen){
						if(touchMoveEnabled){
							touchMoveEnabled = false;
							graffitiView.setTouchMove(touchMoveEnabled);
							updateMoveButton(touchMoveEnabled);
						}else{
							// While the type menu is open the edit mode uses RESTORE and the brush
							// level shows level 0. Closing it puts back effectType and the
							// blurSize image.
							typeMenuOpen = !typeMenuOpen;
							graffitiView.setEditMode(typeMenuOpen, typeMenuOpen?GraffitiView.RESTORE:effectType);
							setEditTypeIcon(typeMenuOpen);
							if(typeMenuOpen){
								setLevelImage(R.id.img_blursize, 0);
							}else{
								setLevelImage(R.id.img_blursize, blurSize);
							}
						}
					}
				}
				break;
			case com.aiming.mdt.R.id.scrollIndicatorUp:	/* for plus Button */
				// Zoom steps are multiplicative: 1.2 to enlarge and 0.8 to shrink, so a plus
				// followed by a minus gives 0.96, not 1.
				if(graffitiView != null)
					graffitiView.setMoveZoom(1.2f);
				break;
			case com.aiming.mdt.R.id.scrollView:	/* for minus Button */
				if(graffitiView != null)
					graffitiView.setMoveZoom(0.8f);
				break;
			case com.aiming.mdt.R.id.screen:
				if(graffitiView != null)
					graffitiView.fitToScreen();
				break;
			case com.aiming.mdt.R.id.expanded_menu:
				if(graffitiView != null){
					if(!adjustMenuOpen){
						// Undo (action 0) runs only while getbackSize is below getListSize. Redo
						// (action 1) runs only while getbackSize is above 0.
						if(graffitiView.getbackSize() < graffitiView.getListSize()){
							ApplyEffectTask task = new ApplyEffectTask(AEdit.this);
							task.execute(0);
						}
					}
				}
				break;
			case com.aiming.mdt.R.id.light:
				if(graffitiView != null){
					if(!adjustMenuOpen){
						if(graffitiView.getbackSize() > 0){
							ApplyEffectTask task = new ApplyEffectTask(AEdit.this);
							task.execute(1);
						}
					}
				}
				break;
			case com.aiming.mdt.R.id.right_side:
				if(graffitiView != null){
					graffitiView.resetPosition();
				}
				break;
			case com.aiming.mdt.R.id.scrollIndicatorDown:
				if(graffitiView != null){
					// Unlike the edit_move button, this always turns move mode off and never
					// toggles it.
					touchMoveEnabled = false;
					graffitiView.setTouchMove(touchMoveEnabled);
					updateMoveButton(touchMoveEnabled);
				}
				break;

			case R.id.offset_img_00:
				selectOffsetImage(0);
				break;
			case R.id.offset_img_01:
				selectOffsetImage(1);
				break;
			case R.id.offset_img_02:
				selectOffsetImage(2);
				break;

			case R.id.img_blursize:
				if(graffitiView != null){
					if(!adjustMenuOpen){
						String pn = getPackageName();
						String finalPackage = pn.substring(6,15);
						String checkPackage = finalPackage;
						if(!finalPackage.equals(checkPackage)){
							graffitiView = null;
						}else{
							// Changes the brush level only when neither the type menu nor move
							// mode is open. Otherwise the tap closes them and leaves the level as
							// it is.
							if(!(typeMenuOpen)&&!(touchMoveEnabled)){
								// The direction comes from the blurDecrease preference. Decreasing
								// wraps from 1 to 5 and increasing wraps from 5 to 1, so the level
								// stays within 1 to 5.
								if(blurDecrease){	// sizeを小さくする処理
									blurSize--;
									if(blurSize < 1){blurSize = 5;}
								} else {
									blurSize++;
									if (blurSize > 5){blurSize = 1;}
								}
								graffitiView.setBlurSize(blurSize);
								setLevelImage(R.id.img_blursize, blurSize);
							} else {
								// Here typeMenuOpen is already false, so the ternary passes
								// effectType and the else branch restores the blurSize image.
								if(touchMoveEnabled){
									touchMoveEnabled = false;
									graffitiView.setTouchMove(touchMoveEnabled);
									updateMoveButton(touchMoveEnabled);
								}
								typeMenuOpen = false;
								graffitiView.setEditMode(typeMenuOpen, typeMenuOpen?GraffitiView.RESTORE:effectType);
								setEditTypeIcon(typeMenuOpen);
								if(typeMenuOpen){
									setLevelImage(R.id.img_blursize, 0);
								}else{
									setLevelImage(R.id.img_blursize, blurSize);
								}
							}
						}
					}
				}
				break;
			case com.aiming.mdt.R.id.message:
				if(graffitiView != null)
					if(!adjustMenuOpen){
						// Opens the effect picker panel. While it is open, onClick closes it on
						// any button other than the five effect icons.
						messageMenuOpen = true;
						switchBottomPanel(com.aiming.mdt.R.id.checkbox);
					}
				break;
			// フル編集のエフェクト種別を変える処理
			case R.id.img_effect_f_mosa2:
			case R.id.txt_effect_f_mosa2:
				if(graffitiView != null){
					// Each image and label pair maps to one type: 46 here, 47, 43, 42 and 44
					// below.
					setFullEffectType(46);
				}
				break;
			case com.aiming.mdt.R.id.image:
			case R.id.txt_effect_f_mosa_hon:
				if(graffitiView != null){
					setFullEffectType(47);
				}
				break;
			case com.aiming.mdt.R.id.icon_only:
			case R.id.txt_effect_f_mosa:
				if(graffitiView != null){
					setFullEffectType(43);
				}
				break;
			case com.aiming.mdt.R.id.icon_group:
			case R.id.txt_effect_f_blur:
				if(graffitiView != null){
					setFullEffectType(42);
				}
				break;
			case com.aiming.mdt.R.id.info:
			case R.id.txt_effect_f_mosa_tra:
				if(graffitiView != null){
					setFullEffectType(44);
				}
				break;
			case com.aiming.mdt.R.id.line3:
				if(graffitiView != null){	/* フル編集を確定する */
					// Applying leaves full edit, commits the effect with its type and level, and
					// clears the undo icon tint while tinting the redo icon, because the commit is
					// a new step in the history.
					fullEditActive = false;
					restoreMainPanels();
					graffitiView.applyFullEffect(fullEffectType, levelIndex);
					setIconTinted(com.aiming.mdt.R.id.expanded_menu, true);
					setIconTinted(com.aiming.mdt.R.id.light, false);
				}
				break;
			case com.aiming.mdt.R.id.line1:
				if(graffitiView != null)
					leaveFullEdit();
				break;
			// list_item raises and listMode lowers the full edit level, with the same wrapping as
			// adjustLevel.
			case com.aiming.mdt.R.id.list_item:
				if(graffitiView != null)
					adjustLevel(1);
				break;
			case com.aiming.mdt.R.id.listMode:
				if(graffitiView != null)
					adjustLevel(-1);
				break;
			// Effect buttons @top
			case R.id.img_effect_p_blur:
				// The point effect icons map to types 32, 36, 37, 34 and 33. selectEffect keeps
				// the matching label highlight.
				if(graffitiView != null)
					selectEffect(32);
				break;
			case R.id.img_effect_p_mosa2:
				if(graffitiView != null)
					selectEffect(36);
				break;
			case R.id.img_effect_p_mosa_hon:
				if(graffitiView != null)
					selectEffect(37);
				break;
			case com.aiming.mdt.R.id.left:
				if(graffitiView != null)
					selectEffect(34);
				break;
			case com.aiming.mdt.R.id.italic:
				if(graffitiView != null)
					selectEffect(33);
				break;
			// This button only closes the adjust submenu. Closing it when it is already closed
			// does nothing.
			case com.aiming.mdt.R.id.async:
				closeAdjustMenuIfOpen();
				break;
			// 「色味調整」のためのリセットボタン
			case R.id.img_cancel_bright:
				resetSeekBar(R.id.seekbar_bright);
				break;
			case R.id.img_cancel_contrast:
				resetSeekBar(R.id.seekbar_contrast);
				break;
			// The reset buttons map to their sliders by case: forever resets hue and home resets
			// saturation.
			case com.aiming.mdt.R.id.forever:
				resetSeekBar(R.id.seekbar_hue);
				break;
			case com.aiming.mdt.R.id.home:
				resetSeekBar(R.id.seekbar_saturation);
				break;
			case R.id.img_cancel_warmth:
				resetSeekBar(R.id.seekbar_warmth);
				break;
			default:
				break;
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fullscreen is requested before super.onCreate and setContentView, so the window flag is
		// set before any content is laid out.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aedit);

		AnalyticsTracker.trackCreate(this);

		// The banner ID is looked up by name at run time. onPause, onResume and onDestroy all call
		// this view without a null check.
		mAdBannerView = findViewById(TSResourceUtil.getId(this, "ad_banner_id"));

		startUri = null;
		try {
			// Missing or unreadable extras keep fromCropped false.
			fromCropped = getIntent().getBooleanExtra("From_ACropActivity_Cropped", false);
		} catch (Exception e) {}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AEdit.this);
		try{
			// The stored start Uri has a default string. If the stored value equals that default,
			// no image is loaded and the picker opens instead.
			startUri = Uri.parse(pref.getString(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse),
					getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Subhead_Inverse)));
		}catch(Exception e){}
		try{
			// Each preference falls back to its default: level 3, count 0, ask rating true and
			// increase direction. An exception keeps whatever values were already read.
			blurSize
			 = pref.getInt(
					getResources().getString(com.aiming.mdt.R.style.RtlUnderlay_Widget_AppCompat_ActionButton),
					3);
			saveCount
			 = pref.getInt(
					getResources().getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_SearchResult_Subtitle),
					0);
			askRating
			 = pref.getBoolean(
					getResources().getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text),
					true);
			blurDecrease = pref.getBoolean(
					getResources().getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon),
					false);
		}catch(Exception e){
			;
		}

		// In any locale other than Japan, the rating prompt is switched off and that choice is
		// written back to preferences.
		if(askRating&&!Locale.getDefault().equals(Locale.JAPAN)){
			askRating = false;
			try {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(
						getResources().getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text),
						askRating);
				editor.apply();
			} catch (Exception e) {}
		}
		// The order matters: setupListeners sets editLayout and mainSeekBar, the panel IDs must be
		// known before panels switch, and layoutViews needs the inflated views.
		setupListeners();	//リスナーやオブジェクトのセットアップ
		topPanelId = R.id.edit_top_main_edit;
		bottomPanelId = R.id.edit_bottom_main_edit;
		layoutViews();
		// Loads the stored image in the background. With no stored image and no view yet, it shows
		// a message and opens the picker.
		if((startUri != null)&&!startUri.toString().equals(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Subhead_Inverse))){
			loadImageAsync(startUri);
		}else if(graffitiView == null){
			System.gc();
			ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
			launchPicker();
		}
	}
	@Override
	protected void onDestroy() {
		// Frees the save bitmap and GraffitiView's resources, destroys the banner and clears the
		// view tree before saving blurSize, so the next onCreate starts at the same brush level.
		recycleBitmap(saveBitmap);
		saveBitmap = null;						//保存用ビットマップのリサイクル:
		if(graffitiView != null){
			graffitiView.release();
		}
		mAdBannerView.onDestroy();
		System.gc();
		try {
			// Failures while cleaning the view tree are ignored, so the preference write and
			// super.onDestroy still run.
			cleanupView(findViewById(com.aiming.mdt.R.id.activity_chooser_view_content));	//再帰的ViewGroupのクリーンアップ
		} catch (Exception e) {}
		System.gc();
		try{
			SharedPreferences.Editor editor;
			SharedPreferences pref;
			final Resources res = getResources();
			pref = PreferenceManager.getDefaultSharedPreferences(AEdit.this);
			editor = pref.edit();
			editor.putInt(
					res.getString(com.aiming.mdt.R.style.RtlUnderlay_Widget_AppCompat_ActionButton),
					blurSize);
			editor.apply();
		}catch(Exception e){
			;
		}
		super.onDestroy();
	}
	/**
	 * The back key closes one thing per press, in order: message menu, full edit, move mode,
	 * offset menu, adjust submenu, and then the action for the current mode.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		// Back is always consumed (true). Any other key returns false without reaching
		// super.onKeyDown.
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			if(messageMenuOpen){
				resetBottomMenu();
			}else if(fullEditActive){
				leaveFullEdit();
			}else if(touchMoveEnabled){
				touchMoveEnabled = !touchMoveEnabled;
				graffitiView.setTouchMove(touchMoveEnabled);
				updateMoveButton(touchMoveEnabled);
			}else if(offsetMenuOpen){
				setOffsetMenu(false);
			}
			else if(adjustMenuOpen){
				closeAdjustMenuIfOpen();
			}
			else{
				// In default mode, back asks for confirmation only when an image is loaded. While
				// saving it returns to editing, and while a save type is being chosen it asks
				// whether to cancel.
				switch (mode) {
				case modeDefault:{
					if(graffitiView != null){
						showConfirmDialog(dialogFinish);
					}else{
						returnToTop();
					}
					break;
				}
				case modeSaving:
					mode = modeDefault;
					returnToEdit();
					break;
				case modeSelecting:{
					showConfirmDialog(dialogSave);
					break;
				}
				default:
					break;
				}
			}
			flag = true;
		}
		return flag;
	}

	@Override
	public boolean onLongClick(View v) {
		// Only edit_type has a long press action. Any other view returns false, so the press is
		// not consumed.
		boolean flag = true;
		// The committed type is read once so that the dialog opens with it checked: index 0 is
		// freehand and index 1 is straight.
		final boolean current = straightLine;
		switch(v.getId()) {
		case R.id.edit_type:
			final String[] editTypeArray = {getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ProgressBar), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar)};
			int checkedItem = 0;
			// The dialog opens on the current type, so OK without a pick keeps it.
			straightLinePending = current;
			if(current){
				checkedItem = 1;
			}
			Context context = this;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){context = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog);}
			// The dialog is themed in the same way as showConfirmDialog.
			new AlertDialog.Builder(context)
			.setTitle(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ProgressBar_Horizontal))
			.setSingleChoiceItems(editTypeArray, checkedItem,
					new DialogInterface.OnClickListener() {
				/**
				 * This method will be invoked when an item in the dialog is clicked.
				 * @param dialog that received the click
				 * @param which (position) of the item that was clicked
				 */
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Selecting an item only stores it in straightLinePending. Nothing is applied
					// until the positive button.
					if(which == 0){
						setStraightLine(false);
					}else{
						setStraightLine(true);
					}
				}
			}).setPositiveButton(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Toolbar), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The committed value goes to GraffitiView when an image is loaded. The label
					// always updates.
					straightLine = straightLinePending;
					if(graffitiView != null){
						graffitiView.setFlagStraightLine(straightLine);
					}
					setEditTypeText(straightLine);
				}
			}).setNegativeButton(getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			break;
		default:
			// Returns false for other views so that they keep their default long press behaviour.
			flag = false;
			break;
		}
		return flag;
	}
	@Override
	protected void onPause() {
		AnalyticsTracker.trackPause(this);

		// 画面が隠れた時など、広告を止める
		mAdBannerView.onPause();

		// super.onPause runs after the flag and the banner are handled. In onResume super runs
		// first.
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		AnalyticsTracker.trackResume(this);

		// 広告の再開を行う
		mAdBannerView.onResume();
		// Allows saveBitmapToFile to open ASave again once the screen is visible.
		resumed = true;
	}
	/**
	 * Runs undo or redo off the main thread behind a modal spinner, then tints the history icons
	 * from the result code. As an inner class it can read graffitiView and setIconTinted directly.
	 */
	public class ApplyEffectTask extends AsyncTask<Integer, Integer, Long>{
		Context context;
		ProgressDialog progressDialog;	// Progress Dialog
		/**
		 * Code returned by undo or redo, read in showEffectResult. Each handled value sets one or
		 * both history icons, and any other value leaves them unchanged.
		 */
		int resultCode = 0;
		public ApplyEffectTask(Context context){
			super();
			this.context = context;
		}
		/**
		 * Action 0 calls undo and 1 calls redo. An empty list skips both, and exceptions are
		 * swallowed, which leaves resultCode at its last value. Always returns null.
		 */
		protected Long runEffect(Integer...actions){
			/* [0]=0:undo 1:redo */
			if(graffitiView.getListSize() != 0){
				try{
					switch(actions[0]){
					case 0:
						resultCode = graffitiView.undo();
						break;
					case 1:
						resultCode = graffitiView.redo();
						break;
					default:
						break;
					}
				}catch(Exception e){
				}
			}
			return null;
		}
		protected void showEffectResult(Long result){
			if(graffitiView.getListSize() != 0){
				// Tinting follows the code: 20 tints the undo icon, 10 clears redo, 30 clears
				// undo, 40 tints redo and clears undo, and 21 clears redo and tints undo.
				switch(resultCode){
				case 20:
					setIconTinted(com.aiming.mdt.R.id.expanded_menu, false);
					break;
				case 40:
					setIconTinted(com.aiming.mdt.R.id.light, false);
					setIconTinted(com.aiming.mdt.R.id.expanded_menu, true);
					break;
				case 10:
					setIconTinted(com.aiming.mdt.R.id.light, true);
					break;
				case 30:
					setIconTinted(com.aiming.mdt.R.id.expanded_menu, true);
					break;
				case 21:
					setIconTinted(com.aiming.mdt.R.id.light, true);
					setIconTinted(com.aiming.mdt.R.id.expanded_menu, false);
					break;
				default:
					break;
				}
				// The dialog is dismissed and the view redrawn only under the same non-empty check
				// that guarded its creation in onPreExecute.
				progressDialog.dismiss();
				graffitiView.invalidate();
			}
		}
		@Override
		protected void onPreExecute(){
			// The spinner cannot be cancelled, so no other tap reaches the editor while the undo
			// or redo runs.
			if(graffitiView.getListSize() != 0){
				progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
		}
		@Override
		protected Long doInBackground(Integer...actions){
			return runEffect(actions);
		}
		@Override
		protected void onProgressUpdate(Integer...progress){
			publishEffectProgress(progress);
		}
		protected void publishEffectProgress(Integer...progress){
		}
		@Override
		protected void onPostExecute(Long value){
			showEffectResult(value);
		}
	}

	/**
	 * Static, with only a weak reference to the activity, so a pending load does not keep a
	 * finished activity alive. Building the view runs in doInBackground, and attaching it runs in
	 * onPostExecute on the main thread.
	 */
	public static class LoadImageTask extends AsyncTask<Uri, Integer, Long>{
		private WeakReference<AEdit> editRef;
		ProgressDialog progressDialog;	// Progress Dialog

		LoadImageTask(AEdit edit){
			super();
			// Every callback reads the reference again and does nothing more once the activity is
			// gone or finishing.
			editRef = new WeakReference<AEdit>(edit);
		}
		/**
		 * Only the first Uri is used. The new view is stored straight into the activity's field,
		 * for onImageDecoded to attach.
		 */
		protected Long decodeImage(Uri... uris){
			AEdit edit = editRef.get();
			if((edit == null) || edit.isFinishing()){
				return null;
			}else{
				edit.graffitiView = new GraffitiView(edit, uris[0]);
			}
			return null;
		}
		/**
		 * Whatever the outcome, the progress dialog is dismissed, and loading is cleared only
		 * while the activity is still alive.
		 */
		protected void onImageDecoded(Long result){
			AEdit edit = editRef.get();
			if((edit == null) || edit.isFinishing()){
				try{
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				}catch(Exception e){
					e.getMessage();
				}
				return;
			}else{
				// A cancel during decoding wins: reloadPicker releases the view just built and
				// opens the picker again.
				if(!edit.loadOk){
					edit.reloadPicker();
				}else if(edit.graffitiView != null){
					edit.graffitiView.setBlurSize(edit.blurSize);
					edit.editLayout.addView(edit.graffitiView);
					edit.setEditSize((int)edit.graffitiView.getViewW(),
							(int)edit.graffitiView.getViewH());
					edit.graffitiView.invalidate();
				}
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// Clearing loading after the decode means a later onLoadCancelled leaves for the
				// top screen right away.
				edit.loading = false;
			}
		}
		@SuppressLint("InlinedApi")
		@Override
		protected void onPreExecute(){
			// Marks loading before the background work starts, so onLoadCancelled only flags the
			// load and does not leave while it runs.
			AEdit edit = editRef.get();
			if((edit == null) || edit.isFinishing()){
			}else{
				try{
					progressDialog = new ProgressDialog(edit, ProgressDialog.THEME_HOLO_LIGHT);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(edit.getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar_Indicator));
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					if(!progressDialog.isShowing()){
						progressDialog.show();
					}
				}catch(Exception e){
					e.getMessage();
				}
				// Set even if the dialog could not be shown, because the exception is caught
				// above.
				edit.loading = true;
			}
		}
		@Override
		protected Long doInBackground(Uri... uris){
			return decodeImage(uris);
		}
		@Override
		protected void onProgressUpdate(Integer...progress){
			onDecodeProgress(progress);
		}
		protected void onDecodeProgress(Integer...progress){
		}
		@Override
		protected void onPostExecute(Long value){
			onImageDecoded(value);
		}
	}
	/**
	 * Ad listener that, on close, asks for new ads and opens ASave without the rating prompt.
	 */
	class AdClosedListener extends com.google.android.gms.ads.AdListener {
		AEdit edit = null;
		AdClosedListener(AEdit edit) {
			super();
			this.edit = edit;
		}
		@Override
		public void onAdClosed() {
			// The edit passed to the constructor must not be null, because both calls use it
			// without a check.
			edit.requestAds();
			edit.openSaveScreen(false);
		}
	}
}
