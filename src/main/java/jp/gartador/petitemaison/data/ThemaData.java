// Filled from BASE_REQUEST (BaseData: theme / button names) and APPS_REQUEST (AppData: theme_id, button_id2).
package jp.gartador.petitemaison.data;

import android.util.Log;

import jp.gartador.petitemaison.R;

/**
 * TOP画面のテーマクラス
 * テーマ名ごとのプリセットを持ち、set_thema で選んだ値を各フィールドに入れる。
 * テーマ名: default（不明な名前も同じ）, wood, full, clear, color
 */
public class ThemaData {
	private String TAG = "ThemaData";

	//ボタン背景の種類
	public enum TOP_BTN_BG_PATTERN {
		USE_IMG_BORDER,			// 枠線＋画像
		USE_IMG,				// 画像
		CLEAR_COLOR,			// 透明
		USE_COLOR,				// 枠線に色
		USE_COLOR_NO_BORDER,	// 色のみ
		USE_COLOR_NO_SHADOW		// 影のない色枠
	}

	//ボタン配置の種類
	public enum TOP_BTN_FRAME_PATTERN {
		NORMAL,					// 背景サイズ指定
		FULL_WIDTH,				// 全幅
		COLOR_WIDTH				// 色付き幅広
	}

	//背景
	public int APP_COLOR;
	/**
	 * 0 unless a preset sets a drawable id; only wood does.
	 */
	public int APP_BG;
	/**
	 * 0 unless a preset sets a drawable id; only clear does.
	 */
	public int APP_PATTERN;
	//トップ画像
	public int PAGE_CONTROL_COLOR;
	public int PAGE_NON_ACTIVE_CONTROL_COLOR;
	public int PAGE_IMAGE_TEXT_COLOR;
	public boolean TOP_IMG_SHADOW;
	public int TOP_SHADOW;
	//ボタン
	public TOP_BTN_BG_PATTERN BTN_BG_PATTERN;
	public TOP_BTN_FRAME_PATTERN BTN_FRAME_PATTERN;
	public int BTN_BG;
	/**
	 * Set to 0.62f by set_preset, and no theme branch changes it.
	 */
	public float BTN_BG_FRAME;
	public int BTN_TOP_LEFT_BG;
	public int BTN_TOP_RIGHT_BG;
	public int BTN_BOTTOM_LEFT_BG;
	public int BTN_BOTTOM_CENTER_BG;
	public int BTN_BOTTOM_RIGHT_BG;
	public int BTN_TOP_LEFT_COLOR;
	public int BTN_TOP_RIGHT_COLOR;
	public int BTN_BOTTOM_LEFT_COLOR;
	public int BTN_BOTTOM_CENTER_COLOR;
	public int BTN_BOTTOM_RIGHT_COLOR;
	public int BTN_BORDER_COLOR;
	public float BTN_FRAME_RADIUS;
	public float BTN_FRAME_WIDTH;
	public int BTN_TOP_LEFT_IMG;
	public int BTN_TOP_RIGHT_IMG;
	public int BTN_BOTTOM_LEFT_IMG;
	public int BTN_BOTTOM_CENTER_IMG;
	public int BTN_BOTTOM_RIGHT_IMG;
	public String BTN_TOP_LEFT_TXT;
	public String BTN_TOP_RIGHT_TXT;
	public String BTN_BOTTOM_LEFT_TXT;
	public String BTN_BOTTOM_CENTER_TXT;
	public String BTN_BOTTOM_RIGHT_TXT;
	public int BTN_TXT_COLOR;
	public float BTN_TOP_IMG_SHIFT_X;
	public float BTN_TOP_IMG_SHIFT_Y;
	public float BTN_BOTTOM_IMG_SHIFT_X;
	public float BTN_BOTTOM_IMG_SHIFT_Y;
	public float BTN_FRAME_BOTTOM_IMG_SHIFT_Y;
	//640px幅のデザイン上のボタンの大きさ
	public float BTN_BG_WIDTH;
	public float BTN_BG_HEIGHT;
	/**
	 * The bottom buttons are drawn smaller than the top ones: 195 by 160 against 300 by 240.
	 */
	public float BTN_BOTTOM_BG_WIDTH;
	public float BTN_BOTTOM_BG_HEIGHT;

	public ThemaData(){
		// Starts on the default theme with payment and reserve both off, so the bottom-centre
		// button is the homepage until set_thema runs.
		set_preset("", false, false);
	}

	/**
	 * Takes the preset named by BASE_REQUEST for APPS_REQUEST's theme_id. The bottom-centre button
	 * shows what TopFragment opens with it: payment when button_id2 names "Payment" or payment is
	 * on, else reservation when it is on, else the homepage.
	 */
	public void set_thema(BaseData base, AppData app){
		// With no bottom-centre id the name stays "", so only the payment flag can choose payment.
		String button_name = "";
		if(!app.getTop_BottomCenter_ID().equals(""))
			button_name = base.getButton_Thema_Name(app.getTop_BottomCenter_ID());
		// Payment is tested first: when button_id2 names "Payment" and reserve is on, the button
		// still shows payment. A theme name matching no branch gives the default look.
		set_preset(base.getThema_Name(app.getApp_Base_Thema()),
				button_name.equals("Payment") || app.getApp_Payment_Use(), app.getApp_Reserve_Use());
	}

