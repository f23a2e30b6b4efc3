/*
 * Builds text by appending quoted name and value pairs to a string.
 */
package jp.gartador.petitemaison.common.data.parser;

public class JSONParser {
	private String json = "";
	
	public void addElement(String name,Object dat){
		json += "\""+name+"\":\""+dat.toString()+"\"";
	}
}
