/*
 * Shows a shop menu as a paged table of eight rows per page, filtered by a category chosen in a
 * spinner. The view is inflated once in onCreateView, which starts a worker thread; after a short
 * delay that thread posts do_layout and update_menu_list to the main thread. Page index, category
 * index and the current item list are shared fields that every paging method recomputes from. Each
 * row is a MenuTableRow that requests its picture over the network, shrinks the returned bitmap on
 * its own worker thread, and posts it back to the main thread. do_layout must run before the
 * paging methods, because it creates the table, label and buttons they update.
 */
package jp.gartador.petitemaison.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.custom_layout.CustomSpinner;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.data.ShopMenuDataList;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

/**
 * Implements Runnable so that onCreateView can hand the fragment itself to a worker thread for the
 * delayed first build.
 */
public class MenuFragment extends AbstractCommonFragment implements Runnable {

	Button header;
	RootActivityImpl root;
	RelativeLayout root_view;
	TableLayout table;
	ArrayList<ShopMenuDataList.ShopMenuData> list;
	Resources resource;
	/**
	 * Holds -1, which equals ViewGroup.LayoutParams.MATCH_PARENT rather than WRAP_CONTENT; its
	 * only use is as an argument to createParam, which ignores its arguments.
	 */
	private final int WC = -1;
	private final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	ImageButton menu_back; //前ページへ戻る

	ImageButton menu_next; //次ページへ進む

	TextView page_txt;
	/**
	 * Set by onPause and cleared by onStart; img_callback reads it to drop images that arrive
	 * while the fragment is paused.
	 */
	boolean isPause = false;
	/**
	 * Zero-based page number; page p covers list indices p*8 to p*8+7.
	 */
	int page_idx = 0;
	/**
	 * Spinner position, used as the category index for menu_list.getShopMenuDataList and passed to
	 * the detail page.
	 */
	int category_id = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.TAG = "MenuFragment";
		
		this.root = (RootActivityImpl)this.getActivity();
		root.move_end();
		
