/*
 * Parses shop XML into one main shop and a list of branch shops, each branch being another
 * ShopInfoData. Every "shops" element start appends an empty instance, and field callbacks whose
 * parent is "shops" fill the most recently appended one. After parsing, set_main_shop copies the
 * last parsed shop into this object and drops it from the list. sort_param then reverses the
 * remaining branches. Calling these two in the other order would promote the first-parsed shop
 * instead.
 */
package jp.gartador.petitemaison.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.ListIterator;

import jp.gartador.petitemaison.xml.XMLParser;

public class ShopInfoData extends XMLParser{

	//変数宣言
	private String TAG = "ShopInfoData";
	private boolean isBase = false;

	/**
	 * These main shop fields are filled only by set_main_shop and keep these defaults until then.
	 */
	private int SHOP_ID = 0;
	private String SHOP_NAME = "";
	private String SHOP_EXPLAIN = "";
	private String SHOP_POSTAL = "";
	private String SHOP_ADDRESS = "";
	private String SHOP_TELEPHONE = "";
	private String SHOP_OFFICEHOURS = "";
	private String SHOP_HOLIDAY = "";
	private String SHOP_URL = "";
	private String SHOP_MAIL = "";
	private String SHOP_LINE_URL = "";
	private String SHOP_TWITTER_URL = "";
	private String SHOP_FB_URL = "";
	private String SHOP_BLOG_URL = "";
	private String SHOP_IMAGE_ID = "";
	private String SHOP_IMAGE_TARGET = "";
	private float SHOP_LATITUDE= 0;
	private float SHOP_LONGITUDE = 0;

	//支店情報のコンテナ
	private ArrayList<ShopInfoData> SHOP_BRANCH_INFO = new ArrayList<ShopInfoData>();

	//コンストラクタ
	public ShopInfoData(){
	}

	//パラメータの初期化
	public void init_param(){
		// Clearing before replacing also empties any list a caller got earlier from
		// getShop_Branch.
		if(SHOP_BRANCH_INFO != null && SHOP_BRANCH_INFO.size() != 0)
			SHOP_BRANCH_INFO.clear();
		SHOP_BRANCH_INFO = new ArrayList<ShopInfoData>();
	}

	@Override
	//XmlParseで呼び出される開始時の処理
	protected void start_param_set(String element){
		if(element.equals("shops")){
			//店舗ごとにインスタンスを作り、
			//そこにパラメータをセットする
			SHOP_BRANCH_INFO.add(new ShopInfoData());
		}
	}


	@Override
	//XmlParseで呼び出される終了時の処理
	protected void end_param_set(String element){}


	@Override
	//渡されたTAGに応じて最後に追加した店舗データにパラメータをセットする
	protected void set_param(String parent, String TAG, String param) {
		//パラメータセットすべきデータがあるかのチェック
		if(parent.equals("shops") && SHOP_BRANCH_INFO.size() > 0){
			//追加されたオブジェクトを取得
			ShopInfoData active_data = SHOP_BRANCH_INFO.get( SHOP_BRANCH_INFO.size() - 1);

			// Unknown tags are skipped, and the value of "shop_line_id" is stored in
			// SHOP_LINE_URL. Non-numeric id, latitude or longitude text makes the valueOf call
			// throw NumberFormatException.
			if(TAG.equals("id"))
				active_data.SHOP_ID = Integer.valueOf(param);
			else if(TAG.equals("shop_name"))
				active_data.SHOP_NAME = param;
			else if(TAG.equals("shop_url"))
				active_data.SHOP_URL = param;
			else if(TAG.equals("shop_zip"))
				active_data.SHOP_POSTAL = param;
			else if(TAG.equals("shop_email"))
				active_data.SHOP_MAIL = param;
			else if(TAG.equals("shop_address"))
				active_data.SHOP_ADDRESS = param;
			else if(TAG.equals("shop_tel"))
				active_data.SHOP_TELEPHONE = param;
			else if(TAG.equals("shop_open_hours"))
				active_data.SHOP_OFFICEHOURS = param;
			else if(TAG.equals("shop_holiday"))
				active_data.SHOP_HOLIDAY = param;
			else if(TAG.equals("shop_blog_url"))
				active_data.SHOP_BLOG_URL = param;
			else if(TAG.equals("shop_line_id"))
				active_data.SHOP_LINE_URL = param;
			else if(TAG.equals("shop_twitter_url"))
				active_data.SHOP_TWITTER_URL = param;
			else if(TAG.equals("shop_facebook_url"))
				active_data.SHOP_FB_URL = param;
			else if(TAG.equals("shop_explain"))
				active_data.SHOP_EXPLAIN = param;
			else if(TAG.equals("latitude"))
				active_data.SHOP_LATITUDE = Float.valueOf(param);
			else if(TAG.equals("longitude"))
				active_data.SHOP_LONGITUDE = Float.valueOf(param);
			else if(TAG.equals("image_id"))
				active_data.SHOP_IMAGE_ID = param;
			else if(TAG.equals("top_image_link"))
				active_data.SHOP_IMAGE_TARGET = param;
		}
	}

