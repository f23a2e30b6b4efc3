// Filled by USER_REQUEST.
package jp.gartador.petitemaison.data;

import android.util.Log;

import java.util.ArrayList;

import jp.gartador.petitemaison.xml.XMLParser;

/**
 * 会員情報クラス
 * root 直下に会員の値、unread_news / unread_coupons / unread_timelines の各 resource に未読のID。
 */
public class UserData extends XMLParser{
	//変数宣言
	private String TAG = "UserData";

	/**
	 * The member number; null until a reply carries one (not registered). Kept as an Integer so it
	 * can be shown as "%07d".
	 */
	private Integer USER_ID = null;
	private String USER_STAMP_RANK = "";
	/**
	 * null, not "", means no card number received; init_param returns it to null, and the setter
	 * can fill it between replies.
	 */
	private String USER_CARD_NUMBER = null;
	private String USER_GENDER = "";
	private String USER_AGE = "";
	private String USER_ATTR1 = "";
	private String USER_ATTR2 = "";
	//既に見たスタンプの数
	private int UNREAD_STAMP_ADDNUM = 0;
	/**
	 * Unread ids, appended one per "id" value under the matching parent.
	 */
	private ArrayList<Integer> UNREAD_NEWS_LIST = new ArrayList<Integer>();
	private ArrayList<Integer> UNREAD_COUPON_LIST = new ArrayList<Integer>();
	private ArrayList<Integer> UNREAD_TIMELINE_LIST = new ArrayList<Integer>();

	/**
	 * Resets everything but the member number before a new reply is parsed.
	 */
	public void init_param(){
		// USER_ID is not reset, so a reply without an id keeps the number from an earlier reply.
		USER_STAMP_RANK = "";
		USER_CARD_NUMBER = null;
		USER_GENDER = "";
		USER_AGE = "";
		USER_ATTR1 = "";
		USER_ATTR2 = "";
		UNREAD_STAMP_ADDNUM = 0;
		UNREAD_NEWS_LIST = new ArrayList<Integer>();
		UNREAD_COUPON_LIST = new ArrayList<Integer>();
		UNREAD_TIMELINE_LIST = new ArrayList<Integer>();
	}

	@Override
	//渡されたTAGに応じてパラメータをセットする
	protected void set_param(String parent, String TAG, String param) {
		try{
			// Values directly under root are the member's own fields; anything else is read only
			// as an unread id.
			if(parent.equals("root")){
				if(TAG.equals("id"))
					USER_ID = Integer.valueOf(param);
				else if(TAG.equals("stamp_rank"))
					USER_STAMP_RANK = param;
				else if(TAG.equals("card_number"))
					USER_CARD_NUMBER = param;
				else if(TAG.equals("gender"))
					USER_GENDER = param;
				else if(TAG.equals("age"))
					USER_AGE = param;
				else if(TAG.equals("property_param1"))
					USER_ATTR1 = param;
				else if(TAG.equals("property_param2"))
					USER_ATTR2 = param;
				else if(TAG.equals("stamp_addnum"))
					UNREAD_STAMP_ADDNUM = Integer.valueOf(param);
			}else if(TAG.equals("id")){
				// Each "id" under an unread parent is appended; a repeated id is stored twice,
				// which check_unread_news and check_unread_coupon do not mind.
				if(parent.equals("unread_news"))
					UNREAD_NEWS_LIST.add(Integer.valueOf(param));
				else if(parent.equals("unread_coupons"))
					UNREAD_COUPON_LIST.add(Integer.valueOf(param));
				else if(parent.equals("unread_timelines"))
					UNREAD_TIMELINE_LIST.add(Integer.valueOf(param));
			}
		}catch(Exception e){
			// A value that is not a number is printed and skipped; for example an empty
			// stamp_addnum leaves 0.
			e.printStackTrace();
		}
	}

	/**
	 * null until a reply has carried an id; unboxing it into an int before then throws
	 * NullPointerException.
	 */
	public Integer getUser_ID(){
		return USER_ID;
	}

	public String getUser_StampRank(){
		return USER_STAMP_RANK;
	}

	public String getUser_Card_Number(){
		return USER_CARD_NUMBER;
	}

	/**
	 * The value lasts only until the next init_param, which sets it back to null.
	 */
	public void setUser_Card_Number(String value){
		USER_CARD_NUMBER = value;
	}

	public String getUser_Gender(){
		return USER_GENDER;
	}

	public String getUser_Age(){
		return USER_AGE;
	}

	public String getUser_Attr1(){
		return USER_ATTR1;
	}

	public String getUser_Attr2(){
		return USER_ATTR2;
	}

	public int getUnread_Stamp_Addnum(){
		return UNREAD_STAMP_ADDNUM;
	}

	/**
	 * The live list; it is replaced, not cleared, by init_param.
	 */
	public ArrayList<Integer> getUnread_Timeline_List(){
		return UNREAD_TIMELINE_LIST;
	}

	public boolean check_unread_news(int news_id){
		// The int is boxed, so contains compares by value.
		return UNREAD_NEWS_LIST.contains(news_id);
	}

	public boolean check_unread_coupon(int coupon_id){
		return UNREAD_COUPON_LIST.contains(coupon_id);
	}

	public void printAll(){
		Log.d(TAG,"USER_ID " + USER_ID);
		Log.d(TAG,"USER_STAMP_RANK " + USER_STAMP_RANK);
		Log.d(TAG,"USER_CARD_NUMBER " + USER_CARD_NUMBER);
		Log.d(TAG,"USER_GENDER " + USER_GENDER);
		Log.d(TAG,"USER_AGE " + USER_AGE);
		Log.d(TAG,"USER_ATTR1 " + USER_ATTR1);
		Log.d(TAG,"USER_ATTR2 " + USER_ATTR2);
		Log.d(TAG,"UNREAD_STAMP_ADDNUM " + UNREAD_STAMP_ADDNUM);
		Log.d(TAG,"UNREAD_NEWS_LIST " + UNREAD_NEWS_LIST);
		Log.d(TAG,"UNREAD_COUPON_LIST " + UNREAD_COUPON_LIST);
		Log.d(TAG,"UNREAD_TIMELINE_LIST " + UNREAD_TIMELINE_LIST);
	}
}
