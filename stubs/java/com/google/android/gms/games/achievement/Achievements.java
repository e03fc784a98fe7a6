// Stand-in for com.google.android.gms.games.achievement.Achievements (Google Play games services); implemented in Games over an in-process list, test member: Games.addTestAchievement(String, int).
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Only load, the achievements screen and the Immediate updates are declared; Play games services
 * also has fire-and-forget unlock, increment, reveal and setSteps.
 */
public interface Achievements {

    PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);

    Intent getAchievementsIntent(GoogleApiClient client);

    PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient client, String id);

    PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id);

    PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps);

    PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps);

    interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    interface UpdateAchievementResult extends Result {
    }
}
