/*
 * Walks an XML string with a pull parser and reports structure through three hooks that subclasses
 * override, all empty by default. tag_list holds the names of enclosing open elements, and tname
 * holds the innermost open element, which is never added to tag_list itself. set_param receives
 * the parent name, the element name and its text. The two set hooks fire around "resource"
 * elements, passing the name of the element that encloses them.
 */
package jp.gartador.petitemaison.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XMLParser {
	
	protected void start_param_set(String element){//親子関係
		
	}
	
	protected void end_param_set(String element){//親子関係
		
	}
	
	protected void set_param(String element, String TAG, String value){
		
	}
	
	HashMap<String, Object> map = new HashMap<String, Object>();
	
	private String xml_dat;
	public void Parse( String xml ) throws IOException, XmlPullParserException{

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		String tname = "";
		int eventType = parser.getEventType();
		ArrayList<String> tag_list = new ArrayList<String>();
		while( eventType != XmlPullParser.END_DOCUMENT ){
			if( eventType == XmlPullParser.START_DOCUMENT ){
			}else if( eventType == XmlPullParser.START_TAG ){
				// The previous element becomes a parent once a child opens. "resource" is never
				// added, so hooks report the element around it instead.
				if( tname.equals("") == false && tname.equals("resource") == false ){
					tag_list.add(tname);
				}
				
				if( tname.equals("resource") ){
					// A "resource" must sit inside another element; as the root, tag_list is empty
					// and get(-1) throws.
					start_param_set(tag_list.get(tag_list.size()-1));
				}
				tname = parser.getName();
			}else if( eventType == XmlPullParser.END_TAG ){
				
				if( tag_list.size() != 0 ){
					if( tag_list.get(tag_list.size()-1).equals(parser.getName()) ){
						end_param_set(tag_list.get(tag_list.size()-1));
					}else if( parser.getName().equals("resource") ){
						end_param_set(tag_list.get(tag_list.size()-1));
					}
				}
				
				if( !tag_list.isEmpty() && tag_list.contains(parser.getName()) ){
					// The innermost entry with this name is the one closing when names repeat.
					tag_list.remove(tag_list.lastIndexOf(parser.getName()));
				}
				// Text arriving after an end tag, such as whitespace between siblings, is reported
				// with an empty element name.
				tname = "";
			}else if( eventType == XmlPullParser.TEXT ){
				if( !tag_list.isEmpty() ){
					// For <list><resource><name>a</name></resource></list> this calls
					// set_param("list", "name", "a").
					set_param(tag_list.get(tag_list.size()-1),tname,parser.getText());
				}else{
					set_param("",tname,parser.getText());
				}
			}
			eventType = parser.next();
		}
	}

}
