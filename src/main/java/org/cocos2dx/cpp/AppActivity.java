package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The start of the app. It joins the game to GMOConnect and InAppBilling, and keeps the latest
 * result of each in static fields, where the game reads them.
 */
public class AppActivity extends Cocos2dxActivity {
	private static final String TAG = "AppActivity";
	/* Google Play のライセンスキー(公開鍵) */
	private static final String PUBLIC_KEY = "YOUR_PUBLIC_KEY";
	
	/* ゲームから呼び出す通信・課金 */
	public static GMOConnect gmoConnect = null;
	public static InAppBilling inAppBilling = null;
	
	/* ゲームが読み取る最新の結果 */
	public static String successData = null;
	public static String errorCode = null;
	public static String errorMessage = null;
	public static String errorDetail = null;
	public static String purchaseReceipt = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		gmoConnect = new GMOConnect();
		gmoConnect.entry_gmoService( this );
		
		inAppBilling = new InAppBilling( this, PUBLIC_KEY );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		inAppBilling.result( requestCode, resultCode, data );
	}
	
	@Override
	protected void onDestroy()
	{
		inAppBilling.InAppBillingDestroy();
		
		super.onDestroy();
	}
	
	public static void Log( String msg )
	{
		android.util.Log.d( TAG, msg );
	}
	
	/* 通信成功 */
	public static void setSuccessData( String data )
	{
		successData = data;
	}
	
	/* 通信失敗 */
	public static void setErrorStatus( String code, String message, String detail )
	{
		errorCode = code;
		errorMessage = message;
		errorDetail = detail;
	}
	
	/* 課金結果(成功で "purchaseFinish"、失敗で null) */
	public static void setPurchaseReceipt( String receipt )
	{
		purchaseReceipt = receipt;
	}
}
