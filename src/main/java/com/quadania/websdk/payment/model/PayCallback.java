package com.quadania.websdk.payment.model;

public interface PayCallback {
	/**
	 * 支付结果回调
	 * 
	 * @param code 结果码
	 * @param result 支付结果
	 */
	public void onResult(int code, PayResult result);
}
