// Stand-in for com.amazon.ags.api.AmazonGamesStatus (Amazon GameCircle); type only, the stand-in never reports the service not ready.
package com.amazon.ags.api;

public enum AmazonGamesStatus {
}