	//mainのデータのセットをする
	public void set_main_shop(){
		//一番下にあるデータがベースになる店舗データ
		ShopInfoData active_data = SHOP_BRANCH_INFO.get( SHOP_BRANCH_INFO.size() - 1);

		// The list must be non-empty, or the get above throws IndexOutOfBoundsException. Only the
		// scalar fields are copied, and this object keeps its own branch list. The copied instance
		// is then removed, leaving only the branches.
		this.SHOP_ID = active_data.SHOP_ID;
		this.SHOP_NAME = active_data.SHOP_NAME;
		this.SHOP_EXPLAIN = active_data.SHOP_EXPLAIN;
		this.SHOP_POSTAL = active_data.SHOP_POSTAL;
		this.SHOP_ADDRESS = active_data.SHOP_ADDRESS;
		this.SHOP_TELEPHONE = active_data.SHOP_TELEPHONE;
		this.SHOP_OFFICEHOURS = active_data.SHOP_OFFICEHOURS;
		this.SHOP_HOLIDAY = active_data.SHOP_HOLIDAY;
		this.SHOP_URL = active_data.SHOP_URL;
		this.SHOP_MAIL = active_data.SHOP_MAIL;
		this.SHOP_LINE_URL = active_data.SHOP_LINE_URL;
		this.SHOP_TWITTER_URL = active_data.SHOP_TWITTER_URL;
		this.SHOP_FB_URL = active_data.SHOP_FB_URL;
		this.SHOP_BLOG_URL = active_data.SHOP_BLOG_URL;
		this.SHOP_IMAGE_ID = active_data.SHOP_IMAGE_ID;
		this.SHOP_IMAGE_TARGET = active_data.SHOP_IMAGE_TARGET;
		this.SHOP_LATITUDE = active_data.SHOP_LATITUDE;
		this.SHOP_LONGITUDE = active_data.SHOP_LONGITUDE;

		//mainデータはリストから削除
		SHOP_BRANCH_INFO.remove(active_data);
	}

	//支店リストの並び順を逆にするメソッド
	public void sort_param(){
		// With fewer than two branches, the order is already its own reverse. Walking a
		// ListIterator from the end builds the reversed copy, so [A, B, C] becomes [C, B, A].
		if(SHOP_BRANCH_INFO.size() >= 2){
			ArrayList<ShopInfoData> reversed = new ArrayList<ShopInfoData>();
			final int size = SHOP_BRANCH_INFO.size();
			ListIterator<ShopInfoData> iter = SHOP_BRANCH_INFO.listIterator(size);
			while (iter.hasPrevious()) {
				reversed.add(iter.previous());
			}
			// The old list is cleared before the field points to the copy, so a list returned
			// earlier by getShop_Branch ends up empty rather than reversed.
			SHOP_BRANCH_INFO.clear();
			SHOP_BRANCH_INFO = null;
			SHOP_BRANCH_INFO = reversed;
		}
	}

	//getterメソッド
	public int getShop_ID(){
		return SHOP_ID;
	}

	public String getShop_Name(){
		return SHOP_NAME;
	}

	public String getShop_Explain(){
		return SHOP_EXPLAIN;
	}

	public String getShop_Postal(){
		return SHOP_POSTAL;
	}

	public String getShop_Address(){
		return 	SHOP_ADDRESS;
	}

	public String getShop_Tlephone(){
		return SHOP_TELEPHONE;
	}

	public String getShop_OfficeHours(){
		return SHOP_OFFICEHOURS;
	}

	public String getShop_Holliday(){
		return SHOP_HOLIDAY;
	}

	public String getShop_Url(){
		return SHOP_URL;
	}

	public String getShop_Mail(){
		return SHOP_MAIL;
	}

	public String getShop_Line_Url(){
		return SHOP_LINE_URL;
	}

	public String getShop_Twitter_Url(){
		return SHOP_TWITTER_URL;
	}

	public String getShop_FB_Url(){
		return SHOP_FB_URL;
	}

