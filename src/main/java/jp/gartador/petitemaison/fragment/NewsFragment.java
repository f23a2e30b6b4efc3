/*
 * Builds and drives a paged news list: each page shows eight entries, read from the static news
 * lists held by RootActivityImpl. onCreateView inflates the root once and starts this fragment as
 * a thread, which waits and then posts the layout work to the main thread. That work calls
 * do_layout, which builds the table, the optional tabs, the footer and the paging controls, and
 * then calls update_news_list and update_move_button. Those two are re-run on every page or tab
 * change and both read the shared page_idx and favorite.favorite_category. Each row is a
 * NewsTableRow that loads its thumbnail asynchronously and resizes it on a worker thread before
 * posting it back to the main thread.
 */
package jp.gartador.petitemaison.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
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

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.common.method.DebugLog;
import jp.gartador.petitemaison.data.ShopNewsDataList;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

/**
 * Implements Runnable so that the fragment itself is the one-shot layout task that onCreateView
 * starts on a new thread.
 */
public class NewsFragment extends AbstractCommonFragment implements Runnable {

	RelativeLayout root_view;
	FrameLayout layout;
	TableLayout table;
	ImageButton news_back;
	ImageButton news_next;
	TextView page_txt;
	Resources resource;
	RootActivityImpl root;
	ScrollView scroll;
	/**
	 * Tab header that switches between the full news list and the favorites list. It is created
	 * only in do_layout and only when favorites are enabled, so every read of favorite_category
	 * first checks getApp_Favorite_Use() and relies on && short-circuiting to avoid a null
	 * favorite.
	 */
	FavoriteFrame favorite;

	private final int WC = -1;
	private final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	/**
	 * Set in onPause and cleared in onStart; img_callback reads it to drop thumbnails that arrive
	 * while the fragment is paused.
	 */
	boolean isPause = false;

	/**
	 * Zero-based page number shared by the paging buttons and the tabs; page n covers list indices
	 * n*8 to n*8+7, and both tab clicks reset it to 0.
	 */
	int page_idx = 0;

