/*
 * Removes the stored FENDEDEX_EXCEPTION_ARRAY value when the reply string passes isNotBlank, and
 * leaves it in place otherwise.
 */
package com.fendedex.model;

final class ExceptionUploadCallback implements ArgCallback {
	ExceptionUploadCallback() {
		super();
	}

	@Override
	public final void callback(Object result) {
		String reply = (String) result;
		if (AdNetworkConfig.isNotBlank(reply)) {
			AppUtils.removeValue(
					"FENDEDEX_EXCEPTION_ARRAY");
		}
	}

}
