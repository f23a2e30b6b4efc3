/*
 * Collects stamp records and stamp-sheet settings from parsed XML, then turns the sheet settings
 * into a stamp count and a card drawable for the regular sheet or for a rank. start_param_set
 * appends an empty record, and set_param fills the newest record or stores sheet-level values: the
 * regular sheet type and explanation in fields, and the rank values in STAMP_RANK_DATA.
 * get_stamp_type, set_use_stamp, get_stamp_sheet and get_stamp_explain share one rule: "bronze",
 * "silver", "gold" and "platinum" read the rank map, and any other rank string reads the regular
 * fields. init_param resets the records and author list, and init_base_param resets the rank map.
 */
package jp.gartador.petitemaison.data;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.xml.XMLParser;

/**
 * スタンプデータクラスクラス
 * スタンプデータ管理
 */
public class StampData extends XMLParser {
	
	/*
	 * 定数
	 */
	// 共通
	private String TAG = "StampData";								// LOG TAG

	// スタンプデータ関連
	private ArrayList<String> STAMP_DAT_LIST = new ArrayList<String>();		// マスタ用リスト

	/**
	 * Raw sheet type of the regular sheet, such as "3×3", taken from the "stamp" key.
	 */
	private String STAMP_TYPE;												// スタンプシート種類
	/**
	 * Cell count as a decimal string, for example "9" for a "3×3" sheet, written only by
	 * set_use_stamp.
	 */
	private String STAMP_USE;												// スタンプ個数
	private ArrayList<StampDataClass> STAMP_DATA =
			new ArrayList<StampDataClass>();								// スタンプデータ
	/**
	 * Rank values keyed by names such as "GOLD_COUNT", "GOLD_EXPLAIN" and "GOLD_SHEET". A key that
	 * never arrived gives null on lookup.
	 */
	private HashMap<String, String> STAMP_RANK_DATA =
			new HashMap<String, String>();							// 特権時スタンプデータ

	private String STAMP_EXPLAIN = "";										// スタンプ説明
	/**
	 * 初期化処理
	 */
	public void init_param() {
		// スタンプデータ関連
		if( STAMP_DAT_LIST.size() != 0 ) {
			// The old list is cleared before it is replaced. STAMP_TYPE, STAMP_USE, STAMP_EXPLAIN
			// and the rank map are not reset here.
			STAMP_DAT_LIST.clear();
		}
		STAMP_DAT_LIST = new ArrayList<String>();

		if( STAMP_DATA.size() != 0 ) {
			STAMP_DATA.clear();
		}
		STAMP_DATA = new ArrayList<StampDataClass>();

	}
	/**
	 * Resets only the rank map, so rank values from an earlier parse are dropped before new ones
	 * are read.
	 */
	public void init_base_param() {
		if( STAMP_RANK_DATA != null ) {
			STAMP_RANK_DATA.clear();
			STAMP_RANK_DATA = null;
		}
		STAMP_RANK_DATA = new HashMap<String, String>();
	}

