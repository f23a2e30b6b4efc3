/*
 * Shows the entries of RootActivityImpl.timeline_list in a GridView, one row per entry, each with
 * a date marker, a comment and up to four images fetched by ID. onCreate puts up the spinner and
 * reports unread entries. onCreateView inflates the screen once and starts a thread whose run
 * waits 400 ms and then, on the main thread, calls do_layout and hides the spinner. do_layout
 * rebuilds timelineList and hands the grid a GridAdapter. getView builds a TimeLineFrame once per
 * recycled row with create_base, then rebinds it for each position with update_date, update_user
 * or update_manage, and set_image. Image results come back to that frame through img_callback and
 * are matched to slots by the requested ID.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.data.TimeLineDataList.TimeLineData;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

/**
 * Implements Runnable only so the first layout can be delayed on a background thread (see run).
 */
public class TimelineDetailFragment extends AbstractCommonFragment implements Runnable {

	/**
	 * Host activity cast once in onCreate; every layout method reads its spinner, navigation,
	 * footer, device width and scale values.
	 */
	RootActivityImpl root;
	Resources resource;
	/**
	 * Inflated on the first onCreateView and kept until onDestroy, so a later onCreateView hands
	 * back the same view.
	 */
	RelativeLayout root_view;
	/**
	 * Filled again by every do_layout with one frame per timeline entry; GridAdapter reports its
	 * size as the row count.
	 */
	private List<TimeLineFrame> timelineList = new ArrayList<TimeLineFrame>();
	EditText comment;

	PalletImageData img_get;

	int timeline_id;
	String timeline_date;
	TimeLineData timeline = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TAG is set before any listener call, so events and logs sent from this fragment carry
		// this name.
		TAG = "TimelineDetailFragment";
		root = (RootActivityImpl) getActivity();
		resource = getActivity().getResources();
		// The spinner stays up until the delayed layout in run turns it off.
		root.isSpinner = true;
		root.show_spinner(true);

		// 未読をオフ
		if (
				RootActivityImpl.user_data.getUnread_Timeline_List() != null &&
				RootActivityImpl.user_data.getUnread_Timeline_List().size() != 0) {
			// Sent only when the unread list exists and is non-empty; a null or empty list raises
			// no event.
			listener.send_event(TAG, "update_unread_timeline", null);
		}		

