/*
 * Receives SDK results and passes payment outcomes to the billing API: result 0 counts as a
 * purchase, and any other result counts as a cancel.
 */
package com.ralrovan.game.Billing;

import com.quadania.sdk.core.ResponseListener;

import org.json.JSONObject;

public class NuoGiantListener implements ResponseListener
{
	private static final boolean 		LOG_ENABLED = false;
	private final NuoGiantBillingApi iapManager;
	
	public NuoGiantListener(NuoGiantBillingApi iapManager)
    {
        this.iapManager = iapManager;
    }
	
	@Override
	public void onFinished(int requestCode, int resultCode, JSONObject data) {							
		// Request codes other than 3 are ignored and produce no signal.
		switch (requestCode) 
		{
			case 3:	// payment request
				if(resultCode == 0)
				{
					iapManager.handleSuccessfulPurchase();
				}
				else if(resultCode == -1)
				{
					iapManager.handleCancelledPurchase();
				}
				else
				{
					iapManager.handleCancelledPurchase();
				}
				break;
		}		
	}
}
