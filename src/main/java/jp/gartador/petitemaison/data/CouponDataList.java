// Filled by COUPON_REQUEST.
package jp.gartador.petitemaison.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.xml.XMLParser;

/**
 * クーポンデータクラス
 * coupons の各 resource がクーポンの基本情報、users_coupons の各 resource が会員の持つクーポン。
 */
public class CouponDataList extends XMLParser{
	//変数宣言
	private String TAG = "CouponDataList";
	/**
	 * Bases from the "coupons" resources, in the order received; link_param searches this list by
	 * COUPON_ID to attach each member coupon to its base.
	 */
	private ArrayList<CouponBase> COUPON_BASE_LIST = new ArrayList<CouponBase>();
	/**
	 * Member coupons from the "users_coupons" resources. Until the "root" element closes it holds
	 * every parsed entry; link_param then replaces it with the usable ones only.
	 */
	private ArrayList<CouponData> COUPON_DATA_LIST = new ArrayList<CouponData>();

	//クーポン種別
	public enum COUPON_TYPE {
		/**
		 * Also the type get_type returns for any string it does not know, and the type a new
		 * CouponBase starts with.
		 */
		COUPON_NORMAL,			// 通常
		COUPON_BIRTH,			// 誕生日
		COUPON_PROMOTION,		// スクラッチ
		COUPON_STAMP			// スタンプ満了
	}

	//パラメータ初期化
	public void init_param(){
		// clear empties the list object itself, so a list a caller got earlier from a getter is
		// emptied too; the new list then takes its place.
		if(COUPON_BASE_LIST != null && COUPON_BASE_LIST.size() != 0)
			COUPON_BASE_LIST.clear();
		COUPON_BASE_LIST = new ArrayList<CouponBase>();
		if(COUPON_DATA_LIST != null && COUPON_DATA_LIST.size() != 0)
			COUPON_DATA_LIST.clear();
		COUPON_DATA_LIST = new ArrayList<CouponData>();
	}

	@Override
	//XmlParseで呼び出される開始時の処理
	protected void start_param_set(String element){
		// Each opening "coupons" or "users_coupons" element appends a blank entry, and set_param
		// fills the last one, so values must come after their opening element.
		if(element.equals("coupons")){
			COUPON_BASE_LIST.add(new CouponBase());
		}else if(element.equals("users_coupons")){
			COUPON_DATA_LIST.add(new CouponData());
		}
	}

	@Override
	//XmlParseで呼び出される終了時の処理
	protected void end_param_set(String element){
		//全て読み終えたらクーポンに基本情報を結びつける
		if(element.equals("root")){
			// Linking waits for the "root" end, when both lists are complete, so a base that
			// arrives after its coupons is still found.
			link_param();
		}
	}

