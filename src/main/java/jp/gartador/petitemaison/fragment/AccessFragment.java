/*
 * Builds a shop information screen in code, for the main shop or one of its branches. onCreate
 * picks the ShopInfoData from the INFO_ID argument and an optional ACCESS_IMG choice. onCreateView
 * inflates an empty base layout and starts a thread whose run() waits and then posts do_layout to
 * the main looper. do_layout appends a header image, call and map buttons, a bordered info frame
 * with detail rows, link rows and a map image, and sometimes a branch list. Header and map bitmaps
 * arrive later through PalletImageData into img_callback, which fills the header_img and map views
 * created by do_layout. User actions are handed to the inherited listener as send_event or
 * move_page calls carrying a Bundle.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import jp.gartador.petitemaison.data.ShopInfoData;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

/**
 * Implements Runnable so that the thread started in onCreateView can delay the layout. Implements
 * the PalletImageData callback so that downloaded header and map images return to img_callback.
 */
public class AccessFragment  extends AbstractCommonFragment
implements PalletImageData.OnPalletImageDataCallbackListener, Runnable {
	
	/**
	 * Hosting activity, cast in onCreate, so the host must be a RootActivityImpl. It supplies the
	 * scale factors, the device width, the shared info_list and app_data, the navigation and
	 * footer, and the spinner.
	 */
	RootActivityImpl root;
	
	/**
	 * Cached in onCreate and used for every drawable decode and string lookup, including those
	 * inside AccessTableRow.
	 */
	Resources resource;
	
	/**
	 * Created in onCreateView and cleared in onDestroy. The task that run() posts checks it for
	 * null, so a view destroyed during the delay is never filled.
	 */
	RelativeLayout root_view;
	
	//画像データ取得
	PalletImageData img_get;
	
	/**
	 * True only when info was found in the branch list of root.info_list. It hides the header
	 * image unless an access image is set, turns on left navigation, and suppresses the branch
	 * list.
	 */
	boolean isBranch = false;
	/**
	 * Taken from INFO_ID; the main shop is chosen when it equals the main shop ID or is -1.
	 */
	int info_id = 0;
	/**
	 * Drawable id chosen from ACCESS_IMG values 1 to 6, or -1 when absent or out of range. When
	 * set, the header uses this local image instead of a downloaded one, and the branch list is
	 * not shown.
	 */
	int info_img = -1;
	
	/**
	 * Created in do_layout. Its layout params are replaced near the end when no branch list
	 * follows it.
	 */
	LinearLayout info_frame;
	/**
	 * Target of the header bitmap in img_callback; it stays null when do_layout skips the header,
	 * hence the null check there.
	 */
	ImageView header_img;
	/**
	 * Target of the map bitmap in img_callback, which checks for null because the download can
	 * finish before or without do_layout.
	 */
	ImageView map;
	
	/**
	 * The shop being shown, set once in onCreate and read by every row and click handler in
	 * do_layout.
	 */
	ShopInfoData info;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.TAG = "AccessFragment";
		root = (RootActivityImpl)getActivity();
		resource = getActivity().getResources();
		
		// The spinner is hidden only by the task posted from run(), so it covers both the delay
		// and the layout pass.
		root.show_spinner(true);

		// INFO_ID is read with getInt, which gives 0 when the key is missing; 0 is then compared
		// against the shop IDs like any other value.
		Bundle bundle = getArguments();
		info_id = bundle.getInt("INFO_ID");
		// Maps ACCESS_IMG to a bundled image, for example 3 to access_03. A value outside 1 to 6
		// leaves info_img at -1, the same as when the key is absent.
		if(bundle.containsKey("ACCESS_IMG")) {
			int shop_id = bundle.getInt("ACCESS_IMG");
			switch(shop_id) {
			case 1:
				info_img = R.drawable.access_01;
				break;
			case 2:
				info_img = R.drawable.access_02;
				break;
			case 3:
				info_img = R.drawable.access_03;
				break;
			case 4:
				info_img = R.drawable.access_04;
				break;
			case 5:
				info_img = R.drawable.access_05;
				break;
			case 6:
				info_img = R.drawable.access_06;
				break;
			}
		}
		//info_idに合った店舗情報をセット
		if(info_id == root.info_list.getShop_ID() || info_id == -1){
			// The main shop record itself is used, and isBranch stays false.
			info = root.info_list;
		} else if(info_id!=-1) {
			//支店情報を取得
			for(ShopInfoData info_data : root.info_list.getShop_Branch()){
				// The first branch whose ID matches wins. If none matches, info is left unset and
				// isBranch stays false.
				if(info_data.getShop_ID() == info_id) {
					isBranch = true;
					info = info_data;
					break;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root_view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_access,null);
		root_view.setBackgroundResource(R.drawable.base_wood_bg);
		
		// A new accessor is registered before the thread starts, so every request made later in
		// do_layout reports back to img_callback.
		img_get = new PalletImageData(getActivity());
		img_get.setOnPalletImageDataCallbackListener(this);
		
		// The view returned below is still empty; its content is added by do_layout once run()
		// posts back to the main thread.
		Thread thread = new Thread(this); 
		thread.start(); 
		
		return root_view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(root!=null) {
			root.move_end();
			// Stores 7 in root.pre_fragment each time this screen resumes.
			root.pre_fragment = 7;
			if(root.fragment_navigation != null) {
				// Left navigation gets 1 for a branch or an access-image page and 0 otherwise. The
				// right side always gets 2.
				if(isBranch || info_img!=-1){
					root.fragment_navigation.set_left(1);
					root.fragment_navigation.set_left_action(1);
				}else{
					root.fragment_navigation.set_left(0);
					root.fragment_navigation.set_left_action(0);
				}
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}
			if(root.fragment_footer != null) {
				// Selects footer item 2 and makes sure the footer is visible.
				root.fragment_footer.set_selected(2);
				root.show_footer(true);
			}
		}
	}
	
	@Override
	public void onDestroy() {		
		// Dropping the children and nulling the field makes a still-pending layout task return
		// early instead of building into a dead view.
		if(root_view != null){
			root_view.removeAllViews();
			root_view = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Sleeps for 400 ms so the spinner shown in onCreate appears before the heavy layout pass. If
	 * the fragment is gone by the time the posted task runs, the task does nothing.
	 */
	public void run() {
		try{
			Thread.sleep(400);
			// A Handler on the main looper is used because do_layout creates and attaches views,
			// which must happen on the UI thread, while this method runs on the worker thread.
			Handler handler = new Handler( Looper.getMainLooper() );
			handler.post( new Runnable(){
				public void run(){
					// The activity may be detached or the view destroyed during the 400 ms sleep;
					// either case skips both the layout and the spinner change.
					if(getActivity() == null || root_view == null) return;
					//レイアウトセット
					do_layout();
					// After the layout is built, the spinner is hidden and a screen name from the
					// ga_access string is sent through root.send_ga_screen.
					root.show_spinner(false);

					//Google Analytics
					root.send_ga_screen(getActivity().getString(R.string.ga_access));
				}
       });
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void do_layout(){
		
		// Combined factor for margins and padding. For example, window scale 1.5 and image scale
		// 2.0 give 3.0, so a 20 margin becomes 60 px. Text sizes and a few margins use the image
		// scale alone.
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
				
		//フレームレイアウト
        ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
        // All sections are appended in order to this vertical container inside the scroll view, so
        // the order of the addView calls below is the order on screen.
        LinearLayout layout = (LinearLayout)scroll.findViewById(R.id.access_frame);
		
		// Reused for each decoded bitmap in turn. Its value after the dot-line divider later sets
		// the width of the branch list rows.
		Bitmap img_bmp;
		//画像
		if(!isBranch || info_img!=-1) {
			//画像データ取得
			header_img = new ImageView(getActivity());
			// With no access image, the first top image in app_data is requested. Its ID is both
			// the query "id=<ID>" and the request name, which img_callback treats as the header
			// because it is neither request_map nor maintenance. An empty or null list leaves the
			// header blank.
			if(info_img==-1){
				//画像データ取得
				header_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if(root.app_data.getTop_Images_Data()!=null && root.app_data.getTop_Images_Data().size()>0){
					
					String idx = String.valueOf(root.app_data.getTop_Images_Data().get(0).getTop_Image_ID());
					
					img_get.request_data(getActivity(), "id=" + idx, idx);
				}
			} else { // アクセス画像セット
				// The bundled image is scaled by the image scale when that is not 1.0, and the
				// view is sized to the bitmap's own pixels. For example, 640x200 at scale 1.5
				// becomes 960x300.
				img_bmp = BitmapFactory.decodeResource(resource, info_img);
				if(root.getIMAGE_SCALE()!=1.0f){
					float width = img_bmp.getWidth() * root.getIMAGE_SCALE();
					float height = img_bmp.getHeight() * root.getIMAGE_SCALE();
					//幅を合わせる
					img_bmp = CommonMethod.img_resize(img_bmp, width, height);
				}
				header_img.setImageBitmap(img_bmp);
				LinearLayout.LayoutParams header_lp = 
					new LinearLayout.LayoutParams(img_bmp.getWidth(), img_bmp.getHeight());
				header_lp.gravity = Gravity.TOP;
				header_img.setLayoutParams(header_lp);
			}
			// Added before the buttons so that it sits at the top of the container.
			layout.addView(header_img);
		}
		
		//電話・地図
		LinearLayout btn_frame = new LinearLayout(getActivity());
		// Both buttons get weight 1.0, so they split the row width equally. The call button has a
		// left margin and the map button a right margin, each 20×pos_scale.
		btn_frame.setOrientation(LinearLayout.HORIZONTAL);
		//電話
		img_bmp = BitmapFactory.decodeResource(resource, R.drawable.info_btn_call);
		if(root.getIMAGE_SCALE()!=1.0f){
			float width = img_bmp.getWidth() * root.getIMAGE_SCALE();
			float height = img_bmp.getHeight() * root.getIMAGE_SCALE();
			img_bmp = CommonMethod.img_resize(img_bmp, width, height);
		}
		ImageButton button = new ImageButton(getActivity());
		// Clears the default button background so only the bitmap shows. setBackground exists from
		// JELLY_BEAN; older versions use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			button.setBackgroundDrawable(null);
		} else {
			button.setBackground(null);
		}
		button.setImageBitmap(img_bmp);		
		//アクションの登録
		button.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
            public void onClick(View v) {
				// A non-empty number opens a confirm dialog with the number appended to the
				// message. Yes sends a CALLING event with the number, and No does nothing. A null
				// or empty number opens an error dialog whose close button sends CALLING with
				// null.
				if(info.getShop_Tlephone()!=null && info.getShop_Tlephone().equals("")==false){
					String title = resource.getString(R.string.dialog_confirm_title);
					String mes = resource.getString(R.string.dialog_call_confirm);
					String button_yes = resource.getString(R.string.dialog_button_yes);
					String button_no = resource.getString(R.string.dialog_button_no);
					AlertDialog alert = new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setMessage(mes+info.getShop_Tlephone())
						.setPositiveButton(button_yes, new DialogInterface.OnClickListener(){
							//はい
							public void onClick(DialogInterface dialog, int whichButton) {
								//ダイヤル発信
				            	listener.send_event(TAG, "CALLING", info.getShop_Tlephone());
							}
						})
							//いいえ
						.setNegativeButton(button_no, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {

						    }
						})
						.show();
					// Making the dialog non-cancelable means only its buttons can close it; the
					// back key does not.
					alert.setCancelable(false);
				} else { //電話番号なし
					String title = resource.getString(R.string.dialog_confirm_title);
					String mes = resource.getString(R.string.dialog_call_error);
					String button_close = resource.getString(R.string.dialog_button_close);
					AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(mes)
					.setPositiveButton(button_close, new DialogInterface.OnClickListener(){
						//閉じる
						public void onClick(DialogInterface dialog, int whichButton) {
							//電話
			            	listener.send_event(TAG, "CALLING", null);
						}
					})
					.show();
					alert.setCancelable(false);
				}
            }
        });
		// The call button's params give it half the row.
		LinearLayout.LayoutParams call_btn_lp =
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				1.0f);
		call_btn_lp.leftMargin = (int)(20.0f * pos_scale);
		button.setLayoutParams(call_btn_lp);
		btn_frame.addView(button);
		//地図
		img_bmp = BitmapFactory.decodeResource(resource, R.drawable.info_btn_map);
		if(root.getIMAGE_SCALE()!=1.0f){
			float width = img_bmp.getWidth() * root.getIMAGE_SCALE();
			float height = img_bmp.getHeight() * root.getIMAGE_SCALE();
			img_bmp = CommonMethod.img_resize(img_bmp, width, height);
		}
		button = new ImageButton(getActivity());
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			button.setBackgroundDrawable(null);
		} else {
			button.setBackground(null);
		}
		button.setImageBitmap(img_bmp);

		//アクションの登録
		button.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
            public void onClick(View v) {
            	Bundle bundle = new Bundle();
            	// The location is formed as "latitude,longitude" with String.valueOf, for example
            	// "35.68,139.76". It is sent with the shop name as an open_map event, the same
            	// event the map image sends.
            	String loc = String.valueOf(info.getShop_Latitude()) + "," + String.valueOf(info.getShop_Longitude()); 
            	bundle.putString("LOCATION", loc);
            	bundle.putString("SHOP_NAME", info.getShop_Name());
            	listener.send_event(TAG, "open_map", bundle);            	
            }
        });
		LinearLayout.LayoutParams map_btn_lp =
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					1.0f);
		map_btn_lp.rightMargin = (int)(20.0f * pos_scale);
		button.setLayoutParams(map_btn_lp);
		btn_frame.addView(button);
		//フレーム追加
		layout.addView(btn_frame);

		//店舗情報フレーム
		info_frame = new LinearLayout(getActivity());
		// Bordered frame that holds the name, details, link table and map. Its width is the device
		// width minus 34×image scale, for example 1080 − 34×2.0 = 1012 px.
		info_frame.setOrientation(LinearLayout.VERTICAL);
		info_frame.setBackgroundResource(R.drawable.frame_border);
		LinearLayout.LayoutParams info_frame_lp =
				new LinearLayout.LayoutParams(
					(int)(root.getDEVICE_WIDTH() - 34.0f * root.getIMAGE_SCALE()),
					ViewGroup.LayoutParams.WRAP_CONTENT,
					1.0f);
		info_frame_lp.gravity = Gravity.CENTER_HORIZONTAL;
		info_frame.setLayoutParams(info_frame_lp);
		
		//店舗名
		TextView name_text = new TextView(getActivity());
		name_text.setText(info.getShop_Name());
		// The one-argument setTextSize is in sp, here multiplied by the image scale.
		name_text.setTextSize(20.0f * root.getIMAGE_SCALE());
		name_text.setTextColor(Color.BLACK);
		name_text.setTypeface(Typeface.SERIF, Typeface.BOLD);
		name_text.setPadding(
				(int)(25.0f*pos_scale),
				(int)(10.0f*pos_scale),
				(int)(25.0f*pos_scale),
				0);
		info_frame.addView(name_text);
		//点線
		img_bmp = BitmapFactory.decodeResource(resource, R.drawable.common_dot_line);
		if(root.getIMAGE_SCALE()!=1.0f){
			// When scaling, the dotted divider is stretched to the full device width; FIT_XY and
			// MATCH_PARENT then stretch it to the frame width at the bitmap's height.
			float width = root.getDEVICE_WIDTH();
			float height = img_bmp.getHeight() * root.getIMAGE_SCALE();
			//幅あわせ（画面いっぱい）
			img_bmp = CommonMethod.img_resize(img_bmp, width, height);
		}
		ImageView divider_image = new ImageView(getActivity());
		divider_image.setScaleType(ImageView.ScaleType.FIT_XY);
		divider_image.setImageBitmap(img_bmp);
		LinearLayout.LayoutParams divider_lp =
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				img_bmp.getHeight());
		divider_lp.topMargin = (int)(10.0f*root.getIMAGE_SCALE());
		divider_image.setLayoutParams(divider_lp);
		info_frame.addView(divider_image);
		//infoの説明
		TextView explain_text = new TextView(getActivity());
		explain_text.setText(info.getShop_Explain());
		explain_text.setTextSize(14.0f * root.getIMAGE_SCALE());
		explain_text.setTextColor(Color.parseColor("#b5b4b2"));
		explain_text.setPadding(
				(int)(25.0f*pos_scale),
				(int)(10.0f*pos_scale),
				(int)(25.0f*pos_scale),
				0);
		info_frame.addView(explain_text);

		//住所
		LinearLayout address_row = new LinearLayout(getActivity());
		address_row.setOrientation(LinearLayout.HORIZONTAL);
		//タイトル
		String title = "住所";
		if(resource!=null) {
			title = resource.getString(R.string.access_address);
		}
		TextView address_label = new TextView(getActivity());
		address_label.setText(title);
		address_label.setTextSize(12.0f * root.getIMAGE_SCALE());
		address_label.setTextColor(Color.parseColor("#b5b4b2"));
		address_label.setBackgroundColor(Color.parseColor("#f0efed"));
		// The label cell is 20% of the device width (1080 gives 216 px) and fills the row's
		// height, so the grey background spans the whole row.
		LinearLayout.LayoutParams address_label_lp =
			new LinearLayout.LayoutParams(
				(int)(root.getDEVICE_WIDTH() * 0.2),
				ViewGroup.LayoutParams.MATCH_PARENT);
		address_label.setLayoutParams(address_label_lp);
		address_label.setPadding(
			(int)(15.0f*pos_scale),
			(int)(10.0f*pos_scale),
			(int)(15.0f*pos_scale),
			(int)(10.0f*pos_scale));
		address_row.addView(address_label);
		//内容
		TextView value_text = new TextView(getActivity());
		value_text.setGravity(Gravity.CENTER_VERTICAL);
		value_text.setTextSize(14.0f * root.getIMAGE_SCALE());
		value_text.setTextColor(Color.parseColor("#b5b4b2"));
		// Postal code and address are shown on two lines only when both are present. If either is
		// null or empty, the row shows "-".
		if(info.getShop_Address()!=null && info.getShop_Address().isEmpty()==false && info.getShop_Address().equals("")==false && info.getShop_Postal()!=null && info.getShop_Postal().isEmpty()==false && info.getShop_Postal().equals("")==false ){
			value_text.setText(info.getShop_Postal()+"\n"+info.getShop_Address());
		} else {
			value_text.setText("-");
		}
		LinearLayout.LayoutParams address_value_lp =
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// This bottom margin uses the image scale alone, while the hours and holiday value
			// margins use pos_scale.
			address_value_lp.bottomMargin = (int)(20.0f*root.getIMAGE_SCALE());
		value_text.setLayoutParams(address_value_lp);
		value_text.setPadding(
				(int)(25.0f*pos_scale),
				0,
				(int)(25.0f*pos_scale),
				0);
		address_row.addView(value_text);

		//行の追加
		LinearLayout.LayoutParams address_row_lp =
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		// The first detail row has a 10×pos_scale top margin; the three rows after it use
		// 2×pos_scale.
		address_row_lp.topMargin = (int)(10.0f*pos_scale);
		address_row_lp.leftMargin = (int)(17.0f*pos_scale);
		address_row_lp.rightMargin = (int)(17.0f*pos_scale);
		address_row.setLayoutParams(address_row_lp);
		info_frame.addView(address_row);
		
		//公式電話番号
		LinearLayout phone_row = new LinearLayout(getActivity());
		phone_row.setOrientation(LinearLayout.HORIZONTAL);
		//タイトル
		title = "電話番号";
		if(resource!=null) {
			title = resource.getString(R.string.access_telephone);
		}		
		TextView phone_label = new TextView(getActivity());
		phone_label.setText(title);
		phone_label.setTextSize(12.0f * root.getIMAGE_SCALE());
		phone_label.setTextColor(Color.parseColor("#b5b4b2"));
		phone_label.setBackgroundColor(Color.parseColor("#f0efed"));
		LinearLayout.LayoutParams phone_label_lp =
			new LinearLayout.LayoutParams(
				(int)(root.getDEVICE_WIDTH() * 0.2),
				ViewGroup.LayoutParams.MATCH_PARENT);
		phone_label.setLayoutParams(phone_label_lp);
		phone_label.setPadding(
			(int)(15.0f*pos_scale),
			(int)(10.0f*pos_scale),
			(int)(15.0f*pos_scale),
			(int)(10.0f*pos_scale));
		phone_row.addView(phone_label);
		//内容
		value_text = new TextView(getActivity());
		value_text.setGravity(Gravity.CENTER_VERTICAL);
		value_text.setTextSize(14.0f * root.getIMAGE_SCALE());
		value_text.setTextColor(Color.parseColor("#b5b4b2"));
		// A null or empty phone number shows "-". The call button above still handles the empty
		// case with its own dialog.
		if(info.getShop_Tlephone()!=null && info.getShop_Tlephone().isEmpty()==false && info.getShop_Tlephone().equals("")==false ){
			value_text.setText(info.getShop_Tlephone());
		} else {
			value_text.setText("-");
		}
		LinearLayout.LayoutParams phone_value_lp =
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			phone_value_lp.bottomMargin = (int)(20.0f*root.getIMAGE_SCALE());
		value_text.setLayoutParams(phone_value_lp);
		value_text.setPadding(
				(int)(25.0f*pos_scale),
				0,
				(int)(25.0f*pos_scale),
				0);
		phone_row.addView(value_text);

		//行の追加
		LinearLayout.LayoutParams phone_row_lp =
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		phone_row_lp.topMargin = (int)(2.0f*pos_scale);
		phone_row_lp.leftMargin = (int)(17.0f*pos_scale);
		phone_row_lp.rightMargin = (int)(17.0f*pos_scale);
		phone_row.setLayoutParams(phone_row_lp);
		info_frame.addView(phone_row);
		
		//公式営業時間
		LinearLayout hours_row = new LinearLayout(getActivity());
		hours_row.setOrientation(LinearLayout.HORIZONTAL);
		//タイトル
		title = "営業時間";
		if(resource!=null) {
			title = resource.getString(R.string.access_officehour);
		}		
		TextView hours_label = new TextView(getActivity());
		hours_label.setText(title);
		hours_label.setTextSize(12.0f * root.getIMAGE_SCALE());
		hours_label.setTextColor(Color.parseColor("#b5b4b2"));
		hours_label.setBackgroundColor(Color.parseColor("#f0efed"));
		LinearLayout.LayoutParams hours_label_lp =
			new LinearLayout.LayoutParams(
				(int)(root.getDEVICE_WIDTH() * 0.2),
				ViewGroup.LayoutParams.MATCH_PARENT);
		hours_label.setLayoutParams(hours_label_lp);
		hours_label.setPadding(
			(int)(15.0f*pos_scale),
			(int)(10.0f*pos_scale),
			(int)(15.0f*pos_scale),
			(int)(10.0f*pos_scale));
		hours_row.addView(hours_label);
		//内容
		value_text = new TextView(getActivity());
		value_text.setGravity(Gravity.CENTER_VERTICAL);
		value_text.setTextSize(14.0f * root.getIMAGE_SCALE());
		value_text.setTextColor(Color.parseColor("#b5b4b2"));
		if(info.getShop_OfficeHours()!=null && info.getShop_OfficeHours().isEmpty()==false && info.getShop_OfficeHours().equals("")==false ){
			value_text.setText(info.getShop_OfficeHours());
		} else {
			value_text.setText("-");
		}
		LinearLayout.LayoutParams hours_value_lp =
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			hours_value_lp.bottomMargin = (int)(20.0f*pos_scale);
		value_text.setLayoutParams(hours_value_lp);
		value_text.setPadding(
				(int)(25.0f*pos_scale),
				0,
				(int)(25.0f*pos_scale),
				0);
		hours_row.addView(value_text);

		//行の追加
		LinearLayout.LayoutParams hours_row_lp =
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		hours_row_lp.topMargin = (int)(2.0f*pos_scale);
		hours_row_lp.leftMargin = (int)(17.0f*pos_scale);
		hours_row_lp.rightMargin = (int)(17.0f*pos_scale);
		hours_row.setLayoutParams(hours_row_lp);
		info_frame.addView(hours_row);
		
		//定休日
		LinearLayout holiday_row = new LinearLayout(getActivity());
		holiday_row.setOrientation(LinearLayout.HORIZONTAL);
		//タイトル
		title = "定休日";
		if(resource!=null) {
			title = resource.getString(R.string.access_holiday);
		}		
		TextView holiday_label = new TextView(getActivity());
		holiday_label.setText(title);
		holiday_label.setTextSize(12.0f * root.getIMAGE_SCALE());
		holiday_label.setTextColor(Color.parseColor("#b5b4b2"));
		holiday_label.setBackgroundColor(Color.parseColor("#f0efed"));
		LinearLayout.LayoutParams holiday_label_lp =
			new LinearLayout.LayoutParams(
				(int)(root.getDEVICE_WIDTH() * 0.2),
				ViewGroup.LayoutParams.MATCH_PARENT);
		holiday_label_lp.bottomMargin = (int)(10.0f*pos_scale);
		holiday_label.setLayoutParams(holiday_label_lp);
		holiday_label.setPadding(
			(int)(15.0f*pos_scale),
			(int)(10.0f*pos_scale),
			(int)(15.0f*pos_scale),
			(int)(10.0f*pos_scale));
		holiday_row.addView(holiday_label);
		//内容
		value_text = new TextView(getActivity());
		value_text.setGravity(Gravity.CENTER_VERTICAL);
		value_text.setTextSize(14.0f * root.getIMAGE_SCALE());
		value_text.setTextColor(Color.parseColor("#b5b4b2"));
		if(info.getShop_Holliday()!=null && info.getShop_Holliday().isEmpty()==false && info.getShop_Holliday().equals("")==false ){
			value_text.setText(info.getShop_Holliday());
		} else {
			value_text.setText("-");
		}
		LinearLayout.LayoutParams holiday_value_lp =
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The last detail row carries extra bottom space, 30×pos_scale, on both its value and
			// the row itself, to separate it from the link table.
			holiday_value_lp.bottomMargin = (int)(30.0f*pos_scale);
		value_text.setLayoutParams(holiday_value_lp);
		value_text.setPadding(
				(int)(25.0f*pos_scale),
				0,
				(int)(25.0f*pos_scale),
				0);
		holiday_row.addView(value_text);

		//行の追加
		LinearLayout.LayoutParams holiday_row_lp =
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		holiday_row_lp.topMargin = (int)(2.0f*pos_scale);
		holiday_row_lp.leftMargin = (int)(17.0f*pos_scale);
		holiday_row_lp.rightMargin = (int)(17.0f*pos_scale);
		holiday_row_lp.bottomMargin = (int)(30.0f*pos_scale);
		holiday_row.setLayoutParams(holiday_row_lp);
		info_frame.addView(holiday_row);
		
		// Each link row is added only when its value is present. The homepage row needs only a
		// non-null URL, while mail, LINE, Twitter, Facebook and blog need a non-empty value.
		TableLayout table = new TableLayout(getActivity());
		
		//Webアドレス
		AccessTableRow homepage_row = new AccessTableRow(getActivity());
		if(info.getShop_Url()!=null){
			// create_table_row fills the row and returns the same object, so the listener set on
			// homepage_row afterwards belongs to the row that was added.
			table.addView(homepage_row.create_table_row(AccessTableRow.HOMEPAGE));
            //Webページを開く
			homepage_row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// The web-style links all go through move_page "move_web" with MOVE_URL and
					// ACCESS "1"; only the mail row uses send_event "open_mail", with SHOP_MAIL.
					bundle.putString("MOVE_URL", info.getShop_Url());
					bundle.putString("ACCESS", "1");
					listener.move_page(TAG, "move_web", bundle);
				}
			});
		}
		//メールアドレス
		AccessTableRow mail_row = new AccessTableRow(getActivity());
		if(info.getShop_Mail()!=null && info.getShop_Mail().isEmpty()==false && info.getShop_Mail().equals("")==false){
			table.addView(mail_row.create_table_row(AccessTableRow.MAIL));
            //メールを開く
			mail_row.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
					Bundle bundle = new Bundle();
					bundle.putString("SHOP_MAIL", info.getShop_Mail());
					bundle.putString("ACCESS", "1");
					listener.send_event(TAG, "open_mail", bundle);
				}
			});
		}
		//LINE アドレス
		AccessTableRow line_row = new AccessTableRow(getActivity());
		if(info.getShop_Line_Url()!=null && info.getShop_Line_Url().isEmpty()==false && info.getShop_Line_Url().equals("")==false){
			table.addView(line_row.create_table_row(AccessTableRow.LINE));
            //Webページを開く
			line_row.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
					Bundle bundle = new Bundle();
					bundle.putString("MOVE_URL", info.getShop_Line_Url());
					bundle.putString("ACCESS", "1");
					listener.move_page(TAG, "move_web", bundle);
				}
			});
		}
		//twitter アドレス
		AccessTableRow twitter_row = new AccessTableRow(getActivity());
		if(info.getShop_Twitter_Url()!=null && info.getShop_Twitter_Url().isEmpty()==false && info.getShop_Twitter_Url().equals("")==false){
			table.addView(twitter_row.create_table_row(AccessTableRow.TWITTER));
            //Webページを開く
			twitter_row.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
					Bundle bundle = new Bundle();
					bundle.putString("MOVE_URL", info.getShop_Twitter_Url());
					bundle.putString("ACCESS", "1");
					listener.move_page(TAG, "move_web", bundle);
				}
			});
		}
		//FaceBook アドレス
		AccessTableRow facebook_row = new AccessTableRow(getActivity());
		if(info.getShop_FB_Url()!=null && info.getShop_FB_Url().isEmpty()==false && info.getShop_FB_Url().equals("")==false){
			table.addView(facebook_row.create_table_row(AccessTableRow.FACEBOOK));
            //Webページを開く
			facebook_row.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
					Bundle bundle = new Bundle();
					bundle.putString("MOVE_URL", info.getShop_FB_Url());
					bundle.putString("ACCESS", "1");
					listener.move_page(TAG, "move_web", bundle);
				}
			});
		}
		//Blog アドレス
		AccessTableRow blog_row = new AccessTableRow(getActivity());
		if(info.getShop_Blog_Url()!=null && info.getShop_Blog_Url().isEmpty()==false && info.getShop_Blog_Url().equals("")==false){
			table.addView(blog_row.create_table_row(AccessTableRow.BLOG));
            //Webページを開く
			blog_row.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
					Bundle bundle = new Bundle();
					bundle.putString("MOVE_URL", info.getShop_Blog_Url());
					bundle.putString("ACCESS", "1");
					listener.move_page(TAG, "move_web", bundle);
				}
			});
		}
		info_frame.addView(table);		
		
		//マップ画像セット
		map = new ImageView(getActivity());
		// The endpoint and key come from string resources, and the center and marker are both the
		// shop's "lat,lng". The request asks for a fixed 300x300 image at zoom 15.
		String map_api = resource.getString(R.string.google_map);
		String key = resource.getString(R.string.map_key);

		String loc = String.valueOf(info.getShop_Latitude()) + "," + String.valueOf(info.getShop_Longitude());
		
		//画像の大きさ
		String image_size = 
			String.valueOf((int)(root.getDEVICE_WIDTH() - 50.0f*root.getIMAGE_SCALE()));
		String size = "300";
		
		// The requested size is fixed, while the displayed size is image_size, the device width
		// minus 50×image scale; for example 1080 − 100 = 980. img_callback resizes the returned
		// bitmap to that square.
		String url = map_api +"?center=" + loc + "&zoom=15&size=" + size + "x" + size
				+ "&sensor=false&maptype=roadmap&markers=color:|label:|" + loc 
				+ "&sensor=false&language=ja&key=" + key;

		//非同期処理
		img_get.request_map(getActivity(), url, RootActivityImpl.request_map);
		// The static counter on RootActivityImpl is passed with this request and then incremented,
		// so the next map request from any screen carries the next value.
		RootActivityImpl.request_map++;

		// image_size is parsed back to an int for both sides, so the map view is square.
		LinearLayout.LayoutParams map_lp = new LinearLayout.LayoutParams(Integer.valueOf(image_size),Integer.valueOf(image_size));
		map_lp.gravity = Gravity.CENTER_HORIZONTAL;
		map.setLayoutParams(map_lp);
		
		//アクションの登録
		map.setOnClickListener(new ImageView.OnClickListener() {
			@Override
            public void onClick(View v) {
            	Bundle bundle = new Bundle();
            	// Sends the same open_map bundle as the map button, built from the same info at
            	// tap time.
            	String loc = String.valueOf(info.getShop_Latitude()) + "," + String.valueOf(info.getShop_Longitude()); 
            	bundle.putString("LOCATION", loc);
            	bundle.putString("SHOP_NAME", info.getShop_Name());
            	listener.send_event(TAG, "open_map", bundle);            	
            }
        });

		info_frame.addView(map);
		
		// Clipping keeps children, such as the map, drawn inside the bordered frame.
		info_frame.setClipToPadding(true);
		info_frame.setClipChildren(true);
		
		// The info frame follows the header and button row, so it is the third section in the
		// container.
		layout.addView(info_frame);
		
		//for branch ショップ情報がある場合のみ
		if(!isBranch && info.getShop_Branch().size()>0 && info_img==-1) {
			//支店一覧画面
			float img_width = img_bmp.getWidth();
			// This arrow is decoded only to measure it for the name width; another copy is decoded
			// below for the visible icon.
			img_bmp = BitmapFactory.decodeResource(resource, R.drawable.info_icon_arrow);
			if(root.getIMAGE_SCALE()!=1.0f){
				float width = img_bmp.getWidth() * root.getIMAGE_SCALE();
				float height = img_bmp.getHeight() * root.getIMAGE_SCALE();
				img_bmp = CommonMethod.img_resize(img_bmp, width, height);
			}
			// The first branch row is built before the loop without a line above it. The loop
			// starts at index 1 and adds a line before each row, so lines appear only between
			// rows.
			ShopInfoData shop = info.getShop_Branch().get(0);

			//リスト表示
			LinearLayout branch_frame = new LinearLayout(getActivity());
			branch_frame.setOrientation(LinearLayout.VERTICAL);
			branch_frame.setBackgroundResource(R.drawable.frame_border);

			FrameLayout frame = new FrameLayout(getActivity());
			TextView branch_name = new TextView(getActivity());
			branch_name.setTextColor(Color.BLACK);
			branch_name.setGravity(Gravity.CENTER_VERTICAL);
			branch_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			branch_name.setText(shop.getShop_Name());
			branch_name.setPadding(
				(int)(20.0f*pos_scale),
				0,
				(int)(20.0f*pos_scale),
				0);
			FrameLayout.LayoutParams branch_name_lp = 
				new FrameLayout.LayoutParams((int)img_width - img_bmp.getWidth() - (int)(50.0f * root.getIMAGE_SCALE()), ViewGroup.LayoutParams.MATCH_PARENT);
			branch_name_lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			branch_name_lp.topMargin = (int)(10.0f*pos_scale);
			branch_name_lp.bottomMargin = (int)(10.0f*pos_scale);
			branch_name.setLayoutParams(branch_name_lp);
			frame.addView(branch_name);
			//矢印追加
			img_bmp = BitmapFactory.decodeResource(resource, R.drawable.info_icon_arrow);
			if(root.getIMAGE_SCALE()!=1.0f){
				float width = img_bmp.getWidth() * root.getIMAGE_SCALE();
				float height = img_bmp.getHeight() * root.getIMAGE_SCALE();
				img_bmp = CommonMethod.img_resize(img_bmp, width, height);
			}
			ImageView branch_arrow = new ImageView(getActivity());
			branch_arrow.setImageBitmap(img_bmp);
			FrameLayout.LayoutParams branch_arrow_lp = 
					new FrameLayout.LayoutParams(img_bmp.getWidth(), img_bmp.getHeight());
			branch_arrow_lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			branch_arrow_lp.rightMargin = (int)(20.0f*pos_scale);
			branch_arrow.setLayoutParams(branch_arrow_lp);
			frame.addView(branch_arrow);
			//アクションの登録
			frame.setOnClickListener(new FrameLayout.OnClickListener() {
				@Override
	            public void onClick(View v) {
					//バンドルの生成
					ShopInfoData shop = info.getShop_Branch().get(0);
					Bundle bundle = new Bundle();
					bundle.putInt("INFO_ID", shop.getShop_ID());
					listener.move_page(TAG, "move_branch", bundle);
	            }
			});
			// The first branch row goes in before any divider.
			branch_frame.addView(frame);
			//リストの作成(先頭の支店は作成済みのため1から)
			for(int i=1; i<info.getShop_Branch().size(); i++) {
				//区切り線
				img_bmp = BitmapFactory.decodeResource(resource, R.drawable.common_line);
				if(root.getIMAGE_SCALE()!=1.0f){
					float width = root.getDEVICE_WIDTH();
					float height = img_bmp.getHeight() * root.getIMAGE_SCALE();
					img_bmp = CommonMethod.img_resize(img_bmp, width, height);
				}
				// The common_line bitmap is device width when scaled, or its natural width at
				// scale 1.0, and it sets the name width for this row.
				float line_width = img_bmp.getWidth();
				ImageView line_image = new ImageView(getActivity());
				line_image.setImageBitmap(img_bmp);
				LinearLayout.LayoutParams line_lp =
					new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);	
				line_image.setLayoutParams(line_lp);
				branch_frame.addView(line_image);
				//矢印
				img_bmp = BitmapFactory.decodeResource(resource, R.drawable.info_icon_arrow);
				if(root.getIMAGE_SCALE()!=1.0f){
					float width = img_bmp.getWidth() * root.getIMAGE_SCALE();
					float height = img_bmp.getHeight() * root.getIMAGE_SCALE();
					img_bmp = CommonMethod.img_resize(img_bmp, width, height);
				}
				ShopInfoData branch_shop = info.getShop_Branch().get(i);

				//リスト表示				
				FrameLayout branch_frame_row = new FrameLayout(getActivity());
				TextView branch_row_name = new TextView(getActivity());
				branch_row_name.setTextColor(Color.BLACK);
				branch_row_name.setGravity(Gravity.CENTER_VERTICAL);
				branch_row_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
				branch_row_name.setText(branch_shop.getShop_Name());
				branch_row_name.setPadding(
					(int)(20.0f*pos_scale),
					0,
					(int)(20.0f*pos_scale),
					0);
				FrameLayout.LayoutParams row_name_lp =
					new FrameLayout.LayoutParams((int)line_width - img_bmp.getWidth() - (int)(50.0f * root.getIMAGE_SCALE()), ViewGroup.LayoutParams.MATCH_PARENT);
					row_name_lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
					row_name_lp.topMargin = (int)(10.0f*pos_scale);
					row_name_lp.bottomMargin = (int)(10.0f*pos_scale);
				branch_row_name.setLayoutParams(row_name_lp);
				branch_frame_row.addView(branch_row_name);
				//矢印
				ImageView row_arrow = new ImageView(getActivity());
				row_arrow.setImageBitmap(img_bmp);
				FrameLayout.LayoutParams row_arrow_lp =
					new FrameLayout.LayoutParams(img_bmp.getWidth(), img_bmp.getHeight());
					row_arrow_lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
					row_arrow_lp.rightMargin = (int)(20.0f*pos_scale);
				row_arrow.setLayoutParams(row_arrow_lp);
				branch_frame_row.addView(row_arrow);
				//アクションの登録用
				final int index = i;
				branch_frame_row.setOnClickListener(new FrameLayout.OnClickListener() {
					@Override
		            public void onClick(View v) {
						ShopInfoData shop = info.getShop_Branch().get(index);
						//バンドルの生成
						Bundle bundle = new Bundle();
						bundle.putInt("INFO_ID", shop.getShop_ID());
						listener.move_page(TAG, "move_branch", bundle);
		            }
				});
				branch_frame.addView(branch_frame_row);
			}

			//支店フレーム追加
			int padding = (int)CommonMethod.px2dip(getActivity(), 30);
			LinearLayout.LayoutParams branch_lp =
				new LinearLayout.LayoutParams(
					(int)(root.getDEVICE_WIDTH() - 34.0f * root.getIMAGE_SCALE()),
					ViewGroup.LayoutParams.WRAP_CONTENT,
					1.0f);
			branch_lp.gravity = Gravity.CENTER_HORIZONTAL;
			branch_lp.topMargin = padding;
			// Whichever section is last gets a 110×pos_scale bottom margin: here the branch frame,
			// otherwise the info frame in the else branch.
			branch_lp.bottomMargin = (int)(110.0f*pos_scale);
			branch_frame.setLayoutParams(branch_lp);
			layout.addView(branch_frame);
		} else {//支店無しレイアウト
			//店舗情報フレーム	
			LinearLayout.LayoutParams info_lp =
					new LinearLayout.LayoutParams(
						(int)(root.getDEVICE_WIDTH() - 34.0f * root.getIMAGE_SCALE()),
						ViewGroup.LayoutParams.WRAP_CONTENT,
						1.0f);
			// Reached for branches, access-image pages, or a main shop without branches. The info
			// frame's params are replaced with the same width and weight plus the closing bottom
			// margin.
			info_lp.gravity = Gravity.CENTER_HORIZONTAL;
			info_lp.bottomMargin = (int)(110.0f*pos_scale);
			info_frame.setLayoutParams(info_lp);
		}
	}
	
	//テーブルの作成
	private class AccessTableRow extends TableRow {
		
		/**
		 * Row types passed to create_table_row; each selects an icon and a label.
		 */
		static final int HOMEPAGE	= 0;
		static final int MAIL		= 1;
		static final int LINE		= 2;
		static final int TWITTER	= 3;
		static final int FACEBOOK	= 4;
		static final int BLOG		= 5;
		
		public AccessTableRow(Context context) {
			super(context);
		}

		//行の作成
		private TableRow create_table_row(int type){
			// Styles and fills this row itself and returns it, so each instance is meant for one
			// call; a second call would add another icon and label pair.
			setBackgroundResource(R.drawable.info_table_bg);
			//アイコン
			int icon_id = 0;
			String label_text = "";
			// Homepage and mail labels are replaced by string resources when resource is set; the
			// other types use fixed text.
			switch(type) {
			case HOMEPAGE:
				icon_id = R.drawable.info_icon_web;
				label_text = "ホームページ";
				if(resource!=null){
					label_text = resource.getString(R.string.access_homepage);
				}
				break;
			case MAIL:
				icon_id = R.drawable.info_icon_mail;
				label_text = "メールを送る";
				if(resource!=null){
					label_text = resource.getString(R.string.access_mail);
				}
				break;
			case LINE:
				icon_id = R.drawable.info_icon_line;
				label_text = "LINE";
				break;
			case TWITTER:
				icon_id = R.drawable.info_icon_twitter;
				label_text = "Twitter";
				break;
			case FACEBOOK:
				icon_id = R.drawable.info_icon_facebook;
				label_text = "Facebook";
				break;
			case BLOG:
				icon_id = R.drawable.info_icon_blog;
				label_text = "Blog";
				break;
			// An unknown type leaves icon_id at 0 and the label empty.
			default:
			}
			
			int _left_margin = 60;

			// The icon's left margin comes from CommonMethod.px2dip applied to 60; its top and
			// bottom margins come from the same call applied to 0.
			int _side_adj = (int)CommonMethod.px2dip(getActivity(),_left_margin);
			int _top_adj = (int)CommonMethod.px2dip(getActivity(),0);
			
			ImageView icon_image = new ImageView(getActivity());
			TextView label = new TextView(getActivity());
			icon_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			//アイコン
			Bitmap icon_bmp = BitmapFactory.decodeResource(resource, icon_id);
			// The icon is resized to a square of 10% of the device width, for example 108 px on a
			// 1080-wide screen.
			int img_size = (int)(root.getDEVICE_WIDTH() * 0.1);
			icon_bmp = CommonMethod.img_resize(icon_bmp, img_size, img_size);
	        icon_image.setImageBitmap(icon_bmp);
			//ラベル
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			label.setTypeface(null, Typeface.BOLD);
			label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			label.setTextColor(Color.parseColor("#5b5b5a"));
			label.setMaxLines(1);
			label.setText(label_text);
			
			TableRow.LayoutParams icon_lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			icon_lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			icon_lp.leftMargin = _side_adj;
			icon_lp.topMargin = _top_adj;
			icon_lp.bottomMargin = _top_adj;
			addView(icon_image, icon_lp);
			
			// The label cell height, 15% of the device width (162 px at 1080), sets the row
			// height. The icon fills that height and is centered inside it.
			int cell_size = (int)(root.getDEVICE_WIDTH()*0.15);
			TableRow.LayoutParams label_lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cell_size);
			label_lp.gravity = Gravity.LEFT;
			addView(label, label_lp);
			return this;
		}
	}

	private TableLayout.LayoutParams createParam(int w, int h) {
		return new TableLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Receives every image this fragment requests through PalletImageData. "maintenance" is
	 * forwarded as an event; any other name than "request_map" is the header image. A null bitmap
	 * is ignored.
	 */
	@Override
	public void img_callback(Bitmap bmp, String request_name) {
		// Any name other than request_map and maintenance, with a bitmap present, is treated as
		// the header. The bitmap is scaled by the image scale when that is not 1.0.
		if(request_name!=null && bmp != null && !request_name.equals("request_map") && !request_name.equals("maintenance")){
			if(root.getIMAGE_SCALE()!=1.0f){
				float width = bmp.getWidth() * root.getIMAGE_SCALE();
				float height = bmp.getHeight() * root.getIMAGE_SCALE();
				bmp = CommonMethod.img_resize(bmp, width, height);
			}
			if(header_img != null)
				header_img.setImageBitmap(bmp);
		} else if(request_name.equals("maintenance")){
			// Maintenance is forwarded to the listener without a payload.
			listener.send_event(TAG, "maintenance", null);
		} else if(bmp != null){//マップ取得

			// This branch is the map response. It runs only when a bitmap is present.
			Log.d(TAG,"requestback");
			//幅と高さのサイズを合わせる
			int size = (int)(root.getDEVICE_WIDTH() - 50.0f * root.getIMAGE_SCALE());

			// Forces the map to the square display size, so a 300x300 download becomes 980x980 on
			// a 1080-wide screen at image scale 2.0.
			bmp = CommonMethod.img_resize(bmp, size, size);

			//マップ外を透過色に設定
			Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			// Covers everything except the bottom 5 pixel rows; the compositing steps below use it
			// to decide which rows keep the rounded corners.
			Rect rect_b = new Rect(0, 0, bmp.getWidth(), bmp.getHeight()-5);
			RectF rectf = new RectF(
				0,
				0,
				bmp.getWidth(),
				bmp.getHeight()
			);

			Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			Paint paint = new Paint();

			// Corner radii are 1/24 of each side, about 40 px for 980. The default opaque paint
			// draws the rounded mask into the transparent output.
			canvas.drawRoundRect(rectf, bmp.getWidth()/24, bmp.getHeight()/24, paint);
			// SRC_IN keeps map pixels only where the mask is opaque, leaving the four corners
			// transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bmp, rect, rect, paint);
			// DST_ATOP with the opaque paint makes every pixel inside rect_b opaque, filling the
			// transparent top corners with the paint color while keeping map pixels elsewhere. The
			// bottom 5 rows are untouched.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
			canvas.drawRect(rect_b, paint);
			// Redrawing the map with SRC_IN replaces the filled corners with map pixels. The
			// rounded cut-out therefore survives only in the bottom 5 rows, and the top corners
			// come out square.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bmp, rect, rect, paint);
			
			// The map view may not exist yet if this response comes before do_layout, in which
			// case the bitmap is dropped.
			if(map != null) {
				map.setImageBitmap(output);
			}
		}
	}
}
