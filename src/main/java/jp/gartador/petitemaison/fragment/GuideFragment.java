/*
 * Shows a four-page tutorial pager with a row of page dots and a skip/start button below it.
 * onCreateView inflates the layout and starts a thread that sleeps 400 ms, then posts set_layout
 * to the main looper. set_layout measures the first tutorial image, builds the pager, then the
 * dots and button placed under the image, then wires the click. The pager listener and
 * page_selected keep pager position, dots and button image in step. guide_id from the arguments
 * picks the navigation buttons and what the button click does.
 */
package jp.gartador.petitemaison.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.custom_layout.FavoriteChangeFrame;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.common.method.CustomFragmentPagerAdapter;
import jp.gartador.petitemaison.common.method.PageControl;

public class GuideFragment extends AbstractCommonFragment implements PageControl.OnPageControlListener, Runnable, FavoriteChangeFrame.OnFavoriteChangeFrameCallbackListener {

	/**
	 * Used both as the dot count and to detect the last page, so it has to equal the four images
	 * added in create_image_area and onResume.
	 */
	private final int PAGE_SIZE = 4;
	
	private PageControl control;
	private ImageButton button;
	/**
	 * Filled by set_layout before create_page_control and create_button_area read image_height for
	 * their top margins; zero until then.
	 */
	private int image_width = 0;
	private int image_height = 0;
	
	private ViewPager _viewpager = null;
	private CustomFragmentPagerAdapter adapter;
	
	RootActivityImpl root;
	Resources resource;
	RelativeLayout root_view;
	Animation animation;
	
	/**
	 * 0 means the guide was opened from the cover, and the click then goes home; 1 selects
	 * navigation codes 1 and 2.
	 */
	int guide_id;
	
	/**
	 * フラグメントの作成
	 *
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		TAG = "GuideFragment";
		root = (RootActivityImpl)getActivity();
		resource = getActivity().getResources();
		// This spinner is hidden again by the task that run posts after the layout is built.
		root.show_spinner(true);
		Bundle bundle = getArguments();
		// Arguments must be set; a missing GUIDE_ID key yields 0 through getInt.
		guide_id = bundle.getInt("GUIDE_ID");
		
    }

	/**
	 * ビューの生成
	 *
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		root_view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_guide, null);
        root_view.setBackgroundColor(Color.rgb(241, 240, 235));

        // The thread runs this fragment's run method, so the view returned below stays empty until
        // set_layout is posted.
        Thread thread = new Thread(this);
        thread.start();
    	
    	
    	return root_view;
    }
	
	/**
	 * Fragment開始時処理
	 *
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(root != null){
			root.move_end();
			root.pre_fragment = 1;

			if(root.fragment_navigation != null){
				// Any value other than 1, including 0 from the cover, selects navigation codes 3
				// and 4.
				if(guide_id == 1){
					root.fragment_navigation.set_left(1);
					root.fragment_navigation.set_left_action(1);
					root.fragment_navigation.set_right(2);
					root.fragment_navigation.set_right_action(2);
				}else{
					root.fragment_navigation.set_left(3);
					root.fragment_navigation.set_left_action(3);
					root.fragment_navigation.set_right(4);
					root.fragment_navigation.set_right_action(4);
				}
			}
			if(root.fragment_footer != null){
				root.fragment_footer.reset_state();
				root.show_footer(false);
			}
		}
	
		// adapter stays null until set_layout has run, so the first resume skips this; a later
		// resume refills an emptied adapter with the same four images.
		if(adapter != null){
			
			if(adapter.getCount() == 0){
				
				adapter.destroyAllItem(_viewpager);
				adapter.add(R.drawable.tutorial_01);
				adapter.add(R.drawable.tutorial_02);
				adapter.add(R.drawable.tutorial_03);
				adapter.add(R.drawable.tutorial_04);

				adapter.notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onDestroy(){
		if(root_view != null){
			root_view.removeAllViews();
			root_view = null;
		}

		
		super.onDestroy();
	}

	@Override
	public void run() {
		try{
			Thread.sleep (400);
            // The sleep runs on the background thread, but view work has to be posted to the main
            // looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
            	@Override
            	public void run() {
            		set_layout();
					root.show_spinner(false);
            	}
            });
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * レイアウト設定
	 *
	 */
	public void set_layout() {
		try{
			Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.tutorial_01);
			// Example: with scale 1.5, a 100 by 200 bitmap is resized with a requested size of 150
			// by 300.
			if(root.getIMAGE_SCALE() != 1.0f ){
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
			}
			
			image_width = bmp.getWidth();
			image_height = bmp.getHeight();
			
			// Order matters: create_image_area sets _viewpager and adapter, and set_button_action
			// needs the button made by create_button_area.
			create_image_area();
			create_page_control();
			create_button_area();
			set_button_action();

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * ガイド画像のページャーを
	 * フラグメントに追加する。
	 */
	private void create_image_area() {
		
		// These are read again here, as onCreate also does.
		root = (RootActivityImpl)getActivity();
		resource = getActivity().getResources();
		// The dots and the button are later added to this same guide_frame, on top of the pager.
		FrameLayout frameLayout = (FrameLayout)((ScrollView)root_view.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);
		_viewpager = (ViewPager)frameLayout.findViewById(R.id.viewPager);
		_viewpager.setOnPageChangeListener(pageListener);

		adapter = new CustomFragmentPagerAdapter(getActivity().getSupportFragmentManager());
		adapter.setPagerId(_viewpager.getId());
		// Clears any fragments this pager already holds before the four images are added.
		adapter.destroyAllItem(_viewpager);

		adapter.add(R.drawable.tutorial_01);
		adapter.add(R.drawable.tutorial_02);
		adapter.add(R.drawable.tutorial_03);
		adapter.add(R.drawable.tutorial_04);

		_viewpager.setAdapter(adapter);

	}

	@Override
	public void change_favorite(Bundle bundle){
		// nothing
	}

	private void create_page_control(){
		// Scales the fixed offsets used in this method by both the window and the image scale.
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

		FrameLayout frameLayout = (FrameLayout)((ScrollView)root_view.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);

		control = new PageControl(getActivity());
		control.setOnPageControlListener(this);
		control.setPageControlSelectedColor(Color.rgb(192, 20, 66));
		control.setPageControlColor(Color.rgb(204, 204, 204));
		

		for(int i =0; i < PAGE_SIZE ; ++i){
			// One dot per page; the same two values are passed for each dot.
			control.setPageControl(10,5);
		}
		
		
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
        fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Example: image_height 300 and pos_scale 2 give a top margin of 330, so the dots sit 30
        // pixels below the image.
        fl.topMargin = (int)(image_height + 15 * pos_scale);
        control.setLayoutParams(fl);
        
        frameLayout.addView(control);
		
		
	}
	
	private void create_button_area(){
		
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
		FrameLayout frameLayout = (FrameLayout)((ScrollView)root_view.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);
		
		button = new ImageButton(getActivity());
		
		// Starts selected, which shows the skip image, because the first page is not the last.
		button.setSelected(true);
		
		// 選択状態はスキップ、非選択状態は開始ボタンの画像
		Drawable skip_drawable = getActivity().getResources().getDrawable(R.drawable.tutorial_btn_skip);
        Drawable start_drawable = getActivity().getResources().getDrawable(R.drawable.tutorial_btn_start);

        StateListDrawable states = new StateListDrawable();
        // The selected state is added first, so a selected button matches it before the
        // not-selected entry.
        states.addState(new int[] { android.R.attr.state_selected },
        		skip_drawable);
        states.addState(new int[] { -android.R.attr.state_selected },
        		start_drawable);

        // setBackground exists only from API 16, so older devices use the older setter.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(states);
        } else {
        	button.setBackground(states);
        }

		FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		fl2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// With the same example numbers this gives 410, so the button sits 80 pixels below the
		// dots.
		fl2.topMargin = (int)(image_height + 55 * pos_scale);

		button.setLayoutParams(fl2);
		frameLayout.addView(button);
		
		
	}
	
