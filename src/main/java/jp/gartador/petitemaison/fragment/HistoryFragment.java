/*
 * Shows a scrollable month calendar of 42 day cells built in code. It marks days that have
 * reservations (star) or timeline entries (circle), keeps one selected cell, and shows a
 * reservation dated today or later in a box below the grid. The layout is inflated once and kept
 * in root_view: the first build runs on the main thread after a 400 ms wait on a worker thread,
 * and later onCreateView calls reuse the same views and only refresh them. The field cal holds the
 * shown month on its 1st, and set_calendar, set_mark, set_selected_date and the button handlers
 * all read it to turn a cell index into a date. The selection lives in pre_selected_column and
 * pre_selected_row, and set_selected_date derives from it the reservation and timeline IDs that
 * the reserve button and call_timeline_edit pass to other pages.
 */
package jp.gartador.petitemaison.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.data.ReserveDataList.ReserveData;
import jp.gartador.petitemaison.data.TimeLineDataList.TimeLineData;

/**
 * Implements Runnable so run() can be started on a worker thread from onCreateView; run only waits
 * there and posts all view work to the main looper, since views may only be touched on the main
 * thread.
 */
public class HistoryFragment extends AbstractCommonFragment implements Runnable{

	/**
	 * The month on screen. set_calendar moves it to day 1 and leaves it there, so pre_month and
	 * next_month never overflow from a day such as the 31st. Its DAY_OF_WEEK is then the weekday
	 * of the 1st, which every cell-to-date conversion in this class relies on.
	 */
	Calendar cal = Calendar.getInstance();

	//brockgrounds
	ImageView calendar_bg;

	/**
	 * Month heading above the grid, written by set_calendar from cal's year and month.
	 */
	TextView date_text;
	//days
	ArrayList<TextView> day_txt = new ArrayList<TextView>();

	/**
	 * Circle over today's cell; set_calendar shows and places it only when the shown month
	 * contains today.
	 */
	ImageView today_on;
	/**
	 * Highlight over the selected cell; the touch handler moves it, and it is hidden whenever the
	 * selection is cleared.
	 */
	ImageView selected_on;

	/**
	 * Texts inside the box under the calendar, filled by set_reserve with the date and weekday,
	 * the start and end time, and the comment.
	 */
	TextView reserve_date;
	TextView reserve_time;
	TextView reserve_comment;
	/**
	 * Image shown instead of the three texts when set_reserve gets no reservation.
	 */
	ImageView reserve_label;

	/**
	 * The current selection as column 0–6 and row 0–5, or -1 for none. Every selection read uses
	 * this pair; the touch handler also treats it as the previous cell whose text color must be
	 * restored before a new cell is chosen.
	 */
	int pre_selected_column = -1;
	int pre_selected_row = -1;

	int selected_column = -1;
	int selected_row = -1;

	/**
	 * Cell of today in the shown month, or -1 when today lies in another month; the touch handler
	 * uses it to give today's number back its white color when the selection leaves it.
	 */
	int today_row=-1;
	int today_column=-1;

	String selected_date="";

	/**
	 * IDs found by set_selected_date for the selected date, -1 when nothing matches. The reserve
	 * button sends selected_reserve and call_timeline_edit sends selected_timeline.
	 */
	int selected_reserve = -1;
	int selected_timeline = -1;

	Resources resource;
    RootActivityImpl root;
    /**
     * Factor applied to the fixed coordinates in this class (such as the 125 and 140 grid offsets)
     * to turn them into pixels.
     */
    float pos_scale;

    /**
     * Kept across view recreation so onCreateView can return the layout that is already built.
     */
    RelativeLayout root_view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TAG is inherited from the base class and is also the sender name passed to
		// listener.move_page.
		TAG = "HistoryFragment";

		// The host must be a RootActivityImpl, or this cast throws. The spinner shown below is
		// hidden again by the delayed task in run().
		root = (RootActivityImpl)getActivity();

		resource = getActivity().getResources();

		// set_mark and add_mark read this field, while do_layout and the touch handler compute a
		// local copy of the same product.
		pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

		//show reload progress
		root.show_spinner(true);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A non-null root_view was inflated on an earlier call. A View can have only one parent,
		// so it is detached from its old container first; adding it again with a parent would
		// throw.
		if(root_view != null){
			ViewGroup parent = (ViewGroup)root_view.getParent();
			if(parent != null){
				parent.removeView(root_view);
			}

			if(selected_on != null){
				selected_on.setVisibility(View.INVISIBLE);
			}

			// The shared reservation and timeline lists may have changed while the view was away,
			// so the grid, today's selection, the marks and the reservation box are rebuilt from
			// them.
			set_calendar();
			set_mark();
			set_reserve_txt();

			return root_view;
		}

