package com.fendedex.model;

/**
 * Leaderboard query result: first the cached board, then once the server's board or null.
 */
public interface QueryLBoardInf {
    void cacheCallback(LBoardStatus status);

    /**
     * Called once, after cacheCallback. Implementations must accept a null status.
     */
    void remoteCallback(LBoardStatus status);
}
