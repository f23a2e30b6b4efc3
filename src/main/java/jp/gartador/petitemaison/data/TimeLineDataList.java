/*
 * Builds a timeline from parsed XML. start_param_set on a "root" element appends a new
 * TimeLineData and makes it the active entry. set_param then fills the active entry by key,
 * converting ids with Integer.valueOf and dates with the day pattern. remove_timeline keeps only
 * entries with a first image, and do_timeline_sort adds one install entry if none exists, then
 * orders the list. The Context supplies the install text and the package's first-install time, so
 * it is needed for those steps.
 */
package jp.gartador.petitemaison.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.xml.XMLParser;

public class TimeLineDataList extends XMLParser{

	private final String TAG = "TimeLineDataList";
	private ArrayList<TimeLineData> TIMELINE_DATAS = new ArrayList<TimeLineData>();
	private TimeLineData active_data;
	/**
	 * Used for the install-entry text and the package info, both during the install check and
	 * during every comparison.
	 */
	private Context context;
	
	public TimeLineDataList( Context ctx ) {
		this.context = ctx;
	}
	
    /**
     * 全データ削除
     */
    public void init_param() {
    	if(this.TIMELINE_DATAS != null  &&  this.TIMELINE_DATAS.size() != 0 ) {
    		this.TIMELINE_DATAS.clear();
    	}
    	// Clearing before replacing empties any list a caller got earlier from getTimeline_Data.
    	this.TIMELINE_DATAS = new ArrayList<TimeLineData>();
    }
	/**
	 * 値セット前準備
	 * @param String ElementTag Name
	 * @param void
	 */
	protected void start_param_set(String element) {
		// Only a "root" element starts an entry. Other elements keep filling the current
		// active_data.
		if( element.equals("root")) {
			this.TIMELINE_DATAS.add( new TimeLineData() );
			active_data = this.TIMELINE_DATAS.get(this.TIMELINE_DATAS.size() - 1);
		}
	}
	/**
	 * 値セット後始末
	 * @param void
	 */
	protected void end_param_set() {
	}

	/**
	 * 値セット前準備
	 * @param String element ElementTag Name
	 * @param String param Value
	 * @param String Tagキー
	 */
	protected void set_param(String element,String Key, String param) {
		// active_data must already exist, which means a "root" element was seen first. Null keys
		// or values are ignored.
		if( Key != null && param != null ) {

			if(Key.equals("id")) {
				// A non-numeric value throws NumberFormatException from Integer.valueOf.
				active_data.TIMELINE_ID = Integer.valueOf( param );
			} else if(Key.equals("content")) {
				active_data.TIMELINE_COMMENT = param;
			} else if(Key.equals("author")) {
				// The "author" value is stored as the entry's type, the same field the install
				// entry sets to "user".
				active_data.TIMELINE_TYPE = param;
			} else if(Key.equals("reserve_date")) {
				active_data.TIMELINE_DATE = CommonMethod.create_date(param, "yyyy-MM-dd" );
			} else if(Key.equals("image1_id")) {
				active_data.TIMELINE_IMAGE00_ID = Integer.valueOf( param );
			} else if(Key.equals("image2_id")) {
				active_data.TIMELINE_IMAGE01_ID = Integer.valueOf( param );
			} else if(Key.equals("image3_id")) {
				active_data.TIMELINE_IMAGE02_ID = Integer.valueOf( param );
			} else if(Key.equals("image4_id")) {
				active_data.TIMELINE_IMAGE03_ID = Integer.valueOf( param );
			} 

		}
	}
	/**
	 * 画像無しタイムラインデータ整理
	 */
	public void remove_timeline() {
		// Drops only entries whose first image id is exactly -1. An entry that never received
		// "image1_id" keeps the int default 0 and survives.
		ArrayList<TimeLineData> tmpTimelineDatas = new ArrayList<TimeLineData>();
		for( TimeLineData data : TIMELINE_DATAS ) {
			if( data.TIMELINE_IMAGE00_ID != -1) {
				tmpTimelineDatas.add(data);
			}
		}
		// The old list is emptied before the swap, so any reference a caller held to it now sees
		// no entries.
		TIMELINE_DATAS.clear();
		TIMELINE_DATAS = tmpTimelineDatas;

	}
	
