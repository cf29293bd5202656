/*
 * startSetup binds the billing service and reports through its listener whether inapp billing is
 * supported; every later call goes through the mService that connection sets, so setup must have
 * connected before any query, purchase or consume. A purchase comes in two halves:
 * launchPurchaseFlow opens the buy screen and stores mRequestCode and mPurchaseListener, and
 * handleActivityResult, which the owner must call from onActivityResult, matches on them, checks
 * the signed data and calls that listener once. mAsyncInProgress is shared by all three operations
 * to mark one as running, and dispose unbinds and drops any pending purchase listener.
 */
package org.cocos2dx.cpp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The app's client of Google Play's in-app billing service (API version 3, "inapp" items). It binds
 * the service, asks it for products and purchases, and accepts a purchase only when its signature
 * verifies against the public key it was given. The *Async methods run on a thread of their own and
 * call their listener on the main thread, after mAsyncInProgress has gone back to false.
 */
public class IabHelper {
	/* 課金サービスの応答コード */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * IabHelper's own codes below are negative, apart from the service's codes, which start at 0,
	 * and IabResult counts every code other than 0 as a failure.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	
	/* IabHelper 自身のエラーコード */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	
	/**
	 * Sent with every service call; setup checks that this version supports "inapp" items.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	
	/* 課金サービスとやり取りする Bundle / Intent のキー */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Present and non-empty when the owned-purchase list continues on another page; queryPurchases
	 * hands it back in the next getPurchases call.
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	
	private static final String TAG = "IabHelper";
	
	// セットアップが完了したか
	public boolean mSetupDone = false;
	// 非同期処理が実行中か
	public volatile boolean mAsyncInProgress = false;
	
	private boolean mDebugLog = false;
	private Context mContext;
	/**
	 * Base64 X.509 RSA public key, decoded again on every verifyPurchase call; a key that fails to
	 * decode makes every verification return false.
	 */
	private String mSignatureBase64;
	/**
	 * Set only in onServiceConnected and cleared on disconnect or dispose; all service calls go
	 * through it.
	 */
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * Bound to the main looper, so endAsync delivers listener calls on the main thread whatever
	 * thread finished the work.
	 */
	private Handler mHandler = new Handler( Looper.getMainLooper() );
	
	/* 購入フロー中のリクエスト */
	private int mRequestCode;
	/**
	 * Non-null only between a launched buy screen and handleActivityResult, and its presence is
	 * what tells handleActivityResult a purchase is pending.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;
	
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished( IabResult result );
	}
	
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished( IabResult result, Inventory inv );
	}
	
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished( IabResult result, Purchase info );
	}
	
	public interface OnConsumeFinishedListener {
		void onConsumeFinished( Purchase purchase, IabResult result );
	}
	
	/**
	 * Keeps the application context rather than ctx itself, and uses it for binding, the package
	 * name and package manager lookups.
	 */
	public IabHelper( Context ctx, String base64PublicKey )
	{
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}
	
	public void enableDebugLogging( boolean enable )
	{
		mDebugLog = enable;
	}
	
	/**
	* 課金サービスに接続し、inapp の課金に対応しているかを確かめる
	*/
	public void startSetup( final OnIabSetupFinishedListener listener )
	{
		// The explicit package pins the bind to the Play Store's billing service, since
		// bindService rejects implicit service intents on Android 5.0 and later.
		Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
		serviceIntent.setPackage( "com.android.vending" );
		
		// On success the listener hears back later, from onServiceConnected on the main thread;
		// when binding fails below it is called before startSetup returns.
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected( ComponentName name, IBinder service ) {
				mService = IInAppBillingService.Stub.asInterface( service );
				int response;
				try {
					response = mService.isBillingSupported( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP );
				} catch ( RemoteException e ) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				
				// Any code other than 0, the remote exception included, leaves mSetupDone false,
				// and the listener is still called with that code.
				mSetupDone = ( response == BILLING_RESPONSE_RESULT_OK );
				listener.onIabSetupFinished( result( response, "Setup finished." ) );
			}
			
			public void onServiceDisconnected( ComponentName name ) {
				mService = null;
			}
		};
		