	/**
	 * 値セット前準備
	 * @param element ElementTag Name
	 */
	protected void start_param_set(String element) {
		 // Each start adds a fresh record, and set_param then writes into whichever record was
		 // added last.
		 STAMP_DATA.add( new StampDataClass() );
	}
	/**
	 * 値セット後始末
	 * @param void
	 */
	protected void end_param_set() {
	}
	/**
	 * 値セット前準備
	 * @param element ElementTag Name
	 * @param param 値
	 * @param String Tagキー
	 */
	protected void set_param(String element,String Key, String param) {
		// base stays null until start_param_set has added a record, so "author" and "created"
		// values that arrive earlier update no record.
		StampDataClass base = null;

		if(STAMP_DATA.size() > 0) {
			base = STAMP_DATA.get( STAMP_DATA.size() - 1 ) ;
		}
		if(Key.equals("author") ){
			STAMP_DAT_LIST.add(param);
			if( base != null) {
				base.STAMP_AUTHOR = param;
			}
		} else if(Key.equals("created") ){
			if( base != null  ) {
				// Parses the value with the full date-time pattern and keeps only month and day.
				// If parsing gives null, the record's date stays unset.
				Date tmp_date = CommonMethod.create_date(param,"yyyy-MM-dd HH:mm:ss");
				if( tmp_date != null ) {
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
					base.STAMP_CREATED = sdf.format(tmp_date);
				}
			}
		} else if(Key.equals("stamp") ){
			// The sheet type is stored before set_use_stamp reads it, so the count follows the
			// newest "stamp" value.
			STAMP_TYPE = param;
			set_use_stamp();
		} else if(Key.equals("stamp_explain") ){
			STAMP_EXPLAIN = param;
		} else if(Key.equals("stamp_bronze") ){
			// The rank keys are matched exactly as spelled, including the "_seet" suffix on the
			// sheet keys.
			STAMP_RANK_DATA.put("BRONZE_COUNT",param);
		} else if(Key.equals("stamp_bronze_explain") ){
			STAMP_RANK_DATA.put("BRONZE_EXPLAIN",param);
		} else if(Key.equals("stamp_bronze_seet") ){
			STAMP_RANK_DATA.put("BRONZE_SHEET",param);
		} else if(Key.equals("stamp_silver") ){
			STAMP_RANK_DATA.put("SILVER_COUNT",param);
		} else if(Key.equals("stamp_silver_explain") ){
			STAMP_RANK_DATA.put("SILVER_EXPLAIN",param);
		} else if(Key.equals("stamp_silver_seet") ){
			STAMP_RANK_DATA.put("SILVER_SHEET",param);
		} else if(Key.equals("stamp_gold") ){
			STAMP_RANK_DATA.put("GOLD_COUNT",param);
		} else if(Key.equals("stamp_gold_explain") ){
			STAMP_RANK_DATA.put("GOLD_EXPLAIN",param);
		} else if(Key.equals("stamp_gold_seet") ){
			STAMP_RANK_DATA.put("GOLD_SHEET",param);
		} else if(Key.equals("stamp_platinum") ){
			STAMP_RANK_DATA.put("PLATINUM_COUNT",param);
		} else if(Key.equals("stamp_platinum_explain") ){
			STAMP_RANK_DATA.put("PLATINUM_EXPLAIN",param);
		} else if(Key.equals("stamp_platinum_seet") ){
			STAMP_RANK_DATA.put("PLATINUM_SHEET",param);
		}
	}
	/**
	 * スタンプシート設定
	 */
	private void set_use_stamp() {
		// "REGULAR" matches none of the lowercase rank names, so the count comes from the regular
		// STAMP_TYPE.
		set_use_stamp("REGULAR");
	}
	/**
	 * A rank whose sheet key was never received has no sheet type, which counts as the default
	 * "5×5" sheet, as in get_stamp_sheet.
	 */
	public void set_use_stamp(String rank) {
		// rank must be non-null, because each branch calls equals on it.
		String tmp_stamp_type = STAMP_TYPE;

		if(rank.equals("bronze")) {
			tmp_stamp_type = STAMP_RANK_DATA.get("BRONZE_SHEET");
		}else if(rank.equals("silver")) {
			tmp_stamp_type = STAMP_RANK_DATA.get("SILVER_SHEET");
		}else if(rank.equals("gold")) {
			tmp_stamp_type = STAMP_RANK_DATA.get("GOLD_SHEET");
		}else if(rank.equals("platinum")) {
			tmp_stamp_type = STAMP_RANK_DATA.get("PLATINUM_SHEET");
		}

		// A missing or empty sheet type counts as the default 25-cell "5×5" sheet.
		if( tmp_stamp_type == null || tmp_stamp_type.equals("") ==true
				|| tmp_stamp_type.equals("5×5") ) {
			STAMP_USE = "25";
		} else if( tmp_stamp_type.equals("3×2") ){
			// A type outside the listed ones leaves STAMP_USE at its previous value.
			STAMP_USE = "6";
		} else if( tmp_stamp_type.equals("3×3") ){
			STAMP_USE = "9";
		} else if( tmp_stamp_type.equals("4×4") ){
			STAMP_USE = "16";
		} else if( tmp_stamp_type.equals("5×2") ){
			STAMP_USE = "10";
		} else if( tmp_stamp_type.equals("5×8") ){
			STAMP_USE = "40";
		}
	}
	/**
	 * スタンプ種類
	 * @return String スタンプタイプ
	 */
	public String get_stamp_type(String rank) {
		// Returns null for a rank whose sheet key never arrived. Unlike set_use_stamp, it applies
		// no "5×5" default.
		String tmp_stamp_type = STAMP_TYPE;

		if(rank.equals("bronze")) {
			tmp_stamp_type = STAMP_RANK_DATA.get("BRONZE_SHEET");
		}else if(rank.equals("silver")) {
			tmp_stamp_type = STAMP_RANK_DATA.get("SILVER_SHEET");
		}else if(rank.equals("gold")) {
			tmp_stamp_type = STAMP_RANK_DATA.get("GOLD_SHEET");
		}else if(rank.equals("platinum")) {
			tmp_stamp_type = STAMP_RANK_DATA.get("PLATINUM_SHEET");
		}
		return tmp_stamp_type;
	}
	/**
	 * スタンプの色・シート情報
	 * @param rankStr 特権
	 * @return drawable スタンプシート
	 */
	public int get_stamp_sheet(String rankStr) {
		// This starting value is the result for bronze on a 5×5 sheet, because that branch assigns
		// nothing.
		int result = R.drawable.stamp_cardbase5_5_bronze;
		if( rankStr == null || rankStr.isEmpty() ||
				rankStr.length() == 0 )
		{
			// A null or empty rank becomes "regular", which matches no rank name and so reads
			// STAMP_TYPE.
			rankStr = "regular";
		}
		String tmp_stamp_type = STAMP_TYPE;
		String rank = rankStr;
		if(rank.equals("bronze")) {
			tmp_stamp_type = STAMP_RANK_DATA.get("BRONZE_SHEET");
		}else if(rank.equals("silver")) {
			tmp_stamp_type = STAMP_RANK_DATA.get("SILVER_SHEET");
		}else if(rank.equals("gold")) {
			tmp_stamp_type = STAMP_RANK_DATA.get("GOLD_SHEET");
		}else if(rank.equals("platinum")) {
			tmp_stamp_type = STAMP_RANK_DATA.get("PLATINUM_SHEET");
		}
		// A missing sheet type falls back to "5×5", the same fallback set_use_stamp uses for its
		// count.
		if( tmp_stamp_type == null || tmp_stamp_type.isEmpty() ) {
			tmp_stamp_type = "5×5";
		}
		// The sheet type picks the grid size, and the rank picks the colour. For example, "4×4"
		// with "silver" gives stamp_cardbase4_4_silver, and "4×4" with "regular" gives the plain
		// stamp_cardbase4_4.
		if( tmp_stamp_type.equals("3×2") ){
			if(rank.equals("bronze")) {
				result = R.drawable.stamp_cardbase3_2_bronze;
			}else if(rank.equals("silver")) {
				result = R.drawable.stamp_cardbase3_2_silver;
			}else if(rank.equals("gold")) {
				result = R.drawable.stamp_cardbase3_2_gold;
			}else if(rank.equals("platinum")) {
				result = R.drawable.stamp_cardbase3_2_platinum;
			} else {
				result = R.drawable.stamp_cardbase3_2;
			}
		} else if( tmp_stamp_type.equals("3×3") ){
			if(rank.equals("bronze")) {
				result = R.drawable.stamp_cardbase3_3_bronze;
			}else if(rank.equals("silver")) {
				result = R.drawable.stamp_cardbase3_3_silver;
			}else if(rank.equals("gold")) {
				result = R.drawable.stamp_cardbase3_3_gold;
			}else if(rank.equals("platinum")) {
				result = R.drawable.stamp_cardbase3_3_platinum;
			} else {
				result = R.drawable.stamp_cardbase3_3;
			}
		} else if( tmp_stamp_type.equals("4×4") ){
			if(rank.equals("bronze")) {
				result = R.drawable.stamp_cardbase4_4_bronze;
			}else if(rank.equals("silver")) {
				result = R.drawable.stamp_cardbase4_4_silver;
			}else if(rank.equals("gold")) {
				result = R.drawable.stamp_cardbase4_4_gold;
			}else if(rank.equals("platinum")) {
				result = R.drawable.stamp_cardbase4_4_platinum;
			} else {
				result = R.drawable.stamp_cardbase4_4;
			}
		} else if( tmp_stamp_type.equals("5×2") ){
			if(rank.equals("bronze")) {
				result = R.drawable.stamp_cardbase5_2_bronze;
			}else if(rank.equals("silver")) {
				result = R.drawable.stamp_cardbase5_2_silver;
			}else if(rank.equals("gold")) {
				result = R.drawable.stamp_cardbase5_2_gold;
			}else if(rank.equals("platinum")) {
				result = R.drawable.stamp_cardbase5_2_platinum;
			} else {
				result = R.drawable.stamp_cardbase5_2;
			}
		} else if( tmp_stamp_type.equals("5×5") ){

			if(rank.equals("bronze")) {
			}else if(rank.equals("silver")) {
				result = R.drawable.stamp_cardbase5_5_silver;
			}else if(rank.equals("gold")) {
				result = R.drawable.stamp_cardbase5_5_gold;
			}else if(rank.equals("platinum")) {
				result = R.drawable.stamp_cardbase5_5_platinum;
			} else {
				result = R.drawable.stamp_cardbase5_5;
			}
		} else if( tmp_stamp_type.equals("5×8") ){
			// A "5×8" sheet has one drawable for every rank.
			result = R.drawable.stamp_cardbase5_8;
		} else {
			// Any unlisted sheet type uses the 5×5 drawables, and bronze again keeps the starting
			// value.
			if(rank.equals("bronze")) {
			}else if(rank.equals("silver")) {
				result = R.drawable.stamp_cardbase5_5_silver;
			}else if(rank.equals("gold")) {
				result = R.drawable.stamp_cardbase5_5_gold;
			}else if(rank.equals("platinum")) {
				result = R.drawable.stamp_cardbase5_5_platinum;
			} else {
				result = R.drawable.stamp_cardbase5_5;
			}
		}
		return result;
	}

