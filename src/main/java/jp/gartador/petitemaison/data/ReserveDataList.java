/*
 * Collects reservation records from XML parser callbacks into a list, then can sort them by
 * reservation day and collapse entries that share a day. init_param must run first to create the
 * list. Each "root" element start adds a new ReserveData, and the field callbacks that follow fill
 * it in. At the element end, the buffered day and time strings become the start and end Dates.
 * Calling do_reserve_sort and then remove_duplicate leaves one entry per day: the one modified
 * most recently.
 */
package jp.gartador.petitemaison.data;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.xml.XMLParser;

public class ReserveDataList extends XMLParser{
	//変数宣言
	private String TAG = "ReserveData";
	/**
	 * Null until init_param runs, and start_param_set adds to it directly, so parsing before
	 * init_param throws NullPointerException.
	 */
	private ArrayList<ReserveData> RESERVE_DATAS = null;
	//現在パラメータをセットしている ReserveData
	private ReserveData active_data;

	//内部ロジック用
	private String tmp_date = "";
	private String tmp_start = "";
	private String tmp_end = "";

	public ReserveDataList(){
	}

	//パラメータ初期化
	public void init_param(){
		// Clearing before replacing also empties any list a caller got earlier from
		// getReserve_Data.
		if(RESERVE_DATAS != null && RESERVE_DATAS.size() != 0)
			RESERVE_DATAS.clear();
		RESERVE_DATAS = new ArrayList<ReserveData>();
	}

	@Override
	//XmlParseで呼び出される開始時の処理
	protected void start_param_set(String element){
		if(element.equals("root")){
			//新しいオブジェクトを作る
			RESERVE_DATAS.add(new ReserveData());
			//それをactive_dataとして取得
			active_data = RESERVE_DATAS.get( RESERVE_DATAS.size() - 1);
		}
	}


	@Override
	//XmlParseで呼び出される終了時の処理
	protected void end_param_set(String element){
		if(element.equals("root")){
			// When a record has no start or end time, that Date stays null, which is why printAll
			// checks it. The day and time texts are joined with one space so they match the
			// combined pattern.
			if(tmp_start != null && !tmp_start.equals("")){
				String start_time = tmp_date + " " + tmp_start;
		    	active_data.RESERVE_DATE_START = CommonMethod.create_date(start_time
		    			, "yyyy-MM-dd HH:mm:ss");
		    	tmp_start = "";
			}
	    	if(tmp_end != null && !tmp_end.equals("")){
				//日付と時刻の文字列をDateに変える
		    	String end_time = tmp_date + " " + tmp_end;
				active_data.RESERVE_DATE_END  = CommonMethod.create_date(end_time
						, "yyyy-MM-dd HH:mm:ss");
		    	tmp_end = "";
			}
			tmp_date = "";
		}
	}

	@Override
	//渡されたTAGに応じてactive_dataにパラメータをセットする
	protected void set_param(String parent, String TAG, String param) {
		// Assumes a "root" element came first, since otherwise active_data is null. A non-numeric
		// id makes Integer.valueOf throw NumberFormatException.
		if(TAG.equals("id"))
			active_data.RESERVE_ID = Integer.valueOf(param);
		else if(TAG.equals("content"))
			active_data.RESERVE_COMMENT = param;
		else if(TAG.equals("author"))
			active_data.RESERVE_TYPE = param;
		else if(TAG.equals("reserve_date")){
			// Kept as text as well, so that end_param_set can put it in front of the start and end
			// times.
			tmp_date = param;
			active_data.RESERVE_DATE  = CommonMethod.create_date(param
					, "yyyy-MM-dd");
		}
		else if(TAG.equals("reserve_time_start"))
			tmp_start = param;
		else if(TAG.equals("reserve_time_end"))
			tmp_end = param;
		else if(TAG.equals("modified")){
			active_data.RESERVE_MODIFI  = CommonMethod.create_date(param
					, "yyyy-MM-dd HH:mm:ss");
		}
	}

	/*RESERVEDATASを出力*/
	//クラス型を返すメソッド
	public ArrayList<ReserveData> getReserve_Data(){
		return RESERVE_DATAS;
	}

