/*
 * Shows a how-to detail screen as one or two bitmaps stacked inside a scrollable frame, chosen by
 * the "SETTING_ID" argument. onCreate stores that id, and onCreateView inflates the layout, gets
 * the host activity and resources, then calls do_layout, which adds the images. onResume sets up
 * the host's navigation buttons and footer each time the screen comes back. onDestroy clears the
 * inflated views.
 */
package jp.gartador.petitemaison.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

public class SettingDetailFragment extends AbstractCommonFragment{

	RootActivityImpl root;
	RelativeLayout root_view;
	
	ImageView header_img; //!< 画像
    PalletImageData img_get; //!< HEADER画像取得

    TableLayout table;
    
    Resources resource;
    
    boolean isBranch = false;
    
	/**
	 * 0 picks the reserve image and any other value the timeline image; only 1 also adds a second
	 * timeline image.
	 */
	int setting_id = 0;
	ImageView map;
	
	int shift_top = 0;
    
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "SettingDetailFragment";
        
        // Bundle.getInt returns 0 when the key is missing, which selects the reserve page.
        setting_id = getArguments().getInt("SETTING_ID");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The views are built afresh on each call.
		root_view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_detail, null);
		root_view.setBackgroundColor(Color.parseColor("#f3f0ea"));
		root = (RootActivityImpl)this.getActivity();

		root.move_end();
		resource = getActivity().getResources();

		// do_layout reads root and resource, so both must be assigned above before this call.
		do_layout();
        return root_view;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG,"onResume");
		
		// root is set only in onCreateView, so this guard skips the host setup if no view has been
		// made yet.
		if(root!=null){
		
			root.move_end(); //!< 各ページの最上部へ移動
			
			if(root.fragment_navigation!=null){

				//ナビゲーションの左右ボタン設置、機能設定
				root.fragment_navigation.set_left(1);
				root.fragment_navigation.set_left_action(1);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);

			}
			
			if(root.fragment_footer!=null){
				root.fragment_footer.set_selected(2); //!< フッタのタッチ状態をセット
				root.show_footer(false); //!< フッタを表示させるかどうか
			}
		}

	}
	
	@Override
	public void onDestroy(){
		// root_view is null if onCreateView never ran; removing its children detaches the image
		// views added by do_layout.
		if(root_view!=null ){
			root_view.removeAllViews();
			root_view=null;
		}
		super.onDestroy();
	}
	
	private void do_layout(){
	    
		int id;
		Bitmap bmp;
		ImageView image;
	    
	    ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
	    
	    // The images go into the FrameLayout found inside the ScrollView, so tall images can be
	    // scrolled.
	    FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.setting_detail_frame);
	    
    	if(setting_id == 0){
    		id = R.drawable.howto_detail_reserve;
    	}else {
            id = R.drawable.howto_detail_timeline;
    	}
        bmp = BitmapFactory.decodeResource(resource, id);
        // Scaled the same way as other screens: both sides are multiplied by IMAGE_SCALE unless it
        // is 1.
        if (root.getIMAGE_SCALE() != 1.0f) {
        	bmp=CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
        }
        image = new ImageView(getActivity());
        image.setImageBitmap(bmp);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams image_params =
				new FrameLayout.LayoutParams(
		    			FrameLayout.LayoutParams.WRAP_CONTENT, 
		    			FrameLayout.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(image_params);
        layout.addView(image);
        
        // Saved now because bmp is reused for the second image below.
        int img_height = bmp.getHeight();
        
        // A FrameLayout places children at its top-left, so a top margin equal to the first
        // image's scaled height sets the second right below it: a 1200-pixel first image means the
        // second starts at 1200.
        if(setting_id == 1){
            id = R.drawable.howto_detail_timeline_2;
            bmp = BitmapFactory.decodeResource(resource, id);
            if (root.getIMAGE_SCALE() != 1.0f) {
            	bmp=CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
            }
            image = new ImageView(getActivity());
            image.setImageBitmap(bmp);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout.LayoutParams image_params2 =
    				new FrameLayout.LayoutParams(
    		    			FrameLayout.LayoutParams.WRAP_CONTENT, 
    		    			FrameLayout.LayoutParams.WRAP_CONTENT);
            
            // 1枚目の画像の下に並べる
            image_params2.topMargin = img_height;
            image.setLayoutParams(image_params2);
            layout.addView(image);
        }
	}

}
