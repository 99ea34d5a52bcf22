package com.quadania.websdk.payment.model;

public class PayResult {

	private String order3rd;
	private String message;
	public void setOrder3rd(String order3rd) {
		this.order3rd = order3rd;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