	/**
	 * タイムラインソート
	 */
	public void do_timeline_sort() {
		if( TIMELINE_DATAS == null ) {
			TIMELINE_DATAS = new ArrayList<TimeLineData>();
		}
		// The install entry is added before sorting, so the comparator can move it to the front.
		set_first_timeline();
		
		if( TIMELINE_DATAS.size() > 1 ) {
			TimeLineComparator comparator = new TimeLineComparator(TIMELINE_DATAS);
			Collections.sort(TIMELINE_DATAS, comparator );
		}
	}
	/**
	 * 最初のタイムラインにインストール期間を設定
	 */
	private void set_first_timeline() {
		String install_comment = "";
		if( context != null  )
		install_comment = context.getResources().getString(R.string.timeline_install_txt);
		boolean hasTimeLine = false;
		for( TimeLineData timeline : TIMELINE_DATAS ) {
			// Every entry needs a non-null comment, because equals is called on it.
			if( timeline.TIMELINE_COMMENT.equals(install_comment) == true ) {
				hasTimeLine = true;
				break;
			}
		}
		// Runs only if no entry already has the install text, so repeated calls to
		// do_timeline_sort add it at most once.
		if( hasTimeLine == false  ) {
	        PackageInfo packageInfo = null;
			try {
				packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			TimeLineData timeline = new TimeLineData();
			timeline.TIMELINE_ID = 0;

			Date installDate = null;
			// firstInstallTime is in milliseconds since the epoch, which is the form the Date
			// constructor takes.
			installDate = new Date( packageInfo.firstInstallTime );
			timeline.TIMELINE_DATE = installDate;
			timeline.TIMELINE_COMMENT = install_comment;
			// Image ids are set to 0 rather than -1, so remove_timeline keeps this entry.
			timeline.TIMELINE_IMAGE00_ID = 0;
			timeline.TIMELINE_IMAGE01_ID = 0;
			timeline.TIMELINE_IMAGE02_ID = 0;
			timeline.TIMELINE_IMAGE03_ID = 0;
			timeline.TIMELINE_TYPE = "user";		
			TIMELINE_DATAS.add(timeline);
		}
	}
	
	
	/**
	 * タイムラインデータgetter
	 * @_param void
	 * @return ArrayList<TimeLineData> タイムラインデータ
	 */
	public ArrayList<TimeLineData> getTimeline_Data() {
		// Returns the live list, not a copy, so changes made by the caller affect this object.
		return TIMELINE_DATAS;
	}
    
    
	public class TimeLineData {
		private int TIMELINE_ID;
		private String TIMELINE_COMMENT;
		private Date TIMELINE_DATE;
		private int TIMELINE_IMAGE00_ID;
		private int TIMELINE_IMAGE01_ID;
		private int TIMELINE_IMAGE02_ID;
		private int TIMELINE_IMAGE03_ID;
		private String TIMELINE_TYPE;

		/********************************
		 * getter
		 ********************************/
		/**
		 * タイムラインIDgetter
		 * @_param void
		 * @return TIMELINE_ID タイムラインID
		 */
		public int getTimeLine_ID(){
			return this.TIMELINE_ID;
		}
		/**
		 * コメントgetter
		 * @_param void
		 * @return TIMELINE_COMMENT タイムラインコメント
		 */
		public String getTimeLine_Comment(){
			return this.TIMELINE_COMMENT;
		}
		/**
		 * 日付getter
		 * @_param void
		 * @return TIMELINE_DATE 日付
		 */
		public Date getTimeLine_Date(){
			return this.TIMELINE_DATE;
		}
		/**
		 * IMAGE00getter
		 * @_param void
		 * @return TIMELINE_IMAGE00_ID イメージID
		 */
		public int getTimeLine_Image00_ID(){
			return this.TIMELINE_IMAGE00_ID;
		}
		/**
		 * IMAGE01getter
		 * @_param void
		 * @return TIMELINE_IMAGE01_ID イメージID
		 */
		public int getTimeLine_Image01_ID(){
			return this.TIMELINE_IMAGE01_ID;
		}
		/**
		 * IMAGE02getter
		 * @_param void	
		 * @return TIMELINE_IMAGE02_ID イメージID
		 */
		public int getTimeLine_Image02_ID(){
			return this.TIMELINE_IMAGE02_ID;
		}
		/**
		 * IMAGE03getter
		 * @_param void	
		 * @return TIMELINE_IMAGE03_ID イメージID
		 */
		public int getTimeLine_Image03_ID(){
			return this.TIMELINE_IMAGE03_ID;
		}
		/**
		 * TYPEgetter
		 * @_param void	
		 * @return TIMELINE_TYPE タイムラインタイプ
		 */
		public String getTimeLIne_Type(){
			return this.TIMELINE_TYPE;
		}
		
	}
	/**
	 * The list given to the constructor is stored, but compare reads only its two arguments.
	 */
	class TimeLineComparator implements Comparator<TimeLineData> {
		ArrayList<TimeLineData> base;

		// ソート基本情報
		public TimeLineComparator(ArrayList<TimeLineData> timelines) {
			super();
			this.base = timelines;
		}
		/*
		 * ソート情報決定箇所
		 */
		@Override
		public int compare(TimeLineData s, TimeLineData t) {
			// The install entry always sorts first. Other entries are ordered oldest first, and
			// equal dates compare as 0. A null date throws.
			int retValue = -1;
			// インストール
			String install_comment = "";
			if( context != null ) 
				install_comment = context.getResources().getString(R.string.timeline_install_txt);
			// retValue stays -1 here, which puts s first.
			if( s.TIMELINE_COMMENT.equals(install_comment ) == true ) {
			} else if( t.TIMELINE_COMMENT.equals( install_comment ) == true ) {
				retValue = 1;
			} else {
				// タイムライン比較
				long S_TIME = s.TIMELINE_DATE.getTime();
				long T_TIME = t.TIMELINE_DATE.getTime();
				// For example, if s is one day newer than t, the difference is positive and s
				// sorts after t.
				if( S_TIME - T_TIME > 0 ) {
					retValue = 1;
				} else if( S_TIME == T_TIME ) {
					retValue = 0;
				}
			}
			return retValue;
		}
	}
	
	
	
	/**
	 * 登録データ全表示
	 */
	public void printAll() {
		for( TimeLineData line: TIMELINE_DATAS ) {
			Log.d(TAG,"TIMELINE_ID " + line.TIMELINE_ID );
			Log.d(TAG,"TIMELINE_COMMENT " + line.TIMELINE_COMMENT );
			// Each entry needs a non-null date here, because toString is called on it.
			Log.d(TAG,"TIMELINE_DATE " + line.TIMELINE_DATE.toString() );
			Log.d(TAG,"TIMELINE_IMAGE00_ID " + line.TIMELINE_IMAGE00_ID );
			Log.d(TAG,"TIMELINE_IMAGE01_ID " + line.TIMELINE_IMAGE01_ID );
			Log.d(TAG,"TIMELINE_IMAGE02_ID " + line.TIMELINE_IMAGE02_ID );
			Log.d(TAG,"TIMELINE_IMAGE03_ID " + line.TIMELINE_IMAGE03_ID );
			Log.d(TAG,"TIMELINE_TYPE " + line.TIMELINE_TYPE );
		}
	}

	
}
