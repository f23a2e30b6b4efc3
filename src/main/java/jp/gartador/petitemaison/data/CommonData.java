/*
 * Parses response records into per-id maps. set_param buffers each field of the current record,
 * and end_param_set commits the buffer and resets it. A record with id, name and value becomes
 * value_map[id] = {name: value}, a users_id is stored zero-padded in value_users, and the last
 * non-empty id and a result string are kept. For member data, records are filtered by their
 * created and modified times so that the later write wins.
 */
package jp.gartador.petitemaison.data;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.xml.XMLParser;

import org.xmlpull.v1.XmlPullParserException;

public class CommonData extends XMLParser{
	
	private String result_id;
	private String tmp_result = "";
	private HashMap<String,String> value_users  = new HashMap<String, String>();
	private HashMap<String, HashMap<String, String>> value_map = new HashMap<String, HashMap<String, String>>();
	
	private String tmp_id = "";
	private String tmp_users = "";
	private String tmp_name = "";
	private String tmp_value = "";
	private Date tmp_create = null;
	private Date tmp_modifi = null;
	private Date tmp_create_an = null;
	private Date tmp_modifi_an = null;
	
	private boolean isUsers = false;
	
	//会員情報のparseかどうかを指定してparseする
	public void Parse(String data,boolean isUsers) throws IOException, XmlPullParserException{
		// Must be set before super.Parse so that end_param_set sees it throughout the parse.
		this.isUsers = isUsers;
		super.Parse(data);
	}
	
	@Override
	protected void end_param_set(String element){
		//最終取得分が同一IDのものがあれば上書きしていく。
		//有効データがある時だけ上書き、もしくは新規追加
		if(!tmp_id.isEmpty() && !tmp_id.equals("") && !tmp_name.isEmpty() && !tmp_name.equals("") && !tmp_value.isEmpty() && !tmp_value.equals("")){

			HashMap<String,String> tmp_map = new HashMap<String, String>();
			tmp_map.put(tmp_name, tmp_value);		
		
			
			boolean isAdd = true;
			//会員情報取得の場合のみ、設定されているcreateの時刻と、値を個別のthreadで書き込んできている場合の時、後から来た方を優先する。ただし、modifiedの時刻が同じ場合は無視する。
			if(isUsers){

				// The first record's created and modified times are the reference for the rest;
				// a later record that wins becomes the reference.
				if(tmp_create_an == null){
					tmp_create_an = tmp_create;
					tmp_modifi_an = tmp_modifi;
				}else if(tmp_create_an != null && tmp_create != null){
					// Created times within 30 whole seconds count as the same batch: 10:00:00
					// against 10:00:20 qualifies, but 10:01:00 does not. A record outside that
					// window is added without any filtering.
					int diff = tmp_create.compareTo(tmp_create_an);
					boolean flg = false;
					if(diff == 0){
						flg = true;
					}else{
						long diff_s = Math.abs((tmp_create.getTime() / 1000) - (tmp_create_an.getTime() / 1000));
						if(diff_s <= 30){
							flg = true;
						}
					}

					if(flg){
						
						// A newer created time discards everything gathered so far. Otherwise the
						// modified time decides: an equal time drops the record, a newer one
						// discards earlier data, and an older one drops it only if created is also
						// older.
						if(diff > 0){
							value_map.clear();
							tmp_create_an = tmp_create;
							tmp_modifi_an = tmp_modifi;
						}else{
							int diff_modifi = tmp_modifi.compareTo(tmp_modifi_an);
							if(diff_modifi == 0){
								isAdd = false;
							}else if(diff_modifi > 0){
								value_map.clear();
								tmp_create_an = tmp_create;
								tmp_modifi_an = tmp_modifi;
							}else{
								if(diff < 0) isAdd = false;
							}
						}
					}
				}
			}	
					
			if(isAdd){
				value_map.put(tmp_id,tmp_map);
			}
		}		
		
		if(!tmp_id.isEmpty() && !tmp_id.equals("") && !tmp_users.isEmpty()  && !tmp_users.equals("")){
			value_users.put(tmp_id, tmp_users);
		}
		
		// tmp_create and tmp_modifi are not cleared here, so a record without those tags reuses
		// the previous record's times. The reference times are not reset here or in Parse, so they
		// carry over into later parses.
		if(!tmp_id.isEmpty() && !tmp_id.equals("")) result_id = tmp_id;
		tmp_id = "";
		tmp_users = "";
		tmp_name = "";
		tmp_value = "";
	}
	
	@Override
	protected void set_param(String element,String TAG,String value){
		try{
			if(element.equals("root")){
				if(TAG.equals("id")){
					tmp_id = value;
				}else if(TAG.equals("users_id")){
					// Pads to seven digits, so "42" becomes "0000042". A non-numeric id throws, is
					// caught, and leaves the previously buffered value.
					tmp_users = String.format("%1$07d", Integer.valueOf(value));
				}else if(TAG.equals("name")){
					tmp_name = value;
				}else if(TAG.equals("value")){
					tmp_value = value;
				}else if(TAG.equals("result")){
					// The presence of a result tag means "ok" whatever its text; an error tag
					// stores its text instead.
					tmp_result = "ok";
				}else if(TAG.equals("created")){
		    		tmp_create = CommonMethod.create_date(value,"yyyy-MM-dd HH:mm:ss");
		    	}else if(TAG.equals("modified")){
		    		tmp_modifi = CommonMethod.create_date(value,"yyyy-MM-dd HH:mm:ss");
		    	}else if(TAG.equals("error")){
		    		tmp_result = value;
		    	}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }	

    
    public HashMap<String,String> getValue_Users(){
    	return value_users ;
    }
    
    public HashMap<String, HashMap<String, String>> getValue_Map(){
    	return value_map;
    }    
    
    public String getID(){
    	return result_id;
    }    
    
    public String getResult(){
    	return tmp_result;
    }    
    
}
