package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service, which can't be had here. It answers unpaid: nothing
 * is owned, and its buy screen never pays. Its products (sku, title, price) are given by whoever
 * runs it, and it answers for "inapp" items only.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_NOT_OWNED = 8;
	
	private final Context mContext;
	/* sku -> the product's details in JSON */
	private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	/* purchase token -> { purchase data in JSON, its signature }: empty, as nothing is paid */
	protected final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	
	/** Play's buy screen: no payment is made, so its result is always canceled. */
	public static class BuyScreen extends Activity {
		@Override
		protected void onCreate( Bundle savedInstanceState )
		{
			super.onCreate( savedInstanceState );
			setResult( RESULT_CANCELED );
			finish();
		}
	}
	
	public PlayBillingService( Context context )
	{
		mContext = context;
	}
	
	public void addProduct( String sku, String title, String price ) throws JSONException
	{
		mProducts.put( sku, new JSONObject().put( "productId", sku ).put( "type", "inapp" )
		                                    .put( "title", title ).put( "price", price ).toString() );
	}
	
	@Override
	public int isBillingSupported( int apiVersion, String packageName, String type )
	{
		return "inapp".equals( type ) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}
	
	@Override
	public Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle )
	{
		ArrayList<String> details = new ArrayList<String>();
		for ( String sku : skusBundle.getStringArrayList( "ITEM_ID_LIST" ) ) {
			if ( mProducts.containsKey( sku ) ) {
				details.add( mProducts.get( sku ) );
			}
		}
		
		Bundle reply = response( RESULT_OK );
		reply.putStringArrayList( "DETAILS_LIST", details );
		return reply;
	}
	
	@Override
	public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
	{
		if ( !mProducts.containsKey( sku ) ) {
			return response( RESULT_ITEM_UNAVAILABLE );
		}
		
		Intent buy = new Intent( mContext, BuyScreen.class ).putExtra( "productId", sku );
		Bundle reply = response( RESULT_OK );
		reply.putParcelable( "BUY_INTENT", PendingIntent.getActivity( mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE ) );
		return reply;
	}
	
	@Override
	public Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
	{
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for ( String[] purchase : mOwned.values() ) {
			data.add( purchase[ 0 ] );
			signatures.add( purchase[ 1 ] );
		}
		
		Bundle reply = response( RESULT_OK );
		reply.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", data );
		reply.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", signatures );
		return reply;
	}
	
	@Override
	public int consumePurchase( int apiVersion, String packageName, String purchaseToken )
	{
		return mOwned.remove( purchaseToken ) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
	
	private static Bundle response( int code )
	{
		Bundle reply = new Bundle();
		reply.putInt( "RESPONSE_CODE", code );
		return reply;
	}
}
