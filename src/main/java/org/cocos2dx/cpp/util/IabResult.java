package org.cocos2dx.cpp.util;

/**
 * The outcome of a billing request: the service's response code, or one of IabHelper's own
 * negative codes, with a message for the log.
 */
public class IabResult {
	private int mResponse;
	private String mMessage;
	
	public IabResult( int response, String message )
	{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}
	
	public int getResponse()
	{
		return mResponse;
	}
	
	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
	
	public boolean isFailure()
	{
		return !isSuccess();
	}
	
	@Override
	public String toString()
	{
		return "IabResult: " + mMessage;
	}
}
