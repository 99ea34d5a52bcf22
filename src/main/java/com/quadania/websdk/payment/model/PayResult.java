/*
 * Carries the order3rd of a finished order and an optional message to a PayCallback; both stay
 * null unless set.
 */
package com.quadania.websdk.payment.model;

public class PayResult {

	private String order3rd;
	private String message;
	public String getOrder3rd() {
		return order3rd;
	}
	public void setOrder3rd(String order3rd) {
		this.order3rd = order3rd;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
