/*
 * Shows one full-size image page inside a pager. onCreateView inflates the layout, takes the
 * hosting RootActivityImpl and reads the drawable resource id from the "filename" argument.
 * init_layout then decodes that drawable, scales it by the activity's image scale and sets it on
 * the page ImageView. update_image repeats the decode and scaling later, and it needs root, res_id
 * and image, which onCreateView sets. The listener callback methods have empty bodies.
 */
package jp.gartador.petitemaison.common.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment.OnCommonFragmentCallbackListener;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

@SuppressLint("NewApi")
public class CustomPageFragment extends Fragment implements OnCommonFragmentCallbackListener {
	
	String TAG = "CustomPageFragment";
	
	OnCommonFragmentCallbackListener listener;

	public void setOnCommonFragmentCallbackListener(OnCommonFragmentCallbackListener listener) {
		this.listener = listener;
	}
	
	private float width,height;
	
	RootActivityImpl root;
	int res_id;
	
	private String target = "";
	
	private PalletImageData img_get;
	
	private View root_view;
	
	public int _position;
	
	public ImageView image;

	public int current_width;
	
	public int current_height;
	
	public HashMap<Integer,Point> img_size=new HashMap<Integer, Point>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root_view = inflater.inflate(
				R.layout.fragment_custom_page, container, false);
		// The hosting activity must be a RootActivityImpl, or this cast throws.
		root = (RootActivityImpl) getActivity();
		img_get = new PalletImageData(getActivity());
		
		// Requires an arguments Bundle holding an int resource id under "filename"; without one,
		// getArguments() returns null and this line throws.
		res_id = getArguments().getInt("filename");
		
		init_layout();
		return root_view;
	}
	
	private void init_layout() {
		try{
			float pos_scale = root.getWINDOW_SCALE()*root.getIMAGE_SCALE();
			image = (ImageView) root_view.findViewById(R.id.page_image);
			Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), res_id);
			
			//画像リサイズ処理
			if(root.getIMAGE_SCALE() != 1){
				// Both sides are scaled by the same factor, so a 400x300 drawable with image scale
				// 1.5 becomes 600x450.
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
			}
			
			image.setImageBitmap(bmp);

			// WRAP_CONTENT lets the view take on the scaled bitmap's own size.
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			image.setLayoutParams(fl);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Unlike init_layout, this has no try block, so calling it before onCreateView throws on a
	 * null root or image.
	 */
	public void update_image() {
		Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), res_id);
		
		//画像リサイズ処理
		if(root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		
		image.setImageBitmap(bmp);

		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		image.setLayoutParams(fl);
	}

	@Override
	public void move_page(String item, String child_tag, Object id) {
		
	}

	@Override
	public void send_event(String item, String extra, Object id) {
		
	}

	@Override
	public void get_tw_token(String URL) {
		
	}

	@Override
	public void active_page(String item) {
		
	}

}
