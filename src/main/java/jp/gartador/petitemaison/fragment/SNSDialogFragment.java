/*
 * Builds a share dialog entirely in code on a title-less, fullscreen Dialog with a transparent
 * background, whose content layout supplies one FrameLayout. onCreate reads the "PAGE_DIALOG"
 * argument into pdlg, creates that Dialog and calls init_layout, and onCreateDialog hands the same
 * Dialog back to the framework. Every child view is placed by absolute margins multiplied by the
 * host activity's window and image scales. Page 2 gets its own background, a shorter text box, a
 * visible read-only text area and lower buttons. update_layout only edits the views init_layout
 * created, so it may run only after onCreate.
 */
package jp.gartador.petitemaison.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.method.CommonMethod;

public class SNSDialogFragment extends DialogFragment {

	private String TAG = "SNSDialogFragment";
	
	private RootActivityImpl root;
	/**
	 * Built and filled in onCreate, then returned unchanged by onCreateDialog, so every child view
	 * exists before the framework shows the dialog.
	 */
	private Dialog root_dlg;
	
	private FrameLayout frame;
	private ImageView img_bg;
	private TextView title;
	ScrollView scroll;
	TextView link_title;
	TextView link_url;
	private EditText send_text;
	ImageButton btn_cancel;
	ImageButton btn_share;
	
	/**
	 * Page selector: 2 picks the Facebook-style layout in every switch below, 0 and 1 differ only
	 * in title text, and any other value keeps the default layout with no title text.
	 */
	private int pdlg;
	
	Resources resource;

	/**
	 * The switches on pdlg use 0, 1 and 2, which match the declaration order of these constants.
	 */
	public static enum PAGE_DIALOG {
		LINE,
		TWITTER,
		FACEBOOK
	}
	
	/**
	 * Must be called before either button can be pressed, since both click handlers call the
	 * listener directly.
	 */
	public void setSNSDialogCallbackListener(
			OnSNSDialogCallbackListener listener) {
		_listener = listener;
	}
	
	private OnSNSDialogCallbackListener _listener = null;
	
	/**
	 * cancel and share are each called from their button's click handler just before the dialog
	 * dismisses itself.
	 */
	public interface OnSNSDialogCallbackListener {
		public void cancel();
		public void share();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("dialog", "onCreate");
        super.onCreate(savedInstanceState);
        
        root = (RootActivityImpl)getActivity();
        resource = getActivity().getResources();
        // Bundle.getInt returns 0 when the key is absent, which selects the LINE title.
        pdlg = getArguments().getInt("PAGE_DIALOG");
        
        root_dlg = new Dialog(getActivity());
        /* ダイアログウィンドウのタイトルバー非表示 */
        root_dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN is set under its own mask.
        root_dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With a transparent window background, only the bitmap added in init_layout shows as the
        // dialog's shape.
        root_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        /* レイアウト設定 */
        root_dlg.setContentView(R.layout.fragment_sns_dialog);
        
        /* ダイアログ初期化コール */
        init_layout();
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the prebuilt dialog instead of making a new one, so the views from init_layout
        // are the ones shown.
        return root_dlg;
    }
    
