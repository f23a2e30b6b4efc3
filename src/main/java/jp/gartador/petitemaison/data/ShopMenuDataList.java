// Filled by MENU_REQUEST.
package jp.gartador.petitemaison.data;

import android.util.Log;

import java.util.ArrayList;

import jp.gartador.petitemaison.xml.XMLParser;

/**
 * メニューデータクラス
 * categories の各 resource がカテゴリ（表示順）、menus の各 resource がメニュー１件。
 */
public class ShopMenuDataList extends XMLParser{
	//変数宣言
	private String TAG = "ShopMenuDataList";
	/**
	 * Category ids, parallel by index with MENU_CATEGORY_LIST; both get one entry at each
	 * "categories" start, so their sizes stay equal.
	 */
	private ArrayList<Integer> MENU_CATEGORY_IDS = new ArrayList<Integer>();
	private ArrayList<String> MENU_CATEGORY_LIST = new ArrayList<String>();
	/**
	 * Every menu in the order received, all categories mixed; getShopMenuDataList picks them out
	 * per category.
	 */
	private ArrayList<ShopMenuData> MENU_DATAS = new ArrayList<ShopMenuData>();

	//パラメータ初期化
	public void init_param(){
		// New category lists replace the old ones without clearing them, so lists handed out
		// earlier keep their contents; the menu list is cleared first, which empties earlier
		// copies of it.
		MENU_CATEGORY_IDS = new ArrayList<Integer>();
		MENU_CATEGORY_LIST = new ArrayList<String>();
		if(MENU_DATAS != null && MENU_DATAS.size() != 0)
			MENU_DATAS.clear();
		MENU_DATAS = new ArrayList<ShopMenuData>();
	}

	@Override
	//XmlParseで呼び出される開始時の処理
	protected void start_param_set(String element){
		if(element.equals("categories")){
			// Placeholders until set_param fills them; a category with no id keeps 0 and so
			// collects the menus that have no categories_id.
			MENU_CATEGORY_IDS.add(0);
			MENU_CATEGORY_LIST.add("");
		}else if(element.equals("menus")){
			MENU_DATAS.add(new ShopMenuData());
		}
	}

	@Override
	//渡されたTAGに応じて最後に追加したデータにパラメータをセットする
	protected void set_param(String parent, String TAG, String param) {
		try{
			if(parent.equals("categories") && MENU_CATEGORY_LIST.size() > 0){
				// Values always go to the most recently opened category.
				int idx = MENU_CATEGORY_LIST.size() - 1;
				if(TAG.equals("id"))
					MENU_CATEGORY_IDS.set(idx, Integer.valueOf(param));
				else if(TAG.equals("name"))
					MENU_CATEGORY_LIST.set(idx, param);
			}else if(parent.equals("menus") && MENU_DATAS.size() > 0){
				// The last menu added is the one being filled.
				ShopMenuData menu = MENU_DATAS.get(MENU_DATAS.size() - 1);
				// Each tag sets one field; detail is true only for the exact string "1".
				if(TAG.equals("id"))
					menu.MENU_ID = Integer.valueOf(param);
				else if(TAG.equals("categories_id"))
					menu.MENU_CATEGORY_ID = Integer.valueOf(param);
				else if(TAG.equals("title"))
					menu.MENU_TITLE = param;
				else if(TAG.equals("content"))
					menu.MENU_TEXT = param;
				else if(TAG.equals("image_id"))
					menu.MENU_IMG_ID = Integer.valueOf(param);
				else if(TAG.equals("detail"))
					menu.MENU_DETAIL = param.equals("1");
				else if(TAG.equals("detail_title"))
					menu.MENU_DETAIL_TITLE = param;
				else if(TAG.equals("detail_image_id"))
					menu.MENU_DETAIL_IMG_ID = Integer.valueOf(param);
				else if(TAG.equals("detail_subtext"))
					menu.MENU_DETAIL_SUBTEXT = param;
				else if(TAG.equals("detail_content"))
					menu.MENU_DETAIL_TEXT = param;
				else if(TAG.equals("target"))
					menu.MENU_TARGET = param;
				else if(TAG.equals("target_url"))
					menu.MENU_TARGET_URL = param;
			}
		}catch(Exception e){
			// A non-number in an id field is printed and skipped, leaving that field at its
			// default.
			e.printStackTrace();
		}
	}

