/*
 * Builds a settings block of children placed by margins: a title image, then a table with one row
 * for the main shop and one per branch, each row using a SeekBar as an on/off favorite switch, and
 * outside member mode an explanatory image below. init_layout must be called after construction.
 * It reads screen width and scale from the RootActivityImpl and shop and favorite data from
 * RootActivityImpl's static lists, and leaves the total height in frame_height for the caller.
 * Releasing a switch snaps it fully on or off and sends the shop ID and new state in a Bundle to
 * the callback listener, which must be set before any switch is touched.
 */
package jp.gartador.petitemaison.common.custom_layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.data.ShopInfoData;

//親フレームレイアウトをカスタマイズ
public class FavoriteChangeFrame extends FrameLayout {
	private Context context;
	private Resources resource;
	protected String TAG;
	protected FavoriteChangeFrame.OnFavoriteChangeFrameCallbackListener listener;

	/**
	 * Screen width in pixels and the scale factor from the activity; every size and margin in this
	 * class is derived from these two values.
	 */
	private float DEVICE_WIDTH = 0L;
	private float IMAGE_SCALE = 0L;
	/**
	 * Total content height in pixels, set only by init_layout. The children are positioned with
	 * margins, so the caller uses this value to size the frame.
	 */
	public int frame_height;

	public void setOnFavoriteChangeFrameCallbackListener(
			FavoriteChangeFrame.OnFavoriteChangeFrameCallbackListener listener) {
		this.listener = listener;
	}

	public FavoriteChangeFrame(Context context) {
		super(context);
		this.context = context;
		this.resource = context.getResources();
		
	}

	public void init_layout(RootActivityImpl root) {
		this.init_layout(root, false);
	}
		
	public void init_layout(RootActivityImpl root, boolean isMember) {
		this.DEVICE_WIDTH = root.getDEVICE_WIDTH();
		this.IMAGE_SCALE = root.getIMAGE_SCALE();
		Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_attribute_favtitle);
		// Member mode uses a wider title image and leaves out the explanatory image at the bottom.
		// Title sizes are fractions of the width: with DEVICE_WIDTH 1080 the normal title is
		// requested at 223 x 45 px.
		if (isMember){
			// 引数がtrueの場合はインストール用の設定画面
			bmp= BitmapFactory.decodeResource(resource, R.drawable.install_attribute_favtitle);
			bmp = CommonMethod.img_resize(bmp, (int)(DEVICE_WIDTH * 0.803), (int)(DEVICE_WIDTH * 0.1031));
		}else{
			bmp = CommonMethod.img_resize(bmp, (int)(DEVICE_WIDTH * 0.207), (int)(DEVICE_WIDTH * 0.042));
		}
		ImageView image =new ImageView(context);
		image.setImageBitmap(bmp);
		FrameLayout.LayoutParams fl =new FrameLayout.LayoutParams(
			bmp.getWidth(), 
			bmp.getHeight()
		);
		fl.leftMargin = (int) (25 * IMAGE_SCALE);
		image.setLayoutParams(fl);
		this.addView(image);
		
		// テーブル構築
		TableLayout table = new TableLayout(context);
		FavoriteTableRow cell = new FavoriteTableRow(context);
		boolean isON = false;
		//本店情報設定
		if (RootActivityImpl.favorite_list.getFavorite_Ids() != null && RootActivityImpl.favorite_list.getFavorite_Ids().size() != 0){
			isON = RootActivityImpl.favorite_list.getFavorite_Ids().contains(RootActivityImpl.info_list.getShop_ID());
		}
		table.addView(cell.create_table_row(RootActivityImpl.info_list, isON));
		for(ShopInfoData shop: RootActivityImpl.info_list.getShop_Branch()){
			cell = new FavoriteTableRow(context);
			isON = false;
			if (RootActivityImpl.favorite_list.getFavorite_Ids() != null && RootActivityImpl.favorite_list.getFavorite_Ids().size() != 0){
				isON = RootActivityImpl.favorite_list.getFavorite_Ids().contains(shop.getShop_ID());
			}
			
			table.addView(cell.create_table_row(shop, isON));
		}
		