	public String getShop_Blog_Url(){
		return SHOP_BLOG_URL;
	}

	public String getShop_Image_Id(){
		return SHOP_IMAGE_ID;
	}

	public String getShop_Image_Target(){
		return 	SHOP_IMAGE_TARGET;
	}

	public float getShop_Latitude(){
		return SHOP_LATITUDE;
	}

	public float getShop_Longitude(){
		return SHOP_LONGITUDE;
	}

	/**
	 * Returns the live list. init_param and sort_param both clear it, so fetch it again after
	 * either call.
	 */
	public ArrayList<ShopInfoData> getShop_Branch(){
		return SHOP_BRANCH_INFO;
	}

	public void  printAll(){
		//出力
		Log.d(TAG,"SHOP_NAME " + SHOP_NAME);
		Log.d(TAG,"SHOP_EXPLAIN " + SHOP_EXPLAIN);
		Log.d(TAG,"SHOP_POSTAL " + SHOP_POSTAL);
		Log.d(TAG,"SHOP_ADDRESS " + SHOP_ADDRESS);
		Log.d(TAG,"SHOP_TELEPHONE " + SHOP_TELEPHONE);
		Log.d(TAG,"SHOP_OFFICEHOURS " + SHOP_OFFICEHOURS);
		Log.d(TAG,"SHOP_HOLIDAY " + SHOP_HOLIDAY);
		Log.d(TAG,"SHOP_URL " + SHOP_URL);
		Log.d(TAG,"SHOP_MAIL " + SHOP_MAIL);
		Log.d(TAG,"SHOP_LINE_URL " + SHOP_LINE_URL);
		Log.d(TAG,"SHOP_TWITTER_URL " + SHOP_TWITTER_URL);
		Log.d(TAG,"SHOP_FB_URL " + SHOP_FB_URL);
		Log.d(TAG,"SHOP_BLOG_URL " + SHOP_BLOG_URL);
		Log.d(TAG,"SHOP_IMAGE_ID " + SHOP_IMAGE_ID);
		Log.d(TAG,"SHOP_IMAGE_TARGET " + SHOP_IMAGE_TARGET);
		Log.d(TAG,"SHOP_LATITUDE " + String.valueOf(SHOP_LATITUDE));
		Log.d(TAG,"SHOP_LONGITUDE " + String.valueOf(SHOP_LONGITUDE));

		// Branch entries are logged with a BRANCH_ prefix to keep them apart from the main shop
		// logged above.
		for(ShopInfoData data: SHOP_BRANCH_INFO){
			Log.d(TAG,"BRANCH_SHOP_NAME " + data.SHOP_NAME);
			Log.d(TAG,"BRANCH_SHOP_EXPLAIN " + data.SHOP_EXPLAIN);
			Log.d(TAG,"BRANCH_SHOP_POSTAL " + data.SHOP_POSTAL);
			Log.d(TAG,"BRANCH_SHOP_ADDRESS " + data.SHOP_ADDRESS);
			Log.d(TAG,"BRANCH_SHOP_TELEPHONE " + data.SHOP_TELEPHONE);
			Log.d(TAG,"BRANCH_SHOP_OFFICEHOURS " + data.SHOP_OFFICEHOURS);
			Log.d(TAG,"BRANCH_SHOP_HOLIDAY " + data.SHOP_HOLIDAY);
			Log.d(TAG,"BRANCH_SHOP_URL " + data.SHOP_URL);
			Log.d(TAG,"BRANCH_SHOP_MAIL " + data.SHOP_MAIL);
			Log.d(TAG,"BRANCH_SHOP_LINE_URL " + data.SHOP_LINE_URL);
			Log.d(TAG,"BRANCH_SHOP_TWITTER_URL " + data.SHOP_TWITTER_URL);
			Log.d(TAG,"BRANCH_SHOP_FB_URL " + data.SHOP_FB_URL);
			Log.d(TAG,"BRANCH_SHOP_BLOG_URL " + data.SHOP_BLOG_URL);
			Log.d(TAG,"BRANCH_SHOP_IMAGE_ID " + data.SHOP_IMAGE_ID);
			Log.d(TAG,"BRANCH_SHOP_IMAGE_TARGET " + data.SHOP_IMAGE_TARGET);
			Log.d(TAG,"BRANCH_SHOP_LATITUDE " + String.valueOf(data.SHOP_LATITUDE));
			Log.d(TAG,"BRANCH_SHOP_LONGITUDE " + String.valueOf(data.SHOP_LONGITUDE));
		}
	}
}