	/**
	 * スタンプ説明
	 * @return String スタンプ説明
	 */
	public String get_stamp_explain(String rank) {
		// Any rank string other than the four rank names returns the regular explanation. A rank
		// whose explanation never arrived returns null.
		String tmp_stamp_explain = STAMP_EXPLAIN;

		if(rank.equals("bronze")) {
			tmp_stamp_explain = STAMP_RANK_DATA.get("BRONZE_EXPLAIN");
		}else if(rank.equals("silver")) {
			tmp_stamp_explain = STAMP_RANK_DATA.get("SILVER_EXPLAIN");
		}else if(rank.equals("gold")) {
			tmp_stamp_explain = STAMP_RANK_DATA.get("GOLD_EXPLAIN");
		}else if(rank.equals("platinum")) {
			tmp_stamp_explain = STAMP_RANK_DATA.get("PLATINUM_EXPLAIN");
		}
		return tmp_stamp_explain;
	}

	/******************************
	 * Selecter 
	 ******************************/
	/**
	 * スタンプ種類getter
	 * @return STAMP_TYPE スタンプシートタイプ
	 */
	public String getStamp_Type(){
		return this.STAMP_TYPE;
	}
	/**
	 * スタンプ個数getter
	 * @return STAMP_USE スタンプ個数
	 */
	public String getStamp_Use(){
		return this.STAMP_USE;
	}
	/**
	 * マスタ処理用データリストgetter
	 * @return STAMP_DAT_LIST マスタ処理用リスト
	 */
	public String getStamp_Dat_List(int i){
		// i indexes the author list. An index outside 0 to getStamp_Dat_Size() - 1 throws
		// IndexOutOfBoundsException.
		return this.STAMP_DAT_LIST.get(i);
	}

