/*
 * Builds the app's top screen: a swipeable image pager with a dot-style page indicator, and five
 * themed navigation buttons below it, all sized from the host activity's scale factors and device
 * width. onCreateView inflates the layout once and starts a worker thread whose only job is to
 * post do_layout to the main looper. do_layout then fills the pager, adds the indicator, creates
 * and places the buttons, wires their clicks, and applies backgrounds, icons and sizes from the
 * static theme data. Each button click plays one shared animation and, when it ends, asks the
 * listener to open another page, while page_selected and pageListener keep pager and indicator in
 * step.
 */
package jp.gartador.petitemaison.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.common.method.CustomPagerAdapter;
import jp.gartador.petitemaison.common.method.PageControl;
import jp.gartador.petitemaison.data.AppData;
import jp.gartador.petitemaison.data.ThemaData;

/**
 * Implements Runnable so the fragment itself can be handed to the Thread started in onCreateView,
 * and the page-control listener so taps on the indicator move the pager.
 */
public class TopFragment extends AbstractCommonFragment implements
		PageControl.OnPageControlListener, Runnable {

	//ViewパーツオブジェクトClass
	private CustomPagerAdapter _pagerAdapter;
	/**
	 * Assigned in create_image_area and read by page_selected and pageListener; it stays null
	 * until the posted layout task has run.
	 */
	private ViewPager _viewpager = null;

	/**
	 * Activity resources captured in onCreate; used to decode the tiled background pattern and to
	 * load each button icon.
	 */
	Resources resource;

	/**
	 * Replaced with new Button objects on every create_button_area call; set_base_layout and
	 * set_button_action dereference these fields, so both must run after it.
	 */
	private Button btn_top_left, btn_top_right;
	private Button btn_bottom_left, btn_bottom_center, btn_bottom_right;

	/**
	 * Host activity cast in onCreate; read for scale factors, device width, navigation, footer,
	 * spinner and analytics calls.
	 */
	RootActivityImpl root;
	/**
	 * Inflated view tree kept across onCreateView calls, so the screen is built only once per
	 * fragment instance.
	 */
	RelativeLayout root_view;
	/**
	 * Created and added to the top frame in create_page_control; pageListener updates its selected
	 * dot.
	 */
	private PageControl control;
	/**
	 * One animation instance shared by all five buttons; each click replaces its listener before
	 * starting it.
	 */
	Animation animation;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// onAttach runs before onCreate, so this log still uses whatever TAG held before onCreate
		// assigns the top-screen value.
		Log.d(TAG,"onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//　Top画面用のTAG設定
		TAG = "TopFragment";

		// The cast requires the host activity to be a RootActivityImpl; any other host throws
		// ClassCastException here.
		root = (RootActivityImpl) getActivity();
		resource = getActivity().getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d(TAG,"onCreateView");
		// With no container there is nowhere to show a view, so the fragment returns none and
		// builds nothing.
		if ( container == null) {
			return null;
		}

		// A view kept from an earlier onCreateView may still sit in the old container; a view that
		// has a parent cannot be added to another one, so it is detached before being returned
		// again.
		if ( root_view != null ) {

			ViewGroup tmp_parent = (ViewGroup) root_view.getParent();
			if ( tmp_parent != null ) {
				//親から取り外す
				tmp_parent.removeView(root_view);
			}
		}else {
			//Fragment自体 onCreate

			// The view is inflated only when none exists yet; once it exists it is reused
			// across onCreateView calls, so do_layout never runs twice on the same view tree.
			root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_top, null);


			// Loaded before the thread starts, so the animation exists before any button built by
			// do_layout can be clicked.
			animation = AnimationUtils.loadAnimation(getActivity(),R.anim.top_btn_anim);

			//画像などのリソース読み込みに時間がかかる処理は Thread化
			Thread thread = new Thread(this);
			thread.start();
		}

		// Returned before the posted do_layout can run, since that task waits for the main thread,
		// so the first frame shows the bare inflated layout.
		return root_view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG,"onActivityCreated");
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG,"onStart");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume resets the host's shared state for this screen: guide flag off, pre_fragment
		// 0, both navigation sides and their actions set to 0, and the footer shown with item 0
		// selected.
		if ( root != null ) {
			root.isFirstGuide = false;
			root.move_end();

			root.pre_fragment = 0;

			//ActionBarの情報更新
			if ( root.fragment_navigation != null ) {

				root.fragment_navigation.set_left(0);
				root.fragment_navigation.set_left_action(0);

				root.fragment_navigation.set_right(0);
				root.fragment_navigation.set_right_action(0);
			}

			//FooterBarの情報更新
			if ( root.fragment_footer != null ) {
				root.show_footer(true);
				root.fragment_footer.set_selected(0);
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		Log.d(TAG,"onPause");
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.d(TAG,"onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.d(TAG,"onDestroyView");
	}

	@Override
	public void onDestroy() {
		// boot_app is static, so clearing it outlives this fragment and is seen by any later code
		// that reads RootActivityImpl.boot_app.
		super.onDestroy();

		//起動処理を実施済みに
		RootActivityImpl.boot_app = false;

		Log.d(TAG,"onDestroy");
	}

	/**
	 * Executes on the worker thread and only schedules work: a Handler bound to the main looper
	 * runs the layout, spinner and tracking calls on the UI thread after onCreateView has
	 * returned.
	 */
	@Override
	public void run() {
	
		try{
			//レイアウト処理はメインスレッドで実行
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					do_layout();

					// The spinner is hidden only after do_layout returns, so it stays up while the
					// pager and buttons are being built.
					root.show_spinner(false);

					// GA 解析用トラッキング　画面遷移
					root.send_ga_screen(getActivity().getString(R.string.ga_top));

				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	
	}

	//==========ViewParts設定==========
	//  Viewパーツ関連の設定
	private void do_layout() {

		//画像エリア作成
		create_image_area();

		//page controllのライン
		create_page_control();

		//ボタンエリア作成
		create_button_area();

		//ボタンアクション設定
		set_button_action();

		// Runs last on purpose: it needs the five buttons made in create_button_area, and it sets
		// the top frame's background to null, removing the white fill create_page_control applied.
		set_base_layout();
	}

	// 画像エリア設置
	private void create_image_area() {

		// pos_scale multiplies the fixed layout numbers used throughout this class; with
		// WINDOW_SCALE 1.5 and IMAGE_SCALE 1.0 the pager gets a height of 540 × 1.5 = 810 px.
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
		ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
		FrameLayout base = (FrameLayout)scroll.findViewById(R.id.top_frame);
		_viewpager = (ViewPager) base.findViewById(R.id.viewPager);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int)(540.0f*pos_scale));

		_viewpager.setLayoutParams(fl);

		try {
			// TOPイメージの設定
			_pagerAdapter = new CustomPagerAdapter(getActivity());

			for (AppData.TopImage info : RootActivityImpl.app_data.getTop_Images_Data()) {
				// Entries with an ID of zero or less are skipped, so the adapter holds only
				// positive image IDs, in list order.
				if ( info.getTop_Image_ID() > 0 ) {
					_pagerAdapter.add(info.getTop_Image_ID());
				}
			}
			_viewpager.setAdapter(_pagerAdapter);
			// pageListener reads control, which create_page_control assigns right after this
			// method inside the same posted task, before any page event can be delivered.
			_viewpager.setOnPageChangeListener(pageListener);

			_viewpager.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// PageControlAdapter　作成
	private void create_page_control() {

		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
		ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
		FrameLayout base = (FrameLayout)scroll.findViewById(R.id.top_frame);

		// This white fill is temporary: set_base_layout runs later in do_layout and sets this
		// frame's background to null.
		base.setBackgroundColor(Color.WHITE);

		//  PageControl
		control = new PageControl(getActivity());
		control.setOnPageControlListener(this);

		// A theme color of 0 means not set, leaving PageControl's own colors in place; the same
		// rule holds for the inactive color below.
		if ( RootActivityImpl.thema.PAGE_CONTROL_COLOR != 0 ) {
			control.setPageControlSelectedColor(RootActivityImpl.thema.PAGE_CONTROL_COLOR);
		}

		if ( RootActivityImpl.thema.PAGE_NON_ACTIVE_CONTROL_COLOR != 0 ) {
			control.setPageControlColor(RootActivityImpl.thema.PAGE_NON_ACTIVE_CONTROL_COLOR);
		}

		//  画像の数だけページコントロールを追加
		int size = RootActivityImpl.app_data.getTop_Images_Data().size();
		// Adds one dot for each entry returned by getTop_Images_Data.
		for(int i = 0; i < size; i++) {
			control.setPageControl();
		}

		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Places the dots 480 × pos_scale below the frame top, inside the pager's 540 × pos_scale
		// height; with pos_scale 1.0 their top edge is 60 px above the pager's bottom edge.
		fl.topMargin = (int) (480 * pos_scale);
		control.setLayoutParams(fl);

		base.addView(control);
	}

	//	画面遷移ボタンのエリア作成
	private void create_button_area() {

		float pos_scale = this.root.getWINDOW_SCALE() * this.root.getIMAGE_SCALE();
		ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
		FrameLayout base = (FrameLayout)scroll.findViewById(R.id.top_frame);

		//各ボタン作成
		btn_top_left = new Button(getActivity());
		btn_top_right = new Button(getActivity());
		btn_bottom_left = new Button(getActivity());
		btn_bottom_center = new Button(getActivity());;
		btn_bottom_right = new Button(getActivity());

		// Holds the buttons only in the FULL_WIDTH or CLEAR_COLOR case; in the other case it is
		// created but never added to the screen.
		FrameLayout button_frame = new FrameLayout(getActivity());

		// 全幅表示または透明背景の場合は button_frame にボタンを配置
		if ( RootActivityImpl.thema.BTN_FRAME_PATTERN == ThemaData.TOP_BTN_FRAME_PATTERN.FULL_WIDTH
				|| RootActivityImpl.thema.BTN_BG_PATTERN == ThemaData.TOP_BTN_BG_PATTERN.CLEAR_COLOR ) {

			button_frame.addView(btn_top_left);
			button_frame.addView(btn_top_right);
			button_frame.addView(btn_bottom_left);
			button_frame.addView(btn_bottom_center);
			button_frame.addView(btn_bottom_right);

			//ボタンの背景をセット
			if ( RootActivityImpl.thema.BTN_BG != 0 ) {
				// BTN_BG is drawn once behind all five buttons as a shared backdrop; 0 leaves the
				// frame without a background.
				button_frame.setBackgroundResource(RootActivityImpl.thema.BTN_BG);
			}

			// 両側のマージン
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getActivity().getResources().getDisplayMetrics());
			// CLEAR_COLOR themes pass 58 to dip2px instead of 48, giving the frame a larger bottom
			// margin.
			int bottom_margin = CommonMethod.dip2px(getActivity(), 48);
			if ( RootActivityImpl.thema.BTN_BG_PATTERN == ThemaData.TOP_BTN_BG_PATTERN.CLEAR_COLOR ) {
				bottom_margin = CommonMethod.dip2px(getActivity(), 58);
			}

			// The frame spans the full device width with height DEVICE_WIDTH × BTN_BG_FRAME, e.g.
			// 720 × 0.6 = 432 px, and starts 510 × pos_scale from the top, overlapping the last 30
			// × pos_scale of the pager.
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)root.getDEVICE_WIDTH(),
					(int)(root.getDEVICE_WIDTH()*RootActivityImpl.thema.BTN_BG_FRAME));
			fl.gravity = Gravity.TOP;
			fl.topMargin = (int) (510 * pos_scale);
			fl.bottomMargin = bottom_margin;
			button_frame.setLayoutParams(fl);

			base.addView(button_frame);

		}else {

			//各ボタンをbaseに配置
			base.addView(btn_top_left);
			// Here each button is a direct child of the top frame; the last branch of
			// set_base_layout covers exactly this case and gives each button a top margin measured
			// from the top of that frame.
			base.addView(btn_top_right);
			base.addView(btn_bottom_left);
			base.addView(btn_bottom_center);
			base.addView(btn_bottom_right);
		}

	}

	// 背景設定等
	private void set_base_layout() {

		// Works in four passes: screen background, each button's background chosen by
		// BTN_BG_PATTERN, each button's icon, text and padding, and finally each button's
		// LayoutParams chosen by frame pattern.
		float pos_scale = this.root.getWINDOW_SCALE() * this.root.getIMAGE_SCALE();
		ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
		FrameLayout base = (FrameLayout)scroll.findViewById(R.id.top_frame);

		//スクロールとベースの背景をクリア
		if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
			scroll.setBackgroundDrawable(null);
			base.setBackgroundDrawable(null);
		}else {
			scroll.setBackground(null);
			base.setBackground(null);
		}

		//アプリ背景色の指定がある場合，色で塗りつぶす
		if ( RootActivityImpl.thema.APP_COLOR != 0 ) {
			Log.v(TAG, "app_color");
			root_view.setBackgroundColor(RootActivityImpl.thema.APP_COLOR);

		}else {

			//アプリ背景画像の指定がある場合，画像指定
			if ( RootActivityImpl.thema.APP_BG != 0 ) {
				Log.v(TAG, "app_BG");
				root_view.setBackgroundResource(RootActivityImpl.thema.APP_BG);

			}else {

				// Precedence is APP_COLOR, then APP_BG, then APP_PATTERN, each 0 meaning unset;
				// when all three are 0 the root keeps the background from the inflated layout.
				if ( RootActivityImpl.thema.APP_PATTERN != 0 ) {
					Log.v(TAG, "app_pattern");
					Bitmap bmp = BitmapFactory.decodeResource(resource,RootActivityImpl.thema.APP_PATTERN);

					BitmapDrawable tile = new BitmapDrawable(resource,bmp);
					tile.mutate();
					// REPEAT on both axes tiles the decoded bitmap across the whole root view
					// rather than stretching one copy.
					tile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
						root_view.setBackgroundDrawable(tile);
					}else {
						root_view.setBackground(tile);
					}
				}
			}
		}


		// Every named case styles all five buttons; a pattern not listed here leaves each button's
		// default background.
		switch( RootActivityImpl.thema.BTN_BG_PATTERN ) {

		case USE_IMG_BORDER	: //ボタンの枠線に適用
			//ボタンの枠線色が指定されている場合
			if ( RootActivityImpl.thema.BTN_BORDER_COLOR != 0 ) {
				int border_color = RootActivityImpl.thema.BTN_BORDER_COLOR;
			}
			//デフォルトの背景を設定
			btn_top_left.setBackgroundResource(R.drawable.button_border);
		// Each button takes its own drawable resource ID from the theme.
		case USE_IMG : // 画像をそのまま適用
			//btnに背景を設定する
			btn_top_left.setBackgroundResource(RootActivityImpl.thema.BTN_TOP_LEFT_BG);
			btn_top_right.setBackgroundResource(RootActivityImpl.thema.BTN_TOP_RIGHT_BG);

			btn_bottom_left.setBackgroundResource(RootActivityImpl.thema.BTN_BOTTOM_LEFT_BG);
			btn_bottom_center.setBackgroundResource(RootActivityImpl.thema.BTN_BOTTOM_CENTER_BG);
			btn_bottom_right.setBackgroundResource(RootActivityImpl.thema.BTN_BOTTOM_RIGHT_BG);
			break;
		case CLEAR_COLOR : //背景を透明に設定

			// Transparent buttons let the button_frame backdrop show through; CLEAR_COLOR always
			// places the buttons inside that frame in create_button_area.
			btn_top_left.setBackgroundColor(Color.TRANSPARENT);
			btn_top_right.setBackgroundColor(Color.TRANSPARENT);

			btn_bottom_left.setBackgroundColor(Color.TRANSPARENT);
			btn_bottom_center.setBackgroundColor(Color.TRANSPARENT);
			btn_bottom_right.setBackgroundColor(Color.TRANSPARENT);

			break;
		case USE_COLOR	: //基本枠線にカラーを設定
			//btnに背景を設定する(top)
			LayerDrawable btn_bg_lay;

			// A radius of exactly 0 picks the square top_border drawable, any other value picks
			// button_border; both are cast to LayerDrawable below, so both resources must be layer
			// lists or the cast throws, and their button_color layer is the one swapped for the
			// theme color.
			if ( RootActivityImpl.thema.BTN_FRAME_RADIUS == 0.0f ) {
				btn_top_left.setBackgroundResource(R.drawable.top_border);
			}else {
				//基本枠線に色を設定
				btn_top_left.setBackgroundResource(R.drawable.button_border);
			}
			//色の設定
			btn_bg_lay = (LayerDrawable)btn_top_left.getBackground();
			btn_bg_lay.setDrawableByLayerId(R.id.button_color, new ColorDrawable(RootActivityImpl.thema.BTN_TOP_LEFT_COLOR));
			// Asks for a redraw so the swapped color layer is shown.
			btn_bg_lay.invalidateSelf();

			if ( RootActivityImpl.thema.BTN_FRAME_RADIUS == 0.0f ) {
				btn_top_right.setBackgroundResource(R.drawable.top_border);
			}else {
				//基本枠線に色を設定
				btn_top_right.setBackgroundResource(R.drawable.button_border);
			}
			//色の設定
			btn_bg_lay = (LayerDrawable)btn_top_right.getBackground();
			btn_bg_lay.setDrawableByLayerId(R.id.button_color, new ColorDrawable(RootActivityImpl.thema.BTN_TOP_RIGHT_COLOR));
			btn_bg_lay.invalidateSelf();

			if ( RootActivityImpl.thema.BTN_FRAME_RADIUS == 0.0f ) {
				btn_bottom_left.setBackgroundResource(R.drawable.top_border);
			}else {
				//基本枠線に色を設定
				btn_bottom_left.setBackgroundResource(R.drawable.button_border);
			}
			//色の設定
			btn_bg_lay = (LayerDrawable)btn_bottom_left.getBackground();
			btn_bg_lay.setDrawableByLayerId(R.id.button_color, new ColorDrawable(RootActivityImpl.thema.BTN_BOTTOM_LEFT_COLOR));
			btn_bg_lay.invalidateSelf();

			if ( RootActivityImpl.thema.BTN_FRAME_RADIUS == 0.0f ) {
				btn_bottom_center.setBackgroundResource(R.drawable.top_border);
			}else {
				//基本枠線に色を設定
				btn_bottom_center.setBackgroundResource(R.drawable.button_border);
			}
			//色の設定
			btn_bg_lay = (LayerDrawable)btn_bottom_center.getBackground();
			btn_bg_lay.setDrawableByLayerId(R.id.button_color, new ColorDrawable(RootActivityImpl.thema.BTN_BOTTOM_CENTER_COLOR));
			btn_bg_lay.invalidateSelf();

			if ( RootActivityImpl.thema.BTN_FRAME_RADIUS == 0.0f ) {
				btn_bottom_right.setBackgroundResource(R.drawable.top_border);
			}else {
				//基本枠線に色を設定
				btn_bottom_right.setBackgroundResource(R.drawable.button_border);
			}
			btn_bg_lay = (LayerDrawable)btn_bottom_right.getBackground();
			btn_bg_lay.setDrawableByLayerId(R.id.button_color, new ColorDrawable(RootActivityImpl.thema.BTN_BOTTOM_RIGHT_COLOR));
			btn_bg_lay.invalidateSelf();
			break;
		case USE_COLOR_NO_BORDER : //色のみ指定(枠線なし)
			// With FULL_WIDTH the buttons get no background at all, so the shared BTN_BG set on
			// button_frame shows behind them.
			if ( RootActivityImpl.thema.BTN_FRAME_PATTERN == ThemaData.TOP_BTN_FRAME_PATTERN.FULL_WIDTH ) {
				//btnの背景をクリア
				if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
					btn_top_left.setBackgroundDrawable(null);
					btn_top_right.setBackgroundDrawable(null);

					btn_bottom_left.setBackgroundDrawable(null);
					btn_bottom_center.setBackgroundDrawable(null);
					btn_bottom_right.setBackgroundDrawable(null);
				} else {
					btn_top_left.setBackground(null);
					btn_top_right.setBackground(null);

					btn_bottom_left.setBackground(null);
					btn_bottom_center.setBackground(null);
					btn_bottom_right.setBackground(null);
				}

			}else if ( RootActivityImpl.thema.BTN_FRAME_RADIUS == 0.0f ) {

				btn_top_left.setBackgroundColor(RootActivityImpl.thema.BTN_TOP_LEFT_COLOR);
				btn_top_right.setBackgroundColor(RootActivityImpl.thema.BTN_TOP_RIGHT_COLOR);

				btn_bottom_left.setBackgroundColor(RootActivityImpl.thema.BTN_BOTTOM_LEFT_COLOR);
				btn_bottom_center.setBackgroundColor(RootActivityImpl.thema.BTN_BOTTOM_CENTER_COLOR);
				btn_bottom_right.setBackgroundColor(RootActivityImpl.thema.BTN_BOTTOM_RIGHT_COLOR);
			}else {

				// The float radius is truncated, e.g. 8.7 becomes 8, and used for every corner;
				// the array holds an x and y radius for each of the four corners.
				int radii = (int)RootActivityImpl.thema.BTN_FRAME_RADIUS;
				float outer[] = {radii, radii, radii, radii, radii, radii, radii, radii};
				float inner[] = {1f, 1f, 0f, 0f, 1f, 1f, 0f, 0f};

				ShapeDrawable shape;

				// A new ShapeDrawable is made per button because each one carries its own paint
				// color.
				shape = new ShapeDrawable(new RoundRectShape(outer, null, inner));
				shape.getPaint().setColor(RootActivityImpl.thema.BTN_TOP_LEFT_COLOR);
				if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
					btn_top_left.setBackgroundDrawable(shape);
				}else {
					btn_top_left.setBackground(shape);
				}
				shape = new ShapeDrawable(new RoundRectShape(outer, null, inner));
				shape.getPaint().setColor(RootActivityImpl.thema.BTN_TOP_RIGHT_COLOR);
				if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
					btn_top_right.setBackgroundDrawable(shape);
				} else {
					btn_top_right.setBackground(shape);
				}
				shape = new ShapeDrawable(new RoundRectShape(outer, null, inner));
				shape.getPaint().setColor(RootActivityImpl.thema.BTN_BOTTOM_LEFT_COLOR);
				if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
					btn_bottom_left.setBackgroundDrawable(shape);
				} else {
					btn_bottom_left.setBackground(shape);
				}
				shape = new ShapeDrawable(new RoundRectShape(outer, null, inner));
				shape.getPaint().setColor(RootActivityImpl.thema.BTN_BOTTOM_CENTER_COLOR);
				if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
					btn_bottom_center.setBackgroundDrawable(shape);
				} else {
					btn_bottom_center.setBackground(shape);
				}
				shape = new ShapeDrawable(new RoundRectShape(outer, null, inner));
				shape.getPaint().setColor(RootActivityImpl.thema.BTN_BOTTOM_RIGHT_COLOR);
				if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
					btn_bottom_right.setBackgroundDrawable(shape);
				} else {
					btn_bottom_right.setBackground(shape);
				}

			}
			break;
		case USE_COLOR_NO_SHADOW	: //影のない色枠付き
			if ( RootActivityImpl.thema.BTN_FRAME_RADIUS == 0.0f ) {

				btn_top_left.setBackgroundColor(RootActivityImpl.thema.BTN_TOP_LEFT_COLOR);
				btn_top_right.setBackgroundColor(RootActivityImpl.thema.BTN_TOP_RIGHT_COLOR);

				btn_bottom_left.setBackgroundColor(RootActivityImpl.thema.BTN_BOTTOM_LEFT_COLOR);
				btn_bottom_center.setBackgroundColor(RootActivityImpl.thema.BTN_BOTTOM_CENTER_COLOR);
				btn_bottom_right.setBackgroundColor(RootActivityImpl.thema.BTN_BOTTOM_RIGHT_COLOR);
			}else {

				int radii = (int)RootActivityImpl.thema.BTN_FRAME_RADIUS;
				// bdr is the border thickness: an inset of that size on every side turns the
				// rounded rectangle into a ring of that width.
				int bdr = (int)RootActivityImpl.thema.BTN_FRAME_WIDTH;

				int i;
				float outer[] = {radii, radii, radii, radii, radii, radii, radii, radii};
				RectF inset = new RectF(bdr, bdr, bdr, bdr);
				float inner[] = {radii, radii, radii, radii, radii, radii, radii, radii};

				ShapeDrawable shape;

				ColorDrawable button_color;
				Drawable bg_shape[] = new Drawable[2];
				LayerDrawable button_border;

				Button tmp_btn = null;
				int tmp_color = 0;

				// Index 0 to 4 maps to top-left, top-right, bottom-left, bottom-center and
				// bottom-right, so each button gets the same two-layer background with its own
				// fill color.
				for(i=0; i<5; i++) {
					tmp_btn = null;

					switch(i) {
					case 0	:
						tmp_color = RootActivityImpl.thema.BTN_TOP_LEFT_COLOR;
						tmp_btn = btn_top_left;
						break;
					case 1	:
						tmp_color = RootActivityImpl.thema.BTN_TOP_RIGHT_COLOR;
						tmp_btn = btn_top_right;
						break;
					case 2	:
						tmp_color = RootActivityImpl.thema.BTN_BOTTOM_LEFT_COLOR;
						tmp_btn = btn_bottom_left;
						break;
					case 3	:
						tmp_color = RootActivityImpl.thema.BTN_BOTTOM_CENTER_COLOR;
						tmp_btn = btn_bottom_center;
						break;
					case 4	:
						tmp_color = RootActivityImpl.thema.BTN_BOTTOM_RIGHT_COLOR;
						tmp_btn = btn_bottom_right;
						break;
					default:break;
					}

					shape = new ShapeDrawable(new RoundRectShape(outer, inset, inner));
					shape.getPaint().setColor(RootActivityImpl.thema.BTN_BORDER_COLOR);
					button_color = new ColorDrawable(tmp_color);
					bg_shape[0] = button_color;
					bg_shape[1] = shape;
					// The ring is the second layer, so it is drawn over the color fill in the
					// theme's border color.
					button_border = new LayerDrawable(bg_shape);

					if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
						tmp_btn.setBackgroundDrawable(button_border);
					} else {
						tmp_btn.setBackground(button_border);
					}
				}
			}
			break;
		default : break;
		}

		//ボタンに画像を配置
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inDensity = getResources().getDisplayMetrics().densityDpi;
		opts.inScaled = true;
		opts.inSampleSize = 1;
		BitmapFactory.decodeResource(resource,RootActivityImpl.thema.BTN_TOP_LEFT_IMG,opts);
		Drawable img;
		// Text size is 11 scaled by IMAGE_SCALE and truncated, e.g. 11 × 1.5 = 16.5 gives 16;
		// setTextSize treats the value as sp.
		int text_size = (int)(11 * root.getIMAGE_SCALE());
		// Top icons are 23.4% of the device width with a 0.79 height ratio: a 720 px width gives
		// 168 × 132 px.
		int top_img_width = (int)(root.getDEVICE_WIDTH()*0.234);
		int top_img_height = (int)(top_img_width*0.79);
		// dips pushes the icon down inside its slot and interval is the gap between icon and text;
		// with BTN_TOP_IMG_SHIFT_Y 0 and height 132 they are 21 and 26 px, and a positive shift
		// enlarges both.
		int dips = (int) (top_img_height*0.16+top_img_height*RootActivityImpl.thema.BTN_TOP_IMG_SHIFT_Y);
		int interval = (int) (top_img_height*0.20+top_img_height*RootActivityImpl.thema.BTN_TOP_IMG_SHIFT_Y);
		// The same BTN_TOP_IMG_SHIFT_Y is read as a dip value here; margin becomes the left and
		// right padding of all five buttons and half of it is taken off their top padding, while
		// padding (15 × IMAGE_SCALE) is taken off their bottom padding.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RootActivityImpl.thema.BTN_TOP_IMG_SHIFT_Y, getActivity().getResources().getDisplayMetrics());
		int padding = (int)(15*root.getIMAGE_SCALE());

		img = resource.getDrawable(RootActivityImpl.thema.BTN_TOP_LEFT_IMG);
		//imgにボタンに合わせた画像サイズ等を設定する。
		img.setBounds(0, dips, top_img_width, top_img_height+dips);
		// setCompoundDrawables uses the bounds just set, unlike the intrinsic-bounds variant, so
		// the icon's size and downward offset take effect.
		btn_top_left.setCompoundDrawables(null,img,null,null);
		btn_top_left.setCompoundDrawablePadding(interval);
		btn_top_left.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		btn_top_left.setText(RootActivityImpl.thema.BTN_TOP_LEFT_TXT);
		btn_top_left.setTextSize(text_size);
		btn_top_left.setTextColor(RootActivityImpl.thema.BTN_TXT_COLOR);
		// Top and bottom padding are derived from the button's current values, so the result
		// depends on this being applied once to a freshly created button.
		btn_top_left.setPadding(margin, btn_top_left.getPaddingTop()-margin/2, margin, btn_top_left.getPaddingBottom()-padding);

		img = resource.getDrawable(RootActivityImpl.thema.BTN_TOP_RIGHT_IMG);
		//imgにボタンに合わせた画像サイズ等を設定する。
		img.setBounds(0, dips, top_img_width, top_img_height+dips);
		btn_top_right.setCompoundDrawables(null,img,null,null);
		btn_top_right.setCompoundDrawablePadding(interval);
		btn_top_right.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		btn_top_right.setText(RootActivityImpl.thema.BTN_TOP_RIGHT_TXT);
		btn_top_right.setTextSize(text_size);
		btn_top_right.setTextColor(RootActivityImpl.thema.BTN_TXT_COLOR);
		btn_top_right.setPadding(margin, btn_top_right.getPaddingTop()-margin/2, margin, btn_top_right.getPaddingBottom()-padding);
		BitmapFactory.Options opts2 = new BitmapFactory.Options();
		opts2.inJustDecodeBounds = true;
		opts2.inDensity = getResources().getDisplayMetrics().densityDpi;
		opts2.inScaled = true;
		opts2.inSampleSize = 1;
		BitmapFactory.decodeResource(resource,RootActivityImpl.thema.BTN_BOTTOM_LEFT_IMG,opts2);
		// Bottom icons are 16.4% of the device width with a 0.774 ratio: 720 px gives 118 × 91 px,
		// with dips 18 and interval 22 when BTN_BOTTOM_IMG_SHIFT_Y is 0; margin and padding from
		// the top row are reused.
		int bottom_img_width = (int) (root.getDEVICE_WIDTH()*0.164);
		int bottom_img_height = (int) (bottom_img_width*0.774);
		dips = (int)(bottom_img_height*0.20+bottom_img_height*RootActivityImpl.thema.BTN_BOTTOM_IMG_SHIFT_Y);
		interval = (int)(bottom_img_height*0.25+bottom_img_height*RootActivityImpl.thema.BTN_BOTTOM_IMG_SHIFT_Y);
		img = resource.getDrawable(RootActivityImpl.thema.BTN_BOTTOM_LEFT_IMG);
		//imgにボタンに合わせた画像サイズ等を設定する。
		img.setBounds(0, dips, bottom_img_width, bottom_img_height+dips);
		btn_bottom_left.setCompoundDrawables(null,img,null,null);
		btn_bottom_left.setCompoundDrawablePadding(interval);
		btn_bottom_left.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		btn_bottom_left.setText(RootActivityImpl.thema.BTN_BOTTOM_LEFT_TXT);
		btn_bottom_left.setTextSize(text_size);
		btn_bottom_left.setTextColor(RootActivityImpl.thema.BTN_TXT_COLOR);
		btn_bottom_left.setPadding(margin, btn_bottom_left.getPaddingTop()-margin/2, margin, btn_bottom_left.getPaddingBottom()-padding);

		img = resource.getDrawable(RootActivityImpl.thema.BTN_BOTTOM_CENTER_IMG);
		//imgにボタンに合わせた画像サイズ等を設定する。
		img.setBounds(0, dips, bottom_img_width, bottom_img_height+dips);
		btn_bottom_center.setCompoundDrawables(null,img,null,null);
		btn_bottom_center.setCompoundDrawablePadding(interval);
		btn_bottom_center.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		btn_bottom_center.setText(RootActivityImpl.thema.BTN_BOTTOM_CENTER_TXT);
		btn_bottom_center.setTextSize(text_size);
		btn_bottom_center.setTextColor(RootActivityImpl.thema.BTN_TXT_COLOR);
		btn_bottom_center.setPadding(margin, btn_bottom_center.getPaddingTop()-margin/2, margin, btn_bottom_center.getPaddingBottom()-padding);

		img = resource.getDrawable(RootActivityImpl.thema.BTN_BOTTOM_RIGHT_IMG);
		//imgにボタンに合わせた画像サイズ等を設定する。
		img.setBounds(0, dips, bottom_img_width, bottom_img_height+dips);
		btn_bottom_right.setCompoundDrawables(null,img,null,null);
		btn_bottom_right.setCompoundDrawablePadding(interval);
		btn_bottom_right.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		btn_bottom_right.setText(RootActivityImpl.thema.BTN_BOTTOM_RIGHT_TXT);
		btn_bottom_right.setTextSize(text_size);
		btn_bottom_right.setTextColor(RootActivityImpl.thema.BTN_TXT_COLOR);
		btn_bottom_right.setPadding(margin, btn_bottom_right.getPaddingTop()-margin/2, margin, btn_bottom_right.getPaddingBottom()-padding);

		// FULL_WIDTH tiles the buttons inside button_frame with 1 px gaps: on a 720 px width the
		// top pair are 359 × 239 px and the bottom three 239 × 191 px, the center one 238 px wide.
		if ( RootActivityImpl.thema.BTN_FRAME_PATTERN == ThemaData.TOP_BTN_FRAME_PATTERN.FULL_WIDTH ) {
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() / 2f - 1f),
					(int)(root.getDEVICE_WIDTH() / 6f * 2f - 1f));
			fl.gravity = Gravity.TOP;
			fl.topMargin = 1;
			btn_top_left.setLayoutParams(fl);

			fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() / 2f - 1f),
					(int)(root.getDEVICE_WIDTH() / 6f * 2f - 1f));
			fl.gravity = Gravity.RIGHT | Gravity.TOP;
			fl.topMargin = 1;
			btn_top_right.setLayoutParams(fl);

			fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() / 3f - 1f),
					(int)(root.getDEVICE_WIDTH() / 15f * 4f - 1f));
			fl.gravity = Gravity.LEFT | Gravity.BOTTOM;
			fl.topMargin = (int)RootActivityImpl.thema.BTN_FRAME_BOTTOM_IMG_SHIFT_Y;
			btn_bottom_left.setLayoutParams(fl);

			fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() / 3f - 2f),
					(int)(root.getDEVICE_WIDTH() / 15f * 4f - 1f));
			fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			fl.topMargin = (int)RootActivityImpl.thema.BTN_FRAME_BOTTOM_IMG_SHIFT_Y;
			btn_bottom_center.setLayoutParams(fl);

			fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() / 3f - 1f),
					(int)(root.getDEVICE_WIDTH() / 15f * 4f - 1f));
			fl.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			fl.topMargin = (int)RootActivityImpl.thema.BTN_FRAME_BOTTOM_IMG_SHIFT_Y;
			btn_bottom_right.setLayoutParams(fl);
		}else if ( RootActivityImpl.thema.BTN_BG_PATTERN == ThemaData.TOP_BTN_BG_PATTERN.CLEAR_COLOR ) {

			// 10 dip in pixels, e.g. 20 px at density 2, from which the gaps below come by integer
			// division: top buttons 340 × 240 px with a 13 px outer margin, bottom buttons 219 ×
			// 176 px with 15 px side and 10 px bottom margins.
			int up_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() / 2f - up_margin*3/3),
					(int)(root.getDEVICE_WIDTH() / 6f * 2f));
			fl.gravity = Gravity.TOP;
			fl.leftMargin = up_margin*2/3;
			btn_top_left.setLayoutParams(fl);

			fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() / 2f - up_margin*3/3),
					(int)(root.getDEVICE_WIDTH() / 6f * 2f));
			fl.gravity = Gravity.RIGHT | Gravity.TOP;
			fl.rightMargin = up_margin*2/3;
			btn_top_right.setLayoutParams(fl);

			int bottom_width = (int) (root.getDEVICE_WIDTH()*0.305);
			int bottom_height = (int) (bottom_width*0.805);
			fl = new FrameLayout.LayoutParams(bottom_width,
					bottom_height);
			fl.gravity = Gravity.LEFT | Gravity.BOTTOM;
			fl.leftMargin = up_margin*3/4;
			fl.bottomMargin = up_margin*1/2;
			btn_bottom_left.setLayoutParams(fl);

			fl = new FrameLayout.LayoutParams(bottom_width,
					bottom_height);
			fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			fl.bottomMargin = up_margin*1/2;
			btn_bottom_center.setLayoutParams(fl);

			fl = new FrameLayout.LayoutParams(bottom_width,
					bottom_height);
			fl.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			fl.rightMargin = up_margin*3/4;
			fl.bottomMargin = up_margin*1/2;
			btn_bottom_right.setLayoutParams(fl);

		} else {

			int up_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

			// Buttons sit directly in the top frame, so rows are placed by top margin: the top row
			// at 510 × pos_scale and the bottom row at 725 × pos_scale plus a third of up_margin;
			// the SHIFT_X values widen each button by that fraction of the device width.
			if ( RootActivityImpl.thema.BTN_FRAME_PATTERN == ThemaData.TOP_BTN_FRAME_PATTERN.COLOR_WIDTH ) {
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() / 2f - up_margin*3/3 + root.getDEVICE_WIDTH()*RootActivityImpl.thema.BTN_TOP_IMG_SHIFT_X),
						(int)(root.getDEVICE_WIDTH() / 6f * 2f));
				fl.gravity = Gravity.TOP;
				fl.topMargin = (int) (510 * pos_scale);
				fl.leftMargin = up_margin*2/3;
				fl.bottomMargin = up_margin;
				btn_top_left.setLayoutParams(fl);

				fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() / 2f - up_margin*3/3 + root.getDEVICE_WIDTH()*RootActivityImpl.thema.BTN_TOP_IMG_SHIFT_X),
						(int)(root.getDEVICE_WIDTH() / 6f * 2f));
				fl.gravity = Gravity.RIGHT | Gravity.TOP;
				fl.topMargin = (int) (510 * pos_scale);
				fl.rightMargin = up_margin*2/3;
				fl.bottomMargin = up_margin;
				btn_top_right.setLayoutParams(fl);

				int bottom_width = (int) (root.getDEVICE_WIDTH()*0.305);
				int bottom_height = (int) (bottom_width*0.805);
				fl = new FrameLayout.LayoutParams((int) (bottom_width+root.getDEVICE_WIDTH()*RootActivityImpl.thema.BTN_BOTTOM_IMG_SHIFT_X),
						bottom_height);
				fl.gravity = Gravity.LEFT | Gravity.TOP;
				fl.topMargin = (int) (725 * pos_scale) + up_margin/3;
				fl.leftMargin = up_margin*3/4;
				btn_bottom_left.setLayoutParams(fl);

				fl = new FrameLayout.LayoutParams((int) (bottom_width+root.getDEVICE_WIDTH()*RootActivityImpl.thema.BTN_BOTTOM_IMG_SHIFT_X),
						bottom_height);
				fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				fl.topMargin = (int) (725 * pos_scale) + up_margin/3;
				btn_bottom_center.setLayoutParams(fl);

				fl = new FrameLayout.LayoutParams((int) (bottom_width+root.getDEVICE_WIDTH()*RootActivityImpl.thema.BTN_BOTTOM_IMG_SHIFT_X),
						bottom_height);
				fl.gravity = Gravity.RIGHT | Gravity.TOP;
				fl.topMargin = (int) (725 * pos_scale) + up_margin/3;
				fl.rightMargin = up_margin*3/4;
				// Only the last button adds a bottom margin, 110 × pos_scale, below the bottom
				// row.
				fl.bottomMargin = (int) (110 * pos_scale);
				btn_bottom_right.setLayoutParams(fl);

			} else {

				float scale_x;
				float scale_y;
				up_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

				// Button size follows the theme's background size against a 640-wide base: scale_x
				// is its share of 640 and scale_y its height-to-width ratio; BTN_BG_WIDTH 320 with
				// ratio 0.75 on a 720 px device gives 360 × 270 px buttons.
				scale_x = RootActivityImpl.thema.BTN_BG_WIDTH/640f;
				scale_y = RootActivityImpl.thema.BTN_BG_HEIGHT/RootActivityImpl.thema.BTN_BG_WIDTH;
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH()*scale_x),
						(int) (root.getDEVICE_WIDTH()*scale_x*scale_y));
				fl.gravity = Gravity.TOP;
				fl.topMargin = (int) (510 * pos_scale);
				fl.leftMargin = up_margin*2/3;
				fl.bottomMargin = up_margin;
				btn_top_left.setLayoutParams(fl);

				fl = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH()*scale_x),
						(int) (root.getDEVICE_WIDTH()*scale_x*scale_y));
				fl.gravity = Gravity.RIGHT | Gravity.TOP;
				fl.topMargin = (int) (510 * pos_scale);
				fl.rightMargin = up_margin*2/3;
				fl.bottomMargin = up_margin;
				btn_top_right.setLayoutParams(fl);

				// The bottom row starts right under the top row: its height plus the same 510 ×
				// pos_scale offset, e.g. 270 + 510 = 780 with pos_scale 1.0, plus half of
				// up_margin added in topMargin; the int cast applies to DEVICE_WIDTH alone.
				float shift_y = (int) root.getDEVICE_WIDTH()*scale_x*scale_y + 510*pos_scale;
				// scale_x and scale_y are overwritten with the bottom-row theme sizes, so the
				// top-row values must be used before this point.
				scale_x = RootActivityImpl.thema.BTN_BOTTOM_BG_WIDTH/640f;
				scale_y = RootActivityImpl.thema.BTN_BOTTOM_BG_HEIGHT/RootActivityImpl.thema.BTN_BOTTOM_BG_WIDTH;
				fl = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH()*scale_x),
						(int) (root.getDEVICE_WIDTH()*scale_x*scale_y));
				fl.gravity = Gravity.LEFT | Gravity.TOP;
				fl.topMargin = (int) shift_y + up_margin/2;
				fl.leftMargin = up_margin*3/4;
				btn_bottom_left.setLayoutParams(fl);

				fl = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH()*scale_x),
						(int) (root.getDEVICE_WIDTH()*scale_x*scale_y));
				fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				fl.topMargin = (int) shift_y + up_margin/2;
				btn_bottom_center.setLayoutParams(fl);

				fl = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH()*scale_x),
						(int) (root.getDEVICE_WIDTH()*scale_x*scale_y));
				fl.gravity = Gravity.RIGHT | Gravity.TOP;
				fl.topMargin = (int) shift_y + up_margin/2;
				fl.rightMargin = up_margin*3/4;
				fl.bottomMargin = (int) (120 * pos_scale);
				btn_bottom_right.setLayoutParams(fl);
			}
		}

	}

	//　各ボタンにイベント設定
	private void set_button_action() {

		//各ボタンにクリックリスナー配置
		btn_top_left.setOnClickListener(new OnClickListener() {

			// Every listener in this method follows one pattern: replace the shared animation's
			// listener, then start the animation on the tapped view; the page change happens only
			// in onAnimationEnd, after the animation has played.
			@Override
			public void onClick(View v) {

				// アニメーションの設定
				animation.setAnimationListener(new Animation.AnimationListener()  {
					@Override
					public void onAnimationStart(Animation anim) {
					}
					@Override
					public void onAnimationRepeat(Animation anim) {
						// アニメーション繰り返し

					}
					@Override
					public void onAnimationEnd(Animation anim) {
						// アニメーション終了したのでページを移動
						listener.move_page(TAG, "move_stamp", -1);
					}
				});
				v.startAnimation(animation);
			}
		});

		//各ボタンにクリックリスナー配置
		btn_top_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// アニメーションの設定
				animation.setAnimationListener(new Animation.AnimationListener()  {
					@Override
					public void onAnimationStart(Animation anim) {
					}
					@Override
					public void onAnimationRepeat(Animation anim) {
						// アニメーション繰り返し

					}
					@Override
					public void onAnimationEnd(Animation anim) {
						// アニメーション終了したのでページを移動
						listener.move_page(TAG, "move_history", -1);
					}
				});
				v.startAnimation(animation);
			}
		});

		//各ボタンにクリックリスナー配置
		btn_bottom_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// アニメーションの設定
				animation.setAnimationListener(new Animation.AnimationListener()  {
					@Override
					public void onAnimationStart(Animation anim) {
					}
					@Override
					public void onAnimationRepeat(Animation anim) {
						// アニメーション繰り返し

					}
					@Override
					public void onAnimationEnd(Animation anim) {
						// アニメーション終了したのでページを移動
						listener.move_page(TAG, "move_news", -1);
					}
				});
				v.startAnimation(animation);
			}
		});

		//各ボタンにクリックリスナー配置
		btn_bottom_center.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// アニメーションの設定
				animation.setAnimationListener(new Animation.AnimationListener()  {
					@Override
					public void onAnimationStart(Animation anim) {
					}
					@Override
					public void onAnimationRepeat(Animation anim) {
						// アニメーション繰り返し

					}
					@Override
					public void onAnimationEnd(Animation anim) {
						// アニメーション終了したのでページを移動
						// GA 解析用トラッキング　画面遷移
						root.send_ga_screen(getActivity().getString(R.string.ga_homepage));

						// url starts empty and stays empty when reservations are on but neither a
						// phone number nor a reservation URL is set; the web page is still
						// requested with that value.
						String url = "";

						// お支払いの確認
						String btn_bottom_thema = RootActivityImpl.base_data.getButton_Thema_Name(RootActivityImpl.app_data.getTop_BottomCenter_ID());
						// Payment use overrides the button's own theme name, so the payment URL
						// wins over any reservation or homepage setting.
						if ( RootActivityImpl.app_data.getApp_Payment_Use() ) {
							btn_bottom_thema = "Payment";
						}

						//オンライン決済設定の場合
						if ( btn_bottom_thema.equals("Payment") || RootActivityImpl.app_data.getApp_Payment_Use() ) {
							//Paymentの画面へ
							url = RootActivityImpl.app_data.getApp_Payment_Url();

						}else {
							//予約受付中の場合
							if ( RootActivityImpl.app_data.getApp_Reserve_Use() ) {
								//Reserve_Tel チェック
								if ( RootActivityImpl.app_data.getApp_Resrve_Tel() != null && !RootActivityImpl.app_data.getApp_Resrve_Tel().equals("") ) {
									//Reserve TELがある -> Call処理
									listener.send_event(TAG, "CALL_RESERVE", null);
									// Returns early so no web page opens; the call is handed to
									// the listener as the CALL_RESERVE event instead.
									return;

								}else if ( RootActivityImpl.app_data.getApp_Resrve_Url() != null && !RootActivityImpl.app_data.getApp_Resrve_Url().equals("") ) {
									//Reserve_Url チェック
									url = RootActivityImpl.app_data.getApp_Resrve_Url();
								}

							//予約を使用しない場合　ホームページへ
							}else {
								// Without reservations the button opens the target held in the
								// shop info list.
								url = RootActivityImpl.info_list.getShop_Image_Target();
							}
						}

						// Unlike the other buttons, which pass -1, this one hands the chosen URL
						// to the listener in a Bundle under MOVE_URL.
						Bundle bundle = new Bundle();
						bundle.putString("MOVE_URL", url);

						listener.move_page(TAG, "move_web", bundle);
					}
				});
				v.startAnimation(animation);
			}
		});

		//各ボタンにクリックリスナー配置
		btn_bottom_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// アニメーションの設定
				animation.setAnimationListener(new Animation.AnimationListener()  {
					@Override
					public void onAnimationStart(Animation anim) {
					}
					@Override
					public void onAnimationRepeat(Animation anim) {
						// アニメーション繰り返し

					}
					@Override
					public void onAnimationEnd(Animation anim) {
						// アニメーション終了したのでページを移動
						listener.move_page(TAG, "move_introduce", -1);
					}
				});
				v.startAnimation(animation);
			}
		});
	}

	/**
	 * Called by PageControl when a dot is chosen; the tag is one higher than the pager index, so
	 * tag 1 shows item 0.
	 */
	@Override
	public void page_selected(int tag) {
		_viewpager.setCurrentItem(tag - 1);
	}

	// スクロールあわせ
	private OnPageChangeListener pageListener = new OnPageChangeListener() {

		// Dots are updated only when scrolling stops and on page selection, never per drag frame,
		// since onPageScrolled does nothing; both paths read getCurrentItem rather than the
		// event's own argument.
		@Override
		public void onPageScrollStateChanged(int state) {

			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:

				control.setSelectedControl(_viewpager.getCurrentItem());
				break;

			case ViewPager.SCROLL_STATE_DRAGGING:
			case ViewPager.SCROLL_STATE_SETTLING:
			default:
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// Fires as soon as a new page is chosen, before the scroll settles; the IDLE case above
		// sets the same dot again once movement stops.
		@Override
		public void onPageSelected(int position) {
			//選択中のページをページコントロールに反映
			control.setSelectedControl(_viewpager.getCurrentItem());
		}
	};
}
