/*
 * Fills as IabHelper queries the service and hands the lot to the inventory listener, keeping
 * product details and owned purchases in two maps keyed by SKU.
 */
package org.cocos2dx.cpp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of the billing service found: product details and owned purchases, by SKU.
 */
public class Inventory {
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	
	public Map<String, SkuDetails> getSkuDetailsList()
	{
		return mSkuMap;
	}
	
	public boolean hasPurchase( String sku )
	{
		return mPurchaseMap.containsKey( sku );
	}
	
	public Purchase getPurchase( String sku )
	{
		return mPurchaseMap.get( sku );
	}
	
	List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>( mPurchaseMap.keySet() );
	}
	
	void addSkuDetails( SkuDetails d )
	{
		mSkuMap.put( d.getSku(), d );
	}
	
	/**
	 * A second purchase or detail with the same SKU replaces the first.
	 */
	void addPurchase( Purchase p )
	{
		mPurchaseMap.put( p.getSku(), p );
	}
}
