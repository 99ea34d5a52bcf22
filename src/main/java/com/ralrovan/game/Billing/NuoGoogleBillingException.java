/*
 * Wraps a NuoGoogleBillingResult in a checked exception, with an optional cause. Each constructor
 * leads to the last one, which takes the exception message from the result and keeps the result so
 * getResult can return it.
 */
package com.ralrovan.game.Billing;

/** Exception thrown for general billing errors. */
public class NuoGoogleBillingException extends Exception 
{
    private NuoGoogleBillingResult mResult;

    public NuoGoogleBillingException(int response, String message) 
    {
        this(new NuoGoogleBillingResult(response, message));
    }

    public NuoGoogleBillingException(int response, String message, Exception cause) 
    {
        this(new NuoGoogleBillingResult(response, message), cause);
    }

    public NuoGoogleBillingException(NuoGoogleBillingResult r) 
    {
        this(r, null);
    }

    public NuoGoogleBillingException(NuoGoogleBillingResult r, Exception cause) 
    {
        // The message comes from the result, so r must not be null; cause may be null.
        super(r.getMessage(), cause);
        mResult = r;
    }

    public NuoGoogleBillingResult getResult() { return mResult; }	
}
