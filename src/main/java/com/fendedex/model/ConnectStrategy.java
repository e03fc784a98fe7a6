/*
 * Contract for starting a connection from an activity with a callback and extra arguments, and for
 * getting the resulting session.
 */
package com.fendedex.model;

import android.app.Activity;

interface ConnectStrategy {

    void connect(final Activity owner, final ClientConnCallback callback, Object... params);

    ConnectSession getSession();
}
