// Filled by NEWS_REQUEST / NEWS_FIRST_REQUEST.
package jp.gartador.petitemaison.data;

import android.util.Log;

import java.util.ArrayList;

import jp.gartador.petitemaison.xml.XMLParser;

/**
 * お知らせデータクラス
 * root 直下の各 resource が１件のお知らせ。並び順は受信した順。
 */
public class ShopNewsDataList extends XMLParser{
	//変数宣言
	private String TAG = "ShopNewsDataList";
	/**
	 * News in the order received; getNewsFavoriteListData filters it without reordering.
	 */
	private ArrayList<ShopNewsData> NEWS_DATAS = new ArrayList<ShopNewsData>();
	//現在パラメータをセットしている ShopNewsData
	private ShopNewsData active_data;
	//お気に入り店舗（お気に入りのお知らせの絞り込みに使う）
	private FavoriteDataList favorite;

	/**
	 * favorite may be null; then getNewsFavoriteListData returns an empty list.
	 */
	public ShopNewsDataList(FavoriteDataList favorite){
		this.favorite = favorite;
	}

	//パラメータ初期化
	public void init_param(){
		// clear acts on the list object, so a list returned earlier by getNewsListData is emptied
		// as well.
		if(NEWS_DATAS != null && NEWS_DATAS.size() != 0)
			NEWS_DATAS.clear();
		NEWS_DATAS = new ArrayList<ShopNewsData>();
	}

	@Override
	//XmlParseで呼び出される開始時の処理
	protected void start_param_set(String element){
		// Each opening "root" element appends a news entry and makes it the target of the values
		// that follow.
		if(element.equals("root")){
			NEWS_DATAS.add(new ShopNewsData());
			active_data = NEWS_DATAS.get(NEWS_DATAS.size() - 1);
		}
	}

	@Override
	//渡されたTAGに応じてactive_dataにパラメータをセットする
	protected void set_param(String parent, String TAG, String param) {
		try{
			// Values under any other parent, or before the first "root" opens, are ignored.
			if(!parent.equals("root") || active_data == null)
				return;
			if(TAG.equals("id"))
				active_data.NEWS_ID = Integer.valueOf(param);
			else if(TAG.equals("shops_id"))
				active_data.NEWS_SHOP_ID = Integer.valueOf(param);
			else if(TAG.equals("title"))
				active_data.NEWS_TITLE = param;
			else if(TAG.equals("content"))
				active_data.NEWS_TEXT = param;
			else if(TAG.equals("image_id"))
				active_data.NEWS_IMG_ID = Integer.valueOf(param);
			else if(TAG.equals("reserve_date")){
				//yyyy-MM-dd を年・月・日に分ける
				String date[] = param.split("-");
				// Only a value with exactly three dash-separated parts is used; one without dashes
				// yields a single part and leaves all three fields empty. The parts are stored as
				// given, unchecked.
				if(date.length == 3){
					active_data.NEWS_RESERVE_YEAR = date[0];
					active_data.NEWS_RESERVE_MONTH = date[1];
					active_data.NEWS_RESERVE_DAY = date[2];
				}
			}
			else if(TAG.equals("target"))
				active_data.NEWS_TARGET = param;
			else if(TAG.equals("target_url"))
				active_data.NEWS_TARGET_URL = param;
		}catch(Exception e){
			// A non-number in an id field is printed and skipped, leaving 0.
			e.printStackTrace();
		}
	}

	/**
	 * The live list, not a copy.
	 */
	public ArrayList<ShopNewsData> getNewsListData(){
		return NEWS_DATAS;
	}

	/**
	 * The news of the shops in the favorite list, in the same order; a new list on each call.
	 */
	public ArrayList<ShopNewsData> getNewsFavoriteListData(){
		ArrayList<ShopNewsData> list = new ArrayList<ShopNewsData>();
		// The favorite ids are read once per call, so the result reflects the favorites at that
		// moment.
		ArrayList<Integer> ids = favorite != null ? favorite.getFavorite_Ids() : null;
		if(ids != null){
			for(ShopNewsData news : NEWS_DATAS){
				// NEWS_SHOP_ID is boxed to an Integer here, so contains compares by value.
				if(ids.contains(news.NEWS_SHOP_ID))
					list.add(news);
			}
		}
		return list;
	}

	//お知らせ１件
	public class ShopNewsData{
		private int NEWS_ID;
		/**
		 * Has no getter; used only for the favorite filter.
		 */
		private int NEWS_SHOP_ID;
		private String NEWS_TITLE = "";
		private String NEWS_TEXT = "";
		private int NEWS_IMG_ID = 0;
		/**
		 * The three date parts stay empty until a reserve_date with three parts arrives.
		 */
		private String NEWS_RESERVE_YEAR = "";
		private String NEWS_RESERVE_MONTH = "";
		private String NEWS_RESERVE_DAY = "";
		private String NEWS_TARGET = "";
		private String NEWS_TARGET_URL = "";

		public int getNews_ID(){
			return NEWS_ID;
		}

		public String getNews_Title(){
			return NEWS_TITLE;
		}

		public String getNews_Text(){
			return NEWS_TEXT;
		}

		public int getNews_Img_ID(){
			return NEWS_IMG_ID;
		}

		public String getNews_Reserve_Year(){
			return NEWS_RESERVE_YEAR;
		}

		public String getNews_Reserve_Month(){
			return NEWS_RESERVE_MONTH;
		}

		public String getNews_Reserve_Day(){
			return NEWS_RESERVE_DAY;
		}

		public String getNews_Target(){
			return NEWS_TARGET;
		}

		public String getNews_Target_Url(){
			return NEWS_TARGET_URL;
		}
	}

	public void printAll(){
		for(ShopNewsData news : NEWS_DATAS){
			Log.d(TAG,"NEWS_ID " + news.NEWS_ID);
			Log.d(TAG,"NEWS_SHOP_ID " + news.NEWS_SHOP_ID);
			Log.d(TAG,"NEWS_TITLE " + news.NEWS_TITLE);
			Log.d(TAG,"NEWS_TEXT " + news.NEWS_TEXT);
			Log.d(TAG,"NEWS_IMG_ID " + news.NEWS_IMG_ID);
			Log.d(TAG,"NEWS_DATE " + news.NEWS_RESERVE_YEAR + "/" + news.NEWS_RESERVE_MONTH + "/" + news.NEWS_RESERVE_DAY);
			Log.d(TAG,"NEWS_TARGET " + news.NEWS_TARGET);
			Log.d(TAG,"NEWS_TARGET_URL " + news.NEWS_TARGET_URL);
		}
	}
}
