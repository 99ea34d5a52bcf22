package com.ralrovan.nuogameentry.Billing;

/**
 * The outcome of a billing operation: the service's response code and a readable message.
 */
public class NuoGoogleBillingResult
{
	private final int mResponse;
	private final String mMessage;

	public NuoGoogleBillingResult(int response, String message)
	{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public boolean isFailure()
	{
		return mResponse != 0;
	}

	public String getMessage()
	{
		return mMessage;
	}
}
