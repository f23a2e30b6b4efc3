/*
 * Parses lists of themes and buttons from XML, each an id paired with a name, through the
 * XMLParser hooks. start_param_set adds an empty entry for each themes or buttons element, and
 * set_param fills the most recent entry from id and name tags. The lookups then map a numeric id
 * string to its name. init_param swaps in fresh empty lists before a new parse.
 */
package jp.gartador.petitemaison.data;

import android.util.Log;

import java.util.ArrayList;

import jp.gartador.petitemaison.xml.XMLParser;

//xml parser想定
public class BaseData extends XMLParser {
	public String TAG = "BaseData";
	private ArrayList<ThemaBase> BASE_THEMA_LIST = new ArrayList<ThemaBase>();
	private ArrayList<ButtonBase> BASE_BUTTON_LIST = new ArrayList<ButtonBase>();
	
	/**
	 * The old lists are cleared before being dropped, so lists obtained earlier from the getters
	 * become empty too.
	 */
	public void init_param(){
		if( BASE_THEMA_LIST != null ){
			BASE_THEMA_LIST.clear();
			BASE_THEMA_LIST = null;
		}
		BASE_THEMA_LIST = new ArrayList<ThemaBase>();
		if( BASE_BUTTON_LIST != null ){
			BASE_BUTTON_LIST.clear();
			BASE_BUTTON_LIST = null;
		}
		BASE_BUTTON_LIST = new ArrayList<ButtonBase>();
	}
	/**
	 * 開始タグが検出された時の処理
	 * @param element 開始タグの文字列
	 */
	@Override
	protected void start_param_set(String element){
		if(element.equals("themes")){
			BASE_THEMA_LIST.add(new ThemaBase());
		}else if(element.equals("buttons")){
			BASE_BUTTON_LIST.add(new ButtonBase());
		}		
    }	
	
 
    /**
	 * 要素の値が検出されたときの処理
	 * @param element 要素の文字列
	 * @param TAG タグの文字列
	 * @param value 値の文字列
	 */
    @Override
	protected void set_param(String element,String TAG,String value){
		try{
			if(element.equals("themes")){
				// An id or name that arrives before any start tag has no entry and is ignored. A
				// non-numeric id throws inside Integer.valueOf, is caught, and leaves that entry's
				// id at 0.
				if(BASE_THEMA_LIST.size() > 0){
					ThemaBase thema = BASE_THEMA_LIST.get(BASE_THEMA_LIST.size() - 1);
					
					if(TAG.equals("id")){
						thema.setThema_ID(Integer.valueOf(value));
					}else if(TAG.equals("name")){
						thema.setThema_Name(value);
					}			
				}
			}else if(element.equals("buttons")){
				if(BASE_BUTTON_LIST.size() > 0){
					ButtonBase button = BASE_BUTTON_LIST.get(BASE_BUTTON_LIST.size() - 1);
					if(TAG.equals("id")){
						button.setButton_ID(Integer.valueOf(value));
					}else if(TAG.equals("name")){
						button.setButton_Name(value);
					}			
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }

    /**
     * Scans every theme without stopping, so when ids repeat the last match wins: themes (1,"A")
     * and (1,"B") give "B" for "1". Null or empty input, or no match, returns "". A non-numeric
     * string throws NumberFormatException to the caller.
     */
    public String getThema_Name(String thema){
    	String s = "";
    	if(thema != null && !thema.equals("")){
    		int thema_id = Integer.valueOf(thema);
    		for(ThemaBase base : BASE_THEMA_LIST){
    			if(base.getThema_ID() == thema_id) s = base.THEMA_NAME;
    		}
    	}
    	return s;
    }
    
    /**
     * Same lookup over the buttons, but with no null or empty check before Integer.valueOf, so the
     * argument must be a numeric string.
     */
    public String getButton_Thema_Name(String thema){
    	Log.d(TAG,thema);
    	String s = "";
		int thema_id = Integer.valueOf(thema);
		for(ButtonBase base : BASE_BUTTON_LIST){
			if(base.BUTTON_ID == thema_id) s = base.BUTTON_NAME;
		}
    	return s;
    }    
    
    public ArrayList<ThemaBase> getBase_Thema_List(){
    	return BASE_THEMA_LIST;
    }
    
    public ArrayList<ButtonBase> getBase_Button_List(){
    	return BASE_BUTTON_LIST;
    }
    
    
    //まとめてログ出力する。
    public void printAll(){
    	for(ThemaBase thema : BASE_THEMA_LIST){
    		Log.d(TAG,"THEMA_ID " + String.valueOf(thema.THEMA_ID));
    		Log.d(TAG,"THEMA_NAME " + thema.THEMA_NAME);
    	}
    	
    	for(ButtonBase button : BASE_BUTTON_LIST){
    		Log.d(TAG,"BUTTON_ID " + String.valueOf(button.BUTTON_ID));
    		Log.d(TAG,"BUTTON_NAME " + button.BUTTON_NAME);
    	}
    }	    
    
    
    private class ThemaBase{
    	private int THEMA_ID;
    	private String THEMA_NAME;
    	
    	
    	private void setThema_ID(int value){
    		THEMA_ID = value;
    	}
    	
    	public int getThema_ID(){
    		return THEMA_ID;
    	}
    	
    	private void setThema_Name(String value){
    		THEMA_NAME = value;
    	}
    	
    	public String getThema_Name(){
    		return THEMA_NAME;
    	}  	
    }	
    
    private class ButtonBase{
    	private int BUTTON_ID;
    	private String BUTTON_NAME;
    	
    	
    	private void setButton_ID(int value){
    		BUTTON_ID = value;
    	}
    	
    	public int getButton_ID(){
    		return BUTTON_ID;
    	}
    	
    	private void setButton_Name(String value){
    		BUTTON_NAME = value;
    	}
    	
    	public String getButton_Name(){
    		return BUTTON_NAME;
    	}  	
    }    
}
