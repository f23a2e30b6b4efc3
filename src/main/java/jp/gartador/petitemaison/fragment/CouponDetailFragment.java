/*
 * Shows one coupon's detail screen, looked up by the COUPON_ID argument in the app-wide coupon
 * list. onCreate resolves the coupon and its validity dates. onCreateView inflates the base layout
 * and starts a thread that waits 400 ms and then, on the main thread, builds either a scratch card
 * for an unscratched promotion or the detail card with its use and reservation buttons. The inner
 * CouponDetail view renders the card, decides whether the coupon is usable, and runs a
 * Timer-driven countdown; the card is stamped as used when time runs out or when coupon_update
 * reports a successful use. Unread, use, retry and scratch actions leave the fragment as events
 * through the listener, and mTimer is state shared by the countdown, coupon_update and the
 * lifecycle callbacks.
 */
package jp.gartador.petitemaison.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.data.CouponDataList;

/**
 * Implements Runnable so onCreateView can hand the fragment itself to a background thread for the
 * delayed layout in run().
 */
public class CouponDetailFragment extends AbstractCommonFragment implements Runnable{
	
	RootActivityImpl root;
	
	Resources resource;
	RelativeLayout root_view;
	/**
	 * Counts failed COUPON_USE requests in coupon_update; it goes back to 0 only when the error
	 * dialog is shown, not on success.
	 */
	int error_count = 0;
	/**
	 * Stays null when COUPON_ID is -1 or no list entry matches, and run() then builds no card.
	 */
	CouponDataList.CouponData coupon;
	/**
	 * Created in do_layout; use_listener and coupon_update dereference it, so both depend on the
	 * detail card having been built.
	 */
	CouponDetail detail;
	
	/**
	 * Non-null exactly while the countdown runs: set in CouponDetail.start(), and set back to null
	 * by stop(), onDestroyView and onDestroy.
	 */
	Timer mTimer = null;
	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that constructs
	 * the fragment; each countdown tick is posted through it so the text update does not run on
	 * the Timer thread.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Validity window of the coupon; end_date null means no expiry, and both stay null when no
	 * coupon is found.
	 */
	private Date start_date;
	private Date end_date;
	
	long start_time = 0;
	int coupon_id = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.TAG = "CouponDetailFragment";
		root = (RootActivityImpl)getActivity();
		resource = getActivity().getResources();
		
		
		// The spinner stays visible until the delayed layout in run() hides it.
		root.show_spinner(true);
		
		Bundle bundle = getArguments();
		// getInt returns 0 when the key is missing; only -1 skips the lookup below.
		coupon_id = bundle.getInt("COUPON_ID");
		
		//このクーポンが未読の場合は開封済みに変更のリクエストを送信
		if(RootActivityImpl.user_data.check_unread_coupon(coupon_id)){
			// The incoming arguments bundle, which carries COUPON_ID, is forwarded as the event
			// payload.
			listener.send_event(TAG, "update_unread_coupon", bundle);
		}
		
		
		
