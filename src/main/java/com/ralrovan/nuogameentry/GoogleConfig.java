package com.ralrovan.nuogameentry;

/**
 * Google Play configuration values.
 */
public class GoogleConfig
{
	/**
	 * License Key.
	 */
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 *  Google Game Services project id...
	 */
	public static final String PROJECT_ID = "YOUR_PROJECT_ID";
	
	/**
	 * A compile-time constant, so classes that read it keep the old value until they are
	 * recompiled.
	 */
	public static final int REQUEST_RETRY_VERSION_CHECK = 1500;
	
    /**
     * 20 salt bytes.
     */
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    
}
