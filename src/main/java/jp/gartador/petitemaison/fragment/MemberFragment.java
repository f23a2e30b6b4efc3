/*
 * Builds one of several membership screens inside a scroll view, chosen by the MEMBER_ID argument,
 * and holds what the user enters for other code to read back. onCreateView starts a thread that
 * waits 400 ms and then posts work to the main thread. That work calls set_layout for ids 0 and 2,
 * set_attr_card or set_attr for id 3 depending on meaca_flg, and set_member for any other id. The
 * builders create views in code, scale bitmaps to the device width and place fields by margins
 * taken from image height or device width. Register buttons raise events through send_event; the
 * getters and the favourite queues (edited by change_favorite) then serve the entries, so they are
 * useful only after the matching builder has run.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.custom_layout.CustomSpinner;
import jp.gartador.petitemaison.common.custom_layout.FavoriteChangeFrame;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;

/**
 * Acts as TextWatcher for invite_text, as the Runnable for the delayed layout thread, and as the
 * listener for favourite toggles from FavoriteChangeFrame.
 */
public class MemberFragment extends AbstractCommonFragment implements
        TextWatcher, Runnable, FavoriteChangeFrame.OnFavoriteChangeFrameCallbackListener {

	/**
	 * Host activity, cast in onCreate and cast again at the start of each layout builder; onResume
	 * does nothing while it is null.
	 */
	RootActivityImpl root;

	RelativeLayout root_view;

	Resources resource;

	/**
	 * Hidden spinners that supply the choice dialogs, each paired with the visible TextView of the
	 * same stem; only set_attr and set_attr_card build them.
	 */
	CustomSpinner age_spinner;
	CustomSpinner attr1_spinner;
	CustomSpinner attr2_spinner;
	CustomSpinner gender_spinner;
	
	/**
	 * Visible attribute values, null until an attribute builder runs; check_attr and getAttribute
	 * skip null fields, so which fields count depends on which builder ran.
	 */
	TextView age;
	TextView attr1;
	TextView attr2;
	TextView gender;

	/**
	 * move_text and invite_text exist only after set_layout, and card_number only after
	 * set_attr_card; getTransfer, getIntroduce and invite_clear use the first two without a null
	 * check.
	 */
	EditText move_text;
	EditText invite_text;
	EditText card_number;

	/**
	 * Read from the MEMBER_ID argument; run picks the builder from it and onResume picks the
	 * navigation buttons.
	 */
	int member_id;

	/**
	 * App setting: true gives a white background, false a red one.
	 */
	boolean isUse = false;
	/**
	 * When true, the start buttons refuse to register until check_attr passes and, with
	 * isFavorite, check_favorite too.
	 */
	boolean isRequire = false;

	/**
	 * Each flag is set by its TextView's click just before the spinner opens, and cleared by the
	 * first selection callback; a callback that finds its flag clear changes nothing, so only
	 * selections the user started write text.
	 */
	boolean isGenderClick = false;
	boolean isAgeClick = false;
	boolean isAttr1Click = false;
	boolean isAttr2Click = false;

	/**
	 * Shop IDs waiting to be registered. The favourite frame setup seeds it with the saved
	 * favourites, change_favorite edits it, and getRegist_Shop drains it from the front.
	 */
	ArrayList<Integer> favorite_regist = new ArrayList<Integer>();
	/**
	 * Saved favourites the user switched off, drained from the front by getDelete_Shop.
	 */
	ArrayList<Integer> favorite_delete = new ArrayList<Integer>();

	/**
	 * Favourite-use setting read in onCreate; it adds check_favorite to the isRequire validation.
	 */
	boolean isFavorite = false;

	/**
	 * One-shot guard against repeated taps: the first guarded register tap sets it, later guarded
	 * taps return early, and nothing in this class clears it.
	 */
	private boolean isRegist = false;
	private boolean isInvite;

	/**
	 * Reads the settings and the argument once. getArguments must be non-null; a missing MEMBER_ID
	 * makes getInt return 0, which selects set_layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "MemberFragment";
		root = (RootActivityImpl) getActivity();
		resource = getActivity().getResources();

		// Shows the activity's progress spinner; the runnable posted from run hides it after
		// building.
		root.show_spinner(true);

		// 属性機能の利用有無を判定
		isUse = RootActivityImpl.app_data.getApp_Attr_Use();

		// 必須項目を取得
		isRequire = RootActivityImpl.app_data.getApp_Attr_Require();

		isFavorite = RootActivityImpl.app_data.getApp_Favorite_Use();

		member_id = getArguments().getInt("MEMBER_ID");
	}

	/**
	 * Inflates the empty frame and hands the filling to run on a new thread, so the view is
	 * returned at once and its content appears about 400 ms later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the container's layout params are not applied.
		root_view = (RelativeLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_member, null);

		if (isUse) {
			root_view.setBackgroundColor(Color.WHITE);
		} else {
			root_view.setBackgroundColor(Color.rgb(198, 21, 11));
		}

		// The thread only sleeps and posts; every view change happens on the main looper.
		Thread thread = new Thread(this);
		thread.start();

		return root_view;
	}

	/**
	 * Sets the shared navigation bar. For member_id 1 the left button is 1 when meaca_flg is set
	 * and 0 otherwise, and the right button is 2. Any other id gets 3 and 4. The footer is reset
	 * and hidden on every screen.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (root != null) {
			root.move_end();
			root.pre_fragment = 1;
			if (root.fragment_navigation != null) {

				if (member_id == 1) {

					if (root.meaca_flg) {
						root.fragment_navigation
								.set_left(1);
						root.fragment_navigation
								.set_left_action(1);
					} else {
						root.fragment_navigation.set_left(0);
						root.fragment_navigation
								.set_left_action(0);
					}

					root.fragment_navigation.set_right(2);
					root.fragment_navigation
							.set_right_action(2);

				} else {
					root.fragment_navigation.set_left(3);
					root.fragment_navigation
							.set_left_action(3);
					root.fragment_navigation.set_right(4);
					root.fragment_navigation
							.set_right_action(4);
				}

			}
			if (root.fragment_footer != null) {
				root.fragment_footer.reset_state();
				root.show_footer(false);
			}
		}
	}

	/**
	 * Clears and nulls root_view before the superclass call, so a runnable still queued from run
	 * finds it null and builds nothing.
	 */
	@Override
	public void onDestroy() {

		if (root_view != null) {
			root_view.removeAllViews();
			root_view = null;
		}

		super.onDestroy();
	}

	/**
	 * Runs on the thread started in onCreateView. The sleep delays building, and an
	 * InterruptedException or any other exception from the sleep or the post is only printed.
	 */
	@Override
	public void run() {

		try {
			Thread.sleep(400);

			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				public void run() {
					// Returns if the fragment was detached or destroyed during the delay.
					if (getActivity() == null || root_view == null) return;

					// Ids 0 and 2 share set_layout, which varies its images and button by id. Id 3
					// builds the attribute form, with a card number field only when meaca_flg is
					// set. Every other id shows the member card, and only that branch logs a
					// screen view.
					if (member_id == 0 || member_id == 2) {
						set_layout();
					} else if (member_id == 3) {
						if (root.meaca_flg) {
							set_attr_card();
						} else {
							set_attr();
						}
					} else {
						root.send_ga_screen(getActivity().getString(
								R.string.ga_member));
						set_member();
					}

					root.show_spinner(false);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the transfer and invite screen: a background scaled to the device width, two
	 * single-line fields whose size and position follow their content, and a button that raises
	 * member_regist with both texts. For member_id 2 it uses the login background and a next
	 * button, and the tap is not guarded by isRegist.
	 */
	public void set_layout() {

		try {
			root = (RootActivityImpl) getActivity();

			resource = getActivity().getResources();

			// スクロールレイアウトを取得
			ScrollView scrollview = (ScrollView) root_view
					.findViewById(R.id.scrollView1);

			FrameLayout layout_firm = (FrameLayout) scrollview
					.findViewById(R.id.member_frame);

			// フレーム背景(画像)を取得
			Bitmap bmp = BitmapFactory.decodeResource(resource,
					R.drawable.member_install);

			// ログイン時背景 属性なし
			if (member_id == 2) {
				bmp = BitmapFactory.decodeResource(resource,
						R.drawable.member_install_attr_0);
			}

			// 画像の横幅を取得し、画面サイズに合わせてリサイズを行う
			float scale = root.getDEVICE_WIDTH() / bmp.getWidth();
			// scale is device width over background width. When it is not exactly 1, the bitmap is
			// resized to fill the width, and the same factor resizes the button later.
			if (scale != 1.0f)
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp
						.getHeight() * scale);

			// Turns the design-unit offsets below into pixels. With pos_scale 2.0, a field 538
			// units wide and 52 units from the left becomes 1076 pixels wide at 104 pixels.
			float pos_scale = CommonMethod.setScaleSize(getActivity()) * scale;

			ImageView bg_image = new ImageView(getActivity());
			bg_image.setImageBitmap(bmp);
			layout_firm.addView(bg_image);
			// Height after resizing; the fields are placed at fixed fractions of it so they line
			// up with the artwork.
			final int img_height = bmp.getHeight();

			String placeholder = resource
					.getString(R.string.member_transfer_placeholder);

			// 移メッセージ入力
			move_text = (EditText) layout_firm.findViewById(R.id.member_move_text);
			// move_text comes from the inflated layout, unlike invite_text, so it is made visible
			// here and restyled in code.
			move_text.setVisibility(View.VISIBLE);

			// setBackground exists from API 16 and older devices use setBackgroundDrawable;
			// clearing the background lets the artwork behind show through.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				move_text.setBackgroundDrawable(null);
			else
				move_text.setBackground(null);

			move_text.bringToFront();
			move_text.setInputType(InputType.TYPE_CLASS_TEXT);
			// Empty-state font of 13 times the image scale; the watcher below switches between
			// this size and 32.
			move_text.setTextSize((int) (13.0f * root
					.getIMAGE_SCALE()));
			move_text.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			move_text.setHint(placeholder);
			move_text.setEllipsize(TruncateAt.END);
			move_text.setSingleLine();
			move_text.setHintTextColor(Color.rgb(187, 187, 187));
			move_text.setEnabled(true);
			move_text.setMaxLines(1);
			move_text.setTypeface(Typeface.createFromAsset(getActivity()
					.getAssets(), "fonts/OSP-DIN.ttf"));

			// Switches between two layouts. With text: a 32-scale font, top gravity and
			// wrap-content height, top at 49.5% of img_height. Empty: the 13-scale hint centred in
			// a box 8.57% of img_height tall, top at 50%. For img_height 1000 that is top 495, or
			// top 500 with height 85.
			move_text.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {

					Log.d(TAG, "afterTextChanged");

					// An EditText's Editable is a SpannableStringBuilder by default, which is what
					// this cast expects.
					SpannableStringBuilder sb = (SpannableStringBuilder) move_text
							.getText();
					String str = sb.toString();
					if (str != null && !str.equals("")) {
						move_text.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.TOP);
						move_text.setTextSize((int) (32.0f * root
								.getIMAGE_SCALE()));

						FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
								(int) (538.0f * pos_scale),
								LayoutParams.WRAP_CONTENT);
						fl.gravity = Gravity.TOP;
						fl.leftMargin = (int) (pos_scale * 52.0);
						fl.topMargin = (int) (img_height * 0.495);
						move_text.setLayoutParams(fl);
					} else {
						move_text.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						move_text
								.setTextSize((int) (13.0f * root
										.getIMAGE_SCALE()));

						FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
								(int) (538.0f * pos_scale),
								(int) (img_height * 0.0857));
						fl.gravity = Gravity.TOP;
						fl.leftMargin = (int) (pos_scale * 52.0);
						fl.topMargin = (int) (img_height * 0.500);
						move_text.setLayoutParams(fl);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					Log.d(TAG, "beforeTextChanged");
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					Log.d(TAG, "changed");
				}
			});
			// Initial placement matches the empty branch of the watcher, which runs only after the
			// first edit.
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
					(int) (538.0f * pos_scale),
					(int) (bmp.getHeight() * 0.0857));
			fl.gravity = Gravity.TOP;
			fl.leftMargin = (int) (52.0 * pos_scale);
			fl.topMargin = (int) (bmp.getHeight() * 0.5);
			move_text.setLayoutParams(fl);

			placeholder = resource.getString(R.string.member_invite_placeholder);

			// 招待文入力
			invite_text = new EditText(getActivity());
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				invite_text.setBackgroundDrawable(null);
			else
				invite_text.setBackground(null);
			// invite_text is created in code rather than found in the layout, so it must be added
			// to the frame below.
			invite_text.setTextSize((int) (12.0f * root
					.getIMAGE_SCALE()));
			invite_text.setInputType(InputType.TYPE_CLASS_TEXT);
			invite_text.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			invite_text.setHint(placeholder);
			invite_text.setEllipsize(TruncateAt.END);
			invite_text.setSingleLine();
			invite_text.setHintTextColor(Color.rgb(187, 187, 187));
			// Registers this fragment's own TextWatcher methods, which are empty; the anonymous
			// watcher below does the resizing.
			invite_text.addTextChangedListener(this);
			invite_text.setMaxLines(1);
			invite_text.setTypeface(Typeface.createFromAsset(getActivity()
					.getAssets(), "fonts/OSP-DIN.ttf"));

			// Same two-state switch as move_text, with a 35-scale font and its top at 71.5% of
			// img_height when filled, or a 13-scale hint at 73% when empty.
			invite_text.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {

					SpannableStringBuilder sb = (SpannableStringBuilder) invite_text
							.getText();
					String str = sb.toString();
					if (str != null && !str.equals("")) {

						invite_text
								.setTextSize((int) (35.0f * root
										.getIMAGE_SCALE()));

						FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
								(int) (538.0f * pos_scale),
								LayoutParams.WRAP_CONTENT);
						invite_text.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.TOP);
						fl.gravity = Gravity.TOP;
						fl.leftMargin = (int) (pos_scale * 52.0);
						fl.topMargin = (int) (img_height * 0.715);
						invite_text.setLayoutParams(fl);
					} else {

						invite_text.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						invite_text
								.setTextSize((int) (13.0f * root
										.getIMAGE_SCALE()));

						FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
								(int) (538.0f * pos_scale),
								(int) (img_height * 0.0857));
						fl.gravity = Gravity.TOP;
						fl.leftMargin = (int) (pos_scale * 52.0);
						fl.topMargin = (int) (img_height * 0.73);
						invite_text.setLayoutParams(fl);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
			// The first placement takes its height from pos_scale (86 units) and its top from 73%
			// of img_height, the same top as the watcher's empty branch.
			FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(
					(int) (538.0f * pos_scale), (int) (86.0f * pos_scale));
			fl1.gravity = Gravity.TOP;
			fl1.leftMargin = (int) (52.0 * pos_scale);
			fl1.topMargin = (int) (img_height * 0.73);
			invite_text.setLayoutParams(fl1);
			// フレームに追加
			layout_firm.addView(invite_text);

			// 登録ボタンを追加
			ImageButton button = new ImageButton(getActivity());
			// Button art depends on member_id: the next image for 2, the install image otherwise.
			// It is resized by the background's scale factor.
			button.setScaleType(ScaleType.CENTER_CROP);

			if (member_id == 2) {
				// ログイン時 次へボタンに変更
				bmp = BitmapFactory.decodeResource(resource,
						R.drawable.member_btn_next);
			} else {
				bmp = BitmapFactory.decodeResource(resource,
						R.drawable.member_install_button);
			}

			if (scale != 1.0f)
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp
						.getHeight() * scale);
			button.setImageBitmap(bmp);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				button.setBackgroundDrawable(null);
			else
				button.setBackground(null);

			FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// Anchored to the frame's bottom-left corner, 48 design units above the bottom edge.
			fl2.gravity = Gravity.LEFT | Gravity.BOTTOM;
			fl2.leftMargin = 0;
			fl2.bottomMargin = (int) (48f * pos_scale);
			button.setLayoutParams(fl2);
			layout_firm.addView(button);

			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// イベントへ引数を送信

					/**********************************************
					 * 移行メッセージの格納 送信内容
					 **********************************************/

					Bundle bundle = new Bundle();

					// 送信パラメータを引数に格納
					SpannableStringBuilder sb = (SpannableStringBuilder) move_text
							.getText();
					// An empty move_text is sent as a single space and an empty invite_text as
					// "-", so TRANSFER and INVITE always carry a non-empty string.
					String str = sb.toString();
					if (str == null || str.equals(""))
						str = " ";
					bundle.putString("TRANSFER", str);

					// 紹介文の格納
					sb = (SpannableStringBuilder) invite_text.getText();
					str = sb.toString();
					if (str == null || str.equals(""))
						str = "-";
					bundle.putString("INVITE", str);

					// Login mode (member_id 2) passes ATTR_SET true and sends on every tap. The
					// other mode sets isRegist on its first tap and returns early on later ones.
					if (member_id == 2) {
						bundle.putBoolean("ATTR_SET", true);
					} else {

						if (isRegist) {
							return;
						}

						isRegist = true;
						bundle.putBoolean("ATTR_SET", false);

					}

					// 会員登録イベント送信
					send_event(TAG, "member_regist", bundle);

				}
			});

		} catch (Exception e) {
			// Any exception while building, such as a view id not found in the layout, stops the
			// method and leaves the screen partly built.
			e.printStackTrace();
		}

	}

	/**
	 * Builds the attribute form: title image, list background, four choice rows (gender, age and
	 * two app-defined properties) each backed by a hidden CustomSpinner, an optional favourite
	 * frame and a start button. Row positions are fixed fractions of the device width; the button
	 * follows everything at a running offset.
	 */
	public void set_attr() {

		try {

			root = (RootActivityImpl) getActivity();

			resource = getActivity().getResources();

			// スクロールレイアウトを取得
			ScrollView scrollview = (ScrollView) root_view
					.findViewById(R.id.scrollView1);
			FrameLayout layout_firm = (FrameLayout) scrollview
					.findViewById(R.id.member_frame);
			layout_firm.setBackgroundColor(Color.rgb(241, 240, 235));

			// 画像を取得
			Bitmap bmp = BitmapFactory.decodeResource(resource,
					R.drawable.install_attribute_title);
			float scale = root.getDEVICE_WIDTH() / bmp.getWidth();
			// Same width-fit scaling as set_layout; the title, the list art and the button are all
			// resized by this factor.
			if (scale != 1.0f)
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp
						.getHeight() * scale);
			float pos_scale = CommonMethod.setScaleSize(getActivity()) * scale;

			ImageView imageView = new ImageView(getActivity());
			imageView.setImageBitmap(bmp);
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.TOP;
			imageView.setLayoutParams(fl);
			layout_firm.addView(imageView);

			// Top of the list image: the scaled title height plus 30 times the image scale.
			int pos = (int) (bmp.getHeight()
					+ 30f * root.getIMAGE_SCALE());

			// 入力箇所背景
			bmp = BitmapFactory.decodeResource(resource,
					R.drawable.install_attribute_list);

			if (scale != 1.0f)
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp
						.getHeight() * scale);
			// フレームに追加
			ImageView list_image = new ImageView(getActivity());
			list_image.setImageBitmap(bmp);
			FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			fl1.topMargin = pos;
			list_image.setLayoutParams(fl1);

			layout_firm.addView(list_image);

			// 属性選択肢ダイアログタイトル
			String title_txt = resource
					.getString(R.string.dialog_attribute_title);

			// スピナーを追加
			gender_spinner = CommonMethod.create_spinner(getActivity(),
					RootActivityImpl.app_data.gender_attr);
			// ダイアログタイトル設定
			gender_spinner.set_title(title_txt);

			// リスナーの設定
			AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
				// position indexes gender_attr, the list the spinner was built from, so the two
				// must stay the same list.
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (isGenderClick) {
						isGenderClick = false;
						String choice = RootActivityImpl.app_data.gender_attr
								.get(position);
						gender.setText(choice);
					}
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			};
			// The same listener is passed to both setters; the click flag is cleared on the first
			// callback, so a second callback for the same tap changes nothing.
			gender_spinner.setOnItemSelectedListener(itemListener);
			gender_spinner
					.setOnItemSelectedEvenIfUnchangedListener(itemListener);

			// placeholder
			String hint = resource.getString(R.string.member_attribute_hint);

			// 入力エリア配置
			gender = new TextView(getActivity());
			gender.setTextColor(Color.rgb(61, 49, 28));
			gender.setHint(hint);
			gender.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			gender.setPadding(20, 0, 0, 0);

			String gender_attr = RootActivityImpl.user_data.getUser_Gender();
			// Prefills the saved gender. The value must be non-null: isEmpty on null throws, and
			// the outer catch then leaves the form unfinished.
			if (!gender_attr.isEmpty() && !gender_attr.equals("")) {
				gender.setText(gender_attr);
			}

			// Tapping the visible row opens the hidden spinner's choices; the flag marks the next
			// selection as coming from the user.
			gender.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					isGenderClick = true;
					gender_spinner.performClick();
				}
			});

			// Each row spans the device width and is 13.75% of it tall. For a 1080-pixel width
			// that is 148 pixels, and the gender row starts at (int)(1080*0.354) = 382.
			FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(
					(int) root.getDEVICE_WIDTH(), (int) (root
							.getDEVICE_WIDTH() * 0.1375));
			rl.gravity = Gravity.RIGHT;
			rl.topMargin = (int) (root.getDEVICE_WIDTH() * 0.354);

			// Added invisible so the spinner can still be clicked from code while the TextView is
			// what the user sees.
			gender_spinner.setVisibility(View.INVISIBLE);
			layout_firm.addView(gender_spinner);
			gender.setLayoutParams(rl);
			// A right padding of 4.6% of the width keeps right-aligned text off the edge; this
			// call also replaces the 20-pixel left padding set earlier with 0.
			gender.setPadding(0, 0,
					(int) (root.getDEVICE_WIDTH() * 0.046), 0);
			layout_firm.addView(gender);

			// スピナーを追加
			age_spinner = CommonMethod.create_spinner(getActivity(),
					RootActivityImpl.app_data.age_attr);
			// ダイアログタイトル設定
			age_spinner.set_title(title_txt);
			// リスナーの設定
			AdapterView.OnItemSelectedListener itemListener1 = new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					if (isAgeClick) {
						isAgeClick = false;
						String choice = RootActivityImpl.app_data.age_attr
								.get(position);
						age.setText(choice);
					}
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			};
			age_spinner.setOnItemSelectedListener(itemListener1);
			age_spinner
					.setOnItemSelectedEvenIfUnchangedListener(itemListener1);

			// 入力エリア配置
			age = new TextView(getActivity());
			age.setTextColor(Color.rgb(61, 49, 28));
			age.setHint(hint);
			age.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			age.setPadding(20, 0, 0, 0);

			String age_attr = RootActivityImpl.user_data.getUser_Age();
			if (!age_attr.isEmpty() && !age_attr.equals("")) {
				age.setText(age_attr);
			}

			age.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isAgeClick = true;
					age_spinner.performClick();
				}
			});

			FrameLayout.LayoutParams rl1 = new FrameLayout.LayoutParams(
					(int) root.getDEVICE_WIDTH(), (int) (root
							.getDEVICE_WIDTH() * 0.1375));
			rl1.gravity = Gravity.RIGHT;
			// Age row at 49.05% of the width, 529 pixels for a width of 1080.
			rl1.topMargin = (int) (root.getDEVICE_WIDTH() * 0.4905);

			age_spinner.setVisibility(View.INVISIBLE);
			layout_firm.addView(age_spinner);
			age.setLayoutParams(rl1);
			age.setPadding(0, 0,
					(int) (root.getDEVICE_WIDTH() * 0.046), 0);
			layout_firm.addView(age);

			// Grey two-line label for the first app-defined property, in a left column 23.03% of
			// the width wide, level with the attr1 row.
			TextView attr_title = new TextView(getActivity());

			attr_title.setTextColor(Color.rgb(187, 187, 187));
			attr_title.setGravity(Gravity.CENTER_VERTICAL);
			attr_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					16.0f);
			attr_title.setLines(2);

			String title = RootActivityImpl.app_data
					.getApp_Property_Title1();
			attr_title.setText(title);

			FrameLayout.LayoutParams rl2 = new FrameLayout.LayoutParams(
					(int) (root.getDEVICE_WIDTH() * 0.2303),
					(int) (root.getDEVICE_WIDTH() * 0.1375));
			rl2.gravity = Gravity.LEFT;
			rl2.leftMargin = (int) (root.getDEVICE_WIDTH() * 0.046);
			rl2.topMargin = (int) (root.getDEVICE_WIDTH() * 0.62);
			attr_title.setLayoutParams(rl2);
			layout_firm.addView(attr_title);

			// スピナーを追加
			if (RootActivityImpl.app_data.getApp_Property_Choice1() != null) {
				// A null choice list gives a spinner over an empty list, so the dialog offers
				// nothing and attr1 keeps its saved value or hint.
				attr1_spinner = CommonMethod.create_spinner(getActivity(),
						RootActivityImpl.app_data.getApp_Property_Choice1());
			} else {
				ArrayList<String> choice = new ArrayList<String>();
				attr1_spinner = CommonMethod.create_spinner(getActivity(),
						choice);

			}
			// ダイアログタイトル設定
			attr1_spinner.set_title(title_txt);
			// リスナーの設定
			AdapterView.OnItemSelectedListener itemListener2 = new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					// Reads the choice from the app data again, not from the adapter, so that list
					// must still match the one the spinner was built from.
					if (isAttr1Click) {
						isAttr1Click = false;

						String choice = RootActivityImpl.app_data
								.getApp_Property_Choice1().get(position);
						attr1.setText(choice);
					}
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			};
			attr1_spinner.setOnItemSelectedListener(itemListener2);
			attr1_spinner
					.setOnItemSelectedEvenIfUnchangedListener(itemListener2);

			// 入力エリア配置
			attr1 = new TextView(getActivity());
			attr1.setTextColor(Color.rgb(61, 49, 28));
			attr1.setHint(hint);
			attr1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			attr1.setPadding(20, 0, 0, 0);

			String property1 = RootActivityImpl.user_data.getUser_Attr1();
			if (!property1.isEmpty() && !property1.equals("")) {
				attr1.setText(property1);
			}
			attr1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isAttr1Click = true;
					attr1_spinner.performClick();
				}
			});

			FrameLayout.LayoutParams rl3 = new FrameLayout.LayoutParams(
					(int) root.getDEVICE_WIDTH(), (int) (root
							.getDEVICE_WIDTH() * 0.1375));

			rl3.gravity = Gravity.RIGHT;
			// attr1 row at 62% of the width, level with its label.
			rl3.topMargin = (int) (root.getDEVICE_WIDTH() * 0.62);

			attr1_spinner.setVisibility(View.INVISIBLE);
			layout_firm.addView(attr1_spinner);
			attr1.setLayoutParams(rl3);
			attr1.setPadding(0, 0,
					(int) (root.getDEVICE_WIDTH() * 0.046), 0);
			layout_firm.addView(attr1);

			TextView attr_title1 = new TextView(getActivity());
			attr_title1.setTextColor(Color.rgb(187, 187, 187));
			attr_title1.setGravity(Gravity.CENTER_VERTICAL);
			attr_title1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					16.0f);
			attr_title1.setLines(2);

			title = RootActivityImpl.app_data.getApp_Property_Title2();
			attr_title1.setText(title);

			FrameLayout.LayoutParams rl4 = new FrameLayout.LayoutParams(
					(int) (root.getDEVICE_WIDTH() * 0.2303),
					(int) (root.getDEVICE_WIDTH() * 0.1375));
			rl4.gravity = Gravity.LEFT;
			rl4.leftMargin = (int) (root.getDEVICE_WIDTH() * 0.046);
			rl4.topMargin = (int) (root.getDEVICE_WIDTH() * 0.7575);
			attr_title1.setLayoutParams(rl4);
			layout_firm.addView(attr_title1);

			// スピナーを追加
			if (RootActivityImpl.app_data.getApp_Property_Choice2() != null) {
				attr2_spinner = CommonMethod.create_spinner(getActivity(),
						RootActivityImpl.app_data.getApp_Property_Choice2());
			} else {
				ArrayList<String> choice = new ArrayList<String>();
				attr2_spinner = CommonMethod.create_spinner(getActivity(),
						choice);
			}
			// ダイアログタイトル設定
			attr2_spinner.set_title(title_txt);

			// リスナーの設定
			AdapterView.OnItemSelectedListener itemListener3 = new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					Log.d(TAG, "ItemSelected");
					if (isAttr2Click) {
						isAttr2Click = false;

						String choice = RootActivityImpl.app_data
								.getApp_Property_Choice2().get(position);
						attr2.setText(choice);
					}
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			};
			attr2_spinner.setOnItemSelectedListener(itemListener3);
			attr2_spinner
					.setOnItemSelectedEvenIfUnchangedListener(itemListener3);

			// 入力エリア配置
			attr2 = new TextView(getActivity());
			attr2.setTextColor(Color.rgb(61, 49, 28));
			attr2.setHint(hint);
			attr2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			attr2.setPadding(20, 0, 0, 0);

			String property2 = RootActivityImpl.user_data.getUser_Attr2();
			if (!property2.isEmpty() && !property2.equals("")) {
				attr2.setText(property2);
			}
			attr2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isAttr2Click = true;
					attr2_spinner.performClick();
				}
			});

			// attr2 shares its row with the second label at 75.75%: it is 54.7% of the width wide
			// and right-aligned with a right margin of 4.6%.
			FrameLayout.LayoutParams rl5 = new FrameLayout.LayoutParams(
					(int) (root.getDEVICE_WIDTH() * 0.5470),
					(int) (root.getDEVICE_WIDTH() * 0.1375));
			rl5.gravity = Gravity.RIGHT;
			rl5.rightMargin = (int) (root.getDEVICE_WIDTH() * 0.046);
			rl5.topMargin = (int) (root.getDEVICE_WIDTH() * 0.7575);
			attr2_spinner.setVisibility(View.INVISIBLE);
			layout_firm.addView(attr2_spinner);
			attr2.setLayoutParams(rl5);
			attr1.setPadding(0, 0,
					(int) (root.getDEVICE_WIDTH() * 0.046), 0);
			layout_firm.addView(attr2);

			// Without the favourite frame the button starts at 89.5% of the width plus 35 design
			// units; for a width of 1080 and a pos_scale of 2 that is 966 + 70 = 1036.
			pos = (int) (root.getDEVICE_WIDTH() * 0.895)
					+ (int) (35f * pos_scale);

			// お気に入り登録の利用可否を確認
			if (RootActivityImpl.app_data.getApp_Favorite_Use()) {

				// The frame sits 55 design units below the 89.5% line and reports toggles to
				// change_favorite. pos then moves past it by its height plus 35 units, so the
				// button always lands below it.
				FavoriteChangeFrame change_frame = new FavoriteChangeFrame(
						getActivity());

				change_frame.init_layout(root, true);
				change_frame
						.setOnFavoriteChangeFrameCallbackListener(MemberFragment.this);

				FrameLayout.LayoutParams layout_frame1 = new FrameLayout.LayoutParams(
						(int) root.getDEVICE_WIDTH(),
						change_frame.frame_height);

				layout_frame1.topMargin = (int) (root.getDEVICE_WIDTH() * 0.895)
						+ (int) (55f * pos_scale);
				change_frame.setLayoutParams(layout_frame1);
				layout_firm.addView(change_frame);

				pos = pos + change_frame.frame_height
						+ (int) (35f * pos_scale);

				// Seeds the register queue with the saved favourites, so check_favorite passes if
				// any exist; getRegist_Shop later returns null for these IDs.
				if (RootActivityImpl.favorite_list.getFavorite_Ids() != null
						&& RootActivityImpl.favorite_list.getFavorite_Ids()
								.size() != 0) {
					favorite_regist.addAll(RootActivityImpl.favorite_list
							.getFavorite_Ids());
				}
			}

			// 登録ボタンを追加
			ImageButton button = new ImageButton(getActivity());
			button.setScaleType(ScaleType.CENTER_CROP);
			bmp = BitmapFactory.decodeResource(resource,
					R.drawable.member_btn_start);
			if (scale != 1.0f)
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp
						.getHeight() * scale);
			button.setImageBitmap(bmp);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				button.setBackgroundDrawable(null);
			else
				button.setBackground(null);

			FrameLayout.LayoutParams fl3 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// Placed by topMargin at the running offset, with 48 design units of margin below it.
			fl3.gravity = Gravity.LEFT | Gravity.TOP;
			fl3.leftMargin = 0;
			fl3.topMargin = pos;
			fl3.bottomMargin = (int) (48f * pos_scale);
			button.setLayoutParams(fl3);
			layout_firm.addView(button);

			// With isRequire set, every built attribute field must be non-empty, and when
			// favourites are used at least one shop must be queued. Otherwise ATTR_ALERT is sent
			// with a null bundle and nothing is registered. The checks run before the isRegist
			// test, so a rejected tap does not use up the one registration.
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// 属性入力チェック

					// 空白入力チェックをする設定の場合
					if (isRequire) {
						// 空白があれば終了
						if (!check_attr()) {
							send_event(TAG, "ATTR_ALERT", null);
							return;
						}
						// お気に入りに登録するショップがあるかを確認
						if (isFavorite) {
							if (!check_favorite()) {
								send_event(TAG, "ATTR_ALERT", null);
								return;
							}
						}
					}

					if (isRegist) {
						return;
					}

					isRegist = true;

					/**********************************************
					 * 種類毎メッセージの格納 送信内容
					 **********************************************/

					Bundle bundle = new Bundle();
					//新規登録か判定
					if (RootActivityImpl.user_data.getUser_ID() == null
							|| RootActivityImpl.user_data.getUser_ID()
							.equals("")) {
						// ATTR_REGIST is false when no user ID exists yet and true for an existing
						// user.
						bundle.putBoolean("ATTR_REGIST", false);
					} else {
						bundle.putBoolean("ATTR_REGIST", true);
					}

					// 会員登録イベント送信
					send_event(TAG, "member_regist", bundle);

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same attribute form as set_attr with a numeric card number field above it. The rows after
	 * the card image sit lower, so their fractions of the width are larger. The favourite frame
	 * follows the list image at a running offset rather than a fixed fraction.
	 */
	public void set_attr_card() {

		try {

			root = (RootActivityImpl) getActivity();

			resource = getActivity().getResources();

			// スクロールレイアウトを取得
			ScrollView scrollview = (ScrollView) root_view
					.findViewById(R.id.scrollView1);
			FrameLayout layout_firm = (FrameLayout) scrollview
					.findViewById(R.id.member_frame);
			layout_firm.setBackgroundColor(Color.rgb(241, 240, 235));

			// 画像を取得
			Bitmap bmp = BitmapFactory.decodeResource(resource,
					R.drawable.install_attribute_title);
			// Same width-fit scaling as the other builders.
			float scale = root.getDEVICE_WIDTH() / bmp.getWidth();
			if (scale != 1.0f)
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp
						.getHeight() * scale);
			float pos_scale = CommonMethod.setScaleSize(getActivity()) * scale;

			ImageView imageView = new ImageView(getActivity());
			imageView.setImageBitmap(bmp);
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.TOP;
			imageView.setLayoutParams(fl);
			layout_firm.addView(imageView);

			// Top of the card image: the scaled title height plus 30 times the image scale.
			int pos = (int) (bmp.getHeight()
					+ 30f * root.getIMAGE_SCALE());

			// カード番号入力用背景
			bmp = BitmapFactory.decodeResource(resource,
					R.drawable.install_user_card);
			if (scale != 1.0f)
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp
						.getHeight() * scale);

			// Height of the scaled card background; only the watcher below reads it.
			final int img_height = bmp.getHeight();
			// フレームに追加
			ImageView card_image = new ImageView(getActivity());
			card_image.setImageBitmap(bmp);
			FrameLayout.LayoutParams fl3 = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			fl3.topMargin = pos;
			card_image.setLayoutParams(fl3);
			layout_firm.addView(card_image);

			// カード番号入力
			String placeholder = resource
					.getString(R.string.member_cardnumber_hint);
			card_number = new EditText(getActivity());

			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				card_number.setBackgroundDrawable(null);
			else
				card_number.setBackground(null);

			card_number.bringToFront();
			// Digits only; the LengthFilter below caps the field at 10 characters, whether typed
			// or pasted.
			card_number.setInputType(InputType.TYPE_CLASS_NUMBER);
			card_number
					.setTextSize((int) (13.0f * root.getIMAGE_SCALE()));
			card_number.setGravity(Gravity.RIGHT
					| Gravity.CENTER_VERTICAL);
			card_number.setHint(placeholder);
			card_number.setEllipsize(TruncateAt.END);
			card_number.setSingleLine();
			card_number.setHintTextColor(Color.rgb(61, 49, 28));
			card_number.setEnabled(true);
			card_number.setMaxLines(1);

			// 入力桁制限定義を設定
			InputFilter[] _inputFilter = new InputFilter[] { new InputFilter.LengthFilter(
					10) };
			// 入力桁制限設定
			card_number.setFilters(_inputFilter);

			card_number.setTypeface(Typeface.createFromAsset(getActivity()
					.getAssets(), "fonts/OSP-DIN.ttf"));

			// A saved card number is shown at once in the larger 32-scale font used for filled
			// text.
			if (RootActivityImpl.user_data.getUser_Card_Number() != null
					&& RootActivityImpl.user_data.getUser_Card_Number()
							.length() > 0) {
				card_number.setText(RootActivityImpl.user_data
						.getUser_Card_Number());
				card_number
						.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				card_number
						.setTextSize((int) (32.0f * root
								.getIMAGE_SCALE()));
			}

			// Switches the font between 32 times the image scale when filled and 13 when empty;
			// gravity stays right-aligned and centred vertically in both cases.
			card_number.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {

					SpannableStringBuilder sb = (SpannableStringBuilder) card_number
							.getText();
					String str = sb.toString();
					if (str != null && !str.equals("")) {

						card_number
								.setGravity(Gravity.RIGHT
										| Gravity.CENTER_VERTICAL);
						card_number
								.setTextSize((int) (32.0f * root
										.getIMAGE_SCALE()));

						FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
								(int) (538.0f * pos_scale),
								LayoutParams.WRAP_CONTENT);
						fl.gravity = Gravity.TOP;
						fl.leftMargin = (int) (pos_scale * 52.0);
						fl.topMargin = (int) (img_height * 0.495);
					} else {
						card_number
								.setGravity(Gravity.RIGHT
										| Gravity.CENTER_VERTICAL);

						card_number
								.setTextSize((int) (13.0f * root
										.getIMAGE_SCALE()));

						FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
								(int) (538.0f * pos_scale),
								(int) (img_height * 0.0857));
						fl.gravity = Gravity.TOP;
						fl.leftMargin = (int) (pos_scale * 52.0);
						fl.topMargin = (int) (img_height * 0.50);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					Log.d(TAG, "beforeTextChanged");
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					Log.d(TAG, "changed");
				}
			});

			// The card field takes a full-width row at 35.4% of the width.
			FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(
					(int) root.getDEVICE_WIDTH(), (int) (root
							.getDEVICE_WIDTH() * 0.1375));
			rl.gravity = Gravity.RIGHT;
			rl.topMargin = (int) (root.getDEVICE_WIDTH() * 0.354);

			card_number.setLayoutParams(rl);
			card_number.setPadding(0, 0,
					(int) (root.getDEVICE_WIDTH() * 0.046), 0);

			// カード番号入力欄を追加
			layout_firm.addView(card_number);

			// bmp still holds the card image here, so pos moves past it by its height plus 30
			// scaled pixels.
			pos += (int) (bmp.getHeight() + 30f * root.getIMAGE_SCALE());
			// 入力箇所背景
			bmp = BitmapFactory.decodeResource(resource,
					R.drawable.install_attribute_list);

			// meaca_flg selects the second list image; run calls this method only when that flag
			// is set.
			if (root.meaca_flg) {
				bmp = BitmapFactory.decodeResource(resource,
						R.drawable.install_attribute_list_2);
			}

			if (scale != 1.0f)
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp
						.getHeight() * scale);
			// フレームに追加
			ImageView list_image = new ImageView(getActivity());
			list_image.setImageBitmap(bmp);
			FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			fl1.topMargin = pos;
			list_image.setLayoutParams(fl1);

			layout_firm.addView(list_image);

			// 属性選択肢ダイアログタイトル
			String title_txt = resource
					.getString(R.string.dialog_attribute_title);

			// スピナーを追加
			gender_spinner = CommonMethod.create_spinner(getActivity(),
					RootActivityImpl.app_data.gender_attr);
			// ダイアログタイトル設定
			gender_spinner.set_title(title_txt);

			// リスナーの設定
			AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (isGenderClick) {
						isGenderClick = false;
						String choice = RootActivityImpl.app_data.gender_attr
								.get(position);
						gender.setText(choice);
					}
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			};
			gender_spinner.setOnItemSelectedListener(itemListener);
			gender_spinner
					.setOnItemSelectedEvenIfUnchangedListener(itemListener);

			// placeholder
			String hint = resource.getString(R.string.member_attribute_hint);

			// 入力エリア配置
			gender = new TextView(getActivity());

			gender.setTextColor(Color.rgb(61, 49, 28));
			gender.setHint(hint);
			gender.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			gender.setPadding(20, 0, 0, 0);

			String gender_attr = RootActivityImpl.user_data.getUser_Gender();
			if (!gender_attr.isEmpty() && !gender_attr.equals("")) {
				gender.setText(gender_attr);
			}

			gender.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					isGenderClick = true;
					gender_spinner.performClick();
				}
			});

			FrameLayout.LayoutParams rl1 = new FrameLayout.LayoutParams(
					(int) root.getDEVICE_WIDTH(), (int) (root
							.getDEVICE_WIDTH() * 0.1375));
			rl1.gravity = Gravity.RIGHT;
			// Rows start lower than in set_attr: gender at 66.15% of the width, age at 79.8%, and
			// the two properties at 92.75% and 106.5%. For a width of 1080 that is 714, 861, 1001
			// and 1150 pixels.
			rl1.topMargin = (int) (root.getDEVICE_WIDTH() * 0.6615);

			gender_spinner.setVisibility(View.INVISIBLE);
			layout_firm.addView(gender_spinner);
			gender.setLayoutParams(rl1);
			gender.setPadding(0, 0,
					(int) (root.getDEVICE_WIDTH() * 0.046), 0);
			layout_firm.addView(gender);

			// スピナーを追加
			age_spinner = CommonMethod.create_spinner(getActivity(),
					RootActivityImpl.app_data.age_attr);
			// ダイアログタイトル設定
			age_spinner.set_title(title_txt);
			// リスナーの設定
			AdapterView.OnItemSelectedListener itemListener1 = new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					if (isAgeClick) {
						isAgeClick = false;
						String choice = RootActivityImpl.app_data.age_attr
								.get(position);
						age.setText(choice);
					}
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			};
			age_spinner.setOnItemSelectedListener(itemListener1);
			age_spinner
					.setOnItemSelectedEvenIfUnchangedListener(itemListener1);

			// 入力エリア配置
			age = new TextView(getActivity());
			age.setTextColor(Color.rgb(61, 49, 28));
			age.setHint(hint);
			age.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			age.setPadding(20, 0, 0, 0);

			String age_attr = RootActivityImpl.user_data.getUser_Age();
			if (!age_attr.isEmpty() && !age_attr.equals("")) {
				age.setText(age_attr);
			}

			age.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isAgeClick = true;
					age_spinner.performClick();
				}
			});

			FrameLayout.LayoutParams rl2 = new FrameLayout.LayoutParams(
					(int) root.getDEVICE_WIDTH(), (int) (root
							.getDEVICE_WIDTH() * 0.1375));
			rl2.gravity = Gravity.RIGHT;
			rl2.topMargin = (int) (root.getDEVICE_WIDTH() * 0.798);

			age_spinner.setVisibility(View.INVISIBLE);
			layout_firm.addView(age_spinner);
			age.setLayoutParams(rl2);
			age.setPadding(0, 0,
					(int) (root.getDEVICE_WIDTH() * 0.046), 0);
			layout_firm.addView(age);

			TextView attr_title = new TextView(getActivity());

			attr_title.setTextColor(Color.rgb(187, 187, 187));
			attr_title.setGravity(Gravity.CENTER_VERTICAL);
			attr_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					16.0f);
			attr_title.setLines(2);

			String title = RootActivityImpl.app_data
					.getApp_Property_Title1();
			attr_title.setText(title);

			FrameLayout.LayoutParams rl3 = new FrameLayout.LayoutParams(
					(int) (root.getDEVICE_WIDTH() * 0.2303),
					(int) (root.getDEVICE_WIDTH() * 0.1375));
			rl3.gravity = Gravity.LEFT;
			rl3.leftMargin = (int) (root.getDEVICE_WIDTH() * 0.046);
			rl3.topMargin = (int) (root.getDEVICE_WIDTH() * 0.9275);
			attr_title.setLayoutParams(rl3);
			layout_firm.addView(attr_title);

			// スピナーを追加
			if (RootActivityImpl.app_data.getApp_Property_Choice1() != null) {
				attr1_spinner = CommonMethod.create_spinner(getActivity(),
						RootActivityImpl.app_data.getApp_Property_Choice1());
			} else {
				ArrayList<String> choice = new ArrayList<String>();
				attr1_spinner = CommonMethod.create_spinner(getActivity(),
						choice);

			}
			// ダイアログタイトル設定
			attr1_spinner.set_title(title_txt);
			// リスナーの設定
			AdapterView.OnItemSelectedListener itemListener2 = new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					if (isAttr1Click) {
						isAttr1Click = false;

						String choice = RootActivityImpl.app_data
								.getApp_Property_Choice1().get(position);
						attr1.setText(choice);
					}
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			};
			attr1_spinner.setOnItemSelectedListener(itemListener2);
			attr1_spinner
					.setOnItemSelectedEvenIfUnchangedListener(itemListener2);

			// 入力エリア配置
			attr1 = new TextView(getActivity());
			attr1.setTextColor(Color.rgb(61, 49, 28));
			attr1.setHint(hint);
			attr1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			attr1.setPadding(20, 0, 0, 0);

			String property1 = RootActivityImpl.user_data.getUser_Attr1();
			if (!property1.isEmpty() && !property1.equals("")) {
				attr1.setText(property1);
			}
			attr1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isAttr1Click = true;
					attr1_spinner.performClick();
				}
			});

			FrameLayout.LayoutParams rl4 = new FrameLayout.LayoutParams(
					(int) root.getDEVICE_WIDTH(), (int) (root
							.getDEVICE_WIDTH() * 0.1375));

			rl4.gravity = Gravity.RIGHT;
			rl4.topMargin = (int) (root.getDEVICE_WIDTH() * 0.9275);

			attr1_spinner.setVisibility(View.INVISIBLE);
			layout_firm.addView(attr1_spinner);
			attr1.setLayoutParams(rl4);
			attr1.setPadding(0, 0,
					(int) (root.getDEVICE_WIDTH() * 0.046), 0);
			layout_firm.addView(attr1);

			TextView attr_title1 = new TextView(getActivity());
			attr_title1.setTextColor(Color.rgb(187, 187, 187));
			attr_title1.setGravity(Gravity.CENTER_VERTICAL);
			attr_title1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					16.0f);
			attr_title1.setLines(2);

			title = RootActivityImpl.app_data.getApp_Property_Title2();
			attr_title1.setText(title);

			FrameLayout.LayoutParams rl5 = new FrameLayout.LayoutParams(
					(int) (root.getDEVICE_WIDTH() * 0.2303),
					(int) (root.getDEVICE_WIDTH() * 0.1375));
			rl5.gravity = Gravity.LEFT;
			rl5.leftMargin = (int) (root.getDEVICE_WIDTH() * 0.046);
			rl5.topMargin = (int) (root.getDEVICE_WIDTH() * 1.0650);
			attr_title1.setLayoutParams(rl5);
			layout_firm.addView(attr_title1);

			// スピナーを追加
			if (RootActivityImpl.app_data.getApp_Property_Choice2() != null) {
				attr2_spinner = CommonMethod.create_spinner(getActivity(),
						RootActivityImpl.app_data.getApp_Property_Choice2());
			} else {
				ArrayList<String> choice = new ArrayList<String>();
				attr2_spinner = CommonMethod.create_spinner(getActivity(),
						choice);
			}
			// ダイアログタイトル設定
			attr2_spinner.set_title(title_txt);

			// リスナーの設定
			AdapterView.OnItemSelectedListener itemListener3 = new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					Log.d(TAG, "ItemSelected");
					if (isAttr2Click) {
						isAttr2Click = false;

						String choice = RootActivityImpl.app_data
								.getApp_Property_Choice2().get(position);
						attr2.setText(choice);
					}
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			};
			attr2_spinner.setOnItemSelectedListener(itemListener3);
			attr2_spinner
					.setOnItemSelectedEvenIfUnchangedListener(itemListener3);

			// 入力エリア配置
			attr2 = new TextView(getActivity());
			attr2.setTextColor(Color.rgb(61, 49, 28));
			attr2.setHint(hint);
			attr2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			attr2.setPadding(20, 0, 0, 0);

			String property2 = RootActivityImpl.user_data.getUser_Attr2();
			if (!property2.isEmpty() && !property2.equals("")) {
				attr2.setText(property2);
			}
			attr2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isAttr2Click = true;
					attr2_spinner.performClick();
				}
			});

			FrameLayout.LayoutParams rl6 = new FrameLayout.LayoutParams(
					(int) (root.getDEVICE_WIDTH() * 0.5470),
					(int) (root.getDEVICE_WIDTH() * 0.1375));
			rl6.gravity = Gravity.RIGHT;
			rl6.rightMargin = (int) (root.getDEVICE_WIDTH() * 0.046);
			rl6.topMargin = (int) (root.getDEVICE_WIDTH() * 1.0650);
			attr2_spinner.setVisibility(View.INVISIBLE);
			layout_firm.addView(attr2_spinner);
			attr2.setLayoutParams(rl6);
			attr1.setPadding(0, 0,
					(int) (root.getDEVICE_WIDTH() * 0.046), 0);
			layout_firm.addView(attr2);

			// bmp is now the list image, so pos moves past it by its height plus 30 scaled pixels;
			// the favourite frame and the button are stacked from here.
			pos += (int) (bmp.getHeight() + 30f * root.getIMAGE_SCALE());
			// お気に入り登録の利用可否を確認
			if (RootActivityImpl.app_data.getApp_Favorite_Use()) {

				FavoriteChangeFrame change_frame = new FavoriteChangeFrame(
						getActivity());
				change_frame.init_layout(root, true);
				change_frame
						.setOnFavoriteChangeFrameCallbackListener(MemberFragment.this);

				FrameLayout.LayoutParams layout_frame1 = new FrameLayout.LayoutParams(
						(int) root.getDEVICE_WIDTH(),
						change_frame.frame_height);

				// The frame goes at the running offset, unlike in set_attr.
				layout_frame1.topMargin = pos;
				change_frame.setLayoutParams(layout_frame1);
				layout_firm.addView(change_frame);

				pos = pos + change_frame.frame_height
						+ (int) (35f * pos_scale);

				if (RootActivityImpl.favorite_list.getFavorite_Ids() != null
						&& RootActivityImpl.favorite_list.getFavorite_Ids()
								.size() != 0) {
					favorite_regist.addAll(RootActivityImpl.favorite_list
							.getFavorite_Ids());
				}
			}

			// 登録ボタンを追加
			ImageButton button = new ImageButton(getActivity());
			button.setScaleType(ScaleType.CENTER_CROP);
			bmp = BitmapFactory.decodeResource(resource,
					R.drawable.member_btn_start);
			if (scale != 1.0f)
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp
						.getHeight() * scale);
			button.setImageBitmap(bmp);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				button.setBackgroundDrawable(null);
			else
				button.setBackground(null);

			FrameLayout.LayoutParams fl7 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			fl7.gravity = Gravity.LEFT | Gravity.TOP;
			fl7.leftMargin = 0;
			fl7.topMargin = pos;
			fl7.bottomMargin = (int) (48f * pos_scale);
			button.setLayoutParams(fl7);
			layout_firm.addView(button);

			button.setOnClickListener(new OnClickListener() {

				// Same validation and one-shot registration as the set_attr button; here
				// check_attr also requires a card number, since card_number is built.
				@Override
				public void onClick(View v) {

					// 属性入力チェック

					// 空白入力チェックをする設定の場合
					if (isRequire) {
						// 空白があれば終了
						if (!check_attr()) {
							send_event(TAG, "ATTR_ALERT", null);
							return;
						}
						// お気に入りに登録するショップがあるかを確認
						if (isFavorite) {
							if (!check_favorite()) {
								send_event(TAG, "ATTR_ALERT", null);
								return;
							}
						}
					}

					if (isRegist) {
						return;
					}

					isRegist = true;

					/**********************************************
					 * 種類毎メッセージの格納 送信内容
					 **********************************************/

					Bundle bundle = new Bundle();
					//新規登録か判定
					if (RootActivityImpl.user_data.getUser_ID() == null
							|| RootActivityImpl.user_data.getUser_ID()
							.equals("")) {
						bundle.putBoolean("ATTR_REGIST", false);
					} else {
						bundle.putBoolean("ATTR_REGIST", true);
					}

					// 会員登録イベント送信
					send_event(TAG, "member_regist", bundle);

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the member card: a background chosen by stamp rank, replaced by a card image when
	 * meaca_flg is set, with the user ID printed over it as seven zero-padded digits. Bitmaps are
	 * scaled by IMAGE_SCALE alone, not fitted to the device width.
	 */
	public void set_member() {

		// Design-unit to pixel factor, used only for the ID's left offset.
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

		/**********************************************
		 * フレームレイアウトを取得
		 **********************************************/
		// スクロールビューを取得
		ScrollView scrollview = (ScrollView) root_view
				.findViewById(R.id.scrollView1);

		FrameLayout layout_firm = (FrameLayout) scrollview
				.findViewById(R.id.member_frame);

		/**********************************************
		 * フレーム背景(画像)を追加
		 **********************************************/

		// リソースの取得
		String rank = RootActivityImpl.user_data.getUser_StampRank();
		// Unknown ranks keep the default image; rank must be non-null, since equals is called on
		// it.
		int rank_id = R.drawable.member_user_id;
		if (rank.equals("bronze")) {
			rank_id = R.drawable.member_member_bronze;
		} else if (rank.equals("silver")) {
			rank_id = R.drawable.member_member_silver;
		} else if (rank.equals("gold")) {
			rank_id = R.drawable.member_member_gold;
		} else if (rank.equals("platinum")) {
			rank_id = R.drawable.member_member_platinum;
		}
		Bitmap bmp = BitmapFactory.decodeResource(resource, rank_id);

		if (root.meaca_flg) {
			bmp = BitmapFactory.decodeResource(resource,
					R.drawable.member_card);
		}

		// Resized only when the image scale differs from 1.
		if (root.getIMAGE_SCALE() != 1.0f)
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()
					* root.getIMAGE_SCALE(), bmp.getHeight()
					* root.getIMAGE_SCALE());

		// フレームに追加
		ImageView card_image = new ImageView(getActivity());
		card_image.setImageBitmap(bmp);
		layout_firm.addView(card_image);

		/**********************************************
		 * フレーム上にユーザーIDを表示
		 **********************************************/

		// カードIDを作成
		TextView card_id_text = new TextView(getActivity());

		// 入力方法
		card_id_text
				.setInputType(android.text.InputType.TYPE_CLASS_TEXT);

		// フォント
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/OSP-DIN.ttf");

		card_id_text.setTypeface(tf);

		// 文字のサイズ
		card_id_text.setTextSize((int) (70.0f * root.getIMAGE_SCALE()));

		// 文字色
		card_id_text.setTextColor(Color.BLACK);

		card_id_text.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);

		// ユーザーID文字列を生成
		String user_id = String.format("%1$07d", Integer.valueOf(RootActivityImpl.user_data
				.getUser_ID()));

		// The ID is parsed as an int and padded to seven digits, so "42" shows as 0000042; a null
		// or non-numeric ID makes Integer.valueOf throw NumberFormatException.
		card_id_text.setText(user_id);

		FrameLayout.LayoutParams fL1 = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Centred horizontally and raised 22.5% of the card height from the bottom; the left
		// margin of 90 units shifts the centred text to the right.
		fL1.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		fL1.bottomMargin = (int) (bmp.getHeight() * 0.225);
		fL1.leftMargin = (int) (90.0f * pos_scale);

		card_id_text.setLayoutParams(fL1);
		layout_firm.addView(card_id_text);

	}

	public void setInvite(boolean param) {

		isInvite = param;

	}

	/**
	 * Callbacks for invite_text's registration of this fragment as a watcher; they do nothing.
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Returns move_text's text, or a single space when it is empty; move_text exists only after
	 * set_layout.
	 */
	public String getTransfer() {

		// 送信パラメータを引数に格納
		SpannableStringBuilder sb = (SpannableStringBuilder) move_text
				.getText();
		String str = sb.toString();

		if (str == null || str.equals(""))
			str = " ";

		return str;
	}

	/**
	 * Returns invite_text's text, with a single space in place of an empty field.
	 */
	public String getIntroduce() {
		SpannableStringBuilder sb = (SpannableStringBuilder) invite_text
				.getText();
		String str = sb.toString();
		if (str == null || str.equals(""))
			str = " ";
		return str;
	}

	/**
	 * Posts to the main looper, so any thread may call it. Setting the empty text also runs the
	 * invite watcher's empty branch before the field is disabled.
	 */
	public void invite_clear() {

		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {
			public void run() {
				invite_text.setText("");
				invite_text.setEnabled(false);
			}
		});
	}

	/**
	 * Checks the card number, gender, age and the two properties in that order, and returns false
	 * at the first built field that is empty. Fields that were never built are skipped, so with no
	 * attribute form it returns true. A TextView showing only its hint counts as empty, because
	 * getText does not include the hint.
	 */
	private boolean check_attr() {

		boolean result = false;
		Log.d(TAG, "check_attr");

		// カードナンバーの入力チェック
		if (card_number != null) {

			SpannableStringBuilder sb = (SpannableStringBuilder) card_number
					.getText();
			String str = sb.toString();

			if (str == null || str.equals("")) {
				Log.d(TAG, "false");
				return result;
			} else {
				Log.d(TAG, "true");
			}
		}

		// 性別の入力チェック
		if (gender != null) {

			String str = gender.getText().toString();
			if (str == null || str.equals("")) {
				Log.d(TAG, "false");
				return result;
			} else {
				Log.d(TAG, "true");
			}
		}

		// 年代の入力チェック
		if (age != null) {

			String str = age.getText().toString();
			if (str == null || str.equals("")) {
				return result;
			}
		}

		// 属性その1の入力チェック
		if (attr1 != null) {

			String str = attr1.getText().toString();
			if (str == null || str.equals("")) {
				return result;
			}
		}

		// 属性その2の入力チェック
		if (attr2 != null) {

			String str = attr2.getText().toString();
			if (str == null || str.equals("")) {
				return result;
			}
		}

		result = true;
		return result;
	}

	/**
	 * Builds a query fragment from each non-empty built field, each part starting with "&". Card
	 * 1234567890 and gender male, with the rest empty, give "&card_number=1234567890&gender=male";
	 * with nothing filled the result is the empty string.
	 */
	public String getAttribute() {

		String params = "";
		// カードナンバーを引数に追加
		if (card_number != null) {

			SpannableStringBuilder sb = (SpannableStringBuilder) card_number
					.getText();
			String str = sb.toString();

			if (str != null && !str.equals("")) {
				params = "&card_number=" + str;
			}
		}

		// 性別を引数に格納
		if (gender != null) {

			String str = gender.getText().toString();
			if (str != null && !str.equals(""))
				params = params + "&gender=" + str;
		}

		// 年代を引数に格納
		if (age != null) {

			String str = age.getText().toString();
			if (str != null && !str.equals(""))
				params = params + "&age=" + str;
		}

		// 第1属性を引数に格納
		if (attr1 != null) {

			String str = attr1.getText().toString();
			if (str != null && !str.equals(""))
				params = params + "&property_param1=" + str;
		}

		// 第2属性を引数に格納
		if (attr2 != null) {

			String str = attr2.getText().toString();
			if (str != null && !str.equals(""))
				params = params + "&property_param2=" + str;
		}

		Log.d(TAG, params);

		return params;
	}

	/**
	 * True when at least one shop ID is queued for registration, including saved favourites seeded
	 * during layout.
	 */
	private boolean check_favorite() {

		boolean result = false;

		if (favorite_regist == null || favorite_regist.size() == 0) {
			return result;
		}

		result = true;

		return result;
	}

	/**
	 * Removes the head of favorite_regist and returns it as a string, or null if it is already a
	 * saved favourite. It also returns null on an empty queue, so existRegist_Shop is what tells
	 * the cases apart. With queue [5, 8] and saved [5], the first call returns null and the second
	 * returns "8".
	 */
	public String getRegist_Shop() {

		String shops_id = null;

		if (favorite_regist.size() != 0) {

			// The Integer head is unboxed to int, and contains(id) boxes it again, so the
			// saved-list lookup compares values.
			int id = favorite_regist.get(0);
			favorite_regist.remove(0);

			if (RootActivityImpl.favorite_list.getFavorite_Ids() != null
					&& RootActivityImpl.favorite_list.getFavorite_Ids().size() != 0) {

				if (RootActivityImpl.favorite_list.getFavorite_Ids()
						.contains(id)) {
					shops_id = null;
				} else {
					shops_id = String.valueOf(id);
				}

			} else {
				shops_id = String.valueOf(id);
			}
		}

		return shops_id;
	}

	/**
	 * Lets callers loop over getRegist_Shop, whose null result alone does not show the queue is
	 * empty.
	 */
	public boolean existRegist_Shop() {
		if (favorite_regist.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Removes the head of favorite_delete and returns it as a string, or null when the queue is
	 * empty; no filtering is needed, because change_favorite queues only saved favourites.
	 */
	public String getDelete_Shop() {

		String shops_id = null;

		if (favorite_delete.size() != 0) {

			int id = favorite_delete.get(0);
			favorite_delete.remove(0);
			shops_id = String.valueOf(id);
		}

		return shops_id;
	}

	public boolean existDelete_Shop() {

		if (favorite_delete.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Applies one toggle from the favourite frame. Switching on removes the shop from the delete
	 * queue and adds it once to the register queue. Switching off queues a saved favourite once
	 * for deletion and removes the shop from the register queue. With saved [5], turning 5 off
	 * gives delete [5] without 5 in register; turning it on again empties delete and re-adds 5.
	 */
	@Override
	public void change_favorite(Bundle bundle) {

		int shop_id;
		// This local shadows the isRegist field: it is the toggle direction, not the registration
		// guard.
		boolean isRegist = bundle.getBoolean("FAVORITE_REGIST");

		// お気に入り店舗IDを格納
		shop_id = bundle.getInt("FAVORITE_ID");
		Log.d(TAG, "shop_id " + String.valueOf(shop_id));

		if (isRegist) {

			// 削除お気に入りから重複店舗を削除
			if (favorite_delete.contains(shop_id)) {
				// indexOf then remove(int) removes by position; passing the int shop_id straight
				// to remove would treat it as an index.
				int delete_id = favorite_delete.indexOf(shop_id);
				favorite_delete.remove(delete_id);
			}

			// The queue holds the saved favourites too (seeded with the layout), so a saved shop
			// switched off and on again goes back in; getRegist_Shop sends nothing for it.
			// 登録お気に入りが存在すればIDを格納
			if (favorite_regist.size() != 0
					&& !favorite_regist.contains(shop_id)) {
				// Together with the branch below, this adds shop_id only when it is not already
				// queued, so the register queue holds no duplicates.
				favorite_regist.add(shop_id);

			} else if (favorite_regist.size() == 0) {
				favorite_regist.add(shop_id);
			}

		} else {

			// 既に登録済みのお気に入りか判定
			if (RootActivityImpl.favorite_list.getFavorite_Ids() != null
					&& RootActivityImpl.favorite_list.getFavorite_Ids().size() != 0) {

				// Only saved favourites are queued for deletion; a shop that was only pending
				// registration is just taken out of the register queue below.
				if (RootActivityImpl.favorite_list.getFavorite_Ids()
						.contains(shop_id)) {

					// 削除お気に入りを格納
					if (favorite_delete.size() != 0
							&& !favorite_delete.contains(shop_id)) {
						favorite_delete.add(shop_id);

					} else if (favorite_delete.size() == 0) {
						favorite_delete.add(shop_id);
					}
				}

			}

			// 登録お気に入りの中に含まれていたら削除
			if (favorite_regist.contains(shop_id)) {
				// Same index-based removal as in the branch above.
				int regist_id = favorite_regist.indexOf(shop_id);
				favorite_regist.remove(regist_id);
			}

		}
	}

}
