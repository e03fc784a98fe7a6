// Stand-in for com.chartboost.sdk.Model.CBError (Chartboost SDK); type only.
package com.chartboost.sdk.Model;

public final class CBError {

    /**
     * No constants here, unlike Chartboost's enum.
     */
    public enum CBImpressionError {
    }
}
