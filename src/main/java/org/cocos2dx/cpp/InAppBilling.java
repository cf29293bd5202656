/*
 * Wraps an IabHelper to run in-app purchases. The constructor starts setup. Callers then launch a
 * purchase flow, forward activity results through result(), and query or consume owned items. Each
 * asynchronous step reports through purchaseFinish, which turns an "ok" or "ng" string into a
 * receipt for AppActivity and clears the busy flag. _isPurchasing is raised when a request starts
 * and lowered by the callbacks, so callers can poll IsPurchasing to see when a step has ended. The
 * payload set on successful setup is sent with each purchase and compared when the purchase
 * returns. Only a matching purchase goes on to consumption.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.util.IabHelper;
import org.cocos2dx.cpp.util.IabResult;
import org.cocos2dx.cpp.util.Inventory;
import org.cocos2dx.cpp.util.Purchase;
import org.cocos2dx.cpp.util.SkuDetails;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
	/**
	 * Null after InAppBillingDestroy. IsPurchaseAsync, startQueryInventoryAsync, requestPurchase
	 * and both requestConsume overloads read it without a null test, so call them only before
	 * destroy.
	 */
	private IabHelper _helper = null;
	// セットアップが完了したかどうかの判定
	private boolean _isSetupFinish = false;
	// リクエストが処理中か。成功しているかは関係なく、リクエストの処理が完了するとfalseに戻る
	private boolean _isPurchasing = false;
	
	/**
	 * Developer payload attached to every purchase launch. verifyDeveloperPayload requires the
	 * returned purchase to carry exactly this text.
	 */
	private String _payload = "";
	
	/**
	 * Static, so each new instance overwrites it for all instances. In this class it is only read
	 * to build the helper.
	 */
	private static String _publickKey = null;
	private boolean _isHelperDebug = false;
	
	/**
	 * Request code given to launchPurchaseFlow. The activity's results must reach the helper
	 * through result() so the helper can match them to this code.
	 */
	public final static int RC_REQUEST = 10001;
	
	/**
	 * Set to this instance by the constructor. The callbacks report through it and skip reporting
	 * while it is null.
	 */
	public InAppBilling self = null;

	public InAppBilling( Context ctx, String publickKey )
	{
		_publickKey = publickKey;
		_helper = new IabHelper( ctx, _publickKey );
		_helper.enableDebugLogging( _isHelperDebug );

		self = this;
		
		// Setup starts last, so the helper and self already exist when the setup callback runs.
		InAppBillingInit();
	}
	
	public void InAppBillingDestroy()
	{
		if ( _helper != null ) {
			_helper.dispose();
		}
		
		_helper = null;
	}
	
	public boolean IsHelper()
	{
		return ( _helper != null );
	}
	
	public boolean IsSetupFinish()
	{
		return _isSetupFinish;
	}
	
	// リクエストが処理中かどうか
	public boolean IsPurchasing()
	{
		return _isPurchasing;
	}
	
	// ヘルパーの非同期処理が実行中かどうか
	public boolean IsPurchaseAsync()
	{
		return _helper.mAsyncInProgress;
	}
	
	/**
	* 購入可能状態になったかの検知をするリスナー
	*/
	public void InAppBillingInit()
	{
		// リクエスト中
		_isPurchasing = true;
		
		// セットアップ開始
		_helper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished( IabResult result ) {
				if ( result.isSuccess() ) {
					_isSetupFinish = true;
					_payload = "Payload";
				}
				
				// Cleared whether setup succeeded or not, so callers tell the two apart with
				// IsSetupFinish.
				_isPurchasing = false;	// リクエスト終了
			}
		});
	}
	
	/**
	* SKUの詳細を取得してログに出力
	* @param skus 対象のSKU一覧.
	*/
	public String querySkuDetails( ArrayList<String> skus )
	{
		// Fills a fresh Inventory with details for the given SKUs and only logs each key, title
		// and price. Query exceptions end the method quietly, and it returns null in every case.
		if ( _helper != null ) {
			Inventory inv = new Inventory();
			try {
				int resultDetails =  _helper.querySkuDetails( inv, skus );
				
				AppActivity.Log( "resultDetails:" + resultDetails );
				Map<String, SkuDetails> detail = inv.getSkuDetailsList();
				for ( Map.Entry<String, SkuDetails> e : detail.entrySet( ) ) {
					SkuDetails data = e.getValue();
					
					AppActivity.Log( e.getKey() + data.getTitle() + data.getPrice() );
				}
			} catch ( RemoteException remote ) {
				
			} catch ( JSONException json ) {
				
			}
		}

		return null;
	}
	
	/**
	* 非同期で所持アイテムを照会し、購入済みのものを消費
	*/
	public String startQueryInventoryAsync( )
	{
		// Before setup completes this does nothing: _isPurchasing is untouched and no
		// purchaseFinish report follows.
		if ( _helper.mSetupDone == true ) {
			_isPurchasing = true;
			// The loop below walks the SKU-details map and keeps only SKUs that also have a
			// purchase. For example, details for A and B with only B owned give list [B] and one
			// JSON entry for B.
			_helper.queryInventoryAsync( true, new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished( IabResult result, Inventory inventory ) {
					String resultCode;
					List<String> purchaselist = new ArrayList<String>();
					List<String> list = new ArrayList<String>();
					
					// Always overwritten below by "ok" or "ng".
					resultCode = String.valueOf( result.getResponse() );		// debug code
					
					if ( result.isFailure() ) {
						resultCode = "ng";
					}
					else {
						resultCode = "ok";
						
						// A successful result with a null inventory still reports "ok" with
						// nothing to consume.
						if ( inventory != null ) {
							Map<String, SkuDetails> dlist = inventory.getSkuDetailsList();

							for ( Map.Entry<String, SkuDetails> e : dlist.entrySet( ) ) {
								Map<String, String> map = new HashMap<String, String>( );
								SkuDetails skuDetails = e.getValue( );
								String sku = skuDetails.getSku();
								
								if( inventory.hasPurchase( sku ) ) {
									Purchase purchase = inventory.getPurchase( sku );
									String purchasejson = purchase.getOriginalJson();
									String sigStr = purchase.getSignature();

									list.add( sku );
									
									AppActivity.Log( sku );
									AppActivity.Log( purchasejson );
									AppActivity.Log( sigStr );
									
									map.put( "sku", sku );
									map.put( "purchase_json", purchasejson );
									map.put( "signature", sigStr );
									
									JSONObject jobj = new JSONObject( map );
									purchaselist.add( jobj.toString() );
								}
							}
						}
					}

					if ( self != null ) {
						// 消費リクエストは先頭の1件のみ
						if ( !list.isEmpty( ) ) {
							// requestConsume sets _isPurchasing, but purchaseFinish on the next
							// line clears it at once. The flag therefore reads false while that
							// consume is still pending, and a second report arrives later.
							self.requestConsume( list.get( 0 ) );
						}
						self.purchaseFinish( resultCode );
					}
				}
			});
		}
		
		return null;
	}
	
	/**
	* 購入処理開始
	* @param act.
	* @param sku.
	*/
	public String requestPurchase( Activity act, String sku )
	{
		// Without setup the request fails at once through purchaseFinish("ng") instead of
		// launching.
		if ( _helper.mSetupDone == false ) {
			
			if ( self != null ) {
				self.purchaseFinish( "ng" );
			}
			
		}
		else {
			_isPurchasing = true;	// リクエスト中
			// mPurchaseFinishedListener receives the outcome once result() hands the activity
			// result carrying RC_REQUEST to the helper.
			_helper.launchPurchaseFlow( act, sku, RC_REQUEST, mPurchaseFinishedListener, _payload );
		}
		
		return null;
	}
	
	public boolean result( int requestCode, int resultCode, Intent data )
	{
		boolean result = false;
		// Returns false before setup or after destroy, so the caller knows the result was not
		// handled here.
		if ( _helper != null && IsSetupFinish() ) {
			result = _helper.handleActivityResult(requestCode, resultCode, data );
		}
		
		return result;
	}
	
	// 購入完了
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		public void onIabPurchaseFinished( IabResult result, Purchase purchase ) {
			String resultCode = "";
			List<String> list = new ArrayList<String>();
			
			String.valueOf( result.getResponse() );		// debug code
	
			// If the helper was destroyed in the meantime, resultCode stays empty and
			// purchaseFinish treats it as a failure.
			if ( _helper != null ) {
				if ( result.isFailure() ) {
					resultCode = "ng";
				}
				else {
					// ペイロードの検証に成功した場合のみ消費処理へ進む
					if ( purchase != null && verifyDeveloperPayload( purchase ) ) {
						resultCode = "ok";
						// This only starts consumption. The "ok" report below is sent before the
						// consume completes, and the consume path reports again later.
						requestConsume( purchase.getSku() );
					}
					else {
						resultCode = "ng";
					}
				}
			}
			
			// 課金処理
			if ( self != null ) {
				self.purchaseFinish( resultCode );
			}
		}
	};
	
	boolean verifyDeveloperPayload( Purchase p )
	{
		String payload = p.getDeveloperPayload( );
		
		// _payload.equals(null) is false, so a purchase with no payload fails the check.
		return _payload != null && _payload.equals( payload );
	}
	
	/**
	* 購入済みアイテムの消費処理開始(非同期)
	* @param sku.
	*/
	public void requestConsume( String sku )
	{
		// Same rule as requestPurchase: before setup, report "ng" and start nothing.
		if ( _helper.mSetupDone == false ) {
			
			if ( self != null ) {
				self.purchaseFinish( "ng" );
			}
			
		}
		else {
			// リクエスト中
			_isPurchasing = true;
			
			// Queries the owned purchases again to obtain the Purchase object for this SKU, which
			// consumeAsync needs.
			List<String> skuList = new ArrayList<String>();
			skuList.add( sku );
			
			// 追加で購入済みのリストがあるか確認,処理
			_helper.queryInventoryAsync( false, skuList, new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished( IabResult result, Inventory inventory ) {
					String resultCode;
					boolean isConsumeRequest = false;
					
					resultCode = String.valueOf( result.getResponse() );	// Debugコード
					
					if ( result.isFailure() ) {
						resultCode = "ng";	// 課金失敗
					}
					else {
						if ( inventory.hasPurchase( sku ) ) {
							resultCode = "ok";	// 課金成功
							
							Purchase purchase = inventory.getPurchase( sku );
							if ( purchase != null ) {
								// 非同期処理の終了を待つ
								while ( _helper.mAsyncInProgress != false ) {
								}

								// Reporting is handed to mConsumeFinishedListener, and
								// isConsumeRequest suppresses the report here so only the consume
								// result reaches purchaseFinish. If the SKU is owned but
								// getPurchase returns null, "ok" is reported with no consume.
								requestConsume( purchase );
								isConsumeRequest = true;
							}
						}
						else {
							resultCode = "ng";	// 課金失敗
						}
					}
					
					if ( !isConsumeRequest ) {
						if ( self != null ) {
							self.purchaseFinish( resultCode );
						}
					}
				}
			});
		}
	}
	
	/**
	 * Raises the busy flag itself because it is also called directly, not only from the query
	 * callback.
	 */
	void requestConsume( Purchase purchase )
	{
		_isPurchasing = true;
		_helper.consumeAsync( purchase, mConsumeFinishedListener );
	}
	
	// 購入したアイテム消費処理(非同期)
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener( ) {
	
		public void onConsumeFinished( Purchase purchase, IabResult result ) {
			String resultCode;
			resultCode = String.valueOf( result.getResponse() );	// debug code

			// Maps the consume outcome to "ok" or "ng". The numeric response read above is
			// discarded.
			if ( result.isSuccess() ) {
				resultCode = "ok";
			}
			else {
				resultCode = "ng";	// 消費失敗
			}
			
			// 課金処理
			if ( self != null ) {
				self.purchaseFinish( resultCode );
			}
		}
	};
	
	// 購入処理終了(finishと付けているが途中結果でも呼び出される場合あり)
	public void purchaseFinish( String data )
	{
		AppActivity.Log("課金処理終わりました");
		
		String receipt = null;
		
		// Only the exact string "ok" counts as success. null, "ng" and an empty code all leave
		// receipt null.
		if ( data != null && data.equals( "ok" ) == true ) {
			receipt = "purchaseFinish";
			AppActivity.Log("課金成功");
		}
		else {
			AppActivity.Log("課金失敗");
		}
		
		// Called on both outcomes, with "purchaseFinish" on success and null otherwise.
		AppActivity.setPurchaseReceipt( receipt );

		// Cleared after every report, including intermediate ones.
		_isPurchasing = false;
	}
}
