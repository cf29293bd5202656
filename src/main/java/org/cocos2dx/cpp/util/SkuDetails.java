/*
 * Parses one product's JSON into its id, title and formatted price.
 */
package org.cocos2dx.cpp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details, as the billing service gives them in JSON.
 */
public class SkuDetails {
	private String mSku;
	private String mTitle;
	private String mPrice;
	
	public SkuDetails( String jsonSkuDetails ) throws JSONException
	{
		JSONObject o = new JSONObject( jsonSkuDetails );
		// Missing keys become "", not an exception.
		mSku = o.optString( "productId" );
		mTitle = o.optString( "title" );
		mPrice = o.optString( "price" );
	}
	
	public String getSku()
	{
		return mSku;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public String getPrice()
	{
		return mPrice;
	}
}