	//重複した日付の要素を削除するメソッド
	public void remove_duplicate(){
		//同じ日付の要素は更新日時が新しいものだけ残す
		ArrayList<ReserveData> copy = new ArrayList<ReserveData>(RESERVE_DATAS);

		ReserveData pre_reserve = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for(ReserveData reserve: copy){
			if(pre_reserve != null){
				String pre = sdf.format(pre_reserve.RESERVE_DATE);
				String cur = sdf.format(reserve.RESERVE_DATE);
				if(pre.equals(cur)){
					//同じ日付
					Log.v(TAG, pre_reserve.RESERVE_MODIFI.toLocaleString());
					Log.v(TAG, reserve.RESERVE_MODIFI.toLocaleString());
					//前の要素のほうが更新日時が新しい場合
					if(pre_reserve.RESERVE_MODIFI.getTime() > reserve.RESERVE_MODIFI.getTime()){
						RESERVE_DATAS.remove(reserve);
					}else{
						RESERVE_DATAS.remove(pre_reserve);
						pre_reserve = reserve;
					}
				}else{
					//異なる
					pre_reserve = reserve;
				}
			}else{
				//最初の要素
				pre_reserve = reserve;
			}

		}
	}


	//ソートするメソッド
	public void do_reserve_sort(){
		// Collections.sort is stable, so records on the same day keep their parse order.
		if(RESERVE_DATAS.size() > 1){
			//予約日の比較クラスを作成
			ReserveComparator comparator = new ReserveComparator(RESERVE_DATAS);
			//予約日でソート
			Collections.sort(RESERVE_DATAS, comparator);
		}
	}

	//ソート用の比較クラス
	class ReserveComparator implements Comparator<ReserveData>{

		ArrayList<ReserveData> base;

		//コンストラクタ
		public ReserveComparator(ArrayList<ReserveData> reserves){
			base = reserves;
		}

		public int compare(ReserveData s, ReserveData t){

			// Orders by the full millisecond value of RESERVE_DATE, earliest first.
			if((s.RESERVE_DATE.getTime() - t.RESERVE_DATE.getTime() ) < 0){
				return -1;
			}else if(s.RESERVE_DATE.getTime() == t.RESERVE_DATE.getTime()){
				return 0;
			}else{
				return 1;
			}

		}
	}


	//予約データを保持しておくクラス
	public class ReserveData{

		//モデルの生成
    	private int RESERVE_ID;
    	/**
    	 * The enclosing list's callbacks write these private fields directly.
    	 */
    	private Date RESERVE_DATE = null;
    	private Date RESERVE_DATE_START = null;
    	private Date RESERVE_DATE_END = null;
    	private Date RESERVE_MODIFI = null;
    	private String RESERVE_COMMENT = "";
    	private boolean RESERVE_DELETE = false;
    	private String RESERVE_TYPE = "";


    	//内部メソッド
    	//getterメソッド群
    	public int getResreve_ID(){
    		return RESERVE_ID;
    	}

    	public Date getResreve_Date(){
    		return RESERVE_DATE;
    	}

    	public Date getReserve_Date_Start(){
    		return RESERVE_DATE_START;
    	}

    	public Date getReserve_Date_End(){
    		return RESERVE_DATE_END;
    	}

    	public String getReserve_Comment(){
    		return RESERVE_COMMENT;
    	}

    	public boolean getReserve_Delete(){
    		return RESERVE_DELETE;
    	}

    	public String getReserve_Type(){
    		return RESERVE_TYPE;
    	}

	}

	public void  printAll(){
		//出力の動作確認
		for(ReserveData reserve: RESERVE_DATAS){
			Log.d(TAG,"RESERVE_ID " + reserve.RESERVE_ID);
			// RESERVE_DATE is used without a null check, so a record that lacks reserve_date
			// throws here.
			Log.d(TAG,"RESERVE_DATE " + reserve.RESERVE_DATE.toString());
			if(reserve.RESERVE_DATE_START != null)
				Log.d(TAG,"RESERVE_DATE_START " + reserve.RESERVE_DATE_START.toString());
			if(reserve.RESERVE_DATE_END != null)
				Log.d(TAG,"RESERVE_DATE_END " + reserve.RESERVE_DATE_END.toString());
			Log.d(TAG,"RESERVE_COMMENT " + reserve.RESERVE_COMMENT);
			Log.d(TAG,"RESERVE_DELETE " + String.valueOf(reserve.RESERVE_DELETE));
			Log.d(TAG,"RESERVE_TYPE " + reserve.RESERVE_TYPE);
		}
	}

}
