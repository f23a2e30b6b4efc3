/*
 * Provides the screen for creating or editing one timeline entry: four image slots, a comment box,
 * the entry's date and, for existing entries, a delete button. When an id is passed in, the
 * matching entry is looked up in the shared timeline list, and its comment and images are loaded;
 * images are downloaded through PalletImageData and come back in img_callback. Tapping a slot
 * records which slot was tapped and sends an event to the host, which later delivers the picked
 * picture through setImage. The host then uploads pending images by repeating update_uri, then
 * set_regist, while check_regist is true. After that it builds the request with getUpdateParam, or
 * getRemoveParam for deletion.
 */
package jp.gartador.petitemaison.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.data.TimeLineDataList;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

public class TimelineEditFragment extends AbstractCommonFragment
		implements PalletImageData.OnPalletImageDataCallbackListener {

	/**
	 * Set in both onCreate and onCreateView; used for scale factors, device size, navigation and
	 * footer control.
	 */
	RootActivityImpl root;
    Resources resource;

    RelativeLayout root_view;

	/**
	 * Stays null for a new entry, or when no list entry matches the id and has a comment different
	 * from the install text.
	 */
	TimeLineDataList.TimeLineData timeline = null;

    /**
     * Expected to hold at least three "/"-separated parts (year, month, day), because both
     * parameter builders index date[0] to date[2].
     */
    String timeline_date;

    ImageView img_top_left;
    ImageView img_top_right;
    ImageView img_bottom_left;
    ImageView img_bottom_right;
    EditText comment;

    /**
     * Downloads existing images; each request is keyed by the image id as a string, and that key
     * is returned as img_callback's info.
     */
    PalletImageData img_get;

    /**
     * Acts as a busy lock: while true, taps on image slots are ignored. getUpdate sets it, and it
     * is cleared on an empty comment or by the delete button.
     */
    boolean isAdd = false;
    /**
     * Which slot is waiting for a picked picture: 1 top-left, 2 top-right, 3 bottom-left, 4
     * bottom-right, 0 none.
     */
    int update_img = 0;
    /**
     * Each update_* holds -1 for an empty slot, 0 for a locally picked image not yet uploaded, or
     * a positive server image id.
     */
    int update_top_left = -1;
    int update_top_right = -1;
    int update_bottom_left = -1;
    int update_bottom_right = -1;

    Uri uri_top_left;
    Uri uri_top_right;
    Uri uri_bottom_left;
    Uri uri_bottom_right;

    /**
     * Each is_* flags a slot whose picked image still has to be uploaded; the matching uri_* holds
     * its source.
     */
    boolean is_top_left = false;
    boolean is_top_right = false;
    boolean is_bottom_left = false;
    boolean is_bottom_right = false;

    /**
     * -1 means a new entry; any other value is the id of an existing entry to edit.
     */
    int timeline_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        TAG = "TimelineEditFragment";

    	isAdd = false;

        // 画像ダウンロード
        img_get = new PalletImageData(getActivity());
        img_get.setOnPalletImageDataCallbackListener(this);

        // 受け取りデータ
        Bundle bundle = getArguments();
        // getArguments() must be non-null here, so the fragment has to be created with both keys
        // in its arguments.
        timeline_date = bundle.getString("TIMELINE_DATE");
        timeline_id = bundle.getInt("TIMELINE_ID");
        Log.d(TAG, String.valueOf(timeline_id));

        root = (RootActivityImpl)getActivity();
        resource = getActivity().getResources();

        // Entries whose comment equals this install text are skipped, so such an entry is never
        // loaded for editing even when its id matches.
        String txt = resource.getString(R.string.timeline_install_txt);

        // タイムラインデータ
        if(timeline_id != -1) {
            for(TimeLineDataList.TimeLineData _timeline : RootActivityImpl.timeline_list.getTimeline_Data()) {
                if(_timeline.getTimeLine_ID() == timeline_id) {
                    if(!_timeline.getTimeLine_Comment().equals(txt)){
                        timeline = _timeline;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {

        // do_layout must run before set_timeline, because set_timeline writes into the comment
        // view and its downloads later fill the image views that do_layout creates.
        root_view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_edit, null);
        root_view.setBackgroundResource(R.drawable.base_wood_bg);
        
        root = (RootActivityImpl) getActivity();
        resource = getActivity().getResources();

    	do_layout();

    	set_timeline();

        return root_view;
    }

	@Override
    public void onResume() {

    	super.onResume();

        if(root != null) {

        	root.move_end();

            // The navigation and footer parts may be absent, so each is null-checked before it is
            // reconfigured for this screen.
            if(root.fragment_navigation != null) {

                root.fragment_navigation.set_left(2);
                root.fragment_navigation.set_left_action(2);
                root.fragment_navigation.set_right(3);
                root.fragment_navigation.set_right_action(3);
            }

            if(root.fragment_footer != null) {

            	root.show_footer(false);
            }
        }
    }

    @Override
    public void onDestroy() {

       // Detaches the dynamically added children and drops the layout reference when the fragment
       // is destroyed.
       if(root_view != null) {

    	   root_view.removeAllViews();

    	   root_view = null;
        }

       super.onDestroy();
    }

    private void do_layout() {

    	// フレーム
    	ScrollView sv = (ScrollView)root_view.findViewById(R.id.scrollView1);
    	FrameLayout layout = (FrameLayout)sv.findViewById(R.id.timeline_edit_frame);

    	// Margins use WINDOW_SCALE × IMAGE_SCALE, while view sizes use IMAGE_SCALE alone. For
    	// example, with a window scale of 0.5 and an image scale of 2, a topMargin of 80 becomes
    	// 80 × 1.0 = 80 px.
    	float pos_scale = root.getWINDOW_SCALE();

    	// 画像読み込み倍率
    	pos_scale *= root.getIMAGE_SCALE();

        // タイトル
        String dlg_title = resource.getString(R.string.timeline_edit_title);

        TextView title = new TextView(getActivity());
        title.setTextSize(16 * root.getIMAGE_SCALE());
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextColor(Color.BLACK);
        title.setText(dlg_title);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        fl.gravity = Gravity.TOP;
        fl.topMargin = (int)(18 * pos_scale);

        title.setLayoutParams(fl);

        layout.addView(title);

        // 枠
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getActivity().getResources().getDisplayMetrics());

        // The bitmap is decoded only to size the slot; the slot draws the same drawable as its
        // background, and the picked image is set on top later.
        Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_edit_image_add_icon);

        // 倍率に合わせて拡大縮小
        if ( root.getIMAGE_SCALE() != 1.0f ) {
        	bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }

        img_top_left = new ImageView(getActivity());
        img_top_left.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img_top_left.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
        img_top_left.setPadding(padding, padding, padding, padding);
        img_top_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	// 送信中は処理しない
            	if( !isAdd ) {

            		// 処理中
                    update_img = 1;

            		// The host is expected to obtain a picture and hand it back through setImage.
            		listener.send_event(TAG, "timeline_edit_get", null);
            	}
            }
        });

        fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());

        fl.gravity = Gravity.TOP;
        fl.topMargin = (int)(80 * pos_scale);
        fl.leftMargin = (int)(15 * pos_scale);

        img_top_left.setLayoutParams(fl);

        layout.addView(img_top_left);

        bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_edit_image_add_icon);

        // 倍率に合わせて拡大縮小
        if ( root.getIMAGE_SCALE() != 1.0f ) {
        	bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }

        img_top_right = new ImageView(getActivity());
        img_top_right.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img_top_right.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
        img_top_right.setPadding(padding, padding, padding, padding);
        img_top_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	// 送信中は処理しない
            	if( !isAdd ) {

            		// 処理中
                    update_img = 2;

            		listener.send_event(TAG, "timeline_edit_get", null);
            	}
            }
        });

        fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());

        fl.gravity = Gravity.TOP;
        fl.topMargin = (int)(80 * pos_scale);
        // Right-column slots sit at 326 scaled units from the left, and bottom-row slots at 390
        // units from the top; the other three slots follow the same pattern as the first.
        fl.leftMargin = (int)(326 * pos_scale);

        img_top_right.setLayoutParams(fl);

        layout.addView(img_top_right);

        bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_edit_image_add_icon);

        // 倍率に合わせて拡大縮小
        if ( root.getIMAGE_SCALE() != 1.0f ) {
        	bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }

        img_bottom_left = new ImageView(getActivity());
        img_bottom_left.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img_bottom_left.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
        img_bottom_left.setPadding(padding, padding, padding, padding);
        img_bottom_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	// 送信中は処理しない
            	if( !isAdd ) {

            		// 処理中
                    update_img = 3;

            		listener.send_event(TAG, "timeline_edit_get", null);
            	}
            }
        });

        fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());

        fl.gravity = Gravity.TOP;
        fl.topMargin = (int)(390 * pos_scale);
        fl.leftMargin = (int)(15 * pos_scale);

        img_bottom_left.setLayoutParams(fl);

        layout.addView(img_bottom_left);

        bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_edit_image_add_icon);

        // 倍率に合わせて拡大縮小
        if ( root.getIMAGE_SCALE() != 1.0f ) {
        	bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }

        img_bottom_right = new ImageView(getActivity());
        img_bottom_right.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img_bottom_right.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
        img_bottom_right.setPadding(padding, padding, padding, padding);
        img_bottom_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	// 送信中は処理しない
            	if( !isAdd ) {

            		// 処理中
                    update_img = 4;

            		listener.send_event(TAG, "timeline_edit_get", null);
            	}
            }
        });

        fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());

        fl.gravity = Gravity.TOP;
        fl.topMargin = (int)(390 * pos_scale);
        fl.leftMargin = (int)(326 * pos_scale);

        img_bottom_right.setLayoutParams(fl);

        layout.addView(img_bottom_right);

		// コメントフレーム
        bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_edit_comment);

        // 倍率に合わせて拡大縮小
        if ( root.getIMAGE_SCALE() != 1.0f ) {
        	bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }

        // A decorative frame drawn behind the comment EditText, which is placed over it.
        ImageView comment_frame = new ImageView(getActivity());
        comment_frame.setImageBitmap(bmp);

        fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());

        fl.gravity = Gravity.TOP;
        fl.topMargin = (int)(720 * pos_scale);
        fl.leftMargin = (int)(15 * pos_scale);

        comment_frame.setLayoutParams(fl);

        layout.addView(comment_frame);

        // 日付
        TextView date_text = new TextView(getActivity());
    	date_text.setTextSize(12 * root.getIMAGE_SCALE());
        date_text.setGravity(Gravity.CENTER_HORIZONTAL);
        date_text.setTextColor(Color.LTGRAY);
        date_text.setText(timeline_date);

        fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        fl.gravity = Gravity.TOP;
    	fl.topMargin = (int)(740 * pos_scale);
    	fl.leftMargin = (int)(465 * pos_scale);

        date_text.setLayoutParams(fl);

        layout.addView(date_text);

        // コメント
        String dlg_hint = resource.getString(R.string.timeline_edit_hint);

        comment = new EditText(getActivity());
        comment.setHint(dlg_hint);
        comment.setGravity(Gravity.TOP);
        comment.setPadding(0, 0, 0, 0);
		comment.setBackgroundColor(Color.TRANSPARENT);
        // A transparent background and software layer let the comment frame image show through the
        // text field.
        comment.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        comment.setOnTouchListener(new View.OnTouchListener() {
			
        	// Returning false leaves the touch unconsumed, so the EditText still handles focus and
        	// the keyboard normally.
        	@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

        // The size comes from device width rather than pos_scale: 87% of the width wide and 15.8%
        // tall. For example, a 1080 px width gives about 939 × 170 px.
        fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.87), (int)(root.getDEVICE_WIDTH() * 0.158));

        fl.gravity = Gravity.TOP;
        fl.topMargin = (int)(810 * pos_scale);
        fl.leftMargin = (int)(39 * pos_scale);

        comment.setLayoutParams(fl);

        layout.addView(comment);

        // 新規作成のときのコメントフレーム位置
        if(timeline_id == -1) {

            fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.87), (int)(root.getDEVICE_WIDTH() * 0.158));

            fl.gravity = Gravity.TOP;
            fl.topMargin = (int)(810 * pos_scale);
            fl.leftMargin = (int)(39 * pos_scale);

            comment.setLayoutParams(fl);
        }

        // 削除ボタン
        if(timeline_id != -1) {

	        bmp = BitmapFactory.decodeResource(resource, R.drawable.timeline_edit_delete);

	        // 倍率に合わせて拡大縮小
	        if ( root.getIMAGE_SCALE() != 1.0f ) {
	        	bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
	        }

	        ImageButton btn_delete = new ImageButton(getActivity());
	        btn_delete.setImageBitmap(bmp);
	        btn_delete.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {

	        	   // Releases the busy lock before asking the host to remove the entry, presumably
	        	   // using getRemoveParam.
	        	   isAdd = false;

	        	   listener.send_event(TAG, "timeline_edit_remove", null);
	            }
	        });

	        fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());

	        fl.gravity = Gravity.TOP;
	    	fl.topMargin = (int)(970 * pos_scale);
	    	fl.bottomMargin = (int)(10 * pos_scale);

	        btn_delete.setLayoutParams(fl);

	        layout.addView(btn_delete);
        }
    }
    
    /**
     * Fills the views from the loaded entry and starts a download for each image id above 0,
     * remembering that id in the slot's update_* field so img_callback can match the result.
     */
    private void set_timeline() {

    	if(timeline != null) {

    		// コメント設定
    		if( !timeline.getTimeLine_Comment().equals(" ") ) {

    			comment.setText(timeline.getTimeLine_Comment());
    		}    			

    		// 画像取得
    		if(timeline.getTimeLine_Image00_ID() > 0) {

    			update_top_left = timeline.getTimeLine_Image00_ID();

                String idx = String.valueOf(update_top_left);

    	        img_get.request_data(getActivity(), "id=" + idx, idx);
    		}

    		// 画像取得
    		if(timeline.getTimeLine_Image01_ID() > 0) {

    			update_top_right = timeline.getTimeLine_Image01_ID();

                String idx = String.valueOf(update_top_right);

    	        img_get.request_data(getActivity(), "id=" + idx, idx);
    		}

    		// 画像取得
    		if(timeline.getTimeLine_Image02_ID() > 0) {

    			update_bottom_left = timeline.getTimeLine_Image02_ID();

                String idx = String.valueOf(update_bottom_left);

    	        img_get.request_data(getActivity(), "id=" + idx, idx);
    		}

    		// 画像取得
    		if(timeline.getTimeLine_Image03_ID() > 0) {

    			update_bottom_right = timeline.getTimeLine_Image03_ID();

                String idx = String.valueOf(update_bottom_right);

    	        img_get.request_data(getActivity(), "id=" + idx, idx);
    		}
    	}
    }

    /**
     * Shrinks the picture by one factor for both sides so it keeps its aspect ratio, first to fit
     * the device width and then the device height. It then puts the picture in the slot recorded
     * by the last tap.
     */
    public void setImage(Bitmap bmp, Uri uri) {

    	// 画像が大きい場合は小さくする
		if(bmp.getWidth() > root.getDEVICE_WIDTH()) {

			float scale = root.getDEVICE_WIDTH() / bmp.getWidth();

        	bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp.getHeight() * scale);
		}

		// 画像が大きい場合は小さくする
		if(bmp.getHeight() > root.getDEVICE_HEIGHT()) {

			float scale = root.getDEVICE_HEIGHT() / bmp.getHeight();

        	bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp.getHeight() * scale);
		}

        switch(update_img) {

        	case 1:

        		// 新しく追加する場合
        		update_top_left = 0;
        		is_top_left = true;

            	img_top_left.setImageBitmap(bmp);
            	uri_top_left = uri;
            	break;

        	case 2:

        		// 新しく追加する場合
        		update_top_right = 0;
        		is_top_right = true;

            	img_top_right.setImageBitmap(bmp);
            	uri_top_right = uri;
            	break;

        	case 3:

        		// 新しく追加する場合
        		update_bottom_left = 0;
        		is_bottom_left = true;

            	img_bottom_left.setImageBitmap(bmp);
            	uri_bottom_left = uri;
            	break;

        	case 4:

        		// 新しく追加する場合
        		update_bottom_right = 0;
        		is_bottom_right = true;

            	img_bottom_right.setImageBitmap(bmp);
            	uri_bottom_right = uri;
            	break;

			// No slot tap is pending, for example when a second picture arrives, so the bitmap is
			// discarded.
			default:

				break;
        }

        // 処理済
        update_img = 0;
    }

    /**
     * True while any slot still has a picked image that has not been uploaded; the upload loop
     * keeps running until this returns false.
     */
    public boolean check_regist() {

    	boolean is_return = false;

    	// 画像が登録されている場合は登録処理をする
    	if(is_top_left || is_top_right || is_bottom_left || is_bottom_right) {

    		is_return = true;
    	}

    	return is_return;
    }

    /**
     * Stores an uploaded image's server id in the first pending slot, in the order top-left,
     * top-right, bottom-left, bottom-right. This is the same order update_uri uses, so the id
     * pairs with the URI that was just uploaded.
     */
    public void set_regist(int idx) {

    	if(is_top_left) {

    		update_top_left = idx;

    		is_top_left = false;

    	} else if(is_top_right) {

    		update_top_right = idx;

    		is_top_right = false;

    	} else if(is_bottom_left) {

    		update_bottom_left = idx;

    		is_bottom_left = false;

    	} else if(is_bottom_right) {

    		update_bottom_right = idx;

    		is_bottom_right = false;

    	}
    }

    /**
     * Returns the URI of the first pending slot in the same order as set_regist, or null when none
     * is pending.
     */
    public Uri update_uri() {

    	Uri uri = null;

    	if(is_top_left) {

    		uri = uri_top_left;

    	} else if(is_top_right) {

    		uri = uri_top_right;

    	} else if(is_bottom_left) {

    		uri = uri_bottom_left;

    	} else if(is_bottom_right) {

    		uri = uri_bottom_right;

    	}

    	return uri;
    }

    /**
     * Test-and-set: the first call returns false and sets the lock, so the caller may proceed.
     * Later calls return true until something clears isAdd again.
     */
    public boolean getUpdate() {

    	boolean update = isAdd;

    	if(!isAdd) {

    		isAdd = true;
    	}

    	return update;
    }

    /**
     * Builds the form body to save the entry. For a new entry there is no id, so the string starts
     * with "&users_id=". It returns "" when the comment is blank.
     */
    public String getUpdateParam() {

        String params = "";

        String date[] = timeline_date.split("/");

        // 編集
        if ( timeline_id != -1 ) {

        	// 何件目のデータか
            params += "id=" + String.valueOf(timeline_id);

        }

        params += "&users_id=" + RootActivityImpl.user_data.getUser_ID();

        // 日付
        params += "&year=" + date[0];
        params += "&month=" + date[1];
        params += "&date=" + date[2];

        // コメント
        SpannableStringBuilder sb = (SpannableStringBuilder)comment.getText();

        String str = sb.toString();

		// 空欄は弾く
		if( str.isEmpty() || str.length() == 0 || str.equals(" ") || str.equals("　")) {

            Log.d(TAG, "content empty");

            isAdd = false;

            params = "";

        } else {

        	// コメント (form-encoded, so & = + % stay part of the text)
        	try {
        		// For example, a comment of "a&b c" is sent as "a%26b+c".
        		params += "&content=" + URLEncoder.encode(str, "UTF-8");
        	} catch (UnsupportedEncodingException e) {
        		throw new RuntimeException(e);
        	}

        	// 画像
        	if( update_top_left > 0 ) {

        		params += "&image1_id=" + String.valueOf(update_top_left);
        	}

        	// 画像
        	if( update_top_right > 0 ) {

        		params += "&image2_id=" + String.valueOf(update_top_right);
        	}

        	// 画像
        	if( update_bottom_left > 0 ) {

        		params += "&image3_id=" + String.valueOf(update_bottom_left);
        	}

        	// 画像
        	if( update_bottom_right > 0 ) {

        		params += "&image4_id=" + String.valueOf(update_bottom_right);
        	}
        }

        return params;
    }

    /**
     * Builds a fixed body for removal: the entry's id, user and date, with content set to a single
     * space and fixed image values (-1 for image1, 0 for the others).
     */
    public String getRemoveParam() {

        String params = "";

        String date[] = timeline_date.split("/");

        // id
        if ( timeline_id != -1 ) {

        	// 何件目のデータか
            params += "id=" + String.valueOf(timeline_id);
        }

        // user_id
        params += "&users_id=" + RootActivityImpl.user_data.getUser_ID();

        // 日付
        params += "&year=" + date[0];
        params += "&month=" + date[1];
        params += "&date=" + date[2];

        // コメント
        params += "&content= ";

    	// 画像
		params += "&image1_id=-1";

    	// 画像
		params += "&image2_id=0";

    	// 画像
		params += "&image3_id=0";

    	// 画像
		params += "&image4_id=0";

        return params;
    }

    /**
     * Called by PalletImageData with the downloaded bitmap and the key passed to request_data, or
     * with "maintenance" in info.
     */
    @Override
	public void img_callback(final Bitmap bmp, final String info) {

		if(info.equals("maintenance")) {

            listener.send_event(TAG, "maintenance", null);

		} else {

			// The callback may arrive off the main thread, so the view update is posted to the
			// main looper.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {

					// UIスレッド
					int idx = Integer.valueOf(info);

					// The bitmap goes to the first slot whose update_* equals the id, so if two
					// slots share an id, only the earlier one is filled.
					if(update_top_left == idx) {

						img_top_left.setImageBitmap(bmp);
						img_top_left.invalidate();

				    } else if(update_top_right == idx) {

				    	img_top_right.setImageBitmap(bmp);
						img_top_right.invalidate();

				    } else if(update_bottom_left == idx) {

				    	img_bottom_left.setImageBitmap(bmp);
						img_bottom_left.invalidate();

				    } else if(update_bottom_right == idx) {

				    	img_bottom_right.setImageBitmap(bmp);
						img_bottom_right.invalidate();

				    }
				}
			});
		}
	}
}