		Log.d(TAG, "Fragment-onCreate");
	}


	/**	ビューの生成	*/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view is kept across returns to this screen; it is detached from its old parent first
		// because a view can have only one parent, and adding it again would throw. Its rows are
		// built again, since an entry may have been written or deleted meanwhile.
		if (root_view != null) {
			ViewGroup parent = (ViewGroup)root_view.getParent();
			if (parent != null) {
				parent.removeView(root_view);
			}
			do_layout();
			return root_view;
		}

		// Inflated with no parent, so the view is not attached here; the caller of onCreateView
		// attaches it.
		root_view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_detail, null);
		root_view.setBackgroundResource(R.drawable.timeline_detail_bg);
		
		// The grid is not filled here; run does that after its wait, so only the spinner shows at
		// first.
		Thread thread = new Thread(this);
		thread.start();

		return root_view;
	}


	/**	ビューの復活	*/
	@Override
	public void onResume() {

		super.onResume();

		Log.d(TAG,"onResume");
		
		if (root != null) {
			root.move_end();
			// Navigation and footer are set up only when they exist; a missing one is skipped
			// without error.
			if (root.fragment_navigation != null) {
				root.fragment_navigation.set_left(1);
				root.fragment_navigation.set_left_action(1);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}

			if (root.fragment_footer != null) {
				// The footer state is reset before it is hidden, so this screen shows no footer.
				root.fragment_footer.reset_state();
				root.show_footer(false);
			}

		}
	}


	/**	ビューの破棄	*/
	@Override
	public void onDestroy() {

		// Dropping the row frames and the views lets their bitmaps go with the fragment; do_layout
		// makes a new list if layout runs again.
		if (timelineList != null) {
			timelineList.clear();
			timelineList = null;
		}

		if (root_view != null) {
			root_view.removeAllViews();
			// With root_view null, the layout posted by run returns early instead of touching a
			// view that is gone.
			root_view = null;
		}
		super.onDestroy();
	}


	@Override
	public void run() {

		// 画面遷移待ち
		try {
			// The sleep runs on the background thread, so the main thread stays free for the 400
			// ms; an interrupt goes to the catch and the layout is then never posted.
			Thread.sleep(400);

			// Views may only be changed on the main thread, so all layout work is posted to the
			// main looper.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The fragment may have been detached or destroyed during the wait; either
					// case stops the layout here.
					if (getActivity() == null || root_view == null) return;
					do_layout();

					// imageView1 is shown only once the grid has its adapter.
					ImageView image = (ImageView)root_view.findViewById(R.id.imageView1);
					image.setVisibility(View.VISIBLE);

					root.isSpinner = false;
					root.show_spinner(false);
					root.send_ga_screen(getActivity().getString(R.string.ga_timeline));
				}				      
			});

		} catch ( final Exception e ) {
			e.printStackTrace();
		}

	}


	/**	レイアウト	*/
	private void do_layout() {

		GridView gridview = (GridView)root_view.findViewById(R.id.gridView1);
		// setBackground exists only from Jelly Bean on, so older platforms clear the grid's
		// background with setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
			gridview.setBackgroundDrawable(null);
		}else{
			gridview.setBackground(null);
		}

		// 別画面から戻ってきた場合はリストをクリア
		if (timelineList != null && timelineList.size() > 0) {
			timelineList.clear();
		}
		timelineList = new ArrayList<TimeLineFrame>();

		// タイムラインデータの整理
		boolean isAfterFirst = false;
		Date pre_date = null;
		// 順次タイムラインリストを作成
		for(TimeLineData timeline : RootActivityImpl.timeline_list.getTimeline_Data()) {

			TimeLineFrame tf = new TimeLineFrame(getActivity());
			FrameLayout frame = new FrameLayout(getActivity());
			
			boolean isDate = false;
			if (pre_date == null) {
				isDate = true;
			} else {
				// 一つ前と日付を比較し、違っていた場合に日付部分を表示
				isDate = check_date(pre_date, timeline.getTimeLine_Date());
			}
			
			// pre_date is updated after the check, so each entry is compared with the one just
			// before it; the first entry always shows its date.
			pre_date = timeline.getTimeLine_Date();

			// The first item is always built by create_manage with isAfterFirst false, which adds the
			// background and line and the link button; later items of type "user" take the user
			// layout and all others the manager layout.
			if (isAfterFirst && timeline.getTimeLIne_Type().equals("user")) {
				tf.create_user(timeline, isDate);
			} else {
				tf.create_manage(timeline, isAfterFirst, isDate);
				// isAfterFirst becomes true after the first manager-style item, so it marks every later
				// row as not first.
				isAfterFirst = true;
			}
			// These frames live only in timelineList; the rows on screen are built again in
			// GridAdapter.getView from the timeline data.
			timelineList.add(tf);
		}	

		// The adapter reads timelineList for its count, so the list must be complete before
		// setAdapter is called.
		GridAdapter adapter = new GridAdapter(getActivity(), R.layout.grid_layout, timelineList);		
		gridview.setAdapter(adapter);
	}
	
	
	/**
	 * 日付比較
	 * @param base	基準日
	 * @param comp	比較対象日
	 * @return	日付が異なればtrue
	 */
	private boolean check_date(Date base, Date comp) {
		boolean isDate = false;
		// Only the day is compared, as yyyy/MM/dd in the default time zone: 23:59 on one day and
		// 00:01 on the next give different strings and return true, two times on the same day
		// return false.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String base_str = sdf.format(base);
		String comp_str = sdf.format(comp);
		if(!base_str.equals(comp_str)) {
			isDate = true;
		}
		return isDate;
	}


	/**
	 * Binds rows by position straight from RootActivityImpl.timeline_list, reusing one
	 * TimeLineFrame per recycled view through ViewHolder.
	 */
	class GridAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		/**	レイアウトIDをカプセル化	*/
		private int layoutId;

		/** コンストラクタ。layoutIdは使用するレイアウトファイルのID */
		public GridAdapter(Context context, int layoutId, List<TimeLineFrame> frameList) {
			// frameList is not kept; getCount reads the fragment's timelineList field.
			inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			this.layoutId = layoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				// Positions at or past the data size are left unbound, and convertView is returned
				// as received.
				if(position < RootActivityImpl.timeline_list.getTimeline_Data().size()) {
					Log.v(TAG, "position " + String.valueOf(position));
					TimeLineFrame frame = timelineList.get(position);
					TimeLineData timeline = RootActivityImpl.timeline_list.getTimeline_Data().get(position);

					ViewHolder holder = null;
					if (convertView == null) {
						// A new row builds its TimeLineFrame once with create_base; the frame's
						// date_frame and comment_layout are placed in timeline_frame, not the
						// TimeLineFrame itself, and recycled rows keep them.
						convertView = inflater.inflate(R.layout.timeline_layout, null);
						holder = new ViewHolder();

						holder.frame = (FrameLayout) convertView.findViewById(R.id.timeline_frame);
						holder.tf = new TimeLineFrame(getActivity());
						holder.tf.create_base(timeline);
						holder.frame.addView(holder.tf.date_frame);
						holder.frame.addView(holder.tf.comment_layout);

						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}


					// Defaults describe the first row: date shown and isAfterFirst false.
					boolean isDate = true;
					boolean isAfterFirst = true;
					// 一つ前と日付を比較し、違っていた場合に日付部分を表示
					if (position > 0) {
						// The previous entry is read from the data, not from the recycled holder,
						// so the result does not depend on which row the view showed before.
						TimeLineData pre = RootActivityImpl.timeline_list.getTimeline_Data().get(position-1);
						Date pre_date = pre.getTimeLine_Date();
						Date next_date = timeline.getTimeLine_Date();
						isDate = check_date(pre_date, next_date);
					} else {
						// The first row is the only one with isAfterFirst false.
						isAfterFirst = false;
					}

					// update_date runs before the type-specific update, so the date parts are set
					// whichever layout follows.
					holder.tf.update_date(timeline, isDate, isAfterFirst);
					// A recycled holder may last have shown the other kind of row, so update_user
					// and update_manage each reset the colours, background and button visibility
					// the other one changes.
					if (isAfterFirst && timeline.getTimeLIne_Type().equals("user")) {
						holder.tf.update_user(timeline, isDate);
					} else {
						holder.tf.update_manage(timeline, isAfterFirst, isDate);
					}

					// 画像をセット
					holder.tf.set_image(timeline);
				}
			} catch (Exception e) {
				// Any failure while building or binding is printed, and the row is returned in
				// whatever state it reached.
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// do_layout puts one frame per data entry into timelineList, so this equals the data
			// size after each layout.
			return timelineList.size();
		}

		@Override
		public Object getItem(int position) {
			// No item object or id is exposed: every position gives null here and 0 from
			// getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}		
	}
	
	
	/**
	 * Holds the views of one row and its four image slots. Although it is a FrameLayout, the
	 * adapter puts only its date_frame and comment_layout on screen. It also receives the results
	 * of its own image requests.
	 */
	private class TimeLineFrame extends FrameLayout implements PalletImageData.OnPalletImageDataCallbackListener {
				
		// コメントレイアウト
		private LinearLayout comment_layout;
        private TextView comment;
        private ImageButton btn_comment;
        private ImageButton btn_first;
        private TimeLineData timeline;
                     
        // 日付レイアウト
        // 下線
        private ImageView first_bg;
        private ImageView first_line;
        private ImageView date_circle;
        private TextView date_txt;
        private TextView year_txt;
        private ImageView date_point;
        private FrameLayout date_frame;

        // 画像レイアウト
        private LinearLayout top_imgframe;
        private LinearLayout bottom_imgframe;
        ImageView img_top_left;
        ImageView img_top_right;
        ImageView img_bottom_left;
        ImageView img_bottom_right;
        
        /**
         * Image ID last requested for each slot, -1 until set_image requests one; img_callback
         * compares returned IDs against these four fields.
         */
        int update_top_left =-1;
        int update_top_right =-1;
        int update_bottom_left =-1;
        int update_bottom_right =-1;
        
        /**
         * Each frame owns its own loader and is that loader's listener, so results come back to
         * the frame that asked for them.
         */
        private PalletImageData img_get;
	    
        
		/**	コンストラクタ	*/
        public TimeLineFrame(Context context) {
			super(context);
			// date_frame is made in the constructor so that create_base, create_manage and
			// create_date_circle can all add to it.
			img_get = new PalletImageData(getActivity());
			img_get.setOnPalletImageDataCallbackListener(this);
			date_frame = new FrameLayout(getActivity());
			
		}
        
        
        /**	作成：共通部分	*/
        public void create_base(final TimeLineData timeline){
        	
        	this.timeline = timeline;
        	
	    	// Design-pixel offsets are multiplied by this product: WINDOW_SCALE 0.5 and
	    	// IMAGE_SCALE 1.5 give 0.75, so a margin of 40 becomes 30 px.
	    	float pos_scale = root.getWINDOW_SCALE() *  root.getIMAGE_SCALE();
	    	// ボタン配置のYインデックス
	    	int shift_y = 30;
						
			Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_detail_bg);
			// Bitmaps are resized only when IMAGE_SCALE is not 1.0; at 1.0 the decoded size is
			// used as it is.
			if (root.getIMAGE_SCALE() !=1.0f) {
				bmp = CommonMethod.img_resize(bmp, (int)(bmp.getWidth() * root.getIMAGE_SCALE()), (int)(bmp.getHeight() * root.getIMAGE_SCALE()));
			}
			first_bg = new ImageView(getActivity());
			first_bg.setImageBitmap(bmp);
			first_bg.setScaleType(ImageView.ScaleType.CENTER);
			// 60dp in pixels for the screen density, for example 90 px at density 1.5.
			int dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getActivity().getResources().getDisplayMetrics());
			FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(dips,dips);
			ll.gravity = Gravity.TOP;
			// The negative top margin lifts the background 10 scaled units above the top of
			// date_frame.
			ll.topMargin = -(int)(10 * pos_scale);
			first_bg.setLayoutParams(ll);
			date_frame.addView(first_bg);

			
			bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_detail_line);
			if (root.getIMAGE_SCALE() !=1.0f) {
				// Only the height is scaled, so the line keeps its decoded width.
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth(), (int)(bmp.getHeight() * root.getIMAGE_SCALE()));
			}
			first_line = new ImageView(getActivity());
			first_line.setAdjustViewBounds(false);
			first_line.setImageBitmap(bmp);

			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
			ll = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dips);
			ll.gravity = Gravity.TOP;
			ll.topMargin = (int)(90 * pos_scale);
			ll.leftMargin = (int)(87 * pos_scale);
			first_line.setLayoutParams(ll);
			date_frame.addView(first_line);			
	
			
			// Date parts are built here with isDate false; update_date switches them for each row
			// afterwards.
			create_date_circle(timeline, false);
	

			comment_layout = new LinearLayout(getActivity());
			comment_layout.setTag("COMMENT_LAYOUT");
			comment_layout.setOrientation(LinearLayout.VERTICAL);
			
			FrameLayout frame = new FrameLayout(getActivity());
			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());


		//＝＝＝＝＝＝＝＝＝コメント内容	＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝	
			comment = new TextView(getActivity());
			// Size is in sp and truncated to int: IMAGE_SCALE 1.1 gives 13 rather than 13.2.
			comment.setTextSize((int)(12 * root.getIMAGE_SCALE()));
			comment.setLineSpacing((float)1.2, (float)1.2);
			comment.setTextColor(Color.parseColor("#58585a"));
			comment.setPadding(0, 0, (int)(30 * pos_scale), 0);
			// This text is replaced on every bind by update_user or update_manage.
			comment.setText(timeline.getTimeLine_Comment());
			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getActivity().getResources().getDisplayMetrics());
			ll = new FrameLayout.LayoutParams(dips, LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.TOP;
			ll.topMargin = (int)(shift_y * pos_scale);
			comment.setLayoutParams(ll);
			frame.addView(comment);
			   
			ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.TOP;
			ll.bottomMargin = (int)(50 * pos_scale);
			frame.setLayoutParams(ll);
						
			
			// 書き込みボタン
			bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_detail_icon_write);
			if (root.getIMAGE_SCALE() !=1.0f) {
				bmp = CommonMethod.img_resize(bmp, (int)(root.getIMAGE_SCALE() * bmp.getWidth()), (int)(root.getIMAGE_SCALE() * bmp.getHeight()));
			}
			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());	
			btn_comment = new ImageButton(getActivity());	
			// ～BGの透過
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
				// Clearing the background leaves only the icon; which call is used depends on the
				// platform level, as in do_layout.
				btn_comment.setBackgroundDrawable(null);
			}else{
				btn_comment.setBackground(null);
			}
			btn_comment.setAdjustViewBounds(false);
			btn_comment.setImageBitmap(bmp);
			ll = new FrameLayout.LayoutParams(dips, dips);
			ll.gravity = Gravity.TOP | Gravity.RIGHT;
			ll.topMargin = (int)(shift_y * pos_scale);
			ll.rightMargin = (int)(10 * pos_scale);
			btn_comment.setLayoutParams(ll);
			// No click action is set here; update_user attaches the editor action on each bind.
			frame.addView(btn_comment);			
			
			//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝リンク ボタン＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getActivity().getResources().getDisplayMetrics());	
			ll = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.659), LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.TOP;
			ll.leftMargin = (int)(215 * pos_scale);
			
			// ボタンの座標計算
			int wid = (int)(root.getDEVICE_WIDTH() * 0.69) - ((int)(40 * pos_scale) + (int)(15 * pos_scale));			
			// Each character is taken as one 12dp-wide cell, the same size update_manage gives the
			// balloon text.
			int font = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getActivity().getResources().getDisplayMetrics());
			// The estimate runs on the install text resource, not on an entry's comment, so the
			// button is placed after that text.
			String txt = resource.getString(R.string.timeline_install_txt);
			int line = txt.length() / (wid / font);
			 
			String st;
			int length = txt.length();
			int gap = 0;
			// At each estimated line end it checks the character just before the break; each "。"
			// or "、" found there adds 2 to gap and moves the later break points. With 16 per line
			// and 40 characters it checks index 15, and index 31 or 33 depending on the first
			// result.
			for (int count=1; (wid / font) * count + gap < length;count++) {
				st = txt.substring(((wid / font) * count + gap)-1, (wid / font) * count + gap);
				if (st.equals("。") || st.equals("、")) {
					gap = gap + 2;
				}
			}
			// Characters on the last line plus gap: 40 − 16 × 2 + 0 gives 8; if index 15 was "、"
			// it gives 10.
			int nokori = txt.length() - ((wid / font) * line) + gap;	
			
			// 下部にリンクボタン
			bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_detail_icon_link);
			if (root.getIMAGE_SCALE() !=1.0f) {
				bmp = CommonMethod.img_resize(bmp, (int)(root.getIMAGE_SCALE() * bmp.getWidth()), (int)(root.getIMAGE_SCALE() * bmp.getHeight()));
			}
			// Button size is 50 raw pixels times IMAGE_SCALE, not dp.
			dips = (int)(50 * root.getIMAGE_SCALE());
			// 3% of the device width, the same value update_manage uses as the balloon's top and
			// bottom padding.
			int pos = (int)(root.getDEVICE_WIDTH() * 0.03);

			btn_first = new ImageButton(getActivity());
			// ～BGの透過
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
				btn_first.setBackgroundDrawable(null);
			}else{
				btn_first.setBackground(null);
			}
			btn_first.setAdjustViewBounds(false);
			btn_first.setImageBitmap(bmp);

			btn_first.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
				    // A tap asks the host, through the listener, to open the "move_timeline_howto"
				    // page.
				    listener.move_page(TAG,"move_timeline_howto",null);
				}
			});

			ll = new FrameLayout.LayoutParams(dips, dips);	
			ll.gravity = Gravity.TOP;
			ll.topMargin = (int)(40 * pos_scale) + pos + (int)((line * (font * (1.2))) + (font / 3));
			// Balloon left + left padding + one font width per character on the last line: nokori
			// 8 with font 36 adds 288 px.
			ll.leftMargin = (int)(175 * pos_scale) + (int)(40 * pos_scale) + (font * nokori);
			btn_first.setLayoutParams(ll);
			frame.addView(btn_first);
			comment_layout.addView(frame);					
			
			// Images come last, so they sit under the comment frame in the vertical
			// comment_layout.
			create_image(timeline, true);
			
        }

        
        /**	作成：ユーザー限定	*/
        public void create_user(TimeLineData timeline, boolean isDate) {
        	
        	this.timeline = timeline;
        	
	    	// Same scale product as create_base; the offsets below are design units multiplied by
	    	// it.
	    	float pos_scale = root.getWINDOW_SCALE() *  root.getIMAGE_SCALE();

			// 作成
	    	// ボタン配置のYインデックス
	    	int shift_y = 30;
		
			if (isDate) {
				// A row that shows a date moves the comment and the write button down from 30 to
				// 50 scaled units.
				shift_y = 50;
			}
			
			// 日付＆サークル背景
			create_date_circle(timeline, isDate);

			comment_layout = new LinearLayout(getActivity());
			comment_layout.setTag("COMMENT_LAYOUT");
			comment_layout.setOrientation(LinearLayout.VERTICAL);
			
			// コメントレイアウト
			FrameLayout frame = new FrameLayout(getActivity());
			int dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());
			
		//＝＝＝＝＝＝＝＝＝コメント内容	＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝	
			comment = new TextView(getActivity());
			comment.setTextSize((int)(12 * root.getIMAGE_SCALE()));
			comment.setLineSpacing((float)1.2, (float)1.2);
			comment.setTextColor(Color.parseColor("#58585a"));
			comment.setPadding(0, 0, (int)(30 * pos_scale), 0);
			comment.setText(timeline.getTimeLine_Comment());
			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getActivity().getResources().getDisplayMetrics());
			FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(dips, LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.TOP;
			ll.topMargin = (int)(shift_y * pos_scale);
			comment.setLayoutParams(ll);
			frame.addView(comment);
			   
			ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.TOP;
			ll.bottomMargin = (int)(50 * pos_scale);
			frame.setLayoutParams(ll);
						
			
			// 書き込みボタン
			Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_detail_icon_write);
			if (root.getIMAGE_SCALE() !=1.0f) {
				bmp = CommonMethod.img_resize(bmp, (int)(root.getIMAGE_SCALE() * bmp.getWidth()), (int)(root.getIMAGE_SCALE() * bmp.getHeight()));
			}
			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
			btn_comment = new ImageButton(getActivity());	
			// ～BGの透過
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
				btn_comment.setBackgroundDrawable(null);
			}else{
				btn_comment.setBackground(null);
			}
			btn_comment.setAdjustViewBounds(false);
			btn_comment.setImageBitmap(bmp);
			btn_comment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // The editor gets the numeric ID and the day as yyyy/MM/dd; the frame's
					 // current timeline is read at click time, not when the listener is set.
					 SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					 String date = sdf.format(TimeLineFrame.this.timeline.getTimeLine_Date());	
					 Bundle bundle = new Bundle();
					 bundle.putInt("TIMELINE_ID", TimeLineFrame.this.timeline.getTimeLine_ID());
					 bundle.putString("TIMELINE_DATE", date);
					 listener.move_page(TAG,"move_timeline_editor",bundle);
				}
			}); 
			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
			ll = new FrameLayout.LayoutParams(dips, dips);
			ll.gravity = Gravity.TOP | Gravity.RIGHT;
			ll.topMargin = (int)(shift_y * pos_scale);
			ll.rightMargin = (int)(10* pos_scale);
			btn_comment.setLayoutParams(ll);
			frame.addView(btn_comment);			
			
			comment_layout.addView(frame);	
						
			
			// Images are added after the comment frame, so they appear below it.
			create_image(timeline, false);
			

			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getActivity().getResources().getDisplayMetrics());	
			// The block is 0.659 of the device width wide and starts 215 scaled units from the
			// left.
			ll = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.659), LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.TOP;
			ll.leftMargin = (int)(215 * pos_scale);
			comment_layout.setLayoutParams(ll);	        	

        }
        
        
        /** 作成：マネージャー限定	*/
        public void create_manage(TimeLineData timeline, boolean isAfterFirst, boolean isDate) {
        	
        	this.timeline = timeline;
        	
	    	float pos_scale = root.getWINDOW_SCALE() *  root.getIMAGE_SCALE();

			// 日付＆サークル背景を背景に設定
    		if (!isAfterFirst) {
    			// Only the first row gets the background and line; later manager rows show just
    			// the date parts.
    			Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_detail_bg);
				if (root.getIMAGE_SCALE() !=1.0f) {
					bmp = CommonMethod.img_resize(bmp, (int)(bmp.getWidth() * root.getIMAGE_SCALE()), (int)(bmp.getHeight() * root.getIMAGE_SCALE()));
				}
				first_bg = new ImageView(getActivity());
				first_bg.setImageBitmap(bmp);
				first_bg.setScaleType(ImageView.ScaleType.CENTER);
				int dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getActivity().getResources().getDisplayMetrics());
				FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(dips,dips);
				ll.gravity = Gravity.TOP;
				ll.topMargin = -(int)(10 * pos_scale);
				first_bg.setLayoutParams(ll);
				date_frame.addView(first_bg);
				
				bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_detail_line);
				if (root.getIMAGE_SCALE() !=1.0f) {
					bmp = CommonMethod.img_resize(bmp, bmp.getWidth(), (int)(bmp.getHeight() * root.getIMAGE_SCALE()));
				}
				first_line = new ImageView(getActivity());
				first_line.setAdjustViewBounds(false);
				first_line.setImageBitmap(bmp);

				dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
				ll = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dips);
				ll.gravity = Gravity.TOP;
				ll.topMargin = (int)(90 * pos_scale);
				ll.leftMargin = (int)(87 * pos_scale);
				first_line.setLayoutParams(ll);
				date_frame.addView(first_line);
    			
    		}
			
			// Called after the background, so the circle and texts are drawn over it in
			// date_frame.
			create_date_circle(timeline, isDate);
			
			// 作成
			comment_layout = new LinearLayout(getActivity());
			comment_layout.setOrientation(LinearLayout.VERTICAL);
			
			// コメントレイアウト
			FrameLayout frame = new FrameLayout(getActivity());
			Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_detail_circle);

			if (root.getIMAGE_SCALE() !=1.0f) {
				bmp = CommonMethod.img_resize(bmp, (int)(root.getIMAGE_SCALE() * bmp.getWidth()), (int)(root.getIMAGE_SCALE() * bmp.getHeight()));
			}
			int dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());
			int pos = (int)(root.getDEVICE_WIDTH() * 0.03);

			comment = new TextView(getActivity());
			// Fixed at 12dp, unlike the grey text, whose size follows IMAGE_SCALE; the character
			// estimate below depends on this size.
			comment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			comment.setLineSpacing((float)1.2, (float)1.2);
			comment.setGravity(Gravity.CENTER_VERTICAL);
			comment.setTextColor(Color.WHITE);
			comment.setBackgroundResource(R.drawable.timeline_detail_baloon);
			// Padding of 40 and 15 scaled units at the sides and pos at top and bottom; wid below
			// subtracts the same side paddings.
			comment.setPadding((int)(40 * pos_scale), pos, (int)(15 * pos_scale), pos);
			comment.setText(timeline.getTimeLine_Comment());
			
			int wid = (int)(root.getDEVICE_WIDTH() * 0.69) - ((int)(40 * pos_scale) + (int)(15 * pos_scale));			
			int font = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getActivity().getResources().getDisplayMetrics());
			int line = timeline.getTimeLine_Comment().length() / (wid / font);
			String st;
			int length = timeline.getTimeLine_Comment().length();
			int gap = 0;
			for (int count=1; (wid / font) * count + gap < length;count++) {
				st = timeline.getTimeLine_Comment().substring(((wid / font) * count + gap)-1, (wid / font) * count + gap);
				if (st.equals("。") || st.equals("、")) {
					gap = gap + 2;
				}
			}
			int nokori = timeline.getTimeLine_Comment().length() - ((wid / font) * line) + gap;
			Log.d(TAG,"文字数 " + String.valueOf(nokori));
			
			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, getActivity().getResources().getDisplayMetrics());
			// Balloon width is 0.69 of the device width, placed 40 down and 175 across in scaled
			// units.
			FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.69), LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.TOP;
			ll.topMargin = (int)(40 * pos_scale);
			ll.leftMargin = (int)(175 * pos_scale);
			comment.setLayoutParams(ll);
			frame.addView(comment);
			   
			ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.TOP;
			ll.bottomMargin = (int)(40 * pos_scale);
			frame.setLayoutParams(ll);
			
			// 初回ステータス以外下部にリンクボタン
			if (!isAfterFirst) {
				bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_detail_icon_link);
				if (root.getIMAGE_SCALE() !=1.0f) {
					bmp = CommonMethod.img_resize(bmp, (int)(root.getIMAGE_SCALE() * bmp.getWidth()), (int)(root.getIMAGE_SCALE() * bmp.getHeight()));
				}
				dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());	
				// The final size is 50 × IMAGE_SCALE pixels, replacing the 30dp value from the
				// line above.
				dips = (int)(50 * root.getIMAGE_SCALE());
				btn_first = new ImageButton(getActivity());
				// ～BGの透過
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
					btn_first.setBackgroundDrawable(null);
				}else{
					btn_first.setBackground(null);
				}
				btn_first.setAdjustViewBounds(false);
				btn_first.setImageBitmap(bmp);
				
				btn_first.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {	
					    listener.move_page(TAG,"move_timeline_howto",null);
					}
				});
				ll = new FrameLayout.LayoutParams(dips, dips);	
				ll.gravity = Gravity.TOP;
				ll.topMargin = (int)(40 * pos_scale) + pos + (int)((line * (font * (1.2))) + (font / 3));
				ll.leftMargin = (int)(175 * pos_scale) + (int)(40 * pos_scale) + (font * nokori);
				btn_first.setLayoutParams(ll);
				frame.addView(btn_first);
				
				comment_layout.addView(frame);				
				
				create_image(timeline, true);					
			} else {
				comment_layout.addView(frame);
				// Both branches add the comment frame before the images, so the layout order is
				// the same; only the link button differs.
				create_image(timeline, true);
			}

        }
		
        
		private void create_date_circle(final TimeLineData timeline, boolean isDate) {
			
	    	float pos_scale = root.getWINDOW_SCALE() *  root.getIMAGE_SCALE();

			// サークル背景
			Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_detail_circle);
			// Always resized to a square 20% of the device width, whatever IMAGE_SCALE is: 216 px
			// on a 1080 px wide screen.
			bmp = CommonMethod.img_resize(bmp, (int)(root.getDEVICE_WIDTH() * 0.2), (int)(root.getDEVICE_WIDTH() * 0.2));

			date_circle = new ImageView(getActivity());
			date_circle.setAdjustViewBounds(false);
			date_circle.setImageBitmap(bmp);
			date_circle.setBackgroundResource(R.drawable.timeline_detail_bg);
			
			// The date and year boxes below use the same size as the circle, so they share its
			// frame.
			FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(bmp.getWidth(),bmp.getHeight());
			ll.gravity = Gravity.TOP;
			ll.topMargin = (int)(40 * pos_scale);
			ll.leftMargin = (int)(25 * pos_scale);
			date_circle.setLayoutParams(ll);
			date_frame.addView(date_circle);			
			
			// 日付部分
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			// The parts keep their zero padding, so a single-digit month or day shows with a
			// leading zero in date_txt.
			final String[] tmp_date = sdf.format(timeline.getTimeLine_Date()).split("/");
			Calendar cal = Calendar.getInstance();
			// Calendar months are zero-based, but the month passed here is the one-based value
			// from the formatted string, so week is computed for the following month; week_day_name is
			// not used further.
			cal.set(Integer.valueOf(tmp_date[0]), Integer.valueOf(tmp_date[1]), Integer.valueOf(tmp_date[2]), 0, 0, 0);
			int week = cal.get(Calendar.DAY_OF_WEEK);
			String week_day_name = CommonMethod.getWeekDay(week);	
			date_txt = new TextView(getActivity());
			date_txt.setTextSize(14 * root.getIMAGE_SCALE());
			date_txt.setTextColor(Color.parseColor("#cf393a"));
			date_txt.setTypeface(null, Typeface.BOLD);
			// Shows month/day; the year goes in its own text below.
			date_txt.setText(tmp_date[1] + "/" + tmp_date[2]);	
			
			ll = new FrameLayout.LayoutParams(bmp.getWidth(),bmp.getHeight());
			ll.gravity = Gravity.TOP;
			ll.topMargin = (int)(75 * pos_scale);
			ll.leftMargin = (int)(50 * pos_scale);
			date_txt.setLayoutParams(ll);
			date_frame.addView(date_txt);
		
			// 年表記
			year_txt = new TextView(getActivity());
			// Centred in a box as wide as the circle and with the same left margin, so the year
			// sits centred under the circle.
			year_txt.setGravity(Gravity.CENTER_HORIZONTAL);
			year_txt.setTextSize(12 * root.getIMAGE_SCALE());
			year_txt.setTextColor(Color.parseColor("#cf393a"));
			year_txt.setTypeface(null, Typeface.BOLD);
			year_txt.setText(tmp_date[0]);	
			
			ll = new FrameLayout.LayoutParams(bmp.getWidth(),bmp.getHeight());
			ll.gravity = Gravity.TOP;
			ll.topMargin = (int)(105 * pos_scale);
			ll.leftMargin = (int)(25 * pos_scale);
			year_txt.setLayoutParams(ll);
			date_frame.addView(year_txt);

			bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_detail_red_point);
			// Resized only when IMAGE_SCALE is not 1.0, then drawn in an 11dp square box.
			if (root.getIMAGE_SCALE() != 1.0f) {
				bmp = CommonMethod.img_resize(bmp, (int)(bmp.getWidth() * root.getIMAGE_SCALE()),(int) (bmp.getHeight() * root.getIMAGE_SCALE()));
			}				
			date_point = new ImageView(getActivity());
			date_point.setAdjustViewBounds(false);
			date_point.setImageBitmap(bmp);
			int dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getActivity().getResources().getDisplayMetrics());
			ll = new FrameLayout.LayoutParams(dips,dips);
			ll.gravity = Gravity.TOP;
			ll.topMargin = (int)(40 * pos_scale);
			ll.leftMargin = (int)(83 * pos_scale);
			date_point.setLayoutParams(ll);
			// update_date shows this point instead of the circle when a row has the same day as
			// the one before.
			date_frame.addView(date_point);			
			
		}
		
		
        /**
         * Builds a 2×2 image grid in two horizontal rows under the comment; both rows stay hidden
         * until set_image finds image IDs for them.
         */
        private void create_image(final TimeLineData timeline, boolean isUser) {
			
	    	// 座標補正用
	    	int shift_x = 210;
	    	float pos_scale = root.getWINDOW_SCALE() *  root.getIMAGE_SCALE();

	    	int dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getActivity().getResources().getDisplayMetrics());
				 
			LinearLayout frame = new LinearLayout(getActivity());
			frame.setOrientation(LinearLayout.VERTICAL);
			
			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getActivity().getResources().getDisplayMetrics());
			top_imgframe = new LinearLayout(getActivity());
			top_imgframe.setOrientation(LinearLayout.HORIZONTAL);
			FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			top_imgframe.setLayoutParams(ll);	

			Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_edit_image_add_icon);
			if (root.getIMAGE_SCALE() !=1.0f) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), 
						                        bmp.getHeight() * root.getIMAGE_SCALE());
			}
		    img_top_left = new ImageView(getActivity());
			img_top_left.setScaleType(ScaleType.CENTER_CROP);
		    // A tap passes the slot's current drawable to the host under
		    // "timeline_detail_magnify".
		    img_top_left.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			    	ImageView img = (ImageView)v;
			    	// 画像拡大画面へ遷移
			    	listener.send_event(TAG, "timeline_detail_magnify", img.getDrawable());
				}
			});	    	
			 
			LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(dips, dips);
			fl.gravity = Gravity.TOP;
			fl.topMargin = (int)(20 * pos_scale);
			// Left slots start shift_x (210) scaled units from the edge, and right slots 20 scaled
			// units after them, so both rows line up.
			fl.leftMargin = (int)(shift_x * pos_scale);
			img_top_left.setLayoutParams(fl);
			top_imgframe.addView(img_top_left);

			bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_edit_image_add_icon);
			if (root.getIMAGE_SCALE() !=1.0f) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), 
						                        bmp.getHeight() * root.getIMAGE_SCALE());
			}
		    img_top_right = new ImageView(getActivity());
		    img_top_right.setScaleType(ScaleType.CENTER_CROP);
		    img_top_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			    	ImageView img = (ImageView)v;
					// 画像拡大画面へ遷移
			    	listener.send_event(TAG, "timeline_detail_magnify", img.getDrawable());
				}
			});	    		
			 
			fl = new LinearLayout.LayoutParams(dips, dips);
			fl.gravity = Gravity.TOP;
			fl.topMargin = (int)(20 * pos_scale);
			fl.leftMargin = (int)(20 * pos_scale);
			img_top_right.setLayoutParams(fl);
			top_imgframe.addView(img_top_right);
			
			frame.addView(top_imgframe);
			
			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getActivity().getResources().getDisplayMetrics());
			bottom_imgframe = new LinearLayout(getActivity());
			bottom_imgframe.setOrientation(LinearLayout.HORIZONTAL);
			ll = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			bottom_imgframe.setLayoutParams(ll);	
			
			bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_edit_image_add_icon);
			if (root.getIMAGE_SCALE() !=1.0f) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), 
						                        bmp.getHeight() * root.getIMAGE_SCALE());
			}
		    img_bottom_left = new ImageView(getActivity());
		    img_bottom_left.setScaleType(ScaleType.CENTER_CROP);
		    img_bottom_left.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			    	ImageView img = (ImageView)v;
					// 画像拡大画面へ遷移
			    	listener.send_event(TAG, "timeline_detail_magnify", img.getDrawable());
				}
			});	    		
			 
			fl = new LinearLayout.LayoutParams(dips, dips);
			fl.gravity = Gravity.TOP;
			fl.topMargin = (int)(20 * pos_scale);
			fl.leftMargin = (int)(shift_x * pos_scale);
			img_bottom_left.setLayoutParams(fl);
			bottom_imgframe.addView(img_bottom_left);

			bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_edit_image_add_icon);
			if (root.getIMAGE_SCALE() !=1.0f) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), 
						                        bmp.getHeight() * root.getIMAGE_SCALE());
			}
		    img_bottom_right = new ImageView(getActivity());
		    img_bottom_right.setScaleType(ScaleType.CENTER_CROP);
		    img_bottom_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			    	ImageView img = (ImageView)v;
					// 画像拡大画面へ遷移
			    	listener.send_event(TAG, "timeline_detail_magnify", img.getDrawable());
				}
			});	    		
			 
			fl = new LinearLayout.LayoutParams(dips, dips);
			fl.gravity = Gravity.TOP;
			fl.topMargin = (int)(20 * pos_scale);
			fl.leftMargin = (int)(20 * pos_scale);
			img_bottom_right.setLayoutParams(fl);
			bottom_imgframe.addView(img_bottom_right);
			
			frame.addView(bottom_imgframe);
			// Both rows start hidden; set_image shows a row only when one of its two IDs is above
			// zero.
			top_imgframe.setVisibility(View.GONE);
			bottom_imgframe.setVisibility(View.GONE);
			
			comment_layout.addView(frame);	

        }
        

		/**
		 * タイムラインデータ日付更新	
		 * @param isDate
		 */
		public void update_date(TimeLineData timeline, boolean isDate, boolean isAfterFirst) {
			// 日付背景を更新
			if (!isAfterFirst) {
				// Only position 0 shows the background and line.
				first_bg.setVisibility(View.VISIBLE);
				first_line.setVisibility(View.VISIBLE);
			} else {
				first_bg.setVisibility(View.GONE);
				first_line.setVisibility(View.GONE);
			}
			
			if (isDate) {
				date_circle.setVisibility(View.VISIBLE);
				date_point.setVisibility(View.GONE);
				date_txt.setVisibility(View.VISIBLE);
				year_txt.setVisibility(View.VISIBLE);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				final String[] tmp_date = sdf.format(timeline.getTimeLine_Date()).split("/");
				Calendar cal = Calendar.getInstance();
				// The same month handling as create_date_circle; only the texts are refreshed
				// here, while the circle bitmap stays from creation.
				cal.set(Integer.valueOf(tmp_date[0]), Integer.valueOf(tmp_date[1]), Integer.valueOf(tmp_date[2]), 0, 0, 0);
				int week = cal.get(Calendar.DAY_OF_WEEK);
				String week_day_name = CommonMethod.getWeekDay(week);	
				date_txt.setText(tmp_date[1] + "/" + tmp_date[2]);					
				year_txt.setText(tmp_date[0]);
			} else {
				date_circle.setVisibility(View.GONE);
				date_point.setVisibility(View.VISIBLE);
				date_txt.setVisibility(View.GONE);
				year_txt.setVisibility(View.GONE);			
			}
		
			
		}
		
		
		/** 更新：ユーザー限定	*/
        public void update_user(final TimeLineData timeline, boolean isDate) {
        	
        	// The editor action below reads this field, so it must be updated before any tap on
        	// the recycled row.
        	this.timeline = timeline;
        	
	    	float pos_scale = root.getWINDOW_SCALE() *  root.getIMAGE_SCALE();
	    	// ボタン配置のYインデックス
	    	int shift_y = 30;
		
			if (isDate) {
				// Same 30 or 50 rule as create_user.
				shift_y = 50;
			}
			
			int dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getActivity().getResources().getDisplayMetrics());
			comment.setTextSize((int)(12 * root.getIMAGE_SCALE()));
			comment.setTextColor(Color.parseColor("#58585a"));
			comment.setPadding(0, 0, (int)(30 * pos_scale), 0);
			comment.setText(timeline.getTimeLine_Comment());
			FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(dips, LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.TOP;
			ll.topMargin = (int)(shift_y * pos_scale);
			// The grey comment is placed 175 scaled units from the left, the same left offset
			// update_manage gives the balloon.
			ll.leftMargin = (int)(175 * pos_scale);
			comment.setLayoutParams(ll);
			
			dips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
			ll = new FrameLayout.LayoutParams(dips, dips);
			ll.gravity = Gravity.TOP | Gravity.RIGHT;
			ll.topMargin = (int)(shift_y * pos_scale);
			ll.rightMargin = (int)(10* pos_scale);
			btn_comment.setLayoutParams(ll);
			// Set again on every bind; since it reads TimeLineFrame.this.timeline at tap time, a
			// recycled row opens the editor for the entry it now shows.
			btn_comment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					 String date = sdf.format(TimeLineFrame.this.timeline.getTimeLine_Date());
					 Bundle bundle = new Bundle();
					 bundle.putInt("TIMELINE_ID", TimeLineFrame.this.timeline.getTimeLine_ID());
					 bundle.putString("TIMELINE_DATE", date);
					 listener.move_page(TAG,"move_timeline_editor", bundle);
				}
			});
			// ～BGの透過
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){		
		    	// Removes the balloon background that update_manage may have put on this recycled
		    	// view.
		    	comment.setBackgroundDrawable(null);	
			} else {
				comment.setBackground(null);	
			}
			
			btn_comment.setVisibility(View.VISIBLE);
			// The link button is hidden for every user row.
			btn_first.setVisibility(View.GONE);
			
        }
        
        /** 更新：マネージャー限定	*/
        public void update_manage(final TimeLineData timeline, boolean isAfterFirst, boolean isDate) {

			// In update_manage isAfterFirst false means the first row, which is the one that gets the
			// link button.
			if (!isAfterFirst) {
				// The link button was placed once in create_base from the install text, so only
				// its visibility changes here.
				btn_first.setVisibility(View.VISIBLE);
			} else {
				btn_first.setVisibility(View.GONE);
			}
			// INVISIBLE hides the write button but keeps its layout space.
			btn_comment.setVisibility(View.INVISIBLE);
			
	    	float pos_scale = root.getWINDOW_SCALE() *  root.getIMAGE_SCALE();

    		int pos = (int)(root.getDEVICE_WIDTH() * 0.03);
			
			comment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			comment.setTextColor(Color.WHITE);
			// Restores the balloon that update_user removes for user rows.
			comment.setBackgroundResource(R.drawable.timeline_detail_baloon);
			comment.setPadding((int)(40 * pos_scale), pos, (int)(15 * pos_scale), pos);
			comment.setText(timeline.getTimeLine_Comment());
			
			// Same balloon width and position as create_manage, so a recycled user row returns to
			// the manager layout.
			FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.69), LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.TOP;
			ll.topMargin = (int)(40 * pos_scale);
			ll.leftMargin = (int)(175 * pos_scale);
			comment.setLayoutParams(ll);
			
		}
		        
        
		/**	画像再配置	*/
        public void set_image(TimeLineData timeline) {
        	
        	// Recycled rows still hold the previous entry's bitmaps; clearing first keeps them
        	// from showing while the new requests run.
        	clear_image();
        	
        	// Only IDs above zero are requested; zero or negative means no image in that slot.
        	if (timeline.getTimeLine_Image00_ID() > 0) {
    			update_top_left = timeline.getTimeLine_Image00_ID();
    			String idx = String.valueOf(update_top_left);
    			// The ID is sent as the request and also as the last argument; img_callback parses
    			// its info back into this ID to find the slot.
    			img_get.request_data(getActivity(), "id=" + idx, idx);
    			img_top_left.setVisibility(View.VISIBLE);
    		} else {
    			// INVISIBLE keeps the slot's space in its horizontal row, so a right image stays
    			// in its column when the left one is missing.
    			img_top_left.setVisibility(View.INVISIBLE);
    		}

    		if (timeline.getTimeLine_Image01_ID() > 0) {
    			update_top_right = timeline.getTimeLine_Image01_ID();
    			String idx = String.valueOf(update_top_right);
    			img_get.request_data(getActivity(), "id=" + idx, idx);
    			img_top_right.setVisibility(View.VISIBLE);
    		} else {
    			img_top_right.setVisibility(View.INVISIBLE);
    		}

    		// A row with neither ID above zero is GONE and takes no space.
    		if (timeline.getTimeLine_Image00_ID() > 0 ||
    			timeline.getTimeLine_Image01_ID() > 0) {
    			top_imgframe.setVisibility(View.VISIBLE);
    		} else {
    			top_imgframe.setVisibility(View.GONE);
    		}

    		if (timeline.getTimeLine_Image02_ID() > 0) {
    			update_bottom_left = timeline.getTimeLine_Image02_ID();
    			String idx = String.valueOf(update_bottom_left);
    			img_get.request_data(getActivity(), "id=" + idx, idx);
    			img_bottom_left.setVisibility(View.VISIBLE);
    		} else {
    			img_bottom_left.setVisibility(View.INVISIBLE);
    		}

    		if (timeline.getTimeLine_Image03_ID() > 0) {
    			update_bottom_right = timeline.getTimeLine_Image03_ID();
    			String idx = String.valueOf(update_bottom_right);
    			img_get.request_data(getActivity(), "id=" + idx, idx);
    			img_bottom_right.setVisibility(View.VISIBLE);
    		} else {
    			img_bottom_right.setVisibility(View.INVISIBLE);
    		}

    		if (timeline.getTimeLine_Image02_ID() > 0 ||
    			timeline.getTimeLine_Image03_ID() > 0) {
    			bottom_imgframe.setVisibility(View.VISIBLE);
    		} else {
    			bottom_imgframe.setVisibility(View.GONE);
    		}

		}
		
        
        /** 画像削除	*/
		public void clear_image() {
			// Empties all four slots; set_image calls this before any new request.
			img_top_left.setImageBitmap(null);
			img_top_right.setImageBitmap(null);
			img_bottom_left.setImageBitmap(null);
			img_bottom_right.setImageBitmap(null);
		}

		
		/**	画像取得コールバック	*/
		@Override
		public void img_callback(final Bitmap bmp, final String info) {

			try {
				// The "maintenance" info carries no image and is passed to the host as an event
				// instead.
				if (info.equals("maintenance")) {
					listener.send_event(TAG, "maintenance", null);
				} else {
					// The bitmap is set on the main thread, whatever thread delivers the callback.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {

							// The slots are checked in order top-left, top-right, bottom-left,
							// bottom-right, so if one ID is in two slots only the first of them
							// gets the bitmap. A null info throws at equals above and is caught,
							// so nothing is set.
							int set_id = Integer.valueOf(info);	
							if (update_top_left == set_id) {
								if(img_top_left != null) {
									img_top_left.setImageBitmap(bmp);
									img_top_left.invalidate();
								}

							} else 	if (update_top_right == set_id) {
								if(img_top_right != null) {
									img_top_right.setImageBitmap(bmp);
									img_top_right.invalidate();
								}

							} else 	if (update_bottom_left == set_id) {
								if(img_bottom_left != null) {
									img_bottom_left.setImageBitmap(bmp);
									img_bottom_left.invalidate();
								}

							} else 	if (update_bottom_right == set_id) {
								if(img_bottom_right != null) {
									img_bottom_right.setImageBitmap(bmp);
									img_bottom_right.invalidate();
								}
							}
						
						}	
					});
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}


	}


	/**
	 * 
	 *	ViewHolderのクラス 
	 *
	 */
	class ViewHolder {
		/**
		 * Row views kept in the recycled view's tag so getView can rebind without building them
		 * again.
		 */
		FrameLayout frame;
		TimeLineFrame tf;
	}

}