	//================================================
	// 初期化
	//================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "NewsFragment";
		root = (RootActivityImpl) getActivity();
		resource = getActivity().getResources();
		// The spinner stays visible until the layout runnable posted from run hides it after the
		// list is built.
		root.show_spinner(true);
	}

	//================================================
	// Viewの生成
	//================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A cached root may still be attached to the container it was given before, and Android
		// rejects adding a view that already has a parent, so it is detached first; the layout
		// thread is not started again in this case.
		if (root_view != null) {
			ViewGroup parent = (ViewGroup) root_view.getParent();
			if (parent != null) parent.removeView(root_view);
		} else {
			// With no cached root the view is inflated and the layout thread started.
			root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
			root_view.setBackgroundColor(Color.WHITE);

			// レイアウト処理
			Thread thread = new Thread(this);
			thread.start();
		}
		return root_view;
	}

	//================================================
	// アクティビティ生成時
	//================================================
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	//================================================
	// スタートした
	//================================================
	@Override
	public void onStart() {
		super.onStart();

		isPause = false;
	}

	//================================================
	// 開始時に出力
	//================================================
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// Reconfigures the shared activity chrome on every resume, since other fragments change
		// the same navigation and footer state.
		if (root != null) {
			root.move_end();
			root.pre_fragment = 4;

			if (root.fragment_navigation != null) {
				root.fragment_navigation.set_left(0);
				root.fragment_navigation.set_left_action(0);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}

			if (root.fragment_footer != null) {
				root.show_footer(false);
			}
		}
		
	}

	//================================================
	// PAUSE
	//================================================
	@Override
	public void onPause() {
		super.onPause();
		// Marks the fragment paused so that thumbnail callbacks arriving from now on are ignored
		// until onStart clears the flag.
		isPause = true;
		DebugLog.print_mem();
	}

	//================================================
	// STOP
	//================================================
	@Override
	public void onStop() {
		super.onStop();
	}

	//================================================
	// 破棄されたとき
	//================================================
	@Override
	public void onDestroy() {
		// Nulling root_view also makes a still-pending posted layout runnable return early,
		// because that runnable checks root_view before calling do_layout.
		if (root_view != null) {
			root_view.removeAllViews();
			root_view = null;
		}

		super.onDestroy();
	}


	//================================================
	// 厳密にはここでレイアウト処理を行う
	//================================================
	@Override
	public void run() {
		try {
			Log.d(TAG, "run");
			// Waits 400 ms off the main thread, then posts the real layout work to the main
			// looper, since views may only be touched there. A fragment destroyed by then lays
			// out nothing.
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					if(getActivity() == null || root_view == null) return;
					do_layout();
					update_news_list();
					root.show_spinner(false);
					root.send_ga_screen(getActivity().getString(R.string.ga_news));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	//================================================
	// ニュースのレイアウト処理
	//================================================
	private void do_layout() {

		// Must run before update_news_list and update_move_button, because it creates the table,
		// page label and buttons that those methods use; run calls them in that order.
		scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
		layout = (FrameLayout) scroll.findViewById(R.id.news_frame);

		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

		table = new TableLayout(getActivity());

		int min = page_idx * 8 + 1;
		int max = page_idx * 8 + 8;
		int size = RootActivityImpl.news_list.getNewsListData().size();
		if (max > size) max = size;

		//ヘッダーの表示(お気に入り有無で表示非表示変更)
		float top_margin = 0;
		// When favorites are enabled, the tab header is added to the root and its computed
		// frame_height becomes the table's top margin, so the first row starts below the tabs.
		if (RootActivityImpl.app_data.getApp_Favorite_Use()) {
			favorite = new FavoriteFrame(getActivity());
			favorite.create_favorite_frame();
			root_view.addView(favorite);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			top_margin = favorite.frame_height;
		}

		// フッタ描画
		Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.news_footer_bg);
		if (root.getIMAGE_SCALE() != 1.0f) {
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
		}
		// The table spans the device width; its bottom margin equals the footer bitmap's height so
		// that the last row is not hidden behind the footer pinned to the bottom.
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) root.getDEVICE_WIDTH(), FP);
		fl.topMargin = (int)top_margin;
		fl.bottomMargin = bmp.getHeight();
		table.setLayoutParams(fl);
		layout.addView(table);

		// The footer background is pinned to the bottom of the root view, and the back button,
		// page label and next button are then stacked over it at the same edge.
		ImageView image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImageBitmap(bmp);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		image.setLayoutParams(rl);
		root_view.addView(image);

		// 戻るボタン
		bmp = BitmapFactory.decodeResource(resource, R.drawable.news_controll_back);
		if (root.getIMAGE_SCALE() != 1.0f) {
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
		}
		// Back button at the bottom left; update_move_button replaces its image and enabled state
		// to match page_idx.
		news_back = new ImageButton(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
			news_back.setBackgroundDrawable(null);
		} else {
			news_back.setBackground(null);
		}
		news_back.setImageBitmap(bmp);
		news_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back_page();
			}
		});
		RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		news_back.setLayoutParams(rl1);
		root_view.addView(news_back);


		// The placeholder text is replaced by the range label as soon as update_move_button runs
		// at the end of this method.
		page_txt = new TextView(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
			page_txt.setBackgroundDrawable(null);
		} else {
			page_txt.setBackground(null);
		}
		page_txt.setTextColor(Color.BLACK);
		page_txt.setTextSize((int)(15*root.getIMAGE_SCALE()));
		page_txt.setGravity(Gravity.CENTER);
		page_txt.setText("text");
		RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Raises the label 30 * pos_scale above the bottom edge so that it sits between the two
		// buttons on the footer.
		rl2.setMargins(0, 0, 0, (int) (30 * pos_scale));
		page_txt.setLayoutParams(rl2);
		root_view.addView(page_txt);


		bmp = BitmapFactory.decodeResource(resource, R.drawable.news_controll_next_disabled);
		if (root.getIMAGE_SCALE() != 1.0f) {
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
		}

		// Next button at the bottom right. It starts with the disabled image, and
		// update_move_button swaps in the enabled one when more entries follow.
		news_next = new ImageButton(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
			news_next.setBackgroundDrawable(null);
		} else {
			news_next.setBackground(null);
		}
		news_next.setImageBitmap(bmp);
		news_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next_page();
			}
		});
		RelativeLayout.LayoutParams rl3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		news_next.setLayoutParams(rl3);
		root_view.addView(news_next);

		update_move_button();
	}


	//================================================
	// バックボタンを処理
	//================================================
	private void back_page() {

		// Page 0 cannot go back further, but the list and buttons are still refreshed.
		if (page_idx > 0) {
			page_idx--;
		}

		update_news_list();
		update_move_button();
	}


	//================================================
	// ネクストボタンを処理
	//================================================
	private void next_page() {
		// min is the 1-based first entry of the current page. A next page exists when min + 8 <=
		// size; for example, with 16 entries, page 0 (min 1) advances because 9 <= 16, but page 1
		// (min 9) does not because 17 > 16.
		int min = page_idx * 8 + 1;
		int size = RootActivityImpl.news_list.getNewsListData().size();

		if((RootActivityImpl.app_data.getApp_Favorite_Use()) && favorite.favorite_category == 2){
			size = RootActivityImpl.news_list.getNewsFavoriteListData().size();
		}

		// When there is no next page nothing is refreshed; the inner min < size check always holds
		// once min + 8 <= size.
		if((min + 8) <= size){
			if (min < size) {
				page_idx++;
			}

			update_news_list();
			update_move_button();
		}

	}

	//================================================
	// ニュースリストの更新
	//================================================
	private void update_news_list() {
		// Rebuilds every row of the current page from scratch, counting against whichever list the
		// active tab selects. The old rows are removed before the collection request so that they
		// are already unreachable and their finalize can release their bitmaps.
		table.removeAllViews();

		//先に解放をさせる(メモリを解放させる)
		System.gc();

		int min = page_idx * 8 + 1;
		int max = page_idx * 8 + 8;
		int size = RootActivityImpl.news_list.getNewsListData().size();

		if((RootActivityImpl.app_data.getApp_Favorite_Use()) && favorite.favorite_category == 2){
			size = RootActivityImpl.news_list.getNewsFavoriteListData().size();
		}

		// min and max are 1-based bounds clamped to the list size; with an empty list both become
		// 0.
		if (max > size) max = size;
		if (min > max) min = max;

		// loop ends as the exclusive 0-based end index. For 20 entries: page 0 gives min 1, max 8,
		// loop 8, so rows 0 to 7; page 2 gives min 17, max 20, loop 4 + 16 = 20, so rows 16 to 19.
		// With 17 entries, page 2 gives min = max = 17, so loop becomes 1 + 16 = 17, a single row
		// at index 16.
		int loop = max - min;
		if (max == min && min != 0) {
			loop = 1;
		} else if (min != 0) {
			loop++;
		}

		loop += page_idx * 8;

		// With an empty list, min is 0 and loop is 0, so the only index tried is -1, which the i
		// >= 0 check skips and no row is added.
		for (int i = min - 1; i < loop; i++) {
			if (i >= 0) {
				NewsTableRow news = new NewsTableRow(getActivity());
				table.addView(news.create_table_row(i), createParam(FP, FP));
			}
		}
		table.invalidate();
	}

	//================================================
	// 進む戻るボタンの状態更新
	//================================================
	private void update_move_button() {
		// Uses the same clamped bounds as update_news_list, so the label always matches the rows
		// shown; an empty list shows 0 to 0.
		int min = page_idx * 8 + 1;
		int max = page_idx * 8 + 8;
		int size = RootActivityImpl.news_list.getNewsListData().size();

		if((RootActivityImpl.app_data.getApp_Favorite_Use()) && favorite.favorite_category == 2){
			size = RootActivityImpl.news_list.getNewsFavoriteListData().size();
		}

		if (max > size) max = size;
		if (min > max) min = max;

		String all = resource.getString(R.string.table_unit_before);
		String unit = resource.getString(R.string.table_unit_after);
		// The label shows the first and last visible entry numbers, then the total count wrapped
		// in the two unit strings from resources, joined by the escaped characters.
		String txt = String.valueOf(min) + "\uff5e" + String.valueOf(max) + "\uff08" + all + String.valueOf(size) + unit + "\uff09";

		page_txt.setText(txt);

		int img_id = 0;

		// The back button is disabled only on the first page, and its image is swapped to match.
		if (page_idx == 0) {
			img_id = R.drawable.news_controll_back_disabled;
			news_back.setEnabled(false);

		} else {
			img_id = R.drawable.news_controll_back;
			news_back.setEnabled(true);
		}

		Bitmap bmp = BitmapFactory.decodeResource(resource, img_id);
		if (root.getIMAGE_SCALE() != 1.0f) {
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
		}
		news_back.setImageBitmap(bmp);

		// The next button is disabled once the clamped max reaches the list size. For example,
		// with 20 entries, page 2 ends at 20 and disables it, while page 1 ends at 16 and keeps it
		// enabled.
		if (max == size) {
			img_id = R.drawable.news_controll_next_disabled;
			news_next.setEnabled(false);
		} else {
			img_id = R.drawable.news_controll_next;
			news_next.setEnabled(true);
		}

		bmp = BitmapFactory.decodeResource(resource, img_id);
		if (root.getIMAGE_SCALE() != 1.0f) {
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
		}
		news_next.setImageBitmap(bmp);
	}


	//================================================
	// テーブル用のレイアウトパラメータを設定
	//================================================
	private TableLayout.LayoutParams createParam(int w, int h) {
		// Every row gets MATCH_PARENT in both directions; the w and h arguments do not affect the
		// result.
		TableLayout.LayoutParams tl = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return tl;
	}


	//================================================
	// 非同期通信
	//================================================
	private class NewsTableRow extends TableRow implements PalletImageData.OnPalletImageDataCallbackListener, Runnable {

		//================================================
		// 画像取得
		//================================================
		PalletImageData img_get;

		//================================================
		// viewの取得
		//================================================
		ImageView image;

		//================================================
		// bmp取得
		//================================================
		Bitmap bmp;

		/**
		 * Each row owns its own PalletImageData and registers itself as the callback, so a
		 * thumbnail result always comes back to the row that requested it.
		 */
		public NewsTableRow(Context context) {
			super(context);

			//================================================
			// 画像取得コールバック作成
			//================================================
			img_get = new PalletImageData(getActivity());
			img_get.setOnPalletImageDataCallbackListener(this);
		}

		//================================================
		// ファイナライズ
		//================================================
		@Override
		protected void finalize() throws Throwable {

			// Runs when the row is garbage-collected: it detaches the image callback, clears the
			// thumbnail view and recycles the bitmap this row stored.
			try {
				super.finalize();
			} finally {
				img_get.setOnPalletImageDataCallbackListener(null);

				if (image != null) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
						image.setBackgroundDrawable(null);
					} else {
						image.setBackground(null);
					}

					image.setImageBitmap(null);
					image = null;
				}

				if (bmp != null) {
					bmp.recycle();
					bmp = null;
				}
			}
		}


		//================================================
		// テーブルの行を作成
		//================================================
		private TableRow create_table_row(int index) {

			//================================================
			// ニュースデータの取得
			//================================================
			ShopNewsDataList.ShopNewsData news = null;
			// index is the absolute list index, not the position within the page; the favorites
			// list is read only when favorites are enabled and the favorites tab is active.
			if((RootActivityImpl.app_data.getApp_Favorite_Use()) && favorite.favorite_category == 2){
				news = RootActivityImpl.news_list.getNewsFavoriteListData().get(index);
			} else {
				news = RootActivityImpl.news_list.getNewsListData().get(index);
			}

			if (news != null) {

				//================================================
				// セルの余白を調整
				//================================================
				int padding = (int) (root.getDEVICE_WIDTH() * 0.02);

				//================================================
				// 画像表示
				//================================================
				image = new ImageView(getActivity());
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);

				//================================================
				// テーブルのレイアウト
				//================================================
				// Thumbnail square side is 28.1% of the device width; for example, 1080 px wide
				// gives 303 px.
				int img_size = (int) (root.getDEVICE_WIDTH() * 0.281);

				//================================================
				// デフォルトイメージ
				//================================================
				if (news.getNews_Img_ID() > 0) {
					// The image id is passed both inside the request parameter and as the info
					// value; img_callback later resizes whatever bitmap is delivered.
					String idx = String.valueOf(news.getNews_Img_ID());
					img_get.request_data(getActivity(), "id=" + idx, idx);
				} else {
					// Rows without an image id get the bundled placeholder, resized to the square
					// thumbnail size only when the image scale is not 1.0.
					Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.news_list_no_img);
					if (root.getIMAGE_SCALE() != 1.0f) {
						bmp = CommonMethod.img_resize(bmp, img_size, img_size);
					}
					image.setImageBitmap(null);
					image.setImageBitmap(bmp);
				}

				//================================================
				// ニュースセル
				//================================================
				LinearLayout frame = create_text_cell(index);
				// Padding is 2% of the device width. The thumbnail gets the full padding on top,
				// bottom and left and half of it on the right, and the text cell takes 67% of the
				// width.
				TableRow.LayoutParams tr = new TableRow.LayoutParams(img_size, img_size);
				tr.setMargins(padding, padding, padding / 2, padding);
				addView(image, tr);

				//================================================
				// ニュース情報
				//================================================
				TableRow.LayoutParams tr1 = new TableRow.LayoutParams((int) (root.getDEVICE_WIDTH() * 0.67), FP);
				tr1.setMargins(padding / 2, padding / 2, padding, padding / 2);
				addView(frame, tr1);

				// 背景の設定
				if (index % 2 == 0) {
					// The background alternates by absolute index, so even entries are white and
					// odd ones gray, and the pattern continues across pages.
					setBackgroundResource(R.drawable.news_list_bg_white);
				} else {
					setBackgroundResource(R.drawable.news_list_bg_gray);
				}

				// The date and id are captured as finals because the click listener runs later,
				// after news is out of scope.
				final String date = news.getNews_Reserve_Year() + "/" + news.getNews_Reserve_Month() + "/" + news.getNews_Reserve_Day();
				final int news_id = news.getNews_ID();

				// A tap sends the date, the id and, when favorites are enabled, the active
				// category through the listener's move_page call, which asks for the detail page.
				setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("NEWS_DATE", date);
						bundle.putInt("NEWS_ID", news_id);
						if(RootActivityImpl.app_data.getApp_Favorite_Use()){
							bundle.putInt("NEWS_CATEGORY", favorite.favorite_category);
						}
						Log.d(TAG, String.valueOf(news_id));
						listener.move_page(TAG, "move_news_detail", bundle);
					}
				});
			}
			return this;
		}

		//================================================
		// テキストのセル作成
		//================================================
		private LinearLayout create_text_cell(int index) {

			// Looks up the same entry as create_table_row. If it is null, the method returns the
			// row itself unchanged; otherwise it returns a new vertical frame holding the title,
			// the body and a date/arrow strip.
			LinearLayout frame = this;

			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

			//================================================
			// ニュースデータの取得
			//================================================
			ShopNewsDataList.ShopNewsData news = null;

			if((RootActivityImpl.app_data.getApp_Favorite_Use()) && favorite.favorite_category == 2){
				news = RootActivityImpl.news_list.getNewsFavoriteListData().get(index);
			} else {
				news = RootActivityImpl.news_list.getNewsListData().get(index);
			}

			if (news != null) {

				float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

				//================================================
				// フレームの作成
				//================================================
				frame = new LinearLayout(getActivity());
				frame.setOrientation(LinearLayout.VERTICAL);

				//================================================
				// ニュースタイトル
				//================================================
				final TextView text = new TextView(getActivity());
				text.setTextSize((int)(12*root.getIMAGE_SCALE()));
				text.setTypeface(null, Typeface.BOLD);
				text.setEllipsize(TextUtils.TruncateAt.END);
				text.setTextColor(Color.BLACK);
				// The title's line limit can only be applied once the view has been measured, so a
				// one-shot layout listener removes itself and then limits the title to three lines
				// with an end ellipsis.
				text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						CommonMethod.setMultilineEllipsize(text, 3, TextUtils.TruncateAt.END);
					}
				});
				text.setText(news.getNews_Title());
				LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				fl.topMargin = (int) (10 * pos_scale);
				text.setLayoutParams(fl);
				frame.addView(text);
				text.invalidate();

				//================================================
				// ニューステキスト
				//================================================
				final TextView text2 = new TextView(getActivity());
				text2.setTextSize((int)(10*root.getIMAGE_SCALE()));
				text2.setSingleLine(false);
				text2.setEllipsize(TextUtils.TruncateAt.END);
				text2.setTextColor(Color.BLACK);
				text2.setText(news.getNews_Text());
				// Same one-shot pattern as the title, limiting the body text to two lines.
				text2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						text2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						CommonMethod.setMultilineEllipsize(text2, 2, TextUtils.TruncateAt.END);
					}
				});
				LinearLayout.LayoutParams fl1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				fl1.topMargin = (int) (10 * pos_scale);
				text2.setLayoutParams(fl1);
				frame.addView(text2);
				text2.invalidate();


				//================================================
				// 日付情報
				//================================================
				FrameLayout text_frame = new FrameLayout(getActivity());
				// The date strip has the same 67% width as the text cell, so its bottom-right
				// gravity aligns the date and the arrow with the cell's right edge.
				LinearLayout.LayoutParams fl2 = new LinearLayout.LayoutParams((int) (root.getDEVICE_WIDTH() * 0.67), FP);
				text_frame.setLayoutParams(fl2);

				//================================================
				// ニュース日付
				//================================================
				final TextView text3 = new TextView(getActivity());
				text3.setTextColor(Color.BLACK);
				text3.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				final String date = news.getNews_Reserve_Year() + "/" + news.getNews_Reserve_Month() + "/" + news.getNews_Reserve_Day();
				text3.setText(date);
				FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FP, ViewGroup.LayoutParams.WRAP_CONTENT);
				l.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				l.bottomMargin = (int) (root.getDEVICE_WIDTH() * 0.01);
				// The date and the arrow share the bottom-right corner; the date's right margin is
				// 20 * pos_scale larger than the arrow's, which shifts it left of the arrow.
				l.rightMargin = (int) (20 * pos_scale + root.getDEVICE_WIDTH() * 0.01);
				text3.setLayoutParams(l);
				text_frame.addView(text3);

				//================================================
				// レイアウトにセルを追加
				//================================================
				frame.addView(text_frame);

				//================================================
				// 矢印
				//================================================

				Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.news_listarrow);
				if (root.getIMAGE_SCALE() != 1.0f) {
					bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
				}
				ImageView image = new ImageView(getActivity());
				image.setImageBitmap(null);
				image.setImageBitmap(bmp);
				// The arrow's view is sized exactly to the bitmap, which is already scaled by the
				// image scale when that differs from 1.0.
				FrameLayout.LayoutParams l1 = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
				l1.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				l1.bottomMargin = padding / 2;
				l1.rightMargin = (int) (root.getDEVICE_WIDTH() * 0.01);
				image.setLayoutParams(l1);

				text_frame.addView(image);
			}

			return frame;
		}


		/**
		 * A "maintenance" info value is forwarded to the listener as an event instead of showing
		 * an image. Otherwise a non-null bitmap is kept and resized on a new thread, but only
		 * while the fragment is not paused.
		 */
		@Override
		public void img_callback(final Bitmap bmp, String info) {
			Log.d(TAG, "scale " + info);
			if (info.equals("maintenance")) {
				listener.send_event(TAG, "maintenance", null);
			} else if (bmp != null) {
				if(isPause){
					return;
				}

				this.bmp = bmp;
				Thread thread = new Thread(this);
				thread.start();
			}
		}


		//================================================
		// 実行
		//================================================
		@Override
		public void run() {
			// Runs on the worker thread started by img_callback, so the resize happens off the
			// main thread and only the final setImageBitmap is posted to the main looper.
			try {
				int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());
				int img_size = (int) (root.getDEVICE_WIDTH() * 0.281);

				// Scales uniformly so that the whole bitmap fits inside the square thumbnail. For
				// example, a 1080 px device gives img_size 303, and a 600x400 bitmap gets scale
				// min(0.505, 0.7575) = 0.505, becoming about 303x202.
				float scale_x = (float) img_size / (float) bmp.getWidth();
				float scale_y = (float) img_size / (float) bmp.getHeight();
				float scale = Math.min(scale_x, scale_y);

				// A zero scale, which occurs when img_size truncates to 0, skips the resize.
				if (scale != 0) {
					bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp.getHeight() * scale);
				}

				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						// finalize may already have cleared image by the time this runs on the
						// main thread, hence the null check.
						if (image != null) {
							image.setImageBitmap(null);
							image.setImageBitmap(bmp);
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	//----------------------------
	//お気に入り用フレーム定義
	//----------------------------
	private class FavoriteFrame extends LinearLayout{
		ImageButton btn_news;
		ImageButton btn_favorite;
		/**
		 * Height used as the table's top margin; it stays 0 until create_favorite_frame computes
		 * it.
		 */
		float frame_height = 0;
		/**
		 * 1 selects the full news list and 2 the favorites list; the row, paging and click code
		 * all switch lists on the value 2.
		 */
		int favorite_category = 1;

		public FavoriteFrame(Context context){
			super(context);
		}

		/**
		 * Must be called once after construction; it builds both tab buttons, computes
		 * frame_height and pins the frame to the top of the parent RelativeLayout.
		 */
		public LinearLayout create_favorite_frame(){
			Bitmap bmp;
			bmp = BitmapFactory.decodeResource(resource, R.drawable.news_tab_new_selected);
			if(root.getIMAGE_SCALE() != 1.0f){
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
			}
			// The frame height is the scaled tab bitmap's height minus 3% of the device width. For
			// example, a 120 px tab on a 1080 px device gives 120 - 32.4 = 87.6.
			frame_height = (float)(bmp.getHeight() - root.getDEVICE_WIDTH() / 2 * 0.06);
			btn_news = new ImageButton(getActivity());
			int img_on = getResources().getIdentifier("news_tab_new_selected", "drawable", getActivity().getPackageName());
			int img_off = getResources().getIdentifier("news_tab_new", "drawable", getActivity().getPackageName());
			Drawable btn_on = resource.getDrawable(img_on);
			Drawable btn_off = resource.getDrawable(img_off);
			// The state list shows the plain image while a tab is enabled and the selected image
			// while it is disabled. The active tab is therefore the disabled one, which also stops
			// it from being clicked again.
			StateListDrawable d = new StateListDrawable();
			d.addState(new int[]{android.R.attr.state_enabled}, btn_off);
			d.addState(new int[]{-android.R.attr.state_enabled}, btn_on);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
				btn_news.setBackgroundDrawable(d);
			} else {
				btn_news.setBackground(d);
			}
			LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
			btn_news.setLayoutParams(fl);
			// The news tab starts disabled, which shows it as selected and matches the default
			// favorite_category of 1.
			btn_news.setEnabled(false);
			btn_news.setOnClickListener(new View.OnClickListener() {
				// Switching tabs flips which button is disabled, sets the category, resets to the
				// first page and rebuilds the rows and the paging state.
				public void onClick(View v) {
					btn_favorite.setEnabled(true);
					btn_news.setEnabled(false);
					favorite_category = 1;
					page_idx = 0;
					update_news_list();
					update_move_button();
				}
			});
			addView(btn_news);
			bmp = BitmapFactory.decodeResource(resource, R.drawable.news_tab_favo);
			if(root.getIMAGE_SCALE() != 1.0f){
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
			}
			btn_favorite = new ImageButton(getActivity());
			img_on = getResources().getIdentifier("news_tab_favo_selected", "drawable", getActivity().getPackageName());
			img_off = getResources().getIdentifier("news_tab_favo", "drawable", getActivity().getPackageName());
			btn_on = resource.getDrawable(img_on);
			btn_off = resource.getDrawable(img_off);
			d = new StateListDrawable();
			d.addState(new int[]{android.R.attr.state_enabled}, btn_off);
			d.addState(new int[]{-android.R.attr.state_enabled}, btn_on);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
				btn_favorite.setBackgroundDrawable(d);
			} else {
				btn_favorite.setBackground(d);
			}
			LinearLayout.LayoutParams fl2 = new LinearLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
			btn_favorite.setLayoutParams(fl2);

			btn_favorite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Mirror of the news tab: this selects category 2, so row lookup, paging and
					// sizes all read the favorites list from here on.
					btn_favorite.setEnabled(false);
					btn_news.setEnabled(true);
					favorite_category = 2;
					page_idx = 0;
					update_news_list();
					update_move_button();
				}
			});
			addView(btn_favorite);

			// These params take effect only because do_layout adds the frame to the RelativeLayout
			// root; they pin it to the top of the root.
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			setLayoutParams(rl);
			return this;
		}
	}


}
