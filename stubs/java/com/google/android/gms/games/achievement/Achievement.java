// Stand-in for com.google.android.gms.games.achievement.Achievement (Google Play games services); state 0 is unlocked, 1 revealed, 2 hidden.
package com.google.android.gms.games.achievement;

public interface Achievement {
    int TYPE_INCREMENTAL = 1;

    String getAchievementId();

    String getName();

    String getDescription();

    long getLastUpdatedTimestamp();

    int getState();

    String getRevealedImageUrl();

    String getUnlockedImageUrl();

    long getXpValue();

    int getType();

    int getCurrentSteps();

    int getTotalSteps();

    String getFormattedCurrentSteps();

    String getFormattedTotalSteps();
}