		// Inflated without a parent; do_layout later adds the calendar views to history_frame
		// inside it.
		root_view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_history,null);
		root_view.setBackgroundColor(Color.WHITE);

		// The empty layout is returned at once; the worker waits 400 ms and then posts the build
		// to the main thread.
		Thread thread = new Thread(this);
		thread.start();

		return root_view;

	}

    @Override
    public void onStart() {
        super.onStart();

    }



    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG,"onResume");

        if(root != null){

        	// Reports this page to the host: 3 is stored in pre_fragment and the values 0 and 1
        	// are passed as they are to the navigation bar's item and action setters.
        	root.move_end();
        	root.pre_fragment = 3;

            if(root.fragment_navigation != null){
            	Log.d(TAG,"set_fragment");
            	root.fragment_navigation.set_left(0);
            	root.fragment_navigation.set_left_action(0);
            	root.fragment_navigation.set_right(1);
        		root.fragment_navigation.set_right_action(1);
            }

            // Resets the footer's state and makes it visible every time this page resumes.
            if(root.fragment_footer != null){
            	root.fragment_footer.reset_state();
            	root.show_footer(true);
            }
        }



    }



    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    public void onDestroy() {

        // Drops the references to the 42 cell views so they can be collected with the layout.
        if(day_txt != null){
        	day_txt.clear();
        	day_txt = null;
        }

        // root_view is emptied and nulled, so a delayed task from run() that fires after this
        // stops at its null check instead of building into a dead layout.
        if(root_view != null){
        	root_view.removeAllViews();
        	root_view = null;
        }

        super.onDestroy();
    }



	@Override
	public void run() {
		try {
			// Only this sleep runs on the worker thread; everything that touches views is posted
			// to the main looper below.
			Thread.sleep(400);

            Handler mainThreadHandler = new Handler( Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {

                	// The fragment can be detached or destroyed during the 400 ms wait; without
                	// this check do_layout would run with a null activity or a null root_view.
                	if(getActivity() == null || root_view == null) return;

                	if(day_txt == null){
                		day_txt = new ArrayList<TextView>();
                	}

                	// The order matters: do_layout creates the views, set_calendar fills the
                	// numbers and today's cell that set_selected_date reads, and set_mark places
                	// marks relative to the cell layout.
                	do_layout();
                	set_calendar();
                	set_mark();

                	//hide reload progress
                	root.show_spinner(false);

            		root.send_ga_screen(getActivity().getString(R.string.ga_history));

                }
            });

		} catch (Exception e) {
			// Only errors raised before the post reach here, mainly an interrupted sleep;
			// exceptions in the posted task happen later on the main thread, outside this block.
			e.printStackTrace();
		}


	}

	/**
	 * Builds every calendar and reservation view in code and adds it to history_frame. FrameLayout
	 * draws its children in the order they are added, so the day numbers added after the two
	 * highlight images appear on top of them. Bitmaps are scaled by IMAGE_SCALE and margins by
	 * pos_scale.
	 */
	private void do_layout() {

		ScrollView scrollview = (ScrollView)root_view.findViewById(R.id.scrollView1);
		FrameLayout frame = (FrameLayout)scrollview.findViewById(R.id.history_frame);

		//background
		Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.history_calendar_bg);
		// At scale 1 the decoded bitmap is used unchanged; otherwise it is resized by the scale in
		// both directions.
		if(root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

		calendar_bg = new ImageView(getActivity());
		calendar_bg.setImageBitmap(bmp);
		// The background takes exactly the scaled bitmap's size; its touch coordinates are what
		// the grid handler below maps to cells.
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
				bmp.getWidth(), bmp.getHeight()
		);
		calendar_bg.setLayoutParams(fl);
		frame.addView(calendar_bg);

		date_text = new TextView(getActivity());
		date_text.setTextSize(root.getIMAGE_SCALE() * 20);
		date_text.setGravity(Gravity.CENTER_HORIZONTAL);
		date_text.setTextColor(Color.rgb(0x72, 0x69, 0x3a));

		FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT
				, FrameLayout.LayoutParams.WRAP_CONTENT);
		fl1.gravity = Gravity.TOP;
		// A fixed coordinate of 18 multiplied by pos_scale, like every margin in this method.
		fl1.topMargin = (int)(18*pos_scale);
		date_text.setLayoutParams(fl1);
		frame.addView(date_text);

		//black_yajirusi(left)
		bmp = BitmapFactory.decodeResource(resource,
				R.drawable.history_calendar_arrow_left);
		Log.d(TAG, "img width : " + String.valueOf(bmp.getWidth())
				+ " height : " + String.valueOf(bmp.getHeight()));

		if(root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
		}
		ImageButton img_btn = new ImageButton(getActivity());
		img_btn.setImageBitmap(bmp);


		//背景を透明に
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			// setBackground exists only from API 16 (JELLY_BEAN), so older devices use
			// setBackgroundDrawable. A null background removes the button's default frame, leaving
			// only the image.
			img_btn.setBackgroundDrawable(null);
		}else{
			img_btn.setBackground(null);
		}

		FrameLayout.LayoutParams fl2
		= new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT
				, FrameLayout.LayoutParams.WRAP_CONTENT);
		fl2.gravity = Gravity.TOP;
		fl2.topMargin = (int)(10 * pos_scale);
		img_btn.setLayoutParams(fl2);
		img_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				pre_month();
			}
		});

		frame.addView(img_btn);

		//black_yajirusi(right)
		bmp = BitmapFactory.decodeResource(resource,
				R.drawable.history_calendar_arrow_right);
		if(root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
		}
		img_btn = new ImageButton(getActivity());
		img_btn.setImageBitmap(bmp);

		//背景を透明に
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			img_btn.setBackgroundDrawable(null);
		}else{
			img_btn.setBackground(null);
		}

		FrameLayout.LayoutParams fl3
		= new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT
				, FrameLayout.LayoutParams.WRAP_CONTENT);
		fl3.gravity = Gravity.TOP;
		fl3.topMargin = (int)(10 * pos_scale);
		// Right arrow at 565 scaled units from the left edge; the left arrow keeps the default
		// left margin.
		fl3.leftMargin = (int)(565 * pos_scale);
		img_btn.setLayoutParams(fl3);
		img_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				next_month();
			}
		});

		frame.addView(img_btn);


		//today
		bmp = BitmapFactory.decodeResource(resource, R.drawable.history_calendar_today);
		Log.d(TAG,"img width : "+String.valueOf(bmp.getWidth()) + " height : "+String.valueOf(bmp.getHeight()));
		if(root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}

		today_on = new ImageView(getActivity());
		today_on.setImageBitmap(bmp);

		// Added without layout parameters; set_calendar gives it its size and position when today
		// is in the shown month.
		frame.addView(today_on);

		//選択中
		bmp = BitmapFactory.decodeResource(resource, R.drawable.history_calendar_selected);
		if(root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}

		selected_on = new ImageView(getActivity());
		selected_on.setImageBitmap(bmp);

		// A square one seventh of the device width, the same side as each day cell.
		FrameLayout.LayoutParams fl4a = new FrameLayout.LayoutParams(
				(int)(root.getDEVICE_WIDTH()/7), (int)(root.getDEVICE_WIDTH()/7)
				);

		fl4a.gravity = Gravity.TOP;
		fl4a.topMargin = (int)(126*pos_scale);

		selected_on.setLayoutParams(fl4a);
		selected_on.setVisibility(View.INVISIBLE);
		frame.addView(selected_on);

		// Maps a touch on the background to a cell whose side is DEVICE_WIDTH/7, with the grid
		// starting 125*pos_scale from the top. Example with DEVICE_WIDTH 700 and pos_scale 1: a
		// touch at x 250, y 330 gives column 250/100 = 2 and row (330-125)/100 = 2, so index 2*7+2
		// = 16.
		calendar_bg.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float pos_scale = root.getWINDOW_SCALE()* root.getIMAGE_SCALE();

				int column = (int) (event.getX()/(root.getDEVICE_WIDTH()/7));
				// The int cast truncates toward zero, so values slightly above the grid also give
				// row 0.
				int row = (int) ((event.getY()-125*pos_scale)/(root.getDEVICE_WIDTH()/7));

				// A touch below the sixth row or above the grid keeps the old selection. The third
				// test is needed because of truncation: with the numbers above, y 100 gives
				// (100-125)/100 = -0.25, which becomes row 0 and passes the first two tests.
				if(row > 5){
					row = pre_selected_row;
					column = pre_selected_column;
				}else if(row < 0){
					row = pre_selected_row;
					column = pre_selected_column;
				}else if(event.getY()-125*pos_scale < 0){

					row = pre_selected_row;
					column = pre_selected_column;
				}else{

					FrameLayout.LayoutParams fl4a = new FrameLayout.LayoutParams(
							(int)(root.getDEVICE_WIDTH()/7), (int)(root.getDEVICE_WIDTH()/7)
							);
					fl4a.gravity = Gravity.TOP;

					// The highlight steps 92*pos_scale per row and column from a top of
					// 126*pos_scale, the same values set_calendar uses for today_on.
					fl4a.topMargin = (int)(126*pos_scale + row*92*pos_scale);
					fl4a.leftMargin = (int)(column*92*pos_scale);

					selected_on.setLayoutParams(fl4a);

					//前選択していた日付の色を戻す
					if(pre_selected_column+pre_selected_row*7 < 42 && pre_selected_column+pre_selected_row*7 >= 0){

						// Restores the previous cell's color. The enclosing test skips this when
						// nothing was selected, since -1 + -1*7 = -8 is out of range.
						TextView pre_textview = day_txt.get(pre_selected_column+pre_selected_row*7);
						String text = pre_textview.getText().toString();

						// The grey rules mirror set_calendar. In rows 4 and 5 a number up to 14
						// can only be from the next month, and in rows 0 and 1 a number above 14
						// can only be from the previous month, because the shown month's days
						// there are at most 14 and at least 23.
						if(today_column == pre_selected_column && today_row == pre_selected_row){

							pre_textview.setTextColor(Color.WHITE);

						}else if((pre_selected_row >= 4) && (Integer.valueOf(text) <= 14)){

							pre_textview.setTextColor(Color.LTGRAY);

						}else if((pre_selected_row < 2) && (Integer.valueOf(text) > 14)){

							pre_textview.setTextColor(Color.LTGRAY);

						}else{

							pre_textview.setTextColor(Color.rgb(0x72, 0x69, 0x3a));

						}

					}



					//同じとこ押した場合、選択を外す
					if(column == pre_selected_column && row == pre_selected_row && selected_on.getVisibility() == View.VISIBLE){

						// Tapping the shown selection again clears it. Both IDs go back to -1, so
						// the reserve button falls back to today's date and sends no ID.
						selected_on.setVisibility(View.INVISIBLE);
						pre_selected_column = -1;
						pre_selected_row = -1;
						selected_reserve = -1;
						selected_timeline = -1;


					}else{

						// A touch right of the seventh column can give column 7 or more, which can
						// push the index past 41; in that case the handler hides the highlight and
						// returns without selecting.
						if((row*7+column) >= day_txt.size()){
							selected_on.setVisibility(View.INVISIBLE);
							return false;
						}

						if((row*7+column) < 0){
							selected_on.setVisibility(View.INVISIBLE);
							return false;
						}

						//選択中の日付の色を変える（白ぬき）
						TextView text = day_txt.get(row*7+column);
						text.setTextColor(Color.WHITE);
						selected_on.setVisibility(View.VISIBLE);

						set_selected_date(column, row);
					}
				}

				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});

		//1日から最終日までのTextViewを作っていく（これが42個ある）
		if(day_txt.size()!=0){
			day_txt.clear();
			day_txt = new ArrayList<TextView>();
		}
		// day_txt gets 42 cells, six rows of seven, indexed row*7+column; every other method
		// relies on that index. Cell i sits at row i/7 and column i%7, with top 140*pos_scale +
		// row*side and left column*side plus one pixel per column. With side 100 and pos_scale 1,
		// cell 9 has top 240 and left 202.
		for(int i=0;i<42;i++){
			TextView day = new TextView(getActivity());
			day.setTextSize(root.getIMAGE_SCALE() * 20);
			day.setGravity(Gravity.CENTER_HORIZONTAL);

			day.setTextColor(Color.rgb(0x72, 0x68, 0x3a));
			FrameLayout.LayoutParams fl_txt = new FrameLayout.LayoutParams(
					(int)(root.getDEVICE_WIDTH()/7), (int)(root.getDEVICE_WIDTH()/7)
					);
			fl_txt.gravity = Gravity.TOP;

			fl_txt.topMargin = (int)(140*pos_scale+(i/7)*(int)(root.getDEVICE_WIDTH()/7));
			fl_txt.leftMargin = (i%7)*(int)(root.getDEVICE_WIDTH()/7)+(i%7);

			day.setLayoutParams(fl_txt);
			frame.addView(day);

			day_txt.add(day);
		}

		//reserv
		//reserve_button
		bmp = BitmapFactory.decodeResource(resource, R.drawable.history_reserve_button);
		if(root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		img_btn = new ImageButton(getActivity());
		img_btn.setImageBitmap(bmp);

		//背景を透明に
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			img_btn.setBackgroundDrawable(null);
		}else{
			img_btn.setBackground(null);
		}

		FrameLayout.LayoutParams fl5
		= new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT
				, FrameLayout.LayoutParams.WRAP_CONTENT);
		fl5.gravity = Gravity.TOP;
		// Reserve button below the grid at 694 scaled units from the top; the timeline button
		// shares that height.
		fl5.topMargin = (int)(694 * pos_scale);
		fl5.leftMargin = (int)(10 * pos_scale);
		img_btn.setLayoutParams(fl5);
		img_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				//カレンダーで選択中の情報を渡す
				String date = "";
				int year = -1;
				int month = -1;
				int day = -1;
				// The selected cell holds only the day number; year and month come from the
				// cell's offset from the 1st, so a grey cell gives the previous or next month. If
				// nothing is selected, today is used.
				if(pre_selected_column != -1 && pre_selected_row != -1){

					// cal is on day 1, so adding the index minus (DAY_OF_WEEK-1) days gives the
					// cell's real date. With the 1st on a Tuesday (DAY_OF_WEEK 3), cell 0 is two
					// days before the 1st and cell 9 is the 8th.
					Calendar cell = (Calendar)cal.clone();
					cell.add(Calendar.DATE, pre_selected_column + pre_selected_row*7 - (cal.get(Calendar.DAY_OF_WEEK)-1));
					year = cell.get(Calendar.YEAR);

					//カレンダーの月は0からはじまる
					month = cell.get(Calendar.MONTH)+1;

					TextView day_object = day_txt.get(pre_selected_column + pre_selected_row*7);
					String day_str = (String)day_object.getText();
					// The cell text is the day number alone, which equals the day of the cloned
					// date.
					day = Integer.valueOf(day_str);

				}else{

					Calendar cal = Calendar.getInstance();
					year = cal.get(Calendar.YEAR);
					month = cal.get(Calendar.MONTH)+1;
					day = cal.get(Calendar.DATE);

				}

				// Joined as year/month/day without zero padding, so single-digit months and days
				// stay one digit.
				date = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day);

				Bundle bundle = new Bundle();

				bundle.putString("RESERVE_DATE", date);
				// -1 when no reservation matched the selected date or the selection was cleared.
				bundle.putInt("RESERVE_ID", selected_reserve);

				// listener comes from the base class and carries out the page change under the
				// action name given.
				listener.move_page(TAG, "move_reserve", bundle);

			}
		});

		frame.addView(img_btn);

		//timeline
		bmp = BitmapFactory.decodeResource(resource, R.drawable.history_timeline_button);
		if(root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		img_btn = new ImageButton(getActivity());
		img_btn.setImageBitmap(bmp);

		//背景を透明に
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			img_btn.setBackgroundDrawable(null);
		}else{
			img_btn.setBackground(null);
		}

		img_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				// Opens the timeline detail page with no bundle; the selection is not passed.
				listener.move_page(TAG, "move_timeline_detail", null);

			}
		});

		fl5
		= new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT
				, FrameLayout.LayoutParams.WRAP_CONTENT);
		fl5.gravity = Gravity.TOP;
		fl5.topMargin = (int)(694 * pos_scale);
		// Timeline button beside the reserve button, at 305 scaled units from the left.
		fl5.leftMargin = (int)(305 * pos_scale);
		img_btn.setLayoutParams(fl5);


		frame.addView(img_btn);

		//reserve_frame
		bmp = BitmapFactory.decodeResource(resource, R.drawable.history_reserve_frame);
		if(root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}

		ImageView imgView = new ImageView(getActivity());
		imgView.setImageBitmap(bmp);

		//背景を透明に
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			imgView.setBackgroundDrawable(null);
		}else{
			imgView.setBackground(null);
		}

		FrameLayout.LayoutParams fl6
		= new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT
				, FrameLayout.LayoutParams.WRAP_CONTENT);
		fl6.gravity = Gravity.TOP;
		// The box frame starts at 786; the bottom margin leaves space under it inside the
		// scrolling frame.
		fl6.topMargin = (int)(786 * pos_scale);
		fl6.leftMargin = (int)(30 * pos_scale);
		fl6.bottomMargin = (int)(150 * pos_scale);
		imgView.setLayoutParams(fl6);

		frame.addView(imgView);

		//予約の時間
		reserve_date = new TextView(getActivity());
		reserve_date.setTextSize(root.getIMAGE_SCALE() * 17);
		reserve_date.setGravity(Gravity.RIGHT);
		reserve_date.setTextColor(Color.rgb(74, 65, 48));
		reserve_date.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		// Left margin 58*pos_scale and width 0.59*DEVICE_WIDTH minus that margin, so the
		// right-aligned date always ends at 59% of the device width.
		FrameLayout.LayoutParams fl7 = new FrameLayout.LayoutParams(
				(int)(root.getDEVICE_WIDTH()*0.59 - 58 * pos_scale)
				, FrameLayout.LayoutParams.WRAP_CONTENT);
		fl7.gravity = Gravity.TOP;
		fl7.topMargin = (int)(845 * pos_scale);
		fl7.leftMargin = (int)(58 * pos_scale );
		reserve_date.setLayoutParams(fl7);
		frame.addView(reserve_date);

		//予約時間帯
		reserve_time = new TextView(getActivity());
		reserve_time.setTextSize(root.getIMAGE_SCALE() * 15);
		reserve_time.setGravity(Gravity.LEFT);
		reserve_time.setTextColor(Color.BLACK);
		// set_reserve overwrites this text each time it shows a reservation.
		reserve_time.setText("8:00 ～ 12:00");
		FrameLayout.LayoutParams fl8 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		fl8.gravity = Gravity.TOP;
		fl8.topMargin = (int)(850 * pos_scale);
		fl8.leftMargin = (int)(390 * pos_scale );
		reserve_time.setLayoutParams(fl8);
		frame.addView(reserve_time);

		//予約コメント
		reserve_comment = new TextView(getActivity());
		reserve_comment.setTextSize(root.getIMAGE_SCALE() * 12);
		reserve_comment.setGravity(Gravity.CENTER_HORIZONTAL);
		reserve_comment.setTextColor(Color.LTGRAY);
		// set_reserve leaves the comment unchanged when the new one is empty, so this text stays
		// until the first non-empty comment arrives.
		reserve_comment.setText("～");
		// Full width with a fixed height of 50 times IMAGE_SCALE.
		FrameLayout.LayoutParams fl9 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, (int)(50*root.getIMAGE_SCALE()));
		fl9.gravity = Gravity.TOP;
		fl9.topMargin = (int)(890 * pos_scale);
		reserve_comment.setLayoutParams(fl9);
		frame.addView(reserve_comment);

		//予約のない場合
		bmp = BitmapFactory.decodeResource(resource, R.drawable.history_reserve_label);
		if(root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		reserve_label = new ImageView(getActivity());
		reserve_label.setImageBitmap(bmp);

		//背景を透明に
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			reserve_label.setBackgroundDrawable(null);
		}else{
			reserve_label.setBackground(null);
		}

		FrameLayout.LayoutParams fl10
			= new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT
					, FrameLayout.LayoutParams.WRAP_CONTENT);
		fl10.gravity = Gravity.TOP;
		// The no-reservation image sits inside the box frame, at roughly the height of the texts
		// it replaces.
		fl10.topMargin = (int)(860 * pos_scale);
		fl10.leftMargin = (int)(275 * pos_scale);
		reserve_label.setLayoutParams(fl10);

		frame.addView(reserve_label);

		//EventBox の内容を書き換える
		set_reserve_txt();
	}

	/**
	 * Fills the 42 cells for cal's month: grey numbers from the previous month before the 1st and
	 * from the next month after the last day, dark numbers for the month itself, and white on
	 * today's circle. It first resets today and the selection and ends by selecting today when
	 * today is shown.
	 */
	private void set_calendar(){

		//reset
		today_row=-1;
		today_column=-1;
		today_on.setVisibility(View.INVISIBLE);
		// The shown month changes or the view comes back, so the selection and its highlight go.
		selected_on.setVisibility(View.INVISIBLE);
		pre_selected_column = -1;
		pre_selected_row = -1;
		selected_reserve = -1;
		selected_timeline = -1;

		//今月の1日にセットする
		cal.set(Calendar.DATE, 1);

		//先月の取得
		Calendar last_cal = (Calendar)cal.clone();
		last_cal.add(Calendar.MONTH, -1);
		int lastMaxDay = last_cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		//今日の取得
		Calendar now = Calendar.getInstance();
		// Stays -1 unless cal shows the current year and month, so no cell matches today in other
		// months.
		int today = -1;

		//もし今月が現在の月と同じなら
		if(cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& cal.get(Calendar.MONTH) == now.get(Calendar.MONTH)){

			//今日の日をセットしておく
			today = now.get(Calendar.DATE);

		}

		// Heading in the form year, then month, counted from 1.
		String this_month = String.format("%d年 %d月"
				, cal.get(Calendar.YEAR)
				, cal.get(Calendar.MONTH)+1);

		date_text.setText(this_month);

		//今月の最終日
		int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		//1日の曜日の取得
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

		//1日から最終日の曜日までセットする
        int day = -dayOfWeek + 1;


		String str = String.format("lastmax %d day %d", lastMaxDay, day);

		Log.v("Weekday", str);

		// day starts at -dayOfWeek+1 and grows by one per cell, so cell i shows i-dayOfWeek+2.
		// Example: 1st on a Wednesday (DAY_OF_WEEK 4) after a 30-day month: day starts at -3,
		// cells 0–2 show 28, 29 and 30 in grey, and cell 3 shows 1.
		int day_size = day_txt.size();

		for(int i = 0; i < day_size; i++){

			TextView day_object = day_txt.get(i);
			// Cells before the 1st count back from the previous month's last day: day -1 gives
			// lastMaxDay.
			if(day < 0){

				day_object.setText(String.valueOf(day + lastMaxDay + 1));
                day_object.setTextColor(Color.LTGRAY);

			}else if(day + 1 > maxDay){

				// day equals maxDay at the first cell after the month, which shows 1; later cells
				// continue 2, 3 and so on, in grey.
				day_object.setText(String.valueOf(day - maxDay + 1));
                day_object.setTextColor(Color.LTGRAY);

			//今日にあたる場合は今日を表示して丸で囲む
			}else if(day + 1 == today){

				today_on.setVisibility(View.VISIBLE);

				// day+dayOfWeek-1 is exactly the loop index i, so row and column here are i/7 and
				// i%7.
				int row = (day+dayOfWeek-1)/7;
				int column = (day+dayOfWeek-1)%7;

				today_row = row;
				today_column = column;

				float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
				FrameLayout.LayoutParams fl4 = new FrameLayout.LayoutParams(
						(int)(root.getDEVICE_WIDTH()/7), (int)(root.getDEVICE_WIDTH()/7)
						);

				fl4.gravity = Gravity.TOP;
				// Same 126 and 92 scaled steps as the selection highlight, so both circles cover
				// the same cell area.
				fl4.topMargin = (int)(126*pos_scale + row*92*pos_scale);
				fl4.leftMargin = (int)(column*92*pos_scale);

				today_on.setLayoutParams(fl4);




				day_object.setText(String.valueOf(day + 1));
				day_object.setTextColor(Color.WHITE);

				//何も選択されてない場合は今日を選択したことにする
				if(pre_selected_column == -1 && pre_selected_row ==-1){
					set_selected_date(column, row);
				}

			}else{

				day_object.setText(String.valueOf(day + 1));


				day_object.setTextColor(Color.rgb(0x72, 0x69, 0x3a));

			}
			day++;
		}

		//今日が表示されている月なら今日を選択する
		if(today_column != -1 && today_row != -1)
			set_selected_date(today_column, today_row);

	}

	/**
	 * Calendar is lenient by default, so setting month -1 from January rolls back to December of
	 * the previous year, and in next_month, month 12 rolls to January. The grid and marks are
	 * redrawn; the reservation box is not, since it depends only on today.
	 */
	private void pre_month(){

		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)-1);
		set_calendar();
		set_mark();

	}

	private void next_month(){

		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)+1);
		set_calendar();
		set_mark();

	}

	/**
	 * Marks are ImageViews tagged reserve_N or timeline_N, with N the cell index, created once per
	 * cell by add_mark; later calls find them by tag and only toggle visibility. All marks are
	 * hidden first, then shown for entries in the shown month, and finally every cell that has
	 * both kinds of mark is laid out again.
	 */
	private void set_mark(){

		ScrollView scrollview = (ScrollView)root_view.findViewById(R.id.scrollView1);
		FrameLayout frame = (FrameLayout)scrollview.findViewById(R.id.history_frame);

		//すべてのマークを一旦消す
		for(int i=0; i<42; i++){

			// findViewWithTag compares tags with equals, so a freshly built string finds the tag
			// set in add_mark.
			ImageView tmp_reserve = (ImageView)frame.findViewWithTag("reserve_"+String.valueOf(i));
			if(tmp_reserve != null){
				tmp_reserve.setVisibility(View.INVISIBLE);
			}

			ImageView tmp_timeline = (ImageView)frame.findViewWithTag("timeline_"+String.valueOf(i));
			if(tmp_timeline != null){
				tmp_timeline.setVisibility(View.INVISIBLE);
			}

		}

		//存在する予約からマークをつけていく
		if(RootActivityImpl.reserve_list.getReserve_Data() != null){

			if(RootActivityImpl.reserve_list.getReserve_Data().size() != 0){

				for(ReserveData data : RootActivityImpl.reserve_list.getReserve_Data()){
	
					//削除済と日付未定は無視
					if(data.getReserve_Delete()){
						continue;
					}
	
					if(data.getReserve_Date_Start() == null){
						continue;
					}
	
					// A comment of a single space is skipped, as in set_reserve_txt, which treats
					// it as no reservation.
					if(data.getReserve_Comment().equals(" ")){
						continue;
					}
	
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
					String Reserve_Date = sdf.format(data.getReserve_Date_Start());
	
					//yyyy/MM が同じならマーク
					String year = String.format("%1$02d", cal.get(Calendar.YEAR));
					String month = String.format("%1$02d", cal.get(Calendar.MONTH)+1);//カレンダーの月は0からはじまる
					String year_month = year + "/" + month;
	
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
					String[] Reserve_Date_Ymd = sdf2.format(data.getReserve_Date_Start()).split("/");
	
	
					// Only entries in the shown month get a mark, so grey cells of the
					// neighbouring months never carry one.
					if(year_month.equals(Reserve_Date)){
	
						// cal already sits on day 1 after set_calendar, so this does not move the
						// shown month.
						cal.set(Calendar.DATE, 1);
						int start_weekday = cal.get(Calendar.DAY_OF_WEEK)-1;
	
						//予約のあった日のマーク
						int tmp_day = Integer.valueOf(Reserve_Date_Ymd[2]);
						// Example: with the 1st on a Wednesday, start_weekday is 3, so the 10th
						// goes to cell 3+10-1 = 12, which is row 1, column 5.
						int cell_index = start_weekday + tmp_day - 1;
						String tag = "reserve_"+String.valueOf(cell_index);
	
	
						ImageView reserve_mark = (ImageView)frame.findViewWithTag(tag);
						if(reserve_mark != null){
							reserve_mark.setVisibility(View.VISIBLE);
						}else{
	
							// The first entry for a cell creates the view; later entries for the
							// same cell find it by tag and reuse it.
							add_mark(cell_index, true);
	
						}
	
	
	
					}
				}
			}

		}

		//add timeline
		if(RootActivityImpl.timeline_list.getTimeline_Data() != null){

			if(RootActivityImpl.timeline_list.getTimeline_Data().size() != 0){

				// Timeline entries whose comment equals this resource string get no mark.
				String install_mes = resource.getString(R.string.install_mes);

				for(TimeLineData data : RootActivityImpl.timeline_list.getTimeline_Data()){

					if(data.getTimeLine_Date() == null){
						continue;
					}

					// Entries with an image ID of -1 get no mark.
					if(data.getTimeLine_Image00_ID() == -1){
						continue;
					}

					////モバイル用のコメントを表示しないようにする------------
					if(data.getTimeLine_Comment().equals(install_mes)){
						continue;
					}
					///-----

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
					String Timeline_Date = sdf.format(data.getTimeLine_Date());

					//yyyy/MM が同じならマーク
					String year = String.format("%1$02d", cal.get(Calendar.YEAR));
					String month = String.format("%1$02d", cal.get(Calendar.MONTH)+1);//カレンダーの月は0からはじまる
					String year_month = year + "/" + month;

					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
					String[] Timeline_Date_Ymd = sdf2.format(data.getTimeLine_Date()).split("/");

					if(year_month.equals(Timeline_Date)){

						cal.set(Calendar.DATE, 1);
						int start_weekday = cal.get(Calendar.DAY_OF_WEEK)-1;

						//タイムラインのあった日のマーク
						int tmp_day = Integer.valueOf(Timeline_Date_Ymd[2]);
						int cell_index = start_weekday + tmp_day - 1;

						String tag = "timeline_"+String.valueOf(cell_index);

						ImageView timeline_mark = (ImageView)frame.findViewWithTag(tag);
						if(timeline_mark != null){
							timeline_mark.setVisibility(View.VISIBLE);
						}else{
							add_mark(cell_index, false);
						}


					}
				}
			}

		}

		//reserveとtimeline両方ついてる場合に少しずらす
		for(int i=0;i<42;i++){

			// Runs over each cell that has both a star view and a circle view, visible or not.
			// When both are visible they sit side by side at 0.2 and 0.6 of the cell width;
			// otherwise both move to 0.4, the centred offset that add_mark uses. In both cases the
			// circle takes side DEVICE_WIDTH/32 instead of the /45 set in add_mark.
			ImageView tmp_reserve = (ImageView)frame.findViewWithTag("reserve_"+String.valueOf(i));
			ImageView tmp_timeline = (ImageView)frame.findViewWithTag("timeline_"+String.valueOf(i));

			if(tmp_reserve == null || tmp_timeline == null){
				continue;
			}

			FrameLayout.LayoutParams fl;
			if(tmp_reserve.getVisibility() == View.VISIBLE && tmp_timeline.getVisibility() == View.VISIBLE){
				fl = new FrameLayout.LayoutParams(
						(int)(root.getDEVICE_WIDTH()/32), (int)(root.getDEVICE_WIDTH()/32)
						);
				fl.gravity = Gravity.TOP;
				// Example with side 100 and pos_scale 1, cell 9: top 140+100+58 = 298; left 202+20
				// = 222 for the star and 202+60 = 262 for the circle.
				fl.topMargin = (int)(140*pos_scale+(i/7)*(int)(root.getDEVICE_WIDTH()/7) + (int)(root.getDEVICE_WIDTH()/7)*0.58);
				fl.leftMargin = (int)((i%7)*(int)(root.getDEVICE_WIDTH()/7)+(i%7) + (int)(root.getDEVICE_WIDTH()/7)*0.2);

				tmp_reserve.setLayoutParams(fl);

				fl = new FrameLayout.LayoutParams(
						(int)(root.getDEVICE_WIDTH()/32), (int)(root.getDEVICE_WIDTH()/32)
						);
				fl.gravity = Gravity.TOP;
				fl.topMargin = (int)(140*pos_scale+(i/7)*(int)(root.getDEVICE_WIDTH()/7) + (int)(root.getDEVICE_WIDTH()/7)*0.58);
				fl.leftMargin = (int)((i%7)*(int)(root.getDEVICE_WIDTH()/7)+(i%7) + (int)(root.getDEVICE_WIDTH()/7)*0.6);

				tmp_timeline.setLayoutParams(fl);

			}else{

				fl = new FrameLayout.LayoutParams(
						(int)(root.getDEVICE_WIDTH()/32), (int)(root.getDEVICE_WIDTH()/32)
						);
				fl.gravity = Gravity.TOP;
				fl.topMargin = (int)(140*pos_scale+(i/7)*(int)(root.getDEVICE_WIDTH()/7) + (int)(root.getDEVICE_WIDTH()/7)*0.58);
				fl.leftMargin = (int)((i%7)*(int)(root.getDEVICE_WIDTH()/7)+(i%7) + (int)(root.getDEVICE_WIDTH()/7)*0.4);

				tmp_reserve.setLayoutParams(fl);

				tmp_timeline.setLayoutParams(fl);

			}

		}


	}

	/**
	 * The cell_index argument is a grid cell index from 0 to 41, not a day of the month. The tag prefix
	 * "reserve_" or "timeline_" is how set_mark finds the mark again later.
	 */
	private void add_mark(int cell_index, boolean is_reserve){

		ScrollView scrollview = (ScrollView)root_view.findViewById(R.id.scrollView1);
		FrameLayout frame = (FrameLayout)scrollview.findViewById(R.id.history_frame);

		Bitmap bmp = null;
		if(is_reserve){

			bmp = BitmapFactory.decodeResource(resource, R.drawable.calendar_icon_star);

		}else{

			bmp = BitmapFactory.decodeResource(resource, R.drawable.calendar_icon_circle);

		}

		if(root.getIMAGE_SCALE() != 1){
			// Both kinds are scaled to DEVICE_WIDTH/32; the view size set below decides how large
			// each one is shown.
			bmp = CommonMethod.img_resize(bmp, (int)(root.getDEVICE_WIDTH()/32), (int)(root.getDEVICE_WIDTH()/32));
		}
		ImageView mark = new ImageView(getActivity());
		mark.setImageBitmap(bmp);

		FrameLayout.LayoutParams fl11 = null;

		if(is_reserve){

			mark.setTag("reserve_"+String.valueOf(cell_index));
			fl11 = new FrameLayout.LayoutParams(
					(int)(root.getDEVICE_WIDTH()/32), (int)(root.getDEVICE_WIDTH()/32)
					);

		}else{

			mark.setTag("timeline_"+String.valueOf(cell_index));
			fl11 = new FrameLayout.LayoutParams(
					(int)(root.getDEVICE_WIDTH()/45), (int)(root.getDEVICE_WIDTH()/45)
					);

		}

		fl11.gravity = Gravity.TOP;
		// Same position as the centred case in set_mark: 0.58 of a cell below its top and 0.4 of a
		// cell from its left.
		fl11.topMargin = (int)(140*pos_scale+(cell_index/7)*(int)(root.getDEVICE_WIDTH()/7) + (int)(root.getDEVICE_WIDTH()/7)*0.58);
		fl11.leftMargin = (int)((cell_index%7)*(int)(root.getDEVICE_WIDTH()/7)+(cell_index%7) + (int)(root.getDEVICE_WIDTH()/7)*0.4);

		mark.setLayoutParams(fl11);
		mark.setVisibility(View.VISIBLE);

		// Added after the day numbers, so the mark is drawn on top of them.
		frame.addView(mark);

	}


	/**
	 * This records the cell as the current selection and looks up the first reservation and
	 * timeline entry on that date. Their IDs stay -1 when there is no match. The date is matched
	 * using the cell's year and month (a grey cell's is the previous or next month) and day number.
	 */
	private void set_selected_date(int column, int row){

		// Reset first, so a date without entries leaves both IDs at -1.
		selected_reserve = -1;
		selected_timeline = -1;

		pre_selected_column = column;
		pre_selected_row = row;

		if(day_txt != null){
			if(day_txt.size()!= 0){
		        // The callers pass rows 0–5 and columns 0–6, so row*7+column falls within the 42
		        // cells.
		        TextView select = day_txt.get(
		        		row * 7 + column);
		    	String day = (String)select.getText();
		    	Calendar cell = (Calendar)cal.clone();
		    	// Same cell-to-date conversion as the reserve button: cal is on day 1 and the
		    	// offset is the index minus (DAY_OF_WEEK-1), which gives a grey cell its
		    	// neighbouring month.
		    	cell.add(Calendar.DATE, row * 7 + column - (cal.get(Calendar.DAY_OF_WEEK)-1));
		    	int year = cell.get(Calendar.YEAR);
		    	int month = cell.get(Calendar.MONTH)+1;

		    	if(RootActivityImpl.reserve_list.getReserve_Data() != null && !RootActivityImpl.reserve_list.getReserve_Data().isEmpty()){

			    	if(RootActivityImpl.reserve_list.getReserve_Data().size() != 0){

				    	for(ReserveData data : RootActivityImpl.reserve_list.getReserve_Data()){

							//削除済は無視
							if(data.getReserve_Delete()){
								continue;
							}

			            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			            		// Reservations are matched on getResreve_Date, while set_mark
			            		// reads getReserve_Date_Start.
			            		String[] dates=sdf.format(data.getResreve_Date()).split("/");
			            		if(Integer.valueOf(dates[0]) == year){
			            			if(Integer.valueOf(dates[1]) == month){
			            				// Year, month and day are compared as integers, so a
			            				// two-digit 05 equals the day text 5. The first match in
			            				// list order wins, and the loop stops there.
			            				if(Integer.valueOf(dates[2]) == Integer.valueOf(day)){

			            					Log.d(TAG, "Reserve_"+String.valueOf(data.getResreve_ID()));

			            					selected_reserve = data.getResreve_ID();
			            					break;


			            				} else {
			            					Log.d(TAG, "day fa "+day+" "+dates[2]);
			            				}

			            			}
			            		}

				    	}
			    	}

		    	}

		    	// Timeline entries whose comment equals this resource string are skipped when
		    	// looking for an ID.
		    	String txt = resource.getString(R.string.timeline_install_txt);

		    	if(RootActivityImpl.timeline_list.getTimeline_Data() != null && !RootActivityImpl.timeline_list.getTimeline_Data().isEmpty()){

			    	if(RootActivityImpl.timeline_list.getTimeline_Data().size() != 0){

				    	for(TimeLineData data : RootActivityImpl.timeline_list.getTimeline_Data()){

							if(data.getTimeLine_Image00_ID() == -1){
								continue;
							}

							//モバイル用のコメントを表示しないようにする------------
							if(data.getTimeLine_Comment().equals(txt)){
								continue;
							}
							//----

							if(data.getTimeLine_Date() == null){
								continue;
							}

		            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		            		String[] dates=sdf.format(data.getTimeLine_Date()).split("/");
		            		if(Integer.valueOf(dates[0]) == year){
		            			if(Integer.valueOf(dates[1]) == month){
		            				if(Integer.valueOf(day) == Integer.valueOf(dates[2])){
		            					selected_timeline = data.getTimeLine_ID();
		            					break;
		            				}
		            			}
		            		}

				    	}
			    	}

		    	}


			}

		}


	}

	//EventBox背景上の文字の表示/非表示を切り替え
	private void set_reserve_txt(){

		//まず消す
		reserve_date.setVisibility(View.INVISIBLE);
		// Everything is hidden first; set_reserve then shows either the texts or the label.
		reserve_time.setVisibility(View.INVISIBLE);
		reserve_comment.setVisibility(View.INVISIBLE);
		reserve_label.setVisibility(View.INVISIBLE);


		// Measured from the current date, not from the shown month or the selection, so the box is
		// the same for every month shown.
		int year = -1;
		int month = -1;
		int day = -1;

		// A local cal that shadows the field, so the shown month is not changed.
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);

		//カレンダーの月は0からはじまる
		month = cal.get(Calendar.MONTH)+1;

		day = cal.get(Calendar.DATE);

		boolean is_record = false;

		// The first qualifying entry in list order is used, skipping deleted entries and comments
		// of a single space.
		if(RootActivityImpl.reserve_list.getReserve_Data() != null && !RootActivityImpl.reserve_list.getReserve_Data().isEmpty()){

			if(RootActivityImpl.reserve_list.getReserve_Data().size() != 0){

		    	for(ReserveData data : RootActivityImpl.reserve_list.getReserve_Data()){

					//削除済は無視
					if(data.getReserve_Delete()){
						continue;
					}

					//コメントなしは予約なし状態に
					if(data.getReserve_Comment().equals(" ")){
						continue;
					}

	        		// The nested tests form a date comparison. A later year wins; the following
	        		// branch is reached only when the years are equal, then a later month wins,
	        		// and within the same month the day must be today or later. If today is the
	        		// 20th, an entry on the 20th passes, the 19th fails, and any day of a later
	        		// month passes.
	        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	        		String[] dates=sdf.format(data.getResreve_Date()).split("/");

	        		//今日より未来の予約があるか
	        		if(year < Integer.valueOf(dates[0])){

	        			is_record = true;
	    				set_reserve(data.getReserve_Comment(), data.getReserve_Date_Start(), data.getReserve_Date_End());
	        			//このデータ全部使う
	    				break;

	        		}else if(year <= Integer.valueOf(dates[0])){

	        			if(month < Integer.valueOf(dates[1])){

			            	//このデータ全部使う
			    			is_record = true;
			    			set_reserve(data.getReserve_Comment(), data.getReserve_Date_Start(), data.getReserve_Date_End());
			    			break;

		        		}else if(month <= Integer.valueOf(dates[1])){

		        			if(day <= Integer.valueOf(dates[2])){

				            	//このデータ全部使う
				    			is_record = true;
				    			set_reserve(data.getReserve_Comment(), data.getReserve_Date_Start(), data.getReserve_Date_End());
				    			break;

			        		}

		        		}

	        		}

		    	}

			}

    	}

		// No qualifying entry: the box shows the no-reservation label.
		if(!is_record){

			set_reserve(null, null, null);


		}


	}

	/**
	 * Shows one reservation in the box, or the label when start is null. When all three arguments
	 * are null, as set_reserve_txt passes them, && stops at start == null and comment is never
	 * dereferenced.
	 */
	private void set_reserve(String comment, Date start, Date end){

		//一旦消す
		reserve_date.setVisibility(View.INVISIBLE);
		reserve_time.setVisibility(View.INVISIBLE);
		reserve_comment.setVisibility(View.INVISIBLE);
		reserve_label.setVisibility(View.INVISIBLE);

		// A comment of a single space also counts as no reservation and leads to the label.
		if(start != null && !comment.equals(" ")){
			reserve_date.setVisibility(View.VISIBLE);
			reserve_time.setVisibility(View.VISIBLE);
			reserve_comment.setVisibility(View.VISIBLE);

			//曜日取得
	    	Calendar cal = Calendar.getInstance();
	    	cal.setTimeInMillis(start.getTime());
	    	// DAY_OF_WEEK runs from 1 (Sunday) to 7 and is passed unchanged to
	    	// CommonMethod.getWeekDay to get the weekday text.
	    	int week_number = cal.get(Calendar.DAY_OF_WEEK);
	    	String week_day_name = CommonMethod.getWeekDay(week_number);

	    	Log.d(TAG, "week "+week_day_name);

			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String start_time = sdf.format(start);
			String end_time = "";
			// Without an end date the end time stays empty, so the time text ends right after the
			// ～.
			if(end != null){
				end_time = sdf.format(end);
			}

	    	String year_suffix = resource.getString(R.string.date_year);
			String month_suffix = resource.getString(R.string.date_month);
			String day_suffix = resource.getString(R.string.date_day);

			// Pattern of yyyy, MM and dd with the year, month and day suffixes from resources
			// between them.
			sdf = new SimpleDateFormat("yyyy"+year_suffix+"MM"+month_suffix+"dd"+day_suffix);
			String reserve_day = sdf.format(start);

			reserve_date.setText(reserve_day+"("+week_day_name+")");

			reserve_time.setText(start_time+" ～ "+end_time);

			// An empty comment keeps the previous text, initially ～.
			if(!comment.isEmpty() && !comment.equals("")){
				reserve_comment.setText(comment);
			}
			return;

		}

		//日付、時間、コメントには全て NULL 値が入っている場合は予約なし
		reserve_label.setVisibility(View.VISIBLE);
		return;

	}

	//選択中の日付でタイムライン編集画面へ移動する
	public void call_timeline_edit(){

		// Builds the selected date the same way as the reserve button, but sends it as
		// TIMELINE_DATE with the selected timeline ID and moves to move_timeline. Any exception is
		// printed and not passed to the caller.
		try{

			//カレンダーで選択中の情報を渡す
			String date = "";
			int year = -1;
			int month = -1;
			int day = -1;
			if(pre_selected_column != -1 && pre_selected_row != -1){

				// A grey cell gives the previous or next month's date.
				Calendar cell = (Calendar)cal.clone();
				cell.add(Calendar.DATE, pre_selected_column + pre_selected_row*7 - (cal.get(Calendar.DAY_OF_WEEK)-1));
				year = cell.get(Calendar.YEAR);

				//カレンダーの月は0からはじまる
				month = cell.get(Calendar.MONTH)+1;

				TextView day_object = day_txt.get(pre_selected_column + pre_selected_row*7);
				String day_str = (String)day_object.getText();
				// The cell text is the day number, which matches the day of the computed date.
				day = Integer.valueOf(day_str);


			}else{

				// No selection: a local calendar supplies today's year, month and day.
				Calendar cal = Calendar.getInstance();
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH)+1;
				day = cal.get(Calendar.DATE);

			}

			date = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day);

			Bundle bundle = new Bundle();

			bundle.putString("TIMELINE_DATE", date);
			// -1 when nothing is selected or no timeline entry matched the selected date.
			bundle.putInt("TIMELINE_ID", selected_timeline);

			listener.move_page(TAG, "move_timeline", bundle);

		}catch(Exception e){
			e.printStackTrace();
		}

	}

}
