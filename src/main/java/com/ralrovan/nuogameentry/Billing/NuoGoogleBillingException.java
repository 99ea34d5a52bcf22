/*
 * Checked exception carrying a NuoGoogleBillingResult, whose message becomes the exception
 * message.
 */
package com.ralrovan.nuogameentry.Billing;

public class NuoGoogleBillingException
extends Exception
{
	private NuoGoogleBillingResult mResult;
	
	public NuoGoogleBillingException(NuoGoogleBillingResult result)
	{
		this(result, null);
	}
	
	public NuoGoogleBillingException(int response, String message)
	{
		this(new NuoGoogleBillingResult(response, message));
	}
	
	public NuoGoogleBillingException(NuoGoogleBillingResult result, Exception cause)
	{
		// result must be non-null because its getMessage is read here; the int and message
		// constructors build one first.
		super(result.getMessage(), cause);
		mResult = result;
	}
	
	public NuoGoogleBillingException(int response, String message, Exception cause)
	{
		this(new NuoGoogleBillingResult(response, message), cause);
	}
	
	public NuoGoogleBillingResult getResult()
	{
		return mResult;
	}
}
