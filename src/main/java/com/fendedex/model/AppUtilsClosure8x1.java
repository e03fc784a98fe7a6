package com.fendedex.model;

/**
 * Clears the stored exception array once a non-blank reply comes back.
 */
final class AppUtilsClosure8x1 implements ArgCallback {
	AppUtilsClosure8x1() {
		super();
	}

	@Override
	public final void callback(Object arg1) {
		String callback = (String) arg1;
		if (SkuInfo.isNotBlank(callback)) {
			AppUtils.removeValue(
					"FENDEDEX_EXCEPTION_ARRAY");
		}
	}

}
