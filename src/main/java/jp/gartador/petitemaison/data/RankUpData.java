/*
 * Reads a rank-up API reply from XML: set_param stores whether the rank-up succeeded, the current
 * rank and the rank-up count, matching by tag name whatever the element. init_param resets them to
 * false, empty and "0".
 */
package jp.gartador.petitemaison.data;

import jp.gartador.petitemaison.xml.XMLParser;

/*
 * ランクアップAPI取得データ解析クラス
 */
public class RankUpData extends XMLParser {
	
	private String TAG = "RankUpData";

	/*
	 * クラスで扱うパラメータ
	 */
	private boolean RANKUP_SUCCESS; //　ランクアップ成否
	private String STAMP_RANK; //　現在のランク
	private String STAMP_COUNT; //　ランクアップ可能数
	
	
	public void init_param() {
		
		// 変数初期化
		RANKUP_SUCCESS = false;
		STAMP_RANK = "";
		STAMP_COUNT = "0";
	}

	@Override
	protected void start_param_set(String element) {
		
	}
	
	protected void end_param_set(){
		
	}
	
	@Override
	protected void set_param(String element, String TAG, String param) {
		
		// ランクアップ成否
		if(TAG.equals("rankup")){
			if(param.equals("1")){
				RANKUP_SUCCESS = true;
			} else {
				RANKUP_SUCCESS = false;
			}
		// 現在のランク
		}else if(TAG.equals("stamp_rank")){
			// A missing or empty rank falls back to "regular", so once this tag has been seen,
			// getRank returns a non-empty string.
			if( param == null || param.length()==0 ){
				STAMP_RANK = "regular";
			} else {
				STAMP_RANK = param;
			}
		// ランクアップ可能数
		}else if(TAG.equals("rankup_count")){
			STAMP_COUNT = param;
		}
		
	}

	public boolean getRankup(){
		return RANKUP_SUCCESS;
	}

	public String getRank(){
		return STAMP_RANK;
	}
	
	
}