    // XMLを使わないダイアログレイアウトの初期化
    public void init_layout() {

        Bitmap bmp;
    	// Margins below are given in base units and multiplied by both scales; with WINDOW_SCALE
    	// 0.5 and IMAGE_SCALE 2.0 the factor is 1.0, so the text box's 180 top margin stays 180
    	// pixels.
    	float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
    	
    	/* 共有ダイアログ */
        /* 背景 */
    	frame = (FrameLayout)root_dlg.findViewById(R.id.sns_dialog_frame);
    	// The default background is decoded first and replaced only for page 2.
    	bmp = BitmapFactory.decodeResource(resource,R.drawable.introduce_sns_bg);
    	switch (pdlg) {

		case 2:
	    	bmp = BitmapFactory.decodeResource(resource,R.drawable.introduce_sns_bg_fb);
			break;
			
		default:
			break;
		}
        // Resizes only when the scale is not 1; the width and height of this bitmap then drive the
        // sizes of the background view, text box and scroll area.
        if (root.getIMAGE_SCALE() != 1.0f) {
        	bmp=CommonMethod.img_resize(bmp,bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight()*root.getIMAGE_SCALE());
        }
        img_bg = new ImageView(getActivity());
        img_bg.setImageBitmap(bmp);
        // The background view is exactly the bitmap's size and centred in the frame.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(bmp.getWidth(),bmp.getHeight()); 
        fl.gravity = Gravity.CENTER;
        img_bg.setLayoutParams(fl);
        frame.addView(img_bg);
        
        /* タイトル表示 */
    	title = new TextView(getActivity());
    	title.setTextColor(Color.WHITE);
        // The cast truncates, so a scale of 1.3 gives 22.1, which becomes 22.
        title.setTextSize((int) (17 * root.getIMAGE_SCALE()));
        title.setTypeface(null,Typeface.BOLD);
        
        switch (pdlg) {

		case 0:
	    	String dlg_title = resource.getString(R.string.dialog_introduce_line);
	        title.setText(dlg_title);
			break;
			
		case 1:
	        dlg_title = resource.getString(R.string.dialog_introduce_twitter);
	        title.setText(dlg_title);
			break;
			
		case 2:
	        dlg_title = resource.getString(R.string.dialog_introduce_facebook);
	        title.setText(dlg_title);
			break;
			
		default:
			break;
		}

        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
        		(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The title sits 15 units down and 30 units in from the frame's top-left corner.
        params.topMargin = (int) (15.0 * pos_scale);
        params.leftMargin = (int) (30.0 * pos_scale);
        title.setLayoutParams(params);
        frame.addView(title);
        
        /* 送信内容 */
        send_text = new EditText(getActivity());
        send_text.setTextSize((int) (14 * root.getIMAGE_SCALE()));
        send_text.setTextColor(Color.BLACK);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable;
        // removing the EditText's default background lets the bitmap show through.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
        	send_text.setBackgroundDrawable(null);
        } else {
        	send_text.setBackground(null);
        }
    	String dlg_top = resource.getString(R.string.dialog_introduce_top);
    	String dlg_center = resource.getString(R.string.dialog_introduce_center);
    	String dlg_last = resource.getString(R.string.dialog_introduce_last);
        // Default text is app name, top string, introduction URL, centre string, user ID and last
        // string, in that order.
        String txt = RootActivityImpl.app_data.getApp_Name() + dlg_top
        		+ RootActivityImpl.app_data.getApp_Introduce_Url() + dlg_center
        		+ RootActivityImpl.user_data.getUser_ID() + dlg_last;
        // On page 2 the text box starts with a single space instead of the prepared message.
        switch (pdlg) {

		case 2:
			txt = " ";
			break;
			
		default:
			break;
		}
        send_text.setText(txt);
        send_text.setPadding(5, 5, 5, 5);
        send_text.setGravity(Gravity.TOP|Gravity.LEFT);
        
		// The text box is 89% of the background's width and half its height; a 600 by 800
		// background gives 534 by 400, and page 2 uses 30% height, giving 534 by 240.
		FrameLayout.LayoutParams send_params = new FrameLayout.LayoutParams
				((int) (bmp.getWidth() * 0.89), (int) (bmp.getHeight() * 0.5));
        switch (pdlg) {

		case 2:
			send_params = new FrameLayout.LayoutParams
					((int) (bmp.getWidth() * 0.89), (int) (bmp.getHeight() * 0.3));
			break;
			
		default:
			break;
		}
		// Top margin 180 units, left 30 units, whatever the page.
		send_params.topMargin = (int) (180.0 * pos_scale);
		send_params.leftMargin = (int) (30.0 * pos_scale);
		send_text.setLayoutParams(send_params);
        frame.addView(send_text);
        
        /* 紹介文、リンク表示 */
        scroll = new ScrollView(getActivity());
		LinearLayout linear = new LinearLayout(getActivity());
		linear.setOrientation(LinearLayout.VERTICAL);
        
		/* 紹介文 */
		link_title = new TextView(getActivity());
		link_title.setTextColor(Color.BLACK);
		link_title.setTextSize((int) (15 * root.getIMAGE_SCALE()));
		link_title.setGravity(Gravity.CENTER_HORIZONTAL);
		// Disabling the view keeps this text from reacting to input.
		link_title.setEnabled(false);
		String dlg_txt = resource.getString(R.string.dialog_introduce_txt);
		// The user ID is appended, followed by a full-width closing parenthesis.
		link_title.setText(dlg_txt + RootActivityImpl.user_data.getUser_ID() + "）");
		
		LinearLayout.LayoutParams links = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		links.setMargins((int) (10 * root.getIMAGE_SCALE()), (int) (30 * pos_scale), 
				(int) (10 * root.getIMAGE_SCALE()), 0);
		link_title.setLayoutParams(links);
		linear.addView(link_title);
		
		/* アプリURL */
		link_url = new TextView(getActivity());
		link_url.setTextColor(Color.parseColor("#858585"));
		link_url.setTextSize((int) (10 * root.getIMAGE_SCALE()));
		link_url.setText(RootActivityImpl.app_data.getApp_Introduce_Url());
		link_url.setGravity(Gravity.CENTER_HORIZONTAL);
		
		links = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		links.setMargins((int) (10 * root.getIMAGE_SCALE()), (int) (10 * root.getIMAGE_SCALE()), 
				(int) (10 * root.getIMAGE_SCALE()), 0);
		link_url.setLayoutParams(links);
		
		/* スクロール設定 */
		scroll.addView(linear);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setScrollBarStyle(3);
		FrameLayout.LayoutParams scroll_params = new FrameLayout.LayoutParams
				((int) (bmp.getWidth() * 0.89), (int) (bmp.getWidth() * 0.235));
		scroll_params.topMargin = (int) (396.0 * pos_scale);
		scroll_params.leftMargin = (int) (30.0 * pos_scale);
		scroll.setLayoutParams(scroll_params);
		/* スクロールをタッチ出来ないようにする */
		scroll.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// INVISIBLE rather than GONE, so the view is still laid out on every page but only drawn
		// on page 2.
		scroll.setVisibility(View.INVISIBLE);
        switch (pdlg) {

		case 2:
			scroll.setVisibility(View.VISIBLE);
			break;
			
		default:
			break;
		}
		frame.addView(scroll);
		
        /* キャンセルボタン */
        bmp = BitmapFactory.decodeResource(resource,R.drawable.introduce_sns_cancel);
        if (root.getIMAGE_SCALE() != 1.0f) {
        	bmp=CommonMethod.img_resize(bmp,bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight()*root.getIMAGE_SCALE());
        }
        btn_cancel = new ImageButton(getActivity());
        btn_cancel.setImageBitmap(bmp);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
        	btn_cancel.setBackgroundDrawable(null);
        } else {
        	btn_cancel.setBackground(null);
        }
        btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Notifies the listener first, then closes the dialog.
				_listener.cancel();
				SNSDialogFragment.this.dismiss();
			}
		});
		send_params = 
        		new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		// Buttons sit at 486 units from the top, or 539 on page 2, which has a taller text area
		// above them.
		send_params.topMargin = (int) (486.0 * pos_scale);
		
        switch (pdlg) {
			
		case 2:
			send_params.topMargin = (int) (539.0 * pos_scale);
			
			break;
			
		default:
			break;
		}
		
		// Cancel is 30 units in from the left, on the same row as share at 267.
		send_params.leftMargin = (int) (30.0 * pos_scale);
		btn_cancel.setLayoutParams(send_params);
        frame.addView(btn_cancel);
        
        /* 共有ボタン */
        bmp = BitmapFactory.decodeResource(resource,R.drawable.introduce_sns_share);
        if (root.getIMAGE_SCALE() != 1.0f) {
        	bmp=CommonMethod.img_resize(bmp,bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight()*root.getIMAGE_SCALE());
        }
        btn_share = new ImageButton(getActivity());
        btn_share.setImageBitmap(bmp);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
        	btn_share.setBackgroundDrawable(null);
        } else {
        	btn_share.setBackground(null);
        }
        btn_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Notifies the listener first, then closes the dialog.
				_listener.share();
				SNSDialogFragment.this.dismiss();
			}
		});
		send_params = 
        		new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		send_params.topMargin = (int) (486.0 * pos_scale);
        switch (pdlg) {

		case 2:
			send_params.topMargin = (int) (539.0 * pos_scale);
			break;
			
		default:
			break;
		}
		send_params.leftMargin = (int) (267.0 * pos_scale);
		btn_share.setLayoutParams(send_params);
		frame.addView(btn_share);
    }
    
    public String getSend_Text() {
    	// Returns the current contents, including any text the user has typed; send_text exists
    	// only after onCreate has run init_layout.
    	return send_text.getText().toString();
    }
    
    // XMLを使わないダイアログレイアウトの再作成
    public void update_layout(int pdlg) {

        // Reuses the views from init_layout, so it adds nothing to the frame; the parameter
        // shadows the field, so the pdlg field keeps the argument value.
        Bitmap bmp;
        FrameLayout.LayoutParams params;
    	float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        /* タイトル表示 */
        switch (pdlg) {

		case 0:
	    	String dlg_title = resource.getString(R.string.dialog_introduce_line);
	        title.setText(dlg_title);
			break;
			
		case 1:
	        dlg_title = resource.getString(R.string.dialog_introduce_twitter);
	        title.setText(dlg_title);
			break;
			
		case 2:
	        dlg_title = resource.getString(R.string.dialog_introduce_facebook);
	        title.setText(dlg_title);
			break;
			
		default:
			break;
		}
        // Asks the title to redraw with its new text.
        title.invalidate();
        
        /* スクロール */
		scroll.setVisibility(View.INVISIBLE);
        bmp = BitmapFactory.decodeResource(resource,R.drawable.introduce_sns_bg);
        
        switch (pdlg) {
		case 2:
			scroll.setVisibility(View.VISIBLE);
	    	bmp = BitmapFactory.decodeResource(resource,R.drawable.introduce_sns_bg_fb);
			break;
			
		default:
			break;
		}
        if (root.getIMAGE_SCALE() != 1.0f) {
        	bmp=CommonMethod.img_resize(bmp,bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight()*root.getIMAGE_SCALE());
        }
        img_bg.setImageBitmap(bmp);
        String dlg_top = resource.getString(R.string.dialog_introduce_top);
        String dlg_center = resource.getString(R.string.dialog_introduce_center);
        String dlg_last = resource.getString(R.string.dialog_introduce_last);
        // Built in the same order as in init_layout, but starting with the shop name from
        // info_list.
        String txt = RootActivityImpl.info_list.getShop_Name() + dlg_top
        		+ RootActivityImpl.app_data.getApp_Introduce_Url() + dlg_center
        		+ RootActivityImpl.user_data.getUser_ID() + dlg_last;
		switch (pdlg) {
		// Page 2 refreshes the user ID in link_title and empties the text box.
		case 2:
	    	String dlg_txt = resource.getString(R.string.dialog_introduce_txt);
			link_title.setText(dlg_txt + RootActivityImpl.user_data.getUser_ID() + "）");
			txt = "";
			break;

		default:
			break;
		}
        send_text.setText(txt);
        send_text.setPadding(5, 5, 5, 5);
        send_text.setGravity(Gravity.TOP|Gravity.LEFT);

        // Same size rules as init_layout: 89% of the width, with half the height, or 30% on page
        // 2.
        params = new FrameLayout.LayoutParams
				((int) (bmp.getWidth() * 0.89), (int) (bmp.getHeight() * 0.5));
        switch (pdlg) {

		case 2:
			params = new FrameLayout.LayoutParams
					((int) (bmp.getWidth() * 0.89), (int) (bmp.getHeight() * 0.3));
			break;
			
		default:
			break;
		}
		params.topMargin = (int) (180.0 * pos_scale);
		params.leftMargin = (int) (30.0 * pos_scale);
		send_text.setLayoutParams(params);
		
        bmp = BitmapFactory.decodeResource(resource,R.drawable.introduce_sns_cancel);
        if (root.getIMAGE_SCALE() != 1.0f) {
        	bmp=CommonMethod.img_resize(bmp,bmp.getWidth()*root.getIMAGE_SCALE(),bmp.getHeight()*root.getIMAGE_SCALE());
        }
        params = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		// Same positions as init_layout: 486 units from the top, or 539 on page 2.
		params.topMargin = (int) (486.0 * pos_scale);
		params.leftMargin = (int) (30.0 * pos_scale);

        switch (pdlg) {
			
		case 2:
			params.topMargin = (int) (539.0 * pos_scale);
			break;

		default:
			break;
		}
		btn_cancel.setLayoutParams(params);
        
        params = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		params.topMargin = (int) (486.0 * pos_scale);

        switch (pdlg) {
			
		case 2:
			params.topMargin = (int) (539.0 * pos_scale);
			break;
			
		default:
			break;
		}
		// The share button keeps its 267-unit left margin.
		params.leftMargin = (int) (267.0 * pos_scale);
		btn_share.setLayoutParams(params);
    }
}
