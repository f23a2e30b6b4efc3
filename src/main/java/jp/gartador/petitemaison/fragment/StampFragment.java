/*
 * Shows the user's stamp card: a sheet image picked by stamp rank, the user number, an explanation
 * block, and one image with a date label per collected stamp on a grid of slots. onCreateView
 * starts a thread that waits 400 ms and then posts work to the main looper. That work builds the
 * layout the first time, or rebuilds it when the rank has changed, and then adds any stamp views
 * still missing. set_stamp_pos and the layout methods fill the shared slot geometry (stamp_max,
 * pos_arr, stamp_scale, date offsets, rank_shift), and push_stamp reads it, so those methods must
 * run first. Views are found again through the tags "STAMP_<i>" and "STAMP_TEXT_<i>". Beacon
 * stamps with no stored image are requested through PalletImageData, and img_callback later fills
 * their slots.
 */
package jp.gartador.petitemaison.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.data.accessor.DataFileAccessor;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.data.StampData;
import jp.gartador.petitemaison.data.iBeaconDataList;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

/**
 * Runnable drives the delayed layout pass on a worker thread, and the listener receives beacon
 * stamp images requested through img_get.
 */
public class StampFragment extends AbstractCommonFragment implements Runnable,
		PalletImageData.OnPalletImageDataCallbackListener {

	RootActivityImpl root;
	Resources resource;

	/**
	 * Kept across view recreation, together with every stamp view added under its stamp_frame.
	 */
	RelativeLayout root_view;
	/**
	 * sheet and explain stay null until do_layout creates them, and run uses that null check to
	 * choose between a full build and an update.
	 */
	ImageView sheet = null;
	ImageView explain_bg;
	TextView explain = null;

	/**
	 * The rank the sheet was last built for. check_layout compares it with the current rank.
	 */
	String base_rank = null;

	PalletImageData img_get;
	/**
	 * Beacon stamp strings already requested, so each beacon image is requested at most once for
	 * this fragment instance.
	 */
	ArrayList<String> img_ids = new ArrayList<String>();

	/**
	 * Number of slots on the current sheet type, and the bound for every stamp loop.
	 */
	int stamp_max;
	/**
	 * One unscaled {x, y} pair per slot, multiplied by WINDOW_SCALE * IMAGE_SCALE when a stamp is
	 * placed.
	 */
	double[][] pos_arr;
	/**
	 * stamp_scale sizes stamps relative to stamp_normal. date_txt_x and date_txt_y are fractions
	 * of the stamp bitmap's width and height that offset the date label. rank_shift is a pixel
	 * offset added to each stamp's top margin.
	 */
	double stamp_scale, date_txt_x = 0, date_txt_y = 0, text_scale, rank_shift;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TAG is used both for logging and as the source name of the events this fragment sends.
		TAG = "StampFragment";
		// コンテキストの取得
		root = (RootActivityImpl) getActivity();
		resource = getActivity().getResources();

		img_get = new PalletImageData(getActivity());
		img_get.setOnPalletImageDataCallbackListener(this);

		// The spinner stays visible until run's posted task finishes its layout pass.
		root.show_spinner(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When the fragment's view is recreated, the existing root_view and its stamp views are
		// reused after being detached from the old parent. They are built when root_view is null.
		if(root_view != null){
			ViewGroup parent = (ViewGroup) root_view.getParent();
			if (parent != null) {
				// すでにこのviewがコンテナに属しているので、コンテナから削除。
				parent.removeView(root_view);
			}
		}else{
			// コンテナXMLレイアウト定義を展開
			root_view = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_stamp, null);

			root_view.setBackgroundResource(R.drawable.base_wood_bg);

			// Slot geometry must exist before run's task calls push_stamp, which indexes pos_arr.
			set_stamp_pos();
		}

		// A new thread starts on every view creation, so each recreation repeats the layout pass,
		// and that pass adds only the stamp views that are missing.
		Thread thread = new Thread(this);
		thread.start();

		return root_view;
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");
		// Each return to the foreground re-registers this screen with the activity and resets
		// navigation and footer. isStamp is true only between onResume and onPause.
		if (root != null) {
			root.move_end();
			root.isStamp = true;
			root.pre_fragment = 2;
			// NAVIGATION
			if (root.fragment_navigation != null) {
				root.fragment_navigation
						.set_left(0);
				root.fragment_navigation
						.set_left_action(0);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation
						.set_right_action(2);
			}
			// FOOTER
			if (root.fragment_footer != null) {
				root.fragment_footer.reset_state();
				root.show_footer(true);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (root != null)
			root.isStamp = false;
	}

	@Override
	public void run() {
		try {
			// If the sleep is interrupted or throws, the catch below prints the error and no task
			// is posted, so the spinner shown in onCreate is not hidden.
			Thread.sleep(400);

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Nothing is done once the fragment has left its activity.
					if (getActivity() == null)
						return;
					// On the first pass the whole layout is built. Later passes rebuild the sheet
					// only when the rank differs from base_rank, removing every stamp first (while
					// stamp_max still counts the old slots) so the loop below redraws them at the
					// new positions.
					if (explain == null || sheet == null)
						do_layout();
					else {
						// check_layout returns false both when the rank changed and when either
						// rank is empty, so an empty rank also takes the rebuild path.
						if (!check_layout()) {
							stamp_clear();
							base_rank = RootActivityImpl.user_data
									.getUser_StampRank();
							update_layout(RootActivityImpl.user_data
									.getUser_StampRank());
						} else {
							// Same rank: the sheet stays, and only the explanation text is
							// refreshed.
							explain.setText(RootActivityImpl.stamp_data
									.get_stamp_explain(RootActivityImpl.user_data
											.getUser_StampRank()));
						}
					}

					root.show_spinner(false);
					root.send_ga_screen(getActivity().getString(R.string.ga_stamp));

					int stamp_num = RootActivityImpl.stamp_data
							.getStamp_Dat_Size();
					int unread_num = RootActivityImpl.user_data
							.getUnread_Stamp_Addnum();
					// Slots that already have a tagged view are skipped. Example with stamp_num 5,
					// unread_num 3 and stamp_max 25: slots 0 to 2 appear without animation and
					// slots 3 and 4 are animated. The last slot is always animated so that
					// setAnimation can send "complete_stamp".
					for (int i = 0; i < stamp_num; i++) {
						ImageView image = (ImageView) root_view
								.findViewWithTag("STAMP_"
										+ String.valueOf(i));

						if (image == null) {
							// pos_arr has only stamp_max entries, so stamps beyond the sheet's
							// capacity are not drawn.
							if (i >= stamp_max) {
								break;
							}
							// コンプリートする場合は、最後のハンコをアニメーションさせる
							if (i == stamp_max -1){
								push_stamp(i, true);
							}
							else if (i >= unread_num) {
								push_stamp(i, true);
							} else {
								push_stamp(i, false);
							}
						}
					}
					// Sent when the user's unread count lags behind the number of stamps.
					if (stamp_num != unread_num) {
						send_event(TAG, "unread_stamp_update");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void set_stamp_pos() {
		set_stamp_pos(RootActivityImpl.user_data.getUser_StampRank());
	}

	/**
	 * Chooses the grid by the type string from stamp data. Null, empty or "5×5" give 25 slots. A
	 * type matching no branch leaves every geometry field as it was.
	 */
	private void set_stamp_pos(String rank) {
		String type = RootActivityImpl.stamp_data.get_stamp_type(rank);
		if (type == null || type.isEmpty() || type.equals("")
				|| type.equals("5×5")) {
			stamp_max = 25;
			date_txt_x = 0.30;
			date_txt_y = 0.75;
			stamp_scale = 0.5;

			// x,y座標を５つづつ設定
			pos_arr = new double[stamp_max][2];
			// Five columns at x 58, 170, 285, 397, 508. Example: slot 6 is (170, 229). With
			// pos_scale 1.5 and rank_shift 97, push_stamp places it at left 255 and top
			// (int)(343.5 + 97) = 440.
			pos_arr[0][0] = 58;
			pos_arr[0][1] = 135;
			pos_arr[1][0] = 170;
			pos_arr[1][1] = 135;
			pos_arr[2][0] = 285;
			pos_arr[2][1] = 135;
			pos_arr[3][0] = 397;
			pos_arr[3][1] = 135;
			pos_arr[4][0] = 508;
			pos_arr[4][1] = 135;
			pos_arr[5][0] = 58;
			pos_arr[5][1] = 229;
			pos_arr[6][0] = 170;
			pos_arr[6][1] = 229;
			pos_arr[7][0] = 285;
			pos_arr[7][1] = 229;
			pos_arr[8][0] = 397;
			pos_arr[8][1] = 229;
			pos_arr[9][0] = 508;
			pos_arr[9][1] = 229;
			pos_arr[10][0] = 58;
			pos_arr[10][1] = 320;
			pos_arr[11][0] = 170;
			pos_arr[11][1] = 320;
			pos_arr[12][0] = 285;
			pos_arr[12][1] = 320;
			pos_arr[13][0] = 397;
			pos_arr[13][1] = 320;
			pos_arr[14][0] = 508;
			pos_arr[14][1] = 320;
			pos_arr[15][0] = 58;
			pos_arr[15][1] = 412;
			pos_arr[16][0] = 170;
			pos_arr[16][1] = 412;
			pos_arr[17][0] = 285;
			pos_arr[17][1] = 412;
			pos_arr[18][0] = 397;
			pos_arr[18][1] = 412;
			pos_arr[19][0] = 508;
			pos_arr[19][1] = 412;
			pos_arr[20][0] = 58;
			pos_arr[20][1] = 505;
			pos_arr[21][0] = 170;
			pos_arr[21][1] = 505;
			pos_arr[22][0] = 285;
			pos_arr[22][1] = 505;
			pos_arr[23][0] = 397;
			pos_arr[23][1] = 505;
			pos_arr[24][0] = 508;
			pos_arr[24][1] = 505;
		} else if (type.equals("5×8")) {
			stamp_max = 40;
			date_txt_x = 0.30;
			date_txt_y = 0.75;
			stamp_scale = 0.5;

			// x,y座標を５つづつ設定
			pos_arr = new double[stamp_max][2];
			pos_arr[0][0] = 58;
			pos_arr[0][1] = 135;
			pos_arr[1][0] = 170;
			pos_arr[1][1] = 135;
			pos_arr[2][0] = 285;
			pos_arr[2][1] = 135;
			pos_arr[3][0] = 397;
			pos_arr[3][1] = 135;
			pos_arr[4][0] = 508;
			pos_arr[4][1] = 135;
			pos_arr[5][0] = 58;
			pos_arr[5][1] = 229;
			pos_arr[6][0] = 170;
			pos_arr[6][1] = 229;
			pos_arr[7][0] = 285;
			pos_arr[7][1] = 229;
			pos_arr[8][0] = 397;
			pos_arr[8][1] = 229;
			pos_arr[9][0] = 508;
			pos_arr[9][1] = 229;
			pos_arr[10][0] = 58;
			pos_arr[10][1] = 320;
			pos_arr[11][0] = 170;
			pos_arr[11][1] = 320;
			pos_arr[12][0] = 285;
			pos_arr[12][1] = 320;
			pos_arr[13][0] = 397;
			pos_arr[13][1] = 320;
			pos_arr[14][0] = 508;
			pos_arr[14][1] = 320;
			pos_arr[15][0] = 58;
			pos_arr[15][1] = 412;
			pos_arr[16][0] = 170;
			pos_arr[16][1] = 412;
			pos_arr[17][0] = 285;
			pos_arr[17][1] = 412;
			pos_arr[18][0] = 397;
			pos_arr[18][1] = 412;
			pos_arr[19][0] = 508;
			pos_arr[19][1] = 412;
			pos_arr[20][0] = 58;
			pos_arr[20][1] = 505;
			pos_arr[21][0] = 170;
			pos_arr[21][1] = 505;
			pos_arr[22][0] = 285;
			pos_arr[22][1] = 505;
			pos_arr[23][0] = 397;
			pos_arr[23][1] = 505;
			pos_arr[24][0] = 508;
			pos_arr[24][1] = 505;

			// The first 25 slots match 5×5, and three more rows follow at y 596, 688 and 780.
			pos_arr[25][0] = 58;
			pos_arr[25][1] = 596;
			pos_arr[26][0] = 170;
			pos_arr[26][1] = 596;
			pos_arr[27][0] = 285;
			pos_arr[27][1] = 596;
			pos_arr[28][0] = 397;
			pos_arr[28][1] = 596;
			pos_arr[29][0] = 508;
			pos_arr[29][1] = 596;
			pos_arr[30][0] = 58;
			pos_arr[30][1] = 688;
			pos_arr[31][0] = 170;
			pos_arr[31][1] = 688;
			pos_arr[32][0] = 285;
			pos_arr[32][1] = 688;
			pos_arr[33][0] = 397;
			pos_arr[33][1] = 688;
			pos_arr[34][0] = 508;
			pos_arr[34][1] = 688;
			pos_arr[35][0] = 58;
			pos_arr[35][1] = 780;
			pos_arr[36][0] = 170;
			pos_arr[36][1] = 780;
			pos_arr[37][0] = 285;
			pos_arr[37][1] = 780;
			pos_arr[38][0] = 397;
			pos_arr[38][1] = 780;
			pos_arr[39][0] = 508;
			pos_arr[39][1] = 780;
		} else if (type.equals("4×4")) {
			stamp_max = 16;
			date_txt_x = 0.45;
			date_txt_y = 0.85;
			stamp_scale = 0.65f;

			// x,y座標を４つづつ設定
			pos_arr = new double[stamp_max][2];
			// Four columns at x 60, 202, 342, 485, with larger stamps (0.65) and date text further
			// right and lower.
			pos_arr[0][0] = 60;
			pos_arr[0][1] = 137;
			pos_arr[1][0] = 202;
			pos_arr[1][1] = 137;
			pos_arr[2][0] = 342;
			pos_arr[2][1] = 137;
			pos_arr[3][0] = 485;
			pos_arr[3][1] = 137;
			pos_arr[4][0] = 60;
			pos_arr[4][1] = 259;
			pos_arr[5][0] = 202;
			pos_arr[5][1] = 259;
			pos_arr[6][0] = 342;
			pos_arr[6][1] = 259;
			pos_arr[7][0] = 485;
			pos_arr[7][1] = 259;
			pos_arr[8][0] = 60;
			pos_arr[8][1] = 380;
			pos_arr[9][0] = 202;
			pos_arr[9][1] = 380;
			pos_arr[10][0] = 342;
			pos_arr[10][1] = 380;
			pos_arr[11][0] = 485;
			pos_arr[11][1] = 380;
			pos_arr[12][0] = 60;
			pos_arr[12][1] = 505;
			pos_arr[13][0] = 202;
			pos_arr[13][1] = 505;
			pos_arr[14][0] = 342;
			pos_arr[14][1] = 505;
			pos_arr[15][0] = 485;
			pos_arr[15][1] = 505;
		} else if (type.equals("5×2")) {
			stamp_max = 10;
			date_txt_x = 0.45;
			date_txt_y = 0.85;
			stamp_scale = 0.75;

			// x,y座標を設定
			pos_arr = new double[stamp_max][2];
			// Ten slots filled four per row (4, 4, 2) across rows at y 142, 282 and 422.
			pos_arr[0][0] = 52;
			pos_arr[0][1] = 142;
			pos_arr[1][0] = 194;
			pos_arr[1][1] = 142;
			pos_arr[2][0] = 334;
			pos_arr[2][1] = 142;
			pos_arr[3][0] = 477;
			pos_arr[3][1] = 142;
			pos_arr[4][0] = 52;
			pos_arr[4][1] = 282;
			pos_arr[5][0] = 194;
			pos_arr[5][1] = 282;
			pos_arr[6][0] = 334;
			pos_arr[6][1] = 282;
			pos_arr[7][0] = 477;
			pos_arr[7][1] = 282;
			pos_arr[8][0] = 52;
			pos_arr[8][1] = 422;
			pos_arr[9][0] = 194;
			pos_arr[9][1] = 422;
		} else if (type.equals("3×2")) {
			stamp_max = 6;
			date_txt_x = 0.65;
			date_txt_y = 0.90;
			stamp_scale = 1.0;

			// x,y座標を３つづつ設定
			pos_arr = new double[stamp_max][2];
			// At stamp_scale 1.0, push_stamp resizes stamps only when IMAGE_SCALE is not 1.
			pos_arr[0][0] = 56;
			pos_arr[0][1] = 145;
			pos_arr[1][0] = 250;
			pos_arr[1][1] = 145;
			pos_arr[2][0] = 440;
			pos_arr[2][1] = 145;
			pos_arr[3][0] = 56;
			pos_arr[3][1] = 335;
			pos_arr[4][0] = 250;
			pos_arr[4][1] = 335;
			pos_arr[5][0] = 440;
			pos_arr[5][1] = 335;
		} else if (type.equals("3×3")) {
			stamp_max = 9;
			date_txt_x = 0.65;
			date_txt_y = 0.85;
			stamp_scale = 0.80f;
			text_scale = 16;

			// x,y座標を３つづつ設定
			pos_arr = new double[stamp_max][2];
			pos_arr[0][0] = 73;
			pos_arr[0][1] = 135;
			pos_arr[1][0] = 262;
			pos_arr[1][1] = 135;
			pos_arr[2][0] = 450;
			pos_arr[2][1] = 135;
			pos_arr[3][0] = 73;
			pos_arr[3][1] = 273;
			pos_arr[4][0] = 262;
			pos_arr[4][1] = 273;
			pos_arr[5][0] = 450;
			pos_arr[5][1] = 273;
			pos_arr[6][0] = 73;
			pos_arr[6][1] = 410;
			pos_arr[7][0] = 262;
			pos_arr[7][1] = 410;
			pos_arr[8][0] = 450;
			pos_arr[8][1] = 410;
		}
	}

	/**
	 * Adds the sheet, user number, explanation background and explanation text to stamp_frame,
	 * then sets rank_shift. Any exception is printed, and views not yet added stay missing. If
	 * sheet or explain is still null afterwards, the next run pass calls this again.
	 */
	private void do_layout() {
		try {
			RootActivityImpl root = (RootActivityImpl) getActivity();

			ScrollView scroll = (ScrollView) root_view
					.findViewById(R.id.scrollView1);
			FrameLayout layout = (FrameLayout) scroll
					.findViewById(R.id.stamp_frame);

			// ランク変化の判定用に退避しておく
			base_rank = RootActivityImpl.user_data.getUser_StampRank();

			// スタンプデータからシート素材イメージを取得
			String rank = RootActivityImpl.user_data.getUser_StampRank();
			// The "regular" fallback applies only to choosing the sheet image.
			if (rank == null || rank.isEmpty() || rank.length() == 0) {
				rank = "regular";
			}
			int sheet_id = RootActivityImpl.stamp_data.get_stamp_sheet(rank);

			Bitmap bmp = BitmapFactory.decodeResource(resource, sheet_id);
			if (root.getIMAGE_SCALE() != 1.0) {
				bmp = CommonMethod.img_resize(bmp, (bmp.getWidth() * root
						.getIMAGE_SCALE()), (bmp.getHeight() * root
						.getIMAGE_SCALE()));
			}
			// Measured after scaling, because the explanation block is stacked directly below the
			// sheet.
			float sheet_height = bmp.getHeight();
			// Converts design coordinates to pixels. Example: WINDOW_SCALE 1.0 and IMAGE_SCALE 1.5
			// place the user number at left (int)(466 * 1.5) = 699.
			float pos_scale = root.getWINDOW_SCALE()
					* root.getIMAGE_SCALE();

			// まずはスタンプシート
			if (sheet == null)
				sheet = new ImageView(getActivity());
			sheet.setImageBitmap(bmp);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			// Example: a 1080 px device width gives a top margin of (int)27.0 = 27.
			lp.topMargin = (int) (root.getDEVICE_WIDTH() * 0.025);

			sheet.setLayoutParams(lp);
			layout.addView(sheet);

			// ユーザー番号
			TextView number = new TextView(getActivity());
			// Pads the numeric user ID to seven digits, so "123" becomes "0000123". A non-numeric
			// ID throws NumberFormatException, and the outer catch then skips every view after the
			// sheet.
			String id = String.format("%1$07d",
					Integer.valueOf(RootActivityImpl.user_data.getUser_ID()));
			number.setText(id);
			number.setTextColor(Color.BLACK);
			number.setTextSize(16 * root.getIMAGE_SCALE());
			lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP;
			lp.leftMargin = (int) (466 * pos_scale);
			lp.topMargin = (int) (36 * pos_scale);
			number.setLayoutParams(lp);
			layout.addView(number);

			int padding = (int) (root.getDEVICE_WIDTH() * 0.06);

			// スタンプ有効の時はランクアップ用の説明画像
			if(RootActivityImpl.app_data.getApp_Stamp_Use() == true)
				bmp = BitmapFactory.decodeResource(resource,
					R.drawable.stamp_example_rankup);
			else
				bmp = BitmapFactory.decodeResource(resource,
						R.drawable.stamp_example);

			if (root.getIMAGE_SCALE() != 1.0) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()
						* root.getIMAGE_SCALE(), bmp.getHeight()
						* root.getIMAGE_SCALE());
			}

			// 説明文の背景を追加
			explain_bg = new ImageView(getActivity());
			explain_bg.setImageBitmap(bmp);
			lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			lp.gravity = Gravity.TOP;
			// Example: sheet_height 900 on a 1080 px device width gives 900 + (int)64.8 = 964.
			lp.topMargin = (int) (sheet_height) + padding;
			explain_bg.setLayoutParams(lp);
			layout.addView(explain_bg);

			padding = (int) (root.getDEVICE_WIDTH() * 0.036);
			int bgPadding = (int) (root.getDEVICE_WIDTH() * 0.03);

			// 中に入れる説明文
			if (explain == null) {
				explain = new TextView(getActivity());
			}

			explain.setBackgroundResource(R.drawable.stamp_explain);
			explain.setText(RootActivityImpl.stamp_data
					.get_stamp_explain(RootActivityImpl.user_data
							.getUser_StampRank()));
			explain.setTextColor(Color.RED);
			explain.setTextSize(16 * root.getIMAGE_SCALE());
			explain.setPadding(padding, padding, padding, padding);
			lp = new FrameLayout.LayoutParams(
					(int) (root.getDEVICE_WIDTH() * 0.901),
					LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// Stacks the text below the background. Example: a 300 px background and a 900 px
			// sheet on a 1000 px device width give 1200 + 36 + 30 = 1266.
			lp.topMargin = (int) ((bmp.getHeight() + sheet_height)) + padding
					+ bgPadding;

			// 左右も設定
			lp.leftMargin = (int) (30 * root.getIMAGE_SCALE());
			lp.rightMargin = (int) (30 * root.getIMAGE_SCALE());

			lp.bottomMargin = (int) (130 * pos_scale);

			explain.setLayoutParams(lp);
			layout.addView(explain);

			// Any non-empty rank other than "regular" takes the same shift. Example: 1080 px gives
			// (int)97.74 = 97.
			if (base_rank == null || base_rank.length() == 0
					|| base_rank.equals("regular")) {
				rank_shift = 0;
			} else if (base_rank.equals("bronze") || base_rank.equals("gold")) {
				rank_shift = (int) (root.getDEVICE_WIDTH() * 0.0905);
			} else {
				rank_shift = (int) (root.getDEVICE_WIDTH() * 0.0905);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when base_rank and the current rank are both non-empty and equal. For example,
	 * base "regular" with current "gold" returns false.
	 */
	public boolean check_layout() {
		if (base_rank == null || base_rank.length() == 0) {
			return false;
		}

		// ランクが変化した場合は背景を変えねばならない
		if (RootActivityImpl.user_data.getUser_StampRank() == null
				|| RootActivityImpl.user_data.getUser_StampRank().length() == 0) {
			return false;
		}

		return base_rank.equals(RootActivityImpl.user_data.getUser_StampRank());
	}

	/**
	 * Re-applies slot positions, sheet image, explanation placement and rank_shift for a new rank,
	 * on the views that do_layout created. Stamp views already on screen are not moved;
	 * stamp_clear is needed for that, before this call changes stamp_max.
	 */
	public void update_layout(String rank) {
		Bitmap bmp;
		// ランクに基づく設定（背景、ハンコの座標スタンプテキスト座標）の更新
		set_stamp_pos(rank);

		// スタンプデータからシート素材イメージを取得
		int sheet_id = RootActivityImpl.stamp_data.get_stamp_sheet(rank);
		bmp = BitmapFactory.decodeResource(resource, sheet_id);

		if (root.getIMAGE_SCALE() != 1.0) {
			bmp = CommonMethod.img_resize(bmp,
					(bmp.getWidth() * root.getIMAGE_SCALE()),
					(bmp.getHeight() * root.getIMAGE_SCALE()));
		}
		float sheet_height = bmp.getHeight();
		float pos_scale = root.getWINDOW_SCALE()
				* root.getIMAGE_SCALE();

		// スタンプシート
		sheet.setImageBitmap(bmp);

		int padding = (int) (root.getDEVICE_WIDTH() * 0.06);

		// 説明文の背景を配置
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		lp.gravity = Gravity.TOP;
		lp.topMargin = (int) (sheet_height) + padding;
		explain_bg.setLayoutParams(lp);

		padding = (int) (root.getDEVICE_WIDTH() * 0.036);
		int bgPadding = (int) (root.getDEVICE_WIDTH() * 0.03);

		// 中に入れる説明文
		explain.setText(RootActivityImpl.stamp_data.get_stamp_explain(rank));

		lp = new FrameLayout.LayoutParams(
				(int) (root.getDEVICE_WIDTH() * 0.901),
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// Uses the laid-out height of explain_bg from the earlier pass, not a freshly decoded
		// bitmap.
		lp.topMargin = (int) (explain_bg.getHeight() + sheet_height) + padding
				+ bgPadding;

		lp.leftMargin = (int) (30 * root.getIMAGE_SCALE());
		lp.rightMargin = (int) (30 * root.getIMAGE_SCALE());
		lp.bottomMargin = (int) (130 * pos_scale);

		explain.setLayoutParams(lp);

		// Recomputed from the new rank with the same rule as do_layout.
		if (rank == null || rank.length() == 0 || rank.equals("regular")) {
			rank_shift = 0;
		} else if (rank.equals("bronze") || rank.equals("gold")) {
			rank_shift = (int) (root.getDEVICE_WIDTH() * 0.0905);
		} else {
			rank_shift = (int) (root.getDEVICE_WIDTH() * 0.0905);
		}
	}

	/**
	 * Defaults to a full redraw with rank "regular".
	 */
	public void update_stamp() {
		update_stamp(true);
	}

	public void update_stamp(boolean isComplete) {
		update_stamp(isComplete, "regular");
	}

	/**
	 * If the given rank differs from base_rank, the sheet is updated first. isComplete pushes
	 * every stamp from slot 0; otherwise pushing starts at unread_num. Example: unread_num 3,
	 * stamp_num 5, stamp_max 25 pushes slots 3 and 4, both animated.
	 */
	public void update_stamp(boolean isComplete, String rank) {
		// ランクが変化した場合は背景を変えねばならない
		if (!base_rank.equals(rank)) {
			base_rank = rank;
			update_layout(rank);
		}

		int stamp_num = RootActivityImpl.stamp_data.getStamp_Dat_Size();
		int unread_num = RootActivityImpl.user_data.getUnread_Stamp_Addnum();
		int update_start = isComplete ? 0 : unread_num;
		for (int i = update_start; i < stamp_num && i < stamp_max; i++) {
			push_stamp(i, true);
		}

		if (stamp_num != unread_num) {
			send_event(TAG, "unread_stamp_update");
		}
	}

	/**
	 * Picks the stamp image from the slot's data string: "install", "introduce", a "beacon"
	 * prefix, or otherwise stamp_normal. It then adds a tagged image view and a tagged date label
	 * to stamp_frame. A null bitmap leaves the slot blank and the date label hidden.
	 */
	private void push_stamp(int idx, boolean isAnim) {
		Bitmap bmp;

		ScrollView scroll = (ScrollView) root_view
				.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout) scroll
				.findViewById(R.id.stamp_frame);

		if (RootActivityImpl.stamp_data.getStamp_Dat_List(idx).equals(
				"install")) {
			bmp = BitmapFactory.decodeResource(resource,
					R.drawable.stamp_install);
		} else if (RootActivityImpl.stamp_data.getStamp_Dat_List(idx).equals(
				"introduce")) {
			bmp = BitmapFactory.decodeResource(resource,
					R.drawable.stamp_friends);
		} else if (RootActivityImpl.stamp_data.getStamp_Dat_List(idx)
				.startsWith("beacon")) {
			// A beacon stamp first tries the image stored as "beacon.<id>". If none is stored, the
			// image ID configured for that beacon is requested once per beacon, and the slot is
			// left empty until img_callback supplies the image.
			if (DataFileAccessor.onImageLoad(getActivity(),
					RootActivityImpl.stamp_data.getStamp_Dat_List(idx)) == null) {
				int result = check_beacon_stamp(RootActivityImpl.stamp_data
						.getStamp_Dat_List(idx));

				if (result > 0) {
					if (!img_ids.contains(RootActivityImpl.stamp_data.getStamp_Dat_List(idx))) {
						img_ids.add(RootActivityImpl.stamp_data.getStamp_Dat_List(idx));
						bmp = null;

						// Takes the part after the first dot, so "beacon.12" gives 12. The request
						// sends "id=" plus the configured image ID, and img_callback expects its
						// info to be that beacon ID.
						int beacon_id = Integer.valueOf(RootActivityImpl.stamp_data
								.getStamp_Dat_List(idx).split("\\.")[1]);
						img_get.request_data(getActivity(),
								"id=" + String.valueOf(result),
								String.valueOf(beacon_id));
					} else
						bmp = null;
				} else {
					// A result of 0 or below (no matching beacon, or a non-positive image ID)
					// shows the plain stamp.
					bmp = BitmapFactory.decodeResource(resource,
							R.drawable.stamp_normal);
				}
			} else {
				bmp = DataFileAccessor.onImageLoad(getActivity(),
						RootActivityImpl.stamp_data.getStamp_Dat_List(idx));
				if (bmp == null)
					bmp = BitmapFactory.decodeResource(resource,
							R.drawable.stamp_normal);
			}
		} else {
			bmp = BitmapFactory.decodeResource(resource,
					R.drawable.stamp_normal);
		}

		// Every stamp kind is resized to stamp_normal's size times IMAGE_SCALE * stamp_scale.
		// Example: a 200×200 normal stamp with IMAGE_SCALE 1.5 and stamp_scale 0.5 becomes
		// 150×150.
		if (bmp != null && (root.getIMAGE_SCALE() != 1 || stamp_scale != 1)) {
			Bitmap base_bmp = BitmapFactory.decodeResource(resource,
					R.drawable.stamp_normal);
			bmp = CommonMethod.img_resize(bmp, (base_bmp.getWidth()
					* root.getIMAGE_SCALE() * stamp_scale), (base_bmp
					.getHeight() * root.getIMAGE_SCALE() * stamp_scale));
		}
		float pos_scale = root.getWINDOW_SCALE()
				* root.getIMAGE_SCALE();

		ImageView image = new ImageView(getActivity());
		image.setBackgroundColor(Color.TRANSPARENT);
		// run, stamp_clear and stamp_img_update all find this view again through the index tag.
		image.setTag("STAMP_" + String.valueOf(idx));
		if (bmp != null)
			image.setImageBitmap(bmp);

		// 座標設定
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP);
		lp.leftMargin = (int) (pos_arr[idx][0] * pos_scale);
		lp.topMargin = (int) (pos_arr[idx][1] * pos_scale + rank_shift);
		image.setLayoutParams(lp);
		layout.addView(image);

		StampData.StampDataClass data = RootActivityImpl.stamp_data.getStamp_Data(idx);

		TextView text = new TextView(getActivity());
		text.setTag("STAMP_TEXT_" + String.valueOf(idx));
		// The font is loaded from assets again for each stamp pushed.
		text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/MrDafoe-Regular.ttf"));
		text.setTextColor(Color.rgb(63, 63, 63));
		text.setTextSize(14);

		text.setText(data.getStamp_Created());

		// The label is offset by fractions of the stamp's own size. Example: a 150×150 stamp with
		// 0.30 and 0.75 moves it 45 px right and 112 px down. Without a bitmap it stays invisible
		// until stamp_img_update positions and shows it.
		if (bmp != null) {
			FrameLayout.LayoutParams text_lp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.TOP);
			text_lp.leftMargin = (int) (pos_arr[idx][0] * pos_scale)
					+ (int) (bmp.getWidth() * date_txt_x);
			text_lp.topMargin = (int) (pos_arr[idx][1] * pos_scale)
					+ (int) (bmp.getHeight() * date_txt_y) + (int) (rank_shift);
			text.setLayoutParams(text_lp);
		} else {
			text.setVisibility(View.INVISIBLE);
		}

		layout.addView(text);

		// アニメーション指定時のみ再生
		if (isAnim) {
			setAnimation(image, idx);
		}
	}

	/**
	 * Plays the add animation. Only the sheet's last slot gets a listener, which sends
	 * "complete_stamp" when that animation ends.
	 */
	private void setAnimation(ImageView image, int idx) {
		Animation animation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.stamp_add_anim);
		if (idx == (stamp_max - 1)) {
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					send_event(TAG, "complete_stamp");
				}
			});
		}
		image.startAnimation(animation);
	}

	public void stamp_clear() {
		ScrollView scroll = (ScrollView) root_view
				.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout) scroll
				.findViewById(R.id.stamp_frame);

		// Bounded by the current stamp_max, so this must run before set_stamp_pos changes the slot
		// count. A label is removed only when its stamp image was found.
		for (int i = 0; i < stamp_max; i++) {
			ImageView image = (ImageView) root_view.findViewWithTag("STAMP_"
					+ String.valueOf(i));
			TextView text = (TextView) root_view.findViewWithTag("STAMP_TEXT_"
					+ String.valueOf(i));

			if (image != null) {
				layout.removeView(image);
				layout.removeView(text);
			}
		}
	}

	/**
	 * Posts to the main looper because it changes views. It applies the image to every drawn slot
	 * whose data is "beacon.<info>".
	 */
	private void stamp_img_update(final Bitmap bmp, final String info) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Nothing is done once the fragment has left its activity.
				if (getActivity() == null)
					return;
				float pos_scale = root.getWINDOW_SCALE()
						* root.getIMAGE_SCALE();

				int stamp_num = RootActivityImpl.stamp_data
						.getStamp_Dat_Size();
				int unread_num = RootActivityImpl.user_data
						.getUnread_Stamp_Addnum();
				// Every drawn slot whose data equals "beacon.<info>" receives the image. As in
				// run, only slots at or beyond unread_num are animated.
				for (int i = 0; i < stamp_num && i < stamp_max; i++) {
					if (RootActivityImpl.stamp_data.getStamp_Dat_List(i)
							.equals("beacon." + info)) {
						ImageView image = (ImageView) root_view
								.findViewWithTag("STAMP_"
										+ String.valueOf(i));

						image.setImageBitmap(bmp);

						if (i >= unread_num) {
							setAnimation(image, i);
						}

						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT, Gravity.TOP);
						lp.leftMargin = (int) (pos_arr[i][0] * pos_scale);
						// As in push_stamp, rank_shift moves the stamp down.
						lp.topMargin = (int) (pos_arr[i][1] * pos_scale + rank_shift);
						image.setLayoutParams(lp);
						image.invalidate();

						// スタンプ作成時間
						TextView text = (TextView) root_view
								.findViewWithTag("STAMP_TEXT_"
										+ String.valueOf(i));

						FrameLayout.LayoutParams text_lp = new FrameLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT, Gravity.TOP);
						// Uses the same fraction offsets as push_stamp, now from the received
						// bitmap, and then shows the label that push_stamp left hidden.
						text_lp.leftMargin = (int) (pos_arr[i][0] * pos_scale)
								+ (int) (bmp.getWidth() * date_txt_x);
						text_lp.topMargin = (int) (pos_arr[i][1] * pos_scale)
								+ (int) (bmp.getHeight() * date_txt_y) + (int) (rank_shift);
						text.setLayoutParams(text_lp);
						text.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Returns the configured image ID of the beacon whose ID follows the first dot, or -1 when
	 * there is no dot or no beacon matches. Example: "beacon.7" with beacon 7 set to image 31
	 * returns 31.
	 */
	private int check_beacon_stamp(String stamp_info) {
		int ret = -1;

		// "."区切りの後ろのIDでビーコンを照合
		if (stamp_info.indexOf(".") != -1) {
			int beacon_id = Integer.valueOf(stamp_info.split("\\.")[1]);

			for (iBeaconDataList.AppBeaconData data : RootActivityImpl.beacon_list
					.getApp_Beacon_Datas()) {
				if (data.getiBeacon_ID() == beacon_id) {
					ret = data.getiBeacon_Setting().getSetting_Image_ID();
					break;
				}
			}
		}
		return ret;
	}

	@Override
	public void img_callback(Bitmap bmp, String info) {
		// The "maintenance" info forwards a maintenance event to the activity instead of updating
		// any slot.
		if (info.equals("maintenance")) {
			root.send_event(TAG, "maintenance", null);
		} else {
			if (bmp != null) {
				// Only received images are saved under "beacon.<info>", so push_stamp loads them
				// next time. The stamp_normal fallback is not saved.
				DataFileAccessor.onImageSave(getActivity(), "beacon." + info,
						bmp);
			} else {
				bmp = BitmapFactory.decodeResource(resource,
						R.drawable.stamp_normal);
			}

			// Uses the same size rule as push_stamp, so a late image matches the stamps already
			// drawn.
			if (root.getIMAGE_SCALE() != 1 || stamp_scale != 1) {
				Bitmap base_bmp = BitmapFactory.decodeResource(resource,
						R.drawable.stamp_normal);
				bmp = CommonMethod.img_resize(bmp, (base_bmp.getWidth()
						* root.getIMAGE_SCALE() * stamp_scale), (base_bmp
						.getHeight() * root.getIMAGE_SCALE() * stamp_scale));
			}

			stamp_img_update(bmp, info);
		}
	}
}
