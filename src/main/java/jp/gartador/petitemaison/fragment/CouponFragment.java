/*
 * Shows the coupon list as a table of four coupons per page, with back and next buttons and a page
 * label fixed at the bottom. onCreateView inflates the root view once and starts a worker thread.
 * After a 400 ms pause that thread posts work to the main thread, which builds the fixed controls
 * (do_layout), then the rows of the current page (update_coupon_list), then hides the spinner. The
 * page index page_idx is the shared state: back_page and next_page change it, then rebuild the
 * rows and refresh the button states and label. Each row is a CouponTableRow that reads one coupon
 * from the static coupon list in RootActivityImpl and finds its base record. It lays out an icon
 * with a days-left label beside a text cell holding the title, the dates and a detail link, and
 * tapping it asks the listener to open the coupon detail with the coupon's ID.
 */
package jp.gartador.petitemaison.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.data.CouponDataList;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

/**
 * Implements Runnable so that the fragment itself is the body of the worker thread started in
 * onCreateView; see run for what that thread does.
 */
public class CouponFragment extends AbstractCommonFragment
implements Runnable {

	Resources resource;
	/**
	 * Set in onCreate from the host activity; every layout method below reads the scale factors
	 * and device width from root.
	 */
	RootActivityImpl root;
	private final int WC = -1;
	/**
	 * MATCH_PARENT, used for every fill-parent width and height in this class, including the table
	 * row parameters.
	 */
	private final int FP = RelativeLayout.LayoutParams.MATCH_PARENT; //-1

	//ルートView
	RelativeLayout root_view;
	//現在のページ
	int page_idx = 0;
    //テーブルビュー
    TableLayout table;
    //ページ送りボタン
    ImageButton coupon_back;
    /**
     * Both buttons are created in do_layout, and update_move_button changes their image and
     * enabled state, so they must exist before update_move_button is first called.
     */
    ImageButton coupon_next;
    //ページ表記Text
    TextView page_txt;


	//------------------------------------
	//		生成時処理
	//------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TAG = "CouponFragment";
		// The host activity is cast to RootActivityImpl and kept for scale values, navigation, the
		// footer and the spinner.
		root = (RootActivityImpl) getActivity();
		resource = this.getActivity().getResources();
		// The spinner stays visible until the task posted from run hides it, after the first page
		// of rows is built.
		root.show_spinner(true);
	}


	//------------------------------------
	//		　画面初期化
	//------------------------------------
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is built only once per fragment instance. On later calls the cached view is
		// detached from its old parent, because a view that still has a parent cannot be added
		// again. It is then returned without starting another layout thread.
		if(root_view != null){
			ViewGroup v = (ViewGroup) root_view.getParent();
			if(v != null){
				v.removeView(root_view);
			}
			return root_view;
		}

		// The inflated layout must contain scrollView1 holding news_frame, because do_layout looks
		// both up by ID.
		root_view = (RelativeLayout)getActivity()
				.getLayoutInflater().inflate(R.layout.fragment_news, null);
		root_view.setBackgroundColor(Color.WHITE);

		Log.d(TAG,"onCreateView");

		// Layout building is deferred to run, so the empty white view is returned at once.
		Thread t = new Thread(this);
		t.start();

		return root_view;
	}

	//------------------------------------
	//		アプリ起動時処理
	//------------------------------------
	@Override
	public void onStart(){
		super.onStart();
		Log.d(TAG,"onStart");
	}

	//------------------------------------
	//		画面描写のみ
	//------------------------------------
	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG,"onResume");
		// Each time the fragment resumes it reapplies the fixed navigation and footer settings.
		// This is skipped if the host, or either bar, is null.
		if(root != null){
			root.move_end();
			root.pre_fragment = 9;
			if(root.fragment_navigation != null){
				root.fragment_navigation.set_left(0);
				root.fragment_navigation.set_left_action(0);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}
			if(root.fragment_footer != null){
				root.fragment_footer.reset_state();
				root.fragment_footer.set_selected(1);
				root.show_footer(false);
			}
		}
	}

	//------------------------------------
	//		アプリ終了時処理
	//------------------------------------
	@Override
	public void onDestroy(){

		// Clearing and nulling root_view also makes the task posted from run return early if it
		// fires after destruction.
		if(root_view != null){
			root_view.removeAllViews();
			root_view = null;
		}

		super.onDestroy();
	}

	//------------------------------------
	//		　レイアウト作成処理
	//------------------------------------
	public void run(){

		try {
			// The 400 ms pause happens on the worker thread. All view work is then posted to the
			// main looper, because views may only be touched on that thread.
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){

				@Override
				public void run() {
					// Guards against the fragment being detached, or destroyed (onDestroy sets
					// root_view to null), during the delay.
					if(getActivity() == null || root_view == null) return;

					// Order matters: do_layout creates table, both buttons and page_txt, which
					// update_coupon_list and update_move_button use.
					do_layout();
					update_coupon_list();
					root.show_spinner(false);

					//GA送信
					root.send_ga_screen(getActivity().getString(R.string.ga_coupon));
				}
			});
		} catch (Exception e) {
			// An interruption during the sleep skips posting the task, so in that case the layout
			// is not built and the spinner is not hidden.
			e.printStackTrace();
		}
	}

	//------------------------------------------
	// レイアウト初期化
	private void do_layout(){

	    FrameLayout.LayoutParams params;
	    RelativeLayout.LayoutParams rparams;

	    //スクロールView取得
		ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
		// The table goes inside the scrollable news_frame. The footer controls below are added
		// straight to root_view, so they stay at the bottom while the list scrolls.
		FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.news_frame);

		//座標補正が必要なものがある
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

	    //クーポン一覧TableLayout
	    table = new TableLayout(getActivity());
		int min = 1 + page_idx*4;
		int max = min + 3;
		int cnt = RootActivityImpl.coupon_list.getCoupon_Data_List().size();
		if(max > cnt) max = cnt;
	    params = new FrameLayout.LayoutParams(FP, FP);
		//フッターの画像サイズを加味
		Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.news_footer_bg);
		// Bitmaps are resized by IMAGE_SCALE only when it differs from 1. The same pattern repeats
		// for every drawable in this class.
		if(root.getIMAGE_SCALE() != 1.0f){
			bmp = CommonMethod.img_resize(bmp,
					bmp.getWidth() * root.getIMAGE_SCALE(),
					bmp.getHeight() * root.getIMAGE_SCALE()
					);
		}
		int footer_height = bmp.getHeight();
	    // A bottom margin equal to the scaled footer height keeps the last rows from sitting
	    // behind the footer image. For example, a 100 px footer at scale 1.5 gives a 150 px
	    // margin.
	    params.bottomMargin = footer_height;
	    table.setLayoutParams(params);
	    layout.addView(table);

	    //--- フッタ部分ページ送りボタン ---//
	    //footer背景
	    ImageView footer_img = new ImageView(getActivity());
	    footer_img.setImageBitmap(bmp);
	    rparams = new RelativeLayout.LayoutParams(FP, ViewGroup.LayoutParams.WRAP_CONTENT);
	    rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    footer_img.setLayoutParams(rparams);
	    root_view.addView(footer_img);

	    //戻るボタン
	    //戻るボタン作成
	  	bmp = BitmapFactory.decodeResource(resource, R.drawable.news_controll_back);
		if(root.getIMAGE_SCALE() != 1.0f){
			bmp = CommonMethod.img_resize(bmp,
					bmp.getWidth() * root.getIMAGE_SCALE(),
					bmp.getHeight() * root.getIMAGE_SCALE()
					);
		}
		coupon_back = new ImageButton(this.getActivity());
		// setBackground exists only from API 16 (Jelly Bean), so older devices use
		// setBackgroundDrawable to remove the default button background.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			coupon_back.setBackgroundDrawable(null);
		}else{
			coupon_back.setBackground(null);
		}
		coupon_back.setImageBitmap(bmp);
		coupon_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				back_page();

			}
		});

	    rparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    rparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    coupon_back.setLayoutParams(rparams);
	    root_view.addView(coupon_back);

	    //ページテキスト
	    page_txt = new TextView(getActivity());

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			page_txt.setBackgroundDrawable(null);
		}else{
			page_txt.setBackground(null);
		}
	    page_txt.setTextColor(Color.BLACK);
	    page_txt.setTextSize((int)(15*root.getIMAGE_SCALE()));
	    page_txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	    // Placeholder text; update_move_button replaces it at the end of do_layout.
	    page_txt.setText("text");
	    rparams = new RelativeLayout.LayoutParams(FP, ViewGroup.LayoutParams.WRAP_CONTENT);
	    rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    // The label spans the full width, centred, and is lifted 30 px scaled by WINDOW_SCALE
	    // times IMAGE_SCALE above the bottom edge. For example, 30 * 1.5 = 45 px.
	    rparams.setMargins(0, 0, 0, (int)(30*pos_scale));
	    page_txt.setLayoutParams(rparams);
	    root_view.addView(page_txt);

	    //次へボタン作成
	  	bmp = BitmapFactory.decodeResource(resource, R.drawable.news_controll_next_disabled);
		if(root.getIMAGE_SCALE() != 1.0f){
			bmp = CommonMethod.img_resize(bmp,
					bmp.getWidth() * root.getIMAGE_SCALE(),
					bmp.getHeight() * root.getIMAGE_SCALE()
					);
		}

		coupon_next = new ImageButton(this.getActivity());
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
		coupon_next.setBackgroundDrawable(null);
		}else{
			coupon_next.setBackground(null);
		}
		coupon_next.setImageBitmap(bmp);
		coupon_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next_page();
			}
		});

	    rparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    rparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    coupon_next.setLayoutParams(rparams);
	    root_view.addView(coupon_next);

	    // Fills the label and sets both buttons from page_idx, which is 0 on the first build.
	    update_move_button();
	}

	//---------------------------------------------------------------------------
	//テーブル表示の戻るボタンタップ時処理
	//---------------------------------------------------------------------------
	private void back_page(){
		// Stops at page 0, where update_move_button also disables the back button.
		if (page_idx > 0) page_idx--;
		update_coupon_list();
		update_move_button();
	}


	//---------------------------------------------------------------------------
	//テーブル表示の次へボタンタップ時処理
	//---------------------------------------------------------------------------
	private void next_page(){
		// Here max is not clamped to cnt, so max + 1 > cnt means the current page already reaches
		// the last coupon. With 8 coupons: on page 0, max is 4 and 5 > 8 is false, so it moves to
		// page 1. On page 1, max is 8 and 9 > 8, so it stays.
		int min = 1 + page_idx*4;
		int max = min + 3;
		int cnt = RootActivityImpl.coupon_list.getCoupon_Data_List().size();

		//最後のページは次へ進まない
	    if(max + 1 > cnt)return;
		if(min < cnt) page_idx++;

		update_coupon_list();
		update_move_button();
	}

	//---------------------------------------------------------------------------
	//テーブル表示の更新
	//---------------------------------------------------------------------------
	private void update_coupon_list(){
		// Rows of the previous page are dropped before the new ones are added; System.gc only asks
		// the runtime to collect.
		table.removeAllViews();
		System.gc();
		//表示レコードを求める
		int min = 1 + page_idx*4;
		int max = min + 3;
		int cnt = RootActivityImpl.coupon_list.getCoupon_Data_List().size();
		if(max > cnt) max = cnt;

		// With an empty list min is 1 and max is 0, so both end up 0.
		if(min > max){
			min = max;
		}

		int min_record = min - 1;

		//表示テーブルの更新
		int count = max - min;
		// For a page inside the list these branches make count equal max, so the loop covers
		// 0-based indices min-1 to max-1. With 10 coupons on page 2: min 9, max 10, count 1 + 1 +
		// 8 = 10, giving rows 8 and 9. With an empty list, count is 0 and the loop starts at -1.
		if(max == min && min != 0){
			count = 1;
		}else if(min != 0){
			count++;
		}
		count = count + page_idx*4;
        Log.d(TAG, "min " + String.valueOf(min_record) + " loop " + String.valueOf(count));
        { for(int i=min_record; i<count; i++){
        	// Skips the -1 start index that an empty list produces, leaving the table empty.
        	if(i < 0)continue;
        	Log.d(TAG, String.valueOf(i));
        	CouponTableRow row_card = new CouponTableRow(getActivity());
        	// Each row is a new CouponTableRow built for coupon index i; createParam gives it full
        	// width and height.
        	table.addView(row_card.create_table_row(i), createParam(FP, FP));
        }}

        table.invalidate();

	}

	//---------------------------------------------------------------------------
	//テーブル移動ボタンのステート更新
	//---------------------------------------------------------------------------
	private void update_move_button(){
		// Same page arithmetic as update_coupon_list, so the label shows the 1-based range of
		// coupons on the current page.
		int min = 1 + page_idx*4;
		int max = min + 3;
		int cnt = RootActivityImpl.coupon_list.getCoupon_Data_List().size();
		if(max > cnt) max = cnt;
		if(min > max){
			min = max;
		}
		//ページテキスト更新
		String before = resource.getString(R.string.table_unit_before);
		String after  = resource.getString(R.string.table_unit_after);
		// The label joins min and max, followed by the total count wrapped in the unit strings
		// from resources. With an empty list it shows 0, 0 and 0.
		String txt = String.valueOf(min) + "\uff5e" + String.valueOf(max) + "\uff08" + before + String.valueOf(cnt) + after + "\uff09";
		page_txt.setText(txt);
		//移動ボタン表示切替
		//---戻るボタン---//
		int resId;
		Bitmap bmp;
		// Back is disabled only on page 0. The image and the enabled state are swapped together,
		// so the look matches whether the button can be clicked.
		if(page_idx == 0){
			resId = R.drawable.news_controll_back_disabled;
			coupon_back.setEnabled(false);
		}else{
			resId = R.drawable.news_controll_back;
			coupon_back.setEnabled(true);
		}
		//戻るボタン作成
	  	bmp = BitmapFactory.decodeResource(resource, resId);
		if(root.getIMAGE_SCALE() != 1.0f){
			bmp = CommonMethod.img_resize(bmp,
					bmp.getWidth() * root.getIMAGE_SCALE(),
					bmp.getHeight() * root.getIMAGE_SCALE()
					);
		}
		coupon_back.setImageBitmap(bmp);

		//---次へボタン---//

		if(max == cnt){
			resId = R.drawable.news_controll_next_disabled;
			coupon_next.setEnabled(false);
		}else{
			resId = R.drawable.news_controll_next;
			coupon_next.setEnabled(true);
		}
		//次へボタン作成
	  	bmp = BitmapFactory.decodeResource(resource, resId);
		if(root.getIMAGE_SCALE() != 1.0f){
			bmp = CommonMethod.img_resize(bmp,
					bmp.getWidth() * root.getIMAGE_SCALE(),
					bmp.getHeight() * root.getIMAGE_SCALE()
					);
		}
		coupon_next.setImageBitmap(bmp);

	}

	//---------------------------------------------------------------------------
    //TableLayoutのパラメータ取得
    //---------------------------------------------------------------------------
    private TableLayout.LayoutParams createParam(int width, int height) {
        // Both arguments are ignored; every row gets FP width and height.
        return new TableLayout.LayoutParams(FP, FP);
    }


	//---------------------------------------------------------------------------
    //１行分作成クラス
    //---------------------------------------------------------------------------
    private class CouponTableRow extends TableRow
    implements PalletImageData.OnPalletImageDataCallbackListener {

    	/**
    	 * base is the coupon's shared definition (type, title, dates). If neither the coupon nor
    	 * the base list supplies one it stays null, and the row is left empty.
    	 */
    	CouponDataList.CouponBase base = null;
    	CouponDataList.CouponData coupon;

        public CouponTableRow(Context context) {
            super(context);
            // img_get is created by its field initializer before this constructor body runs, so it
            // is already non-null when the row registers as its callback.
            img_get.setOnPalletImageDataCallbackListener(this);
        }

        /**
         * Set in create_table_row; img_callback later puts a downloaded bitmap into it.
         */
        ImageView image;
        PalletImageData img_get = new PalletImageData(getActivity());

        //---------------------------------------------------------------------------
        //１行作成メソッド
        //---------------------------------------------------------------------------
        private TableRow create_table_row(int idx){

        	float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        	// idx is a 0-based index into the static coupon list. update_coupon_list only passes
        	// indices below max, which is at most the list size.
        	coupon = RootActivityImpl.coupon_list.getCoupon_Data_List().get(idx);
        	base = coupon.getCoupon_Base();
    		// Falls back to the base list: each base's ID is compared with the coupon's base ID,
    		// and the first match is taken.
    		if(base == null){
        		for(CouponDataList.CouponBase item : RootActivityImpl.coupon_list.getCoupon_Base_List()){
        			if(item.getCoupon_ID() == coupon.getCoupon_Base_Id()){
        				base = item;
        				break;
        			}
        		}
        	}

        	// Without a base nothing is added, but the empty row is still returned and added to
        	// the table.
        	if(base != null) {

        		Bitmap bmp = null;

        		//画像サイズは画面幅の28.1%
        		float scr_width = root.getDEVICE_WIDTH();
                // 10 dp converted to pixels for the screen density; for example, 30 px at density
                // 3.0.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
                // The icon cell is 28.1% of the device width, for example 303 px on a 1080 px wide
                // screen (303.48 truncated).
                int btn_width = (int)(scr_width * 0.281);

        		//クーポン画像FrameLayout作成
        		FrameLayout coupon_frame = new FrameLayout(getActivity());

        		//クーポン画像
        		image = new ImageView(getActivity());
        		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        		int resId = 0;
        		boolean term = false;
        		// The coupon type picks the icon. Birthday and stamp types also set term, which
        		// makes the dates below come from the coupon itself rather than its base.
        		// Promotion coupons show the scratch icon until getCoupon_Scratch is true.
        		if(base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_NORMAL){
        			resId = R.drawable.coupon_icon_normal;
        		}else if(base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_BIRTH){
        			term = true;
        			resId = R.drawable.coupon_icon_present;
        		}else if(base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_PROMOTION){
        			if(!coupon.getCoupon_Scratch()){
            			resId = R.drawable.coupon_icon_scratch;
        			}else{
        				resId = R.drawable.coupon_icon_product;
        			}
        		}else if(base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_STAMP){
        			term = true;
        			resId = R.drawable.coupon_icon_complete;
        		}

        		// resId stays 0 for any other type, and then no icon is set.
        		if(resId != 0){
        		   	bmp = BitmapFactory.decodeResource(resource, resId);
        		    //座標計算のためコンテンツをリサイズ
        			if(root.getIMAGE_SCALE() != 1.0f){
        				bmp = CommonMethod.img_resize(bmp,
        						bmp.getWidth() * root.getIMAGE_SCALE(),
        						bmp.getHeight() * root.getIMAGE_SCALE()
        						);
        			}
        	   		//コンテンツをセット
        			image.setImageBitmap(bmp);
        		}
        		coupon_frame.addView(image);


        		//期間TextView
        		TextView term_label = new TextView(getActivity());
        		term_label.setGravity(Gravity.CENTER_HORIZONTAL);
        		term_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        		term_label.setTextColor(Color.parseColor("#686866"));
                Calendar calen = Calendar.getInstance();
                calen.setTimeInMillis(System.currentTimeMillis());
                Date dat_now = calen.getTime();
                long day_limit = 0;
                long day_start = 0;
                //有効期限計算
    			if(!term){
    	    		long start = base.getCoupon_Start_Date().getTime();
    	    		if(start < dat_now.getTime()){
    	    			day_start = dat_now.getTime();
    	    		}
    	    		if(base.getCoupon_End_Date() != null){
        	    		day_limit = base.getCoupon_End_Date().getTime();
    	    		}
    			}else{
    	    		// Birthday and stamp coupons use their own dates. A missing end date, or one
    	    		// equal to the start, counts as no limit (day_limit 0).
    	    		if(term){
    	    		long start = coupon.getCoupon_Start_Date().getTime();
    	    		if(start < dat_now.getTime()){
    	    			day_start = dat_now.getTime();
    	    		}
	    	    		if(coupon.getCoupon_End_Date() == null){
	        	    		day_limit = 0;
	    	    		}else{
	        	    		day_limit = coupon.getCoupon_End_Date().getTime();
	        	    		if(day_limit == start){
	            	    		day_limit = 0;
	        	    		}
	    	    		}
    	    		}
    			}
    	    		// Three outcomes: not started yet, started with no end date, or the whole days
    	    		// left from now to the end.
    	    		if(day_start == 0){
    					//期間開始前
    	        		String label = resource.getString(R.string.coupon_limit_before);
    	        		term_label.setText(label);
    	    		}else if(day_limit == 0){
    	        		String label = resource.getString(R.string.coupon_limit_without);
    	        		term_label.setText(label);
    	    		}else{
    	        		String unit_before = resource.getString(R.string.term_unit_before);
    	        		String unit_after = resource.getString(R.string.term_unit_after);
                        // Milliseconds are turned into whole days and truncated. An end 2.5 days
                        // away gives 216000000 / 1000 / 86400 = 2.
                        int remain_day = (int)((day_limit - day_start) / 1000 / 86400);   //残り日数
            			String txt = unit_before + String.valueOf(remain_day) + unit_after;
        	    		term_label.setText(txt);
    	    		}

        		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FP, ViewGroup.LayoutParams.WRAP_CONTENT);
        		// Places the label 70% down the icon's height, so it overlaps the lower part of
        		// the icon inside the same FrameLayout. For example, a 200 px icon gives a 140 px
        		// top margin.
        		params.topMargin = (int)(bmp.getHeight() * 0.7);
        		term_label.setLayoutParams(params);
        		coupon_frame.addView(term_label);


        		//クーポン基本情報表示TextLayout
        		LinearLayout txt_frame = create_text_cell(idx);

        		//画像FrameLayout追加
        		TableRow.LayoutParams row_params = new TableRow.LayoutParams(btn_width, btn_width);
                // The icon cell is a btn_width square, with the full padding on three sides and
                // half padding towards the text cell.
                row_params.setMargins(padding,padding,padding / 2,padding);


    			addView(coupon_frame, row_params);

    			//テキストFrameLayout追加
    			row_params = new LayoutParams(
    					(int)(0.64 * root.getDEVICE_WIDTH()),
    					FP
    					);
                // The text cell is 64% of the device width, with half padding on the top, the
                // bottom and the side facing the icon.
                row_params.setMargins(padding / 2, padding / 2, padding, padding / 2);
    			addView(txt_frame, row_params);

                // Row backgrounds alternate by the absolute coupon index, so the stripes continue
                // across pages.
                if(idx % 2 == 0){
                	this.setBackgroundResource(R.drawable.news_list_bg_white);
                }else{
                	this.setBackgroundResource(R.drawable.news_list_bg_gray);
                }

        		setOnClickListener(
        				new OnClickListener(){
        					@Override
							public void onClick(View v){
    							Bundle bundle = new Bundle();
    							// The whole row is clickable. A tap puts the coupon's ID under
    							// COUPON_ID and passes it to the listener with the command
    							// move_coupon_detail.
    							bundle.putInt("COUPON_ID", coupon.getCoupon_Id());
    							listener.move_page(TAG, "move_coupon_detail", bundle);
        					}
        				});

        	}
        	// Returns the row itself so that update_coupon_list can add it to the table.
        	return this;
        }

        //---------------------------------------------------------------------------
        //画像取得callback
        //---------------------------------------------------------------------------
		@Override
		public void img_callback(Bitmap bmp, String info) {

			Bitmap new_bmp = bmp;
			// The received image is resized to a 175 by 175 square times IMAGE_SCALE, unless the
			// scale is 1, and takes the place of the type icon. For example, scale 1.5 gives 262
			// px.
			if(root.getIMAGE_SCALE() != 1.0f){
				new_bmp = CommonMethod.img_resize(bmp,
						(int)(175 * root.getIMAGE_SCALE()),
						(int)(175 * root.getIMAGE_SCALE())
						);
			}

			image.setImageBitmap(new_bmp);
		}


    	//クーポン基本情報表示
    	private LinearLayout create_text_cell(int idx){

            // Same 10 dp padding in pixels as the row; here it sets the arrow's bottom margin.
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
    		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
			TextView txt;
			FrameLayout.LayoutParams params;

    		LinearLayout layout = new LinearLayout(getActivity());
    		layout.setOrientation(LinearLayout.VERTICAL);
    		LinearLayout.LayoutParams li_params;

    		Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.news_list_bg_white);
    		//座標計算のためコンテンツをリサイズ
    		if(root.getIMAGE_SCALE() != 1.0f){
    			bmp = CommonMethod.img_resize(bmp,
    					bmp.getWidth() * root.getIMAGE_SCALE(),
    					bmp.getHeight() * root.getIMAGE_SCALE()
    					);

    		}
    		//テキストView作成
    		txt = new TextView(getActivity());
    		txt.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 14 );
    		txt.setTypeface(null, Typeface.BOLD);
    		txt.setEllipsize(TextUtils.TruncateAt.END);
    		txt.setTextColor(Color.parseColor("#646464"));

    		final TextView finaltext = txt;

    		// Multi-line ellipsizing needs the measured width, so it waits for the first global
    		// layout. The listener removes itself first so it runs only once, then cuts the title
    		// to 3 lines.
    		txt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    		    @Override
    		    public void onGlobalLayout() {
    		    	finaltext.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					CommonMethod.setMultilineEllipsize(
					finaltext,
                    //最大行数
                    3,
                    TextUtils.TruncateAt.END);
    		    }
    		});
    		txt.setText(base.getCoupon_Title());

    		LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		text_params.topMargin = (int)(10 * pos_scale);
    		layout.addView(txt);
            txt.invalidate();

    		//引換期限TextView
    		TextView limit_txt = new TextView(getActivity());
    		// The size is 11 times IMAGE_SCALE, truncated to an int, in sp (the default unit of
    		// setTextSize). The date text is limited to two lines.
    		limit_txt.setTextSize( (int)(11 * root.getIMAGE_SCALE()) );
    		limit_txt.setEllipsize(TextUtils.TruncateAt.END);
    		limit_txt.setTextColor(Color.parseColor("#9b9b9b"));
    		limit_txt.setMaxLines(2);

    		String start_date = "";
    		String end_date = "";

    		//引換期限ない場合、表記なし（period = 0）
    		try {

    			if(base.getCoupon_Start_Date() == null){
    				Log.d(TAG, "start time null");
    			}else{
    				Log.d(TAG, base.getCoupon_Start_Date().toString());
    			}
				// Birthday and stamp coupons show their own start and end, and an end equal to the
				// start is left out; other types show the base's dates.
				if(base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_BIRTH ||
						base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_STAMP){
    				String str_year  = resource.getString(R.string.date_year);
    				String str_month = resource.getString(R.string.date_month);
    				String str_date  = resource.getString(R.string.date_day);
    				String str_hour  = resource.getString(R.string.date_hour);
    				String str_min   = resource.getString(R.string.date_minute);
    				// The pattern follows each numeric field (year, month, day, hour, minute) with
    				// its unit string from resources.
    				String date_format = "yyyy" + str_year
    						+ "MM" + str_month
    						+ "dd" + str_date
    						+ "HH" + str_hour
    						+ "mm" + str_min;
    				SimpleDateFormat format = new SimpleDateFormat(date_format);

    				//期間開始日
    				start_date = format.format(coupon.getCoupon_Start_Date());
    				//期間終了日
    				if(coupon.getCoupon_End_Date() != null){
        				if(coupon.getCoupon_Start_Date().compareTo(coupon.getCoupon_End_Date()) != 0){
        					end_date = format.format(coupon.getCoupon_End_Date());
        				}
    				}
    			}else{
        			String str_year  = resource.getString(R.string.date_year);
    				String str_month = resource.getString(R.string.date_month);
    				String str_date  = resource.getString(R.string.date_day);
    				String str_hour  = resource.getString(R.string.date_hour);
    				String str_min   = resource.getString(R.string.date_minute);
    				String date_format = "yyyy" + str_year
    						+ "MM" + str_month
    						+ "dd" + str_date
    						+ "HH" + str_hour
    						+ "mm" + str_min;
    				SimpleDateFormat format = new SimpleDateFormat(date_format);

    				//期間開始日
    				start_date = format.format(base.getCoupon_Start_Date());
    				//期間終了日
    				if(base.getCoupon_End_Date() != null){
    					end_date = format.format(base.getCoupon_End_Date());
    				}
    			}
			} catch (Exception e) {
				// A failure while formatting, such as a null date, keeps only the strings set
				// before it, so the text below may show just the start or nothing.
				e.printStackTrace();
			}

    		// When an end exists, start and end go on two lines; otherwise the start is shown
    		// alone, and the text stays empty when neither was formatted.
    		if(!end_date.isEmpty() && !end_date.equals("")){

        		String str_start = resource.getString(R.string.coupon_limit_start);
        		String str_end = resource.getString(R.string.coupon_limit_end);

        		String limit = str_start + ":" + start_date + "\n" + str_end + ":" + end_date;
        		limit_txt.setText(limit);
    		}else if(!start_date.isEmpty() && !start_date.equals("")){
        		String str_start = resource.getString(R.string.coupon_limit_start);
        		String limit = str_start + ":" + start_date;
    			limit_txt.setText(limit);
    		}
    		//なければ、無制限

    		li_params = new LinearLayout.LayoutParams(
    				(int)(0.67 * root.getDEVICE_WIDTH()),
    				ViewGroup.LayoutParams.WRAP_CONTENT
    				);
    		// A top margin of 10 px times pos_scale separates the dates from the title; the dates
    		// are 67% of the device width.
    		li_params.topMargin = (int)(10 * pos_scale);
    		limit_txt.setLayoutParams(li_params);
    		layout.addView(limit_txt);

    		//有効期限Frame
    		FrameLayout flayout = new FrameLayout(getActivity());
    		// This frame takes the remaining height of the text cell and anchors the link text and
    		// the arrow to its bottom-right corner.
    		LinearLayout.LayoutParams flay_params = new LinearLayout.LayoutParams(
    				(int)(0.62 * root.getDEVICE_WIDTH()),
    				FP
    				);

    		flayout.setLayoutParams(flay_params);

    		//テキストView作成
    		txt = new TextView(getActivity());

    		txt.setTextColor(Color.parseColor("#fa3c3e"));
    		txt.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

    		String link = resource.getString(R.string.coupon_page_move);
    		txt.setText(link);

    		params = new FrameLayout.LayoutParams(FP, ViewGroup.LayoutParams.WRAP_CONTENT);
    		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params.bottomMargin = (int) (root.getDEVICE_WIDTH() * 0.01);
    		// The right margin leaves room for the arrow in the same corner. On a 1080 px screen
    		// with pos_scale 1, the text sits 30 px from the edge and the arrow 10 px.
    		params.rightMargin = (int)(20 * pos_scale + root.getDEVICE_WIDTH() * 0.01);
    		txt.setLayoutParams(params);
    		flayout.addView(txt);
    		layout.addView(flayout);

    		bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_list_icon_arrow);
    		//座標計算のためコンテンツをリサイズ
    		if(root.getIMAGE_SCALE() != 1.0f){
    			bmp = CommonMethod.img_resize(bmp,
    					bmp.getWidth() * root.getIMAGE_SCALE(),
    					bmp.getHeight() * root.getIMAGE_SCALE()
    					);
    		}
    		ImageView img = new ImageView(getActivity());
    		img.setImageBitmap(bmp);

            FrameLayout.LayoutParams img_params
    				= new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
    		img_params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    		img_params.bottomMargin = padding / 2;
    		img_params.rightMargin = (int)(root.getDEVICE_WIDTH() * 0.01);
    		img.setLayoutParams(img_params);

    		flayout.addView(img);
    		// Returns the vertical stack of title, dates and link frame as the row's text cell.
    		return layout;
        }
    }
}
