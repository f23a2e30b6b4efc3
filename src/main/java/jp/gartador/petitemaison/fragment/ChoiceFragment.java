/*
 * Shows a grid of six shop buttons whose taps lead either to a shop access page (when CHOICE_ID is
 * 1) or to a web page for that shop. onCreate shows the spinner and reads CHOICE_ID. The first
 * onCreateView inflates the layout and starts this fragment as a thread. That thread waits
 * REFRESH_TIME, then posts do_layout and hides the spinner on the main thread. GridAdapter builds
 * one ImageButton per entry of choiceList and tags it "1" to "6" by position. The tap listeners
 * turn that tag into a URL or a shop id string resource and call listener.move_page.
 */
package jp.gartador.petitemaison.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;

public class ChoiceFragment extends AbstractCommonFragment implements Runnable{
	/**
	 * Kept across onCreateView calls so the layout is built only once, and cleared in onDestroy so
	 * a later onCreateView builds it again.
	 */
	RelativeLayout root_view;
	RootActivityImpl root;
	
	Resources resource;
	
	/**
	 * Filled in do_layout; GridAdapter reads this field directly, not its constructor argument,
	 * and each do_layout call appends six more entries.
	 */
	private List<Integer> choiceList = new ArrayList<Integer>();
	
	/**
	 * Also picks the title image in do_layout, the click listener in getView and the footer
	 * selection in onResume.
	 */
	int choice_id = 0;//1:アクセス それ以外:店舗選択　タイトル画像が変わる
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "ChoiceFragment";
		
		root = (RootActivityImpl)getActivity();
		
		resource = getActivity().getResources();
		
		// The spinner stays on until the posted layout work in run() finishes.
		root.isSpinner = true;
		root.show_spinner(true);
		
		//parameter
		choice_id = getArguments().getInt("CHOICE_ID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// A reused view may still be attached to the previous container, and returning it without
		// removing it would make the new container's addView fail because the child already has a
		// parent.
		if(root_view != null){
			//一度表示したものは、作りなおさず親だけ外す
			ViewGroup parent = (ViewGroup)root_view.getParent();
			if(parent != null)
				parent.removeView(root_view);
		} else {
			//レイアウト生成
			root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_choice, null);
			root_view.setBackgroundColor(Color.rgb(231,231,231));
			
			// The thread is started only when the view is first created, so do_layout runs once
			// per root_view.
			Thread thread = new Thread(this);
			thread.start();
		}
		
