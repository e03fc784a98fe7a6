// Stand-in for com.google.android.gms.common.api.Scope (Google Play services); only the type of the SCOPE_* constants.
package com.google.android.gms.common.api;

public final class Scope {
}
