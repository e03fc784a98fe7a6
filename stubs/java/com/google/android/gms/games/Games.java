// Stand-in for com.google.android.gms.games.Games (Google Play games services); in-process, test members: static addTestAchievement(String id, int totalSteps), static getTestInvitation(String playerId).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.InProcessRegistry;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The Games services. Scores are accepted and answer status 0; achievements live in an in-process
 * list; screens are plain intents, whose results the test sends back itself.
 */
public final class Games {
    public static final Api<?> API = new Api<Object>();
    public static final Scope SCOPE_GAMES = new Scope();
    public static final String EXTRA_PLAYER_IDS = "players";

    public static final Leaderboards Leaderboards = new LocalLeaderboards();
    public static final Achievements Achievements = new LocalAchievements();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();
    public static final Invitations Invitations = new Invitations() {
        @Override
        public Intent getInvitationInboxIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
        }
    };
    public static final Players Players = new Players() {
        @Override
        public String getCurrentPlayerId(GoogleApiClient client) {
            return ((InProcessRegistry.Client) client).getPlayerId();
        }
    };

    private static final Status OK = new Status(0);

    private Games() {
    }

    /**
     * Test member: adds a hidden achievement, replacing one with the same id; 0 total steps makes a
     * standard one, else an incremental one.
     */
    public static void addTestAchievement(String id, int totalSteps) {
        ((LocalAchievements) Achievements).add(id, totalSteps);
    }

    /** Test member: the last invitation a room creator sent to the given player, or null. */
    public static Invitation getTestInvitation(String playerId) {
        return InProcessRegistry.getInvitation(playerId);
    }

    private static final class LocalLeaderboards implements Leaderboards {
        private static final Leaderboards.SubmitScoreResult SUBMITTED = new Leaderboards.SubmitScoreResult() {
            @Override
            public Status getStatus() {
                return OK;
            }
        };

        /**
         * Both submitScore overloads have empty bodies, so the score is dropped, whereas Play
         * games services submits it in the background.
         */
        @Override
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        }

        @Override
        public void submitScore(GoogleApiClient client, String leaderboardId, long score, String scoreTag) {
        }

        @Override
        public PendingResult<Leaderboards.SubmitScoreResult> submitScoreImmediate(GoogleApiClient client,
                String leaderboardId, long score) {
            return InProcessRegistry.pending(SUBMITTED);
        }

        @Override
        public PendingResult<Leaderboards.SubmitScoreResult> submitScoreImmediate(GoogleApiClient client,
                String leaderboardId, long score, String scoreTag) {
            return InProcessRegistry.pending(SUBMITTED);
        }

        @Override
        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD");
        }
    }

    /**
     * Updates change the list when called and answer status 0. An unknown id is added on its first
     * update: standard for unlock and reveal, incremental with 100 steps for increment and setSteps.
     */
    private static final class LocalAchievements implements Achievements {
        private static final Achievements.UpdateAchievementResult UPDATED = new Achievements.UpdateAchievementResult() {
            @Override
            public Status getStatus() {
                return OK;
            }
        };

        private final List<Entry> entries = new ArrayList<Entry>();

        synchronized void add(String id, int totalSteps) {
            entries.remove(entry(id, totalSteps));
            entries.add(new Entry(id, totalSteps));
        }

        /** The entry with that id, added with the given total steps if it is unknown. */
        synchronized Entry entry(String id, int totalSteps) {
            for (Entry e : entries) {
                if (e.id.equals(id)) {
                    return e;
                }
            }
            // An unknown id gets a new entry here, whereas Play games services answers an
            // unknown-achievement error status instead.
            Entry e = new Entry(id, totalSteps);
            entries.add(e);
            return e;
        }

        /**
         * forceReload is ignored, and each call copies every entry, so later updates never change
         * a loaded buffer; Play games services uses forceReload to skip its local cache.
         */
        @Override
        public synchronized PendingResult<Achievements.LoadAchievementsResult> load(GoogleApiClient client,
                boolean forceReload) {
            final List<Entry> copy = new ArrayList<Entry>();
            for (Entry e : entries) {
                copy.add(new Entry(e));
            }
            return InProcessRegistry.<Achievements.LoadAchievementsResult>pending(
                    new Achievements.LoadAchievementsResult() {
                        @Override
                        public Status getStatus() {
                            return OK;
                        }

                        @Override
                        public AchievementBuffer getAchievements() {
                            return new AchievementBuffer() {
                                @Override
                                public int getCount() {
                                    return copy.size();
                                }

                                @Override
                                public Achievement get(int position) {
                                    return copy.get(position);
                                }

                                // close does nothing here, unlike the Play games services buffer,
                                // which releases its data.
                                @Override
                                public void close() {
                                }
                            };
                        }
                    });
        }

        @Override
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }

        @Override
        public synchronized PendingResult<Achievements.UpdateAchievementResult> revealImmediate(
                GoogleApiClient client, String id) {
            // Reveal sets state 1 even on an unlocked achievement (state 0), turning it back to
            // revealed; Play games services leaves an unlocked achievement unlocked.
            entry(id, 0).update(1, -1, 0);
            return InProcessRegistry.pending(UPDATED);
        }

        @Override
        public synchronized PendingResult<Achievements.UpdateAchievementResult> unlockImmediate(
                GoogleApiClient client, String id) {
            entry(id, 0).update(0, -1, 0);
            return InProcessRegistry.pending(UPDATED);
        }

        @Override
        public synchronized PendingResult<Achievements.UpdateAchievementResult> setStepsImmediate(
                GoogleApiClient client, String id, int numSteps) {
            // The steps are set as given, so a lower count lowers progress; Play games services'
            // setSteps never lowers the steps already made.
            entry(id, 100).update(-1, numSteps, 0);
            return InProcessRegistry.pending(UPDATED);
        }

        @Override
        public synchronized PendingResult<Achievements.UpdateAchievementResult> incrementImmediate(
                GoogleApiClient client, String id, int numSteps) {
            Entry e = entry(id, 100);
            // On a standard achievement (0 total steps), update ignores the steps yet status 0 is
            // answered, whereas Play games services answers an error for an achievement that is
            // not incremental.
            e.update(-1, e.currentSteps, numSteps);
            return InProcessRegistry.pending(UPDATED);
        }
    }

    /** One achievement; new ones are hidden (state 2). */
    private static final class Entry implements Achievement {
        final String id;
        final int totalSteps;
        int state = 2;
        int currentSteps;
        long lastUpdated;

        Entry(String id, int totalSteps) {
            this.id = id;
            this.totalSteps = totalSteps;
            this.lastUpdated = System.currentTimeMillis();
        }

        Entry(Entry other) {
            this.id = other.id;
            this.totalSteps = other.totalSteps;
            this.state = other.state;
            this.currentSteps = other.currentSteps;
            this.lastUpdated = other.lastUpdated;
        }

        /**
         * Sets the state (unless -1) and, for an incremental achievement, the steps (unless -1)
         * plus added steps, at most the total; reaching the total unlocks it.
         */
        void update(int newState, int steps, int addedSteps) {
            if (newState >= 0) {
                state = newState;
            }
            if (steps >= 0 && getType() == TYPE_INCREMENTAL) {
                currentSteps = Math.min(totalSteps, steps + addedSteps);
                if (currentSteps == totalSteps) {
                    state = 0;
                }
            }
            lastUpdated = System.currentTimeMillis();
        }

        @Override
        public String getAchievementId() {
            return id;
        }

        @Override
        public String getName() {
            return id;
        }

        @Override
        public String getDescription() {
            // The description is empty and getName returns the id, whereas Play games services
            // returns the texts set for the achievement.
            return "";
        }

        @Override
        public long getLastUpdatedTimestamp() {
            return lastUpdated;
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public String getRevealedImageUrl() {
            return null;
        }

        @Override
        public String getUnlockedImageUrl() {
            return null;
        }

        @Override
        public long getXpValue() {
            return 0;
        }

        @Override
        public int getType() {
            return totalSteps > 0 ? TYPE_INCREMENTAL : 0;
        }

        @Override
        public int getCurrentSteps() {
            return currentSteps;
        }

        @Override
        public int getTotalSteps() {
            return totalSteps;
        }

        @Override
        public String getFormattedCurrentSteps() {
            return String.valueOf(currentSteps);
        }

        @Override
        public String getFormattedTotalSteps() {
            return String.valueOf(totalSteps);
        }
    }
}
