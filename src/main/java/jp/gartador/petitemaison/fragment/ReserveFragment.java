/*
 * Builds the add-or-edit screen for one day's reservation. onCreate reads the target day and
 * reservation ID from the arguments and looks up the matching entry in the shared
 * RootActivityImpl.reserve_list. onCreateView then lays out, inside a scrolling FrameLayout, the
 * images, a title field, start and end time rows with time pickers, and the add and remove
 * buttons. The pickers store the chosen times in update_start and update_end. The add button
 * formats those times into a Bundle and sends it through listener.send_event as "reserve_add"; the
 * remove button sends the same event with empty content and start. Every position is a fixed
 * number multiplied by WINDOW_SCALE times IMAGE_SCALE.
 */
package jp.gartador.petitemaison.fragment;

import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.data.ReserveDataList;

public class ReserveFragment 
	extends AbstractCommonFragment
{
	RelativeLayout root_view;
	EditText title_txt;
	
	ImageView selected_on, today_on;
	
	ImageView	calendar_bg;
	Calendar cal;
	TextView date_text;
	
	Resources resource;
	/**
	 * Blocks the add button from sending twice. It is reset to false only when validation fails,
	 * so after a successful send, later taps are ignored until the fragment is created again.
	 */
	boolean isAdd = false;
	
	RootActivityImpl root;
	
	/**
	 * The day string from the arguments. Picked times are appended to it and parsed with
	 * "yyyy/MM/dd HH:mm:ss", so it must be in yyyy/MM/dd form.
	 */
	String reserve_date;
	
	/**
	 * -1 means a new reservation; any other value selects an existing entry to edit and makes the
	 * remove button possible.
	 */
	int reserve_id;
	
	/**
	 * Stays null for a new reservation, or when no entry in the shared list has a matching ID.
	 */
	ReserveDataList.ReserveData reserve = null;
	TextView reserve_start;
	TextView reserve_end;
	/**
	 * The times that will actually be sent. A null update_end means no RESERVE_END key is added.
	 */
	Date update_start = null;
	Date update_end = null;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		TAG = "ReserveFragment";
		
		isAdd = false;
		
		//引数取得
		Bundle b = getArguments();
		reserve_date = b.getString("RESERVE_DATE");	// 予約対象日
		reserve_id = b.getInt("RESERVE_ID");		// 編集対象の予約ID
		// Returning here for a new reservation skips the lookup and leaves reserve null, which
		// do_layout and the set_reserve_* methods rely on.
		if(reserve_id == -1) {
			return;
		}
		
		// 一覧から予約情報取得
		for(ReserveDataList.ReserveData rd : RootActivityImpl.reserve_list.getReserve_Data()) {
			if(rd.getResreve_ID() == reserve_id) {
				reserve = rd;
				break;
			}
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		
		root_view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_reserve,null);
		root_view.setBackgroundResource(R.drawable.base_wood_bg);
		
		// root must be set before do_layout, which reads the image and window scales from it.
		root = (RootActivityImpl)getActivity();
		
		resource = getActivity().getResources();
		
		do_layout();
		
		return root_view;
	}
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		// root is assigned only in onCreateView, so this guards against a resume that happens
		// without a created view.
		if(root != null) {
			root.move_end();
			if(root.fragment_navigation != null) {
				//戻るボタン
				root.fragment_navigation.set_left(2);
				root.fragment_navigation.set_left_action(2);
				//進むボタン
				root.fragment_navigation.set_right(4);
				root.fragment_navigation.set_right_action(4);
			}
			
			if(root.fragment_footer != null) {
				//フッター関係を再表示
				root.fragment_footer.reset_state();
				root.show_footer(false);
			}
			
			// GA 送信
			root.send_ga_screen(getActivity().getString(R.string.ga_reserve));
		}
	}
	public void onDestroy() 
    {
		// Clears the dynamically added children so the views and their bitmaps are not kept by
		// this fragment after destruction.
		if(root_view != null) {
			root_view.removeAllViews();
			root_view = null;
		}
		super.onDestroy();
    }
	
	
	private void do_layout() 
	{	
		FrameLayout layout;
		ScrollView sv = (ScrollView)root_view.findViewById(R.id.scrollView1);
		layout = (FrameLayout) sv.findViewById(R.id.reserve_frame);
		
		/* bg */ 
		Bitmap image;
		image = BitmapFactory.decodeResource(resource, R.drawable.reserve_add_event_pic);
		
		// Bitmaps are scaled only when IMAGE_SCALE differs from 1; for example, a 100x50 image
		// with IMAGE_SCALE 2 is requested at 200x100.
		if(root.getIMAGE_SCALE() != 1) {
			image = CommonMethod.img_resize(image, image.getWidth() * root.getIMAGE_SCALE(), image.getHeight() * root.getIMAGE_SCALE());
		}
		
		// Factor applied to every hard-coded margin and height below. For example, WINDOW_SCALE
		// 0.5 with IMAGE_SCALE 2 gives 1, so a margin of 400 stays 400 pixels.
		float scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
		
		ImageView iv = new ImageView(getActivity());
		iv.setImageBitmap(image);
		FrameLayout.LayoutParams p = 
				new FrameLayout.LayoutParams(image.getWidth(), image.getHeight());// 幅・高さ
		p.gravity = Gravity.TOP;
		
		iv.setLayoutParams(p);
		layout.addView(iv);
		
		//　add_event_pic
		image = BitmapFactory.decodeResource(resource, R.drawable.reserve_event_add);
		
		if(root.getIMAGE_SCALE() != 1) {
			image = CommonMethod.img_resize(image, image.getWidth() * root.getIMAGE_SCALE(), image.getHeight() * root.getIMAGE_SCALE());
		}
		
		scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
		
		ImageView iv1 = new ImageView(getActivity());
		iv1.setImageBitmap(image);
		FrameLayout.LayoutParams p1 = 
				new FrameLayout.LayoutParams(image.getWidth(), image.getHeight());// 幅・高さ
		p1.gravity = Gravity.TOP;
		
		p1.topMargin = (int)(400 * scale);  
		
		iv1.setLayoutParams(p1);
		layout.addView(iv1);
		
		// 予約時タイトル入力
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
			title_txt = new EditText(getActivity());
			title_txt.setBackgroundDrawable(null);
		} else {
			title_txt = new EditText(getActivity());
			title_txt.setBackground(null);
		}
		title_txt.setInputType(InputType.TYPE_CLASS_TEXT);
		title_txt.setTextColor(Color.BLACK);
		title_txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL );
		
		// ヒント文章　＊入力欄を押すと消える（HintText）
		String hint = resource.getString(R.string.reserve_edit_title);
		title_txt.setHint(hint);
		
		// 予約情報があれば表示
		if(reserve != null && !reserve.getReserve_Comment().equals("") && !reserve.getReserve_Comment().equals(" ")) {
			title_txt.setText(reserve.getReserve_Comment());
		}
		
		FrameLayout.LayoutParams p2 = 
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(86 * scale));// 幅・高さ
		p2.gravity = Gravity.TOP;
		
		p2.topMargin = (int)(456.0 * scale);
		p2.leftMargin = (int)(0.0 * scale);
		
		title_txt.setLayoutParams(p2);
		layout.addView(title_txt);
		
		// 予約開始時刻
		reserve_start = new TextView(getActivity());
		reserve_start.setTextSize(16 * root.getIMAGE_SCALE());
		reserve_start.setTextColor(Color.BLACK);
		reserve_start.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL );
		FrameLayout.LayoutParams p3 = 
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(86 * scale));// 幅・高さ
		p3.gravity = Gravity.TOP;
		p3.topMargin = (int)(630.0 * scale);
		p3.rightMargin = (int)(20.0 * scale);
		reserve_start.setLayoutParams(p3);
		
		layout.addView(reserve_start);
		set_reserve_start();
		
		// 予約時刻　開始時間　入力ボタン
		Button btn = new Button(getActivity());
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
			btn.setBackgroundDrawable(null);
		} else {
			btn.setBackground(null);
		}
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker always opens at 00:00 in 24-hour mode, whatever time is currently
				// shown.
				TimePickerDialog tpd = new TimePickerDialog(
						getActivity(),
		                new TimePickerDialog.OnTimeSetListener() {
							// 時刻を設定したときのコールバックを登録
							
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,int minute) {
								// Zero-pads the parts, so hour 9 and minute 5 give reserve_date +
								// " 09:05:00", which is parsed and then shown without seconds.
								String hour_text = String.format("%1$02d", hourOfDay);
								String minute_text = String.format("%1$02d", minute);
								String date = reserve_date + " " + hour_text + ":" + minute_text + ":00";
								update_start = CommonMethod.create_date(date, "yyyy/MM/dd HH:mm:ss");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
								date = sdf.format(update_start);
								reserve_start.setText(date);
							}
		                },
		                0,
		                0,
		                true);
				
		        tpd.show();
			}
		});
		FrameLayout.LayoutParams p4 = 
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(86 * scale));// 幅・高さ
		p4.gravity = Gravity.TOP;
		p4.topMargin = (int)(620.0 * scale);
		btn.setLayoutParams(p4);
		layout.addView(btn);
		
		// 予約終了時刻　入力ボタン
		reserve_end = new TextView(getActivity());
		reserve_end.setTextSize(16 * root.getIMAGE_SCALE());
		reserve_end.setTextColor(Color.BLACK);
		reserve_end.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL );
		FrameLayout.LayoutParams p5 = 
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(86 * scale));// 幅・高さ
		p5.gravity = Gravity.TOP;
		p5.topMargin = (int)(715.0 * scale);
		p5.rightMargin = (int)(20.0 * scale);
		reserve_end.setLayoutParams(p5);
		
		layout.addView(reserve_end);
		// For a new reservation, or an entry with no end, this leaves the row blank and update_end
		// null.
		set_reserve_end();
		
		// Second transparent button over the end row (margin 700 against the text's 715); it
		// writes update_end instead of update_start.
		btn = new Button(getActivity());
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
			btn.setBackgroundDrawable(null);
		} else {
			btn.setBackground(null);
		}
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog tpd = new TimePickerDialog(
						getActivity(),
		                new TimePickerDialog.OnTimeSetListener() {
							// 時刻を設定したときのコールバックを登録
							
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,int minute) {
								String hour_text = String.format("%1$02d", hourOfDay);
								String minute_text = String.format("%1$02d", minute);
								String date = reserve_date + " " + hour_text + ":" + minute_text + ":00";
								update_end = CommonMethod.create_date(date, "yyyy/MM/dd HH:mm:ss");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
								date = sdf.format(update_end);
								reserve_end.setText(date);
							}
		                },
		                0,
		                0,
		                true);
				
		        tpd.show();
			}
		});
		FrameLayout.LayoutParams p6 = 
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(86 * scale));// 幅・高さ
		p6.gravity = Gravity.TOP;
		p6.topMargin = (int)(700.0 * scale);
		btn.setLayoutParams(p6);
		layout.addView(btn);

		// イベント入力ボタン
		image = BitmapFactory.decodeResource(resource, R.drawable.reserve_event_add_cell); 
		
		if(root.getIMAGE_SCALE() != 1) {  
			image = CommonMethod.img_resize(image, image.getWidth() * root.getIMAGE_SCALE(), image.getHeight() * root.getIMAGE_SCALE());
		}
		
		ImageButton ib = new ImageButton(getActivity()); 
		ib.setImageBitmap(image);
		
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
			ib.setBackgroundDrawable(null);
		} else {
			ib.setBackground(null);
		}
		
		
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Validation runs in order: title first, then start time. A failure at either step
				// logs, resets isAdd and sends nothing.
				if(!isAdd) {
					isAdd = true;
					Bundle b = new Bundle();
					b.putInt("RESERVE_ID", reserve_id);	// 予約ID
					
					// getText returns only typed text, so a field showing just the hint counts as
					// empty.
					SpannableStringBuilder sb = (SpannableStringBuilder) title_txt.getText();
					String str = sb.toString();
					if(str.isEmpty() || str.length() == 0) {
						Log.d(TAG, "content empty");
						isAdd = false;
					} else {
						
						b.putString("RESERVE_CONTENT", str);	// 入力内容
						
						if(update_start == null) {
							Log.d(TAG, "start empty");
							isAdd = false;
						} else {
							b.putString("RESERVE_DATE", reserve_date);	// 予約対象日
														
							// Only the time of day is sent; the day travels separately in
							// RESERVE_DATE.
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
							String date = sdf.format(update_start);
							b.putString("RESERVE_START", date);	// 予約開始時刻
							
							// The end time is optional and is sent only after a picker or an
							// existing entry has set it.
							if(update_end != null) {
								SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
								date = sdf1.format(update_end);
								b.putString("RESERVE_END", date);	// 予約終了時刻
							}								
							
							listener.send_event(TAG, "reserve_add", b); // 予約登録
						}
					}
					
				}
			}
		});
		p = new FrameLayout.LayoutParams(image.getWidth(), image.getHeight());// 幅・高さ
		p.gravity = Gravity.TOP;
		p.topMargin = (int)(842.0 * scale);
		p.rightMargin = (int)(20.0 * scale);
		ib.setLayoutParams(p);
		
		layout.addView(ib);
		
		// イベント削除ボタン
		if(reserve_id != -1 && (reserve == null || !reserve.getReserve_Comment().equals(" "))) {
		
			image = BitmapFactory.decodeResource(resource, R.drawable.reserve_event_remove);
			
			if(root.getIMAGE_SCALE() != 1) {
				image = CommonMethod.img_resize(image, image.getWidth() * root.getIMAGE_SCALE(), image.getHeight() * root.getIMAGE_SCALE());
			}
			
			ib = new ImageButton(getActivity());
			ib.setImageBitmap(image);
			
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
				ib.setBackgroundDrawable(null);
			} else {
				ib.setBackground(null);
			}
			
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Removal reuses the "reserve_add" event with empty content and start. It has
					// no isAdd guard, so each tap sends again.
					Bundle b = new Bundle();
					b.putInt("RESERVE_ID", reserve_id);	// 予約ID
					
					b.putString("RESERVE_CONTENT", "");	// 入力内容
					b.putString("RESERVE_DATE", reserve_date);	// 予約対象日																
					b.putString("RESERVE_START", "");	// 予約開始時刻
						
					listener.send_event(TAG, "reserve_add", b); // 予約登録（削除）
				}
			});
			
			// Puts the remove button directly under the add button, overlapping by a few pixels.
			// For example, with both scales 1 and an add image 100 high, its top margin is 842 +
			// 100 - 2 = 940.
			int space = (int)(2 * root.getIMAGE_SCALE());
			
			p1 = new FrameLayout.LayoutParams(image.getWidth(), image.getHeight());// 幅・高さ
			p1.gravity = Gravity.TOP;
			p1.topMargin = (int)(842.0 * scale + image.getHeight() - space);
			// The bottom margin on the last button leaves space at the end of the scroll area.
			p1.bottomMargin = (int)(50 * scale);
			ib.setLayoutParams(p1);
			
			layout.addView(ib);
		} else {
			// With no remove button, the add button's params are replaced to carry the bottom
			// margin; image here is still the add-button bitmap.
			FrameLayout.LayoutParams p8 = 
					new FrameLayout.LayoutParams(image.getWidth(), image.getHeight());// 幅・高さ
			p8.gravity = Gravity.TOP;
			p8.topMargin = (int)(842.0 * scale);
			p8.bottomMargin = (int)(50 * scale);
			ib.setLayoutParams(p8);
		}
				
	}
	
	private void set_reserve_start() {
		// An existing entry's start is formatted to minutes, then parsed back with ":00", so
		// update_start drops any seconds the stored value had.
		if(reserve_id != -1) {
			if(reserve != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				String date = sdf.format(reserve.getReserve_Date_Start());
				reserve_start.setText(date);
				update_start = CommonMethod.create_date(date + ":00", "yyyy/MM/dd HH:mm:ss");
				return;
			}
		}
		
		Log.d(TAG, "set_reserve_Start");
		// Default start is midnight of reserve_date, so a new reservation always has a start value
		// to send unless parsing fails.
		String date = reserve_date + " 00:00:00"; // 仮時刻作成
		update_start = CommonMethod.create_date(date, "yyyy/MM/dd HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		date = sdf.format(update_start); // フォーマット調整 
		reserve_start.setText(date);
		
	}
	private void set_reserve_end() {
		if(reserve_id != -1) {
			// An existing entry is used only when it actually has an end date; otherwise the row
			// is cleared.
			if(reserve != null && reserve.getReserve_Date_End() != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				String date = sdf.format(reserve.getReserve_Date_End());
				reserve_end.setText(date);
				update_end = CommonMethod.create_date(date + ":00", "yyyy/MM/dd HH:mm:ss");
				return;
			}
		}
		
		reserve_end.setText("");
	}
	
}
