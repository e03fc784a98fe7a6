package com.fendedex.model;

/**
 * Receives the new expansion state when it is changed, reset or advanced.
 */
interface ExpansionCallback {
    void onStateChanged(int expansionState);
    void onStateReset(int expansionState);
    void onStateAdvance(int expansionState);
}