	@Override
	//渡されたTAGに応じて最後に追加したデータにパラメータをセットする
	protected void set_param(String parent, String TAG, String param) {
		// A value that fails to parse, such as a non-number passed to Integer.valueOf, is printed
		// and skipped; the entry keeps its default and later tags are still applied.
		try{
			// The size check ignores values whose opening element was never seen.
			if(parent.equals("coupons") && COUPON_BASE_LIST.size() > 0){
				CouponBase base = COUPON_BASE_LIST.get(COUPON_BASE_LIST.size() - 1);
				if(TAG.equals("id"))
					base.COUPON_ID = Integer.valueOf(param);
				else if(TAG.equals("type"))
					base.COUPON_KIND = get_type(param);
				else if(TAG.equals("title"))
					base.COUPON_TITLE = param;
				else if(TAG.equals("content"))
					base.COUPON_CONTENT = param;
				else if(TAG.equals("requirement"))
					base.COUPON_REQUIREMENT = param;
				else if(TAG.equals("attention"))
					base.COUPON_ATTENTION = param;
				else if(TAG.equals("start_date"))
					base.COUPON_START_DATE = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
				else if(TAG.equals("end_date"))
					base.COUPON_END_DATE = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
			}else if(parent.equals("users_coupons") && COUPON_DATA_LIST.size() > 0){
				CouponData coupon = COUPON_DATA_LIST.get(COUPON_DATA_LIST.size() - 1);
				// scratch is true only for the exact string "1"; any other value, "true" included,
				// gives false.
				if(TAG.equals("id"))
					coupon.COUPON_ID = Integer.valueOf(param);
				else if(TAG.equals("coupons_id"))
					coupon.COUPON_BASE_ID = Integer.valueOf(param);
				else if(TAG.equals("start_date"))
					coupon.COUPON_START_DATE = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
				else if(TAG.equals("end_date"))
					coupon.COUPON_END_DATE = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
				else if(TAG.equals("scratch"))
					coupon.COUPON_SCRATCH = param.equals("1");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	//種別の文字列を COUPON_TYPE に変える（不明な種別は通常クーポン）
	private COUPON_TYPE get_type(String param){
		// Matching is exact and case-sensitive, so "Birthday" or an empty string falls through to
		// COUPON_NORMAL.
		if(param.equals("birthday"))
			return COUPON_TYPE.COUPON_BIRTH;
		else if(param.equals("promotion"))
			return COUPON_TYPE.COUPON_PROMOTION;
		else if(param.equals("stamp"))
			return COUPON_TYPE.COUPON_STAMP;
		return COUPON_TYPE.COUPON_NORMAL;
	}

	/**
	 * Links each coupon to its base. Birthday and stamp coupons keep their own period (an end equal
	 * to the start, or none, means no end); the other types use the base's period. Coupons with no
	 * base, no start or an end already past are left out, so the list holds only usable coupons.
	 */
	private void link_param(){
		// Taken once, so every coupon in this pass is judged against the same instant.
		Date now = new Date();
		// Kept coupons go into a new list instead of being removed from the list being iterated.
		ArrayList<CouponData> usable = new ArrayList<CouponData>();
		for(CouponData coupon : COUPON_DATA_LIST){
			for(CouponBase base : COUPON_BASE_LIST){
				// The first base with a matching id wins. A coupon with no coupons_id keeps 0 and
				// so matches a base whose id is also 0.
				if(base.COUPON_ID == coupon.COUPON_BASE_ID){
					coupon.COUPON_BASE = base;
					break;
				}
			}
			// A coupon whose base id matches no base is dropped.
			if(coupon.COUPON_BASE == null)
				continue;
			Date start = coupon.COUPON_BASE.COUPON_START_DATE;
			Date end = coupon.COUPON_BASE.COUPON_END_DATE;
			if(coupon.COUPON_BASE.COUPON_KIND == COUPON_TYPE.COUPON_BIRTH
					|| coupon.COUPON_BASE.COUPON_KIND == COUPON_TYPE.COUPON_STAMP){
				// Worked cases: start S and no end gives end S, which equals start, so end becomes
				// null and the coupon never expires here; start S and a later end E keeps it until
				// E passes.
				if(coupon.COUPON_END_DATE == null)
					coupon.COUPON_END_DATE = coupon.COUPON_START_DATE;
				start = coupon.COUPON_START_DATE;
				end = (start != null && start.equals(coupon.COUPON_END_DATE)) ? null : coupon.COUPON_END_DATE;
			}
			// A missing start drops the coupon; an end equal to now is not before now, so the
			// coupon is kept.
			if(start == null || (end != null && end.before(now)))
				continue;
			usable.add(coupon);
		}
		// Replaces the reference, so a list obtained from the getter before parsing ended still
		// holds every parsed coupon.
		COUPON_DATA_LIST = usable;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public ArrayList<CouponData> getCoupon_Data_List(){
		return COUPON_DATA_LIST;
	}

	public ArrayList<CouponBase> getCoupon_Base_List(){
		return COUPON_BASE_LIST;
	}

	//会員の持つクーポン
	public class CouponData{
		private int COUPON_ID;
		private int COUPON_BASE_ID;
		/**
		 * Set by link_param; null on every coupon until the "root" element closes.
		 */
		private CouponBase COUPON_BASE = null;
		/**
		 * The coupon's own period, used by link_param only for birthday and stamp bases;
		 * link_param may set the end to the start.
		 */
		private Date COUPON_START_DATE = null;
		private Date COUPON_END_DATE = null;
		private boolean COUPON_SCRATCH = false;

		public int getCoupon_Id(){
			return COUPON_ID;
		}

		public int getCoupon_Base_Id(){
			return COUPON_BASE_ID;
		}

		public CouponBase getCoupon_Base(){
			return COUPON_BASE;
		}

		public Date getCoupon_Start_Date(){
			return COUPON_START_DATE;
		}

		public Date getCoupon_End_Date(){
			return COUPON_END_DATE;
		}

		public boolean getCoupon_Scratch(){
			return COUPON_SCRATCH;
		}
	}

	//クーポンの基本情報
	public class CouponBase{
		/**
		 * Compared with CouponData.COUPON_BASE_ID in link_param.
		 */
		private int COUPON_ID;
		private COUPON_TYPE COUPON_KIND = COUPON_TYPE.COUPON_NORMAL;
		private String COUPON_TITLE = "";
		private String COUPON_CONTENT = "";
		private String COUPON_REQUIREMENT = "";
		private String COUPON_ATTENTION = "";
		/**
		 * The period that decides usability for normal and promotion coupons.
		 */
		private Date COUPON_START_DATE = null;
		private Date COUPON_END_DATE = null;

		public int getCoupon_ID(){
			return COUPON_ID;
		}

		public COUPON_TYPE getCoupon_Type(){
			return COUPON_KIND;
		}

		public String getCoupon_Title(){
			return COUPON_TITLE;
		}

		public String getCoupon_Content(){
			return COUPON_CONTENT;
		}

		public String getCoupon_Requirement(){
			return COUPON_REQUIREMENT;
		}

		public String getCoupon_Attention(){
			return COUPON_ATTENTION;
		}

		public Date getCoupon_Start_Date(){
			return COUPON_START_DATE;
		}

		public Date getCoupon_End_Date(){
			return COUPON_END_DATE;
		}
	}

	/**
	 * Dates print through Date.toString, and unset ones as "null".
	 */
	public void printAll(){
		for(CouponBase base : COUPON_BASE_LIST){
			Log.d(TAG,"BASE_ID " + base.COUPON_ID);
			Log.d(TAG,"BASE_TYPE " + base.COUPON_KIND);
			Log.d(TAG,"BASE_TITLE " + base.COUPON_TITLE);
			Log.d(TAG,"BASE_START_DATE " + base.COUPON_START_DATE);
			Log.d(TAG,"BASE_END_DATE " + base.COUPON_END_DATE);
		}
		for(CouponData coupon : COUPON_DATA_LIST){
			Log.d(TAG,"COUPON_ID " + coupon.COUPON_ID);
			Log.d(TAG,"COUPON_BASE_ID " + coupon.COUPON_BASE_ID);
			Log.d(TAG,"COUPON_START_DATE " + coupon.COUPON_START_DATE);
			Log.d(TAG,"COUPON_END_DATE " + coupon.COUPON_END_DATE);
			Log.d(TAG,"COUPON_SCRATCH " + String.valueOf(coupon.COUPON_SCRATCH));
		}
	}
}
