// Stand-in for com.amazon.ags.api.AmazonGamesFeature (Amazon GameCircle).
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements, Leaderboards, Whispersync
}
