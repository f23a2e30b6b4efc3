/*
 * Shows one shop news item as a detail screen inside the host activity. onCreate reads the item's
 * date, ID and category from the fragment arguments, reports an open event for unread items, and
 * looks up the matching entry in the shared news list, or in the favorites list for category 2.
 * onCreateView then creates the image loader and calls do_layout, which builds in code a bordered
 * vertical card of title, date, solid rule, image slot, dotted rule, body text and optional target
 * text. The image arrives later through img_callback, which scales it to fit the slot that
 * do_layout sized. Links tapped in either text reach onUrlClick, which asks the host to open a web
 * page.
 */
package jp.gartador.petitemaison.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.common.method.DebugLog;
import jp.gartador.petitemaison.common.method.EnhancedLinkMovementMethod;
import jp.gartador.petitemaison.data.ShopNewsDataList;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

public class NewsDetailFragment extends AbstractCommonFragment implements
		PalletImageData.OnPalletImageDataCallbackListener, EnhancedLinkMovementMethod.OnUrlClickListener {

	// お知らせの種類
	int news_category;

	// お知らせの日付
	String news_date;
	// お知らせのID
	int news_id;
	/**
	 * Resolved in onCreate by matching news_id; it stays null when news_id is -1 or no entry
	 * matches.
	 */
	ShopNewsDataList.ShopNewsData news=null;

	// アイコン
	ImageView selected_on, today_on;
	EditText title_txt;
	Date update_start=null,update_end = null;

	TextView date_text;
	Resources resource;

	// カレンダー
	Calendar cal;
	ImageView calendar_bg;

	// お知らせ画像
	ImageView news_img;
	RootActivityImpl root;
	/**
	 * Created in onCreateView and used by do_layout to request the item's image, which is
	 * delivered to img_callback.
	 */
	PalletImageData img_get;

	// 詳細画像縦幅
	int img_height = 0;
	/**
	 * Rebuilt on each onCreateView; emptied and released in onDestroy.
	 */
	RelativeLayout root_view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "NewsDetailFragment";
		Bundle bundle = this.getArguments();
		news_date = bundle.getString("NEWS_DATE");
		news_id = bundle.getInt("NEWS_ID");
		// Category defaults to 1 when the argument is absent; only the value 2 switches the lookup
		// to the favorites list.
		news_category = 1;
		if (bundle.containsKey("NEWS_CATEGORY")) {
			news_category = bundle.getInt("NEWS_CATEGORY");
		}
		root = (RootActivityImpl) getActivity();
		resource = getActivity().getResources();

		// 未読のお知らせなら開封イベントを送る
		if(RootActivityImpl.user_data.check_unread_news(news_id)){
			// The whole argument bundle, NEWS_ID included, is sent with the event.
			listener.send_event(TAG, "open_news", bundle);
		}
		// An ID of -1 means there is no item to look up, so news is left null.
		if (news_id != -1) {
			ArrayList<ShopNewsDataList.ShopNewsData> arr = RootActivityImpl.news_list
					.getNewsListData();
			if (news_category == 2) {
				arr = RootActivityImpl.news_list.getNewsFavoriteListData();
			}
			// The first entry with a matching ID is taken and the loop stops there.
			for (ShopNewsDataList.ShopNewsData one : arr) {
				if (one.getNews_ID() == news_id) {
					news = one;
					break;
				}
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built afresh on each call.
		root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news_detail, null);
		root_view.setBackgroundResource(R.drawable.base_wood_bg);
		// The loader and its callback must be set before do_layout runs, because do_layout calls
		// request_data on it when the item has an image.
		this.img_get = new PalletImageData(getActivity());
		this.img_get.setOnPalletImageDataCallbackListener(this);
		do_layout();
		return root_view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (root != null) {
			// Each time the screen comes to the front it reconfigures the shared chrome: left
			// navigation set to 1, right to 2, the footer hidden, and a screen view reported.
			root.move_end();
			if (root.fragment_navigation != null) {
				root.fragment_navigation.set_left(1);
				root.fragment_navigation.set_left_action(1);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}
			if (root.fragment_footer != null){
				root.show_footer(false);
			}
			root.send_ga_screen(getActivity().getString(R.string.ga_news_detail));

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		DebugLog.print_mem();
	}
	@Override
	public void onDestroy() {

		// Drops the image view's background and both view references before the forced garbage
		// collection, so that the collection can reclaim them.
		if (news_img != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				news_img.setBackgroundDrawable( null );
			}
			else {
				news_img.setBackground( null );
			}
			news_img = null;
		}
		if (root_view != null) {
			root_view.removeAllViews();
			root_view = null;
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Sends news_unread_update carrying the current NEWS_ID for the host to act on.
	 */
	public void update_unread(){
		Bundle param=new Bundle();
		param.putInt("NEWS_ID", news_id);
		listener.send_event(TAG, "news_unread_update", param);
	}

	private void do_layout() {
		ScrollView scroll = (ScrollView) root_view
				.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout) scroll
				.findViewById(R.id.news_detail_frame);

		// 表示スケール
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

		LinearLayout ll_general = new LinearLayout(getActivity());
		ll_general.setBackgroundColor(Color.WHITE);
		ll_general.setBackgroundResource(R.drawable.frame_border);
		ll_general.setOrientation(LinearLayout.VERTICAL);

		// 枠の大きさ
		int frame_margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources()
						.getDisplayMetrics());

		// 画像の高さ
		img_height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 200, getActivity().getResources()
						.getDisplayMetrics());
		// 共通マージン 枠の大きさ
		int dip_margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources()
						.getDisplayMetrics());

		// font
		int font_size = (int) (12 * root.getIMAGE_SCALE());
		// Font sizes use the image scale alone and are truncated: at scale 1.5, the body size 12
		// becomes 18 and the title size 17 becomes 25.
		int title_font_size = (int) (17 * root.getIMAGE_SCALE());
		// タイトル
		TextView title = new TextView(getActivity());
		title.setTextSize(title_font_size);
		title.setTypeface(null, Typeface.BOLD);
		title.setTextColor(Color.rgb(68, 68, 68));
		// news must be non-null here, so onCreate must have found a matching entry.
		title.setText(news.getNews_Title());

		// 共通Layout設定
		LinearLayout.LayoutParams common_layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The bottom margin is zero (dip_margin minus itself), so the date sits directly under the
		// title.
		common_layout.setMargins(dip_margin,//left
				dip_margin,//top
				dip_margin,//right
				dip_margin-dip_margin);//bottom

		title.setLayoutParams(common_layout);
		// titleをlayoutに追加
		ll_general.addView(title);

		// ニュースの日にち
		TextView text = new TextView(getActivity());
		text.setTextSize((int) (12 * root.getIMAGE_SCALE()));
		text.setTypeface(null, Typeface.BOLD);
		text.setEllipsize(TextUtils.TruncateAt.END);
		text.setTextColor(Color.rgb(152, 149, 134));
		text.setText(news_date);
		// 共通Layout設定
		LinearLayout.LayoutParams common_date_layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The top margin is a third of the common margin, for example 15dp gives 5dp.
		common_date_layout.setMargins(dip_margin,//left
				dip_margin/3,//top
				dip_margin,//right
				dip_margin - dip_margin);//bottom

		text.setLayoutParams(common_date_layout);
		// 日付をlayoutに追加
		ll_general.addView(text);

		// 仕切り線（実線）を追加
		Bitmap bmp = BitmapFactory.decodeResource(resource,
				R.drawable.common_line);
		// Only when the image scale differs from 1 is the rule stretched to the device width with
		// its height scaled; otherwise the decoded resource is used as is.
		if(root.getIMAGE_SCALE() != 1.0f){
			bmp = CommonMethod.img_resize(bmp, root.getDEVICE_WIDTH(), bmp.getHeight() * root.getIMAGE_SCALE());
		}
		ImageView line_image = new ImageView(getActivity());
		line_image.setImageBitmap(null);
		if(!bmp.isRecycled()){
			line_image.setImageBitmap(bmp);
			line_image.setScaleType(ImageView.ScaleType.FIT_XY);
		}

		// The height is fixed at 1 px whatever the bitmap's height, and FIT_XY squeezes the bitmap
		// into it; with window scale 1.2 and image scale 1.5 the top margin is (int)(10*1.8) = 18
		// px.
		LinearLayout.LayoutParams common_line_top_layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		common_line_top_layout.topMargin = (int) (10 * pos_scale);
		line_image.setLayoutParams(common_line_top_layout);
		ll_general.addView(line_image);

		// イメージ追加
		news_img = new ImageView(getActivity());
		news_img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		news_img.setBackgroundColor(Color.rgb(220, 217, 212));
		news_img.setImageBitmap(null);
		// 画像存在する場合のみ設定
		if(0 < news.getNews_Img_ID()){
			// IDから画像ダウンロード
			final String db_id = String.valueOf(news.getNews_Img_ID());
			// The query is "id=" plus the image ID, and the same ID is passed as the info string;
			// until img_callback sets a bitmap the slot shows only its grey background.
			img_get.request_data(getActivity(),"id="+db_id,db_id);
		}

		// The slot is 86% of the device width by 200dp, the same bounds that img_callback uses to
		// fit the image.
		LinearLayout.LayoutParams common_news_img_layout = new LinearLayout.LayoutParams(
				((int) (root.getDEVICE_WIDTH() * 0.86)),img_height);
		common_news_img_layout.gravity = Gravity.CENTER_HORIZONTAL;
		common_news_img_layout.setMargins(dip_margin,//left
				dip_margin,//top
				dip_margin,//right
				dip_margin);//bottom

		news_img.setLayoutParams(common_news_img_layout);
		ll_general.addView(news_img);

		bmp = BitmapFactory.decodeResource(resource,
				R.drawable.common_dot_line);
		if(root.getIMAGE_SCALE() != 1.0f){
			bmp = CommonMethod.img_resize(bmp, root.getDEVICE_WIDTH(), bmp.getHeight() * root.getIMAGE_SCALE());
		}
		// 点線１を追加
		ImageView line_image2 = new ImageView(getActivity());
		line_image2.setImageBitmap(null);
		if(!bmp.isRecycled()){
			line_image2.setImageBitmap(bmp);
		}
		LinearLayout.LayoutParams common_line_top_layout2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,bmp.getHeight());
		line_image2.setLayoutParams(common_line_top_layout2);
		ll_general.addView(line_image2);

		// ニュースのTEXT
		TextView news_text = new TextView(getActivity());
		news_text.setTextSize(font_size);
		news_text.setMaxLines(Integer.MAX_VALUE);
		news_text.setEllipsize(null);
		// Adds 1.3 px to each line and multiplies line height by 1.3.
		news_text.setLineSpacing(1.3f, 1.3f);
		news_text.setTextColor(Color.rgb(91, 91, 91));
		// Auto-linking turns web URLs into spans, and the movement method set below routes taps on
		// them to onUrlClick.
		news_text.setAutoLinkMask(Linkify.WEB_URLS);
		news_text.setText(news.getNews_Text());

		LinearLayout.LayoutParams common_news_text_layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		common_news_text_layout.setMargins(dip_margin,//left
				dip_margin,//top
				dip_margin,//right
				dip_margin-dip_margin);//bottom

		news_text.setLayoutParams(common_news_text_layout);
		// text を追加
		ll_general.addView(news_text);
		news_text.setLinksClickable(true);
		EnhancedLinkMovementMethod movementMethod = (EnhancedLinkMovementMethod) EnhancedLinkMovementMethod.getInstance();
		movementMethod.setOnUrlClickListener(this);
		news_text.setMovementMethod(movementMethod);

		// ターゲットのtext
		TextView target_text = new TextView(getActivity());
		target_text.setTextSize(font_size);
		target_text.setMaxLines(Integer.MAX_VALUE);
		target_text.setEllipsize(null);
		target_text.setTextColor(Color.rgb(91, 91, 91));
		target_text.setAutoLinkMask(Linkify.WEB_URLS);
		// Target and URL are joined by a newline: a target "T" with an empty URL gives "T\n", and
		// if both are empty the view is not added. Both getters must return non-null, since equals
		// is called on their results.
		String txtinfo = "";
		if (!news.getNews_Target().equals("")) {
			txtinfo = news.getNews_Target() + "\n";
		}
		if (!news.getNews_Target_Url().equals("")) {
			txtinfo += news.getNews_Target_Url();
		}
		if (!txtinfo.equals("")) {
			target_text.setText(txtinfo);
			LinearLayout.LayoutParams common_news_target_text_layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Top and bottom margins are doubled, for example 15dp becomes 30dp, to set the target
			// text apart from the body.
			common_news_target_text_layout.setMargins(dip_margin,//left
					dip_margin*2,//top
					dip_margin,//right
					dip_margin*2);//bottom
			target_text.setLayoutParams(common_news_target_text_layout);
			ll_general.addView(target_text);
		}

		// The movement method is attached even when target_text was not added to the card.
		EnhancedLinkMovementMethod target_movementMethod = (EnhancedLinkMovementMethod) EnhancedLinkMovementMethod.getInstance();
		target_movementMethod.setOnUrlClickListener(this);
		target_text.setMovementMethod(target_movementMethod);
		
		// 下部に余白を設ける
		int footer_bottom_margin = CommonMethod.px2dip(getActivity(), 60);
		ll_general.setPadding(0,0,0,footer_bottom_margin);
		
		// ll_generalを最終段階でレイアウトに追加
		FrameLayout.LayoutParams common_ll_general_layout = new FrameLayout.LayoutParams(
				(int) (root.getDEVICE_WIDTH() * 0.95 ),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The card spans 95% of the device width, centred at the top, with top and bottom margins
		// of 23 times pos_scale and side margins of 5dp.
		common_ll_general_layout.gravity = Gravity.CENTER_HORIZONTAL
				| Gravity.TOP;
		common_ll_general_layout.topMargin = (int) (23 * pos_scale);
		common_ll_general_layout.leftMargin =  frame_margin;
		common_ll_general_layout.rightMargin = frame_margin;
		common_ll_general_layout.bottomMargin = (int) (23 * pos_scale);

		ll_general.setLayoutParams(common_ll_general_layout);
		layout.addView(ll_general);

	}

	/**
	 * Fits the bitmap inside the slot and keeps its aspect ratio. With a device width of 1000 the
	 * slot is 860 wide, so if img_height is 600 a 1200x800 bitmap gives wRatio 0.717 and hRatio
	 * 0.75; the ratio 0.717 yields about 860x573. A ratio above 1 enlarges a small image the same
	 * way.
	 */
	@Override
	public void img_callback(Bitmap bitmap, String info) {
		// The loader signals maintenance through this string instead of an image; info must be
		// non-null.
		if(info.equals("maintenance")){
			listener.send_event(TAG, "maintenance", null);
			return;
		}
		// With no bitmap the slot keeps its grey background.
		if (bitmap == null) {
			return;
		}
		int max_width = (int) (root.getDEVICE_WIDTH() * 0.86);

		// 枠内に収まるよう縮尺を計算
		float wRatio = (float)max_width / bitmap.getWidth();
		float hRatio = (float)img_height / bitmap.getHeight();
		float ratio = Math.min(wRatio, hRatio);

		// A zero ratio skips resizing, and the bitmap is shown as delivered.
		if (ratio != 0) {
			bitmap = CommonMethod.img_resize(bitmap, bitmap.getWidth() * ratio, bitmap.getHeight() * ratio);
		}
		try {
			// news_img is null after onDestroy, so a bitmap that arrives after teardown is
			// dropped.
			if (news_img != null && bitmap != null && !bitmap.isRecycled()) {
				news_img.setImageBitmap(null);
				news_img.setImageBitmap(bitmap);
			}
		}catch(RuntimeException e){
			// If setting the bitmap throws, the slot is cleared instead.
			news_img.setImageBitmap(null);
		}
	}
	/**
	 * Handles link taps from both the body and target texts by asking the host to move to its web
	 * page, passing the full URL as MOVE_URL and ACCESS set to "1".
	 */
	@Override
	public void onUrlClick(TextView widget, Uri uri) {
		Bundle param_bundle=new Bundle();
		param_bundle.putString("MOVE_URL", uri.toString());
		param_bundle.putString("ACCESS", "1");
		listener.move_page(TAG, "move_web", param_bundle);
	}

	private class LinkSpan extends URLSpan {
		private LinkSpan(String url) {
			super(url);
		}
		@Override
		public void onClick(View widget) {
			String _url = getURL();
			Log.v(TAG,"url " + _url);
		}
	}
}