		// The table starts 15 scaled pixels below the title image.
		int pos = (int)(bmp.getHeight() + 15 * IMAGE_SCALE);
		FrameLayout.LayoutParams fl_param=new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT 
			);
		fl_param.topMargin = (int)(bmp.getHeight() + 15 * IMAGE_SCALE);
		table.setLayoutParams(fl_param);
		this.addView(table);
		table.invalidate();
		// Every row has the same cell_size, so the last row's value serves for the main shop plus
		// all branches. For example, DEVICE_WIDTH 1080, IMAGE_SCALE 1, a 45 px title and two
		// branches give pos = 60 + 3 * 162 + 15 = 561.
		pos += ((RootActivityImpl.info_list.getShop_Branch().size() + 1) * cell.cell_size + (int)(15 * IMAGE_SCALE));
		this.frame_height = pos;
		
		
		if(!isMember){
			bmp= BitmapFactory.decodeResource(resource,R.drawable.setting_attribute_favtxt);
			bmp = CommonMethod.img_resize(bmp, (int)(DEVICE_WIDTH * 0.801), (int)(DEVICE_WIDTH * 0.032));
			image =new ImageView(context);
			image.setImageBitmap(bmp);
			fl =new FrameLayout.LayoutParams(
					bmp.getWidth(), 
					bmp.getHeight()
			);
			fl.topMargin = pos;
			fl.leftMargin = (int) (25 * this.IMAGE_SCALE);
			image.setLayoutParams(fl);
			this.addView(image);

			// The explanatory image is placed at pos, so its height is added to give the final
			// frame height.
			this.frame_height = bmp.getHeight() + pos;
		}

		
	}
	private TableLayout.LayoutParams createParam(int w, int h ){
		TableLayout.LayoutParams tl=new TableLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		return tl;
	}
	
	/**
	 * お気に入り設定セル用テーブルレイアウト
	 *
	 */
	private class FavoriteTableRow extends TableRow{
		/**
		 * Row height in pixels, 15% of the screen width; the outer class reads it to total the
		 * table height.
		 */
		private int cell_size;
		private SeekBar favorite_sw;
		private float sw_width;
		private float sw_height;
        /**
         * Shop ID sent in the callback Bundle when this row's switch is released.
         */
        private int shop_id;
	
	
		public FavoriteTableRow(Context context){
			super(context);
		}
		
		private TableRow create_table_row(ShopInfoData shop, boolean isON){
			this.setBackgroundResource(R.drawable.favorite_table_bg);
			CommonMethod.px2dip(context, 60);
			CommonMethod.px2dip(context, 0);
			
			shop_id = shop.getShop_ID();
			
			TextView text = new TextView(context);
			text.setTextColor(Color.rgb(187, 187, 187));
			text.setTypeface(null, Typeface.BOLD);
			// Text size scales with IMAGE_SCALE and is truncated to a whole number, so 14 * 1.5
			// gives 21.
			text.setTextSize((int)(14 * IMAGE_SCALE));
			text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			text.setMaxLines(2);
			text.setText(shop.getShop_Name());
			this.cell_size = (int)(DEVICE_WIDTH * 0.15);
			// The name column is 63% of the screen width, with weight 2 against the switch
			// column's weight 1.
			TableRow.LayoutParams tr = new TableRow.LayoutParams(
					(int)(DEVICE_WIDTH * 0.6303), 
					cell_size,
					2F
					);
			tr.gravity = Gravity.LEFT;
			tr.leftMargin = (int)(25 * IMAGE_SCALE);
			this.addView(text, tr);
			
			//スイッチ生成
			create_seekbar(isON);
			
			FrameLayout frame = new FrameLayout(context);
			FrameLayout.LayoutParams fl =new FrameLayout.LayoutParams(
					(int)sw_width, 
					(int)sw_height,
					Gravity.CENTER_HORIZONTAL
					);
			fl.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			favorite_sw.setLayoutParams(fl);
			frame.addView(favorite_sw);
			
			tr = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT, 
					TableRow.LayoutParams.MATCH_PARENT,
					1F
					);
			tr.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			// The negative left margin pulls the switch column back over the end of the name
			// column by 32 scaled pixels.
			tr.leftMargin = -(int)(32 * IMAGE_SCALE);
			tr.rightMargin = (int)(25 * IMAGE_SCALE);
			this.addView(frame, tr);
			return this;
			
			
		}
		
		//お気に入りスイッチ(シークバー)生成
		private void create_seekbar(boolean isON){
			Bitmap bmp = BitmapFactory.decodeResource(FavoriteChangeFrame.this.resource, R.drawable.setting_switch_bg);
			// This bitmap is decoded only to measure it. Its scaled size becomes the switch's
			// width and height, while the SeekBar draws its background from the resource.
			if (IMAGE_SCALE != 1){
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * IMAGE_SCALE, bmp.getHeight() * IMAGE_SCALE);
			}
			this.sw_width = bmp.getWidth();
			this.sw_height = bmp.getHeight();
			
			this.favorite_sw = new SeekBar(context);
			
			//thumb画像セット
			int img_size = (int)(DEVICE_WIDTH * 0.115);
			bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_switch_thumb);
			bmp = CommonMethod.img_resize(bmp, img_size, img_size);
			Drawable draw = new BitmapDrawable(getResources(), bmp);
			favorite_sw.setThumb(draw);
			favorite_sw.setBackgroundResource(R.drawable.setting_switch_bg);
			// With no progress drawable, the bar shows only the thumb over the on or off
			// background image.
			favorite_sw.setProgressDrawable(null);
			favorite_sw.setPadding(5, -4, 5, 0);
			favorite_sw.setThumbOffset(10);
			
			//画像セット
			//保存データを元にONOFF画像を設定
			if(isON){
				// The switch starts at one of the two end states that onStopTrackingTouch snaps
				// to: full progress with the on background, or zero with the off background.
				this.favorite_sw.setProgress(this.favorite_sw.getMax());
				favorite_sw.setBackgroundResource(R.drawable.setting_switch_bg);
			}else{
				favorite_sw.setProgress(0);
				favorite_sw.setBackgroundResource(R.drawable.setting_switch_bg_off);
			}
			
			//スワイプ処理
			this.favorite_sw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				public void onStopTrackingTouch(SeekBar seekBar) {
					Bundle bundle = new Bundle();
		    		// A release below half of max snaps the switch off, and anything else snaps it
		    		// on. With SeekBar's default max of 100, progress 49 turns the favorite off
		    		// and 50 turns it on. The listener is called on every release, even when the
		    		// state did not change.
		    		if (favorite_sw.getProgress() < favorite_sw.getMax()/2.0){
		    			favorite_sw.setProgress(0);
		    			bundle.putBoolean("FAVORITE_REGIST", false);
		    			favorite_sw.setBackgroundResource(R.drawable.setting_switch_bg_off);
		    		}else{
		    			favorite_sw.setProgress(favorite_sw.getMax());
		    			bundle.putBoolean("FAVORITE_REGIST", true);
		    			favorite_sw.setBackgroundResource(R.drawable.setting_switch_bg);
		    		}
		    		bundle.putInt("FAVORITE_ID", shop_id);
		    		//呼び出し元にお気に入り変更のデータを送信
		    		listener.change_favorite(bundle);
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
				}
			});
		}
	}

	/**
	 * Implemented by the holder of this frame to receive a Bundle with FAVORITE_REGIST, the new
	 * on/off state, and FAVORITE_ID, the shop ID, each time a switch is released.
	 */
	public interface OnFavoriteChangeFrameCallbackListener {
		public void change_favorite(Bundle bundle);
	}
	
}
