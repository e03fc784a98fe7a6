package com.fendedex.model;

@SuppressWarnings("all")
final class GooglePurchaseResult implements Comparable {

	/** The response code. */
	private int responseCode;
	
	/** The product id. */
	private String productId;
	
	/** The package name. */
	private String packageName;
	
	/** The order id. */
	private String orderId;
	
	/** The purchase time. */
	private long purchaseTime;
	
	/** The developer payload. */
	private String developerPayload;

	/**
	 * Instantiates a new google order info.
	 */
	public GooglePurchaseResult() {

	}

	/**
	 * Instantiates a new google order info.
	 * 
	 * @param responseCode
	 *            the response code
	 * @param productId
	 *            the product id
	 * @param packageName
	 *            the package name
	 * @param orderId
	 *            the order id
	 * @param purchaseTime
	 *            the purchase time
	 * @param developerPayload
	 *            the developer payload
	 */
	public GooglePurchaseResult(int responseCode, String productId, String packageName, String orderId, long purchaseTime, String developerPayload) {
		// No argument is checked, so any field may be null and toString prints it as "null".
		this.responseCode = responseCode;
		this.productId = productId;
		this.packageName = packageName;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}

	/**
	 * Gets the product id.
	 * 
	 * @return the product id
	 */
	public final String getProductId() {
		return this.productId;
	}

	/**
	 * Gets the developer payload.
	 * 
	 * @return the developer payload
	 */
	public final String getDeveloperPayload() {
		return this.developerPayload;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// Despite its name this separator is a comma, so fields print as
		// "responseCode:0,productId:...".
		String semicolon = ",";
		StringBuilder sb = new StringBuilder();
		sb.append("GoogleOrderInfo [");
		sb.append("responseCode:").append(responseCode);
		sb.append(semicolon);
		sb.append("productId:").append(productId);
		sb.append(semicolon);
		sb.append("packageName:").append(packageName);
		sb.append(semicolon);
		sb.append("orderId:").append(orderId);
		sb.append(semicolon);
		sb.append("purchaseTime:").append(purchaseTime);
		sb.append(semicolon);
		sb.append("developerPayload:").append(developerPayload);
		sb.append(semicolon);
		// The cast picks append(String), which writes the text "null"; appId and veriCode always
		// print as "null" and 0 because this class holds no such fields.
		sb.append("appId:").append((String) null);
		sb.append(semicolon);
		sb.append("veriCode:").append(0);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * 大的在前面.
	 * 
	 * @param another
	 *            the another
	 * @return the int
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	// 大的在前面
	@Override
	public final int compareTo(Object another) {
		long anotherTime = ((GooglePurchaseResult) another).purchaseTime;
		// Arguments are reversed so the later purchaseTime sorts first, giving descending order;
		// Long.compare avoids the overflow that subtracting two longs could cause. Passing
		// anything other than a GooglePurchaseResult throws ClassCastException, and null throws
		// NullPointerException.
		return Long.compare(anotherTime, purchaseTime);
	}
}