		this.resource = this.getActivity().getResources();
		// The loading indicator turned on here is turned off only in the task that run() posts
		// after the first page is built.
		this.root.show_spinner(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		RelativeLayout root_view;
		
		// A fragment coming back from the back stack keeps its built view; it must be detached
		// from its old parent first, since Android refuses to add a view that already has one.
		if(this.root_view != null){
			//既に存在する場合は親Viewから削除し返す
			ViewGroup parent = (ViewGroup)this.root_view.getParent();
			if (parent != null) {
				parent.removeView(this.root_view);
			}
			root_view = this.root_view;
		}else{
			
			//初回
			//レイアウト読み込み
			this.root_view = (RelativeLayout)this.getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
			this.root_view.setBackgroundColor(Color.WHITE);
			
			// Started only on first creation, so the layout is built once; a reused root_view
			// already holds the spinner, table and buttons.
			Thread thread = new Thread(this);
			thread.start();

			root_view = this.root_view;
		}
		
		return root_view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		this.isPause = false;	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(this.root != null){
			this.root.move_end();
			
			// Re-registers navigation and footer state with the activity every time the fragment
			// returns to the foreground, because other fragments change these shared settings.
			this.root.pre_fragment = 5;
			
			if(this.root.fragment_navigation != null){
				this.root.fragment_navigation.set_left(0);
				this.root.fragment_navigation.set_left_action(0);
				this.root.fragment_navigation.set_right(2);
				this.root.fragment_navigation.set_right_action(2);

			}
			if(this.root.fragment_footer != null){
				this.root.fragment_footer.set_selected(3);
				this.root.show_footer(false);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();	
		this.isPause = true;
	}
	
	@Override	
	public void onDestroy(){
		if(this.list != null){
			this.list = null;
		}
		if(this.root_view != null){
			this.root_view.removeAllViews();	
			this.root_view = null;
		}
		super.onDestroy();
	}
	
	@Override 
	public void run() {
		try{
			// The delay and the rest run off the main thread; any exception, including an
			// interrupted sleep, is only printed, and the page is then never built.
			Thread.sleep(400L);

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){
				@Override
				public void run(){
					// The fragment may be detached, or onDestroy may have nulled root_view, during
					// the 400 ms wait; building views then would fail.
					if(getActivity() == null || root_view == null) return;
					//Viewレイアウト
					do_layout();
					
					//メニュー一覧を表示
					update_menu_list();

					root.show_spinner(false);
					root.send_ga_screen(MenuFragment.this.getActivity().getString(R.string.ga_menu));
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the category spinner, the table inside the scroll frame, the footer image, the back and
	 * next buttons and the page label, sized from scaled bitmaps. It then sets the initial button
	 * state.
	 */
	private void do_layout(){
		ImageView image;
		
		ScrollView scroll = (ScrollView)this.root_view.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.news_frame);
		float pos_scale = this.root.getWINDOW_SCALE() * this.root.getIMAGE_SCALE();
		
		Bitmap bmp = BitmapFactory.decodeResource(this.resource, R.drawable.menu_header_bg);
		//画像サイズ調整
		if(this.root.getIMAGE_SCALE() != 1){
			// Scales the header bitmap only when the activity's image scale is not 1; its height
			// then sizes the spinner and the table's top offset.
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * this.root.getIMAGE_SCALE(), bmp.getHeight() * this.root.getIMAGE_SCALE());			
		}
		
		/*** spinner ***/
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.menu_spinner_dropdown_item);
		adapter.setDropDownViewResource(R.layout.menu_spinner_dropdown_item);
		
		int category_size = RootActivityImpl.menu_list.getShopMenuCategoryList().size();
		for(int i=0 ; i<category_size ; i++){
			adapter.add(RootActivityImpl.menu_list.getShopMenuCategory(i));
		}    	
		
		CustomSpinner spinner = new CustomSpinner(this.getActivity());
        spinner.setBackgroundResource(R.drawable.menu_header_bg);
        spinner.setScrollContainer(true);
        spinner.setAdapter(adapter);
		// Picking a category reloads its list and returns to the first page through
		// change_category.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				root.send_ga_action(getActivity().getString(R.string.ga_menu), getActivity().getString(R.string.ga_menu_category_act), getActivity().getString(R.string.ga_menu_category));

				category_id = position;
				change_category();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
	    });
		RelativeLayout.LayoutParams rl;
		// The spinner is as tall as the header image and pinned to the top of root_view, over the
		// scrolling frame.
		rl = new RelativeLayout.LayoutParams(FP, bmp.getHeight());
		rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		spinner.setLayoutParams(rl);
		root_view.addView(spinner);
		
		/*** table ***/
		table = new TableLayout(this.getActivity());
		// Pushes the table below the spinner so the first row is not hidden under it.
		int shift_top = bmp.getHeight();
		
		this.list = RootActivityImpl.menu_list.getShopMenuDataList(category_id);
		int min = (this.page_idx * 8) + 1;
		int max = (this.page_idx * 8) + 8;
		int size = list.size();
		if(max > size){
			max = size;
		}
		
		//リストレイアウト調整用の画像を表示する
		bmp = BitmapFactory.decodeResource(this.resource, R.drawable.news_footer_bg);

		//画像サイズ調整
		if(this.root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * this.root.getIMAGE_SCALE(), bmp.getHeight() * this.root.getIMAGE_SCALE());
		}
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FP, ViewGroup.LayoutParams.WRAP_CONTENT);
		fl.gravity = Gravity.TOP;
		fl.topMargin = shift_top;
		// Reserves the footer image's height below the table so the last row can scroll clear of
		// the footer and buttons pinned to the bottom.
		fl.bottomMargin = bmp.getHeight();
		this.table.setLayoutParams(fl);
		layout.addView(table);

		//footer背景画像表示
		image = new ImageView(this.getActivity());
		//画像を一定のアスペクト比を維持しながら指定サイズに表示
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImageBitmap(bmp);
		rl = new RelativeLayout.LayoutParams(FP, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		image.setLayoutParams(rl);
		this.root_view.addView(image);	
		
		//back画像ボタン
		bmp = BitmapFactory.decodeResource(this.resource, R.drawable.news_controll_back);
		
		//画像サイズ調整
		if(this.root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * this.root.getIMAGE_SCALE(), bmp.getHeight() * this.root.getIMAGE_SCALE());			
		}
		this.menu_back = new ImageButton(this.getActivity());
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
			this.menu_back.setBackgroundDrawable(null);
		}else{
			this.menu_back.setBackground(null);
		}
		this.menu_back.setImageBitmap(bmp);
		this.menu_back.setOnClickListener(new View.OnClickListener() {  
		    public void onClick(View v) {
		    	back_page();
		    }  
		});
		rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.menu_back.setLayoutParams(rl);
		this.root_view.addView(menu_back);

		this.page_txt = new TextView(this.getActivity());
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
			this.page_txt.setBackgroundDrawable(null);
		}else{
			this.page_txt.setBackground(null);
		}
		this.page_txt.setTextColor(Color.BLACK);
		this.page_txt.setTextSize((int)(15 * this.root.getIMAGE_SCALE()));
		this.page_txt.setGravity(Gravity.CENTER);
		this.page_txt.setText("text");
		rl = new RelativeLayout.LayoutParams(FP, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Lifts the page label by 30 units times window scale times image scale; for example, with
		// a product of 2 the margin is 60 px.
		rl.setMargins(0, 0, 0, (int)(30 * pos_scale));
		this.page_txt.setLayoutParams(rl);
		this.root_view.addView(this.page_txt);
		
		//next画像ボタン
		bmp = BitmapFactory.decodeResource(this.resource, R.drawable.news_controll_next_disabled);
		
		//画像サイズ調整
		if(this.root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * this.root.getIMAGE_SCALE(), bmp.getHeight() * this.root.getIMAGE_SCALE());			
		}
		this.menu_next = new ImageButton(this.getActivity());
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
			this.menu_next.setBackgroundDrawable(null);
		}else{
			this.menu_next.setBackground(null);
		}
		this.menu_next.setImageBitmap(bmp);
		this.menu_next.setOnClickListener(new View.OnClickListener() {  
		    public void onClick(View v) {
		    	next_page();
		    }  
		});
		rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.menu_next.setLayoutParams(rl);
		this.root_view.addView(menu_next);

		this.update_move_button();
	}
	
	//カテゴリーが変更された時のメニュー一覧初期表示
	private void change_category(){
		// The list must be reloaded before paging, since every range calculation reads list.size()
		// for the new category.
		this.list = null;
		this.list = RootActivityImpl.menu_list.getShopMenuDataList(category_id);
		this.page_idx = 0;
		this.update_menu_list();
		this.update_move_button();
	}
	
	//ページを一つ戻る
	private void back_page(){
		// Clamps at page 0, but still redraws the rows and buttons on every tap.
		if(this.page_idx > 0){
			this.page_idx--;
		}
		this.update_menu_list();
		this.update_move_button();
	}
	
	//ページを一つ進む
	private void next_page(){
		int min = (this.page_idx * 8) + 1;
		int size = this.list.size();
		// Advances only when the next page's first item exists. For example, with 16 items, page 0
		// gives min 1 and 9 <= 16, so it moves to page 1. On page 1, min is 9 and 17 > 16, so
		// nothing happens.
		if((min + 8) <= size){
			if(min < size){
				this.page_idx++;
			}
			this.update_menu_list();
			this.update_move_button();
		}
	}
	
	// 現在ページのメニュー一覧を再表示する
	private void update_menu_list(){
		//テーブルクリア
		table.removeAllViews();
		//不要なオブジェクトGC
		System.gc();
		
		// The table was just emptied and a collection requested, so removed rows, whose finalize
		// releases their bitmaps, can be reclaimed. The bounds here are 1-based item numbers for
		// the current page.
		int min = (this.page_idx * 8) + 1;
		int max = (this.page_idx * 8) + 8;
		int size = this.list.size();
		if(max > size){
			max = size;
		}
		// Happens only for an empty list: min 1 and max 0 become 0 and 0, which the loop below
		// turns into zero rows.
		if(min > max){
			min = max;
		}
		//テーブル表示
		int loop = max - min;
		
		// Makes loop the exclusive 0-based end index. With 20 items on page 2: min 17, max 20,
		// loop 3, then 4, plus 16 gives 20, so rows 16 to 19. With 17 items on page 2: min equals
		// max at 17, loop 1 plus 16 gives 17, so row 16 only.
		if(max == min && min != 0){
			loop = 1;
		}else if(min != 0){
			loop++;
		}
		
		loop = loop + (this.page_idx * 8);

		// In the empty case i starts at -1 with loop 0, and this check skips it.
		for(int i=min-1 ; i<loop ; i++){
			if(i >= 0){
				MenuTableRow row = new MenuTableRow(this.getActivity());
				TableRow tableRow = row.create_table_row(i);
				this.table.addView(tableRow,this.createParam(WC, WC));
			}
		}
		this.table.invalidate();
	}
	
	//ページ遷移ボタンの状態を変更する
	private void update_move_button(){
		// Must run after do_layout, which creates page_txt, menu_back and menu_next; it clamps min
		// and max the same way update_menu_list does.
		int min = (this.page_idx * 8) + 1;
		int max = (this.page_idx * 8) + 8;
		int size = this.list.size();
		if(max > size){
			max = size;
		}
		if(min > max){
			min = max;
		}
		
		String all = resource.getString(R.string.table_unit_before);
		String unit = resource.getString(R.string.table_unit_after);
		// The label reads first to last item on the page, then the total. With 20 items on page 2
		// it is "17～20" followed by the total 20 wrapped in the two unit strings; an empty list
		// shows "0～0".
		String txt = String.valueOf(min)+ "～" + String.valueOf(max) + "（" + all + String.valueOf(size) + unit + "）";
		this.page_txt.setText(txt);
		
		Bitmap bmp;
		int img_id;
		// Back is disabled only on the first page; each state swaps in a freshly decoded, scaled
		// image along with the enabled flag.
		if(this.page_idx == 0){
			//戻るボタン無効
			img_id = R.drawable.news_controll_back_disabled;
			this.menu_back.setEnabled(false);
		}else{
			img_id = R.drawable.news_controll_back;
			this.menu_back.setEnabled(true);
		}
		bmp = BitmapFactory.decodeResource(this.resource, img_id);
		//画像サイズ調整
		if(this.root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * this.root.getIMAGE_SCALE(), bmp.getHeight() * this.root.getIMAGE_SCALE());			
		}
		this.menu_back.setImageBitmap(bmp);

		// Next is disabled once the page's last item is the list's last item, which also covers an
		// empty list, where max and size are both 0.
		if(max == size){
			img_id = R.drawable.news_controll_next_disabled;
			this.menu_next.setEnabled(false);
		}else{
			img_id = R.drawable.news_controll_next;
			this.menu_next.setEnabled(true);
		}
		bmp = BitmapFactory.decodeResource(this.resource, img_id);
		//画像サイズ調整
		if(this.root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * this.root.getIMAGE_SCALE(), bmp.getHeight() * this.root.getIMAGE_SCALE());			
		}
		this.menu_next.setImageBitmap(bmp);
	}

	/**
	 * Every row gets FILL_PARENT width and height whatever w and h are passed.
	 */
	private TableLayout.LayoutParams createParam(int w, int h){
		TableLayout.LayoutParams tl = new TableLayout.LayoutParams(FP,FP);
		return tl;
	}
	
	/**
	 * One table row for one list item: an image cell, a text cell and, for items with details, an
	 * arrow. It is also the image loader's callback target and the Runnable that shrinks the
	 * loaded bitmap.
	 */
	private class MenuTableRow extends TableRow implements PalletImageData.OnPalletImageDataCallbackListener, Runnable{

		/**
		 * Each row owns its own loader, so a callback always lands on the row that requested it.
		 */
		PalletImageData img_get = new PalletImageData(getActivity());
		ImageView image;
		Bitmap bmp;
		
		public MenuTableRow(Context context) {
			super(context);
			img_get.setOnPalletImageDataCallbackListener(this);
		}
		
		/**
		 * Unhooks the loader and recycles the bitmap stored by img_callback when the row is
		 * collected after update_menu_list clears the table.
		 */
		@Override
		protected void finalize() throws Throwable{
			try{
				super.finalize();
			}finally{
				img_get.setOnPalletImageDataCallbackListener(null);
				if(image != null){
					if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
						image.setBackgroundDrawable(null);
					}else{
						image.setBackground(null);
					}
					image.setImageBitmap(null);
					image = null;
				}
				if(bmp != null){
					bmp.recycle();
					bmp = null;
				}
			}
		}
		
		/**
		 * Fills this row for list index index and returns the row itself, ready for the table.
		 */
		private TableRow create_table_row(final int index){
			ShopMenuDataList.ShopMenuData menu = list.get(index);
			
			int padding = (int)TypedValue.applyDimension
								(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
			image = new ImageView(getActivity());
			//画像を一定のアスペクト比を維持しながら指定サイズに表示
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			// Image cells are squares 28.1% of device width; for example, 1080 px gives 303 px.
			int img_size = (int)(root.getDEVICE_WIDTH() * 0.281);
			
			//画像IDがあれば取得を要求し、なければダミー画像を表示
			if(menu.getMenu_Img_ID() > 0){
				// Sends the image id as the query "id=<id>" and as the request tag; the picture
				// arrives later through img_callback.
				String idx = String.valueOf(menu.getMenu_Img_ID());
				img_get.request_data(getActivity(), "id=" + idx, idx);
			}else{
				// This local bitmap shadows the field, so finalize does not recycle the
				// placeholder; it is resized to the cell only when image scale is not 1.
				Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.news_list_no_img);
				//画像サイズ調整
				if(root.getIMAGE_SCALE() != 1){
					bmp = CommonMethod.img_resize(bmp, img_size, img_size);			
				}
				image.setImageBitmap(bmp);
			}
			
			LinearLayout frame = create_text_cell(index);
			//メニュー画像
			TableRow.LayoutParams tr = new TableRow.LayoutParams(img_size, img_size);
			tr.setMargins(padding, padding,padding / 2, padding);
			addView(image, tr);

			//テキスト
			TableRow.LayoutParams tr1 = new TableRow.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.53), FP);
			tr1.setMargins(padding / 2, padding / 2, 0, padding / 2);
			addView(frame, tr1);
			
			// Items with details get a right-hand arrow that reuses the disabled-next image.
			if(menu.getMenu_Detail()){
				Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.news_controll_next_disabled);
				//画像サイズ調整
				if(root.getIMAGE_SCALE() != 1){
					bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());			
				}
				ImageView arrow = new ImageView(getActivity());
				arrow.setImageBitmap(bmp);
				//arrow
				TableRow.LayoutParams tr2 = new TableRow.LayoutParams(bmp.getWidth(), bmp.getHeight());
				tr2.rightMargin = (int)(root.getDEVICE_WIDTH() * 0.03) ;
				tr2.gravity = Gravity.CENTER | Gravity.RIGHT;
				addView(arrow, tr2);
			}
			
			//背景色の設定
			if((index % 2) == 0){
				// Alternates by absolute list index, so the colors continue across pages; page 1
				// starts at index 8 and begins white.
				this.setBackgroundResource(R.drawable.news_list_bg_white);
			}else{
				this.setBackgroundResource(R.drawable.news_list_bg_gray);
			}

			if(menu.getMenu_Detail()){

				//メニュー詳細のためのタップ
				final int menu_id = menu.getMenu_ID();
				
				// Only rows with details respond to taps; the bundle carries the menu id and the
				// current category position to the detail page.
				this.setOnClickListener(new OnClickListener(){
					
					public void onClick(View v){
						Bundle bundle = new Bundle();
						bundle.putInt("MENU_ID", menu_id);
						bundle.putInt("CATEGORY_ID", category_id);
						Log.d(TAG, "menu "+ menu_id + " category " + index);
						listener.move_page(TAG, "move_menu_detail", bundle);				
					}
				});
			}
			
			return this;
		}
		
		/**
		 * Builds a vertical pair of texts: a bold title cut to three lines and a body cut to two.
		 */
		private LinearLayout create_text_cell(final int index){
			ShopMenuDataList.ShopMenuData menu = list.get(index);
			float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
			//テキスト表示用フレーム
			LinearLayout frame = new LinearLayout(getActivity());
			frame.setOrientation(LinearLayout.VERTICAL);

			final TextView text;
			text = new TextView(getActivity());
			text.setTextSize((int)(12 * root.getIMAGE_SCALE()));
			text.setTypeface(null, Typeface.BOLD);
			text.setTextColor(Color.rgb(64, 64, 64));

			text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){ 
				@Override
				public void onGlobalLayout(){
					// Removed before ellipsizing so the work runs once, after the first layout,
					// when the text has a measured width to cut against.
					text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					CommonMethod.setMultilineEllipsize(text, 3, TextUtils.TruncateAt.END);
				}
			});

			
			text.setText(menu.getMenu_Title());
			LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.topMargin = (int)(10 * pos_scale);
			text.setLayoutParams(fl);
			frame.addView(text);
			text.invalidate();
			Log.d(TAG, "text height " + String.valueOf(text.getHeight()));
			
			final TextView text2 = new TextView(getActivity());
			text2.setTextSize((int)(10 * root.getIMAGE_SCALE()));
			text2.setTextColor(Color.rgb(93, 93, 93));
			
			text2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					//指定行数以上の場合は「…」表示
					text2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					CommonMethod.setMultilineEllipsize(text2, 2, TextUtils.TruncateAt.END);

				}
			});

			text2.setText(menu.getMenu_Text());

			
		
			fl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.topMargin = (int)(10 * pos_scale);
			text2.setLayoutParams(fl);
			frame.addView(text2);
			
			return frame;
		}
		
		//画像取得完了時のコールバック
		@Override
		public void img_callback(Bitmap bmp, String info) {
			// A "maintenance" reply carries no image and is passed up as a maintenance event.
			if(info.equals("maintenance")){
				listener.send_event(TAG,"maintenance",null);
			}else{
				// Null bitmaps and images arriving while the fragment is paused are dropped;
				// otherwise the resize runs off the main thread.
				if(bmp == null || isPause == true)return;
			 	this.bmp = bmp;
			 	//非同期で画像加工処理のスレッド
			 	Thread thread = new Thread(this);
				thread.start();
			}
		}
		
		//非同期でリサイズ処理
		@Override
		public void run() {
			try{
				int i = (int)TypedValue.applyDimension
						(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());

				int img_size = (int)(root.getDEVICE_WIDTH() * 0.281);
	
				//表示サイズに収まる縮小率を求める
				float scale_x = (float)img_size / bmp.getWidth();
				float scale_y = (float)img_size / bmp.getHeight();
				float scale = Math.min(scale_x, scale_y);

				// A zero scale, which occurs when img_size truncates to 0, leaves the bitmap at
				// its original size.
				if(scale != 0){
					bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp.getHeight() * scale);
				}

				Handler handler = new Handler(Looper.getMainLooper());
				// The resized bitmap is set on the main thread, since views may only be changed
				// there.
				handler.post(new Runnable(){
					@Override
					public void run(){
						// image is null after finalize has run, so a late post does nothing.
						if(image != null){
							image.setImageBitmap(bmp);
						}
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
}
