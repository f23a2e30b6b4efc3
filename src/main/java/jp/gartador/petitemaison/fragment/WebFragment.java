/*
 * Hosts an in-app WebView browser screen. onCreate reads the target URL and an ACCESS flag from
 * the fragment arguments, and onCreateView inflates the layout and starts this fragment as a
 * background thread. run then posts do_layout and set_action to the main thread; these configure
 * the WebView, load the URL and wire the back, forward, open-outside and reload buttons. The
 * shared WebViewClient keeps non-http links out of the WebView and updates the back and forward
 * buttons after each page. File picks requested by the page go out through send_event and are
 * answered later by one of the clear_chooser methods, which match the callback stored for that
 * request.
 */
package jp.gartador.petitemaison.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;

/**
 * The fragment is its own Runnable: run is the body of the thread started in onCreateView.
 */
public class WebFragment extends AbstractCommonFragment implements Runnable {
	RootActivityImpl root;
	WebView web;
	Resources resource;
	String url;
	boolean isAccess = false;
	RelativeLayout root_view;
	/**
	 * Callback for the Uri-based chooser requests. openFileChooser sets it and clear_chooser(Uri)
	 * consumes it once.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Callback for String-array results, static and so shared by every instance. showFileChooser
	 * sets it directly, and onShowFileChooser sets it to a wrapper; clear_chooser(String, Uri)
	 * consumes it once.
	 */
	public static ValueCallback<String[]>mUpload;
	/**
	 * Set to true only by the three-argument openFileChooser, and to false by showFileChooser and
	 * onShowFileChooser.
	 */
	public boolean isChooser;
	private final int INTENT_CODE = 1002;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "WebFragment";
		root = (RootActivityImpl)getActivity();
		resource = getActivity().getResources();
		root.show_spinner(true);
		// getArguments must be non-null. MOVE_URL supplies the page, and the mere presence of
		// ACCESS turns isAccess on, whatever its value. Nothing here sets isAccess back to false.
		Bundle bundle = getArguments();
		if( bundle.containsKey("MOVE_URL") ){
			url = bundle.getString("MOVE_URL");
		}
		if( bundle.containsKey("ACCESS") ){
			isAccess = true;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Each call inflates a fresh view and starts the delayed setup.
		root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);
		root = (RootActivityImpl)getActivity();
		resource = getActivity().getResources();
		Thread thread = new Thread(this);
		thread.start();
		
