/*
 * Supplies the pages of a ViewPager of top images, one page for each Integer id added with add.
 * instantiateItem builds each page as a vertical LinearLayout. It holds a reused or new ImageView
 * tagged with the id, and below it a FrameLayout with an optional shadow image and a caption
 * looked up in the app's top-image data. For ids above zero it asks PalletImageData to fetch the
 * picture. The adapter is registered as its listener, so img_callback later scales the returned
 * bitmap to the device width and sets it on the ImageView with the matching tag.
 */
package jp.gartador.petitemaison.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.data.AppData;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

public class CustomPagerAdapter extends PagerAdapter implements PalletImageData.OnPalletImageDataCallbackListener {

	String TAG="CustomPagerAdapter";
	
	/**
	 * ページ表示データ
	 */
	private List<Integer> mList;

    private Context mContext;

    private RootActivityImpl root;

    /**
     * イメージ表示用ArrayList
     */
    private ArrayList<ImageView> image;

    private List<String> mImageList;

    private PalletImageData img_get;

    private float width=0;

    /**
     * Public constructor<br>
     * @param fa
     */
    public CustomPagerAdapter(FragmentActivity fa){
    	root = (RootActivityImpl) fa;
    	mContext = fa.getApplicationContext();
    	mList = new ArrayList<Integer>();
    	image = new ArrayList<ImageView>();

    	// Registering this adapter makes fetched bitmaps arrive through img_callback.
    	img_get = new PalletImageData(root);
    	img_get.setOnPalletImageDataCallbackListener(this);


    	width = root.getDEVICE_WIDTH();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	final Integer idx = mList.get(position);

    	String tag = String.valueOf(idx);

    	Log.d(TAG,"position "+position+" tag "+tag);
    	
    	float pos_scale = root.getWINDOW_SCALE()*root.getIMAGE_SCALE();

    	
    	ImageView tmp = null;
        // 画像スペースの確保
        for(ImageView img : image){
			if(img.getTag().equals(tag)){
				ViewGroup parent = (ViewGroup) img.getParent();
	            if (parent != null) {
	                parent.removeView(img);
	            }
				tmp = img;
			}
        }
        LinearLayout linear = null;
        try{
        	// LinearLayoutを生成
        	linear = new LinearLayout( mContext );

        	linear.setOrientation(LinearLayout.VERTICAL);

        	//ImageViewが無ければ生成
        	if(tmp == null){
        		tmp = new ImageView(mContext);
        		image.add(tmp);
        	}

        	tmp.setTag(String.valueOf(idx));

        	//画像設定
        	if(idx > 0 ){
					String file_name = String.valueOf(idx);

						// The request sends "id=" plus the id and names the result with the same
						// id string, which img_callback compares against view tags.
						img_get.request_data(root, "id="+file_name, file_name);

			}
        	//画像サイズを設定
        	LinearLayout.LayoutParams ll;
			// Full device width by 435 scaled units; with pos_scale 2 the image is 870 pixels
			// high.
			ll = new LinearLayout.LayoutParams((int)root.getDEVICE_WIDTH(), (int)(435*pos_scale));

			tmp.setLayoutParams(ll);

			//画像スケールを変更し中央配置にする
			tmp.setScaleType(ImageView.ScaleType.CENTER_CROP);

			tmp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A tap reports this adapter's TAG, the action name and the page's id string
					// to the activity.
					root.move_page(TAG,"move_top_image",String.valueOf(idx));
				}
			});
			//LinearLayoutにイメージを追加

        	linear.addView(tmp);

        	FrameLayout frame = new FrameLayout(mContext);
        	//イメージビューをFrameLayoutに追加
        	ImageView shadow = new ImageView(mContext);

        	// Only this branch adds the shadow view to the frame, so a TOP_SHADOW bitmap set below
        	// shows only when the view was added here.
        	if(RootActivityImpl.thema.TOP_IMG_SHADOW){
        		Bitmap bmp = BitmapFactory.decodeResource(root.getResources(), R.drawable.top_shadow);

				//画像リサイズ処理
				if(root.getIMAGE_SCALE() != 1){
					bmp = CommonMethod.img_resize(bmp, root.getDEVICE_WIDTH(), bmp.getHeight()*root.getIMAGE_SCALE());
				}

        		shadow.setImageBitmap(bmp);
        		shadow.setVisibility(View.VISIBLE);
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
				fl.gravity = Gravity.TOP;
        		shadow.setLayoutParams(fl);
       	 		frame.addView(shadow);
        	}else{
        		shadow.setVisibility(View.INVISIBLE);
        	}

        	if(RootActivityImpl.thema.TOP_SHADOW !=0){
	        	Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), RootActivityImpl.thema.TOP_SHADOW);
	        	//画像リサイズ処理
	        	if(root.getIMAGE_SCALE() != 1){
	        		bmp = CommonMethod.img_resize(bmp, root.getDEVICE_WIDTH(), bmp.getHeight()*root.getIMAGE_SCALE());
	        	}
	        	shadow.setImageBitmap(bmp);
        	}

        	//テキストビューの作成
        	TextView text = new TextView(mContext);

        	text.setText("-");
        	text.setLines(1);
        	text.setTypeface(null, Typeface.BOLD);

        	if(RootActivityImpl.thema.PAGE_IMAGE_TEXT_COLOR == Color.TRANSPARENT){
    			text.setTextColor(Color.BLACK);
    		}else{
    			text.setTextColor(RootActivityImpl.thema.PAGE_IMAGE_TEXT_COLOR);
    		}
        	text.setGravity(Gravity.CENTER_HORIZONTAL);
        	text.setTextSize(11*root.getIMAGE_SCALE());
        	// The loop has no break, so when several entries share the id the last one's content
        	// wins; with no match the caption stays "-".
        	for(AppData.TopImage top:RootActivityImpl.app_data.getTop_Images_Data()){
    			if(top.getTop_Image_ID() == idx){
    				text.setText(top.getTop_Content());
    			}
    		}
        	FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        	fl.topMargin = (int)(10*pos_scale);
        	text.setLayoutParams(fl);
        	frame.addView(text);

        	linear.addView(frame);
        	// ViewPagerにLinerLayoutを追加
            container.addView(linear);

        }catch(Exception e){
        	e.printStackTrace();
        }
        // This is null if building failed before the LinearLayout existed; isViewFromObject relies
        // on it being the same view added to the container.
        return linear;
     }

    public void add(Integer item) {
        mList.add(item);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    	// Removes the page layout but keeps its ImageView in the cache list for reuse.
    	container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    @Override
  	public void img_callback(Bitmap bmp, String info) {
    	if(bmp != null){
	  		try{
	  			BitmapFactory.Options options = new BitmapFactory.Options();
		  		options.inJustDecodeBounds = true;

		  		options.inDensity = root.getResources().getDisplayMetrics().densityDpi;
		  		options.inScaled = true;
		  		options.inSampleSize = 1;
		  		// Decodes only the bounds of the file named by info, which fills outWidth and
		  		// outHeight without loading pixels.
		  		BitmapFactory.decodeFile(info, options);
		  		int imageHeight = options.outHeight;
		  		int imageWidth = options.outWidth;
		  		final float scale_x = imageWidth / root.getDEVICE_WIDTH();
		  		final float scale_y = imageHeight / root.getDEVICE_HEIGHT();
		  		int scale = (int) Math.min(scale_x, scale_y);
		  		options.inJustDecodeBounds = false;
		  		options.inSampleSize = scale;
		  		// Ratio that stretches the bitmap to the stored width: a 540-wide bitmap with a
		  		// width of 1080 gives 2, so a 300 height becomes 600.
		  		float img_scale = width / bmp.getWidth();
		  		Bitmap resized = CommonMethod.img_resize(bmp,root.getDEVICE_WIDTH(),(int)(bmp.getHeight()*img_scale));
		  		for(int i =0;i<image.size();i++){
		  			ImageView tmp = image.get(i);
		  			if(tmp != null){
		  				// Only the first view whose tag equals info gets the image.
		  				if(tmp.getTag().equals(info)){
		  					Log.v(TAG, "set image");
		  					tmp.setImageBitmap(resized);
		  					break;
		  				}
		  			}
		  		}
	  		}catch(Exception e){
	  			e.printStackTrace();
	  		}
  		   }
  		}
}
