// Stand-in for com.google.android.gms.games.leaderboard.Leaderboards (Google Play games services); implemented in Games, submits answer status 0.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Only score submission and the leaderboard screen are declared; Play games services also loads
 * scores and leaderboard data.
 */
public interface Leaderboards {

    void submitScore(GoogleApiClient client, String leaderboardId, long score);

    void submitScore(GoogleApiClient client, String leaderboardId, long score, String scoreTag);

    PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score);

    PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score,
            String scoreTag);

    Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId);

    interface SubmitScoreResult extends Result {
    }
}