		// Short-circuit: bindService is tried only when some service answers the intent; either
		// failure drops mServiceConn so dispose won't unbind a connection never made.
		if ( mContext.getPackageManager().queryIntentServices( serviceIntent, 0 ).isEmpty()
				|| !mContext.bindService( serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE ) ) {
			// 課金サービスが端末にない
			mServiceConn = null;
			listener.onIabSetupFinished( result( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device." ) );
		}
	}
	
	public void dispose()
	{
		mSetupDone = false;
		// Unbinds only when startSetup bound successfully; clearing mPurchaseListener below makes
		// a late handleActivityResult return false.
		if ( mServiceConn != null ) {
			mContext.unbindService( mServiceConn );
		}
		
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}
	
	/**
	* 指定したSKUの詳細を課金サービスに問い合わせて inv に加える
	* @return 課金サービスの応答コード
	*/
	public int querySkuDetails( Inventory inv, List<String> skus ) throws RemoteException, JSONException
	{
		// An empty list returns OK without a service call and adds nothing to inv.
		if ( skus.isEmpty() ) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList( GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>( skus ) );
		// A blocking IPC call; queryInventoryAsync runs it on its own thread, and a
		// RemoteException goes to the caller.
		Bundle skuDetails = mService.getSkuDetails( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus );
		
		int response = skuDetails.getInt( RESPONSE_CODE );
		if ( response == BILLING_RESPONSE_RESULT_OK ) {
			// Details are added only on OK; a malformed JSON string throws out of the loop,
			// leaving the entries added so far in inv.
			for ( String json : skuDetails.getStringArrayList( RESPONSE_GET_SKU_DETAILS_LIST ) ) {
				inv.addSkuDetails( new SkuDetails( json ) );
			}
		}
		
		return response;
	}
	
	public void queryInventoryAsync( boolean querySkuDetails, QueryInventoryFinishedListener listener )
	{
		queryInventoryAsync( querySkuDetails, null, listener );
	}
	
	/**
	* 所持アイテムを非同期で照会する。querySkuDetails なら所持アイテムと moreSkus の詳細も取得
	*/
	public void queryInventoryAsync( final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener )
	{
		// Set before the thread starts, so a caller checking right after this call already sees
		// true.
		mAsyncInProgress = true;
		new Thread( new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases( inv );
					// Details are fetched only after purchases came back OK; a failed purchase
					// query skips them and its own code becomes the result.
					if ( response == BILLING_RESPONSE_RESULT_OK && querySkuDetails ) {
						// getAllOwnedSkus returns a copy, so adding moreSkus never changes inv;
						// duplicates go out as they are, e.g. owned gem_100 plus moreSkus
						// [gem_100, gem_500] sends three ids, and addSkuDetails keeps one entry
						// per SKU.
						List<String> skus = inv.getAllOwnedSkus();
						if ( moreSkus != null ) {
							skus.addAll( moreSkus );
						}
						response = querySkuDetails( inv, skus );
					}
				} catch ( RemoteException e ) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch ( JSONException e ) {
					response = IABHELPER_BAD_RESPONSE;
				}
				
				final IabResult result = result( response, "Inventory refresh finished." );
				endAsync( new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished( result, inv );
					}
				});
			}
		}).start();
	}
	
	/**
	* 購入画面を開く。結果は handleActivityResult から listener へ
	*/
	public void launchPurchaseFlow( Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData )
	{
		// Stays true until handleActivityResult runs, unless the buy intent can't be obtained or
		// sent.
		mAsyncInProgress = true;
		int response;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent( API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData );
			response = buyIntentBundle.getInt( RESPONSE_CODE );
			if ( response == BILLING_RESPONSE_RESULT_OK ) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable( RESPONSE_BUY_INTENT );
				// Stored before the screen starts, so the result can't arrive ahead of the values
				// handleActivityResult matches on.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult( pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0 );
				return;
			}
		} catch ( SendIntentException e ) {
			response = IABHELPER_SEND_INTENT_FAILED;
		} catch ( RemoteException e ) {
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		
		// Every failure ends here, either a non-OK code from getBuyIntent or a helper code, and
		// the listener is called at once with a null purchase.
		mAsyncInProgress = false;
		listener.onIabPurchaseFinished( result( response, "Unable to buy " + sku ), null );
	}
	
	/**
	* 購入画面の結果を受け取る。購入データは署名を確かめてから listener へ渡す
	* @return 購入フローの結果だったか
	*/
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Results with another request code, or with no purchase pending, are left to the caller
		// and change no state.
		if ( requestCode != mRequestCode || mPurchaseListener == null ) {
			return false;
		}
		
		mAsyncInProgress = false;
		Purchase purchase = null;
		// Any result code other than RESULT_OK counts as a cancel, e.g. backing out of the buy
		// screen gives -1005.
		int response = IABHELPER_USER_CANCELLED;
		if ( resultCode == Activity.RESULT_OK ) {
			// A missing RESPONSE_CODE extra counts as 0, so success then rests on the purchase
			// data and signature alone.
			response = ( data == null ) ? IABHELPER_BAD_RESPONSE : data.getIntExtra( RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK );
		}
		
		if ( response == BILLING_RESPONSE_RESULT_OK ) {
			String purchaseData = data.getStringExtra( RESPONSE_INAPP_PURCHASE_DATA );
			String dataSignature = data.getStringExtra( RESPONSE_INAPP_SIGNATURE );
			// Presumed failed until both extras exist and the signature checks, so a missing extra
			// reports -1003.
			response = IABHELPER_VERIFICATION_FAILED;
			if ( purchaseData != null && dataSignature != null && verifyPurchase( purchaseData, dataSignature ) ) {
				try {
					purchase = new Purchase( purchaseData, dataSignature );
					response = BILLING_RESPONSE_RESULT_OK;
				} catch ( JSONException e ) {
					response = IABHELPER_BAD_RESPONSE;
				}
			}
		}
		
		// Cleared before the callback, so the listener may start another purchase, and a repeated
		// result for the same code returns false.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		listener.onIabPurchaseFinished( result( response, "Purchase finished." ), purchase );
		return true;
	}
	
	/**
	* 購入済みアイテムを非同期で消費する
	*/
	public void consumeAsync( final Purchase purchase, final OnConsumeFinishedListener listener )
	{
		mAsyncInProgress = true;
		new Thread( new Runnable() {
			public void run() {
				int response;
				try {
					// Runs on the worker thread, so the blocking call never holds the caller; the
					// service's code becomes the result unchanged.
					response = mService.consumePurchase( API_VERSION, mContext.getPackageName(), purchase.getToken() );
				} catch ( RemoteException e ) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				
				final IabResult result = result( response, "Consume " + purchase.getSku() + " finished." );
				endAsync( new Runnable() {
					public void run() {
						listener.onConsumeFinished( purchase, result );
					}
				});
			}
		}).start();
	}
	
	/* 所持アイテムを inv に加える。署名が確かめられない購入があれば失敗 */
	private int queryPurchases( Inventory inv ) throws RemoteException, JSONException
	{
		// Null asks for the first page; each page's token asks for the next, and the loop ends on
		// a null or empty token.
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken );
			int response = ownedItems.getInt( RESPONSE_CODE );
			if ( response != BILLING_RESPONSE_RESULT_OK ) {
				return response;
			}
			
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList( RESPONSE_INAPP_PURCHASE_DATA_LIST );
			ArrayList<String> signatureList = ownedItems.getStringArrayList( RESPONSE_INAPP_SIGNATURE_LIST );
			// The two lists pair by index. The first purchase that fails verification fails the
			// whole query, yet purchases added from earlier items and pages stay in inv.
			for ( int i = 0; i < purchaseDataList.size(); i++ ) {
				if ( !verifyPurchase( purchaseDataList.get( i ), signatureList.get( i ) ) ) {
					return IABHELPER_VERIFICATION_FAILED;
				}
				inv.addPurchase( new Purchase( purchaseDataList.get( i ), signatureList.get( i ) ) );
			}
			continueToken = ownedItems.getString( INAPP_CONTINUATION_TOKEN );
		} while ( !TextUtils.isEmpty( continueToken ) );
		
		return BILLING_RESPONSE_RESULT_OK;
	}
	
	/* 購入データの署名(SHA1withRSA)を公開鍵で確かめる。鍵が読めなければ失敗 */
	private boolean verifyPurchase( String signedData, String signature )
	{
		try {
			// Base64.decode throws IllegalArgumentException on bad input, caught below with the
			// key and signature errors, so a malformed key or signature returns false instead of
			// throwing.
			byte[] keyBytes = Base64.decode( mSignatureBase64, Base64.DEFAULT );
			PublicKey key = KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( keyBytes ) );
			Signature sig = Signature.getInstance( "SHA1withRSA" );
			sig.initVerify( key );
			// Verifies the exact string the service sent, encoded with the platform default
			// charset.
			sig.update( signedData.getBytes() );
			return sig.verify( Base64.decode( signature, Base64.DEFAULT ) );
		} catch ( GeneralSecurityException | IllegalArgumentException e ) {
			logDebug( "Signature verification failed: " + e );
			return false;
		}
	}
	
	private IabResult result( int response, String message )
	{
		// Every result is logged here while debug logging is on, failed setups included.
		IabResult result = new IabResult( response, message );
		logDebug( result.toString() );
		return result;
	}
	
	/* 非同期処理の終了を先に知らせてから、メインスレッドで listener を呼ぶ */
	private void endAsync( Runnable callback )
	{
		// Cleared before posting, so when the callback runs on the main thread its listener can
		// already start the next operation.
		mAsyncInProgress = false;
		mHandler.post( callback );
	}
	
	private void logDebug( String msg )
	{
		if ( mDebugLog ) {
			Log.d( TAG, msg );
		}
	}
}