		if(coupon_id != -1){
			// Linear search where the first match wins, so a duplicated id resolves to its
			// earliest entry.
			for(CouponDataList.CouponData _coupon : RootActivityImpl.coupon_list.getCoupon_Data_List()){
				if(_coupon.getCoupon_Id() == coupon_id){
					coupon = _coupon;
					break;
				}
			}
			
		}
		
		
		if(coupon != null) {
			
			// Birthday and stamp coupons carry their own dates; every other type takes the dates
			// of its shared base definition.
			if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_BIRTH || coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_STAMP){
				Log.v(TAG, "COUPON_ STAMP");
				start_date = coupon.getCoupon_Start_Date();
				end_date = coupon.getCoupon_End_Date();
				// Equal start and end dates mean no expiry, signalled by end_date = null, which
				// the card shows as unlimited and treats as usable once started.
				if(start_date.compareTo(end_date) == 0) {
					end_date = null;
				}
				
			}else {
				
				start_date = coupon.getCoupon_Base().getCoupon_Start_Date();
				end_date = coupon.getCoupon_Base().getCoupon_End_Date();
			}
		}
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		//まずはベースとなるレイアウトを生成
		root_view =
				(RelativeLayout)getActivity().getLayoutInflater().inflate(
						R.layout.fragment_coupon_detail, null);
		
		// do_scratch later removes this background and uses a plain colour.
		root_view.setBackgroundResource(R.drawable.base_wood_bg);
		
		//遅延時間をおいてレイアウトを行う
		Thread thread = new Thread(this);
		// run() sleeps on this thread and posts the real layout to the main looper, so
		// onCreateView returns the still-empty base layout at once.
		thread.start();
		
		return root_view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reconfigures the shared navigation bar and footer whenever the screen returns to the
		// foreground; each part is skipped when the activity has not created it.
		if(root != null) {
			root.move_end();
			if(root.fragment_navigation != null){
				root.fragment_navigation.set_left(1);
				root.fragment_navigation.set_left_action(1);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}
			if(root.fragment_footer != null) {
				root.fragment_footer.root.fragment_footer.set_selected(1);
				
				root.show_footer(true);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// The countdown belongs to the card in this view: it stops with the view, and the card
		// built when the view comes back from the back stack starts its own.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		
		if(root_view != null) {
			root_view.removeAllViews();
			// Clearing root_view makes a layout posted by run() return early if it arrives after
			// destruction.
			root_view = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void run() {
		try {
			// An interrupted sleep is caught below and only printed, so in that case the layout is
			// never posted and the spinner stays on.
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					// The post can land after the fragment is detached or destroyed; a null
					// activity or a root_view cleared by onDestroy drops the layout.
					if(getActivity() == null || root_view == null) return;
					
					// An unscratched promotion coupon first shows the scratch card; all other
					// coupons, and promotions already scratched, go straight to the detail card.
					// A coupon no longer in the list (e.g. it ended while being scratched) shows
					// no card.
					if(coupon != null && coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_PROMOTION &&
							!coupon.getCoupon_Scratch()) {
						do_scratch();
					}else if(coupon != null) {
						do_layout();
					}
					//ローディングの終了
					root.show_spinner(false);
					
					// The spinner is hidden and this screen view is sent even when no coupon
					// matched and no card was built.
					root.send_ga_screen(
							getActivity().getString(R.string.ga_coupon_detail));
					
					
				}
			});
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Shared by the use buttons of both button layouts in do_layout. coupon_enabled is read at
	 * click time, so a countdown that has expired or been stopped since the layout turns the click
	 * into the invalid-coupon dialog.
	 */
	private View.OnClickListener use_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(detail.coupon_enabled) {
				String title = resource.getString(R.string.dialog_confirm_title);
				String mes= resource.getString(R.string.dialog_coupon_use);
				String button_yes = resource.getString(R.string.dialog_button_yes);
				String button_no = resource.getString(R.string.dialog_button_no);
				AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(mes)
					.setPositiveButton(button_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							
							root.send_ga_action(
									getActivity().getString(R.string.ga_coupon_detail),
									getActivity().getString(R.string.ga_coupon_use_act),
									getActivity().getString(R.string.ga_coupon_use));
							
							
							Bundle bundle = new Bundle();
							bundle.putInt("COUPON_ID", coupon_id);
							// The server result arrives through coupon_update, which stamps the
							// card or resends this same event.
							listener.send_event(TAG, "COUPON_USE", bundle);
						}
					})
					.setNegativeButton(button_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					})
					.show();
				// Applied after show(), it still stops the back key from dismissing the dialog, so
				// one of the buttons must be pressed.
				alert.setCancelable(false);
			}else {
				String title = resource.getString(R.string.dialog_confirm_title);
				String mes= resource.getString(R.string.dialog_coupon_invalid);
				String button_close = resource.getString(R.string.dialog_button_close);
				AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(mes)
					.setPositiveButton(button_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					})
					.show();
				alert.setCancelable(false);
			}
		}
	};
	
	
	/**
	 * Receives the outcome of a COUPON_USE request. On success, a running countdown is stopped
	 * with isUsed true, which stamps the card; with no countdown the stamp is pushed directly. On
	 * failure the request is resent: error_count goes 0→1 up to 4→5 over five resends, and the
	 * next failure shows the error dialog and resets the count to 0.
	 */
	public void coupon_update(boolean isSuccess){
		if(isSuccess){
			if(mTimer != null){
				detail.stop(true);
			}else {
				detail.push_stamp();
			}
		}else {
			if(error_count < 5){
				error_count++;
				
				Bundle bundle = new Bundle();
				bundle.putInt("COUPON_ID", coupon_id);
				listener.send_event(TAG, "COUPON_USE", bundle);
			}else {
				String title = resource.getString(R.string.dialog_error_title);
				String mes= resource.getString(R.string.dialog_coupon_use_error);
				error_count = 0;
				show(title, mes);
			}
		}
	}
	
	
	/**
	 * Single-button dialog whose close button only dismisses it; shared by the retry path of
	 * coupon_update.
	 */
	public void show(String title, String message){
		String button = resource.getString(R.string.dialog_button_close);
		AlertDialog alert = new AlertDialog.Builder(this.getActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(button,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.show();
		alert.setCancelable(false);
	}
	
	/**
	 * Vertical card whose background colour depends on the coupon type. Build it with
	 * create_coupon_detail, add it to the screen, then call start(). require_frame is kept so
	 * push_stamp can place the used mark over it, and count_time exists only when a countdown row
	 * was built.
	 */
	private class CouponDetail extends LinearLayout{
		LinearLayout require_frame;
		/**
		 * Read by use_listener. create_coupon_detail sets it true only for a started coupon with
		 * no expiry, or for one inside its period with time left; stop() sets it back to false
		 * when the coupon expires or is used.
		 */
		boolean coupon_enabled = false;
		
		TextView count_label = null;
		TextView count_day = null;
		TextView count_unit = null;
		TextView count_time = null;
		
		
		public CouponDetail(Context context) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);
		}
		
		public LinearLayout create_coupon_detail() {
			
			
			// pos_scale combines window and image scale for margins and paddings, while font sizes
			// below scale by image scale only.
			float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
			
			
			LinearLayout header = new LinearLayout(getActivity());
			header.setOrientation(LinearLayout.HORIZONTAL);
			int id = 0, color = 0;
			
			// Each of the four types gets its own header icon and colour; the colour paints the
			// whole card and the content text.
			if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_NORMAL) {
				id = R.drawable.coupon_detail_icon_normal;
				setBackgroundColor(Color.parseColor("#c61511"));
				color = Color.parseColor("#c61511");
				
			}else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_BIRTH) {
				id = R.drawable.coupon_detail_icon_present;
				setBackgroundColor(Color.parseColor("#ee396e"));
				color = Color.parseColor("#ee396e");
				
			}else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_PROMOTION) {
				id = R.drawable.coupon_detail_icon_scratch;
				setBackgroundColor(Color.parseColor("#daa727"));
				color = Color.parseColor("#daa727");
			}else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_STAMP) {
				id = R.drawable.coupon_detail_icon_complete;
				setBackgroundColor(Color.parseColor("#0077ce"));
				color = Color.parseColor("#0077ce");
			}
			
			
			Bitmap bmp = BitmapFactory.decodeResource(resource, id);
			// Bitmaps are resized only when the image scale differs from 1; every image in this
			// file follows the same pattern.
			if(root.getIMAGE_SCALE() != 1.0f) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight()*root.getIMAGE_SCALE());
				
			}
			
			ImageView icon = new ImageView(getActivity());
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			icon.setImageBitmap(bmp);
			
			
			header.addView(icon);
			
			
			// For example, IMAGE_SCALE 1.5 gives (int)24.0 = 24. text_size is reused later for the
			// countdown label and time.
			int text_size = (int)(16*root.getIMAGE_SCALE());
			
			TextView text = new TextView(getActivity());
			text.setTypeface(null,Typeface.BOLD);
			text.setTextColor(Color.WHITE);
			text.setTextSize(text_size);
			text.setText(coupon.getCoupon_Base().getCoupon_Title());
			text.setPadding((int)(20*pos_scale), 0, (int)(0*pos_scale), 0);
			
			header.addView(text);
			
			
			header.setPadding((int)(20*pos_scale), (int)(35*pos_scale), (int)(20*pos_scale), 0);
			
			this.addView(header);
			
			
			TextView content_text = new TextView(getActivity());
			content_text.setTextColor(color);
			content_text.setBackgroundResource(R.drawable.frame_border_no_shadow);
			content_text.setTextSize(14*root.getIMAGE_SCALE());
			content_text.setText(coupon.getCoupon_Base().getCoupon_Content());
			
			
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			ll.topMargin = (int)(30*pos_scale);
			ll.leftMargin = (int)(16*pos_scale);
			ll.rightMargin = (int)(16*pos_scale);
			
			// Raw pixel padding that does not scale with the screen.
			content_text.setPadding(20, 20, 20, 20);
			
			content_text.setLayoutParams(ll);
			
			
			this.addView(content_text);
			
			
			// Framed block of three label/value rows (requirement, attention and term) separated
			// by dotted-line images.
			require_frame = new LinearLayout(getActivity());
			require_frame.setOrientation(LinearLayout.VERTICAL);
			require_frame.setBackgroundResource(R.drawable.frame_border_no_shadow);
			
			
			LinearLayout require = new LinearLayout(getActivity());
			require.setOrientation(LinearLayout.HORIZONTAL);
			
			
			String require_txt = resource.getString(R.string.coupon_require_spatial);
			
			TextView target_label = new TextView(getActivity());
			target_label.setTextColor(Color.parseColor("#5d5d5d"));
			target_label.setTextSize(10*root.getIMAGE_SCALE());
			target_label.setText(require_txt);
			target_label.setPadding(0, 0, (int)(35*pos_scale), 0);
			
			require.addView(target_label);
			
			TextView target_text = new TextView(getActivity());
			target_text.setTextColor(Color.parseColor("#939393"));
			target_text.setTextSize(11*root.getIMAGE_SCALE());
			target_text.setText(coupon.getCoupon_Base().getCoupon_Requirement());
			
			
			ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
			ll.bottomMargin = (int)(10*pos_scale);
			require.setLayoutParams(ll);
			
			
			require.addView(target_text);
			
			ll = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.leftMargin = (int)(15*pos_scale);
			ll.bottomMargin = (int)(10*pos_scale);
			
			require.setLayoutParams(ll);
			
			
			require_frame.addView(require);
			
			
			bmp = BitmapFactory.decodeResource(resource, R.drawable.common_dot_line);
			
			
			if(root.getIMAGE_SCALE() != 1.0f) {
				// The dotted line is stretched only horizontally; its height stays as decoded.
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight());
				
			}
			
			ImageView line = new ImageView(getActivity());
			line.setImageBitmap(bmp);
			
			require_frame.addView(line);
			
			LinearLayout require1 = new LinearLayout(getActivity());
			require1.setOrientation(LinearLayout.HORIZONTAL);
			
			require_txt = resource.getString(R.string.coupon_require_use);
			
			TextView condition_label = new TextView(getActivity());
			condition_label.setText(require_txt);
			condition_label.setTextSize(10*root.getIMAGE_SCALE());
			condition_label.setTextColor(Color.parseColor("#5d5d5d"));
			condition_label.setPadding(0, 0, (int)(35*pos_scale), 0);
			
			require1.addView(condition_label);
			
			TextView condition_text = new TextView(getActivity());
			condition_text.setTextColor(Color.parseColor("#939393"));
			condition_text.setTextSize(11*root.getIMAGE_SCALE());
			condition_text.setText(coupon.getCoupon_Base().getCoupon_Attention());
			
			
			require1.addView(condition_text);
			
			ll = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.topMargin = (int)(10*pos_scale);
			ll.leftMargin = (int)(15*pos_scale);
			ll.bottomMargin = (int)(10*pos_scale);
			
			
			require1.setLayoutParams(ll);
			
			
			require_frame.addView(require1);
			
			
			bmp = BitmapFactory.decodeResource(resource, R.drawable.common_dot_line);
			
			if(root.getIMAGE_SCALE() != 1.0f) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight());
				
			}
			
			ImageView line1 = new ImageView(getActivity());
			line1.setImageBitmap(bmp);
			
			require_frame.addView(line1);
			
			LinearLayout require2 = new LinearLayout(getActivity());
			require2.setOrientation(LinearLayout.HORIZONTAL);
			
			require_txt = resource.getString(R.string.coupon_require_term);
			
			TextView term_label = new TextView(getActivity());
			term_label.setTextSize(10*root.getIMAGE_SCALE());
			term_label.setText(require_txt);
			term_label.setTextColor(Color.parseColor("#5d5d5d"));
			term_label.setPadding(0, 0, (int)(35*pos_scale), 0);
			
			require2.addView(term_label);
			
			TextView term_text = new TextView(getActivity());
			term_text.setTextSize(11*root.getIMAGE_SCALE());
			term_text.setTextColor(Color.parseColor("#939393"));
			// With no expiry the row shows the unlimited text; otherwise the end date is formatted
			// as "～ " followed by year, month and day, each followed by its unit string from
			// resources.
			if(end_date == null){
				require_txt = resource.getString(R.string.coupon_limit_without);
				term_text.setText(require_txt);
				
			}else {
				String year_unit = resource.getString(R.string.date_year);
				String month_unit = resource.getString(R.string.date_month);
				String day_unit = resource.getString(R.string.date_day);
				SimpleDateFormat sdf = new SimpleDateFormat("～ yyyy"+year_unit+
						"MM"+month_unit+"dd"+day_unit);
				term_text.setText(sdf.format(end_date));
				
			}
			
			require2.addView(term_text);
			
			ll = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.topMargin = (int)(10*pos_scale);
			ll.leftMargin = (int)(15*pos_scale);
			
			require2.setLayoutParams(ll);
			
			
			require_frame.addView(require2);
			
			ll = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.topMargin = (int)(15*pos_scale);
			ll.leftMargin = (int)(16*pos_scale);
			ll.rightMargin = (int)(16*pos_scale);
			ll.bottomMargin = (int)(20*pos_scale);
			
			require_frame.setPadding(20, 20, 20, 20);
			
			require_frame.setLayoutParams(ll);
			
			
			this.addView(require_frame);
			
			
			LinearLayout term_frame = new LinearLayout(getActivity());
			term_frame.setOrientation(LinearLayout.HORIZONTAL);
			term_frame.setBackgroundColor(Color.BLACK);
			
			
			// past is the number of milliseconds since start_date. A negative value means the
			// period has not begun, so the coupon stays disabled and shows the "before" label.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			float past = (calendar.getTimeInMillis() - start_date.getTime());
			
			
			count_label = new TextView(getActivity());
			count_label.setGravity(Gravity.CENTER);
			count_label.setTextColor(Color.WHITE);
			
			if(past < 0){
				// クーポン使用開始前
				require_txt = resource.getString(R.string.coupon_limit_before);
				text_size = (int)(20*root.getIMAGE_SCALE());
				count_label.setText(require_txt);
				
				
			}else {
				if(end_date == null){
					//期限なし
					require_txt = resource.getString(R.string.coupon_limit_without);
					// Open-ended coupons are usable as soon as they have started and get no
					// countdown row.
					coupon_enabled = true;
					text_size = (int)(17*root.getIMAGE_SCALE());
					count_label.setText(require_txt);
					
					
				}else{
					//期限あり
					require_txt = resource.getString(R.string.coupon_limit_between);
					
					// For a coupon with an end date, usability is decided further down from the
					// remaining time.
					text_size = (int)(12*root.getIMAGE_SCALE());
					count_label.setText(require_txt);
					
					
					
				}
			}
			
			count_label.setTextSize(text_size);
			
			ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					(float)3.0);
			
			ll.gravity = Gravity.CENTER;
			count_label.setLayoutParams(ll);
			term_frame.addView(count_label);
			
			// 使用期間中で期限ありの場合は残り時間を表示
			if(!(past < 0) && end_date != null) {
				Log.v(TAG, "now " + new Date().toLocaleString() + " end " + end_date.toLocaleString());
				
				long time = end_date.getTime();
				// Worked example: tmp = 90,061,000 ms gives day 1, hour (int)25.02 % 24 = 1,
				// minute 1501 % 60 = 1 and second 90061 % 60 = 1, shown as "1" + day unit +
				// "01:01:01". Division truncates, so with under 24 hours left day is 0 and only
				// hh:mm:ss appears.
				double tmp = time - (new Date()).getTime();
				int day = (int)(tmp/ (86400000.0) );
				
				int hour = (int)( tmp/(3600000.0) )%24;
				int minute = (int)(tmp/(60000.0) )%60;
				int second = (int)((long)(tmp/(1000.0) )%60);
				
				String h = String.format("%1$02d", hour);
				String m = String.format("%1$02d", minute);
				String s = String.format("%1$02d", second);
				
				
				
				// Fonts shrink as the day count grows so the longer string fits. The label size is
				// applied now and text_size is kept for count_time; the bands are over 100 days,
				// 10–100, 1–9 and under one day.
				if(day > 100){
					text_size = (int)(12*root.getIMAGE_SCALE());
					count_label.setTextSize(text_size);
					text_size = (int)(21*root.getIMAGE_SCALE());
				}else if(day >= 10) {
					text_size = (int)(13*root.getIMAGE_SCALE());
					count_label.setTextSize(text_size);
					text_size = (int)(27*root.getIMAGE_SCALE());
					
				}else if(day >= 1) {
					text_size = (int)(13*root.getIMAGE_SCALE());
					count_label.setTextSize(text_size);
					text_size = (int)(29*root.getIMAGE_SCALE());
				}else{
					text_size = (int)(14*root.getIMAGE_SCALE());
					count_label.setTextSize(text_size);
					text_size = (int)(29*root.getIMAGE_SCALE());
				}
				
				LinearLayout count_frame = new LinearLayout(getActivity());
				
				if(day>0){
					String day_unit = resource.getString(R.string.date_day);
					require_txt = String.valueOf(day)+ day_unit + h + ":" + m + ":" + s ;
				}else {
					require_txt = h + ":" + m + ":" + s ;
				}

				count_time = new TextView(getActivity());
				count_time.setGravity(Gravity.CENTER);
				count_time.setTextSize(text_size);
				count_time.setTypeface(null,Typeface.BOLD);
				count_time.setTextColor(Color.WHITE);
				
				// When end_date has already passed, the row shows zeros and coupon_enabled stays
				// false.
				if(tmp < 0) {
					count_time.setText("00:00:00");
				}else {
					coupon_enabled = true;
					count_time.setText(require_txt);
				}
				
				ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT,
								(float)2.0);
				
				ll.gravity = Gravity.CENTER;
				count_time.setLayoutParams(ll);
				
				term_frame.addView(count_time);
			}
			
			
			ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.CENTER_HORIZONTAL;
			
			term_frame.setPadding(10, 10, 10, 10);
			term_frame.setLayoutParams(ll);
			this.addView(term_frame);
			
			
			// Returns the card itself, so the caller adds this CouponDetail view directly.
			return this;
		}
		
		
		/**
		 * The guard makes a second call, or a call on a card without a countdown row, do nothing.
		 * The timer fires every 100 ms after a 100 ms delay, and each tick recomputes the
		 * remaining time from the clock instead of counting down, so late ticks cause no drift.
		 */
		public void start() {
			if(mTimer == null && count_time != null ){
				
				// A non-daemon Timer thread, so it must be stopped through stop() or onDestroyView.
				mTimer = new Timer(false);
				
				
				start_time = System.nanoTime();
				
				// end_date is non-null here because count_time is only created when an end date
				// exists.
				long time = end_date.getTime();
				mTimer.schedule( new TimerTask() {
					
					@Override
				    public void run() {
				        // handlerを通じてUI Threadへ処理をキューイング
				        mHandler.post( new Runnable() {
				            public void run() {
				            	double tmp = time - (new Date()).getTime();
				        		int day = (int)(tmp/ (86400000.0) );
				        		int hour = (int)( tmp/(3600000.0) )%24;
								int minute = (int)(tmp/(60000.0) )%60;
								int second = (int)((long)(tmp/(1000.0) )%60);
								String h = String.format("%1$02d", hour);
								String m = String.format("%1$02d", minute);
								String s = String.format("%1$02d", second);
								
								String date;
				        		if(day > 0){
									String day_unit = resource.getString(R.string.date_day);
									date = String.valueOf(day) + day_unit + h + ":" + m + ":" + s ;
								}else {
									date = h + ":" + m + ":" + s ;
								}
								
				        		count_time.setText(date);
				        		
				        		
				        		// Casting a double above Integer.MAX_VALUE (about 24.8 days in ms)
				        		// to int clamps it to Integer.MAX_VALUE, so long remainders stay
				        		// positive. A coupon that had already expired when the card was
				        		// built is stopped and stamped on the first tick.
				        		int remain_ms = (int)Math.ceil(tmp);
				        		if(remain_ms <= 0){
				        			// stop does nothing once mTimer is null, so ticks already
				        			// queued when the timer is cancelled cannot stamp the card
				        			// twice.
				        			stop(false);
				        		}
				        	}
						});
					}
				}, 100, 100); 
			}
		} 
		
		/**
		 * Acts only while the timer is running. isUsed true always stamps; with isUsed false the
		 * card is stamped only when no time remains. In both stamping cases coupon_enabled drops
		 * to false, so later clicks show the invalid dialog.
		 */
		public void stop(boolean isUsed){
			if(mTimer != null){
				mTimer.cancel();
				mTimer = null;
				
				long time = end_date.getTime();
				double tmp = time - (new Date()).getTime();
        		
				int remain_ms = (int)Math.ceil(tmp);
				// For example, stop(true) with two hours left still stamps the card, while
				// stop(false) with two hours left only cancels the timer.
				if(remain_ms <= 0 || isUsed){
					coupon_enabled = false;
					push_stamp();
					
				}
			}
		}
		
		
		/**
		 * Adds the used mark to coupon_detail_frame, which also holds the card, and plays the
		 * stamp animation. The event "coupon_stamp_end" is sent when the animation ends.
		 */
		private void push_stamp() {
			
			FrameLayout layout = (FrameLayout)((ScrollView)root_view.findViewById(R.id.scrollView1))
											 	.findViewById(R.id.coupon_detail_frame);
			
			
			Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_used_mark);
			
			if(root.getIMAGE_SCALE() != 1.0f) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight()*root.getIMAGE_SCALE());
				
			}
			
			float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
			
			ImageView image = new ImageView(getActivity());
			image.setImageBitmap(bmp);
			
			
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, 
					FrameLayout.LayoutParams.WRAP_CONTENT);
			
			// Position comes from require_frame's measured width and top, so the card must already
			// be laid out. For example, a frame 600 px wide puts the mark 438 px from the left,
			// and the mark sits 50*pos_scale below the frame's top.
			fl.leftMargin = (int)(require_frame.getWidth()*0.73);
			fl.topMargin = (int)(require_frame.getTop() + (50*pos_scale) );
			image.setLayoutParams(fl);
			
			
			layout.addView(image);
			
			Animation animation
				= AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					send_event(TAG, "coupon_stamp_end");
				}
			});
			
			image.startAnimation(animation);
			
		}
		
		
		/**
		 * True only while the countdown timer runs; false for open-ended coupons and after stop().
		 */
		public boolean isValidate() {
			return mTimer != null;
		}
		
		
		
	}//CouponDetail
	
	
	
	
	/**
	 * Seal bitmap that the user rubs away: strokes are drawn in a fully transparent colour into a
	 * mutable copy of the seal, uncovering the image beneath it in the frame. Touching a spot that
	 * is already cleared reports "scratch_clear" with the coupon id.
	 */
	public class ScratchView extends View implements View.OnTouchListener {
		
		
		/**
		 * Holds the current stroke; it is reset on ACTION_DOWN and extended on move and up.
		 */
		private Path tmp_path;
		ArrayList<Path> draw_list;
		
		private Bitmap scratch_img = null;
		/**
		 * Draws into scratch_img; onSizeChanged replaces both of them together.
		 */
		private Canvas alpha_canvas;
		
		
		public ScratchView(Context context) {
			super(context);
			
			tmp_path = new Path();
			draw_list = new ArrayList<Path>();
			
			// マスク用画像作成
			scratch_img = BitmapFactory.decodeResource(resource,R.drawable.coupon_detail_scratch_seal);
			// This first copy is replaced by a mutable one in onSizeChanged, which runs at the
			// first layout, before anything is drawn.
			if(root.getIMAGE_SCALE() != 1.0f) {
				scratch_img = CommonMethod.img_resize(scratch_img, scratch_img.getWidth()*root.getIMAGE_SCALE(),scratch_img.getHeight()*root.getIMAGE_SCALE());
				
			}
			
			setOnTouchListener(this);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A Canvas can only draw into a mutable bitmap and throws IllegalStateException
				// otherwise; any failure here is caught and printed.
				options.inMutable = true;
				
				// Reloading on every size change restores an untouched seal and discards any
				// scratching done so far.
				scratch_img = null;
				scratch_img = 
						BitmapFactory.decodeResource(resource,R.drawable.coupon_detail_scratch_seal, options);
						
				if(root.getIMAGE_SCALE() != 1.0f) {
					scratch_img = CommonMethod.img_resize(scratch_img, scratch_img.getWidth()*root.getIMAGE_SCALE(),scratch_img.getHeight()*root.getIMAGE_SCALE());
					
				}
				
				alpha_canvas = null;
				alpha_canvas = new Canvas(scratch_img);
				
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			super.onSizeChanged(w, h, oldw, oldh);
		}
		
		
		@Override
		protected void onDraw(Canvas canvas) {
			try {
				
				// The bitmap is drawn at its own size from the top-left corner; do_scratch sizes
				// the view to the scaled seal.
				canvas.drawBitmap(scratch_img, 0, 0, null);
				
				super.onDraw(canvas);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean return_res = false;
			float x_pos = event.getX();
			float y_pos = event.getY();
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					
					// The colour under the finger decides what happens: a cleared pixel reports
					// the scratch as finished instead of starting a new stroke.
					int color = scratch_img.getPixel((int)x_pos, (int)y_pos);
					
					Log.d(TAG, "color:" + String.valueOf(color));
					
					// Color.TRANSPARENT is 0, so only a pixel with every channel at zero counts as
					// cleared.
					if(color == Color.TRANSPARENT){
						Bundle bundle = new Bundle();
						bundle.putInt("COUPON_ID", coupon.getCoupon_Id());
						listener.send_event(TAG, "scratch_clear", bundle);
						
						
						
						
					}else {
					
						// ユーザーが画面に触れた時
						tmp_path.reset();
						tmp_path.moveTo(x_pos, y_pos);
						
						
						drawPath(alpha_canvas, tmp_path);
						
						invalidate();
						
						// Only this branch claims the gesture; when ACTION_DOWN returns false, the
						// remaining move and up events of that touch are not delivered to this
						// listener.
						return_res = true;
						
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					// ユーザーが指を動かした時
					tmp_path.lineTo(x_pos, y_pos);
					// The whole path since ACTION_DOWN is redrawn each time; writing transparent
					// pixels again with SRC changes nothing, so the overlaps do no harm.
					drawPath(alpha_canvas, tmp_path);
					
					invalidate();
					break;
					
				case MotionEvent.ACTION_UP:
					
					
					tmp_path.lineTo(x_pos, y_pos);
					drawPath(alpha_canvas, tmp_path);
					
					// The stroke bounds, widened by 30 px on each side, are only logged.
					RectF bounds = new RectF();
					tmp_path.computeBounds(bounds, true);
					bounds.left -= 30;
					bounds.right += 30;
					bounds.top -= 30;
					bounds.bottom += 30;
					
					Log.i("BOUNDS", "l: "+bounds.left + " r: " + bounds.right +
									" t: " + bounds.top + " b: " + bounds.bottom );
					
					invalidate();
					break;
			}
			
			return return_res;
		
		}
		
		private void drawPath(Canvas canvas, Path path){
			Paint p = new Paint();
			p.setDither(true);        // 滑らかにする
			p.setAntiAlias(true);     // アンチエイリアス
			// SRC writes the paint colour as it is instead of blending, so the fully transparent
			// colour replaces the seal pixels and clears them; a blending mode would leave them
			// unchanged.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			p.setColor(Color.argb(0, 0, 0, 0));
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setStrokeJoin(Paint.Join.ROUND);
			
			// Width is in bitmap pixels and does not follow the image scale.
			p.setStrokeWidth(60);
			canvas.drawPath(path,p);
		}
		
	}//ScratchView
	
	
	/**
	 * The wood background is swapped for a plain colour, and the prize image is placed in
	 * coupon_detail_frame. The ScratchView is added after it, so it is drawn on top, and it is
	 * sized exactly to the scaled seal, which is decoded here only to read those dimensions.
	 * Exceptions are only printed, so a failure can leave a partial layout.
	 */
	private void do_scratch() {
		// setBackground exists from API 16 (JELLY_BEAN); older versions use the deprecated
		// setBackgroundDrawable. The same switch repeats below.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			root_view.setBackgroundDrawable(null);
		}else {
			root_view.setBackground(null);
		}
		
		root_view.setBackgroundColor(Color.parseColor("#C61511"));
		
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
		
		ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.coupon_detail_frame);
		
		
		
		try {
			Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_scratch_hit);
			if(root.getIMAGE_SCALE() != 1.0f) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight()*root.getIMAGE_SCALE());
				
			}
			
			ImageView image = new ImageView(getActivity());
			image.setImageBitmap(bmp);
			
			
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 
					FrameLayout.LayoutParams.MATCH_PARENT);
			
			fl.gravity = Gravity.CENTER_HORIZONTAL;
			fl.topMargin = (int)(120*pos_scale);
			image.setLayoutParams(fl);
			
			
			layout.addView(image);
			
			
			bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_scratch_seal);
			if(root.getIMAGE_SCALE() != 1.0f) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight()*root.getIMAGE_SCALE());
				
			}
			
			ScratchView draw = new ScratchView(getActivity());
			
			fl = new FrameLayout.LayoutParams(
					bmp.getWidth(), 
					bmp.getHeight());
			
			fl.gravity = Gravity.CENTER_HORIZONTAL;
			// The seal starts 105*pos_scale from the top and the prize image 120*pos_scale, so the
			// seal begins above the image and covers it.
			fl.topMargin = (int)(105*pos_scale);
			draw.setLayoutParams(fl);
			
			
			layout.addView(draw);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Stacks a tiled top strip, the CouponDetail card, a tiled bottom strip and the buttons in
	 * coupon_detail_frame. The app's reservation setting chooses between one large use button and
	 * a use/reserve pair. The countdown starts only at the end, once the card has been added.
	 */
	private void do_layout() {
		
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
		
		ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.coupon_detail_frame);
		
		LinearLayout linear = new LinearLayout(getActivity());
		linear.setOrientation(LinearLayout.VERTICAL);
		
		
		
		
		int id = 0;
		
		if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_NORMAL) {
			id = R.drawable.coupon_detail_upper_normal;
			
		}else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_BIRTH) {
			id = R.drawable.coupon_detail_upper_present;
			
		}else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_PROMOTION) {
			id = R.drawable.coupon_detail_upper_scratch;
			
		}else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_STAMP) {
			id = R.drawable.coupon_detail_upper_complete;
		}
		
		
		Bitmap bmp = BitmapFactory.decodeResource(resource, id);
		if(root.getIMAGE_SCALE() != 1.0f) {
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight()*root.getIMAGE_SCALE());
			
		}
		
		// The card leaves 16*IMAGE_SCALE on each side; for example, a 720 px device at scale 1.5
		// gives a 672 px card with a 24 px left margin.
		float base_width = root.getDEVICE_WIDTH() - ( 32 * root.getIMAGE_SCALE());
		
		int count = 0;
		BitmapDrawable tile = new BitmapDrawable(resource,bmp);
		tile.mutate();
		// Horizontal repeat lets the strip image fill base_width whatever the device width.
		tile.setTileModeX(Shader.TileMode.REPEAT);
		
		ImageView upper = new ImageView(getActivity());
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			upper.setBackgroundDrawable(tile);
		}else {
			upper.setBackground(tile);
		}
		
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
				(int)base_width,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		fl.topMargin = (int)(30 * pos_scale);
		// count is 0, so the second term adds nothing.
		fl.leftMargin = (int)( (16 * root.getIMAGE_SCALE())  + (bmp.getWidth() * count));
		upper.setLayoutParams(fl);
		
		
		linear.addView(upper);
		
		
		detail = new CouponDetail(getActivity());
		LinearLayout frame = detail.create_coupon_detail();
		linear.addView(frame);
		
		
		LinearLayout bottom_frame = new LinearLayout(getActivity());
		bottom_frame.setOrientation(LinearLayout.HORIZONTAL);
		//上部のフレームの幅にあわせる
		bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_bottom);
		if(root.getIMAGE_SCALE() != 1.0f) {
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight()*root.getIMAGE_SCALE());
			
		}
		
		tile = new BitmapDrawable(resource,bmp);
		tile.mutate();
		tile.setTileModeX(Shader.TileMode.REPEAT);
		
		ImageView bottom = new ImageView(getActivity());
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			bottom.setBackgroundDrawable(tile);
		}else {
			bottom.setBackground(tile);
		}
		
		
		
		fl = new FrameLayout.LayoutParams(
				(int)base_width,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		
		
		bottom.setLayoutParams(fl);
		
		
		bottom_frame.addView(bottom);
		linear.addView(bottom_frame);
		
		fl = new FrameLayout.LayoutParams(
				(int)base_width,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		
		// The stack starts below 80% of the bottom strip's height; for example, pos_scale 1 and a
		// 50 px strip give 30 + 40 = 70 px.
		fl.topMargin = (int)((30*pos_scale) + (bmp.getHeight()*0.8));
		fl.leftMargin = (int)(16 * root.getIMAGE_SCALE());
		linear.setLayoutParams(fl);
		
		
		if(!RootActivityImpl.app_data.getApp_Reserve_Use()) {
			
			bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_btn_use_large);
			if(root.getIMAGE_SCALE() != 1.0f) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight()*root.getIMAGE_SCALE());
				
			}
			
			ImageButton used = new ImageButton(getActivity());
			used.setOnClickListener(use_listener);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				used.setBackgroundDrawable(null);
			}else {
				used.setBackground(null);
			}
			
			used.setImageBitmap(bmp);
			used.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			l.gravity = Gravity.CENTER_HORIZONTAL;
			
			l.topMargin = (int)(20 * pos_scale);
			l.bottomMargin = (int)(100 * pos_scale);
			
			used.setLayoutParams(l);
			
			linear.addView(used);
			
		}else {
			
			int btn_width = (int)(root.getDEVICE_WIDTH()*0.4);
			// Both buttons are 40% of the device width, with a height of 0.359 of that width; a
			// 720 px device gives 288 × 103.
			int btn_height = (int)(btn_width*0.359);
			
			
			LinearLayout btn_frame = new LinearLayout(getActivity());
			bottom_frame.setOrientation(LinearLayout.HORIZONTAL);
			bottom_frame.setPadding(0, 0, 0, 0);
			
			bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_btn_use);
			bmp = CommonMethod.img_resize(bmp, btn_width, btn_height);
			
			ImageButton used = new ImageButton(getActivity());
			used.setOnClickListener(use_listener);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				used.setBackgroundDrawable(null);
			}else {
				used.setBackground(null);
			}
			
			used.setImageBitmap(bmp);
			used.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The negative right margin pulls the following reserve button 10*IMAGE_SCALE closer.
			l.rightMargin = -(int)(10 * root.getIMAGE_SCALE());
			l.leftMargin  = (int)(20 * pos_scale);
			
			used.setRight(-10);
			used.setLayoutParams(l);
			
			btn_frame.addView(used);
			
			
			bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_btn_reserve);
			btn_width = (int)(root.getDEVICE_WIDTH()*0.4);
			btn_height = (int)(btn_width*0.359);
			
			bmp = CommonMethod.img_resize(bmp, btn_width, btn_height);
			
			used = new ImageButton(getActivity());
			used.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The first configured channel wins: a non-empty URL opens the web page;
					// otherwise a non-empty phone number asks for confirmation with the number
					// appended; otherwise a dialog says reservation is not registered.
					if(RootActivityImpl.app_data.getApp_Resrve_Url() != null && !(RootActivityImpl.app_data.getApp_Resrve_Url().equals(""))) {
						Bundle bundle = new Bundle();
						bundle.putString("MOVE_URL", RootActivityImpl.app_data.getApp_Resrve_Url());
						bundle.putString("ACCESS", "1");
						listener.move_page(TAG, "move_web", bundle);
						
					}else if(RootActivityImpl.app_data.getApp_Resrve_Tel() != null && !(RootActivityImpl.app_data.getApp_Resrve_Tel().equals(""))) {
						String title = resource.getString(R.string.dialog_confirm_title);
						String mes= resource.getString(R.string.dialog_call_confirm);
						String button_yes = resource.getString(R.string.dialog_button_yes);
						String button_no = resource.getString(R.string.dialog_button_no);
						AlertDialog alert = new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(mes+RootActivityImpl.app_data.getApp_Resrve_Tel())
							.setPositiveButton(button_yes,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									
									listener.send_event(TAG, "CALLING", null);
								}
							})
							.setNegativeButton(button_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							})
							.show();
						alert.setCancelable(false);
					}else {
						String title = resource.getString(R.string.dialog_confirm_title);
						String mes= resource.getString(R.string.dialog_reserve_unregister);
						String button_close = resource.getString(R.string.dialog_button_close);
						AlertDialog alert = new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(mes)
							.setPositiveButton(button_close,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Closing the not-registered dialog also sends CALLING, with
									// no payload.
									listener.send_event(TAG, "CALLING", null);
								}
							})
							.show();
						alert.setCancelable(false);
					}
					
				}
			});
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				used.setBackgroundDrawable(null);
			}else {
				used.setBackground(null);
			}
			
			
			used.setImageBitmap(bmp);
			used.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			
			l = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			l.gravity = Gravity.LEFT;
			used.setLayoutParams(l);
			
			btn_frame.addView(used);
			
			
			
			l = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			l.topMargin = (int)(20 * pos_scale);
			l.bottomMargin = (int)(100 * pos_scale);
			
			btn_frame.setLayoutParams(l);
			
			linear.addView(btn_frame);
		}
		
		layout.addView(linear);
		
		// Runs after the card is built and added; it starts a countdown only when the card has a
		// countdown row.
		detail.start();
	}
	
	
	/**
	 * Navigates to the scratch page for this coupon; coupon must be non-null here.
	 */
	public void move_scratch() {
		Bundle bundle = new Bundle();
		bundle.putInt("COUPON_ID", coupon.getCoupon_Id());
		listener.move_page(TAG, "move_scratch", bundle);
	}
	
	
}