		return root_view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// Sets up the navigation bar on every resume: the left control gets 1 with ACCESS and 0
		// without, the right control always gets 2, and the footer is reset and hidden.
		if (root != null) {
			root.move_end();
			root.pre_fragment = 8;
			if (root.fragment_navigation != null) {
				if (isAccess) {
					root.fragment_navigation.set_left(1);
					root.fragment_navigation.set_left_action(1);
				} else {
					root.fragment_navigation.set_left(0);
					root.fragment_navigation.set_left_action(0);
				}

				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}
			if (root.fragment_footer != null) {
				root.fragment_footer.reset_state();
				root.show_footer(false);
			}
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Stops periodic cookie syncing while the screen is paused.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onDestroy() {
		// Detaching both clients before destroy keeps page callbacks from reaching this fragment
		// after teardown. web is still null if the delayed setup never ran.
		if (web != null) {
			web.stopLoading();
			web.setWebViewClient(null);
			web.setWebChromeClient(null);
			web.destroy();
			web = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
     
    }

	@Override
	public void run() {
		try {
			Log.d(TAG, "run");
			// Pause of 400 ms before the layout and listener setup is posted to the main looper;
			// the spinner shown in onCreate is hidden only after both finish. A fragment already
			// destroyed by then sets up nothing.
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(getActivity() == null) return;
					do_layout();
					set_action();
					root.show_spinner(false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* ---------------------------------------------------------
	 * 画面の表示
	--------------------------------------------------------- */
	LinearLayout layout;
	
	/**
	 * Runs on the main thread from run and needs root_view from onCreateView. It stores layout and
	 * web, which set_action, the client and update_url all use later.
	 */
	private void do_layout(){

		// localstorage用ディレクトリを用意する
		getActivity().getDir("localstorage", 
				Context.MODE_PRIVATE ).getPath();
		
		layout = (LinearLayout)root_view.findViewById(R.id.web_frame);
		web = (WebView)layout.findViewById(R.id.webView1);
		// WebClientを設定します。（ページ遷移した時に、WebView内でページを表示させるために必要です）
		web.setWebViewClient(client);
		// ファイル選択に対応するためWebChromeClientも設定します
		web.setWebChromeClient(new WebChromeClient() {
			// Stores the page's String-array callback as it is and asks the host, through
			// send_event, to open a picker.
			public void showFileChooser(ValueCallback<String[]>uploadFilePaths, String acceptTypes, boolean capture)
			{
				isChooser = false;
				mUpload = uploadFilePaths;
				send_event(TAG,"open_file");
			}

			// Android 5+: the page's callback takes Uris, so the picked file's string is turned back
			// into one.
			@Override
			public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]>filePathCallback,WebChromeClient.FileChooserParams fileChooserParams)
			{
				isChooser = false;
				// Wraps the Uri[] callback so clear_chooser(String, Uri) can answer it: a String
				// array of length n becomes n parsed Uris, and an empty array yields an empty Uri
				// array.
				mUpload = new ValueCallback<String[]>() {
					public void onReceiveValue(String[] value) {
						Uri[] result = new Uri[value.length];
						for (int i = 0; i < value.length; i++) {
							result[i] = Uri.parse(value[i]);
						}
						filePathCallback.onReceiveValue(result);
					}
				};
				send_event(TAG,"open_file");
				// Returning true tells the WebView that this code will invoke filePathCallback.
				return true;
			}
			
            // For Android 3.0+
            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType )
            {
    	        mUploadMessage = uploadMsg;
    	        send_event(TAG,"open_file");
            }
            
            // For Android < 3.0
            public void openFileChooser( ValueCallback<Uri> uploadMsg ) {
    	        // Delegates to the three-argument form with an empty type and capture, so
    	        // isChooser becomes true.
    	        openFileChooser( uploadMsg, "", "" );
            }
            
            // For Android > 4.1.1
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
            	isChooser = true;
    	        mUploadMessage = uploadMsg;
    	        send_event(TAG,"open_file");
            }
		});
		
		//JavaScriptを許可します
		web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		web.getSettings().setJavaScriptEnabled(true);
		
		// ズーム
		web.getSettings().setUseWideViewPort(true);
	 	web.getSettings().setLoadWithOverviewMode(true);
	 	
	 	web.getSettings().setSaveFormData(true);
	 	web.getSettings().setDomStorageEnabled(true);
	 	
	 	web.getSettings().setPluginState(WebSettings.PluginState.ON);
	 	
	 	// ソフトウェアレイヤで描画する
	 	web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	 	
	 	/*
	 	 *  パレット用ユーザエージェント設定
	 	 */
	 	String userAgent = web.getSettings().getUserAgentString();
	 	// Requests carry a fixed app marker appended after the default user agent string.
	 	web.getSettings().setUserAgentString(userAgent + " PalletApp");
	 	
		//ズームコントロールを表示
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setSupportZoom(true);
		// ZOOMコントロールを表示するようにするが、表示はされないようにする
		try {
			// Sets the private mBuiltInZoomControls field of the settings object to false by
			// reflection. If the field is missing, the exception is printed and zoom stays as set
			// above.
			Field mBuiltInZoomControls = web.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
			mBuiltInZoomControls.setAccessible(true);
			mBuiltInZoomControls.set(web.getSettings(), false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		/*
		 * WEBアクセス処理
		 * 支払いURLの場合はクライアント情報をヘッダに付加する
		 */
		if( url!=null && !url.equals("") ){
			// The payment URL is matched by exact string equality. Only then are the client id and
			// secret from app data sent as extra request headers.
			String payment_url = RootActivityImpl.app_data.getApp_Payment_Url();
			if( url.equals(payment_url) )
			{
				String id = RootActivityImpl.app_data.getApp_Payment_ID();
				String secret = RootActivityImpl.app_data.getApp_Payment_Secret();
	
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("X-Pallet-Client-Id", id);
				extraHeaders.put("X-Pallet-Client-Secret", secret);
				web.loadUrl(url, extraHeaders);
			}else{
				//
				// 会員用　スマート予約経由対応
				//
				String reserve = getActivity().getString(R.string.smart_reserve_url);
				if( url.contains(reserve) ){
					//
					// ユーザIDを付加して遷移する
					//
					String members = String.format("%1$07d", RootActivityImpl.user_data.getUser_ID()) ;
					url +="?members="+ members;
				}
				web.loadUrl(url);
			}
		}
		web.setScrollContainer(true);
		
		
		/*
		 * 戻るボタン状態
		 */
		ImageButton back = (ImageButton)layout.findViewById(R.id.imageButton1);
	    Drawable normal	= resource.getDrawable(R.drawable.homepage_controll_back);
	    Drawable disable = resource.getDrawable(R.drawable.homepage_controll_back_disable);
	    
	    // The enabled state shows the normal image and the disabled state the dimmed one.
	    // onPageFinished toggles enabled after each load.
	    StateListDrawable states = new StateListDrawable();
	    
	    states.addState(new int[]{android.R.attr.state_enabled}, normal);
	    states.addState(new int[]{-android.R.attr.state_enabled}, disable);
	    
	    back.setImageDrawable(states);
	    
		/*
		 * 進むボタン状態
		 */
		ImageButton next = (ImageButton)layout.findViewById(R.id.imageButton2);
	    normal	= resource.getDrawable(R.drawable.homepage_controll_next);
	    disable = resource.getDrawable(R.drawable.homepage_controll_next_disable);
	    
	    states = new StateListDrawable();
	    
	    states.addState(new int[]{android.R.attr.state_enabled}, normal);
	    states.addState(new int[]{-android.R.attr.state_enabled}, disable);
	    
	    next.setImageDrawable(states);
	}

	/**
	 * Repeats the argument handling of onCreate and the load branch of do_layout on a WebView that
	 * is already set up, so web must be non-null. Without MOVE_URL, the stored url is loaded
	 * again, including any members query added earlier.
	 */
	public void update_url(Bundle bundle){
		if( bundle.containsKey("MOVE_URL") ){
			url = bundle.getString("MOVE_URL");
		}
		if( bundle.containsKey("ACCESS") ){
			isAccess = true;
		}
		/*
		 * WEBアクセス処理
		 * 支払いURLの場合はクライアント情報をヘッダに付加する
		 */
		if( url!=null && !url.equals("") ){
			String payment_url = RootActivityImpl.app_data.getApp_Payment_Url();
			if( url.equals(payment_url) )
			{
				String id = RootActivityImpl.app_data.getApp_Payment_ID();
				String secret = RootActivityImpl.app_data.getApp_Payment_Secret();
	
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("X-Pallet-Client-Id", id);
				extraHeaders.put("X-Pallet-Client-Secret", secret);
				web.loadUrl(url, extraHeaders);
			}else{
				//
				// 会員用　スマート予約経由対応
				//
				String reserve = getActivity().getString(R.string.smart_reserve_url);
				if( url.contains(reserve) ){
					//
					// ユーザIDを付加して遷移する
					//
					String members = String.format("%1$07d", RootActivityImpl.user_data.getUser_ID()) ;
					url +="?members="+ members;
				}
				web.loadUrl(url);
			}
		}
	}
	
    /**
     * Answers the Uri callback from openFileChooser with result, which may be null, and clears it
     * so a second call does nothing. Focus returns to the WebView first.
     */
    public void clear_chooser(Uri result) {
    	
    	if( web!=null ){
    		web.requestFocus();
    	}
    	if (mUploadMessage != null) {
    	  mUploadMessage.onReceiveValue(result);
    	}
    	mUploadMessage = null;
    }
	
    /**
     * Answers the String-array callback: a non-null result becomes a one-element array and null
     * becomes an empty one. If the callback throws, the exception is printed and mUpload keeps its
     * value, because the reset is skipped.
     */
    public void clear_chooser(String result, Uri uri) {
    	
    	if( web!=null ){
    		web.requestFocus();
    	}
    	
    	try{
	    	if (mUpload != null) {
	    		if( result != null )
	    			mUpload.onReceiveValue(new String[]{result});
	    		else
	    			mUpload.onReceiveValue(new String[0]);
	    	}
	    	
	    	mUpload = null;
    	}
	    catch (Exception e) {
	  	  e.printStackTrace();
	  	}
    }
	/* ---------------------------------------------------------
	 * 各ボタンの前進、後進　完遂処理
	--------------------------------------------------------- */
	private void set_action(){
		/*
		 * ボタン定義
		 */
		final ImageButton button_back = (ImageButton)layout.findViewById(R.id.imageButton1);
		// Back and forward step through the WebView history. set_action is posted right after
		// do_layout, so layout and web are already set.
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				web.goBack();
				return; 
			}
		});
		final ImageButton button_next = (ImageButton)layout.findViewById(R.id.imageButton2);
		button_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				web.goForward();
				return; 
			}
		});
		final ImageButton button_safari = (ImageButton)layout.findViewById(R.id.imageButton3);
		button_safari.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the current page in an outside app through a plain VIEW intent; with no
				// page loaded, or no app to take it, nothing happens.
				String url = web.getUrl();
				if( url == null ) return;
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri); 
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return; 
			}
		});
		final ImageButton button_reload = (ImageButton)layout.findViewById(R.id.imageButton4);
		button_reload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				web.reload();
				return; 
			}
		});
	}

	/* ---------------------------------------------------------
	 * WebViewClient内部Class　他アプリ起動可能性を考慮した
	--------------------------------------------------------- */
	private WebViewClient client = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        boolean result = false;
		        
		        // Only http and https links load inside the WebView. Any other scheme, such as
		        // tel: or mailto:, goes to an outside app as a browsable VIEW intent with no
		        // explicit component. True is returned even when no app handles it, so the WebView
		        // never loads such links itself.
		        if (!url.startsWith("http:") && !url.startsWith("https:")) {
		          
		          Uri uri = Uri.parse(url); 
		          Intent i = new Intent(Intent.ACTION_VIEW, uri); 
		          i.addCategory(Intent.CATEGORY_BROWSABLE);
		          i.setComponent(null);
		          try {
		            startActivity(i);
		          } catch (ActivityNotFoundException e) {
		            e.printStackTrace();
		          }
		          
		          result = true;
		        }

				
		        return result;
			}
			
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				/*
				 * 戻るボタン状態
				 */
				if( view.canGoBack() ){
					ImageButton button = (ImageButton)layout.findViewById(R.id.imageButton1);
					button.setEnabled(true);
				}else{
					ImageButton button = (ImageButton)layout.findViewById(R.id.imageButton1);
					button.setEnabled(false);
				}

				
				/*
				 * 進むボタン状態
				 */
		        if( view.canGoForward() ){
					ImageButton button = (ImageButton)layout.findViewById(R.id.imageButton2);
					button.setEnabled(true);
				}else{
					ImageButton button = (ImageButton)layout.findViewById(R.id.imageButton2);
					button.setEnabled(false);
				}
			}
			

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Shows a long toast meaning communication error for each load error the WebView
				// reports.
				Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Keeps the default SSL error handling, which cancels the load.
				super.onReceivedSslError(view, handler, error);
			}
	};
}
