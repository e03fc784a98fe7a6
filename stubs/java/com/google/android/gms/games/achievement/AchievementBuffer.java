// Stand-in for com.google.android.gms.games.achievement.AchievementBuffer (Google Play games services).
package com.google.android.gms.games.achievement;

public interface AchievementBuffer {

    int getCount();

    Achievement get(int position);

    void close();
}
