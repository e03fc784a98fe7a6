package com.fendedex.model;

/**
 * Clears the stored exception array once a non-blank reply comes back.
 */
final class ExceptionUploadCallback implements ArgCallback {
	ExceptionUploadCallback() {
		super();
	}

	@Override
	public final void callback(Object arg1) {
		String callback = (String) arg1;
		if (AdNetworkConfig.isNotBlank(callback)) {
			AppUtils.removeValue(
					"FENDEDEX_EXCEPTION_ARRAY");
		}
	}

}
