/*
 * Reads the server's maintenance state from XML: set_param records the flag and message found
 * directly under "root", and the getters report them. init_param restores the not-in-maintenance
 * state with empty text before each parse.
 */
package jp.gartador.petitemaison.data;

import jp.gartador.petitemaison.xml.XMLParser;

/*
 * メインテナンス情報クラス
 */
public class MaintenanceData extends XMLParser {
	
	private String TAG = "MaintenanceData";

	/*
	 * クラスで扱うパラメータ
	 */
	
	// メインテナンス判断フラグ
	private boolean MAINTENANCE_FLG = false;
	
	// メインテナンス文言
	private String MAINTENANCE_TEXT = "";
	
	public void init_param() {
		
		MAINTENANCE_FLG = false;
		MAINTENANCE_TEXT = "";
	}

	@Override
	protected void start_param_set(String element) {
		
	}
	
	@Override
	protected void set_param(String element, String TAG, String param) {
		
		try {
			
			if( element.equals("root") ){
				if( TAG.equals("maintenance_flg") ){
					// Only the exact string "1" turns maintenance on; any other value, including
					// an empty one, turns it off.
					if( param.equals("1") ){
						
						MAINTENANCE_FLG = true;
					} else {
						
						MAINTENANCE_FLG = false;
					}
					
				} else if( TAG.equals("maintenance_text") ) {
					
					MAINTENANCE_TEXT = param;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public boolean getMaintenance_flg(){
		return MAINTENANCE_FLG;
	}
	
	public String getMaintenance_text(){
		return MAINTENANCE_TEXT;
	}
	
}
