/*
 * Builds a list of favourite shops from parsed XML. start_param_set opens a new FavoriteData entry
 * at each "root" element, and set_param fills that current entry's id, shop id and shop name while
 * also appending each shop id to a second list. init_param must run before parsing, because both
 * lists start as null. The getters return the live lists, and printAll logs each entry.
 */
package jp.gartador.petitemaison.data;

import android.util.Log;

import java.util.ArrayList;

import jp.gartador.petitemaison.xml.XMLParser;

public class FavoriteDataList extends XMLParser {

	public String TAG = "ReserveData";

	/*
	 * クラスで扱うパラメータ
	 */
	private ArrayList<FavoriteData> FAVORITE_DATAS 	= null; //　お気に入りデータ
	private ArrayList<Integer> FAVORITE_IDS 	= null; //　お気に入りお店ID
	
	
	
	/**
	 * Clearing before replacing empties any list handed out earlier by the getters, so callers
	 * must not keep old results across a new parse.
	 */
	public void init_param() {
		
		//配列の初期化
		if( FAVORITE_DATAS != null && FAVORITE_DATAS.size()!=0 ){
			FAVORITE_DATAS.clear();
		}
		
		FAVORITE_DATAS = new ArrayList<FavoriteData>();
		
		//配列の初期化
		if( FAVORITE_IDS != null && FAVORITE_IDS.size()!=0 ){
			FAVORITE_IDS.clear();
		}
		
		FAVORITE_IDS = new ArrayList<Integer>();
	}

	@Override
	protected void start_param_set(String element) {
		
		// お気に入り情報の初期化 rootごとに作成
		if( element.equals("root") ){
			FAVORITE_DATAS.add(new FavoriteData());
			active_data = FAVORITE_DATAS.get( FAVORITE_DATAS.size()-1 );
		}
		
	}
	
	//アクティブなデータ
	private FavoriteData active_data;
	
	@Override
	protected void set_param(String element, String TAG, String param) {
		
		if( TAG.equals("id") ) {				//お気に入りID
			// Integer.valueOf throws NumberFormatException on non-numeric text. active_data is
			// null until the first "root" start, so a field tag that comes before any root fails
			// here.
			active_data.FAVORITE_ID = Integer.valueOf(param);
			
		} else if( TAG.equals("shops_id") ) {			//お店ID
			active_data.FAVORITE_SHOP_ID = Integer.valueOf(param);
			FAVORITE_IDS.add( Integer.valueOf(param) );
		} else if( TAG.equals("shop_name") ) {			//お店名
			active_data.FAVORITE_SHOP_NAME = param;
		}
		
	}

	public ArrayList<FavoriteData> getFavorite_Data(){
		return FAVORITE_DATAS;
	};
	
	public ArrayList<Integer> getFavorite_Ids(){
		return FAVORITE_IDS;
	}
	
	
	////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////
	/**
	 * お気に入り情報クラス
	 */
	//////////////////////////////////////////////
	public class FavoriteData {
		
		private int FAVORITE_ID;
		private int FAVORITE_SHOP_ID;
		private String FAVORITE_SHOP_NAME;
		
		public int getFavorite_ID(){
			return FAVORITE_ID;
		}
		
		public int getFavorite_Shops_ID(){
			return FAVORITE_SHOP_ID;
		}
		
		public String getFavorite_Shops_Name(){
			return FAVORITE_SHOP_NAME;
		}

		
	}
	
	public void printAll(){
		for(FavoriteData favorite:FAVORITE_DATAS){
			Log.d(TAG, "FAVORITE_ID "+favorite.FAVORITE_ID);
			Log.d(TAG, "FAVORITE_SHOP_ID "+String.valueOf(favorite.FAVORITE_SHOP_ID));
			Log.d(TAG, "FAVORITE_SHOP_NAME "+favorite.FAVORITE_SHOP_NAME);
			
		}
	}


}