		return root_view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if(root != null){
			root.move_end();
			root.pre_fragment = 3;
			
			if(root.fragment_navigation != null){
				//左右のボタンを戻す
				root.fragment_navigation.set_left(0);
				root.fragment_navigation.set_left_action(0);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}
			if(root.fragment_footer != null){
				root.fragment_footer.reset_state();
				// Only in access mode is footer item 2 marked selected; otherwise the footer stays
				// as reset_state left it.
				if(choice_id == 1){
					root.fragment_footer.set_selected(2);
				}
				root.show_footer(true);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		
		// Clears the children and the reference so that a posted do_layout arriving later sees
		// null and returns.
		if(root_view != null ){
			root_view.removeAllViews();
			root_view = null;
		}

		super.onDestroy();
	}


	@Override
	public void run() {
		
		//Thread処理
		try{
			// The wait runs on the worker thread, and views may only be touched on the main
			// looper, hence the Handler post.
			Thread.sleep(REFRESH_TIME);//待ち時間発生させる
			//表示などのメインスレッドで処理させるもの
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
									
				public void run(){
					// The fragment may have been detached or destroyed during the 400 ms wait.
					if(getActivity() == null || root_view == null) return;
					//レイアウト処理
					do_layout();
					
					root.isSpinner = false;
					root.show_spinner(false);
				}
			});
		} catch(Exception e){
			// If the sleep is interrupted, nothing is posted and the spinner stays shown.
			e.printStackTrace();
		}
	}
	
	/**
	 * Used when choice_id is not 1; the move happens only after the press animation ends, mapping
	 * tag "1" to "6" to a URL string resource.
	 */
	private View.OnClickListener tap_listener = new View.OnClickListener(){
		public void onClick(final View v){
			//アニメーション
			final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);

			//アニメーション終了後の処理
			animation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {

					String move_url = null;
					
					if(((String)v.getTag()).equals("1")){
						move_url = getActivity().getResources().getString(R.string.sapporo_url);
					} else if(((String)v.getTag()).equals("2")){
						move_url = getActivity().getResources().getString(R.string.ebina_url);
					} else if(((String)v.getTag()).equals("3")){
						move_url = getActivity().getResources().getString(R.string.inzai_url);
					} else if(((String)v.getTag()).equals("4")){
						move_url = getActivity().getResources().getString(R.string.inage_url);
					} else if(((String)v.getTag()).equals("5")){
						move_url = getActivity().getResources().getString(R.string.fukuoka_url);
					} else if(((String)v.getTag()).equals("6")){
						move_url = getActivity().getResources().getString(R.string.chikushino_url);
					}
					
					// An unknown tag or an empty URL resource leaves the user on this screen.
					if(move_url != null && move_url.length() != 0){
						Bundle bundle = new Bundle();
						bundle.putString("ACCESS", "1");
						bundle.putString("MOVE_URL", move_url);
						
						//Web表示へ移動
						listener.move_page(TAG, "move_web", bundle);
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}
			     
			});//アニメーション準備終了　アニメーション開始
			v.startAnimation(animation);
		}
	};
	
	/**
	 * Used when choice_id is 1; maps the same tags to a shop id resource and an image index.
	 */
	private View.OnClickListener access_listener = new View.OnClickListener(){
		public void onClick(final View v){
			//アニメーション
			final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);

			//アニメーション終了後の処理
			animation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {

					String shop_id = null;
					Bundle bundle = new Bundle();
					
					if(((String)v.getTag()).equals("1")){
						shop_id = getActivity().getResources().getString(R.string.sapporo_shop_id);
						// ACCESS_IMG carries the same 1 to 6 index as the button tag.
						bundle.putInt("ACCESS_IMG", 1);
					} else if(((String)v.getTag()).equals("2")){
						shop_id = getActivity().getResources().getString(R.string.ebina_shop_id);
						bundle.putInt("ACCESS_IMG", 2);
					} else if(((String)v.getTag()).equals("3")){
						shop_id = getActivity().getResources().getString(R.string.inzai_shop_id);
						bundle.putInt("ACCESS_IMG", 3);
					} else if(((String)v.getTag()).equals("4")){
						shop_id = getActivity().getResources().getString(R.string.inage_shop_id);
						bundle.putInt("ACCESS_IMG", 4);
					} else if(((String)v.getTag()).equals("5")){
						shop_id = getActivity().getResources().getString(R.string.fukuoka_shop_id);
						bundle.putInt("ACCESS_IMG", 5);
					} else if(((String)v.getTag()).equals("6")){
						shop_id = getActivity().getResources().getString(R.string.chikushino_shop_id);
						bundle.putInt("ACCESS_IMG", 6);
					}
					
					if(shop_id != null && shop_id.length() != 0){
						// Integer.valueOf throws NumberFormatException if the resource string is
						// not numeric, and nothing here catches it.
						bundle.putInt("INFO_ID", Integer.valueOf(shop_id));
						
						//店舗アクセスへ移動
						listener.move_page(TAG, "move_access_branch", bundle);
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}
			     
			});//アニメーション準備終了　アニメーション開始
			v.startAnimation(animation);
		}
	};
	
	private void do_layout() {
		// Window scale times image scale; used for the grid height and the button margins.
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
		int title_id;
		
		if(choice_id == 1)
			title_id = R.drawable.choose_access_title;
		else
			title_id = R.drawable.choose_event_title;
		
		if( title_id != 0) {
			//Image1
			Bitmap bmp = BitmapFactory.decodeResource(resource, title_id);
			//倍率計算
			if(root.getIMAGE_SCALE() != 1) {
				// Both sides are multiplied by the image scale, e.g. a 200x100 bitmap at scale 1.5
				// becomes 300x150.
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
			}
			ImageView img = (ImageView)root_view.findViewById(R.id.imageView1);
			img.setImageBitmap(bmp);
			img.setVisibility(ImageView.VISIBLE);	
			
			//Image2
			bmp = BitmapFactory.decodeResource(resource, R.drawable.choose_store_txt);
			//倍率計算
			if(root.getIMAGE_SCALE() != 1) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
			}
			img = (ImageView)root_view.findViewById(R.id.imageView2);
			img.setImageBitmap(bmp);
			
			//GridView
			GridView gridview = (GridView)root_view.findViewById(R.id.gridView1);
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
            	gridview.setBackgroundDrawable(null);
            }else {
            	gridview.setBackground(null);
            }
			// The order here matches the position tags, so the first drawable gets tag "1".
			choiceList.add(R.drawable.choose_shop_01);
			choiceList.add(R.drawable.choose_shop_02);
			choiceList.add(R.drawable.choose_shop_03);
			choiceList.add(R.drawable.choose_shop_04);
			choiceList.add(R.drawable.choose_shop_05);
			choiceList.add(R.drawable.choose_shop_06);
	        GridAdapter adapter = new GridAdapter(getActivity(), R.layout.grid_layout, choiceList);
	        gridview.setAdapter(adapter);
	        
	        //GridViewのサイズを変更
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.MATCH_PARENT, 
            		(int)(root.getDEVICE_WIDTH() * 0.45 * 0.76 + 10 * pos_scale) * 3 + (int)(150 * root.getIMAGE_SCALE()), 
            		1.0f);
            // Height is three rows of button height plus 10*pos_scale, plus 150*image scale; e.g.
            // device width 1000 and both scales 1: (int)(342+10)=352, times 3 is 1056, plus 150
            // gives 1206.
            gridview.setLayoutParams(lp);
            
		}
	}

	/*グリッドアダプタ*/
	class GridAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		
		// コンストラクタ
		public GridAdapter(Context context, int view, List<Integer> layoutlist){
			
			// LayoutInflaterオブジェクト生成
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}
		
		@Override
		public int getCount() {
			// Six after do_layout, so six buttons in three rows.
			return choiceList.size();
		}
	
		@Override
		public Object getItem(int position) {
			// No item objects or ids are used, since clicks go to each button's own listener.
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}
	
		// 表示を構築する
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			try{
				// 表示させるデータを取り出す
				Integer img_data = choiceList.get(position);
				ViewHolder holder;
	
				// convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る
				if(null == convertView){
					float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
			
					// XMLファイルからビューを作成する
					convertView = inflater.inflate(R.layout.timeline_layout, null);
					
					// ViewHolderを作成する
					holder = new ViewHolder();
					
					//イメージ部分
					holder.frame = (FrameLayout)convertView.findViewById(R.id.timeline_detail_frame);
					// The button is created in code and added to the inflated frame; its listener
					// is fixed once, from choice_id.
					holder.button = new ImageButton(getActivity());
					if(choice_id == 1)
						holder.button.setOnClickListener(access_listener);
					else
						holder.button.setOnClickListener(tap_listener);
					
		            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
		            	holder.button.setBackgroundDrawable(null);
		            }else {
		            	holder.button.setBackground(null);
		            }
					// The drawable for the position at creation time becomes the button
					// background, stretched by FIT_XY.
					holder.button.setBackgroundResource(img_data);
					
					holder.button.setScaleType(ImageView.ScaleType.FIT_XY);
					// Width is 45% of the device width and height 76% of that, e.g. 450x342 for
					// width 1000.
					FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH()*0.45), (int)(root.getDEVICE_WIDTH()*0.45*0.76));
					fl.gravity = Gravity.CENTER;
					fl.topMargin = (int)(10 * pos_scale);
					fl.bottomMargin = (int)(10 * pos_scale);
					// Even positions get a left margin and odd ones a right margin, so the two
					// columns are pushed apart.
					if(position%2 == 0) {
						fl.leftMargin = (int)(5 * pos_scale);
					} else {
						fl.rightMargin = (int)(5 * pos_scale);
					}
					
					holder.button.setLayoutParams(fl);
					((ViewGroup)convertView).addView(holder.button);
					
					// 作成したViewにデータを保存しておく
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder)convertView.getTag();
				}
					
				//ボタンのタグ
				switch(position) {
				case 0:
					holder.button.setTag("1");
					break;
				case 1:
					holder.button.setTag("2");
					break;
				case 2:
					holder.button.setTag("3");
					break;
				case 3:
					holder.button.setTag("4");
					break;
				case 4:
					holder.button.setTag("5");
					break;
				case 5:
					holder.button.setTag("6");
					break;
				default:
					break;
				}
					
			} catch(Exception e){
				// After a failure the convertView passed in, possibly null, is returned unchanged.
				e.printStackTrace();
			}
			
			return convertView;
		}

	}
	
	/*ビューホルダー*/
	// グリッドひとつ分の中身を表すクラス
	class	ViewHolder{
		FrameLayout	frame;
		ImageButton button;
	}

	/**
	 * Delay in milliseconds before run() posts the layout work.
	 */
	private static final int REFRESH_TIME = 400;//表示する待ち時間(msec)
	
}