	/**
	 * スタンプアイコンリストgetter
	 * @return STAMP_DATA スタンプデータ
	 */
	public StampDataClass getStamp_Data( int i ){
		// Records are indexed separately from the author list, so that list's size is not a bound
		// for i here.
		return STAMP_DATA.get(i);
	}
	public int getStamp_Dat_Size() {
		return STAMP_DAT_LIST.size();
	}

	/**
	 * スタンプ説明getter
	 * @return STAMP_EXPLAIN スタンプ説明
	 */
	public String getStamp_Explain(){
		return this.STAMP_EXPLAIN;
	}

	/**
	 * 登録データ全表示
	 * @param void
	 * @return void
	 */
	public void printAll() {
		// Logs every record in insertion order at debug level.
		for( StampDataClass stamp : STAMP_DATA ) {
			Log.d(TAG,"STAMP_ID " + String.valueOf( stamp.STAMP_ID ) );
			Log.d(TAG,"STAMP_USER_ID " + String.valueOf( stamp.STAMP_USER_ID ) );
			Log.d(TAG,"STAMP_AUTHOR " + String.valueOf( stamp.STAMP_AUTHOR ) );
			Log.d(TAG,"STAMP_CREATED " + stamp.STAMP_CREATED );
		}
	}

	// スタンプデータクラス
	public class StampDataClass {
		private int STAMP_ID;									// スタンプID
		private int STAMP_USER_ID;								// スタンプ主ユーザID
		private String STAMP_AUTHOR = "";							// スタンプ著者
		private String STAMP_CREATED;							// スタンプ付与日
		/**
		 * スタンプIDgetter
		 * @return STAMP_ID スタンプID
		 */
		public int getStamp_Id(){
			return this.STAMP_ID;
		}
		/**
		 * スタンプ主ユーザgetter
		 * @return STAMP_USER_ID スタンプ主ユーザID
		 */
		public int getStamp_User_Id(){
			return this.STAMP_USER_ID;
		}
		/**
		 * スタンプ著者getter
		 * @return STAMP_AUTHOR スタンプ著者
		 */
		public String getStamp_Author(){
			return this.STAMP_AUTHOR;
		}