	//テーマ名のプリセットを各フィールドにセットする
	private void set_preset(String thema_name, boolean payment, boolean reserve){
		//共通の値（default）
		APP_COLOR = 0xFFF6F1E7;
		// Every field is reset to the default on each call, so a theme switch leaves no value
		// behind; the branches below override only a few.
		APP_BG = 0;
		APP_PATTERN = 0;
		PAGE_CONTROL_COLOR = 0xFF8B5A2B;
		PAGE_NON_ACTIVE_CONTROL_COLOR = 0xFFD9CBB5;
		PAGE_IMAGE_TEXT_COLOR = 0xFF3D311C;
		TOP_IMG_SHADOW = true;
		TOP_SHADOW = 0;
		BTN_BG_PATTERN = TOP_BTN_BG_PATTERN.USE_COLOR_NO_SHADOW;
		BTN_FRAME_PATTERN = TOP_BTN_FRAME_PATTERN.NORMAL;
		BTN_BG = 0;
		BTN_BG_FRAME = 0.62f;
		BTN_TOP_LEFT_BG = R.drawable.thema_btn_bg;
		BTN_TOP_RIGHT_BG = R.drawable.thema_btn_bg;
		BTN_BOTTOM_LEFT_BG = R.drawable.thema_btn_bg;
		BTN_BOTTOM_CENTER_BG = R.drawable.thema_btn_bg;
		BTN_BOTTOM_RIGHT_BG = R.drawable.thema_btn_bg;
		BTN_TOP_LEFT_COLOR = 0xFFF9D9A8;
		BTN_TOP_RIGHT_COLOR = 0xFFCFE6C1;
		BTN_BOTTOM_LEFT_COLOR = 0xFFC9DDF0;
		BTN_BOTTOM_CENTER_COLOR = 0xFFF2C6CF;
		BTN_BOTTOM_RIGHT_COLOR = 0xFFE3D3EE;
		BTN_BORDER_COLOR = 0xFF8B5A2B;
		BTN_FRAME_RADIUS = 12.0f;
		BTN_FRAME_WIDTH = 3.0f;
		BTN_TXT_COLOR = 0xFF3D311C;
		BTN_TOP_IMG_SHIFT_X = 0.0f;
		BTN_TOP_IMG_SHIFT_Y = 0.0f;
		BTN_BOTTOM_IMG_SHIFT_X = 0.0f;
		BTN_BOTTOM_IMG_SHIFT_Y = 0.0f;
		BTN_FRAME_BOTTOM_IMG_SHIFT_Y = 0.0f;
		BTN_BG_WIDTH = 300.0f;
		BTN_BG_HEIGHT = 240.0f;
		BTN_BOTTOM_BG_WIDTH = 195.0f;
		BTN_BOTTOM_BG_HEIGHT = 160.0f;

		//ボタンの画像と文言
		BTN_TOP_LEFT_IMG = R.drawable.thema_btn_stamp;
		BTN_TOP_LEFT_TXT = "スタンプ";
		BTN_TOP_RIGHT_IMG = R.drawable.thema_btn_history;
		BTN_TOP_RIGHT_TXT = "来店履歴";
		BTN_BOTTOM_LEFT_IMG = R.drawable.thema_btn_news;
		BTN_BOTTOM_LEFT_TXT = "お知らせ";
		BTN_BOTTOM_RIGHT_IMG = R.drawable.thema_btn_introduce;
		BTN_BOTTOM_RIGHT_TXT = "紹介する";
		// Checked before reserve, so payment wins when both are on.
		if(payment){
			BTN_BOTTOM_CENTER_IMG = R.drawable.thema_btn_payment;
			BTN_BOTTOM_CENTER_TXT = "お支払い";
		}else if(reserve){
			BTN_BOTTOM_CENTER_IMG = R.drawable.thema_btn_reserve;
			BTN_BOTTOM_CENTER_TXT = "予約する";
		}else{
			BTN_BOTTOM_CENTER_IMG = R.drawable.thema_btn_homepage;
			BTN_BOTTOM_CENTER_TXT = "ホームページ";
		}

		//テーマごとの値
		if("wood".equals(thema_name)){
			// The colour is zeroed when a background drawable is used instead.
			APP_COLOR = 0;
			APP_BG = R.drawable.base_wood_bg;
			BTN_BG_PATTERN = TOP_BTN_BG_PATTERN.USE_IMG_BORDER;
		}else if("full".equals(thema_name)){
			BTN_FRAME_PATTERN = TOP_BTN_FRAME_PATTERN.FULL_WIDTH;
			BTN_BG_PATTERN = TOP_BTN_BG_PATTERN.USE_COLOR_NO_BORDER;
			// Only the full theme sets BTN_BG; every other theme leaves it 0.
			BTN_BG = R.drawable.thema_btn_bg;
		}else if("clear".equals(thema_name)){
			APP_COLOR = 0;
			APP_PATTERN = R.drawable.thema_pattern;
			BTN_BG_PATTERN = TOP_BTN_BG_PATTERN.CLEAR_COLOR;
			// Clear is the only theme that turns off the top image shadow.
			TOP_IMG_SHADOW = false;
		}else if("color".equals(thema_name)){
			BTN_FRAME_PATTERN = TOP_BTN_FRAME_PATTERN.COLOR_WIDTH;
			BTN_BG_PATTERN = TOP_BTN_BG_PATTERN.USE_COLOR;
		}
	}

	public void printAll(){
		Log.d(TAG,"BTN_BG_PATTERN " + BTN_BG_PATTERN);
		Log.d(TAG,"BTN_FRAME_PATTERN " + BTN_FRAME_PATTERN);
		// Printed in hex so the colour value reads digit by digit.
		Log.d(TAG,"APP_COLOR " + Integer.toHexString(APP_COLOR));
		Log.d(TAG,"APP_BG " + APP_BG);
		Log.d(TAG,"APP_PATTERN " + APP_PATTERN);
		Log.d(TAG,"BTN_BOTTOM_CENTER_TXT " + BTN_BOTTOM_CENTER_TXT);
	}
}
