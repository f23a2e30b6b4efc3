/*
 * Holds one advertisement record: text fields, a link, an image id and two flags. Every setter
 * takes a string, so parsed text can be passed in directly. Numeric setters convert with
 * Integer.valueOf, and flag setters turn the string into a boolean. Until set, every field is 0,
 * an empty string or false.
 */
package jp.gartador.petitemaison.data;

public class AppBeaconAd {
	private int AD_ID = 0;
	private String AD_NAME = "";
	private String AD_TITLE = "";
	private String AD_CONTENT = "";
	private String AD_LINK_TITLE = "";
	private String AD_LINK_URL = "";
	private int AD_IMAGE_ID = 0;
	private boolean AD_MESSAGE_FLG = false;
	private String AD_MESSAGE = "";
	private boolean AD_DISPLAY_FLG = false;
	
	/**************************************************
	*  getter&setter
	*  ************************************************/
	public int getAd_ID()
	{
		return AD_ID;
	}
	
	/**
	 * Parses the text with Integer.valueOf, so "12" stores 12. A blank or non-numeric string
	 * throws NumberFormatException to the caller and leaves the old id in place.
	 */
	public void setAd_ID(String value)
	{
		AD_ID = Integer.valueOf(value);
	}
	
	public String getAd_Name()
	{
		return AD_NAME;
	}
	
	public void setAd_Name(String value)
	{
		AD_NAME = value;
	}
	
	public String getAd_Title()
	{
		return AD_TITLE;
	}
	
	public void setAd_Title(String value)
	{
		AD_TITLE = value;
	}
	
	public String getAd_Content()
	{
		return AD_CONTENT;
	}
	
	public void setAd_Content(String value)
	{
		AD_CONTENT = value;
	}
	
	public String getAd_Link_Title()
	{
		return AD_LINK_TITLE;
	}
	
	public void setAd_Link_Title(String value)
	{
		AD_LINK_TITLE = value;
	}
	
	public String getAd_Link_Url()
	{
		return AD_LINK_URL;
	}
	
	public void setAd_Link_Url(String value)
	{
		AD_LINK_URL = value;
	}
	
	public int getAd_Image_ID()
	{
		return AD_IMAGE_ID;
	}
	
	public void setAd_Image_ID(String value)
	{
		AD_IMAGE_ID = Integer.valueOf(value);
	}
	
	public boolean getAd_Message_Flg()
	{
		return AD_MESSAGE_FLG;
	}
	
	/**
	 * Only the exact string "1" sets the flag; "0", "true" and " 1" all clear it. A null value
	 * throws NullPointerException from equals.
	 */
	public void setAd_Message_Flg(String value)
	{
		if(value.equals("1")){
			AD_MESSAGE_FLG = true;
		}else{
			AD_MESSAGE_FLG = false;
		}			
	}
	
	public String getAd_Message()
	{
		return AD_MESSAGE;
	}
	
	public void setAd_Message(String value)
	{
		AD_MESSAGE = value;
	}
	
	public boolean getAd_Display_Flg()
	{
		return AD_DISPLAY_FLG;
	}
	
	/**
	 * Uses the same "1"-only rule as the message flag.
	 */
	public void setAd_Display_Flg(String value)
	{
		if(value.equals("1")){
			AD_DISPLAY_FLG = true;
		}else{
			AD_DISPLAY_FLG = false;
		}			
	}
}