		/**
		 * スタンプ付与日Getter
		 * @return STAMP_CREATED 付与日
		 */
		public String getStamp_Created(){
			return this.STAMP_CREATED;
		}
	}

	/**
	 * Groups a rank's count, explanation and sheet as strings, each starting empty. The methods
	 * above read the rank map instead.
	 */
	public class StampRank {
		private String STAMP_COUNT = "";
		private String STAMP_EXPLAIN = "";
		private String STAMP_SHEET = "";

		public void setStamp_Count(String param ) {
			STAMP_COUNT = param;
		}
		public String getStamp_Count( ) {
			return STAMP_COUNT;
		}
		public void setStamp_Explain(String param ) {
			STAMP_EXPLAIN = param ;
		}
		public String getStamp_Explain( ) {
			return STAMP_EXPLAIN ;
		}
		public void setStamp_Sheet(String param ) {
			STAMP_SHEET = param ;
		}
		public String getStamp_Sheet( ) {
			return STAMP_SHEET ;
		}
	}

	/**
	 * Stamp kinds. This enum shares its name with the STAMP_TYPE field, but the two are separate.
	 */
	enum STAMP_TYPE {									// スタンプ種別
		STAMP_NORMAL,										// 通常
		STAMP_INSTALL,									// インストール
		STAMP_INTRODUCE,								// 紹介
		STAMP_INVITE_USER								// 新規ユーザ招待済みユーザ
	}

}
