package com.fendedex.model;

/**
 * Payment result inside the SDK, with the error message on failure.
 */
interface ChargeResultCallback {
    void onResult(boolean success, String productId, String orderCode, String errorMessage);
}
