/*
 * Shows one advertisement in a full-screen dialog with a transparent background. The ad comes from
 * the beacon list, matched by the UUID argument, or else from the dialog ad list. onCreate builds
 * the Dialog, picks the ad and calls init_layout, which builds the image, title, body and link
 * views in code and starts an asynchronous image request. onCreateDialog then returns that
 * prebuilt dialog. The image arrives later through img_callback, which scales it into the image
 * slot. Link taps reach onUrlClick, which closes the ad and asks the activity to open the URL.
 */
package jp.gartador.petitemaison.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.common.method.EnhancedLinkMovementMethod;
import jp.gartador.petitemaison.common.method.EnhancedLinkMovementMethod.OnUrlClickListener;
import jp.gartador.petitemaison.data.AppBeaconAd;
import jp.gartador.petitemaison.data.iBeaconDataList.AppBeaconData;
import jp.gartador.petitemaison.network.accessor.PalletImageData;
import jp.gartador.petitemaison.network.accessor.PalletImageData.OnPalletImageDataCallbackListener;

/**
 * The fragment registers itself both as the image loader's callback and as the URL click listener
 * of the link movement method, so image arrivals and link taps both come back to this object.
 */
public class BeaconAdDialogFragment extends DialogFragment implements OnPalletImageDataCallbackListener,
OnUrlClickListener {
	/**
	 * Passed as the source tag with every event and page move sent to the activity, as well as for
	 * logging.
	 */
	private String TAG = "SNSDialogFragment";
	private RootActivityImpl root;
	private OnBeaconAdDialogCallbackListener listener = null;
	RelativeLayout root_view;
	private Dialog root_dlg;
	private final int WC = -1;
	private final int FP = LayoutParams.FILL_PARENT;
	PalletImageData img_get;
	TextView date_text;
    EditText title_txt;
    ImageView news_img;
    ImageView today_on;
    ImageView selected_on;
    ImageView calendar_bg;
    Resources resource;
    /**
     * onCreate sets at most one of these: base on the UUID path, base_ad on the ID path.
     * init_layout checks base first and reads base_ad only when base is null.
     */
    AppBeaconData base = null;
    AppBeaconAd base_ad = null;
    String news_uuid;
    String news_id;
    Date update_start = null;
    Date update_end = null;
	Calendar cal;
    int img_height = 0;
	private FrameLayout frame;

    

	public interface OnBeaconAdDialogCallbackListener {
	}

	public void setBeaconAdDialogCallbackListener(OnBeaconAdDialogCallbackListener l) {
		listener = l;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a RootActivityImpl, or this cast throws ClassCastException.
		root = (RootActivityImpl) this.getActivity();
		resource = getActivity().getResources();
		img_get = new PalletImageData(getActivity());
		img_get.setOnPalletImageDataCallbackListener(this);
    	// The dialog is built here instead of in onCreateDialog, so it exists before init_layout
    	// looks up views in it. requestFeature must come before setContentView, because Android
    	// rejects feature requests once content has been added.
    	root_dlg = new Dialog(getActivity());
		root_dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		root_dlg.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		root_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		root_dlg.setContentView(R.layout.fragment_ibeacon_dialog);
		// 引数を取得する
		Bundle arg = getArguments();
		// Both keys must be present, with "-1" marking the one not in use. A missing key gives
		// null, and the equals calls below would then throw.
		news_uuid = arg.getString("NEWS_UUID");
		news_id = arg.getString("NEWS_ID");
		if(!news_uuid.equals("-1")){
			for (AppBeaconData item : RootActivityImpl.beacon_list.getApp_Beacon_Datas()) {
				// Entries with an empty UUID are skipped. The first entry whose UUID equals the
				// argument is used.
				if(!item.getiBeacon_Uuid().isEmpty() && item.getiBeacon_Uuid().length() != 0 && item.getiBeacon_Uuid().equals(news_uuid)){
					base = item;
					break;
				}
			}
			// No beacon matched the UUID, so the dialog closes before any layout is built.
			if(base == null){
				dismiss();
				return;
			}
			// BEACON_ID is added to the same argument bundle that is then sent as the event
			// payload.
			arg.putInt("BEACON_ID", base.getiBeacon_ID());
			// The visit is reported once, not again when the dialog is restored.
			if (savedInstanceState == null)
				root.send_event(TAG, "beacon_notice", arg);
		} else if(!news_id.equals("-1")) {
			// The NEWS_ID value only selects this branch and is not compared with any entry. The
			// loop keeps the last entry whose display flag is set; flags false, true, true keep
			// the third. If no flag is set, both ads stay null and the layout is built with empty
			// texts and no image request.
			for (AppBeaconAd item : RootActivityImpl.dialog_list.getApp_Dialog_Datas()) {
				if (item.getAd_Display_Flg()) {
					base_ad = item;
				}
			}
		} else {
			// Neither a UUID nor an ID was given, so nothing is shown.
			dismiss();
			return;
		}
		// 各種レイアウト設定
		init_layout();
	}

    @Override
    public Dialog onCreateDialog(Bundle state){
        // Returns the dialog that onCreate already filled, so onCreate must have finished first.
        return root_dlg;
    }

	public void init_layout() {
		// Used only for the vertical margins below; a window scale of 1.5 and an image scale of 2
		// give 3.
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

		// フレームレイアウトを取得
		frame = (FrameLayout) root_dlg.findViewById(R.id.beacon_dialog_frame);
		ScrollView scroll = (ScrollView) root_dlg.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout) scroll.findViewById(R.id.ibeacon_ad_frame);
		// LinearLayoutを追加
		LinearLayout content = new LinearLayout(getActivity());
		content.setBackgroundColor(Color.WHITE);
		content.setBackgroundResource(R.drawable.frame_border);
		content.setOrientation(LinearLayout.VERTICAL);
		// Converts dp to pixels for this screen; the casts truncate. 15 dp at density 2.0 gives 30
		// px.
		int margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5,
				getActivity().getResources().getDisplayMetrics());
		img_height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 200,
				getActivity().getResources().getDisplayMetrics());
		int dips = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
						getActivity().getResources().getDisplayMetrics());
		// The cast truncates, so an image scale of 1.5 gives 18 and 1.4 gives 16.
		int text_size = (int) (12 * root.getIMAGE_SCALE());
		// 画像を表示しておく
		news_img = new ImageView(getActivity());
		news_img.setScaleType(ScaleType.CENTER_INSIDE);
		news_img.setBackgroundColor(Color.WHITE);
		
		// The image ID doubles as the request key, and img_callback gets it back as idx. IDs of
		// zero or less start no request, and the image view stays empty.
		if(base != null){
			if (base.getiBeacon_Ad().getAd_Image_ID() > 0) {
				String idx = String.valueOf(base.getiBeacon_Ad().getAd_Image_ID());
				img_get
						.request_data(getActivity(), "id=" + idx, idx);

			}
		} else {
			if (base_ad != null && base_ad.getAd_Image_ID() > 0) {
				String idx = String.valueOf(base_ad.getAd_Image_ID());
				img_get
						.request_data(getActivity(), "id=" + idx, idx);
			}
		}

        // A square slot 86% of the device width; a width of 1080 gives 928 by 928. img_callback
        // scales bitmaps to the same width.
        LayoutParams ll = new LayoutParams((int) (root.getDEVICE_WIDTH()*0.86),
				(int) (root.getDEVICE_WIDTH()*0.86));
        ll.gravity = Gravity.CENTER_HORIZONTAL;
        ll.setMargins(dips, dips, dips, dips);
		news_img.setLayoutParams(ll);
		content.addView(news_img);
		
		//タイトル
		TextView text = new TextView(getActivity());
        text.setTextSize((int) (17 * root.getIMAGE_SCALE()));
		text.setTypeface(null, Typeface.BOLD);
		text.setTextColor(Color.rgb(0x44, 0x44, 0x44));
		if(base != null){
			text.setText(base.getiBeacon_Ad().getAd_Title());
		} else if(base_ad != null){
			text.setText(base_ad.getAd_Title());
		}
		ll = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ll.setMargins(dips, 0, dips, 0);
		text.setLayoutParams(ll);
		content.addView(text);
		//詳細
		text = new TextView(getActivity());
        text.setTextSize(text_size);
        text.setMaxLines(Integer.MAX_VALUE);
        text.setEllipsize(null);
        text.setLineSpacing(1.3f, 1.3f);
		text.setTextColor(Color.rgb(0x5b, 0x5b, 0x5b));
		// リンク
		text.setAutoLinkMask(Linkify.WEB_URLS);// Webリンクのみを有効に。
		if(base != null){
			text.setText(base.getiBeacon_Ad().getAd_Content());
		} else if(base_ad != null){
			text.setText(base_ad.getAd_Content());
		}
		EnhancedLinkMovementMethod emm = (EnhancedLinkMovementMethod) EnhancedLinkMovementMethod
				.getInstance();
		emm.setOnUrlClickListener(this);// MovementMethodにコールバックを設定する
		text.setMovementMethod(emm);
		ll = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ll.setMargins(dips, dips, dips, 0);
		text.setLayoutParams(ll);
		text.setLinksClickable(true);
		content.addView(text);
			//詳細ＵＲＬ
			text = new TextView(getActivity());
	        text.setTextSize(text_size);
	        text.setMaxLines(Integer.MAX_VALUE);
	        text.setEllipsize(null);
			text.setTextColor(Color.rgb(0x5b, 0x5b, 0x5b));
			// リンク
			text.setAutoLinkMask(Linkify.WEB_URLS);// Webリンクのみを有効に。
			// The link title gets a trailing newline so the URL starts on its own line. A title
			// "Shop" with an empty URL gives "Shop\n".
			String head_str = "";
			String link_str = "";
			if(base != null){
				if(!base.getiBeacon_Ad().getAd_Link_Title().equals("")){
					head_str = base.getiBeacon_Ad().getAd_Link_Title() + "\n";
				}
				if(!base.getiBeacon_Ad().getAd_Link_Url().equals("")){
					link_str = base.getiBeacon_Ad().getAd_Link_Url();
				}
			} else if(base_ad != null){
				if(!base_ad.getAd_Link_Title().equals("")){
					head_str = base_ad.getAd_Link_Title() + "\n";
				}
				if(!base_ad.getAd_Link_Url().equals("")){
					link_str = base_ad.getAd_Link_Url();
				}
			}
			// The link block is added only when the title or the URL is non-empty.
			if(!(head_str + link_str).equals("")){
				text.setText(head_str + link_str);
				ll = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				ll.setMargins(dips, dips * 2, dips, dips * 2);
				text.setLayoutParams(ll);
				content.addView(text);
			}
			emm = (EnhancedLinkMovementMethod) EnhancedLinkMovementMethod
					.getInstance();
			emm.setOnUrlClickListener(this);// MovementMethodにコールバックを設定する
			text.setMovementMethod(emm);

		int padding = CommonMethod.px2dip(getActivity(), 60);
		content.setPadding(0, 0, 0, padding);

		// コンテンツを入れたレイアウトをフレームレイアウトに挿入
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH()*0.9),
				LayoutParams.WRAP_CONTENT);
		fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		fl.topMargin = (int) (50 * pos_scale);
        fl.leftMargin = (int) (20 * root.getIMAGE_SCALE()) + margin;
        fl.rightMargin = (int) (20 * root.getIMAGE_SCALE()) + margin;
		fl.bottomMargin = (int) (23 * pos_scale);
		content.setLayoutParams(fl);
		layout.addView(content);
		// フレームレイアウトに閉じるボタンの追加
		Bitmap bmp = BitmapFactory.decodeResource(resource,
				R.drawable.pop_close);
		// At an image scale of 1 the close icon is used at its resource size without resizing.
		if(root.getIMAGE_SCALE() != 1){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
		}
		ImageButton close_button = new ImageButton(this.getActivity());
		close_button.setImageBitmap(bmp);
		// Android4.1以前と以降の場合のbackground設定処理
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			close_button.setBackgroundDrawable(null);
		} else {
			close_button.setBackground(null);
		}
		close_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the activity is told the ad was closed.
				dismiss();
				if(root != null){
					root.close_ad();
				}
			}
		});

		// The button size is the bitmap size times the image scale, measured after the resize
		// above.
		fl = new FrameLayout.LayoutParams((int) (bmp.getWidth() * root.getIMAGE_SCALE()),
				(int) (bmp.getHeight() * root.getIMAGE_SCALE()));
		fl.gravity = Gravity.RIGHT;
		// The button's top margin is 30 times the position scale, against the content's 50, so the
		// button overlaps the top edge of the ad box at the right.
		fl.topMargin = (int) (30 * pos_scale);
		close_button.setLayoutParams(fl);
		layout.addView(close_button);// 閉じるボタンをレイアウトへ
	}

	@Override
	public void img_callback(Bitmap bitmap, String idx) {
		// A "maintenance" key is passed on to the activity as an event, and no image is set.
		if(idx.equals("maintenance")){
			root.send_event(TAG, "maintenance", null);
		} else if(bitmap != null){
			// The target width is truncated to an int before dividing. A device 1000 wide and a
			// 500-wide bitmap give 860 / 500 = 1.72. The check skips the resize when the target
			// width truncates to 0.
			float scale = (float) (int) (root.getDEVICE_WIDTH() * 0.86) / bitmap.getWidth();
			if(scale != 0.0f){
				bitmap = CommonMethod.img_resize(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
			}
			// The view may not have been created yet, so the bitmap is only applied when it
			// exists.
			if(news_img != null){
				news_img.setImageBitmap(bitmap);
			}
		}
	}
	@Override
	public void onUrlClick(TextView v, Uri uri) {
		// Closes the ad, then asks the activity to open the tapped URL through the move_web page,
		// with ACCESS set to "1".
		root.close_ad();
		Bundle bundle = new Bundle();
		bundle.putString("MOVE_URL", uri.toString());
		bundle.putString("ACCESS", "1");
		// バンドルしてクライアントで飛ばす
		root.move_page(TAG, "move_web", bundle);
	}	
	private class LinkSpan extends URLSpan {
	    private LinkSpan(String u) {
	        super(u);
	    }
	 
	    @Override
	    public void onClick(View v) {
	        String url = getURL();// getURL()でリンク先のURLが取得できる。
	        Log.v(TAG, "url " + url);
	    }
	}

}
