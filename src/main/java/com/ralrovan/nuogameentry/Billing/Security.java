package com.ralrovan.nuogameentry.Billing;

import android.util.Base64;

import com.ralrovan.nuogameentry.NuoLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the holder of the app's billing key.
 */
public class Security
{
	/**
	 * True only when signature (Base64) is a valid RSA SHA1 signature of signedData under
	 * base64PublicKey (a Base64 X.509 public key). Any unreadable key or signature gives false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		if(base64PublicKey == null || signedData == null || signature == null)
			return false;
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch(Exception e)
		{
			NuoLog.reportError("INAPP - Java: Unable to verify the purchase signature", e);
			return false;
		}
	}
}