	@Override
	public void page_selected(int tag) {
		
		// tag counts from 1 while pager items count from 0, so tag 1 shows item 0.
		_viewpager.setCurrentItem(tag - 1);
		
		if(button != null){
			// PAGE_SIZE must match the number of tutorial images added to the adapter.
			if(tag == PAGE_SIZE){
				// On the last page the button shows the start image.
				button.setSelected(false);
			}else{
				button.setSelected(true);
			}
		}
	}
	
	private void set_button_action(){
		
		button.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {

	        	// 表紙からきた場合だけ
	        	if(guide_id == 0){

		        	// Setting 1 before leaving means a later tap on this button takes the
		        	// page_back branch.
		        	guide_id = 1;
		        	move_page("move_home");
		        	
	        		if(root != null){
	        			// 初回起動時のガイドは終了したフラグにする
	        			root.isFirstGuide = false;
	        			root.check_first_ad();
	        		}
	        		
	        	}else{
		    		// Any guide not opened from the cover just asks to go back.
		    		send_event(TAG, "page_back", null);

	        	}
	        	
	        }
	    });
	}
	
	public int getGuideId(){
		return guide_id;
	}
	
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        
        @Override
        public void onPageSelected(int position) {
            // Reads the pager's current item rather than position; both are 0-based, as the dots
            // expect.
            control.setSelectedControl(_viewpager.getCurrentItem());
            
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
        }
        @Override
        public void onPageScrollStateChanged(int state) {
            switch(state){
            case ViewPager.SCROLL_STATE_IDLE:
                
            	// PAGE_SIZE - 1 is the last 0-based index, 3 for four pages; once scrolling stops,
            	// the button image and dots are set again from the settled page.
            	if(_viewpager.getCurrentItem() == (PAGE_SIZE - 1)){
            		button.setSelected(false);
            		

        		}else{
        			button.setSelected(true);
        			
        		}
            	
            	control.setSelectedControl(_viewpager.getCurrentItem());

                break;      
            default:
                break;
            }
        }
    };
	
}
