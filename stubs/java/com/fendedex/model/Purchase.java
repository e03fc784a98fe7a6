// Stand-in for the Google Play in-app billing helper's Purchase; in-process.
package com.fendedex.model;

/**
 * A purchase as Play returns it: the purchase JSON and its Base64 signature.
 */
class Purchase {
    private final String itemType;
    final String originalJson;
    final String signature;

    /**
     * Unlike the helper's Purchase, the JSON is not parsed here, so malformed JSON is accepted.
     */
    Purchase(String itemType, String originalJson, String signature) {
        this.itemType = itemType;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "):" + originalJson;
    }
}
