/*
 * Parses the signed purchase JSON once, keeping the product id, payload and token, and holds the
 * raw string and signature beside them.
 */
package org.cocos2dx.cpp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, as the billing service gives it in JSON, with the signature of that JSON.
 */
public class Purchase {
	private String mSku;
	private String mDeveloperPayload;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;
	
	public Purchase( String jsonPurchaseInfo, String signature ) throws JSONException
	{
		// Kept unparsed because the signature covers this exact string.
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject( mOriginalJson );
		// optString yields "" for a missing key, so only unparsable JSON throws.
		mSku = o.optString( "productId" );
		mDeveloperPayload = o.optString( "developerPayload" );
		mToken = o.optString( "purchaseToken" );
		mSignature = signature;
	}
	
	public String getSku()
	{
		return mSku;
	}
	
	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}
	
	public String getToken()
	{
		return mToken;
	}
	
	public String getOriginalJson()
	{
		return mOriginalJson;
	}
	
	public String getSignature()
	{
		return mSignature;
	}
}