	//カテゴリ名のリスト（表示順）
	public ArrayList<String> getShopMenuCategoryList(){
		// The live list; its positions are the index that getShopMenuCategory and
		// getShopMenuDataList take.
		return MENU_CATEGORY_LIST;
	}

	public String getShopMenuCategory(int index){
		// An index outside the list throws IndexOutOfBoundsException.
		return MENU_CATEGORY_LIST.get(index);
	}

	/**
	 * The menus of the category at this position of the category list, in the order received; a new
	 * list on each call.
	 */
	public ArrayList<ShopMenuData> getShopMenuDataList(int index){
		ArrayList<ShopMenuData> list = new ArrayList<ShopMenuData>();
		// Position to id, then filter: with categories (7, "A") and (3, "B"), index 1 gives id 3
		// and returns every menu with categories_id 3, in received order.
		int category_id = MENU_CATEGORY_IDS.get(index);
		for(ShopMenuData menu : MENU_DATAS){
			// A menu whose categories_id matches no category is returned for no index.
			if(menu.MENU_CATEGORY_ID == category_id)
				list.add(menu);
		}
		return list;
	}

	//メニュー１件
	public class ShopMenuData{
		private int MENU_ID;
		/**
		 * Has no getter; used only by getShopMenuDataList to group menus.
		 */
		private int MENU_CATEGORY_ID;
		private String MENU_TITLE = "";
		private String MENU_TEXT = "";
		private int MENU_IMG_ID = 0;
		private boolean MENU_DETAIL = false;
		private String MENU_DETAIL_TITLE = "";
		private int MENU_DETAIL_IMG_ID = 0;
		private String MENU_DETAIL_SUBTEXT = "";
		private String MENU_DETAIL_TEXT = "";
		private String MENU_TARGET = "";
		private String MENU_TARGET_URL = "";

		public int getMenu_ID(){
			return MENU_ID;
		}

		public String getMenu_Title(){
			return MENU_TITLE;
		}

		public String getMenu_Text(){
			return MENU_TEXT;
		}

		public int getMenu_Img_ID(){
			return MENU_IMG_ID;
		}

		public boolean getMenu_Detail(){
			return MENU_DETAIL;
		}

		public String getMenu_Detail_Title(){
			return MENU_DETAIL_TITLE;
		}

		public int getMenu_Detail_Img_Id(){
			return MENU_DETAIL_IMG_ID;
		}

		public String getMenu_Detail_SubText(){
			return MENU_DETAIL_SUBTEXT;
		}

		public String getMenu_Detail_Text(){
			return MENU_DETAIL_TEXT;
		}

		public String getMenu_Target(){
			return MENU_TARGET;
		}

		public String getMenu_Target_Url(){
			return MENU_TARGET_URL;
		}
	}

	public void printAll(){
		for(int i = 0; i < MENU_CATEGORY_LIST.size(); i++){
			// Reads both lists by the same index, which relies on their equal sizes.
			Log.d(TAG,"CATEGORY " + MENU_CATEGORY_IDS.get(i) + " " + MENU_CATEGORY_LIST.get(i));
		}
		for(ShopMenuData menu : MENU_DATAS){
			Log.d(TAG,"MENU_ID " + menu.MENU_ID);
			Log.d(TAG,"MENU_CATEGORY_ID " + menu.MENU_CATEGORY_ID);
			Log.d(TAG,"MENU_TITLE " + menu.MENU_TITLE);
			Log.d(TAG,"MENU_IMG_ID " + menu.MENU_IMG_ID);
			Log.d(TAG,"MENU_DETAIL " + String.valueOf(menu.MENU_DETAIL));
			Log.d(TAG,"MENU_DETAIL_TITLE " + menu.MENU_DETAIL_TITLE);
			Log.d(TAG,"MENU_DETAIL_IMG_ID " + menu.MENU_DETAIL_IMG_ID);
			Log.d(TAG,"MENU_TARGET " + menu.MENU_TARGET);
			Log.d(TAG,"MENU_TARGET_URL " + menu.MENU_TARGET_URL);
		}
	}
}
