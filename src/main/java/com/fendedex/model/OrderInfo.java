/*
 * Serializable pair of a product id and a payload string, exposed through getters and printed by
 * toString.
 */
package com.fendedex.model;

import java.io.Serializable;

final class OrderInfo implements Serializable{
	
	private static final long serialVersionUID = -3845101092417014994L;
	
	private String product;
	
	private String payLoad;

	public OrderInfo(String product, String payLoad) {
		this.product = product;
		this.payLoad = payLoad;
	}
	public final String getProductId() {
		return product;
	}

	public final String getPayload() {
		return payLoad;
	}

	@Override
	public final String toString() {
		return "PayOrder [product=" + product + ", pay_load=" + payLoad + "]";
	}
}
